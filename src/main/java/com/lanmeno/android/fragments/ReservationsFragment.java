/*
 * Shows the user's reservations and past transactions in two tabs that share one list view.
 * Background operations fetch each set, and their callbacks rebuild the list adapter. Tab 0 loads
 * reservations; tab 1 loads transactions plus a savings total in cents, shown in a bottom bar, and
 * a dialog lets the user refetch that total for all time, this month or this week. Each callback
 * checks selectedTab and drops results for a tab no longer shown. A repeating CountDownTimer
 * redraws the list every second while the fragment is started, and a one-time hint popup is
 * anchored to the first reservation row after layout.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.ReservationsPageAdapter;
import com.lanmeno.android.adapters.ReserveAndTransactionAdapter;
import com.lanmeno.android.asyncTasks.GetReservationsOperation;
import com.lanmeno.android.asyncTasks.GetSavingOperation;
import com.lanmeno.android.asyncTasks.GetTransactionsOperation;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.QuickAction;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReservationsFragment extends AzulFragment implements GetReservationsOperation.OnGetReservationsListener, GetTransactionsOperation.OnGetTransactionsListener,GetSavingOperation.OnGetSavingListener
{

    private static final String TAG = ReservationsFragment.class.getSimpleName();
    /**
     * Preference flag; once it is true, showPopup returns at once, so the hint appears a single
     * time per install.
     */
    private static final String KEY_FIRST_RESERVATION_POPUP = "com.lanmeno.1st_reservation_popup.shown";
    /**
     * Key under which getDeviceToken reads the device id from the default shared preferences; a
     * missing key yields an empty string.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    private ListView  purchaseList;
    private ReserveAndTransactionAdapter adapter;
    /**
     * Replaced by every success callback; showDeal indexes into this list and showReceipt indexes
     * into transactionList, so both must match the adapter currently set.
     */
    private List<Reservation> reservationList;
    private List<Transaction> transactionList;
    private TabPageIndicator tabs;
    private ViewPager dealsPager;
    private ReservationsPageAdapter dealsAdapter;
    public TextView tv_no_reservations;
    /**
     * Index of the tab shown, updated in onPageSelected; it starts at 0, so at startup reservation
     * results are accepted and transaction or saving results are dropped.
     */
    public  int selectedTab;
    public  int numberOfReservation = 0;
    private LinearLayout bottom_view;
    private TextView tv_my_purchases_total_saved;
    private ImageButton timeBtn;
    private ImageButton shareBtn;
    /**
     * Savings period chosen in the dialog: 0 all time, 1 monthly, 2 weekly, matching the item
     * order in showTime; getTransactions resets it to 0.
     */
    private int selectTime = 0;
    /**
     * Last savings total in dollars, derived from the cents sum in the transaction and saving
     * callbacks and reused by shareSavings.
     */
    private double savings = 0;
    /**
     * Only one timer is kept; refresh cancels the old one before starting another, and onStop
     * cancels it.
     */
    private CountDownTimer refreshTimer;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // These menu items are hidden while this screen is shown.
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        menu.findItem(R.id.dropdown).setVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_my_reservations_layout, container, false);

        purchaseList = (ListView )view.findViewById(R.id.listView);
        tabs = (TabPageIndicator)view.findViewById(R.id.tpi_reservation_tabs);
        dealsPager = (ViewPager)view.findViewById(R.id.vp_reservation_feed);
        tv_no_reservations = (TextView)view.findViewById(R.id.tv_no_reservations);
        tv_my_purchases_total_saved = (TextView)view.findViewById(R.id.tv_my_purchases_total_saved);
        timeBtn = (ImageButton)view.findViewById(R.id.imageButton1);
        shareBtn = (ImageButton)view.findViewById(R.id.imageButton2);
        bottom_view = (LinearLayout)view.findViewById(R.id.bottom_view);
        // Placeholder text and savings bar stay hidden until a fetch result decides whether they
        // are needed.
        tv_no_reservations.setVisibility(View.GONE);
        tv_no_reservations.setTypeface(application.azulFonts.avenirRegular);
        tv_my_purchases_total_saved.setTypeface(application.azulFonts.avenirRegular);
        bottom_view.setVisibility(View.GONE);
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

        // The reservations fetch starts here because tab 0 is the default; setupView must run
        // before setCurrentItem so the indicator already has its pager.
        setHasOptionsMenu(true);
        GetReservationsOperation getOp = new GetReservationsOperation(application, this);
        getOp.execute();
        setupView();
        tabs.setCurrentItem(0);
        return view;
    }

    /**
     * Builds share text from the last savings value and the chosen period; e.g. savings 12.5 with
     * selectTime 1 gives "$12.50  this month", with a double space because the format already ends
     * in a space.
     */
    void shareSavings(){
      if (!AzulApp.debug){
            // create a hash Map
            Map<String, String> flurryParams = new HashMap<String, String>();
            // With no signed-in user the analytics user id is sent as the placeholder "-678".
            if (application.getCurrentUser()  == null)
                flurryParams.put("User_ID", "-678");
            else
                flurryParams.put("User_ID", ""+application.getCurrentUser().getUserId());
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("My_reservations_history_savings_share", flurryParams);
       }

        String txt = "";
        // Any selectTime other than 0 or 1 is labelled as weekly.
        if(selectTime ==  0){
            txt = String.format("$%.02f ", savings);
        }else if(selectTime ==  1){
            txt = String.format("$%.02f ", savings)+ " this month";
        }else{
            txt = String.format("$%.02f ", savings)+ " this week";
         }

        activity.shareSave(txt);

    }

    /**
     * Logs the selector event, then opens a list dialog whose item index becomes selectTime and is
     * passed to getSavings.
     */
    void showTime()
    {
        if (!AzulApp.debug){
            // create a hash Map
            Map<String, String> flurryParams = new HashMap<String, String>();
            if (application.getCurrentUser()  == null)
                flurryParams.put("User_ID", "-678");
            else
                flurryParams.put("User_ID", ""+application.getCurrentUser().getUserId());
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("My_reservations_history_savings_selector", flurryParams);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> times = new ArrayList<String>();
        times.add("All Time");
        times.add("Monthly");
        times.add("Weekly");
        // setItems takes a CharSequence array, so the list is converted first.
        final CharSequence[] cs = times.toArray(new CharSequence[times.size()]);

        builder.setTitle("Pick a time");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The ’which’ argument contains the index position
                // of the selected item
                selectTime = which;
                dialog.dismiss();
                // selectTime is stored before the fetch so onGetSavingSuccess labels the returned
                // total with the chosen period.
                getSavings(which);
            }
        });
        builder.show();


    }

    /**
     * The period index goes to GetSavingOperation; the answer comes back through
     * onGetSavingSuccess or onGetSavingError.
     */
    public void getSavings(int which)
    {
        GetSavingOperation getSavingOperation = new GetSavingOperation(application, which, this);
        getSavingOperation.execute();
    }

    public void setupView()
    {
        dealsAdapter = new ReservationsPageAdapter(activity);

        dealsPager.setAdapter(dealsAdapter);
        // Keeps up to four pages on each side of the current one alive rather than rebuilding them
        // on swipe.
        dealsPager.setOffscreenPageLimit(4);

        tabs.setViewPager(dealsPager);
        dealsPager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Position 1 is the history tab and loads transactions; every other position
                // reloads reservations and hides the savings bar.
                if (position == 1) {
                    if (!AzulApp.debug){
                        // create a hash Map
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        if (application.getCurrentUser()  == null)
                            flurryParams.put("User_ID", "-678");
                        else
                            flurryParams.put("User_ID", ""+application.getCurrentUser().getUserId());
                        flurryParams.put("device_token", getDeviceToken());
                        FlurryAgent.logEvent("My_reservations_history", flurryParams);
                    }

                    tv_no_reservations.setVisibility(View.GONE);
                    getTransactions();

                } else {
                    getReservations();
                    bottom_view.setVisibility(View.GONE);
                }


                // The pager adapter and indicator are updated after the fetch starts, and
                // selectedTab is set last; results are checked against this value.
                dealsAdapter.changePageTo(position);
                tabs.notifyDataSetChanged();
                selectedTab = position;

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    /**
     * Returns an empty string when the fragment has no activity or no id has been saved.
     */
    public String getDeviceToken(){
        String deviceID = "";
        if(activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            deviceID = preferences.getString(DEVICE_ID, "");
        }
        return deviceID ;
    }

    void getTransactions()
    {
        // The period resets to all time whenever the history tab is reopened, so the total label
        // starts as "all time".
        selectTime = 0;
        bottom_view.setVisibility(View.GONE);
        GetTransactionsOperation getOp = new GetTransactionsOperation(application, this);
        getOp.execute();
    }
    void getReservations()
    {
        GetReservationsOperation getOp = new GetReservationsOperation(application, this);
        getOp.execute();
    }

    @Override
    public void onStart() {

        super.onStart();
        // adapter is null until the first success callback, so the timer is restarted only once
        // there is a list to redraw.
        if (adapter != null) refresh();
    }

    @Override
    public void onStop() {

        // Stops the per-second redraws while the fragment is not started.
        if (refreshTimer != null) refreshTimer.cancel();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return "My Discounts";
    }

    @Override
    public void onGetReservationsSuccess(List<Reservation> rl, List<Transaction> tl)
    {
        // A reservations result that arrives after the user moved to the history tab is ignored so
        // it does not replace the transaction list.
        if (selectedTab == 1) return;
        reservationList = new ArrayList<Reservation>();
        transactionList = new ArrayList<Transaction>();


        reservationList = rl;
        transactionList = tl;
        // A new adapter is built for every result rather than updating the old one, then the
        // redraw timer is restarted for it.
        adapter = new ReserveAndTransactionAdapter(activity, rl, tl, application.azulFonts.avenirMedium);

        purchaseList.setAdapter(adapter);
        refresh();
        // One-shot listener: it removes itself on the first layout and then calls showPopup, so
        // list rows exist when the popup looks for row 0.
        purchaseList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                purchaseList.removeOnLayoutChangeListener(this);  //get rid of the listener
                showPopup();                                      //call back
            }
        });

        numberOfReservation = rl.size();

        // An empty reservation list shows the "no reservations" text instead.
        if(rl.size() == 0)
        {
            tv_no_reservations.setVisibility(View.VISIBLE);
        }else{
            tv_no_reservations.setVisibility(View.GONE);
        }


        // On this tab a row click opens the deal; the history callbacks swap this for showReceipt.
        purchaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showDeal(position);

            }
        });


    }

    /**
     * Positions at or beyond the reservation count are ignored, and expired reservations do
     * nothing. Otherwise the restaurant is looked up by id in the DataStore "Restaurants"
     * collection, given the reservation's discount, stored as the focused restaurant, and the info
     * screen is opened.
     */
    public void showDeal(int position)
    {

        if(position <  reservationList.size() ){

            Reservation rf = reservationList.get(position);
            if(!rf.getExpired()){
                Restaurants temp  = DataStore.getInstance().getRestaurants("Restaurants");
                Restaurant currentRestaurant = temp.getRestaurant(rf.getRestaurant_id());
                currentRestaurant.setDiscount(rf.getDiscount_percent());
                DataStore.getInstance().addFocusedRestaurant(currentRestaurant, false);
                activity.showMoreInfoFragment();

            }

        }

    }

    /**
     * Only transactions whose settled value is 1 open a receipt; the id is stored as a string
     * along with the transaction itself before the screen changes.
     */
    public void showReceipt(int position)
    {
        Transaction purchase =  transactionList.get(position);
        if (purchase.getSettled() ==1){
            DataStore.getInstance().addFocusPurchaseId(""+purchase.getId());
            DataStore.getInstance().addFocusedTransaction(purchase,true);
            activity.showReceiptFragment();

        }
    }

    /**
     * Redraws the list once per 1000 ms tick so rows can show changing times; the timer runs for
     * 300000000 ms (about 83.3 hours) and then calls refresh again, so it repeats until cancelled.
     */
    public void refresh()
    {
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new CountDownTimer(300000000L, 1000L)
        {

            public void onTick(long millisUntilFinished)
            {
                adapter.notifyDataSetChanged();
            }

            public void onFinish()
            {
                refresh();
            }

        };
        refreshTimer.start();
    }

    @Override
    public void onGetReservationsError(String error)
    {
        // On a failed fetch the placeholder text is shown; the list keeps whatever adapter it had.
        tv_no_reservations.setVisibility(View.VISIBLE);

    }

    @Override
    public void onGetTransactionsSuccess(List<Reservation> rl, List<Transaction> tl, int sum)
    {
        // Transaction results are dropped unless the history tab is still selected.
        if (selectedTab != 1) return;
        for(int i =0; i < tl.size(); i++){
            Transaction tx = tl.get(i);

        }
        bottom_view.setVisibility(View.VISIBLE);
        reservationList = new ArrayList<Reservation>();
        transactionList = new ArrayList<Transaction>();


        reservationList = rl;
        transactionList = tl;
        adapter = new ReserveAndTransactionAdapter(activity, rl, tl, application.azulFonts.avenirMedium);

        purchaseList.setAdapter(adapter);

        // sum is in cents; e.g. 1234 becomes 12.34 and is shown as "You saved $12.34  all time!"
        // when selectTime is 0.
        double val = new Double(sum);
        val  = (double)val/100;
        savings = val;

        refresh();

        // The label follows selectTime; a value outside 0 to 2 would leave the old text in place.
        if(selectTime ==  0){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " all time!");
        }else if(selectTime ==  1){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " this month!");
        }else if(selectTime ==  2){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " this week!");
        }

        // On the history tab a row click opens the receipt instead of the deal.
        purchaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showReceipt(position);
            }
        });
    }

    @Override
    public void onGetTransactionsError(String error)
    {
        // The savings bar is hidden so no stale total stays on screen after a failed load.
        bottom_view.setVisibility(View.GONE);
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetSavingSuccess(List<Reservation> rl, List<Transaction> tl, int sum)
    {
        // Same steps as onGetTransactionsSuccess, but the total covers the period picked in the
        // dialog, which selectTime already holds.
        if (selectedTab != 1) return;
        for(int i =0; i < tl.size(); i++){
            Transaction tx = tl.get(i);

        }
        bottom_view.setVisibility(View.VISIBLE);
        reservationList = new ArrayList<Reservation>();
        transactionList = new ArrayList<Transaction>();


        reservationList = rl;
        transactionList = tl;
        adapter = new ReserveAndTransactionAdapter(activity, rl, tl, application.azulFonts.avenirMedium);

        purchaseList.setAdapter(adapter);

        double val = new Double(sum);
        val  = (double)val/100;

        savings = val;
        refresh();

        if(selectTime ==  0){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " all time!");
        }else if(selectTime ==  1){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " this month!");
        }else if(selectTime ==  2){
            tv_my_purchases_total_saved.setText("You saved " + String.format("$%.02f ", val)+ " this week!");
        }

        purchaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showReceipt(position);
            }
        });
    }
    @Override
    public void onGetSavingError(String error){

        // Only a toast is shown; the list, the bar and the last total stay as they were.
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }
    public void showPopup()
    {

        /* this is to show them once :*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is written only once the anchor row is found. If row 0 is off screen, the
        // popup is skipped and offered again on a later result.
        if (sharedPreferences.getBoolean(KEY_FIRST_RESERVATION_POPUP, false))
        {
            /* they've already seen it, don't show this again */
            return;
        }

        final int wantedPosition = 0; // Whatever position you're looking for
        // Header rows are subtracted so firstPosition counts adapter rows, matching
        // wantedPosition.
        int firstPosition = purchaseList.getFirstVisiblePosition() - purchaseList.getHeaderViewsCount(); // This is the same as child #0
        int wantedChild = wantedPosition - firstPosition;
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild < 0 || wantedChild >= purchaseList.getChildCount()) {
            // the wanted row is not on screen, so there is nothing to anchor the popup to
        } else {
            View wantedView = purchaseList.getChildAt(wantedChild);
            // The popup is anchored to the timer view inside that row.
            TextView tv_timer = (TextView)wantedView.findViewById(R.id.tv_timer);
            ActionItem nextItem 	= new ActionItem(1, "Reservations are valid for 60 minutes. Swipe your linked card at the restaurant to redeem the discount!", getResources().getDrawable(R.drawable.menu_down_arrow), true, 16);

            final QuickAction mQuickAction 	= new QuickAction(activity.getApplicationContext(), 1);
            mQuickAction.addActionItem(nextItem);
            // The flag is saved before the popup is shown; apply writes it in the background
            // without blocking the UI thread.
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean(KEY_FIRST_RESERVATION_POPUP, true);
            sharedPreferencesEditor.apply();
            mQuickAction.show(tv_timer);


        }
    }

}
