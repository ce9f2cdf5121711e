package com.lanmeno.android.util;

import android.content.Context;

/**
 * A tooltip that stays up while the user works on the screen: touches outside leave it open. It
 * closes on a tap on it, or when the screen calls dismiss.
 */
public class QuickActionReserve extends QuickAction {

    public QuickActionReserve(Context context, int orientation) {
        super(context, orientation);
        window.setOutsideTouchable(false);
    }

    public void dismiss() {
        window.dismiss();
    }
}
