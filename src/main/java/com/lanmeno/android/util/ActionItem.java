package com.lanmeno.android.util;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup. Tooltip popups (QuickAction, QuickActionReserve) show the
 * title at textSize sp with the icon as the arrow pointing at the anchor; the TasteBud menu
 * (TasteBudQuickAction) shows icon and title and highlights the selected entry.
 */
public class ActionItem {

    private final int actionId;
    private final String title;
    private final Drawable icon;
    private final boolean selected;
    private final int textSize;

    public ActionItem(int actionId, String title, Drawable icon, boolean selected, int textSize) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.selected = selected;
        this.textSize = textSize;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getTextSize() {
        return textSize;
    }
}
