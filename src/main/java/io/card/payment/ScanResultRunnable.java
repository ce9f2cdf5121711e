/*
 * Runnable that switches from the card-scan screen to DataEntryActivity: it clears fullscreen,
 * copies values held by the activity into a static field and the intent, then starts the new
 * screen for a result.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager.LayoutParams;

final class ScanResultRunnable implements Runnable {
	private CardIOActivity activity;

	ScanResultRunnable(CardIOActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		this.activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		// FLAG_LAYOUT_NO_LIMITS
		this.activity.getWindow().addFlags(512);
		Intent intent = new Intent(this.activity, DataEntryActivity.class);
		
		if (activity.g != null) {
			activity.g.b();
			// release the previous bitmap before replacing it
			if ((CardIOActivity.a != null) && (!CardIOActivity.a.isRecycled())) {
				CardIOActivity.a.recycle();
			}
			CardIOActivity.a = activity.g.a();
		}
		// Added only when non-null and before a(null) is called on the activity.
		if (activity.j != null) {
			intent.putExtra("io.card.payment.scanResult", activity.j);
			activity.a(null);
		}
		intent.putExtras(activity.getIntent());
		// NO_HISTORY | EXCLUDE_FROM_RECENTS | NO_ANIMATION
		intent.addFlags(1082195968);
		activity.startActivityForResult(intent, CardIOActivity.e);
	}
}
