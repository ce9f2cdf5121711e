/*
 * Uploads the meal-plan stats collected in DataStore. The constructor reads the click_throughs and
 * deal_views lists and turns each non-empty one into a JSON array carrying the university id,
 * device token and location. It also reads the auth token. onPreExecute sets the URL,
 * doInBackground posts through Internet.post_x_access_stats, and onPostExecute does nothing with
 * the reply.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MealPlanStatOperations extends AsyncTask<String, Void, String> {

    private OnPostStatListener callback;
    private static final String TAG = MealPlanStatOperations.class.getSimpleName();
    private String postStatUrl, authToken, universityID, deviceID;
    private JSONObject sendObj = new JSONObject();
    private AzulApp application;

    public MealPlanStatOperations(AzulApp application, String universityID, String deviceID) {
        this.application = application;
        this.universityID = universityID;
        this.deviceID = deviceID;
        // The lists are converted when the task is constructed. Stats added after construction but
        // before execute are therefore not included in the body.
        try {
            List<MealPlanStats> deal_viewsList = DataStore.getInstance().getDeal_views();
            List<MealPlanStats> click_ThrowsList = DataStore.getInstance().getClick_thoughs();
            // An empty list leaves its key out. With both lists empty, the body is {} and is still
            // posted.
            if (click_ThrowsList.size() > 0) {
                sendObj.put("click_throughs", convertListToJsonArray(click_ThrowsList));
            }
            if (deal_viewsList.size() > 0) {
                sendObj.put("deal_views", convertListToJsonArray(deal_viewsList));
            }
            this.authToken = this.application.getAuthToken();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces one JSON object per entry, in list order. The count becomes a string, so 5 becomes
     * "5". An entry whose put throws is dropped, while the other entries are kept.
     */
    public JSONArray convertListToJsonArray(List<MealPlanStats> list) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            MealPlanStats mealPlanStats = list.get(i);

            JSONObject item = new JSONObject();
            try {
                item.put("UserId", mealPlanStats.getUserId());
                item.put("RestaurantId", mealPlanStats.getRestaurantId());
                item.put("LivePriceQuantumId", mealPlanStats.getLivePriceQuantumId());
                item.put("DailyPriceQuantumId", mealPlanStats.getDailyPriceQuantumId());
                item.put("group_id", mealPlanStats.getGroup_id());
                item.put("count", mealPlanStats.getCount() + "");
                item.put("label", mealPlanStats.getLabel());
                item.put("UniversityId", universityID);
                item.put("device_token",deviceID);
                item.put("lon",mealPlanStats.getLon());
                item.put("lat",mealPlanStats.getLat());
                results.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    @Override
    protected void onPreExecute() {
        // Points at the same endpoint as MealPlanFirstStatOperations.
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
    public interface OnPostStatListener {
        void onPostStatSuccess(String status);

        void onPostStatError(String error);
    }
}
