/*
 * Fills a spinner with saved payment cards followed by one extra "Edit Cards" row. Each card entry
 * is split on "/" into a card type and its last digits. The type picks a brand icon by matching
 * its lowercase, space-free name. The digits are shown after an asterisk. Dropdown rows reuse
 * getView and then get a white background.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;

public class PurchaseSpinnerAdapter extends ArrayAdapter<String>{	
	
	private Context mContext;
	private Typeface font;
    private String [] cards;
    private float dp;
    
	public PurchaseSpinnerAdapter(Context context, int textViewResourceId, String [] objects, Typeface font, float dp) {
		super(context, textViewResourceId, objects);
		mContext = context;
		cards = objects;
		this.font = font;
		this.dp = dp;
	}

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown row is built by the same code as the closed spinner view, so only the
        // background differs.
        View view = getView(position, convertView, parent);
		view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        return view;
    }

	@Override
	public int getCount() {
		// One row more than there are cards; for example, 3 cards give 4 rows, and index 3 is the
		// edit row.
		return cards.length+1;
	}

	@Override
	public String getItem(int position) {
		// The extra last index returns "New" here, while getView shows "Edit Cards" for that same
		// index.
		return position < cards.length ? cards[position] : "New";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_item_card, parent, false);
		}
		
		ImageView cardtype = (ImageView) convertView.findViewById(R.id.iv_spinnercard_type);
		TextView cardnumber = (TextView) convertView.findViewById(R.id.tv_spinnercard_lastfour);
		
		// Position equal to cards.length can only be the extra row, because getCount adds exactly
		// one.
		if(position == cards.length){
			cardtype.setImageResource(R.drawable.payments_generic_icon);
			cardnumber.setText("Edit Cards");
		}else{
			// entries are "type/lastfour"
			String[] item = getItem(position).split("/");
			int res = getCardTypeResource(item[0]);
			
			cardtype.setImageResource(res);
			cardnumber.setText("* "+item[1]);
		}
		
		// A null font leaves the typeface from the row layout unchanged.
		if(font != null)
			cardnumber.setTypeface(font);
		
		return convertView;
	}
	
	private int getCardTypeResource(String cardtype){
		// Normalising lets "American Express" match "americanexpress"; any type not listed falls
		// through to the generic icon.
		String type = cardtype.toLowerCase().replaceAll(" ","");
		if(type.equals("americanexpress")){
			return R.drawable.payments_amex_icon;
		}else if(type.equals("dinersclub")){
			return R.drawable.payments_dinersclub_icon;
		}else if(type.equals("discover")){
			return R.drawable.payments_discover_icon;
		}else if(type.equals("jcb")){
			return R.drawable.payments_jcb_icon;
		}else if(type.equals("mastercard")){
			return R.drawable.payments_mastercard_icon;
		}else if(type.equals("visa")){
			return R.drawable.payments_visa_icon;
		}
		
		return R.drawable.payments_generic_icon;
	}

}
