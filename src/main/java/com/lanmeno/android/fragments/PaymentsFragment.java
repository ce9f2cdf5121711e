package com.lanmeno.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.PaymentsAdapter;

/**
 * Lists the signed-in user's saved payment cards with an "Add New Card" row at the end. Adding,
 * deleting and choosing the default card all happen inside PaymentsAdapter.
 */
public class PaymentsFragment extends AzulFragment {
    ListView lv_payments;
    PaymentsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // PurchaseFragment stays added underneath and shows share and drinks, so they are hidden
        // again here.
        menu.findItem(R.id.mi_main_drinks).setVisible(false);
        menu.findItem(R.id.mi_main_share).setVisible(false);
        menu.findItem(R.id.dropdown).setVisible(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_payments, container, false);

        lv_payments = (ListView) v.findViewById(R.id.lv_payments);
        // The cards come from the current user, who is signed in whenever this screen opens.
        adapter = new PaymentsAdapter(application, activity, application.azulFonts.avenirMedium, null);
        lv_payments.setAdapter(adapter);

        return v;
    }

    @Override
    public String getTitle() {
        return "Payment";
    }
}
