package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.asyncTasks.SearchOperation;
import com.lanmeno.android.fragments.NewBrowseDealsFragment;
import com.lanmeno.android.fragments.PaymentsFragment;
import com.lanmeno.android.fragments.PurchaseFragment;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.SearchQuery;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, Azul buying: buy a deal, payment cards, card scan, my purchases and vouchers. Every job
 * starts from AzulMainActivity against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AzulBuyingTest.BackPopsFragments.class)
public class AzulBuyingTest {

    private static final AtomicInteger buyers = new AtomicInteger();

    private AzulMainActivity azul;
    private String email;
    private JSONObject buyer;

    @Before
    public void setUp() throws Exception {
        Jobs.startBackend();
    }

    @Test
    public void scratchPayments() throws Exception {
        newBuyer();
        backend("POST", "/users/" + buyer.getInt("id") + "/cards", buyer.getString("token"), "{\"token\":\"tok_mastercard\"}");
        start();
        PurchaseFragment purchase = openPurchase("503");
        Spinner spinner = (Spinner) azul.findViewById(R.id.s_purchase_payment_picker);
        spinner.setSelection(spinner.getCount() - 1);
        assertTrue(Jobs.waitFor(() -> top() instanceof PaymentsFragment, 5000));
        final ListView list = (ListView) azul.findViewById(R.id.lv_payments);
        Jobs.settle(300);
        System.out.println("SCREEN " + Jobs.texts(list));
        // make the second card the default
        list.getChildAt(1).findViewById(R.id.iv_carditem_default).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(1000);
        System.out.println("X backend default " + backend("GET", "/users", buyer.getString("token"), null));
        // add
        View add = list.getChildAt(list.getChildCount() - 1);
        EditText number = (EditText) add.findViewById(R.id.et_carditem_number);
        number.requestFocus();
        number.setText("4242424242424242");
        ((EditText) add.findViewById(R.id.et_carditem_date)).setText("12/30");
        EditText cvv = (EditText) add.findViewById(R.id.et_carditem_cvv);
        cvv.setText("123");
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog e = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + shadowOf(e).getTitle() + " / " + shadowOf(e).getMessage());
        e.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(200);
        // delete the first card
        list.getChildAt(0).findViewById(R.id.iv_carditem_delete).performClick();
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + shadowOf(del).getTitle() + " / " + shadowOf(del).getMessage());
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> top() instanceof PurchaseFragment, 5000);
        System.out.println("FRAG " + top());
        System.out.println("SCREEN " + Jobs.texts(top().getView()));
        System.out.println("X backend cards " + backend("GET", "/users/" + buyer.getInt("id") + "/cards", buyer.getString("token"), null));
        System.out.println("X backend default " + backend("GET", "/users", buyer.getString("token"), null).getJSONObject("results").opt("default_card_id"));
    }

    // ---- the app's start and its steps ----

    private void start() {
        azul = Robolectric.buildActivity(AzulMainActivity.class).setup().get();
    }

    private Fragment top() {
        return azul.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private NewBrowseDealsFragment home() {
        return (NewBrowseDealsFragment) azul.getFragmentManager().findFragmentByTag(NewBrowseDealsFragment.class.getName());
    }

    /**
     * The Azul home lists restaurants only (nothing starts the deal search, E8), so the deal the Buy
     * button would hand over is fetched with the app's SearchOperation.
     */
    private Deal deal(String dealId) {
        final String[] queryId = new String[1];
        SearchQuery query = new SearchQuery("", 100, new double[]{30.2871184, -97.7417866}, 50, "2024-05-01T12:00:00",
                "2024-05-01T17:00:00.000Z", Calendar.getInstance(), 0);
        new SearchOperation(azul, query, new SearchOperation.OnSearchListener() {
            public void onSearchError(String error) {
            }

            public void onSearchSuccess(String id) {
                queryId[0] = id;
            }
        }).execute();
        assertTrue(Jobs.waitFor(() -> queryId[0] != null, 5000));
        return DataStore.getInstance().getDeals(queryId[0]).getDeal(dealId);
    }

    /** Buy on a deal: a logged-out buyer signs in on LoginActivity first, then the purchase screen opens. */
    private PurchaseFragment openPurchase(String dealId) {
        home().onDealBuyClick(deal(dealId));
        if (!(top() instanceof PurchaseFragment)) {
            ShadowActivity.IntentForResult login = shadowOf(azul).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
            ((EditText) loginActivity.findViewById(R.id.et_login_email)).setText(email);
            ((EditText) loginActivity.findViewById(R.id.et_login_password)).setText("secret12");
            loginActivity.findViewById(R.id.b_login_login_button).performClick();
            assertTrue(Jobs.waitFor(loginActivity::isFinishing, 10000));
            assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
            shadowOf(azul).receiveResult(login.intent, Activity.RESULT_OK, null);
        }
        assertTrue(Jobs.waitFor(() -> top() instanceof PurchaseFragment && top().getView() != null, 5000));
        return (PurchaseFragment) top();
    }

    // ---- the backend stand-in ----

    /** A new account with the Visa card 4242 (Stripe's test token), so each test has its own cards and purchases. */
    private void newBuyer() throws Exception {
        email = "buyer" + buyers.incrementAndGet() + "." + System.nanoTime() + "@azul.example";
        JSONObject registered = backend("POST", "/users", null, "{\"user\":{\"email\":\"" + email
                + "\",\"password\":\"secret12\",\"firstname\":\"Bea\",\"lastname\":\"Buyer\",\"UniversityId\":\"1\"}}")
                .getJSONObject("results");
        buyer = registered.getJSONObject("user").put("token", registered.getString("jtoken"));
        backend("POST", "/users/" + buyer.getInt("id") + "/cards", buyer.getString("token"), "{\"token\":\"tok_visa\"}");
    }

    private static JSONObject backend(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Server.URL_BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("x-access-token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Robolectric's Activity.onBackPressed only finishes the activity; the app's screens rely on the
     * platform's, which pops the fragment back stack first.
     */
    @Implements(Activity.class)
    public static class BackPopsFragments extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void onBackPressed() {
            if (!real.getFragmentManager().popBackStackImmediate()) {
                real.finish();
            }
        }
    }
}
