/*
 * Renames a script on the server and then saves its metadata to the local user database. start()
 * resets the flags and calls requestRename(), which runs the inner AsyncTask with the script's
 * edit URL. The background step sends a PUT whose JSON body holds the sanitized title, merges the
 * server's JSON reply into the script model, and then stores the model locally. When the edit URL
 * is empty, only the database is written and the rename counts as a success. onPostExecute reports
 * the mSucceeded outcome to the rename interface.
 */
package com.taldevik.task;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.AssetUploadCreateTask;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CXSyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptRenameTask extends CXSyncTask {
		
				
		/**
		 * The constructor does not assign this; requestRename only logs when it is null and still
		 * fires the request.
		 */
		public CXServerConfig delegateServerConfig;	
		
		//account manager supplying the user agent and session details
		public CXAccountManager delegateAccountManager;
		
		/**
		 * Receives the outcome on the UI thread from onPostExecute, so it must be non-null by
		 * then.
		 */
		public CXScriptRenameInterface delegateRenameInterface;
		
		//the script being renamed
		public ScriptModel mScriptModel;		
		
		/**
		 * Written on the background thread and read in onPostExecute once doInBackground has
		 * returned.
		 */
		boolean mSucceeded = false;
		
		/**
		 * Set by start(), and cleared at the end of doInBackground or by cancel().
		 */
		boolean mInProgress = false;
		
		
		public ScriptRenameTask(CXAccountManager delegateAccountMgr,CXScriptRenameInterface delegateRename,ScriptModel scriptModelForMeta) {
		
			delegateAccountManager = delegateAccountMgr;
			mScriptModel = scriptModelForMeta;
			delegateRenameInterface = delegateRename;
				
			
		}
		
		/**
		 * The edit URL is the task's only parameter; the null checks above only log and do not
		 * stop the request.
		 */
		public void requestRename() {	
			
			InnerAsyncTask syncTask = new InnerAsyncTask();
			
			if (delegateAccountManager == null) {
				
				moan("got no delegate account manager");
			}
			
			if (delegateServerConfig == null) {			
				moan("got no delegate Server Config");
			}
				
			moan(String.format("rename task about to fire with name |%s| and url |%s|", mScriptModel.getTitle(),mScriptModel.getEdit()));
			
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
			// executor lets this rename run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				 syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mScriptModel.getEdit()); 
			}
			else {
				syncTask.execute(mScriptModel.getEdit());
			}
			
		}
		
		@Override
		public void start() {
			
			// Both flags are reset before firing, so a reused task does not report the previous
			// run's result.
			mInProgress = true;
			mSucceeded = false;
			
			requestRename();
		}
		
		
		@Override
		public void cancel() {
			// This only clears the flag; the background work still runs to its end, writes the
			// database and calls the delegate.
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

	
		private class InnerAsyncTask extends AsyncTask<String, Void,String> {
			
			@Override
			protected String doInBackground(String... uri) {
				
				Thread.currentThread().setName("AssetRenameTask");						
				
				
				HttpResponse response; 	
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
				
				//set timeouts
				BasicHttpParams httpParameters = new BasicHttpParams();

				// The connection must open within 3000 ms, and each socket read must finish within
				// 5000 ms.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				
				
				// This stays empty on a non-200 status or an exception, and is returned as-is from
				// the local-only branch.
				String myResult = "";
				
				
				//if there is no edit url the script is local only, so only the local database is updated
				if (TextUtils.isEmpty(uri[0]) == false)
				{
				HttpPut httpPut = new HttpPut(uri[0]);
				
				
				
				/* Create the JSON body carrying the new title */
				JSONObject jsonobj = new JSONObject();
				
				// Only the sanitized copy is sent; the model's own title is left unchanged here.
				String newFileName  = AssetUploadCreateTask.generateSafeTitle(mScriptModel.getTitle());
					
				try
				{				
					jsonobj.put("title",newFileName);
				} catch (JSONException e) { 
					moan(e.getMessage());
				}
				
				String userString = delegateAccountManager.getDeviceUserAgentString();				
				if (userString == null) {
					// Falls back to the client's default user-agent parameter when the account
					// manager has none.
					userString = httpclient.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();
				}
				// setParams replaces the client's params, so the default agent is read before it.
				httpclient.setParams(httpParameters);
				
				moan("Found user agent " + userString);
				
				// The header value is the device agent, a space, then the Android agent string.
				httpPut.setHeader(CXAccountManager.getUserAgentString(),String.format("%s %s", userString,CXAccountManager.getAndroidUserAgentString()));				
				
				httpPut.setHeader(CXAccountManager.getContentTypeString(), "application/x-taldevik-doc+json");
				
				//add the json to the body of the request
				moan("SEnding JSON body for rename " + jsonobj.toString());
				StringEntity se = null;
				
				
				try {
					se = new StringEntity(jsonobj.toString(),"UTF-8");  
				} catch (UnsupportedEncodingException e1) {
					mSucceeded = false;
					errorMessage = "Error Encoding Data Body";
				} 
				se.setContentType(CXAccountManager.getApplicationJSONString());				
				httpPut.setEntity(se); 
				
				// The session cookie goes into this client's cookie store so that the PUT carries
				// the session.
				Cookie cxSessionCookie = CXAccountManager.getCXCookie();	
				
				if (cxSessionCookie != null) 
				{
					httpclient.getCookieStore().addCookie(cxSessionCookie);
				}
				else {
					moan("Null session request get()");
				}	
				
				
				try {		      
				       response = httpclient.execute(httpPut);
				       int statusCode = response.getStatusLine().getStatusCode();
				      
				       moan(String.format("Rename Web Request Status --> %d <--", statusCode));				      
				       
				       // Only exactly 200 counts as success; any other status, including other 2xx
				       // codes, is a failure. The reply lines are joined without newlines.
				       if (statusCode == 200)
				       {	
				    	   //read the content into a string
				    	   InputStream content = response.getEntity().getContent();
				           
				           BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				           String s = "";
				           
				           while ((s = buffer.readLine()) != null) {
				        	   myResult += s;
				           }
				           
				        mSucceeded = true;																		            
				       }
				       else //The request failed
				       {			    	 
				    	   mSucceeded = false;
				    	   errorMessage = String.format("Rename Web Request Status --> %d <--", statusCode);
				       }

				   } catch (Exception e) {   
					   
					   mSucceeded = false;
					   errorMessage = String.format("Rename Failed | %s |", e.getMessage());					   
				   }
				
				/*
				 * Recover the result parameters in json format
				 */
				
					try
					{
					// After a failed request myResult is "", which makes this throw, so
					// errorMessage is replaced by the response-error text.
					JSONObject jsonObj = new JSONObject(myResult);
					// Server values are merged into the model before it is saved locally below.
					mScriptModel.updateFromJSONResult(jsonObj);
					}
						catch (JSONException e) {					
							mSucceeded = false;					
							errorMessage = "Upload-Create Response Error " + e.getMessage();					
					}
				}//end if the edit uri was not blank
				else {
					// edit url was blank, tolerate that we must be in local only mode
					moan("Doing local only rename");
					
					// With no server copy to change, the local database write alone completes the
					// rename.
					mSucceeded = true;
				}
				
				// This open, update, close sequence runs on both branches, so the local metadata
				// is written even after a failed PUT.
				UserStorageManager.getInstance().openDatabase();
				UserStorageManager.getInstance().updateScriptMeta(mScriptModel);
				UserStorageManager.getInstance().closeDatabase();
				
				// Cleared here on the background thread, before onPostExecute runs.
				mInProgress = false;		
				return myResult;
				
				
			} //end do in background
			
			
			 @Override
		     protected void onPostExecute(String result) {		      
		         
				// Runs on the UI thread, so the delegate can safely touch views.
				if (mSucceeded)
		         {
					delegateRenameInterface.CXScriptRenameSuccess();
		         }
		         else 
		         {	
		        	 delegateRenameInterface.CXScriptRenameFailed();
		         }
			 }
		
		
		
	};

}
