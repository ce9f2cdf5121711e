/*
 * Prunes expired entries from three caches keyed by query id, then writes what remains to files in
 * the app's private "data" directory, off the main thread. The bid-window map decides expiry: any
 * query whose Calendar lies before the current time is removed from all three maps, so the maps
 * keep the same set of live queries. The maps passed in are changed in place, so callers holding
 * them also see the pruning.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreCashOperation extends AsyncTask<String, Void, Boolean> {

    private HashMap<String, Deals> dealsHash;
    private  HashMap<String, OtherMerchants> otherHash;
    private HashMap<String, Calendar> bidWindowHash;
    private static final String TAG = StoreCashOperation.class.getSimpleName();
    private AzulApp app;

    public StoreCashOperation(AzulApp app, HashMap<String, Deals> dealsHash, HashMap<String, OtherMerchants> otherHash, HashMap<String, Calendar> bidWindowHash) {
        this.app = app;
        this.dealsHash = dealsHash;
        this.otherHash = otherHash;
        this.bidWindowHash = bidWindowHash;
    }

    @Override
    protected Boolean doInBackground(String... arg0) {


        File dealFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_DEALS);
        File otherMerchantFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_OTHERMERCHANTS);
        File bidWindowFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_BIDWINDOWS);

        // Entries are removed through the iterator, so the bid-window map can shrink while it is
        // walked without a ConcurrentModificationException.
        Iterator it = bidWindowHash.entrySet().iterator();

        // Drop every query whose bid window has already closed
        while (it.hasNext()) {
            Map.Entry<String,Calendar> pairs = (Map.Entry<String, Calendar>)it.next();
            String queryId = pairs.getKey();
            Calendar c = pairs.getValue();
            Calendar now = Calendar.getInstance();


            if(c.before(now)) {
                it.remove();
                dealsHash.remove(queryId);
                otherHash.remove(queryId);
            }
        }

        //Dont store null data
        if(dealsHash!=null) {
            Memory.storeHashToFile(dealsHash, dealFile);
        }

        if(otherHash!=null) {
            Memory.storeHashToFile(otherHash, otherMerchantFile);
        }

        if(bidWindowHash!=null) {
            // The Calendars are first converted by Memory.calendarToString, and that result is
            // what is written to the file.
            Memory.storeHashToFile(Memory.calendarToString(bidWindowHash), bidWindowFile);
        }

        return true;
    }

}
