/*
 * Tests GeneralUtil: the device id, the currency formatters and fileExists. The device id is
 * looked up in three places: the static deviceUUID field, then shared preferences, then the device
 * id service on the stub server. AppTestSupport.setUp clears the static field before each test, so
 * the first call does not start from a cached id. The formatter checks pin down how each variant
 * groups digits, pads the fraction, adds a dollar sign and falls back on input that is not a
 * number.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.intuit.mobile.mytaxrefund.utils.MTRSharedPreferencesUtil;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void deviceIdComesFromTheServiceOnceThenFromPreferencesAndMemory() {
		String issued = GeneralUtil.getDeviceIdFromDIS(context);
		// 36 is the length of a UUID's text form with its hyphens.
		assertEquals(36, issued.length());
		assertEquals(issued, MTRSharedPreferencesUtil.getDISDeviceUUID(context));
		assertEquals(issued, GeneralUtil.getDeviceIdFromDIS(context));

		// With the memory copy cleared, the id comes back from preferences unchanged.
		GeneralUtil.deviceUUID = null;
		assertEquals(issued, GeneralUtil.getDeviceIdFromDIS(context));

		GeneralUtil.deviceUUID = null;
		// With both copies cleared, the service issues a new id, different from the first.
		MTRSharedPreferencesUtil.setDISDeviceUUID(context, null);
		assertNotEquals(issued, GeneralUtil.getDeviceIdFromDIS(context));
	}

	@Test
	public void currencyFormatsFollowTheirGroupingAndFractionRules() {
		// formatCurrency pads to two decimals with no grouping. The WithoutFraction and
		// AndAddSymbol variants group digits but do not pad, so 1234567.5 keeps its single
		// decimal. The Preview variant pads to two decimals, and its NoFraction form does not.
		assertEquals("1234567.50", GeneralUtil.formatCurrency("1234567.5"));
		assertEquals("1,234,567.5", GeneralUtil.formatCurrencyWithoutFraction("1234567.5"));
		assertEquals("12.5", GeneralUtil.formatCurrencyWithoutFraction(12.5f));
		assertEquals("$1,234,567", GeneralUtil.formatCurrencyAndAddSymbol("1234567"));
		assertEquals("$2.5", GeneralUtil.formatCurrencyAndAddSymbol(2.5f));
		assertEquals("$1,234.50", GeneralUtil.formatPreviewCurrencyAndAddSymbol("1234.5"));
		assertEquals("$1,234.5", GeneralUtil.formatPreviewCurrencyAndAddSymbolNoFraction("1234.5"));
		assertEquals("", GeneralUtil.formatCurrency(""));
	}

	@Test
	public void badNumbersFallBack() {
		// Bad input gives "" for the first two formatters and a formatted zero for the others:
		// "$0", "0.00" or "0".
		assertEquals("", GeneralUtil.formatCurrency("abc"));
		assertEquals("", GeneralUtil.formatCurrencyWithoutFraction("abc"));
		assertEquals("$0", GeneralUtil.formatCurrencyAndAddSymbol("abc"));
		assertEquals("0.00", GeneralUtil.formatPreviewCurrency("abc"));
		assertEquals("0", GeneralUtil.formatPreviewCurrencyNoFraction("abc"));
	}

	@Test
	public void fileExistsLooksOnlyAtPrivateFilesByExactName() throws Exception {
		// openFileOutput writes to the app's private files directory. The second check shows the
		// name must match exactly, so "refund" does not find refund.txt.
		try (FileOutputStream out = context.openFileOutput("refund.txt", Context.MODE_PRIVATE)) {
			out.write(1);
		}
		assertTrue(GeneralUtil.fileExists(context, "refund.txt"));
		assertFalse(GeneralUtil.fileExists(context, "refund"));
	}
}
