/*
 * Serves a web dashboard's room calls (find, create, show, join, leave, quick match and progress
 * text) by reading string parameters from the pending request, branching on the match state and
 * replying with JSON through the request's callback. In the internet state the work is handed to
 * the controller singleton's room and internet-match managers. In the local state the calls go to
 * protected hooks that either reply "not support" or do nothing, so a subclass can replace them.
 * Joining is in two steps: members are fetched and UDP pairing starts, and the actual join is sent
 * only when onDone has counted one finished pairing per member. Quick match looks at one room,
 * joins it or creates its own, and falls back to creating a room whenever the join or the pairing
 * fails. Shared fields carry the owner, joined and quick-match flags, the pairing count and the
 * JavaScript callback names that later room events invoke.
 */
package com.garbevan.ui.controller;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.Lobby;
import com.garbevan.Membership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.udp.Pairing;
import com.garbevan.api.networklmpl.udp.PairingListener;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.controller.MatchController.MatchState;
import com.garbevan.ui.parts.DashboardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomControllerImpl extends NativeController implements
		PairingListener, RoomUpdateListener {
	
	/**
	 * Completion callback for getRoomMemberIconUrl; it carries no data, so callers serialize the
	 * room they already hold once it fires.
	 */
	private interface getRoomMemberIconUrlListener {
		void onComplete();
	}
	
	/**
	 * Created anew on each call to setupAutoStartingMechanismForQuickMatch, bound to the looper of
	 * the thread making that call; the delayed auto-start task is posted to it.
	 */
	private Handler					mHandler;
	
	/**
	 * Button-lock tag for room creation; createForNetwork locks with it and releases it with the
	 * same tag on success, failure and exception.
	 */
	private static final String 		BUTTON_LOCK_TAG_CREATE = "createNetwork";
	private static final String 		BUTTON_LOCK_TAG_JOIN = "joinNetwork";
	
	/**
	 * Set true when this client's room creation succeeds and false on join or auto-select;
	 * startFindingRooms reads it to choose between waiting and starting pairing.
	 */
	protected boolean mIsOwner;
	/**
	 * Becomes true once a create or join succeeds; onDone and the pairing onFailure read it to
	 * tell a pending join from a member arriving in a room already joined.
	 */
	protected boolean mIsJoined;
	protected List<String> mLocalRooms;
	
	/**
	 * JavaScript function names taken from request parameters and called later from room events; a
	 * null name makes onRoomsUpdate and onMatchStartFailed log a warning and skip the call.
	 */
	protected String onRoomUpdateMethod = null;
	protected String onRoomDestroyMethod = null;
	protected String onMatchStartFailedMethod = null;
	/**
	 * Set true only by quick_match and cleared by create, join and several failure handlers; while
	 * true, join or pairing failures create this client's own room instead of reporting an error,
	 * and the auto-start timer stays live.
	 */
	private boolean 					mNowTryingToQuickMatch;
	/**
	 * Room names that decideRoomToJoin leaves out when it chooses a room.
	 */
	private List<String> 				mFailedRoomNames = new ArrayList<String>();
	/**
	 * Count of onDone callbacks since the last onStartPairing; compared with the current room's
	 * member count to decide when to send the join.
	 */
	private int 						mEndPairingNum = 0;
	/**
	 * When true, startFindingRooms drops its search result and only completes the delegate.
	 */
	private boolean						mShouldCancelMatching;

	/**
	 * The factory returns a new controller instance on each create call, so every instance has its
	 * own flags and callback names.
	 */
	public static RoomController.RoomControllerFactory getFactory() {
		return new RoomController.RoomControllerFactory() {
			@Override
			public RoomControllerImpl create() {
				return new RoomControllerImpl();
			}
		};
	}
	
	/**
	 * Gathers the user of every peer in the room and asks the user manager for their image URLs in
	 * one call; the list handed back is ignored, and the listener just signals that the room can
	 * now be serialized.
	 */
	private void getRoomMemberIconUrl(Room room, final getRoomMemberIconUrlListener listener) {
		final List<User> users = new ArrayList<User>();
		for(Peer peer: room.getRoomMembers()) users.add(peer.getUser());
		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.getUserManager().getImageURLForListUser(users, new UserManager.getImageURLListUserListener() {
			
			@Override
			public void onComplete(List<User> users) {
				listener.onComplete();
			}
		});
	}
	
	/**
	 * Builds one object per room member with keys id (public session id), ip, nat (always the
	 * empty string) and user. The array put is the last step, so a member whose put throws is
	 * logged and left out instead of being added half-filled.
	 */
	private JSONArray getMemberships(Room room) {
		JSONArray result = new JSONArray();
		for(Peer peer_member: room.getRoomMembers()){
			JSONObject membership = new JSONObject();
			try {
				membership.put("id", peer_member.getUser().publicSessionId);
				membership.put("ip", peer_member.getAddress());
				membership.put("nat", "");
				membership.put("user", peer_member.getUser().toJSONObject());
				result.put(membership);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Default body of the nearby hooks: replies to the pending request at once with the error "not
	 * support".
	 */
	private void performUnsupportedNearby() {
		PNLog.w(LogFilter.ROOM, "not Support Nearby.");
		request.setAsError("not support");
		request.performCallback();
	}
	
	/**
	 * After the icons are fetched, calls the dashboard function named by method with
	 * {"status":"ok","memberships":[...]}. For example, method "onRoomUpdate" gives the URL
	 * javascript:onRoomUpdate({"status":"ok",...}). The name is placed into the URL as it is; with
	 * no dashboard the update is logged as an error and dropped.
	 */
	protected void onRoomUpdateForInternetMatch(final String method) {
		final Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
		getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener() {
			@Override
			public void onComplete() {
				DashboardView dashboard = request.dashboard;
				if ( dashboard != null ) {
					JSONObject result = new JSONObject();
					try {
						result.put("status", "ok");
						result.put("memberships", getMemberships(currentRoom));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PNLog.d(LogFilter.ROOM, "call onRoomUpdate(" + result.toString() + ")");
					dashboard.loadUrl("javascript:"+method+"("+result.toString()+")");
				} else {
					PNLog.e(LogFilter.ROOM,"Request.Dashboard is NULL.");
				}
			}
		});
	}
	
	/**
	 * No-op hook for the local match state; a subclass may override it to push room updates
	 * itself.
	 */
	protected void onRoomUpdateForLocalMatch(final String method) {
		return;
	}
	
	/**
	 * Dispatches a room update to the JavaScript callback stored by find, create, join or
	 * quick_match. In the local state it also fires the local match-start hook once the nearby
	 * room reports it is full.
	 */
	private void onRoomsUpdate() {
		if ( onRoomUpdateMethod != null ){
			if ( MatchController.getState() == MatchState.Internet ) {
				onRoomUpdateForInternetMatch(onRoomUpdateMethod);
			} else if ( MatchController.getState() == MatchState.Local ) {
				onRoomUpdateForLocalMatch(onRoomUpdateMethod);
				// Each link of the chain is null-checked so that a missing nearby manager or
				// nearby room skips the start check instead of throwing.
				if ( GarbevanController.getInstance() != null
						&& GarbevanController.getInstance().getNearbyManager() != null
						&& GarbevanController.getInstance().getNearbyManager().getNearbyRoom() != null
						&& GarbevanController.getInstance().getNearbyManager().getNearbyRoom().isFullMember() ) {
					onMatchStartForLocalMatch();
				}
			}
		} else {
			PNLog.w(LogFilter.ROOM,"onRoomUpdate call Failed. method name is null");
		}
	

	}
	
	private void onMatchStartForInternetMatch() {
		// Takes the request's dashboard as present; there is no null check here, unlike
		// onRoomUpdateForInternetMatch.
		request.dashboard.loadUrl("javascript:onMatchStart()");
	}
	
	protected void onMatchStartForLocalMatch() {
		return;
	}
	
	/**
	 * Reached from both onSynchronousProcessingTimeout and onMatchStartTimeout; with no stored
	 * callback name, only a warning is logged.
	 */
	private void onMatchStartFailed() {
		if ( onMatchStartFailedMethod != null ) {
			if( MatchController.getState() == MatchState.Internet ) {
				onMatchStartFailedForInternetMatch(onMatchStartFailedMethod);
			} else if ( MatchController.getState() == MatchState.Local ) {
				onMatchStartFailedForLocalMatch(onMatchStartFailedMethod);
			}
		} else {
			PNLog.w(LogFilter.ROOM,"onMatchStartFailed call Failed. method name is null");
		}
	}
	
	/**
	 * Stops every heartbeat first, then calls the dashboard with {"error":"error"}. The URL uses
	 * the field onMatchStartFailedMethod; onMatchStartFailed passes that same field as method, so
	 * on that path both hold the same name.
	 */
	protected void onMatchStartFailedForInternetMatch(String method) {
		DashboardView dashboard = request.dashboard;
		GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
		JSONObject result = new JSONObject();
		try {
			result.put("error", "error");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		dashboard.loadUrl("javascript:"+onMatchStartFailedMethod+"("+result.toString()+")");
	}
	
	protected void onMatchStartFailedForLocalMatch(String method) {
		return;
	}
	
	/**
	 * Active only in debug mode; sends a progress line to the dashboard for the current room,
	 * routed by match state.
	 */
	private void onProgressMessageUpdate(String message) {
		if ( InternalSettings.IS_DEBUG_MODE == true ) {
			Room room = GarbevanController.getInstance().getCurrentRoom();
			PNLog.d(LogFilter.ROOM,"is calling to onProgressMessageUpdate. Room name is " + room.getRoomName());
			if ( room != null ) {
				switch ( MatchController.getState() ) {
					case Internet:
						onProgressMessageUpdateForInternetMatch(message, room);
					 	break;
					case Local:
						onProgressMessageUpdateForLocalMatch(message, room);
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Appends the room name to the message, e.g. "Has been called room/create" with room "Amy's
	 * room" becomes "Has been called room/create. Amy's room".
	 */
	private void onProgressMessageUpdateForInternetMatch(String message, Room room) {
		DashboardView dashboard = request.dashboard;
		String apiMessage = message + ". " + room.getRoomName();
		// quoted as a JS string literal so room names cannot break out of it
		dashboard.loadUrl("javascript:onProgressMessageUpdate("+JSONObject.quote(apiMessage)+")");
	}
	
	protected void onProgressMessageUpdateForLocalMatch(String message, Room room) {
		return;
	}

	/**
	 * Parses lobby_id, limit and offset; a missing key or the literal text "null" gives 0, while
	 * other non-numeric text throws NumberFormatException. The update callback is read from the
	 * key on_rooms_update, whereas create, join and quick_match read on_room_update.
	 */
	public void find() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		Map<String, String> param = request.getParams();
		String lobbyIdStr = param.get("lobby_id");
		int lobbyId;
		if ( lobbyIdStr == null || lobbyIdStr.equals("null") ) {
			lobbyId = 0;
		}else{
			lobbyId = Integer.parseInt(lobbyIdStr);
		}

		String limitStr = param.get("limit");
		int limit;
		if ( limitStr == null || limitStr.equals("null") ) {
			limit = 0; 
		}else{
			limit = Integer.parseInt(limitStr);
		}
		
		String offsetStr = param.get("offset");
		int offset;
		if ( offsetStr == null || offsetStr.equals("null") ) {
			offset = 0;
		}else{
			offset = Integer.parseInt(offsetStr);
		}
		// Stored before dispatch so that room events arriving after the search can reach the
		// dashboard.
		onRoomUpdateMethod = param.get("on_rooms_update");
		
		if ( MatchController.getState() == MatchState.Internet ) {
			GarbevanController.getInstance().setCurrentLobbyFromId(lobbyId);
			findForNetwork(offset, limit, lobbyId);
		} else if ( MatchController.getState() == MatchState.Local ) {
			GarbevanController.getInstance().getNearbyManager().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			findForNearby(limit, lobbyId);
		}
	}
	
	/**
	 * Fetches icons for the members of all found rooms in one call, then serializes each room
	 * under {"rooms":[...]}. An empty list still goes through the icon call and gives
	 * {"rooms":[]}; a null list replies "Room is Null.". Each outcome performs the callback and
	 * then completes the delegate.
	 */
	private void findForNetwork(int offset, int limit, final int lobbyId) {
		final GarbevanController pnController = GarbevanController.getInstance();
		pnController.internetMatchFindRoom(null, offset, limit, lobbyId, new NullRoomManagerListener(this.request.defaultManagerListener) {
			@Override
			public void onRoomFindSuccess(final List<Room> rooms) {
				if( rooms != null) {
					List<User> members = new ArrayList<User>();
					for( Room room: rooms) 
						for(Peer peer: room.getRoomMembers())
							members.add(peer.getUser());
					pnController.getUserManager().getImageURLForListUser(members, new UserManager.getImageURLListUserListener() {
						
						@Override
						public void onComplete(List<User> users) {
							JSONObject result = new JSONObject();
							
							JSONArray array = new JSONArray();
							for(Room room: rooms) {
								// Each room gets a fresh Lobby carrying only the requested id,
								// replacing its existing lobby before JsonRepresentation runs.
								Lobby lobby = new Lobby();
								lobby.setId(lobbyId);
								room.setLobby(lobby);
								array.put(room.JsonRepresentation());
							}
							try {
								result.put("rooms", array);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							request.response = result.toString();
							request.performCallback();
							delegateOnComplete();
						}
					});
				}else{
					request.setAsError("Room is Null.");
					request.performCallback();
					delegateOnComplete();
				}
			}

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.w(LogFilter.ROOM, "onFailure. " + (error == null ? "":error.message));
				request.setAsError(error.message);
				request.performCallback();
				delegateOnComplete();
			}

			@Override
			public void onException(Exception exn) {
				PNLog.w(LogFilter.ROOM, "onException. " + (exn == null ? "Exception is null." : exn.getMessage()));
				request.setAsError(exn.toString());
				request.performCallback();
				delegateOnComplete();
			}
		});
	}
	
	protected void findForNearby(int limit, int lobbyId) {
		performUnsupportedNearby();
	}

	/**
	 * Handles room creation for the dashboard: clears the quick-match flag and reads the
	 * parameters with defaults grade_range "all", is_public false, max_members -1 and lobby_id -1.
	 * The name goes through extractRoomName, which reads its length, so a missing name parameter
	 * throws. Boolean.parseBoolean gives true only for "true" in any letter case.
	 */
	public void create() {
		PNLog.d(LogFilter.ROOM, "Start room/create.");
		mNowTryingToQuickMatch = false;
		request.waitForServerResponse();
		
		Map<String, String> params = request.getParams();
		String roomName = params.get("name");
		roomName = extractRoomName(roomName);

		String gradeRange;
		if (params.get("grade_range") == null) {
			gradeRange = "all";
		} else {
			gradeRange = params.get("grade_range");
		}
		boolean isPublic;
		if (params.get("is_public") == null) {
			isPublic = false;
		} else {
			isPublic = Boolean.parseBoolean(params.get("is_public"));
		}
		int maxNum;
		if ( params.get("max_members") == null ) {
			maxNum = -1;
		} else {
			maxNum = Integer.parseInt(params.get("max_members"));
		}
		int lobbyId;
		if ( params.get("lobby_id") == null ) {
			lobbyId = -1;
		} else {
			lobbyId = Integer.parseInt(params.get("lobby_id"));
		}
		
		onRoomUpdateMethod = params.get("on_room_update");
		onMatchStartFailedMethod = params.get("on_match_start_failed");

		if (MatchController.getState() == MatchState.Internet) {
			GarbevanController.getInstance().setCurrentLobbyFromId(lobbyId);
			createForNetwork(roomName, maxNum, gradeRange, isPublic, false);
		} else if ( MatchController.getState() == MatchState.Local ) {
			GarbevanController.getInstance().getNearbyManager().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
			createForNearby(roomName, maxNum, gradeRange, isPublic);
		}
	}
	
	/**
	 * Shows the creating message, locks the create buttons and uses the current lobby's id, which
	 * the caller must have set first. On success it marks this client as owner and joined,
	 * registers the listeners for the room and replies {"status":"ok","room_name":...}. For quick
	 * match it also arms the auto-start timer. Failures unlock the buttons, pass to the default
	 * listener handling and then clear the quick-match flag.
	 */
	private void createForNetwork(String roomName, int maxNum, String gradeRange, boolean isPublic, final boolean isQuickMatch) {
		updateMessage(R.string.PN_MATCH_Creating_a_room);
		
		Global.setButtonsLock(true, BUTTON_LOCK_TAG_CREATE);
		
		GarbevanController pnController = GarbevanController.getInstance();
		int lobbyId = pnController.getCurrentLobby().getId();
		
		pnController.internetMatchCreateRoom(
			roomName, 
			lobbyId,
			maxNum,
			gradeRange,
			isPublic,
			new NullRoomManagerListener(request.defaultManagerListener) {
				@Override
				public void onRoomCreateSuccess(final Room room) {
					mIsOwner = true;
					mIsJoined = true;
					updateMessage(R.string.PN_UI_Rematch_Waiting_for_other_players);
					setupSomeListeners(room);
					
					JSONObject result = new JSONObject();
					try {
						result.put("status", "ok");
						result.put("room_name", room.getRoomName());
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
					if ( isQuickMatch ) {
						setupAutoStartingMechanismForQuickMatch(room.getRoomId());
						onProgressMessageUpdate("Has been called room/create");
					}
					Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
					request.response = result.toString();
					request.performCallback();
					delegateOnComplete();
				}
		
				@Override
				public void onFailure(GarbevanError error) {
					Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
					super.onFailure(error);
					mNowTryingToQuickMatch = false;
				}

				@Override
				public void onException(Exception exn) {
					Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
					super.onException(exn);
					mNowTryingToQuickMatch = false;
				}
		});
	}
	
	protected void createForNearby(String roomName, int maxNum, String gradeRange, boolean isPublic) {
		performUnsupportedNearby();
	}

	/**
	 * Replies synchronously with the configured lower and upper member limits; unlike the other
	 * entry points it neither waits for a server response nor calls performCallback, it only fills
	 * request.response.
	 */
	public void room_member_limit() {
		JSONObject result = new JSONObject();
		Config config = GarbevanController.getInstance().getConfig();
		try {
			result.put("status", "ok");
			result.put("lower_limit", config.mMinNumberOfMatch);
			result.put("upper_limit", config.mMaxNumberOfMatch);
			request.response = result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			request.setAsError(e.getMessage());
		}
	}

	/**
	 * Shows one room, whose id comes from the "room" parameter; the default case does nothing.
	 */
	public void show() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		String roomId = request.getParams().get("room");

		switch (MatchController.getState()) {
		case Internet:
			showForNetwork(roomId);
			break;

		case Local:
			showForNearby(roomId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the room, fills member icons, registers this controller for that room and replies
	 * {"status":"ok","room":...}.
	 */
	private void showForNetwork(String roomId) {
		RoomManager manager = GarbevanController.getInstance().getRoomManager();
		manager.show(
			roomId,
			new NullRoomManagerListener(request.defaultManagerListener) {
			
			@Override
			public void onRoomShowSuccess(final Room room) {
				getRoomMemberIconUrl(room, new getRoomMemberIconUrlListener() {
					@Override
					public void onComplete() {
						setupSomeListeners(room);
						JSONObject result = new JSONObject();
						try {
							result.put("status", "ok");
							result.put("room", room.JsonRepresentation());
						} catch ( JSONException e ) {
							e.printStackTrace();
						}
						request.response = result.toString();
						request.performCallback();
						delegateOnComplete();
					}
				});
			}
		});
	}
	
	protected void showForNearby(String roomId) {
		performUnsupportedNearby();
	}
	
	/**
	 * Clears the pairing and room-update listeners; createQuickMatchRoom calls it so that an
	 * abandoned join attempt no longer receives events until the new room's success handler
	 * registers them again.
	 */
	private void initSomeListeners() {
		GarbevanController pnController = GarbevanController.getInstance();
		pnController.setInternetMatchPairingListener(null);
		pnController.setRoomUpdateListener(null);
	}
	
	/**
	 * Makes the room the internet-match manager's current room before anything else. It then
	 * registers that manager with the UDP service under its class name, a game session listener
	 * keyed by this class, the controller as rematch listener, and this instance for pairing and
	 * room updates.
	 */
	private void setupSomeListeners(Room room) {
		final GarbevanController pnController = GarbevanController.getInstance();
		pnController.getInternetMatchManager().currentRoom = room;
		
		UDPConnectionService.getInstance().registerListener(pnController.getInternetMatchManager().getClass().getName(), pnController.getInternetMatchManager());
		pnController.getInternetMatchManager().registerGameSessionListener(RoomControllerImpl.this.getClass().toString(), new RoomControllerGameSessionListener());
		pnController.getInternetMatchManager().setRematchListener(pnController);
		pnController.setInternetMatchPairingListener(RoomControllerImpl.this);
		pnController.setRoomUpdateListener(RoomControllerImpl.this);
	}

	/**
	 * Replies with the current room, routed by match state.
	 */
	public void current_room() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		final Room room = GarbevanController.getInstance().getCurrentRoom();
		if (MatchController.getState() == MatchState.Internet) {
			current_roomForNetwork(room);
		} else if ( MatchController.getState() == MatchState.Local) {
			current_roomForNearby(room);
		}
	}
	
	/**
	 * Replies {"current_room":...,"status":"ok"} once icons are filled; this path performs the
	 * callback but does not complete the delegate.
	 */
	private void current_roomForNetwork(final Room room) {
		getRoomMemberIconUrl(room, new getRoomMemberIconUrlListener() {
			
			@Override
			public void onComplete() {
				JSONObject result = new JSONObject();
				try {
					result.put("current_room", room.JsonRepresentation());
					result.put("status", "ok");
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
				request.response = result.toString();
				request.performCallback();
			}
		});
	}
	
	protected void current_roomForNearby(Room room) {
		performUnsupportedNearby();
	}

	/**
	 * Replies with the current room's memberships, routed by match state.
	 */
	public void members() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();

		final Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
		if (MatchController.getState() == MatchState.Internet) {
			membersForNetwork(currentRoom);
		} else if (MatchController.getState() == MatchState.Local ) {
			membersForNearby(currentRoom);
		}
	}
	
	/**
	 * Serializes memberships after icons are filled, then sends a debug progress line before
	 * performing the callback.
	 */
	private void membersForNetwork(final Room currentRoom) {
		getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener() {
			
			@Override
			public void onComplete() {
				JSONObject result = new JSONObject();
				try {
					result.put("memberships", getMemberships(currentRoom));
					result.put("status", "ok");
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
				onProgressMessageUpdate("Has been called room/members");
				request.response = result.toString();
				request.performCallback();	
			}
		});
	}
	
	protected void membersForNearby(Room currentRoom) {
		performUnsupportedNearby();
	}
	

	/**
	 * Entry for joining a given room: clears the owner and quick-match flags and stores the three
	 * callback names. The quick-match path calls joinForNetwork directly, so that flag stays set
	 * there.
	 */
	public void join() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		mIsOwner = false;
		mNowTryingToQuickMatch = false;
		
		Map<String, String> params = request.getParams();
		String roomId = params.get("room_id");
		
		onRoomUpdateMethod = params.get("on_room_update");
		onRoomDestroyMethod = params.get("on_room_destroy");
		onMatchStartFailedMethod = params.get("on_match_start_failed");

		switch ( MatchController.getState() ) {
			case Internet: 
				joinForNetwork(roomId);
				break;
				
			case Local:
				joinNearby(roomId);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * First step of a join: fetches the room's memberships, adds them to the current room,
	 * registers this instance for pairing and room updates and starts UDP pairing. No join request
	 * is sent here; onDone sends it after every member has paired. While quick matching, a failure
	 * creates this client's own room instead of reporting the error.
	 */
	private void joinForNetwork(String roomId) {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		Global.setButtonsLock(true, BUTTON_LOCK_TAG_JOIN);

		final GarbevanController pnController = GarbevanController.getInstance();
		RoomManager manager = pnController.getRoomManager();
		manager.memberships(
				roomId,
				new NullRoomManagerListener(request.defaultManagerListener) {
					@Override
					public void onRoomGetMembersSuccess(
							List<Membership> memberships) {
						pnController.getCurrentRoom().addMembershipFromList(memberships);
						
						pnController.setInternetMatchPairingListener(RoomControllerImpl.this);
						pnController.setRoomUpdateListener(RoomControllerImpl.this);
						pnController.getUDPController().startPairing(RoomControllerImpl.this);
					}

					@Override
					public void onFailure(GarbevanError error) {
						Global.setButtonsLock(false, BUTTON_LOCK_TAG_JOIN);
						if (mNowTryingToQuickMatch) {
							createQuickMatchRoom();
						} else {
							super.onFailure(error);
						}
					}
					
					@Override
					public void onException(Exception exn) {
						Global.setButtonsLock(false, BUTTON_LOCK_TAG_JOIN);
						super.onException(exn);
						mNowTryingToQuickMatch = false;
					}
				});
	}
	
	protected void joinNearby(String roomId) {
		performUnsupportedNearby();
	}
	
	/**
	 * In the internet state, leaving is refused with "full member" when the pairing table size
	 * plus one equals the room's maximum; e.g. a maximum of 4 with 3 pairing entries gives 4 == 4
	 * and an error reply.
	 */
	public void leave() {
		PNLog.d(LogFilter.ROOM, "Start");
		request.waitForServerResponse();
		
		GarbevanController garbevan = GarbevanController.getInstance();
		Room currentRoom = garbevan.getCurrentRoom();
	
		if ( MatchController.getState() == MatchState.Internet ) {
			if ( currentRoom.getMaxMemberNum() != currentRoom.valuesPairingTable().size()+1 ) {
				leaveNetwork();
			} else {
				PNLog.w(LogFilter.ROOM,"already full member. So can't leave this room.");
				request.setAsError("full member");
				request.performCallback();
			}
		} else if ( MatchController.getState() == MatchState.Local ) {
			leaveNearby();
		}
		PNLog.d(LogFilter.ROOM, "End");
	}
	
	/**
	 * Sends the leave request and deletes every pairing right away, without waiting for the reply;
	 * on success heartbeats stop and the request is answered ok.
	 */
	private void leaveNetwork() {
		GarbevanController.getInstance().internetMatchLeaveRoom(
				new NullRoomManagerListener(request.defaultManagerListener) {
					@Override
					public void onRoomLeaveSuccess(List<Membership> memberships) {
						GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
						request.setAsOk();
						request.performCallback();
						delegateOnComplete();
					}
				});
		GarbevanController.getInstance().deleteInternetMatchAllPairing();
	}
	
	protected void leaveNearby() {
		performUnsupportedNearby();
	}
	
	/**
	 * Quick match: lobby id is parsed as in find, then the flag is set before the search so that
	 * every later join or pairing failure falls back to creating a room. Only the first room at
	 * offset 0 is requested.
	 */
	public void quick_match() {
		request.waitForServerResponse();

		Map<String, String> param = request.getParams();
		String lobbyIdStr = param.get("lobby_id");
		int lobbyId;
		if ( lobbyIdStr == null || lobbyIdStr.equals("null") ) {
			lobbyId = 0;
		} else {
			lobbyId = Integer.parseInt(lobbyIdStr);
		}
		int limit = 1; // quick_match only looks at one room
		int offset = 0;
		onRoomUpdateMethod = param.get("on_room_update");
		onMatchStartFailedMethod = param.get("on_match_start_failed");
		
		final GarbevanController pnController = GarbevanController.getInstance();
		pnController.setCurrentLobbyFromId(lobbyId);

		mNowTryingToQuickMatch = true;
		pnController.internetMatchFindRoom(null,offset, limit, lobbyId, new NullRoomManagerListener(request.defaultManagerListener) {
			@Override
			public void onRoomFindSuccess(final List<Room> rooms) {
				// No room found (null or empty) means this client creates and owns the room;
				// otherwise it registers for the first room and starts the membership and pairing
				// step.
				if(rooms == null || rooms.size()==0){
					createQuickMatchRoom();
				}else{
					updateMessage(R.string.PN_MATCH_WAITING_FOR_OTHER_PLAYERS);
					Room room = rooms.get(0);
					setupSomeListeners(room);
					joinForNetwork(room.getRoomId());
				}
			}

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.w(LogFilter.ROOM, "onFailure. "+ (error == null ? "" : error.message));
				request.setAsError(error.message);
				request.performCallback();
				delegateOnComplete();
			}
			
			@Override
			public void onException(Exception exn) {
				PNLog.w(LogFilter.ROOM, "onException. "+ (exn == null ? "Exception is null." : exn.getMessage() ));
				request.setAsError(exn.toString());
				request.performCallback();
				delegateOnComplete();
			}
		});
	}
	
	/**
	 * Creates a public quick-match room for grade "all", named from the user's display name and
	 * sized to the configured minimum match count, with the quick-match path enabled in
	 * createForNetwork.
	 */
	private void createQuickMatchRoom() {
		initSomeListeners();
		GarbevanController pnController = GarbevanController.getInstance();
		
		updateMessage(R.string.PN_MATCH_Creating_a_room);
		
		String roomName = createRoomName(pnController.getCurrentUser().getDisplayname());
	
		createForNetwork(roomName, pnController.getConfig().mMinNumberOfMatch, "all", true, true);
	}
	
	/**
	 * Arms a one-shot auto-start after the configured limit in seconds; zero or less disables it.
	 * A limit of 30 posts the task with 30 * 1000 = 30000 ms delay. When it fires it starts the
	 * match only if quick matching is still on, the current room still has the captured id, and
	 * this user owns the room while it is unlocked.
	 */
	private void setupAutoStartingMechanismForQuickMatch(final String roomId){
		final int timeLimit = GarbevanController.getInstance().getConfig().mQuickMatchTimeLimit;
		if(timeLimit > 0){
			mHandler = new Handler(Looper.myLooper());
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mNowTryingToQuickMatch){
						Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
						if(currentRoom.getRoomId().equals(roomId)){
							if(currentRoom.isOwner() && !currentRoom.isLocked()){
								GarbevanController.getInstance().getMatchManager().start(roomId, new NullMatchManagerListener(true));
							}
						}
					}
				}
			}, timeLimit*1000);
		}
	}
	
	/**
	 * Clears both flags and starts a search in the given lobby; lobby_id must be numeric or
	 * parseInt throws.
	 */
	public void autoSelectRoomAndJoin() {
		PNLog.w(LogFilter.ROOM, "autoSelectRoomAndJoin");
		mIsOwner = false;
		mIsJoined = false;
		
		Map<String, String> params = request.getParams();
		PNLog.w(LogFilter.ROOM, "lobby id = " + params.get("lobby_id"));
		int lobbyId = Integer.parseInt(params.get("lobby_id"));
			
		startFindingRooms(lobbyId);
	}
	
	/**
	 * Maps message_id 0 to 6 onto a fixed list of string resources and replies {"message":"..."};
	 * e.g. "5" picks the room-creating text. Indexes 1 and 4 give the same string, and an index
	 * outside 0 to 6 throws.
	 */
	public void quickMatchProgressMessage(){
		PNLog.w(LogFilter.ROOM, "quickMatchProgressMessage");
		List<Integer> messages = new ArrayList<Integer>();
		messages.add(R.string.PN_MATCH_FINDING_ROOMS);
		messages.add(R.string.PN_ERROR_failed_remove_room);
		messages.add(R.string.PN_UDP_FAIL_p2p_speed_is_late);
		messages.add(R.string.PN_INTERNET_MATCH_ERROR_UHP_error);
		messages.add(R.string.PN_ERROR_failed_remove_room);
		messages.add(R.string.PN_MATCH_Creating_a_room);
		messages.add(R.string.PN_UI_Rematch_Waiting_for_other_players);
		
		Map<String, String> params = request.getParams();
		int messageId = Integer.parseInt(params.get("message_id"));
		GarbevanController garbevan = GarbevanController.getInstance();
		String message = garbevan.getAppContext().getString(messages.get(messageId));
		
		request.response = String.format("{\"message\":\"%s\"}", message);
		request.performCallback();
	}
	
	/**
	 * Resolves a string resource through the app context and sends it as a dashboard message.
	 */
	public void updateMessage(int messageId){
		GarbevanController garbevan = GarbevanController.getInstance();
		String message = garbevan.getAppContext().getString(messageId);
		updateMessage(message);
	}
	
	public void updateMessage(String message) {
		// the message is quoted twice: once inside the JSON text, once as a JS string literal
		String json = "{\"message\":" + JSONObject.quote(message) + "}";
		// The result is passed to performCallbackWithJSString as script text that parses the JSON
		// string and hands it to roomController.updateMessage on the dashboard.
		String js = "roomController.updateMessage(" +
				JSONObject.quote(json) +
				".evalJSON())";
		request.performCallbackWithJSString(js);
	}
	
	/**
	 * Searches the first 10 rooms of the lobby. On success it honours the cancel flag, picks a
	 * room with decideRoomToJoin or creates one, then registers the manager and listeners for the
	 * chosen room and fetches its members. A non-owner with a non-empty member list starts pairing
	 * with this instance as listener; an empty list returns without completing the delegate.
	 */
	private void startFindingRooms(final int lobbyId){
		PNLog.w(LogFilter.ROOM, "startFindingRooms");
		final GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.internetMatchFindRoom(null, 0, 10, lobbyId, new NullRoomManagerListener(request.defaultManagerListener){
			@Override
			public void onRoomFindSuccess(final List<Room> rooms) {
				if(mShouldCancelMatching){
					PNLog.w(LogFilter.ROOM, "Quit Quick Matching");
					delegateOnComplete();
					return;
				}
				
				Room roomToJoin = decideRoomToJoin(rooms);
				// there is no suitable room
				if(roomToJoin == null){
					// Room creation is only started here; the delegate is completed at once,
					// before the creation result arrives.
					createARoomByMyself(lobbyId);
					delegateOnComplete();
					return;
				}
				
				// Joins the room
	    		updateMessage(String.format("- %s -", roomToJoin.getRoomName()));
	    		garbevan.getInternetMatchManager().currentRoom = roomToJoin;

	            UDPConnectionService.getInstance().registerListener(garbevan.getInternetMatchManager().getClass().getName(), garbevan.getInternetMatchManager());
	    		garbevan.getInternetMatchManager().setRematchListener(garbevan);
	    		garbevan.getInternetMatchManager().registerGameSessionListener(RoomControllerImpl.this.getClass().toString(), new RoomControllerGameSessionListener());
	    		garbevan.setRoomUpdateListener(RoomControllerImpl.this);
	
	    		// This listener is built without the request's default listener, so its failures
	    		// are only logged and passed to the base handling.
	    		garbevan.internetMatchRoomMembers(roomToJoin.getRoomId(), new NullRoomManagerListener() {
	
	    			@Override
	    			public void onRoomGetMembersSuccess(List<Membership> memberships) {
						PNLog.w(LogFilter.ROOM, "onGetRoomMembers");
	    				garbevan.getCurrentRoom().addMembershipFromList(memberships);
	    				if (mIsOwner) { // When you are room owner
	    					updateMessage(R.string.PN_MATCH_WAITING_FOR_OTHER_PLAYERS);
	    				} else { // When you are not room owner 
	    					if ( memberships != null && memberships.size() != 0 ) {
	    						garbevan.startInternetMatchPairing(RoomControllerImpl.this);
	    					} else {
	    						// Failed to get list of members
	    						return;
	    					}
	    				}
						delegateOnComplete();
	    			}
	
	    			@Override
	    			public void onFailure(GarbevanError error) {
	    				PNLog.w(LogFilter.ROOM, "onFailure");
	    				super.onFailure(error);
	    			}
	
	    			@Override
	    			public void onException(Exception exn) {
	    				PNLog.w(LogFilter.ROOM, "onException");
	    				super.onException(exn);
	    			}
	    		});
			}
		});
	}
	
	/**
	 * Drops rooms whose names are in mFailedRoomNames, groups the rest by maximum member count and
	 * picks a random room from the smallest group among 2, 3 and 4. For rooms with maximums 4, 3
	 * and 3, one of the two 3-member rooms is chosen. Rooms of any other size are never chosen,
	 * and null is returned when nothing fits.
	 */
	@Deprecated
	private Room decideRoomToJoin(List<Room> rooms){
		PNLog.w(LogFilter.ROOM, "decideRoomToJoin");
		List<Room> roomsToJoin = new ArrayList<Room>();
		for (Room room : rooms) {
			boolean isAlreadyFailed = false;
			for (String failedRoomName : mFailedRoomNames) {
				if (failedRoomName.equals(room.getRoomName())) {
					isAlreadyFailed = true;
					break;
				}
			}
			if (!isAlreadyFailed) {
				roomsToJoin.add(room);
			}
		}
		
		Map<Integer, List<Room>> roomWithMemberNumbers = new HashMap<Integer, List<Room>>();
		for (Room room : roomsToJoin) {
			Integer maxMemberNum = room.getMaxMemberNum();
			if (roomWithMemberNumbers.get(maxMemberNum) == null) {
				roomWithMemberNumbers.put(maxMemberNum, new ArrayList<Room>());
			}
			roomWithMemberNumbers.get(maxMemberNum).add(room);
		}
		
		Room room = null;
		for (int i = 2; i < 5; i++) {
			if (roomWithMemberNumbers.get(i) != null) {
				List<Room> tmprooms = roomWithMemberNumbers.get(i);
				room = tmprooms.get(new Random().nextInt(tmprooms.size()));
				break;
			}
		}
		return room;
	}
	
	/**
	 * Creates a public room for grade "all", named "<username>'s room" and sized to the configured
	 * minimum match count. On success it marks this client as owner, shows the waiting text and
	 * registers the same listeners as setupSomeListeners; mIsJoined is left as it was.
	 */
	@Deprecated
	private void createARoomByMyself(final int lobbyId){
		updateMessage(R.string.PN_MATCH_Creating_a_room);		
		final GarbevanController garbevan = GarbevanController.getInstance();
		String roomName = String.format("%s's room", garbevan.getCurrentUser().getUsername());
		final int maxNum = garbevan.getConfig().mMinNumberOfMatch;
		garbevan.internetMatchCreateRoom(
				roomName, 
				lobbyId,
				maxNum,
				"all",
				true,
				new NullRoomManagerListener(request.defaultManagerListener) {
					@Override
					public void onRoomCreateSuccess(Room room) {
						mIsOwner = true;
						updateMessage(R.string.PN_UI_Rematch_Waiting_for_other_players);
						GarbevanController garbevan = GarbevanController.getInstance();
						garbevan.setInternetMatchPairingListener(RoomControllerImpl.this);
						garbevan.setRoomUpdateListener(RoomControllerImpl.this);
						garbevan.getInternetMatchManager().registerGameSessionListener(RoomControllerImpl.this.getClass().toString(), new RoomControllerGameSessionListener());

						garbevan.getInternetMatchManager().currentRoom = room;
						UDPConnectionService.getInstance().registerListener(garbevan.getInternetMatchManager().getClass().getName(), garbevan.getInternetMatchManager());
						garbevan.getInternetMatchManager().setRematchListener(garbevan);
						PNLog.w(LogFilter.ROOM, "createARoomByMyself onRoomCreated");
						delegateOnComplete();
					}
				});
	}
	
	/**
	 * Without a display name the room is named from the current time, e.g. 14:05:09 gives "140509
	 * room". A name longer than 30 characters is cut to 30 and followed by "...", so a
	 * 35-character name becomes 30 + 3 + 7 = 40 characters with the "'s room" suffix.
	 */
	private String createRoomName(String root){
		String result;
		if(root == null){
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			String tmpName = sdf.format(new Date());
			result = tmpName + " room";
		}else{
			result = root;
		
			if(result.length() > 30){
				result = result.substring(0, 30) + "...";
			}
			result = String.format("%s's room", result).toString();
		}
		return result;
	}
	
	/**
	 * Keeps names of up to 40 characters as given. A longer name containing "<display name>'s
	 * room" is rebuilt as the display name cut to 30 plus "..." and "'s room" (at most 40
	 * characters); any other long name becomes its first 37 characters plus "...", exactly 40. The
	 * name must be non-null.
	 */
	private String extractRoomName(String root){
		
		String result = root;
		if(root.length() > 40){
			String displayName = GarbevanController.getInstance().getCurrentUser().getDisplayname();
			if(root.contains(displayName + "'s room")){
				if(displayName.length() > 30){
					displayName = displayName.substring(0,30);
				}
				result = displayName + "..." + "'s room";
			}else{
				result = root.substring(0, 37) + "...";
			}
		}		
		return result;
	
	}

	/**
	 * Room-member callback: runs the state-specific member handling first, then forwards the
	 * update to the dashboard callback.
	 */
	@Override
	public void onUpdateRoomMembers() {
		PNLog.i(LogFilter.ROOM, "Start");
		if ( MatchController.getState() == MatchState.Internet ) {
			onUpdateRoomMembersNetwork();
		} else if ( MatchController.getState() == MatchState.Local ) {
			onUpdateRoomMembersNearby();
		}
		
		onRoomsUpdate();
	}
	
	/**
	 * Logs the member list and, when the member count reaches the room's maximum, tells the user
	 * the match will start soon.
	 */
	private void onUpdateRoomMembersNetwork() {
		List<Peer> peers = GarbevanController.getInstance().getCurrentRoom().getRoomMembers();
		StringBuffer log = new StringBuffer();
		log.append("Size is " + peers.size() + ". ");
		for(Peer peer:peers){
			log.append(peer.toString()+", ");
		}
		PNLog.i(LogFilter.ROOM, log.toString());
		
		if ( peers.size() == GarbevanController.getInstance().getCurrentRoom().getMaxMemberNum() ) {
			updateMessage(R.string.PN_MATCH_Match_will_start_soon);
		}
	}
	
	protected void onUpdateRoomMembersNearby() {
		performUnsupportedNearby();
	}

	@Override
	public void onMatchStarted() {
		PNLog.i(LogFilter.ROOM, "Start");
		if ( MatchController.getState() == MatchState.Internet ) {
			onMatchStartedNetwork();
		} else if ( MatchController.getState() == MatchState.Local ) {
			onMatchStartedNearby();
		}
	}
	
	/**
	 * The game session is started before the dashboard's onMatchStart is called.
	 */
	private void onMatchStartedNetwork() {
		GarbevanController.getInstance().getInternetMatchManager().startGameSession();
		onMatchStartForInternetMatch();
	}
	
	protected void onMatchStartedNearby() {
		performUnsupportedNearby();
	}

	/**
	 * Closes the dashboard once the game begins.
	 */
	@Override
	public void onGameStart() {
		PNLog.i(LogFilter.ROOM, "Start");
		request.requestController.dismissDashboard();
	}

	/**
	 * Counts finished pairings; when this client has not joined yet and the count equals the
	 * room's member count, the join is sent. With 3 members, the third onDone triggers it; once
	 * joined, later calls only increase the count.
	 */
	@Override
	public void onDone(Peer peer) {
		PNLog.i(LogFilter.ROOM, "call RoomController::onDone(). Pairling onDone");
		Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
		
		mEndPairingNum++;
		if(!mIsJoined && (mEndPairingNum == currentRoom.getRoomMembers().size())){
			joinToSpecifyRoom(currentRoom);
		}
	
	}
	
	private void joinToSpecifyRoom(Room room) {
		PNLog.i(LogFilter.ROOM, "start joinRoom");
		// The request's performed flag is cleared before the join, and the join result is
		// delivered through this same request.
		request.setPerformed(false);
		if(!mIsJoined){
			RoomManager manager = GarbevanController.getInstance().getRoomManager();
			manager.join(room.getRoomId(), new NullRoomManagerListener(request.defaultManagerListener) {
				// On success the memberships are merged into the current room, the reply carries
				// room_name, and quick match arms the auto-start timer.
				@Override
				public void onRoomJoinSuccess(List<Membership> memberships) {
					PNLog.i(LogFilter.ROOM, "joinRoom. onJoined");
					
					mIsOwner = false;
					mIsJoined = true;
					GarbevanController garbevan = GarbevanController.getInstance();
					Room matchingRoom = garbevan.getCurrentRoom();
					matchingRoom.addMembershipFromList(memberships);
					request.setAsOkWithObject(matchingRoom.getRoomName(), "room_name");
					request.performCallback();
					Global.setButtonsLock(false, "joinRoom");
					
					if(mNowTryingToQuickMatch){
						setupAutoStartingMechanismForQuickMatch(matchingRoom.getRoomId());
						onProgressMessageUpdate("Has been called room/join");
					}
					delegateOnComplete();
				}
				
				// Failures delete all pairings and stop heartbeats before unlocking; while quick
				// matching, a failed join creates this client's own room instead of reporting the
				// error.
				@Override
				public void onFailure(GarbevanError error) {
					PNLog.w(LogFilter.ROOM, "joinRoom. onFailure. error is " + error.code);
					GarbevanController.getInstance().deleteInternetMatchAllPairing();
					GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
					Global.setButtonsLock(false, "joinRoom");
						
					if(mNowTryingToQuickMatch){
						createQuickMatchRoom();
					}else{
						super.onFailure(error);
					}
				}
				
				@Override
				public void onException(Exception exn) {
					PNLog.w(LogFilter.ROOM, "joinRoom. onException. exn is " + exn.getMessage());
					GarbevanController.getInstance().deleteInternetMatchAllPairing();
					GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
					Global.setButtonsLock(false, "joinRoom");
					super.onException(exn);
					
				}
			});
		}
	}

	/**
	 * Both timeouts lead to the same match-start failure handling.
	 */
	@Override
	public void onSynchronousProcessingTimeout() {
		PNLog.i(LogFilter.ROOM, "Start");
		onMatchStartFailed();
	}

	@Override
	public void onMatchStartTimeout() {
		PNLog.i(LogFilter.ROOM, "Start");
		onMatchStartFailed();
	}

	/**
	 * The rematch callbacks only log; the dashboard is not notified.
	 */
	@Override
	public void onShowRematchDialog() {
		PNLog.i(LogFilter.ROOM, "Start");
	}

	@Override
	public void onRematchOk() {
		PNLog.i(LogFilter.ROOM, "Start");
	}

	@Override
	public void onRematchCancel() {
		PNLog.i(LogFilter.ROOM, "Start");
	}
	
	@Override
	public void onTimeout() {
		PNLog.i(LogFilter.ROOM, "onTimeout");
	}

	/**
	 * Resets the counter so that onDone counts only pairings of the round that starts now.
	 */
	@Override
	public void onStartPairing() {
		PNLog.i(LogFilter.ROOM, "onStartPairing");
		mEndPairingNum = 0;
	}

	/**
	 * Round-trip results are ignored; only completion and failure drive this controller.
	 */
	@Override
	public void onResult(Pairing pairing, int rtt) {
	
	}

	/**
	 * Unlocks the buttons, then acts only on the exact text "Pairing failed.". Not quick matching
	 * and not joined: heartbeats stop and the request gets the error. Quick matching and not
	 * joined: pairings are deleted, heartbeats stop and this client creates its own room. Already
	 * joined: the failure is only logged.
	 */
	@Override
	public void onFailure(String message) {
		PNLog.w(LogFilter.ROOM, "PairingListener::onFailure. message is "+ message);
		Global.setButtonsLock(false, "PairingListener. onFailure");
		
		if(message.equals("Pairing failed.")){
			if(!mNowTryingToQuickMatch){
				if(!mIsJoined){
					PNLog.w(LogFilter.ROOM, "Try Join. But Pairing failed.");
					GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
					request.setAsError(message);
					request.performCallback();
				}else{
					// have been joined to room. and new member came. 
					PNLog.w(LogFilter.ROOM, "New Member Came to MyRoom. But Pairing failed.");
				}
				
			}else{
				// tried Quick Match
				if(!mIsJoined){
					// not joined Room.
					PNLog.i(LogFilter.ROOM, "Tried joining room. But pairing failed. So create my Room.");
					GarbevanController.getInstance().deleteInternetMatchAllPairing();
					GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
					createQuickMatchRoom();
				}else{
					// have been joined to room. and new member came. 
					PNLog.w(LogFilter.ROOM, "New member came to myRoom. But pairing failed.");
				}
			}
		}
	}

}
