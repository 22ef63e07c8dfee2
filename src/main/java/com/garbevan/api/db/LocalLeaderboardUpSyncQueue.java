/*
 * Uploads the current user's unsent daily high-score records to the leaderboard service one at a
 * time, through a single shared instance. start() sets isRunning and calls doNextStep(), which
 * checks for a session, takes one unsent record from LocalLeaderboardDB and posts it. A successful
 * post writes the synced score back to the database, notifies the listener registered for that
 * leaderboard and calls doNextStep() again. The loop ends when no record is left, the session is
 * missing or a post fails, and stop() then clears both the running flag and every listener.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.api.manager.LeaderboardManagerListener;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

/**
 * [Garbevan SDK Internal]
 */
public class LocalLeaderboardUpSyncQueue {
    
    final private static int LeaderboardRetryInterval = 10;
    private static LocalLeaderboardUpSyncQueue mInstance = new LocalLeaderboardUpSyncQueue();
    /**
     * Set by start() and cleared only by stop(); while it is true, further start() calls just
     * register listeners.
     */
    private boolean isRunning = false;
    private HashMap<Integer, LeaderboardManagerListener> listeners;
    
    private LocalLeaderboardUpSyncQueue(){
        this.listeners = new HashMap<Integer, LeaderboardManagerListener>();
    }
    
    public static LocalLeaderboardUpSyncQueue getInstance(){
        return mInstance;
    }
    
    private void sendDailyHighscoreOnLeaderboard(final LeaderboardRecord dailyHighScore){

        PNLog.d(LogFilter.DB, "Start DailyHighScore:" + dailyHighScore.score + " CommitScore:"+ dailyHighScore.commitScore);
        
        GarbevanController controller = GarbevanController.getInstance();
        final int leaderboardId = dailyHighScore.leaderboardId;

        long score = dailyHighScore.score;
        // Delta records post only the part not yet committed: a score of 150 with a commitScore of
        // 100 posts 50.
        if(dailyHighScore.isDelta)
            score = score - dailyHighScore.commitScore;
        
        // A failed post tells the listeners and stops the queue; the next start() retries it.
        controller.getLeaderboardManager().post(score, leaderboardId, dailyHighScore.isDelta, new NullLeaderboardManagerListener(){
            @Override
            public void onLeaderboardPostSuccess(Rank userRank) {
                
                LocalLeaderboardDB db = LocalLeaderboardDB.getInstance();

                // dailyhighscore with BestSync.
                db.setSyncDateOnDailyHighScore(dailyHighScore, userRank.getScore());
                // setSyncScore on Leaderboard DB.
                db.setSyncScore(userRank.getScore(), leaderboardId, userRank.getUser().getUserId());

                // post 한번 성공했으니, 다음 게시물에 대해 처리.
                LeaderboardManagerListener listener = listeners.get(leaderboardId);
                // Listeners are keyed by leaderboard ID, so only the one registered for this
                // record's leaderboard hears of the success.
                if(listener != null)
                    listener.onLeaderboardPostSuccess(userRank);
                
                // Sends the next record from inside the callback, so the chain continues until
                // getUnsentDailyHighscore returns null.
                doNextStep();
                
            }

            @Override
            public void onFailure(GarbevanError error) {
                // Must come before stop(), which clears the listeners that would receive this
                // error.
                fireFailureEvent(error);
                stop();
            }

            @Override
            public void onException(Exception exn) {
                fireFailureEvent(new GarbevanError("", exn));
                stop();
            }
        });

    }

    private void doNextStep(){
        
        GarbevanCore garbevanCore = GarbevanCore.getInstance();

        boolean hasSession = garbevanCore.hasActiveSession();
        // Without a session, every listener gets the not-logged-in error and the queue stops
        // before touching the database.
        if(!hasSession){
            fireFailureEvent(GarbevanError.notLoggedInError);
            stop();
            return;
        }
        
        GarbevanController controller = GarbevanController.getInstance();
        final LocalLeaderboardDB db = LocalLeaderboardDB.getInstance();
        // DailyHighscore의 처리.
        LeaderboardRecord dailyHighScore = db.getUnsentDailyHighscore(controller.getCurrentUser().getUserId());
        if(dailyHighScore != null){
            PNLog.d(LogFilter.LEADERBOARDS, "has exist unsentDailyHighscore " + dailyHighScore.score);
            sendDailyHighscoreOnLeaderboard(dailyHighScore);
        }else{
            PNLog.d(LogFilter.LEADERBOARDS, "hasn't exist unsentDailyHighscore... So call stop.");
            // An empty queue stops without calling any listener, so listeners registered for this
            // run are dropped silently.
            stop();
        }

    }
    
    synchronized private void fireFailureEvent(GarbevanError error){
        
        for(LeaderboardManagerListener listener : this.listeners.values())
            listener.onFailure(error);
        
    }
    
    /**
     * A second listener for the same leaderboard replaces the first; the put runs under the same
     * lock as stop().
     */
    synchronized public void start(int leaderboardId, LeaderboardManagerListener listener){
        
        this.listeners.put(leaderboardId, listener);
        start();
        
    }
    
    synchronized public void start(){
        // A second start() while a run is active does nothing beyond the listener put, and that
        // listener is served by the running loop.
        if(!this.isRunning){
            this.isRunning = true;
            doNextStep();
        }
    }
    
    synchronized private void stop(){
        this.isRunning = false;
        this.listeners.clear();
    }
    
}
