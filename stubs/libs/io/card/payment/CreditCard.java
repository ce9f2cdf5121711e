// Stand-in for card.io's CreditCard (card.io reads cards with the device camera; no served version has the obfuscated members ScanResultRunnable uses): the card entered, returned under CardIOActivity.EXTRA_SCAN_RESULT.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {
	public String cardNumber;
	public int expiryMonth;
	/** Four digits, e.g. 2027. */
	public int expiryYear;
	public String cvv;

	public CreditCard(String number, int month, int fourDigitYear, String cvv) {
		this.cardNumber = number;
		this.expiryMonth = month;
		this.expiryYear = fourDigitYear;
		this.cvv = cvv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(cardNumber);
		out.writeInt(expiryMonth);
		out.writeInt(expiryYear);
		out.writeString(cvv);
	}

	public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString());
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};
}
