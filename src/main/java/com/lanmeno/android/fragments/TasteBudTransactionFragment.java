/*
 * Shows the user's transactions in a sticky-header list, grouped into active, pending and
 * completed sections, with a running savings total that can be shared. setupData starts
 * GetMyTransactionsOperation; onGetMyTransactionsSuccess sorts the results into sections, starts
 * or stops a change-polling timer and rebuilds the adapter through setupView. While active
 * transactions exist, the ping timer sends their ids to GetChangeInTransactionsOperation, and a
 * reported change reloads everything through setupData. Savings come from GetSavingOperation for a
 * period picked in a dialog, and each result restarts a one-second timer that redraws the list.
 * Party creation, party invites and a one-time referral tutorial are started from adapter
 * callbacks and preference flags.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * Registers itself as the listener for every async operation it starts and for the adapter's party
 * actions, so all network results come back through the callback methods below.
 */
public class TasteBudTransactionFragment extends TasteBudFragment implements GetMyTransactionsOperation.OnGetMyTransationsListener, GetSavingOperation.OnGetSavingListener, TestBaseAdapter.OnCallPartyActionListener, CreatePartyOperation.OnPostCreatePartyListener, GetPartyInviteMessageOperation.OnGetPartyInviteMessageListener, SwipeRefreshLayout.OnRefreshListener, GetG5G5InviteMessageOperation.OnGetG5G5MessageListener, GetChangeInTransactionsOperation.OnGetChangeInTransactionsListener {
    /**
     * Argument key for the "direct" flag, which setUpActionBar reads to decide whether to show the
     * up arrow and home view.
     */
    private static String direct_string = "direct";
    /**
     * activeFlag, pendingFlag and completedFlag are only ever 0 or 1 (set in
     * onGetMyTransactionsSuccess) and select the branch in getItem.
     */
    private int activeFlag = 0;
    private int pendingFlag = 0;
    private int completedFlag = 0;
    /**
     * Savings period picked in the dialog: 0 all time, 1 monthly, 2 weekly, matching the order of
     * the items in showTime.
     */
    private int selectTime = 0;
    /**
     * Last savings total in dollars, set by onGetSavingSuccess and used by shareSavings.
     */
    private double savings = 0;
    /**
     * 9999 is the sentinel for "no row expanded"; it is also passed to the adapter with that
     * meaning.
     */
    private int choosenIndex = 9999;
    /**
     * Counts repeated taps on the same row so updateAdapter can alternate between expanding and
     * collapsing it.
     */
    private int counter = 0;
	/**
	 * Set by onPause/onStop and consumed by onResume, so data is reloaded once when the screen
	 * comes back.
	 */
	private boolean transactionFragmentRefresh = false;
    /**
     * Gates the ping runnable: each time the timer is restarted after a pause, its first run only
     * flips this to true, and pings start from the next run.
     */
    private boolean run = false;

    /**
     * Created lazily by turnOnTransactionPingTimer and nulled by turnOffTransactionPingTimer, so a
     * null value means polling is off.
     */
    TransactionsPingTimer transactionsPingTimer;
    /**
     * Kept so that refresh and onDestroy can cancel the running redraw countdown.
     */
    private CountDownTimer refreshTimer;

    //views
    private StickyListHeadersListView mListView;
    private ProgressBar progressBar;
    private TextView tv_no_reservations;
    private TextView tv_my_purchases_total_saved;

    private ImageButton timeBtn;
    private ImageButton shareBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout bottom_view;

    private Button bt_right;
    private ImageButton ib_left;
    private TextView tv_title;
    private View v_home;

    /**
     * pendings and completeds are built from inActiveTransactions on each load and are null until
     * the first successful load; getItem and checkPurchases index into them.
     */
    private List<InActiveTransaction> completeds;
    List<ActiveTransaction> activeTransactions;
    private List<InActiveTransaction> pendings;
    /**
     * Holds the full inactive list from the server, including entries that fall into neither
     * section, and this full list is what the adapter receives.
     */
    List<InActiveTransaction> inActiveTransactions;
    /**
     * Section sizes captured after each load; getItem uses them as offsets into the flat list
     * positions.
     */
    private int n_active;
    private int n_pending;
    private int n_completed;

