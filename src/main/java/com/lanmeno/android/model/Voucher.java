/*
 * Turns server JSON into voucher objects and holds their fields for the rest of the app.
 * voucherListFromJson parses a JSON array and hands each element to voucherFromJson.
 * voucherFromJson fills the fields from optional keys with fallbacks, asks Locations for
 * coordinates when none are sent, and passes date and day values through DateUtil. Coordinates are
 * kept as text and turned back into numbers only by getLocation. compareTo ranks vouchers only by
 * their redeemed flag, so sorting a list puts unredeemed vouchers first.
 */
package com.lanmeno.android.model;

import com.lanmeno.android.util.DateUtil;
import com.lanmeno.android.util.Locations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Voucher implements Comparable<Voucher>{
    private static final String TAG = Voucher.class.getSimpleName();

    private String dealId;
    private String address;
    private String category;
    private String voucherCode;
    /**
     * Prices and the amount paid hold the text of whatever JSON value arrived, so the number 12.5
     * and the string "12.5" both become "12.5". They stay null when the key is absent.
     */
    private String priceNow;
    private String priceReg;
    private String merchant;
    private String imgUrl;
    private boolean available;
    private boolean redeemed;
    /**
     * Coordinates are stored as text. voucherFromJson always sets both, either from the payload or
     * from the Locations fallback.
     */
    private String latitude;
    private String longitude;
    private String redemptionExpiration;
    private String redemptionStartTime;
    private String redemptionEndTime;
    private String dealName;
    private String finePrint;
    private String daysOfWeek;
    private String redeemableWindow;
    private boolean expired;
    private String phoneNumber;
    private String amt_paid;
    private String description;
    private int merchantID;
    private boolean drinks;
    private String bwImageURL;

    /**
     * Input that is not a JSON array makes the JSONArray constructor throw, and that exception
     * reaches the caller. Failures on single elements are handled inside the loop instead.
     */
    public static ArrayList<Voucher> voucherListFromJson(String result) throws JSONException {
        ArrayList<Voucher> vouchers = new ArrayList<>();

        JSONArray jsonArray = new JSONArray(result);

        for (int i = 0; i < jsonArray.length(); i++) {
            // An element that raises JSONException has its stack trace printed and is left out, so
            // the returned list can be shorter than the array. One example is a location object
            // that lacks "lat".
            try {
                JSONObject voucherJson = jsonArray.getJSONObject(i);
                vouchers.add(Voucher.voucherFromJson(voucherJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vouchers;
    }

    /**
     * Absent string keys take their optString fallback, so those text fields are never null after
     * parsing. The prices, the amount paid and the redemption fields stay null when their keys are
     * absent, and daysOfWeek is whatever DateUtil returns.
     */
    public static Voucher voucherFromJson(JSONObject voucherObj) throws JSONException {
        Voucher voucher = new Voucher();
        voucher.setDealId(voucherObj.optString("deal_id", ""));
        voucher.setAddress(voucherObj.optString("address", ""));
        voucher.setCategory(voucherObj.optString("category", "Restaurant"));
        voucher.setVoucherCode(voucherObj.optString("voucher_code", ""));
        voucher.setMerchant(voucherObj.optString("merchant", "Error!"));
        //stringify prices whatever their JSON type
        if (voucherObj.has("price_now")) {
            voucher.setPriceNow(voucherObj.get("price_now").toString());
        }
        if (voucherObj.has("price_reg")) {
            voucher.setPriceReg(voucherObj.get("price_reg").toString());
        }
        if (voucherObj.has("amt_paid")) {
            voucher.setAmtPaid(voucherObj.get("amt_paid").toString());
        }
        // The image URL prefers "img_res_med", then "img", then the empty string. The inner lookup
        // runs even when the outer key exists.
        voucher.setImgUrl(voucherObj.optString("img_res_med", voucherObj.optString("img", "")));
        voucher.setPhoneNumber(voucherObj.optString("phone_number", "555 . 555 . 0100"));

        // A voucher with no "available" key counts as available. One with no "redeemed" or
        // "expired" key counts as neither.
        voucher.setAvailable(voucherObj.optBoolean("available", true));
        voucher.setRedeemed(voucherObj.optBoolean("redeemed", false));
        voucher.setExpired(voucherObj.optBoolean("expired", false));

        //get location data
        if (voucherObj.has("location")) {
            // When "location" is present, it must be an object and must hold both "lat" and "lon".
            // Otherwise a JSONException leaves this method.
            JSONObject locObj = voucherObj.getJSONObject("location");
            voucher.setLatitude(locObj.get("lat").toString());
            voucher.setLongitude(locObj.get("lon").toString());
        }else{
            // Without a location key, the coordinates of the named city come from Locations:
            // element 0 is the latitude and element 1 the longitude. String concatenation turns
            // them into decimal text that getLocation can parse back.
            double[] latLon = Locations.getInstance().getLocation("Austin, TX");
            voucher.setLatitude(""+latLon[0]);
            voucher.setLongitude(""+latLon[1]);
        }

        voucher.setFinePrint(voucherObj.optString("fineprint", "Copyright Example Corp. No refunds or cash value. Not valid with other offers. Gratuity not included. Voucher good for one transaction only."));

        if(voucherObj.has("redemption_expiration")) {
            // Only the expiration date is reformatted through DateUtil. The start and end times
            // below are stored as received.
            voucher.setRedemptionExpiration(DateUtil.convertDateSearchtoDate(voucherObj.getString("redemption_expiration")));
        }
        if(voucherObj.has("redemption_start_time")) {
            voucher.setRedemptionStartTime(voucherObj.getString("redemption_start_time"));
        }
        if(voucherObj.has("redemption_end_time")) {
            voucher.setRedemptionEndTime(voucherObj.getString("redemption_end_time"));
        }
        // The window is built only when both ends are present. If either is missing, the window
        // stays null.
        if(voucherObj.has("redemption_start_time") && voucherObj.has("redemption_end_time")) {
            voucher.setRedeemableWindow(DateUtil.getTimeWindow((voucherObj.getString("redemption_start_time")), (voucherObj.getString("redemption_end_time"))));
        }

        voucher.setDealName(voucherObj.optString("deal_name", ""));
        // optJSONArray yields null when "days" is absent or is not an array, and DateUtil receives
        // that null.
        voucher.setDaysOfWeek(DateUtil.convertIntoDays(voucherObj.optJSONArray("days")));
        voucher.setDescription(voucherObj.optString("description", ""));
        // A missing merchant_id leaves 0.
        voucher.setMerchantID(voucherObj.optInt("merchant_id", 0));

        //drinks may arrive as a positive number or as a boolean
        voucher.setDrinks(voucherObj.has("drinks") && voucherObj.get("drinks") != null && !voucherObj.get("drinks").toString().equals("null") && (voucherObj.optInt("drinks", -1) > 0 || voucherObj.optBoolean("drinks", false)));

        // The black-and-white image prefers the medium version, then the low one, then the empty
        // string.
        voucher.setBwImageURL(voucherObj.optString("img_res_med_bw", voucherObj.optString("img_res_low_bw", "")));

        return voucher;
    }

    /**
     * Shows only the code, the current price and the deal id.
     */
    @Override
    public String toString() {
        return "Voucher{" +
                "voucherCode='" + voucherCode + '\'' +
                ", priceNow=" + priceNow +
                ", dealId='" + dealId + '\'' +
                '}';
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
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

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getPriceNow() {
        return priceNow;
    }

    public void setAmtPaid(String amt_paid) {
        this.amt_paid = amt_paid;
    }

    public void setPriceNow(String priceNow) {
        this.priceNow = priceNow;
    }

    public String getPriceReg() {
        return priceReg;
    }

    public String getAmtPaid() { return amt_paid; }

    public void setPriceReg(String priceReg) {
        this.priceReg = priceReg;
    }

    /**
     * Builds a fresh map on each call from the stored text. Double.parseDouble throws
     * NumberFormatException for an empty or non-numeric coordinate. It throws NullPointerException
     * if a coordinate was never set, as on a Voucher created without voucherFromJson.
     */
    public Map<String, Double> getLocation() {
        Map<String, Double> location = new HashMap<String, Double>();
        location.put("lat", Double.parseDouble(latitude));
        location.put("lon", Double.parseDouble(longitude));
        return location;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isRedeemed() { return redeemed; }

    public void setRedeemed(boolean redeemed) { this.redeemed = redeemed; }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getRedemptionExpiration() { return redemptionExpiration; }

    public void setRedemptionExpiration(String redemptionExpiration) { this.redemptionExpiration = redemptionExpiration; }

    public String getRedemptionStartTime() {
        return redemptionStartTime;
    }

    public void setRedemptionStartTime(String redemptionStartTime) {
        this.redemptionStartTime = redemptionStartTime;
    }

    public String getRedemptionEndTime() { return redemptionEndTime; }

    public void setRedemptionEndTime(String redemptionEndTime) { this.redemptionEndTime = redemptionEndTime; }

    public String getDealName() { return dealName; }

    public void setDealName(String dealName) { this.dealName = dealName; }

    public String getFinePrint() {
        return finePrint;
    }

    public void setFinePrint(String finePrint) {
        this.finePrint = finePrint;
    }

    public String getDaysOfWeek() { return daysOfWeek; }

    public void setDaysOfWeek(String daysOfWeek) { this.daysOfWeek = daysOfWeek; }

    public String getRedeemableWindow() { return redeemableWindow; }

    public void setRedeemableWindow(String redeemableWindow) { this.redeemableWindow = redeemableWindow; }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMerchantID() { return merchantID; }

    public void setMerchantID(int merchantID) { this.merchantID = merchantID; }

    public boolean hasDrinks() {
        return drinks;
    }

    public void setDrinks(boolean drinks) {
        this.drinks = drinks;
    }

    /**
     * Returns -1 when only the other voucher is redeemed, 1 when only this one is, and 0 when both
     * have the same flag. No other field plays a part. Because pairs with the same flag compare as
     * 0, a stable sort such as Collections.sort keeps their incoming order within each group.
     */
    @Override
    public int compareTo(Voucher another) {
        int x = 0;
        if(another.redeemed && !redeemed) {
            x = -1;
        } else if(redeemed && !another.redeemed) {
            x = 1;
        }
        return x;
    }

    public String getBwImageURL() {
        return bwImageURL;
    }

    public void setBwImageURL(String bwImageURL) {
        this.bwImageURL = bwImageURL;
    }
}
