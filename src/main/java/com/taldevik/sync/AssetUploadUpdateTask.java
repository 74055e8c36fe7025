/*
 * Sends a local script file's text to an existing server script with one PUT to editURLString,
 * then saves the reply's title and type into the document's metadata. start() resets the flags and
 * calls requestUploadUpdate(), which copies the type and document into an InnerAsyncTask and runs
 * it on editURLString. doInBackground sets mSucceeded and errorMessage from the request.
 * onPostExecute turns a failed status into a failure before any parsing, then reports through the
 * notify methods. Unlike the create path, no Slug title header is sent, and the server config is
 * only checked for null, not used for the URL.
 */
package com.taldevik.sync;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUploadUpdateTask extends CXSyncTask {
	
	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;
	/**
	 * Set by start(), by the background request and again by onPostExecute, which has the final
	 * say.
	 */
	boolean mSucceeded = false;
	boolean mInProgress = false;
	
	/**
	 * Target of the PUT; must be set before start(). scriptTitleString is not handed to the task.
	 */
	public String editURLString  = null;
	public String scriptTypeString = null;
	public String scriptTitleString = null;
	public ScriptDocument scriptDocument = null;
	
	/**
	 * Filled in requestUploadUpdate; while null, the HTTP client's default agent is used.
	 */
	String deviceUserAgentString = null;
	
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {
		
		CXAccountManager delegateAccountManager;
		String scriptType;
		ScriptDocument scriptDocument;
		
		protected String doInBackground(String... urls) {
			Thread.currentThread().setName("AssetUploadUpdateTask");
			String result = "";
			for(String inputurlstring: urls) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPut httpPut = null;
				try {
					// HttpPut parses the string as a URI and throws on a malformed or null one;
					// that URL is then skipped with the failure recorded.
					httpPut = new HttpPut(inputurlstring);
				} catch (Exception ex) {
					moan("Exception building the PUt request with URL |" + inputurlstring + "|");
					errorMessage = String.format("Update Failed | %s |", ex.getMessage());
					mSucceeded = false;
					continue;
				}
				// The prefix and script type are joined with no separator.
				String contentTypeString = String.format("%s%s", CXAccountManager.getApplicationCELTXscriptString(), scriptType);
				httpPut.setHeader(CXAccountManager.getUserAgentString(), CXAccountManager.getAndroidUserAgentString());
				httpPut.setHeader(CXAccountManager.getContentTypeString(), contentTypeString);
				
				String httpUserAgentString = deviceUserAgentString;
				if (httpUserAgentString == null)  {
					httpUserAgentString = httpclient.getParams().getParameter("http.useragent").toString();
					
				}
				moan("Found user agent " + httpUserAgentString);				
				// setHeader replaces the agent value set a few lines above with the device or
				// default agent plus the Android agent string.
				httpPut.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", httpUserAgentString, CXAccountManager.getAndroidUserAgentString()));
				
				moan(String.format("%s %s", CXAccountManager.getContentTypeString(), contentTypeString));
				moan("Header:contentTypeString |" + CXAccountManager.getContentTypeString() + "|");
				
				moan("Type of Uploaded item |" + contentTypeString + "|");  
				moan("ScriptType of Uploaded item |" + scriptType + "|");
				
				
				// Adds the stored session cookie; without one the PUT is still sent.
				Cookie cookie = CXAccountManager.getCXCookie();
				if (cookie != null){
					httpclient.getCookieStore().addCookie(cookie);
				} else {
					moan("No Cookie to get()");	
				}
				
				try {
					// The whole file is read as UTF-8 into memory and sent as a UTF-8 body.
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(scriptDocument.getScriptFile()),"utf8"), 8*1024);
					char[] buffer = new char[8*1024];
					int count;
					String scriptstring = "";
					// Read in blocks, not lines, so the text keeps its line breaks.
					while ((count = in.read(buffer)) != -1) {
						scriptstring += new String(buffer, 0, count);
					}
					in.close();
					moan(scriptstring);
					
					StringEntity entity = new StringEntity(scriptstring, "UTF-8");
					httpPut.setEntity(entity);
				
					try {
						HttpResponse response = httpclient.execute(httpPut);
						int status = response.getStatusLine().getStatusCode();
						moan(String.format("Upload Update Web Request Status --> %d <--", status));
						// Only status 200 or 201 sets success here. The body is read either way.
						if (status != 200 && status != 201) {
							errorMessage = String.format("Upload Update Web Request Status --> %d <--", status);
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
						errorMessage = String.format("Update Failed | %s |", e.getMessage());
						mSucceeded = false;
					} 
				
				} catch (UnsupportedEncodingException e1) {
					errorMessage = String.format("Update Failed Content Encoding | %s |", e1.getMessage());
					mSucceeded = false;
				} catch (FileNotFoundException e) {
					// These catches cover opening and reading the local file, so no request is
					// sent for this URL.
					errorMessage = String.format("UPDATE Local Script File Not Found | %s |", e.getMessage());
					mSucceeded = false;
				} catch (IOException e) {
					errorMessage = String.format("UPDATE Error Reading Local Script File | %s |", e.getMessage());
					mSucceeded = false;
				}
			}
			
			// Cleared on the background thread, before onPostExecute runs on the main thread.
			mInProgress = false;
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			String errorText = null;
			// The raw body is handed out before any check, even when the request failed.
			notifyResultReturned(result);
			
			try {
				// A reply with any other status is a failure, whatever its body holds.
				if (!mSucceeded) {
					// The stored message becomes the error text, so a 404 reports "Upload-Create
					// Response Error Upload Update Web Request Status --> 404 <--".
					throw new JSONException(errorMessage);
				}
				JSONObject jobject = new JSONObject(result);
				String bigType = jobject.getString("type");
				String shorttype = simpleTypeForBigType(bigType);
				String title = jobject.getString("title");
				
				String localTypeName = localTypeForSimpleType(shorttype);
				// The server type is replaced with the local type name, so the saved JSON and the
				// title/type save agree.
				jobject.put("type", localTypeName);
				// The title and type are saved first, then the full JSON metadata.
				scriptDocument.saveDownloadedMetadataWithScriptTitleAndScriptType(title, localTypeName);
				scriptDocument.updateMetadataWithJSONWithSave(jobject);
				
				
				// Reached only when parsing and both saves succeed.
				mSucceeded = true;
				errorText = null;
			} catch (JSONException e) {
				mSucceeded = false;
				errorText = "Upload-Create Response Error " + e.getMessage();
			} catch (IOException e) {
				mSucceeded = false;
				errorText = "Save Metadata Error " + e.getMessage();
			}
			
			
			if (mSucceeded)
				notifyCompleted();
			else {
				notifyFailedWithError(errorText);
				
			}
		}
		
		/**
		 * Returns the text after "taldevikType=", so "x;taldevikType=outline" gives "outline". Text
		 * without the marker comes back unchanged. Repeated markers give "screenplay".
		 */
		private String simpleTypeForBigType(String bigType) {
			String shortType = "screenplay";
			// String.split drops trailing empty parts, so "x;taldevikType=" yields one part and
			// "x;" is returned.
			String[] simpleTypes = bigType.split("taldevikType=");
			if (simpleTypes.length == 2) {
				shortType = simpleTypes[1];
			} else if (simpleTypes.length == 1) {
				shortType = simpleTypes[0];
			} 
			return shortType;
		}
	}

	public void requestUploadUpdate() {
		// The fields are copied into the task now, so later changes to the public fields do not
		// alter a running update.
		InnerAsyncTask task = new InnerAsyncTask();
		if (delegateAccountManager == null) moan("got no delegate account manager");
		if (delegateServerConfig == null) moan("got no delegate Server Config");
		if (scriptTypeString == null) moan("got no script type");
		
		task.delegateAccountManager = this.delegateAccountManager;
		task.scriptType = this.scriptTypeString;
		task.scriptDocument = this.scriptDocument;

		
		// Read here on the calling thread; doInBackground later reads the outer field.
		deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
		
		moan("About To Start Upload Task:" + editURLString);
        // From Honeycomb on, the thread-pool executor lets this update run beside other AsyncTasks
        // instead of queuing on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editURLString);
        } else {
        	task.execute(editURLString);
        }
        // Both launch calls return at once, so this runs while the PUT may still be in progress.
        moan("Back from ASYNC launch... To Start Upload Task:" + editURLString);
	}
	
	@Override
	public void start() {
		mInProgress = true;
		// Flags are reset before listeners are told, so a listener sees in-progress and
		// not-yet-succeeded.
		mSucceeded = false;
		
		notifyStarted();
		requestUploadUpdate();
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
