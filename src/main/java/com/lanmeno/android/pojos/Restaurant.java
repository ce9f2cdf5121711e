/*
 * Holds one restaurant deal listing as a serializable value object. It is filled either from a
 * server JSON object or by copying another instance. The JSON constructor reads only some keys and
 * throws on a missing restaurant_id or images entry. Other keys it reads get fixed fallbacks.
 * Fields it never reads, such as the next-discount, price-quantum, group, label, multiplier and
 * punch card values, stay at Java defaults until their setters are called. The viewed and
 * animateBidUpdate flags are kept apart from the server data and start false in both constructors.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant implements Serializable {
	
	private final String TAG = Restaurant.class.getSimpleName();
	
	/**
	 * Public flag with no setter. The field initializer runs in both constructors, so every new
	 * instance, copies included, starts with false.
	 */
	public boolean imageLoad = false;
	
	/**
	 * Fixed serial version. Changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 232323232323232323L;
	private String DailyPriceQuantumId;
	private String group_id;
	private String label;
	private int count;
	private String visa_offer_id;
	private String restaurant_id, name;
	private String restaurantDescription;
	private String address_line1;
	private String address_city;
	private String address_state;
	private String address_zip;
	private String phone_number;
	private int serves_alcohol;
	private String time_zone;
	private String image_set_name;
	private String open_time;
	private String closed_time;
	private String small_image_url;
	private String medium_image_url;
	/**
	 * Values read from JSON default to 0 when the key is absent. The next_ fields are never read
	 * from JSON and are set only through setters or copying.
	 */
	private int discount, inventory, num_left, duration, next_discount,
	next_num_left, next_duration;
	
	private int multiplier;
	
 	/**
 	 * Neither read from JSON nor copied by the copy constructor, so it stays 0 unless its setter
 	 * is called.
 	 */
 	private int toggle_new_search;
	
	/**
	 * Neither read from JSON nor copied, so it stays 0 unless its setter is called.
	 */
	private int recommendedRanking;
	private double lat, lon, distance;
	/**
	 * viewed is not copied, so a copy starts unviewed. animateBidUpdate is forced to false by both
	 * constructors and is read back through hasChanged.
	 */
	private boolean viewed, animateBidUpdate;

	/**
	 * These values come only from setters or the copy constructor; the JSON constructor leaves
	 * them at 0.
	 */
	private int min_transaction_amount, num_punches_max, num_punches_used, punch_card, punch_card_reward;
	
	private String discount_id, next_discount_id, fineprint, LivePriceQuantumId, next_LivePriceQuantumId;
	
	/**
	 * Public, and also reachable through setters. The JSON constructor sets both.
	 */
	public String visible_address, website;
	
	/**
	 * Medium image URLs taken from the images array, in array order.
	 */
	private List<String> pictures;

	/**
	 * Makes a field-by-field copy of obj, which must not be null. pictures refers to the same
	 * list, so adding to one instance's list shows up in the other. toggle_new_search,
	 * recommendedRanking and viewed are not taken from obj and keep their defaults.
	 */
	public Restaurant(Restaurant obj) {
	    DailyPriceQuantumId = obj.DailyPriceQuantumId;
        group_id = obj.group_id;
        label = obj.label;
        count = obj.count;
        visa_offer_id = obj.visa_offer_id;
        restaurant_id = obj.restaurant_id;
        name = obj.name;
        restaurantDescription = obj.restaurantDescription;
        address_line1 = obj.address_line1;
        address_city = obj.address_city;
        address_state = obj.address_state;
        address_zip = obj.address_zip;
        phone_number = obj.phone_number;
        serves_alcohol = obj.serves_alcohol;
        time_zone = obj.time_zone;
        image_set_name = obj.image_set_name;
        open_time = obj.open_time;
        closed_time = obj.closed_time;
        small_image_url = obj.small_image_url;
        medium_image_url = obj.medium_image_url;
        discount = obj.discount;
        lat = obj.lat;
        lon = obj.lon;
        distance = obj.distance;
        num_left = obj.num_left;
        duration = obj.duration;
        discount_id = obj.discount_id;
        fineprint = obj.fineprint;
        inventory = obj.inventory;
        // A copy never inherits the pending-animation flag of its source.
        animateBidUpdate = false;
        LivePriceQuantumId = obj.LivePriceQuantumId;
        next_discount = obj.next_discount;
        next_duration = obj.next_duration;
        next_discount_id = obj.next_discount_id;
        next_LivePriceQuantumId = obj.next_LivePriceQuantumId;
        next_num_left = obj.next_num_left;
        multiplier = obj.multiplier;
        visible_address = obj.visible_address;
        website = obj.website;
        // Shares the list instance rather than copying its elements.
        pictures = obj.pictures;
        min_transaction_amount = obj.min_transaction_amount;
        num_punches_max = obj.num_punches_max;
        num_punches_used = obj.num_punches_used;
        punch_card = obj.punch_card;
        punch_card_reward = obj.punch_card_reward;
	}
	
	/**
	 * Parses one restaurant entry. Only restaurant_id, the images array and each image's
	 * medium_image_url are required. Every other key falls back to a default, so a sparse object
	 * still produces a restaurant.
	 */
	public Restaurant(JSONObject obj) throws JSONException {
		// A JSONException from a required key stops parsing and goes to the caller, which reports
		// the answer as failed. For example, with no images key no restaurant is made.
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// stores "XXX".
		if(obj.isNull("website"))
			setWebsite("XXX");
		else
			setWebsite(obj.optString("website",""));
		setName(obj.optString("name",""));
		// getString throws JSONException when restaurant_id is absent, so every parsed restaurant
		// carries an id usable as a Restaurants map key.
		setRestaurantID(obj.getString("restaurant_id"));
		setAddress_line1(obj.optString("address_line1",""));
		setRestaurantDescription(obj.optString("description", ""));
		// Long fixed fine print, used only when fine_print is absent.
		setFineprint(obj.optString("fine_print", "Copyright Example Co. No refunds or cash value. " +
		        "Not valid with other offers. Gratuity not included. Voucher good for one transaction only."));
		// Without a phone_number key the fixed fallback number is stored.
		setPhoneNumber(obj.optString("phone_number", "555 . 010 . 0100"));
		// org.json's optString turns an explicit JSON null into the text "null", so that case is
		// caught here and replaced with an empty string. The lookup repeats the same fallback, so
		// a missing key does not match and keeps the fallback.
		if( obj.optString("phone_number", "555 . 010 . 0100").equalsIgnoreCase("null") )
			setPhoneNumber("");
		
		// Each entry must be an object with medium_image_url. One bad entry throws.
		JSONArray images = obj.getJSONArray("images");
		List<String> pics = new ArrayList<String>();
		// An empty images array yields an empty list, not null.
		for(int i=0;i<images.length();i++)
			pics.add(images.getJSONObject(i).getString("medium_image_url"));
		setPictures(pics);
		// optString without a fallback returns an empty string for a missing key.
		small_image_url = obj.optString("small_image_url");
		medium_image_url = obj.optString("medium_image_url");
		setInventory(obj.optInt("inventory",0));
		// Fixed fallback coordinates apply when lat or lon is absent, while distance below falls
		// back to 0 instead.
		setLat(obj.optDouble("lat",30.2868107));
		setLon(obj.optDouble("lon",-97.7355354));
		setAddress_city(obj.optString("address_city",""));
		setAddress_state(obj.optString("address_state",""));
		setAddress_zip(obj.optString("address_zip",""));
		serves_alcohol = obj.optInt("serves_alcohol",0);
		setTime_zone(obj.optString("time_zone",""));
		setImage_set_name(obj.optString("image_set_name",""));
		// Both times pass through DateUtil.convertTimeFromMilitary; a missing key hands it an
		// empty string.
		setOpen_time(DateUtil.convertTimeFromMilitary(obj.optString("open_time")));
		setClosed_time(DateUtil.convertTimeFromMilitary(obj.optString("closed_time")));
		setDiscount(obj.optInt("discount",0));
		setDistance(obj.optDouble("distance",0));
		setNum_left(obj.optInt("num_left",0));
		setDuration(obj.optInt("duration",0));
		setDiscount_id(obj.optString("discount_id",""));
		setVisa_offer_id(obj.optString("visa_offer_id", ""));
		setVisible_address(obj.optString("visible_address", ""));
		// Like a copy, a freshly parsed restaurant is not flagged for bid animation.
		animateBidUpdate = false;
	}
	
	public int getMin_transaction_amount() {
        return min_transaction_amount;
    }

    public void setMin_transaction_amount(int min_transaction_amount) {
        this.min_transaction_amount = min_transaction_amount;
    }

    public int getNum_punches_max() {
        return num_punches_max;
    }

    public void setNum_punches_max(int num_punches_max) {
        this.num_punches_max = num_punches_max;
    }

    public int getNum_punches_used() {
        return num_punches_used;
    }

    public void setNum_punches_used(int num_punches_used) {
        this.num_punches_used = num_punches_used;
    }

    public int getPunch_card() {
        return punch_card;
    }

    public void setPunch_card(int punch_card) {
        this.punch_card = punch_card;
    }

    public int getPunch_card_reward() {
        return punch_card_reward;
    }

    public void setPunch_card_reward(int punch_card_reward) {
        this.punch_card_reward = punch_card_reward;
    }

    /**
     * Returns the stored list itself, which may also be shared with copies.
     */
    public List<String> getPictures() {
		return pictures;
	}

	public void setPictures(List<String> pictures) {
		this.pictures = pictures;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public String getVisible_address() {
		return visible_address;
	}

	public void setVisible_address(String visible_address) {
		this.visible_address = visible_address;
	}

	public String getNext_discount_id() {
		return next_discount_id;
	}

	public void setNext_discount_id(String next_discount_id) {
		this.next_discount_id = next_discount_id;
	}

	public String getNext_LivePriceQuantumId() {
		return next_LivePriceQuantumId;
	}

	public void setNext_LivePriceQuantumId(String next_LivePriceQuantumId) {
		this.next_LivePriceQuantumId = next_LivePriceQuantumId;
	}

	public int getToggle_new_search() {
		return toggle_new_search;
	}

	public void setToggle_new_search(int toggle_new_search) {
		this.toggle_new_search = toggle_new_search;
	}

	public int getNext_duration() {
		return next_duration;
	}

	public void setNext_duration(int next_duration) {
		this.next_duration = next_duration;
	}

	public int getRecommendedRanking() {
		return recommendedRanking;
	}

	public void setRecommendedRanking(int recommendedRanking) {
		this.recommendedRanking = recommendedRanking;
	}

	public int getNext_discount() {
		return next_discount;
	}

	public void setNext_discount(int next_discount) {
		this.next_discount = next_discount;
	}

	public int getNext_num_left() {
		return next_num_left;
	}

	public void setNext_num_left(int next_num_left) {
		this.next_num_left = next_num_left;
	}

	/**
	 * Lowercase c in the name. count is never read from JSON.
	 */
	public int getcount() {
		return count;
	}

	public void setcount(int count) {
		this.count = count;
	}

	public String getVisa_offer_id() {
		return visa_offer_id;
	}

	public void setVisa_offer_id(String visa_offer_id) {
		this.visa_offer_id = visa_offer_id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getDailyPriceQuantumId() {
		return DailyPriceQuantumId;
	}

	public void setDailyPriceQuantumId(String DailyPriceQuantumId) {
		this.DailyPriceQuantumId = DailyPriceQuantumId;
	}

	public String getLivePriceQuantumId() {
		return LivePriceQuantumId;
	}

	public void setLivePriceQuantumId(String LivePriceQuantumId) {
		this.LivePriceQuantumId = LivePriceQuantumId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter and setter names differ: the matching setter is setRestaurantID.
	 */
	public String getRestaurant_id() {
		return restaurant_id;
	}

	public void setRestaurantID(String restaurant_id) {
		this.restaurant_id = restaurant_id;
	}

	public String getAddress_line1() {
		return address_line1;
	}

	public void setAddress_line1(String address_line1) {
		this.address_line1 = address_line1;
	}

	public String getRestaurantDescription() {
		return restaurantDescription;
	}

	public void setRestaurantDescription(String restaurantDescription) {
		this.restaurantDescription = restaurantDescription;
	}

	public String getFineprint() {
		return fineprint;
	}

	public void setFineprint(String fineprint) {
		this.fineprint = fineprint;
	}

	public String getPhoneNumber() {
		return phone_number;
	}

	public void setPhoneNumber(String phone_number) {
		this.phone_number = phone_number;
	}

	/**
	 * Reads the viewed flag written by setViewed.
	 */
	public boolean hasBeenViewed() {
		return viewed;
	}

	public String getSmall_image_url() {
		return small_image_url;
	}

	public void setSmall_image_url(String small_image_url) {
		this.small_image_url = small_image_url;
	}

	public String getMedium_image_url() {
		return medium_image_url;
	}

	public void setMedium_image_url(String medium_image_url) {
		this.medium_image_url = medium_image_url;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getInventory() {
		return inventory;
	}

	public void setInventory(int inventory) {
		this.inventory = inventory;
	}

	public String getAddress_city() {
		return address_city;
	}

	public void setAddress_city(String address_city) {
		this.address_city = address_city;
	}

	public String getAddress_zip() {
		return address_zip;
	}

	public void setAddress_zip(String address_zip) {
		this.address_zip = address_zip;
	}

	public String getAddress_state() {
		return address_state;
	}

	public void setAddress_state(String address_state) {
		this.address_state = address_state;
	}

	/**
	 * Stored as an int straight from JSON, 0 when the key is absent.
	 */
	public int getServes_alcohol() {
		return serves_alcohol;
	}

	public void setServes_alcohol(int serves_alcohol) {
		this.serves_alcohol = serves_alcohol;
	}

	public String getTime_zone() {
		return time_zone;
	}

	public void setTime_zone(String time_zone) {
		this.time_zone = time_zone;
	}

	public String getImage_set_name() {
		return image_set_name;
	}

	public void setImage_set_name(String image_set_name) {
		this.image_set_name = image_set_name;
	}

	public String getOpen_time() {
		return open_time;
	}

	public void setOpen_time(String open_time) {
		this.open_time = open_time;
	}

	public String getClosed_time() {
		return closed_time;
	}

	public void setClosed_time(String closed_time) {
		this.closed_time = closed_time;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getNum_left() {
		return num_left;
	}

	public void setNum_left(int num_left) {
		this.num_left = num_left;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getDiscount_id() {
		return discount_id;
	}

	public void setDiscount_id(String discount_id) {
		this.discount_id = discount_id;
	}

	/**
	 * Sets the flag that hasChanged reports; both constructors clear it.
	 */
	public void setAnimateBidUpdate(boolean b) {
		animateBidUpdate = b;
	}
	
	/**
	 * Returns animateBidUpdate, not whether any data field changed.
	 */
	public boolean hasChanged() {
		return animateBidUpdate;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
	
}
