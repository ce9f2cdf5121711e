/*
 * Shows the restaurant currently focused in DataStore, with images, hours, actions and a reserve
 * button, and manages reserving its offer. onStart calls initFragment, which binds the views,
 * fills them from the restaurant and wires the click handlers. When the user is logged in, it also
 * starts GetReservationsOperation, whose callbacks either start a countdown for a live reservation
 * or show the "Lock Offer" or "Earn Swipe" label. A tap on the button runs reserveDeal, which
 * starts MakeReservationOperation and gets its result through onPostReserveSuccess or
 * onPostReserveError. The allowed flag, the popup flags and a few SharedPreferences keys are
 * shared by these paths, so each one-time popup is shown only once.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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

public class TasteBudMoreInfoFragment extends TasteBudFragment implements
		BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener,
		MakeReservationOperation.OnPostReserveListener,
		GetReservationsOperation.OnGetReservationsListener {

	private static final String TAG = MealPlanMoreInfoFragment.class
			.getSimpleName();
	/**
	 * Preference flags that record one-time events: the first reserve tap while logged out, and
	 * separate "already shown" flags for discount offers and swipe rewards, for both the intro
	 * popup and the post-reservation congrats.
	 */
	private static final String KEY_FIRST_RESERVE = "com.lanmeno.1st_reserve.shown";
	private static final String KEY_FIRST_RESERVATION_POPUP = "com.lanmeno.1st_reservation_popup.shown";
	private static final String KEY_FIRST_RESERVATION_POPUP_SWIPE = "com.lanmeno.1st_reservation_popup.shown.swipe";
	private static final String KEY_FIRST_RESERVE_POPUP = "com.lanmeno.1st_reserve_popup.shown";
	private static final String KEY_FIRST_RESERVE_POPUP_SWIPE = "com.lanmeno.1st_reserve_popup.shown.swipe";
	private static final String KEY_FIRST_REWARD_POPUP_SWIPE = "com.lanmeno.1st_reward_popup.shown.swipe";
    /**
     * Preference key read by getDeviceToken; the stored value is sent with every analytics event.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    public interface OnMoreInfoFragmentListener {

		public void updateDealAdapter();

	}

	private ImageView iv_moreinfo_image;
	private ImageView badges_drinks;

	private TextView merchantName;
	private TextView discount1;
	private TextView discount2;
	private TextView num2;
	private TextView tv_openTime;
	private TextView tv_call;
	private TextView tv_call_2;
	private TextView tv_directions;
	private TextView tv_directions_2;
	private TextView tv_menu;
	private TextView tv_visible_address;

	private Button bt_reserve;
	private TextView tv_description;
	private TextView tv_fine_print;
	private TextView tv_minimun;

	private LinearLayout ll_call_1;
	private LinearLayout ll_directions_1;
	private LinearLayout ll_actions_1;

	private LinearLayout ll_call_2;
	private LinearLayout ll_actions_2;
	private LinearLayout ll_directions_2;
	private LinearLayout ll_discount;
	private LinearLayout ll_discount_number;
	private LinearLayout ll_menu_2;

	/**
	 * Replaced by each successful reservations fetch and reset to an empty list in initFragment.
	 */
	private List<Reservation> reservationList;

	/**
	 * The unexpired reservation for this restaurant, set in onGetReservationsSuccess; updateButton
	 * reads its expiration time, so it must be non-null before that call.
	 */
	private Reservation reservation;

	/**
	 * Gates reserve taps: a tap sets it false, and the error callback, the non-popup success
	 * branch and the early exits of reserveDeal set it back to true.
	 */
	private boolean allowed = true;
	/**
	 * Set once the intro popup is actually displayed; onGetReservationsError checks it before
	 * trying again.
	 */
	private boolean show = false;
	/**
	 * Set to true by gotoToVisa before the VISA screen is pushed.
	 */
	public boolean reload;

	public SliderLayout sliderLayout;
	/**
	 * Once true, showPopup() returns at once; nothing in this class sets it back to false.
	 */
	public boolean showPopup;
	/**
	 * Only one timer is kept; updateButton cancels the old one before replacing it, and onPause
	 * cancels it.
	 */
	public CountDownTimer countDownTimer;

	public ScrollView scrollView2;
	/**
	 * Null until showPopup displays a popup; every click action and onStop dismiss it if present.
	 */
	private QuickActionReserve quickAction;

	private Restaurant restaurant;

	private MenuItem menuItem;

	public View v_anchor;

	@Override
	public void onPostReserveSuccess(String s, boolean shouldHideLock,
									 String errorString) {

	    // Dismissed first so the progress indicator never stays up, whichever branch runs.
	    hideProgress();
        SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(activity);

		// Chooses a first-time congrats per kind of offer. A non-"0" discount_id is checked
		// against KEY_FIRST_RESERVATION_POPUP, and a "0" id is checked against the SWIPE flag. For
		// example, discount_id "12" with the flag unset leads to congrats(""). In this path the
		// button stays disabled and allowed stays false.
		if ((!mPrefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false) && !restaurant
				.getDiscount_id().equalsIgnoreCase("0"))
				|| (!mPrefs.getBoolean(KEY_FIRST_RESERVATION_POPUP_SWIPE,
						false) && restaurant.getDiscount_id()
						.equalsIgnoreCase("0"))) {

            SharedPreferences.Editor editor = mPrefs.edit();
            // Repeats the first half of the outer test, so the else branch is always the swipe
            // case whose flag was unset.
            if (!mPrefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false) && !restaurant
                    .getDiscount_id().equalsIgnoreCase("0")){
                editor
                        .putBoolean(KEY_FIRST_RESERVATION_POPUP, true);
                editor.apply();
                (activity).congrats("");
            }
            else {
                editor.putBoolean(KEY_FIRST_RESERVATION_POPUP_SWIPE, true);
                editor.apply();
                (activity).congrats("SWIPE");
            }
		} else {
			// Any later success re-enables the button and goes straight to the transactions
			// screen.
			bt_reserve.setEnabled(true);
			allowed = true;
			(activity).showMyTransactions();
		}

		// When shouldHideLock is set, errorString is shown as a toast after either branch has run.
		if (shouldHideLock) {
			Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void onPostReserveError(String error) {

		hideProgress();
		// Restored first so the user can retry after any error.
		bt_reserve.setEnabled(true);
		allowed = true;
		// The error arrives as a status code string. 401, 404 or 405 lock the app and open the
		// VISA screen, 403 means the reservation limit is reached, and any other text is shown as
		// it is.
		if (error.equalsIgnoreCase("401") | error.equalsIgnoreCase("404")
				| error.equalsIgnoreCase("405")) {
			application.setLocked(true);
			gotoToVisa();
		} else if (error.equalsIgnoreCase("403")) {
			Toast.makeText(
					activity,
					"You've reached the maximum number of reservations!",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Sets the reload flag and pushes the VISA express fragment as a new back-stack entry.
	 */
	public void gotoToVisa() {
		reload = true;
		(activity).addFragment(
				TasteBudVisaExpressFragment.newInstance(true, 0), true);
	}

	public void updateButton() {

		Date now = new Date(System.currentTimeMillis());
		// Both times are cut to whole seconds before they are subtracted. For example, expiration
		// 1,091,200 ms and now 1,000,500 ms give 1091 - 1000 = 91 s, which becomes 91,000 ms. A
		// past expiration gives a non-positive duration, and CountDownTimer then goes straight to
		// onFinish.
		int diff = (int) (reservation.getExpiration_time().getTime() / 1000
				- now.getTime() / 1000);
		diff = diff * 1000;

		bt_reserve.setEnabled(false);
		// Cancelling first keeps two timers from writing to the same button.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(diff, 1000) {

			public void onTick(long millisUntilFinished) {

				// Turns the remaining milliseconds into mm:ss with zero padding. 754,000 ms
				// becomes 754 s, which is 12 min 34 s and shows as "12:34". Minutes are not
				// capped, so 3,725 s shows as "62:05".
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				String min = "" + minutes;
				String sec = "" + seconds;
				if (minutes < 10) {
					min = "0" + minutes;
				}

				if (seconds < 10) {
					sec = "0" + seconds;
				}

				// Re-applied on every tick, because other code paths may have re-enabled the
				// button and coloured it green since the last tick.
				bt_reserve.setEnabled(false);
				bt_reserve.setBackgroundColor((activity).getResources()
						.getColor(R.color.gray_text));
				if (restaurant.getDiscount_id().equalsIgnoreCase("0")) {
					bt_reserve.setText(min + ":" + sec + " left! | Swipe ");
				} else {
					// The "%.00f" format has zero precision, so the discount is rounded to a whole
					// number; 12.5 prints as "13".
					bt_reserve
							.setText(min
									+ ":"
									+ sec
									+ " left! | "
									+ String.format("%.00f ",
											getDiscount(restaurant)) + "% off");
				}
			}

			// Leaves the button disabled and grey with "Expired!"; only a new reservations fetch
			// gives it a usable state again.
			public void onFinish() {
				bt_reserve.setEnabled(false);
				bt_reserve.setBackgroundColor((activity).getResources()
						.getColor(R.color.gray_text));
				bt_reserve.setText("Expired!");
			}
		}.start();
	}

	public void back() {
		(activity).backToStack();
	}

	/**
	 * Returns the raw discount only for a logged-in user whose has_meal_plan is non-zero. Every
	 * other case scales it by multiplier / 100: a discount of 10 with a multiplier of 150 gives
	 * 15.0.
	 */
	public double getDiscount(Restaurant restaurant) {
		double multiplier_discount;
		if (application.isLoggedIn()) {

			if (application.getCurrentUser() != null) {
				if ((application.getCurrentUser().getHas_meal_plan()) == 0) {
					multiplier_discount = ((double) (restaurant.getDiscount())
							* restaurant.getMultiplier() / 100d);

				} else {
					multiplier_discount = restaurant.getDiscount();

				}
			} else {
				multiplier_discount = ((double) (restaurant.getDiscount())
						* restaurant.getMultiplier() / 100d);
			}
		} else {
			multiplier_discount = ((double) (restaurant.getDiscount())
					* restaurant.getMultiplier() / 100d);

		}
		return multiplier_discount;
	}

	public void showPopup() {
		// Limits the body to one run per fragment instance, although it is called from the layout
		// listener and from both reservation callbacks.
		if (!showPopup) {
			showPopup = true;

			// Show the intro popup once for discount offers and once for swipe rewards
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(activity);
			// Shows the intro at most once per device for each kind of offer: discount offers use
			// KEY_FIRST_RESERVE_POPUP and swipe rewards use KEY_FIRST_REWARD_POPUP_SWIPE.
			if ((!(mPrefs.getBoolean(KEY_FIRST_RESERVE_POPUP, false)) && !restaurant
					.getDiscount_id().equalsIgnoreCase("0"))
					|| (!(mPrefs
							.getBoolean(KEY_FIRST_REWARD_POPUP_SWIPE, false)) && restaurant
							.getDiscount_id().equalsIgnoreCase("0"))) {
				ActionItem actionItem = null;

				// Starts with the lock-in text for discount offers; the swipe branch below
				// replaces it.
				actionItem = new ActionItem(
						1,
						"Locked-in discounts are good for 60 minutes. You\u2019re not being charged to lock discounts.",
						getResources()
								.getDrawable(R.drawable.menu_down_arrow), true,
						12);

				// The flag is saved before the popup is shown, so the popup counts as seen even if
				// the user never reads it.
				SharedPreferences.Editor editor = mPrefs.edit();
				if (!(mPrefs.getBoolean(KEY_FIRST_RESERVE_POPUP, false)) && !restaurant
						.getDiscount_id().equalsIgnoreCase("0")) {
					editor.putBoolean(KEY_FIRST_RESERVE_POPUP, true);
				} else {
					editor.putBoolean(KEY_FIRST_REWARD_POPUP_SWIPE, true);
					actionItem = new ActionItem(
							1,
							"Earn cash-back credits by making 5 qualified purchases! Just click Earn Swipe below and pay normally with your linked VISA card!",
							getResources().getDrawable(
									R.drawable.menu_down_arrow), true, 12);
				}

				editor.apply();

                // Anchored to bt_reserve, so the button must be laid out first; that is why
                // initFragment also calls this from a global layout listener.
                quickAction = new QuickActionReserve((activity).getApplicationContext(),
                        1);

                quickAction.addActionItem(actionItem);

                quickAction.show(bt_reserve);

                show = true;
			}
		}
	}

    public void showPopup1() {
    }

	/**
	 * Makes the action bar fully transparent and flat, hides any custom view by setting its alpha
	 * to 0, turns on the up arrow and hides the bottom navigator.
	 */
	public void setUpActionBar() {
		// Let the fragment know that we have an action bar item
		setHasOptionsMenu(true);
		// Set up your ActionBar
		final ActionBar actionBar = (activity).getSupportActionBar();

		if (actionBar.getCustomView() != null) {
			actionBar.getCustomView().setAlpha(0);
		}

		// The alpha byte of "#00ffffff" is 00, so the bar background is fully transparent.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00ffffff")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00ffffff")));
		actionBar.setElevation(0);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.show();

		activity.hideBottomNavigator();
	}

	public String getTilteString() {
		// Builds the label for the next punch, so 0 punches used gives "Earn 1st of 5 Swipes" and
		// 2 used gives "Earn 3rd of 5 Swipes". Every count above 3 uses "th".
		int countToUse = restaurant.getNum_punches_used() + 1;
		String prefix = "";
		if (countToUse == 1) {
			prefix = "st";
		} else if (countToUse == 2) {
			prefix = "nd";
		} else if (countToUse == 3) {
			prefix = "rd";
		} else {
			prefix = "th";
		}
		return "Earn " + (countToUse) + prefix + " of 5 Swipes";
	}

	@Override
	public void onGetReservationsSuccess(List<Reservation> reservations,
			List<Transaction> transactions) {

		reservationList = reservations;
		hideProgress();
		// Looks for the first reservation with this restaurant's id. If it has not expired, it
		// becomes the tracked reservation and drives the countdown.
		if (reservations.size() != 0) {
			// user has a list, check if we have one for this particular deal
			for (int i = 0; i < reservations.size(); i++) {
				Reservation res = reservations.get(i);
				if (res.getRestaurant_id().equalsIgnoreCase(
						restaurant.getRestaurant_id())) {

					if (!res.getExpired()) {
						reservation = res;
						bt_reserve.setEnabled(false);
						bt_reserve.setBackgroundColor((activity)
								.getResources().getColor(R.color.gray_text));
						updateButton();
					}

					// The reservation's discount percent replaces the restaurant's, even for an
					// expired reservation, so the label below shows the percent that was booked.
					restaurant.setDiscount(res.getDiscount_percent());
					if (reservation != null)
						updateButton();
					break;
				}
			}
			// Runs even when a live reservation was found. The timer's ticks arrive after this
			// method returns and then overwrite this text, colour and enabled state.
			bt_reserve.setEnabled(true);
			bt_reserve.setBackgroundColor((activity).getResources().getColor(
					R.color.meal_plan_green));
			if (restaurant.getDiscount_id().equalsIgnoreCase("0")) {
				bt_reserve.setText(getTilteString());
			} else {
				bt_reserve.setText("Lock Offer | "
						+ String.format("%.00f ", getDiscount(restaurant))
						+ "% off");
			}
			showPopup();
		} else {
			bt_reserve.setEnabled(true);
			bt_reserve.setBackgroundColor((activity).getResources().getColor(
					R.color.meal_plan_green));
			if (restaurant.getDiscount_id().equalsIgnoreCase("0")) {
				bt_reserve.setText(getTilteString());
			} else {
				bt_reserve.setText("Lock Offer | "
						+ String.format("%.00f ", getDiscount(restaurant))
						+ "% off");
			}
			showPopup();
		}

	}

	@Override
	public void onGetReservationsError(String error) {

		// On failure the button is still made usable, and the popup is tried only if it has not
		// been displayed yet.
		hideProgress();
		bt_reserve.setEnabled(true);
		bt_reserve.setBackgroundColor((activity).getResources().getColor(
				R.color.meal_plan_green));
		if (!show) {
			showPopup();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Marks on the application object that the more-info screen has been entered. Views are
		// bound later in initFragment, because that needs getView().
		application.fromMoreInfo = true;

		// Inflate the layout for this fragment
		return inflater
				.inflate(R.layout.fragment_meal_plan_more_info, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		setHasOptionsMenu(true); // We have a menu item to show in action bar.

		// Runs on every start, so coming back to the fragment binds the views again and fetches
		// reservations again.
		initFragment();
	}

	protected void setStatusBarTranslucent(boolean makeTranslucent) {
		if (makeTranslucent) {
			(activity).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			(activity).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * The action bar setup is applied again here, because the menu pass can run after onResume.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		setUpActionBar();

		(activity).hideBottomNavigator();
	}

	public void initFragment() {

		// The focused restaurant must already be set; almost every step below dereferences it.
		restaurant = DataStore.getInstance().getFocusedRestaurant();
		this.reservationList = new ArrayList<Reservation>();
		View v = getView();

		this.iv_moreinfo_image = (ImageView) v
				.findViewById(R.id.iv_moreinfo_image);

		DisplayMetrics dm = new DisplayMetrics();
		(activity).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The header image takes 33.5% of the screen height; a 1920 px tall screen gives (int)
		// 643.2 = 643 px.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, (int) (height * 33.5 / 100));
		iv_moreinfo_image.setLayoutParams(parms);

		tv_openTime = (TextView) v.findViewById(R.id.tv_openTime);

		badges_drinks = (ImageView) v.findViewById(R.id.badges_drinks);

		ll_discount = (LinearLayout) v.findViewById(R.id.ll_discount);
		ll_discount_number = (LinearLayout) v
				.findViewById(R.id.ll_discount_number);
		num2 = ((TextView) v.findViewById(R.id.num2));
		discount1 = ((TextView) v.findViewById(R.id.disount1));

		discount2 = ((TextView) v.findViewById(R.id.disount2));

		merchantName = (TextView) v.findViewById(R.id.tv_moreinfo_merchant);

		tv_call = (TextView) v.findViewById(R.id.tv_call);
		tv_directions = (TextView) v.findViewById(R.id.tv_directions);
		tv_call_2 = (TextView) v.findViewById(R.id.tv_call_2);
		tv_directions_2 = (TextView) v.findViewById(R.id.tv_directions_2);
		tv_menu = (TextView) v.findViewById(R.id.tv_menu_2);

		tv_description = (TextView) v.findViewById(R.id.tv_description);
		tv_fine_print = (TextView) v.findViewById(R.id.tv_fine_print);
		tv_visible_address = (TextView) v
				.findViewById(R.id.tv_visible_address);
		tv_minimun = (TextView) v.findViewById(R.id.tv_minimun);

		bt_reserve = (Button) v.findViewById(R.id.bt_reserve);
		// Disabled until the reservation state is known, or until the logged-out branch below
		// enables it.
		bt_reserve.setEnabled(false);
		// Clearing the transformation method turns off the button's default all-caps, so
		// mixed-case labels such as "Lock Offer" appear as written.
		bt_reserve.setTransformationMethod(null);

        // Must come after all the views above are bound, since setFonts dereferences them.
        setFonts();


		ImageUtils
				.displayHighResRestaurantImage(iv_moreinfo_image, restaurant);

		merchantName.setText(restaurant.getName());

		tv_visible_address.setText(restaurant.getVisible_address());
		String openTime = restaurant.getOpen_time();
		String closeTime = restaurant.getClosed_time();

		tv_openTime.setText("Open Today " + openTime + " - " + closeTime);

		if (restaurant.getServes_alcohol() == 0) {
			(badges_drinks).setVisibility(View.GONE);
		} else {
			(badges_drinks).setVisibility(View.VISIBLE);
		}

		tv_description.setText(restaurant.getRestaurantDescription());
		tv_fine_print.setText(restaurant.getFineprint());

		ll_call_1 = (LinearLayout) v.findViewById(R.id.ll_call);
		ll_call_1 = (LinearLayout) v.findViewById(R.id.ll_call);
		ll_directions_1 = (LinearLayout) v.findViewById(R.id.ll_directions);
		ll_call_2 = (LinearLayout) v.findViewById(R.id.ll_call_2);
		ll_actions_1 = (LinearLayout) v.findViewById(R.id.ll_actions_1);
		ll_actions_2 = (LinearLayout) v.findViewById(R.id.ll_actions_2);
		ll_directions_2 = (LinearLayout) v.findViewById(R.id.ll_directions_2);
		ll_menu_2 = (LinearLayout) v.findViewById(R.id.ll_menu_2);
		scrollView2 = (ScrollView) v.findViewById(R.id.scrollView2);
		sliderLayout = (SliderLayout) v.findViewById(R.id.slider);
		v_anchor = (View) v.findViewById(R.id.v_anchor);

		// The minimum is stored in cents: 1250 becomes "$12.50". A value of zero hides the line.
		if (restaurant.getMin_transaction_amount() == 0) {
			tv_minimun.setVisibility(View.GONE);
		} else {
			tv_minimun.setVisibility(View.VISIBLE);
			float money = restaurant.getMin_transaction_amount() / 100F;
			String txt = String.format("$%.2f", money);
			tv_minimun.setText("Minimum Spend: " + txt);
		}

		// From 1 to 5 remaining switches to the count layout; 0, negative values and 6 or more use
		// the plain discount layout.
		if ((restaurant.getNum_left() < 6) && (restaurant.getNum_left() > 0)) {
			(ll_discount).setVisibility(View.GONE);
			(ll_discount_number).setVisibility(View.VISIBLE);
			num2.setText(restaurant.getNum_left() + " left!");
			discount2.setText(restaurant.getVisible_address());
		} else {
			(ll_discount).setVisibility(View.VISIBLE);
			(ll_discount_number).setVisibility(View.GONE);
			discount1.setText(restaurant.getVisible_address());
		}

		(num2).setVisibility(View.GONE);

		// Any open popup is dismissed, and the allowed flag lets only one reservation request be
		// in flight.
		bt_reserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                if (quickAction != null){
					quickAction.dismiss();
				}

				if (allowed) {
					allowed = false;
					bt_reserve.setEnabled(false);
					reserveDeal();
				}
			}
		});

		(discount1).setVisibility(View.GONE);
		(discount2).setVisibility(View.GONE);
		(badges_drinks).setVisibility(View.GONE);

		ll_call_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				call();
			}
		});

		ll_directions_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				directions();
			}
		});

		ll_call_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				call();
			}
		});

		ll_directions_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				directions();
			}
		});

		ll_menu_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

                if (quickAction != null){
                    quickAction.dismiss();
                }

				// Analytics are sent only outside debug builds; when there is no current user, the
				// fixed "-678" is sent as the user id.
				if (!AzulApp.debug){

					Map<String, String> params = new HashMap<String, String>();
					if (application.getCurrentUser()==null){
						params.put("User_ID", "-678");
					} else {
						params.put("User_ID", application.getCurrentUser().getUserId() + "");
					}

					params.put("device_token",getDeviceToken());
					FlurryAgent.logEvent("Deal_website_click", params);
				}


				menuClick();
			}
		});

		if (application.isLoggedIn()) {
			// Fetch the user's reservations; a live one for this deal turns
			// the button into a countdown

			GetReservationsOperation getReservationsOperation = new GetReservationsOperation(
					application, this);
			// The result arrives in onGetReservationsSuccess or onGetReservationsError, which set
			// the button's label and state.
			getReservationsOperation.execute();

		} else {

			// Without a login there is nothing to fetch, so the button is made ready here; a tap
			// then leads to sign-in through reserveDeal.
			bt_reserve.setEnabled(true);
			if (restaurant.getDiscount_id().equalsIgnoreCase("0")) {
				bt_reserve.setText(getTilteString());
			} else {
				bt_reserve.setText("Lock Offer | "
						+ String.format("%.00f ", getDiscount(restaurant))
						+ "% off");
			}

		}

		(bt_reserve).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					// Removes itself first, so the popup attempt happens only after the first
					// layout pass, once the anchor button has a position.
					@Override
					public void onGlobalLayout() {
						bt_reserve.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						showPopup();
					}
				});

		String web = restaurant.getWebsite().toString();
		// An empty website or the value "XXX" selects the first action row; any other value shows
		// the second row, which includes the menu action.
		if (web.equalsIgnoreCase("") || web.equalsIgnoreCase("XXX")) {
			(ll_actions_1).setVisibility(View.VISIBLE);
			(ll_actions_2).setVisibility(View.GONE);
		} else {
			(ll_actions_2).setVisibility(View.VISIBLE);
			(ll_actions_1).setVisibility(View.GONE);
		}

		List<String> arrayList = restaurant.getPictures();

		// initFragment runs on every onStart, so the slider is stopped and cleared before images
		// are added to avoid duplicates.
		sliderLayout.stopAutoCycle();
		sliderLayout.removeAllSliders();
		for (int i = 0; i < arrayList.size(); i++) {

			DefaultSliderView textSliderView = new DefaultSliderView(activity);

			textSliderView.image(arrayList.get(i));

			sliderLayout.addSlider(textSliderView);
		}

	}

	/**
	 * Returns an empty string when the fragment has no activity or when no id has been stored.
	 */
	public String getDeviceToken() {
		String deviceID = "";
		if (activity != null) {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			deviceID = preferences.getString(DEVICE_ID, "");
		}
		return deviceID;
	}

	void call() {
        if (quickAction != null){
            quickAction.dismiss();
        }
		if (!AzulApp.debug){

			Map<String, String> params = new HashMap<String, String>();
			if (application.getCurrentUser()==null){
				params.put("User_ID", "-678");
			} else {
				params.put("User_ID", application.getCurrentUser().getUserId() + "");
			}

			params.put("device_token",getDeviceToken());
			FlurryAgent.logEvent("Deal_call_click", params);
		}

		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + this.restaurant.getPhoneNumber()));
		(activity).startActivity(intent);
	}

	void directions() {
        if (quickAction != null){
            quickAction.dismiss();
        }


		if (!AzulApp.debug){

			Map<String, String> params = new HashMap<String, String>();
			if (application.getCurrentUser()==null){
				params.put("User_ID", "-678");
			} else {
				params.put("User_ID", application.getCurrentUser().getUserId() + "");
			}

			params.put("device_token",getDeviceToken());
			FlurryAgent.logEvent("Deal_maps_click", params);
		}

		// Directions go to the restaurant's coordinates. The intent names the Google Maps activity
		// explicitly, so it resolves only when that app is installed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
				+ restaurant.getLat() + "," + restaurant.getLon()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	void menuClick() {
		(activity).addFragment(TasteBudMenuFragment.newInstance(true), true);
	}

	/**
	 * Shows the congrats screen for the offer kind directly, without making a reservation.
	 */
	public void reserveDeal1() {
		if (!restaurant.getDiscount_id().equalsIgnoreCase("0")) {
			(activity).congrats("");
		} else {
			(activity).congrats("SWIPE");
		}
	}

	public void reserveDeal() {

        if (!AzulApp.debug){

            Map<String, String> params = new HashMap<String, String>();
            if (application.getCurrentUser()==null){
                params.put("User_ID", "-678");
            } else {
                params.put("User_ID", application.getCurrentUser().getUserId() + "");
            }

            params.put("device_token",getDeviceToken());
            FlurryAgent.logEvent("Deal_reserve_click", params);
        }

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Logged-out users are sent to sign in. The app is marked locked and the button is
		// restored at once, because no request is made.
		if (!application.isLoggedIn()) {

			application.setLocked(true);
			allowed = true;
			bt_reserve.setEnabled(true);

			// The first-time flag is recorded, but both branches open the same sign-in screen.
			if (!(mPrefs.getBoolean(KEY_FIRST_RESERVE, false))) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean(KEY_FIRST_RESERVE, true);
				editor.apply();

				(activity).showSimpleSignInFragment(false);

			} else {

				(activity).showSimpleSignInFragment(false);

			}

		} else {
			// The reservation parameters are passed as strings; duration and has_meal_plan are
			// converted by concatenation with "". The result comes back through the
			// OnPostReserveListener methods.
			if (application.getCurrentUser() != null) {
				showProgress();
                MakeReservationOperation makeReservationOperation = new MakeReservationOperation(
						application, restaurant.getRestaurant_id(),
						restaurant.getDiscount_id(), restaurant
								.getLivePriceQuantumId(), restaurant
								.getDuration()
								+ "", application.getCurrentUser().getHas_meal_plan()
								+ "", restaurant.getVisa_offer_id(), this);
				makeReservationOperation.execute();
			} else {
				// Logged in but with no user object: nothing is sent, so the tap gate and button
				// are restored.
				allowed = true;
				bt_reserve.setEnabled(true);
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Also dismisses the popup, because the popup window is anchored to this fragment's
		// button.
		sliderLayout.stopAutoCycle();
		if (quickAction != null){
			quickAction.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		(activity).onBackPressed();

		// Every menu item, including the up arrow, acts as back; returning false still lets others
		// handle the item.
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

	}

	/**
	 * Centres the map on the restaurant at zoom 18 with a named marker. A marker tap opens
	 * directions, and returning true stops the map's default marker handling.
	 */
	private void setUpMap(GoogleMap map) {
		map.setMyLocationEnabled(true);
		LocationManager locationManager = (LocationManager) (activity)
				.getSystemService(Context.LOCATION_SERVICE);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Get latitude of the restaurant
		double latitude = restaurant.getLat();

		// Get longitude of the restaurant
		double longitude = restaurant.getLon();

		// Create a LatLng object for the restaurant
		LatLng latLng = new LatLng(latitude, longitude);

		// Show the restaurant in Google Map
		map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

		// Zoom in the Google Map
		map.animateCamera(CameraUpdateFactory.zoomTo(18));

		MarkerOptions markerOptions = new MarkerOptions();
		map.addMarker(markerOptions.position(latLng).title(
				restaurant.getName()));

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/?daddr="
								+ restaurant.getLat() + ","
								+ restaurant.getLon()));
				startActivity(intent);
				return true;
			}
		});

	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Applies one typeface to each text view and scales the merchant name by the font multiplier;
	 * a multiplier of 1.2 gives 26 × 1.2 = 31.2 sp.
	 */
	public void setFonts() {

		merchantName.setTypeface(application.azulFonts.avenirMedium);
		tv_openTime.setTypeface(application.azulFonts.avenirMedium);
		tv_visible_address.setTypeface(application.azulFonts.avenirMedium);
		tv_minimun.setTypeface(application.azulFonts.avenirMedium);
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

		float scale = AzulFonts.getInstance(activity).fontMultiplier;
		merchantName.setTextSize(26f * scale);
	}

	@Override
	public void onPause() {

		super.onPause();

		// The countdown does not resume on its own; it restarts only when a later reservations
		// fetch calls updateButton.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpActionBar();
		activity.hideBottomNavigator();
		// The flag is cleared before use, so the transactions screen opens only once for each time
		// it is set.
		if (application.showCongrats){
			application.showCongrats = false;
			(activity).showMyTransactions();
		}
	}
}
