/*
 * Base for API tasks whose JSON reply is split into a success path and an error path. The
 * constructor prefixes the API path with the endpoint base and records the session ID current at
 * that moment. onPostExecute then sends an OK status to the subclass's onPostGarbevanExecute and
 * anything else to onPostGarbevanError. It calls onComplete only if neither throws, and routes any
 * exception to the listener's onException.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public abstract class GarbevanTask<Listener extends ManagerListener> extends JsonTask {
	
	protected final String mApi;
	protected final Listener mListener;
    /**
     * Read once in the constructor; a later session change does not update it.
     */
    private final String sessionID;

	public GarbevanTask(HTTPService service, String api, Listener listener, boolean multipartPost) {
		super(service, InternalSettings.mEndpointBase + api, multipartPost);
		mApi = api;
		mListener = listener;
		sessionID = GarbevanCore.getInstance().getSessionID();
	}
	
	private URI getURIOfAPI(){
		String target = InternalSettings.mEndpointBase + mApi;
		URI uri = null;
		try {
			uri = new URI(target);
		} catch (URISyntaxException e) {
			// On a malformed URI the error is printed and null is returned, so GarbevanError
			// receives a null URI.
			e.printStackTrace();
		}
		return uri;
	}

	protected abstract void onPostGarbevanExecute(JSONObject result, String originalJson) throws Exception;
	
	protected void onPostGarbevanError(JSONObject response, String originalJson) throws Exception {
		// The HTTP status passed to GarbevanError is always 0 here.
		GarbevanError pnError = new GarbevanError(getURIOfAPI(), 0, response);
		if(mListener != null) {
			mListener.onFailure(pnError);
		}
		// Drop the active session only if it is still the one this request used
		if (pnError != null && pnError.code != null && pnError.code.equals("invalid_session")) {
			// Example: the request ran with session A and the core now holds B; equals fails and B
			// stays active.
			if (GarbevanCore.getInstance().getSessionID() != null && GarbevanCore.getInstance().getSessionID().equals(sessionID)) {
				GarbevanCore.getInstance().setHasActiveSession(false);
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject result, String originalJson) {
		try {
			if( JSONUtil.isStatusOK(result) ) {
				onPostGarbevanExecute(result, originalJson);
			} else {
				onPostGarbevanError(result, originalJson);
			}
			if(mListener != null) {
				mListener.onComplete();
			}
		} catch (Exception e) {
			// Exceptions thrown by either subclass hook land here, so onComplete is skipped for
			// that response.
			onPostExecute(e);
		}
	}

	@Override
	protected void onPostExecute(Exception exception) {
		PNLog.w(LogFilter.HTTP_REQUEST, "Request " + mApi + " is Failed. " + ((exception==null) ? ("Exception is null") : exception.toString()));
		if(mListener != null) mListener.onException(exception);
	}

}
