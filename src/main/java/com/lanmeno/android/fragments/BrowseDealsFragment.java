/*
 * Shows the deals found for one search query as a tabbed pager with a map tab, keeps their prices
 * current from a background bidding thread, and sends buy clicks either to purchase or to login
 * first. The query id comes from DataStore in onCreate, or from saved state, and initFragment then
 * reads that query's Deals and OtherMerchants from DataStore to build the list adapter and the
 * BrowsePageAdapter. The map child fragment is added in onCreateView but gets its markers only the
 * first time its tab is selected. onResume starts a BiddingThread whose messages reach
 * biddingHandler, which updates the stored Deal and flags visible rows; onPause stops it.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.abtesting.AzulABTesting;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.activities.TutorialActivity;
import com.lanmeno.android.adapters.BrowsePageAdapter;
import com.lanmeno.android.adapters.RestaurantArrayAdapter;
import com.lanmeno.android.asyncTasks.FavoriteDealOperation;
import com.lanmeno.android.bidding.BiddingThread;
import com.lanmeno.android.pojos.Constants;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Memory;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.viewpagerindicator.TabPageIndicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The favorite and refresh callbacks have empty bodies here, so those events change nothing in
 * this fragment.
 */
public class BrowseDealsFragment extends AzulFragment implements FavoriteDealOperation.OnFavoriteListener, BrowsePageAdapter.OnCallRefreshListener
{
	public static final String NO_DEALS_MESSAGE = "We couldn't find any deals for you. Please search again!";
	public static final String NO_FAVORITES_MESSAGE = "You have no favorites!";

	/**
	 * Saved-state keys; the deal is saved by id and looked up again in the restored query's Deals
	 * when the fragment is recreated.
	 */
	private static final String KEY_QUERY_ID = "com.lanmeno.query_id";
	private static final String KEY_LOGIN_DEAL_ID = "com.lanmeno.login_deal_id";
    private static final String TAG = BrowseDealsFragment.class.getSimpleName();
    /**
     * Preference flag that makes the tutorial appear only once, until the preference is cleared.
     */
    private static final String KEY_BROWSE_DEALS_TUTORIAL_SHOWN = "com.lanmeno.key_browse_deals_tutorial.shown";

    /**
     * Preference key read by getDeviceToken; its value is sent as device_token with analytics
     * events.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

	private Restaurants restaurantsObject;
	private String queryId;
	/**
	 * Deal the user tried to buy while logged out; onActivityResult replays the buy with it after
	 * a successful login (request code 0).
	 */
	private Deal loginSelectedDeal = null;
	private BrowsePageAdapter dealsAdapter;
	private Deals dealsObject;
	private ViewPager dealsPager;
	private TabPageIndicator tabs;
	private FrameLayout mapContain;
	private MapFragment mapFrag;
	/**
	 * Whether markers and the info-window listener have been added to the current map; reset each
	 * time onCreateView makes a new MapFragment.
	 */
	private boolean isMapInit;
	
	/**
	 * Running bid poller; it is non-null only between onResume (with a query) and onPause, which
	 * lets startBidding avoid starting a second one.
	 */
	private BiddingThread biddingOp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The current search query is the default; a saved query id overrides it, so a recreated
		// fragment shows the same results.
		queryId = DataStore.getInstance().getCurrentSearchQuery();
		
		if (savedInstanceState != null)
		{
            queryId = savedInstanceState.getString(KEY_QUERY_ID, queryId);
            String loginDealId = savedInstanceState.getString(KEY_LOGIN_DEAL_ID);
            Deals savedDeals = DataStore.getInstance().getDeals(queryId);
            // Both must exist: the deal can only be restored if its query's Deals are still held
            // in DataStore.
            if (loginDealId != null && savedDeals != null)
            {
                loginSelectedDeal = savedDeals.getDeal(loginDealId);
            }
		}

        AzulABTesting.getInstance().recordEventDealsViewed();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so the pager and tab views it fills already exist.
		initFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the login started in onDealBuyClick; on success the buy is retried
		// with the remembered deal, which now takes the logged-in path.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			this.onDealBuyClick(loginSelectedDeal);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate( R.layout.fragment_browse_deals, container, false );
		tabs = (TabPageIndicator) view.findViewById( R.id.tpi_deals_tabs );
		dealsPager = (ViewPager) view.findViewById( R.id.vp_deals_feed );
		
		// A new map is made for each view; any map already in the container from an earlier view
		// is removed first, so only one is attached.
		mapFrag = new MapFragment();
		mapContain = (FrameLayout) view.findViewById(R.id.fl_mapView_browse);
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		Fragment oldMap = getFragmentManager().findFragmentById(R.id.fl_mapView_browse);
		if (oldMap != null)
		{
			trans.remove(oldMap);
		}
		trans.add(R.id.fl_mapView_browse, mapFrag).commit();
		// The new map has no markers yet; they are added the first time the map tab is selected.
		isMapInit = false;
		
