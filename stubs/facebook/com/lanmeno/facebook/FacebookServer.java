// Stand-in for Facebook's side of the Facebook SDK 4.8.0 (a sign-in and ad service that can't be had
// here): Robolectric shadows of the SDK members the app reaches. Facebook's login screen lets in the
// Facebook user given by -Dfacebook.id, facebook.first_name, facebook.last_name and facebook.email
// (default Sam Rivera); the Graph answers "me" for that user's access token; the deferred app link
// request answers -Dfacebook.deferred_link, the link of the ad that led to this install (none: an
// install not from an ad).
package com.lanmeno.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(AppLinkData.class)
public class FacebookServer {

    /** The Graph's "me": the Facebook user an access token from the login screen stands for. */
    public static JSONObject me(String token) throws JSONException {
        return new JSONObject(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) throws Exception {
        AppLinkData link = null;
        String targetUrl = System.getProperty("facebook.deferred_link");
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

    /** Facebook's login screen: the user lets the app in with the permissions it asks for. */
    @Implements(LoginManager.class)
    public static class Login {
        @Implementation
        protected void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) throws Exception {
            handBack(fragment, permissions);
        }

        @Implementation
        protected void logInWithReadPermissions(Activity activity, Collection<String> permissions) throws Exception {
            handBack(activity, permissions);
        }

        private static void handBack(Object caller, Collection<String> permissions) throws Exception {
            JSONObject user = new JSONObject().put("id", System.getProperty("facebook.id", "100004567890123"))
                    .put("first_name", System.getProperty("facebook.first_name", "Sam"))
                    .put("last_name", System.getProperty("facebook.last_name", "Rivera"))
                    .put("email", System.getProperty("facebook.email", "sam.rivera@mail.example"));
            String token = Base64.getEncoder().encodeToString(user.toString().getBytes(StandardCharsets.UTF_8));
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), user.getString("id"),
                    permissions, null, AccessTokenSource.WEB_VIEW, null, null);
            // The screen's result, as the SDK's FacebookActivity hands it back to the fragment or activity that asked.
            Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
            Constructor<?> newRequest = request.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class, String.class, String.class);
            newRequest.setAccessible(true);
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request, AccessToken.class);
            tokenResult.setAccessible(true);
            Object result = tokenResult.invoke(null, newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK,
                    new HashSet<>(permissions), DefaultAudience.FRIENDS, FacebookSdk.getApplicationId(), UUID.randomUUID().toString()), accessToken);
            Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(caller, "onActivityResult",
                    ClassParameter.from(int.class, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data)));
        }
    }

    /** Facebook's Graph API: the app and the SDK ask it only for "me". */
    @Implements(GraphRequest.class)
    public static class Graph {
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            // The token goes as the request's AccessToken or, in the SDK's own profile request, as a parameter.
            JSONObject me = me(request.getAccessToken() != null ? request.getAccessToken().getToken() : request.getParameters().getString("access_token"));
            Constructor<GraphResponse> newResponse = GraphResponse.class.getDeclaredConstructor(GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
            newResponse.setAccessible(true);
            GraphResponse response = newResponse.newInstance(request, null, me.toString(), me);
            new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
            return null;
        }
    }
}
