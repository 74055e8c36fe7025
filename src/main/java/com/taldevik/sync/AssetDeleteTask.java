/*
 * Sends an HTTP DELETE to the URL in editURLString and reports the outcome through the CXSyncTask
 * notify callbacks. start() marks the task as running, calls notifyStarted and then requestDelete.
 * requestDelete copies the device user agent from the account manager and launches an inner
 * AsyncTask. The background step sends the request with a user-agent header and the session cookie
 * and collects the response body as text. onPostExecute, on the UI thread, parses that text as
 * JSON and counts a "status" of "1" as success. mInProgress and mSucceeded are shared by the outer
 * task and the inner thread and are read through inProgress() and hasSucceeded().
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Task which attempts a delete of a remote doc.
 */
public class AssetDeleteTask extends CXSyncTask {

	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;

	/**
	 * Cleared by start() and by a failed request, and set true only when the parsed reply has
	 * status "1"; hasSucceeded() returns it.
	 */
	boolean mSucceeded=false;   
    
	 boolean mInProgress = false;
	    
	 /**
	  * Must be set before start(), because requestDelete passes it as the single URL the
	  * background task loops over.
	  */
	 public String editURLString = null;
	
	
	public void requestDelete() {
		
		moan("About To Request Delete with " + editURLString);
		
		InnerAsyncTask	delete_task = new InnerAsyncTask();
		
		if (delegateAccountManager == null)
			moan("got no delegate account manager");
		
		if (delegateServerConfig == null)
			moan("got no delegate Server Config");

		delete_task.delegateAccountManager = delegateAccountManager;
					

		// Backgrounded task models async networking 
		// have to explictly tell the system to parrallelize on HoneyCom & up
		this.deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			delete_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editURLString);
		else 
			delete_task.execute(editURLString);
			
	}

	/**
	 * Read on the background thread; while it is null the HTTP client's default user agent is sent
	 * instead.
	 */
	String deviceUserAgentString = null;
	
	
	/*
	 * Background thread to perform network requests.
	 */
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {	
	
		CXAccountManager  delegateAccountManager;
		
		@Override
		protected String doInBackground(String... urls) {

			// The body of every URL is appended to this one string, so with no URLs or a failed
			// request it can stay empty; an empty string does not parse as JSON in onPostExecute.
			String json_string = "";

			for (String url : urls) {

				DefaultHttpClient client = new DefaultHttpClient();
				
				HttpDelete delete = new HttpDelete(url);
						
				String userAgentString = deviceUserAgentString;
				
				if (userAgentString == null  )
					userAgentString = client.getParams().getParameter("http.useragent").toString();
				
				moan("Found user agent " + userAgentString);
				
				// The header value joins the chosen agent and the Android agent with one space, so
				// agents "A" and "B" give "A B".
				delete.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", userAgentString, CXAccountManager.getAndroidUserAgentString()));
				
				// Each request uses a fresh client, so the shared session cookie has to be added
				// to its cookie store every time; without it the request goes out with no session.
				Cookie cxCookie = CXAccountManager.getCXCookie();
				if (null != cxCookie)
					client.getCookieStore().addCookie(cxCookie);					
				else
					moan("Null session request get()");

				HttpResponse response;
				int response_code;

				InputStream is;

				try {
					response = client.execute(delete);

					// The status code is only logged here; success is decided later from the
					// body's "status" field.
					response_code = response.getStatusLine().getStatusCode();

					moan(String.format("Delete Web Request Status --> %d <--", response_code));
					
					is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					
					String line = null;
					while ((line = reader.readLine()) != null)
						json_string += line;

					
				} catch (Exception e) {
					moan(String.format("Exception handler in DELETE task"));
					// A failure keeps whatever text was read so far, and onPostExecute still
					// decides the result from that text.
					mSucceeded = false;
					errorMessage = String.format("Delete Failed | %s |", e.getMessage());
				}

			}

			// Cleared on the background thread before onPostExecute runs, so inProgress() can
			// already return false before the completion callback fires.
			mInProgress = false;
			
			return json_string;

		}

		@Override
		protected void onPostExecute(String result) {

			JSONObject object;
			
			// Listeners receive the raw body before parsing, even when it turns out not to be
			// JSON.
			notifyResultReturned(result); // JSON result

			try {

				object = new JSONObject(result);
				
				String json = object.toString();

				moan(json);

				String statusString = object.getString("status");

				if (   statusString.equals("1")   )
					mSucceeded = true;
				else
					errorMessage = "Error Response from Delete Request";

				moan(String.format("delete status = %s %b", statusString, mSucceeded));
				
				if (mSucceeded)
					notifyCompleted();
				else
					notifyFailedWithError(errorMessage);

				
			} catch (JSONException e) {	
				// Reached for an empty body, for non-JSON text and for a reply without a "status"
				// key.
				notifyFailedWithError("Delete Failed - Unrecognized Response");
				
				return;
			}

		
		}

	}

	@Override
	public void start() {
		mInProgress = true;
		mSucceeded = false;
		
		notifyStarted(); // meaningless, but consistent with other sync tasks
		
		requestDelete(); // starts background async task and returns 
		
	}

	/**
	 * Only clears the flag and notifies listeners; a request that is already running is not
	 * stopped, and it can still call notifyCompleted or notifyFailedWithError later.
	 */
	@Override
	public void cancel() {
		mInProgress = false;
		notifyCancelled();
		
	}

	@Override
	public boolean hasSucceeded() {
		return mSucceeded;
	}

	@Override
	public boolean inProgress() {
		return mInProgress;
	}

	
	// end of class
}
