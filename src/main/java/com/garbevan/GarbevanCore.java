package com.garbevan;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class GarbevanCore {
    private static GarbevanCore instance = new GarbevanCore();

    // for internal uses.
    private boolean mIsLoggedIn;
    private boolean hasActiveSession;
    private String sessionID;
    private long previousLoginTryMillis = 0;
    private boolean isSessionManagementEnabled = false;
    private HashMap<String, String> mSessionCreateOption = null;
    private GarbevanCoreSessionManagerListener createSessionListener = GarbevanCoreSessionManagerListener.createSessionListener;
    private GarbevanCoreSessionManagerListener verifySessionListener = GarbevanCoreSessionManagerListener.verifySessionListener;
    private VerifyThread verifyThread;
    private boolean isVerifyThreadValid = false;
    private HashMap<String, GarbevanCoreListener> garbevanCoreListener = new HashMap<String, GarbevanCoreListener>();
    
    // login retry params.
    private static final long LOGIN_RETRY_DELAY_SHORT = 5000;
    /**
     * Backoff ladder shared by login retries and session verification. getNextDelayLevel climbs
     * one step per call and stays at MAXLEVEL, so delays run 0, 15 s, 30 s, 60 s, 60 s and onward.
     */
    private enum RetryDelayLevel {
        LEVEL0(0),  // for 1st
        LEVEL1(15000),   // for 2nd.
        LEVEL2(30000),  // for 3rd.
        LEVEL3(60000),  // rest.
        /**
         * MAXLEVEL copies LEVEL3's value, so reaching it changes nothing about the delay. It only
         * marks the top of the ladder.
         */
        MAXLEVEL(LEVEL3.getTimeMillis());
        
        private long timeMillis;
        RetryDelayLevel(long delayTimeMillis) {
            timeMillis = delayTimeMillis;
        }
        long getTimeMillis() {
            return timeMillis;
        }
        RetryDelayLevel getNextDelayLevel() {
            RetryDelayLevel ret;
            switch (this) {
            case LEVEL0:
                ret = LEVEL1;
                break;
            case LEVEL1:
                ret = LEVEL2;
                break;
            case LEVEL2:
                ret = LEVEL3;
                break;
            case LEVEL3:
                ret = MAXLEVEL;
                break;
            case MAXLEVEL:
                ret = MAXLEVEL;
                break;
            default:
                ret = LEVEL0;
                break;
            }
            return ret;
        }
    }
    private static RetryDelayLevel loginRetryDelayLevel = RetryDelayLevel.LEVEL0; // for first try.
    private static RetryDelayLevel verifyRetryDelayLevel = RetryDelayLevel.LEVEL0; // for first try.
    private Handler mGarbevanContextHandler;  // login handler.
    
    // session verify listener.
    private SessionManagerListener mSessionVerifyListener = new NullSessionManagerListener() {

        @Override
        public void onException(final Exception e) {
            PNLog.w(LogFilter.GARBEVAN_CONTROLLER, String.format("sessionVerify.onException:: %s", e.toString()));
            deactivateSession();
        }

        @Override
        public void onFailure(final GarbevanError error) {
            PNLog.w(LogFilter.GARBEVAN_CONTROLLER, "Session verify Failure." + (error != null ? error.toString() : "(unknown)"));
            deactivateSession();
            
            // A failure with no error or no code falls through to the restart path, the same as
            // "invalid_session". Any other known code only deactivates the session and keeps the
            // session ID.
            if (error != null && error.code != null) {
                if (error.code.equals("invalid_session") == false) {
                    return;
                }
            }
            
            // restartLoginSystem resets the login backoff and reposts the runnable on
            // mGarbevanContextHandler. startLoginSystem must therefore have run first, or the
            // handler is null.
            if (GarbevanController.getInstance() != null && GarbevanCore.getInstance().getIsLoggedIn()) {
                invalidateSession();
                restartLoginSystem();
            }
        };

        @Override
        public void onSessionVerifySuccess() {
            PNLog.d(LogFilter.SESSION_CONTROLLER, "onSessionVerifySuccess was called.");
            // Verification succeeded, so the polling thread is no longer needed. Clearing it also
            // resets the verify backoff.
            stopVerifyThread();
            if (!hasActiveSession()) {
                // Hands control to the verify listener only when the session went inactive in the
                // meantime. It reports the current ID, user and game as a newly created session.
                verifySessionListener.onSessionCreated(GarbevanController.getSessionID(), GarbevanController.getInstance().getCurrentUser(), GarbevanController.getInstance().getCurrentGame(), null);
            }
        };
    };
    
    // login runnable
    private Runnable mLoginRunnable = new Runnable() {
        
        @Override
        public void run() {
            // Every reschedule goes through this check, so disabling session management stops the
            // chain at its next tick without removing pending callbacks.
            if (isSessionManagementEnabled) {
                login();    // login recursively.
            }
        }
    };
    
    private long mStartActiveTime = System.currentTimeMillis();
    
    public static GarbevanCore getInstance() {
        return instance;
    }

    private GarbevanCore() {
    }
    
    /*
     *  Accessor
     */
    public boolean getIsLoggedIn() {
        return mIsLoggedIn;
    }
    
    public String getSessionID() {
        return this.sessionID;
    }
    
    public HashMap<String, String> getSessionCreateOption() {
        return mSessionCreateOption;
    }
    
    public boolean hasActiveSession() {
        return hasActiveSession;
    }
    
    public long getStartActiveTime() {
        return mStartActiveTime;
    }
    
    public HashMap<String, GarbevanCoreListener> getGarbevanCoreListener() {
        return garbevanCoreListener;
    }
    
    /*
     *  Mutator
     */

    public void setIsLoggedIn(Boolean isLoggedIn) {
        this.mIsLoggedIn = isLoggedIn;
    }
    
    public void setHasActiveSession(boolean hasActiveSession) {
        this.hasActiveSession = hasActiveSession;
    }
    
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    public void setSessionCreateOption(HashMap<String, String> sessionCreateOption) {
        mSessionCreateOption = sessionCreateOption;
    }
    
    public void registerGarbevanCoreListener(String registeredInstance, GarbevanCoreListener listener) {
        garbevanCoreListener.put(registeredInstance, listener);
    }

    /*
     * Session controller
     */
    
    /**
     * start login recursion.
     * 
     * @param looper
     */
    public synchronized void startLoginSystem(Looper looper) {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "startLoginMechanism was called.");
        // The handler is created here and nowhere else. restartLoginSystem and finalizeLoginSystem
        // dereference it, so they require this method to have been called first.
        mGarbevanContextHandler = new Handler(looper);
        isSessionManagementEnabled = true;
        mGarbevanContextHandler.post(mLoginRunnable);
    }
    
    /**
     * Stop active thread, and then restart login recursion.
     */
    private synchronized void restartLoginSystem() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "restartLoginMechanism was called.");
        finalizeLoginSystem();
        isSessionManagementEnabled = true;
        mGarbevanContextHandler.post(mLoginRunnable);
    }
    
    /**
     * switch session manager mechanism on.
     */
    public synchronized void enableSessionManagement() {
        isSessionManagementEnabled = true;
    }
    
    /**
     * switch session manager mechanism off.
     */
    public synchronized void disableSessionManagement() {
        isSessionManagementEnabled = false;
    }
    
    /**
     * stop login recursion that you called {@link #startLoginSystem(Looper)}
     */
    public synchronized void finalizeLoginSystem() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "finalizeLoginMechanism was called.");
        stopVerifyThread();
        previousLoginTryMillis = 0;
        loginRetryDelayLevel = RetryDelayLevel.LEVEL0;
        // Removes any pending delayed repost, so no further login tick fires until the runnable is
        // posted again.
        mGarbevanContextHandler.removeCallbacks(mLoginRunnable);
        isSessionManagementEnabled = false;
    }
    
    public void requestCreateSession() {
        GarbevanController pnController = GarbevanController.getInstance();
        String userkey = Preferences.getUserKey(
                pnController.getAppContext(), 
                pnController.getCurrentUser().getStringUserId());
        PNLog.d(LogFilter.SESSION, pnController.getCurrentUser().getStringUserId() +   "'s userkey is " + (userkey == null ? "not stored" : "stored"));
        // Without a stored userkey, the session is created from the device IMEI and the create
        // options. With one, the key is exchanged for a new session.
        if (userkey == null) {
            pnController.getSessionManager().create(pnController.getConfig(),
                    AndroidTerminalUtil.getImei(GarbevanController.getMainActivity()),
                    getSessionCreateOption(),
                    createSessionListener);
        } else {
            // get new session by userkey
            pnController.getSessionManager().createByUserkey(pnController.getConfig(), userkey, createSessionListener);
        }
    }
    
    /**
     * Check your sessionID is active. 
     * If your sessionID is invalid, get new one, restart verify thread.
     * 
     */
    private boolean login() {
        boolean ret = false;
        GarbevanController garbevan = GarbevanController.getInstance();
        PNLog.d(LogFilter.SESSION_CONTROLLER, "Start login runnable. Has active session ? " + hasActiveSession());
        if (garbevan.getConfig().getGameKey() == null) {
            PNLog.e(LogFilter.SESSION_CONTROLLER, "gameKey is null.");
        } else if ((hasActiveSession())) {
            ret = true;
        } else if (garbevan.getConfig().isIMEILoginDisabled() == false &&
                PlatformConfig.getInstance().isUsePrivacyPolicy() && // If privacy policy isn't used, skip.
                !Preferences.getStateOfAgreement(garbevan.getAppContext(), InternalSettings.mAgreementVersion)) {
            
            // While the privacy agreement for the current version is unaccepted, login polls every
            // 5 s. It does not touch the backoff level or the last-try time.
            mGarbevanContextHandler.postDelayed(mLoginRunnable, LOGIN_RETRY_DELAY_SHORT);
        } else if ((previousLoginTryMillis != 0) && 
                ((System.currentTimeMillis() - previousLoginTryMillis) < loginRetryDelayLevel.getTimeMillis())) {
            // If previously login has failed, pause this recursion, and restart recursion after escaping time.
            // restart this runnable after escaping interval time.
            mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayLevel.getTimeMillis());
        } else if (garbevan.isShowingUpdateDialog()){
            // do nothing.
        } else {
            // The force-update check runs only when isConnectedToNetwork returns false.
            if (garbevan.isConnectedToNetwork()) {
                // connected, so skip checking force update.
            } else if (garbevan.getForceUpdateManager().checkUpdateState()) {
                switch (PlatformConfig.getInstance().getForceUpdateType()){
                case 0: // This has impressed recommending to update. 
                    garbevan.getForceUpdateManager().updateRecommendation();
                    break;
                case 1:
                    garbevan.setShowUpdatingDialog(true);
                    garbevan.getGarbevanListener().onGameUpdateCatched(Preferences.getGameInformation(garbevan.getAppContext()).getMarketURL());
                    break;
                default:
                    break;
                }
            }
            
            String sessionID = GarbevanController.getSessionID();
            // A null or empty ID needs a new session. Any other ID is verified first and replaced
            // only if verification fails.
            if ((sessionID == null) || sessionID.equals("")) {
                requestCreateSession();
            } else {
                sessionVerify();
            }

            /*
             * Calculate loginRetryDelayLevel. 
             * If mLoginRunnable is called once more, loginRetryDelayLevel was transitioned.
             */
            loginRetryDelayLevel = loginRetryDelayLevel.getNextDelayLevel();
            previousLoginTryMillis = System.currentTimeMillis();
            
            // restart recursion of this runnable.
            mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayLevel.getTimeMillis());
            
            ret = true;
        }
        return ret;
    }

    /**
     * Check whether sessionID is valid
     * success in {@link SessionManagerListener#onSessionVerifySuccess()} if active.
     */
    public synchronized void sessionVerify() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "sessionVerify was called.");
        
        // A null session ID is reported as an "invalid_session" failure, which drives the
        // listener's restart path. A missing main activity only logs a warning and skips
        // verification.
        if ((GarbevanController.getMainActivity() == null) || (GarbevanController.getSessionID() == null)){
            // If the application running background, doesn't start sessionVerify.
            if (GarbevanController.getMainActivity() == null) {
                PNLog.w(LogFilter.SESSION_CONTROLLER, "running background. so doesn't call sessionVerify.");
            } else if (GarbevanController.getSessionID() == null) {
                mSessionVerifyListener.onFailure(new GarbevanError(null,-1,"invalid_session","invalid_session","invalid_session"));
            }
            return;
        }
        startVerifyThread();
    }
    
    /*
     * SessionID manager
     */
    /**
     * Reset sessionID and session state.
     */
    public void initializeSession() {
        setSessionID(null);
        setHasActiveSession(false);
        setIsLoggedIn(false);
    }
    
    /**
     * Used when a session has been created or verified.
     * 
     * @param sessionID
     */
    public void activateSession(String sessionID) {
        // Listeners are notified before the ID is stored. A null previous ID therefore reports
        // creation, and an existing one reports reactivation.
        for (GarbevanCoreListener listener : this.getGarbevanCoreListener().values()) {
            if (this.getSessionID() == null) {
                // This is created session.
                listener.onSessionCreated();
            } else {
                // This is verified session.
                listener.onSessionActivated();
            }
        }
        setSessionID(sessionID);
        setHasActiveSession(true);
        setIsLoggedIn(true);
    }
    
    public void destroySession() {
        // With no session ID there is nothing to destroy, and no listener is told.
        if (this.getSessionID() == null) {
            return;
        } else {
            setHasActiveSession(false);
            setSessionID(null);
            if (GarbevanController.getInstance().getGarbevanListener() != null) {
                GarbevanController.getInstance().getGarbevanListener().onSessionLost();
            }
            for (GarbevanCoreListener listener : this.getGarbevanCoreListener().values()) {
                listener.onSessionDestroyed();
            }
        }
    }
    
    /**
     * sessionID is active ? {@link SessionManagerListener#onSessionVerifySuccess()}
     * sessionID is not active ? {@link SessionManagerListener#onFailure(GarbevanError)}
     */
    private synchronized void requestVerifySession() {

        SessionManager manager = GarbevanController.getInstance().getSessionManager();
        manager.verify(GarbevanController.getSessionID(), mSessionVerifyListener);
    }
    
    /**
     * Make hasActiveSession state deactivate.
     */
    public void deactivateSession() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "deactivateSession was called. has active session ? " + hasActiveSession());
        GarbevanController garbevan = GarbevanController.getInstance();
        // Only an active-to-inactive transition fires onSessionLost, the TCP status listeners and
        // onSessionInactivated, so repeated calls notify once. The TCP status listeners go before
        // onSessionInactivated (which may load another page), so they see the page that was open.
        if (hasActiveSession()) {
            setHasActiveSession(false);
            if (garbevan.getGarbevanListener() != null) {
                garbevan.getGarbevanListener().onSessionLost();
            }
            if (garbevan.getConnectionStatusManager() != null) {
                garbevan.getConnectionStatusManager().callTCPStatusListeners(this.hasActiveSession());
            }
            for (GarbevanCoreListener listener : this.getGarbevanCoreListener().values()) {
                listener.onSessionInactivated();
            }
        }
    }
    
    /**
     * Clear sessionID and deactivate the session.
     */
    public void invalidateSession() {
        setSessionID(null);
        deactivateSession();
    }
    
    /*
     * verify thread controller.
     */
    private class VerifyThread extends Thread {
        @Override
        public void run() {
            // The loop is ended by clearing isVerifyThreadValid, disabling session management or
            // starting a newer thread. A sleeping thread notices only after its current sleep ends.
            while (isVerifyThreadValid && verifyThread == this) {
                if (isSessionManagementEnabled) {
                    requestVerifySession();
                    
                    // Advancing the level before sleeping means the very first sleep is already
                    // LEVEL1 (15 s), not LEVEL0. Later sleeps are 30 s, then 60 s from then on.
                    // stopVerifyThread resets the level to LEVEL0, so a restarted thread begins at
                    // 15 s again.
                    verifyRetryDelayLevel = verifyRetryDelayLevel.getNextDelayLevel();
                    try {
                        Thread.sleep(verifyRetryDelayLevel.getTimeMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        stopVerifyThread();
                    }
                } else {
                    PNLog.w(LogFilter.SESSION_CONTROLLER, "Stop verify thread.");
                    isVerifyThreadValid = false;
                }
            }
        }
    };
    
    private synchronized void startVerifyThread() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "startVerifyThread was called.");

        // stopVerifyThread nulls the reference without joining. A new thread object can therefore
        // be created while an old one is still finishing its sleep; the old one then ends, as it
        // is no longer the current thread.
        if (verifyThread == null) {
            verifyThread = new VerifyThread();
        }
        isVerifyThreadValid = true;
        // Threads cannot be restarted. If this one is already alive, setting the flag alone keeps
        // it looping.
        if (!verifyThread.isAlive()) {
            try {
                verifyThread.start();
            } catch (IllegalThreadStateException e) {
                PNLog.e(LogFilter.SESSION_CONTROLLER, e.getMessage());
            }
        } 
    }
    
    private synchronized void stopVerifyThread() {
        PNLog.d(LogFilter.SESSION_CONTROLLER, "stopVerifyThread was called.");
        verifyRetryDelayLevel = RetryDelayLevel.LEVEL0;
        isVerifyThreadValid = false;
        // Dropping the reference lets the next startVerifyThread build a fresh Thread, since a
        // finished thread cannot be started again.
        verifyThread = null;
    }
}
