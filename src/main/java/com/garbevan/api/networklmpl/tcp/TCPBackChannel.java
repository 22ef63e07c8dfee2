/*
 * Keeps one process-wide TCP connection and hands what it reports to registered listeners. open()
 * stops any earlier connection, starts a new worker HandlerThread and posts the socket start to
 * it. sendMessage() and disconnect() also post to that thread, so start, sends and stop run one
 * after another in call order. The TCPSocket callbacks forward each event to every observer by
 * posting it to the handler saved when that observer registered. A generation counter lets only
 * the newest socket reach the observers.
 */
package com.garbevan.api.networklmpl.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garbevan.api.networklmpl.tcp.lib.SocketManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPBackChannel implements TCPConnection {

	private static final String THREADNAME = "backchannel";

	private Handler handler;

	/**
	 * Pairs a listener with a handler on the thread that registered it, so each listener's
	 * callbacks run on its own thread rather than the socket's.
	 */
	static class BackChannelStructure {
		public TCPBackChannelListener listener;
		public Handler handler;
	}
	// Registered from any thread and walked by the socket callbacks on the worker thread.
	private Map<String, BackChannelStructure> observers = new ConcurrentHashMap<String, BackChannelStructure>();
	
	private static TCPBackChannel backchannel;
	private Looper workerthread;

	private String host;
	private int port;
	/**
	 * Replaced on each open(); the runnables posted by open() and disconnect() keep their own
	 * reference to the socket they were meant for.
	 */
	private SocketManager socket;
	
	/**
	 * Generation number, raised by one in each open(). A socket keeps the number it was built
	 * with, and its callbacks reach observers only while that number is still current. Example:
	 * the first open() makes socket 1 and a second open() makes socket 2, so a late disconnect
	 * from socket 1 sees 2 and is not forwarded, though it still quits its own looper.
	 */
	private static int SocketCounter = 0;

	static class TCPSocket extends SocketManager {

		int availableSocketNumber;
		
		TCPSocket(int num) {
			availableSocketNumber = num;
		}
		@Override
		protected synchronized void onError(final Throwable throwable) {
				if (SocketCounter == availableSocketNumber) {
					PNLog.e(LogFilter.TCP, throwable);
					for (final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()) {
						final TCPBackChannelListener cache = bcl.listener;
						bcl.handler.post(new Runnable(){
							public void run() {
								try {
									// Listeners get only the throwable's message, which can be
									// null.
									cache.onError(throwable.getMessage());
								} catch(Throwable e) {
									PNLog.e(LogFilter.TCP, e);
								}
							}
						});
					}
				}
		}

		@Override
		protected synchronized void onConnect() {
			if (SocketCounter == availableSocketNumber) {
				PNLog.i(LogFilter.TCP, "TCP connection is opened.");
				for (final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()) {
					final TCPBackChannelListener cache = bcl.listener;
					bcl.handler.post(new Runnable() {
						public void run() {
							try {
								cache.onConnect(TCPBackChannel.getInstance());
							} catch (Throwable e) {
								PNLog.e(LogFilter.TCP, e);
							}
						}
					});
				}				
			}
		}

		@Override
		protected synchronized void onDisconnect(final String reason) {
			if (SocketCounter == availableSocketNumber) {
				PNLog.i(LogFilter.TCP, "TCP connection is closed. " + reason);
				for (final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()) {
					final TCPBackChannelListener cache = bcl.listener;
					bcl.handler.post(new Runnable() {
						public void run() {
							try {
								cache.onDisconnect(reason);
							} catch(Throwable e) {
								PNLog.e(LogFilter.TCP, e);
							}
						}
					});
				}
			}
			// The socket's reader has ended, so its worker thread has nothing left to run.
			Looper.myLooper().quit();
		}

		@Override
		protected synchronized void onRecvLine(final String line) {
			if (SocketCounter == availableSocketNumber) {
				PNLog.i(LogFilter.TCP, "Receive message : " + line);
				PNLog.i(LogFilter.TCP, "Keys : "
						+ TCPBackChannel.getInstance().observers.keySet().toString());
				for (final BackChannelStructure bcl : TCPBackChannel.getInstance().observers.values()) {
					final TCPBackChannelListener cache = bcl.listener;
					bcl.handler.post(new Runnable() {
						public void run() {
							try {
								cache.onReceive(line, TCPBackChannel.getInstance());
							} catch(Throwable e) {
								PNLog.e(LogFilter.TCP, e);
							}
						}
					});
					
				}
			}
		}
	}

	private TCPBackChannel() {
	}

	/**
	 * Created lazily under the class lock; every static method below works on this single
	 * instance.
	 */
	public static synchronized TCPBackChannel getInstance() {
		if (backchannel == null) {
			backchannel = new TCPBackChannel();			
		}
		return backchannel;
	}

	/**
	 * The handler is bound to the caller's looper, so the calling thread needs a Looper.
	 * Registering a key again replaces the earlier listener.
	 */
	public static synchronized void registerObserver(String registerKey, TCPBackChannelListener listener) {
		BackChannelStructure bcs = new BackChannelStructure();
		bcs.listener = listener;
		bcs.handler = new Handler(Looper.myLooper());
		TCPBackChannel.getInstance().observers.put(registerKey, bcs); 
	}

	public static synchronized TCPBackChannelListener getObserver(String key) {
		BackChannelStructure bcs = TCPBackChannel.getInstance().observers.get(key);
		return (bcs == null) ? null : bcs.listener;
	}

	public static synchronized void removeAllObservers() {
		TCPBackChannel.getInstance().observers.clear();
	}

	public static synchronized void removeObserver(String key) {
		TCPBackChannel.getInstance().observers.remove(key);
	}

	public static synchronized void open(final String host, final int port) {
		PNLog.i(LogFilter.TCP, "Open TCP connection.");
		final TCPBackChannel backchannel = TCPBackChannel.getInstance();
		// An earlier connection is stopped first.
		disconnect();
		HandlerThread thread = new HandlerThread(THREADNAME, 5);
		thread.start();
		// The counter is raised before the socket is built, so the new socket matches it and
		// callbacks from the old one are dropped from here on.
		backchannel.socket = new TCPSocket(++SocketCounter);
		// HandlerThread.getLooper() waits until the new thread has prepared its looper, so the
		// handler below can be built right away.
		backchannel.workerthread = thread.getLooper();
		backchannel.handler = new Handler(backchannel.workerthread);
		backchannel.host = host;
		backchannel.port = port;
		// Captured now, so an open() right after this does not change what this one starts.
		final SocketManager socket = backchannel.socket;
		final Looper workerthread = backchannel.workerthread;
		backchannel.handler.post(new Runnable() {
			public void run() {
				try {
					socket.start(workerthread, THREADNAME, host, port, "UTF8");
					
				} catch (Exception e) {
					PNLog.e(LogFilter.TCP, "Failed to open TCP socket. (" + e + ")");
					// No reader was started, so no disconnect will end this worker thread.
					workerthread.quit();
				}
			}
		});
	}

	/**
	 * Does nothing if open() was never called, since the handler is still null. Stop runs on the
	 * worker thread after any sends already queued there; the thread ends once the socket has
	 * reported its disconnect.
	 */
	public static synchronized void disconnect() {
		PNLog.i(LogFilter.TCP, "Disconnect TCP connection.");
		final TCPBackChannel backchannel = TCPBackChannel.getInstance();
		if (backchannel.handler != null) {
			// Captured now, so an open() right after this stops only the old socket.
			final SocketManager socket = backchannel.socket;
			backchannel.handler.post(new Runnable() {
				public void run() {
					try {
						PNLog.i(LogFilter.TCP, "Stop TCP socket.");
						socket.stop("Called disconnect method.");
					} catch (Throwable e) {
						PNLog.e(LogFilter.TCP, "Failed to close TCP socket. (" + e + ")");
					}
				}
			});
		}
	}

	public synchronized String getAddress() {
		return host;
	}

	public synchronized int getPort() {
		return port;
	}

	/**
	 * Requires an earlier open(), since the handler and socket are set there. The send is queued
	 * on the worker thread behind the start and any earlier sends.
	 */
	public synchronized void sendMessage(final String message) {
		PNLog.i(LogFilter.TCP, "Send message : " + message);
		handler.post(new Runnable() {
			public void run() {
				socket.sendLine(true, message);
			}
		});
	}

	/**
	 * Same as disconnect(); registered observers stay registered for a later open().
	 */
	public synchronized void close() {
		PNLog.i(LogFilter.TCP, "Close TCP connection.");
		disconnect();
	}
}
