/*
 * Loads a card-enrollment web page for the current user and polls the server until the linked-card
 * count rises above the baseline passed in. onCreateView loads the page and asks for legal text,
 * which is shown once as a popup. onResume fetches a delay; callTimer waits that long and then
 * pingCards fetches the cards, and each result either ends polling or restarts the timer. The
 * shared fields cont and count stop polling on onStop, on any error, on success, or after 4000
 * fetches. When a new card appears while the app is locked, the user is fetched. After that,
 * either a reservation is made for the focused restaurant, or an invite is created and a party
 * accepted from the stored deeplink.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.AcceptPartyOperation;
import com.lanmeno.android.asyncTasks.CreateInviteOperation;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.asyncTasks.GetPingTimeOperation;
import com.lanmeno.android.asyncTasks.GetUserOperation;
import com.lanmeno.android.asyncTasks.GetVisaInfoOperation;
import com.lanmeno.android.asyncTasks.MakeReservationOperation;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.GetDiscountTimer;
import com.lanmeno.android.util.QuickActionReserve;
import com.lanmeno.android.util.User;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisaExpressFragment extends AzulFragment implements GetPingTimeOperation.OnGetPingTimeListener, GetLinkedCardsOperation.OnGetLinkedCardsListener, GetVisaInfoOperation.OnGetVisaLegalListener, MakeReservationOperation.OnPostReserveListener, GetUserOperation.OnGetUserListener, CreateInviteOperation.OnPostCreateInviteListener, AcceptPartyOperation.OnPostAcceptPartyListener {

    /**
     * Bundle key for the profileIsParent flag, read back in onCreateView.
     */
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private boolean myProfileIsParent;
    private WebView webView;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private View v_top;
    /**
     * Created on the first callTimer call and restarted for every later poll.
     */
    private CountDownTimer countDownTimer;
    private GetDiscountTimer pingTimer;
    private MenuItem menuItem;
    private com.lanmeno.android.util.QuickActionReserve quickAction;
    public Restaurant restaurant;
    private TextView textView2;
    /**
     * Delay in seconds from the ping request, reused by each restart in onGetLinkedCardsSuccess.
     */
    private double delayTime;
    /**
     * Counts successful card fetches; polling stops when it reaches 4000.
     */
    private int count = 0;
    /**
     * Gate checked in the timer's onFinish; cleared by onStop, by errors and by success, and set
     * again in onResume.
     */
    private boolean cont = true;
    /**
     * When true, leaving this screen pops the whole back stack; otherwise only the top entry is
     * popped.
     */
    public boolean fromRegister;
    private boolean loaded = false;
    /**
     * Static, so every instance shares one baseline; the arguments bundle restores it in
     * onCreateView.
     */
    private static int numberOfCard;
    /**
     * Preference flags that each mark a one-time event as already shown.
     */
    private static final String KEY_FIRST_RESERVATION_POPUP = "com.lanmeno.1st_reservation_popup.shown";
    private static final String KEY_FIRST_SKIP = "com.lanmeno.1st_visa_skip.shown";
    private static final String KEY_FIRST_VISA_POPUP = "com.lanmeno.1st_visa_popup.shown";
    /**
     * Preference key read by getDeviceToken.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    private static final String ARG_NUMBER_OF_CARD = "numberOfCard";


    public static VisaExpressFragment newInstance(final boolean profileIsParent, int noOfCards) {
        VisaExpressFragment fragment = new VisaExpressFragment();
        Bundle args = new Bundle();
        // Stored in the static field and in the arguments bundle.
        numberOfCard = noOfCards;
        args.putInt(ARG_NUMBER_OF_CARD, noOfCards);
        args.putBoolean(ARG_PROFILE_PARENT, profileIsParent);
        fragment.setArguments(args);
        return fragment;
    }

    public VisaExpressFragment(){
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(menu.findItem(R.id.mi_main_edit) != null)
            menu.findItem(R.id.mi_main_edit).setVisible(false);
        if(menu.findItem(R.id.mi_main_drinks) != null)
            menu.findItem(R.id.mi_main_drinks).setVisible(false);
        if(menu.findItem(R.id.mi_main_share) != null)
            menu.findItem(R.id.mi_main_share).setVisible(false);
        if(menu.findItem(R.id.dropdown) != null)
            menu.findItem(R.id.dropdown).setVisible(false);
        if(menu.findItem(R.id.mi_main_skip) != null)
            menu.findItem(R.id.mi_main_skip).setVisible(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean(KEY_FIRST_SKIP, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_SKIP, true);
            editor.apply();
            application.setMessage_locked(false);
            if(menu.findItem(R.id.mi_main_skip) != null)
            menuItem = menu.findItem(R.id.mi_main_skip).setVisible(true);

            if(!AzulApp.debug){
                Map<String, String> data = new HashMap<>();
                if(application.getCurrentUser() == null){
                    data.put("User_ID", "-678");
                }else {
                    data.put("User_ID", application.getCurrentUser().getUserId() + "");
                }
                data.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Link_page_display_with_tc", data);
            }
        }else{

            if(menu.findItem(R.id.mi_main_skip) != null) {
                menuItem = menu.findItem(R.id.mi_main_skip).setVisible(true);
                menuItem.setTitle("Reload");
            }
            if(!AzulApp.debug){
                Map<String, String> data = new HashMap<>();
                if(application.getCurrentUser() == null){
                    data.put("User_ID", "-678");
                }else {
                    data.put("User_ID", application.getCurrentUser().getUserId() + "");
                }
                data.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Link_page_display_without_tc", data);
            }

        }

    }

    /**
     * Returns an empty string when the fragment has no activity or the preference was never
     * stored.
     */
    public String getDeviceToken() {
        String deviceId = "";
        if(activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            deviceId = prefs.getString(DEVICE_ID, "");
        }
        return deviceId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu selection first closes the legal-text popup.
        if (quickAction != null){
            quickAction.dismiss();
        }

        // Only the skip item is handled here, and only after menuItem was captured in
        // onCreateOptionsMenu.
        if(item.getItemId() != R.id.mi_main_skip || menuItem == null)
            return super.onOptionsItemSelected(item);

        // The two title checks are independent; the "Skip" branch runs only when a fragment
        // manager exists, but "Reload" does not depend on it.
        if(getFragmentManager() != null)
        if(menuItem.getTitle().toString().equalsIgnoreCase("Skip")){

            // Clearing the deeplink stops a later onGetUserSuccess from starting the party flow.
            DataStore.getInstance().setPartyDeeplink(null);
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // "Reload" opens the same enrollment URL in an external browser instead of the WebView.
        if(menuItem.getTitle().toString().equalsIgnoreCase("Reload")){
            String theUrl = "https://enrollment.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
            startActivity(intent);
        }

        // Returning true marks the skip item as handled.
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_express_enrollment, container, false);
        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
            // The bundle value wins; the static value is only a fallback when the key is absent.
            numberOfCard = getArguments().getInt(ARG_NUMBER_OF_CARD, numberOfCard);
        }
        loaded = true;

        // Cookies are cleared before loading, so the enrollment page starts with no earlier web
        // session.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        webView = (WebView) v.findViewById(R.id.wv_privacy_text);
        v_top = v.findViewById(R.id.v_top);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        textView2 = (TextView)v.findViewById(R.id.textView2);
        // The enrollment page needs JavaScript and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        // Kept hidden behind the progress bar until onPageFinished swaps the two.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // The page is identified only by the current user's id in the query string.
        String theUrl = "https://enrollment.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
        webView.loadUrl(theUrl);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            activity.getActionBar().setTitle("Payment");

        // Only the legal text is requested here; polling starts in onResume.
        initFragment();
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Options-menu registration happens on every start, which makes onCreateOptionsMenu run
        // and log its display event.
        setHasOptionsMenu(true);

    }

    public void initFragment() {

        checkNumberOfCard();

        getVisaLegal();
    }


    public void getVisaLegal() {
        GetVisaInfoOperation theOperation = new GetVisaInfoOperation(application,this);
        theOperation.execute();
    }

    /**
     * First step of the polling chain: the result arrives in onGetPingTimeSuccess.
     */
    public void getDelayTime() {

        GetPingTimeOperation theOperation = new GetPingTimeOperation(application,this);
        theOperation.execute();
    }

    public void checkNumberOfCard(){
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the next timer finish from polling; the running timer itself is not cancelled.
        cont = false;
        if (quickAction != null){
            quickAction.dismiss();
        }
    }

    @Override
    public String getTitle() {
        return "Payment";
    }

    @Override
    public void onGetPingTimeSuccess(double ping) {
        // Stored for restarts after each card fetch that finds no new card.
        delayTime = ping;
        callTimer(ping);
    }

    // Polls the linked cards again once the delay has elapsed, while polling is still active
    public void callTimer(double ping) {
        // The duration is fixed by the ping given on the first call; later calls restart the same
        // timer, so a different delayTime has no effect.
        if (countDownTimer == null){
            // The cast applies after multiplying: 2.7 gives 2700 ms. The
            // tick interval has no effect because onTick is empty.
            countDownTimer = new CountDownTimer((long) (ping * 1000), 1000) {
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    // Both guards are read when the timer fires, so an onStop in the meantime
                    // prevents the fetch.
                    if (count < 4000)
                        if(cont) pingCards();
                }
            };
            countDownTimer.start();
        }else{
            countDownTimer.start();
        }
    }

    public void pingCards() {
        GetLinkedCardsOperation theOperation = new GetLinkedCardsOperation(application,this);
        theOperation.execute();
    }

    /**
     * Without a delay, polling cannot be timed, so it stops and the screen is left.
     */
    @Override
    public void onGetPingTimeError(boolean error) {

        cont = false;

        if(fromRegister){
            if(getFragmentManager() != null)
            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }else{
            if(getFragmentManager() != null)
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onGetLinkedCardsSuccess(List<LinkedCard> theLinkedCards) {
        // Incremented for every successful fetch, whether or not a new card appeared.
        count++;
        // With a baseline of 2, a response holding 3 cards ends polling; a response with 2
        // restarts the timer.
        if(theLinkedCards.size() > numberOfCard){
            if(!AzulApp.debug){
                Map<String, String> data = new HashMap<>();
                if(application.getCurrentUser() == null){
                    data.put("User_ID", "-678");
                }else {
                    data.put("User_ID", application.getCurrentUser().getUserId() + "");
                }
                FlurryAgent.logEvent("Payment_link_card_success", data);
            }
            cont = false;
            // The timer exists here because in this class cards are only fetched from its
            // onFinish.
            countDownTimer.cancel();

            // A locked app continues through onGetUserSuccess into the reservation or party flow;
            // otherwise messages are unlocked and the screen is left.
            if(application.getLocked()){
                GetUserOperation getOp = new GetUserOperation(application, application.getCurrentUser().getUserId() + "",this);
                getOp.execute();
            }else{
                application.setMessage_locked(false);

                if(fromRegister){
                    if(getFragmentManager() != null)
                    getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }else{
                    if(getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                }

            }

        }else{
            // Restarts the wait with the stored delay for the next fetch.
            callTimer(delayTime);
        }

        // Checked after the branch above, so at the 4000th fetch a just-restarted timer is
        // cancelled again and the screen is left.
        if (count == 4000){

            cont = false;
            countDownTimer.cancel();

            if(getFragmentManager() != null){

                if (quickAction != null){
                    quickAction.dismiss();
                }
            if(fromRegister){
                if(getFragmentManager() != null)
                getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }else{
                if(getFragmentManager() != null)
                getFragmentManager().popBackStack();
            }

            }
         }
    }

    public void makeReservation(){
        // The target comes from the restaurant held in DataStore; nothing is sent when none is
        // held.
        restaurant = DataStore.getInstance().getFocusedRestaurant();

               if(restaurant !=null){

                   MakeReservationOperation theOperation = new MakeReservationOperation(application, restaurant.getRestaurant_id(), restaurant.getDiscount_id(), restaurant.getLivePriceQuantumId(), restaurant.getDuration()+"", application.getCurrentUser().getHas_meal_plan()+"", restaurant.getVisa_offer_id(), this);
                   theOperation.execute();

               }


    }

    @Override
    public void onGetLinkedCardsError(String errorMessage) {

        // Any fetch error ends polling and leaves the screen, like a ping error.
        cont = false;

        if(fromRegister){
            if(getFragmentManager() != null)
            getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }else{
            if(getFragmentManager() != null)
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onGetVisaLegalSuccess(String success) {
        // The legal text returned by the server becomes the popup's content.
        showPopup(success);
    }

    @Override
    public void onGetVisaLegalError(String errorMessage) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }


    public void showPopup(String success) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Shown once per install.
        if (!prefs.getBoolean(KEY_FIRST_VISA_POPUP, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_VISA_POPUP, true);
            editor.apply();


                ActionItem nextItem = new ActionItem(1, success, activity.getResources().getDrawable(R.drawable.menu_down_arrow), true,10);
                quickAction = new com.lanmeno.android.util.QuickActionReserve(activity.getApplicationContext(),1);
                quickAction.addActionItem(nextItem);
                quickAction.show(textView2);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts only when this fragment is the one shown in content_frame, and each
        // resume begins a new delay request.
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);

        // Re-enables polling that onStop or an error turned off.
        cont = true;

        if(currentFrag != null)
        if (currentFrag instanceof VisaExpressFragment) {
            getDelayTime();
        }
    }

    @Override
    public void onPostReserveSuccess(String theRsvID, boolean wasFree, String extraMessage) {
        hideProgress();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The first successful reservation shows the congratulations screen; later ones go
        // straight to the transactions screen.
        if (!prefs.getBoolean(KEY_FIRST_RESERVATION_POPUP, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_RESERVATION_POPUP, true);
            editor.apply();
            activity.congrats();
        }else{

            activity.showMyTransactionsFragment();

        }

        // A free reservation also shows the server's extra message.
        if (wasFree) {

            Toast.makeText(activity, extraMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPostReserveError(String errorMessage) {
        hideProgress();
        application.setMessage_locked(false);
        // "404" and "405" send the user to the enrollment screen, "403" means the reservation
        // limit was reached, and any other text is shown as-is; the screen is popped in every
        // case.
        if(errorMessage.equalsIgnoreCase("404") || errorMessage.equalsIgnoreCase("405")) {
            activity.showEnrollVisaFragment();
        }else if(errorMessage.equalsIgnoreCase("403")) {
            Toast.makeText(activity, "You've reached the maximum number of reservations!", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
        getFragmentManager().popBackStack();

    }

    @Override
    public void onGetUserSuccess(User user) {



        // The fetched user is not used; whether a party deeplink is stored decides between a
        // reservation and the party flow.
        PartyDeeplink partyDeeplink1 = DataStore.getInstance().getPartyDeeplink();
        if(partyDeeplink1 == null){
            makeReservation();
        }else{
            makeInviteAndAcceptParty();
        }

    }

    public void makeInviteAndAcceptParty(){
        PartyDeeplink partyDeeplink1 = DataStore.getInstance().getPartyDeeplink();
        // First of two steps: onPostCreateInviteSuccess accepts the party using the same
        // deeplink's party id.
        CreateInviteOperation theOperation = new CreateInviteOperation(application,partyDeeplink1.getP_id(),partyDeeplink1.getU_id(),this);
        theOperation.execute();
    }

    @Override
    public void onGetUserError(String errorMessage) {
        // A failed user fetch just leaves the screen.
        getFragmentManager().popBackStack();
    }



    @Override
    public void onPostAcceptPartySuccess(String success) {
        // The deeplink is cleared after the party is accepted, so it cannot be used again.
        activity.showMyTransactionsFragment();
        DataStore.getInstance().setPartyDeeplink(null);
    }

    @Override
    public void onPostAcceptPartyError(String errorMessage) {
        // Only a toast is shown; the deeplink stays stored and the screen stays open.
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onPostCreateInviteSuccess(String success) {
        // Reads the deeplink again, so it must still be stored when the invite call returns.
        PartyDeeplink partyDeeplink1 = DataStore.getInstance().getPartyDeeplink();
        AcceptPartyOperation theOperation = new AcceptPartyOperation(application,partyDeeplink1.getP_id(),this);
        theOperation.execute();
    }

    @Override
    public void onPostCreateInviteError(String errorMessage) {
        // The party is not accepted when the invite fails; only the message is shown.
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

    }
}
