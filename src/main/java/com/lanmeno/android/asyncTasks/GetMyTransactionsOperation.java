/*
 * Loads the user's purchases and party entries in one authenticated GET and sorts them into two
 * lists, active and inactive, for the listener. The reply's "results" must hold "purchases" with
 * "active" and "completed" arrays, and "parties" with "active" and "pending" arrays. If any of the
 * four is missing the whole load fails. Active parties and active purchases become
 * ActiveTransaction entries, while pending parties and completed purchases become
 * InActiveTransaction entries. Party-based entries carry their Party and plain purchases carry
 * null. onPreExecute sets the URL before doInBackground fetches it, and onPostExecute does all the
 * parsing on the main thread.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.ActiveTransaction;
import com.lanmeno.android.pojos.InActiveTransaction;
import com.lanmeno.android.pojos.Party;
import com.lanmeno.android.pojos.PartyMember;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to get all the past and current user purchases and purchaase invites
 */
public class GetMyTransactionsOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = GetMyTransactionsOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private OnGetMyTransationsListener callback;

    private String getMessagesURL;
    private String authToken;

    public GetMyTransactionsOperation(AzulApp application, OnGetMyTransationsListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.callback = listener;
        // The token is read once here and used for the single request this task makes.
        this.authToken = this.application.getAuthToken();

    }

    @Override
    protected void onPreExecute() {
        // The trailing slash is part of the requested path; no id is added.
        getMessagesURL = Server.URL_MY_TRANSACTION_V3 + "/";
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        s = Internet.getFromURL_x_access(getMessagesURL, authToken);

        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetMyTransactionsError(context.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {

                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        // A server-side error is reported with a fixed string resource rather than
                        // the server's own text, unlike the JSON-failure path below.
                        callback.onGetMyTransactionsError(context.getResources().getString(R.string.e_registration_error));
                    }
                } else {

                    // For example
                    // {"results":{"purchases":{"active":[],"completed":[]},"parties":{"active":[],"pending":[]}}}
                    // yields two empty lists and a success call.
                    JSONObject results = resultObj.getJSONObject("results");
                    JSONObject purchases = results.getJSONObject("purchases");
                    JSONArray current = purchases.getJSONArray("active");
                    JSONArray past = purchases.getJSONArray("completed");

                    JSONObject parties = results.getJSONObject("parties");
                    JSONArray activeParties = parties.getJSONArray("active");
                    JSONArray pendingParties = parties.getJSONArray("pending");

                    // Order within each list follows the loops below. The active list holds active
                    // parties first, then active purchases. The inactive list holds pending
                    // parties first, then completed purchases.
                    List<ActiveTransaction> activeTransactionList = new ArrayList<>();
                    List<InActiveTransaction> inActiveTransactionList = new ArrayList<>();


                    for (int i = 0; i < activeParties.length(); i++) {
                        JSONObject jsonObject = activeParties.getJSONObject(i);
                        // Party parses the whole party object; the ActiveTransaction is created
                        // with the no-argument constructor and only linked to that party.
                        Party party = new Party(jsonObject);
                        List<PartyMember> accepteds = party.getAcceptedMembers();
                        PartyMember member;
                        for (int j = 0; j < accepteds.size(); j++) {
                            member = accepteds.get(j);

                        }
                        ActiveTransaction activeTransaction = new ActiveTransaction();
                        activeTransaction.setParty(party);
                        activeTransactionList.add(activeTransaction);
                    }
                    for (int i = 0; i < pendingParties.length(); i++) {
                        JSONObject jsonObject = pendingParties.getJSONObject(i);
                        Party party = new Party(jsonObject);

                        List<PartyMember> accepteds = party.getAcceptedMembers();
                        PartyMember member;
                        for (int j = 0; j < accepteds.size(); j++) {
                            member = accepteds.get(j);

                        }


                        InActiveTransaction inActiveTransaction = new InActiveTransaction();
                        inActiveTransaction.setParty(party);
                        // Pending parties are tagged "Purchase" here; the completed purchases
                        // added below are given no type by this code.
                        inActiveTransaction.setType("Purchase");
                        inActiveTransactionList.add(inActiveTransaction);
                    }

                    for (int i = 0; i < past.length(); i++) {
                        JSONObject jsonObject = past.getJSONObject(i);
                        InActiveTransaction inActiveTransaction = new InActiveTransaction(jsonObject);
                        // A null party separates these plain purchases from the party-based
                        // entries in the same list.
                        inActiveTransaction.setParty(null);
                        inActiveTransactionList.add(inActiveTransaction);
                    }

                    for (int i = 0; i < current.length(); i++) {
                        JSONObject jsonObject = current.getJSONObject(i);
                        ActiveTransaction activeTransaction = new ActiveTransaction(jsonObject);
                        // Current purchases likewise carry a null party, unlike the active parties
                        // added earlier.
                        activeTransaction.setParty(null);
                        activeTransactionList.add(activeTransaction);
                    }

                    for (int i = 0; i < inActiveTransactionList.size(); i++) {
                        InActiveTransaction item = inActiveTransactionList.get(i);
                        if (item.getType().equalsIgnoreCase("Purchase")) {
                            if (item.getParty() == null) {
                            }

                        }
                    }

                    if (callback != null) {
                        callback.onGetMyTransactionsSuccess(activeTransactionList, inActiveTransactionList);
                    }

                }
            } catch (JSONException e) {
                // Any missing key or wrong type anywhere above lands here, so one bad entry
                // discards both lists and the listener gets only the parser message.
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetMyTransactionsError(e.getLocalizedMessage());
                }
            }


        }
    }

    public interface OnGetMyTransationsListener {
        void onGetMyTransactionsSuccess(List<ActiveTransaction> activeTransactions, List<InActiveTransaction> inActiveTransactions);

        void onGetMyTransactionsError(String message);
    }
}
