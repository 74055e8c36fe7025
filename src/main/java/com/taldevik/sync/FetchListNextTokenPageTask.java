/*
 * Fetches one follow-up page of a token-paged JSON list and hands its items and the following
 * token to a delegate. The caller sets delegateAccountManager, delegateServerConfig,
 * delegateFetchManager and nextKeyToken, then calls start, which notifies the delegate and builds
 * the page URL from the token. The inner AsyncTask runs the GET on a worker thread and records the
 * status, success flags and errorMessage on the outer object. Its onPostExecute runs on the UI
 * thread, parses the body into bufferedListPage and reports through exactly one
 * CXListPageTokenFetchInterface callback.
 */
package com.taldevik.sync;

import android.os.AsyncTask;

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

public class FetchListNextTokenPageTask extends CXSyncTask
{
   
	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;
	/**
	 * Receives the start and cancel notices and the single outcome callback (authorization
	 * required, list with token, or failed with error).
	 */
	CXListPageTokenFetchInterface delegateFetchManager;
    /**
     * Last HTTP status seen by the worker; it stays 0 when the request throws before any response.
     */
    int  mStatus;	
	boolean mSucceeded;
	boolean mInProgress;
	/**
	 * Set only on a 401, and never set back to false afterwards; onPostExecute tests it before
	 * mSucceeded.
	 */
	boolean mAuthorizationFailed;
	/**
	 * Copied from the account manager in requestFetchListPageWithToken; when it is null, the
	 * worker uses the HTTP client's default agent instead.
	 */
	String deviceUserAgentString;
	
   /**
    * Token of the page this task fetches, which must be non-empty before start; the token for the
    * page after it goes to the delegate instead.
    */
   public String nextKeyToken;
   /**
    * Filled in onPostExecute and passed to the delegate as this same list object, so a receiver
    * that keeps the reference sees it cleared if this instance runs again.
    */
   public List<JSONObject> bufferedListPage;
   	
	public FetchListNextTokenPageTask()
	{
		mSucceeded = false;
		mInProgress = false;
		mAuthorizationFailed = false;
		deviceUserAgentString = null;
		nextKeyToken = null;
		bufferedListPage = new ArrayList<JSONObject>();
	}
		
	/**
	 * Needs both delegates set; a null or empty nextKeyToken returns before any request, so the
	 * delegate then gets no outcome callback.
	 */
	public void requestFetchListPageWithToken()
	{
	   String configURI = null;
	   FetchListNextTokenPageAsyncTask fetchPageTokenTask = new FetchListNextTokenPageAsyncTask();
	
	   if (this.delegateAccountManager == null)
	       this.moan("got no delegate account manager");
	   if (this.delegateServerConfig == null)
	       this.moan("got no delegate Server Config");
	   
	   // On this early return, mInProgress keeps the true value that start set.
	   if (this.nextKeyToken == null || this.nextKeyToken.length() == 0)
	   {
	       this.moan(" ** BAIL ** No next key token in request subsequent list pages by token");
	       return;
	   }
	
	fetchPageTokenTask.delegateAccountManager = this.delegateAccountManager;
	
	this.deviceUserAgentString = this.delegateAccountManager.getDeviceUserAgentString();
	
	URL configURL = this.delegateServerConfig.GetServerScriptPagedListWithNextTokenPath(this.nextKeyToken);
	
	// If the URL is not a valid URI, configURI stays null and that null is still passed to the
	// task.
	try {
		configURI = configURL.toURI().toString();
	} catch (URISyntaxException e)	{
		moan("Exception Thrown trying get URI");
	}
	
	moan("Request Fetch list With Token " + configURI);   
	
    // From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial executor;
    // the thread pool lets this page run beside other tasks.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	fetchPageTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configURI);
    else
    	fetchPageTokenTask.execute(configURI);
	}

	/**
	 * The delegate hears of the start before the request is issued; the AsyncTask is created and
	 * executed from the calling thread.
	 */
	public void start()
	{
	 this.mInProgress = true;
	 this.delegateFetchManager.FetchPageTokenTaskStarted();	 // NEEDED HERE?
	 this.requestFetchListPageWithToken();
	}
	
