/*
 * Shows a stored splash chosen by the id in the launching intent and closes itself when the splash
 * is touched, dismissed or not found. onCreate finds the splash in saved preferences and decrypts
 * the game key and secret, which getGameConfig passes into the Config; onStart then asks the
 * splash manager to display it with mListener.
 */
package com.garbevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbevan.api.manager.SplashManagerListener;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.List;

public class SplashActivity extends GarbevanActivity {
	
	private String mGameKey;
	private String mGameSecret;
	private Activity mActivity;
	private Context mContext;
	private Splash mSplash;
	
	private SplashManagerListener mListener = new SplashManagerListener() {

		@Override
		public void onTouchSplash() {
			finish();
		}
		
		@Override
		public void onShowDialog() {
			
		}

		@Override
		public void onTouchDismissSplash() {
			finish();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	PNLog.d(LogFilter.SPLASH, "Start");
    	mActivity = this;
    	mContext = this;
    	Intent intent = getIntent();
    	// -1 marks a missing extra; mSplash then stays null and onStart finishes the activity at
    	// once.
    	int splashId = intent.getIntExtra("splash_id", -1);
    	if(splashId != -1){
    		mSplash = getSplashAtID(splashId);
    		if(mSplash != null){
	    		// The splash's start-at value serves as the decryption key for both intent
	    		// strings.
	    		mGameKey = Aes256.decryptString(mSplash.getStartAt(), intent.getStringExtra("game_key"));
	    		mGameSecret = Aes256.decryptString(mSplash.getStartAt(), intent.getStringExtra("game_secret"));
    		} else{
    			PNLog.w(LogFilter.SPLASH, "Splash doesn't exist in Preference.");
    		}
    	}
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onStart() {
    	super.onStart();
    	if(mSplash != null){
	    	GarbevanController.getInstance().getSplashManager().showSplash(mContext, mActivity, mSplash, mListener);
    	} else{
    		PNLog.w(LogFilter.SPLASH, "Splash doesn't exist in Preferece.");
			finish();
    	}
    }

	@Override
	protected Config getGameConfig() {
		// Key and secret are null when no splash was found.
		return new Config(mContext, mGameKey, mGameSecret, "", null);
	}

	@Override
	protected void addNotificationBarView() {
		
	}
	
	private Splash getSplashAtID(int splash_id){
		Splash splash = null;
		List<Splash> splashes = Preferences.getAllSplashes(mContext);
		for(Splash sp : splashes){
			// The first splash with a matching id wins; no match gives null.
			if(sp.getSplashId() == splash_id){
				splash = sp;
				break;
			}
		}
		return splash;
	}
}
