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
import com.taldevik.sync.CXScriptUploadCreateInterface;
import com.taldevik.sync.ScriptUploadCreateTask;

import java.util.List;

/**
 * Uploads scripts that exist only locally, creating them on the server one at a time
 * and assigning them to the logged in user.
 */
public class UploadLocalScriptsService extends IntentService implements CXScriptUploadCreateInterface {

	private static final String TAG = "UploadLocalScriptsService";
	/**
	 * Shared by every instance of this service; true only while create tasks are chained.
	 */
	private static boolean mIsRunning = false;
	private List<ScriptModel> mLocalOnlyScripts;
	
	public UploadLocalScriptsService() {
		super("UploadLocalScriptsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (mIsRunning) {
			return;
		}
		
		// Local scripts are read before the login check, so an empty list clears needsLocalUpload
		// even when logged out.
		UserStorageManager.getInstance().openDatabase();
		mLocalOnlyScripts = UserStorageManager.getInstance().getLocalOnlyScripts();
		UserStorageManager.getInstance().closeDatabase();
		
		if (CXAccountManager.defaultManager(this).isLoggedIn() && !mLocalOnlyScripts.isEmpty()) {
			
			mIsRunning = true;
			processNextScript();
		}
		else {
			
			if (mLocalOnlyScripts.isEmpty()) {
				Log.d(TAG, "No local scripts to process!");
				
				// Nothing to upload, so set "needsLocalUpload" to false.
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				Editor e = preferences.edit();
				e.putBoolean("needsLocalUpload", false);
				e.commit();
			}
			else {
				// needsLocalUpload stays set here, so a later run after login still uploads these
				// scripts.
				Log.d(TAG, "Not logged in.  Cannot process local scripts!");
			}
		}
	}

	public void CXScriptUploadCreateSuccess(ScriptModel script) {
		
		// Remove the current local script from the array, set its user to the logged in user
		// and then move on to the next one.
		
		mLocalOnlyScripts.remove(0);
		
		UserStorageManager.getInstance().openDatabase();
		// The user is assigned only after the server has accepted the script.
		script.setAppUser(CXAccountManager.defaultManager(this).getUsername());
		UserStorageManager.getInstance().updateAppLocalUser(script);
		UserStorageManager.getInstance().closeDatabase();
		
		Log.d(TAG, "Successfully created " + script.getTitle());
		
		if (!mLocalOnlyScripts.isEmpty()) {
			processNextScript();
		}
		else {
			mIsRunning = false;
			Log.d(TAG, "Done processing all local scripts successfully.");
			
			// Make sure this flag is now false since we've successfully completed.
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor e = preferences.edit();
			e.putBoolean("needsLocalUpload", false);
			e.commit();
			
			Intent refreshIntent = new Intent(ScriptNavigation.REFRESH_LIST_INTENT);
			sendBroadcast(refreshIntent);
		}
	}
	
	/**
	 * One failure abandons all remaining scripts. needsLocalUpload stays set and no refresh is
	 * broadcast, so a later run retries the whole list.
	 */
	public void CXScriptUploadCreateFailed(ScriptModel script) {
		
		// Stop processing the remaining scripts.
		
		mIsRunning = false;
		mLocalOnlyScripts.clear();
	}

	private void processNextScript() {
		
		ScriptModel thisScript = mLocalOnlyScripts.get(0);
		Log.d(TAG, "Processing script " + thisScript.getTitle());

		new ScriptUploadCreateTask(CXAccountManager.defaultManager(this), this, thisScript).start();
	}
}
