package com.intuit.mobilelib.oauth10.client;

import android.content.Context;

import com.intuit.mobilelib.oauth10.client.exception.OAuth10ClientException;
import com.intuit.mobilelib.oauth10.client.util.OAuth10ClientUtils;
import com.intuit.mobilelib.oauth10.client.util.OAuth10ClientVault;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;

import net.oauth.OAuthException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic client class that allows the user to interact with an oauth server 
 * to obtain data for the app.
 */
public class OAuth10Client {
	
	/** Log tag for this class. */
    private static final String LOG_TAG = "OAuth10Client"; //$NON-NLS-1$

    /**
     * A vault to store and retrieve secrets securely.
     */
    private OAuth10ClientVault secretVault;
    
    /** 
     * App token obtained after registering the consumer. 
     * This is the unique identifier of the app.  This token is 
     * used when composing the consumer key request url. 
     */
    private String appToken;
    
    /**
     * Url to use to fetch consumer key and consumer secret.  This url is 
     * constructed from the consumer base url and the app token.
     */
    private String consumerKeyUrl;

    /**
     * Url to use to fetch oauth_token and oauth_token_secret.
     */
    private String accessTokenUrl;
    
    /** 
     * Flag indicating whether to persist the oauth tokens between application runs.
     * NOTE: The tokens are stored securely in a vault. 
     */
    private boolean persistAuthToken;
    
    /** 
     * Realm id corresponding to the access token. 
     */
    private String realmId;
    
    /** Consumer key. */
    private String consumerKey;
    
    /** Consumer secret. */
    private String consumerSecret;
    
    /** Access token. */
    private String accessToken;
    
    /** Access token secret. */
    private String accessTokenSecret;

    /** Http header name for CONTENT TYPE. */
    private static final String HTTP_HEADER_NAME_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

    /** Http header name for X origin. */
    private static final String HTTP_HEADER_NAME_X_ORIG_IP = "intuit_originatingip"; //$NON-NLS-1$

    /** Header value for CONTENT TYPE to send json. */
    private static final String HTTP_HEADER_VALUE_APPLICATION_JSON = "application/json"; //$NON-NLS-1$
    
    /** Parameter name sent along with a btrt request to specify the token life. */
    private static final String OAUTH_BTRT_PARAM_NAME_EXPIRATION_SECONDS = "xoauth_expiration_seconds"; //$NON-NLS-1$

    /** Parameter name sent along with a btrt request to specify the user id. */
    private static final String OAUTH_BTRT_PARAM_NAME_USER_ID = "xoauth_login_name"; //$NON-NLS-1$

    /** Parameter name sent along with a btrt request to specify the password. */
    private static final String OAUTH_BTRT_PARAM_NAME_PASSWORD = "xoauth_password"; //$NON-NLS-1$
    
    /** Oauth client version. */
    private static final String OAUTH_VERSION_1_0 = "1.0"; //$NON-NLS-1$
    
    /** User name to login to the app. */
    private String loginUserName;
    
    /** Password to login to the app. */
    private String password;
    
    /** Minimum token expiry seconds. */
    private static final int MIN_TOKEN_EXPIRY_SECONDS = 60;

    /** Last oauth timestamp. */
    private int lastOAuthTimestamp;
    
    /** Oauth token expiry length. */
    private int oauthExpiryInSeconds;
    
	/**
	 * Creates a {@link OAuth10Client} object.
	 */
	private OAuth10Client() {
		// Every field starts at its default here, with persistAuthToken true until
		// initWithAppToken overrides it.
		reset();
	}

