/*
 * Lets a user sign in with email and password or with a Facebook account, and keeps a registration
 * layout that can be switched on. Both sign-in paths end in AuthenticateOperation: the form path
 * gets there through sendCredentials and verifyFields, and the Facebook path through a Graph "/me"
 * request that fills fbUserId and fbAccessToken first. A successful authentication chains
 * GetUserOperation and then, from onGetUserSuccess, the card, push and purchase requests, plus an
 * invite-then-accept party flow when DataStore holds a party deeplink. The shared mProgress dialog
 * is shown before each request chain and closed through closeDialog by the result callbacks. The
 * forgot-password request confirms in a dialog and reports back through onGetDiscountsSuccess and
 * onGetDiscountsError.
 */
package com.lanmeno.android.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.AuthenticateOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.ForgetPassV2Operation;
import com.lanmeno.android.asyncTasks.ForgotPassOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.ReadProfileNameOperation;
import com.lanmeno.android.asyncTasks.RegisterOperation;
import com.lanmeno.android.asyncTasks.RegisterUserPushOperation;
import com.lanmeno.android.asyncTasks.UpdatePushOperation;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.externals.AsteriskPasswordTransformation;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Fragment to allow a user to create an account or log in.
 */
public class SignInFragment extends AzulFragment implements AuthenticateOperation.OnAuthenticateListener, RegisterOperation.OnRegisterListener, GetUserOperation.OnGetUserListener, ForgotPassOperation.OnForgotPassListener, GetCardsOperation.OnGetCardsListener, UpdatePushOperation.OnUpdatePushListener, CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener, ForgetPassV2Operation.OnGetDiscountsListener, RegisterUserPushOperation.OnRegisterUserPushOperationListener {
    /** Preference key of the device token */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /**
     * Pattern to verify email addresses.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private EditText emailBox; /** Text field for email address */
    private EditText firstNameBox; /** Text field for first name */
    private EditText lastNameBox;/** Text field for last name */
    private EditText passwordBox;/** Text field for password */
    private Button sendButton; /** Button to send the credentials */
    private Button cancelButton;/**
     * Button to cancel
     **/
    private TextView forgotPassword;/** TextView for forgotPassword */
    private TextView termsText;/** TextView for termsText */
    private LinearLayout firstNameLayout;/** Layout for first name */
    private LinearLayout lastNameLayout;/**
     * Layout for last name
     **/
    private LinearLayout emailBoxLayout;/** Layout for email field */
    private LinearLayout termsLayout;/** Layout for termsLayout */

    /**
     * One progress dialog per fragment instance, reused by every request chain under the tag
     * "dialog_loading"; each show is paired with a closeDialog in the matching result callbacks.
     */
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");

    /**
     * Compiled from EMAIL_PATTERN in onCreateView; verifyFields builds a fresh emailMatcher from
     * it on every call, so the matcher holds only the last checked text.
     */
    private Pattern emailPattern;
    private Matcher emailMatcher;
    private Button facebookButton; /** Button for Facebook login */
    private LinearLayout ll_eye;
    private ImageView iv_eye;
    /** HashMap for credentials */
    private HashMap<String, String> credentialsMap = new HashMap<String, String>();
    /**
     * Chooses which fields verifyFields requires, and switchViews flips it; false means the plain
     * login layout.
     */
    private boolean registrationMode = false;
    /**
     * Set only when no last email is cached: holds the device account email found by scrapeEmail,
     * which switchViews loads into the email box on entering registration mode.
     */
    private String firstTimeRegisterEmail;
    /**
     * Holds the cached last login email, or null when none is stored; switchViews restores it on
     * returning to login mode.
     */
    private String lastLoginEmail;
    /** When cached email exists */
    private boolean cachedEmail;

    /**
     * True while the password is shown as plain text; changeEye flips it and sets the icon and
     * transformation to match.
     */
    private boolean eye_logic = false;

    public static String ARG_PROFILE_PARENT= "profileIsParent";
    private boolean myProfileIsParent;

