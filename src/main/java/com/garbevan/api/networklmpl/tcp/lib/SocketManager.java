package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Line based TCP client. start() connects synchronously on the calling thread; a reader thread
 * then hands every received line, the error and the disconnect to the given looper.
 */
public abstract class SocketManager {

	private Socket socket;
	private Writer writer;
	private volatile String stopReason;

	protected abstract void onError(Throwable throwable);

	protected abstract void onConnect();

	protected abstract void onDisconnect(String reason);

	protected abstract void onRecvLine(String line);

	public void start(Looper looper, String threadName, String host, int port, String charset) throws IOException {
		final Handler handler = new Handler(looper);
		// Blocks until connected. An IOException here reaches the caller, and no callback runs.
		socket = new Socket(host, port);
		writer = new OutputStreamWriter(socket.getOutputStream(), charset);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
		// Runs on the caller's thread before the reader starts, so onConnect precedes every line.
		onConnect();
		Thread thread = new Thread(threadName) {
			public void run() {
				String reason = "Closed by peer.";
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						final String received = line;
						InvokeKnock.call(handler, new Runnable() {
							public void run() {
								onRecvLine(received);
							}
						});
					}
				} catch (final IOException e) {
					reason = e.toString();
					// A read error caused by stop() closing the socket is not reported as an
					// error. Only onDisconnect follows.
					if (stopReason == null) {
						InvokeKnock.call(handler, new Runnable() {
							public void run() {
								onError(e);
							}
						});
					}
				}
				// A stop reason wins over the peer-close or exception text.
				final String message = (stopReason != null) ? stopReason : reason;
				InvokeKnock.call(handler, new Runnable() {
					public void run() {
						onDisconnect(message);
					}
				});
			}
		};
		// Daemon, so an open connection does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Closes the socket; the reader thread then reports one onDisconnect(reason).
	 */
	public void stop(String reason) throws IOException {
		stopReason = reason;
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Writes the line with a "\n" terminator; flush sends it at once.
	 */
	public void sendLine(boolean flush, String line) {
		try {
			writer.write(line + "\n");
			// Without flush, the line stays buffered in the writer until a later flush.
			if (flush) {
				writer.flush();
			}
		} catch (Exception e) {
			// also reached when start() never connected (writer null)
			onError(e);
		}
	}
}
