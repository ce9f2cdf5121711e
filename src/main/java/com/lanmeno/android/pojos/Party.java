/*
 * Builds a party record from a server JSON response holding a "party" object and a "members"
 * object with "active" and "cancelled" arrays. Each array entry becomes a PartyMember in the
 * accepted or declined list. The top-level is_leader value is stored on the party and, when it is
 * 1, also set on whichever member entry has is_current_user 1. Scalar fields come from the nested
 * party object with defaults, and the expiration time is parsed as an ISO string in UTC.
 */
package com.lanmeno.android.pojos;

import com.lanmeno.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Party {

    private List<PartyMember> acceptedMembers;
    private List<PartyMember> declinedMembers;
    private String restaurantName;
    private int is_leader;
    private int duration;
    private Date expiration_time;
    private String party_id;
    private String restaurant_id;
    private String LeaderId;
    private int percent_discount;
    private int expired;
    private int multiplier;
    private String name;

    /**
     * Copies each field by reference assignment, so both parties share the same member lists and
     * the same expiration Date; adding a member to one list shows in both.
     */
    public Party(Party obj) {
        this.acceptedMembers = obj.acceptedMembers;
        this.declinedMembers = obj.declinedMembers;
        this.restaurantName = obj.restaurantName;
        this.is_leader = obj.is_leader;
        this.duration = obj.duration;
        this.expiration_time = obj.expiration_time;
        this.party_id = obj.party_id;
        this.restaurant_id = obj.restaurant_id;
        this.LeaderId = obj.LeaderId;
        this.percent_discount = obj.percent_discount;
        this.expired = obj.expired;
        this.multiplier = obj.multiplier;
        this.name = obj.name;
    }

    /**
     * is_leader is read before the try, so it is kept even if the rest fails. A missing "party",
     * "members", "active" or "cancelled" entry throws JSONException, which is only printed: the
     * lists then stay null (or, after a bad entry mid-loop, hold only entries read so far) and the
     * other fields keep their Java defaults.
     */
    public Party(JSONObject obj) {
        setIs_leader(obj.optInt("is_leader", 0));
        try {
            JSONObject partyObject = obj.getJSONObject("party");
            JSONObject members = obj.getJSONObject("members");
            JSONArray actives = members.getJSONArray("active");
            JSONArray cancelleds = members.getJSONArray("cancelled");
            acceptedMembers = new ArrayList<PartyMember>();
            declinedMembers = new ArrayList<PartyMember>();
            for (int i = 0; i < actives.length(); i++) {
                JSONObject memberObj = actives.getJSONObject(i);
                PartyMember party = new PartyMember(memberObj);
                // optInt without a default gives 0 when is_leader is missing, so only the current
                // user's entry is flagged, and only when the response says 1.
                if (party.getIs_current_user() == 1 && obj.optInt("is_leader") ==1){
                    party.setIs_leader(1);
                }
                acceptedMembers.add(party);
            }
            for (int i = 0; i < cancelleds.length(); i++) {
                JSONObject memberObj = cancelleds.getJSONObject(i);
                PartyMember party = new PartyMember(memberObj);
                // As with active entries, only the cancelled entry marked as the current user gets
                // the leader flag, and only when the caller is leader.
                if (party.getIs_current_user() == 1 && obj.optInt("is_leader") ==1){
                    party.setIs_leader(1);
                }
                declinedMembers.add(party);
            }
            // Dotted keys such as "Discount.duration" are looked up as single literal keys of the
            // party object, not as nested paths.
            setDuration(partyObject.optInt("Discount.duration", 0));
            setParty_id(partyObject.optString("id", ""));
            setRestaurant_id(partyObject.optString("RestaurantId", ""));
            setRestaurantName(partyObject.optString("Restaurant.name", ""));
            setPercent_discount(partyObject.optInt("Discount.percent_discount", 0));
            setExpired(partyObject.optInt("expired", 0));
            // A missing multiplier defaults to 100, while other numbers default to 0 and strings
            // to an empty string.
            setMultiplier(partyObject.optInt("multiplier", 100));
            setName(partyObject.optString("name", ""));
            String dateString = partyObject.optString("expiration_time", "");
            SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_ISO);
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            formatIso.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            try {
                // An empty or malformed expiration_time makes parse throw, leaving expiration_time
                // null, so callers of getExpiration_time must allow for null.
                date = formatIso.parse(dateString);
                setExpiration_time(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getMultiplier() {
        return multiplier;
    }
    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }
    public int getExpired() {
        return expired;
    }
    public void setExpired(int expired) {
        this.expired = expired;
    }
    public int getPercent_discount() {
        return percent_discount;
    }
    public void setPercent_discount(int percent_discount) {
        this.percent_discount = percent_discount;
    }
    /**
     * The JSON constructor never sets LeaderId, so it stays null unless set here or copied.
     */
    public String getLeaderId() {
        return LeaderId;
    }
    public void setLeaderId(String LeaderId) {
        this.LeaderId = LeaderId;
    }
    public String getRestaurant_id() {
        return restaurant_id;
    }
    public void setRestaurant_id(String restaurant_id) {
        this.restaurant_id = restaurant_id;
    }
    public String getParty_id() {
        return party_id;
    }
    public void setParty_id(String party_id) {
        this.party_id = party_id;
    }
    public Date getExpiration_time() {
        return expiration_time;
    }
    public void setExpiration_time(Date expiration_time) {
        this.expiration_time = expiration_time;
    }
    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public int getIs_leader() {
        return is_leader;
    }
    public void setIs_leader(int is_leader) {
        this.is_leader = is_leader;
    }
    public String getRestaurantName() {
        return restaurantName;
    }
    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }
    public List<PartyMember> getAcceptedMembers() {
        return acceptedMembers;
    }
    /**
     * Replaces the accepted member list with the given list as is.
     */
    public void setHas_paid(List<PartyMember> acceptedMembers) {
        this.acceptedMembers = acceptedMembers;
    }
    public List<PartyMember> getDeclinedMembers() {
        return declinedMembers;
    }
    public void setDeclinedMembers(List<PartyMember> declinedMembers) {
        this.declinedMembers = declinedMembers;
    }
}
