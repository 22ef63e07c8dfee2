/*
 * Rewrites a JSON response so each object under a user key carries a freshly looked-up icon_url,
 * then hands the final JSON to a NativeRequest. onPostGarbevanExecute walks the tree recursively,
 * and each user starts one asynchronous image-URL lookup, counted in callCount. Each lookup's
 * callback counts itself in completeCount and calls onComplete. Setting length only after the walk
 * keeps onComplete from responding early, since -1 never equals a count.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.manager.NullManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeRequestTask extends GarbevanTask<ManagerListener> {
	
	String originalJson;
	int callCount = 0;
	int completeCount = 0;
	/**
	 * Stays -1 while the tree is being walked; it is then fixed to the number of lookups started.
	 */
	int length = -1;
	/**
	 * Set once any lookup returns an icon URL; it decides whether the rewritten tree or the
	 * original text is sent.
	 */
	boolean isChanged = false;
	final NativeRequest mRequest;
	private JSONObject result;

	public NativeRequestTask(HTTPService service, String api, NativeRequest request) {
		super(service, api, new NullManagerListener(request.defaultManagerListener), false);
		mRequest = request;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String json) {
				this.result = result;
				dictionaryByAppendingUserIconURL(result);
				originalJson = json;
				// Example: finding two users gives length 2. If one lookup has already finished,
				// completeCount is 1 and the call below does nothing until the second callback
				// makes it 2. With no users, both are 0 and the response goes out at once.
				length = callCount;
				onComplete();
			}
	
	void onComplete() {
		// Respond only after every icon lookup has finished
		if (length == completeCount) {
			if (isChanged) {
				mRequest.response = result.toString();
			} else {
				mRequest.response = originalJson;
			}
			mRequest.performCallback();
		}
	}
	
	public void cancel() {
		// Passes false to the superclass cancel, then cancels the NativeRequest as well.
		super.cancel(false);
		mRequest.cancel();
	}


	private JSONObject dictionaryByAppendingUserIconURL(JSONObject node) {
		Iterator ite = node.keys();
		while(ite.hasNext()) {
			final String key = ite.next().toString();
			if(key.equals("user")){		//userモデルだったらば
				try {
					// The user object is edited in place and put back under the same key.
					node.put("user", userDictionaryByAppendingUserIconURL(node.getJSONObject("user")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(key.equals("pending_friends") || key.equals("friends")) {
				// friend lists are left unchanged
			} else {
				try {
					Object child = node.get(key);
					Object result = null;
					if(child instanceof JSONObject) {
						result = dictionaryByAppendingUserIconURL((JSONObject) child);
					} else if(child instanceof JSONArray) {
						result = dictionaryByAppendingUserIconURL((JSONArray) child);
					}
					if(result != null)
						node.put(key, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return node;
	}

	private JSONArray dictionaryByAppendingUserIconURL(JSONArray array) {
		int length = array.length();
		for(int i = 0 ; i < length ; i++ ) {
			try {
				Object child = array.get(i);
				Object result = null;
				if(child instanceof JSONObject) {
					result = dictionaryByAppendingUserIconURL((JSONObject) child);
				} else if(child instanceof JSONArray) {
					result = dictionaryByAppendingUserIconURL((JSONArray) child);
				}
				if(result != null)
					array.put(i, result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	private JSONObject userDictionaryByAppendingUserIconURL(final JSONObject node){
		//アイコンを再取得して書き換える実装
        final User user = new User();
		UserModel userModel;
		try {
			// If building the UserModel fails, no lookup starts and callCount is not raised, so
			// that user does not hold up the response.
			userModel = new UserModel(node);
			user.updateFieldsFromUserModel(userModel);
			callCount++;
            GarbevanController.getInstance().getUserManager().getImageURLForUser(user, new UserManager.getImageURLUserListener() {					
					@Override
					public void onComplete(User result) {
						// Counted whether or not a user came back, so a failed lookup still lets
						// the response complete.
						completeCount++;
						if(result != null) {
							try {
								String url = result.getIconUrl();
								if(url != null) {
									isChanged = true;
									node.put("icon_url", url);
								}
							} catch (JSONException e) {
								PNLog.e(LogFilter.WEBUI_REQUEST, "catch Exception");
								e.printStackTrace();
							}
						}
						NativeRequestTask.this.onComplete();
					}
				});
		} catch (JSONException e1) {
			PNLog.e(LogFilter.WEBUI_REQUEST, "Failed Get UserModel.");
			e1.printStackTrace();
		}
		return node;
	}
	


}
