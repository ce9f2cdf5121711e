/*
 * Holds a message record: title, body, image URL, button text, type, read and active flags, and an
 * id. It can be built from a JSON record, from four values supplied in code, or by copying another
 * message. Plain getters and setters expose each field.
 */
package com.lanmeno.android.pojos;

import org.json.JSONObject;

public class Message {
	
	private final String TAG = Message.class.getSimpleName();
	private static final long	serialVersionUID	= 434343434343434499L;
	private int message_type;
	private int message_read;
	private String message_title;
	private String message_body;
	private String message_image_url;
	private String message_button;
	private int message_active;
	private String message_id;


	//Deep copy constructor
	public Message(Message orig) {
		// Copies all eight message fields. They are immutable Strings and ints, so the copy shares
		// nothing that can change.
		this.message_id = orig.message_id;
		this.message_active = orig.message_active;
		this.message_button = orig.message_button;
		this.message_title = orig.message_title;
		this.message_body = orig.message_body;
		this.message_image_url = orig.message_image_url;
		this.message_type = orig.message_type;
		this.message_read = orig.message_read;

	}

	/**
	 * Sets only button, title, body and type. The id and image URL stay null, and active and read
	 * stay 0.
	 */
	public Message(String button, String title, String body, int type) {
		this.message_button = button;
		this.message_title = title;
		this.message_body = body;
		this.message_type = type;
	}

	
	//Constructor for use with JSON
	public Message(JSONObject jObject){
			// Message.title and the other Message.-prefixed names are literal flat keys containing
			// a dot; image_url, read and id are read without that prefix.
			this.setMessage_title(jObject.optString("Message.title", ""));	
			this.setMessage_body(jObject.optString("Message.body", ""));
			this.setMessage_active(jObject.optInt("Message.active", 0));
			this.setMessage_image_url(jObject.optString("image_url", ""));
			this.setMessage_type(jObject.optInt("Message.type", 0));
			// A missing button label falls back to OK rather than to an empty string.
			this.setMessage_button(jObject.optString("Message.button", "OK"));
			// A missing read value defaults to 1, whereas the four-value constructor leaves read
			// at 0.
			this.setmessage_read(jObject.optInt("read", 1));
			this.setMessage_id(jObject.optString("id", ""));
	}


	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public int getMessage_active() {
		return message_active;
	}

	public void setMessage_active(int message_active) {
		this.message_active = message_active;
	}


	public String getMessage_button() {
		return message_button;
	}

	public void setMessage_button(String message_button) {
		this.message_button = message_button;
	}

	public String getMessage_title() {
		return message_title;
	}

	public void setMessage_title(String message_title) {
		this.message_title = message_title;
	}

	public String getMessage_body() {
		return message_body;
	}

	public void setMessage_body(String message_body) {
		this.message_body = message_body;
	}
	
	public String getMessage_image_url() {
		return message_image_url;
	}

	public void setMessage_image_url(String message_image_url) {
		this.message_image_url = message_image_url;
	}

	
	public int getMessage_type() {
		return message_type;
	}

	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}
	
	public int getmessage_read() {
		return message_read;
	}

	public void setmessage_read(int message_read) {
		this.message_read = message_read;
	}


}
