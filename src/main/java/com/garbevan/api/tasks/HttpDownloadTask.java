/*
 * Runs an AsyncDownload request from doInBackground and reports its outcome to the HTTPDownload's
 * listener from inside the download callbacks, not from onPostExecute, which does nothing. Each
 * callback writes into the shared resultDictionary Bundle and then calls
 * performBlockOnCallbackThread. That method picks success or failure by whether a resultData entry
 * is present.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpDownloadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String>{
	private Bundle resultDictionary;
    private HTTPDownload mHTTPDownload;

    private HttpFailureException mHttpFailureException;

	public HttpDownloadTask(HTTPDownload httpDownload){
		mHTTPDownload = httpDownload;
		resultDictionary = new Bundle();
	}
	
    protected String doInBackground(List<BasicNameValuePair>... params) {
        String URLString = mHTTPDownload.getUrl();
		AsyncDownload asyncDownload = new AsyncDownload();
		// Only params[0] is passed on, and doInBackground returns null right after starting the
		// download, so the task result itself carries no data.
		asyncDownload.downloadFromURL(URLString, params[0], new AsyncDownload.downloadFromURLInterface() {
			
			@Override
			public void onUpdate(long downloadedContentLength,
					long expectedContentLength) {
			}
			
			@Override
			public void onSuccess(String message) {
                PNLog.i(LogFilter.HTTP_REQUEST, "doInBackground:onSuccess. message\n"+message);
    			resultDictionary.putString("resultData", message);
                performBlockOnCallbackThread(resultDictionary);
			}
			
			@Override
			public void onFailure(HttpFailureException e) {
				// Only the error key is set here, so resultData stays absent and the failure
				// branch runs with the stored exception.
				resultDictionary.putString("error", "");
				HttpDownloadTask.this.mHttpFailureException = e;
                performBlockOnCallbackThread(resultDictionary);
			}
		});
		return null;
	}
    
    /**
     * This is called after Background process.
     */
    protected void onPostExecute(String message) {
    }
    
    public void performBlockOnCallbackThread(Bundle resultDictionary){
    	PNLog.i(LogFilter.HTTP_REQUEST, "Call performBlockOnCallbackThread");

    	HTTPDownload.downloaderWithURLListener listener = mHTTPDownload.getListener();
    	
    	// Bundle.getString returns null for a missing key, so the absence of resultData is what
    	// signals failure.
    	if(resultDictionary.getString("resultData")==null){
    		// resultData: null
    		listener.onFailure(mHttpFailureException);
    	}else{
    		// resultData: Not null
    		listener.onSuccess(resultDictionary.getString("resultData"));
    	}
    }

}
