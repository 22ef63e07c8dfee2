/*
 * Keeps a per-user ledger of item quantity changes in the local SQLite table item_acquirements and
 * reconciles it with server totals. Each local change appends a row holding the signed delta in
 * quantity and the resulting total in revised_quantity, with revised_at left NULL until the server
 * has answered for it. sendUnsentRecords sums the unsent deltas per item, sends positive sums as
 * acquisitions and negative ones as consumptions through the item manager, and settles zero sums
 * locally. sentRecord then writes the returned totals and marks the rows as revised. Only one
 * batch is in flight at a time, guarded by mSynchronizingWithServer, and failures retry with a
 * doubling delay on the main looper.
 */
package com.garbevan.api.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.Item;
import com.garbevan.ItemOwnership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.ItemAcquireItemsListener;
import com.garbevan.api.manager.ItemConsumeItemsListener;
import com.garbevan.api.manager.ItemOwnershipListener;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton whose private queries are synchronized on the instance; sendUnsentRecords and the
 * failure callbacks take the same lock before touching the listener list.
 */
public class ItemHistory {

	/**
	 * Told about one queued quantity change once its batch settles. When several changes go out in
	 * one request, only the last listener in the batch gets onSuccess with the server totals and
	 * the earlier ones get onMerged; zero-net items give onMerged to all of their listeners.
	 */
	public static interface ChangeItemQuantityListener {
		public void onSuccess(List<ItemOwnership> itemOwnerships);
		public void onMerged();
		public void onFailure(GarbevanError error);
	}

	/**
	 * Result of startSynchronizationWithServer; it is not called at all when the sync returns
	 * early for lack of a controller, an active session, a non-guest user or an item manager.
	 */
	public static interface syncServerListener {
		public void onSuccess();
		public void onFailure(GarbevanError error);
		public void onException(Exception exn);
	}

	/**
	 * Each row has an id, user_id, item_id, a signed delta in quantity, the resulting total in
	 * revised_quantity and revised_at, which stays NULL while the row is unsent.
	 */
	private static final String TABLENAME = "item_acquirements";
	private static ItemHistory mInstance = new ItemHistory();
	/**
	 * Maps a string item id to the highest record id belonging to the sync in progress.
	 * updateQuantity revises only rows up to that id, so rows added meanwhile stay unsent; the map
	 * is replaced by an empty one when a batch finishes.
	 */
	private HashMap<String, Integer> mSynchronizingRecordIds = new HashMap<String, Integer>();
	/**
	 * Listeners waiting for the next batch, each paired with the numeric item id it was registered
	 * for; sendUnsentRecords takes a copy and clears this list, and listeners of a failed part are
	 * put back.
	 */
	private ArrayList<Pair<Integer, ChangeItemQuantityListener>> mChangeItemQuantityListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
	/**
	 * Set from the moment a batch starts until its last part answers or its retry fires; while it
	 * is set, sendUnsentRecords returns without sending.
	 */
	private volatile boolean mSynchronizingWithServer;
	/** Parts of the batch in flight (zero-net, acquire, consume) not answered yet. */
	private int mOpenParts;

	public static ItemHistory getInstance() {
		return mInstance;
	}

	/**
	 * Pushes pending local changes first, then fetches the server's ownerships and reconciles the
	 * table with them through updateOwnerships before reporting success. Failures and exceptions
	 * from the fetch go straight to the listener.
	 */
	public void startSynchronizationWithServer(final syncServerListener listener) {
		PNLog.d(LogFilter.DB, "Server Sync Start.");
		// sendUnsentRecords does its own controller and session checks and has no guest check, so
		// pending rows can be sent even when the fetch below is skipped.
		sendUnsentRecords();

		GarbevanController controller = GarbevanController.getInstance();
		// These early returns skip the fetch without calling the listener.
		if (controller == null)
			return;
		if (!GarbevanCore.getInstance().hasActiveSession())
			return;
		if (controller.isGuest())
			return;

		if (controller.getItemManager() == null) {
			return;
		}
		controller.getItemManager().itemOwnerships(
		                new ItemOwnershipListener() {

							@Override
							public void onFailure(GarbevanError error) {
								listener.onFailure(error);
							}

							@Override
							public void onException(Exception exn) {
								listener.onException(exn);
							}

							@Override
							public void onComplete() {
							}

							@Override
							public void onSuccess(
									HashMap<String, ItemOwnership> ownerships) {
								// Reconciling first means the table already holds the server
								// totals when onSuccess runs.
								updateOwnerships(ownerships);
								listener.onSuccess();
							}
		                }
		);
	}

