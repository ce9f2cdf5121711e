/*
 * Lets the user enter a promo or referral code and submit it; sendPromocode starts
 * ApplyPromoCodeOperationV2, whose two callbacks only hide progress and toast the text they
 * receive. The class also handles a two-step chain: onPostG5G5Success falls back to
 * ApplyPromoCodeOperation with the same code when the G5G5 reply is a 4xx, has no status_code or
 * is not valid JSON, and onPostPromoCodeSuccess then prefers a 403 message saved from the G5G5
 * step. Those results pass between callbacks through static fields, which are shared by every
 * instance and outlive the fragment. A stored referral deep link fills in the code once and is
 * then cleared.
 */
package com.lanmeno.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.ApplyG5G5Operation;
import com.lanmeno.android.asyncTasks.ApplyPromoCodeOperation;
import com.lanmeno.android.asyncTasks.ApplyPromoCodeOperationV2;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.util.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsFragment extends AzulFragment implements ApplyPromoCodeOperation.OnPostPromoCodeListener,
        ApplyG5G5Operation.OnPostG5G5Listener, ApplyPromoCodeOperationV2.OnPostPromoCodeV2Listener {

    public EditText code;
    public Button sendBtn;
    /**
     * Static, so a value from an earlier request stays visible to later instances until it is
     * overwritten.
     */
    public static String promoStatusCode;
    public static String promoMessage;

    public static String g5g5StatusCode;
    public static String g5g5Message;

    public PromotionsFragment() {
    }

    /**
     * Any non-empty status_code starting with "4" counts as a failure: if the G5G5 step saved
     * "403" its message is shown, else a promo "403" shows the server's error text, else a generic
     * invalid-code toast; for example "404" with no saved G5G5 403 gives "Your code is invalid!".
     * Any other non-empty code, such as "200", shows the "success" field or a default text. An
     * empty or missing status_code and unparseable JSON both give the generic error toast.
     */
    public void onPostPromoCodeSuccess(String result) {
        try {
            JSONObject object = new JSONObject(result);
            String status_code = object.optString("status_code", "");

            if (!status_code.equalsIgnoreCase("")) {
                if (status_code.substring(0, 1).equalsIgnoreCase("4")) {
                    hideProgress();
                    promoStatusCode = status_code;
                    promoMessage = object.optString("error");
                    if ("403".equalsIgnoreCase(g5g5StatusCode)) {
                        Toast.makeText(activity, g5g5Message, Toast.LENGTH_LONG).show();
                    } else if (promoStatusCode.equalsIgnoreCase("403")) {
                        Toast.makeText(activity, promoMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "Your code is invalid!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    hideProgress();
                    // success
                    String successString = object.optString("success", "We found your promo code. Enjoy your free credit!");
                    Toast.makeText(activity, successString, Toast.LENGTH_LONG).show();


                }

            } else {
                hideProgress();
                Toast.makeText(activity, "Something is wrong. Please check back later!", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            hideProgress();
            Toast.makeText(activity, "Something is wrong. Please check back later!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The error text itself is stored as the status code.
     */
    public void onPostPromoCodeError(String error) {
        hideProgress();
        promoStatusCode = error;

        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        if (menu.findItem(R.id.dropdown) != null) {
            menu.findItem(R.id.dropdown).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_promotions, container, false);

        setHasOptionsMenu(true);

        code = (EditText) view.findViewById(R.id.editText);
        sendBtn = (Button) view.findViewById(R.id.button);
        // Asks for the soft keyboard on the code field; SHOW_IMPLICIT means the system may
        // decline.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPromocode();
            }
        });

        code.setTypeface(application.azulFonts.avenirRegular);
        sendBtn.setTypeface(application.azulFonts.avenirRegular);

        //Load the code from the referral deeplink
        ReferralDeepLink referralDeepLink = DataStore.getInstance().getReferralDeeplink();
        // The stored link is cleared after use so the code is filled in only once, not each time
        // the view is recreated.
        if (referralDeepLink != null) {

            code.setText("" + referralDeepLink.getR_code());
            //Clear the stored link
            DataStore.getInstance().setReferralDeeplink(null);
        }
        return view;
    }

    void sendPromocode() {

        // Only a completely empty field is rejected; whitespace-only text is still sent.
        if (code.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(activity, "Please enter a code!", Toast.LENGTH_LONG).show();
        } else {
            showProgress();
            ApplyPromoCodeOperationV2 applyG5G5Operation = new ApplyPromoCodeOperationV2(application, code.getText().toString(), this);
            applyG5G5Operation.execute();
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return "Promotions";
    }

    @Override
    public void onPostG5G5Success(String result) {
        // Reset first so a 403 message from an earlier request cannot leak into the promo fallback
        // below; the fields are set again only on a 4xx reply.
        g5g5StatusCode = null;
        g5g5Message = null;
        try {
            JSONObject object = new JSONObject(result);
            String status_code = object.optString("status_code", "");

            if (!status_code.equalsIgnoreCase("")) {
                // Progress is left showing on this path because the fallback request's callback
                // hides it.
                if (status_code.substring(0, 1).equalsIgnoreCase("4")) {
                    g5g5StatusCode = status_code;
                    g5g5Message = object.optString("error");

                    ApplyPromoCodeOperation applyPromoCodeOperation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
                    applyPromoCodeOperation.execute();
                } else {
                    hideProgress();
                    // success
                    String successString = object.optString("results", "We found your referral code. Enjoy your free credit!");
                    Toast.makeText(activity, successString, Toast.LENGTH_LONG).show();
                }

            } else {
                ApplyPromoCodeOperation applyPromoCodeOperation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
                applyPromoCodeOperation.execute();
            }
        } catch (JSONException e) {
            ApplyPromoCodeOperation applyPromoCodeOperation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
            applyPromoCodeOperation.execute();
        }
    }

    /**
     * Only records the error text; no progress is hidden and no fallback request is started here.
     */
    @Override
    public void onPostG5G5Error(String error) {
        g5g5StatusCode = error;
    }

    @Override
    public void onPostPromoCodeV2Success(String result) {
        hideProgress();
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPostPromoCodeV2Error(String error) {
        hideProgress();
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }
}
