package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.activities.MealPlanLoginActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudAdvancedFragment;
import com.lanmeno.android.fragments.TasteBudMoreFragment;
import com.lanmeno.android.fragments.TasteBudPrivacyFragment;
import com.lanmeno.android.fragments.TasteBudProfileFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudSignUpFragment;
import com.lanmeno.android.fragments.TasteBudTOSFragment;
import com.lanmeno.android.fragments.TasteBudVisaExpressFragment;
import com.lanmeno.android.util.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: TasteBud sign-in, sign-up, password reset, sign-out, profile, city; LoginActivity and MealPlanLoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class TasteBudAccountTest {

    private static final String DEMO = "demo@tastebud.example";

    @Before
    public void backend() {
        Jobs.startBackend();
    }

    // ---- TasteBud (launcher) jobs ----

    @Test
    public void signInWithEmailLandsOnOffersWithGreetingAndCredit() throws Exception {
        TasteBudMainActivity a = start();
        signIn(a, DEMO, "demo1234");
        assertTrue(Jobs.waitFor(() -> toastIs("Hello Dana, you have successfully logged in!") && current(a) == a.newBrowseDealsFragment, 10000));
        assertTrue(Jobs.waitFor(() -> a.selectedBottomNav.getMenu().findItem(R.id.menu_invite) != null, 5000));
        assertEquals(String.format("$%.02f ", authenticate(DEMO, "demo1234").getInt("azul_credit") / 100D),
                a.newBrowseDealsFragment.bt_right.getText().toString());
    }

    @Test
    public void signUpWithCityAndReferralCodeGoesOnToVisaThenShowsTheCodeMessage() throws Exception {
        String friendsCode = newUser("Ana").getString("referral_code");
        long t0 = System.currentTimeMillis();
        TasteBudMainActivity a = start();
        System.out.println("T start " + (System.currentTimeMillis() - t0));
        String email = signUp(a, "Columbus - Ohio", friendsCode);
        System.out.println("T signup " + (System.currentTimeMillis() - t0));
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudVisaExpressFragment, 10000));
        assertTrue(Jobs.texts(a.getWindow().getDecorView()).contains("Link a Visa Card"));
        assertEquals("6", authenticate(email, "secret1").getString("UniversityId"));

        System.out.println("T visa " + (System.currentTimeMillis() - t0));
        drainStarted(a);
        a.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        assertTrue(Jobs.waitFor(() -> "$5.00 ".contentEquals(a.newBrowseDealsFragment.bt_right.getText()), 10000));
        System.out.println("T credit " + (System.currentTimeMillis() - t0));
        // The offers screen polls its discounts every 30 s; the poll shows the queued message.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        System.out.println("T idle " + System.currentTimeMillis());
        assertEquals("Woo hoo!", overlayTitle(a));
    }

    @Test
    public void resetPasswordFromSignIn() {
        TasteBudMainActivity a = start();
        openSignIn(a);
        field(a, R.id.et_login_email).setText(DEMO);
        view(a, R.id.tv_login_forgot_password).performClick();
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("An email has been sent to " + DEMO + " with instructions for how to change your password"), 5000));
    }

    // ---- helpers ----

    private static TasteBudMainActivity start() {
        final TasteBudMainActivity a = Robolectric.buildActivity(TasteBudMainActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> ((ListView) a.findViewById(R.id.lv_tastebud_listView)).getAdapter().getCount() > 0, 10000));
        return a;
    }

    private static Fragment current(TasteBudMainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static View view(TasteBudMainActivity a, int id) {
        return current(a).getView().findViewById(id);
    }

    private static EditText field(TasteBudMainActivity a, int id) {
        return (EditText) view(a, id);
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** A finger's tap: the screens here listen to touches, and the looper runs between down and up. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pick(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
    }

    private static void openSignIn(TasteBudMainActivity a) {
        a.newBrowseDealsFragment.bt_right.performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudSignInFragment, 5000));
    }

    private static void signIn(TasteBudMainActivity a, String email, String password) {
        openSignIn(a);
        field(a, R.id.et_login_email).setText(email);
        field(a, R.id.et_login_password).setText(password);
        view(a, R.id.b_login_login_button).performClick();
    }

    private static void signedIn(TasteBudMainActivity a, String email, String password) {
        signIn(a, email, password);
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && current(a) == a.newBrowseDealsFragment, 10000));
    }

    /** Sign In, then its "New user? Sign up", then the form; returns the new account's email. */
    private static String signUp(TasteBudMainActivity a, String city, String code) {
        openSignIn(a);
        view(a, R.id.b_login_cancel).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudSignUpFragment, 5000));
        final TextView cityBox = (TextView) view(a, R.id.signup_university);
        assertTrue(Jobs.waitFor(() -> cityBox.getText().length() > 0, 5000));
        tap(cityBox);
        pick(city);
        String email = "sam" + System.nanoTime() + "@students.example";
        field(a, R.id.et_login_first_name).setText("Sam");
        field(a, R.id.et_login_last_name).setText("Lee");
        field(a, R.id.et_login_email).setText(email);
        field(a, R.id.et_login_password).setText("secret1");
        field(a, R.id.tv_promocode).setText(code);
        field(a, R.id.et_login_password).requestFocus();
        view(a, R.id.button).performClick();
        return email;
    }

    private static void drainStarted(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
            // earlier overlays
        }
    }

    /** The title of the message overlay (G5G5TutorialActivity) the screen starts next. */
    private static String overlayTitle(Activity a) {
        final Intent[] started = new Intent[1];
        assertTrue(Jobs.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) System.out.println("T got " + System.currentTimeMillis() + " " + i);
            if (i != null && i.getComponent().getClassName().equals(G5G5TutorialActivity.class.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        }, 10000));
        System.out.println("T built " + System.currentTimeMillis());
        Activity overlay = Robolectric.buildActivity(G5G5TutorialActivity.class, started[0]).setup().get();
        return ((TextView) overlay.findViewById(R.id.header)).getText().toString();
    }

    /** An account made on the backend (as another device would), with password "secret1". */
    private static JSONObject newUser(String firstName) throws Exception {
        String email = firstName.toLowerCase() + System.nanoTime() + "@students.example";
        return new JSONObject(http("POST", "/users", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\",\"firstname\":\""
                + firstName + "\",\"lastname\":\"Doe\",\"UniversityId\":\"1\"}}")).getJSONObject("results").getJSONObject("user");
    }

    private static JSONObject authenticate(String email, String password) throws Exception {
        return new JSONObject(http("POST", "/authenticate", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}"))
                .getJSONObject("results").getJSONObject("user");
    }

    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Integer.getInteger("lanmeno.port", 18086) + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
