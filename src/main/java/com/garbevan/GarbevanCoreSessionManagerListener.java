/*
 * Reacts to session-manager callbacks and to TCP back-channel events, keeping shared state in the
 * GarbevanController and GarbevanCore singletons. onSessionCreated is the main path: it stores the
 * user and game and activates the session. It then starts a new HTTP event observer and, when
 * internet match is enabled, the TCP channel, NAT check and UDP heartbeat. It also schedules the
 * WebUI update check, creates managers, notifies the game and starts data synchronization. The
 * TCPEventParser built with this instance routes TCP events back into the join, leave, match and
 * disconnect callbacks here. HTTP or TCP disconnects call sessionVerify.
 */
package com.garbevan;

import android.content.Context;
import android.os.Handler;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.api.networklmpl.http.BackgroundImgDownloader;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.http.HttpEventObserverListener;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.TCPEventObserver;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.tcp.event.TCPEventParser;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.TimeUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.List;

/**
 * Objects of this class can be used with callback as a parameter of
 * createSession method of SessionManager.
 */
public class GarbevanCoreSessionManagerListener extends NullSessionManagerListener implements TCPEventListener, UserManager.getImageURLUserListener {

    /**
     *  default constructor.
     */
	public GarbevanCoreSessionManagerListener() {
		super(true);
	}

	/**
	 * A listener object for createSession.
	 */
	public static GarbevanCoreSessionManagerListener createSessionListener = new GarbevanCoreSessionManagerListener() {
    };
    
    /**
     * Delay of 60,000 ms (one minute) between WebUI update-check retries posted by retry().
     */
    private static final long UPDATE_CHECK_DELAY = 1000 * 60;
	
    /**
     * Listener to verify session. 
     */
	public static GarbevanCoreSessionManagerListener verifySessionListener = new GarbevanCoreSessionManagerListener() {
	};

    /**
     * Shows the maintenance alert when the server is under maintenance.
     */
    @Override
    public void onServerMaintenance() {
        GarbevanController pnController = GarbevanController.getInstance();
        // With no controller yet there is no context to build the dialog from, so the maintenance
        // notice is dropped.
        if (pnController != null) {
            Context context = pnController.getAppContext();
            pnController.showAlertDialog(context.getString(R.string.PN_UI_SERVERERROR_maintenance_title),
                    context.getString(R.string.PN_UI_SERVERERROR_maintenance_message));
        }
    }

