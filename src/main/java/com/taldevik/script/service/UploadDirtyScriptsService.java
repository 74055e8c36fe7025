package com.taldevik.script.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldevik.script.activity.ScriptNavigation;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptUploadUpdateInterface;
import com.taldevik.sync.ScriptUploadUpdateTask;

import java.util.List;

/**
 * Uploads the logged in user's scripts that are marked as dirty, one at a time.
 * As the scripts already exist on the server, an update task is used for each one.
 */
public class UploadDirtyScriptsService extends IntentService implements CXScriptUploadUpdateInterface {

	private static final String TAG = "UploadDirtyScriptsService";
	/**
	 * Shared by every instance of this service; true only while a chain of update tasks is in
	 * flight.
	 */
	private static boolean mIsRunning = false;
	private List<ScriptModel> mDirtyScripts;
	/** Set when an upload of this chain fails, so the flag stays set for a later retry. */
	private boolean mUploadFailed = false;
	
	public UploadDirtyScriptsService() {
		super("UploadDirtyScriptsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// An intent that arrives while a chain is running is dropped, so two chains never share
		// the list head.
		if (mIsRunning) {
			return;
		}
		
		if (CXAccountManager.defaultManager(this).isLoggedIn()) {
			
			UserStorageManager.getInstance().openDatabase();
			mDirtyScripts = UserStorageManager.getInstance().getDirtyScripts(CXAccountManager.defaultManager(this).getUsername());
			UserStorageManager.getInstance().closeDatabase();
			
			if (mDirtyScripts.isEmpty()) {
				
				Log.d(TAG, "No dirty scripts to process!");
				
				// Nothing to upload, so set "needsDirtyUpload" to false.
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor e = preferences.edit();
				e.putBoolean("needsDirtyUpload", false);
				e.commit();

				return;
			}

			// Set before the first task starts; each callback removes index 0 and starts the next,
			// so the head is always the script in flight.
			mIsRunning = true;
			mUploadFailed = false;
			processNextScript();
		}
		else {
			Log.d(TAG, "Not logged in.  Cannot process dirty scripts!");
		}
	}

	public void onScriptUploadUpdateTaskCompleted(ScriptModel script) {
		
		// Remove the uploaded script from the list and move on to the next one.
		
		mDirtyScripts.remove(0);
		
		Log.d(TAG, "Successfully uploaded dirty script " + script.getTitle());
		
		if (!mDirtyScripts.isEmpty()) {
			processNextScript();
		}
		else {
			mIsRunning = false;
			Log.d(TAG, "Done processing all dirty scripts.");
			
			// The flag is cleared only when no script of this chain failed to upload.
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor e = preferences.edit();
			e.putBoolean("needsDirtyUpload", mUploadFailed);
			e.commit();
			
			Intent refreshIntent = new Intent(ScriptNavigation.REFRESH_LIST_INTENT);
			sendBroadcast(refreshIntent);
		}
	}

	/**
	 * Ending here leaves needsDirtyUpload unchanged and sends no refresh broadcast; only the
	 * success callback does those.
	 */
	public void onScriptUploadUpdateTaskFailed(int statusCode) {
		
		Log.d(TAG, "Failed uploading script successfully.");
		
		// Skip the failed script and move on to the next one.
		
		mUploadFailed = true;
		mDirtyScripts.remove(0);
		
		if (!mDirtyScripts.isEmpty()) {
			processNextScript();
		}
		else {
			mIsRunning = false;
			Log.d(TAG, "Done processing on failed upload.");
		}
	}
	
	private void processNextScript() {
		
		// Callers must ensure the list is non-empty, because get(0) throws on an empty list.
		ScriptModel thisScript = mDirtyScripts.get(0);
		Log.d(TAG, "Processing script " + thisScript.getTitle());
		new ScriptUploadUpdateTask(CXAccountManager.defaultManager(this), thisScript, this).start();
	}
}
