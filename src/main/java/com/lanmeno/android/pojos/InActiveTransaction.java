/*
 * Turns one credit-history JSON entry into a flat record. Type, date, old credit, sign, credit
 * change amount and description are read for every entry. A nested data object then adds referral
 * fields when type is Referral, or purchase, punch-card and local-timestamp fields when type is
 * Purchase. Both timestamps are parsed as UTC with the pattern from DateUtil. A no-argument
 * constructor and a copy constructor build records without JSON, and getters and setters expose
 * the fields, including a Party and a reservation date that the JSON constructor never sets.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class InActiveTransaction{
	
	private final String TAG = ActiveTransaction.class.getSimpleName();
	private int processed;
	private int bonus_percent;
	private int user_fee;
	private int multiplier;
	private int credit_change_amount;
	private int min_transaction_amount;
	private int num_punches_max;
	private int num_punches_used;
	private int punch_card;
	private int punch_card_reward;
	
	private static final long serialVersionUID = 293703232323232323L;
	/**
	 * Assigned only through setParty.
	 */
	private Party party;
	
	private int old_credit;
	private int sign;
	private int referrer;
	
	/**
	 * Parsed from the top-level date string in UTC; stays null when that string is missing or
	 * fails to parse.
	 */
	private Date date;
	/**
	 * Set only for Purchase entries, from data.local_timestamp, using the same UTC formatter as
	 * date.
	 */
	private Date local_timestamp;
	
	/**
	 * Filled from the description key for every entry type, not just for purchases.
	 */
	private String credit_description;
	
	public String getCredit_descriptiont() {
		return credit_description;
	}

	public void setCredit_description(String credit_description) {
		this.credit_description = credit_description;
	}

	private String type;
	private String other_user_name;
	private int punch_card_number;
	/**
	 * Read with optBoolean, so a missing or non-boolean value gives false.
	 */
	private boolean is_punch_card;
	
	private int amount;
	private int credit_used;
	private int amount_refunded;
	private int discount;
	private int percent_discount;
	private int last_four;
	private int promo_code_amount;
	private int refund_issued;
	private int refund_requested;
	private int tax_amount;
	
	private String restaurant_name;
	private String promo_code_name;

	/**
	 * No constructor reads this from JSON; it changes only through setReservation_date or by
	 * copying.
	 */
	private Date reservation_date;
	
	
	public boolean getIs_punch_card() {
		return is_punch_card;
	}

	public void setIs_punch_card(boolean is_punch_card) {
		this.is_punch_card = is_punch_card;
	}
	
	/**
	 * Never throws. JSON and date-parse errors are printed, and the affected fields keep their
	 * defaults while construction carries on.
	 */
	public InActiveTransaction(JSONObject jObject){
		
		// This local shadows the type field. The field is set through setType, while this local
		// value chooses the branch below.
		String type;
		setType(jObject.optString("type", ""));
		String date = jObject.optString("date", "");
		String timeStamp = date;
		// A single formatter pinned to UTC is reused for both date and local_timestamp, so both
		// strings are interpreted as UTC.
		SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_ISO);
		Calendar cal = Calendar.getInstance();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utctimed;
		try {
			// If parsing throws ParseException, the stack trace is printed and date stays null;
			// the common fields below are still read.
			utctimed = sdf.parse(timeStamp);
			setDate(utctimed);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		setOld_credit(jObject.optInt("old_credit", 0));
		setSign(jObject.optInt("sign",0));
		setCredit_change_amount(jObject.optInt("credit_change_amount", 0));
		
		// Reads the same key again, so it matches what was already passed to setType.
		type = jObject.optString("type", "");
		setCredit_description(jObject.optString("description", ""));
		
		JSONObject data;
		try {
			// data is required. If it is missing or not an object, getJSONObject throws, the outer
			// catch prints it, and no type-specific field is set. The common fields above are
			// kept.
			data = jObject.getJSONObject("data");
			// Type matching ignores case, so referral or PURCHASE also match. Any other type reads
			// nothing from data.
			if (type.equalsIgnoreCase("Referral")){
				
				this.setOther_user_name(data.optString("other_user_name", ""));
				this.setReferrer(data.optInt("referrer", 0));

			}
			else if (type.equalsIgnoreCase("Purchase")){
				// Every purchase number defaults to 0 when its key is missing; restaurant_name and
				// promo_code_name default to empty strings.
				this.setAmount(data.optInt("amount", 0));
				this.setProcessed(data.optInt("processed", 0));
				this.setCredit_used(data.optInt("credit_used", 0));
				this.setUser_fee(data.optInt("user_fee", 0));
				this.setAmount_refunded(data.optInt("amount_refunded", 0));
				this.setDiscount(data.optInt("discount", 0));
				this.setLast_four(data.optInt("last_four", 0));
				this.setPercent_discount(data.optInt("percent_discount", 0));
				this.setMultiplier(data.optInt("multiplier", 0));
				this.setPromo_code_amount(data.optInt("promo_code_amount", 0));
				this.setRefund_issued(data.optInt("refund_issued", 0));
				this.setRefund_requested(data.optInt("refund_requested", 0));
				this.setTax_amount(data.optInt("tax_amount", 0));
				this.setRestaurant_name(data.optString("restaurant_name", ""));
				this.setPromo_code_name(data.optString("promo_code_name", ""));
				this.setBonus_percent(data.optInt("bonus_percent", 0));

				// Read as a string here and parsed only after the punch-card fields. An empty or
				// malformed value leaves local_timestamp null.
				String localTimeStamp = data.optString("local_timestamp", "");
				this.setMin_transaction_amount(data.optInt("min_transaction_amount", 0));
				this.setNum_punches_max(data.optInt("num_punches_max", 0));
				this.setNum_punches_used(data.optInt("num_punches_used", 0));
				this.setPunch_card(data.optInt("punch_card", 0));
				this.setPunch_card_reward(data.optInt("punch_card_reward", 0));
				this.setPunch_card_number(data.optInt("punch_card_number", 0));
				this.setIs_punch_card(data.optBoolean("is_punch_card", false));
				
				// A parse failure is caught locally and happens last, so every purchase field
				// above is already set when it occurs.
				try {
					Date utcLocalTimeStamped = sdf.parse(localTimeStamp);
					this.setLocal_timestamp(utcLocalTimeStamped);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * All numeric fields start at 0, is_punch_card at false, and all object fields at null.
	 */
	public InActiveTransaction(){}//Default do nothing constructor
	
	/**
	 * Fields are copied one by one. The Date fields are assigned by reference, so both records
	 * share the same Date instances, and mutating one of those Dates shows in both records.
	 */
	public InActiveTransaction(InActiveTransaction orig) {
		this.bonus_percent = orig.bonus_percent;
		this.credit_change_amount = orig.credit_change_amount;
		this.amount = orig.amount;
		this.credit_used = orig.credit_used;
		this.amount_refunded = orig.amount_refunded;
		this.discount = orig.discount;
		this.last_four = orig.last_four;
		this.percent_discount = orig.percent_discount;
		this.multiplier = orig.multiplier;
		this.restaurant_name = orig.restaurant_name;
		this.promo_code_amount = orig.promo_code_amount;
		this.promo_code_name = orig.promo_code_name;
		this.refund_issued = orig.refund_issued;
		this.refund_requested = orig.refund_requested;
		this.tax_amount = orig.tax_amount;
		this.old_credit = orig.old_credit;
		this.sign = orig.sign;
		this.type = orig.type;
		this.other_user_name = orig.other_user_name;
		this.date = orig.date;
		this.local_timestamp = orig.local_timestamp;
		this.reservation_date = orig.reservation_date;
		this.referrer = orig.referrer;
		this.processed = orig.processed;
		this.user_fee = orig.user_fee;
		this.min_transaction_amount = orig.min_transaction_amount;
		this.num_punches_max = orig.num_punches_max;
		this.num_punches_used = orig.num_punches_used;
		this.punch_card = orig.punch_card;
		this.punch_card_reward = orig.punch_card_reward;
        this.is_punch_card = orig.is_punch_card;
        this.credit_description = orig.credit_description;
        this.punch_card_number = orig.punch_card_number;

	}

	public int getPunch_card_number() {
		return punch_card_number;
	}

	public void setPunch_card_number(int number) {
		this.punch_card_number = number;
	}

	public int getMin_transaction_amount() {
		return min_transaction_amount;
	}

	public void setMin_transaction_amount(int min_transaction_amount) {
		this.min_transaction_amount = min_transaction_amount;
	}

	public int getNum_punches_max() {
		return num_punches_max;
	}

	public void setNum_punches_max(int num_punches_max) {
		this.num_punches_max = num_punches_max;
	}

	public int getNum_punches_used() {
		return num_punches_used;
	}

	public void setNum_punches_used(int num_punches_used) {
		this.num_punches_used = num_punches_used;
	}

	public int getPunch_card() {
		return punch_card;
	}

	public void setPunch_card(int punch_card) {
		this.punch_card = punch_card;
	}

	public int getPunch_card_reward() {
		return punch_card_reward;
	}

	public void setPunch_card_reward(int punch_card_reward) {
		this.punch_card_reward = punch_card_reward;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getProcessed() {
		return this.processed;
	}
	
	public void setParty(Party party) {
		this.party = party;
	}

	public Party getParty() {
		return party;
	}
	
	
		
	public void setBonus_percent(int bonus_percent) {
		this.bonus_percent = bonus_percent;
	}

	public int getBonus_percent() {
		return bonus_percent;
	}

	
	public void setUser_fee(int user_fee) {
		this.user_fee = user_fee;
	}

	public int getUser_fee() {
		return user_fee;
	}
	
	public void setCredit_change_amount(int credit_change_amount) {
		this.credit_change_amount = credit_change_amount;
	}

	public int getCredit_change_amount() {
		return credit_change_amount;
	}
	
	
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public void setCredit_used(int credit_used) {
		this.credit_used = credit_used;
	}

	public int getCredit_used() {
		return credit_used;
	}

	public void setAmount_refunded(int amount_refunded) {
		this.amount_refunded = amount_refunded;
	}

	public int getAmount_refunded() {
		return amount_refunded;
	}

	
	public void setDiscount(int getDiscount) {
		this.discount = getDiscount;
	}

	public int getDiscount() {
		return discount;
	}

	public void setPercent_discount(int percent_discount) {
		this.percent_discount = percent_discount;
	}

	public int getPercent_discount() {
		return percent_discount;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setLast_four(int last_four) {
		this.last_four = last_four;
	}

	public int getLast_four() {
		return last_four;
	}

	
	public void setPromo_code_amount(int promo_code_amount) {
		this.promo_code_amount = promo_code_amount;
	}

	public int getPromo_code_amount() {
		return promo_code_amount;
	}

	
	public void setRefund_issued(int refund_issued) {
		this.refund_issued = refund_issued;
	}

	public int getRefund_issued() {
		return refund_issued;
	}

	public void setRefund_requested(int refund_requested) {
		this.refund_requested = refund_requested;
	}

	public int getRefund_requested() {
		return refund_requested;
	}

	public void setTax_amount(int tax_amount) {
		this.tax_amount = tax_amount;
	}

	public int getTax_amount() {
		return tax_amount;
	}
	
	public void setOld_credit(int old_credit) {
		this.old_credit = old_credit;
	}

	public int getOld_credit() {
		return old_credit;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public int getSign() {
		return sign;
	}

	public void setReferrer(int referrer) {
		this.referrer = referrer;
	}

	public int getReferrer() {
		return referrer;
	}	

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setOther_user_name(String other_user_name) {
		this.other_user_name = other_user_name;
	}

	public String getOther_user_name() {
		return other_user_name;
	}

	public void setRestaurant_name(String restaurant_name) {
		this.restaurant_name = restaurant_name;
	}

	public String getRestaurant_name() {
		return restaurant_name;
	}

	public void setPromo_code_name(String promo_code_name) {
		this.promo_code_name = promo_code_name;
	}

	public String getPromo_code_name() {
		return promo_code_name;
	}
	
	/**
	 * Stores the Date reference as given, without copying it; the getters below return that same
	 * reference.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
	
	public void setLocal_timestamp(Date local_timestamp) {
		this.local_timestamp = local_timestamp;
	}

	public Date getLocal_timestamp() {
		return local_timestamp;
	}
	

	public void setReservation_date(Date reservation_date) {
		this.reservation_date = reservation_date;
	}

	public Date getReservation_date() {
		return reservation_date;
	}
}
