/*
 * Runs the checkout screen for the deal held as the focused deal in DataStore. The user picks a
 * quantity, a payment card and a promo code, and the screen keeps a running total. Only
 * calculateTotal writes the total field: it reads the locked-in price, the quantity button text
 * and mDiscount, so each path that changes the quantity or the discount calls it afterwards. A
 * purchase click with a typed code first validates it through PromoCodeOperation; only with redeem
 * set or an empty field does a confirmation dialog lead to PurchaseDealOperation. Results come
 * back through the listener callbacks implemented here, and quantity, code and discount survive
 * recreation through the saved-instance Bundle.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.adapters.PaymentsAdapter;
import com.lanmeno.android.adapters.PurchaseSpinnerAdapter;
import com.lanmeno.android.asyncTasks.FavoriteDealOperation;
import com.lanmeno.android.asyncTasks.FeedbackOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.MarkPromoUsedOperation;
import com.lanmeno.android.asyncTasks.PromoCodeOperation;
import com.lanmeno.android.asyncTasks.PurchaseDealOperation;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.AzulFlurry;
import com.lanmeno.android.util.AzulFonts;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.ImageUtils;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.RateThisApp;
import com.flurry.android.FlurryAgent;
import com.stripe.android.Stripe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

public class PurchaseFragment extends AzulFragment implements PurchaseDealOperation.OnPurchaseListener, FeedbackOperation.OnFeedbackListener, PromoCodeOperation.OnPromoCodeListener, GetCardsOperation.OnGetCardsListener, MarkPromoUsedOperation.OnPromoCodeUsedListener, PaymentsAdapter.OnPaymentAddFinishListener, FavoriteDealOperation.OnFavoriteListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate and
	 * onViewStateRestored.
	 */
	private static final String ARG_QUANTITY = "arg_quantity";
	private static final String ARG_PROMO_CODE = "arg_code";
	private static final String ARG_DISCOUNT = "arg_discount";

	private static final String TAG = PurchaseFragment.class.getSimpleName();

	private TextView merchant;
	private TextView priceReg, percentageOff;
	private TextView purchasePrice;
	private EditText referralField;
	private TextView totalPurchasePrice;

	private Button purchaseBtn;
	private Button quantityButton;

	private TextView totalTitle;
	private TextView referralCodeTitle;
	private TextView quantityTitle;
	private TextView paymentTitle;
	private TextView noPayments;

	private Spinner cardSpinner;
	PurchaseSpinnerAdapter spinnerAdapter;
	/**
	 * Spinner position of the user's default card, or 0 when no card matches; the spinner is reset
	 * to it after the add-payment entry is picked.
	 */
	private int defaultIndex;

	/**
	 * Set by initSpinner: true when the current user has no cards, false otherwise.
	 */
	private Boolean noPreviousCards;
	private AlertDialog confirmDialog;

	private Stripe stripe;

	private Deal deal;
	private String queryId;

	private String dealId, bidId;

	/**
	 * Parallel to the spinner labels: cardIds[i] is the card id for the label at position i, so
	 * confirmPurchase maps the selected position straight to a card id.
	 */
	private Integer[] cardIds;

	/**
	 * Refreshed from the quantity button text on every calculateTotal call, so the button text is
	 * the real source of the quantity.
	 */
	private int mQuantity = 1;
	/**
	 * Amount subtracted from price × quantity; reset to zero whenever the code field changes or
	 * validation fails.
	 */
	private BigDecimal mDiscount = new BigDecimal("0");
	private String mPromoCode;

	/**
	 * True once enterPromoCode has started on the current code; any edit of the field clears it,
	 * so the next purchase click validates again.
	 */
	private Boolean redeem = false;
	/**
	 * Set after a successful validation; while set, another enterPromoCode call clears the
	 * discount and shows the one-code-only message instead of validating.
	 */
	private Boolean usedPromoCode = false;

	private LinearLayout paymentContainer;

	@Override
	public void onStart() {

		super.onStart();

		setHasOptionsMenu(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both values come from the DataStore singleton; the focused deal must be non-null, since
		// its id is read at once.
		queryId = DataStore.getInstance().getCurrentSearchQuery();
		deal = DataStore.getInstance().getFocusedDeal();

		dealId = deal.getDealID();
		bidId = deal.getMostRecentBidId();

		// Restores the values saved in onSaveInstanceState; the discount is stored as a BigDecimal
		// string, e.g. "5.00".
		if (savedInstanceState != null) {
			mDiscount = new BigDecimal(savedInstanceState.getString(ARG_DISCOUNT, "0"));
			mQuantity = savedInstanceState.getInt(ARG_QUANTITY, 1);
			mPromoCode = savedInstanceState.getString(ARG_PROMO_CODE, null);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_purchase, container, false);

		merchant = (TextView) view.findViewById(R.id.tv_purchase_merchant);
		percentageOff = (TextView) view.findViewById(R.id.tv_purchase_percentage);
		priceReg = (TextView) view.findViewById(R.id.tv_purchase_price_reg);
		purchasePrice = (TextView) view.findViewById(R.id.tv_purchase_price_purchase);
		quantityTitle = (TextView) view.findViewById(R.id.tv_purchase_quantity_title);
		quantityButton = (Button) view.findViewById(R.id.b_purchase_quantity_value);
		referralCodeTitle = (TextView) view.findViewById(R.id.tv_purchase_referral_title);
		referralField = (EditText) view.findViewById(R.id.et_purchase_referral_value);
		totalTitle = (TextView) view.findViewById(R.id.tv_purchase_total_title);
		totalPurchasePrice = (TextView) view.findViewById(R.id.tv_purchase_total_value);
		purchaseBtn = (Button) view.findViewById(R.id.b_purchase_confirm);

		ImageView dealImg = (ImageView) view.findViewById(R.id.iv_purchase_image);

		cardSpinner = (Spinner) view.findViewById(R.id.s_purchase_payment_picker);
		noPayments = (TextView) view.findViewById(R.id.tv_purchase_payment_none);
		paymentContainer = (LinearLayout) view.findViewById(R.id.ll_purchase_payment_container);

		paymentTitle = (TextView) view.findViewById(R.id.tv_purchase_payment_title);

		referralField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the custom validate action id, IME_NULL, DONE, GO or a hardware Enter
				// key; returning true consumes the event so nothing else handles it.
				if (actionId == R.id.purchase_promo_validate || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					enterPromoCode();
					referralField.clearFocus();
					return true;
				}

				return false;
			}
		});

		referralField.addTextChangedListener(new TextWatcher() {

			// Any edit invalidates the earlier validation: redeem and the discount are cleared and
			// the total falls back to the undiscounted amount.
			@Override
			public void afterTextChanged(Editable s) {
				redeem = false;
				mDiscount = new BigDecimal(0);
				calculateTotal();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		deal = DataStore.getInstance().getFocusedDeal();

		if (AzulApp.debug) {
			merchant.setTextColor(0xffff0000);
		}

		stripe = application.getStripe();

		merchant.setText(deal.getMerchant());
		quantityButton.setText(String.valueOf(mQuantity));
		// Because the watcher is already registered, this setText fires it, so redeem and
		// mDiscount are reset here too.
		referralField.setText(deal.promoCode);
		BigDecimal priceRegNumber = deal.getPriceReg();
		// Truncates rather than rounds, e.g. 12.349 shows as 12.34.
		priceRegNumber = priceRegNumber.setScale(2, RoundingMode.DOWN);
		String priceRegString = NumberFormat.getCurrencyInstance().format(priceRegNumber);
		priceReg.setText(priceRegString + " for ");
		// One decimal place, e.g. 33.333 shows as "33.3% Off".
		percentageOff.setText(String.format("%.1f%% Off", deal.getPercentageOff()));
		calculateTotal();
		ImageUtils.displayHighResImage(dealImg, deal);

		Calendar calendar = Calendar.getInstance();
		calendar.get(Calendar.MONTH);
		
		initSpinner();

		// The picker opens only when more than one unit per user is allowed; otherwise the button
		// is greyed and gets no click listener.
		if (deal.getMaxPerUser() <= 1) {
			quantityButton.setTextColor(getResources().getColor(R.color.gray_slate));
		} else {
			quantityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picker range is 1 to maxPerUser with no wrapping; OK writes the value into
					// the button text, which is where calculateTotal reads the quantity.
					final NumberPicker qtyPicker = new NumberPicker(activity);
					qtyPicker.setMinValue(1);
					qtyPicker.setMaxValue(deal.getMaxPerUser());
					qtyPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					qtyPicker.setWrapSelectorWheel(false);
					AlertDialog dialog = new AlertDialog.Builder(activity).setView(qtyPicker).setTitle("Quantity").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							quantityButton.setText("" + qtyPicker.getValue());
							calculateTotal();
							dialog.dismiss();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialog.show();
				}
			});
		}

		setFonts();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Timed Flurry event started here and ended in onPause; both calls are skipped in debug
		// builds.
		if (!AzulApp.debug) {
			FlurryAgent.logEvent("Purchase_View", true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		hideProgress();

		if (!AzulApp.debug) {
			FlurryAgent.endTimedEvent("Purchase_View");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses any open confirmation dialog when the fragment stops.
		if (confirmDialog != null) {
			confirmDialog.cancel();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_QUANTITY, mQuantity);
		outState.putString(ARG_PROMO_CODE, mPromoCode);
		outState.putString(ARG_DISCOUNT, mDiscount.toString());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Restoring the code field's text runs its watcher, which drops the discount; the saved
		// one is put back.
		if (savedInstanceState != null) {
			mDiscount = new BigDecimal(savedInstanceState.getString(ARG_DISCOUNT, "0"));
			calculateTotal();
		}
	}

	/**
	 * Builds "type/lastFour" labels from the current user's cards and switches the purchase button
	 * between "Add Payment" and "Confirm". Runs from onCreateView and again from
	 * onPaymentAddFinishSuccess once a card is added.
	 */
	private void initSpinner() {

		HashMap<Integer, PaymentCard> cards = application.getCurrentUser().getCards();

		final String[] cardStrings = new String[cards.size()];
		cardIds = new Integer[cards.size()];
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		if(cards.isEmpty()) {
			paymentContainer.setVisibility(View.GONE);
			noPayments.setVisibility(View.VISIBLE);
			
			purchaseBtn.setText("Add Payment");
			purchaseBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Registers this fragment in DataStore as the add-card finish listener before
					// opening PaymentsFragment; onPaymentAddFinishSuccess later rebuilds the
					// spinner and clears the registration.
					DataStore.getInstance().setAddCardFinishListener(PurchaseFragment.this);
	            	activity.addFragment(new PaymentsFragment(), true);
				}
			});
			noPreviousCards=true;
		} else {
			paymentContainer.setVisibility(View.VISIBLE);
			noPayments.setVisibility(View.GONE);
			noPreviousCards=false;
			// With cards present, any earlier registration is cleared.
			DataStore.getInstance().setAddCardFinishListener(null);
			
			purchaseBtn.setText("Confirm");
			purchaseBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					purchaseDeal();
				}
			});
		}
		
		
		defaultIndex = 0;
		int defaultCardId = application.getCurrentUser().getDefaultCardId();
		int index = 0;
		// Labels follow the HashMap iteration order, not card id order; cardIds is filled in the
		// same loop so the two arrays stay aligned.
		for (PaymentCard c : cards.values()) {
			String cardIndentifier = c.getCardType() + "/" + c.getLastFour();
			cardStrings[index] = cardIndentifier;
			cardIds[index] = c.getCardId();
			if (c.getCardId() == defaultCardId) {
				defaultIndex = index;
			}
			index++;
		}
		
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		spinnerAdapter = new PurchaseSpinnerAdapter(activity, android.R.layout.simple_spinner_item, cardStrings, application.azulFonts.avenirMedium, metrics.density);
		cardSpinner.setAdapter(spinnerAdapter);
		cardSpinner.setSelection(defaultIndex);
		cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The last entry opens the add-payment screen
				if(position == (spinnerAdapter.getCount()-1)) {
					DataStore.getInstance().setAddCardFinishListener(PurchaseFragment.this);
	            	activity.addFragment(new PaymentsFragment(), true);
	            	
	            	// Puts the spinner back on the default card so the add-payment entry does not
	            	// stay selected.
	            	cardSpinner.setSelection(defaultIndex);
				} 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});	
    
	}

	/**
	 * Computes price × quantity − discount, rounds to cents and floors at zero, then shows both
	 * unit price and total. Example: locked-in price 10.00, quantity 3 and discount 5.00 give
	 * 25.00; a 40.00 discount gives −10.00, clamped to 0.00. Non-numeric button text falls back to
	 * quantity 1.
	 */
	private BigDecimal calculateTotal() {
		BigDecimal price = DataStore.getInstance().getLockedInPrice();

		try {
			mQuantity = Integer.parseInt(quantityButton.getText().toString());
		} catch (NumberFormatException e) {
			mQuantity = 1;
		}

		purchasePrice.setText(String.format("$%.02f", price));
		// HALF_DOWN rounds a tie toward zero, e.g. 10.125 becomes 10.12.
		BigDecimal total = ((price.multiply(new BigDecimal((mQuantity))))).subtract(mDiscount).setScale(2, RoundingMode.HALF_DOWN);
		// compareTo returns -1 only when the total is below zero.
		if (total.compareTo(new BigDecimal("0.00")) == -1) {
			total = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_DOWN);
		}

		totalPurchasePrice.setText(String.format("$%.02f", total));

		return total;
	}

	/**
	 * With redeem set or an empty code field, this goes straight to the confirmation dialog;
	 * otherwise it only starts validation, and the user must click again once the code succeeds.
	 */
	private void purchaseDeal() {
		
		
		if (!AzulApp.debug) {
			FlurryAgent.logEvent("Deal_Purchase_Click");
		}

		if (redeem) {
			confirmPurchase();
		} else {
			if (referralField.getText().toString().equalsIgnoreCase("")) {
				confirmPurchase();
			} else {
				enterPromoCode();
			}
		}
	}

	private void confirmPurchase() {

		// The selected spinner position indexes cardIds, built in the same order as the labels.
		final int cardId = cardIds[cardSpinner.getSelectedItemPosition()];
		BigDecimal total = calculateTotal();

		String message = "";
		if (referralField.getText().toString().equalsIgnoreCase("")) {
			message = String.format("Please confirm your purchase of\n$%.02f for %s", total, deal.getMerchant());
		} else {
			message = String.format("Please confirm your purchase of\n$%.02f for %s with promo code %s", total, deal.getMerchant(), referralField.getText().toString());
		}

		// Confirm shows progress and sends the purchase; Cancel only closes the dialog.
		confirmDialog = new AlertDialog.Builder(activity).setTitle("Purchase Summary").setMessage(message).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgress();
				sendTransaction(cardId);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		}).create();

		confirmDialog.show();
	}

	private void sendTransaction(final int cardId) {
		// Whatever text the field holds, including an empty string, becomes the code sent with the
		// purchase.
		if (referralField.getText() != null) {
			mPromoCode = referralField.getText().toString();
		}

		PurchaseDealOperation purchaseOp = new PurchaseDealOperation(application, queryId, dealId, cardId, bidId, mQuantity, mPromoCode, this);

		purchaseOp.execute();
	}

	/**
	 * Sets redeem before the asynchronous check so purchaseDeal will not restart validation; the
	 * error callbacks clear it again.
	 */
	private void enterPromoCode() {

		redeem = true;

		if (usedPromoCode) {
			redeem = false;
			usedPromoCode = false;
			mDiscount = new BigDecimal(0);
			calculateTotal();
			Toast.makeText(activity, getString(R.string.e_purchase_promo_code_only_one), Toast.LENGTH_LONG).show();
		} else if(referralField.getText() != null){
			String promoCode = referralField.getText().toString();
			if(!promoCode.equals("")){
				showProgress();
				// The merchant id is sent as a string built by concatenation.
				PromoCodeOperation promoOp = new PromoCodeOperation(application, promoCode, "" + deal.getMerchantID(), this);
				promoOp.execute();
			}
			else {
				Toast.makeText(activity, getString(R.string.e_purchase_no_promo_code_entered), Toast.LENGTH_LONG).show();			
			}			
		}
	}

	@Override
	public void onPromoCodeSuccess(BigDecimal value, Boolean expired, String promoCode, Boolean used) {
		hideProgress();
		mDiscount = new BigDecimal("0");
		
		if (expired) {

			redeem = false;
			mDiscount = new BigDecimal(0);
			calculateTotal();
			Toast.makeText(activity, getString(R.string.e_purchase_promo_code_expired), Toast.LENGTH_LONG).show();
			referralField.setTextColor(getResources().getColor(R.color.red));
		} else if (used) {

			redeem = false;
			mDiscount = new BigDecimal(0);
			calculateTotal();
			Toast.makeText(activity, getString(R.string.e_purchase_promo_code_used), Toast.LENGTH_LONG).show();
			referralField.setTextColor(getResources().getColor(R.color.red));
		} else {

			usedPromoCode = true;

			mDiscount = value;
			mPromoCode = promoCode;

			BigDecimal price = DataStore.getInstance().getLockedInPrice();
			BigDecimal prePrice = new BigDecimal(0);
			BigDecimal finalPrice = new BigDecimal(0);

			try {
				// A non-numeric quantity text leaves the previous mQuantity in place.
				mQuantity = Integer.valueOf(quantityButton.getText().toString());
			} catch (NumberFormatException e) {
			}

			// Example: price 8.00 × quantity 2 = 16.00; with a 20.00 code the total clamps to 0.00
			// and the message reports 16.00 rather than 20.00.
			prePrice = price.multiply(new BigDecimal((mQuantity)));

			finalPrice = calculateTotal().max(new BigDecimal("0.00"));
			totalPurchasePrice.setTextColor(getResources().getColor(R.color.green));
			referralField.setTextColor(getResources().getColor(R.color.green));

			// When the discount covers the whole price, report the full pre-discount amount
			if (finalPrice.compareTo(new BigDecimal("0.00")) == 0) {

				BigDecimal discount = prePrice.subtract(new BigDecimal("0.00"));
				Toast.makeText(activity, String.format("Promo code success! You've earned $%.02f off!", discount.floatValue()), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, String.format("Promo code success! You've earned $%.02f off!", value), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onPromoCodeUsedSuccess() {}

	@Override
	public void onPromoCodeUsedError() {
		// Drops the discount so the shown total no longer includes it.
		mDiscount = new BigDecimal(0);
		calculateTotal();
	}

	@Override
	public void onPromoCodeError() {
		hideProgress();

		redeem = false;
		mDiscount = new BigDecimal("0");
		calculateTotal();
		referralField.setTextColor(activity.getResources().getColor(R.color.red));
		Toast.makeText(activity, getString(R.string.e_purchase_not_promo_code), Toast.LENGTH_LONG).show();
	}

	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * Applies the app's typefaces, then scales each base size by the shared font multiplier, e.g.
	 * a multiplier of 1.25 makes the merchant name 32.5.
	 */
	public void setFonts() {
		merchant.setTypeface(application.azulFonts.avenirMedium);
		priceReg.setTypeface(application.azulFonts.avenirMedium);
		purchasePrice.setTypeface(application.azulFonts.avenirMedium);
		totalPurchasePrice.setTypeface(application.azulFonts.avenirMedium);
		purchaseBtn.setTypeface(application.azulFonts.avenirBold);
		totalTitle.setTypeface(application.azulFonts.avenirMedium);
		referralCodeTitle.setTypeface(application.azulFonts.avenirMedium);
		quantityTitle.setTypeface(application.azulFonts.avenirMedium);
		referralField.setTypeface(application.azulFonts.avenirRegular);

		percentageOff.setTypeface(application.azulFonts.avenirMedium);
		quantityButton.setTypeface(application.azulFonts.avenirMedium);

		paymentTitle.setTypeface(application.azulFonts.avenirMedium);
		noPayments.setTypeface(application.azulFonts.avenirMedium);
		
		float multiplier = AzulFonts.getInstance(this.activity).fontMultiplier;
		merchant.setTextSize(26 * multiplier);
		priceReg.setTextSize(16 * multiplier);
		purchasePrice.setTextSize(16 * multiplier);
		quantityTitle.setTextSize(16 * multiplier);
		referralCodeTitle.setTextSize(16 * multiplier);
		totalTitle.setTextSize(16 * multiplier);
		totalPurchasePrice.setTextSize(20 * multiplier);
		referralField.setTextSize(16 * multiplier);
		purchaseBtn.setTextSize(24 * multiplier);
		percentageOff.setTextSize(16 * multiplier);
		quantityButton.setTextSize(16 * multiplier);
		
		paymentTitle.setTextSize(16 * multiplier);
		noPayments.setTextSize(16 * multiplier);
	}

	@Override
	public void onPurchaseDealSuccess(Voucher voucher) {
		hideProgress();
		int userId = Memory.getInstance(getActivity()).getUserId();

		RateThisApp.onStart(activity);

		if (!AzulApp.debug) {
			AzulFlurry flurry = AzulFlurry.getInstance(application);
			flurry.sendFlurryEventDeals("Deal_Purchase_Complete", userId, queryId, deal, "default");
		}

		AzulMainActivity mainActivity = (AzulMainActivity) getActivity();
		if (mainActivity != null) {
			if (voucher.getVoucherCode() != null) {
				VoucherFragment voucherFrag = VoucherFragment.newInstance(voucher.getVoucherCode(), false);
				
				// The purchase list replaces this screen first, so the voucher fragment is then
				// added over it.
				activity.replaceFragment(new MyPurchasesFragment(), true);
				mainActivity.addFragment(voucherFrag, false);
			} else {
				Toast.makeText(getActivity(), "Missing voucher code.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPurchaseDealError(String error) {
		// The error dialog cannot be dismissed by back or outside taps; only OK closes it.
		AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Error").setMessage(error).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setCancelable(false).create();
		alertDialog.show();

		hideProgress();
		confirmDialog.cancel();
	}

	@Override
	public void onFeedbackSuccess() {}

	@Override
	public void onFeedbackError(String error) {}

	@Override
	public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
		// Stores the fetched cards on the current user; the spinner is not rebuilt here.
		if (application != null) {
			application.getCurrentUser().setPaymentCards(paymentCards);
		}
	}

	@Override
	public void onGetCardsError(String error) {}

	/**
	 * Flips the favorite flag on the focused deal and on DataStore's original deal copy, refreshes
	 * the activity's deal list, then sends the new state with FavoriteDealOperation. The result
	 * callbacks below do nothing.
	 */
	public void addFavorite(View view) {

		boolean favorite = false;
		if (!deal.isFavorite()) {
			favorite = true;
		}

		deal.setFavorite(favorite);

		if (DataStore.getInstance().getOrigDeal() != null) {
			DataStore.getInstance().getOrigDeal().setFavorite(favorite);
		}

		activity.updateDealAdapter();

		FavoriteDealOperation favOp = new FavoriteDealOperation(application, deal.getDealID(), favorite, this);

		favOp.execute();
	}

	@Override
	public void onPaymentAddFinishSuccess() {
		// Rebuilds the spinner so the new card appears and the button becomes "Confirm".
		initSpinner();
		DataStore.getInstance().setAddCardFinishListener(null);
	}

	@Override
	public void onPaymentAddFinishFailure() {}
	
	@Override
	public void onFavoriteSuccess() {
		
	}

	@Override
	public void onFavoriteError(String error) {
	
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Called because onStart enables the options menu; the share item is always shown, and the
		// drinks item only when the deal has drinks.
		menu.findItem(R.id.mi_main_share).setVisible(true);	
		
		menu.findItem(R.id.mi_main_drinks).setVisible(deal.hasDrinks());
			
		super.onCreateOptionsMenu(menu, inflater);
	}

}
