package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.dialog.AzulProgressDialog;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.TypefaceSpan;

/**
 * Base for the app's screens. It keeps the host activity and application from onAttach, owns one
 * progress dialog, and applies the action bar title on resume.
 */
public class TasteBudFragment extends Fragment {
	
	private static final String TAG = "*FRAG*";

	/**
	 * We keep a reference to the activity that holds this fragment.
	 */
	public TasteBudMainActivity activity;
	
	/**
	 * This variable is to show a Progress Dialog.
	 * 
	 * @see TasteBudFragment#showProgress()
	 */
	private AzulProgressDialog mProgress = AzulProgressDialog.newInstance("");
	
	/**
	 * This is the global reference to the application. Each fragment can then access the application.
	 */
	public AzulApp application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a TasteBudMainActivity, or this cast throws ClassCastException.
		this.activity = (TasteBudMainActivity) activity;
		this.application = (AzulApp) this.activity.getApplication();
	}

	/**
	 * This is a general method to change the title in the action bar and apply the font.
	 * @param title The title to set in the action bar.
	 */
	protected void setTitle(String title) {
		// The font span covers the whole string, 0 to length. Only the framework action bar is
		// updated, and nothing happens when it is absent.
		SpannableString s = new SpannableString(title);

		s.setSpan(new TypefaceSpan(activity.getApplicationContext(),
				"AvenirNextRegular.ttf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (activity.getActionBar() != null)
			activity.getActionBar().setTitle(s);
	}

	/**
	 * Sets the title from a string resource.
	 * @param titleId
	 */
	protected void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the progress dialog on pause so it is not left showing over the next screen.
		hideProgress();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        if (this instanceof TasteBudMoreInfoFragment) {
        } else if (this instanceof TasteBudDealsFragment) {
        } else if (this instanceof TasteBudVisaCardsFragment) {
        } else if (this instanceof TasteBudVisaExpressFragment) {
        } else if (this instanceof TasteBudMoreFragment) {
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (this instanceof TasteBudDealsFragment) {
			if (activity.getActionBar() != null) {
	            activity.getActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_background));
	        }
		}
		
        if (this instanceof TasteBudMoreInfoFragment) {
            // Set Actionbar to transparent
            if (activity.getSupportActionBar() != null) {
                // Alpha byte 00 makes this fully transparent.
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
                activity.getSupportActionBar().show();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
                activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        } else if (this instanceof TasteBudDealsFragment) {
            // Set Actionbar to transparent
            if (activity.getSupportActionBar() != null) {
                // 0xFFAF40 has no alpha byte, so its alpha is 0 and the background draws
                // transparent.
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFAF40));
                activity.getSupportActionBar().show();
                activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((TasteBudDealsFragment) this).setUpActionBar();
            }
        } else if (this instanceof TasteBudVisaCardsFragment) {
        } else if (this instanceof TasteBudVisaExpressFragment) {
        }
        
        // Reapplies the subclass title on every resume; the default title is "".
        setTitle(getTitle());
	}
	
    /**
     * Allows us to display a progress dialog on the screen.
     */
    protected void showProgress() {
        // The isVisible check keeps a second show from being issued while the dialog is already
        // up.
        if (mProgress != null && !mProgress.isVisible()) {
            mProgress.show(getFragmentManager(), "dialog_loading");
        }
    }
    
    /**
     * Hides the progress bar and cancels it.
     * 
     * @see TasteBudFragment#showProgress()
     */
    protected void hideProgress() {
        // Runs whenever the dialog is added; dismissAllowingStateLoss also works once state is
        // saved.
        if (mProgress != null && mProgress.isAdded()) {
        	mProgress.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Title shown in the action bar; subclasses override it.
     */
    public String getTitle() {
        // Empty by default, which leaves the action bar title blank.
        return "";
    }
}
