package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.api.tasks.NativeRequestTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Base class for native WebUI controllers. The request's selector names a public no-argument
 * method. If no such method exists, the request goes to the server path
 * "/<controller>/<selector>".
 */
public abstract class NativeController {
	
	protected NativeRequest request;
	/**
	 * Static and shared by every controller. It holds the most recent path given to
	 * classFromControllerPath; each controller keeps the one it was made under in mControllerPath.
	 */
	private static String mLastControllerPath = null;
	/** The controller path this controller was looked up by; the fallback path in performRequest uses it. */
	private final String mControllerPath = mLastControllerPath;
	
	/**
	 * Class methods for creating subclass from controller path
	 * 
	 * @param controller	controller path like "user"
	 * @return	Class object of the controller for this path.
	 * @throws ClassNotFoundException	there is no such class.
	 */
	public static Class<?> classFromControllerPath( String controller ) throws ClassNotFoundException {
		
		// This is set before the lookup, so it changes even when the class is not found.
		mLastControllerPath = controller;
		return Class.forName( nameFromControllerPath( controller ) );
	}
	
	/**
	 * Testing class methods for creating subclass from controller path
	 * 
	 * It creates name of subclass from controller path.
	 * If the class is not found in this package, a controller of a plugin is looked up.
	 * 
	 * @param controller	controller path like "user"
	 * @return	Class name of the controller for this path.
	 */
	public static String nameFromControllerPath( String controller ) {
		String result = "";
		try {
			// First, look up in package com.garbevan.ui.controller
			String testpath = NativeController.class.getPackage().getName() + "." + controller.substring(0, 1).toUpperCase() + controller.substring(1) + "Controller";
			result = testpath;
			Class<?> testclassClass = Class.forName( testpath );
			// The instance is only created to check that the class can be instantiated and cast to
			// NativeController.
			NativeController controllerInstance = (NativeController) testclassClass.newInstance();
		} catch (ClassNotFoundException e) {
			// Second, look up in package com.plugin
			try {
				Class<?> pluginClass = Class.forName( "com.plugin." + controller + "Plugin" );
				Method method = pluginClass.getMethod("getPackage");
				// Example: a getPackage() result of "a.b." with "shop" gives "a.b.ShopController".
				// The prefix must end with a dot.
				String testpath = method.invoke(null) + controller.substring(0, 1).toUpperCase() + controller.substring(1) + "Controller";
				Class<?> testclassClass = Class.forName( testpath );
				NativeController controllerInstance = (NativeController) testclassClass.newInstance();
				result = testpath;
			} catch (ClassNotFoundException ex){
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (SecurityException ex) {
				ex.printStackTrace();
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		
		// If the plugin lookup fails, this still returns the built-in package name. The caller's
		// Class.forName then throws ClassNotFoundException.
		return result;
	}

	/**
	 * Perform native request according to selectorName of it
	 * 
	 * When target method can not be found, call HTTP POST request for server side processing.
	 * 
	 * @param request	NativeRequest to perform
	 */
	public void performRequest( NativeRequest request )
	{
		try {
			Method method = this.getClass().getMethod( request.selectorName );

			// The request is set only after the method is found. The fallback branch sets it
			// separately, because asyncRequest reads this.request.
			this.request = request;
			
			// An exception thrown by the method answers the request as an error; the other failures
			// are only logged and get no callback.
			method.invoke(this);

		} catch (SecurityException e) {
			PNLog.e( LogFilter.WEBUI_REQUEST, "Can not access the method(" + request.selectorName + ")" );
		} catch (NoSuchMethodException e) {

			// Fallback if there is no target method
			{
				PNLog.i( LogFilter.WEBUI_REQUEST, "Method(" + request.selectorName + ") is not found." );
				
				this.request = request;
				String apiPath = "/" + mControllerPath + "/" + request.selectorName;
				
				PNLog.i( LogFilter.WEBUI_REQUEST, "Call " + apiPath );
				
				asyncRequest(apiPath);
			}
		} catch (IllegalArgumentException e) {
			PNLog.e( LogFilter.WEBUI_REQUEST, "Method(" + request.selectorName + ") is not non-parametric method." );
		} catch (IllegalAccessException e) {
			PNLog.e( LogFilter.WEBUI_REQUEST, "Can not access the method(" + request.selectorName + ")" );
		} catch (InvocationTargetException e) {
			PNLog.e( LogFilter.WEBUI_REQUEST, "Method(" + request.selectorName + ") throw exception:" + e.getCause() );
			e.getCause().printStackTrace();
			request.setAsError(String.valueOf(e.getCause()));
			request.performCallback();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	///////// Fallback used when a controller has no method for the requested selector ////////
	//////////////////////////////////////////////////////////////////////////////////
	
	public void asyncRequest(String apiPath) {

		GarbevanController garbevan = GarbevanController.getInstance();
		// The task is created before waiting starts and is stored in pendingTask so the request
		// keeps track of it.
		NativeRequestTask nativeRequestTask = garbevan.getNativeRequestManager().request(request, apiPath);
		request.waitForServerResponse();
		
		request.pendingTask = nativeRequestTask;
		
		Map<String, String> paramMap = request.getParams();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		// The global session ID comes first, and the request's own session is used only when there
		// is none.
		String session = GarbevanController.getSessionID();
		if ( session == null ) {
			session = request.session;
		}

		if ( session != null ) {
			params.add(new BasicNameValuePair("session", session));
		}
		
		// Request parameters come after "session". A parameter that is also named "session" is
		// added as a second pair.
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		nativeRequestTask.execute(params);
	}
}
