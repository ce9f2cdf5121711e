/*
 * Drives AzulMainActivity under Robolectric through buying a deal, managing payment cards,
 * scanning a card with card.io, listing purchases and opening vouchers. setUp makes a new buyer
 * with one card before each test, because the backend keeps its state for the whole run. Tests
 * reach the purchase screen through openPurchase, which signs in on LoginActivity when needed and
 * hands the result back by hand. The helpers further down read the sales, cards and profile from
 * the backend to check what the app sent. The BackPopsFragments shadow makes onBackPressed pop the
 * fragment back stack first, which openPurchase and the back steps rely on.
 */
package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.asyncTasks.AuthenticateOperation;
import com.lanmeno.android.fragments.MoreInfoFragment;
import com.lanmeno.android.fragments.MyPurchasesFragment;
import com.lanmeno.android.fragments.PaymentsFragment;
import com.lanmeno.android.fragments.PurchaseFragment;
import com.lanmeno.android.fragments.VoucherFragment;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Azul buying: buy a deal, payment cards, card scan, my purchases and vouchers, each from
 * AzulMainActivity's start against the backend stand-in. Every test has its own new account, since
 * the backend keeps its state for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AzulBuyingTest.BackPopsFragments.class)
public class AzulBuyingTest extends Jobs {

    /**
     * Set by start(); recreate() replaces the activity it holds, so azul has to be fetched again
     * after that.
     */
    private ActivityController<AzulMainActivity> controller;
    private AzulMainActivity azul;
    private String email;
    /**
     * The account made by newBuyer; its id and token are used for every backend read.
     */
    private JSONObject buyer;

    @Before
    public void setUp() throws Exception {
        newBuyer();
    }

    // ---- the jobs ----

