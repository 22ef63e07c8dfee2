/*
 * Runs one synchronization at a time. startSynchronization records the listener and the game flag
 * in static state and starts a thread that waits for the master sync. If the master sync listener
 * set the required flag, that thread starts a second one, which runs the achievement, leaderboard
 * and item syncs under one shared deadline. The two report methods clear the running flag and post
 * the result to the main thread.
 */
package com.garbevan.api.db;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Synchronizes the master data with the server, then (for registered users) achievements,
 * leaderboards and items in parallel, and reports once at the end on the main thread.
 */
public class DataSynchronizer {

	public interface SynchronizationListener {
		void onSuccess();
		void onFailure(GarbevanError error);
	}

	/** How long the feature sync waits for achievements, leaderboards and items. */
	public static long FEATURE_SYNC_TIMEOUT_MILLIS = 30000;

	private static SynchronizationListener sListener;
	private static boolean sNotifiesGame;
	private static boolean sRunning;

	/**
	 * @param notifiesGame true to call GarbevanListener.onSessionCreatedWithDataSynced on success
	 * @param listener may be null
	 */
	public static synchronized void startSynchronization(boolean notifiesGame, SynchronizationListener listener) {
		// A call made while a run is active is dropped, so its listener is never called.
		if (sRunning) {
			PNLog.i(LogFilter.DB, "Synchronization is already running.");
			return;
		}
		sRunning = true;
		sNotifiesGame = notifiesGame;
		sListener = listener;
		new SynchronizationThread().start();
	}

	static synchronized void callSuccessListener() {
		// The listener and the flag are copied under the lock before sRunning is cleared, so a new
		// run started right after cannot swap the listener this result goes to.
		final SynchronizationListener listener = sListener;
		final boolean notifiesGame = sNotifiesGame;
		sRunning = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onSuccess();
				if (notifiesGame) GarbevanController.getInstance().getGarbevanListener().onSessionCreatedWithDataSynced();
			}
		});
	}

	static synchronized void callFailureListener(final GarbevanError error) {
		final SynchronizationListener listener = sListener;
		sRunning = false;
		// The game listener is not told of failures, so with no listener nothing is posted.
		if (listener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailure(error);
			}
		});
	}

	/** Master data first; MasterSyncListener reports guests and failures itself. */
	static class SynchronizationThread extends Thread {
		@Override
		public void run() {
			// A one-element array lets MasterSyncListener set the flag from its callback, and the
			// latch of 1 makes this thread block until that latch is counted down.
			boolean[] isSynchronizationRequired = { false };
			CountDownLatch latch = new CountDownLatch(1);
			MasterManager.getInstance().startSynchronizationWithServer(new MasterSyncListener(this, isSynchronizationRequired, latch));
			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupted wait ends the run as a failure with a null error.
				callFailureListener(null);
				return;
			}
			if (isSynchronizationRequired[0]) {
				new FeatureDataSynchronizationThread().start();
			}
		}
	}

	/** Achievements, leaderboards and items in parallel; a part that does not finish in time counts as failed. */
	static class FeatureDataSynchronizationThread extends Thread {

		interface SynchronizeListener {
			void onFinished();
		}

		final Map<String, Boolean> isSynchronizationFailed = new ConcurrentHashMap<String, Boolean>();

		final SynchronizationListener mFeatureDataListener = new SynchronizationListener() {
			public void onSuccess() {
				callSuccessListener();
			}

			public void onFailure(GarbevanError error) {
				callFailureListener(error);
			}
		};

		private final Set<String> mPending = Collections.synchronizedSet(new HashSet<String>(Arrays.asList("Achievements", "Leaderboards", "Items")));
		private final CountDownLatch mLatch = new CountDownLatch(3);

		/**
		 * Set.remove returns true only the first time, so a part that reports twice counts the
		 * latch down once; all three keys must be removed before the wait ends early.
		 */
		private SynchronizeListener finisher(final String key) {
			return new SynchronizeListener() {
				public void onFinished() {
					if (mPending.remove(key)) mLatch.countDown();
				}
			};
		}

		@Override
		public void run() {
			LocalAchievementDB.getInstance().startSynchronizationWithServer(new AchievementSyncListener(this, finisher("Achievements")));
			LocalLeaderboardDB.getInstance().startSynchronizationWithServer(new LeaderboardSyncListener(this, finisher("Leaderboards")));
			ItemHistory.getInstance().startSynchronizationWithServer(new ItemSyncListener(this, finisher("Items")));
			try {
				// Returns once all three parts finish or FEATURE_SYNC_TIMEOUT_MILLIS passes,
				// whichever comes first; an interrupt only logs and falls through.
				mLatch.await(FEATURE_SYNC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				PNLog.w(LogFilter.DB, "Feature synchronization interrupted.");
			}
			// Iterating a synchronized set needs its lock. Any key still pending here, such as
			// Items after a 30000 ms timeout, is marked failed before completion runs.
			synchronized (mPending) {
				for (String key : mPending) isSynchronizationFailed.put(key, true);
			}
			new FeatureSyncCompletionRunnable(this).run();
		}
	}
}
