/*
 * Holds process-wide application metadata (version, name, fingerprint ID and a map of visitor
 * properties) in one lazily created instance, with each accessor locked on that instance. toJSON
 * starts from the object SystemInfo returns and adds these fields, the ServerInfo JSON and the
 * visitor map nested under "properties". If any put throws, it returns null instead.
 */
package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class Application{
    private         static Application     INSTANCE = null;
    private         static final String    KEY_APPVERSION      = "app_version";
    private         static final String    KEY_APPNAME         = "app_name";
    private         static final String    KEY_APPID           = "app_id";
    private         static final String    KEY_SERVER      	   = "server";
    private         static final String    KEY_VISITORPROPS    = "properties";
    
    private         String                  m_appVersion = "1.0.0";
    private         String                  m_appName = "";
    private         String                  m_appFingerPrintID = "";
    /**
     * ConcurrentHashMap rejects null keys and values, so a null put into the map returned by
     * getProperties throws.
     */
    private         Map<String,String>      m_visitorMap = new ConcurrentHashMap<String,String>();
    
    private Application() {
    }

    
    /**
     * Locks on the class so that concurrent first calls still create only one instance.
     */
    public static Application getInstance() {
    	synchronized(Application.class) {
    		if (INSTANCE == null) {
    			INSTANCE = new Application();    		
    		}
    		return INSTANCE;
    	}
    }
    
    /**
     * Returns the live map, not a copy, so callers change it outside this lock.
     */
    public Map<String,String> getProperties() {
    	synchronized (this) {
    		return m_visitorMap;
    	}
    }
    public String getVersion() {
    	synchronized (this) {
    		return m_appVersion;
    	}
    }
    
    public Application setVersion(String appVersion) {
    	synchronized (this) {
    		m_appVersion = appVersion;
    		return this;
    	}
    }
    
    public String getName() {
    	synchronized (this) {
    		return m_appName;
    	}
    }
    
    public Application setName(String appName) {
    	synchronized (this) {
    		m_appName = appName;
    		return this;
    	}
    }
    
    public Application setFingerPrintID(String appID) {
    	synchronized (this) {
    		m_appFingerPrintID = appID;
    		return this;
    	}
    }
    
    public String getFingerPrintID() {
    	synchronized (this) {
    		return m_appFingerPrintID;
    	}
    }
    
    
    /**
     * Adds keys onto the object SystemInfo returns rather than a new one. putOpt skips a null
     * value, so after setName(null) the "app_name" key is simply absent.
     */
    JSONObject toJSON() {
    	synchronized (this) {
    		JSONObject json = SystemInfo.getInstance().toJSON();
    		JSONObject visitorProps = null;
    		try {
    			visitorProps = new JSONObject();
    			for (Map.Entry<String, String> entry : m_visitorMap.entrySet()) {
    				visitorProps.put(entry.getKey(), entry.getValue());
    			}
    			json.putOpt(KEY_APPVERSION, m_appVersion);
    			json.putOpt(KEY_APPNAME, m_appName);
    			json.putOpt(KEY_APPID, m_appFingerPrintID);
    			json.putOpt(KEY_SERVER, ServerInfo.getInstance().toJSON());
    			json.putOpt(KEY_VISITORPROPS, visitorProps);
    		} catch (JSONException ex) {
    			Log.e(getClass().getName(),ex.getMessage());
    			json = null;
    		}
    		return json;
    	}
    }
}
