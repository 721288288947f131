/*
 * Tests the launcher screen's two routes and the analytics session each visible screen opens. Each
 * button starts its entry screen with an IsTTUser extra. The session is checked through the lines
 * logged under the FlurryAgent tag, which must come in order from start to stop. setUp clears the
 * cached device id, so the id in the log is the one the screen fetched.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	@Test
	public void eachChoiceOpensItsEntryScreenWithIsTTUser() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		main.findViewById(R.id.button_tt_user).performClick();
		Intent tt = shadowOf(main).getNextStartedActivity();
		assertEquals(TTUserActivity.class.getName(), tt.getComponent().getClassName());
		assertTrue(tt.getBooleanExtra("IsTTUser", false));

		main.findViewById(R.id.button_non_tt_user).performClick();
		Intent nonTT = shadowOf(main).getNextStartedActivity();
		assertEquals(NonTTUserActivity.class.getName(), nonTT.getComponent().getClassName());
		// The default here is true, so false shows the extra was set, not missing.
		assertEquals(false, nonTT.getBooleanExtra("IsTTUser", true));
	}

	@Test
	public void eachVisibleScreenHasAFlurrySessionForItsDevice() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing and stopping the screen ends the session, which adds the last expected log line.
		main.pause().stop();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			calls.add(item.msg);
		}
		assertEquals(List.of("setUseHttps: true", "onStartSession: YOUR_FLURRY_API_KEY",
				"setUserId: " + GeneralUtil.deviceUUID, "onEndSession"), calls);
	}
}
