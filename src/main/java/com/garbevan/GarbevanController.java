/*
 * Holds the SDK's process-wide state and is the facade that games and SDK screens call into. A
 * single instance, built by initialize, keeps the current user (restored from preferences, or an
 * unregistered placeholder), the current game and lobby, the listeners, and the ManagerPool. Most
 * methods either read that state or forward to a pooled manager, wrapping the caller's listener
 * where the two callback types differ. A static foreground activity, set and cleared by
 * GarbevanActivity on resume and pause, is used for dialogs and purchases. Match calls choose
 * between the nearby and internet implementations by MatchController's state, and rematch events
 * are relayed to the room page's listener.
 */
package com.garbevan;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbevan.api.db.LocalDB;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.AchievementManagerListener;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NativeRequestManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.ReportManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.manager.SocialServiceManager;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.PairingListener;
import com.garbevan.api.networklmpl.udp.RematchListener;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.tasks.LeaderboardScoresTask;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.AchievementListener;
import com.garbevan.ui.BaseDashboardActivity;
import com.garbevan.ui.LeaderboardHighScoreListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.controller.MatchController;
import com.garbevan.ui.controller.MatchController.MatchState;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's hub: current user, game, room and lobby, the game's config and listeners, and the
 * managers (owned by the ManagerPool). Built once by GarbevanActivity.
 */
public class GarbevanController implements RematchListener {
    /**
     * Null until initialize runs, and getInstance returns it as is, so callers before that point
     * get null.
     */
    private static GarbevanController instance;
    /**
     * GarbevanActivity clears this on pause only while it still points at the pausing activity, so
     * an activity that has already resumed keeps its place.
     */
    private static Activity mainActivity;

    /**
     * The application context outlives every activity, so keeping it holds no reference to a
     * finished screen.
     */
    private final Context appContext;
    private final Config config;
    private final InternalSettings internalSettings;
    /**
     * One HTTP service is shared by the score, achievement and unlock requests below.
     */
    private final HTTPService httpService = new HTTPService();
    /**
     * Assigned in initialize just after the constructor returns; every manager getter reads it, so
     * none may run before initialize finishes.
     */
    private ManagerPool managerPool;

    private User currentUser;
    private Game currentGame;
    private Lobby currentLobby;
    /**
     * Starts as the no-op listener, and setGarbevanListener maps null back to one, so calls on it
     * need no null check.
     */
    private GarbevanListener garbevanListener = new NullGarbevanListener();
    /**
     * Unlike garbevanListener, this has no no-op default and stays null until a game sets it.
     */
    private GameSessionListener gameSessionListener;
    /**
     * getRoomUpdateListener returns this only outside local matches, but the rematch callbacks at
     * the end use it directly.
     */
    private RoomUpdateListener roomUpdateListener;
    private HttpEventObserver httpEventObserver;
    private NATChecker natChecker;
    private UDPController udpController;
    private BaseDashboardActivity baseDashboard;
    private boolean showingUpdateDialog;
    private boolean hasShownLoginNotif;

    /**
     * Told of every new session: checks the linked social tokens, then forwards to the game's listener.
     */
    private final GarbevanListener gameGarbevanListener = new NullGarbevanListener() {
        @Override
        public void onSessionCreated(User user) {
            // The social token request is started before the game's listener is told of the
            // session.
            getSocialServiceManager().tokens(config.getGameSecret(), new SocialTokensListener(false, GarbevanController.this));
            // garbevanListener is read at call time, so a listener set after construction still
            // receives the event.
            garbevanListener.onSessionCreated(user);
        }
    };

