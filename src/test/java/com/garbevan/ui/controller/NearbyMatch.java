package com.garbevan.ui.controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.webkit.WebView;

import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Peer;
import com.garbevan.Session;
import com.garbevan.TestHost;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocketListener;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** What the nearby match tests share: the game's listener, the page's scripts and the other device. */
class NearbyMatch {

	/** The game's session listener: what it hears. */
	static class Game implements GameSessionListener {
		/**
		 * Written from the SDK's threads while the test thread reads it.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		public void onAvailable(Session s) {
			events.add("available");
		}

		public void onStart(Session s) {
			events.add("start");
		}

		public void onRestart(Session s) {
		}

		public void onFailure(Session s, Peer peer, String message) {
		}

		public void onDisconnect(Session s, Peer peer) {
			events.add("disconnect " + peer.getUser().getUsername());
		}

		public void onGameSessionClosed() {
		}

		public void onMatchFinished(GameSet set) {
		}

		public void onReceive(Session s, byte[] data, Peer from) {
			events.add(from.getUser().getUsername() + ": " + new String(data));
		}
	}

	/** Keeps every script the SDK runs in the page. */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		/**
		 * Static and never cleared here, so it spans every WebView and test; await returns the
		 * earliest match, and scripts to be told apart need distinct prefixes.
		 */
		static final List<String> run = new CopyOnWriteArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			run.add(url);
			super.loadUrl(url);
		}

		/** Waits (the clock running) for a script the page ran that starts so; returns it unescaped. */
		static String await(String start) {
			String[] found = new String[1];
			// The array carries the match out of the lambda.
			TestHost.awaitTicking(start, () -> (found[0] = run.stream().filter(s -> s.startsWith("javascript:" + start)).findFirst().orElse(null)) != null);
			// Drops one level of backslash escaping: {\"a\":1} becomes {"a":1}.
			return found[0].replaceAll("\\\\(.)", "$1");
		}
	}

	/**
	 * The other device: its end of the RFCOMM link to the SDK's socket, spoken through the SDK's
	 * own AsyncBluetoothSocket and BluetoothPacket framing.
	 */
	static class Device implements AsyncBluetoothSocketListener {
		final String address;
		volatile boolean closed;
		private final LinkedBlockingQueue<BluetoothPacket> received = new LinkedBlockingQueue<BluetoothPacket>();
		private final AsyncBluetoothSocket socket;

		/** Links to sdkEnd, the shadow socket the SDK reads and writes. */
		Device(String address, BluetoothSocket sdkEnd) {
			this.address = address;
			// Cross-wired: own's output feeds the SDK's input, and the pump copies the SDK's
			// output into own's input.
			BluetoothSocket own = Shadow.newInstanceOf(BluetoothSocket.class);
			shadowOf(own).setOutputStream(shadowOf(sdkEnd).getInputStreamFeeder());
			InputStream from = shadowOf(sdkEnd).getOutputStreamSink();
			OutputStream to = shadowOf(own).getInputStreamFeeder();
			// carries what the SDK writes; it ends (and so does the link) when the SDK's writer ends
			Thread pump = new Thread(() -> {
				byte[] buffer = new byte[1024];
				try {
					// A read of -1 at the end of the stream ends the copy.
					for (int n; (n = from.read(buffer)) > 0; ) {
						to.write(buffer, 0, n);
						to.flush();
					}
				} catch (IOException e) {
				}
			});
			// A daemon, so a link left open cannot keep the JVM alive.
			pump.setDaemon(true);
			pump.start();
			// Made last, once both of own's streams are wired.
			socket = new AsyncBluetoothSocket(own, this);
		}

		void send(PacketType type, String data) {
			BluetoothPacket packet = new BluetoothPacket();
			packet.setAddress(address);
			packet.setPacketType(type);
			// Null data sends a packet with no payload.
			packet.setData(data == null ? null : data.getBytes());
			socket.send(packet);
		}

		/** The next packet of this type (others before it are passed over); the clock runs meanwhile. */
		String expect(PacketType type) {
			BluetoothPacket[] found = new BluetoothPacket[1];
			TestHost.awaitTicking(address + " to get " + type, () -> {
				// Packets of other types are removed and lost; packets after the match stay
				// queued.
				for (BluetoothPacket p; found[0] == null && (p = received.poll()) != null; ) {
					found[0] = p.getPacketType() == type ? p : null;
				}
				return found[0] != null;
			});
			// A packet with no payload gives null.
			return found[0].getData() == null ? null : new String(found[0].getData());
		}

		@Override
		public void onReceive(BluetoothPacket packet) {
			received.add(packet);
		}

		@Override
		public void onFailure(Exception e, AsyncBluetoothSocket socket) {
			// Any failure of the link counts as closed; the tests wait for this.
			closed = true;
		}
	}
}