	/**
	 * Reads the current user's stored total for the item: the revised_quantity of its newest row,
	 * or 0 when it has no rows.
	 */
	public long currentQuantityForItemId(final String itemId) {
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		return currentQuantityForItemId(itemId, userId);
	}

	/**
	 * Records a signed change for a numeric item id, clamped to the item's limits, and returns the
	 * new total. The listener is queued under the item id and hears back when the batch carrying
	 * this change is answered.
	 */
	public long increaseOrDecreaseQuantityForItemId(int itemId, long value,
			ChangeItemQuantityListener changeItemQuantityListener) {
		long quantity;
		// Registering and writing under one lock keeps the listener and its row together:
		// sendUnsentRecords collects rows and snapshots listeners in one block on the same lock.
		synchronized(this) {
			if (changeItemQuantityListener != null) {
				PNLog.i(LogFilter.ITEM, "Register listener to mChangeItemQuantityListeners. ID:"+itemId+":"+value);
				mChangeItemQuantityListeners.add(new Pair<Integer, ChangeItemQuantityListener>(itemId, changeItemQuantityListener));
			}
			quantity = increaseOrDecreaseQuantityForItemId(itemId, value);
		}
		// Runs outside the lock; if a batch is already in flight it returns at once, and the new
		// row is sent when that batch finishes and resends.
		sendUnsentRecords();
		return quantity;
	}

	/**
	 * Merges server totals into the table for every master item. Items with unsent rows are left
	 * alone so local changes aren't overwritten. Otherwise the newest row is marked revised with
	 * the server total, an item missing from the server map is set to 0, and an item the server
	 * has but the table lacks gets a new row already marked revised.
	 */
	public void updateOwnerships(HashMap<String, ItemOwnership> ownerships) {
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		// Both lists are read once before the loop, so they reflect the table as it was on entry.
		List<Integer> ownItemIds = getOwnItemIds(userId);
		List<Integer> unsentItemIds = getUnsentItemIds(userId);

		for (Item item : MasterManager.getInstance().getItems()) {
			String itemId = item.getStringItemId();
			ItemOwnership ownership = ownerships.get(itemId);
			boolean hasOwnershipForItemId = (ownership != null);
			if (hasOwnershipForItemId) {
				boolean hasRegisteredItemId = ownItemIds.contains(item.getItemId());
				if (hasRegisteredItemId) {
					boolean isUpdating = unsentItemIds.contains(item.getItemId());
					if (isUpdating) {
						// Don't update anything.
					} else {
						// Pins the sync bound at the newest row so updateQuantity writes the
						// server total onto it.
						mSynchronizingRecordIds.put(itemId, lastRecordIdForItemId(itemId, userId));
						updateQuantity(ownership.getQuantity(), itemId, userId);
					}
				} else {
					// Inserted with revised_at set, so the row counts as sent and is never summed
					// as a delta.
					newItemWithId(itemId, ownership.getQuantity(), userId);
				}

			} else {
				boolean isUpdating = unsentItemIds.contains(item.getItemId());
				if (isUpdating) {
					// Don't update anything
				} else {
					// With no rows for the item, lastRecordIdForItemId gives 0, and both updates
					// then match only a row whose id is 0 or lower.
					mSynchronizingRecordIds.put(itemId, lastRecordIdForItemId(itemId,userId));
					updateQuantity(0, itemId, userId);
				}
			}
			if (item.isCoin()) {
				updateCoinQuantityAtItemID(item);
			}
		}
		// Sends whatever unsent rows the skipped items still hold.
		sendUnsentRecords();
	}

