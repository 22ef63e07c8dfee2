/*
 * Asks the server to import the Twitter friend graph, then calls the listener's success callback
 * without reading the answer.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

/**
 * Imports the Twitter friends of the linked account.
 */
public class TwitterImportTask extends GarbevanTask<TwitterManagerListener> {

	public TwitterImportTask(HTTPService service, TwitterManagerListener listener) {
		super(service, "/twitter/import_graph", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) {
		mListener.onTwitterImportGraphSuccess();
	}
}
