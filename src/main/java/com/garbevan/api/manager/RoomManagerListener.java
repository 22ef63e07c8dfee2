/*
 * Callbacks passed to the tasks that RoomManager builds, with one success method per room
 * operation: create and show hand back a single room, membership, join and leave calls a
 * membership list, find a room list, and the rest nothing.
 */
package com.garbevan.api.manager;

import com.garbevan.Membership;
import com.garbevan.Room;

import java.util.List;

public interface RoomManagerListener extends ManagerListener {

    public void onRoomCreateSuccess(Room room);

    public void onRoomShowSuccess(Room room);

    public void onRoomGetMembersSuccess(List<Membership> memberList);

    public void onRoomJoinSuccess(List<Membership> memberList);

    public void onRoomLeaveSuccess(List<Membership> memberList);

    public void onRoomFindSuccess(List<Room> roomList);

    public void onRoomRemoveSuccess();

    public void onRoomLockSuccess();

    public void onRoomUnlockSuccess();

    public void onRoomDeleteSuccess();
    
}
