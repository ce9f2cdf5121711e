/*
 * Holds the host activity and application for every subclass, gives each instance its own loading
 * dialog, and restyles the action bar on each resume depending on which subclass is showing.
 * onAttach must run before setTitle or onResume, because both use the activity without a null
 * check. Subclasses supply their title by overriding getTitle, which onResume applies last.
 */
package com.lanmeno.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.TypefaceSpan;

/**
 * Base fragment which keeps references to the main activity and the
 * application and sets up the default title bar display.
 */
public class AzulFragment extends Fragment {

	private static final String TAG = "*FRAG*";

	/**
	 * Created once per fragment instance with an empty message and reused for every show and hide.
	 */
	private AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");

	/**
	 * Null until onAttach runs.
	 */
	public AzulMainActivity activity;
	public AzulApp application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host that is not an AzulMainActivity makes this cast throw ClassCastException.
		this.activity = (AzulMainActivity) activity;
		application = (AzulApp) this.activity.getApplication();
	}

	protected void setTitle(String title) {
		SpannableString s = new SpannableString(title);
		// The span covers the whole string, so the entire title uses the custom font; an empty
		// title gives a span from 0 to 0.
		s.setSpan(new TypefaceSpan(activity.getApplicationContext(),"AvenirNextRegular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		if (this.activity.getActionBar()!=null)
			this.activity.getActionBar().setTitle(s);
	}

	protected void setTitle(int rs) {
		setTitle(getString(rs));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here stops a loading dialog from outliving the visible fragment when a
		// request is still running.
		hideProgress();
	}

    /**
     * ensure the proper fragment variants are shown in the action bar
     */
    @SuppressLint("NewApi")
	@Override
    public void onResume() {
        super.onResume();
        
        // Only NewBrowseDealsFragment gets the drawer toggle and the drawable background; every
        // other fragment shows the up arrow instead.
        if (!(this instanceof NewBrowseDealsFragment))
        	this.activity.setDrawerIndicatorEnabled(false);
        else {
        	this.activity.setDrawerIndicatorEnabled(true);
        	if (this.activity.getActionBar() != null)
        		this.activity.getActionBar().setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.action_bar_background));
        }
        // ColorDrawable(0) has zero alpha, which makes the action bar fully transparent for these
        // fragment types.
        if (this instanceof MealPlanMoreInfoFragment || this instanceof MoreInfoFragment || this instanceof PurchaseFragment 
        		|| this instanceof VoucherFragment){
        	if (this.activity.getActionBar() != null)
        		this.activity.getActionBar().setBackgroundDrawable(new ColorDrawable(0));
        }
        
        if (this instanceof VisaExpressFragment && this.activity.getActionBar() != null)
        	this.activity.getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
        
        // Framework view ids are looked up by name at run time; getIdentifier returns 0 when a
        // name is not found, hence the greater-than-zero checks.
        int upId = Resources.getSystem().getIdentifier("up", "id", "android");
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		
		if (upId > 0) {
			ImageView up = (ImageView) activity.getWindow().getDecorView().findViewById(upId);
			if (up != null && up.getDrawable() != null)
				up.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		
		if (actionBarTitleId > 0)
		{
			TextView title = (TextView) activity.getWindow().getDecorView().findViewById(actionBarTitleId);
			if (title != null)
			{
				title.setTextColor(Color.WHITE);
			}
		}

		// Runs after the general white styling above, so for this type the transparent background
		// and demi-bold title font are added on top of it.
		if (this instanceof FriendsInviteLandingFragment)
    	{
			if (upId > 0) {
				ImageView up = (ImageView) activity.getWindow().getDecorView().findViewById(upId);
				if (up != null && up.getDrawable() != null)
					up.getDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
			}
			if (this.activity.getActionBar() != null)
				this.activity.getActionBar().setBackgroundDrawable(new ColorDrawable(0));
			
			if (actionBarTitleId > 0)
			{
				TextView title = (TextView) activity.getWindow().getDecorView().findViewById(actionBarTitleId);
				if (title != null) {
					title.setTypeface(application.azulFonts.avenirDemiBold);
					title.setTextColor(Color.parseColor("#FFFFFF"));
				}
			}
    	}
			
		// Applied last so that each subclass's getTitle override replaces the previous screen's
		// title.
		setTitle(getTitle());
    }

	public String getTitle()
	{
		// Default empty title for subclasses that do not override it.
		return "";
	}

    protected void showProgress() {
        // The visibility check avoids adding the same dialog twice when showProgress is called
        // again before it is hidden.
        if(mProgress != null && !mProgress.isVisible()) {
            mProgress.show(getFragmentManager(), "dialog_loading");
        }
    }

    protected void hideProgress() {
        // Dismisses whenever the dialog is added; otherwise the call does nothing.
        if(mProgress != null && mProgress.isAdded()) {
            // Unlike dismiss, this does not throw if the activity state was already saved, which
            // can happen when a callback arrives after onPause.
            mProgress.dismissAllowingStateLoss();
        }
    }
}
