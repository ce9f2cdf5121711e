/*
 * Reports a statistic made of app version, origin, device name and token, OS version, coordinates
 * and university id to the server's download-stats endpoint. The constructor builds the JSON body
 * once, onPreExecute fixes the URL, and doInBackground posts the body with
 * Internet.post_x_access_stats. onPostExecute is empty, so the reply has no effect on the app.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDownloadOperation extends AsyncTask<String, Void, String> {

    private String origin;
    private double lat;
    private double lon;


    private String app_version;

    private String device_name;

    private String os_version;

    private String universityID;

    private JSONObject sendObj;
    private AzulApp application;
    private String authToken;
    private static final String TAG = TrackDownloadOperation.class.getSimpleName();
    private String deviceID;
    private String postStatUrl;
    private OnPostTrackDownloadListener callback;

    public TrackDownloadOperation(AzulApp application, String app_version, String origin, String device_name, String
            universityID,String os_version, double lat, double lon,String deviceID) {
        sendObj= new JSONObject();
        this.application = application;
        this.universityID = universityID;
        this.deviceID=deviceID;
        this.app_version = app_version;
        this.origin = origin;
        this.device_name = device_name;
        this.os_version = os_version;
        this.lat = lat;
        this.lon = lon;

        // The body is filled here, so later changes to the fields never reach the request. "type"
        // is always "android", and a JSONException leaves the keys put so far.
        try {
            sendObj.put("lon", this.lon);
            sendObj.put("app_version", this.app_version);
            sendObj.put("type", "android");
            sendObj.put("origin", this.origin);
            sendObj.put("device_name", this.device_name);
            sendObj.put("device_token", this.deviceID);
            sendObj.put("os_version",this.os_version);
            sendObj.put("lat", this.lat);
            sendObj.put("UniversityId", this.universityID);
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a one-element array holding a new object with the same keys and values as sendObj. If
     * put throws, the object is never added and the array is returned empty.
     */
    public JSONArray convertListToJsonArray(){
       JSONArray results= new JSONArray();
       JSONObject item= new JSONObject();
       try {
           item.put("app_version", app_version);
           item.put("type", "android");
           item.put("origin", origin);
           item.put("device_name", device_name);
           item.put("device_token", deviceID);
           item.put("os_version", os_version);
           item.put("lat", lat);
           item.put("UniversityId", universityID);
           item.put("lon", lon);
           results.put(item);
       }catch (JSONException e){
           e.printStackTrace();
       }

        return results;

    }

    @Override
    protected void onPreExecute() {
        postStatUrl = Server.URL_DOWNLOAD_STATS + "/";



    }

    @Override
    protected String doInBackground(String... arg0) {
        URL postUrl;
        // The result stays empty if the URL is rejected. onPostExecute ignores the result in
        // either case.
        String result = "";
        try {
            postUrl = new URL(postStatUrl);
            result = Internet.post_x_access_stats(postUrl,sendObj, authToken);



        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

    }

    public interface OnPostTrackDownloadListener {
        public void onPostTrackDownloadSuccess(String message);
        public void onPostTrackDownloadError(String error);
    }


}
