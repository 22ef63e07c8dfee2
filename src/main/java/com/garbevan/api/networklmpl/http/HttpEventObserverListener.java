/*
 * Callbacks of HttpEventObserver: onDisconnect for an error answer, onError for failures.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanError;

public interface HttpEventObserverListener {
	void onDisconnect(GarbevanError e);
	void onError(String errorMes);
}
