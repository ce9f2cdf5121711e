/*
 * Holds a card entry with an owner id, its own id, a last_four string and an integer active flag.
 * It is built from JSON or copied from another instance, and it is Serializable.
 */
package com.lanmeno.android.pojos;

import java.io.Serializable;

import org.json.JSONObject;

public class LinkedCard implements Serializable{
	
	private final String TAG = LinkedCard.class.getSimpleName();
	private static final long	serialVersionUID	= 3333332398333333333L;
	private String last_four;
	private int active;
	private String id;
	private String UserId;


	//Deep copy constructor
	public LinkedCard(LinkedCard linkedCard) {
		// All four instance fields are copied. They are Strings and an int, so the copy shares no
		// mutable state with the original.
		this.id = linkedCard.id;
		this.last_four = linkedCard.last_four;
		this.active = linkedCard.active;
		this.UserId = linkedCard.UserId;
	}

	
	//Constructor for use with JSON
	public LinkedCard(JSONObject jObject){
		// The opt reads never throw: missing keys give empty strings, and active defaults to 0.
		this.setUserId(jObject.optString("UserId", ""));
		this.setId(jObject.optString("id", ""));		
		this.setLast_four(jObject.optString("last_four", ""));		
		this.setActive(jObject.optInt("active", 0));
	}

	public String getUserId() {
		return UserId;
	}


	public void setUserId(String UserId) {
		this.UserId = UserId;
	}

	public int getAtive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public String getLast_four() {
		return last_four;
	}

	public void setLast_four(String last_four) {
		this.last_four = last_four;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


}
