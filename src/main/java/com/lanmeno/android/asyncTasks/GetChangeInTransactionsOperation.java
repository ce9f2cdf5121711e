/*
 * Posts a set of reservation ids and party ids to the server in one request and reports a single
 * boolean status, or an error, to a listener. The constructor captures the listener, both id lists
 * and the app's auth token. onPreExecute builds the JSON body and picks the endpoint, so it must
 * run before doInBackground, which posts that body on a worker thread. onPostExecute turns the raw
 * reply into one callback, and every failure path passes true to the error callback.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChangeInTransactionsOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = GetChangeInTransactionsOperation.class.getSimpleName();

    private AzulApp application;
    private OnGetChangeInTransactionsListener callback;
    private List<String> reservation_ids;
    private String authToken;

    /**
     * Request body, filled by onPreExecute with "ids" and "party_ids" arrays and read by
     * doInBackground.
     */
    private JSONObject discountObj = new JSONObject();
    private List<String> party_ids;



    private String getChangeInTransactionsUrl;

    public GetChangeInTransactionsOperation(AzulApp application, OnGetChangeInTransactionsListener listener, List<String> reservation_ids, List<String> party_ids) {
        this.callback = listener;
        this.reservation_ids = reservation_ids;
        this.application = application;
        // The token is read once here, so a token change after construction does not affect this
        // request.
        this.authToken = this.application.getAuthToken();
        this.party_ids = party_ids;

    }

    @Override
    protected void onPreExecute() {
        try {
            // Each list becomes a JSON array in list order; for example ["7","9"] and ["3"] give
            // {"ids":["7","9"],"party_ids":["3"]}.
            JSONArray jsArray = new JSONArray(this.reservation_ids);
            JSONArray psArray = new JSONArray(this.party_ids);

            discountObj.put("ids", jsArray);
            discountObj.put("party_ids", psArray);

            this.getChangeInTransactionsUrl = Server.URL_GET_CHANGE_IN_RESERVATIONS;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        try {
            URL restoursRestaurant = new URL(getChangeInTransactionsUrl);
            s = Internet.post_x_access(restoursRestaurant, discountObj, authToken);
        } catch (MalformedURLException e) {
            // The empty string falls through to onPostExecute, where parsing it throws
            // JSONException and the listener gets an error.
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
                callback.onGetChangeInTransactionsError(true);
            }
        }
        else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetChangeInTransactionsError(true);
                    }
                }
                else {

                    // A missing "status" arrives as a success call with false, so callers must
                    // check the flag rather than treat the success call alone as confirmation.
                    boolean status = resultObj.optBoolean("status", false);
                    if (callback != null) {
                        callback.onGetChangeInTransactionsSuccess(status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetChangeInTransactionsError(true);
                }
            }
        }
    }


    public interface OnGetChangeInTransactionsListener {
        void onGetChangeInTransactionsSuccess(boolean flag);
        void onGetChangeInTransactionsError(boolean error);
    }
}
