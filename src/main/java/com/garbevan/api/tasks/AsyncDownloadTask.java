package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.api.networklmpl.http.AsyncDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Asynchronous Task to do a HTTP request and notifies it's caller with result via
 * downloadFromURLInterface instance. The OnSuccess callback of downloadFromURLInterface will be given
 * the body of the response when downloading was successful. When it failed, the OnFailure
 * callback is called with the HttpFailureException instance in case the processing
 * finished in exception.
 */


public class AsyncDownloadTask extends AsyncTask<List<BasicNameValuePair>, Integer, String>{
	private AsyncDownload mAsyncDownload;

    private HttpFailureException mHttpFailureException;

    public AsyncDownloadTask(AsyncDownload asyncDownload){
		mAsyncDownload  = asyncDownload;
	}

    /**
     * This is the method that will be executed on AnyncTask thread
     * 
     * @param List<BasicNameValuePair> array. This should be just only one
     * instance in it.
     * 
     * @return Response Body from the request.
     */
    protected String doInBackground(List<BasicNameValuePair>... params){
    	// Response Body from the request.
    	String responseBody = null;
    	
    	// URL for the request
    	String URLString = mAsyncDownload.getUrl();
    	PNLog.i(LogFilter.HTTP_REQUEST, "To : "+URLString);

    	// When params is null no request is made, so the task returns null and onPostExecute reports
    	// failure with a null exception.
    	if (null != params){           
            PNLog.i(LogFilter.HTTP_REQUEST, "params[0] size:"+String.valueOf(params[0].size()));

    		// A list that does not hold exactly one pair is sent as a POST, and this includes an
    		// empty list; a single pair is sent as a GET.
    		if(1 != params[0].size()){
    			// POST
    			PNLog.i(LogFilter.HTTP_REQUEST, "Start POST");
    			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
    			for (BasicNameValuePair pair : params[0]){
    				String key  = pair.getName();
    				String value= pair.getValue();
    				// Logs every parameter name and value.
    				PNLog.i(LogFilter.HTTP_REQUEST, String.format("%s=%s", key, value));
    				postParams.add(new BasicNameValuePair(key, value));

    			}
    			HTTPService service = new HTTPService();
                try{
    				responseBody = service.postRequestWithUrl(URLString, postParams, null);
    			}catch(HttpFailureException e){
    				e.printStackTrace();
    				this.mHttpFailureException = e;
    			}
    		}else{
    			// GET
    			PNLog.i(LogFilter.HTTP_REQUEST, "Start GET");
    			HTTPService service = new HTTPService();
    			try{
    				responseBody = service.getRequestWithUrl(URLString,params[0]); 
    			}catch(HttpFailureException e){
    				e.printStackTrace();
    				// A status of 0 is not logged; any other value is.
    				if (e.status != 0){
    					PNLog.i(LogFilter.HTTP_REQUEST,String.valueOf(e.status));
    				}
    				this.mHttpFailureException = e;
    			}
    		}
    	}
    	
    	// A null result means failure and makes onPostExecute call onFailure.
    	return responseBody;
    }

    /**
     * This is called from doBackground to notify the status to UI thread
     */
    protected void onProgressUpdate(Integer... progress) {    
    }

    /**
     * This is called when doInBackground() finished its process. 
     */
    protected void onPostExecute(String message) {
    	PNLog.i(LogFilter.HTTP_REQUEST, "onPostExecute->message["+message+"]");  

    	AsyncDownload.downloadFromURLInterface downloadInterface = mAsyncDownload.getURLListener();
    	if (null != message){
        	// Success depends only on the body not being null; an empty body still counts as
        	// success.
        	downloadInterface.onSuccess(message);
    	}else{
    		downloadInterface.onFailure(mHttpFailureException);
    	}
    }
}
