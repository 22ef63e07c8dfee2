/*
 * Answers the web UI's leaderboard requests. scores reads optional parameters and asks
 * GarbevanController for ranks, then requests image URLs for the ranked users. It writes
 * {"scores":[{"user":…,"value":…}]} into request.response before the callback. ranks is passed to
 * the server path through asyncRequest.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.manager.UserManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.LeaderboardHighScoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardController extends NativeController {
	
	public void scores() {

		// Cleared first so that a response from an earlier call is not reused.
		request.response = null;
		request.waitForServerResponse();

		// A value of -1 or null marks a parameter that was not given, and getScores receives it as
		// is. A non-numeric leaderboard, offset or limit makes Integer.valueOf throw.
		// performRequest then answers the request as an error.
		int leaderboardId = -1;
		String	period		= null;
		String	among		= null;
		int		offset		= -1;
		int		limit		= -1;
		String	reverse		= null;

		Map<String, String> params = request.getParams();
		if (( params.get("leaderboard")) != null ) {
			leaderboardId = Integer.valueOf(params.get("leaderboard"));
		}
		if (( params.get("period")) != null ) {
			period = params.get("period");
		}
		if (( params.get("among")) != null ) {
			among = params.get("among");
		}
		if (( params.get("offset")) != null ) {
			offset = Integer.valueOf(params.get("offset"));
		}
		if (( params.get("limit")) != null ) {
			limit = Integer.valueOf(params.get("limit"));
		}
		if (( params.get("reverse")) != null ) {
			reverse = params.get("reverse");
		}

		GarbevanController garbevan = GarbevanController.getInstance();
		garbevan.getScores( leaderboardId, period, among, offset, limit, reverse, new LeaderboardHighScoreListener() {
			@Override
			public void didGetScores( final List<Rank> ranks ) {
				final List<User> users = new ArrayList<User>(ranks.size());
				for ( Rank rank : ranks ) {
					users.add( rank.getUser() );
				}

				GarbevanController garbevan = GarbevanController.getInstance();
				garbevan.getUserManager().getImageURLForListUser(users, new UserManager.getImageURLListUserListener() {
					@Override
					public void onComplete(List<User> result) {

						JSONObject json = new JSONObject();
						JSONArray scoreArray = new JSONArray();
						// Ranks and users are paired by index. users was filled from ranks in
						// order, so users.get(i) is the user of ranks.get(i). The result list from
						// onComplete is not read.
						for ( int i = 0 ; i < ranks.size() ; i++ ) {
							JSONObject score = new JSONObject();
							Rank rank = ranks.get(i);
							User user = users.get(i);
							try {
								score.put( "user", user.toJSONObject() );
								score.put("value", rank.getScore());
								scoreArray.put(i, score);
							} catch (JSONException e) {
								// An entry whose put fails leaves index i unset. A later put at a
								// higher index pads that gap with null.
								e.printStackTrace();
							}
						}
						try {
							json.put("scores", scoreArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The response string is set directly rather than through setAsOk.
						request.response = json.toString();
						request.performCallback();
					}
				} );
			}

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.e(LogFilter.LEADERBOARDS, "onFailure");
				request.setAsError(error.code);
				request.performCallback();
			}
			
			@Override
			public void onException(Exception exn) {
				PNLog.e(LogFilter.LEADERBOARDS, "onException " + exn.getMessage() );
				request.setAsError();
				request.performCallback();
			}

			@Override
			public void didGetUserRank(Rank rank) {
				
			}
		} );
	}

	public void ranks() {
		asyncRequest("/leaderboard/ranks");
	}
}