	/**
	 * Only clears the flag and notifies; a request already running is not stopped, and its
	 * onPostExecute can still call the delegate.
	 */
	public void cancel()
	{
	 this.mInProgress = false;
	 this.delegateFetchManager.FetchPageTokenTaskCancelled();	 // NEEDED HERE?
	}	
	
	public boolean hasSucceeded()
	{
	 return this.mSucceeded;
	}
	
	public boolean inProgress()
	{
	 return this.mInProgress;
	}
	
	private class FetchListNextTokenPageAsyncTask extends AsyncTask<String, Void, String>
	{
    CXAccountManager delegateAccountManager;
	String myNextKey = null;
	
	protected String doInBackground(String... uris)
	{
	// Names the worker thread so it can be told apart in thread listings.
	Thread.currentThread().setName("FetchListNextTokenPage");	
	
	String responseText = "";
	boolean connectionNeedsToBeCancelled = false;
	
	// Drops items from an earlier run of this object so that pages do not mix.
	if (!FetchListNextTokenPageTask.this.bufferedListPage.isEmpty() || FetchListNextTokenPageTask.this.bufferedListPage.size() != 0)
	{
		FetchListNextTokenPageTask.this.bufferedListPage.clear();
	}
	
	// One request per URI string, with bodies appended to responseText and the flags reflecting
	// the last request; requestFetchListPageWithToken passes exactly one URI.
	for (String url : uris)
	{
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		String userAgentString = FetchListNextTokenPageTask.this.deviceUserAgentString;
		
		if (userAgentString == null)
			userAgentString = client.getParams().getParameter("http.useragent").toString();
		moan("Found user agent " + userAgentString);
				
		// add headers to include user agent and CX-Version
		getRequest.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s",userAgentString,CXAccountManager.getAndroidUserAgentString()));
		// The data-version header goes with every request, as a key and value pair from
		// CXAccountManager.
		getRequest.setHeader(CXAccountManager.getCXDataVersionKeyString(), CXAccountManager.getCXDataVersionValueString());
		
		// Each new DefaultHttpClient starts with its own empty cookie store, so the shared cookie
		// has to be added here for the request to carry it.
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
			FetchListNextTokenPageTask.this.mStatus = statusCode;
						
			moan(String.format("Fetch List Web Request Status --> %d <--",statusCode));
			
			// On a 401 the body is not read, and finally still sets mSucceeded to true because
			// connectionNeedsToBeCancelled stays false; onPostExecute therefore has to test
			// mAuthorizationFailed first.
			if (statusCode == 401)
			{
				// flagged status code as permission problems with cookie
                FetchListNextTokenPageTask.this.errorMessage = String.format("Fetch List Page Token Request Status --> %d <--",statusCode);
                FetchListNextTokenPageTask.this.mSucceeded = false;
                FetchListNextTokenPageTask.this.mAuthorizationFailed = true;
				
			}
			else
			{	
				// Every status other than 401, 4xx and 5xx included, has its body read here; the
				// JSON parse in onPostExecute decides whether it is usable.
				HttpEntity getResponseEntity = getResponse.getEntity();
				InputStream content = getResponseEntity.getContent();
	
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine strips line breaks, so the lines are joined with nothing between them;
				// JSON is unaffected because its breaks are only whitespace, e.g. "{\"items\":"
				// and "[]}" give "{\"items\":[]}".
				while ((line = reader.readLine()) !=	null)
				{
					// keep adding to the result
					responseText = responseText + line;
				}
			}
		}
		catch (Exception ex)
		{
			// needs real error handling
			FetchListNextTokenPageTask.this.mInProgress = false;
			// Any thrown exception marks failure, and finally then stores mSucceeded as false.
			connectionNeedsToBeCancelled = true;
			FetchListNextTokenPageTask.this.errorMessage = String.format("Fetch With Token Trouble: error %s",ex.getMessage());
		}
		finally
		{
			// Runs on both the normal and the exception path, so mSucceeded always follows
			// connectionNeedsToBeCancelled.
			FetchListNextTokenPageTask.this.mSucceeded = !connectionNeedsToBeCancelled;
		}
	} // end TODO: change from for(String url...) to for (int i;i<uris.length - 1;i++)
	
