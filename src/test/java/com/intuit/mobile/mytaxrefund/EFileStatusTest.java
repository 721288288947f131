/*
 * Tests the TT user's e-file path: TTUserActivity checks the SSN and ZIP, then starts
 * StatusActivity, which asks the stub server and shows the result. submit fills the entry screen
 * and presses Done, returning the intent it started, or null when validation stopped it. status
 * builds StatusActivity straight from the two extras, skipping the entry screen. setUp points the
 * screens at the stub server and clears analytics before each test.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EFileStatusTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	private static Intent submit(String ssn, String zip) {
		TTUserActivity entry = Robolectric.setupActivity(TTUserActivity.class);
		((EditText) entry.findViewById(R.id.ssn)).setText(ssn);
		((EditText) entry.findViewById(R.id.zipcode)).setText(zip);
		entry.findViewById(R.id.done_button).performClick();
		// Null when no activity was started, which is how a failed validation shows.
		return shadowOf(entry).getNextStartedActivity();
	}

	private static StatusActivity status(String ssn, String zip) {
		return Robolectric.buildActivity(StatusActivity.class,
				new Intent().putExtra("SSNTAG", ssn).putExtra("ZIPCODETAG", zip)).setup().get();
	}

	@Test
	public void validEntryShowsEachFilingFromTheServer() throws Exception {
		// The stub server has two filings for this SSN and ZIP pair, a federal and a state return.
		Intent intent = submit("123456789", "94043");
		assertEquals(StatusActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("123456789", intent.getStringExtra("SSNTAG"));
		assertEquals("94043", intent.getStringExtra("ZIPCODETAG"));

		final StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		final LinearLayout filings = (LinearLayout) status.findViewById(R.id.filings);
		// The lookup runs on its own thread and posts its result to the main looper. await idles
		// that looper until both rows appear, for at most 500 rounds of 20 ms.
		AppTestSupport.await(() -> filings.getChildCount() == 2);
		String first = ((TextView) filings.getChildAt(0)).getText().toString();
		assertTrue(first, first.contains("Federal return 2025") && first.contains("Refund approved")
				&& first.contains("Your federal refund is on its way."));
		assertTrue(((TextView) filings.getChildAt(1)).getText().toString().contains("State return"));
	}

	@Test
	public void invalidEntryShowsOneToastAndStays() {
		// Each row holds an SSN, a ZIP and the expected toast; the message names whichever of the
		// two failed, or both.
		String[][] cases = {
				{"1234", "940", "Please check your social security number and ZIP code."},
				{"1234", "94043", "Please check your social security number."},
				{"123456789", "940", "Please check your ZIP code."}};
		for (String[] c : cases) {
			// No screen starts, so the entry screen stays and only the toast tells the user.
			assertNull(submit(c[0], c[1]));
			assertEquals(c[2], AppTestSupport.toastText());
		}
	}

	@Test
	public void unknownUserShowsTheServersMessageAndTheScreenStays() throws Exception {
		// The stub server has no filing for this pair, so the lookup fails and the server's
		// message is shown.
		StatusActivity status = status("111223333", "99999");
		AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No e-filed return was found for this social security number and ZIP code.",
				shadowOf(dialog).getMessage().toString());
		// Pressing OK on the error dialog leaves the screen open with an empty list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(status.isFinishing());
		assertEquals(0, ((LinearLayout) status.findViewById(R.id.filings)).getChildCount());
	}

	@Test
	public void withoutNetworkTheDialogFinishesTheScreen() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, haveInternet fails. The dialog is shown inside onCreate, so no
		// await is needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		StatusActivity status = status("123456789", "94043");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No internet connection. Please try again later.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(status.isFinishing());
	}

	@Test
	public void resultButtonsOpenTellFriendAsTTUserAndRating() {
		// The buttons work at once, before any lookup result, because onCreate sets them up before
		// the network check.
		StatusActivity status = status("123456789", "94043");
		status.findViewById(R.id.button_tell_friends).performClick();
		Intent tell = shadowOf(status).getNextStartedActivity();
		assertEquals(TellFriendActivity.class.getName(), tell.getComponent().getClassName());
		assertTrue(tell.getBooleanExtra("IsTTUser", false));
		status.findViewById(R.id.button_rate).performClick();
		assertEquals(RatingActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
	}
}
