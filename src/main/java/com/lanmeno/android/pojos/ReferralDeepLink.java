/*
 * Holds referral link values read from a metadata map, plus a copy constructor.
 */
package com.lanmeno.android.pojos;

import java.util.HashMap;

public class ReferralDeepLink {
	private String r_code;
	private String u_name;
	private String u_id;
	
	public ReferralDeepLink (ReferralDeepLink obj) {
		this.r_code = obj.r_code;
		this.u_name = obj.u_name;
		this.u_id = obj.u_id;
	}
	/**
	 * toString is called on each looked-up value, so r_code, u_name and u_id must all be present
	 * and non-null or a NullPointerException is thrown.
	 */
	public ReferralDeepLink(HashMap<String,Object> metaData) {
		setR_code(metaData.get("r_code").toString());
		setU_name(metaData.get("u_name").toString());
		setU_id(metaData.get("u_id").toString());
	}
	public String getR_code() {
		return r_code;
	}
	public void setR_code(String r_code) {
		this.r_code = r_code;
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
}
