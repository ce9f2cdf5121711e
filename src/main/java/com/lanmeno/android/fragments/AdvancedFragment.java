/*
 * Shows a settings screen with links to the terms and privacy pages and a picker for the user's
 * city, which is stored as a school id. Each start wires touch handlers, loads the university list
 * in the background and shows the current school. Picking an entry updates the in-memory user and
 * saves the id to default SharedPreferences and to the Parse installation. It then runs
 * UpdateUserOperation, and on success this fragment chains UpdateUniversityOperation with the
 * picked id. Failures appear as toasts.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.UpdateUniversityOperation;
import com.lanmeno.android.asyncTasks.UpdateUserOperation;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.User;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdvancedFragment extends AzulFragment implements GetUniversitiesOperation.OnGetUniversitiesListener, UpdateUserOperation.OnUserUpdateListener,
		UpdateUniversityOperation.OnUpdateUniversityOperationListener {
	
	
	/**
	 * Preference key under which the chosen school id is saved as a string.
	 */
	private static final String SCHOOL_ID = "com.lanmeno.schoolID";
	
	private static final String TAG = AdvancedFragment.class.getSimpleName();

	/**
	 * Replaced as a whole by the list from GetUniversitiesOperation; until that arrives it is the
	 * empty list made in initFragment.
	 */
	private List<University> universities;
	
	private LinearLayout terms_container;
	private LinearLayout privacy_container;
	private LinearLayout school_container;

	private TextView textViewTerms;
	private TextView textViewPrivacy;
	private TextView textViewSchool;

	/**
	 * The entry picked last; onUserUpdateSuccess sends its id, and the picker sets it before
	 * calling updateProfile.
	 */
	private University university;
	private boolean load = false;
	private User mUser;

	public AdvancedFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_advanced, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start, so each time the fragment becomes visible it looks up views,
		// attaches listeners and requests the university list again.
		initFragment();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
		// Hides the edit and dropdown items of the host's menu, which have no use on this screen.
		menu.findItem(R.id.mi_main_edit).setVisible(false);
		menu.findItem(R.id.dropdown).setVisible(false);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public void initFragment() {
		setHasOptionsMenu(true);
		terms_container = (LinearLayout) getView().findViewById(R.id.terms_container);
		privacy_container = (LinearLayout) getView().findViewById(R.id.privacy_container);
		school_container = (LinearLayout) getView().findViewById(R.id.school_container);
		
	    textViewSchool = (TextView) getView().findViewById(R.id.textViewSchool);
		textViewTerms = (TextView) getView().findViewById(R.id.textViewTerms);
		textViewPrivacy = (TextView) getView().findViewById(R.id.textViewPrivacy);
		
	    universities = new ArrayList<University>();
	    // Results arrive in onGetUniversitiesSuccess; the error callback leaves the list empty.
	    GetUniversitiesOperation getUniversities = new GetUniversitiesOperation(application, this);
	    getUniversities.execute();

	    
	    // onTouch returns true and fires for every touch event. Terms and privacy act only on the
	    // up event; one tap can call the school handler several times.
	    terms_container.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		if (event.getAction() == MotionEvent.ACTION_UP) termsClick();
	            return true;
	        }

	    });

	    privacy_container.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		if (event.getAction() == MotionEvent.ACTION_UP) privacyClick();
	            return true;
	        }

	    });
	    
	    school_container.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		schoolClick();
	            return true;
	        }

	    });
	    
	    
		mUser = application.getCurrentUser();
		setFonts();
		
		// Without a current user a no-internet toast is shown and the school label keeps its
		// layout text.
		if(mUser != null){
			textViewSchool.setText(mUser.getSchool_name());
		}
		else {
			Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
		}
	
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes mUser so the picker edits the user object the application holds now.
		mUser = application.getCurrentUser();
	}
	
	/**
	 * Shows the progress indicator before starting the update and hides it here only if starting
	 * throws; onUserUpdateError also hides it.
	 */
	private void saveProfile() {
		
		try {
			showProgress();
			UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
			updateUserOperation.execute();
			
		} catch (Exception e) {
			e.printStackTrace();
			
			hideProgress();
		}
		
	}

	@Override
	public void onUserUpdateSuccess() {
		// Runs only after a successful profile update; the id is joined with "" to pass it as a
		// String.
		UpdateUniversityOperation updateUniversityOperation = new UpdateUniversityOperation(application, university.getSchool_id() + "", this);
		updateUniversityOperation.execute();
	}

	@Override
	public void onUserUpdateError() {
		Toast.makeText(getActivity(), getString(R.string.e_profile_update_failed), Toast.LENGTH_LONG).show();
		hideProgress();
	}

	@Override
	public void onUpdateUniversityOperationSuccess(String result, boolean success, String message) {
	}

	@Override
	public void onUpdateUniversityOperationError(String error) {
		Toast.makeText(getActivity(), getString(R.string.e_profile_update_failed), Toast.LENGTH_LONG).show();
	}
	
	public void setFonts(){
		textViewSchool.setTypeface(application.azulFonts.avenirRegular);
		textViewPrivacy.setTypeface(application.azulFonts.avenirRegular);
		textViewTerms.setTypeface(application.azulFonts.avenirRegular);
	}
	
	void termsClick() {
		activity.addFragment(TOSFragment.newInstance(true), true);
	}
	
	void privacyClick() {
		activity.addFragment(PrivacyFragment.newInstance(true), true);
	}

	void schoolClick() {
		
		// load stops the repeated touch events of one tap from opening several dialogs. It is
		// cleared when an item is picked or the dialog is cancelled.
		if(!load){
			load = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			List<String> schools = new ArrayList<String>();
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					load = false;
				}
			});
			// A fixed list of seven cities is used only when the list is null; each entry pairs a
			// display name with a school id.
			if (universities == null) {
				universities = new ArrayList<University>();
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
				University colorado = new University("Boulder - Colorado", "7");
				universities.add(colorado);
				schools.add(colorado.getName());
				University fl = new University("Gainesville - Florida", "3");
				universities.add(fl);
				schools.add(fl.getName());
				University mizzou = new University("Columbia - Missouri", "4");
				universities.add(mizzou);
				schools.add(mizzou.getName());
				
			} else {
				// Sorts by name so the dialog lists cities alphabetically; the comparator reduces
				// compareTo to -1, 0 or 1.
				Collections.sort(universities, new Comparator<University>() {
					public int compare(University school1, University school2) {
					         return (school1.getName().compareTo(school2.getName())>0 ? 1 : 
				         		(school1.getName().compareTo(school2.getName())<0 ? -1 : 0));
					     }
					 }
				);
				
				for (int i = 0; i < universities.size(); i++) {
					University university = universities.get(i);
					schools.add(university.getName());
				}
			}
			
			// schools and universities are filled in the same order in both branches, so the
			// clicked index which picks the matching University.
			CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);
			
			builder.setTitle("Pick a city");
			builder.setItems(cs, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	load = false;
			    	// With no user nothing is saved, but load is already cleared, so the picker
			    	// can be opened again.
			    	if (mUser == null) return;
					university = universities.get(which);
					textViewSchool.setText(university.getName());
					mUser.setSchool_id(university.getSchool_id());
					mUser.setSchool_name(university.getName());
								
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(SCHOOL_ID, university.getSchool_id());
					// apply() writes the preference asynchronously, without waiting for disk.
					editor.apply();
					application.setSchoolChange(true);
					
					// Save App Install
					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					// Integer.parseInt throws NumberFormatException if a school id is not numeric.
					installation.put("schoolID", Integer.parseInt(university.getSchool_id()));
					installation.saveInBackground();
					
					// Unlike saveProfile, this path shows no progress indicator.
					updateProfile();
					
			        dialog.dismiss();
			    }
			});
			builder.show();
		}	
	}
	
	@Override
	public String getTitle() {
		return "Advanced";
	}

	@Override
	public void onGetUniversitiesSuccess(List<University> universities) {
		// Replaces the list; a later schoolClick sorts this list in place.
		this.universities = universities;
	}
	
	public void updateProfile(){
		UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
		updateUserOperation.execute();
	}
	
	/**
	 * The list stays as it was, which after a first failure is the empty list from initFragment,
	 * so the picker can open with no entries.
	 */
	@Override
	public void onGetUniversitiesError(String error) {
	}

}
