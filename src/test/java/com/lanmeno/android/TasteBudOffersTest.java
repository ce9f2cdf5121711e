/*
 * Robolectric tests that drive the main activity through whole user tasks (browsing, sorting,
 * searching and mapping offers, opening details, deep links, locking offers, messages, the rating
 * prompt), then pin the rules those tasks rest on. Each test starts the activity with
 * startTasteBud or the private signIn helper and sets server state through api, newUser and
 * reserve. Because loads finish asynchronously, it then waits on Jobs.waitFor or Jobs.settle
 * before asserting. Private helpers read the shown offers through offers(activity) and the current
 * fragment through current, and reach popups and dialogs through shadows. The DataStore singleton
 * and the server carry state between calls within a test.
 */
package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.daimajia.slider.library.SliderLayout;
import com.lanmeno.android.activities.CongratsActivity;
import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudDealsFragment;
import com.lanmeno.android.fragments.TasteBudMenuFragment;
import com.lanmeno.android.fragments.TasteBudMoreInfoFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudTransactionFragment;
import com.lanmeno.android.fragments.TasteBudVisaExpressFragment;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.response.RestaurantSearchResponse;
import com.lanmeno.android.util.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Extends Jobs, whose helpers (startTasteBud, api, newUser, reserve, click, texts, current,
 * started, back, pick, alert, offers) are called here unqualified.
 */
@RunWith(RobolectricTestRunner.class)
public class TasteBudOffersTest extends Jobs {

    // ---- the jobs ----

