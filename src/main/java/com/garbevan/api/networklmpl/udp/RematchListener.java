/*
 * Callbacks for a rematch flow: unlocking, a user leaving, showing the dialog, updating joined
 * users, starting, and the peers decided for it.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.Peer;
import com.garbevan.User;

import java.util.List;

public interface RematchListener {

		public void onUnlock();

		public void onLeaveUser(User user);
		
		public void onShowRematchDialog();
		
		public void onUpdateJoinedUsers(List<User> joinedUserList);
		
		public void onRematchStart();
		
		public void onDecidedRematchResult(List<Peer> peers);
		
}
