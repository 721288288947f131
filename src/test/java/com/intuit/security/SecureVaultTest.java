/*
 * Robolectric tests for the secure vault library. Name-value, database-row and file vaults are
 * created in one shared SQLite database and opened through the vault list by name, PIN and device
 * id. The tests check that stored data is encrypted. They also cover wrong-PIN counting and
 * lockout, changing and backing up the PIN or key, restoring a key, updating vault parameters, and
 * tracking vaults in the list and database. Each test starts with all vaults closed and the
 * database reopened. Failures come as SecureVaultException carrying a SecureVaultErrors code,
 * which assertError checks.
 */
package com.intuit.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.intuit.security.SecureVaultException.SecureVaultErrors;
import com.intuit.security.SecureVaultUtility.Algos;

import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureVaultTest {

	static final String PIN = "Kq7mZ2xP";
	static final String UUID = "device-42";
	private Context context;

	@Before
	public void setUp() {
		// With every vault and the database closed first, openDB returns NONE here; a later test
		// relies on a second open returning DB_ALREADY_OPEN.
		SecureVaultList.closeAllVaults();
		SecureVaultDB.closeDB();
		context = RuntimeEnvironment.getApplication();
		assertEquals(SecureVaultErrors.NONE, SecureVaultDB.openDB(context));
	}

	private interface VaultCall {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws SecureVaultException with this code. The exception message
	 * becomes the assertion message, so a wrong code shows its cause.
	 */
	static void assertError(SecureVaultErrors error, VaultCall call) throws Exception {
		try {
			call.run();
			fail("expected " + error);
		} catch (SecureVaultException e) {
			assertEquals(e.getMessage(), error, e.getErrorCode());
		}
	}

	/** What the vault's database file holds in one column, as stored. */
	private String rawColumn(String table, String column) {
		// Opens a separate read-only handle on the vault database, so the test sees the text as
		// stored, without the vault decrypting it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("securevault.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT \"" + column + "\" FROM \"" + table + "\"", null)) {
			c.moveToFirst();
			// Only the first row's value is returned.
			return c.getString(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void nameValueVaultStoresValuesEncrypted() throws Exception {
		assertTrue(SecureVault.createNameValueVault("Names", PIN, Algos.AES128, 0, 0, UUID, null, false));
		SecureVault vault = SecureVaultList.openVault("Names", PIN, UUID);
		assertTrue(vault.putNameValue("email", "jane@example.com"));
		assertTrue(vault.putNameValue("phone", "555-0100"));

		// Each returned row has the value at index 2. The stored __VALUE column is hex text, and
		// its decoded bytes must not contain the plain text.
		assertEquals("jane@example.com", vault.getAllNameValuePairs("email")[0][2]);
		assertFalse(new String(SecureVaultUtility.hexDecode(rawColumn("Names", "__VALUE"))).contains("jane"));

		assertTrue(vault.deleteNameValue("email"));
		// After a delete, looking that name up throws NO_DATA_FOUND rather than returning an empty
		// array, while the other pair is kept.
		assertError(SecureVaultErrors.NO_DATA_FOUND, () -> vault.getAllNameValuePairs("email"));
		assertEquals(1, vault.getAllNameValuePairs().length);
		assertTrue(vault.deleteAll());
		assertError(SecureVaultErrors.NO_DATA_FOUND, () -> vault.getAllNameValuePairs());

		assertTrue(SecureVaultDB.deleteVault("Names"));
		// After the vault is deleted from the database, the vault object still held fails writes
		// with DB_ERROR.
		assertError(SecureVaultErrors.DB_ERROR, () -> vault.putNameValue("email", "jane@example.com"));
	}

	@Test
	public void dbRowVaultKeepsQueryAndNonQueryColumns() throws Exception {
		// The same steps run twice, first with query columns stored plain and then encrypted, each
		// time in its own vault.
		for (boolean encryptQueries : new boolean[] {false, true}) {
			String name = encryptQueries ? "CardsEnc" : "Cards";
			assertTrue(SecureVault.createDBVault(name, PIN, Algos.AES128, encryptQueries, new String[] {"HOLDER"},
					new String[] {"NUMBER"}, 0, 0, UUID, null, false));
			SecureVault vault = SecureVaultList.openVault(name, PIN, UUID);
			assertArrayEquals(new String[] {"HOLDER", "NUMBER"}, vault.getColNames());
			assertEquals(encryptQueries, SecureVaultList.getVaultAttrFromList(name).mVAULT_QUERY_ENC);

			assertTrue(vault.putDBData(new String[][] {{"HOLDER", "Jane"}, {"NUMBER", "4111111111111111"}}));
			// A column not declared at creation makes the insert fail with DB_ERROR.
			assertError(SecureVaultErrors.DB_ERROR, () -> vault.putDBData(new String[][] {{"HOLDER", "Jim"}, {"NICKNAME", "J"}}));
			// The query column holds the plain name only when query encryption is off. In both
			// runs the non-query column is stored under a double-underscore name as hex
			// ciphertext.
			assertEquals(encryptQueries, !"Jane".equals(rawColumn(name, "HOLDER")));
			assertFalse(new String(SecureVaultUtility.hexDecode(rawColumn(name, "__NUMBER"))).contains("4111"));

			// The query filters on a query column, and the two selected values come back at
			// indexes 1 and 2 of the row.
			String[][] row = vault.getDBData("HOLDER, NUMBER", "HOLDER = ?", new String[] {"Jane"});
			assertEquals(Arrays.asList("Jane", "4111111111111111"), Arrays.asList(row[0][1], row[0][2]));

			assertTrue(vault.updateDBData(new String[][] {{"NUMBER", "5500000000000004"}}, "HOLDER = ?", new String[] {"Jane"}));
			assertEquals("5500000000000004", vault.getAllDBData()[0][2]);
			// Filtering on the non-query column fails with DB_ERROR, since the table stores it as
			// __NUMBER.
			assertError(SecureVaultErrors.DB_ERROR, () -> vault.getDBData("HOLDER", "NUMBER = ?", new String[] {"5500000000000004"}));

			assertTrue(vault.deleteDBData("HOLDER = ?", new String[] {"Jane"}));
			assertError(SecureVaultErrors.NO_DATA_FOUND, () -> vault.getAllDBData());
		}
	}

	@Test
	public void objectVaultEncryptsChecksMovesAndDeletesFiles() throws Exception {
		assertTrue(SecureVault.createObjectVault("Files", PIN, Algos.AES128, 0, 0, UUID, null, false));
		SecureVault vault = SecureVaultList.openVault("Files", PIN, UUID);
		byte[] plain = "W-2 wages 52,000".getBytes();
		assertTrue(SecureVaultUtility.writeInternalStoragePrivate(context, "w2.txt", plain));

		// Encrypting from one private file into another produces different bytes, and decrypting
		// gives back the original bytes.
		assertEquals(SecureVaultErrors.NONE, vault.encryptFile(context, "w2.txt", null, "w2.enc", null, true));
		byte[] encrypted = SecureVaultUtility.readInternalStoragePrivate(context, "w2.enc");
		assertFalse(Arrays.equals(plain, encrypted));
		assertEquals(SecureVaultErrors.NONE, vault.decryptFile(context, "w2.enc", null, "w2.out", true));
		assertArrayEquals(plain, SecureVaultUtility.readInternalStoragePrivate(context, "w2.out"));

		// Moving renames the encrypted file and carries its vault record along: the old name is no
		// longer known to the vault, while the new name decrypts.
		assertTrue(vault.moveEncryptedFile(context, "w2.enc", null, "w2.moved", null, true));
		assertFalse(Arrays.asList(context.fileList()).contains("w2.enc"));
		assertError(SecureVaultErrors.OBJ_NOT_IN_VAULT, () -> vault.decryptFile(context, "w2.enc", null, "x", true));
		assertEquals(SecureVaultErrors.NONE, vault.decryptFile(context, "w2.moved", null, "w2.out", true));

		// Flipping one bit in the first byte of the ciphertext makes decryption throw an
		// integrity-check failure instead of returning altered bytes.
		encrypted[0] ^= 1;
		assertTrue(SecureVaultUtility.writeInternalStoragePrivate(context, "w2.moved", encrypted));
		try {
			vault.decryptFile(context, "w2.moved", null, "w2.out", true);
			fail("a tampered file must fail the integrity check");
		} catch (SecureVaultException e) {
			assertTrue(e.getMessage().contains("integrity check failed"));
		}

		// delteFile removes both the file and the vault's record of it.
		assertTrue(vault.delteFile(context, "w2.moved", null));
		assertFalse(Arrays.asList(context.fileList()).contains("w2.moved"));
		assertError(SecureVaultErrors.OBJ_NOT_IN_VAULT, () -> vault.decryptFile(context, "w2.moved", null, "x", true));
	}

	@Test
	public void wrongPinsCountAndLockTheVault() throws Exception {
		PasswordPolicy policy = new PasswordPolicy();
		// Minimum length 8, repetition limit 1, lock count 3 and a 900-second lockout; the vault
		// below is created with this policy.
		policy.setPasswordPolicy(8, 0, false, false, false, 1, 3, 900);
		assertTrue(SecureVault.createNameValueVault("Locked", PIN, Algos.AES128, 0, 0, UUID, policy, false));
		// A null PIN is refused with NO_PIN before any verification.
		assertError(SecureVaultErrors.NO_PIN, () -> SecureVaultList.openVault("Locked", null, UUID));

		// Two wrong PINs stay below the lock count of 3, and each gets KEY_VERIFY_ERROR.
		for (int i = 0; i < 2; i++) {
			assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> SecureVaultList.openVault("Locked", "Wr0ngPin", UUID));
		}
		SecureVault vault = SecureVaultList.openVault("Locked", PIN, UUID);
		// The failure count is stored as a string on the vault attributes and reads "0" after the
		// correct PIN.
		assertEquals("0", vault.getMyVaultAttr().mVAULT_FAIL_PIN_COUNT);
		// The good open reset the count, so one more wrong PIN leaves the vault openable.
		assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> vault.changePIN(UUID, "Wr0ngPin", "Nw5pQ8rT", null));
		SecureVaultList.openVault("Locked", PIN, UUID);
		for (int i = 0; i < 2; i++) {
			assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> SecureVaultList.openVault("Locked", "Wr0ngPin", UUID));
		}
		// Once locked, the vault refuses the correct PIN with PIN_LOCKED as well, so the lock
		// holds whatever PIN is given.
		assertError(SecureVaultErrors.PIN_LOCKED, () -> SecureVaultList.openVault("Locked", "Wr0ngPin", UUID));
		assertError(SecureVaultErrors.PIN_LOCKED, () -> SecureVaultList.openVault("Locked", PIN, UUID));

		// A lock count of -1 turns lockout off: three wrong PINs still leave the correct PIN able
		// to open the vault.
		policy.setPasswordPolicy(8, 0, false, false, false, 1, -1, 900);
		assertTrue(SecureVault.createNameValueVault("Unlocked", PIN, Algos.AES128, 0, 0, UUID, policy, false));
		for (int i = 0; i < 3; i++) {
			assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> SecureVaultList.openVault("Unlocked", "Wr0ngPin", UUID));
		}
		SecureVaultList.openVault("Unlocked", PIN, UUID);
	}

	@Test
	public void pinCanBeChangedBackedUpAndRestored() throws Exception {
		assertTrue(SecureVault.createNameValueVault("Pins", PIN, Algos.AES128, 0, 0, UUID, null, false));
		SecureVault vault = SecureVaultList.openVault("Pins", PIN, UUID);
		vault.putNameValue("refund", "1500");

		// A new PIN that breaks the vault's policy is refused with NON_COMPLIANT_PIN, and the old
		// PIN still works on the next line.
		assertError(SecureVaultErrors.NON_COMPLIANT_PIN, () -> vault.changePIN(UUID, PIN, "short", null));
		assertTrue(vault.changePIN(UUID, PIN, "Md4sK7vB", null));
		// After a change, the old PIN also fails key verification for backups.
		assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> vault.backupKEY(UUID, PIN, "Bk3uP9zW", null));
		assertTrue(vault.changePIN(UUID, "Md4sK7vB", "Nw5pQ8rT", null));
		assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> SecureVaultList.openVault("Pins", PIN, UUID));
		SecureVault reopened = SecureVaultList.openVault("Pins", "Nw5pQ8rT", UUID);
		assertEquals("1500", reopened.getAllNameValuePairs("refund")[0][2]);

		String backup = reopened.backupKEY(UUID, "Nw5pQ8rT", "Bk3uP9zW", null);
		// The salt is the hex of the vault name followed by the device id. restoreKey takes the
		// vault name, the backup, the salt, the vault IV, the backup password, the device id and
		// the new PIN to set.
		String salt = SecureVaultUtility.hexEncode(("Pins" + UUID).getBytes());
		assertTrue(reopened.restoreKey("Pins", backup, salt, reopened.getMyVaultAttr().mVAULT_IV, "Bk3uP9zW", UUID, "Rs6tR2eD", null));
		SecureVault restored = SecureVaultList.openVault("Pins", "Rs6tR2eD", UUID);
		assertEquals("1500", restored.getAllNameValuePairs("refund")[0][2]);

		// restoreKey acts on the vault it names, here a closed one, even when called through
		// another vault's object. The caller's own data stays readable afterwards.
		assertTrue(SecureVault.createNameValueVault("Forgot", "Cp6rM1nt", Algos.AES128, 0, 0, UUID, null, false));
		SecureVault forgot = SecureVaultList.openVault("Forgot", "Cp6rM1nt", UUID);
		forgot.putNameValue("note", "forgot data");
		String forgotBackup = forgot.backupKEY(UUID, "Cp6rM1nt", "An5rR3ef", null);
		String forgotIV = forgot.getMyVaultAttr().mVAULT_IV;
		SecureVaultList.closeVault("Forgot");
		assertTrue(restored.restoreKey("Forgot", forgotBackup, SecureVaultUtility.hexEncode(("Forgot" + UUID).getBytes()),
				forgotIV, "An5rR3ef", UUID, "Or3hV4le", null));
		assertEquals("forgot data", SecureVaultList.openVault("Forgot", "Or3hV4le", UUID).getAllNameValuePairs("note")[0][2]);
		assertEquals("1500", restored.getAllNameValuePairs("refund")[0][2]);
	}

	@Test
	public void keyBackupToACertificateOpensWithItsPrivateKey() throws Exception {
		assertTrue(SecureVault.createNameValueVault("Certs", PIN, Algos.AES128, 0, 0, UUID, null, false));
		SecureVault vault = SecureVaultList.openVault("Certs", PIN, UUID);
		KeyPair keys = TestCertificates.keyPair();
		// For a certificate, the backup is the vault key, hex-encoded and then encrypted to the
		// certificate's RSA public key.
		byte[] backup = vault.backupKEY(UUID, PIN, TestCertificates.selfSigned(keys, "CN=Vault Backup,O=Example"));

		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		// The private key recovers the hex key. Used with the vault IV under AES/CBC/PKCS5Padding,
		// that key decrypts vault.encrypt output, which shows the backup holds the real data key.
		byte[] key = SecureVaultUtility.hexDecode(new String(rsa.doFinal(backup)));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(SecureVaultUtility.hexDecode(vault.getMyVaultAttr().mVAULT_IV)));
		assertEquals("refund", new String(aes.doFinal(vault.encrypt("refund".getBytes()))));
	}

	@Test
	public void updatedVaultParamsKeepTheVaultOpenable() throws Exception {
		PasswordPolicy policy = new PasswordPolicy();
		policy.setPasswordPolicy(8, 0, false, false, false, 1, 3, 900);
		assertTrue(SecureVault.createNameValueVault("Params", PIN, Algos.AES128, 0, 0, UUID, policy, false));
		// One wrong PIN is recorded before the update, so the reopen below happens with a failure
		// already on record.
		assertError(SecureVaultErrors.KEY_VERIFY_ERROR, () -> SecureVaultList.openVault("Params", "Wr0ngPin", UUID));
		SecureVault vault = SecureVaultList.openVault("Params", PIN, UUID);

		PasswordPolicy standard = new PasswordPolicy();
		standard.setStdPasswordPolicy();
		// The update sets an idle timeout of 60 and the standard policy. After closing and
		// reopening, the stored timeout string and flag string match these, and the same PIN still
		// opens the vault.
		assertTrue(vault.updateVaultParams(60, 30, standard));
		SecureVaultList.closeVault("Params");
		SecureVaultAttr reopened = SecureVaultList.openVault("Params", PIN, UUID).getMyVaultAttr();
		assertEquals(Arrays.asList("60", standard.getPolicyFlags()), Arrays.asList(reopened.mVAULT_IDLE_TOUT, reopened.mVAULT_FLAGS));
	}

	@Test
	public void vaultListAndDatabaseTrackVaults() throws Exception {
		// setUp already opened the database, so a second open reports DB_ALREADY_OPEN instead of
		// reopening.
		assertEquals(SecureVaultErrors.DB_ALREADY_OPEN, SecureVaultDB.openDB(context));
		// isVaultExisting returns a code rather than a boolean: NO_DATA_FOUND for an unknown name
		// and NONE for a known one.
		assertEquals(SecureVaultErrors.NO_DATA_FOUND, SecureVaultDB.isVaultExisting("One"));
		assertTrue(SecureVault.createBasicNameValueVault("One", PIN, UUID, null, false));
		assertTrue(SecureVault.createNameValueVault("Two", PIN, Algos.AES128, 0, 0, UUID, null, false));
		// With false as the last argument, creating a second vault under a used name fails with
		// VAULT_ALREADY_EXISTS.
		assertError(SecureVaultErrors.VAULT_ALREADY_EXISTS,
				() -> SecureVault.createNameValueVault("Two", PIN, Algos.AES128, 0, 0, UUID, null, false));
		assertEquals(SecureVaultErrors.NONE, SecureVaultDB.isVaultExisting("Two"));
		assertArrayEquals(new String[] {"One", "Two"}, SecureVaultDB.getVaultIDsStringArray());

		SecureVault one = SecureVaultList.openVault("One", PIN, UUID);
		SecureVaultList.openVault("Two", PIN, UUID);
		assertArrayEquals(new String[] {"One", "Two"}, SecureVaultList.getVaultNameArray());
		// Closing takes a vault off the open list and marks its object closed, while the database
		// still holds it.
		assertTrue(SecureVaultList.closeVault("One"));
		assertFalse(one.isOpen());
		assertNull(SecureVaultList.getVaultFromList("One"));
		assertArrayEquals(new String[] {"Two"}, SecureVaultList.getVaultNameArray());

		// Deleting through the vault list removes the vault from the database as well.
		assertTrue(SecureVaultList.deleteVault("Two"));
		assertEquals(SecureVaultErrors.NO_DATA_FOUND, SecureVaultDB.isVaultExisting("Two"));
		assertArrayEquals(new String[] {"One"}, SecureVaultDB.getVaultIDsStringArray());
		SecureVaultList.openVault("One", PIN, UUID);
		SecureVaultList.closeAllVaults();
		// With no vault open, the name array is null, not empty.
		assertNull(SecureVaultList.getVaultNameArray());

		// With true as the last argument, creation succeeds even though One still exists, and the
		// new PIN then opens it.
		assertTrue(SecureVault.createNameValueVault("One", "Nw5pQ8rT", Algos.AES128, 0, 0, UUID, null, true));
		assertNotEquals(null, SecureVaultList.openVault("One", "Nw5pQ8rT", UUID));
	}
}
