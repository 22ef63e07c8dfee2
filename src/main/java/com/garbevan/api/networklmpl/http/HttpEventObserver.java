/*
 * Runs on its own thread a loop that posts the session id to the event poll endpoint, logs the
 * answer's events array, then sleeps POLL_INTERVAL_MILLIS, until an error answer, a failure, an
 * interrupt or finish(). An HTTP failure that still carries a body is parsed like a normal answer,
 * so an error status with a JSON body reaches the status check and becomes onDisconnect. Listeners
 * sit in a concurrent map, so they can be registered from another thread while the loop iterates
 * them.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls "/event/poll" for the session's events. A lost session (error answer) is reported with
 * onDisconnect, a transport failure with onError; either ends the polling.
 */
public class HttpEventObserver extends Thread {

	/**
	 * Public and non-final, and read before each sleep; 30000 ms gives one poll about every 30 s
	 * plus the request time.
	 */
	public static long POLL_INTERVAL_MILLIS = 30000;
	private static final String API = "/event/poll";

	private final HTTPService mService;
	private final String mSessionId;
	private final Map<String, HttpEventObserverListener> mListeners = new ConcurrentHashMap<String, HttpEventObserverListener>();
	private volatile boolean mFinished;

	public HttpEventObserver(HTTPService service, String sessionId) {
		mService = service;
		mSessionId = sessionId;
	}

	public void registerListener(String key, HttpEventObserverListener listener) {
		// Registering under a key already in use replaces the earlier listener.
		mListeners.put(key, listener);
	}

	/** Stops the polling; no listener is called after this. */
	public void finish() {
		mFinished = true;
		// The interrupt wakes the loop from its sleep, which ends run() through the
		// InterruptedException branch without calling any listener.
		interrupt();
	}

	@Override
	public void run() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", mSessionId));
		while (!mFinished) {
			try {
				String body;
				try {
					body = mService.postRequestWithUrl(InternalSettings.mEndpointBase + API, params, null);
				} catch (HttpFailureException e) {
					// A failure without a body is a transport error; rethrowing it lands in the
					// generic catch below and is reported with onError.
					if (e.body == null) throw e;
					body = e.body;
				}
				JSONObject json = new JSONObject(body);
				if (!JSONUtil.isStatusOK(json)) {
					GarbevanError error = new GarbevanError(new URI(InternalSettings.mEndpointBase + API), 0, json);
					// Checked again because finish() may have run while the request was in flight.
					if (!mFinished) for (HttpEventObserverListener l : mListeners.values()) l.onDisconnect(error);
					return;
				}
				PNLog.i(LogFilter.HTTP_RESPONSE, "events: " + json.optJSONArray("events"));
				Thread.sleep(POLL_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				PNLog.w(LogFilter.HTTP_REQUEST, "event poll failed: " + e);
				if (!mFinished) for (HttpEventObserverListener l : mListeners.values()) l.onError(e.getMessage());
				return;
			}
		}
	}
}