	/**
	 * Called after the server answers. It writes the returned totals into the table and resets the
	 * retry delay to 1. Once the batch's last part has answered, it clears the in-flight state and
	 * sends again, which picks up any changes made while the batch was outstanding.
	 */
	private void sentRecord(List<ItemOwnership> ownerships) {
		updateCoinQuantity(ownerships);
		int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		mRetryDelay = 1;
		for (ItemOwnership ownership : ownerships) {
			// Each returned total goes through updateQuantity, bounded by the record id saved for
			// that item when the batch started.
			updateQuantity(ownership.getQuantity(), ownership.getItemId(), userId);
		}
		// With acquire and consume both sent, the first answer only decrements: mOpenParts goes
		// from 2 to 1 and returns here, and the second answer completes the batch.
		if (--mOpenParts > 0) return;
		mSynchronizingWithServer = false;
		// A fresh map drops the bounds of the finished batch; the next send fills it again.
		mSynchronizingRecordIds = new HashMap<String, Integer>();
		sendUnsentRecords();
	}

	/**
	 * Distinct item ids that have any row for the user; a failed query is logged and yields
	 * whatever was read before the error.
	 */
	private synchronized List<Integer> getOwnItemIds(final int userId) {
		final List<Integer> ids = new ArrayList<Integer>();
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(true, TABLENAME,
			                new String[] {"item_id"},
			                "user_id = ?",
			                new String[] {String.valueOf(userId)},
			                null, null, null, null);

			    	while (cursor.moveToNext()) {
			    		ids.add(cursor.getInt(0));
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return ids;
	}

	/**
	 * Like getOwnItemIds, but lists only items with at least one unsent row.
	 */
	private synchronized List<Integer> getUnsentItemIds(final int userId) {
		final List<Integer> ids = new ArrayList<Integer>();
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {

			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(true, TABLENAME,
			                new String[] {"item_id"},
			                "user_id = ? and revised_at is NULL",
			                new String[] {String.valueOf(userId)},
			                null, null, null, null);

			    	while (cursor.moveToNext()) {
			    		ids.add(cursor.getInt(0));
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return ids;
	}

	/**
	 * Creates the first row for an item the server reports but the table lacks; quantity and
	 * revised_quantity both hold the server total.
	 */
	private void newItemWithId(final String itemId, final long quantity, final int userId) {
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String insertQuery = "insert into " + TABLENAME + " (created_at, user_id, item_id, quantity, revised_quantity, revised_at) values (current_timestamp, ?, ?, ?, ?, current_timestamp)";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(insertQuery);
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, quantity);
					statement.bindLong(4, quantity);
					statement.execute();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * Writes a server total in two steps bounded by the item's sync record id. First every unsent
	 * row up to that id is marked revised; then the newest row up to that id gets the total again,
	 * which also covers an already-revised row when nothing was unsent. Example: rows 5 and 6 are
	 * unsent, the sync id is 6, and row 7 was added during the request. Rows 5 and 6 become
	 * revised with the total, and row 7 stays unsent with its own delta for the next batch.
	 */
	private void updateQuantity(final long quantity, final String itemId, final int userId) {
		// Without a saved id the bound is Integer.MAX_VALUE, so every unsent row for the item is
		// marked revised.
		final int[] synchronizingRecordId = new int[]{Integer.MAX_VALUE};
		if (mSynchronizingRecordIds.containsKey(itemId)) {
			synchronizingRecordId[0] = mSynchronizingRecordIds.get(itemId);
		} else {
			PNLog.e(LogFilter.DB, "mSynchronozingRecordID does not contain " + itemId);
		}
		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String updateQuery = "UPDATE "+TABLENAME+" SET revised_quantity = ?, revised_at = current_timestamp WHERE user_id = ? and item_id = ? and revised_at is NULL and id <= ?";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(updateQuery);
					statement.bindLong(1, quantity);
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, synchronizingRecordId[0]);
					statement.execute();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});

		final int[] lastRecordId = new int[1];
		// The newest row overall may lie beyond the batch; in the example above it is 7 and gets
		// capped to 6.
		lastRecordId[0] = lastRecordIdForItemId(itemId, userId);
		if (lastRecordId[0] > synchronizingRecordId[0]) {
			// Never go past the record that was being synchronized.
			lastRecordId[0] = synchronizingRecordId[0];
		}

		LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String updateQuery = "UPDATE "+TABLENAME+" SET revised_quantity = ?, revised_at = current_timestamp WHERE user_id = ? and item_id = ? and id = ?";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(updateQuery);
					statement.bindLong(1, quantity);
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, lastRecordId[0]);
					statement.execute();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
	}

	/**
	 * The row with the highest id decides the total; returns 0 when there are no rows or the query
	 * fails.
	 */
	private synchronized long currentQuantityForItemId(final String itemId, final int userId) {
		final long[] quantity = new long[1];
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME, 
			                new String[] {"revised_quantity"}, // columns
			                "user_id = ? and item_id = ?", // selection (WHERE)
			                new String[] {String.valueOf(userId), itemId}, // selectionArgs (WHERE)
			                null, // groupby
			                null, // having
			                "id desc LIMIT 1"); // order by
	
			    	if (cursor.moveToNext()) {
			    		quantity[0] = cursor.getLong(0);
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return quantity[0];
	}

	/**
	 * Computes the new total as current plus delta, clamps it to the range 0 to the max quantity
	 * when the item is known, and shrinks the delta to the change actually applied. Examples:
	 * current 8, delta +5 and max 10 give total 10 and delta 2; current 3 and delta -5 give total
	 * 0 and delta -3. The row is stored unsent, so currentQuantityForItemId sees the new total at
	 * once.
	 */
	private long increaseOrDecreaseQuantityForItemId(int itemIdInt, long delta) {
		final String itemId = String.valueOf(itemIdInt);
		final int userId = GarbevanController.getInstance().getCurrentUser().getUserId();

		final long[] quantity = new long[]{currentQuantityForItemId(itemId, userId) + delta};
		Item item = GarbevanController.getInstance().getItem(itemId);
		// An unknown item skips both bounds, so its total is stored unclamped.
		if (item != null) {
			long maxQuantity = item.getMaxQuantity();
			if (quantity[0] > maxQuantity) {
				// The current total is read again through the public overload, which resolves the
				// same current user.
				delta = maxQuantity - currentQuantityForItemId(itemId);
				quantity[0] = maxQuantity;
			}
			if (quantity[0] < 0) {
				delta = -currentQuantityForItemId(itemId);
				quantity[0] = 0;
			}
		}

		final long deltaCopy = delta;

    	LocalDB.getInstance().synchronizesUsingDatabase(false, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				String insertQuery = "insert into " + TABLENAME + " (created_at, user_id, item_id, quantity, revised_quantity) values (current_timestamp, ?, ?, ?, ?)";
				database.beginTransaction();
				try {
					SQLiteStatement statement = database.compileStatement(insertQuery);
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, deltaCopy);
					statement.bindLong(4, quantity[0]);
					statement.execute();
					database.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		});
		return quantity[0];
	}

	/**
	 * Highest row id for the item and user, or 0 when there are none or the query fails.
	 */
	private synchronized int lastRecordIdForItemId(final String itemId, final int userId) {
		final int[] id = new int[1];
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME, 
			                new String[] {"id"}, // columns
			                "user_id = ? and item_id = ?", // selection (WHERE)
			                new String[] {String.valueOf(userId), itemId}, // selectionArgs (WHERE)
			                null, // groupby
			                null, // having
			                "id desc LIMIT 1"); // order by
	
			    	if (cursor.moveToNext()) {
			    		id[0] = cursor.getInt(0);
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return id[0];
	}

	/**
	 * Highest unsent row id, or -1 when every row is revised; sendUnsentRecords skips items that
	 * return -1.
	 */
	private synchronized int getUnsentLastRecordIdAtItemId(final String itemId, final int userId) {
		final int[] result = new int[]{-1};
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME, 
			                new String[] {"id"}, // columns
			                "user_id = ? and item_id = ? and revised_at is NULL", // selection (WHERE)
			                new String[] {String.valueOf(userId), itemId}, // selectionArgs (WHERE)
			                null, // groupby
			                null, // having
			                "id desc LIMIT 1"); // order by
	
			    	if (cursor.moveToNext()) {
			    		result[0] = cursor.getInt(0);
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return result[0];
	}

	/**
	 * Starts one batch. For each master item with unsent rows it saves the newest unsent id as the
	 * sync bound, sums the unsent deltas and sorts the item into zero-net, acquire or consume. It
	 * then hands the queued listeners to the parts and sends them. Nothing is sent without a
	 * controller and an active session, or while a batch is in flight.
	 */
	private void sendUnsentRecords() {
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController == null) {
			PNLog.w(LogFilter.DB, "GarbevanController hasn't started.");
			return;
		}
		GarbevanCore pnCore = GarbevanCore.getInstance();
		if (!pnCore.hasActiveSession()) {
			PNLog.w(LogFilter.DB, "Active session is not found.");
			return;
		}

		// Test and set under the lock so two callers can't both start a batch.
		synchronized(this) {
			if (mSynchronizingWithServer) {
				PNLog.w(LogFilter.DB, "is synchronizing");
				return;
			}
			mSynchronizingWithServer = true;
		}

		HashMap<Integer, Long> denyAcquires = new HashMap<Integer, Long>();
		HashMap<Integer, Long> acquires = new HashMap<Integer, Long>();
		HashMap<Integer, Long> consumes = new HashMap<Integer, Long>();
		ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners;

		synchronized(this) {
			int userId = pnController.getCurrentUser().getUserId();
			for (Item item : MasterManager.getInstance().getItems()) {
				String itemId = item.getStringItemId();
				int recordId = getUnsentLastRecordIdAtItemId(itemId, userId);
				if (recordId == -1) {
					continue;
				}

				// Saved before summing, so rows inserted later fall outside the bound when
				// updateQuantity applies the answer.
				mSynchronizingRecordIds.put(itemId, recordId);

				// Example: unsent deltas +3 and -1 sum to 2 and go out as an acquisition of 2; +2
				// and -2 sum to 0 and are settled without the server. Consumptions are stored as
				// positive amounts.
				long sumOfQuantity = sumOfDeltaForItemId(itemId, userId);
				if (sumOfQuantity > 0) {
					acquires.put(Integer.valueOf(itemId), sumOfQuantity);
				} else if (sumOfQuantity < 0) {
					consumes.put(Integer.valueOf(itemId), -sumOfQuantity);
				} else {
					denyAcquires.put(Integer.valueOf(itemId), 0l);
				}
			}

			// This batch reports to the copy; changes registered later wait in the cleared list
			// for the next batch.
			changeItemQuantityListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>(mChangeItemQuantityListeners);
			mChangeItemQuantityListeners.clear();
		}

		// Counted before any part is sent, because the zero-net part answers synchronously inside
		// notUpdateQuantity and decrements this count through sentRecord.
		mOpenParts = (denyAcquires.size() > 0 ? 1 : 0) + (acquires.size() > 0 ? 1 : 0) + (consumes.size() > 0 ? 1 : 0);
		// Net change is zero: don't synchronize with server
		if (denyAcquires.size() > 0) {
			notUpdateQuantity(denyAcquires, changeItemQuantityListeners);
		}

		if (acquires.size() > 0) {
			acquireQuantity(acquires, changeItemQuantityListeners);
		}
		if (consumes.size() > 0) {
			consumeQuantity(consumes, changeItemQuantityListeners);
		}

		// With no unsent rows anywhere, the flag is simply released.
		if (acquires.size() == 0 && consumes.size() == 0 && denyAcquires.size() == 0) {
			mSynchronizingWithServer = false;
		}
	}
	
	/**
	 * Settles items whose unsent deltas cancel out. Their listeners get onMerged and are dropped
	 * from the batch list, and sentRecord marks the rows revised with the current local total,
	 * which equals the total before those changes.
	 */
	private void notUpdateQuantity(HashMap<Integer, Long> denyAcquires, ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		for (Iterator<Pair<Integer, ChangeItemQuantityListener>> it = changeItemQuantityListeners.iterator(); it.hasNext();) {
			Pair<Integer, ChangeItemQuantityListener> itemIdListener = it.next();
			if (denyAcquires.containsKey(itemIdListener.first)) {
				itemIdListener.second.onMerged();
				it.remove();
			}
		}
		List<ItemOwnership> quantityNumbers = new ArrayList<ItemOwnership>();
		for (Integer itemId : denyAcquires.keySet()) {
			// The total is narrowed to int for ItemOwnership.
			ItemOwnership ownership = new ItemOwnership(String.valueOf(itemId), (int)currentQuantityForItemId(String.valueOf(itemId)));
			quantityNumbers.add(ownership);
		}
		sentRecord(quantityNumbers);
	}

	/**
	 * Sends the positive sums as one acquire request, with item ids and amounts in matching order
	 * from the same map walk. The listeners for those items are moved out of the shared batch
	 * list, so consumeQuantity won't see them.
	 */
	private void acquireQuantity(HashMap<Integer, Long> acquires, ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		final List<Pair<Integer, ChangeItemQuantityListener>> acquireListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
		for (Iterator<Pair<Integer, ChangeItemQuantityListener>> it = changeItemQuantityListeners.iterator(); it.hasNext();) {
			Pair<Integer, ChangeItemQuantityListener> itemIdListener = it.next();
			if (acquires.containsKey(itemIdListener.first)) {
				it.remove();
				acquireListeners.add(itemIdListener);
			}
		}

		List<Integer> itemIds = new ArrayList<Integer>(acquires.size());
		List<Long> quantities = new ArrayList<Long>(acquires.size());
		for (Map.Entry<Integer, Long> ent : acquires.entrySet()) {
			itemIds.add(ent.getKey());
			quantities.add(ent.getValue());
		}

		GarbevanController pnController = GarbevanController.getInstance();
		pnController.getItemManager().acquireItems(
				itemIds,
				quantities,
				new ItemAcquireItemsListener() {
					@Override
					public void onSuccess(List<ItemOwnership> quantityNumbers) {
						PNLog.i(LogFilter.JUNIT, "acquireItems is success."+quantityNumbers.get(0).getQuantity()+". acquireListeners size is "+acquireListeners.size());
						// Only the last listener in the list for these items gets the server
						// totals; the rest get onMerged.
						for (int i = 0; i < acquireListeners.size(); i++) {
							if (i + 1 == acquireListeners.size()) {
								acquireListeners.get(i).second.onSuccess(quantityNumbers);
							} else {
								acquireListeners.get(i).second.onMerged();
							}
						}

						sentRecord(quantityNumbers);
					}

					@Override
					public void onFailure(GarbevanError error) {
						PNLog.w(LogFilter.DB, "Failed to synchronize with server. ErrorCode:" + error.code);
						sendFailure(error);
					}

					@Override
					public void onException(Exception exn) {
						PNLog.w(LogFilter.DB, "Failed to synchronize with server. Exception:" + exn.getMessage());
						sendFailure(new GarbevanError("", exn));
					}

					@Override
					public void onComplete() {
					}

					// Each listener hears the failure and is then queued again, so the retried
					// batch reports to it too. The rows stay unsent and are summed again on retry.
					private void sendFailure(GarbevanError error) {
						for (Pair<Integer, ChangeItemQuantityListener> itemIdListener : acquireListeners) {
							itemIdListener.second.onFailure(error);
						}
						synchronized(ItemHistory.this) {
							mChangeItemQuantityListeners.addAll(acquireListeners);
						}
						sentFailed();
					}
				}
		);
	}

	/**
	 * Same as acquireQuantity for the negative sums, which go to consumeItems as positive amounts.
	 */
	private void consumeQuantity(HashMap<Integer, Long> consumes, ArrayList<Pair<Integer, ChangeItemQuantityListener>> changeItemQuantityListeners) {
		final List<Pair<Integer, ChangeItemQuantityListener>> consumeListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
		for (Iterator<Pair<Integer, ChangeItemQuantityListener>> it = changeItemQuantityListeners.iterator(); it.hasNext();) {
			Pair<Integer, ChangeItemQuantityListener> itemIdListener = it.next();
			if (consumes.containsKey(itemIdListener.first)) {
				it.remove();
				consumeListeners.add(itemIdListener);
			}
		}

		List<Integer> itemIds = new ArrayList<Integer>(consumes.size());
		List<Long> quantities = new ArrayList<Long>(consumes.size());
		for (Map.Entry<Integer, Long> ent : consumes.entrySet()) {
			itemIds.add(ent.getKey());
			quantities.add(ent.getValue());
		}

		GarbevanController pnController = GarbevanController.getInstance();
		pnController.getItemManager().consumeItems(
				itemIds,
				quantities,
				new ItemConsumeItemsListener() {
					@Override
					public void onSuccess(List<ItemOwnership> quantityNumbers) {
						PNLog.i(LogFilter.JUNIT, "consumeItems is success. "+quantityNumbers.get(0).getQuantity()+". consumeListeners size is "+consumeListeners.size());
						for (int i = 0; i < consumeListeners.size(); i++) {
							if (i + 1 == consumeListeners.size()) {
								consumeListeners.get(i).second.onSuccess(quantityNumbers);
							} else {
								consumeListeners.get(i).second.onMerged();
							}
						}

						sentRecord(quantityNumbers);
					}

					@Override
					public void onFailure(GarbevanError error) {
						PNLog.w(LogFilter.DB, "Failed to synchronize with server. ErrorCode:" + error.code);
						sendFailure(error);
					}

					@Override
					public void onException(Exception exn) {
						PNLog.w(LogFilter.DB, "Failed to synchronize with server. Exception:" + exn.getMessage());
						sendFailure(new GarbevanError("", exn));
					}

					@Override
					public void onComplete() {
					}

					private void sendFailure(GarbevanError error) {
						for (Pair<Integer, ChangeItemQuantityListener> itemIdListener : consumeListeners) {
							itemIdListener.second.onFailure(error);
						}
						synchronized(ItemHistory.this) {
							mChangeItemQuantityListeners.addAll(consumeListeners);
						}
						sentFailed();
					}
				}
		);
	}

	/**
	 * Copies each returned total for a coin item onto the current user's coin count.
	 */
	private void updateCoinQuantity(List<ItemOwnership> quantityNumbers) {
		GarbevanController pnController = GarbevanController.getInstance();
		for (ItemOwnership ownership : quantityNumbers) {
			Item item = pnController.getItem(ownership.getItemId());
			if (item.isCoin())
				pnController.getCurrentUser().setCoins(ownership.getQuantity());
		}
	}

	private void updateCoinQuantityAtItemID(Item item) {
	}

	/**
	 * The retry delay doubles on each failure. After a success has reset it to 1, failures wait 2,
	 * 4, 8 seconds and so on. Once the batch's last part has answered, the retry clears the
	 * in-flight flag on the main looper and sends again.
	 */
	private void sentFailed() {
		GarbevanController.getInstance().sendReport("item sync failed.");
		// The field starts at 0, so a failure before any success waits 1 second.
		if(mRetryDelay == 0) {
			mRetryDelay = 1;
		}else {
			mRetryDelay = mRetryDelay << 1;
		}
		// Only the last open part schedules the retry; an earlier failure just decrements. If the
		// other part then succeeds, sentRecord ends the batch and resends at once, and the failed
		// part's rows go out again then because they are still unsent.
		if (--mOpenParts > 0) return;
		// The flag stays set until the retry runs, which blocks new sends during the wait.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mSynchronizingWithServer = false;
				sendUnsentRecords();
			}
		}, mRetryDelay * 1000);

	}

	/**
	 * Retry delay in seconds, multiplied by 1000 for postDelayed.
	 */
	private int mRetryDelay;

	/**
	 * Sum of the signed deltas over the item's unsent rows; 0 when there are none or the query
	 * fails.
	 */
	private synchronized long sumOfDeltaForItemId(final String itemId, final int userId) {
		final long[] sum = new long[1];
		LocalDB db = LocalDB.getInstance();
		db.synchronizesUsingDatabase(true, new LocalDB.DelegateOfUsingDatabase() {
			@Override
			public void delegateOfUsingDatabase(SQLiteDatabase database) {
				Cursor cursor = null;
				try {
					cursor = database.query(TABLENAME,
			                new String[] {"quantity"}, // columns
			                "user_id = ? and item_id = ? and revised_at is NULL", // selection (WHERE)
			                new String[] {String.valueOf(userId), itemId}, // selectionArgs (WHERE)
			                null, // groupby
			                null, // having
			                null); // order by

			    	while (cursor.moveToNext()) {
			    		PNLog.d(LogFilter.ITEM, userId + ":" + itemId + ". Quantity:" + cursor.getLong(0));
			    		sum[0] = sum[0] + cursor.getLong(0);
				    }
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		return sum[0];
	}
}
