/*
 * Keeps the single session's visit properties, its duration and an optional Handler that is told
 * when the session ends. EventDispatcher compares the duration with the age of the latest stored
 * event and calls endNow when that age is larger. toJSON nests the visit properties under one key.
 */
package com.intuit.mobile.analytics.datacapture;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class maintains session related information and visit properties.
 */
class Session {
	
	// Singleton pattern
	private static Session INSTANCE = null;
	
	/**
	 * A concurrent map lets other threads add properties while toJSON iterates, without a
	 * ConcurrentModificationException.
	 */
	private Map<String, String> m_visitMap;
	/**
	 * Milliseconds, since the dispatcher compares it with currentTimeMillis differences; zero
	 * turns expiry off. With 1800000 and a last event 2000000 ms old, the session ends.
	 */
	private int m_sessionDuration;
	private Handler m_sessionHandler;
	
	private static final String KEY_VISITPROPS = "properties";
	
	private Session() {
		m_visitMap = new ConcurrentHashMap<String, String>();
		m_sessionDuration = 0;
		m_sessionHandler = null;
	}
	
	public static Session getInstance() {	
		synchronized (Session.class) {
			if (INSTANCE == null) {
				INSTANCE = new Session();
			}	
			return INSTANCE;
		} 
	}	
	public Handler getHandler() {
		return m_sessionHandler;
	}
	
	public void setHandler(Handler sessionHandler) {		
		m_sessionHandler = sessionHandler;
	}
	
	public int getDuration() {
		return m_sessionDuration;
	}
	
	public void setDuration(int sessionDuration) {
		m_sessionDuration = sessionDuration;
	}
	
	/**
	 * Returns the live map, so callers' writes change what toJSON later emits.
	 */
	public Map<String, String> getProperties() {
		synchronized (this) {
			return m_visitMap;
		}			
	}
	
	// Notify the session handler that the session has ended
	public void endNow() {
		// With no handler set, nothing hears that the session ended; the message carries this
		// Session as its obj.
		if(m_sessionHandler!=null) {
			Message msg = new Message();
			msg.obj = this;
			m_sessionHandler.sendMessage(msg);
		}
	}
	
	JSONObject toJSON() {	
		synchronized (this) {
			JSONObject s = new JSONObject();
			try {
				JSONObject vp = new JSONObject();
				Iterator<Entry<String, String>> i = m_visitMap.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> entry  = i.next();
					vp.put(entry.getKey(), entry.getValue());
				}		
				s.putOpt(KEY_VISITPROPS, vp);
			} catch (JSONException e) {
				Log.e(getClass().getName(), e.getMessage());
				// On a JSON error the caller gets null, not a partial object.
				s = null;
			}
			return s;
		}
	}
}