    /** The app starts signed out on the Offers tab, which lists the offers near the device; the sort menu re-orders them, the map pins them, the search box filters by name. */
    @Test
    public void browseNearbyOffersSortedFilteredAndMapped() {
        // The shadow LocationManager hands this fix back as the last known network location, so
        // distances are measured from it; the first row is later expected to read 0.0 mi.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.2881);
        here.setLongitude(-97.7300);
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // startTasteBud returns the controller; get() yields the running activity.
        TasteBudMainActivity activity = startTasteBud().get();
        TasteBudDealsFragment deals = activity.newBrowseDealsFragment;
        // Signed out, the app must open on the deals fragment with the Offers item checked in the
        // bottom bar.
        assertTrue(current(activity) == deals && activity.selectedBottomNav.getMenu().findItem(R.id.menu_offers).isChecked());
        // The logged-out bottom bar is the one shown, identified by its view id.
        assertEquals(R.id.navigation_loggged_out, activity.selectedBottomNav.getId());
        assertTrue(names(activity).containsAll(Arrays.asList("Red River Coffee", "Drag Street Pizza", "Lamar Thai Kitchen")));
        // Only the first four texts of row 0 are checked (name, address, distance, reward), so
        // later views in the row may change freely.
        assertEquals(Arrays.asList("Red River Coffee", "2700 Red River St, Austin", "0.0 mi", "$3.5 Reward"),
                texts(row(activity, 0)).subList(0, 4));
        // With no choice made, the list is ordered by distance.
        assertSorted(activity, "distance");

        // Each sort choice goes through the popup menu and is checked over the whole list.
        chooseSort(deals, "Discount");
        assertSorted(activity, "discount");
        chooseSort(deals, "Recommended");
        assertSorted(activity, "recommended");

        // Lower-case "thai" still finds the one matching name, so the filter ignores case;
        // clearing it must bring back more than one offer.
        deals.et_search_bar.setText("thai");
        assertEquals(Arrays.asList("Lamar Thai Kitchen"), names(activity));
        deals.et_search_bar.setText("");
        assertTrue(names(activity).size() > 1);

        // The list polls its discounts only while it shows: not from the More tab, again on coming back.
        activity.selectedBottomNav.findViewById(R.id.menu_more).performClick();
        // The tab switch is asynchronous, so this waits until the deals fragment is no longer
        // current.
        assertTrue(Jobs.waitFor(() -> current(activity) != deals, 5000));
        // dumpCount counts the discount polls; its value is captured before time is advanced.
        int polls = deals.dumpCount;
        // Advancing the main looper by 61 seconds passes at least two 30-second poll periods, so
        // an unchanged count proves the poll stopped while hidden.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(polls, deals.dumpCount);
        activity.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        // Coming back must restart polling (the count grows) and reload the list.
        assertTrue(Jobs.waitFor(() -> current(activity) == deals && deals.dumpCount > polls && names(activity).size() > 1, 10000));

        // The Map choice hides the list view and shows the map container instead.
        chooseSort(deals, "Map");
        View map = activity.findViewById(R.id.fl_tastebud_mapView_browse);
        assertEquals(View.GONE, activity.findViewById(R.id.lv_tastebud_listView).getVisibility());
        // click finds a view by its text inside the map and taps it: first the pin label, then the
        // info bubble carrying the discount, which opens the details.
        click(map, "\u25CF Lamar Thai Kitchen");
        click(map, "Lamar Thai Kitchen\n10% off");
        // The details page is recognised by its reserve text with the same 10 % discount the
        // bubble showed.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudMoreInfoFragment
                && texts(current(activity).getView()).contains("Lock Offer | 10 % off"), 5000));
    }

    /** Without location: the user picks a city and sees that city's offers. */
    @Test
    public void browseOffersOfAChosenCity() {
        // Turning location mode off leaves the app without a position, so it asks the user how to
        // choose offers.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // The offers near the fallback point load behind the question; the user answers it then.
        final TasteBudMainActivity activity = startTasteBud().get();
        // alert() returns the dialog on screen; its title names the first question.
        assertEquals("Please pick an option", title(alert()));
        // pick taps the named option; the second dialog lists cities.
        pick("Choose a city");
        assertTrue(Jobs.waitFor(() -> "Pick a city".equals(title(alert())), 5000));
        pick("College Station - Texas");
        // After the city is chosen, the list must hold exactly that city's single offer, replacing
        // the fallback ones.
        assertTrue(Jobs.waitFor(() -> names(activity).equals(Collections.singletonList("Northgate Grill")), 10000));
    }

    /** An offer's details: images, hours, address, call and directions, the menu page; reserving signed out asks to sign in. */
    @Test
    public void viewOfferDetails() {
        // Signed out on purpose, so the last step can show that reserving asks for sign-in.
        TasteBudMainActivity activity = startTasteBud().get();
        // openOffer returns only when the details show an enabled reserve button with this exact
        // text.
        openOffer(activity, "Guadalupe Taqueria", "Lock Offer | 20 % off");
        View info = current(activity).getView();
        assertTrue(texts(info).containsAll(Arrays.asList("Guadalupe Taqueria", "Open Today 7:00 AM - 10:00 PM",
                "2402 Guadalupe St, Austin", "Breakfast tacos all day, street tacos and fresh salsas a block from campus.")));
        // The image slider starts on the restaurant's first image.
        assertEquals("http://images.example/restaurants/101/1.jpg",
                ((SliderLayout) info.findViewById(R.id.slider)).getCurrentSlider().getUrl());

        // Call starts a dial intent; its tel: data keeps the phone text exactly as stored, dots
        // and spaces included.
        click(info, "Call");
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:512 . 555 . 0101", call.getData().toString());
        // Directions builds a maps URL from the restaurant's coordinates and pins the maps app's
        // package, so no chooser appears.
        click(info, "Directions");
        Intent directions = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=30.2878,-97.742", directions.getData().toString());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

        // Menu swaps in the menu fragment, whose WebView must have loaded the restaurant's menu
        // address.
        click(info, "Menu");
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudMenuFragment, 5000));
        WebView menu = (WebView) current(activity).getView().findViewById(R.id.wv_tos_text);
        assertEquals("http://guadalupe-taqueria.example/menu", Shadows.shadowOf(menu).getLastLoadedUrl());

        // Back returns from the menu to the details page.
        back(activity);
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudMoreInfoFragment, 5000));
        // Signed out, the lock button leads to the sign-in fragment rather than reserving.
        click(current(activity).getView(), "Lock Offer | 20 % off");
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudSignInFragment, 5000));
    }

    /** An offer from a push or deep link: the restaurant id it carries opens that offer when the app comes to the front. */
    @Test
    public void openOfferFromDeepLink() {
        // The controller is kept so the activity can be paused and resumed below.
        ActivityController<TasteBudMainActivity> app = startTasteBud();
        HashMap<String, Object> link = new HashMap<String, Object>();
        // The link payload carries only the restaurant id under r_id.
        link.put("r_id", "102");
        app.get().showMetaData(link, "device");
        // The offer opens only when the activity returns to the front, which pause then resume
        // brings about.
        app.pause().resume();
        assertTrue(Jobs.waitFor(() -> current(app.get()) instanceof TasteBudMoreInfoFragment
                && texts(current(app.get()).getView()).contains("Speedway Noodle House"), 5000));
    }

    /** The first lock opens Congrats, whose button leads to the Transactions tab; a later lock goes there at once. */
    @Test
    public void lockOfferCongratsThenTransactions() throws Exception {
        // newUser creates a server user with a linked card ending in the given digits; its email,
        // token and id are used later.
        JSONObject user = newUser("Olive", "4242");
        ActivityController<TasteBudMainActivity> app = signIn(user);
        final TasteBudMainActivity activity = app.get();
        openOffer(activity, "Speedway Noodle House", "Lock Offer | 15 % off");
        click(current(activity).getView(), "Lock Offer | 15 % off");
        // started returns the intent that started CongratsActivity; the toast confirms the
        // reservation with the card's last four digits and the 45-minute window.
        Intent congrats = started(activity, CongratsActivity.class);
        assertEquals("Reserved! Pay at Speedway Noodle House with your Visa card ending in 4242 within 45 minutes.",
                ShadowToast.getTextOfLatestToast());

        // Congrats is built from the very intent the main activity sent, so it sees the same
        // extras.
        CongratsActivity screen = Robolectric.buildActivity(CongratsActivity.class, congrats).setup().get();
        assertTrue(texts(screen).contains("Your discount is locked in!"));
        screen.findViewById(R.id.button).performClick();
        // The Congrats button must finish the screen with result code 124.
        assertEquals(124, Shadows.shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Pausing and resuming the main activity brings it back to the front, where it must show
        // the Transactions tab listing the new reservation.
        app.pause().resume();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudTransactionFragment
                && texts(current(activity).getView()).contains("Speedway Noodle House"), 10000));

        // Back on Offers, a second lock follows.
        activity.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudDealsFragment && names(activity).size() > 0, 10000));
        openOffer(activity, "Lamar Thai Kitchen", "Lock Offer | 10 % off");
        click(current(activity).getView(), "Lock Offer | 10 % off");
        // This time the reservation leads straight to Transactions.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudTransactionFragment
                && texts(current(activity).getView()).contains("Lamar Thai Kitchen"), 10000));
        // Drains every intent started since and checks that none of them opened Congrats again.
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName().equals(CongratsActivity.class.getName()));
        }
    }

    /** For a punch card: earning the first swipe shows Congrats' swipe variant. */
    @Test
    public void earnFirstSwipeShowsSwipeCongrats() throws Exception {
        TasteBudMainActivity activity = signIn(newUser("Olive", "4242")).get();
        // A punch-card offer's reserve text counts swipes rather than showing a discount.
        openOffer(activity, "Drag Street Pizza", "Earn 1st of 5 Swipes");
        click(current(activity).getView(), "Earn 1st of 5 Swipes");
        Intent congrats = started(activity, CongratsActivity.class);
        // The Congrats intent carries SWIPE under result, which selects the swipe variant.
        assertEquals("SWIPE", congrats.getStringExtra("result"));
        CongratsActivity screen = Robolectric.buildActivity(CongratsActivity.class, congrats).setup().get();
        List<String> texts = texts(screen);
        assertTrue(texts.contains("You're about to earn your first Swipe!"));
        // The swipe variant shows imageView4 and hides imageView2.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView4).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.imageView2).getVisibility());
    }

    /** Signed in, the credit badge shows the balance and the unread server message opens as an overlay, once. */
    @Test
    public void inAppMessageAndCredit() throws Exception {
        // null means the user gets no linked card; a card is not needed for the credit or the
        // message.
        JSONObject user = newUser("Olive", null);
        // Applying the promo code with the user's token gives the account its credit before
        // sign-in.
        api("POST", "/v2/promo_codes/apply", new JSONObject().put("promo_code", "WELCOME5"), user.getString("token"));
        final TasteBudMainActivity activity = signIn(user).get();
        // The badge text is exactly "$5.00 " with a trailing space.
        assertTrue(Jobs.waitFor(() -> "$5.00 ".equals(activity.newBrowseDealsFragment.bt_right.getText().toString()), 5000));
        // The server's message is now the one the overlay shows.
        assertTrue(Jobs.waitFor(() -> DataStore.getInstance().getFocusedMessage() != null
                && "Got it".equals(DataStore.getInstance().getFocusedMessage().getMessage_button()), 5000));
        // The focused message starts the overlay activity; its intent is used to build the overlay
        // screen.
        Intent overlay = started(activity, G5G5TutorialActivity.class);
        G5G5TutorialActivity screen = Robolectric.buildActivity(G5G5TutorialActivity.class, overlay).setup().get();
        assertTrue(texts(screen).containsAll(Arrays.asList("Welcome to TasteBud!",
                "Reserve a discount, then pay with your linked Visa card. The discount comes back to your card.", "Got it")));
        // Tapping the message's button closes the overlay.
        click(screen.getWindow().getDecorView(), "Got it");
        assertTrue(screen.isFinishing());

        // Marked read on the server: showing the offers again brings no overlay.
        showOffersAgain(activity);
        // After a second of settling, nothing new may have been started, so the read message does
        // not come back.
        Jobs.settle(1000);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** With more than two purchases, showing the offers (the fifth time) asks the user to rate the app. */
    @Test
    public void rateTheAppAfterPurchases() throws Exception {
        // Three reservations, each followed by a card transaction at that restaurant's merchant
        // id, give the user three purchases.
        JSONObject user = newUser("Olive", "4242");
        for (String[] r : new String[][] {{"101", "1001"}, {"102", "1002"}, {"106", "1006"}}) {
            reserve(user, r[0], r[1]);
            api("POST", "/visa/transactions", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "4242")
                    .put("visa_merchant_id", "VM-" + r[0]).put("amount", 1500).put("tax", 100), null);
        }
        // Marking message 1 read keeps the welcome overlay from starting during sign-in.
        api("GET", "/messages/1/read", null, user.getString("token"));
        final TasteBudMainActivity activity = signIn(user).get();
        // Opening Transactions is what loads the purchase count into DataStore.
        activity.selectedBottomNav.findViewById(R.id.menu_transactions).performClick();
        assertTrue(Jobs.waitFor(() -> DataStore.getInstance().getNumberOfPurchases() == 3, 10000));
        // Four showings bring no prompt; the loop runs for shown equal to 1 through 4.
        for (int shown = 1; shown < 5; shown++) {
            showOffersAgain(activity);
            assertNull(rateDialog());
        }
        // The fifth showing must bring the rating dialog.
        showOffersAgain(activity);
        AlertDialog rate = rateDialog();
        assertTrue(rate != null && rate.isShowing());
        // The positive button opens the store page.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        Intent store = null;
        // Keeps the last ACTION_VIEW intent among all those started, skipping any others.
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            store = Intent.ACTION_VIEW.equals(next.getAction()) ? next : store;
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.lanmeno.android", store.getData().toString());
    }

    // ---- the rules these jobs rest on ----

    /** The deals poll (GetDiscountTimer, every 30 s) brings the server's pause message with Refresh; Refresh reloads. */
    @Test
    public void serverPauseMessageThenRefresh() throws Exception {
        // The pause message arrives with a poll, not at startup, so the activity starts first.
        TasteBudMainActivity activity = startTasteBud().get();
        try {
            // Sets the server into its paused state with this message.
            api("POST", "/server_status", new JSONObject().put("status", true).put("message", "Back at noon!"), null);
            // Advancing 30 seconds lets one poll fire.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertTrue(Jobs.waitFor(() -> texts(activity.findViewById(R.id.ll_deals)).containsAll(
                    Arrays.asList("Back at noon!", "Refresh")), 5000));
        } finally {
            // The finally block restores the server's normal state even if an assertion fails, so
            // the refresh below and later tests see live deals.
            api("POST", "/server_status", new JSONObject().put("status", false).put("message", "TasteBud deals are taking a short break. Please check back soon."), null);
        }
        // Refresh must hide both the no-deals text and the button and list offers again.
        activity.findViewById(R.id.bt_refresh).performClick();
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.tv_no_deals).getVisibility() == View.GONE
                && activity.findViewById(R.id.bt_refresh).getVisibility() == View.GONE && names(activity).size() > 0, 10000));
    }

    /** No deals in the answer, or no connection: the matching text and Refresh replace the list. */
    @Test
    public void noDealsAndNoConnectionTexts() {
        // Signed out, with no server setup; the two callbacks are called directly to reach each
        // state.
        TasteBudMainActivity activity = startTasteBud().get();
        TasteBudDealsFragment deals = activity.newBrowseDealsFragment;
        // An empty discount list replaces the list with the sorry text followed by Refresh.
        deals.onGetDiscountsSuccess(new ArrayList<com.lanmeno.android.pojos.Discount>(), false, "");
        assertEquals(Arrays.asList("We are sorry, there are no TasteBud deals available right now. Please check back on the TasteBud App soon.",
                "Refresh"), texts(activity.findViewById(R.id.ll_deals)).subList(0, 2));
        // A load error shows its message; the container then holds exactly the message and
        // Refresh.
        deals.onRestaurantSearchError(activity.getString(R.string.e_failed_no_internet));
        assertEquals(Arrays.asList("Bad Internet Connection. Please try again!", "Refresh"), texts(activity.findViewById(R.id.ll_deals)));
    }

    /** The reserve button: a live reservation counts down and then reads "Expired!"; an expired one lets the user lock again. */
    @Test
    public void reserveButtonCountdownAndExpiry() throws Exception {
        // A reservation made before sign-in is already live when the details open.
        JSONObject user = newUser("Olive", "4242");
        reserve(user, "101", "1001");
        final TasteBudMainActivity activity = signIn(user).get();
        ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
        // The list position is taken from names, which follows the list's order.
        Shadows.shadowOf(list).performItemClick(names(activity).indexOf("Guadalupe Taqueria"));
        // A live reservation disables the button and shows the minutes left; the pattern accepts
        // 29 or 30 so the check holds whichever second it lands on.
        assertTrue(Jobs.waitFor(() -> reserveButton(activity) != null && !reserveButton(activity).isEnabled()
                && reserveButton(activity).getText().toString().matches("(29|30):\\d\\d left! \\| 20 % off"), 5000));
        // Advancing 31 minutes runs past the reservation's end, after which the button reads
        // Expired! and stays disabled.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        assertEquals("Expired!", reserveButton(activity).getText().toString());
        assertFalse(reserveButton(activity).isEnabled());

        back(activity);
        openOffer(activity, "Lamar Thai Kitchen", "Lock Offer | 10 % off");
        ((TasteBudMoreInfoFragment) current(activity)).onGetReservationsSuccess(Collections.singletonList(expiredReservation("106", 10)),
                new ArrayList<Transaction>());
        // Gives the main looper a little over a second before the button is read.
        Jobs.settle(1100);
        assertTrue(reserveButton(activity).isEnabled());
        assertEquals("Lock Offer | 10 % off", reserveButton(activity).getText().toString());
    }

    /** A punch card's state: after one qualified swipe the row lights one of five stamps and the offer reads "Earn 2nd of 5 Swipes". */
    @Test
    public void swipeCountAfterAPunch() throws Exception {
        JSONObject user = newUser("Olive", "4242");
        // A reservation at 103 and a transaction on its VM-103 merchant id give that punch card
        // one qualified swipe.
        api("POST", "/reservations", new JSONObject().put("RestaurantId", "103"), user.getString("token"));
        api("POST", "/visa/transactions", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "4242")
                .put("visa_merchant_id", "VM-103").put("amount", 1000), null);
        api("GET", "/messages/1/read", null, user.getString("token"));
        TasteBudMainActivity activity = signIn(user).get();
        // Waits until the loaded offer reports one punch used before reading the row.
        assertTrue(Jobs.waitFor(() -> offers(activity).get(names(activity).indexOf("Drag Street Pizza")).getNum_punches_used() == 1, 5000));
        View row = row(activity, names(activity).indexOf("Drag Street Pizza"));
        // The row's stamps are told apart by the drawable resource they were made from: the first
        // is lit, the second gray.
        assertEquals(R.drawable.swipe, Shadows.shadowOf(((ImageView) row.findViewById(R.id.iv_swipe_1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.gray_swipe, Shadows.shadowOf(((ImageView) row.findViewById(R.id.iv_swipe_2)).getDrawable()).getCreatedFromResId());
        // The details count on from the punch, asking for the second swipe.
        openOffer(activity, "Drag Street Pizza", "Earn 2nd of 5 Swipes");
    }

    /** Reservation errors: 405 (no linked card) opens TasteBud's Link a Visa Card screen; 403 shows the limit. */
    @Test
    public void reservationErrorCodes() throws Exception {
        // A user without a linked card, so locking must fail.
        JSONObject user = newUser("Olive", null);
        final TasteBudMainActivity activity = signIn(user).get();
        openOffer(activity, "Speedway Noodle House", "Lock Offer | 15 % off");
        click(current(activity).getView(), "Lock Offer | 15 % off");
        // Without a card, the lock leads to the card-linking fragment and marks the application
        // locked.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudVisaExpressFragment, 5000));
        assertTrue(activity.application.getLocked());

        // Linking a card and holding two live reservations sets up the reservation limit.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "4242"), null);
        reserve(user, "101", "1001");
        reserve(user, "106", "1006");
        back(activity);
        // Back on the details, the button is enabled again before the third lock.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudMoreInfoFragment && reserveButton(activity).isEnabled(), 5000));
        click(current(activity).getView(), "Lock Offer | 15 % off");
        // The third lock hits the limit; the toast reports it and the button stays usable.
        assertTrue(Jobs.waitFor(() -> toastIs("You've reached the maximum number of reservations!"), 5000));
        assertTrue(reserveButton(activity).isEnabled());
    }

    /** The overlay's result code follows the message type: 1 gives 222, 0 gives 0, 9 gives 129, others 112; "Not now" 999999. */
    @Test
    public void messageOverlayResultCodes() {
        // Each pair maps a message type to the result code the overlay must finish with; type 4
        // covers the other types.
        int[][] typeToCode = {{1, 222}, {0, 0}, {9, 129}, {4, 112}};
        for (int[] pair : typeToCode) {
            assertEquals(pair[1], overlayResult(pair[0], "Continue"));
        }
        // Not now gives its own code whatever the type.
        assertEquals(999999, overlayResult(1, "Not now"));
    }

    /** A restaurant the answer lacks images for fails the search, rather than listing a half-read offer. */
    @Test
    public void aSearchAnswerWithAnUnreadableRestaurantFails() throws Exception {
        // The restaurant lacks the images key, so reading it fails.
        JSONObject noImages = new JSONObject().put("restaurant_id", "101").put("name", "Guadalupe Taqueria");
        RestaurantSearchResponse response = RestaurantSearchResponse.searchResponseFromJson(RuntimeEnvironment.getApplication(),
                new JSONObject().put("results", new JSONArray().put(noImages)).toString());
        // The parse error's text becomes the response's errorMessage instead of a result list.
        assertEquals("No value for images", response.errorMessage);
    }

    /** Vouchers an older version of the app saved, before it kept the amount paid, survive the update with their price as that amount. */
    @Test
    public void vouchersOfAnOlderVersionSurviveTheUpdate() {
        // Writes the database file the app opens under this name, before the app starts.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("voucherDatabase");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old vouchers table: it has price_now but no column for the amount paid.
        db.execSQL("CREATE TABLE vouchers(id INTEGER PRIMARY KEY, deal_id TEXT, address TEXT, category TEXT, voucher_code TEXT NOT NULL,"
                + " img_url TEXT, merchant TEXT, price_now TEXT, price_reg TEXT, latitude TEXT, longitude TEXT, phone_number TEXT,"
                + " available INTEGER, redeemed INTEGER, expired INTEGER, fine_print TEXT, redemption_expiration TEXT,"
                + " redemption_start_time TEXT, redemption_end_time TEXT, redemption_window TEXT, deal_name TEXT, valid_days TEXT,"
                + " description TEXT, merchant_id INTEGER, drinks INTEGER, bw_image_url TEXT)");
        // Only voucher_code is required (NOT NULL); the row sets just that and a price.
        db.execSQL("INSERT INTO vouchers(voucher_code, price_now) VALUES ('OLD-1', '8.00')");
        // Setting this older version makes the app's open run its upgrade on the existing file.
        db.setVersion(106000);
        db.close();
        TasteBudMainActivity activity = startTasteBud().get();
        // Waiting for offers gives startup time to open and upgrade the database.
        assertTrue(Jobs.waitFor(() -> names(activity).size() > 0, 10000));
        // After the upgrade, the old voucher's amount paid holds its former price_now.
        assertEquals("8.00", VoucherDB.getInstance(activity).getVoucherByVoucherCode("OLD-1").getAmtPaid());
    }

    // ---- helpers ----

    private static int overlayResult(int type, String button) {
        // The overlay reads its message from DataStore, so one of the given type is focused before
        // the screen is built.
        DataStore.getInstance().addFocusedMessage(new Message("Continue", "Title", "Body", type), false);
        // Built without an intent, so only the DataStore message drives the screen.
        G5G5TutorialActivity screen = Robolectric.buildActivity(G5G5TutorialActivity.class).setup().get();
        click(screen.getWindow().getDecorView(), button);
        // Any button tap must clear the focused message.
        assertNull(DataStore.getInstance().getFocusedMessage());
        // Returns the result code the tap finished with, for the caller to compare.
        return Shadows.shadowOf(screen).getResultCode();
    }

    /** Starts the app and signs in through its own sign-in screen (the Offers action bar's "Sign In"). */
    private static ActivityController<TasteBudMainActivity> signIn(JSONObject user) throws Exception {
        ActivityController<TasteBudMainActivity> app = startTasteBud();
        final TasteBudMainActivity activity = app.get();
        // Signs in through the app's own screen with the password newUser set.
        Jobs.signIn(activity, user.getString("email"), "secret12");
        // Sign-in is complete only when the app reports logged in, the deals fragment is current
        // and the list has loaded.
        assertTrue(Jobs.waitFor(() -> activity.application.isLoggedIn() && current(activity) instanceof TasteBudDealsFragment
                && names(activity).size() > 0, 10000));
        return app;
    }

    /** Leaves the Offers tab for More, then comes back to it. */
    private static void showOffersAgain(final TasteBudMainActivity activity) {
        // Leaving for More and returning counts as one more showing of the offers.
        activity.selectedBottomNav.findViewById(R.id.menu_more).performClick();
        assertTrue(Jobs.waitFor(() -> !(current(activity) instanceof TasteBudDealsFragment), 5000));
        activity.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudDealsFragment && names(activity).size() > 0, 10000));
    }

    /**
     * Null whenever the details page is not current, so callers check for null before reading the
     * button.
     */
    private static Button reserveButton(Activity activity) {
        return current(activity) instanceof TasteBudMoreInfoFragment
                ? (Button) current(activity).getView().findViewById(R.id.bt_reserve) : null;
    }

    /** Taps the offer's row and waits for its details with the reserve button ready. */
    private static void openOffer(final TasteBudMainActivity activity, String name, final String button) {
        // The name must appear in the list before its position can be found.
        assertTrue(Jobs.waitFor(() -> names(activity).contains(name), 5000));
        ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
        // The index in names is used as the list position, so names must keep the list's order.
        Shadows.shadowOf(list).performItemClick(names(activity).indexOf(name));
        // Waits for the expected reserve text so callers act on a ready page.
        assertTrue(Jobs.waitFor(() -> reserveButton(activity) != null && reserveButton(activity).isEnabled()
                && reserveButton(activity).getText().toString().equals(button), 5000));
    }

    /**
     * Names of the offers in the order offers(activity) gives them.
     */
    private static List<String> names(TasteBudMainActivity activity) {
        List<String> out = new ArrayList<String>();
        for (Restaurant r : offers(activity)) {
            out.add(r.getName());
        }
        return out;
    }

    /**
     * Asks the adapter for a fresh view with no recycled one, so rows off screen can be read too.
     */
    private static View row(TasteBudMainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Nearest first, largest discount first (punch cards, at 0 %, last), or the server's order. */
    private static void assertSorted(TasteBudMainActivity activity, String by) {
        // Compares each adjacent pair; a list of zero or one offers passes.
        List<Restaurant> shown = offers(activity);
        for (int i = 1; i < shown.size(); i++) {
            Restaurant a = shown.get(i - 1), b = shown.get(i);
            // Distance must not decrease and discount must not increase; any other by value checks
            // that the recommended ranking strictly rises. For example, distances 0.0, 0.4, 0.4
            // pass, while rankings 1, 2, 2 fail.
            boolean ordered = by.equals("distance") ? a.getDistance() <= b.getDistance()
                    : by.equals("discount") ? a.getDiscount() >= b.getDiscount()
                    : a.getRecommendedRanking() < b.getRecommendedRanking();
            // The message lists the names in shown order when a pair is out of order.
            assertTrue(by + ": " + names(activity), ordered);
        }
    }

    private static void chooseSort(TasteBudDealsFragment deals, String item) {
        // ib_left opens the sort popup; the latest popup is read from the shadow application.
        deals.ib_left.performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), item);
        // Choosing an item must also close the popup.
        assertFalse(popup.isShowing());
    }

    private static AlertDialog rateDialog() {
        // Returns the first shown AlertDialog titled Rate Lanmeno, or null, which the callers
        // assert on.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Rate Lanmeno".equals(title((AlertDialog) dialog))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String title(AlertDialog dialog) {
        // A null dialog gives null; a dialog with no title gives the text "null" through
        // String.valueOf.
        return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }
}
