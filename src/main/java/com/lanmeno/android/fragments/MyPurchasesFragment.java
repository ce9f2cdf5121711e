/*
 * Lists the user's purchased vouchers and how much they saved. onActivityCreated first fills the
 * adapter from the local VoucherDB, then starts GetPurchasesOperation; its success callback
 * replaces the list, recomputes the saved total and lays out the share button through setButton.
 * onCreateView must run first, because it creates purchaseList and totalSaved, which the later
 * steps use. Tapping a row opens a VoucherFragment only for a voucher that is neither redeemed nor
 * expired and has a code, and the share button passes the formatted total to the activity.
 */
package com.lanmeno.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.adapters.MyPurchasesAdapter;
import com.lanmeno.android.asyncTasks.GetPurchasesOperation;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPurchasesFragment extends AzulFragment implements GetPurchasesOperation.OnGetPurchasesListener {

    private static final String TAG = MyPurchasesFragment.class.getSimpleName();

    private ListView purchaseList;
    private TextView totalSaved;
    private MyPurchasesAdapter adapter;
    private ImageButton imageButton;
    public LinearLayout parentView;
    /**
     * Total formatted for sharing, e.g. 12.5 becomes "$12.50" through "%.02f"; it is refreshed
     * each time the total is recomputed.
     */
    public String totalSaveString;

    private Bitmap illustrationBitmap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<Voucher> vouchers = new ArrayList<>();

        // Add all the vouchers from the local database first
        if (VoucherDB.getInstance(activity).checkIfColumExist()<0)
            VoucherDB.getInstance(activity).updateVouchers();

        // Replaces the empty list above with the stored vouchers, so the screen shows local data
        // before the network result arrives.
        vouchers = VoucherDB.getInstance(activity).getAllVouchers();

        adapter = new MyPurchasesAdapter(activity, vouchers, application.azulFonts.avenirMedium);
        purchaseList.setAdapter(adapter);

        // The saved total is shown right away from the local vouchers, then rewritten when the
        // operation succeeds.
        if(totalSaved != null) {
            totalSaveString = String.format("$%.02f",adapter.getTotalSaved());
            totalSaved.setText(String.format("You've saved $%.02f!", adapter.getTotalSaved()));
        }


        // Show progress if nothing for now
        if (vouchers.size() == 0)
            showProgress();

        // This fragment is the listener, so exactly one of the success or error callbacks is
        // expected to hide the progress shown above.
        GetPurchasesOperation getPurchasesOp = new GetPurchasesOperation((AzulApp) activity.getApplication(), MyPurchasesFragment.this);
        getPurchasesOp.execute();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_purchases, container, false);

        purchaseList = (ListView) rootView.findViewById(R.id.lv_mypurchases_list);

        TextView emptyViewText = (TextView) rootView.findViewById(R.id.tv_my_purchases_empty_text);
        emptyViewText.setTypeface(application.azulFonts.avenirMedium);

        totalSaved = (TextView) rootView.findViewById(R.id.tv_my_purchases_total_saved);
        totalSaved.setTypeface(application.azulFonts.avenirMedium);

        // ListView shows this text by itself whenever the adapter holds no items, so no extra code
        // toggles it.
        purchaseList.setEmptyView(emptyViewText);

        ImageView illustrationView = (ImageView) rootView.findViewById(R.id.iv_my_purchases_illustration);

        illustrationBitmap = ImageUtils.getInstance(activity).getDefaultPurchasesIcon(activity);
        illustrationView.setImageBitmap(illustrationBitmap);
        purchaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks run in order, so a voucher that is both redeemed and expired gets the
                // redeemed message.
                Voucher voucher = adapter.getItem(position);
                if (voucher.isRedeemed()) {
                    Toast.makeText(activity, "You've already redeemed this deal!", Toast.LENGTH_SHORT).show();
                } else if (voucher.isExpired()) {
                    Toast.makeText(activity, "The deal is expired!", Toast.LENGTH_SHORT).show();
                } else if (voucher.getVoucherCode() != null) {
                    VoucherFragment voucherFrag = VoucherFragment.newInstance(voucher.getVoucherCode(), true);
                    ((AzulMainActivity) getActivity()).addFragment(voucherFrag, true);
                } else {
                    Toast.makeText(getActivity(), "Missing voucher code.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        parentView = (LinearLayout) rootView.findViewById(R.id.parentView);
        imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSaved();
            }
        });

        return rootView;
    }

    void shareSaved() {
        activity.shareSave(totalSaveString);
    }

    void setButton() {
        // Does nothing until the views exist, since it only rearranges them.
        if (imageButton != null && parentView != null && totalSaved != null) {
            // Width 0 lets the layout weights alone decide how the row is split.
            LinearLayout.LayoutParams childParam =
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            // With nothing saved the button is hidden and the total text takes the full row with
            // weight 1.0.
            if (adapter.getTotalSaved() == 0) { // $0.00 saved
                imageButton.setVisibility(View.GONE);
                childParam.weight = 1.0f;
                totalSaved.setLayoutParams(childParam);
            } else {
                LinearLayout.LayoutParams childParam2 =
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                imageButton.setVisibility(View.VISIBLE);
                // Otherwise the text gets 0.9 and the button 0.1 of the row; in a 400 px row that
                // is 360 px and 40 px.
                childParam.weight = 0.9f;
                childParam2.weight = 0.1f;
                imageButton.setLayoutParams(childParam2);
                totalSaved.setLayoutParams(childParam);
            }


            // A weight sum of 1.0 makes the child weights read as direct fractions of the row.
            parentView.setWeightSum(1.0f);
        }
    }

    @Override
    public void onGetPurchasesSuccess(ArrayList<Voucher> vouchers) {
        hideProgress();

        // Clearing before addAll makes the server list replace the local entries rather than being
        // appended to them; sortAndNotify then orders the rows and refreshes the list.
        adapter.clear();
        adapter.addAll(vouchers);
        adapter.sortAndNotify();

        totalSaved.setText(String.format("You've saved $%.02f!", adapter.getTotalSaved()));

        totalSaveString = String.format("$%.02f",adapter.getTotalSaved());

        setButton();
    }

    @Override
    public void onGetPurchasesError(String error) {
        hideProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return "Purchased Deals";
    }
}
