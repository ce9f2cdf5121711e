/*
 * Shows a card-linking consent screen: the layout is inflated, and on each start initFragment
 * binds the views, splits a fixed consent text across two DocumentViews once the first has a
 * width, and wires a checkbox image and a link button. The enable field is shared state between
 * the checkbox toggle, the button and the error callback. Pressing the enabled button disables it
 * and runs an AddVisaOperation with this fragment as listener. Success goes back through
 * activity.backToStack, and an error restores the button from enable and shows the message in a
 * toast.
 */
package com.lanmeno.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.AddVisaOperation;
import com.bluejamesbond.text.DocumentView;

public class VisaLinkingFragment extends AzulFragment implements AddVisaOperation.OnGetAddVisaListener {

    private static final String TAG = VisaLinkingFragment.class.getSimpleName();

    /**
     * The text is split on single spaces, so each word boundary is a possible break point between
     * the two text views.
     */
    private static final String terms = "(i) I authorize TasteBud, its participating merchants and providers of payment card network " +
            "and processing services, to obtain, provide and use transaction information related to my purchases at participating " +
            "restaurants to calculate my discounts, and to make the TasteBud service available to me; and (ii) I acknowledge " +
            "and agree that TasteBud may share details of my TasteBud qualifying transactions (such as date, time, and amount) at " +
            "participating restaurants, as further described in the Terms and Conditions and Privacy Policy.";
    private DocumentView textView1;
    private DocumentView textView2;
    private ImageButton imageButton;
    private Button button2;
    /**
     * Starts false, so the button is disabled until the checkbox is ticked; initFragment applies
     * this value without resetting it, so the state carries across onStart calls on the same
     * instance.
     */
    private boolean enable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visa_link, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initFragment calls getView, so it relies on onCreateView having run; being called from
        // onStart, it binds views and re-attaches listeners on every start.
        initFragment();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem's result is used without a null check, so these items must already be in the
        // menu when this runs.
        menu.findItem(R.id.dropdown).setVisible(false);
        menu.findItem(R.id.mi_main_share).setVisible(false);
        menu.findItem(R.id.mi_main_drinks).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every item selection without acting on it.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getTitle() {
        return "LINK A CARD";
    }

    public void initFragment() {
        View v = getView();

        textView1 = (DocumentView) v.findViewById(R.id.textView1);
        textView2 = (DocumentView) v.findViewById(R.id.textView2);

        imageButton = (ImageButton) v.findViewById(R.id.imageButton);

        button2 = (Button) v.findViewById(R.id.button2);
        button2.setTypeface(application.azulFonts.avenirMedium);


        final String[] separated = terms.split(" ");

        final ViewTreeObserver textViewObserver = textView1.getViewTreeObserver();
        final Paint paint = new Paint();
        final Rect bounds = new Rect();
        paint.setTypeface(application.azulFonts.avenirMedium);
        // Paint.setTextSize takes pixels, so 15 dp is converted to pixels for the screen density.
        paint.setTextSize(convertDpToPixel(15, v.getContext()));

        // The listener is registered only on a live observer; otherwise neither text view gets
        // text here.
        if (textViewObserver.isAlive()) {
            // Split the terms so that the first view gets the words that fit its width
            textViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the split runs once per registration, since setting the
                    // texts below causes another layout pass.
                    textView1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The width is only known after layout, which is why the split runs inside a
                    // global layout listener.
                    int measuredWidth = textView1.getWidth();

                    int i = 0;

                    //measure text width
                    String text = separated[i];
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    // Appends words until the measured text is at least the view width; i ends at
                    // the word that made it overflow. Example: if words 0 to 2 fit and adding word
                    // 3 does not, the loop stops with i = 3.
                    while (bounds.width() < measuredWidth) {
                        i++;
                        text += " " + separated[i];
                        paint.getTextBounds(text, 0, text.length(), bounds);
                    }

                    // Words before index i go to the first view; with i = 3 that is words 0, 1 and
                    // 2.
                    String string1 = separated[0];
                    for (int p = 1; p < i; p++) {
                        string1 += " " + separated[p];
                    }

                    // The rest, from word i to the end, go to the second view.
                    String string2 = separated[i];
                    for (int p = i + 1; p < separated.length; p++) {
                        string2 += " " + separated[p];
                    }

                    textView1.setText(string1);
                    textView2.setText(string2);
                }
            });
        }

        // Applies the current checkbox state, which can be true when the fragment starts again.
        button2.setEnabled(enable);

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoToVisa();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxAction();
            }
        });
    }

    void checkBoxAction() {
        enable = !enable;
        button2.setEnabled(enable);
        if (enable) {
            // Button colour and checkbox image are switched together so they always match the
            // enable flag.
            button2.setBackgroundColor(0xFF2CDF6D);
            imageButton.setImageResource(R.drawable.checkbox_sel);
        } else {
            button2.setBackgroundColor(0xFF808080);
            imageButton.setImageResource(R.drawable.checkbox);
        }
    }

    void gotoToVisa() {
        // Disabled so a second operation can't start while one runs; onGetAddVisaError re-enables
        // it.
        button2.setEnabled(false);
        final AddVisaOperation addVisaOperation = new AddVisaOperation(application, this);
        addVisaOperation.execute();
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density; for example 15 dp at 480 dpi gives 15 * 3 = 45 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void onGetAddVisaSuccess(boolean tag) {
        // The boolean argument is ignored; any success returns to the previous screen.
        activity.backToStack();
    }

    @Override
    public void onGetAddVisaError(String error) {
        // Restores the button from the checkbox state rather than forcing it on.
        button2.setEnabled(enable);
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }
}