    private GarbevanController(Activity activity, Config config) {
        this.appContext = activity.getApplicationContext();
        this.config = config;
        this.internalSettings = new InternalSettings(appContext);
        // With no user stored in preferences, a placeholder built from the unregistered id, name
        // and country code stands in, so the user is non-null from the start.
        currentUser = Preferences.getCurrentUserData(appContext);
        if (currentUser == null) {
            currentUser = new User();
            currentUser.setmUserId(InternalSettings.UNREGISTERED_USER_ID);
            currentUser.setmUsername(InternalSettings.UNREGISTERED_USERNAME);
            currentUser.setmCountryCode(InternalSettings.UNREGISTERED_COUNTRYCODE);
        }
    }

    /**
     * Builds the controller on first call (later calls keep it) and opens the local database.
     * The instance is published before the managers are built, since their constructors may use it.
     */
    public static synchronized GarbevanController initialize(Activity activity, Config config) {
        // Only the first call's activity and config count; later calls return the existing
        // instance unchanged.
        if (instance == null) {
            PNLog.d(LogFilter.GARBEVAN_CONTROLLER, "Initialize GarbevanController.");
            LocalDB.initLocalDB(activity.getApplicationContext(), 1);
            instance = new GarbevanController(activity, config);
            instance.managerPool = new ManagerPool(config);
        }
        return instance;
    }

    public static GarbevanController getInstance() {
        return instance;
    }

    /**
     * This id is the "session" parameter of getScores and the key for deleting pairings.
     */
    public static String getSessionID() {
        return GarbevanCore.getInstance().getSessionID();
    }

    /**
     * The foreground activity; null while the app runs in the background.
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    // -- state --

    public Context getAppContext() {
        return appContext;
    }

    public Config getConfig() {
        return config;
    }

    public InternalSettings getInternalSettings() {
        return internalSettings;
    }

    public HTTPService getHttpService() {
        return httpService;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public boolean isGuest() {
        return currentUser.isGuest();
    }

    public Game getCurrentGame() {
        return currentGame;
    }

    public void setCurrentGame(Game game) {
        currentGame = game;
    }

    public Lobby getCurrentLobby() {
        return currentLobby;
    }

    public void setCurrentLobbyFromId(int lobbyId) {
        currentLobby = GameManager.getLobbyFromId(lobbyId);
    }

    public boolean isShowingUpdateDialog() {
        return showingUpdateDialog;
    }

    public void setShowUpdatingDialog(boolean showing) {
        showingUpdateDialog = showing;
    }

    public boolean hasShownLoginNotif() {
        return hasShownLoginNotif;
    }

    public void setHasShownLoginNotif(boolean shown) {
        hasShownLoginNotif = shown;
    }

    public boolean isConnectedToNetwork() {
        // getActiveNetworkInfo gives null when there is no network at all, hence the check; a
        // network that exists but is still connecting counts as not connected.
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public GarbevanListener getGarbevanListener() {
        return garbevanListener;
    }

    /**
     * The game's listener; null restores the no-op one.
     */
    public void setGarbevanListener(GarbevanListener listener) {
        garbevanListener = listener != null ? listener : new NullGarbevanListener();
    }

    public GarbevanListener getGameGarbevanListener() {
        return gameGarbevanListener;
    }

    public GameSessionListener getGameSessionListener() {
        return gameSessionListener;
    }

    public void setGameSessionListener(GameSessionListener listener) {
        gameSessionListener = listener;
    }

    public HttpEventObserver getHttpEventObserver() {
        return httpEventObserver;
    }

    public void setHttpEventObserver(HttpEventObserver observer) {
        httpEventObserver = observer;
    }

    public NATChecker getInstanceOfNatChecker() {
        return natChecker;
    }

    public void setInstanceOfNATChecker(NATChecker checker) {
        // The NAT checker and UDP controller are null until set from outside; the pairing methods
        // below check udpController before use.
        natChecker = checker;
    }

    public UDPController getUDPController() {
        return udpController;
    }

    public void setUDPController(UDPController controller) {
        udpController = controller;
    }

    public BaseDashboardActivity getBaseDashboard() {
        return baseDashboard;
    }

