// Part of the stand-in for the app's REST backend (see Backend.java): the routes the app calls and their handlers.
package com.lanmeno.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanmeno.backend.Store.Card;
import com.lanmeno.backend.Store.LinkedCard;
import com.lanmeno.backend.Store.Party;
import com.lanmeno.backend.Store.Purchase;
import com.lanmeno.backend.Store.Query;
import com.lanmeno.backend.Store.Reservation;
import com.lanmeno.backend.Store.User;
import com.lanmeno.backend.Store.VisaTransaction;
import com.lanmeno.facebook.FacebookServer;

/** The router and one small handler per endpoint. Paths are relative to /api, without trailing slash. */
class Api {

	static class Req {
		final String method, path, token;
		final Map<String, String> query;
		final JSONObject body;
		String[] params;

		Req(String method, String path, Map<String, String> query, JSONObject body, String token) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.token = token;
		}

		String param(int i) {
			return params[i];
		}
	}

	static class Reply {
		final int status;
		final String body;
		final boolean json;

		Reply(int status, String body, boolean json) {
			this.status = status;
			this.body = body;
			this.json = json;
		}
	}

	/** Ends a handler early with its reply. */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Reply reply;

		Refusal(Reply reply) {
			this.reply = reply;
		}
	}

	interface Handler {
		Reply handle(Req r) throws JSONException;
	}

	private static class Route {
		final String method;
		final Pattern pattern;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(path.replace("{}", "([^/]+)"));
			this.handler = handler;
		}
	}

	private static final String[] RESTAURANT_KEYS = {"restaurant_id", "name", "description", "address_line1", "address_city",
			"address_state", "address_zip", "phone_number", "website", "lat", "lon", "open_time", "closed_time", "time_zone",
			"serves_alcohol", "image_set_name", "fine_print"};

	private final Store store;
	private final List<Route> routes = new ArrayList<>();

	Api(Store store) {
		this.store = store;
		route("POST", "/users", this::register);
		route("POST", "/authenticate", this::authenticate);
		route("GET", "/users", this::getUser);
		route("PUT", "/users", this::updateUser);
		route("PUT", "/users/{}", this::updateUserById);
		route("POST", "/temp_users", this::tempUser);
		route("POST", "/forgot_password/{}", r -> forgotPassword(r.param(0)));
		route("POST", "/v2/forgot_password", r -> forgotPassword(r.body.optString("email")));
		route("GET", "/universities", this::universities);
		route("POST", "/university", this::updateUniversity);

		route("POST", "/search", this::searchDeals);
		route("POST", "/bids/{}", this::bids);
		route("POST", "/favorites", this::favorite);
		route("POST", "/trash", this::trash);
		route("POST", "/suggest", r -> received("suggestions", r));

		route("POST", "/restaurants/search", this::searchRestaurants);
		route("GET", "/restaurants/{}", this::restaurant);
		route("POST", "/v2/discounts", this::discounts);

		route("POST", "/users/{}/purchases", this::purchase);
		route("GET", "/users/{}/purchases", this::purchases);
		route("GET", "/users/{}/purchases/{}", this::purchaseById);
		// Merchant's side: a voucher is redeemed at the restaurant, or its valid days run out.
		route("POST", "/purchases/{}/redeem", r -> voucherState(r.param(0), true));
		route("POST", "/purchases/{}/expire", r -> voucherState(r.param(0), false));
		route("GET", "/users/{}/cards", this::cards);
		route("POST", "/users/{}/cards", this::addCard);
		route("DELETE", "/users/{}/cards", this::deleteCard);

		route("POST", "/reservations", this::reserve);
		route("GET", "/reservations/active", this::reservations);
		route("POST", "/reservations/changes", this::changes);
		route("GET", "/v3/my_transactions", this::myTransactions);
		route("GET", "/transactions", r -> savings(r, 0));
		route("GET", "/savings", r -> savings(r, since(r.query.get("time"))));
		route("GET", "/receipts/{}", this::receipt);

		route("POST", "/promo_code", this::checkPromoCode);
		route("POST", "/promo_code/used", this::markPromoCodeUsed);
		route("POST", "/v2/promo_codes/apply", this::applyCodeV2);
		route("POST", "/promo_codes/apply", r -> applyCodeWithStatus(r, false));
		route("POST", "/g5g5", r -> applyCodeWithStatus(r, true));
		route("POST", "/preferral", this::preferral);
		route("GET", "/g5g5/{}", this::g5g5);
		route("GET", "/g5g5_active", r -> json(200, obj("status", store.settings.optBoolean("g5g5_active"))));
		// Operator's side: turns the referral program (the app's Free Meals) on or off.
		route("POST", "/g5g5_active", r -> json(200, obj("status", store.settings.put("g5g5_active", r.body.optBoolean("status")).getBoolean("g5g5_active"))));
		route("GET", "/g5g5_link", this::g5g5Link);
		route("POST", "/{}/invite_friends", this::inviteFriends);

		route("POST", "/parties", this::createParty);
		route("GET", "/parties/{}", this::partyInfo);
		route("POST", "/parties/{}/invite", this::inviteToParty);
		route("POST", "/parties/{}/invite/accept", this::acceptParty);
		route("POST", "/parties/{}/invite/cancel", this::declineParty);
		route("GET", "/parties/{}/invite_message", this::partyInviteMessage);

		route("GET", "/linked_cards", this::linkedCards);
		route("GET", "/linked_cards/delete/{}", this::deleteLinkedCard);
		route("GET", "/visa_legal", r -> json(200, obj("message", store.settings.optString("visa_legal"))));
		route("POST", "/visa_consent", this::visaConsent);
		route("GET", "/ping_time", r -> results(obj("delaySeconds", store.settings.optDouble("ping_time_seconds", 5))));
		route("POST", "/visa/enrollments", this::visaEnrollment);
		route("POST", "/visa/transactions", this::visaTransaction);

		route("GET", "/messages", this::messages);
		route("GET", "/messages/{}/read", this::readMessage);
		route("POST", "/push/register", this::registerPush);
		route("POST", "/push/open/{}", r -> received("push_opened", r));
		route("POST", "/push/{}/read", r -> received("push_read", r));
		route("GET", "/announcement", this::announcement);
		// Operator's side: pauses or resumes the deals (the server_status every discount poll carries).
		route("POST", "/server_status", r -> results(store.settings.put("server_status",
				obj("status", r.body.optBoolean("status"), "message", r.body.optString("message"))).getJSONObject("server_status")));

		route("POST", "/meal_plan/invite", this::mealPlanInvite);
		route("POST", "/feedback", r -> received("feedback", r));
		route("POST", "/stats", r -> received("stats", r));
		route("POST", "/stats/download", r -> received("downloads", r));
		route("POST", "/stats/facebook", r -> received("facebook_installs", r));
		route("GET", "/received/{}", r -> results(new JSONArray(store.received.getOrDefault(r.param(0), new ArrayList<>()))));

		// The Parse SDK's REST calls (AzulApp points Parse here): push installations and analytics events.
		route("POST", "/parse/1/classes/_Installation", r -> saveInstallation(UUID.randomUUID().toString().substring(0, 10), r));
		route("PUT", "/parse/1/classes/_Installation/{}", r -> saveInstallation(r.param(0), r));
		route("POST", "/parse/1/events/{}", r -> received("parse_events", r));
		// Stripe's token service (AzulApp points the Stripe library here): a card becomes a token for the app's add-card call.
		route("POST", "/stripe/v1/tokens", this::stripeToken);
	}

	/** Merges the fields Parse sends into the installation; Parse's {"__op": ...} operations are skipped. */
	private Reply saveInstallation(String id, Req r) throws JSONException {
		JSONObject installation = store.installations.get(id);
		// A PUT to an objectId not seen before creates the installation in this stub. Parse, by
		// contrast, answers an update of a missing object with an object-not-found error.
		boolean created = installation == null;
		if (created) store.installations.put(id, installation = obj("objectId", id, "createdAt", Store.iso(System.currentTimeMillis())));
		for (Iterator<String> keys = r.body.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = r.body.get(key);
			// Parse itself applies these operations (Increment, Add, AddUnique, Remove, Delete) to
			// the field. A channels list or counter sent this way is therefore left unchanged
			// here.
			if (!(value instanceof JSONObject && ((JSONObject) value).has("__op"))) installation.put(key, value);
		}
		String now = Store.iso(System.currentTimeMillis());
		installation.put("updatedAt", now);
		return created ? json(201, obj("objectId", id, "createdAt", installation.getString("createdAt"))) : json(200, obj("updatedAt", now));
	}

	private void route(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	Reply dispatch(Req r) throws JSONException {
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(r.path);
			if (route.method.equals(r.method) && m.matches()) {
				r.params = new String[m.groupCount()];
				for (int i = 0; i < r.params.length; i++) r.params[i] = m.group(i + 1);
				try {
					return route.handler.handle(r);
				} catch (Refusal refusal) {
					return refusal.reply;
				}
			}
		}
		return error(404, "No such endpoint: " + r.method + " /api" + r.path);
	}

	// ---- Users ----

	private Reply register(Req r) throws JSONException {
		JSONObject in = r.body.optJSONObject("user");
		if (in == null) return error(400, "Missing user");
		String facebookId = in.optString("facebook_id");
		User u;
		boolean created = false;
		if (!facebookId.isEmpty()) {
			u = store.userByFacebook(facebookId);
			if (u == null) {
				u = store.newUser();
				u.facebookId = facebookId;
				// Facebook's Graph tells the name and email behind the token.
				JSONObject me = FacebookServer.me(in.optString("facebook_token"));
				u.firstname = me.optString("first_name");
				u.lastname = me.optString("last_name");
				u.email = me.optString("email");
				created = true;
			}
			u.facebookToken = in.optString("facebook_token");
		} else {
			String email = in.optString("email").trim();
			if (email.isEmpty() || in.optString("password").isEmpty()) return error(400, "Email and password are required");
			if (store.userByEmail(email) != null) return error(409, "An account with this email already exists");
			u = store.newUser();
			created = true;
			u.email = email;
			u.password = in.optString("password");
			u.firstname = in.optString("firstname");
			u.lastname = in.optString("lastname");
		}
		u.universityId = universityId(in.optString("UniversityId"), in.optString("university_id"), u.universityId);
		u.deviceToken = in.optString("android_device_token", u.deviceToken);
		u.pushToken = in.optString("android_push_token", u.pushToken);
		u.pushEnabled = pushSetting(in.optString("push_enabled"), u.pushEnabled);
		if (created) u.utmSource = in.optString("utm_source");

		// The app reads results.message.body as an error notice (a non-empty one skips the Visa
		// screen), so an applied code is told only by the absence of referral_code_error.
		String code = r.body.optString("referral_code");
		if (code.isEmpty()) code = nonNull(store.deviceReferrals.remove(u.deviceToken));
		Outcome applied = created && !code.isEmpty() ? applyCode(u, code, true) : null;
		JSONObject results = session(u);
		if (applied != null && applied.status != 200) results.put("referral_code_error", applied.text);
		return results(results);
	}

	private Reply authenticate(Req r) throws JSONException {
		JSONObject in = r.body.optJSONObject("user");
		if (in == null) return error(400, "Missing user");
		String facebookId = in.optString("facebook_id");
		User u;
		if (!facebookId.isEmpty()) {
			u = store.userByFacebook(facebookId);
			if (u == null) return json(404, obj("error", "No user with this Facebook login exists. Please sign up!", "status_code", "404"));
			u.facebookToken = in.optString("facebook_token", u.facebookToken);
		} else {
			u = store.userByEmail(in.optString("email").trim());
			if (u == null || u.password.isEmpty() || !u.password.equals(in.optString("password"))) {
				return json(401, obj("error", "Invalid email or password", "status_code", "401"));
			}
		}
		return results(session(u));
	}

	private JSONObject session(User u) throws JSONException {
		return obj("jtoken", store.newToken(u), "user", userJson(u), "has_meal_plan", u.hasMealPlan);
	}

	private Reply getUser(Req r) throws JSONException {
		return results(userJson(auth(r)));
	}

	private Reply updateUser(Req r) throws JSONException {
		User u = auth(r);
		JSONObject in = r.body;
		String email = in.optString("email").trim();
		if (!email.isEmpty()) {
			User other = store.userByEmail(email);
			if (other != null && other != u) return error(409, "An account with this email already exists");
			u.email = email;
		}
		u.firstname = in.optString("firstname", u.firstname);
		u.lastname = in.optString("lastname", u.lastname);
		u.phone = in.optString("phone_number", u.phone);
		u.sex = in.optString("sex", u.sex);
		u.birthdate = in.optString("birthdate", u.birthdate);
		u.deviceToken = in.optString("android_device_token", u.deviceToken);
		u.universityId = universityId(in.optString("UniversityId"), "", u.universityId);
		u.pushEnabled = pushSetting(in.optString("push_enabled"), u.pushEnabled);
		return json(200, obj("success", "Your profile has been updated"));
	}

	private Reply updateUserById(Req r) throws JSONException {
		User u = owner(r);
		if (r.body.has("default_card_id")) {
			int cardId = r.body.getInt("default_card_id");
			if (card(u, cardId) == null) return error(404, "Card not found");
			u.defaultCardId = cardId;
		}
		u.pushToken = r.body.optString("android_push_token", u.pushToken);
		return json(200, obj("success", "Your profile has been updated"));
	}

	private Reply tempUser(Req r) throws JSONException {
		return json(200, obj("id", store.newTempUserId()));
	}

	private Reply forgotPassword(String email) throws JSONException {
		User u = store.userByEmail(email.trim());
		if (u == null || u.password.isEmpty()) return error(404, "No account uses this email");
		store.record("password_resets", obj("email", u.email, "time", Store.iso(System.currentTimeMillis())));
		return results("An email has been sent to " + u.email);
	}

	private Reply universities(Req r) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject city : store.universities) list.put(obj("id", city.getString("id"), "name", city.getString("name")));
		return results(list);
	}

	private Reply updateUniversity(Req r) throws JSONException {
		User u = auth(r);
		if (store.university(r.body.optString("UniversityId")) == null) return error(404, "Unknown city");
		u.universityId = r.body.optString("UniversityId");
		return results(obj("UniversityId", u.universityId));
	}

	private String universityId(String id, String name, String current) {
		if (store.university(id) != null) return id;
		JSONObject byName = store.universityByName(name);
		return byName != null ? byName.optString("id") : current;
	}

	private static int pushSetting(String value, int current) {
		return value.equals("true") ? 1 : value.equals("false") ? 0 : current;
	}

	// ---- Restaurants and their discounts ----

	private Reply searchRestaurants(Req r) throws JSONException {
		User u = user(r);
		JSONObject in = r.body;
		List<JSONObject> found = new ArrayList<>();
		double lat, lon;
		if (in.has("lat") && in.has("lon")) {
			lat = in.getDouble("lat");
			lon = in.getDouble("lon");
			double radius = in.optDouble("radius", 40);
			for (JSONObject rest : store.restaurants.values()) {
				if (Store.miles(lat, lon, rest.getDouble("lat"), rest.getDouble("lon")) <= radius) found.add(rest);
			}
		} else {
			JSONObject city = store.university(in.optString("UniversityId"));
			if (city == null) return error(404, "Unknown city");
			lat = city.getDouble("lat");
			lon = city.getDouble("lon");
			for (JSONObject rest : store.restaurants.values()) {
				if (rest.optString("UniversityId").equals(city.getString("id"))) found.add(rest);
			}
		}
		Collections.sort(found, (a, b) -> Integer.compare(a.optInt("rank"), b.optInt("rank")));
		JSONArray list = new JSONArray();
		for (JSONObject rest : found) list.put(restaurantJson(rest, u, lat, lon));
		return json(200, obj("results", list, "toggle_new_search", store.settings.optInt("toggle_new_search")));
	}

	private Reply restaurant(Req r) throws JSONException {
		JSONObject rest = store.restaurants.get(r.param(0));
		if (rest == null) return error(404, "Restaurant not found");
		return results(restaurantJson(rest, user(r), Double.NaN, Double.NaN));
	}

	private Reply discounts(Req r) throws JSONException {
		User u = user(r);
		long now = System.currentTimeMillis();
		JSONObject results = new JSONObject();
		JSONArray ids = r.body.optJSONArray("RestaurantIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject rest = store.restaurants.get(ids.getString(i));
			if (rest == null) continue;
			JSONObject offer = rest.optJSONObject("percent_offer"), punch = rest.optJSONObject("punch_card");
			if (offer != null) {
				int taken = store.taken(offer.getString("id"), now);
				if (taken >= offer.getInt("quantity_allowed")) continue;
				results.put(rest.getString("restaurant_id"), obj("RestaurantId", rest.getString("restaurant_id"), "discounts",
						new JSONArray().put(obj("id", offer.getString("id"), "duration", offer.getInt("duration"),
								"percent_discount", offer.getInt("percent_discount"), "LivePriceQuantumId", "LPQ" + offer.getString("id"),
								"quantity", taken, "LivePriceQuantum.quantity_allowed", offer.getInt("quantity_allowed"),
								"LivePriceQuantum.DailyPriceQuantumId", "DPQ" + offer.getString("id") + "-" + Store.day(now),
								"LivePriceQuantum.group_id", offer.optString("group_id"), "LivePriceQuantum.label", offer.optString("label")))));
			} else if (punch != null) {
				results.put(rest.getString("restaurant_id"), obj("RestaurantId", rest.getString("restaurant_id"),
						"min_transaction_amount", punch.getInt("min_transaction_amount"), "num_punches_max", punch.getInt("num_punches_max"),
						"num_punches_used", punches(u, rest), "punch_card", punch.getInt("id"),
						"punch_card_reward", punch.getInt("punch_card_reward")));
			}
		}
		return json(200, obj("results", results, "server_status", store.settings.getJSONObject("server_status")));
	}

	private JSONObject restaurantJson(JSONObject rest, User u, double lat, double lon) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : RESTAURANT_KEYS) if (rest.has(key)) o.put(key, rest.get(key));
		JSONArray images = new JSONArray(), urls = rest.getJSONArray("images");
		for (int i = 0; i < urls.length(); i++) images.put(obj("medium_image_url", urls.getString(i)));
		o.put("images", images);
		o.put("small_image_url", urls.optString(0));
		o.put("medium_image_url", urls.optString(0));
		o.put("small_image_url_gray", rest.optString("gray_image_url"));
		o.put("visible_address", rest.optString("address_line1") + ", " + rest.optString("address_city"));
		if (!Double.isNaN(lat)) o.put("distance", Math.round(Store.miles(lat, lon, rest.getDouble("lat"), rest.getDouble("lon")) * 10) / 10.0);
		JSONObject offer = rest.optJSONObject("percent_offer"), punch = rest.optJSONObject("punch_card");
		if (offer != null) {
			int left = offer.getInt("quantity_allowed") - store.taken(offer.getString("id"), System.currentTimeMillis());
			o.put("discount", offer.getInt("percent_discount"));
			o.put("duration", offer.getInt("duration"));
			o.put("discount_id", offer.getString("id"));
			o.put("visa_offer_id", "VO" + offer.getString("id"));
			o.put("num_left", left);
			o.put("inventory", left);
		} else if (punch != null) {
			o.put("discount_id", "0");
			o.put("duration", punch.getInt("duration"));
			o.put("num_punches_used", punches(u, rest));
		}
		return o;
	}

	private static int punches(User u, JSONObject rest) throws JSONException {
		Integer n = u == null ? null : u.punches.get(rest.getString("restaurant_id"));
		return n == null ? 0 : n;
	}

	// ---- Reservations, Visa transactions, savings ----

	private Reply reserve(Req r) throws JSONException {
		User u = user(r);
		if (u == null) return bare(401);
		long now = System.currentTimeMillis();
		JSONObject rest = store.restaurants.get(r.body.optString("RestaurantId"));
		if (rest == null) return error(404, "Restaurant not found");
		LinkedCard card = store.activeLinkedCard(u);
		if (card == null) return bare(405);
		if (rest.optString("visa_merchant_id").isEmpty()) return bare(404);
		if (store.liveReservation(u, rest.getString("restaurant_id"), now) != null) {
			return error(409, "You already have a reservation at " + rest.getString("name") + ".");
		}
		if (store.liveReservations(u, now) >= store.settings.optInt("max_reservations", 2)) return bare(403);
		Reservation res = new Reservation();
		res.discountId = r.body.optString("DiscountId", "0");
		if (res.discountId.equals("0")) {
			JSONObject punch = rest.optJSONObject("punch_card");
			if (punch == null) return error(404, rest.getString("name") + " has no punch card.");
			res.duration = punch.getInt("duration");
		} else {
			JSONObject offer = rest.optJSONObject("percent_offer");
			if (offer == null || !offer.getString("id").equals(res.discountId)) return error(410, "This discount is no longer available.");
			if (store.taken(res.discountId, now) >= offer.getInt("quantity_allowed")) {
				return error(410, "Sorry, this discount is sold out for today.");
			}
			res.percent = offer.getInt("percent_discount");
			res.duration = offer.getInt("duration");
		}
		res.id = store.newId();
		res.user = u;
		res.restaurantId = rest.getString("restaurant_id");
		res.start = now;
		store.reservations.add(res);
		String message = "Reserved! Pay at " + rest.getString("name") + " with your Visa card ending in " + card.lastFour
				+ " within " + res.duration + " minutes.";
		return json(201, obj("status_code", "201", "results", reservationJson(res), "visa_status", obj("status", true, "message", message)));
	}

	private Reply reservations(Req r) throws JSONException {
		User u = auth(r);
		long now = System.currentTimeMillis();
		JSONArray list = new JSONArray();
		for (int i = store.reservations.size() - 1; i >= 0; i--) {
			Reservation res = store.reservations.get(i);
			if (res.user == u && !res.used && now - res.start < 24 * 60 * Store.MINUTE) list.put(reservationJson(res));
		}
		JSONArray purchases = new JSONArray();
		for (VisaTransaction t : store.visaTransactions) if (t.user == u) purchases.put(transactionJson(t));
		return results(obj("Reservations", list, "Purchases", purchases));
	}

	private Reply changes(Req r) throws JSONException {
		User u = auth(r);
		long now = System.currentTimeMillis();
		Set<String> live = new HashSet<>(), parties = new HashSet<>();
		for (Reservation res : store.reservations) if (res.user == u && res.live(now)) live.add(res.id);
		for (Party p : store.parties.values()) if ("active".equals(p.members.get(u.id)) && now < p.expires) parties.add(p.id);
		boolean changed = !live.equals(strings(r.body.optJSONArray("ids"))) || !parties.equals(strings(r.body.optJSONArray("party_ids")));
		return json(200, obj("status", changed));
	}

	private Reply myTransactions(Req r) throws JSONException {
		User u = auth(r);
		long now = System.currentTimeMillis();
		JSONArray active = new JSONArray(), activeParties = new JSONArray(), pendingParties = new JSONArray();
		for (Reservation res : store.reservations) if (res.user == u && res.live(now)) active.put(activeJson(res));
		List<JSONObject> completed = new ArrayList<>(u.credits);
		for (VisaTransaction t : store.visaTransactions) if (t.user == u) completed.add(completedJson(t));
		Collections.sort(completed, (a, b) -> b.optString("date").compareTo(a.optString("date")));
		for (Party p : store.parties.values()) {
			if (now >= p.expires) continue;
			if ("active".equals(p.members.get(u.id))) activeParties.put(partyJson(p, u));
			else if ("invited".equals(p.members.get(u.id))) pendingParties.put(partyJson(p, u));
		}
		return results(obj("purchases", obj("active", active, "completed", new JSONArray(completed)),
				"parties", obj("active", activeParties, "pending", pendingParties)));
	}

	/** Transactions since the given time, and what they saved: Visa discounts and credit, plus deals bought below their price. */
	private Reply savings(Req r, long since) throws JSONException {
		User u = auth(r);
		JSONArray list = new JSONArray();
		int saved = 0;
		for (VisaTransaction t : store.visaTransactions) {
			if (t.user != u || t.time < since) continue;
			list.put(transactionJson(t));
			saved += t.discount;
		}
		for (Purchase p : store.purchases) {
			if (p.user != u || p.time < since) continue;
			saved += (Store.cents(store.deals.get(p.dealId).getString("price_reg")) - p.priceEach) * p.quantity + p.promoAmount;
		}
		return results(obj("Purchases", list, "amount_saved", saved));
	}

	private static long since(String period) {
		Calendar c = Calendar.getInstance(Store.CENTRAL);
		if (!"monthly".equals(period) && !"weekly".equals(period)) return 0;
		if ("monthly".equals(period)) c.set(Calendar.DAY_OF_MONTH, 1);
		else c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private Reply receipt(Req r) throws JSONException {
		User u = auth(r);
		for (VisaTransaction t : store.visaTransactions) {
			if (t.user == u && t.id.equals(r.param(0))) {
				int total = t.amount + t.tax;
				return results(obj("card_last_four", Integer.parseInt(t.lastFour), "transaction_time", Store.iso(t.time),
						"total_amount", total, "final_amount", total, "tax", t.tax,
						"tb_credit_before", t.creditBefore, "tb_credit_after", t.creditBefore - t.creditUsed,
						"refunded", t.discount + t.creditUsed > 0 ? 1 : 0, "settled", 1, "discount", t.discount,
						"amount_refunded", t.discount + t.creditUsed, "promo_code_amount", 0, "promo_code_name", ""));
			}
		}
		return error(404, "Receipt not found");
	}

	/** The card network reports a linked card enrolled on the Visa enrollment page. */
	private Reply visaEnrollment(Req r) throws JSONException {
		User u = store.users.get(r.body.optInt("UserId"));
		String lastFour = r.body.optString("last_four");
		if (u == null) return error(404, "User not found");
		if (!lastFour.matches("\\d{4}")) return error(400, "last_four must be 4 digits");
		return results(linkedCardJson(u, store.linkCard(u, lastFour)));
	}

	/**
	 * The card network reports a payment with a linked card at a restaurant: it uses the user's live
	 * reservation there (or active party), earns the discount or a punch, and spends the user's credit.
	 */
	private Reply visaTransaction(Req r) throws JSONException {
		long now = System.currentTimeMillis();
		User u = store.users.get(r.body.optInt("UserId"));
		if (u == null) return error(404, "User not found");
		LinkedCard card = null;
		for (LinkedCard c : u.linkedCards) if (c.active && c.lastFour.equals(r.body.optString("last_four"))) card = c;
		if (card == null) return error(404, "No active linked card ends in " + r.body.optString("last_four"));
		JSONObject rest = null;
		for (JSONObject o : store.restaurants.values()) {
			if (!o.optString("visa_merchant_id").isEmpty() && o.optString("visa_merchant_id").equals(r.body.optString("visa_merchant_id"))) rest = o;
		}
		if (rest == null) return error(404, "Unknown Visa merchant");
		VisaTransaction t = new VisaTransaction();
		t.id = store.newId();
		t.user = u;
		t.time = now;
		t.lastFour = card.lastFour;
		t.restaurantId = rest.getString("restaurant_id");
		t.amount = r.body.getInt("amount");
		t.tax = r.body.optInt("tax");
		Reservation res = store.liveReservation(u, t.restaurantId, now);
		if (res != null) {
			res.used = true;
			t.percent = res.percent;
			JSONObject punch = rest.optJSONObject("punch_card");
			if (res.discountId.equals("0") && punch != null && t.amount >= punch.getInt("min_transaction_amount")) {
				t.punchCard = true;
				t.punchNumber = punches(u, rest) + 1;
				if (t.punchNumber >= punch.getInt("num_punches_max")) {
					t.punchReward = Math.min(punch.getInt("punch_card_reward"), t.amount);
					u.punches.put(t.restaurantId, 0);
				} else {
					u.punches.put(t.restaurantId, t.punchNumber);
				}
			}
		} else {
			for (Party p : store.parties.values()) {
				if (p.restaurantId.equals(t.restaurantId) && "active".equals(p.members.get(u.id)) && now < p.expires && p.paid.add(u.id)) {
					t.percent = p.percent;
					break;
				}
			}
		}
		t.discount = t.amount * t.percent / 100 + t.punchReward;
		t.creditBefore = u.credit;
		t.creditUsed = Math.max(0, Math.min(u.credit, t.amount + t.tax - t.discount));
		u.credit -= t.creditUsed;
		store.visaTransactions.add(t);
		return results(transactionJson(t));
	}

	private JSONObject reservationJson(Reservation res) throws JSONException {
		JSONObject rest = store.restaurants.get(res.restaurantId);
		return obj("id", res.discountId, "reservation_id", res.id, "start_time", Store.iso(res.start),
				"expiration_time", Store.iso(res.start + res.duration * Store.MINUTE), "name", rest.getString("name"),
				"restaurant_id", res.restaurantId, "duration", res.duration, "percent_discount", res.percent, "multiplier", 100,
				"small_image_url", rest.getJSONArray("images").optString(0), "small_image_url_gray", rest.optString("gray_image_url"));
	}

	private JSONObject activeJson(Reservation res) throws JSONException {
		JSONObject rest = store.restaurants.get(res.restaurantId);
		JSONObject o = obj("reservation_id", res.id, "restaurant_id", Integer.parseInt(res.restaurantId),
				"restaurant_name", rest.getString("name"), "visa_merchant_id", rest.optString("visa_merchant_id"),
				"start_time", Store.iso(res.start), "duration", res.duration, "percent_discount", res.percent, "multiplier", 100,
				"cancelled", 0, "expired", 0, "used", 0, "is_punch_card", res.discountId.equals("0") ? 1 : 0);
		JSONObject punch = rest.optJSONObject("punch_card");
		if (res.discountId.equals("0") && punch != null) {
			int used = punches(res.user, rest);
			o.put("min_transaction_amount", punch.getInt("min_transaction_amount"));
			o.put("num_punches_max", punch.getInt("num_punches_max"));
			o.put("num_punches_used", used);
			o.put("punch_card", punch.getInt("id"));
			o.put("punch_card_reward", punch.getInt("punch_card_reward"));
			o.put("punch_card_number", used + 1);
		}
		return o;
	}

	private JSONObject transactionJson(VisaTransaction t) throws JSONException {
		JSONObject rest = store.restaurants.get(t.restaurantId);
		int total = t.amount + t.tax;
		return obj("id", t.id, "name", rest.getString("name"), "restaurant_id", t.restaurantId,
				"bw_image_url", rest.optString("gray_image_url"), "transaction_time", Store.iso(t.time), "settled", 1,
				"percent_discount", t.percent, "settled_amount", total, "settled_amount_with_discount", total - t.discount - t.creditUsed,
				"tax_amount", t.tax, "amount_refunded", t.discount + t.creditUsed);
	}

	private JSONObject completedJson(VisaTransaction t) throws JSONException {
		JSONObject rest = store.restaurants.get(t.restaurantId);
		JSONObject punch = rest.optJSONObject("punch_card");
		int refunded = t.discount + t.creditUsed;
		JSONObject data = obj("amount", t.amount + t.tax, "processed", 1, "credit_used", t.creditUsed, "user_fee", 0,
				"amount_refunded", refunded, "discount", t.discount, "last_four", Integer.parseInt(t.lastFour),
				"percent_discount", t.percent, "multiplier", 100, "promo_code_amount", 0, "promo_code_name", "",
				"refund_issued", refunded > 0 ? 1 : 0, "refund_requested", refunded > 0 ? 1 : 0, "tax_amount", t.tax,
				"restaurant_name", rest.getString("name"), "bonus_percent", 0, "local_timestamp", Store.iso(t.time),
				"is_punch_card", t.punchCard, "punch_card_number", t.punchNumber);
		if (t.punchCard) {
			data.put("min_transaction_amount", punch.getInt("min_transaction_amount"));
			data.put("num_punches_max", punch.getInt("num_punches_max"));
			data.put("num_punches_used", t.punchNumber);
			data.put("punch_card", punch.getInt("id"));
			data.put("punch_card_reward", punch.getInt("punch_card_reward"));
		}
		return obj("type", "Purchase", "date", Store.iso(t.time), "old_credit", t.creditBefore, "sign", -1,
				"credit_change_amount", t.creditUsed, "description", "Visa purchase at " + rest.getString("name"), "data", data);
	}

	// ---- Deals (search, bids, purchases) ----

	private Reply searchDeals(Req r) throws JSONException {
		JSONObject in = r.body.has("data") ? r.body.getJSONObject("data") : r.body;
		JSONObject location = in.optJSONObject("location");
		if (location == null) return error(400, "Missing location");
		double lat = location.getDouble("lat"), lon = location.getDouble("lon");
		double radius = in.optInt("distance", 16) * 0.621371;
		int maxPrice = in.optInt("price") * 100;
		User u = store.users.get(in.optInt("user_id"));
		long now = System.currentTimeMillis();
		Query q = new Query();
		q.id = "q" + store.newId();
		q.created = now;
		JSONArray deals = new JSONArray(), others = new JSONArray();
		for (JSONObject deal : store.deals.values()) {
			JSONObject rest = store.restaurants.get(deal.getString("merchant_id"));
			double miles = Store.miles(lat, lon, rest.getDouble("lat"), rest.getDouble("lon"));
			int price = store.bidPrice(deal, q, now);
			if (miles > radius || (maxPrice > 0 && price > maxPrice) || (u != null && u.trash.contains(deal.getString("deal_id")))) continue;
			q.dealIds.add(deal.getString("deal_id"));
			JSONObject o = dealJson(deal, rest, now);
			o.put("distance", Math.round(miles * 10) / 10.0);
			o.put("favorite", u != null && u.favorites.contains(deal.getString("deal_id")));
			o.put("price_now", Store.dollars(price));
			o.put("price_prev", Store.dollars(price));
			deals.put(o);
		}
		for (JSONObject rest : store.otherMerchants) {
			double miles = Store.miles(lat, lon, rest.getDouble("lat"), rest.getDouble("lon"));
			if (miles > radius) continue;
			others.put(obj("merchant_id", rest.getString("merchant_id"), "name", rest.getString("name"),
					"category", rest.optString("category", "Restaurant"), "price_range", rest.optString("price_range", "$"),
					"rating", rest.optDouble("rating", 4), "distance", Math.round(miles * 10) / 10.0,
					"location", obj("lat", rest.getDouble("lat"), "lon", rest.getDouble("lon"))));
		}
		store.queries.put(q.id, q);
		return results(obj("query_id", q.id, "deals", deals, "other_merchants", others));
	}

	private Reply bids(Req r) throws JSONException {
		Query q = store.queries.get(r.param(0));
		if (q == null) return error(404, "Unknown search");
		long now = System.currentTimeMillis();
		JSONArray list = new JSONArray();
		for (String dealId : q.dealIds) {
			JSONObject deal = store.deals.get(dealId);
			Store.Bid bid = new Store.Bid();
			bid.dealId = dealId;
			bid.price = store.bidPrice(deal, q, now);
			bid.id = q.id + "-" + dealId + "-" + bid.price;
			store.bids.put(bid.id, bid);
			list.put(obj("deal_id", dealId, "inventory", deal.getInt("inventory"), "price_now", Store.dollars(bid.price), "bid_id", bid.id));
		}
		return json(200, obj("bids", list, "wait_time", store.settings.optLong("bid_wait_seconds", 30)));
	}

	private Reply favorite(Req r) throws JSONException {
		User u = store.users.get(r.body.optInt("user_id"));
		String dealId = r.body.optString("deal_id");
		if (u == null) return error(404, "User not found");
		if (!store.deals.containsKey(dealId)) return error(404, "Deal not found");
		if (r.body.optBoolean("favorite")) u.favorites.add(dealId);
		else u.favorites.remove(dealId);
		return results(obj("deal_id", dealId, "favorite", u.favorites.contains(dealId)));
	}

	private Reply trash(Req r) throws JSONException {
		User u = store.users.get(r.body.optInt("user_id"));
		if (u == null) return error(404, "User not found");
		if (r.body.optBoolean("trash", true)) u.trash.add(r.body.optString("deal_id"));
		else u.trash.remove(r.body.optString("deal_id"));
		return results(obj("deal_id", r.body.optString("deal_id"), "trash", u.trash.contains(r.body.optString("deal_id"))));
	}

	private Reply purchase(Req r) throws JSONException {
		User u = owner(r);
		long now = System.currentTimeMillis();
		JSONObject in = r.body;
		JSONObject deal = store.deals.get(in.optString("deal_id"));
		if (deal == null) return error(404, "Deal not found");
		Card card = card(u, in.optInt("card_id"));
		if (card == null) return error(400, "Please choose a payment card");
		int quantity = in.optInt("quantity", 1), bought = 0;
		for (Purchase p : store.purchases) if (p.user == u && p.dealId.equals(deal.getString("deal_id"))) bought += p.quantity;
		if (quantity < 1) return error(400, "Quantity must be at least 1");
		if (deal.getInt("inventory") < quantity) return error(410, "Sorry, this deal is sold out.");
		if (bought + quantity > deal.getInt("max_per_user")) return error(403, "You can buy at most " + deal.getInt("max_per_user") + " of this deal.");
		Purchase p = new Purchase();
		Store.Bid bid = store.bids.get(in.optString("bid_id"));
		Query q = store.queries.get(in.optString("query_id"));
		if (bid != null && bid.dealId.equals(deal.getString("deal_id"))) p.priceEach = bid.price;
		else if (q != null && q.dealIds.contains(deal.getString("deal_id"))) p.priceEach = store.bidPrice(deal, q, now);
		else p.priceEach = Store.cents(deal.getString("price_start"));
		String code = in.optString("promo_code").trim().toUpperCase();
		if (!code.isEmpty()) {
			JSONObject promo = store.promoCodes.get(code);
			String problem = purchaseCodeProblem(promo, u, deal.getString("merchant_id"), now);
			if (problem != null) return error(400, problem);
			p.promoCode = promo.getString("code");
			p.promoAmount = Store.cents(promo.getString("value"));
			u.usedCodes.add(code);
		}
		int due = Math.max(0, p.priceEach * quantity - p.promoAmount);
		p.creditUsed = Math.min(u.credit, due);
		u.credit -= p.creditUsed;
		p.paid = due - p.creditUsed;
		p.id = store.newId();
		p.user = u;
		p.dealId = deal.getString("deal_id");
		p.quantity = quantity;
		p.time = now;
		// 13 digits: the voucher screen shows the code in groups of four and as a QR code.
		p.voucherCode = String.format("%013d", Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 10000000000000L));
		deal.put("inventory", deal.getInt("inventory") - quantity);
		store.purchases.add(p);
		return json(200, voucherJson(p));
	}

	private Reply purchases(Req r) throws JSONException {
		User u = owner(r);
		JSONArray list = new JSONArray();
		for (Purchase p : store.purchases) if (p.user == u) list.put(voucherJson(p));
		return results(list);
	}

	private Reply purchaseById(Req r) throws JSONException {
		User u = owner(r);
		for (Purchase p : store.purchases) if (p.user == u && p.id.equals(r.param(1))) return results(voucherJson(p));
		return error(404, "Purchase not found");
	}

	private Reply voucherState(String purchaseId, boolean redeem) throws JSONException {
		for (Purchase p : store.purchases) {
			if (!p.id.equals(purchaseId)) continue;
			if (redeem) p.redeemed = true;
			else p.time -= (store.deals.get(p.dealId).optInt("valid_days", 30) + 1) * 24 * 60 * Store.MINUTE;
			return results(voucherJson(p));
		}
		return error(404, "Purchase not found");
	}

	private JSONObject dealJson(JSONObject deal, JSONObject rest, long now) throws JSONException {
		return obj("deal_id", deal.getString("deal_id"), "merchant_id", deal.getInt("merchant_id"), "name", deal.getString("name"),
				"description", deal.optString("description"), "category", rest.optString("category", "Restaurant"),
				"merchant", rest.getString("name"), "address", rest.optString("address_line1"), "phone_number", rest.optString("phone_number"),
				"website", rest.optString("website"), "location", obj("lat", rest.getDouble("lat"), "lon", rest.getDouble("lon")),
				"fineprint", deal.optString("fineprint"), "img_res_low", deal.optString("img_res_low"), "img_res_high", deal.optString("img_res_high"),
				"drinks", deal.optBoolean("drinks"), "price_reg", deal.getString("price_reg"), "rating", rest.optDouble("rating", 4),
				"inventory", deal.getInt("inventory"), "max_per_user", deal.getInt("max_per_user"),
				"redemption_start_time", deal.getString("redemption_start_time"), "redemption_end_time", deal.getString("redemption_end_time"),
				"redemption_expiration_iso", Store.iso(now + deal.optInt("valid_days", 30) * 24 * 60 * Store.MINUTE),
				"days", deal.getJSONArray("days"));
	}

	private JSONObject voucherJson(Purchase p) throws JSONException {
		JSONObject deal = store.deals.get(p.dealId), rest = store.restaurants.get(deal.getString("merchant_id"));
		JSONObject o = dealJson(deal, rest, p.time);
		long expires = p.time + deal.optInt("valid_days", 30) * 24 * 60 * Store.MINUTE;
		boolean expired = System.currentTimeMillis() > expires;
		o.put("id", p.id);
		o.put("voucher_code", p.voucherCode);
		o.put("deal_name", deal.getString("name"));
		o.put("quantity", p.quantity);
		// One voucher covers the whole quantity, so its value is the regular price of all of them.
		o.put("price_reg", Store.dollars(Store.cents(deal.getString("price_reg")) * p.quantity));
		o.put("price_now", Store.dollars(p.priceEach));
		o.put("amt_paid", Store.dollars(p.paid));
		o.put("promo_code", nonNull(p.promoCode));
		o.put("img_res_med", deal.optString("img_res_high"));
		o.put("img", deal.optString("img_res_low"));
		o.put("redemption_expiration", Store.iso(expires));
		o.put("redeemed", p.redeemed);
		o.put("expired", expired);
		o.put("available", !p.redeemed && !expired);
		return o;
	}

	// ---- Payment cards ----

	private Reply cards(Req r) throws JSONException {
		User u = owner(r);
		JSONArray list = new JSONArray();
		for (Card c : u.cards) {
			list.put(obj("card_id", c.id, "card_token", c.token, "last_four", c.lastFour, "expiration_month", c.expMonth,
					"expiration_year", c.expYear, "card_type", c.type));
		}
		return json(200, obj("cards", list));
	}

	/**
	 * Stripe's token service: the library posts the card form-encoded (card[number], card[exp_month],
	 * ...). A card passing Stripe's checks gets a token with its last four digits, brand and expiry
	 * (a two-digit year made four, as Stripe does); any other gets Stripe's card error.
	 */
	private Reply stripeToken(Req r) throws JSONException {
		com.stripe.android.model.Card card = new com.stripe.android.model.Card(r.body.optString("card[number]"),
				r.body.optInt("card[exp_month]"), r.body.optInt("card[exp_year]"), r.body.optString("card[cvc]", null));
		// Stripe answers a bad card with a message and a code naming the failed check, such as
		// incorrect_number, plus the param at fault. This stub gives one fixed message with
		// neither code nor param.
		if (!card.validateCard()) return json(402, obj("error", obj("type", "card_error", "message", "Your card's details are incorrect.")));
		String id = "tok_" + UUID.randomUUID().toString().replace("-", "");
		// The card object in a Stripe token also carries its own id (card_...) and fields such as
		// country and funding; this one holds only last4, type and the expiry.
		JSONObject stored = obj("object", "card", "last4", card.getLast4(), "type", card.getType(), "exp_month", card.getExpMonth(), "exp_year", card.getExpYear() < 100 ? card.getExpYear() + 2000 : card.getExpYear());
		store.stripeTokens.put(id, stored);
		return json(200, obj("id", id, "object", "token", "livemode", false, "created", System.currentTimeMillis() / 1000, "used", false, "card", stored));
	}

	/** Stores the card behind a token of Stripe's token service; a token is good for one card. */
	private Reply addCard(Req r) throws JSONException {
		User u = owner(r);
		String token = r.body.optString("token");
		JSONObject known = store.stripeTokens.remove(token);
		if (known == null) return error(400, "Invalid card token");
		Card c = store.addCard(u, token, known.getString("last4"), known.getInt("exp_month"), known.getInt("exp_year"), known.getString("type"));
		return json(200, obj("id", c.id));
	}

	private Reply deleteCard(Req r) throws JSONException {
		User u = owner(r);
		Card c = card(u, parseInt(r.query.get("card_id")));
		if (c == null) return text(404, "Error: card not found");
		if (u.cardDeletions >= store.settings.optInt("max_card_deletions", 5)) return text(403, "Error: card has been deleted too many times");
		u.cards.remove(c);
		u.cardDeletions++;
		if (u.defaultCardId == c.id) u.defaultCardId = u.cards.isEmpty() ? 0 : u.cards.get(0).id;
		return text(200, "Card deleted");
	}

	private static Card card(User u, int id) {
		for (Card c : u.cards) if (c.id == id) return c;
		return null;
	}

	// ---- Promo codes and referrals ----

	private static class Outcome {
		final int status;
		final String text;

		Outcome(int status, String text) {
			this.status = status;
			this.text = text;
		}
	}

	private Reply checkPromoCode(Req r) throws JSONException {
		JSONObject promo = store.promoCodes.get(r.body.optString("promo_code").trim().toUpperCase());
		if (promo == null || !promo.getString("kind").equals("purchase")) return error(404, "Invalid promo code");
		String merchant = r.body.optString("merchant_id");
		if (!promo.optString("merchant_id").isEmpty() && !promo.optString("merchant_id").equals(merchant)) {
			return error(403, "This promo code is not valid for this deal");
		}
		User u = store.users.get(r.body.optInt("user_id"));
		return json(200, obj("value", promo.getString("value"), "expired", expired(promo, System.currentTimeMillis()),
				"promo_code", promo.getString("code"), "used", u != null && u.usedCodes.contains(promo.getString("code").toUpperCase())));
	}

	private Reply markPromoCodeUsed(Req r) throws JSONException {
		User u = store.users.get(r.body.optInt("user_id"));
		String code = r.body.optString("promo_code").trim().toUpperCase();
		if (u == null) return error(404, "User not found");
		if (!store.promoCodes.containsKey(code)) return error(404, "Invalid promo code");
		u.usedCodes.add(code);
		return results(obj("promo_code", code, "used", true));
	}

	private Reply applyCodeV2(Req r) throws JSONException {
		Outcome o = applyCode(auth(r), r.body.optString("promo_code"), false);
		return o.status == 200 ? results(obj("message", o.text)) : error(o.status, o.text);
	}

	/** The older apply calls: the outcome always comes back as a status_code with success/results or error. */
	private Reply applyCodeWithStatus(Req r, boolean referralOnly) throws JSONException {
		User u = user(r);
		Outcome o = u == null ? new Outcome(401, "Please log in first.")
				: applyCode(u, r.body.optString(referralOnly ? "referral_code" : "promo_code"), referralOnly);
		JSONObject reply = obj("status_code", String.valueOf(o.status));
		reply.put(o.status != 200 ? "error" : referralOnly ? "results" : "success", o.text);
		return json(o.status, reply);
	}

	private Reply preferral(Req r) throws JSONException {
		String code = r.body.optString("referral_code").trim();
		if (store.userByReferralCode(code) == null) return error(404, "Invalid referral code");
		store.deviceReferrals.put(r.body.optString("device_id"), code);
		return json(200, obj("Success", "Your referral code will be applied when you sign up."));
	}

	/** A credit promo code or another user's referral code, each usable once per user. */
	private Outcome applyCode(User u, String typed, boolean referralOnly) throws JSONException {
		String code = typed.trim().toUpperCase();
		long now = System.currentTimeMillis();
		JSONObject promo = referralOnly ? null : store.promoCodes.get(code);
		if (promo != null) {
			if (!promo.getString("kind").equals("credit")) return new Outcome(403, "This code can only be used when buying a deal.");
			if (expired(promo, now)) return new Outcome(403, "This code has expired.");
			if (u.usedCodes.contains(code)) return new Outcome(403, "This code has already been used.");
			u.usedCodes.add(code);
			int amount = promo.getInt("amount");
			credit(u, amount, "Other", "Promo code " + promo.getString("code"), new JSONObject());
			return new Outcome(200, "We found your promo code. Enjoy your $" + Store.dollars(amount) + " of free credit!");
		}
		User referrer = store.userByReferralCode(code);
		if (referrer == null || code.isEmpty()) return new Outcome(404, "Your code is invalid!");
		if (referrer == u) return new Outcome(403, "You cannot use your own code.");
		if (u.referredBy != null) return new Outcome(403, "You have already used a referral code.");
		u.referredBy = referrer;
		int amount = store.settings.optInt("referral_credit", 500);
		credit(u, amount, "Referral", "Referral credit from " + referrer.firstname,
				obj("other_user_name", (referrer.firstname + " " + referrer.lastname).trim(), "referrer", 0));
		credit(referrer, amount, "Referral", "Referral credit for inviting " + u.firstname,
				obj("other_user_name", (u.firstname + " " + u.lastname).trim(), "referrer", 1));
		return new Outcome(200, "We found your referral code. Enjoy your $" + Store.dollars(amount) + " of free credit!");
	}

	private static void credit(User u, int amount, String type, String description, JSONObject data) throws JSONException {
		u.credits.add(obj("type", type, "date", Store.iso(System.currentTimeMillis()), "old_credit", u.credit, "sign", 1,
				"credit_change_amount", amount, "description", description, "data", data));
		u.credit += amount;
	}

	private String purchaseCodeProblem(JSONObject promo, User u, String merchantId, long now) throws JSONException {
		if (promo == null || !promo.getString("kind").equals("purchase")) return "Invalid promo code";
		if (!promo.optString("merchant_id").isEmpty() && !promo.optString("merchant_id").equals(merchantId)) return "This promo code is not valid for this deal";
		if (expired(promo, now)) return "This promo code has expired";
		if (u.usedCodes.contains(promo.getString("code").toUpperCase())) return "This promo code has already been used";
		return null;
	}

	private static boolean expired(JSONObject promo, long now) {
		return !promo.optString("expires").isEmpty() && Store.iso(now).compareTo(promo.optString("expires")) > 0;
	}

	private Reply g5g5(Req r) throws JSONException {
		User u = store.users.get(parseInt(r.param(0)));
		if (u == null) return error(404, "User not found");
		String amount = "$" + Store.dollars(store.settings.optInt("referral_credit", 500));
		return json(200, obj("header", store.settings.optString("g5g5_header").replace("{amount}", amount),
				"body", store.settings.optString("g5g5_body").replace("{amount}", amount),
				"azul_credit", u.credit, "referral_code", u.referralCode));
	}

	private Reply g5g5Link(Req r) throws JSONException {
		User u = auth(r);
		return results(obj("link", link("r_code", u.referralCode, "u_name", u.firstname, "u_id", String.valueOf(u.id))));
	}

	private Reply inviteFriends(Req r) throws JSONException {
		User u = auth(r);
		JSONArray emails = r.body.optJSONArray("recipient_emails");
		if (emails == null || emails.length() == 0) return error(400, "Please choose at least one friend to invite.");
		store.record("friend_invites", obj("UserId", u.id, "recipient_emails", emails));
		return json(200, obj("Success", "Invitations sent to " + emails.length() + (emails.length() == 1 ? " friend!" : " friends!")));
	}

	// ---- Parties ----

	private Reply createParty(Req r) throws JSONException {
		User u = auth(r);
		JSONObject in = r.body.optJSONObject("party");
		JSONObject rest = in == null ? null : store.restaurants.get(in.optString("RestaurantId"));
		if (rest == null) return error(404, "Restaurant not found");
		JSONObject offer = rest.optJSONObject("percent_offer");
		if (offer == null) return error(403, "Parties are only available at restaurants with a discount.");
		long now = System.currentTimeMillis();
		Party p = new Party();
		p.id = store.newId();
		p.leader = u;
		p.restaurantId = rest.getString("restaurant_id");
		p.name = in.optString("name", "Party at " + rest.getString("name"));
		p.percent = offer.getInt("percent_discount");
		p.duration = offer.getInt("duration");
		p.expires = now + store.settings.optInt("party_duration_minutes", 1440) * Store.MINUTE;
		p.members.put(u.id, "active");
		store.parties.put(p.id, p);
		return results(obj("party_id", p.id, "invite_message", inviteMessage(p)));
	}

	/** Open to a signed-out invitee too: the deep link's invite names the restaurant before signing in. */
	private Reply partyInfo(Req r) throws JSONException {
		User u = user(r);
		return results(partyJson(party(r), u));
	}

	private Reply inviteToParty(Req r) throws JSONException {
		User u = auth(r);
		Party p = party(r);
		if (!p.members.containsKey(u.id)) p.members.put(u.id, "invited");
		return results(obj("party_id", p.id, "UserId", String.valueOf(u.id), "status", p.members.get(u.id)));
	}

	private Reply acceptParty(Req r) throws JSONException {
		User u = auth(r);
		if (store.activeLinkedCard(u) == null) return bare(405);
		Party p = party(r);
		if (!p.members.containsKey(u.id)) return error(403, "You have not been invited to this party.");
		p.members.put(u.id, "active");
		return results(obj("party_id", p.id, "status", "accepted"));
	}

	private Reply declineParty(Req r) throws JSONException {
		User u = auth(r);
		Party p = party(r);
		if (!p.members.containsKey(u.id)) return error(403, "You have not been invited to this party.");
		p.members.put(u.id, "cancelled");
		return results(obj("party_id", p.id, "status", "cancelled"));
	}

	private Reply partyInviteMessage(Req r) throws JSONException {
		auth(r);
		return results(obj("invite_message", inviteMessage(party(r))));
	}

	private Party party(Req r) {
		Party p = store.parties.get(r.param(0));
		if (p == null || System.currentTimeMillis() >= p.expires) throw new Refusal(error(404, "This party no longer exists"));
		return p;
	}

	private String inviteMessage(Party p) throws JSONException {
		return "Join my party at " + store.restaurants.get(p.restaurantId).getString("name") + " and get " + p.percent + "% off! "
				+ link("p_id", p.id, "r_code", p.leader.referralCode, "u_name", p.leader.firstname, "u_id", String.valueOf(p.leader.id));
	}

	private JSONObject partyJson(Party p, User viewer) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject rest = store.restaurants.get(p.restaurantId);
		JSONArray active = new JSONArray(), cancelled = new JSONArray();
		int order = 0;
		for (Map.Entry<Integer, String> m : p.members.entrySet()) {
			User member = store.users.get(m.getKey());
			JSONObject o = obj("firstname", member.firstname, "lastname", member.lastname, "is_current_user", member == viewer ? 1 : 0,
					"order_num", ++order, "discount", p.percent, "has_paid", p.paid.contains(member.id));
			if (m.getValue().equals("active")) active.put(o);
			else if (m.getValue().equals("cancelled")) cancelled.put(o);
		}
		return obj("is_leader", p.leader == viewer ? 1 : 0,
				"party", obj("id", p.id, "RestaurantId", p.restaurantId, "Restaurant.name", rest.getString("name"),
						"Discount.duration", p.duration, "Discount.percent_discount", p.percent, "expired", now >= p.expires ? 1 : 0,
						"multiplier", 100, "name", p.name, "expiration_time", Store.iso(p.expires)),
				"members", obj("active", active, "cancelled", cancelled));
	}

	// ---- Linked Visa cards ----

	private Reply linkedCards(Req r) throws JSONException {
		User u = auth(r);
		JSONArray list = new JSONArray();
		for (LinkedCard c : u.linkedCards) list.put(linkedCardJson(u, c));
		return results(list);
	}

	private Reply deleteLinkedCard(Req r) throws JSONException {
		User u = auth(r);
		for (Iterator<LinkedCard> it = u.linkedCards.iterator(); it.hasNext(); ) {
			if (it.next().id.equals(r.param(0))) {
				it.remove();
				return results("Card removed");
			}
		}
		return error(404, "Card not found");
	}

	private Reply visaConsent(Req r) throws JSONException {
		User u = auth(r);
		u.visaConsent = r.body.optBoolean("visa_consent", true);
		return results(obj("status", u.visaConsent));
	}

	private static JSONObject linkedCardJson(User u, LinkedCard c) throws JSONException {
		return obj("UserId", String.valueOf(u.id), "id", c.id, "last_four", c.lastFour, "active", c.active ? 1 : 0);
	}

	// ---- Messages, push, announcement ----

	private Reply messages(Req r) throws JSONException {
		User u = auth(r);
		JSONArray list = new JSONArray();
		for (JSONObject m : store.messages) {
			String id = m.getString("id");
			list.put(obj("id", id, "Message.title", m.optString("title"), "Message.body", m.optString("body"),
					"Message.active", m.optInt("active", 1), "Message.type", m.optInt("type"), "Message.button", m.optString("button", "OK"),
					"image_url", m.optString("image_url"), "read", u.readMessages.contains(id) ? 1 : 0));
		}
		return results(list);
	}

	private Reply readMessage(Req r) throws JSONException {
		User u = auth(r);
		for (JSONObject m : store.messages) {
			if (m.getString("id").equals(r.param(0))) {
				u.readMessages.add(r.param(0));
				return results(obj("id", r.param(0), "read", 1));
			}
		}
		return error(404, "Message not found");
	}

	/** A signed-out device registers too, with its school or city only. */
	private Reply registerPush(Req r) throws JSONException {
		User u = user(r);
		if (u != null) u.pushToken = r.body.optString("push_token", u.pushToken);
		store.record("push_registrations", obj("UserId", u == null ? 0 : u.id, "request", r.body));
		return json(200, obj("status_code", "200", "results", "Registered for push notifications"));
	}

	private Reply announcement(Req r) throws JSONException {
		JSONObject a = store.settings.optJSONObject("announcement");
		if (a == null) return error(404, "No announcement");
		return json(200, obj("result", a));
	}

	// ---- Meal plan, feedback, stats ----

	private Reply mealPlanInvite(Req r) throws JSONException {
		User u = user(r);
		if (u == null) return bare(403);
		if (r.body.optString("invitee_email").isEmpty() && r.body.optString("invitee_phone_number").isEmpty()) {
			return error(400, "Please give an email or a phone number.");
		}
		store.record("meal_plan_invites", obj("UserId", u.id, "request", r.body));
		return results("Your invitation has been sent!");
	}

	/** Stores what the app reports (feedback, stats, suggestions, opened pushes) for later reading. */
	private Reply received(String kind, Req r) throws JSONException {
		User u = user(r);
		store.record(kind, obj("time", Store.iso(System.currentTimeMillis()), "path", r.path, "UserId", u == null ? 0 : u.id, "request", r.body));
		return results("Received");
	}

	// ---- Helpers ----

	private User user(Req r) {
		return r.token == null ? null : store.tokens.get(r.token);
	}

	private User auth(Req r) {
		User u = user(r);
		if (u == null) {
			try {
				throw new Refusal(json(401, obj("error", "Failed to authenticate token.", "status_code", "399")));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return u;
	}

	/** The logged-in user, who must be the one named in the path. */
	private User owner(Req r) {
		User u = auth(r);
		if (parseInt(r.param(0)) != u.id) throw new Refusal(error(403, "Not allowed"));
		return u;
	}

	private JSONObject userJson(User u) throws JSONException {
		JSONObject city = store.university(u.universityId);
		String cityName = city == null ? "" : city.getString("name");
		return obj("id", u.id, "firstname", u.firstname, "lastname", u.lastname, "email", u.email, "phone_number", u.phone,
				"phonenumber", u.phone, "sex", u.sex, "karma", "0", "birthdate", u.birthdate,
				"facebook_id", u.facebookId, "facebook_token", u.facebookToken, "stripe_customer", u.cards.isEmpty() ? "" : "cus_" + u.id,
				"referral_code", u.referralCode, "azul_credit", u.credit, "visa_id", u.linkedCards.isEmpty() ? "" : "visa_" + u.id,
				"push_enabled", u.pushEnabled, "UniversityId", u.universityId, "University.name", cityName, "University.Name", cityName,
				"default_card_id", u.defaultCardId, "has_meal_plan", u.hasMealPlan,
				"utm_source", u.utmSource, "android_push_token", u.pushToken);
	}

	private String link(String... pairs) {
		StringBuilder b = new StringBuilder(store.settings.optString("share_link"));
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				b.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	private static Set<String> strings(JSONArray a) throws JSONException {
		Set<String> set = new HashSet<>();
		for (int i = 0; a != null && i < a.length(); i++) set.add(a.getString(i));
		return set;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static Reply json(int status, JSONObject o) {
		return new Reply(status, o.toString(), true);
	}

	static Reply results(Object results) throws JSONException {
		return json(200, obj("results", results));
	}

	static Reply error(int status, String message) {
		return json(status, new JSONObject(Collections.singletonMap("error", message)));
	}

	/** A bare status code as the whole body, where the app compares the text ("401", "403", "404", "405"). */
	static Reply bare(int status) {
		return new Reply(status, String.valueOf(status), false);
	}

	static Reply text(int status, String text) {
		return new Reply(status, text, false);
	}
}
