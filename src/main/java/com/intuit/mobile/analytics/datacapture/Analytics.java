package com.intuit.mobile.analytics.datacapture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/*package*/ class Analytics {
	
	private         static Analytics  INSTANCE           = null;
	private  static final int         ANALYTICS_DISABLED = -15;
	private  static final String      UNKNOWN = "unknown";
     
	private boolean m_enable;

	private EventProcessor m_eventProcessor;
	
	// Singleton
	private Analytics(Context context) {
		// Tracking starts enabled; stop() and start() flip this flag under the instance lock that
		// track() also holds, so track() never sees a half-applied change.
		m_enable = true;
		Config.getInstance();
		SystemInfo.getInstance();
		TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// set carrier info
		String carrier = mgr.getNetworkOperatorName();
		// A null or empty operator name, as with no SIM or no network, is stored as "unknown".
		if (carrier == null || carrier.length() == 0) { 
			carrier = UNKNOWN; 
		}
		SystemInfo.getInstance().setCarrier(carrier);
		// set app info
		String pName = context.getPackageName();
		PackageManager pm = context.getPackageManager();	
		// default app version to manifest
		String version;
		// Any failure to read the package info leaves the version as "unknown" instead of failing
		// construction.
		try {
			version = pm.getPackageInfo(pName, 0).versionName;
		} catch (Exception e) {
			version = UNKNOWN;
		}
		Application.getInstance().setVersion(version);
		// default app name to the application label
		String appName = UNKNOWN;
		try {
			appName = pm.getApplicationLabel(pm.getApplicationInfo(pName, PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {			    			
		}
		// These package manager values replace any name or version set before the first
		// initialize().
		Application.getInstance().setName(appName);
		// Application name and version are set before dispatch starts below.
		Session.getInstance(); // start session
		m_eventProcessor = EventProcessor.getInstance(context);
		m_eventProcessor.startDispatch();
	}
	
	/**
	 * Get the Analytics instance
	 * 
	 * @return Returns Analytics instance
	 */
	public static Analytics getInstance(Context context) {
		// The class lock makes construction happen once; later calls ignore their context
		// argument.
		synchronized(Analytics.class) {
			if (INSTANCE == null) {
				INSTANCE = new Analytics(context);
			}
			
			return INSTANCE;
		}
	}
    
	/**
	 * Store event
	 * 
	 * @return Result of sending the event, or ANALYTICS_DISABLED when tracking is stopped
	 */
    public int track(final Event event) {
    	int returnCode;
    	// The enabled check and timestamping share the lock, so a disabled call leaves the event
    	// untouched and returns -15.
    	synchronized (this) {
    	    if (m_enable) {
    		    // Set timestamp
    		    event.setTimeStamp(System.currentTimeMillis());
    		    returnCode = m_eventProcessor.send(event);
    		} else {
    			returnCode = ANALYTICS_DISABLED;
    		}	
    	}
    	return returnCode;
    }
    
    /**
     * Flush all pending events.
     */
    public void flush() {
    	// Runs whether or not tracking is enabled.
    	m_eventProcessor.flush();
    }
    
    /**
     * Stop pushing events
     */
    public void stop() {
    	synchronized (this) {
    		m_enable = false;//false if we want to stop processing any events
    		m_eventProcessor.stopDispatch();
    	}		
    }
    
    /**
     * Start pushing events
     */
    public void start() {
    	synchronized (this) {
    		m_enable = true;
    		m_eventProcessor.startDispatch();
    	}		
    }
}
