package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the parameter list to url in the background and hands the JSON answer to the subclass on
 * the main thread. An HTTP error whose body is JSON still goes to the JSON overload.
 */
public abstract class JsonTask extends AsyncTask<List<BasicNameValuePair>, Integer, String> {

	private final HTTPService mService;
	private final String mUrl;
	private final boolean mMultipartPost;
	private Exception mException;

	public JsonTask(HTTPService service, String url, boolean multipartPost) {
		mService = service;
		mUrl = url;
		mMultipartPost = multipartPost;
	}

	protected abstract void onPostExecute(JSONObject result, String originalJson);

	protected abstract void onPostExecute(Exception exception);

	@Override
	protected String doInBackground(List<BasicNameValuePair>... params) {
		try {
			// Only the first parameter list is sent, or null when none was given. Multipart posts
			// pass an empty file map.
			return mService.postRequestWithUrl(mUrl, params.length > 0 ? params[0] : null,
					mMultipartPost ? new HashMap<String, File>() : null);
		} catch (HttpFailureException e) {
			// The error body is still returned, so a JSON error answer reaches the JSON overload.
			// The exception is kept for when the body is absent or not JSON.
			mException = e;
			return e.body;
		}
	}

	@Override
	protected void onPostExecute(String body) {
		// A null body passes on the stored exception. That exception is itself null if the service
		// returned null without throwing.
		if (body == null) {
			onPostExecute(mException);
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			// An HTTP failure outranks the parse error, so the caller sees the transport cause.
			onPostExecute(mException != null ? mException : e);
			return;
		}
		onPostExecute(json, body);
	}
}
