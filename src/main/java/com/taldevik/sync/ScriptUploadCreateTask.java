/*
 * Creates a new script on the server by POSTing its text, then stores the server's reply in the
 * local script metadata. The constructor fixes the account manager, callback and script model, and
 * caches the device user agent. start() resets the flags, notifies listeners, and calls
 * requestUploadCreate(), which resolves the create URL from the server config (the default when
 * unset) and launches the inner task. In the background the POST carries a content type built from
 * the application prefix and script type, a URL-encoded title as the slug header, the session
 * cookie and a UTF-8 body. A 201 reply marks success, after which the JSON body updates the model
 * and the database. onPostExecute then reports success or failure with the same model.
 */
package com.taldevik.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptUploadCreateTask extends CXSyncTask {
	boolean mSucceeded = false;
	boolean mInProgress = false;
	private final ScriptModel mScriptModel;
	private final CXAccountManager delegateAccountManager;
	private final CXScriptUploadCreateInterface delegateUploadCreateInterface;
	private CXServerConfig delegateServerConfig;
	private final String deviceUserAgentString;
	

	/**
	 * The device user agent is read here, once, so accountManager must be non-null when the task
	 * is built.
	 */
	public ScriptUploadCreateTask(CXAccountManager accountManager, CXScriptUploadCreateInterface uploadCreateInterface, ScriptModel scriptModel) {
		super();
		mScriptModel = scriptModel;
		delegateAccountManager = accountManager;
		delegateUploadCreateInterface = uploadCreateInterface;
		deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
	}

	public void requestUploadCreate() {
		InnerAsyncTask iat = new InnerAsyncTask();
		
		if (delegateServerConfig == null) {
			delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
		}
		
		// The URL is turned into a string via toURI(); on URISyntaxException the task only logs,
		// and fetchURLString stays null.
		URL createURL = delegateServerConfig.GetServerScriptCreatePath();
		String fetchURLString = null;
		
		try {
			fetchURLString = createURL.toURI().toString();
		} catch (URISyntaxException e) {
			moan("Exception Thrown trying get URI");
		}

		// From Honeycomb on, plain execute() is serial, so the thread pool executor is named;
		// older versions use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{fetchURLString});
		} else {
			iat.execute(new String[]{fetchURLString});
		}
	}
	
	public void start() {
		mInProgress = true;
		mSucceeded = false;

		// Listeners hear of the start before the request is launched, and so before any callback.
		notifyStarted();

		this.requestUploadCreate();
	}
	
	public void cancel() {
		mInProgress = false;
		notifyCancelled();
	}

	public boolean hasSucceeded() {
		return mSucceeded;
	}

	public boolean inProgress() {
		return mInProgress;
	}
	
	private class InnerAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Percent-encodes the title for use in a header, so "My Script" becomes "My%20Script".
		 */
		public String generateSafeTitle(String targetString) {
			return Uri.encode(targetString);
		}

		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setName("ScriptUploadCreateTask");

			int webRequestStatus;
			String strResult = "";

			// With no URL nothing is sent, and mSucceeded keeps the false set by start(), so
			// failure is reported.
			if ((params != null) && (params.length > 0)) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Set timeout attributes for client
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);

				HttpPost postRequest = new HttpPost(params[0]);
				// The content type is the application prefix followed directly by the server
				// script type, with no separator between them.
				String contentTypeString = String.format("%s%s", CXAccountManager.getApplicationCELTXscriptString(), mScriptModel.getServerScriptType());

				String userAgent = deviceUserAgentString;
	            if(userAgent == null){
	                    userAgent = httpClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();
	            }
				// setParams replaces the client's params, so the default agent is read before it.
				httpClient.setParams(httpParams);
	            moan("Found user agent HTTP " + userAgent);
	            postRequest.setHeader(CXAccountManager.getUserAgentString(),String.format("%s %s",
	                                                                   userAgent,
	                                                                   CXAccountManager.getAndroidUserAgentString()));
				//Ensure script type is correct here...
				postRequest.setHeader(CXAccountManager.getContentTypeString(), contentTypeString);
				String titleString = generateSafeTitle(mScriptModel.getTitle());
				moan(String.format("%s %s", CXAccountManager.getSlugString(), titleString));

				// A difference means the title held characters that Uri.encode changed; it is only
				// logged.
				if (!titleString.equals(mScriptModel.getTitle())) {
					moan("Safe Title Different from original title " + mScriptModel.getTitle());
				}

				postRequest.setHeader(CXAccountManager.getSlugString(), titleString);
				Cookie cookie = CXAccountManager.getCXCookie();
				if (cookie != null) {
					httpClient.getCookieStore().addCookie(cookie);
				} else {
					moan("Null session request get()");
				}
				
				try {
					// The body is the script text in UTF-8; an UnsupportedEncodingException from
					// this line lands in the outer catch.
					postRequest.setEntity(new StringEntity(mScriptModel.getScriptText(),"UTF-8"));
					
					try {
						HttpResponse response = httpClient.execute(postRequest);
						webRequestStatus = response.getStatusLine().getStatusCode();
						moan(String.format("Upload Create Web Request Status %s %d %s", "-->", webRequestStatus, "<--"));
						// Only 201 counts as created; any other status stores errorMessage, yet
						// the body is still read below.
						switch (webRequestStatus) {
							case 201: //the script was created on the server
								mSucceeded = true;
								break;
							default:
								errorMessage = String.format("Upload Create Web Request Status %s %d %s", "-->", webRequestStatus, "<--");
								mSucceeded = false;
						}

						// readLine drops the line breaks, so strResult holds the reply joined into
						// one line, which JSON parsing does not need.
						InputStream in = response.getEntity().getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));

						String line = "";
						while ((line = reader.readLine()) != null) {
							strResult += line;
						}
					} catch (Exception e) {
						errorMessage = String.format("Upload Create Failed | %s |",e.getMessage());
						mSucceeded = false;
					}
				} catch (UnsupportedEncodingException e) {
					errorMessage = String.format("Create Failed Content Encoding | %s |",e.getMessage());
					mSucceeded = false;
				}
			}

			// The reply is parsed only after a 201; a JSONException is just printed and leaves
			// mSucceeded true, so the success callback still runs.
			if (mSucceeded) {
				JSONObject result;

				try {
					result = new JSONObject(strResult);
					mScriptModel.updateFromJSONResult(result);
					
					//store the updated script metadata locally
					UserStorageManager.getInstance().openDatabase();
					UserStorageManager.getInstance().updateScriptMeta(mScriptModel);
					UserStorageManager.getInstance().closeDatabase();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The in-progress flag is cleared on the background thread, before onPostExecute runs
			// on the main thread.
			mInProgress = false;
			return null;
		}

		protected void onPostExecute(Void result) {
			// Both callbacks receive the same model, which after a success holds the fields from
			// the server's reply.
			if (mSucceeded) {
				delegateUploadCreateInterface.CXScriptUploadCreateSuccess(mScriptModel);			
			} else {
				delegateUploadCreateInterface.CXScriptUploadCreateFailed(mScriptModel);
			}
		}
	}
}
