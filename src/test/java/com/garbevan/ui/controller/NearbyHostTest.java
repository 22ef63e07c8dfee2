package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import com.garbevan.GameSession;
import com.garbevan.GarbevanController;
import com.garbevan.Session;
import com.garbevan.TestHost;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.controller.NearbyMatch.Device;
import com.garbevan.ui.controller.NearbyMatch.Scripts;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * J11 as the host: the room page creates a Bluetooth room (made discoverable through IntentManager),
 * two devices join (a third finds it full), the pair report and start go round, game data flows
 * both ways, a silent member is dropped after the heartbeat timeout and the host leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Scripts.class)
public class NearbyHostTest {

	@Test
	public void hostsARoomThatTwoDevicesJoinPlaysAndLeaves() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			shadowOf(bt).setEnabled(true);
			shadowOf(bt).setAddress("00:00:00:00:00:01");
			bt.setName("Phone");
			// The match activity only needs to set up the login and the nearby managers. The page
			// used for the test is the separate DashboardActivity.
			Robolectric.buildActivity(InternetMatchTest.MatchActivity.class).setup().pause();
			TestHost.await("login", () -> GarbevanController.getInstance().getNearbyMatchFindRoomManager() != null);
			Activity page = Robolectric.buildActivity(DashboardActivity.class).setup().get();

			assertEquals("Local", TestHost.ask(page, "match/local").getString("state"));
			// max_members counts the host, so the host plus alice and bob fill the room and carol
			// is turned away.
			assertEquals("R", TestHost.ask(page, "room/create?name=R&max_members=3&lobby_id=0&on_room_update=onRoomUpdate").getString("room_name"));
			// While the room is advertised, the adapter's name carries the lobby and room name.
			// After the start it is back to "Phone".
			assertEquals("Garbevan:LID 0:RName R", bt.getName());
			// the game listens through the GameSession API
			GameSession session = GarbevanController.getInstance().getGameSession();
			NearbyMatch.Game game = new NearbyMatch.Game();
			session.registerGameSessionListener("game", game);

			// no paired device yet: a hint; not discoverable: IntentManager asks, then the room is created again
			okHint();
			Intent ask = shadowOf(page).getNextStartedActivity();
			Activity intents = Robolectric.buildActivity(IntentManager.IntentManagerActivity.class, ask).setup().get();
			ShadowActivity.IntentForResult discoverable = shadowOf(intents).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
			// Discoverable mode is set before the result is returned, so creating the room again
			// finds the adapter discoverable.
			shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			shadowOf(intents).receiveResult(discoverable.intent, 300, null);
			okHint();
			// the shadow adapter keeps no handle on the socket it listens with: take the accepting thread's
			TestHost.await("accepting", () -> ReflectionHelpers.getField(session, "acceptThread") != null);
			// The accepting thread's server socket is the one remote devices must connect to.
			BluetoothServerSocket listening = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "acceptThread"), "serverSocket");

			Device alice = join(listening, bt, "00:00:00:00:00:0A", "alice");
			alice.expect(PacketType.TYPE_MEMBERS);
			Scripts.await("onRoomUpdate({\"status\":\"ok\",\"members\":[\"player1\",\"alice\"]})");
			Device bob = join(listening, bt, "00:00:00:00:00:0B", "bob");
			assertTrue(bob.expect(PacketType.TYPE_MEMBERS).contains("\"max\":3"));
			Scripts.await("onRoomUpdate({\"status\":\"ok\",\"members\":[\"player1\",\"alice\",\"bob\"]})");
			// the room is full: a third device is not taken in
			join(listening, bt, "00:00:00:00:00:0C", "carol");
			// Carol's device gets no answer, and the room starts with the two members it holds.
			Scripts.await("onMatchStart()");

			// full: pair report to both, both report back, start sync, both acknowledge
			for (Device member : new Device[] {alice, bob}) {
				member.expect(PacketType.TYPE_PAIR);
				member.send(PacketType.TYPE_PAIR, null);
			}
			for (Device member : new Device[] {alice, bob}) {
				member.expect(PacketType.TYPE_SYNC);
				member.send(PacketType.TYPE_SYNC_ACK, null);
			}
			TestHost.awaitTicking("the start", () -> game.events.contains("start") && page.isFinishing()); // heard on two threads
			assertEquals("[available, start]", game.events.toString());
			assertTrue(page.isFinishing());
			assertEquals("Phone", bt.getName());
			// The peer count includes the host itself, which is why it is three.
			assertEquals(3, session.peerList().size());

			alice.send(PacketType.TYPE_DATA, "hi");
			TestHost.await("alice's data", () -> game.events.contains("alice: hi"));
			session.send("yo".getBytes(), Session.ConnectionType.Reliable);
			assertEquals("yo", alice.expect(PacketType.TYPE_DATA));
			assertEquals("yo", bob.expect(PacketType.TYPE_DATA));

			// alice has spoken, then falls silent (bob never spoke, so he is not timed)
			TestHost.await("alice dropped", () -> game.events.contains("disconnect alice"));
			TestHost.await("alice's link closed", () -> alice.closed);
			Scripts.await("onRoomUpdate({\"status\":\"ok\",\"members\":[\"player1\",\"bob\"]})");
			assertFalse(bob.closed);

			assertEquals("ok", TestHost.ask(page, "room/leave").getString("status"));
			// Leaving tells the remaining member that the host left, then closes its link.
			bob.expect(PacketType.TYPE_HOST_LEAVE);
			TestHost.await("bob's link closed", () -> bob.closed);
			assertNull(GarbevanController.getInstance().getNearbyManager().getNearbyRoom());
			session.removeListener("game");
			assertFalse(session.getGameSessionListeners().contains(game));
		} finally {
			server.stop();
		}
	}

	private static void okHint() {
		// This waits until the alert is showing before pressing OK, since the hint comes up after
		// the request's answer.
		TestHost.await("the pairing hint", () -> ShadowDialog.getLatestDialog() instanceof GarbevanAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((GarbevanAlertDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
	}

	/** A device connects to the room and sends its JOIN with its user. */
	private static Device join(BluetoothServerSocket listening, BluetoothAdapter bt, String address, String name) {
		Device device = new Device(address, shadowOf(listening).deviceConnected(bt.getRemoteDevice(address)));
		// The JOIN's id is the length of the name, for example 5 for alice and 3 for bob.
		device.send(PacketType.TYPE_JOIN, "{\"id\":" + name.length() + ",\"username\":\"" + name + "\"}");
		return device;
	}
}
