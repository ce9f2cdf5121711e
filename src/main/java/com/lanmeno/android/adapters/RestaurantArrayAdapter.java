/*
 * Builds list rows for a mixed list of Restaurant objects and other items, and hands every item
 * that is not a Restaurant to an inner DealArrayAdapter that shares the same list. For a
 * Restaurant, getView inflates a new row and stores its child views in instance fields.
 * populateDealHolder then fills in the text and logs a Flurry view event once per restaurant
 * unless AzulApp.debug is set. When the restaurant reports a change, playAnimation flashes the
 * percentage and the update indicator, and an animation listener later copies the restaurant's
 * next_* values into its current fields; otherwise getView copies them at once. Rows whose
 * discount id is "0" show a punch-card reward and up to five filled punch icons instead of a
 * percentage.
 */
package com.lanmeno.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.ImageUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the deal list. The list is typed Object: Restaurant rows are built here, and the
 * deals and other merchants of a deal search are drawn by dealAdapter over the same list. The view
 * fields below always point at the row built most recently.
 */
public class RestaurantArrayAdapter extends ArrayAdapter<Object> implements Filterable {
	private static final String TAG = RestaurantArrayAdapter.class.getSimpleName();
	/**
	 * Preference key that getDeviceToken looks up to get the device token sent with Flurry events.
	 */
	private static final String DEVICE_ID = "com.lanmeno.deviceID";
	private boolean imageLoad = false;
	private TextView nameView;
	private ImageView imageView;
	private TextView radiusView;
	private TextView visible_address;
	private Restaurant theRestaurant;
	private View updateIndicator;
	private ImageView drinksView;
	private AzulApp application;
	/**
	 * getCount and getItem read this list; getView and the indicator animation listener write
	 * updated restaurants back into it by position.
	 */
	public ArrayList<Object> mRestaurants;
	private TextView percentageOff;

