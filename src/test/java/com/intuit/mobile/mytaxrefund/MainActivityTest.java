package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
		assertEquals(false, nonTT.getBooleanExtra("IsTTUser", true));
	}
}
