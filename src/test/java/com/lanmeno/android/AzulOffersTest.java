package com.lanmeno.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AzulOffersTest {

    private static int userCount;

    @Before
    public void setUp() throws Exception {
        Jobs.startBackend();
        Field instance = DataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void scratch() throws Exception {
        JSONObject user = newUser("Vic", true);
        AzulMainActivity a = signIn(user);
        ListView list = (ListView) a.findViewById(R.id.lv_browselist_list);
        com.viewpagerindicator.TabPageIndicator tabs = (com.viewpagerindicator.TabPageIndicator) a.findViewById(R.id.tpi_deals_tabs);
        tabs.setCurrentItem(1);
        Jobs.settle(500);
        show("E0", a);
        tabs.setCurrentItem(2);
        Jobs.settle(500);
        System.out.println("X MAP " + a.findViewById(R.id.fl_mapView_browse).getVisibility());
        Jobs.screenshot(a, "/tmp/b5/map.png");
        tabs.setCurrentItem(0);
        Jobs.settle(500);
        System.out.println("X CLICK " + shadowOf(a).clickMenuItem(R.id.referral_item));
        Jobs.settle(500);
        show("E1", a);
        a.getFragmentManager().popBackStackImmediate();
        System.out.println("X CLICK " + shadowOf(a).clickMenuItem(R.id.meal_plan_item));
        Jobs.settle(500);
        show("E2", a);
        a.getFragmentManager().popBackStackImmediate();
        android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(a);
        System.out.println("X ANN " + p.getString("announcementId", null) + " " + p.getBoolean("com.lanmeno.1st_upgrade.shown", false));
    }

    // ---- helpers ----

    private static Fragment top(AzulMainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void show(String tag, AzulMainActivity a) {
        System.out.println(tag + " FRAG " + top(a) + " TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println(tag + " SCREEN " + Jobs.texts(a.getWindow().getDecorView()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println(tag + " DIALOG " + Jobs.texts(d.getWindow().getDecorView()));
    }

    private static void drawer(AzulMainActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.lv_azul_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (a.menuAdapter.getItem(i).getTitle().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                Jobs.settle(300);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    private static org.robolectric.android.controller.ActivityController<AzulMainActivity> controller;

    private static AzulMainActivity signIn(JSONObject user) throws Exception {
        controller = Robolectric.buildActivity(AzulMainActivity.class).setup();
        final AzulMainActivity a = controller.get();
        assertTrue(Jobs.waitFor(() -> {
            ListView list = (ListView) a.findViewById(R.id.lv_browselist_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }, 10000));
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        drawer(a, "Log In/Sign Up");
        ((EditText) a.findViewById(R.id.et_login_email)).setText(user.getString("email"));
        ((EditText) a.findViewById(R.id.et_login_password)).setText("secret12");
        a.findViewById(R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && top(a) instanceof com.lanmeno.android.fragments.NewBrowseDealsFragment, 10000));
        Jobs.settle(1000);
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        return a;
    }

    private static JSONObject newUser(String name, boolean visa) throws Exception {
        String email = name.toLowerCase() + (++userCount) + "." + System.nanoTime() + "@azul.example";
        JSONObject session = call("POST", "/users", new JSONObject().put("user", new JSONObject().put("email", email)
                .put("password", "secret12").put("firstname", name).put("lastname", "Test").put("UniversityId", "1")), null)
                .getJSONObject("results");
        JSONObject user = new JSONObject().put("email", email).put("token", session.getString("jtoken"))
                .put("id", session.getJSONObject("user").getInt("id"));
        call("GET", "/messages/1/read", null, user.getString("token"));
        if (visa) {
            call("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "1881"), null);
        }
        return user;
    }

    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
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
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
