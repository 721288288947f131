package com.intuit.security;

public class SecureVaultException extends Exception {

	private static final long serialVersionUID = 4810112706489374569L;

	public enum SecureVaultErrors {
		 NONE,
		 DB_ERROR,
		 PIN_VERIFY_ERROR,
		 KEY_VERIFY_ERROR,
		 KEY_GEN_ERROR,
		 VAULT_CREATION_FAILED,
		 NO_DATA_FOUND,
		 VAULT_INIT_ERROR,
		 ENCRYPTION_ERROR,
		 DECRYPTION_ERROR,
		 IDLE_TOUT,
		 PIN_TOUT,
		 VAULT_TOUT,
		 PIN_LOCKED,
		 MAC_VERIFICATION_FAILED,
		 DB_NOT_OPENED,
		 DB_ALREADY_OPEN,
		 NO_PIN,
		 NON_COMPLIANT_PIN,
		 INVALID_FILE_ERROR,
		 EXTERNAL_STORAGE_ERROR,
		 FILE_IO_ERROR,
		 OBJ_NOT_IN_VAULT,
		 OBJ_INTEGRITY_ERROR,
		 VAULT_ALREADY_EXISTS
	};
	
	private SecureVaultErrors error = SecureVaultErrors.NONE;
	

	/**
	 * constructs a new SecureVaultException with an error description string
	 */
	public SecureVaultException(final String msg, final SecureVaultErrors _error) {
		super(msg);
		this.error = _error;
	}

	/**
	 * constructs a new SecureVaultException with an error string and an another
	 * throwable type
	 */
	public SecureVaultException(final String msg, final Throwable t, final SecureVaultErrors _error) {
		super(msg, t);
		this.error = _error;
	}
	
	
	/**
	 * gets the error code associated with the exception
	 */
	public SecureVaultErrors getErrorCode(){
		return error;
	}

}
