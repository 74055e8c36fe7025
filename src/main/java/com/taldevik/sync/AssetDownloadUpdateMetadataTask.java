package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.ScriptDocument;

import org.json.JSONObject;

/*
 * Task which updates the local metadata of a script document from server metadata.
 */
public class AssetDownloadUpdateMetadataTask extends CXSyncTask {
    
	boolean mSucceeded=false;   
    
	boolean mInProgress = false;
	
	ScriptDocument scriptDocument = null;
	public JSONObject serverMetadata = null;
	
	 
	/*
	 * Background thread to update the local metadata.
	 */
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {	
		/**
		 * References taken from the outer fields when the task is created; the outer fields are
		 * not read again.
		 */
		ScriptDocument scriptDocument = null;
		JSONObject serverMetadata = null;
	
		
		@Override
		protected String doInBackground(String... urls) {		
			// The delegate's answer becomes the task's result; the returned "OK" is ignored by
			// onPostExecute.
			mSucceeded = delegateSyncProgressInterface.updateMetadataForScriptDocument(scriptDocument, serverMetadata, ordinal, null);
			mInProgress = false;
			return "OK"; 
		}

		@Override
		protected void onPostExecute(String result) {

			moan("In postExecute on requestUpdateLocalMetadata");
				
			if (mSucceeded)
				notifyCompleted();
			else {
				
				String msg = "Could Not Update Metadata For Local Script";
				
				notifyFailedWithError(msg);
			}

			
		}

	}
	
	
	public void requestUpdateLocalMetadata() {
		
		InnerAsyncTask task = new InnerAsyncTask();
		
		task.scriptDocument = scriptDocument;
		task.serverMetadata = serverMetadata;
		
		// Both must be set. Otherwise the failure is reported at once and no background work
		// starts.
		if (scriptDocument == null || serverMetadata == null){
			notifyFailedWithError("Null Document -- Cannot Update Metadata");
			return;
		}
		
		// Backgrounded task models async activity
		// have to explictly tell the system to parallelize on HoneyCom & up		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		else 
			task.execute("");
		
		
	}



	
	@Override
	public void start() {
		mInProgress = true;
		mSucceeded = false;
		notifyStarted();
		requestUpdateLocalMetadata(); // starts background async task and returns 
	}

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
