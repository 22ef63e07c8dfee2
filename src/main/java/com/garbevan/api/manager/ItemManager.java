package com.garbevan.api.manager;

import com.garbevan.Item;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.ItemAcquireItemsTask;
import com.garbevan.api.tasks.ItemConsumeItemsTask;
import com.garbevan.api.tasks.ItemOwnershipTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Inventory Manager
 * Managing Items(inventories).
 */
public class ItemManager {
		
	/**
	 * Change the item's quantity
	 * @param itemId Garbevan Item ID
	 * @param quantity differential quantity
	 * @param listener ChangeItemQuantityListener
	 * @return modified quantity, or -1 for an invalid item id or a coin
	 */
	public long acquireOrConsumeItem(int itemId,long quantity,ItemHistory.ChangeItemQuantityListener listener){
	
		// Only non-coin items from the master list are accepted; a coin or an unknown id falls
		// through to the failure below.
		for (final Item item : MasterManager.getInstance().getItems()) {
			if (item.getItemId() == itemId && !item.isCoin()) {				
				return ItemHistory.getInstance().increaseOrDecreaseQuantityForItemId(itemId, quantity, listener);
			}
		}
		
		PNLog.w(LogFilter.ITEM, "Invalid item id or coin. ID:" + String.valueOf(itemId));
		
		if (listener != null) {
			// The listener is told of the failure here, and -1 is also returned to the caller.
			listener.onFailure(GarbevanError.invalidParamError);
		}
		
		return -1;
	}
    
    /**
	 * Acquire Items method.
	 * Start acquire the items (non-coin).
	 * @param itemsArray List<Integer>
	 * @param quantitiesArray List<Long>
	 * @param listener ItemAcquireItemsListener
	 * @return {@link com.garbevan.api.tasks.ItemAcquireItemsTask}
	 */
	public final ItemAcquireItemsTask acquireItems(List<Integer> itemsArray,List<Long> quantitiesArray,ItemAcquireItemsListener listener){
		
		final HTTPService httpService = GarbevanController.getInstance().getHttpService();
		final ItemAcquireItemsTask task = new ItemAcquireItemsTask(httpService, listener);
		 
		// Builds a comma-separated list, e.g. [3, 7] gives "3,7," before the trailing comma is cut
		// off below.
		final StringBuffer itemsSB = new StringBuffer();
		for(final Integer i : itemsArray){
			itemsSB.append(i);
			itemsSB.append(",");
		}
		
		final StringBuffer quantitiesSB = new StringBuffer();
		for(Long quantity : quantitiesArray){
			quantitiesSB.append(quantity);
			quantitiesSB.append(",");
		}
		
		//make params
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
	    // The trailing comma is removed; an empty list gives an empty value.
	    params.add(new BasicNameValuePair("items",itemsSB.toString().replaceFirst(",$", "")));
	    // Quantities pair with items by position, so both lists need the same order and length;
	    // their lengths are not checked against each other.
	    params.add(new BasicNameValuePair("quantities",quantitiesSB.toString().replaceFirst(",$", "")));
	    
	    return (ItemAcquireItemsTask) task.execute(params);
	}
	
	/**
	 * Consume Items method.
	 * Start consume the items (non-coin).
	 * @param itemsArray List<Integer> 
	 * @param quantitiesArray List<Long>
     * @param listener ItemConsumeItemsListener
     * @return {@link com.garbevan.api.tasks.ItemConsumeItemsTask}
	 */
	public ItemConsumeItemsTask consumeItems(List<Integer> itemsArray,List<Long> quantitiesArray,ItemConsumeItemsListener listener){
		
		final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        final ItemConsumeItemsTask task = new ItemConsumeItemsTask(httpService, listener);
		 
		// Same joining as acquireItems, e.g. [5] gives "5," and then "5".
		final StringBuffer itemsSB = new StringBuffer();
		for(final Integer i : itemsArray){
			itemsSB.append(i);
			itemsSB.append(",");
		}
		
		final StringBuffer quantitiesSB = new StringBuffer();
		for(final Long quantity : quantitiesArray){
			quantitiesSB.append(quantity);
			quantitiesSB.append(",");
		}
		
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
	    // An empty items or quantities list gives an empty value, as in acquireItems.
	    params.add(new BasicNameValuePair("items",itemsSB.toString().replaceFirst(",$", "")));
	    params.add(new BasicNameValuePair("quantities",quantitiesSB.toString().replaceFirst(",$", "")));

	    // Its return value is not used.
	    GarbevanController.getInstance().getCurrentUser();
		
	    return (ItemConsumeItemsTask) task.execute(params);
	}

	/**
     * Check to the currently owned Items.
     * @param listener ItemOwnershipListener
	 * @return {@link com.garbevan.api.tasks.ItemOwnershipTask} 
     */
    public ItemOwnershipTask itemOwnerships(ItemOwnershipListener listener){
    	final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        final ItemOwnershipTask task = new ItemOwnershipTask(httpService, listener);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
	    return (ItemOwnershipTask) task.execute(params);
    }
    
    /**
	 * @hide
	 */
	public List<Map<String,String>> itemOwnerships(){
		
	    //Results(Hash)
	    final List<Map<String,String>> ownerships = new ArrayList<Map<String,String>>();
		
	    //non(coin)
	    for(final Item item : GarbevanController.getInstance().getAllItems()){
	    	final String itemID = String.valueOf(item.getItemId());
	    	final long quantity = quantityForItemId(itemID);
	    	// Items with zero or negative quantity are left out, so an empty list means nothing is
	    	// held.
	    	if(quantity > 0){
		    	final Map<String,String> ownership = new HashMap<String,String>();
				ownership.put("item_id",itemID);
				ownership.put("quantity",String.valueOf(quantity));
				ownerships.add(ownership);
	    	}
	    }
	    
		return ownerships;
	}
	
	/**
	 * @hide
	 */
	public final long quantityForItemId(String itemID){
		// The item id is passed through String.valueOf, which does not change a String.
		return ItemHistory.getInstance().currentQuantityForItemId(String.valueOf(itemID ));
	}
}
