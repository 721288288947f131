package com.intuit.mobile.analytics.datacapture;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * DataCapture provides a set of static methods for dynamically capturing  both
 * page loads and usage events. <br>
 * 
 */
public final class DataCapture {

	/**
	 * Null until initialize(); the track, enableTracking and disableTracking calls dereference it,
	 * so calling them first throws NullPointerException.
	 */
	private static Analytics analytics = null;

	/**
     * Provides a hook to initialize DataCapture. This needs to be called before any event is tracked.
     * 
     * @param context Application context
     */
	public static void initialize(Context context) {
		// Only the first context is used; later calls return the same instance.
		analytics = Analytics.getInstance(context);
	}

    /**
     * Method to set your applications GUID.
     * 
     * @param appID  GUID string for this application
     */
	public static void setAppID(String appID) {
		// Stored on the Application singleton; it is sent as "app_id".
		Application.getInstance().setFingerPrintID(appID);
	}
	
    /**
     * Adds an event for a page view.
     * 
     * @param name The name of the event.
     * 
     */
	public static void trackPageView(String name) {
		// The name is stored under "page_name" in the event properties.
		HashMap<String, String> events = new HashMap<String, String>();
		events.put("page_name", name);
		trackEvent("PageView", events);
	}
	
   /**
     * Adds an event for a login.
     * 
     * @param userID The login id of the user.
     * 
     */
	public static void trackLogin(String userID) {
		// user_id becomes a session property, sent with every later event, not only this login,
		// and it replaces any earlier user id.
		Session.getInstance().getProperties().put("user_id", userID);
		trackEvent("Login");
	}
	
   /**
    * Adds an event for a register event.
     * 
     * @param userID The id of the newly registered user.
     * 
     */
	public static void trackRegister(String userID) {
		// As with login, this replaces any earlier user id and stays on later events.
		Session.getInstance().getProperties().put("user_id", userID);
		trackEvent("Register");

	}

   /**
    * Add an event for a Error.
     * 
     * @param errorDescription Description of the error.
     * 
     */
	public static void trackError(String errorDescription) {
		HashMap<String, String> events = new HashMap<String, String>();
		events.put("error_description", errorDescription);
		trackEvent("Error", events);
	}

   /**
    * Add an event for a Crash.
     * 
     * @param errorDescription Description of the crash.
     * 
     */
	public static void trackCrash(String errorDescription) {
		HashMap<String, String> events = new HashMap<String, String>();
		events.put("error_description", errorDescription);
		trackEvent("Crash", events);
	}

   /**
    * Add an event for an Install event.
     * 
     */
	public static void trackInstall() {
		trackEvent("Install");
	}

   /**
    * Add an event for an Upgrade event.
     * 
     */
	public static void trackUpgrade() {
		trackEvent("Upgrade");
	}

   /**
    * Add an event for Launch event.
    * 
    */
	public static void trackLaunch() {
		trackEvent("Launch");
	}
	
    /**
     * Adds an event for a page view including additional properties associated with the event
     * 
     * @param name The name of the event.
     * @param properties Additional event properties
     * 
     */
	public static void trackPageView(String name, Map<String,String> properties) {
		// A supplied map is changed in place: "page_name" is added or overwritten, and the event
		// keeps that same map, so later caller changes can reach what is stored.
		Map<String, String> events = (properties == null) ? new HashMap<String, String>() : properties;
		events.put("page_name", name);
		trackEvent("PageView", events);
	}
	
   /**
     * Adds an event for a login including additional properties associated with the login
     * 
     * @param userID The login id of the user.
     * @param properties Additional event properties
     * 
     */
	public static void trackLogin(String userID, Map<String,String> properties) {
		Session.getInstance().getProperties().put("user_id", userID);
		// A null map is replaced by an empty one in trackEvent.
		trackEvent("Login", properties);
	}
	
   /**
    * Adds an event for a register event including additional properties associated with the event
     * 
     * @param userID The id of the newly registered user.
     * @param properties Additional event properties
     * 
     */
	public static void trackRegister(String userID, Map<String,String> properties) {
		Session.getInstance().getProperties().put("user_id", userID);
		trackEvent("Register", properties);
	}

