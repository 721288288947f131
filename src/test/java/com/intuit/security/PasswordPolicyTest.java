/*
 * Checks the password policy in three forms: the default mobile form, the standard form, and a
 * custom form built by setPasswordPolicy. Each form produces a 16-character flag string, and the
 * static getters read that string back.
 */
package com.intuit.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordPolicyTest {

	@Test
	public void mobilePolicyNeedsLengthAndRejectsCommonAndRepeatedPasswords() {
		PasswordPolicy mobile = new PasswordPolicy();
		assertEquals("MOBILE_1_0", mobile.getPolicyVersion());
		// Eight characters pass and seven fail; a character doubled passes but tripled fails; the
		// last two are refused even though they are long enough.
		assertTrue(mobile.isPasswordCompliantWithPolicy("kq7mz2xp"));
		assertTrue(mobile.isPasswordCompliantWithPolicy("kq7mzzxp"));
		assertFalse(mobile.isPasswordCompliantWithPolicy("kq7mz2x"));
		assertFalse(mobile.isPasswordCompliantWithPolicy("kq7mzzzp"));
		assertFalse(mobile.isPasswordCompliantWithPolicy("myPassword9"));
		assertFalse(mobile.isPasswordCompliantWithPolicy("01101001"));
	}

	@Test
	public void standardPolicyNeedsSpecialMixedCaseAndDigits() {
		PasswordPolicy std = new PasswordPolicy();
		std.setStdPasswordPolicy();
		assertTrue(std.isPasswordCompliantWithPolicy("Kq7mZ2x!"));
		// The standard policy refuses a password without a special character, one without upper
		// case, and one without digits.
		assertFalse(std.isPasswordCompliantWithPolicy("Kq7mZ2xP"));
		assertFalse(std.isPasswordCompliantWithPolicy("kq7mz2x!"));
		assertFalse(std.isPasswordCompliantWithPolicy("Kq&mZ?x!"));
		assertEquals("0811110000000000", std.getPolicyFlags());
	}

	@Test
	public void customPolicyIsClampedAndItsFlagsParseBack() {
		PasswordPolicy custom = new PasswordPolicy();
		// With a repetition limit of 0, "aaaa" passes. A lock count of 0 reads back as -1, and a
		// lockout of -5 seconds reads back as 0.
		custom.setPasswordPolicy(4, 0, false, false, true, 0, 0, -5);
		assertTrue(custom.isPasswordCompliantWithPolicy("1234"));
		assertTrue(custom.isPasswordCompliantWithPolicy("aaaa"));
		assertEquals(-1, custom.getMaxLockCount());
		assertEquals(0, custom.getLockTimeOutinSecs());

		custom.setPasswordPolicy(150, 12, true, true, false, 15, 3, 60);
		String flags = custom.getPolicyFlags();
		// Values too big for their digits are clamped: a length of 150 reads back as 99, and 12
		// special characters and 15 repetitions read back as 9.
		assertEquals("9991190000000000", flags);
		assertEquals(99, PasswordPolicy.getMinPasswordLen(flags));
		assertEquals(9, PasswordPolicy.getMinSpecialChars(flags));
		assertTrue(PasswordPolicy.requiresMixedCasePassword(flags));
		assertTrue(PasswordPolicy.requiresAlphaNumericPassword(flags));
		assertEquals(9, PasswordPolicy.getMaxCharRepetiotions(flags));
		assertFalse(custom.allowsCommonPasswords(flags));

		custom.setPasswordPolicy(10, 1, false, false, true, 2, 3, 60);
		// Length 10 and true for common passwords need no clamping, so both read back as set.
		assertTrue(custom.allowsCommonPasswords(custom.getPolicyFlags()));
		assertEquals(10, PasswordPolicy.getMinPasswordLen(custom.getPolicyFlags()));
	}
}
