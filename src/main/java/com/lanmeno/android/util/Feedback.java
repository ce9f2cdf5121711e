/*
 * Builds a mailto SENDTO intent to a fixed feedback address, with the app name plus " feedback" as
 * subject, and shows it through a chooser so the user picks the email app.
 */
package com.lanmeno.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanmeno.android.R;

/**
 * Opens the user's email app with a feedback message to the team.
 */
public class Feedback {

    private static final String FEEDBACK_ADDRESS = "feedback@dealsapp.example";

    public static void startEmailActivity(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_ADDRESS, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback");
        activity.startActivity(Intent.createChooser(emailIntent, "Send feedback"));
    }
}
