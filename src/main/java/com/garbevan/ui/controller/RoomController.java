package com.garbevan.ui.controller;

import com.garbevan.ui.NativeRequest;
import com.garbevan.ui.controller.MatchController.MatchState;

/**
 * Web path "room": each call goes to a new RoomControllerImpl, or RoomControllerWithNearbyImpl
 * in nearby mode (an impl keeps the request and listens for its room afterwards).
 */
public class RoomController extends NativeController {

	public interface RoomControllerFactory {
		public RoomControllerImpl create();
	}

	@Override
	public void performRequest(NativeRequest request) {
		// Read on every request, so a change of match mode takes effect on the next room call.
		RoomControllerFactory factory = (MatchController.getState() == MatchState.Local)
				? RoomControllerWithNearbyImpl.getFactory() : RoomControllerImpl.getFactory();
		// A fresh impl per call, since each keeps its own request and listens for its own room.
		factory.create().performRequest(request);
	}
}
