// Part of the stand-in for the app's REST backend (see Backend.java), which the real server can't be had for here.
package com.lanmeno.backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's state, kept in memory. Cities, restaurants, deals, promo codes, messages and
 * settings come from the seed file; everything users do is added at run time.
 */
class Store {

	static final long MINUTE = 60 * 1000L;
	static final TimeZone CENTRAL = TimeZone.getTimeZone("US/Central");

	final JSONObject settings;
	final List<JSONObject> universities = new ArrayList<>();
	final Map<String, JSONObject> restaurants = new LinkedHashMap<>();
	/** Places that are not partners (yet), answered by the deal search for users to suggest. */
	final List<JSONObject> otherMerchants = new ArrayList<>();
	final Map<String, JSONObject> deals = new LinkedHashMap<>();
	final Map<String, JSONObject> promoCodes = new HashMap<>();
	final List<JSONObject> messages = new ArrayList<>();

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, User> tokens = new HashMap<>();
	final List<Reservation> reservations = new ArrayList<>();
	final List<VisaTransaction> visaTransactions = new ArrayList<>();
	final List<Purchase> purchases = new ArrayList<>();
	final Map<String, Party> parties = new LinkedHashMap<>();
	final Map<String, Query> queries = new HashMap<>();
	final Map<String, Bid> bids = new HashMap<>();
	final Map<String, String> deviceReferrals = new HashMap<>();
	/** What the app reports and nobody reads back: stats, feedback, suggestions, invites, pushes. */
	final Map<String, List<JSONObject>> received = new LinkedHashMap<>();
	/** Parse push installations by objectId. */
	final Map<String, JSONObject> installations = new LinkedHashMap<>();
	/** The card behind each token Stripe's token service made and no account has used yet. */
	final Map<String, JSONObject> stripeTokens = new HashMap<>();

	private int nextId = 1;
	private int nextUserId = 1;
	private int nextTempUserId = 100000;

	static class User {
		int id;
		String email = "", password = "", firstname = "", lastname = "", phone = "", sex = "", birthdate = "";
		String facebookId = "", facebookToken = "", referralCode = "", universityId = "1";
		String deviceToken = "", pushToken = "", utmSource = "";
		int credit, pushEnabled = 3, defaultCardId, cardDeletions, hasMealPlan;
		boolean visaConsent;
		User referredBy;
		final List<Card> cards = new ArrayList<>();
		final List<LinkedCard> linkedCards = new ArrayList<>();
		final Set<String> favorites = new HashSet<>(), trash = new HashSet<>(), readMessages = new HashSet<>();
		final Set<String> usedCodes = new HashSet<>();
		final Map<String, Integer> punches = new HashMap<>();
		final List<JSONObject> credits = new ArrayList<>();
	}

	static class Card {
		int id, expMonth, expYear;
		String token, lastFour, type;
	}

	static class LinkedCard {
		String id, lastFour;
		boolean active = true;
	}

	/** A discount locked for its duration, or (discountId "0") a punch-card swipe. */
	static class Reservation {
		String id, restaurantId, discountId;
		User user;
		int percent, duration;
		long start;
		boolean used;

		boolean live(long now) {
			return !used && now < start + duration * MINUTE;
		}
	}

	/** A payment made with a linked Visa card at a restaurant, as the card network reports it. */
	static class VisaTransaction {
		String id, restaurantId, lastFour;
		User user;
		long time;
		int amount, tax, percent, discount, creditBefore, creditUsed, punchNumber, punchReward;
		boolean punchCard;
	}

	/** A deal bought through the app: a voucher. */
	static class Purchase {
		String id, dealId, voucherCode, promoCode;
		User user;
		long time;
		int quantity, priceEach, promoAmount, creditUsed, paid;
		boolean redeemed;
	}

	static class Party {
		String id, restaurantId, name;
		User leader;
		int percent, duration;
		long expires;
		/** user id to "invited", "active" or "cancelled", in joining order. */
		final Map<Integer, String> members = new LinkedHashMap<>();
		final Set<Integer> paid = new HashSet<>();
	}

	static class Query {
		String id;
		long created;
		final List<String> dealIds = new ArrayList<>();
	}

	static class Bid {
		String id, dealId;
		int price;
	}

