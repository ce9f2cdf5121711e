/*
 * Drives the deals list screen: it finds the device position or a picked city, sends a restaurant
 * search, then polls for discounts and merges them into the cached restaurants to fill a sortable
 * list and an optional map. onResume can start the chain getCity → initData → search →
 * onRestaurantSearchSuccess → getCoordinate's discount timer → getDiscounts →
 * onGetDiscountsSuccess → getDiscountedRestaurants → initRestaurantsFragment, which builds the
 * adapter and then fetches the profile, messages and any party invite. The restaurant lists,
 * coords, sortMode and the refresh flags kept on the activity and application are shared across
 * these callbacks. The default shared preferences keep the school ids, one-time flags and
 * download-tracking state between launches. Many callbacks assume coords and the restaurant
 * adapter already exist, which getCity and the first list build provide.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.adapters.ActionBarDropdownAdapter;
import com.lanmeno.android.adapters.RestaurantArrayAdapter;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.DeclinePartyOperation;
import com.lanmeno.android.asyncTasks.GetDiscountsOperation;
import com.lanmeno.android.asyncTasks.GetPartyInfoOperation;
import com.lanmeno.android.asyncTasks.GetPwrRestaurantOperation;
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.GetUserMessagesOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.MealPlanFirstStatOperations;
import com.lanmeno.android.asyncTasks.OpenAWSPushOperation;
import com.lanmeno.android.asyncTasks.RegisterUserPushOperation;
import com.lanmeno.android.asyncTasks.SearchRestaurantsOperation;
import com.lanmeno.android.asyncTasks.TrackDownloadOperation;
import com.lanmeno.android.asyncTasks.UpdateReadMessageOperation;
import com.lanmeno.android.asyncTasks.UpdateUserOperation;
import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.pojos.Constants;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.Discount;
import com.lanmeno.android.pojos.Party;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.RestaurantSearchQuery;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.GetDiscountTimer;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.TasteBudQuickAction;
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
import com.parse.ParseInstallation;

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

/**
 * Implements the listener of each background operation it starts, so every result comes back to
 * one of the callbacks below on this same instance; it also receives location fixes and spinner
 * selections.
 */
public class TasteBudDealsFragment extends TasteBudFragment implements RegisterUserPushOperation.OnRegisterUserPushOperationListener, SearchRestaurantsOperation.OnRestaurantSearchListener, LocationListener, GetUserMessagesOperation.OnGetMessagesListener, OpenAWSPushOperation.OnOpenAWSPushListener, GetUniversitiesOperation.OnGetUniversitiesListener, CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener, DeclinePartyOperation.OnPostDeclinePartyListener, GetPartyInfoOperation.OnGetPartyInfoListener, UpdateReadMessageOperation.UpdateReadMessageListener, GetDiscountsOperation.OnGetDiscountsListener, AdapterView.OnItemSelectedListener, UpdateUserOperation.OnUserUpdateListener, GetUserOperation.OnGetUserListener, TrackDownloadOperation.OnPostTrackDownloadListener, GetPwrRestaurantOperation.OnGetPwrRestaurantListener {
    public static String ARG_PROFILE_PARENT = "TasteBudDealsFragment";

    public Button bt_refresh;
    private Button bt_reserve;
    public Button bt_right;
    public EditText et_search_bar;
    /**
     * Set when a search succeeds: 0 when DataStore's getSearchType() is true, otherwise 1.
     */
    public int filterType;
    public SearchView fl_tastebud_searchView;
    public Handler handler;
    public ImageButton ib_left;
    public LinearLayout ll_container;
    public LinearLayout ll_deals;
    public LinearLayout ll_search_View;
    public ListView lv_tastebud_listView;
    public RestaurantArrayAdapter restaurantAdapter;
    public ArrayList<Restaurant> restaurantArrayList;
    /**
     * Current ordering: 1 recommended, 2 distance, 3 discount, 4 map. It stays 0 until a sort or
     * the first-sort rule sets it; at 0 no sort is applied and the filter icon is left unchanged.
     */
    private int sortMode;
    public Spinner sp_left;
    public TextView tv_no_deals;
    public View v_anchor;
    public View v_anchor_right;
    public int check = 0;

    public boolean currentView = false;
    private long startTime;
    private boolean location_enable = false;
    private Boolean newSearch = false;
    public boolean getBackFromLogout = false;
    /**
     * Position used for the search and for distances, stored as {latitude, longitude};
     * calculateDistance takes longitude first, so callers pass coords[1] before coords[0].
     */
    public double[] coords;
    public int dumpCount = 0;
    /**
     * Restaurants currently shown: those with a matching discount, possibly narrowed by the search
     * text. Several methods assign a new list to this field instead of changing the old one, so
     * code must not keep an old reference to it.
     */
    public List<Restaurant> discountedRestaurants = new ArrayList<>();
    /**
     * Full unfiltered list that the search box filters and that clearing the search restores; the
     * sort methods sort it together with the visible list so both keep the same order.
     */
    public List<Restaurant> restaurantsBeforeSearch = new ArrayList<>();
    /**
     * Last discount list received; isRefreshed compares each new list against it before it is
     * replaced.
     */
    public List<Discount> discounts = new ArrayList<>();
    /**
     * Restaurants whose discount or punch count changed in the last incremental merge; updateCells
     * removes entries from it as it animates them.
     */
    public List<Restaurant> updatededRestaurants = new ArrayList<>();
    /**
     * How many changed cells updateCells animates per run; getDiscountedRestaurants derives it
     * from the number of discounts.
     */
    public int range;
    /**
     * Action ids handed to ActionItem; the click handlers below choose by item position, not by
     * these ids.
     */
    private static final int ID_UP = 1;
    private static final int ID_DOWN = 2;
    private static final int ID_INFO = 4;
    private static final int ID_OK = 6;
    private static final int ID_SEARCH = 3;
    private static final int ID_ERASE = 5;
    /**
     * Position of the last fix that started a reload, as {latitude, longitude}; onLocationChanged
     * measures new fixes against it and updates it in place.
     */
    public double[] previous;
    public boolean blockedForUpdatedCells = false;
    /**
     * Forces getDiscountedRestaurants to rebuild from the cache and initRestaurantsFragment to
     * recompute distances; initRestaurantsFragment clears it.
     */
    public boolean reload = false;
    private boolean scrolling = false;
    private boolean myProfileIsParent;
    public int firstVisibleDealPosition;
    public int lastVisibleDealPosition;
    private String queryId;
    private Deals dealsObject;
    private Restaurants restaurantsObject;
    /**
     * 1 while the search box holds text, 0 otherwise; while it is 1, new discounts only refresh
     * restaurantsBeforeSearch and leave the filtered list on screen.
     */
    private int searchMode = 0;
    /**
     * Remembers the user's yes or no to a party invite, because both answers first create an
     * invite and onPostCreateInviteSuccess then picks accept or decline from this flag.
     */
    public boolean acceptParty = false;
    private MapFragment mapFrag;
    /* MAP */
    private FrameLayout mapContain;
    /**
     * Copy of the DataStore party link taken when the list is rebuilt or onResume reloads; the
     * invite dialogs read the inviter's name from it and the invite call its ids.
     */
    public PartyDeeplink current_partyDeeplink;
    /**
     * Shared by the party invite dialogs and the location dialog, so a new one is built only when
     * none of them is showing.
     */
    public AlertDialog myAlertDialog;
    public HandlerThread mHandlerThread;
    /**
     * City the user picked by hand in showSchools; empty until one is picked.
     */
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    private static final String KEY_FIRST_PARTY_FEATURE = "com.lanmeno.1st_app_party_mode.shown";
    private static final String KEY_FIRST_DOWNLOAD = "com.lanmeno.1st_app_download.shown";
    /**
     * Download tracking state: empty or 2 means trackingDownload should still post, 0 means it has
     * been handled.
     */
    private static final String TRACK_DOWNLOAD = "com.lanmeno.1st_track_download.shown";
    /**
     * Set true once push registration succeeds; from then on updateAWS registers no more and
     * preTrackingDownload marks tracking handled.
     */
    private static final String KEY_UPDATE_AWS = "com.lanmeno.1st_upgrade.AWS";
    /**
     * Guards updateDeviceId so the user update is sent at most once per install.
     */
    private static final String KEY_FIRST_UPGRADE_20030 = "com.lanmeno.1st_upgrade.20030";
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /**
     * City derived from location in getCity: a school id when within 40 miles of a reference
     * point, 999 when none is, and 000000 when location is off, in which case readers use
     * SCHOOL_ID instead.
     */
    private static final String SCHOOL_ID_LOC = "com.lanmeno.schoolIDLOC";
    private static final String KEY_QUERY_ID = "com.lanmeno.query_id";
    /**
     * Repeating driver of getDiscounts, created after the first successful search; onPause stops
     * it and onStart restarts it.
     */
    public GetDiscountTimer discountTimer;
    /**
     * Runs updateCells to animate changed deal cells; startUpdateCell creates it on first use.
     */
    public UpdateCellTimer updateCellTimer;
    private Calendar userCalendar;
    private List<University> universities;
    private University university;
    public int callCount = 0;
    public boolean callOne = false;
    private ProgressBar progressBar;
    /**
     * True once the GoogleMap inside the map fragment has been configured; reset in onCreateView
     * because each new view gets a new MapFragment.
     */
    private boolean isMapInit;

