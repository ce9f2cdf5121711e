/*
 * Shows the user's linked cards in a list, with one button that starts linking another card and
 * one that opens the consent screen. Loading starts from onCreateOptionsMenu when a current user
 * exists. GetLinkedCardsOperation reports back to onGetLinkedCardsSuccess, which rebuilds the
 * adapter and toggles the empty-list text. The adapter reports edits through onDatasetChanged,
 * which fetches the whole list again. The card count from the last fetch is handed to
 * VisaExpressFragment so that it can detect a newly linked card.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.LinkedCardAdapter;
import com.lanmeno.android.asyncTasks.GetLinkedCardsOperation;
import com.lanmeno.android.pojos.LinkedCard;

import java.util.List;

public class VisaCardsFragment extends AzulFragment implements GetLinkedCardsOperation.OnGetLinkedCardsListener, LinkedCardAdapter.OnLinkedCardsChangedListener {
    ListView lv_visa_cards;
    LinkedCardAdapter adapter;
    Button bt_add_card;
    private TextView tv_no_cards;
    /**
     * Stays -1 until the first successful fetch; gotoToVisa passes it on as the baseline, and
     * since VisaExpressFragment tests size > baseline, a -1 baseline lets any list, even an empty
     * one, count as a new card.
     */
    private int numberOfCard = -1;

    @Override
    public void onDatasetChanged(int numberOfCards) {
        // The reported count is ignored; the full list is requested from the server again.
        getCards();
    }

    @Override
    public void onGetLinkedCardsSuccess(List<LinkedCard> theLinkedCards) {
        // Saved so that gotoToVisa can pass the current count along, e.g. 2 cards here means a
        // third one ends the enrollment polling.
        numberOfCard = theLinkedCards.size();
        if (numberOfCard < 1){
            tv_no_cards.setVisibility(View.VISIBLE);
        }
        else{
            tv_no_cards.setVisibility(View.GONE);
        }
        // A new adapter is built for every result, and this fragment is passed as its change
        // listener.
        adapter = new LinkedCardAdapter(application, activity, application.azulFonts.avenirMedium, theLinkedCards, VisaCardsFragment.this);
        lv_visa_cards.setAdapter(adapter);
    }

    @Override
    public void onGetLinkedCardsError(final String errorMessage) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    public static VisaCardsFragment newInstance() {
        VisaCardsFragment fragment = new VisaCardsFragment();
        return fragment;
    }


    public VisaCardsFragment(){
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.mi_main_drinks).setVisible(false);
        menu.findItem(R.id.mi_main_share).setVisible(false);
        menu.findItem(R.id.dropdown).setVisible(false);

        // Cards load here rather than in onCreateView, so they only load because onCreate calls
        // setHasOptionsMenu(true); without a current user only the no-internet message appears.
        if(application.getCurrentUser() != null){
            getCards();
        }else{
            Toast.makeText(getActivity(),activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_visa_cards, container, false);

        lv_visa_cards = (ListView) v.findViewById(R.id.lv_visa_cards);
        tv_no_cards = (TextView) v.findViewById(R.id.tv_no_cards);
        // Hidden until a fetch returns an empty list.
        tv_no_cards.setVisibility(View.GONE);
        tv_no_cards.setTypeface(application.azulFonts.avenirRegular);
        bt_add_card = (Button) v.findViewById(R.id.bt_add_card);
        bt_add_card.setTypeface(application.azulFonts.avenirMedium);
        bt_add_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                gotoToVisa();
            }
        });
        // The consent to card-linked offers (VisaLinkingFragment records it through AddVisaOperation).
        v.findViewById(R.id.bt_visa_consent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                activity.addFragment(new VisaLinkingFragment(), true);
            }
        });

        return v;
    }

    public void gotoToVisa(){
        // Always opens the enrollment screen with profileIsParent set to true.
        final VisaExpressFragment visaExpressFragment = VisaExpressFragment.newInstance(true,numberOfCard);
        activity.addFragment(visaExpressFragment, true);
    }


    public void getCards() {
        GetLinkedCardsOperation theOperation = new GetLinkedCardsOperation(application,VisaCardsFragment.this);
        theOperation.execute();
    }




    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "Payment";
    }
}
