/*
 * Sends one meal-plan stats record, wrapped as a deal_views array, to the stats endpoint. The
 * constructor turns the given MealPlanStats, the university id and the device token into the body
 * and reads the auth token. onPreExecute sets the URL, and doInBackground posts through
 * Internet.post_x_access_stats. onPostExecute does nothing with the reply, so the listener
 * interface is not called from this class.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MealPlanFirstStatOperations extends AsyncTask<String, Void, String> {

    private OnPostFirstStatListener callback;
    private static final String TAG = MealPlanStatOperations.class.getSimpleName();
    private String postStatUrl, authToken, universityID, deviceID;
    /**
     * Body holding a deal_views array with at most one entry, built in the constructor.
     */
    private JSONObject sendObj = new JSONObject();
    private AzulApp application;
    private MealPlanStats mealPlanStats;

    public MealPlanFirstStatOperations(AzulApp application, String universityID, String deviceID, MealPlanStats mealPlanStats) {
        this.application = application;
        this.universityID = universityID;
        this.deviceID = deviceID;
        this.mealPlanStats = mealPlanStats;
        // The universityID, deviceID and mealPlanStats fields are assigned above this call because
        // convertListToJsonArray reads all three. Moving this call earlier would throw on the null
        // mealPlanStats or send null ids.
        try {
            sendObj.put("deal_views", convertListToJsonArray());
            this.authToken = this.application.getAuthToken();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps only the mealPlanStats field, not a list. The count is sent as a string, so 3 becomes
     * "3". If any put throws, the item is not added and the array stays empty.
     */
    public JSONArray convertListToJsonArray() {
        JSONArray results = new JSONArray();


            JSONObject item = new JSONObject();
            try {
                item.put("UserId",mealPlanStats.getUserId());
                item.put("RestaurantId", mealPlanStats.getRestaurantId());
                item.put("LivePriceQuantumId", mealPlanStats.getLivePriceQuantumId());
                item.put("DailyPriceQuantumId", mealPlanStats.getDailyPriceQuantumId());
                item.put("group_id", mealPlanStats.getGroup_id());
                item.put("count", mealPlanStats.getCount() + "");
                item.put("label", mealPlanStats.getLabel());
                item.put("UniversityId", universityID);
                item.put("device_token",deviceID);

                results.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return results;
    }
    @Override
    protected void onPreExecute() {
        // Points at the same stats endpoint as MealPlanStatOperations, with a trailing slash.
        postStatUrl = Server.URL_STATS + "/";
    }

    @Override
    protected String doInBackground(String... strings) {
        String postResponse = "";

        try {
            postResponse = Internet.post_x_access_stats(new URL(postStatUrl), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return postResponse;
    }
    @Override
    protected void onPostExecute(String result) {
    }
    public interface OnPostFirstStatListener {
        void onPostFirstStatSuccess(String status);

        void onPostFirstStatError(String error);
    }
}