	FetchListNextTokenPageTask.this.mInProgress = false;
	FetchListNextTokenPageTask.this.mSucceeded = !connectionNeedsToBeCancelled; // Do we need this?	
	return responseText;
	}
	
	protected void onPostExecute(String response)
	{
	// Runs on the UI thread with the concatenated body; authorization is checked first, then
	// success, and otherwise the stored errorMessage is reported.
	if (FetchListNextTokenPageTask.this.mAuthorizationFailed)
	{
		FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenAuthorizationRequired();
	}
	else if (FetchListNextTokenPageTask.this.mSucceeded)
	{
   		JSONObject jsonResponse = null;
   		try
   		{
   			// A body that is not a JSON object, including an empty one, ends here with the
   			// unrecognized-response error.
   			jsonResponse = new JSONObject(response);
   			FetchListNextTokenPageTask.this.moan(" JSON response : " + jsonResponse.toString());
   		}
   		catch (JSONException e)
   		{
   			FetchListNextTokenPageTask.this.moan("exceptional");
   			FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenTaskFailedWithError("FetchList Failed - Unrecognized Response");
   			return;
   		}
   		
   		boolean itLooksLikeAJSONBazaar = true;
   		
   		boolean lastPage = !jsonResponse.has("next_key");
   		
       	try
       	{
       		 // A missing or non-array "items" throws and goes to the catch; a non-object element
       		 // throws partway through, leaving a partly filled bufferedListPage and giving no list
       		 // callback.
       		 JSONArray listArray = jsonResponse.getJSONArray("items");
       		
       		 
       		 FetchListNextTokenPageTask.this.moan("Fetch List -- last Page = " + lastPage);
       		 FetchListNextTokenPageTask.this.moan("Fetch List -- Items " + listArray);
       		 
       	     JSONObject listItem = null;
       		   
       		 for (int i = 0; i < listArray.length();i++)
       		 {
       			listItem = listArray.getJSONObject(i);
       			if (listItem != null)
       			{
       				moan("include (remote): " + FetchListNextTokenPageTask.this.bufferedListPage.size());
       				FetchListNextTokenPageTask.this.bufferedListPage.add(listItem);	
       			}
       		 }
       		 
       		 
       		 FetchListNextTokenPageTask.this.mSucceeded = true; // TODO CLEAN THE FLAGS

	    	 if (itLooksLikeAJSONBazaar)
	    	 {
	    		 String nextKeyTokenString = null;
	    		 // A null token tells the receiver that this was the last page, e.g.
	    		 // {"items":[{..},{..}],"next_key":"k"} passes two items with "k", while the same
	    		 // body without next_key passes two items with null.
	    		 if (jsonResponse.has("next_key"))
	    			 nextKeyTokenString = jsonResponse.getString("next_key");
	    		 FetchListNextTokenPageTask.this.moan("Fetch List Subsequent Pages reutrning Buffered List with Key "+ nextKeyTokenString);
	    		 FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenReturnedListWithToken(FetchListNextTokenPageTask.this.bufferedListPage,nextKeyTokenString);
	    	 }
	    	 else
	    		 FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenTaskFailedWithError("Fetchlist Failed - Unable to Process Buffered List");
       	}
       	catch (JSONException json)
       	{
       		FetchListNextTokenPageTask.this.moan("exceptional");
       		FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenTaskFailedWithError("FetchList Failed - Unrecognized Response");
       		return;
       	}
   	}
	else
	{
		// With one URI, this branch is reached only through the exception path, so errorMessage
		// holds the "Fetch With Token Trouble" text.
		FetchListNextTokenPageTask.this.delegateFetchManager.FetchPageTokenTaskFailedWithError(FetchListNextTokenPageTask.this.errorMessage);
	}
   	
	}
}
}
