/*
 * Requests the trouble page from the URL the server config gives and passes the raw response text
 * to CXSyncTask's listeners. The start method marks the task running, notifies, and has
 * requestFetchTroublePage issue the GET through an inner AsyncTask on a worker thread. The body is
 * read line by line without parsing, and onPostExecute reports the result and then completion on
 * the UI thread. Unlike the list tasks, no cookie or data-version header is sent, and the status
 * code is not checked.
 */
package com.taldevik.sync;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchTroublePageTask extends CXSyncTask
{
	
	/**
	 * Both delegates must be set before start, because requestFetchTroublePage calls into each of
	 * them without a null check.
	 */
	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;
	
	boolean mSucceeded;
	boolean mInProgress;
	String deviceUserAgentString;
	
	public FetchTroublePageTask()
	{
		mSucceeded = false;
		mInProgress = false;
		deviceUserAgentString = null;
	}
	
	public void requestFetchTroublePage()
	{
	   moan("About To Request Trouble Page");
	  
	   String configURI = null;
	   HTTPRequestAsyncTask requestAsyncTask = new HTTPRequestAsyncTask();
	
	this.deviceUserAgentString = this.delegateAccountManager.getDeviceUserAgentString();
	
	URL configURL = this.delegateServerConfig.GetTroubleURL();
	
	try {
		// On a URISyntaxException configURI stays null, and that null is still handed to the task.
		configURI = configURL.toURI().toString();
	} catch (URISyntaxException e)
	{
		
		e.printStackTrace();
	}
    
	moan("About To Execute with" + configURI );
	
    // The thread pool is used from Honeycomb on, where plain execute would run serially with every
    // other AsyncTask.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	requestAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configURI);
    else
    	requestAsyncTask.execute(configURI);
	}

	public void start()
	{
	 moan("About To Start Fetch Trouble Task");
	 this.mInProgress = true;
	 this.notifyStarted();	   
	 this.requestFetchTroublePage();
	}
	
	public void cancel()
	{
	 this.mInProgress = false;
	 this.notifyCancelled();
	}	
	
	public boolean hasSucceeded()
	{
	 return this.mSucceeded;
	}
	
	public boolean inProgress()
	{
	 return this.mInProgress;
	}
	
	private class HTTPRequestAsyncTask extends AsyncTask<String, Void, String>
	{
	protected String doInBackground(String... uris)
	{
	String responseText = "";
	
	boolean connectionNeedsToBeCancelled = false;
	for (String url : uris)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		String userAgentString = FetchTroublePageTask.this.deviceUserAgentString;
		
		if (userAgentString == null)
		{
			// Falls back to the client's default "http.useragent" parameter.
			userAgentString = client.getParams().getParameter("http.useragent").toString();
		}
		
		moan("Found user agent " + userAgentString );
		
		// add headers
		getRequest.setHeader(FetchTroublePageTask.this.delegateAccountManager.getUserAgentString(), String.format("%s %s",userAgentString,FetchTroublePageTask.this.delegateAccountManager.getAndroidUserAgentString()));
	
		try
		{
			HttpResponse getResponse;
			
			// Any status is accepted, so the body of an error page is returned as the result.
			getResponse = client.execute(getRequest);
			
			HttpEntity getResponseEntity = getResponse.getEntity();
			InputStream content = getResponseEntity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) !=	null)
				{
				// Lines are joined without their line breaks.
				responseText = responseText + line;
			}
		}
		catch (Exception ex)
		{
			// needs real error handling
			FetchTroublePageTask.this.mInProgress = false;
			connectionNeedsToBeCancelled = true;
			
			// The failure is reported from the worker thread, and onPostExecute still runs
			// afterwards, so listeners receive the failure, then the result ("" or a partial body)
			// and completion.
			FetchTroublePageTask.this.notifyFailedWithError(String.format("Fetch Trouble: error %s",ex.getMessage()));
		}
		finally
		{
			// Runs on both paths, so mSucceeded follows connectionNeedsToBeCancelled.
			FetchTroublePageTask.this.mSucceeded = !connectionNeedsToBeCancelled;
		}
	} // end TODO: change from for(String url...) to for (int i;i<uris.length - 1;i++)
	
	FetchTroublePageTask.this.mInProgress = false;
	
	return responseText;
	}
	
	protected void onPostExecute(String response)
	{
	// Result first, then completion, both on the UI thread and whether or not the request failed.
	FetchTroublePageTask.this.notifyResultReturned(response);
	FetchTroublePageTask.this.notifyCompleted();
	}
}
}
