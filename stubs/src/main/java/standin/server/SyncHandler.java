package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sync server under /sync/: the backed-up SMS, call records and contacts (as
 * vCards) of each user. /sync/time answers the server time (ms, plain text). /sync/auth trades the
 * data server's session (session_id and uid, from the app's sign-in) or a refresh token for an
 * access token; every other call needs that token in X-ACCESS-TOKEN and a request sign
 * (X-REQUEST-SIGN = md5(secret + X-DEVICE-ID + time + secret) + "," + time, time within ten
 * minutes of the server's). Replies are {"code":n,...}, code 0 on success; refusals use the codes
 * the client handles: 4001 session invalid (sign in again), 4006 access token unknown (or its
 * session ended), 4032 access token expired (refresh), 4031 refresh token unknown, 4010 bad sign
 * or time; 400 for a malformed request.
 */
public class SyncHandler implements HttpHandler {

	public static final String PREFIX = "/sync/";

	/** The client's sign nonce. */
	private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
	private static final long SIGN_WINDOW = 10 * 60 * 1000L;
	private static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;

	private static final int ERR_REQUEST = 400;
	private static final int ERR_SESSION = 4001;
	private static final int ERR_TOKEN = 4006;
	private static final int ERR_SIGN = 4010;
	private static final int ERR_REFRESH_TOKEN = 4031;
	private static final int ERR_TOKEN_EXPIRED = 4032;

	/** A call refused with one of the codes above. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** An access or refresh token: whose it is, the session it came from, when it runs out. */
	private static class Grant {
		final String uid;
		final String sid;
		long expiresAt;

		Grant(String uid, String sid, long expiresAt) {
			this.uid = uid;
			this.sid = sid;
			this.expiresAt = expiresAt;
		}
	}

	private static class Sms {
		String id;
		String key;
		String number;
		String content;
		String displayName;
		String avatar;
		long time;
		int type;
	}

	private static class Record {
		String rid;
		String number;
		String displayName;
		String avatar;
		long time;
		int type;
		int spendTime;
	}

	/** A contact; a deleted one stays (deleted) so that later listings can report it. */
	private static class Contact {
		String cid;
		String lookupKey;
		String vcard;
		boolean deleted;
		/** The user's change counter when it last changed; request_at is such a counter. */
		long seq;
	}

	/** One user's backup. */
	private static class Store {
		final Map<String, Sms> sms = new LinkedHashMap<String, Sms>();
		final Map<String, Record> records = new LinkedHashMap<String, Record>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		long seq;
		long nextId;

		String newId() {
			return String.valueOf(++nextId);
		}
	}

	private static final Comparator<Sms> BY_SMS_TIME = new Comparator<Sms>() {
		@Override
		public int compare(Sms a, Sms b) {
			return Long.compare(a.time, b.time);
		}
	};

	private static final Comparator<Record> BY_CALL_TIME = new Comparator<Record>() {
		@Override
		public int compare(Record a, Record b) {
			return Long.compare(a.time, b.time);
		}
	};

	private final StandInServer mServer;
	private final Map<String, Grant> mAccessTokens = new HashMap<String, Grant>();
	private final Map<String, Grant> mRefreshTokens = new HashMap<String, Grant>();
	private final Map<String, Store> mStores = new HashMap<String, Store>();

	private SyncHandler(StandInServer server) {
		mServer = server;
	}

	/** Binds a new sync server to {@link #PREFIX} of the stand-in and returns it. */
	public static SyncHandler install(StandInServer server) {
		SyncHandler handler = new SyncHandler(server);
		server.route(PREFIX, handler);
		return handler;
	}

	/** Lets every access token issued so far run out, as time does; tests use it. */
	public synchronized void expireAccessTokens() {
		for (Grant grant : mAccessTokens.values()) {
			grant.expiresAt = 0;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(PREFIX + "time")) {
			StandInServer.reply(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis()));
			return;
		}
		JSONObject reply;
		int status = 200;
		try {
			byte[] body = StandInServer.body(exchange);
			synchronized (this) {
				checkSign(exchange);
				if (path.equals(PREFIX + "auth") && method.equals("POST")) {
					reply = auth(form(new String(body, StandardCharsets.UTF_8)));
				} else {
					Store store = store(exchange);
					Map<String, String> query = StandInServer.query(exchange);
					String text = new String(body, StandardCharsets.UTF_8);
					String call = method + " " + path.substring(PREFIX.length());
					if (call.equals("GET contacts")) {
						reply = listContacts(store, query);
					} else if (call.equals("POST contacts")) {
						reply = syncContacts(store, new JSONObject(text));
					} else if (call.equals("PUT contacts")) {
						reply = setLookupKeys(store, new JSONObject(text));
					} else if (call.equals("POST sms")) {
						reply = backupSms(store, new JSONArray(text));
					} else if (call.equals("GET sms")) {
						reply = chatter(store, query);
					} else if (call.equals("DELETE sms")) {
						reply = deleteSms(store, new JSONObject(text));
					} else if (call.equals("GET sms/session")) {
						reply = sessions(store, query);
					} else if (call.equals("DELETE sms/session")) {
						reply = deleteSessions(store, new JSONArray(text));
					} else if (call.equals("GET sms/search")) {
						reply = search(store, query);
					} else if (call.equals("POST record")) {
						reply = backupRecords(store, new JSONArray(text));
					} else if (call.equals("GET record")) {
						reply = records(store, query);
					} else if (call.equals("DELETE record")) {
						reply = deleteRecords(store, new JSONArray(text));
					} else {
						throw new Refusal(ERR_REQUEST, "no such call: " + call);
					}
				}
			}
		} catch (Refusal refusal) {
			status = refusal.code == ERR_REQUEST ? 400 : 401;
			reply = refusal(refusal.code, refusal.getMessage());
		} catch (JSONException | NumberFormatException e) {
			status = 400;
			reply = refusal(ERR_REQUEST, String.valueOf(e));
		}
		StandInServer.reply(exchange, status, "application/json; charset=utf-8", reply.toString());
	}

	private static JSONObject refusal(int code, String msg) {
		try {
			return new JSONObject().put("code", code).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	/* ---------------------------------------------------------------- auth */

	private void checkSign(HttpExchange exchange) throws Refusal {
		String device = exchange.getRequestHeaders().getFirst("X-DEVICE-ID");
		String sign = exchange.getRequestHeaders().getFirst("X-REQUEST-SIGN");
		int comma = sign == null ? -1 : sign.lastIndexOf(',');
		if (comma < 0) {
			throw new Refusal(ERR_SIGN, "request sign missing");
		}
		String time = sign.substring(comma + 1);
		if (!sign.substring(0, comma).equalsIgnoreCase(md5(SIGN_SECRET + device + time + SIGN_SECRET))) {
			throw new Refusal(ERR_SIGN, "request sign invalid");
		}
		try {
			if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > SIGN_WINDOW) {
				throw new Refusal(ERR_SIGN, "request time out of date");
			}
		} catch (NumberFormatException e) {
			throw new Refusal(ERR_SIGN, "request time invalid");
		}
	}

	/** grant_type auth_data (session_id, uid) or refresh_token (refresh_token, uid). */
	private JSONObject auth(Map<String, String> form) throws Refusal, JSONException {
		String uid = form.get("uid");
		String sid;
		if ("auth_data".equals(form.get("grant_type"))) {
			sid = form.get("session_id");
			Accounts.User user = mServer.accounts.userOfSession(sid);
			if (user == null || !user.uid.equals(uid)) {
				throw new Refusal(ERR_SESSION, "session invalid");
			}
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			Grant refresh = mRefreshTokens.remove(form.get("refresh_token"));
			if (refresh == null || !refresh.uid.equals(uid) || mServer.accounts.userOfSession(refresh.sid) == null) {
				throw new Refusal(ERR_REFRESH_TOKEN, "refresh token invalid");
			}
			sid = refresh.sid;
		} else {
			throw new Refusal(ERR_REQUEST, "grant_type unknown");
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
		mAccessTokens.put(access, new Grant(uid, sid, expiresAt));
		mRefreshTokens.put(refresh, new Grant(uid, sid, 0));
		// expires_in is the absolute time, which is how the client keeps it
		return ok().put("access_token", access).put("refresh_token", refresh).put("expires_in", expiresAt);
	}

	/** The store of the access token's user. */
	private Store store(HttpExchange exchange) throws Refusal {
		String token = exchange.getRequestHeaders().getFirst("X-ACCESS-TOKEN");
		Grant grant = token == null ? null : mAccessTokens.get(token);
		if (grant == null || mServer.accounts.userOfSession(grant.sid) == null) {
			mAccessTokens.remove(token);
			throw new Refusal(ERR_TOKEN, "access token invalid");
		}
		if (grant.expiresAt < System.currentTimeMillis()) {
			throw new Refusal(ERR_TOKEN_EXPIRED, "access token expired");
		}
		Store store = mStores.get(grant.uid);
		if (store == null) {
			store = new Store();
			mStores.put(grant.uid, store);
		}
		return store;
	}

	/* ---------------------------------------------------------------- contacts */

	/**
	 * limit 0: only meta.total, the number of live contacts. Otherwise the changes after
	 * request_at in the order made, deleted ones included (without request_at: every live
	 * contact), limit per page; meta.next is the URL of the next page and meta.request_at the
	 * counter to ask from next time.
	 */
	private JSONObject listContacts(Store store, Map<String, String> query) throws JSONException {
		int limit = Integer.parseInt(query.get("limit"));
		String requestAt = query.get("request_at");
		long since = requestAt == null || requestAt.isEmpty() ? 0 : Long.parseLong(requestAt);
		List<Contact> changes = new ArrayList<Contact>();
		for (Contact contact : store.contacts.values()) {
			if (contact.seq > since && (since > 0 || !contact.deleted)) {
				changes.add(contact);
			}
		}
		JSONObject meta = new JSONObject().put("total", changes.size()).put("next", "");
		JSONArray items = new JSONArray();
		if (limit == 0) {
			int live = 0;
			for (Contact contact : store.contacts.values()) {
				live += contact.deleted ? 0 : 1;
			}
			return ok().put("items", items).put("meta", meta.put("total", live));
		}
		Collections.sort(changes, new Comparator<Contact>() {
			@Override
			public int compare(Contact a, Contact b) {
				return Long.compare(a.seq, b.seq);
			}
		});
		List<Contact> page = changes.subList(0, Math.min(limit, changes.size()));
		for (Contact contact : page) {
			items.put(contactItem(contact));
		}
		if (page.size() < changes.size()) {
			long last = page.get(page.size() - 1).seq;
			meta.put("next", mServer.baseUrl() + PREFIX + "contacts?limit=" + limit + "&request_at=" + last)
					.put("request_at", String.valueOf(last));
		} else {
			meta.put("request_at", String.valueOf(store.seq));
		}
		return ok().put("items", items).put("meta", meta);
	}

	private static JSONObject contactItem(Contact contact) throws JSONException {
		return new JSONObject().put("cid", contact.cid).put("deleted", contact.deleted)
				.put("lookup_key", contact.lookupKey).put("vcard", contact.deleted ? null : contact.vcard)
				.put("request_at", String.valueOf(contact.seq));
	}

	/**
	 * Applies the uploaded adds, changes and deletes and echoes each contact as stored. A new
	 * contact is one without a known cid; one whose lookup_key a live contact already has is that
	 * contact (a repeated upload); a delete of an unknown contact is confirmed as asked. meta.request_at moves past these changes only when nothing else
	 * changed since the request_at the client sent, which it then still has to fetch.
	 */
	private JSONObject syncContacts(Store store, JSONObject request) throws JSONException {
		String requestAt = text(request, "request_at");
		long since = requestAt == null ? 0 : Long.parseLong(requestAt);
		boolean othersChanged = false;
		for (Contact contact : store.contacts.values()) {
			othersChanged |= contact.seq > since;
		}
		JSONArray items = request.optJSONArray("items");
		JSONArray echo = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String cid = text(item, "cid");
			String lookupKey = text(item, "lookup_key");
			Contact contact = cid == null ? null : store.contacts.get(cid);
			if (contact == null && lookupKey != null) {
				for (Contact other : store.contacts.values()) {
					if (!other.deleted && lookupKey.equals(other.lookupKey)) {
						contact = other;
					}
				}
			}
			if (contact == null && item.optBoolean("deleted")) {
				// already gone here: confirm the delete as asked
				echo.put(new JSONObject().put("cid", cid).put("lookup_key", lookupKey).put("deleted", true));
				continue;
			}
			if (contact == null) {
				contact = new Contact();
				contact.cid = store.newId();
				store.contacts.put(contact.cid, contact);
			}
			if (lookupKey != null) {
				contact.lookupKey = lookupKey;
			}
			contact.deleted = item.optBoolean("deleted");
			if (!contact.deleted) {
				contact.vcard = text(item, "vcard");
			}
			contact.seq = ++store.seq;
			echo.put(contactItem(contact));
		}
		JSONObject meta = new JSONObject().put("total", echo.length()).put("next", "")
				.put("request_at", String.valueOf(othersChanged ? since : store.seq));
		return ok().put("items", echo).put("meta", meta);
	}

	/** {cid: lookup_key}: the keys the phone gave the contacts it received. */
	private JSONObject setLookupKeys(Store store, JSONObject keys) throws JSONException {
		for (java.util.Iterator<String> it = keys.keys(); it.hasNext();) {
			String cid = it.next();
			Contact contact = store.contacts.get(cid);
			if (contact != null) {
				contact.lookupKey = keys.getString(cid);
			}
		}
		return ok();
	}

	/* ---------------------------------------------------------------- SMS */

	/**
	 * Stores each uploaded SMS under its msg_key (a repeated key replaces the earlier one); item
	 * status 200, or 400 for one without number or key, which also sets errors.
	 */
	private JSONObject backupSms(Store store, JSONArray uploaded) throws JSONException {
		JSONArray statuses = new JSONArray();
		boolean errors = false;
		for (int i = 0; i < uploaded.length(); i++) {
			JSONObject item = uploaded.getJSONObject(i);
			String key = text(item, "msg_key");
			String number = text(item, "chatter_number");
			if (key == null || number == null) {
				errors = true;
				statuses.put(new JSONObject().put("status", 400));
				continue;
			}
			Sms sms = store.sms.get(key);
			if (sms == null) {
				sms = new Sms();
				sms.id = store.newId();
				sms.key = key;
				store.sms.put(key, sms);
			}
			sms.number = number;
			sms.content = text(item, "content");
			sms.displayName = text(item, "chatter_displayname");
			sms.avatar = text(item, "chatter_avatar");
			sms.time = item.optLong("send_time");
			sms.type = item.optInt("chatter_type");
			statuses.put(new JSONObject().put("status", 200));
		}
		return ok().put("errors", errors).put("items", statuses);
	}

	private static JSONObject smsItem(Sms sms) throws JSONException {
		return new JSONObject().put("sms_id", sms.id).put("msg_key", sms.key).put("chatter_number", sms.number)
				.put("content", sms.content).put("chatter_displayname", sms.displayName)
				.put("chatter_avatar", sms.avatar).put("send_time", sms.time).put("chatter_type", sms.type);
	}

	/** A page of items with meta {limit, next}. */
	private static JSONObject page(JSONArray items, int limit, boolean next) throws JSONException {
		return ok().put("items", items).put("meta", new JSONObject().put("limit", limit).put("next", next));
	}

	/**
	 * One conversation, oldest first: operate=lt gives the latest limit messages before send_time,
	 * gt the earliest limit after it; next tells whether more lie further that way.
	 */
	private JSONObject chatter(Store store, Map<String, String> query) throws JSONException {
		String number = query.get("chatter_number");
		boolean older = "lt".equals(query.get("operate"));
		long time = Long.parseLong(query.get("send_time"));
		int limit = Integer.parseInt(query.get("limit"));
		List<Sms> found = new ArrayList<Sms>();
		for (Sms sms : store.sms.values()) {
			if (sms.number.equals(number) && (older ? sms.time < time : sms.time > time)) {
				found.add(sms);
			}
		}
		Collections.sort(found, BY_SMS_TIME);
		int from = older ? Math.max(0, found.size() - limit) : 0;
		int to = older ? found.size() : Math.min(limit, found.size());
		JSONArray items = new JSONArray();
		for (Sms sms : found.subList(from, to)) {
			items.put(smsItem(sms));
		}
		return page(items, limit, to - from < found.size());
	}

	/**
	 * The conversations, latest first, one item each (its latest SMS, with the number's name):
	 * contact_type 1 those with a name (the phone found the number among its contacts), 0 the
	 * others; send_time pages on from the last conversation shown.
	 */
	private JSONObject sessions(Store store, Map<String, String> query) throws JSONException {
		boolean contacts = "1".equals(query.get("contact_type"));
		int limit = Integer.parseInt(query.get("limit"));
		String before = query.get("send_time");
		Map<String, Sms> latest = new HashMap<String, Sms>();
		Map<String, String> names = new HashMap<String, String>();
		List<Sms> all = new ArrayList<Sms>(store.sms.values());
		Collections.sort(all, BY_SMS_TIME);
		for (Sms sms : all) {
			latest.put(sms.number, sms);
			if (sms.displayName != null) {
				names.put(sms.number, sms.displayName);
			}
		}
		List<Sms> found = new ArrayList<Sms>();
		for (Sms sms : latest.values()) {
			if (names.containsKey(sms.number) == contacts && (before == null || sms.time < Long.parseLong(before))) {
				found.add(sms);
			}
		}
		Collections.sort(found, Collections.reverseOrder(BY_SMS_TIME));
		JSONArray items = new JSONArray();
		for (Sms sms : found.subList(0, Math.min(limit, found.size()))) {
			items.put(smsItem(sms).put("chatter_displayname", names.get(sms.number)));
		}
		return page(items, limit, limit < found.size());
	}

	/** SMS whose text, number or name holds the keywords (any case), latest first. */
	private JSONObject search(Store store, Map<String, String> query) throws JSONException {
		String keywords = query.get("keywords").toLowerCase(Locale.ROOT);
		int limit = Integer.parseInt(query.get("limit"));
		List<Sms> found = new ArrayList<Sms>();
		for (Sms sms : store.sms.values()) {
			if (contains(sms.content, keywords) || contains(sms.number, keywords) || contains(sms.displayName, keywords)) {
				found.add(sms);
			}
		}
		Collections.sort(found, Collections.reverseOrder(BY_SMS_TIME));
		JSONArray items = new JSONArray();
		for (Sms sms : found.subList(0, Math.min(limit, found.size()))) {
			items.put(smsItem(sms));
		}
		return page(items, limit, limit < found.size());
	}

	private static boolean contains(String text, String lowerKeywords) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKeywords);
	}

	/** {"chatter_number", "sms_ids"}: deletes those SMS of that conversation. */
	private JSONObject deleteSms(Store store, JSONObject request) throws JSONException {
		String number = request.getString("chatter_number");
		Set<String> ids = new HashSet<String>(strings(request.getJSONArray("sms_ids")));
		for (java.util.Iterator<Sms> it = store.sms.values().iterator(); it.hasNext();) {
			Sms sms = it.next();
			if (sms.number.equals(number) && ids.contains(sms.id)) {
				it.remove();
			}
		}
		return ok();
	}

	/** [numbers]: deletes those whole conversations. */
	private JSONObject deleteSessions(Store store, JSONArray numbers) throws JSONException {
		Set<String> gone = new HashSet<String>(strings(numbers));
		for (java.util.Iterator<Sms> it = store.sms.values().iterator(); it.hasNext();) {
			if (gone.contains(it.next().number)) {
				it.remove();
			}
		}
		return ok();
	}

	/* ---------------------------------------------------------------- call records */

	/**
	 * Stores each uploaded record (status 200 each); the same number at the same call time is the
	 * same call, stored once.
	 */
	private JSONObject backupRecords(Store store, JSONArray uploaded) throws JSONException {
		JSONArray statuses = new JSONArray();
		for (int i = 0; i < uploaded.length(); i++) {
			JSONObject item = uploaded.getJSONObject(i);
			Record record = new Record();
			record.number = text(item, "caller_number");
			record.displayName = text(item, "caller_displayname");
			record.avatar = text(item, "caller_avatar");
			record.time = item.optLong("call_time");
			record.type = item.optInt("call_type");
			record.spendTime = item.optInt("spend_time");
			for (Record stored : store.records.values()) {
				if (stored.time == record.time && String.valueOf(stored.number).equals(String.valueOf(record.number))) {
					record.rid = stored.rid;
				}
			}
			if (record.rid == null) {
				record.rid = store.newId();
			}
			store.records.put(record.rid, record);
			statuses.put(new JSONObject().put("status", 200));
		}
		return ok().put("errors", false).put("items", statuses);
	}

	/**
	 * Latest first: operate=gt the latest limit records after call_time (0: the latest of all),
	 * lt the next limit before it. record_type is always 0 (every type) from the app.
	 */
	private JSONObject records(Store store, Map<String, String> query) throws JSONException {
		boolean older = "lt".equals(query.get("operate"));
		long time = Long.parseLong(query.get("call_time"));
		int limit = Integer.parseInt(query.get("limit"));
		List<Record> found = new ArrayList<Record>();
		for (Record record : store.records.values()) {
			if (older ? record.time < time : record.time > time) {
				found.add(record);
			}
		}
		Collections.sort(found, Collections.reverseOrder(BY_CALL_TIME));
		JSONArray items = new JSONArray();
		for (Record record : found.subList(0, Math.min(limit, found.size()))) {
			items.put(new JSONObject().put("rid", record.rid).put("caller_number", record.number)
					.put("caller_displayname", record.displayName).put("caller_avatar", record.avatar)
					.put("call_time", record.time).put("call_type", record.type).put("spend_time", record.spendTime));
		}
		return page(items, limit, limit < found.size());
	}

	/** [rids]: deletes those records. */
	private JSONObject deleteRecords(Store store, JSONArray rids) throws JSONException {
		store.records.keySet().removeAll(strings(rids));
		return ok();
	}

	/* ---------------------------------------------------------------- helpers */

	/** A string member, null when absent, null or empty. */
	private static String text(JSONObject object, String key) {
		String value = object.isNull(key) ? null : object.optString(key);
		return value == null || value.isEmpty() ? null : value;
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/** A form-encoded body, decoded. */
	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
