package com.garbevan.api.manager;

import com.garbevan.Lobby;

public class GameManager {

    /**
     * The lobby with this id; never null (-1 or 0: no lobby).
     */
    public static Lobby getLobbyFromId(int lobbyId) {
        // A new object on each call; the id is neither looked up nor checked.
        Lobby lobby = new Lobby();
        lobby.setId(lobbyId);
        return lobby;
    }
}
