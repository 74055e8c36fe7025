/*
 * Removes a script's local copy by calling delegateSyncProgressInterface.deleteScriptDocument on a
 * background thread, then reports completion or failure back on the UI thread. start resets the
 * flags and notifies before the work is queued. A null document fails at once without launching
 * the background step.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.ScriptDocument;

public class DeleteLocalTask extends CXSyncTask {

	boolean mSucceeded = false;
	boolean mInProgress = false;
	
	ScriptDocument scriptDocument = null;
	
	public void requestDelete() {
		
		DeleteLocalTask.InnerAsyncTask myTask = new DeleteLocalTask.InnerAsyncTask();
		myTask.scriptDocument = scriptDocument;
		
		if (scriptDocument != null) {
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The empty string argument is ignored by doInBackground.
				myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
			// executeOnExecutor needs API 11
				myTask.execute("");
			}   				
			
		} else {
			// shouldn't happen...
			notifyFailedWithError("Null Document -- Cannot Delete");
		}
		
	}
	
	public void start() {
		
		mInProgress = true;
		mSucceeded = false;
		
		notifyStarted();
		requestDelete();
		
		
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

		ScriptDocument scriptDocument = null;
		
		protected String doInBackground(String... strings) {
			
			// The delegate's boolean result becomes the task's success; a null third argument is
			// passed through as is.
			mSucceeded = delegateSyncProgressInterface.deleteScriptDocument(scriptDocument, ordinal, null);
			mInProgress = false;
			
			return "OK";
		}
		
		
		 protected void onPostExecute(final String result) {

			 moan("In postExecute on DeleteLocalTask");
			 
                     if (mSucceeded) {
                          notifyCompleted();
                     } else { 
                          // errorMessage here is CXSyncTask's field, which nothing in this class
                          // sets, so it may be null.
                          notifyFailedWithError(errorMessage);
                     }
                     
		 }

	 }
	
}
