/*
 * Supplies the rows of a menu list. It keeps one list of items for signed-in users and one for
 * signed-out users, and getCount, getItem and getView read whichever list the loggedIn flag
 * selects. checkG5G5 starts an async lookup for the current user. Its success or error callback
 * rebuilds the signed-in list from the returned "status" flag, and any failure falls back to the
 * inactive variant. setLoggedIn re-reads the login state from the application and rebuilds the
 * matching list.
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
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.asyncTasks.GetG5G5ActiveOperation;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.MenuItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreItemAdapter extends ArrayAdapter<MenuItem> implements GetG5G5ActiveOperation.OnGetG5G5ActiveListener{


		/**
		 * Both lists are rebuilt as new objects by the init methods, never edited in place.
		 */
		ArrayList<MenuItem> loggedInList;
		ArrayList<MenuItem> loggedOutList;
		private Context context;
		private Typeface font;
        private AzulApp application;
		private boolean loggedIn;
		private boolean g5g5Active;
		private TasteBudMainActivity activity;
	

	public MoreItemAdapter(TasteBudMainActivity activity, Context context, int resource, Typeface font, boolean loggedIn, boolean g5g5Active, AzulApp application) {
		super(context, resource);
		this.font = font;
		this.context = context;
        this.application=application;
		this.loggedIn = loggedIn;
		this.g5g5Active= g5g5Active;
		// activity must be set before the init calls below, because the signed-in builders read
		// its purchase count.
		this.activity = activity;
		initLoggedInListG5G5Active();
		// The second builder replaces the list from the first, and setItems then rebuilds
		// whichever list matches the current flags.
		initLoggedInListG5G5InActive();
		initLoggedOutList();
		setItems();
	}
	
	public void checkG5G5(){
		
		// The user id comes from the Memory singleton and is sent to the lookup as a string.
		int userId = Memory.getInstance(context).getUserId();
		
		// This adapter is the listener, so the result arrives through onGetG5G5ActiveSuccess or
		// onGetG5G5ActiveError.
		GetG5G5ActiveOperation getG5G5ActiveOperation = new GetG5G5ActiveOperation(application, ""+userId,this);
		getG5G5ActiveOperation.execute();
	}
	/**
	 * Only the list for the current state is rebuilt; the other list keeps its earlier contents.
	 */
	public void setItems(){
		if (loggedIn){
    		if(g5g5Active)
    			initLoggedInListG5G5Active();
    		else 
    			initLoggedInListG5G5InActive();
    		
    	}
    	else
    		initLoggedOutList();
    	
    	notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return loggedIn ? loggedInList.size() : loggedOutList.size();
	}
	
	@Override
	public MenuItem getItem(int position){
		return loggedIn ? loggedInList.get(position) : loggedOutList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids stay fixed while positions shift. With more than 3 purchases, How It Works sits
		// at index 6 and pushes Sign Out from index 6 to 7, but Sign Out's id is still 12.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when the list passes one back, so every field is set again below.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_item_menu, parent, false);
		}

	
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_menuitem_icon);
		TextView title = (TextView) convertView.findViewById(R.id.tv_menuitem_title);
		MenuItem item = getItem(position);
		title.setText(item.getTitle());
		// When no font is given, the title keeps the typeface from its layout.
		if(font != null)
			title.setTypeface(font);
			
		icon.setImageResource(item.getDrawableResource());
		return convertView;
	}
	
	public void initLoggedOutList() {
		loggedOutList = new ArrayList<MenuItem>();
		loggedOutList.add(new MenuItem(14L, "How It Works", R.drawable.drawer_howitworks));
		loggedOutList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
	}

	public void initLoggedInListG5G5Active() {
		loggedInList = new ArrayList<MenuItem>();
		loggedInList.add(new MenuItem(11L, "Profile", R.drawable.drawer_reservations));
		loggedInList.add(new MenuItem(13L, "Promotions", R.drawable.drawer_promotions));
		loggedInList.add(new MenuItem(8L, "Payment", R.drawable.drawer_payment));
		loggedInList.add(new MenuItem(10L, "Meal Plan", R.drawable.drawer_mealplans));
		loggedInList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
		loggedInList.add(new MenuItem(5L, "About", R.drawable.drawer_settings));
		// Adds How It Works only from 4 purchases upward.
		if(activity.getPurchases() > 3)
			loggedInList.add(new MenuItem(14L, "How It Works", R.drawable.drawer_howitworks));
		loggedInList.add(new MenuItem(12L, "Sign Out", R.drawable.drawer_signout));
	}
	public void initLoggedInListG5G5InActive() {
		loggedInList = new ArrayList<MenuItem>();
		loggedInList.add(new MenuItem(11L, "Profile", R.drawable.drawer_reservations));
		loggedInList.add(new MenuItem(13L, "Promotions", R.drawable.drawer_promotions));
		loggedInList.add(new MenuItem(8L, "Payment", R.drawable.drawer_payment));
		loggedInList.add(new MenuItem(10L, "Meal Plan", R.drawable.drawer_mealplans));
		loggedInList.add(new MenuItem(7L, "Feedback", R.drawable.drawer_feedback));
		loggedInList.add(new MenuItem(5L, "About", R.drawable.drawer_settings));
		if(activity.getPurchases() > 3)
			loggedInList.add(new MenuItem(14L, "How It Works", R.drawable.drawer_howitworks));
		loggedInList.add(new MenuItem(12L, "Sign Out", R.drawable.drawer_signout));
	}
	public void setLoggedIn(boolean loggedIn){
        // The state is read from the application. Signing out also clears the g5g5 flag, so a
        // later sign-in starts from the inactive list until checkG5G5 reports otherwise.
        if(application.isLoggedIn())
		    this.loggedIn = true;
        else{
            this.loggedIn = false;
            this.g5g5Active = false;
        }

        setItems();
		notifyDataSetChanged();
	}

	@Override
	public void onGetG5G5ActiveSuccess(JSONObject user) {
		try {
			// A missing or non-boolean "status" key throws JSONException and is handled by the
			// catch below.
			g5g5Active = user.getBoolean("status");
			if(g5g5Active)
				initLoggedInListG5G5Active();
    		else 
    			initLoggedInListG5G5InActive();
				// Runs after either branch, despite its indentation.
				notifyDataSetChanged();
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A response that cannot be parsed is treated the same as an inactive result.
			g5g5Active = false;
			initLoggedInListG5G5InActive();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onGetG5G5ActiveError(String error) {
		// Any error from the lookup leaves the user on the inactive signed-in list.
		g5g5Active = false;
		initLoggedInListG5G5InActive();
		notifyDataSetChanged();
		
	}
}
