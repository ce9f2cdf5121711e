/*
 * Collects restaurants in a HashMap keyed by restaurant id, so adding one whose id is already
 * present replaces the earlier entry. The list views are rebuilt from the map on each call and
 * follow HashMap iteration order, not insertion order.
 */
package com.lanmeno.android.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Restaurants implements Serializable
{
	private static final long serialVersionUID = 525252525252525252L;
	private boolean hasChanged;
	private List<String> restaurant_ids;
	private HashMap<String, Restaurant> restaurants;

	public Restaurants() { 
		restaurant_ids = new ArrayList<String>();
		restaurants = new HashMap<String, Restaurant>(); 
	}

	/**
	 * Same effect as replaceRestautant.
	 */
	public void addRestaurant(Restaurant restaurant) {
		restaurants.put(restaurant.getRestaurant_id(), restaurant);
	}
	
	/**
	 * Builds a new list from the stored restaurants' own ids on each call; editing it does not
	 * change the collection.
	 */
	public List<String> getRestaurantId()
	{
		List<String> ids = new ArrayList<String>();
		ArrayList<Restaurant> rs = toArrayList();
		for(int i=0;i<rs.size();i++)
		{
			Restaurant r = rs.get(i);
			
			ids.add(r.getRestaurant_id());
		}
		return ids;
	}
	
	public Restaurant getRestaurant(String restaurantId) {
		return restaurants.get(restaurantId);
	}

	public ArrayList<Restaurant> toArrayList() {
		return new ArrayList<Restaurant>(restaurants.values());
	}
	
	public ArrayList<String> toArrayListIds() {
		return new ArrayList<String>(restaurants.keySet());
	}

	public void replaceRestautant(Restaurant restaurant) {
		this.restaurants.put(restaurant.getRestaurant_id(), restaurant);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("DEALS:\t");
		for(String s: restaurants.keySet()) {
			// Each value is printed with the toString Restaurant inherits from Object, since
			// Restaurant does not override it.
			str.append(s+"(dealId): " + String.valueOf(restaurants.get(s))+"\t");
		}
		return str.toString();
	}

	/**
	 * Returns the live map, so changes to it change this collection.
	 */
	public HashMap<String, Restaurant> getRestaurants() {
		return restaurants;
	}

	public void setRestaurants(HashMap<String, Restaurant> restaurants) {
		this.restaurants = restaurants;
	}
	
}
