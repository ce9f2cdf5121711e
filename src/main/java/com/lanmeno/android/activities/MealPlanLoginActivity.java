/*
 * Drives a sign-in and sign-up screen whose two modes are toggled by switchViews, and submits
 * either email and password or Facebook credentials through async operations whose listener
 * callbacks this activity implements. Successful authentication leads to GetUserOperation, then
 * GetCardsOperation, and only the cards callback stores the cards, sets RESULT_OK and finishes.
 * Each error callback in that chain shows a toast and closes the shared progress dialog. Facebook
 * login runs through LoginManager, then a Graph "/me" request for the user id, then authentication
 * by id and token. An authentication error meaning no such user becomes a Facebook registration
 * with the selected university, which is also read by the picker and the email registration path.
 */
package com.lanmeno.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.RegisterOperation;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.externals.AsteriskPasswordTransformation;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.User;
import com.parse.ParseInstallation;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each async operation is built with this activity as its listener, so every network result comes
 * back through one of the callbacks below on this instance.
 */
public class MealPlanLoginActivity extends Activity
implements AuthenticateOperation.OnAuthenticateListener, RegisterOperation.OnRegisterListener, GetUserOperation.OnGetUserListener, ForgotPassOperation.OnForgotPassListener, GetCardsOperation.OnGetCardsListener, GetUniversitiesOperation.OnGetUniversitiesListener
{
    private static final String TAG = LoginActivity.class.getSimpleName();

    public AzulApp application;
    /**
     * A single dialog instance is shown with the tag "dialog_loading" before each network step and
     * stays up across the whole authenticate, user and cards chain until closeDialog runs.
     */
    AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");

	private EditText passwordBox;
    private Button facebookButton;
    private Button continueButton;
    private TextView forgotPassword;
    private TextView termsText;
    private TextView textView2;
    private TextView signup_university;
    
    private EditText firstNameBox;
    private EditText lastNameBox;
    private EditText emailBox;

    private Pattern emailPattern;
    private Matcher emailMatcher;
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    
    /**
     * Filled by updateCredentials with the keys firstname, lastname, email and password just
     * before a RegisterOperation is built; later attempts overwrite the same keys.
     */
    private HashMap<String, String> credentialsMap = new HashMap<String, String>();

    private String lastLoginEmail;
    private boolean cachedEmail;
    /**
     * Set from scrapeEmail only when no last email is stored, otherwise null; the email box is not
     * filled from it.
     */
    private String firstTimeRegisterEmail;

    /**
     * Null until the university list loads (it is then set to the first entry) or the user picks
     * one; both registration paths check it before reading the school id.
     */
    private University university;
    
    /**
     * Set in the Graph callback once "/me" returns, after fbAccessToken; both are read by
     * fbLoginSuccess and again by the Facebook registration in onAuthenticateError.
     */
    private long fbUserId;
    private String fbAccessToken;
    private CallbackManager callbackManager;

    /**
     * False shows the sign-in fields, true the sign-up fields; verifyFields and sendCredentials
     * branch on it, and only switchViews changes it.
     */
    private boolean registrationMode = false;
    
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout emailBoxLayout;
    private LinearLayout termsLayout;

    private LinearLayout ll_login_text_fields;
    private LinearLayout ll_login_promocode;
    private LinearLayout ll_signin_text_fields;
    private Button b_goto_signin;
    private Button b_goto_signup;
    private View v_login_above_referral;
    
    /**
     * Null until GetUniversitiesOperation succeeds; showSchools and sendCredentials start a new
     * load when they find it null.
     */
    private List<University> universities;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.mealplan_activity_layout);
        application = (AzulApp)getApplicationContext();
        emailPattern = Pattern.compile(EMAIL_PATTERN);

        firstNameLayout = (LinearLayout)findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout)findViewById(R.id.ll_login_last_name);
        ll_login_promocode = (LinearLayout)findViewById(R.id.ll_login_promocode);
        ll_login_text_fields = (LinearLayout)findViewById(R.id.ll_login_text_fields);
        
        firstNameBox = (EditText)findViewById(R.id.et_login_first_name);
        lastNameBox = (EditText)findViewById(R.id.et_login_last_name);
        emailBox = (EditText)findViewById(R.id.et_login_email);
        passwordBox = (EditText)findViewById(R.id.et_login_password);
        
        facebookButton = (Button)findViewById(R.id.b_login_facebook_login);
        continueButton = (Button)findViewById(R.id.button);
        
        forgotPassword = (TextView)findViewById(R.id.tv_login_forgot_password);
        textView2 = (TextView)findViewById(R.id.textView2);
        termsText = (TextView)findViewById(R.id.tv_login_terms);
        
        firstNameLayout = (LinearLayout)findViewById(R.id.ll_login_first_name);
        lastNameLayout = (LinearLayout)findViewById(R.id.ll_login_last_name);
        emailBoxLayout = (LinearLayout)findViewById(R.id.ll_login_email_address);
        termsLayout = (LinearLayout)findViewById(R.id.ll_login_terms_statement);
        
        ll_signin_text_fields = (LinearLayout)findViewById(R.id.ll_signin_text_fields);
        signup_university = (TextView)findViewById(R.id.signup_university);
        v_login_above_referral = findViewById(R.id.v_login_above_referral);
        
        b_goto_signin = (Button)findViewById(R.id.b_goto_signin);
        b_goto_signup = (Button)findViewById(R.id.b_goto_signup);
        
        // setFonts styles the views bound above, so it must follow them; setupUniversities only
        // starts the load, and its result arrives later in onGetUniversitiesSuccess.
        setFonts();
        setupUniversities();
        
        // The Facebook login screen's result comes back through onActivityResult to this callback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is stored before the Graph request because fbLoginSuccess, reached
                // only from its callback, needs both the token and the id.
                fbAccessToken = loginResult.getAccessToken().getToken();
                new GraphRequest(loginResult.getAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            // A response without JSON is reported like any Facebook error, with a
                            // toast; no progress dialog is showing yet at this point.
                            if (response.getJSONObject() == null) {
                                onError(null);
                                return;
                            }
                            // The id is read as an Object, turned into a string by concatenation
                            // and parsed, so an id of "1234" becomes 1234L.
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
                Toast.makeText(MealPlanLoginActivity.this, getString(R.string.e_facebook_login_failed), Toast.LENGTH_LONG).show();
            }
        });
        
        // Opens the picker only on ACTION_UP so a single tap opens it once; returning false lets
        // the view's own touch handling go on.
        signup_university.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) showSchools();
				return false;
			}
		});

        forgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgotPassword(v);
			}
		});
        
        /*
         * Enables action when password field is used for login
         */
        passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is consumed; any other editor action keeps its default
                // behaviour.
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    sendCredentials(v);
                    handled = true;
                }

                return handled;
            }
        });

        /* 
         * Check if user has previously logged in.
         * Remember if TRUE/FALSE was found.
         */
        cachedEmail = (Memory.getSomeString(Memory.KEY_LAST_EMAIL, this) != null);

        if (!cachedEmail)
        {
            /*
             * If no email found, prompt for email and password.
             */
            lastLoginEmail = null;
            
            //scrape the email if there's no cached one
            firstTimeRegisterEmail = scrapeEmail();
            
            // With no stored email the box is cleared, so the user types an address.
            emailBox.setText(null, TextView.BufferType.EDITABLE);
        }

        else
        {
            lastLoginEmail = Memory.getSomeString(Memory.KEY_LAST_EMAIL, this);
            firstTimeRegisterEmail = null;
            
            emailBox.setText(lastLoginEmail, TextView.BufferType.EDITABLE);
        }
        
        // Names are prefilled only when a profile first name is held; setFullName takes the last
        // name first.
        if (application.getMeProfileFirstName() != null)
        {
        	setFullName(application.getMeProfileLastName(), application.getMeProfileFirstName());
        }
    }//end onCreate
    
	/**
	 * Each call starts a new request; callers use it to retry after a failed or missing load.
	 */
	void setupUniversities()
    {
		GetUniversitiesOperation registerUser = new GetUniversitiesOperation(
				application, this);
		registerUser.execute();
    }
    
    /**
     * Authenticates by Facebook id and token; the result reaches onAuthenticateSuccess or
     * onAuthenticateError with the dialog still showing.
     */
    private void fbLoginSuccess(){
    	mProgress.show(getFragmentManager(), "dialog_loading");
    	
    	AuthenticateOperation authOp = new AuthenticateOperation(application, fbUserId, fbAccessToken, this);
    	authOp.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // closeDialog dismisses only an attached dialog, so this is harmless when none is
        // showing.
        closeDialog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the Facebook login screen's result reaches the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

 

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items.
        return true;
    }
    
    /**
     * Scrapes the phone for registered accounts and returns the first one
     * whose name is an email address, or an empty string if there is none.
     */
    public String scrapeEmail()
    {
        // Uses the platform email pattern, not EMAIL_PATTERN, so an account name can match here
        // and still fail verifyFields.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        // The empty string is returned when no account name matches; the loop stops at the first
        // match, so account order decides which address wins.
        String primaryEmail = new String();
        for(Account account : accounts)
        {
            if(emailPattern.matcher(account.name).matches())
            {
            	primaryEmail = (String) account.name;
            	break;
            }
        }
        
        return primaryEmail;
    }
    
    /**
     * Reached from the continue button and from the keyboard's Done action; sign-in mode
     * authenticates with email and password, while sign-up mode also checks password length and a
     * chosen university before registering.
     */
    public void sendCredentials(View view)
    {

        if (verifyFields())
        {

            if(!registrationMode){
            	mProgress.show(getFragmentManager(), "dialog_loading");
            	
            	AuthenticateOperation authOp = new AuthenticateOperation(application, emailBox.getText().toString(), passwordBox.getText().toString(), this);
            	authOp.execute();
                
            }else{
            
                if(validatePassword()){

                	// If the list never loaded, a reload starts so the picker has data next time;
                	// no dialog has been shown, so returning here leaves nothing open.
                	if (university == null) {
                		Toast.makeText(this, "Please pick a school", Toast.LENGTH_SHORT).show();
                		if (universities == null) setupUniversities();
                		return;
                	}

                	// The dialog is shown only after every check passes, so each early return
                	// above leaves no dialog to close.
                	mProgress.show(getFragmentManager(), "dialog_loading");

                	// The map is passed to RegisterOperation below, so it must be filled first.
                	updateCredentials();
        			String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        			// The "download_from" preference defaults to "" when it was never set.
        			String utm_source = PreferenceManager.getDefaultSharedPreferences(this).getString("download_from", "");
        			// university is non-null here; it is set from the first loaded university
        			// or from the picker in showSchools.
        			RegisterOperation registerUser = new RegisterOperation(utm_source, androidId, application, credentialsMap, university.getSchool_id(), "", this);
        			registerUser.execute();
                }
                
            }//end if
        }//end if
    }//end sendCredentials()
     
    /**
     * Flips registrationMode and the visible field groups together; the Flurry event is sent only
     * when entering sign-up and AzulApp.debug is false.
     */
    public void switchViews(View view){
    	if (registrationMode){
    		ll_login_text_fields.setVisibility(View.GONE);
    		termsLayout.setVisibility(View.GONE);
    		continueButton.setVisibility(View.GONE);
			ll_login_promocode.setVisibility(View.GONE);
			v_login_above_referral.setVisibility(View.GONE);
			
    		ll_signin_text_fields.setVisibility(View.VISIBLE);
    		forgotPassword.setVisibility(View.VISIBLE);
    		
    		b_goto_signin.setVisibility(View.GONE);
			b_goto_signup.setVisibility(View.VISIBLE);
    		
    		registrationMode = false;
    		
    		facebookButton.setText("Log in with Facebook");
    		
    	}else{
    		if (!AzulApp.debug) AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_New_User");
    		ll_login_text_fields.setVisibility(View.VISIBLE);
    		termsLayout.setVisibility(View.VISIBLE);
    		continueButton.setVisibility(View.VISIBLE);
			ll_login_promocode.setVisibility(View.VISIBLE);
			v_login_above_referral.setVisibility(View.VISIBLE);
    		
			ll_signin_text_fields.setVisibility(View.GONE);
    		forgotPassword.setVisibility(View.GONE);
    		
    		b_goto_signin.setVisibility(View.VISIBLE);
			b_goto_signup.setVisibility(View.GONE);

			facebookButton.setText("Sign up with Facebook");
    		
    		registrationMode = true;
    		
    	}
    }

    /**
     * Accepts six or more characters: "abc12" (length 5) shows a toast and returns false, "abc123"
     * returns true; null text returns false without a toast.
     */
    public boolean validatePassword()
    {
        boolean valid = false;
        if(passwordBox.getText() != null)
        {
            String password = passwordBox.getText().toString();
            
            if(password.length() < 6)
            {
                Toast.makeText(this, getString(R.string.e_login_pass_too_short), Toast.LENGTH_SHORT).show();         
            }

            else
            {
                valid = true;
            }
        }
        
        return valid;
        
    }
    
    private void updateCredentials()
    {
        credentialsMap.put("firstname", firstNameBox.getText().toString());
        credentialsMap.put("lastname", lastNameBox.getText().toString());

        credentialsMap.put("email", emailBox.getText().toString());
        credentialsMap.put("password", passwordBox.getText().toString());
    }
    
    /**
     * Sign-up checks four fields and sign-in two; the first empty one shows a toast and returns
     * false, and otherwise the email must match EMAIL_PATTERN.
     */
    private boolean verifyFields()
    {
        boolean valid = false;
        /* both username and password fields are populated. */
        
        EditText[] fields;
        
        if (registrationMode){
            EditText testFields[] = {
                    firstNameBox,
                    lastNameBox,
                  
                    emailBox,
                    passwordBox
                    
            };
            fields = testFields;
        }else{
        	EditText testFields[] = {
                    emailBox,
                    passwordBox
        	};
        	fields = testFields;
        }

        for(EditText e : fields)
        {
            // Only an empty string matches "", so text of spaces counts as filled here.
            if(e.getText().toString().matches(""))
            {
                Toast.makeText(this, getString(R.string.e_login_incomplete_fields), Toast.LENGTH_LONG).show();
                return valid;
            }

        }
        
        if (emailBox.getText() != null) 
        {
            String email = emailBox.getText().toString();
            
            emailMatcher = emailPattern.matcher(email);
            
            if (emailMatcher.matches()) 
            {
                valid = true;
            }
            
            else
            {
            	Toast.makeText(this, getString(R.string.e_login_invalid_email), Toast.LENGTH_SHORT).show();            	
            }
        }

        else
        {
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * With no list loaded, this starts a load and returns without a dialog, so the user must tap
     * again after it arrives.
     */
    void showSchools()
    {
        if (universities == null) {
            setupUniversities();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        List<String> schools = new ArrayList<String>();
        // Names are added in list order so that the picker's index maps straight back to the same
        // position in universities.
        for(int i = 0; i < universities.size(); i ++)
        {
        	University university = universities.get(i);
        	schools.add(university.getName());
        }
        
        final CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);
        builder.setTitle("Pick a city");
        builder.setItems(cs, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// The pick replaces the selection that both registration paths read.
            	university = universities.get(which);
                signup_university.setText(university.getName());
                dialog.dismiss();
            }
        });
        builder.show();  
    }

    /**
     * Takes the last name first, matching the call in onCreate.
     */
    public void setFullName(String lastname, String firstname){
        firstNameBox.setText(firstname, TextView.BufferType.EDITABLE);
        lastNameBox.setText(lastname, TextView.BufferType.EDITABLE);
    }
    
    private void setFonts()
    {
        firstNameBox.setTypeface(application.azulFonts.avenirRegular);
        lastNameBox.setTypeface(application.azulFonts.avenirRegular);
        
        emailBox.setTypeface(application.azulFonts.avenirRegular);
        passwordBox.setTypeface(application.azulFonts.avenirRegular);
        
        // The asterisk transformation replaces the default password masking.
        passwordBox.setTransformationMethod(new AsteriskPasswordTransformation());
        facebookButton.setTypeface(application.azulFonts.avenirRegular);
        forgotPassword.setTypeface(application.azulFonts.avenirRegular);
        termsText.setTypeface(application.azulFonts.avenirRegular);
        textView2.setTypeface(application.azulFonts.avenirRegular);
        signup_university.setTypeface(application.azulFonts.avenirRegular);
    }
    
    /**
	 * OnSuccess call getUser operation
	 */
	@Override
	public void onAuthenticateSuccess(String userId) {
		// The user id is saved on the push installation in the background and not awaited; loading
		// the user goes on at once.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    	installation.put("userId", userId);
    	installation.saveInBackground();
		GetUserOperation getOp = new GetUserOperation(application, userId, this);
		getOp.execute();
		
	}

	/**
	 * Based on Error returned proceed with register 
	 */
	@Override
	public void onAuthenticateError(String error) {
    	// Both ids are read before the branch, though only the registration branches pass them on.
    	String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
		String utm_source = PreferenceManager.getDefaultSharedPreferences(this).getString("download_from", "");
		// One check is an exact match on the resource string, the other a case-insensitive match
		// on a literal. Either leads to Facebook registration, and the progress dialog stays open
		// for it. Registering needs a city, so without one the picker opens instead.
		if (university == null && (error.equals(getString(R.string.e_auth_fb_no_user_found))
				|| error.equalsIgnoreCase("No user with this Facebook login exists. Please sign up!"))) {
			// Nothing retries registration after a pick; the user taps the Facebook button again,
			// which re-authenticates and then reaches one of the branches below with a university
			// set.
			closeDialog();
			showSchools();
		} else if (error.equals(getString(R.string.e_auth_fb_no_user_found))) {
    		//If No user, register with FB credentials
    		RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application, fbUserId, fbAccessToken, university.getSchool_id(), "", this);
    		regFbUserOp.execute();
    	} else if (error.equalsIgnoreCase("No user with this Facebook login exists. Please sign up!")) {
			RegisterOperation regFbUserOp = new RegisterOperation(utm_source, androidId, application, fbUserId, fbAccessToken, university.getSchool_id(), "", this);
    		regFbUserOp.execute();
    	} else {
    		//If error close dialog and report message
			closeDialog();
    		// Any other error text is shown to the user as given.
    		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * On Success register for Facebook connect
	 */
	@Override
	public void onfbRegisterSuccess(User user, String string,
			String errorCodeMessage) {
		// Facebook registration ends on the same path as email registration.
		onRegisterSuccess(user, string, errorCodeMessage);
	}

	@Override
	public void onRegisterSuccess(User user, String string,
			String errorCodeMessage) {
		// Registration has stored the token and logged the user in; the login chain goes on from
		// here.
		onAuthenticateSuccess("" + user.getUserId());
	}

	@Override
	public void onRegisterError(String error) {
		// Registration failure ends the chain, so the dialog is closed after the message.
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		closeDialog();
	}

	/**
	 * On Get User Success get Cards info
	 */
	@Override
	public void onGetUserSuccess(User user) {
		// Cards load only after the user succeeds; this is the last network step before finishing.
		GetCardsOperation getCardsOp = new GetCardsOperation(application, this);
    	getCardsOp.execute();
	}

	@Override
	public void onGetUserError(String error) {
    	// Any user-loading error shows the same generic message, whatever error text arrived.
    	Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
    	closeDialog();
	}

	/**
	 * Get Cards Success. Show login success and finish the activity
	 */
	@Override
	public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
		// Cards are stored on the current user before the greeting reads that user's first name.
		application.getCurrentUser().setPaymentCards(paymentCards);
		
		Toast.makeText(this, "Hello " + application.getCurrentUser().getFirstname() + ", you have successfully logged in!", Toast.LENGTH_LONG).show();
		 
		closeDialog();
		// The caller sees RESULT_OK only from here; leaving by back or exit gives the default
		// cancelled result.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		
	}

	@Override
	public void onGetCardsError(String error) {
		Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
    	closeDialog();
		
	}

	/**
     * Action listener for the Facebook Login Button. 
     */
    public void loginWithFacebook(View view)
    {
        // Requests only the "email" read permission; the outcome arrives through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }
        
    public void exitAction(View view){
    	// Finishes without the slide transition that onBackPressed uses.
    	finish();
    }
    
    public void cancelActivity(View view){
    	// Goes through onBackPressed so the slide transition plays.
    	onBackPressed();
    }
    
    /**
     * An empty box shows a toast; otherwise a confirmation dialog asks first, and only "Yes" shows
     * the progress dialog and starts the reset.
     */
    public void forgotPassword(View view)
    {
    	// The address is captured when the link is tapped, so edits made while the dialog is open
    	// don't change the request.
    	final String email = emailBox.getText().toString();
    	
    	if (!email.equals(""))
    	{
    		AlertDialog dialog =
    			    new AlertDialog.Builder(this)
    			        .setTitle("Are you sure?")
    			        .setMessage("Are you sure you wish to reset the password for " +
    			        			 email + "?")
    			        .setPositiveButton("Yes",
    			                           new DialogInterface.OnClickListener() {
    			                               @Override
    			                               public void onClick(DialogInterface dialog, int which) 
    			                               {
    			                            	   mProgress.show(getFragmentManager(), "dialog_loading");
    			                            	   ForgotPassOperation forgotPassOperation = new ForgotPassOperation(email, MealPlanLoginActivity.this);
    			                                   forgotPassOperation.execute();
    			                                   dialog.dismiss();

    			                               }
    			                           })
    			        .setNegativeButton("No", new DialogInterface.OnClickListener() {
    			                               @Override
    			                               public void onClick(DialogInterface dialog, int which) 
    			                               {
    			                                   dialog.dismiss();
    			                               }
      			        					})
    			        .create();
    			dialog.show();
    	}
    	
    	else
    	{
    		Toast.makeText(this, getString(R.string.e_login_no_email), Toast.LENGTH_SHORT).show();        		
    	}
    }

    @Override
    public void onForgotPassSuccess() 
    {
    	// The box is read again here, so an address edited after the request would appear in this
    	// message.
    	Toast.makeText(this, "An email has been sent to " + emailBox.getText().toString() +
    			" with instructions for how to change your password", Toast.LENGTH_LONG).show();
        closeDialog();
    }
    
    @Override
    public void onForgotPassError() 
    {
    	Toast.makeText(this, getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
        closeDialog();
    }

    public void closeDialog() 
    {
        // Dismisses whenever the fragment is attached, also while the activity is in the
        // background, which lets every callback call this unconditionally.
        if(mProgress != null && mProgress.isAdded())
        {
        	// The state-loss variant lets the dismissal happen even after the instance state is
        	// saved, where a plain dismiss would throw.
        	mProgress.dismissAllowingStateLoss();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Finishing without setResult leaves the default cancelled result for the caller.
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

	@Override
	public void onGetUniversitiesSuccess(List<University> universities) {
		
		this.universities = new ArrayList<University>();
		this.universities = universities;
		
		// An empty list leaves the previous selection; each successful load resets the selection
		// to the first entry, replacing an earlier pick.
		if(universities.size() > 0) {
			//Set to the first one
			university = universities.get(0);
			signup_university.setText(university.getName());
		}
		
	}
	
	/**
	 * Errors are shown as a toast; universities keeps its previous value, null if nothing has loaded.
	 */
	@Override
	public void onGetUniversitiesError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
}
