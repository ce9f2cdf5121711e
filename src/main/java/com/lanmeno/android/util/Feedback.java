package com.lanmeno.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lanmeno.android.R;

/**
 * Opens the user's email app with a feedback message to the team. The body starts empty for the
 * user's text and ends with the app version and device, to help answer it.
 */
public class Feedback {

    private static final String FEEDBACK_ADDRESS = "feedback@dealsapp.example";

    public static void startEmailActivity(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_ADDRESS, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\nApp version: " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE);
        activity.startActivity(Intent.createChooser(emailIntent, "Send feedback"));
    }
}
