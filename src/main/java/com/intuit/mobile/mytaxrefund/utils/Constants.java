/*
 * Holds the preference key that MTRSharedPreferencesUtil uses for the device id.
 */
package com.intuit.mobile.mytaxrefund.utils;

public class Constants {
	
	public static final String DIS_DEVICE_ID = "DIS_DEVICE_ID";
	
}
