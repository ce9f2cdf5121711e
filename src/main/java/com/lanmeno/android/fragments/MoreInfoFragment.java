/*
 * Shows the restaurant and deal that DataStore marks as focused: a summary header, a tabbed pager,
 * a map, a buy button and a favorite box. onStart runs initFragment, which binds the views, fills
 * in the texts, adds a fresh MapFragment and wires the listeners. Drags on the header, the info
 * scroll view and the menu web view all end up in onWebViewScroll. That method grows or shrinks
 * the pager container's layout weight until it reaches its upper limit, and then sets
 * scrollingUnlocked so those views scroll on their own. Favoriting changes the state locally
 * before the request is sent and changes it back if the request fails. Buying goes to
 * PurchaseFragment when logged in, or through LoginActivity and onActivityResult when not.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.abtesting.AzulABTesting;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.adapters.MoreInfoRestaurantPageAdapter;
import com.lanmeno.android.animations.SizedHeightScaleAnimation;
import com.lanmeno.android.asyncTasks.FavoriteDealOperation;
import com.lanmeno.android.asyncTasks.LoadMenuOperation;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.AzulFonts;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.ImageUtils;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.views.ScrollingScrollView;
import com.lanmeno.android.views.ScrollingWebView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the listener for favorite requests, menu loading and both scrolling views,
 * so those callbacks all act on the shared resize state held in the fields below.
 */
public class MoreInfoFragment extends AzulFragment implements FavoriteDealOperation.OnFavoriteListener, LoadMenuOperation.MenuOperationListener, ScrollingWebView.OnScrollListener, ScrollingScrollView.OnScrollListener {
	private static final String TAG = MoreInfoFragment.class.getSimpleName();
	private static final String DEVICE_ID = "com.lanmeno.deviceID";

	private Restaurant restaurant;
	private Deal deal;
	/**
	 * Holds pixels only for a moment inside initFragment; after that it is a percentage of the
	 * screen height, in the same units as the pager's layout weight.
	 */
	private double actionBarHeight;
	
	private LinearLayout merchantContainer;
	private ImageView merchantImage;
	private TextView merchantName;
	private TextView numLeft;
	private TextView regPrice;
	private TextView purchasePrice;
	TextView percentageOff;
	private TextView tv_openTime, num2, discount1, discount2;
	private ImageView badges_drinks;
	private LinearLayout ll_discount, ll_discount_number;
	private String queryId;
	private Boolean isDealFavorite;
	private TabPageIndicator tabs;
	private ViewPager infoPager;
	private FrameLayout pagerContainer;
	MoreInfoRestaurantPageAdapter infoAdapter;

	private Button buyButton;
	private String dealDescriptionString;
	private static int ORANGE;
	private static int WHITE;
	private static int DARK_BLUE;
	private MapFragment mapFrag;
	private FrameLayout mapContain;
	/**
	 * Set once viewMap has run, even when no map could be obtained, so map setup is tried at most
	 * once per initFragment.
	 */
	private Boolean isMapInit;
	private boolean isMapVisible;
	private boolean allowed = true;
	