    @Test
    public void aLoggedOutBuyerSignsInBuysTwoWithAPromoCodeAndGetsTheVoucher() throws Exception {
        start();
        openPurchase("501");
        // After the login on LoginActivity the drawer lists the logged-in items.
        assertEquals("Settings", azul.menuAdapter.getItem(azul.menuAdapter.getCount() - 1).getTitle());
        // The purchase screen shows the deal's price per item.
        assertEquals("$6.50", text(azul, R.id.tv_purchase_price_purchase));
        azul.findViewById(R.id.b_purchase_quantity_value).performClick();
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        // Up to the deal's limit per buyer.
        assertEquals(2, ((NumberPicker) shadowOf(quantity).getView()).getMaxValue());
        ((NumberPicker) shadowOf(quantity).getView()).setValue(2);
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 2 × $6.50 = $13.00, updated after the dialog closes.
        assertTrue(Jobs.waitFor(() -> text(azul, R.id.tv_purchase_total_value).equals("$13.00"), 2000));
        enterPromoCode("TACO1");
        assertEquals("Promo code success! You've earned $1.00 off!", ShadowToast.getTextOfLatestToast());
        // $13.00 less the code's $1.00 gives $12.00.
        assertEquals("$12.00", text(azul, R.id.tv_purchase_total_value));
        azul.findViewById(R.id.b_purchase_confirm).performClick();
        AlertDialog summary = dialog("Purchase Summary");
        assertEquals("Please confirm your purchase of\n$12.00 for Guadalupe Taqueria with promo code TACO1", shadowOf(summary).getMessage());
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The voucher opens over the purchases list; the device keeps it, the backend holds the sale.
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof VoucherFragment && current(azul).getView() != null, 10000));
        // The new buyer has only this sale, so result 0 is the one just made.
        JSONObject sale = api("GET", "/users/" + buyer.getInt("id") + "/purchases", null, buyer.getString("token"))
                .getJSONArray("results").getJSONObject(0);
        assertEquals(2, sale.getInt("quantity"));
        assertEquals("12.00", sale.getString("amt_paid"));
        String code = sale.getString("voucher_code");
        // The screen shows the code in groups of four characters, with the remainder after the
        // twelfth as the last group.
        assertTrue(Jobs.waitFor(() -> text(azul, R.id.tv_pagevoucher_code).equals("CODE: " + code.substring(0, 4) + " "
                + code.substring(4, 8) + " " + code.substring(8, 12) + " " + code.substring(12)), 2000));
        // 33.3% off at $12.00 implies $18.00 of value, that is two at $9.00.
        assertEquals("Purchased at 33.3% off for $12.00", text(azul, R.id.tv_pagevoucher_percentage));
        assertNotNull(((ImageView) azul.findViewById(R.id.iv_voucher_qr_code)).getDrawable());
        // The device's VoucherDB keeps a copy of the sale with the amount paid.
        assertEquals("12.00", VoucherDB.getInstance(azul).getVoucherByVoucherCode(code).getAmtPaid());
        azul.onBackPressed();
        // Back pops the voucher off the stack and shows the purchases list under it.
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof MyPurchasesFragment, 2000));
    }

    @Test
    public void paymentCardsFromThePurchaseAreMadeDefaultAddedThroughStripeAndDeleted() throws Exception {
        start();
        openPurchase("503");
        // Stripe's token service (on the backend stand-in) makes a token of the typed card, the backend
        // keeps the card, and the purchase screen comes back with it as the default.
        enterCard(openPayments(), "4000056655665556", "12/30", "123");
        // After the card is saved, the app returns to the purchase screen.
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof PurchaseFragment, 5000));
        // The new card becomes the selected default.
        assertEquals("* 5556", text(azul, R.id.tv_spinnercard_lastfour));
        // The backend widens "12/30" to month 12 and year 2030.
        assertEquals("Visa 12/2030", backendCard("5556"));

        // The rows follow the card map's order, which hangs on the ids the backend has given out.
        // The user makes the older card the default again.
        ListView cards = openPayments();
        // The row order depends on the ids the backend gave out, so both cards are found by
        // content, not by position.
        List<String> shown = Arrays.asList(lastFour(cards, 0), lastFour(cards, 1));
        assertTrue(shown.containsAll(Arrays.asList("* 4242", "* 5556")));
        int older = shown.indexOf("* 4242");
        cards.getChildAt(older).findViewById(R.id.iv_carditem_default).performClick();
        // Making a card the default asks for confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int chosen = ((PaymentCard) cards.getItemAtPosition(older)).getCardId();
        // The change is saved by request, so the test polls the account until default_card_id
        // matches the chosen card.
        assertTrue(Jobs.waitFor(() -> account().getInt("default_card_id") == chosen, 5000));

        // Deletes whichever card is in row 0; the one left is shown.get(1), which the purchase
        // screen must then show.
        cards.getChildAt(0).findViewById(R.id.iv_carditem_delete).performClick();
        dialog("Are you sure?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The purchase screen asked for the cards: it gets them back and shows the one left.
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof PurchaseFragment, 5000));
        assertEquals(1, cardIds().length());
        assertEquals(shown.get(1), text(azul, R.id.tv_spinnercard_lastfour));
    }

    @Test
    public void aScannedCardComesBackFromManualEntryAndGoesToStripe() throws Exception {
        start();
        openPurchase("503");
        ListView cards = openPayments();
        // The last row is "Add New Card"; its scan button starts card.io for a result.
        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.iv_carditem_cardio).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(azul).getNextStartedActivityForResult();
        CardIOActivity cardIO = Robolectric.buildActivity(CardIOActivity.class, scan.intent).setup().get();
        // Lets card.io find that there is no camera and move on to its form.
        Jobs.settle(100);
        // No camera: card.io goes on to its manual entry form.
        ShadowActivity.IntentForResult entry = shadowOf(cardIO).getNextStartedActivityForResult();
        assertEquals(DataEntryActivity.class.getName(), entry.intent.getComponent().getClassName());
        DataEntryActivity form = Robolectric.buildActivity(DataEntryActivity.class, entry.intent).setup().get();
        // The form's first child holds the number, expiry and CVC fields, then a button bar whose
        // second child confirms.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("5555 5555 5555 4444");
        ((EditText) fields.getChildAt(1)).setText("11/29");
        ((EditText) fields.getChildAt(2)).setText("321");
        ((ViewGroup) fields.getChildAt(3)).getChildAt(1).performClick();

        // Robolectric does not deliver results between activities built separately, so each result
        // is passed up by hand: form to card.io, then card.io to the app.
        shadowOf(cardIO).receiveResult(entry.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(azul).receiveResult(scan.intent, shadowOf(cardIO).getResultCode(), shadowOf(cardIO).getResultIntent());
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof PurchaseFragment, 5000));
        assertEquals("* 4444", text(azul, R.id.tv_spinnercard_lastfour));
        // The backend files the scanned number as a MasterCard expiring 11/2029.
        assertEquals("MasterCard 11/2029", backendCard("4444"));
    }

    @Test
    public void aPurchaseSummaryPushListsTheVouchersAndOpensOnlyAnUsableOne() throws Exception {
        // Three earlier sales; the backend then marks the first as redeemed and the second as
        // expired, leaving the third usable.
        String redeemed = sell("501"), expired = sell("503"), usable = sell("502");
        api("POST", "/purchases/" + redeemed + "/redeem", "{}", null);
        api("POST", "/purchases/" + expired + "/expire", "{}", null);
        signIn();
        // The push is stored before start so the app reads it while starting and opens the
        // purchases list.
        push("purchase_summary", "");
        start();
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof MyPurchasesFragment, 5000));
        ListView list = (ListView) azul.findViewById(R.id.lv_mypurchases_list);
        // Rows load by request, so the test waits for all three.
        assertTrue(Jobs.waitFor(() -> list.getChildCount() == 3, 5000));
        assertEquals("You've saved $13.50!", text(azul, R.id.tv_my_purchases_total_saved));

        // clickPurchase returns the toast, or null when a voucher opens instead.
        assertEquals("You've already redeemed this deal!", clickPurchase(list, "Guadalupe Taqueria"));
        assertEquals("The deal is expired!", clickPurchase(list, "West Campus Burgers"));
        assertNull(clickPurchase(list, "Speedway Noodle House"));
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof VoucherFragment && current(azul).getView() != null, 2000));
        assertEquals("Speedway Noodle House", ((VoucherFragment) current(azul)).getVoucher().getMerchant());
        // The opened voucher's code leads back to the usable sale's id.
        assertEquals(usable, purchaseIdOf(((VoucherFragment) current(azul)).getVoucher().getVoucherCode()));
    }

    // ---- the rules they rest on ----

    @Test
    public void theTotalIsQuantityTimesTheLockedPriceLessTheCodeAndNeverBelowZero() throws Exception {
        start();
        // A code worth more than the order makes it free, and the toast tells the order's worth.
        openPurchase("501");
        // BIGDEAL is worth more than the $6.50 order, so the discount stops at $6.50 and the total
        // at $0.00.
        enterPromoCode("BIGDEAL");
        assertEquals("Promo code success! You've earned $6.50 off!", ShadowToast.getTextOfLatestToast());
        assertEquals("$0.00", text(azul, R.id.tv_purchase_total_value));
        // Only one code per purchase: validating again drops it.
        ((EditText) azul.findViewById(R.id.et_purchase_referral_value)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Only one promo code per purchase", ShadowToast.getTextOfLatestToast());
        assertEquals("$6.50", text(azul, R.id.tv_purchase_total_value));
        // An accepted code's discount outlives the screen's recreation (a turn of the device).
        enterPromoCode("BIGDEAL");
        // recreate builds a new activity instance, so azul is fetched again and given 500 ms to
        // redraw.
        controller.recreate();
        azul = controller.get();
        settle(500);
        assertEquals("$0.00", text(azul, R.id.tv_purchase_total_value));
    }

    @Test
    public void unknownExpiredAndUsedCodesAreRefusedAndTheFullPriceStays() throws Exception {
        // An earlier sale used AZUL2, so this buyer cannot use it again.
        sell("501", "AZUL2");
        start();
        openPurchase("503");
        enterPromoCode("NOPE");
        assertEquals("This is not a valid promo code", ShadowToast.getTextOfLatestToast());
        enterPromoCode("FLASH3");
        assertEquals("This promo code has expired", ShadowToast.getTextOfLatestToast());
        enterPromoCode("AZUL2");
        assertEquals("This promo code has already been used", ShadowToast.getTextOfLatestToast());
        // After three refusals deal 503 keeps its full $10.00.
        assertEquals("$10.00", text(azul, R.id.tv_purchase_total_value));
        EditText field = (EditText) azul.findViewById(R.id.et_purchase_referral_value);
        // A refused code leaves the field's text red.
        assertEquals(azul.getResources().getColor(R.color.red), field.getCurrentTextColor());
    }

    @Test
    public void aPurchaseTheBackendRefusesShowsItsReasonAndBuysNothing() throws Exception {
        // The buyer already owns one of deal 502, whose limit is 1.
        sell("502");
        start();
        openPurchase("502");
        azul.findViewById(R.id.b_purchase_confirm).performClick();
        dialog("Purchase Summary").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backend's refusal reason appears in an "Error" dialog and the purchase screen stays
        // open.
        assertEquals("You can buy at most 1 of this deal.", shadowOf(dialog("Error")).getMessage());
        assertTrue(current(azul) instanceof PurchaseFragment);
        // The backend still lists only the earlier sale.
        assertEquals(1, api("GET", "/users/" + buyer.getInt("id") + "/purchases", null, buyer.getString("token"))
                .getJSONArray("results").length());
    }

    @Test
    public void cardNumberExpiryAndCvcAreCheckedBeforeStripeIsAsked() throws Exception {
        start();
        openPurchase("503");
        ListView cards = openPayments();
        View add = cards.getChildAt(cards.getChildCount() - 1);
        EditText number = (EditText) add.findViewById(R.id.et_carditem_number);
        number.requestFocus();
        // The number fails the card check: it is spaced in groups of four, with a trailing space,
        // and turned red.
        number.setText("4242424242424241");
        assertEquals("4242 4242 4242 4241 ", number.getText().toString());
        assertEquals(azul.getResources().getColor(R.color.red), number.getCurrentTextColor());
        // 15 digits pass only as American Express.
        number.setText("424242424242426");
        // The second part of the form appears only when the number is accepted, so this 15-digit
        // number stays hidden.
        assertEquals(View.GONE, add.findViewById(R.id.ll_carditem_editable_p2).getVisibility());
        number.setText("378282246310005");
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_carditem_editable_p2).getVisibility());
        // The accepted American Express number shows its last four digits in the second part.
        assertEquals("0005", ((TextView) add.findViewById(R.id.tv_carditem_lastfour_p2)).getText().toString());

        EditText expiry = (EditText) add.findViewById(R.id.et_carditem_date);
        expiry.append("0");
        expiry.append("1");
        // Typing the month adds the slash after it.
        assertEquals("01/", expiry.getText().toString());
        expiry.append("20");
        EditText cvv = (EditText) add.findViewById(R.id.et_carditem_cvv);
        cvv.setText("12");
        // Clears earlier dialogs so that the assertNull below can only see one raised by this
        // Done.
        ShadowAlertDialog.reset();
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Expiry "01/20" and a two-digit CVC are both marked red.
        assertEquals(azul.getResources().getColor(R.color.red), expiry.getCurrentTextColor());
        assertEquals(azul.getResources().getColor(R.color.red), cvv.getCurrentTextColor());
        Jobs.settle(200);
        // After 200 ms no alert dialog has appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCardsStayWithTheAccountWhenHomeRefreshesTheProfile() throws Exception {
        start();
        openPurchase("503");
        AzulApp app = (AzulApp) azul.getApplication();
        Object signedIn = app.getCurrentUser();
        // Refreshing the profile replaces the current user object; the purchase screen must still
        // show the card afterwards.
        home(azul).getProfile();
        assertTrue(Jobs.waitFor(() -> app.getCurrentUser() != signedIn, 5000));
        openPurchase("503");
        assertEquals("* 4242", text(azul, R.id.tv_spinnercard_lastfour));
    }

    @Test
    public void aVoucherPushOpensThatPurchaseFromTheBackend() throws Exception {
        String purchase = sell("503");
        signIn();
        // A voucher push carries the purchase id, which the app loads from the backend on start.
        push("voucher", purchase);
        start();
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof VoucherFragment && current(azul).getView() != null, 5000));
        assertEquals("West Campus Burgers", ((VoucherFragment) current(azul)).getVoucher().getMerchant());
        assertEquals("$14.00", text(azul, R.id.tv_voucher_price_value));
        // Installs a messaging app so the share menu has a target and the click starts a chooser.
        Jobs.installMessagingApp();
        assertTrue(shadowOf(azul).clickMenuItem(R.id.mi_main_share));
        Intent share = shadowOf(azul).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text uses the voucher's $14.00 value and its $10.00 price.
        assertEquals("I just got $14.00 worth of food for just $10.00 through this new app called TasteBud! Go get your"
                + " great deals by getting the free app at http://dealsapp.example/get", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vouchersKeptInTheOldTableLayoutMoveOverWithWhatWasPaid() {
        VoucherDB db = VoucherDB.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase sql = db.getWritableDatabase();
        // Replaces the table with a layout that has no amt_paid column and one redeemed row.
        sql.execSQL("DROP TABLE IF EXISTS vouchers");
        sql.execSQL("CREATE TABLE vouchers (id INTEGER PRIMARY KEY, deal_id TEXT, address TEXT, category TEXT,"
                + " voucher_code TEXT NOT NULL, img_url TEXT, merchant TEXT, price_now TEXT, price_reg TEXT, latitude TEXT,"
                + " longitude TEXT, phone_number TEXT, available INTEGER, redeemed INTEGER, expired INTEGER, fine_print TEXT,"
                + " redemption_expiration TEXT, redemption_start_time TEXT, redemption_end_time TEXT, redemption_window TEXT,"
                + " deal_name TEXT, valid_days TEXT, description TEXT, merchant_id INTEGER, drinks INTEGER, bw_image_url TEXT)");
        sql.execSQL("INSERT INTO vouchers (deal_id, voucher_code, merchant, price_now, price_reg, redeemed) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"501", "1111222233334", "Guadalupe Taqueria", "6.50", "9.00", 1});
        // A negative result here means the column is missing.
        assertTrue(db.checkIfColumExist() < 0);

        Voucher bought = new Voucher();
        bought.setVoucherCode("5555666677778");
        bought.setAmtPaid("10.00");
        // Adding a voucher moves the table to the new layout first.
        db.addVoucher(bought);

        assertTrue(db.checkIfColumExist() >= 0);
        List<Voucher> kept = db.getAllVouchers();
        assertEquals(2, kept.size());
        // The moved row takes its amount paid from price_now.
        assertEquals("6.50", db.getVoucherByVoucherCode("1111222233334").getAmtPaid());
        // The redeemed flag survives the move.
        assertTrue(db.getVoucherByVoucherCode("1111222233334").isRedeemed());
        assertEquals("10.00", db.getVoucherByVoucherCode("5555666677778").getAmtPaid());
    }

    // ---- the app's start and the user's steps ----

    private void start() {
        controller = Robolectric.buildActivity(AzulMainActivity.class).setup();
        // Unlike AzulAccountTest's start, nothing idles here; each test waits on its own
        // conditions.
        azul = controller.get();
    }

    private AlertDialog dialog(String title) {
        // Waits up to 10 s for a showing dialog with this title, then returns it.
        assertTrue(Jobs.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * From home: the deal's row opens its details, whose Buy opens the purchase screen; a logged-out
     * buyer signs in on LoginActivity first.
     */
    private void openPurchase(String dealId) {
        // Backs out to home; BackPopsFragments pops one fragment per press.
        while (current(azul) != home(azul)) {
            azul.onBackPressed();
        }
        // The deal list loads by request, so the test waits until the row exists.
        assertTrue(Jobs.waitFor(() -> row((ListView) azul.findViewById(R.id.lv_browselist_list), dealId) >= 0, 10000));
        ListView list = (ListView) azul.findViewById(R.id.lv_browselist_list);
        int row = row(list, dealId);
        // Clicks a fresh row view built by the adapter, with the row as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof MoreInfoFragment && current(azul).getView() != null, 5000));
        azul.findViewById(R.id.b_moreinfo_buy).performClick();
        // A logged-out buyer is sent to LoginActivity for a result. The test builds it, signs in
        // with the buyer's address and "secret12", then returns its result code with no data.
        if (!((AzulApp) azul.getApplication()).isLoggedIn()) {
            ShadowActivity.IntentForResult login = shadowOf(azul).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
            ((EditText) loginActivity.findViewById(R.id.et_login_email)).setText(email);
            ((EditText) loginActivity.findViewById(R.id.et_login_password)).setText("secret12");
            loginActivity.findViewById(R.id.b_login_login_button).performClick();
            assertTrue(Jobs.waitFor(loginActivity::isFinishing, 10000));
            shadowOf(azul).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), null);
        }
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof PurchaseFragment && current(azul).getView() != null, 5000));
    }

    private static int row(ListView list, String dealId) {
        // The null checks let waitFor call this before the list or its adapter exists; -1 means
        // the deal is not listed yet.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Deal && ((Deal) item).getDealID().equals(dealId)) {
                return i;
            }
        }
        return -1;
    }

    /** Typed into the promo field and validated with Confirm; waits for the answer's toast. */
    private void enterPromoCode(String code) {
        // Resetting first means the first toast seen afterwards answers this code.
        ShadowToast.reset();
        ((EditText) azul.findViewById(R.id.et_purchase_referral_value)).setText(code);
        azul.findViewById(R.id.b_purchase_confirm).performClick();
        assertTrue(Jobs.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
    }

    /** The card picker's last entry, "Edit Cards", opens the payment cards. */
    private ListView openPayments() {
        Spinner picker = (Spinner) azul.findViewById(R.id.s_purchase_payment_picker);
        // Selecting the last entry, "Edit Cards", opens PaymentsFragment.
        picker.setSelection(picker.getCount() - 1);
        assertTrue(Jobs.waitFor(() -> current(azul) instanceof PaymentsFragment, 5000));
        ListView cards = (ListView) azul.findViewById(R.id.lv_payments);
        // Waits until every row is laid out as a child, since the callers reach rows with
        // getChildAt.
        assertTrue(Jobs.waitFor(() -> cards.getChildCount() == cards.getAdapter().getCount(), 2000));
        return cards;
    }

    private static String lastFour(ListView cards, int row) {
        return ((TextView) cards.getChildAt(row).findViewById(R.id.tv_carditem_lastfour_p3)).getText().toString();
    }

    /** The "Add New Card" row: number, then expiry and CVC, sent with the keyboard's Done. */
    private void enterCard(ListView cards, String number, String expiry, String cvc) {
        // The last row is "Add New Card".
        View add = cards.getChildAt(cards.getChildCount() - 1);
        EditText numberField = (EditText) add.findViewById(R.id.et_carditem_number);
        // Focuses the number field the way a tap would before typing into it.
        numberField.requestFocus();
        numberField.setText(number);
        ((EditText) add.findViewById(R.id.et_carditem_date)).setText(expiry);
        EditText cvcField = (EditText) add.findViewById(R.id.et_carditem_cvv);
        cvcField.setText(cvc);
        // Done on the CVC field sends the card.
        cvcField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String clickPurchase(ListView list, String merchant) {
        ShadowToast.reset();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_mplist_restaurant)).getText().toString().equals(merchant)) {
                // Only a usable voucher shows its carat.
                boolean usable = row.findViewById(R.id.iv_mplist_carat).getVisibility() == View.VISIBLE;
                list.performItemClick(row, i, i);
                // Gives the click's toast or screen change 50 ms.
                Jobs.settle(50);
                String toast = ShadowToast.getTextOfLatestToast();
                assertEquals(usable, toast == null);
                return toast;
            }
        }
        // Fails the test when no row shows this merchant.
        throw new AssertionError("no purchase from " + merchant);
    }

    /** What a tapped push leaves for the Azul home (gcm.Receiver stores these fields). */
    private void push(String type, String value) {
        // Writes the fields that a tapped push leaves in the default preferences, so a following
        // start() reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("typePush", type).putString("typeMessage", "").putString("value", value).apply();
    }

    /** A session from an earlier sign-in (the app's AuthenticateOperation keeps the token and the user). */
    private void signIn() {
        // A one-element array lets the callback hand back its answer from inside the anonymous
        // class.
        final String[] answer = new String[1];
        new AuthenticateOperation((AzulApp) RuntimeEnvironment.getApplication(), email, "secret12",
                new AuthenticateOperation.OnAuthenticateListener() {
                    public void onAuthenticateSuccess(String userId) {
                        answer[0] = userId;
                    }

                    public void onAuthenticateError(String error) {
                        answer[0] = error;
                    }
                }).execute();
        assertTrue(Jobs.waitFor(() -> answer[0] != null, 5000));
        // Success passes the user id, which must equal the buyer's; an error text would fail this
        // check.
        assertEquals(buyer.optString("id"), answer[0]);
    }

    // ---- the backend stand-in ----

    /** A new account with the Visa card 4242, added earlier through Stripe's token service (on the backend stand-in). */
    private void newBuyer() throws Exception {
        buyer = Jobs.newUser("Bea", null);
        email = buyer.getString("email");
        // Gives the account its first card, the 4242 Visa that tests expect as the default.
        Jobs.addCard(buyer.getInt("id"), buyer.getString("token"));
    }

    /** The backend's card with these last four digits: its brand and expiry. */
    private String backendCard(String lastFour) throws Exception {
        JSONArray cards = api("GET", "/users/" + buyer.getInt("id") + "/cards", null, buyer.getString("token")).getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            if (c.getString("last_four").equals(lastFour)) {
                // Formats as "brand month/year", for example "Visa 12/2030".
                return c.getString("card_type") + " " + c.getInt("expiration_month") + "/" + c.getInt("expiration_year");
            }
        }
        return null;
    }

    private JSONArray cardIds() throws Exception {
        JSONArray cards = api("GET", "/users/" + buyer.getInt("id") + "/cards", null, buyer.getString("token")).getJSONArray("cards");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < cards.length(); i++) {
            ids.put(cards.getJSONObject(i).getInt("card_id"));
        }
        return ids;
    }

    private JSONObject account() throws Exception {
        return api("GET", "/users", null, buyer.getString("token")).getJSONObject("results");
    }

    /** A purchase made earlier (elsewhere) with the first card; returns its id. */
    private String sell(String dealId, String... promoCode) throws Exception {
        // The promo code is optional and goes into the hand-built JSON body only when given.
        String promo = promoCode.length == 0 ? "" : ",\"promo_code\":\"" + promoCode[0] + "\"";
        // Pays with the account's first card and returns the new purchase's id.
        return api("POST", "/users/" + buyer.getInt("id") + "/purchases",
                "{\"deal_id\":\"" + dealId + "\",\"card_id\":" + cardIds().getInt(0) + ",\"quantity\":1" + promo + "}", buyer.getString("token")).getString("id");
    }

    private String purchaseIdOf(String voucherCode) throws Exception {
        JSONArray sales = api("GET", "/users/" + buyer.getInt("id") + "/purchases", null, buyer.getString("token")).getJSONArray("results");
        for (int i = 0; i < sales.length(); i++) {
            if (sales.getJSONObject(i).getString("voucher_code").equals(voucherCode)) {
                return sales.getJSONObject(i).getString("id");
            }
        }
        // null means no sale has this voucher code.
        return null;
    }

    /**
     * Robolectric's Activity.onBackPressed only finishes the activity; the platform's pops the
     * fragment back stack first, which the app's screens rely on.
     */
    @Implements(Activity.class)
    public static class BackPopsFragments extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void onBackPressed() {
            // Finishes the activity only when the back stack had nothing to pop.
            if (!real.getFragmentManager().popBackStackImmediate()) {
                real.finish();
            }
        }
    }
}
