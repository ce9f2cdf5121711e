/*
 * Requests discounts for a list of restaurant ids and hands the listener parsed Discount objects
 * along with the server's status flag and message. The constructor stores the listener and ids,
 * and takes the auth token only when the user is logged in, leaving it null otherwise.
 * onPreExecute builds the body and endpoint before doInBackground posts it. onPostExecute unwraps
 * the reply, flattens the keyed "results" object into an array, builds one Discount per entry and
 * sends any parse failure to onGetDiscountsError.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.pojos.Discount;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiscountsOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = GetDiscountsOperation.class.getSimpleName();

    private AzulApp application;
    private OnGetDiscountsListener callback;
    private List<String> restaurant_ids;
    private String authToken;
    private int userId;

    private JSONObject discountObj = new JSONObject();



    private String getDiscountsUrl;

    public GetDiscountsOperation(AzulApp application, OnGetDiscountsListener listener, List<String> restaurant_ids) {
        this.callback = listener;
        this.restaurant_ids = restaurant_ids;
        this.application = application;
        // Logged-out users still send a request; null is passed in place of the token.
        if (application.isLoggedIn()) {
            this.authToken = this.application.getAuthToken();
        } else {
            this.authToken = null;
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            JSONArray jsArray = new JSONArray(this.restaurant_ids);
            discountObj.put("RestaurantIds", jsArray);
            // The membership flag goes out as the string "0", not as a number.
            discountObj.put("active_membership", "0");
            this.getDiscountsUrl = Server.URL_GET_DISCOUNTS_V2;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        try {
            URL restoursRestaurant = new URL(getDiscountsUrl);
            s = Internet.post_x_access(restoursRestaurant, discountObj, authToken);
        } catch (MalformedURLException e) {
            s = "";
            e.printStackTrace();
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetDiscountsError(true);
            }
        }
        else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetDiscountsError(true);
                    }
                }
                else {

                    // getJSONObject throws if "results" or "server_status" is missing or is not an
                    // object, so such a reply reaches the error callback rather than a success
                    // with no discounts.
                    JSONObject results = resultObj.getJSONObject("results");
                    JSONObject server_status = resultObj.getJSONObject("server_status");
                    String message = server_status.optString("message", "");
                    // A missing "message" or "status" becomes "" or false, and the reply is still
                    // reported through the success callback.
                    boolean status = server_status.optBoolean("status", false);



                    JSONArray array = getArrayOfValue(results);
                    // The same multiplier of 100 is passed to every Discount constructor.
                    int multiplier = 100;
                    List<Discount> discounts = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Discount discount = new Discount(array.getJSONObject(i), multiplier);
                        discounts.add(discount);
                    }

                    if (callback != null) {
                        callback.onGetDiscountsSuccess(discounts, status, message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetDiscountsError(true);
                }
            }
        }
    }

    /**
     * Collects the values of a JSON object into an array in the order keys() returns them and
     * drops the keys; for example {"a":{...},"b":{...}} yields [{...},{...}]. Every value must
     * itself be an object, otherwise getJSONObject throws and the whole reply is treated as an
     * error. An empty object yields an empty array, so the listener gets an empty list.
     */
    private JSONArray getArrayOfValue(JSONObject object) throws JSONException {
        JSONArray results = new JSONArray();
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            results.put(object.getJSONObject(key));
        }
        return results;
    }


    public interface OnGetDiscountsListener {
        void onGetDiscountsSuccess(List<Discount> discounts, boolean status, String message);
        void onGetDiscountsError(boolean error);
    }
}