    /**
     *  call when successfully created.
     */
    @Override
    public void onSessionCreated(String sessionId, User user, Game game, List<Splash> splashes) {
        // The background image download starts first and reads game directly, so game must not be
        // null here.
        BackgroundImgDownloader.getBackgroundImg(game.getBackgroundImageUrl());
        GarbevanController pnController = GarbevanController.getInstance();
        Context context = pnController.getAppContext();

        // Keep the guest user's key for the new user
        if(pnController.getConfig().isIMEILoginDisabled() && pnController.getCurrentUser().getUserId() == InternalSettings.UNREGISTERED_USER_ID){
            String userkey = Preferences.getUserKey(context, String.valueOf(InternalSettings.UNREGISTERED_USER_ID));
            Preferences.saveUserKey(context, userkey, user.getStringUserId());
        }

        // Save userkey
        if( user.getUserkey() != null ) {
            Preferences.saveUserKey(context, user.getUserkey(), user.getStringUserId());
        }

        // Store funnelStates
        Preferences.transferFunnelStatesFromGuestUser(pnController.getAppContext(), user);

        // Store currentUser
        pnController.setCurrentUser(user);

        // Store currentGame
        pnController.setCurrentGame(game);
        // Override the manifest URL if a custom one is configured
        String customManifestURL = pnController.getConfig().getCustomManifestURL();
        if( customManifestURL != null ){
            // The custom URL is set on the stored game after setCurrentGame, so the update check
            // below and its retries read the overridden URL.
            pnController.getCurrentGame().setManifestURL(customManifestURL);
        }

        // Activating the session here is what hasActiveSession() sees later when the update-check
        // retry decides whether to run.
        GarbevanCore.getInstance().activateSession(sessionId);

        // Save User's information
        Preferences.saveCurrentUserData(context, user);

        // Save Game information
        Preferences.saveGameInformation(context, game);

        // A null splash list leaves the cached splashes as they are; the alive check below still
        // runs against that cache.
        if( splashes != null ) {
            Preferences.updateSplashesCache(context, splashes, pnController.getSplashManager());
        }
        if( pnController.getSplashManager().isAliveSplash() ) {
            pnController.getSplashManager().showSplashAtRandom(context, GarbevanController.getMainActivity());
        }

        // Clears the persisted update flag that onSessionNeedUpdate sets for force-update type 1.
        Preferences.disableUpdateStateFlag(context);

        // Release pre thread
        if (pnController.getHttpEventObserver() != null) {
            // The previous observer is finished before it is replaced, so only one observer runs,
            // bound to the new session ID.
            pnController.getHttpEventObserver().finish();
        }
        // set and start
        pnController.setHttpEventObserver(new HttpEventObserver(pnController.getHttpService(), sessionId));

        pnController.getHttpEventObserver().start();

        // Both a disconnect and an error from the HTTP observer trigger sessionVerify instead of
        // tearing the session down here.
        pnController.getHttpEventObserver().registerListener("inner", new HttpEventObserverListener() {

            @Override
            public void onDisconnect(GarbevanError e) {
                PNLog.e( LogFilter.GARBEVAN_CONTROLLER, "HttpEventObserver::onDisconnect. error is " + e.code);
                GarbevanCore.getInstance().sessionVerify();
            }

            /**
             * When HttpEventObserver occurs error.
             */
            @Override
            public void onError(String errorMes) {
                PNLog.w( LogFilter.GARBEVAN_CONTROLLER, "HttpEventObeserver::onError. error is " + errorMes );
                GarbevanCore.getInstance().sessionVerify();
            }});

        if( pnController.getConfig().isInternetMatchEnabled() ){
            // Disconnect and remove observers
            TCPBackChannel.removeAllObservers();
            TCPBackChannel.disconnect();
            TCPEventObserver tcpObserver = new TCPEventObserver(sessionId);

            // The parser is given this listener, so parsed TCP events arrive at onJoinedUser,
            // onMatchFinish, onDisconnect, onSessionDelete and the other callbacks below.
            tcpObserver.registerListener(TCPEventParser.class.getName(), new TCPEventParser(this));

            // Register tcp event observer
            TCPBackChannel.registerObserver(TCPEventObserver.class.getName(), tcpObserver);

            // Connect to server
            TCPBackChannel.open(InternalSettings.mPrimaryHost, InternalSettings.TCP_BACKCHANNEL_PORT);

            // Observe
            TCPBackChannel.getInstance().sendMessage("observe " + GarbevanController.getSessionID());

            // NAT check
            pnController.setInstanceOfNATChecker(new NATChecker());
            // The NAT checker is stored on the controller first, so the same instance is
            // registered as a UDP listener below.
            pnController.getInstanceOfNatChecker().startNatCheck(sessionId);

            pnController.setUDPController(new UDPController(pnController.getConfig()));

            /*
             * UDP Connection start.
             * Listener regist.
             */
            UDPConnectionService udpService = UDPConnectionService.getInstance();
            udpService.registerListener(NATChecker.class.getName(), pnController.getInstanceOfNatChecker());
            udpService.registerListener(UDPController.class.toString(), pnController.getUDPController());
            udpService.registerListener(HeartbeatManager.class.getName(), pnController.getHeartBeatManager());

            // Heartbeats go to the same host and port as the TCP channel; the ttl of 3 is
            // passed as given.
            pnController.getHeartBeatManager().startHeartBeatWithHost(InternalSettings.mPrimaryHost, InternalSettings.UDP_PRIMARY_PORT, 3, InternalSettings.NAT_TIMER_REFRESH_TIME_MILLIS);
        }

        // Check whether the WebUI resources need an update
        pnController.getWebUiResourceUpdateManager().checkIfUpdateAvailableWithManifestUrl(pnController.getCurrentGame().getManifestUrl(), new WebUiResourceUpdateManagerListener() {
            @Override
            public void onException(Exception e) {
                // An exception and a failure both end in retry(), so every unsuccessful check is
                // rescheduled.
                e.printStackTrace();
                retry();
            }
            @Override
            public void onFailed(GarbevanError error) {
                if(error == null){
                    PNLog.w(LogFilter.SESSION_CONTROLLER, "GarbevanError is null");
                } else {
                    PNLog.w(LogFilter.SESSION_CONTROLLER, error.message);
                }
                retry();
            }
            // Posts the same listener back onto the main looper after UPDATE_CHECK_DELAY. Each new
            // failure schedules another attempt, so checks repeat once a minute until one succeeds
            // or the session is no longer active.
            private void retry() {
                final GarbevanController pnController = GarbevanController.getInstance();
                final WebUiResourceUpdateManagerListener listener = this;
                new Handler(pnController.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Retry only while the session is still active
                        if (GarbevanCore.getInstance().hasActiveSession()) {
                            // The manifest URL is read again at retry time rather than captured
                            // when the first check was made.
                            pnController.getWebUiResourceUpdateManager().checkIfUpdateAvailableWithManifestUrl(pnController.getCurrentGame().getManifestUrl(), listener);
                        }
                        
                    }
                }, UPDATE_CHECK_DELAY);
            }
        });

        // Show the login notification once for non-guest users
        if (!pnController.getCurrentUser().isGuest() && !pnController.hasShownLoginNotif()
     		   && (pnController.getConfig().shouldShowLoginNotification())){
        	// The flag is set before the asynchronous image request so a later session creation
        	// does not request it again. onComplete shows the notification once the icon URL
        	// arrives.
        	pnController.setHasShownLoginNotif(true);
        	pnController.getUserManager().getImageURLForUser(user, this);
        }

        // A store manager is created on every session creation. The nearby-match manager is
        // created only when none exists yet.
        pnController.getManagerPool().createStoreManager(context);
        if(pnController.getConfig().isNearbyMatchEnabled() &&
        		pnController.getManagerPool().getNearbyMatchFindRoomManager() == null) {
        	pnController.getManagerPool().createNearbyMatchFindRoomManager(context);
        }

        pnController.getReportManager().synchronizeFunnelSteps();

        // Splash
        pnController.getSplashManager().setSubmarineSplashesAtTime(TimeUtil.getUTC().getTime());

        // The game is notified only after user, game, observers and managers are all in place.
        pnController.getGameGarbevanListener().onSessionCreated(pnController.getCurrentUser());
        // Synchronization starts once the session state has been stored, for created and verified
        // sessions alike.
        DataSynchronizer.startSynchronization(true, null);
    }
    
    
    /**
     * When Session need up date
     */
    @Override
    public void onSessionNeedUpdate() {
    	GarbevanController pnController = GarbevanController.getInstance();
    	// The updating dialog flag is true for any type other than 0. For example, type 2 sets it
    	// to true and matches no case in the switch.
    	pnController.setShowUpdatingDialog(PlatformConfig.getInstance().getForceUpdateType() != 0);
		// Type 0 only recommends an update and lets login go on; type 1 sets the persisted update
		// flag and hands the market URL to the game. Any other value sets only the updating-dialog flag.
		switch (PlatformConfig.getInstance().getForceUpdateType()) {
        case 0:
        	pnController.getForceUpdateManager().updateRecommendation();
            break;
        case 1:
            Preferences.enableUpdateStateFlag(pnController.getAppContext());
            pnController.getGarbevanListener().onGameUpdateCatched(
                    Preferences.getGameInformation(pnController.getAppContext()).getMarketURL());
            break;
        }
    }

	// TCP
    /**
     * Signal of all player are ready to play.
     */
    @Override
	public void onGameSessionStart() {
	    // TCP events can arrive before the controller exists, so the match-start notice is skipped
	    // in that case.
	    if (GarbevanController.getInstance() != null) {
	        GarbevanController.getInstance().getRoomUpdateListener().onMatchStarted();
        }
	}

    /**
     * Callback method after connected from peer, to notify something data has been updated
     */
    @Override
	public void onJoinedUser(Peer peer) {
	    PNLog.i(LogFilter.TCP, "TCP Event callback. onJoinedUser. peer:" + peer.getUser().getUsername());
        // The peer's membership is added to the current room, so a room must already be set when
        // this event arrives.
        GarbevanController.getInstance().getCurrentRoom().addMembershipFromPeer(peer);
	}
	
    /**
     * Callback method after disconnected from peer, to notify something data has been updated
     */
    @Override
	public void onLeaveUser(Peer peer) {
	    PNLog.i(LogFilter.TCP, "TCP Event callback. onLeaveUser");
	}
	
    /**
     * Gets called when match finished
     */
    @Override
    public void onMatchFinish(boolean showGradeNotif, int changeGradePoint, int newPoint) {
        GarbevanController pnController = GarbevanController.getInstance();
        // Grades are handled only when the server asks for the notification. Every peer gets the
        // same changeGradePoint, while newPoint is used only for the notification. For example,
        // with two peers and a change of 15, both entries in the GameSet are 15.
        if (showGradeNotif) {
            MatchManager.showGradeNotif(changeGradePoint, newPoint);
            if (pnController.getGameSessionListener() != null) {
                GameSet gameSet = new GameSet();
                for (Peer peer : pnController.getGameSession().getPeers()) {
                    gameSet.setGradePoint(peer.getUser().getUsername(), changeGradePoint);
                }
                pnController.getGameSessionListener().onMatchFinished(gameSet);
            }
        }
    }

    /**
     * Gets called when match start failed
     */
    @Override
    public void onMatchStartFailed(String reason) {
        PNLog.i(LogFilter.TCP, "onMatchStartFailed. error is " + reason);
        // Only the reason "timeout" notifies the room listener and deletes the current room; any
        // other reason is only logged.
        if (reason != null && reason.equals("timeout")) {
            GarbevanController pnController = GarbevanController.getInstance();
            pnController.getRoomUpdateListener().onMatchStartTimeout();
            pnController.getRoomManager().delete(pnController.getCurrentRoom().getRoomId(), new NullRoomManagerListener(true));
        }
    }

    /**
     * Gets called when match start success
     */
    @Override
    public void onMatchStartSuccess(String value) {
        PNLog.i(LogFilter.TCP, "onMatchStartSuccess. value is " + value);
        GarbevanController pnController = GarbevanController.getInstance();
        // A null value is logged and no match is started.
        if (value != null) {
            pnController.getMatchManager().start(value, new NullMatchManagerListener(true));
        }
    }

    /**
     * onUpdateJoinedUsers
     */
    @Override
	public void onUpdateJoinedUsers() {
	    PNLog.i(LogFilter.TCP, "TCP Event callback. onUpdateJoinedUsers");
	    GarbevanController pnController = GarbevanController.getInstance();
	    // Updated notification
	    if( pnController.getRoomUpdateListener() != null ) {
	    	pnController.getRoomUpdateListener().onUpdateRoomMembers();
	    }
	}

	/**
	 * onDisconnect
	 */
    @Override
    public void onDisconnect(String data) {
        PNLog.w(LogFilter.TCP, "onDisconnect has been called. " + data);
        // The session is deactivated before verification, then TCP status listeners are told the
        // channel is down.
        GarbevanCore.getInstance().deactivateSession();
        GarbevanCore.getInstance().sessionVerify();

        // notify
        if (GarbevanController.getInstance() != null) {
            GarbevanController.getInstance().getConnectionStatusManager().callTCPStatusListeners(false);
        }
    }
    @Override
    public void onError(String data) {
        PNLog.e(LogFilter.TCP, "onError has been called. " + data);

    }
    @Override
    public void onSessionDelete(String data) {
        PNLog.i(LogFilter.TCP, "onSessionDelete has been called. ID:" + data);
        // Only a delete notice carrying the current session ID destroys the session and restarts
        // login; notices for other IDs are only logged.
        if (data.equals(GarbevanCore.getInstance().getSessionID())) {
            GarbevanCore.getInstance().destroySession();
            // Login restarts on the main looper after the session is destroyed.
            GarbevanCore.getInstance().startLoginSystem(GarbevanController.getInstance().getAppContext().getMainLooper());
        }
    }

    /**
     * Saves the user's icon URL and shows the login notification.
     */
    @Override
    public void onComplete(User user) {
        GarbevanController pnController = GarbevanController.getInstance();
        // A null user or a missing icon URL skips saving the icon, but the login notification is
        // still shown.
        if(user != null){
            if(user.getIconUrl() != null){
                pnController.saveUserIconUrl(String.valueOf(user.getUserId()), user.getIconUrl());
            }
        }
        pnController.getUserManager().showLoginNotification();
    }
}
