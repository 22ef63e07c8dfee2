/*
 * Wraps one lazily created Facebook SDK client together with the server requests that link,
 * unlink, import and verify a Facebook account. authorize opens the SDK login dialog from the main
 * activity. On success it stores the access token and expiry in InternalSettings, and link later
 * sends that stored token to the server. onFacebookAuthorize is meant to receive the host
 * activity's onActivityResult arguments so the SDK can finish that dialog flow. unlink, and
 * verifyToken when no Facebook token comes back, clear the stored keys. postToWall and
 * requestWithOptions call the Graph API directly with a token the caller supplies, and only while
 * a session is active.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.FacebookImportTask;
import com.garbevan.api.tasks.FacebookLinkTask;
import com.garbevan.api.tasks.FacebookUnlinkTask;
import com.garbevan.api.tasks.SocialTokensTask;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class FacebookManager {

	/** Facebook Permission */
    public static final String[] FB_PERMISSION = {
    	"user_about_me, user_birthday, read_friendlists, offline_access, read_stream, publish_stream"
    }; 
	
    /** for connect & unconnect Facebook */
    private static Facebook mFacebook = null;
    
    /** Graph API base; settable so tests can point it at the stand-in server. */
    public static String FB_GRAPH_URL = "https://graph.facebook.com/";
    
    /**
     * Synchronized so that callers arriving at the same time on first use share one client built
     * from the configured app id. The same instance then serves authorize, authorizeCallback and
     * logout.
     */
    private static synchronized Facebook getFacebook() {
    	if (mFacebook == null) {
        	mFacebook = new Facebook(InternalSettings.mFacebookAppID);
    	}
    	return mFacebook;
    }
    
    /**
    * Handling onActivityResult
    */
    public void onFacebookAuthorize(final int requestCode, final int resultCode, final Intent data) {
        
        // Without a controller or an active session the SDK result is dropped, and no listener
        // hears about it.
        final GarbevanController garbevan = GarbevanController.getInstance();
        
        if (garbevan == null) {
            // nothing to do
            return;
        }

        if (! GarbevanCore.getInstance().hasActiveSession()) {
            return;
        }
        
        if (getFacebook() != null) {
            getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
    }
    
	/**
	 * Each of the four SDK callbacks reports exactly one outcome method on the listener and then
	 * onComplete, so a listener can treat onComplete as the final signal of the login attempt.
	 */
	public static final void authorize(final FacebookManagerListener listener) {
		getFacebook().authorize(GarbevanController.getMainActivity(), FB_PERMISSION, new Facebook.DialogListener() {
		
			public void onCancel() {
				
				PNLog.d(LogFilter.SOCIAL, "onCancel has been called by Facebook SDK.");
				
				listener.onFacebookLoginCancel();
				
				listener.onComplete();
			}
	
			public void onError(final DialogError e) {
	
				PNLog.w(LogFilter.SOCIAL, "onError has been called by Facebook SDK."
						+ " error is " + ((e == null) ? "NULL" : e.getMessage()));
				
				listener.onFacebookLoginFailure("onError has been called by Facebook SDK.");
				
				listener.onComplete();
			}
			
			public void onFacebookError(final FacebookError e) {
	
				PNLog.w(LogFilter.SOCIAL, "onFacebookError has been called by Facebook SDK."
						+ " error is " + ((e == null) ? "NULL" : e.getMessage()));
				
				listener.onFacebookLoginFailure("onFacebookError has been called by Facebook SDK.");
				
				listener.onComplete();
			}
	
			// Saves the app id, the "access_token" value and the "expires_in" value from the
			// dialog result. link reads this stored token back as its "token" parameter.
			public void onComplete(final Bundle values) {
	
				final GarbevanController garbevan = GarbevanController.getInstance();
				
				garbevan.getInternalSettings().setFacebookKeys(
						InternalSettings.mFacebookAppID,
	                    values.getString("access_token"),
	                    values.getString("expires_in")
	                    );
				
				listener.onFacebookLoginSuccess();				
				
				listener.onComplete();
			}
		});
	}
	
	public static final void logout(final Context context) throws MalformedURLException, IOException {
		getFacebook().logout(context);
	}
	
	/**
	 * @hide
	 */
	public final FacebookLinkTask link(final FacebookManagerListener listener) {
		
		// Stays null when the listener is null; in that case no request is sent and nothing is
		// reported. It also stays null on both failure branches.
		FacebookLinkTask task = null;
		
		if (listener != null) {
		    
			final GarbevanController pnController = GarbevanController.getInstance();
			final InternalSettings settings = pnController.getInternalSettings();
			
			// A missing or empty stored key means authorize has not stored a token, or unlink or
			// verifyToken has cleared it. This is reported as a GarbevanError with code 0 before
			// any session check.
			if (settings.getFacebookKey() != null && settings.getFacebookKey().length() != 0) {
			    if(GarbevanCore.getInstance().hasActiveSession()){
			        final HTTPService httpService = pnController.getHttpService();
			        
			        // Only the success callback is overridden here. It merges the returned user
			        // model into the current user, sets the Facebook icon URL, saves the icon and
			        // persists the user data before it forwards to the caller's listener and
			        // signals completion.
			        final FacebookLinkTask facebookLinkTask = new FacebookLinkTask(httpService, new NullFacebookManagerListener(listener) {
						@Override
						public void onFacebookLinkSuccess(UserModel user) {
							User currentUser = pnController.getCurrentUser();
							currentUser.updateFieldsFromUserModel(user);
							currentUser.setFacebookIconUrl();
		                    pnController.saveCurrentUserIcon();
		                    //update the user information
		                    Preferences.saveCurrentUserData(pnController.getAppContext(), currentUser);
			    		    ((FacebookManagerListener)delegate).onFacebookLinkSuccess(user);
			    		    delegateOnComplete();
				    	}
					});
			        
			        // The request carries the session id, the network fixed to "facebook" and the
			        // token stored by authorize.
			        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
					params.add(new BasicNameValuePair("network", "facebook"));
					params.add(new BasicNameValuePair("token", pnController.getInternalSettings().getFacebookKey()));
					task = (FacebookLinkTask) facebookLinkTask.execute(params);
			    }
			    else{
			        listener.onFailure(GarbevanError.getNotLoggedInError());
                    listener.onComplete();
			    }
			
			} else {
				final String message = "GarbevanController hadn't authorized the Facebook.";
				listener.onFailure(new GarbevanError(null, 0, message, message, message));
				listener.onComplete();
			}
		}
		
		return task;
	}
	
	/**
	 * @hide
	 */
	public final FacebookUnlinkTask unlink(final FacebookManagerListener listener) {
		FacebookUnlinkTask task = null;
		
		// Unlike link, a null listener does not stop the request; it is skipped when reporting
		// the success or a missing session.
		if(GarbevanCore.getInstance().hasActiveSession()){
		    
	        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
	        
	        // On success all three stored Facebook keys are cleared and the user's Facebook status
	        // is reset before saving. After that, link fails with the not-authorized error until
	        // authorize runs again.
	        final FacebookUnlinkTask facebookUnlinkTask = new FacebookUnlinkTask(httpService, new NullFacebookManagerListener(listener) {
	        	@Override
				public void onFacebookUnlinkSuccess(UserModel user) {
	        		
	        		final GarbevanController garbevan = GarbevanController.getInstance();

	        		garbevan.getInternalSettings().setFacebookKeys(null, null, null);
	            	
	            	final User currentUser = garbevan.getCurrentUser();
	            	currentUser.resetFacebookStatus();
                    garbevan.saveCurrentUserIcon();
                    
                    Preferences.saveCurrentUserData(garbevan.getAppContext(), currentUser);
                	
	            	if (listener != null) listener.onFacebookUnlinkSuccess(user);
	    		    delegateOnComplete();
		    	}
			});
	        
	        // Unlike link, no token is sent; only the session and the network name go to the
	        // server.
	        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
			params.add(new BasicNameValuePair("network", "facebook"));
			task = (FacebookUnlinkTask) facebookUnlinkTask.execute(params);
		} else {
			if (listener != null) {
				listener.onFailure(GarbevanError.getNotLoggedInError());
	        	listener.onComplete();
			}
		}
		
		return task;
	}
    
	/**
	 * @hide
	 */
	public final FacebookImportTask importGraph(final FacebookManagerListener listener) {
	
		// No session or token check is made here, unlike link and unlink; only the session
		// parameter is sent.
		final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        
		final FacebookImportTask facebookImportTask = new FacebookImportTask(httpService, listener);
        
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (FacebookImportTask) facebookImportTask.execute(params);
	}
	
	/**
	 * @hide
	 * @param socialServiceManager
	 * @param facebookManagerlistener
	 */
	public final SocialTokensTask verify(
			final SocialServiceManager socialServiceManager,
			final FacebookManagerListener facebookManagerlistener) {
		// Fetches the social tokens using the game secret. On success the token set goes to
		// verifyToken with the original listener, and completion is signalled afterwards, because
		// verifyToken itself never calls onComplete.
		return socialServiceManager.tokens(GarbevanController.getInstance()
				.getConfig().getGameSecret(),
				new NullSocialServiceManagerListener(facebookManagerlistener) {
					@Override
					public void onTokensSuccess(TokensModel tokensModel) {
						verifyToken(tokensModel, (FacebookManagerListener)delegate);
						delegateOnComplete();
					}

				}
				);
	}
	
	public void verifyToken(final TokensModel tokensModel, final FacebookManagerListener facebookManagerlistener) throws IllegalArgumentException {
		
		// Both arguments are required; a null for either throws before any stored key is touched.
		if (tokensModel == null || facebookManagerlistener == null) {
			throw new IllegalArgumentException();
		}		
		
		// With no "facebook" entry, the stored keys are cleared and a "not_linked" failure with
		// code -1 is reported. With an entry, the token is stored with a null expiry, and success
		// is reported with the token id, an empty string, the token and true.
		final TokensModel.Token facebookToken = tokensModel.tokens.get("facebook");
		if (facebookToken == null) {
			GarbevanController.getInstance().getInternalSettings().setFacebookKeys(null, null, null);
			facebookManagerlistener.onFailure(new GarbevanError(null, -1, "not_linked", "not_linked", "Not linked with Facebook"));
		} else {
			GarbevanController.getInstance().getInternalSettings().setFacebookKeys(InternalSettings.mFacebookAppID, facebookToken.token, null);
			facebookManagerlistener.onFacebookVerifySuccess(facebookToken.id, "", facebookToken.token, true);
		}
		
	}
	
	/**
	 * post data to the Facebook wall.
	 * @param uid Facebook UserID
	 * @param message
	 * @param facebook_access_token Facebook AccessToken
	 * @param listener
	 */
	public final void postToWall(final String uid, final String message, final String facebook_access_token, final HTTPUpload.uploadFileToURLListener listener) {
	        
	    if (GarbevanCore.getInstance().hasActiveSession()) {
    		
    		final String uploadURL = FB_GRAPH_URL + uid + "/feed";
    		final HTTPUpload task = new HTTPUpload();
    		final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    		pairs.add(new BasicNameValuePair("access_token", facebook_access_token));
    		pairs.add(new BasicNameValuePair("message", message));
    		task.uploadFileToURL(uploadURL, pairs, listener);
    		
    	} else {
    		// Without a session no request is made, and the failure is wrapped in an
    		// HttpFailureException. The listener must be non-null on this path.
    		listener.onFailure(new HttpFailureException(new Exception("not logged in.")));
    	}
	}
	
	public final void requestWithOptions(final String options, final String facebook_access_token, HTTPDownload.downloadJSONFromURLInBackgroundListener listener) {
	    
	    if (GarbevanCore.getInstance().hasActiveSession()) {
    		
    		final String downloadURL = FB_GRAPH_URL + options;
    		final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    		pairs.add(new BasicNameValuePair("access_token", facebook_access_token));
    		
    		HTTPDownload.downloadJSONFromURLInBackground(downloadURL, pairs, listener);
    		
    	} else {
    		PNLog.w(LogFilter.GARBEVAN_CONTROLLER, "not Login."); 
    		listener.onFailure(new HttpFailureException(new Exception("not logged in.")));
    	}
	}
}
