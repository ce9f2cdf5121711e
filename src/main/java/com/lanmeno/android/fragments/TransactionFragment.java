/*
 * Shows the signed-in user's transactions as a sticky-header list in three groups (active, pending
 * and completed), plus the amount saved over a period the user picks. Loading always goes through
 * setupData: its async result arrives in onGetMyTransactionsSuccess, which sorts the records,
 * stores the group sizes and rebuilds the adapter in setupView. While any active transaction
 * exists, a ping timer asks the server for changes and reloads on a change. Pausing or stopping
 * sets a flag so that onResume reloads, and the listener callbacks turn adapter taps into
 * party-creation, invite and referral SMS requests.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.G5G5TutorialActivity;
import com.lanmeno.android.adapters.TestBaseAdapter;
import com.lanmeno.android.asyncTasks.CreatePartyOperation;
import com.lanmeno.android.asyncTasks.GetChangeInTransactionsOperation;
import com.lanmeno.android.asyncTasks.GetG5G5InviteMessageOperation;
import com.lanmeno.android.asyncTasks.GetMyTransactionsOperation;
import com.lanmeno.android.asyncTasks.GetPartyInviteMessageOperation;
import com.lanmeno.android.asyncTasks.GetSavingOperation;
import com.lanmeno.android.pojos.ActiveTransaction;
import com.lanmeno.android.pojos.InActiveTransaction;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.TransactionsPingTimer;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Each server call is fire-and-forget; its result comes back through one of the listener
 * interfaces. The error callbacks for savings, transactions, party and change checks do nothing.
 */
