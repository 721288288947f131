/*
 * Holds device and environment details for analytics events in one lazily created instance, seeded
 * from Build and the default Locale when that instance is made. EventProcessor.validate rejects an
 * event when the device ID, device, OS, OS version, locale, platform, build model or build ID is
 * blank after trimming. EventProcessor.send also refreshes the network type before each event.
 * toJSON copies the fields into a JSON object under fixed keys.
 */
package com.intuit.mobile.analytics.datacapture;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * System information for analytics events
 */
class SystemInfo {
	
	// Singleton pattern
	private static SystemInfo INSTANCE = null;
	
	// Fields
	private String m_deviceFingerPrintID = "android_id";
	
	/**
	 * Build values are read once, at creation; m_os takes Build.PRODUCT rather than a release
	 * string.
	 */
	private String m_device = Build.DEVICE;
	private String m_os = Build.PRODUCT;
	private String m_osVersion = Build.VERSION.RELEASE;
	private String m_platform = "Android";
	/**
	 * Captured at creation, so a later change of the default locale shows only after setLocale.
	 */
	private String m_locale = Locale.getDefault().toString();
	private String m_buildModel = Build.MODEL;
	private String m_buildID = Build.ID;
	/**
	 * Empty until setCarrier is called; validate does not check it, so events can still be sent
	 * with no carrier.
	 */
	private String m_carrier =""; 
	/**
	 * EventProcessor.send writes this on every event and stores "Unknown" for codes missing from
	 * its table.
	 */
	private String m_networkType = "";
	
	// Constants
	private static final String KEY_DEVICEID = "device_id";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_OS = "os";
	private static final String KEY_VERSION = "os_version";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_BUILDMODEL = "build_model";
	private static final String KEY_BUILDID = "build_id";
	private static final String KEY_CARRIER = "carrier";
	
	private SystemInfo() {}
	
	/**
	 * The class lock makes concurrent first calls share one instance.
	 */
	public static SystemInfo getInstance() {	
		synchronized (SystemInfo.class) {
			if (INSTANCE == null) {
				INSTANCE = new SystemInfo();
			}	
			return INSTANCE;
		} 
	}
	
	public String getPlatform() {
		return m_platform;
	}
	
	/**
	 * Each setter returns this so calls chain, as in getInstance().setCarrier(c).setLocale(l).
	 */
	public SystemInfo setPlatform(String platform) {
		m_platform = platform;
		return this;
	}
	
	public String getLocale() {
		return m_locale;
	}
	
	public SystemInfo setLocale(String locale) {
		this.m_locale = locale;
		return this;
	}
	
	public String getBuildModel() {
		return m_buildModel;
	}
	
	public SystemInfo setBuildModel(String buildModel) {
		this.m_buildModel = buildModel;
		return this;
	}
	
	public String getBuildID() {
		return m_buildID;
	}
	
	public SystemInfo setBuildID(String buildID) {
		this.m_buildID = buildID;
		return this;
	}
	
	public SystemInfo setCarrier(String carrier) {
		m_carrier = carrier;
		return this;
	}
		
	public String getCarrier() {
		return m_carrier;
	}
	
	public SystemInfo setOS(String os) {
		m_os = os;
		return this;
	}
	
	public String getOS() {
		return m_os;
	}
	
	public SystemInfo setOSVersion(String version) {
		m_osVersion = version;
		return this;
	}
	
	public String getOSVersion() {
		return m_osVersion;
	}
	
	public SystemInfo setDevice(String device) {
		m_device = device;
		return this;
	}
	
	public String getDevice() {
		return m_device;
	}
		
	public SystemInfo setNetworkType(String type) {
		m_networkType = type;
		return this;
	}
	
	public String getNetworkType() {
		return m_networkType;
	}
	
	public SystemInfo setDeviceFingerPrintID(String deviceID) {
		m_deviceFingerPrintID = deviceID;
		return this;
	}
	
	public String getDeviceFingerPrintID() {
		return m_deviceFingerPrintID;
	}	
	
	// Convert the system info into a json object
	public JSONObject toJSON() {
		JSONObject si = new JSONObject();
		try {
			// putOpt leaves a key out when its value is null, so a field set to null, or a null
			// Build value, is dropped instead of failing.
			si.putOpt(KEY_DEVICEID, m_deviceFingerPrintID);
			si.putOpt(KEY_DEVICE, m_device);
			si.putOpt(KEY_OS, m_os);
			si.putOpt(KEY_VERSION, m_osVersion);
			si.putOpt(KEY_PLATFORM, m_platform);
			si.putOpt(KEY_LOCALE, m_locale);			
			si.putOpt(KEY_BUILDMODEL, m_buildModel);
			si.putOpt(KEY_BUILDID, m_buildID);
			si.putOpt(KEY_CARRIER, m_carrier);			
		} catch (JSONException e) {
			Log.e(getClass().getName(), e.getMessage());
			// On a JSON error the caller gets null instead of a partial object.
			si = null;
		}
		return si;
	}   
}
