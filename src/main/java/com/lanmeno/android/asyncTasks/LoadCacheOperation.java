/*
 * Loads cached deals, bid windows and other merchants from files in the app's private data
 * directory and publishes them to the DataStore singleton. The constructor only resolves the three
 * file paths and creates empty maps; doInBackground checks that all files exist, reads them, and
 * validates the results. onPostExecute copies the maps into DataStore only when loading succeeded;
 * a false result means the cache is missing or was discarded.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Memory;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class LoadCacheOperation extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = LoadCacheOperation.class.getSimpleName();
	private HashMap<String, Deals> dealsList;
	private HashMap<String, Calendar> bidWindowsList;
	private HashMap<String, OtherMerchants> otherMerchantsList;
	private File dealFile;
	private File otherMerchantFile;
	private File bidWindowFile;

	public LoadCacheOperation(AzulApp app) {
		// getDir returns, and creates if needed, the app-private "data" directory, so all three
		// files sit in the same directory.
		dealFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_DEALS);
		otherMerchantFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_OTHERMERCHANTS);
		bidWindowFile = new File(app.getDir("data", Context.MODE_PRIVATE), Memory.FILE_BIDWINDOWS);

		dealsList = new HashMap<String, Deals>();
		bidWindowsList = new HashMap<String, Calendar>();
		otherMerchantsList = new HashMap<String, OtherMerchants>();

	}

	@Override
	protected Boolean doInBackground(String... params) {
		// True means all three maps are loaded and usable; false means nothing should be
		// published.
		Boolean result = true;

		//If one of the files doesn't exist, a download needs to be initiated.
		if (!bidWindowFile.exists() || !dealFile.exists() || !otherMerchantFile.exists()) {
			result = false;
		} else {
			dealsList = Memory.readHashFromFile(new Deals(), dealFile);
			// Bid windows are stored as strings and converted into Calendar values after reading.
			bidWindowsList = Memory.stringToCalendar(Memory.readHashFromFile("", bidWindowFile));
			otherMerchantsList = Memory.readHashFromFile(new OtherMerchants(), otherMerchantFile);

			//Ensures all files were read correctly and contain objects
			if (dealsList == null || dealsList.isEmpty() || bidWindowsList == null || otherMerchantsList == null) {
				// Deleting all three files keeps them consistent, so a later run takes the
				// missing-file branch instead of retrying a partial cache.
				Memory.deleteFiles(dealFile, otherMerchantFile, bidWindowFile);
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On false the DataStore is not touched, so whatever maps it already held stay in place.
		if (result) {
			DataStore store = DataStore.getInstance();
			store.setDealsList(dealsList);
			store.setBidWindowsList(bidWindowsList);
			store.setOtherMerchantsList(otherMerchantsList);
		}
	}
}
