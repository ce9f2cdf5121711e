// Stand-in for Flurry's FlurryAgent (no served version has onStartSession(Context,String)): keeps the session's events in memory and logs them instead of uploading.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String apiKey;
    private static int openContexts;
    private static long sessionStart;
    private static final List<String> sessionEvents = new ArrayList<String>();
    private static final Map<String, Long> timedEventStarts = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    /** A session spans from the first started context to the last ended one. */
    public static synchronized void onStartSession(Context context, String apiKey) {
        if (openContexts++ == 0) {
            FlurryAgent.apiKey = apiKey;
            sessionStart = System.currentTimeMillis();
            sessionEvents.clear();
            Log.i(TAG, "Session started by " + context.getClass().getSimpleName() + " for key " + apiKey);
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (openContexts == 0) {
            return;
        }
        if (--openContexts == 0) {
            long seconds = (System.currentTimeMillis() - sessionStart) / 1000;
            Log.i(TAG, "Session for key " + apiKey + " ended by " + context.getClass().getSimpleName()
                    + " after " + seconds + " s with " + sessionEvents.size() + " events: " + sessionEvents);
            sessionEvents.clear();
            timedEventStarts.clear();
        }
    }

    public static void logEvent(String eventName) {
        record(eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record(parameters == null ? eventName : eventName + " " + parameters);
    }

    /** A timed event's duration is recorded when endTimedEvent is called for it. */
    public static synchronized void logEvent(String eventName, boolean timed) {
        record(eventName);
        if (timed) {
            timedEventStarts.put(eventName, System.currentTimeMillis());
        }
    }

    /** Ignored unless the event was logged as timed and is still open. */
    public static synchronized void endTimedEvent(String eventName) {
        Long start = timedEventStarts.remove(eventName);
        if (start != null) {
            record(eventName + " lasted " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static synchronized void record(String event) {
        sessionEvents.add(event);
        Log.i(TAG, "Event: " + event);
    }
}
