/*
 * Runs SecureVaultUtility's static helpers under Robolectric, which supplies an application
 * Context and lets a test switch the reported external-storage state. The tests cover hex coding
 * and salt length, MACs of non-ASCII text, and splitting a distinguished name into CN, OU and O,
 * including a name read back from a certificate built by TestCertificates. They also cover write,
 * read and erase of private files, and external reads that depend on whether the storage is
 * mounted.
 */
package com.intuit.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureVaultUtilityTest {

	@Test
	public void hexRoundTripsEveryByteAndSaltsHaveTheirLength() {
		// 15 and 16 sit on either side of the one-digit/two-digit hex boundary, and -128 and -1
		// must come out as 80 and ff rather than negative values.
		byte[] bytes = {0, 1, 15, 16, 127, -128, -1};
		assertEquals("00010f107f80ff", SecureVaultUtility.hexEncode(bytes));
		// Mixed "0F" and "ff" show that decoding accepts either letter case.
		assertArrayEquals(bytes, SecureVaultUtility.hexDecode("00010F107f80ff"));
		assertEquals(4, SecureVaultUtility.generateSalt(4).length);
		// Two random 16-byte salts match with odd of 1 in 2^128, so the check fails only by
		// chance.
		assertFalse(Arrays.equals(SecureVaultUtility.generateSalt(16), SecureVaultUtility.generateSalt(16)));
	}

	@Test
	public void macsCoverEveryByteOfNonAsciiData() {
		// The inputs differ only after the non-ASCII character.
		assertNotEquals(SecureVaultUtility.generateMAC("Caf\u00e9-1"), SecureVaultUtility.generateMAC("Caf\u00e9-2"));
	}

	@Test
	public void distinguishedNamesKeepEscapedCommas() throws Exception {
		// The backslash-escaped comma stays inside the O value and loses its backslash, and C is
		// dropped, so the array holds CN, OU, O in that order.
		assertArrayEquals(new String[] {"privatekey", "Example Unit", "Example Group, Example Corp."},
				SecureVaultUtility.getCN_OU_O("CN=privatekey,OU=Example Unit,O=Example Group\\, Example Corp.,C=US"));
		// Missing OU and O come back as null, with the array length still 3.
		assertArrayEquals(new String[] {"alone", null, null}, SecureVaultUtility.getCN_OU_O("CN=alone"));

		// The subject is read back from a signed DER certificate rather than typed in, so the
		// escape must survive X.500 encoding.
		String dn = SecureVaultUtility.getSubjectDN(TestCertificates.selfSigned(TestCertificates.keyPair(),
				"CN=Vault Backup,OU=Mobile,O=Example Group\\, Example Corp.,C=US"));
		assertEquals("CN=Vault Backup,OU=Mobile,O=Example Group\\, Example Corp.,C=US", dn);
		assertArrayEquals(new String[] {"Vault Backup", "Mobile", "Example Group, Example Corp."}, SecureVaultUtility.getCN_OU_O(dn));
	}

	@Test
	public void privateFilesAreWrittenReadAndErased() throws Exception {
		// Each Robolectric test gets its own application, so notes.txt starts absent.
		Context context = RuntimeEnvironment.getApplication();
		byte[] content = "refund 1500".getBytes();
		assertTrue(SecureVaultUtility.writeInternalStoragePrivate(context, "notes.txt", content));
		assertArrayEquals(content, SecureVaultUtility.readInternalStoragePrivate(context, "notes.txt"));
		assertTrue(SecureVaultUtility.erasePrivateFile(context, "notes.txt"));
		// After erasing, a read of the missing file yields null instead of throwing.
		assertNull(SecureVaultUtility.readInternalStoragePrivate(context, "notes.txt"));
	}

	@Test
	public void externalFilesAreReadWhileStorageIsMountedReadOnly() throws Exception {
		// The directory sits under the app cache, so no device card is needed.
		String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/sdcard";
		byte[] content = "refund 1500".getBytes();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SecureVaultUtility.writeToExternalStoragePublic(dir, "notes.txt", content));
		// Writing needs a mounted card, but reading must still succeed once it turns read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertArrayEquals(content, SecureVaultUtility.readExternalStoragePublic(dir, "notes.txt"));
		// With the card removed, the read returns null even though the file is still on disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(SecureVaultUtility.readExternalStoragePublic(dir, "notes.txt"));
	}
}
