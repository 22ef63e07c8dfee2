package com.garbevan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.controller.NativeController;
import com.garbevan.ui.parts.DashboardView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request from the dashboard's JavaScript: the path picks a NativeController and selector,
 * "guid" names the callback and "session" is kept apart from the other params.
 */
public class NativeRequest {

	public String session;
	public DashboardView dashboard;
	private Uri url;
	private Map<String, String> params;
	private NativeController controller;
	private String callbackMethodName;
	private GarbevanError error;
	public String response;
	public NativeRequestController requestController;
	public String selectorName;
	private static final String WAIT_FOR_SERVER_RESPONSE = "wait_for_server_response";

	// these members are for Native API
	private StartActivityForResultCallback callback;

	public interface StartActivityForResultCallback {
		public void onActivityResult(Intent data);
	}

	// this member uses canceling asynctask request from javascript call.
	public AsyncTask<?, ?, ?> pendingTask = null;

	private boolean isCancelled = false;

	// prevent over call.
	boolean mIsPerformed = false;

	// whether Request is going to keep as thead pending on background.
	private boolean isPending = false;

	// whether Request is already push on thread.
	private boolean isKeeping = false;

	// default listener
	private static final NativeRequestListener nullListener = new NativeRequestListener() {
		@Override
		public void onCancel() {
			// ignore cancel
		}
	};

	// listener to override.
	private NativeRequestListener mListener;

	// Shared listener that answers the request with ok or error.
	public final ManagerListener defaultManagerListener = new ManagerListener() {

		@Override
		public void onComplete() {
			PNLog.i(LogFilter.NATIVE_REQUEST, "onComplete called performed:" + mIsPerformed);

			if (!mIsPerformed) {
				setAsOk();
				performCallback();
			}
		}

		@Override
		public void onFailure(GarbevanError error) {
			PNLog.w(LogFilter.NATIVE_REQUEST, "onFailure:" + error);

			// an error without a code still has to reach the page as ng (else onComplete turns it to ok)
			setAsError(error.code != null ? error.code : error.toString());
			performCallback();
		}

		@Override
		public void onException(Exception exn) {
			PNLog.w(LogFilter.NATIVE_REQUEST, "onException. " + (exn == null ? "Exception is null" : exn.getMessage()));
			if (exn != null) {
				exn.printStackTrace();
			}

			setAsError(exn == null ? null : exn.getMessage());
			performCallback();
		}
	};

	/**
	 * The listener starts as nullListener so cancel() can call it without a null check.
	 */
	public NativeRequest(String path, NativeRequestController requestController, DashboardView dashboard) {
		this.url = Uri.parse(path);
		this.requestController = requestController;
		this.dashboard = dashboard;
		this.mListener = nullListener;
		parseUrl();
	}

	/**
	 * Path "/user/show?guid=g1" gives controller path "user" and selector "show"; with no second
	 * segment the selector is "index". An empty path makes segs.get(0) throw.
	 */
	public void parseUrl() {
		List<String> segs = url.getPathSegments();
		String controllerPath = segs.get(0);
		if (segs.size() > 1) {
			this.selectorName = segs.get(1);
		} else {
			this.selectorName = "index";
		}
		
		// On any of these failures controller stays null, so run() only logs "No controller" and
		// no callback is made.
		try {
			Class<?> controllerClass = NativeController.classFromControllerPath(controllerPath);
			controller = (NativeController)controllerClass.newInstance();
		} catch (ClassNotFoundException e) {
			PNLog.e(LogFilter.NATIVE_REQUEST, "Controller(" + controllerPath + ") not found. Does " + NativeController.nameFromControllerPath(controllerPath) + " exist in the build target?");
		} catch (IllegalAccessException e) {
			PNLog.e(LogFilter.NATIVE_REQUEST, "Constructor of controller(" + controllerPath + ") can not access. Is constructor of " + NativeController.nameFromControllerPath(controllerPath) + " is public?");
		} catch (InstantiationException e) {
			PNLog.e(LogFilter.NATIVE_REQUEST, "Non-Parametric Constructor of controller(" + controllerPath + ") not found. Does non-patametric constructor of " + NativeController.nameFromControllerPath(controllerPath) + " exist in the class?");
		} catch(ClassCastException e) {
			PNLog.e(LogFilter.NATIVE_REQUEST, "Can not cast controller(" + controllerPath + "). Is " + NativeController.nameFromControllerPath(controllerPath) + " super-class of NativeController?");
		}
		
		callbackMethodName = url.getQueryParameter("guid");
		session = url.getQueryParameter("session");
	}
	
