/*
 * Thin wrapper around the Flurry agent. startFlurry turns on HTTPS, opens a session with the key
 * chosen by the store flag and sets the user ID to GeneralUtil's device ID. endFlurry closes the
 * session, and the two event methods log names with a prefix.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryUtil {
	
	private final static String FLURRY_PUB_ID = "YOUR_FLURRY_API_KEY"; // This app's ID.
	private final static String FLURRY_PUB_ID_AMAZON = "YOUR_FLURRY_API_KEY_AMAZON"; // This app's ID Amazon

    public static void startFlurry(Context context) {
    	FlurryAgent.setUseHttps(true);
    	FlurryAgent.onStartSession(context, getFlurryPubID());
		String deviceID = GeneralUtil.getDeviceIdFromDIS(context);
    	FlurryAgent.setUserId(deviceID);
    }

    public static void endFlurry(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void sendFlurryViewEvent(String event){
    	// For example, "TellAFriendTTUser" is logged as "VIEW: TellAFriendTTUser"; action events
    	// get "ACTION: " instead.
    	FlurryAgent.logEvent("VIEW: " + event); 
    }
    
    public static void sendFlurryActionEvent(String event){
    	FlurryAgent.logEvent("ACTION: " + event); 
	}
    
    public static String getFlurryPubID(){
    	return BaseActivity.isAmazonAppStore ? FLURRY_PUB_ID_AMAZON : FLURRY_PUB_ID; 
    }
}
