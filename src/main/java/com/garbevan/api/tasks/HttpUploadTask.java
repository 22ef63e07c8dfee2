/*
 * Runs an AsyncDownload request for an HTTPUpload and blocks the background thread until one of
 * its callbacks fires. It then reports to the upload's file listener from that same background
 * thread. Callbacks append a resultData or error pair to resultDictionary and release a
 * zero-permit semaphore. performBlockOnCallbackThread then walks the pairs and stops at the first
 * pair named error or resultData.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;

public class HttpUploadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String>{

	private Semaphore mSemaphore;
	private List<BasicNameValuePair> resultDictionary;
	private HTTPUpload mHttpUpload;

    private HttpFailureException mHttpFailureException;

	public HttpUploadTask(HTTPUpload httpUpload){
		mHttpUpload = httpUpload;
		resultDictionary = new ArrayList<BasicNameValuePair>();
	}

    protected String doInBackground(List<BasicNameValuePair>... params) {
        PNLog.i(LogFilter.HTTP_REQUEST, "Call doInBackground:");
		// Created before the download starts, so a callback that releases before acquire is
		// reached still leaves a permit, and the wait returns at once.
		mSemaphore = new Semaphore(0);
		
		AsyncDownload asyncDownload = new AsyncDownload();
		asyncDownload.downloadFromURL(mHttpUpload.getUrl(), params[0], new AsyncDownload.downloadFromURLInterface() {
			
			@Override
			public void onUpdate(long downloadedContentLength,
					long expectedContentLength) {
                PNLog.i(LogFilter.HTTP_REQUEST, "Call onUpdate");
			}
			
			@Override
			public void onSuccess(String message) {
				resultDictionary.add(new BasicNameValuePair("resultData", message));
				mSemaphore.release();
			}
			
			@Override
			public void onFailure(HttpFailureException e) {
				resultDictionary.add(new BasicNameValuePair("error", ""));
				HttpUploadTask.this.mHttpFailureException = e;
				mSemaphore.release();
			}
		});
		
		// Wait until the request finishes
    	try {
    		// If interrupted, the wait ends early and the listener is told of a failure.
    		mSemaphore.acquire();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    		// The interrupt is wrapped as the failure cause and an error pair is appended, so
    		// performBlockOnCallbackThread has an error entry to act on.
    		mHttpFailureException = new HttpFailureException(e);
    		resultDictionary.add(new BasicNameValuePair("error", ""));
    	}
    	
    	// Runs on the background thread after the wait, so listener callbacks execute there and
    	// not in onPostExecute.
    	performBlockOnCallbackThread(resultDictionary);
    	
		return null;
	}
    
    /**
     * This is called from doBackground to notify the status to UI thread
     */
    protected void onProgressUpdate(Integer... progress) {    
    }

    /**
     * This is called after Background process.
     */
    protected void onPostExecute(String message) {
        PNLog.i(LogFilter.HTTP_REQUEST, "Call onPostExecute.");
    }
    
    public void performBlockOnCallbackThread(List<BasicNameValuePair> resultDictionary){
    	PNLog.i(LogFilter.HTTP_REQUEST, "Call performBlockOnCallbackThread");

    	HTTPUpload.uploadFileToURLListener listener = mHttpUpload.getFileListener();
    	
    	for (BasicNameValuePair pair : resultDictionary){
    		if ("error" == pair.getName()){
    			listener.onFailure(mHttpFailureException);
    			break;
    		}
    		if ("resultData" == pair.getName()){
    			listener.onSuccess(pair.getValue());
    			break;
    		}
    		
    	}
    }
}
