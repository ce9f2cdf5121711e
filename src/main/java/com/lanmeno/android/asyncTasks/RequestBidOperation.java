package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

/**
 * This class sends of a request for a bid to the server.
 * It doesn't have a callback cause it doesn't really report any completion,
 * so in case of an error, it cannot be handled.
 * This class is meant to mimic 'fire and forget'
 */

public class RequestBidOperation extends AsyncTask<String, Void, String>{

    private String bidUrl;
    private String queryId;
    public RequestBidOperation(String queryId){
        this.queryId = queryId;
        bidUrl = Server.URL_BID_REQUEST+this.queryId;
    }

    @Override
    protected String doInBackground(String... params) {
        return Internet.postToURl(bidUrl, null);
    }
}
