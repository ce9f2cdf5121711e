/*
 * Exercises the account flows of the TasteBud main screen and of the two separate login screens:
 * sign-in, sign-up with a city and referral code, password reset, sign-out, profile editing,
 * Advanced settings and Facebook sign-in. Each test fills fields and clicks through helpers
 * inherited from Jobs, then polls toasts, the current fragment, the bottom navigation or the
 * backend, which it reads through authenticate() and api(). Accounts that get changed are created
 * fresh in each test, through newUser() or with nanoTime-based emails, so repeated runs do not
 * collide; the fixed DEMO account is only signed in or sent a reset. Facebook flows take their id
 * from a system property set before the screen starts. Timed behaviour, such as the 30-second
 * discount poll, is reached by advancing the main looper.
 */
package com.lanmeno.android;

import android.app.Activity;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.activities.MealPlanLoginActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudAboutFragment;
import com.lanmeno.android.fragments.TasteBudAdvancedFragment;
import com.lanmeno.android.fragments.TasteBudPrivacyFragment;
import com.lanmeno.android.fragments.TasteBudProfileFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudSignUpFragment;
import com.lanmeno.android.fragments.TasteBudTOSFragment;
import com.lanmeno.android.fragments.TasteBudVisaExpressFragment;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TasteBud sign-in, sign-up, password reset, sign-out, profile, city; LoginActivity and MealPlanLoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class TasteBudAccountTest extends Jobs {

    /**
     * A fixed account whose password is known; tests only sign it in or ask for a reset, so its
     * state stays stable.
     */
    private static final String DEMO = "demo@tastebud.example";

    // ---- TasteBud (launcher) jobs ----

    @Test
    public void signInWithEmailLandsOnOffersWithGreetingAndCredit() throws Exception {
        // Starts on the logged-out offers screen.
        TasteBudMainActivity a = start();
        signIn(a, DEMO, "demo1234");
        // Success shows both as a toast naming the user and as a return to the offers fragment.
        assertTrue(Jobs.waitFor(() -> toastIs("Hello Dana, you have successfully logged in!") && current(a) == a.newBrowseDealsFragment, 10000));
        // The invite item exists only in the signed-in bottom menu, so its presence shows the menu
        // was switched.
        assertTrue(Jobs.waitFor(() -> a.selectedBottomNav.getMenu().findItem(R.id.menu_invite) != null, 5000));
        // Credit is stored in cents and shown with two decimals and a trailing space: for example
        // 500 becomes "$5.00 ".
        assertEquals(String.format("$%.02f ", authenticate(DEMO, "demo1234").getInt("azul_credit") / 100D),
                a.newBrowseDealsFragment.bt_right.getText().toString());
    }

    @Test
    public void signUpWithCityAndReferralCodeGoesOnToVisaThenShowsTheCodeMessage() throws Exception {
        // Another account's referral code, so the sign-up below uses a code that is valid.
        String friendsCode = newUser("Ana", null).getString("referral_code");
        TasteBudMainActivity a = start();
        String email = signUp(a, "Columbus - Ohio", friendsCode);
        // A successful sign-up goes on to the card-linking screen rather than back to offers.
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudVisaExpressFragment, 10000));
        assertTrue(Jobs.texts(a.getWindow().getDecorView()).contains("Link a Visa Card"));
        // The city picked on the form is saved as its backend id, "6" for this city.
        assertEquals("6", authenticate(email, "secret1").getString("UniversityId"));

        // Clears the overlays started earlier so overlayTitle reads the one the poll starts.
        drainStarted(a);
        a.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        // The referral credits the new account $5.00, which shows once the offers screen has
        // loaded the profile.
        assertTrue(Jobs.waitFor(() -> "$5.00 ".contentEquals(a.newBrowseDealsFragment.bt_right.getText()), 10000));
        // The offers screen polls its discounts every 30 s; the poll shows the queued message.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // A valid code produces the "Woo hoo!" overlay; an invalid one produces "Oops" instead
        // (see the test for invalid codes).
        assertEquals("Woo hoo!", overlayTitle(a));
    }

    @Test
    public void resetPasswordFromSignIn() {
        TasteBudMainActivity a = start();
        openSignIn(a);
        field(a, R.id.et_login_email).setText(DEMO);
        // Reset uses the email typed in the sign-in form and asks for confirmation before sending.
        view(a, R.id.tv_login_forgot_password).performClick();
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("An email has been sent to " + DEMO + " with instructions for how to change your password"), 5000));
    }

    @Test
    public void signOutFromMoreReturnsToLoggedOutOffers() throws Exception {
        TasteBudMainActivity a = start();
        signedIn(a, newUser("Olga", null).getString("email"), "secret12");
        // Opens the Sign Out question from the More list.
        more(a, "Sign Out");
        // Closing the question with back lets Sign Out ask again.
        alert().cancel();
        idle();
        ListView rows = (ListView) view(a, R.id.lv_more);
        // Finds the row by its title instead of by position, since the row order depends on the
        // menu contents.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem) rows.getAdapter().getItem(i)).getTitle().equals("Sign Out")) {
                shadowOf(rows).performItemClick(i);
            }
        }
        assertTrue(alert() != null);
        // Confirming is what actually signs out.
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("You are logged out") && current(a) == a.newBrowseDealsFragment, 10000));
        assertFalse(a.application.isLoggedIn());
        // The signed-out device searches with the anonymous id the backend gave it.
        assertTrue(Memory.getInstance(a).getTempUserId() > 0);
        assertEquals(R.id.navigation_loggged_out, a.selectedBottomNav.getId());
        // The offers screen's right button switches back to "Sign In" when no one is signed in.
        assertEquals("Sign In", a.newBrowseDealsFragment.bt_right.getText().toString());
    }

    @Test
    public void editProfileAndPushThenSignOutThere() throws Exception {
        String email = newUser("Pia", null).getString("email");
        TasteBudMainActivity a = start();
        signedIn(a, email, "secret12");
        more(a, "Profile");
        // The profile is identified by the action bar's custom title, since it is polled until the
        // title reads Profile.
        assertTrue(Jobs.waitFor(() -> "Profile".contentEquals(((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText()), 5000));
        TextView edit = (TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.bt_right);
        // The same button toggles between edit and save: the first click makes the fields editable
        // and changes its label to Done.
        edit.performClick();
        assertEquals("Done", edit.getText().toString());
        field(a, R.id.editTextPhone).setText("5125550100");
        ((CheckBox) view(a, R.id.checkBox)).setChecked(false);
        // The second click saves the edited fields to the backend.
        edit.performClick();
        assertTrue(Jobs.waitFor(() -> toastIs("Your profile was updated"), 5000));
        JSONObject saved = authenticate(email, "secret12");
        assertEquals("5125550100", saved.getString("phone_number"));
        // Unchecking the box saves push_enabled as 0.
        assertEquals(0, saved.getInt("push_enabled"));

        // Tapping the location row opens the system location settings exactly once.
        assertEquals(1, Jobs.locationSettingsOpenedBy(a, () -> tap(view(a, R.id.location_container))));

        // Sign-out is also offered on the profile and, once confirmed, leads to the same
        // logged-out offers.
        tap(view(a, R.id.sign_out_container1));
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("You are logged out") && current(a) == a.newBrowseDealsFragment, 10000));
        assertEquals(R.id.navigation_loggged_out, a.selectedBottomNav.getId());
    }

    @Test
    public void aboutOpensTermsAndPrivacyPages() throws Exception {
        TasteBudMainActivity a = start();
        signedIn(a, newUser("Abe", null).getString("email"), "secret12");
        more(a, "About");
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudAboutFragment, 5000));
        // The terms row opens a WebView page; the check is on the last URL it loaded.
        tap(view(a, R.id.terms_container));
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudTOSFragment, 5000));
        assertEquals("https://www.company-site.example/terms", shadowOf((WebView) view(a, R.id.wv_tos_text)).getLastLoadedUrl());
        // About is opened again because the terms page replaced it in the content frame.
        more(a, "About");
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudAboutFragment, 5000));
        tap(view(a, R.id.privacy_container));
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudPrivacyFragment, 5000));
        assertEquals("https://www.app.example/privacy", shadowOf((WebView) view(a, R.id.wv_privacy_text)).getLastLoadedUrl());
    }

    @Test
    public void changeCityInAdvancedSettings() throws Exception {
        // Advanced shows in the profile after three purchases, which the card network reports.
        JSONObject user = newUser("Ada", null);
        // One enrolled card, then three reported purchases on it, meets the three-purchase rule
        // that shows Advanced in the profile.
        api("POST", "/visa/enrollments", "{\"UserId\":" + user.getInt("id") + ",\"last_four\":\"1111\"}", null);
        for (int i = 0; i < 3; i++) {
            api("POST", "/visa/transactions", "{\"UserId\":" + user.getInt("id") + ",\"last_four\":\"1111\",\"visa_merchant_id\":\"VM-101\",\"amount\":1500,\"tax\":100}", null);
        }
        TasteBudMainActivity a = start();
        signedIn(a, user.getString("email"), "secret12");
        // The profile must have counted all three purchases before it is opened, or the Advanced
        // row is hidden.
        assertTrue(Jobs.waitFor(() -> a.application.getPurchases() == 3, 5000));
        more(a, "Profile");
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudProfileFragment, 5000));
        // The row around the label opens Advanced too.
        view(a, R.id.advanced_container).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudAdvancedFragment, 5000));
        back(a);
        tap(view(a, R.id.textViewAdvanced));
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudAdvancedFragment, 5000));
        // The screen fetches the cities as it opens; a picker opened before they arrive is empty.
        assertTrue(Jobs.waitFor(() -> !((List<?>) Jobs.get(current(a), "universities")).isEmpty(), 5000));
        tap(view(a, R.id.school_container));
        // Picks the city by its text in the open list dialog.
        pick("Boulder - Colorado");
        assertEquals("Boulder - Colorado", ((TextView) view(a, R.id.textViewSchool)).getText().toString());
        // The change is saved to the backend as that city's id, "7" for this city.
        assertTrue(Jobs.waitFor(() -> "7".equals(authenticate(user.getString("email"), "secret12").getString("UniversityId")), 5000));
    }

    @Test
    public void enableLocationOpensTheLocationSettingsOnce() {
        // Location is turned off before start so the screen offers an Enable Location choice.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        TasteBudMainActivity a = start();
        // The Enable Location choice opens the location settings exactly once.
        assertEquals(1, Jobs.locationSettingsOpenedBy(a, () -> pick("Enable Location")));
    }

    @Test
    public void facebookSignInRegistersAnUnknownUserThenSignsTheSameUserInAgain() throws Exception {
        // A different id on each run makes the first sign-in meet an unknown Facebook user, who is
        // then registered.
        String facebookId = "" + (100000L + System.nanoTime() % 1000000000L);
        System.setProperty("facebook.id", facebookId);
        TasteBudMainActivity a = start();
        facebookSignIn(a);
        // The backend finds the registered account by its Facebook id, and the app must hold that
        // same user.
        int userId = api("POST", "/authenticate", "{\"user\":{\"facebook_id\":\"" + facebookId + "\"}}", null)
                .getJSONObject("results").getJSONObject("user").getInt("id");
        assertEquals(userId, a.application.getCurrentUser().getUserId());
        more(a, "Sign Out");
        confirm();
        assertTrue(Jobs.waitFor(() -> !a.application.isLoggedIn(), 10000));
        // The second Facebook sign-in with the same id must reach the same account rather than
        // register a new one.
        facebookSignIn(a);
        assertEquals(userId, a.application.getCurrentUser().getUserId());
    }

    // ---- Rules and error paths the TasteBud jobs rest on ----

    @Test
    public void signInRefusesWrongPasswordAndIncompleteForms() {
        TasteBudMainActivity a = start();
        // A wrong password leaves the user on the sign-in fragment and signed out.
        signIn(a, DEMO, "wrong-password");
        assertTrue(Jobs.waitFor(() -> toastIs("Invalid email or password"), 5000));
        assertTrue(current(a) instanceof TasteBudSignInFragment);
        assertFalse(a.application.isLoggedIn());

        field(a, R.id.et_login_password).setText("");
        view(a, R.id.b_login_login_button).performClick();
        // Empty fields are refused at once, without a request, so the toast can be read directly.
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());

        // An address without a dot after the @ is refused as invalid before any request.
        field(a, R.id.et_login_email).setText("dana@tastebud");
        field(a, R.id.et_login_password).setText("demo1234");
        view(a, R.id.b_login_login_button).performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        field(a, R.id.et_login_email).setText("");
        // Reset with an empty email is refused before any confirmation.
        view(a, R.id.tv_login_forgot_password).performClick();
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
        assertFalse(a.application.isLoggedIn());
    }

    @Test
    public void signUpWithAnInvalidReferralCodeShowsTheOopsMessage() {
        TasteBudMainActivity a = start();
        // An unknown code does not stop sign-up; the new account still reaches card linking.
        signUp(a, "Austin - Texas", "NOPE99");
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudVisaExpressFragment, 10000));
        drainStarted(a);
        a.selectedBottomNav.findViewById(R.id.menu_offers).performClick();
        // Advancing 30 s runs the discount poll, which shows the queued message for the bad code.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Oops", overlayTitle(a));
        // No referral credit is given, so the balance shows $0.00.
        assertEquals("$0.00 ", a.newBrowseDealsFragment.bt_right.getText().toString());
    }

    // ---- LoginActivity (started by the Azul buy flow) ----

    @Test
    public void loginActivitySignsInAndReturnsOk() {
        // setup() takes the screen through create, start and resume before its fields are used.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(DEMO);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("demo1234");
        login.findViewById(R.id.b_login_login_button).performClick();
        // The screen finishes itself after sign-in, with RESULT_OK for the screen that started it.
        assertTrue(Jobs.waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Hello Dana, you have successfully logged in!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginActivityRegistersThenGoesOnAsItsLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button turns the same screen into a sign-up form; the login button below
        // then submits it.
        login.findViewById(R.id.b_login_register_button).performClick();
        String email = "lee" + System.nanoTime() + "@students.example";
        ((EditText) login.findViewById(R.id.et_login_first_name)).setText("Lee");
        ((EditText) login.findViewById(R.id.et_login_last_name)).setText("Park");
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Hello Lee, you have successfully logged in!", ShadowToast.getTextOfLatestToast());
        // The submitted first name is saved on the new account.
        assertEquals("Lee", authenticate(email, "secret1").getString("firstname"));
    }

    @Test
    public void loginActivityResetsPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(DEMO);
        // Reset here also asks for confirmation before it sends the email.
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("An email has been sent to " + DEMO + " with instructions for how to change your password"), 5000));
    }

    // ---- MealPlanLoginActivity (launcher entry) ----

    @Test
    public void mealPlanLoginSignsIn() {
        MealPlanLoginActivity login = Robolectric.buildActivity(MealPlanLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(DEMO);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("demo1234");
        login.findViewById(R.id.b_login_login_button).performClick();
        // Like LoginActivity, this screen finishes with RESULT_OK once signed in.
        assertTrue(Jobs.waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Hello Dana, you have successfully logged in!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mealPlanLoginRegistersWithACity() throws Exception {
        MealPlanLoginActivity login = Robolectric.buildActivity(MealPlanLoginActivity.class).setup().get();
        // Switches to the sign-up form, whose city field fills once the backend's list arrives.
        login.findViewById(R.id.b_goto_signup).performClick();
        TextView city = (TextView) login.findViewById(R.id.signup_university);
        assertTrue(Jobs.waitFor(() -> city.getText().length() > 0, 5000));
        // Tapping the city field opens exactly one picker dialog.
        assertEquals(1, Jobs.dialogsShownBy(() -> tap(city)));
        pick("Gainesville - Florida");
        String email = "mia" + System.nanoTime() + "@students.example";
        ((EditText) login.findViewById(R.id.et_login_first_name)).setText("Mia");
        ((EditText) login.findViewById(R.id.et_login_last_name)).setText("Cruz");
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.button).performClick();
        assertTrue(Jobs.waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The picked city is saved as its backend id, "3" for this city.
        assertEquals("3", authenticate(email, "secret1").getString("UniversityId"));
    }

    @Test
    public void mealPlanLoginFacebookRegistersAnUnknownUserThenSignsTheSameUserInAgain() throws Exception {
        // A fresh Facebook id, so this sign-in registers a new user.
        String facebookId = "" + (100000L + System.nanoTime() % 1000000000L);
        System.setProperty("facebook.id", facebookId);
        MealPlanLoginActivity login = Robolectric.buildActivity(MealPlanLoginActivity.class).setup().get();
        // An unknown user is registered in the city the screen holds: the first until one is picked.
        TextView city = (TextView) login.findViewById(R.id.signup_university);
        assertTrue(Jobs.waitFor(() -> city.getText().length() > 0, 5000));
        login.findViewById(R.id.b_login_facebook_login).performClick();
        assertTrue(Jobs.waitFor(login::isFinishing, 10000));
        JSONObject user = api("POST", "/authenticate", "{\"user\":{\"facebook_id\":\"" + facebookId + "\"}}", null)
                .getJSONObject("results").getJSONObject("user");
        // The new user's city is the one the field showed, because none was picked.
        assertEquals(city.getText().toString(), user.getString("University.name"));
        // A new screen instance signing in with the same Facebook id reaches the same user.
        MealPlanLoginActivity again = Robolectric.buildActivity(MealPlanLoginActivity.class).setup().get();
        again.findViewById(R.id.b_login_facebook_login).performClick();
        assertTrue(Jobs.waitFor(again::isFinishing, 10000));
        assertEquals("Hello Sam, you have successfully logged in!", ShadowToast.getTextOfLatestToast());
        assertEquals(user.getInt("id"), again.application.getCurrentUser().getUserId());
    }

    @Test
    public void mealPlanLoginResetsPassword() {
        MealPlanLoginActivity login = Robolectric.buildActivity(MealPlanLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(DEMO);
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        confirm();
        assertTrue(Jobs.waitFor(() -> toastIs("An email has been sent to " + DEMO + " with instructions for how to change your password"), 5000));
    }

    // ---- helpers ----

    private static TasteBudMainActivity start() {
        // Starts the launcher screen and returns the activity; the controller is not kept, so
        // these tests do not drive lifecycle steps.
        return startTasteBud().get();
    }

    private static EditText field(TasteBudMainActivity a, int id) {
        return (EditText) view(a, id);
    }

    private static void facebookSignIn(TasteBudMainActivity a) {
        openSignIn(a);
        // The field the user is on (Robolectric keeps the activity's focus apart).
        shadowOf(a).setCurrentFocus(field(a, R.id.et_login_email));
        view(a, R.id.b_login_facebook_login).performClick();
        // Also waits until the account's server messages are marked read, so later steps are not
        // interrupted by the message.
        assertTrue(Jobs.waitFor(() -> toastIs("Hello Sam, you have successfully logged in!") && current(a) == a.newBrowseDealsFragment
                && messagesRead(a), 10000));
    }

    /**
     * Signs a new account in and waits until the offers have loaded its profile and then its server
     * messages: the unread one is shown and marked read on the backend.
     */
    private static void signedIn(TasteBudMainActivity a, String email, String password) {
        // Signs in through the form, then waits for the signed-in offers.
        Jobs.signIn(a, email, password);
        assertTrue(Jobs.waitFor(() -> a.application.isLoggedIn() && current(a) == a.newBrowseDealsFragment, 10000));
        // The unread server message must be handled first, or its popup could cover later taps.
        assertTrue(Jobs.waitFor(() -> messagesRead(a), 10000));
    }

    /** The offers have loaded the account's server messages: the unread one was shown and marked read on the backend. */
    private static boolean messagesRead(TasteBudMainActivity a) throws Exception {
        // True when no message in the response is unread; an account with no messages also counts
        // as read.
        return !api("GET", "/messages", null, a.application.getAuthToken()).toString().contains("\"read\":0");
    }

    /** Sign In, then its "New user? Sign up", then the form; returns the new account's email. */
    private static String signUp(TasteBudMainActivity a, String city, String code) {
        openSignIn(a);
        // On the sign-in fragment this button leads to the sign-up form.
        view(a, R.id.b_login_cancel).performClick();
        assertTrue(Jobs.waitFor(() -> current(a) instanceof TasteBudSignUpFragment, 5000));
        final TextView cityBox = (TextView) view(a, R.id.signup_university);
        // The city field fills only after the backend's city list arrives, and the picker opened
        // before that would be empty.
        assertTrue(Jobs.waitFor(() -> cityBox.getText().length() > 0, 5000));
        assertEquals(1, Jobs.dialogsShownBy(() -> tap(cityBox)));
        pick(city);
        // The nanoTime-based address is new on each run, so sign-up never meets an existing
        // account.
        String email = "sam" + System.nanoTime() + "@students.example";
        field(a, R.id.et_login_first_name).setText("Sam");
        field(a, R.id.et_login_last_name).setText("Lee");
        field(a, R.id.et_login_email).setText(email);
        field(a, R.id.et_login_password).setText("secret1");
        // The referral code goes in the promo field; the caller decides whether it is valid.
        field(a, R.id.tv_promocode).setText(code);
        view(a, R.id.button).performClick();
        return email;
    }

    private static void drainStarted(Activity a) {
        // Pops started activities until none remain; the loop body is empty on purpose.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // earlier overlays
        }
    }

    /** The title of the message overlay (G5G5TutorialActivity) the screen starts next. */
    private static String overlayTitle(Activity a) {
        // started() returns the intent that started the overlay; building the overlay with that
        // intent shows the title it was given.
        Activity overlay = Robolectric.buildActivity(G5G5TutorialActivity.class, started(a, G5G5TutorialActivity.class)).setup().get();
        return ((TextView) overlay.findViewById(R.id.header)).getText().toString();
    }

    private static JSONObject authenticate(String email, String password) throws Exception {
        // Signs in through the API with the given credentials and returns the user object, which
        // the tests read saved fields from.
        return api("POST", "/authenticate", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}", null)
                .getJSONObject("results").getJSONObject("user");
    }
}
