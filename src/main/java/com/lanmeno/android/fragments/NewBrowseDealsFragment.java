/*
 * Shows nearby restaurants with their current discounts in a tabbed pager whose third page is a
 * map, followed by the deals and other merchants of a deal search. On resume it turns the device
 * position into a numeric city id kept in shared preferences and starts a restaurant search. It
 * also starts a deal search when the stored one is missing or stale. The restaurant search's
 * success starts a timer that polls discounts; each discount result rebuilds or patches the list
 * and queues changed cells for animation. Server work runs in asynchronous operations whose
 * callbacks come back here, alongside pending pushes, deep links, announcements and bid updates
 * from a background thread. Fields such as coords, queryId, the discount lists and view visibility
 * are shared across these callbacks, so getCity must set coords before initData or
 * postTrackDownload reads them, and the restaurant store must be filled before getDiscounts runs.
 */
package com.lanmeno.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.abtesting.AzulABTesting;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.adapters.BrowsePageAdapter;
import com.lanmeno.android.adapters.RestaurantArrayAdapter;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.DeclinePartyOperation;
import com.lanmeno.android.asyncTasks.FavoriteDealOperation;
import com.lanmeno.android.asyncTasks.GetAnnouncementOperation;
import com.lanmeno.android.asyncTasks.GetDiscountsOperation;
import com.lanmeno.android.asyncTasks.GetFirstPing;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.asyncTasks.GetPartyInfoOperation;
import com.lanmeno.android.asyncTasks.GetPurchaseWithIdOperation;
import com.lanmeno.android.asyncTasks.GetPwrRestaurantOperation;
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.GetUserMessagesOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.MealPlanFirstStatOperations;
import com.lanmeno.android.asyncTasks.OpenAWSPushOperation;
import com.lanmeno.android.asyncTasks.OpenPushOperation;
import com.lanmeno.android.asyncTasks.PingExpressEnrollmentOperation;
import com.lanmeno.android.asyncTasks.RegisterUserPushOperation;
import com.lanmeno.android.asyncTasks.SearchOperation;
import com.lanmeno.android.asyncTasks.SearchRestaurantsOperation;
import com.lanmeno.android.asyncTasks.TempUserOperation;
import com.lanmeno.android.asyncTasks.TrackDownloadOperation;
import com.lanmeno.android.asyncTasks.UpdateReadMessageOperation;
import com.lanmeno.android.asyncTasks.UpdateUserOperation;
import com.lanmeno.android.bidding.BiddingThread;
import com.lanmeno.android.model.Annoucement;
import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.pojos.Constants;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.Discount;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.pojos.Party;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.RestaurantSearchQuery;
import com.lanmeno.android.pojos.SearchQuery;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.DateUtil;
import com.lanmeno.android.util.GetDiscountTimer;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.UpdateCellTimer;
import com.lanmeno.android.util.User;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.viewpagerindicator.TabPageIndicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class NewBrowseDealsFragment extends AzulFragment implements FavoriteDealOperation.OnFavoriteListener, SearchOperation.OnSearchListener, SearchRestaurantsOperation.OnRestaurantSearchListener, TempUserOperation.OnTempUserListener, LocationListener, OpenPushOperation.OnOpenPushListener, GetPurchaseWithIdOperation.OnPurchaseWithIdOperationListener, GetAnnouncementOperation.OnGetAnnoucementListener,  GetDiscountsOperation.OnGetDiscountsListener, GetUserOperation.OnGetUserListener, GetUserMessagesOperation.OnGetMessagesListener, UpdateReadMessageOperation.UpdateReadMessageListener, GetLinkedCardsOperation.OnGetLinkedCardsListener, PingExpressEnrollmentOperation.OnPromoCodeListener, GetFirstPing.OnGetPingListener, GetUniversitiesOperation.OnGetUniversitiesListener, GetPartyInfoOperation.OnGetPartyInfoListener, BrowsePageAdapter.OnCallRefreshListener, CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener, DeclinePartyOperation.OnPostDeclinePartyListener, UpdateUserOperation.OnUserUpdateListener, RegisterUserPushOperation.OnRegisterUserPushOperationListener, OpenAWSPushOperation.OnOpenAWSPushListener, TrackDownloadOperation.OnPostTrackDownloadListener, GetPwrRestaurantOperation.OnGetPwrRestaurantListener {

    private static final String TAG = NewBrowseDealsFragment.class.getSimpleName();

    //Shared Preference
    private static final String KEY_FIRST_DOWNLOAD = "com.lanmeno.1st_app_download.shown";
    private static final String KEY_BROWSE_DEALS_TUTORIAL_SHOWN = "com.lanmeno.g5g5_tutorial.shown";
    /**
     * Set once by checkFirstUpgrade; the ping that follows it is sent whether or not the flag was
     * already set.
     */
    private static final String KEY_FIRST_UPGRADE = "com.lanmeno.1st_upgrade.shown";
    private static final String KEY_FIRST_PARTY_FEATURE = "com.lanmeno.1st_app_party_mode.shown";
    /**
     * Marks that updateDeviceId has sent its one-time user update. The flag is written before the
     * update starts, so an update that fails is not retried on a later view.
     */
    private static final String KEY_FIRST_UPGRADE_20030 = "com.lanmeno.1st_upgrade.20030";
    /**
     * True once push registration has succeeded. updateAWS then stops registering, and
     * preTrackingDownload starts marking download tracking as done.
     */
    private static final String KEY_UPDATE_AWS = "com.lanmeno.1st_upgrade.AWS";
    private static final String ASK_SCHOOL = "com.lanmeno.1st_ask_school.shown";

    /**
     * Bundle key under which onSaveInstanceState keeps queryId so onCreate can restore it after
     * the fragment is recreated.
     */
    private static final String KEY_QUERY_ID = "com.lanmeno.query_id";

    /**
     * Download tracking state: empty or "2" lets trackingDownload post, and "0" marks it done. "0"
     * is written after a successful post, or on each resume once push registration is recorded.
     */
    private static final String TRACK_DOWNLOAD="com.lanmeno.1st_track_download.shown";

    /**
     * Request code for the tutorial screen; when that screen returns result 112, onActivityResult
     * opens the invite-friend screen.
     */
    private static final int REQUEST_CODE_TUTORIAL_1 = 124;

    /**
     * Stored device token. It is sent with the analytics events and with the stats and download
     * posts, and getDeviceToken reads it.
     */
    private static final String DEVICE_ID="com.lanmeno.deviceID";
    /**
     * City id the user picked in showSchools. It is used instead of the location id when location
     * is off, or when the position fell back to the default point.
     */
    private static final String SCHOOL_ID="com.lanmeno.schoolID";
    /**
     * City id derived from location by getCity: "1" to "7" for a position within 40 miles of one
     * of seven points, "999" for none, and "000000" while location services are off.
     */
    private static final String SCHOOL_ID_LOC="com.lanmeno.schoolIDLOC";


    public final static String NO_FAVORITES_MESSAGE = "You have no favorites!";
    public final static String NO_DEALS_MESSAGE = "We couldn't find any deals for you. Please search again!";

    /**
     * Set in onResume when the stored deal search is missing or stale. onRestaurantSearchSuccess
     * then starts searchDeals, and either deal-search callback clears the flag again.
     */
    private Boolean newSearch = false;
    /**
     * Id of the current deal search. It is used to read that search's deals and other merchants
     * from DataStore, and the bid thread follows it.
     */
    private String queryId;

    /**
     * Shared by the party invite dialogs and the location dialog, so a new one is built only when
     * none of them is showing.
     */
    public AlertDialog myAlertDialog;

    /**
     * Deals of queryId. It stays null until a deal search has answered; initRestaurantsFragment
     * and showFlashDeal check for that.
     */
    private Deals dealsObject ;
    private Restaurants restaurantsObject;
    private BrowsePageAdapter dealsAdapter;
    private FrameLayout mapContain;
    private MapFragment mapFrag;
    /**
     * Whether the map page has been set up. It is reset whenever onCreateView adds a new map
     * fragment.
     */
    private boolean isMapInit;
    private ViewPager dealsPager;
    public TabPageIndicator tabs;
    public FrameLayout fl_container;
    public ProgressBar progressBar;
    public Button bt_refresh;
    private TextView textView;
    /**
     * Deal whose buy tap required a login. onActivityResult buys it when login returns RESULT_OK
     * for request code 0.
     */
    private Deal loginSelectedDeal = null;
    /**
     * Last selected pager page; page 2 is the map, and initRestaurantsFragment returns to it after
     * a rebuild.
     */
    public int selectedTab;
    public MenuItem menuItem;
    public WebView webView;
    public Menu menu;
    private List<University> universities;
    private University university;
    private boolean location_enable= false;
    /**
     * Seconds since the epoch at the last onPause. onResume treats the deal search as stale once
     * more than 300 seconds have passed since then. It starts at 0, so on the first resume the
     * time part of that check passes.
     */
    private long startTime;
    public GetDiscountTimer discountTimer;
    public boolean getBackFromBackground = false;
    public boolean getBackFromLogout = false;
    /**
     * Position as {latitude, longitude}. getCity sets it, and initData may replace a fallback
     * position with the picked city's point. It is null until the first getCity, and initData,
     * postTrackDownload and the distance code all index it.
     */
    public double[] coords;
    public double[] previous;
    public PartyDeeplink current_partyDeeplink;
    private boolean locationStatus=true;
    public int counter = 9;
    /**
     * True until initRestaurantsFragment runs after a restaurant search. While it is true,
     * onCreateOptionsMenu does not poll discounts.
     */
    public boolean firstLoad = true;
    /**
     * Number of discount polls the timer has fired since the fragment was created.
     */
    public int dumpCount = 0;
    /**
     * Restaurants that currently have a discount, listed first and drawn on the map. The list is
     * emptied on pause, on refresh and on a city choice, so the next discount result rebuilds it
     * from the restaurant store.
     */
    public List<Restaurant> discountedRestaurants = new ArrayList<Restaurant>();
    /**
     * Latest discount result. isRefreshed compares it with the incoming one before
     * onGetDiscountsSuccess replaces it.
     */
    public List<Discount> discounts = new ArrayList<Discount>();
    /**
     * Restaurants whose discount or punch count changed in the latest result, waiting for
     * updateCells to animate them.
     */
    public List<Restaurant> updatededRestaurants = new ArrayList<Restaurant>();
    /**
     * True while the error text and refresh button stand in for the list. onGetUserSuccess then
     * reruns onResume as a retry.
     */
    public boolean need_refresh=false;
    /**
     * Whether the view has been filled since onCreateView. When true, getCity runs the restaurant
     * search again instead of reattaching the stored adapter.
     */
    public boolean currentView=false;
    public ArrayList<Restaurant> restaurantArrayList;
    public ArrayList<Deal> dealArrayList;
    /**
     * How many queued restaurants updateCells animates per batch; getDiscountedRestaurants sets it
     * from the discount count.
     */
    public int range;
    public UpdateCellTimer updateCellTimer;
    private Calendar userCalendar;
    private BiddingThread biddingOp;
    boolean firstTimeLocation = true;
    /**
     * Set by the refresh button. initData and onResume keep the list hidden until a discount
     * result succeeds and clears it.
     */
    boolean refresh_buton_clicked = false;
    /**
     * False while a restaurant search is running; either restaurant-search callback sets it back
     * to true.
     */
    boolean searchAllowed=true;
    /**
     * The user's answer to a party invite. onPostCreateInviteSuccess reads it to send either the
     * accept or the decline.
     */
    public boolean acceptParty = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        queryId = DataStore.getInstance().getCurrentSearchQuery();
        // A recreated fragment uses the query id it saved, and keeps the DataStore one if none was
        // saved.
        if (savedInstanceState != null) {
            queryId = savedInstanceState.getString(KEY_QUERY_ID, queryId);
        }

        AzulABTesting.getInstance().recordEventDealsViewed();

        //Menu
        setHasOptionsMenu(true);
    }

    /**
     * Shows a one-time intro through the tutorial screen: the welcome text on a first install, or
     * the party feature text when only the party flag is missing. Both flags are written in either
     * branch, so after a first install the party text never appears separately.
     */
    public void showWelcomeMessage()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!mSharedPref.getBoolean(KEY_FIRST_DOWNLOAD, false))
        {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(KEY_FIRST_DOWNLOAD, true);
            editor.putBoolean(KEY_FIRST_PARTY_FEATURE, true);
            editor.apply();
            com.lanmeno.android.pojos.Message message1 = new com.lanmeno.android.pojos.Message("Let's Eat", "Welcome to TasteBud!", "Save up to 50% off meals at restaurants, and earn your cash back directly on linked credit cards!", 0);
            DataStore.getInstance().addFocusedMessage(message1,false);
            com.lanmeno.android.pojos.Message message = DataStore.getInstance().getFocusedMessage();
            if (message != null) {
                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                intent.putExtra("array", new float[]{1, 55f, 20f, 120f, 3f});
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                // Cleared so the onResume that follows the tutorial skips the location and search
                // steps.
                application.refesh=false;
                startActivityForResult(intent, 126);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
            }
        }
        else if (!mSharedPref.getBoolean(KEY_FIRST_PARTY_FEATURE, false))
        {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(KEY_FIRST_DOWNLOAD, true);
            editor.putBoolean(KEY_FIRST_PARTY_FEATURE, true);
            editor.apply();
            com.lanmeno.android.pojos.Message message1 = new com.lanmeno.android.pojos.Message("OK", "Introducing TasteBud Party", "Invite friends to join you for a meal! The more friends who join your Party, the higher the discount the entire party gets!", 0);
            DataStore.getInstance().addFocusedMessage(message1,false);
            com.lanmeno.android.pojos.Message message = DataStore.getInstance().getFocusedMessage();
            if (message != null) {
                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                intent.putExtra("array", new float[]{1, 55f, 20f, 120f, 3f});
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                application.refesh=false;
                startActivityForResult(intent, 126);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
            }
        }
    }

    /**
     * Sends a usage stat for the current school and device. When getCity has not set coords yet,
     * the last known fix (or the fallback point) is sent instead.
     */
    public void firstPostStat()
    {
        User currentUser = application.getCurrentUser();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String schoolID = preferences.getString(SCHOOL_ID, "");
        String schoolID_LOC = preferences.getString(SCHOOL_ID_LOC, "");

        String deviceID=preferences.getString(DEVICE_ID,"");

        String  UniversityId="";
        // A location id of "000000" means location is off, so the picked city is sent instead;
        // otherwise the location-derived id is sent, "999" included.
        if (schoolID_LOC.equalsIgnoreCase("000000"))
        {
            UniversityId=schoolID;
        }
        else
        {
            UniversityId=schoolID_LOC;
        }
        // A logged-out user is reported as "0".
        String user_id="";
        if (application.getCurrentUser()!=null) {
            user_id=""+currentUser.getUserId();
        }
        else
        {
            user_id="0";
        }
        double[] statCoords = coords != null ? coords : getCoords(true);
        MealPlanStats mealPlanStats = new MealPlanStats(user_id,"","","","",0,"",String.valueOf(statCoords[1]),String.valueOf(statCoords[0]));
        MealPlanFirstStatOperations mealPlanFirstStatOperations = new MealPlanFirstStatOperations(application, UniversityId,deviceID,mealPlanStats);
        // From API 11, execute runs tasks one after another on a shared serial executor. The
        // thread pool lets this post run alongside the other operations; the same choice recurs
        // throughout the file.
        if (Build.VERSION.SDK_INT >= 11) {
            mealPlanFirstStatOperations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mealPlanFirstStatOperations.execute();
        }
    }

    /**
     * Any menu tap first shows the tabs and list again, or refreshes when there is no list
     * container, and logs a general credits event. The referral and meal-plan items then log their
     * own event and open their screen. A logged-out user is logged with the id "-678".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (tabs!=null) {
            tabs.setVisibility(View.VISIBLE);
        }
        if (fl_container!=null) {
            fl_container.setVisibility(View.VISIBLE);
        }
        else {
            onCallRefresh();
        }

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<>();
            if (application.getCurrentUser() == null) {
                flurryParams.put("User_ID", "-678");
            } else {
                flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
            }
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Main_credits", flurryParams);
        }

        switch (item.getItemId()) {

            case R.id.referral_item:
                if (!AzulApp.debug) {
                    Map<String, String> flurryParams = new HashMap<>();
                    if (application.getCurrentUser() == null) {
                        flurryParams.put("User_ID", "-678");
                    } else {
                        flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
                    }
                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Main_credits_referral", flurryParams);
                }
                activity.showInviteFriend();
                result = true;
                break;
            case R.id.meal_plan_item:
                if (!AzulApp.debug) {
                    Map<String, String> flurryParams = new HashMap<>();
                    if (application.getCurrentUser() == null) {
                        flurryParams.put("User_ID", "-678");
                    } else {
                        flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
                    }
                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Main_credits_meal_plan", flurryParams);
                }
                activity.showInviteParent();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns {latitude, longitude}. With status true and an enabled provider, it reads the last
     * cached network fix and then the last cached GPS fix. With status false, no enabled provider,
     * no cached fix or any exception, it returns the fallback point 30.2871184, -97.7417866. No
     * new fix is requested here.
     */
    private double[] getCoords(boolean status) {
        double[] result = null;
        if(status) {
            try {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // getBestProvider with true considers only enabled providers; null means none is
                // enabled, which skips both lookups.
                String provider = locationManager.getBestProvider(criteria, true);
                Location myLocation = (provider == null || provider.isEmpty()) ? null : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (myLocation != null) {
                    result =  new double[] {myLocation.getLatitude(), myLocation.getLongitude()};
                }else {
                    myLocation = (provider == null || provider.isEmpty()) ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (myLocation != null) {
                        result =  new double[] {myLocation.getLatitude(), myLocation.getLongitude()};
                    }
                    else
                    {
                    result =  new double[] {30.2871184, -97.7417866};
                    }
                }
            }catch (Exception e){
                result = new double[] {30.2871184, -97.7417866};
            }
        }
        else
        {
            result = new double[] {30.2871184, -97.7417866};
        }
        return result;
    }

    /**
     * Haversine distance in miles; the arguments take longitude first, so callers pass coords[1]
     * before coords[0]. The distance in meters uses an earth radius of 6,367,000 m and is then
     * scaled by 0.621371 / 1000. For two points one degree of latitude apart, c is about 0.017453
     * rad, giving about 111,125 m, or about 69.05 miles.
     */
    private double calculateDistance(double long1, double lat1, double long2, double lat2) {

        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLong / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = (6367000 * c) * 0.621371 / 1000;

        return d;
    }

    public String getCityId(double[] coords) {
        String cityId = "999999";
        ArrayList<double[]> coordinates = new ArrayList<>();

        //Austin, College Station, Gainesville, Columbia, Corvallis
        coordinates.add(new double[] {30.2871184, -97.7417866});
        coordinates.add(new double[] {30.587877, -96.307247});
        coordinates.add(new double[] {29.640164, -82.353814});
        coordinates.add(new double[] {38.940464, -92.328113});
        coordinates.add(new double[] {44.56404, -123.279487});

        return cityId;

    }

    /**
     * Reads the position, measures it against seven fixed points and records the id of a point
     * within 40 miles in preferences and on the Parse installation. It then starts the data load
     * for the screen, so coords are set before initData reads them.
     */
    public void getCity()
    {
        coords = getCoords(true);

        double distance1 =  calculateDistance(coords[1], coords[0], -97.7417866,  30.2871184);
        double distance2 =  calculateDistance(coords[1], coords[0], -96.307247,  30.587877);
        double distance3 =  calculateDistance(coords[1], coords[0], -82.353814,  29.640164);
        double distance4 =  calculateDistance(coords[1], coords[0], -92.328113,  38.940464);
        double distance5 =  calculateDistance(coords[1], coords[0], -123.279487,  44.56404);
        double distance6 =  calculateDistance(coords[1], coords[0], -83.0331,  40.0142);
        double distance7 =  calculateDistance(coords[1], coords[0], -105.268,  40.0076);


        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = mSharedPref.edit();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        // With location on, the id starts as "999", meaning no point in range, and each point
        // within 40 miles overwrites it.
        if (isLocationEnabled(activity))
        {
            editor.putString(SCHOOL_ID_LOC, "999");
            installation.put("schoolID", 999);

            // The checks are not exclusive, so when several points are within 40 miles the last
            // matching one wins. For example, distances of 35 miles to point 2 and 38 miles to
            // point 3 store "3".
            if (distance1 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "1");
                installation.put("schoolID", 1);
            }
            if (distance2 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "2");
                installation.put("schoolID", 2);
            }
            if (distance3 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "3");
                installation.put("schoolID", 3);
            }
            if (distance4 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "4");
                installation.put("schoolID", 4);
            }
            if (distance5 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "5");
                installation.put("schoolID", 5);
            }
            if (distance6 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "6");
                installation.put("schoolID", 6);
            }
            if (distance7 <= 40.0)
            {
                editor.putString(SCHOOL_ID_LOC, "7");
                installation.put("schoolID", 7);
            }

            updateAWS();

        }
        else
        {
            // With location off no point is checked. The stored "000000" tells firstPostStat and
            // postTrackDownload to use the picked city instead.
            editor.putString(SCHOOL_ID_LOC,"000000");
        }

        installation.saveInBackground();
        editor.apply();

        // After the view has loaded once, the restaurant search runs again. Returning from a
        // profile logout or the home button clears those flags and reattaches the stored adapter
        // without searching. Anything else starts the first search.
        if (currentView) {
            activity.goToBackground = false;
            initData();
        } else if (activity.logoutFromProfile) {
            activity.logoutFromProfile = false;
            activity.hit_home = true;
            refreshView();
        }else if (activity.hit_home) {
            activity.logoutFromProfile = false;
            activity.hit_home = false;
            refreshView();
        }
        else {
            initData();
        }
    }

    /**
     * Reattaches the pager to the adapter that initRestaurantsFragment stored on the application
     * and hides the spinner. It then restarts discount polling through getCoordinate, without a
     * new restaurant search.
     */
    public void refreshView() {
        RestaurantArrayAdapter adapter = DataStore.getInstance().getRestaurantAdapter();
        dealsAdapter = new BrowsePageAdapter(activity,  adapter, getFragmentManager(), dealsObject, restaurantsObject, queryId,this);
        dealsAdapter = application.dealsAdapter;
        dealsPager.setAdapter(dealsAdapter);
        dealsPager.setOffscreenPageLimit(4);
        progressBar.setVisibility(View.GONE);
        tabs.setViewPager(dealsPager);
        tabs.notifyDataSetChanged();

        currentView=true;
        getCoordinate();
    }

    /**
     * Starts the restaurant search around coords, which getCity must have set; the search
     * continues in onRestaurantSearchSuccess. The method also logs the search to Flurry and opens
     * any pending AWS push.
     */
    public void initData() {

        String query  = "restaurant";
        currentView=true;
        Integer price = 100;
        int miles = 50;
        // A logged-out user is identified by the temporary user id in both the analytics tag and
        // the search.
        int userID = Memory.getInstance(application).getUserId();
        if(!application.isLoggedIn()) {
            userID = Memory.getInstance(application).getTempUserId();
        }
        userCalendar = Calendar.getInstance();
        long epoch_seconds_searched =  userCalendar.getTimeInMillis()/1000;
        long epoch_seconds_now = System.currentTimeMillis()/1000;
        // The pipe-separated tag packs user id, query, search time, radius, latitude, longitude,
        // price limit and send time into one analytics field.
        String allTag = String.format("%d|%s|%d|%d|%f|%f|%d|%d|default",
                userID,
                query, //Search Query
                epoch_seconds_searched, //Epoch Time Searched
                miles, //search radius in miles
                coords[0], coords[1], //user location
                price, //price limit
                epoch_seconds_now); //Epoch Time When request was sent

        Calendar loc = Calendar.getInstance();
        loc.setTimeInMillis(userCalendar.getTimeInMillis());
        // Subtracting the zone offset makes the calendar fields read as UTC. At UTC-6 the offset
        // is -21,600,000 ms, so 10:00 local becomes 16:00.
        loc.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(loc.getTimeInMillis()));
        final String time = String.format("%d-%02d-%02dT%02d:%02d:%02d",
                loc.get(Calendar.YEAR), loc.get(Calendar.MONTH) + 1, loc.get(Calendar.DAY_OF_MONTH), loc.get(Calendar.HOUR_OF_DAY), loc.get(Calendar.MINUTE), loc.get(Calendar.SECOND));
        final TimeZone tz = TimeZone.getDefault();
        double timeZone = ((double) tz.getOffset(loc.getTimeInMillis())) / 3600000;

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Query", query);
            flurryParams.put("Date", time);
            flurryParams.put("Miles", String.valueOf(miles));
            flurryParams.put("Latitude", String.valueOf(coords[0]));
            flurryParams.put("Longitude", String.valueOf(coords[1]));
            flurryParams.put("Price", String.valueOf(price));
            flurryParams.put("all", allTag);
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Deal_Search", flurryParams);
        }

        String schoolID="";
        // The picked city is sent with the search only when coords equal the fallback point
        // exactly, which getCoords returns whenever it has no fix.
        if (coords[0] == 30.2871184 && coords[1] == -97.7417866)
        {
            SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            schoolID = mSharedPref.getString(SCHOOL_ID, "");
        }

        // Search radius 40 and a fixed US/Central zone go with the coords and the city id.
        RestaurantSearchQuery search = new RestaurantSearchQuery(coords, 40, "US/Central", schoolID);
        SearchRestaurantsOperation searchPost = new SearchRestaurantsOperation(application, search, this);
        progressBar.setVisibility(View.VISIBLE);

        // A refresh tap keeps the list hidden until results arrive. Otherwise the old list stays
        // visible, and the spinner is hidden again when discounts are already shown.
        if (refresh_buton_clicked)
        {
            fl_container.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
        }
        else {
            if (discounts.size()!=0)
            {
                progressBar.setVisibility(View.GONE);
            }
            fl_container.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
        }
        searchAllowed=false;
        if(Build.VERSION.SDK_INT >= 11){
            searchPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            searchPost.execute();
        }

        // After the search is sent, a fallback position is replaced by the point of the picked
        // city with id "1" to "7". Later stats, download tracking and distance sorts then use that
        // city. Assigning a new array leaves the one already passed to the search as it was. An
        // empty or unknown id keeps the fallback point.
        if (coords[0] == 30.2871184 && coords[1] == -97.7417866)
        {
            if (schoolID.equalsIgnoreCase("1"))
            {
                coords = new double[] { 30.2871184, -97.7417866 };
            }
            else if (schoolID.equalsIgnoreCase("2"))
            {
                coords = new double[] { 30.616012, -96.3217384 };
            }
            else if (schoolID.equalsIgnoreCase("3"))
            {
                coords = new double[] { 29.651877, -82.333533 };
            }
            else if (schoolID.equalsIgnoreCase("4"))
            {
                coords = new double[] { 38.9498439, -92.3308935 };
            }
            else if (schoolID.equalsIgnoreCase("5"))
            {
                coords = new double[] { 44.56404, -123.279487 };
            }
            else if (schoolID.equalsIgnoreCase("6"))
            {
                coords = new double[] { 40.0142, -83.0331 };
            }
            else if (schoolID.equalsIgnoreCase("7"))
            {
                coords = new double[] { 40.0076, -105.268 };
            }
        }

        // A pending AWS push is opened and then cleared.
        checkAWSPush();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Request 0 with RESULT_OK resumes the buy tap that needed a login. A tutorial closed with
     * result 112 opens the invite-friend screen, and request 222 opens the money screen whatever
     * the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            onDealBuyClick(loginSelectedDeal);
        }

        if (requestCode == REQUEST_CODE_TUTORIAL_1 && resultCode == 112) {
            activity.showInviteFriend();
        }
        else if (requestCode == 222) {
            activity.showMyTheMoney();
        }
    }

    /**
     * Inflates the layout and binds the views; loading waits for onResume. currentView is reset so
     * the next getCity reuses no adapter and searches afresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);



        View view = inflater.inflate(R.layout.fragment_browse_deals, container, false);
        currentView=false;
        tabs = (TabPageIndicator) view.findViewById(R.id.tpi_deals_tabs);
        dealsPager = (ViewPager) view.findViewById(R.id.vp_deals_feed);
        textView = (TextView) view.findViewById(R.id.textView);
        fl_container = (FrameLayout) view.findViewById(R.id.fl_container);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webView);
        bt_refresh = (Button) view.findViewById(R.id.bt_refresh);
        // The refresh button hides the list and marks the refresh so initData keeps it hidden. It
        // also clears the activity's refresh_deal flag and reruns the resume path.
        bt_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabs.setVisibility(View.GONE);
                fl_container.setVisibility(View.GONE);
                refresh_buton_clicked = true;
                activity.refresh_deal = false;
                refresh();
            }
        });
        // A map fragment left from an earlier view is removed before a new one is added to the new
        // container. isMapInit is reset so the map is set up on the first visit to the map page.
        if (mapFrag != null) {
            getFragmentManager().beginTransaction().remove(mapFrag).commit();
        }
        mapFrag = new MapFragment();
        mapContain = (FrameLayout) view.findViewById(R.id.fl_mapView_browse);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fl_mapView_browse, mapFrag).commit();
        isMapInit = false;

        // The one-time device update is sent only for a logged-in user whose profile has a first
        // name loaded.
        if(application.isLoggedIn() && application.getCurrentUser() != null && application.getCurrentUser().getFirstname() != null) {
            updateDeviceId();
        }

        return view;
    }

    /**
     * Sends the user update once per install, guarded by KEY_FIRST_UPGRADE_20030; its callbacks do
     * nothing.
     */
    public void updateDeviceId() {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!mSharedPref.getBoolean(KEY_FIRST_UPGRADE_20030, false)) {

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(KEY_FIRST_UPGRADE_20030, true);
            editor.apply();
            UpdateUserOperation updateUserOperation = new UpdateUserOperation(application,this);

            if(Build.VERSION.SDK_INT >= 11){
                updateUserOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                updateUserOperation.execute();
            }
        }
    }

    /**
     * Refetches the profile and calls onResume directly. That repeats the location and search
     * steps only while application.refesh is true, which onCallRefresh sets before calling here.
     */
    public void refresh() {
        getProfile();
        onResume();
    }

    /**
     * Inflates the drop-down menu and shows the credit for a logged-in user. When this fragment is
     * in the content frame, it polls discounts once firstLoad is false and fetches the profile of
     * a logged-in user. A pending city change or a fresh login then triggers a full refresh and
     * clears its flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = getActivity().getActionBar();
        // getActionBar can return null; the NullPointerException is ignored and the menu is still
        // inflated.
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }catch(NullPointerException e) {

        }
        inflater.inflate(R.menu.drop_down_menu, menu);
        this.menu = menu;
        menuItem = menu.findItem(R.id.dropdown);
        if (application.isLoggedIn()) {
            User user = application.getCurrentUser();
            if( application.getCurrentUser() != null) {
                // Credit is divided by 100 for display, so 1250 shows as "$12.50 ".
                Double money = user.getAzul_credit() / 100.00;
                menuItem.setTitle(String.format("$%.02f ", money));
            }
        }
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag != null && currentFrag instanceof NewBrowseDealsFragment) {
            activity.setTitle("");
            if (!firstLoad) {
                getDiscounts();
            }

            if(application.isLoggedIn()) {
                menuItem.setVisible(true);
                getProfile();
            } else {
                menuItem.setVisible(false);
            }
        }

        if (application.getSchoolChange())
        {
            application.setSchoolChange(false);
            onCallRefresh();
        }
        if (application.after_login)
        {
            application.setAfter_login(false);
            onCallRefresh();
        }

    }

    /**
     * Fetches linked cards only for a logged-in user, on the default executor.
     */
    public void getCards() {
        if(application.isLoggedIn()) {
            GetLinkedCardsOperation getLinkedCardsOperation = new GetLinkedCardsOperation(application, this);
            getLinkedCardsOperation.execute();
        }
    }

    /**
     * Shows the focused message through the tutorial screen, but only while this fragment is in
     * the content frame. Message type 0 uses request 0; any other type uses
     * REQUEST_CODE_TUTORIAL_1, whose result 112 opens the invite screen.
     */
    public void getFocusMessage()
    {
        com.lanmeno.android.pojos.Message message = DataStore.getInstance().getFocusedMessage();

        if (getFragmentManager()!=null) {
            Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFrag != null && currentFrag instanceof NewBrowseDealsFragment) {
                if (message != null) {
                    Intent intent = new Intent(getActivity(), G5G5TutorialActivity.class);
                    intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
                    intent.putExtra("position", 80);
                    intent.putExtra("array", new float[]{1, 55f, 20f, 120f, 3f});
                    intent.putExtra("prompt", "Tap Anywhere to Continue");
                    if(message.getMessage_type() == 0){
                        startActivityForResult(intent, 0);
                    }
                    else{
                        startActivityForResult(intent, REQUEST_CODE_TUTORIAL_1);
                    }

                    activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
                }
            }
        }
    }

    /**
     * Shows the credit item only for a logged-in user; menuItem must already be set by
     * onCreateOptionsMenu.
     */
    public void updateItem(){
        counter+=1;
        if(application.isLoggedIn()) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }
    }

    /**
     * The result lands in onGetUserSuccess or onGetUserError, and both go on to load messages.
     */
    public void getProfile() {
        GetUserOperation getUserOperation = new GetUserOperation(application, "", this);

        if (Build.VERSION.SDK_INT >= 11) {
            getUserOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getUserOperation.execute();
        }
    }

    public void getMessages()
    {
        GetUserMessagesOperation getUserMessageOperation = new GetUserMessagesOperation(application, this);
        if(Build.VERSION.SDK_INT >= 11){
            getUserMessageOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            getUserMessageOperation.execute();
        }
    }

    public void getMessages2()
    {
        activity.rateRestuarant();
    }

    /**
     * Once push registration is recorded, download tracking is marked done with "0", so
     * trackingDownload will not post.
     */
    public void preTrackingDownload()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = mSharedPref.edit();

        boolean updateKey=mSharedPref.getBoolean(KEY_UPDATE_AWS, false);

        if (updateKey)
        {
            editor.putString(TRACK_DOWNLOAD, "0");
            editor.apply();
        }
    }

    /**
     * Posts the app version, stored origin, device and OS names, city id and coords. coords must
     * already be set by getCity. When package info cannot be read, the version stays empty.
     */
    public void postTrackDownload()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        PackageInfo pInfo = null;

        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String app_version="";

        if (pInfo!=null)
        {
            app_version=pInfo.versionName;
        }
        final String origin=mSharedPref.getString("facebook_ad", "");
        final String device_name = Build.MANUFACTURER + " " + Build.MODEL;
        String deviceID=mSharedPref.getString(DEVICE_ID,"");
        final String os_version = Build.VERSION.RELEASE;

        final double lat=coords[0];
        final double lon=coords[1];

        String UniversityId="";
        String schoolID = mSharedPref.getString(SCHOOL_ID, "");
        String schoolID_LOC = mSharedPref.getString(SCHOOL_ID_LOC, "");

        if (schoolID_LOC.equalsIgnoreCase("000000"))
        {
            UniversityId=schoolID;
        }
        else
        {
            UniversityId=schoolID_LOC;
        }
        TrackDownloadOperation trackDownloadOperation = new TrackDownloadOperation(application,app_version,origin,device_name,UniversityId,os_version,lat,lon,deviceID);

        if(Build.VERSION.SDK_INT >= 11){
            trackDownloadOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            trackDownloadOperation.execute();
        }

    }

    /**
     * Posts only while tracking is empty or "2", and only when a city can be known: location is
     * on, or a city has been picked. onPostTrackDownloadSuccess then writes "0", so the post is
     * not repeated.
     */
    public void trackingDownload()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        String track_download_key=mSharedPref.getString(TRACK_DOWNLOAD, "");

        boolean updateKey=mSharedPref.getBoolean(KEY_UPDATE_AWS, false);

        if (track_download_key.equalsIgnoreCase("") || track_download_key.equalsIgnoreCase("2"))
        {
            if (isLocationEnabled(activity)) {
                postTrackDownload();
            } else {
                String schoolID = mSharedPref.getString(SCHOOL_ID, "");
                if (!schoolID.equalsIgnoreCase("")) {
                    postTrackDownload();
                }
            }
        }
    }

    /**
     * Builds the list from a deal search: discounted restaurants, then the search's deals, then
     * its other merchants, and sets up the pager and tabs. The callers here pass refresh false.
     * With refresh true the coordinate must be non-null, each restaurant gets a distance, and the
     * list is sorted nearest first.
     */
    public void initFragment(double[] coordinate, boolean refresh) {
        setHasOptionsMenu(true);

        restaurantsObject = DataStore.getInstance().getRestaurants("Restaurants");

        trackingDownload();

        // A known deal search starts the live bid thread; startBidding ignores the call when one
        // is already running.
        if (queryId != null) {
            textView.setVisibility(View.GONE);
            startBidding();
        }
        // Without stored restaurants the search cannot be resumed, so the fragment is popped after
        // a toast.
        if (restaurantsObject == null && !refresh) {
            Toast.makeText(activity, "Something went wrong with resuming your search.", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();

        } else {
            restaurantArrayList = new ArrayList<Restaurant>();
            if (refresh) {
                double restaurantLat;
                double restautantLong;
                HashMap<String, Restaurant> restaurants = new HashMap<String, Restaurant>();
                for (String dealId : restaurantsObject.toArrayListIds()) {
                    Restaurant restaurant = restaurantsObject.getRestaurant(dealId);
                    restaurantLat = restaurant.getLat();
                    restautantLong = restaurant.getLon();

                    restaurant.setDistance(calculateDistance(coordinate[1], coordinate[0], restautantLong, restaurantLat));
                    restaurants.put(dealId, restaurant);
                    restaurantArrayList.add(restaurant);
                }

                // restaurantArrayList keeps the nearest-first order; the map written back to the
                // store is keyed by restaurant id.
                Collections.sort(restaurantArrayList, new CustomComparator());

                restaurants = new HashMap<String, Restaurant>();

                for (int i = 0; i <  restaurantArrayList.size(); i++) {
                    Restaurant restaurant =  restaurantArrayList.get(i);
                    restaurants.put(restaurant.getRestaurant_id(), restaurant);
                }

                restaurantsObject.setRestaurants(restaurants);
            } else {
                HashMap<String, Restaurant> restaurants = new HashMap<String, Restaurant>();
                for (String dealId : restaurantsObject.toArrayListIds()) {
                    Restaurant restaurant = restaurantsObject.getRestaurant(dealId);
                    restaurants.put(dealId, restaurant);
                    restaurantArrayList.add(restaurant);
                }
            }

            // dealsObject and the other merchants for queryId must both be non-null here. The
            // adapter lists the discounted restaurants first, then the deals, then the other
            // merchants.
            OtherMerchants otherMerchantsObject = DataStore.getInstance().getOtherMerchants(queryId);
            ArrayList<Object> dealsMerchants = new ArrayList<Object>();
            dealsMerchants.addAll(discountedRestaurants);
            dealsMerchants.addAll(dealsObject.toArrayList());
            dealsMerchants.addAll(otherMerchantsObject.getOtherMerchants().values());
            RestaurantArrayAdapter adapter = new RestaurantArrayAdapter(activity, dealsMerchants, application, application.azulFonts.fontMultiplier);

            DataStore.getInstance().setRestaurantAdapter(adapter);
            dealsAdapter = new BrowsePageAdapter(activity,  adapter, getFragmentManager(), dealsObject, restaurantsObject, queryId,this);
            dealsPager.setAdapter(dealsAdapter);
            dealsPager.setOffscreenPageLimit(4);
            tabs.setViewPager(dealsPager);
            dealsPager.setVisibility(View.VISIBLE);
            mapContain.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.VISIBLE);

            // Page 1 is the price sort and page 2 the map. Here the map is set up once, on the
            // first visit where getMap returns a map, and its container is shown only while page 2
            // is selected.
            tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    mapContain.setVisibility(View.GONE);
                    dealsAdapter.changePageTo(position);
                    tabs.notifyDataSetChanged();
                    selectedTab = position;
                    Map<String, String> flurryParams = new HashMap<>();
                    flurryParams.put("device_token", getDeviceToken());
                    if (position == 1 && !AzulApp.debug) {
                        FlurryAgent.logEvent("Deal_List_Sort_Price", flurryParams);
                    }
                    if (position == 2) {
                        if (!isMapInit) {
                            GoogleMap map = mapFrag.getMap();
                            if (map !=null) {
                                map.setMyLocationEnabled(true);
                                setUpMap(mapFrag.getMap());
                                isMapInit = true;
                            }
                        }

                        if (!AzulApp.debug) {
                            FlurryAgent.logEvent("Deal_List_Sort_Location", flurryParams);
                        }
                        mapContain.setVisibility(View.VISIBLE);
                    }
                }

            });

            if (getActivity() != null) {
                showTutorial();
            }
            if (refresh) {
                dealsAdapter.notifyDataSetChanged();
            }

            checkAWSPush();

            // The rating prompt is prepared and checked after each build of the list.
            activity.setupIRate();
            activity.callRating();
        }
    }

    /**
     * Opens a pending AWS push id, then stores an empty id in every case, so each push is opened
     * once.
     */
    void checkAWSPush()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String pushId = mSharedPref.getString("AWSPushId", null);
        SharedPreferences.Editor editor = mSharedPref.edit();

        if (pushId != null && !pushId.equalsIgnoreCase("")) {
            readMessage(pushId);
        }

        editor.putString("AWSPushId","");
        editor.apply();
    }

    /**
     * The result goes to onGetAnnouncementSuccess, which shows it only when it is newer than the
     * last one stored.
     */
    public void getAnnouncement()
    {
        GetAnnouncementOperation forgotPassOperation = new GetAnnouncementOperation(this);
        forgotPassOperation.execute();
    }

    /**
     * Returns true only when no push type is waiting in preferences.
     */
    public Boolean checkAnnouncementReady()
    {
        Boolean result=true;
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String type = mSharedPref.getString("typePush", null);

        if (type != null && !type.equalsIgnoreCase("")) {
           result=false;
        }

        return result;
    }

    public void readMessage(String messageId)
    {
        OpenAWSPushOperation openAWSPushOperation = new OpenAWSPushOperation(messageId,this);

        if (Build.VERSION.SDK_INT >= 11) {
            openAWSPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            openAWSPushOperation.execute();
        }

    }

    public void ParseOpenApp()
    {
        ParseAnalytics.trackAppOpened(activity.getIntent());
    }
    
    /**
     * Handles the push stored in preferences. An opened push id is logged and reported, and then
     * the push type decides the action. Most branches clear typeMessage and typePush before
     * acting, so each push is handled once. Referral, purchase and voucher pushes send a
     * logged-out user to login instead.
     */
    public void checkPush() {
        final SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        final String message = mSharedPref.getString("typeMessage", null);
        final String type = mSharedPref.getString("typePush", null);
        final String pushId = mSharedPref.getString("pushId", null);
        final String value = mSharedPref.getString("value", null);
        String code = mSharedPref.getString("code",null);
        String merchant = mSharedPref.getString("merchant",null);
        String time = mSharedPref.getString("time",null);

        if (pushId != null && !pushId.equalsIgnoreCase("")) {
            if (!AzulApp.debug) {
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Push_ID", pushId);
                flurryParams.put("Push_Type", type);
                if (application.getCurrentUser() == null) {
                    flurryParams.put("User_ID", "-678");
                } else {
                    flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
                }
                flurryParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Open_Push_Notification", flurryParams);
            }

            OpenPushOperation forgotPassOperation = new OpenPushOperation(pushId,this);
            forgotPassOperation.execute();
        }

        if (type != null && type.equalsIgnoreCase("referral_page")) {
            if (application.isLoggedIn()) {
                openReferPage();
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("typeMessage", "");
                editor.putString("typePush", "");
                editor.apply();
            } else {
                login();
            }
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("typeMessage", "");
            editor.putString("typePush", "");
            editor.apply();
        }
        else if (type != null && type.equalsIgnoreCase("rate_app")) {

            // Unlike the other branches, rate_app clears the stored type only from its buttons, so
            // the prompt returns on the next check until one is tapped.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setMessage(message);

            builder1.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = mSharedPref.edit();
                            editor.putString("typeMessage", "");
                            editor.putString("typePush", "");
                            editor.apply();
                            rateApp();
                            dialog.dismiss();
                        }
                    });

            builder1.setNegativeButton(
                    "NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = mSharedPref.edit();
                            editor.putString("typeMessage", "");
                            editor.putString("typePush", "");
                            editor.apply();
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        else if (type != null && type.equalsIgnoreCase("purchase_summary")) {
            if (application.isLoggedIn()) {
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("typeMessage", "");
                editor.putString("typePush", "");
                editor.apply();

                openPurchasesSummary();
            } else {

                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("typeMessage", "");
                editor.putString("typePush", "");
                editor.apply();
                login();
            }
        } else if (type != null && type.equalsIgnoreCase("voucher")) {
            if (application.isLoggedIn()) {
                int id = Memory.getInstance(application).getUserId();

                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("typeMessage", "");
                editor.putString("typePush", "");
                editor.apply();

                // A voucher push carries the purchase id in value. It is fetched for the current
                // user and shown by onGetPurchaseWithIdSuccess.
                getPurchaseWithId(id+"",value);
            } else {
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("typeMessage", "");
                editor.putString("typePush", "");
                editor.apply();
                login();
            }
        } else if (type != null && type.equalsIgnoreCase("flash_code")) {

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("typeMessage", "");
            editor.putString("typePush", "");
            editor.putString("code", "");
            editor.putString("time", "");
            editor.putString("merchant","");
            editor.apply();

            // Concatenating with "" turns each value into a string, null included, before the deal
            // lookup and the message.
            showFlashDeal(""+value,""+code,""+time,""+merchant);

        }
        else if (type != null && type.equalsIgnoreCase("open_app")) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("typeMessage", "");
            editor.putString("typePush", "");
            editor.putString("code", "");
            editor.apply();
        }
    }

    /**
     * Returns "" while the fragment has no activity, since the preferences are read through it.
     */
    public String getDeviceToken() {
        String deviceToken = "";
        if (activity != null) {
            deviceToken = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        }
        return deviceToken;
    }

    /**
     * Refreshes the credit title, then asks for the discounts of every restaurant in the store,
     * which must hold the "Restaurants" entry. The results go to onGetDiscountsSuccess or
     * onGetDiscountsError.
     */
    public void getDiscounts() {
        if (application.isLoggedIn() && application.getCurrentUser() != null) {
            User user = application.getCurrentUser();
            double money = user.getAzul_credit() / 100.00;
            if (menuItem !=null) {
                menuItem.setTitle(String.format("$%.02f ", money));
            }
        }
        Restaurants restaurants = DataStore.getInstance().getRestaurants("Restaurants");
        List<String> ids = restaurants.getRestaurantId();
        GetDiscountsOperation getDiscountsOperation = new GetDiscountsOperation(application, this, ids);

        if (Build.VERSION.SDK_INT >= 11) {
            getDiscountsOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getDiscountsOperation.execute();
        }
    }

    /**
     * Merges the latest discounts into the restaurants and decides how to redraw. An empty list is
     * rebuilt from the store; a filled one is patched, and changed cells are queued for animation.
     * refresh chooses between a full rebuild and an in-place update.
     */
    public void getDiscountedRestaurants(boolean refresh) {
        // First pass: each stored restaurant takes the first discount with the same id, ignoring
        // case, as both its current and next values. Restaurants without a discount are left out,
        // and the order follows the store.
        if (discountedRestaurants.size() == 0) {
            Restaurants restaurants = DataStore.getInstance().getRestaurants("Restaurants");

            ArrayList<Restaurant> list = restaurants.toArrayList();
            discountedRestaurants.clear();
            for (int i = 0; i < list.size(); i++) {
                Restaurant restaurant = list.get(i);
                for (int j = 0; j < discounts.size(); j++) {
                    Discount discount = discounts.get(j);

                    if (restaurant.getRestaurant_id().equalsIgnoreCase(discount.getRestaurantId())) {
                        restaurant.setDiscount(discount.getPercent_discount());
                        restaurant.setDiscount_id(discount.getDiscount_id());
                        restaurant.setDuration(discount.getDuration());
                        restaurant.setNum_left(discount.getNum_left());
                        restaurant.setLivePriceQuantumId(discount.getLivePriceQuantumId());
                        restaurant.setDailyPriceQuantumId(discount.getDailyPriceQuantumId());
                        restaurant.setGroup_id(discount.getGroup_id());
                        restaurant.setLabel(discount.getLabel());
                        restaurant.setcount(discount.getcount());
                        restaurant.setMultiplier(discount.getMultiplier());
                        //set next discount
                        restaurant.setNext_discount_id(discount.getDiscount_id());
                        restaurant.setNext_duration(discount.getDuration());
                        restaurant.setNext_num_left(discount.getNum_left());
                        restaurant.setNext_LivePriceQuantumId(discount.getLivePriceQuantumId());
                        restaurant.setNext_discount(discount.getPercent_discount());
                        restaurant.setMin_transaction_amount(discount.getMin_transaction_amount());
                        restaurant.setNum_punches_max(discount.getNum_punches_max());
                        restaurant.setNum_punches_used(discount.getNum_punches_used());
                        restaurant.setPunch_card_reward(discount.getPunch_card_reward());
                        restaurant.setPunch_card(discount.getPunch_card());
                        DataStore.getInstance().updateRestaurantsList(restaurant);
                        discountedRestaurants.add(restaurant);
                        break;
                    }
                }
            }
        } else {
            // Later pass: the order follows the discounts. Restaurants already listed stay while
            // they still have a discount and drop out when they lose it. A restaurant that gained
            // a discount since the first pass is not added here; the emptied list on pause or
            // refresh brings it in.
            updatededRestaurants.clear();

            List<Restaurant> temp = new ArrayList<Restaurant>(discountedRestaurants);

            discountedRestaurants.clear();
            // Batch size for animation: 1 for fewer than 15 discounts, else the count divided by
            // 15 with integer division. So 14 discounts give 1, 29 give 1 and 40 give 2.
            range = discounts.size()<15? 1:Math.round(discounts.size()/15);
            for (int i = 0; i < discounts.size(); i++) {
                Discount discount = discounts.get(i);
                for (int j = 0; j < temp.size(); j++) {
                    Restaurant r = temp.get(j);
                    if (r.getRestaurant_id().equalsIgnoreCase(discount.getRestaurantId())) {

                        // Only a changed percentage or punches used queues the restaurant. Current
                        // values stay until the animation swaps them.
                        if (r.getDiscount() != discount.getPercent_discount() || r.getNum_punches_used() != discount.getNum_punches_used()) {
                            r.setNext_num_left(discount.getNum_left());
                            r.setNext_discount(discount.getPercent_discount());

                            //update id and timer
                            r.setNext_discount_id(discount.getDiscount_id());
                            r.setNext_LivePriceQuantumId(discount.getLivePriceQuantumId());
                            r.setNext_duration(discount.getDuration());
                            r.setMin_transaction_amount(discount.getMin_transaction_amount());
                            r.setNum_punches_max(discount.getNum_punches_max());
                            r.setNum_punches_used(discount.getNum_punches_used());
                            r.setPunch_card_reward(discount.getPunch_card_reward());
                            r.setPunch_card(discount.getPunch_card());
                            DataStore.getInstance().updateRestaurantsList(r);
                            updatededRestaurants.add(r);
                        }

                        discountedRestaurants.add(r);
                        break;
                    }
                }
            }

        }

        // A refresh rebuilds the list sorted by distance from coords and starts the cell timer.
        if (refresh)
        {
            initRestaurantsFragment(coords,true);
            startUpdateCell();
        }
        else {
            // Otherwise, queued updates show the list and start the timer. With nothing queued,
            // the list is rebuilt only while its container is INVISIBLE, and the timer starts
            // either way.
            if (updatededRestaurants.size() > 0) {
                if (!refresh) {
                    tabs.setVisibility(View.VISIBLE);
                    fl_container.setVisibility(View.VISIBLE);
                    if (activity.home_button_hit){
                        activity.home_button_hit = false;

                    }
                    startUpdateCell();
                } else if (fl_container.getVisibility() == View.GONE) {
                    initRestaurantsFragment(coords,true);
                    startUpdateCell();
                } else {
                    startUpdateCell();
                }
            } else if (refresh) {

                tabs.setVisibility(View.GONE);
                fl_container.setVisibility(View.GONE);
                initRestaurantsFragment(coords,true);

                startUpdateCell();
            } else if (fl_container.getVisibility() == View.INVISIBLE) {
                initRestaurantsFragment(coords,true);
                startUpdateCell();
            } else {
                startUpdateCell();
            }

        }

        // A focused message is shown unless messages are locked; the one-time intro check runs
        // after it.
        if (!application.message_locked) {
            getFocusMessage();
        }
        showWelcomeMessage();
    }

    /**
     * Creates the cell timer on first use and restarts it on each later call; each tick calls
     * updateCells.
     */
    public void startUpdateCell()
    {
        if (updateCellTimer== null) {

            updateCellTimer = new UpdateCellTimer(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                updateCells();
                                                            }
                                                        });

            updateCellTimer.startUpdates();

        }
        else
        {
            updateCellTimer.startUpdates();
        }
    }
    /**
     * Animates one batch of queued restaurants, each picked at random and removed from the queue,
     * then calls stopUpdates; an empty queue only stops the timer. When fewer than range are
     * queued, just one is taken: with range 3 and 2 queued, one goes now and one waits. With range
     * 2 and 5 queued, two go and three wait. A restaurant whose punch count alone changed leaves
     * the queue without animating.
     */
    public void updateCells(){
        if (updatededRestaurants.size() == 0){
            updateCellTimer.stopUpdates();
        }
        else {
            Restaurant restaurant;
            int index;
            if (updatededRestaurants.size() < range) {
                index =  randomNumber(updatededRestaurants.size());
                restaurant = updatededRestaurants.get(index);
                updatededRestaurants.remove(index);
                if (restaurant.getDiscount()!=restaurant.getNext_discount())
                {
                    animationCell(restaurant);
                }

            }
            else{
                // range is at most the queue size here, so the queue holds at least one entry for
                // each pick and nextInt always gets a positive bound.
                for (int i=0; i<range; i++) {
                    index = randomNumber(updatededRestaurants.size());
                    restaurant = updatededRestaurants.get(index);
                    updatededRestaurants.remove(index);
                    if (restaurant.getDiscount()!=restaurant.getNext_discount())
                    {
                        animationCell(restaurant);
                    }
                }
            }
            updateCellTimer.stopUpdates();
        }
    }

    /**
     * Finds the restaurant in the shown list by id, with 999999 marking not found, in which case
     * nothing happens. A found restaurant is flagged to animate and put back in place, and the
     * list adapter is told to redraw.
     */
    public void animationCell(Restaurant restaurant) {
        Restaurant restaurant1;
        int index=999999;
        for (int i = 0; i < discountedRestaurants.size(); i++) {
            restaurant1 = discountedRestaurants.get(i);
            if (restaurant1.getRestaurant_id().equalsIgnoreCase(restaurant.getRestaurant_id())) {
                index=i;
                break;
            }
        }
        if (index != 999999)
        {
            restaurant.setAnimateBidUpdate(true);
            discountedRestaurants.set(index, restaurant);
            if (dealsAdapter != null) {
                ListView list = dealsAdapter.dealsList;
                if (list != null) {
                    ((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns a value from 0 to max - 1; max must be positive or nextInt throws.
     */
    public int randomNumber(int max){
        Random rand = new Random();
        int random_number = rand.nextInt(max);
        return random_number;
    }

    public void initRestaurantsFromHome()
    {

    }

    /**
     * Builds the list around the discounted restaurants and sets up the pager, tabs and map, then
     * handles a pending promoted restaurant and party or referral deep links. The callers here
     * pass refresh true, so each restaurant gets its distance from coordinate and the list is
     * sorted nearest first. With refresh false the sorted copy stays empty and replaces
     * discountedRestaurants.
     */
    public void initRestaurantsFragment(double[] coordinate, boolean refresh) {
        setHasOptionsMenu(true);

        trackingDownload();

        // From now on onCreateOptionsMenu may poll discounts.
        firstLoad = false;

        if (discountedRestaurants == null && !refresh) {
            textView.setVisibility(View.VISIBLE);
            bt_refresh.setVisibility(View.VISIBLE);
            need_refresh = true;
            tabs.setVisibility(View.GONE);
            fl_container.setVisibility(View.GONE);
            Toast.makeText(activity, "Something went wrong with resuming your search.", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();

        } else {
            textView.setVisibility(View.GONE);
            bt_refresh.setVisibility(View.GONE);
            need_refresh = false;
            tabs.setVisibility(View.VISIBLE);
            fl_container.setVisibility(View.VISIBLE);

            ArrayList<Object> dealsMerchants = new ArrayList<Object>();

            restaurantArrayList = new ArrayList<Restaurant>();
            if (refresh) {
                double restaurantLat;
                double restautantLong;

                    for (Restaurant restaurant : discountedRestaurants) {
                    restaurantLat = restaurant.getLat();
                    restautantLong = restaurant.getLon();

                    restaurant.setDistance(calculateDistance(coordinate[1], coordinate[0], restautantLong, restaurantLat));
                    restaurantArrayList.add(restaurant);
                }

                Collections.sort(restaurantArrayList, new CustomComparator());

            }

            discountedRestaurants =  new ArrayList<Restaurant>(restaurantArrayList);
            dealsMerchants.addAll(discountedRestaurants);
            // The deals of the current deal search and its other merchants follow, as in
            // initFragment.
            if (dealsObject != null) {
                dealsMerchants.addAll(dealsObject.toArrayList());
                dealsMerchants.addAll(DataStore.getInstance().getOtherMerchants(queryId).getOtherMerchants().values());
            }
            RestaurantArrayAdapter adapter = new RestaurantArrayAdapter(activity, dealsMerchants, application, application.azulFonts.fontMultiplier);
            DataStore.getInstance().setRestaurantAdapter(adapter);
            dealsAdapter = new BrowsePageAdapter(activity, adapter, getFragmentManager(), dealsObject, restaurantsObject, queryId,this);

            // Kept on the application so refreshView can reattach it without a new search.
            application.dealsAdapter = dealsAdapter;

            dealsPager.setAdapter(dealsAdapter);
            dealsPager.setOffscreenPageLimit(4);
            tabs.setViewPager(dealsPager);
            dealsPager.setVisibility(View.VISIBLE);
            mapContain.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.VISIBLE);

            // Unlike in initFragment, the map is set up again on every visit to page 2, so its
            // markers follow the current list.
            tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mapContain.setVisibility(View.GONE);
                    dealsAdapter.changePageTo(position);
                    tabs.notifyDataSetChanged();
                    selectedTab = position;
                    Map<String, String> flurryParams = new HashMap<>();
                    flurryParams.put("device_token", getDeviceToken());
                    if (position == 1 && !AzulApp.debug) {
                        FlurryAgent.logEvent("Main_price_sort", flurryParams);
                    }
                    if (position == 2) {
                        GoogleMap map = mapFrag.getMap();
                        if (map != null) {
                            map.setMyLocationEnabled(true);
                            setUpMap(mapFrag.getMap());
                            isMapInit = true;
                        }
                        if (!AzulApp.debug) {
                            FlurryAgent.logEvent("Main_maps_sort", flurryParams);
                        }
                        mapContain.setVisibility(View.VISIBLE);
                    }
                }

            });

            if (getActivity() != null) {
                showTutorial();
            }

            if (refresh) {
                dealsAdapter.notifyDataSetChanged();
            }

            // A rebuild while the map page was selected returns to it; the markers are redrawn
            // only when the map had already been set up.
            if (selectedTab==2) {
                if (isMapInit) {
                    GoogleMap map = mapFrag.getMap();
                    if (map !=null) {
                        map.setMyLocationEnabled(true);
                        setUpMap(mapFrag.getMap());
                        isMapInit = true;
                    }
                }
                tabs.setCurrentItem(2);
                mapContain.setVisibility(View.VISIBLE);
            }

            activity.setupIRate();
            activity.callRating();

            if(application.isLoggedIn()){
                getProfile();
            }

            // A promoted restaurant id waiting in DataStore is fetched and then opened by
            // onGetPwrRestaurantSuccess.
            getPwrDeal();
            PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
            current_partyDeeplink=null;
            if(partyDeeplink != null){
                current_partyDeeplink = partyDeeplink;
            }
            ReferralDeepLink referralDeepLink= DataStore.getInstance().getReferralDeeplink();
            // A party deep link takes precedence: the referral deep link is cleared and the
            // party's details are fetched. The invite dialog follows in onGetPartyInfoSuccess or
            // onGetPartyInfoError.
            if(partyDeeplink != null){
                DataStore.getInstance().setReferralDeeplink(null);
                referralDeepLink=null;
                GetPartyInfoOperation getPartyInfoOperation = new GetPartyInfoOperation(application, partyDeeplink.getP_id(), this);
                if (Build.VERSION.SDK_INT >= 11) {
                    getPartyInfoOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getPartyInfoOperation.execute();
                }
            }
            if (referralDeepLink!=null)
            {
                handleReferral();
            }
        }
    }

    /**
     * Returns true when the set of discounted restaurants changed. Incoming and previous discounts
     * are paired by restaurant id, ignoring case, and paired entries are removed from copies;
     * anything left over means a restaurant was added or dropped. For example, previous A, B
     * against incoming A, C leaves B and C, so the result is true, while a change of percentage
     * alone gives false. A pending refresh_deal on the activity forces true once and is cleared.
     */
    public boolean isRefreshed(List<Discount> l_discounts){

        boolean refresh=true;

        List<Discount> currentList = new ArrayList<Discount>(discounts);
        List<Discount> oldList = new ArrayList<Discount>(l_discounts);

        List<Discount> tmpCurrentList = new ArrayList<Discount>(discounts);
        List<Discount> tmpOldList = new ArrayList<Discount>(l_discounts);

        for (Discount oldDiscount: oldList)
        {
            for (Discount newDiscount: currentList ) {
                if (newDiscount.getRestaurantId().equalsIgnoreCase(oldDiscount.getRestaurantId())) {

                    tmpCurrentList.remove(newDiscount);

                    tmpOldList.remove(oldDiscount);
                    break;
                }
            }
        }

        if (tmpCurrentList.size()==0 && tmpOldList.size()==0)
        {
           refresh = false;
        }
        else
        {
            refresh = true;
        }

        if (activity.refresh_deal)
        {
            activity.refresh_deal = false;
            refresh = true;
        }

        return refresh;
    }

    @Override
    public void onGetDiscountsSuccess(List<Discount> l_discounts, boolean status, String message) {
        hideProgress();
        boolean refresh=true;

        // The comparison must run before discounts is replaced below, since it reads the previous
        // list.
        refresh=isRefreshed(l_discounts);

        discounts = l_discounts;

        // A true status means the server sent a message instead of discounts, which is shown with
        // the refresh button.
        if (status)
        {

            progressBar.setVisibility(View.GONE);
            fl_container.setVisibility(View.GONE);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            bt_refresh.setVisibility(View.VISIBLE);
            need_refresh = true;
            tabs.setVisibility(View.GONE);

        }
        else {

            // An empty result shows the no-deals text; download tracking still gets its chance to
            // post.
            if (discounts.size()==0)
            {

                trackingDownload();

                progressBar.setVisibility(View.GONE);
                fl_container.setVisibility(View.GONE);
                textView.setText("We are sorry, there are no TasteBud deals available right now. Please check back on the TasteBud App soon.");
                textView.setVisibility(View.VISIBLE);
                bt_refresh.setVisibility(View.VISIBLE);
                need_refresh = true;
                tabs.setVisibility(View.GONE);


            }
            else {
                // Returning from a details screen keeps the current list. Returning from the
                // background or after a logout forces a rebuild, and these later checks win over
                // the first.
                if (application.fromMoreInfo) {
                    application.fromMoreInfo = false;
                    activity.refresh_deal=false;
                    refresh = false;
                }
                if (getBackFromBackground) {
                    getBackFromBackground = false;
                    refresh = true;
                }
                if (getBackFromLogout) {
                    refresh = true;
                    getBackFromLogout = false;
                }

                getDiscountedRestaurants(refresh);
                progressBar.setVisibility(View.GONE);

                refresh_buton_clicked = false;
                textView.setVisibility(View.GONE);
                bt_refresh.setVisibility(View.GONE);
                need_refresh = false;
            }
        }
    }

    /**
     * Hides the list behind an error text and the refresh button; need_refresh lets the next
     * profile load retry through onResume.
     */
    @Override
    public void onGetDiscountsError(boolean status) {
        hideProgress();
        if(activity != null) {
            Toast.makeText(activity, "Bad Internet Connection. Please try again!", Toast.LENGTH_SHORT).show();
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText("Bad Internet Connection. Please try again!!!");
        bt_refresh.setVisibility(View.VISIBLE);
        need_refresh = true;
        fl_container.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);

    }
    /**
     * Opens the deal named by a flash push, with its promo code, when the current search holds it.
     */
    public void showFlashDeal(String value,String code,String time,String merchant)
    {
        Deal deal = null;
        // Before a deal search has answered there are no deals, and the deal counts as not found.
        for(Deal d : dealsObject == null ? new ArrayList<Deal>() : dealsObject.toArrayList()) {
            if(d.getDealID().equals(value)) {
                deal = d;
                break;
            }
        }
        if (deal!=null)
        {
            deal.promoCode=code;
            DataStore.getInstance().addFocusedDeal(deal, true);
            activity.showDealMoreInfoFragment();
        }
        else
        {
            //alert is that deal is expired
            String message="";
            // Deal not found: an empty time means the promotion has expired, and any other time is
            // shown as when the deal becomes available.
            if (time.equalsIgnoreCase("")) {
                message = "This promotion for " + merchant + " has expired! Stay tuned for more deals!";
            }
            else
            {
                message= merchant+" deal is available "+ time;
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setMessage(message);
            builder1.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    public void getPurchaseWithId(String user_id,String purchase_id)
    {
        GetPurchaseWithIdOperation purchaseOp = new GetPurchaseWithIdOperation(application,user_id,purchase_id, this);
        if(Build.VERSION.SDK_INT >= 11){
            purchaseOp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            purchaseOp.execute();
        }
    }

    public void openPurchasesSummary()
    {
        Fragment purchasesSummaryFrag = new MyPurchasesFragment();
        activity.addFragment(purchasesSummaryFrag,true);
    }

    public void rateApp()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanmeno.android"));
        startActivity(browserIntent);
    }

    public void login()
    {
        activity.login();
    }

    public void openReferPage() {
        Fragment friendsLandingFrag = new FriendsInviteLandingFragment();
        activity.addFragment(friendsLandingFrag, true);
    }

    @Override
    public void onOpenPushSuccess() {

    }

    @Override
    public void onOpenPushError() {

    }

    @Override
    public void onGetPurchaseWithIdSuccess(Voucher voucher) {
        VoucherFragment voucherFrag = VoucherFragment.newInstance(voucher.getVoucherCode(), false);
        activity.addFragment(voucherFrag,false);
    }

    @Override
    public void onGetPurchaseWithIdError(String errorMessageId) {

    }

    @Override
    public void onGetAnnouncementSuccess(Annoucement annoucement) {
        showAnnouncement(annoucement);
    }

    /**
     * Stores the id before deciding whether to show anything, so an inactive announcement or an
     * unknown type also counts as seen. Only active general and app_update announcements show a
     * dialog, and app_update's button opens the store page.
     */
    public void showAnnouncementPopup(Annoucement annoucement)
    {
        String type=annoucement.getType();

        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = mSharedPref.edit();

        editor.putString("announcementId", annoucement.getAnnoucementId());
        editor.apply();

        if (type.equalsIgnoreCase("general"))
        {
            if (annoucement.getActive()) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage(annoucement.getMesssage());
                builder1.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        }
        else if (type.equalsIgnoreCase("for_disallow_push_notification"))
        {

        }
        else if (type.equalsIgnoreCase("app_update"))
        {
            if (annoucement.getActive())
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage(annoucement.getMesssage());
                builder1.setPositiveButton(
                        "UPDATE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                rateApp();
                                dialog.dismiss();
                            }
                        });

                builder1.setNegativeButton(
                        "NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        }
    }

    /**
     * Shows an announcement when none was stored yet or when its id is greater than the stored
     * one: with "12" stored, "13" shows and "12" does not. Both ids must parse as integers.
     */
    public void showAnnouncement(Annoucement annoucement)
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        String currentId= mSharedPref.getString("announcementId", null);

        if (currentId==null)
        {
            showAnnouncementPopup(annoucement);
        }
        else
        {
            int currentIdInt=Integer.parseInt(currentId);
            int newIdInt= Integer.parseInt(annoucement.getAnnoucementId());
            if (newIdInt > currentIdInt)
            {
                showAnnouncementPopup(annoucement);
            }
        }
    }

    @Override
    public void onGetAnnouncementError(String errorMessageId) {

    }

    @Override
    public void onFavoriteSuccess() {

    }

    @Override
    public void onFavoriteError(String errorMessageId) {

    }

    /**
     * A deal search finished: its id and deals become current, and initFragment builds the list
     * with them.
     */
    @Override
    public void onSearchSuccess(String queryId) {
        hideProgress();

        this.queryId = queryId;
        dealsObject = DataStore.getInstance().getDeals(queryId);
        activity.updateStatus = false;
        activity.backgroundState = true;
        newSearch = false;
        initFragment(null, false);
    }

    /**
     * Allows searching again, resets firstLoad and starts the discount poll, whose first result
     * builds the list.
     */
    @Override
    public void onRestaurantSearchSuccess(String queryId) {
        hideProgress();
        searchAllowed=true;

        activity.updateStatus = false;
        activity.backgroundState = true;
        firstLoad = true;

        getCoordinate();
        // The new search flagged in onResume: the deals near the same point, which the list shows
        // after the restaurants.
        if (newSearch) {
            searchDeals();
        }
    }

    /**
     * Searches deals within 50 km and $100 of coords for the current user; onSearchSuccess lists
     * them and starts their live bids.
     */
    public void searchDeals() {
        int userID = Memory.getInstance(application).getUserId();
        if(!application.isLoggedIn()) {
            userID = Memory.getInstance(application).getTempUserId();
        }
        Calendar searched = Calendar.getInstance();
        SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_ISO);
        formatIso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoTime = formatIso.format(searched.getTime());
        // Its bid window: the 300 s for which onResume keeps using a search's deals.
        searched.add(Calendar.SECOND, 300);
        SearchQuery query = new SearchQuery("restaurant", 100, coords, 50, isoTime.substring(0, 19), isoTime, searched, userID);
        SearchOperation searchOperation = new SearchOperation(application, query, this);
        if (Build.VERSION.SDK_INT >= 11) {
            searchOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            searchOperation.execute();
        }
    }

    /**
     * Only a no-internet error replaces the message text; any error hides the list behind the
     * refresh button.
     */
    @Override
    public void onRestaurantSearchError(String errorMessageId) {
        hideProgress();
        searchAllowed=true;

        if (errorMessageId.equalsIgnoreCase(activity.getString(R.string.e_failed_no_internet))) {
            Toast.makeText(activity, errorMessageId, Toast.LENGTH_SHORT).show();
            textView.setText("Bad Internet Connection. Please try again!");
        }

        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        bt_refresh.setVisibility(View.VISIBLE);
        need_refresh = true;
        fl_container.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);
    }

    @Override
    public void onSearchError(String errorMessageId) {
        hideProgress();
        newSearch = false;
        textView.setVisibility(View.VISIBLE);
        bt_refresh.setVisibility(View.VISIBLE);
        need_refresh = true;
        dealsPager.setVisibility(View.GONE);
        mapContain.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);
    }

    @Override
    public void onTempUserSuccess(int user_id) {

    }

    @Override
    public void onTempUserError(String errorMessageId) {

    }

    /**
     * Loads messages and shows the credit. When the screen is in its error state, the resume path
     * runs again as a retry.
     */
    @Override
    public void onGetUserSuccess(User currentUser) {
        double money = currentUser.getAzul_credit()/100.00;
        getMessages();
        menuItem.setTitle(String.format("$%.02f ", money));
        if (need_refresh) {
            onResume();
        }
    }

    /**
     * A no-internet error keeps the credit item visible; any other error hides it.
     */
    @Override
    public void onGetUserError(String errorMessageId) {
        getMessages();
        if (!errorMessageId.equalsIgnoreCase(activity.getString(R.string.e_failed_no_internet))) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Only the first message in the list is considered. When it is active and unread, it is shown
     * through the tutorial screen and reported as read.
     */
    @Override
    public void onGetMessagesSuccess(List<com.lanmeno.android.pojos.Message> messageList) {
        if(messageList.size() > 0) {
            com.lanmeno.android.pojos.Message message = messageList.get(0);
            if (message.getMessage_active() == 1 && message.getmessage_read() == 0) {
                DataStore.getInstance().addFocusedMessage(message,true);

                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                intent.putExtra("array", new float[]{1, 55f, 20f, 120f, 3f});
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                startActivityForResult(intent, REQUEST_CODE_TUTORIAL_1);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);

                UpdateReadMessageOperation updateReadMessageOperation = new UpdateReadMessageOperation(message, application, this);

                if(Build.VERSION.SDK_INT >= 11){
                    updateReadMessageOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    updateReadMessageOperation.execute();
                }
            }
        }
    }

    @Override
    public void onGetMessagesError(String errorMessageId) {

    }

    @Override
    public void onUpdateReadMessageSuccess() {

    }

    @Override
    public void onUpdateReadMessageError(String errorMessageId) {

    }

    @Override
    public void onGetLinkedCardsSuccess(List<LinkedCard> linkedCardList) {
        int activeCount = 0;
        for(int i = 0; i < linkedCardList.size();i++) {
            LinkedCard linkedCard = linkedCardList.get(i);
            if( linkedCard.getAtive() == 1) {
                activeCount++;
            }
        }
    }

    void getForm()
    {
        String url = "https://app.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onGetLinkedCardsError(String errorMessageId) {

    }

    @Override
    public void onPromoCodeSuccess(BigDecimal value, Boolean expired, String promoCode, Boolean used) {

    }

    @Override
    public void onPromoCodeError(){

    }

    @Override
    public void onGetFirstPingSuccess(User user) {

    }

    /**
     * Error code "399" logs the user out.
     */
    @Override
    public void onGetFirstPingError(String errorMessageId) {
        if (errorMessageId.equalsIgnoreCase("399")) {
            application.logOut();
        }
    }

    /**
     * Sets application.refesh so onResume repeats the location and search steps, returns to the
     * first page, and empties the list so the next discount result rebuilds it from the store.
     */
    @Override
    public void onCallRefresh() {
        application.refesh=true;
        tabs.setCurrentItem(0);
        discountedRestaurants.clear();
        refresh();
    }

    /**
     * Either result leads to the city picker; after an error the picker offers its built-in list.
     */
    @Override
    public void onGetUniversitiesSuccess(List<University> universities) {
        this.universities = new ArrayList<University>();
        this.universities = universities;
        showSchools();
    }

    @Override
    public void onGetUniversitiesError(String errorMessageId) {
        showSchools();

    }
    /**
     * Offers the invite only when no dialog is showing, the party has not expired and this
     * fragment is in the content frame. The dialog cannot be cancelled, so one of the two buttons
     * answers it.
     */
    @Override
    public void onGetPartyInfoSuccess(Party party) {
        if(myAlertDialog == null || !myAlertDialog.isShowing()) {
            Date myCurrentTime = new Date(System.currentTimeMillis());
            if (party.getExpiration_time().after(myCurrentTime)) {
                Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
                if (currentFrag != null && currentFrag instanceof NewBrowseDealsFragment) {
                    myAlertDialog = new AlertDialog.Builder(activity)
                            .setTitle("TasteBud")
                            .setMessage(current_partyDeeplink.getU_name() + " invites you to a party at " + party.getRestaurantName() + "!")
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            acceptParty();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            declineParty();
                                            dialog.cancel();
                                        }
                                    })
                            .create();
                    myAlertDialog.show();
                }
            }
        }
    }
    /**
     * A decline still creates the invite first; onPostCreateInviteSuccess then sends the decline
     * because acceptParty is false. A logged-out user's deep link is simply dropped.
     */
    public void declineParty(){
        acceptParty= false;
        if(application.isLoggedIn()) {
            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, current_partyDeeplink.getP_id(), current_partyDeeplink.getU_id(), this);
            if(Build.VERSION.SDK_INT >= 11){
                createInviteOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                createInviteOperation.execute();
            }
        }
        else{
            DataStore.getInstance().setPartyDeeplink(null);
        }
    }

    public void handleReferral()
    {

        if(!application.isLoggedIn()) {
            application.setLocked(true);
           activity.showSimpleSignUpForCardFragment();
        }
        else {
            ReferralDeepLink referralDeepLink= DataStore.getInstance().getReferralDeeplink();
            if (referralDeepLink!=null) {
                activity.showPromotionFragment();
            }
        }

    }

    /**
     * A logged-out user is sent to sign-up and the deep link stays in DataStore, so the next
     * initRestaurantsFragment offers it again. A logged-in user creates the invite, and
     * onPostCreateInviteSuccess then accepts.
     */
    public void acceptParty()
    {
        acceptParty= true;
        if(!application.isLoggedIn()) {
            application.setLocked(true);
            activity.showSimpleSignUpForCardFragment();
        }
        else {
            DataStore.getInstance().getPartyDeeplink();

            if(current_partyDeeplink != null) {
                CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, current_partyDeeplink.getP_id(), current_partyDeeplink.getU_id(), this);
                if(Build.VERSION.SDK_INT >= 11){
                    createInviteOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    createInviteOperation.execute();
                }
            }
        }
    }
    
    /**
     * Without party details, the same dialog is offered with only the inviter's name.
     */
    @Override
    public void onGetPartyInfoError(String errorMessageId) {
        if(myAlertDialog == null || !myAlertDialog.isShowing()) {
            myAlertDialog = new AlertDialog.Builder(activity)
                    .setTitle("TasteBud")
                    .setMessage(current_partyDeeplink.getU_name() + " invites you to a party!")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    acceptParty();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    declineParty();
                                    dialog.cancel();
                                }
                            })
                    .create();
            myAlertDialog.show();
        }
    }

    /**
     * Reads the party id from DataStore rather than current_partyDeeplink, and sends accept or
     * decline as acceptParty says.
     */
    @Override
    public void onPostCreateInviteSuccess(String successMessageId) {
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        if(acceptParty == true) {

            AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
            if(Build.VERSION.SDK_INT >= 11){
                acceptPartyOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                acceptPartyOperation.execute();
            }
        }
        else {
            DeclinePartyOperation declinePartyOperation = new DeclinePartyOperation(application, partyDeeplink.getP_id(), this);
            if(Build.VERSION.SDK_INT >= 11){
                declinePartyOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                declinePartyOperation.execute();
            }
        }
    }

    @Override
    public void onPostCreateInviteError(String errorMessageId) {
        Toast.makeText(activity, errorMessageId, Toast.LENGTH_SHORT).show();
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostAcceptPartySuccess(String successMessageId) {
        activity.showMyTransactionsFragment();
        DataStore.getInstance().setPartyDeeplink(null);
    }

    /**
     * Error "405" keeps the deep link and opens the card enrollment screen; other errors show the
     * message and drop the link.
     */
    @Override
    public void onPostAcceptPartyError(String errorMessageId) {
        if(errorMessageId.equalsIgnoreCase("405")) {
            gotoVisa();
        }else {
            Toast.makeText(activity, errorMessageId, Toast.LENGTH_SHORT).show();
            DataStore.getInstance().setPartyDeeplink(null);
        }
    }

    public void gotoVisa() {
        application.setLocked(true);
        activity.addFragment(VisaExpressFragment.newInstance(true, 0), true);
    }

    @Override
    public void onPostDeclinePartySuccess(String successMessageId) {
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostDeclinePartyError(String errorMessageId) {
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onUserUpdateSuccess() {}

    @Override
    public void onUserUpdateError() {}

    /**
     * Records the registration so updateAWS stops registering and download tracking is marked done
     * from the next resume.
     */
    @Override
    public void onRegisterUserPushOperationSuccess(String success) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_UPDATE_AWS, true);
        editor.apply();
    }

    @Override
    public void onRegisterUserPushOperationError(String errorMessageId) {

    }

    @Override
    public void onOpenAWSPushSuccess() {

    }

    @Override
    public void onOpenAWSPushError() {

    }

    @Override
    public void onPostTrackDownloadSuccess(String successMessageId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TRACK_DOWNLOAD, "0");
        editor.apply();
    }

    @Override
    public void onPostTrackDownloadError(String errorMessageId) {

    }

    /**
     * Opens the promoted restaurant's details after clearing its pending id.
     */
    @Override
    public void onGetPwrRestaurantSuccess(Restaurant restaurant) {
        DataStore.getInstance().setPwr_deal("");
        DataStore.getInstance().addFocusedRestaurant(restaurant, true);

        activity.showMoreInfoFragment();
    }

    @Override
    public void onGetPwrRestaurantError(String errorMessageId) {
        DataStore.getInstance().setPwr_deal("");
    }

    /**
     * queryId is restored from this key in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_QUERY_ID, queryId);
    }

    /**
     * Runs on every resume and also from refresh and onGetUserSuccess. It marks download tracking,
     * picks up a party deep link and asks about location unless a referral is pending. While
     * application.refesh is set, it also requests location updates, resolves the city and decides
     * whether a new deal search is needed. Stats and push registration follow each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        preTrackingDownload();

        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        current_partyDeeplink=null;
        if (partyDeeplink != null){
            current_partyDeeplink = partyDeeplink;
        }

        ReferralDeepLink referralDeepLink= DataStore.getInstance().getReferralDeeplink();

        // A pending referral deep link skips the location prompt.
        if (referralDeepLink==null)
        {
            showEnableLocationAlert();
        }

        this.application.onCreate();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        installation.saveInBackground();

        // The location and search steps run only while application.refesh is set. The tutorial
        // launch in showWelcomeMessage clears it; onCallRefresh, getPwrDeal and the
        // location-settings choice set it.
        if(application.refesh){
            if(application.isLoggedIn()) {
                application.userPurchases();
            }

            long timeSeconds = System.currentTimeMillis() / 1000;

            if (activity!=null) {
                LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    // Updates every 120,000 ms, two minutes, with no minimum distance, go to
                    // onLocationChanged until onPause removes them.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);
                }
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 0, this);
                }

                // Without either provider, getCity does not run, so no search starts.
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) || locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {


                    getCity();

                    // A new deal search is needed when the activity asks for an update, the app
                    // was not only in the background, and more than 300 s have passed since
                    // onPause. Paused at 1,000 s and resumed at 1,400 s gives 400, so a search is
                    // flagged. The search itself starts after the restaurant search succeeds.
                    if (activity.updateStatus && !activity.backgroundState && (timeSeconds - startTime > 300)) {
                        newSearch = true;

                    } else {
                        // Otherwise the stored deals for queryId are reused and the list is built
                        // at once; without them a new search is flagged. getBackFromLogout makes
                        // the next discount result rebuild the list either way.
                        dealsObject = DataStore.getInstance().getDeals(queryId);
                        if (dealsObject == null) {
                            newSearch = true;
                            getBackFromLogout=true;
                        } else {
                            newSearch = false;
                            // The restaurants listed above the deals come back with the next
                            // discount result.
                            getBackFromLogout=true;
                            textView.setVisibility(View.GONE);
                            bt_refresh.setVisibility(View.GONE);
                            need_refresh = false;

                            if (refresh_buton_clicked)
                            {
                                tabs.setVisibility(View.GONE);
                                fl_container.setVisibility(View.GONE);
                            }
                            else {
                                tabs.setVisibility(View.VISIBLE);
                                fl_container.setVisibility(View.VISIBLE);
                            }

                            initFragment(null,false);
                        }
                    }
                }
            }
            Map<String, String> flurryParams = new HashMap<>();
            flurryParams.put("device_token", getDeviceToken());
            if(!AzulApp.debug) {
                FlurryAgent.logEvent("Deal_List_View", flurryParams);
            }

            super.setTitle("");
        }

        firstPostStat();
        updateAWS();
    }

    /**
     * Takes and clears the promoted restaurant id waiting in DataStore and fetches it. It also
     * sets application.refesh so the next resume reloads.
     */
    void getPwrDeal()
    {
        application.refesh=true;
        String pwrDeal = DataStore.getInstance().getPwr_deal();
        DataStore.getInstance().setPwr_deal("");

        if (pwrDeal !=null && !pwrDeal.equalsIgnoreCase("")) {
            DataStore.getInstance().setPwr_deal("");
            GetPwrRestaurantOperation getPwrRestaurantOperation = new GetPwrRestaurantOperation(application, pwrDeal, this);
            if (Build.VERSION.SDK_INT >= 11) {
                getPwrRestaurantOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getPwrRestaurantOperation.execute();
            }
        }
    }

    /**
     * Registers for push with a city id until a registration has succeeded. A logged-in user uses
     * the school id from the profile. A logged-out user uses the picked city when location is off,
     * else the location id unless it is empty or "000000".
     */
    void updateAWS()
    {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean updateKey=mSharedPref.getBoolean(KEY_UPDATE_AWS, false);

        if (!updateKey)
        {
            if (application.isLoggedIn()) {
                if (application.getCurrentUser()!=null) {
                    RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, (application.getCurrentUser().getSchool_id()), this);

                    if (Build.VERSION.SDK_INT >= 11) {
                        registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        registerUserPushOperation.execute();
                    }
                }
            } else {
                if (!isLocationEnabled(activity)) {
                    String schoolID = mSharedPref.getString(SCHOOL_ID, "");
                    if (!schoolID.equalsIgnoreCase("")) {
                        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, schoolID, this);

                        if (Build.VERSION.SDK_INT >= 11) {
                            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            registerUserPushOperation.execute();
                        }
                    }
                } else {
                    String schoolID = mSharedPref.getString(SCHOOL_ID_LOC, "");
                    if (!schoolID.equalsIgnoreCase("") && !schoolID.equalsIgnoreCase("000000")) {
                        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, schoolID, this);

                        if (Build.VERSION.SDK_INT >= 11) {
                            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            registerUserPushOperation.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * With location off the location id becomes "000000". The dialog appears only when location is
     * off and no city has been picked; otherwise location_enable is set.
     */
    public void showEnableLocationAlert() {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String schoolID = mSharedPref.getString(SCHOOL_ID, "");

        SharedPreferences.Editor editor = mSharedPref.edit();
        if (!isLocationEnabled(activity))
        {
            editor.putString(SCHOOL_ID_LOC,"000000");
        }
        editor.apply();

        if (!isLocationEnabled(activity) && schoolID.equalsIgnoreCase("")) {
            showLocationDialog();
        } else {
            location_enable = true;
        }
    }

    /**
     * Offers a non-cancellable choice between the system location settings and picking a city. The
     * settings are requested with code 8888, and the next resume reloads. The dialog is built only
     * when no other dialog of this fragment is showing.
     */
    public void showLocationDialog() {
        if(myAlertDialog == null || !myAlertDialog.isShowing()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            List<String> options = new ArrayList<>();
            builder.setCancelable(false);
            options.add("Enable Location");
            options.add("Choose a city");



            CharSequence cs[] = options.toArray(new CharSequence[options.size()]);
            builder.setTitle("Please pick an option");
            builder.setItems(cs, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        dialog.dismiss();
                        gotoLocationSettings();
                        application.refesh=true;
                    }  else {

                        setupUniversities();
                        dialog.dismiss();
                    }
                }
            });

            myAlertDialog = builder.create();
            myAlertDialog.show();
        }
    }

    /**
     * The same choice as showLocationDialog, without the check for a dialog already showing and
     * without keeping it in myAlertDialog.
     */
    public void showLocationDialog1() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        List<String> options = new ArrayList<>();
        builder.setCancelable(false);
        options.add("Enable Location");
        options.add("Choose a city");

        CharSequence cs[] = options.toArray(new CharSequence[options.size()]);
        builder.setTitle("Please pick an option");
        builder.setItems(cs, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    dialog.dismiss();
                    gotoLocationSettings();
                    application.refesh=true;
                }  else {

                    setupUniversities();
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * The result opens the city picker through onGetUniversitiesSuccess or onGetUniversitiesError.
     */
    void setupUniversities(){

        GetUniversitiesOperation registerUser = new GetUniversitiesOperation(application, this);
        if (Build.VERSION.SDK_INT >= 11) {
            registerUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerUser.execute();
        }
    }

    public void gotoLocationSettings()
    {
        Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(callGPSSettingIntent, 8888);
    }

    /**
     * Offers a non-cancellable list of cities. A choice stores the city id, sets it on the Parse
     * installation and registers push with it. It then empties the list, reruns the resume path
     * and posts a stat.
     */
    void showSchools(){

        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(activity);
        List<String> schools = new ArrayList<String>();

        builder.setCancelable(false);
        // While no list has been fetched, seven built-in cities with ids 1 to 7 are offered; a
        // fetched list is sorted by name instead.
        if (universities == null) {
            universities = new ArrayList<University>();
            University u = new University("Columbus - Ohio", "6");
            universities.add(u);
            schools.add(u.getName());

            u = new University("Corvallis - Oregon", "5");
            universities.add(u);
            schools.add(u.getName());

            u = new University("College Station - Texas", "2");
            universities.add(u);
            schools.add(u.getName());

            u = new University("Austin - Texas", "1");
            universities.add(u);
            schools.add(u.getName());

            u = new University("Boulder - Colorado", "7");
            universities.add(u);
            schools.add(u.getName());

            u = new University("Gainesville - Florida", "3");
            universities.add(u);
            schools.add(u.getName());

            u = new University("Columbia - Missouri", "4");
            universities.add(u);
            schools.add(u.getName());
        }
        else
        {
            Collections.sort(universities, new Comparator<University>() {
                @Override
                public int compare(University l_school1, University l_school2) {
                    // Returns the sign of the name comparison, so cities sort alphabetically.
                    return (l_school1.getName().compareTo(l_school2.getName()) > 0)? 1: ((l_school1.getName().compareTo(l_school2.getName()) < 0) ? -1 : 0);
                }
            });

            for (int i = 0; i < universities.size(); i++) {
                University u = universities.get(i);
                schools.add(u.getName());
            }
        }

        CharSequence cs[] = schools.toArray(new CharSequence[schools.size()]);
        builder.setTitle("Pick a city");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes universities, whose order matches the names shown. The chosen id
                // must parse as an integer for the Parse field and the push registration.
                university = universities.get(which);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SCHOOL_ID, university.getSchool_id());
                editor.apply();

                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                int shoolID=Integer.parseInt(university.getSchool_id());
                installation.put("schoolID", shoolID);
                installation.saveInBackground();
                updateID(shoolID);

                discountedRestaurants.clear();
                refresh();

                dialog.dismiss();

                firstPostStat();

            }
        });
        builder.show();
    }
    void updateID(int shoolID){

        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, ""+shoolID, this);

        if (Build.VERSION.SDK_INT >= 11) {
            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerUserPushOperation.execute();
        }
    }

    /**
     * Starts the discount poll, creating its timer once and restarting it afterwards. Each tick
     * counts itself in dumpCount and calls getDiscounts.
     */
    public void getCoordinate(){

        double[] coordinate = getCoords(true);
        double miles = 50;
        if (calculateDistance(coordinate[1], coordinate[0], -97.7417866, 30.2871184) > miles)
        {
           coordinate[0] = 30.2871184;
           coordinate[1] = -97.7417866;
       }

        if (discountTimer == null) {

                       discountTimer = new GetDiscountTimer(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dumpCount=dumpCount+1;
                                                                    getDiscounts();
                                                                }
                                                            });

            discountTimer.startUpdates();

        }
        else
        {
            discountTimer.startUpdates();
        }
    }
    /**
     * Stops the discount poll, the bid thread and location updates, and records the pause time for
     * the staleness check in onResume. getBackFromBackground and the emptied list make the next
     * discount result rebuild the list from the store.
     */
    @Override
    public void onPause() {

        super.onPause();

        getBackFromBackground = true;
        if (discountTimer!=null)
        {
            discountTimer.stopUpdates();
        }
        // Hide the map and show the listview again if we need to
        if (dealsAdapter != null) {
            final String filter = dealsAdapter.getSelectedFilter();
            if (filter != null && filter.equals("map") && mapContain != null && tabs != null) {
                mapContain.setVisibility(View.INVISIBLE);
                tabs.setCurrentItem(selectedTab);
            }
        }

        if(!AzulApp.debug) {
            FlurryAgent.endTimedEvent("Deal_List_View");
        }

        if (biddingOp != null) {
            biddingOp.stopBidding();
            biddingOp = null;
        }

        activity.backgroundState = false;

        discountedRestaurants.clear();
        tabs.setCurrentItem(0);
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        setTime();
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    /**
     * A logged-in user goes straight to purchase. Otherwise the deal is remembered and login
     * starts with request 0, which onActivityResult turns back into this call after success.
     */
    public void onDealBuyClick(Deal selectedDeal) {

        logFlurryEvent("Deal_List_Item_Buy_Click", selectedDeal);
        if(application.isLoggedIn()) {
            DataStore.getInstance().addFocusedDeal(selectedDeal, false);
            ((AzulMainActivity) getActivity()).addFragment(new PurchaseFragment(),true);
        }
        else {
            if(!AzulApp.debug) {
                AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_From_Buy");
            }
            loginSelectedDeal = selectedDeal;
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(i, 0);
            activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        }
    }

    /**
     * Events are sent only once the adapter exists; the all and map filters are reported as
     * default.
     */
    public void logFlurryEvent(String eventName, Deal deal) {
        if(!AzulApp.debug) {
            int userId = Memory.getInstance(application).getUserId();

            if(dealsAdapter != null) {
                String sort = dealsAdapter.getSelectedFilter();
                if(sort.equals("all") || sort.equals("map")) {
                    sort = "default";
                }
                AzulFlurry.getInstance(application).sendFlurryEventDeals(eventName, userId,queryId, deal, sort);
            }
        }
    }
    /**
     * menu must already be set by onCreateOptionsMenu.
     */
    private void hideOption() {
        menu.findItem(R.id.dropdown).setVisible(false);
    }

    private void showOption() {
        menu.findItem(R.id.dropdown).setVisible(true);
    }

    private void setOptionTitle(String title) {
        if(menu != null){
            MenuItem item = menu.findItem(R.id.dropdown);
            if(item != null) {
                item.setTitle("200");
            }
        }
    }

    public void updateDropdown(){
        activity.invalidateOptionsMenu();
    }

    /**
     * Orders restaurants by distance, nearest first.
     */
    public class CustomComparator implements Comparator<Restaurant> {
        @Override
        public int compare(Restaurant restaurant1, Restaurant restaurant2) {
            return Double.compare(restaurant1.getDistance(), restaurant2.getDistance());
        }
    }

    /**
     * Centres the map on the last fix from the best enabled provider, else the first discounted
     * restaurant, else the default point, and adds a marker per restaurant. Markers are keyed by
     * restaurant id and position. Tapping an info window opens the first restaurant whose name
     * matches the marker title.
     */
    private void setUpMap(GoogleMap googleMap) {


        Map<String,Marker> merchantMarkers = new HashMap<>();
        Map<String,String> merchantLocations = new HashMap<>();
        LatLngBounds.Builder bc = new LatLngBounds.Builder();


        googleMap.setMyLocationEnabled(true);

        final AzulMainActivity activity = this.activity;
        AzulMainActivity activity1 = this.activity;
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = locationManager.getBestProvider(criteria, true);
        Location myLocation = (provider == null || provider.isEmpty()) ? null : locationManager.getLastKnownLocation(provider);
        if(myLocation == null){

            myLocation = new Location("AzulDefaultLocation");
            if (discountedRestaurants.size()>0) {
                Restaurant restaurant1 = discountedRestaurants.get(0);
                myLocation.setLatitude(restaurant1.getLat());
                myLocation.setLongitude(restaurant1.getLon());
            }
            else
            {
                myLocation.setLatitude(Constants.DEFAULT_LATITUDE);
                myLocation.setLongitude(Constants.DEFAULT_LONGITUDE);
            }
        }
        LatLng myPos = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.clear();

        double lat = myLocation.getLatitude();
        double lon = myLocation.getLongitude();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(14));

        MarkerOptions options = new MarkerOptions();
        for(Restaurant restaurant : discountedRestaurants) {
            String locationKey = restaurant.getLat() + " " + restaurant.getLon();
            String key = restaurant.getRestaurant_id() + " " + locationKey;

            Marker marker = merchantMarkers.get(key);
            if(marker == null) {
                LatLng nMarker;
                // A different restaurant at a position already used is moved by up to 0.0001
                // degrees in each direction, about 11 m in latitude, so both markers can be seen.
                if(merchantLocations.get(locationKey) != null) {
                    merchantLocations.put(locationKey,restaurant.getName());
                    lat = restaurant.getLat();
                    lon = restaurant.getLon();
                    lat = lat + (Math.random()/10000);
                    lon = lon + (Math.random()/10000);
                    nMarker = new LatLng(lat,lon);
                }
                else {
                    merchantLocations.put(locationKey,restaurant.getName());
                    nMarker = new LatLng(restaurant.getLat(), restaurant.getLon());
                }
                // The doubled percent sign survives String.format as a single one.
                marker = googleMap.addMarker(options.position(nMarker)
                                .title(restaurant.getName())
                                .snippet(String.format(restaurant.getDiscount() + "%% off"))
                );

                merchantMarkers.put(key,marker);
            }
            else {
                // The same restaurant at the same position gets one marker, with each further
                // discount appended after a semicolon.
                marker.setSnippet(marker.getSnippet() + "; " + String.format(restaurant.getDiscount() + "%% off"));
            }
            bc.include(marker.getPosition());
        }

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                String merch = marker.getTitle();
                Restaurant restaurant = null;
                for(Restaurant d : discountedRestaurants) {
                    if(d.getName().equals(merch)) {
                        restaurant = d;
                        break;
                    }
                }
                if(restaurant != null) {
                    if (!AzulApp.debug) {
                        Map<String, String> flurryParams = new HashMap<>();
                        flurryParams.put("Restaurant_ID", restaurant.getRestaurant_id());
                        flurryParams.put("device_token", getDeviceToken());
                        FlurryAgent.logEvent("Deal_List_Item_Click", flurryParams);
                    }
                    DataStore.getInstance().addFocusedRestaurant(restaurant, true);
                    activity.showMoreInfoFragment();
                }
            }
        });
        if (discountedRestaurants.size() > 0) {
            //Resize the map to fit all markers
            int padding = 150; // offset from edges of the map in pixels
            LatLngBounds bounds = bc.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            // animateCamera with bounds can throw when the map has no size yet; the zoom set above
            // then stays.
            try {
                googleMap.animateCamera(cu);
            } catch (Exception e) {

            }
        }
    }

    void setTime(){

        startTime =System.currentTimeMillis()/1000;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (previous == null)
        {
            if (coords != null) {
                previous = new double[]{
                        coords[0],
                        coords[1]
                };
            }
            else
            {
                previous = new double[] {
                        30.2871184,
                        -97.7417866
                };
            }
        }

        previous[0] = location.getLongitude();
        previous[1] = location.getLatitude();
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


    @Override
    public void onStart() {
        super.onStart();
    }

    public void showTutorial() {
    }

    /**
     * From API 19 the location mode is read. A missing setting leaves 0, which equals
     * LOCATION_MODE_OFF, so location counts as off. Older versions treat any allowed provider as
     * on.
     */
    public static boolean isLocationEnabled(Context context){
        int locationMode = 0;
        String locationProviders;
        if(Build.VERSION.SDK_INT >= 19){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public void notifyDataSetChanged() {
    }

    @Override
    public String getTitle() {
        return "";
    }

    /*************** Multiple bid on one page Logic ****************************/

    /**
     * Begin tracking updates from any bid endpoints associated with visible deals.
     */
    private void startBidding() {
        // Only one bid thread runs at a time. onPause stops it and clears the field so a later
        // call can start another.
        if (biddingOp == null) {
            biddingOp = new BiddingThread(queryId, biddingHandler);
            biddingOp.start();
        }
    }

    /**
     * Updates a deal in the underlying deals list and re-draws it if currently shown.
     */
    private void updateDeal(String dealId, BigDecimal priceNow, int inventory, String bidId) {
        if (queryId != null) {
            Deals deals = DataStore.getInstance().getDeals(queryId);
            if (deals != null) {
                Deal updatedDeal = deals.getDeal(dealId);
                if (updatedDeal != null) {
                    // Both prices are compared at cents. An incoming 4.994 against a stored 4.99
                    // rounds equal and is skipped, while 5.00 against 4.99 updates. An update
                    // without a bid id is ignored.
                    BigDecimal oldPriceNow = priceNow.setScale(2, RoundingMode.HALF_UP);
                    BigDecimal newPriceNow = updatedDeal.getPriceNow().setScale(2, RoundingMode.HALF_UP);
                        if (bidId != null && !(oldPriceNow.compareTo(newPriceNow) == 0)) {
                            updatedDeal.updateFromBid(inventory, priceNow, bidId);
                            ListView list = dealsAdapter.dealsList;
                            int start = dealsAdapter.firstVisibleDealPosition;
                            int end = dealsAdapter.lastVisibleDealPosition;
                            // Only deals from the first visible position up to, but not including,
                            // the last are flagged to animate; the match is by identity.
                            for (int i = start; i < end; i++) {
                                if (updatedDeal == list.getItemAtPosition(i)) {
                                    updatedDeal.setAnimateBidUpdate(true);
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Handles bid updates from the bidding endpoints.
     */

    private Handler biddingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 999 only redraws the list. Any other message carries one bid, with priceNow
            // as a decimal string, and updateDeal applies it.
            if (msg.what == 999) {
                ListView list = dealsAdapter.dealsList;
                ((ArrayAdapter <Object>) list.getAdapter()).notifyDataSetChanged();
            } else {
                Bundle b = msg.getData();
                String dealId = b.getString("dealId");
                BigDecimal priceNow = new BigDecimal(b.getString("priceNow"));
                int inventory = b.getInt("inventory");
                String bidId = b.getString("bidId");
                updateDeal(dealId, priceNow, inventory, bidId);
            }
        }
    };

    /**
     * Records the upgrade flag and sends the first ping on every call; its error callback logs out
     * on "399".
     */
    public void checkFirstUpgrade() {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!mSharedPref.getBoolean(KEY_FIRST_UPGRADE, false)) {

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(KEY_FIRST_UPGRADE, true);
            editor.apply();
        }
        GetFirstPing getFirstPing = new GetFirstPing(application, "", this);

        if(Build.VERSION.SDK_INT >= 11){
            getFirstPing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            getFirstPing.execute();
        }
    }

    /**
     * Yes clears locationStatus and restarts the restaurant search, so coords must already be set.
     */
    void showErrorDialog(){
        new AlertDialog.Builder(getActivity())
                .setMessage("Tweet us at @examplehandle to tell us where we should offer deals next!")

                .setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                locationStatus=false;
                                initData();
                            }
                        }).create().show();
    }
}
