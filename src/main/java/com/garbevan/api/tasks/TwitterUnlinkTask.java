package com.garbevan.api.tasks;

import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

/**
 * Unlinks the Twitter account; the answer is handled as TwitterLinkTask's.
 */
public class TwitterUnlinkTask extends TwitterLinkTask {

	public TwitterUnlinkTask(HTTPService service, TwitterManagerListener listener) {
		// Only the endpoint differs. An answer without "twitter" fires the unlink callback.
		super(service, "/twitter/unlink", listener);
	}
}
