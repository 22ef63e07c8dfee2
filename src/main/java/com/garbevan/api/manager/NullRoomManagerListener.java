/*
 * Room listener whose success callbacks all ignore their data and only forward onComplete to the
 * delegate, if there is one. Failures and exceptions follow the parent's routing, which is chosen
 * by the constructor used.
 */
package com.garbevan.api.manager;

import com.garbevan.Membership;
import com.garbevan.Room;

import java.util.List;

public class NullRoomManagerListener extends NullManagerListener implements RoomManagerListener {

	/**
	 * With this default, errors are only logged, exceptions printed, and successes have no effect.
	 */
	public NullRoomManagerListener() {
		super(false);
	}

	public NullRoomManagerListener(boolean isUsingToGarbevanListener) {
		super(isUsingToGarbevanListener);
	}

	public NullRoomManagerListener(ManagerListener delegate) {
		super(delegate);
	}

	/**
	 * The new room is discarded; subclasses override this method to use it.
	 */
	public void onRoomCreateSuccess(Room newRoom) {
		delegateOnComplete();
	}

	public void onRoomFindSuccess(List<Room> rooms) {
		delegateOnComplete();
	}

	public void onRoomJoinSuccess(List<Membership> members) {
		delegateOnComplete();
	}

	public void onRoomLeaveSuccess(List<Membership> members) {
		delegateOnComplete();
	}

	public void onRoomLockSuccess() {
		delegateOnComplete();
	}

	public void onRoomGetMembersSuccess(List<Membership> members) {
		delegateOnComplete();
	}

	public void onRoomRemoveSuccess() {
		delegateOnComplete();
	}

	public void onRoomShowSuccess(Room room) {
		delegateOnComplete();
	}

	public void onRoomUnlockSuccess() {
		delegateOnComplete();
	}

	public void onRoomDeleteSuccess() {
		delegateOnComplete();
	}
}
