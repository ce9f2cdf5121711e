/*
 * Shows a web page in a WebView where the user links a Visa card, then polls the server until the
 * user has more linked cards than before, and moves on from there. onCreateView loads the page and
 * asks for the legal text, which appears once as a popup. Each onResume asks for a delay, and the
 * delay drives a reusable CountDownTimer. Each time the timer finishes it requests the linked
 * cards, and each response either ends polling or schedules the next check. After a card is
 * linked, a locked app fetches the user and then makes a reservation or joins a party from a deep
 * link; otherwise the fragment leaves the back stack. The fields count, cont, delayTime and the
 * static numberOfCard carry the polling state between these callbacks.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.asyncTasks.GetPingTimeOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.GetVisaInfoOperation;
import com.lanmeno.android.asyncTasks.MakeReservationOperation;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.QuickActionReserve;
import com.lanmeno.android.util.User;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TasteBudVisaExpressFragment extends TasteBudFragment implements GetPingTimeOperation.OnGetPingTimeListener,
		GetLinkedCardsOperation.OnGetLinkedCardsListener, GetVisaInfoOperation.OnGetVisaLegalListener,
		MakeReservationOperation.OnPostReserveListener, GetUserOperation.OnGetUserListener,
		CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener {

	/**
	 * Preference key that getDeviceToken reads. Nothing in this class writes it.
	 */
	private static final String DEVICE_ID = "com.lanmeno.deviceID";
	/**
	 * Marks that the congrats popup was shown for a reservation whose discount id is not "0". The
	 * SWIPE key below plays the same role for a discount id of "0".
	 */
	private static final String KEY_FIRST_RESERVATION_POPUP = "com.lanmeno.1st_reservation_popup.shown";
	private static final String KEY_FIRST_RESERVATION_POPUP_SWIPE = "com.lanmeno.1st_reservation_popup.shown.swipe";
	/**
	 * Absent until the first menu or action bar setup writes it as true. Before that firstSkip is
	 * true and the right button reads "Skip"; afterwards it reads "Reload".
	 */
	private static final String KEY_FIRST_SKIP = "com.lanmeno.1st_visa_skip.shown";
	/**
	 * Set by showPopup before the legal popup appears, so the popup shows only once.
	 */
	private static final String KEY_FIRST_VISA_POPUP = "com.lanmeno.1st_visa_popup.shown";

	/**
	 * Public and non-final. onCreateView reads this argument into myProfileIsParent.
	 */
	public static String ARG_PROFILE_PARENT = "moreInfoIsParent";
	private static final String ARG_NUMBER_OF_CARD = "numberOfCard";
	private boolean myProfileIsParent = false;
	public Restaurant restaurant;
	private CountDownTimer countDownTimer;
	/**
	 * Number of successful linked-card responses; onGetLinkedCardsSuccess stops polling when it
	 * reaches 4000.
	 */
	private int count = 0;
	/**
	 * Gate checked in the timer's onFinish. onResume sets it true; stop, a ping-time error, a
	 * detected new card and the 4000 cap set it false.
	 */
	private boolean cont = true;
	private boolean loaded = false;
	private boolean firstSkip;
	/**
	 * Static, so every instance shares it. newInstance also stores it in the arguments, and
	 * onResume restores it from there before polling starts.
	 */
	private static int numberOfCard;
	/**
	 * Delay in seconds from the ping-time request, reused each time a card check is rescheduled.
	 */
	private  double delayTime;
	private ProgressBar progressBar;
	private ImageButton ib_left;
	private View v_home;
	private Button bt_right;
	private TextView tv_title;
	
	private WebView webView;

	private MenuItem menuItem;
	private TextView textView2;

	private QuickActionReserve quickAction;
	private ScrollView scrollView;

	/**
	 * Public and never assigned in this class. When true, a linked card or the cap clears the
	 * whole back stack, and home goes to offers.
	 */
	public boolean fromRegister;

	/**
	 * Writes the static numberOfCard at once, and also stores it in the arguments for onResume.
	 */
	public static TasteBudVisaExpressFragment newInstance(boolean myProfileIsParent, int nrCard) {
		TasteBudVisaExpressFragment fragment = new TasteBudVisaExpressFragment();
		Bundle args = new Bundle();
		numberOfCard = nrCard;
		args.putInt(ARG_NUMBER_OF_CARD, nrCard);
		args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent );
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Each lookup is null-checked because the inflated menu may not contain every item.
		if (menu.findItem(R.id.mi_main_edit) != null)
			menu.findItem(R.id.mi_main_edit).setVisible(false);
		if (menu.findItem(R.id.mi_main_drinks) != null)
			menu.findItem(R.id.mi_main_drinks).setVisible(false);
		if (menu.findItem(R.id.mi_main_share) != null)
			menu.findItem(R.id.mi_main_share).setVisible(false);
		if (menu.findItem(R.id.dropdown) != null)
			menu.findItem(R.id.dropdown).setVisible(false);
		if (menu.findItem(R.id.mi_main_skip) != null)
			menu.findItem(R.id.mi_main_skip).setVisible(true);

		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Both this method and setUpActionBar follow firstSkip, read once when the view is
		// created, so they take the same branch.
		if (firstSkip) {
			if (menu.findItem(R.id.mi_main_skip) != null){
				menuItem  = menu.findItem(R.id.mi_main_skip).setVisible(true);
				menuItem.setTitle("Skip");
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_FIRST_SKIP, true);
			editor.apply();
			this.application.setMessage_locked(false);
			
			if (menu.findItem(R.id.mi_main_skip) != null)
			menuItem = menu.findItem(R.id.mi_main_skip).setVisible(true);
			
			if (!AzulApp.debug) {
				Map<String, String> articleParams = new HashMap<String, String>();
				if(this.application.getCurrentUser() == null){
					articleParams.put("User_ID", "" +-678);	
				} else {
					articleParams.put("User_ID", "" + this.application.getCurrentUser().getUserId());
				}
				articleParams.put("device_token", getDeviceToken()); 
				FlurryAgent.logEvent("Link_page_display_with_tc",articleParams);
			}
		} else {
			if (menu.findItem(R.id.mi_main_skip) != null){
				menuItem  = menu.findItem(R.id.mi_main_skip).setVisible(true);
				menuItem.setTitle("Reload");
			}
				
			if (!AzulApp.debug) {
				Map<String, String> articleParams = new HashMap<String, String>();
				if(this.application.getCurrentUser() == null){
					articleParams.put("User_ID", "" +-678);	
				} else {
					articleParams.put("User_ID", "" + this.application.getCurrentUser().getUserId());
				}
				articleParams.put("device_token", getDeviceToken());
				FlurryAgent.logEvent("Link_page_display_without_tc",articleParams);
			}
		}

		// setUpActionBar follows the same firstSkip value, so bt_right matches the menu item.
		setUpActionBar();

	}
	/**
	 * Returns "" when there is no activity yet or the preference was never stored.
	 */
	public String getDeviceToken(){
		String deviceID = "";
		if(activity != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			deviceID = prefs.getString(DEVICE_ID, "");
		}
		return deviceID;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d("HOMENUTT ", " HOMENUTT ");
		if (quickAction != null)
			quickAction.dismiss();

		// Checks the button label, not the item id, so while it reads "Skip" any item, home
		// included, clears the deep link and pops the entire back stack. This needs bt_right,
		// which setUpActionBar creates.
		if (getFragmentManager() != null && bt_right.getText().toString().equalsIgnoreCase("Skip") ) {
			DataStore.getInstance().setPartyDeeplink(null);
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} 
		PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
		// In the Skip state the deep link was just cleared, so partyDeeplink is null here. Home
		// then goes to offers only if fromRegister is set.
		if (item.getItemId() == android.R.id.home) {
			if (fromRegister || partyDeeplink!= null) {
				DataStore.getInstance().setPartyDeeplink(null);
				activity.gotoOffersFragment();
			}
		} else if(bt_right.getText().toString().equalsIgnoreCase("Reload")) {
			
			String url = "https://enrollment.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
		// Always returns false, so normal menu processing continues after this handler.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_express_enrollment, container, false);

		if (getArguments() != null)
			myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);

		loaded = true;
		// A missing preference gives true, so the first visit takes the Skip branch everywhere.
		firstSkip = !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_FIRST_SKIP, false);

		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();

		
		// Clears all cookies before the page loads and keeps cookie acceptance on for the new
		// session.
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true);

		
		webView = (WebView) view.findViewById(R.id.wv_privacy_text);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		textView2 = (TextView) view.findViewById(R.id.textView2);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
		// The page stays hidden behind the progress bar until onPageFinished swaps them.
		webView.setVisibility(View.GONE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);

			}
		});
		
		
		
		// Needs a non-null current user, because the user id is appended to the enrollment URL.
		String url = "https://enrollment.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
		webView.loadUrl(url);
			// Starts only the legal-text request. Card polling starts in onResume through
			// getDelayTime.
			initFragment();
		 

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Enables the options menu, and onCreateOptionsMenu in turn calls setUpActionBar.
		setHasOptionsMenu(true);
	}

	/**
	 * Called from onCreateOptionsMenu and from onResume, so each call inflates a new custom view,
	 * replaces bt_right and ib_left, and logs the display event again outside debug builds.
	 */
	public void setUpActionBar() {
		ActionBar mActionBar = activity.getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setShowHideAnimationEnabled(false);
		mActionBar.show();
		mActionBar.setElevation(10);

		LayoutInflater mInflater = LayoutInflater.from(activity);
		View mCustomView = mInflater.inflate(R.layout.actionbar_visa_express, null);
		mActionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.show();
		ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
		bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
		bt_right.setTypeface(this.application.azulFonts.avenirMedium);
		bt_right.setTransformationMethod(null);

		bt_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reload();
			}
		});

		v_home = mCustomView.findViewById(R.id.v_home);
		v_home.setVisibility(View.VISIBLE);
		ib_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				back();
			}
		});
		ib_left.setVisibility(View.GONE);

		tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
		tv_title.setText("Link a Visa Card");
		tv_title.setTypeface(this.application.azulFonts.avenirMedium);

		ib_left.setVisibility(View.GONE);
		// Starts as "Skip" and becomes "Reload" in the else branch below. reload and
		// onOptionsItemSelected choose their action from this text.
		bt_right.setText("Skip");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if (firstSkip) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_FIRST_SKIP, true);
			editor.apply();
			this.application.setMessage_locked(false);
				
			if (!AzulApp.debug) {
				Map<String, String> articleParams = new HashMap<String, String>();
				if(this.application.getCurrentUser() == null){
					articleParams.put("User_ID", "" +-678);	
				} else {
					articleParams.put("User_ID", "" + this.application.getCurrentUser().getUserId());
				}
				articleParams.put("device_token", getDeviceToken());
				FlurryAgent.logEvent("Link_page_display_with_tc",articleParams);
			}
		} else {
			bt_right.setText("Reload");
				
			if (!AzulApp.debug) {
				Map<String, String> articleParams = new HashMap<String, String>();
				if(this.application.getCurrentUser() == null){
					articleParams.put("User_ID", "" +-678);	
				} else {
					articleParams.put("User_ID", "" + this.application.getCurrentUser().getUserId());
				}
				articleParams.put("device_token", getDeviceToken());
				FlurryAgent.logEvent("Link_page_display_without_tc",articleParams);
			}
		}

	}

	/**
	 * Hides the action bar and clears the deep link without popping any fragment. ib_left, which
	 * calls it, is set to GONE.
	 */
	public void back() {
		if (getFragmentManager() != null) {
			ActionBar mActionBar = activity.getSupportActionBar();
			mActionBar.hide();
			DataStore.getInstance().setPartyDeeplink(null);
		}
	}

	/**
	 * The label is either Skip or Reload, so at most one branch runs. Skip clears the whole back
	 * stack; Reload opens the enrollment page in an external browser.
	 */
	public void reload() {

		if (getFragmentManager() != null && bt_right.getText().toString().equalsIgnoreCase("Skip") ) {
			ActionBar mActionBar = activity.getSupportActionBar();
			mActionBar.hide();
			DataStore.getInstance().setPartyDeeplink(null);
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} 
		if(bt_right.getText().toString().equalsIgnoreCase("Reload")) {
			String url = "https://enrollment.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	public void initFragment() {
		
		checkNumberOfCard();
		getVisaLegal();
		
	}

	public void getVisaLegal() {
		GetVisaInfoOperation getVisaInfoOperation = new GetVisaInfoOperation(application, this);
		getVisaInfoOperation.execute();
	}

	/**
	 * The response arrives in onGetPingTimeSuccess, which starts the polling timer.
	 */
	public void getDelayTime() {
		GetPingTimeOperation getPingTimeOperation = new GetPingTimeOperation(application, this);
		getPingTimeOperation.execute();
	}

	public void checkNumberOfCard() {
	}

	@Override
	public void onStop() {
		super.onStop();
		// The timer keeps running, but its onFinish does nothing until onResume sets cont again
		// and restarts polling.
		cont = false;
		if (quickAction != null)
			quickAction.dismiss();
	}

	@Override
	public String getTitle() {
		return "Payment";
	}

	@Override
	public void onGetPingTimeSuccess(double delaySeconds) {
		// Kept so that later rounds and error retries reuse the same delay.
		delayTime = delaySeconds;
		callTimer(delaySeconds);
	}

	// Waits the given number of seconds, then polls the linked cards again
	public void callTimer(double delaySeconds) {
		if (countDownTimer == null) {
			// Fractions of a second are kept: 2.7 s gives 2700 ms. The timer is built only once,
			// so later calls restart it with the first delay and ignore their argument.
			countDownTimer = new CountDownTimer((long) (delaySeconds * 1000), 1000L) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// Caps polling at 4000 successful responses. It also stops once stop or a
					// success clears cont.
					if (count < 4000 && cont) {
						pingCards();
					}

				}
			}.start();
		} else {
			// Restarting a CountDownTimer runs its full original duration again from the start.
			countDownTimer.start();
		}

	}

	public void pingCards() {
		GetLinkedCardsOperation getLinkedCardsOperation = new GetLinkedCardsOperation(application, this);
		getLinkedCardsOperation.execute();
	}

	@Override
	public void onGetPingTimeError(boolean error) {
		cont = false;
	}

	@Override
	public void onGetLinkedCardsSuccess(List<LinkedCard> list) {
		// Counts only successful responses. Errors poll again after the same delay without counting.
		count++;
		// A new card shows up as a list longer than the stored count. For example, numberOfCard 1
		// with two cards returned counts as linked, while one card schedules another check.
		if (list.size() > numberOfCard) {
			if (!AzulApp.debug) {
				Map<String, String> articleParams = new HashMap<String, String>();
				if(this.application.getCurrentUser() == null){
					articleParams.put("User_ID", "" +-678);	
				} else {
					articleParams.put("User_ID", "" + this.application.getCurrentUser().getUserId());
				}
				FlurryAgent.logEvent("Payment_link_card_success",articleParams);
			}

			cont = false;
			// Not null here, because pingCards runs only from the timer's onFinish.
			countDownTimer.cancel();
			
			// In a locked app the user is fetched first, and onGetUserSuccess then reserves or
			// joins the party. Otherwise the fragment leaves at once.
			if (this.application.getLocked()) {
				GetUserOperation getOp = new GetUserOperation(this.application, this.application.getCurrentUser()
						.getUserId()
						+ "", this);
				getOp.execute();

			} else {
				this.application.setMessage_locked(false);
				if(fromRegister){
					if (getFragmentManager() != null) {
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				} else{
					if (getFragmentManager() != null) {
						// Outside registration it pops one entry and then opens payments.
						getFragmentManager().popBackStack();
						activity.gotoPayments();
					}
				}
			}
			
		} else {
			callTimer(delayTime);
		}

		// Runs after either branch. If the 4000th response finds no new card, callTimer has
		// already restarted the timer, so it is cancelled here before it finishes.
		if (count == 4000) {
			cont = false;
			countDownTimer.cancel();
			if (getFragmentManager() != null) {
				if (quickAction != null) {
					quickAction.dismiss();
				}

				if(fromRegister){
					if (getFragmentManager() != null) {
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				} else{
					if (getFragmentManager() != null) {
						getFragmentManager().popBackStack();
					}
				}
			}
		}

	}

	public void makeReservation() {
		
		// Stores the focused restaurant in a field because onPostReserveSuccess reads its discount
		// id. With no focused restaurant, nothing is sent.
		restaurant = DataStore.getInstance().getFocusedRestaurant();
		if (restaurant != null) {
			MakeReservationOperation makeReservationOperation = new MakeReservationOperation(application,
					restaurant.getRestaurant_id(), restaurant.getDiscount_id(), restaurant.getLivePriceQuantumId(), ""
							+ restaurant.getDuration(), "" + application.getCurrentUser().getHas_meal_plan(),
					restaurant.getVisa_offer_id(), this);
			makeReservationOperation.execute();
		}

	}

	@Override
	public void onGetLinkedCardsError(String error) {
		// Retries after the same delay. An error does not increase count, so errors alone never
		// reach the cap.
		callTimer(delayTime);
	}

	@Override
	public void onGetVisaLegalSuccess(String string) {
		// The legal text arrives here and goes to the one-time popup.
		this.showPopup(string);
	}

	@Override
	public void onGetVisaLegalError(String error) {
		Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Shown once per install whatever the message is.
	 */
	public void showPopup(String message) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The flag is saved before the popup is shown, so a later failure while showing it does
		// not bring it back.
		if (!prefs.getBoolean(KEY_FIRST_VISA_POPUP, false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_FIRST_VISA_POPUP, true);
			editor.apply();
			String arrowText = message;
			ActionItem nextItem = new ActionItem(1, arrowText, activity.getResources()
					.getDrawable(R.drawable.menu_down_arrow), true,
					16);

			quickAction = new QuickActionReserve(activity.getApplicationContext(), 1);
			quickAction.addActionItem(nextItem);
			quickAction.show(textView2);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Assumes a fragment manager is attached. The action bar is set up and polling starts only
		// while this fragment fills content_frame.
		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
		if (getArguments() != null)
			numberOfCard = getArguments().getInt(ARG_NUMBER_OF_CARD, numberOfCard);
		cont = true;

		if (currentFrag != null && currentFrag instanceof TasteBudVisaExpressFragment) {
			setUpActionBar();

			getDelayTime();
		}

	}

	@Override
	public void onPostReserveSuccess(String data, boolean showPopup, String message) {
		hideProgress();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// && binds tighter than ||, so this is true for the first reservation with a discount id
		// other than "0", or the first with "0". Example: discount "5" with the first key unset
		// calls congrats(""); discount "0" with the SWIPE key unset calls congrats("SWIPE"); any
		// later reservation shows transactions.
		if (!prefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false) && !restaurant.getDiscount_id().equalsIgnoreCase("0") ||
                 !prefs.getBoolean(KEY_FIRST_RESERVATION_POPUP_SWIPE, false) && restaurant.getDiscount_id().equalsIgnoreCase("0") )  {
			SharedPreferences.Editor editor = prefs.edit();
			if(!prefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false) && !restaurant.getDiscount_id().equalsIgnoreCase("0")) {
				editor.putBoolean(KEY_FIRST_RESERVATION_POPUP, true);
				editor.apply();
				activity.congrats("");
			} else{
				editor.putBoolean(KEY_FIRST_RESERVATION_POPUP_SWIPE, true);
				editor.apply();
				activity.congrats("SWIPE");
			}
			 
		} else {
			activity.showMyTransactions();
		}
		// The server message toast is separate from the congrats or transactions choice above.
		if (showPopup) {
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			toast.show();
		}

	}

	@Override
	public void onPostReserveError(String error) {
		hideProgress();
		this.application.setMessage_locked(false);
		// 404 and 405 send the user to Visa enrollment, 403 shows the reservation-limit message,
		// and any other error is shown as text. Every case then pops one entry.
		if (error.equalsIgnoreCase("404") || error.equalsIgnoreCase("405") ) {
			activity.showEnrollVisaFragment();
		}
		else if(error.equalsIgnoreCase("403")) {
			Toast toast = Toast.makeText(activity, "You've reached the maximum number of reservations!", Toast.LENGTH_LONG);
			toast.show();
		} 
		else {
			Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
			toast.show();	
		}
		getFragmentManager().popBackStack();
		
	
	}

	@Override
	public void onGetUserSuccess(User user) {
		// A pending party deep link turns the post-link step into invite-and-accept instead of a
		// reservation.
		PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
		if(partyDeeplink == null)
			makeReservation();
		else 
			makeInviteAndAcceptParty();

	}

	public void makeInviteAndAcceptParty(){
		PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
		// Runs only when onGetUserSuccess found a deep link, so partyDeeplink is not null here.
		CreateInviteOperation createInviteOperation = new CreateInviteOperation(application, partyDeeplink.getP_id(), partyDeeplink.getU_id(), this);
		createInviteOperation.execute();
	}

	@Override
	public void onGetUserError(String error) {
		// If the user fetch fails, no reservation or party request is sent and the fragment
		// leaves.
		getFragmentManager().popBackStack();
	}

	@Override
	public void onPostAcceptPartySuccess(String data) {
		activity.showMyTransactions();
		// The deep link is cleared only after accepting succeeds; the error callbacks leave it
		// set.
		DataStore.getInstance().setPartyDeeplink(null);

	}

	@Override
	public void onPostAcceptPartyError(String error) {
		Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
		toast.show();

	}

	@Override
	public void onPostCreateInviteSuccess(String data) {
		PartyDeeplink partyDeeplink = DataStore.getInstance().getPartyDeeplink();
		// Reads the deep link again from DataStore to chain the accept request after the invite.
		AcceptPartyOperation acceptPartyOperation = new AcceptPartyOperation(application, partyDeeplink.getP_id(), this);
		acceptPartyOperation.execute();

	}

	@Override
	public void onPostCreateInviteError(String error) {
		Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
		toast.show();

	}

}
