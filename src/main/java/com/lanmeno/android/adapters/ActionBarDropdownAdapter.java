/*
 * Supplies the rows of an action-bar dropdown from one inflated layout, with a title and an icon
 * on each side. The left flag fixes the row set: four sort or view choices when true, otherwise
 * two account actions. getItem gives no object and ids equal positions, so callers can tell
 * choices apart only by index.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;

public class ActionBarDropdownAdapter extends BaseAdapter {
	public static int DARK_BLUE;
	public static int GRAY;
	public static int ORANGE;
	private Context mContext;
	private boolean selected;
	public int type;
	private boolean left;

	private Typeface font;

	public ActionBarDropdownAdapter(Context c, int type, boolean left) {
		super();
		this.mContext = c;
		this.type = type;
		this.left = left;
	}

	/**
	 * The row count follows the left flag alone and must match the titles chosen in getView.
	 */
	public int getCount() {
		if(left){
		return 4;
		}
		return 2;

	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its title and icon visibility are reset
		// below.
		View barButton = convertView;
		if (barButton == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			barButton = inflater.inflate(R.layout.drop_down_action_bar_adapter,
					parent, false);
		}
		ImageView iv_left = (ImageView)barButton.findViewById(R.id.iv_left);
		TextView tv_filter = (TextView) barButton.findViewById(R.id.tv_filter);
		ImageView iv_right = (ImageView) barButton.findViewById(R.id.iv_right);
		String title;
		if(left){
			// Any position of 3 or more gets the last title, Map, so it pairs with getCount
			// returning 4.
			if(position==0)
			title = "Recommended";
			else if(position==1)
			title = "Distance";
			else if(position==2)
			title = "Discount";
			else
			title = "Map";
			iv_left.setVisibility(View.VISIBLE);
			iv_right.setVisibility(View.VISIBLE);
		}
		else
		{
			// Any position other than 0 gets the second title, matching the count of 2.
			if(position==0)
				title = "Earn referral credit";
			else
				title = "Start meal plan";
			iv_left.setVisibility(View.VISIBLE);
			iv_right.setVisibility(View.VISIBLE);
		}
    	tv_filter.setText(title);

		return barButton;
	}
}
