/*
 * Sets the current user's default card on the server by sending a PUT with body
 * {"default_card_id": id} to the user's URL, using the auth value from Memory. It uses the Stripe
 * compat AsyncTask and has no completion callback. Everything is built inside doInBackground, so
 * the current user is read on the worker thread.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;
import com.stripe.android.compat.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDefaultCardOperation extends AsyncTask<Void, String, String> {

    Context context;
    AzulApp app;
    int id;
    public UpdateDefaultCardOperation(AzulApp app, Context context, int id) {
        super();
        this.context = context;
        this.app = app;
        this.id = id;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("default_card_id",this.id);

        }catch(JSONException e){
            e.printStackTrace();
        }

        String postURL = Server.URL_USERS + "/"  + this.app.getCurrentUser().getUserId();

        return Internet.putToUrl(postURL, obj, Memory.getInstance(this.context).getAuth());
    }

}
