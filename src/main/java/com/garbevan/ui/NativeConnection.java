package com.garbevan.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests kept open or waiting for the server. cancelAll() drops them when the page changes.
 */
public class NativeConnection {

	/**
	 * Guarded by the class lock; every access goes through a synchronized method or block.
	 */
	private static final List<NativeRequest> requests = new ArrayList<NativeRequest>();

	public static synchronized void pushRequest(NativeRequest request) {
		requests.add(request);
	}

	public static synchronized void pullRequest(NativeRequest request) {
		requests.remove(request);
	}

	public static void cancelAll() {
		List<NativeRequest> cancelled;
		// Copied and cleared under the lock, then cancelled outside it, so a cancel() calling
		// pullRequest cannot change the list being iterated.
		synchronized (NativeConnection.class) {
			cancelled = new ArrayList<NativeRequest>(requests);
			requests.clear();
		}
		for (NativeRequest request : cancelled) {
			request.cancel();
		}
	}
}