	private float fontMultiplier;
	private Activity activity;
	private LinearLayout ll_swipe_container; 
	/**
	 * The five punch-card icons of the row built last, recolored by setupSwipe.
	 */
	public ImageView iv_swipe_1, iv_swipe_2, iv_swipe_3, iv_swipe_4, iv_swipe_5;
	/**
	 * Draws every item that is not a Restaurant; it is built over the same list object passed to
	 * this adapter, so its positions match this adapter's positions.
	 */
	public DealArrayAdapter dealAdapter;
	public RestaurantArrayAdapter(Context context, ArrayList<Object> dealsAndMerchants, AzulApp app, float fontMultiplier) {
		super(context, 0, dealsAndMerchants);
		mRestaurants = dealsAndMerchants;
		application = app;
		this.fontMultiplier = fontMultiplier;
		// The context must be an Activity (TasteBud's or Azul's), or construction throws ClassCastException.
		activity = (Activity)context;
		dealAdapter = new DealArrayAdapter(context, dealsAndMerchants, app, fontMultiplier);
	}
	/**
	 * Swaps the list that getCount, getItem and getView read; the superclass and dealAdapter keep
	 * the list given to the constructor, and the ListView only redraws after notifyDataSetChanged.
	 */
	public void setmRestaurants(ArrayList<Object> dealsAndMerchants){
		mRestaurants = dealsAndMerchants;
	}
	/**
	 * A single view type means recycled rows are not sorted by kind, which is why getView never
	 * reuses convertView for either kind.
	 */
	public int getViewTypeCount() {
        return 1;
    }
	/**
	 * Reads mRestaurants rather than the superclass list, so a list set through setmRestaurants
	 * decides the row count.
	 */
	public int getCount() {
        return mRestaurants.size();
    }
	public Object getItem(int position) {
        return mRestaurants.get(position);
    }
	public View getView(int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);
		// A fresh row is built for deals and merchants too, so a recycled restaurant row is not
		// handed to dealAdapter.
		if (!(item instanceof Restaurant)) {
			return dealAdapter.getView(position, null, parent);
		}
		Restaurant restaurant = (Restaurant) item;
		// a fresh row is inflated every time; convertView is not reused
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_item_restaurant, parent, false);
		// Every child view goes into an instance field; populateDealHolder, playAnimation and
		// setupSwipe work through these fields, so they must run before another row is built.
		imageView = (ImageView) view.findViewById(R.id.iv_dealslist_deal_image);
		nameView = (TextView) view.findViewById(R.id.tv_dealslist_merchant_name);
		nameView.setTypeface(application.azulFonts.avenirMedium);
		percentageOff = (TextView) view.findViewById(R.id.tv_dealslist_deal_percentage);
		percentageOff.setTypeface(application.azulFonts.avenirMedium);
		radiusView = (TextView) view.findViewById(R.id.tv_dealslist_distance);
		visible_address = (TextView) view.findViewById(R.id.tv_visible_address);
		visible_address.setTypeface(application.azulFonts.avenirMedium);
		radiusView.setTypeface(application.azulFonts.avenirMedium);
		updateIndicator = (View) view.findViewById(R.id.update_indicator);
		drinksView = (ImageView) view.findViewById(R.id.iv_dealslist_drinks);
		ll_swipe_container = (LinearLayout) view.findViewById(R.id.ll_swipe_container);
		iv_swipe_5 = (ImageView)view.findViewById(R.id.iv_swipe_5);
		iv_swipe_4 = (ImageView)view.findViewById(R.id.iv_swipe_4);
		iv_swipe_3 = (ImageView)view.findViewById(R.id.iv_swipe_3);
		iv_swipe_2 = (ImageView)view.findViewById(R.id.iv_swipe_2);
		iv_swipe_1 = (ImageView)view.findViewById(R.id.iv_swipe_1);
		
		// The indicator starts invisible; playAnimation raises it to full alpha only for a changed
		// restaurant.
		updateIndicator.setAlpha(0.0f);

		ViewHolder dealHolder = null;
		populateDealHolder(restaurant, dealHolder, position);
		ImageUtils.displayLowResRestaurantImage(imageView, restaurant);
		// For a changed restaurant, playAnimation animates the percentage text toward the next
		// discount, and the next_* values are promoted only when the indicator flash ends.
		if(restaurant.hasChanged()){
			// The format %.00f has precision zero, so a discount of 25.6 gives "26 % off", with a
			// space before the percent sign.
			percentageOff.setText(String.format("%.00f ", getDiscount(restaurant)) + "% off");
			playAnimation(restaurant, position);
			restaurant.setAnimateBidUpdate(false);
		}else{
			percentageOff.setText(String.format("%.00f ", getDiscount(restaurant)) + "% off");
			// Without a change, the pending next_* values become current at once and the
			// restaurant is stored back at its position, the same promotion the animation listener
			// does after a flash.
			restaurant.setNum_left(restaurant.getNext_num_left());
			restaurant.setLivePriceQuantumId(restaurant.getNext_LivePriceQuantumId());
			restaurant.setDuration(restaurant.getNext_duration());
			
			restaurant.setDiscount_id(restaurant.getNext_discount_id());
			
			restaurant.setDiscount(restaurant.getNext_discount());
			
			restaurant.setAnimateBidUpdate(false);
			mRestaurants.set(position, restaurant);
			
			updateIndicator.clearAnimation();
			percentageOff.clearAnimation();
			
		}
		
		// A discount id of "0" marks a punch-card restaurant: the reward replaces the percentage
		// text and the punch icons are shown; any other id hides the icons.
		if(restaurant.getDiscount_id().equalsIgnoreCase("0")){
			ll_swipe_container.setVisibility(View.VISIBLE);
			// The reward is in hundredths of a dollar and trailing zeros are dropped: 500 gives
			// "$5 Reward", 250 gives "$2.5 Reward", 125 gives "$1.25 Reward".
			float money = (float)restaurant.getPunch_card_reward() / 100;
			String txt;
			if(restaurant.getPunch_card_reward() % 100 == 0){
				txt = String.format("$%.0f Reward", money);
			}else if(restaurant.getPunch_card_reward() % 10 == 0){
				txt = String.format("$%.1f Reward", money);
				
			}else{
				txt = String.format("$%.2f Reward", money);
			}
			
			percentageOff.setText(txt);
			setupSwipe(restaurant);
		}else{
			ll_swipe_container.setVisibility(View.GONE);
		}
		
		return view;
	}
	/**
	 * Lights the first n punch icons for n punches used and grays the rest: 3 punches light icons
	 * 1 to 3 and gray 4 and 5, 5 or more light all five, and 0 or fewer light none. It draws into
	 * the iv_swipe fields, so it only affects the row built last.
	 */
	public void setupSwipe(Restaurant restaurantToCheck){	
		int punches = restaurantToCheck.getNum_punches_used();
		if(punches > 4)
			iv_swipe_5.setImageResource(R.drawable.swipe);
		else
			iv_swipe_5.setImageResource(R.drawable.gray_swipe);
		
		if(punches > 3)
			iv_swipe_4.setImageResource(R.drawable.swipe);
		else
			iv_swipe_4.setImageResource(R.drawable.gray_swipe);
		
		if(punches > 2)
			iv_swipe_3.setImageResource(R.drawable.swipe);
		else
			iv_swipe_3.setImageResource(R.drawable.gray_swipe);
		
		if(punches > 1)
			iv_swipe_2.setImageResource(R.drawable.swipe);
		else
			iv_swipe_2.setImageResource(R.drawable.gray_swipe);
		
		if(punches > 0)
			iv_swipe_1.setImageResource(R.drawable.swipe);
		else
			iv_swipe_1.setImageResource(R.drawable.gray_swipe);
		
	}
	/**
	 * Computes the discount for the deal taking into consideration if 
	 * there is a logged in user and whether or not the user has a meal plan,
	 * but returns the deal's unadjusted discount.
	 * @param deal deal to check
	 * @return the deal's discount
	 */
	public double getDiscount(Restaurant deal){
		if(application.isLoggedIn()){
			if(application.getCurrentUser()!= null){
				if(application.getCurrentUser().getHas_meal_plan() != 0){
					double discount = deal.getDiscount();
				}else{
					double discount = (double) deal.getDiscount() * deal.getMultiplier() / 100.0;
				}
			}else{
				double discount = (double) deal.getDiscount() * deal.getMultiplier() / 100.0;
			}
		}else{
			double discount = (double) deal.getDiscount() * deal.getMultiplier() / 100.0;
		}
		return deal.getDiscount();
	}
	/**
	 * Returns the pending next discount as stored; playAnimation, the indicator listener and
	 * populateDealHolder use it for the value a changed restaurant is moving to.
	 */
	public double getNextDiscount(Restaurant deal){
		if(application.isLoggedIn()){
			if(application.getCurrentUser()!= null){
				if(application.getCurrentUser().getHas_meal_plan() != 0){
					double discount = deal.getNext_discount();
				}else{
					double discount = (double) deal.getNext_discount() * deal.getMultiplier() / 100.0;
				}
			}else{
				double discount = (double) deal.getNext_discount() * deal.getMultiplier() / 100.0;
			}
		}else{
			double discount = (double) deal.getNext_discount() * deal.getMultiplier() / 100.0;
		}
		return deal.getNext_discount();
	}
	static class ViewHolder{
		ImageView imageView;
		FrameLayout dummyFrame;
		ImageView drinksView;
		TextView category;
		TextView radiusView;
		TextView newPrice;
		TextView oldPrice;
		TextView button;
		TextView percentageOff;
		TextView numLeft;
		TextView nameView;
		TextView regularPrice;
		View updateIndicator;
	}
	 public interface MerchantClickListener{
			public void onMerchantAddClick(OtherMerchant merchant);
		}

		private MerchantClickListener mMerchantClickListener;


		public void setMerchantClickListener(MerchantClickListener listener) {
		    mMerchantClickListener = listener;
		}
	
		/**
		 * Starts two animations on the row built last: a short flash on the percentage text, and a
		 * flash on the update indicator, which is made fully opaque first. Each listener keeps its
		 * own views, restaurant and position, so rows built later do not change what it updates.
		 */
		public void playAnimation(Restaurant restaurant, int position){

		  	Animation percentageAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.flash_short);
		      
		  	
		      percentageAnimation.setAnimationListener(new PriceAnimationFinishListener(percentageOff, restaurant, position));
		      percentageOff.startAnimation(percentageAnimation);

			  updateIndicator.setAlpha(1.0f);
		      Animation flash = AnimationUtils.loadAnimation(getContext(), R.anim.flash_new_bid);
		      flash.setAnimationListener(new UpdateIndicatorAnimationFinishListener(updateIndicator, percentageOff, restaurant, position));
		      updateIndicator.startAnimation(flash);
		      // Set right after both animations start; the indicator listener shows the current
		      // discount when its flash begins and the next discount when it ends.
		      percentageOff.setText(String.format("%.00f ", getNextDiscount(restaurant)) + "% off");
		}

	    
	    /**
	     * Returns the device token saved in default shared preferences, or an empty string when
	     * none is saved or the adapter has no context.
	     */
	    public String getDeviceToken(){
	    	String token = "";
	    	if(getContext() != null){
	    		token = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(DEVICE_ID, "");
	    	}
			return token;
		}
	    
		private void populateDealHolder(Restaurant restaurant, ViewHolder dealHolder, int position){

				// The view event is sent once per restaurant object because the viewed flag is set
				// after logging; when AzulApp.debug is true nothing is logged and the flag stays
				// unset.
				if(!restaurant.hasBeenViewed()){
					if(!AzulApp.debug){
						Map<String, String> dealEvent = new HashMap<String, String>();
						dealEvent.put("Restaurant_ID", restaurant.getRestaurant_id());
						dealEvent.put("device_token", getDeviceToken());
						FlurryAgent.logEvent("Restaurant_List_Item_View", dealEvent);
						restaurant.setViewed(true);
					}

				}
				if(!imageLoad){
					imageLoad = true;
				}
			
			
			nameView.setText(restaurant.getName());
			visible_address.setText(restaurant.getVisible_address());
			// The drinks icon shows for any nonzero serves_alcohol value.
			if(restaurant.getServes_alcohol() == 0){
				drinksView.setVisibility(android.view.View.GONE);
			}else{
				drinksView.setVisibility(android.view.View.VISIBLE);
			} 
			// getView sets the percentage text again after this call in both branches, and
			// replaces it with the reward for punch-card rows.
			if(restaurant.hasChanged()){
				percentageOff.setText(String.format("%.00f ", getNextDiscount(restaurant)) + "% off");
			}else{
				percentageOff.setText(String.format("%.00f ", getDiscount(restaurant)) + "% off");
			}
			theRestaurant = restaurant;
			// One decimal place, so 0.84 gives "0.8 mi".
			radiusView.setText(String.format("%.1f mi", restaurant.getDistance()));
		}
		/**
		 * Drives the percentage text through the indicator flash; at the end it hides the
		 * indicator and commits the restaurant's pending values.
		 */
		private class UpdateIndicatorAnimationFinishListener implements Animation.AnimationListener{
			private View updateIndicator;
		    private TextView percentageOff;
			private Restaurant restaurant;
			private int index;
			public UpdateIndicatorAnimationFinishListener(View indicator, TextView percentageOff, Restaurant restaurant, int position){
				updateIndicator = indicator;
				this.percentageOff = percentageOff;
				this.restaurant = restaurant;
				index = position;
			}
			public void onAnimationStart(Animation animation){
				percentageOff.setText(String.format("%.00f ", getDiscount(restaurant)) + "% off");
			}
			public void onAnimationEnd(Animation animation){
				updateIndicator.setAlpha(0);
				percentageOff.setText(String.format("%.00f ", getNextDiscount(restaurant)) + "% off");
				
				// Same promotion getView does for an unchanged restaurant: the next_* values
				// become current, the update flag is cleared, and the restaurant is stored back at
				// the position captured when the flash was set up.
				restaurant.setNum_left(restaurant.getNext_num_left());
				restaurant.setLivePriceQuantumId(restaurant.getNext_LivePriceQuantumId());
				restaurant.setDuration(restaurant.getNext_duration());
				restaurant.setDiscount_id(restaurant.getNext_discount_id());
				
				restaurant.setDiscount(restaurant.getNext_discount());
				
				restaurant.setAnimateBidUpdate(false);
				mRestaurants.set(index, restaurant);
			}
			public void onAnimationRepeat(Animation animation){
				percentageOff.setText(String.format("%.00f ", getDiscount(restaurant)) + "% off");
			}
		};
		private class PriceAnimationFinishListener implements Animation.AnimationListener{
			private TextView oldPrice;
			private TextView newPrice;
			private TextView percentageOff;
			private Restaurant restaurant;
			private int index;
			public PriceAnimationFinishListener(TextView old, Restaurant restaurant, int position){
				//to use for percentage off change
				this.restaurant = restaurant;
				percentageOff = old;
				index = position;
			}
			public void onAnimationStart(Animation animation){
			}
			public void onAnimationEnd(Animation animation){
			}
			public void onAnimationRepeat(Animation animation){
			}
			
		};




	
}
