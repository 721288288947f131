/*
 * Holds server settings for analytics events in one lazily created, process-wide instance and
 * turns them into a JSON object. The setters return the instance so calls can be chained, and
 * toJSON reads the current field values each time it is called.
 */
package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Server information for analytics events. 
 */
class ServerInfo {
	
	private enum Priority {
		LOW,
		NORMAL,
		HIGH
	};
	
	// Singleton pattern
	private static ServerInfo INSTANCE = null;
	
	// Fields
	private String m_redirect = "";
	private String m_xff = "";
	private Priority m_priority = Priority.NORMAL;
	private boolean m_test = false;
	
	// Constants
	private static String KEY_REDIRECT = "redirect";
	private static String KEY_XFF = "xff";
	private static String KEY_PRIORITY = "priority";
	private static String KEY_TEST = "test";
	
	private ServerInfo() {}
	
	/**
	 * The class lock makes concurrent first calls share one instance.
	 */
	public static ServerInfo getInstance() {	
		synchronized (ServerInfo.class) {
			if (INSTANCE == null) {
				INSTANCE = new ServerInfo();
			}	
			return INSTANCE;
		} 
	}
	
	public String getXff() {
		return m_xff;
	}
	
	public ServerInfo setXff(String ip) {
		m_xff = ip;
		return this;
	}
	
	public boolean getTest() {
		return m_test;
	}
	
	public ServerInfo setTest(boolean test) {
		m_test = test;
		return this;
	}
	
	// Convert the server info into a json object
	public JSONObject toJSON() {
		JSONObject si = new JSONObject();
		try {
			// putOpt leaves a key out when its value is null, so setXff(null) drops xff from the
			// output instead of failing.
			si.putOpt(KEY_REDIRECT, m_redirect);
			si.putOpt(KEY_XFF, m_xff);
			si.put(KEY_PRIORITY, m_priority);
			si.put(KEY_TEST, m_test);
		} catch (JSONException e) {
			Log.e(getClass().getName(), e.getMessage());
			// On a JSON error the caller gets null, not a partial object.
			si = null;
		}
		return si;
	}

}
