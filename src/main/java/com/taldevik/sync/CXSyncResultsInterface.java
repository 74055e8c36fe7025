/*
 * Callbacks a whole sync run reports to: start with the item count, progress ticks, finish with
 * failed script titles, fatal error, needed authorization, and conflict handoff to a
 * SyncController.
 */
package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

import java.util.List;

public interface CXSyncResultsInterface {
	
	public void SyncFinished(int totalSync, List<String> errorScriptTitles);
	public void SyncProgressTick(int position, int totalSync);
	public void SyncStarted(int totalSync);
	public void SyncFailedWithError(String msg);
	public void SyncAuthorizationRequired();
	

	public void resolveConflictForScriptDocument(ScriptDocument scriptDocument, int ordinal, SyncController parent);
}
