/*
 * Loads the current user's saved payment cards from <URL_USERS>/<userId><URL_CARDS> with the auth
 * token and delivers them to a listener as a map keyed by card id. The constructor reads the token
 * and user id, onPreExecute builds the URL, and doInBackground fetches it. onPostExecute checks
 * for the no-internet marker and a JSON "error" field, and parseCards turns the "cards" array into
 * PaymentCard objects.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardsOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = GetCardsOperation.class.getSimpleName();

    private AzulApp application;
    private OnGetCardsListener callback;
    private String getCardsUrl;
    private String authToken;
    private int userId;

    public interface OnGetCardsListener {
        public void onGetCardsSuccess(HashMap<Integer, PaymentCard> cardMap);
        public void onGetCardsError(String message);
    }

    public GetCardsOperation(AzulApp application, OnGetCardsListener callback) {
        this.application = application;
        this.callback = callback;
        this.authToken = this.application.getAuthToken();
        this.userId = this.application.getCurrentUser().getUserId();
    }

    @Override
    protected void onPreExecute() {
        getCardsUrl = Server.URL_USERS + "/" + userId + Server.URL_CARDS;
    }

    @Override
    protected String doInBackground(String... strings) {
        String response = Internet.getFromURL( getCardsUrl, authToken );
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onGetCardsError( application.getString( R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject cards = new JSONObject(result);
                if( cards.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onGetCardsError( cards.getString( "error" ) );
                    }
                } else {
                    // The cards array is only read and parsed when a listener is set, so with a
                    // null callback a successful reply does no further work.
                    if( callback != null ) {
                        // If "cards" is missing or not an array, getJSONArray throws and only the
                        // catch runs, which reports an error to the listener.
                        JSONArray cardsObj = cards.getJSONArray( "cards" );
                        if( cardsObj != null ) {
                            callback.onGetCardsSuccess( parseCards( cardsObj ) );
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if( callback != null ) {
                    callback.onGetCardsError( e.getMessage() );
                }
            }
        }
    }

    /**
     * Each array element is turned back into a string and re-parsed into a JSONObject before a
     * PaymentCard is built from it. An element whose handling throws JSONException is printed and
     * skipped, so the remaining cards still load. An empty array gives an empty map.
     */
    private HashMap<Integer, PaymentCard> parseCards(JSONArray cards) {
        HashMap<Integer, PaymentCard> paymentCards = new HashMap<>();

        int length = cards.length();
        JSONObject jsonCard;
        for( int i = 0; i < length; i++ ) {
            try {
                jsonCard = new JSONObject( cards.get( i ).toString() );
                PaymentCard card = new PaymentCard( jsonCard );
                // On a duplicate id the first card wins. For ids [3, 5, 3] the map holds the first
                // card with id 3 and the card with id 5.
                if( !paymentCards.containsKey( card.getCardId()) ) {
                    paymentCards.put( card.getCardId(), card );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paymentCards;
    }

}
