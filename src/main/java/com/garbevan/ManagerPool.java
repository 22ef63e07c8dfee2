/*
 * Builds and holds one instance of each API manager and hands them out through getters, so other
 * code reaches any manager through a single pool object. The constructor fills most fields by
 * calling the matching create method for each. Whether the nearby and internet match managers get
 * created depends on flags read from the Config it receives. Two managers that need an Android
 * Context are left unset by the constructor, and their getters return null until their create
 * method is called with a Context. Every create method is public and overwrites its field, so
 * calling one again swaps in a fresh instance for later getter calls.
 */
package com.garbevan;

import android.content.Context;

import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.AgreementManager;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.DedupRequestManager;
import com.garbevan.api.manager.DeviceManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NativeRequestManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.ReportManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SocialServiceManager;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.util.SocialServiceConnector;

/**
 * An object that holds references to all managers and offers an accessor
 * for each.
 */
public class ManagerPool {
	
	/**
	 * Fields are not final and start as null; each is set only by its own create method, so a
	 * field whose create method has not run reads as null through its getter.
	 */
	private NotificationManager mNotificationManager;
	private SessionManager mSessionManager;
	private DeviceManager mDeviceManager;
	private NativeRequestManager mNativeRequestManager;
	private WebUiResourceUpdateManager mWebUiResourceUpdateManager;
	private ReportManager mReportManager;
	private SocialServiceConnector mSocialServiceConnector;
	private ForceUpdateManager mForceUpdateManager;
	private DedupRequestManager mDedupeRequestManager;
	private ConnectionStatusManager mConnectionStatusManager;
	private SplashManager mSplashManager;
	private UserManager mUserManager;
	private GameManager mGameManager;
	private AchievementManager mAchievementManager;
	private LeaderboardManager mLeaderboardManager;
	private ItemManager mItemManager;
	private SocialServiceManager mSocialServiceManager;
	private MatchManager mMatchManager;
	private RoomManager mRoomManager;
	private TwitterManager mTwitterManager;
	private FacebookManager mFacebookManager;
	private StoreManager mStoreManager;
	private NearbyManager mNearbyManager;
	private InternetMatchManager internetMatchManager;
	private HeartbeatManager heartbeatManager;
	private NearbyMatchFindRoomManager mNearbyMatchFindRoomManager;
	private AgreementManager mAgreementManager;
	private MasterManager mMasterManager;
	private IntentManager mIntentManager;
	
	
	/**
	 * Runs the create methods one after another in the order listed. config is dereferenced for
	 * the two match flags, so a null config throws NullPointerException. createStoreManager and
	 * createNearbyMatchFindRoomManager are not called here.
	 */
	public ManagerPool(Config config) {
		createUserManager();
		createSocialServiceManager();
		createNotificationManager();
		createGameManager();
		createAchievementManager();
		createLeaderboardManager();
		createItemManager();
		createMatchManager();
		createRoomManager();
		createTwitterManager();
		createFacebookManager();
		createSessionManager();
		createDeviceManager();
		createNativeRequestManager();
		createWebUiResourceUpdateManager();
		createReportManager();
		createSocialServiceConnector();
		createForceUpdateManager();
		createDedupeRequestManager();
		createConnectionStatusManager();
		createSplashManager();
		// With the nearby flag false, mNearbyManager stays null and getNearbyManager returns null.
		// For example, a Config whose isNearbyMatchEnabled() is false and isInternetMatchEnabled()
		// is true leaves only the internet match manager of the two set.
		if (config.isNearbyMatchEnabled()) createNearbyManager();
		if (config.isInternetMatchEnabled()) createInternetMatchManager();
		// The heartbeat manager is created whatever the two match flags say, so it exists even
		// when neither match manager does.
		createHeartbeatManager();
		createMasterManager();
		createIntentManager();
		createAgreementManager();
	}
	
	public void createNotificationManager() {
		// Each create method replaces its field outright; references already handed out by the
		// matching getter keep pointing at the old instance.
		mNotificationManager = new NotificationManager();
	}
	
	public void createSessionManager() {
		mSessionManager = new SessionManager();
	}
	
	public void createDeviceManager() {
		mDeviceManager = new DeviceManager();
	}
	
	public void createNativeRequestManager() {
		mNativeRequestManager = new NativeRequestManager();
	}
	
	public void createWebUiResourceUpdateManager() {
		mWebUiResourceUpdateManager = new WebUiResourceUpdateManager();
	}
	
	public void createReportManager() {
		mReportManager = new ReportManager();
	}
	
	public void createSocialServiceConnector() {
		mSocialServiceConnector = new SocialServiceConnector();
	}
	
	public void createForceUpdateManager() {
		mForceUpdateManager = new ForceUpdateManager();
	}
	
	public void createDedupeRequestManager() {
		mDedupeRequestManager = new DedupRequestManager();
	}
	
	public void createConnectionStatusManager() {
		mConnectionStatusManager = new ConnectionStatusManager();
	}
	
	public void createSplashManager() {
		mSplashManager = new SplashManager();
	}
	
	public void createUserManager() {
		mUserManager = new UserManager();
	}
	
	public void createGameManager() {
		mGameManager = new GameManager();
	}
	
