/*
 * Shows a user's transactions in a list with sticky section headers: active transactions first,
 * then pending, then completed. The constructor sorts the inactive transactions into pending and
 * completed lists and records how many rows each section has. getItem, getHeaderId, getHeaderView
 * and getSectionForPosition all use those counts to turn a flat list position into a section and
 * an element. getView fills one shared ViewHolder field and builds party-member rows on the fly;
 * setupSwipe, the reward-cell helpers, showPopup and the timer started by refresh all act through
 * that field. restore must be called after the transaction lists change, so that the sections are
 * classified again.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.ActiveTransaction;
import com.lanmeno.android.pojos.InActiveTransaction;
import com.lanmeno.android.pojos.PartyMember;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.QuickActionReserve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * StickyListHeadersAdapter asks for a header id and a header view per position, so rows that share
 * a header id are grouped under one header. SectionIndexer supplies the section letters and the
 * mapping between sections and positions used for fast scrolling.
 */
@SuppressWarnings("deprecation")
public class TestBaseAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Seconds left on the countdown of the row bound most recently that has one. getView sets it,
	 * and each tick of the timer started by refresh lowers it by one.
	 */
	private long ticks;
	/**
	 * getView resets this to false for every row and sets it to true only in the branches that
	 * compute ticks. onTick writes text only while it is true.
	 */
	private boolean countdownBound;
	private CountDownTimer timer;
	/**
	 * Position of the expanded row. getView compares each position against it. The constructor
	 * always overwrites the initial 9999, and setChosedIndex may change it later.
	 */
	private int chosedIndex = 9999;
	/**
	 * Each of these three flags is 1 when its section has at least one row and 0 otherwise.
	 * Together they choose the branch in getItem, getHeaderId, getHeaderView and
	 * getSectionForPosition.
	 */
	private int hasActive = 0;
	private int hasPending = 0;
	private int hasCompleted = 0;

	private boolean showPopup = false;
	/**
	 * showPopup shows its popup only while this is true and then sets it to false, so the popup
	 * appears at most once for each adapter instance.
	 */
	private boolean showing = true;
	/**
	 * Section sizes captured by getSectionIndices. Position ranges are measured against these
	 * copies, not against the live list sizes.
	 */
	private int n_active;
	private int n_pending;
	private int n_completed;
	/**
	 * References to the caller's lists, kept so that restore can reclassify them after they
	 * change.
	 */
	private List<ActiveTransaction> activeTransactions;
	private List<InActiveTransaction> inActiveTransactions;
	/**
	 * Filled only by getSectionIndices from inActiveTransactions. Cleared by restore before it
	 * classifies again.
	 */
	private List<InActiveTransaction> pendings;
	private List<InActiveTransaction> completeds;
	private AzulApp application;

	/**
	 * String array resource. getSectionLetters takes the first character of the entry at each
	 * section index.
	 */
	private String[] mCountries;
	/**
	 * Holds 0, 1, …, sections−1, one entry for each non-empty section.
	 */
	private int[] mSectionIndices;
	private Character[] mSectionLetters;
	private final Context mContext;
	private LayoutInflater mInflater;
	private QuickActionReserve quickAction;
	private OnCallPartyActionListener callback;

	/**
	 * Only stores the index. Rows show the new expanded state the next time getView binds them.
	 */
	public void setChosedIndex(int chosedIndex) {
		this.chosedIndex = chosedIndex;
	}

	/**
	 * The order of assignments matters: both lists and the two result lists must exist before
	 * getSectionIndices fills them. mCountries and mSectionIndices must be set before
	 * getSectionLetters reads them.
	 */
	public TestBaseAdapter(AzulApp application, Context context,
			List<ActiveTransaction> activeTransactions,
			List<InActiveTransaction> inActiveTransactions, int chosedIndex,
			OnCallPartyActionListener callback) {
		this.activeTransactions = activeTransactions;
		this.inActiveTransactions = inActiveTransactions;

		// Created empty here because getSectionIndices adds to them and never creates them itself.
		this.pendings = new ArrayList<InActiveTransaction>();
		this.completeds = new ArrayList<InActiveTransaction>();

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCountries = context.getResources().getStringArray(R.array.countries);
		// Besides building the index array, this call fills pendings and completeds and sets all
		// the flags and counts.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		this.chosedIndex = chosedIndex;
		this.application = application;
		this.callback = callback;
	}

	/**
	 * Sorts inactive transactions and counts sections. A Purchase with a party goes to pending. A
	 * Purchase without a party goes to completed if it is processed, or if a refund was both
	 * requested and issued. It goes to pending if a refund was requested but not issued. Otherwise
	 * it lands in neither list. A Referral counts only when its referrer is 1. Every other type is
	 * completed. Transactions in neither list are left out of getCount and never shown.
	 */
	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

		// Active transactions are not classified. Any non-empty list makes the active section
		// present.
		hasActive = activeTransactions.size() > 0 ? 1 : 0;

		for (int h = 0; h < inActiveTransactions.size(); h++) {
			InActiveTransaction inActiveTransaction = inActiveTransactions
					.get(h);

			// The type is matched ignoring case, so "purchase" and "PURCHASE" take the same
			// branch.
			if (inActiveTransaction.getType().equalsIgnoreCase("Purchase")) {
				if (inActiveTransaction.getParty() == null) {
					if (inActiveTransaction.getProcessed() == 1) {
						completeds.add(inActiveTransaction);
					} else {
						// This is reached only when processed is not 1. The refund flags then
						// decide: requested 1 and issued 1 means completed, requested 1 and issued
						// 0 means pending.
						if (inActiveTransaction.getRefund_requested() == 1
								&& inActiveTransaction.getRefund_issued() == 1) {
							completeds.add(inActiveTransaction);
						} else if (inActiveTransaction.getRefund_requested() == 1
								&& inActiveTransaction.getRefund_issued() == 0) {
							pendings.add(inActiveTransaction);
						}
					}
				} else {
					pendings.add(inActiveTransaction);
				}
			} else {
				if (inActiveTransaction.getType().equalsIgnoreCase("Referral")) {
					if (inActiveTransaction.getReferrer() == 1) {
						completeds.add(inActiveTransaction);
					}
				} else {
					completeds.add(inActiveTransaction);
				}
			}
		}

		hasPending = pendings.size() > 0 ? 1 : 0;
		hasCompleted = completeds.size() > 0 ? 1 : 0;

		n_active = activeTransactions.size();
		n_pending = pendings.size();
		n_completed = completeds.size();

		// Number of non-empty sections, from 0 to 3. For example, active and completed present
		// with no pending gives 2, and the array becomes {0, 1}. With 0 sections none of the
		// branches below runs and the array is empty.
		int secs = this.hasActive + this.hasPending + this.hasCompleted;
		if (secs == 1) {
			sectionIndices.add(0);
		} else if (secs == 2) {
			sectionIndices.add(0);
			sectionIndices.add(1);
		} else if (secs == 3) {
			sectionIndices.add(0);
			sectionIndices.add(1);
			sectionIndices.add(2);
		}

		// Unboxes the list into the int[] form that getPositionForSection indexes.
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}

	/**
	 * One letter per section, taken from the start of countries[0], countries[1] and so on. The
	 * resource needs at least as many non-empty entries as there are sections, or the indexing or
	 * charAt(0) throws.
	 */
	private Character[] getSectionLetters() {
		Character[] letters = new Character[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			letters[i] = mCountries[mSectionIndices[i]].charAt(0);
		}
		return letters;
	}

	/**
	 * Live sizes of the three lists. Inactive transactions dropped by the classification are not
	 * counted.
	 */
	@Override
	public int getCount() {
		return activeTransactions.size() + pendings.size()
				+ completeds.size();
	}

	/**
	 * Maps a flat position onto the section lists in the order active, pending, completed. With 2
	 * active, 3 pending and 4 completed, position 4 is 4 − 2 = pendings[2], and position 6 is 6 −
	 * 2 − 3 = completeds[1]. When only one section exists, the position indexes that list
	 * directly. With no sections the result is null.
	 */
	@Override
	public Object getItem(int position) {
		Object o = null;

		if (hasActive == 0 && hasPending == 0 && hasCompleted == 0) {
			// no transactions at all
		} else if (hasActive == 0 && hasPending == 0 && hasCompleted > 0) {
			// completed
			o = completeds.get(position);
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted == 0) {
			// pending
			o = pendings.get(position);
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted > 0) {
			// pending and completed

			if (position < n_pending) {
				o = pendings.get(position);
			} else {
				o = completeds.get(position - n_pending);
			}
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted == 0) {
			// active
			o = activeTransactions.get(position);
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted > 0) {
			// active and completed
			if (position < n_active) {
				o = activeTransactions.get(position);
			} else {
				o = completeds.get(position - n_active);
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted == 0) {
			// active and pending

			if (position < n_active) {
				o = activeTransactions.get(position);
			} else {
				o = pendings.get(position - n_active);
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted > 0) {
			// active, pending and completed

			if (position < n_active) {
				o = activeTransactions.get(position);
			} else if (position < n_active + n_pending) {
				o = pendings.get(position - n_active);
			} else {
				o = completeds.get(position - n_active - n_pending);
			}
		}
		return o;
	}

	/**
	 * The position itself serves as the id, so ids are not stable when the lists are reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Set on every getView call, so it always refers to the row bound last. setupSwipe,
	 * expandRewardCell, contractRewardCell, showPopup and the timer all read this field instead of
	 * taking a holder as an argument.
	 */
	private ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row gets a fresh holder stored as the view's tag, so a recycled row can get it
		// back with getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with the parent and false gives the view the parent's layout params
			// without attaching it, because the list attaches it later.
			convertView = mInflater.inflate(R.layout.receipt_item_adapter,
					parent, false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every lookup runs again on each call, including for recycled rows, so the holder always
		// points at this convertView's children.
		holder.tv_month = (TextView) convertView.findViewById(R.id.tv_month);
		holder.tv_extra_discount = (TextView) convertView
				.findViewById(R.id.tv_extra_discount);
		holder.tv_day = (TextView) convertView.findViewById(R.id.tv_day);
		holder.tv_description = (TextView) convertView
				.findViewById(R.id.tv_description);
		holder.tv_sub_description = (TextView) convertView
				.findViewById(R.id.tv_sub_description);
		holder.tv_credit_change_amount = (TextView) convertView
				.findViewById(R.id.tv_credit_change_amount);
		holder.tv_cashback_label = (TextView) convertView
				.findViewById(R.id.tv_cashback_label);
		holder.tv_cashback_amount = (TextView) convertView
				.findViewById(R.id.tv_cashback_amount);
		holder.tv_purchase = (TextView) convertView
				.findViewById(R.id.tv_purchase);
		holder.tv_discount = (TextView) convertView
				.findViewById(R.id.tv_discount);
		holder.tv_promo_label = (TextView) convertView
				.findViewById(R.id.tv_promo_label);
		holder.tv_promo_code = (TextView) convertView
				.findViewById(R.id.tv_promo_code);
		holder.tv_credit_applied_amount = (TextView) convertView
				.findViewById(R.id.tv_credit_applied_amount);
		holder.tv_credit_left = (TextView) convertView
				.findViewById(R.id.tv_credit_left);
		holder.tv_spend_amount = (TextView) convertView
				.findViewById(R.id.tv_spend_amount);
		holder.iv_cashback = (ImageView) convertView
				.findViewById(R.id.iv_cashback);
		holder.iv_credit_change = (ImageView) convertView
				.findViewById(R.id.iv_credit_change);
		holder.iv_dummy = (ImageView) convertView.findViewById(R.id.iv_dummy);
		holder.iv_credit_change_2 = (ImageView) convertView
				.findViewById(R.id.iv_credit_change_2);
		holder.ll_purchase = (LinearLayout) convertView
				.findViewById(R.id.ll_purchase);
		holder.ll_discount = (LinearLayout) convertView
				.findViewById(R.id.ll_discount);
		holder.ll_promo = (LinearLayout) convertView
				.findViewById(R.id.ll_promo);
		holder.ll_credit_applied = (LinearLayout) convertView
				.findViewById(R.id.ll_credit_applied);
		holder.ll_bottom = (LinearLayout) convertView.findViewById(R.id.bottom);
		holder.ll_empty_party = (LinearLayout) convertView
				.findViewById(R.id.ll_empty_party);
		holder.ll_party = (LinearLayout) convertView.findViewById(R.id.ll_party);
		holder.ll_friend_list = (LinearLayout) convertView
				.findViewById(R.id.ll_friend_list);
		holder.tv_caption = (TextView) convertView.findViewById(R.id.tv_caption);
		holder.tv_credit = (TextView) convertView.findViewById(R.id.tv_credit);
		holder.tv_actual = (TextView) convertView.findViewById(R.id.tv_actual);
		holder.tv_number_of_members = (TextView) convertView
				.findViewById(R.id.tv_number_of_members);
		holder.tv_credit_applied_label = (TextView) convertView
				.findViewById(R.id.tv_credit_applied_label);
		holder.tv_discount_label = (TextView) convertView
				.findViewById(R.id.tv_discount_label);
		holder.tv_purchase_label = (TextView) convertView
				.findViewById(R.id.tv_purchase_label);
		holder.tv_no_party = (TextView) convertView
				.findViewById(R.id.tv_no_party);
		holder.tv_party = (TextView) convertView.findViewById(R.id.tv_party);
		holder.fl_top_section_right = (FrameLayout) convertView
				.findViewById(R.id.fl_top_section_right);
		holder.ll_top_section_left = (LinearLayout) convertView
				.findViewById(R.id.ll_top_section_left);
		holder.ll_user_fee = (LinearLayout) convertView
				.findViewById(R.id.ll_user_fee);
		holder.tv_user_fee_amount = (TextView) convertView
				.findViewById(R.id.tv_user_fee_amount);
		holder.tv_user_fee_label = (TextView) convertView
				.findViewById(R.id.tv_user_fee_label);
		holder.iv_discount = (ImageView) convertView
				.findViewById(R.id.iv_discount);
		holder.iv_processing_fee = (ImageView) convertView
				.findViewById(R.id.iv_processing_fee);

		// All fonts come from the application's shared font set. Only the member count uses the
		// regular weight.
		holder.tv_no_party.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_party.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_credit.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_actual.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_credit_applied_label
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_discount_label
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_purchase_label
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_number_of_members
				.setTypeface(application.azulFonts.avenirRegular);

		holder.tv_month.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_day.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_description.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_sub_description
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_credit_change_amount
				.setTypeface(application.azulFonts.avenirMedium);

		holder.tv_cashback_label
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_cashback_amount
				.setTypeface(application.azulFonts.avenirMedium);

		holder.tv_purchase.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_discount.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_promo_label.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_promo_code.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_credit_applied_amount
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_credit_left.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_spend_amount.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_caption.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_user_fee_label
				.setTypeface(application.azulFonts.avenirMedium);
		holder.tv_user_fee_amount
				.setTypeface(application.azulFonts.avenirMedium);

		holder.ll_swipe_container = (LinearLayout) convertView
				.findViewById(R.id.ll_swipe_container);
		holder.iv_swipe_1 = (ImageView) convertView.findViewById(R.id.iv_swipe_1);
		holder.iv_swipe_2 = (ImageView) convertView.findViewById(R.id.iv_swipe_2);
		holder.iv_swipe_3 = (ImageView) convertView.findViewById(R.id.iv_swipe_3);
		holder.iv_swipe_4 = (ImageView) convertView.findViewById(R.id.iv_swipe_4);
		holder.iv_swipe_5 = (ImageView) convertView.findViewById(R.id.iv_swipe_5);
		// Cleared before binding, so only rows whose branch computes ticks turn the timer's
		// updates back on.
		countdownBound = false;

		// Declared final so that the click listeners below can capture the row's transaction.
		final Object transaction = getItem(position);

		holder.iv_processing_fee.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProcessingFeeTip();
			}
		});

		holder.iv_discount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				holder.iv_discount.getLocationOnScreen(location);

				showDiscountTip();

			}
		});

		// The cast assumes this row holds an ActiveTransaction. tv_no_party is made visible only
		// in the active branch. The restaurant id becomes a String through concatenation, and the
		// proposed name is "Party at " followed by the restaurant name.
		holder.tv_no_party.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActiveTransaction item = (ActiveTransaction) transaction;
				callback.onCreateParty(item.getRestaurant_id() + "", "Party at "
						+ item.getRestaurant_name());
			}
		});

		// Needs an active transaction whose party is non-null, because the party id is read from
		// it.
		holder.tv_party.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActiveTransaction item = (ActiveTransaction) transaction;
				callback.onGetPartyMessage(item.getParty().getParty_id());

			}
		});

		// Active rows show a live countdown. If the transaction has a party, the date and
		// countdown come from the party's expiration time. Otherwise they come from the start time
		// plus the duration.
		if (transaction instanceof ActiveTransaction) {
			holder.tv_extra_discount.setText("");
			ActiveTransaction item = (ActiveTransaction) transaction;

			String month = item.getParty() == null ? (String) DateFormat
					.format("MMM", item.getStart_time()) : (String) DateFormat
					.format("MMM", item.getParty().getExpiration_time());
			String day = item.getParty() == null ? (String) DateFormat.format(
					"d", item.getStart_time()) : (String) DateFormat.format(
					"d", item.getParty().getExpiration_time());

			holder.tv_month.setText(month);
			holder.tv_day.setText(day);

			String restaurantNameString = item.getParty() == null ? item
					.getRestaurant_name() : item.getParty().getRestaurantName();
			holder.tv_description.setText(restaurantNameString);

			// The percentage is taken from the party when there is one, for example 15 becomes
			// "15% off".
			String discountString = item.getParty() == null ? item
					.getPercent_discount() + "% off" : item.getParty()
					.getPercent_discount() + "% off";
			holder.tv_sub_description.setText(discountString);
			holder.tv_credit_change_amount.setTextColor(mContext.getResources()
					.getColor(R.color.meal_plan_green));

			// Visibilities are set explicitly because the row may be a recycled view last used for
			// a different kind of transaction.
			holder.fl_top_section_right.setVisibility(View.VISIBLE);
			holder.iv_credit_change_2.setVisibility(View.GONE);
			holder.iv_credit_change.setVisibility(View.GONE);
			holder.iv_dummy.setVisibility(View.VISIBLE);

			holder.tv_cashback_label.setVisibility(View.GONE);
			holder.iv_cashback.setVisibility(View.GONE);
			holder.tv_cashback_amount.setVisibility(View.GONE);
			holder.ll_bottom.setVisibility(View.GONE);
			holder.tv_no_party.setVisibility(View.VISIBLE);
			holder.tv_party.setVisibility(View.VISIBLE);

			Date currentDate = new Date(System.currentTimeMillis());
			// Seconds remaining, from whole-second values. Without a party it is start + duration
			// × 60 − now, so the duration is in minutes. For example, a 60-minute slot started 30
			// minutes ago gives 3600 − 1800 = 1800. With a party it is expiration − now.
			ticks = item.getParty() == null ? (item.getStart_time().getTime() / 1000
					+ item.getDuration() * 60 - currentDate.getTime() / 1000)
					: (item.getParty().getExpiration_time().getTime() / 1000 - currentDate
							.getTime() / 1000);
			countdownBound = true;

			// Zero or negative remaining time shows "Expired" and no clock.
			if (ticks <= 0) {
				holder.tv_credit_change_amount.setText("Expired");
			} else {
				// Splits seconds into h:mm:ss. For example, 3725 gives hour 1, min 2, seconds 5
				// and the text " 1:02:05". 125 gives hour 0, so the hour is dropped: " 02:05".
				// Hours are not padded.
				long hour = ticks / (60 * 60);
				long min = ticks / 60 % 60;
				long seconds = ticks % 60;

				String hrStr = "" + hour;
				String minStr = "" + min;
				String secondStr = "" + seconds;

				String s;
				if (min < 10) {
					minStr = "0" + min;
				}
				if (seconds < 10) {
					secondStr = "0" + secondStr;
				}
				if (hour > 0) {
					s = " " + hrStr + ":" + minStr + ":" + secondStr + "";
				} else {
					s = " " + minStr + ":" + secondStr + "";
				}
				holder.tv_credit_change_amount.setText(s);
			}

			// Both party panels are hidden first. Only the expanded row shows one of them: the
			// party panel when there is a party, the create-party panel when there is none.
			holder.ll_party.setVisibility(View.GONE);
			holder.ll_empty_party.setVisibility(View.GONE);
			if (position == chosedIndex) {
				if (item.getParty() == null) {
					holder.ll_party.setVisibility(View.GONE);
					holder.ll_empty_party.setVisibility(View.VISIBLE);
				} else {
					holder.ll_party.setVisibility(View.VISIBLE);
					holder.ll_empty_party.setVisibility(View.GONE);

				}
			} else {
				holder.ll_party.setVisibility(View.GONE);
				holder.ll_empty_party.setVisibility(View.GONE);
			}
			if (item.getParty() != null) {

				List<PartyMember> acceptedMembers = item.getParty()
						.getAcceptedMembers();
				List<PartyMember> declinedMembers = item.getParty()
						.getDeclinedMembers();

				// Sorts the party's own list in place by order_num. The first member after sorting
				// is labelled as organizer and left out of the discount sum.
				Collections.sort(acceptedMembers, new CustomComparator());
				int count = acceptedMembers.size();
				// Both branches make the friend list visible. Having any accepted or declined
				// member also sets the left section's weight to 85.
				if (acceptedMembers.size() + declinedMembers.size() > 0) {
					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
							.getLayoutParams();
					params.weight = 85;
					holder.ll_top_section_left.setLayoutParams(params);

					holder.ll_friend_list.setVisibility(View.VISIBLE);
				} else {
					holder.ll_friend_list.setVisibility(View.VISIBLE);
				}
				// The count shows accepted members only, including the organizer.
				if (count < 1) {
					holder.tv_number_of_members.setVisibility(View.GONE);
				} else {
					holder.tv_number_of_members.setVisibility(View.VISIBLE);
					holder.tv_number_of_members.setText("" + count);
				}

				// Sum of the discounts of accepted non-organizer members. For example, sorted
				// discounts 5, 3 and 2 give 3 + 2 = 5, shown as "+5%".
				int discount = 0;
				// the friend list is cleared, so every member has to be added again
				holder.ll_friend_list.removeAllViews();
				if (acceptedMembers.size() + declinedMembers.size() > 0) {
					for (int i = 0; i < acceptedMembers.size(); i++) {
						PartyMember member = acceptedMembers.get(i);
						member.setHas_update(0);
						// Stores the same object back in its slot, so the list contents are
						// unchanged apart from the flag.
						acceptedMembers.set(i, member);
					}
					for (int i = 0; i < declinedMembers.size(); i++) {
						PartyMember member = declinedMembers.get(i);
						member.setHas_update(0);
						declinedMembers.set(i, member);
					}
				}

				// has_update works as a "row already drawn" marker. A member with 0 gets a
				// separator and a row appended to ll_friend_list and is set to 1, so each member
				// is added once per container. The list was cleared above, so every member is drawn.
				for (int i = 0; i < acceptedMembers.size(); i++) {
					PartyMember member = acceptedMembers.get(i);
					if (i != 0)
						discount += member.getDiscount();

					if (member.getHas_update() == 0) {

						member.setHas_update(1);
						LinearLayout line_ll = new LinearLayout(mContext);

						// Separator row: a white spacer at weight 0.153 and a gray 1-pixel line at
						// weight 0.847. Together they fill the weight sum of 1, so the line starts
						// indented by 15.3% of the width.
						LinearLayout.LayoutParams parentLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);

						line_ll.setLayoutParams(parentLineParams);
						line_ll.setOrientation(LinearLayout.HORIZONTAL);

						TextView dummy_line = new TextView(mContext);
						TextView line = new TextView(mContext);

						LinearLayout.LayoutParams dummy_line_Param1 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						dummy_line_Param1.weight = (float) 0.153;
						dummy_line_Param1.height = 1;
						dummy_line.setLayoutParams(dummy_line_Param1);

						LinearLayout.LayoutParams line_Param = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						line_Param.weight = (float) 0.847;
						line.setLayoutParams(line_Param);
						line_Param.height = 1;
						line.setBackgroundColor(Color.GRAY);

						dummy_line.setBackgroundColor(Color.WHITE);
						line_ll.setWeightSum(1);

						line_ll.addView(dummy_line);
						line_ll.addView(line);

						TextView dummy_tv = new TextView(mContext);
						TextView name_tv = new TextView(mContext);
						TextView discount_tv = new TextView(mContext);

						// Member row 45dp high, with a 10/5 margin and padding. Its three columns
						// are an indent (0.153), the name (0.697) and a 30dp-high badge (0.15),
						// adding up to the weight sum of 1.
						LinearLayout member_ll = new LinearLayout(mContext);
						LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						parentParams.setMargins(10, 5, 10, 5);
						member_ll.setPadding(10, 5, 10, 5);
						member_ll.setLayoutParams(parentParams);

						parentParams.height = (int) getPixelFromDp(45);
						member_ll.setOrientation(LinearLayout.HORIZONTAL);

						LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam1.weight = (float) 0.153;
						dummy_tv.setLayoutParams(childParam1);

						LinearLayout.LayoutParams childParam2 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam2.weight = (float) 0.697;
						name_tv.setLayoutParams(childParam2);

						LinearLayout.LayoutParams childParam3 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam3.weight = (float) 0.15;
						childParam3.height = (int) getPixelFromDp(30);
						childParam3.setMargins(0, 25, 0, 25);
						discount_tv.setLayoutParams(childParam3);

						// Index 0 after sorting is labelled " (Organizer)".
						String nameStr = i == 0 ? member.getFirstName()
								+ " (Organizer)" : member.getFirstName();
						name_tv.setText(nameStr);

						// The badge shows the member's own discount, for example " 5% ".
						discount_tv.setText(" " + member.getDiscount() + "% ");

						name_tv.setGravity(Gravity.LEFT);
						name_tv.setGravity(Gravity.CENTER_VERTICAL);
						discount_tv.setGravity(Gravity.CENTER);
						member_ll.setGravity(Gravity.CENTER_VERTICAL);

						name_tv.setTypeface(application.azulFonts.avenirMedium);
						discount_tv.setTypeface(application.azulFonts.avenirMedium);
						name_tv.setTextColor(Color.parseColor("#a6a6a6"));
						discount_tv.setTextColor(Color.parseColor("#FFFFFF"));

						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius((int) getPixelFromDp(5));

						// The organizer's badge uses a different fill colour from the other
						// accepted members.
						if (i == 0)
							shape.setColor(Color.parseColor("#a6a6a6"));
						else
							shape.setColor(Color.parseColor("#2cdf6d"));

						// setBackground exists only from API 16. On older versions the badge has
						// no background shape.
						if (android.os.Build.VERSION.SDK_INT >= 16)
							discount_tv.setBackground(shape);
						member_ll.setWeightSum(1);
						member_ll.addView(dummy_tv);
						member_ll.addView(name_tv);
						member_ll.addView(discount_tv);

						holder.ll_friend_list.addView(line_ll);
						holder.ll_friend_list.addView(member_ll);
					}
				}
				// A zero sum leaves the field empty instead of showing "+0%".
				if (discount == 0) {
					holder.tv_extra_discount.setText("");
				} else {
					holder.tv_extra_discount.setText("+" + discount + "%");
				}
				holder.tv_extra_discount.setVisibility(View.VISIBLE);

				// Declined members are drawn after the accepted ones. Their badge column is wider
				// (0.25, with the name at 0.597) so it fits the text " Declined ", and every badge
				// has the same grey fill.
				for (int i = 0; i < declinedMembers.size(); i++) {
					PartyMember member = declinedMembers.get(i);

					if (member.getHas_update() == 0) {

						member.setHas_update(1);
						LinearLayout line_ll = new LinearLayout(mContext);

						LinearLayout.LayoutParams parentLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);

						line_ll.setLayoutParams(parentLineParams);
						line_ll.setOrientation(LinearLayout.HORIZONTAL);

						TextView dummy_line = new TextView(mContext);
						TextView line = new TextView(mContext);

						LinearLayout.LayoutParams dummy_line_Param1 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						dummy_line_Param1.weight = (float) 0.153;
						dummy_line_Param1.height = 1;
						dummy_line.setLayoutParams(dummy_line_Param1);

						LinearLayout.LayoutParams line_Param = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						line_Param.weight = (float) 0.847;
						line.setLayoutParams(line_Param);
						line_Param.height = 1;
						line.setBackgroundColor(Color.GRAY);

						dummy_line.setBackgroundColor(Color.WHITE);
						line_ll.setWeightSum(1);

						line_ll.addView(dummy_line);
						line_ll.addView(line);

						TextView dummy_tv = new TextView(mContext);
						TextView name_tv = new TextView(mContext);
						TextView discount_tv = new TextView(mContext);

						LinearLayout member_ll = new LinearLayout(mContext);
						LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						parentParams.setMargins(10, 5, 10, 5);
						member_ll.setPadding(10, 5, 10, 5);
						member_ll.setLayoutParams(parentParams);

						parentParams.height = (int) getPixelFromDp(45);
						member_ll.setOrientation(LinearLayout.HORIZONTAL);

						LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam1.weight = (float) 0.153;
						dummy_tv.setLayoutParams(childParam1);

						LinearLayout.LayoutParams childParam2 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam2.weight = (float) 0.597;
						name_tv.setLayoutParams(childParam2);

						LinearLayout.LayoutParams childParam3 = new LinearLayout.LayoutParams(
								0, LinearLayout.LayoutParams.MATCH_PARENT);
						childParam3.weight = (float) 0.25;
						childParam3.height = (int) getPixelFromDp(30);
						childParam3.setMargins(0, 25, 0, 25);
						discount_tv.setLayoutParams(childParam3);

						String nameStr = member.getFirstName();
						name_tv.setText(nameStr);

						discount_tv.setText(" Declined ");

						name_tv.setGravity(Gravity.LEFT);
						name_tv.setGravity(Gravity.CENTER_VERTICAL);
						discount_tv.setGravity(Gravity.CENTER);
						member_ll.setGravity(Gravity.CENTER_VERTICAL);

						name_tv.setTypeface(application.azulFonts.avenirMedium);
						discount_tv.setTypeface(application.azulFonts.avenirMedium);
						name_tv.setTextColor(Color.parseColor("#a6a6a6"));
						discount_tv.setTextColor(Color.parseColor("#FFFFFF"));

						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius((int) getPixelFromDp(5));
						shape.setColor(Color.parseColor("#a6a6a6"));

						if (android.os.Build.VERSION.SDK_INT >= 16)
							discount_tv.setBackground(shape);
						member_ll.setWeightSum(1);
						member_ll.addView(dummy_tv);
						member_ll.addView(name_tv);
						member_ll.addView(discount_tv);

						holder.ll_friend_list.addView(line_ll);
						holder.ll_friend_list.addView(member_ll);
					}
				}

			} else {

				// Without a party, the left section takes weight 85, and the extra discount and
				// member count are cleared.
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
						.getLayoutParams();
				params.weight = 85;
				holder.tv_extra_discount.setText("");
				holder.ll_top_section_left.setLayoutParams(params);

				holder.tv_number_of_members.setVisibility(View.GONE);
			}

			// Punch-card rows show the swipe icons in place of the sub-description and the right
			// section. The left section takes the full weight of 100, and month and day narrow to
			// 14.62. The party panels stay hidden even for the expanded row.
			if (item.getIs_punch_card() == 1) {
				holder.ll_swipe_container.setVisibility(View.VISIBLE);
				holder.ll_bottom.setVisibility(View.GONE);
				holder.tv_sub_description.setVisibility(View.GONE);
				holder.fl_top_section_right.setVisibility(View.GONE);

				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
						.getLayoutParams();
				params.weight = 100;
				holder.ll_top_section_left.setLayoutParams(params);

				LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) holder.tv_month
						.getLayoutParams();
				params1.weight = (float) 14.62;
				holder.tv_month.setLayoutParams(params1);

				LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.tv_day
						.getLayoutParams();
				params2.weight = (float) 14.62;
				holder.tv_day.setLayoutParams(params2);

				holder.iv_dummy.setVisibility(View.VISIBLE);
				holder.ll_party.setVisibility(View.GONE);
				holder.ll_empty_party.setVisibility(View.GONE);

				// Lights one icon for each punch used, up to five.
				setupSwipe(item.getNum_punches_used());
			} else {
				// Rows without a punch card get the standard weights back (left section 86, month
				// and day 17), because a recycled view may still carry the punch-card weights.
				holder.ll_swipe_container.setVisibility(View.GONE);

				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
						.getLayoutParams();
				params.weight = 86;
				holder.ll_top_section_left.setLayoutParams(params);

				LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) holder.tv_month
						.getLayoutParams();
				params1.weight = 17;
				holder.tv_month.setLayoutParams(params1);

				LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.tv_day
						.getLayoutParams();
				params2.weight = (float) 17;
				holder.iv_dummy.setVisibility(View.VISIBLE);
				holder.tv_day.setLayoutParams(params2);

				holder.tv_sub_description.setVisibility(View.VISIBLE);
				holder.fl_top_section_right.setVisibility(View.VISIBLE);
			}

		} else if (transaction instanceof InActiveTransaction) {
			// Inactive rows take one of three layouts: a purchase without a party (a receipt), a
			// purchase with a party (a countdown plus the member list), or a non-purchase credit
			// entry.
			InActiveTransaction item = (InActiveTransaction) transaction;
			if (item.getType().equalsIgnoreCase("Purchase")) {
				if (item.getParty() == null) {

					holder.ll_party.setVisibility(View.GONE);
					holder.ll_empty_party.setVisibility(View.GONE);

					// A bonus of 0 leaves the field empty. Otherwise it shows, for example,
					// "+10%".
					int extra_discount = item.getBonus_percent();

					if (extra_discount == 0) {
						holder.tv_extra_discount.setText("");
					} else {
						holder.tv_extra_discount.setText("+" + extra_discount
								+ "%");
					}

					// Only the expanded row shows the bottom breakdown panel.
					if (position == chosedIndex) {
						holder.ll_bottom.setVisibility(View.VISIBLE);
					} else {
						holder.ll_bottom.setVisibility(View.GONE);
					}
					holder.tv_credit_change_amount.setTextColor(mContext
							.getResources().getColor(R.color.black));

					holder.tv_number_of_members.setVisibility(View.GONE);

					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
							.getLayoutParams();
					params.weight = 100;
					holder.ll_top_section_left.setLayoutParams(params);
					holder.iv_cashback.setVisibility(View.VISIBLE);
					holder.tv_cashback_label.setVisibility(View.VISIBLE);
					holder.tv_cashback_amount.setVisibility(View.VISIBLE);

					String month = (String) DateFormat.format("MMM",
							item.getLocal_timestamp());
					String day = (String) DateFormat.format("d",
							item.getLocal_timestamp());
					holder.tv_month.setText(month);
					holder.tv_day.setText(day);
					holder.tv_description.setText(item.getRestaurant_name());
					holder.tv_sub_description.setText(item.getPercent_discount()
							+ "% off");

					// Every amount is stored as an integer number of cents and divided by 100 for
					// display. For example, 1250 becomes 12.5, shown as "$12.50 ".
					int credit_used = item.getCredit_used();
					float float_credit_used = (float) credit_used / (float) 100;

					int refund_amount = item.getAmount_refunded();
					float float_refund_amount = (float) refund_amount
							/ (float) 100;

					int promo_amount = item.getPromo_code_amount();
					float float_promo_amount = (float) promo_amount
							/ (float) 100;

					int discount_amount = item.getDiscount();
					float float_discount = (float) discount_amount
							/ (float) 100;

					int purchase_amount = item.getAmount();
					float float_purchase = (float) purchase_amount
							/ (float) 100;

					int user_fee_amount = item.getUser_fee();
					float float_user_fee = (float) user_fee_amount
							/ (float) 100;

					holder.iv_credit_change_2.setVisibility(View.GONE);
					holder.iv_dummy.setVisibility(View.GONE);
					// total charge is purchase_amount + user_fee
					// we effectively need to subtract credit used,discount,and
					// promo amounts, and then add on user fee to get actual
					// amount spent
					int actual_spend = purchase_amount - credit_used
							- discount_amount - promo_amount + user_fee_amount;
					if (actual_spend < 0) {
						actual_spend = 0;
					}
					float float_actual_spend = (float) actual_spend
							/ (float) 100;

					int old_credit = item.getOld_credit();
					int credit_change = item.getCredit_change_amount();
					// Credit remaining after this transaction, clamped at zero. For example, old
					// credit 1000 and a change of 500 give 500, shown as "$5.00 ".
					int credit_left = old_credit - credit_change;
					if (credit_left < 0) {
						credit_left = 0;
					}
					float float_credit_left = (float) credit_left / (float) 100;
					// The fee row appears only for a non-zero fee. For example, 50 cents shows
					// "$0.50 ".
					if (user_fee_amount == 0) {
						holder.ll_user_fee.setVisibility(View.GONE);
					} else {
						holder.ll_user_fee.setVisibility(View.VISIBLE);
						holder.tv_user_fee_amount.setText(String.format(
								"$%.02f ", float_user_fee));
					}

					// Credit and promo decide which rows appear. With no credit used, the header
					// reads "Save ". With credit used, the header shows the purchase amount and a
					// credit icon in place of the placeholder icon. The promo row appears whenever
					// the promo amount is non-zero, and the credit-applied row whenever credit is
					// non-zero.
					if (credit_used == 0 && promo_amount == 0) {
						// credit dollars was 0 and promo amount was 0
						holder.iv_credit_change.setVisibility(View.GONE);
						holder.iv_dummy.setVisibility(View.VISIBLE);
						holder.tv_credit_change_amount.setText("Save ");

						// Only this case shows the discount as the cashback amount. The other
						// three cases show the refunded amount.
						holder.tv_cashback_amount.setText(String.format(
								"$%.02f ", float_discount));

						holder.tv_discount.setText(String.format("$%.02f ",
								float_discount));

						holder.tv_purchase.setText(String.format("$%.02f ",
								float_purchase));
						holder.tv_spend_amount.setText(String.format("$%.02f ",
								float_actual_spend));
						holder.tv_credit_left.setText(String.format("$%.02f ",
								float_credit_left));

						holder.ll_promo.setVisibility(View.GONE);
						holder.ll_credit_applied.setVisibility(View.GONE);
					} else if (credit_used == 0 && promo_amount != 0) {
						// credit dollars was 0 but promo amount was not 0
						holder.iv_credit_change.setVisibility(View.GONE);
						holder.iv_dummy.setVisibility(View.VISIBLE);
						holder.tv_credit_change_amount.setText("Save ");

						holder.tv_cashback_amount.setText(String.format(
								"$%.02f ", float_refund_amount));

						holder.tv_discount.setText(String.format("$%.02f ",
								float_discount));

						holder.tv_purchase.setText(String.format("$%.02f ",
								float_purchase));
						holder.tv_spend_amount.setText(String.format("$%.02f ",
								float_actual_spend));
						holder.tv_credit_left.setText(String.format("$%.02f ",
								float_credit_left));

						holder.tv_promo_code.setText(String.format("$%.02f ",
								float_promo_amount));
						// The label is built from the promo code name, for example Promo Code
						// "X":.
						holder.tv_promo_label.setText("Promo Code \""
								+ item.getPromo_code_name() + "\":    ");
						holder.ll_credit_applied.setVisibility(View.GONE);
						holder.ll_promo.setVisibility(View.VISIBLE);
					} else if (credit_used != 0 && promo_amount == 0) {
						// credit dollars was not 0 and promo amount was 0
						holder.iv_credit_change.setVisibility(View.VISIBLE);
						holder.iv_dummy.setVisibility(View.GONE);
						holder.tv_credit_change_amount.setText(String.format(
								"$%.02f ", float_purchase));

						holder.tv_cashback_amount.setText(String.format(
								"$%.02f ", float_refund_amount));

						holder.tv_discount.setText(String.format("$%.02f ",
								float_discount));

						holder.tv_purchase.setText(String.format("$%.02f ",
								float_purchase));
						holder.tv_spend_amount.setText(String.format("$%.02f ",
								float_actual_spend));
						holder.tv_credit_left.setText(String.format("$%.02f ",
								float_credit_left));

						holder.ll_promo.setVisibility(View.GONE);
						holder.ll_credit_applied.setVisibility(View.VISIBLE);
						holder.tv_credit_applied_amount.setText(String.format(
								"$%.02f ", float_credit_used));
					} else if (credit_used != 0 && promo_amount != 0) {
						// credit dollars and promo amount were both not 0
						holder.iv_credit_change.setVisibility(View.VISIBLE);
						holder.iv_dummy.setVisibility(View.GONE);
						holder.tv_credit_change_amount.setText(String.format(
								"$%.02f ", float_purchase));

						holder.tv_cashback_amount.setText(String.format(
								"$%.02f ", float_refund_amount));

						holder.tv_discount.setText(String.format("$%.02f ",
								float_discount));

						holder.tv_purchase.setText(String.format("$%.02f ",
								float_purchase));
						holder.tv_spend_amount.setText(String.format("$%.02f ",
								float_actual_spend));
						holder.tv_credit_left.setText(String.format("$%.02f ",
								float_credit_left));

						holder.tv_promo_code.setText(String.format("$%.02f ",
								float_promo_amount));
						holder.tv_promo_label.setText("Promo Code \""
								+ item.getPromo_code_name() + "\":     ");
						holder.ll_promo.setVisibility(View.VISIBLE);

						holder.ll_credit_applied.setVisibility(View.VISIBLE);

						holder.tv_credit_applied_amount.setText(String.format(
								"$%.02f ", float_credit_used));
					}

					// Sub-description weight used by receipt rows.
					LinearLayout.LayoutParams params3 = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
							.getLayoutParams();
					params3.weight = 20;
					holder.tv_sub_description.setLayoutParams(params3);
				} else {

					String month = (String) DateFormat.format("MMM", item
							.getParty().getExpiration_time());
					String day = (String) DateFormat.format("d", item.getParty()
							.getExpiration_time());

					holder.tv_month.setText(month);
					holder.tv_extra_discount.setVisibility(View.VISIBLE);
					holder.tv_day.setText(day);

					String restaurantNameString = item.getParty() == null ? item
							.getRestaurant_name() : item.getParty()
							.getRestaurantName();
					holder.tv_description.setText(restaurantNameString);

					String discountString = item.getParty() == null ? item
							.getPercent_discount() + "% off" : item.getParty()
							.getPercent_discount() + "% off";
					holder.tv_sub_description.setText(discountString);
					holder.tv_credit_change_amount.setTextColor(mContext
							.getResources().getColor(R.color.meal_plan_green));

					holder.iv_credit_change_2.setVisibility(View.GONE);
					holder.iv_credit_change.setVisibility(View.GONE);
					holder.iv_dummy.setVisibility(View.VISIBLE);
					holder.tv_cashback_label.setVisibility(View.GONE);

					holder.iv_cashback.setVisibility(View.GONE);

					holder.tv_cashback_amount.setVisibility(View.GONE);

					holder.ll_bottom.setVisibility(View.GONE);

					holder.tv_no_party.setVisibility(View.GONE);

					holder.tv_party.setVisibility(View.GONE);

					Date currentDate = new Date(System.currentTimeMillis());

					// Seconds from now until the party expires. This sets ticks and countdownBound
					// so the refresh timer keeps this row's clock moving.
					ticks = item.getParty().getExpiration_time().getTime() / 1000
							- currentDate.getTime() / 1000;
					countdownBound = true;

					if (ticks <= 0) {
						holder.tv_credit_change_amount.setText("Expired");
					} else {
						long hour = ticks / (60 * 60);
						long min = ticks / 60 % 60;
						long seconds = ticks % 60;

						String hrStr = "" + hour;
						String minStr = "" + min;
						String secondStr = "" + seconds;

						String s;
						if (min < 10) {
							minStr = "0" + min;
						}
						if (seconds < 10) {
							secondStr = "0" + secondStr;
						}
						if (hour > 0) {
							s = " " + hrStr + ":" + minStr + ":" + secondStr
									+ "";
						} else {
							s = " " + minStr + ":" + secondStr + "";
						}
						holder.tv_credit_change_amount.setText(s);
					}

					holder.ll_party.setVisibility(View.GONE);
					holder.ll_empty_party.setVisibility(View.GONE);
					if (position == chosedIndex) {
						if (item.getParty() == null) {

							holder.ll_party.setVisibility(View.GONE);
							holder.ll_empty_party.setVisibility(View.VISIBLE);
						} else {
							holder.ll_party.setVisibility(View.VISIBLE);
							holder.ll_empty_party.setVisibility(View.GONE);
						}
					} else {
						holder.ll_party.setVisibility(View.GONE);
						holder.ll_empty_party.setVisibility(View.GONE);

					}
					// Hidden first, then shown again below when at least one member is accepted.
					holder.tv_number_of_members.setVisibility(View.GONE);
					if (item.getParty() != null) {

						List<PartyMember> acceptedMembers = item.getParty()
								.getAcceptedMembers();
						List<PartyMember> declinedMembers = item.getParty()
								.getDeclinedMembers();

						Collections.sort(acceptedMembers,
								new CustomComparator());
						int count = acceptedMembers.size();

						if (count < 1) {
							holder.tv_number_of_members.setVisibility(View.GONE);
						} else {
							holder.tv_number_of_members
									.setVisibility(View.VISIBLE);
							holder.tv_number_of_members.setText("" + count);
						}

						int discount = 0;
						// As in the active branch, the list is cleared and every member drawn again.
						holder.ll_friend_list.removeAllViews();
						// Only accepted members are reset and drawn in this branch. Declined
						// members get no rows here.
						for (PartyMember member : acceptedMembers)
							member.setHas_update(0);
						for (int i = 0; i < acceptedMembers.size(); i++) {
							PartyMember member = acceptedMembers.get(i);

							if (i != 0)
								discount += member.getDiscount();

							if (member.getHas_update() == 0) {

								member.setHas_update(1);
								LinearLayout line_ll = new LinearLayout(mContext);

								LinearLayout.LayoutParams parentLineParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT);

								line_ll.setLayoutParams(parentLineParams);
								line_ll.setOrientation(LinearLayout.HORIZONTAL);

								TextView dummy_line = new TextView(mContext);
								TextView line = new TextView(mContext);

								// These weights (0.16 + 0.82, and 0.16 + 0.72 + 0.1 below) add up
								// to 0.98 of the weight sum of 1, so 2% of the row width stays
								// unused.
								LinearLayout.LayoutParams dummy_line_Param1 = new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.MATCH_PARENT);
								dummy_line_Param1.weight = (float) 0.16;
								dummy_line_Param1.height = 1;
								dummy_line.setLayoutParams(dummy_line_Param1);

								LinearLayout.LayoutParams line_Param = new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.MATCH_PARENT);
								line_Param.weight = (float) 0.82;
								line.setLayoutParams(line_Param);
								line_Param.height = 1;
								line.setBackgroundColor(Color.GRAY);

								dummy_line.setBackgroundColor(Color.WHITE);
								line_ll.setWeightSum(1);

								line_ll.addView(dummy_line);
								line_ll.addView(line);

								TextView dummy_tv = new TextView(mContext);
								TextView name_tv = new TextView(mContext);
								TextView discount_tv = new TextView(mContext);

								LinearLayout member_ll = new LinearLayout(
										mContext);
								LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT);
								parentParams.setMargins(5, 5, 5, 5);
								member_ll.setPadding(5, 5, 5, 5);
								member_ll.setLayoutParams(parentParams);

								parentParams.height = (int) getPixelFromDp(45);
								member_ll
										.setOrientation(LinearLayout.HORIZONTAL);

								LinearLayout.LayoutParams childParam1 = new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.MATCH_PARENT);
								childParam1.weight = (float) 0.16;
								dummy_tv.setLayoutParams(childParam1);

								LinearLayout.LayoutParams childParam2 = new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.MATCH_PARENT);
								childParam2.weight = (float) 0.72;
								name_tv.setLayoutParams(childParam2);

								LinearLayout.LayoutParams childParam3 = new LinearLayout.LayoutParams(
										0, LinearLayout.LayoutParams.MATCH_PARENT);
								childParam3.weight = (float) 0.1;
								childParam3.setMargins(0, 25, 0, 25);
								childParam3.height = (int) getPixelFromDp(30);
								discount_tv.setLayoutParams(childParam3);

								String nameStr = i == 0 ? member.getFirstName()
										+ " (Organizer)" : member.getFirstName();
								name_tv.setText(nameStr);

								// Members who have paid show " Paid " on a grey badge. The others
								// show their discount on a differently coloured badge.
								if (member.getHas_paid())
									discount_tv.setText(" Paid ");
								else
									discount_tv.setText(" "
											+ member.getDiscount() + "% ");

								name_tv.setGravity(Gravity.LEFT);
								name_tv.setGravity(Gravity.CENTER_VERTICAL);
								discount_tv.setGravity(Gravity.CENTER);
								member_ll.setGravity(Gravity.CENTER_VERTICAL);

								name_tv.setTypeface(application.azulFonts.avenirMedium);
								discount_tv.setTypeface(application.azulFonts.avenirMedium);
								name_tv.setTextColor(Color.parseColor("#a6a6a6"));
								discount_tv.setTextColor(Color
										.parseColor("#FFFFFF"));

								GradientDrawable shape = new GradientDrawable();
								shape.setCornerRadius((int) getPixelFromDp(5));
								if (member.getHas_paid())
									shape.setColor(Color.parseColor("#a6a6a6"));
								else
									shape.setColor(Color.parseColor("#2cdf6d"));

								if (android.os.Build.VERSION.SDK_INT >= 16)
									discount_tv.setBackground(shape);
								member_ll.setWeightSum(1);

								member_ll.addView(dummy_tv);
								member_ll.addView(name_tv);
								member_ll.addView(discount_tv);

								holder.ll_friend_list.addView(line_ll);
								holder.ll_friend_list.addView(member_ll);
							}
						}
						// Set without a zero check, so a party with no extra discount shows "+0%".
						holder.tv_extra_discount.setText("+" + discount + "%");
					}
					LinearLayout.LayoutParams params3 = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
							.getLayoutParams();
					params3.weight = 20;
					holder.tv_sub_description.setLayoutParams(params3);
				}

				// Every purchase row, with or without a party, uses month and day weights of 17.
				LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) holder.tv_month
						.getLayoutParams();
				params1.weight = (float) 17;
				holder.tv_month.setLayoutParams(params1);

				LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.tv_day
						.getLayoutParams();
				params2.weight = (float) 17;
				holder.tv_day.setLayoutParams(params2);
			} else {
				holder.ll_bottom.setVisibility(View.GONE);
				String month = (String) DateFormat.format("MMM", item.getDate());

				String day = (String) DateFormat.format("d", item.getDate());

				holder.tv_month.setText(month);
				holder.tv_day.setText(day);

				holder.iv_credit_change.setVisibility(View.GONE);
				holder.iv_credit_change_2.setVisibility(View.VISIBLE);
				holder.iv_dummy.setVisibility(View.GONE);
				holder.fl_top_section_right.setVisibility(View.GONE);
				holder.ll_party.setVisibility(View.GONE);
				holder.ll_empty_party.setVisibility(View.GONE);

				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.ll_top_section_left
						.getLayoutParams();
				params.weight = 100;
				holder.tv_extra_discount.setText("");
				holder.ll_top_section_left.setLayoutParams(params);
				LinearLayout.LayoutParams subParams = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
						.getLayoutParams();
				subParams.weight = 20;
				holder.tv_sub_description.setLayoutParams(subParams);
				// A referral's subtitle names the other user, for example "Sam Signed Up!".
				if (item.getType().equalsIgnoreCase("Referral")) {
					holder.tv_description.setText("Referral");
					holder.tv_sub_description.setText(item.getOther_user_name()
							+ " Signed Up!");
				} else if (item.getType().equalsIgnoreCase("Other")) {
					holder.tv_description.setText("Credit");
					LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
							.getLayoutParams();
					// The "Other" credit row gives its description a much wider weight (70.62)
					// than the default 20 set above.
					params1.weight = (float) 70.62;
					holder.tv_sub_description.setLayoutParams(params1);
					holder.tv_sub_description.setText(item
							.getCredit_descriptiont());
				} else if (item.getType().equalsIgnoreCase("Meal Plan")) {
					holder.tv_description.setText("Meal Plan");
					holder.tv_sub_description.setText("Meal Plan Credit");
				}

				// The credit change in cents, for example 250 shown as "$2.50 ".
				int credit_used = item.getCredit_change_amount();
				float float_credit_used = (float) credit_used / (float) 100;

				holder.tv_credit_change_amount.setText(String.format("$%.02f ",
						float_credit_used));

				holder.iv_cashback.setVisibility(View.GONE);

				holder.tv_cashback_label.setVisibility(View.GONE);

				holder.tv_cashback_amount.setVisibility(View.GONE);
				holder.ll_bottom.setVisibility(View.GONE);
			}

			// Default weights for the description (56) and the amount (22) on all inactive rows.
			// The punch-card purchase branch below may change them.
			LinearLayout.LayoutParams params4 = (android.widget.LinearLayout.LayoutParams) holder.tv_description
					.getLayoutParams();
			params4.weight = 56;
			holder.tv_description.setLayoutParams(params4);

			LinearLayout.LayoutParams param5 = (android.widget.LinearLayout.LayoutParams) holder.tv_credit_change_amount
					.getLayoutParams();
			param5.weight = 22;
			holder.tv_credit_change_amount.setLayoutParams(param5);

			// For inactive transactions the punch-card flag is a boolean. For active ones it is an
			// int compared with 1.
			if (item.getIs_punch_card()) {
				holder.ll_swipe_container.setVisibility(View.VISIBLE);
				holder.tv_sub_description.setText("");
				holder.ll_empty_party.setVisibility(View.GONE);
				holder.ll_party.setVisibility(View.GONE);

				setupSwipe(item.getPunch_card_number());
				// The expanded punch-card row shows the purchase amount and the reward text in the
				// sub-description. A collapsed row shows the swipe icons again.
				if (position == chosedIndex) {
					holder.ll_bottom.setVisibility(View.VISIBLE);
					int purchase_amount = item.getAmount();
					float float_purchase = (float) purchase_amount
							/ (float) 100;
					holder.tv_credit_change_amount.setText(String.format(
							"$%.02f ", float_purchase));
					expandRewardCell(item);
				} else {
					holder.ll_bottom.setVisibility(View.GONE);
					contractRewardCell(item);
				}

				// Collapsed punch-card purchases show the reward in the wider amount column
				// (44/34). The expanded row switches back to the amount.
				if (item.getType().equalsIgnoreCase("Purchase")) {
					holder.iv_credit_change.setVisibility(View.GONE);
					holder.iv_credit_change_2.setVisibility(View.GONE);
					holder.iv_dummy.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams params3 = (android.widget.LinearLayout.LayoutParams) holder.tv_description
							.getLayoutParams();
					params3.weight = 44;
					holder.tv_description.setLayoutParams(params3);

					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.tv_credit_change_amount
							.getLayoutParams();
					params.weight = 34;
					holder.tv_credit_change_amount.setLayoutParams(params);

					String txt = getRewardText(item);
					holder.tv_credit_change_amount.setText(txt);
					if (position == chosedIndex) {
						LinearLayout.LayoutParams params6 = (android.widget.LinearLayout.LayoutParams) holder.tv_description
								.getLayoutParams();
						// params4, params6, params3 and the view's own params are the same object
						// returned by getLayoutParams, so this restores the description weight to
						// 56. In the same way, param5 and param7 restore the amount weight to 22.
						params4.weight = 56;
						holder.tv_description.setLayoutParams(params6);

						LinearLayout.LayoutParams param7 = (android.widget.LinearLayout.LayoutParams) holder.tv_credit_change_amount
								.getLayoutParams();
						param5.weight = 22;
						holder.tv_credit_change_amount.setLayoutParams(param7);

						int purchase_amount = item.getAmount();
						float float_purchase = (float) purchase_amount
								/ (float) 100;
						holder.tv_credit_change_amount.setText(String.format(
								"$%.02f ", float_purchase));
						holder.iv_credit_change.setVisibility(View.VISIBLE);
						holder.iv_dummy.setVisibility(View.GONE);
						holder.tv_extra_discount.setVisibility(View.VISIBLE);

						LinearLayout.LayoutParams params7 = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
								.getLayoutParams();
						params7.weight = 20;
						holder.tv_sub_description.setLayoutParams(params7);

						LinearLayout.LayoutParams params8 = (android.widget.LinearLayout.LayoutParams) holder.tv_cashback_label
								.getLayoutParams();
						params8.weight = 24;
						holder.tv_cashback_label.setLayoutParams(params8);
					} else {
						holder.iv_dummy.setVisibility(View.VISIBLE);
						holder.tv_extra_discount.setVisibility(View.VISIBLE);

						LinearLayout.LayoutParams params7 = (android.widget.LinearLayout.LayoutParams) holder.tv_sub_description
								.getLayoutParams();
						params7.weight = 20;
						holder.tv_sub_description.setLayoutParams(params7);

						LinearLayout.LayoutParams params8 = (android.widget.LinearLayout.LayoutParams) holder.tv_cashback_label
								.getLayoutParams();
						params8.weight = 24;
						holder.tv_cashback_label.setLayoutParams(params8);
					}
					// Repeats the earlier setupSwipe call with the same count, so the icons are
					// unchanged.
					setupSwipe(item.getPunch_card_number());
				}
			} else {
				// Rows that are not punch cards hide the swipe icons and show the sub-description
				// again, undoing any punch-card state left on a recycled view.
				holder.ll_swipe_container.setVisibility(View.GONE);
				holder.tv_sub_description.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Shows the fewest decimals that still give the exact cents. For example, 500 gives "$5
	 * Reward", 250 gives "$2.5 Reward" and 125 gives "$1.25 Reward".
	 */
	public String getRewardText(InActiveTransaction item) {
		float money = (float) item.getPunch_card_reward() / (float) 100;
		String txt;
		if (item.getPunch_card_reward() % 100 == 0) {
			txt = String.format("$%.0f Reward", money);
		} else if (item.getPunch_card_reward() % 10 == 0) {
			txt = String.format("$%.1f Reward", money);
		} else {
			txt = String.format("$%.2f Reward", money);
		}
		return txt;
	}

	/**
	 * Acts on the holder field, so it must run inside getView while the holder belongs to the row
	 * being bound.
	 */
	private void expandRewardCell(InActiveTransaction item) {
		holder.ll_swipe_container.setVisibility(View.GONE);
		holder.tv_sub_description.setVisibility(View.VISIBLE);
		holder.tv_sub_description.setText(getRewardText(item));
		holder.fl_top_section_right.setVisibility(View.GONE);
	}

	/**
	 * The opposite of expandRewardCell: shows the swipe icons and the right section, and hides the
	 * reward text.
	 */
	private void contractRewardCell(InActiveTransaction item) {
		holder.ll_swipe_container.setVisibility(View.VISIBLE);
		holder.tv_sub_description.setVisibility(View.GONE);
		holder.fl_top_section_right.setVisibility(View.VISIBLE);
	}

	/**
	 * Lights the first punchCount icons and greys the rest. For example, 3 lights icons 1 to 3 and
	 * greys 4 and 5. Any value of 5 or more lights all five, and 0 or less lights none.
	 */
	public void setupSwipe(int punchCount) {
		if (punchCount > 4) {
			holder.iv_swipe_5.setImageResource(R.drawable.swipe);
		} else {
			holder.iv_swipe_5.setImageResource(R.drawable.gray_swipe);
		}
		if (punchCount > 3) {
			holder.iv_swipe_4.setImageResource(R.drawable.swipe);
		} else {
			holder.iv_swipe_4.setImageResource(R.drawable.gray_swipe);
		}
		if (punchCount > 2) {
			holder.iv_swipe_3.setImageResource(R.drawable.swipe);
		} else {
			holder.iv_swipe_3.setImageResource(R.drawable.gray_swipe);
		}
		if (punchCount > 1) {
			holder.iv_swipe_2.setImageResource(R.drawable.swipe);
		} else {
			holder.iv_swipe_2.setImageResource(R.drawable.gray_swipe);
		}
		if (punchCount > 0) {
			holder.iv_swipe_1.setImageResource(R.drawable.swipe);
		} else {
			holder.iv_swipe_1.setImageResource(R.drawable.gray_swipe);
		}
	}

	public void showDiscountTip() {
		String message = "Discount does not apply to tax and tip";
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	public void showProcessingFeeTip() {
		String message = "The processing fee is a flat fee included in each transaction that enable VISA card-linking services such as purchase confirmation, discount refund, etc.";
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Converts a dp value to pixels.
	 * 
	 * @return float
	 */
	public float getPixelFromDp(float pixel) {
		Resources r = mContext.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Scales by density against the 160 dpi baseline. For example, 45dp at 480 dpi gives 45 ×
		// 3 = 135 px.
		float px = pixel * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Anchored to tv_no_party of the row bound most recently, because it reads the shared holder
	 * field.
	 */
	public void showPopup() {
		if (showing) {
			showing = false;
			ActionItem nextItem = new ActionItem(
					1,
					"Locked-in discounts are good for 60 minutes. You\u2019re not being charged to lock discounts.",
					mContext.getResources().getDrawable(
							R.drawable.menu_down_arrow), true, Gravity.CENTER);

			quickAction = new QuickActionReserve(mContext, 1);

			quickAction.addActionItem(nextItem);
			quickAction.show(holder.tv_no_party);
		}
	}

	/**
	 * The timer runs 300000000 ms (about 83.3 hours) and ticks every second. onFinish starts a new
	 * one, so it runs until stopRefresh. Each call to refresh replaces the previous timer, which
	 * decrements the ticks field and writes to the last bound row only when that row has a
	 * countdown.
	 */
	public void refresh() {

		// Cancels any earlier timer first, so only one countdown ever updates the holder.
		stopRefresh();
		timer = new CountDownTimer(300000000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Lowered before the countdownBound check, so the count keeps going even while no
				// countdown row is bound.
				ticks--;
				if (!countdownBound) {
					return;
				}
				if (ticks <= 0) {
					holder.tv_credit_change_amount.setText("Expired");
					return;
				}
				// Same h:mm:ss formatting as in getView, for example 3725 gives " 1:02:05".
				long hour = ticks / (60 * 60);
				long min = ticks / 60 % 60;
				long seconds = ticks % 60;

				String hrStr = "" + hour;
				String minStr = "" + min;
				String secondStr = "" + seconds;

				String s;
				if (min < 10) {
					minStr = "0" + min;
				}
				if (seconds < 10) {
					secondStr = "0" + secondStr;
				}
				if (hour > 0) {
					s = " " + hrStr + ":" + minStr + ":" + secondStr + "";
				} else {
					s = " " + minStr + ":" + secondStr + "";
				}
				holder.tv_credit_change_amount.setText(s);
			}

			@Override
			public void onFinish() {
				// refresh cancels this finished timer and starts a fresh one.
				refresh();
			}
		}.start();

	}

	/**
	 * Stops the countdown that refresh started; the screen that shows the list calls it as it goes.
	 */
	public void stopRefresh() {
		// timer is null until refresh has run once, so calling this earlier does nothing.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Header views are recycled with their own holder. The label follows the same position ranges
	 * as getItem.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			holder.text.setTypeface(application.azulFonts.avenirMedium);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		if (hasActive == 0 && hasPending == 0 && hasCompleted > 0) {
			holder.text.setText("Completed");
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted == 0) {
			holder.text.setText("Pending");
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted > 0) {
			if (position < n_pending) {
				holder.text.setText("Pending");
			} else {
				holder.text.setText("Completed");
			}
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted == 0) {
			holder.text.setText("Active");
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted > 0) {
			if (position < n_active) {
				holder.text.setText("Active");
			} else {
				holder.text.setText("Completed");
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted == 0) {
			if (position < n_active) {
				holder.text.setText("Active");
			} else {
				holder.text.setText("Pending");
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted > 0) {

			if (position < n_active) {
				holder.text.setText("Active");
			} else if (position < n_active + n_pending) {
				holder.text.setText("Pending");
			} else {
				holder.text.setText("Completed");
			}
		}
		return convertView;
	}

	/**
	 * Ids are fixed for each kind of section (1 active, 2 pending, 3 completed) whichever sections
	 * exist. Consecutive rows with the same id share one header. For example, with 2 active and 3
	 * completed, positions 0–1 get 1 and positions 2–4 get 3.
	 */
	@Override
	public long getHeaderId(int position) {
		if (hasActive == 0 && hasPending == 0 && hasCompleted == 0) {
			return 0;
		} else if (hasActive == 0 && hasPending == 0 && hasCompleted > 0) {
			// completed
			return 3;
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted == 0) {
			// pending
			return 2;
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted > 0) {
			// pending and completed

			if (position < n_pending) {
				return 2;
			} else {
				return 3;
			}
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted == 0) {
			// active
			return 1;
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted > 0) {
			// active and completed
			if (position < n_active) {
				return 1;
			} else {
				return 3;
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted == 0) {
			// active and pending

			if (position < n_active) {
				return 1;
			} else {
				return 2;
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted > 0) {
			// active, pending and completed

			if (position < n_active) {
				return 1;
			} else if (position < n_active + n_pending) {
				return 2;
			} else {
				return 3;
			}
		}
		return 0;

	}

	/**
	 * Clamps section into the array's range, so 5 with two sections becomes 1. Because
	 * mSectionIndices holds 0, 1, 2, the value returned equals the clamped section number.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (mSectionIndices.length == 0) {
			return 0;
		}
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	/**
	 * Returns the section's index among the sections that exist, not the fixed header id. For
	 * example, with active and completed only, a completed position returns 1, although
	 * getHeaderId gives it 3.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (hasActive == 0 && hasPending == 0 && hasCompleted > 0) {
			// completed
			return 0;
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted == 0) {
			// pending
			return 0;
		} else if (hasActive == 0 && hasPending > 0 && hasCompleted > 0) {
			// pending and completed
			if (position < n_pending) {
				return 0;
			} else {
				return 1;
			}
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted == 0) {
			// active
			return 0;
		} else if (hasActive > 0 && hasPending == 0 && hasCompleted > 0) {
			// active and completed
			if (position < n_active) {
				return 0;
			} else {
				return 1;
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted == 0) {
			// active and pending

			if (position < n_active) {
				return 0;
			} else {
				return 1;
			}
		} else if (hasActive > 0 && hasPending > 0 && hasCompleted > 0) {
			// active, pending and completed

			if (position < n_active) {
				return 0;
			} else if (position < n_active + n_pending) {
				return 1;
			} else {
				return 2;
			}
		}
		return 0;

	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}

	/**
	 * Empties only the section arrays and the countries copy. The transaction lists, flags and
	 * counts stay as they are.
	 */
	public void clear() {
		mCountries = new String[] {};
		mSectionIndices = new int[] {};
		mSectionLetters = new Character[] {};
		notifyDataSetChanged();
	}

	/**
	 * pendings and completeds are cleared first, because getSectionIndices only appends and would
	 * otherwise add every inactive transaction a second time. The lists passed to the constructor
	 * are read again, so changes the caller made to them show up here.
	 */
	public void restore() {
		mCountries = mContext.getResources().getStringArray(R.array.countries);
		pendings.clear();
		completeds.clear();
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		notifyDataSetChanged();
	}

	/**
	 * Stored as a header view's tag so that a recycled header can reuse its text view.
	 */
	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Stored as each row's tag. getView looks up every field again on each bind.
	 */
	class ViewHolder {
		LinearLayout ll_purchase, ll_discount, ll_promo, ll_credit_applied,
				ll_swipe_container, ll_user_fee;
		TextView tv_month, tv_extra_discount, tv_day, tv_description,
				tv_sub_description, tv_credit_change_amount, tv_cashback_label,
				tv_cashback_amount, tv_no_party, tv_party, tv_caption,
				tv_number_of_members, tv_credit_applied_label,
				tv_discount_label, tv_purchase_label, tv_credit, tv_actual,
				tv_purchase, tv_discount, tv_promo_label, tv_promo_code,
				tv_credit_applied_amount, tv_credit_left, tv_spend_amount, tv_user_fee_label, tv_user_fee_amount;

		LinearLayout ll_bottom, ll_empty_party, ll_party, ll_friend_list, ll_top_section_left;
		FrameLayout fl_top_section_right;
		ImageView iv_cashback, iv_credit_change, iv_credit_change_2, iv_dummy,
				iv_swipe_1, iv_swipe_2, iv_swipe_3, iv_swipe_4, iv_swipe_5, iv_discount, iv_processing_fee;

	}

	class ActiveViewHolder {
		TextView tv_month, tv_day, tv_description, tv_sub_description, tv_timer;
	}

	/**
	 * Sorts members by ascending order_num. lhs comes first only when its number is strictly
	 * smaller.
	 */
	public class CustomComparator implements Comparator<PartyMember> {
		@Override
		public int compare(PartyMember lhs, PartyMember rhs) {

			return lhs.getOrder_num() < rhs.getOrder_num() ? -1 : 1;

		}
	}

	/**
	 * Implemented by the screen that owns the list. onCreateParty receives the restaurant id as a
	 * String and a proposed party name. onGetPartyMessage receives the party id.
	 */
	public interface OnCallPartyActionListener {
		public void onCreateParty(String restaurantId, String name);

		public void onGetPartyMessage(String partyId);
	}

}