		return view;
	}

	@Override
    public void onCallRefresh() {

    }

	public void initFragment()
	{		
		// Null means DataStore no longer holds this query's results, so the user is told and the
		// fragment is popped off the back stack.
		dealsObject = DataStore.getInstance().getDeals( queryId );
		
		if (dealsObject == null)
		{
			Toast.makeText(activity,  "Something went wrong with resuming your search.", Toast.LENGTH_SHORT ).show();
			getFragmentManager().popBackStack();
		}
		else
		{
			
			//initialize other merchants object
			OtherMerchants otherMerchantsObject = DataStore.getInstance().getOtherMerchants(queryId);
			
			//combine results
			ArrayList<Object> dealsMerchants = new ArrayList<Object>();
			// Deals first, then other merchants, in one mixed list that RestaurantArrayAdapter
			// shows.
			dealsMerchants.addAll(dealsObject.toArrayList());
			dealsMerchants.addAll(otherMerchantsObject.getOtherMerchants().values());
			
			RestaurantArrayAdapter adapter = new RestaurantArrayAdapter( activity, dealsMerchants, application, application.azulFonts.fontMultiplier );
			DataStore.getInstance().setRestaurantAdapter(adapter);
			
			dealsAdapter = new BrowsePageAdapter( activity, adapter, getFragmentManager(), dealsObject, restaurantsObject, queryId, this );
			dealsPager.setAdapter( dealsAdapter );
			dealsPager.setOffscreenPageLimit(4); // keeps all pages alive
			tabs.setViewPager( dealsPager );
			tabs.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Every page change hides the map; only position 3 shows it again below.
					// Positions 1, 2 and 3 each log their own analytics event.
					mapContain.setVisibility(View.GONE);
					dealsAdapter.changePageTo( position );
					tabs.notifyDataSetChanged();

                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("device_token", getDeviceToken());

					if(position==1)
					{
						if(!AzulApp.debug)
							FlurryAgent.logEvent("Main_price_sort", flurryParams);
					}
					
					if(position==2)
					{
						if(!AzulApp.debug)
							FlurryAgent.logEvent("Deal_List_Sort_Favorite", flurryParams);
					}

					if(position==3)
					{
						// getMap can return null while the map is not ready; isMapInit then stays
						// false, so the next visit to this tab tries again.
						if(!isMapInit)
						{
							GoogleMap gMap = mapFrag.getMap();
							if(gMap!=null)
							{
								gMap.setMyLocationEnabled(true);
								setUpMap(mapFrag.getMap());
								isMapInit = true;
							}
						}
						if(!AzulApp.debug)
							FlurryAgent.logEvent("Main_maps_sort", flurryParams);
						mapContain.setVisibility(View.VISIBLE);
					}
				}

                @Override
				public void onPageScrollStateChanged(int state) {

				}

			} );
		}
			
	}

    /**
     * Returns the stored device id, or an empty string when there is no activity or nothing is
     * saved under the key.
     */
    public String getDeviceToken() {
        String token = "";

        if(activity != null) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            token =  preferences.getString(DEVICE_ID, "");
        }

        return token;
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString(KEY_QUERY_ID, queryId);
		// Only the id is saved; onCreate maps it back to a Deal object from the restored query.
		if (loginSelectedDeal != null)
		{
			outState.putString(KEY_LOGIN_DEAL_ID, loginSelectedDeal.getDealID());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
        Map<String,String> flurryParams = new HashMap<String,String>();
        flurryParams.put("device_token",getDeviceToken());
        if(!AzulApp.debug)
            FlurryAgent.logEvent("Deal_List_View", flurryParams);

		// Bidding needs a query id; without one there are no deals to update.
		if (queryId != null)
		{
			startBidding();
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// If the map tab is showing, the map is hidden and the pager goes back to the first tab
		// before the fragment pauses.
		if(dealsAdapter!=null)
		{
			String selected = dealsAdapter.getSelectedFilter();
			if(selected!=null)
			{
				if(selected.equals("map"))
				{
					if(mapContain!=null && tabs!=null)
					{
						mapContain.setVisibility(View.INVISIBLE);
						tabs.setCurrentItem(0);
					}
				}
			}
		}
		if(!AzulApp.debug)
			FlurryAgent.endTimedEvent("Deal_List_View");

		// Stops the poll and clears the field, so the next onResume starts a fresh thread.
		if (biddingOp != null)
		{
			biddingOp.stopBidding();
			biddingOp = null;
		}
	}

	/**
	 * Logged-in users go straight to PurchaseFragment with the deal marked focused; others get
	 * LoginActivity, and the deal is kept so onActivityResult can finish the purchase.
	 */
	public void onDealBuyClick(Deal selectedDeal)
	{
		logFlurryEvent("Deal_List_Item_Buy_Click", selectedDeal);

		if ( application.isLoggedIn() )
		{
			DataStore.getInstance().addFocusedDeal( selectedDeal, false );
			( (AzulMainActivity) getActivity() ).addFragment( new PurchaseFragment(), true );
		}
		else
		{
			if(!AzulApp.debug)
                AzulFlurry.getInstance(application).sendFlurryEventTemp("Login_From_Buy");

			//prompt for login
            loginSelectedDeal = selectedDeal;

            Intent i = new Intent(getActivity(), LoginActivity.class);

            startActivityForResult(i, 0);

            //start login activity from bottom
            activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}

	@Override
	public void onFavoriteSuccess() {

	}

	@Override
	public void onFavoriteError(String pickedDealID) {

	}
	
	/**
	 * Filter names "all" and "map" are reported as "default", so a buy from the map tab is logged
	 * with sort "default"; any other filter name is sent unchanged.
	 */
	public void logFlurryEvent(String event, Deal deal)
	{
		if(!AzulApp.debug)
		{
			int userId = Memory.getInstance(application).getUserId();
			
			String sort = dealsAdapter.getSelectedFilter();
			if(sort.equals("all")||sort.equals("map"))
			{
				sort = "default";
			}
            AzulFlurry.getInstance(application).sendFlurryEventDeals(event, userId, queryId, deal, sort);
		}
	}

    /**
     * Centers on the last known location from the best enabled provider, then adds one marker per
     * merchant and location and opens a deal's details when a marker's info window is tapped.
     */
    private void setUpMap(GoogleMap googleMap)
    {
    	HashMap<String, Marker> merchantMarkers = new HashMap<String, Marker>();
    	HashMap<String, String> merchantLocations = new HashMap<String, String>();
    	
    	googleMap.setMyLocationEnabled(true);
    	
    	LocationManager locationManager = (LocationManager) 
                activity.getSystemService( Context.LOCATION_SERVICE );
		//We have to define the criteria object in which android provider is defined 
		Criteria criteria = new Criteria();
		
		//This is the provider we are looking for
		String provider = locationManager.getBestProvider(criteria, true);
		
		Location location;
		
		if(provider != null && !provider.isEmpty())
		{
			//Get the location from this provider
			location = locationManager.getLastKnownLocation(provider);
		}
		else
		{
			location = null;
		}
		
		// No enabled provider, or no cached fix from it: fall back to the Constants defaults so
		// the camera still has a center.
		if(location == null)
		{
			location = new Location("AzulDefaultLocation");
	        location.setLatitude(Constants.DEFAULT_LATITUDE);
	        location.setLongitude(Constants.DEFAULT_LONGITUDE);
		}
    	
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        double myLat = location.getLatitude();
        double myLon = location.getLongitude();

        LatLng center = new LatLng(myLat, myLon);
        
		// The camera jumps to the center first and then animates the zoom to level 14 around it.
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(14));
        
        MarkerOptions options = new MarkerOptions();
		for (Deal o : dealsObject.toArrayList())
		{
			// Coordinate key; merged with the merchant id below, so one merchant at one spot gets
			// exactly one marker.
			String merchantLocKey = o.getLocation().get("lat")+" "+o.getLocation().get("lon");
			
			// Example: two deals from the same merchant at the same lat/lon share this key, so the
			// second finds the first marker and its snippet becomes "$10.00 value; $8.50 value".
			String key = o.getMerchantID()+" "+merchantLocKey;
			Marker current = merchantMarkers.get(key);
			if(current == null)
			{
				LatLng newMarker;
				// A different merchant already sits at these exact coordinates, so this marker is
				// shifted by up to 0.0001 degrees in each axis.
				if(merchantLocations.get(merchantLocKey)!=null)
				{
					// offset markers that share a location so they don't overlap
					merchantLocations.put(merchantLocKey, o.getMerchant());
					double newLat = (Double) o.getLocation().get("lat")+(Math.random()/10000);
					double newLon = (Double) o.getLocation().get("lon")+(Math.random()/10000);
					newMarker = new LatLng( newLat, newLon);
				}
				else
				{
					merchantLocations.put(merchantLocKey, o.getMerchant());
					newMarker = new LatLng( (Double) o.getLocation().get("lat"), (Double) o.getLocation().get("lon") );
				}
				// One MarkerOptions is reused, but position, title and snippet are set again on
				// each call, so nothing carries over between markers.
				current = googleMap.addMarker( options.position( newMarker ).title( o.getMerchant() ).snippet( String.format( "$%.02f value", o.getPriceReg() ) ) );
				merchantMarkers.put(key, current);
			}
			else
			{
				String currentSnippet = current.getSnippet();
				current.setSnippet( currentSnippet + "; " +String.format( "$%.02f value", o.getPriceReg() ) );
			}

		}

		googleMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				// Matching is by merchant title, so the first deal in the list with that merchant
				// name is opened, whichever of its locations was tapped.
				String merch = marker.getTitle();
				Deal selectedDeal = null;
				
				for (Deal o : dealsObject.toArrayList())
				{
					if (o.getMerchant().equals(merch))
					{
						selectedDeal = o;
						break;
					}
				}

				if (selectedDeal != null)
				{
					if(!AzulApp.debug)
					{
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("Deal_ID", selectedDeal.getDealID());
						flurryParams.put("device_token",getDeviceToken());
						FlurryAgent.logEvent("Deal_List_Item_Click", flurryParams);
					}
					// Marks the deal focused with true, unlike the buy path's false, before the
					// details screen is shown.
					DataStore.getInstance().addFocusedDeal( selectedDeal, true );
					activity.showMoreInfoFragment();
				}
			}
		});

    }

	@Override
	public void onStart()
	{
		super.onStart();
		showTutorial();
	}

	//tutorial
    public void showTutorial() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is written before the tutorial starts, so a later onStart will not launch it
        // again.
        if(!settings.getBoolean(KEY_BROWSE_DEALS_TUTORIAL_SHOWN, false))
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(KEY_BROWSE_DEALS_TUTORIAL_SHOWN, true);
            editor.apply();

            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
            intent.putExtra("position", Gravity.BOTTOM);
            intent.putExtra("array", new float[]{1,55,20,120,3});
            intent.putExtra("prompt", "Tap Anywhere to Continue");
            startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
        }
    }

    public void notifyDataSetChanged() {

    }

    @Override
    public String getTitle() {
        return "Browse Deals";
    }
    
	/**
	 * Bound to the looper of the thread that creates the fragment; BiddingThread posts here, so
	 * list and Deal changes happen on that thread.
	 */
	private Handler biddingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Code 999 only asks the visible list to redraw; any other message carries one bid
			// update in its data bundle.
			if (msg.what == 999)
			{
				ListView listView = dealsAdapter.dealsList;
				ArrayAdapter<?> adapter = (ArrayAdapter<?>) listView.getAdapter();
				
				adapter.notifyDataSetChanged();
			}
			else
			{
				Bundle b = msg.getData();
				
				String dealId = b.getString("dealId");
				// The price arrives as a string and is parsed into an exact BigDecimal.
				BigDecimal priceNow = new BigDecimal(b.getString("priceNow"));
				int inventory = b.getInt("inventory");
				String bidId = b.getString("bidId");
				
				updateDeal(dealId, priceNow, inventory, bidId);
			}
		}
	};
	
	/**
	 * Guarded so repeated onResume calls without an onPause in between never run two threads.
	 */
	private void startBidding()
	{
		if (biddingOp == null)
		{
			biddingOp = new BiddingThread(queryId, biddingHandler);
			biddingOp.start();
		}
	}

	/**
	 * A bid is applied only when it has a bid id and its price, rounded to cents with HALF_UP,
	 * differs from the stored one; e.g. stored 4.995 and incoming 5.00 both become 5.00, so
	 * nothing changes.
	 */
	private void updateDeal(String dealId, BigDecimal priceNow, int inventory, String bidId)
	{
		if ( queryId != null )
		{
			Deals deals = DataStore.getInstance().getDeals(queryId);
			if ( deals != null )
			{
				Deal updatedDeal = deals.getDeal(dealId);
				
				if ( updatedDeal != null )
				{
					BigDecimal oldPriceNow = priceNow.setScale(2, RoundingMode.HALF_UP);
					BigDecimal newPriceNow = updatedDeal.getPriceNow().setScale(2, RoundingMode.HALF_UP);
					
					if(bidId != null && oldPriceNow.compareTo(newPriceNow) != 0)
					{
						updatedDeal.updateFromBid(inventory, priceNow, bidId);
						
						//find and animate correct row
						ListView list = dealsAdapter.dealsList;
						// Only rows in the visible range are checked; a match is by object
						// identity with the stored Deal, which then gets its bid-update animation
						// flag set.
						int first = dealsAdapter.firstVisibleDealPosition;
						int last = dealsAdapter.lastVisibleDealPosition;
						Object deal;
						for(int i=first; i<=last; i++)
						{
							deal = list.getItemAtPosition(i);
							if(updatedDeal == deal)
								((Deal)deal).setAnimateBidUpdate(true);
						}
					}
				}
			}
		}
	}
}
