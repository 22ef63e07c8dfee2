/*
 * Posts to "/introspection/report" and tells the listener when an answer arrives; the answer body
 * itself is never read.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.ReportManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a report text to the server.
 */
public class IntrospectionReportTask extends GarbevanTask<ReportManagerListener> {

	public IntrospectionReportTask(HTTPService service, ReportManagerListener listener) {
		super(service, "/introspection/report", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		// Because of the null check, the task can run with no listener, and a successful answer is
		// then simply dropped.
		if (mListener != null) mListener.onReportSuccess(); // GarbevanController.sendReport passes none
	}
}
