/*
 * Handles the web UI's Facebook requests: linking, switching accounts, signing up, reading
 * profiles and posting to a wall. NativeController.performRequest invokes each public method by
 * name after setting request. Each method marks the request as waiting and answers it later from
 * an asynchronous listener through setAsOk or setAsError followed by performCallback. The link,
 * switch and signup flows start with startAuthorize. Their listeners wrap
 * request.defaultManagerListener, and the stored Facebook access token is read from
 * InternalSettings only after login succeeds.
 */
package com.garbevan.ui.controller;

import android.webkit.CookieManager;

import com.garbevan.Game;
import com.garbevan.InternalSettings;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController extends NativeController {

	/**
	 * Without an active session, the Facebook login never starts. The listener gets
	 * onFacebookLoginFailure at once, so the caller's failure branch answers the request with this
	 * message.
	 */
	private void startAuthorize( FacebookManagerListener listener ) {
		
		if (GarbevanCore.getInstance().hasActiveSession()) {
			FacebookManager.authorize( listener );
		} else {
			listener.onFacebookLoginFailure("Garbevan doesn't have active session.");
		}
	}
	
	/**
	 * Runs only when a session is active. removeAllCookie drops every WebView cookie, not only
	 * Facebook's. The stored Facebook keys are then set to null. link and signup_with_facebook
	 * call this before authorizing, and switch_by_account does not.
	 */
	private void deleteSettings() {
		
		GarbevanController garbevan = GarbevanController.getInstance();

		// There is no necessary to delete settings when we don't have an active session.
		if ( GarbevanCore.getInstance().hasActiveSession()) {
			// Erase cookie of Facebook
			CookieManager.getInstance().removeAllCookie();
			// Erase Facebook setttings in Garbevan
			garbevan.getInternalSettings().setFacebookKeys(null, null, null);
		}
	}
	
	public void link() {

		PNLog.i( LogFilter.SOCIAL, "Start link with Facebook." );
		request.waitForServerResponse();

        deleteSettings();

		// The outer listener wraps the default listener, so any outcome it does not override goes
		// through its NullFacebookManagerListener base.
		startAuthorize( new NullFacebookManagerListener(request.defaultManagerListener) {

			@Override
			public void onFacebookLoginSuccess() {
				
				// The inner listener takes this outer listener as its delegate, so its overrides
				// log and then forward. The outer listener does not override
				// onFacebookLinkSuccess, so the link result is handled by its base, which was
				// built around request.defaultManagerListener.
				GarbevanController.getInstance().linkFacebook( new NullFacebookManagerListener(this) {
					
					@Override
					public void onFacebookLinkSuccess(UserModel user) {
						PNLog.i( LogFilter.SOCIAL, "onFacebookLinkSuccess. " + ((user == null)? "" : user.toString()) );
						((FacebookManagerListener) delegate).onFacebookLinkSuccess(user);
					}
					
					@Override
					public void onFacebookLoginFailure( String message ) { 
						// A login failure during linking is forwarded to the outer
						// onFacebookLoginFailure, which answers the request as an error.
						PNLog.w( LogFilter.SOCIAL, "onFacebookLoginFailure. " + message );
						((FacebookManagerListener) delegate).onFacebookLoginFailure(message);
					}					
				} );			
			}
			
			@Override
			public void onFacebookLoginFailure( String message ) {
				
				request.setAsError(message);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {
				
				// Get back to Dashboard
				if ( request.dashboard == null ) {
					request.setAsError("Dashboard is null.");
					request.performCallback();
					delegateOnComplete();
				} else {
					request.dashboard.goBack();
				}
			}
		} );
	}
	
	@Deprecated
	public void unlink() {

		request.waitForServerResponse();
		try {
			// Logs out of the Facebook SDK first, then asks the server to unlink. A URL or I/O
			// exception from either call answers the request immediately, using a fixed message
			// when the exception has none.
			FacebookManager.logout( GarbevanController.getInstance().getAppContext() );
			GarbevanController.getInstance().unlinkFacebook(new NullFacebookManagerListener(request.defaultManagerListener));
		} catch (MalformedURLException e) {
			request.setAsError( (e.getMessage() == null )? "URL format is invalid." : e.getMessage() );
			request.performCallback();
			e.printStackTrace();
		} catch (IOException e) {
			request.setAsError( (e.getMessage() == null )? "Network problem occurs in Facebook SDK." : e.getMessage() );
			request.performCallback();
			e.printStackTrace();
		}
	}

	public void switch_by_account() {

		request.waitForServerResponse();
		
		// The flow matches link, but on login success the session is switched to the user bound to
		// the Facebook token rather than linking the current user.
		startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
			
			@Override
			public void onFacebookLoginSuccess() {
				
				GarbevanController garbevan = GarbevanController.getInstance();
				String accessToken = garbevan.getInternalSettings().getFacebookKey();
				garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this){
					
					// Only server maintenance and session creation are answered here. Every other
					// session outcome reaches the NullSessionManagerListener base, which was built
					// with this Facebook listener as its delegate.
					public void onServerMaintenance() {
						request.setAsError("Server maintenance.");
						request.performCallback();
						delegateOnComplete();
					}
					
					public void onSessionCreated(String session, User user, Game game, List<Splash> splash) {
						request.setAsOk();
						request.performCallback();
						delegateOnComplete();
					}
				});
			}
			
			@Override
			public void onFacebookLoginFailure( String message ) {
				
				request.setAsError(message);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {
				
				// Get back to Dashboard
				if ( request.dashboard == null ) {
					request.setAsError("Dashboard is null.");
					request.performCallback();
					delegateOnComplete();
				} else {
					request.dashboard.goBack();
				}
			}
		} );
	}
	
	public void signup_with_facebook() {
		
		request.waitForServerResponse();

        deleteSettings();

		// The flow follows switch_by_account, except that a guest whose Facebook account the
		// server does not know gets that account linked and a display name set instead of an
		// error.
		startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
			
			@Override
			public void onFacebookLoginSuccess() {
				
				final GarbevanController garbevan = GarbevanController.getInstance();
				final String accessToken = garbevan.getInternalSettings().getFacebookKey();

				garbevan.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this){

					@Override
					public void onFailure(GarbevanError error) {
						// Linking happens only for a guest user together with the error code
						// "not_found". Any other error, or a non-guest user, goes to
						// super.onFailure.
						if ( garbevan.isGuest() && error.code.equals("not_found")) {
							garbevan.linkFacebook(new NullFacebookManagerListener(delegate) {
								
								@Override
								public void onFacebookLinkSuccess(UserModel user) {
									
									// After linking, the same access token fetches the "me" object
									// to choose a display name.
									garbevan.getFacebookManager().requestWithOptions("me", accessToken, new HTTPDownload.downloadJSONFromURLInBackgroundListener() {
										
										@Override
										public void onSuccess(String json_string) {
											
											try {
												JSONObject obj = new JSONObject(json_string);
												// The name is chosen in this order: "username", then
												// "first_name", then "Player" plus the current user
												// id (for example "Player42" for user id 42).
												// Unparseable JSON also takes that last fallback.
												if (obj.has("username")) {
													updateUser(obj.getString("username"));
												} else if (obj.has("first_name")) {
													updateUser(obj.getString("first_name"));												
												} else {
													updateUser();
												}																			
											} catch (JSONException e) {
												updateUser();
											}
											// The home screen load and the OK answer come right
											// after updateUser is called, without waiting for its
											// listener. A rename failure reaches only that
											// listener's delegate.
											loadHomeScreen(request);
											request.setAsOk();
											request.performCallback();
											delegateOnComplete();
										}
										
										@Override
										public void onFailure(HttpFailureException exception) {
											
											// A failed profile fetch still ends as success, using
											// the "Player<userId>" fallback name.
											updateUser();
											loadHomeScreen(request);
											request.setAsOk();
											request.performCallback();
											delegateOnComplete();
										}


										private void updateUser() {
											updateUser("Player" + garbevan.getCurrentUser().getUserId() );
										}
										
										private void updateUser(final String name) {											
											garbevan.updateUserName(name, new NullUserManagerListener(delegate) {
												@Override
												public void onFailure(GarbevanError error) {
													// If the chosen name is taken, this retries once
													// with the "Player<userId>" name. If that name is
													// also taken, the failure is passed on.
													if ( error.code.equals("already_exists") && !name.equals("Player" + garbevan.getCurrentUser().getUserId()) ) {
														updateUser();
													} else {
														super.onFailure(error);
													}
												}
											});										
										}					
									});
								}
							});
						} else {
							super.onFailure(error);
						}
					}
                    

					// When the Facebook account already gives a session, the request is answered
					// OK with no linking or renaming.
					@Override
					public void onSessionCreated(String session, User user,	Game game, List<Splash> splash) {

						request.setAsOk();
						request.performCallback();
						delegateOnComplete();
					}
				});
			}
			
			@Override
			public void onFacebookLoginFailure( String message ) {
				
				request.setAsError(message);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onFacebookLoginCancel() {

				// Unlike link and switch_by_account, a cancel here is always an error, even when a
				// dashboard exists.
				request.setAsError("login has been canceled.");
				request.performCallback();
				delegateOnComplete();
			}
		} );
	}
	
	public void import_graph() {
		request.waitForServerResponse();
		// The result reaches the request only through the wrapped request.defaultManagerListener.
		GarbevanController.getInstance().getFacebookManager().importGraph(new NullFacebookManagerListener(request.defaultManagerListener));
	}
	
	public void profile() {

		request.waitForServerResponse();

		GarbevanController garbevan = GarbevanController.getInstance();
		// Fetches "me" with the stored token and returns the parsed object under the key
		// "profile". A JSON parse error answers with that exception's message.
		garbevan.sendRequestToFacebook("me", garbevan.getInternalSettings().getFacebookKey(), new Garbevan.RequestToFacebookListener() {
			@Override
			public void onSuccess(String json_string) {

				JSONObject json = null;
				
				try {
					json = new JSONObject(json_string);
				} catch (JSONException e) {
					e.printStackTrace();
					request.setAsError(e.getMessage());
					request.performCallback();
					return;
				}

				request.setAsOkWithObject(json, "profile");
				request.performCallback();
			}
			
			@Override
			public void onFailure(HttpFailureException exception) {
				PNLog.e( LogFilter.SOCIAL, "Facebook profile onFailure. message is " + exception.getMessage() );
				request.setAsError(exception.getMessage());
				request.performCallback();
			}
		} );
	}
	
	public void friend_profile() {
		
		request.waitForServerResponse();
		String user_id = request.getParams().get("user_id");

		// A missing or empty user_id is answered as an error with no message, before any network
		// call.
		if (user_id == null || user_id.length() == 0) {
			PNLog.e( LogFilter.SOCIAL, "User_id is NULL.");
			request.setAsError();
			request.performCallback();
			return;
		}

		GarbevanController garbevan = GarbevanController.getInstance();
		InternalSettings settings = garbevan.getInternalSettings();
		garbevan.sendRequestToFacebook(user_id, settings.getFacebookKey(), new Garbevan.RequestToFacebookListener() {
			@Override
			public void onSuccess(String json_string) {
				
				JSONObject json = null;
				
				try {
					json = new JSONObject(json_string);
				} catch (JSONException e) {
					e.printStackTrace();
					request.setAsError(e.getMessage());
					request.performCallback();
					return;
				}

				request.setAsOkWithObject(json, "profile");
				request.performCallback();
			}
			
			@Override
			public void onFailure(HttpFailureException exception) {
				// Unlike profile, a failure here carries no message.
				request.setAsError();
				request.performCallback();
			}
		} );
	}
	
	
	public void all_users() {
	}

	public void random_users() {
	}

	public void number_of_users() {
	}

	public void post_to_wall() {

		request.waitForServerResponse();

		Map<String, String> params = request.getParams();
		String message = params.get("message");
		String user_id = params.get("user_id");
		// A missing or empty user_id posts to the current user's own wall as "me". message is
		// passed on even when null.
		if ( user_id == null || user_id.length() == 0 ) {
			user_id = "me";
		}

		GarbevanController garbevan = GarbevanController.getInstance();
		InternalSettings settings = garbevan.getInternalSettings();
		garbevan.postToFacebookWall(user_id, settings.getFacebookKey(), message, new Garbevan.PostToFacebookWallListener() {
			
			@Override
			public void onSuccess(String message) {
				request.setAsOk();
				request.performCallback();
			}

			@Override
			public void onFailure(HttpFailureException exception) {
				PNLog.e(LogFilter.SOCIAL, "post_to_wall. Failure.");
				request.setAsError();
				request.performCallback();
			}
		} );
	}
	
	/**
	 * Either a null request or a null dashboard makes this a no-op.
	 */
	private void loadHomeScreen(NativeRequest request) {
		if (request != null && request.dashboard != null) {
			request.dashboard.loadHome();
		}
	}
}
