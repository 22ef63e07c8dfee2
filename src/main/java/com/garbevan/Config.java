/*
 * Holds the Garbevan SDK setup: game key, secret and title, the app version from the package
 * manager, device model and OS strings, feature flags for the views and notifications, and match
 * parameters. Each constructor calls initialize first and then sets the match mode. The
 * constructors without match bounds turn internet and nearby matches off and use an RTT of 500 and
 * 2 to 4 members. The others turn internet match on, take the bounds from the caller, and turn
 * nearby match on only when isSupportBluetooth passes. Every write of the nearby flag goes through
 * that Bluetooth check.
 */
package com.garbevan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

public class Config {

    /**
     * Static, so it is shared by every Config. The deprecated constructors overwrite it, which
     * changes the path that later instances check in initialize.
     */
    public static  String mPlistPath = "PNOfflineSettings.plist";

	public String mGameTitle;
    public String mGameVersion;
    public Bitmap mGameBackground;
	
	// UI Control Settings
	private  boolean shouldShowVersionUpNotification = true;
	private  boolean shouldShowLoginNotification = true;
	private  boolean shouldShowAchievementNotification = true;
	private  boolean isIMEILoginDisabled = false;
	private  boolean shouldShowRegistrationAutomaticallly = true;
	/**
	 * Stays null until setCustomManifestURL is called.
	 */
	private  String customManifestURL = null;
	/**
	 * Stays -1 until setCustomUIResourceID is called.
	 */
	private  int customUIResourceID = -1;
	
	private String mGameKey;
    private String mGameSecret;
    private Context mContext;
    private String mOSVersion;
    private String mBuildModel;
    private String mBuildModelAndID;
    
    /**
     * Can only be cleared, through avoidDisplayingPrivacyPolicyViewAtLaunch; no method sets it
     * back to true.
     */
    private boolean mCanDisplayPrivacyPolicyAtLaunch = true;
    
    private boolean isInternetMatchEnabled;
    private boolean isNearbyMatchEnabled;

    private boolean isAchievementEnabled;
    private boolean isItemsEnabled;
    private boolean isLeaderboardsEnabled;
    private boolean isLobbyEnabled;
    private boolean isStoreEnabled;

    /**
     * Defaults to false until setQuickMatchOnly is called.
     */
    private boolean isQuickMatchOnly;

    /**
     * These match fields are public, so callers can change them directly as well as through the
     * constructors.
     */
    public int mRTTThreshold;
    public int mMinNumberOfMatch;
    public int mMaxNumberOfMatch;
    
    /**
     * Only the nine-argument constructor sets this; the other constructors leave it at 0.
     */
    public int mQuickMatchTimeLimit;

