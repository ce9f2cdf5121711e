// Stand-in for card.io's camera overlay, as ScanResultRunnable uses it through CardIOActivity.g (card.io reads cards with the device camera; no served version has these obfuscated members): b() marks the guide on the detected card's image, a() returns that image. Without a camera nothing implements it.
package io.card.payment;

import android.graphics.Bitmap;

interface CardImageOverlay {
	void b();

	Bitmap a();
}
