/*
 * Shows the receipt for the purchase currently focused in the shared DataStore singleton. On each
 * start, setupImage binds the views, hides the optional rows, sets the fonts, and sizes and loads
 * the header image from the focused transaction. getData then starts an asynchronous fetch keyed
 * by the focused purchase id. When the receipt arrives through the listener callback, setupView
 * fills in the date, amounts, optional rows and tap-to-explain popups. setupView depends on the
 * fields that setupImage binds, so the binding must happen first.
 */
package com.lanmeno.android.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.GetReceiptOperation;
import com.lanmeno.android.pojos.Receipt;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.ActionItem;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.ImageUtils;
import com.lanmeno.android.util.QuickAction;

import java.text.SimpleDateFormat;

/**
 * The fragment passes itself to GetReceiptOperation in getData, so the fetched receipt or an error
 * comes back through the two callbacks at the end.
 */
public class ReceiptFragment extends AzulFragment implements GetReceiptOperation.OnGetReceiptListener{
	private static final String TAG = ReceiptFragment.class.getSimpleName();
	
	//UI Components
	private ImageView iv_receipt_image;
	private TextView tv_restaurant_name;
	private TextView tv_purchase_time;
	private Button bt_cash_back;
	private Button bt_credit;
	private Button bt_tb_savings;
	private TextView tv_total_bill;
	private TextView tv_total_bill_money;
	private TextView tv_tax;
	private TextView tv_tax_money;
	private TextView tv_subtotal;
	private TextView tv_subtotal_money;
	private TextView tv_promo_code;
	private TextView tv_promo_code_money;
	private TextView tv_tb_credit;
	private TextView tv_tb_credit_money;
	private TextView tv_tb_savings;
	private TextView tv_tb_savings_money;
	private TextView tv_cash_back;
	private TextView tv_cash_back_money;
	private LinearLayout ll_tb_credit;
	private LinearLayout ll_promo_code;
	private LinearLayout ll_cash_back;
	private LinearLayout ll_tb_savings;
	
