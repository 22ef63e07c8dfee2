package com.garbevan.api.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.AchievementUnlockTask;
import com.garbevan.api.tasks.AchievementUnlocksTask;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * [Garbevan SDK Internal]
 * 
 * Store unlocked achievement information to local database.
 * If achievements aren't connected to internet, 
 * this class stores unlocked achievement, and send server when it becomes connected.
 *
 */
public class AchievementManager {

    /**
     * [Garbevan SDK Internal]
     * Unlock achievements.
     * 
     * @param user It has an possibility to want to unlock achievement by user-B at user-A's computer.
     * @param httpService HTTPService
     * @param achievementIds Achievement IDs that tries to unlock.
     * @param listener AchievementManagerListener
     * @return AchievementUnlockTask
     */
    public final AchievementUnlockTask unlock(User user, HTTPService httpService, List<Integer> achievementIds, AchievementManagerListener listener) throws IllegalArgumentException {
        if (user == null) throw new IllegalArgumentException("Invalid parameter is found. (user)");
        if (httpService == null) throw new IllegalArgumentException("Invalid parameter is found. (httpService)");
        // An empty list is rejected here, so the size check below is always true.
        if (achievementIds == null || achievementIds.size() == 0) throw new IllegalArgumentException("Invalid paramter is found. (achievementIds)");
        
        // Stored locally before any network check so unlocks made offline or as a guest are kept.
        LocalAchievementDB.getInstance().unlockAchievements(achievementIds, user.getUserId());
        
        GarbevanCore core = GarbevanCore.getInstance();
        if(     user.isGuest() == false
        		&& achievementIds.size() != 0 
        		&& core.getSessionID() != null ){

            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            params.add(new BasicNameValuePair("achievements", StringUtil.join(achievementIds)));
            AchievementUnlockTask result = new AchievementUnlockTask(httpService, listener);
            result.execute(params);
            return result;
        }
        else {
            // Called without a null check, so this method needs a non-null listener, unlike
            // unlocks().
            listener.onFailure(GarbevanError.getNotLoggedInError());
            return null;
        }
    }
    
    /**
     * [Garbevan SDK Internal]
     * Get all old unlocked achievements from server.
     * 
     * @param user which is looking for one's achievemnets
     * @param httpService HTTPService
     * @param game Game whick is looking for achievements.
     * @param listener AchievementManagerListener
     */
    public final AchievementUnlocksTask unlocks(User user, HTTPService httpService, String game, AchievementManagerListener listener){
        
        // Requires a non-null user; guests and callers without an active session get a
        // not-logged-in failure.
        if(!user.isGuest() && GarbevanCore.getInstance().hasActiveSession()){
            AchievementUnlocksTask unlockTask = new AchievementUnlocksTask(httpService, listener);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            if(user.getUsername() != null)    params.add(new BasicNameValuePair("user", user.getUsername()));
            if(game != null)    params.add(new BasicNameValuePair("game", game));
            unlockTask.execute(params);   
            return unlockTask;
        }else{
            if(listener != null)
                listener.onFailure(GarbevanError.getNotLoggedInError());
            return null;
        }
        
    }

    /**
     * Get list of unlocked achievements.
     * @param user
     * @return list of unlocked achievements.
     */
    public static List<Achievement> getUnlockedAchievements(User user){

        LocalAchievementDB db = LocalAchievementDB.getInstance();
        List<Integer> unlockedAchievementIds = db.getUnlockedAchievements(user.getUserId());
        // Result order follows the master achievement list, not the stored IDs, and IDs missing
        // from the master list are dropped.
        List<Achievement> unlockedAchievements = new ArrayList<Achievement>(unlockedAchievementIds.size());
        List<Achievement> achievements = MasterManager.getInstance().getAchievements();
        for(Achievement achievement : achievements){
            if(unlockedAchievementIds.contains(achievement.getAchievementId())){
                // Copies are returned so callers cannot change the master list's objects.
                unlockedAchievements.add(new Achievement(achievement));
            }
        }

        return unlockedAchievements;

    }


    /**
     * Get user's total point of achievements.
     * @param user Getting total point about.
     * @return total point
     */
    public static int getPointOfUnlockedAchievements(User user){
        int totalPoint = 0;
        List<Achievement> achievements = getUnlockedAchievements(user);
        for(Achievement achievement : achievements){
            totalPoint += achievement.getValue();
        }

        return totalPoint;
    }
    
    public static List<Integer> getLockedAchievements(List<Integer> achievementIds){
    	List<Integer> lockedAchievementIds = new ArrayList<Integer>();
    	// A null or empty input gives an empty list, never null.
    	if( achievementIds == null || achievementIds.size() < 1 )  return lockedAchievementIds; 

    	GarbevanController garbevan = GarbevanController.getInstance();
        int userId = garbevan.getCurrentUser().getUserId();
    	for( Integer achievementId : achievementIds ){
    		if( !LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, userId)){
    			lockedAchievementIds.add(achievementId);
    		}
    	}
    	
