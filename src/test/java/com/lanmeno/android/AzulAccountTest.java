/*
 * Drives AzulMainActivity under Robolectric as a user would, through the drawer, taps, typed
 * fields and dialog buttons. Each test builds the activity with start(), which keeps its
 * controller so lifecycle steps can be replayed. The test then checks toasts, dialogs, drawer
 * titles, the current fragment and the URL a WebView last loaded. Accounts, payments, card
 * enrollments, parties and the referral switch are set up directly through the inherited api and
 * newUser helpers, and some results are read back the same way. settle runs queued app work and
 * advances the main looper between steps. The nested Contacts provider answers contacts queries in
 * the tests that register it.
 */
package com.lanmeno.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.fragments.NewBrowseDealsFragment;
import com.lanmeno.android.fragments.TransactionFragment;
import com.lanmeno.android.fragments.VisaCardsFragment;
import com.lanmeno.android.fragments.VisaExpressFragment;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Azul app's account screens, each job run from AzulMainActivity's start: sign-in, sign-up
 * and log-out, settings, help, promotions, free meals, the meal plan and Visa cards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AzulAccountTest extends Jobs {

    /**
     * An existing account that is not made by newUser; the tests sign in to it with a fixed
     * password.
     */
    private static final String DEMO = "demo@tastebud.example";
    /**
     * The drawer's items when nobody is signed in. Tests compare against it after start and again
     * after log-out to show that the session is gone.
     */
    private static final List<String> LOGGED_OUT = Arrays.asList("Log In/Sign Up", "How It Works", "Feedback");

    @Test
    public void logInAndLogOut() throws Exception {
        // A fresh account each run; as every signIn call here shows, its password is "secret12".
        JSONObject user = newUser("Pat", null);
        AzulMainActivity a = start();
        assertEquals(LOGGED_OUT, drawerTitles(a));

        // signIn returns once any new toast appears, so the welcome text can be read right away.
        signIn(a, user.getString("email"), "secret12");
        assertEquals("Hello Pat, you have successfully logged in!", ShadowToast.getTextOfLatestToast());
        assertTrue(current(a) instanceof NewBrowseDealsFragment);

        drawer(a, "Settings");
        // Signing out asks for confirmation, which confirm() accepts.
        view(a, R.id.sign_out_container1).performClick();
        confirm();
        // The log-out toast follows a request, so the test polls for it instead of reading the
        // latest toast at once.
        assertTrue(Jobs.waitFor(() -> toastIs("You are logged out"), 5000));
        assertTrue(current(a) instanceof NewBrowseDealsFragment);
        assertEquals(LOGGED_OUT, drawerTitles(a));
    }

    @Test
    public void signUpWithTheProfileNameThenEnrollAVisaCard() {
        // Registers the Contacts provider under the contacts authority. The sign-up form can then
        // read the phone owner's profile row from it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        AzulMainActivity a = start();
        drawer(a, "Log In/Sign Up");
        view(a, R.id.b_login_cancel).performClick();
        // The city field is filled in asynchronously, so the test waits for the default before
        // tapping it.
        assertTrue(Jobs.waitFor(() -> text(a, R.id.signup_university).equals("Austin - Texas"), 5000));
        // dialogsShownBy counts the dialogs that the tap opens; exactly one picker is expected.
        assertEquals(1, Jobs.dialogsShownBy(() -> tap(view(a, R.id.signup_university))));
        pick("Austin - Texas");
        // The name fields come from the provider's profile row ("Pat Owner" / "Owner, Pat"), split
        // into first and last name.
        assertEquals("Pat", text(a, R.id.et_login_first_name));
        assertEquals("Owner", text(a, R.id.et_login_last_name));

        // nanoTime keeps the address unique, since the backend keeps every account made earlier in
        // the run.
        fill(a, R.id.et_login_email, "sam" + System.nanoTime() + "@example.com");
        fill(a, R.id.et_login_password, "secret12");
        view(a, R.id.button).performClick();
        // A successful sign-up leads straight to card enrollment.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof VisaExpressFragment, 5000));
        int id = app(a).getCurrentUser().getUserId();
        // The enrollment page's query carries the id of the new user, read from AzulApp's current
        // user.
        assertEquals("https://enrollment.example/visa_enrollment?user_id=" + id, loadedUrl(a, R.id.wv_privacy_text));
        assertTrue(drawerTitles(a).contains("Settings"));
    }

    @Test
    public void editTheProfileAndChangeTheCity() throws Exception {
        JSONObject user = newUser("Pat", null);
        // Settings offers "Advanced" from the third purchase on.
        for (int i = 0; i < 3; i++) {
            // Three payments reach the purchase count at which Settings shows "Advanced".
            pay(user);
        }
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        // The purchase count reaches the app after sign-in, so the test waits for all three.
        assertTrue(Jobs.waitFor(() -> app(a).getPurchases() == 3, 5000));
        drawer(a, "Settings");
        assertTrue(view(a, R.id.textViewAdvanced).isShown());
        // The same menu item is clicked twice: the first click opens the profile for editing and
        // the second saves the typed phone number.
        shadowOf(a).clickMenuItem(R.id.mi_main_edit);
        fill(a, R.id.editTextPhone, "512-555-0199");
        shadowOf(a).clickMenuItem(R.id.mi_main_edit);
        assertTrue(Jobs.waitFor(() -> toastIs("Your profile was updated"), 5000));
        // locationSettingsOpenedBy counts the location-settings screens opened by the tap; exactly
        // one is expected.
        assertEquals(1, Jobs.locationSettingsOpenedBy(a, () -> tap(view(a, R.id.location_container))));

        tap(view(a, R.id.textViewAdvanced));
        assertEquals("Austin - Texas", text(a, R.id.textViewSchool));
        tap(view(a, R.id.school_container));
        pick("Boulder - Colorado");
        assertEquals("Boulder - Colorado", text(a, R.id.textViewSchool));
        // The city change is saved by a request, so the test polls the backend profile until its
        // UniversityId reads 7.
        assertTrue(Jobs.waitFor(() -> api("GET", "/users", null, token(a)).getJSONObject("results")
                .getString("UniversityId").equals("7"), 5000));
        assertEquals("512-555-0199", api("GET", "/users", null, token(a)).getJSONObject("results").getString("phone_number"));

        tap(view(a, R.id.terms_container));
        assertEquals("https://www.terms-site.example/terms", loadedUrl(a, R.id.wv_tos_text));
        // Goes back from the terms page to Settings so the privacy row can be tapped.
        back(a);
        tap(view(a, R.id.privacy_container));
        assertEquals("https://www.app-site.example/privacy", loadedUrl(a, R.id.wv_privacy_text));
    }

    @Test
    public void enableLocationOpensTheLocationSettingsOnce() {
        // Turns location off before start, which makes the app offer the "Enable Location" choice
        // that the test then picks.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        AzulMainActivity a = start();
        assertEquals(1, Jobs.locationSettingsOpenedBy(a, () -> pick("Enable Location")));
    }

    @Test
    public void helpAndFeedback() {
        AzulMainActivity a = start();
        drawer(a, "How It Works");
        assertEquals("https://students.promo-app.example/MobileFAQ", loadedUrl(a, R.id.wv_how_it_works_text));
        back(a);

        drawer(a, "Feedback");
        assertEquals("https://help-pages.example/mfaq", loadedUrl(a, R.id.wv_feedback_text));
        view(a, R.id.bt_feedback).performClick();
        // The feedback button starts a chooser; the email intent travels inside it as
        // EXTRA_INTENT.
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a SENDTO URI, the scheme-specific part is the recipient address.
        assertEquals("feedback@dealsapp.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void applyAPromoCode() throws Exception {
        JSONObject user = newUser("Pat", null);
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        drawer(a, "Promotions");
        fill(a, R.id.editText, "WELCOME5");
        view(a, R.id.button).performClick();
        assertTrue(Jobs.waitFor(() -> toastIs("We found your promo code. Enjoy your $5.00 of free credit!"), 5000));
        // The credit is stored in cents: the toast's $5.00 shows up as 500.
        assertEquals(500, api("GET", "/users", null, token(a)).getJSONObject("results").getInt("azul_credit"));
    }

    @Test
    public void promoCodesTheServerRefusesAreExplained() throws Exception {
        JSONObject user = newUser("Pat", null);
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        drawer(a, "Promotions");
        // An empty field is refused on the device, so its toast can be read without waiting.
        view(a, R.id.button).performClick();
        assertEquals("Please enter a code!", ShadowToast.getTextOfLatestToast());
        fill(a, R.id.editText, "SPRING10");
        view(a, R.id.button).performClick();
        // Waits until the server's answer replaces the local toast, then reads the reason it gave.
        assertTrue(Jobs.waitFor(() -> !toastIs("Please enter a code!"), 5000));
        assertEquals("This code has expired.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeMealsInvitesFriendsFromTheContacts() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        AzulMainActivity a = start();
        signIn(a, DEMO, "demo1234");
        drawer(a, "Free Meals");
        // The referral code arrives by request, so the test waits for it.
        assertTrue(Jobs.waitFor(() -> text(a, R.id.refer_code_text).equals("DANA5"), 5000));

        view(a, R.id.email_btn).performClick();
        settle();
        ExpandableListView contacts = (ExpandableListView) view(a, R.id.expandableListView);
        // The provider returns three rows for two names (Ann Lee has both an email and a phone),
        // so two groups are expected.
        assertTrue(Jobs.waitFor(() -> contacts.getExpandableListAdapter() != null
                && contacts.getExpandableListAdapter().getGroupCount() == 2, 5000));
        assertEquals("Ann Lee", contacts.getExpandableListAdapter().getGroup(0));
        // The search box filters the names; deleting letters widens the list again.
        SearchView search = (SearchView) view(a, R.id.searchView);
        // "ann" matches only Ann Lee; "a" also matches Bob Ray, so shortening the query brings
        // back both groups.
        search.setQuery("ann", false);
        assertEquals(1, contacts.getExpandableListAdapter().getGroupCount());
        search.setQuery("a", false);
        assertEquals(2, contacts.getExpandableListAdapter().getGroupCount());
        // Selects group 0, Ann Lee, as the only invitee; the success dialog then counts one
        // friend.
        contacts.performItemClick(null, 0, 0);
        shadowOf(a).clickMenuItem(R.id.mi_main_send);
        assertTrue(Jobs.waitFor(() -> dialogTexts().contains("Invitations sent to 1 friend!"), 5000));
        // The backend's record of received invites must include Ann's address.
        assertTrue(api("GET", "/received/friend_invites", null, null).toString().contains("ann@example.com"));
    }

    @Test
    public void askForAMealPlan() throws Exception {
        AzulMainActivity a = start();
        signIn(a, DEMO, "demo1234");
        drawer(a, "Meal Plan");
        view(a, R.id.button).performClick();
        // Lets the meal-plan form open before its relationship field is tapped.
        settle();
        tap(view(a, R.id.tv_relationship));
        pick("Grandma");
        String email = "grandma" + System.nanoTime() + "@example.com";
        fill(a, R.id.et_email, email);
        view(a, R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(() -> dialogTexts().contains("Your invite has been sent!"), 5000));
        // Closing the success dialog returns to the deals screen.
        confirm();
        assertTrue(current(a) instanceof NewBrowseDealsFragment);
        String invites = api("GET", "/received/meal_plan_invites", null, null).toString();
        assertTrue(invites.contains(email) && invites.contains("Grandma"));
    }

    @Test
    public void linkAndRemoveAVisaCard() throws Exception {
        JSONObject user = newUser("Pat", null);
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        drawer(a, "Payment");
        // A new account has no linked cards, so the empty-list label appears once the list has
        // loaded.
        assertTrue(Jobs.waitFor(() -> view(a, R.id.tv_no_cards).getVisibility() == View.VISIBLE, 5000));

        view(a, R.id.bt_add_card).performClick();
        settle();
        // The add button opens the enrollment page for this user's id.
        assertEquals("https://enrollment.example/visa_enrollment?user_id=" + user.getInt("id"), loadedUrl(a, R.id.wv_privacy_text));
        // The enrollment page is Visa's: the card network reports the new card to the backend.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "1881"), null);
        // The enrollment screen polls the linked cards every few seconds, then goes back.
        assertTrue(Jobs.waitFor(() -> {
            // Advances the main looper's clock by 500 ms on each check, so the enrollment screen's
            // timed polling for linked cards runs until it goes back.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return current(a) instanceof VisaCardsFragment;
        }, 10000));
        ListView cards = (ListView) view(a, R.id.lv_visa_cards);
        assertTrue(Jobs.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1, 5000));
        // The screen's texts in order: the masked card, the consent entry and the add button.
        assertEquals(Arrays.asList("*1881", "Card-linked offers consent", "Add Card"), Jobs.texts(current(a).getView()));

        // Builds a fresh row view from the adapter to reach that row's delete button.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.ib_delete).performClick();
        confirm();
        assertTrue(Jobs.waitFor(() -> view(a, R.id.tv_no_cards).getVisibility() == View.VISIBLE, 5000));
        assertEquals(0, ((ListView) view(a, R.id.lv_visa_cards)).getAdapter().getCount());
    }

    @Test
    public void consentToCardLinkedOffers() throws Exception {
        JSONObject user = newUser("Pat", null);
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        drawer(a, "Payment");
        view(a, R.id.bt_visa_consent).performClick();
        settle();
        // The confirm button stays disabled until the consent box (imageButton) is ticked.
        assertFalse(view(a, R.id.button2).isEnabled());
        view(a, R.id.imageButton).performClick();
        assertTrue(view(a, R.id.button2).isEnabled());
        view(a, R.id.button2).performClick();
        // Consenting returns to the deals screen with the fragment back stack emptied.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof NewBrowseDealsFragment
                && a.getFragmentManager().getBackStackEntryCount() == 0, 5000));
    }

    @Test
    public void freeMealsLeavesTheDrawerWhileTheReferralProgramIsOff() throws Exception {
        JSONObject user = newUser("Pat", null);
        // Turns the referral program off on the backend. The finally block turns it back on,
        // because the backend keeps this switch for the rest of the run.
        api("POST", "/g5g5_active", new JSONObject().put("status", false), null);
        try {
            AzulMainActivity a = start();
            signIn(a, user.getString("email"), "secret12");
            // With the program off, "Free Meals" is missing from the logged-in drawer.
            assertEquals(Arrays.asList("How It Works", "My Transactions", "Promotions", "Payment", "Meal Plan",
                    "Feedback", "Settings"), drawerTitles(a));
        } finally {
            api("POST", "/g5g5_active", new JSONObject().put("status", true), null);
        }
    }

    @Test
    public void howItWorksLeavesTheDrawerAfterThreePurchases() throws Exception {
        JSONObject user = newUser("Pat", null);
        // Two payments, one short of the count at which the drawer changes.
        pay(user);
        pay(user);
        AzulMainActivity a = start();
        signIn(a, user.getString("email"), "secret12");
        assertTrue(Jobs.waitFor(() -> app(a).getPurchases() == 2, 5000));
        // Below three purchases, "How It Works" heads the drawer.
        assertEquals("How It Works", drawerTitles(a).get(0));

        pay(user);
        // Back in the app later: the home screen counts the purchases again.
        controller.pause().stop().restart().start().resume();
        assertTrue(Jobs.waitFor(() -> app(a).getPurchases() == 3, 5000));
        // At three purchases "How It Works" is gone and "Free Meals" appears.
        assertEquals(Arrays.asList("My Transactions", "Free Meals", "Promotions", "Payment", "Meal Plan", "Feedback",
                "Settings"), drawerTitles(a));
    }

    @Test
    public void signInAndSignUpRejectBadInput() {
        AzulMainActivity a = start();
        // A wrong password keeps the user logged out, and the server's refusal appears as a toast.
        signIn(a, DEMO, "wrong-password");
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertEquals(LOGGED_OUT, drawerTitles(a));

        // Cancel on the login form opens the sign-up form.
        view(a, R.id.b_login_cancel).performClick();
        settle();
        fill(a, R.id.et_login_first_name, "Sam");
        fill(a, R.id.et_login_last_name, "New");
        // An address without "@" is refused before any request is made.
        fill(a, R.id.et_login_email, "sam.example.com");
        fill(a, R.id.et_login_password, "secret12");
        view(a, R.id.button).performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        fill(a, R.id.et_login_email, "sam@example.com");
        // Five characters is one short of the six-character minimum.
        fill(a, R.id.et_login_password, "12345");
        view(a, R.id.button).performClick();
        assertEquals("The password must be at least 6 characters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPartyInvitationIsAcceptedOnSigningIn() throws Exception {
        JSONObject leader = newUser("Pat", null);
        // The leader opens a party at restaurant 101; the returned party_id goes into the
        // invitation link.
        String party = api("POST", "/parties", new JSONObject().put("party", new JSONObject().put("RestaurantId", "101")),
                leader.getString("token")).getJSONObject("results").getString("party_id");
        JSONObject guest = newUser("Pat", null);
        // Gives the guest a linked card before the guest signs in.
        api("POST", "/visa/enrollments", new JSONObject().put("UserId", guest.getInt("id")).put("last_four", "7007"), null);
        // The guest opens the invitation link.
        String link = "lanmeno://party?p_id=" + party + "&u_id=" + leader.getInt("id") + "&u_name=Pat&r_code=" + leader.getString("referral_code");
        try {
            // Builds the activity with the link as its VIEW intent, and stores the controller as
            // start() would.
            controller = Robolectric.buildActivity(AzulMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
            AzulMainActivity a = controller.get();
            // The invitation dialog names the leader and the restaurant.
            assertTrue(Jobs.waitFor(() -> dialogTexts().contains("Pat invites you to a party at Guadalupe Taqueria!"), 5000));
            confirm();
            view(a, R.id.b_login_cancel).performClick();
            settle();
            fill(a, R.id.et_login_email, guest.getString("email"));
            fill(a, R.id.et_login_password, "secret12");
            view(a, R.id.b_login_login_button).performClick();
            // After sign-in the pending party is accepted and the transaction screen opens; 10 s
            // allows for the extra requests.
            assertTrue(Jobs.waitFor(() -> current(a) instanceof TransactionFragment, 10000));
            assertTrue(Jobs.waitFor(() -> Jobs.texts(current(a).getView()).contains("Pat (Organizer)"), 5000));
        } finally {
            // Clears the deep link held by the DataStore singleton so that later tests in the same
            // process don't see it.
            DataStore.getInstance().setPartyDeeplink(null);
        }
    }

    // ---- The app, driven as a user does ----

    private ActivityController<AzulMainActivity> controller;

    private AzulMainActivity start() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(AzulMainActivity.class).setup();
        settle();
        return controller.get();
    }

    private static void signIn(AzulMainActivity a, String email, String password) {
        drawer(a, "Log In/Sign Up");
        fill(a, R.id.et_login_email, email);
        fill(a, R.id.et_login_password, password);
        // Sign-in success and failure both end in a toast, so a rise in the toast count marks the
        // answer.
        int toasts = ShadowToast.shownToastCount();
        view(a, R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
        settle();
    }

    /** Types into a field, which then has the focus. */
    private static void fill(AzulMainActivity a, int id, String text) {
        EditText field = (EditText) view(a, id);
        field.requestFocus();
        // Makes the activity's current focus match the field, as a real tap would.
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    /** Lets the fragment animations and the app's requests finish. */
    private static void settle() {
        // Runs queued work, advances the main looper one second so animations finish, then runs
        // the work those posted.
        Jobs.idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Jobs.idle();
    }

    private static String loadedUrl(AzulMainActivity a, int webView) {
        // Robolectric's WebView shadow only records the URL; no page is fetched.
        return shadowOf((WebView) view(a, webView)).getLastLoadedUrl();
    }

    private static AzulApp app(AzulMainActivity a) {
        return (AzulApp) a.getApplication();
    }

    private static String token(AzulMainActivity a) {
        return app(a).getAuthToken();
    }

    // ---- The backend's other side: accounts made elsewhere, the card network ----

    /** A payment at a Visa merchant with the user's linked card (linked on the first payment). */
    private static void pay(JSONObject user) throws Exception {
        // The first payment enrolls card 7007 and marks the user JSON, so later payments skip
        // enrolling it again.
        if (!user.has("card")) {
            api("POST", "/visa/enrollments", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "7007"), null);
            user.put("card", "7007");
        }
        // A 1500 payment with 120 tax, made with the same last four digits so it matches the
        // enrolled card.
        api("POST", "/visa/transactions", new JSONObject().put("UserId", user.getInt("id")).put("last_four", "7007")
                .put("visa_merchant_id", "VM-101").put("amount", 1500).put("tax", 120), null);
    }

    /** The phone's contacts and its owner's profile card, as the Contacts provider answers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Profile URIs get the owner's display name and its alternate form; the sign-up form
            // takes the first and last name from this row.
            if (uri.getPath().startsWith("/profile")) {
                MatrixCursor profile = new MatrixCursor(new String[] {"display_name", "display_name_alt"});
                profile.addRow(new Object[] {"Pat Owner", "Owner, Pat"});
                return profile;
            }
            // Each data row has four values, so addRow needs the caller's projection to list
            // exactly four columns, in the order name, MIME type, value and a fourth column left
            // null.
            MatrixCursor data = new MatrixCursor(projection);
            data.addRow(new Object[] {"Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", null});
            data.addRow(new Object[] {"Ann Lee", Phone.CONTENT_ITEM_TYPE, "512-555-0101", null});
            data.addRow(new Object[] {"Bob Ray", Email.CONTENT_ITEM_TYPE, "bob@example.com", null});
            return data;
        }

        /**
         * The provider only answers queries: getType and insert return null, and delete and update
         * report zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
