/*
 * Deletes one script from the server by sending an HTTP DELETE to the URL returned by the
 * ScriptModel's getEdit, then tells a CXScriptDeleteInterface whether it worked. start resets the
 * flags and calls requestDelete, which reads the device user agent and runs InnerAsyncTask. Its
 * doInBackground sends the request with the session cookie and returns the reply body.
 * onPostExecute counts the delete as done only when that body is JSON whose status field is "1",
 * giving the delegate the script's primary key on success and an error message otherwise.
 */
package com.taldevik.task;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CXSyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptDeleteTask  extends CXSyncTask {
	/**
	 * Filled with DEFAULT_CONFIG in requestDelete if still null.
	 */
	private CXServerConfig delegateServerConfig;
	/**
	 * Reset by start and set true only in onPostExecute, so it stays false while doInBackground
	 * runs.
	 */
	boolean mSucceeded  = false;
	/**
	 * Cleared at the end of doInBackground, before onPostExecute judges the reply, so hasSucceeded
	 * can still be false just after inProgress turns false.
	 */
	boolean mInProgress = false;
	private String deviceUserAgentString = null;

	private CXAccountManager delegateAccountManager;

	private CXScriptDeleteInterface delegateDeleteInterface;
	/**
	 * Supplies both the DELETE URL, through getEdit, and the key reported on success.
	 */
	private ScriptModel mScriptModel;


	public ScriptDeleteTask( CXAccountManager delegateAccountManager,
							 CXScriptDeleteInterface delegateDeleteInterface, ScriptModel  script){

		this.delegateAccountManager  = delegateAccountManager;
		this.delegateDeleteInterface = delegateDeleteInterface;
		mScriptModel = script;
	}



	// This method deletes a single file with our identifier from the Taldevik server.
	public void requestDelete() {

		// Inner Async Task
		InnerAsyncTask aTask = new InnerAsyncTask();

		if ( delegateAccountManager == null )
			moan("got no delegate account manager");


		if ( delegateServerConfig == null )
			delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;

		aTask.delegateAccountManager = delegateAccountManager;

		// Read here before the task starts; doInBackground then uses it on the background thread.
		deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();

		// From Honeycomb on, the thread pool executor keeps the delete from waiting behind other
		// tasks on the serial executor.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mScriptModel.getEdit());
		else
			aTask.execute(mScriptModel.getEdit());
	}

	//*********
	// Inner Class containing the real DELETE request work.
	//*********
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {

		CXAccountManager delegateAccountManager;

		@Override
		protected String doInBackground(String... urls) {


			String jsonResultString = "";

			// Here we have a string per url, quite possibly only one
			for (String url : urls) {
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 5000);

				HttpDelete httpDelete = new HttpDelete(url);

				// Use the device user agent if known, otherwise the HTTP client's default one.
				String userAgentString = deviceUserAgentString;
				if (userAgentString == null)
					userAgentString = defaultHttpClient.getParams().getParameter("http.useragent").toString();
				// setParams replaces the client's params, so the default agent is read before it.
				defaultHttpClient.setParams(params);

				moan("Found user agent " + userAgentString);
				// The header value joins the device or default agent and the Android agent with a
				// space; agents A and B give "A B".
				httpDelete.setHeader(CXAccountManager.getUserAgentString(),
						String.format("%s %s", userAgentString, CXAccountManager.getAndroidUserAgentString()));

				Cookie sessionCookie = CXAccountManager.getCXCookie();

				if (sessionCookie != null) {
					defaultHttpClient.getCookieStore().addCookie(sessionCookie);
				} else {
					// Without a cookie the DELETE is still sent, just without a session cookie.
					moan("Null session request get()");
				}

				try {

					HttpResponse httpResponse = defaultHttpClient.execute(httpDelete);
					// TASK ORGANIZATION : Handle post success/failure in onPostExecute
					int webRequestStatusCode = httpResponse.getStatusLine().getStatusCode();
					// The status code is only logged; success is judged from the body's status
					// field in onPostExecute.
					moan(String.format("Delete Web Request Status --> %d <--", webRequestStatusCode));

					InputStream inputStream = httpResponse.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));

					String stringLine;
					while ((stringLine = bufferedReader.readLine()) != null) {
						jsonResultString += stringLine;
					}
				} catch (Exception e) {
					// something went wrong on the phone, log it.
					moan("Exception handler in DELETE task");
					mSucceeded = false;
					// This message reaches the delegate only if the body read so far still parses
					// as JSON without status "1"; an empty body takes the JSONException path
					// instead.
					errorMessage = String.format("Delete Failed | %s |", e.getMessage());
				}
			}

			mInProgress = false;
			return jsonResultString;
		}

		// Reports the server's status ("1" on success) to the delegate.
		@Override
		protected void onPostExecute(String results) {
			// There should be a json string in the result -- otherwise not good.

			JSONObject tempResponseObject = null;
			try {
				// An empty body, a non-JSON reply and a JSON reply without status all end in the
				// catch with the generic message.
				tempResponseObject = new JSONObject(results);
				String deleteResponse = tempResponseObject.toString();
				moan(deleteResponse);
				//test for success of delete
				String success = tempResponseObject.getString("status");
				// Only the exact string "1" counts; any other status keeps mSucceeded false, as
				// start left it.
				if (success.equals("1")) {
					mSucceeded = true;
				}
				else
					errorMessage = "Error Response from Delete Request";

				moan(String.format("delete status = %s %b", success,
						mSucceeded));

				if ( mSucceeded )
					delegateDeleteInterface.CXScriptDeleteSuccess(mScriptModel.getPrimaryKey());
				else
					delegateDeleteInterface.CXScriptDeleteFailed(errorMessage);
			}
			catch (JSONException err) {
				delegateDeleteInterface.CXScriptDeleteFailed("Delete Failed - Unrecognized Response");
			}
		}
	}    //InnerAsyncTask


	//********************************************************************
	// CXSyncTask implementation
	//*********
	@Override
	public void start() {
		mInProgress = true;
		// Reset so a restarted task doesn't report an earlier success.
		mSucceeded = false;
		requestDelete();
	}


	@Override
	public void cancel() {
		// Only clears the flag; a DELETE already sent still completes and calls the delegate.
		mInProgress = false;
	}


	@Override
	public boolean hasSucceeded() {
		return mSucceeded;
	}


	@Override
	public boolean inProgress() {
		return mInProgress;
	}

}
