package com.garbevan.api.networklmpl.http;

import com.garbevan.api.tasks.HttpDownloadTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads a URL in the background; the listener is called on the main thread.
 */
public class HTTPDownload {

	public interface downloaderWithURLListener {
		void onSuccess(String body);
		void onFailure(HttpFailureException e);
	}

	public interface downloadJSONFromURLInBackgroundListener extends downloaderWithURLListener {
	}

	private final String mUrl;
	private final downloaderWithURLListener mListener;

	public HTTPDownload(String url, downloaderWithURLListener listener) {
		mUrl = url;
		mListener = listener;
	}

	@SuppressWarnings("unchecked")
	public static void downloadJSONFromURLInBackground(String url, List<BasicNameValuePair> params, downloadJSONFromURLInBackgroundListener listener) {
		new HttpDownloadTask(new HTTPDownload(url, listener)).execute(params);
	}

	public String getUrl() {
		return mUrl;
	}

	public downloaderWithURLListener getListener() {
		return mListener;
	}
}
