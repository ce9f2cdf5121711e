/*
 * Loads the current user's linked cards with an authenticated GET and delivers them as a list of
 * LinkedCard objects. The constructor captures the token and, when a user is present, the user id.
 * onPreExecute sets the endpoint, doInBackground fetches it, and onPostExecute parses the
 * "results" array on the main thread. An error message comes from a string resource when there is
 * no connection, from the reply's "error" value, or from the JSON exception message.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLinkedCardsOperation extends AsyncTask<String, Void, String> {


    private static final String TAG = GetLinkedCardsOperation.class.getSimpleName();

    private AzulApp application;
    private OnGetLinkedCardsListener callback;
    private int userId;
    private String authToken;


    private String getLinkedCardsUrl;

    public GetLinkedCardsOperation(AzulApp application, OnGetLinkedCardsListener listener) {

        this.application = application;
        this.callback = listener;
        authToken = this.application.getAuthToken();
        // Without a current user, userId keeps its default of 0.
        if (this.application.getCurrentUser() != null) {
            userId = this.application.getCurrentUser().getUserId();
        }

    }


    @Override
    protected void onPreExecute() {
        getLinkedCardsUrl = Server.URL_GET_LINKED_CARDS;
    }

    @Override
    protected String doInBackground(String... strings) {
        // The endpoint carries no id; the token alone goes with the request.
        return Internet.getFromURL_x_access(getLinkedCardsUrl, authToken);
    }

    @Override
    protected void onPostExecute(String result) {

        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetLinkedCardsError(application.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject cards = new JSONObject(result);
                if (cards.has("error")) {
                    // Server returned an error.
                    if (callback != null) {
                        callback.onGetLinkedCardsError(cards.getString("error"));
                    }
                } else {
                    // Parsing happens only when a listener is set, so with no listener a malformed
                    // "results" raises nothing and no cards are built.
                    if (callback != null) {
                        JSONArray cardsObj = cards.getJSONArray("results");
                        List<LinkedCard> linkedCards = new ArrayList<>();
                        // Cards keep the server's array order; an empty array produces an empty
                        // list and still a success call.
                        for (int i = 0; i < cardsObj.length(); i++) {
                            JSONObject object = cardsObj.getJSONObject(i);
                            LinkedCard card = new LinkedCard(object);
                            linkedCards.add(card);
                        }
                        callback.onGetLinkedCardsSuccess(linkedCards); // If success, call the callback and pass it the linked cards.
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    // This path uses getMessage, while most of the sibling operations use
                    // getLocalizedMessage.
                    callback.onGetLinkedCardsError(e.getMessage());
                }
            }
        }

    }


    // Linked cards callback
    public interface OnGetLinkedCardsListener {
        void onGetLinkedCardsSuccess(List<LinkedCard> linkedCards);
        void onGetLinkedCardsError(String error);
    }
}
