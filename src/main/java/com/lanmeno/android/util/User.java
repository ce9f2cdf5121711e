/*
 * Holds one user's profile, contact, school, payment and linked-account data as a mutable bean. An
 * instance comes from one of three constructors: parsing a JSON object, just an id and email, or a
 * long positional list. After that, every field is read and replaced through plain getters and
 * setters. The JSON constructor is the only constructor that creates the payment-card map. The
 * positional one is the only one that fills the credit, token, meal plan, referral and
 * linked-account fields.
 */
package com.lanmeno.android.util;

import com.lanmeno.android.pojos.PaymentCard;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String TAG = User.class.getSimpleName();

    private String firstname;
    private String lastname;
    private String email;
    private int userId;
    private String sex;
    private String school_id;
    private String school_name;
    private String karma;
    private String phoneNum;
    private String dob;
    private HashMap<Integer, PaymentCard> paymentCards;
    private int defaultCardId;
    private int push_enabled;
    private String visa_user_id;
    private int azul_credit;
    private String token;
    private int has_meal_plan;
	private String referral_code;
    private String facebookId;
    private String stripeCustomer;
    private String facebookToken;

    /**
     * Required keys are read with getString and getInt, which throw JSONException when a key is
     * missing. The catch below swallows it, so fields assigned before the failing key keep their
     * values and the rest stay at Java defaults. For example, with no "sex" key, the names, email
     * and id are set. Sex, karma, phone, birth date and the school fields stay null, and
     * defaultCardId and push_enabled stay 0 rather than their optInt defaults.
     */
    public User(JSONObject obj) {
        try {
            // Created before any parsing so the card map exists even when a required key is
            // missing.
            paymentCards = new HashMap<Integer, PaymentCard>();

            this.firstname = obj.getString("firstname");
            this.lastname = obj.getString("lastname");
            this.email = obj.getString("email");
            this.userId = obj.getInt("id");
            this.sex = obj.getString("sex");
            this.karma = obj.getString("karma");
            this.phoneNum = obj.getString("phonenumber");
            this.dob = obj.getString("birthdate");
            defaultCardId = obj.optInt("default_card_id", 0);
            // optInt returns 3 when the key is absent or not a number.
            push_enabled = obj.optInt("push_enabled", 3);
            this.school_id = obj.optString("UniversityId", "");
            // org.json does not follow dotted paths, so this reads a top-level key literally named
            // "University.name", giving an empty string if there is none.
            this.school_name = obj.optString("University.name", "");
            defaultCardId = obj.optInt("default_card_id", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every other field null or 0, including the card map, so getCards returns null until
     * setPaymentCards is called.
     */
    public User(int id, String email) {
        this.userId = id;
        this.email = email;
    }
    
    /**
     * Arguments map by position: userToken fills token, while the parameter named token fills
     * facebookToken. Sex, karma, birth date, default card and the card map are left unset.
     */
    public User(int id, String email,String first,String last,String phone ,int azul,String userToken, int meal,String referal,String facebook,String stripe, String  token, String visa_id, int push, String university_id,String university_name){
    	
    	this.userId = id;
    	this.email = email;
    	this.firstname = first;
    	this.lastname = last;
    	this.phoneNum = phone;
    	this.azul_credit = azul;
    	this.token = userToken;
    	this.has_meal_plan = meal;
		this.referral_code = referal;
    	this.facebookId = facebook;
    	this.stripeCustomer = stripe;    	
        this.facebookToken = token;
        this.visa_user_id = visa_id;
        this.push_enabled = push;
        this.school_id = university_id;
        this.school_name = university_name;
    	
    }

    /**
     * Shows only the names and id; unset names print as "null".
     */
    public String toString() {
        return "Current User: \n\tFirst:" + firstname + "\n\tLast:" + lastname + "\n\tId:" + userId;
    }

	public int getPush_enabled() {
		return push_enabled;
	}

	public void setPush_enabled(int push_enabled) {
		this.push_enabled = push_enabled;
	}

	public String getVisa_user_id() {
		return visa_user_id;
	}

	public void setVisa_user_id(String visa_user_id) {
		this.visa_user_id = visa_user_id;
	}

	public int getAzul_credit() {
		return azul_credit;
	}

	public void setAzul_credit(int azul_credit) {
		this.azul_credit = azul_credit;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getHas_meal_plan() {
		return has_meal_plan;
	}

	public void setHas_meal_plan(int has_meal_plan) {
		this.has_meal_plan = has_meal_plan;
	}
	
	public String getReferral_code(){
		return referral_code;
	}
	
	public void setReferral_code(String referral_code){
		this.referral_code = referral_code;
	}
	
	public String getFirstname() {
		return firstname;
	}

	public void setFacebookId(String facebookId){
		this.facebookId = facebookId;
	}
	
	public String getFacebookId(){
		return facebookId;
	}
	

	public void setFacebookToken(String token){
		this.facebookToken = token;		
	}
	
	public String getFacebookToken(){
		return facebookToken;
	}

	public void setStripeCustomer(String stripeCustomer){
		this.stripeCustomer = stripeCustomer;
	}
	
	public String getStripeCustomer(){
		return stripeCustomer;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
	
	public String getSchool_id() {
		return school_id;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}
	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public String getKarma() {
		return karma;
	}

	public void setKarma(String karma) {
		this.karma = karma;
	}

	

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller change this user's cards.
	 */
	public HashMap<Integer, PaymentCard> getCards() {
		return paymentCards;
	}

	public void setPaymentCards(HashMap<Integer, PaymentCard> paymentCards) {
		this.paymentCards = paymentCards;
	}
	public int getDefaultCardId(){
		return defaultCardId;
	}
	public void setDefaultCardId(int cardId){
		this.defaultCardId = cardId;
	}

	

}