	//variables
	private Transaction transaction;
	/**
	 * Null until onGetReceiptSuccess stores the fetched receipt; setupView reads it for every
	 * value it shows.
	 */
	private Receipt receipt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With attachToRoot false, inflate returns the layout's own root and leaves attaching it
		// to the fragment framework.
		View view = inflater.inflate(R.layout.fragment_receipt, container, false);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Without this, onCreateOptionsMenu is never called and the dropdown and share items stay
		// visible.
		setHasOptionsMenu(true);
		// Views are bound here before the fetch starts, so they are already set when the callback
		// calls setupView.
		setupImage();
		// Runs on every onStart, so coming back to this screen fetches the receipt again.
		getData();
	}
	
	/**
	 * setup Image
	 */
	void setupImage(){
		//set transaction
		transaction = DataStore.getInstance().getFocusedTransaction();
		
		//main view
		View v = getView();

		//find UI components
		iv_receipt_image = (ImageView) v.findViewById(R.id.iv_receipt_image);
		tv_restaurant_name = (TextView) v.findViewById(R.id.tv_restaurant_name);
		tv_purchase_time = (TextView) v.findViewById(R.id.tv_purchase_time);
		tv_promo_code = (TextView) v.findViewById(R.id.tv_promo_code);
		tv_promo_code_money = (TextView) v.findViewById(R.id.tv_promo_code_money);
		tv_tb_credit = (TextView) v.findViewById(R.id.tv_tb_credit);
		tv_tb_credit_money = (TextView) v.findViewById(R.id.tv_tb_credit_money);
		tv_tb_savings = (TextView) v.findViewById(R.id.tv_tb_savings);
		tv_tb_savings_money = (TextView) v.findViewById(R.id.tv_tb_savings_money);
		tv_cash_back = (TextView) v.findViewById(R.id.tv_cash_back);
		tv_cash_back_money = (TextView) v.findViewById(R.id.tv_cash_back_money);
		bt_cash_back = (Button) v.findViewById(R.id.bt_cash_back);
		bt_credit = (Button) v.findViewById(R.id.bt_credit);
		bt_tb_savings = (Button) v.findViewById(R.id.bt_tb_savings);
		tv_total_bill = (TextView) v.findViewById(R.id.tv_total_bill);
		tv_total_bill_money = (TextView) v.findViewById(R.id.tv_total_bill_money);
		tv_tax = (TextView) v.findViewById(R.id.tv_tax);
		tv_tax_money = (TextView) v.findViewById(R.id.tv_tax_money);
		tv_subtotal = (TextView) v.findViewById(R.id.tv_subtotal);
		tv_subtotal_money = (TextView) v.findViewById(R.id.tv_subtotal_money);
		ll_tb_credit = (LinearLayout) v.findViewById(R.id.ll_tb_credit);
		ll_promo_code = (LinearLayout) v.findViewById(R.id.ll_promo_code);
		ll_cash_back = (LinearLayout) v.findViewById(R.id.ll_cash_back);
		ll_tb_savings = (LinearLayout) v.findViewById(R.id.ll_tb_savings);
		// The four optional rows start hidden, so none of them shows until the receipt has decided
		// which ones apply.
		ll_tb_credit.setVisibility(View.GONE);
		ll_promo_code.setVisibility(View.GONE);
		ll_cash_back.setVisibility(View.GONE);
		ll_tb_savings.setVisibility(View.GONE);
		// Must come after the findViewById calls above, because setFonts uses the fields they set.
		setFonts();
		
		//image
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// The image spans the full screen width and 33.5% of the screen height; for a
		// 1920-pixel-tall screen, 1920 * 33.5 / 100 = 643.2, which the cast cuts to 643.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, (int) (height * 33.5 / 100));

		iv_receipt_image.setLayoutParams(parms);
		// The image and name come from the focused transaction rather than the receipt, so they
		// appear before the server replies.
		ImageUtils.displayHighResTransactionImage(iv_receipt_image, transaction);
		// restaurant name
		tv_restaurant_name.setText(transaction.getName());
	}
	
	/**
	 * (Fill UI Components)
	 * Setup UI Components after getting data form server
	 */
	void setupView(){

		//Set time and date
		SimpleDateFormat sdf = new SimpleDateFormat("M/dd");
		// The same timestamp is formatted twice and joined, giving for example "3/05 at 4:07 PM",
		// using the default locale.
		String dateString = sdf.format(receipt.getTransaction_time());
		SimpleDateFormat sdf1 = new SimpleDateFormat("h:mm a");
		String timeString = sdf1.format(receipt.getTransaction_time());
		tv_purchase_time.setText(dateString+" at "+timeString);
		
		//Set money text views
		tv_total_bill_money.setText(String.format("$%.2f",receipt.getFinal_amount() / 100D));
		tv_tax_money.setText(String.format("$%.2f",receipt.getTax() / 100D));
		// The subtotal is derived as final amount minus tax; with final 1080 and tax 80, it shows
		// "$10.00".
		tv_subtotal_money.setText(String.format("$%.2f",(receipt.getFinal_amount() - receipt.getTax()) / 100D));
		tv_cash_back_money.setText(String.format("$%.2f",receipt.getAmount_refunded() / 100D));
		tv_cash_back.setText("Cash Back to card *"+receipt.getCard_last_four()+": ");
		
		//Set promo code
		if (receipt.getPromo_code_name().equalsIgnoreCase("")){
			ll_promo_code.setVisibility(View.GONE);
		}
		else{
			ll_promo_code.setVisibility(View.VISIBLE);
			tv_promo_code.setText("Promo Code \""+receipt.getPromo_code_name()+"\": ");
			tv_promo_code_money.setText(String.format("$%.2f",receipt.getPromo_code_amount() / 100D));
		}
		// Once a receipt arrives, the cash-back and savings rows are always shown, even when their
		// amounts are zero.
		ll_cash_back.setVisibility(View.VISIBLE);
		ll_tb_savings.setVisibility(View.VISIBLE);
		
		//Set TasteBud Credit
		int tb_credit = receipt.getTb_credit_before() - receipt.getTb_credit_after();
		if (tb_credit > 0){
			// The label depends on the current user's meal plan flag: 0 gives the credit wording,
			// and any other value gives the meal plan wording.
			if(application.getCurrentUser().getHas_meal_plan()==0){
				tv_tb_credit.setText("Applied TasteBud Credit: ");
			}else{
				tv_tb_credit.setText("Charged to Meal Plan: ");
			}
			ll_tb_credit.setVisibility(View.VISIBLE);
			tv_tb_credit_money.setText(String.format("$%.2f",tb_credit / 100D));
		}
		else{
			ll_tb_credit.setVisibility(View.GONE);
		}
		int tb_saving = receipt.getDiscount()+receipt.getPromo_code_amount();
		// The percentage is discount plus promo amount over the subtotal; for discount 150, promo
		// 50 and subtotal 1000, 200 / 1000 * 100 = 20, which "%.0f%%" prints as "20%".
		double percentage = ((tb_saving / (double)(receipt.getFinal_amount()-receipt.getTax()))*100D);
		tv_tb_savings.setText("TasteBud saving ("+
				String.format("%.0f%%",percentage)
				+" off): ");
		// The amount beside the percentage is the discount alone; the promo amount is not added
		// in.
		tv_tb_savings_money.setText(String.format("$%.2f",receipt.getDiscount() / 100D));
		
		//Setup QuickActions
		final ActionItem nextItem = new ActionItem(1, "If you have a Meal Plan, the cash back will cover the total bill",
				getResources().getDrawable(R.drawable.menu_down_arrow), true, 16);
		final QuickAction quickAction = new QuickAction(activity.getApplicationContext(), 1);
		quickAction.addActionItem(nextItem);
		bt_cash_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});
		final ActionItem nextItem2 = new ActionItem(1, "Total charged to your Meal Plan after TasteBud discounts, including taxes",
				getResources().getDrawable(R.drawable.menu_down_arrow), true, 16);
		final QuickAction quickAction2 = new QuickAction(activity.getApplicationContext(), 1);
		quickAction2.addActionItem(nextItem2);
		bt_credit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction2.show(v);
			}
		});
		final ActionItem nextItem3 = new ActionItem(1, "Your total TasteBud Discount does not apply to taxes",
				getResources().getDrawable(R.drawable.menu_down_arrow), true, 16);
		final QuickAction quickAction3 = new QuickAction(activity.getApplicationContext(), 1);
		quickAction3.addActionItem(nextItem3);
		bt_tb_savings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction3.show(v);
			}
		});
		}

	/**
	 * Set Fonts
	 */
	void setFonts(){
		// Applies one shared typeface from the application object to the labels and amounts.
		tv_restaurant_name.setTypeface(application.azulFonts.avenirMedium);
		tv_purchase_time.setTypeface(application.azulFonts.avenirMedium);
		tv_total_bill.setTypeface(application.azulFonts.avenirMedium);
		tv_total_bill_money.setTypeface(application.azulFonts.avenirMedium);
		tv_tax.setTypeface(application.azulFonts.avenirMedium);
		tv_tax_money.setTypeface(application.azulFonts.avenirMedium);
		tv_subtotal.setTypeface(application.azulFonts.avenirMedium);
		tv_subtotal_money.setTypeface(application.azulFonts.avenirMedium);
		tv_promo_code.setTypeface(application.azulFonts.avenirMedium);
		tv_promo_code_money.setTypeface(application.azulFonts.avenirMedium);
		tv_tb_credit_money.setTypeface(application.azulFonts.avenirMedium);
		tv_tb_savings.setTypeface(application.azulFonts.avenirMedium);
		tv_tb_savings_money.setTypeface(application.azulFonts.avenirMedium);
		tv_cash_back.setTypeface(application.azulFonts.avenirMedium);
		tv_cash_back_money.setTypeface(application.azulFonts.avenirMedium);
	}
	
	/**
	 * get Data
	 */
	void getData() {
		//get purchase_id
		String purchase_id = DataStore.getInstance().getFocus_purchase_id();
		//START: Get Receipt Data
		GetReceiptOperation getReceiptOperation = new GetReceiptOperation(application, purchase_id, this);
		// The operation runs asynchronously; its result arrives later through onGetReceiptSuccess
		// or onGetReceiptError, not here.
		getReceiptOperation.execute();
	}

	/**
	 * on prepare option menu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only defers to the superclass; the hiding of items happens in onCreateOptionsMenu.
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Create Options Menu on top right of action bar
	 * Also set visibility of UI components
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		//hide unrelated menu components
		MenuItem menuItem5 = menu.findItem(R.id.dropdown);
		// Both ids must already be in the menu the host has inflated, because findItem returns
		// null for an id it doesn't contain.
		menuItem5.setVisible(false);
		MenuItem menuItem6 = menu.findItem(R.id.mi_main_share);
		menuItem6.setVisible(false);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onGetReceiptSuccess(Receipt receipt) {
		// The receipt is stored before the isAdded check, so it is kept even when it is not drawn.
		this.receipt = receipt;
		// A receipt that arrives after the user left is not shown: setupView needs the activity.
		if (!isAdded()) {
			return;
		}
		setupView();
	}

	/**
	 * The message is not used; the screen keeps the hidden rows and the unset amounts left by
	 * setupImage.
	 */
	@Override
	public void onGetReceiptError(String message) {
		//TODO: handle error
	}
}
