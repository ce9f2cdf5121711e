/*
 * Lets the user submit a promo or referral code and reports the server's answer in a toast. The
 * send button runs sendPromocode, which starts ApplyPromoCodeOperationV2; its two callbacks hide
 * the progress indicator and show the returned text as is. The fragment also handles callbacks
 * from ApplyG5G5Operation and ApplyPromoCodeOperation: a G5G5 reply with a 4xx status, no status
 * or unparsable JSON starts ApplyPromoCodeOperation with the same text. The promo callback then
 * chooses its message using static fields shared with the G5G5 callback. A pending referral deep
 * link pre-fills the field once, and leaving the screen clears the back stack.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.ApplyG5G5Operation;
import com.lanmeno.android.asyncTasks.ApplyPromoCodeOperation;
import com.lanmeno.android.asyncTasks.ApplyPromoCodeOperationV2;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.util.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TasteBudPromotionsFragment extends TasteBudFragment implements ApplyPromoCodeOperation.OnPostPromoCodeListener, ApplyG5G5Operation.OnPostG5G5Listener, ApplyPromoCodeOperationV2.OnPostPromoCodeV2Listener {

    public Button sendBtn;
    /**
     * Static, so the values are shared by every instance and outlive it; onPostPromoCodeSuccess
     * reads g5g5StatusCode, which onPostG5G5Success resets and then fills, to decide whose error
     * message wins.
     */
    public static String g5g5StatusCode, promoStatusCode, g5g5Message, promoMessage;
    public EditText code;

    private ImageButton ib_left;
    private Button bt_right;
    private TextView tv_title;
    private View v_home;


    @Override
    public void onPostPromoCodeSuccess(String results) {
        try {
            JSONObject obj = new JSONObject(results);
            // The empty default makes a reply without status_code fall to the generic error toast
            // below rather than throwing.
            String statusCode = obj.optString("status_code", "");
            if(!statusCode.equalsIgnoreCase(""))
            {
                // Only the first character is checked, so any 4xx code counts as a rejection; for
                // example "404" and "403" both land here, while "200" or "500" go to the success
                // branch.
                if(statusCode.substring(0,1).equalsIgnoreCase("4"))
                {
                    hideProgress();
                    promoStatusCode = statusCode;
                    promoMessage = obj.optString("error");
                    // Priority is the G5G5 403 message, then the promo 403 message, then a fixed
                    // text; with g5g5StatusCode "403" and promo "404" the G5G5 message is shown.
                    // The literal comes first because g5g5StatusCode may be null.
                    if("403".equalsIgnoreCase(g5g5StatusCode))
                        Toast.makeText(activity, g5g5Message, Toast.LENGTH_LONG).show();
                    else if(promoStatusCode.equalsIgnoreCase("403"))
                        Toast.makeText(activity, promoMessage, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, "Your code is invalid!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    hideProgress();
                    // Falls back to a fixed success text when the reply has no "success" key.
                    String returnString = obj.optString("success", "We found your promo code. Enjoy your free credit!");
                    Toast.makeText(activity, returnString, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                hideProgress();
                Toast.makeText(activity, "Something is wrong. Please check back later!", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            hideProgress();
            Toast.makeText(activity, "Something is wrong. Please check back later!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPostPromoCodeError(String error) {
        hideProgress();
        // The error text is kept in the shared field, so a later comparison with "403" matches
        // only if the error string is exactly that.
        promoStatusCode = error;
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The custom action bar is rebuilt each time the options menu is created, which
        // setHasOptionsMenu in onCreateView enables.
        setUpActionBar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch(menuItem.getItemId()){
            case android.R.id.home:
                // Up hides the action bar, then a null name with POP_BACK_STACK_INCLUSIVE pops
                // every back stack entry, not just this one.
                ActionBar ab = activity.getSupportActionBar();
                ab.hide();
                getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only when this fragment is still the one in content_frame is the whole back stack
        // cleared, so returning to the app does not land back here.
        Fragment currFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if(currFrag instanceof TasteBudPromotionsFragment && getFragmentManager() != null){
            getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Replaces the standard title with the actionbar_visa_express layout, hides its left and right
     * buttons and shows "Promotions" in its title view.
     */
    public void setUpActionBar(){
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setElevation(10.0f);
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(activity);
        View mCustomView = inflator.inflate(R.layout.actionbar_visa_express, null);

        // An ARGB literal whose leading FF makes the background fully opaque.
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        Toolbar parent =(Toolbar) mCustomView.getParent();


        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("Promotions");
        tv_title.setTypeface(application.azulFonts.avenirMedium);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_promotions, container, false);
        // Without this, onCreateOptionsMenu is not called and the action bar is never set up.
        setHasOptionsMenu(true);

        code = (EditText) v.findViewById(R.id.editText);

        sendBtn = (Button) v.findViewById(R.id.button);

        sendBtn.setTypeface(application.azulFonts.avenirRegular);
        // Clearing the transformation method stops the button from showing its label in all caps.
        sendBtn.setTransformationMethod(null);



        // SHOW_IMPLICIT only asks for the keyboard; the system may decline.
        InputMethodManager imm = (InputMethodManager)   activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendPromocode();
            }
        });

        code.setTypeface(application.azulFonts.avenirRegular);
        sendBtn.setTypeface(application.azulFonts.avenirRegular);
        // The deep link is cleared after it is copied into the field, so the prefill happens once
        // and later visits start empty.
        ReferralDeepLink referralLink = DataStore.getInstance().getReferralDeeplink();
        if (referralLink != null){
            code.setText("" + referralLink.getR_code());
            DataStore.getInstance().setReferralDeeplink(null);
        }



        return v;
    }

   /**
    * Only an exactly empty field is rejected; whitespace-only text is sent. The progress indicator
    * shown here is hidden by whichever V2 callback fires.
    */
   void sendPromocode(){
       if(code.getText().toString().equalsIgnoreCase(""))
           Toast.makeText(activity, "Please enter a code!", Toast.LENGTH_LONG).show();
       else{
           showProgress();
           ApplyPromoCodeOperationV2 applyG5G5Operation = new ApplyPromoCodeOperationV2(application, code.getText().toString(), this);
           applyG5G5Operation.execute();
       }

    }

    @Override
    public void onStart(){
        super.onStart();
    }




    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public String getTitle() {
        return "Promotions";
    }





    /**
     * The shared G5G5 fields are reset first, so a 403 from an earlier attempt cannot pick the
     * message for this one. On every fallback path the progress indicator stays up until a promo
     * callback hides it.
     */
    @Override
    public void onPostG5G5Success(String results) {
        g5g5StatusCode = null;
        g5g5Message = null;
        try {
            JSONObject obj = new JSONObject(results);
            String statusCode = obj.optString("status_code", "");
            if(!statusCode.equalsIgnoreCase(""))
            {
                if(statusCode.substring(0,1).equalsIgnoreCase("4"))
                {
                    g5g5StatusCode = statusCode;
                    g5g5Message = obj.optString("error");
                    ApplyPromoCodeOperation applyG5G5Operation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
                    applyG5G5Operation.execute();
                }
                else
                {
                    hideProgress();
                    // The message comes from the "results" key here, not "success" as in the promo
                    // handler.
                    String returnString = obj.optString("results", "We found your referral code. Enjoy your free credit!");
                    Toast.makeText(activity, returnString, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No status code: the fields stay null and the plain promo operation is tried.
                ApplyPromoCodeOperation applyG5G5Operation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
                applyG5G5Operation.execute();
            }

        } catch (JSONException e) {
            ApplyPromoCodeOperation applyG5G5Operation = new ApplyPromoCodeOperation(application, code.getText().toString(), this);
            applyG5G5Operation.execute();
        }
    }

    @Override
    public void onPostG5G5Error(String error) {
        // Records the error and shows nothing; a later promo reply can compare it with "403".
        g5g5StatusCode = error;
    }

    /**
     * Both V2 callbacks toast the server text directly without parsing it.
     */
    @Override
    public void onPostPromoCodeV2Success(String results) {
        hideProgress();
        Toast.makeText(activity, results, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPostPromoCodeV2Error(String error) {
        hideProgress();
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }
}
