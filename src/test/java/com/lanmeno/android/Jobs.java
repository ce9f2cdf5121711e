package com.lanmeno.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmeno.android.bidding.BiddingThread;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.RateThisApp;
import com.lanmeno.android.util.Server;
import com.lanmeno.backend.Backend;
import com.stripe.model.Token;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the job tests and the start: the backend stand-in on this machine, waiting, reading the screen. */
public final class Jobs {

    private Jobs() {
    }

    public static void startBackend() {
        Backend.start(Integer.getInteger("lanmeno.port", 18086));
    }

    /**
     * A request to the backend stand-in from outside the app (another device, the card network, a
     * look at what it holds). The body is a JSONObject or JSON text; a bare answer ("404") comes
     * back as {"bare": "404"}.
     */
    public static JSONObject api(String method, String path, Object body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Server.URL_BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("x-access-token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("bare", text);
        }
    }

    /** A Visa card 4242 for the user, made earlier through Stripe's token service (on the backend stand-in). */
    public static void addCard(int userId, String userToken) throws Exception {
        Map<String, Object> card = new HashMap<>();
        card.put("number", "4242424242424242");
        card.put("exp_month", 12);
        card.put("exp_year", 2034);
        String stripeToken = Token.create(Collections.<String, Object>singletonMap("card", card), "pk_test_lanmeno_local").getId();
        api("POST", "/users/" + userId + "/cards", "{\"token\":\"" + stripeToken + "\"}", userToken);
    }

    /**
     * After each test (all test classes share one process): the app's requests and bid polls still
     * under way finish now, answering this test's screens rather than the next test's, and the
     * app's process-wide singletons go, so the next test's app starts them afresh as a new process does.
     */
    public static void endTest() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BiddingThread) {
                ((BiddingThread) thread).stopBidding();
                // Each of its sleeps between bids ends early when interrupted.
                for (long end = System.currentTimeMillis() + 10000; thread.isAlive() && System.currentTimeMillis() < end; ) {
                    thread.interrupt();
                    thread.join(50);
                }
                ((Handler) field(thread, "handler").get(thread)).removeCallbacksAndMessages(null);
            }
        }
        idle();
        VoucherDB vouchers = (VoucherDB) field(VoucherDB.class, "mInstance").get(null);
        if (vouchers != null) {
            vouchers.close();
        }
        field(VoucherDB.class, "mInstance").set(null, null);
        field(DataStore.class, "instance").set(null, null);
        field(GoogleCloudMessaging.class, "instance").set(null, null);
        RateThisApp.LAUNCH_TIMES = 2;
        System.clearProperty("facebook.deferred_link");
        System.clearProperty("facebook.id");
        AccessToken.setCurrentAccessToken(null);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks finish on background threads. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the main looper until none of the app's requests (AsyncTasks) is running or waiting
     * and the main thread has nothing left to do now; false if that takes over 15 s.
     */
    public static boolean idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        return waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 4;
        }, 15000);
    }

    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** The screen the activity shows in its content frame. */
    public static Fragment current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** How many dialogs the action shows. */
    public static int dialogsShownBy(Runnable action) {
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        return ShadowDialog.getShownDialogs().size() - before;
    }

    /** How many times the action opens the device's location settings. */
    public static int locationSettingsOpenedBy(Activity activity, Runnable action) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // started earlier
        }
        action.run();
        int opened = 0;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened += Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction()) ? 1 : 0;
        }
        return opened;
    }

    /** A messaging app on the device, so the share choosers have a target. */
    public static void installMessagingApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.mms";
        info.activityInfo.name = "com.android.mms.ui.ComposeMessageActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, String path) throws IOException {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