    //preference keys
    private static final String KEY_FIRST_REWARD_POPUP_SWIPE = "com.lanmeno.1st_reward_popup.shown.swipe";
    private static final String KEY_SHOW_G5G5_INVITE = "com.lanmeno.1st_reserve.showG5G5";
    /**
     * Once set to true, setupView stops opening the first active row automatically.
     */
    private static final String KEY_SHOW_PARTY_MODE_INVITE = "com.lanmeno.1st_party_mode_invite.showG5G5";
    /**
     * Caches the first savings figure loaded, so onCreateView can show a value before the network
     * reply arrives.
     */
    private static final String KEY_SAVING = "com.lanmeno.get_savings.shown";
    /**
     * Preference key under which a device token string is read for analytics events.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    TestBaseAdapter mTestBaseAdapter;
    /**
     * Only the first savings result after the fragment is created is written to the KEY_SAVING
     * preference.
     */
    boolean firstload = true;

    /**
     * Stores the direct flag in the arguments so it survives fragment recreation; setUpActionBar
     * reads it back with a default of false.
     */
    public static TasteBudTransactionFragment newInstance(boolean direct) {
        TasteBudTransactionFragment transationFragment = new TasteBudTransactionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(direct_string, direct);
        transationFragment.setArguments(bundle);
        return transationFragment;
    }

