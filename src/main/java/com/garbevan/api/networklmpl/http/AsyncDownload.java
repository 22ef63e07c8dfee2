package com.garbevan.api.networklmpl.http;

import android.os.AsyncTask;

import com.garbevan.api.tasks.AsyncDownloadTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Runs one HTTP request in the background (AsyncDownloadTask) and reports to the listener.
 */
public class AsyncDownload {

	public interface downloadFromURLInterface {
		void onUpdate(long downloadedContentLength, long expectedContentLength);
		void onSuccess(String message);
		void onFailure(HttpFailureException e);
	}

	private String mUrl;
	private downloadFromURLInterface mListener;

	@SuppressWarnings("unchecked")
	public void downloadFromURL(String url, List<BasicNameValuePair> params, downloadFromURLInterface listener) {
		mUrl = url;
		mListener = listener;
		// Not the serial executor: HttpUploadTask waits inside its own doInBackground for this task.
		new AsyncDownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public String getUrl() {
		return mUrl;
	}

	public downloadFromURLInterface getURLListener() {
		return mListener;
	}
}