    /**
     * Created in onCreateView; onActivityResult forwards results to it so that the Facebook login
     * outcome reaches the callback registered with LoginManager.
     */
    public CallbackManager callbackManager; /** Callback Manager for Facebook Login */
    /**
     * Parsed from the "id" field of the Graph "/me" response; it and fbAccessToken must both be
     * set before fbLoginSuccess builds the Facebook AuthenticateOperation.
     */
    private long fbUserId;
    private String fbAccessToken;
    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * Read from DataStore once in onCreateView; the login and party callbacks read DataStore again
     * rather than using this copy.
     */
    private PartyDeeplink p_deeplink;


    public SignInFragment() {
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        // Dismisses any open progress dialog when the fragment leaves the foreground, so it does
        // not outlive a request whose callback arrives later.
        closeDialog();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the result of the Facebook login screen would never reach the
        // FacebookCallback registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Final step of both Facebook paths: logs a Flurry event outside debug builds, then shows the
     * progress dialog and authenticates with the Facebook user id and token rather than with email
     * and password.
     */
    private void fbLoginSuccess() {
        if (AzulApp.debug==false) {
                /*Facebook Login Flurry*/

            Map<String, String> map = new HashMap();
            Bundle bundle=new Bundle();
            // With no current user, the Flurry event carries the fixed value -678 as User_ID.
            if(application.getCurrentUser()==null) {
                map.put("User_ID", "-678");
                bundle.putString("User_ID", "-678");
            }else{
                map.put("User_ID", "" + application.getCurrentUser().getUserId());
                bundle.putString("User_ID", "" + application.getCurrentUser().getUserId());
            }
            map.put("device_token", getDeviceToken());

            FlurryAgent.logEvent("Login_facebook_complete", map);

        }


        mProgress.show(getFragmentManager(), "dialog_loading");
        AuthenticateOperation authOp = new AuthenticateOperation(application, fbUserId, fbAccessToken, this);
        // From API 11 on, plain execute() runs AsyncTasks one at a time on a shared serial
        // executor, so the thread pool lets this task run alongside other pending tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            authOp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            authOp.execute();
        }
    }

    /**
     * Returns the stored device token, or an empty string when the fragment has no activity or
     * nothing is stored under DEVICE_ID.
     */
    public String getDeviceToken() {
        String result = "";
        if (activity !=  null) {
            result = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        }
        return result;
    }

    /**
     * Hides the main menu items while signing in; only the dropdown item is null-checked, so the
     * other three must exist in the inflated menu.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater i) {
        super.onCreateOptionsMenu(menu, i);
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        if(menu.findItem(R.id.dropdown)!=null){
            menu.findItem(R.id.dropdown).setVisible(false);
        }
        menu.findItem(R.id.mi_main_drinks).setVisible(false);
        menu.findItem(R.id.mi_main_share).setVisible(false);
    }

    /**
     * Inflate fragment_sign_in.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        // The pattern must be compiled here, before any tap on send can call verifyFields.
        emailPattern = Pattern.compile(EMAIL_PATTERN);

        //Facebook Integration
        FacebookSdk.sdkInitialize(application);
        // A new CallbackManager replaces the previous one on every view creation, and the callback
        // is registered on the LoginManager singleton each time.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Login succeeded; FBLoginSuccess still has to fetch the Facebook user id before
                // authenticating.
                FBLoginSuccess(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                // Login errors show a toast, while a user cancel does nothing and leaves the form
                // as it was.
                showFBLoginError();

            }

        });


        firstNameLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        firstNameBox = (EditText) rootView.findViewById(R.id.et_login_first_name);
        lastNameBox = (EditText) rootView.findViewById(R.id.et_login_last_name);
        emailBox = (EditText) rootView.findViewById(R.id.et_login_email);
        passwordBox = (EditText) rootView.findViewById(R.id.et_login_password);

        sendButton = (Button) rootView.findViewById(R.id.b_login_login_button);
        facebookButton = (Button) rootView.findViewById(R.id.b_login_facebook_login);
        facebookButton.setText("Sign in with Facebook");


        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginWithFacebook(v);
            }
        });

        //disconnect Button
        cancelButton = (Button) rootView.findViewById(R.id.b_login_cancel);

        //textViews
        forgotPassword = (TextView) rootView.findViewById(R.id.tv_login_forgot_password);
        termsText = (TextView) rootView.findViewById(R.id.tv_login_terms);
        //Layouts

        firstNameLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_login_first_name);
        lastNameLayout =(LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        emailBoxLayout =(LinearLayout) rootView
                .findViewById(R.id.ll_login_email_address);
        termsLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_login_terms_statement);

        ll_eye = (LinearLayout) rootView.findViewById(R.id.ll_eye);
        iv_eye = (ImageView) rootView.findViewById(R.id.iv_eye);

        // Must run after every widget above has been looked up, since it dereferences each one; it
        // also sets the initial asterisk masking of the password.
        setFonts();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button leads to the sign-up screen and does not clear the form.
                goto_signup();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCredentials(v);
            }

        });

        ll_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEye();
            }

        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AzulApp.debug==false) {
                /*Forgot Password Flurry*/

