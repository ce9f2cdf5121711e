package com.lanmeno.android.pojos;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A city (school) the app serves, with the id the server knows it by.
 */
public class University implements Serializable {

	private static final long serialVersionUID = 585858585858585858L;
	private String name;
	private String school_id;

	public University(String name, String school_id) {
		this.name = name;
		this.school_id = school_id;
	}

	public University(JSONObject obj) {
		name = obj.optString("name", "");
		school_id = obj.optString("id", "");
	}

	public String getName() {
		return name;
	}

	public String getSchool_id() {
		return school_id;
	}
}
