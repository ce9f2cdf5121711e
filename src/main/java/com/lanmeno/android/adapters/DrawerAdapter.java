/*
 * Supplies the navigation drawer's menu rows from one of two lists: a fixed logged-out list, or a
 * logged-in list rebuilt from the purchase count and a g5g5 status reported by
 * GetG5G5ActiveOperation. setLoggedIn and setItems choose and rebuild the list, and checkG5G5
 * starts the operation whose success or error callback rebuilds the logged-in list. getCount,
 * getItem and getView all read whichever list the loggedIn flag selects.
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
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.asyncTasks.GetG5G5ActiveOperation;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.MenuItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerAdapter extends ArrayAdapter<MenuItem> implements GetG5G5ActiveOperation.OnGetG5G5ActiveListener {
	ArrayList<MenuItem> loggedInList;
	ArrayList<MenuItem> loggedOutList;
	/**
	 * Selects which list getCount, getItem and getView read; only setLoggedIn assigns it, so it
	 * stays false after construction until setLoggedIn is called.
	 */
	boolean loggedIn;
	/**
	 * Chooses between the two logged-in lists; it is set by the g5g5 callbacks and cleared on
	 * logout.
	 */
	boolean g5g5Active = false;
	private Typeface font;
	private Context context;
	private AzulApp application;
	
	private AzulMainActivity activity;
	
	public DrawerAdapter(Context context, int resource,
			Typeface font, boolean loggedIn, AzulApp azulApp) {
		super(context, resource);
		this.font = font;
		this.context = context;
		this.application = azulApp;
		// All three lists are built up front, so getCount and getItem never meet a null list,
		// whichever state is chosen later.
		initLoggedInListG5G5Active();
		initLoggedInListG5G5InActive();
		initLoggedOutList();
		setItems();
	}
	
	public void checkG5G5() {
		int userId = Memory.getInstance(context).getUserId();
		// The user id is passed as a decimal string, e.g. 42 becomes "42"; the result arrives
		// later through onGetG5G5ActiveSuccess or onGetG5G5ActiveError.
		GetG5G5ActiveOperation getG5G5ActiveOperation = new GetG5G5ActiveOperation(this.application, ""+userId, this);
		getG5G5ActiveOperation.execute();
	}
	
	/**
	 * Rebuilds only the list for the current state, so a changed purchase count or g5g5 flag shows
	 * up the next time this runs.
	 */
	public void setItems(){
		if (this.loggedIn) {
			if (g5g5Active) {
				initLoggedInListG5G5Active();
			} else {
				initLoggedInListG5G5InActive();
			}
		} else {
			this.initLoggedOutList();
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount(){
		return (this.loggedIn ? this.loggedInList.size() : this.loggedOutList.size());
	}
	
	@Override
	public MenuItem getItem(int position){
		return (this.loggedIn ? this.loggedInList.get(position) : this.loggedOutList.get(position));
	}
	
	@Override
	public long getItemId(int position){
		// Row ids are the fixed MenuItem ids, not positions, so "Feedback" keeps id 7 whether it
		// sits third in the logged-out list or near the end of a logged-in one.
		return this.getItem(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Rows are recycled without a holder, so the icon and title are looked up on every call.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_menu, parent, false);
		}	
		ImageView icon = (ImageView) view.findViewById(R.id.iv_menuitem_icon);
		TextView title = (TextView) view.findViewById(R.id.tv_menuitem_title);
		
		MenuItem item = this.getItem(position);
		title.setText(item.getTitle());
		if (this.font != null) {
			title.setTypeface(font);
		}
		icon.setImageResource(item.getDrawableResource());
		return view;
	}
	
	
	public void initLoggedOutList() {
		this.loggedOutList = new ArrayList<MenuItem>();
		this.loggedOutList.add(new MenuItem(1L, "Log In/Sign Up", R.drawable.drawer_signin));
		this.loggedOutList.add(new MenuItem(12L, "How It Works", R.drawable.drawer_howitworks));
		this.loggedOutList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
	}
	
	public void initLoggedInListG5G5Active() {
		this.loggedInList = new ArrayList<MenuItem>();
		
		// With fewer than three purchases, "How It Works" comes first, e.g. 2 purchases give 8
		// rows here and 3 give 7.
		if(this.application.getPurchases() < 3){
			this.loggedInList.add(new MenuItem(12L, "How It Works", R.drawable.drawer_howitworks));
		}
		
		this.loggedInList.add(new MenuItem(6L, "My Transactions", R.drawable.drawer_reservations));
		this.loggedInList.add(new MenuItem(9L, "Free Meals", R.drawable.drawer_freemeals));
		this.loggedInList.add(new MenuItem(11L, "Promotions", R.drawable.drawer_promotions));
		this.loggedInList.add(new MenuItem(8L, "Payment", R.drawable.drawer_payment));
		this.loggedInList.add(new MenuItem(10L, "Meal Plan", R.drawable.drawer_mealplans));
		this.loggedInList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
		this.loggedInList.add(new MenuItem(5L, "Settings", R.drawable.drawer_settings));
	}
	
	/**
	 * Same as the active list minus "Free Meals" (id 9), e.g. 6 rows at three or more purchases.
	 */
	public void initLoggedInListG5G5InActive() {
		this.loggedInList = new ArrayList<MenuItem>();
		
		if(this.application.getPurchases() < 3){
			this.loggedInList.add(new MenuItem(12L, "How It Works", R.drawable.drawer_howitworks));
		}
		
		this.loggedInList.add(new MenuItem(6L, "My Transactions", R.drawable.drawer_reservations));
		this.loggedInList.add(new MenuItem(11L, "Promotions", R.drawable.drawer_promotions));
		this.loggedInList.add(new MenuItem(8L, "Payment", R.drawable.drawer_payment));
		this.loggedInList.add(new MenuItem(10L, "Meal Plan", R.drawable.drawer_mealplans));
		this.loggedInList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
		this.loggedInList.add(new MenuItem(5L, "Settings", R.drawable.drawer_settings));
	}


	public void setLoggedIn(boolean loggedIn) {
		// The state is read from application.isLoggedIn(); logging out also clears g5g5Active, so
		// the next login starts from the list without Free Meals until checkG5G5 answers.
		if(this.application.isLoggedIn()){
			this.loggedIn = true;
		} else {
			this.loggedIn = false;
			g5g5Active = false;
		}
		
		setItems();
		this.notifyDataSetChanged();
	}

	@Override
	public void onGetG5G5ActiveSuccess(JSONObject user) {
		try {
			// A missing or unconvertible "status" throws JSONException and falls through to the
			// inactive list below.
			g5g5Active = user.getBoolean("status");
			
			if (g5g5Active) {
				initLoggedInListG5G5Active();
			} else {
				initLoggedInListG5G5InActive();
			}
			
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			g5g5Active = false;
			initLoggedInListG5G5InActive();
			notifyDataSetChanged();
		}
		
	}

	@Override
	public void onGetG5G5ActiveError(String error) {
		// Any failure is treated as inactive, so Free Meals stays hidden.
		g5g5Active = false;
		initLoggedInListG5G5InActive();
		notifyDataSetChanged();
	}
}
