/*
 * Shows a congratulations screen whose wording and image depend on the "result" extra of the
 * launching intent. onCreate binds the views, sets application.showCongrats to true and applies
 * the Avenir typeface from the shared AzulApp. It then swaps the texts and images for the SWIPE
 * case. The button ends the screen with result code 124 and an intent carrying "result" = "123".
 * Back finishes with a slide animation and sets no result.
 */
package com.lanmeno.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;

public class CongratsActivity extends Activity {

    private TextView textView;
    private TextView tv_how_1;
    private TextView tv_how_2;
    private TextView tv_how_3;
    private TextView tv_how_4;
    private ImageView imageView2;
    private ImageView imageView4;
    private Button button;

    public AzulApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congrats);

        // The cast requires the application class to be AzulApp; otherwise it throws
        // ClassCastException.
        application = (AzulApp) getApplicationContext();

        textView = (TextView) findViewById(R.id.textView);
        tv_how_1 = (TextView) findViewById(R.id.tv_how_1);
        tv_how_2 = (TextView) findViewById(R.id.tv_how_2);
        tv_how_3 = (TextView) findViewById(R.id.tv_how_3);
        tv_how_4 = (TextView) findViewById(R.id.tv_how_4);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView4 = (ImageView) findViewById(R.id.imageView4);
        button = (Button) findViewById(R.id.button);

        // Set on every creation, before the content is chosen.
        application.showCongrats = true;

        // Must run after the findViewById calls, since setFonts dereferences the bound fields.
        setFonts();

        // Calling equalsIgnoreCase on the constant tolerates a missing extra, because null gives
        // false, and accepts any casing, so "swipe" matches.
        if ("SWIPE".equalsIgnoreCase(getIntent().getStringExtra("result"))) {
            tv_how_2.setText("Here's how it works:");
            tv_how_1.setText("You're about to earn your first Swipe!");
            tv_how_3.setText("Pay normally with linked card. No codes, and no need to ask restaurant for Swipe details!");
            tv_how_4.setText("Qualified Swipe purchase appears as a stamp in the restaurant tile. Complete the series and earn cash back rewards!");
            imageView4.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.GONE);

        } else {
            // The non-SWIPE case keeps the layout's own texts and only swaps which image is
            // visible.
            imageView4.setVisibility(View.GONE);
            imageView2.setVisibility(View.VISIBLE);


        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is only handed back as result data; it is not started, so its target
                // class has no effect here.
                Intent returnIntent = new Intent(CongratsActivity.this, TasteBudMainActivity.class);
                returnIntent.putExtra("result", "123");
                // Code 124 plus "result" = "123" is what the caller receives.
                setResult(124, returnIntent);
                finish();
            }
        });
    }


    /**
     * Only the text views get the typeface; the button keeps its own.
     */
    private void setFonts() {
        textView.setTypeface(application.azulFonts.avenirRegular);
        tv_how_1.setTypeface(application.azulFonts.avenirRegular);
        tv_how_2.setTypeface(application.azulFonts.avenirRegular);
        tv_how_3.setTypeface(application.azulFonts.avenirRegular);
        tv_how_4.setTypeface(application.azulFonts.avenirRegular);


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*****************************************************************
     * followings are the System callback method
     *****************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /*****************************************************************
     * followings are the UI callback method
     *****************************************************************/
    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller gets the default RESULT_CANCELED. The
        // transition is applied after finish so it animates this exit.
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

}
