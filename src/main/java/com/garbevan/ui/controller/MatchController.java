package com.garbevan.ui.controller;

/**
 * Web path "match": the page picks internet or nearby matching before any room call
 * (garbevan://match/internet, garbevan://match/local; garbevan://match/state reads it).
 * Each answers {"status":"ok","state":"Internet|Local|None"}.
 */
public class MatchController extends NativeController {

	public enum MatchState {
		None, Internet, Local
	}

	/**
	 * Static, so all MatchController instances and RoomController share one mode; None until the
	 * page picks one.
	 */
	private static MatchState state = MatchState.None;

	public static synchronized MatchState getState() {
		return state;
	}

	public static synchronized void setState(MatchState newState) {
		state = newState;
	}

	public void internet() {
		setState(MatchState.Internet);
		state();
	}

	public void local() {
		setState(MatchState.Local);
		state();
	}

	public void state() {
		// Answers the enum name, e.g. "Internet", so renaming a constant changes what the page
		// receives.
		request.setAsOkWithObject(getState().name(), "state");
	}
}
