/*
 * Tests the tweet screen's web view: the URL it loads first and how its web view client handles
 * later pages. setUp takes the client from the web view, so the tests call
 * shouldOverrideUrlLoading directly, as the web view itself would.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

	private TwitterActivity twitter;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
		twitter = Robolectric.setupActivity(TwitterActivity.class);
		webView = (WebView) twitter.findViewById(R.id.webViewTwitter);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void loadsTheTweetPageWithTextAndLinkEncoded() {
		// The link and the message are both form-encoded: slashes, the colon, !, @ and the
		// apostrophe become percent escapes, and spaces become plus signs.
		assertEquals("http://twitter.com/intent/tweet?url=http%3A%2F%2Flinks.example%2Fmtr11twa"
				+ "&text=Ka-ching%21+Just+used+MyTaxRefund+app+by+%40ExampleApp+to+find+out+when+I%27ll+get+my+refund"
				+ "%21+Download+it+for+FREE&count=vertical", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void completePageShowsTheSuccessToastAndFinishes() {
		// The client handles the completion page itself: it returns true, shows the success toast
		// and finishes the screen.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://twitter.com/intent/tweet/complete?id=1"));
		assertEquals("Sucessfully posted to Twitter", AppTestSupport.toastText());
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void homePageFinishesAndAnyOtherPageLoadsInTheSameView() {
		// Other pages also return true, but they load in the same view and the screen stays open;
		// only the site root finishes it.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://twitter.com/login"));
		assertEquals("https://twitter.com/login", shadowOf(webView).getLastLoadedUrl());
		assertFalse(twitter.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://twitter.com/"));
		assertTrue(twitter.isFinishing());
	}
}
