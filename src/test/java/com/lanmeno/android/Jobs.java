package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.bidding.BiddingThread;
import com.lanmeno.android.fragments.NewBrowseDealsFragment;
import com.lanmeno.android.fragments.TasteBudMoreFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.DateUtil;
import com.lanmeno.android.util.MenuItem;
import com.lanmeno.android.util.RateThisApp;
import com.lanmeno.android.util.Server;
import com.lanmeno.backend.Backend;
import com.stripe.model.Token;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests (their base: each test starts the backend stand-in and ends with endTest) and the
 * start: the backend stand-in on this machine, the user's steps, waiting, reading the screen.
 */
public abstract class Jobs {

    @Before
    public void startJob() {
        startBackend();
    }

    @After
    public void endJob() throws Exception {
        endTest();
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
     * A new account on the backend (as another device makes one), password "secret12", with a Visa
     * card ending in visa linked when given; its session is "token".
     */
    public static JSONObject newUser(String name, String visa) throws Exception {
        JSONObject session = api("POST", "/users", new JSONObject().put("user", new JSONObject().put("email", name.toLowerCase()
                + System.nanoTime() + "@tastebud.example").put("password", "secret12").put("firstname", name).put("lastname", "Test")
                .put("UniversityId", "1")), null).getJSONObject("results");
        JSONObject user = session.getJSONObject("user").put("token", session.getString("jtoken"));
        if (visa != null) {
            api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", visa), null);
        }
        return user;
    }

    public static void reserve(JSONObject user, String restaurantId, String discountId) throws Exception {
        api("POST", "/reservations", new JSONObject().put("RestaurantId", restaurantId).put("DiscountId", discountId), user.getString("token"));
    }

    /** A reservation of the restaurant's discount made 40 minutes ago for 30 minutes: expired. */
    public static Reservation expiredReservation(String restaurantId, int percent) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat(DateUtil.FORMAT_ISO);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() - 40 * 60000L;
        return new Reservation(new JSONObject().put("id", "1" + restaurantId).put("restaurant_id", restaurantId).put("duration", 30)
                .put("percent_discount", percent).put("start_time", iso.format(new Date(start)))
                .put("expiration_time", iso.format(new Date(start + 30 * 60000L))));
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

    /** The value of the object's field, private or not. */
    public static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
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

    /** The view the screen shows with this id. */
    public static View view(Activity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Starts TasteBud, the launcher, and waits for its offers. */
    public static ActivityController<TasteBudMainActivity> startTasteBud() {
        ActivityController<TasteBudMainActivity> app = Robolectric.buildActivity(TasteBudMainActivity.class).setup();
        assertTrue(waitFor(() -> !offers(app.get()).isEmpty(), 10000));
        return app;
    }

    /** The offers TasteBud's list shows. */
    public static List<Restaurant> offers(TasteBudMainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
        List<Restaurant> out = new ArrayList<Restaurant>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add((Restaurant) list.getAdapter().getItem(i));
        }
        return out;
    }

    /** The Offers action bar's "Sign In". */
    public static void openSignIn(TasteBudMainActivity activity) {
        activity.newBrowseDealsFragment.bt_right.performClick();
        assertTrue(waitFor(() -> current(activity) instanceof TasteBudSignInFragment, 5000));
    }

    /** TasteBud's sign-in screen (opened first unless the app shows it): the email and password, then Sign In. */
    public static void signIn(TasteBudMainActivity activity, String email, String password) {
        if (!(current(activity) instanceof TasteBudSignInFragment)) {
            openSignIn(activity);
        }
        ((EditText) view(activity, R.id.et_login_email)).setText(email);
        ((EditText) view(activity, R.id.et_login_password)).setText(password);
        view(activity, R.id.b_login_login_button).performClick();
    }

    /** The More tab, then its row. */
    public static void more(TasteBudMainActivity activity, String row) {
        activity.selectedBottomNav.findViewById(R.id.menu_more).performClick();
        assertTrue(waitFor(() -> current(activity) instanceof TasteBudMoreFragment, 5000));
        ListView list = (ListView) view(activity, R.id.lv_more);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(row)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("More has no " + row);
    }

    /** Opens Azul's drawer (which rebuilds its list) and returns its titles. */
    public static List<String> drawerTitles(AzulMainActivity a) {
        DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.dl_azul_main);
        layout.openDrawer(a.findViewById(R.id.lv_azul_drawer), false);
        settle(100);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < a.menuAdapter.getCount(); i++) {
            titles.add(a.menuAdapter.getItem(i).getTitle());
        }
        layout.closeDrawer(a.findViewById(R.id.lv_azul_drawer), false);
        return titles;
    }

    public static void drawer(AzulMainActivity a, String title) {
        int position = drawerTitles(a).indexOf(title);
        assertTrue("no drawer item " + title, position >= 0);
        ListView list = (ListView) a.findViewById(R.id.lv_azul_drawer);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Azul's home screen. */
    public static NewBrowseDealsFragment home(AzulMainActivity a) {
        return (NewBrowseDealsFragment) a.getFragmentManager().findFragmentByTag(NewBrowseDealsFragment.class.getName());
    }

    /** Back: the app's onBackPressed, then what Activity.onBackPressed does on a device (Robolectric's only finishes). */
    public static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(activity).resetIsFinishing();
        activity.getFragmentManager().popBackStackImmediate();
    }

    /** A finger's tap: the screens here listen to touches, and the looper runs between down and up. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Clicks the shown view whose text is exactly text (or the clickable parent holding it). */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("No view shows \"" + text + "\" in " + texts(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle(100);
    }

    /** The shown TextView whose text is exactly text. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The message dialog showing, if any; progress spinners are not counted. */
    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    /** The texts of the message dialog showing, none if no dialog shows. */
    public static List<String> dialogTexts() {
        return alert() == null ? new ArrayList<String>() : texts(alert().getWindow().getDecorView());
    }

    /** Picks the item of the list dialog showing. */
    public static void pick(String item) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + item);
    }

    /** The dialog's positive button. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity to start one of the class (the ones started before it are passed over). */
    public static Intent started(Activity activity, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        assertTrue(cls.getSimpleName() + " was not started", waitFor(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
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

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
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
