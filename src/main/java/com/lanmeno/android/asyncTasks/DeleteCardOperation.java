/*
 * Deletes a stored payment card for the current user by calling Internet.delete on
 * <URL_USERS>/<userId><URL_CARDS>, with the card id under "card_id" and the auth value taken from
 * Memory. It builds on the Stripe compat AsyncTask and builds the URL inside doInBackground.
 * onPostExecute calls the listener without a null check, so a listener must be supplied.
 */
package com.lanmeno.android.asyncTasks;

import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;
import com.stripe.android.compat.AsyncTask;

public class DeleteCardOperation extends AsyncTask<String, String, String>
{
	private static final String TAG = DeleteCardOperation.class.getSimpleName();


	public interface DeleteCardListener
	{
		public void onDeleteCardError(String error);
		public void onDeleteCardSuccess();

	}

	private DeleteCardListener listener;
	private String postURL;
	private PaymentCard card;
	private AzulApp application;

	public DeleteCardOperation(PaymentCard card, AzulApp application, DeleteCardListener callback )
	{
		this.listener = callback;
		this.card = card;
		this.application = application;
	}

	protected String doInBackground(String... aurl)
	{
		postURL = Server.URL_USERS + "/" + application.getCurrentUser().getUserId() + Server.URL_CARDS;
		return Internet.delete(postURL, Memory.getInstance(application).getAuth(), new String[]{"card_id"}, card.getCardId());
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// null, the INTERNET_FAILED marker and the empty string all count as a connection problem.
		// Any other reply is a success unless it matches the one known error text, compared
		// ignoring case.
		if ( result!=null && !result.equals(Internet.INTERNET_FAILED) && !result.isEmpty())
		{
			if(result.equalsIgnoreCase("Error: card has been deleted too many times"))
			{
				listener.onDeleteCardError("Error: card has been deleted too many times");
			}
			else
			{
				listener.onDeleteCardSuccess();
			}
		}
		else
		{
			listener.onDeleteCardError("Something went wrong with your internet connection. Please check your connection.");
		}
	}
}
