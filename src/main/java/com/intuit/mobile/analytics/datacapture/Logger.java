package com.intuit.mobile.analytics.datacapture;

import android.util.Log;

/*
 * Logging wrapper. Errors are always logged; all other logging
 * is only done after calling enableLogging().
 */
class Logger {
	
	/**
	 * Off by default. It gates d, i and w; e always logs.
	 */
	private static boolean m_logging = false;
	
	static public void enableLogging() {		
		m_logging = true;
	}
	
	static public void disableLogging() {		
		m_logging = false;
	}
	
	static public void e(String tag, String msg) {
		Log.e(tag, msg);
	}
		
	static public void d(String tag, String msg) {
		if(m_logging)
			Log.d(tag, msg);
	}
	
	static public void i(String tag, String msg) {
		if(m_logging)
			Log.i(tag, msg);
	}
	
	static public void w(String tag, String msg) {
		if(m_logging)
			Log.w(tag, msg);
	}
}
