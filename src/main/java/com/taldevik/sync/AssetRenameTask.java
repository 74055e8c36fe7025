/*
 * Renames a remote script by sending an HTTP PUT whose JSON body carries the new title, then
 * stores the server's reply as the local document's metadata. start() resets the flags and calls
 * requestRename, which hands newName to an inner AsyncTask and runs it with editURLString. The
 * background step keeps the reply body only for a 200 status. onPostExecute parses that body, maps
 * its "type" to a local type name, and saves the title, the type and the full JSON into
 * scriptDocument. Success is decided there, so mSucceeded becomes true only after both save calls
 * return.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.ScriptDocument;

import java.io.BufferedReader;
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

/*
 * Task which attempts a rename of a remote doc.
 * Models async networking 
 */
public class AssetRenameTask extends CXSyncTask {

	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;

	boolean mSucceeded=false;   
    
	 boolean mInProgress = false;
	    
	 
	 /**
	  * editURLString, newName and scriptDocument must be set before start(); scriptDocument is
	  * used only in onPostExecute, on the UI thread.
	  */
	 public String editURLString = null;
	 public String newName = null;
	 ScriptDocument scriptDocument = null;
	 
	 
	/*
	 *  Backgrounded task models  networking 
	 */
	public void requestRename() {
		
		InnerAsyncTask	rename_task = new InnerAsyncTask();
		
		// newName is copied into the inner task at launch, so a later change on the outer task
		// does not alter the body that is sent.
		rename_task.newName = newName;
		
		if (delegateAccountManager == null)
			moan("got no delegate account manager");
		
		if (delegateServerConfig == null)
			moan("got no delegate Server Config");

		rename_task.delegateAccountManager = delegateAccountManager;
					

		// Backgrounded task models async networking 
		// have to explictly tell the system to parrallelize on HoneyCom & up
		this.deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();

		moan(String.format("rename task about to fire with name |%s| and url |%s|", newName, editURLString));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			rename_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editURLString);
		else 
			rename_task.execute(editURLString);
	
	}
	
	String deviceUserAgentString = null;
	
	
	/*
	 * Background thread to perform network requests.
	 */
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {	
	
		CXAccountManager  delegateAccountManager;
		String newName;
		
		@Override
		protected String doInBackground(String... urls) {

			Thread.currentThread().setName("AssetRenameTask");
			
			
			// Stays empty unless a 200 reply is read; onPostExecute then cannot parse the empty
			// text and reports a response error built from the JSON exception.
			String json_string = "";

			for (String url : urls) {

				DefaultHttpClient client = new DefaultHttpClient();
				
				HttpPut put = new HttpPut(url);
						
				
				// The body is a one-key object: a newName of "Act Two" gives {"title":"Act Two"},
				// and a null newName leaves it as {}.
				JSONObject putJSON = new JSONObject();
				try	{ 	putJSON.put("title", newName);
				} catch (JSONException e) {
					moan(e.getMessage()	);
				}
				String userAgentString = deviceUserAgentString;
				
				if (userAgentString == null  )
					userAgentString = client.getParams().getParameter("http.useragent").toString();
				
				moan("Found user agent " + userAgentString);
				
				put.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", userAgentString, CXAccountManager.getAndroidUserAgentString()));
				// The request header names a taldevik-specific JSON type, while the entity below
				// is tagged separately with getApplicationJSONString.
				put.setHeader(CXAccountManager.getContentTypeString(),"application/x-taldevik-doc+json");
				
				//	then set the JSON body
				moan("SEnding JSON body for rename " + putJSON.toString());
				StringEntity body = null;
				// UTF-8 encoding keeps non-ASCII titles intact in the body.
				try { body = new StringEntity(putJSON.toString(), "UTF-8"); }
					catch (UnsupportedEncodingException e1) 
					{ 	
						mSucceeded = false;
						errorMessage = "Error Encoding Data Body";
					}
					body.setContentType( CXAccountManager.getApplicationJSONString());
					put.setEntity(body);
				
				
				Cookie cxCookie = CXAccountManager.getCXCookie();
				if (null != cxCookie)
					client.getCookieStore().addCookie(cxCookie);					
				else
					moan("Null session request get()");

				HttpResponse response;
				int response_code;

				InputStream is;

				try {
					response = client.execute(put);

					response_code = response.getStatusLine().getStatusCode();

					moan(String.format("Rename Web Request Status --> %d <--", response_code));
					
					if (response_code == 200 ) {
						is = response.getEntity().getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						
						String line = null;
						while ((line = reader.readLine()) != null)
							json_string += line;

					} else {
						mSucceeded = false;
						errorMessage = String.format("Rename Web Request Status --> %d <--", response_code);
					}
				} catch (Exception e) {
					mSucceeded = false;
					errorMessage = String.format("Rename Failed | %s |", e.getMessage());
				}

			}

			mInProgress = false;
			return json_string;
		}

		
		
		/*   handle any prefix    */
		private String simpleTypeForBigType(String type_string)
		{
		  // Returns the text after "taldevikType="; with no marker the whole string is returned, and
		  // three or more parts fall back to "screenplay".
		  String returnType = "screenplay";
		   
		  // "taldevikType=screenplay" splits into "" and "screenplay" and gives "screenplay".
		  // Because split drops trailing empty parts, "x;taldevikType=" gives only "x;".
		  String[] type_string_parts  =  type_string.split("taldevikType=");   // simple_type handle any prefix
		
		  
		  if (type_string_parts.length == 2) 
			  returnType = type_string_parts[1]; 
		  else if (type_string_parts.length == 1) 
			  returnType = type_string_parts[0]; 
			
		
		  return returnType;
		}
		
		
		@Override
		protected void onPostExecute(String result) {

			String error_message = null;
			
			// Listeners receive the raw reply before parsing, including the empty string sent
			// after a non-200 status.
			notifyResultReturned(result); // JSON result

			try {
				
				JSONObject object = new JSONObject(result);
				
				// get info from remote doc - set metadata from response
				String simpleTypeString =  simpleTypeForBigType(object.getString("type")); 
				// The reply must carry both "type" and "title"; if either key is missing,
				// getString throws JSONException and the rename is reported as failed.
				String simpleTitleString = object.getString("title");
				String simpleApplicationTypeName = localTypeForSimpleType(simpleTypeString);
				// The local type name replaces "type" in the reply before the whole object is
				// saved, so the stored metadata uses local type naming.
				object.put("type", simpleApplicationTypeName);
				
				
				scriptDocument.saveDownloadedMetadataWithScriptTitleAndScriptType(simpleTitleString, simpleApplicationTypeName);
				scriptDocument.updateMetadataWithJSONWithSave(object);
				
				// Reached only after both save calls return, so mSucceeded is never true if either
				// of them throws.
				mSucceeded = true;
				
			} catch (JSONException e) {
				mSucceeded = false;
				error_message = "Rename Remote Response Error " + e.getMessage();
				
			} catch (IOException e) {
				mSucceeded = false;
				error_message = "Save Metadata Error " +  e.getMessage();
						
			}
			
			if (mSucceeded)
				notifyCompleted();
			else
				notifyFailedWithError(error_message);

		
		}

	}

	@Override
	public void start() {
		mInProgress = true;
		mSucceeded = false;
		notifyStarted(); // meaningless, but consistent with other sync tasks
		requestRename(); // starts background async task and returns 
	}

	/**
	 * Only clears the flag and notifies listeners; a PUT that is already running still completes,
	 * and its onPostExecute still saves the metadata and notifies.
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
