package com.garbevan.api.networklmpl.http;

import com.garbevan.api.tasks.HttpUploadTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs params to a URL in the background; the listener is called on the worker thread.
 */
public class HTTPUpload {

	public interface uploadFileToURLListener {
		void onSuccess(String body);
		void onFailure(HttpFailureException e);
	}

	private String mUrl;
	private uploadFileToURLListener mListener;

	@SuppressWarnings("unchecked")
	public void uploadFileToURL(String url, List<BasicNameValuePair> params, uploadFileToURLListener listener) {
		mUrl = url;
		mListener = listener;
		new HttpUploadTask(this).execute(params);
	}

	public String getUrl() {
		return mUrl;
	}

	public uploadFileToURLListener getFileListener() {
		return mListener;
	}
}
