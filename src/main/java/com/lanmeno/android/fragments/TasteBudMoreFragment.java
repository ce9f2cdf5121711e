/*
 * Shows a "More" list whose entries come from MoreItemAdapter, built with the current login state,
 * and sends each tap, by the entry's id, to a navigation method on the hosting activity. The
 * action bar is rebuilt with a custom centred title when the options menu is created, and again on
 * resume when this fragment fills the content frame. Logging out goes through a confirm dialog
 * guarded by showPopUp. Confirming clears vouchers, rating preferences and purchases, calls
 * logout(), then runs TempUserOperation with this fragment as listener. The success callback runs
 * logout() a second time and shows a toast; the error callback only shows a toast.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.MoreItemAdapter;
import com.lanmeno.android.asyncTasks.TempUserOperation;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.MenuItem;
import com.lanmeno.android.util.RateThisApp;

public class TasteBudMoreFragment extends TasteBudFragment implements TempUserOperation.OnTempUserListener {
	/**
	 * Bundle key under which newInstance stores the direct flag and setUpActionBar reads it back.
	 */
	private static String direct_string = "direct";
	private static final String DEVICE_ID = "com.lanmeno.deviceID";
	
    public ListView lv_more;
    public MoreItemAdapter adapter;
    /**
     * Preference key written as false on every logout.
     */
    private static final String KEY_FIRST_REWARD_POPUP_SWIPE = "com.lanmeno.1st_reward_popup.shown.swipe";

    // from setUpActionBar        
	private TextView tv_title;
	private Button bt_right;
	private ImageButton ib_left;
	private View v_home;
	
	
	/**
	 * Stops a second logout dialog from stacking on the first. The dialog's two buttons or
	 * cancelling it clear it.
	 */
	private boolean showPopUp = false;
	
	
	 /**
	  * Passing true hides the action bar's up arrow and passing false shows it, as applied in
	  * setUpActionBar.
	  */
	 public static TasteBudMoreFragment newInstance(boolean direct) {
			TasteBudMoreFragment fragment = new TasteBudMoreFragment();
	        Bundle args = new Bundle();
	        args.putBoolean(direct_string, direct);

	        fragment.setArguments(args);
	        return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called, so the shared items would stay
		// visible and the custom action bar would not be set up.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Each lookup is null-checked because the menu may not contain that item; hiding these
		// leaves only this screen's custom bar.
		if (menu.findItem(R.id.mi_main_drinks) != null) {
			menu.findItem(R.id.mi_main_drinks).setVisible(false);
		}
		
		if (menu.findItem(R.id.mi_main_share) != null) {
			menu.findItem(R.id.mi_main_share).setVisible(false);
		}
		
		if (menu.findItem(R.id.dropdown) != null) {
			menu.findItem(R.id.dropdown).setVisible(false);
		}
		
		setUpActionBar();
	}	
	
	@Override
	public void onResume() {

		super.onResume();

		// The fragment is set up only when it is the one in the content frame, so resuming behind
		// another fragment does not overwrite that fragment's action bar.
		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFrag != null) {
			if (currentFrag instanceof TasteBudMoreFragment) {
				setUpActionBar();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		

		View view = inflater.inflate(R.layout.fragment_more, container, false);

		
		lv_more = (ListView) view.findViewById(R.id.lv_more);
  
        // Fills the inherited application field, which setUpActionBar and logout also read for
        // fonts and purchase state.
        application = (AzulApp)activity.getApplicationContext();
        
        boolean isLoggedIn;
    	if (application.isLoggedIn()) {
    		isLoggedIn = true;
    	} else {
    		isLoggedIn = false;
    	} 
    	
        adapter = new MoreItemAdapter(activity, activity, android.R.layout.simple_list_item_1, application.azulFonts.avenirMedium, 
        		isLoggedIn, true, application);
        
        lv_more.setAdapter(adapter);
        
        lv_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// Dispatch uses the item's id rather than its list position, so reordering entries
            	// in the adapter does not change what a tap opens.
            	MenuItem menuItem = adapter.getItem(position);
            	
            	openMoreItem(menuItem.getId());
            	
            }
            
        });
        
		return view;
	}
	
	// Dispatches on the menu item id supplied by MoreItemAdapter
	public void openMoreItem(long position) {
		
		// The parameter holds the item id. Ids without a branch, for example 6 or 9, fall through
		// and do nothing.
		if(position == 12L){
			
			logoutPopup();
			
		} else if (position == 8L){
			
			gotoPayment();
		} else if (position == 11L){
			
			gotoProfile();
		} else if (position == 13L){
			
			gotoPromotions();
		} else if (position == 10L){
			
			gotoMealPlan();
		} else if (position == 7L) {
			
			gotoFeedback();
		} else if (position == 14L) {
			
			gotoHowItWorks();
		} else if (position == 5L) {
			gotoAbout();
		}
	}
	
	public void gotoAbout(){
		activity.gotoAbout();
	}

	public void gotoHowItWorks(){
		activity.gotoHowItWorksFromMore();
	}

	
	public void gotoFeedback() {
		
		activity.gotoFeedback();
	}
	
	public void gotoMealPlan() {
		activity.gotoMealPlan();
	}
	
	public void gotoPromotions(){
		activity.gotoPromotions();
	}
	
	public void gotoProfile(){
		activity.gotoProfile();
	}
	
	public void gotoPayment(){
		activity.gotoPayments();
	}
	
	
	void logoutPopup(){
		// A second tap while the dialog is open is ignored. The flag clears on OK, on "No, Thanks"
		// or on cancel.
		if (!showPopUp) {
			showPopUp = true;
		new AlertDialog.Builder(activity)
		.setTitle("Log Out")
		.setMessage("Are you sure you wish to log out?")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                	
					/**
					 * clear vouchers database
					 */
					VoucherDB.getInstance(getActivity()).deleteAll();
                	/**
            		 * Clear reviewed items lists
            		 */
            		RateThisApp.clearSharedPreferences(activity.getApplicationContext());
            		activity.resetPurchases();
            		
                    // The flag is reset before the null check, so the dialog can open again even
                    // when the activity has no application object.
                    showPopUp = false;
                    if(activity.application != null){
                        logout();
                        // Runs asynchronously; the result arrives through onTempUserSuccess or
                        // onTempUserError.
                        TempUserOperation tempUserOp = new TempUserOperation(activity.application, TasteBudMoreFragment.this);
                        tempUserOp.execute();        
                    }
           }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
				public void onCancel(DialogInterface dialog) {
                    showPopUp = false;
           }
		})
		.setNegativeButton("No, Thanks",new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                    showPopUp = false;
                    dialog.dismiss();
           }
		}).create().show();
		}
    }
	
	public void logout(){
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(activity);
    	SharedPreferences.Editor editor= preferences.edit();
    	// Writing false lets the first-reward swipe popup logic treat the next login as fresh.
    	editor.putBoolean(KEY_FIRST_REWARD_POPUP_SWIPE, false);
    	editor.apply();

    	activity.application.logOut();
		activity.updateMenu(false);
		
		application.resetPurchasese();
		activity.resetPurchases();
		
		activity.logoutFromProfile = true;
		
		Log.d(" " , " ReloadRed 7 ");
		// Refresh flags on the activity, its deals fragment and the application are set before
		// switching to the offers screen. Then the deals fragment's onResume is called directly so
		// it acts on them.
		activity.newBrowseDealsFragment.reload = true;
    	activity.refresh_from_school = true;
    	activity.refresh_deal = true;
		application.refesh = true;
		activity.gotoOffersFragment();
		activity.newBrowseDealsFragment.onResume();					
		
		
	}
	
	public void setUpActionBar() {
		setHasOptionsMenu(true);
		ActionBar actionBar = activity.getSupportActionBar();
		
		actionBar.setShowHideAnimationEnabled(false);
		
		actionBar.show();
		boolean direct =false;
		Bundle bundle = getArguments();
		if(bundle!=null){
			
			direct = bundle.getBoolean(direct_string,false);
			
		}		
		
		// When there are no arguments, direct stays false and the up arrow is shown.
		if(!direct)
			actionBar.setDisplayHomeAsUpEnabled(true);
		else 
			actionBar.setDisplayHomeAsUpEnabled(false);
			
		actionBar.setElevation(10.0F);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// Each call inflates a new custom view and replaces the previous one. The fields below
		// always refer to the views from the latest call.
		View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));

		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);			

		bt_right = (Button )mCustomView.findViewById(R.id.bt_right);
		// The right button, left button and home view are all hidden, leaving only the centred
		// "More" title.
		bt_right.setVisibility(View.GONE);
		
		ib_left = (ImageButton )mCustomView.findViewById(R.id.ib_left);
		ib_left.setVisibility(View.GONE);
		  
		tv_title = (TextView )mCustomView.findViewById(R.id.tv_title);          	
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setText("More");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

        v_home = (View)mCustomView.findViewById(R.id.v_home);	
        v_home.setVisibility(View.GONE);			
	}
	
	 @Override
	 public void onAttach(Activity activity) {

	 super.onAttach(activity);
	 }
	 
	 @Override
	 public void onDetach() {

	 super.onDetach();
	 }
	 
	 @Override
	 public void onStop(){
		 super.onStop();
	 }


	@Override
	public void onTempUserSuccess(int tempId) {
		// logout() already ran when OK was tapped. It runs again here before the success toast.
		logout();
		Toast.makeText(activity, activity.getString(R.string.success_logged_out), Toast.LENGTH_SHORT).show();                    
	}


	@Override
	public void onTempUserError(String error) {
		// Only a failure toast is shown. The local logout done when OK was tapped is not reversed.
		Toast.makeText(activity, activity.getString(R.string.e_log_out_failed), Toast.LENGTH_SHORT).show();
	}
}
