/*
 * Supplies a two-page pager, "Active" and "History", whose tab titles carry an inline icon. Each
 * page inflates the same list layout into the container, and destroyItem removes that same view
 * again. Titles pick the highlighted or plain icon by comparing the position with the selected
 * field. changePageTo sets that field, so it has to be called before titles are requested again
 * for the highlight to move.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.util.AzulApp;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class ReservationsPageAdapter extends PagerAdapter implements IconPagerAdapter{
	
	public static String TAG = "ReservationsPageAdapter";
	public ListView dealsList;
	private int[] icons,selectedIcons;
	private int selected;
	private AzulMainActivity activity;
	private ArrayList<View> pages;
	private AzulApp application;
	
	public ReservationsPageAdapter (AzulMainActivity activity){
		this.activity = activity;
		this.pages = new ArrayList<View>();		
		this.icons = new int[]{ R.drawable.tabbar_reservations,R.drawable.tabbar_history};
		this.selectedIcons = new int[]{R.drawable.tabbar_reservations_sel,R.drawable.tabbar_history_sel};
		this.application = activity.application;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page object is the inflated view itself, as instantiateItem returns it, so it can be
		// cast and removed directly.
		container.removeView((View) object);
		((View) object).destroyDrawingCache();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// both pages use the same list layout
		View result = inflater.inflate(R.layout.page_browse_list, container,false);
		// The view is added here because it was inflated with attachToRoot false.
		container.addView(result);
		
		return result;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String text = "";
		// This drawable and the empty text remain only for positions other than 0 and 1, which
		// getCount never produces.
		Drawable myDrawable = activity.getResources().getDrawable(R.drawable.tabs_timebids_selected);
		switch (position) {
			case 0:
				if(selected == 0){
					myDrawable = activity.getResources().getDrawable(R.drawable.tabbar_reservations_sel);
				}else{
					myDrawable = activity.getResources().getDrawable(R.drawable.tabbar_reservations);
				}
				text = "Active";
				break;
			case 1:
				if(selected == 1){
					myDrawable = activity.getResources().getDrawable(R.drawable.tabbar_history_sel);
				}else{
					myDrawable = activity.getResources().getDrawable(R.drawable.tabbar_history);
				}
				text = "History";
				break;
		default:
			break;
		}
		
		// ImageSpan draws nothing useful without bounds, so the drawable's intrinsic size is
		// applied first.
		myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
		SpannableString sb = new SpannableString("   " + text); // leading spaces leave room for the icon span
		ImageSpan imageSpan = new ImageSpan(myDrawable, ImageSpan.ALIGN_BOTTOM);
		// The icon replaces the first of the three leading spaces; for example, position 1 yields
		// the history icon followed by "  History".
		sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);		
		
		return sb;
	}

	@Override
	public int getIconResId(int position) {
		// No icon resource is given to the indicator; page icons reach the tabs through
		// getPageTitle instead.
		return 0;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches the page object returned by instantiateItem, which is the view itself.
		return view == object;
	}
	
	public void changePageTo(int page){
		// Only stores the index; the tab titles pick it up the next time getPageTitle runs.
		selected = page;
	}
}
