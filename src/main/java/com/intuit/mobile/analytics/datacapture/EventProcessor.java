package com.intuit.mobile.analytics.datacapture;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Logic to asynchronously store events into our local
 * database. Below we start a timer for async uploading of
 * events at the send interval; events are also uploaded
 * right away when the upload limit is reached.
 */

class EventProcessor {

	// Singleton pattern
	private static EventProcessor INSTANCE = null;

	// Queue based executor. By limiting number of threads to 1, we
	// ensure that incoming events are processed sequentially
	private ThreadPoolExecutor m_executor;
	
	// Timer
	private Timer m_timer = null;
	
	// Reference to the database engine
	DBEngine m_dbe;
	Context m_context;
	
	private SparseArray<String> networkTypes = new SparseArray<String>();
	
	private EventProcessor(Context ctx) {
		// One worker and an unbounded queue run archive and dispatch tasks one at a time in
		// submission order, so a dispatch sees every event submitted before it.
		m_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		m_context = ctx;
		m_dbe = DBEngine.getInstance(ctx);		
		
		networkTypes.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "unknown");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_GPRS, "gprs");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_EDGE, "edge");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_UMTS, "umts");       
        networkTypes.put(TelephonyManager.NETWORK_TYPE_HSDPA, "hsdpa");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_HSUPA, "hsupa");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_HSPA, "hspa");       
        networkTypes.put(TelephonyManager.NETWORK_TYPE_CDMA, "cdma");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "evdo_0");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "evdo_a");
        networkTypes.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * ctx.
	 */
	public static EventProcessor getInstance(Context ctx) {	
		synchronized (EventProcessor.class) {
			if (INSTANCE == null) {
				INSTANCE = new EventProcessor(ctx);
			}	
			return INSTANCE;
		}
	}
	
	// Remove events that are stale
	public EventProcessor cleanUp() {
		// Purge events older than the expire time
		long ts = System.currentTimeMillis()-Config.getInstance().getExpireAfter();
		// The cutoff is in milliseconds. With an expire time of 86400000, events stored more than
		// a day before now are purged.
		Logger.i(getClass().getName(), "Cleaning events older than : " + ts);
		m_dbe.removeEvents(ts);
		return this;
	}
		
	// Start timer operations, removes stale events and starts a send timer. After that it
	// schedules the dispatch job. Calling this multiple times has no further effect.	
	public void startDispatch() {		
		// The null timer is the only guard, so repeat calls do nothing until stopDispatch. The
		// first dispatch is queued at once, then after each send interval.
		if (m_timer == null) {			
			cleanUp();			
			m_timer = new Timer();
			m_timer.schedule(new ProcessEvents(), 0, Config.getInstance().getSendInterval());	
		}
	}
	
	//Stop the timer
	public void stopDispatch() {
		if (m_timer != null) {
			// A cancelled Timer cannot be rescheduled, so it is dropped and startDispatch builds a
			// new one.
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	// Flush the events immediately from our database to the tracking server.
	public void flush() {
		// This is queued behind pending archive tasks, so events given to send earlier are stored
		// before the upload reads them.
		m_executor.submit(new EventDispatcher(m_dbe));
	}
	
	// Validate properties of our event objects
	public int validate(Event e) {
		// Checks run in order and the first failure's code, from -1 to -15, is returned; 0 means
		// valid. Whitespace-only values count as empty.
		if (Application.getInstance().getFingerPrintID().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad Application ID");
			return -1;
		}	
		if (Application.getInstance().getName().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad Application name");
			return -2;
		}	
		if (Application.getInstance().getVersion().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad Application version");
			return -3;
		}	
		
		if (e.getName().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad event name");
			return -4;
		}
		
		// PageView is matched ignoring case and needs a non-blank page_name, which must be a
		// String or the cast throws.
		if (e.getName().equalsIgnoreCase("PageView")) {
			if (!e.getProperties().containsKey("page_name")) {
    			Log.e(getClass().getName(), "Missing page_name property");
    			return -5;
    		}
    		
    		if (((String) e.getProperties().get("page_name")).trim().length() == 0) {
    			Log.e(getClass().getName(), "Bad page_name property value");
    			return -6;
    		}
		}
		
		if (SystemInfo.getInstance().getDeviceFingerPrintID().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad Device ID");
			return -7;
		}	
		
		if (SystemInfo.getInstance().getDevice().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad Device name");
			return -8;
		}	
		
		if (SystemInfo.getInstance().getOS().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad device OS");
			return -9;
		}	
		
		if (SystemInfo.getInstance().getOSVersion().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad OS version");
			return -10;
		}	
		
		if (SystemInfo.getInstance().getLocale().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad locale");
			return -11;
		}	
		
		if (SystemInfo.getInstance().getPlatform().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad platform");
			return -12;
		}
		
		if (Config.getInstance().getDataVersion().length() == 0) {
			Log.e(getClass().getName(), "Bad data version");
			return -13;
		}			
		
		if (SystemInfo.getInstance().getBuildModel().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad build model");
			return -14;
		}
		
		if (SystemInfo.getInstance().getBuildID().trim().length() == 0) {
			Log.e(getClass().getName(), "Bad build ID");
			return -15;
		}
		
		return 0;
	}
	
	// Asynchronously archive the event and upload it as well if the 
	// number of events has reached the upload limit   
	public int send(Event e) {
		Logger.i(getClass().getName(), "Event: " + e.toJSON());
		
		// Get network type
		TelephonyManager mgr = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
		int nt = mgr.getNetworkType();
		if (networkTypes.indexOfKey(nt) >= 0)
			SystemInfo.getInstance().setNetworkType(networkTypes.get(nt));
		else
			SystemInfo.getInstance().setNetworkType("Unknown");			
		
		// 0. Validate the event
		int ret = validate(e);
		// Storing is asynchronous, so the count may not include this event yet. With a limit of 20
		// and 19 stored, this send may not trigger an upload.
		if (ret == 0) {		
			// 1. Store the event			
			m_executor.submit(new EventArchiver(e, m_dbe));
						
			// 2. Check if we need to flush events
			if (m_dbe.queryNumberOfEvents() >= Config.getInstance().getUploadLimit()) {
				// If we have more events than our batch size, then send right away only if our queue is empty
				if (m_executor.getQueue().isEmpty()) {
					// A dispatcher is only submitted when no task is waiting, so bursts of sends
					// don't queue several of them. A skipped upload waits for a later send or the
					// timer.
					m_executor.submit(new EventDispatcher(m_dbe));
				}			
			}
		} 
		
		// 0 only means the event was queued for storage, not that it was stored or sent.
		return ret;
	}

	// Task called by the send timer 
	private class ProcessEvents extends TimerTask {
		@Override
        public void run() {
			Logger.d(getClass().getName(), "Dispatch job submited to executor");
            m_executor.submit(new EventDispatcher(m_dbe));
        }
    }

}
