/*
 * Fetches a room's members and passes them to the listener as Membership objects. Its static
 * getMemberships is the shared parser that RoomJoinTask and RoomLeaveTask also use.
 */
package com.garbevan.api.tasks;

import com.garbevan.Membership;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.MembershipModel;
import com.garbevan.api.networklmpl.http.models.RoomModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the members of a room: "memberships" [{id, ip, user}].
 */
public class RoomMembershipsTask extends GarbevanTask<RoomManagerListener> {

	public RoomMembershipsTask(HTTPService service, RoomManagerListener listener) {
		super(service, "/room/memberships", listener, false);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String originalJson) throws JSONException {
		mListener.onRoomGetMembersSuccess(getMemberships(result));
	}

	/** The "memberships" array of an answer as Membership objects. */
	static List<Membership> getMemberships(JSONObject result) throws JSONException {
		List<Membership> memberships = new ArrayList<Membership>();
		// RoomModel.parseMemberships turns the JSON into models, and each model is then wrapped in
		// a Membership in the same order. getJSONArray throws JSONException when "memberships" is
		// absent.
		for (MembershipModel model : RoomModel.parseMemberships(result.getJSONArray("memberships"))) {
			memberships.add(new Membership(model));
		}
		return memberships;
	}
}
