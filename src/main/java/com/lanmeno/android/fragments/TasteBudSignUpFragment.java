/*
 * Runs the sign-up screen: it collects name, email, password, city and an optional referral code,
 * or signs up through Facebook, and sends a RegisterOperation. Results come back through the
 * listener callbacks below, which chain into later steps. After registration the user id goes onto
 * the Parse installation, push registration follows, and routing leads either to the party invite
 * steps (CreateInvite then AcceptParty) or to the enroll or offers screen. The shared fields
 * `university`, `p_deeplink` and `fb_logging` link these steps. onCreateView must run first,
 * because it builds the views, the email pattern and the Facebook callback manager that every
 * later method relies on.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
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
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.ApplyG5G5Operation;
import com.lanmeno.android.asyncTasks.ApplyPromoCodeOperationV2;
import com.lanmeno.android.asyncTasks.AuthenticateOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.ForgetPassV2Operation;
import com.lanmeno.android.asyncTasks.ForgotPassOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.RegisterOperation;
import com.lanmeno.android.asyncTasks.RegisterUserPushOperation;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.externals.AsteriskPasswordTransformation;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.pojos.University;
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
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The fragment passes itself as the listener to each operation it starts, so every network result
 * comes back into one of the on...Success or on...Error methods of this class.
 */
