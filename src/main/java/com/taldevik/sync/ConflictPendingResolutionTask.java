package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

// this is a special case task.  it hands the conflicting document
// to the delegate for resolution

public class ConflictPendingResolutionTask extends CXSyncTask {


    /**
     * This field hides CXSyncTask.ordinal. start passes this one, but the inherited notify methods
     * read the base field.
     */
    public int ordinal;
        boolean mSucceeded = false;
	boolean mInProgress = false;
	
	ScriptDocument scriptDocument = null;
	
	public ConflictPendingResolutionTask () {
	}
	
		
				
	public void start() {
			
			mInProgress = true;
			
			// The delegate must be non-null and a SyncController, or this call or the cast throws.
			delegateSyncProgressInterface.resolveConflictForScriptDocument(scriptDocument, ordinal, (SyncController) delegateSyncProgressInterface);
		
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
	
}
