/*
 * Keeps data in a PIN-protected store whose rows live in SecureVaultDB, and encrypts files for it.
 * Opening a vault loads its stored attributes and checks their MAC. It then derives a password key
 * from the PIN, salted with the vault name plus a UUID, and uses it to unwrap a random data key.
 * That data key and the stored IV set up the AES/CBC ciphers that every later read and write uses.
 * Columns whose stored name starts with "__" hold a random salt plus the value, always encrypted;
 * other columns are encrypted without salt only when query encryption is on, so equality lookups
 * still match. Each data call first passes isTimedOut, which drops the ciphers after idle or PIN
 * timeouts, and failed PIN attempts update a MAC-protected fail counter that drives lockout.
 */
package com.intuit.security;

import android.content.Context;
import android.database.SQLException;
import android.os.Environment;

import com.intuit.security.SecureVaultException.SecureVaultErrors;
import com.intuit.security.SecureVaultUtility.VaultType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An instance is one open session on one vault: the loaded attributes, the column list, the two
 * timestamps and the pair of ciphers are its shared state, and every public data method reads
 * them.
 */
public class SecureVault {
	/**
	 * Idle timeout in seconds, substituted when a caller passes 0; isTimedOut compares it with
	 * elapsed milliseconds divided by 1000.
	 */
	private static final long DEFAULT_IDLE_TOUT = 300;		//5 Minutes
	/**
	 * PIN timeout in minutes, substituted when a caller passes 0; isTimedOut divides elapsed
	 * milliseconds by 1000*60, so 1440 means a session lasts at most a day after opening.
	 */
	private static final long DEFAULT_PIN_TOUT = 1440;		//24 Hours

	/**
	 * Used as the data algorithm for basic name/value vaults, and passed as the algorithm argument
	 * when unwrapping the data key.
	 */
	private static final SecureVaultUtility.Algos DEFAULT_ALGO = SecureVaultUtility.Algos.AES128;
	/**
	 * Cipher used only to wrap and unwrap the data key under the password-derived key, whatever
	 * algorithm the vault data uses.
	 */
	private static final String KD_ENC_ALGO = "AES/CBC/PKCS5Padding";
	/**
	 * Number of random salt bytes; hex encoding makes them 8 characters, which readers strip with
	 * substring(SALT_LEN*2) after decrypting.
	 */
	private static final int SALT_LEN = 4;
	/**
	 * Create, open, PIN change and restore all pass this and PWKEY_LEN to generateAESKey; a
	 * different value gives a different password key, so existing vaults could no longer be
	 * unwrapped.
	 */
	private static final int ITER_COUNT = 2000;
	private static final int PWKEY_LEN = 256;

	// COLUMNS of the VAULT TABLE
	// Name value pair table
	private static final String VAULT_NAME_COL = "NAME";
	/**
	 * Name/value vaults store the value under "__VALUE", so it is salted and always encrypted,
	 * while NAME stays a plain query column.
	 */
	private static final String VAULT_VALUE_COL = "VALUE";
	// Object vault table
	private static final String VAULT_OBJLOC_COL = "OBJLOC";
	/**
	 * Object vaults keep one row per protected file: its location, a per-record salt and the
	 * integrity MAC.
	 */
	private static final String VAULT_OBJSALT_COL = "SALT";
	/**
	 * The stored MAC is computed over salt, file location and the MAC of the encrypted file bytes.
	 */
	private static final String VAULT_OBJMAC_COL = "MAC";
	
	/**
	 * Marks a non-query column; such columns can't appear in a selection because their random salt
	 * makes equal values encrypt differently.
	 */
	private static final String VAULT_SALT_COL_PREF = "__";

	/**
	 * Loaded from the DB at open; the fail-count reset and PIN change update its fields so they
	 * keep matching the stored row and MAC.
	 */
	private SecureVaultAttr myVaultAttr = null;
	/**
	 * Stored column names in DB order, with "__" kept on non-query names; left null for TOKENIZER
	 * vaults. getColNames and getDBData skip index 0.
	 */
	private String[] myVaultColNames = null;
	/**
	 * Zero until the constructor finishes; closeVault and a failed open set both back to 0. A
	 * negative value turns that timeout check off.
	 */
	private long vaultIdleTout = 0;
	private long vaultPINTout = 0;
	/**
	 * Set when the instance is created, so the PIN timeout counts from construction, not from the
	 * last access.
	 */
	private Date openedTS = new Date();
	/**
	 * Null only before the first isTimedOut call, which the constructor makes, so both checks are
	 * skipped on that first call.
	 */
	private Date accessedTS;
	/**
	 * The ciphers are null while the vault is closed; isOpen tests both, and encrypt/decrypt throw
	 * VAULT_INIT_ERROR when theirs is null.
	 */
	private Cipher ec;
	private Cipher dc;
	private IvParameterSpec iv;
		
	/**
	 * Returns null when no attributes are loaded.
	 */
	public String getMyVaultName() { return (myVaultAttr == null) ? null : myVaultAttr.mVAULT_NAME; }
	
