/*
 * Models one deal for display and bidding, built from a JSON object or copied from another Deal,
 * and then updated in place as bids arrive. Prices are BigDecimals cut to two places on parsing,
 * and percentageOff is derived from the regular and current prices. updateFromBid shifts the
 * current price into the previous one and saves the earlier previous price and percentage, so the
 * latest change can be compared. originalPosition comes from the constructor and is overwritten by
 * Deals.addDeal. animateBidUpdate, read through hasChanged, starts false in both constructors.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;
import com.lanmeno.android.util.Locations;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Deal implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes Deal objects serialized earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 333333333333333333L;
	private final String TAG = Deal.class.getSimpleName();

	private int originalPosition;

	private String name;
	private boolean favorite;
	private String dealID;
	private String address;
	private String category;
	private String description;
	private double distance;
	private String fineprint;
	private String smallImageUrl;
	private String largeImageUrl;
	private Map<String,Double> location;
	private String merchant;
	private BigDecimal priceNow;
	private BigDecimal pricePrev;
	private double percentageOff;
	private double percentageOffBeforeLatestBid;
	private BigDecimal pricePrevBeforeLatestBid;
	private BigDecimal priceReg;
	private double rating;
	private int inventory;
	private int maxPerUser;
	private String redeemableDate;
	private String redeemableEnd;
	private String redeemableStart;
	private String redeemableWindow;
	private String days;
	private String mostRecentBidId;
	private boolean animateBidUpdate;
	private int merchantID;
	private String phoneNumber;
	private boolean viewed;
	private boolean hasDrinks;
    private String website;
    /**
     * promoCode is public and never read from JSON, so only direct assignment or the copy
     * constructor gives it a value.
     */
    public String promoCode;
    
	/**
	 * location gets its own HashMap, so changing the copy's map leaves the source's untouched, and
	 * null prices or a null location stay null. animateBidUpdate is reset to false and viewed is
	 * not copied, so a copy starts as neither changed nor viewed.
	 */
	public Deal(Deal obj) {
		this.originalPosition = obj.originalPosition;
		this.name = obj.name;
		this.favorite = obj.favorite;
		this.dealID = obj.dealID;
		this.address = obj.address;
		this.category = obj.category;
		this.description = obj.description;
		this.distance = obj.distance;
		this.fineprint = obj.fineprint;
		this.smallImageUrl = obj.smallImageUrl;
		this.largeImageUrl = obj.largeImageUrl;
		this.location = (obj.location != null) ? new HashMap<String,Double>(obj.location) : null;
		this.merchant = obj.merchant; 
		// Adding to a zero of scale 0 keeps the source's value and its scale, because a sum takes
		// the larger scale: 15.00 plus 0 is 15.00.
		this.priceNow = (obj.priceNow != null) ? new BigDecimal(0).add(obj.priceNow) : null; 
		this.pricePrev = (obj.pricePrev != null) ? new BigDecimal(0).add(obj.pricePrev) : null;
		this.percentageOff = obj.percentageOff;
		this.percentageOffBeforeLatestBid = obj.percentageOffBeforeLatestBid;
		this.pricePrevBeforeLatestBid = (obj.pricePrevBeforeLatestBid != null) ? new BigDecimal(0).add(obj.pricePrevBeforeLatestBid) : null;
		this.priceReg = (obj.priceReg != null) ? new BigDecimal(0).add(obj.priceReg) : null;
		this.rating = obj.rating;
		this.inventory = obj.inventory;
		this.maxPerUser = obj.maxPerUser;
		this.redeemableDate = obj.redeemableDate;
		this.redeemableEnd = obj.redeemableEnd;
		this.redeemableStart = obj.redeemableStart;
		this.redeemableWindow = obj.redeemableWindow;
		this.days = obj.days;
		this.mostRecentBidId = obj.mostRecentBidId;
		this.animateBidUpdate = false;
		this.merchantID = obj.merchantID;
		this.phoneNumber = obj.phoneNumber;
		this.hasDrinks = obj.hasDrinks;
		this.website = obj.website;
		this.promoCode = obj.promoCode;
	}
	
	/**
	 * Optional keys use opt* calls with defaults. deal_id, rating, inventory, max_per_user, both
	 * redemption times, redemption_expiration_iso, days and merchant_id are read with get* calls
	 * and throw JSONException when missing. The outer catch swallows that exception, so the Deal
	 * keeps the fields set before the failing key and the rest stay null, 0 or false. Example: a
	 * missing deal_id leaves only name and favorite set.
	 */
	public Deal(JSONObject obj, int i) {
		try {
			originalPosition = i;
			// Starts as an empty string rather than null, until updateFromBid or
			// setMostRecentBidId replaces it.
			mostRecentBidId = new String();
			
			setName(obj.optString("name", ""));
			setFavorite(obj.optBoolean("favorite", false));
			setDealID(obj.getString("deal_id"));
			setAddress(obj.optString("address", ""));
			setCategory(obj.optString("category", "Restaurant"));
			setDescription(obj.optString("description", ""));
			setDistance(obj.optDouble("distance",0));
			setFineprint(obj.optString("fineprint", "Copyright Sample Co. No refunds or cash value. Not valid with other offers. Gratuity not included. Voucher good for one transaction only."));
			setPhoneNumber(obj.optString("phone_number","555 . 010 . 0199"));
			// optString without a fallback returns the empty string for a missing key, so these
			// URLs are never null after a successful read.
			smallImageUrl = obj.optString("img_res_low");
			largeImageUrl = obj.optString("img_res_high");
			website = obj.optString("website","");
			
			JSONObject locObj = obj.optJSONObject("location");
			setLocation(new HashMap<String,Double>());
			if (locObj != null) {
				// lat and lon are turned to text and then parsed, so both numbers and numeric
				// strings work. A missing key throws JSONException into the outer catch. Text that
				// is not a number throws NumberFormatException, which that catch does not handle.
				getLocation().put("lat", Double.parseDouble(locObj.get("lat").toString()));
				getLocation().put("lon", Double.parseDouble(locObj.get("lon").toString()));
			} else {
				// With no location object, the coordinates come from Locations for "Austin, TX".
				// In either branch the map ends with exactly the keys lat and lon.
				double[] latLon = Locations.getInstance().getLocation("Austin, TX");
				getLocation().put("lat", latLon[0]);
				getLocation().put("lon", latLon[1]);
			}

			setMerchant(obj.optString("merchant"));
			// True only when the key exists and optBoolean reads it as true, which includes the
			// string "true".
			hasDrinks = obj.has("drinks") && obj.optBoolean("drinks", false);
			
			try{
				// Each price is cut to two places, not rounded, so 12.349 becomes 12.34. A
				// non-numeric price throws NumberFormatException, which is swallowed here, leaving
				// that price and the prices after it null.
				setPriceNow(new BigDecimal(obj.optString("price_now", "0")).setScale(2, BigDecimal.ROUND_DOWN));
				setPricePrev(new BigDecimal(obj.optString("price_prev", "0")).setScale(2,BigDecimal.ROUND_DOWN));
				setPriceReg(new BigDecimal(obj.optString("price_reg", "0")).setScale(2,BigDecimal.ROUND_DOWN));
			} catch(NumberFormatException nfe) {}
			// The formula is (reg - now) / reg to three places, times 100: reg 20.00 and now 15.00
			// give 0.250, so 25.0. A zero price_reg gives 0.
			double percentage = getPriceReg().signum() == 0 ? 0 : getPriceReg().subtract(getPriceNow()).divide(getPriceReg(), 3, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
			setPercentageOff(percentage);
			// Both percentages start equal, so before any bid the previous and current discount
			// match.
			setPercentageOffBeforeLatestBid(percentage);
			
			setRating(obj.getDouble("rating"));
			setInventory(obj.getInt("inventory"));
			maxPerUser = obj.getInt("max_per_user");
			setRedeemableEnd(DateUtil.convertTimeFromMilitary(obj.getString("redemption_end_time")));
			setRedeemableStart(DateUtil.convertTimeFromMilitary(obj.getString("redemption_start_time")));
			setRedeemableDate(DateUtil.convertISODateToDate(obj.getString("redemption_expiration_iso")));
			// The window is built from the raw military-time strings, not from the converted start
			// and end values stored above.
			setRedeemableWindow(DateUtil.getTimeWindow(obj.getString("redemption_start_time"), obj.getString("redemption_end_time")));
			setDays(DateUtil.convertIntoDays(obj.getJSONArray("days")));
			setMerchantID(obj.getInt("merchant_id"));
			animateBidUpdate = false;
			
		} catch (JSONException e) {
		}
	}
	
	public int getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(int merchantID) {
		this.merchantID = merchantID;
	}
	
	/**
	 * Applies one bid. Inventory is replaced only by a positive count, so 0 or a negative count
	 * keeps the old value. The steps must run in this order, or a price or the saved percentage
	 * would be overwritten before being moved back a step. Example: reg 20.00, prev 18.00, now
	 * 16.00 and a bid of 14.00 end with prevBefore 18.00, prev 16.00, now 14.00 and percentageOff
	 * (20-14)/20 = 0.300, so 30.0.
	 */
	public void updateFromBid(int newInventoryFromBid, BigDecimal newPrevBidAfterLatestBid, String bidId) {
		// Inventory
		if (newInventoryFromBid > 0) {
			this.inventory = newInventoryFromBid;			
		}
		
		// Bidding
		this.mostRecentBidId = bidId;
		this.pricePrevBeforeLatestBid = this.pricePrev;
		this.setPercentageOffBeforeLatestBid(this.percentageOff);
		this.pricePrev = this.priceNow;
		// The new price is stored as passed, without the two-place cut the constructor applies.
		this.priceNow = newPrevBidAfterLatestBid;
		// Unlike the constructor, there is no zero check here, so a zero priceReg makes divide
		// throw ArithmeticException.
		this.percentageOff =  this.priceReg.subtract(this.priceNow).divide(this.priceReg, 3, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
	}
	
	/**
	 * Shows only the id, merchant and current price, and Deals.toString uses it for each entry.
	 */
	public String toString() {
		String str = "DealId: " + dealID;
		str = str + ", Merchant: " +merchant;
		str = str + ", Price Now: " +priceNow;
		return str;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getOriginalPosition() {
		return originalPosition;
	}

	/**
	 * Deals.addDeal calls this to replace the position given at construction with the map's size.
	 */
	public void setOriginalPosition(int pos) {
		originalPosition = pos;
	}

	public boolean isFavorite() {
		return favorite;
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public String getDealID() {
		return dealID;
	}
	
	public void setDealID(String dealID) {
		this.dealID = dealID;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public String getFineprint() {
		return fineprint;
	}
	
	public void setFineprint(String fineprint) {
		this.fineprint = fineprint;
	}
	
	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}
	/**
	 * Returns the deal's own map rather than a copy, which is how the JSON constructor fills it
	 * through this getter.
	 */
	public Map<String,Double> getLocation() {
		return location;
	}
	
	public void setLocation(Map<String,Double> location) {
		this.location = location;
	}
	
	public String getMerchant() {
		return merchant;
	}
	
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	public BigDecimal getPriceNow() {
		return priceNow;
	}
	
	public void setPriceNow(BigDecimal priceNow) {
		this.priceNow = priceNow;
	}
	
	public BigDecimal getPricePrev() {
		return pricePrev;
	}
	
	public void setPricePrev(BigDecimal pricePrev) {
		this.pricePrev = pricePrev;
	}
	
	public BigDecimal getPricePrevBeforeLatestBid() {
		return pricePrevBeforeLatestBid;
	}
	
	public BigDecimal getPriceReg() {
		return priceReg;
	}
	
	public void setPriceReg(BigDecimal priceReg) {
		this.priceReg = priceReg;
	}
	
	public double getRating() {
		return rating;
	}
	
	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getInventory() {
		return inventory;
	}

	public void setInventory(int inventory) {
		this.inventory = inventory;
	}

	public int getMaxPerUser() {
		return maxPerUser;
	}
	
	public String getRedeemableDate() {
		return redeemableDate;
	}

	public void setRedeemableDate(String redeemableDate) {
		this.redeemableDate = redeemableDate;
	}
	
	public String getRedeemableStart() {
		return redeemableStart;
	}
	
	public void setRedeemableStart(String startTime) {
		this.redeemableStart = startTime;
	}
	
	public String getRedeemableEnd() {
		return redeemableEnd;
	}
	
	public void setRedeemableEnd(String endTime) {
		this.redeemableEnd = endTime;
	}
		
	/**
	 * No code in this class sets this flag true. Both constructors leave it false, and hasChanged
	 * reports it.
	 */
	public void setAnimateBidUpdate(boolean seen) {
		animateBidUpdate = seen;
	}
	
	public boolean hasChanged() {
		return animateBidUpdate;
	}

	public String getRedeemableWindow() {
		return redeemableWindow;
	}

	public void setRedeemableWindow(String redeemableWindow) {
		this.redeemableWindow = redeemableWindow;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getMostRecentBidId() {
		return mostRecentBidId;
	}

	public void setMostRecentBidId(String mostRecentBidId) {
		this.mostRecentBidId = mostRecentBidId;
	}

	public double getPercentageOff() {
		return percentageOff;
	}

	public void setPercentageOff(double percentageOff) {
		this.percentageOff = percentageOff;
	}

	public double getPercentageOffBeforeLatestBid() {
		return percentageOffBeforeLatestBid;
	}

	public void setPercentageOffBeforeLatestBid(double percentageOffBeforeLatestBid) {
		this.percentageOffBeforeLatestBid = percentageOffBeforeLatestBid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public boolean hasBeenViewed() {
		return viewed;
	}
	
	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
	
	public boolean hasDrinks() {
		return hasDrinks;
	}
	
	public String getWebsite() {
		return website;
	}
	
}
