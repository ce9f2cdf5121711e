/*
 * Backs a three-page pager whose pages are picked by the filters array: two list pages share one
 * ListView adapter and a map page that hides the list. changePageTo records the selected page,
 * re-sorts the shared restaurant rows by distance or discount, and toggles each page's overlay.
 * The scroll listener and a deferred post keep firstVisibleDealPosition and
 * lastVisibleDealPosition current, and each visible restaurant is logged once into the DataStore
 * view list. Row clicks raise click-through counts in DataStore, and merchant add clicks start a
 * SuggestMerchantOperation that reports back to onSuggestMerchantFinish. dealsList always points
 * at the list of the most recently instantiated page.
 */
package com.lanmeno.android.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.asyncTasks.SuggestMerchantOperation;
import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.ImageUtils;
import com.lanmeno.android.util.QuickAction;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowsePageAdapter extends PagerAdapter implements IconPagerAdapter,
		SuggestMerchantOperation.OnSuggestMerchantListener, DealArrayAdapter.MerchantClickListener,
		RestaurantArrayAdapter.MerchantClickListener {

	private static final String DEVICE_ID = "com.lanmeno.deviceID";
	private AzulMainActivity activity;

	private ArrayList<View> pages;
	private int[] icons;
	private int[] selectedIcons;
	public RestaurantArrayAdapter restaurantAdapter;
	private String[] filters;
	private FragmentManager manager;
	public ListView dealsList;
	public Comparator<Object> sortByValue;
	public Comparator<Object> sortByIndex;
	private int selected;
	public int firstVisibleDealPosition;
	public int lastVisibleDealPosition;
	private OnCallRefreshListener callback;
	private String queryId;
	private Bitmap illustrationBitmap;
	private Deals dealsObject;
	private Restaurants restaurantsObject;

	private AzulApp application;

	public DealArrayAdapter adapter;
	public static String TAG = "BrowsePageAdapter";

	public SwipeRefreshLayout pullToRefresh;
	private boolean init = true;

	/**
	 * Registers itself as the click listener on both the restaurant adapter and its deal adapter,
	 * so merchant add taps from either row type reach onMerchantAddClick.
	 */
	public BrowsePageAdapter(AzulMainActivity activity, RestaurantArrayAdapter adapter, FragmentManager manager,
									Deals deals, Restaurants rests, String queryId, OnCallRefreshListener cb) {
		
		this.activity = activity;
		pages = new ArrayList<View>();
		icons = new int[] { R.drawable.tabs_timebids,
				 R.drawable.tabs_pricebids, R.drawable.tabs_location };

		selectedIcons = new int[] { R.drawable.tabs_timebids_selected,
				 R.drawable.tabs_pricebids_selected,
				R.drawable.tabs_location_selected };
		this.restaurantAdapter = adapter;
		this.restaurantAdapter.setMerchantClickListener(this);
		// Deal and merchant rows are drawn by the restaurant adapter's deal adapter.
		this.adapter = adapter.dealAdapter;
		this.adapter.setMerchantClickListener(this);

		this.filters = new String[] { "all", "price", "map" };
		this.manager = manager;
		
		this.selected = 0;
		this.application = activity.application;

		this.queryId = queryId;
		this.callback = cb;

		// The comparators must exist before the first sort, which puts rows in ascending distance
		// order to match page 0.
		initComparators();
		this.restaurantAdapter.sort(sortByIndex);
		
		

	}

	@Override
	public CharSequence getPageTitle(int position) {
		// This drawable and the empty title remain only for positions outside 0 to 2.
		Drawable myDrawable= activity.getResources().getDrawable(R.drawable.tabs_timebids_selected);
		String title = "";
		switch (position) {
			case 0:
				if(selected == 0){
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_proximity_sel);

				}
				else{
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_proximity);

				}
				title = "Distance";
				break;
	
			case 1:
				if(selected == 1){
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_price_sel);

				}
				else{
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_price);

				}
				title = "Discount";
				break;
	
			case 2:
				if(selected == 2){
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_map_sel);

				}
				else{
					myDrawable= activity.getResources().getDrawable(R.drawable.tabbar_map);

				}
				title = "Map";
				break;
			default:
				break;
		}
		
		// ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size here
		// or the icon would not appear at its natural size.
		myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
		
		 // Replace blank spaces with image icon
	    SpannableString sb = new SpannableString("   " + title);
	    ImageSpan imageSpan = new ImageSpan(myDrawable, ImageSpan.ALIGN_BOTTOM);
	    // The span covers only index 0, so the first space is drawn as the icon and the other two
	    // spaces pad it from the title.
	    sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		return sb;
	}

	public void setAdapter(RestaurantArrayAdapter adapter){
		this.restaurantAdapter = adapter;
	}

	public void setRestaurantsObject(Restaurants rests){
		this.restaurantsObject = rests;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.page_browse_list, container,
				false);

		// Position indexes filters directly, so it must stay below filters.length, which equals
		// getCount.
		String type = filters[position];

		if (!type.equals("map")) {
			// Each list page overwrites dealsList, so later calls such as showPopup act on
			// whichever list was instantiated last.
			dealsList = (ListView) view
					.findViewById(R.id.lv_browselist_list);
			dealsList.setOnScrollListener(new DealListScrollListener());
			dealsList.setAdapter(restaurantAdapter);
			// In the favorites case an empty view with an illustration is shown whenever the list
			// has no rows.
			if (type.equals("favorites")) {
				LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.ll_browselist_empty);
				TextView emptyTextView = (TextView) view
						.findViewById(R.id.tv_browselist_empty_view);
				emptyTextView.setTypeface(application.azulFonts.avenirMedium);
				ImageView illustrationView = (ImageView) view
						.findViewById(R.id.iv_browselist_illustration);
				
				illustrationBitmap = ImageUtils.getInstance(activity).getDefaultFavoriteIcon(activity);
				illustrationView.setImageBitmap(illustrationBitmap);
				dealsList.setEmptyView(emptyView);
			}
			dealsList.addOnLayoutChangeListener(new
					View.OnLayoutChangeListener()
			{
			@Override
				public void onLayoutChange(View v,
					int left, int top, int right,
					int bottom, int oldLeft, int
					oldTop, int oldRight, int
					oldBottom) {
				// The listener removes itself in its first callback, so it fires for one layout
				// pass only.
				dealsList.removeOnLayoutChangeListener(this);
			}
			});
			//Listening when user is clicking on an item
			dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{	
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id)
				{
					// Restaurant and Deal rows open details; merchant rows are ignored.
					Object item = restaurantAdapter.getItem(position);
					// Deal rows take a shorter path: they are focused and opened without an
					// analytics event or click-through count.
					if(item instanceof Restaurant){
						Restaurant restaurant = (Restaurant) item;

						// Analytics events are sent only when the app is not in debug mode.
						if (!AzulApp.debug) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Restaurant_ID", restaurant.getRestaurant_id());
							flurryParams.put("device_token", getDeviceToken());
							FlurryAgent.logEvent("Restaurant_List_Item_Click", flurryParams);
						}

						DataStore.getInstance().addFocusedRestaurant(restaurant, true);
						updateClickThroughs(restaurant);
						activity.showMoreInfoFragment();
					} else if (item instanceof Deal) {
						DataStore.getInstance().addFocusedDeal((Deal) item, true);
						activity.showDealMoreInfoFragment();
					}
				}
			});
			// Only the first list page created has its overlay hidden here; the overlays of later
			// pages are set by changePageTo.
			if (init) {
				View overlay = view.findViewById(R.id.v_browselist_overlay);
					overlay.setVisibility(View.GONE);
				init = false;
			}

			// Posting defers the view logging until the list has laid out rows, so the first and
			// last visible positions are meaningful.
			dealsList.post(new Runnable() {
				@Override
				public void run() {
					updateDealViewWithoutScrolling();
				}
			});
		} else {
			view.findViewById(R.id.lv_browselist_list).setVisibility(
					View.GONE);
		}

		// The index matches the position only while pages are first created in ascending order;
		// for example, with size 1, position 1 is appended at index 1.
		if (position < pages.size()) {
			pages.set(position, view);
		} else {
			pages.add(view);
		}

		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	/**
	 * Returns the stored device id, or an empty string when there is no activity or no value is
	 * saved under DEVICE_ID.
	 */
	public String getDeviceToken(){
		String deviceID = "";
		if(activity != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			deviceID = prefs.getString(DEVICE_ID, "");
		}
		return deviceID;
	}
	
	/**
	 * Shows the refresh spinner before calling the refresh callback; pullToRefresh must be
	 * assigned first.
	 */
	public void refreshDealList(){
		hidePullToRefresh();
		callback.onCallRefresh();
	}

	public void hidePullToRefresh() {
		// Posting queues setRefreshing(true) on the view's message queue, so it runs after any
		// pending layout.
		pullToRefresh.post(new Runnable() {

			@Override
			public void run() {
				pullToRefresh.setRefreshing(true);
			}

		});
	}
	public void upDateView(Restaurant r){
		// 999999 is the not-found sentinel; every item in mRestaurants is cast to Restaurant, and
		// ids are matched ignoring case.
		int index = 999999;
		for(int i=0; i<restaurantAdapter.mRestaurants.size(); i++){
			Object item = restaurantAdapter.mRestaurants.get(i);
			Restaurant restaurant = (Restaurant) item;
        	if(restaurant.getRestaurant_id().equalsIgnoreCase(r.getRestaurant_id())){
        		index = i;
        		break;
        	}
		}
		if(index!=999999){
			// lastVisibleDealPosition is exclusive; for example, with the first at 5 and the last
			// at 9, index 7 maps to child 2 and index 9 is skipped.
			if (index < lastVisibleDealPosition && index >= firstVisibleDealPosition) {
				// list children are indexed relative to the first visible row
				TextView tv_timer = (TextView) dealsList.getChildAt(index - firstVisibleDealPosition).findViewById(R.id.tv_dealslist_deal_percentage);
				tv_timer.setText("text123");
			}

		}

	}
	public void showPopup(){
		// Targets adapter row 0. Header views are subtracted so the child index counts adapter
		// rows; if row 0 is scrolled off screen, nothing is shown.
		int wantedPosition =0;
		int firstPosition = dealsList.getFirstVisiblePosition() - dealsList.getHeaderViewsCount();
		int wantedChild = wantedPosition - firstPosition;
		if (wantedChild < 0 || wantedChild >= dealsList.getChildCount()) {
			return;
		}
		TextView tv_timer = (TextView) dealsList.getChildAt(wantedChild).findViewById(R.id.tv_dealslist_deal_percentage);

		ActionItem nextItem 	= new ActionItem(1, "Discounts change depending on the time-of-day, so lock-in those discounts now!", activity.getResources().getDrawable(R.drawable.menu_up_arrow),true,13);
		// The tip is anchored to the percentage text of the first row.
		QuickAction quickAction = new QuickAction(activity.getApplicationContext(), 1);
		quickAction.addActionItem(nextItem);
		quickAction.show(tv_timer);



	}
	public int getFirstPosition(){
		return firstVisibleDealPosition;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays referenced in pages, so changePageTo can still reach it after the view is
		// removed.
		container.removeView((View) object);
		((View) object).destroyDrawingCache();

	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}

	@Override
	public int getCount() {
		// Always 3, and filters and the icon arrays must keep the same length.
		return icons.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void changePageTo(int i) {
		// selected drives the highlighted tab icon in getPageTitle and the value returned by
		// getSelectedFilter.
		selected = i;
		String type = filters[i];
		initComparators();
		if (type.equals("all"))
			this.restaurantAdapter.sort(sortByIndex);
		if (type.equals("price"))
			this.restaurantAdapter.sort(sortByValue);
			// These lines run for every page index, not only price, so pages.get(i) must already
			// exist. The chosen page's overlay fades out, and the loop below makes every other
			// page's overlay visible.
			View overlay = this.pages.get(i).findViewById(R.id.v_browselist_overlay);
			overlay.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out_short));
			overlay.setVisibility(View.GONE);

		for (int k = 0; k < pages.size(); k++) {
			if (k != i)
				pages.get(k).findViewById(R.id.v_browselist_overlay)
						.setVisibility(View.VISIBLE);
		}
	}
	public void scrollToIndex(int index){
		// The index is also used as the pixel offset from the top, so index 3 puts row 3 three
		// pixels below the list's top edge.
		dealsList.setSelectionFromTop(index,index);
	}
	private void initComparators() {
		sortByValue = new Comparator<Object>() {

			public int compare(Object lhs, Object rhs) {

				int c = 0;

				// Any pair that is not two restaurants compares equal, so deal and merchant rows
				// are never reordered relative to others by this test.
				if (lhs instanceof Restaurant && rhs instanceof Restaurant) {

					Restaurant lhsDeal = (Restaurant) lhs;
					Restaurant rhsDeal = (Restaurant) rhs;

					// Compares rhs against lhs to give descending discount; for example, discounts
					// of 35 and 20 sort 35 first.
					c = new Integer(rhsDeal.getDiscount()).compareTo(lhsDeal
							.getDiscount());
				}

				return c;
			}

		};

		sortByIndex = new Comparator<Object>() {
			public int compare(Object lhs, Object rhs) {

				int c = 0;

				if (lhs instanceof Restaurant && rhs instanceof Restaurant) {

					Restaurant lhsDeal = (Restaurant) lhs;
					Restaurant rhsDeal = (Restaurant) rhs;

					// Compares lhs against rhs to give ascending distance, so the nearest
					// restaurant comes first.
					c = new Double(lhsDeal.getDistance())
							.compareTo(rhsDeal.getDistance());
				}

				return c;
			}
		};
	}

	public String getSelectedFilter() {
		String filter = filters[selected];

		return filter;
	}

	
	class DealListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
			firstVisibleDealPosition = firstVisibleItem;
			// The end is exclusive: first 4 with 6 visible gives the range 4 to 10.
			lastVisibleDealPosition = firstVisibleItem + visibleItemCount;
			updateDealViews(firstVisibleDealPosition, lastVisibleDealPosition);
		}	
	}
	public interface OnCallRefreshListener {
		public void onCallRefresh();
	}

	@Override
	public void onMerchantAddClick(OtherMerchant merchant) {
		if (!AzulApp.debug) {
			AzulFlurry.getInstance(application).sendFlurryEvent("Suggest_Merchant_Click", merchant);
		}

		// The merchant row is drawn by the restaurant adapter, so that adapter is notified after
		// removal from the deal adapter.
		adapter.remove(merchant);
		restaurantAdapter.notifyDataSetChanged();
		// Dropping the merchant from the cached list for queryId keeps it from coming back on the
		// next rebuild of this query.
		DataStore.getInstance().removeMerchantFromList(queryId, merchant.getMerchantId());
		SuggestMerchantOperation suggestOp = new SuggestMerchantOperation(merchant, application, this);
		suggestOp.execute();
	}

	@Override
	public void onSuggestMerchantFinish(String merchantName) {
		String addMessage = "Thanks for suggesting we add " + merchantName + " to TasteBud. We will be sure to invite them to join.";
		if(activity != null){
			Toast.makeText(activity, addMessage, Toast.LENGTH_LONG).show();
		}
	}

	public void updateDealViewWithoutScrolling(){
		// getLastVisiblePosition is inclusive, so adding 1 gives the exclusive end that onScroll
		// uses; rows 2 to 6 on screen become the range 2 to 7.
		updateDealViews(dealsList.getFirstVisiblePosition(), dealsList.getLastVisiblePosition() + 1);
	}

	/*
		Hits everytime the items in the visible list changes.
		This works for the list view rendering loop. (I.e. When the list is scrolled)
	 */
	public void updateDealViews(int startPos, int endPos) {
		// Each restaurant is recorded at most once. Deal and merchant rows are not recorded.
		List<MealPlanStats> dealViewList = DataStore.getInstance().getDeal_views();
		for (int i = startPos; i < endPos; i++) {
			if (!(restaurantAdapter.getItem(i) instanceof Restaurant)) {
				continue;
			}
			Restaurant item = (Restaurant) restaurantAdapter.getItem(i);
			boolean found = checkMealPlanStats(dealViewList, item);

			// A new entry always starts with a count of 1, and "-69" stands in as the user id when
			// no user is signed in.
			if (!found) {
				String user_id = "-69";
				if(application.getCurrentUser() != null){
					user_id = "" + application.getCurrentUser().getUserId();
				}
				// restaurant currently not in viewed list, so we make a view object
				MealPlanStats mealPlanStats = new MealPlanStats(user_id, item.getRestaurant_id(), item.getLivePriceQuantumId(), item.getDailyPriceQuantumId(), item.getGroup_id(), 1, item.getLabel(), "", "");
				DataStore.getInstance().getDeal_views().add(mealPlanStats);
			}
		}
	}

	/**
	 * Linear scan matching restaurant ids case-insensitively; returns false for an empty list.
	 */
	public boolean checkMealPlanStats(List<MealPlanStats> dealViewList, Restaurant restaurant){
		boolean found = false;
		for (int i = 0; i < dealViewList.size(); i++) {
			MealPlanStats mealPlanStats1 = dealViewList.get(i);
			if (mealPlanStats1.getRestaurantId().equalsIgnoreCase(restaurant.getRestaurant_id())) {

				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the index of the first entry whose id matches case-insensitively, or the sentinel
	 * 88888888 when none matches.
	 */
	public int checkClickThroughStats(List<MealPlanStats> clickThoughsList, Restaurant restaurant){
		int found = 88888888;
		for (int i = 0; i < clickThoughsList.size(); i++) {
			MealPlanStats mealPlanStats1 = clickThoughsList.get(i);
			if (mealPlanStats1.getRestaurantId().equalsIgnoreCase(restaurant.getRestaurant_id())) {

				found = i;
				break;
			}
		}
		return found;
	}


	public void updateClickThroughs(Restaurant restaurant){
		List<MealPlanStats> clickThoughsList = DataStore.getInstance().getClick_thoughs();
		int found = checkClickThroughStats(clickThoughsList, restaurant);

		// A first click adds an entry with a count of 1; a repeat click increments the count in
		// place, for example from 2 to 3, and saves the list back through updateClick_thoughs.
		if (found == 88888888) {
			String user_id = "-69";
			if(application.getCurrentUser() != null){
				user_id = "" + application.getCurrentUser().getUserId();
			}
			// restaurant currently not in click-through list, so we make a new entry
			MealPlanStats mealPlanStats = new MealPlanStats(user_id, restaurant.getRestaurant_id(), restaurant.getLivePriceQuantumId(), restaurant.getDailyPriceQuantumId(), restaurant.getGroup_id(), 1, restaurant.getLabel(), "", "");
			clickThoughsList.add(mealPlanStats);
		} else {
			MealPlanStats mealPlanStats = clickThoughsList.get(found);
			int count = mealPlanStats.getCount()+1;
			mealPlanStats.setcount(count);
			clickThoughsList.set(found, mealPlanStats);
			DataStore.getInstance().updateClick_thoughs(clickThoughsList);
		}
	}

}
