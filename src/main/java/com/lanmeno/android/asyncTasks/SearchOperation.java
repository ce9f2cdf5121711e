/*
 * Runs a deal search and records its results as the current search. onPreExecute wraps the
 * SearchQuery as a request of type "deal". doInBackground posts it and builds a SearchResponse off
 * the UI thread, using the no-internet message when the connection fails. onPostExecute treats any
 * non-null errorMessage as a failure. Otherwise it stores the query id, makes it current in
 * DataStore and files the deals, other merchants and bid window under that id before notifying the
 * listener.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.SearchQuery;
import com.lanmeno.android.response.SearchResponse;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a mechanism for searching deals.
 * The search parameters are passed in the query Request.
 */

public class SearchOperation extends AsyncTask<String, Void, SearchResponse> {

    private static final String TAG = SearchOperation.class.getSimpleName();

    public interface OnSearchListener{
        void onSearchError(String errorMsg);

        void onSearchSuccess(String queryId);
    }

    private SearchQuery query;
    private String searchURL = Server.URL_SEARCH;
    private JSONObject searchObj = new JSONObject();
    private Context context;
    private OnSearchListener callback;

    public SearchOperation(Context context,SearchQuery query,OnSearchListener callback){

        // Only the application context is kept, so the task holds no reference to an activity that
        // was passed in.
        this.context = context.getApplicationContext();
        this.query = query;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {

        try{
            searchObj.put("type", "deal");
            searchObj.put("data", query.toJSON());
        } catch (JSONException e){

        }
    }

    @Override
    protected SearchResponse doInBackground(String... params) {

        String result = Internet.post(searchURL, searchObj);

        SearchResponse response;

        // The reply is parsed here in the background, so onPostExecute only files lists that are
        // already built.
        if (result.equals(Internet.INTERNET_FAILED)){
            response = new SearchResponse();
            response.errorMessage = context.getResources().getString(R.string.e_failed_no_internet);
        }else{
            response = SearchResponse.searchResponseFromJson(context, result);
        }
        return response;
    }

    @Override
    protected void onPostExecute(SearchResponse searchResponse) {

        if (searchResponse.errorMessage != null){
            if (callback != null){
                callback.onSearchError(searchResponse.errorMessage);
            }
        }else{
            /*Save it as current search and store its results*/
            Memory.storeSomeString(Memory.KEY_CURRENT_SEARCH, searchResponse.queryId, context);
            // The query id is stored both in Memory and in the in-memory DataStore. The lists
            // below are keyed by the same id so they can be found from the current search.
            DataStore.getInstance().setCurrentSearchQuery(searchResponse.queryId);

            DataStore.getInstance().addDealsList(searchResponse.deals, searchResponse.queryId);
            DataStore.getInstance().addOtherMerchantsList(searchResponse.merchants, searchResponse.queryId);
            // The bid window comes from the request query, not from the server response.
            DataStore.getInstance().addBidWindow(query.getBidWindow(), searchResponse.queryId);

            if (callback != null){
                callback.onSearchSuccess(searchResponse.queryId);
            }
        }
    }
}
