package com.lanmeno.android.response;

import android.content.Context;

import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.pojos.OtherMerchants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a deal search: the query id the results are stored under, the deals and the other
 * merchants, or an error message when errorMessage is not null.
 */
public class SearchResponse {

    public String errorMessage;
    public String queryId;
    public Deals deals;
    public OtherMerchants merchants;

    /**
     * Parses {"results": {"query_id", "deals": [...], "other_merchants": [...]}}. A reply with an
     * "error" key, or one that cannot be parsed, gives a response with only errorMessage set.
     */
    public static SearchResponse searchResponseFromJson(Context context, String json) {
        SearchResponse response = new SearchResponse();
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("error")) {
                response.errorMessage = obj.getString("error");
                return response;
            }
            JSONObject results = obj.getJSONObject("results");
            response.queryId = results.getString("query_id");

            response.deals = new Deals();
            JSONArray deals = results.optJSONArray("deals");
            if (deals != null) {
                for (int i = 0; i < deals.length(); i++) {
                    response.deals.addDeal(new Deal(deals.getJSONObject(i), i));
                }
            }

            response.merchants = new OtherMerchants();
            JSONArray merchants = results.optJSONArray("other_merchants");
            if (merchants != null) {
                for (int i = 0; i < merchants.length(); i++) {
                    response.merchants.addOtherMerchant(new OtherMerchant(merchants.getJSONObject(i), i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.errorMessage = e.getLocalizedMessage();
        }
        return response;
    }
}
