/*
 * Supplies a Gallery with one fixed-width white text label per price step between a start and an
 * end value. A label is built only when no recycled view is passed in.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;

public class PriceArrayAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Integer> steps;
	private Typeface typeface;
	private DisplayMetrics metrics;

	/**
	 * Steps start at from and never exceed to: 10 to 50 by 20 gives 10, 30, 50, and 10 to 55 by 20
	 * gives the same. interval must be positive for the loop to end.
	 */
	public PriceArrayAdapter(Context c, int from, int to, int interval, Typeface typeface) {
		if (to < from) {
			throw new IllegalArgumentException("PriceArrayAdapter: End < Start");
		}

		mContext = c.getApplicationContext();
		metrics = mContext.getResources().getDisplayMetrics();
		steps = new ArrayList<Integer>();

		for (int k = from; k <= to; k += interval) {
			steps.add(k);
		}

		this.typeface = typeface;
	}

	public int getCount() {
		return steps.size();
	}

	public Object getItem(int position) {
		return steps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv;
			Integer price = steps.get(position);

			tv = new TextView(mContext);
			tv.setText(price.toString());
			// The width is 62 density-independent pixels, 124 pixels at density 2.0, and the label
			// fills the gallery's height.
			tv.setLayoutParams(new Gallery.LayoutParams((int)(62 * metrics.density), ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setTypeface(typeface);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(18);
			tv.setGravity(android.view.Gravity.CENTER);

			convertView = tv;
		}

		return convertView;
	}
}
