/*
 * Polls the server for bid updates on a background thread and forwards each bid to a UI Handler.
 * run() sleeps, then runs RequestBidOperation and blocks until it returns. It hands the "bids"
 * array to updateDeals, which posts one Message per bid, a second apart, and ends with a
 * loop-complete message. The server's "wait_time" sets the next sleep. The loop ends once
 * stopBidding sets stop from another thread.
 */
package com.lanmeno.android.bidding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.lanmeno.android.asyncTasks.RequestBidOperation;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiddingThread extends Thread {
	
	private final static String TAG = BiddingThread.class.getSimpleName();

	/**
	 * Milliseconds; with N bids, one pass of updateDeals takes about N seconds.
	 */
	private static final long DELAY_BETWEEN_BIDS = 1000;

	private Handler handler;
	
	private String queryId;
	/**
	 * Volatile so that a stopBidding call from another thread is seen by run(). It is checked only
	 * between requests, so a pass already in progress finishes first.
	 */
	public volatile boolean stop;
		
	private RequestBidOperation bidReq;
	private JSONObject bidReqObj;
	
	/**
	 * Set as msg.what on the completion message; per-bid messages carry a Bundle and leave what
	 * unset.
	 */
	public final static int MSG_BID_UPDATE_LOOP_COMPLETE = 999;
	public final static long START_WAIT = 1000;
	private long waitTime;
	
	public BiddingThread(String queryId, Handler handler) {
		this.queryId = queryId;
		this.waitTime = START_WAIT;
		this.stop = false;
		this.handler = handler;
	}	
	
	private void updateDeals(JSONArray bids) {
		int allBidsSize = bids.length();
		
		for(int i = 0; i < allBidsSize; i++) {
			try {
				// Each element is parsed again from its string form; a bid that lacks any of the
				// four keys is skipped and sends no message.
				JSONObject bid = new JSONObject(bids.get(i).toString());
				String dealId = bid.getString("deal_id");
				int inventory = bid.getInt("inventory");
				String priceNow = bid.getString("price_now");
				String bidId = bid.getString("bid_id");
				
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("dealId", dealId);				
				b.putString("priceNow", priceNow);
				b.putInt("inventory", inventory);	
				b.putString("bidId", bidId);	
				msg.setData(b);
				handler.sendMessage(msg);
				
				// Wait a second in loop so there is time to change the UI before it gets flooded by updates.
				try {
					sleep(DELAY_BETWEEN_BIDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		// Now tell the handler that the bid loop is complete.
		Message msg = handler.obtainMessage();
		msg.what = MSG_BID_UPDATE_LOOP_COMPLETE;
		handler.sendMessage(msg);	
	}
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		while (stop != true) {
			try {
				// Wait for x seconds before making bid request.
				sleep(waitTime);

				// Perform Bid Request.
				bidReq = new RequestBidOperation(queryId);
				// get() blocks this thread until the AsyncTask finishes, so requests never
				// overlap.
				String reqResult = bidReq.execute().get();

				// Result Received.
				bidReqObj = new JSONObject(reqResult);
				JSONArray deals = bidReqObj.getJSONArray("bids");
				Boolean isOver = false;
				// wait_time is in seconds; for example 3 becomes a 3000 ms sleep, and negative
				// values are clamped to 0.
				long newWait = bidReqObj.getLong("wait_time") * 1000;
				if(newWait < 0) {
					newWait = 0;
				}

				if (isOver != true) {
					updateDeals(deals);
					
					// Change wait time for the next iteration.
					waitTime = newWait;
				} else {
					stop = isOver;
				}
			} catch (InterruptedException e) {
				// After any of these failures the loop retries with the previous wait time
				// unchanged.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	public void stopBidding() {
		this.stop = true;
	}

}
