/*
 * Requests the current user's linked social tokens, attaching a one-time counter and a verifier
 * derived from it.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.tasks.SocialTokensTask;
import com.garbevan.util.MiscUtil;

public class SocialServiceManager {

    /**
     * The user's linked social tokens. The secret is not sent: "verifier" is
     * MiscUtil.getVerifier(gameSecret, session, dedup_counter).
     */
    public final SocialTokensTask tokens(String gameSecret, SocialServiceManagerListener listener) {
        GarbevanController garbevan = GarbevanController.getInstance();
        // Each call draws a new counter, and the same value goes into both dedup_counter and the
        // verifier, so both must come from this one draw.
        int counter = garbevan.getManagerPool().getDedupeRequestManager().nextCounter();
        SocialTokensTask task = new SocialTokensTask(garbevan.getHttpService(), listener);
        task.execute(RequestParams.withSession("dedup_counter", String.valueOf(counter),
                "verifier", MiscUtil.getVerifier(gameSecret, GarbevanController.getSessionID(), counter)));
        return task;
    }
}