public class TasteBudSignUpFragment extends TasteBudFragment implements AuthenticateOperation.OnAuthenticateListener, RegisterOperation.OnRegisterListener, GetUserOperation.OnGetUserListener, ForgotPassOperation.OnForgotPassListener, GetCardsOperation.OnGetCardsListener, GetUniversitiesOperation.OnGetUniversitiesListener, ApplyG5G5Operation.OnPostG5G5Listener, ApplyPromoCodeOperationV2.OnPostPromoCodeV2Listener, CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener, ForgetPassV2Operation.OnGetDiscountsListener, RegisterUserPushOperation.OnRegisterUserPushOperationListener {
    /**
     * afterSuccessReg writes this key as false on every successful registration; nothing here
     * reads it.
     */
    private static final String KEY_FIRST_SKIP = "com.lanmeno.1st_visa_skip.shown";
    /**
     * afterSuccessReg sets this to true the first time a clean registration is routed to the
     * enroll screen. While it is false, onRegisterSuccess also logs a per-school analytics event.
     */
    private static final String KEY_FIRST_SIGNUP = "com.lanmeno.1st_app_signup";
    /**
     * Preference key where afterSuccessReg saves the chosen school id, on the first sign-up only.
     */
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private static final String TAG = SignUpFragment.class.getSimpleName();
    /**
     * Preference key that getDeviceToken reads; a missing entry yields an empty string.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    private ImageButton ib_left;
    private Button bt_right;
    private ImageView iv_eye;
    private LinearLayout ll_eye;
    private TextView tv_title;
    /**
     * afterSuccessReg sets this to true once a registration completes.
     */
    public boolean forAddCard;
    private boolean myProfileIsParent;
    /**
     * Compiled in onCreateView, so verifyFields cannot run before the view exists.
     */
    private Pattern emailPattern;
    private Matcher emailMatcher;
    private LinearLayout termsLayout, firstNameLayout, lastNameLayout, emailBoxLayout;
    private TextView termsText;
    private EditText firstNameBox, lastNameBox, passwordBox, emailBox, referralBox;
    private TextView universityBox;
    private Button facebookButton, continueButton, goto_signin_btn;
    private User user;
    private String lastLoginEmail, firstTimeRegisterEmail;
    /**
     * Set by loginWithFacebook or FBLoginSuccess just before the "/me" request, and read by both
     * Facebook registration calls.
     */
    private String fbAccessToken;
    /**
     * Parsed from the "id" field of the Graph "/me" response. Both RegisterOperation Facebook
     * calls read it, so it must be set before either call.
     */
    private long fbUserId;
    private View v_home;
    /**
     * Party deeplink as it stood when the view was created. CreateInvite calls take the party and
     * user ids from this copy, even after DataStore's own value changes.
     */
    private PartyDeeplink p_deeplink;
    /**
     * True when Memory holds a last-used email, which onCreateView then writes into the email box.
     */
    private boolean cachedEmail;
    /**
     * The chosen city. It stays null until onGetUniversitiesSuccess gets a non-empty list,
     * onGetUniversitiesError runs, or the user picks from showSchools. Both registration paths
     * refuse to send while it is null.
     */
    private University university;
    /**
     * Empty list from onCreateView until onGetUniversitiesSuccess swaps in the server list.
     * showSchools builds its fixed city list only when this field is null.
     */
    private List<University> universities;
    /**
     * One progress dialog for the whole fragment. In the shown code only the forgot-password
     * confirmation shows it, and closeDialog hides it from many callbacks.
     */
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");
    /**
     * The five keys are rewritten by updateCredentials before each email registration, so earlier
     * values never linger under other keys.
     */
    private HashMap<String, String> credentialsMap = new HashMap<String, String>();
    private boolean registrationMode = false;
    /**
     * True while the password is shown as plain text; changeEye flips it.
     */
    private boolean eye_logic = false;
    /**
     * True while a Facebook login or "/me" request is in progress. onPause checks it so the
     * Facebook login UI, which pauses this fragment, does not make it pop the whole back stack.
     */
    private boolean fb_logging = false;
    /**
     * Created in onCreateView, and onActivityResult forwards to it, so the Facebook login result
     * reaches the callback registered there.
     */
    public CallbackManager callbackManager;
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Rebuilds the custom action bar on every resume, because onPause blanks its title.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpActionBar();

    }

    /**
     * When this fragment still fills content_frame and no Facebook login is running, pausing pops
     * the whole back stack, so leaving the screen discards it. During a Facebook login the pause
     * is expected and the stack stays as it is.
     */
    @Override
    public void onPause() {
        super.onPause();
        // tv_title already exists here because setUpActionBar ran in onCreateView.
        tv_title.setText("");
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag instanceof TasteBudSignUpFragment) {
            if (getFragmentManager() != null)
                if (!fb_logging)
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Closes the progress dialog here; closeDialog uses dismissAllowingStateLoss because the
        // instance state may already be saved at this point.
        closeDialog();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The Facebook login UI returns its result here; the CallbackManager then hands it to the
     * FacebookCallback registered in onCreateView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The request runs asynchronously. Its result arrives in onGetUniversitiesSuccess or
     * onGetUniversitiesError, and either one may set `university`.
     */
    void setupUniversities() {
        GetUniversitiesOperation registerUser = new GetUniversitiesOperation(application, this);
        registerUser.execute();

    }

    /**
     * Registers the Facebook user with fbUserId and fbAccessToken, both set just before by the
     * "/me" Graph request. university is set by onGetUniversitiesSuccess, onGetUniversitiesError
     * or the city picker; until then the picker opens instead. The deeplink captured in
     * onCreateView is put back into DataStore first, so the later invite step finds it.
     */
    private void fbLoginSuccess() {

        // The picker only records the choice and does not call this method again, so Facebook
        // sign-up has to be started again after a city is picked.
        if (university == null) {
            showSchools();
            return;
        }

        DataStore.getInstance().setPartyDeeplink(p_deeplink);
        // Stays empty when the fragment has no activity, and is then sent as an empty device id.
        String androidId = "";
        if (activity != null)
            androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String code = "";

        // The referral code is sent only when the box has text; otherwise an empty code is sent.
        if (!referralBox.getText().toString().equalsIgnoreCase("")) {

            code = this.referralBox.getText().toString();
        }

        activity.checkBottomNavigation();
        activity.checkG5G5();
        // The install source is read from the "download_from" preference and defaults to empty.
        String utm_source = PreferenceManager.getDefaultSharedPreferences(activity).getString("download_from", "");
        // This constructor takes the Facebook id and token in place of credentialsMap, plus the
        // school id of the chosen city.
        RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application, fbUserId, fbAccessToken, university.getSchool_id(), code, this);
        regFbUserOp.execute();


    }

    /**
     * Each item is looked up before it is hidden because the shared menu may not contain it. Then
     * the custom action bar is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.findItem(R.id.mi_main_edit) != null)
            menu.findItem(R.id.mi_main_edit).setVisible(false);
        if (menu.findItem(R.id.dropdown) != null)
            menu.findItem(R.id.dropdown).setVisible(false);
        if (menu.findItem(R.id.mi_main_drinks) != null)
            menu.findItem(R.id.mi_main_drinks).setVisible(false);
        if (menu.findItem(R.id.mi_main_share) != null)
            menu.findItem(R.id.mi_main_share).setVisible(false);
        setUpActionBar();

    }

    /**
     * Shows the support action bar with its default home icon and title, without the custom view.
     */
    public void setUpActionBar1() {
        ActionBar mActionBar = activity.getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mActionBar.show();

    }

    /**
     * Each call inflates a new custom view, so bt_right, ib_left and tv_title always point at the
     * latest one. The screen width picks the title form. At 480 px the title is padded with spaces
     * and the empty bt_right stays visible. At 1080 px, or when there is no window manager and the
     * default 501 applies, the plain title shows and bt_right is gone.
     */
    public void setUpActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
        actionBar.setElevation(10.0f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);

        actionBar.setBackgroundDrawable(new ColorDrawable(0xffff9933));

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.VISIBLE);
        bt_right.setText("");
        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);
        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setTypeface(application.azulFonts.avenirMedium);
        int width = 501;
        if (activity.getWindowManager() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            width = displayMetrics.widthPixels;


        }
        if (width < 500) {
            tv_title.setText("Sign Up                ");
        } else {
            tv_title.setText("Sign Up");
            bt_right.setVisibility(View.GONE);

        }

    }

    /**
     * setUpActionBar runs first so tv_title exists before any callback touches it. The Facebook
     * SDK is initialised before the CallbackManager is created and registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setUpActionBar();
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        emailPattern = Pattern.compile(EMAIL_PATTERN);
        FacebookSdk.sdkInitialize(application);

        callbackManager = CallbackManager.Factory.create();
        // All three outcomes clear fb_logging. Only a success continues, through FBLoginSuccess,
        // which then fetches the Facebook profile.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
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
                        showFBLoginError();
                    }
                });


        firstNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        firstNameBox = (EditText) rootView.findViewById(R.id.et_login_first_name);
        lastNameBox = (EditText) rootView.findViewById(R.id.et_login_last_name);
        emailBox = (EditText) rootView.findViewById(R.id.et_login_email);
        universityBox = (TextView) rootView.findViewById(R.id.signup_university);
        referralBox = (EditText) rootView.findViewById(R.id.tv_promocode);
        passwordBox = (EditText) rootView.findViewById(R.id.et_login_password);


        facebookButton = (Button) rootView.findViewById(R.id.b_login_facebook_login);
        // With the transformation method cleared, the button shows its text exactly as set,
        // without any caps transformation from the theme.
        facebookButton.setTransformationMethod(null);
        facebookButton.setText("Sign up with Facebook");
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // loginWithFacebook sets the flag again; it is raised here before the login UI can
                // pause the fragment.
                fb_logging = true;
                loginWithFacebook(view);

            }
        });
        continueButton = (Button) rootView.findViewById(R.id.button);
        continueButton.setTransformationMethod(null);
        termsText = (TextView) rootView.findViewById(R.id.tv_login_terms);
        firstNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_last_name);
        emailBoxLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_email_address);
        termsLayout = (LinearLayout) rootView.findViewById(R.id.ll_login_terms_statement);
        goto_signin_btn = (Button) rootView.findViewById(R.id.b_login_cancel);
        goto_signin_btn.setTransformationMethod(null);

        // Needs every view found above. It also puts the asterisk transformation on the password,
        // so the password starts hidden to match eye_logic being false.
        setFonts();
        // An empty list, not null, so until the server list arrives showSchools lists no cities
        // and does not use its fixed list.
        universities = new ArrayList<>();

        ll_eye = (LinearLayout) rootView.findViewById(R.id.ll_eye);
        iv_eye = (ImageView) rootView.findViewById(R.id.iv_eye);

        ll_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEye();

            }
        });
        setupUniversities();
        // Pressing Done on the password keyboard submits the same way the continue button does.
        // Other IME actions return false and keep their default handling.
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendCredentials(v);
                    handled = true;
                }
                return handled;
            }
        });

        // Memory returns null when no email was saved; any saved value is put back into the email
        // box.
        cachedEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity) != null;
        if (!cachedEmail) {
            lastLoginEmail = null;
            emailBox.setText(null, TextView.BufferType.EDITABLE);
        } else {
            lastLoginEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, activity);
            firstTimeRegisterEmail = null;
            emailBox.setText(lastLoginEmail, TextView.BufferType.EDITABLE);
        }

        // Opens the city picker when the finger lifts. Returning false lets the view go on with
        // its own touch handling.
        universityBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) showSchools();
                return false;
            }
        });

        this.goto_signin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goto_sign_in();

            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCredentials(v);

            }
        });
        // A party deeplink fills the referral box with its u_code. A referral deeplink, checked
        // next, overwrites it and is then cleared, so it is applied only once.
        if (DataStore.getInstance().getPartyDeeplink() != null) {
            referralBox.setText("" + DataStore.getInstance().getPartyDeeplink().getU_code());

        }

        p_deeplink = DataStore.getInstance().getPartyDeeplink();
        if (DataStore.getInstance().getReferralDeeplink() != null) {

            referralBox.setText("" + DataStore.getInstance().getReferralDeeplink().getR_code());
            DataStore.getInstance().setReferralDeeplink(null);

        }

        return rootView;
    }

    public void showFBLoginError() {
        Toast.makeText(activity, getString(R.string.e_facebook_login_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Each call flips between plain text and hidden. Hiding again uses the platform
     * PasswordTransformationMethod, not the asterisk transformation set in setFonts.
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

    /**
     * Sets the title before handing off to the activity's sign-in screen.
     */
    void goto_sign_in() {
        tv_title.setText("Sign In");
        activity.showSimpleSignInFragment(false);

    }

    /**
     * Builds the name list in the same order as `universities`, so the tapped index maps straight
     * back to a University.
     */
    void showSchools() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> schools = new ArrayList<String>();
        // While it has entries the dialog cannot be dismissed with back, so the user must pick one.
        builder.setCancelable(universities != null && universities.isEmpty());
        // The fixed seven-city list is built only when universities is null, and it stays in the
        // field for later calls.
        if (universities == null) {
            universities = new ArrayList<>();


            University ohio = new University("Columbus - Ohio", "6");
            universities.add(ohio);
            schools.add(ohio.getName());


            University osu = new University("Corvallis - Oregon", "5");
            universities.add(osu);
            schools.add(osu.getName());


            University am = new University("College Station - Texas", "2");
            universities.add(am);
            schools.add(am.getName());


            University ut = new University("Austin - Texas", "1");
            universities.add(ut);
            schools.add(ut.getName());


            University colorado = new University("Boulder - University", "7");
            universities.add(colorado);
            schools.add(colorado.getName());

            University fl = new University("Gainesville - Florida", "3");
            universities.add(fl);
            schools.add(fl.getName());

            University mizzou = new University("University of Missouri", "4");
            universities.add(mizzou);
            schools.add(mizzou.getName());
        } else {

            // Sorts the shared list in place, so the order of `universities` changes for good and
            // the names below are built afterwards in that order.
            Collections.sort(universities, new Comparator<University>() {

                @Override
                public int compare(University school1, University school2) {

                    // Reduces String.compareTo to -1, 0 or 1, so the ordering is case-sensitive.
                    // For example, "Boulder" sorts before "austin" because 'B' (66) is less than
                    // 'a' (97).
                    return school1.getName().compareTo(school2.getName()) > 0 ? 1 : school1.getName().compareTo(school2.getName()) < 0 ? -1 : 0;


                }
            });
            for (int i = 0; i < universities.size(); i++) {
                University university = universities.get(i);
                schools.add(university.getName());

            }
        }
        CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);
        builder.setTitle("Pick a city");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // `which` indexes universities directly; this holds because the names were added
                // in the list's current order.
                university = universities.get(which);
                universityBox.setText(university.getName());
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Without a current Facebook token it starts the login UI asking for email, and the result
     * returns through onActivityResult to FBLoginSuccess. With a token it reuses it and fetches
     * "/me" directly.
     */
    public void loginWithFacebook(View view) {
        fb_logging = true;
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("email")
            );

        } else {
            fbAccessToken = AccessToken.getCurrentAccessToken().getToken();
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    try {
                        if (response.getJSONObject() == null) {
                            fb_logging = false;
                            showFBLoginError();
                            return;
                        }
                        // Going through a string lets the id parse whether the JSON holds it as
                        // text or as a number.
                        fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                        fb_logging = false;
                        fbLoginSuccess();

                    } catch (JSONException e) {
                        fb_logging = false;
                        showFBLoginError();
                        e.printStackTrace();
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * The last name comes first in the parameter list.
     */
    public void setFullName(String lastname, String firstname) {
        firstNameBox.setText(firstname, TextView.BufferType.EDITABLE);
        lastNameBox.setText(lastname, TextView.BufferType.EDITABLE);
    }

    /**
     * An empty email box only shows a toast. Otherwise a confirmation dialog appears, and "Yes"
     * shows the progress dialog and sends the reset. The reply comes back in onGetDiscountsSuccess
     * or onGetDiscountsError.
     */
    public void forgotPassword(View view) {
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
            Toast.makeText(activity, getString(R.string.e_login_no_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ForgetPassV2Operation reports through the OnGetDiscountsListener methods of this class.
     */
    public void sendForgetPassword(String email) {

        ForgetPassV2Operation forgotPassOperation = new ForgetPassV2Operation(this, email);
        forgotPassOperation.execute();
    }

    /**
     * Outside debug builds it logs the start event with the current user id, or "-678" when no one
     * is signed in. It then stores the token and fetches "/me" to get the numeric Facebook id.
     */
    public void FBLoginSuccess(LoginResult loginResult) {
        AzulApp application = this.application;
        if (!AzulApp.debug) {
            Map<String, String> articleParams = new HashMap<>();
            Bundle bundle = new Bundle();
            if (this.application.getCurrentUser() == null) {
                articleParams.put("User_ID", "-678");
                bundle.putString("User_ID", "-678");

            } else {
                articleParams.put("User_ID", this.application.getCurrentUser().getUserId() + "");
                bundle.putString("User_ID", this.application.getCurrentUser().getUserId() + "");

            }
            articleParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Signup_facebook_init", articleParams);

        }
        fbAccessToken = loginResult.getAccessToken().getToken();
        fb_logging = true;
        new GraphRequest(loginResult.getAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    if (response.getJSONObject() == null) {
                        fb_logging = false;
                        showFBLoginError();
                        return;
                    }
                    fbUserId = Long.parseLong("" + response.getJSONObject().get("id"));
                    fb_logging = false;

                    fbLoginSuccess();

                } catch (JSONException e) {
                    fb_logging = false;

                    showFBLoginError();
                    e.printStackTrace();

                }
            }
        }).executeAsync();
    }

    /**
     * Returns an empty string when there is no activity or no stored value.
     */
    public String getDeviceToken() {

        String deviceID = "";
        if (activity != null) {
            deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");

        }
        return deviceID;
    }

    /**
     * Shows the name and terms rows, resets the email row background and marks the screen as being
     * in registration mode.
     */
    public void switchViews(View view) {
        AzulApp application = this.application;
        if (!AzulApp.debug) {
            AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
        }

        firstNameLayout.setVisibility(View.VISIBLE);
        lastNameLayout.setVisibility(View.VISIBLE);
        termsLayout.setVisibility(View.VISIBLE);

        emailBoxLayout.setBackgroundResource(R.drawable.text_fields_normal);
        emailBox.setText(firstTimeRegisterEmail, TextView.BufferType.EDITABLE);

        registrationMode = true;

    }

    private boolean verifyFields() {
        boolean result = false;

        EditText[] fields = new EditText[]{
                firstNameBox,
                lastNameBox,
                emailBox,
                passwordBox
        };
        for (EditText field : fields) {
            if (field.getText().toString().matches("")) {
                // One of the fields is not completed. Stop the submission right here.
                Toast.makeText(activity, getString(R.string.e_login_incomplete_fields), Toast.LENGTH_LONG).show();
                return result;
            }
        }

        if (emailBox.getText() != null) {
            String email = emailBox.getText().toString();
            emailMatcher = emailPattern.matcher(email);
            if (!emailMatcher.matches()) {
                Toast.makeText(activity, getString(R.string.e_login_invalid_email), Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        } else {
            // This should never happen.
            result = true;
        }

        return result;
    }

    /**
     * The && short-circuits, so when a field is empty the password check and its toast are
     * skipped. Analytics and updateCredentials run before the city check. Without a city, the
     * incomplete-fields toast shows and nothing is sent.
     */
    public void sendCredentials(View view) {

        if (verifyFields() && validatePassword()) {
            AzulApp application = this.application;
            if (!AzulApp.debug) {
                Map<String, String> articleParams = new HashMap<>();
                Bundle bundle = new Bundle();
                if (this.application.getCurrentUser() == null) {
                    articleParams.put("User_ID", "-678");
                    bundle.putString("User_ID", "-678");

                } else {
                    articleParams.put("User_ID", this.application.getCurrentUser().getUserId() + "");
                    bundle.putString("User_ID", this.application.getCurrentUser().getUserId() + "");

                }
                articleParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Signup_submit_init", articleParams);

            }

            updateCredentials();

            String androidId = "";

            if (activity != null)
                androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String code = "";

            if (!referralBox.getText().toString().equalsIgnoreCase("")) {

                code = referralBox.getText().toString().toString();
            }


            String utm_source = PreferenceManager.getDefaultSharedPreferences(activity).getString("download_from", "");

            if (university == null) {
                Toast.makeText(activity, getString(R.string.e_login_incomplete_fields), Toast.LENGTH_LONG).show();
                return;
            }
            RegisterOperation registerUser = new RegisterOperation(utm_source, androidId, application, credentialsMap, university.getSchool_id(), code, this);

            registerUser.execute();
        }

    }

    /**
     * "university_id" holds the city name shown in universityBox; the school id itself goes to
     * RegisterOperation as a separate argument.
     */
    private void updateCredentials() {
        credentialsMap.put("firstname", firstNameBox.getText().toString());
        credentialsMap.put("lastname", lastNameBox.getText().toString());
        credentialsMap.put("university_id", universityBox.getText().toString());
        credentialsMap.put("email", emailBox.getText().toString());
        credentialsMap.put("password", passwordBox.getText().toString());

    }

    /**
     * A password needs at least 6 characters: "12345" shows the too-short toast and "123456"
     * passes. Null text returns false with no toast.
     */
    public boolean validatePassword() {
        boolean result = false;
        if (passwordBox.getText() != null) {
            String password = passwordBox.getText().toString();
            if (password.length() < 6) {
                Toast.makeText(activity, getString(R.string.e_login_pass_too_short), Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    private void setFonts() {
        firstNameBox.setTypeface(application.azulFonts.avenirRegular);
        lastNameBox.setTypeface(application.azulFonts.avenirRegular);
        universityBox.setTypeface(application.azulFonts.avenirRegular);
        referralBox.setTypeface(application.azulFonts.avenirRegular);
        emailBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTransformationMethod(new AsteriskPasswordTransformation());
        facebookButton.setTypeface(application.azulFonts.avenirRegular);
        continueButton.setTypeface(application.azulFonts.avenirRegular);
        termsText.setTypeface(application.azulFonts.avenirRegular);
        goto_signin_btn.setTypeface(application.azulFonts.avenirRegular);

    }


    /**
     * initFragment turns the options menu back on right after, so the menu is enabled once onStart
     * ends.
     */
    @Override
    public void onStart() {
        super.onStart();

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

    /**
     * Returns an empty title; setUpActionBar's custom view shows the visible title instead.
     */
    @Override
    public String getTitle() {
        return "";
    }


    /**
     * Stores the user id on the current Parse installation in the background, then loads the user.
     * The chain goes on through onGetUserSuccess, GetCards and onGetCardsSuccess.
     */
    @Override
    public void onAuthenticateSuccess(String userId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", userId);
        installation.saveInBackground();
        GetUserOperation getOp = new GetUserOperation(application, userId, this);
        getOp.execute();
    }

    @Override
    public void onAuthenticateError(String error) {
        // The match is on message text, so only the exact "no Facebook user found" string turns an
        // auth failure into a Facebook registration. Any other error closes the dialog and shows a
        // toast.
        if (error.equals(getString(R.string.e_auth_fb_no_user_found))) {


            String androidId = "";


            if (activity != null)
                androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String code = "";

            if (!referralBox.getText().toString().equalsIgnoreCase("")) {

                code = this.referralBox.getText().toString();
            }


            String utm_source = PreferenceManager.getDefaultSharedPreferences(activity).getString("download_from", "");
            // Uses the fbUserId and fbAccessToken from the last Facebook login, plus the chosen
            // university.
            RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application, fbUserId, fbAccessToken, university.getSchool_id(), code, this);
            regFbUserOp.execute();
        } else {
            closeDialog();

            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses only when the dialog is added, so this is a no-op when it was never shown or has
     * already gone.
     */
    public void closeDialog() {
        if (mProgress != null && mProgress.isAdded())
            mProgress.dismissAllowingStateLoss();
    }


    @Override
    public void onForgotPassSuccess() {
        Toast.makeText(activity, "An email has been sent to " + emailBox.getText().toString() + " with instructions for how to change your password", Toast.LENGTH_LONG).show();

        closeDialog();

    }

    @Override
    public void onForgotPassError() {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();

        closeDialog();
    }

    /**
     * Saves the cards on the current user and greets them. With no party deeplink in DataStore the
     * activity finishes with RESULT_OK. Otherwise the invite steps start, with ids taken from
     * p_deeplink.
     */
    @Override
    public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
        application.getCurrentUser().setPaymentCards(paymentCards);
        Toast.makeText(this.activity, "Hello " + application.getCurrentUser().getFirstname() + ", you have successfully logged in!", Toast.LENGTH_LONG).show();

        closeDialog();
        if (DataStore.getInstance().getPartyDeeplink() == null) {

            activity.setResult(activity.RESULT_OK);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        } else {
            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, p_deeplink.getP_id(), p_deeplink.getU_id(), this);
            createInviteOperation.execute();
        }
    }

    @Override
    public void onGetCardsError(String error) {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        closeDialog();

    }

    /**
     * Card loading starts only after the user has loaded, so getCurrentUser is set by the time
     * onGetCardsSuccess reads it.
     */
    @Override
    public void onGetUserSuccess(User user) {
        closeDialog();
        GetCardsOperation getCardsOp = new GetCardsOperation(application, this);
        getCardsOp.execute();
        activity.checkG5G5();


    }

    @Override
    public void onGetUserError(String error) {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        closeDialog();

    }

    /**
     * Same flow as onRegisterSuccess, for a Facebook registration. As in onRegisterSuccess,
     * afterSuccessReg receives error. That string decides whether the first-sign-up enroll screen
     * can appear.
     */
    @Override
    public void onfbRegisterSuccess(User user, String error, String errorCoderMessage) {
        this.user = user;
        closeDialog();
        AzulApp application = this.application;

        if (!AzulApp.debug) {
            Map<String, String> articleParams = new HashMap<>();
            Bundle bundle = new Bundle();
            if (this.application.getCurrentUser() == null) {
                articleParams.put("User_ID", "-678");
                bundle.putString("User_ID", "-678");

            } else {
                articleParams.put("User_ID", this.application.getCurrentUser().getUserId() + "");
                bundle.putString("User_ID", this.application.getCurrentUser().getUserId() + "");

            }
            articleParams.put("device_token", getDeviceToken());

            FlurryAgent.logEvent("Signup_facebook_complete", articleParams);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // The event name carries the school id; school id "5" logs as "SchoolID_5".
            String schoolID = ("SchoolID_" + university.getSchool_id());
            articleParams = new HashMap<>();

            if (this.application.getCurrentUser() == null) {
                articleParams.put(schoolID, "-678");
                bundle.putString(schoolID, "-678");

            } else {
                articleParams.put(schoolID, this.application.getCurrentUser().getUserId() + "");
                bundle.putString(schoolID, this.application.getCurrentUser().getUserId() + "");

            }
            articleParams.put("device_token", getDeviceToken());


            FlurryAgent.logEvent(schoolID, articleParams);


        }
        // Runs before the routing below; the same reset runs again inside afterSuccessReg.
        application.resetPurchasese();


        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        activity.checkBottomNavigation();
        // An empty referral box goes straight to afterSuccessReg. Otherwise registerWithG5G5 first
        // queues the referral result message, then calls the same method.
        if (this.referralBox.getText().toString().equalsIgnoreCase("")) {
            afterSuccessReg(user, error);
        } else {
            registerWithG5G5(errorCoderMessage, error);
        }
        if (!error.equalsIgnoreCase("")) {

            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
        // Push registration takes the school id as a string and runs after routing has begun.
        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, university.getSchool_id() + "", this);
        registerUserPushOperation.execute();
        activity.checkG5G5();

    }

    /**
     * Makes no request. It locks messages, queues one of two focused messages depending on whether
     * errorCodeMessage is empty, and both branches continue to afterSuccessReg.
     */
    public void registerWithG5G5(String errorCodeMessage, String errorMessage) {

        closeDialog();
        application.setMessage_locked(true);
        if (errorCodeMessage.equalsIgnoreCase("")) {

            Message message = new Message("OK", "Woo hoo!", "Your $5 \"" + referralBox.getText().toString() + "\" code was successfully applied. Now go lock a discount", 0);
            DataStore.getInstance().addFocusedMessage(message, true);
            afterSuccessReg(user, errorMessage);
        } else {
            Message message = new Message("OK", "Oops", "The referral code was invalid. Please go to \"Promotions\" in the menu and try again.", 0);
            DataStore.getInstance().addFocusedMessage(message, true);
            afterSuccessReg(user, errorMessage);

        }
    }

    /**
     * Tags the Parse installation, logs in on the activity and routes. A party deeplink starts
     * CreateInvite and then AcceptParty. A clean first sign-up saves the school id, sets
     * KEY_FIRST_SIGNUP and opens enroll. Every other case opens offers. For example, a second
     * registration with error "" goes to offers.
     */
    public void afterSuccessReg(User user, String errorMessage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FIRST_SKIP, false).apply();

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", user.getUserId());
        installation.saveInBackground();

        activity.activityLogin();
        closeDialog();
        forAddCard = true;
        application.resetPurchasese();
        // Checks DataStore's deeplink but builds the invite from the p_deeplink copy made in
        // onCreateView.
        if (DataStore.getInstance().getPartyDeeplink() != null) {

            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, p_deeplink.getP_id(), p_deeplink.getU_id(), this);
            createInviteOperation.execute();
        } else if (errorMessage.equalsIgnoreCase("")) {
            if (!preferences.getBoolean(KEY_FIRST_SIGNUP, false)) {

                // `university` is non-null here, since neither registration path sends without it.
                editor.putString(SCHOOL_ID, university.getSchool_id()).apply();
                editor.putBoolean(KEY_FIRST_SIGNUP, true).apply();
                activity.showEnrollFromRegisterVisaFragment();

            } else activity.gotoOffersFragment();

        } else {
            activity.gotoOffersFragment();

        }
    }

    /**
     * Opens the visa express fragment, flagged as coming from registration, and adds it to the
     * back stack.
     */
    public void gotoVisa() {

        TasteBudVisaExpressFragment tasteBudSignUpFragment = TasteBudVisaExpressFragment.newInstance(true, 0);
        tasteBudSignUpFragment.fromRegister = true;
        activity.addFragment(tasteBudSignUpFragment, true);

    }

    /**
     * Completes an email registration. `university` is non-null here because sendCredentials
     * returns before registering without one. Routing through afterSuccessReg happens before the
     * error toast and the push registration.
     */
    @Override
    public void onRegisterSuccess(User user, String error, String errorCoderMessage) {
        this.user = user;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        AzulApp application = this.application;

        if (!AzulApp.debug) {
            AzulFlurry.getInstance(application).sendFlurryEventUser("Signup_submit_complete", user.getUserId());

            // The per-school event logs only while KEY_FIRST_SIGNUP is false. afterSuccessReg,
            // called below, may set it, so the check must run first.
            if (!preferences.getBoolean(KEY_FIRST_SIGNUP, false)) {
                String schoolID = ("SchoolID_" + university.getSchool_id());
                Map<String, String> articleParams = new HashMap<>();
                if (this.application.getCurrentUser() == null) {
                    articleParams.put(schoolID, "-678");

                } else {
                    articleParams.put(schoolID, this.application.getCurrentUser().getUserId() + "");

                }
                Bundle bundle = new Bundle();
                if (this.application.getCurrentUser() == null) {
                    bundle.putString(schoolID, "-678");

                } else {
                    bundle.putString(schoolID, this.application.getCurrentUser().getUserId() + "");

                }
                articleParams.put("device_token", getDeviceToken());

                FlurryAgent.logEvent(schoolID, articleParams);
            }

        }

        if (this.referralBox.getText().toString().equalsIgnoreCase("")) {
            afterSuccessReg(user, error);
        } else {
            registerWithG5G5(errorCoderMessage, error);
        }
        if (!error.equalsIgnoreCase("")) {

            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
        activity.checkBottomNavigation();

        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, university.getSchool_id() + "", this);
        registerUserPushOperation.execute();

        activity.checkG5G5();

    }


    @Override
    public void onRegisterError(String error) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        closeDialog();

    }

    /**
     * Replaces the list with the server's. A non-empty list preselects its first entry. An empty
     * list leaves `university` as it was, so the user must still pick or wait for a later value.
     */
    @Override
    public void onGetUniversitiesSuccess(List<University> universities) {
        this.universities = new ArrayList<>();
        this.universities = universities;
        if (universities.size() > 0) {
            university = universities.get(0);
            universityBox.setText(university.getName());
        }
    }

    @Override
    public void onGetUniversitiesError(String error) {

        // Sets a fixed university with id "1". It updates neither universityBox nor the
        // universities list, so the picker still shows the empty list.
        University ut = new University("The University of Texas at Austin", "1");
        university = ut;
    }

    /**
     * No action on either G5G5 outcome.
     */
    @Override
    public void onPostG5G5Success(String success) {

    }

    @Override
    public void onPostG5G5Error(String error) {

    }

    /**
     * Shows the same success message that registerWithG5G5 queues.
     */
    @Override
    public void onPostPromoCodeV2Success(String success) {
        Message message = new Message("OK", "Woo hoo!", "Your $5 \"" + referralBox.getText().toString() + "\" code was successfully applied. Now go lock a discount", 0);
        DataStore.getInstance().addFocusedMessage(message, true);
    }

    /**
     * Shows the same invalid-code message that registerWithG5G5 queues.
     */
    @Override
    public void onPostPromoCodeV2Error(String error) {
        Message message = new Message("OK", "Oops", "The referral code was invalid. Please go to \"Promotions\" in the menu and try again.", 0);
        DataStore.getInstance().addFocusedMessage(message, true);
    }

    /**
     * Clears the deeplink so later logins do not repeat the invite, then shows transactions.
     */
    @Override
    public void onPostAcceptPartySuccess(String success) {
        DataStore.getInstance().setPartyDeeplink(null);

        activity.showMyTransactionsFromSignup();
    }

    @Override
    public void onPostAcceptPartyError(String error) {
        // The literal "405" opens the enroll screen and keeps the deeplink. Any other error shows
        // a toast, drops the deeplink and clears the back stack.
        if (error.equalsIgnoreCase("405")) {
            activity.showEnrollFromRegisterVisaFragment();

        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            DataStore.getInstance().setPartyDeeplink(null);
            if (getFragmentManager() != null)
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    }

    @Override
    public void onPostCreateInviteSuccess(String success) {
        // Reads the party id from DataStore rather than p_deeplink. Both callers only start the
        // invite while DataStore's deeplink is non-null.
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
        acceptPartyOperation.execute();
    }

    @Override
    public void onPostCreateInviteError(String error) {
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        DataStore.getInstance().setPartyDeeplink(null);
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Success reply of the forgot-password request. The boolean is not read, and any success shows
     * the email-sent toast.
     */
    @Override
    public void onGetDiscountsSuccess(boolean status) {

        Toast.makeText(activity, "An email has been sent to " + emailBox.getText().toString() + " with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();

    }

    @Override
    public void onGetDiscountsError(boolean error) {
        Toast.makeText(activity, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
        closeDialog();

    }

    /**
     * No action on either push registration outcome.
     */
    @Override
    public void onRegisterUserPushOperationSuccess(String success) {

    }

    @Override
    public void onRegisterUserPushOperationError(String error) {

    }
}
