package com.lanmeno.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.AuthenticateOperation;
import com.lanmeno.android.asyncTasks.ForgotPassOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.RegisterOperation;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.externals.AsteriskPasswordTransformation;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.User;
import com.parse.ParseInstallation;

import org.json.JSONException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides user and password fields to login and register new users
 * <p/>
 * Extends {@link android.app.Activity}
 * <p/>
 * Implements {@link com.lanmeno.android.asyncTasks.AuthenticateOperation.OnAuthenticateListener}
 * Implements {@link com.lanmeno.android.asyncTasks.RegisterOperation.OnRegisterListener}
 * Implements {@link com.lanmeno.android.asyncTasks.GetUserOperation.OnGetUserListener}
 * Implements {@link com.lanmeno.android.asyncTasks.ForgotPassOperation.OnForgotPassListener}
 */
public class LoginActivity extends Activity implements AuthenticateOperation.OnAuthenticateListener,
        RegisterOperation.OnRegisterListener, GetUserOperation.OnGetUserListener,
        ForgotPassOperation.OnForgotPassListener, GetCardsOperation.OnGetCardsListener {

    public AzulApp application;

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private Pattern emailPattern;
    /**
     * Replaced on every verifyFields() call. The compiled pattern itself is built once in
     * onCreate().
     */
    private Matcher emailMatcher;

    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout emailBoxLayout;
    private LinearLayout termsLayout;

    private EditText firstNameBox;
    private EditText lastNameBox;
    private EditText emailBox;
    private EditText passwordBox;

    private Button switchButton;
    private Button sendButton;
    private Button facebookButton;
    private Button cancelButton;
    private TextView forgotPassword;
    private TextView termsText;

    private HashMap<String, String> credentialsMap = new HashMap<String, String>();
    /**
     * false means login view. Only switchViews() changes it, and it decides which fields are
     * required and which request is sent.
     */
    private boolean registrationMode = false;

    private String lastLoginEmail;
    private String firstTimeRegisterEmail;
    private boolean cachedEmail;

    // Loading dialog and Facebook variables
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");
    private String fbAccessToken;
    private long fbUserId;
    private CallbackManager callbackManager;

    /**
     * Starts  log in activity and also assigns all widgets and buttons their constituent listeners.
     * Detects whether this is the first time a user has registered and defaults accordingly
     * <p/>
     * <p>Called on activity creation
     *
     * @param savedInstanceState bun containing saved activity states
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get application reference
        application = (AzulApp) getApplicationContext();

        // Compile the pattern used in email address verification
        emailPattern = Pattern.compile(EMAIL_PATTERN);

        // Assign layouts
        firstNameLayout = (LinearLayout) findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) findViewById(R.id.ll_login_last_name);

        // Assign boxes
        firstNameBox = (EditText) findViewById(R.id.et_login_first_name);
        lastNameBox = (EditText) findViewById(R.id.et_login_last_name);
        emailBox = (EditText) findViewById(R.id.et_login_email);
        passwordBox = (EditText) findViewById(R.id.et_login_password);

        // Assign buttons
        switchButton = (Button) findViewById(R.id.b_login_register_button);
        sendButton = (Button) findViewById(R.id.b_login_login_button);
        facebookButton = (Button) findViewById(R.id.b_login_facebook_login);
        facebookButton.setText("Sign in with Facebook");
        cancelButton = (Button) findViewById(R.id.b_login_cancel);
        forgotPassword = (TextView) findViewById(R.id.tv_login_forgot_password);
        termsText = (TextView) findViewById(R.id.tv_login_terms);

        firstNameLayout = (LinearLayout) findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) findViewById(R.id.ll_login_last_name);

        emailBoxLayout = (LinearLayout) findViewById(R.id.ll_login_email_address);
        termsLayout = (LinearLayout) findViewById(R.id.ll_login_terms_statement);

        // setFonts() dereferences every widget, including cancelButton and termsText, so it must
        // run after all findViewById calls.
        setFonts();

        // The Facebook login screen's result comes back through onActivityResult to this callback
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Keep the token, then ask the Graph for the user's Facebook id
                fbAccessToken = loginResult.getAccessToken().getToken();
                new GraphRequest(loginResult.getAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            if (response.getJSONObject() == null) {
                                onError(null);
                                return;
                            }
                            fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                            fbLoginSuccess();
                        } catch (JSONException e) {
                            onError(null);
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(LoginActivity.this, getString(R.string.e_facebook_login_failed), Toast.LENGTH_LONG).show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCredentials(v);
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchViews(v);
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword(v);
            }
        });

        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits, using the same path as the send button. Other
                // actions return false and keep their default behaviour.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendCredentials(v);
                    handled = true;
                }
                return handled;
            }
        });

        // First checks if there is already an email address
        cachedEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, this) != null;

        // After this branch exactly one of lastLoginEmail and firstTimeRegisterEmail is set.
        // switchViews() writes them back into the email box.
        if (!cachedEmail) {
            // The user has not logged in yet. Keep scraped email for register view
            lastLoginEmail = null;
            // scrapeEmail() returns "" rather than null when no account matches, so the register
            // view then shows an empty box.
            firstTimeRegisterEmail = scrapeEmail();
            emailBox.setText(null, BufferType.EDITABLE);

        } else {
            // User has already a logged in and thus previous email stored
            lastLoginEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, this);
            firstTimeRegisterEmail = null;
            emailBox.setText(lastLoginEmail, BufferType.EDITABLE);
        }

        // Names are prefilled from the application profile when a first name exists. Note
        // setFullName() takes the last name first.
        if (application.getMeProfileFirstName() != null) {
            setFullName(application.getMeProfileLastName(), application.getMeProfileFirstName());
        }
    }

    /**
     * Creates a AuthenticateOperation object with Facebook information to authenticate Facebook user.
     * <p/>
     * Upon success, <code>onAuthenticateSuccess()</code> will be called
     * <p/>
     * Upon error, <code>onAuthenticateError()</code> will be called
     */
    private void fbLoginSuccess() {

        // Start loading dialog
        mProgress.show(getFragmentManager(), "dialog_loading");

        // Create AuthenticateOperation object
        AuthenticateOperation authOp = new AuthenticateOperation(application, fbUserId, fbAccessToken, this);

        // Authenticate facebook user on Azul's server
        authOp.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login result to the callback registered in onCreate()
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // No menu items are added
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Gets the email associated with the device
     * <p/>
     * Called from <code>onCreate()</code> when no email is cached
     *
     * @return String representation of the first mail account found in the phone mail accounts
     */
    public String scrapeEmail() {

        // Create a mail Pattern
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        // Get all accounts on the device
        Account[] accounts = AccountManager.get(this).getAccounts();

        // Create empty string to be returned
        String primaryEmail = new String();

        // Loop through accounts matching the email pattern and scrape
        for (Account account : accounts) {
            // The first account name that matches wins, so the order returned by getAccounts()
            // decides which address is used. A scraped address is later checked against
            // EMAIL_PATTERN, not Patterns.EMAIL_ADDRESS, so it may still be rejected.
            if (emailPattern.matcher(account.name).matches()) {
                primaryEmail = account.name;
                break;
            }
        }

        // Return
        return primaryEmail;
    }

    /**
     * Verifies current tab to then process the login or registration.
     * <p/>
     * Called when <code>sendButton</code> is clicked
     *
     * @param view the view that was clicked
     */
    public void sendCredentials(View view) {

        // Verify fields
        if (verifyFields()) {

            // Login and registration share the same loading dialog tag. It is shown before the
            // request starts so the user cannot send twice while it is pending.
            if (!registrationMode) {
                //Create AuthenticateOperation object
                mProgress.show(getFragmentManager(), "dialog_loading");
                AuthenticateOperation authOp = new AuthenticateOperation(application, emailBox.getText()
                        .toString(), passwordBox.getText().toString(), this);

                // Send login request
                authOp.execute();

            } else if (validatePassword()) {
                // The dialog is shown before the fields are copied. updateCredentials() must run
                // before RegisterOperation is built, since the map is passed in.
                mProgress.show(getFragmentManager(), "dialog_loading");
                // Get current credentials from fields
                updateCredentials();

                // Get Android id and utm_source
                String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
                // "download_from" falls back to "" when it was never stored.
                String utm_source = PreferenceManager.getDefaultSharedPreferences(this).getString("download_from", "");

                RegisterOperation registerUser = new RegisterOperation(utm_source, androidId, application,
                        credentialsMap, "", "", this);

                // Send register user request
                registerUser.execute();
            }
        }
    }

    /**
     * Toggles between registration view and login view
     *
     * @param view the view that was clicked
     */
    public void switchViews(View view) {

        // Each switch overwrites the email box with the stored address for the new mode, so
        // anything typed there is lost. In login mode a null lastLoginEmail leaves the box empty.
        if (!registrationMode) {
            // The analytics event is sent only outside debug builds.
            if (!AzulApp.debug) {
                AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
            }
            // Show register tab and hide login tab
            switchButton.setText(getString(R.string.b_registration_existing_user));
            sendButton.setText(getString(R.string.b_registration_register));
            forgotPassword.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.VISIBLE);
            termsLayout.setVisibility(View.VISIBLE);

            // The email box gets a different background in each mode, so both branches must set it
            // when the visible fields change.
            emailBoxLayout.setBackgroundResource(R.drawable.text_fields_normal);

            // Write scraped email into email box
            emailBox.setText(firstTimeRegisterEmail, BufferType.EDITABLE);

            // Set registration mode to true
            registrationMode = true;

        } else {
            emailBoxLayout.setBackgroundResource(R.drawable.text_fields_top);

            // Show login tab and hide register tab
            forgotPassword.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            termsLayout.setVisibility(View.GONE);
            switchButton.setText(getString(R.string.b_login_new_user));
            sendButton.setText(getString(R.string.b_login_login));

            // Write last login email into login email box, if it exists
            emailBox.setText(lastLoginEmail, BufferType.EDITABLE);

            // Set registration mode to false
            registrationMode = false;
        }
    }

    /**
     * Validates whether the password in the <code>passwordBox</code> has already at least six
     * characters. If it does, it will return a true, otherwise it will show a Toast error message
     * informing the user that their password was just too short.
     *
     * @return <code>true</code> if the password has at least six characters, otherwise <code>false</code>
     */
    public boolean validatePassword() {

        boolean valid = false;

        if (passwordBox.getText() != null) {
            String password = passwordBox.getText().toString();

            // If the password is shorter than six characters
            if (password.length() < 6) {
                Toast.makeText(this, getString(R.string.e_login_pass_too_short), Toast.LENGTH_SHORT).show();

            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Updates credentials
     */
    private void updateCredentials() {
        // Keys are overwritten on every call, so the map only ever holds the latest field values
        // under these four keys.
        credentialsMap.put("firstname", firstNameBox.getText().toString());
        credentialsMap.put("lastname", lastNameBox.getText().toString());
        credentialsMap.put("email", emailBox.getText().toString());
        credentialsMap.put("password", passwordBox.getText().toString());
    }

    /**
     * Verifies whether all fields are filled and email is valid
     *
     * @return <code>true</code> if email is valid and all fields are filled, otherwise <code>false</code>
     */
    private boolean verifyFields() {
        boolean valid = false;
        EditText[] fields;

        if (registrationMode) {
            fields = new EditText[]{firstNameBox, lastNameBox, emailBox, passwordBox};
        } else {
            fields = new EditText[]{emailBox, passwordBox};
        }

        for (EditText e : fields) {
            // matches("") is true only for an empty string, so a field holding only spaces passes.
            // The first empty field shows one toast and returns false.
            if (e.getText().toString().matches("")) {
                Toast.makeText(this, getString(R.string.e_login_incomplete_fields), Toast.LENGTH_LONG).show();
                return valid;
            }
        }

        if (emailBox.getText() != null) {
            String email = emailBox.getText().toString();

            emailMatcher = emailPattern.matcher(email);

            if (emailMatcher.matches()) {
                valid = true;
            } else {
                Toast.makeText(this, getString(R.string.e_login_invalid_email), Toast.LENGTH_SHORT).show();
            }
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Sets first names and last names textViews with passed parameters
     *
     * @param lastname last name associated with user
     */
    public void setFullName(String lastname, String firstname) {
        // Display first name and last name
        firstNameBox.setText(firstname, BufferType.EDITABLE);
        lastNameBox.setText(lastname, BufferType.EDITABLE);
    }

    /**
     * Sets fond used for UI
     */
    private void setFonts() {
        firstNameBox.setTypeface(application.azulFonts.avenirRegular);
        lastNameBox.setTypeface(application.azulFonts.avenirRegular);
        emailBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTypeface(application.azulFonts.avenirRegular);

        // The password box is masked here along with the font setup.
        passwordBox.setTransformationMethod(new AsteriskPasswordTransformation());
        switchButton.setTypeface(application.azulFonts.avenirRegular);
        sendButton.setTypeface(application.azulFonts.avenirRegular);
        facebookButton.setTypeface(application.azulFonts.avenirRegular);
        forgotPassword.setTypeface(application.azulFonts.avenirRegular);
        cancelButton.setTypeface(application.azulFonts.avenirRegular);
        termsText.setTypeface(application.azulFonts.avenirRegular);
    }

    /**
     * Handles successful login: stores the user id in the Parse installation and requests the user.
     * <p/>
     * <p>Called when user is successfully logged in
     */
    @Override
    public void onAuthenticateSuccess(String userId) {
        // Associating the device to a Parse installation
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        // Storing userId
        installation.put("userId", userId);

        // Saving device ID in background to a Parse installation
        installation.saveInBackground();

        // Call GetUserOperation
        GetUserOperation getOp = new GetUserOperation(application, userId, this);
        // The progress dialog stays open through the whole login chain: authenticate, then fetch
        // the user, then fetch the cards. It closes only in an error callback or once the cards
        // arrive, so each new step must close it on failure.
        getOp.execute();
    }

    /**
     * User login failed. Fail message will be displayed. Hides loading dialog
     *
     * @param error error message to display
     */
    @Override
    public void onAuthenticateError(String error) {
        // The Facebook "no user" case is spotted by exact string equality with the resource text.
        // Any other message, or a reworded one, goes to the toast branch. On a match, registration
        // starts while the loading dialog is still showing.
        if (error.equals(getString(R.string.e_auth_fb_no_user_found))) {
            // If the error is that this FB user doesn't exist, create a new Facebook user.
            String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
            String utm_source = PreferenceManager.getDefaultSharedPreferences(this).getString("download_from", "");

            RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application, fbUserId,
                    fbAccessToken, "", "", this);
            // Execute request
            regFbUserOp.execute();

        } else {
            // Close loading dialog
            closeDialog();

            // Display error
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onfbRegisterSuccess(User user, String error, String errorCoderMessage) {
        // The new Facebook user goes on as any registered user
        onRegisterSuccess(user, error, errorCoderMessage);
    }

    @Override
    public void onRegisterSuccess(User user, String error, String errorCoderMessage) {
        // Registration has stored the token and logged the user in; the login chain goes on from
        // here.
        onAuthenticateSuccess("" + user.getUserId());
    }

    /**
     * Handles user registration errors
     *
     * @param error error message to display
     */
    @Override
    public void onRegisterError(String error) {
        // Display error
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();

        // Close dialog
        closeDialog();
    }

    /**
     * Requests the payment cards of the user.
     * <p/>
     * <p>Called when the user was fetched successfully
     *
     * @param user user object to access user credentials
     */
    @Override
    public void onGetUserSuccess(User user) {
        // The user argument is not used. The cards request works from the application state.
        GetCardsOperation getCardsOp = new GetCardsOperation(application, this);
        getCardsOp.execute();
    }

    /**
     * Handles getUser failure. Will display error message
     */
    @Override
    public void onGetUserError(String error) {

        // Display error message
        Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        // Close loading dialog
        closeDialog();
    }

    @Override
    public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
        application.getCurrentUser().setPaymentCards(paymentCards);

        // The cards are attached before the greeting. The result is set before finish() so the
        // caller receives RESULT_OK. The transition is overridden after finish().
        Toast.makeText(this, "Hello " + application.getCurrentUser().getFirstname()
                + ", you have successfully logged in!", Toast.LENGTH_LONG).show();

        // Close loading dialog
        closeDialog();

        // Set result code
        setResult(Activity.RESULT_OK);

        // Close activity
        finish();

        // Add slide transition
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    /**
     * The specific error text is ignored and a generic message is shown.
     */
    @Override
    public void onGetCardsError(String error) {
        // Display generic error message
        Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        // Close loading dialog
        closeDialog();
    }

    public void loginWithFacebook(View view) {
        // Opens Facebook's login screen; its result arrives in onActivityResult()
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    /**
     * Closes this activity
     *
     * @param view the view that was clicked
     */
    public void cancelActivity(View view) {
        onBackPressed();
    }

    /**
     * Starts AsyncTask to handle password recover operation.
     *
     */
    public void forgotPassword(View view) {
        // The request uses the address captured here when the dialog is built.
        // onForgotPassSuccess() reads the box again at callback time.
        final String email = emailBox.getText().toString();

        // Only emptiness is checked here. The address is not matched against EMAIL_PATTERN before
        // the reset request.
        if (!email.equals("")) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Are you sure?")
                    .setMessage("Are you sure you wish to reset the password for " + email + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mProgress.show(getFragmentManager(), "dialog_loading");
                            ForgotPassOperation forgotPassOperation = new ForgotPassOperation(email, LoginActivity.this);
                            forgotPassOperation.execute();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.e_login_no_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Displays success message
     */
    @Override
    public void onForgotPassSuccess() {
        Toast.makeText(this, "An email has been sent to " + emailBox.getText().toString()
                + " with instructions for how to change your" +
                " password", Toast.LENGTH_LONG).show();
        closeDialog();
    }

    /**
     * Password change has failed. Will display failure message
     */
    @Override
    public void onForgotPassError() {
        // Display error message
        Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
        closeDialog();
    }

    /**
     * Closes the <code>AzulProgressDialog</code>
     */
    public void closeDialog() {
        // Dismiss whenever the dialog fragment is attached, even if the activity is not in the
        // foreground. This skips dialogs that were never shown.
        if (mProgress != null && mProgress.isAdded()) {
            mProgress.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller gets the default RESULT_CANCELED. cancelActivity()
        // also ends up here, so both exits use the same slide transition.
        finish();

        // Add slide transition
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }
}
