/*
 * Hosts the app's single screen: a content frame whose fragments are swapped by one of five bottom
 * navigation bars, together with analytics, push-alert and install-attribution wiring. onCreate
 * finds the bars, lets checkBottomNavigation pick the one to show into selectedBottomNav, and
 * opens the tab from saved state or the first tab through selectFragment. Tab handlers clear the
 * back stack and replace the content frame, while the addFragment and replaceFragment helpers
 * stack secondary screens and skip a fragment whose class is already showing. Attribution and
 * deep-link callbacks feed showMetaData, which writes into the shared DataStore singleton. onPause
 * sends collected deal statistics in the background, and the remote switch result from checkG5G5
 * rebuilds the navigation bar.
 */
package com.lanmeno.android.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.lanmeno.android.R;
import com.lanmeno.android.adapters.DrawerAdapter;
import com.lanmeno.android.adapters.PaymentsAdapter;
import com.lanmeno.android.asyncTasks.GetG5G5ActiveOperation;
import com.lanmeno.android.asyncTasks.MealPlanStatOperations;
import com.lanmeno.android.asyncTasks.PostFacebookAdDownloadOperation;
import com.lanmeno.android.asyncTasks.PreferralOperation;
import com.lanmeno.android.fragments.TasteBudAboutFragment;
import com.lanmeno.android.fragments.TasteBudAskingFundFragment;
import com.lanmeno.android.fragments.TasteBudDealsFragment;
import com.lanmeno.android.fragments.TasteBudFeedbackFragment;
import com.lanmeno.android.fragments.TasteBudFriendsInviteLandingFragment;
import com.lanmeno.android.fragments.TasteBudHowItWorksFragment;
import com.lanmeno.android.fragments.TasteBudMealPlanLandingFragment;
import com.lanmeno.android.fragments.TasteBudMoreFragment;
import com.lanmeno.android.fragments.TasteBudMoreInfoFragment;
import com.lanmeno.android.fragments.TasteBudProfileFragment;
import com.lanmeno.android.fragments.TasteBudPromotionsFragment;
import com.lanmeno.android.fragments.TasteBudSignInFragment;
import com.lanmeno.android.fragments.TasteBudSignUpFragment;
import com.lanmeno.android.fragments.TasteBudTransactionFragment;
import com.lanmeno.android.fragments.TasteBudVisaCardsFragment;
import com.lanmeno.android.fragments.TasteBudVisaExpressFragment;
import com.lanmeno.android.fragments.TransactionFragment;
import com.lanmeno.android.fragments.VisaExpressFragment;
import com.lanmeno.android.gcm.MessageReceivingService;
import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.RateThisApp;
import com.lanmeno.android.util.Share;
import com.lanmeno.android.util.TransactionsPingTimer;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.CrashManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the switch check (GetG5G5ActiveOperation) and the referral post
 * (PreferralOperation), and as the LocationListener that turnoffGPS unregisters; all of its
 * location callbacks are empty.
 */
public class TasteBudMainActivity extends AppCompatActivity implements GetG5G5ActiveOperation.OnGetG5G5ActiveListener, PreferralOperation.OnPreferralListener, LocationListener {
    private static final String TAG = AzulMainActivity.class.getSimpleName();
    public AzulApp application;
    /**
     * Static, so every instance of this activity shares it; onResume sets it to false.
     */
    public static Boolean inBackground = true;
    public DrawerAdapter menuAdapter;
    public boolean firstSort = false;
    public boolean refresh_from_school = false;
    private ListView drawerMenu;
    AlertDialog errorDialog;
    private PaymentsAdapter cardIOAdapter;
    private Menu mActionBarMenu;
    private BottomNavigationView mBottomNavLogout;
    private BottomNavigationView mBottomNavLoginWithHowItWorks;
    private BottomNavigationView mBottomNavLoginWithOutHowItWorks;
    private BottomNavigationView mBottomNavLoginWithHowItWorksWithReferral;
    private BottomNavigationView mBottomNavLoginWithOutHowItWorksWithoutReferral;
    /**
     * Whichever of the five bars checkBottomNavigation last made visible; tab lookups, selection
     * and back handling all read this field, so it changes whenever that method runs.
     */
    public BottomNavigationView selectedBottomNav;


    /**
     * Holds a menu item id rather than an index; it is saved in onSaveInstanceState and compared
     * with the first item's id in onBackPressed.
     */
    private int mSelectedItem;
    //Member variables
    private int mGMSConnectionResult = -1;//-1 until the Play Services availability check has run
    /**
     * 5 * 1000 = 5,000 ms, that is 5 seconds.
     */
    private static final long EXPIRATION_BUFFER_MILLIS = 5 * 1000;
    /**
     * 5 * 1000 * 60 * 6 = 1,800,000 ms, that is 30 minutes.
     */
    private static final long PURCHASE_LOCK_MILLISECONDS = 5 * 1000 * 60 * 6;

    //Private constants
    private static final String HOCKEYAPP_ID = "00000000000000000000000000000000"; // placeholder: HockeyApp takes a 32-digit hex app id
    private static final int GMS_CONNECTION_RESULT_UNKNOWN = -1;//the Play Services availability check has not run yet
    private static final String KEY_PURCHASE_LOCK_EXPIRATION = "com.lanmeno.key_purchase_lock_expiration";
    private static final String SELECTED_ITEM = "arg_selected_item";
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    private static final String SCHOOL_ID_LOC = "com.lanmeno.schoolIDLOC";
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    public MixpanelAPI mixpanel;

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static final String KEY_GMS_CONNECTION_RESULT = "com.lanmeno.key_gms_connection_result";
    public TasteBudDealsFragment newBrowseDealsFragment;
    public VisaExpressFragment visaExpressFragment;
    TransactionsPingTimer transactionsPingTimer;
    public Boolean backgroundState = false;
    public boolean updateStatus = true;
    public boolean disable_send = false;
    public boolean refresh_deal = true;
    public boolean home_button_hit = false;
    public boolean hit_home = false;
    public boolean logoutFromProfile = false;
    public boolean goToBackground = false;
    public boolean party_facebook = false;
    /**
     * Chooses between the two pairs of logged-in bars; it starts false and only the responses to
     * checkG5G5 change it.
     */
    public boolean g5g5_on = false;

