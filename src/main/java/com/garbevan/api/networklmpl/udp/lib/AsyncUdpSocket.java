package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.api.jni.socket.NativeSocket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 非同期UDPソケットクラス
 */
public class AsyncUdpSocket implements PacketEventListener {

	/**
	 * Receive buffer size in bytes; UDPPacket allocates the same 9216 so that unpack never copies
	 * past the end of its buffer.
	 */
	public final int PACKET_SIZE = 9216;
	
	private NativeSocket  socket;
	private AsyncUdpSocketListener delegate;
	private ExecutorService exec;
	private Reader reader;
	private Callback callback;
	private Sender sender;

	/**
	 * @param delegate
	 * @throws NullPointerException
	 */
	public AsyncUdpSocket(AsyncUdpSocketListener delegate) throws NullPointerException {

		// The message names a DatagramSocket, but only the delegate is checked here.
		if(delegate == null) 
			throw new NullPointerException("DatagramSocket or DatagramDelegate is null in AsyncUdpSocket().");

		// Create native socket
		try {
			socket = new NativeSocket();
			// A failed open is only logged, so the object is still built and its threads still
			// start against an unopened socket.
			if (socket.openDatagramSocket()){
				PNLog.i(LogFilter.NATIVE, "Opened.");
			} else {
				PNLog.e(LogFilter.NATIVE, "Can't open socket.");
			}
		} catch (Exception e) {
			PNLog.e(LogFilter.NATIVE, e);
		}
		
		
		this.delegate     = delegate;
		callback = new Callback(this);
		reader = new Reader(this);
		sender = new Sender(this);

		// Daemon threads so the three loops below never keep the process alive on their own.
		exec = Executors.newCachedThreadPool(new ThreadFactory(){
			public Thread newThread(final Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				thread.setPriority(Thread.MAX_PRIORITY);
				return thread;
			}
		});

		// タスクを開始する
		exec.execute(callback);
		// The reader hands each packet to callback, which is why callback is created and started
		// first.
		exec.execute(reader);
		exec.execute(sender);

		// 以降、このインスタンスにタスク追加不可
		exec.shutdown(); 
	}

	public void sendDummy(String host, int port) {
		try {
			DatagramPacket packet = new DatagramPacket("{}".getBytes(), 2,
					InetAddress.getByName(host), port);
			// Sends a two-byte "{}" payload straight on the socket with a TTL of 1, bypassing the
			// send queue.
			socket.sendto(packet, 1);
		} catch (Exception e) {
			PNLog.e(LogFilter.NATIVE, e);
		}
	}
	
	public String getHost() {
		return socket.getBoundIP();
	}
	
	public int getPort() {
		return socket.getBoundPort();
	}
	
	/**
	 * This overload does nothing; only the other send overloads queue a packet.
	 */
	public void send(DatagramPacket packet) {
	}

	public void send(byte[] data, String strToAddress, int port) {
		send(data, strToAddress, port, 64);
	}

	public void send(String strData, String strToAddress, int port) {
		send(strData.getBytes(), strToAddress, port, 64);
	}
	
	public void send(byte[] data, String ipToAddress, int port, int ttl) {
		try {
			InetAddress toAddr = null;
			toAddr = InetAddress.getByName(ipToAddress);
			DatagramPacket packet = new DatagramPacket(data, data.length, toAddr, port);
			// Replace target address with ipv4
			UDPPacket udpPacket = new UDPPacket(packet.getAddress().getHostAddress(), port, packet.getData(), ttl);
			sender.addToQueue(udpPacket);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Only a failed host lookup is reported to the delegate; other exceptions are just
			// printed.
			delegate.onFailed(e, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the three loops and closes the native socket; the socket sends and receives no more.
	 */
	public void close() {
		exec.shutdownNow();
		socket.close();
	}

	// PacketEventListener implementation
	public void handleIOException(IOException e) {
		// Interrupts all three loops, so after any read or send error this socket no longer sends
		// or receives.
		exec.shutdownNow();
		PNLog.e(LogFilter.UDP, "AsyncUdpSocket shut down due to I/O excpetions." + e.getLocalizedMessage());
		delegate.onFailed(e, this);
	}

	/**
	 * Receives datagrams in a loop and passes each one to callback in a UDPPacket of its own, so
	 * a packet still queued is never overwritten.
	 */
	class Reader implements Runnable {

		private PacketEventListener listener;

		public Reader(PacketEventListener listener) {
			this.listener = listener;
		}

		public void run() {
			byte[] buf = new byte[PACKET_SIZE];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			// shutdownNow, from handleIOException or close, interrupts this thread and ends the loop.
			while(!Thread.currentThread().isInterrupted()) {
				try {
					
					socket.recvfrom(packet);
					
					UDPPacket udp = new UDPPacket();
					udp.unpack(packet);
					callback.addToQueue(udp);
				} catch (IOException e) {
					listener.handleIOException(e);
				}
			}
		}
	}

	/**
	 * Drains queued packets and writes each one with its own TTL.
	 */
	class Sender extends PacketHandler {

		public Sender(PacketEventListener listener) {
			super(listener);
		}

		@Override
		public void handlePacket(UDPPacket packet) {
			try {
				// pack() returns null when the address cannot be resolved, and that null is passed
				// straight to sendto.
				socket.sendto(packet.pack(), packet.ttl);
			} catch (IOException e) {
				listener.handleIOException(e);
			}
		}
	}


	/**
	 * Hands received packets to the delegate.
	 */
	class Callback extends PacketHandler {

		public Callback(PacketEventListener listener){
			super(listener);
		}

		public void handlePacket(UDPPacket packet) {
			delegate.onReceive(packet, AsyncUdpSocket.this);

		}
	}
	
	

}