                    Map<String, String> map = new HashMap();
                    Bundle bundle=new Bundle();

                    if(application.getCurrentUser() == null){
                        map.put("User_ID", "-678");
                        bundle.putString("User_ID", "-678");
                    }else {
                        map.put("User_ID", "" + application.getCurrentUser().getUserId());
                        bundle.putString("User_ID", "" + application.getCurrentUser().getUserId());

                    }

                    map.put("device_token", getDeviceToken());

                    FlurryAgent.logEvent("Login_forgetpass", map);

                }


                forgotPassword(v);
            }
        });
        // The keyboard's Done action submits like the send button; returning true consumes the
        // action, and any other action falls through to default handling.
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    sendCredentials(v);
                    handled = true;
                }
                return handled;
            }
        });



        cachedEmail = ((Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity) != null));
        if (!cachedEmail) {
            lastLoginEmail = null;
            // With no cached email, the device account email is kept for registration mode, and
            // the login box starts empty.
            firstTimeRegisterEmail = scrapeEmail();

            emailBox.setText(null, BufferType.EDITABLE);
        } else {
            lastLoginEmail = (Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity));
            firstTimeRegisterEmail = null;
            emailBox.setText(lastLoginEmail, BufferType.EDITABLE);
        }

        // Without a cached first name, the profile name is read asynchronously; otherwise the
        // stored names go into the boxes, last name first to match setFullName.
        if (application.getMeProfileFirstName() == null) {
            ReadProfileNameOperation readOp = new ReadProfileNameOperation(this);
            readOp.execute();
        } else {
            setFullName(application.getMeProfileLastName(), application.getMeProfileFirstName());
        }
            p_deeplink = DataStore.getInstance().getPartyDeeplink();

        return rootView;
    }

    /**
     * Stores the token first, then asks the Graph API for "/me" asynchronously; the id in the
     * response becomes fbUserId before fbLoginSuccess runs. A null JSON body or a JSONException
     * shows the Facebook error toast instead.
     */
    public void FBLoginSuccess(LoginResult loginResult) {
        fbAccessToken = loginResult.getAccessToken().getToken();
        GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {

                try {
                    if (response.getJSONObject() == null) {
                        showFBLoginError();
                        return;
                    }
                    // The id is turned into text and parsed as a long, so a string "1234" or a
                    // number 1234 both give 1234L.
                    fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                    fbLoginSuccess();
                } catch (JSONException e) {
                    showFBLoginError();
                    e.printStackTrace();
                }
            }
        });
        request.executeAsync();


    }

    /**
     * With no current Facebook token, this starts the login screen asking for the "email" read
     * permission, and the result comes back through onActivityResult and the registered callback.
     * With a token already present, it skips the login screen and repeats the "/me" lookup of
     * FBLoginSuccess directly.
     */
    public void loginWithFacebook(View view) {
        if (AccessToken.getCurrentAccessToken() == null) {

            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        } else {

            fbAccessToken = AccessToken.getCurrentAccessToken().getToken();
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {

                    try {
                        if (response.getJSONObject() == null) {
                            showFBLoginError();
                            return;
                        }
                        fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                        fbLoginSuccess();
                    } catch (JSONException e) {
                        showFBLoginError();
                        e.printStackTrace();
                    }
                }
            });

            request.executeAsync();
        }
    }

    public void showFBLoginError() {
        Toast.makeText(activity, getString(R.string.e_facebook_login_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Trace: eye_logic starts false with the asterisk masking from setFonts. The first tap shows
     * plain text with the orange icon; the second masks again, now with the standard dot masking
     * and the gray icon.
     */
    public void changeEye() {
        eye_logic = !eye_logic;
        if (eye_logic) {
            iv_eye.setImageResource(R.drawable.orange_eye);
            passwordBox.setTransformationMethod(null);

        } else {
            passwordBox.setTransformationMethod(new PasswordTransformationMethod());
            iv_eye.setImageResource(R.drawable.gray_eye);

        }
    }

    void goto_signup() {
        activity.showSignUpFragment();
    }
    /**
     * Set the text fields for full name
     *
     * @param lastname
     *            user's last name
     * @param firstname
     *            user's first name
     */
    public void setFullName(String lastname, String firstname) {
        // Both boxes are replaced, so a null argument clears the matching field.
        firstNameBox.setText(firstname, BufferType.EDITABLE);
        lastNameBox.setText(lastname, BufferType.EDITABLE);
    }

    /**
     * Scrapes the Accounts available to the phone for an email address.
     *
     * @return most probable email address candidate for this device
     */
    public String scrapeEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(activity).getAccounts();
        String primaryEmail = new String();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                primaryEmail = account.name;
                break;
            }
        }
        return primaryEmail;
    }

    /**
     * Sends a forgot password call.
     *
     * @param view
     */
    public void forgotPassword(View view) {
        // Only an empty email is rejected here, with no format check. The value is captured as
        // final so the dialog's Yes handler sends exactly the address named in the prompt.
        final String email = emailBox.getText().toString();
        if (!email.equals("")) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Are you sure?")
                    .setMessage("Are you sure you wish to reset the password for " + email + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the request starts;
                            // onGetDiscountsSuccess or onGetDiscountsError closes it.
                            mProgress.show(getFragmentManager(), "dialog_loading");
                            sendForgetPassword(email);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();

        } else {
            Toast.makeText(activity, getString(R.string.e_login_no_email),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * ForgetPassV2Operation reports to this fragment through its OnGetDiscountsListener, so the
     * result arrives at onGetDiscountsSuccess or onGetDiscountsError.
     */
    public void sendForgetPassword(String email) {
        ForgetPassV2Operation forgotPassOperation = new ForgetPassV2Operation(this, email);
        forgotPassOperation.execute();
    }



    /**
     * Toggles between the two layouts. Entering registration shows the name and terms rows, hides
     * forgot-password and loads the scraped account email; leaving restores the login layout and
     * the cached last email.
     */
    public void switchViews(View view) {
        if (registrationMode == false) {
            if (AzulApp.debug==false)
            AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
            sendButton.setText(getString(R.string.b_registration_register));
            forgotPassword.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.VISIBLE);
            termsLayout.setVisibility(View.VISIBLE);
            // The email row gets the standalone field background in registration mode and goes
            // back to the top-of-group background in login mode.
            emailBoxLayout
                    .setBackgroundResource(R.drawable.text_fields_normal);
            emailBox.setText(firstTimeRegisterEmail, BufferType.EDITABLE);
            registrationMode = true;
        } else {
            emailBoxLayout.setBackgroundResource(R.drawable.text_fields_top);
            forgotPassword.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            termsLayout.setVisibility(View.GONE);
            sendButton.setText(getString(R.string.b_login_login));
            emailBox.setText(lastLoginEmail, BufferType.EDITABLE);
            registrationMode = false;
        }
    }

    /**
     * Registration mode requires four fields and login mode two. The first empty field shows the
     * incomplete toast and returns false, and only then is the email format checked.
     */
    private boolean verifyFields() {
        boolean valid = false;
        EditText[]  fields;
        if (registrationMode) {
            fields = new EditText[]{firstNameBox, lastNameBox, emailBox, passwordBox};
        } else {
            fields = new EditText[]{emailBox, passwordBox};
        }
        for (EditText field : fields) {
            // matches("") is true only for an empty string, so a field holding only spaces passes
            // this check.
            if (field.getText().toString().matches("")) {
                Toast.makeText(activity, getString(R.string.e_login_incomplete_fields), Toast.LENGTH_LONG).show();
                return valid;
            }
        }

        if (emailBox.getText()!= null){
            String email = emailBox.getText().toString();
            emailMatcher = emailPattern.matcher(email);

            if (emailMatcher.matches()) {
                valid = true;
            }else{
                Toast.makeText(activity, getString(R.string.e_login_invalid_email),
                        Toast.LENGTH_SHORT).show();
            }
        }else{
            valid = true;
        }

        return valid;
    }

    /**
     * Shows the progress dialog only after validation passes; the result arrives at
     * onAuthenticateSuccess or onAuthenticateError.
     */
    public void sendCredentials(View view) {
        if (verifyFields()) {
            mProgress.show(getFragmentManager(), "dialog_loading");
            AuthenticateOperation authOp = new AuthenticateOperation(application, emailBox.getText().toString(),
                    passwordBox.getText().toString(), this);
            authOp.execute();
        }

    }

    /**
     * Update the HashMap of credentials.
     */
    private void updateCredentials() {
        // Fields are copied as typed into the fixed keys firstname, lastname, email and password,
        // each overwriting its earlier value.
        credentialsMap.put("firstname", firstNameBox.getText().toString());
        credentialsMap.put("lastname", lastNameBox.getText().toString());
        credentialsMap.put("email", emailBox.getText().toString());
        credentialsMap.put("password", passwordBox.getText().toString());
    }

    /**
     * Accepts six or more characters; a five-character password shows the too-short toast and
     * returns false.
     */
    public boolean validatePassword() {
        boolean valid = false;
        if(passwordBox.getText() != null){
            String password = passwordBox.getText().toString();
            if (password.length()<6){
                Toast.makeText(activity, getString(R.string.e_login_pass_too_short),
                        Toast.LENGTH_SHORT).show();
            }else{
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Applies the Avenir typeface to the form widgets.
     */
    private void setFonts() {
        // Avenir
        firstNameBox.setTypeface(application.azulFonts.avenirRegular);
        lastNameBox.setTypeface(application.azulFonts.avenirRegular);
        emailBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTransformationMethod(new AsteriskPasswordTransformation());
        sendButton.setTypeface(application.azulFonts.avenirRegular);
        facebookButton.setTypeface(application.azulFonts.avenirRegular);
        forgotPassword.setTypeface(application.azulFonts.avenirRegular);
        cancelButton.setTypeface(application.azulFonts.avenirRegular);
        termsText.setTypeface(application.azulFonts.avenirRegular);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The two calls leave the options menu enabled, so onCreateOptionsMenu runs and hides its
        // items.
        setHasOptionsMenu(false);
        initFragment();
    }

    public void initFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public String getTitle() {
        return "Sign In";
    }

    @Override
    public void onAuthenticateSuccess(String userId) {
        GetUserOperation getOp = new GetUserOperation(application, userId,
                this);
        if (Build.VERSION.SDK_INT >= 11) {
            getOp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getOp.execute();
        }
    }

    @Override
    public void onAuthenticateError(String error) {
        // The error text from the operation is shown to the user as it is.
        closeDialog();
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    public void closeDialog() {
        // Every success and error path calls this, whether or not the dialog was ever shown. The
        // guard dismisses only a dialog that is currently added, also while in the background.
        if (mProgress != null && mProgress.isAdded()) {
            mProgress.dismissAllowingStateLoss();
        }

    }

    @Override
    public void onForgotPassSuccess() {
        // The message uses whatever the email box holds when the callback runs.
        Toast.makeText(activity,
                "An email has been sent to " + emailBox.getText().toString()
                        + " with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onForgotPassError() {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet),
                Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
        // Assumes a current user exists by the time the cards arrive; the cards are stored on it
        // and the activity result is set to OK.
        application.getCurrentUser().setPaymentCards(paymentCards);
        closeDialog();
        activity.setResult(Activity.RESULT_OK);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void onGetCardsError(String error) {
        // Card errors only close the dialog, and the login already completed in onGetUserSuccess
        // stands.
        closeDialog();
    }

    @Override
    public void onGetUserSuccess(User user) {
        if (user.getPush_enabled() == 3 ) {
            UpdatePushOperation pushOperation = new UpdatePushOperation(application,this);
            pushOperation.execute();
        }
        activity.activityLogin();
        new GetCardsOperation(application, this).execute();

        Toast.makeText(activity, "Hello " + user.getFirstname() + ", you have successfully logged in!", Toast.LENGTH_LONG).show();
        // Cards are still loading at this point, so onGetCardsSuccess calls closeDialog again; the
        // isAdded guard makes the second call do nothing.
        closeDialog();
        application.after_login= true;
        /*Get the list of user purchases*/
        application.userPurchases();

        setTitle("");

        final PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();

        if(partyDeeplink != null){
            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, partyDeeplink.getP_id(), partyDeeplink.getU_id(), this);
            createInviteOperation.execute();
        }else {
            if (getFragmentManager() != null) {
                // A null name together with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, "" + user.getSchool_id(), this);
        if (Build.VERSION.SDK_INT >= 11) {
            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerUserPushOperation.execute();
        }
    }

    @Override
    public void onGetUserError(String error) {
        // A failure to load the user only closes the dialog and shows no message.
        closeDialog();
    }

    @Override
    public void onfbRegisterSuccess(User user, String error, String errorCoderMessage) {

    }

    @Override
    public void onRegisterSuccess(User user, String error, String errorCoderMessage) {

    }

    @Override
    public void onRegisterError(String error) {
        Toast.makeText(activity, error,
                Toast.LENGTH_LONG).show();

        closeDialog();
    }

    @Override
    public void onUpdatePushSuccess() {

    }

    @Override
    public void onUpdatePushError() {
    }

    @Override
    public void onPostCreateInviteSuccess(String success) {
        // Reads the deeplink again from DataStore; only this fragment's error and accept-success
        // paths clear it, so it is expected to be still set here.
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
        acceptPartyOperation.execute();
    }

    @Override
    public void onPostCreateInviteError(String error) {
        Toast.makeText(activity,error, Toast.LENGTH_SHORT).show();
        // Clearing the stored deeplink stops a later login from retrying the same invite.
        DataStore.getInstance().setPartyDeeplink(null);
        if (getFragmentManager() != null){
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    public void onPostAcceptPartySuccess(String success) {
        //Clear out the saved deeplink from the dataStore
        DataStore.getInstance().setPartyDeeplink(null);
        activity.showMyTransactionsFromLogin();


    }

    @Override
    public void onPostAcceptPartyError(String error) {
        // The error code comes as a string; on "405" the stored deeplink is kept and the user is
        // sent to the visa screen, while any other error clears it and pops the back stack.
        if(error.equalsIgnoreCase("405")){
            // error code 405: go to the visa fragment

            gotoVisa();

        }else {
            Toast.makeText(activity,error, Toast.LENGTH_SHORT).show();
            DataStore.getInstance().setPartyDeeplink(null);

            if (getFragmentManager() != null){
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

    }

    public void gotoVisa() {
        // The application is locked before the visa fragment is added.
        application.setLocked(true);

        activity.addFragment(VisaExpressFragment.newInstance(true, 0) , true);
    }


    @Override
    public void onGetDiscountsSuccess(boolean status) {

        Toast.makeText(activity,
                "An email has been sent to " + emailBox.getText().toString()
                        + " with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onGetDiscountsError(boolean error) {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet),
                Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onRegisterUserPushOperationSuccess(String success) {

    }

    @Override
    public void onRegisterUserPushOperationError(String error) {

    }

}