	/**
	 * Built once and cached. Pairs with no "=" value are dropped, and a repeated key keeps its
	 * last value. Each value is URL-decoded after the split. A URL with no query makes
	 * getEncodedQuery() return null, so the split throws.
	 */
	public Map<String, String> getParams() {
		if (params == null) {
			params = new HashMap<String, String>();
			for(String param : url.getEncodedQuery().split("&")) {
				String[] keyAndValue = param.split("=", 2);
				// guid and session are left out because parseUrl() already holds them.
				if ( keyAndValue.length > 1 &&
						!"guid".equals(keyAndValue[0]) &&
						!"session".equals(keyAndValue[0]) ) {
					params.put(keyAndValue[0], Uri.decode(keyAndValue[1]));
				}
			}
		}
		
		return params;
	}
	
	public boolean isPerformed() {
		return mIsPerformed;
	}
	
	public void setPerformed(boolean isPerformed) {
		this.mIsPerformed = isPerformed;
	}
	
	/**
	 * Controllers that finish synchronously leave error null and get their callback here. A
	 * pending request carries the WAIT_FOR_SERVER_RESPONSE pseudo error, so the callback waits for
	 * the server.
	 */
	public void run() {
		if (controller != null) {
			controller.performRequest(this);
			if (error == null) {
				performCallback();
			} else {
				// If request is pending, error has pseudo error(wait_for_server_response) to wait for server reponse.
				// The case, just return. Otherwise request is error.
				if(!error.code.equals(WAIT_FOR_SERVER_RESPONSE)) {
					PNLog.e(LogFilter.NATIVE_REQUEST, error.toString());
				}
			}
		} else {
			PNLog.e(LogFilter.NATIVE_REQUEST, "No controller");
		}
	}
	
	/**
	 * Delivers the response at most once. mIsPerformed is set only when JavaScript is actually
	 * loaded, so an "ng only", cancelled or callback-less call can still be followed by a later
	 * one.
	 */
	public void performCallback() {
		// prevent over call
		if (mIsPerformed) {
			PNLog.e(LogFilter.NATIVE_REQUEST, "This request has already performed.");
			PNLog.e(LogFilter.NATIVE_REQUEST, "response:" + response);

		} else {
			// Remove request from thread before execute javascript
			if ( isPending && !isKeeping ) {
				NativeConnection.pullRequest(this);
			}
			
			// The bare "ng" string from setAsError() with no message is never sent to JavaScript.
			if (response != null && response.equals("{\"status\":\"ng\"}")) {
				PNLog.w(LogFilter.NATIVE_REQUEST, "response is ng only. So not called javascript method.");
			} else if ( isCancelled ) {
				PNLog.i(LogFilter.NATIVE_REQUEST, "performCallback isCancelled = true");
			} else if ( callbackMethodName == null ) {
				PNLog.i(LogFilter.NATIVE_REQUEST, "No Callback method");
			} else {
				// Escape backslashes and double quotes so the response fits in a JavaScript string literal.
				String stringInJavaScript = response == null ? "[]" : response.replace("\\", "\\\\").replace("\"", "\\\"");
				String javascript = String.format("GarbevanConnect._postMessage(%1$s,$.parseJSON(\"%2$s\"))", JSONObject.quote(callbackMethodName), stringInJavaScript);

				PNLog.i(LogFilter.NATIVE_REQUEST, selectorName + " -> response:" + javascript);

				mIsPerformed = true;
				dashboard.loadUrl("javascript:" + javascript);
			}
		}
	}

