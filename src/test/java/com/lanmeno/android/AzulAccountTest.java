package com.lanmeno.android;

import android.app.Dialog;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.fragments.SignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AzulAccountTest {

    private static Fragment top(AzulMainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void drawer(AzulMainActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.lv_azul_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (a.menuAdapter.getItem(i).getTitle().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                Jobs.settle(500);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    private static View v(AzulMainActivity a, int id) {
        return top(a).getView().findViewById(id);
    }

    private static void back(AzulMainActivity a) {
        a.getFragmentManager().popBackStackImmediate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Jobs.settle(100);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        Jobs.settle(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void show(String tag, AzulMainActivity a) {
        System.out.println(tag + " FRAG " + a.getFragmentManager().getBackStackEntryCount() + " " + top(a) + " TOAST " + ShadowToast.getTextOfLatestToast());
        Fragment f = top(a);
        if (f != null && f.getView() != null) System.out.println(tag + " SCREEN " + Jobs.texts(f.getView()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println(tag + " DIALOG " + Jobs.texts(d.getWindow().getDecorView()));
    }

    private AzulMainActivity signedIn() {
        Jobs.startBackend();
        final AzulMainActivity a = Robolectric.buildActivity(AzulMainActivity.class).setup().get();
        Jobs.settle(1500);
        drawer(a, "Log In/Sign Up");
        ((EditText) a.findViewById(R.id.et_login_email)).setText("demo@tastebud.example");
        ((EditText) a.findViewById(R.id.et_login_password)).setText("demo1234");
        a.findViewById(R.id.b_login_login_button).performClick();
        Jobs.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        Jobs.settle(1500);
        return a;
    }

    /** The phone's contacts and owner profile. */
    public static class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String sel, String[] args, String order) {
            if (uri.getPath().startsWith("/profile")) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"display_name", "display_name_alt"});
                c.addRow(new Object[] {"Pat Owner", "Owner, Pat"});
                return c;
            }
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            c.addRow(new Object[] {"Ann Lee", android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com", null});
            c.addRow(new Object[] {"Ann Lee", android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "512-555-0101", null});
            c.addRow(new Object[] {"Bob Ray", android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com", null});
            return c;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void scratchMore() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        AzulMainActivity a = signedIn();
        drawer(a, "Free Meals");
        Jobs.settle(1000);
        show("I1", a);
        v(a, R.id.email_btn).performClick();
        Jobs.settle(1500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        show("I2", a);
        android.widget.ExpandableListView lv = (android.widget.ExpandableListView) v(a, R.id.expandableListView);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        System.out.println("I3 groups " + lv.getExpandableListAdapter().getGroupCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Jobs.settle(300);
        show("I4", a);
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.mi_main_send);
        Jobs.settle(2000);
        show("I5", a);
        back(a); back(a);
        drawer(a, "Payment");
        Jobs.settle(1500);
        show("V1", a);
        v(a, R.id.bt_visa_consent).performClick();
        Jobs.settle(1000);
        show("V2", a);
        v(a, R.id.imageButton).performClick();
        v(a, R.id.button2).performClick();
        Jobs.settle(1500);
        show("V3", a);
        drawer(a, "Payment");
        Jobs.settle(1500);
        v(a, R.id.bt_add_card).performClick();
        Jobs.settle(1500);
        show("V4", a);
        System.out.println("V4 url " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) v(a, R.id.wv_privacy_text)).getLastLoadedUrl());
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.lanmeno.android.util.Server.URL_BASE + "/visa/enrollments").openConnection();
        c.setDoOutput(true); c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"UserId\": " + ((com.lanmeno.android.util.AzulApp) a.getApplication()).getCurrentUser().getUserId() + ", \"last_four\": \"1881\"}").getBytes());
        System.out.println("V5 enroll " + c.getResponseCode());
        for (int i = 0; i < 8; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); Jobs.settle(200); }
        show("V6", a);
    }

    @Test
    public void scratchSignUp() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Jobs.startBackend();
        final AzulMainActivity a = Robolectric.buildActivity(AzulMainActivity.class).setup().get();
        Jobs.settle(1500);
        drawer(a, "Log In/Sign Up");
        Jobs.settle(500);
        show("U0", a);
        System.out.println("U0 names " + ((EditText) v(a, R.id.et_login_first_name)).getText() + " / " + ((EditText) v(a, R.id.et_login_last_name)).getText());
        v(a, R.id.b_login_cancel).performClick();
        Jobs.settle(1500);
        show("U1", a);
        ((EditText) v(a, R.id.et_login_first_name)).setText("Sam");
        ((EditText) v(a, R.id.et_login_last_name)).setText("New");
        ((EditText) v(a, R.id.et_login_email)).setText("sam" + System.nanoTime() + "@example.com");
        ((EditText) v(a, R.id.et_login_password)).setText("secret12");
        View pw = v(a, R.id.et_login_password);
        org.robolectric.Shadows.shadowOf(a).setCurrentFocus(pw);
        v(a, R.id.button).performClick();
        Jobs.settle(3000);
        show("U2", a);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        Jobs.settle(1000);
        show("U3", a);
        for (int i = 0; i < a.menuAdapter.getCount(); i++) System.out.println("MENU " + a.menuAdapter.getItem(i).getTitle());
    }

    @Test
    public void scratchSettings() throws Exception {
        AzulMainActivity a = signedIn();
        drawer(a, "Settings");
        show("S1", a);
        tap(v(a, R.id.textViewAdvanced));
        show("S2", a);
        tap(v(a, R.id.school_container));
        show("S3", a);
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getListView().performItemClick(null, 1, 1);
        Jobs.settle(2000);
        show("S4", a);
        tap(v(a, R.id.terms_container));
        show("S5", a);
        back(a);
        show("S5b", a);
        tap(v(a, R.id.privacy_container));
        show("S6", a);
        back(a);
        back(a);
        show("S7", a);
        tap(v(a, R.id.terms_container));
        show("S8", a);
        back(a);
        v(a, R.id.sign_out_container1).performClick();
        Jobs.settle(300);
        show("S9", a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(2000);
        show("S10", a);
        for (int i = 0; i < a.menuAdapter.getCount(); i++) System.out.println("MENU " + a.menuAdapter.getItem(i).getTitle());
    }

    @Test
    public void scratchOthers() throws Exception {
        AzulMainActivity a = signedIn();
        drawer(a, "Promotions");
        show("P1", a);
        ((EditText) v(a, R.id.editText)).setText("WELCOME5");
        v(a, R.id.button).performClick();
        Jobs.settle(2000);
        show("P2", a);
        back(a);
        drawer(a, "Feedback");
        show("F1", a);
        back(a);
        drawer(a, "How It Works");
        show("H1", a);
        back(a);
        drawer(a, "Meal Plan");
        show("M1", a);
        v(a, R.id.button).performClick();
        Jobs.settle(500);
        show("M2", a);
        tap(v(a, R.id.tv_relationship));
        show("M3", a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Jobs.settle(300);
        ((EditText) v(a, R.id.et_email)).setText("mom@example.com");
        v(a, R.id.b_login_login_button).performClick();
        Jobs.settle(2000);
        show("M4", a);
        back(a);
        back(a);
        show("M5", a);
        drawer(a, "Payment");
        Jobs.settle(1500);
        show("V1", a);
        v(a, R.id.bt_add_card).performClick();
        Jobs.settle(1500);
        show("V2", a);
        back(a);
        drawer(a, "Free Meals");
        Jobs.settle(1500);
        show("G1", a);
    }
}
