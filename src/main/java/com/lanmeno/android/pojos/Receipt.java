/*
 * Holds a payment receipt read from one JSON object: amounts and credit figures as ints defaulting
 * to 0, the last four card digits, a promo code name and amount, and a transaction time parsed as
 * an ISO string in UTC. A copy constructor duplicates every field by assignment, so the Date
 * object is shared.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Receipt {
    private int card_last_four;
    private Date transaction_time;
    private int total_amount;
    private int final_amount;
    private int tax;
    private int tb_credit_before;
    private int tb_credit_after;
    private int refunded;
    private int settled;
    private int discount;
    private int amount_refunded;
    private String promo_code_name;
    private int promo_code_amount;

    /**
     * No exception escapes: numeric keys fall back to 0 and an unparsable time only prints a stack
     * trace.
     */
    public Receipt(JSONObject obj) {
        // isNull is true both for an absent key and for a JSON null, and either case stores 0.
        // Being an int, the value loses leading zeros, so a string 0123 is held as 123.
        if (obj.isNull("card_last_four")) {
            setCard_last_four(0);
        } else {
            setCard_last_four(obj.optInt("card_last_four", 0));
        }
        // An empty or malformed string makes parse throw, so transaction_time stays null; the
        // current time held in date is never stored.
        String dateString = obj.optString("transaction_time", "");
        Date date = new Date(System.currentTimeMillis());
        Date currentDate = new Date(System.currentTimeMillis());

        SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_ISO);
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Parsing in UTC makes the stored Date the same instant whatever the device time zone.
        formatIso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = formatIso.parse(dateString);
            setTransaction_time(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Each amount is read with optInt, which truncates a JSON double to an int and gives 0 for
        // a missing key.
        setTotal_amount(obj.optInt("total_amount", 0));
        setFinal_amount(obj.optInt("final_amount", 0));
        setTax(obj.optInt("tax", 0));
        setTb_credit_before(obj.optInt("tb_credit_before", 0));
        setTb_credit_after(obj.optInt("tb_credit_after", 0));
        setRefunded(obj.optInt("refunded", 0));
        setSettled(obj.optInt("settled", 0));
        setDiscount(obj.optInt("discount", 0));
        setAmount_refunded(obj.optInt("amount_refunded", 0));
        setPromo_code_amount(obj.optInt("promo_code_amount", 0));
        // A missing or JSON null promo_code_name both become an empty string, so the getter does
        // not return null after JSON construction.
        if (obj.isNull("promo_code_name")) {
            setPromo_code_name("");
        } else {
            setPromo_code_name(obj.optString("promo_code_name", ""));
        }
    }

    /**
     * Copies all thirteen fields; transaction_time ends up as the same Date object as the
     * source's.
     */
    public Receipt(Receipt obj) {
        this.card_last_four = obj.card_last_four;
        this.transaction_time = obj.transaction_time;
        this.total_amount = obj.total_amount;
        this.final_amount = obj.final_amount;
        this.tax = obj.tax;
        this.tb_credit_before = obj.tb_credit_before;
        this.tb_credit_after = obj.tb_credit_after;
        this.refunded = obj.refunded;
        this.settled = obj.settled;
        this.discount = obj.discount;
        this.amount_refunded = obj.amount_refunded;
        this.promo_code_name = obj.promo_code_name;
        this.promo_code_amount = obj.promo_code_amount;
    }

    public Date getTransaction_time() {
        return transaction_time;
    }

    public void setTransaction_time(Date transaction_time) {
        this.transaction_time = transaction_time;
    }

    public int getCard_last_four() {
        return card_last_four;
    }

    public void setTotal_amount(int total_amount) {
        this.total_amount = total_amount;
    }

    public int getTotal_amount() {
        return this.total_amount;
    }

    public void setCard_last_four(int card_last_four) {
        this.card_last_four = card_last_four;
    }

    public int getFinal_amount() {
        return final_amount;
    }

    public void setFinal_amount(int final_amount) {
        this.final_amount = final_amount;
    }

    public int getTax() {
        return tax;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public int getTb_credit_before() {
        return tb_credit_before;
    }

    public void setTb_credit_before(int tb_credit_before) {
        this.tb_credit_before = tb_credit_before;
    }

    public int getTb_credit_after() {
        return tb_credit_after;
    }

    public void setTb_credit_after(int tb_credit_after) {
        this.tb_credit_after = tb_credit_after;
    }

    public int getRefunded() {
        return refunded;
    }

    public void setRefunded(int refunded) {
        this.refunded = refunded;
    }

    public int getSettled() {
        return settled;
    }

    public void setSettled(int settled) {
        this.settled = settled;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getAmount_refunded() {
        return amount_refunded;
    }

    public void setAmount_refunded(int amount_refunded) {
        this.amount_refunded = amount_refunded;
    }

    public int getPromo_code_amount() {
        return promo_code_amount;
    }

    public void setPromo_code_amount(int promo_code_amount) {
        this.promo_code_amount = promo_code_amount;
    }

    public String getPromo_code_name() {
        return promo_code_name;
    }

    public void setPromo_code_name(String promo_code_name) {
        this.promo_code_name = promo_code_name;
    }
}