	/**
	 * Unlike performCallback(), this never checks mIsPerformed, so one request can call several
	 * JavaScript functions. The method name is inserted unquoted as a function expression.
	 */
	public void performCallbackWithMethod(String method) {
		// This method perform in the case that requires performing multiple callback in a request.
		// (mIsPerformed is allowed to call twice.)

		// Remove request from thread before execute javascript
		if ( isPending && !isKeeping) {
			NativeConnection.pullRequest(this);
		}

		if (response != null && response.equals("{\"status\":\"ng\"}")) {
			PNLog.i(LogFilter.NATIVE_REQUEST, "response ng");
		} else if ( isCancelled ) {
			PNLog.i(LogFilter.NATIVE_REQUEST, "performCallback isCancelled = true");
		} else if ( callbackMethodName == null ) {
			PNLog.i(LogFilter.NATIVE_REQUEST, "No Callback method");
		} else {
			// Escape backslashes and double quotes so the response fits in a JavaScript string literal.
			String stringInJavaScript = response == null ? "[]" : response.replace("\\", "\\\\").replace("\"", "\\\"");
			String javascript = String.format("%1$s($.parseJSON(\"%2$s\"))", method, stringInJavaScript);

			PNLog.i(LogFilter.NATIVE_REQUEST, "response:" + javascript);

			mIsPerformed = true;
			dashboard.loadUrl("javascript:" + javascript );
		}

	}
	
	/**
	 * Skips every check except cancellation and does not set mIsPerformed.
	 */
	public void performCallbackWithJSString(String javascript){
		// Runs the given javascript as is, unless the request is cancelled.
		if ( isCancelled ) {
			PNLog.i(LogFilter.NATIVE_REQUEST, "performCallbackWithJSString isCancelled = true");
		} else {
			dashboard.loadUrl( "javascript:" + javascript );
		}
	}
	
	/**
	 * Registers with NativeConnection only once. If waitForServerResponse() already pushed the
	 * request, it is not pushed again.
	 */
	public void keepRequest() {
		if (!isKeeping) {
			if (isPending == false) {
				NativeConnection.pushRequest(this);
			}

			isKeeping = true;
		}
	}

	/**
	 * Calling this again does nothing. The pseudo error stops run() from calling back right away.
	 */
	public void waitForServerResponse() {
		// If request use to recieve server response, push request to the background thread.
		if (isPending == false) {
			if( isKeeping == false ) {
				NativeConnection.pushRequest(this);
			}

			isPending = true;

			// Set error for waiting server response. If this error is set, request does not call performallback.
			error = new GarbevanError(null, 4147, WAIT_FOR_SERVER_RESPONSE, "", "Waiting for server response.");
		}
	}
	
	/* native response assistant */
	public void setAsOk() {
		response = "{\"status\":\"ok\"}";
	}
	public void setAsError() {
		response = "{\"status\":\"ng\"}";
	}
	/**
	 * A null message leaves "error" out, because JSONObject.put removes the key on null.
	 */
	public void setAsError(String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", "ng");
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response = json.toString();
	}
	/**
	 * On a JSON failure the response is "" rather than null, so the callback still sends an empty
	 * string.
	 */
	public void setAsOkWithObject(Object data, String key) {
		JSONObject json = new JSONObject();

		try {
			json.put("status", "ok");
			json.put(key, data);
			response = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			response = "";
		}
	}

	/**
	 * Passing null restores the no-op listener.
	 */
	public void setListener(NativeRequestListener listener) {
		mListener = listener == null ? nullListener : listener;
	}

	/**
	 * Blocks later callbacks and interrupts pendingTask if it is running. This does not pull the
	 * request from NativeConnection.
	 */
	public void cancel() {
		isCancelled = true;
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		mListener.onCancel();
	}

	/* Native API */
	public void startActivityForResult(Intent intent, StartActivityForResultCallback callback) {
		this.callback = callback;
		requestController.startActivityForResult(intent, this);
	}
	
	/**
	 * Throws if startActivityForResult() was never called, because callback is then null.
	 */
	public void onActivityResult(Intent data) {
		callback.onActivityResult(data);
	}
	
}
