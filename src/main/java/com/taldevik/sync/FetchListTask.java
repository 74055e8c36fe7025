/*
 * Downloads a whole list from the server, following next_key tokens page by page, and hands every
 * item to a CXFetchListProgressInterface. The start method notifies the delegate and
 * requestFetchList sends the first GET through the inner FetchListAsyncTask, adding a
 * modified-since parameter when the account manager has a last sync time. That task parses the
 * first page on its worker thread, then determineIfFinishedAndRequestNextPageIfNecessary either
 * starts a FetchListNextTokenPageTask with itself as delegate, or, when no token remains, delivers
 * the buffered list and stores the new sync time if every item processed. Each returned page is
 * appended and the same decision runs again, so page requests follow one another and never
 * overlap.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.taldevik.script.CXDateUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchListTask extends CXSyncTask
{
	 /**
	  * Log tag used when the JSON parse fails.
	  */
	 private final String TAG = "FetchListTask";
	
	/**
	 * Falls back to CXServerConfig.DEFAULT_CONFIG when left unset.
	 */
	CXServerConfig delegateServerConfig;
	
	public CXFetchListProgressInterface delegateFetchListProgressInterface;
	public CXAccountManager delegateAccountManager;
	
    int  mStatus;	
	boolean mSucceeded;
	boolean mInProgress;
	boolean mAuthorizationFailed;
	String deviceUserAgentString;
	/**
	 * Token of the next page to request, or null once the last page is reached; written both by
	 * the worker thread and by the page callbacks.
	 */
	String nextKeyToken;
	/**
	 * Starts at 1 for the first page and is incremented per follow-up page; it is read only in
	 * messages passed to moan.
	 */
	int numberOfPageRequest;
	
	
	public FetchListTask()
	{
		mSucceeded = false;
		mInProgress = false;
		mAuthorizationFailed = false;
		deviceUserAgentString = null;
		nextKeyToken = null;
		numberOfPageRequest = 1;
	}
	
	/**
	 * Needs delegateAccountManager set, since its user agent and, in the worker, its last sync
	 * time are read.
	 */
	public void requestFetchList()
	{
	   String configURI = null;
	   FetchListAsyncTask fetchListTask = new FetchListAsyncTask();
	
	   if (this.delegateAccountManager == null)
	       this.moan("got no delegate account manager");
	   if (this.delegateServerConfig == null)
	   {
	     this.delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
	   }
	  
	fetchListTask.delegateAccountManager = this.delegateAccountManager;
	
	this.deviceUserAgentString = this.delegateAccountManager.getDeviceUserAgentString();
	
	URL listURL =  this.delegateServerConfig.GetServerScriptListPath();
	
	try {
		configURI = listURL.toURI().toString();
	} catch (URISyntaxException e)	{
		moan("Exception Thrown trying get URI");
	}
	
	moan("Request Fetch list " + configURI);   
	
    // From Honeycomb on, plain execute is serial across all AsyncTasks, so the thread pool is
    // chosen there.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	fetchListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configURI);
    else
    	fetchListTask.execute(configURI);
	}
	
	public void start()
	{
	 this.mInProgress = true;
	 this.delegateFetchListProgressInterface.FetchListTaskStarted();
	 
	 
	 this.requestFetchList();
	}
	
	/**
	 * Notifies through notifyCancelled rather than the progress interface; the running request and
	 * any page tasks keep going and can still report.
	 */
	public void cancel()
	{
	 // TODO -- cancel any outstanding tokens tasks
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
	
	/**
	 * Implements the page-fetch interface so that it can be the delegate of each follow-up page
	 * task; results from every page collect in its bufferedList.
	 */
	private class FetchListAsyncTask extends AsyncTask<String, Void, String> implements CXListPageTokenFetchInterface
	{
		
    CXAccountManager delegateAccountManager;
    /**
     * Holds the first page's items plus every appended page, and is handed to the delegate as this
     * same list object.
     */
    List<JSONObject> bufferedList = new ArrayList<JSONObject>();
    List<JSONObject> deletedList = new ArrayList<JSONObject>();
    // The new sync time; it is stored only once every page has arrived.
    String nextDateString = null;
	
	protected String doInBackground(String... uris)
	{
	Thread.currentThread().setName("FetchListAsync");
	
	String responseText = "";
	boolean connectionNeedsToBeCancelled = false;
	
	// Clears items left from an earlier run of this task object before the first page is fetched.
	if (!FetchListAsyncTask.this.bufferedList.isEmpty() || FetchListAsyncTask.this.bufferedList.size() != 0)
	{
		FetchListAsyncTask.this.bufferedList.clear();
	}
	
	for (String url : uris)
	{
		// A null last sync time means no query parameter, so the whole list is requested;
		// Uri.encode percent-escapes the time, so a ':' becomes "%3A".
		nextDateString = this.delegateAccountManager.getLastSyncTime();
		
		if (nextDateString != null)
			url = url + "?modified-since=" + android.net.Uri.encode(nextDateString);
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		String userAgentString = FetchListTask.this.deviceUserAgentString;
		
		if (userAgentString == null)
			userAgentString = client.getParams().getParameter("http.useragent").toString();
		moan("Found user agent " + userAgentString);
				
		// add headers to include user agent and CX-Version
		getRequest.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s",userAgentString,CXAccountManager.getAndroidUserAgentString()));
		getRequest.setHeader(CXAccountManager.getCXDataVersionKeyString(), CXAccountManager.getCXDataVersionValueString());
		
		Cookie cxCookie = CXAccountManager.getCXCookie();
		if (cxCookie != null)
			client.getCookieStore().addCookie(cxCookie);
		else
			moan("No Cookie to get()");
	
		try
		{
			HttpResponse getResponse;
			
			getResponse = client.execute(getRequest);
			int statusCode = getResponse.getStatusLine().getStatusCode();
			FetchListTask.this.mStatus = statusCode;
						
			moan(String.format("Fetch List Web Request Status --> %d <--",statusCode));
			
			// Status ranges: 401 means authorization is needed. Only 2xx codes have their body
			// read; any other code is a failure.
			if (statusCode == 401)
			{
				// flagged status code as permission problems with cookie
                FetchListTask.this.errorMessage = String.format("Fetch List Web Request Status --> %d <--",statusCode);
                FetchListTask.this.mSucceeded = false;
                FetchListTask.this.mAuthorizationFailed = true;	
			}
			else if (statusCode >= 200 && statusCode < 300) // TODO constants .. for yet another app
			{				
				// the date before reading data from server
				nextDateString = CXDateUtil.dateToISO8601String(new java.util.Date());
				
				HttpEntity getResponseEntity = getResponse.getEntity();
				InputStream content = getResponseEntity.getContent();
	
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so the lines are joined directly, which leaves the
				// JSON structure intact.
				while ((line = reader.readLine()) !=	null)
				{
					// keep adding to the result
					responseText = responseText + line;
				}
			}
			else
			{
				// On this path nextDateString still holds the previous sync time. It is stored
				// only once every page has arrived, which a failed request never reaches.
				moan("connection needs to be cancelled -- status " + statusCode);
				FetchListTask.this.errorMessage = String.format("Request Status --> %d <--",statusCode);
				connectionNeedsToBeCancelled = true;
			}
		}
		catch (Exception ex)
		{
			// needs real error handling
			FetchListTask.this.mInProgress = false;
			connectionNeedsToBeCancelled = true;
			FetchListTask.this.errorMessage = String.format("Fetch Trouble: error %s",ex.getMessage());
		}
		finally
		{
			// Runs on both paths, so mSucceeded follows connectionNeedsToBeCancelled.
			FetchListTask.this.mSucceeded = !connectionNeedsToBeCancelled;
		}
	} // end TODO: change from for(String url...) to for (int i;i<uris.length - 1;i++)
	
	FetchListTask.this.mInProgress = false;
	FetchListTask.this.mSucceeded = !connectionNeedsToBeCancelled; // Do we need this?
	
	   // TODO -- break out JSONParser from here
	   
	   JSONObject jsonResponse = null;
	   try
	   {
    	 // The first page is parsed on the worker thread. After a 401 or any failure responseText
    	 // is "", so this throws and the catch runs; for a 401, mSucceeded was still true, so
    	 // errorMessage becomes "Unrecognized Response", but onPostExecute still reports
    	 // authorization because it checks that flag first.
    	 jsonResponse = new JSONObject(responseText);
    	 
    	 FetchListTask.this.moan(" JSON response : " + jsonResponse.toString());
    	 
    	 
	   JSONArray listArray = jsonResponse.getJSONArray("items");
	   
	   FetchListTask.this.moan("Fetch List -- Items " + listArray);
   
	   // A non-object element throws here and fails the whole task, keeping the items already
	   // added.
	   for (int i = 0; i < listArray.length();i++)
	   {
		JSONObject listItem = listArray.getJSONObject(i);
		
		bufferedList.add(listItem);
		
	   }
	   
	   // now look for next key
	   
	   FetchListTask.this.moan("Look for next key...");
		
		 // Cleared first so that a response without next_key ends the chain.
		 FetchListTask.this.nextKeyToken = null;
	   
		boolean lastPage = !jsonResponse.has("next_key");
		FetchListTask.this.moan(String.format("Fetch List -- last Page = %b",lastPage));
			
	     if (!lastPage) // a next key was seen -- another page follows
	     {
	    	 FetchListTask.this.nextKeyToken = jsonResponse.getString("next_key");
	    	 
	    	 FetchListTask.this.moan(" ** need to request next page of list with token " + FetchListTask.this.nextKeyToken);
	     }

	     FetchListTask.this.moan(" ** about to run determine on token " + FetchListTask.this.nextKeyToken);
		// For the first page this runs on the worker thread before doInBackground returns, so
		// onPostExecute can report completion while follow-up pages are still loading, and a
		// single-page list is delivered from the worker thread.
		this.determineIfFinishedAndRequestNextPageIfNecessary();	
	   }
	   catch (JSONException e)
	   {
		Log.e(TAG, "Error parsing fetch list JSON");
		// A body that is not the list fails the task, keeping the error of a failed request.
		if (FetchListTask.this.mSucceeded)
			FetchListTask.this.errorMessage = "FetchList Failed - Unrecognized Response";
		FetchListTask.this.mSucceeded = false;
	   }
	
	// On the success path this is the time stamped before the body was read; otherwise it is the
	// previous sync time.
	return nextDateString;
	}
	
	protected void onPostExecute(String dateString)
	{
	// Authorization is checked before success, so a 401 is reported as such even though the parse
	// failure also cleared mSucceeded.
	if (FetchListTask.this.mAuthorizationFailed)
	{
		FetchListTask.this.delegateFetchListProgressInterface.FetchListAuthorizationRequired();
	}
	else if (FetchListTask.this.mSucceeded)
	{
		FetchListTask.this.delegateFetchListProgressInterface.FetchListTaskCompleted();
	} 
	else
	{
		FetchListTask.this.delegateFetchListProgressInterface.FetchListTaskFailedWithError(FetchListTask.this.errorMessage);
	}
   	
	}
	


	/**
	 * Called at the end of the first page's doInBackground and again from
	 * FetchPageTokenReturnedListWithToken for each follow-up page. A non-null token starts exactly
	 * one page task, so pages arrive in order; an exception while starting it is only logged, and
	 * no further callback follows.
	 */
	protected void determineIfFinishedAndRequestNextPageIfNecessary()
	  {
	  if (FetchListTask.this.nextKeyToken != null)
	  		{
	    	    FetchListTask.this.numberOfPageRequest += 1;
	    	    
	    	    try
	    	    {
		    	  FetchListTask.this.moan("create new FEtchListNextTokenTask Page "+ FetchListTask.this.numberOfPageRequest);

	    	      // TODO recursion limit here
	    	      FetchListNextTokenPageTask fetchListTokenPageTask = new FetchListNextTokenPageTask();
	    	      
				  fetchListTokenPageTask.delegateAccountManager = this.delegateAccountManager;
				  fetchListTokenPageTask.delegateServerConfig = FetchListTask.this.delegateServerConfig;
					
				  // Routes the page task's outcome back into this object's FetchPageToken
				  // callbacks.
				  fetchListTokenPageTask.delegateFetchManager = this;
	    	      			  
	    	      fetchListTokenPageTask.nextKeyToken = FetchListTask.this.nextKeyToken;
			
				  FetchListTask.this.moan("made task for Fetch Token Page-- built list has "+ this.bufferedList.size());
				  FetchListTask.this.moan("made task for Fetch Token Page-- next token "+ FetchListTask.this.nextKeyToken);
				  FetchListTask.this.moan("made task for Fetch Token Page-- about to start Page "+ FetchListTask.this.numberOfPageRequest);
				 
				  fetchListTokenPageTask.start();
	    	    }
	    	    catch(Exception e)
	    	    {
		    		FetchListTask.this.moan(e.getMessage());	    	      
	    	    }
	  		}
	  else
	  {
		  // ready to process the buffered list
		  
		 if (this.processBufferedList())
	 		{
			 this.delegateAccountManager.setLastSyncTime(this.nextDateString);
			 FetchListTask.this.moan("FetchListTask: About to Notify Fetch Completed");
	 		}
		 else
		 {
			 FetchListTask.this.delegateFetchListProgressInterface.FetchListTaskFailedWithError("Fetchlist Failed - Unable to Process Buffered List");
		 }
	  }
	  }
    
    private boolean processBufferedList()
 	{
    	boolean processingSucceeded = true;
		
		// getString throws when "title" is missing or null; the loop goes on, so every item is
		// checked.
		for (int i = 0; i < this.bufferedList.size();i++)
		{
			JSONObject listItem = this.bufferedList.get(i);
			try
			{
				FetchListTask.this.moan("Item " + listItem.getString("title"));
			}
			catch (Exception e)
			{
				FetchListTask.this.moan("JSON exception processing buffered list");
				processingSucceeded = false;
			}
		}
		
		// The list is delivered whatever the result of the title check.
		FetchListTask.this.delegateFetchListProgressInterface.FetchListReturnedList(this.bufferedList);
		return processingSucceeded;
   }
		  
   public void FetchPageTokenTaskStarted()
   {
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Started");
   }
	
   public void FetchPageTokenTaskCancelled()
   {
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Cancelled");
   }
	
   public void FetchPageTokenReturnedListWithToken(List<JSONObject> listPage, String nextToken)
   {
	   // TODO: Error handling is minimal
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Returned List  -- DO THE Bs");
	   FetchListTask.this.moan("list "+listPage);
	   FetchListTask.this.moan("nextToken "+nextToken);
	   
	   // addAll copies the page's element references, so clearing the page task's list later does
	   // not change this list.
	   this.bufferedList.addAll(listPage);
	   
	   FetchListTask.this.moan("NOw the Buffered list Contains "+this.bufferedList);
	   
	   // A null token here makes the next call deliver the buffered list and end the chain.
	   FetchListTask.this.nextKeyToken = nextToken;
	   
	   this.determineIfFinishedAndRequestNextPageIfNecessary();
   }
	
   public void FetchPageTokenTaskCompleted()
   {
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Completed");
   }
	
   /**
    * Pages gathered so far are not delivered, and the sync time is not stored.
    */
   public void FetchPageTokenTaskFailedWithError(String errorString)
   {
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Failed With Error "+errorString);
	   FetchListTask.this.delegateFetchListProgressInterface.FetchListTaskFailedWithError(errorString);
   }
	
   public void FetchPageTokenAuthorizationRequired()
   {
	   FetchListTask.this.moan("NOTICE: Outer Async Fetch Page Auth Required");
	   // A 401 on any follow-up page reaches the list delegate as an authorization request.
	   FetchListTask.this.delegateFetchListProgressInterface.FetchListAuthorizationRequired();
   }
	
}
}
