/*
 * Collects a sponsor relationship, an email and a phone number, and sends them as a meal plan
 * invite through MealPlanInviteOperation, with this fragment as the operation's result listener. A
 * button click runs sendInfo, which checks the fields, shows the progress dialog and starts the
 * operation. The operation then calls back into onPostSendInviteSuccess or onPostSendInviteError,
 * and both hide that dialog. On success, a dialog either returns to the root screen or opens the
 * dialer for the entered number. The relationship value comes only from the picker dialog in
 * showRelationships, and the action bar is built when the options menu is created after onStart
 * enables it.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.MealPlanInviteOperation;
import com.lanmeno.android.util.AzulApp;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TasteBudAskingFundFragment extends TasteBudFragment implements MealPlanInviteOperation.OnPostSendInviteListener {

    /**
     * Compiled in onCreateView, so verifyFields must not run before the view is created.
     */
    private Matcher emailMatcher;
    private Pattern emailPattern;
    /**
     * Picker choices in display order; the index the dialog reports is looked up in a copy of this
     * array.
     */
    private String[] args = {"Mom", "Dad", "Grandma", "Grandpa", "Guardian", "Sugardaddy", "Someone who loves me"};
    private TextView tv_relationship;
    private EditText et_email;
    private EditText et_phone_number;
    private Button b_login_login_button;
    private String rel;

	private TextView tv_title;
	private Button bt_right;
	private ImageButton ib_left;
	private View v_home;
    

    /**
     * Constants
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Shared-preferences key read by getDeviceToken.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setUpActionBar();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asking_fund, container, false);
        tv_relationship = (TextView) view.findViewById(R.id.tv_relationship);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_phone_number = (EditText) view.findViewById(R.id.et_phone_number);
        b_login_login_button = (Button) view.findViewById(R.id.b_login_login_button);

        emailPattern = Pattern.compile(EMAIL_PATTERN);

        // Click relationship
        tv_relationship.setOnTouchListener(new View.OnTouchListener() {

            // Returning false leaves the touch unconsumed, so the view's own touch handling still
            // runs after the picker opens.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showRelationships();
                return false;
            }
        });

        // Send email or text
        b_login_login_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendInfo();
            }
        });

        
        b_login_login_button.setTypeface(application.azulFonts.avenirRegular);
        // Clearing the transformation method drops the button's default text transformation (such
        // as all caps), so the label shows as written.
        b_login_login_button.setTransformationMethod(null);
        
        return view;
    }

    /**
     * Nothing is sent unless verifyFields passes; the progress dialog shown here is hidden by
     * either callback.
     */
    void sendInfo() {
    	
    	if(verifyFields()) {
    		showProgress();
    		MealPlanInviteOperation mealPlanInviteOperation =
    				new MealPlanInviteOperation(application,
    								tv_relationship.getText().toString(),
    								et_phone_number.getText().toString(),
    								et_email.getText().toString(),
    								this);
    		mealPlanInviteOperation.execute();
    	}
    }    
    
    private boolean verifyFields() {
    	boolean sendFlag = false;
        if (et_phone_number.getText().toString().equalsIgnoreCase("")) {    	// If phone is empty
        	// On this branch the phone is already empty, so the whole condition reduces to the
        	// relationship check.
        	if ((tv_relationship.getText().toString().equalsIgnoreCase("Relationship") || tv_relationship.getText().toString().matches(""))
        			&& (et_email.getText().toString().matches("") || et_phone_number.getText().toString().matches(""))) {
        		Toast.makeText(activity, "Please choose a sender relationship, an email or phone number!", Toast.LENGTH_LONG).show();
        	}
        	else {
        		if (et_email.getText() != null) {
        			String email = et_email.getText().toString();
                     emailMatcher = emailPattern.matcher(email);
                     if (emailMatcher.matches()) {
                     	sendFlag = true;
                     }
                     else {
                     	Toast.makeText(activity, getString(R.string.e_login_invalid_email), Toast.LENGTH_SHORT).show();
                     }
         	     }else {
                    sendFlag = true;
         	     }
        	}
        }
        else {	// If phone is not empty
        	// Both the placeholder text and empty text count as no relationship chosen.
        	if(!tv_relationship.getText().toString().equalsIgnoreCase("Relationship") && !tv_relationship.getText().toString().matches("")) {
        		sendFlag = true;
        	}
        	else {
        		Toast.makeText(activity, "Please choose a sender relationship!", Toast.LENGTH_LONG).show();
        	}
        }
    	return sendFlag;    	
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Enabling the options menu here is what later triggers onCreateOptionsMenu and thus
		// setUpActionBar.
		setHasOptionsMenu(true);
		initFragment();
	}
	
    public void initFragment() {

        setFonts();
    }

    /**
	 * Shows a dialog listing the sponsor relationships from the 'args' variable at the top.
	 * Picking one puts it into the relationship field.
	 */
	void showRelationships() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		List<String> schools = new ArrayList<String>();
		TextView title = new TextView(activity);
        title.setText("Pick your sponsor");
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);

        
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
		
		// The entries are copied into a list and then into a CharSequence array, because setItems
		// takes an array.
		for (int i = 0; i < args.length; i++) {
			String relationship = args[i];
			schools.add(relationship);
		}
		final List<String> rels = schools;
		final CharSequence cnt[] = schools.toArray(new CharSequence[schools.size()]);
		builder.setCustomTitle(null);
		builder.setItems(cnt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selected index is the array index, so the relationship is placed in
						// the field exactly as listed in args.
						rel = rels.get(which);
						tv_relationship.setText(rel);
		
						dialog.dismiss();
					}
				});
		
		builder.show();
	}

	/**
	 * This method is only to set the fonts of this fragment's views.
	 */
	void setFonts() {
		tv_relationship.setTypeface(application.azulFonts.avenirRegular);
    	et_email.setTypeface(application.azulFonts.avenirRegular);
    	et_phone_number.setTypeface(application.azulFonts.avenirRegular);
    	b_login_login_button.setTypeface(application.azulFonts.avenirRegular);
	}
	
    /*
     * (non-Javadoc)
     * @see com.lanmeno.android.fragments.TasteBudFragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
		// The base onPause has already hidden the progress dialog. When this fragment is the one
		// shown in content_frame, the whole back stack is popped, so leaving does not keep it on
		// the stack.
		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
		if ((currentFrag instanceof TasteBudAskingFundFragment) && (getFragmentManager() != null) ) {
			getFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
    }
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public String getTitle() {
    	return "Ask and You Shall Receive!";
    }

    /**
     * Clears the action bar title before the activity returns to its stack.
     */
    public void backTopRoot() {
        setTitle("");
        activity.backToStack();
    }

	/** Retrieves the device token from shared prefs.
	 * @return deviceID
	 */
	public String getDeviceToken() {
		// Returns an empty string when the fragment has no activity or the key has never been
		// stored.
		String deviceID = "";
		if(activity != null) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        deviceID = prefs.getString(DEVICE_ID, "");
		}
		return deviceID;
	}
	
	@Override
	public void onPostSendInviteSuccess(String message) {
		// Progress is hidden first so the result dialog is not covered by the loading dialog.
		hideProgress();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		TextView congratsTitle = new TextView(activity);
		congratsTitle.setText("Congrats");
		congratsTitle.setBackgroundColor(Color.WHITE);
		congratsTitle.setPadding(10, 10, 10, 10);
		congratsTitle.setGravity(Gravity.CENTER);
		congratsTitle.setTextColor(Color.BLACK);
		congratsTitle.setTextSize(20);
		// log for flurry
				if (!AzulApp.debug){
					Map<String, String> params = new HashMap<String, String>();
					if(application.getCurrentUser() == null) {
						params.put("User_ID", -678 + "");
					}
					else {
						params.put("User_ID", application.getCurrentUser().getUserId() + "");
					}
					params.put("device_token", getDeviceToken());
					FlurryAgent.logEvent("Meal_plan_invite_success", params);
				}
				// The phone field is read when the callback runs, not when the invite was sent.
				// With no phone, a single OK button returns to the root screen.
				if(et_phone_number.getText().toString().equalsIgnoreCase("")) {
					new AlertDialog.Builder(activity)
					.setCustomTitle(congratsTitle)
					.setMessage("Your invite has been sent!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							backTopRoot();
						}
					})
					.create().show();
				}
				else {
					new AlertDialog.Builder(activity)
						.setCustomTitle(congratsTitle)
						.setMessage("Your invite has been sent! Call them to let them know what\u2019s com\u2019n!")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// ACTION_DIAL opens the dialer with the number filled in and
									// does not place the call; this path does not go back to the
									// root screen.
									Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
									phoneIntent.setData(Uri.parse("tel:" + et_phone_number.getText().toString()));
									activity.startActivity(phoneIntent);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									backTopRoot();
								}
							})
							.create().show();
				}
	}
	
	/**
	 * Sets up the action bar with the custom title view.
	 */
	public void setUpActionBar() {
		// Runs from onCreateOptionsMenu. It replaces the default title with the inflated custom
		// view, hides that view's left and right buttons, and fills in its title.
		ActionBar bar = activity.getSupportActionBar();
		bar.show();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setElevation(10f);
		bar.setDisplayShowTitleEnabled(false);
		View mCustomView =LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);
		// Opaque ARGB color used as the action bar background.
		int actionBarColor = 0xFFFF9933;
		bar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		bar.setCustomView(mCustomView);
		bar.setDisplayShowCustomEnabled(true);
        Toolbar parent =(Toolbar) mCustomView.getParent();
		bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.GONE);
		ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
		ib_left.setVisibility(View.GONE);
		tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
		tv_title.setText("Ask and You Shall Receive!");
		tv_title.setTypeface(application.azulFonts.avenirMedium);
		
	}

	@Override
	public void onPostSendInviteError(String message) {
		// The message from the operation is shown as-is, and the fields keep their values so the
		// user can retry.
		hideProgress();
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
