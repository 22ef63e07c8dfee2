/*
 * Relays game-session events to two listeners held by the GarbevanController singleton: the room
 * update listener and the game application's own session listener. Each callback logs, notifies
 * whichever of the two is set, and logs a warning for any that is missing. Some events also change
 * shared state. A disconnect prunes the peer from the current room. A finished Internet match is
 * first reported to the match manager. A closed session resets the match state and clears the
 * nearby and Internet rooms. The two listeners are called in a different order for different
 * events.
 */
package com.garbevan.ui.controller;

import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Match;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.controller.MatchController.MatchState;

/**
 * Stateless: every callback looks up the controller singleton afresh, so a single instance can be
 * registered anywhere a GameSessionListener is needed.
 */
public class RoomControllerGameSessionListener implements GameSessionListener {
	@Override
    public void onAvailable(Session gameSession) {
		PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onAvailable()"); 
    	final GarbevanController pnController = GarbevanController.getInstance();

    	// On availability the room members are refreshed before the application hears of the
    	// session, the reverse of the order used in onStart.
    	if (pnController.getRoomUpdateListener() != null) {
    		pnController.getRoomUpdateListener().onUpdateRoomMembers();
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "PNController didn't set RoomUpdateListener.");
    	}

    	if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onAvailable(gameSession);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION,"GameApplication didn't set mGameSessionListener"); 
    	}
    }
    @Override
    public void onStart(Session gameSession) {
    	PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onStart()"); 
    	final GarbevanController pnController = GarbevanController.getInstance();

    	// The game listener is notified before the room update listener
    	if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onStart(gameSession);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "GameApplication didn't set mGameSessionListener");
    	}
    	if (pnController.getRoomUpdateListener() != null) {
    		pnController.getRoomUpdateListener().onGameStart();
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "PNController didn't set RoomUpdateListener");
    	}
    }

    @Override
    public void onDisconnect(Session gameSession, Peer peer) {
    	PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onDisconnect()"); 
    	final GarbevanController pnController = GarbevanController.getInstance();
    	
    	// Remove the disconnected peer from the current room
    	Room room = pnController.getCurrentRoom();
    	if (room != null) {
    		// peer address
    		String id = new StringBuilder().append(peer.getAddress()).append(peer.getUdpPort()).toString();
    		room.removePeers(id);
    		// peer user
    		for (int i = 0; i < room.getRoomMembers().size(); i++) {
    			// Only the first member whose user id matches the peer's is removed. The break
    			// right after remove means the shifted indices are never read.
    			if (room.getRoomMembers().get(i).getUser().getUserId() == peer.getUser().getUserId()){
    				room.getRoomMembers().remove(i);
    				break;
    			}
    		}
    	}
    	// The members listener is notified even when there was no current room and nothing was
    	// removed.
    	if (pnController.getRoomUpdateListener() != null) {
    		pnController.getRoomUpdateListener().onUpdateRoomMembers();
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "PNController didn't set RoomUpdateListener");
    	}

    	
    	if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onDisconnect(gameSession, peer);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION,"GameApplication didn't set mGameSessionListener");
    	}
    }
    @Override
    public void onFailure(Session gameSession, Peer peer, String message) {
    	PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onFailure()"); 
    	final GarbevanController pnController = GarbevanController.getInstance();

		// A null message skips the timeout check and falls through to the application listener.
		if (message!=null) {
			PNLog.i(LogFilter.GAME_SESSION,"message is " + message);
			// The timeout is recognised by exact text. It goes only to the room update listener,
			// and the early return keeps the application listener from ever seeing it.
			if (message.equals("Synchronous processing timeout.")) {
				if (pnController.getRoomUpdateListener() != null) {
					pnController.getRoomUpdateListener().onSynchronousProcessingTimeout();
				} else {
					PNLog.w(LogFilter.GAME_SESSION, "PNController didn't set RoomUpdateListener");
				}
				return;
			}
		}
    	
		if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onFailure(gameSession, peer, message);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION,"GameApplication didn't set mGameSessionListener");
    	}
    }
    @Override
    public void onMatchFinished(final GameSet gameSet) {
    	final GarbevanController pnController = GarbevanController.getInstance();
		// For Internet matches the result is first sent to the match manager for the current room.
		// The application hears of it only from onMatchFinishSuccess, and nothing is forwarded
		// when there is no current room. States other than Internet and Local do nothing.
		if (MatchController.getState()==MatchState.Internet) {
			PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onFinishGameSession(). "+gameSet.toString()); 
			if (pnController.getCurrentRoom() != null) {
				pnController.getMatchManager().finish(pnController.getCurrentRoom().getRoomId(), gameSet, new NullMatchManagerListener(true) {
					@Override
					public void onMatchFinishSuccess(Match match) {
						if (pnController.getGameSessionListener() != null) {
							pnController.getGameSessionListener().onMatchFinished(gameSet);
						}
					}
				});
			} else {
				PNLog.w(LogFilter.GAME_SESSION,"Current room not exist.");
			}
		} else if (MatchController.getState()==MatchState.Local) {
			// Local matches have no server step, so the set goes straight to the application
			// listener.
			PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onFinishGameSession(). "); 
			if (pnController.getGameSessionListener() != null) {
				pnController.getGameSessionListener().onMatchFinished(gameSet);
			}
		}
    }

	@Override
	public void onGameSessionClosed() {
    	// The application listener runs before the reset below, so during its callback it still
    	// sees the match state and rooms as they were.
    	if (GarbevanController.getInstance().getGameSessionListener() != null) {
    		GarbevanController.getInstance().getGameSessionListener().onGameSessionClosed();
    	}

    	// Returns match mode to None and drops both the nearby and the Internet room, so the next
    	// session starts with no room.
    	MatchController.setState(MatchState.None);
		GarbevanController.getInstance().getNearbyManager().setNearbyRoom(null);
		GarbevanController.getInstance().getInternetMatchManager().currentRoom = null;
		
	}
	
    @Override
    public void onReceive(Session gameSession, byte[] data, Peer from) {
    	// from must be non-null, because its address is read for the log line before anything is
    	// forwarded.
    	PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onReceive(). "+ "from:" + from.getAddress());
    	final GarbevanController pnController = GarbevanController.getInstance();

		if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onReceive(gameSession, data, from);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "GameApplication didn't set mGameSessionListener");
    	}
    }
    @Override
    public void onRestart(Session gameSession) {
    	PNLog.i(LogFilter.GAME_SESSION,"GameSessionListener.onRestart()"); 
    	final GarbevanController pnController = GarbevanController.getInstance();

    	if (pnController.getGameSessionListener() != null) {
    		pnController.getGameSessionListener().onRestart(gameSession);
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "GameApplication didn't set mGameSessionListener");
    	}
    	// A restart repeats onStart's order: the application first, then onGameStart again on the
    	// room listener.
    	if (pnController.getRoomUpdateListener() != null) {
    		pnController.getRoomUpdateListener().onGameStart();
    	} else {
    		PNLog.w(LogFilter.GAME_SESSION, "PNController didn't set RoomUpdateListener");
    	}
    	
    }
}
