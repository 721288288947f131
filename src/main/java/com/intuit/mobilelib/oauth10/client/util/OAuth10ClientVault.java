/*
 * Wraps a named, PIN-protected store from com.intuit.security as a name/value map for OAuth
 * values. initVault must run first: it records the name, PIN and device id, opens the database,
 * creates the store if absent and opens it. Each later read or write reuses the open store,
 * otherwise fetches it from SecureVaultList, otherwise reopens it with the recorded values. Any
 * SecureVaultException is reported as an OAuth10ClientException.
 */
package com.intuit.mobilelib.oauth10.client.util;

import android.content.Context;

import com.intuit.mobilelib.oauth10.client.exception.OAuth10ClientException;
import com.intuit.security.PasswordPolicy;
import com.intuit.security.SecureVault;
import com.intuit.security.SecureVaultDB;
import com.intuit.security.SecureVaultException;
import com.intuit.security.SecureVaultException.SecureVaultErrors;
import com.intuit.security.SecureVaultList;
import com.intuit.security.SecureVaultUtility.Algos;

public class OAuth10ClientVault {
	
    private SecureVault vault;
    private String vaultName;
    private String pin;
    private String deviceId;
    
    public OAuth10ClientVault() {
    	
    }
    
    /**
     * A NO_DATA_FOUND answer from isVaultExisting is what triggers creation; any other answer goes
     * straight to openVault. Failures in either step throw code 7.
     */
    public void initVault(Context context, String vaultName, String pin) throws OAuth10ClientException {
    	this.vaultName = vaultName;
    	this.pin = pin;
    	
    	deviceId = OAuth10ClientUtils.getDeviceId(context);
    	
        SecureVaultDB.openDB(context);
    	try {
    		SecureVaultErrors err = SecureVaultDB.isVaultExisting(vaultName);

    		if (SecureVaultErrors.NO_DATA_FOUND == err) {
    			PasswordPolicy passwordPolicy = new PasswordPolicy();
    			passwordPolicy.setDefaultMobilePasswordPolicy();

    			SecureVault.createNameValueVault(vaultName, pin, Algos.AES128, -1L, -1L, deviceId, passwordPolicy, false);
    		}

    		vault = SecureVaultList.openVault(vaultName, pin, deviceId);
    		
    	} catch (SecureVaultException e) {
    		e.printStackTrace();
    		
    		throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_CREATE_SECRET_VAULT, "Error!  Failed to create secret vault.", e);
    	}
    }
    
    public void putNameValue(String name, String value) throws OAuth10ClientException {
    	try {
			if (!isVaultAvailable()) {
				// Looks for an already opened instance before opening again with the PIN recorded
				// by initVault.
				vault = SecureVaultList.getVaultFromList(vaultName);

				if (!isVaultAvailable()) {
					vault = SecureVaultList.openVault(vaultName, pin, deviceId);
				}
			}

			// The vault keeps every row put under a name and getValue reads the first, so the old
			// value goes before the new one is stored.
			vault.deleteNameValue(name);
			vault.putNameValue(name, value);
		} catch (SecureVaultException e) {
			e.printStackTrace();
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_PUT_VALUE_INTO_SECRET_VAULT, "Error!  Failed to put value into the vault.  Name: "+name, e);
		}
    }

    public String getValue(String name) throws OAuth10ClientException {
    	String value = null;
		try {
			if (!isVaultAvailable()) {
				vault = SecureVaultList.getVaultFromList(vaultName);

				if (!isVaultAvailable()) {
					vault = SecureVaultList.openVault(vaultName, pin, deviceId);
				}
			}

			// Column 2 of the first matching row is returned; an empty or null result leaves value
			// null.
			String[][] values = vault.getAllNameValuePairs( name );
			if (values != null && values.length != 0)
			 	value = values[0][2];
		} catch (SecureVaultException e) {
			// NO_DATA_FOUND means the name is absent and is not treated as an error: the method
			// returns null, as it does for an empty result.
			if (e.getErrorCode() != SecureVaultErrors.NO_DATA_FOUND) {
				e.printStackTrace();
				throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_GET_VALUE_FROM_SECRET_VAULT, "Error!  Failed to get value from the vault.  Name: "+name, e);
			}
		}

		return value;
    }

    public void deleteValue(String name) throws OAuth10ClientException {    	
    	try {
			if (!isVaultAvailable()) {
				vault = SecureVaultList.getVaultFromList(vaultName);

				if (!isVaultAvailable()) {
					vault = SecureVaultList.openVault(vaultName, pin, deviceId);
				}
			}

			vault.deleteNameValue(name);
		} catch (SecureVaultException e) {
			e.printStackTrace();
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_DELETE_VALUE_FROM_SECRET_VAULT, "Error!  Failed to delete value from the vault.  Name: "+name, e);
		}
    }

    public void deleteAll() throws OAuth10ClientException {
    	try {
			if (!isVaultAvailable()) {
				vault = SecureVaultList.getVaultFromList(vaultName);

				if (!isVaultAvailable()) {
					vault = SecureVaultList.openVault(vaultName, pin, deviceId);
				}
			}

			vault.deleteAll();
		} catch (SecureVaultException e) {
			e.printStackTrace();
			// Unlike the other methods, this exception carries only the code, with no message or
			// cause.
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_DELETE_VALUE_FROM_SECRET_VAULT);
		}
    }
    
    /**
     * Closes only this store. closeVaultDB closes the database opened by initVault, and the two
     * are called separately.
     */
    public void closeVault() {
    	SecureVaultList.closeVault(vaultName);
    }
    
    public void closeVaultDB() {
        SecureVaultDB.closeDB();
    }
	
	/**
	 * Calls closeVault on garbage collection; the database is not closed here.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeVault();
		
		super.finalize();
	}

	/**
	 * An instance that exists but is closed counts as unavailable and triggers the
	 * lookup-or-reopen path.
	 */
	private boolean isVaultAvailable() {
		return (vault != null && vault.isOpen());
	}
}
