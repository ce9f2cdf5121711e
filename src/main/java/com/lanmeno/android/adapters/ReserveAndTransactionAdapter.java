/*
 * Shows one list holding reservations first, then transactions. A position below the reservation
 * count maps to a reservation, and any later position is offset into the transaction list. getView
 * inflates or reuses a row and looks up its views into fields shared between calls. It applies the
 * font, then fills the row in one of two ways. Transactions show a refund amount and either a
 * pending discount or a computed saved percentage. Reservations show an expired state or a live
 * mm:ss countdown from start time and duration.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.ImageUtils;

import java.util.Date;
import java.util.List;

public class ReserveAndTransactionAdapter extends BaseAdapter
{
	/**
	 * Application context.
	 */
	private Context mContext;

	/**
	 * Reservations shown in the list.
	 */
	private List<Reservation> reservationList;
	
	/**
	 * Transactions follow all reservations in position order.
	 */
	private List<Transaction> transactionList;
	
	private Typeface font;
	/**
	 * These hold the views of the row currently being bound; each getView call overwrites them, so
	 * they describe only the latest row.
	 */
	private TextView tv_reserve_restaurant;
	private TextView tv_discount_value;
	private TextView tv_timer;
	private TextView tv_saved;
	private LinearLayout ll_middle;
	private ImageView imageView; 
	/**
	 * Seconds remaining for the most recently bound active reservation.
	 */
	private int ticks;
	
	/**
	 * Constructor.
	 * @param context context of current activity.
	 * @param reservationList reservations to show.
	 * @param transactionList transactions to show.
	 * @param font typeface for the row texts.
	 */
	public ReserveAndTransactionAdapter(
			Context context, List<Reservation> reservationList,
			List<Transaction> transactionList, Typeface font) {
		mContext = context.getApplicationContext();
		this.reservationList = reservationList;
		this.transactionList = transactionList;
		this.font = font;
	}

	@Override
	public int getCount() {
		// For example, 2 reservations and 3 transactions give 5 rows.
		return reservationList.size() + transactionList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < reservationList.size()) {
			return reservationList.get(position);
		}
		// With 2 reservations, position 3 maps to transactionList index 1.
		return transactionList.get(position - reservationList.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.reservation_and_transaction_adapter_layout, parent, false);
		}
		tv_reserve_restaurant = (TextView) convertView.findViewById(R.id.tv_reserve_restaurant);
		tv_discount_value = (TextView) convertView.findViewById(R.id.tv_discount_value);
		tv_timer = (TextView) convertView.findViewById(R.id.tv_timer);
		ll_middle = (LinearLayout) convertView.findViewById(R.id.ll_middle);
		imageView =  (ImageView) convertView.findViewById(R.id.iv_mplist_deal_image);
		tv_saved = (TextView) convertView.findViewById(R.id.tv_saved);
		// Hidden by default because a recycled row may still show the label from an earlier
		// transaction row; only the transaction branch makes it visible again.
		tv_saved.setVisibility(View.GONE);
		// Must follow the findViewById calls above, since setFonts works on the fields they just
		// set.
		setFonts();
		
		int listSize = reservationList.size() + transactionList.size();
		//for transactions
		if(position >= reservationList.size()){
			Transaction transaction = transactionList.get(position - reservationList.size());
			tv_reserve_restaurant.setText(transaction.getName());
			ll_middle.setVisibility(View.VISIBLE);
			// The refund amount is divided by 100 for display; for example, 1250 is shown as "
			// $12.50 ".
			double money = (double)transaction.getAmount_refunded()/100;
			tv_timer.setText(String.format(" $%.02f ", money));
			ImageUtils.displayImage(imageView,transaction.getBw_image_url(),"",null);
			tv_discount_value.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			tv_reserve_restaurant.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			tv_timer.setTextColor(mContext.getResources().getColor(R.color.white));
			tv_timer.setBackgroundResource(R.drawable.gray_rounded_background);
			tv_timer.setGravity(Gravity.CENTER);
			tv_saved.setVisibility(View.VISIBLE);
			tv_saved.setTextColor(mContext.getResources().getColor(R.color.white));
			tv_saved.setBackgroundResource(R.drawable.gray_rounded_background);
			tv_saved.setGravity(Gravity.CENTER);
			// A settled value of 0 means pending, and the stored percent is shown rounded, so 15.0
			// becomes "15% off".
			if (transaction.getSettled()==0){
				tv_saved.setText("Pending");
				double percent = transaction.getPercent_discount();
				tv_discount_value.setText(String.format("%.0f%% off", percent));
			}else{
				tv_saved.setText("Saved!");
				//saved percent is (total-discount_total)/(total-tax) * 100
				float total = transaction.getSetSettled_amount();
				float total_discount = transaction.getSettled_amount_with_discount();
				float tax = transaction.getTax_amount();
				// For example, total 5000, discounted 4000 and tax 500 give 1000/4500*100 ≈ 22.2,
				// shown as "22% off", and the timer shows " $10.00 ".
				float percent = ((total-total_discount)/(total-tax))*100;
				tv_discount_value.setText(String.format("%.0f%% off", percent));
				tv_timer.setText(String.format(" $%.02f ", ((total-total_discount)/100)));
			}
		}
		
		// This is a separate check rather than an else, but it excludes the transaction positions
		// handled above.
		if(position < reservationList.size()){
			Reservation reserve = reservationList.get(position);
			tv_reserve_restaurant.setText(reserve.getRestaurantName());
			tv_discount_value.setText(reserve.getDiscount_percent()+"% off");
			// The middle section is only for transactions, so recycled rows hide it here.
			ll_middle.setVisibility(View.GONE);
			//if expired
			if(reserve.getExpired()){
				tv_timer.setText("Expired!");
				//gray texts
				tv_discount_value.setTextColor(mContext.getResources().getColor(R.color.gray_text));
				tv_reserve_restaurant.setTextColor(mContext.getResources().getColor(R.color.gray_text));
				tv_timer.setTextColor(mContext.getResources().getColor(R.color.gray_text));
				tv_timer.setBackgroundResource(R.drawable.white_rounded_background);
				tv_timer.setGravity(Gravity.RIGHT);
				//gray picture
				ImageUtils.displayImage(imageView,reserve.getBwUrl(),"",null);
			} else {
				Date date = new Date(System.currentTimeMillis());
				//seconds left of the reservation's duration after the start time
				ticks = (int)(reserve.getStart_time().getTime()/1000) + reserve.getDuration() * 60 - (int)(date.getTime()/1000);
				
				// A countdown that has run out gets the same gray expired style even if the
				// expired flag is false.
				if (ticks <= 0) {
					tv_timer.setText("Expired!");
					ImageUtils.displayImage(imageView,reserve.getBwUrl(),"",null);
					//gray texts
					tv_discount_value.setTextColor(mContext.getResources().getColor(R.color.gray_text));
					tv_reserve_restaurant.setTextColor(mContext.getResources().getColor(R.color.gray_text));
					tv_timer.setTextColor(mContext.getResources().getColor(R.color.gray_text));
					tv_timer.setBackgroundResource(R.drawable.white_rounded_background);
					tv_timer.setGravity(Gravity.RIGHT);
				} else {				
				
					// For example, ticks 65 gives "01:05" and ticks 605 gives "10:05"; 100 minutes
					// or more prints three digits.
					int minutes = ticks / 60;
					int seconds = ticks % 60;
					String minute = minutes + "";
					String second = seconds + "";
					if (minutes < 10) {
						minute = "0" + minutes;
					}
					if (seconds < 10) {
						second = "0" + second;
					}
					tv_timer.setText(" " + minute + ":" + second + " left ");
					tv_timer.setTextColor(mContext.getResources().getColor(R.color.white));
					tv_timer.setBackgroundResource(R.drawable.green_rounded_background);
					//regular picture
					ImageUtils.displayImage(imageView,reserve.getImageUrl(),"",null);
					// Colours and gravity are reset here because a recycled row may still carry
					// the gray expired styling.
					tv_discount_value.setTextColor(mContext.getResources().getColor(R.color.gray_text));
					tv_reserve_restaurant.setTextColor(mContext.getResources().getColor(R.color.black));
					tv_timer.setTextColor(mContext.getResources().getColor(R.color.white));
					tv_timer.setGravity(Gravity.CENTER);
				}
			}
		}
		return convertView;
	}
	
	public void setFonts(){
		// This relies on getView having looked up the current row's views first; the views of
		// earlier rows are not touched.
		tv_reserve_restaurant.setTypeface(font);
		tv_discount_value.setTypeface(font);
		tv_timer.setTypeface(font);
		tv_saved.setTypeface(font);
	}

	@Override
	public int getItemViewType(int position) {		
		int listSize = reservationList.size() + transactionList.size();
		int type=-1;
		if(position < reservationList.size()){
			type = 0;
		}else if(position < listSize){
			type = 1;
		}else{
			type = 3;
		}
		
		return type;
	}

	@Override
	public long getItemId(int position) {
		// The id is the combined list position, so it changes whenever earlier items are added or
		// removed.
		return position;
	}	

}