   /**
    * Add an event for a Error including additional properties associated with the event
     * 
     * @param errorDesc Description of the error.
     * @param properties Additional event properties
     * 
     */
	public static void trackError(String errorDesc, Map<String,String> properties) {
		// A supplied map is changed in place and kept by the event; an existing
		// "error_description" is overwritten.
		Map<String,String> events = (properties == null) ? new HashMap<String,String>() : properties;
		events.put("error_description", errorDesc);
		trackEvent("Error", events);
	}

   /**
    * Add an event for a crash including additional properties associated with the event
     * 
     * @param errorDesc Description of the crash.
     * @param properties Additional event properties
     * 
     */
	public static void trackCrash(String errorDesc, Map<String,String> properties) {
		// Same in-place use of the caller's map as trackError.
		Map<String,String> events = (properties == null) ? new HashMap<String,String>() : properties;
		events.put("error_description", errorDesc);
		trackEvent("Crash", events);
	}

   /**
    * Add an event for an Install event including additional properties associated with the event
     * 
     * @param properties Additional event properties
     * 
     */
	public static void trackInstall(Map<String,String> properties) {
		trackEvent("Install", properties);
	}

    /**
     * Add an event for an Upgrade event including additional properties associated with the event.
     * 
     * @param properties Additional event properties
     * 
     */
	public static void trackUpgrade(Map<String,String> properties) {
		trackEvent("Upgrade", properties);
	}

   /**
	* Add an event for Launch event including additional properties associated with the event
     * 
     * @param properties Additional event properties
     * 
     */
	public static void trackLaunch(Map<String,String> properties) {
		trackEvent("Launch", properties);
	}
	
    /**
     * Adds a generic event. If the event requires additional properties use trackEvent(String, Map)
     * 
     * @param eventName The name of the event.
     * 
     */
	public static void trackEvent(String eventName) {
		// The event gets its own empty property map.
		Event event = Event.newInstance(eventName);
		analytics.track(event);
	}

   /**
    * Adds a generic event with additional properties
     * 
     * @param eventName The name of the event.
     * @param properties Additional event properties
     * 
     */
	public static void trackEvent(String eventName, Map<String,String> properties) {
		// A null map becomes an empty one, so the stored JSON always has a "properties" object.
		Event event = Event.newInstance(eventName, (properties==null)?new HashMap<String,String>(): properties);
		analytics.track(event);
	}
	
    /**
     * Adds a session property to the event stream.
     * Session properties are those that are included with every event submitted.
     * 
     * @param key String key of the property
     * @param value String value of the property
     * 
     */
	public static void setSessionProperty(String key, String value) {
		// Session properties go with every event; putting an existing key replaces its value.
		Session.getInstance().getProperties().put(key, value);
	}

   /**
    * Removes a session property from the event stream
     * 
     * @param key String key of the property to remove
     * 
     */
	public static void clearSessionProperty(String key) {
		Session.getInstance().getProperties().remove(key);
	}
		
    /**
     * Removes all session properties from the event stream
     * 
     */
	public static void clearAllSessionProperties() {
		Session.getInstance().getProperties().clear();
	}
	
    /**
     * Set the device ID for tracking data.
     * 
     * @param deviceID String of device ID
     * 
     */
	public static void setDeviceID(String deviceID) {
		SystemInfo.getInstance().setDeviceFingerPrintID(deviceID);
	}
	
    /**
     * Set the tracking server to which events will be sent.
     * 
     * @param server URL of tracking server
     * 
     */
	public static void setServerURL(String server) {
		// The URL is taken as given, without a check.
		Config.getInstance().setTrackingServer(server);
	}
	
    /**
     * Enables publishing log statements in LogCat 
     * 
     */
	public static void enableLogging() {
		Logger.enableLogging();	
	}
	
    /**
     * Disable publishing log statements in LogCat 
     * 
     */
	public static void disableLogging() {
		Logger.disableLogging();
	}
	
    /**
     * Enable all data capture.
     * 
     */
	public static void enableTracking() {
		// Re-enables track() and restarts dispatch; initialize() must have run first.
		analytics.start();
	}
	
    /**
     * Disables all data capture.
     * 
     */
	public static void disableTracking() {
		analytics.stop();
	}
	
