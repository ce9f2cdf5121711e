/*
 * Sends a suggestion for one merchant to the server, tagged with the stored user id, then tells
 * the listener which merchant was suggested. The merchant id goes in the body under "deal_id".
 * onPostExecute calls the listener with the merchant name whatever the server returned, so the
 * callback only marks that the request finished.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestMerchantOperation extends AsyncTask<String, Void, String> {

	private String merchantName;
    private String merchantId;

    private JSONObject suggestObj;
    private int userId;
    
    private static final String TAG = SuggestMerchantOperation.class.getSimpleName();
    
    private OnSuggestMerchantListener callback;

    public SuggestMerchantOperation(OtherMerchant merchant, AzulApp application, OnSuggestMerchantListener callback) {
    	
    	this.merchantName = merchant.getMerchant();
        this.merchantId = merchant.getMerchantId();

        // The user id is read once from Memory at construction, so a later change of user does not
        // reach this task.
        userId = Memory.getInstance(application).getUserId();

    	this.suggestObj = new JSONObject();
    	
    	this.callback=callback;
    }
    
    @Override
    protected void onPreExecute() {
    	try {
            suggestObj.put("user_id", userId);
            suggestObj.put("deal_id", merchantId);
    	}catch (JSONException e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected String doInBackground(String... arg0) {

        // This post sends the body with no auth token.
        String result = Internet.postToURl(Server.URL_SUGGEST, suggestObj);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

    	if(callback!=null){
    		callback.onSuggestMerchantFinish(merchantName);
    	}
    }
    
    public interface OnSuggestMerchantListener {
    	public void onSuggestMerchantFinish(String suggestedMerchant);
    }

}
