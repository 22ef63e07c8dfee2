/*
 * Holds the state of one game room: identity and limits copied from a server room model, two views
 * of its members, and a table of pairings. Members enter the ordered list through
 * addMembershipFromModel, addMembershipFromList or addMembershipFromPeer, each stamped with a
 * rising join number, while the keyed peer map is filled separately through addPeers.
 * deleteMembership removes a departing peer from both collections and the firewall, then hands
 * ownership to the remaining keyed peer with the lowest join number. dictionaryRepresentation and
 * JsonRepresentation serialise the room together with its member list.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.MembershipModel;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.FireWall;
import com.garbevan.api.networklmpl.udp.Pairing;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Room
 *
 * This class expresses a game room. Room will display some information and
 * lifetime of the room. You have also possible to check details of the room
 * on your application. Therefore, what room you joined and what peers are in room
 */
public class Room {
	
	private String roomId;
	private String roomName;
	private Lobby lobby;
	private int minMemberNum;
	private int maxMemberNum;
	/**
	 * Members in join order; the first entry supplies hostName in setRoomModel and the list feeds
	 * the memberships array of dictionaryRepresentation.
	 */
	private List<Peer> mRoomMembers = new ArrayList<Peer>(0);

	private boolean isPublic;
	private boolean isJoined;
	private boolean isOwner;
	private boolean isLocked;
	private boolean isInGame;
	private boolean isNeedPairingReqest;
	private String hostName;

	/**
	 * Next join number to hand out; it grows by one for each peer accepted by
	 * addMembershipFromPeer and only setJoinCount moves it back, so numbers stay distinct even
	 * after members leave.
	 */
	private int joinCount;
	private int roomIdentifier;
	private int minVersion;
	private int maxVersion;
	private boolean cancelJoiningFlag;
	private boolean isDisconnectDetectionNecessary;
	
	/**
	 * Peers keyed by a string; deleteMembership removes them with the key address followed by UDP
	 * port, so entries added through addPeers must use that same form to be removed there.
	 */
	private LinkedHashMap<String, Peer> mPeers = new LinkedHashMap<String, Peer>(); 
	/**
	 * Plain HashMap of pairings by string key, filled and emptied only through the PairingTable
	 * methods below.
	 */
	private HashMap<String, Pairing> mPairingTable = new HashMap<String, Pairing>();

	private Map<String, String> icmpTimes;
	
	public Room(GameSession session) {
		PNLog.d(LogFilter.ROOM, "Create New Room.");
		// Defaults give the widest version window, 0 to Integer.MAX_VALUE, until setRoomModel
		// overwrites both bounds.
		minVersion = 0;
		maxVersion = Integer.MAX_VALUE;
	}
	
	
	// -- for Membership -- // 
	public void addMembershipFromModel(MembershipModel membershipModel) {
		// The membership id becomes the user's public session id, which dictionaryRepresentation
		// later writes back as the membership id.
		User user = new User();
		user.setPublicSessionId(membershipModel.id);
		user.updateFieldsFromUserModel(membershipModel.user);
		Peer peer = new Peer().setUser(user);
		peer.setAddress(membershipModel.ip);
		addMembershipFromPeer(peer);
	}
	
	public void addMembershipFromList(List<Membership> membership){
		for(Membership mem : membership){			
			User user = mem.getUser();
			Peer peer = new Peer().setUser(user);
			peer.setAddress(mem.getIp());
			addMembershipFromPeer(peer);
		}
	}
	
	// -- for Peer-- //
	public void addMembershipFromPeer(Peer peer) {
		// A peer whose user id equals, by ==, that of an existing member is dropped, so repeated
		// updates don't duplicate members or use up join numbers. Example: with joinCount at 2, a
		// new user is stored with join number 2 and joinCount becomes 3.
		boolean hasExistPeer = false;
		for(Peer tmppeer : mRoomMembers) {
			if(tmppeer.getUser().getUserId() == peer.getUser().getUserId()) {
				hasExistPeer = true;
				break;
			}
		}
		if(!hasExistPeer) {
			mRoomMembers.add(peer);
			peer.setJoinedNumber(joinCount++);
		}
	}
	
