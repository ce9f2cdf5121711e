/*
 * Holds the terms, price, distance, location, time strings, bid window and user id of a text
 * search. It serialises them into a JSON body, with the coordinates nested in a location object
 * and sub_type fixed to search. equals and hashCode let two queries with the same filters count as
 * the same search.
 */
package com.lanmeno.android.pojos;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchQuery {
	private String query, time, isoTime;
	private double[] coords;
	private int distance, price, userId;
	private Calendar bidWindow;

	/**
	 * Parameter order differs from field order: cost comes second and becomes price, and
	 * distanceInKm becomes distance.
	 */
	public SearchQuery(String terms, int cost, double[] coordinates, int distanceInKm, String t, String isoTime, Calendar cal, int uId) {
		query = terms;
		coords = coordinates;
		distance = distanceInKm;
		price = cost;
		time = t;
		bidWindow = cal;
		userId = uId;
		this.isoTime = isoTime;
	}

	@Override
	public String toString() {return String.format("%s; %s %d; %d; %s", query, coords, distance, price, time);}

	/**
	 * coords must hold at least two values. Otherwise the error is swallowed by the outer catch,
	 * and the object comes back without location or sub_type.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONObject locationObj = new JSONObject();
		try {
			try {
				obj.put("date_time", time);
				obj.put("iso_time", isoTime);
				obj.put("distance", distance);
				obj.put("price", price);
				obj.put("search_query", query);
				obj.put("user_id", userId);
				locationObj.put("lat", coords[0]);
				locationObj.put("lon", coords[1]);
				obj.put("location", locationObj);
				obj.put("sub_type", "search");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		} catch (Throwable e) {
		}
		return obj;
	}

	/**
	 * Matches on price, distance, query, both coordinates and time, comparing the strings ignoring
	 * case; isoTime, userId and bidWindow are not compared. An object that is not a SearchQuery
	 * equals only itself, so null gives false.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean equals = true;
		if (o instanceof SearchQuery)
		{
			SearchQuery sq = ((SearchQuery) o);
			equals = equals && (sq.price == this.price);
			equals = equals && (sq.distance == this.distance);
			equals = equals && (sq.query.equalsIgnoreCase(this.query));
			equals = equals && (sq.coords != null && coords != null && sq.coords[0] == coords[0]);
			equals = equals && (sq.coords[1] == coords[1]);
			equals = equals && (sq.time.equalsIgnoreCase(this.time));
		}
		else
			equals &= (o == this);
		return equals;
	}

	@Override
	public int hashCode()
	{
		// Combines only fields that equals compares, so equal queries hash alike. For example,
		// price 2 and distance 5 give 31*2+5 = 67.
		return 31 * price + distance;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public double[] getCoords() {
		return coords;
	}

	public void setCoords(double[] coords) {
		this.coords = coords;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getTime() {
		return time;
	}


	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Read-only: the bid window is set only by the constructor.
	 */
	public Calendar getBidWindow() {
		return bidWindow;
	}
}
