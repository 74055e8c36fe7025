/*
 * A task that does no work: start() reports completion at once, and cancel() clears the
 * in-progress flag and reports cancellation.
 */
package com.taldevik.sync;

public class IgnoreTask extends CXSyncTask {
	boolean mSucceeded = true;
	boolean mInProgress = false;
	
	public void start() {
		notifyCompleted();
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