    public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap customBackground) {

        initialize(context, gameKey, gameSecret, gameTitle, customBackground);

        // Offline mode: neither match type is enabled, and the defaults below fill in the match
        // bounds.
        isInternetMatchEnabled = false;
        isNearbyMatchEnabled = false;

        mRTTThreshold = 500;
        mMinNumberOfMatch = 2;
        mMaxNumberOfMatch = 4;
    }

    public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap customBackground, int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold) {

        initialize(context, gameKey, gameSecret, gameTitle, customBackground);

        isInternetMatchEnabled = true;
        // isSupportBluetooth reads mOSVersion, so this must run after initialize has set it.
        isNearbyMatchEnabled = isSupportBluetooth();

        mMinNumberOfMatch = matchMinMemberNum;
        mMaxNumberOfMatch = matchMaxMemberNum;
        mRTTThreshold = rttThreshold;
    }

    /**
     * Constructor
     *
     * @param context    Android activity context
     * @param gameKey    Garbevan game key
     * @param gameSecret Garbevan game secret
     * @param gameTitle  Your game title
     */
    public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap customBackground, int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold, int quickMatchTimeLimit) {

        // Same as the eight-argument constructor, plus a quick-match time limit.
        initialize(context, gameKey, gameSecret, gameTitle, customBackground);

        isInternetMatchEnabled = true;
        isNearbyMatchEnabled = isSupportBluetooth();

        mMinNumberOfMatch = matchMinMemberNum;
        mMaxNumberOfMatch = matchMaxMemberNum;
        mRTTThreshold = rttThreshold;

        mQuickMatchTimeLimit = quickMatchTimeLimit;
    }

    @Deprecated
    public Config(Context context, String gameKey, String gameSecret, String gameTitle, String version, Bitmap gameIcon, Bitmap customBackground, String plistPath) {

        // The static path is set before initialize, so the asset check uses the new path.
        mPlistPath = plistPath;
        initialize(context, gameKey, gameSecret, gameTitle, customBackground);

        // Default Mode
        isInternetMatchEnabled = false;
        isNearbyMatchEnabled = false;

        mRTTThreshold = 500;
        mMinNumberOfMatch = 2;
        mMaxNumberOfMatch = 4;
    }

    @Deprecated
    public Config(Context context, String gameKey, String gameSecret, String gameTitle, String version, Bitmap gameIcon, Bitmap customBackground, String plistPath, int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold) {

        // The path is set first for the same reason as in the other deprecated constructor, and
        // then match mode is turned on with the caller's bounds.
        mPlistPath = plistPath;
        initialize(context, gameKey, gameSecret, gameTitle, customBackground);

        isInternetMatchEnabled = true;
        isNearbyMatchEnabled = isSupportBluetooth();

        mMinNumberOfMatch = matchMinMemberNum;
        mMaxNumberOfMatch = matchMaxMemberNum;
        mRTTThreshold = rttThreshold;
    }

    private void initialize(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap customBackground) {

        // A missing settings file only logs an error; setup carries on.
        if (!MiscUtil.existsInAssetsDirectory(context, mPlistPath)) {

            PNLog.e(LogFilter.GARBEVAN_CONTROLLER, mPlistPath + " does not exists in your project assets directory.");
        }

        mGameKey = gameKey;
        mGameSecret = gameSecret;
        mGameTitle = gameTitle;

        // If the package lookup fails, the stack trace is printed and mGameVersion stays null.
        try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			mGameVersion = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        mOSVersion = MiscUtil.getOSVersion();
        mBuildModel = android.os.Build.MODEL;
        // Example: MODEL "X1" and ID "B2" give "X1:B2".
        mBuildModelAndID = android.os.Build.MODEL + ":" + android.os.Build.ID;
        
        // Store Flag
        if (PlatformConfig.isUseFeatureStore(context)) {
        	isStoreEnabled = true;
        } else {
        	isStoreEnabled = false;
        }
        
        // Default Values
        isAchievementEnabled = true;
        isItemsEnabled = true;
        isLeaderboardsEnabled = true;
        isLobbyEnabled = true;

        if (context != null) {

            mContext = context;
        }

        // With no custom background, mGameBackground keeps its null default.
        if (customBackground != null) {

            setBackground(customBackground);
        }
    }

    // This method is Deprecated
    @Deprecated
    public void setEnableViews(boolean isAchievementEnabled, boolean isItemsEnabled, boolean isLeaderboardsEnabled, boolean isLobbyEnabled, boolean isInternetMatchEnabled, boolean isNearbyMatchEnabled, boolean isStoreEnabled) {

        // Overwrites all seven flags in one call.
        this.isAchievementEnabled = isAchievementEnabled;
        this.isItemsEnabled = isItemsEnabled;
        this.isLeaderboardsEnabled = isLeaderboardsEnabled;
        this.isLobbyEnabled = isLobbyEnabled;
        this.isInternetMatchEnabled = isInternetMatchEnabled;
        // The non-short-circuit & still gives the same result as &&; nearby match is on only if it
        // was requested and the Bluetooth check passes.
        this.isNearbyMatchEnabled = isSupportBluetooth() & isNearbyMatchEnabled;
        this.isStoreEnabled = isStoreEnabled;
    }

    public boolean isIMEILoginDisabled() {

        return this.isIMEILoginDisabled;
    }
    public boolean shouldShowRegistrationAutomaticallly() {
    	return this.shouldShowRegistrationAutomaticallly;
    }
    public String getCustomManifestURL() {
    	return this.customManifestURL;
    }
	public int getCustomUIResourceID() {
		return this.customUIResourceID;
	}
	public boolean isAchievementEnabled() {

        return this.isAchievementEnabled;
    }
	public boolean isItemsEnabled() {

        return this.isItemsEnabled;
    }
	public boolean isLeaderboardsEnabled() {

        return this.isLeaderboardsEnabled;
    }
	public boolean isLobbyEnabled() {

        return this.isLobbyEnabled;
    }
	public boolean isInternetMatchEnabled() {

        return this.isInternetMatchEnabled;
    }
	public boolean isNearbyMatchEnabled() {

        return this.isNearbyMatchEnabled;
    }
	public boolean isStoreEnabled() {

        return this.isStoreEnabled;
    }
	public boolean isQuickMatchOnly() {

        return this.isQuickMatchOnly;
    }
	public boolean shouldShowVersionUpNotification() {

        return this.shouldShowVersionUpNotification;
    }
	public boolean shouldShowLoginNotification() {

        return this.shouldShowLoginNotification;
    }
	public boolean shouldShowAchievementNotification() {

        return this.shouldShowAchievementNotification;
    }

    /**
     * A one-way switch; canDisplayPrivacyPolicyViewAtLaunch returns false from then on.
     */
    public void avoidDisplayingPrivacyPolicyViewAtLaunch() {

        mCanDisplayPrivacyPolicyAtLaunch = false;
    }

    public boolean canDisplayPrivacyPolicyViewAtLaunch() {

        return mCanDisplayPrivacyPolicyAtLaunch;
    }

    public void setIMEILoginDisabled(boolean isIMEILoginDisabled) {

        this.isIMEILoginDisabled = isIMEILoginDisabled;
    }
    public void setShouldShowRegistrationAutomaticallly(boolean shouldShowRegistrationAutomaticallly) {
    	this.shouldShowRegistrationAutomaticallly = shouldShowRegistrationAutomaticallly;
    }
    public void setCustomManifestURL(String customManifestURL) {
    	this.customManifestURL = customManifestURL;
    }
	public void setCustomUIResourceID(int resourceID) {
		this.customUIResourceID = resourceID;
	}
	public void setAchievementEnabled(boolean isAchievementEnabled) {

        this.isAchievementEnabled = isAchievementEnabled;
    }
	public void setItemsEnabled(boolean isItemsEnabled) {

        this.isItemsEnabled = isItemsEnabled;
    }
	public void setLeaderboardsEnabled(boolean isLeaderboardsEnabled) {

        this.isLeaderboardsEnabled = isLeaderboardsEnabled;
    }
	public void setLobbyEnabled(boolean isLobbyEnabled) {

        this.isLobbyEnabled = isLobbyEnabled;
    }
	public void setInternetMatchEnabled(boolean isInternetMatchEnabled) {

        this.isInternetMatchEnabled = isInternetMatchEnabled;
    }
	public void setNearbyMatchEnabled(boolean isNearbyMatchEnabled) {

        // Example: a request for true on an OS that fails isSupportBluetooth stores false.
        this.isNearbyMatchEnabled = isNearbyMatchEnabled && isSupportBluetooth();
    }
	public void setStoreEnabled(boolean isStoreEnabled) {

        this.isStoreEnabled = isStoreEnabled;
    }
	public void setQuickMatchOnly(boolean isQuickMatchOnly) {

        this.isQuickMatchOnly = isQuickMatchOnly;
    }
	public void setShouldShowVersionUpNotification(boolean enable) {

        shouldShowVersionUpNotification = enable;
    }
	public void setShouldShowLoginNotification(boolean enable) {

        shouldShowLoginNotification = enable;
    }
	public void setShouldShowAchievementNotification(boolean enable) {

        shouldShowAchievementNotification = enable;
    }
	
	/**
	 * Returns the public field, which callers may also have changed directly.
	 */
	public int getRTTThreshold() {
        return mRTTThreshold;
    }

    public Context getGameContext() {
        return mContext;
    }

    public String getGameKey() {
        return mGameKey;
    }

    public String getGameSecret() {
        return mGameSecret;
    }

    public String getOSVersion() {
        return mOSVersion;
    }

    public String getBuildModel() {
        return mBuildModel;
    }

    public String getBuildModelAndID() {
        return mBuildModelAndID;
    }

    /**
     * Both branches store the argument, so mGameBackground always equals bmp afterwards.
     */
    private void setBackground(Bitmap bmp) {

        if (bmp == null) {

            mGameBackground = null;

        } else {

            mGameBackground = bmp;
        }
    }

    private boolean isSupportBluetooth() {

        // Converts both version strings with MiscUtil and requires mOSVersion to be strictly above
        // "1.9". It depends on initialize having set mOSVersion.
        return MiscUtil.convertStringVersionToInteger(mOSVersion) > MiscUtil.convertStringVersionToInteger("1.9");
    }
}
