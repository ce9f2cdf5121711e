package com.lanmeno.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmeno.android.R;

/**
 * A drop-down menu under an action bar button. Each action item is a row with its icon (when the
 * menu shows icons) and title; the selected item's title is set in the heavier font. Tapping a row
 * reports its position and action id, then closes the menu; so do a tap outside and Back.
 */
public class TasteBudQuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(TasteBudQuickAction source, int pos, int actionId);
    }

    private final LayoutInflater inflater;
    private final PopupWindow window;
    private final LinearLayout tracks;
    private final boolean showIcons;
    private OnActionItemClickListener listener;

    /**
     * @param orientation how the rows are stacked: LinearLayout.HORIZONTAL (0) or VERTICAL (1)
     */
    public TasteBudQuickAction(Context context, int orientation, boolean showIcons, AzulApp application) {
        this.showIcons = showIcons;
        inflater = LayoutInflater.from(context);
        tracks = (LinearLayout) inflater.inflate(R.layout.tastebud_quickaction_popup, null);
        tracks.setOrientation(orientation);

        window = new PopupWindow(tracks, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item, AzulApp application) {
        final int position = tracks.getChildCount();
        View row = inflater.inflate(R.layout.tastebud_quickaction_item, tracks, false);

        ImageView icon = (ImageView) row.findViewById(R.id.tastebud_quickaction_icon);
        if (showIcons) {
            icon.setImageDrawable(item.getIcon());
        } else {
            icon.setVisibility(View.GONE);
        }

        TextView title = (TextView) row.findViewById(R.id.tastebud_quickaction_title);
        title.setText(item.getTitle());
        title.setTypeface(item.isSelected() ? application.azulFonts.avenirDemiBold : application.azulFonts.avenirMedium);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(TasteBudQuickAction.this, position, item.getActionId());
                }
                window.dismiss();
            }
        });
        tracks.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }
}
