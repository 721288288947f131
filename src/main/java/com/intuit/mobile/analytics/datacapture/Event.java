/*
 * Represents one named analytics event: a map of string properties and a millisecond timestamp,
 * built only through the newInstance factories. toJSON nests the properties and adds the name, the
 * timestamp and SystemInfo's current network type. It returns null if any put throws.
 */
package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class Event {
    private         static final String           KEY_EVENTNAME    = "event_name";
    private         static final String           KEY_TIMESTAMP    = "timestamp";	
    private         static final String           KEY_NETWORKTYPE  = "network_type";
    private         static final String           KEY_EVENTPROPS   = "properties";
   
    /**
     * Package-private, unlike the other fields.
     */
    String            m_eventName = "";
    private     Map<String,String>  m_eventMap = new HashMap<String, String>();
    /**
     * Stays 0 until setTimeStamp; Analytics.track sets it just before sending.
     */
    private     long                m_timeStamp = 0;
    
    private  Event(String name) {
    	m_eventName = name;
    }
    
    private  Event(String name, Map<String,String> events) {
    	m_eventName = name;
    	// Keeps the caller's map by reference, so later changes to that map show up in this event.
    	m_eventMap = events;
    }
    
    public  static Event newInstance(String name){
    	return new Event(name);
    }
    
    public  static Event newInstance(String name, Map<String,String> events){
    	return new Event(name,events);
    }
    
    public long getTimeStamp() {
    	return m_timeStamp;
    }
    
    public void setTimeStamp(long ts) {
    	m_timeStamp = ts;
    }
    
    public String getName() {
    	return m_eventName;
    }
    
    public void setName(String eventName) {
    	m_eventName = eventName;
    }
    
    public Map<String,String> getProperties() {
    	return m_eventMap;
    }
    
    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
    	JSONObject eventProps = null;
    	try {
    		eventProps = new JSONObject();
    		for (Map.Entry<String, String> entry : m_eventMap.entrySet()) {
    			eventProps.put(entry.getKey(), entry.getValue());
    		}
    		json.put(KEY_EVENTNAME, m_eventName);
    		json.put(KEY_TIMESTAMP, m_timeStamp);
    		// The network type is read at serialization time, not at capture time, and is omitted
    		// when null.
    		json.putOpt(KEY_NETWORKTYPE, SystemInfo.getInstance().getNetworkType());
    		json.putOpt(KEY_EVENTPROPS, eventProps);
    	} catch (JSONException ex) {
    		Log.e(getClass().getName(),ex.getMessage());
    		json = null;
    	}
    	return json;
    }
}
