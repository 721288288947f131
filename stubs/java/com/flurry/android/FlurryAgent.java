/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (an ad and analytics service, not rebuilt
 * here): each call the app makes is written to android.util.Log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void setUseHttps(boolean useHttps) {
		Log.i(TAG, "setUseHttps: " + useHttps);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession: " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId: " + userId);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent: " + eventId);
	}
}