    /**
     * Returns a new TransactionFragment with no arguments set.
     */
    public static TransactionFragment newInstance() {
        TransactionFragment transactionFragment = new TransactionFragment();
        return transactionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called and can hide the activity's menu items.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each item is hidden only if the host activity's menu contains it, which avoids a null
        // dereference when the menu differs.
        if (menu.findItem(R.id.mi_main_drinks) != null) {
            menu.findItem(R.id.mi_main_drinks).setVisible(false);
        }

        if (menu.findItem(R.id.mi_main_share) != null) {
            menu.findItem(R.id.mi_main_share).setVisible(false);
        }

        if (menu.findItem(R.id.dropdown) != null) {
            menu.findItem(R.id.dropdown).setVisible(false);
        }
        // Called here as well as in onResume, so the custom action bar is reapplied whenever the
        // menu is rebuilt.
        setUpActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only acts when this fragment is the one in the content frame, so a fragment hidden
        // behind another one does not reload or restyle the action bar.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment != null && currentFragment instanceof TasteBudTransactionFragment) {
            setUpActionBar();
            // The flag was set by onPause/onStop; clearing it before setupData means one reload
            // per return to the screen.
            if (transactionFragmentRefresh) {
                transactionFragmentRefresh = false;
                setupData();
            }
        }
    }

    /**
     * When a timer already exists it is only restarted; otherwise it is created with a runnable
     * whose first run after each pause only arms the run flag.
     */
    public void turnOnTransactionPingTimer() {
        if (transactionsPingTimer == null) {
            transactionsPingTimer = new TransactionsPingTimer(new Runnable() {
                @Override
                public void run() {
                    if (run)
                        pingTransation();
                    else
                        run = true;
                }
            });

            transactionsPingTimer.startUpdates();
        }
        else
            transactionsPingTimer.startUpdates();
    }

    /**
     * Splits the active transactions into party ids (for party-linked entries) and reservation ids
     * (for the rest) and sends both lists to the server; a true status in
     * onGetChangeInTransactionsSuccess reloads the whole list.
     */
    public void pingTransation()
    {
        List<String> reservationsId = new ArrayList<>();
        List<String> partiesId = new ArrayList<>();
        // activeTransactions is set to an empty list in onCreateView, so this loop never sees
        // null, only possibly an empty list.
        for (int i = 0; i < activeTransactions.size();i++)
        {
            ActiveTransaction activeTransaction = activeTransactions.get(i);
            if (activeTransaction.getParty() != null)
                partiesId.add(activeTransaction.getParty().getParty_id());
            else
                reservationsId.add(activeTransaction.getReservation_id());
        }

        GetChangeInTransactionsOperation getChangeInTransactionsOperation
                = new GetChangeInTransactionsOperation(application, this, reservationsId, partiesId);
        getChangeInTransactionsOperation.execute();
    }

    /**
     * Stopping and then nulling the timer makes the next turnOnTransactionPingTimer build a fresh
     * one.
     */
    public void turnOffTransactionPingTimer() {
        if (transactionsPingTimer != null)
        {
            transactionsPingTimer.stopUpdates();
            transactionsPingTimer = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transations, container, false);

        // The layout's list is the expandable subtype, but it is stored through the base
        // StickyListHeadersListView type.
        mListView = (ExpandableStickyListHeadersListView) v.findViewById(R.id.list);

        mListView.setOnScrollListener(new TransactionListScrollListener());
        mListView.setVerticalScrollBarEnabled(false);

        tv_no_reservations = (TextView) v.findViewById(R.id.tv_no_reservations);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // Empty lists let the ping timer and adapter run before the first server reply replaces
        // them.
        this.activeTransactions = new ArrayList<>();
        this.inActiveTransactions = new ArrayList<>();

        tv_no_reservations.setTypeface(application.azulFonts.avenirMedium);
        tv_my_purchases_total_saved = (TextView) v.findViewById(R.id.tv_my_purchases_total_saved);

        timeBtn = (ImageButton) v.findViewById(R.id.imageButton1);
        shareBtn = (ImageButton) v.findViewById(R.id.imageButton2);

        bottom_view = (LinearLayout) v.findViewById(R.id.bottom_view);
        tv_my_purchases_total_saved.setTypeface(application.azulFonts.avenirMedium);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        // The same orange is passed four times, so the spinner never changes colour.
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(255, 153, 0),Color.rgb(255, 153, 0),Color.rgb(255, 153, 0),Color.rgb(255, 153, 0));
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

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Shows the cached total until onGetSavingSuccess replaces it; 0 is shown when no value
        // was saved yet.
        float saving = sharedPreferences.getFloat(KEY_SAVING, 0);
        tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", saving) + " all time!");
        // Starts the first transaction load; the flag is cleared right after so a pause that
        // happened earlier cannot trigger a second load in onResume.
        setupData();
        transactionFragmentRefresh = false;
        // Period index 0 requests the all-time total, which matches the default selectTime of 0.
        GetSavingOperation getSavingOperation = new GetSavingOperation(application, 0, this);
        getSavingOperation.execute();
        return  v;
    }

    @Override
    public void onRefresh() {
        // setRefreshing(false) runs in refreshList right after setupData only starts the async
        // load, so the spinner stops before the data actually arrives.
        swipeRefreshLayout.setRefreshing(true);
        refreshList();
    }

    public void refreshList() {
        setupData();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onGetChangeInTransactionsSuccess(boolean status) {
        if (status)
            setupData();
    }

    @Override
    public void onGetChangeInTransactionsError(boolean status) {

    }

    /**
     * Returns an empty string when the fragment is not attached or no token was stored.
     */
    public String getDeviceToken() {
        String deviceToken = "";
        if (activity != null)
            deviceToken = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");

        return deviceToken;
    }

    void shareSavings()
    {
        // Analytics events are skipped in debug builds; "-678" is sent as the user id when nobody
        // is logged in.
        if (!application.debug) {
            Map<String, String> params = new HashMap<String, String>();
            if (application.getCurrentUser() == null) {
                params.put("User_ID", "-678");
            } else {
                params.put("User_ID", "" + application.getCurrentUser().getUserId());
            }
            params.put("device_token", getDeviceToken());

            FlurryAgent.logEvent("My_reservations_history_savings_share", params);
        }
        // Any selectTime other than 0 or 1 is shared as weekly; the amount is the last fetched
        // total, e.g. savings 12.5 with selectTime 1 gives "$12.50  this month".
        String shareSave;
        if (selectTime == 0)
            shareSave = String.format("$%.02f ", savings);
        else if (selectTime == 1)
            shareSave = String.format("$%.02f ", savings) + " this month";
        else
            shareSave = String.format("$%.02f ", savings) + " this week";

        activity.shareSave(shareSave);
    }

    /**
     * Logs the selector event, then shows the three periods; picking one stores its index in
     * selectTime and fetches the total for that period.
     */
    void showTime()
    {
        if (!application.debug) {
            Map<String, String> params = new HashMap<String, String>();
            if (application.getCurrentUser() == null) {
                params.put("User_ID", "-678");
            } else {
                params.put("User_ID", "" + application.getCurrentUser().getUserId());
            }
            params.put("device_token", getDeviceToken());

            FlurryAgent.logEvent("My_reservations_history_savings_selector", params);

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> names = new ArrayList<>();
        names.add("All Time");
        names.add("Monthly");
        names.add("Weekly");

        CharSequence[] conditionArray = names.toArray(new CharSequence[names.size()]);

        builder.setTitle("Pick a time");
        builder.setItems(conditionArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index is stored before the request so that onGetSavingSuccess labels the
                // reply with the matching period text.
                selectTime = item;
                dialog.dismiss();
                getSavings(item);
            }
        });
        builder.show();
    }

    /**
     * timeIndex follows the dialog order: 0 all time, 1 monthly, 2 weekly.
     */
    public void getSavings(int timeIndex)
    {
        GetSavingOperation getSavingOperation = new GetSavingOperation(application, timeIndex, this);
        getSavingOperation.execute();
    }

    public void refresh()
    {
        // Runs for 300,000,000 ms (about 83 hours) with a tick every second, then starts itself
        // again. Each tick redraws the list, or builds it first if no adapter exists yet. Each
        // call to refresh cancels the previous timer before starting a new one.
        if (refreshTimer != null)
            refreshTimer.cancel();
        CountDownTimer timer = new CountDownTimer(300000000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mTestBaseAdapter != null)
                    mTestBaseAdapter.notifyDataSetChanged();
                else
                    TasteBudTransactionFragment.this.setupView();
            }

            @Override
            public void onFinish() {
                refresh();
            }
        };

        // Kept in the field so the next call and onDestroy can cancel this countdown.
        refreshTimer = timer;
        timer.start();
    }

    /**
     * Reads the direct argument: a normal open shows the up arrow, a direct open hides it and the
     * home view. A new custom view is inflated on every call and replaces the previous one.
     */
    public void setUpActionBar() {

        setHasOptionsMenu(true);
        boolean mIsDirect = false;

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mIsDirect = mBundle.getBoolean(direct_string, false);
        }

        // Assumes the host activity has a support action bar; a missing one would make ab null.
        ActionBar ab = activity.getSupportActionBar();

        ab.setShowHideAnimationEnabled(false);
        ab.show();
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(10);

        if (!mIsDirect) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        else {
            ab.setDisplayHomeAsUpEnabled(false);
        }

        View mCustomView = LayoutInflater.from(this.activity).inflate(R.layout.actionbar_visa_express, null);
        ab.setBackgroundDrawable(new ColorDrawable(Color.rgb(255,153,51)));
        ab.setCustomView(mCustomView);
        ab.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) mCustomView.getParent();

        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setText("Transactions");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

        v_home = mCustomView.findViewById(R.id.v_home);

        // This second check repeats the earlier up-arrow decision and also hides v_home for direct
        // opens.
        if (!mIsDirect) //Normal transaction. Show back button
            ab.setDisplayHomeAsUpEnabled(true);
        else {
            ab.setDisplayHomeAsUpEnabled(false);
            v_home.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a new adapter over the current lists and attaches it, so any expanded row is reset.
     */
    void setupView()
    {
        choosenIndex = 9999;
        mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 9999, this);
        // The first time active transactions appear, the preference is set and the adapter is
        // rebuilt with row 0 expanded, which is the first active row because active rows come
        // first. This happens only once for as long as the preference is kept.
        if (n_active > 0)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean showPartyModeInvite = sharedPreferences.getBoolean(KEY_SHOW_PARTY_MODE_INVITE, false);
            if (!showPartyModeInvite)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(KEY_SHOW_PARTY_MODE_INVITE, true);
                editor.apply();

                choosenIndex = 0;
                mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 0, this);
            }
        }
        else {
            mTestBaseAdapter = new TestBaseAdapter(application, activity, activeTransactions, inActiveTransactions, 9999, this);
        }

        mListView.setAdapter(mTestBaseAdapter);
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                showHeaderTip(headerId);
            }
        });
        // choosenIndex is updated after updateAdapter, so updateAdapter compares the tapped
        // position with the previously tapped one.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                getItem(position);
                updateAdapter(position);
                choosenIndex = position;
                expandView(view);
            }
        });
    }

    /**
     * Tapping a new row expands it and resets counter; further taps on the same row alternate.
     * Trace: tap 3 from 9999 gives counter 0 and row 3 expanded; tap 3 again gives counter 1 (odd)
     * and collapse to 9999; a third tap gives counter 2 and row 3 expanded again.
     */
    void updateAdapter(int item)
    {
        if (item == choosenIndex)
        {
            counter++;
            if (counter % 2 == 0)
                mTestBaseAdapter.setChosedIndex(item);
            else
                mTestBaseAdapter.setChosedIndex(9999);
        }
        else {
            counter = 0;
            mTestBaseAdapter.setChosedIndex(item);
        }
        mTestBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Header ids 1, 2 and 3 are the Active, Pending and Completed sections; any other id shows a
     * toast with an empty text.
     */
    void showHeaderTip(long headerId){
        String msg = "";
        if (headerId == 1) {
            msg = "All your valid and non-expired locked discounts will appear under the \"Active\" section.";
        }
        else if (headerId == 2) {
            msg = "The Pending section shows transactions that are still being processed by merchants, even if users may have already completed the card swipes. Locked offers that have expired without a card swipe will also reside under Pending for a period of 24 hours before officially being removed.";
        }
        else if (headerId == 3) {
            msg = "Completed items are offers which have been processed by merchants and whose discounts have been refunded by TasteBud. Keep in mind it will take an additional 4-6 days from when TasteBud issues you the refund to your card issuer processing it to show up on your statement.";
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

    }

    void expandView(View view){

    }

    /**
     * Only starts the request; the lists and views are updated later in
     * onGetMyTransactionsSuccess.
     */
    void setupData() {
        GetMyTransactionsOperation getUserMessagesOperation = new GetMyTransactionsOperation(this.application, this);
        getUserMessagesOperation.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops polling so the timer cannot call into a detached fragment.
        turnOffTransactionPingTimer();
    }

    @Override
    public void onDestroy() {
        // Cancels the redraw countdown, which would otherwise call notifyDataSetChanged on this
        // fragment every second for hours after it is destroyed.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (mTestBaseAdapter != null) {
            mTestBaseAdapter.stopRefresh();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same handling as in onPause: marks the data for reload on return, resets the ping gate
        // and stops polling while not visible.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment != null && currentFragment instanceof TasteBudTransactionFragment) {
			transactionFragmentRefresh = true;
            run = false;
            turnOffTransactionPingTimer();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment != null && currentFragment instanceof TasteBudTransactionFragment) {
			transactionFragmentRefresh = true;
            run = false;
            turnOffTransactionPingTimer();
        }
    }

    /**
     * Counts completed entries of type Purchase and stores the count on the application and in
     * preferences. Because party purchases go to pendings, this equals the num passed to DataStore
     * in onGetMyTransactionsSuccess.
     */
    public void checkPurchases(){
        int numofPur = 0;
        // completeds must already be built, so this is only called after the lists are filled in
        // onGetMyTransactionsSuccess.
        for (int i = 0; i < completeds.size(); i++) {
            InActiveTransaction inActiveTransaction = completeds.get(i);
            if (inActiveTransaction.getType().equalsIgnoreCase("Purchase")) {
                numofPur++;
            }
        }
        application.setPurchases(numofPur);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("purchases", numofPur);
        editor.apply();

    }

    /**
     * Runs at most once while the preference is kept: it marks the invite as shown, queues a
     * message in DataStore and opens the tutorial screen with request code 129.
     */
    public void showG5G5Message() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showG5G5 = sharedPreferences.getBoolean(KEY_SHOW_G5G5_INVITE, false);
        if (!showG5G5) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SHOW_G5G5_INVITE, true);
            editor.apply();

            Message message = new Message("Start Earning!", "Give $5, Get $5!","Refer a friend to TasteBud, and you each get $5 when your friend buys!", 9);
            DataStore.getInstance().addFocusedMessage(message,false);
            message = DataStore.getInstance().getFocusedMessage();
            // The tutorial opens only if DataStore returns a focused message after the add.
            if (message != null) {
                Intent intent = new Intent(activity, G5G5TutorialActivity.class);
                intent.putExtra("string", getActivity().getResources().getString(R.string.tutorial_text_3));
                intent.putExtra("position", 80);
                intent.putExtra("array", new float[]{1f, 55f, 20f, 120f, 3f});
                intent.putExtra("prompt", "Tap Anywhere to Continue");
                application.refesh = false;
                startActivityForResult(intent, 129);
                activity.overridePendingTransition(R.anim.fade_in_delayed, R.anim.tutorial_fade_out);
            }
        }
    }


    @Override
    public String getTitle() {
        return "My Transactions";
    }

    /**
     * Sorting rules: a Purchase linked to a party is pending; an unlinked Purchase is completed if
     * processed or if refund was both requested and issued, and pending if refund was requested
     * but not issued. A Referral is completed only when the referrer flag is 1, and any other type
     * is completed. Entries matching none of these appear in neither section.
     */
    @Override
    public void onGetMyTransactionsSuccess(List<ActiveTransaction> activeTransactions, List<InActiveTransaction> inActiveTransactions) {
        this.activeTransactions = activeTransactions;
        this.inActiveTransactions = inActiveTransactions;
        pendings = new ArrayList<>();
        completeds = new ArrayList<>();

        // The three flags record which sections are non-empty; together they pick the branch in
        // getItem.
        activeFlag = (activeTransactions.size() > 0) ?  1 : 0;

        int num = 0;
        for (int i = 0; i < inActiveTransactions.size(); i++)
        {
            InActiveTransaction inActiveTransaction = inActiveTransactions.get(i);
            if (inActiveTransaction.getType().equalsIgnoreCase("Purchase"))
            {
                if (inActiveTransaction.getParty() != null)
                {
                    pendings.add(inActiveTransaction);
                }
                else {
                    if (inActiveTransaction.getProcessed() == 1) {
                        num++;
                        completeds.add(inActiveTransaction);
                    }
                    else if (inActiveTransaction.getRefund_requested() == 1 && inActiveTransaction.getRefund_issued() == 1) {
                        completeds.add(inActiveTransaction);
                        num++;
                    }
                    else if (inActiveTransaction.getRefund_requested() == 1 && inActiveTransaction.getRefund_issued() == 0){
                        pendings.add(inActiveTransaction);
                    }

                }
            }
            else if (inActiveTransaction.getType().equalsIgnoreCase("Referral"))
            {
                if (inActiveTransaction.getReferrer() == 1)
                    completeds.add(inActiveTransaction);
            }
            else {
                completeds.add(inActiveTransaction);
            }
        }

        // num counts only completed purchases without a party; checkPurchases arrives at the same
        // count from completeds.
        DataStore.getInstance().setNumberOfPurchases(num);

        pendingFlag = (pendings.size() > 0) ?  1 : 0;
        completedFlag = (completeds.size() > 0) ? 1 : 0;
        //Count the completed purchases and save the total
        checkPurchases();
        progressBar.setVisibility(View.GONE);

        // The empty message shows only when all three sections are empty.
        if ((activeFlag + pendingFlag + completedFlag) == 0)
            tv_no_reservations.setVisibility(View.VISIBLE);
        else
            tv_no_reservations.setVisibility(View.GONE);

        n_active = activeTransactions.size();
        n_pending = pendings.size();
        n_completed = completeds.size();

        // Polling runs only while there is at least one active transaction to check for changes.
        if (n_active > 0)
            turnOnTransactionPingTimer();
        else {
            turnOffTransactionPingTimer();
        }

        setupView();

        checkReward();
    }

    /**
     * Walks through purchases in order: the first one with exactly 5 punches used writes true and
     * stops, and every purchase before it writes false. The flag ends true if any purchase has 5
     * punches, false if there are purchases but none with 5, and unchanged if there are no
     * purchases.
     */
    public void checkReward() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int i = 0; i < inActiveTransactions.size(); i++)
        {
            InActiveTransaction inActiveTransaction = inActiveTransactions.get(i);
            if (inActiveTransaction.getType().equalsIgnoreCase("Purchase"))
            {
                if (inActiveTransaction.getNum_punches_used() == 5)
                {
                    editor.putBoolean(KEY_FIRST_REWARD_POPUP_SWIPE, true);
                    editor.apply();
                    return;
                }
                else
                {
                    editor.putBoolean(KEY_FIRST_REWARD_POPUP_SWIPE, false);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onGetMyTransactionsError(String error) {
    }

    /**
     * Maps a flat list position onto the sections in the order active, pending, completed. Example
     * with 2 active, 3 pending, 4 completed: position 4 is pendings.get(2) and position 6 is
     * completeds.get(1). It returns null when all sections are empty.
     */
    public Object getItem(int position) {
        Object item = null;
        if (activeFlag == 0 && pendingFlag == 0 && completedFlag == 0)
            return null;

        if (activeFlag == 0 && pendingFlag == 0 && completedFlag > 0)
            return completeds.get(position);

        if (activeFlag == 0 && pendingFlag > 0 && completedFlag == 0)
            return pendings.get(position);

        // With no active section, pending rows start at 0 and completed rows start after
        // n_pending.
        if (activeFlag == 0 && pendingFlag > 0 && completedFlag > 0)
            return (position < n_pending) ? pendings.get(position) : completeds.get(position - n_pending);

        if (activeFlag > 0 && pendingFlag == 0 && completedFlag == 0)
            return activeTransactions.get(position);

        if (activeFlag > 0 && pendingFlag == 0 && completedFlag > 0)
            return (position < n_active) ? activeTransactions.get(position) : completeds.get(position - n_active);

        if (activeFlag > 0 && pendingFlag > 0 && completedFlag == 0)
            return (position < n_active) ? activeTransactions.get(position) : pendings.get(position - n_active);

        if (activeFlag > 0 && pendingFlag > 0 && completedFlag > 0)
            return (position < n_active) ? activeTransactions.get(position) :
                    ((position < n_active + n_pending) ? pendings.get(position - n_active) : completeds.get(position - n_active - n_pending));

        return  item;
    }

    @Override
    public void onGetSavingSuccess(List<Reservation> reservations, List<Transaction> transactions, int totalSavings) {
        float savings = (float) totalSavings / 100;
        this.savings = savings;
        refresh();
        // Only the first reply is cached; it is normally the all-time figure requested in
        // onCreateView, since later requests come from the period dialog.
        if (firstload) {
            firstload = false;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat(KEY_SAVING, savings);
            editor.apply();
        }

        // The label follows the current selectTime, so a reply is worded for whichever period is
        // selected when it arrives.
        if (selectTime == 0)
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", savings) + " all time!");
        else if (selectTime == 1)
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", savings) + " this month!");
        else if (selectTime == 2)
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", savings) + " this week!");
    }

    @Override
    public void onGetSavingError(String error) {

    }

    /**
     * Called by the adapter; a successful creation lands in onPostCreatePartySuccess.
     */
    @Override
    public void onCreateParty(String reservetionId, String partyName) {
        CreatePartyOperation createPartyOperation = new CreatePartyOperation(application, reservetionId, partyName, this);
        createPartyOperation.execute();
    }

    @Override
    public void onGetPartyMessage(String partyId) {
        GetPartyInviteMessageOperation getPartyInviteMessageOperation = new GetPartyInviteMessageOperation(application, partyId, this);
        getPartyInviteMessageOperation.execute();
    }

    @Override
    public void onPostCreatePartySuccess(String message) {
        // Clears the expanded row and reloads so the new party appears, then hands the returned
        // message to the activity for the SMS invite.
        choosenIndex = 9999;
        setupData();
        activity.inviteFriendToPartySMS(message);
    }

    @Override
    public void onPostCreatePartyError(String error) {

    }

    @Override
    public void onGetPartyInviteMessageSuccess(String message) {
        // Sends the party invite text fetched for an existing party through the activity's SMS
        // share.
        activity.inviteFriendToPartySMS(message);
    }

    @Override
    public void onGetPartyInviteMessageError(String error) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 129 starts the referral message request; any other result is
        // ignored.
        if (resultCode == 129) {
            getG5G5Message();
        }

    }

    public void getG5G5Message() {
        GetG5G5InviteMessageOperation getG5G5InviteMessageOperation = new GetG5G5InviteMessageOperation(application, this);
        getG5G5InviteMessageOperation.execute();
    }

    /**
     * Requires a logged-in user with a referral code; the code is upper-cased and put before the
     * server's message.
     */
    @Override
    public void onGetG5G5MessageSuccess(String message) {
        String referralCode = application.getCurrentUser().getReferral_code();
        String code = referralCode.toUpperCase();
        message = "First round on me! Get the TasteBud app, and use my promo code " + code + " for $5.00 off your first purchase at local restaurants. " + message;
        activity.shareG5G5SMS(message);
    }

    /**
     * On failure the invite is still shared, using fixed text and the referral code without a
     * server message; this also needs a logged-in user.
     */
    @Override
    public void onGetG5G5MessageError(String error) {
        String referralCode = application.getCurrentUser().getReferral_code();
        error = "First round on me! Get the app getapp.example and use my promo code \"" + referralCode.toUpperCase() + "\" for $5.00 off your first purchase at local restaurants.";
        activity.shareG5G5SMS(error);
    }

    /**
     * Attached to the list in onCreateView; both callbacks are empty, so scrolling has no effect
     * here.
     */
    class TransactionListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    }
}
