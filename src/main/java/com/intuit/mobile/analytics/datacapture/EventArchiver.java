/*
 * Builds one storage envelope for an event (data version, application, session and event JSON) and
 * writes its text to DBEngine. Application and session state are read when run executes, not when
 * the archiver is built.
 */
package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/    class EventArchiver implements Runnable {
    private static final String KEY_DATAVERSION  = "data_version";
    private static final String KEY_APPLICATION  = "application";
    private static final String KEY_SESSION      = "session";
    private static final String KEY_EVENT        = "event";
    
        Event               m_event = null;
        
        DBEngine m_dbe = null;
        
        public EventArchiver(Event e, DBEngine db) {
            m_event = e;
            m_dbe = db;
        }
        
        @Override
        public void run() {
            JSONObject json = new JSONObject();
            // If a put throws, the remaining keys are skipped, but the partial envelope is still
            // stored.
            try {
                json.put(KEY_DATAVERSION,Config.getInstance().getDataVersion());
                json.put(KEY_APPLICATION,Application.getInstance().toJSON());
                json.put(KEY_SESSION,Session.getInstance().toJSON());
                json.put(KEY_EVENT,m_event.toJSON());
            } catch(JSONException ex) {
                Log.e(getClass().getName(),ex.getMessage());
            }
	        Logger.d(getClass().getName(), "Adding event to DB : " + json.toString());
            // The event's timestamp becomes the row's sort key and the latest-timestamp marker.
            m_dbe.addEvent(json.toString(), m_event.getTimeStamp());
        }
    }
