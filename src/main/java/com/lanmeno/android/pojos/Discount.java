/*
 * Builds a discount record from a merchant-update JSON object, reading it in one of three shapes:
 * the first element of a discounts array, the same keys placed flat on the object, or punch-card
 * keys when neither is present. The constructor fills fields through the setters. It then stores
 * the caller's purchase count as the multiplier and resets count to zero. A second constructor
 * copies another instance, and the remaining methods are plain getters and setters.
 */
package com.lanmeno.android.pojos;

import org.json.JSONException;
import org.json.JSONObject;

public class Discount {
	
	private final String TAG = Discount.class.getSimpleName();
	private static final long			serialVersionUID	= 434343434343434444L;
	private String DailyPriceQuantumId;
	private String group_id;
	private String label;
	/**
	 * Always 0 after the JSON constructor; only setcount or the copy constructor give it another
	 * value.
	 */
	private int count;
	/**
	 * Comes from the numPurchases argument, not from JSON.
	 */
	private int multiplier;
	private int quantity;
	private int quantity_allowed;
	/**
	 * Derived rather than read: quantity_allowed minus quantity at construction time, and not
	 * recomputed when either of those setters is called later.
	 */
	private int num_left;
	private int duration;
	private int percent_discount;
	private int num_punches_max;
	private int num_punches_used;
	private int punch_card;
	private int punch_card_reward;
	private int min_transaction_amount;
	private String LivePriceQuantumId;
	private String discount_id;
	private String RestaurantId;
	
	public Discount(JSONObject merchantUpdateData, int numPurchases)
	{
		// Every JSONException is swallowed here. When a required key is missing, fields set before
		// the failing call keep their values. All later fields, including multiplier and count,
		// stay at their Java defaults of null or 0.
		try {
			// RestaurantId is required and read first, so when it is absent nothing else is
			// populated.
			setRestaurantID(merchantUpdateData.getString("RestaurantId"));
			// A discounts key takes precedence over the flat form, even when
			// LivePriceQuantum.group_id is also present.
			if (merchantUpdateData.has("discounts")){
				// Only index 0 is read. An empty array or a non-array value throws and leaves the
				// remaining fields unset.
				JSONObject discount =  merchantUpdateData.getJSONArray("discounts").getJSONObject(0);
				setDuration(discount.optInt("duration", 0));
				setPercent_discount(discount.optInt("percent_discount", 0));
				setDiscount_id(discount.optString("id", ""));
				// LivePriceQuantumId is the one required key in this branch. When it throws,
				// duration, percent_discount and the id are already set and the later fields are
				// not.
				setLivePriceQuantumId(discount.getString("LivePriceQuantumId"));
				setQuantity(discount.optInt("quantity", 0));
				// Keys such as LivePriceQuantum.quantity_allowed are literal flat names that
				// contain a dot; org.json does not treat the dot as a path into a nested object.
				setQuantity_allowed(discount.optInt("LivePriceQuantum.quantity_allowed", 0));
				// Example: quantity_allowed 10 and quantity 3 give 7. A missing quantity leaves
				// the full allowance, and a quantity above the allowance gives a negative count.
				int numLeft = (discount.optInt("LivePriceQuantum.quantity_allowed", 0) - discount.optInt("quantity", 0));
				setNum_left(numLeft);
				setDailyPriceQuantumId(discount.optString("LivePriceQuantum.DailyPriceQuantumId", ""));
				setGroup_id(discount.optString("LivePriceQuantum.group_id", ""));
				setLabel(discount.optString("LivePriceQuantum.label", ""));
			}
			else if (merchantUpdateData.has("LivePriceQuantum.group_id")){
				setDuration(merchantUpdateData.optInt("duration", 0));
				setPercent_discount(merchantUpdateData.optInt("percent_discount", 0));
				setDiscount_id(merchantUpdateData.optString("id", ""));
				setLivePriceQuantumId(merchantUpdateData.getString("LivePriceQuantumId"));
				setQuantity(merchantUpdateData.optInt("quantity", 0));
				setQuantity_allowed(merchantUpdateData.optInt("LivePriceQuantum.quantity_allowed", 0));
				int numLeft = (merchantUpdateData.optInt("LivePriceQuantum.quantity_allowed", 0) - merchantUpdateData.optInt("quantity", 0));
				setNum_left(numLeft);
				setDailyPriceQuantumId(merchantUpdateData.optString("LivePriceQuantum.DailyPriceQuantumId", ""));
				setGroup_id(merchantUpdateData.optString("LivePriceQuantum.group_id", ""));
				setLabel(merchantUpdateData.optString("LivePriceQuantum.label", ""));
			}
			else{
				setMin_transaction_amount(merchantUpdateData.optInt("min_transaction_amount", 0));
				setNum_punches_max(merchantUpdateData.optInt("num_punches_max", 0));
				setNum_punches_used(merchantUpdateData.optInt("num_punches_used", 0));
				setPunch_card(merchantUpdateData.optInt("punch_card", 0));
				setPunch_card_reward(merchantUpdateData.optInt("punch_card_reward", 0));
				setDiscount_id("0");
			}
			// Reached on every branch that completes without an exception.
			setMultiplier(numPurchases);
			setcount(0);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Copies all instance fields one at a time. The String fields are immutable shared references,
	 * so a later setter on either object does not affect the other.
	 */
	public Discount(Discount orig) {
		this.DailyPriceQuantumId = orig.DailyPriceQuantumId;
		this.group_id = orig.group_id;
		this.label = orig.label;
		this.count = orig.count;
		this.RestaurantId = orig.RestaurantId;
		this.num_left = orig.num_left;
		this.duration = orig.duration;
		this.percent_discount = orig.percent_discount;
		this.discount_id = orig.discount_id;
		this.LivePriceQuantumId = orig.LivePriceQuantumId;
		this.quantity = orig.quantity;
		this.quantity_allowed = orig.quantity_allowed;
		this.multiplier = orig.multiplier;
		this.min_transaction_amount = orig.min_transaction_amount;
	    this.num_punches_max = orig.num_punches_max;
	    this.num_punches_used = orig.num_punches_used;
		this.punch_card = orig.punch_card;
		this.punch_card_reward = orig.punch_card_reward;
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

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}


	public int getcount() {
		return count;
	}

	public void setcount(int count) {
		this.count = count;
	}


	public String getLabel() {
		return label;
	}

	public void setLabel(String mLabel) {
		this.label = mLabel;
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

	public void setDailyPriceQuantumId(String dailyPriceQuantumId) {
		this.DailyPriceQuantumId = dailyPriceQuantumId;
	}

	public String getLivePriceQuantumId() {
		return LivePriceQuantumId;
	}

	public void setLivePriceQuantumId(String livePriceQuantumId) {
		this.LivePriceQuantumId = livePriceQuantumId;
	}


	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity_allowed() {
		return quantity_allowed;
	}

	public void setQuantity_allowed(int quantity_allowed) {
		this.quantity_allowed = quantity_allowed;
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

	public int getPercent_discount() {
		return percent_discount;
	}

	public void setPercent_discount(int percent_discount) {
		this.percent_discount = percent_discount;
	}

	public String getDiscount_id() {
		return discount_id;
	}

	public void setDiscount_id(String discount_id) {
		this.discount_id = discount_id;
	}

	public String getRestaurantId() {
		return RestaurantId;
	}

	public void setRestaurantID(String restaurantId) {
		this.RestaurantId = restaurantId;
	}

	
}