    	return lockedAchievementIds;
    }


    /**
     * Show popup notification corresponding achivement unlocked to user.
     * @param garbevan GarbevanController
     * @param achievementIds Achievements has been unlocked.
     * @return total point
     */
    public static int showUnlockNotification(GarbevanController garbevan, List<Integer> achievementIds){
        // achievementIds must not be null; a null list throws NullPointerException, not
        // IllegalArgumentException.
        if(garbevan == null)
            throw new IllegalArgumentException("Garbevan is null.");
        if(achievementIds.size() < 1)
            throw new IllegalArgumentException("achievementIds is empty.");

        int totalPoint = 0;
        int userId = garbevan.getCurrentUser().getUserId();
        HashMap<Integer, Achievement> allAchievements = new HashMap<Integer, Achievement>();
        for(Achievement achievement : MasterManager.getInstance().getAchievements()){
            allAchievements.put(achievement.getAchievementId(), achievement);
        }
        
        for(Integer achievementId : achievementIds){
            if(allAchievements.containsKey(achievementId)){
                // Must run before these IDs are stored as unlocked, or no notification is shown
                // and zero points are counted.
                boolean noUnlockedEver = !LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, userId);
                if(noUnlockedEver){
                    // Notification
                    if(garbevan.getConfig().shouldShowAchievementNotification())
                        showNotification(garbevan, allAchievements.get(achievementId));
                    // Points are counted even when notifications are turned off in the config.
                    totalPoint += allAchievements.get(achievementId).getValue();
                }
            }
        }

        return totalPoint;        
    }

    /**
     * Show the unlock notification on a new thread.
     * @param pnController
     * @param achieve
     */
    private static void showNotification(GarbevanController pnController, Achievement achieve){
        // Runs on a new thread because getAchievementIcon may download the icon over the network.
        new Thread(new UnlockNotice(pnController, achieve)).start();
    }

    /**
     * Unlock notice of one achievement, run on a worker thread because the icon may be downloaded.
     */
    private static class UnlockNotice implements Runnable {

        private final GarbevanController mController;
        private final Achievement mAchievement;

        UnlockNotice(GarbevanController controller, Achievement achievement) {
            mController = controller;
            mAchievement = achievement;
        }

        public void run() {
            Drawable icon = AchievementManager.getAchievementIcon(mController, mAchievement);
            mController.getNotificationManager().show(icon, mAchievement.getTitle(), "+" + mAchievement.getValue(),
                    "%s", null, mAchievement.getDescription());
        }
    }

    /**
     * [Garbevan SDK Internal]
     * @param achievementId
     * @return true if already unlocked, false if not unlock
     */
    public boolean isUnlockedAchievement(int achievementId){
        if (achievementId < 0)
            throw new IllegalArgumentException("Invalid achievement ID.");

        GarbevanController garbevan = GarbevanController.getInstance();
        LocalAchievementDB db = LocalAchievementDB.getInstance();

        return db.isAchievementUnlocked(achievementId, garbevan.getCurrentUser().getUserId());
    }


    private final static Map<Integer, Achievement> getMapFromList(List<Achievement> achievements){

        // A null list gives null, not an empty map; on duplicate IDs the last one wins.
        if( achievements == null ) return null;
        
        Map<Integer, Achievement> map = new HashMap<Integer, Achievement>();
        for( Achievement achievement : achievements ) {
            map.put(achievement.getAchievementId(), achievement);
        }
        
        return map;
    }

    /**
     * Always returns a drawable: the bundled point icon is used when offline, when there is no
     * URL, for "missing.png", or on any load error.
     */
    static Drawable getAchievementIcon(GarbevanController garbevan, Achievement achievement){

        Drawable icon = null;

        if( garbevan.isConnectedToNetwork() == true && achievement.getIconUrl() != null ){
            try{
                URL url = new URL(achievement.getIconUrl());
                String fileName = new File(url.getPath()).getName();
                if(fileName.equals("missing.png"))
                    return garbevan.getAppContext().getResources().getDrawable(R.drawable.pn_achievement_point_icon);
                else{
                    InputStream is = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream returns null for unreadable data; the fallback below applies then.
                    if (bitmap != null) icon = new BitmapDrawable(bitmap);
                }
            }
            catch( Exception e ){
                PNLog.e(LogFilter.ACHIEVEMENT, e);
            }
        }

        if( icon == null )
            icon = garbevan.getAppContext().getResources().getDrawable(R.drawable.pn_achievement_point_icon);

        return icon;

    }

}
