/*
 * Tests the options menu that BaseActivity builds and the Facebook and Twitter sharing it leads
 * to. menu() wraps a RoboMenu in ActionBarSherlock's MenuWrapper, which lets the screens' own
 * onCreateOptionsMenu and onOptionsItemSelected run. select() then idles the main looper so work
 * the item posted has run. A share is checked in two places: the events the analytics library
 * stored, and the lines the FlurryAgent tag logged. flurryEvents keeps only the logEvent lines,
 * with their prefix removed. setUp clears analytics, so the stored events are this test's only.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.intuit.mobile.analytics.datacapture.AnalyticsTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuAndSharingTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	/** The options menu as BaseActivity builds it, with ActionBarSherlock's wrapper over a plain menu. */
	private static MenuWrapper menu(BaseActivity activity) {
		MenuWrapper menu = new MenuWrapper(new RoboMenu(activity));
		assertTrue(activity.onCreateOptionsMenu(menu));
		return menu;
	}

	private static void select(BaseActivity activity, int itemId) {
		assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(itemId)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> flurryEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			if (item.msg.startsWith("logEvent: ")) {
				events.add(item.msg.substring("logEvent: ".length()));
			}
		}
		return events;
	}

	@Test
	public void menuItemsDoTheirJobs() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The menu has four items: feedback, share, legal and other apps.
		assertEquals(4, menu(main).size());

		select(main, R.id.menu_feedback);
		// Feedback opens a chooser over an ACTION_SEND email with a fixed address and subject.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("MyTaxRefund Feedback from my Android", email.getStringExtra(Intent.EXTRA_SUBJECT));

		select(main, R.id.menu_share);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_facebook).isShown());

		select(main, R.id.menu_legal);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.findViewById(R.id.textViewDescription).isShown());
		about.findViewById(R.id.button_ok).performClick();
		assertFalse(about.isShowing());

		// Each button opens that app's Play Store page, and the dialog stays open after every
		// click, so the three buttons can be tried in turn.
		select(main, R.id.menu_otherapps);
		Dialog otherApps = ShadowDialog.getLatestDialog();
		int[] buttons = {R.id.button_ttu, R.id.button_taxcaster, R.id.button_mint};
		String[] apps = {"com.intuit.turbotax.mobile", "com.intuit.mobile.taxcaster", "com.mint"};
		for (int i = 0; i < buttons.length; i++) {
			otherApps.findViewById(buttons[i]).performClick();
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=" + apps[i], store.getDataString());
		}
		assertTrue(otherApps.isShowing());

		// The home item finishes the screen.
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void facebookShareFromTheMenuDialogTracksThePostsAndConfirmsIt() throws Exception {
		// TTUserActivity is used for both cases: the IsTTUser extra alone picks the event name
		// suffix.
		for (boolean isTTUser : new boolean[] {true, false}) {
			TTUserActivity screen = Robolectric.buildActivity(TTUserActivity.class,
					new Intent().putExtra("IsTTUser", isTTUser)).setup().get();
			select(screen, R.id.menu_share);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_facebook).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The same name must appear in both places: stored by the analytics library, and
			// logged as a Flurry logEvent with a VIEW: prefix.
			String event = isTTUser ? "TellAFriendFBTTUser" : "TellAFriendFBNonTTUser";
			assertTrue(AnalyticsTestSupport.storedEventNames().contains(event));
			assertTrue(flurryEvents().contains("VIEW: " + event));
			assertPostConfirmed();
		}
	}

	private static void assertPostConfirmed() {
		AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirmation.isShowing());
		assertEquals("Your post went through. Thanks for telling your friends!", shadowOf(confirmation).getMessage().toString());
	}

	@Test
	public void tellFriendScreenSharesWithTheEventNamesOfItsUser() throws Exception {
		TellFriendActivity tt = Robolectric.buildActivity(TellFriendActivity.class,
				new Intent().putExtra("IsTTUser", true)).setup().get();
		tt.findViewById(R.id.button_facebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertPostConfirmed();
		tt.findViewById(R.id.button_twitter).performClick();
		assertEquals(TwitterActivity.class.getName(), shadowOf(tt).getNextStartedActivity().getComponent().getClassName());

		// Built without the extra, so this screen counts as a non-TT user and its event ends in
		// NonTTUser.
		TellFriendActivity nonTT = Robolectric.setupActivity(TellFriendActivity.class);
		nonTT.findViewById(R.id.button_twitter).performClick();
		// Events from both screens are listed in the order they were shared.
		assertEquals(List.of("TellAFriendFBTTUser", "TellAFriendTwitterTTUser", "TellAFriendTwitterNonTTUser"),
				AnalyticsTestSupport.storedEventNames());
		assertEquals(List.of("VIEW: TellAFriendFBTTUser", "VIEW: TellAFriendTwitterTTUser", "VIEW: TellAFriendTwitterNonTTUser"),
				flurryEvents());
	}

	@Test
	public void aPostWithoutPostIdShowsNoConfirmation() {
		TellFriendActivity screen = Robolectric.setupActivity(TellFriendActivity.class);
		TellFriendsOnFacebook share = new TellFriendsOnFacebook(screen);
		// The login posts and shows its own confirmation. That dialog is dismissed first, so it
		// being shown again would have to come from onComplete.
		share.loginToFacebook();
		Dialog confirmation = ShadowDialog.getLatestDialog();
		confirmation.dismiss();
		// An empty Bundle has no post id, so onComplete must not show the confirmation.
		share.new WallPostDialogListener().onComplete(new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirmation.isShowing());
	}
}
