/*
 * Runs the sign-in screen, where email/password login and Facebook login both end in
 * AuthenticateOperation. A successful authentication chains GetUserOperation, and then either a
 * party invite/accept sequence or navigation to offers. A Facebook account the server does not
 * know is registered through RegisterOperation, and that success handler calls fbLoginSuccess
 * again to authenticate. The Graph /me callbacks store fbUserId and fbAccessToken before
 * fbLoginSuccess runs, and onAuthenticateError reads them back. The shared progress dialog is
 * shown before an operation and closed by its callbacks, and fb_logging stops onPause from
 * clearing the back stack while Facebook login is in front. onCreateView must run before
 * onActivityResult, because it creates the callback manager.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.AuthenticateOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.ForgetPassV2Operation;
import com.lanmeno.android.asyncTasks.ForgotPassOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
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
 * The fragment is itself the listener for every async operation it starts; each operation receives
 * this, so every success and error result arrives through one of the callbacks below.
 */
public class TasteBudSignInFragment extends TasteBudFragment implements AuthenticateOperation.OnAuthenticateListener,
        RegisterOperation.OnRegisterListener, GetUserOperation.OnGetUserListener, ForgotPassOperation.OnForgotPassListener,
        GetCardsOperation.OnGetCardsListener, UpdatePushOperation.OnUpdatePushListener, CreateInviteOperation.OnPostCreateInviteListener,
        AcceptPartyOperation.OnPostAcceptPartyListener, ForgetPassV2Operation.OnGetDiscountsListener,
        RegisterUserPushOperation.OnRegisterUserPushOperationListener {
    /**
     * Key in the default SharedPreferences whose value getDeviceToken returns and the analytics
     * events attach as device_token.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /**
     * School id keys: when SCHOOL_ID_LOC holds "000000" the value under SCHOOL_ID is used instead,
     * otherwise SCHOOL_ID_LOC wins.
     */
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    private static final String SCHOOL_ID_LOC = "com.lanmeno.schoolIDLOC";
    /**
     * Stays false until afterSuccessReg sets it; while it is false the register handlers log a
     * per-school analytics event.
     */
    private static final String KEY_FIRST_SIGNUP = "com.lanmeno.1st_app_signup";
    /**
     * Written false on every afterSuccessReg call.
     */
    private static final String KEY_FIRST_SKIP = "com.lanmeno.1st_visa_skip.shown";
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the direct flag and setUpActionBar reads it back.
     */
    private static String direct_string = "direct";
    private EditText firstNameBox;
    private EditText lastNameBox;
    private EditText emailBox;
    private EditText passwordBox;
    private Button sendButton;
    private Button cancelButton;
    private ImageButton ib_left;
    private TextView tv_title;
    private Button bt_right;
    private Button facebookButton;
    private TextView forgotPassword;
    private TextView termsText;
    private LinearLayout emailBoxLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout firstNameLayout;
    private LinearLayout termsLayout;
    private LinearLayout ll_eye;
    private ImageView iv_eye;
    private boolean myProfileIsParent;
    /**
     * One dialog instance is reused for every operation in this fragment, so closeDialog checks
     * isAdded before dismissing.
     */
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");
    /**
     * Filled by updateCredentials; each call overwrites the same four keys.
     */
    private HashMap<String, String> credentialsMap = new HashMap<>();
    /*These control whether or not we're logging in or
     * registering a new user.
     */
    private boolean registrationMode = false;
    /**
     * True while the password is shown as plain text; changeEye flips it.
     */
    private boolean eye_logic = false;

    /**
     * Compiled in onCreateView and used only by verifyFields.
     */
    private Pattern emailPattern;
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Replaced on each verifyFields call.
     */
    private Matcher emailMatcher;

    /**
     * Set true by afterSuccessReg.
     */
    public boolean forAddCard;

    /**
     * True when Memory holds a last email, in which case onCreateView prefills the email box with
     * it.
     */
    private boolean cachedEmail;
    /**
     * Put back into the email box when switchViews enters registration mode.
     */
    private String firstTimeRegisterEmail;
    /**
     * Put back into the email box when switchViews returns to login mode.
     */
    private String lastLoginEmail;
    /**
     * Reloaded from the arguments on each setUpActionBar call; onOptionsItemSelected reads
     * whatever value that call left.
     */
    private boolean direct = false;
    /**
     * Snapshot of the DataStore deeplink taken in onCreateView; afterSuccessReg takes its ids from
     * here even though it checks DataStore's current value.
     */
    private PartyDeeplink p_deeplink;

    //Facebook vars
    public CallbackManager callbackManager;
    /**
     * Set from the latest Facebook access token; fbLoginSuccess and the Facebook registration in
     * onAuthenticateError both send it.
     */
    private String fbAccessToken;
    /**
     * Parsed from the Graph /me "id" field before fbLoginSuccess runs.
     */
    private long fbUserId;
    private View v_home;
    /**
     * True from loginWithFacebook until a Facebook callback clears it. While it is set, onPause
     * keeps the back stack.
     */
    private boolean fb_logging = false;
    /**
     * Stores the direct flag in the arguments so that it survives fragment recreation;
     * setUpActionBar reads it.
     */
    public static TasteBudSignInFragment newInstance(boolean direct) {
        TasteBudSignInFragment fragment = new TasteBudSignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(direct_string, direct);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();

        // Acts only when this fragment is the one shown in content_frame. Leaving for the Facebook
        // login screen also pauses it, so the back stack is popped only when no Facebook login is
        // in progress; otherwise this fragment would be gone before the result arrives.
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag instanceof TasteBudSignInFragment) {
            if (getFragmentManager() != null && !fb_logging) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Dismissing here keeps the progress dialog from staying attached after the screen is
            // left.
            closeDialog();
        }


    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK reports the login through this call, which invokes the FacebookCallback
        // registered in onCreateView. That callback is null until onCreateView has run.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Final step of every Facebook path: after optional analytics it authenticates with fbUserId
     * and fbAccessToken, and the result returns through onAuthenticateSuccess or
     * onAuthenticateError. It is called from the Graph callbacks and again after a Facebook
     * registration succeeds.
     */
    private void fbLoginSuccess() {
        // Analytics are sent only outside debug builds; when no user is signed in, the literal
        // "-678" goes as User_ID.
        if (!application.debug) {
            Map<String, String> articleParams = new HashMap<>();
            Bundle params = new Bundle();
            if (application.getCurrentUser() == null) {
                articleParams.put("User_ID", "-678");
                params.putString("User_ID", "-678");

            } else {
                articleParams.put("User_ID", application.getCurrentUser().getUserId() + "");
                params.putString("User_ID", application.getCurrentUser().getUserId() + "");
            }
            articleParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Login_facebook_complete", articleParams);
        }
        AuthenticateOperation authOp = new AuthenticateOperation(application, fbUserId, fbAccessToken, this);
        // From HONEYCOMB on, the task goes to the thread pool so it runs alongside other
        // AsyncTasks and does not queue behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            authOp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            authOp.execute();
        }
    }

    /**
     * Returns "" when the fragment has no activity or the key was never stored.
     */
    public String getDeviceToken() {
        String deviceID = "";
        if (activity != null)
            deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        return deviceID;


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each item is hidden only if this menu contains it, because findItem returns null for
        // absent ids.
        if (menu.findItem(R.id.mi_main_edit) != null)
            menu.findItem(R.id.mi_main_edit).setVisible(false);
        if (menu.findItem(R.id.dropdown) != null)
            menu.findItem(R.id.dropdown).setVisible(false);
        if (menu.findItem(R.id.mi_main_drinks) != null)
            menu.findItem(R.id.mi_main_drinks).setVisible(false);

        if (menu.findItem(R.id.mi_main_share) != null)
            menu.findItem(R.id.mi_main_share).setVisible(false);
        // The custom action bar is rebuilt every time the options menu is created, which onStart
        // triggers through setHasOptionsMenu.
        setUpActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In direct mode the custom bar stays on and the home button goes back. Otherwise the
        // default home display is restored. When the sign-up fragment is in the frame, any item
        // goes to offers. The superclass result is always returned.
        ActionBar actionBar = activity.getSupportActionBar();
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);


        if (currentFrag instanceof TasteBudSignInFragment) {
            if (direct) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                if (item.getItemId() == android.R.id.home) {
                    activity.onBackPressed();
                }
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

        } else if (currentFrag instanceof TasteBudSignUpFragment) {
            activity.gotoOffersFragment();
        }


        return super.onOptionsItemSelected(item);
    }

    public void setUpActionBar() {
        // Missing arguments or a missing key both give direct=false.
        Bundle bundle = getArguments();

        direct = false;
        if (bundle != null) {
            direct = bundle.getBoolean(direct_string, false);
        }

        ActionBar actionBar = activity.getSupportActionBar();

        // Enable the Up button
        actionBar.show();
        actionBar.setElevation(10);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(activity);

        View mCustomView = mInflater.inflate(R.layout.actionbar_visa_express, null);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);

        bt_right.setVisibility(View.VISIBLE);
        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);
        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);

        // 501 is the default so that, without a window manager, the wide-screen branch is taken
        // (501 is not below 500).
        int width = 501;
        if (activity.getWindowManager() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
        }
        if (currentFrag instanceof TasteBudSignInFragment) {


            // Example: on a 480 px wide display the title gets trailing spaces and bt_right stays
            // visible; on a 720 px display the title is plain and bt_right is hidden.
            if (width < 500) {
                tv_title.setText("Sign In                ");
            } else {
                tv_title.setText("Sign In");
                bt_right.setVisibility(View.GONE);
            }
        } else if (currentFrag instanceof TasteBudSignUpFragment) {


            if (width < 500) {
                tv_title.setText("Sign Up                ");
            } else {
                tv_title.setText("Sign Up");
                bt_right.setVisibility(View.GONE);
            }
        }


        tv_title.setTypeface(application.azulFonts.avenirMedium);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The pattern and the Facebook callback manager are set up here, before any button can
        // start a login that needs them.
        View rootView = inflater.inflate(R.layout.fragment_sign_in_tastebud, container, false);
        emailPattern = Pattern.compile(EMAIL_PATTERN);

        activity.showBottomNavigator();
        callbackManager = CallbackManager.Factory.create();

        // LoginManager is a shared instance; registering here sends its results to this fragment's
        // callbackManager. Each new view creation registers a fresh callback.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Every Facebook outcome clears fb_logging so that onPause can pop the
                        // back stack again.
                        fb_logging = false;
                        FBLoginSuccess(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        fb_logging = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        fb_logging = false;
                        Log.d("facebookTokenO ", " facebookTokenO 3 " + exception.toString());

                        showFBLoginError();
                    }
                });
        firstNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        firstNameBox = (EditText) rootView.findViewById(R.id.et_login_first_name);
        lastNameBox = (EditText) rootView.findViewById(R.id.et_login_last_name);
        emailBox = (EditText) rootView.findViewById(R.id.et_login_email);
        passwordBox = (EditText) rootView.findViewById(R.id.et_login_password);
        sendButton = (Button) rootView.findViewById(R.id.b_login_login_button);
        // A null transformation on a button removes the all-caps transform, so the text shows
        // exactly as set.
        sendButton.setTransformationMethod(null);
        facebookButton = (Button) rootView.findViewById(R.id.b_login_facebook_login);
        facebookButton.setTransformationMethod(null);

        facebookButton.setText("Sign in with Facebook");
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook(view);
            }
        });


        cancelButton = (Button) rootView.findViewById(R.id.b_login_cancel);
        cancelButton.setTransformationMethod(null);
        forgotPassword = (TextView) rootView.findViewById(R.id.tv_login_forgot_password);
        termsText = (TextView) rootView.findViewById(R.id.tv_login_terms);
        firstNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        emailBoxLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_email_address);
        termsLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_terms_statement);
        ll_eye = (LinearLayout) rootView.findViewById(R.id.ll_eye);

        iv_eye = (ImageView) rootView.findViewById(R.id.iv_eye);
        setFonts();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                if (!application.debug) {
                    Map<String, String> articleParams = new HashMap<>();
                    Bundle params = new Bundle();
                    if (application.getCurrentUser() == null) {
                        articleParams.put("User_ID", "-678");
                        params.putString("User_ID", "-678");

                    } else {
                        articleParams.put("User_ID", application.getCurrentUser().getUserId() + "");
                        params.putString("User_ID", application.getCurrentUser().getUserId() + "");
                    }
                    articleParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Login_forgetpass", articleParams);
                }
                forgotPassword(v);
            }
        });
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done action submits the same way as the login button.
                    sendCredentials(v);
                    handled = true;
                }
                return handled;
            }
        });
        // A non-null cached email decides whether the box is prefilled; with no cached email the
        // box is cleared.
        cachedEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity) != null;
        if (!cachedEmail) {
            lastLoginEmail = null;
            emailBox.setText(null, TextView.BufferType.EDITABLE);
        } else {
            lastLoginEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity);
            // Set the email box's text to the last cached email
            firstTimeRegisterEmail = null;
            emailBox.setText(lastLoginEmail, TextView.BufferType.EDITABLE);

        }

        // Taken once per view creation; onGetUserSuccess and onPostCreateInviteSuccess read
        // DataStore again instead.
        p_deeplink = DataStore.getInstance().getPartyDeeplink();
        return rootView;
    }

    /**
     * Called from LoginManager's onSuccess: keeps the token, asks Graph for /me, and after the id
     * is parsed continues to fbLoginSuccess. A response without JSON or a JSON error shows the
     * Facebook error toast and stops.
     */
    public void FBLoginSuccess(LoginResult loginResult) {
        fbAccessToken = loginResult.getAccessToken().getToken();

        GraphRequest request = new GraphRequest(
                loginResult.getAccessToken(),
                "/me",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        /* handle the result */
                        try {
                            if (response.getJSONObject() == null) {
                                showFBLoginError();
                                return;
                            }
                            // Concatenating with "" turns the id into a string first, so parseLong
                            // works whether the JSON holds it as a string or a number.
                            fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));

                            fbLoginSuccess();

                        } catch (JSONException e) {
                            showFBLoginError();
                            e.printStackTrace();
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * With no stored Facebook token, the SDK login UI is launched and its result comes back
     * through onActivityResult. With a stored token, /me is requested directly and the login UI is
     * skipped.
     */
    public void loginWithFacebook(View view) {
        fb_logging = true;
        if (AccessToken.getCurrentAccessToken() == null) {

            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        } else {
            fbAccessToken = AccessToken.getCurrentAccessToken().getToken();
            Log.d(TAG, " LoginFacebook clicked! 3 ");

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            /* handle the result */
                            try {
                                if (response.getJSONObject() == null) {
                                    showFBLoginError();
                                    return;
                                }
                                fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                                // In this branch no FacebookCallback runs, so the flag is cleared
                                // here before authenticating.
                                fb_logging = false;
                                fbLoginSuccess();

                            } catch (JSONException e) {
                                showFBLoginError();
                                e.printStackTrace();
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }

    public void showFBLoginError() {
        Toast.makeText(activity, getString(R.string.e_facebook_login_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * The box starts masked by the asterisk transformation from setFonts with eye_logic false. The
     * first tap shows plain text and the orange eye; the next tap masks again with the standard
     * PasswordTransformationMethod rather than asterisks.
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
        tv_title.setText("Sign Up");
        // Sets the title before switching, so the bar reads "Sign Up" even before the sign-up
        // fragment rebuilds it.
        activity.showSimpleSignUpFragment();
    }

    /**
     * Display the first and last names in their appropriate boxes.
     */

    public void setFullName(String lastname, String firstname) {
        firstNameBox.setText(firstname, TextView.BufferType.EDITABLE);
        lastNameBox.setText(lastname, TextView.BufferType.EDITABLE);
    }


    // When user clicks forgot password
    public void forgotPassword(View view) {
        // An empty email box shows a toast and asks nothing. Otherwise the user confirms, "Yes"
        // shows the progress dialog and starts ForgetPassV2Operation, and the result comes back
        // through onGetDiscountsSuccess or onGetDiscountsError.
        final String email = emailBox.getText().toString();
        if (!email.equals("")) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Are you sure?")
                    .setMessage("Are you sure you wish to reset the password for " + email + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            Toast.makeText(activity,
                    getString(R.string.e_login_no_email),
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void sendForgetPassword(String email) {

        // Uses plain execute(), unlike the authentication path, which picks the thread pool on
        // newer SDKs.
        ForgetPassV2Operation forgotPassOperation = new ForgetPassV2Operation(this, email);
        forgotPassOperation.execute();
    }

    /**
     * Toggles between login view and registration view
     *
     * @param view
     */
    public void switchViews(View view) {
        /*
         * Change views to prepare for registration being requested
		 */
        if (!registrationMode) {
            if (!application.debug) {
                AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
            }
            sendButton.setText(getString(R.string.b_registration_register));
            forgotPassword.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.VISIBLE);
            termsLayout.setVisibility(View.VISIBLE);
            emailBoxLayout
                    .setBackgroundResource(R.drawable.text_fields_normal);
            emailBox.setText(firstTimeRegisterEmail,
                    TextView.BufferType.EDITABLE);
            registrationMode = true;

        }

        /*
         * Change views to prepare for log in being requested
		 */
        else {
            emailBoxLayout.setBackgroundResource(R.drawable.text_fields_top);
            forgotPassword.setVisibility(View.VISIBLE);
            lastNameLayout.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            termsLayout.setVisibility(View.GONE);

            sendButton.setText(getString(R.string.b_login_login));
            emailBox.setText(lastLoginEmail,
                    TextView.BufferType.EDITABLE);
            registrationMode = false;
        }
    }

    /**
     * Check to see if the user filled in the correct fields and her email
     * address is valid
     *
     * @return - true if all fields are syntactically valid false if otherwise
     */
    private boolean verifyFields() {
        // The empty-field check runs first, so an empty email box gets the incomplete-fields toast
        // rather than the invalid-email one. matches("") is true only for an empty string, so a
        // box holding spaces counts as filled and, for the email, then fails the pattern.
        boolean valid = false;
        EditText[] fields;
        // Check if fields are filled out
        if (registrationMode) {
            // Example: in registration mode with a blank first name the loop stops on the first
            // box, shows one toast and returns false.
            fields = new EditText[]{firstNameBox, lastNameBox, emailBox,
                    passwordBox};
        } else {
            fields = new EditText[]{emailBox, passwordBox};
        }
        for (EditText e : fields) {
            if (e.getText().toString().matches("")) {
                Toast.makeText(activity, getString(R.string.e_login_incomplete_fields),
                        Toast.LENGTH_LONG).show();
                return valid;
            }
        }

        // Check to make sure the email is valid
        if (emailBox.getText() != null) {
            String email = emailBox.getText().toString();
            emailMatcher = emailPattern.matcher(email);
            if (emailMatcher.matches()) {
                valid = true;
            } else {
                Toast.makeText(activity,
                        getString(R.string.e_login_invalid_email),
                        Toast.LENGTH_SHORT).show();
            }
        } else
            valid = true;

        return valid;
    }

    public void sendCredentials(View view) {
		/*
		 * Verify fields and proceed with authenticating.
		 */
        if (verifyFields()) {
            // The dialog stays up across authentication and the user lookup. onAuthenticateError,
            // onGetUserSuccess or onGetUserError closes it.
            mProgress.show(getFragmentManager(), "dialog_loading");
            AuthenticateOperation authOp = new AuthenticateOperation(application, emailBox
                    .getText().toString(), passwordBox.getText().toString(),
                    this);
            authOp.execute();
        }
    }

    /**
     * Reads all four boxes, including the name boxes, which are hidden outside registration mode.
     */
    private void updateCredentials() {
        credentialsMap.put("firstname", firstNameBox.getText().toString());
        credentialsMap.put("lastname", lastNameBox.getText().toString());
        credentialsMap.put("email", emailBox.getText().toString());
        credentialsMap.put("password", passwordBox.getText().toString());
    }

    /**
     * Check to see if the password is at least 6 characters long
     *
     * @return - true if the password has 6 or more characters false if
     * otherwise
     */
    public boolean validatePassword() {
        boolean valid = false;
        if (passwordBox.getText() != null) {
            String password = passwordBox.getText().toString();
            if (password.length() < 6) {
                Toast.makeText(activity,
                        getString(R.string.e_login_pass_too_short), Toast.LENGTH_SHORT)
                        .show();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void setFonts() {

        firstNameBox.setTypeface(application.azulFonts.avenirRegular);
        lastNameBox.setTypeface(application.azulFonts.avenirRegular);
        emailBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTypeface(application.azulFonts.avenirRegular);
        // Sets the initial asterisk masking that changeEye later replaces.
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
        // Declaring an options menu makes the activity create it, which runs onCreateOptionsMenu
        // and so setUpActionBar.
        setHasOptionsMenu(true);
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
    public void onAuthenticateSuccess(String userId) {
        // Authentication gives only a user id; the profile is fetched next, and the progress
        // dialog stays up until a GetUser callback closes it.
        GetUserOperation getOp = new GetUserOperation(application, userId, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getOp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getOp.execute();
        }

        // Also called in onGetUserSuccess, so a successful login reaches checkG5G5 twice.
        activity.checkG5G5();
    }

    @Override
    public void onAuthenticateError(String error) {
        // The dialog closes before any Facebook registration starts, so no progress is shown while
        // registering.
        closeDialog();
        String androidId = "";
        if (activity != null)
            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.activity);
        String schoolID = preferences.getString(SCHOOL_ID, "");
        String schoolID_LOC = preferences.getString(SCHOOL_ID_LOC, "");
        String deviceID = preferences.getString(DEVICE_ID, "");
        String utm_source = preferences.getString("download_from", "");
        String schoolString;

        // Example: if SCHOOL_ID_LOC is "000000" and SCHOOL_ID is "42", the registration is sent
        // "42"; for any other SCHOOL_ID_LOC value that value is sent.
        if (schoolID_LOC.equalsIgnoreCase("000000"))
            schoolString = schoolID;
        else
            schoolString = schoolID_LOC;
        // Only this exact server message, ignoring case, starts a Facebook registration, using
        // fbUserId and fbAccessToken from the latest Facebook attempt. Any other error is shown as
        // a toast.
        if (error.equalsIgnoreCase("No user with this Facebook login exists. Please sign up!")) {
            RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application,
                    fbUserId, fbAccessToken, schoolString, "", this);
            regFbUserOp.execute();
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    public void closeDialog() {
        // Dismissing only while the dialog is added keeps this from running on a dialog that was
        // never shown; dismissAllowingStateLoss also works in the background.
        if ((mProgress != null) && mProgress.isAdded()) {
            mProgress.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onForgotPassSuccess() {
        // Uses the current box text, which differs from the submitted address if the user edited
        // the box after confirming.
        Toast.makeText(activity, "An email has been sent to " + emailBox.getText().toString()
                + " with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();

    }

    @Override
    public void onForgotPassError() {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
        // Stores the cards on the current user, then sets RESULT_OK and the slide transition on
        // the activity without finishing it.
        application.getCurrentUser().setPaymentCards(paymentCards);
        closeDialog();


        activity.setResult(TasteBudMainActivity.RESULT_OK);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

    }

    @Override
    public void onGetCardsError(String error) {
        closeDialog();
    }

    @Override
    public void onGetUserSuccess(User user) {
        // A push_enabled value of 3 triggers a push update; its callbacks do nothing.
        if (user.getPush_enabled() == 3) {
            UpdatePushOperation pushOperation = new UpdatePushOperation(application, this);
            pushOperation.execute();

        }
        activity.activityLogin();

        Toast.makeText(activity, "Hello " + user.getFirstname() + ", you have successfully logged in!",
                Toast.LENGTH_LONG).show();
        closeDialog();
        // Records the login on the application and refreshes the user's purchases before
        // navigating.
        application.after_login = true;
        application.userPurchases();
        setTitle("");
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        // With a pending party deeplink the chain continues: CreateInviteOperation, then
        // onPostCreateInviteSuccess, AcceptPartyOperation, and finally onPostAcceptPartySuccess,
        // which opens transactions. With no deeplink it goes to offers.
        if (partyDeeplink != null) {

            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, partyDeeplink.getP_id(), partyDeeplink.getU_id(), this);
            createInviteOperation.execute();
        } else {
            // The reload flag is set before navigating so the offers fragment reloads, and its
            // discounts are requested right after.
            activity.newBrowseDealsFragment.reload = true;
            activity.gotoOffersFragment();
            activity.newBrowseDealsFragment.getDiscounts();
        }


        // The school id is turned into a string by concatenating with ""; the push registration
        // callbacks do nothing.
        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, "" + user.getSchool_id(), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerUserPushOperation.execute();
        }


        activity.checkG5G5();

    }

    @Override
    public void onGetUserError(String error) {
        closeDialog();

    }

    @Override
    public void onfbRegisterSuccess(User user, String errorMessage, String errorCoderMessage) {
        // Runs after a Facebook registration. Everything, including the follow-up authentication,
        // happens only when some view holds focus; with no focused view nothing happens.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.activity);
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();

        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            String schoolID = preferences.getString(SCHOOL_ID, "");
            String schoolID_LOC = preferences.getString(SCHOOL_ID_LOC, "");
            String deviceID = preferences.getString(DEVICE_ID, "");
            String schoolString;

            if (schoolID_LOC.equalsIgnoreCase("000000"))
                schoolString = schoolID;
            else
                schoolString = schoolID_LOC;
            if (!application.debug) {
                AzulFlurry.getInstance(application).sendFlurryEventUser("Signup_submit_complete", user.getUserId());
                // While the first-signup flag is unset, an event named "SchoolID_" plus the chosen
                // school is logged, holding the current user id or "-678". This handler never sets
                // the flag.
                if (!preferences.getBoolean(KEY_FIRST_SIGNUP, false)) {
                    String event = "SchoolID_" + schoolString;

                    Map<String, String> articleParams = new HashMap<>();
                    if (application.getCurrentUser() == null) {
                        articleParams.put(event, "-678");
                    } else {
                        articleParams.put(event, application.getCurrentUser().getUserId() + "");
                    }
                    Bundle params = new Bundle();
                    if (application.getCurrentUser() == null) {
                        params.putString(event, "-678");
                    } else {
                        params.putString(event, application.getCurrentUser().getUserId() + "");
                    }
                    articleParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent(event, articleParams);
                }
            }
            // Authenticates again with the same Facebook id and token, now that the account
            // exists, so the normal login path follows.
            fbLoginSuccess();
        }
    }

    /**
     * Push update results need no handling on this screen.
     */
    @Override
    public void onUpdatePushSuccess() {

    }

    @Override
    public void onUpdatePushError() {

    }

    @Override
    public void onPostCreateInviteSuccess(String success) {

        // Reads the deeplink again from DataStore rather than the p_deeplink snapshot, and accepts
        // that party.
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();

        AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
        acceptPartyOperation.execute();
    }


    @Override
    public void onPostCreateInviteError(String error) {
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        // Clearing the deeplink keeps later logins from retrying this invite; the whole back stack
        // is then popped.
        DataStore.getInstance().setPartyDeeplink(null);
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onPostAcceptPartySuccess(String success) {

        DataStore.getInstance().setPartyDeeplink(null);
        activity.showMyTransactionsFromLogin();

    }

    @Override
    public void onPostAcceptPartyError(String error) {
        // The error string "405" sends the user to the visa screen and keeps the deeplink in
        // DataStore. Any other error is shown, then the deeplink is cleared and the back stack
        // popped.
        if (error.equalsIgnoreCase("405")) {
            gotoVisa();
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();

            DataStore.getInstance().setPartyDeeplink(null);
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }


    public void gotoVisa() {
        // The application is locked before the visa fragment, built with the arguments true and 0,
        // is added.
        application.setLocked(true);
        activity.addFragment(TasteBudVisaExpressFragment.newInstance(true, 0), true);
    }

    /**
     * These two callbacks belong to ForgetPassV2Operation, so they report the password reset
     * result; the boolean argument is not read.
     */
    @Override
    public void onGetDiscountsSuccess(boolean success) {
        Toast.makeText(activity, "An email has been sent to " + emailBox.getText().toString()
                + " with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();
    }

    @Override
    public void onGetDiscountsError(boolean error) {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
        closeDialog();
    }

    /**
     * Push registration results need no handling on this screen.
     */
    @Override
    public void onRegisterUserPushOperationSuccess(String success) {

    }

    @Override
    public void onRegisterUserPushOperationError(String error) {

    }

    /**
     * Mirrors onfbRegisterSuccess: with no focused view nothing happens; otherwise the keyboard is
     * hidden, first-signup analytics may be logged, and fbLoginSuccess authenticates with the
     * stored Facebook id and token.
     */
    @Override
    public void onRegisterSuccess(User user, String errorMessage, String errorCoderMessage) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.activity);
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();

        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            String schoolID = preferences.getString(SCHOOL_ID, "");
            String schoolID_LOC = preferences.getString(SCHOOL_ID_LOC, "");
            String deviceID = preferences.getString(DEVICE_ID, "");
            String schoolString;

            if (schoolID_LOC.equalsIgnoreCase("000000"))
                schoolString = schoolID;
            else
                schoolString = schoolID_LOC;
            if (!application.debug) {
                AzulFlurry.getInstance(application).sendFlurryEventUser("Signup_submit_complete", user.getUserId());
                if (!preferences.getBoolean(KEY_FIRST_SIGNUP, false)) {
                    String event = "SchoolID_" + schoolString;

                    Map<String, String> articleParams = new HashMap<>();
                    if (application.getCurrentUser() == null) {
                        articleParams.put(event, "-678");
                    } else {
                        articleParams.put(event, application.getCurrentUser().getUserId() + "");
                    }
                    Bundle params = new Bundle();
                    if (application.getCurrentUser() == null) {
                        params.putString(event, "-678");
                    } else {
                        params.putString(event, application.getCurrentUser().getUserId() + "");
                    }
                    articleParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent(event, articleParams);
                }
            }
            fbLoginSuccess();
        }
    }

    /**
     * Resets the first-skip flag, records the login, closes the dialog, marks forAddCard and
     * resets purchases. Navigation happens only when some view holds focus.
     */
    public void afterSuccessReg(User user, String errorMessage) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FIRST_SKIP, false);
        // apply() writes in the background; the same editor is reused below and applied again.
        editor.apply();
        activity.activityLogin();

        closeDialog();
        forAddCard = true;
        application.resetPurchasese();
        View focused = activity.getCurrentFocus();
        if (focused != null) {

            String schoolID = preferences.getString(SCHOOL_ID, "");
            String schoolID_LOC = preferences.getString(SCHOOL_ID_LOC, "");
            String deviceID = preferences.getString(DEVICE_ID, "");
            String schoolString;

            if (schoolID_LOC.equalsIgnoreCase("000000"))
                schoolString = schoolID;
            else
                schoolString = schoolID_LOC;

            // The check uses DataStore's current deeplink, but the invite ids come from the
            // p_deeplink snapshot taken in onCreateView.
            if (DataStore.getInstance().getPartyDeeplink() != null) {

                CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, p_deeplink.getP_id(), p_deeplink.getU_id(), this);
                createInviteOperation.execute();
            } else if (errorMessage.equalsIgnoreCase("")) {
                if (!preferences.getBoolean(KEY_FIRST_SIGNUP, false)) {
                    editor.putString(SCHOOL_ID, schoolString);
                    editor.putBoolean(KEY_FIRST_SIGNUP, true);
                    editor.apply();
                    activity.showEnrollFromRegisterVisaFragment();
                } else {
                    activity.gotoOffersFragment();
                }
            } else {
                activity.gotoOffersFragment();
            }

        }
    }

    @Override
    public void onRegisterError(String error) {
        // The server error is shown as given, then the progress dialog is closed.
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        closeDialog();
    }
}
