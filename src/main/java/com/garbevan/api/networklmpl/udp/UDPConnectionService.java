/*
 * Wraps one AsyncUdpSocket as a process-wide singleton. On creation a background thread resolves
 * the server host and the device's local IPv4, retrying every 2 seconds until an address is found,
 * then marks the service available and notifies each registered listener once. Incoming datagrams
 * are routed through FireWall: packets from the server IP reach every listener's
 * onReceiveFromServer, packets from allowed peer addresses reach onReceiveFromPeer, and all others
 * are logged and dropped. Listeners are kept by key, and one registered after availability is
 * notified at once.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.HandlerThread;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocket;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocketListener;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;

public class UDPConnectionService implements AsyncUdpSocketListener, UDPConnection {

	/**
	 * available records whether this listener has already had onAvailable, so the resolver does
	 * not call it twice.
	 */
	static class ListenerContainer {
		UDPConnectionServiceListener listener;
		boolean available;
	}
	
	private static UDPConnectionService connectionService;

	private String bindedIPv4;
	private int bindedPort;
	private String serverIPv4;
	private int serverPort;

	private boolean available;

	public boolean isAvailable() {
		return available;
	}

	public AsyncUdpSocket socket;
	private HashMap<String, ListenerContainer> table;
	private Handler resolveHandler;

	private UDPConnectionService() {
		socket = new AsyncUdpSocket(this);
		table = new HashMap<String, ListenerContainer>();
		// Address resolution does network I/O, so it runs on a thread of its own, not the main
		// thread; available is false until it succeeds.
		HandlerThread resolveThread = new HandlerThread(UDPConnectionService.class.getName());
		resolveThread.start();
		resolveHandler = new Handler(resolveThread.getLooper());
		resolveHandler.post(referenceServerIP);
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public synchronized static UDPConnectionService getInstance() {
		if (connectionService == null) {
			connectionService = new UDPConnectionService();
		}
		return connectionService;
	}

	// Resolves server and local addresses, retrying every 2 seconds until a local IPv4 is found
	private Runnable referenceServerIP = new Runnable() {

		public void run() {

			try {
				// A DNS failure throws before the local address is read, so bindedIPv4 stays null
				// and the retry below runs.
				serverIPv4 = InetAddress.getByName(InternalSettings.mPrimaryHost).getHostAddress();
				serverPort = InternalSettings.UDP_PRIMARY_PORT;

				socket.sendDummy(InternalSettings.mPrimaryHost, InternalSettings.UDP_PRIMARY_PORT);

				bindedIPv4 = getLocalAddress();
				bindedPort = socket.getPort();

				if(serverIPv4 != null)
					PNLog.i(LogFilter.RAW_NETWORK, "ServerIP:"+serverIPv4);

				if(bindedIPv4 != null)
					PNLog.i(LogFilter.RAW_NETWORK, "LocalIP:"+bindedIPv4);

				PNLog.i(LogFilter.RAW_NETWORK, "ServerPort:"+serverPort);
				PNLog.i(LogFilter.RAW_NETWORK, "LocalPort:"+bindedPort);

			} catch (UnknownHostException e) {
				serverIPv4 = null;
				
				PNLog.e(LogFilter.RAW_NETWORK, e);
			}


			// Retries on the same resolver thread until an address of at least four characters is
			// found.
			if(bindedIPv4 == null || bindedIPv4.length() < 4) {
				resolveHandler.postDelayed(this, 2000);
			} else synchronized (UDPConnectionService.this)
			{
				available = true;
				// The server IP is registered before any listener hears onAvailable, so server
				// packets are recognised from then on, for listeners registered later too.
				FireWall.registerServerIP(serverIPv4);

				// Listeners that registered after an earlier notice are skipped by their available
				// flag.
				for (ListenerContainer e : table.values()) {
					if(!e.available)
					{
						e.listener.onAvailable(UDPConnectionService.this);
						e.available = true;
					}
				}
			}
		}
	};

	private String getLocalAddress() {

		Enumeration<NetworkInterface> es;

		String localAddress = null;

		try {
			es = NetworkInterface.getNetworkInterfaces();

			while(es.hasMoreElements()){
				NetworkInterface ni = es.nextElement();

				if(ni != null)
				{
					PNLog.i(LogFilter.RAW_NETWORK, "Network I/F: " + ni.getName());
					Enumeration<InetAddress> ei = ni.getInetAddresses();

					if(ei != null)
					{
						while(ei.hasMoreElements()){
							InetAddress addr = ei.nextElement();
							localAddress = addr.getHostAddress();

							if(!localAddress.equals("127.0.0.1") && !localAddress.contains("::1")) {
								if(!localAddress.equals("0.0.0.0")) {
									if(!localAddress.contains(":")) {
										PNLog.i(LogFilter.RAW_NETWORK, "Choose:" + ni.getName() + ":" + localAddress);
										return localAddress;
									} else
									{
										PNLog.w(LogFilter.RAW_NETWORK, "Invalid Address... " + ni.getName() + ":" + localAddress);
										continue;
									}
								} else
								{
									PNLog.w(LogFilter.RAW_NETWORK, "Invalid Address... " + ni.getName() + ":" + localAddress);
									continue;
								}
							} else
							{
								PNLog.w(LogFilter.RAW_NETWORK, "LoopBack Address... " + ni.getName() + ":" + localAddress); 
							}
						}
					}
				}
			}

		} catch (SocketException e1) {
			PNLog.e(LogFilter.RAW_NETWORK, e1);
		}

		if(localAddress != null)
			PNLog.i(LogFilter.RAW_NETWORK, "Choose:" + localAddress); 

		return localAddress;
	}

	/**
	 * A key already in the table is replaced; synchronisation with the resolver's block means a
	 * listener is notified exactly once, here or there.
	 */
	public synchronized void registerListener(String registerKey,
			UDPConnectionServiceListener listener) {
		ListenerContainer lc = new ListenerContainer();
		lc.listener = listener;

		table.put(registerKey, lc);

		if (available) {
			lc.available = true;
			lc.listener.onAvailable(this);
		}
	}

	/**
	 * Returns null for an unknown key, otherwise removes and returns the listener.
	 */
	public synchronized UDPConnectionServiceListener unregisterListener(String registerKey) {

		UDPConnectionServiceListener listener = null;
		ListenerContainer lc = table.get(registerKey);

		if(lc == null)
			return null;

		table.remove(registerKey);
		listener = lc.listener;

		return listener;
	}
	
	public void sendPacketToServer(String data, String host, int port, int ttl) {
		socket.send(data.getBytes(), host, port, ttl);
	}

	@Override
	public void onReceive(UDPPacket packet, AsyncUdpSocket socket) {

		try {

			// The server check comes first, so server packets never reach onReceiveFromPeer even
			// when the address is also allowed.
			if( FireWall.isServerIP(packet.ipv4) ) {

				for (ListenerContainer e : table.values()) {
					e.listener.onReceiveFromServer(packet, this);
				}

			} else if (FireWall.isAllowedAddress(packet.ipv4, packet.port)) {

				for (ListenerContainer e : table.values()) {
					e.listener.onReceiveFromPeer(packet, this);
				}

			} else {
				PNLog.e(LogFilter.RAW_NETWORK, "Invalid packet. Not allowed and port " + packet.ipv4 
						+ ":" + packet.port);
			}


		} catch (Throwable e) {
			
			PNLog.e(LogFilter.RAW_NETWORK, e);
		}

	}

	@Override
	public void onFailed(Exception exp, AsyncUdpSocket socket) {

		PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::onFailed(Exception exp, AsyncUdpSocket socket)");
		
		for (ListenerContainer e : table.values()) {
			// A socket failure goes to every listener, available or not.
			e.listener.onError(exp);
		}
	}

	@Override
	synchronized public void sendUDPPacket(UDPPacket packet, int ttl) {
		
		PNLog.i(LogFilter.RAW_NETWORK, "To "+packet.ipv4+":"+packet.port+" ttl:"+ttl+" size:"+packet.data.length);
		socket.send(packet.data, packet.ipv4, packet.port, ttl);
	}

	@Override
	synchronized public void sendUDPPacket(UDPPacket packet) {
		
		PNLog.i(LogFilter.RAW_NETWORK, "To "+packet.ipv4+":"+packet.port+" size:"+packet.data.length);
		socket.send(packet.data, packet.ipv4, packet.port);
	}

	@Override
	synchronized public void sendMessageToServer(String message) {
		
		PNLog.i(LogFilter.RAW_NETWORK, message);
		// Goes to the address resolved at startup, so the result depends on resolution having
		// finished.
		socket.send(message.getBytes(), serverIPv4, serverPort);
	}

	@Override
	synchronized public String getLocalIPv4() {
		PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::getLocalIPv4()");
		// Stays null until the resolver has found a local address.
		return bindedIPv4;
	}

	@Override
	synchronized public int getLocalPort() {
		PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::getLocalPort()");
		return bindedPort;
	}
}
