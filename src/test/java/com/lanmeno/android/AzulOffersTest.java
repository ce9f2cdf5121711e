/*
 * Robolectric tests that run the main activity end to end and check what its screens show and what
 * the server records: the home list, deal and restaurant details, reservations, receipts, pushes,
 * announcements and party invitations. Every test begins through start(), which builds the
 * activity and stores its controller, or through signIn(), which adds a drawer login on top of
 * start(). Screen changes and server writes finish asynchronously, so most checks poll with
 * Jobs.waitFor under a time limit. The helpers at the end find rows by the type of their list
 * item, and they inject bids and pushes straight into the app.
 */
package com.lanmeno.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.CongratsActivity;
import com.lanmeno.android.adapters.BrowsePageAdapter;
import com.lanmeno.android.fragments.FriendsInviteLandingFragment;
import com.lanmeno.android.fragments.MealPlanMoreInfoFragment;
import com.lanmeno.android.fragments.MenuFragment;
import com.lanmeno.android.fragments.MoreInfoFragment;
import com.lanmeno.android.fragments.NewBrowseDealsFragment;
import com.lanmeno.android.fragments.PurchaseFragment;
import com.lanmeno.android.fragments.ReceiptFragment;
import com.lanmeno.android.fragments.ReservationsFragment;
import com.lanmeno.android.fragments.TransactionFragment;
import com.lanmeno.android.fragments.VisaExpressFragment;
import com.lanmeno.android.model.Annoucement;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.DataStore;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Azul offers screens, from AzulMainActivity's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AzulOffersTest extends Jobs {

    /**
     * Set by start() and read by the flash-push tests, which call pause() and then resume() on the
     * running activity so that it reads a push stored after launch.
     */
    private ActivityController<AzulMainActivity> controller;

    // ---- jobs ----

    @Test
    public void homeListsDiscountedRestaurantsThenDealsWithTabsAndTheCreditMenu() throws Exception {
        // The sign-in user has no linked card, because newUser's second argument is null.
        AzulMainActivity a = signIn(newUser("Ada", null));
        ListView list = homeList(a);
        assertEquals("Guadalupe Taqueria", ((Restaurant) list.getItemAtPosition(0)).getName());
        assertTrue(texts(list).containsAll(Arrays.asList("Guadalupe Taqueria", "20 % off", "2402 Guadalupe St, Austin")));
        // Drag Street Pizza's punch card pays $5.
        assertTrue(texts(list).containsAll(Arrays.asList("Drag Street Pizza", "$5 Reward")));
        // It serves alcohol, so its row shows the drinks icon.
        View pizza = find(list, "Drag Street Pizza");
        // find returns a view inside the row. Climbing until the parent is the list itself reaches
        // the row's root, which holds the drinks icon.
        while (pizza.getParent() != list) {
            pizza = (View) pizza.getParent();
        }
        assertEquals(View.VISIBLE, pizza.findViewById(R.id.iv_dealslist_drinks).getVisibility());

        // The deal rows follow the restaurants, their percentage in the A/B test's font size (its default, 15).
        showRow(list, Deal.class);
        // 27.8% is the discount of a $6.50 price on $9: (9 - 6.5) / 9 = 0.2778.
        TextView percent = find(list, "27.8% off");
        assertTrue(texts(list).containsAll(Arrays.asList("$9 for ", "$6.50 ")));
        // The expected size is 15 scaled by the font multiplier, converted from sp to pixels with
        // the display metrics. A multiplier of 1 gives plain 15sp.
        float sp = 15 * a.application.azulFonts.fontMultiplier;
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, a.getResources().getDisplayMetrics()),
                percent.getTextSize(), 0.01);

        // Tab 2 must show the map container. Tab 0 is then reselected so that the list is the
        // visible screen again.
        TabPageIndicator tabs = (TabPageIndicator) a.findViewById(R.id.tpi_deals_tabs);
        tabs.setCurrentItem(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_mapView_browse).getVisibility());
        tabs.setCurrentItem(0);

        // clickMenuItem is true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.referral_item));
        assertTrue(Jobs.waitFor(() -> current(a) instanceof FriendsInviteLandingFragment, 5000));
    }

    @Test
    public void suggestingAnOtherMerchantRemovesItsRowAndThanks() throws Exception {
        // No sign-in is needed, because a signed-out start already fills the list with suggestion
        // rows.
        AzulMainActivity a = start();
        ListView list = homeList(a);
        int row = showRow(list, OtherMerchant.class);
        OtherMerchant merchant = (OtherMerchant) list.getItemAtPosition(row);
        // Only places that are not partners yet are offered to suggest.
        assertFalse(restaurants(list).stream().anyMatch(r -> r.getName().equals(merchant.getMerchant())));
        // getChildAt counts only the rows that are on screen, so the adapter position is offset by
        // the first visible position. showRow has already scrolled this row into view.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.tv_merchantlist_add_button).performClick();

        // The row disappears at once, while the thank-you toast and the server's record come
        // later.
        assertFalse(items(list).contains(merchant));
        assertTrue(Jobs.waitFor(() -> toastIs("Thanks for suggesting we add " + merchant.getMerchant()
                + " to TasteBud. We will be sure to invite them to join."), 5000));
        JSONArray suggestions = api("GET", "/received/suggestions", null, null).getJSONArray("results");
        // The newest entry in the server's suggestion list must carry the merchant's id as its
        // deal_id.
        assertEquals(merchant.getMerchantId(), suggestions.getJSONObject(suggestions.length() - 1).getJSONObject("request").getString("deal_id"));
    }

    @Test
    public void aDealOpensItsDetailsToFavoriteShareAndBuy() throws Exception {
        JSONObject user = newUser("Fay", null);
        // The card is added before sign-in, because sign-in is what loads the cards that the
        // purchase picker shows later.
        Jobs.addCard(user.getInt("id"), user.getString("token"));
        AzulMainActivity a = signIn(user);
        ListView list = homeList(a);
        int row = showRow(list, Deal.class);
        Deal deal = (Deal) list.getItemAtPosition(row);
        // Clicking a deal row opens its details fragment. The polls below wait for the new
        // fragment to replace the home screen.
        shadowOf(list).performItemClick(row);
        assertTrue(Jobs.waitFor(() -> current(a) instanceof MoreInfoFragment, 5000));
        assertTrue(texts(current(a).getView()).containsAll(Arrays.asList(deal.getMerchant(), "Buy")));

        CheckBox favorite = (CheckBox) current(a).getView().findViewById(R.id.cb_moreinfo_favorite);
        assertFalse(favorite.isChecked());
        favorite.performClick();
        // The deal object updates as soon as the box is clicked. The server's copy is polled,
        // because it is saved asynchronously.
        assertTrue(deal.isFavorite());
        assertTrue(Jobs.waitFor(() -> searchedDeal(user, deal.getDealID()).getBoolean("favorite"), 5000));

        Jobs.installMessagingApp();
        assertTrue(shadowOf(a).clickMenuItem(R.id.mi_main_share));
        // The started intent is a chooser, and the share intent itself sits in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Guadalupe Taqueria has a 20% off deal right now on TasteBud. Let’s go!", share.getStringExtra(Intent.EXTRA_TEXT));

        // The cards loaded at the drawer's sign-in fill the purchase screen's picker.
        current(a).getView().findViewById(R.id.b_moreinfo_buy).performClick();
        // A non-null view is required too, because the fragment can be current before its layout
        // exists.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof PurchaseFragment && current(a).getView() != null, 5000));
        assertEquals("* 4242", ((TextView) a.findViewById(R.id.tv_spinnercard_lastfour)).getText().toString());
    }

    @Test
    public void lockingAnOfferShowsCongratsThenMyTransactions() throws Exception {
        // newUser's second argument is the last four digits of the linked card. They reappear in
        // the reservation toast below.
        AzulMainActivity a = signIn(newUser("Rey", "1881"));
        openRestaurant(a, "Guadalupe Taqueria");
        View screen = current(a).getView();
        screen.findViewById(R.id.ll_call_2).performClick();
        // Each contact row starts an activity, which is taken off the started-activity queue in
        // the order of the clicks.
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        screen.findViewById(R.id.ll_directions_2).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?daddr="));
        screen.findViewById(R.id.ll_menu_2).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof MenuFragment, 5000));
        // Popping the menu returns to the restaurant screen, where the reserve button is clicked
        // next.
        a.getFragmentManager().popBackStackImmediate();

        current(a).getView().findViewById(R.id.bt_reserve).performClick();
        assertTrue(Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Reserved!"), 5000));
        // Earlier entries on the for-result queue are skipped until the congrats activity is
        // found.
        ShadowActivity.IntentForResult congrats = startedForResult(a, CongratsActivity.class);
        assertEquals("Reserved! Pay at Guadalupe Taqueria with your Visa card ending in 1881 within 30 minutes.",
                ShadowToast.getTextOfLatestToast());

        // The congrats screen hands its result back, and only then does the activity move on to
        // the transaction screen.
        shadowOf(a).receiveResult(congrats.intent, 124, new Intent());
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TransactionFragment
                && texts(current(a).getView()).containsAll(Arrays.asList("Guadalupe Taqueria", "20% off")), 5000));
    }

    @Test
    public void lockingWithoutALinkedCardEnrollsOneAndThenLocks() throws Exception {
        // With no linked card, reserving sends the user to the card enrollment screen instead of
        // locking the offer.
        JSONObject user = newUser("Vic", null);
        AzulMainActivity a = signIn(user);
        openRestaurant(a, "Guadalupe Taqueria");
        current(a).getView().findViewById(R.id.bt_reserve).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof VisaExpressFragment, 5000));

        // The enrollment screen polls the linked cards; the new card completes the reservation.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "1881"), null);
        // The loop runs at most 20 rounds, each advancing the main looper one second and then
        // settling for 200 ms, so the screen's polling gets roughly 20 simulated seconds. The loop
        // ends early once the reservation toast appears.
        for (int i = 0; i < 20 && !toastIs("Reserved! Pay at Guadalupe Taqueria with your Visa card ending in 1881 within 30 minutes."); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Jobs.settle(200);
        }
        started(a, CongratsActivity.class);
    }

    @Test
    public void myTransactionsListsReservationsAndHistoryWithReceipts() throws Exception {
        JSONObject user = newUser("Ola", "1881");
        // Three records are set up before sign-in: a reservation, a card transaction at the same
        // merchant, and a second reservation. The transaction is 2000 cents plus 165 cents of tax,
        // so the receipt shows $20.00 + $1.65 = $21.65.
        reserve(user, "104", "1004");
        api("POST", "/visa/transactions", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "1881")
                .put("visa_merchant_id", "VM-104").put("amount", 2000).put("tax", 165), null);
        reserve(user, "101", "1001");
        AzulMainActivity a = signIn(user);

        drawer(a, "My Transactions");
        assertTrue(Jobs.waitFor(() -> current(a) instanceof ReservationsFragment
                && texts(current(a).getView()).containsAll(Arrays.asList("Guadalupe Taqueria", "20% off", "West Campus Burgers", "Saved!", " $5.00 ")), 5000));
        // A new 30-minute reservation shows 30:00, or 29:ss once a second has ticked by the time
        // the check runs.
        assertTrue(texts(current(a).getView()).stream().anyMatch(t -> t.matches(" (30:00|29:\\d\\d) left ")));

        ((TabPageIndicator) a.findViewById(R.id.tpi_reservation_tabs)).setCurrentItem(1);
        // The history tab's total is 25% of the $20.00 subtotal, which is $5.00. The open
        // reservation must have left the view.
        assertTrue(Jobs.waitFor(() -> texts(current(a).getView()).contains("You saved $5.00  all time!")
                && !texts(current(a).getView()).contains("Guadalupe Taqueria"), 5000));

        // The receipt's totals: the bill before the cash back, and the discount off its subtotal.
        shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(0);
        assertTrue(Jobs.waitFor(() -> current(a) instanceof ReceiptFragment && texts(current(a).getView()).contains("$21.65"), 5000));
        List<String> receipt = new ArrayList<String>(texts(current(a).getView()));
        // The date and time differ from run to run, so that entry is dropped before the fixed
        // totals are compared.
        receipt.remove(1); // the date and time
        assertEquals(Arrays.asList("West Campus Burgers", "Subtotal:", "$20.00", "Tax:", "$1.65", "Total bill:", "$21.65",
                "TasteBud saving (25% off): ", "?", "$5.00", "Cash Back to card *1881: ", "?", "$5.00"), receipt.subList(0, 13));

        // A receipt that arrives after the user left it is dropped: a slow network holds the app's requests.
        back(a);
        assertTrue(Jobs.waitFor(() -> current(a) instanceof ReservationsFragment, 5000));
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.execute queues work on the serial default executor, so this blocked task keeps
        // every later AsyncTask waiting until the latch opens.
        AsyncTask.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The receipt fragment opens, but its request cannot run yet.
        shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(0);
        assertTrue(Jobs.waitFor(() -> current(a) instanceof ReceiptFragment, 5000));
        back(a);
        // The looper advances two seconds with the user already back on the list. Only then is the
        // request freed, so its answer arrives after the user has left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        slowNetwork.countDown();
        // Once all work has drained, the late answer must not have reopened the receipt.
        assertTrue(Jobs.idle());
        assertTrue(current(a) instanceof ReservationsFragment);
    }

    @Test
    public void aFlashCodePushOpensItsDealOrSaysItHasExpired() throws Exception {
        AzulMainActivity a = start();
        homeList(a);
        // The push is written to preferences after the list has loaded, and the resume that
        // follows makes the activity act on it.
        flashPush("501", "Guadalupe Taqueria");
        controller.pause().resume();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof MoreInfoFragment, 5000));
        // The focused deal takes both the pushed id and the pushed code.
        assertEquals("501", DataStore.getInstance().getFocusedDeal().getDealID());
        assertEquals("TACO1", DataStore.getInstance().getFocusedDeal().promoCode);
        assertTrue(texts(current(a).getView()).contains("Guadalupe Taqueria"));

        a.getFragmentManager().popBackStackImmediate();
        // A second push names a different deal and merchant, and this time the activity answers
        // with the expired dialog instead of the details.
        flashPush("599", "Red River Coffee");
        controller.pause().resume();
        assertEquals(Arrays.asList("This promotion for Red River Coffee has expired! Stay tuned for more deals!", "Yes"), dialogTexts());
    }

    @Test
    public void aFlashCodePushBeforeAnyDealsHaveLoadedSaysItHasExpired() throws Exception {
        // The push is stored before the activity exists, so the first resume during setup meets it
        // while no deals have loaded yet.
        flashPush("501", "Guadalupe Taqueria");
        start();
        assertEquals(Arrays.asList("This promotion for Guadalupe Taqueria has expired! Stay tuned for more deals!", "Yes"), dialogTexts());
    }

    @Test
    public void theStartFetchesTheAnnouncementAndEndsAnExpiredSession() throws Exception {
        AzulMainActivity a = signIn(newUser("Eve", null));
        // The start stored the fetched announcement's id as handled. Because signIn marked message
        // 1 read, no dialog is open.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("announcementId", null));
        assertNull(alert());

        // The next start pings the server with the session's token, which it no longer accepts.
        a.application.setAuthToken("expired-token");
        // A new activity is built with the token replaced, and its start is what finds the session
        // rejected and logs the user out.
        Robolectric.buildActivity(AzulMainActivity.class).setup();
        assertTrue(Jobs.waitFor(() -> !a.application.isLoggedIn(), 5000));
    }

    @Test
    public void aPartyInvitationAcceptedOpensMyTransactionsAndADeclinedOneIsCancelled() throws Exception {
        JSONObject host = newUser("Hal", "1881");
        // The host creates a party at restaurant 101 with his own token. Its party_id is fed to
        // the guest's app through a deep link.
        String partyId = api("POST", "/parties", new JSONObject().put("party", new JSONObject().put("RestaurantId", "101")),
                host.getString("token")).getJSONObject("results").getString("party_id");
        AzulMainActivity a = signIn(newUser("Ida", "1881"));

        HashMap<String, Object> link = new HashMap<String, Object>();
        link.put("p_id", partyId);
        link.put("r_code", "HAL5");
        link.put("u_name", "Hal");
        link.put("u_id", "" + host.getInt("id"));
        DataStore.getInstance().setPartyDeeplink(new PartyDeeplink(link));
        // The refresh makes the home screen act on the stored deep link and open the invitation
        // dialog.
        home(a).onCallRefresh();
        assertTrue(Jobs.waitFor(() -> alert() != null, 10000));
        assertEquals(Arrays.asList("TasteBud", "Hal invites you to a party at Guadalupe Taqueria!", "No", "Yes"), dialogTexts());

        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TransactionFragment
                && texts(current(a).getView()).containsAll(Arrays.asList("Hal (Organizer)", "Ida")), 10000));
        // Accepting consumes the deep link, so a later refresh does not ask again.
        assertNull(DataStore.getInstance().getPartyDeeplink());

        // Hal's next party, declined: the backend cancels Ida's invitation.
        String next = api("POST", "/parties", new JSONObject().put("party", new JSONObject().put("RestaurantId", "104")),
                host.getString("token")).getJSONObject("results").getString("party_id");
        // The same map is reused for the second invitation, with only the party id changed.
        link.put("p_id", next);
        DataStore.getInstance().setPartyDeeplink(new PartyDeeplink(link));
        // The transaction screen is popped so that the refresh runs on the home fragment.
        a.getFragmentManager().popBackStackImmediate();
        home(a).onCallRefresh();
        assertTrue(Jobs.waitFor(() -> alert() != null, 10000));
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining is recorded on the server, where the guest's name appears under the party's
        // cancelled members.
        assertTrue(Jobs.waitFor(() -> api("GET", "/parties/" + next, null, host.getString("token")).getJSONObject("results")
                .getJSONObject("members").getJSONArray("cancelled").toString().contains("Ida"), 5000));
    }

    // ---- rules ----

    @Test
    public void aBidUpdatesADealOnlyWhenItsPriceDiffersInCents() throws Exception {
        AzulMainActivity a = start();
        ListView list = homeList(a);
        // The handler is read from the home fragment under its field name, so bids reach the same
        // code that live updates use.
        Handler bids = (Handler) Jobs.get(home(a), "biddingHandler");
        // The position is found in the adapter's own list and then read from the home ListView, so
        // both are assumed to hold the same rows.
        int row = showRow(((BrowsePageAdapter) Jobs.get(home(a), "dealsAdapter")).dealsList, Deal.class);
        Deal deal = (Deal) list.getItemAtPosition(row);

        // 6.499 rounds to 6.50, the current price in cents, so the deal is left as it was.
        bid(bids, deal.getDealID(), "6.499", "b1");
        assertEquals("6.50", deal.getPriceNow().toString());

        // 6.25 differs in cents, so it replaces the price.
        bid(bids, deal.getDealID(), "6.25", "b2");
        // The price is asserted only after the queued empty message has been handled and the main
        // looper has run three more seconds.
        bids.sendEmptyMessage(999);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("6.25", deal.getPriceNow().toString());
        showRow(list, Deal.class);
        // The new discount is (9 - 6.25) / 9 = 0.3056, which shows as 30.6%.
        assertTrue(texts(list).containsAll(Arrays.asList("$6.50 ", "$6.25 ", "30.6% off")));
    }

    @Test
    public void theTabsSortRestaurantsByDistanceOrDiscountAheadOfTheDeals() throws Exception {
        AzulMainActivity a = start();
        ListView list = homeList(a);
        TabPageIndicator tabs = (TabPageIndicator) a.findViewById(R.id.tpi_deals_tabs);
        // On the default tab, distances must never decrease from one row to the next.
        List<Restaurant> byDistance = restaurants(list);
        for (int i = 1; i < byDistance.size(); i++) {
            assertTrue(byDistance.get(i - 1).getDistance() <= byDistance.get(i).getDistance());
        }
        tabs.setCurrentItem(1);
        List<Restaurant> byDiscount = restaurants(list);
        for (int i = 1; i < byDiscount.size(); i++) {
            assertTrue(byDiscount.get(i - 1).getDiscount() >= byDiscount.get(i).getDiscount());
        }
        assertEquals("West Campus Burgers", byDiscount.get(0).getName());
        // Every restaurant comes before any deal, so the position equal to the restaurant count
        // holds the first deal.
        assertTrue(list.getItemAtPosition(byDiscount.size()) instanceof Deal);
    }

    @Test
    public void aReservationExpiresOnceItsDurationHasPassedSinceItsStart() throws Exception {
        AzulMainActivity a = signIn(newUser("Uma", "1881"));
        drawer(a, "My Transactions");
        // The list must reach idle before the direct call, so that the fragment's own reservations
        // answer cannot land after the injected one.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof ReservationsFragment, 5000) && Jobs.idle());
        // The reservations request answers one whose 30 minutes have passed.
        ((ReservationsFragment) current(a)).onGetReservationsSuccess(Collections.singletonList(expiredReservation("101", 20)),
                new ArrayList<Transaction>());
        assertTrue(Jobs.waitFor(() -> texts(current(a).getView()).contains("Expired!"), 5000));
    }

    @Test
    public void anAnnouncementShowsOnlyWhenNewerThanTheLastOneHandled() throws Exception {
        AzulMainActivity a = start();
        NewBrowseDealsFragment home = home(a);
        // The first announcement, id 2, is newer than anything handled, so it shows with a single
        // OK button.
        home.showAnnouncement(new Annoucement(new JSONObject().put("id", "2").put("active", true).put("type", "general")
                .put("message", "New tacos on the Drag!")));
        assertEquals(Arrays.asList("New tacos on the Drag!", "OK"), dialogTexts());
        alert().dismiss();

        // A second announcement reuses id 2, so even with a different type it is treated as
        // already handled and nothing shows.
        home.showAnnouncement(new Annoucement(new JSONObject().put("id", "2").put("active", true).put("type", "app_update")
                .put("message", "Update now")));
        assertNull(alert());
        // Id 3 is newer, and an app_update type gets the two-button update dialog.
        home.showAnnouncement(new Annoucement(new JSONObject().put("id", "3").put("active", true).put("type", "app_update")
                .put("message", "Update now")));
        assertEquals(Arrays.asList("Update now", "NO", "UPDATE"), dialogTexts());
    }

    // ---- helpers ----

    private static ShadowActivity.IntentForResult startedForResult(AzulMainActivity a, Class<?> activity) {
        ShadowActivity.IntentForResult next;
        // Each call removes one entry from the for-result queue, so non-matching entries are
        // consumed. The method fails once the queue runs empty.
        while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(activity.getName())) {
                return next;
            }
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<Object>();
        // Positions run over the adapter's full count, rows that are off screen included, so
        // callers see every item, not only the visible ones.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    private static List<Restaurant> restaurants(ListView list) {
        List<Restaurant> out = new ArrayList<Restaurant>();
        for (Object item : items(list)) {
            if (item instanceof Restaurant) {
                out.add((Restaurant) item);
            }
        }
        return out;
    }

    /** The home list once the restaurants and the deal search's rows are both in it. */
    private static ListView homeList(AzulMainActivity a) {
        // The wait lasts up to 15 s, until the first row is a restaurant and at least one deal row
        // has arrived. Restaurants and deals load separately.
        assertTrue(Jobs.waitFor(() -> {
            ListView list = (ListView) a.findViewById(R.id.lv_browselist_list);
            List<Object> items = items(list);
            return items.get(0) instanceof Restaurant && items.stream().anyMatch(i -> i instanceof Deal);
        }, 15000));
        return (ListView) a.findViewById(R.id.lv_browselist_list);
    }

    /** Scrolls the first row of the kind into view and returns its position. */
    private static int showRow(ListView list, Class<?> kind) {
        int row = 0;
        // The search has no upper bound, so callers rely on the list holding an item of that kind.
        while (!kind.isInstance(list.getItemAtPosition(row))) {
            row++;
        }
        list.setSelection(row);
        // Idling 100 ms lets the list lay out the selected row, which makes its child view
        // available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return row;
    }

    private static void openRestaurant(AzulMainActivity a, String name) {
        ListView list = homeList(a);
        // Only the first restaurant with the exact name is clicked. If none matches, nothing is
        // clicked and the wait below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Restaurant && ((Restaurant) item).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
                break;
            }
        }
        // The details fragment counts as ready only once its reserve button reads Lock Offer.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof MealPlanMoreInfoFragment
                && ((Button) current(a).getView().findViewById(R.id.bt_reserve)).getText().toString().startsWith("Lock Offer"), 5000));
    }

    private static void bid(Handler bids, String dealId, String price, String bidId) {
        Message msg = bids.obtainMessage();
        Bundle b = new Bundle();
        b.putString("dealId", dealId);
        b.putString("priceNow", price);
        b.putInt("inventory", 40);
        b.putString("bidId", bidId);
        msg.setData(b);
        // handleMessage is called directly on the test thread, bypassing the queue, so the deal
        // updates before bid returns.
        bids.handleMessage(msg);
    }

    /** A flash-deal push as gcm/Receiver stores it when the user opens it. */
    private static void flashPush(String dealId, String merchant) {
        // The keys written here are the ones the activity reads on resume. apply() writes to the
        // in-memory preferences right away.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        prefs.putString("typePush", "flash_code").putString("typeMessage", "Flash deal!").putString("value", dealId)
                .putString("code", "TACO1").putString("merchant", merchant).putString("time", "").apply();
    }

    /** Starts the app signed out and waits for the home list. */
    private AzulMainActivity start() {
        // setup() carries the activity through create, start and resume. The controller is kept
        // for the pause and resume calls made later.
        controller = Robolectric.buildActivity(AzulMainActivity.class).setup();
        AzulMainActivity a = controller.get();
        homeList(a);
        return a;
    }

    /** Starts the app and signs the user in from the drawer; the user has already read the server's welcome message, so no overlay covers the screens. */
    private AzulMainActivity signIn(JSONObject user) throws Exception {
        // Message 1 is marked read with the user's token before the activity starts.
        api("GET", "/messages/1/read", null, user.getString("token"));
        AzulMainActivity a = start();
        drawer(a, "Log In/Sign Up");
        assertTrue(Jobs.waitFor(() -> a.findViewById(R.id.et_login_email) != null, 5000));
        ((EditText) a.findViewById(R.id.et_login_email)).setText(user.getString("email"));
        ((EditText) a.findViewById(R.id.et_login_password)).setText("secret12");
        a.findViewById(R.id.b_login_login_button).performClick();
        // Both conditions must hold: the login is complete and the app has returned to the home
        // fragment.
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && current(a) instanceof NewBrowseDealsFragment, 10000));
        homeList(a);
        // The first-run welcome overlays were shown (and closed) on the way.
        while (shadowOf(a).getNextStartedActivity() != null) {
            continue;
        }
        return a;
    }

    /** The deal as the user's next deal search returns it. */
    private static JSONObject searchedDeal(JSONObject user, String dealId) throws Exception {
        // The search runs with the user's id so that per-user fields such as favorite are filled
        // in. It fails if the deal is not among the results.
        JSONArray deals = api("POST", "/search", new JSONObject().put("type", "deal").put("data", new JSONObject()
                .put("user_id", user.getInt("id")).put("distance", 50).put("location", new JSONObject().put("lat", 30.2871184).put("lon", -97.7417866))),
                null).getJSONObject("results").getJSONArray("deals");
        for (int i = 0; i < deals.length(); i++) {
            if (deals.getJSONObject(i).getString("deal_id").equals(dealId)) {
                return deals.getJSONObject(i);
            }
        }
        throw new AssertionError("no deal " + dealId);
    }
}
