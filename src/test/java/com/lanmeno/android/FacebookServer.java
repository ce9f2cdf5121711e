package com.lanmeno.android;

import android.content.Context;

import com.facebook.applinks.AppLinkData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * Facebook's server, which answers the SDK's deferred app link request: the link the ad that led
 * to this install pointed at (none for an install not from an ad).
 */
@Implements(AppLinkData.class)
public class FacebookServer {
    public static String targetUrl;

    @Implementation
    protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) throws Exception {
        AppLinkData link = null;
        if (targetUrl != null) {
            Method fromJson = AppLinkData.class.getDeclaredMethod("createFromJson", String.class);
            fromJson.setAccessible(true);
            link = (AppLinkData) fromJson.invoke(null, new JSONObject().put("version", "2")
                    .put("bridge_args", new JSONObject().put("method", "applink"))
                    .put("method_args", new JSONObject().put("target_url", targetUrl)).toString());
        }
        final AppLinkData answer = link;
        new Thread(() -> handler.onDeferredAppLinkDataFetched(answer)).start();
    }
}
