package com.intuit.mobile.analytics.datacapture;

/*package*/ class Config {

	private static         Config  INSTANCE           = null;

	private         String  m_dataVersion;          // data version
	
	private         int     m_sendInterval;         // send data every 30 seconds.
	private         int     m_uploadLimit;          // max number of samples to upload.
	private         int     m_maxEventsStored;      // max count for DB storage.
	private         int     m_expireAfter;          // expire all events older than 72 hrs.
	
	private         String  m_trackingServer;
	
	
	private Config() {
		m_dataVersion = "1.0.0";
		
		// Defaults: 30000 ms between sends, 50 events per upload, 2000 stored events, 259,200,000
		// ms expiry.
		m_sendInterval = 30000; // default 30 seconds
		m_uploadLimit = 50; // default 50 events
		// 72*60*60*1000 = 259,200,000 fits in an int; an int of milliseconds tops out near 596
		// hours (about 24.8 days).
		m_expireAfter = 72*60*60*1000; // default 72 hours	
		m_maxEventsStored = 2000; // default 2k		
		
		m_trackingServer = "https://gateway.analytics.intuit.com/analytics/json"; // default tracking server			
	}
	
	/**
	 * Get the Config instance
	 * 
	 * @return Returns Config instance
	 */
	public static Config getInstance() {
		synchronized(Config.class) {
			if (INSTANCE == null) {
				INSTANCE = new Config();
			}			
			return INSTANCE;
		}
	}

    /**
     * Set the data capture send interval in milliseconds
     * 
     * @param sendInterval Send interval in milliseconds
     * 
     * @return The current instance
     */
	public Config setSendInterval(int sendInterval) {
		// Floor of 10 seconds: 5000 becomes 10000, while 45000 is kept.
		m_sendInterval = (sendInterval < 10000) ?  10000 :  sendInterval;
		return this;
	}
	
    /**
     * Return the data capture send interval in milliseconds
     * 
     * @return int Send interval in milliseconds
     * 
     */
	public int getSendInterval() {
		return m_sendInterval;
	}

    /**
     * Set the maximum number of events to upload in one send
     * 
     * @param uploadLimit Maximum number of events
     * 
     * @return The current instance
     */
	public Config setUploadLimit(int uploadLimit) {
		// At least one event per upload; 0 or a negative value becomes 1.
		m_uploadLimit = (uploadLimit < 1) ?  1 :  uploadLimit;
		return this;
	}
	
    /**
     * Return the maximum number of events to upload in one send
     * 
     * @return Number of events
     * 
     */
	public int getUploadLimit() {
		return m_uploadLimit;
	}
	
    /**
     * Set the maximum number of events to store. When this limit is reached, the oldest events will
     * be discarded.
     * 
     * @param maxEventsStored Maximum number of events
     * 
     * @return The current instance
     */
	public Config setMaxEventsStored(int maxEventsStored) {
		// At least one stored event; 0 or a negative value becomes 1.
		m_maxEventsStored = (maxEventsStored < 1) ? 1: maxEventsStored;
		return this;
	}
	
    /**
     * Return the maximum number of events to store
     * 
     * @return Number of events
     * 
     */
	public int getMaxEventsStored() {
		return m_maxEventsStored;
	}
	
    /**
     * Set the maximum interval for events to persist
     * 
     * @param expireAfter Maximum persistence interval in milliseconds
     * 
     * @return The current instance
     */
	public Config setExpireAfter(int expireAfter) {
		// Not clamped: a negative value is stored as given, and the int range caps it near 24.8
		// days.
		m_expireAfter = expireAfter;
		return this;
	}
	
    /**
     * Return the maximum persistence interval for events in milliseconds
     * 
     * @return Maximum persistence interval in milliseconds
     * 
     */
	public int getExpireAfter() {
		return m_expireAfter;
	}
	
	    /**
     * Set the tracking server URL
     * 
     * @param server Tracking server URL
     *      
     * @return The current instance
     */
	public Config setTrackingServer(String server) {
		// Stored as given without validation.
		m_trackingServer = server;
		return this;
	}
	
	/**
	 * Return the tracking server URL
	 * 
	 * @return Tracking server URL
	 * 
	 */
	public String getTrackingServer() {
		return m_trackingServer;
	}

	/**
	 * Return the data version for the events
	 * 
	 * @return Data version string
	 * 
	 */
	public String getDataVersion() {
		return m_dataVersion;
	}

    /**
     * Set the data version for the events. This information is useful on the server side.
     * 
     * @param dataVersion Data version for the events
     * 
     * @return The current instance
     */
	public Config setDataVersion(String dataVersion) {
		m_dataVersion = dataVersion;
		return this;
	}
}
