/*
 * Runs a STUN-like exchange with the server to learn this device's public address and NAT type.
 * startNatCheck sends a start message once onAvailable has supplied a connection, retrying each
 * second until then. Server replies drive the rest: an ack records the public host and port as the
 * self peer and is echoed back, a symmetric request resends the recorded host and port, and a done
 * message stores the server's verdict in the static natType and unregisters this listener.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Peer;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NATChecker implements UDPConnectionServiceListener {

	private enum NatType {
		UNCHECKED,
		UNKNOWN,
		NO_NAT,
		FULL_CONE,
		RESTRICTED_CONE,
		PORT_RESTRICTED_CONE,
		SYMMETRIC;
	}

	private static final String PUNCH_MESSAGE_STUN_START = "stun.start";
	private static final String PUNCH_MESSAGE_STUN_ACK = "stun.ack";
	private static final String PUNCH_MESSAGE_STUN_SYMMETRIC = "stun.symmetric";
	private static final String PUNCH_MESSAGE_STUN_DONE = "stun.done";

	private static final String PUNCH_MESSAGE_TAG_DO = "do";
	private static final String PUNCH_MESSAGE_TAG_VERDICT = "verdict";
	private static final String PUNCH_MESSAGE_TAG_YOU = "you";

	/**
	 * Starts as UNCHECKED and is replaced on stun.done by the server's verdict string, which is
	 * stored as given without checking it against the enum names.
	 */
	public static String natType = NatType.UNCHECKED.name();

	private static final int STUN_DEFAULT_PACKET_TTL = 64;

	private UDPConnection udpService;

	private String mNatHost;
	private int    mNatPort;

	Handler handler;

	public NATChecker() {
	}

	@Override
	public void onAvailable(UDPConnection udpService) {
		PNLog.i(LogFilter.NAT, "onAvailable");
		this.udpService = udpService;
	}
	
	/**
	 * Sends "stun.start <localIP>:<port> <session>" and returns true, or returns false and
	 * schedules a retry after 1 s that calls this method again.
	 */
	public boolean startNatCheck(final String session) {

		if (udpService != null) {
			final String address = udpService.getLocalIPv4();
			final int port = udpService.getLocalPort();
			final String punchStartMessage = String.format("%s %s:%d %s", PUNCH_MESSAGE_STUN_START, address, port, session);
			udpService.sendMessageToServer( punchStartMessage );
			return true;
		}

		// retry handling
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// The retry continues only while the controller's session ID is the same String
				// object passed in (reference comparison), so a new session ends the old retry
				// chain.
				if (GarbevanController.getSessionID() == session) {
					startNatCheck(session);
				} else {
					PNLog.e(LogFilter.NAT, "Failed to restart NAT check because session is old.");
				}
			}
		}, 1000);

		return false;
	}

	@Override
	public void onError(Exception e) {
		PNLog.e(LogFilter.NAT, "onError(" + e + ")");
	}

	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection udpService) {
		// nop
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection udpService) {
		try {
			// The packet bytes are decoded as UTF-8 JSON; parse failures are printed and the
			// packet is ignored.
			JSONObject response = new JSONObject(new String(packet.data, "UTF-8")); 
			if(     response != null && 
					JSONUtil.isStatusOK(response) ) {
				String command = response.optString(PUNCH_MESSAGE_TAG_DO, "");

				if (command.equals(PUNCH_MESSAGE_STUN_ACK)) {
					// stun.ack 
					if (mNatHost == null) {
						// The you field "host:port" is split on ':'; fewer than two parts starts a
						// fresh stun.start with the core's session ID.
						String[] parted = response.optString(PUNCH_MESSAGE_TAG_YOU, "").split(":");
						if (parted.length > 1) {
							mNatHost = parted[0];
							mNatPort = Integer.parseInt(parted[1]);
							Peer self = new Peer().setUser(GarbevanController.getInstance().getCurrentUser());
							self.setAddress(mNatHost);
							self.setUdpPort(mNatPort);
							UDPController.setSelfPeer(self);

							PNLog.i(LogFilter.NAT, "stun.ack(host:" + self.getAddress() 
									+ ", port:" + self.getUdpPort() + ")");
						} else {
							PNLog.w(LogFilter.NAT, "Host and Port is invalid.");
							
							final String sessionID = GarbevanCore.getInstance().getSessionID();
							startNatCheck(sessionID);
						}
					}
					// Every ack, repeats included, is answered to the packet's source address and
					// port with TTL 64.
					UDPConnectionService.getInstance().sendPacketToServer(
							PUNCH_MESSAGE_STUN_ACK, packet.ipv4, packet.port, STUN_DEFAULT_PACKET_TTL);
				} else if (command.equals(PUNCH_MESSAGE_STUN_SYMMETRIC)) {
					/** 
					 * 2つ目のホストとポート宛にNAT種別確認用のメッセージを送る
					 * （natホストのポートを変えるためTTLは指定しない）
					 */
					udpService.sendMessageToServer(
							String.format("%s %s:%d", PUNCH_MESSAGE_STUN_SYMMETRIC, mNatHost, mNatPort));
				} else if (command.equals(PUNCH_MESSAGE_STUN_DONE)) {
					/**
					 * 判定結果の取得
					 */
					natType = response.optString(PUNCH_MESSAGE_TAG_VERDICT, NatType.UNKNOWN.name());
					// The listener is then removed by its class name, so later server packets no
					// longer reach it.
					PNLog.i(LogFilter.NAT, "NAT Type : " + natType);

					// UDPConnectionServiceで自身を解除する
					UDPConnectionService.getInstance().unregisterListener(NATChecker.class.getName());
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