	Store(JSONObject seed) throws JSONException {
		settings = seed.getJSONObject("settings");
		JSONArray a = seed.getJSONArray("universities");
		for (int i = 0; i < a.length(); i++) universities.add(a.getJSONObject(i));
		a = seed.getJSONArray("restaurants");
		for (int i = 0; i < a.length(); i++) restaurants.put(a.getJSONObject(i).getString("restaurant_id"), a.getJSONObject(i));
		a = seed.getJSONArray("other_merchants");
		for (int i = 0; i < a.length(); i++) otherMerchants.add(a.getJSONObject(i));
		a = seed.getJSONArray("deals");
		for (int i = 0; i < a.length(); i++) deals.put(a.getJSONObject(i).getString("deal_id"), a.getJSONObject(i));
		a = seed.getJSONArray("promo_codes");
		for (int i = 0; i < a.length(); i++) promoCodes.put(a.getJSONObject(i).getString("code").toUpperCase(), a.getJSONObject(i));
		a = seed.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) messages.add(a.getJSONObject(i));
		a = seed.optJSONArray("users");
		for (int i = 0; a != null && i < a.length(); i++) seedUser(a.getJSONObject(i));
	}

	private void seedUser(JSONObject o) throws JSONException {
		User u = newUser();
		u.email = o.getString("email");
		u.password = o.getString("password");
		u.firstname = o.optString("firstname");
		u.lastname = o.optString("lastname");
		u.universityId = o.optString("UniversityId", "1");
		u.referralCode = o.optString("referral_code", u.referralCode);
		u.credit = o.optInt("azul_credit");
		JSONArray linked = o.optJSONArray("linked_cards");
		for (int i = 0; linked != null && i < linked.length(); i++) linkCard(u, linked.getJSONObject(i).getString("last_four"));
		JSONArray cards = o.optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject c = cards.getJSONObject(i);
			addCard(u, "tok_seed_" + u.id + "_" + i, c.getString("last_four"), c.getInt("expiration_month"),
					c.getInt("expiration_year"), c.getString("card_type"));
		}
	}

	/** Seed from -Dlanmeno.seed, else stubs/backend/seed.json under the working directory, else the class path. */
	static Store load() throws IOException, JSONException {
		String path = System.getProperty("lanmeno.seed", "stubs/backend/seed.json");
		File file = new File(path);
		String text;
		if (file.isFile()) {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} else {
			InputStream in = Store.class.getResourceAsStream("/seed.json");
			if (in == null) in = Store.class.getResourceAsStream("/stubs/backend/seed.json");
			if (in == null) throw new IOException("seed file not found: " + file.getAbsolutePath());
			text = new String(Backend.read(in), StandardCharsets.UTF_8);
		}
		return new Store(new JSONObject(text));
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	int newTempUserId() {
		return nextTempUserId++;
	}

	User newUser() {
		User u = new User();
		u.id = nextUserId++;
		u.referralCode = "TB" + u.id + Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 46656, 36).toUpperCase();
		users.put(u.id, u);
		return u;
	}

	String newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		return token;
	}

	User userByEmail(String email) {
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	User userByFacebook(String facebookId) {
		for (User u : users.values()) if (!facebookId.isEmpty() && u.facebookId.equals(facebookId)) return u;
		return null;
	}

	User userByReferralCode(String code) {
		for (User u : users.values()) if (u.referralCode.equalsIgnoreCase(code)) return u;
		return null;
	}

	LinkedCard linkCard(User u, String lastFour) {
		LinkedCard c = new LinkedCard();
		c.id = newId();
		c.lastFour = lastFour;
		u.linkedCards.add(c);
		return c;
	}

	Card addCard(User u, String token, String lastFour, int month, int year, String type) {
		Card c = new Card();
		c.id = Integer.parseInt(newId());
		c.token = token;
		c.lastFour = lastFour;
		c.expMonth = month;
		c.expYear = year;
		c.type = type;
		u.cards.add(c);
		if (u.defaultCardId == 0) u.defaultCardId = c.id;
		return c;
	}

	LinkedCard activeLinkedCard(User u) {
		for (LinkedCard c : u.linkedCards) if (c.active) return c;
		return null;
	}

	JSONObject university(String id) {
		for (JSONObject o : universities) if (o.optString("id").equals(id)) return o;
		return null;
	}

	JSONObject universityByName(String name) {
		for (JSONObject o : universities) {
			String n = o.optString("name");
			if (!name.isEmpty() && (n.equalsIgnoreCase(name) || n.toLowerCase().startsWith(name.toLowerCase()))) return o;
		}
		return null;
	}

	/** How many of a discount are taken today: reservations still held or already used. */
	int taken(String discountId, long now) {
		String today = day(now);
		int n = 0;
		for (Reservation r : reservations) {
			if (r.discountId.equals(discountId) && day(r.start).equals(today) && (r.used || r.live(now))) n++;
		}
		return n;
	}

	Reservation liveReservation(User u, String restaurantId, long now) {
		for (Reservation r : reservations) {
			if (r.user == u && r.restaurantId.equals(restaurantId) && r.live(now)) return r;
		}
		return null;
	}

	int liveReservations(User u, long now) {
		int n = 0;
		for (Reservation r : reservations) if (r.user == u && r.live(now)) n++;
		return n;
	}

	/** The deal's price in cents for a query: it drops by price_step every bid interval, down to price_min. */
	int bidPrice(JSONObject deal, Query q, long now) {
		long steps = (now - q.created) / (settings.optLong("bid_wait_seconds", 30) * 1000L);
		int price = cents(deal.optString("price_start")) - (int) steps * cents(deal.optString("price_step"));
		return Math.max(price, cents(deal.optString("price_min")));
	}

	void record(String kind, JSONObject body) {
		List<JSONObject> list = received.get(kind);
		if (list == null) received.put(kind, list = new ArrayList<>());
		list.add(body);
	}

	static int cents(String dollars) {
		return dollars.isEmpty() ? 0 : new BigDecimal(dollars).movePointRight(2).intValue();
	}

	static String dollars(int cents) {
		return new BigDecimal(cents).movePointLeft(2).toPlainString();
	}

	static String iso(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	static String day(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(CENTRAL);
		return f.format(new Date(time));
	}

	/** Distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
