/*
 * Feeds an expandable contact list: each group is an id from contactIds, looked up in contactData,
 * and each group has up to two children, its phone and its email. Group rows show the name, a
 * photo and an added or add marker; when chooseEmail is set they also show the email on a second
 * line. Child rows show the phone or email with a check mark when that channel is chosen. Every id
 * in contactIds must have an entry in contactData, because each method dereferences the lookup.
 */
package com.lanmeno.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.model.Contact;
import com.lanmeno.android.util.AzulApp;

import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseExpandableListAdapter {
	private Activity activity;
	private HashMap<String, Contact> contactData;
	private Context context;
	private List<String> contactIds;
	private AzulApp application;

	public ContactAdapter(AzulApp application, Activity activity, Context context, List<String> contactIds,
						 HashMap<String, Contact> contactData) {
		this.activity = activity;
		this.context = context;
		this.contactIds = contactIds;
		this.contactData = contactData;
		this.application = application;
	}

	public int getGroupCount() {
		return contactIds.size();
	}

	/**
	 * Counts one child for each non-empty field, so a contact with an empty phone and an email has
	 * 1 child, and one with neither has 0.
	 */
	public int getChildrenCount(int groupPosition) {
		String name = contactIds.get(groupPosition);
		Contact contact = contactData.get(name);
		int c = contact.phone.equalsIgnoreCase("") ? 0 : 1;

		return c + (contact.email.equalsIgnoreCase("") ? 0 : 1);
	}

	public Object getGroup(int groupPosition) {
		return contactIds.get(groupPosition);
	}

	/**
	 * Returns the whole Contact whatever childPosition is; callers tell phone from email by
	 * position.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		String name = contactIds.get(groupPosition);
		Contact contact = contactData.get(name);

		return contact;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * A fresh row is inflated on every call, so convertView is never reused.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = infalInflater.inflate(R.layout.contact_group, null);

		TextView textView = (TextView) convertView
				.findViewById(R.id.textView);
		String name = contactIds.get(groupPosition);
		Contact contact = contactData.get(name);

		textView.setText(name);
		textView.setTypeface(application.azulFonts.avenirRegular);
		// With the email chosen, the plain name is replaced by a two-line text with the name in
		// bold.
		if (contact.chooseEmail) {
			textView.setText(getTimeString(name, contact.email));
		}

		ImageView image = (ImageView) convertView
				.findViewById(R.id.iv_credit_change);
		// The photo is set only when its URI string is non-empty; otherwise the layout's image
		// stays.
		if (!contact.photo_uri.equalsIgnoreCase(""))
		{
			image.setImageURI(Uri.parse(contact.photo_uri));
		}
		ImageView checkMark = (ImageView) convertView
				.findViewById(R.id.imageView2);
		if (!contact.chooseEmail && !contact.choosePhone) {
		}
		// The marker is always shown, and only chooseEmail picks between the added and add icons.
		checkMark.setVisibility(View.VISIBLE);

		if (contact.chooseEmail) {

			checkMark.setImageResource(R.drawable.g5g5_list_added);
		} else {
			checkMark.setImageResource(R.drawable.g5g5_list_add);
		}

		return convertView;
	}

	public Spannable getTimeString(String name, String email){

		String timeStr = name +  "\n" + email;

		Spannable wordtoSpan = new SpannableString( timeStr );
		Typeface font_regular = application.azulFonts.avenirRegular;

		// The text starts with the name, so indexOf gives 0 and the bold span runs from 0 to the
		// name's length; for the name Ann that is characters 0 to 3.
		wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), timeStr.indexOf(name), name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return wordtoSpan;
	}

	public View getChildView(int groupPosition, int childPosition,
							boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = infalInflater.inflate(R.layout.contact_child, null);

		String name = contactIds.get(groupPosition);
		Contact contact = contactData.get(name);
		String phone = contact.phone;
		String email = contact.email;

		TextView textView = null;
		ImageView checkMark = null;
		textView = (TextView) convertView
				.findViewById(R.id.textView);
		checkMark = (ImageView) convertView
				.findViewById(R.id.iv_credit_change);

		// if both phone and email
		if (!phone.equalsIgnoreCase("") && !email.equalsIgnoreCase("")) {
			// showing phone
			if (childPosition == 0) {
				textView.setText(contact.phone);
				if (!contact.choosePhone) {
					checkMark.setVisibility((View.GONE));
				} else {
					checkMark.setVisibility((View.VISIBLE));
				}

			} else // showing email
			{
				textView.setText(contact.email);
				if (!contact.chooseEmail) {
					checkMark.setVisibility((View.GONE));
				} else {
					checkMark.setVisibility((View.VISIBLE));
				}

			}


			// only email
		} else if (phone.equalsIgnoreCase("") && !email.equalsIgnoreCase("")) {
			if (childPosition == 0) {
				textView.setText(contact.email);
				if (!contact.chooseEmail) {
					checkMark.setVisibility((View.GONE));
				} else {
					checkMark.setVisibility((View.VISIBLE));
				}

			}
			// only phone
		} else if (!phone.equalsIgnoreCase("") && email.equalsIgnoreCase("")) {

			if (childPosition == 0) {
				textView.setText(contact.phone);

				if (!contact.choosePhone) {
					checkMark.setVisibility((View.GONE));
				} else {
					checkMark.setVisibility((View.VISIBLE));
				}

			}

		}

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
