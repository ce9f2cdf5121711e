/*
 * Holds four string values for a party link, filled from a metadata map or from a JSON object,
 * with a copy constructor.
 */
package com.lanmeno.android.pojos;

import java.util.HashMap;

import org.json.JSONObject;

public class PartyDeeplink {
	private String u_code;
	private String u_name;
	private String p_id;
	private String u_id;
	
	public PartyDeeplink (PartyDeeplink obj) {
		this.u_code = obj.u_code;
		this.p_id = obj.p_id;
		this.u_name = obj.u_name;
		this.u_id = obj.u_id;
	}
	/**
	 * toString is called on each looked-up value, so every key must be present and non-null or a
	 * NullPointerException is thrown. u_code comes from the "r_code" key.
	 */
	public PartyDeeplink(HashMap<String,Object> metaData) {
		setU_code(metaData.get("r_code").toString());
		setP_id(metaData.get("p_id").toString());
		setU_name(metaData.get("u_name").toString());
		setU_id(metaData.get("u_id").toString());
	}
	/**
	 * Missing keys give empty strings, so this constructor does not throw on absent fields.
	 */
	public PartyDeeplink(JSONObject obj) {
		setU_code(obj.optString("r_code",""));
		setP_id(obj.optString("p_id", ""));
		setU_name(obj.optString("u_name", ""));
		setU_id(obj.optString("u_id", ""));
	}
    public String getU_id() {
        return u_id;
    }
    public void setU_id(String u_id) {
        this.u_id = u_id;
    }
    public String getU_name() {
        return u_name;
    }
    public void setU_name(String u_name) {
        this.u_name = u_name;
    }
    public String getU_code() {
        return u_code;
    }
    public void setU_code(String u_code) {
        this.u_code = u_code;
    }
    public String getP_id() {
        return p_id;
    }
    public void setP_id(String p_id) {
        this.p_id = p_id;
    }
}
