package com.garbevan;

/**
 * A lobby rooms belong to; only its id is known to the client.
 */
public class Lobby {
    /**
     * 0 until setId is called.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
