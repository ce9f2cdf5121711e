package com.lanmeno.android.response;

import android.content.Context;

import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Restaurants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a restaurant search: the restaurants found, or an error message when errorMessage is
 * not null.
 */
public class RestaurantSearchResponse {

    public String errorMessage;
    public Restaurants restaurants;

    /**
     * Parses {"results": [restaurant...], "toggle_new_search": 0|1}. The server lists the
     * restaurants in recommended order, so each one's position becomes its recommended ranking;
     * toggle_new_search is copied to every restaurant. A reply with an "error" key, or one that
     * cannot be parsed, gives a response with only errorMessage set.
     */
    public static RestaurantSearchResponse searchResponseFromJson(Context context, String json) {
        RestaurantSearchResponse response = new RestaurantSearchResponse();
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("error")) {
                response.errorMessage = obj.getString("error");
                return response;
            }
            JSONArray results = obj.getJSONArray("results");
            int toggleNewSearch = obj.optInt("toggle_new_search", 0);

            response.restaurants = new Restaurants();
            for (int i = 0; i < results.length(); i++) {
                Restaurant restaurant = new Restaurant(results.getJSONObject(i));
                restaurant.setRecommendedRanking(i);
                restaurant.setToggle_new_search(toggleNewSearch);
                response.restaurants.addRestaurant(restaurant);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.errorMessage = e.getLocalizedMessage();
        }
        return response;
    }
}
