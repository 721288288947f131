/*
 * Stand-in for the servers the app and its libraries talk to, run in-process on 127.0.0.1 by the
 * tests, the start command and the OAuth example. It serves, from the data files beside it in
 * stubs/resources/stubserver:
 *   GET  /efile/status?ssn=&zip=                    e-file status: the filings of that user
 *   GET  /refund/status?ssn=&filingStatus=&amount=  refund status: the stored message
 *   POST /analytics/json                            analytics collector; GET reads back what arrived
 *   POST /analytics/answer/{status}                 a collector that always answers that status
 *   GET  /oauth/consumer/{appToken}                 OAuth consumer credentials
 *   GET  /oauth/access_token                        signed login: access token and secret
 *   GET  /oauth/realms                              signed with the token: the user's realms
 *   PUT  /oauth/realm                               signed: a token for one of the user's realms
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.SimpleOAuthValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the three JSON data files once in the constructor, then serves every request through one
 * catch-all context, where route picks a handler by path and method. Unmatched paths get 404, and
 * any exception escaping a handler becomes a 500 with a JSON message. State that changes at run
 * time is the collected events list and the issued token map, and their writes synchronize on the
 * instance. A login to /oauth/access_token is checked by password and by a consumer signature with
 * no token secret. /oauth/realms and /oauth/realm then need a signature made with that issued
 * token's secret.
 */
public class StubServer {

	private final HttpServer server;
	private final JSONArray efile;
	private final JSONArray refund;
	private final JSONObject oauth;
	private final JSONArray collected = new JSONArray();
	/** Issued access tokens: token to {secret, login}. */
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final SimpleOAuthValidator validator = new SimpleOAuthValidator();

	private StubServer() throws IOException, JSONException {
		efile = new JSONArray(readData("efile.json"));
		refund = new JSONArray(readData("refund.json"));
		oauth = new JSONObject(readData("oauth.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				route(exchange);
			} catch (Exception e) {
				reply(exchange, 500, message(String.valueOf(e.getMessage())));
			}
		});
		server.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static StubServer start() throws IOException, JSONException {
		return new StubServer();
	}

	/** The full address of a path on this server, e.g. url("/efile/status"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The analytics events that the collector has accepted so far, in arrival order. */
	public synchronized JSONArray collectedEvents() throws JSONException {
		return new JSONArray(collected.toString());
	}

	public void stop() {
		server.stop(0);
	}

	private void route(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = decodeQuery(exchange.getRequestURI().getRawQuery());
		if (path.equals("/efile/status")) {
			efileStatus(exchange, query);
		} else if (path.equals("/refund/status")) {
			refundStatus(exchange, query);
		} else if (path.equals("/analytics/json")) {
			collect(exchange, method);
		} else if (path.startsWith("/analytics/answer/")) {
			reply(exchange, Integer.parseInt(path.substring("/analytics/answer/".length())), message("Answered as asked"));
		} else if (path.startsWith("/oauth/consumer/") && method.equals("GET")) {
			consumer(exchange, path.substring("/oauth/consumer/".length()));
		} else if (path.equals("/oauth/access_token") && method.equals("GET")) {
			accessToken(exchange);
		} else if (path.equals("/oauth/realms") && method.equals("GET")) {
			realms(exchange);
		} else if (path.equals("/oauth/realm") && method.equals("PUT")) {
			realm(exchange);
		} else {
			reply(exchange, 404, message("Not found"));
		}
	}

	private void efileStatus(HttpExchange exchange, Map<String, String> query) throws Exception {
		for (int i = 0; i < efile.length(); i++) {
			JSONObject user = efile.getJSONObject(i);
			if (user.getString("ssn").equals(query.get("ssn")) && user.getString("zip").equals(query.get("zip"))) {
				reply(exchange, 200, user.getJSONArray("filings").toString());
				return;
			}
		}
		reply(exchange, 404, message("No e-filed return was found for this social security number and ZIP code."));
	}

	private void refundStatus(HttpExchange exchange, Map<String, String> query) throws Exception {
		for (int i = 0; i < refund.length(); i++) {
			JSONObject record = refund.getJSONObject(i);
			if (record.getString("ssn").equals(query.get("ssn"))
					&& record.getString("filingStatus").equals(query.get("filingStatus"))
					&& sameAmount(record.getString("amount"), query.get("amount"))) {
				reply(exchange, 200, message(record.getString("message")));
				return;
			}
		}
		reply(exchange, 404, message("The details you entered don't match our records."));
	}

