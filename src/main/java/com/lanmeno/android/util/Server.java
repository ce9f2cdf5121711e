/*
 * Holds the backend's endpoint addresses as string constants. All but two are built on one host
 * value, which is read when the class is initialized.
 */
package com.lanmeno.android.util;

/**
 * The backend's addresses. The base address comes from the system property "lanmeno.server"
 * (default: the backend stand-in on this machine, see README).
 */
public class Server {

	/**
	 * Read once, when the class is initialized, so setting the property after Server is first used
	 * changes nothing here. When the property is absent, the default shown is used.
	 */
	public static final String HOST = System.getProperty("lanmeno.server", "http://localhost:8086");
	/**
	 * Every absolute address below is built on this. A host ending in a slash would give a double
	 * slash, e.g. "…/" + "/api" becomes "…//api".
	 */
	public static final String URL_BASE = HOST + "/api";

	public static final String URL_USERS = URL_BASE + "/users";
	/**
	 * Only a path segment that is not joined to URL_BASE. This one and URL_PURCHASE must be
	 * appended to a full address by the caller.
	 */
	public static final String URL_CARDS = "/cards";
	public static final String URL_PURCHASE = "/purchases";
	public static final String URL_AUTHENTICATE = URL_BASE + "/authenticate";
	public static final String URL_TEMP_USER = URL_BASE + "/temp_users";
	/**
	 * Ends in a slash so that a value can be appended directly. URL_BID_REQUEST, URL_OPEN_PUSH and
	 * URL_PUSH_READ work the same way, e.g. URL_BID_REQUEST + "42" ends in "/api/bids/42".
	 */
	public static final String URL_FORGOT_PASS = URL_BASE + "/forgot_password/";
	/**
	 * A separate v2 path with no trailing slash, so callers of the two forgot-password addresses
	 * build their requests differently.
	 */
	public static final String URL_FORGET_EMAIL_V2 = URL_BASE + "/v2/forgot_password";
	public static final String URL_GET_UNIVERSITY = URL_BASE + "/universities";
	public static final String URL_UPDATE_UNIVERSITY = URL_BASE + "/university";

	public static final String URL_SEARCH = URL_BASE + "/search";
	public static final String URL_BID_REQUEST = URL_BASE + "/bids/";
	public static final String URL_FAVORITE_DEAL = URL_BASE + "/favorites";
	public static final String URL_TRASH_DEAL = URL_BASE + "/trash";
	public static final String URL_SUGGEST = URL_BASE + "/suggest";

	public static final String URL_RESTAURANT_SEARCH = URL_BASE + "/restaurants/search";
	public static final String URL_GET_DISCOUNTS_V2 = URL_BASE + "/v2/discounts";
	public static final String URL_PWR_RESTAURANT = URL_BASE + "/restaurants";

	public static final String URL_POST_RESERVE = URL_BASE + "/reservations";
	/**
	 * Both reservation paths below extend the "/reservations" segment of URL_POST_RESERVE, so a
	 * change to that segment must be made in all three.
	 */
	public static final String URL_GET_RESERVATIONS = URL_BASE + "/reservations/active";
	public static final String URL_GET_CHANGE_IN_RESERVATIONS = URL_BASE + "/reservations/changes";
	public static final String URL_GET_TRANSACTIONS = URL_BASE + "/transactions";
	public static final String URL_MY_TRANSACTION_V3 = URL_BASE + "/v3/my_transactions";
	public static final String URL_SAVING = URL_BASE + "/savings";
	public static final String URL_RECEIPT = URL_BASE + "/receipts";

	public static final String URL_PROMO_CODE = URL_BASE + "/promo_code";
	public static final String URL_MARK_PROMO_CODE = URL_BASE + "/promo_code/used";
	public static final String URL_APPLY_PROMO_CODE = URL_BASE + "/promo_codes/apply";
	/**
	 * The v2 apply path differs from URL_APPLY_PROMO_CODE only in its "/v2" prefix, and both stay
	 * defined.
	 */
	public static final String URL_APPLY_PROMO_CODE_V2 = URL_BASE + "/v2/promo_codes/apply";
	public static final String URL_PREFERRAL = URL_BASE + "/preferral";

	public static final String URL_G5G5 = URL_BASE + "/g5g5";
	public static final String URL_G5G5_ACTIVE = URL_BASE + "/g5g5_active";
	public static final String URL_G5G5_DEEP_LINK = URL_BASE + "/g5g5_link";
	/**
	 * These four constants hold the same string, so choosing one over another never changes the
	 * request path. URL_GET_MESSAGES and URL_UPDATE_READ_MESSAGE are identical in the same way.
	 */
	public static final String URL_CREATE_PARTY = URL_BASE + "/parties";
	public static final String URL_ACCEPT_PARTY = URL_BASE + "/parties";
	public static final String URL_PARTY_INFO = URL_BASE + "/parties";
	public static final String URL_PARTY_INVITE_MESSAGE = URL_BASE + "/parties";

	public static final String URL_GET_LINKED_CARDS = URL_BASE + "/linked_cards";
	public static final String URL_GET_DELETE_LINKED_CARDS = URL_BASE + "/linked_cards/delete";
	public static final String URL_VISA_LEGAL = URL_BASE + "/visa_legal";
	public static final String URL_ADD_VISA = URL_BASE + "/visa_consent";
	public static final String URL_PING_TIME = URL_BASE + "/ping_time";

	public static final String URL_GET_MESSAGES = URL_BASE + "/messages";
	public static final String URL_UPDATE_READ_MESSAGE = URL_BASE + "/messages";
	public static final String URL_OPEN_PUSH = URL_BASE + "/push/open/";
	public static final String URL_PUSH_READ = URL_BASE + "/push/";
	public static final String URL_PUSH_REGISTER_USER = URL_BASE + "/push/register";

	public static final String URL_POST_MEAL_PLAN_INVITE = URL_BASE + "/meal_plan/invite";
	public static final String URL_FEEDBACK = URL_BASE + "/feedback";
	public static final String URL_STATS = URL_BASE + "/stats";
	/**
	 * Both stats paths below extend URL_STATS.
	 */
	public static final String URL_DOWNLOAD_STATS = URL_BASE + "/stats/download";
	public static final String URL_FB_STATS = URL_BASE + "/stats/facebook";
}
