package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

import java.util.List;

/**
 * Receives overall start, progress and outcome of a sync run, plus conflict hand-offs.
 */
public interface CXSyncResultsInterface {
	
	public void SyncFinished(int i, List<String> successScriptTitles);
	public void SyncProgressTick(int i, int totalSync);
	public void SyncStarted(int totalSync);
	public void SyncFailedWithError(String msg);
	public void SyncAuthorizationRequired();
	

	public void resolveConflictForScriptDocument(ScriptDocument scriptDocument, int i, SyncController parent);
}
