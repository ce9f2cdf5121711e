/*
 * Posts a reservation request in the background and turns the server's reply into one call on
 * OnPostReserveListener. The constructor builds the JSON body once from the restaurant id, an
 * optional discount id and a fixed active_membership of false, and reads the auth token from the
 * application. onPreExecute sets the target URL, and doInBackground sends the body and token
 * through Internet.post_x_access. onPostExecute runs on the main thread and sorts the returned
 * string: a bare status code, the no-internet marker, or a JSON body whose error, status_code and
 * visa_status fields choose the callback.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeReservationOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = MakeReservationOperation.class.getSimpleName();
    private AzulApp application;
    private OnPostReserveListener callback;
    private String postReserveUrl, DiscountId, RestaurantId, LivePriceQuantumId, authToken, duration, has_meal_plan, visa_offer_id, visa_user_id;
    /**
     * Request body, filled only in the constructor and sent unchanged by doInBackground.
     */
    private JSONObject reserveObj = new JSONObject();

    public MakeReservationOperation(AzulApp application, String RestaurantId, String DiscountId, String LivePriceQuantumId,
                                    String duration, String has_meal_plan, String visa_offer_id, OnPostReserveListener callback) {
        this.application = application;
        this.callback = callback;
        this.authToken = this.application.getAuthToken();
        this.RestaurantId = RestaurantId;
        this.DiscountId = DiscountId;
        this.LivePriceQuantumId = LivePriceQuantumId;
        this.duration = duration;
        this.has_meal_plan = has_meal_plan;
        this.visa_offer_id = visa_offer_id;

        try {
            // A DiscountId of "0" (in any case) leaves DiscountId out of the body. For example,
            // ("12", "0") sends only RestaurantId "12", while ("12", "7") also sends DiscountId
            // "7". DiscountId must be non-null, because a NullPointerException here is not caught
            // by the JSONException handler.
            if (this.DiscountId.equalsIgnoreCase("0")) {
                reserveObj.put("RestaurantId", RestaurantId);
            } else {
                reserveObj.put("RestaurantId", RestaurantId);
                reserveObj.put("DiscountId", DiscountId);
            }
            reserveObj.put("active_membership", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground reads the URL, and appends a trailing
        // slash to the server constant.
        postReserveUrl = Server.URL_POST_RESERVE + "/";
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays empty if the URL is malformed. An empty reply that reaches the JSON parse in
        // onPostExecute fails there, so no callback fires.
        String postResponse = "";

        try {
            postResponse = Internet.post_x_access(new URL(postReserveUrl), reserveObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return postResponse;
    }

    @Override
    protected void onPostExecute(String result) {
        // Bare status strings are checked before any JSON parse. 401, 403 and 405 are passed
        // through unchanged as the error text, while 404 is replaced by a fixed message about the
        // restaurant's Visa link.
        if (result.equalsIgnoreCase("401") || result.equalsIgnoreCase("403") || result.equalsIgnoreCase("405")) {
            if (callback != null) {
                callback.onPostReserveError(result);
            }
        } else if (result.equalsIgnoreCase("404")) {
            if (callback != null) {
                callback.onPostReserveError("Sorry, this restaurant is not yet linked to Visa. Please try again later.");
            }
        } else if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostReserveError(application.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject cards = new JSONObject(result);
                // A top-level error key takes priority over status_code and visa_status.
                if (cards.has("error")) {
                    callback.onPostReserveError(cards.getString("error"));
                    return;
                } else {

                    // A missing visa_status object or missing fields fall back to status false and
                    // an empty message. For example, {"visa_status":{"status":true}} gives (true,
                    // "").
                    JSONObject visaObject = cards.optJSONObject("visa_status");
                    boolean status = visaObject != null && visaObject.optBoolean("status", false);
                    String message = visaObject != null ? visaObject.optString("message", "") : "";

                    // Success is reported only for status_code "201" or when status_code is
                    // absent. Every other code, such as 400 or 403, reports the body's error text,
                    // or the code itself when the body has no error. Both success paths pass the
                    // literal "error" as the first argument.
                    if (cards.has("status_code")) {
                        String status_code = cards.getString("status_code");
                        if (status_code.equalsIgnoreCase("201")) {
                            if (callback != null) {
                                callback.onPostReserveSuccess("error", status, message);
                            }
                        } else if (status_code.equalsIgnoreCase("403")) {
                            if (callback != null) {
                                callback.onPostReserveError(cards.optString("error", status_code));
                            }
                        } else if (status_code.equalsIgnoreCase("400")) {
                            if (callback != null) {
                                callback.onPostReserveError(cards.optString("error", status_code));
                            }
                        } else {
                            if (callback != null) {
                                callback.onPostReserveError(cards.optString("error", status_code));
                            }
                        }
                    } else {
                        if(callback != null){
                            callback.onPostReserveSuccess("error", status, message);
                        }
                    }
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object ends here without any callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a map from card id to PaymentCard. When two cards share an id, the first one is kept.
     * An element that throws JSONException is skipped, and the remaining elements still load.
     */
    private HashMap<Integer, PaymentCard> parseCards(JSONArray cards) {
        HashMap<Integer, PaymentCard> paymentCards = new HashMap<Integer, PaymentCard>();
        for (int i = 0, length = cards.length(); i < length; i++) {
            try {
                JSONObject jsonCard = new JSONObject(cards.get(i).toString());
                PaymentCard card = new PaymentCard(jsonCard);
                if (!paymentCards.containsKey(card.getCardId())) {
                    paymentCards.put(card.getCardId(), card);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paymentCards;
    }

    /**
     * Methods are called on the main thread from onPostExecute. visa_valid and visa_message come
     * from the reply's visa_status object.
     */
    public interface OnPostReserveListener {
        void onPostReserveSuccess(String visa_status, boolean visa_valid, String visa_message);

        void onPostReserveError(String error);
    }
}