	/**
	 * Remove membership of a particular member from this room.
	 * 
	 * Call this when some peer has left the room. Then, set owner flag to the
	 * remaining peer that joined earliest.
	 * 
	 * @param peer peer you want to remove from this room.
	 */
	public void deleteMembership(Peer peer){
		PNLog.d(LogFilter.ROOM, "Start");
		PNLog.i(LogFilter.TCP, "-------------------remove------------------ " + peer.toString());
		// The keyed map entry goes first, outside the lock, using the address-plus-port string
		// key.
		removePeers(peer.getAddress() + peer.getUdpPort());
		synchronized(this){
			// The list entry is matched by UDP port and address rather than object identity, so a
			// different Peer instance for the same endpoint still removes it; only the first match
			// is removed.
			for(Iterator<Peer> i = this.mRoomMembers.iterator(); i.hasNext();){
				Peer p = i.next();
				if(p.getUdpPort() == peer.getUdpPort() &&
						p.getAddress().equals(peer.getAddress())) {
					i.remove();
					break;
				}
			}
			
		}
		
		peer.setIsConnecting(false);
		
		FireWall.removeClientAddress(peer.getAddress(), peer.getUdpPort());
		
		// The new owner is picked from the keyed peer map, not from the list: the lowest join
		// number wins. Example: remaining numbers 1 and 3 make the peer with 1 the owner. An empty
		// map leaves all owner flags untouched.
		Peer host = null;
		int num = Integer.MAX_VALUE;
		for(Peer p : getPeers().values()){
			if(num > p.getJoinedNumber()) {
				host = p;
				num = p.getJoinedNumber();
			}
		}
		if(host != null) {
			host.setIsOwner(true);
			// The room-level isOwner is set only when the chosen host is this device's own peer;
			// this method never clears it.
			if(host.getUdpPort() == UDPController.getSelfPeer().getUdpPort() &&
					host.getAddress().equals(UDPController.getSelfPeer().getAddress())) {
				isOwner = true;
			}
				
		}
	}

	public void putToPairingTable(String key, Pairing pair) {
		PNLog.d(LogFilter.ROOM, "Put " + key + ":" + pair + " to PairingTable.");
		mPairingTable.put(key, pair);
	}
	
	public void removeFromPairingTable(String key) {
		PNLog.d(LogFilter.ROOM, "Remove " + key + " from PairingTable.");
		mPairingTable.remove(key);
	}
	
	public Pairing getFromPairingTable(String key) {
		return mPairingTable.get(key);
	}
	
	public Collection<Pairing> valuesPairingTable() {
		return mPairingTable.values();
	}
	
	public boolean containsKeyInPairingTable(String key) {
		return mPairingTable.containsKey(key);
	}
	
	public void clearPairingTable() {
		PNLog.d(LogFilter.ROOM, "Clear PairingTable");
		mPairingTable.clear();
	}
	
	/**
	 * You can set RoomModel.
	 * @param model RoomModel
	 */
	public void setRoomModel(RoomModel model) {
		roomId = model.id;
		roomName = model.name;
		maxMemberNum = model.max_members;
		isPublic = model.is_public;
		isNeedPairingReqest = model.is_pairing_requested;
		isLocked = model.is_locked;
		// A null or empty membership list leaves existing members as they are; otherwise each
		// entry passes through the duplicate check.
		if( (model.memberships != null) && (model.memberships.size() > 0 ) ) {
			for(MembershipModel membershipModel : model.memberships) {
				this.addMembershipFromModel(membershipModel);
			}
		}
		// The host is the first list entry, the earliest member added; with no members hostName
		// becomes an empty string.
		Peer peer = (this.mRoomMembers.size() != 0)? this.mRoomMembers.get(0) : null;
		hostName = (peer != null)? peer.getUser().getUsername() : "";
		minVersion = model.minVersion;
		maxVersion = model.maxVersion;
	}
	
	// Event Flags

	public boolean isFullMember() {
		// Counts the keyed peer map against maxMemberNum. Example: maxMemberNum 4 with four keyed
		// peers gives true; while maxMemberNum is still 0, any count gives true.
		return (this.getPeers().values().size() >= this.maxMemberNum)? true : false ;
	}

	public String getRoomId() {
		return roomId;
	}
	public int getMaxMemberNum() {
		return maxMemberNum;
	}
	public int getMinMemberNum() {
		return minMemberNum;
	}
	public boolean isPublished() {
		return isPublic;
	}
	public boolean isNeedPairingReqest() {
		return isNeedPairingReqest;
	}
	public boolean isInGame(){
		return isInGame;
	}
	public boolean isOwner() {
		return isOwner;
	}
	public boolean isJoined() {
		return isJoined;
	}
	public int getJoinCount() {
		return joinCount;
	}
	public String getRoomName() {
		return roomName;
	}
	public String getHostName() {
		return hostName;
	}
	/**
	 * Returns the field itself, so changes made by callers act on the room's own map.
	 */
	public LinkedHashMap<String, Peer> getPeers() {
		return mPeers;
	}
	
	public List<Peer> getRoomMembers() {
		return mRoomMembers;
	}
	public Map<String, String> getIcmpTimes() {
		return icmpTimes;
	}
	
	public int getRoomIdentifier(){
		return this.roomIdentifier;
	}
	
	public int getMinVersion() {
		return minVersion;
	}
	
	public int getMaxVersion() {
		return maxVersion;
	}

