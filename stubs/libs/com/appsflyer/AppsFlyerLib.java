// Stand-in for AppsFlyer's AppsFlyerLib (ad attribution service; no served version has the members DeepLinkAttributionListener calls): logs launches instead of sending them, hands the deep link that opens an activity through DeepLinkAttributionListener, and the install referrer's source as install conversion data, to the registered listener.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    static final String KEY_REFERRER = "referrer";
    private static final String KEY_INSTALL_TIME = "installTime";
    /** Put on an Intent whose deep link was handed over, so later resumes of its activity skip it. */
    private static final String EXTRA_CONSUMED = "af_consumed";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    static AppsFlyerConversionListener ˏॱ;

    private String devKey;
    /** The application whose launches are tracked (a test run creates a new one for each test). */
    private Application tracking;
    private boolean conversionDataDelivered;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_INSTALL_TIME)) {
            prefs.edit().putLong(KEY_INSTALL_TIME, System.currentTimeMillis()).apply();
        }
        if (tracking != application) {
            tracking = application;
            application.registerActivityLifecycleCallbacks(new LaunchTracker());
        }
    }

    /** The install conversion data goes to each newly registered listener once, as on each app launch. */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        ˏॱ = listener;
        conversionDataDelivered = false;
    }

    /** Hands merged deep link attribution to the registered listener. */
    static void access$6400(Map attributionData) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }

    static void ˋ(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private void launched(Activity activity) {
        Log.i(TAG, "Launch of " + activity.getClass().getSimpleName() + " tracked for dev key " + devKey);
        if (ˏॱ != null && !conversionDataDelivered) {
            conversionDataDelivered = true;
            ˏॱ.onInstallConversionDataLoaded(installConversionData(activity));
        }
        Intent intent = activity.getIntent();
        Uri link = intent.getData();
        if (link != null && !intent.hasExtra(EXTRA_CONSUMED)) {
            intent.putExtra(EXTRA_CONSUMED, System.currentTimeMillis());
            Map<String, String> attribution = new HashMap<String, String>();
            attribution.put("link", link.toString());
            new u2c9(link, new DeepLinkAttributionListener(this, attribution,
                    new WeakReference<Context>(activity.getApplicationContext()))).resolve();
        }
    }

    /** Non-organic when the install referrer names a source (AppsFlyer's pid, else utm_source). */
    private static Map<String, String> installConversionData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Map<String, String> data = new HashMap<String, String>();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        data.put("install_time", gmt.format(new Date(prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis()))));
        String mediaSource = null;
        String referrer = prefs.getString(KEY_REFERRER, null);
        if (referrer != null) {
            Uri query = Uri.parse("?" + referrer);
            mediaSource = query.getQueryParameter("pid") != null ? query.getQueryParameter("pid") : query.getQueryParameter("utm_source");
        }
        if (mediaSource != null) {
            data.put("media_source", mediaSource);
        }
        data.put("af_status", mediaSource == null ? "Organic" : "Non-organic");
        return data;
    }

    private final class LaunchTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            launched(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
