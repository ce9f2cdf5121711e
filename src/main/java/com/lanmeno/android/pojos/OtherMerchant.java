/*
 * Builds a merchant listing from one JSON object plus a caller-supplied position. It holds
 * category, distance, price range, a lat/lon map, name, rating and merchant id, and it prints
 * itself by name. OtherMerchants stores these objects keyed by their merchant id.
 */
package com.lanmeno.android.pojos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherMerchant implements Serializable {

	private static final long	serialVersionUID	= 444444444444444444L;

	private String category;

	private double distance;

	private String priceRange;

	/**
	 * A raw Map holding lat and lon under those two keys, once the constructor has read that far.
	 */
	private Map location;

    private String merchantId;

	private String merchant;

    private double rating;

    private int originalPosition;

    public OtherMerchant(JSONObject jObject, int pos)
    {
        // Every read uses a strict get method, so a missing or mistyped key throws. The exception
        // is swallowed: fields already set keep their values, and the rest stay null or 0.
        try {
            // Stored before any JSON read, so the position survives a parse failure.
            originalPosition = pos;

            setCategory(jObject.getString("category"));

            setDistance(jObject.getDouble("distance"));

            setPriceRange(jObject.getString("price_range"));

            JSONObject locationObject = jObject.getJSONObject("location");
            // The raw Map type lets put store whatever object get returns for lat and lon, without
            // checking it against the Double type argument.
            setLocation(new HashMap<String, Double>());
            getLocation().put("lat", locationObject.get("lat"));
            getLocation().put("lon", locationObject.get("lon"));

            setMerchant(jObject.getString("name"));

            setRating(jObject.getDouble("rating"));

            setMerchantId(jObject.getString("merchant_id"));

        } catch (JSONException e) {
        }
    }

    public String toString()
    {
        return "Merchant: "+merchant;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getPriceRange() {
        return priceRange;
    }

    public void setPriceRange(String priceRange) {
        this.priceRange = priceRange;
    }

    public Map getLocation() {
        return location;
    }

    public void setLocation(Map location) {
        this.location = location;
    }

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

    public int getOriginalPosition()
    {
    return this.originalPosition;
    }

    public void setOriginalPosition(int pos)
    {
        this.originalPosition = pos;

    }

}