    /**
     * Both receivers are unregistered with the same object they were registered on (the local
     * broadcast manager and the application context), and queued Mixpanel events are flushed
     * before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        getApplicationContext().unregisterReceiver(mReceiver);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Null or empty messages are ignored, and so is any call while the activity is finishing, so
     * no dialog is attached to a window that is going away.
     */
    public void showPushALert(String message){
        if (message != null&&!message.equalsIgnoreCase("")&& !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle("TasteBud")
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }
    /**
     * Receives the "unique_name" broadcast on the application context, and shows its "message"
     * extra only while DataStore's pwr_deal is empty. showMetaData sets that value from an r_id
     * attribution parameter, so a link carrying r_id stops these alerts until a later link without
     * r_id resets it to "".
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if(DataStore.getInstance().getPwr_deal().equalsIgnoreCase("")) {
                showPushALert(message);
            }
        }
    };

    public  TasteBudMainActivity() {

    }



    /**
     * requestFeature is accepted only before the content view is set, so this must run before
     * setContentView, or the window rejects the request.
     */
    public void setUpActionBar() {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#330000ff")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#550000ff")));
    }

    /**
     * DataStore's click-through and deal-view counters are cleared on every return to the
     * foreground.
     */
    @Override
    protected void onResume(){
        super.onResume();
        checkForCrashes();
        inBackground = false;

            DataStore.getInstance().resetClickThrough();
            DataStore.getInstance().resetDealView();

            if (newBrowseDealsFragment != null && newBrowseDealsFragment.application.gotoLocationSetting) {//user came back from the location settings, reload the deals
                newBrowseDealsFragment.onResume();
            }
    }

    /**
     * The order here matters: the bars must be found and passed to checkBottomNavigation before
     * selectedBottomNav is read to choose the first tab, or that field is still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);

        setContentView(R.layout.activity_main);

        mBottomNavLogout = (BottomNavigationView) findViewById(R.id.navigation_loggged_out);
        mBottomNavLoginWithHowItWorks = (BottomNavigationView) findViewById(R.id.navigation_loggged_in_with_how_it_works);
        mBottomNavLoginWithOutHowItWorks = (BottomNavigationView) findViewById(R.id.navigation_loggged_in_without_how_it_works);
        mBottomNavLoginWithHowItWorksWithReferral = (BottomNavigationView) findViewById(R.id.navigation_loggged_in_with_how_it_works_without_referral);
        mBottomNavLoginWithOutHowItWorksWithoutReferral = (BottomNavigationView) findViewById(R.id.navigation_loggged_in_without_how_it_works_without_referral);

        // Each bar goes through the reflection tweak once, before any of them is shown.
        disableShiftMode(mBottomNavLogout);
        disableShiftMode(mBottomNavLoginWithHowItWorks);
        disableShiftMode(mBottomNavLoginWithOutHowItWorks);
        disableShiftMode(mBottomNavLoginWithHowItWorksWithReferral);
        disableShiftMode(mBottomNavLoginWithOutHowItWorksWithoutReferral);

        // Since g5g5_on is still false here, only the logged-out bar or one of the two bars used
        // when the switch is off can be chosen at startup.
        checkBottomNavigation();

        String device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);


        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        // The id is stored under DEVICE_ID ("com.lanmeno.deviceID"); the analytics helpers later
        // read the same key by its literal string.
        editor.putString(DEVICE_ID, device_id);

        editor.apply();



        // checkBottomNavigation has already assigned this field by the time this line runs; it is
        // assigned again to the same application object.
        application =(AzulApp) getApplicationContext();

        application.device_id = device_id;
        if (mGMSConnectionResult == GMS_CONNECTION_RESULT_UNKNOWN) {
            //We haven't yet performed a Play Services connection check. So do it now.
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            mGMSConnectionResult = result;
        }

        android.view.MenuItem selectedItem ;
        // On restore, findItem looks up the saved item id in the bar chosen now; if that bar has
        // no item with the id, the result is null and selectFragment does nothing.
        if (savedInstanceState != null) {
            mSelectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0);
            selectedItem = selectedBottomNav.getMenu().findItem(mSelectedItem);
        } else {
            selectedItem = selectedBottomNav.getMenu().getItem(0);
        }

        // Opens the initial tab; selectFragment also records mSelectedItem and checks the matching
        // menu item.
        selectFragment(selectedItem);


        AppsFlyerLib.getInstance().startTracking(this.getApplication(),
                "YOUR_APPSFLYER_DEV_KEY");

        // Install data only records the media source; open attribution is passed on to
        // showMetaData together with the device's ANDROID_ID.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                String message = "Install Type: " + map.get("af_status");
                message += "\nInstall Time(GMT): " + map.get("install_time");
                message += "\nClick Time(GMT): " + map.get("click_time");

                // Saved under "download_from"; a later deferred Facebook app link overwrites that
                // same key through saveDownloadType.
                String media_source = map.get("media_source");
                if (media_source != null) {
                    addDownloadFrom(media_source.toString());
                }


                TasteBudMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            @Override
            public void onInstallConversionFailure(String error) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                HashMap<String, Object> attributionDataMap;
                // A HashMap is reused through a raw cast instead of being copied; any other Map is
                // copied into a new HashMap so showMetaData always gets the type it declares.
                if (conversionData instanceof HashMap) {
                    attributionDataMap = (HashMap) conversionData;
                } else {
                    attributionDataMap = new HashMap<String, Object>(conversionData);
                }
                String device_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                showMetaData(attributionDataMap, device_id);
            }

            @Override
            public void onAttributionFailure(String error) {

            }
        });

        // Local broadcasts for the logged-in action reach mMessageReceiver; onDestroy unregisters
        // it from the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(this.getString(R.string.intent_filter_user_logged_in)));
        // Registered on the application context rather than on the activity, so onDestroy must
        // unregister it on that same context.
        getApplicationContext().registerReceiver(mReceiver,
                new IntentFilter("unique_name"));

        checkForUpdates();
        // Registers with GCM on the first launch.
        startService(new Intent(this, MessageReceivingService.class));

        // Only a non-null link counts; its "type" query parameter is saved as both the ad type and
        // the download source, and the download is posted under the ANDROID_ID with "_fb"
        // appended.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            String device_id =  Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID) + "_fb";
                            String type = appLinkData.getTargetUri().getQueryParameter("type");
                            saveDownloadType(type);
                            PostFacebookAdDownloadOperation postFacebookAdDownloadOperation = new PostFacebookAdDownloadOperation(application, device_id);
                            postFacebookAdDownloadOperation.execute();


                        }
                    }
                });
    }

    /**
     * Writes the install source under "download_from", replacing any earlier value.
     */
    public  void addDownloadFrom(String source){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString("download_from", source);

        editor.apply();
    }
    /**
     * Unlike addFragment, this empties the whole back stack first and then replaces the content
     * frame, so the new fragment becomes the only stacked screen; nothing happens if a fragment of
     * the same class is already showing.
     */
    public void replaceFragment(Fragment fragment, boolean backStack) {
        if (!currentFragmentIsSameClass(fragment)) {

            FragmentManager fragManager = getFragmentManager();
            // The pop is queued on the fragment manager, so it runs before the replace transaction
            // committed below.
            fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            String tag = fragment.getClass().getName();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (false) {
                ft.setCustomAnimations(0, 0, 0, R.animator.fade_out);
            }
            // The class name is used as the tag; every findFragmentByTag lookup in this activity
            // relies on that naming.
            ft.replace(R.id.content_frame, fragment, tag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Writes the same value to both "facebook_ad" and "download_from", so a deferred app link
     * takes the place of any media source already stored.
     */
    public void saveDownloadType(String type){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString("facebook_ad", type);
        editor.putString("download_from", type);

        editor.apply();
    }

    //METHODS FOR HOCKEY APP
    private void checkForCrashes() {
        CrashManager.register(this, HOCKEYAPP_ID);
    }

    private void checkForUpdates() {
        // Update checks are disabled.
    }

    //CHECK BOTTOM NAVIGATION TO DISPLAY
    public void checkBottomNavigation(){

        // A stored purchase count of at most 3 counts as first time: with 3 purchases firsttime is
        // true, with 4 it is false; together with login state and g5g5_on this chooses exactly one
        // of the five bars to be visible.
        boolean firsttime = false;
        if(getPurchases()>3){
            firsttime = false;
        } else {
            firsttime = true;
        }

        application = (AzulApp)getApplicationContext();
        boolean isLoggedIn = application.isLoggedIn();

        // Logged in, the two flags give four cases, each showing one logged-in bar and hiding the
        // other four views; logged out always shows mBottomNavLogout.
        if(isLoggedIn){
            if(g5g5_on){
                if(firsttime){
                    selectedBottomNav = mBottomNavLoginWithHowItWorks;
                    mBottomNavLoginWithHowItWorks.setVisibility(View.VISIBLE);
                    mBottomNavLoginWithOutHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.GONE);
                    mBottomNavLogout.setVisibility(View.GONE);
                } else {
                    selectedBottomNav = mBottomNavLoginWithOutHowItWorks;
                    mBottomNavLoginWithHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorks.setVisibility(View.VISIBLE);
                    mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.GONE);
                    mBottomNavLogout.setVisibility(View.GONE);
                }
            } else {
                if(firsttime){
                    selectedBottomNav = mBottomNavLoginWithHowItWorksWithReferral;
                    mBottomNavLoginWithHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.VISIBLE);
                    mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.GONE);
                    mBottomNavLogout.setVisibility(View.GONE);
                } else {
                    selectedBottomNav = mBottomNavLoginWithOutHowItWorksWithoutReferral;
                    mBottomNavLoginWithHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorks.setVisibility(View.GONE);
                    mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.GONE);
                    mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.VISIBLE);
                    mBottomNavLogout.setVisibility(View.GONE);
                }
            }
        } else {
            selectedBottomNav = mBottomNavLogout;
            mBottomNavLoginWithHowItWorks.setVisibility(View.GONE);
            mBottomNavLoginWithOutHowItWorks.setVisibility(View.GONE);
            mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.GONE);
            mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.GONE);
            mBottomNavLogout.setVisibility(View.VISIBLE);
        }



        // Walks the chosen bar's item views and sets the app font on both the small and the large
        // label, since an item shows one or the other depending on whether it is checked.
        for (int i = 0; i < selectedBottomNav.getChildCount(); i++) {
            View v = selectedBottomNav.getChildAt(i);
            if (v instanceof BottomNavigationMenuView) {
                BottomNavigationMenuView menu = (BottomNavigationMenuView) v;
                for (int j = 0; j < menu.getChildCount(); j++) {
                    View item = menu.getChildAt(j);
                    View smallLabelText = item.findViewById(R.id.smallLabel);
                    if(smallLabelText instanceof TextView){
                        TextView lbl = (TextView) smallLabelText;
                        lbl.setTypeface(application.azulFonts.avenirMedium);
                    }
                    
                    View largeLabelText = item.findViewById(R.id.largeLabel);
                    if(largeLabelText instanceof TextView){
                        TextView lbl = (TextView) largeLabelText;
                        lbl.setTypeface(application.azulFonts.avenirMedium);
                    }
                }
            }
        }

        // Every call installs a new listener on the chosen bar, so a tap always goes through
        // selectFragment whichever bar is visible.
        selectedBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);
                        return true;
                    }
                });
    }

    /**
     * Removes any stacked TasteBudMoreInfoFragment, empties the back stack, then adds the
     * transaction list as a stacked screen.
     */
    public void showMyTransactionsFragment(){
        TasteBudMoreInfoFragment myFrag = new TasteBudMoreInfoFragment();
        // The throwaway instance exists only to get the class name used as the tag; the variable
        // is then reused for the found fragment, or null.
        String tag = myFrag.getClass().getName();
        myFrag = (TasteBudMoreInfoFragment) getFragmentManager().findFragmentByTag(tag);
        if (myFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(myFrag);
            ft.commit();
        }

        FragmentManager fragManager = getFragmentManager();
        fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        addFragment(new TasteBudTransactionFragment(), true);
    }

    public void backToStack(){
        FragmentManager fragManager = getFragmentManager();


        // popBackStack throws an IllegalStateException once the state has been saved; here such a
        // failure is printed and ignored.
        try {
            fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Stored purchase count, 0 when nothing has been written; checkBottomNavigation compares it
     * with 3.
     */
    public int getPurchases(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getInt("purchases", 0);
    }
    /**
     * apply() writes asynchronously, but later getPurchases calls in this process already see the
     * new value.
     */
    public void setPurchases(int purchases){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt("purchases", purchases);

        editor.apply();
    }
    /**
     * Sets the count back to 0, which puts checkBottomNavigation on its first-time branch again.
     */
    public void resetPurchases(){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt("purchases", 0);

        editor.apply();
    }

    public void showSimpleSignUpFragment(){
        TasteBudSignUpFragment myFragment = new TasteBudSignUpFragment();
        addFragment(myFragment,true);



    }

    /**
     * showBottomNavigator only makes the logged-out bar visible, whichever bar is currently
     * selected.
     */
    public void showSimpleSignUpForCardFragment(){
        showBottomNavigator();
        TasteBudSignUpFragment myFragment = new TasteBudSignUpFragment();
        myFragment.forAddCard = true;
        addFragment(myFragment, true);
    }

    /**
     * Replaces the content frame without a back stack entry and with a plain commit, so it throws
     * if called after the state has been saved.
     */
    public void showSimpleSignUpForCardFragment1() {
        TasteBudSignUpFragment myFrag = new TasteBudSignUpFragment();
        myFrag.forAddCard = true;
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, myFrag, myFrag.getClass().getName())
                .commit();
    }

    /**
     * The flag is set on the instance before it is added, so the fragment can read it when it
     * starts.
     */
    public void showEnrollFromRegisterVisaFragment() {
        TasteBudVisaExpressFragment myFrag = new TasteBudVisaExpressFragment();
        myFrag.fromRegister = true;
        addFragment(myFrag, true);
    }

    /**
     * Drops the sign-up fragment by its tag, then stacks a new enrollment screen over whatever is
     * left.
     */
    public void enrollFromRegisterVisaFragment() {
        TasteBudSignUpFragment myFrag = new TasteBudSignUpFragment();
        String tag = myFrag.getClass().getName();
        myFrag = (TasteBudSignUpFragment) getFragmentManager()
                .findFragmentByTag(tag);
        if (myFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(myFrag);
            ft.commit();
        }

        addFragment(new TasteBudVisaExpressFragment(), true);
    }

    public void showEnrollVisaFragment(){
        addFragment(new TasteBudVisaExpressFragment(), true);
    }

    /**
     * Removes sign-up and empties the back stack before switching to the transactions tab, so back
     * does not return to the sign-up screen.
     */
    public void showMyTransactionsFromSignup() {
        TasteBudSignUpFragment myFrag = new TasteBudSignUpFragment();
        String tag = myFrag.getClass().getName();
        TasteBudSignUpFragment signUpFrag = (TasteBudSignUpFragment) getFragmentManager()
                .findFragmentByTag(tag);
        if (signUpFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(signUpFrag);
            ft.commit();
        }
        FragmentManager fragManager = getFragmentManager();
        fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);


        showMyTransactions();
    }

    /**
     * Pops one screen first, then asks the deals fragment to start sign-in; newBrowseDealsFragment
     * must already exist, which only gotoOffersFragment guarantees.
     */
    public void showSignInFragment(){
        onBackPressed();
        newBrowseDealsFragment.signInAction();
    }


    /**
     * In debug builds nothing is logged; otherwise the click is logged only when a user is signed
     * in, with the user id and the stored device id. The card list is stacked either way.
     */
    public void gotoPayments(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_payment_click", map);
            }
        }

        TasteBudVisaCardsFragment promosFragment = new TasteBudVisaCardsFragment();
        addFragment(promosFragment, true);
    }


    public void gotoPromotions(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_promotions_click", map);
            }
        }

        TasteBudPromotionsFragment promosFragment = new TasteBudPromotionsFragment();
        addFragment(promosFragment, true);
    }

    /**
     * Same logging pattern as gotoPayments under the "Invite_parents_to_pre_pay" event, then
     * stacks the fund request screen.
     */
    public void showMeTheMoney(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Invite_parents_to_pre_pay", map);
            }
        }

        TasteBudAskingFundFragment promosFragment = new TasteBudAskingFundFragment();
        addFragment(promosFragment, true);
    }

    /**
     * newInstance(false) builds the tutorial for the More section, while the tutorial tab in
     * gotoHowItWorks uses newInstance(true).
     */
    public void gotoHowItWorksFromMore(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_how_it_work_click", map);
            }
        }

        TasteBudHowItWorksFragment promosFragment = TasteBudHowItWorksFragment.newInstance(false);
        addFragment(promosFragment, true);
    }

    /**
     * Logs the "Drawer_how_it_work_click" event when a user is signed in and not in debug, then
     * stacks the about screen.
     */
    public void gotoAbout(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_how_it_work_click", map);
            }
        }

        TasteBudAboutFragment promosFragment = new TasteBudAboutFragment();
        addFragment(promosFragment, true);
    }

    public void gotoFeedback(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_feedback_click", map);
            }
        }

        TasteBudFeedbackFragment promosFragment = new TasteBudFeedbackFragment();
        addFragment(promosFragment, true);
    }

    /**
     * Logs the meal plan click when a user is signed in and not in debug, then stacks the meal
     * plan landing screen.
     */
    public void gotoMealPlan(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_meal_plan_click", map);
            }
        }

        TasteBudMealPlanLandingFragment promosFragment = new TasteBudMealPlanLandingFragment();
        addFragment(promosFragment, true);
    }

    /**
     * Logs the profile click when a user is signed in and not in debug, then stacks the profile
     * screen.
     */
    public void gotoProfile(){
        if (AzulApp.debug) {
        } else {
            if (application.getCurrentUser() != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (application.getCurrentUser() == null) {

                    map.put("User_ID", "-678");
                } else {
                    map.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
                map.put("device_token", device_id);
                FlurryAgent.logEvent("Drawer_profile_click", map);
            }
        }


        TasteBudProfileFragment tasteBudProfileFragment = new TasteBudProfileFragment();
        addFragment(tasteBudProfileFragment, true);
    }

    /**
     * The initial flag is handed to the sign-in fragment through newInstance before it is stacked.
     */
    public void showSimpleSignInFragment(boolean initial){
        showBottomNavigator();
        TasteBudSignInFragment myFragment = TasteBudSignInFragment.newInstance(initial);
        addFragment(myFragment, true);


    }

    public void shareMoreInfoMealPlan(Restaurant restaurant) {




        Share.startShareMoreInfoMealPlanActivity(this, restaurant);
    }



    /**
     * Does nothing until DataStore reports more than 2 purchases; the static LAUNCH_TIMES is set
     * before onStart so RateThisApp counts against 5 launches.
     */
    public void callRating(){

        if (DataStore.getInstance().getNumberOfPurchases() > 2) {
            // Static state: this threshold applies to every later RateThisApp call in the process.
            RateThisApp.LAUNCH_TIMES = 5;
            RateThisApp.onStart(this);
            RateThisApp.showRateDialogIfNeeded(this, application);

        }
    }

    /**
     * Starts the Flurry session and logs the launch and main-view events with one shared map;
     * onCreate has already set application, so getCurrentUser is safe to call here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (AzulApp.debug) {
        } else {
            FlurryAgent.onStartSession(this, FLURRY_API_KEY);



            // With no signed-in user, the fixed value "-678" is sent as the user id.
            Map<String, String> map = new HashMap<String, String>();
            if (application.getCurrentUser() == null) {

                map.put("User_ID", "-678");
            } else {
                map.put("User_ID", "" + application.getCurrentUser().getUserId());
            }
            String device_id = PreferenceManager.getDefaultSharedPreferences(this).getString("com.lanmeno.deviceID", "");
            map.put("device_token", device_id);
            FlurryAgent.logEvent("Session_launch", map);

            FlurryAgent.logEvent("Main_view", map);
        }
    }

    /**
     * Ends the Flurry session begun in onStart; debug builds skip both sides, so they stay paired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (AzulApp.debug) {
        } else {
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Counts stored vouchers: 1 or 2 updates the launch count with that number (2 vouchers gives
     * 2), 3 or more shows the rating dialog once, and 0 does nothing.
     */
    public void setupIRate() {
        List<Voucher> myPurchases = new ArrayList<Voucher>();
        // A negative result makes updateVouchers run before the vouchers are read, so
        // getAllVouchers works on updated data.
        if (VoucherDB.getInstance(this).checkIfColumExist() < 0) {
            VoucherDB.getInstance(this).updateVouchers();
        }
        myPurchases = VoucherDB.getInstance(this).getAllVouchers();
        if (myPurchases.size() > 0 && myPurchases.size() < 3) {
            RateThisApp.updateLauches(getApplicationContext(), myPurchases.size());
        } else if (myPurchases.size() >= 3) {
            if (!RateThisApp.getFirstRate(this)) {
                RateThisApp.setTheFirstRate(true, this);
                RateThisApp.showRateDialogIfNeeded(this, application);
            }
        }


    }

    /**
     * Opens CongratsActivity with request code 124 and the displayed number in the "result" extra,
     * using slide animations for the switch.
     */
    public void congrats(String displayNum){
        Intent intent = new Intent(this, CongratsActivity.class);
        intent.putExtra("result", displayNum);
        startActivityForResult(intent, 124);
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    /**
     * Every bar is hidden before the info screen is stacked; onBackPressed then handles the action
     * bar for this fragment.
     */
    public void showMoreInfoFragment(){

        hideBottomNavigator();
        addFragment(new TasteBudMoreInfoFragment(), true);


    }
    public void showVisaExpressFragment(boolean fbplus, int fbplusId) {
        TasteBudVisaExpressFragment myFragment = TasteBudVisaExpressFragment.newInstance(fbplus,fbplusId);
        addFragment(myFragment, true);
    }
    public void removeActionBar() {

        //do nothing
    }

    /**
     * Adds on top of the current fragment instead of replacing it, so the screen below stays in
     * the frame. The backStack flag only decides whether the slide animations are set; the
     * transaction goes on the back stack either way.
     */
    public  void addFragment(Fragment fragment, boolean backStack){

        if (!currentFragmentIsSameClass(fragment)) {

            String tag = fragment.getClass().getName();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if(backStack) {
                ft.setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in_back, R.animator.slide_out_back);
            }
            // Tagged with the class name so the findFragmentByTag removals elsewhere can find it.
            ft.add(R.id.content_frame, fragment, tag);
            ft.addToBackStack(null);
            // Allowing state loss means a call after onSaveInstanceState does not throw, though
            // the change may be missing if the activity is restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Looks only at the fragment currently in the content frame; a null frame, or a different
     * class, gives false.
     */
    private boolean currentFragmentIsSameClass(Fragment fragment)
    {
        boolean ret = false;

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if(currentFrag != null)
        {
            Class currentFagClass = currentFrag.getClass();
            // isInstance also matches subclasses: with a TasteBudSignUpFragment showing, a new
            // TasteBudSignUpFragment with forAddCard set is treated as the same class and skipped.
            if(currentFagClass.isInstance(fragment)) // checks if 'fragment' is instance of currentFragClass
            {
                ret= true;
            }
        }

        return ret;
    }

    /**
     * Assumes the bar's first child is its BottomNavigationMenuView; the cast fails otherwise.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // Reads the private mShiftingMode field by reflection; if it cannot be found or set,
            // the exceptions are swallowed and the bar keeps its default shifting behaviour.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Each item's mode is turned off, then its checked state is applied again so the item
            // redraws with the new mode.
            for (int i = 0; i < menuView.getChildCount(); i ++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Unregisters this activity as a location listener, so any updates that were registered with
     * it stop.
     */
    public void turnoffGPS() {

        LocationManager mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mlocManager.removeUpdates(this);
    }

    /**
     * Marks the deals screen for reload, stops and drops its discount timer, and empties its
     * discounted list, so the next resume starts from fresh data.
     */
    @Override
    public void onPause() {
        super.onPause();
        firstSort = false;
        refresh_deal = true;
        application.refesh = true;
        if (newBrowseDealsFragment != null){
            newBrowseDealsFragment.reload = true;
            if(newBrowseDealsFragment.discountTimer !=null){
                newBrowseDealsFragment.discountTimer.stopUpdates();
                newBrowseDealsFragment.discountTimer = null;
            }
            newBrowseDealsFragment.discountedRestaurants.clear();


        }
        List<MealPlanStats> dealViewList= DataStore.getInstance().getDeal_views();
        List<MealPlanStats> clickThroughList = DataStore.getInstance().getClick_thoughs();
        // Statistics are sent only when at least one click-through or deal view was recorded.
        if(clickThroughList.size() !=0||dealViewList.size() != 0) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String school_id = preferences.getString(SCHOOL_ID, "");
            String school_loc = preferences.getString(SCHOOL_ID_LOC, "");
            String device_id = preferences.getString(DEVICE_ID, "");


            String school_id_switch = school_loc;

            // The location-based school id is sent unless it is the literal "000000", in which
            // case the stored SCHOOL_ID is sent instead; both default to "" when missing.
            if(school_loc.equalsIgnoreCase("000000")){
                school_id_switch = school_id;

            }
            MealPlanStatOperations mealPlanStatOperation = new MealPlanStatOperations(application, school_id_switch, device_id);
            int currentApiVersion = Build.VERSION.SDK_INT;
            // From Honeycomb on, the thread pool executor lets this task run alongside other
            // AsyncTasks instead of waiting on the default serial queue.
            if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                mealPlanStatOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mealPlanStatOperation.execute();
            }
        }

        // Clears the launching intent's data URI, so later reads of getIntent().getData() return
        // null.
        getIntent().setData(null);


    }




    //save the selected tab across config changes
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the selected item id before super so onCreate can find it again on restore.
        outState.putInt(SELECTED_ITEM, mSelectedItem);
        super.onSaveInstanceState(outState);
    }


    //Handle back button presses
    @Override
    public void onBackPressed() {

        //The home tab is selected
        android.view.MenuItem item = selectedBottomNav.getMenu().getItem(0);
        // The extra handling runs only while the first tab is selected, and it checks the fragment
        // showing before super pops it.
        if (mSelectedItem == item.getItemId()) {
            Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
            // Leaving the info screen gives a transparent action bar with an up arrow and keeps
            // every bar hidden.
            if(currentFrag != null&&currentFrag instanceof TasteBudMoreInfoFragment){
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x00000000));
                    getSupportActionBar().show();

                    hideBottomNavigator();
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                }

            } else if(currentFrag != null&&currentFrag instanceof TasteBudDealsFragment){
                // Leaving the deals screen clears any pending party deep link, unlocks the app,
                // rebuilds the bar, and lets the deals fragment set up its own action bar.
                DataStore.getInstance().setPartyDeeplink(null);
                application.setLocked(false);
                checkBottomNavigation();
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFAF40));
                    getSupportActionBar().show();
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((TasteBudDealsFragment) currentFrag).setUpActionBar();
                }
            } else if (currentFrag != null&&currentFrag instanceof TasteBudSignInFragment){

                checkBottomNavigation();
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFAF40));
                    getSupportActionBar().show();
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }


        // The normal back behaviour always runs after the tab-specific setup above.
        super.onBackPressed();
    }
    /**
     * Handles attribution parameters in a set order: referral_code starts a referral post; p_id
     * wins over the r_code, u_id and u_name group; r_id then always sets pwr_deal, or clears it to
     * "". A null map is ignored.
     */
    public  void showMetaData(HashMap<String, Object> ad_params, String device_id){


        if(ad_params != null){
            // The code is sent with the device id; this activity gets the result through
            // onPreferralSuccess or onPreferralError.
            if(ad_params.get("referral_code") != null) {
                ad_params.toString();


                PreferralOperation preferralOperation = new PreferralOperation(application, ad_params.get("referral_code").toString(), device_id, this);
                preferralOperation.execute();
            }
            if(ad_params.get("p_id") != null){
                PartyDeeplink partyDeeplink = new PartyDeeplink(ad_params);
                // The stored party id acts as a seen marker: the first link with p_id "A" is kept
                // and "A" is stored, and a second link with "A" clears the pending deep link
                // instead.
                if(!partyDeeplink.getP_id().equalsIgnoreCase(DataStore.getInstance().getParty_id())) {
                    DataStore.getInstance().setPartyDeeplink(partyDeeplink);

                    DataStore.getInstance().setParty_id(partyDeeplink.getP_id());
                } else {
                    DataStore.getInstance().setPartyDeeplink(null);
                }


            } else if(ad_params.get("r_code") != null && ad_params.get("u_id") != null && ad_params.get("u_name") != null) {
                // Needs all three of r_code, u_id and u_name; a repeated r_code clears the pending
                // referral deep link, just like a repeated party id.
                ReferralDeepLink referralDeepLink = new ReferralDeepLink(ad_params);
                if(!referralDeepLink.getR_code().equalsIgnoreCase(DataStore.getInstance().getR_code())) {
                    DataStore.getInstance().setReferralDeeplink(referralDeepLink);

                    DataStore.getInstance().setR_code(referralDeepLink.getR_code());
                } else {
                    DataStore.getInstance().setReferralDeeplink(null);
                }



            }
            // pwr_deal controls mReceiver: any value other than "" stops push alerts from being
            // shown.
            if(ad_params.get("r_id") != null){
                DataStore.getInstance().setPwr_deal(ad_params.get("r_id").toString());
            } else {
                DataStore.getInstance().setPwr_deal("");
            }
        }
    }

    /**
     * Hides all five bars; checkBottomNavigation or showBottomNavigator makes one visible again.
     */
    public void hideBottomNavigator(){
        mBottomNavLoginWithHowItWorks.setVisibility(View.GONE);
        mBottomNavLoginWithOutHowItWorks.setVisibility(View.GONE);
        mBottomNavLoginWithHowItWorksWithReferral.setVisibility(View.GONE);
        mBottomNavLoginWithOutHowItWorksWithoutReferral.setVisibility(View.GONE);
        mBottomNavLogout.setVisibility(View.GONE);
    }

    /**
     * Only the logged-out bar is shown, even when a logged-in bar is the selected one.
     */
    public void showBottomNavigator(){
        mBottomNavLogout.setVisibility(View.VISIBLE);
    }



    //handle back button being pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // super runs first so the normal key tracking still happens; for the first back press,
        // without a repeat, the event is then always reported as handled.
        boolean handled = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
            if(currentFrag != null&&currentFrag instanceof TasteBudMoreInfoFragment){
                if(getSupportActionBar() != null) {
                }
            }


            return true;
        } else
            return handled;
    }



    /**
     * popBackStack is asynchronous, so the entry count does not change during the loop; one pop is
     * queued for each of the N entries.
     */
    public void clearStack() {
        //Here we are clearing back stack fragment entries
        FragmentManager fm = getFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Perform an action (i.e. show a fragment) when the user clicks a nav menu item
     * @param item
     */
    private void selectFragment(android.view.MenuItem item) {
        if (item != null) {
            // Records the chosen id and checks only that item, so a tab change also changes what
            // onBackPressed treats as the home tab.
            mSelectedItem = item.getItemId();

            // uncheck the other items.
            for (int i = 0; i < selectedBottomNav.getMenu().size(); i++) {
                android.view.MenuItem menuItem = selectedBottomNav.getMenu().getItem(i);
                menuItem.setChecked(menuItem.getItemId() == item.getItemId());
            }

            // Queues pops for every stacked screen, so the tab content below replaces a clean
            // frame.
            clearStack();


            // Ids not in this switch only update the selection; the tab handlers below may rebuild
            // the bar through checkBottomNavigation.
            switch (item.getItemId()) {

                case R.id.menu_offers:
                    gotoOffersFragment();
                    break;
                case R.id.menu_transactions:
                    showMyTransactions();
                    break;
                case R.id.menu_invite:
                    showG5G5();
                    break;
                case R.id.menu_tutorial:
                    gotoHowItWorks();
                    break;
                case R.id.menu_more:
                    gotoProfileFragment();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Rebuilds the bar, then replaces the frame with the tutorial, without a back stack entry.
     */
    public void gotoHowItWorks(){
        checkBottomNavigation();
        TasteBudHowItWorksFragment tasteBudHowItWorksFragment = TasteBudHowItWorksFragment.newInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudHowItWorksFragment, tasteBudHowItWorksFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Each sharing helper passes this activity and the text to the matching Share method.
     */
    public void shareSave(String message){
        Share.startShareActivity(this, message);
    }

    public void shareG5G5Fb(String message){
        Share.shareFB(this, message);
    }

    public void shareG5G5SMS(String message){
        Share.shareSMS(this, message);
    }

    public void inviteFriendToPartySMS(String message){
        Share.shareSMS(this, message);
    }

    public void shareG5G5Email(String message){
        Share.shareEmail(this, message);
    }

    public void shareG5G5Twitter(String message){
        Share.shareTwitter(this, message);
    }

    /**
     * Checks the first item without changing mSelectedItem; only selectFragment updates that id.
     */
    public void setupOfferTab(){
        checkBottomNavigation();

        for (int i = 0; i < selectedBottomNav.getMenu().size(); i++) {
            android.view.MenuItem menuItem = selectedBottomNav.getMenu().getItem(i);
            menuItem.setChecked(false);
        }
        selectedBottomNav.getMenu().getItem(0).setChecked(true);
        selectedBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);
                        return true;
                    }
                });


    }

    /**
     * Rebuilds the bar, checks the first item, removes any sign-in and sign-up fragments by tag,
     * and shows the deals screen.
     */
    public void gotoOffersFragment(){
        checkBottomNavigation();
        for (int i = 0; i < selectedBottomNav.getMenu().size(); i++) {
            android.view.MenuItem menuItem = selectedBottomNav.getMenu().getItem(i);
            menuItem.setChecked(false);
        }
        selectedBottomNav.getMenu().getItem(0).setChecked(true);
        selectedBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);
                        return true;
                    }
                });
        TasteBudSignInFragment myFrag = new TasteBudSignInFragment();
        String tag = myFrag.getClass().getName();
        myFrag = (TasteBudSignInFragment) getFragmentManager().findFragmentByTag(tag);
        if (myFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(myFrag);
            ft.commitAllowingStateLoss();
        }
        TasteBudSignUpFragment myFrag1 = new TasteBudSignUpFragment();
        tag = myFrag1.getClass().getName();
        myFrag1 = (TasteBudSignUpFragment) getFragmentManager().findFragmentByTag(tag);
        if (myFrag1 != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(myFrag1);
            ft.commitAllowingStateLoss();
        }
        // One deals fragment is created and then reused for the life of the activity, so onPause,
        // onResume and showSignInFragment always reach the same instance.
        if(newBrowseDealsFragment == null) {
            newBrowseDealsFragment = new TasteBudDealsFragment();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, newBrowseDealsFragment, newBrowseDealsFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * This tab handler and the ones after it replace the frame directly, with no back stack entry,
     * allowing state loss.
     */
    public void gotoSignInFragment(){
        TasteBudSignInFragment tasteBudSignInFragment = new TasteBudSignInFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudSignInFragment, tasteBudSignInFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void gotoVisaExpressFragment(){
        TasteBudVisaExpressFragment tasteBudVisaExpressFragment = new TasteBudVisaExpressFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudVisaExpressFragment, tasteBudVisaExpressFragment.getClass().getName())
                .commitAllowingStateLoss();
    }
    public void gotoProfileFragment(){
        TasteBudMoreFragment tasteBudMoreFragment = TasteBudMoreFragment.newInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudMoreFragment, tasteBudMoreFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void showSignUpFragment(){
        TasteBudSignUpFragment tasteBudSignUpFragment = new TasteBudSignUpFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudSignUpFragment, tasteBudSignUpFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void activityLogin(){

    }

    /**
     * Removes the sign-in fragment and empties the back stack before switching to the transactions
     * tab, so back cannot return to sign-in.
     */
    public void showMyTransactionsFromLogin(){
        TasteBudSignInFragment myFrag = new TasteBudSignInFragment();
        String tag = myFrag.getClass().getName();
        TasteBudSignInFragment signInFrag = (TasteBudSignInFragment) getFragmentManager()
                .findFragmentByTag(tag);
        if (signInFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(signInFrag);
            ft.commit();
        }
        FragmentManager fragManager = getFragmentManager();
        fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        showMyTransactions();
    }

    /**
     * Checks the item at index 1, so whichever bar is chosen needs at least two items; any stacked
     * info screen is removed first.
     */
    public void showMyTransactions(){
        checkBottomNavigation();
        for (int i = 0; i < selectedBottomNav.getMenu().size(); i++) {
            android.view.MenuItem menuItem = selectedBottomNav.getMenu().getItem(i);
            menuItem.setChecked(false);
        }
        selectedBottomNav.getMenu().getItem(1).setChecked(true);
        selectedBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);
                        return true;
                    }
                });
        TasteBudMoreInfoFragment myFrag = new TasteBudMoreInfoFragment();
        String tag = myFrag.getClass().getName();
        myFrag = (TasteBudMoreInfoFragment) getFragmentManager().findFragmentByTag(tag);
        if (myFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(myFrag);
            ft.commitAllowingStateLoss();
        }
        
        TasteBudTransactionFragment tasteBudTransactionFragment = TasteBudTransactionFragment.newInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudTransactionFragment, tasteBudTransactionFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Checks the item at index 2, so the chosen bar needs at least three items, then shows the
     * invite landing screen.
     */
    public void showG5G5(){
        checkBottomNavigation();

        for (int i = 0; i < selectedBottomNav.getMenu().size(); i++) {
            android.view.MenuItem menuItem = selectedBottomNav.getMenu().getItem(i);
            menuItem.setChecked(false);
        }
        selectedBottomNav.getMenu().getItem(2).setChecked(true);
        selectedBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);
                        return true;
                    }
                });

        TasteBudFriendsInviteLandingFragment tasteBudInviteFriendsFragment = TasteBudFriendsInviteLandingFragment.newInstance(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tasteBudInviteFriendsFragment, tasteBudInviteFriendsFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void updateMenu(boolean loggedin) {
    }

    /**
     * Does nothing without a signed-in user; otherwise the switch result arrives in
     * onGetG5G5ActiveSuccess or onGetG5G5ActiveError.
     */
    public void checkG5G5(){
        if (application.getCurrentUser() != null) {

            int id =application.getCurrentUser().getUserId();
            GetG5G5ActiveOperation getG5G5ActiveOperation = new GetG5G5ActiveOperation(application, ""+id,this);
            getG5G5ActiveOperation.execute();
        }
    }

    //lets the menuAdapter know the user has logged in
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Skips quietly while no menu adapter is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(menuAdapter != null){
                menuAdapter.setLoggedIn(true);
            }
        }
    };

    /**
     * Every outcome ends in checkBottomNavigation, so the visible bar always follows the latest
     * g5g5_on value.
     */
    @Override
    public void onGetG5G5ActiveSuccess(JSONObject result) {

        try {
            // getBoolean throws when "status" is missing or not a boolean; the catch below then
            // falls back to false.
            g5g5_on = result.getBoolean("status");
           checkBottomNavigation();
        } catch (JSONException e) {
            e.printStackTrace();
            g5g5_on = false;
            checkBottomNavigation();
        }
    }

    /**
     * A failed request counts as switched off.
     */
    @Override
    public void onGetG5G5ActiveError(String error) {

        g5g5_on = false;

       checkBottomNavigation();

    }

    @Override
    public void onPreferralSuccess(String status) {

    }

    @Override
    public void onPreferralError(String error) {

    }

    /**
     * The location callbacks here and below are empty, so updates delivered to this listener have
     * no effect.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }



    //END OF TASTE BUD MAIN ACTIVITY
}
