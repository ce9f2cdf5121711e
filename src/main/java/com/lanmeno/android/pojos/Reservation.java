/*
 * Builds a discount reservation from one JSON object. It parses start and expiration times as ISO
 * strings in UTC, reads restaurant, discount and image fields with defaults, and works out at
 * construction whether the reservation has already run past its duration. The expired flag is
 * fixed at that moment and is not updated as time passes. A copy constructor duplicates every
 * field by assignment.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Reservation {
	private String discount_id;
	private Date start_time;
	private Date expiration_time;
	private String RestaurantName;
	private String restaurant_id;
	private Boolean expired;
	private int duration;
	private int discount_percent;
	private int multiplier;
	private String imageUrl;
	private String bwUrl;

	/**
	 * No exception escapes: an unparsable start or expiration time leaves that field null and
	 * prints a stack trace, while the remaining fields are still set.
	 */
	public Reservation(JSONObject obj) {

		setDiscount_id(obj.optString("id", ""));

		String dateString = obj.optString("start_time", "");
		String expriredString = obj.optString("expiration_time", "");
		// date starts as now and holds the start time once it parses.
		Date date = new Date(System.currentTimeMillis());
		Date currentDate = new Date(System.currentTimeMillis());

		SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_ISO);
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		// Both times are read in UTC, so the elapsed-time check below compares absolute instants
		// regardless of the device zone.
		formatIso.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			date = formatIso.parse(dateString);
			setStart_time(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			// Parsed in its own try, so a bad expiration string does not stop the start time from
			// being stored, and the other way around.
			setExpiration_time(formatIso.parse(expriredString));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		setRestaurantName(obj.optString("name", ""));
		setRestaurant_id(obj.optString("restaurant_id", ""));
		

		// This local shadows the field of the same name; the field is set below from the same key.
		int duration = obj.optInt("duration", 0);
		// Counts the seconds since the start time and compares them with duration in minutes.
		// With duration 30 and 2000 s elapsed, 2000 > 1800, so expired is true. If the start time
		// did not parse, the elapsed time is about 0, and a duration of 0 gives false.
		int seconds = (int) ((currentDate.getTime() - date.getTime()) / 1000);
		if (seconds > (duration * 60)) {
			setExpired(true);
		} else {
			setExpired(false);
		}

		setDuration(obj.optInt("duration", 0));
		setDiscount_percent(obj.optInt("percent_discount", 0));
		// A missing multiplier defaults to 100; the JSON key percent_discount is stored as
		// discount_percent.
		setMultiplier(obj.optInt("multiplier", 100));
		setImageUrl(obj.optString("small_image_url", ""));
		setBwUrl(obj.optString("small_image_url_gray", ""));

	}

    public Reservation(Reservation obj) {
        this.discount_id = obj.discount_id;
        this.start_time = obj.start_time;
        this.RestaurantName = obj.RestaurantName;
        this.restaurant_id = obj.restaurant_id;
        this.expired = obj.expired;
        this.duration = obj.duration;
        this.discount_percent = obj.discount_percent;
        this.multiplier = obj.multiplier;
        this.imageUrl = obj.imageUrl;
        this.bwUrl = obj.bwUrl;
        this.expiration_time = obj.expiration_time;
    }

	public String getDiscount_id() {
		return discount_id;
	}

	public void setDiscount_id(String discount_id) {
		this.discount_id = discount_id;
	}

	public Date getStart_time() {
		return start_time;
	}

	public void setStart_time(Date start_time) {
		this.start_time = start_time;
	}

	public Date getExpiration_time() {
		return expiration_time;
	}

	public void setExpiration_time(Date expiration_time) {
		this.expiration_time = expiration_time;
	}

	public String getRestaurantName() {
		return RestaurantName;
	}

	public void setRestaurant_id(String restaurant_id) {
		this.restaurant_id = restaurant_id;
	}

	public void setRestaurantName(String RestaurantName) {
		this.RestaurantName = RestaurantName;
	}

	public String getRestaurant_id() {
		return restaurant_id;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	/**
	 * The JSON constructor always sets this flag, so the Boolean is non-null for such objects and
	 * for copies made from them.
	 */
	public Boolean getExpired() {
		return expired;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void setDiscount_percent(int discount_percent) {
		this.discount_percent = discount_percent;
	}

	public int getDiscount_percent() {
		return this.discount_percent;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public int getMultiplier() {
		return this.multiplier;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setBwUrl(String bwUrl) {
		this.bwUrl = bwUrl;
	}

	public String getBwUrl() {
		return this.bwUrl;
	}

}
