/*
 * Submits a deal purchase for the signed-in user and turns a successful reply into a stored
 * Voucher. The constructor captures the purchase parameters and the saved auth token. onPreExecute
 * builds the per-user purchase URL and the JSON body, and doInBackground posts it with the token.
 * onPostExecute either passes on the server's "error" text, or parses the voucher, saves it
 * through VoucherDB and then hands it to the listener. Listeners therefore receive vouchers that
 * are already stored.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This operation is used to send off a purchase request to the purchase api.
 * It handles post purchase treatment too, so the recipient need not have to take care
 * of that.
 */

public class PurchaseDealOperation extends AsyncTask<String, Void, String>{
    private static final String TAG = PurchaseDealOperation.class.getSimpleName();

    public interface OnPurchaseListener{
        void onPurchaseDealError(String errorMsg);

        void onPurchaseDealSuccess(Voucher voucher);
    }

    private String purchaseUrl;
    private JSONObject purchaseObj;
    private OnPurchaseListener callback;

    private String queryId;
    private String dealId;
    private String bidId;
    private String promoCode;
    private int quantity;
    private int cardId;
    private AzulApp application;

    private String authToken;


    public PurchaseDealOperation(AzulApp application, String queryId, String dealId, int cardId, String bidId, int quantity, String promoCode, OnPurchaseListener callback) {
        this.application = application;
        this.queryId = queryId;
        this.dealId = dealId;
        this.cardId = cardId;
        this.bidId = bidId;
        this.promoCode = promoCode;
        this.quantity = quantity;
        purchaseObj = new JSONObject();
        this.callback = callback;

        // The token is read once, at construction. A token that changes before execute is not seen
        // by this task.
        authToken = Memory.getSomeString(Memory.KEY_AUTH_TOKEN, this.application);
    }

    @Override
    protected void onPreExecute() {

        try{
            // The URL puts the current user's id between URL_USERS and URL_PURCHASE, so
            // getCurrentUser must return a user by the time the task runs.
            purchaseUrl = Server.URL_USERS+"/"+application.getCurrentUser().getUserId()+Server.URL_PURCHASE;
            purchaseObj.put("query_id", queryId);
            purchaseObj.put("deal_id", dealId);
            purchaseObj.put("card_id", cardId);
            // bid_id is optional. It is sent only when non-null and non-empty, so a purchase
            // without a bid leaves the key out.
            if (bidId!=null&&!bidId.isEmpty())
                purchaseObj.put("bid_id", bidId);
            purchaseObj.put("quantity", quantity);
            // promoCode must be non-null here. An empty string means there is no promo code, and
            // the key is left out.
            if (promoCode.length()>0){
                purchaseObj.put("promo_code", promoCode);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return Internet.postToURl(purchaseUrl, purchaseObj, authToken);
    }

    @Override
    protected void onPostExecute(String result) {

        if (result.equals(Internet.INTERNET_FAILED)){
            if (callback != null){
                callback.onPurchaseDealError(application.getString(R.string.e_failed_connection_timeout));
            }
        }else {
            //Process request

            try {
                // This local variable shadows the request field of the same name. From here on it
                // holds the server reply.
                JSONObject purchaseObj = new JSONObject(result);
                if (purchaseObj.has("error")){
                    callback.onPurchaseDealError(purchaseObj.getString("error"));
                }else{
                    try {
                        Voucher voucher = Voucher.voucherFromJson(purchaseObj);
                        //Save voucher to Db
                        VoucherDB.getInstance(application).addVoucher(voucher);
                        callback.onPurchaseDealSuccess(voucher);
                    }catch (JSONException e){
                        // Reached when the reply has no "error" key but voucherFromJson rejects
                        // it. The message tells the user the purchase went through, although no
                        // voucher was saved.
                        callback.onPurchaseDealError("Your purchase completed, but we were unable to retrieve your voucher.");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



        }
    }
}
