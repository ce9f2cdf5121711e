/*
 * Serializable value object holding a user id, a restaurant id, live and daily price quantum ids,
 * a group id, a count, a label, and a location kept as longitude and latitude strings. It offers a
 * copy constructor, a full positional constructor, and a getter and setter for each data field, so
 * every field stays mutable after construction.
 */
package com.lanmeno.android.model;

import java.io.Serializable;

/**
 * Stores a clients stats for the current meal plan
 * 
 */
@SuppressWarnings("serial")
public class MealPlanStats implements Serializable{
	
	private final String TAG = MealPlanStats.class.getSimpleName();
	
	private String UserId;
	private String RestaurantId;
	private String LivePriceQuantumId;
	private String DailyPriceQuantumId;
	private String group_id;
	private int count;
	private String label;
	/**
	 * Coordinates are kept as text, so callers must parse them before doing any arithmetic.
	 */
	private String lon;
	private String lat;
	
	


	/**
	 * Fixed so that serialized instances stay compatible; changing it makes previously serialized
	 * data fail to deserialize with an InvalidClassException.
	 */
	private final static long serialVersionUID = 445504443333333333L;

	/**
	 * Copies every field of the given instance, lon and lat included.
	 */
	public MealPlanStats(MealPlanStats obj)
	{
		this.UserId = obj.UserId;
		this.RestaurantId = obj.RestaurantId;
		this.LivePriceQuantumId = obj.LivePriceQuantumId;
		this.DailyPriceQuantumId = obj.DailyPriceQuantumId;
		this.group_id = obj.group_id;
		this.count = obj.count;
		this.label = obj.label;
		this.lon = obj.lon;
		this.lat = obj.lat;
	}
	
	/**
	 * Arguments are positional and eight of them are Strings, so swapping two ids, or lon and lat,
	 * compiles without error and silently stores the wrong values.
	 */
	public MealPlanStats(String UserId, String RestaurantId, String LivePriceQuantumId, 
			String DailyPriceQuantumId, String group_id, int count, String label, String lon, String lat) {
		this.UserId = UserId;
		this.RestaurantId = RestaurantId;
		this.LivePriceQuantumId = LivePriceQuantumId;
		this.DailyPriceQuantumId = DailyPriceQuantumId;
		this.group_id = group_id;
		this.count = count;
		this.label = label;
		this.lon = lon;
		this.lat = lat;
	}
	
	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getUserId() {
		return UserId;
	}
	
	public void setUserId(String UserId) {
		this.UserId = UserId;
	}
	
	public String getRestaurantId() {
		return RestaurantId;
	}
	
	public void setRestaurantId(String RestaurantId) {
		this.RestaurantId = RestaurantId;
	}

	public String getLivePriceQuantumId() {
		return LivePriceQuantumId;
	}
	
	public void setLivePriceQuantumId(String LivePriceQuantumId) {
		this.LivePriceQuantumId = LivePriceQuantumId;
	}
	
	public String getDailyPriceQuantumId() {
		return DailyPriceQuantumId;
	}
	
	public void setDailyPriceQuantumId(String DailyPriceQuantumId) {
		this.DailyPriceQuantumId = DailyPriceQuantumId;
	}
	
	public String getGroup_id(){
		return this.group_id;
	}
	
	public void setGroup_id(String group_id){
		this.group_id = group_id;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setcount(int count) {
		this.count = count;
	}
}
