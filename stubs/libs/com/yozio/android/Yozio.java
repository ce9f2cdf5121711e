// Stand-in for Yozio's SDK (a vendor jar, not served on any registry): hands the new install's link metadata, read from the Play install referrer, to the registered callback; tracking calls are logged instead of uploaded.
package com.yozio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;
import java.util.Map;

public final class Yozio {
    private static final String TAG = "Yozio";
    /** Referrer parameter naming the activity the link opens; the other parameters are the metadata. */
    private static final String TARGET_ACTIVITY = "target_activity";

    private static String appKey;
    private static YozioMetaDataCallbackable newInstallCallback;

    private Yozio() {
    }

    public static synchronized void initialize(Context context, String appKey, String secretKey,
            YozioMetaDataCallbackable callback) {
        Yozio.appKey = appKey;
        newInstallCallback = callback;
        Log.i(TAG, "Initialized " + context.getPackageName() + " with app key " + appKey);
    }

    /** Called by YozioReferrerReceiver with the referrer Play hands over once per install. */
    static synchronized void handleInstallReferrer(Context context, String referrer) {
        Uri query = Uri.parse("?" + referrer);
        HashMap<String, Object> metaData = new HashMap<String, Object>();
        for (String name : query.getQueryParameterNames()) {
            metaData.put(name, query.getQueryParameter(name));
        }
        String targetActivityClassName = (String) metaData.remove(TARGET_ACTIVITY);
        Log.i(TAG, "New install metadata " + metaData + ", target " + targetActivityClassName);
        if (newInstallCallback != null) {
            newInstallCallback.onCallback(context, targetActivityClassName, metaData);
        }
    }

    public static void startActivityWithMetaData(Context context, String targetActivityClassName,
            HashMap<String, Object> metaData) {
        Intent intent = new Intent();
        intent.setClassName(context, targetActivityClassName);
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void trackSignUp(Context context) {
        track("sign up", null);
    }

    public static void trackPayment(Context context, double amount) {
        track("payment", amount);
    }

    public static void trackCustomEvent(Context context, String eventName, double value) {
        track(eventName, value);
    }

    private static void track(String event, Double value) {
        Log.i(TAG, "Track " + event + (value == null ? "" : " " + value) + " for app key " + appKey);
    }
}
