/*
 * Checks whether a merchant's menu page is reachable by requesting it and looking only at the HTTP
 * response code. doInBackground builds the page address from the merchant id and returns the code,
 * and onPostExecute turns it into a success or failure call on the listener.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;

public class LoadMenuOperation extends AsyncTask<Void, Integer, Integer> {

    public interface MenuOperationListener{
        public void onLoadMenuSuccess();
        public void onLoadMenuFailure(int responseCode, String reason);
    }

    MenuOperationListener listener;
    Context context;
    int merchantID;

    public LoadMenuOperation(Context context, int merchantID, MenuOperationListener listener){
        this.listener = listener;
        this.context = context;
        this.merchantID = merchantID;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The merchant id fills the %d slot in the page address, and only the numeric response
        // code is passed on to onPostExecute.
        return Internet.getResponseCodeFromURL(String.format("http://company.example/menus/%d.html", merchantID), null);
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        // Only exactly 200 counts as success; any other code, such as 404 or a redirect, goes to
        // the failure callback with the fixed reason "Error".
        if(responseCode == 200)
            listener.onLoadMenuSuccess();
        else
            listener.onLoadMenuFailure(responseCode, "Error");
    }
}
