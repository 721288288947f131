package com.intuit.mobile.mytaxrefund.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for updating / saving user specific data into a shared preference
 *
 */
public class MTRSharedPreferencesUtil {
	/**
	 * The getter and setter both use this file name; changing it loses the stored id.
	 */
	private static final String SHARED_PREFS_FILE = "MyTaxRefundPrefs";
	
	/**
	 * This method will fetch saved DISDeviceUUID from shared preferences
	 * @param context
	 * @return a String containing saved DISDeviceUUID or null if not found in shared pref
	 */
	public static String getDISDeviceUUID(Context context) {
		// Only this app can read the file.
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		return settings.getString(Constants.DIS_DEVICE_ID, null);
	}
	
	/**
	 * This method will save deviceUUID to mytaxrefund shared preferences
	 * @param context
	 * @param deviceUUID - DIS device uuid
	 */
	public static void setDISDeviceUUID(Context context, String deviceUUID) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Constants.DIS_DEVICE_ID, deviceUUID);
		// commit writes synchronously and blocks until saved; its boolean result is not checked.
		editor.commit();
		
	}

}
