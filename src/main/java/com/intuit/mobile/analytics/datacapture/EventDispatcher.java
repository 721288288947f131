package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;

/*
 * Logic to retrieve cached events from the DB engine and dispatch
 * them to the tracking server. 
 */
class EventDispatcher implements Runnable {
	
	// Reference to the database engine
	DBEngine m_dbe;
	
	/**
	 * Holds the engine whose events this run reads and removes. A new dispatcher is built for
	 * every dispatch job.
	 */
	public EventDispatcher(DBEngine dbe) {
		m_dbe = dbe;
	}
	
	/**
	 * Reads the stream to its end byte by byte and decodes it with the platform default charset. A
	 * read error ends the loop, and the bytes read before it are returned.
	 */
	public static String readInputStreamAsString(InputStream in) {
		BufferedInputStream bin = new BufferedInputStream(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			int result = bin.read();
			while (result != -1) {	
				bos.write(result);
				result = bin.read();
			}			
		} catch (IOException e) {}
		
		return bos.toString();
	}

	@Override
	public void run() {
		// If session duration is not zero, and last event was written
		// before the current session expired then we need to expire the session
		// and clear it from the database			
		long lts = m_dbe.queryLatestTimestamp();
		Session session = Session.getInstance();		
		// Expiry is in milliseconds. With a duration of 1800000 and a latest event 2000000 ms old,
		// the session ends here. A duration or timestamp of 0 skips the check.
		if (session.getDuration() > 0 && lts > 0) {
			long ts = System.currentTimeMillis() - lts;
			if (ts > session.getDuration()) {				
				m_dbe.removeTimestamp();
				session.endNow();
			}
		}
		
		// Query all cached events from our local database into a json array
		JSONArray events = new JSONArray();
		// The returned id is the bound later passed to removeEvents. Only a 200 or 400 reply
		// removes stored events; other codes and IOExceptions leave them for the next run.
		int id = m_dbe.queryEvents(events);
		Logger.d(getClass().getName(), events.length() + " events ready to be dispatched");
		
		// Attempt to send all the events to the tracking server
		if (events.length() != 0) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost (Config.getInstance().getTrackingServer());
	
			Logger.i(getClass().getName(), "HTTP(S) post (" + Config.getInstance().getTrackingServer() + ") : " + events.toString());
		
			try {
				StringEntity se = new StringEntity(events.toString(), "UTF-8");  
				se.setContentType(new BasicHeader("Content-Type", "application/json"));  			
				httppost.setEntity(se); 
			
				HttpResponse response = httpclient.execute(httppost);
				// A bad request will never succeed, so those events are dropped as well
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK  || response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
					Logger.i(getClass().getName(), "Removing events from db with id less than : " + id);
					m_dbe.removeEvents(id);
				} else {
					Logger.i(getClass().getName(), "Server error. Retrying...");
				}
		
			} catch (IOException e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
}
