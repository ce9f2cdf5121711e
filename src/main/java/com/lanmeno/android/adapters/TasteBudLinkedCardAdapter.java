/*
 * Lists linked payment cards by their last four digits, each row with a delete button. Tapping
 * delete stores that row's card in cardToDelete and opens a confirmation dialog, and choosing Yes
 * runs DeleteLinkedCardOperation for that card with this adapter as its listener. Results reach
 * datasetListener as an expected card count, and a delete error is shown as a toast. The card list
 * is never edited here; only the reported count reflects a delete.
 */
package com.lanmeno.android.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.asyncTasks.DeleteLinkedCardOperation;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.util.AzulApp;

import java.util.List;

public class TasteBudLinkedCardAdapter extends BaseAdapter implements DeleteLinkedCardOperation.OnGetDeleteLinkedCardsListener, GetLinkedCardsOperation.OnGetLinkedCardsListener{
	public interface OnLinkedCardsChangedListener{
		public void onDatasetChanged(int size);
	}
	Typeface font;
	List<LinkedCard> cards; 
	TasteBudMainActivity activity;
	LinkedCardAdapter.OnLinkedCardsChangedListener datasetListener;
	AlertDialog deleteConfirmDialog, errorDialog;
	ProgressDialog addingDialog;
	AzulApp app;
	/**
	 * A single slot set by the last delete tap and read when Yes is chosen; since there is one
	 * confirmation dialog, one delete is pending at a time.
	 */
	LinkedCard cardToDelete;
	public TasteBudLinkedCardAdapter(AzulApp app, TasteBudMainActivity context, Typeface font, List<LinkedCard> cards, LinkedCardAdapter.OnLinkedCardsChangedListener listener){
		this.cards = cards; 
		activity = context;
		this.font = font;
		datasetListener = listener;
		this.app = app;
		// The dialogs are created once here, with the activity as their context, and reused for
		// every row.
		addingDialog = new ProgressDialog(context);
		addingDialog.setMessage("Adding your card, please wait...");
		
		errorDialog = new AlertDialog.Builder(context)
		.setTitle("Error")
		.setMessage("We were unable to add your card. Please check your connection and try again.")
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismissing the error also redraws the list through notifyDataSetChanged.
				notifyDataSetChanged();
			}
		})
		.create();
		
		deleteConfirmDialog = new AlertDialog.Builder(context)
		.setTitle("Are you sure?")
		.setMessage("Refunds can only be processed when you have an active card on file with which you made that purchase. Are you sure you want to remove it?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {			
					deleteCard();
					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			}).create();
		
	}
	public void deleteCard(){
	
		DeleteLinkedCardOperation deleteLinkedCardOperation = new DeleteLinkedCardOperation(app, cardToDelete, this);
		// Runs asynchronously; the outcome arrives in onGetDeleteLinkedCardsSuccess or
		// onGetDeleteLinkedCardsError.
		deleteLinkedCardOperation.execute(new String[] {});
	}
	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the delete listener is set again on every bind to capture the
		// current position rather than the one the recycled row first showed.
		if(convertView == null){
			LayoutInflater inflater =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_linked_card_item, parent, false); 
		}
		LinkedCard linkedCard  = cards.get(position);
		
		TextView tv_credit_number = (TextView)convertView.findViewById(R.id.tv_credit_number);
		// Shows an asterisk before the last four digits, for example "*4242".
		tv_credit_number.setText("*" + linkedCard.getLast_four());
		tv_credit_number.setTypeface(font);
		ImageButton ib_delete = (ImageButton)convertView.findViewById(R.id.ib_delete);
		ib_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cardToDelete = (LinkedCard)TasteBudLinkedCardAdapter.this.getItem(position);
				deleteConfirmDialog.show();
			}
		});
		
		return convertView;
	}
	@Override
	public void onGetLinkedCardsSuccess(List<LinkedCard> cards) {
		// Reports the size of the list just fetched, not the size of this adapter's list.
		if(datasetListener != null)
			datasetListener.onDatasetChanged(cards.size());
	}
	@Override
	public void onGetLinkedCardsError(String errorMsg) {
		
	}
	@Override
	public void onGetDeleteLinkedCardsSuccess(boolean success) {
		if(datasetListener != null)
			datasetListener.onDatasetChanged(success ? cards.size() - 1 : cards.size());
		
	}
	@Override
	public void onGetDeleteLinkedCardsError(String errorMsg) {
		Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
		
	}

}
