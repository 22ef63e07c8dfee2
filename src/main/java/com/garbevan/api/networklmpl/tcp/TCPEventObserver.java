/*
 * Fans out back-channel events to listeners kept under session ids, so one registered listener can
 * serve several receivers. Disconnect, error and receive are logged and then passed to every
 * listener in the map, while connect is not forwarded. Registering an id again replaces its
 * earlier listener.
 */
package com.garbevan.api.networklmpl.tcp;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.Map;

public class TCPEventObserver implements TCPBackChannelListener {

	private Map<String, TCPBackChannelListener> subsets = new HashMap<String, TCPBackChannelListener>();
	
	public TCPEventObserver(String session){

	}
	
	public void registerListener(String sessionId, TCPBackChannelListener listener) {
		subsets.put(sessionId, listener);
	}
	
	public void removeAllListeners() {
		subsets.clear();
	}
	
	public void removeListener(String sessionId) {
		subsets.remove(sessionId);
	}
	
	@Override
	public void onConnect(TCPConnection connection) {
		
	}

	@Override
	public void onDisconnect(String msg) {
		PNLog.w(LogFilter.TCP, "onDisconnect has been called. " + msg);
		// Listeners run one after another on the calling thread, and an exception from one stops
		// the rest.
		for (TCPBackChannelListener listener : subsets.values()) {
			listener.onDisconnect(msg);
		}
	}

	@Override
	public void onError(String msg) {
		PNLog.e(LogFilter.TCP, msg);
		for (TCPBackChannelListener listener : subsets.values()) {
			listener.onError(msg);
		}
	}

	@Override
	public void onReceive(String message, TCPConnection connection) {
		PNLog.i(LogFilter.TCP, "Receive message : " + message);
		PNLog.i(LogFilter.TCP, "Keys : " + subsets.keySet().toString());
		for (TCPBackChannelListener listener : subsets.values()) {
			listener.onReceive(message, connection);
		}
	}
}
