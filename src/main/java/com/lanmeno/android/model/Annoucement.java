/*
 * Serializable announcement record, built either by copying another instance or by reading id,
 * active, message and type from a JSON object.
 */
package com.lanmeno.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Annoucement implements Serializable{
	
	private final String TAG = Annoucement.class.getSimpleName();
	private boolean active;
	private String annoucementId;
	private String messsage;
	private String type;
	
	private final static long serialVersionUID = 444444443333333333L;

	public Annoucement(Annoucement obj)
	{
		this.active = obj.active;
		this.annoucementId = obj.annoucementId;
		this.messsage = obj.messsage;
		this.type = obj.type;
	}
	
	/**
	 * Only "message" is required. A missing "id" or "type" becomes an empty string and a missing
	 * "active" becomes false. A missing "message" throws and is caught, which leaves message and
	 * type null while id and active keep the values already set.
	 */
	public Annoucement(JSONObject obj) {
		try {
			this.setAnnouncementId(obj.optString("id", ""));
			this.setActive(obj.optBoolean("active", false));
			this.setMessage(obj.getString("message"));
			this.setType(obj.optString("type", ""));
		} catch (JSONException e) {
		}
	}

	public String getAnnoucementId() {
		return annoucementId;
	}
	
	public boolean getActive() {
		return active;
	}

	public String getMesssage() {
		return messsage;
	}

	public String getType() {
		return type;
	}
	
	public void setAnnouncementId(String annoucementId) {
		this.annoucementId = annoucementId;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setMessage(String messsage) {
		this.messsage = messsage;
	}

	public void setType(String type) {
		this.type = type;
	}

}
