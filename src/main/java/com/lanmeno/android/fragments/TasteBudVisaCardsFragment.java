/*
 * Lists the user's linked payment cards and offers a button to add one. Cards are fetched with
 * GetLinkedCardsOperation when the options menu is created, if a user is signed in, and again
 * whenever the adapter reports a change. Each successful fetch builds a new
 * TasteBudLinkedCardAdapter with this fragment as its change listener, so edits in the list lead
 * back to a fresh fetch. The last card count is kept and passed on when the add button opens the
 * card entry screen.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.LinkedCardAdapter;
import com.lanmeno.android.adapters.TasteBudLinkedCardAdapter;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.pojos.LinkedCard;

import java.util.List;

public class TasteBudVisaCardsFragment extends TasteBudFragment implements GetLinkedCardsOperation.OnGetLinkedCardsListener, LinkedCardAdapter.OnLinkedCardsChangedListener{

    ListView lv_visa_cards;
    TasteBudLinkedCardAdapter adapter;
    Button bt_add_card;
    private ImageButton ib_left;
    private Button bt_right;
    private TextView tv_title, tv_no_cards;
    private View v_home;
    /**
     * Stays -1 until the first fetch succeeds, so the add screen receives -1 if it is opened
     * before the cards load.
     */
    private int numberOfCard = -1;

    /**
     * The count passed in is ignored; the list is always refetched and rebuilt from the server
     * result.
     */
    @Override
    public void onDatasetChanged(int numberOfCards) {
        getCards();
    }

    @Override
    public void onGetLinkedCardsSuccess(List<LinkedCard> linkedCards) {
        numberOfCard = linkedCards.size();

        // An empty list shows the "no cards" text; one or more cards hide it.
        if(numberOfCard < 1)
            tv_no_cards.setVisibility(View.VISIBLE);
        else
            tv_no_cards.setVisibility(View.GONE);

        // Passing this as listener closes the loop: a change in the adapter calls
        // onDatasetChanged, which fetches again and replaces this adapter.
        adapter = new TasteBudLinkedCardAdapter(application, activity, application.azulFonts.avenirMedium, linkedCards, this);
        lv_visa_cards.setAdapter(adapter);
    }

    @Override
    public void onGetLinkedCardsError(String error){
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch(menuItem.getItemId()){
            // Up pops only the top back stack entry, unlike onPause, which clears them all.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public static TasteBudVisaCardsFragment newInstance(){
        TasteBudVisaCardsFragment f = new TasteBudVisaCardsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // or else onCreateOptionsMenu will not be called!

    }


    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With no current user nothing is fetched and a no-internet message is shown, so the list
        // stays empty and numberOfCard stays -1.
        if (application.getCurrentUser() != null){
            getCards();
        } else {
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
        }

        setUpActionBar();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_visa_cards, container, false);
        lv_visa_cards = (ListView) v.findViewById(R.id.lv_visa_cards);

        tv_no_cards = (TextView) v.findViewById(R.id.tv_no_cards);
        // Hidden until a fetch result says whether any cards exist.
        tv_no_cards.setVisibility(View.GONE);
        tv_no_cards.setTypeface(application.azulFonts.avenirRegular);

        bt_add_card = (Button) v.findViewById(R.id.bt_add_card);
        bt_add_card.setTypeface(application.azulFonts.avenirMedium);
        bt_add_card.setTransformationMethod(null);
        bt_add_card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoToVisa();
            }
        });

        return v;
    }

    public void setUpActionBar(){
        ActionBar actionBar = activity.getSupportActionBar();
        // Turning off the animation makes show() take effect at once.
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.show();
        actionBar.setElevation(10.0f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(activity);
        View mCustomView = inflator.inflate(R.layout.actionbar_visa_express, null);

        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        Toolbar parent =(Toolbar) mCustomView.getParent();


        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("Payment");
        tv_title.setTypeface(application.azulFonts.avenirMedium);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The whole back stack is cleared only when this fragment is still the one in
        // content_frame.
        Fragment currFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if(currFrag instanceof TasteBudVisaCardsFragment && getFragmentManager() != null){
            getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    public void gotoToVisa(){
        // Passes false and the last known card count, -1 if no fetch has succeeded yet.
        activity.showVisaExpressFragment(false, numberOfCard);
    }

    public void getCards(){
        // A new operation object is made per call; the result arrives through
        // onGetLinkedCardsSuccess or onGetLinkedCardsError.
        GetLinkedCardsOperation getLinkedCards = new GetLinkedCardsOperation(application, this);
        getLinkedCards.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "Payment";
    }
}
