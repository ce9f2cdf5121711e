/*
 * Drives the TasteBud main activity under Robolectric against the REST API the app calls. Each
 * test creates users and server-side events through the inherited Jobs helpers and api calls:
 * reservations, card swipes, parties, codes and card enrollments. It then starts or signs into the
 * app, clicks through tabs and dialogs, and polls the visible texts, toasts and started intents
 * until they match. The controller field always holds the activity most recently built by open or
 * signIn, so lifecycle steps such as pause, stop, restart and destroy act on that instance. Tests
 * that rely on the app's own timers use waitWhileTimePasses, which advances the main looper clock
 * while waiting.
 */
package com.lanmeno.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudAskingFundFragment;
import com.lanmeno.android.fragments.TasteBudDealsFragment;
import com.lanmeno.android.fragments.TasteBudHowItWorksFragment;
import com.lanmeno.android.fragments.TasteBudMoreFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudTransactionFragment;
import com.lanmeno.android.fragments.TasteBudVisaCardsFragment;
import com.lanmeno.android.fragments.TasteBudVisaExpressFragment;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasteBudTransactionsTest extends Jobs {

    /**
     * Reassigned by open and signIn, so a test that calls open after signIn must first destroy the
     * earlier activity through this field, as the party-link tests do.
     */
    private ActivityController<TasteBudMainActivity> controller;

    @Test
    public void transactionsTabShowsSectionsAndSharesTheSavingsOfAPeriod() throws Exception {
        // The second argument is the card number's last four, 1881 throughout. It matches the
        // last_four that swipe reports, and the Payment screen shows it as "*1881"; null gives a
        // user with no linked card.
        JSONObject user = newUser("Tia", "1881");
        reserve(user, "104", "1004");
        // The swipe uses the reservation at 104, so it moves to Completed while the later
        // reservation at 101 stays Active. The 2000-cent payment yields a 500-cent discount, which
        // is the "$5.00" that the savings line sums.
        swipe(user, "VM-104", 2000);
        reserve(user, "101", "1001");
        Jobs.installMessagingApp();

        TasteBudMainActivity activity = signIn(user);
        activity.selectedBottomNav.findViewById(R.id.menu_transactions).performClick();
        // Texts are compared exactly, so the trailing spaces in the amounts are part of what the
        // app renders.
        assertTrue(Jobs.waitFor(() -> texts(activity).containsAll(Arrays.asList("Active", "Guadalupe Taqueria", "Completed",
                "West Campus Burgers", "$5.00 ", "You saved $5.00  all time!")), 10000));

        activity.findViewById(R.id.imageButton1).performClick();
        // Item 1 of the period dialog selects the monthly total. The server counts only
        // transactions since the first of the month, and the swipe above has just happened, so the
        // total is still $5.00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("You saved $5.00  this month!"), 5000));
        activity.findViewById(R.id.imageButton2).performClick();
        // The share button starts a chooser, and the text to share is on the Intent wrapped in its
        // EXTRA_INTENT.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I saved $5.00  this month just by eating"));
    }

    @Test
    public void transactionsFollowNewPaymentsByPollingPullingAndComingBack() throws Exception {
        JSONObject user = newUser("Tom", "1881");
        reserve(user, "101", "1001");
        TasteBudMainActivity activity = signIn(user);
        activity.selectedBottomNav.findViewById(R.id.menu_transactions).performClick();
        assertTrue(Jobs.waitFor(() -> texts(activity).containsAll(Arrays.asList("Active", "Guadalupe Taqueria")), 10000));

        // A payment at Guadalupe uses the live reservation; the poll sees the change and reloads.
        swipe(user, "VM-101", 1000);
        // The payment of 1000 cents at Guadalupe Taqueria at 20% gives a discount of 1000 × 20 /
        // 100 = 200 cents, shown as "$2.00 ". The reload only happens when the app's poll timer
        // fires, which needs simulated time to pass rather than just waiting.
        assertTrue(waitWhileTimePasses(() -> !texts(activity).contains("Active") && texts(activity).contains("$2.00 "), 5000));

        // A reservation made elsewhere shows after a pull to refresh.
        reserve(user, "102", "1002");
        ((SwipeRefreshLayout.OnRefreshListener) current(activity)).onRefresh();
        // onRefresh is called on the current fragment directly rather than through a swipe
        // gesture; the cast assumes the transactions fragment is the refresh listener.
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("Speedway Noodle House"), 5000));

        // Back from another app, the list is loaded again.
        controller.pause().stop();
        // Made while the activity is stopped, so only the reload on restart can bring it onto the
        // screen. The 3000-cent payment shows as "$4.50 ", a 450-cent discount.
        swipe(user, "VM-102", 3000);
        controller.restart().resume();
        assertTrue(Jobs.waitFor(() -> !texts(activity).contains("Active") && texts(activity).contains("$4.50 "), 5000));
    }

    @Test
    public void transactionsListInvitesAsPendingAndOnlyTheReferralsTheUserEarned() throws Exception {
        JSONObject user = newUser("Ada", "1881");
        JSONObject friend = newUser("Ben", null);
        JSONObject referrer = newUser("Cid", null);
        // Ada uses Cid's referral code, so Cid is her referrer and her credit entry names Cid; the
        // test checks below that Cid's name is not listed as a sign-up.
        applyCode(user, referrer.getString("referral_code"));
        applyCode(user, "WELCOME5");
        // Ben uses Ada's code, which gives Ada the credit entry of a referrer. That is the only
        // referral expected to show as "Ben Test Signed Up!".
        applyCode(friend, user.getString("referral_code"));
        JSONObject host = newUser("Olga", "1881");
        String partyId = Uri.parse(partyLink(host, "104")).getQueryParameter("p_id");
        // The call is made with Ada's token, and the handler marks the token's holder as invited
        // whatever InviterId says. The party therefore appears under Pending for Ada and not as an
        // active one.
        api("POST", "/parties/" + partyId + "/invite", new JSONObject().put("InviterId", host.getString("id")), user.getString("token"));

        TasteBudMainActivity activity = signIn(user);
        activity.selectedBottomNav.findViewById(R.id.menu_transactions).performClick();
        assertTrue(Jobs.waitFor(() -> texts(activity).containsAll(Arrays.asList("Pending", "West Campus Burgers", "Completed",
                "Referral", "Ben Test Signed Up!", "Credit", "Promo code WELCOME5")), 10000));
        // Both referral entries are credits to Ada; only the one she earned by referring is shown
        // as a sign-up.
        assertFalse(texts(activity).contains("Cid Test Signed Up!"));
        // Ada has no reservation and no accepted party, so nothing may appear under Active.
        assertFalse(texts(activity).contains("Active"));
    }

    @Test
    public void startingAPartySharesItsInviteAndListsIt() throws Exception {
        JSONObject user = newUser("Pat", "1881");
        reserve(user, "101", "1001");
        TasteBudMainActivity activity = signIn(user);
        activity.selectedBottomNav.findViewById(R.id.menu_transactions).performClick();
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("Start a party: invite friends to raise your discount"), 10000));

        // The "no party" row starts a party at the place of the live reservation and hands its
        // invite message to the SMS app.
        activity.findViewById(R.id.tv_no_party).performClick();
        Intent sms = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The 20% comes from the restaurant's percent offer, which the server copies into the
        // party and its invite message.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Join my party at Guadalupe Taqueria and get 20% off! "));
        // The list reloads with the party (its organizer counted) above the reservation; its row opens
        // the member list and the invite for more friends.
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("1"), 5000));
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.list);
        // Position 0 is assumed to be the party row, since the party is listed above the
        // reservation.
        list.getWrappedList().performItemClick(list.getListChildAt(0), 0, 0);
        assertTrue(Jobs.waitFor(() -> texts(activity).containsAll(Arrays.asList("Pat (Organizer)", "Invite more friends")), 5000));
        viewWithText(activity, "Invite more friends").performClick();
        assertTrue(nextStarted(activity).getStringExtra("sms_body").startsWith("Join my party at Guadalupe Taqueria"));
    }

    @Test
    public void partyLinkOpenedWhileSignedInJoinsThePartyAndShowsIt() throws Exception {
        String link = partyLink(newUser("Olga", "1881"), "104");
        JSONObject guest = newUser("Ivy", "1881");
        signIn(guest);
        // Destroying the signed-in activity leaves the session stored, so the deep link below
        // opens a fresh activity that is already signed in.
        controller.pause().stop().destroy();

        TasteBudMainActivity activity = open(link);
        answerInvite(activity, "Olga invites you to a party at West Campus Burgers!", AlertDialog.BUTTON_POSITIVE);
        // "2" is the active member count: the host Olga, who is counted when creating the party,
        // plus Ivy after accepting.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudTransactionFragment
                && texts(activity).containsAll(Arrays.asList("West Campus Burgers", "2", "Active")), 10000));
        assertTrue(activity.selectedBottomNav.getMenu().findItem(R.id.menu_transactions).isChecked());
    }

    @Test
    public void partyLinkOpenedWhileSignedOutJoinsAfterSigningIn() throws Exception {
        String link = partyLink(newUser("Olga", "1881"), "104");
        JSONObject guest = newUser("Ian", "1881");

        TasteBudMainActivity activity = open(link);
        answerInvite(activity, "Olga invites you to a party at West Campus Burgers!", AlertDialog.BUTTON_POSITIVE);
        // Signed out, accepting the invite leads to sign-in first; the join happens once the
        // sign-in completes.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudSignInFragment, 5000));
        fillSignIn(activity, guest);
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudTransactionFragment
                && texts(activity).containsAll(Arrays.asList("West Campus Burgers", "2", "Active")), 10000));
        assertTrue(activity.selectedBottomNav.getMenu().findItem(R.id.menu_transactions).isChecked());
    }

    @Test
    public void partyLinkWithoutALinkedCardAsksForOneThenJoins() throws Exception {
        String link = partyLink(newUser("Olga", "1881"), "101");
        JSONObject guest = newUser("Kim", null);
        signIn(guest);
        controller.pause().stop().destroy();

        TasteBudMainActivity activity = open(link);
        answerInvite(activity, "Olga invites you to a party at Guadalupe Taqueria!", AlertDialog.BUTTON_POSITIVE);
        // Accepting without an active linked card is refused by the server, and the app answers by
        // showing the Visa linking screen.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudVisaExpressFragment
                && texts(activity).contains("Link a Visa Card"), 5000));
        // Posted with no token: the enrollment route looks the user up by the UserId in its body.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", guest.getInt("id")).put("last_four", "3003"), null);
        // The app notices the new card only on a timed poll, so simulated time must pass before it
        // joins the party and shows the transactions tab.
        assertTrue(waitWhileTimePasses(() -> current(activity) instanceof TasteBudTransactionFragment
                && texts(activity).containsAll(Arrays.asList("Guadalupe Taqueria", "2", "Active")), 10000));
    }

    @Test
    public void partyInviteCanBeDeclinedAndAGonePartyIsReported() throws Exception {
        JSONObject host = newUser("Olga", "1881");
        String link = partyLink(host, "104");
        JSONObject guest = newUser("Dee", "1881");
        signIn(guest);
        controller.pause().stop().destroy();

        TasteBudMainActivity activity = open(link);
        answerInvite(activity, "Olga invites you to a party at West Campus Burgers!", AlertDialog.BUTTON_NEGATIVE);
        String partyId = Uri.parse(link).getQueryParameter("p_id");
        // Both conditions must hold together: the server lists Dee among the cancelled members,
        // and the app has cleared its stored party deep link.
        assertTrue(Jobs.waitFor(() -> api("GET", "/parties/" + partyId, null, host.getString("token"))
                .getJSONObject("results").getJSONObject("members").getJSONArray("cancelled").toString().contains("Dee")
                && DataStore.getInstance().getPartyDeeplink() == null, 5000));
        controller.pause().stop().destroy();

        // A party that no longer exists still asks, then says so.
        TasteBudMainActivity again = open(link.replace("p_id=" + partyId, "p_id=99999"));
        // With no party to look up, the question names only the host and not the restaurant;
        // accepting then reports the party as gone.
        answerInvite(again, "Olga invites you to a party!", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Jobs.waitFor(() -> toastIs("This party no longer exists"), 5000));
    }

    @Test
    public void referralLinkPrefillsPromotionsWhereTheCodeEarnsCredit() throws Exception {
        JSONObject friend = newUser("Rex", null);
        JSONObject user = newUser("Ana", "1881");
        // The link carries the friend's referral code twice, once as r_code and once as
        // referral_code, along with the friend's id and name. The app is opened signed out.
        TasteBudMainActivity activity = open("lanmeno://g5g5?r_code=" + friend.getString("referral_code") + "&u_id=" + friend.getInt("id")
                + "&u_name=Rex&referral_code=" + friend.getString("referral_code"));
        // Waiting for offers makes sure the Offers screen has loaded before the sign-in starts
        // from it.
        assertTrue(Jobs.waitFor(() -> !offers(activity).isEmpty(), 10000));
        fillSignIn(activity, user);
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudDealsFragment, 10000));

        EditText code = (EditText) openMore(activity, "Promotions").findViewById(R.id.editText);
        // The Promotions field is prefilled with the code from the referral link, without any
        // typing.
        assertEquals(friend.getString("referral_code"), code.getText().toString());
        current(activity).getView().findViewById(R.id.button).performClick();
        // Applying the code succeeds because Ana has not used a referral code before. The credit
        // of 500 cents is shown as "$5.00".
        assertTrue(Jobs.waitFor(() -> toastIs("We found your referral code. Enjoy your $5.00 of free credit!"), 5000));
    }

    @Test
    public void promoCodeProblemsAreToldToTheUser() throws Exception {
        JSONObject user = newUser("Max", "1881");
        TasteBudMainActivity activity = signIn(user);
        View promotions = openMore(activity, "Promotions");
        EditText code = (EditText) promotions.findViewById(R.id.editText);
        View apply = promotions.findViewById(R.id.button);
        // The app's own check of an empty field, and a refusal from the server.
        String[][] cases = {{"", "Please enter a code!"}, {"SPRING10", "This code has expired."}};
        // The first case never reaches the server; the second relies on SPRING10 being a credit
        // code whose expiry date has passed.
        for (String[] c : cases) {
            code.setText(c[0]);
            apply.performClick();
            // The code is passed as the assertion message so a failure shows which case broke.
            assertTrue(c[0], Jobs.waitFor(() -> toastIs(c[1]), 5000));
        }
    }

    @Test
    public void inviteTabSharesTheReferralCodeAndShowsTheCredit() throws Exception {
        JSONObject user = newUser("Gus", "1881");
        Jobs.installMessagingApp();
        TasteBudMainActivity activity = signIn(user);
        // The invite tab is only added to the menu after sign-in settles, so clicking it any
        // sooner could miss it.
        assertTrue(Jobs.waitFor(() -> activity.selectedBottomNav.getMenu().findItem(R.id.menu_invite) != null, 5000));
        activity.selectedBottomNav.findViewById(R.id.menu_invite).performClick();
        // The code is shown and shared in upper case, whatever case the server stores.
        String code = user.getString("referral_code").toUpperCase();
        assertTrue(Jobs.waitFor(() -> texts(activity).containsAll(Arrays.asList(code, "TasteBud Credit: $0.00 ",
                "Share your code with friends. When a friend signs up with it, you both get $5.00 of TasteBud credit.")), 5000));

        // The layout's Contacts tile is Azul's; this screen doesn't wire it.
        assertFalse(activity.findViewById(R.id.email_btn).isShown());
        activity.findViewById(R.id.smsBtn).performClick();
        assertTrue(nextStarted(activity).getStringExtra("sms_body").contains("use my promo code \"" + code + "\""));
        activity.findViewById(R.id.contact_btn).performClick();
        // Like the savings share, the email route starts a chooser, and the text is on the wrapped
        // EXTRA_INTENT.
        Intent email = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Use my promo code, \"" + code + "\""));
        activity.findViewById(R.id.tv_sub_description).performClick();
        // Item 0 of the share dialog is Twitter. Under Robolectric no Twitter app is installed, so
        // the app answers with a second dialog whose message is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Your device does not have Twitter!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        activity.findViewById(R.id.term_text).performClick();
        assertEquals("http://www.promo-app.example/g5g5tsandcs", nextStarted(activity).getDataString());
    }

    @Test
    public void paymentListsLinkedCardsAndRemovesOne() throws Exception {
        JSONObject user = newUser("Vic", "1881");
        TasteBudMainActivity activity = signIn(user);
        openMore(activity, "Payment");
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("*1881"), 5000));

        // Deleting a linked card first asks for confirmation, with a refund warning; the card only
        // goes once the positive button is pressed.
        activity.findViewById(R.id.ib_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Refunds can only be processed"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.waitFor(() -> !texts(activity).contains("*1881")
                && texts(activity).contains(activity.getString(R.string.no_linked_cards)), 5000));
    }

    @Test
    public void addingAVisaCardShowsEnrollmentAndReturnsOnceTheCardIsLinked() throws Exception {
        JSONObject user = newUser("Lou", "1881");
        TasteBudMainActivity activity = signIn(user);
        openMore(activity, "Payment");
        assertTrue(Jobs.waitFor(() -> texts(activity).contains("*1881"), 5000));
        activity.findViewById(R.id.bt_add_card).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudVisaExpressFragment, 5000));
        WebView page = (WebView) activity.findViewById(R.id.wv_privacy_text);
        String enrollment = "https://enrollment.example/visa_enrollment?user_id=" + user.getInt("id");
        // The enrollment page is loaded inside the app's WebView, with the user's id in the query.
        assertEquals(enrollment, shadowOf(page).getLastLoadedUrl());
        // The first showing offers Skip; later ones offer Reload, which opens the page outside.
        Button right = (Button) activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_right);
        assertEquals("Skip", right.getText().toString());

        // The card is enrolled on the outside page; the next poll finds it.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "7007"), null);
        // The return to the card list is driven by a poll timer, so simulated time must advance
        // until the card ending 7007 is seen alongside 1881.
        assertTrue(waitWhileTimePasses(() -> current(activity) instanceof TasteBudVisaCardsFragment
                && texts(activity).containsAll(Arrays.asList("*1881", "*7007")), 5000));
        activity.findViewById(R.id.bt_add_card).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudVisaExpressFragment, 5000));
        Button reload = (Button) activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_right);
        assertEquals("Reload", reload.getText().toString());
        // Reload does not reload the WebView. It starts an outside activity for the same
        // enrollment URL, which is checked through the started Intent.
        reload.performClick();
        assertEquals(enrollment, nextStarted(activity).getDataString());
    }

    @Test
    public void mealPlanAskSendsTheInviteAndOffersToCall() throws Exception {
        JSONObject user = newUser("Mia", "1881");
        TasteBudMainActivity activity = signIn(user);
        View landing = openMore(activity, "Meal Plan");
        landing.findViewById(R.id.button).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudAskingFundFragment, 5000));
        View form = current(activity).getView();
        // Pressing send on the empty form is refused by the app with a toast, before any request
        // is made.
        form.findViewById(R.id.b_login_login_button).performClick();
        assertEquals("Please choose a sender relationship, an email or phone number!", ShadowToast.getTextOfLatestToast());

        TextView relationship = (TextView) form.findViewById(R.id.tv_relationship);
        // The relationship field opens its dialog on a touch-down, so a plain click would not show
        // the choices; item 0 is "Mom".
        relationship.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Mom", relationship.getText().toString());
        ((EditText) form.findViewById(R.id.et_phone_number)).setText("5125550199");
        form.findViewById(R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().startsWith("Your invite has been sent! Call them"), 5000));
        // Accepts the offer to call, which starts a dial Intent for the number typed above.
        confirm();
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5125550199", dial.getDataString());
    }

    @Test
    public void howItWorksAndFeedbackShowTheirPages() throws Exception {
        TasteBudMainActivity activity = signIn(newUser("Hal", "1881"));
        activity.selectedBottomNav.findViewById(R.id.menu_tutorial).performClick();
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudHowItWorksFragment, 5000));
        assertEquals("https://students.promo-app.example/MobileFAQ",
                shadowOf((WebView) activity.findViewById(R.id.wv_how_it_works_text)).getLastLoadedUrl());

        View feedback = openMore(activity, "Feedback");
        assertEquals("https://feedback.example/mfaq", shadowOf((WebView) feedback.findViewById(R.id.wv_feedback_text)).getLastLoadedUrl());
        feedback.findViewById(R.id.bt_feedback).performClick();
        Intent email = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback email is a mailto Intent inside a chooser; the scheme-specific part is the
        // bare address.
        assertEquals("feedback@dealsapp.example", email.getData().getSchemeSpecificPart());
    }

    // ---- helpers ----

    private static Intent nextStarted(TasteBudMainActivity activity) {
        // Waits with peek so the Intent stays queued, then consumes it. This way each call returns
        // the next Intent in start order and is not seen twice.
        assertTrue(Jobs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View viewWithText(TasteBudMainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match in the whole window; if no view shows the text, get(0) throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }

    /** Starts the app with the deep link. */
    private TasteBudMainActivity open(String link) {
        // setClassName makes the VIEW Intent target this activity explicitly, and setup() takes it
        // through create, start and resume before the test looks at it.
        controller = Robolectric.buildActivity(TasteBudMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(RuntimeEnvironment.getApplication(), TasteBudMainActivity.class.getName())).setup();
        return controller.get();
    }

    /** Signs in on the sign-in screen (opened from Offers unless it shows); the user has already read the server's welcome message, so no overlay covers the screens. */
    private static void fillSignIn(TasteBudMainActivity activity, JSONObject user) throws Exception {
        // Marking message 1 as read on the server keeps the welcome overlay from covering the
        // screens the test clicks.
        api("GET", "/messages/1/read", null, user.getString("token"));
        Jobs.signIn(activity, user.getString("email"), "secret12");
        assertTrue(Jobs.waitFor(() -> ((AzulApp) activity.getApplication()).isLoggedIn(), 10000));
    }

    /** Waits for the condition while the app's clock runs, a second at a time, so its timers fire. */
    private static boolean waitWhileTimePasses(Callable<Boolean> condition, long millis) {
        return Jobs.waitFor(() -> {
            // Each check first advances the main looper by one simulated second, which runs any
            // timers due by then. The total time simulated thus depends on how often Jobs.waitFor
            // calls the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.call();
        }, millis);
    }

    /** Starts the app and signs the user in from the Offers screen. */
    private TasteBudMainActivity signIn(JSONObject user) throws Exception {
        controller = startTasteBud();
        TasteBudMainActivity activity = controller.get();
        fillSignIn(activity, user);
        // Sign-in counts as done only when the Offers screen shows and the signed-in menu, with
        // its transactions tab, has been built.
        assertTrue(Jobs.waitFor(() -> current(activity) instanceof TasteBudDealsFragment
                && activity.selectedBottomNav.getMenu().findItem(R.id.menu_transactions) != null, 10000));
        assertTrue(Jobs.idle());
        // The first-run welcome overlays were shown (and closed) on the way.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            assertTrue(Jobs.idle());
        }
        return activity;
    }

    /** More tab, then the named row; returns the screen it opens. */
    private static View openMore(TasteBudMainActivity activity, String row) {
        more(activity, row);
        // The More screen itself must be replaced, and the new fragment's view must exist, before
        // the view is returned.
        assertTrue(Jobs.waitFor(() -> !(current(activity) instanceof TasteBudMoreFragment) && current(activity).getView() != null, 5000));
        return current(activity).getView();
    }

    /** The invite dialog the Offers screen shows for a party link. */
    private static void answerInvite(TasteBudMainActivity activity, String question, int button) {
        boolean asked = Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        // On failure the message is the text of whichever dialog is showing, or "no dialog", which
        // tells a wrong question apart from a missing dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null ? "no dialog"
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), asked);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    /** The host starts a party; its invite message carries the link, which opens the app as lanmeno://. */
    private static String partyLink(JSONObject host, String restaurantId) throws Exception {
        String message = api("POST", "/parties", new JSONObject().put("party", new JSONObject().put("RestaurantId", restaurantId)
                .put("name", "Party")), host.getString("token")).getJSONObject("results").getString("invite_message");
        return "lanmeno://party" + message.substring(message.indexOf('?'));
    }

    private static void applyCode(JSONObject user, String code) throws Exception {
        api("POST", "/v2/promo_codes/apply", new JSONObject().put("promo_code", code), user.getString("token"));
    }

    /** The card network reports a payment with the user's linked card. */
    private static void swipe(JSONObject user, String merchant, int cents) throws Exception {
        // Sent with no token and no tax; the amount is in cents and is charged to the linked card
        // ending 1881 that newUser sets up.
        api("POST", "/visa/transactions", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "1881")
                .put("visa_merchant_id", merchant).put("amount", cents), null);
    }
}