public class TransactionFragment extends AzulFragment implements GetMyTransactionsOperation.OnGetMyTransationsListener,
		GetSavingOperation.OnGetSavingListener,
		TestBaseAdapter.OnCallPartyActionListener,
		CreatePartyOperation.OnPostCreatePartyListener,
		GetPartyInviteMessageOperation.OnGetPartyInviteMessageListener,
		GetG5G5InviteMessageOperation.OnGetG5G5MessageListener,
		SwipeRefreshLayout.OnRefreshListener,
		GetChangeInTransactionsOperation.OnGetChangeInTransactionsListener {

	/**
	 * Key under which the device ID is read from default shared preferences; getDeviceToken
	 * returns an empty string if the key is absent.
	 */
	private static final String DEVICE_ID = "com.lanmeno.deviceID";

	/**
	 * Preference flag that showG5G5Message sets once, so the referral tutorial is launched at most
	 * once per preferences store.
	 */
	private static final String KEY_SHOW_G5G5_INVITE = "com.lanmeno.1st_reserve.showG5G5";

	/**
	 * Preference flag that setupView sets the first time it runs with active transactions, so only
	 * that first build opens the adapter at index 0.
	 */
	private static final String KEY_SHOW_PARTY_MODE_INVITE = "com.lanmeno.1st_party_mode_invite.showG5G5";

	private StickyListHeadersListView mListView;

	private LinearLayout bottom_view;

	/**
	 * Both lists are replaced by the server lists in onGetMyTransactionsSuccess; onCreateView
	 * starts them empty, so pingTransation and setupView have something to iterate before the
	 * first load.
	 */
	List<InActiveTransaction> inActiveTransactions;
	List<ActiveTransaction> activeTransactions;
	private List<InActiveTransaction> pendings;
	private List<InActiveTransaction> completeds;

	TestBaseAdapter mTestBaseAdapter;



	/**
	 * Set in onGetMyTransactionsSuccess to 1 or 0 according to whether the active, pending and
	 * completed lists are non-empty. getItem branches on these flags, and their sum decides
	 * whether the empty-list text shows.
	 */
	private int i = 0;
	private int j = 0;
	private int k = 0;



	/**
	 * Group sizes copied in onGetMyTransactionsSuccess; getItem uses them as offsets when turning
	 * a flat list position into an index within one group.
	 */
	private int n_active;
	private int n_pending;
	private int n_completed;

	private TextView tv_no_reservations;
	private TextView tv_my_purchases_total_saved;

	private ImageButton timeBtn;
	private ImageButton shareBtn;

	/**
	 * Period index from the time dialog (0 all time, 1 monthly, 2 weekly); it picks the wording of
	 * both the savings label and the share text.
	 */
	private int selectTime = 0;
	private double savings = 0;

	/**
	 * Position of the last tapped row; setupView resets it to 9999. updateAdapter compares a new
	 * tap against it before onItemClick overwrites it.
	 */
	private int choosenIndex = 9999;
	/**
	 * Counts repeated taps on the same row; its parity decides whether that row is selected or
	 * cleared.
	 */
	private int counter = 0;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Set by onPause/onStop while this fragment fills the content frame, and consumed by onResume
	 * to trigger one reload.
	 */
	private boolean transactionFragmentRefresh = false;

	/**
	 * Lets the ping timer skip its first callback after each pause or stop, because that callback
	 * only sets this to true.
	 */
	private boolean run = false;

	/**
	 * Timer that keeps redrawing the adapter once per second; refresh recreates it and
	 * onDestroyView cancels it.
	 */
	private CountDownTimer refreshTimer;

	TransactionsPingTimer transactionsPingTimer;

	public static TransactionFragment newInstance() {
		TransactionFragment fragment = new TransactionFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// These three items belong to the shared options menu and are hidden while this screen is
		// shown.
		menu.findItem(R.id.mi_main_drinks).setVisible(false);
		menu.findItem(R.id.mi_main_share).setVisible(false);
		menu.findItem(R.id.dropdown).setVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reload happens only when this fragment is the one in the content frame and a pause
		// or stop has set the refresh flag.
		Fragment currentFrag = getFragmentManager().findFragmentById(
				R.id.content_frame);
		if (currentFrag != null && currentFrag instanceof TransactionFragment) {
			if (transactionFragmentRefresh) {
				transactionFragmentRefresh = false;
				setupData();
			}
		}

	}

	/**
	 * Reuses an existing timer by starting its updates again; a stopped timer is nulled by
	 * turnOffTransactionPingTimer, so a new one is built after that.
	 */
	public void turnOnTransactionPingTimer() {
		if (transactionsPingTimer == null) {
			transactionsPingTimer = new TransactionsPingTimer(new Runnable() {
				public void run() {
					// The first tick only arms the flag, so no ping is sent until the second tick.
					if (run) {
						pingTransation();
					} else {
						run = true;
					}
				}	
			});
			transactionsPingTimer.startUpdates();
		} else {
			transactionsPingTimer.startUpdates();
		}
	}

	/**
	 * Splits the active transactions into two ID lists. An entry with a party contributes its
	 * party ID, and every other entry contributes its reservation ID.
	 */
	public void pingTransation() {
		List<String> reservationsId = new ArrayList<>();
		List<String> partiesId = new ArrayList<>();
		for (int i = 0; i < activeTransactions.size(); i++) {
			ActiveTransaction activeTransaction = activeTransactions.get(i);
			if (activeTransaction.getParty() != null) {
				partiesId.add(activeTransaction.getParty().getParty_id());
			} else {
				reservationsId.add(activeTransaction.getReservation_id());
			}
		}
		// A true status in onGetChangeInTransactionsSuccess triggers a full reload through
		// setupData.
		GetChangeInTransactionsOperation getChangeInTransactionsOperation = new GetChangeInTransactionsOperation(application, this, reservationsId, partiesId);
		getChangeInTransactionsOperation.execute();
	}

	/**
	 * Nulling the timer lets turnOnTransactionPingTimer build a fresh one with a new callback next
	 * time.
	 */
	public void turnOffTransactionPingTimer() {
		if (transactionsPingTimer != null) {
			transactionsPingTimer.stopUpdates();
			transactionsPingTimer = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_transations, container,
				false);
		mListView = (ExpandableStickyListHeadersListView) view
				.findViewById(R.id.list);
		mListView.setOnScrollListener(new TransactionListScrollListener());

		mListView.setVerticalScrollBarEnabled(false);

		tv_no_reservations = (TextView) view
				.findViewById(R.id.tv_no_reservations);
		// The empty lists keep setupView and pingTransation from failing if they run before the
		// first server response.
		activeTransactions = new ArrayList<ActiveTransaction>();
		inActiveTransactions = new ArrayList<InActiveTransaction>();

		tv_no_reservations.setTypeface(application.azulFonts.avenirMedium);
		tv_my_purchases_total_saved = (TextView) view
				.findViewById(R.id.tv_my_purchases_total_saved);

		timeBtn = (ImageButton) view.findViewById(R.id.imageButton1);
		shareBtn = (ImageButton) view.findViewById(R.id.imageButton2);

		bottom_view = (LinearLayout) view.findViewById(R.id.bottom_view);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

		//Set the refresh layout to orange color.
		swipeRefreshLayout.setColorSchemeColors(0xFFFF9900, 0xFFFF9900, 0xFFFF9900, 0xFFFF9900);
		swipeRefreshLayout.setOnRefreshListener(this);

		timeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTime();
			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareSavings();
			}
		});

		// Starts the first load; the flag is cleared afterwards so a later onResume does not load
		// again straight away.
		setupData();
		transactionFragmentRefresh = false;
		// Period 0 asks for all-time savings, which matches the starting value of selectTime.
		GetSavingOperation getSavingOperation = new GetSavingOperation(application, 0, this);
		getSavingOperation.execute();
		return view;
	}


	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		refreshList();
	}

	/**
	 * The spinner is stopped as soon as the request starts; the list changes later, when
	 * onGetMyTransactionsSuccess arrives.
	 */
	public void refreshList() {
		 setupData();
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onGetChangeInTransactionsSuccess(boolean status) {
		if (status) {
			setupData();
		}
	}

	@Override
	public void onGetChangeInTransactionsError(boolean error) {
	}

	/**
	 * Returns an empty string when the fragment has no activity, so analytics calls still get a
	 * non-null value.
	 */
	public String getDeviceToken() {
		String deviceID = "";
		if (activity != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			deviceID = sharedPrefs.getString(DEVICE_ID, "");
		}
		return deviceID;
	}

	/**
	 * Builds the share text from the last savings figure. For example, savings 12.5 with
	 * selectTime 1 gives "$12.50  this month". Any period other than 0 or 1 gets "this week".
	 */
	void shareSavings() {
		if (!AzulApp.debug) {
			Map<String, String> flurryParams = new HashMap();
			// Outside debug builds the share is logged to Flurry, and the fixed value -678 is sent
			// as the user ID when nobody is signed in.
			if (application.getCurrentUser() == null) {
				flurryParams.put("User_ID", "-678");
			} else {
				flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
			}
			flurryParams.put("device_token", getDeviceToken());
			FlurryAgent.logEvent("My_reservations_history_savings_share", flurryParams);
		}
		String txt;
		if (selectTime == 0) {
			txt = String.format("$%.02f ", savings);
		} else if (selectTime == 1) {
			txt = String.format("$%.02f ", savings) + " this month";
		} else {
			txt = String.format("$%.02f ", savings) + " this week";
		}
		activity.shareSave(txt);
	}

	/**
	 * Shows the period picker. The dialog's item order defines the indexes 0, 1 and 2 that
	 * selectTime and GetSavingOperation receive.
	 */
	void showTime() {
		if (!AzulApp.debug) {
			Map<String, String> flurryParams = new HashMap();
			if (application.getCurrentUser() == null) {
				flurryParams.put("User_ID", "-678");
			} else {
				flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
			}
			flurryParams.put("device_token", getDeviceToken());
			FlurryAgent.logEvent("My_reservations_history_savings_selector", flurryParams);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		List<String> ts = new ArrayList<String>();
		ts.add("All Time");
		ts.add("Monthly");
		ts.add("Weekly");
		CharSequence[] cs = ts.toArray(new CharSequence[ts.size()]);
		builder.setTitle("Pick a time");
		builder.setItems(cs, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectTime is saved before the request, so onGetSavingSuccess formats the answer
				// with the period just chosen.
				selectTime = which;
				dialog.dismiss();
				getSavings(which);
			}
		});
		builder.show();
	}

	public void getSavings(int which) {
		GetSavingOperation getSavingOperation = new GetSavingOperation(application, which, this);
		getSavingOperation.execute();
	}


	/**
	 * Called on each savings result. Any earlier timer is cancelled first, so only one timer ticks
	 * at a time.
	 */
	public void refresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		// Counts down 300000000 ms in one-second ticks, and onFinish starts a new timer, so the
		// redraw keeps going until onDestroyView cancels it.
		refreshTimer = new CountDownTimer(300000000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Without an adapter yet, a tick builds the view from the current lists instead of
				// redrawing.
				if (mTestBaseAdapter != null){
					mTestBaseAdapter.notifyDataSetChanged();
				}else{
					setupView();
				}

		}

			@Override
			public void onFinish() {
				refresh();
			}
		}.start();
	}

	/**
	 * Builds a new adapter from the current lists each time and attaches header and row listeners.
	 * It depends on the n_ counts and lists set in onGetMyTransactionsSuccess.
	 */
	void setupView() {
		choosenIndex = 9999;
		mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 9999, this);
		// Only the first build with active transactions marks the flag and opens the adapter on
		// index 0. Later builds, and builds with no active items, use 9999.
		if (n_active > 0) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
			if (!p.getBoolean(KEY_SHOW_PARTY_MODE_INVITE, false)) {
				SharedPreferences.Editor e = p.edit();
				e.putBoolean(KEY_SHOW_PARTY_MODE_INVITE, true);
				e.apply();
				choosenIndex = 0;
				mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 0, this);
			}
		} else {
			mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 9999, this);
		}
		mListView.setAdapter(mTestBaseAdapter);
		// A header tap shows the tip for that header's ID; see showHeaderTip.
		mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header,
									  int itemPosition, long headerId, boolean currentlySticky) {
				showHeaderTip(headerId);
			}

		});


		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// updateAdapter runs before choosenIndex is updated, so it compares the tap with
				// the previous selection.
				getItem(position);
				updateAdapter(position);
                choosenIndex = position;
				expandView(view);

			}
		});
	}


	/**
	 * Toggles the selection for repeated taps. Starting from 9999, a tap on row 3 selects 3 and
	 * resets counter to 0. A second tap on row 3 makes counter 1 and clears the selection to 9999,
	 * and a third makes it 2 and selects 3 again. A tap on row 5 resets counter and selects 5.
	 */
	void updateAdapter(int index) {
		if (index == choosenIndex) {
			counter++;
            if (counter % 2 == 0) {
                mTestBaseAdapter.setChosedIndex(index);
            } else {
                mTestBaseAdapter.setChosedIndex(9999);
            }
        } else {
            counter = 0;
            mTestBaseAdapter.setChosedIndex(index);
        }
        mTestBaseAdapter.notifyDataSetChanged();
    }

	/**
	 * Header IDs 1, 2 and 3 map to the Active, Pending and Completed explanations; any other ID
	 * shows a toast with an empty message.
	 */
	void showHeaderTip (long id) {
		String message = "";
		if (id == 1) {
			message = "All your valid and non-expired locked discounts will appear under the \"Active\" section.";
		} else if (id == 2) {
			message = "The Pending section shows transactions that are still being processed by merchants, even if users may have already completed the card swipes. Locked offers that have expired without a card swipe will also reside under Pending for a period of 24 hours before officially being removed.";
		} else if (id == 3) {
			message = "Completed items are offers which have been processed by merchants and whose discounts have been refunded by TasteBud. Keep in mind it will take an additional 4-6 days from when TasteBud issues you the refund to your card issuer processing it to show up on your statement.";
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	void expandView (View convertView)  {
	}

	/**
	 * Sole entry point for loading the list; every reload path (create, resume, swipe, ping
	 * change, party creation) ends here.
	 */
	void setupData() {
		// call api
		GetMyTransactionsOperation getUserMessagesOperation = new GetMyTransactionsOperation(application, this);
		getUserMessagesOperation.execute();
	}

	class TransactionListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Stops the per-second redraw and the adapter's own refresh before the views go away.
	 */
	@Override
	public void onDestroyView() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (mTestBaseAdapter != null) {
			mTestBaseAdapter.stopRefresh();
		}
		super.onDestroyView();
	}

	/**
	 * The ping timer is also stopped here, in case onPause or onStop left it running because
	 * another fragment filled the content frame.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		turnOffTransactionPingTimer();
	}

	/**
	 * Same as onPause: it marks a reload for onResume, re-arms the skip of the first ping tick and
	 * stops pinging.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Fragment currentFrag = getFragmentManager().findFragmentById(
				R.id.content_frame);
		if (currentFrag != null && currentFrag instanceof TransactionFragment) {
			transactionFragmentRefresh = true;
			run = false;
			turnOffTransactionPingTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Fragment currentFrag = getFragmentManager().findFragmentById(
				R.id.content_frame);
		if (currentFrag != null && currentFrag instanceof TransactionFragment) {
			transactionFragmentRefresh = true;
			run = false;
			turnOffTransactionPingTimer();
		}
	}
	/**
	 * Counts completed entries of type "Purchase" (case-insensitive) and stores the count on the
	 * application. completeds must already be built, so this runs only after sorting.
	 */
	public void checkPurchases() {
		int count = 0;
		for (int i = 0; i < completeds.size(); i++) {
			InActiveTransaction inActiveTransaction = completeds.get(i);
			if (inActiveTransaction.getType().equalsIgnoreCase("Purchase")) {
				count++;
			}
		}
		application.setPurchases(count);
	}

	/**
	 * Runs once per preferences store. It queues a referral message in DataStore and, if DataStore
	 * then has a focused message, opens the tutorial with request code 129.
	 */
	public void showG5G5Message () {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!p.getBoolean(KEY_SHOW_G5G5_INVITE, false)) {
			SharedPreferences.Editor e = p.edit();
			e.putBoolean(KEY_SHOW_G5G5_INVITE, true);
			e.apply();
			Message message1 = new Message("Start Earning!", "Give $5, Get $5!", "Refer a friend to TasteBud, and you each get $5 when your friend buys!", 9);
			DataStore.getInstance().addFocusedMessage(message1,false);
			Message message = DataStore.getInstance().getFocusedMessage();
			if (message != null) {
				Intent intent = new Intent();
				intent.setClass(activity, G5G5TutorialActivity.class);
				intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
				intent.putExtra("position", 80);
				intent.putExtra("array", new float[]{1, 55, 20, 120, 3});
				intent.putExtra("prompt", "Tap Anywhere to Continue");

				// The application's refresh flag is cleared before the tutorial activity starts.
				application.refesh = false;
				startActivityForResult(intent, 129);
				activity.overridePendingTransition(R.anim.fade_in_delayed,
						R.anim.tutorial_fade_out);

			}
		}
	}

	@Override
	public String getTitle() {
		return "My Transactions";
	}

	/**
	 * Replaces both lists and sorts the inactive records into the pending and completed groups. It
	 * then updates the counts, the empty-text view and the ping timer, and rebuilds the view.
	 */
	@Override
	public void onGetMyTransactionsSuccess(
			List<ActiveTransaction> activeTransactionsList,
			List<InActiveTransaction> inActiveTransactionsList) {
		activeTransactions = activeTransactionsList;
		inActiveTransactions = inActiveTransactionsList;
		pendings = new ArrayList<InActiveTransaction>();
		completeds = new ArrayList<InActiveTransaction>();
		// All type comparisons below ignore case; inactive records that match no branch are left
		// out of both groups.
		if (activeTransactions.size() > 0) {
			i = 1;
		} else {
			i = 0;
		}
		int count = 0;
		for (int h = 0; h < inActiveTransactions.size(); h++) {
			InActiveTransaction inActiveTransaction = inActiveTransactions
					.get(h);
				// Purchase rules, checked in order: a party makes it pending; otherwise processed
				// == 1 or an issued refund makes it completed and counts it; a requested but
				// unissued refund makes it pending; anything else is dropped.
				if (inActiveTransaction.getType().equalsIgnoreCase("Purchase")) {
					if (inActiveTransaction.getParty() != null) {
						pendings.add(inActiveTransaction);
					} else if (inActiveTransaction.getProcessed() == 1) {
						count++;
						completeds.add(inActiveTransaction);
					} else if (
							inActiveTransaction.getRefund_requested() == 1 &&
									inActiveTransaction.getRefund_issued() == 1) {
						completeds.add(inActiveTransaction);
						count++;
					} else if (inActiveTransaction.getRefund_requested() == 1 && inActiveTransaction.getRefund_issued() == 0){
						pendings.add(inActiveTransaction);
					}
				} else if (inActiveTransaction.getType().equalsIgnoreCase("Referral")) {
					// A referral is shown only when its referrer field is 1, and then always as
					// completed.
					if (inActiveTransaction.getReferrer() == 1) {
						completeds.add(inActiveTransaction);
					}
				} else {
					// Every type other than Purchase and Referral goes straight to completed.
					completeds.add(inActiveTransaction);
				}
		}
		// Only completed purchases add to this count, and DataStore keeps it separately from the
		// value checkPurchases sets on the application.
		DataStore.getInstance().setNumberOfPurchases(count);
		if (pendings.size() > 0) {
			j = 1;
		} else {
			j = 0;
		}
		if (completeds.size() > 0) {
			k = 1;
		} else {
			k = 0;
		}
		checkPurchases();
		// The empty-list text shows only when all three groups are empty.
		if ((i + j + k) == 0) {
			tv_no_reservations.setVisibility(View.VISIBLE);
		} else {
			tv_no_reservations.setVisibility(View.GONE);
		}
		n_active = activeTransactions.size();
		n_pending = pendings.size();
		n_completed = completeds.size();
		// Change pings are sent only while there is something active to check.
		if (n_active > 0) {
			turnOnTransactionPingTimer();
		} else {
			turnOffTransactionPingTimer();
		}
		setupView();
	}

	@Override
	public void onGetMyTransactionsError(String error) {

	}

	/**
	 * Turns a flat row position into a record by walking the non-empty groups in the order active,
	 * pending, completed. The result is null when all groups are empty.
	 */
	public Object getItem (int position) {
		Object itemAtPosition = null;
		if (i != 0 || j != 0 || k != 0) {
			if (i == 0 && j == 0 && k > 0) {
				itemAtPosition = completeds.get(position);
			} else if (i == 0 && j > 0 && k == 0) {
				itemAtPosition = pendings.get(position);
			} else if (i == 0 && j > 0 && k > 0) {
				// With no active items, positions below n_pending are pending and the rest are
				// completed; for example, n_pending 2 and position 3 gives completeds.get(1).
				itemAtPosition = (position < n_pending)? pendings.get(position) : completeds.get(position - n_pending);
			} else if (i > 0 && j == 0 && k == 0) {
				itemAtPosition = activeTransactions.get(position);
			} else if (i > 0 && j == 0 && k > 0) {
				itemAtPosition = (position < n_active)? activeTransactions.get(position) : completeds.get(position - n_active);
			} else if (i > 0 && j > 0 && k == 0) {
				itemAtPosition = (position < n_active)? activeTransactions.get(position) : pendings.get(position - n_active);
			} else if (i > 0 && j > 0 && k > 0) {
				// With all three groups, n_active 2, n_pending 1 and position 4 gives
				// completeds.get(4 - 2 - 1), that is completeds.get(1).
				itemAtPosition = (position < n_active)? activeTransactions.get(position) : (position < (n_active + n_pending))? pendings.get(position - n_active) : completeds.get(position - n_active - n_pending);
			}
		}
		return itemAtPosition;
	}

	@Override
	public void onGetSavingSuccess(List<Reservation> reservationList,
			List<Transaction> transactionList, int amount) {
		// The server amount is divided by 100, so 1250 becomes 12.5 and is shown as "$12.50 " with
		// the trailing space from the format.
		double money = amount / (double) 100;
		savings = money;
		// Each savings result restarts the redraw timer.
		refresh();
		// selectTime values outside 0 to 2 leave the label unchanged.
		if (selectTime == 0) {
			tv_my_purchases_total_saved.setText("You saved "
					+ String.format("$%.02f ", money) + " all time!");
		} else if (selectTime == 1) {
			tv_my_purchases_total_saved.setText("You saved "
					+ String.format("$%.02f ", money) + " this month!");
		} else if (selectTime == 2) {
			tv_my_purchases_total_saved.setText("You saved "
					+ String.format("$%.02f ", money) + " this week!");
		}
	}

	@Override
	public void onGetSavingError(String error) {

	}

	@Override
	public void onCreateParty(String restaurantId, String partyName) {
		CreatePartyOperation createPartyOperation = new CreatePartyOperation(application, restaurantId, partyName, this);
		createPartyOperation.execute();
	}

	@Override
	public void onGetPartyMessage(String partyId) {
		GetPartyInviteMessageOperation getPartyInviteMessageOperation =
				new GetPartyInviteMessageOperation(application, partyId, this);
		getPartyInviteMessageOperation.execute();
	}

	@Override
	public void onPostCreatePartySuccess(String success) {
		choosenIndex = 9999;
		setupData();
		activity.inviteFriendToPartySMS(success);
	}

	@Override
	public void onPostCreatePartyError(String error) {

	}

	@Override
	public void onGetPartyInviteMessageSuccess(String success) {
		activity.inviteFriendToPartySMS(success);
	}

	@Override
	public void onGetPartyInviteMessageError(String error) {

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		// The invite message is fetched only when the returned result code is 129.
		if (resultCode == 129) {
			getG5G5Message();
		}
	}

	/**
	 * The result arrives in onGetG5G5MessageSuccess or onGetG5G5MessageError; both send a referral
	 * SMS.
	 */
	public void getG5G5Message() {
		GetG5G5InviteMessageOperation getG5G5InviteMessageOperation =
				new GetG5G5InviteMessageOperation(application, this);
		getG5G5InviteMessageOperation.execute();
	}

	@Override
	public void onGetG5G5MessageSuccess(String message) {
		// The referral code is upper-cased and the server's message is appended after the fixed
		// text.
		String referral_code = application.getCurrentUser().getReferral_code();
		String messageString = "First round on me! Get the TasteBud app, and use my promo code "
				+ referral_code.toUpperCase() + " for $5.00 off your first purchase at local restaurants. " +message;
		activity.shareG5G5SMS(messageString);
	}

	@Override
	public void onGetG5G5MessageError(String error) {
		// Without a server message, a fixed text with the upper-cased referral code in quotes is
		// sent instead.
		String referral_code = application.getCurrentUser().getReferral_code();
		String message = "First round on me! Get the app getapp.example and use my promo code \""
				+ referral_code.toUpperCase() + "\" for $5.00 off your first purchase at local restaurants.";
		activity.shareG5G5SMS(message);
	}

}
