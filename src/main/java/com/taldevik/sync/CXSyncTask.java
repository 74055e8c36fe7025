/*
 * Base for the individual sync operations: subclasses override start, cancel, hasSucceeded and
 * inProgress, and report back through the notify methods. These forward to
 * delegateSyncProgressInterface, or only log when none is set. The ordinal travels with failure
 * and rename notices so the receiver can match them to the item in the sync run. The class also
 * carries a server reference set by initWithServer, the local/remote type-name mapping and a
 * cookie dump helper shared by subclasses.
 */
package com.taldevik.sync;

import android.util.Log;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

// base class for sync tasks; reports progress to its sync progress delegate

public class CXSyncTask {

	private static final String SYNCTAG = "Android SYNC";
    private static final boolean debugVerbose = true;
	
	/**
	 * Logs at verbose level under the "Android SYNC" tag, framed by === markers.
	 */
	public void moan(String m) {
		Log.v(SYNCTAG, "=== " + m + " ===");
	}
	
	public String errorMessage = null;
	
	/**
	 * Receiver of every notify call; when null, notifications are logged and dropped instead of
	 * failing.
	 */
	CXSyncProgressInterface delegateSyncProgressInterface;
        
        boolean succeeded = false;
        boolean inProgress = false;

        // an index into the array of items in a sync operation
	// used by callers to match up work
	int ordinal;
	

	//********** BEGIN COMMON METHODS AND METADATA ***********
	
	protected CXServer mServer;
	
	public void initWithServer(CXServer inServer) {
		mServer = inServer;
	}
	
	
	void notifyNeedsRenameAfterUpload() {
		moan("notice: Needs Rename After Upload ");		
		if (delegateSyncProgressInterface != null) {
			// Only this notice and failures carry the ordinal; start, completion, cancel,
			// progress, result and authorization notices do not identify the item.
			delegateSyncProgressInterface.SyncTaskItemNeedsRenameAfterUpload(ordinal);
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}
		
	}
		
	void notifyStarted() {
		moan("notice: task started");		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskStarted();
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}
	}

	void notifyCompleted() {
		moan("notice: task completed ");		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskCompleted();
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}
	}		
	
	
	void notifyCancelled() {
		moan("notice: task cancelled");		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskCancelled();
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}		
	}		
	
	void notifyProgressChanged() {
		moan("notice: task progressing");		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskProgressChanged();
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}		
	}		

	void notifyFailedWithError(String error) {
		moan("notice: task failed");				
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskFailedWithError(ordinal, error);
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}		
	}		
	
	void notifyResultReturned(String result) {
		// Result text is logged between bars so empty or whitespace-only results stay visible.
		moan(String.format("notice: task returning result |%s|", result));
		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskReturnedResult(result);
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}			
	}
	
	void notifyAuthRequired() {
		moan(String.format("notice: Authorization Required"));
		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncAuthorizationRequired();
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}		
	}	
	
	protected String localTypeForSimpleType(String simple) {
            // Inverse of CXSyncQueueItem.getScriptType's mapping: "screenplay" becomes "film",
            // "audiovisual" becomes "av", and anything else passes unchanged; a null argument
            // throws NullPointerException.
            if (simple.equals("screenplay")) {
                return "film";
            } else if (simple.equals("audiovisual")) {
                return "av";
            } else {
                return simple;
            }
        }
	
	void notifyResultReturnedList(List<JSONObject> resultList) {
		moan(String.format("notice: task returning resultList size:|%d|", resultList.size()));
		
		if (delegateSyncProgressInterface != null) {
			delegateSyncProgressInterface.SyncTaskReturnedList(resultList);
		} else {
			moan("SyncTask: No Sync Progress Delegate");
		}			
	}		

	public void start() {
		// to override
	}
	
	public void cancel() {
		// to override
	}	
	
	/**
	 * These defaults report failure and idle; a subclass that does not override them reads as
	 * never succeeded and never running.
	 */
	public boolean hasSucceeded() {
		return false;
	}
	
	public boolean inProgress() {
		return false;
	}

	protected void verboseDumpCookies(DefaultHttpClient httpClient) {
		// this is a generic shared routine 
		System.out.println("Cookies:");
        // Prints every cookie held by the client's store, or "None" when the store is empty.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies.isEmpty()) {
            System.out.println("None");
        } else {
            for (int i = 0; i < cookies.size(); i++) {
                System.out.println("- " + cookies.get(i).toString());
            }
        }		
	}
	
}