    public void setBaseDashboard(BaseDashboardActivity dashboard) {
        baseDashboard = dashboard;
    }

    public void saveUserIconUrl(String userId, String iconUrl) {
        // Stored in preferences under the user's id; saveCurrentUserIcon passes the current user's
        // string id and icon URL.
        Preferences.saveUserIconUrl(appContext, userId, iconUrl);
    }

    public void saveCurrentUserIcon() {
        saveUserIconUrl(currentUser.getStringUserId(), currentUser.getIconUrl());
    }

    // -- dialogs --

    public GarbevanAlertDialog garbevanAlertOK(String title, String message) {
        // Only builds the dialog for the caller to show; unlike showAlertDialog, it neither checks
        // for a foreground activity nor moves to the UI thread.
        return new GarbevanAlertDialog(mainActivity, title, message);
    }

    /**
     * An OK-only alert on the foreground activity; only logged while in the background.
     */
    public void showAlertDialog(final String title, final String message) {
        // Read once into a local, so a pause clearing mainActivity between the check and the
        // posted runnable cannot swap the activity.
        final Activity activity = mainActivity;
        if (activity == null) {
            PNLog.w(LogFilter.GARBEVAN_CONTROLLER, "No activity to show alert: " + title);
            return;
        }
        // Posting to the UI thread lets callers on any thread ask for an alert.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new GarbevanAlertDialog(activity, title, message).show();
            }
        });
    }

    // -- managers (owned by the ManagerPool) --

    public ManagerPool getManagerPool() {
        return managerPool;
    }

    public SessionManager getSessionManager() {
        // Like every manager getter here, this reads managerPool, so it needs initialize to have
        // finished.
        return managerPool.getSessionManager();
    }

    public ForceUpdateManager getForceUpdateManager() {
        return managerPool.getForceUpdateManager();
    }

    public ConnectionStatusManager getConnectionStatusManager() {
        return managerPool.getConnectionStatusManager();
    }

    public SplashManager getSplashManager() {
        return managerPool.getSplashManager();
    }

    public WebUiResourceUpdateManager getWebUiResourceUpdateManager() {
        return managerPool.getWebUiResourceUpdateManager();
    }

    public NativeRequestManager getNativeRequestManager() {
        return managerPool.getNativeRequestManager();
    }

    public UserManager getUserManager() {
        return managerPool.getUserManager();
    }

    public ReportManager getReportManager() {
        return managerPool.getReportManager();
    }

    public RoomManager getRoomManager() {
        return managerPool.getRoomManager();
    }

    public MatchManager getMatchManager() {
        return managerPool.getMatchManager();
    }

    public TwitterManager getTwitterManager() {
        return managerPool.getTwitterManager();
    }

    public FacebookManager getFacebookManager() {
        return managerPool.getFacebookManager();
    }

    public SocialServiceManager getSocialServiceManager() {
        return managerPool.getSocialServiceManager();
    }

    public ItemManager getItemManager() {
        return managerPool.getItemManager();
    }

    public LeaderboardManager getLeaderboardManager() {
        return managerPool.getLeaderboardManager();
    }

    public AchievementManager getAchievementManager() {
        return managerPool.getAchievementManager();
    }

    public StoreManager getStoreManager() {
        return managerPool.getStoreManager();
    }

    public NotificationManager getNotificationManager() {
        return managerPool.getNotificationManager();
    }

    public IntentManager getIntentManager() {
        return managerPool.getIntentManager();
    }

    public NearbyManager getNearbyManager() {
        return managerPool.getNearbyManager();
    }

    public NearbyMatchFindRoomManager getNearbyMatchFindRoomManager() {
        return managerPool.getNearbyMatchFindRoomManager();
    }

    public InternetMatchManager getInternetMatchManager() {
        return managerPool.getInternetMatchManager();
    }

    public HeartbeatManager getHeartBeatManager() {
        return managerPool.getHeartbeatManager();
    }

    // -- master data --

    public List<Item> getAllItems() {
        return MasterManager.getInstance().getItems();
    }

    public Item getItem(String itemId) {
        // A linear scan of the master data: string ids are compared with equals, the first match
        // wins, and null means no item has that id.
        for (Item item : getAllItems()) {
            if (item.getStringItemId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public List<Leaderboard> getAllLeaderboards() {
        return MasterManager.getInstance().getLeaderboards();
    }

    public Leaderboard getLeaderboard(int leaderboardId) {
        // Same scan as getItem, here by int id; null means no leaderboard matches.
        for (Leaderboard leaderboard : getAllLeaderboards()) {
            if (leaderboard.getLeaderboardId() == leaderboardId) {
                return leaderboard;
            }
        }
        return null;
    }

    // -- leaderboards, achievements, reports --

    /**
     * POST /leaderboard/scores (session, leaderboard, and period, among, offset, limit, reverse when
     * given); answer {"status":"ok","ranks":[{"rank","leaderboard_id","score","user":{...}}],"total"}.
     */
    public void getScores(final int leaderboardId, String period, String among, int offset, int limit, String reverse, final LeaderboardHighScoreListener listener) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The session and leaderboard parameters are always sent; the rest are added only when
        // given.
        params.add(new BasicNameValuePair("session", getSessionID()));
        params.add(new BasicNameValuePair("leaderboard", String.valueOf(leaderboardId)));
        // Flat name and value pairs. A value of null leaves its name out, and offset and limit
        // count as absent at 0 or below. For example, offset 0 and limit 20 send limit=20 and no
        // offset.
        String[] optional = { "period", period, "among", among, "offset", offset > 0 ? String.valueOf(offset) : null,
                "limit", limit > 0 ? String.valueOf(limit) : null, "reverse", reverse };
        // Steps by two, so i always indexes a name and i + 1 its value; the array must keep an
        // even length.
        for (int i = 0; i < optional.length; i += 2) {
            if (optional[i + 1] != null) {
                params.add(new BasicNameValuePair(optional[i], optional[i + 1]));
            }
        }
        // Adapts the manager-style callbacks to the UI listener's three methods; every other
        // callback keeps NullLeaderboardManagerListener's behavior.
        new LeaderboardScoresTask(httpService, leaderboardId, new NullLeaderboardManagerListener() {
            @Override
            public void onLeaderboardScoresSuccess(List<Rank> ranks) {
                listener.didGetScores(ranks);
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onException(exn);
            }
        }).execute(params);
    }

    public void fetchLatestLeaderboardsScore(List<Integer> leaderboardIds, Garbevan.FetchLatestLeaderboardsScoreListener listener) {
        // Forwarded unchanged; the leaderboard manager calls the caller's listener itself.
        getLeaderboardManager().latestScores(leaderboardIds, listener);
    }

    /**
     * The server's list of achievements the current user unlocked in the game (page is kept for
     * callers; the server answers the whole list).
     */
    public void getUnlockedAchievements(String gameId, final AchievementListener listener, int page) {
        // Only the unlocked list and the two failure kinds reach the caller; the single-unlock
        // success and onComplete callbacks are dropped.
        getAchievementManager().unlocks(currentUser, httpService, gameId, new AchievementManagerListener() {
            public void onAchievementUnlockSuccess() {
            }

            public void onAchievementUnlocksSuccess(String gameId, List<Achievement> achievements, int total) {
                listener.onDidGetUnlockAchievements(gameId, achievements, total);
            }

            public void onComplete() {
            }

            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            public void onException(Exception exn) {
                listener.onException(exn);
            }
        });
    }

    public void unlockAchievements(List<Integer> achievementIds) {
        // Every callback is empty, so the caller learns neither success nor failure of the unlock.
        getAchievementManager().unlock(currentUser, httpService, achievementIds, new AchievementManagerListener() {
            public void onAchievementUnlockSuccess() {
            }

            public void onAchievementUnlocksSuccess(String gameId, List<Achievement> achievements, int total) {
            }

            public void onComplete() {
            }

            public void onFailure(GarbevanError error) {
            }

            public void onException(Exception exn) {
            }
        });
    }

    public void setLatestAchievementPointToUser() {
        // The total is computed from the achievements already counted as unlocked for this user
        // and stored only on the user object.
        currentUser.setAchievementPoint(AchievementManager.getPointOfUnlockedAchievements(currentUser));
    }

    public void sendReport(String content) {
        getReportManager().sendReport(content, "client", null);
    }

    public void purchaseProductWithProductIdentifier(String productId, Garbevan.PurchaseProductListener listener) {
        // The purchase runs on the foreground activity, which is null while the app is in the
        // background.
        getStoreManager().purchaseWithProductIdentifier(mainActivity, productId, listener);
    }

    // -- user and social --

    public void updateUserName(String name, UserManagerListener listener) {
        getUserManager().updateUserName(name, listener);
    }

    public void switchUserBySocial(SessionManager.SocialServiceType type, String token, String tokenSecret, SessionManagerListener listener) {
        getSessionManager().switchUserBySocial(type, token, tokenSecret, listener);
    }

    public void linkFacebook(FacebookManagerListener listener) {
        getFacebookManager().link(listener);
    }

    public void unlinkFacebook(FacebookManagerListener listener) {
        getFacebookManager().unlink(listener);
    }

    public void sendRequestToFacebook(String graphPath, String accessToken, final Garbevan.RequestToFacebookListener listener) {
        // Wraps the caller's listener so the download callback's types map onto the public
        // interface.
        getFacebookManager().requestWithOptions(graphPath, accessToken, new HTTPDownload.downloadJSONFromURLInBackgroundListener() {
            public void onSuccess(String json) {
                listener.onSuccess(json);
            }

            public void onFailure(HttpFailureException e) {
                listener.onFailure(e);
            }
        });
    }

    public void postToFacebookWall(String uid, String accessToken, String message, final Garbevan.PostToFacebookWallListener listener) {
        // Note the order: postToWall takes the message before the access token, while this method
        // takes the token first.
        getFacebookManager().postToWall(uid, message, accessToken, new HTTPUpload.uploadFileToURLListener() {
            public void onSuccess(String body) {
                listener.onSuccess(body);
            }

            public void onFailure(HttpFailureException e) {
                listener.onFailure(e);
            }
        });
    }

    public void linkWithTwitter(String account, String password, TwitterManagerListener listener) {
        getTwitterManager().link(account, password, listener);
    }

    public void unlinkWithTwitter(TwitterManagerListener listener) {
        getTwitterManager().unlink(listener);
    }

    public void importGraphOfTwitter(TwitterManagerListener listener) {
        getTwitterManager().importGraph(listener);
    }

    public void loginWithTwitter(String account, String password, TwitterManagerListener listener) {
        getTwitterManager().login(account, password, listener);
    }

    public void verifyTwitter(TwitterManagerListener listener) {
        getTwitterManager().verify(listener);
    }

    // -- matches and rooms --

    private boolean isLocalMatch() {
        // MatchController's static state decides, for every match call below, whether the nearby
        // or the internet path is used.
        return MatchController.getState() == MatchState.Local;
    }

    /**
     * The room in play: the nearby room in a local match, else the internet match's room.
     */
    public Room getCurrentRoom() {
        // In a local match this is the nearby room. Otherwise it is the internet match's room, or
        // null while the pool has no internet match manager.
        if (isLocalMatch()) {
            return getNearbyManager().getNearbyRoom();
        }
        return getInternetMatchManager() != null ? getInternetMatchManager().currentRoom : null;
    }

    public GameSession getGameSession() {
        // The two managers each serve as the GameSession, chosen by the same local-match test.
        return isLocalMatch() ? getNearbyManager() : getInternetMatchManager();
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return isLocalMatch() ? getNearbyManager().getRoomUpdateListener() : roomUpdateListener;
    }

    public void setRoomUpdateListener(RoomUpdateListener listener) {
        roomUpdateListener = listener;
    }

    public void internetMatchFindRoom(String except, int offset, int limit, int lobbyId, RoomManagerListener listener) {
        // The arguments are reordered for find, with a fixed 0 between limit and lobbyId.
        getRoomManager().find(except, offset, limit, 0, lobbyId, listener);
    }

    public void internetMatchCreateRoom(String name, int lobbyId, int maxMembers, String gradeRange, boolean isPublic, RoomManagerListener listener) {
        // create takes its arguments in a different order: isPublic, maxMembers, name, gradeRange,
        // lobbyId.
        getRoomManager().create(isPublic, maxMembers, name, gradeRange, lobbyId, listener);
    }

    public void internetMatchLeaveRoom(RoomManagerListener listener) {
        // Leaves whatever getCurrentRoom returns, which in a local match is the nearby room.
        getRoomManager().leave(getCurrentRoom().getRoomId(), listener);
    }

    public void internetMatchRoomMembers(String roomId, RoomManagerListener listener) {
        getRoomManager().memberships(roomId, listener);
    }

    public void setInternetMatchPairingListener(PairingListener listener) {
        // Without a UDP controller, the listener is not stored anywhere.
        if (udpController != null) {
            udpController.setPairingListener(listener);
        }
    }

    public void startInternetMatchPairing(PairingListener listener) {
        // The listener is set before pairing starts, and the same one is passed to startPairing as
        // well.
        setInternetMatchPairingListener(listener);
        udpController.startPairing(listener);
    }

    public void deleteInternetMatchAllPairing() {
        if (udpController != null) {
            // Keyed by this session's id, so every pairing of the session is deleted at once.
            udpController.deletePairing(getSessionID());
        }
    }

    public void stopInternetMatchPing(Peer peer) {
        // The heartbeat is identified by the peer's address and UDP port.
        getHeartBeatManager().stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
    }

    // -- RematchListener: the internet match's rematch flow, passed on to the room page --

    @Override
    public void onShowRematchDialog() {
        // Each relay below is skipped when no room page has registered a listener.
        if (roomUpdateListener != null) {
            roomUpdateListener.onShowRematchDialog();
        }
    }

    @Override
    public void onLeaveUser(User user) {
        // A leaving user, like a new joined list below, only triggers a refresh of the members;
        // neither the user nor the list is passed on.
        if (roomUpdateListener != null) {
            roomUpdateListener.onUpdateRoomMembers();
        }
    }

    @Override
    public void onUpdateJoinedUsers(List<User> joinedUserList) {
        if (roomUpdateListener != null) {
            roomUpdateListener.onUpdateRoomMembers();
        }
    }

    /**
     * The owner reopens the room for new members when not everyone plays again.
     */
    @Override
    public void onUnlock() {
        // Acts on the room getCurrentRoom returns at that moment.
        getRoomManager().unlock(getCurrentRoom().getRoomId(), new NullRoomManagerListener(true));
    }

    /**
     * The owner starts the rematch on the server when everyone plays again.
     */
    @Override
    public void onRematchStart() {
        // Starts the match for the same current room through the match manager.
        getMatchManager().start(getCurrentRoom().getRoomId(), new NullMatchManagerListener(true));
    }

    @Override
    public void onDecidedRematchResult(List<Peer> peers) {
        if (roomUpdateListener != null) {
            // A null or empty peer list means nobody plays again, so the page cancels; any peer at
            // all confirms the rematch.
            if (peers == null || peers.isEmpty()) {
                roomUpdateListener.onRematchCancel();
            } else {
                roomUpdateListener.onRematchOk();
            }
        }
    }
}
