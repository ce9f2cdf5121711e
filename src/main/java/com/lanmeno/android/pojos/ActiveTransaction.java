/*
 * Holds one transaction's restaurant, discount, status and punch-card values, filled either from a
 * JSON object or by copying another instance field by field. The JSON constructor gives each
 * missing key a default, and it parses the start_time text into a Date with the parser set to UTC.
 * Status values such as cancelled, expired and used are kept as the ints read from JSON. The rest
 * of the class is getters and setters that store values without checks.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ActiveTransaction
{
    private String restaurant_name;
    private String visa_merchant_id;
    private Party party;
    private int duration;
    private int cancelled;
    private int expired;
    private int used;
    private int multiplier;
    private int percent_discount;
    private String restaurant_id;
    private String reservation_id;
    private int min_transaction_amount;
    private int num_punches_max;
    private int num_punches_used;
    private int punch_card;
    private int punch_card_reward;
    private int is_punch_card;
    private int punch_card_number;

    public ActiveTransaction() {}

    /**
     * Each key is read with optInt or optString, so a missing key, or a value optInt cannot read
     * as a number, falls back to 0 or the empty string instead of throwing.
     */
    public ActiveTransaction(JSONObject obj) {
        setDuration(obj.optInt("duration", 0));
        setCancelled(obj.optInt("cancelled", 0));
        setExpired(obj.optInt("expired", 0));
        setMultiplier(obj.optInt("multiplier", 0));
        setPercent_discount(obj.optInt("percent_discount", 0));
        setReservation_id(obj.optString("reservation_id", ""));
        // restaurant_id arrives as a number but is kept as text, so 42 becomes "42" and a missing
        // key becomes "0".
        setRestaurant_id(obj.optInt("restaurant_id", 0) + "");
        setUsed(obj.optInt("used", 0));
        setRestaurant_name(obj.optString("restaurant_name", ""));
        setVisa_merchant_id(obj.optString("visa_merchant_id", ""));
        String dateString = obj.optString("start_time", "");
        setMin_transaction_amount(obj.optInt("min_transaction_amount", 0));
        setNum_punches_max(obj.optInt("num_punches_max", 0));
        setNum_punches_used(obj.optInt("num_punches_used", 0));
        setPunch_card(obj.optInt("punch_card", 0));
        setPunch_card_reward(obj.optInt("punch_card_reward", 0));
        setIs_punch_card(obj.optInt("is_punch_card", 0));
        setPunch_card_number(obj.optInt("punch_card_number", 0));

        Date schedule = new Date(System.currentTimeMillis());
        Date d = new Date(System.currentTimeMillis());

        // start_time is sent as an ISO timestamp in UTC
        SimpleDateFormat simpleDate = new SimpleDateFormat(DateUtil.FORMAT_ISO);
        
        TimeZone tz;
        Calendar ca = Calendar.getInstance();
        tz= ca.getTimeZone();
        // Setting the parser's zone to UTC makes the parsed instant independent of the device's
        // default zone for any zone information the format does not take from the text.
        simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A missing start_time is parsed as the empty string, which throws just as a mismatched
        // format does. The stack trace is printed and start_time stays null for this instance,
        // while every other field is already set.
        try {
			d = simpleDate.parse(dateString);
			setStart_time(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    }

    /**
     * Copies every field except party, which stays null in the copy. start_time is shared rather
     * than duplicated, so mutating that Date through either instance shows in both.
     */
    public ActiveTransaction(ActiveTransaction obj) {
    	this.cancelled = obj.cancelled;
    	this.start_time = obj.start_time;
    	this.duration = obj.duration;
    	this.restaurant_id = obj.restaurant_id;
    	this.expired = obj.expired;
    	this.duration = obj.duration;
    	this.percent_discount = obj.percent_discount;
    	this.multiplier = obj.multiplier;
    	this.used = obj.used;
    	this.restaurant_name = obj.restaurant_name;
    	this.reservation_id = obj.reservation_id;
    	this.visa_merchant_id = obj.visa_merchant_id;
    	this.min_transaction_amount = obj.min_transaction_amount;
    	this.num_punches_max = obj.num_punches_max;
    	this.num_punches_used = obj.num_punches_used;
    	this.punch_card = obj.punch_card;
    	this.punch_card_reward = obj.punch_card_reward;
    	this.is_punch_card = obj.is_punch_card;
    	this.punch_card_number = obj.punch_card_number;
    }
    
    public void setPunch_card_number(int punch_card_number) {
		this.punch_card_number = punch_card_number;
	}
    
    public int getPunch_card_number() {
		return punch_card_number;
	}

    public int getIs_punch_card() {
		return is_punch_card;
	}

    
    public void setIs_punch_card(int is_punch_card) {
		this.is_punch_card = is_punch_card;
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

    /**
     * party is never read from JSON or copied, so it is only ever set through this setter.
     */
    public void setParty(Party party) {
        this.party = party;
    }

    public Party getParty() {
        return party;
    }

    public String getReservation_id() {
        return reservation_id;
    }

    public void setReservation_id(String reservation_id) {
        this.reservation_id = reservation_id;
    }

    /**
     * Null when the JSON constructor could not parse start_time, or when the no-argument
     * constructor was used and nothing has set it.
     */
    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public String getRestaurant_name() {
        return restaurant_name;
    }

    public void setRestaurant_name(String RestaurantName) {
        this.restaurant_name = RestaurantName;
    }

    /**
     * Kept as text even though the JSON constructor reads the id as a number.
     */
    public void setRestaurant_id(String restaurant_id) {
        this.restaurant_id = restaurant_id;
    }

    public String getRestaurant_id() {
        return restaurant_id;
    }

    public String getVisa_merchant_id() {
        return visa_merchant_id;
    }

    public void setVisa_merchant_id(String visa_merchant_id) {
        this.visa_merchant_id = visa_merchant_id;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getUsed() {
        return used;
    }

    public void setExpired(int expired) {
        this.expired = expired;
    }

    public int getExpired() {
        return expired;
    }

    public void setCancelled(int cancelled) {
        this.cancelled = cancelled;
    }

    public int getCancelled() {
        return cancelled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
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

    private Date start_time;
}
