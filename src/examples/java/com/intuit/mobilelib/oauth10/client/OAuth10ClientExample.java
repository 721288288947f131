/*
 * Runs the OAuth 1.0 client against the stub server under Robolectric, in one pass: it fetches the
 * consumer credentials, logs in, lists realms and picks one, signs and sends a request, then logs
 * out and closes the secret vault. The client gets the Robolectric application as its context, as
 * an app would pass its own. The access token is printed after login, after the realm switch and
 * after logout, so each step's effect on it can be seen. The server is stopped in the finally
 * block, so a step that throws still leaves no server running.
 */
package com.intuit.mobilelib.oauth10.client;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The OAuth 1.0 client in use, hosted by Robolectric as an app would host the library, against the
 * stand-in provider of the stub server. Run it with README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth10ClientExample {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			OAuth10Client client = new OAuth10Client(context, "ExampleVault", "Kq7mZ2xP", "demo-app-token",
					server.url("/oauth/consumer/"), server.url("/oauth/access_token"), true);
			System.out.println("Consumer credentials: " + client.fetchConsumerCredentials());

			client.login("jane", "Refund#2026", 3600, true, null);
			System.out.println("Logged in as " + client.getUserId() + ", access token " + client.getAccessToken());

			System.out.println("Realms: " + client.fetchRealms(server.url("/oauth/realms")));
			client.setRealm("realm-100", server.url("/oauth/realm"), 0);
			System.out.println("Realm realm-100 set, access token " + client.getAccessToken());

			// The request is signed by the client and then sent with a plain HttpClient, so the
			// provider's answer shows whether it accepted the signed request.
			HttpGet request = new HttpGet(server.url("/oauth/realms"));
			System.out.println("Signed request: " + client.authorizeRequest(request).getValue());
			System.out.println("Provider answered: " + new DefaultHttpClient().execute(request).getStatusLine());

			client.logout();
			System.out.println("Logged out, access token " + client.getAccessToken());
			client.closeSecretVault(true);
		} finally {
			server.stop();
		}
	}
}