    /**
     * Sets application name. Defaults to the application label in the
     * package manager.
     * 
     * @param name Application Name
     */
	public static void setAppName(String name) {
		// Call after initialize(): the first initialize() sets the name from the package manager
		// and replaces an earlier value.
		Application.getInstance().setName(name);
	}
	
    /**
     * Sets application version. Defautls to versionName in the 
     * package manager.
     * 
     * @param version Application Version
     */
	public static void setAppVersion(String version) {
		// Call after initialize(), which otherwise replaces this with the manifest versionName.
		Application.getInstance().setVersion(version);
	}
	
   /**
	* This value controls the frequency at which data is sent to the server.
	* This value should be provided in milliseconds. Default values is 30,000 ms.
     * 
     * @param sendIntervalInMilliseconds milliseconds between data send
     */
	public static void setSendInterval(int sendIntervalInMilliseconds) {
		// Values under 10000 ms are raised to 10000.
		Config.getInstance().setSendInterval(sendIntervalInMilliseconds);
	}
	
   /**
    * This value controls the number of events that are sent in the interval defined
    * by setSendInterval().
    * Default value is 50.
     * 
     * @param maxBatchSize maximum number of events to send in a batch
     */
	public static void setUploadLimit(int maxBatchSize) {
		// Values under 1 are raised to 1.
		Config.getInstance().setUploadLimit(maxBatchSize);
	}
	
   /**
    * The expiration time (in milliseconds) of the data to be collected.
    * Default values is 259,200,000 ms.
     * 
     * @param expirationInMilliseconds expired events will be discarded after this many ms
     */
	public static void setExpireAfter(int expirationInMilliseconds) {
		// Not clamped; an int of milliseconds limits this to about 24.8 days.
		Config.getInstance().setExpireAfter(expirationInMilliseconds);	
	}
	
   /**
    * The maximum number of events to store internally before the oldest one 
    * is discarded.
     * 
     * @param maxEventsStored maximum number of events
     */
	public static void setMaxEventsStored(int maxEventsStored) {
		// Values under 1 are raised to 1; at the limit the events with the oldest timestamp are
		// dropped before each insert.
		Config.getInstance().setMaxEventsStored(maxEventsStored);
	}
	
   /**
    * Sets the client IP address in the ServerInfo class
     * 
     * @param ipAddress client IP address
     */
	public static void setClientIPAddress(String ipAddress) {
		ServerInfo.getInstance().setXff(ipAddress);
	}
	
   /**
    * Specifies the platform. This is set in the SystemInfo.
     * 
     * @param platform platform String
     */
	public static void setPlatform(String platform) {
		SystemInfo.getInstance().setPlatform(platform);
	}
	
   /**
    * This value specified the locale for this device.
     * 
     * @param locale locale String
     */
	public static void setLocale(String locale) {
		SystemInfo.getInstance().setLocale(locale);
	}
		
   /**
    * String identifying the specific build for this application.
     * 
     * @param buildModel build String
     */
	public static void setBuildModel(String buildModel) {
		SystemInfo.getInstance().setBuildModel(buildModel);
	}

   /**
    * This value specifies the build ID.
     * 
     * @param buildID build ID String
     */
	public static void setBuildID(String buildID) {
		SystemInfo.getInstance().setBuildID(buildID);
	}

   /**
    * String specifying the carrier for this device
     * 
     * @param carrier carrier name
     */
	public static void setCarrier(String carrier) {
		// Call after initialize(), which otherwise sets the carrier from the network operator
		// name.
		SystemInfo.getInstance().setCarrier(carrier);
	}
	
   /**
    * This value specfies the host operating system.
     * 
     * @param os operating system
     */
	public static void setOS(String os) {
		SystemInfo.getInstance().setOS(os);
	}
	
   /**
    * This value specifies the operating system version.
     * 
     * @param version operating system version
     */
	public static void setOSVersion(String version) {
		SystemInfo.getInstance().setOSVersion(version);
	}

   /**
    * This value specifies the device model on which this application is running.
     * 
     * @param device model of device
     */
	public static void setDevice(String device) {
		SystemInfo.getInstance().setDevice(device);
	}
	
   /**
    * This value specifies the network type for this application.
     * 
     * @param type network type
     */
	public static void setNetworkType(String type) {
		// Read by every event's toJSON as "network_type".
		SystemInfo.getInstance().setNetworkType(type);
	}
	
}
