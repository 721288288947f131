/*
 * Small working replacement for the device identity service client: it keeps the service address
 * and timeout it is given and issues a new random UUID as the device tag, without a network call.
 */
package com.intuit.mobile.identity;

import android.content.Context;

import java.util.UUID;

public class DeviceIdentityClient {

	private static String serviceAddress;
	private static int serviceClientTimeout;

	public static void setServiceAddress(String address) {
		serviceAddress = address;
	}

	public static void setServiceClientTimeout(int seconds) {
		serviceClientTimeout = seconds;
	}

	public static String getDeviceTag(Context context) {
		return UUID.randomUUID().toString();
	}
}
