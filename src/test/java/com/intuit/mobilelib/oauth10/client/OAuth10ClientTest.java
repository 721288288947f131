/*
 * Tests the OAuth 1.0 client against a local stub server. It covers constructor checks, fetching
 * consumer credentials, login and logout, signing requests, and fetching and setting realms. It
 * also covers the secure vault that keeps credentials, tokens and the user id between client
 * instances. Every client opens the same named vault, so one instance's writes are read back by a
 * fresh one. Failures come as OAuth10ClientException, whose numeric code assertCode checks.
 */
package com.intuit.mobilelib.oauth10.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.intuit.mobilelib.oauth10.client.exception.OAuth10ClientException;
import com.intuit.mobilelib.oauth10.client.util.OAuth10ClientUtils;
import com.intuit.security.SecureVaultDB;
import com.intuit.security.SecureVaultList;

import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.SimpleOAuthValidator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OAuth10ClientTest {

	private static final String PIN = "Kq7mZ2xP";
	/**
	 * The field is static and setUp starts the server only while it is still null, so one server
	 * serves the whole class.
	 */
	private static StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Closing every vault and the vault database first means no open handle carries over from
		// an earlier test.
		SecureVaultList.closeAllVaults();
		SecureVaultDB.closeDB();
		if (server == null) {
			server = StubServer.start();
		}
		context = RuntimeEnvironment.getApplication();
	}

	private OAuth10Client client(String appToken, String consumerBaseUrl, String accessTokenUrl) throws OAuth10ClientException {
		// Every client uses the same vault name and PIN; tests vary only the app token and the two
		// URLs.
		return new OAuth10Client(context, "OAuthVault", PIN, appToken, consumerBaseUrl, accessTokenUrl, true);
	}

	private OAuth10Client client() throws OAuth10ClientException {
		return client("demo-app-token", server.url("/oauth/consumer/"), server.url("/oauth/access_token"));
	}

	/**
	 * Passes only when the call throws OAuth10ClientException with this code. A normal return hits
	 * fail, and any other exception propagates and fails the test.
	 */
	private static void assertCode(int code, ThrowingRunnable call) throws Exception {
		try {
			call.run();
			fail("expected error code " + code);
		} catch (OAuth10ClientException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void creationNeedsAppTokenAndBothUrls() throws Exception {
		// An empty app token, a null consumer URL and an empty access-token URL each fail
		// construction, with codes 15, 16 and 17.
		assertCode(15, () -> client("", "http://127.0.0.1/c/", "http://127.0.0.1/a"));
		assertCode(16, () -> client("demo-app-token", null, "http://127.0.0.1/a"));
		assertCode(17, () -> client("demo-app-token", "http://127.0.0.1/c/", ""));
	}

	@Test
	public void consumerCredentialsAreFetchedOnceKeptInTheVaultAndReused() throws Exception {
		assertEquals("oauth_consumer_key=demo-consumer-key&oauth_consumer_secret=demo-consumer-secret",
				client().fetchConsumerCredentials());

		// These URLs lead nowhere on the stub, so matching key and secret can only come from the
		// vault the previous client filled.
		OAuth10Client offline = client("demo-app-token", server.url("/gone/"), server.url("/gone"));
		assertEquals("demo-consumer-key", offline.getConsumerKey());
		assertEquals("demo-consumer-secret", offline.getConsumerSecret());
		assertEquals("oauth_consumer_key=demo-consumer-key&oauth_consumer_secret=demo-consumer-secret",
				offline.fetchConsumerCredentials());

		// Once the vault is cleared, a client for another app token has no stored key, and
		// fetching fails with the generic error code.
		offline.clearSecretVault();
		OAuth10Client unknownApp = client("other-app", server.url("/oauth/consumer/"), server.url("/oauth/access_token"));
		assertNull(unknownApp.getConsumerKey());
		assertCode(OAuth10ClientException.INVALID_ERROR_CODE, () -> unknownApp.fetchConsumerCredentials());
	}

	@Test
	public void loginKeepsTokensAndUserIdUntilLogout() throws Exception {
		OAuth10Client client = client();
		client.login("jane", "Refund#2026", 3600, true, null);
		assertNotNull(client.getAccessToken());
		assertEquals("jane", client.getUserId());

		// A new client over the same vault restores both login tokens without logging in again.
		OAuth10Client restored = client();
		assertEquals(client.getAccessToken(), restored.getAccessToken());
		assertEquals(client.getAccessTokenSecret(), restored.getAccessTokenSecret());

		// Logout clears the tokens from the vault too, since a fresh client sees none. The user id
		// survives until clearUserId.
		restored.logout();
		assertNull(restored.getAccessToken());
		assertNull(client().getAccessToken());
		assertEquals("jane", client().getUserId());
		client().clearUserId();
		assertNull(client().getUserId());
	}

	@Test
	public void loginFailsOnAWrongPasswordOrABadExpiry() throws Exception {
		OAuth10Client client = client();
		try {
			client.login("jane", "wrong-password", 0, false, null);
			fail("a wrong password must not log in");
		} catch (OAuth10ClientException e) {
			// A rejected login is wrapped: its cause message carries the 401 status, and neither a
			// token nor a user id is stored.
			assertTrue(e.getCause().getMessage().contains("401"));
		}
		assertNull(client.getAccessToken());
		assertNull(client.getUserId());

		// In these tests, expiries of 0, 60 and 3600 are accepted, while 59 and -5 get code 12.
		assertCode(12, () -> client.login("jane", "Refund#2026", 59, false, null));
		assertCode(12, () -> client.login("jane", "Refund#2026", -5, false, null));
		client.login("jane", "Refund#2026", 60, false, null);
		assertNotNull(client.getAccessToken());
	}

	@Test
	public void signedRequestsReachTheProvider() throws Exception {
		OAuth10Client client = client();
		HttpGet realms = new HttpGet(server.url("/oauth/realms"));
		// Signing with the access token before any login fails with code 5.
		assertCode(5, () -> client.authorizeRequest(realms));

		client.login("jane", "Refund#2026", 0, false, null);
		Header header = client.authorizeRequest(realms);
		// The header carries the current access token, and the stub accepts the signed request
		// with status 200.
		assertTrue(header.getValue().contains("oauth_token=\"" + client.getAccessToken() + "\""));
		assertEquals(200, new DefaultHttpClient().execute(realms).getStatusLine().getStatusCode());

		HttpGet consumerOnly = new HttpGet(server.url("/oauth/realms?page=1"));
		// Signing with only the consumer key leaves out oauth_token. The OAuth library's own
		// validator then rebuilds the message from the URL, including the page=1 query, and checks
		// it with the consumer key and secret; it throws if the signature does not verify.
		String authorization = client.authorizeRequestWithConsumerKey(consumerOnly).getValue();
		assertFalse(authorization.contains("oauth_token="));
		OAuthMessage message = new OAuthMessage("GET", consumerOnly.getURI().toString(),
				OAuthMessage.decodeAuthorization(authorization));
		new SimpleOAuthValidator().validateMessage(message,
				new OAuthAccessor(new OAuthConsumer(null, "demo-consumer-key", "demo-consumer-secret", null)));
	}

	@Test
	public void realmsAreFetchedAndOneIsSet() throws Exception {
		OAuth10Client client = client();
		// An empty realms URL fails with code 18.
		assertCode(18, () -> client.fetchRealms(""));
		client.login("jane", "Refund#2026", 0, false, null);
		JSONArray realms = new JSONArray(client.fetchRealms(server.url("/oauth/realms")));
		assertEquals("realm-100", realms.getJSONObject(0).getString("realmId"));
		assertEquals(2, realms.length());

		String loginToken = client.getAccessToken();
		// An empty realm id gives code 13, and a realm expiry of 30 gives code 12, the same code
		// as an expiry of 59 at login.
		assertCode(13, () -> client.setRealm("", server.url("/oauth/realm"), 0));
		assertCode(12, () -> client.setRealm("realm-200", server.url("/oauth/realm"), 30));
		client.setRealm("realm-200", server.url("/oauth/realm"), 0);
		// Setting a realm replaces the login token with a new one and stores it in the vault,
		// where a fresh client reads it.
		assertNotEquals(loginToken, client.getAccessToken());
		assertEquals(client.getAccessToken(), client().getAccessToken());

		String realmToken = client.getAccessToken();
		// A realm the server refuses fails with the generic code and leaves the current realm
		// token in place.
		assertCode(OAuth10ClientException.INVALID_ERROR_CODE, () -> client.setRealm("realm-999", server.url("/oauth/realm"), 0));
		assertEquals(realmToken, client.getAccessToken());
	}

	@Test
	public void formRepliesKeepEmptyValuesAndValuesWithEquals() throws Exception {
		// Parsing keeps an empty value and treats a key with no equals sign as empty. It splits
		// each pair only at its first equals sign, so trailing equals signs stay in the value.
		assertEquals(Map.of("oauth_token", "", "oauth_token_secret", "c2VjcmV0==", "xoauth_flag", ""),
				OAuth10ClientUtils.parseResponse("oauth_token=&oauth_token_secret=c2VjcmV0==&xoauth_flag"));
	}

	@Test
	public void aClosedVaultRefusesUserIdCalls() throws Exception {
		OAuth10Client client = client();
		// After the vault is closed, both reading and clearing the user id fail with code 19.
		client.closeSecretVault(true);
		assertCode(19, () -> client.getUserId());
		assertCode(19, () -> client.clearUserId());
	}
}
