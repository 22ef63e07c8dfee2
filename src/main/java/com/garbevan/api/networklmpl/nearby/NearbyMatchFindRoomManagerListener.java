package com.garbevan.api.networklmpl.nearby;

import java.util.List;

public interface NearbyMatchFindRoomManagerListener {

	/**
	 * Every room name found so far in this search.
	 */
	public void onUpdateFindRooms(List<String> roomNames);

	/**
	 * Called once the Bluetooth discovery finishes.
	 */
	public void onEndFindRoom();
}