	public boolean isLocked() {
		return isLocked;
	}
	
	public boolean isCancelJoiningFlag() {
		return cancelJoiningFlag;
	}
	
	public boolean isDisconnectDetectionNecessary() {
		return isDisconnectDetectionNecessary;
	}
	
	public Lobby getLobby() {
		return this.lobby;
	}
	
	// property setter builder design patther
	public Room setRoomId(String roomId) {
		this.roomId = roomId;
		return this;
	}

	public Room setMaxMemberNum(int maxMemberNum) {
		this.maxMemberNum = maxMemberNum;
		return this;
	}

	public Room setMinMemberNum(int minMemberNum) {
		this.minMemberNum = minMemberNum;
		return this;
	}
	public void setPublished(boolean isPublished) {
		this.isPublic = isPublished;
	}
	
	public void setNeedPairingReqest(boolean isNeedPairingReqest){
		this.isNeedPairingReqest = isNeedPairingReqest;
	}
	
	public void setInGame(boolean isInGame) {
		this.isInGame = isInGame;
	}
	
	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}
	
	public void setJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}
	
	public void setJoinCount(int joinCount) {
		this.joinCount = joinCount;
	}

	public Room setRoomName(String roomName) {
		this.roomName = roomName;
		return this;
	}
	
	public void setHostName(String host){
		this.hostName = host;
	}
	
	public void addPeers(String _key, Peer _peer){
		PNLog.i(LogFilter.ROOM, "addPeers \"" + _key + "\":{\"" + _peer.toString() + "\"}");
		this.mPeers.put(_key, _peer);
	}
	
	public void removePeers(String _key){
		PNLog.i(LogFilter.ROOM, "removePeers \"" + _key + "\"");
		this.mPeers.remove(_key);
	}
	
	public void clearPeers(){
		PNLog.i(LogFilter.ROOM, "ClearPeers " + mPeers);
		mPeers.clear();
	}
	
	public void setIcmpTimes(Map<String, String> icmpTimes){
		this.icmpTimes = icmpTimes;
	}
	
	public void setRoomIdentifier(int roomIdentifier){
		this.roomIdentifier = roomIdentifier;
	}
	
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public void setCancelJoiningFlag(boolean cancelJoiningFlag) {
		this.cancelJoiningFlag = cancelJoiningFlag;
	}
	
	public void setDisconnectDetectionNecessary(boolean isDisconnectDetectionNecessary){
		this.isDisconnectDetectionNecessary = isDisconnectDetectionNecessary;
	}
	
	public void setLobby(Lobby lobby) {
		this.lobby = lobby;
	}

	// -- Representaitons -- //
	public HashMap<String, Object> dictionaryRepresentation() {
		HashMap<String, Object> hash = new HashMap<String,Object>();
		hash.put("id", this.roomId);
		hash.put("name", this.roomName);
		// lobby_id is left out entirely when no lobby is set.
		if (lobby != null)
			hash.put("lobby_id", this.lobby.getId());
		hash.put("minVersion", minVersion);
		hash.put("maxVersion", maxVersion);
		hash.put("max_members", this.maxMemberNum);
		hash.put("is_public", this.isPublic);
		hash.put("is_locked", this.isLocked);
		ArrayList<Map<String,Object>> memberships = new ArrayList<Map<String,Object>>();
		// Memberships follow list order, each carrying the public session id and the user as a
		// JSON object.
		for(int i = 0; i < mRoomMembers.size(); i++) {
			HashMap<String, Object> membership = new HashMap<String, Object>();
			Peer peer = mRoomMembers.get(i);
			membership.put("id", peer.getUser().publicSessionId);
			membership.put("user", peer.getUser().toJSONObject());
			memberships.add(membership);
		}
		hash.put("memberships", memberships);
		return hash;
	}
	
	public JSONObject JsonRepresentation(){
		return JSONUtil.hashToJson(dictionaryRepresentation());
	}
	
	@Override
	public String toString(){		
		
		StringBuffer buf = new StringBuffer();
		// Lobby prints as -1 when absent; peers come from the keyed map and are appended with
		// their own toString.
		buf.append(String.format(
				"\"ID\":\"%s\",\"Name\":\"%s\",\"Lobby\":\"%d\",\"minV\":\"%d\",\"maxV\":\"%d\",\"minNum\":\"%d\",\"maxNum\":\"%d\"", 
				this.roomId,
				this.roomName,
				(this.lobby == null)? -1 : this.lobby.getId(),
				this.minVersion,
				this.maxVersion,
				this.minMemberNum,
				this.maxMemberNum
				).toString());
		buf.append("\"Peer\":{");
		for(Peer peer : this.getPeers().values()){
			buf.append(peer.toString());
		}
		buf.append("}");
		
		
		return buf.toString();
	}
}
