package com.lanmeno.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanmeno.android.R;

/**
 * Asks the user to rate the app on the Play Store. It keeps a launch count; once the count reaches
 * LAUNCH_TIMES, the dialog is shown, until the user rates the app or declines for good. "Later"
 * starts the count afresh.
 * The launch count is also set directly from the number of purchases (updateLauches).
 */
public class RateThisApp {

    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final String KEY_FIRST_RATE = "rta_first_rate";

    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.lanmeno.android";

    public static int LAUNCH_TIMES = 2;

    /**
     * Counts one launch.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void updateLauches(Context context, int launchTimes) {
        getPreferences(context).edit().putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
    }

    /**
     * Whether the first-time rate prompt has already been offered.
     */
    public static boolean getFirstRate(Context context) {
        return getPreferences(context).getBoolean(KEY_FIRST_RATE, false);
    }

    public static void setTheFirstRate(boolean firstRate, Context context) {
        getPreferences(context).edit().putBoolean(KEY_FIRST_RATE, firstRate).apply();
    }

    public static void clearSharedPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * The dialog is built on context, which must be an Activity; the counters are kept through
     * the application.
     */
    public static void showRateDialogIfNeeded(Context context, AzulApp application) {
        if (shouldShowRateDialog(application)) {
            showRateDialog(context, application);
        }
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return !prefs.getBoolean(KEY_OPT_OUT, false) && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES;
    }

    private static void showRateDialog(final Context context, final AzulApp application) {
        new AlertDialog.Builder(context)
                .setTitle("Rate " + context.getString(R.string.app_name))
                .setMessage("If you enjoy saving with " + context.getString(R.string.app_name)
                        + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL)));
                        setOptOut(application);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPreferences(application).edit().remove(KEY_LAUNCH_TIMES).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(application);
                    }
                })
                .show();
    }

    private static void setOptOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
