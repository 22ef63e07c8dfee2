/*
 * Posts to /facebook/import_graph through GarbevanTask and, when onPostGarbevanExecute runs, only
 * calls onFacebookImportGraphSuccess; the answer's content is ignored.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the Facebook friends of the linked account.
 */
public class FacebookImportTask extends GarbevanTask<FacebookManagerListener> {

	public FacebookImportTask(HTTPService service, FacebookManagerListener listener) {
		super(service, "/facebook/import_graph", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onFacebookImportGraphSuccess();
	}
}
