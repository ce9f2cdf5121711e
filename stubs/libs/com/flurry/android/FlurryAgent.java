// Stand-in for Flurry's FlurryAgent (no served version has onStartSession(Context,String)): logs the calls instead of uploading them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call only logs a line and keeps no state, so timed events get no duration, unlike Flurry's.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started by " + context.getClass().getSimpleName() + " for key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Session ended by " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "Event: " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "Event: " + eventName + " " + parameters);
    }

    public static void logEvent(String eventName, boolean timed) {
        Log.i(TAG, "Event: " + eventName + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName) {
        Log.i(TAG, "Timed event ended: " + eventName);
    }
}
