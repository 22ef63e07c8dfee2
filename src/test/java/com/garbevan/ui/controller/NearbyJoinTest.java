package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.Session;
import com.garbevan.TestHost;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.ui.DashboardActivity;
import com.garbevan.ui.controller.NearbyMatch.Device;
import com.garbevan.ui.controller.NearbyMatch.Scripts;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import server.GameServer;

/**
 * J11 as the member: with Bluetooth off the room page's search has Bluetooth enabled through
 * IntentManager, finds the host's room, joins it, plays and leaves; joining again, a host that
 * never confirms the start is dropped when the sync times out; a host leaving mid-game is heard; a host
 * that cannot be reached fails the join, and so does one with Bluetooth turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Scripts.class, NearbyJoinTest.Off.class})
public class NearbyJoinTest {

	/** A device whose RFCOMM socket cannot be made once Bluetooth is off. */
	@Implements(BluetoothDevice.class)
	public static class Off extends ShadowBluetoothDevice {
		/**
		 * Written by the test thread and read on the SDK's threads, which make the socket, so it
		 * is volatile.
		 */
		static volatile boolean off;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Once set, every later socket to any device fails, standing for Bluetooth being off.
			if (off) {
				throw new IOException("Bluetooth is off");
			}
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	private static final String HOST = "00:00:00:00:00:01";
	// The owner's address is HOST and member 1's is this adapter's address (set below), so the SDK
	// finds itself as player1 in this list.
	private static final String MEMBERS = "{\"max\":2,\"peers\":[{\"address\":\"" + HOST + "\",\"owner\":true,\"number\":0,\"user\":{\"id\":9,\"username\":\"hoster\"}},"
			+ "{\"address\":\"00:00:00:00:00:02\",\"owner\":false,\"number\":1,\"user\":{\"id\":1,\"username\":\"player1\"}}]}";

	@Test
	public void findsJoinsPlaysLeavesThenDropsAHostThatNeverStartsAndFailsOnAGoneOne() throws Exception {
		GameServer server = TestHost.startServer();
		try {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			shadowOf(bt).setEnabled(false);
			shadowOf(bt).setAddress("00:00:00:00:00:02");
			// The name gives lobby 0 and room name R, matching lobby_id=0 in the search and
			// room_id=R in the join.
			BluetoothDevice host = device(bt, HOST, "Garbevan:LID 0:RName R");
			shadowOf(bt).setBondedDevices(Collections.singleton(host)); // paired before: no hint
			// The match activity logs in; pausing it lets the dashboard open over it.
			Robolectric.buildActivity(InternetMatchTest.MatchActivity.class).setup().pause();
			// The page's room calls need the find-room manager, which exists only once login has
			// made it.
			TestHost.await("login", () -> GarbevanController.getInstance().getNearbyMatchFindRoomManager() != null);
			NearbyMatch.Game game = new NearbyMatch.Game();
			// Set before any join so that every "available" and "start" is recorded.
			GarbevanController.getInstance().setGameSessionListener(game);
			Activity page = Robolectric.buildActivity(DashboardActivity.class).setup().get();

			TestHost.ask(page, "match/local");
			assertEquals("ok", TestHost.ask(page, "room/find?lobby_id=0&on_rooms_update=showRooms").getString("status"));
			// Bluetooth off: IntentManager asks to enable it, the search starts once answered
			Intent ask = shadowOf(page).getNextStartedActivity();
			// Built from the started intent, as the system would launch it, so that it can ask for
			// the enable result.
			Activity intents = Robolectric.buildActivity(IntentManager.IntentManagerActivity.class, ask).setup().get();
			ShadowActivity.IntentForResult enable = shadowOf(intents).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
			// The search must wait for the answer, not start while Bluetooth is still off.
			assertFalse(bt.isDiscovering());
			// Enabled before the result arrives, so the adapter is on when the search starts.
			shadowOf(bt).setEnabled(true);
			shadowOf(intents).receiveResult(enable.intent, Activity.RESULT_OK, null);
			assertTrue(bt.isDiscovering());
			// The first device is in lobby 5 and must not be shown; the host is found after it.
			for (BluetoothDevice found : new BluetoothDevice[] {device(bt, "00:00:00:00:00:03", "Garbevan:LID 5:RName X"), host}) {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			}
			String rooms = Scripts.await("showRooms(");
			assertTrue(rooms, rooms.contains("\"name\":\"R\"") && !rooms.contains("\"X\""));

			Device owner = joinAs(page, host, "j1");
			Scripts.await("onRoomUpdate({\"status\":\"ok\",\"members\":[\"hoster\",\"player1\"]})");
			Scripts.await("onMatchStart()");
			// Discovery stops once the match starts.
			assertFalse(bt.isDiscovering());
			// Handshake: the PAIRs are swapped, the host's SYNC gets SYNC_ACK, and the host's own
			// SYNC_ACK confirms the start.
			owner.send(PacketType.TYPE_PAIR, null);
			owner.expect(PacketType.TYPE_PAIR);
			owner.send(PacketType.TYPE_SYNC, null);
			owner.expect(PacketType.TYPE_SYNC_ACK);
			owner.send(PacketType.TYPE_SYNC_ACK, null);
			TestHost.awaitTicking("the start", () -> game.events.contains("start"));
			// The dashboard closes when the game starts.
			assertTrue(page.isFinishing());

			owner.send(PacketType.TYPE_DATA, "hi");
			TestHost.await("the host's data", () -> game.events.contains("hoster: hi"));
			// The member's data reaches the host as a DATA packet.
			GarbevanController.getInstance().getGameSession().send("yo".getBytes(), Session.ConnectionType.Unreliable);
			assertEquals("yo", owner.expect(PacketType.TYPE_DATA));

			assertEquals("ok", TestHost.ask(page, "room/leave").getString("status"));
			owner.expect(PacketType.TYPE_LEAVE);
			TestHost.await("the link closed", () -> owner.closed);

			// again, but the host never acknowledges the start: the member drops it when the sync times out
			ShadowBluetoothDevice.reset(); // the shadow gives one shared RFCOMM socket, now closed
			Device silent = joinAs(page, host, "j2");
			silent.send(PacketType.TYPE_PAIR, null);
			silent.expect(PacketType.TYPE_PAIR);
			silent.send(PacketType.TYPE_SYNC, null);
			silent.expect(PacketType.TYPE_SYNC_ACK);
			TestHost.awaitTicking("the link closed", () -> silent.closed);
			// Dropping the host leaves a single peer in the nearby manager's list.
			assertEquals(1, GarbevanController.getInstance().getNearbyManager().getPeers().size());
			// The second join adds "available" but no "start", and dropping the host adds no
			// "disconnect" event.
			assertEquals("[available, start, hoster: hi, available]", game.events.toString());

			// again, and the host leaves mid-game: the game hears it
			ShadowBluetoothDevice.reset();
			Device leaving = joinAs(page, host, "j3");
			leaving.send(PacketType.TYPE_PAIR, null);
			leaving.expect(PacketType.TYPE_PAIR);
			leaving.send(PacketType.TYPE_SYNC, null);
			leaving.expect(PacketType.TYPE_SYNC_ACK);
			leaving.send(PacketType.TYPE_SYNC_ACK, null);
			// The first "start" is at index 1, so an index above 1 can only be this join's start.
			TestHost.awaitTicking("the start", () -> game.events.lastIndexOf("start") > 1);
			leaving.send(PacketType.TYPE_HOST_LEAVE, null);
			TestHost.await("the host's leave", () -> game.events.contains("disconnect hoster"));

			// the host's socket stays closed: after three tries the page is told
			join(page, "j4");
			assertTrue(Scripts.await("GarbevanConnect._postMessage(\"j4\"").contains("connection timeout"));
			// Bluetooth turned off: no socket to the host can be made, and the page is told so too
			Off.off = true;
			join(page, "j5");
			assertTrue(Scripts.await("GarbevanConnect._postMessage(\"j5\"").contains("connection timeout"));
		} finally {
			// In finally so that the server stops even when an assertion fails.
			server.stop();
		}
	}

	private static BluetoothDevice device(BluetoothAdapter bt, String address, String name) {
		BluetoothDevice device = bt.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private static void join(Activity page, String guid) {
		// The SDK's WebView is the first child of this layout.
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.WebView01)).getChildAt(0);
		// Calls the client directly, as the page's navigation would; each guid is new, so the
		// reply to this join can be told from earlier ones.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "garbevan://room/join?room_id=R&on_room_update=onRoomUpdate&guid=" + guid);
	}

	/** The page joins room R; the host takes the JOIN and answers the member list. */
	private static Device joinAs(Activity page, BluetoothDevice host, String guid) throws Exception {
		// the shadow device hands every caller (the SDK's JoinThread too) the same RFCOMM socket
		Device owner = new Device(HOST, host.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		// The host's end is wired before the join, so that it is linked when the SDK opens the
		// socket.
		join(page, guid);
		// The JOIN names this device's user, player1.
		assertTrue(owner.expect(PacketType.TYPE_JOIN).contains("\"username\":\"player1\""));
		owner.send(PacketType.TYPE_MEMBERS, MEMBERS);
		// The join's reply to the page carries the room's name.
		assertTrue(Scripts.await("GarbevanConnect._postMessage(\"" + guid + "\"").contains("\"room_name\":\"R\""));
		return owner;
	}
}
