/*
 * Carries a numeric cause code alongside the usual message and cause, so callers of the vault and
 * HTTP helpers can branch on getErrorCode() instead of parsing text. Constructors that take no
 * code leave it at INVALID_ERROR_CODE, so -1 from getErrorCode() means the thrower gave no code.
 */
package com.intuit.mobilelib.oauth10.client.exception;

public class OAuth10ClientException extends Exception {
    /**
     * Value held by errorCode whenever the exception was built by one of the four constructors
     * that take no int.
     */
    public static final int INVALID_ERROR_CODE = -1;

    /**
     * Codes run contiguously from 1 to 19; the vault wrapper throws 7, 9, 10 and 11.
     */
    public static final int ERROR_FETCH_CREDENTIALS_FAILED = 1;
    public static final int ERROR_INVALID_EXPIRY = 2;
    public static final int ERROR_MISSING_CONSUMER_KEY = 3;
    public static final int ERROR_MISSING_CONSUMER_SECRET = 4;
    public static final int ERROR_MISSING_ACCESS_TOKEN = 5;
    public static final int ERROR_MISSING_ACCESS_TOKEN_SECRET = 6;
    public static final int ERROR_FAILED_TO_CREATE_SECRET_VAULT = 7;
    public static final int ERROR_SECRET_VAULT_NOT_OPENED = 8;
    public static final int ERROR_FAILED_TO_GET_VALUE_FROM_SECRET_VAULT = 9;
    public static final int ERROR_FAILED_TO_DELETE_VALUE_FROM_SECRET_VAULT = 10;
    public static final int ERROR_FAILED_TO_PUT_VALUE_INTO_SECRET_VAULT = 11;
    public static final int ERROR_INVALID_OAUTH_EXPIRY = 12;
    public static final int ERROR_INVALID_REALM_ID = 13;
    public static final int ERROR_FAILED_TO_SET_REALM = 14;
    public static final int ERROR_MISSING_APP_TOKEN = 15;
    public static final int ERROR_MISSING_CONSUMER_BASE_URL = 16;
    public static final int ERROR_MISSING_ACCESS_TOKEN_BASE_URL = 17;
    public static final int ERROR_MISSING_REALM_URL = 18;
    public static final int ERROR_MISSING_INITIALIZATION = 19;
    /**
     * Set only by constructors and never changed afterwards, since there is no setter.
     */
    private int errorCode = INVALID_ERROR_CODE;

    
    public int getErrorCode() {
        return errorCode;
    }

    public OAuth10ClientException() {
        super();
    }

    public OAuth10ClientException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public OAuth10ClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OAuth10ClientException(String detailMessage) {
        super(detailMessage);
    }

    public OAuth10ClientException(Throwable throwable) {
        super(throwable);
    }

    public OAuth10ClientException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public OAuth10ClientException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public OAuth10ClientException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }
}
