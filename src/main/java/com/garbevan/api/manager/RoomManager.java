package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.RoomCreateTask;
import com.garbevan.api.tasks.RoomDeleteTask;
import com.garbevan.api.tasks.RoomFindTask;
import com.garbevan.api.tasks.RoomJoinTask;
import com.garbevan.api.tasks.RoomLeaveTask;
import com.garbevan.api.tasks.RoomLockTask;
import com.garbevan.api.tasks.RoomMembershipsTask;
import com.garbevan.api.tasks.RoomRemoveTask;
import com.garbevan.api.tasks.RoomShowTask;
import com.garbevan.api.tasks.RoomUnlockTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * Manager class for room tasks
 */
public class RoomManager {

    /**
     * Returns attributes of the room.
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomShowTask show( String room, RoomManagerListener listener ) {
        // Every request sends the current session id first; the remaining parameters identify the
        // room.
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomShowTask roomShowTask = new RoomShowTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        // The task is returned once it has been started, so the caller can hold on to it; results
        // arrive through the listener.
        return (RoomShowTask) roomShowTask.execute( params );
    }

    /**
     * Create new public(true) or private(false) room.
     * Lobby id is sent only if greater than 0, grade range only if not "all".
     *
     * @param isPublic public room (true) / private room (false)
     * @param maxMembers room occupancy limit
     * @param name Name of this room.
     * @param grade_range Slug of the grade
     * @param lobby_id id of the lobby in which this room should be added.
     * @return initialized Task
     */
    public final RoomCreateTask create(boolean isPublic, int maxMembers, String name, String grade_range, int lobby_id, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomCreateTask roomCreateTask = new RoomCreateTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        // The server receives the flag as the literal text "true" or "false".
        params.add(new BasicNameValuePair("is_public", (!isPublic)?"false":"true"));
        params.add(new BasicNameValuePair("max_members", String.valueOf(maxMembers)));
        params.add(new BasicNameValuePair("name", name));

        // A lobby id of zero or less means "no lobby", so the parameter is left out instead of
        // being sent as 0.
        if( lobby_id > 0 )
            params.add(new BasicNameValuePair("lobby_id", String.valueOf(lobby_id)));

        // "all" means no grade restriction, so nothing is sent for it. A null grade_range throws
        // here before any request is made.
        if( !grade_range.equals("all") )
            params.add(new BasicNameValuePair("grade_range", grade_range));

        // The cast relies on execute returning this same task.
        return (RoomCreateTask) roomCreateTask.execute( params );
    }

    /**
     * Returns all the memberships for the specific room.
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomMembershipsTask memberships(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomMembershipsTask roomMembershipsTask = new RoomMembershipsTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomMembershipsTask) roomMembershipsTask.execute( params );
    }

    /**
     * Joins a new membership for the specific room.
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomJoinTask join(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomJoinTask roomJoinTask = new RoomJoinTask( httpService, listener);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomJoinTask) roomJoinTask.execute( params );
    }

    /**
     * Leaves a membership for the specific room.
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomLeaveTask leave(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomLeaveTask roomLeaveTask = new RoomLeaveTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomLeaveTask) roomLeaveTask.execute( params );
    }

    /**
     * Searches for rooms.
     * All parameters are optional.
     *
     * @param except room ids to exclude from the search
     * @param offset Pagination offset
     * @param limit Pagination limit
     * @param grade_id id of the grades to which the results should be restricted.
     * @param lobby_id id of the lobby to which the results should be restricted.
     * @return initialized Task
     */
    public final RoomFindTask find( String except, int offset, int limit, int grade_id, int lobby_id, RoomManagerListener listener ) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomFindTask roomFindTask = new RoomFindTask(httpService, listener);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

        // Each numeric filter is sent only when it is positive, so passing 0 or a negative value
        // leaves that filter to the server default.
        if( grade_id > 0 )
            params.add(new BasicNameValuePair("grade_id", String.valueOf(grade_id)));

        if( offset > 0 )
            params.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        if( limit > 0 )
            params.add(new BasicNameValuePair("limit", String.valueOf(limit)));

        if( lobby_id > 0 )
            params.add(new BasicNameValuePair("lobby_id", String.valueOf(lobby_id)));

        // Only a null except is skipped; an empty string is still sent as a parameter.
        if( except != null )
            params.add(new BasicNameValuePair("except", except));

        return (RoomFindTask) roomFindTask.execute( params );
    }

    /**
     * Force to finish a membership.
     * this is dedicated to kick a member
     *
     * @param room room's id
     * @param user User's id
     * @return initialized Task
     */
    public final RoomRemoveTask remove(String room, String user, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomRemoveTask roomRemoveTask = new RoomRemoveTask( httpService, listener );

        // Unlike the other room calls, this one names a second party: the user whose membership is
        // ended.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));
        params.add(new BasicNameValuePair("user", user));

        return (RoomRemoveTask) roomRemoveTask.execute( params );
    }

    /**
     * Lock a room to disallow further room join request
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomLockTask lock(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomLockTask roomLockTask = new RoomLockTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomLockTask) roomLockTask.execute( params );
    }

    /**
     * Unlock a room to allow further room join request
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomUnlockTask unlock(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomUnlockTask roomUnlockTask = new RoomUnlockTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomUnlockTask) roomUnlockTask.execute( params );
    }

    /**
     * Deletes the room
     *
     * @param room room's id
     * @return initialized Task
     */
    public final RoomDeleteTask delete(String room, RoomManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();

        RoomDeleteTask roomDeleteTask = new RoomDeleteTask( httpService, listener );

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("room", room));

        return (RoomDeleteTask) roomDeleteTask.execute( params );
    }

    /**
     * Removes the peers of the current room whose users are not in the given list.
     *
     * @param users the users that should be in the room
     */
    public void peerVerifier( List<User> users )
    {
        // Prunes the current room's peers so they match the given user list. Matching is by user
        // id only.
        PNLog.i( LogFilter.ROOM, "Start" );

        Room room = GarbevanController.getInstance().getCurrentRoom();

        int peerSize = room.getPeers().size();

        // If the counts are equal, the check stops here without comparing ids. A list of the same
        // size with different users is left untouched.
        if( peerSize == users.size() )
            return;

        PNLog.w( LogFilter.ROOM, "Size is not same. Room.peers:" + peerSize + ". users:" + users.size() );

        // Keys to drop are collected first and removed after the loop, because removing them while
        // iterating the key set would break the iteration.
        Set<String> peerkeys = room.getPeers().keySet();

        List<String> invalidKeys = new ArrayList<String>( peerSize );

        for (String key : peerkeys) {
            boolean isExist = false;
            Peer peer = room.getPeers().get( key );

            for( int i=0; i<users.size(); i++ ) {
                // The user ids are compared with ==. This compares values only if getUserId
                // returns a primitive; for objects it compares identity.
                if( users.get( i ).getUserId() == peer.getUser().getUserId() ) { // check userId
                    isExist = true;
                    break;
                }
            }

            if( !isExist ) {
                PNLog.w( LogFilter.ROOM, "Key:" + key + ". UserId:" + peer.getUser().getUserId() + " not exist." );

                invalidKeys.add( key );
            }

        }

        // Peers are only ever removed here; users in the list who have no peer are not added.
        for( String key : invalidKeys )
            room.removePeers( key );

    }

}
