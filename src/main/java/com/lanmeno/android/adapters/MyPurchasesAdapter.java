/*
 * Shows a user's purchased vouchers in a list. It sorts them by their natural ordering and keeps a
 * running total of money saved. The total is the sum of regular price minus amount paid, and it is
 * recomputed on every change notification. getView greys out redeemed or expired vouchers and
 * hides their arrow, while active ones get orange and dark-blue text.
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
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.util.AzulFonts;
import com.lanmeno.android.util.ImageUtils;

import java.util.Collections;
import java.util.List;

public class MyPurchasesAdapter extends ArrayAdapter<Voucher> {

    private Context mContext;
    private List<Voucher> vouchers;
    private Typeface font;
    /**
     * Sum over all vouchers of regular price minus amount paid. It is only current after
     * recalcTotal, which notifyDataSetChanged always calls.
     */
    private double totalSaved;

    /**
     * Static colours that are reloaded from resources each time an adapter is constructed, so
     * every instance shares the last values read.
     */
    public static int DARK_BLUE;
    public static int ORANGE;
    public static int GRAY;

    @SuppressWarnings("unchecked")
    public MyPurchasesAdapter(Context context, List<Voucher> vouchers, Typeface font) {
        super(context, R.layout.reservation_and_transaction_adapter_layout, vouchers);
        // Rows are inflated and sized through the application context rather than the one that was
        // passed in.
        this.mContext = context.getApplicationContext();
        this.vouchers = vouchers;
        this.font = font;
        GRAY = context.getResources().getColor(R.color.gray_text);
        ORANGE = context.getResources().getColor(R.color.orange);
        DARK_BLUE = context.getResources().getColor(R.color.blue_dark);

        // Sorts the caller's list in place before the first total is computed.
        Collections.sort(vouchers);
        this.recalcTotal();
    }

    public double getTotalSaved() {
        return this.totalSaved;
    }

    /**
     * For example, a regular price of "20.00" and an amount paid of "12.50" add 7.5. Vouchers
     * missing either value are skipped, and a value that is not a number throws
     * NumberFormatException.
     */
    public void recalcTotal() {
        totalSaved = 0;
        for (Voucher v : this.vouchers) {
            if (v.getPriceReg() != null && v.getAmtPaid() != null)
                totalSaved += (Double.parseDouble(v.getPriceReg()) - Double.parseDouble(v.getAmtPaid()));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Recomputing here keeps getTotalSaved in step with any change that is reported through
        // this adapter, including sortAndNotify.
        this.recalcTotal();
    }

    @Override
    public int getCount() {
        return this.vouchers.size();
    }

    @Override
    public Voucher getItem(int position) {
        return this.vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_purchase, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_mplist_deal_image);
        TextView priceReg = (TextView) convertView.findViewById(R.id.tv_mplist_value);
        TextView priceNow = (TextView) convertView.findViewById(R.id.tv_mplist_current_value);
        TextView merchant = (TextView) convertView.findViewById(R.id.tv_mplist_restaurant);
        ImageView carat = (ImageView) convertView.findViewById(R.id.iv_mplist_carat);

        priceReg.setTypeface(this.font);
        priceNow.setTypeface(this.font);
        merchant.setTypeface(this.font);

        float multiplier = AzulFonts.getInstance(this.mContext).fontMultiplier;

        priceReg.setTextSize(16.5f * multiplier);
        priceNow.setTextSize(16.5f * multiplier);
        merchant.setTextSize(21f * multiplier);

        Voucher vc = this.getItem(position);

        // Redeemed and expired vouchers share the grey look: the image call gets true, all text
        // turns grey and the arrow is removed from the layout.
        if (vc.isRedeemed() || vc.isExpired()) {
            ImageUtils.displayLowResImage(imageView, vc, true);
            priceNow.setTextColor(GRAY);
            priceReg.setTextColor(GRAY);
            merchant.setTextColor(GRAY);
            carat.setVisibility(View.GONE);
        } else {
            ImageUtils.displayLowResImage(imageView, vc, false);
            priceNow.setTextColor(ORANGE);
            priceReg.setTextColor(GRAY);
            merchant.setTextColor(DARK_BLUE);
            carat.setVisibility(View.VISIBLE);
        }

        if (vc.getPriceReg() != null)
            priceReg.setText(String.format("$%.02f for ", Float.valueOf(vc.getPriceReg())));
        else
            priceReg.setText("");

        if (vc.getAmtPaid() != null)
            priceNow.setText(String.format("$%.02f", Float.valueOf(vc.getAmtPaid())));
        else
            priceNow.setText("");

        merchant.setText(vc.getMerchant());

        return convertView;
    }

    @SuppressWarnings("unchecked")
    public void sortAndNotify() {
        // Re-sorts the list in place; the notify call then redraws the rows and recomputes the
        // total.
        Collections.sort(this.vouchers);
        this.notifyDataSetChanged();
    }
}
