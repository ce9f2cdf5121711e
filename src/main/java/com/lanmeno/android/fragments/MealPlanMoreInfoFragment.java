/*
 * Shows the detail screen for the restaurant that DataStore holds as focused, and lets the user
 * lock its discount. Each time the fragment starts, initFragment binds the views, fills them from
 * that restaurant and wires the call, directions and menu actions. For a logged-in user it also
 * fetches reservations, and those callbacks set the reserve button's state and may start a
 * countdown to an active reservation's expiry. Pressing the button runs reserveDeal, which either
 * sends the user to sign up or sign in, or starts a reservation request. That request's callbacks
 * lead to a congratulation, the transactions screen or the Visa screen. The allowed flag and the
 * button's enabled state block repeat requests until a callback or branch resets them, and
 * once-only flags in the default SharedPreferences gate first-time popups and screens.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.GetReservationsOperation;
import com.lanmeno.android.asyncTasks.MakeReservationOperation;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFonts;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.ImageUtils;
import com.lanmeno.android.util.QuickActionReserve;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MealPlanMoreInfoFragment extends AzulFragment
        implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, MakeReservationOperation.OnPostReserveListener, GetReservationsOperation.OnGetReservationsListener {


    /**
     * Each of these three keys is a separate once-only flag in the default SharedPreferences: it
     * is written true the first time its popup or screen is shown, so later visits skip it, even
     * across fragment instances.
     */
    private final static String KEY_FIRST_RESERVE_POPUP = "com.lanmeno.1st_reserve_popup.shown";
    private final static String KEY_FIRST_RESERVATION_POPUP = "com.lanmeno.1st_reservation_popup.shown";
    private final static String KEY_FIRST_RESERVE = "com.lanmeno.1st_reserve.shown";
    private static final String TAG = MealPlanMoreInfoFragment.class.getSimpleName();
    /**
     * Preference key whose stored string getDeviceToken reads and sends with every analytics
     * event.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    public SliderLayout sliderLayout;
    public CountDownTimer countDownTimer;
    /**
     * Set true by gotoToVisa and reset in onCreateOptionsMenu when this fragment is the one in
     * content_frame; while true, onOptionsItemSelected does not share.
     */
    public boolean reload;
    private ImageView iv_moreinfo_image,badges_drinks;
    private TextView merchantName, tv_openTime, tv_description, tv_fine_print, tv_visible_address;
    private TextView discount1, discount2, num2;
    private Button bt_reserve;
    private Restaurant restaurant;
    private List<Reservation> reservationList;
    private LinearLayout ll_call_1, ll_directions_1;
    private LinearLayout ll_call_2, ll_directions_2, ll_discount, ll_discount_number, ll_menu_2 ;
    private LinearLayout ll_actions_1, ll_actions_2;
    private TextView tv_call, tv_directions, tv_menu;
    private TextView tv_call_2, tv_directions_2;
    /**
     * The unexpired reservation for this restaurant found by onGetReservationsSuccess;
     * updateButton reads its expiration time, so it must be set before that call.
     */
    private Reservation reservation;
    /**
     * The share item captured in onCreateOptionsMenu, so gotoToVisa can retitle it; it is only
     * non-null once the options menu has been built.
     */
    private MenuItem menuItem;
    /**
     * Gate against double reservations: the click handler clears it before reserveDeal, and each
     * outcome path (error, second-or-later success, logged-out or missing-user branch, result code
     * 124) sets it back.
     */
    private boolean allowed = true;
    /**
     * Records that showPopup displayed the first-reserve popup during this instance;
     * onGetReservationsError checks it before trying again.
     */
    private boolean show = false;
    private QuickActionReserve quickAction;
    public ScrollView scrollView2;

    /**
     * Empty public constructor, as the platform needs one to recreate a fragment.
     */
    public MealPlanMoreInfoFragment() {

    }

    @Override
    public void onPostReserveSuccess(String statusMessage, boolean show, String error) {

        // Runs when MakeReservationOperation succeeds; the progress shown in reserveDeal is
        // dismissed first.
        hideProgress();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean first_reservation_dialog_shown = prefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false);
        // The first successful reservation ever goes to the congratulation flow and leaves the
        // button disabled and allowed false; every later one re-enables the button and opens the
        // transactions screen.
        if (!first_reservation_dialog_shown) {
            //this is the popup for the first reservation
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_RESERVATION_POPUP, true);
            editor.apply();
            activity.congrats();
        } else {
            bt_reserve.setEnabled(true);
            allowed = true;
            activity.showMyTransactionsFragment();
        }
        // This is the callback's show parameter, which hides the field of the same name; when true
        // the error text is shown as a toast even though the reservation succeeded.
        if (show) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPostReserveError(String error) {
        hideProgress();
        bt_reserve.setEnabled(true);
        allowed = true;
        // Codes 401, 404 and 405 lock the app and redirect to the Visa screen, 403 gets a fixed
        // max-reservations message, and any other string is shown verbatim.
        if (error.equalsIgnoreCase("401") | error.equalsIgnoreCase("404") | error.equalsIgnoreCase("405")) {
            application.setLocked(true);
            gotoToVisa();
        } else if (error.equalsIgnoreCase("403")) {  //Max_reservation

            Toast.makeText(activity, "You've reached the maximum number of reservations!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the fragment for reload and retitles the share item so that later menu taps don't
     * share, then pushes a VisaExpressFragment onto the back stack.
     */
    public void gotoToVisa() {
        menuItem.setTitle("Reload");
        reload = true;
        activity.addFragment(VisaExpressFragment.newInstance(true, 0), true);
    }

    public void updateButton() {

        Date date = new Date(System.currentTimeMillis());
        // Seconds until expiry, each timestamp truncated to whole seconds before subtracting, e.g.
        // expiry at 100,900 ms and now at 10,200 ms gives 100 - 10 = 90 s, so the timer runs
        // 90,000 ms.
        int diff = (int) (reservation.getExpiration_time().getTime() / 1000 - date.getTime() / 1000);
        int ticks = diff * 1000;
        bt_reserve.setEnabled(false);

        // Ticks once per second; each tick rewrites the button as a grey, disabled countdown with
        // the current discount, which also overrides any label set after this call.
        countDownTimer = new CountDownTimer(ticks, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into zero-padded minutes and seconds, e.g. 89,500 ms
                // gives total_sec 89, min 1, sec 29, shown as "01:29 left! | 25 % off" for a 25
                // discount, since "%.00f " prints no decimals plus a space.
                int total_sec = (int) (millisUntilFinished / 1000);
                int sec = total_sec % 60;
                int min = total_sec / 60;

                String sec_s = "" + sec, min_s = "" + min;
                if (min < 10) min_s = "0" + min;
                if (sec < 10) sec_s = "0" + sec_s;

                bt_reserve.setEnabled(false);
                bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.gray_text));
                bt_reserve.setText(min_s + ":" + sec_s + " left! | " + String.format("%.00f ", getDiscount(restaurant)) + "% off");
            }

            @Override
            public void onFinish() {
                // On expiry the button stays disabled and shows "Expired!"; it is enabled again
                // only by a later reservations fetch or a callback.
                bt_reserve.setEnabled(false);
                bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.gray_text));
                bt_reserve.setText("Expired!");

            }
        };
        countDownTimer.start();
    }

    public void back() {
        activity.backToStack();
    }

    /**
     * Returns the discount to display: the raw restaurant discount only for a logged-in current
     * user whose has_meal_plan is non-zero; in every other case the discount is scaled by
     * multiplier/100, e.g. discount 20 with multiplier 150 gives 30.0, and multiplier 0 gives 0.
     */
    public double getDiscount(Restaurant restaurant) {
        double multiplier_discount;
        if (application.isLoggedIn()) {
            if (application.getCurrentUser() != null) {
                if (application.getCurrentUser().getHas_meal_plan() == 0) {
                    multiplier_discount = (double) restaurant.getDiscount() * restaurant.getMultiplier() / 100;
                } else {
                    multiplier_discount = (double) restaurant.getDiscount();
                }
            } else {
                multiplier_discount = (double) restaurant.getDiscount() * restaurant.getMultiplier() / 100;
            }
        } else {
            multiplier_discount = (double) restaurant.getDiscount() * restaurant.getMultiplier() / 100;
        }

        return multiplier_discount;
    }

    public void showPopup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);


        // Shows the reserve hint at most once per install, anchored to bt_reserve, so the button
        // must already be laid out; initFragment's layout listener and the reservation callbacks
        // are the callers.
        boolean first_reserve_dialog_shown = prefs.getBoolean(KEY_FIRST_RESERVE_POPUP, false);
        if (!first_reserve_dialog_shown) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_RESERVE_POPUP, true);
            editor.apply();

            String text = "Locked-in discounts are good for 60 minutes. You\u2019re not being charged to lock discounts.";
            ActionItem nextItem = new ActionItem(1, text, getResources().getDrawable(R.drawable.menu_down_arrow), true, Gravity.CENTER);
            quickAction = new QuickActionReserve(activity.getApplicationContext(), 1);
            quickAction.addActionItem(nextItem);
            quickAction.show(bt_reserve);

            show = true;
        }
    }

    @Override
    public void onGetReservationsSuccess(List<Reservation> reservationsList, List<Transaction> transactionsList) {
        // Replaces the fragment's list with the fetched reservations; the progress is hidden
        // before the button is updated.
        reservationList = reservationsList;
        hideProgress();

        if (reservationsList.size() != 0) {

            // Finds the first reservation for the focused restaurant by a case-insensitive id
            // match and stops there. If it is unexpired, its countdown starts, and when multiplier
            // is 0 the discount layout shows the reservation's own percent. Expired or not, the
            // restaurant's discount becomes the reservation's percent, which getDiscount then
            // uses.
            for (int i = 0; i < reservationsList.size(); i++) {
                Reservation res = reservationsList.get(i);

                if (res.getRestaurant_id().equalsIgnoreCase(restaurant.getRestaurant_id())) {
                    if (!res.getExpired()) {
                        reservation = res;
                        bt_reserve.setEnabled(false);
                        bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.gray_text));
                        if (restaurant.getMultiplier() == 0) {
                            ll_discount.setVisibility(View.VISIBLE);
                            ll_discount_number.setVisibility(View.GONE);
                            discount1.setText(String.format("%.00f ", res.getDiscount_percent()) + "% off");
                        }
                        updateButton();
                    }

                    restaurant.setDiscount(res.getDiscount_percent());
                    break;
                }
            }

            // Runs whether or not a match was found, so the button is enabled and labelled "Lock
            // Offer" here. When a countdown was started above, its ticks disable and relabel the
            // button again each second.
            bt_reserve.setEnabled(true);
            bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.meal_plan_green));
            bt_reserve.setText("Lock Offer | " + String.format("%.00f ", getDiscount(restaurant)) + "% off");
            showPopup();
        } else {
            bt_reserve.setEnabled(true);
            bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.meal_plan_green));
            bt_reserve.setText("Lock Offer | " + String.format("%.00f ", getDiscount(restaurant)) + "% off");
            showPopup();
        }
    }

    @Override
    public void onGetReservationsError(String error) {

        // On a failed fetch the button is enabled and coloured but keeps the text set earlier, and
        // the hint popup is tried only if this instance has not shown it.
        hideProgress();
        bt_reserve.setEnabled(true);
        bt_reserve.setBackgroundColor(activity.getResources().getColor(R.color.meal_plan_green));
        if (!show)
            showPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets a flag on the application object before inflating; the layout is not attached to
        // container here, as the fragment manager adds it.
        application.fromMoreInfo = true;
        return inflater.inflate(R.layout.fragment_meal_plan_more_info, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the whole screen on every start, so views are looked up again and reservations
        // refetched each time the fragment comes back to the foreground.
        setHasOptionsMenu(true);
        initFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the dropdown item on this screen and keeps the share item visible, saving it in
        // menuItem.
        menu.findItem(R.id.dropdown).setVisible(false);

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        // Clears the reload mark once this fragment is the current one in content_frame, so
        // sharing works again after returning from the Visa screen.
        if (currentFrag instanceof MealPlanMoreInfoFragment) {
            reload = false;
        }
        menuItem = menu.findItem(R.id.mi_main_share).setVisible(true);
        // The drinks item is shown only when a restaurant is loaded and its serves_alcohol value
        // is non-zero.
        if (restaurant != null) {
            if (restaurant.getServes_alcohol() == 0) {
                menu.findItem(R.id.mi_main_drinks).setVisible(false);
            } else {
                menu.findItem(R.id.mi_main_drinks).setVisible(true);
            }
        } else {
            menu.findItem(R.id.mi_main_drinks).setVisible(false);
        }
    }


    public void initFragment() {

        // Reads the focused restaurant from the shared DataStore; every later step dereferences
        // it, so it must be set before this fragment starts.
        restaurant = DataStore.getInstance().getFocusedRestaurant();
        reservationList = new ArrayList<>();

        View view = getView();
        iv_moreinfo_image = (ImageView) view.findViewById(R.id.iv_moreinfo_image);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screen_w = dm.widthPixels;
        int screen_h = dm.heightPixels;

        // The header image takes the full screen width and 33.5% of its height, e.g. a
        // 1920-pixel-high screen gives (int) 643.2 = 643 pixels.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(screen_w, (int) (screen_h * 33.5 / 100));
        iv_moreinfo_image.setLayoutParams(parms);

        tv_openTime = (TextView) view.findViewById(R.id.tv_openTime);
        badges_drinks = (ImageView) view.findViewById(R.id.badges_drinks);

        ll_discount = (LinearLayout) view.findViewById(R.id.ll_discount);
        ll_discount_number = (LinearLayout) view.findViewById(R.id.ll_discount_number);
        num2 = (TextView) view.findViewById(R.id.num2);
        discount1 = (TextView) view.findViewById(R.id.disount1);
        discount2 = (TextView) view.findViewById(R.id.disount2);
        merchantName = (TextView) view.findViewById(R.id.tv_moreinfo_merchant);

        tv_call = (TextView) view.findViewById(R.id.tv_call);
        tv_directions = (TextView) view.findViewById(R.id.tv_directions);

        tv_call_2 = (TextView) view.findViewById(R.id.tv_call_2);
        tv_directions_2 = (TextView) view.findViewById(R.id.tv_directions_2);
        tv_menu = (TextView) view.findViewById(R.id.tv_menu_2);

        tv_description = (TextView) view.findViewById(R.id.tv_description);
        tv_fine_print = (TextView) view.findViewById(R.id.tv_fine_print);
        tv_visible_address = (TextView) view.findViewById(R.id.tv_visible_address);

        bt_reserve = (Button) view.findViewById(R.id.bt_reserve);
        // The button stays disabled until either the reservations callback or the logged-out
        // branch below enables it.
        bt_reserve.setEnabled(false);

        setFonts();

        ImageUtils.displayHighResRestaurantImage(iv_moreinfo_image, restaurant);
        merchantName.setText(restaurant.getName());
        tv_visible_address.setText(restaurant.getVisible_address());
        tv_openTime.setText("Open Today " + restaurant.getOpen_time() + " - " + restaurant.getClosed_time());

        if (restaurant.getServes_alcohol() == 0) {
            badges_drinks.setVisibility(View.GONE);
        } else {
            badges_drinks.setVisibility(View.VISIBLE);
        }

        tv_description.setText(restaurant.getRestaurantDescription());
        tv_fine_print.setText(restaurant.getFineprint());

        ll_call_1 = (LinearLayout) view.findViewById(R.id.ll_call);
        ll_call_1 = (LinearLayout) view.findViewById(R.id.ll_call);
        ll_directions_1 = (LinearLayout) view.findViewById(R.id.ll_directions);

        ll_call_2 = (LinearLayout) view.findViewById(R.id.ll_call_2);
        ll_actions_1 = (LinearLayout) view.findViewById(R.id.ll_actions_1);
        ll_actions_2 = (LinearLayout) view.findViewById(R.id.ll_actions_2);
        ll_directions_2 = (LinearLayout) view.findViewById(R.id.ll_directions_2);
        ll_menu_2 = (LinearLayout) view.findViewById(R.id.ll_menu_2);

        scrollView2 = (ScrollView) view.findViewById(R.id.scrollView2);
        sliderLayout = (SliderLayout) view.findViewById(R.id.slider);

        // A count of 1 to 5 remaining selects the numbered layout with "N left!"; zero, negatives
        // and 6 or more select the plain discount layout.
        if (restaurant.getNum_left() < 6 && restaurant.getNum_left() > 0) {
            ll_discount.setVisibility(View.GONE);
            ll_discount_number.setVisibility(View.VISIBLE);
            num2.setText(restaurant.getNum_left() + " left!");
            discount2.setText(restaurant.getVisible_address());
        } else {
            ll_discount.setVisibility(View.VISIBLE);
            ll_discount_number.setVisibility(View.GONE);
            discount1.setText(restaurant.getVisible_address());
        }
        // Hidden after the branch above, whatever it chose.
        num2.setVisibility(View.GONE);
        // The allowed check plus immediate disabling keep a quick double tap from starting two
        // reservations; any open hint popup is dismissed first.
        bt_reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickAction != null)
                    quickAction.dismiss();
                if (allowed) {
                    allowed = false;
                    bt_reserve.setEnabled(false);
                    reserveDeal();
                }
            }
        });
        discount1.setVisibility(View.GONE);
        discount2.setVisibility(View.GONE);

        badges_drinks.setVisibility(View.GONE);
        // Each of the two action rows has its own call and directions views, and both route to the
        // same call() and directions() methods.
        ll_call_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();

            }
        });
        ll_directions_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directions();

            }
        });
        ll_call_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        ll_directions_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directions();
            }
        });
        ll_menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickAction != null)
                    quickAction.dismiss();

                // Analytics events are skipped when AzulApp.debug is set; with no current user a
                // fixed user id string is sent in place of a real one.
                if (!AzulApp.debug) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    if (application.getCurrentUser() == null)
                        flurryParams.put("User_ID", "-678");
                    else
                        flurryParams.put("User_ID", application.getCurrentUser().getUserId() + "");
                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Deal_website_click", flurryParams);
                }

                menuClick();

            }
        });

        // Only a logged-in user has reservations to check; otherwise the button is enabled right
        // away with the computed discount.
        if (application.isLoggedIn()) {
            GetReservationsOperation getReservationsOperation = new GetReservationsOperation(application, this);
            getReservationsOperation.execute();
        } else {
            bt_reserve.setEnabled(true);
            bt_reserve.setText("Lock Offer | " + String.format("%.00f ", getDiscount(restaurant)) + "% off");
        }

        ViewTreeObserver vto = bt_reserve.getViewTreeObserver();
        // Removes itself on the first layout pass so the popup is tried exactly once per
        // initFragment call, after bt_reserve has a size to anchor to.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                bt_reserve.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                showPopup();
            }
        });
        String web = restaurant.getWebsite().toString();
        // A website of "" or "XXX" (case-insensitive) selects the first action row; any other
        // value selects the second row, which holds the menu action.
        if (web.equalsIgnoreCase("") || web.equalsIgnoreCase("XXX")) {
            ll_actions_1.setVisibility(View.VISIBLE);
            ll_actions_2.setVisibility(View.GONE);
        } else {
            ll_actions_2.setVisibility(View.VISIBLE);
            ll_actions_1.setVisibility(View.GONE);
        }

        List<String> pictures = restaurant.getPictures();
        // Auto-cycling is stopped and existing slides removed before adding one slide per picture
        // URL, so repeated onStart calls do not pile up duplicate slides.
        sliderLayout.stopAutoCycle();
        sliderLayout.removeAllSliders();

        for (int i = 0; i < pictures.size(); i++) {

            DefaultSliderView textSliderView = new DefaultSliderView(activity);
            textSliderView.image(pictures.get(i));
            sliderLayout.addSlider(textSliderView);
        }
    }

    /**
     * Returns the stored device id, or an empty string when there is no activity or nothing is
     * stored under DEVICE_ID.
     */
    public String getDeviceToken() {
        String deviceID = "";
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            deviceID = prefs.getString(DEVICE_ID, "");
        }
        return deviceID;
    }

    void call() {
        if (quickAction != null)
            quickAction.dismiss();

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            if (application.getCurrentUser() == null)
                flurryParams.put("User_ID", "-678");
            else
                flurryParams.put("User_ID", application.getCurrentUser().getUserId() + "");
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Deal_call_click", flurryParams);
        }

        // ACTION_DIAL opens the dialer with the restaurant's number filled in; it does not place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + restaurant.getPhoneNumber()));
        activity.startActivity(intent);

    }

    void directions() {
        if (quickAction != null)
            quickAction.dismiss();

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            if (application.getCurrentUser() == null)
                flurryParams.put("User_ID", "-678");
            else
                flurryParams.put("User_ID", application.getCurrentUser().getUserId() + "");
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Deal_maps_click", flurryParams);
        }

        // Builds a directions URL with the restaurant's lat,lon as destination and targets the
        // Maps app component explicitly, so the system does not offer a chooser.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?"
                        + "daddr=" + restaurant.getLat() + "," + restaurant.getLon()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Set the ComponentName
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        startActivity(intent);

    }

    void menuClick() {

        // Pushes the menu screen onto the back stack.
        activity.addFragment(MenuFragment.newInstance(true), true);
    }


    /**
     * Jumps straight to the congratulation flow without making a reservation.
     */
    public void reserveDeal1() {
        activity.congrats();

    }

    public void reserveDeal() {
        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            if (application.getCurrentUser() == null)
                flurryParams.put("User_ID", "-678");
            else
                flurryParams.put("User_ID", application.getCurrentUser().getUserId() + "");
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Deal_reserve_click", flurryParams);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A logged-out user is sent to the card sign-up screen the first time and to sign-in
        // afterwards; the gate and button are reset so the user can try again after logging in.
        if (!application.isLoggedIn()) {
            application.setLocked(true);
            allowed = true;
            bt_reserve.setEnabled(true);
            boolean first_reserve_dialog_shown = prefs.getBoolean(KEY_FIRST_RESERVE, false);
            if (!first_reserve_dialog_shown) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_FIRST_RESERVE, true);
                editor.apply();
                activity.showSimpleSignUpForCardFragment();
            } else {
                activity.showSimpleSignInFragment();
            }
        } else {
            // The request sends the restaurant's ids, its duration and the user's has_meal_plan as
            // strings; the result arrives in onPostReserveSuccess or onPostReserveError, which
            // hide the progress.
            if (application.getCurrentUser() != null) {
                showProgress();

                MakeReservationOperation makeReservationOperation =
                        new MakeReservationOperation(application, restaurant.getRestaurant_id(), restaurant.getDiscount_id(), restaurant.getLivePriceQuantumId(), restaurant.getDuration() + "", application.getCurrentUser().getHas_meal_plan() + "", restaurant.getVisa_offer_id(), this);
                makeReservationOperation.execute();
            } else {
                // Logged in but with no current user loaded, nothing is sent and the gate is
                // simply reopened.
                allowed = true;
                bt_reserve.setEnabled(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops slide auto-cycling and dismisses any open hint popup when the fragment leaves the
        // screen.
        sliderLayout.stopAutoCycle();
        if (quickAction != null)
            quickAction.dismiss();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item tap comes here and shares the restaurant unless reload is set; returning
        // false leaves the event to other handlers too.
        if (!reload) {
            activity.shareMoreInfoMealPlan(restaurant);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 124 reopens the reserve gate and opens the transactions screen; any
        // other result is ignored.
        if (resultCode == 124) {
            bt_reserve.setEnabled(true);
            allowed = true;
            activity.showMyTransactionsFragment();
        }
    }

    @Override
    public void onSliderClick(BaseSliderView baseSliderView) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Turns on the my-location layer, centres the camera on the restaurant at zoom 18 and adds a
     * titled marker there.
     */
    private void setUpMap(GoogleMap googleMap) {
        googleMap.setMyLocationEnabled(true);

        LocationManager locationManager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        LatLng nMarker = new LatLng(restaurant.getLat(), restaurant.getLon());//initialzes new lat lang
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(nMarker));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(18));

        MarkerOptions options = new MarkerOptions();
        options.position(nMarker);
        options.title(restaurant.getName());
        googleMap.addMarker(options);
        // Tapping the marker opens a Maps directions URL for the restaurant; returning true
        // consumes the tap so the map's default marker behaviour does not run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/?"
                                + "daddr=" + restaurant.getLat() + "," + restaurant.getLon()));
                startActivity(intent);
                return true;
            }
        });

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void setFonts() {
        merchantName.setTypeface(application.azulFonts.avenirMedium);
        tv_openTime.setTypeface(application.azulFonts.avenirMedium);
        tv_visible_address.setTypeface(application.azulFonts.avenirMedium);
        num2.setTypeface(application.azulFonts.avenirMedium);
        discount1.setTypeface(application.azulFonts.avenirMedium);
        discount2.setTypeface(application.azulFonts.avenirMedium);
        tv_menu.setTypeface(application.azulFonts.avenirMedium);
        tv_directions.setTypeface(application.azulFonts.avenirMedium);
        tv_call.setTypeface(application.azulFonts.avenirMedium);
        tv_menu.setTypeface(application.azulFonts.avenirMedium);
        tv_directions_2.setTypeface(application.azulFonts.avenirMedium);
        tv_call_2.setTypeface(application.azulFonts.avenirMedium);
        tv_description.setTypeface(application.azulFonts.avenirMedium);
        tv_fine_print.setTypeface(application.azulFonts.avenirMedium);
        bt_reserve.setTypeface(application.azulFonts.avenirMedium);

        // The title size is 26 times the app-wide font multiplier, e.g. a multiplier of 1.5 gives
        // 39; setTextSize(float) takes scaled-pixel units.
        float scale = AzulFonts.getInstance(activity).fontMultiplier;

        float dpText = 26;
        float pxText = scale * dpText;
        merchantName.setTextSize(pxText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown when paused; a new one starts only when a later reservations fetch
        // calls updateButton again.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Listener contract with one method, updateDealAdapter, for a component that holds a deal
     * adapter.
     */
    public interface OnMoreInfoFragmentListener {
        public void updateDealAdapter();
    }
}
