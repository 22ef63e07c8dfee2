/*
 * Provides a base listener whose error routing is fixed at construction: to the controller's
 * global listener, to a delegate, or to the log. Subclasses report success by calling
 * delegateOnComplete() from their own success callbacks.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Default listener: forwards failures and exceptions to the global Garbevan listener, to a delegate,
 * or just logs them. Success callbacks do nothing unless a subclass calls delegateOnComplete().
 */
public class NullManagerListener implements ManagerListener {

	private final boolean isUsingToGarbevanListener;
	protected final ManagerListener delegate;

	public NullManagerListener(boolean isUsingToGarbevanListener) {
		this.isUsingToGarbevanListener = isUsingToGarbevanListener;
		this.delegate = null;
	}

	/**
	 * This constructor never routes to the global listener; a null delegate here falls through to
	 * logging.
	 */
	public NullManagerListener(ManagerListener delegate) {
		isUsingToGarbevanListener = false;
		this.delegate = delegate;
	}

	public void onFailure(GarbevanError error) {
		if (isUsingToGarbevanListener) {
			GarbevanController.getInstance().getGarbevanListener().onFailure(error);
		} else if (delegate != null) {
			delegate.onFailure(error);
			// After a failure the delegate also gets onComplete, so it always sees a closing call.
			// onException does not do this.
			delegate.onComplete();
		} else {
			PNLog.e(LogFilter.GARBEVAN_CONTROLLER,error.toString());
		}
	}

	public void onComplete() {
	}

	public void onException(Exception exn) {
		if (isUsingToGarbevanListener) {
			GarbevanController.getInstance().getGarbevanListener().onException(exn);
		} else if (delegate != null) {
			delegate.onException(exn);
		} else {
			exn.printStackTrace();
		}
	}
	
	/**
	 * A no-op when there is no delegate, so subclasses can call it unconditionally.
	 */
	protected final void delegateOnComplete() {
		if (delegate != null) {
			delegate.onComplete();
		}
	}

}
