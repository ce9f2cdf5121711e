// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served; registration needs the Play services device service): registration ids are generated locally and kept per sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
    private static final String TAG = "GCM";
    private static final String PREFS = "com.google.android.gms.gcm";

    private static GoogleCloudMessaging instance;

    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The same senders get the same registration id until the app data is cleared. */
    public synchronized String register(String... senderIds) throws IOException {
        String key = "regId:" + TextUtils.join(",", senderIds);
        String registrationId = registrations.getString(key, null);
        if (registrationId == null) {
            byte[] token = new byte[96];
            new SecureRandom().nextBytes(token);
            registrationId = "APA91b" + Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            registrations.edit().putString(key, registrationId).commit();
        }
        Log.i(TAG, "Registered for " + key);
        return registrationId;
    }
}
