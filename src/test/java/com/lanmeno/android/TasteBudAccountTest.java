package com.lanmeno.android;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudMoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TasteBudAccountTest {

    static Fragment cur(TasteBudMainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static TasteBudMainActivity start() {
        Jobs.startBackend();
        final TasteBudMainActivity a = Robolectric.buildActivity(TasteBudMainActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> ((ListView) a.findViewById(R.id.lv_tastebud_listView)).getAdapter().getCount() > 0, 10000));
        return a;
    }

    static void signIn(TasteBudMainActivity a, String email, String pw) {
        a.newBrowseDealsFragment.bt_right.performClick();
        assertTrue(Jobs.waitFor(() -> cur(a) instanceof TasteBudSignInFragment, 5000));
        View v = cur(a).getView();
        ((EditText) v.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) v.findViewById(R.id.et_login_password)).setText(pw);
        v.findViewById(R.id.b_login_login_button).performClick();
    }

    static void dump(TasteBudMainActivity a, String tag) {
        System.out.println(tag + " TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println(tag + " FRAG " + cur(a));
        System.out.println(tag + " SCREEN " + Jobs.texts(a.getWindow().getDecorView()));
    }

    static void more(TasteBudMainActivity a, String item) {
        a.selectedBottomNav.findViewById(R.id.menu_more).performClick();
        assertTrue(Jobs.waitFor(() -> cur(a) instanceof TasteBudMoreFragment, 5000));
        ListView lv = (ListView) cur(a).getView().findViewById(R.id.lv_more);
        Shadows.shadowOf(lv).populateItems();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((com.lanmeno.android.util.MenuItem) lv.getAdapter().getItem(i)).getTitle().equals(item)) {
                Shadows.shadowOf(lv).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void scratchForgot() throws Exception {
        TasteBudMainActivity a = start();
        a.newBrowseDealsFragment.bt_right.performClick();
        assertTrue(Jobs.waitFor(() -> cur(a) instanceof TasteBudSignInFragment, 5000));
        View v = cur(a).getView();
        ((EditText) v.findViewById(R.id.et_login_email)).setText("demo@tastebud.example");
        v.findViewById(R.id.tv_login_forgot_password).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle(3000);
        dump(a, "FORGOT");
    }

    @Test
    public void scratchMoreSignOut() throws Exception {
        TasteBudMainActivity a = start();
        signIn(a, "demo@tastebud.example", "demo1234");
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && cur(a) == a.newBrowseDealsFragment, 8000));
        Jobs.settle(1000);
        more(a, "Sign Out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle(4000);
        dump(a, "SIGNOUT");
    }

    @Test
    public void scratchProfile() throws Exception {
        TasteBudMainActivity a = start();
        signIn(a, "demo@tastebud.example", "demo1234");
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && cur(a) == a.newBrowseDealsFragment, 8000));
        Jobs.settle(1000);
        more(a, "Profile");
        Jobs.settle(1000);
        dump(a, "PROFILE");
        View edit = a.getSupportActionBar().getCustomView().findViewById(R.id.bt_right);
        edit.performClick();
        View v = cur(a).getView();
        ((EditText) v.findViewById(R.id.editTextPhone)).setText("5125550100");
        ((android.widget.CheckBox) v.findViewById(R.id.checkBox)).setChecked(true);
        edit.performClick();
        Jobs.settle(3000);
        dump(a, "PROFILE2");
        tap(v.findViewById(R.id.sign_out_container1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle(4000);
        dump(a, "PSIGNOUT");
    }

    @Test
    public void scratchAbout() throws Exception {
        TasteBudMainActivity a = start();
        signIn(a, "demo@tastebud.example", "demo1234");
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && cur(a) == a.newBrowseDealsFragment, 8000));
        Jobs.settle(1000);
        more(a, "About");
        Jobs.settle(1000);
        dump(a, "ABOUT");
        tap(cur(a).getView().findViewById(R.id.terms_container));
        Jobs.settle(1000);
        dump(a, "TOS");
    }

    static String http(String method, String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + Integer.getInteger("lanmeno.port", 18086) + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void scratchFacebook() throws Exception {
        TasteBudMainActivity a = start();
        a.newBrowseDealsFragment.bt_right.performClick();
        assertTrue(Jobs.waitFor(() -> cur(a) instanceof TasteBudSignInFragment, 5000));
        cur(a).getView().findViewById(R.id.b_login_facebook_login).performClick();
        Jobs.settle(500);
        android.content.Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("FB STARTED " + i);
        dump(a, "FB");
    }

    @Test
    public void scratchWrong() throws Exception {
        TasteBudMainActivity a = start();
        signIn(a, "demo@tastebud.example", "nope123");
        Jobs.settle(3000);
        dump(a, "WRONG");
        ((EditText) cur(a).getView().findViewById(R.id.et_login_password)).setText("");
        cur(a).getView().findViewById(R.id.b_login_login_button).performClick();
        dump(a, "EMPTY");
    }

    @Test
    public void scratchAdvanced() throws Exception {
        Jobs.startBackend();
        String email = "adv" + System.nanoTime() + "@x.example";
        String reg = http("POST", "/users", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\",\"firstname\":\"Ada\",\"lastname\":\"V\",\"UniversityId\":\"1\"}}");
        int id = new org.json.JSONObject(reg).getJSONObject("results").getJSONObject("user").getInt("id");
        System.out.println("ENROLL " + http("POST", "/visa/enrollments", "{\"UserId\":" + id + ",\"last_four\":\"1111\"}"));
        for (int k = 0; k < 3; k++)
            System.out.println("TX " + http("POST", "/visa/transactions", "{\"UserId\":" + id + ",\"last_four\":\"1111\",\"visa_merchant_id\":\"VM-101\",\"amount\":1500,\"tax\":100}"));
        TasteBudMainActivity a = Robolectric.buildActivity(TasteBudMainActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> ((ListView) a.findViewById(R.id.lv_tastebud_listView)).getAdapter().getCount() > 0, 10000));
        signIn(a, email, "secret1");
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && cur(a) == a.newBrowseDealsFragment, 8000));
        Jobs.settle(1500);
        System.out.println("PURCHASES " + a.application.getPurchases());
        more(a, "Profile");
        Jobs.settle(1000);
        dump(a, "PROF");
        tap(cur(a).getView().findViewById(R.id.textViewAdvanced));
        Jobs.settle(1500);
        dump(a, "ADV");
        tap(cur(a).getView().findViewById(R.id.school_container));
        ShadowAlertDialog d = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("ITEMS " + java.util.Arrays.toString(d.getItems()));
        d.clickOnItem(1);
        Jobs.settle(3000);
        dump(a, "ADV2");
        System.out.println("USER " + http("POST", "/authenticate", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\"}}"));
    }

    @Test
    public void scratchCityDialog() throws Exception {
        Jobs.startBackend();
        android.provider.Settings.Secure.putInt(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
        TasteBudMainActivity a = Robolectric.buildActivity(TasteBudMainActivity.class).setup().get();
        Jobs.settle(3000);
        android.app.Dialog dd = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + dd);
        if (dd != null) {
            ShadowAlertDialog d = Shadows.shadowOf((android.app.AlertDialog) dd);
            System.out.println("ITEMS " + java.util.Arrays.toString(d.getItems()));
            d.clickOnItem(1);
            Jobs.settle(2000);
            d = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("ITEMS2 " + java.util.Arrays.toString(d.getItems()));
            d.clickOnItem(2);
            Jobs.settle(3000);
        }
        dump(a, "CITY");
    }

    @Test
    public void scratchLoginActivity() throws Exception {
        Jobs.startBackend();
        com.lanmeno.android.activities.LoginActivity la = Robolectric.buildActivity(com.lanmeno.android.activities.LoginActivity.class).setup().get();
        System.out.println("LA SCREEN " + Jobs.texts(la.getWindow().getDecorView()));
        la.findViewById(R.id.b_login_register_button).performClick();
        ((EditText) la.findViewById(R.id.et_login_first_name)).setText("Lee");
        ((EditText) la.findViewById(R.id.et_login_last_name)).setText("Azul");
        ((EditText) la.findViewById(R.id.et_login_email)).setText("lee" + System.nanoTime() + "@x.example");
        ((EditText) la.findViewById(R.id.et_login_password)).setText("secret1");
        la.findViewById(R.id.b_login_login_button).performClick();
        Jobs.waitFor(la::isFinishing, 8000);
        System.out.println("LA TOAST " + ShadowToast.getTextOfLatestToast() + " finishing=" + la.isFinishing() + " result=" + Shadows.shadowOf(la).getResultCode());
    }

    @Test
    public void scratchMealPlan() throws Exception {
        Jobs.startBackend();
        com.lanmeno.android.activities.MealPlanLoginActivity la = Robolectric.buildActivity(com.lanmeno.android.activities.MealPlanLoginActivity.class).setup().get();
        Jobs.settle(1000);
        System.out.println("MP SCREEN " + Jobs.texts(la.getWindow().getDecorView()));
        la.findViewById(R.id.b_goto_signup).performClick();
        System.out.println("MP SCREEN2 " + Jobs.texts(la.getWindow().getDecorView()));
        ((EditText) la.findViewById(R.id.et_login_first_name)).setText("Mia");
        ((EditText) la.findViewById(R.id.et_login_last_name)).setText("Plan");
        ((EditText) la.findViewById(R.id.et_login_email)).setText("mia" + System.nanoTime() + "@x.example");
        ((EditText) la.findViewById(R.id.et_login_password)).setText("secret1");
        la.findViewById(R.id.button).performClick();
        Jobs.waitFor(la::isFinishing, 8000);
        System.out.println("MP TOAST " + ShadowToast.getTextOfLatestToast() + " finishing=" + la.isFinishing());
    }
}
