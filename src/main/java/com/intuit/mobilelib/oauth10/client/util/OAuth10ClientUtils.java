/*
 * Builds and signs OAuth 1.0 requests with the net.oauth library, sends them over Apache
 * HttpClient, and parses form-encoded token responses. OAuthParams holds the oauth_* values.
 * getSignedOAuthMessage copies them, adds a timestamp, nonce and version, and signs with HMAC-SHA1
 * or RSA-SHA1 according to oauth_signature_method. getSignedQueryParams or
 * getSignedAuthorizationHeader then renders the signed parameters as a query string or an
 * Authorization header. doHttpRequest returns the body of a 200 response and turns any other
 * status into an OAuth10ClientException, and parseResponse or the OAuthParams string constructor
 * turns that body back into a map.
 */
package com.intuit.mobilelib.oauth10.client.util;

import android.content.Context;
import android.provider.Settings.Secure;

import com.intuit.mobilelib.oauth10.client.exception.OAuth10ClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class OAuth10ClientUtils {

	private static final String LOG_TAG = "OAuth10Client";
	
	
	/**
	 * True for null or ""; a string of spaces counts as not blank because only isEmpty is checked.
	 */
	public static boolean isStringBlank(String inputStr) {
		return (inputStr == null || inputStr.isEmpty());
	}

	/**
	 * Random UUID text, used as oauth_nonce so each signed message carries a fresh nonce.
	 */
	public static String generateRandomGUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Joins every message parameter, including oauth_signature once signed, as percent-encoded
	 * key=value pairs separated by '&', so {oauth_token=a b} becomes oauth_token=a%20b. Pair order
	 * is whatever order the map iterates in.
	 */
	public static String getQueryString(OAuthMessage message) throws IOException {
		Map<String, String> params = OAuth.newMap(message.getParameters());

		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 1) {
				sb.append("&");
			}
			sb.append(OAuth.percentEncode(entry.getKey()));
			sb.append("=");
			sb.append(OAuth.percentEncode(entry.getValue()));
		}

		return sb.toString();
	}
	
	/**
	 * Renders the parameters in the OAuth header form, e.g. OAuth oauth_token="a%20b",
	 * oauth_nonce="x". Every pair adds at least the three characters ="", so once one pair is
	 * written the buffer is longer than the prefix and each later pair gets a leading comma and
	 * space.
	 */
	public static Header getAuthorizationHeader(OAuthMessage message) throws IOException {
		Map<String, String> params = OAuth.newMap(message.getParameters());
		
		String prefix = "OAuth ";
		StringBuffer sb = new StringBuffer(prefix);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > prefix.length()) {
				sb.append(", ");
			}
			sb.append(OAuth.percentEncode(entry.getKey()));
			sb.append("=\"");
			sb.append(OAuth.percentEncode(entry.getValue()));
			sb.append("\"");
		}
		
		return new BasicHeader("Authorization", sb.toString());
	}

	/**
	 * Each call signs a new message with a new timestamp and nonce, so repeated calls with the
	 * same input return differing strings.
	 */
	public static String getSignedQueryParams(String method, String url, OAuthParams oauthParams, PrivateKey rsaPrivateKey) throws OAuthException, IOException, URISyntaxException {
		OAuthMessage message = getSignedOAuthMessage(method, url, oauthParams, rsaPrivateKey);

		return getQueryString(message);
	}

	public static Header getSignedAuthorizationHeader(String method, String url, OAuthParams oauthParams, PrivateKey rsaPrivateKey) throws OAuthException, IOException, URISyntaxException {
		OAuthMessage message = getSignedOAuthMessage(method, url, oauthParams, rsaPrivateKey);

		return getAuthorizationHeader(message);
	}

	/**
	 * rsaPrivateKey is read only when oauth_signature_method is RSA-SHA1. For any other method
	 * than HMAC-SHA1 or RSA-SHA1, including a missing one, the message comes back unsigned.
	 */
	public static OAuthMessage getSignedOAuthMessage(String method, String url, OAuthParams oauthParams, PrivateKey rsaPrivateKey) throws OAuthException, IOException, URISyntaxException {
		// Split the given oauth parameters map into separate consumer and token parameters
		// The secrets are removed from the parameters and only used for HMAC-SHA1 signing
		Map<String, String> paramsCopy = new HashMap<String, String>();
        // The copy is needed because getAll returns a read-only view, on which the remove calls
        // below would throw UnsupportedOperationException.
        paramsCopy.putAll(oauthParams.getAll());

		String consumerSecret = paramsCopy.remove("oauth_consumer_secret");
		String tokenSecret = paramsCopy.remove("oauth_token_secret");
		
		// These three are written after the copy, so values of the same names in oauthParams are
		// replaced.
		paramsCopy.put("oauth_timestamp", getCurrentTimeInSecondsAsString());
		paramsCopy.put("oauth_nonce", generateRandomGUID());
		paramsCopy.put("oauth_version", "1.0");

		Collection<Entry<String, String>> paramEntries = new ArrayList<Entry<String, String>>();
		for (Entry<String, String> entry : paramsCopy.entrySet()) {
			paramEntries.add(entry);
		}

		// The message is built from the secret-free entries, so neither secret is sent; the
		// secrets reach only the signer below.
		OAuthMessage message = new OAuthMessage(method, url, paramEntries);

		if ("HMAC-SHA1".equals(paramsCopy.get("oauth_signature_method"))) {
			signOAuthMessageHMAC(consumerSecret, tokenSecret, message);
		} else if ("RSA-SHA1".equals(paramsCopy.get("oauth_signature_method"))) {
			signOAuthMessageRSA(paramsCopy.get("oauth_consumer_key"), message, rsaPrivateKey);
		}

		return message;
	}

	/**
	 * net.oauth's RSA-SHA1 method reads the private key from the consumer property named
	 * RSA-SHA1.PrivateKey, and no secret is set. newMethod picks the implementation from the
	 * message's oauth_signature_method, and sign adds the result to the message as
	 * oauth_signature.
	 */
	public static void signOAuthMessageRSA(String consumerKey, OAuthMessage oAuthMessage, PrivateKey privateKey) throws OAuthException, IOException, URISyntaxException {
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, null, null);
		consumer.setProperty("RSA-SHA1.PrivateKey", privateKey);

		OAuthAccessor oauth_accessor = new OAuthAccessor(consumer);
		OAuthSignatureMethod oauth_signatureMethod = OAuthSignatureMethod.newMethod(oAuthMessage.getSignatureMethod(), oauth_accessor);

		// Sign the oauth message
		oauth_signatureMethod.sign(oAuthMessage);
	}

	/**
	 * The HMAC-SHA1 key is the consumer secret and the token secret joined by '&'. When
	 * tokenSecret is null, only the consumer-secret part of the key is filled.
	 */
	public static void signOAuthMessageHMAC(String consumerSecret, String tokenSecret, OAuthMessage oAuthMessage) throws OAuthException, IOException, URISyntaxException {
		OAuthConsumer consumer = new OAuthConsumer(null, null, consumerSecret, null);

		OAuthAccessor oauth_accessor = new OAuthAccessor(consumer);
		OAuthSignatureMethod oauth_signatureMethod = OAuthSignatureMethod.newMethod(oAuthMessage.getSignatureMethod(), oauth_accessor);

		// Token for signing - can be null
		if (tokenSecret != null) {
			oauth_signatureMethod.setTokenSecret(tokenSecret);
		}

		// Sign the oauth message
		oauth_signatureMethod.sign(oAuthMessage);
	}

	/**
	 * Integer division truncates, so 1999 ms gives 1 s; OAuth timestamps are whole seconds.
	 */
	public static long getCurrentTimeInSeconds() {
		return (System.currentTimeMillis() / 1000);
	}
	
	public static String getCurrentTimeInSecondsAsString() {
		return String.valueOf(getCurrentTimeInSeconds());
	}

    /**
     * Parses "a=1&b=x%20y" into {a=1, b=x y}, URL-decoding both keys and values as UTF-8; a
     * repeated key keeps its last value, a value runs to the end of its item, and an item without
     * a value maps to "".
     */
    public static Map<String, String> parseResponse(String responseStr) throws UnsupportedEncodingException {
	    Map<String, String> resultMap = new HashMap<String, String>();
	    // An empty string splits to one empty item and yields {""=""}, not an empty map; a null
	    // input throws NullPointerException.
	    String[] items = responseStr.split("&"); // keyValue pairs are separated by "&"
        for(String item:items) {
	        String[] keyValue = item.split("=", 2); // key and value are separated by the first "="
	        String key = URLDecoder.decode(keyValue[0], "utf-8");
	        String value = (keyValue.length > 1) ? URLDecoder.decode(keyValue[1], "utf-8") : "";
	        resultMap.put(key, value);
	    }
	    return resultMap;
	 }

	/**
	 * The body of a 200 response is returned as text decoded with the platform default charset.
	 * Any other status throws OAuth10ClientException without an error code, so getErrorCode()
	 * gives -1. The finally block shuts the connection manager down on both paths.
	 */
	public static String doHttpRequest(HttpUriRequest request) throws ClientProtocolException, IOException, OAuth10ClientException {

		// A new client is created for each request and shut down after it, so no connection or
		// cookie state carries over between calls.
		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();

			int statusCode = status.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				/* If status code is ok, read entity received from the request */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(byteArrayOutputStream);
				byteArrayOutputStream.close();

				return byteArrayOutputStream.toString();
			} else if (statusCode == 499) {
				/* Fail if status code is 499 assuming this is when the token expires */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(byteArrayOutputStream);
				byteArrayOutputStream.close();

				// Status 499 gets a fixed token-expired message instead of the reason phrase; the
				// body read above is not included.
				throw new OAuth10ClientException("Status code: 401; Message: Token expired");
			} else {
				/* Fail if status code is not OK */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(byteArrayOutputStream);
				byteArrayOutputStream.close();

				/* Return error based on specific status code */
				throw new OAuth10ClientException("Status code: "+statusCode+"; Message: "+status.getReasonPhrase());
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends a plain GET with no extra headers, so any OAuth signature must already be in uriStr,
	 * e.g. from getSignedQueryParams.
	 */
	public static String doHttpGetRequest(String uriStr) throws ClientProtocolException, IOException, OAuth10ClientException {
		HttpUriRequest request = new HttpGet(uriStr);

		return doHttpRequest(request);
	}

    /**
     * Returns ANDROID_ID, or the fixed text "emulator" when that setting is null. The vault passes
     * this value when creating and opening its store.
     */
    static String getDeviceId( Context ctx )
    {
    	String deviceId = Secure.getString( ctx.getApplicationContext().getContentResolver(),
                Secure.ANDROID_ID);

        if( deviceId == null )
            deviceId = "emulator";
        return deviceId;
    }
    
    
    /**
     * Class that wraps the OAuth parameters
     */
    public static class OAuthParams {
        /**
         * Public and mutable. getAll returns a read-only view of this same map, so later changes
         * made through the field show up in it.
         */
        public Map<String, String> mParams = new HashMap<String, String>();
        
        /**
         * Unlike parseResponse, this neither URL-decodes nor keeps empty values, and it splits on
         * every '='. For example, "a=b=c&d=" stores only a→b, since the value stops at the second
         * '=' and d has no value.
         */
        public OAuthParams(String responseBody) {
            if (responseBody == null || responseBody.isEmpty()) {
                return;
            }

            String [] responseValues = responseBody.split("&");
            for (String s : responseValues) {
                String[] nameValue = s.split("=");
                if (nameValue.length > 1) {
                    mParams.put(nameValue[0], nameValue[1]);
                }
            }
        }

        /**
         * Copies the entries, so later changes to params do not reach this object; null or empty
         * input leaves the map empty.
         */
        public OAuthParams(Map<String, String> params) {
            if (params == null || params.isEmpty()) {
                return;
            }
            
            mParams.putAll(params);
        }
        
        /**
         * Null arguments are left out of the map rather than stored, so the matching getter
         * returns null either way.
         */
        public OAuthParams(String signatureMethod, String consumerKey, String consumerSecret, String token, String tokenSecret) {
            if (signatureMethod != null) {
                mParams.put("oauth_signature_method", signatureMethod);
            }
            if (consumerKey != null) {
                mParams.put("oauth_consumer_key", consumerKey);
            }
            if (consumerSecret != null) {
                mParams.put("oauth_consumer_secret", consumerSecret);
            }
            if (token != null) {
                mParams.put("oauth_token", token);
            }
            if (tokenSecret != null) {
                mParams.put("oauth_token_secret", tokenSecret);
            }
        }

        /**
         * Leaves token and token secret unset, so HMAC signing uses the consumer secret alone.
         */
        public OAuthParams(String signatureMethod, String consumerKey, String consumerSecret) {
            this(signatureMethod, consumerKey, consumerSecret, null, null);
        }
        
        public String getSignatureMethod() {
            return mParams.get("oauth_signature_method");
        }
        
        public String getConsumerKey() {
            return mParams.get("oauth_consumer_key");
        }
        
        public String getConsumerSecret() {
            return mParams.get("oauth_consumer_secret");
        }
        
        public String getToken() {
            return mParams.get("oauth_token");
        }
        
        public String getTokenSecret() {
            return mParams.get("oauth_token_secret");
        }
        
        /**
         * The view rejects changes, which is why getSignedOAuthMessage copies it before removing
         * the secrets.
         */
        public Map<String, String> getAll() {
            return Collections.unmodifiableMap(mParams);
        }
    }
}
