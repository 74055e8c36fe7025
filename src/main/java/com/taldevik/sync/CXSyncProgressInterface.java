/*
 * Callbacks for a sync run: overall start and finish with an item count and a list of script
 * titles, per-task start, progress, completion, cancellation and errors, and per-script notices
 * announcing a download, ignore, rename, delete, create, update or conflict by id or title. Three
 * methods also receive a script document, its list position and the SyncController so the listener
 * can update metadata, resolve a conflict or delete a script; the metadata and delete methods
 * return a boolean to the caller.
 */
package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

import java.util.List;

import org.json.JSONObject;

public interface CXSyncProgressInterface
{
	public void SyncStarted(int itemCount);
	
	public void SyncFinished(int itemCount, List<String> errorScriptTitles);
	
	public void SyncTaskStarted();
	
	public void SyncTaskProgressChanged();
	
	public void SyncTaskCompleted();
	
	public void SyncTaskCancelled();
	
	public void SyncTaskFailedWithError(int ordinal, String errorReason);
	
	public void SyncFailedWithError(String reason);
	
	public void SyncAuthorizationRequired();

	public void SyncTaskItemNeedsRenameAfterUpload(int ordinal);

	public void SyncTaskReturnedResult(String result);

	public void notifyWillDownloadScriptWithId(String id);

	public void notifyWillIgnoreScriptWithId(String id);

	public void notifyWillRenameRemoteScriptWithId(String id);

	public void notifyWillRenameLocalScriptWithId(String id);

	public void notifyWillDeleteRemoteScriptWithId(String id);

	public void notifyWillDeleteLocalScriptWithId(String id);

	public void notifyWillCreateRemoteScriptWithTitle(String title);

	public void notifyWillConflictScriptWithId(String id);
	
	public void notifyWillUpdateRemoteScriptWithId(String id);
	
	public boolean updateMetadataForScriptDocument(ScriptDocument scriptDoc, JSONObject remote, int position, SyncController syncController);
	
	public void resolveConflictForScriptDocument(ScriptDocument scriptDoc, int position, SyncController syncController);
	
	public boolean deleteScriptDocument(ScriptDocument scriptDocument, int position, SyncController syncController);
	
	public void SyncTaskReturnedList(List<JSONObject> remote);
	
}
