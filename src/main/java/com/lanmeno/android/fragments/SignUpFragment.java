package com.lanmeno.android.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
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

public class SignUpFragment 
	extends AzulFragment 
	implements AuthenticateOperation.OnAuthenticateListener, 
		RegisterOperation.OnRegisterListener,
		GetUserOperation.OnGetUserListener,
		ForgotPassOperation.OnForgotPassListener,
		GetCardsOperation.OnGetCardsListener, 
		GetUniversitiesOperation.OnGetUniversitiesListener,
		ApplyG5G5Operation.OnPostG5G5Listener, 
		ApplyPromoCodeOperationV2.OnPostPromoCodeV2Listener, 
		CreateInviteOperation.OnPostCreateInviteListener,
		AcceptPartyOperation.OnPostAcceptPartyListener,
		ForgetPassV2Operation.OnGetDiscountsListener,
        RegisterUserPushOperation.OnRegisterUserPushOperationListener
{

	/** The Constant TAG. */
	private static final String TAG = SignUpFragment.class.getSimpleName();
	/** The email box. */
	private EditText emailBox;
    /** The password box. */
    private EditText passwordBox;
    /** The referral box. */
    private EditText referralBox;

    /** The user used to register. */
	private User user;
    /** The email pattern. */
  	private Pattern emailPattern;
  	/** The email matcher. */
  	private Matcher emailMatcher;
	/** The button that processes the Facebook Authentication */
	private Button facebookButton;
	/** The button that submits the registration. */
	private Button continueButton;
	/** Textview with terms of service */
	private TextView termsText;
    /** The registration mode flag. */
	private boolean registrationMode = false;
    /** The layout containing the first name text field. */
	private LinearLayout firstNameLayout;
    /** The layout containing the last name text field. */
	private LinearLayout lastNameLayout;
    /** The layout containing the email text field. */
	private LinearLayout emailBoxLayout;
    /** The layout containing the terms statement. */
	private LinearLayout termsLayout;

    /** The user's first name. */
	private EditText firstNameBox;
    /** The user's last name. */
	private EditText lastNameBox;
    /** The box showing the chosen university. */
    private TextView universityBox;
    /** The button that goes to the sign in screen. */
    private Button goto_signin_btn;

    /** The progress dialog. */
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");

    /** The flag to determine whether email address is cached. */
    private boolean cachedEmail;
    /** The email address that was last used to authenticate the user. */
    private String lastLoginEmail;
    /** The email address that the first time signup user uses to 
     *  register for an account. 
     */
    private String firstTimeRegisterEmail;

    /** The credentials map. */
    private HashMap<String, String> credentialsMap = new HashMap<String, String>();

	/** The callback manager. */
	public CallbackManager callbackManager;
	/** The facebook user's access token */
	private String fbAccessToken;
	/** The facebook user's user id */
	private long fbUserId;
    /** The name of the key of the deviceID */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /** The name of the key of the school ID */
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    /** The constant flag to indicate whether this is the first time signup or not. */
    private static final String KEY_FIRST_SIGNUP = "com.lanmeno.1st_app_signup";
    /** The constant flag to indicate whether this is the first time to show VISA skip page or not. */
    private static final String KEY_FIRST_SKIP = "com.lanmeno.1st_visa_skip.shown";


    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /** The argument key for whether the profile is a parent. */
    public static String ARG_PROFILE_PARENT = "profileIsParent";

    /** The deeplink from the party. */
	private PartyDeeplink p_deeplink;
	/** The university to which the user belongs */
	private University university;
	/** The list of available universities to choose from */
	private List<University> universities;

    /** The parent parameter. */
    private boolean myProfileIsParent;

    /** Set after a successful registration. */
    public boolean forAddCard;

	/**
	 * eye_logic true means the password is currently shown as plain text.
	 */
	private LinearLayout ll_eye;
	private boolean eye_logic = false;
	private ImageView iv_eye;

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Any progress dialog still showing is closed when the fragment pauses.
        closeDialog();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login result arrives through onActivityResult. It reaches the LoginManager
        // callback registered in onCreateView only via this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/** Saves the current state of this fragment.
	 * @param outstate the state to which the fragment will be set to
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		/*
		 * Super must be called to make sure all information is retained.
		 */
		super.onSaveInstanceState(outstate);
	}

	/**
	 * Launches a request to get the list of available universities.
	 */
	void setupUniversities(){

		/*
		 * Initialize the universities operation.
		 */
		GetUniversitiesOperation registerUser = new GetUniversitiesOperation(
				application, this);
		
		/*
		 * Kickoff the asyncTask.
		 */
		registerUser.execute();
	}

	/**
	 * Called when a user logs into FB successfully
	 */
	private void fbLoginSuccess(){

		if (university == null) {
			showSchools();
			return;
		}

		// The deeplink goes back into DataStore before registering. afterSuccessReg and
		// onGetCardsSuccess decide between the party-invite chain and the normal exit by reading
		// DataStore. This path also needs university to be set already, either by the first server
		// entry, the error fallback or the picker.
		DataStore.getInstance().setPartyDeeplink(p_deeplink);

		// ANDROID_ID stays empty when the fragment has no activity.
		String android_id = "";
		if (activity != null) {
			android_id = Settings.Secure.getString(activity
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// An empty referral box sends an empty code.
		String code = "";
		if(!referralBox.getText().toString().equalsIgnoreCase("")) {
			code = referralBox.getText().toString();
		}

		// Defaults to an empty string when "download_from" was never stored.
		String utm_source = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("download_from", "");

		/*
		 * Initialize the register with FB operation.
		 */

		RegisterOperation regFbUserOp = new RegisterOperation(
				utm_source, android_id, application, fbUserId, fbAccessToken,
				university.getSchool_id(), code, this);
		/*
		 * Kickoff the asyncTask.
		 */
		regFbUserOp.execute();
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Each findItem here expects the item to exist in the menu inflated above.
		super.onCreateOptionsMenu(menu,inflater);

		menu.findItem(R.id.mi_main_edit).setVisible(false);
		menu.findItem(R.id.dropdown).setVisible(false);
		menu.findItem(R.id.mi_main_drinks).setVisible(false);
		menu.findItem(R.id.mi_main_share).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

        /*
		 * Get the view.
		 */
		View view = inflater.inflate(R.layout.fragment_signup, container,
				false);



		/*
		 * Get the email pattern.
		 */
		emailPattern = Pattern.compile(EMAIL_PATTERN);

		// The SDK is initialised before the callback manager and login manager below are used.
		FacebookSdk.sdkInitialize(application);

		callbackManager = CallbackManager.Factory.create();

		// Success continues in FBLoginSuccess. Cancel leaves the form unchanged, and errors show a
		// toast.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						FBLoginSuccess(loginResult);
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						showFBLoginError();
					}
				});

		firstNameLayout = ((LinearLayout) view.findViewById(R.id.ll_login_first_name));
		lastNameLayout = ((LinearLayout) view.findViewById(R.id.ll_login_last_name));

        /*
         * Get the first name box.
         */
		firstNameBox = ((EditText) view.findViewById(R.id.et_login_first_name));
        /*
         * Get the last name box.
         */
		lastNameBox = ((EditText) view.findViewById(R.id.et_login_last_name));

        /*
         * Get the email address box.
         */
        emailBox = ((EditText) view.findViewById(R.id.et_login_email));
        universityBox = (TextView)view.findViewById(R.id.signup_university);
        referralBox = (EditText)view.findViewById(R.id.tv_promocode);

        /*
         * Get the password box.
         */
        passwordBox = ((EditText) view.findViewById(R.id.et_login_password));

		/*
		 * Get the Facebook button and setup click listener.
		 */
		facebookButton = ((Button) view
				.findViewById(R.id.b_login_facebook_login));
		// This text replaces whatever label the layout sets.
		facebookButton.setText("Sign up with Facebook");

		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginWithFacebook(v);
			}
		});

		/*
		 * Get the continue button.
		 */
		continueButton = ((Button) view.findViewById(R.id.button));

		/*
		 * Get the terms TextView
		 */
		termsText = (TextView) view.findViewById(R.id.tv_login_terms);

		/*
		 * Get the linear layouts to set the correct visibilities 
		 */
		firstNameLayout = ((LinearLayout) view.findViewById(R.id.ll_login_first_name));
		lastNameLayout = ((LinearLayout) view.findViewById(R.id.ll_login_last_name));

		emailBoxLayout = ((LinearLayout) view.findViewById(R.id.ll_login_email_address));
		termsLayout = ((LinearLayout) view.findViewById(R.id.ll_login_terms_statement));
		goto_signin_btn = ((Button) view.findViewById(R.id.b_login_cancel));
		
		// setFonts needs every box and button found first. It also sets the asterisk
		// transformation, which matches eye_logic starting as false (password hidden).
		setFonts();

		// The list starts empty rather than null, so showSchools shows only what the request
		// returns. Until the request returns, the picker has no entries.
		universities = new ArrayList<University>();

		ll_eye = (LinearLayout) view.findViewById(R.id.ll_eye);
		iv_eye = (ImageView) view.findViewById(R.id.iv_eye);

		ll_eye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeEye();
			}
		});


		setupUniversities();

        // Done on the keyboard submits just like the continue button. Other actions return false
        // and get default handling.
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


        // A stored last-login email decides the prefill. If one exists it is shown and no scraped
        // address is kept. Otherwise the box starts empty and the scraped address is held for
        // switchViews.
        cachedEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL,
                activity) != null;

        // The name read from the device profile on the sign-in screen (ReadProfileNameOperation).
        if (application.getMeProfileFirstName() != null) {
            setFullName(application.getMeProfileLastName(), application.getMeProfileFirstName());
        }

        if (!cachedEmail) {
            lastLoginEmail = null;
            firstTimeRegisterEmail = scrapeEmail();
          emailBox.setText(null, TextView.BufferType.EDITABLE);

        } else {
            lastLoginEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL,
                    activity);
            firstTimeRegisterEmail = null;
            emailBox.setText(lastLoginEmail, TextView.BufferType.EDITABLE);
        }

        // Returning false lets the touch continue to the view's own handling.
        universityBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) showSchools();
                return false;
            }
        });

        goto_signin_btn.setOnClickListener(new View.OnClickListener() {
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


		// The party deeplink's user code fills the referral box first. A referral deeplink, set
		// afterwards, overwrites it and is then cleared so it is used only once. The party
		// deeplink stays in DataStore.
		if (DataStore.getInstance().getPartyDeeplink() != null) {
			referralBox.setText("" + DataStore.getInstance().getPartyDeeplink().getU_code());
		}

		// p_deeplink is captured once here. afterSuccessReg and onGetCardsSuccess later read its
		// party and user ids.
		p_deeplink = DataStore.getInstance().getPartyDeeplink();

		if (DataStore.getInstance().getReferralDeeplink() != null) {
			referralBox.setText("" + DataStore.getInstance().getReferralDeeplink().getR_code());

			DataStore.getInstance().setReferralDeeplink(null);
		}

		/*
		  * Return the view.
		  */
		return view;
	}


	public void showFBLoginError(){
		Toast.makeText(activity, getString(R.string.e_facebook_login_failed),
				Toast.LENGTH_LONG).show();
	}

	public void changeEye(){

		eye_logic = ! eye_logic;

		if(eye_logic){
			// open
			iv_eye.setImageResource(R.drawable.orange_eye);
			// A null transformation shows the password as plain text.
			passwordBox.setTransformationMethod(null);

		}
		else{
			// Toggling back uses the platform transformation, not the asterisk one set in
			// setFonts.
			passwordBox.setTransformationMethod(new PasswordTransformationMethod());
			iv_eye.setImageResource(R.drawable.gray_eye);
		}
	}

    void goto_sign_in(){
        activity.showSignInFragment();
    }
    
	void showSchools(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		List<String> schools = new ArrayList<String>();
		// While it has entries the dialog cannot be dismissed with back, so the user must pick one.
		builder.setCancelable(universities != null && universities.isEmpty());

		// This fixed list of seven cities is used only when universities is null. It is shown in
		// insertion order, unsorted.
		if(universities == null){
			universities = new ArrayList<University>();

			University mizzou = new University("Columbus - Ohio","6");
			universities.add(mizzou);
			schools.add(mizzou.getName());

			University fl = new University("Corvallis - Oregon","5");
			universities.add(fl);
			schools.add(fl.getName());

			University am = new University("College Station - Texas","2");
			universities.add(am);
			schools.add(am.getName());

			University ut = new University("Austin - Texas","1");
			universities.add(ut);
			schools.add(ut.getName());

			University colorado = new University("Boulder - Colorado","7");
			universities.add(colorado);
			schools.add(colorado.getName());

			University usc = new University("Gainesville - Florida","3");
			universities.add(usc);
			schools.add(usc.getName());

			University osu = new University("Columbia - Missouri","4");
			universities.add(osu);
			schools.add(osu.getName());
		}

		else{
			// The list is sorted in place before the names are copied out. That keeps schools and
			// universities in the same order, so the index "which" in the click handler points at
			// the matching University.
			Collections.sort(universities, new Comparator<University>() {
				@Override
				public int compare(University t1, University t2) {
					return ((t1.getName().compareTo(t2.getName()) > 0) ? 1 : ((t1.getName().compareTo(t2.getName()) < 0) ? -1 : 0));
				}

			});

			for (int i = 0; i < universities.size() ; i++) {

				University university = universities.get(i);

				schools.add(university.getName());

			}
		}

		CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);

		builder.setTitle("Pick a city");

		builder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// "which" indexes universities directly. This holds only because both branches
				// above fill schools in the same order as universities.
				university = universities.get(which);
				universityBox.setText(university.getName());

				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Called after the login with Facebook button is pressed.
	 * 
	 * @param view the view that triggered this call.
	 */
	public void loginWithFacebook(View view) {

		// Without a current token, the login flow starts and returns through callbackManager. With
		// a token, /me is fetched directly.
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
		} else {
			fbAccessToken = AccessToken.getCurrentAccessToken().getToken();
			new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me",
					null,
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
								// The id is turned into text and parsed as a long, so "1234567890"
								// gives 1234567890L. Only JSONException is caught here.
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
					}
			).executeAsync();
		}
	}

	/**
	 * Sets the full name of the fragment.
	 * 
	 * @param lastName
	 *            The last name of the user.
	 * @param firstName
	 *            The first name of the user.
	 */
	public void setFullName(String lastName, String firstName) {
		firstNameBox.setText(firstName, TextView.BufferType.EDITABLE);
		lastNameBox.setText(lastName, TextView.BufferType.EDITABLE);
	}

	/**
	 * Scrapes the primary email address on the device.
	 * @return the primary email
	 */
	public String scrapeEmail() {
	    // Returns the first account name that matches the platform email pattern, in the order the
	    // accounts are returned. It returns an empty string when none match.
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    final Account[] accounts = AccountManager.get(activity).getAccounts();
	    String primaryEmail = new String();
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            primaryEmail = account.name;
	            break;
	        }
	    }
	    
	    return primaryEmail;
	}

    /** Handles the call back from the "forget password button". 
     * The action performed after clicking "forget password" is triggered.
     * @param view the view that triggered this method
     */
    public void forgotPassword(View view) {
    	// An empty email shows a toast and opens no dialog.
    	final String email = emailBox.getText().toString();

    	if (!email.equals("")) {

	        /*
	         * Prompts user with message.
	         */
	        AlertDialog dialog = (new AlertDialog.Builder(activity))
	                .setTitle("Are you sure?")
	                .setMessage(
	                    "Are you sure you wish to reset the password for " + email + "?")
	                .setPositiveButton("Yes",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int which) {
	                            // The progress dialog is shown before the request and closed by
	                            // onGetDiscountsSuccess or onGetDiscountsError.
	                            mProgress.show(getFragmentManager(), "dialog_loading");
	                            
	                            /*
	                             * Pull request to reset password.
	                             */
	                            sendForgetPassword(email);
	                            dialog.dismiss();
	                        }
	                    })
	                .setNegativeButton("No",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int which) {
	                            dialog.dismiss();
	                        }
	                    }).create();
	        
	        dialog.show();
        
    	} else {
            Toast.makeText(activity, getString(R.string.e_login_no_email),
                    Toast.LENGTH_SHORT).show();
    	}

    }

    /** Setup and launch an AsyncTask to send a request to reset password.
     * @param email the email that needs the reset password
     */
    public void sendForgetPassword(String email) {
        /*
         * Initialize the  operation.
         */
        ForgetPassV2Operation forgotPassOperation = new ForgetPassV2Operation(this, email);
        
        /*
         * Kickoff the asyncTask.
         */
        forgotPassOperation.execute();
    }


	public void FBLoginSuccess(LoginResult loginResult){

		// Analytics events are skipped in debug builds.
		if (!AzulApp.debug) {
			Map<String, String> params = new HashMap<String, String>();
			Bundle eventParams = new Bundle();

			if (application.getCurrentUser() == null){
				// "-678" is sent as User_ID whenever there is no current user.
				params.put("User_ID","-678");
				eventParams.putString("User_ID", "-678");
			}else{
				params.put("User_ID","" + application.getCurrentUser().getUserId());
				eventParams.putString("User_ID", "" + application.getCurrentUser().getUserId());
			}
			params.put("device_token",getDeviceToken());

			FlurryAgent.logEvent("Signup_facebook_init",params);

		}

		// The token is stored before the /me request so that fbLoginSuccess can send it together
		// with the user id.
		fbAccessToken = loginResult.getAccessToken().getToken();

		new GraphRequest(
				loginResult.getAccessToken(),
				"/me",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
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
				}
		).executeAsync();
	}

	/** Returns the stored device id used for Flurry events.
     * @return the device id, or an empty string
     */
	public String getDeviceToken(){
		// Returns an empty string when the fragment is detached or no id was stored.
		String FLURRY_DEVICE_ID = "";

		if (activity != null) {
			FLURRY_DEVICE_ID = PreferenceManager.getDefaultSharedPreferences(activity)
					.getString(DEVICE_ID, "");
		}

		return FLURRY_DEVICE_ID;
	}

	/**
	 * This shows the registration fields and replaces the email box text with the scraped address.
	 * That address is null when a last-login email was cached, which leaves the box empty.
	 */
	public void switchViews(View view) {

		if (!AzulApp.debug) {
			AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
		}
		// Shows the registration views.
		firstNameLayout.setVisibility(View.VISIBLE);
		lastNameLayout.setVisibility(View.VISIBLE);
		termsLayout.setVisibility(View.VISIBLE);
		emailBoxLayout.setBackgroundResource(R.drawable.text_fields_normal);
		emailBox.setText(firstTimeRegisterEmail, TextView.BufferType.EDITABLE);

		registrationMode = true;
	}

    /** Verifies if all the fields are filled out. 
     * @return if the verification passes
     */
	private boolean verifyFields() {
		/*
		 * Set the verification flag.
		 */
		boolean verificationPassed = false;

        /*
         * Obtain all the required fields
         */
        EditText[] fields = new EditText[]{firstNameBox, lastNameBox, 
                emailBox, passwordBox};

        /*
         * Check to make sure there are no empty fields.
         */
        for (EditText e : fields) {
            // matches("") is true only for empty text, so whitespace-only input passes. The first
            // empty field shows one toast and ends the check.
            if (e.getText().toString().matches("")) {
                Toast.makeText(activity,
                        getString(R.string.e_login_incomplete_fields),
                        Toast.LENGTH_LONG).show();
                return verificationPassed;
            }
        }

        /*
         * Validate email address.
         */
        if (emailBox.getText() != null) {
            String email = emailBox.getText().toString();
            emailMatcher = emailPattern.matcher(email);

            if (emailMatcher.matches()) {
                verificationPassed = true;
            } else {
                Toast.makeText(activity, getString(R.string.e_login_invalid_email),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
        	verificationPassed = true;
        }

		return verificationPassed;
	}

	/**
	 * Call back from hitting the submit button. This sends the user information
	 * to the server for processing.
	 * 
	 * @param view
	 *            the view that triggered this call
	 */
	public void sendCredentials(View view) {

        // verifyFields runs first, and the check short-circuits. So the password length is checked
        // only once all fields are filled and the email matches, and at most one error toast is
        // shown.
        if (verifyFields() && validatePassword()) {
			if (university == null) {
				showSchools();
				return;
			}
			if (!AzulApp.debug) {

				Map<String, String> params = new HashMap<String, String>();
				Bundle eventParams = new Bundle();

				if (application.getCurrentUser() == null){
					params.put("User_ID","-678");
					eventParams.putString("User_ID", "-678");
				}else{
					params.put("User_ID","" + application.getCurrentUser().getUserId());
					eventParams.putString("User_ID", "" + application.getCurrentUser().getUserId());
				}

				params.put("device_token",getDeviceToken());
				FlurryAgent.logEvent("Signup_submit_init", params);
			}

			// The map is rebuilt from the boxes on every submit. "university_id" holds the shown
			// city name, while the school id is passed to RegisterOperation separately.
			updateCredentials();

			String android_id = "";
			if (activity != null) {
				android_id = Settings.Secure.getString(activity
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

		String code = "";
		if(!referralBox.getText().toString().equalsIgnoreCase("")) {
			code = referralBox.getText().toString();
		}

		String utm_source = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("download_from", "");

        	/*
        	 * Initialize the register operation.
        	 */
    		RegisterOperation registerUser = new RegisterOperation(
				utm_source, android_id, application, credentialsMap, university.getSchool_id(), code, this);
			
			/*
			 * Kickoff the asyncTask.
			 */
			registerUser.execute();
        }
	}

    /** Updates the credentials to send to the server. */
    private void updateCredentials() {
    	credentialsMap.put("firstname", firstNameBox.getText().toString());
    	credentialsMap.put("lastname", lastNameBox.getText().toString());
    	credentialsMap.put("university_id", universityBox.getText().toString());
    	credentialsMap.put("email", emailBox.getText().toString());
    	credentialsMap.put("password", passwordBox.getText().toString());
    }

    /** Validates the password that the user has entered.
     * @return if the validation passes
     */
    public boolean validatePassword() {
    	boolean valid = false;
        if (passwordBox.getText() != null) {
            String password = passwordBox.getText().toString();
            
            // The minimum is 6 characters with no upper limit or content rule. "abcde" is rejected
            // and "abcdef" is accepted.
            if (password.length() < 6) {
                 Toast.makeText(activity, getString(R.string.e_login_pass_too_short),
                    Toast.LENGTH_SHORT).show();
            } else {
                valid = true;
            }
        } 
        
        return valid;
    }

    /** Sets the fonts for all the components of this fragment. */
	private void setFonts () {
		/*
		 * Set the first name box text style.
		 */
		firstNameBox.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the last name box text style.
		 */
		lastNameBox.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the university box text style.
		 */
		universityBox.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the referral box text style.
		 */
		referralBox.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the email box text style.
		 */
		emailBox.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the password box text style.
		 */
		passwordBox.setTypeface(application.azulFonts.avenirRegular);
		passwordBox.setTransformationMethod(new AsteriskPasswordTransformation());
		/*
		 * Set the facebook button text style.
		 */
		facebookButton.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the continue button text style.
		 */
		continueButton.setTypeface(application.azulFonts.avenirRegular);
		/*
		 * Set the terms text text style.
		 */
		termsText.setTypeface(application.azulFonts.avenirRegular);
	}

	@Override
	public void onStart() {
		super.onStart();
		// initFragment turns the options menu back on, so onCreateOptionsMenu runs and hides its
		// items.
		setHasOptionsMenu(false);
		initFragment();
	}


	public void initFragment () {
        setHasOptionsMenu(true);
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public String getTitle() {
		return "Sign Up";
	}

	/*
	 * Login call backs.
	 */
	@Override
	public void onAuthenticateSuccess(String userId) {
		/*
		 * Update the installation object in Parse.
		 */
		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		// The user id is stored on the Parse installation, and saveInBackground does not block
		// this callback.
		installation.put("userId", userId);
		installation.saveInBackground();

		/*
		 * Initialize the get user model operation.
		 */
		GetUserOperation getOp = new GetUserOperation(application, userId, this);

		/*
		 * Kick of the operation.
		 */
		getOp.execute();
	}

	@Override
	public void onAuthenticateError(String message) {

		// Only a message equal to the "no Facebook user found" string starts Facebook
		// registration, using the stored fbUserId and fbAccessToken. Any other message closes the
		// dialog and is shown as it is.
		if (message.equals(getString(R.string.e_auth_fb_no_user_found))) {
			// go to register from Fb
			String android_id = "";
			if (activity != null) {
				android_id = Settings.Secure.getString(activity
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

		String code = "";
		if(!referralBox.getText().toString().equalsIgnoreCase("")) {
			code = referralBox.getText().toString();
		}

		String utm_source = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("download_from", "");

			/*
			 * Initialize the register with FB operation.
			 */
			RegisterOperation regFbUserOp = new RegisterOperation(
				utm_source, android_id, application, fbUserId, fbAccessToken,
				university.getSchool_id(), code, this);
			/*
			 * Kickoff the asyncTask.
			 */
			regFbUserOp.execute();

		} else {

			closeDialog();
			/*
			 * Toast an error message.
			 */
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

    public void closeDialog() {
    	// The dialog is dismissed whenever it is added, also after the fragment state was saved.
    	// A dialog that was never shown is left alone.
    	if (mProgress != null && mProgress.isAdded()) {
    		mProgress.dismissAllowingStateLoss();
    	}
    }
	@Override
	public void onForgotPassSuccess() {
        /*
         * Display a success message to the user.
         */
        Toast.makeText(
                activity,
                "An email has been sent to " + emailBox.getText().toString()
                        + " with instructions for how to change your password",
                Toast.LENGTH_LONG).show();
        closeDialog();
	}

	@Override
	public void onForgotPassError() {
        /*
         * Display an error message to the user.
         */
        Toast.makeText(activity, getString(R.string.e_failed_no_internet),
                Toast.LENGTH_LONG).show();
        closeDialog();
	}

	/*
	 * Get cards call backs.
	 */
	@Override
	public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
		// This assumes the current user is set by the time the cards arrive.
		application.getCurrentUser().setPaymentCards(paymentCards);

        Toast.makeText(
                this.activity,
                "Hello " + application.getCurrentUser().getFirstname()
                        + ", you have successfully logged in!",
                Toast.LENGTH_LONG).show();
        closeDialog();
		// With no party deeplink, the activity is finished with RESULT_OK and the slide animation.
		// Otherwise the create-invite then accept-party chain starts.
		if(DataStore.getInstance().getPartyDeeplink()==null){
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		} else {

			CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, p_deeplink.getP_id(), p_deeplink.getU_id(), this);
			createInviteOperation.execute();
		}
    }

	@Override
	public void onGetCardsError(String message) {
        /*
         * Display an error message to the user.
         */
        Toast.makeText(activity, getString(R.string.e_failed_no_internet),
                Toast.LENGTH_SHORT).show();
        closeDialog();
	}


	/*
	 * Get user call backs.
	 */
	@Override
	public void onGetUserSuccess(User user) {
        // The progress dialog is closed before the cards request, so no dialog is shown while
        // cards load.
        this.closeDialog();

		/*
		 * Initialize the get cards operation.
		 */
		GetCardsOperation getCardsOp = new GetCardsOperation(application, this);

		/*
		 * Kick of the operation.
		 */
		getCardsOp.execute();

    }

	@Override
	public void onGetUserError(String message) {

        /*
		 * Display an error message to the user.
		 */
        Toast.makeText(activity, getString(R.string.e_failed_no_internet),
				Toast.LENGTH_SHORT).show();
		closeDialog();
	}

	/*
	 * Register call backs.
	 */
	@Override
	public void onfbRegisterSuccess(User user, String errors, String codeMessage) {

		this.user = user;

        this.closeDialog();

		if (!AzulApp.debug) {

			Map<String, String> params = new HashMap<String, String>();
			Bundle eventParams = new Bundle();

			if (application.getCurrentUser() == null){
				params.put("User_ID","-678");
				eventParams.putString("User_ID", "-678");
			}else{
				params.put("User_ID","" + application.getCurrentUser().getUserId());
				eventParams.putString("User_ID", "" + application.getCurrentUser().getUserId());
			}
			params.put("device_token",getDeviceToken());

			FlurryAgent.logEvent("Signup_facebook_complete", params);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

			// The event name carries the school id, so id "3" gives "SchoolID_3".
			String schoolID = "SchoolID_" + university.getSchool_id();

			//for school ID flurry stuff
			params = new HashMap<String, String>();

			if (application.getCurrentUser() == null){
				params.put(schoolID, "-678");
				eventParams.putString(schoolID, "-678");
			}else{
				params.put(schoolID, "" + application.getCurrentUser().getUserId());
				eventParams.putString(schoolID, "" + application.getCurrentUser().getUserId());
			}
			params.put("device_token", getDeviceToken());

			FlurryAgent.logEvent(schoolID, params);

		}

		// Purchases are reset once registration succeeds.
		application.resetPurchasese();

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// get the focused view
		View view = activity.getCurrentFocus();

		// All of the follow-up (afterSuccessReg, referral messages, push registration) runs only
		// when some view in the activity has focus. With no focused view, nothing after the
		// keyboard step happens.
		if(view != null){
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Without a referral code, afterSuccessReg receives the registration errors as its error
			// argument, as on the email path. An empty value there leads to the first-signup/VISA
			// branch.
			if(referralBox.getText().toString().equalsIgnoreCase("")) {
				afterSuccessReg(user, errors);

			} else {
				registerWithG5G5(codeMessage, errors);
			}

			// Registration errors are shown as a toast after the follow-up flow has started.
			if(!errors.equalsIgnoreCase("")) {
				Toast.makeText(activity, errors.toString(),
						Toast.LENGTH_LONG).show();
			}

			// Push registration is tied to the chosen school id.
			RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application,
					"" + university.getSchool_id(), this);
			registerUserPushOperation.execute();

		}
	}

    public void registerWithG5G5(String codeMessage, String fbMessage) {

        closeDialog();
        // Message locking is turned on before the result message is queued.
        application.setMessage_locked(true);
        //if succesful

        if(codeMessage.equalsIgnoreCase("")) {
            Message m = new Message("OK", "Woo hoo!", "Your $5 \"" + referralBox.getText().toString() + "\" code was successfully applied. Now go lock a discount", 0);
            DataStore.getInstance().addFocusedMessage(m, true);

            afterSuccessReg(user, fbMessage);

        } else {
            Message m = new Message("OK", "Oops", "The referral code was invalid. Please go to \"Promotions\" in the menu and try again.", 0);
            DataStore.getInstance().addFocusedMessage(m, true);
            afterSuccessReg(user, fbMessage);
        }
    }

    public void afterSuccessReg(User user, String error) {
        /*
         * Reset the shared preference for the VISA skip page.
         */
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Resetting this flag makes the VISA skip page count as not shown yet.
        editor.putBoolean(KEY_FIRST_SKIP, false);
        editor.apply();

		/*
		 * Update the installation object in Parse.
		 */
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", user.getUserId());
        installation.saveInBackground();

        /*
         * Update UI in main activity.
         */
        activity.activityLogin();
        closeDialog();
        // Marks that a registration succeeded in this fragment.
        forAddCard = true;
        application.resetPurchasese();

        // A pending party deeplink takes priority over both the VISA enrol screen and the
        // back-stack pop. The invite uses the ids from p_deeplink.
        if (DataStore.getInstance().getPartyDeeplink() != null) {
			CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, p_deeplink.getP_id(), p_deeplink.getU_id(), SignUpFragment.this);
			createInviteOperation.execute();
		} else {
			if (error.equalsIgnoreCase("")) {
				// On the first signup on this install, the school id is stored, the flag is set
				// and the VISA enrol screen is shown. On later signups the whole back stack is
				// popped instead.
				if (!sharedPref.getBoolean(KEY_FIRST_SIGNUP, false)) {
					editor.putString(SCHOOL_ID, university.getSchool_id());
					editor.putBoolean(KEY_FIRST_SIGNUP, true);
					editor.apply();
					activity.showEnrollFromRegisterVisaFragment();
				} else {
					if (getFragmentManager() != null) {
						// Popping with a null name and INCLUSIVE clears every back-stack entry.
						getFragmentManager().popBackStack(null,
								android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}

			} else {
				if (getFragmentManager() != null) {
					getFragmentManager().popBackStack(null,
							android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
    }

	@Override
	public void onRegisterSuccess(User user, String errors, String codeMessage) {

		/*
		 * Keep the registered user.
		 */
		this.user = user;

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(activity);

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// get the focused view
		View view = activity.getCurrentFocus();

		if(view != null){
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if (!AzulApp.debug) {
				AzulFlurry.getInstance(application).sendFlurryEventUser("Signup_submit_complete", user.getUserId());
				// This check runs before afterSuccessReg sets KEY_FIRST_SIGNUP, so the per-school
				// Flurry event is sent only for the first signup on this install. Moving
				// afterSuccessReg above this block would stop the event from ever firing.
				if (!sharedPref.getBoolean(KEY_FIRST_SIGNUP, false)) {

					String schoolID = "SchoolID_" + university.getSchool_id();

					//for school ID flurry stuff
					Map<String, String> params = new HashMap<String, String>();

					if (application.getCurrentUser() == null){
						params.put(schoolID, "-678");
					}else{
						params.put(schoolID, "" + application.getCurrentUser().getUserId());
					}

					Bundle eventParams = new Bundle();
					if (application.getCurrentUser() == null){
						eventParams.putString(schoolID, "-678");
					}else{
						eventParams.putString(schoolID, "" + application.getCurrentUser().getUserId());
					}
					params.put("device_token",getDeviceToken());
					FlurryAgent.logEvent(schoolID, params);
				}
			}



			if(referralBox.getText().toString().equalsIgnoreCase("")) {
				// The email path passes the registration errors as afterSuccessReg's error
				// argument.
				afterSuccessReg(user, errors);

			} else {
				registerWithG5G5(codeMessage, errors);
			}

			if(!errors.equalsIgnoreCase("")) {
				Toast.makeText(activity, errors.toString(),
						Toast.LENGTH_LONG).show();
			}

			RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application,
					"" + university.getSchool_id(), this);
			registerUserPushOperation.execute();

		}

    }

	@Override
	public void onRegisterError(String message) {
        /*
         * Display an error message to the user.
         */
        Toast.makeText(activity, message,
                Toast.LENGTH_LONG).show();
        closeDialog();
	}

	/**
	 * Use this call back handler to parse the list of universities that are returned
	 * when queried for by {@link #setupUniversities}. 
	 */
	@Override
	public void onGetUniversitiesSuccess(List<University> universities) {
		// The server list replaces the current one, and its first entry becomes the preselected
		// university. An empty list leaves university and the box text unchanged.
		this.universities = new ArrayList<University>();
		this.universities = universities;

        if (universities.size() > 0) {
            university = universities.get(0);
            universityBox.setText(university.getName());
        }
	}

	@Override
	public void onGetUniversitiesError(String message) {
		// Only the selection is set here. The box text and the picker list are left as they were.
		University ut = new University("The University of Texas at Austin","1");
		university = ut;
	}

	/**
	 * The G5G5 result is not used on this screen.
	 */
	@Override
	public void onPostG5G5Success(String message) {
	}

	@Override
	public void onPostG5G5Error(String error) {
	}

	@Override
	public void onPostPromoCodeV2Success(String message) {

		//if succesful
		Message m = new Message("OK", "Woo hoo!", "Your $5 \"" + referralBox.getText().toString() + "\" code was successfully applied. Now go lock a discount", 0);
		DataStore.getInstance().addFocusedMessage(m, true);
	}

	@Override
	public void onPostPromoCodeV2Error(String error) {
		Message m = new Message("OK", "Oops", "The referral code was invalid. Please go to \"Promotions\" in the menu and try again.", 0);
		DataStore.getInstance().addFocusedMessage(m, true);
	}

	@Override
	public void onPostAcceptPartySuccess(String message) {
		// The deeplink is cleared so the accepted party is not processed again.
		DataStore.getInstance().setPartyDeeplink(null);
		activity.showMyTransactionsFromSignup();

	}

	@Override
	public void onPostAcceptPartyError(String error) {
		// The error text "405" sends the user to VISA enrolment and keeps the deeplink. Any other
		// error clears the deeplink and pops the back stack.
		if (error.equalsIgnoreCase("405")) {
			activity.showEnrollFromRegisterVisaFragment();
		} else {
			Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
			DataStore.getInstance().setPartyDeeplink(null);
			if (getFragmentManager() != null) {
				getFragmentManager().popBackStack(null,
						android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

	@Override
	public void onPostCreateInviteSuccess(String message) {
		// The deeplink must still be in DataStore here. Only the error paths clear it before this
		// point.
		PartyDeeplink p = DataStore.getInstance().getPartyDeeplink();

		AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, p.getP_id(), this);
		acceptPartyOperation.execute();
	}

	@Override
	public void onPostCreateInviteError(String error) {
		Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
		DataStore.getInstance().setPartyDeeplink(null);
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack(null,
					android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * ForgetPassV2Operation reports back through these onGetDiscounts callbacks, not through
	 * onForgotPass*. They close the progress dialog that forgotPassword opened.
	 */
	@Override
	public void onGetDiscountsSuccess(boolean status) {
		/*
         * Display a success message to the user.
         */

		Toast.makeText(
				activity,
				"An email has been sent to " + emailBox.getText().toString()
						+ " with instructions for how to change your password",
				Toast.LENGTH_LONG).show();
		closeDialog();
	}

	@Override
	public void onGetDiscountsError(boolean status) {
		Toast.makeText(activity, getString(R.string.e_failed_no_internet),
				Toast.LENGTH_LONG).show();
		closeDialog();
	}

	/**
	 * The push registration result is not used on this screen.
	 */
	@Override
	public void onRegisterUserPushOperationSuccess(String message) {

	}

	@Override
	public void onRegisterUserPushOperationError(String error) {

	}
}