	private ScrollingWebView menuView;
	private ScrollingScrollView moreInfoView;
	/**
	 * Time of the last touch event, shared by all three touch listeners to measure the
	 * milliseconds between moves.
	 */
	private long startTime;
	/**
	 * One VelocityTracker is shared by the three touch listeners: obtained or cleared on down,
	 * recycled and nulled on up or cancel.
	 */
	private VelocityTracker tracker;
	/**
	 * While false, the scroll view and web view listeners consume drags and turn them into
	 * resizes. Once true, they return false so the views scroll normally.
	 */
	boolean scrollingUnlocked;
	/**
	 * True from a header down until up or cancel; it lets onWebViewScroll resize even after
	 * scrolling is unlocked.
	 */
	private boolean calledFromHeader;
	/**
	 * Cleared in initFragment so that params is fetched again from the pager container of the new
	 * view on first use.
	 */
	boolean init;
	LinearLayout.LayoutParams params;
	/**
	 * Counts ignored scroll events whose direction differs from lastAction; see onWebViewScroll.
	 */
	byte eventcount;
	/**
	 * Scroll deltas smaller than this many pixels in either direction are ignored as jitter.
	 */
	private static int NOISE_RADIUS=8;
	int pxheight;
	boolean lastAction;
	boolean isMenuAvailable;
	boolean overscrolled;

	
	OnMoreInfoFragmentListener mCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.more_info_mp, container, false);
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not just once, because it needs getView() to be non-null; views are
        // bound again and the map fragment is replaced each time.
        initFragment();
    	setHasOptionsMenu(true);
    }
    
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.findItem(R.id.dropdown).setVisible(false);
		menu.findItem(R.id.mi_main_share).setVisible(true);
		
		// A serves_alcohol value of 0 hides the drinks item; any other value shows it.
		if(restaurant.getServes_alcohol() == 0){
			menu.findItem(R.id.mi_main_drinks).setVisible(false);
		}else{
			menu.findItem(R.id.mi_main_drinks).setVisible(true);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	public void initFragment(){
		// The focused deal must be non-null here, because isFavorite is called on it straight
		// away.
		restaurant = DataStore.getInstance().getFocusedRestaurant();
		// The deal the restaurant offers: bought with Buy, favorited with the favorite box.
		deal = DataStore.getInstance().getFocusedDeal();
		isDealFavorite = deal.isFavorite();
		// Kept for the analytics event sent when Buy is clicked.
		queryId = DataStore.getInstance().getCurrentSearchQuery();
		
		View view = getView();
		
		merchantContainer = (LinearLayout)view.findViewById(R.id.ll_moreinfo_merchant_summary);
		merchantImage = (ImageView)view.findViewById(R.id.iv_moreinfo_image);
		merchantName = (TextView)view.findViewById(R.id.tv_moreinfo_merchant);
		numLeft = (TextView)view.findViewById(R.id.tv_moreinfo_left);
		regPrice = (TextView)view.findViewById(R.id.tv_moreinfo_price_reg);
		purchasePrice = (TextView)view.findViewById(R.id.tv_moreinfo_price_purchase);
		percentageOff = (TextView)view.findViewById(R.id.tv_moreinfo_percentage);

		infoPager = (ViewPager)view.findViewById(R.id.vp_moreinfo_info);
		tabs = (TabPageIndicator)view.findViewById(R.id.tpi_moreinfo_tabs);
		
		infoAdapter = new MoreInfoRestaurantPageAdapter(application, activity, restaurant, this);
		infoPager.setAdapter(infoAdapter);
		tabs.setViewPager(infoPager);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		pxheight = dm.heightPixels;
		
		TypedValue tv = new TypedValue();
		// If the theme has no actionBarSize attribute, the bar counts as 0 high.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
		}else{
			actionBarHeight = 0;
		}
		// action bar height as a percentage of the screen height
		actionBarHeight = (actionBarHeight*100)/pxheight;
		
		tv_openTime = (TextView) view.findViewById(R.id.tv_openTime);
		badges_drinks = (ImageView) view.findViewById(R.id.badges_drinks);
		ll_discount = (LinearLayout) view.findViewById(R.id.ll_discount);
		ll_discount_number = (LinearLayout) view.findViewById(R.id.ll_discount_number);
		
		num2 = (TextView) view.findViewById(R.id.num2);
		discount1 = (TextView) view.findViewById(R.id.disount1);
		discount2 = (TextView) view.findViewById(R.id.disount2);
		
		pagerContainer = (FrameLayout)view.findViewById(R.id.fl_moreinfo_pager_container);
		init = false;
		
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Every page change hides the map first and tells the adapter and the tabs, so the
				// map shows only while page 2 is selected.
				mapContain.setVisibility(View.GONE);
				infoAdapter.changeTo(pos);
				tabs.notifyDataSetChanged();
				if (pos == 2){
					if (!init){
						params=(LinearLayout.LayoutParams)pagerContainer.getLayoutParams();
						init = true;
					}
					// The container is animated up only when its weight is below 60 minus the bar
					// percentage. With 8.75 that is 51.25, and it grows to 63.5 - 8.75 = 54.75.
					if (params.weight < (60.0-actionBarHeight)){
						SizedHeightScaleAnimation sc = new SizedHeightScaleAnimation(pagerContainer, params.weight, (float)(63.5-actionBarHeight));
						sc.setDuration(300);
						pagerContainer.startAnimation(sc);
					}
						
					mapContain.setVisibility(View.VISIBLE);
					// The map is set up lazily the first time its page is shown.
					viewMap(null);
				}
				if (pos == 1){
					if(!AzulApp.debug){
						int userId = Memory.getInstance(application).getUserId();
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("User_ID", String.valueOf(userId));
						flurryParams.put("Merchant_ID", String.valueOf(deal.getMerchantID()));
						flurryParams.put("Merchant_Name", String.valueOf(deal.getName()));
						flurryParams.put("device_token", getDeviceToken());
						
						FlurryAgent.logEvent("Merchant_Menu_Click", flurryParams);
					}
					if (!init){
						params=(LinearLayout.LayoutParams)pagerContainer.getLayoutParams();
						init = true;
					}
					// If the container has to grow first, the menu URL is loaded, and scrolling
					// unlocked, only when the animation ends. Otherwise the menu loads at once and
					// scrolling stays as it was.
					if (params.weight<(60.0-actionBarHeight)){
						SizedHeightScaleAnimation sc = new SizedHeightScaleAnimation(pagerContainer, params.weight, (float)(63.5-actionBarHeight));
						sc.setDuration(300);
						pagerContainer.startAnimation(sc);
						
						sc.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								menuView.refreshDrawableState();
								menuView.loadMenuURL();
								scrollingUnlocked = true;
							}
						});
					}else{
						menuView.loadMenuURL();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		buyButton = (Button)view.findViewById(R.id.b_moreinfo_buy);

		ORANGE = getResources().getColor(R.color.orange);
		WHITE = getResources().getColor(R.color.white);
		DARK_BLUE = getResources().getColor(R.color.blue_dark);
		
		 
		// Description, then a blank line, then the fine print.
		dealDescriptionString = restaurant.getRestaurantDescription() + "\n\n" + restaurant.getFineprint() + "\n";
		
		//summary
		merchantName.setText(restaurant.getName());
		percentageOff.setText(restaurant.getDiscount()+"% off");
		
		// Below 5 the inventory is shown with grouping, e.g. 3 gives "3 left today!". Otherwise
		// the text is cleared.
		if (restaurant.getInventory() < 5){
			numLeft.setText(String.format("%,d left today!", restaurant.getInventory()));
		}else{
			numLeft.setText("");
		}
		
		ImageUtils.displayHighResRestaurantImage(merchantImage, restaurant);
		
		// map
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// On a repeated onStart the previous MapFragment is removed, so maps don't pile up in the
		// container.
		if (mapFrag != null)
			fragmentTransaction.remove(mapFrag);
		mapFrag = new MapFragment();
		mapContain = (FrameLayout) getView().findViewById(R.id.fl_moreinfo_map);
		// commit() only schedules the transaction, so the map is asked for later in viewMap, which
		// copes with a null map.
		fragmentTransaction.add(R.id.fl_moreinfo_map, mapFrag).commit();
		isMapInit = false;
		isMapVisible = false;
		mapContain.setVisibility(View.GONE);

		tv_openTime.setText("Open Today " +restaurant.getOpen_time() + " - " + restaurant.getClosed_time());
		if (restaurant.getServes_alcohol() == 0){
			badges_drinks.setVisibility(View.GONE);
		}else{
			badges_drinks.setVisibility(View.VISIBLE);
		}
		
		// Under 6 left, e.g. 5, the number layout shows "5 left!" next to the discount. Otherwise
		// only the plain discount layout is shown.
		if (restaurant.getNum_left() < 6){
			ll_discount.setVisibility(View.GONE);
			ll_discount_number.setVisibility(View.VISIBLE);
			
			num2.setText(restaurant.getNum_left() + " left!");
			discount2.setText(restaurant.getDiscount() + "% off");
		}else{
			ll_discount.setVisibility(View.VISIBLE);
			ll_discount_number.setVisibility(View.GONE);
			
			discount1.setText(restaurant.getDiscount() + "% off");	
		}
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchase(v);
			}
		}); 
		CheckBox favoriteBox = (CheckBox)view.findViewById(R.id.cb_moreinfo_favorite);
		favoriteBox.setChecked(isDealFavorite);
		favoriteBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFavorite(v);
			}
		});
		
		isMenuAvailable = true;
		// set fonts
		setFonts();
		
		
		merchantContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					calledFromHeader = true;
					
					startTime = System.currentTimeMillis();
					if (tracker == null)
						tracker = VelocityTracker.obtain();
					else
						tracker.clear();
					
					tracker.addMovement(event);
					
					break;
				}
				case MotionEvent.ACTION_MOVE:{
					if (tracker == null)
						tracker = VelocityTracker.obtain();
					tracker.addMovement(event);
					
					// Velocity is in px per ms. For example, 0.5 px/ms over 40 ms gives 20 px,
					// sent as oldt = 20, t = 0, so the weight shrinks by 20/pxheight*100.
					long time = System.currentTimeMillis() - startTime; 
					startTime = System.currentTimeMillis();
					tracker.computeCurrentVelocity(1);
					// Moves faster than 5 px/ms are consumed without any resize.
					if(!(Math.abs(tracker.getYVelocity()) > 5.0f)){
						long velocity = (long) (time * tracker.getYVelocity());
						if (velocity > 0)
							onWebViewScroll(0, 0, 0, (int) velocity);
						else
							onWebViewScroll(0, (int) -velocity,0,  0);
					}else{
						return true;
					}
				
					break;
				}
				
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:{
					calledFromHeader = false;
					
					// Nulled after recycling so that the next down obtains a fresh tracker.
					if (tracker != null)
						tracker.recycle();
					tracker =null;
					break;
				}
				
				}
				return true;
			}

		});
		
		
		
	}

	/**
	 * Returns an empty string when there is no activity or the preference is absent.
	 */
	public String getDeviceToken() {
		String deviceToken = "";
		if (activity != null)
			deviceToken = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(DEVICE_ID, "");
		return deviceToken;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item selection, whichever item it is, shares the restaurant and is reported as
		// handled.
		activity.shareMoreInfoMealPlan(restaurant);
		return true;
	}
	
	// favorite
	public void addFavorite(View v) {
	// click, change, send
		toggleFavorite();

		// Sent after the toggle, so the request carries the new favorite state.
		FavoriteDealOperation favOp = new FavoriteDealOperation(application, deal.getDealID(), isDealFavorite, MoreInfoFragment.this);
		favOp.execute();
	}
	
	/**
	 * The local deal and the DataStore original are both toggled before the request is sent, so
	 * lists reflect the change at once; a failed request toggles them back.
	 */
	private void toggleFavorite() {
		this.isDealFavorite = !this.isDealFavorite;
		deal.setFavorite(this.isDealFavorite);
		if (DataStore.getInstance().getOrigDeal() != null)
			DataStore.getInstance().getOrigDeal().setFavorite(this.isDealFavorite);
		
		// mCallback is null when the host activity doesn't implement OnMoreInfoFragmentListener;
		// the adapter update is then skipped.
		if (mCallback != null){
			mCallback.updateDealAdapter();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any successful result, whatever its requestCode, restarts purchase. This is how a login
		// begun from purchase continues to the purchase screen, with the drawer's logged-in items.
		if (resultCode == Activity.RESULT_OK){
			activity.activityLogin();
			purchase(null);
		}
	}
	
	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		try{
			// A host that doesn't implement the interface is tolerated; favorite changes just
			// don't refresh its deal list.
			mCallback = (OnMoreInfoFragmentListener) activity;
		}catch(ClassCastException e){
			e.printStackTrace();
			mCallback = null;
		}

	}
	
	@Override
	public String getTitle(){
		return "";
	}
	
	public interface OnMoreInfoFragmentListener{
		public void updateDealAdapter();
	}

	@Override
	public void onFavoriteSuccess() {
		
	}

	@Override
	public void onFavoriteError(String errorDescription) {
		// Toggling again undoes the local change; the checkbox is reset only while the view still
		// exists.
		toggleFavorite();
		if (getView() != null)
			((CheckBox)getView().findViewById(R.id.cb_moreinfo_favorite)).setChecked(isDealFavorite);
	}
	
	public void viewMap(View v) {
		if (!isMapInit) {// map was never initialized
			// Assumes the host activity is an AzulMainActivity; without the services, or with a
			// null map, no map is set up, yet isMapInit still becomes true.
			if (((AzulMainActivity) getActivity()).isGMSInstalled()) {// check if GMS is installed
				GoogleMap lMap;
				// get map
				lMap = mapFrag.getMap();
				if (lMap != null) {
					setUpMap(lMap);
				}
			}
			isMapInit = true;
		}
	}
	
	public void purchase(View v) {
		// The A/B buy event is recorded on every click, whether or not the user is logged in.
		AzulABTesting.getInstance().recordEventBuyClicked();
		
		if(application.isLoggedIn()){
			int userId = Memory.getInstance(application).getUserId();
			String sort = "default";

			if(!AzulApp.debug){
				AzulFlurry.getInstance(application).sendFlurryEventDeals("Deal_Detail_Buy_Click", userId, queryId, deal, sort);
			}
			DataStore.getInstance().addFocusedDeal(deal, false);
			activity.addFragment(new PurchaseFragment(), true);
		} else {
			if(!AzulApp.debug){
				AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_From_Buy");
			}
			Intent i = new Intent(application, LoginActivity.class);
			// onActivityResult doesn't check request code 1; any RESULT_OK retries the purchase.
			startActivityForResult(i, 1);
			activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}


	private void setUpMap(GoogleMap googleMap) {
		googleMap.setMyLocationEnabled(true);
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		LatLng marker =new LatLng(restaurant.getLat(), restaurant.getLon());
		// The camera centers on the restaurant first, then animates to zoom level 18.
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker)); 
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(18));
		MarkerOptions m = new MarkerOptions();
		m.position(marker);
		m.title(restaurant.getName());

		
		googleMap.addMarker(m);
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				// Opens a directions URL with the restaurant's coordinates as the destination.
				// Returning true consumes the click, so the map's default marker behavior is
				// skipped.
				Intent direction = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?daddr=" + restaurant.getLat() + "," + restaurant.getLon()));
				startActivity(direction);
				return true;
			}
		});


	}
	
	public void setFonts(){

		merchantName.setTypeface(application.azulFonts.avenirMedium);
		purchasePrice.setTypeface(application.azulFonts.avenirMedium);
		regPrice.setTypeface(application.azulFonts.avenirMedium);
		numLeft.setTypeface(application.azulFonts.avenirMedium);
		tv_openTime.setTypeface(application.azulFonts.avenirMedium);
		num2.setTypeface(application.azulFonts.avenirMedium);
		discount1.setTypeface(application.azulFonts.avenirMedium);
		discount2.setTypeface(application.azulFonts.avenirMedium);

		buyButton.setTypeface(application.azulFonts.avenirBold);

		percentageOff.setTypeface(application.azulFonts.avenirMedium);
		
		// Text sizes are in sp and scaled by the shared multiplier; e.g. 1.25 makes the name 26 *
		// 1.25 = 32.5.
		AzulFonts fonts = AzulFonts.getInstance(activity);
		final float multiplier = fonts.fontMultiplier;
		
		merchantName.setTextSize(26.0f * multiplier);
		purchasePrice.setTextSize(16.0f * multiplier);
		regPrice.setTextSize(16.0f * multiplier);
		
		buyButton.setTextSize(24.0f * multiplier);
		percentageOff.setTextSize(16.0f*multiplier);
		numLeft.setTextSize(16.0f*multiplier);
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Relies on initFragment having run in onStart, which sets mapContain.
		mapContain.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMenuSuccess() {}

	@Override
	public void onLoadMenuFailure(int errorCode, String errorDescription) {
		// Records that the menu could not be loaded.
		isMenuAvailable = false;
	}

	@Override
	public void onWebViewScroll(int l, int t, int oldl, int oldt) {
		if (!init){
			params=(LinearLayout.LayoutParams)pagerContainer.getLayoutParams();
			init = true;
		}
		
		boolean zwoa;
		// oldt above t counts as one direction, anything else as the other, including no movement.
		if (oldt > t)
			zwoa = true;
		else zwoa = false;
		
		// Events against lastAction are dropped while eventcount is at most 2, each one raising
		// it. The event that finds it above 2 resets it, adopts its direction and is applied. So
		// the first three reversed events are dropped. Events matching lastAction are applied
		// without touching the count.
		if ((lastAction != zwoa) && (eventcount <= 2)){
			eventcount++;
		}else{
			if (eventcount > 2){
				eventcount = 0;
				lastAction = zwoa;
			}
			
			// An oldt of -1 locks scrolling again and restarts the timer before this event is
			// handled.
			if (oldt == -1){
				scrollingUnlocked = false;
				startTime = System.currentTimeMillis();
			}
		
			if ((!scrollingUnlocked) || (calledFromHeader)){
				// subscribe to webview scroll
				
				if ((((t-oldt) >= NOISE_RADIUS)||((t-oldt) <= -NOISE_RADIUS))){
					// The delta becomes a percentage of the screen height; e.g. 96 px on a 1920 px
					// screen adds 5 to the weight.
					params.weight += ((float)(t-oldt)/pxheight)*100f;
					if (params.weight < 27)
						params.weight = 27;

					// Reaching the upper limit caps the weight there and unlocks scrolling, which
					// hands later drags back to the content views.
					if (params.weight >= (63.5-actionBarHeight)){
						params.weight = (float) (63.5-actionBarHeight);
						scrollingUnlocked = true;
					}
					
					// The weight is changed in place, so a layout pass is needed for it to show.
					pagerContainer.requestLayout();
				}
				
			}
			
		}
	}

	@Override
	public void onScrollViewScroll(int l, int t, int oldl, int oldt) {
		// Scroll view scrolls go through the same debouncing and resize path as web view scrolls.
		onWebViewScroll(l,t,oldl,oldt);
	}
	
	/**
	 * While locked, drags on the scroll view are measured like header drags, but without setting
	 * calledFromHeader, and consumed. Once unlocked, events pass through. A null view gets no
	 * listener.
	 */
	public void setScrollingScrollView(ScrollingScrollView view){
		moreInfoView = view;
		if (moreInfoView != null){
			moreInfoView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!scrollingUnlocked){
						switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:{
							startTime = System.currentTimeMillis();
							if (tracker == null)
								tracker = VelocityTracker.obtain();
							else
								tracker.clear();
							
							tracker.addMovement(event);
							
							break;
						}
						case MotionEvent.ACTION_MOVE:{
							if (tracker == null)
								tracker = VelocityTracker.obtain();
							tracker.addMovement(event);
							
							long time = System.currentTimeMillis() - startTime; 
							startTime = System.currentTimeMillis();
							tracker.computeCurrentVelocity(1);
							if(!(Math.abs(tracker.getYVelocity()) > 5.0f)){
								long velocity = (long) (time * tracker.getYVelocity());
								if (velocity > 0)
									onWebViewScroll(0, 0, 0, (int) velocity);
								else
									onWebViewScroll(0, (int) -velocity,0,  0);
							}else{
								return true;
							}
						
							break;
						}
						
						
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:{
							if (tracker != null)
								tracker.recycle();
							tracker =null;
							break;
						}
						
						}
						return true;
					} else
						return false;
				}
			});
		}
		
	}
	
	/**
	 * Also stores the web view that the menu page's tab selection later calls loadMenuURL on, so
	 * it must be set before page 1 is chosen.
	 */
	public void setScrollingWebView(ScrollingWebView vie){
		menuView = vie;
		if (menuView != null){
			menuView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!scrollingUnlocked){
						switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:{
							startTime = System.currentTimeMillis();
							if (tracker == null)
								tracker = VelocityTracker.obtain();
							else
								tracker.clear();
							
							tracker.addMovement(event);
							
							break;
						}
						case MotionEvent.ACTION_MOVE:{
							if (tracker == null)
								tracker = VelocityTracker.obtain();
							tracker.addMovement(event);
							
							long time = System.currentTimeMillis() - startTime; 
							startTime = System.currentTimeMillis();
							tracker.computeCurrentVelocity(1);
							if(!(Math.abs(tracker.getYVelocity()) > 5.0f)){
								long velocity = (long) (time * tracker.getYVelocity());
								if (velocity > 0)
									onWebViewScroll(0, 0, 0, (int) velocity);
								else
									onWebViewScroll(0, (int) -velocity,0,  0);
							}else{
								return true;
							}
						
							break;
						}
						
						
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:{
							if (tracker != null)
								tracker.recycle();
							tracker =null;
							break;
						}
						
						}
						return true;
					} else
						return false;
				}
			});
		}
		
	}
	
}
