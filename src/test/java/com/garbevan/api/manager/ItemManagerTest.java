package com.garbevan.api.manager;

import static org.junit.Assert.assertEquals;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.ItemOwnership;
import com.garbevan.TestHost;
import com.garbevan.api.db.ItemHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * J7: acquire and consume are kept in ItemHistory and sent to the server, whose totals come back;
 * a consume beyond what is owned; the server's ownerships synced into the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemManagerTest {
	private static final int COIN = 1, BOMB = 2;
	private final List<String> told = new ArrayList<String>();

	@Test
	public void acquireAndConsumeReachTheServerAndTheLocalStore() {
		GameServer server = TestHost.startServer();
		try {
			TestHost.startGameSynced();
			GarbevanController garbevan = GarbevanController.getInstance();
			ItemManager items = garbevan.getItemManager();
			int user = garbevan.getCurrentUser().getUserId();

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
		} finally {
			server.stop();
		}
	}

	private void awaitTold(String expected) {
		TestHost.await(expected, () -> !told.isEmpty());
		assertEquals(expected, told.toString());
		told.clear();
	}

	private static long serverQuantity(GameServer server, int user) {
		synchronized (server) {
			return server.ownerships.get(user).get(BOMB);
		}
	}

	private ItemHistory.ChangeItemQuantityListener listener() {
		return new ItemHistory.ChangeItemQuantityListener() {
			public void onSuccess(List<ItemOwnership> ownerships) {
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
