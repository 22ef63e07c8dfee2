/*
 * Sends introspection reports and records funnel steps. Each funnel step is first saved on the
 * current user as UNSENT, then a single runnable posted on a Handler sends the unsent steps one at
 * a time. A fair one-permit semaphore keeps only one send chain running. On success a step is
 * marked SENT and the next send is scheduled 1 s later; an "invalid parameter: step" failure marks
 * it INVALID and also continues. The chain releases the permit when no unsent step is left, or on
 * an exception or any other failure. Per-step listeners are kept in a map and told each outcome.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.IntrospectionReportTask;
import com.garbevan.api.tasks.TrackFunnelTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;

public class ReportManager {

	private Handler mHandler;

	/**
	 * Returns null and sends nothing when there is no active session.
	 */
	public IntrospectionReportTask sendReport(String content, String label, ReportManagerListener listener) {
		
		IntrospectionReportTask task = null;
		// Check Session
		GarbevanCore core = GarbevanCore.getInstance();
		if (core.hasActiveSession()) {
			// Send request
			HTTPService httpService = GarbevanController.getInstance().getHttpService();
			task = new IntrospectionReportTask(httpService, listener);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
			params.add(new BasicNameValuePair("text", content));
			params.add(new BasicNameValuePair("level", label));
			task = (IntrospectionReportTask) task.execute(params);
		}
		else {
			PNLog.w(LogFilter.FUNNEL,"doesn't have active session");
		}
		
		return task;
	}
	
	private SynchronizeFunnelStepsRunnable mSynchronizeFunnelSteps = new SynchronizeFunnelStepsRunnable();
	/**
	 * The permit is held for a whole send chain, from sendUnsentFunnelSteps until the runnable
	 * finds nothing unsent or stops on an error. Calls made while a chain runs just return,
	 * because the chain picks up newly saved steps itself.
	 */
	private final Semaphore mTrackFunnelSemaphore = new Semaphore(1, true);
	/**
	 * Entries are removed only after a successful send.
	 */
	private HashMap<String, UserManagerListener> mTrackFunnelListener =
			new HashMap<String, UserManagerListener>();
	
	/*
	 * Saves the step as unsent and starts sending unsent steps to the server.
	 * 
	 * @return false if the step was already saved
	 */
	public final boolean trackFunnel(String step, UserManagerListener listener) {
		GarbevanController pnController = GarbevanController.getInstance();
		Context context = pnController.getAppContext();
		User user = pnController.getCurrentUser();
		boolean result = true;
		if (user.hasSavedFunnelStep(context, step)) {
			PNLog.d(LogFilter.FUNNEL,step + " was already saved. ");
			result = false;
		} else {
			// Save step as unsent state
			if (!mTrackFunnelListener.containsKey(step)) {
				mTrackFunnelListener.put(step, listener);
			}
			user.saveFunnelState(context, step, User.FunnelState.UNSENT);
			// Send whole of Funnel steps which is unsent to a server at the same time.
			synchronizeFunnelSteps();
		}
		return result;
	}
	
	/*
	 * send unsent track to the server
	 */
	public final void synchronizeFunnelSteps() {
		GarbevanController pnController = GarbevanController.getInstance();
		// When offline the step stays UNSENT until a later call to this method.
		if (pnController.isConnectedToNetwork()) {
			sendUnsentFunnelSteps();
		}
	}
	
	private synchronized final void sendUnsentFunnelSteps() {
		PNLog.d(LogFilter.FUNNEL,"Start");
		// The Handler is created once, on the main activity's looper when one exists. Otherwise it
		// binds to the calling thread, which must have a Looper.
		if (mHandler == null) {
			if (GarbevanController.getMainActivity() != null) {
				Looper looper = GarbevanController.getMainActivity().getMainLooper();
				mHandler = new Handler(looper);
			} else {
				mHandler = new Handler();
			}
		}
		// tryAcquire does not block; if a chain is already running, this call posts nothing.
		if (mTrackFunnelSemaphore.tryAcquire()) {
			mHandler.post(mSynchronizeFunnelSteps);
		}
	}
	
	private final TrackFunnelTask sendFunnelStep(String step, UserManagerListener listener) {
		PNLog.d(LogFilter.FUNNEL,"Start");
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		TrackFunnelTask task = new TrackFunnelTask(httpService, step, listener);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("step", step));
		task = (TrackFunnelTask) task.execute(params);
		return task;
	}
	
	
	/*
	 * Child class
	 */
	private class SynchronizeFunnelStepsRunnable implements Runnable {

		public void run() {
			GarbevanController pnController = GarbevanController.getInstance();
			User user = pnController.getCurrentUser();
			// Gets one step still marked UNSENT; null means none is left.
			final String funnel = user.getUnsentFunnelStep(pnController.getAppContext());
			if (funnel != null) {
				sendFunnelStep(funnel, new NullUserManagerListener() {
					@Override
					public void onUserTrackFunnelSuccess(String tracked_step) {
						PNLog.d(LogFilter.FUNNEL,"Success " + tracked_step);
						// set flag of unsent as sent
						GarbevanController pnController = GarbevanController.getInstance();
						User user = pnController.getCurrentUser();
						// The step is marked SENT before listeners are notified, so a listener
						// that calls trackFunnel again for it gets false.
						user.saveFunnelState(pnController.getAppContext(), tracked_step, User.FunnelState.SENT);
						// notification
						if (mTrackFunnelListener.containsKey(funnel) &&
								mTrackFunnelListener.get(funnel) != null) {
							mTrackFunnelListener.get(funnel).onUserTrackFunnelSuccess(funnel);
						}
						mTrackFunnelListener.remove(funnel);
						// send next funnel
						mHandler.postDelayed(mSynchronizeFunnelSteps, 1000);
					}
					@Override
					public void onFailure(GarbevanError error) {
						PNLog.d(LogFilter.FUNNEL,"Fialure " + funnel);
						GarbevanController pnController = GarbevanController.getInstance();
						// Only this exact server message marks the step INVALID so it is not
						// retried, and the chain goes on holding the permit. Any other failure
						// releases the permit and leaves the step UNSENT for the next
						// synchronizeFunnelSteps().
						if (error != null && "invalid parameter: step".equals(error.message)) {
							PNLog.d(LogFilter.FUNNEL,"set invalid of funnel state.");
							User user = pnController.getCurrentUser();
							user.saveFunnelState(pnController.getAppContext(), funnel, User.FunnelState.INVALID);
							// send next funnel
							mHandler.postDelayed(mSynchronizeFunnelSteps, 1000);
						} else {
							if (error != null) {
								PNLog.w(LogFilter.FUNNEL,"onFailure. " + error.getErrorMessage());
							}
							mTrackFunnelSemaphore.release();
						}

						if (mTrackFunnelListener.containsKey(funnel) &&
								mTrackFunnelListener.get(funnel) != null) {
							mTrackFunnelListener.get(funnel).onFailure(error);
						}
					}
					@Override
					public void onException(Exception error) {
						PNLog.w(LogFilter.FUNNEL,"Exception " + funnel + ".");
						if (error != null && error.getMessage() != null) {
							PNLog.w(LogFilter.FUNNEL,"message " + error.getMessage());
						}
						// An exception ends the chain; the step stays UNSENT.
						mTrackFunnelSemaphore.release();
						if (mTrackFunnelListener.containsKey(funnel) &&
								mTrackFunnelListener.get(funnel) != null) {
							mTrackFunnelListener.get(funnel).onException(error);
						}
					}
				});
			} else {
				// All unsent funnel steps are sent to a server successfully.
				// Release semaphore.
				mTrackFunnelSemaphore.release();
			}
		}
		
	}
	
	
}
