/*
 * Holds one party member's names, flags and payment figures, read from a JSON member entry with
 * zero, empty or false defaults. Party creates these from its active and cancelled arrays and may
 * then set is_leader on the current user's entry.
 */
package com.lanmeno.android.pojos;

import org.json.JSONObject;

public class PartyMember {
    private String firstName;
    private String lastName;
    private int is_leader;
    /**
     * Party treats the value 1 as the entry that may receive the leader flag.
     */
    private int is_current_user;
    private boolean has_paid;
    private int discount;
    private int order_num;
    private int has_update;

    /**
     * has_update is not copied, so the copy holds 0 there; the name strings are shared references.
     */
    public PartyMember(PartyMember obj){
        this.firstName = obj.firstName;
        this.lastName = obj.lastName;
        this.is_current_user = obj.is_current_user;
        this.is_leader = obj.is_leader;
        this.order_num = obj.order_num;
        this.discount = obj.discount;
        this.has_paid = obj.has_paid;
    }
    /**
     * is_leader and has_update are not read from JSON and start at 0; Party's constructor sets
     * is_leader afterwards when this is the current user and the response marks a leader.
     */
    public PartyMember(JSONObject obj){
        setFirstName((obj.optString("firstname", "")));
        setLastName((obj.optString("lastname", "")));
        setIs_current_user(obj.optInt("is_current_user", 0));
        setOrder_num(obj.optInt("order_num", 0));
        setDiscount(obj.optInt("discount", 0));
        setHas_paid(obj.optBoolean("has_paid", false));
    }

    public int getHas_update() {
        return has_update;
    }
    public void setHas_update(int has_update) {
        this.has_update = has_update;
    }
    public boolean getHas_paid() {
        return has_paid;
    }
    public void setHas_paid(boolean has_paid) {
        this.has_paid = has_paid;
    }
    public int getDiscount() {
        return discount;
    }
    public void setDiscount(int discount) {
        this.discount = discount;
    }
    public int getOrder_num() {
        return order_num;
    }
    public void setOrder_num(int order_num) {
        this.order_num = order_num;
    }
    public int getIs_leader() {
        return is_leader;
    }
    public void setIs_leader(int is_leader) {
        this.is_leader = is_leader;
    }
    public int getIs_current_user() {
        return is_current_user;
    }
    public void setIs_current_user(int is_current_user) {
        this.is_current_user = is_current_user;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