	public void createAchievementManager() {
		mAchievementManager = new AchievementManager();
	} 
	
	public void createLeaderboardManager() {
		mLeaderboardManager = new LeaderboardManager();
	}
	
	public void createItemManager() {
		mItemManager = new ItemManager();
	}
	
	public void createSocialServiceManager() {
		mSocialServiceManager = new SocialServiceManager();
	}
	
	public void createMatchManager() {
		mMatchManager = new MatchManager();
	}
	
	public void createRoomManager() {
		mRoomManager = new RoomManager();
	}
	
	public void createTwitterManager() {
		mTwitterManager = new TwitterManager();
	}
	
	public void createFacebookManager() {
		mFacebookManager = new FacebookManager();
	}
	
	/**
	 * Needs a Context, so the constructor cannot call it; until it runs, getStoreManager returns
	 * null. Calling it again with another Context replaces the stored manager.
	 */
	public void createStoreManager(Context context) {
		mStoreManager = new StoreManager(context);
	}

	public void createNearbyManager() {
		mNearbyManager = new NearbyManager();
	}
	
	public void createInternetMatchManager() {
		internetMatchManager = new InternetMatchManager();
	}
	
	public void createHeartbeatManager() {
		heartbeatManager = new HeartbeatManager();
	}
	
	/**
	 * Follows the same pattern as createStoreManager: a Context is required, the constructor never
	 * calls it, and getNearbyMatchFindRoomManager returns null until it runs.
	 */
	public void createNearbyMatchFindRoomManager(Context context) {
		mNearbyMatchFindRoomManager = new NearbyMatchFindRoomManager(context);
	}
	
	public void createMasterManager() {
		// Unlike the other create methods, this one does not construct an object; it stores
		// whatever MasterManager.getInstance() returns, so whether this pool shares that object
		// with other code depends on getInstance.
		mMasterManager = MasterManager.getInstance();
	}
	
	public void createIntentManager() {
		mIntentManager = new IntentManager();
	}
	
	public void createAgreementManager() {
		mAgreementManager = new AgreementManager();
	}
	
	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}
	
	public SessionManager getSessionManager() {
		return mSessionManager;
	}
	
	public DeviceManager getDeviceManager() {
		return mDeviceManager;
	}
	
	public NativeRequestManager getNativeRequestManager() {
		return mNativeRequestManager;
	}
	
	public WebUiResourceUpdateManager getWebUiResourceUpdateManager() {
		return mWebUiResourceUpdateManager;
	}
	
	public ReportManager getReportManager() {
		return mReportManager;
	}
	
	public SocialServiceConnector getSocialServiceConnector() {
		return mSocialServiceConnector;
	}
	
	public ForceUpdateManager getForceUpdateManager() {
		return mForceUpdateManager;
	}
	
	public DedupRequestManager getDedupeRequestManager() {
		return mDedupeRequestManager;
	}
	
	public ConnectionStatusManager getConnectionStatusManager() {
		return mConnectionStatusManager;
	}
	
	public SplashManager getSplashManager() {
		return mSplashManager;
	}

	public UserManager getUserManager() {
		return mUserManager;
	}
	
	public GameManager getGameManager() {
		return mGameManager;
	}
	
	public AchievementManager getAchievementManager() {
		return mAchievementManager;
	} 
	
	public LeaderboardManager getLeaderboardManager() {
		return mLeaderboardManager;
	}
	
	public ItemManager getItemManager() {
		return mItemManager;
	}
	
	public SocialServiceManager getSocialServiceManager() {
		return mSocialServiceManager;
	}
	
	public MatchManager getMatchManager() {
		return mMatchManager;
	}
	
	public RoomManager getRoomManager() {
		return mRoomManager;
	}
	
	public TwitterManager getTwitterManager() {
		return mTwitterManager;
	}
	
	public FacebookManager getFacebookManager() {
		return mFacebookManager;
	}
	
	/**
	 * Returns null unless createStoreManager(Context) has been called on this pool.
	 */
	public StoreManager getStoreManager() {
		return mStoreManager;
	}

	/**
	 * Null when the Config given to the constructor had nearby match disabled and
	 * createNearbyManager has not been called since.
	 */
	public NearbyManager getNearbyManager() {
		return mNearbyManager;
	}
	
	/**
	 * Null in the same way when internet match was disabled in the Config and
	 * createInternetMatchManager has not been called since.
	 */
	public InternetMatchManager getInternetMatchManager() {
		return internetMatchManager;
	}
	
	public HeartbeatManager getHeartbeatManager() {
		return heartbeatManager;
	}
	
	/**
	 * Null until createNearbyMatchFindRoomManager(Context) has run; enabling nearby match in the
	 * Config does not create it.
	 */
	public NearbyMatchFindRoomManager getNearbyMatchFindRoomManager() {
		return mNearbyMatchFindRoomManager;
	}
	
	public AgreementManager getAgreementManager() {
		return mAgreementManager;
	}
	
	/**
	 * Returns the object fetched from MasterManager.getInstance() when createMasterManager last
	 * ran, not a fresh lookup on each call.
	 */
	public MasterManager getMasterManager() {
		return mMasterManager;
	}
	
	public IntentManager getIntentManager() {
		return mIntentManager;
	}
}
