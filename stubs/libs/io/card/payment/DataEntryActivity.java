// Stand-in for card.io's DataEntryActivity (card.io reads cards with the device camera; no served version has the obfuscated members ScanResultRunnable uses): the manual entry form, with the fields the caller's EXTRA_REQUIRE_* ask for, returning a CreditCard under EXTRA_SCAN_RESULT.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

public final class DataEntryActivity extends Activity {
	private LinearLayout form;
	private EditText numberField;
	private EditText expiryField;
	private EditText cvvField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		form.setPadding(padding, padding, padding, padding);

		if (CardIOActivity.a != null) {
			ImageView cardImage = new ImageView(this);
			cardImage.setAdjustViewBounds(true);
			cardImage.setImageBitmap(CardIOActivity.a);
			form.addView(cardImage);
		}
		numberField = addField("Card number", InputType.TYPE_CLASS_NUMBER);
		if (intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false)) {
			expiryField = addField("Expiry (MM/YY)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		}
		if (intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)) {
			cvvField = addField("CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}

		CreditCard detected = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
		if (detected != null) {
			numberField.setText(detected.cardNumber);
			if (expiryField != null && detected.expiryMonth > 0) {
				expiryField.setText(String.format(Locale.US, "%02d/%02d", detected.expiryMonth, detected.expiryYear % 100));
			}
		}

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(CardIOActivity.RESULT_ENTRY_CANCELED);
				finish();
			}
		});
		Button done = new Button(this);
		done.setText("Done");
		// Done is always enabled and nothing typed is validated, unlike card.io's own entry
		// screen, which keeps Done disabled until the number and any expiry and CVV it asks for
		// are valid.
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		form.addView(buttons);
		setContentView(form);
	}

	private EditText addField(String hint, int inputType) {
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setInputType(inputType);
		form.addView(field);
		return field;
	}

	private void done() {
		String number = numberField.getText().toString().replaceAll("[\\s-]", "");
		// MM/YY as typed; anything else leaves the expiry 0, for the app's own card check.
		String expiry = expiryField == null ? "" : expiryField.getText().toString().replaceAll("\\D", "");
		int month = expiry.length() == 4 ? Integer.parseInt(expiry.substring(0, 2)) : 0;
		int year = expiry.length() == 4 ? 2000 + Integer.parseInt(expiry.substring(2)) : 0;
		String cvv = cvvField == null ? null : cvvField.getText().toString().trim();
		Intent result = new Intent();
		result.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(number, month, year, cvv));
		setResult(CardIOActivity.RESULT_CARD_INFO, result);
		finish();
	}
}
