/*
 * Log categories used to tag messages; PNLog writes info and debug messages of a category only
 * when its flag is on, and uses the constant's name as the Android log tag.
 */
package com.garbevan.devel;

public enum LogFilter {
	APPLICATION(false), 
	ACHIEVEMENT(false),
	ACTIVITY(false), 
	BASE_DASHBOARD(false),
	DASHBOARD(false),
	DB(false), 
	ITEM(false), 
	STORE(false), 
	LEADERBOARDS(false), 
	SESSION(false), 
	SPLASH(false), 
	SOCIAL(false), 
	FUNNEL(false), 
	WEBUI_UPDATER(false), 
	HTTP_REQUEST(false), 
	HTTP_CACHE(false), 
	HTTP_RESPONSE(false), 
	JBJSON(false), 
	NOTIFICATION(false), 
	WEBUI_REQUEST(false),
	UI(false), 
	DEVICE(false), 
	MASTER(false), 
	NATIVE(false), 
	NATIVE_REQUEST(false), 
	GARBEVAN_CONTROLLER(false), 
	SESSION_CONTROLLER(false), 
	TCP(false), 
	UDP(false), 
	UDP_BINARY(false), 
	BLUETOOTH(false), 
	GAME_SESSION(false), 
	ROOM(false), 
	NAT(false), 
	HEARTBEAT(false), 
	LOCAL_MATCH(false), 
	NETWORK_MATCH(false), 
	PAIRING(false), 
	MATCHSYNC(false), 
	RAW_NETWORK(false),
	JUNIT(false), 
	NIB_LOADER(false), 
	MODEL_PARSER(false),
	VIEWSTACK(false),
	UNITTEST(false),
	UNIMPORTANT(false),
	UNDEFINED(false),
	USERKEY_UTIL(false),
	
	MISC(false);

	/**
	 * Set only by the constructor and never changed in this enum, so with every constant declared
	 * false, only warnings and errors pass PNLog's check.
	 */
	private boolean isEnabled;
	LogFilter(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public boolean IsEnabled() {
		return this.isEnabled;
	}
	
}
