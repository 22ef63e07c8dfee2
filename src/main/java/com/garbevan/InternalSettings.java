/*
 * Gathers the SDK's fixed settings: NAT keep-alive timing, UDP and TCP port numbers, a platform
 * name, placeholders for unregistered users, release and API version numbers, and theme image
 * paths. It also has mutable static fields for the API endpoint, hosts, package name, debug flags,
 * dashboard activity class and agreement version. An instance holds the app's files directory,
 * taken from the Context at construction, and three keys set together by setFacebookKeys.
 */
package com.garbevan;

import android.content.Context;

import com.garbevan.ui.DashboardActivity;

import java.io.File;

public class InternalSettings {

	// NAT KEEP ALIVE PACKET TIMER
	public static final int NAT_TIMER_REFRESH_TIME_MILLIS          = 1000 * 30;
	
	// PORT NUMBER
	public static final int UDP_PRIMARY_PORT       = 6603;
	/**
	 * TCP and UDP ports are separate spaces, so sharing one number with the primary UDP port does
	 * not clash.
	 */
	public static final int TCP_BACKCHANNEL_PORT   = 6603;
	
	public static final int UDP_SECONDARY_PORT     = 6604;
	
	public static final String PLATFORM_NAME = "garbevan-android";
	
	// UI RESOURCES FROM SERVER CONFIG
	public static final String UI_LOAD_FROM_SERVER_BASE_URL= "http://192.168.0.69:3000/garbevan/";
	public static final boolean UI_LOAD_FROM_SERVER        = false;

	/**
	 * Not final and has no initial value, so it stays null until something assigns it.
	 */
	public static String mUiResourceVersion;

	// PLACEHOLDERS
	public static final String UNREGISTERED_USERNAME       = "Unknown User";
	/**
	 * Used together with the username and country code above to fill in user fields for a user
	 * without an account.
	 */
	public static final int    UNREGISTERED_USER_ID        = -1;
	public static final String UNREGISTERED_COUNTRYCODE    = "__";
	
	// SDK Release Settings
	public static final String RELEASE_NUMBER              = "3";
	
	// Garbevan API Controller Setting
	public static final int PNAPI_VERSION                  = 4;
	
	// Garbevan Settings
	public static final String DEFAULT_BACK_IMG            = "/theme/PNBackground.png";
	public static final String GAME_BACK_IMG               = "/Background.png";

	/**
	 * These endpoint and host fields are non-final statics, so they can be changed at runtime for
	 * the whole process.
	 */
	public static String mEndpointBase = "http://garbevan.com/api";
	public static String mPrimaryHost                      = "ip1.garbevan.com";
	public static String mSecondaryHost                    = "ip2.garbevan.com";
	
	// Facebook Appid Settings
	public static String mFacebookAppID = "-1";
	
	/**
	 * Starts empty and is public and mutable.
	 */
	public static String packageName                        = "";
	/**
	 * Both debug flags start false and are public and mutable.
	 */
	public static boolean IS_DEBUG_MODE              = false;
	public static boolean mIsJSDebug                 = false;
	
	/**
	 * These three stay null until setFacebookKeys is called.
	 */
	private String mFacebookAppId;
	private String mFacebookSessionKey;
	private String mFacebookSessionSecret;
	
	// Dashboard Activity(Dashboard Template)
	public static Class<?> mDashboardActivity        = DashboardActivity.class;
	
	// Files Directory
	private File mFilesDirectory;
	
	/**
	 * Public and mutable, so it can be changed at runtime like the host fields.
	 */
	public static String mAgreementVersion = "1.0.1";
	
	public InternalSettings(Context context) {
		// With a null context, mFilesDirectory stays null, and getFilesDirectory returns null.
		if (context != null) {
			mFilesDirectory = context.getFilesDir();
		}
	}
	
	public void setFacebookKeys(String appid, String key, String secret) {
		// All three keys are replaced in one call; no method sets them one at a time.
		this.mFacebookAppId = appid;
		this.mFacebookSessionKey = key;
		this.mFacebookSessionSecret = secret;
	}
	
	public File getFilesDirectory() {
		return mFilesDirectory;
	}
	
	public String getFacebookAppId() {
		return mFacebookAppId;
	}
	
	public String getFacebookKey() {
		return mFacebookSessionKey;
	}
	
	public String getFacebookSecret() {
		return mFacebookSessionSecret;
	}
}