    // Moves the search view down by the margin given in msg.what
    private final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (fl_tastebud_searchView != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_search_View.getLayoutParams();
                // Replaces all four margins: the top one comes from msg.what, the others are set
                // to 0.
                params.setMargins(0, msg.what, 0, 0);
                ll_search_View.setLayoutParams(params);
            }
        }
    };

    @Override
    public void onPostTrackDownloadSuccess(String result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TRACK_DOWNLOAD, "0");
        editor.apply();
    }

    @Override
    public void onPostTrackDownloadError(String message) {

    }

    @Override
    public void onGetUserSuccess(User u) {
        Double d = u.getAzul_credit() / 100D;
        getMessages();
        bt_right.setText(String.format("$%.02f ", d));
    }

    @Override
    public void onGetUserError(String message) {
        getMessages();
    }

    /**
     * From API 11 on, the task is sent to the thread pool so it runs alongside other tasks instead
     * of waiting on the serial default executor; every operation launch in this class makes the
     * same choice. The result arrives in onGetMessagesSuccess or onGetMessagesError.
     */
    public void getMessages() {
        GetUserMessagesOperation getUserMessagesOperation = new GetUserMessagesOperation(application, this);
        if (Build.VERSION.SDK_INT >= 11) {
            getUserMessagesOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getUserMessagesOperation.execute();
        }
    }

    @Override
    public void onGetMessagesSuccess(List<com.lanmeno.android.pojos.Message> listMessages) {
        if (listMessages.size() > 0) {
            com.lanmeno.android.pojos.Message m = listMessages.get(0);
            if (m.getMessage_active() == 1 && m.getmessage_read() == 0) {
                DataStore.getInstance().addFocusedMessage(m, true);
                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", (String) activity.getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                float[] location = {1f, 55f, 20f, 120f, 3f};
                intent.putExtra("array", location);
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                // Started from the activity: the reply may come after the user has left Offers,
                // when this fragment is no longer attached.
                activity.startActivityForResult(intent, 124);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
                UpdateReadMessageOperation updateReadMessageOperation = new UpdateReadMessageOperation(m, application, this);
                if (Build.VERSION.SDK_INT >= 11) {
                    updateReadMessageOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    updateReadMessageOperation.execute();
                }
            }
        }
    }

    @Override
    public void onGetMessagesError(String message) {
    }

    /**
     * Removes this fragment as listener from every provider onResume registered it with; onPause
     * calls it so no fixes arrive while paused.
     */
    public void turnoffGPS() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queryId = DataStore.getInstance().getCurrentSearchQuery();
        if (savedInstanceState != null) {
            queryId = savedInstanceState.getString(KEY_QUERY_ID, queryId);
        }
    }

    /**
     * Replaces the action bar title with a custom layout holding the sort button, the credit
     * button and a spinner, and stretches it to full width. It runs from onCreateOptionsMenu, so
     * it is rebuilt whenever the options menu is.
     */
    public void setUpActionBar() {

        setHasOptionsMenu(true);

        ActionBar mActionBar = activity.getSupportActionBar();

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        mActionBar.setElevation(10);

        activity.checkBottomNavigation();

        mActionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.custom_actionbar, null);
        sp_left = (Spinner) mCustomView.findViewById(R.id.sp_left);
        ActionBarDropdownAdapter adapter = new ActionBarDropdownAdapter(activity.getApplicationContext(), 1, true);
        sp_left.setAdapter(adapter);
        sp_left.setOnItemSelectedListener(this);

        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightButtonAction();
            }
        });
        bt_right.setTypeface(application.azulFonts.avenirMedium);
        bt_right.setTransformationMethod(null);

        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        // Shows the stored credit at once; onGetUserSuccess later overwrites it with fresh data
        // from the server.
        if (application.isLoggedIn()) {
            User user = application.getCurrentUser();
            if (application.getCurrentUser() != null) {
                Double d = user.getAzul_credit() / 100D;
                bt_right.setText(String.format("$%.02f ", d));
            }
        }

        ib_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropdownMenu();
            }
        });

        //ActionBar Background color
        mActionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.getCustomView().setAlpha(1.0f);
        mActionBar.show();

        //Full size ActionBar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(mCustomView, layoutParams);

        // Zero insets let the custom view reach both edges of the toolbar instead of starting
        // after the default inset.
        Toolbar parent =(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0,0);

    }

    /**
     * Mirrors sortMode in the left button's icon; a value outside 1 to 4 leaves the current icon
     * in place.
     */
    public void changeFilterIcon() {
        if (sortMode == 1) {
            ib_left.setImageResource(R.drawable.nav_bar_organize_recommended);
        } else if (sortMode == 2) {
            ib_left.setImageResource(R.drawable.nav_bar_organize_distance);
        } else if (sortMode == 3) {
            ib_left.setImageResource(R.drawable.nav_bar_organize_price);
        } else if (sortMode == 4) {
            ib_left.setImageResource(R.drawable.nav_bar_organize_map);
        }
    }

    /**
     * Signed-in users get the credit menu; others are sent to sign in.
     */
    private void rightButtonAction() {
        if (application.isLoggedIn()) {
            showRightDropdownMenu();
        } else {
            signInAction();
        }
    }

    /**
     * The referral item is only added when the activity's g5g5_on flag is set, so positions shift:
     * with it, position 0 is referral and 1 is meal plan; without it, the meal plan item sits at
     * 0.
     */
    private void showRightDropdownMenu() {
        if (activity != null && activity.getResources() != null) {
            ActionItem nextItem;
            ActionItem prevItem;

            nextItem = new ActionItem(ID_DOWN, "Earn referral credit", activity.getResources().getDrawable(R.drawable.menu_down_arrow), true, 6);
            prevItem = new ActionItem(ID_UP, "Start meal plan", activity.getResources().getDrawable(R.drawable.menu_up_arrow), true, 7);

            final TasteBudQuickAction quickAction = new TasteBudQuickAction(activity, 1, false, application);
            if (activity.g5g5_on) {
                quickAction.addActionItem(nextItem, application);
            }
            quickAction.addActionItem(prevItem, application);

            quickAction.show(bt_right);

            quickAction.setOnActionItemClickListener(new TasteBudQuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(TasteBudQuickAction source, int pos, int actionId) {
                    // Position 0 means referral only when that item was added; otherwise the
                    // single item at 0 is the meal plan.
                    if (pos == 0) {
                        //Earn Referral
                        if (activity.g5g5_on) {
                            earnReferral();
                        } else {
                            startMealPlan();
                        }
                    } else {
                        startMealPlan();
                    }
                }
            });
        }
    }

    public void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void earnReferral() {
        activity.showG5G5();
    }

    private void startMealPlan() {
        activity.gotoMealPlan();
    }

    /**
     * Builds the four sort choices; the one matching sortMode is rebuilt with the alternate
     * drawable and a true flag to mark it as current. Positions 0 to 3 map to recommended,
     * distance, discount and map.
     */
    public void showDropdownMenu() {
        if (activity != null && activity.getResources() != null) {
            ActionItem nextItem = new ActionItem(ID_DOWN, "Recommended", activity.getResources().getDrawable(R.drawable.organize_recommended_selected), false, 0);
            ActionItem prevItem = new ActionItem(ID_UP, "Distance", activity.getResources().getDrawable(R.drawable.organize_distance_selected), false, 1);
            ActionItem searchItem = new ActionItem(ID_SEARCH, "Discount", activity.getResources().getDrawable(R.drawable.organize_price_selected), false, 2);
            ActionItem infoItem = new ActionItem(ID_INFO, "Map", activity.getResources().getDrawable(R.drawable.organize_map_selected), false, 3);

            if (sortMode == 1) {
                nextItem = new ActionItem(ID_DOWN, "Recommended", activity.getResources().getDrawable(R.drawable.organize_recommended), true, 0);
            } else if (sortMode == 2) {
                prevItem = new ActionItem(ID_UP, "Distance", activity.getResources().getDrawable(R.drawable.organize_distance), true, 1);
            } else if (sortMode == 3) {
                searchItem = new ActionItem(ID_SEARCH, "Discount", activity.getResources().getDrawable(R.drawable.organize_price), true, 2);
            } else if (sortMode == 4) {
                infoItem = new ActionItem(ID_INFO, "Map", activity.getResources().getDrawable(R.drawable.organize_map), true, 3);
            }

            final TasteBudQuickAction quickAction = new TasteBudQuickAction(activity, 1, true, application);
            quickAction.addActionItem(nextItem, application);
            quickAction.addActionItem(prevItem, application);
            quickAction.addActionItem(searchItem, application);
            quickAction.addActionItem(infoItem, application);
            quickAction.show(ib_left);

            quickAction.setOnActionItemClickListener(new TasteBudQuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(TasteBudQuickAction source, int pos, int actionId) {
                    if (pos == 0) {
                        sortByRecommended();
                    } else if (pos == 1) {
                        sortByDistance();
                    } else if (pos == 2) {
                        sortByDiscounts();
                    } else if (pos == 3) {
                        showMap();
                    }
                    // Runs after every choice; when a sort method returned early on an empty list,
                    // sortMode and therefore the icon stay as they were.
                    changeFilterIcon();
                }
            });
        }
    }

    /**
     * Called when a filter item is chosen
     * @param choice
     */
    public void filterChoose(int choice) {
        Toast.makeText(activity, "This is type " + choice, Toast.LENGTH_LONG).show();
    }

    /**
     * Called when user choose sort by recommended option
     */
    public void sortByRecommended() {
        if (restaurantArrayList != null && restaurantArrayList.size() > 0) {
            sortMode = 1;
            Collections.sort(restaurantArrayList, new RecommendedComparator());
            Collections.sort(restaurantsBeforeSearch, new RecommendedComparator());
            sortList();
            mapContain.setVisibility(View.GONE);
            lv_tastebud_listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies restaurantArrayList into discountedRestaurants and gives the adapter a fresh list. It
     * needs restaurantAdapter, which initRestaurantsFragment creates in the same method that fills
     * restaurantArrayList, so the non-empty check in the sort methods means the adapter exists.
     */
    public void sortList() {
        ArrayList<Object> dealsMerchants;
        dealsMerchants = new ArrayList<>();
        discountedRestaurants = new ArrayList<>(restaurantArrayList);
        dealsMerchants.addAll(discountedRestaurants);
        restaurantAdapter.setmRestaurants(dealsMerchants);
        restaurantAdapter.notifyDataSetChanged();
    }

    /**
     * called upon user sort by distance option
     */
    public void sortByDistance() {
        if (restaurantArrayList != null && restaurantArrayList.size() > 0) {
            sortMode = 2;
            Collections.sort(restaurantArrayList, new DistanceComparator());
            Collections.sort(restaurantsBeforeSearch, new DistanceComparator());
            sortList();
            mapContain.setVisibility(View.GONE);
            lv_tastebud_listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * called upon user sort by discount option
     */
    public void sortByDiscounts() {
        if (restaurantArrayList != null && restaurantArrayList.size() > 0) {
            sortMode = 3;
            Collections.sort(restaurantArrayList, new DiscountComparator());
            Collections.sort(restaurantsBeforeSearch, new DiscountComparator());
            sortList();
            mapContain.setVisibility(View.GONE);
            lv_tastebud_listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * called upon user sort by map option
     */
    public void showMap() {
        sortMode = 4;

        Map<String, String> trackingParams = new HashMap<>();
        trackingParams.put("device_token", getDeviceToken());
        if (!isMapInit) {
            GoogleMap mapToBeConfigured = mapFrag.getMap();
            if (null != mapToBeConfigured) {
                mapToBeConfigured.setMyLocationEnabled(true);
                setUpMap(mapFrag.getMap());
                isMapInit = true;
            }
        }
        if (!AzulApp.debug) {
            FlurryAgent.logEvent("Deal_List_Sort_Location", trackingParams);
        }
        mapContain.setVisibility(View.VISIBLE);
        lv_tastebud_listView.setVisibility(View.GONE);
    }

    /**
     * show deals as a map
     *
     * @param googleMap
     */
    private void setUpMap(GoogleMap googleMap) {
        HashMap<String, Marker> merchantMarkers = new HashMap<>();
        HashMap<String, String> merchantLocations = new HashMap<>();

        Marker marker;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        googleMap.setMyLocationEnabled(true);
        TasteBudMainActivity act = (TasteBudMainActivity) this.activity;
        TasteBudMainActivity activity = (TasteBudMainActivity) this.activity;
        LocationManager textLocationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        Location location;
        Criteria criteria = new Criteria();
        // true limits the choice to enabled providers; null or empty means none is enabled.
        String provider = textLocationManager.getBestProvider(criteria, true);
        if (provider == null || provider.isEmpty()) {
            location = null;
        } else {
            location = textLocationManager.getLastKnownLocation(provider);
        }
        if (null == location) {
            location = new Location("AzulDefaultLocation");
            if (discountedRestaurants.size() > 0) {
                Restaurant restaurant = discountedRestaurants.get(0);
                location.setLatitude(restaurant.getLat());
                location.setLongitude(restaurant.getLon());
            } else {
                location.setLatitude(Constants.DEFAULT_LATITUDE);
                location.setLongitude(Constants.DEFAULT_LONGITUDE);
            }
        }
        LatLng latLngBeg = new LatLng(location.getLatitude(), location.getLongitude());
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.clear();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        // Zoom level 14 after the move; when there are markers, the bounds animation at the end
        // replaces it.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16 - 2));
        MarkerOptions markerOptions = new MarkerOptions();
        String markerTitle = "";
        for (Restaurant restaurant : discountedRestaurants) {
            // Markers are keyed by restaurant id plus position. A later entry with the same key
            // adds its discount to that marker's snippet; a different restaurant at a position
            // already used gets a pin nudged by up to 0.0001 degrees in each direction.
            String location_string = restaurant.getLat() + " " + restaurant.getLon();
            String key = restaurant.getRestaurant_id() + " " + location_string;
            marker = merchantMarkers.get(key);
            if (marker == null) {
                LatLng nMarker;
                String value = merchantLocations.get(location_string);
                if (value != null) {
                    merchantLocations.put(location_string, restaurant.getName());
                    double r_lat = restaurant.getLat();
                    double r_lon = restaurant.getLon();
                    //Shift the pin slightly so it does not cover another one at the same spot
                    r_lat += (Math.random() / 10000);
                    r_lon += (Math.random() / 10000);
                    nMarker = new LatLng(r_lat, r_lon);
                } else {
                    merchantLocations.put(location_string, restaurant.getName());
                    nMarker = new LatLng(restaurant.getLat(), restaurant.getLon());
                }
                // Discount id 0 marks a punch-card entry, and the title shows the next swipe's
                // ordinal: with 0 punches used it reads Earn 1st Swipe, with 1 used swipe is 2 and
                // it reads Earn 2nd Swipe.
                if (restaurant.getDiscount_id().equalsIgnoreCase("0")) {
                    int swipe = restaurant.getNum_punches_used() + 1;
                    String postFix = "th";
                    if (swipe == 1) {
                        postFix = "st";
                    } else if (swipe == 2) {
                        postFix = "nd";
                    } else if (swipe == 3) {
                        postFix = "rd";
                    }
                    String txt = swipe + postFix;
                    markerTitle = "Earn " + txt + " Swipe";
                } else {
                    // The doubled percent sign is turned into one by String.format below, so a
                    // discount of 20 shows as 20% off.
                    markerTitle = restaurant.getDiscount() + "%% off";
                }
                marker = googleMap.addMarker(markerOptions.position(nMarker).title(restaurant.getName()).snippet(String.format(markerTitle)));
                merchantMarkers.put(key, marker);
            } else {
                marker.setSnippet(marker.getSnippet() + "; " + String.format(restaurant.getDiscount() + "%% off"));
            }
            builder.include(marker.getPosition());
        }
        // The info window is matched back to a restaurant by its title, that is by name, so the
        // first listed restaurant with that name is opened.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                String merch = marker.getTitle();
                Restaurant restaurant = null;
                for (Restaurant d : discountedRestaurants) {
                    if (d.getName().equals(merch)) {
                        restaurant = d;
                        break;
                    }
                }
                if (null != restaurant) {
                    if (!AzulApp.debug) {
                        Map<String, String> trackingParams = new HashMap<>();
                        trackingParams.put("Restaurant_ID", restaurant.getRestaurant_id());
                        trackingParams.put("device_token", getDeviceToken());
                        FlurryAgent.logEvent("Deal_List_Item_Click", trackingParams);
                    }
                    DataStore.getInstance().addFocusedRestaurant(restaurant, true);
                    activity.showMoreInfoFragment();
                }
            }
        });
        // newLatLngBounds needs the map to be laid out; if animating to it throws, the exception
        // is ignored and the earlier centre and zoom stay.
        if (discountedRestaurants.size() > 0) //Fit all pins in view at once
        {
            int padding = 150; // offset from edges of the map in pixels
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            try {
                googleMap.animateCamera(cu);
            } catch (Exception e) {
                //Do nothing
            }
        }
    }

    /* Handling navigation and event back from MoreInfoFragment */
    public void gettingBack() {
        // Merges the discounts again and passes true so initRestaurantsFragment rebuilds the
        // adapter.
        getDiscountedRestaurants(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getFragmentManager() != null)
        {
            //Only call onResume code if this is the Browse or Deals screen
            Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);

            if (currentFrag instanceof TasteBudDealsFragment)
            {
                callOne = true;
                callCount = callCount + 1;

                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);
                }
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 0, this);
                }
                // The flags are set by the refresh button, the location dialog, a city pick and
                // location changes. With none set, only a non-empty earlier list is redisplayed;
                // an empty one leaves the screen as it is.
                if (!application.refesh && !activity.refresh_deal && !activity.refresh_from_school && !application.gotoLocationSetting)
                {
                    if (restaurantsBeforeSearch.size() > 0) {
                        changeFilterIcon();
                        gettingBack();
                    }
                } else
                {
                    //set visible for maps functionality back
                    lv_tastebud_listView.setVisibility(View.VISIBLE);

                    // These two are cleared here so a later onResume does not reload again for the
                    // same reason; application.refesh and activity.refresh_deal are cleared later
                    // by isRefreshed.
                    application.gotoLocationSetting = false;
                    activity.refresh_from_school = false;
                    if (application.isLoggedIn())
                    {
                        activity.checkG5G5();
                    }
                    preTrackingDownload();
                    PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
                    current_partyDeeplink = null;
                    if (partyDeeplink != null) {
                        current_partyDeeplink = partyDeeplink;
                    }
                    ReferralDeepLink referralDeepLink = DataStore.getInstance().getReferralDeeplink();
                    // The location prompt is skipped while a referral link is pending.
                    if (referralDeepLink == null) {
                        showEnableLocationAlert();
                    }
                    application.onCreate();
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                    installation.saveInBackground();
                    if (application.isLoggedIn()) {
                        application.userPurchases();
                    }
                    long m = (System.currentTimeMillis() / 1000L);
                    // getCity runs only when the device has a network or GPS provider at all; it
                    // sets coords, derives the city and starts the search through initData.
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) || locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    {
                        getCity();
                        newSearch = true;
                        if (activity.updateStatus && !activity.backgroundState && (m - startTime) > 300)
                        {
                            newSearch = true;
                        } else
                        {
                            dealsObject = DataStore.getInstance().getDeals(queryId);
                            if (dealsObject == null)
                            {
                                newSearch = true;
                                getBackFromLogout = true;
                            } else
                            {
                                newSearch = false;
                                initFragment(null, false);
                            }
                        }
                    }

                    {
                        Map<String, String> trackingParams = new HashMap<>();
                        trackingParams.put("device_token", getDeviceToken());
                        if (!AzulApp.debug)
                        {
                            FlurryAgent.logEvent("Deal_List_View", trackingParams);
                        }
                    }

                    super.setTitle("");

                    // Normally runs after getCity has set coords; firstPostStat reads fresh
                    // coordinates itself when coords is still null.
                    firstPostStat();

                    // showCongrats is cleared here so the transactions screen opens once per
                    // request.
                    if (application.showCongrats)
                    {
                        application.showCongrats = false;
                        activity.showMyTransactions();
                    }
                    updateAWS();
                }

                getPwrDeal();
            }
        }
    }

    /**
     * Consumes a pending deal id left in DataStore: the store is cleared before the request so the
     * same id is not fetched twice, and onGetPwrRestaurantSuccess opens that restaurant's detail
     * screen. A null or empty id does nothing.
     */
    void getPwrDeal ()
    {
        String restaurant_id = DataStore.getInstance().getPwr_deal();
        DataStore.getInstance().setPwr_deal("");
        if (restaurant_id != null)
        {
            if (!restaurant_id.equalsIgnoreCase(""))
            {
                DataStore.getInstance().setPwr_deal("");

                GetPwrRestaurantOperation getPwrRestaurantOperation = new GetPwrRestaurantOperation(application, restaurant_id, this);
                if (Build.VERSION.SDK_INT >= 11) {
                    getPwrRestaurantOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getPwrRestaurantOperation.execute();
                }
            }
        }
    }

    /**
     * Signed-out users are locked and sent to sign in, with acceptParty left true. Signed-in users
     * create an invite from the link's party and user ids, and onPostCreateInviteSuccess then
     * accepts. Nothing is sent when no link was captured.
     */
    public void acceptParty() {
        acceptParty = true;

        if (!application.isLoggedIn()) {
            application.setLocked(true);
            activity.showSimpleSignInFragment(false);
        } else {
            PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();

            if (current_partyDeeplink != null) {
                CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, current_partyDeeplink.getP_id(), current_partyDeeplink.getU_id(), this);
                if (Build.VERSION.SDK_INT >= 11) {
                    createInviteOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    createInviteOperation.execute();
                }
            }
        }
    }

    /**
     * Signed-in users also create the invite first, and onPostCreateInviteSuccess declines because
     * the flag is now false; for signed-out users the link is simply dropped.
     */
    public void declineParty() {
        acceptParty = false;
        if (application.isLoggedIn()) {
            CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, current_partyDeeplink.getP_id(), current_partyDeeplink.getU_id(), this);
            if (Build.VERSION.SDK_INT >= 11) {
                createInviteOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                createInviteOperation.execute();
            }
        } else {
            DataStore.getInstance().setPartyDeeplink(null);
        }
    }

    @Override
    public void onGetPartyInfoSuccess(Party party2) {
        if (myAlertDialog == null || !myAlertDialog.isShowing()) {
            Date now = new Date(System.currentTimeMillis());
            if (party2.getExpiration_time().after(now)) {
                Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
                if (currentFrag != null && currentFrag instanceof TasteBudDealsFragment) {
                    myAlertDialog = new AlertDialog.Builder(activity).setTitle("TasteBud").setMessage(current_partyDeeplink.getU_name() + " invites you to a party at " + party2.getRestaurantName() + "!").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            acceptParty();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            declineParty();
                            dialog.cancel();
                        }
                    }).create();
                    myAlertDialog.show();
                }
            }
        }
    }

    @Override
    public void onGetPartyInfoError(String message) {
        if (myAlertDialog == null || !myAlertDialog.isShowing()) {
            myAlertDialog = new AlertDialog.Builder(activity).setTitle("TasteBud").setMessage(current_partyDeeplink.getU_name() + " invites you to a party!").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    acceptParty();
                    dialog.dismiss();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    declineParty();
                    dialog.cancel();
                }
            }).create();
            myAlertDialog.show();
        }
    }

    @Override
    public void onPostCreateInviteSuccess(String result) {
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        if (partyDeeplink != null) {
            if (acceptParty) {
                AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
                if (Build.VERSION.SDK_INT >= 11) {
                    acceptPartyOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    acceptPartyOperation.execute();
                }
            } else {
                DeclinePartyOperation declinePartyOperation = new DeclinePartyOperation(application, partyDeeplink.getP_id(), this);
                if (Build.VERSION.SDK_INT >= 11) {
                    declinePartyOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    declinePartyOperation.execute();
                }
            }
        } else {
            Toast.makeText(activity, "We couldn't find your party! Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostCreateInviteError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostAcceptPartySuccess(String result) {
        activity.showMyTransactions();
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostAcceptPartyError(String message) {
        if (message.equalsIgnoreCase("405")) {
            gotoVisa();
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            DataStore.getInstance().setPartyDeeplink(null);
        }
    }

    /**
     * Sets the application's locked flag, as acceptParty does before sign-in, then adds the card
     * entry fragment.
     */
    public void gotoVisa() {

        application.setLocked(true);

        TasteBudVisaExpressFragment fragment = TasteBudVisaExpressFragment.newInstance(true, 0);

        activity.addFragment(fragment, true);
    }

    @Override
    public void onPostDeclinePartySuccess(String result) {
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostDeclinePartyError(String message) {
        DataStore.getInstance().setPartyDeeplink(null);
    }

    /**
     * Asks for discounts for every restaurant id stored under the Restaurants key, so the search
     * must have filled that entry first; the discount timer calls it on each tick and the result
     * arrives in onGetDiscountsSuccess.
     */
    public void getDiscounts() {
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
     * With location off, the derived city is set to 000000 so later readers use the hand-picked
     * SCHOOL_ID. The dialog appears only when location is off and no city has been picked;
     * otherwise location_enable is set.
     */
    public void showEnableLocationAlert() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String schoolID = prefs.getString(SCHOOL_ID, "");
        SharedPreferences.Editor editor = prefs.edit();
        if (!isLocationEnabled(activity)) {
            editor.putString(SCHOOL_ID_LOC, "000000");
        }
        editor.apply();
        if (!isLocationEnabled(activity) && schoolID.equalsIgnoreCase("")) {
            showLocationDialog();
        } else {
            this.location_enable = true;
        }
    }

    /* Track download */

    public void preTrackingDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        boolean updateKey = prefs.getBoolean(KEY_UPDATE_AWS, false);
        if (updateKey == true) {
            editor.putString(TRACK_DOWNLOAD, "0");
            editor.apply();
        }
    }

    public void signInAction() {
        activity.showSimpleSignInFragment(true);
    }

    public void filterAction() {
        Toast.makeText(activity, "This is filter!", Toast.LENGTH_LONG).show();
    }

    /*
    Add action bar to this fragment
    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (this instanceof TasteBudDealsFragment) {
            setUpActionBar();
            changeFilterIcon();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tastebud_deals, container, false);

        lv_tastebud_listView = (ListView) view.findViewById(R.id.lv_tastebud_listView);
        ll_container = (LinearLayout) view.findViewById(R.id.ll_container);
        ll_deals = (LinearLayout) view.findViewById(R.id.ll_deals);
        ll_search_View = (LinearLayout) view.findViewById(R.id.ll_search_View);
        v_anchor = (View) view.findViewById(R.id.v_anchor);
        v_anchor_right = (View) view.findViewById(R.id.v_anchor_right);
        fl_tastebud_searchView = (SearchView) view.findViewById(R.id.fl_tastebud_searchView);

        tv_no_deals = (TextView) view.findViewById(R.id.tv_no_deals);
        bt_refresh = (Button) view.findViewById(R.id.bt_refresh);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        bt_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting refesh makes the direct onResume call take its full reload branch.
                application.refesh = true;
                onResume();
            }
        });

        et_search_bar = (EditText) view.findViewById(R.id.et_search_bar);

        et_search_bar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchString = s.toString();
                if (!searchString.equals("")) {
                    searchMode = 1;
                    searchRestaurant(searchString);
                } else {
                    searchMode = 0;
                    restaurantArrayList = new ArrayList<>(restaurantsBeforeSearch);
                    discountedRestaurants = new ArrayList<>(restaurantsBeforeSearch);
                    ArrayList<Object> dealsMerchants = new ArrayList<>();
                    dealsMerchants.addAll(discountedRestaurants);
                    if (null != restaurantAdapter) {
                        restaurantAdapter.setmRestaurants(dealsMerchants);
                        restaurantAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An instance left from an earlier view is removed first, the new map fragment goes into
        // this view's container, and isMapInit is reset so showMap configures the new map.
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        if (mapFrag != null) {
            fragmentTransaction.remove(mapFrag);
        }
        mapFrag = new MapFragment();
        mapContain = (FrameLayout) view.findViewById(R.id.fl_tastebud_mapView_browse);
        fragmentTransaction.add(R.id.fl_tastebud_mapView_browse, mapFrag).commit();
        isMapInit = false;

        //if user is logged in and they have never updated device_id on the API, do so
        if (application.isLoggedIn()) {
            if (application.getCurrentUser() != null) {
                if (application.getCurrentUser().getFirstname() != null) {
                    updateDeviceId();
                }
            }

        }
        return view;
    }

    /**
     * Case-insensitive substring match on the name, so pi matches Pizza Place. When nothing
     * matches, discountedRestaurants keeps its previous contents, so the earlier results stay on
     * screen.
     */
    private void searchRestaurant(String s) {
        List<Restaurant> discountRests = new ArrayList<>();
        for (int i = 0; i < restaurantsBeforeSearch.size(); i++) {
            Restaurant restaurant = restaurantsBeforeSearch.get(i);
            if (restaurant.getName().toLowerCase().contains(s.toLowerCase())) {
                discountRests.add(restaurant);
            }
        }
        if (discountRests.size() > 0) {
            discountedRestaurants = discountRests;
        }
        ArrayList<Object> dealsMerchants = new ArrayList<>();
        if (null != restaurantAdapter) {
            dealsMerchants.addAll(discountedRestaurants);
            restaurantAdapter.setmRestaurants(dealsMerchants);
            restaurantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The flag is written before the request is sent, so the update is attempted once per install
     * even if it fails.
     */
    public void updateDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean updateDeviceID = prefs.getBoolean(KEY_FIRST_UPGRADE_20030, false);
        if (!updateDeviceID) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_UPGRADE_20030, true);
            editor.apply();
            UpdateUserOperation updateUserOperation;
            updateUserOperation = new UpdateUserOperation(application, this);
            if (Build.VERSION.SDK_INT >= 11) {
                updateUserOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                updateUserOperation.execute();
            }
        }
    }

    /**
     * Return last known coordinates based on network and gps
     *
     * @param fresh Use refresh or old coordinates
     * @return coordinates
     */
    private double[] getCoords(boolean fresh) {
        if (fresh) {
            try {
                LocationManager textLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                String provider = textLocationManager.getBestProvider(criteria, true);
                Location location;
                if (provider == null || provider.isEmpty()) {
                    location = null;
                } else {
                    location = textLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    return new double[] {location.getLatitude(), location.getLongitude()};
                } else {
                    if (provider == null || provider.isEmpty()) {
                        location = null;
                    } else {
                        location = textLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (location != null) {
                        return new double[] {location.getLatitude(), location.getLongitude()};
                    } else {
                        return new double[] {30.2871184, -97.7417866};
                    }
                }
            } catch (Exception ex) {
                return new double[] {30.2871184, -97.7417866};
            }
        } else {
            return new double[] {30.2871184, -97.7417866};
        }
    }

    /**
     * Order matters: coords must be set and the derived school stored before initData, which reads
     * both. Distances are measured to seven reference points; each one within 40 miles overwrites
     * the earlier match, so when two are in range the later check wins. With location on and none
     * in range, 999 is stored.
     */
    public void getCity() {

        coords = getCoords(true);

        double d1 = calculateDistance(coords[1], coords[0], -97.7417866, 30.2871184);
        double d2 = calculateDistance(coords[1], coords[0], -96.307247, 30.587877);
        double d3 = calculateDistance(coords[1], coords[0], -82.353814, 29.640164);
        double d4 = calculateDistance(coords[1], coords[0], -92.328113, 38.940464);
        double d5 = calculateDistance(coords[1], coords[0], -123.279487, 44.56404);
        double d6 = calculateDistance(coords[1], coords[0], -83.0331, 40.0142);
        double d7 = calculateDistance(coords[1], coords[0], -105.268, 40.0076);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (isLocationEnabled(activity)) {
            editor.putString(SCHOOL_ID_LOC, "999");
            installation.put("schoolID", 999);
            if (d1 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "1");
                installation.put("schoolID", 1);
            }
            if (d2 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "2");
                installation.put("schoolID", 2);
            }
            if (d3 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "3");
                installation.put("schoolID", 3);
            }
            if (d4 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "4");
                installation.put("schoolID", 4);
            }
            if (d5 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "5");
                installation.put("schoolID", 5);
            }
            if (d6 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "6");
                installation.put("schoolID", 6);
            }
            if (d7 <= 40) {
                editor.putString(SCHOOL_ID_LOC, "7");
                installation.put("schoolID", 7);
            }
            updateAWS();
        } else {
            editor.putString(SCHOOL_ID_LOC, "000000");

        }
        installation.saveInBackground();
        editor.apply();
        initData();
    }


    @Override
    public void onStart() {
        super.onStart();
        // onPause stopped the discount timer; a list shown again polls again.
        if (discountTimer != null) {
            discountTimer.startUpdates();
        }
    }

    /* Get restaurants now */

    public void initFragment(double[] coord, boolean get_coords) {
    }

    /**
     * Starts the restaurant search for coords and logs it; coords must already be set, which
     * getCity ensures. When coords equals the fallback pair, the hand-picked SCHOOL_ID is sent
     * with the query, and once the search is launched coords is moved to that school's pair for
     * later distance and stats use.
     */
    public void initData() {
        currentView = true;

        String query = "restaurant";
        Integer cost = 100;
        int miles = 50;

        int userId;

        userId = Memory.getInstance(application).getUserId();
        if (!application.isLoggedIn()) {
            userId = Memory.getInstance(application).getTempUserId();
        }

        userCalendar = Calendar.getInstance();
        long searchDate = userCalendar.getTimeInMillis() / 1000L;
        long timestamp = System.currentTimeMillis() / 1000L;
        // Pipe-joined summary for the analytics event: user id, query, epoch seconds, miles,
        // latitude, longitude, cost, timestamp and the word default.
        String all = String.format("%d|%s|%d|%d|%f|%f|%d|%d|default", userId, query, searchDate, miles, coords[0], coords[1], cost, timestamp);
        Calendar calendarDate = Calendar.getInstance();

        calendarDate.setTimeInMillis(userCalendar.getTimeInMillis());

        // Subtracting the local offset turns local time into UTC: at an offset of minus five
        // hours, 14:00 local becomes 19:00 in searchDateString.
        calendarDate.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(calendarDate.getTimeInMillis()));

        String searchDateString = String.format("%d-%02d-%02dT%02d:%02d:%02d", calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH) + 1, calendarDate.get(Calendar.DATE), calendarDate.get(Calendar.HOUR_OF_DAY), calendarDate.get(Calendar.MINUTE), calendarDate.get(Calendar.SECOND));

        TimeZone timeZone = TimeZone.getDefault();
        Double rawOffset = timeZone.getOffset(calendarDate.getTimeInMillis()) / 3600000D;
        {
            if (!AzulApp.debug) {
                Map<String, String> trackingParams = new HashMap<>();
                trackingParams.put("Query", query);
                trackingParams.put("Date", searchDateString);
                trackingParams.put("Miles", String.valueOf(miles));
                trackingParams.put("Latitude", String.valueOf(coords[0]));
                trackingParams.put("Longitude", String.valueOf(coords[1]));
                trackingParams.put("Price", String.valueOf(cost));
                trackingParams.put("all", all);
                trackingParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Deal_Search", trackingParams);
            }
        }

        String school = "";

        if ((((coords[0] == 30.2871184) && (coords[1] == -97.7417866)))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            school = prefs.getString(SCHOOL_ID, "");
        }
        // The progress bar shows only when nothing is listed yet, so a refresh over an existing
        // list keeps the old rows visible.
        if (lv_tastebud_listView.getAdapter() == null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (lv_tastebud_listView.getAdapter().isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
        // Emptying the list makes the next getDiscountedRestaurants rebuild it from the new search
        // results.
        discountedRestaurants.clear();
        // The 40 mile radius and the time zone name are fixed values sent with every search.
        RestaurantSearchQuery restaurantSearchQuery = new RestaurantSearchQuery(coords, 40, "US/Central", school);
        SearchRestaurantsOperation searchPost = new SearchRestaurantsOperation(application, restaurantSearchQuery, this);
        if (Build.VERSION.SDK_INT >= 11) {
            searchPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            searchPost.execute();
        }
        // A new array is assigned, so the query built above keeps the array it was given; school
        // ids other than 1 to 7 leave coords unchanged.
        if ((((coords[0] == 30.2871184) && (coords[1] == -97.7417866)))) {
            if (school.equalsIgnoreCase("1")) {
                coords = new double[] {30.2871184, -97.7417866};
            } else if (school.equalsIgnoreCase("2")) {
                coords = new double[] {30.616012, -96.3217384};
            } else if (school.equalsIgnoreCase("3")) {
                coords = new double[] {29.651877, -82.333533};
            } else if (school.equalsIgnoreCase("4")) {
                coords = new double[] {38.9498439, -92.3308935};
            } else if (school.equalsIgnoreCase("5")) {
                coords = new double[] {44.56404, -123.279487};
            } else if (school.equalsIgnoreCase("6")) {
                coords = new double[] {40.0142, -83.0331};
            } else if (school.equalsIgnoreCase("7")) {
                coords = new double[] {40.0076, -105.268};
            }
        }
        checkAWSPush();
    }

    /**
     * Sends a first stat with the user id (0 when signed out), the derived city or, when that is
     * 000000, the picked one, and the coordinates passed longitude before latitude.
     */
    public void firstPostStat() {
        User user = application.getCurrentUser();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String schoolID = prefs.getString(SCHOOL_ID, "");
        String schoolID_LOC = prefs.getString(SCHOOL_ID_LOC, "");
        String deviceID = prefs.getString(DEVICE_ID, "");
        String u_secoolID;
        if (schoolID_LOC.equalsIgnoreCase("000000")) {
            u_secoolID = schoolID;
        } else {
            u_secoolID = schoolID_LOC;
        }
        String user_id;
        if (application.getCurrentUser() != null)
        {
            user_id = "" + user.getUserId();
        } else
        {
            user_id = "0";
        }
        double[] statCoords = coords != null ? coords : getCoords(true);
        MealPlanStats mealPlanStats = new MealPlanStats(user_id, "", "", "", "", 0, "", String.valueOf(statCoords[1]), String.valueOf(statCoords[0]));
        MealPlanFirstStatOperations mealPlanFirstStatOperations = new MealPlanFirstStatOperations(application, u_secoolID, deviceID, mealPlanStats);
        if (Build.VERSION.SDK_INT >= 11) {
            mealPlanFirstStatOperations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mealPlanFirstStatOperations.execute();
        }
    }

    /**
     * A push id stored in preferences is read, opened on the server and then blanked, so each
     * stored push is handled once.
     */
    void checkAWSPush() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String pushID = prefs.getString("AWSPushId", null);
        SharedPreferences.Editor editor = prefs.edit();

        if (pushID != null) {
            if (!pushID.equalsIgnoreCase("")) {
                readMessage(pushID);
            }
        }
        editor.putString("AWSPushId", "");
        editor.apply();
    }

    public void readMessage(String pushID) {

        OpenAWSPushOperation openAWSPushOperation = new OpenAWSPushOperation(pushID, this);
        if (Build.VERSION.SDK_INT >= 11) {
            openAWSPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            openAWSPushOperation.execute();
        }
    }

    /**
     * Registers for push until KEY_UPDATE_AWS is set. Signed-in users register with their
     * profile's school; signed-out users with location off use the picked city, and with location
     * on the derived one, skipped while it is empty or 000000. onRegisterUserPushOperationSuccess
     * sets the flag.
     */
    void updateAWS() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean updateKey = prefs.getBoolean(KEY_UPDATE_AWS, false);
        if (!updateKey) {
            if (application.isLoggedIn()) {
                if (application.getCurrentUser() != null) {
                    RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, application.getCurrentUser().getSchool_id(), this);
                    if (Build.VERSION.SDK_INT >= 11) {
                        registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        registerUserPushOperation.execute();
                    }
                }
            } else if (!isLocationEnabled(activity)) {
                String schoolID = prefs.getString(SCHOOL_ID, "");
                if (!schoolID.equalsIgnoreCase("")) {
                    RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, schoolID, this);
                    if (Build.VERSION.SDK_INT >= 11) {
                        registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        registerUserPushOperation.execute();
                    }
                }
            } else {
                String schoolID = prefs.getString(SCHOOL_ID_LOC, "");
                if (!schoolID.equalsIgnoreCase("") && !schoolID.equalsIgnoreCase("000000")) {
                    RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, schoolID, this);
                    if (Build.VERSION.SDK_INT >= 11)
                        registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        registerUserPushOperation.execute();
                }
            }
        }
    }

    /**
     * Starts discount polling after a successful search; later calls restart the existing timer
     * instead of creating another.
     */
    public void getCoordinate() {
        double[] coord = getCoords(true);

        double d1 = calculateDistance(coord[1], coord[0], -97.7417866, 30.2871184);
        if (d1 > 50) {
            coord[0] = 30.2871184;
            coord[1] = -97.7417866;
        }

        if (discountTimer == null) {
            discountTimer = new GetDiscountTimer(new Runnable() {
                @Override
                public void run() {
                    // dumpCount counts ticks; each tick asks for fresh discounts.
                    dumpCount += 1;
                    getDiscounts();
                }
            });
            discountTimer.startUpdates();
        } else {
            discountTimer.startUpdates();
        }
    }

    /**
     * Marks download tracking as pending (2) when the choice appears. Enable Location sets every
     * refresh flag and opens the system settings, so onResume reloads on return; Choose a city
     * fetches the city list, and showSchools follows on success or error.
     */
    public void showLocationDialog() {
        if (myAlertDialog == null || !myAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            List<String> options = new ArrayList<String>();
            builder.setCancelable(false);
            options.add("Enable Location");
            options.add("Choose a city");
            final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
            builder.setTitle("Please pick an option");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TRACK_DOWNLOAD, "2");
            editor.apply();
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        dialog.dismiss();
                        discountedRestaurants.clear();
                        reload = true;
                        activity.refresh_deal = true;
                        application.refesh = true;
                        application.gotoLocationSetting = true;
                        gotoLocationSettings();
                    } else {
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
     * Uses the fetched list sorted by name or, when none has been fetched, a built-in list of
     * seven cities in a fixed order. items and universities share one order, so which indexes
     * both. The pick is saved, sent to the push installation and registration, logged by
     * firstPostStat, and onResume then reloads with both lists cleared.
     */
    void showSchools() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> schools = new ArrayList<>();
        builder.setCancelable(false);
        if (universities == null) {
            universities = new ArrayList<>();
            University school = new University("Columbus - Ohio", "6");
            universities.add(school);
            schools.add(school.getName());
            school = new University("Corvallis - Oregon", "5");
            universities.add(school);
            schools.add(school.getName());
            school = new University("College Station - Texas", "2");
            universities.add(school);
            schools.add(school.getName());
            school = new University("Austin - Texas", "1");
            universities.add(school);
            schools.add(school.getName());
            school = new University("Boulder - Colorado", "7");
            universities.add(school);
            schools.add(school.getName());
            school = new University("Gainesville - Florida", "3");
            universities.add(school);
            schools.add(school.getName());
            school = new University("Columbia - Missouri", "4");
            universities.add(school);
            schools.add(school.getName());
        } else {
            Collections.sort(universities, new Comparator<University>() {
                @Override
                public int compare(final University object1, final University object2) {
                    // Plain name comparison reduced to -1, 0 or 1.
                    return object1.getName().compareTo(object2.getName()) > 0 ? 1 : object1.getName().compareTo(object2.getName()) < 0 ? -1 : 0;
                }
            });
            for (int i = 0; i < universities.size(); i++) {
                University u = universities.get(i);
                schools.add(u.getName());
            }
        }
        final CharSequence[] items = schools.toArray(new CharSequence[schools.size()]);
        builder.setTitle("Pick a city");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                university = universities.get(which);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SCHOOL_ID, university.getSchool_id());
                editor.apply();
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // The school id must be a decimal integer string, as parseInt throws
                // NumberFormatException otherwise.
                int shoolID = Integer.parseInt(university.getSchool_id());
                installation.put("schoolID", shoolID);
                installation.saveInBackground();
                updateID(shoolID);
                dialog.dismiss();
                firstPostStat();
                discountedRestaurants.clear();
                restaurantsBeforeSearch.clear();
                reload = true;
                // firstSort false lets the next list build pick sortMode from the first restaurant
                // again.
                activity.firstSort = false;
                application.refesh = true;
                onResume();
            }
        });
        if (builder != null) {
            builder.show();
        }
    }

    void updateID(int shoolID) {
        RegisterUserPushOperation registerUserPushOperation = new RegisterUserPushOperation(application, shoolID + "", this);
        if (Build.VERSION.SDK_INT >= 11)
            registerUserPushOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            registerUserPushOperation.execute();
    }

    void setupUniversities() {
        GetUniversitiesOperation registerUser = new GetUniversitiesOperation(application, this);
        if (Build.VERSION.SDK_INT >= 11) {
            registerUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerUser.execute();
        }
    }

    /**
     * Opened through this fragment with request code 8888; showLocationDialog sets the refresh
     * flags before calling this, so onResume reloads on return.
     */
    public void gotoLocationSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TRACK_DOWNLOAD, "2");
        editor.apply();
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(callGPSSettingIntent, 8888);
    }

    /**
     * Returns the stored device id, or an empty string when none is stored or the fragment has no
     * activity; it is the device_token in every analytics event.
     */
    public String getDeviceToken() {
        String token = "";
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            token = prefs.getString(DEVICE_ID, "");
        }
        return token;
    }

    // Haversine distance in miles
    private double calculateDistance(double longSt, double latSt, double longEn, double latEn) {
        double Radius = 6367;
        double dLat = (latEn - latSt) * Math.PI / 180;
        double dLon = (longEn - longSt) * Math.PI / 180;
        double lat1 = latSt * Math.PI / 180;
        double lat2 = latEn * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = Radius * c * 1000;
        double distance = d * 0.621371 / 1000;
        return distance;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates and discount polling stop while paused. onResume registers the
        // location updates again, and onStart restarts the polling.
        turnoffGPS();
        if (discountTimer != null) {
            discountTimer.stopUpdates();
        }
        // Clearing the text fires the search watcher, which restores the full list; the assignment
        // after it does the same for discountedRestaurants.
        if (!et_search_bar.getText().toString().equals("")) {
            et_search_bar.setText("");
            discountedRestaurants = new ArrayList<>(restaurantsBeforeSearch);
        }
    }

    /**
     * From API 19 the location mode setting decides; if it is missing, locationMode stays 0, which
     * equals LOCATION_MODE_OFF, so the result is false. Before API 19 any non-empty
     * allowed-providers string counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled;
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            return isEnabled;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
            return isEnabled;
        }
    }

    @Override
    public void onRegisterUserPushOperationSuccess(String result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_UPDATE_AWS, true);
        editor.apply();
    }

    @Override
    public void onRegisterUserPushOperationError(String message) {
    }

    @Override
    public void onRestaurantSearchSuccess(String queryId) {
        filterType = DataStore.getInstance().getSearchType() ? 0 : 1;
        lv_tastebud_listView.setVisibility(View.VISIBLE);
        getCoordinate();
    }

    @Override
    public void onRestaurantSearchError(String message) {
        hideProgress();
        if (message.equalsIgnoreCase(activity.getString(R.string.e_failed_no_internet))) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            tv_no_deals.setText("Bad Internet Connection. Please try again!");
        }

        lv_tastebud_listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        tv_no_deals.setVisibility(View.VISIBLE);
        bt_refresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOpenAWSPushSuccess() {
    }

    @Override
    public void onOpenAWSPushError() {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (previous == null) {
            if (coords != null) {
                previous = new double[] {coords[0], coords[1]};
            } else {
                previous = new double[] {30.2871184, -97.7417866};
            }
        }
        double d = calculateDistance(previous[1], previous[0], location.getLongitude(), location.getLatitude());
        if (d > 0.1) {
            previous[0] = location.getLatitude();
            previous[1] = location.getLongitude();
            // coords is replaced with the new fix.
            coords = new double[] {location.getLatitude(), location.getLongitude()};
            discountedRestaurants.clear();
            restaurantsBeforeSearch.clear();
            reload = true;
            application.refesh = true;
            getCity();
        }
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
    public void onGetUniversitiesSuccess(List<University> universities) {
        this.universities = new ArrayList<>();
        this.universities = universities;
        showSchools();
    }

    @Override
    public void onGetUniversitiesError(String message) {
        showSchools();
    }

    /**
     * Matches the stored and incoming lists by restaurant id only, so a changed percentage alone
     * does not count. Stored {A, B} against incoming {A, C} leaves B and C unmatched, giving true;
     * {A, B} against {B, A} gives false. A pending refresh flag also gives true and is cleared
     * here. It must run before discounts is replaced.
     */
    public boolean isRefreshed(List<Discount> l_discounts) {
        List<Discount> currentList = new ArrayList<>(discounts);
        List<Discount> oldList = new ArrayList<>(l_discounts);
        List<Discount> tmpCurrentList = new ArrayList<>(discounts);
        List<Discount> tmpOldList = new ArrayList<>(l_discounts);
        for (Discount oldDiscount : oldList) {
            for (Discount newDiscount : currentList) {
                if (newDiscount.getRestaurantId().equalsIgnoreCase(oldDiscount.getRestaurantId())) {
                    tmpCurrentList.remove(newDiscount);
                    tmpOldList.remove(oldDiscount);
                    break;
                }
            }
        }
        boolean refresh;
        if (tmpCurrentList.size() == 0 && tmpOldList.size() == 0) {
            refresh = false;
        } else {
            refresh = true;
        }
        if (activity.refresh_deal || application.refesh) {
            activity.refresh_deal = false;
            application.refesh = false;
            refresh = true;
        }
        return refresh;
    }

    @Override
    public void onGetDiscountsSuccess(List<Discount> listDiscounts, boolean deactive, String message) {
        boolean refresh = isRefreshed(listDiscounts);

        if (discountedRestaurants.size() == 0) {
            if (deactive) {
                progressBar.setVisibility(View.GONE);
                tv_no_deals.setText(message);
                tv_no_deals.setVisibility(View.VISIBLE);
                bt_refresh.setVisibility(View.VISIBLE);
                return;
            } else {
                progressBar.setVisibility(View.GONE);
                tv_no_deals.setText("We are sorry, there are no TasteBud deals available right now. Please check back on the TasteBud App soon.");
                tv_no_deals.setVisibility(View.VISIBLE);
                bt_refresh.setVisibility(View.VISIBLE);
            }
        }
        trackingDownload();
        discounts = listDiscounts;

        if (deactive) {
            progressBar.setVisibility(View.GONE);
            tv_no_deals.setText(message);
            tv_no_deals.setVisibility(View.VISIBLE);
            bt_refresh.setVisibility(View.VISIBLE);
        } else if (discounts.size() == 0) {
            progressBar.setVisibility(View.GONE);
            tv_no_deals.setText("We are sorry, there are no TasteBud deals available right now. Please check back on the TasteBud App soon.");
            tv_no_deals.setVisibility(View.VISIBLE);
            bt_refresh.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            tv_no_deals.setVisibility(View.GONE);
            bt_refresh.setVisibility(View.GONE);
            if (searchMode == 1) {
                setUpRestaurantsWhileSearching(discounts);
            } else {
                getDiscountedRestaurants(refresh);
            }
        }
    }

    @Override
    public void onGetDiscountsError(boolean deactive) {

    }

    /**
     * Posts only while the state is empty or 2. With location on it sets the state to 0 before
     * posting; with location off it posts only once a city was picked, and leaves the state for
     * onPostTrackDownloadSuccess to set.
     */
    public void trackingDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String track_download_key = prefs.getString(TRACK_DOWNLOAD, "");
        boolean updateKey = prefs.getBoolean(KEY_UPDATE_AWS, false);
        if (track_download_key.equalsIgnoreCase("") || track_download_key.equalsIgnoreCase("2"))
        {
            if (isLocationEnabled(activity)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(TRACK_DOWNLOAD, "0");
                editor.apply();
                postTrackDownload();
            } else {
                String school = prefs.getString(SCHOOL_ID, "");
                if (!school.equalsIgnoreCase("")) {
                    postTrackDownload();
                }
            }
        }
    }

    /**
     * Needs coords set. The app version is empty when the package lookup fails, and the city sent
     * is the derived one unless it is 000000, in which case the picked one is sent.
     */
    public void postTrackDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String app_version = "";
        if (pInfo != null) {
            app_version = pInfo.versionName;
        }

        String origin = prefs.getString("facebook_ad", "");

        String device_name = Build.MANUFACTURER + " " + Build.MODEL;
        final String device_token = prefs.getString(DEVICE_ID, "");
        String os_version = Build.VERSION.RELEASE;
        double lat = coords[0];
        double lon = coords[1];
        String schoolID = prefs.getString(SCHOOL_ID, "");
        String schoolID_LOC = prefs.getString(SCHOOL_ID_LOC, "");
        String deviceID = prefs.getString(DEVICE_ID, "");
        String UniversityId;

        if (schoolID_LOC.equalsIgnoreCase("000000"))
            UniversityId = schoolID;
        else
            UniversityId = schoolID_LOC;

        TrackDownloadOperation trackDownloadOperation = new TrackDownloadOperation(application, app_version, origin, device_name, UniversityId, os_version, lat, lon, deviceID);
        if (Build.VERSION.SDK_INT >= 11) {
            trackDownloadOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            trackDownloadOperation.execute();
        }
    }

    /**
     * Rebuilds only restaurantsBeforeSearch, copying each matched discount onto its cached
     * restaurant and recomputing the distance from coords, then sorts it by sortMode; the filtered
     * list on screen changes only when the search text does. It reads the discounts field, which
     * onGetDiscountsSuccess has just set to the same list as listDiscounts.
     */
    public void setUpRestaurantsWhileSearching(List<Discount> listDiscounts) {
        restaurantsBeforeSearch.clear();
        Restaurants restaurants = DataStore.getInstance().getRestaurants("Restaurants");
        ArrayList<Restaurant> list = restaurants.toArrayList();
        for (int i = 0; i < list.size(); i++) {
            Restaurant restaurant = list.get(i);
            for (int j = 0; j < discounts.size(); j++) {
                final Discount discount = discounts.get(j);
                if (restaurant.getRestaurant_id().equalsIgnoreCase(discount.getRestaurantId())) {
                    restaurant.setDistance(calculateDistance(coords[1], coords[0], restaurant.getLon(), restaurant.getLat()));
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
                    restaurantsBeforeSearch.add(restaurant);
                    break;
                }
            }
        }
        if (sortMode == 1) {
            Collections.sort(restaurantsBeforeSearch, new RecommendedComparator());
        } else if (sortMode == 2) {
            Collections.sort(restaurantsBeforeSearch, new DistanceComparator());
        } else if (sortMode == 3) {
            Collections.sort(restaurantsBeforeSearch, new DiscountComparator());
        }
    }

    /**
     * Asks for confirmation before refreshDeal runs.
     */
    public void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshDeal();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Emptying the list makes the next getDiscountedRestaurants rebuild it from the cache;
     * onResume is called directly to get there.
     */
    public void refreshDeal() {
        discountedRestaurants.clear();
        onResume();
    }


    /**
     * Ascending by ranking, so the lowest value comes first.
     */
    public class RecommendedComparator implements Comparator<Restaurant> {
        @Override
        public int compare(Restaurant restaurant1, Restaurant restaurant2) {
            return Double.compare(restaurant1.getRecommendedRanking(), restaurant2.getRecommendedRanking());
        }
    }

    public class DistanceComparator implements Comparator<Restaurant> {
        @Override
        public int compare(Restaurant p1, Restaurant p2) {
            return Double.compare(p1.getDistance(), p2.getDistance());
        }
    }

    /**
     * Arguments are swapped to sort descending: discounts 10 and 30 come out as 30, 10.
     */
    public class DiscountComparator implements Comparator<Restaurant> {
        @Override
        public int compare(Restaurant restaurant1, Restaurant restaurant2) {
            return Double.compare(restaurant2.getDiscount(), restaurant1.getDiscount());
        }
    }

    /**
     * Merge the latest discounts into the restaurant list and refresh the deal cells.
     */
    public void getDiscountedRestaurants(boolean refresh) {
        if (discountedRestaurants.size() == 0 || reload) {
            Restaurants restaurants = DataStore.getInstance().getRestaurants("Restaurants");
            ArrayList<Restaurant> list = restaurants.toArrayList();
            // Before the first sort of the session, the first cached restaurant's toggle picks
            // recommended (1) or distance (2); get(0) needs the cached list to be non-empty.
            if (!activity.firstSort) {
                Restaurant restaurant = list.get(0);
                if (restaurant.getToggle_new_search() == 1) {
                    sortMode = 1;
                } else {
                    sortMode = 2;
                }
            }
            discountedRestaurants.clear();
            for (int i = 0; i < list.size(); i++) {
                Restaurant restaurant = list.get(i);
                for (int j = 0; j < discounts.size(); j++) {
                    final Discount discount = discounts.get(j);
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
            // Both fields now refer to one list object until one of them is reassigned, which
            // initRestaurantsFragment does.
            restaurantsBeforeSearch = discountedRestaurants;
        } else {
            updatededRestaurants.clear();
            List<Restaurant> temp = new ArrayList<>(discountedRestaurants);
            discountedRestaurants.clear();
            range = 1;
            // The division is on ints before rounding: 40 discounts give 40 / 15 = 2, so two cells
            // animate per run; fewer than 15 keep range at 1.
            if (discounts.size() >= 15) {
                range = Math.round(discounts.size() / 15);
            }
            for (int i = 0; i < discounts.size(); i++) {
                final Discount discount = discounts.get(i);
                for (int j = 0; j < temp.size(); j++) {
                    Restaurant r = temp.get(j);
                    if (r.getRestaurant_id().equalsIgnoreCase(discount.getRestaurantId())) {
                        // The current percent is left as it was and only the next fields change,
                        // so updateCells can compare getDiscount with getNext_discount to decide
                        // whether to animate.
                        if (r.getDiscount() != discount.getPercent_discount() || r.getNum_punches_used() != discount.getNum_punches_used()) {
                            r.setNext_num_left(discount.getNum_left());
                            r.setNext_discount(discount.getPercent_discount());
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

        changeFilterIcon();
        // In effect the adapter is rebuilt only when refresh or reload is true; every path starts
        // the cell animation timer.
        if (refresh || reload) {
            initRestaurantsFragment(coords, true);
            startUpdateCell();
        } else {
            if (updatededRestaurants.size() > 0) {
                if (!refresh) {
                    startUpdateCell();
                } else {
                    initRestaurantsFragment(coords, true);
                    startUpdateCell();
                }
            } else {
                if (!refresh) {
                    startUpdateCell();
                } else {
                    initRestaurantsFragment(coords, true);
                    startUpdateCell();
                }
            }
        }

        if (!application.message_locked)
            getFocusMessage();

        /* SHOW INITIAL MESSAGE WELCOME */
        showWelcomeMessage();
    }

    /**
     * Builds the adapter from discountedRestaurants. With location off, coords becomes the mean
     * restaurant position: latitudes 30.0 and 30.2 give 30.1, and an empty list gives 0/0, which
     * is NaN. Distances are recomputed from coord, the list is sorted by sortMode, and on the
     * first build of the session sortMode is chosen from the first restaurant. It then fetches the
     * profile and any pending party's details.
     */
    public void initRestaurantsFragment(double[] coord, boolean get_coords) {
        setHasOptionsMenu(true);
        double r_lat = 0;
        double r_lon = 0;
        if (!isLocationEnabled(activity)) {
            for (Restaurant restaurant : discountedRestaurants) {
                r_lat += restaurant.getLat();
                r_lon += restaurant.getLon();
            }
            coords[1] = r_lon / discountedRestaurants.size();
            coords[0] = r_lat / discountedRestaurants.size();
        }

        restaurantArrayList = new ArrayList<>();
        // Every caller passes true, so restaurantArrayList is refilled each time; with false and
        // no reload it would stay empty.
        if (get_coords || reload) {
            reload = false;
            for (Restaurant restaurant : discountedRestaurants) {
                double restaurantLat = restaurant.getLat();
                double restautantLong = restaurant.getLon();
                restaurant.setDistance(calculateDistance(coord[1], coord[0], restautantLong, restaurantLat));
                restaurantArrayList.add(restaurant);
            }
        }

        if (sortMode == 1) {
            Collections.sort(restaurantArrayList, new RecommendedComparator());
        } else if (sortMode == 2) {
            Collections.sort(restaurantArrayList, new DistanceComparator());
        } else if (sortMode == 3) {
            Collections.sort(restaurantArrayList, new DiscountComparator());
        }

        // The first restaurant is read after the sort above, so the order from the earlier mode
        // decides the new mode.
        if (!activity.firstSort) {
            if (restaurantArrayList.size() > 0) {
                Restaurant restaurant = restaurantArrayList.get(0);
                if (restaurant.getToggle_new_search() == 1) {
                    sortMode = 1;
                } else {
                    sortMode = 2;
                }
                if (sortMode == 1) {
                    Collections.sort(restaurantArrayList, new RecommendedComparator());
                } else if (sortMode == 2) {
                    Collections.sort(restaurantArrayList, new DistanceComparator());
                } else if (sortMode == 3) {
                    Collections.sort(restaurantArrayList, new DiscountComparator());
                }
                // This snapshot is what the search box filters and restores.
                restaurantsBeforeSearch = new ArrayList<>(restaurantArrayList);
                activity.firstSort = true;
            }
        }

        ArrayList<Object> dealsMerchants;
        dealsMerchants = new ArrayList<>();
        discountedRestaurants = new ArrayList<>(restaurantArrayList);
        dealsMerchants.addAll(discountedRestaurants);
        discountedRestaurants = new ArrayList<>(restaurantArrayList);
        restaurantAdapter = new RestaurantArrayAdapter(activity, dealsMerchants, application, application.azulFonts.fontMultiplier);

        lv_tastebud_listView.setAdapter(restaurantAdapter);
        lv_tastebud_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a deal logs the click, records a click-through and shows the detail
                // screen for the restaurant stored as focused in DataStore.
                Object object = restaurantAdapter.getItem(position);
                if (object instanceof Restaurant) {
                    final Restaurant restaurant = (Restaurant) object;
                    {
                        if (!AzulApp.debug) {
                            Map<String, String> trackingParams = new HashMap<>();
                            trackingParams.put("Restaurant_ID", restaurant.getRestaurant_id());
                            trackingParams.put("device_token", getDeviceToken());
                            FlurryAgent.logEvent("Restaurant_List_Item_Click", trackingParams);
                        }
                    }

                    dismissKeyboard();
                    DataStore.getInstance().addFocusedRestaurant(restaurant, true);
                    updateClickThroughs(restaurant);
                    activity.showMoreInfoFragment();
                }
            }
        });

        lv_tastebud_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    dismissKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleDealPosition = firstVisibleItem;
                lastVisibleDealPosition = firstVisibleItem + visibleItemCount;
                updateDealViews(firstVisibleDealPosition, lastVisibleDealPosition);
            }
        });

        activity.setupIRate();
        activity.callRating();

        if (application.isLoggedIn()) {
            getProfile();
        }
        //Handle party and referral
        PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
        current_partyDeeplink = null;
        if (partyDeeplink != null) {
            current_partyDeeplink = partyDeeplink;
        }
        ReferralDeepLink referralDeeplink = DataStore.getInstance().getReferralDeeplink();
        // A pending party link takes precedence: the referral link is cleared and the party is
        // looked up, which leads to the invite dialog.
        if (partyDeeplink != null) {
            DataStore.getInstance().setReferralDeeplink(null);
            GetPartyInfoOperation getPartyInfoOperation = new GetPartyInfoOperation(application, partyDeeplink.getP_id(), this);
            if (Build.VERSION.SDK_INT >= 11) {
                getPartyInfoOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getPartyInfoOperation.execute();
            }
        }
    }

    /**
     * getLastVisiblePosition is inclusive, so one is added to match the exclusive end of
     * updateDealViews.
     */
    public void updateDealViewWithoutScrolling() {
        updateDealViews(lv_tastebud_listView.getFirstVisiblePosition(), lv_tastebud_listView.getLastVisiblePosition() + 1);
    }

    /**
     * Records one view stat per restaurant id in DataStore's shared list; restaurants already
     * recorded are skipped, so scrolling back and forth adds nothing. Signed-out views use user id
     * -69. Every item in the range must be a Restaurant, since each is cast.
     */
    public void updateDealViews(int start, int end) {
        List<MealPlanStats> dealViewList = DataStore.getInstance().getDeal_views();
        for (int i = start; i < end; i++) {
            Restaurant restaurant = (Restaurant) restaurantAdapter.getItem(i);
            boolean check = checkMealPlanStats(dealViewList, restaurant);
            if (!check) {
                String user_id;
                if (application.getCurrentUser() != null) {
                    User user = application.getCurrentUser();
                    user_id = "" + user.getUserId();
                } else {
                    user_id = "-69";
                }
                MealPlanStats mealPlanStats = new MealPlanStats(user_id, restaurant.getRestaurant_id(), restaurant.getLivePriceQuantumId(), restaurant.getDailyPriceQuantumId(), restaurant.getGroup_id(), 1, restaurant.getLabel(), String.valueOf(coords[1]), String.valueOf(coords[0]));
                DataStore.getInstance().getDeal_views().add(mealPlanStats);
            }
        }
    }

    /**
     * Linear search by restaurant id, ignoring case.
     */
    public boolean checkMealPlanStats(List<MealPlanStats> dealViewList, Restaurant restaurant) {
        boolean found = false;
        for (int j = 0; j < dealViewList.size(); j++) {
            MealPlanStats mealPlanStats = dealViewList.get(j);
            if (mealPlanStats.getRestaurantId().equalsIgnoreCase(restaurant.getRestaurant_id())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the index of the first stat for the restaurant, or 88888888 as the not-found marker.
     */
    public int checkClickThroughStats(List<MealPlanStats> dealViewList, Restaurant restaurant) {
        int found = 88888888;
        for (int j = 0; j < dealViewList.size(); j++) {
            MealPlanStats mealPlanStats = dealViewList.get(j);
            if (mealPlanStats.getRestaurantId().equalsIgnoreCase(restaurant.getRestaurant_id())) {
                found = j;
                break;
            }
        }
        return found;
    }

    /**
     * A first click adds a stat with count 1 to the list DataStore returned; later clicks raise
     * the stored count by one and write the list back through updateClick_thoughs.
     */
    public void updateClickThroughs(Restaurant restaurant) {
        List<MealPlanStats> clickThoughsList = DataStore.getInstance().getClick_thoughs();
        int found = checkClickThroughStats(clickThoughsList, restaurant);
        if (found == 88888888) {
            String user_id;
            if (application.getCurrentUser() != null) {
                User user = application.getCurrentUser();
                user_id = "" + user.getUserId();
            } else {
                user_id = "-69";
            }
            MealPlanStats mealPlanStats = new MealPlanStats(user_id, restaurant.getRestaurant_id(), restaurant.getLivePriceQuantumId(), restaurant.getDailyPriceQuantumId(), restaurant.getGroup_id(), 1, restaurant.getLabel(), String.valueOf(coords[1]), String.valueOf(coords[0]));
            clickThoughsList.add(mealPlanStats);
        } else {
            MealPlanStats mealPlanStats = clickThoughsList.get(found);
            int newCount = mealPlanStats.getCount() + 1;
            mealPlanStats.setcount(newCount);
            clickThoughsList.set(found, mealPlanStats);
            DataStore.getInstance().updateClick_thoughs(clickThoughsList);
        }
    }

    /**
     * Loads the signed-in user; onGetUserSuccess refreshes the credit label and then fetches
     * messages.
     */
    public void getProfile() {
        GetUserOperation getUserOperation;
        getUserOperation = new GetUserOperation(application, "", this);
        if (Build.VERSION.SDK_INT >= 11) {
            getUserOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getUserOperation.execute();
        }
    }

    public void goingBackToOffers() {
    }

    /**
     * Hides the keyboard through both InputMethodManager calls using the focused view's window
     * token, then sets the window's soft input state to hidden so it stays hidden when the window
     * next gains focus.
     */
    public void dismissKeyboard() {
        // Check if any view is in focus
        View view = activity.getCurrentFocus();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    inputManager.hideSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onUserUpdateSuccess() {

    }

    @Override
    public void onUserUpdateError() {

    }

    @Override
    public void onUpdateReadMessageSuccess() {

    }

    @Override
    public void onUpdateReadMessageError(String message) {

    }

    @Override
    public void onGetPwrRestaurantSuccess(Restaurant restaurant) {
        DataStore.getInstance().setPwr_deal("");
        DataStore.getInstance().addFocusedRestaurant(restaurant, true);
        activity.showMoreInfoFragment();
    }

    @Override
    public void onGetPwrRestaurantError(String message) {
        DataStore.getInstance().setPwr_deal("");
    }


    /*
     * Update Cells Timer
     */

    public void startUpdateCell() {
        if (updateCellTimer == null) {
            updateCellTimer = new UpdateCellTimer(new Runnable() {
                @Override
                public void run() {
                    updateCells();
                }
            });
            updateCellTimer.startUpdates();
        } else {
            updateCellTimer.startUpdates();
        }
    }

    /**
     * An empty queue just stops the timer. Otherwise it takes range restaurants at random, or one
     * when fewer than range are queued, removes them from the queue and animates those whose
     * current and next discount differ; the timer is stopped after that batch. With range 2 and 5
     * queued, two are taken and three remain.
     */
    public void updateCells() {
        if (updatededRestaurants.size() == 0) {
            updateCellTimer.stopUpdates();
        } else {
            if (updatededRestaurants.size() < range) {
                int index = randomNumber(updatededRestaurants.size());
                Restaurant r = updatededRestaurants.get(index);
                updatededRestaurants.remove(index);
                if (r.getDiscount() != r.getNext_discount()) {
                    animationCell(r);
                }
            } else {
                for (int n = 0; n < range; n++) {
                    int index = randomNumber(updatededRestaurants.size());
                    Restaurant r = updatededRestaurants.get(index);
                    updatededRestaurants.remove(index);
                    if (r.getDiscount() != r.getNext_discount()) {
                        animationCell(r);
                    }
                }
            }
            updateCellTimer.stopUpdates();
        }
    }

    /**
     * Finds the restaurant by id in the shown list, flags it for animation and notifies the
     * adapter; 999999 marks not found, in which case nothing changes. When the list view has no
     * adapter yet, one is built from restaurantArrayList instead.
     */
    public void animationCell(Restaurant r) {
        int index = 999999;
        for (int i = 0; i < discountedRestaurants.size(); i++) {
            Restaurant restaurant = discountedRestaurants.get(i);
            if (restaurant.getRestaurant_id().equalsIgnoreCase(r.getRestaurant_id())) {
                index = i;
                break;
            }
        }
        if (index != 999999) {
            r.setAnimateBidUpdate(true);
            discountedRestaurants.set(index, r);
            if (lv_tastebud_listView != null) {
                ArrayAdapter<Restaurant> arrayAdapter = (ArrayAdapter<Restaurant>) lv_tastebud_listView.getAdapter();
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                } else {
                    ArrayList<Object> dealsMerchants;
                    dealsMerchants = new ArrayList<>();
                    discountedRestaurants = new ArrayList<>(restaurantArrayList);
                    dealsMerchants.addAll(discountedRestaurants);
                    discountedRestaurants = new ArrayList<>(restaurantArrayList);
                    restaurantAdapter = new RestaurantArrayAdapter(activity, dealsMerchants, application, application.azulFonts.fontMultiplier);
                    lv_tastebud_listView.setAdapter(restaurantAdapter);
                }
            }
        }
    }

    /**
     * Returns a value from 0 to max - 1; max must be positive, which updateCells ensures by
     * checking the queue size first.
     */
    public int randomNumber(int max) {
        Random r = new Random();
        int number = r.nextInt(max - 0) + 0;
        return number;
    }


    /* Show Welcome Message */

    public void showWelcomeMessage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean download = prefs.getBoolean(KEY_FIRST_DOWNLOAD, false);
        if (!download) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_DOWNLOAD, true);
            editor.putBoolean(KEY_FIRST_PARTY_FEATURE, true);
            editor.apply();
            com.lanmeno.android.pojos.Message m = new com.lanmeno.android.pojos.Message("Let's Eat", "Welcome to TasteBud!", "Save up to 50% off meals at restaurants, and earn your cash back directly on linked credit cards!", 0);

            DataStore.getInstance().addFocusedMessage(m, false);
            com.lanmeno.android.pojos.Message fMsg = DataStore.getInstance().getFocusedMessage();
            if (fMsg != null) {
                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", (String) getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                float[] location = {1f, 55f, 20f, 120f, 3f};
                intent.putExtra("array", location);
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                application.refesh = false;
                startActivityForResult(intent, 126);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
            }
        } else {
            boolean firstPartyLaunch = prefs.getBoolean(KEY_FIRST_PARTY_FEATURE, false);
            if (!firstPartyLaunch) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_FIRST_DOWNLOAD, true);
                editor.putBoolean(KEY_FIRST_PARTY_FEATURE, true);
                editor.apply();
                com.lanmeno.android.pojos.Message m = new com.lanmeno.android.pojos.Message("OK", "Introducing TasteBud Party", "Invite friends to join you for a meal! The more friends who join your Party, the higher the discount the entire party gets!", 0);

                DataStore.getInstance().addFocusedMessage(m, false);
                com.lanmeno.android.pojos.Message fMsg = DataStore.getInstance().getFocusedMessage();
                if (fMsg != null) {
                    Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                    intent.putExtra("string", (String) getActivity().getResources().getString(R.string.tutorial_text_3));
                    intent.putExtra("position", 80);
                    float[] location = {1f, 55f, 20f, 120f, 3f};
                    intent.putExtra("array", location);
                    intent.putExtra("prompt", "Tap Anywhere to Continue");
                    application.refesh = false;
                    startActivityForResult(intent, 126);
                    activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
                }
            }
        }
    }

    public void getFocusMessage() {
        // Started through the fragment, unlike onGetMessagesSuccess which starts from the
        // activity; it runs after each list build unless message_locked is set.
        com.lanmeno.android.pojos.Message fMsg = DataStore.getInstance().getFocusedMessage();
        if (getFragmentManager() != null) {
            Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);

            // This only fires when the fragment in content_frame is this offers screen.
            // Message type 0 uses request code 0, any other type 124.
            if (currentFrag != null && currentFrag instanceof TasteBudDealsFragment && fMsg != null) {
                Intent intent = new Intent(getActivity(), G5G5TutorialActivity.class);
                intent.putExtra("string", (String) getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                float[] location = {1f, 55f, 20f, 120f, 3f};
                intent.putExtra("array", location);
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                if (fMsg.getMessage_type() == 0) {
                    startActivityForResult(intent,0);
                } else {
                    startActivityForResult(intent,124);
                }
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
            }
        }
    }
}