	/**
	 * Opens an existing vault: checks lockout, verifies the attribute MAC, unwraps the data key
	 * with the PIN, resets the fail count after a success, then initialises the ciphers and
	 * timeouts. The same UUID used at creation must be passed, because it is part of the key salt.
	 */
	public SecureVault(String _vaultName, String _PIN, String _sUUID) throws SecureVaultException {

		// A null PIN is refused before any DB access, so it does not count as a failed attempt.
		if (_PIN == null)
			throw new SecureVaultException("SecureVault PIN can not be null", SecureVaultErrors.NO_PIN);

		// The lock state is computed here but thrown only after the PIN has been checked, so a
		// wrong PIN during lockout is still recorded as another failure and a correct one is still
		// refused.
		boolean pinLocked = false;

		// accessedTS is null here, so this call only stamps it; both timeouts are still 0.
		isTimedOut(); // Initialize accessedTS

		byte[] kd = null;
		try {
			myVaultAttr =  SecureVaultDB.getVaultAttr(_vaultName);
			if (myVaultAttr == null)
				throw new SecureVaultException("Operation failed for vault: "+_vaultName, SecureVaultErrors.NO_DATA_FOUND);

			// A lock count of -1 turns lockout off entirely.
			if (Long.parseLong(myVaultAttr.mVAULT_PIN_LOCK_COUNT) != -1) {			// Lock count - indicates PIN lock enforcement
				//if fail count reached max count, stay locked until the lock timeout has elapsed since the last failure
				try {
					// Example: lock count 5, fail count 5, last failure 10:00:00, now 10:03:00, so
					// timeLocked is 180 s; with a lock timeout of 300 the vault stays locked, and
					// at 300 s or more it opens again.
					if (Long.parseLong(myVaultAttr.mVAULT_FAIL_PIN_COUNT) >= Long.parseLong(myVaultAttr.mVAULT_PIN_LOCK_COUNT)) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date();
						Date startDate = dateFormat.parse(myVaultAttr.mVAULT_LAST_PIN_FAIL);
						long timeLocked = (date.getTime() - startDate.getTime())/ 1000;
						if (timeLocked < Long.parseLong(myVaultAttr.mVAULT_PIN_LOCK_TOUT_SECS))
							pinLocked = true;
					}
				} catch (Exception e) {
					// A parse error on the date or on any of the counts is reported as PIN_LOCKED
					// rather than as a data error.
					throw new SecureVaultException(e.getMessage(),SecureVaultErrors.PIN_LOCKED);
				}
			}
			
			// Tokenizer vaults have no column list, so myVaultColNames stays null for them.
			if (VaultType.valueOf(myVaultAttr.mVAULT_TYPE) != VaultType.TOKENIZER)
				myVaultColNames = SecureVaultDB.getColNames(_vaultName);
			
			// The attribute strings are concatenated in a fixed order: name, type, algorithm,
			// query flag, idle and PIN timeouts, flags, lock count, lock timeout, last failure
			// time and fail count. Every place that writes a MAC must use the same order, or the
			// next open fails here.
			if (!SecureVaultUtility.verifyMAC((_vaultName+myVaultAttr.mVAULT_TYPE+
					myVaultAttr.mVAULT_ALGO+Boolean.toString(myVaultAttr.mVAULT_QUERY_ENC)+myVaultAttr.mVAULT_IDLE_TOUT+myVaultAttr.mVAULT_PIN_TOUT+
					myVaultAttr.mVAULT_FLAGS+myVaultAttr.mVAULT_PIN_LOCK_COUNT+
					myVaultAttr.mVAULT_PIN_LOCK_TOUT_SECS+myVaultAttr.mVAULT_LAST_PIN_FAIL+
					myVaultAttr.mVAULT_FAIL_PIN_COUNT), 
					myVaultAttr.mVAULT_MAC))
				throw new SecureVaultException("MAC verification failed", SecureVaultErrors.MAC_VERIFICATION_FAILED);

			// On a wrong PIN this records the failure in the DB and throws KEY_VERIFY_ERROR, which
			// the catch below reports.
			kd  = verifyGetSessionKey(myVaultAttr, _PIN, (_vaultName+_sUUID).getBytes(), myVaultAttr.mVAULT_KD_CRYPTO, myVaultAttr.mVAULT_IV, DEFAULT_ALGO);
			
			// Only clears this method's local reference to the PIN.
			if (_PIN != null) _PIN = null;

			if (pinLocked) {
				kd = null;
				throw new SecureVaultException("SecureVault locked - exceeded maximum password attempts",
						SecureVaultErrors.PIN_LOCKED);
			}
			
			// After a good PIN, a non-zero count is reset to "0" with a MAC recomputed over the
			// new count, and the in-memory copy is updated to match. A count of "-1" from a fresh
			// vault is left as is.
			if (Long.parseLong(myVaultAttr.mVAULT_FAIL_PIN_COUNT) > 0) {
				//Reset fail count
				String sPINFailCount = "0";
				String sMAC = SecureVaultUtility.generateMAC((myVaultAttr.mVAULT_NAME+myVaultAttr.mVAULT_TYPE+
						myVaultAttr.mVAULT_ALGO+Boolean.toString(myVaultAttr.mVAULT_QUERY_ENC)+myVaultAttr.mVAULT_IDLE_TOUT+myVaultAttr.mVAULT_PIN_TOUT+
						myVaultAttr.mVAULT_FLAGS+myVaultAttr.mVAULT_PIN_LOCK_COUNT+
						myVaultAttr.mVAULT_PIN_LOCK_TOUT_SECS+myVaultAttr.mVAULT_LAST_PIN_FAIL+
						sPINFailCount));
				SecureVaultDB.updatePasswordFailure(myVaultAttr.mVAULT_NAME, sPINFailCount, myVaultAttr.mVAULT_LAST_PIN_FAIL, sMAC);
				myVaultAttr.mVAULT_FAIL_PIN_COUNT = sPINFailCount;
				myVaultAttr.mVAULT_MAC = sMAC;
			}

			// The IV is the same one that wrapped the data key; the algorithm name must be a valid
			// Algos constant or valueOf throws.
			initCiphersIVKey(kd, SecureVaultUtility.hexDecode(myVaultAttr.mVAULT_IV), SecureVaultUtility.Algos.valueOf(myVaultAttr.mVAULT_ALGO));

			// The timeouts come into effect only here, after the key has been verified.
			vaultIdleTout = Long.parseLong(myVaultAttr.mVAULT_IDLE_TOUT);
			vaultPINTout = Long.parseLong(myVaultAttr.mVAULT_PIN_TOUT);

		} catch (SecureVaultException e) {
			if (_PIN != null) _PIN = null;
			vaultIdleTout = 0;
			vaultPINTout = 0;
			if (pinLocked || ((myVaultAttr != null) && (Long.parseLong(myVaultAttr.mVAULT_PIN_LOCK_COUNT) != -1) && (Long.parseLong(myVaultAttr.mVAULT_FAIL_PIN_COUNT) >= (Long.parseLong(myVaultAttr.mVAULT_PIN_LOCK_COUNT)-1))))
				throw new SecureVaultException("SecureVault locked - exceeded maximum password attempts",SecureVaultErrors.PIN_LOCKED);
			else
				throw new SecureVaultException("Failed to open SecureVault: "+e.getErrorCode()+"; "+e.getMessage(), e.getErrorCode());
		}

	}

	/**
	 * Passing 0 for both timeouts makes createVault use the defaults of 300 s idle and 1440 min
	 * PIN.
	 */
	public static boolean createBasicNameValueVault(String _vaultName, String _PIN, String _sUUID, PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		//Vault type = NAME_VALUE_PAIR with default algorithm and timeouts
		return createVault(_vaultName, _PIN, VaultType.NAME_VALUE_PAIR, DEFAULT_ALGO, false, 
				new String[] {VAULT_NAME_COL}, new String[] {VAULT_VALUE_COL}, 0, 0, _sUUID, _passwordPolicy, _bOverwrite);
	}
	public static boolean createNameValueVault(String _vaultName, String _PIN, SecureVaultUtility.Algos _cryptoAlgo, long _idleTout, long _pinTout, String _sUUID, 
			PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		//Vault types = NAME_VALUE_PAIR
		return createVault(_vaultName, _PIN, VaultType.NAME_VALUE_PAIR, _cryptoAlgo, false, 
				new String[] {VAULT_NAME_COL}, new String[] {VAULT_VALUE_COL}, _idleTout, _pinTout, _sUUID, _passwordPolicy, _bOverwrite);
	}
	/**
	 * Query encryption is on, so OBJLOC values are stored encrypted and lookups by location
	 * encrypt the argument the same way before matching.
	 */
	public static boolean createObjectVault(String _vaultName, String _PIN, SecureVaultUtility.Algos _cryptoAlgo, long _idleTout, long _pinTout, String _sUUID, 
			PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		//Vault type = OBJECT_VAULT
		return createVault(_vaultName, _PIN, VaultType.OBJECT_VAULT, _cryptoAlgo, true, 
				new String[] {VAULT_OBJLOC_COL, VAULT_OBJSALT_COL, VAULT_OBJMAC_COL}, null, _idleTout, _pinTout, _sUUID, _passwordPolicy, _bOverwrite);
	}
	/**
	 * Names in _columnNameList become query columns; names in _columnNameListNQ are stored with
	 * the "__" prefix as salted non-query columns.
	 */
	public static boolean createDBVault(String _vaultName, String _PIN, SecureVaultUtility.Algos _cryptoAlgo, boolean _encQueryCols, String[] _columnNameList, String[] _columnNameListNQ, 
			long idleTout, long pinTout, String sUUID, PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		//Vault type = DB_ROW
		return createVault(_vaultName, _PIN, VaultType.DB_ROW, _cryptoAlgo, _encQueryCols, _columnNameList, _columnNameListNQ, idleTout, pinTout, sUUID, _passwordPolicy, _bOverwrite);
	}
	/**
	 * Tokenizer vaults get no columns at all, so their column list is never loaded on open.
	 */
	public static boolean createTokenizerVault(String _vaultName, String _PIN, SecureVaultUtility.Algos _cryptoAlgo, long _idleTout, long _pinTout, String _sUUID, 
			PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		//Vault type = TOKENIZER
		return createVault(_vaultName, _PIN, VaultType.TOKENIZER, _cryptoAlgo, true, null, null, 
				_idleTout, _pinTout, _sUUID, _passwordPolicy, _bOverwrite);
	}
	
	//Internal function for all above create() wrappers
	private static boolean createVault(String _vaultName, String _PIN, VaultType _vaultType, SecureVaultUtility.Algos _cryptoAlgo, boolean _encQueryCols, 
			String[] _columnNameList, String[] _columnNameListNQ, long idleTout, long pinTout, String _sUUID, 
			PasswordPolicy _passwordPolicy, boolean _bOverwrite) throws SecureVaultException {
		// Shared creation path: validate the PIN, handle an existing vault, derive the password
		// key, wrap a new random data key, build the attribute MAC and column list, then insert
		// the row.
		int i = 0;

		byte[] bIV = null;

		if (_PIN == null)
			throw new SecureVaultException("SecureVault PIN can not be null", SecureVaultErrors.NO_PIN);

		// A null policy is replaced by the default one before the PIN is checked, so a policy is
		// always applied.
		if (_passwordPolicy == null)
			_passwordPolicy = new PasswordPolicy(); //Generate default for policy...

		if (!_passwordPolicy.isPasswordCompliantWithPolicy(_PIN))
			throw new SecureVaultException("SecureVault password does not meet minimum password strength requirements",
					SecureVaultErrors.NON_COMPLIANT_PIN);

		//If exists and overwrite is allowed, delete the existing vault in order to reuse its name.
		SecureVaultErrors err = SecureVaultDB.isVaultExisting(_vaultName);
		// NONE means the vault exists and NO_DATA_FOUND means it doesn't; any other code aborts.
		// With overwrite, the old vault is deleted before any key work, so a later failure leaves
		// neither vault.
		if ((err != SecureVaultErrors.NO_DATA_FOUND) && (err != SecureVaultErrors.NONE))
			throw new SecureVaultException("Error checking existence of "+_vaultName, err);
		else {
			if (err == SecureVaultErrors.NONE) {
				if (!_bOverwrite)
					throw new SecureVaultException(_vaultName+" already exists", SecureVaultErrors.VAULT_ALREADY_EXISTS);
				else if (!SecureVaultDB.deleteVault(_vaultName))
					throw new SecureVaultException("Failed to delete vault: "+ _vaultName, SecureVaultErrors.DB_ERROR);
			}
		}
		
		// Only query names are checked; a query name starting with "__" would be mistaken for a
		// salted column.
		if (_columnNameList != null) {
			for (i = 0; i < _columnNameList.length; i++ ) { 
				if (_columnNameList[i].startsWith(VAULT_SALT_COL_PREF))
					throw new SecureVaultException("Query column name can not start with " + VAULT_SALT_COL_PREF, SecureVaultErrors.DB_ERROR);
			}
		}
		
		// The salt is the bytes of vaultName+UUID, so opening and PIN changes must rebuild exactly
		// this string.
		SecretKey _pwKS = SecureVaultUtility.generateAESKey(_PIN, (_vaultName+_sUUID).getBytes(), ITER_COUNT, PWKEY_LEN);
		if (_pwKS == null)
			throw new SecureVaultException("Query column name can not start with " + VAULT_SALT_COL_PREF, SecureVaultErrors.DB_ERROR);
		// One random IV per vault, stored hex-encoded; it is used both to wrap the data key and by
		// the data ciphers.
		bIV = SecureVaultUtility.generateIV();
		if (bIV == null)
			throw new SecureVaultException("Failed to generate IV", SecureVaultErrors.KEY_GEN_ERROR);
		
		// bKD is the wrapped data key; the raw key is never stored.
		byte[] bKD = generateKDCrypto(_pwKS, bIV, _cryptoAlgo);

		// Only 0 selects a default; a negative timeout is stored as given and makes isTimedOut
		// skip that check.
		if (idleTout == 0) {
			idleTout = DEFAULT_IDLE_TOUT;
		}
		
		if (pinTout == 0) {
			pinTout = DEFAULT_PIN_TOUT;
		}
		
		// The creation time becomes the initial last-failure time, and "-1" the initial fail
		// count, which verifyGetSessionKey turns into "1" on the first wrong PIN.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		
		// The fields follow the same order the constructor verifies.
		String sMAC = SecureVaultUtility.generateMAC(_vaultName+_vaultType.toString()+_cryptoAlgo.toString()+Boolean.toString(_encQueryCols)+
				Long.toString(idleTout)+Long.toString(pinTout)+
				_passwordPolicy.getPolicyFlags()+Integer.toString(_passwordPolicy.getMaxLockCount())+
				Integer.toString(_passwordPolicy.getLockTimeOutinSecs())+
				dateFormat.format(date)+"-1");
		// A missing MAC returns false before anything is written to the DB.
		if (sMAC == null)
			return false;

		// The stored column list is query names first, then prefixed non-query names; for example
		// {A,B} and {C} give {A,B,__C}.
		int _columnsCount = 0;
		if (_columnNameList != null)
			_columnsCount = _columnNameList.length;
		int _columnsCountNQ = 0;
		if (_columnNameListNQ != null)
			_columnsCountNQ = _columnNameListNQ.length;
		String[] _columns = new String [_columnsCount + _columnsCountNQ];
		if (_columnNameList != null) {
			for (i = 0; i < _columnsCount; i++ ) { 
				_columns[i] = _columnNameList[i];
			}
		}
		if (_columnNameListNQ != null) {
			for (i = 0; i < _columnsCountNQ; i++ ) { 
				_columns[_columnsCount+i] = VAULT_SALT_COL_PREF+_columnNameListNQ[i];
			}
		}

		//Insert into db
		SecureVaultDB.createVault(_vaultName, dateFormat.format(date), _vaultType, _cryptoAlgo, _encQueryCols, _columns, idleTout, pinTout,
				_passwordPolicy, _sUUID, SecureVaultUtility.hexEncode(bIV), SecureVaultUtility.hexEncode(bKD), sMAC);

		return true;
	}

	/**
	 * After this, encrypt and decrypt throw VAULT_INIT_ERROR until the vault is opened again with
	 * the PIN.
	 */
	void closeVault() { vaultIdleTout = 0; vaultPINTout = 0; ec = null; dc = null; }
	/**
	 * The stored value is hex(encrypt(hexSalt+value)); the 8 random salt characters make equal
	 * values encrypt differently, and getAllNameValuePairs strips them after decrypting.
	 */
	public boolean putNameValue(String _name, String _value) throws SecureVaultException {
		if (isTimedOut()) return false;

		//Generate Salt...
		String salt = SecureVaultUtility.hexEncode(SecureVaultUtility.generateSalt(SALT_LEN));
		//Insert encrypted - HEX form and <salt> prepended to the value
		return SecureVaultDB.putNameValue(myVaultAttr.mVAULT_NAME, VAULT_NAME_COL, VAULT_SALT_COL_PREF+VAULT_VALUE_COL, 
				_name, SecureVaultUtility.hexEncode(encrypt((salt+_value).getBytes())));
	}
	/**
	 * Takes a name without the prefix and reports whether "__"+name is among the vault's columns;
	 * null gives false.
	 */
	private boolean isSaltColumn(String _colName) {
		boolean found = false;
		if (_colName == null)
			return found;
		for(int i=0; i<myVaultColNames.length;i++) {    
		    if(myVaultColNames[i].equals(VAULT_SALT_COL_PREF+_colName)) 
		        return true;
		}
		return found;
	}
	/**
	 * Changes the caller's array in place: salted column names gain the "__" prefix and values are
	 * replaced by hex ciphertext, so the array can't be reused as plain input afterwards.
	 */
	public boolean putDBData(String[][] _colValuePair) throws SecureVaultException {
		if (isTimedOut() || (_colValuePair == null)) 
			return false;

		int i;
		for(i = 0; i < _colValuePair.length; i++){
			if (isSaltColumn(_colValuePair[i][0])) {
				//Replace with __colname salt +value
				_colValuePair[i][0] = VAULT_SALT_COL_PREF + _colValuePair[i][0];
				String salt = SecureVaultUtility.hexEncode(SecureVaultUtility.generateSalt(SALT_LEN));
				// Salted columns get a fresh salt per value; query columns are encrypted without
				// salt, so equal plaintexts give equal ciphertexts and can still be matched in a
				// WHERE clause.
				_colValuePair[i][1] = SecureVaultUtility.hexEncode(encrypt((salt+_colValuePair[i][1]).getBytes()));
			}
			else if (myVaultAttr.mVAULT_QUERY_ENC)
				_colValuePair[i][1] = SecureVaultUtility.hexEncode(encrypt((_colValuePair[i][1].getBytes())));
		}
		
		return SecureVaultDB.putDBData(myVaultAttr.mVAULT_NAME, _colValuePair);
	}
	/**
	 * Same column handling as putDBData; where-arguments are also encrypted in place when query
	 * encryption is on, so they compare equal to the stored ciphertext.
	 */
	public boolean updateDBData(String[][] _colValuePair, String _whereClause, String[] _whereArgs) throws SecureVaultException {
		if (isTimedOut()|| (_colValuePair == null)) 
			return false;

		int i;
		for(i = 0; i < _colValuePair.length; i++){
			if (isSaltColumn(_colValuePair[i][0])) {
				//Replace with __colname salt +value
				_colValuePair[i][0] = VAULT_SALT_COL_PREF + _colValuePair[i][0];
				String salt = SecureVaultUtility.hexEncode(SecureVaultUtility.generateSalt(SALT_LEN));
				_colValuePair[i][1] = SecureVaultUtility.hexEncode(encrypt((salt+_colValuePair[i][1]).getBytes()));
			}
			else if (myVaultAttr.mVAULT_QUERY_ENC)
				_colValuePair[i][1] = SecureVaultUtility.hexEncode(encrypt((_colValuePair[i][1].getBytes())));
		}
		if (_whereArgs != null) {
			for (i = 0; i < _whereArgs.length; i++) {
				if (myVaultAttr.mVAULT_QUERY_ENC)
					_whereArgs[i] = SecureVaultUtility.hexEncode((encrypt(_whereArgs[i].getBytes()))); 				
			}
		}
		return SecureVaultDB.updateDBData(myVaultAttr.mVAULT_NAME, _colValuePair, _whereClause, _whereArgs);
	}

	/**
	 * Removes every row in this vault by name through the DB layer.
	 */
	public boolean deleteAll() throws SQLException { return SecureVaultDB.deleteAllFromVault(myVaultAttr.mVAULT_NAME); }
	/**
	 * Name/value vaults are created with query encryption off, so the name is matched in plain
	 * text.
	 */
	public boolean deleteNameValue(String _name) throws SecureVaultException {
		if (_name == null) return false;
		return SecureVaultDB.deleteNameValue(myVaultAttr.mVAULT_NAME, VAULT_NAME_COL, _name);
	}
	public boolean deleteDBData(String _selection, String[] _selectionArgs) throws SecureVaultException
	{
		// An id of -1 selects the selection-string path instead of a primary-key delete.
		return deleteDBData(_selection, _selectionArgs, -1);
	}
	/**
	 * With id >= 0 the caller's selection and args are replaced by a PRIMARYKEY_ID clause;
	 * otherwise the selection is screened and the args are encrypted like stored query values.
	 */
	private boolean deleteDBData(String _selection, String[] _selectionArgs, long id) throws SecureVaultException
	{
		int i;
		try {
			if (id >= 0) {
				_selection = new String("Where PRIMARYKEY_ID="+id);
				_selectionArgs = null;
			}
			else {
				if (_selection != null) {
					// Splitting on spaces, commas, equals and question marks turns "NAME = ? ,
					// X=?" into NAME and X, so any token naming a salted column is caught.
					String delims = "[ ,=?]+";
					String[] columnsList = _selection.split(delims);
					for (i = 0; i < columnsList.length; i++ ) {
						if (isSaltColumn(columnsList[i]))
							throw new SecureVaultException("Non-query column can not be used for selection", SecureVaultErrors.DB_ERROR);
					}
				}
				if (_selectionArgs!=null) {
					for (i = 0; i < _selectionArgs.length; i++) {
						// Null args are passed through unencrypted; the others are replaced in the
						// caller's array.
						if (_selectionArgs[i] == null)
							continue;
						if (myVaultAttr.mVAULT_QUERY_ENC) 
							_selectionArgs[i] = SecureVaultUtility.hexEncode(encrypt(_selectionArgs[i].getBytes()));
					}
				}
			}
			return SecureVaultDB.deleteDBData(myVaultAttr.mVAULT_NAME, _selection, _selectionArgs, id);			
		} catch (SQLException e) {
		      // SQL errors are wrapped with DB_ERROR; SecureVaultException from the checks passes
		      // through unchanged.
		      throw new SecureVaultException("Failed to delete data: "+e.getMessage(), e, SecureVaultErrors.DB_ERROR);
		}
	}

	public String[][] getAllNameValuePairs(String _name) throws SecureVaultException {return getAllNameValuePairs(_name, -1); }
	public String[][] getAllNameValuePairs() throws SecureVaultException { return getAllNameValuePairs(null, -1); }
	/**
	 * Element 2 of each row is treated as the encrypted value. It is decrypted, then its first 8
	 * characters are dropped: a decrypted "a1b2c3d4secret" becomes "secret".
	 */
	String[][] getAllNameValuePairs(String _name, long _id) throws SecureVaultException {
		if (isTimedOut()) return null;

		try {
			String[][] s = SecureVaultDB.getAllNameValuePairs(myVaultAttr.mVAULT_NAME, VAULT_NAME_COL, VAULT_SALT_COL_PREF+VAULT_VALUE_COL, _name, _id);
			if (s == null) return null;
			//Decrypt the values
			for(int i=0; i<s.length; i++)   {
				s[i][2] = new String(decrypt(SecureVaultUtility.hexDecode(s[i][2])));
				//Strip the hex encoded salt
				s[i][2] = s[i][2].substring(SALT_LEN*2);
			}
			return s;
		} catch (SecureVaultException e) {
			// Vault errors keep their own code, such as a timeout from decrypt; anything else
			// becomes DB_ERROR.
			throw e;
		} catch (Exception e) {
			throw new SecureVaultException("Error getting data from vault: "+e.getMessage(), e, SecureVaultErrors.DB_ERROR);
		}
	}

	public String[] getColNames() throws SQLException
	{
		// The result has one entry fewer than the stored list because index 0 is skipped, and
		// prefixes are removed so names appear as they were given at creation.
		String[] s = new String[myVaultColNames.length - 1];
		for(int i=1; i < myVaultColNames.length; i++)   {
			if (myVaultColNames[i].startsWith(VAULT_SALT_COL_PREF))
				s[i-1] = new String(myVaultColNames[i].substring(VAULT_SALT_COL_PREF.length()));
			else
				s[i-1] = new String(myVaultColNames[i]);
		}
		return s;
	}
	public String[][] getAllDBData() throws SecureVaultException 
	{
		// All public reads pass id -1, so their selection args are encrypted before the query.
		return (!isTimedOut()) ? getDBData(null, null, null, -1) : null;
	}
	public String[][] getDBData(String _colNames, String _selection, String[] _selectionArgs) throws SecureVaultException 
	{
		return (isTimedOut()) ? null : getDBData(_colNames, _selection, _selectionArgs, -1);
	}
	/**
	 * Checks the selection, adds the "__" prefix to requested salted columns, encrypts args,
	 * queries, then decrypts each cell according to its column.
	 */
	private String[][] getDBData(String _colNames, String _selection, String[] _selectionArgs, long _id) throws SecureVaultException 
	{
		if (isTimedOut()) return null;

		int i;
		String delims = "[ ,?=]+";
		String[] columnsList;
		if (_selection != null) {
			columnsList = _selection.split(delims);
			for (i = 0; i < columnsList.length; i++ ) {
				if (isSaltColumn(columnsList[i]))
					throw new SecureVaultException("Non-query column can not be used for selection", SecureVaultErrors.DB_ERROR);
			}
		}
		// columnsList is reused for the requested names; later, cell col of each row is matched to
		// columnsList[col-1], so the order of requested names must match the result order.
		columnsList = null;
		delims = "[ ,]+";
		if (_colNames != null) {
			columnsList = _colNames.split(delims);
			_colNames = "";
			for (i = 0; i < columnsList.length; i++ ) {
				if (isSaltColumn(columnsList[i]))
					columnsList[i] = VAULT_SALT_COL_PREF + columnsList[i];
				_colNames += columnsList[i];
				if (i < columnsList.length-1)		//last column has no delimiter...
					_colNames +=", ";
			}
		}
		try {
			// With an id the args are passed unencrypted.
			if ((_selectionArgs!=null) && (_id < 0)) {
				//Iterate and encrypt...
				for (i = 0; i < _selectionArgs.length; i++) {
					if (_selectionArgs[i] == null)
						continue;
					if (myVaultAttr.mVAULT_QUERY_ENC) 
						_selectionArgs[i] = SecureVaultUtility.hexEncode(encrypt(_selectionArgs[i].getBytes()));
				}
			}

			String[][] s = SecureVaultDB.getDBData(myVaultAttr.mVAULT_NAME, _colNames, _selection, _selectionArgs, _id);
			if (s == null) return null;

			//Decrypt salted columns and, if query encryption is on, the query columns
			for(int row=0; row<s.length; row++)   {
				// Column 0 of each row is never decrypted; null and empty cells are returned as
				// they are.
				for(int col=1; col<s[row].length; col++)   {
					if (s[row][col] == null) continue;
					if (s[row][col].length()> 0) {
						// With explicit names the prefix comes from the rewritten request list;
						// otherwise from myVaultColNames at the same index, so full-row results
						// rely on the DB returning columns in stored order.
						if (_colNames != null) {
							if (columnsList[col-1].startsWith(VAULT_SALT_COL_PREF)) {
								s[row][col] = new String(decrypt(SecureVaultUtility.hexDecode(s[row][col])));
								s[row][col] = s[row][col].substring(SALT_LEN*2);
							}
							else if (myVaultAttr.mVAULT_QUERY_ENC)
								s[row][col] = new String(decrypt(SecureVaultUtility.hexDecode(s[row][col])));
						}
						else {
							if (myVaultColNames[col].startsWith(VAULT_SALT_COL_PREF)) {
								s[row][col] = new String(decrypt(SecureVaultUtility.hexDecode(s[row][col])));
								s[row][col] = s[row][col].substring(SALT_LEN*2);
							}
							else if (myVaultAttr.mVAULT_QUERY_ENC)
								s[row][col] = new String(decrypt(SecureVaultUtility.hexDecode(s[row][col])));
						}
					}
				}
			}
			return s;
		} catch (SecureVaultException e) {
			throw e;
		} catch (Exception e) {
			throw new SecureVaultException("Error getting data from vault: "+e.getMessage(), e, SecureVaultErrors.DB_ERROR);
		}
	}

	public SecureVaultAttr getMyVaultAttr() {
		return new SecureVaultAttr(myVaultAttr);
	}

	/**
	 * The MAC is recomputed with the new timeouts and policy but the current failure fields, so
	 * the next open still verifies. _passwordPolicy must not be null, 0 timeouts are stored as 0,
	 * and this session's own timeouts and attributes are left unchanged.
	 */
	public boolean updateVaultParams(long _idleTout, long _pinTout, PasswordPolicy _passwordPolicy) throws SecureVaultException {
		if (isTimedOut() || !isOpen())
			return false;

		String sMAC = SecureVaultUtility.generateMAC((myVaultAttr.mVAULT_NAME+myVaultAttr.mVAULT_TYPE+
				myVaultAttr.mVAULT_ALGO+Boolean.toString(myVaultAttr.mVAULT_QUERY_ENC)+
				Long.toString(_idleTout)+Long.toString(_pinTout)+
				_passwordPolicy.getPolicyFlags()+Integer.toString(_passwordPolicy.getMaxLockCount())+
				Integer.toString(_passwordPolicy.getLockTimeOutinSecs())+
				myVaultAttr.mVAULT_LAST_PIN_FAIL+myVaultAttr.mVAULT_FAIL_PIN_COUNT));

		return SecureVaultDB.updateVaultParams(myVaultAttr.mVAULT_ID, Long.toString(_idleTout), Long.toString(_pinTout), _passwordPolicy, sMAC);
	}

	/**
	 * Derives the password key, decrypts the wrapped key into hex text and decodes it to raw key
	 * bytes. A wrong PIN usually fails at doFinal on padding, which leads to the failure path.
	 */
	private byte[] verifyGetSessionKey(SecureVaultAttr _vaultAttr, String _PIN, byte[] _salt, String _kdCrypto, String _sIV, SecureVaultUtility.Algos _algo) throws SecureVaultException
	{
		try {
			SecretKey _ks = SecureVaultUtility.generateAESKey(_PIN, _salt, ITER_COUNT, PWKEY_LEN);
			if (_PIN != null) _PIN = null;

			byte[] iv = SecureVaultUtility.hexDecode(_sIV);
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			Cipher decryptionCipher = Cipher.getInstance(KD_ENC_ALGO);
			decryptionCipher.init(Cipher.DECRYPT_MODE, _ks, ivspec);
			String hexKD = new String(decryptionCipher.doFinal(SecureVaultUtility.hexDecode(_kdCrypto)));

			return SecureVaultUtility.hexDecode(hexKD);
		} catch (Exception e) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				String sPINFailCount, sMAC;
				// Example: a count of "-1" becomes "1" and "2" becomes "3"; the MAC is rebuilt
				// with the new count and the current time as last failure, so the stored row stays
				// verifiable. Only the DB row changes, not _vaultAttr.
				if (_vaultAttr.mVAULT_FAIL_PIN_COUNT.equals("-1"))
					sPINFailCount = "1";
				else 
					sPINFailCount = Long.toString(Long.parseLong(_vaultAttr.mVAULT_FAIL_PIN_COUNT)+1);
				sMAC = SecureVaultUtility.generateMAC((_vaultAttr.mVAULT_NAME+_vaultAttr.mVAULT_TYPE+
						_vaultAttr.mVAULT_ALGO+Boolean.toString(_vaultAttr.mVAULT_QUERY_ENC)+_vaultAttr.mVAULT_IDLE_TOUT+_vaultAttr.mVAULT_PIN_TOUT+
						_vaultAttr.mVAULT_FLAGS+_vaultAttr.mVAULT_PIN_LOCK_COUNT+
						_vaultAttr.mVAULT_PIN_LOCK_TOUT_SECS+dateFormat.format(date)+sPINFailCount));			
				SecureVaultDB.updatePasswordFailure(_vaultAttr.mVAULT_NAME, sPINFailCount, dateFormat.format(date), sMAC);			
			} catch (SecureVaultException ex) {
				// If recording the failure fails, the same KEY_VERIFY_ERROR is still thrown,
				// carrying the original cause.
				throw new SecureVaultException("Key verification failed: "+e.getMessage(), e, SecureVaultErrors.KEY_VERIFY_ERROR);
			}
			throw new SecureVaultException("Key verification failed: "+e.getMessage(), e, SecureVaultErrors.KEY_VERIFY_ERROR);
		}
	}

	/**
	 * Makes a random data key of 16 bytes (AES128 and any unlisted algorithm) or 32 bytes,
	 * hex-encodes it and wraps it. With PKCS5 padding, 32 hex characters become 48 bytes of
	 * ciphertext and 64 become 80.
	 */
	private static byte[] generateKDCrypto(SecretKey _ks, byte[] _bIV, SecureVaultUtility.Algos _algo) throws SecureVaultException
	{
		byte[] KD;
		int len = 16;
		switch (_algo) {
		case AES128:
			len = 16;
			break;
		case AES256:
			len = 32;
			break;
		case SHA256:
			len = 32;
			break;
		default:
			break;
		}
		KD = SecureVaultUtility.hexEncode(SecureVaultUtility.generateSalt(len)).getBytes();
		try {
			Cipher encryptionCipher = Cipher.getInstance(KD_ENC_ALGO);
			IvParameterSpec ivspec = new IvParameterSpec(_bIV);
			encryptionCipher.init(Cipher.ENCRYPT_MODE, _ks, ivspec);
			return encryptionCipher.doFinal(KD);
		} catch (Exception e) {
			throw new SecureVaultException("Key generation failed: "+e.getMessage(), e, SecureVaultErrors.KEY_GEN_ERROR);
		}
	}

	/**
	 * AES128 and AES256 share one branch; the key size comes from the length of _kd. Any other
	 * algorithm returns false and leaves the ciphers as they were.
	 */
	private boolean initCiphersIVKey(byte[] _kd, byte[] _bIV, SecureVaultUtility.Algos _algo) throws SecureVaultException
	{
		try {
			boolean result = true;
			iv = new IvParameterSpec(_bIV);
			switch (_algo) {
			case AES128:
			case AES256:
				ec = Cipher.getInstance("AES/CBC/PKCS5Padding");
				dc = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ec.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_kd, "AES"), iv);
				dc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(_kd, "AES"), iv);
				break;
			default:
				result = false;
				break;
			}
			return result;
		} catch (Exception e) {
			throw new SecureVaultException("Key generation failed: "+e.getMessage(), e, SecureVaultErrors.KEY_GEN_ERROR);
		}

	}

	/**
	 * The cipher is checked before the timeout, so a closed vault reports VAULT_INIT_ERROR. Each
	 * doFinal resets the cipher to its initial IV, so equal inputs always give equal outputs;
	 * query matching depends on this.
	 */
	public byte[] encrypt(byte[] _inputData) throws SecureVaultException {
		if ((ec == null))
			throw new SecureVaultException("Vault not open/initialized", SecureVaultErrors.VAULT_INIT_ERROR);
		if (isTimedOut()) return null;

		try { return ec.doFinal(_inputData); }
		catch (Exception e) {
			throw new SecureVaultException("Encryption failed: "+e.getMessage(), e, SecureVaultErrors.ENCRYPTION_ERROR); 
		}
	}

	/**
	 * Wrong key or damaged data usually fails on padding and is reported as DECRYPTION_ERROR.
	 */
	public byte[] decrypt(byte[] _inputData) throws SecureVaultException {
		if ((dc == null))
			throw new SecureVaultException("Vault not open/initialized", SecureVaultErrors.VAULT_INIT_ERROR);
		if (isTimedOut()) return null;

		try { return dc.doFinal(_inputData); } catch (Exception e) {
			throw new SecureVaultException("Decryption failed: "+e.getMessage(), e, SecureVaultErrors.DECRYPTION_ERROR); 
		}
	}

	/**
	 * Encrypts the file and, if asked, records its integrity MAC. On any failure, including the
	 * MAC record step, the output file is deleted and errors from that delete are ignored.
	 */
	public SecureVaultErrors encryptFile(Context _ctx, String _inputfilename, String _extDirPathInput, String _outputfilename, String _extDirPathOutput, boolean _protectIntegrity) throws SecureVaultException {
		try {
			String fileMAC = encDecFile(true, _ctx, _inputfilename, _extDirPathInput, _outputfilename, _extDirPathOutput, null, null);
			if (_protectIntegrity)		//Update db
				addUpdateFileMAC(_outputfilename, _extDirPathOutput, fileMAC);
			return SecureVaultErrors.NONE;
		} catch (Exception e) {
			try {
				if (_extDirPathOutput != null) {
					File f = new File(_extDirPathOutput+File.separatorChar+_outputfilename);
					f.delete();
				} else
					_ctx.deleteFile(_outputfilename);
			} catch (Exception ex) {
			}
			throw new SecureVaultException("Encryption failed: "+e.getMessage(), e, SecureVaultErrors.ENCRYPTION_ERROR);
		}
	}

	/**
	 * The location key is dir+separator+name; with a null dir Java string concatenation gives
	 * "null" plus separator plus name, and decrypt and removal build the same string, so internal
	 * files match too. The record MAC covers a fresh salt, that location and the MAC of the
	 * ciphertext; an existing row is updated, otherwise a new row is inserted.
	 */
	private void addUpdateFileMAC(String _outputfilename, String _extDirPathOutput, String _fileMAC) throws SecureVaultException {
		try {
			String[][] data = null; 
			try {
				data = getDBData(VAULT_OBJLOC_COL, VAULT_OBJLOC_COL+" = ?", new String[] { _extDirPathOutput+File.separatorChar+_outputfilename } );
			} catch (SecureVaultException e) {
				SecureVaultErrors err = e.getErrorCode();
				if (err != SecureVaultErrors.NO_DATA_FOUND)
					throw e;
			}
			String salt = SecureVaultUtility.hexEncode(SecureVaultUtility.generateSalt(SALT_LEN));
			String sMAC = SecureVaultUtility.generateMAC(salt+_extDirPathOutput+File.separatorChar+_outputfilename+_fileMAC);

			//Add to file object table
			if ((data != null) && (data.length > 0)) {
				if (!updateDBData(new String[][] { {VAULT_OBJSALT_COL, salt}, {VAULT_OBJMAC_COL, sMAC} }, VAULT_OBJLOC_COL+" = ?", new String[] { _extDirPathOutput+File.separatorChar+_outputfilename } ))
					throw new SecureVaultException("Failed to update object data in vault", SecureVaultErrors.DB_ERROR);
			} else
				if (!putDBData(new String[][] { {VAULT_OBJLOC_COL, _extDirPathOutput+File.separatorChar+_outputfilename }, {VAULT_OBJSALT_COL, salt}, 
						{VAULT_OBJMAC_COL, sMAC} } ))
					throw new SecureVaultException("Failed to add object data in vault", SecureVaultErrors.DB_ERROR);
		} catch (SecureVaultException e) { throw e; }
	}
	
	/**
	 * Any error is swallowed and reported as false.
	 */
	public boolean removeFileEntry(String _filename, String _extDirPath) {
		boolean result = false;
		try {
			result = deleteDBData(VAULT_OBJLOC_COL+" = ?", new String[] { _extDirPath+File.separatorChar+_filename } );
		} catch (Exception e) {}
		return result;
	}

	/**
	 * The vault entry is removed only after the file itself is deleted; the result of removing the
	 * entry is not checked.
	 */
	public boolean delteFile(Context _ctx, String _filename, String _extDirPath) {
		boolean result = false;
		if (_extDirPath != null) {
			File f = new File(_extDirPath+File.separatorChar+_filename);
			if (!f.delete())
				return result;
		}
		else
			if (!_ctx.deleteFile(_filename)) return result;

		removeFileEntry(_filename, _extDirPath);		//Delete from db...

		return true;
	}


	/**
	 * With integrity checking, the record is read as LOC, SALT, MAC. Rows need at least 4 cells
	 * because index 0 comes before the three requested columns, so data[0][2] is the salt and
	 * data[0][3] the MAC; only the first row is used.
	 */
	public SecureVaultErrors decryptFile(Context _ctx, String _inputfilename, String _extDirPathInput, String _outputfilename, boolean _checkIntegrity) throws SecureVaultException {
		String[][] data = null;
		if (_checkIntegrity) {
			try {
				data = getDBData(VAULT_OBJLOC_COL+", "+VAULT_OBJSALT_COL+", "+VAULT_OBJMAC_COL, VAULT_OBJLOC_COL+" = ?", new String[] { _extDirPathInput+File.separatorChar+_inputfilename } );
				if ((data == null) || (data[0].length < 4))
					return SecureVaultErrors.OBJ_NOT_IN_VAULT;
			} catch (SecureVaultException e) {
				if (e.getErrorCode() == SecureVaultErrors.NO_DATA_FOUND)
					throw new SecureVaultException("Integrity protected object not found in SecureVault", SecureVaultErrors.OBJ_NOT_IN_VAULT);
				else
					throw e;
			}
		}

		// Output names that start with the external storage path are refused; decrypted output is
		// written only to app-private storage because no output directory is passed on.
		File externalStorage = Environment.getExternalStorageDirectory();
		String path = externalStorage.getAbsolutePath();
		//Reject output paths on external storage
		if(_outputfilename.startsWith(path))
			return SecureVaultErrors.INVALID_FILE_ERROR;
		else {
			//Only decrypt and write to application area and do not pass ExtDirPathOutput
			try {
				if (!_checkIntegrity)
					encDecFile(false, _ctx, _inputfilename, _extDirPathInput, _outputfilename, null, null, null);
				else
					encDecFile(false, _ctx, _inputfilename, _extDirPathInput, _outputfilename, null, data[0][2], data[0][3]);

				return SecureVaultErrors.NONE;
			} catch (Exception e) {
				throw new SecureVaultException(e.getMessage(), e, SecureVaultErrors.DECRYPTION_ERROR);
			}
		}
	}

	/**
	 * Copies the already encrypted bytes unchanged, with no cipher, so the MAC of those bytes
	 * equals what encryptFile records for ciphertext. The output is written and recorded before
	 * the input is deleted, so a failure earlier leaves the input in place.
	 */
	public boolean moveEncryptedFile(Context _ctx, String _inputfilename, String _extDirPathInput, String _outputfilename, String _extDirPathOutput, boolean _protectIntegrity) throws SecureVaultException {
		if (isTimedOut()) {
			throw new SecureVaultException("Vault timed out", SecureVaultErrors.VAULT_TOUT);
		}
		if ( (((_extDirPathInput != null) || (_extDirPathOutput != null)) 
				&& (!SecureVaultUtility.isExternalStorageAvailable() || SecureVaultUtility.isExternalStorageReadOnly())))
			throw new SecureVaultException("External storage error",SecureVaultErrors.EXTERNAL_STORAGE_ERROR);

		try {
			byte[] inputData = null;
			if (_extDirPathInput == null)
				inputData = SecureVaultUtility.readInternalStoragePrivate(_ctx, _inputfilename);
			else
				inputData = SecureVaultUtility.readExternalStoragePublic(_extDirPathInput, _inputfilename);					

			String fileMAC;
			if (_extDirPathOutput == null) {
				if (!SecureVaultUtility.writeInternalStoragePrivate(_ctx, _outputfilename, inputData))
					throw new SecureVaultException("Error writing output file", SecureVaultErrors.FILE_IO_ERROR);
				fileMAC = SecureVaultUtility.generateMAC(inputData);
			}			
			else {
				if (!SecureVaultUtility.writeToExternalStoragePublic(_extDirPathOutput, _outputfilename, inputData))
					throw new SecureVaultException("Error writing output file", SecureVaultErrors.FILE_IO_ERROR);
				fileMAC = SecureVaultUtility.generateMAC(inputData);
			}

			if (_protectIntegrity)		//Update db
				addUpdateFileMAC(_outputfilename, _extDirPathOutput, fileMAC);
			//Delete input file and remove from db...
			if (_extDirPathInput != null) {
				File f = new File(_extDirPathInput+File.separatorChar+_inputfilename);
				f.delete();
			}
			else
				_ctx.deleteFile(_inputfilename);
			removeFileEntry(_inputfilename, _extDirPathInput);		//Delete from db...
			return true;
		} catch (Exception e) {
			throw new SecureVaultException("Move file failed: "+e.getMessage(), e, SecureVaultErrors.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Reads the whole input into memory, runs it through one doFinal and writes the result. On
	 * encryption it returns the MAC of the ciphertext; on decryption it returns null.
	 */
	private String encDecFile(boolean isEncryption, Context _ctx, String _inputfilename, String _extDirPathInput, String _outputfilename, String _extDirPathOutput, String _salt, String _MAC) throws SecureVaultException {
		String retval = null;
		byte[] outputData = null;

		if ((isEncryption && (ec == null)) || (!isEncryption && (dc == null)))
			throw new SecureVaultException("Vault not open/initialized", SecureVaultErrors.VAULT_INIT_ERROR);
		if (isTimedOut()) {
			throw new SecureVaultException("Vault timed out", SecureVaultErrors.VAULT_TOUT);
		}
		if ( (((_extDirPathInput != null) || (_extDirPathOutput != null)) 
				&& (!SecureVaultUtility.isExternalStorageAvailable() || SecureVaultUtility.isExternalStorageReadOnly())))
			throw new SecureVaultException("External storage error",SecureVaultErrors.EXTERNAL_STORAGE_ERROR);

		try {
			byte[] inputData = null;

			if (_extDirPathInput == null)
				inputData = SecureVaultUtility.readInternalStoragePrivate(_ctx, _inputfilename);
			else
				inputData = SecureVaultUtility.readExternalStoragePublic(_extDirPathInput, _inputfilename);					

			//if isDecryption MAC data is not NULL, verify obj integrity first
			if (!isEncryption && (_salt != null) && (_MAC != null)) {
				// The stored MAC is rebuilt from salt, location and the MAC of the encrypted
				// input, and checked before decryption, so a swapped or altered file is rejected
				// without being decrypted.
				String sMAC = SecureVaultUtility.generateMAC(_salt+_extDirPathInput+File.separatorChar+_inputfilename+SecureVaultUtility.generateMAC(inputData));
				if (!sMAC.equals(_MAC))
					throw new SecureVaultException("Object integrity check failed", SecureVaultErrors.OBJ_INTEGRITY_ERROR);
			}

			if (isEncryption)
				outputData = ec.doFinal(inputData);
			else
				outputData = dc.doFinal(inputData);
			if (_extDirPathOutput == null) {
				if (!SecureVaultUtility.writeInternalStoragePrivate(_ctx, _outputfilename, outputData))
					throw new SecureVaultException("Error writing output file", SecureVaultErrors.FILE_IO_ERROR);
				if (isEncryption)
					retval = SecureVaultUtility.generateMAC(outputData);
			}			
			else {
				if (!SecureVaultUtility.writeToExternalStoragePublic(_extDirPathOutput, _outputfilename, outputData))
					throw new SecureVaultException("Error writing output file", SecureVaultErrors.FILE_IO_ERROR);
				if (isEncryption)
					retval = SecureVaultUtility.generateMAC(outputData);
			}
			return retval;
		} catch (Exception e) {
			if (isEncryption)
				throw new SecureVaultException("Encryption failed: "+e.getMessage(), e, SecureVaultErrors.ENCRYPTION_ERROR);
			else 
				throw new SecureVaultException("Decryption failed: "+e.getMessage(), e, SecureVaultErrors.DECRYPTION_ERROR);				
		}
	}
	/**
	 * Reports a timeout only by closing the vault and throwing; when it returns, the result is
	 * false and accessedTS is refreshed. Example: with idle 300, a gap of 300.9 s divides to 300
	 * and passes, while 301 s throws IDLE_TOUT. A negative gap from a clock set back also counts
	 * as a timeout.
	 */
	private boolean isTimedOut() throws SecureVaultException
	{
		if (accessedTS != null) {
			if (vaultIdleTout >= 0) {
				long elapsedTime = new Date().getTime() - accessedTS.getTime();
				if ((elapsedTime < 0) || ((elapsedTime/1000) > vaultIdleTout)) {
					closeVault();
					throw new SecureVaultException("IDLE TimeOut ("+elapsedTime+":"+vaultIdleTout+") - re-enter the PIN", SecureVaultErrors.IDLE_TOUT);
				}
			}
			if (vaultPINTout >= 0) {
				// PIN time is measured from openedTS in whole minutes: with 1440, 1441 minutes
				// throws PIN_TOUT.
				long elapsedTime = new Date().getTime() - openedTS.getTime();
				if ((elapsedTime < 0) || ((elapsedTime/(1000*60)) > vaultPINTout)) {
					closeVault();
					throw new SecureVaultException("PIN TimeOut ("+elapsedTime+":"+vaultPINTout+") - re-enter the PIN", SecureVaultErrors.PIN_TOUT);
				}
			}
		}
		accessedTS = new Date();
		return false;
	}

	/**
	 * True only while both ciphers are set; closeVault and failed opens leave them null.
	 */
	public boolean isOpen() { return ((ec != null) && (dc != null)); }
	/**
	 * Checks the new PIN against the policy, then verifies the old PIN and stores the data key
	 * wrapped under the new one; true means the DB update succeeded.
	 */
	public boolean changePIN(String _sUUID, String _oldPIN, String _newPIN, PasswordPolicy _passwordPolicy) throws SecureVaultException {
		byte[] bNewKDCrypto;
		if ( (_oldPIN == null) || (_newPIN == null) )
			throw new SecureVaultException("SecureVault password can not be null", SecureVaultErrors.NO_PIN);
		if (_passwordPolicy == null)
			_passwordPolicy = new PasswordPolicy(); //Generate default for policy...

		if (!_passwordPolicy.isPasswordCompliantWithPolicy(_newPIN))
			throw new SecureVaultException("SecureVault password does not meet minimum password strength requirements",
					SecureVaultErrors.NON_COMPLIANT_PIN);

		bNewKDCrypto = changePIN(_sUUID, _oldPIN, _newPIN, true);
		return (bNewKDCrypto != null);
	}
	/**
	 * Wraps the current data key under a backup PIN, using the same vaultName+UUID salt and vault
	 * IV, without changing the DB, and returns the hex result.
	 */
	public String backupKEY(String _sUUID, String _oldPIN, String _backupPIN, PasswordPolicy _passwordPolicy) throws SecureVaultException {
		byte[] bNewKDCrypto;
		if ( (_oldPIN == null) || (_backupPIN == null) )
			throw new SecureVaultException("SecureVault password can not be null", SecureVaultErrors.NO_PIN);
		if (_passwordPolicy == null)
			_passwordPolicy = new PasswordPolicy(); //Generate default for policy...

		if (!_passwordPolicy.isPasswordCompliantWithPolicy(_backupPIN))
			throw new SecureVaultException("SecureVault password does not meet minimum password strength requirements",
					SecureVaultErrors.NON_COMPLIANT_PIN);

		bNewKDCrypto = changePIN(_sUUID, _oldPIN, _backupPIN, false);
		return (bNewKDCrypto == null) ? null : SecureVaultUtility.hexEncode(bNewKDCrypto);
	}	
	
	/**
	 * Encrypts the hex-encoded data key (32 or 64 characters) with RSA/PKCS1 under the
	 * certificate's public key; the local ec hides the field. A wrong old PIN is recorded as a
	 * failure, and null arguments return null.
	 */
	public byte[] backupKEY(String _sUUID, String _oldPIN, byte[] _X509PublicKey) throws Exception {
		if (_oldPIN == null || _X509PublicKey == null) 
			return null;
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(_X509PublicKey));		//Get public key from X509 cert
		PublicKey pubKey = cert.getPublicKey();

		Cipher ec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		ec.init(Cipher.ENCRYPT_MODE, pubKey);
		byte[] kd  = verifyGetSessionKey(myVaultAttr, _oldPIN, (myVaultAttr.mVAULT_NAME+_sUUID).getBytes(), myVaultAttr.mVAULT_KD_CRYPTO, myVaultAttr.mVAULT_IV, DEFAULT_ALGO);  
		String sKD = SecureVaultUtility.hexEncode(kd);
		return (ec.doFinal(sKD.getBytes()));
	}	
	
	/**
	 * Loads the named vault's attributes directly, so it works without this instance being open.
	 * After the MAC check it unwraps the backup with the backup PIN, the hex-decoded salt and the
	 * given IV, then wraps the key again under the new PIN and stores it.
	 */
	public boolean restoreKey(String _vaultName, String _backupKeyCrypto, String _backupKeySalt, String _backupKeyIV, String _backupPIN,  
			String _sUUID, String _newPIN, PasswordPolicy _passwordPolicy) throws Exception {
		if ( (_backupPIN == null) || (_newPIN == null) )
			throw new SecureVaultException("SecureVault password can not be null", SecureVaultErrors.NO_PIN);
		if (_passwordPolicy == null)
			_passwordPolicy = new PasswordPolicy(); //Generate default for policy...

		if (!_passwordPolicy.isPasswordCompliantWithPolicy(_newPIN))
			throw new SecureVaultException("SecureVault password does not meet minimum password strength requirements",
					SecureVaultErrors.NON_COMPLIANT_PIN);

		SecureVaultAttr _vaultAttr =  SecureVaultDB.getVaultAttr(_vaultName);
		if (!SecureVaultUtility.verifyMAC((_vaultName+_vaultAttr.mVAULT_TYPE+
				_vaultAttr.mVAULT_ALGO+Boolean.toString(_vaultAttr.mVAULT_QUERY_ENC)+_vaultAttr.mVAULT_IDLE_TOUT+_vaultAttr.mVAULT_PIN_TOUT+
				_vaultAttr.mVAULT_FLAGS+_vaultAttr.mVAULT_PIN_LOCK_COUNT+
				_vaultAttr.mVAULT_PIN_LOCK_TOUT_SECS+_vaultAttr.mVAULT_LAST_PIN_FAIL+
				_vaultAttr.mVAULT_FAIL_PIN_COUNT), 
				_vaultAttr.mVAULT_MAC))
			throw new SecureVaultException("MAC verification failed", SecureVaultErrors.MAC_VERIFICATION_FAILED);

		byte[] kd  = verifyGetSessionKey(_vaultAttr, _backupPIN, SecureVaultUtility.hexDecode(_backupKeySalt), _backupKeyCrypto, _backupKeyIV, DEFAULT_ALGO);
		if (kd == null)
			throw new SecureVaultException("Key verification failed", SecureVaultErrors.KEY_VERIFY_ERROR);
		
		// This instance's ciphers are re-initialised only when the restored vault ID equals this
		// instance's own vault ID.
		return changePIN(_vaultAttr.mVAULT_ID, _vaultName, _vaultAttr.mVAULT_IV, SecureVaultUtility.Algos.valueOf(_vaultAttr.mVAULT_ALGO), kd, _sUUID, _newPIN, true) != null;
	}

	/**
	 * Verifies the old PIN against this vault's stored wrapped key, then passes the unwrapped key
	 * to the rewrap step below.
	 */
	private byte[] changePIN(String _sUUID, String _oldPIN, String _newPIN, boolean _updateDB) throws SecureVaultException {
		if ( (_oldPIN == null) || (_newPIN == null) )
			throw new SecureVaultException("SecureVault password can not be null", SecureVaultErrors.NO_PIN);

		byte[] kd  = verifyGetSessionKey(myVaultAttr, _oldPIN, (myVaultAttr.mVAULT_NAME+_sUUID).getBytes(), myVaultAttr.mVAULT_KD_CRYPTO, myVaultAttr.mVAULT_IV, DEFAULT_ALGO);  
		if (kd == null)
			throw new SecureVaultException("Key verification failed", SecureVaultErrors.KEY_VERIFY_ERROR);

		return changePIN(myVaultAttr.mVAULT_ID, myVaultAttr.mVAULT_NAME, myVaultAttr.mVAULT_IV, SecureVaultUtility.Algos.valueOf(myVaultAttr.mVAULT_ALGO), kd, _sUUID, _newPIN, _updateDB);
	}

	/**
	 * Only the wrapping changes: the data key stays the same, so stored data remains readable.
	 * KD_CRYPTO isn't part of the attribute MAC, so no new MAC is needed. A failed DB update
	 * returns null; without a DB update, the ciphers are set again from the same key and the
	 * wrapped bytes are returned.
	 */
	private byte[] changePIN(long _vaultID, String _vaultName, String _vaultIV, SecureVaultUtility.Algos _vaultAlgo, byte[] kd, String _sUUID, String _newPIN, boolean _updateDB) throws SecureVaultException {
		if (kd == null || _newPIN == null)
			throw new SecureVaultException("SecureVault password/key can not be null", SecureVaultErrors.NO_PIN);

		byte[] newKeyCrypto = null;
		try {
			SecretKey pwKS = SecureVaultUtility.generateAESKey(_newPIN, (_vaultName+_sUUID).getBytes(), ITER_COUNT, PWKEY_LEN);
			String sKD = SecureVaultUtility.hexEncode(kd);
			//Encrypt and store new KDCrypto
			Cipher encryptionCipher = Cipher.getInstance(KD_ENC_ALGO);
			IvParameterSpec ivspec = new IvParameterSpec(SecureVaultUtility.hexDecode(_vaultIV));
			encryptionCipher.init(Cipher.ENCRYPT_MODE, pwKS, ivspec);
			newKeyCrypto = encryptionCipher.doFinal(sKD.getBytes());
			if (_updateDB) {
				if (SecureVaultDB.updateVaultCrypto(_vaultID, SecureVaultUtility.hexEncode(newKeyCrypto))) {
					if (_vaultID == myVaultAttr.mVAULT_ID) {
						initCiphersIVKey(kd, SecureVaultUtility.hexDecode(_vaultIV), _vaultAlgo);		//Only if PIN is changed properly...
						myVaultAttr.mVAULT_KD_CRYPTO = SecureVaultUtility.hexEncode(newKeyCrypto);
					}
				} else
					newKeyCrypto = null;
			} else 
				initCiphersIVKey(kd, SecureVaultUtility.hexDecode(_vaultIV), _vaultAlgo);		//No DB change - must be PIN backup...
		} catch (Exception e) {
			throw new SecureVaultException("Key generation failed: "+e.getMessage(), e, SecureVaultErrors.KEY_GEN_ERROR);
		}
		return newKeyCrypto;
	}
}
