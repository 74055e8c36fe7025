/*
 * Uploads a local script file's text to the server as a new script with one POST, then stores the
 * server's JSON reply as the document's metadata. start() resets the flags and calls
 * requestUploadCreate(), which copies the outer fields into an InnerAsyncTask and runs it with the
 * create URL from the server config. doInBackground sends the request off the main thread and sets
 * mSucceeded and errorMessage. onPostExecute then parses the reply body, saves title and type on
 * the ScriptDocument, and reports through the notify methods. The type, title and document fields
 * must be set before start().
 */
package com.taldevik.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.ScriptDocument;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUploadCreateTask extends CXSyncTask {
	
	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;
	/**
	 * Written by start() and by the background thread, and read through hasSucceeded();
	 * onPostExecute can still clear it after a good status if the reply cannot be parsed or saved.
	 */
	boolean mSucceeded = false;
	/**
	 * True from start() until doInBackground finishes or cancel() is called.
	 */
	boolean mInProgress = false;
	
	/**
	 * The caller must fill these three before start(); the type is appended to the content-type
	 * prefix, and the title is sent encoded in the Slug header.
	 */
	public String scriptTypeString = null;
	public String scriptTitleString = null;
	public ScriptDocument scriptDocument = null;
	
	/**
	 * Filled from the account manager in requestUploadCreate; while null, doInBackground falls
	 * back to the HTTP client's own default agent.
	 */
	String deviceUserAgentString = null;
	
	/**
	 * Uri.encode percent-encodes everything but letters, digits and the characters _-!.~'()*, so
	 * "My Script" becomes "My%20Script".
	 */
	public static String generateSafeTitle(String title){
	   
	    return Uri.encode(title);
	    		
	}
	
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {
		
		CXAccountManager delegateAccountManager;
		String scriptType;
		String scriptTitle;
		ScriptDocument scriptDocument;
		/**
		 * Set when encoding changed the title, so a successful upload also asks listeners for a
		 * rename.
		 */
		boolean needsRenameAfterUpload = false;
		
		protected String doInBackground(String... urls) {
			Thread.currentThread().setName("AssetUploadCreateTask");
			String result = "";
			// requestUploadCreate passes one URL; with more, each reply body would be appended to
			// the same result.
			for(String inputurlstring: urls) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(inputurlstring);
				// The prefix and script type are joined with no separator.
				String contentTypeString = String.format("%s%s", CXAccountManager.getApplicationCELTXscriptString(), scriptType);
				
				String httpUserAgentString = deviceUserAgentString;
				if (httpUserAgentString == null)  {
					// Used only when the account manager gave no device agent string.
					httpUserAgentString = httpclient.getParams().getParameter("http.useragent").toString();
					
				}
				moan("Found user agent HTTP " + httpUserAgentString);				
				// The header joins the device or default agent and the Android agent string with
				// one space.
				httpPost.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", httpUserAgentString, CXAccountManager.getAndroidUserAgentString()));
				httpPost.setHeader(CXAccountManager.getContentTypeString(), contentTypeString);
				
				// generate a safe title
				String safeTitle = generateSafeTitle(scriptTitle);
				moan(String.format("%s %s", CXAccountManager.getSlugString(), safeTitle));
				// For "Act 1" the encoded title is "Act%201", which differs, so the rename flag is
				// set.
				if (!safeTitle.equals(scriptTitle)) {
					moan("Safe Title Different from original title " + scriptTitle);
					needsRenameAfterUpload = true;
				}
				
				httpPost.setHeader(CXAccountManager.getSlugString(), safeTitle);  
				moan("USing safe title -- in SLUG in uploadCreate");
				
				moan(String.format("%s %s", CXAccountManager.getUserAgentString(), CXAccountManager.getAndroidUserAgentString()));
				moan(String.format("%s %s", CXAccountManager.getContentTypeString(), contentTypeString));
				
				// Adds the stored session cookie so the POST carries the current session; without
				// one the request is still sent.
				Cookie cookie = CXAccountManager.getCXCookie();
				if (cookie != null){
					httpclient.getCookieStore().addCookie(cookie);
				} else {
					moan("Null session request get()");	
				}
				
				try {
					// The whole file is read as UTF-8 into memory, then sent as a UTF-8 body.
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(scriptDocument.getScriptFile()),"utf8"), 8*1024);
					char[] buffer = new char[8*1024];
					int count;
					String scriptstring = "";
					// Read in blocks, not lines, so the text keeps its line breaks.
					while ((count = in.read(buffer)) != -1) {
						scriptstring += new String(buffer, 0, count);
					}
					in.close();
					
					
					StringEntity entity = new StringEntity(scriptstring, "UTF-8");
					httpPost.setEntity(entity);
					moan("Create: Going to send up POST with BODY");
					moan(scriptstring);
				
					try {
						HttpResponse response = httpclient.execute(httpPost);
						int status = response.getStatusLine().getStatusCode();
						moan(String.format("Upload Create Web Request Status --> %d <--", status));
						
						
						// Only 201 counts as success here; the body is still read either way so
						// onPostExecute receives it.
						if (status != 201) {
							errorMessage = String.format("Upload Create Web Request Status --> %d <--", status);
							mSucceeded = false;
						} else {
							mSucceeded = true;
						}
						
						// Check the response
						
						final InputStream input = response.getEntity().getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(input));
						String line = "";
						while ((line = reader.readLine()) != null) {
							result += line;
						}
						
					} catch (Exception e) {
						// A failure while sending or reading the reply keeps whatever part of the
						// body was already appended.
						errorMessage = String.format("Upload Create Failed | %s |", e.getMessage());
						mSucceeded = false;
					} 
				
				} catch (UnsupportedEncodingException e1) {
					errorMessage = String.format("Create Failed Content Encoding | %s |", e1.getMessage());
					mSucceeded = false;
				} catch (FileNotFoundException e) {
					// These catches cover opening and reading the local file, so no request is
					// sent for this URL.
					errorMessage = String.format("CREATE Local Script File Not Found | %s |", e.getMessage());
					mSucceeded = false;
				} catch (IOException e) {
					errorMessage = String.format("CREATE Error Reading Local Script File | %s |", e.getMessage());
					mSucceeded = false;
				}
			}
			
			// Cleared on the background thread, before onPostExecute runs on the main thread.
			mInProgress = false;
			return result;
		}

		/**
		 * Takes the part after "taldevikType=". "x;taldevikType=outline" gives "outline". A string
		 * without the marker is returned whole. With the marker more than once, the result falls
		 * back to "screenplay". An empty string gives "".
		 */
		private String simpleTypeForBigType(String bigType) {
			String shortType = "screenplay";
			// String.split drops trailing empty parts, so "x;taldevikType=" yields one part and
			// the method returns "x;".
			String[] simpleTypes = bigType.split("taldevikType=");
			if (simpleTypes.length == 2) {
				shortType = simpleTypes[1];
			} else if (simpleTypes.length == 1) {
				shortType = simpleTypes[0];
			} 
			return shortType;
		}
		
		@Override
		protected void onPostExecute(String result) {
			String errorText = null;
			// The raw body is handed out before parsing, even when the request failed.
			notifyResultReturned(result);
			
			try {
				// An empty or non-JSON body throws JSONException here, which marks the upload
				// failed.
				JSONObject jobject = new JSONObject(result);
				String bigType = jobject.getString("type");
				String shorttype = simpleTypeForBigType(bigType); 
				String title = jobject.getString("title");
				
				String localTypeName = localTypeForSimpleType(shorttype);
				// The server type is replaced with the local type name before the JSON is stored.
				jobject.put("type", localTypeName);
				scriptDocument.updateMetadataWithJSONWithSave(jobject);
				scriptDocument.saveDownloadedMetadataWithScriptTitleAndScriptType(title, localTypeName);	
				
				scriptDocument.updateMetadataWithJSONWithSave(jobject);
				
			} catch (JSONException e) {
				mSucceeded = false;
				errorText = "Upload-Create Response Error " + e.getMessage();
			} catch (IOException e) {
				mSucceeded = false;
				errorText = "Save Metadata Error " + e.getMessage();
			}
			

			// A parse or save error has already cleared mSucceeded; otherwise the status check
			// from doInBackground decides. Any rename request is sent before notifyCompleted.
			if (mSucceeded) {
				if (needsRenameAfterUpload == true) {
					notifyNeedsRenameAfterUpload();
				}
				notifyCompleted();
			} else {
				notifyFailedWithError(errorText);
			}
		}
	}

	public void requestUploadCreate() {
		// The fields are copied into the task now, so changing the public fields later does not
		// alter a running upload.
		InnerAsyncTask task = new InnerAsyncTask();
		if (delegateAccountManager == null) moan("got no delegate account manager");
		if (delegateServerConfig == null) moan("got no delegate Server Config");
		if (scriptTypeString == null) moan("got no script type");
		
		task.delegateAccountManager = this.delegateAccountManager;
		task.scriptType = this.scriptTypeString;
		task.scriptTitle = this.scriptTitleString;
		task.scriptDocument = this.scriptDocument;


		// Read here on the calling thread; doInBackground later reads the outer field.
		deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
		
		URL scriptCreateURL = delegateServerConfig.GetServerScriptCreatePath();
		String urlString = null;
		try {
			// The URL becomes a string by way of URI; if the conversion throws, urlString stays
			// null.
			URI scriptCreateURI = scriptCreateURL.toURI();
			urlString = scriptCreateURI.toString();
		} catch (URISyntaxException e) {
			moan("Exception Thrown trying get URI");
		}
		
        // From Honeycomb on, the thread-pool executor lets this upload run beside other AsyncTasks
        // instead of queuing behind them on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
        } else {
        	task.execute(urlString);
        }

	}
	
	@Override
	public void start() {
		// Flags are reset before listeners are told, so a listener sees in-progress and
		// not-yet-succeeded.
		mInProgress = true;
		mSucceeded = false;
		
		notifyStarted();
		requestUploadCreate();
	}

	@Override
	public void cancel() {
		mInProgress = false;
		// This may cause problems as the task continues to run in the background
		// TODO: figure out a way to stop the background process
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
	
}
