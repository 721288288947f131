/*
 * Tests the refund lookup under Robolectric. The entry screen checks filing status, social
 * security number and amount, then starts the status screen with them as string extras. The status
 * screen shows the result, toasts on errors and opens the tell-a-friend screen. The helpers submit
 * the form or build the status screen straight from extras, so each side is tested alone.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefundStatusTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	/**
	 * Fills in the form and clicks it, returning the intent it started, or null when validation
	 * stopped it; filingStatus is a spinner position.
	 */
	private static Intent submit(int filingStatus, String ssn, String amount) {
		NonTTUserActivity entry = Robolectric.setupActivity(NonTTUserActivity.class);
		((Spinner) entry.findViewById(R.id.filingStatus)).setSelection(filingStatus);
		// Runs pending main-looper work so the spinner selection reaches the activity before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) entry.findViewById(R.id.ssn)).setText(ssn);
		((EditText) entry.findViewById(R.id.refundAmount)).setText(amount);
		entry.findViewById(R.id.done_button).performClick();
		return shadowOf(entry).getNextStartedActivity();
	}

	private static IrsActivity irs(String filingStatus, String ssn, String amount) {
		return Robolectric.buildActivity(IrsActivity.class, new Intent().putExtra("FILINGSTATUSTAG", filingStatus)
				.putExtra("SSNTAG", ssn).putExtra("REFUNDAMOUNTTAG", amount)).setup().get();
	}

	@Test
	public void validEntryShowsTheRefundStatusAndAmount() throws Exception {
		Intent intent = submit(1, "123456789", "1500");
		assertEquals(IrsActivity.class.getName(), intent.getComponent().getClassName());
		// Spinner position 1 arrives as the string "1", not as an int.
		assertEquals("1", intent.getStringExtra("FILINGSTATUSTAG"));

		IrsActivity irs = Robolectric.buildActivity(IrsActivity.class, intent).setup().get();
		final TextView status = (TextView) irs.findViewById(R.id.refundStatus);
		// The status text is filled in after the network reply, so the test waits until it is
		// non-empty before reading it.
		AppTestSupport.await(() -> status.getText().length() > 0);
		assertEquals("Your refund was approved and will be sent on March 3, 2026.", status.getText().toString());
		// The typed 1500 comes back with a dollar sign, a grouping comma and two decimals.
		assertEquals("Refund amount: $1,500.00", ((TextView) irs.findViewById(R.id.refundAmountText)).getText().toString());
	}

	@Test
	public void invalidEntryShowsItsToast() {
		// Each row holds a spinner position, a number, an amount and the expected toast. Each row
		// breaks one check (position 0, five digits, an empty amount), so no activity starts and
		// that check's message shows.
		Object[][] cases = {
				{0, "123456789", "1500", "Please choose a filing status."},
				{1, "12345", "1500", "Please check your social security number."},
				{1, "123456789", "", "Please check your refund amount."}};
		for (Object[] c : cases) {
			assertNull(submit((Integer) c[0], (String) c[1], (String) c[2]));
			assertEquals(c[3], AppTestSupport.toastText());
		}
	}

	@Test
	public void thePromptStillNeedsAFilingStatusAfterAPause() {
		ActivityController<NonTTUserActivity> controller = Robolectric.buildActivity(NonTTUserActivity.class).setup();
		NonTTUserActivity entry = controller.get();
		((Spinner) entry.findViewById(R.id.filingStatus)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) entry.findViewById(R.id.ssn)).setText("123456789");
		((EditText) entry.findViewById(R.id.refundAmount)).setText("1500");
		// Position 0 must still count as no choice after a pause and resume, so the click still
		// gets the filing-status toast.
		controller.pause().resume();
		entry.findViewById(R.id.done_button).performClick();
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals("Please choose a filing status.", AppTestSupport.toastText());
	}

	@Test
	public void detailsThatDontMatchShowTheServersMessage() throws Exception {
		irs("1", "123456789", "99");
		// The mismatch toast arrives only after the reply, so the test waits for any toast before
		// reading it.
		AppTestSupport.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("The details you entered don't match our records.", AppTestSupport.toastText());
	}

	@Test
	public void withoutNetworkAnErrorToastShowsAndTheScreenStays() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen toasts at once during setup and stays open instead of
		// finishing.
		shadowOf(cm).setActiveNetworkInfo(null);
		IrsActivity irs = irs("1", "123456789", "1500");
		assertEquals("No internet connection. Please try again later.", AppTestSupport.toastText());
		assertFalse(irs.isFinishing());
	}

	@Test
	public void tellFriendOpensAsNonTTUser() {
		IrsActivity irs = irs("1", "123456789", "1500");
		irs.findViewById(R.id.button_tell_friends).performClick();
		Intent tell = shadowOf(irs).getNextStartedActivity();
		assertEquals(TellFriendActivity.class.getName(), tell.getComponent().getClassName());
		// The default of true makes a missing IsTTUser extra fail this check, so the extra must be
		// present and false.
		assertFalse(tell.getBooleanExtra("IsTTUser", true));
	}
}
