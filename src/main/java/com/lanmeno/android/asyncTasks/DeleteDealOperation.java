/*
 * Marks a deal as trashed for the current user by posting {"trash": true, "user_id", "deal_id"} to
 * URL_TRASH_DEAL without an auth token. The user id is read from Memory in the constructor and the
 * body is filled in onPreExecute. doInBackground returns the raw reply, and no listener is
 * involved.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDealOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = DeleteDealOperation.class.getSimpleName();

    private JSONObject trashObj;
    private int userId;
    private String dealId;

    public DeleteDealOperation(AzulApp app, String deal_id) {
        this.dealId = deal_id;
        this.userId = Memory.getInstance(app).getUserId();
        this.trashObj = new JSONObject();
    }

    @Override
    protected void onPreExecute() {
       try {
           trashObj.put("trash", true);
           trashObj.put("user_id", userId);
           trashObj.put("deal_id", dealId);
       } catch (JSONException e) {
       }
    }

    @Override
    protected String doInBackground(String... strings) {
        String response = Internet.postToURl(Server.URL_TRASH_DEAL, trashObj);
        return response;
    }
}
