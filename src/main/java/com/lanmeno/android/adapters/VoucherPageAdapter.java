/*
 * Supplies the pages of a voucher pager and their tab icons. The page count comes from the icons
 * array, so there are two pages: page 0 inflates the voucher details, and page 1 is an empty,
 * non-clickable ImageView. changeTo records the selected page, and getIconResId returns the
 * selected-state icon for that index and the plain icon for the other.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.model.Voucher;
import com.viewpagerindicator.IconPagerAdapter;

public class VoucherPageAdapter extends PagerAdapter implements IconPagerAdapter {
	int icons[];
	int selectedIcons[];
	int selected;
	Context context;
	Voucher voucher;
	private float fontMultiplier;
	private Typeface font;
	public VoucherPageAdapter(Context context, Voucher voucher, Typeface font, float fontMultiplier){
		this.voucher = voucher;
		this.context = context;
		this.font = font;
		this.fontMultiplier = fontMultiplier;
		// The two icon arrays are indexed by page and must stay the same length, since getCount
		// reads icons and getIconResId reads both.
		icons = new int[]{R.drawable.tabs_moreinfo, R.drawable.tabs_location};
		selectedIcons = new int[]{R.drawable.tabs_moreinfo_selected, R.drawable.tabs_location_selected};
		selected = 0;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		if(position != 0){
			view = new ImageView(context);
			view.setClickable(false);
			((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}else{
			LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.page_voucher_info, container, false); 
			TextView tv_expiry = (TextView)view.findViewById(R.id.tv_pagevoucher_expiry);
			TextView tv_windows = (TextView)view.findViewById(R.id.tv_pagevoucher_validity);
			TextView tv_percentageOff = (TextView)view.findViewById(R.id.tv_pagevoucher_percentage);
			TextView tv_code = (TextView)view.findViewById(R.id.tv_pagevoucher_code);
			// Typeface and size are applied only when a font is given; the size is 14 scaled by
			// fontMultiplier, so 1.5 gives 21 scaled pixels.
			if(font != null){
				tv_expiry.setTypeface(font);
				tv_windows.setTypeface(font);
				tv_percentageOff.setTypeface(font, Typeface.ITALIC);
				tv_code.setTypeface(font, Typeface.ITALIC);
				tv_expiry.setTextSize(14 * fontMultiplier);
				tv_windows.setTextSize(14 * fontMultiplier);
				tv_percentageOff.setTextSize(14 * fontMultiplier);
				tv_code.setTextSize(14 * fontMultiplier);				
			}
			tv_expiry.setText("VALID through " + voucher.getRedemptionExpiration());
			tv_windows.setText(voucher.getRedeemableWindow() + " " + voucher.getDaysOfWeek());
			double amtPaid = Double.parseDouble(voucher.getAmtPaid());		
			double priceregD = Double.parseDouble(voucher.getPriceReg());
			// Percentage saved, from the amount paid and the regular price, both parsed from
			// strings: paying 6.00 of 10.00 gives 1 - 0.6 = 0.4, shown as "Purchased at 40.0% off
			// for $6.00".
			double discount = 1 - (amtPaid/priceregD);
			discount *= 100;
			tv_percentageOff.setText(String.format("Purchased at %.1f%% off for $%.02f", discount, amtPaid));
			String voucherCode = voucher.getVoucherCode();
			// Splits the code into three groups of four, with everything after index 12 as the
			// last group: "ABCD1234EFGH5678" gives "CODE: ABCD 1234 EFGH 5678". A code shorter
			// than 12 characters throws StringIndexOutOfBoundsException.
			voucherCode = String.format("CODE: %s %s %s %s", voucherCode.substring(0, 4), voucherCode.substring(4, 8), voucherCode.substring(8, 12), voucherCode.substring(12));
			tv_code.setText(voucherCode);				
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}   
			return view;

	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view returned by instantiateItem; isViewFromObject relies on that same
		// object being the view.
		container.removeView((View) object);
		((View)object).destroyDrawingCache();
	}
	@Override
	public int getIconResId(int index) {
		// The index must be 0 or 1, the range of both icon arrays.
		return index == selected ? selectedIcons[index]: icons[index];
	}
	@Override
	public int getCount() {
		return icons.length;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	public void changeTo(int position) {
		selected = position;
	}

}