	/**
	 * Creates a {@link OAuth10Client} object.
	 * 
	 * @param context - the application context.
	 * @param secretsVaultName - name of the secrets vault.
	 * @param secretsVaultPin - pin for the vault.
	 * @param appToken - application token.
	 * @param consumerBaseUrl - url to get consumer key and consumer secret.
	 * 
	 * @param accessTokenBaseUrl - url to get access token and access token secret.
	 * @param persistToken - flag indicating whether to persist the token or not.
	 * 
	 * @throws OAuth10ClientException
	 */
	public OAuth10Client(Context context, String secretsVaultName, 
			String secretsVaultPin, String appToken, 
			String consumerBaseUrl, String accessTokenBaseUrl, 
			boolean persistToken) throws OAuth10ClientException {
		
		// Runs reset() first, so any field not set below stays null.
		this();
		
		// The arguments are validated before any vault is opened, so a blank app token or url
		// throws without touching storage.
		initWithAppToken(appToken, consumerBaseUrl, accessTokenBaseUrl, persistToken);
		
		secretVault = new OAuth10ClientVault();
		secretVault.initVault(context, secretsVaultName, secretsVaultPin);
		
		// If either consumer value is missing from the vault, hasConsumerCredentials() is false
		// and the pair is fetched from the server on the next login or fetchConsumerCredentials
		// call.
		consumerKey = secretVault.getValue("oauth_consumer_key");
		consumerSecret = secretVault.getValue("oauth_consumer_secret");
		
		if (persistAuthToken) {
			
			/* Initialize from secure local storage */
			accessToken = secretVault.getValue("oauth_token");
			accessTokenSecret = secretVault.getValue("oauth_token_secret");
			
			// Tokens are only usable as a pair. If just one was stored, logout() clears both in
			// memory and deletes both vault entries. That needs secretVault, which is why the
			// vault is created first.
			if ((accessToken == null) || (accessTokenSecret == null)) {
				logout();
			}
			
		}
	}
	
	/**
	 * Initializes the oauth parameters with the appToken.
	 * 
	 * @param appToken 
	 * @param consumerBaseUrl  
	 * @param accessTokenBaseUrl
	 * @param persistToken
	 * @throws OAuth10ClientException 
	 */
	private void initWithAppToken(String appToken, String consumerBaseUrl, 
			String accessTokenBaseUrl, boolean persistToken) throws OAuth10ClientException {

		if (OAuth10ClientUtils.isStringBlank(appToken)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_APP_TOKEN, "Error!  App token cannot be blank.");
		}
		