	private static boolean sameAmount(String stored, String given) {
		try {
			return new BigDecimal(stored).compareTo(new BigDecimal(given)) == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void collect(HttpExchange exchange, String method) throws Exception {
		if (method.equals("GET")) {
			reply(exchange, 200, collectedEvents().toString());
			return;
		}
		JSONArray events;
		try {
			events = new JSONArray(readBody(exchange));
		} catch (JSONException e) {
			reply(exchange, 400, message("Expected a JSON array of events"));
			return;
		}
		synchronized (this) {
			for (int i = 0; i < events.length(); i++) {
				collected.put(events.get(i));
			}
		}
		reply(exchange, 200, message("Accepted " + events.length() + " events"));
	}

	private void consumer(HttpExchange exchange, String appToken) throws Exception {
		JSONObject app = find(oauth.getJSONArray("apps"), "appToken", appToken);
		if (app == null) {
			reply(exchange, 401, "Unknown app token");
			return;
		}
		reply(exchange, 200, OAuth.formEncode(OAuth.newList(
				"oauth_consumer_key", app.getString("consumerKey"),
				"oauth_consumer_secret", app.getString("consumerSecret"))));
	}

	private void accessToken(HttpExchange exchange) throws Exception {
		OAuthMessage request = signedMessage(exchange);
		JSONObject user = request == null ? null
				: find(oauth.getJSONArray("users"), "login", request.getParameter("xoauth_login_name"));
		if (user == null || !user.getString("password").equals(request.getParameter("xoauth_password"))
				|| !validSignature(request, null)) {
			reply(exchange, 401, "Invalid login or signature");
			return;
		}
		String[] token = issueToken(user.getString("login"));
		reply(exchange, 200, OAuth.formEncode(OAuth.newList("oauth_token", token[0], "oauth_token_secret", token[1])));
	}

	private void realms(HttpExchange exchange) throws Exception {
		JSONObject user = signedUser(exchange);
		if (user == null) {
			reply(exchange, 401, "Invalid token or signature");
			return;
		}
		reply(exchange, 200, user.getJSONArray("realms").toString());
	}

	private void realm(HttpExchange exchange) throws Exception {
		JSONObject user = signedUser(exchange);
		if (user == null) {
			reply(exchange, 401, "Invalid token or signature");
			return;
		}
		String realmId = new JSONObject(readBody(exchange)).optString("realmId");
		if (find(user.getJSONArray("realms"), "realmId", realmId) == null) {
			reply(exchange, 403, message("Realm not available to this user"));
			return;
		}
		String[] token = issueToken(user.getString("login"));
		JSONObject answer = new JSONObject();
		answer.put("token", token[0]);
		answer.put("secret", token[1]);
		reply(exchange, 200, answer.toString());
	}

	/** The user whose access token signed this request, or null when the token or signature fails. */
	private JSONObject signedUser(HttpExchange exchange) throws Exception {
		OAuthMessage request = signedMessage(exchange);
		String[] token = request == null ? null : tokens.get(request.getParameter("oauth_token"));
		if (token == null || !validSignature(request, token[0])) {
			return null;
		}
		return find(oauth.getJSONArray("users"), "login", token[1]);
	}

	private synchronized String[] issueToken(String login) {
		String token = UUID.randomUUID().toString();
		String secret = UUID.randomUUID().toString();
		tokens.put(token, new String[] {secret, login});
		return new String[] {token, secret};
	}

	/** The request as an OAuth message, with the Authorization header's parameters; null without one. */
	private OAuthMessage signedMessage(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null) {
			return null;
		}
		List<OAuth.Parameter> params = OAuthMessage.decodeAuthorization(authorization);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + exchange.getRequestURI().toString();
		return new OAuthMessage(exchange.getRequestMethod(), url, params);
	}

	private boolean validSignature(OAuthMessage request, String tokenSecret) throws Exception {
		JSONObject app = find(oauth.getJSONArray("apps"), "consumerKey", request.getParameter("oauth_consumer_key"));
		if (app == null) {
			return false;
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, app.getString("consumerKey"), app.getString("consumerSecret"), null));
		accessor.tokenSecret = tokenSecret;
		try {
			validator.validateMessage(request, accessor);
			return true;
		} catch (OAuthException e) {
			return false;
		}
	}

	private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private static Map<String, String> decodeQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (OAuth.Parameter p : OAuth.decodeForm(rawQuery)) {
			query.put(p.getKey(), p.getValue());
		}
		return query;
	}

	private static String message(String text) {
		try {
			return new JSONObject().put("message", text).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readData(String name) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
			return readAll(in);
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		return readAll(exchange.getRequestBody());
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
