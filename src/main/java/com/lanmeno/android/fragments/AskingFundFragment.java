/*
 * Lets the user pick who will fund a meal plan from a fixed list, enter an email and/or phone
 * number, and send an invite through MealPlanInviteOperation. The view fields bound in
 * onCreateView are read again by setFonts in onStart, by verifyFields before sending, and by the
 * success callback, so the view must exist before any of these run. A send shows the shared
 * progress dialog, and the operation reports back through exactly one of the two listener
 * callbacks, which hide it. On success the callback logs an analytics event (outside debug builds)
 * and then either returns to the back stack or offers to open the dialer.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class AskingFundFragment extends AzulFragment implements MealPlanInviteOperation.OnPostSendInviteListener {

	private TextView tv_relationship;
	private EditText et_email;
	private EditText et_phone_number;
	private Button b_login_login_button;
	private Pattern emailPattern;
	private Matcher emailMatcher;
	private String rel;
	private final static String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	/**
	 * Preference key that getDeviceToken reads from the default shared preferences.
	 */
	private static final String DEVICE_ID = "com.lanmeno.deviceID";
	
	/**
	 * Choices offered by showRelationships, in display order; the dialog's selected index maps
	 * straight into this array.
	 */
	private String args[] = {"Mom", "Dad", "Grandma", "Grandpa", "Guardian","Sugardaddy", "Someone who loves me"};

	public AskingFundFragment() {
		super();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides two inherited menu items that the base menu inflates, so this screen shows
		// neither.
		menu.findItem(R.id.mi_main_edit).setVisible(false);
		menu.findItem(R.id.dropdown).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_asking_fund, container, false);

		tv_relationship = (TextView) view.findViewById(R.id.tv_relationship);
		et_email = (EditText) view.findViewById(R.id.et_email);
		et_phone_number = (EditText) view.findViewById(R.id.et_phone_number);
		b_login_login_button = (Button) view.findViewById(R.id.b_login_login_button);

		emailPattern = Pattern.compile(EMAIL_PATTERN);

		tv_relationship.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showRelationships();
				return false;
			}
		});

		b_login_login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInfo();
			}
		});

		return view;
	}

	void sendInfo() {
		if (verifyFields()) {
			// The progress dialog is shown before the request starts; onPostSendInviteSuccess or
			// onPostSendInviteError hides it.
			showProgress();
			// Arguments are the relationship text, then the phone, then the email, with this
			// fragment as the result listener.
			MealPlanInviteOperation req = new MealPlanInviteOperation(
					application, tv_relationship.getText().toString(),
					et_phone_number.getText().toString(), et_email.getText()
					.toString(), this);
			req.execute();
		}
	}

	private boolean verifyFields() {
		// Stays false unless a branch below accepts the input, so every rejection both toasts and
		// returns false.
		boolean valid = false;

		if (et_phone_number.getText().toString().equalsIgnoreCase("")) {
			if ((!tv_relationship.getText().toString().equalsIgnoreCase("Relationship")
					&& !tv_relationship.getText().toString().matches(""))
					|| (!et_email.getText().toString().matches("") && !et_phone_number.getText().toString().matches("")))
			{
				if (et_email.getText() != null) {
					String email = et_email.getText().toString();
					emailMatcher = emailPattern.matcher(email);
					if (emailMatcher.matches()) {
						valid = true;
					} else {
						Toast.makeText(
							activity,
							getString(R.string.e_login_invalid_email),
							Toast.LENGTH_SHORT).show();
					}

				} else {
					valid = true;
				}
			} else {
				Toast.makeText(
						activity,
						"Please choose a sender relationship, an email or phone number!",
						Toast.LENGTH_LONG).show();
			}
		} else {
			// With a phone number given, only the relationship is checked and the email is not
			// validated. "Relationship" is the placeholder text meaning no choice yet.
			if ((tv_relationship.getText().toString().equalsIgnoreCase("Relationship"))
					|| (tv_relationship.getText().toString().matches("")))
			{
				Toast.makeText(
						activity,
						"Please choose a sender relationship!",
						Toast.LENGTH_LONG).show();
			} else {
				valid = true;
			}
		}

		return valid;
	}

	@Override
	public void onStart() {
		super.onStart();
		// setFonts needs the views created in onCreateView, which the fragment lifecycle runs
		// before onStart.
		setHasOptionsMenu(true);
		initFragment();
	}

	public void initFragment() {
		setFonts();
	}

	void showRelationships() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final List<String> schools = new ArrayList<String>();

		TextView title = new TextView(activity);
		title.setText("Pick your sponsor");
		title.setBackgroundColor(Color.WHITE);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);

		for (int i = 0; i < args.length; i++) {
			String relationship = args[i];
			// Copied into a list because setItems takes a CharSequence array and the click handler
			// looks the choice up by index.
			schools.add(relationship);
		}

		CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);

		builder.setCustomTitle(null);

		builder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Storing the choice as the view's text is what lets verifyFields tell it apart
				// from the placeholder.
				rel = schools.get(which);
				tv_relationship.setText(rel);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	void setFonts() {
		tv_relationship.setTypeface(application.azulFonts.avenirRegular);
		et_email.setTypeface(application.azulFonts.avenirRegular);
		et_phone_number.setTypeface(application.azulFonts.avenirRegular);
		b_login_login_button.setTypeface(application.azulFonts.avenirRegular);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public String getTitle() {
		return "Ask and You Shall Receive!";
	}

	public void backTopRoot(){
		// Clears the action bar title before the activity pops back.
		setTitle("");
		this.activity.backToStack();
	}

	public String getDeviceToken() {
		// Returns an empty string when the fragment is detached or no token was ever stored.
		String device_id = "";
		if (activity != null) {
			SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(activity);
			device_id = values.getString(DEVICE_ID, "");
		}
		return device_id;
	}

	@Override
	public void onPostSendInviteSuccess(String message) {
		hideProgress();
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		
		TextView title = new TextView(activity);
		title.setText("Congrats");
		title.setBackgroundColor(Color.WHITE);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);

		if (!AzulApp.debug)
		{
			java.util.Map<String, String> articleParams = new HashMap<String, String>();
			
			// "-678" is sent as the user id when no user is signed in.
			if (application.getCurrentUser() == null)
				articleParams.put("User_ID", "-678");
			else
				articleParams.put("User_ID", application.getCurrentUser().getUserId()+"");
			articleParams.put("device_token", getDeviceToken());
			FlurryAgent.logEvent("Meal_plan_invite_success", articleParams);
		}

		// An empty phone means an email-only invite, so the only action is to acknowledge and go
		// back.
		if(et_phone_number.getText().toString().equalsIgnoreCase("")) {
			new AlertDialog.Builder(activity).setCustomTitle(title)
					.setMessage("Your invite has been sent!")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									backTopRoot();
								}
							}).create().show();
		} else {
			new AlertDialog.Builder(activity).setCustomTitle(title)
					.setMessage("Your invite has been sent! Call them to let them know what’s com’n!")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									// ACTION_DIAL opens the dialer with the number filled in but
									// does not place the call; for example, phone "5551234" gives
									// the URI "tel:5551234". This path stays on this screen
									// instead of calling backTopRoot.
									Intent intent = new Intent(
										Intent.ACTION_DIAL);
									intent.setData(Uri
										.parse("tel:"
											+ et_phone_number
											.getText()
											.toString()));
									activity.startActivity(intent);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									backTopRoot();
								}
							}).create().show();
		}
	}

	@Override
	public void onPostSendInviteError(String error) {
		// Hides the progress dialog first, then shows the server or operation message as is.
		hideProgress();
		Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
	}
}
