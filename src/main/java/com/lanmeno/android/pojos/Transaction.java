package com.lanmeno.android.pojos;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One purchase made with a reservation, parsed from JSON. Amounts are in cents; settled is 0 while
 * the purchase is pending and 1 once it is settled.
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 474747474747474747L;
	private String id;
	private String name;
	private String bw_image_url;
	private int settled;
	private int percent_discount;
	private int settled_amount;
	private int settled_amount_with_discount;
	private int tax_amount;
	private int amount_refunded;

	public Transaction(JSONObject obj) {
		id = obj.optString("id", "");
		name = obj.optString("name", "");
		bw_image_url = obj.optString("bw_image_url", "");
		settled = obj.optInt("settled", 0);
		percent_discount = obj.optInt("percent_discount", 0);
		settled_amount = obj.optInt("settled_amount", 0);
		settled_amount_with_discount = obj.optInt("settled_amount_with_discount", 0);
		tax_amount = obj.optInt("tax_amount", 0);
		amount_refunded = obj.optInt("amount_refunded", 0);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBw_image_url() {
		return bw_image_url;
	}

	public int getSettled() {
		return settled;
	}

	public int getPercent_discount() {
		return percent_discount;
	}

	/**
	 * The bill total, tax included.
	 */
	public int getSetSettled_amount() {
		return settled_amount;
	}

	/**
	 * What the user paid after the discount.
	 */
	public int getSettled_amount_with_discount() {
		return settled_amount_with_discount;
	}

	public int getTax_amount() {
		return tax_amount;
	}

	public int getAmount_refunded() {
		return amount_refunded;
	}
}
