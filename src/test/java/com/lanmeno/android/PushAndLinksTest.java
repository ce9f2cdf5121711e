/*
 * Drives the app through Robolectric from its entry points: broadcasts for push receive, push open
 * and install referrer, activity launches, a push service start and a simulated process restart.
 * Each test then checks what those entry points left behind: saved preferences, started intents,
 * notifications, DataStore contents, or the requests the backend recorded (read with api(),
 * received() and last()). Tests that later pause, resume or deliver an intent must call launch()
 * first, because launch() stores the controller those steps use. Backend records build up across
 * tests, so counts are taken before the action and compared with that baseline. Results from
 * network work arrive on other threads, so checks poll with Jobs.waitFor rather than asserting at
 * once.
 */
package com.lanmeno.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.asyncTasks.SearchOperation;
import com.lanmeno.android.fragments.TasteBudMoreInfoFragment;
import com.lanmeno.android.gcm.MessageReceivingService;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.pojos.SearchQuery;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.TestAzulApp;
import com.lanmeno.android.util.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push, deep and deferred links, the search cache and analytics, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest extends Jobs {

    /**
     * Each broadcast is aimed at this package, so only the app's own receivers get it.
     */
    private static final String PKG = "com.lanmeno.android";

    /**
     * Reset before every test; restartApp() builds a second application object but leaves this
     * field on the first one.
     */
    private AzulApp app;
    /**
     * Set only by launch(); a test that calls pause(), resume() or newIntent() without launching
     * first would hit a null here.
     */
    private ActivityController<TasteBudMainActivity> controller;

    @Before
    public void setUp() {
        // Robolectric creates the application from the manifest, so the cast holds as long as the
        // manifest names an AzulApp subclass.
        app = (AzulApp) RuntimeEnvironment.getApplication();
    }

    // ---- Parse push (gcm.Receiver) ----

    @Test
    public void parsePushReceivedWhileTheAppIsOpenShowsItsAlert() throws Exception {
        // The activity must already be in the foreground, because the receiver's visible result
        // here is a dialog on the open screen.
        launch();
        // The push payload travels as a JSON string in the com.parse.Data extra, in the same shape
        // the Parse push service uses.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(PKG)
                .putExtra("com.parse.Data", "{\"alert\":\"Half-price tacos tonight\"}"));
        // Polls for up to 5 s, because the dialog shows only after the receiver's work reaches the
        // main thread.
        assertTrue(Jobs.waitFor(() -> dialogTexts().contains("Half-price tacos tonight"), 5000));
    }

    @Test
    public void parsePushOpenedKeepsItsFieldsAndOpensTheApp() throws Exception {
        // This payload carries every field the open handler saves, with code set to JSON null to
        // check how a null field is stored.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(PKG).putExtra("com.parse.Data",
                "{\"alert\":\"Your voucher is ready\",\"type\":\"voucher\",\"id\":\"9\",\"value\":\"5\","
                        + "\"merchant\":\"Guadalupe Taqueria\",\"time\":\"2024-05-01T18:00:00.000Z\",\"code\":null}"));
        // Runs the receiver's queued main-thread work, so the started activity and the saved
        // preferences exist before they are read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TasteBudMainActivity.class.getName(), opened.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("voucher", prefs.getString("typePush", null));
        assertEquals("9", prefs.getString("pushId", null));
        assertEquals("Guadalupe Taqueria", prefs.getString("merchant", null));
        // A JSON null code is saved as an empty string, not as a missing key, so getString with a
        // null default still returns "".
        assertEquals("", prefs.getString("code", null));
    }

    @Test
    public void parsePushOpenedWithoutAllItsFieldsStoresNothingButStillOpensTheApp() {
        // Only alert and type are present; the handler skips saving, yet still starts the main
        // screen.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(PKG)
                .putExtra("com.parse.Data", "{\"alert\":\"Hello\",\"type\":\"open_app\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(TasteBudMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A missing typePush key proves nothing was written, since nothing else in this test sets
        // it.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("typePush", null));
    }

    // ---- GCM push (gcm.MessageReceivingService) ----

    @Test
    public void gcmPushNotifiesAndItsTapOpensTheRestaurantAndMarksThePushRead() throws Exception {
        // The activity is launched first so the notification's tap can be handed to this running
        // instance through the controller.
        TasteBudMainActivity activity = launch();
        // The GCM receive intent needs the package category; r_id names the restaurant, and id is
        // the push id that is later marked read.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG)
                .putExtra("message", "Noodles are 30% off").putExtra("id", "77").putExtra("r_id", "102"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously; exactly one must appear, since get(0) below
        // assumes it.
        assertTrue(Jobs.waitFor(() -> shadowOf(notifications).size() == 1, 5000));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Noodles are 30% off", shadowOf(notification).getContentText().toString());
        // A push naming a restaurant opens it rather than showing an alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Sending the PendingIntent only records a started activity; newIntent hands it to the
        // live activity, and pause then resume lets the resume path act on it.
        notification.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity()).pause().resume();
        // Waits both for the more-info fragment and for its loaded text, because the fragment is
        // shown before the restaurant's details arrive.
        assertTrue(Jobs.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TasteBudMoreInfoFragment
                && Jobs.texts(activity.getWindow().getDecorView()).contains("Speedway Noodle House"), 10000));
        // The percent the Offers list shows for it.
        assertTrue(Jobs.texts(activity.getWindow().getDecorView()).contains("Lock Offer | 15 % off"));
        // The read report's path embeds the push id from the id extra: 77 gives /push/77/read.
        assertTrue(Jobs.waitFor(() -> last("push_read").getString("path").equals("/push/77/read"), 5000));
    }

    @Test
    public void gcmRegistersOnTheFirstLaunchAndGivesTheIdToTheSignedInAccount() throws Exception {
        // Signing in before launch means the registration id is known to belong to an account when
        // the service sends it.
        String token = signIn();
        launch();
        // Launching starts the registration service as an intent; the test creates the service
        // itself with that same intent so its onCreate runs.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MessageReceivingService.class, service).create();
        // The user record on the backend is polled until its push token equals the id the app
        // stored after registering.
        assertTrue(Jobs.waitFor(() -> api("GET", "/users", null, token).getJSONObject("results")
                .getString("android_push_token").equals(app.gcmRegistrationId), 5000));
        // The same id must also be saved in Memory, so a later start can reuse it.
        assertEquals(Memory.getInstance(app).getGCMRegId(), app.gcmRegistrationId);
        // The service brings the app up.
        assertEquals(TasteBudMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- Device push registration ----

    @Test
    public void signedOutDeviceRegistersForPushOnceWithItsCity() throws Exception {
        // Baseline count, because registrations from earlier tests stay recorded.
        int before = received("push_registrations").length();
        launch();
        assertTrue(Jobs.waitFor(() -> received("push_registrations").length() == before + 1, 10000));
        JSONObject registration = received("push_registrations").getJSONObject(before);
        // A signed-out device registers with UserId 0.
        assertEquals(0, registration.getInt("UserId"));
        assertEquals("android", registration.getJSONObject("request").getString("platform"));
        assertEquals("1", registration.getJSONObject("request").getString("UniversityId"));
        // Waiting for idle both before and after pause/resume lets any second registration arrive
        // before the count is checked, so the before + 1 assertion shows resuming does not
        // register again.
        assertTrue(Jobs.idle());
        controller.pause().resume();
        assertTrue(Jobs.idle());
        assertEquals(before + 1, received("push_registrations").length());
    }

    // ---- Deep and deferred links ----

    @Test
    public void facebookDeferredLinkReportsTheAdInstallAndKeepsTheAdAsTheDownloadSource() throws Exception {
        // Set before launch() so the start-up code sees the deferred link; its type value
        // campus_ad is what both preferences are expected to hold.
        System.setProperty("facebook.deferred_link", "lanmeno://offers?type=campus_ad");
        // Baseline for the install reports already recorded.
        int before = received("facebook_installs").length();
        launch();
        assertTrue(Jobs.waitFor(() -> received("facebook_installs").length() == before + 1, 5000));
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The install report's device token is the device's ANDROID_ID with "_fb" appended.
        assertEquals(deviceId + "_fb", last("facebook_installs").getJSONObject("request").getString("device_token"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("campus_ad", prefs.getString("download_from", null));
        assertEquals("campus_ad", prefs.getString("facebook_ad", null));
    }

    @Test
    public void installReferrerSourceIsSentAsUtmSourceWhenSigningUp() throws Exception {
        // The referrer arrives before the first launch; its utm_source is kept until the sign-up
        // request carries it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PKG)
                .putExtra("referrer", "utm_source=campus_flyer&utm_campaign=fall"));
        ShadowLooper.idleMainLooper();
        TasteBudMainActivity activity = launch();
        // Opens sign-in, then switches to the sign-up form in the content frame.
        click(activity.getWindow().getDecorView(), "Sign In");
        click(activity.getWindow().getDecorView(), "New user? Sign up");
        View signUp = activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The form preselects the first city once the backend's list arrives.
        TextView city = (TextView) signUp.findViewById(R.id.signup_university);
        // The submit needs a city, and the field is filled only after the city list loads.
        assertTrue(Jobs.waitFor(() -> city.getText().length() > 0, 5000));
        ((EditText) signUp.findViewById(R.id.et_login_first_name)).setText("Ana");
        ((EditText) signUp.findViewById(R.id.et_login_last_name)).setText("Flores");
        ((EditText) signUp.findViewById(R.id.et_login_email)).setText("ana.flyer@tastebud.example");
        ((EditText) signUp.findViewById(R.id.et_login_password)).setText("tacos1234");
        signUp.findViewById(R.id.button).performClick();
        // Sign-up finishes asynchronously; the signed-in state shows that the account exists.
        assertTrue(Jobs.waitFor(() -> app.isLoggedIn(), 10000));
        // The new account's utm_source matches the value from the referrer string.
        assertEquals("campus_flyer", api("GET", "/users", null, app.getAuthToken()).getJSONObject("results").getString("utm_source"));
    }

    @Test
    public void yozioInstallLinkOpensItsTargetWithTheLinkData() {
        // A referrer naming target_activity makes the receiver open that class, passing the other
        // parameters along as extras.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PKG)
                .putExtra("referrer", "target_activity=" + TasteBudMainActivity.class.getName() + "&campaign=spring_menu"));
        ShadowLooper.idleMainLooper();
        // The receiver also toasts the remaining link parameters as a map: only campaign here, so
        // {campaign=spring_menu}.
        assertEquals("From YozioMetaDataCallback {campaign=spring_menu}", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TasteBudMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("spring_menu", opened.getStringExtra("campaign"));
    }

    // ---- Search cache ----

    @Test
    public void searchCacheOutlivesARestartWithoutItsClosedSearches() throws Exception {
        // Azul's home searches the deals near the device.
        Robolectric.buildActivity(AzulMainActivity.class).setup();
        // The home screen runs a deal search on start; its results are in DataStore once deals
        // exist for the current query id.
        assertTrue(Jobs.waitFor(() -> DataStore.getInstance().getDeals(DataStore.getInstance().getCurrentSearchQuery()) != null, 10000));
        String live = DataStore.getInstance().getCurrentSearchQuery();
        // A bid window one minute in the past makes this second search already closed when the app
        // restarts.
        Calendar closed = Calendar.getInstance();
        closed.add(Calendar.MINUTE, -1);
        String expired = search(closed);
        // Empties the in-memory cache and runs onCreate again, so anything found afterwards was
        // loaded from the cache files.
        restartApp();
        assertTrue(Jobs.waitFor(() -> DataStore.getInstance().getDeals(live) != null, 5000));
        assertTrue(DataStore.getInstance().getDeals(live).toArrayList().size() > 0);
        // The closed search's deals are not restored, while the live search's are.
        assertNull(DataStore.getInstance().getDeals(expired));
    }

    @Test
    public void unreadableSearchCacheIsDeletedAtStart() throws Exception {
        File dir = app.getDir("data", Context.MODE_PRIVATE);
        // Fills all three cache files the app reads at start with bytes that do not parse as a
        // cache.
        File[] files = {new File(dir, Memory.FILE_DEALS), new File(dir, Memory.FILE_OTHERMERCHANTS), new File(dir, Memory.FILE_BIDWINDOWS)};
        for (File file : files) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("not a cache".getBytes("UTF-8"));
            }
        }
        restartApp();
        // All three files must be removed, not only the first one that fails.
        assertTrue(Jobs.waitFor(() -> !files[0].exists() && !files[1].exists() && !files[2].exists(), 5000));
    }

    // ---- Analytics and stats ----

    @Test
    public void dealsScreenReportsItsViewTheDownloadAndTheClickThroughsWhenLeft() throws Exception {
        // Baselines for the stats and download reports, which accumulate across tests.
        int stats = received("stats").length();
        int downloads = received("downloads").length();
        TasteBudMainActivity activity = launch();
        // MealPlanFirstStat: the screen's view; TrackDownload: the install, once.
        assertTrue(Jobs.waitFor(() -> received("stats").length() > stats, 5000));
        // The first stats report after launch carries the screen's deal_views.
        assertTrue(last("stats").getJSONObject("request").has("deal_views"));
        // The download report is sent exactly once per install.
        assertTrue(Jobs.waitFor(() -> received("downloads").length() == downloads + 1, 5000));
        assertEquals("android", last("downloads").getJSONObject("request").getString("type"));
        // MealPlanStats: a tapped restaurant is uploaded as a click-through when the app is left.
        ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
        // Taps the first restaurant row; the tap is only recorded, and nothing is uploaded until
        // the app is left.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // A new baseline, so the check below sees only the report sent on pause.
        int before = received("stats").length();
        // Pausing the screen is what triggers the upload of recorded click-throughs.
        controller.pause();
        assertTrue(Jobs.waitFor(() -> received("stats").length() > before
                && last("stats").getJSONObject("request").has("click_throughs"), 5000));
        JSONObject click = last("stats").getJSONObject("request").getJSONArray("click_throughs").getJSONObject(0);
        // The first row of the list is restaurant 101, and the device's position is reported with
        // the click.
        assertEquals("101", click.getString("RestaurantId"));
        assertTrue(click.getString("lat").startsWith("30.") && click.getString("lon").startsWith("-97."));
    }

    // ---- Helpers ----

    private TasteBudMainActivity launch() {
        // Stores the controller so tests can drive the lifecycle later.
        controller = startTasteBud();
        return controller.get();
    }

    /** The demo user's session, as the app keeps it after a sign-in. */
    private String signIn() throws Exception {
        // Signs in through the API rather than the screen, then hands the token and user to the
        // app the same way a sign-in on screen does.
        JSONObject results = api("POST", "/authenticate",
                "{\"user\":{\"email\":\"demo@tastebud.example\",\"password\":\"demo1234\"}}", null).getJSONObject("results");
        String token = results.getString("jtoken");
        app.setAuthToken(token);
        app.logIn(new User(results.getJSONObject("user").getInt("id"), "demo@tastebud.example"));
        return token;
    }

    /** A deal search (SearchOperation): its results and bid window go to DataStore, which writes them to the file cache. */
    private String search(Calendar bidWindow) {
        // A one-element array lets the anonymous listener write the result that the enclosing
        // method returns.
        String[] queryId = new String[1];
        new SearchOperation(app, new SearchQuery("restaurant", 100, new double[] {30.2871184, -97.7417866}, 40, "", "", bidWindow, 0),
                new SearchOperation.OnSearchListener() {
                    @Override
                    public void onSearchError(String errorMsg) {
                        // An error is written with a prefix so the wait below ends on failure too;
                        // the returned id then fails later lookups.
                        queryId[0] = "error: " + errorMsg;
                    }

                    @Override
                    public void onSearchSuccess(String id) {
                        queryId[0] = id;
                    }
                }).execute();
        // execute() runs in the background, so the listener is polled for up to 5 s.
        assertTrue(Jobs.waitFor(() -> queryId[0] != null, 5000));
        return queryId[0];
    }

    /** A new start of the app's process: an empty DataStore, then the Application's onCreate. */
    private void restartApp() throws Exception {
        DataStore store = DataStore.getInstance();
        // Empty maps stand for a fresh process's memory, because the DataStore singleton otherwise
        // survives across the simulated restart.
        store.setDealsList(new HashMap<String, Deals>());
        store.setOtherMerchantsList(new HashMap<String, OtherMerchants>());
        store.setBidWindowsList(new HashMap<String, Calendar>());
        AzulApp next = new TestAzulApp();
        // attachBaseContext is protected on ContextWrapper, so reflection is used to give the new
        // application the existing base context, with the same files and preferences.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, app.getBaseContext());
        // Running onCreate is what reloads the cache files into DataStore and removes unreadable
        // ones.
        next.onCreate();
    }

    /** What the backend stand-in was told of one kind (stats, downloads, push_read...). */
    private static JSONArray received(String kind) throws Exception {
        // Returns the recorded requests of one kind in arrival order.
        return api("GET", "/received/" + kind, null, null).getJSONArray("results");
    }

    private static JSONObject last(String kind) throws Exception {
        JSONArray all = received(kind);
        // With nothing recorded yet, the index is -1 and org.json throws a JSONException.
        return all.getJSONObject(all.length() - 1);
    }
}
