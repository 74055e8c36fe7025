/*
 * Creates a server account: start marks the task running and notifies the delegate, then
 * requestAccountCreate hands the server's account-creation URL to a background AsyncTask. That
 * background step POSTs the account manager's username and password as JSON and collects the
 * response body. onPostExecute, on the UI thread, judges both the HTTP status and the JSON
 * "success" field before calling one of the creation-status delegate's succeeded, error or failed
 * callbacks. The account manager and server config delegates are dereferenced before the request
 * is sent, so they must be set before start.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountTask extends CXSyncTask {

	boolean mSucceeded = false;
	boolean mInProgress = false;
	String deviceUserAgentString = null;
	
	private CXAccountCreationStatusInterface delegateAccountCreationManager;
	private CXAccountManagerInterface delegateAccountManager;
	private CXServerConfig delegateServerConfig;
	
	
	public CreateAccountTask () {
	}

	public void requestAccountCreate() {
		moan("About To Request Account Creation");
		String whereTo = null;
		
		CreateAccountTask.InnerAsyncTask myTask = new CreateAccountTask.InnerAsyncTask();
		
		if (getDelegateAccountManager() == null) {
			moan("got no delegate account manager");
		}
		
		if (getDelegateServerConfig() == null) {
			moan("** ERROR ** got no delegate Server Config");
		}
		
		if (getDelegateAccountCreationManager() == null) {
			moan("got no delegate Account Creation Manager");
		}				
		
		myTask.delegateAccountManager = getDelegateAccountManager();
		myTask.delegateAccountCreationManager = getDelegateAccountCreationManager();
		
		// Cached on the outer task and read from the background thread to build the User-Agent
		// value.
		deviceUserAgentString = getDelegateAccountManager().getDeviceUserAgentString();
		
			
		if (getDelegateAccountCreationManager() == null) {
			moan("No Account Creation Manager");
		}
		
		URL sURL = getDelegateServerConfig().GetServerAccountCreationURL();
		
		try {
			whereTo = sURL.toURI().toString();
		} catch (URISyntaxException e) {
			moan("Exception Thrown trying get URI");
		}
		
		moan("About To Execute ASYNC with" + whereTo);
		
	// From API 11, execute runs tasks one at a time on a shared serial executor, so the thread
	// pool executor is used to keep this request from waiting behind others.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  whereTo);

	} else {
		// executeOnExecutor needs API 11
		myTask.execute(whereTo);
	}		
				
		
	}

	public void start() {
		
		mInProgress = true;
		
		notifyStarted();
		
		requestAccountCreate();
		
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
	
	 private class InnerAsyncTask extends AsyncTask<String, Void, String> {

		CXAccountCreationStatusInterface delegateAccountCreationManager;
		CXAccountManagerInterface delegateAccountManager;
		/**
		 * Stays 0 unless a response arrived; onPostExecute treats 0 as no HTTP reply at all.
		 */
		private int mStatus = 0;
		/**
		 * The inner task's own message field, separate from CXSyncTask.errorMessage; it is set
		 * from an exception or from the response's "error" key.
		 */
		String errorMessage = null;

		protected String doInBackground(String... strings) {
			
			if (delegateAccountCreationManager == null) {
				moan("No Account Creation Manager");
			}
			
			String localBodyContentAsString = "";
			boolean success = true;
			
			int count = strings.length;
	        // requestAccountCreate passes one URL; with several, the bodies are appended together
	        // and mStatus holds the last status.
	        for (int i = 0; i < count; i++) {			
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost theAttempt = new HttpPost(strings[i]);
			

			JSONObject aJSONDict = new JSONObject();
			
			try {
				aJSONDict.put("email", delegateAccountManager.getUsername());
			} catch (JSONException e) {
				moan(e.getMessage());
			}
		 
			try {
				aJSONDict.put("password", delegateAccountManager.getPassword());
			} catch (JSONException e) {
				moan(e.getMessage());
			}
			moan("Account creation request prepared");
			
			// ensure http client user agent looks correct
			
			String userAgentString = deviceUserAgentString;
			
			if (userAgentString == null) {
	            // Without a device string, the HttpClient's default user-agent parameter is used.
	            userAgentString = httpClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT).toString();
            }
			
			moan("Found user agent " + userAgentString);
			
			// The header name comes from the account manager; the value is the device agent, a
			// space, then the Android agent string.
			theAttempt.setHeader(
					delegateAccountManager.getUserAgentString(), 
				String.format("%s %s", userAgentString, delegateAccountManager.getAndroidUserAgentString()));
			

			
			StringEntity jsonEntity = null;
			try {
				jsonEntity = new StringEntity(aJSONDict.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				moan(e2.getMessage());
			}			

			jsonEntity.setContentType(delegateAccountManager.getApplicationJSONString());
			theAttempt.setEntity(jsonEntity);
			
			try {
				HttpResponse theResponse = httpClient.execute(theAttempt);
				mStatus = theResponse.getStatusLine().getStatusCode();
				
				moan(String.format("Account Creation Web Request Status --> %d <--", mStatus));			
				
				// A non-200 status marks failure but the body is still read, since onPostExecute
				// looks in it for the JSON "error" key.
				if (mStatus != 200) {
					success = false;
				}
                                
				HttpEntity entity = theResponse.getEntity();
				InputStream inputStream = entity.getContent();
				
				BufferedReader reader = null;

				reader = new BufferedReader(new InputStreamReader(inputStream));




				String line = "";
		        // readLine strips line breaks, so a multi-line body is joined without separators.
		        while ((line = reader.readLine()) != null) {
		        	localBodyContentAsString += line;
		        }
		        
		        
			}	catch (Exception eX) {
				errorMessage = eX.getMessage();
				
				success = false;
			}
			
			
            }
			
			// These write the outer task's flags from the background thread, before onPostExecute
			// runs.
			mSucceeded = success;
			mInProgress = false;
			
			return localBodyContentAsString;

		}	

		protected void onPostExecute(final String result) {
			
			moan("result from Create is " + result);

			
			if (delegateAccountCreationManager == null) {
				moan("No Account Creation Manager");
			}
			
			moan("Attempt to create account response " + result);

			moan("Web Status is " + mStatus);
			
			JSONObject responseJSON = null;
			boolean successLogicState = true;
			
			try {
				responseJSON= new JSONObject(result);
				// The JSON "success" must read as "1"; a missing key or a non-JSON body throws and
				// lands in the catch.
				String returnString = responseJSON.getString("success");	
				successLogicState = returnString.equals("1");
				
				if (successLogicState) {
					moan(String.format("/Account Create success = %s", returnString));
				}
				
			} catch (JSONException e) {
				moan("account create failed -- look for an error message in the JSON");
				successLogicState = false;
				
				// The "error" key is read only when "success" could not be read; a body like
				// {"success":"0"} leaves errorMessage unset.
				if (responseJSON != null) {				
					try {
						errorMessage = responseJSON.getString("error");
					} catch (JSONException innerJSONE) {

						moan("No JSON in the body of " + result);
						
					}
				}
			}

			// successLogicState analyses the JSON return, which isn't the same
			// as the HTTP success state
			if (mStatus == 200 && successLogicState) {
				// Example: status 400 with body {"error":"taken"} makes getString("success")
				// throw, errorMessage becomes "taken", and CXAccountCreationFailed("taken", 400)
				// is called; status 200 with {"success":"0"} and no exception reaches the
				// unrecognized-response branch.
				delegateAccountCreationManager.CXAccountCreationSucceeded();
			} else {
				
				// no HTTP status at all
				if (mStatus == 0) {
					// Status 0 means execute threw before a status was read, so errorMessage holds
					// the exception text.
					delegateAccountCreationManager.CXAccountCreationError(errorMessage, mStatus);
				} else if (errorMessage != null ) {
					delegateAccountCreationManager.CXAccountCreationFailed(errorMessage, mStatus);
				} else {
					// unrecognized state
					delegateAccountCreationManager.CXAccountCreationFailed("Account Creation Error - Unrecognized Response", mStatus);
				}
				
			}
					
		}
	}

	public CXAccountManagerInterface getDelegateAccountManager() {
		return delegateAccountManager;
	}

	public void setDelegateAccountManager(
			CXAccountManagerInterface delegateAccountManager) {
		this.delegateAccountManager = delegateAccountManager;
	}

	public CXServerConfig getDelegateServerConfig() {
		return delegateServerConfig;
	}

	public void setDelegateServerConfig(CXServerConfig delegateServerConfig) {
		this.delegateServerConfig = delegateServerConfig;
	}

	public CXAccountCreationStatusInterface getDelegateAccountCreationManager() {
		return delegateAccountCreationManager;
	}

	public void setDelegateAccountCreationManager(
			CXAccountCreationStatusInterface delegateAccountCreationManager) {
		this.delegateAccountCreationManager = delegateAccountCreationManager;
	}
}
