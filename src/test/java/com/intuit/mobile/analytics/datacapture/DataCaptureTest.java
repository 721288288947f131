/*
 * Drives the analytics library only through DataCapture's static calls, then reads the events it
 * stored. Before each test, setUp clears the library's singletons and configures it again. It
 * points the collector at a stub URL that answers 500: events stay stored through a flush there,
 * so the stored list shows every tracked event. Tests that need delivery switch to
 * /analytics/json. The stub server is static and started once, so what it collects builds up
 * across tests. stored() drains the library's worker queue before reading, which makes the order
 * of track calls and reads reliable.
 */
package com.intuit.mobile.analytics.datacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataCaptureTest {

	private static StubServer server;

	@Before
	public void setUp() throws Exception {
		AnalyticsTestSupport.reset();
		if (server == null) {
			server = StubServer.start();
		}
		DataCapture.initialize(RuntimeEnvironment.getApplication());
		DataCapture.setAppID("test-app");
		DataCapture.setDeviceID("test-device");
		// A 500 answer keeps events, as aServerErrorKeepsTheEventsAndABadRequestDropsThem shows,
		// so no test loses events to the timer's sends.
		DataCapture.setServerURL(server.url("/analytics/answer/500"));
		// The timer's first dispatch runs as tracking starts. Waiting for it here stops that run
		// from touching the events a test is about to track.
		AnalyticsTestSupport.awaitFirstDispatch();
	}

	private static Map<String, String> props(String key, String value) {
		Map<String, String> props = new HashMap<String, String>();
		props.put(key, value);
		return props;
	}

	private static List<String> stored() throws Exception {
		return AnalyticsTestSupport.storedEventNames();
	}

	@Test
	public void eachTrackCallStoresOneEventWithItsPropertiesAndContext() throws Exception {
		// Set before any track call, so every event stored afterwards carries plan=free in its
		// session properties, as the Cart check below expects.
		DataCapture.setSessionProperty("plan", "free");
		DataCapture.trackPageView("Home");
		DataCapture.trackPageView("Cart", props("items", "2"));
		DataCapture.trackEvent("Tap");
		DataCapture.trackEvent("Swipe", props("dir", "left"));
		DataCapture.trackError("bad input");
		DataCapture.trackError("bad input", props("field", "ssn"));
		DataCapture.trackCrash("boom");
		DataCapture.trackCrash("boom", null);
		DataCapture.trackInstall();
		DataCapture.trackInstall(props("source", "store"));
		DataCapture.trackUpgrade();
		DataCapture.trackUpgrade(null);
		DataCapture.trackLaunch();
		DataCapture.trackLaunch(props("cold", "yes"));
		// Each drain stores the login or register event before the next call sets a new user id.
		// The loop below expects user-1 to user-4, in that order, at indexes 14 to 17.
		DataCapture.trackLogin("user-1");
		AnalyticsTestSupport.drain();
		DataCapture.trackLogin("user-2", props("method", "pin"));
		AnalyticsTestSupport.drain();
		DataCapture.trackRegister("user-3");
		AnalyticsTestSupport.drain();
		DataCapture.trackRegister("user-4", props("plan", "pro"));

		// Calls with a null property map still store one event each. Page views show as PageView
		// plus their page_name, because storedEventNames adds it.
		assertEquals(List.of("PageView:Home", "PageView:Cart", "Tap", "Swipe", "Error", "Error", "Crash", "Crash",
				"Install", "Install", "Upgrade", "Upgrade", "Launch", "Launch", "Login", "Login", "Register", "Register"),
				stored());
		JSONArray events = AnalyticsTestSupport.storedEvents();
		JSONObject cart = events.getJSONObject(1);
		assertEquals("2", cart.getJSONObject("event").getJSONObject("properties").getString("items"));
		assertEquals("free", cart.getJSONObject("session").getJSONObject("properties").getString("plan"));
		// Index 5 is the second trackError. It has both the caller's field property and the error
		// text, stored under error_description.
		assertEquals("ssn", events.getJSONObject(5).getJSONObject("event").getJSONObject("properties").getString("field"));
		assertEquals("bad input", events.getJSONObject(5).getJSONObject("event").getJSONObject("properties").getString("error_description"));
		// Indexes 14 to 17 hold the two logins and two registers; i - 13 maps 14 to user-1 and 17
		// to user-4.
		for (int i = 14; i < 18; i++) {
			assertEquals("user-" + (i - 13), events.getJSONObject(i).getJSONObject("session").getJSONObject("properties").getString("user_id"));
		}
		JSONObject application = cart.getJSONObject("application");
		assertEquals("test-app", application.getString("app_id"));
		// The test does not set the app name or version, so these come from the app itself.
		assertEquals("Tax Refund Status", application.getString("app_name"));
		assertEquals("1.0.0", application.getString("app_version"));
		assertEquals("test-device", application.getString("device_id"));
		assertEquals("Android", application.getString("platform"));
		assertEquals("1.0.0", cart.getString("data_version"));
	}

	@Test
	public void storedEventsReachTheCollectorAndTheirRowsGo() throws Exception {
		// The euro sign checks that a non-ASCII event name reaches the collector unchanged.
		DataCapture.trackEvent("First \u20ac");
		DataCapture.trackPageView("Second");
		assertEquals(2, stored().size());

		DataCapture.setServerURL(server.url("/analytics/json"));
		// After a flush to the collecting URL, the stored list is empty: a successful upload
		// deletes the rows it sent.
		Analytics.getInstance(null).flush();
		assertEquals(List.of(), stored());
		// The shared server also keeps events from earlier tests, so only the last two entries are
		// checked; First comes just before Second, as it was tracked.
		JSONArray collected = server.collectedEvents();
		assertEquals("Second", collected.getJSONObject(collected.length() - 1).getJSONObject("event")
				.getJSONObject("properties").getString("page_name"));
		assertEquals("First \u20ac", collected.getJSONObject(collected.length() - 2).getJSONObject("event").getString("event_name"));
	}

	@Test
	public void aServerErrorKeepsTheEventsAndABadRequestDropsThem() throws Exception {
		DataCapture.trackEvent("Kept");
		Analytics.getInstance(null).flush();
		assertEquals(List.of("Kept"), stored());

		// A 400 answer drops the stored events, while the 500 answer above kept them.
		DataCapture.setServerURL(server.url("/analytics/answer/400"));
		Analytics.getInstance(null).flush();
		assertEquals(List.of(), stored());
	}

	@Test
	public void reachingTheUploadLimitSendsAtOnce() throws Exception {
		DataCapture.setServerURL(server.url("/analytics/json"));
		DataCapture.setUploadLimit(2);
		// Taken as a baseline because the shared server's collected count includes earlier tests.
		int before = server.collectedEvents().length();
		// A send uploads at once only if the worker has already taken its archive task off the
		// queue, which is a race that each send may lose; so the test keeps sending until one wins.
		for (int i = 0; i < 50 && server.collectedEvents().length() == before; i++) {
			DataCapture.trackEvent("Burst" + i);
			AnalyticsTestSupport.drain();
		}
		// With a limit of 2, at least two events must have been sent without an explicit flush.
		assertTrue(server.collectedEvents().length() >= before + 2);
	}

	@Test
	public void eventsThatFailValidationAreNotStored() throws Exception {
		// None of the three calls stores anything: a custom event named PageView, a blank page
		// name, and any event after the app id has been set to empty.
		DataCapture.trackEvent("PageView");
		DataCapture.trackPageView(" ");
		DataCapture.setAppID("");
		DataCapture.trackEvent("NoAppId");
		assertEquals(List.of(), stored());
	}

	@Test
	public void theOldestEventIsEvictedAtTheStoreLimit() throws Exception {
		DataCapture.setMaxEventsStored(2);
		for (String name : new String[] {"One", "Two", "Three"}) {
			DataCapture.trackEvent(name);
			AnalyticsTestSupport.drain();
			// Each event is stored before the next is tracked, and the pause gives each one a
			// later time, so with a limit of 2 the third evicts One.
			Thread.sleep(5);
		}
		assertEquals(List.of("Two", "Three"), stored());
	}

	@Test
	public void staleEventsArePurgedWhenDispatchStarts() throws Exception {
		// Stale is 1500 ms old when dispatch restarts, past the 1000 ms limit, while Fresh is only
		// just stored.
		DataCapture.setExpireAfter(1000);
		DataCapture.trackEvent("Stale");
		Thread.sleep(1500);
		DataCapture.trackEvent("Fresh");
		AnalyticsTestSupport.drain();
		// Disabling and enabling again restarts dispatch, and the purge runs then.
		DataCapture.disableTracking();
		DataCapture.enableTracking();
		assertEquals(List.of("Fresh"), stored());
	}

	@Test
	public void disabledTrackingStoresNothingUntilEnabledAgain() throws Exception {
		// Events tracked while disabled are dropped, not kept back: Ignored never appears after
		// tracking is enabled again.
		DataCapture.disableTracking();
		DataCapture.trackEvent("Ignored");
		DataCapture.enableTracking();
		DataCapture.trackEvent("Counted");
		assertEquals(List.of("Counted"), stored());
	}

	@Test
	public void sendIntervalUploadLimitAndStoreLimitHaveFloors() {
		// Values under a floor are raised to it: a 5000 ms send interval becomes 10000, and an
		// upload limit of 0 or a store limit of -3 becomes 1. The 45000 interval is above the
		// floor and is kept.
		DataCapture.setSendInterval(5000);
		DataCapture.setUploadLimit(0);
		DataCapture.setMaxEventsStored(-3);
		assertEquals(10000, Config.getInstance().getSendInterval());
		assertEquals(1, Config.getInstance().getUploadLimit());
		assertEquals(1, Config.getInstance().getMaxEventsStored());
		DataCapture.setSendInterval(45000);
		assertEquals(45000, Config.getInstance().getSendInterval());
	}
}
