/*
 * Downloads a script's text over HTTP GET on a background AsyncTask and hands it, with its Etag,
 * to a callback. The caller sets delegateAccountManager, delegateScriptDownloadInterface,
 * fetchScriptPk and fetchURLString, then calls start(). start() resets the flags and calls
 * requestDownload(), which fills in the default server config and the device user agent and then
 * launches the inner task. The background step builds the request from account-manager headers and
 * the session cookie, and onPostExecute picks the success or failure callback from mSucceeded and
 * the returned text. mSucceeded, mInProgress and errorMessage are written on the background thread
 * and read through the outer methods.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ScriptDownloadTask extends CXSyncTask {
	public CXAccountManager delegateAccountManager;
	public CXScriptDownloadInterface delegateScriptDownloadInterface;
	CXServerConfig delegateServerConfig;
	public int fetchScriptPk;
	boolean mSucceeded = false;
	boolean mInProgress = false;
	
	public String fetchURLString = null;
	String deviceUserAgentString = null;

	public void requestDownload() {
		InnerAsyncTask iat = new InnerAsyncTask();
		
		if (delegateAccountManager == null) {
			moan("got no delegate account manager");
		}

		if (delegateServerConfig == null) {
			delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
		}
		
		deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
		
		moan("Download requesting " + fetchURLString);
		
		// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
		// executor is named to let downloads run side by side; older versions fall back to
		// execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			iat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{fetchURLString});
		} else {
			iat.execute(new String[]{fetchURLString});
		}
	}

	public void start() {
		mInProgress = true;
		mSucceeded = false;
		this.requestDownload();
	}  

	public void cancel() {
		mInProgress = false;
	}

	public boolean hasSucceeded() {
		return mSucceeded;
	}

	public boolean inProgress() {
		return mInProgress;
	}

	private class InnerAsyncTask extends AsyncTask<String, Void, String[]> {
		/**
		 * Takes the text after "taldevikType=". For example, "x;taldevikType=novel" gives "novel". Text
		 * without the marker comes back whole, and text with two markers gives "screenplay".
		 */
		private String simpleTypeForBigType(String targetType) {
			moan("Splitting type " + targetType);
			String taldevikType = "screenplay";
			String[] componentArray = targetType.split("taldevikType=");
			if (componentArray.length == 2) {
				taldevikType = componentArray[1];
			} else if (componentArray.length == 1) {
				taldevikType = componentArray[0];
			}

			moan("Returning type " + taldevikType);
			return taldevikType;
		}

		protected String[] doInBackground(String... params) {
			Thread.currentThread().setName("AssetDownloadTask");
			StringBuilder builder = null;
			String scriptETagString = null;
			String userAgent;
			
			for (String urlStr : params) {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet getRequest = new HttpGet(urlStr);
	                // The device user agent cached by requestDownload() is preferred; when it is
	                // null, the HTTP client's default USER_AGENT parameter is read instead.
	                userAgent = deviceUserAgentString;
	                if(userAgent == null){
	                        userAgent = httpClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();
	                }
	                moan("Found user agent " + userAgent);
	                // The header name comes from the account manager, and the value joins the
	                // agent and the Android agent with one space, so "A" and "B" give "A B".
	                getRequest.setHeader(delegateAccountManager.getUserAgentString(),
	                                                 String.format("%s %s",
	                                                               userAgent,
	                                                       delegateAccountManager.getAndroidUserAgentString()));
					getRequest.setHeader(delegateAccountManager.getCXDataVersionKeyString(), delegateAccountManager.getCXDataVersionValueString());
					
					// Get the current session cookie with session id and add it to request
					Cookie cookie = delegateAccountManager.getCXCookie();
					if (cookie != null) {
						httpClient.getCookieStore().addCookie(cookie);
					} else {
						moan("Null session request get()");
					}		    

					// Set timeout attributes for client
					HttpParams httpParams = new BasicHttpParams();
					// 3000 ms to connect and 5000 ms per socket read; setParams below replaces the
					// client's defaults, which is why the user agent fallback was read before it.
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 5000);
					httpClient.setParams(httpParams);
					HttpResponse response = httpClient.execute(getRequest);

					int webRequestStatus = response.getStatusLine().getStatusCode();
					moan(String.format("Download Web Request Status %s %d %s","-->",webRequestStatus,"<--"));

					switch (webRequestStatus) {
					case 200:
						moan(String.format("Download successful status 200"));
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

						builder = new StringBuilder();
						char[] buffer = new char[8*1024];
						int count;
						// Read in blocks, not lines, so the text keeps its line breaks.
						while ((count = reader.read(buffer)) != -1) {
							builder.append(buffer, 0, count);
						}
						// The text and Etag go back together, and returning here ends the loop at
						// the first URL that answers 200.
						Header contentEtag = response.getFirstHeader("Etag");
						scriptETagString = contentEtag.getValue();

						mSucceeded = true;
						return new String[]{builder.toString(),scriptETagString};
					// Any other status stores errorMessage and lets the loop go on to the next
					// URL, if there is one.
					default:
						mSucceeded = false;
						errorMessage = String.format("Download Web Request Status %s %d %s","-->",webRequestStatus,"<--");
						break;
					}
				} catch (Exception e) {
					moan("Download Failed *** bail");
					mSucceeded = false;
					errorMessage = String.format("Download Failed | %s |",e.getMessage());
				}
			}

			// Reached only when no URL answered 200; the null text in slot 0 makes onPostExecute
			// report failure.
			mInProgress = false;
			return new String[]{null,null};

		}

		protected void onPostExecute(String[] result) {
			// Runs on the main thread; success needs both the flag and non-null text, and slot 1
			// carries the Etag to the callback.
			if(mSucceeded && (result[0] != null)){
				delegateScriptDownloadInterface.CXScriptDownloadSuccess(fetchScriptPk, result[0] , result[1]);			
			} else {
				delegateScriptDownloadInterface.CXScriptDownloadFailed();
			}
		}
	}
}
