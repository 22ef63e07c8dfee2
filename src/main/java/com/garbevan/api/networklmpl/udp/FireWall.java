/*
 * Keeps two process-wide address sets in static maps, one for server IPv4 strings and one for
 * client address-and-port keys; every check tests presence only, so the stored Boolean is never
 * read.
 */
package com.garbevan.api.networklmpl.udp;

import java.util.HashMap;

public class FireWall {
	
	// ピアの接続状態用ハッシュテイブル
	private static HashMap<String, Boolean> serveriptable = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> clientiptable = new HashMap<String, Boolean>();

	public static void registerServerIP(String ipv4){
		serveriptable.put(ipv4, true);
	}
	public static void registerClientAddress(String ipv4,int port){
		// The key is the address followed directly by the port digits, so "host" and 5000 give
		// "host5000"; lookup and removal build the same form.
		clientiptable.put(ipv4+port, true);
	}
	// サーバが一致するかチェック
	public static boolean isServerIP(String ipv4){
		return serveriptable.containsKey(ipv4);
	}
	// クライアントが一致するかチェック
	public static boolean isAllowedAddress(String ipv4,int port){
		return clientiptable.containsKey(ipv4+port);
	}
	public static void removeClientAddress(String ipv4,int port){
		clientiptable.remove(ipv4+port);
	}
	
}