		if (OAuth10ClientUtils.isStringBlank(consumerBaseUrl)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_CONSUMER_BASE_URL, "Error!  Consumer base url cannot be blank.");
		}
		
		if (OAuth10ClientUtils.isStringBlank(accessTokenBaseUrl)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN_BASE_URL, "Error!  Access token base url cannot be blank.");
		}
		
		this.appToken = appToken;
		// Plain concatenation with no separator, so the base must end where the token belongs. For
		// example, a base ending in "/keys/" and token "abc" give ".../keys/abc".
		consumerKeyUrl = consumerBaseUrl + this.appToken;
		accessTokenUrl = accessTokenBaseUrl;
		
		/* 
		 * Store the persist flag.
		 */
		persistAuthToken = persistToken;
		
		lastOAuthTimestamp = -1;
		// Zero means no expiration parameter is sent with the login request.
		oauthExpiryInSeconds = 0;
		
	}
	
	/** 
	 * Initializes the state for this class object. 
	 */
	private void reset() {
		
		/*
		 * App parameters.
		 */
		appToken = null;
		consumerKeyUrl = null;
		accessTokenUrl = null;
		persistAuthToken = true;
		
		/* 
		 * Initialize the members in the class.
		 */
		consumerKey = null;
		consumerSecret = null;
		accessToken = null;
		accessTokenSecret = null;
		loginUserName = null;
		password = null;
		oauthExpiryInSeconds = 0;
		lastOAuthTimestamp = -1;
		realmId = null;
		secretVault = null;
	}
	
	/**
	 * Logs out the last user and also removes all
	 * the persisted access token related fields from local secure storage.
	 */
	public void logout() {
		
		loginUserName = null;
		password = null;
		
		accessToken = null;
		accessTokenSecret = null;
		lastOAuthTimestamp = -1;
		
		// Vault failures here are printed and swallowed, so logout() never throws and the
		// in-memory credentials are always cleared.
		if (persistAuthToken) {
			try {
				
				if (secretVault != null) {
					secretVault.deleteValue("oauth_token");
					secretVault.deleteValue("oauth_token_secret");
				} else {
					throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, 
							"Secret vault is null.  Was the oauth client initialized?");
				}
			} catch (OAuth10ClientException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the consumer key and consumer secret from the consumer key url
	 * or returns the stored information if fetch has already
	 * been performed.
	 * 
	 * @return uri parameter string with consumer key and consumer secret
	 * @throws OAuth10ClientException
	 */
	public String fetchConsumerCredentials() throws OAuth10ClientException {
		
		String result = null;
		
		// When credentials are already held, the result is rebuilt locally. For example, key "k1"
		// and secret "s1" give "oauth_consumer_key=k1&oauth_consumer_secret=s1". After a fetch,
		// the server's response body is returned as is.
		if (!hasConsumerCredentials()) {
			try {
				result = fetchConsumerCredentialsInternal();
			} catch (Throwable e) {
				e.printStackTrace();
				// Every failure is wrapped, including the missing key or secret errors raised by
				// the fetch.
				throw new OAuth10ClientException(e);
			}
		} else {
			result = String.format("%s=%s&%s=%s", "oauth_consumer_key", consumerKey,
									"oauth_consumer_secret", consumerSecret);
		}
		
		return result;
	}
	
	/**
	 * Calls the oauth btrt url using the oauth credentials,
	 * user name and password.
	 * 
	 * @param userid the user id for the app
	 * @param password the password for the app
	 * @param expiryInSeconds the number of seconds the token should be valid for
	 * @param persistUserId flag indicating whether userid needs to be stored locally
	 * @param optionalParams Other optional parameters to send with the
	 * initial request
	 * 
	 * @throws OAuth10ClientException
	 */
	public void login(String userid, String password, int expiryInSeconds, boolean persistUserId, 
			Map<String, String> optionalParams) throws OAuth10ClientException {
		
		// Zero is allowed and means the server default. Any other value below 60 is rejected,
		// including negatives. For example, 30 and -5 fail, while 0 and 60 pass.
		if ((expiryInSeconds != 0) && (expiryInSeconds < MIN_TOKEN_EXPIRY_SECONDS)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_INVALID_OAUTH_EXPIRY, 
					String.format("%s must be greater than or equal to %d.", OAUTH_BTRT_PARAM_NAME_EXPIRATION_SECONDS, MIN_TOKEN_EXPIRY_SECONDS));
		}
		
		/* Reset access credentials */
		logout();
		
		// The logout() call above has already dropped the previous token, so a login that fails
		// leaves the client logged out.
		oauthExpiryInSeconds = expiryInSeconds;
		loginUserName = userid;
		this.password = password;
		
		// Both branches need the vault: storing throws code 19 and clearUserId() throws code 19
		// when the vault is null.
		if (persistUserId) {
			
			if (secretVault != null) {
				secretVault.putNameValue(OAUTH_BTRT_PARAM_NAME_USER_ID, loginUserName);
			} else {
				throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, 
						"Secret vault is null.  Was the oauth client initialized?");
			}
		} else {
			clearUserId();
		}
		
		// The consumer credentials must exist before signing. Errors from this fetch propagate as
		// they are, without a second wrap.
		if (!hasConsumerCredentials()) {
			fetchConsumerCredentials();
		}
		
		try {
			// Any failure from the token request, including blank tokens, arrives wrapped in an
			// OAuth10ClientException.
			loginInternal(optionalParams);
		} catch (Throwable e) {
			throw new OAuth10ClientException(e);
		}
		
	}

	/**
	 * Returns the stored user id for the app.
	 * 
	 * @return the user id
	 * @throws OAuth10ClientException
	 */
	public String getUserId() throws OAuth10ClientException {
		
		if (secretVault == null) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, 
					"Secret vault is null.  Was the oauth client initialized?");
		}
		
		return secretVault.getValue(OAUTH_BTRT_PARAM_NAME_USER_ID);
	}

	/**
	 * Clears the user id from secure local storage.
	 * 
	 * @throws OAuth10ClientException
	 */
	public void clearUserId() throws OAuth10ClientException {
		
		if (secretVault == null) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, 
					"Secret vault is null.  Was the oauth client initialized?");
		}
		
		secretVault.deleteValue(OAUTH_BTRT_PARAM_NAME_USER_ID);
	}

	/**
	 * Adds the oauth header to the HttpUriRequest object.
	 * 
	 * @param request the request object to be authorized
	 * @return the authorization header that was added to the request
	 * @throws OAuth10ClientException 
	 */
	public Header authorizeRequest(HttpUriRequest request) throws OAuth10ClientException {
		
		// Only the access token pair is checked here. The consumer key and secret are passed on as
		// they are, even if null.
		if (OAuth10ClientUtils.isStringBlank(accessToken)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN, "Error!  Missing access token.");
		} else if (OAuth10ClientUtils.isStringBlank(accessTokenSecret)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN_SECRET, "Error!  Missing access token secret.");
		}			
		
		OAuth10ClientUtils.OAuthParams params = new OAuth10ClientUtils.OAuthParams(
				"HMAC-SHA1",
				consumerKey,
				consumerSecret,
				accessToken,
				accessTokenSecret);

		return authorizeRequestInternal(request, params);
		
	}
	
	/**
	 * Adds the oauth header to the HttpUriRequest object using the  
	 * consumer key and consumer secret.
	 * 
	 * @param request the request object to be authorized
	 * @return the authorization header that was added to the request
	 * @throws OAuth10ClientException
	 */
	public Header authorizeRequestWithConsumerKey(HttpUriRequest request) throws OAuth10ClientException {
	
		// Signs with consumer credentials only. No access token is required, so this works before
		// login.
		OAuth10ClientUtils.OAuthParams params = new OAuth10ClientUtils.OAuthParams(
				"HMAC-SHA1",
				consumerKey,
				consumerSecret);
		
		return authorizeRequestInternal(request, params);
	}

	
	/**
	 * Fetches the realms from the realm url.
	 * 
	 * @param realmUrl Fetches the realms associated with the SSO credentials
	 * @return the response string
	 * @throws OAuth10ClientException
	 */
	public String fetchRealms(String realmUrl) throws OAuth10ClientException {
		
		if (OAuth10ClientUtils.isStringBlank(realmUrl)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_REALM_URL, "Error!  Realm URL cannot be blank.");
		} else if (OAuth10ClientUtils.isStringBlank(accessToken)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN, "Error!  Missing access token.");
		} else if (OAuth10ClientUtils.isStringBlank(accessTokenSecret)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN_SECRET, "Error!  Missing access token secret.");
		}
		
		/*
		 * Initialize the response string and http get request.
		 */
		String responseStr = null;

		try {
			/*
			 * Create a new HTTP GET request. Add the oauth header.
			 */
			HttpGet getRequest = new HttpGet(realmUrl);
			// authorizeRequest() repeats the token checks above, so they cannot fail here unless
			// the token changes concurrently.
			authorizeRequest(getRequest);
			
			/*
			 * Execute the GET request and save response.
			 */
			responseStr = OAuth10ClientUtils.doHttpRequest(getRequest);
			
		} catch (ClientProtocolException cpe) {

			cpe.printStackTrace();
			throw new OAuth10ClientException(cpe);
			
		} catch (IOException ioe) {

			ioe.printStackTrace();
			throw new OAuth10ClientException(ioe);
			
		}
		
		return responseStr;
		
	}
	
	/**
	 * Sets the realm with the individual user credentials by obtaining
	 * a new access token from the oauth server.
	 * 
	 * @param realmId the realm id cloud app
	 * @param realmUrl the url to contact in order to connect to the realm - cloud app
	 * @param expiryInSeconds the number of seconds the token should be valid for
	 * 
	 * @throws OAuth10ClientException
	 */
	public void setRealm(String realmId, String realmUrl, int expiryInSeconds) throws OAuth10ClientException {
	
		/*
		 * Check whether a token has been installed.  We need a valid token to set a realm.
		 */
		if (OAuth10ClientUtils.isStringBlank(accessToken)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN, "Error!  Missing access token.");
		} else if (OAuth10ClientUtils.isStringBlank(accessTokenSecret)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN_SECRET, "Error!  Missing access token secret.");
		}
		
		// Same expiry rule as login(): 0, or at least 60.
		if ((expiryInSeconds != 0) && (expiryInSeconds < MIN_TOKEN_EXPIRY_SECONDS)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_INVALID_OAUTH_EXPIRY, 
					String.format("%s must be greater than or equal to %d.", OAUTH_BTRT_PARAM_NAME_EXPIRATION_SECONDS, MIN_TOKEN_EXPIRY_SECONDS));
		}
		
		if (OAuth10ClientUtils.isStringBlank(realmId)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_INVALID_REALM_ID, "Error!  Missing realm Id.  Realm id cannot be blank.");
		}
		
		// These are stored before the request is sent, so they keep the new values even if setting
		// the realm fails. The expiry is used by later logins.
		this.realmId = realmId;
		oauthExpiryInSeconds = expiryInSeconds;
		
		/*
		 * Create a new request to set the realm.  This is a PUT request.
		 */
		HttpPut putRequest = new HttpPut(realmUrl);
		
		/*
		 * Set the content type and the origin ip header.
		 */
		putRequest.addHeader(HTTP_HEADER_NAME_CONTENT_TYPE, HTTP_HEADER_VALUE_APPLICATION_JSON);
		// Sent with a fixed value on every realm request.
		putRequest.addHeader(HTTP_HEADER_NAME_X_ORIG_IP, "203.0.113.89");
		
		try {
			
			/* 
			 * Add the realm id in the payload json.
			 */
			StringEntity httpEntity = new StringEntity(String.format("{\"realmId\":\"%s\"}", this.realmId), "utf-8");
			putRequest.setEntity(httpEntity);
			
		} catch (UnsupportedEncodingException uee) {
			
			uee.printStackTrace();
			throw new OAuth10ClientException(uee);
			
		}
		
		/*
		 * Add the oauth header to the request.
		 */
		authorizeRequest(putRequest);
		
		try {
			
			/*
			 * Execute the request.
			 */
			String responseStr = OAuth10ClientUtils.doHttpRequest(putRequest);
			// Every failed parse path below clears this flag, and they all end in the single code
			// 14 error.
			boolean success = true;
			
			/*
			 * Parse the response.  The response string should contain the fields:  
			 * token - which is 
			 * the oauth_token, and secret which is the oauth_token_secret. 
			 */
			if (OAuth10ClientUtils.isStringBlank(responseStr)) {
				success = false;
			} else {
				
				JSONObject rootJsonObject = new JSONObject(responseStr);
				
				if (!rootJsonObject.has("token")) {
					success = false;
				} else {
					
					String token = rootJsonObject.getString("token");
					
					if (OAuth10ClientUtils.isStringBlank(token)) {
						success = false;
					} else if (!rootJsonObject.has("secret")) {
						success = false;
					} else {
						
						String tokenSecret = rootJsonObject.getString("secret");
						
						if (OAuth10ClientUtils.isStringBlank(tokenSecret)) {
							success = false;
						} else {
							accessToken = token;
							accessTokenSecret = tokenSecret;
							if (persistAuthToken) {
								// Unlike login, a missing vault here fails the whole call with
								// code 19, because persistAccessCredentials() is not guarded.
								/* Save the oauth tokens in the secret vault */
								persistAccessCredentials();
							}
						}
					}
				}
				
			}
			
			// An empty body, a missing or blank "token", and a missing or blank "secret" all end
			// here.
			if (!success) {
				throw new OAuth10ClientException(OAuth10ClientException.ERROR_FAILED_TO_SET_REALM, "Error!  Failed to set realm.");
			}
			
		} catch (JSONException je) {
			
			je.printStackTrace();
			throw new OAuth10ClientException(je);
			
		} catch (ClientProtocolException cpe) {
			
			cpe.printStackTrace();
			throw new OAuth10ClientException(cpe);
			
		} catch (IOException ioe) {
			
			ioe.printStackTrace();
			throw new OAuth10ClientException(ioe);
			
		}
	}

	/**
	 * Returns the consumer key.
	 * 
	 * @return consumer key
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * Returns the consumer secret.
	 * 
	 * @return consumer secret
	 */
	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * Returns the access token.
	 * 
	 * @return token
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Returns the token secret.
	 * 
	 * @return token secret
	 */
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}	
	
	/**
	 * Closes the secrets vault.
	 * 
	 * @param closeDB indicates whether to close the database backing the secrets vault
	 */
	public void closeSecretVault(boolean closeDB) {
		
		if (secretVault != null) {
			
			// The vault is closed before its database, and the field is nulled. After this,
			// getUserId(), clearUserId() and login with persistUserId throw code 19. A second call
			// does nothing.
			secretVault.closeVault();
			
			if (closeDB) {
				secretVault.closeVaultDB();
			}
			
			secretVault = null;
		}
		
	}

	/**
	 * Removes all secrets from the secrets vault.
	 * 
	 * @throws OAuth10ClientException
	 */
	public void clearSecretVault() throws OAuth10ClientException {
		
		if (secretVault != null) {
			// Only stored values are removed. Tokens and consumer credentials held in memory stay
			// usable until logout() or reset.
			secretVault.deleteAll();
		}
	}
	
	/**
	 * Checks whether the consumer credentials are available
	 * or not.
	 * 
	 * @return true if both the consumer key
	 * and consumer secret are set
	 */
	private boolean hasConsumerCredentials() {
		// Only null is tested, so empty strings count as present.
		return ((consumerKey != null) && (consumerSecret != null));
	}

	/**
	 * Fetches the consumer key and consumer secret from a url.
	 * 
	 * @return uri parameter string with consumer key and consumer secret
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private String fetchConsumerCredentialsInternal() throws ClientProtocolException,
			IOException, OAuth10ClientException {
		
		String responseStr = null;
		
		// Cleared first, so a failed fetch leaves hasConsumerCredentials() false and the next call
		// retries.
		consumerKey = null;
		consumerSecret = null;
	
		/*
		 * Create a GET request and fetch the consumer key and 
		 * consumer secret from the server.
		 */
		responseStr = OAuth10ClientUtils.doHttpGetRequest(consumerKeyUrl);
		
		/*
		 * Parse the response returned and get the consumer credentials.
		 */
		Map<String, String> responseMap = OAuth10ClientUtils.parseResponse(responseStr);
		
		consumerKey = responseMap.get("oauth_consumer_key");
		consumerSecret = responseMap.get("oauth_consumer_secret");
		
		// If only the key arrived, it stays in the field, but hasConsumerCredentials() still
		// reports false.
		if (consumerKey == null) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_CONSUMER_KEY, "Error!  Missing consumer key.");
		} else if (consumerSecret == null) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_CONSUMER_SECRET, "Error!  Missing consumer secret.");
		}

		/*
		 * Save the consumer credentials in the secret vault. 
		 */ 
		try {
			
			// Saving is best effort. Failures are printed and the fetched credentials remain
			// usable for this run.
			if (secretVault != null) {
				secretVault.putNameValue("oauth_consumer_key", consumerKey);
				secretVault.putNameValue("oauth_consumer_secret", consumerSecret);
			} else {
				throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, "Secret vault is null.  Was the oauth client initialized?");
			}
		} catch (OAuth10ClientException exc) {
			exc.printStackTrace();
		}
		
		return responseStr;
		
	}
	
	/**
	 * Calls the oauth btrt url using the oauth credentials,
	 * user name and password.
	 * 
	 * @param optionalParams Other optional parameters to send with the
	 * initial request

	 * @throws OAuthException 
	 * @throws IOException 
	 * @throws URISyntaxException 
	 * @throws OAuth10ClientException 
	 */
	private String loginInternal(Map<String, String> optionalParams) 
		throws OAuthException, IOException, URISyntaxException, OAuth10ClientException {

		/*
		 * Create the oauth parameters using the consumer credentials.
		 */
		OAuth10ClientUtils.OAuthParams params = new OAuth10ClientUtils.OAuthParams(
				"HMAC-SHA1",
				consumerKey,
				consumerSecret);

		params.mParams.put("oauth_version", OAUTH_VERSION_1_0);
		// A fresh nonce and timestamp on every login keep each signed request distinct.
		params.mParams.put("oauth_nonce", OAuth10ClientUtils.generateRandomGUID());
		params.mParams.put("oauth_timestamp",
				OAuth10ClientUtils.getCurrentTimeInSecondsAsString());

		/*
		 * Add the optional parameters.
		 */
		if ((loginUserName != null) && (password != null)) {
			/*
			 * Add the user credentials to the request if specified.  For an app,
			 * the user would have been authenticated during the main sign-in
			 * process, so the proxy for the user that is managing the app may also
			 * not explicitly have a user name and password.
			 */
			params.mParams.put(OAUTH_BTRT_PARAM_NAME_USER_ID, loginUserName);
			// The user name and password are sent with this one request and then dropped from the
			// object. A later call sends no user credentials unless login() supplies them again.
			params.mParams.put(OAUTH_BTRT_PARAM_NAME_PASSWORD, password);
			
			/*
			 * Explicitly clear the user password and user name from the class.
			 */
			loginUserName = null;
			password = null;
		}
		
		/*
		 * Add the optional parameter settings.
		 */
		if (optionalParams != null) {
			// These are added after the user credentials, so an entry with the same key replaces
			// them.
			params.mParams.putAll(optionalParams);
		}
		
		if (oauthExpiryInSeconds != 0) {
			// Added last, so it overrides any expiration value in optionalParams. For example,
			// 3600 is sent as "3600".
			params.mParams.put(OAUTH_BTRT_PARAM_NAME_EXPIRATION_SECONDS, "" + oauthExpiryInSeconds);
		}

		/*
		 * Get the signed oauth header.
		 */
		Header oauthHeader = OAuth10ClientUtils.getSignedAuthorizationHeader("GET", accessTokenUrl, params, null);
		
		/*
		 * Create the request.
		 */
		HttpGet getRequest = new HttpGet(accessTokenUrl);
		
		/*
		 * Attach the oauth header.
		 */
		getRequest.addHeader(oauthHeader);

		/*
		 * Execute the request.  This gets the oauth access tokens.
		 */
		String responseString = OAuth10ClientUtils.doHttpRequest(getRequest);

		/*
		 * Parse the response to obtain the oauth access tokens.
		 */
		Map<String, String> responseMap = OAuth10ClientUtils.parseResponse(responseString);
		
		/*
		 * Obtain the oauth_token and oauth_token_secret
		 * from the response.
		 */
		accessToken = responseMap.get("oauth_token");
		accessTokenSecret = responseMap.get("oauth_token_secret");

		if (OAuth10ClientUtils.isStringBlank(accessToken)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN, "Error!  Access token is blank.");
		} else if (OAuth10ClientUtils.isStringBlank(accessTokenSecret)) {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_ACCESS_TOKEN_SECRET, "Error!  Access token secret is blank.");
		}
		
		/*
		 * Store the oauth tokens in the secret vault.
		 */
		if (persistAuthToken) {
			try {
				// Persisting is best effort here. The tokens stay in memory and the login still
				// succeeds.
				persistAccessCredentials();
			} catch (OAuth10ClientException e) {
				e.printStackTrace();
			}
		}

		return responseString;
		
	}

	/**
	 * Adds the oauth header to the HttpUriRequest object.
	 * 
	 * @param request the request object to be authorized
	 * @return the authorization header that was added to the request
	 * @throws OAuth10ClientException 
	 */
	private Header authorizeRequestInternal(HttpUriRequest request, OAuth10ClientUtils.OAuthParams params)
			throws OAuth10ClientException {
		
		Header oauthHeader = null;
		String httpMethod;
		String urlStr;
		
		// A null request produces no header and no error, and the method returns null.
		if (request != null) {
			
			httpMethod = request.getMethod();
			urlStr = request.getURI().toString();
			
			try {
				oauthHeader = OAuth10ClientUtils.getSignedAuthorizationHeader(httpMethod, urlStr, params, null);
			} catch (Throwable exc) {
				exc.printStackTrace();
				throw new OAuth10ClientException(exc);
			}
			
			// setHeader replaces any existing header of the same name, so authorizing the same
			// request again does not add a second Authorization header.
			request.setHeader(oauthHeader);
			
		}
		
		return oauthHeader;
	}
	
	/**
	 * Saves the token and token secret in local secure storage.
	 * 
	 * @throws OAuth10ClientException 
	 */
	private void persistAccessCredentials() throws OAuth10ClientException {
		
		// A closed or absent vault makes this throw code 19. Callers decide whether that is fatal.
		if (secretVault != null) {
			/* Save the oauth tokens in the secret vault */
			secretVault.putNameValue("oauth_token", accessToken);
			secretVault.putNameValue("oauth_token_secret", accessTokenSecret);
		} else {
			throw new OAuth10ClientException(OAuth10ClientException.ERROR_MISSING_INITIALIZATION, "Secret vault is null.  Was the oauth client initialized?");
		}
		
	}
}
