package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.ItemOwnership;
import com.garbevan.NullGarbevanListener;
import com.garbevan.TestHost;
import com.garbevan.api.db.ItemHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * J7: acquire and consume are kept in ItemHistory and sent to the server, whose totals come back;
 * a consume beyond what is owned; the server's ownerships synced into the local store; an acquire and
 * a consume sent together, online and after an offline spell.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemManagerTest {
	/**
	 * Item ids on the server. Locally they are read back as the strings "2" (bomb) and "3"
	 * (shield).
	 */
	private static final int COIN = 1, BOMB = 2, SHIELD = 3;
	private final List<String> told = new ArrayList<String>();

	@Test
	public void acquireAndConsumeReachTheServerAndTheLocalStore() {
		GameServer server = TestHost.startServer();
		try {
			// Added before login, so the sync after it knows the shield. It holds at most 99.
			server.items.put(GameServer.obj("id", SHIELD, "name", "Shield", "is_coin", false, "max_quantity", 99));
			TestHost.startGameSynced();
			GarbevanController garbevan = GarbevanController.getInstance();
			ItemManager items = garbevan.getItemManager();
			int user = garbevan.getCurrentUser().getUserId();

			// Returns the new local quantity: 0 + 5 = 5.
			assertEquals(5, items.acquireOrConsumeItem(BOMB, 5, listener()));
			awaitTold("[2=5]");
			assertEquals(5, serverQuantity(server, user));

			// the server refuses a consume beyond what it knows is owned
			items.consumeItems(Arrays.asList(BOMB), Arrays.asList(6L), new ItemConsumeItemsListener() {
				public void onSuccess(List<ItemOwnership> ownerships) {
					told.add("consumed");
				}

				public void onComplete() {
				}

				public void onFailure(GarbevanError error) {
					told.add(error.code);
				}

				public void onException(Exception exn) {
				}
			});
			awaitTold("[not_enough_items]");
			assertEquals(5, serverQuantity(server, user));
			// locally a consume takes at most what is owned
			assertEquals(0, items.acquireOrConsumeItem(BOMB, -10, listener()));
			awaitTold("[2=0]");
			assertEquals(0, serverQuantity(server, user));
			assertEquals(0, items.quantityForItemId("2"));
			// coins are not changed this way
			assertEquals(-1, items.acquireOrConsumeItem(COIN, 3, listener()));
			assertEquals("[invalid_parameter]", told.toString());

			// the server's ownerships replace the local quantity
			told.clear();
			synchronized (server) {
				// A server-side change the next ownership sync brings down.
				server.ownerships.get(user).put(BOMB, 7L);
			}
			ItemHistory.getInstance().startSynchronizationWithServer(new ItemHistory.syncServerListener() {
				public void onSuccess() {
					told.add("synced");
				}

				public void onFailure(GarbevanError error) {
				}

				public void onException(Exception exn) {
				}
			});
			awaitTold("[synced]");
			assertEquals(7, items.quantityForItemId("2"));

			// an acquire and a consume made before the server answers go out together: each reaches it once
			assertEquals(1, items.acquireOrConsumeItem(SHIELD, 1, listener())); // on its way
			assertEquals(3, items.acquireOrConsumeItem(SHIELD, 2, listener()));
			assertEquals(6, items.acquireOrConsumeItem(BOMB, -1, listener()));
			TestHost.await("the answers", () -> told.size() == 3);
			told.clear();
			assertEquals("server 6/3, local 6/3", quantities(server, user));
			// the same made offline goes out with the sync after login
			GarbevanCore.getInstance().finalizeLoginSystem(); // offline: no session
			// With no session, the next changes stay local. A null listener is accepted.
			GarbevanCore.getInstance().initializeSession();
			// Bomb goes 6 + 2 = 8 and shield goes 3 - 1 = 2. The sync after login sends both.
			assertEquals(8, items.acquireOrConsumeItem(BOMB, 2, null));
			assertEquals(2, items.acquireOrConsumeItem(SHIELD, -1, null));
			garbevan.setGarbevanListener(new NullGarbevanListener() {
				@Override
				public void onSessionCreatedWithDataSynced() {
					told.add("synced");
				}
			});
			GarbevanCore.getInstance().startLoginSystem(Looper.getMainLooper()); // back online: login again
			awaitTold("[synced]");
			assertEquals("server 8/2, local 8/2", quantities(server, user));
			// a change undone beside an acquire, made while a request is out, go together: the acquire reaches it once
			assertEquals(9, items.acquireOrConsumeItem(BOMB, 1, listener())); // on its way
			assertEquals(3, items.acquireOrConsumeItem(SHIELD, 1, listener()));
			assertEquals(2, items.acquireOrConsumeItem(SHIELD, -1, listener()));
			assertEquals(10, items.acquireOrConsumeItem(BOMB, 1, listener()));
			TestHost.await("the answers", () -> told.size() == 4);
			told.clear();
			assertEquals("server 10/2, local 10/2", quantities(server, user));
		} finally {
			server.stop();
		}
	}

	/**
	 * Waits for any entry, then checks the whole list, so expected must hold everything heard by
	 * then.
	 */
	private void awaitTold(String expected) {
		TestHost.await(expected, () -> !told.isEmpty());
		assertEquals(expected, told.toString());
		told.clear();
	}

	/** Bombs and shields on the server and locally, once every item request sent so far is answered (they go out in turn). */
	private String quantities(GameServer server, int user) {
		ItemManager items = GarbevanController.getInstance().getItemManager();
		items.itemOwnerships(new ItemOwnershipListener() {
			public void onSuccess(HashMap<String, ItemOwnership> ownerships) {
				told.add("answered");
			}

			public void onComplete() {
			}

			public void onFailure(GarbevanError error) {
			}

			public void onException(Exception exn) {
			}
		});
		awaitTold("[answered]");
		synchronized (server) {
			Map<Integer, Long> mine = server.ownerships.get(user);
			// A shield the server never counted prints as "null".
			return "server " + mine.get(BOMB) + "/" + mine.get(SHIELD) + ", local " + items.quantityForItemId("2") + "/" + items.quantityForItemId("3");
		}
	}

	private static long serverQuantity(GameServer server, int user) {
		synchronized (server) {
			return server.ownerships.get(user).get(BOMB);
		}
	}

	private ItemHistory.ChangeItemQuantityListener listener() {
		return new ItemHistory.ChangeItemQuantityListener() {
			public void onSuccess(List<ItemOwnership> ownerships) {
				// Only the first ownership is recorded, as "itemId=quantity".
				told.add(ownerships.get(0).getItemId() + "=" + ownerships.get(0).getQuantity());
			}

			public void onMerged() {
				told.add("merged");
			}

			public void onFailure(GarbevanError error) {
				told.add(error.code);
			}
		};
	}
}
