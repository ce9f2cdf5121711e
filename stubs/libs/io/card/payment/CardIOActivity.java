// Stand-in for card.io's CardIOActivity (card.io reads cards with the device camera; no served version has the obfuscated members ScanResultRunnable uses): with no camera it goes on at once, through ScanResultRunnable, to manual entry in DataEntryActivity and returns that result to its caller.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public final class CardIOActivity extends Activity {
	public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
	public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
	public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

	public static final int RESULT_CARD_INFO = 13274384;
	public static final int RESULT_ENTRY_CANCELED = 13274385;

	/** Image of the detected card, marked with the guide; shown by the data entry screen. */
	static Bitmap a;
	/** Request code of the data entry screen. */
	static final int e = 10;
	/** Overlay of the camera preview; none without a camera. */
	CardImageOverlay g;
	/** Card read by the camera; none without a camera. */
	CreditCard j;

	void a(CreditCard detectedCard) {
		j = detectedCard;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A recreated activity's data entry screen is already open.
		if (savedInstanceState == null) {
			new Handler().post(new ScanResultRunnable(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == e) {
			setResult(resultCode, data);
			finish();
		}
	}
}
