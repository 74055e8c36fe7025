/*
 * Plans and runs a two-way sync between local script documents and the server's script list. start
 * fetches the full remote list through a FetchListTask, and FetchListReturnedList passes it to
 * determineOrderOfService. That method compares IDs, etags, update stamps, parent titles and the
 * rename and delete flags, and fills the queue with one disposition per action. The queue is
 * serviced one item at a time: performCurrentQueueOperation starts a task for the item at
 * queuePosition, and that task's completion or failure callback advances the position and starts
 * the next. Conflicts are settled by a resolveItemTo call, which rewrites the current item's
 * disposition and reruns it; totals and ticks go to syncResultsDelegate, and per-task events go to
 * delegateSyncProgressManager.
 */
package com.taldevik.sync;

import android.util.Log;

import com.taldevik.plist.PlistFormatException;
import com.taldevik.plist.PlistSerializer;
import com.taldevik.script.ScriptDocument;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for every task it starts, for the list fetch and for conflict
 * resolution, so the plan, the position and the phase all live in these fields and are changed
 * from those callbacks.
 */
public class SyncController implements 
		CXSyncProgressInterface, 
		CXConflictResolutionInterface,
		CXFetchListProgressInterface
{
	private static final boolean debugVerbose=false;	
	private static final String TAG="SyncController";
	private CXAccountManager mAccountManager = null;
	/**
	 * Gates the callbacks: a returned list is planned only in SYNC_PHASE_FETCHING_LIST, and task
	 * completions and failures advance the queue only in SYNC_PHASE_SYNCING.
	 */
	private SyncPhaseEnum syncPhase; 
	/**
	 * Disposition codes stored on each queue item; performCurrentQueueOperation switches on them
	 * to pick a task, and the conflict resolvers overwrite them to redirect the current item.
	 */
	private static final int SYNC_MODE_IGNORE = 5;
	private static final int SYNC_MODE_UPLOAD=6;
	private static final int SYNC_MODE_DOWNLOAD=7;
	private static final int SYNC_MODE_UPLOAD_NEW=8;
	private static final int SYNC_MODE_DELETE_LOCAL=9;
	private static final int SYNC_MODE_DELETE_REMOTE = 10;
	private static final int SYNC_MODE_RENAME_REMOTE = 11;
	private static final int SYNC_MODE_CONFLICT=12;
	private static final int SYNC_MODE_RENAME_LOCAL = 13;
	private static final int SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY = 14;

	/**
	 * Rebuilt by each determineOrderOfService call; SyncTaskCompleted may insert a delete-local
	 * item just after the current one while the queue is being serviced.
	 */
	private List<CXSyncQueueItem> queue = new ArrayList<CXSyncQueueItem>();
	/**
	 * Index of the item whose task is running; it is handed to tasks as their ordinal, and the
	 * resolve methods check incoming ordinals against it.
	 */
	private int queuePosition;
	public CXAccountManager delegateAccountManager;
	/**
	 * Must be set before start; during planning its order also indexes localIDList.
	 */
	public List<ScriptDocument> localDocumentsList;
	/**
	 * Static, so one configuration is shared by every controller and handed to each network task.
	 */
	private static CXServerConfig serverConfig = new CXServerConfig();
	/**
	 * Parent directory for folders created for new downloads; its string form prefixes every path
	 * built in generateNewScriptDocumentWithTitleAndType.
	 */
	public File customFilesDir = null;
	public CXSyncProgressInterface delegateSyncProgressManager = null;
	public CXSyncResultsInterface syncResultsDelegate = null;
	/**
	 * Cleared and refilled at each finish, and this same list object is passed on to SyncFinished.
	 */
	private List<String> errorScriptTitles = new ArrayList<String>();



	/**
	 * Without an account manager nothing is fetched and no delegate is told; only moan is called.
	 */
	public void start() {
		if(delegateAccountManager != null) {
			requestSync();
		} else {
			moan("** error ** no sync ** got no delegate account manager");
		}
	}

	private void requestSync() {
		requestFetchScriptListAsynchronous();
	}

	public SyncController() {
		super();

	}	
	
	/**
	 * An empty queue counts as finished; the loop keeps scanning after the first unfinished item,
	 * but the answer does not change.
	 */
	public boolean allFinished() {
		int num = queue.size();
		boolean allDone=true;
		for(int i=0; i<num; i++) {
			if(! queue.get(i).hasCompleted()) {
				allDone=false;
			}
		}
	
		return allDone;
	}

	/**
	 * Moves to the authentication-trouble phase and starts a page fetch that reports to this
	 * controller; any exception while creating or starting the task is swallowed.
	 */
	private void requestTroubleAsynchronous() {
		syncPhase = SyncPhaseEnum.SYNC_PHASE_AUTHENTICATION_TROUBLE;
		try {
			FetchTroublePageTask task = new FetchTroublePageTask();
			task.delegateAccountManager = delegateAccountManager;
			task.delegateServerConfig = serverConfig; 
			task.delegateSyncProgressInterface = this;
			task.start();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Should be called whenever a queue is completely finished.  Can tally up and report on the success/error results
	 * of the operations.
	 */
	public void finishServicingQueueOperations() {
		// Every item is logged whether it failed or not; titles of items flagged hasError go to
		// the error list, and the count passed on is the full queue length, failures included.
		int len = queue.size();
		errorScriptTitles.clear();
		for(int i = 0; i< len; i++) {
			moan(String.format("Queue %d (%s) %s |%s| %s", i, queue.get(i).hasError?"ERROR":"", queue.get(i).dispositionName(), queue.get(i).getTitle(), queue.get(i).getErrorMessage())); 
			if(queue.get(i).hasError) {
				errorScriptTitles.add(queue.get(i).getTitle());
			}
		}
		
		SyncFinished(len, errorScriptTitles);
	}

	/**
	 * Running past the end is how the queue finishes: the call after the last item's completion
	 * lands here and reports the totals. Each case stores the task on the item and wires this
	 * controller as its progress interface, and most cases pass queuePosition as the ordinal so
	 * callbacks can find the item again.
	 */
	public void performCurrentQueueOperation() {
		if(queuePosition>= queue.size()) {
			finishServicingQueueOperations();
			return;
						
		} 
		CXSyncQueueItem item = queue.get(queuePosition);
		switch (item.disposition) {
		// Removes the local copy; planned for scripts the server no longer lists and for unlinked
		// scripts flagged for delete, and inserted after a successful remote delete.
		case SYNC_MODE_DELETE_LOCAL:
			DeleteLocalTask dltask = new DeleteLocalTask();
			item.theTask = dltask;
			dltask.delegateSyncProgressInterface = this;
			dltask.scriptDocument = item.document;
			dltask.ordinal = queuePosition;
			dltask.start();

			break;
		
		// Deletes the server copy through its edit URL; when it completes, SyncTaskCompleted
		// queues a local delete of the same document right after it.
		case SYNC_MODE_DELETE_REMOTE:
			AssetDeleteTask datask = new AssetDeleteTask();
			item.theTask = datask;
			datask.delegateAccountManager = delegateAccountManager;
			datask.delegateServerConfig = serverConfig; 
			datask.delegateSyncProgressInterface = this;

			datask.editURLString = item.getEditURLString();
			datask.ordinal = queuePosition;
			datask.start();
		
			break;
		// Renames the server copy to the current local title.
		case SYNC_MODE_RENAME_REMOTE:
			AssetRenameTask rrtask = new AssetRenameTask();
			item.theTask = rrtask;
			rrtask.delegateAccountManager = delegateAccountManager;
			rrtask.delegateServerConfig = serverConfig; 
			rrtask.delegateSyncProgressInterface = this;

			rrtask.editURLString = item.getEditURLString();
			
			rrtask.newName = item.localTitle;

			rrtask.ordinal = queuePosition;
			rrtask.scriptDocument = item.document;
			rrtask.start();
			break;
		// The conflict resolvers below replace this disposition and rerun this method at the same
		// position.
		case SYNC_MODE_CONFLICT:
			ConflictPendingResolutionTask cprtask = new ConflictPendingResolutionTask();
			item.theTask = cprtask;
			cprtask.delegateSyncProgressInterface = this;
			cprtask.scriptDocument = item.document;
			cprtask.ordinal = queuePosition;
			cprtask.start();

			break;
		case SYNC_MODE_DOWNLOAD:
			AssetDownloadTask downloadTask = new AssetDownloadTask();
			item.theTask = downloadTask;
			downloadTask.delegateAccountManager = delegateAccountManager;
			downloadTask.delegateServerConfig = serverConfig; 
			downloadTask.delegateSyncProgressInterface = this;
			downloadTask.fetchURLString = item.getFetchURLString();
			downloadTask.ordinal = queuePosition;
			downloadTask.serverMetadata = item.jsonRecord;
			downloadTask.isNew = item.isNew;
			// A server-only script has no local document yet, so a folder is created from the
			// record's title and type; if either key is missing the fallback is Unknown Title as a
			// screenplay, which becomes a .film folder.
			if(downloadTask.isNew) {
				try {
					downloadTask.scriptDocument = generateNewScriptDocumentWithTitleAndType(item.jsonRecord.getString("title"), item.jsonRecord.getString("type"));
				} catch(JSONException e) {
					downloadTask.scriptDocument = generateNewScriptDocumentWithTitleAndType("Unknown Title", "application/x-taldevik-script+xml; taldevikType=screenplay");
				}
			} else {
				downloadTask.scriptDocument = item.document;
			}
			downloadTask.start();

			break;
		case SYNC_MODE_UPLOAD:
			
			AssetUploadUpdateTask autask = new AssetUploadUpdateTask();
			item.theTask = autask;
			autask.delegateAccountManager = delegateAccountManager;
			autask.delegateServerConfig=serverConfig;
			autask.delegateSyncProgressInterface=this;
			// Updates the existing server asset through its media edit URL, with the title and
			// type taken from the item.
			autask.editURLString = item.getMediaEditURLString();
			autask.scriptTypeString = item.getScriptType();
			autask.scriptTitleString = item.getScriptTitle();
			autask.scriptDocument = item.document;
			autask.ordinal = queuePosition;
			autask.start();
		
			break;
		
		case SYNC_MODE_UPLOAD_NEW:
			// Creates a new server asset, so no edit URL is set; the script has never been
			// uploaded.
			AssetUploadCreateTask createTask = new AssetUploadCreateTask();
			item.theTask = createTask;
			createTask.scriptTypeString = item.getScriptType() ; 
			createTask.scriptTitleString = item.getScriptTitle();
			createTask.scriptDocument = item.document;
			createTask.ordinal = queuePosition;
			createTask.delegateAccountManager = delegateAccountManager;
			createTask.delegateServerConfig = serverConfig;
			createTask.delegateSyncProgressInterface = this;
			createTask.start();
			
			break;
		case SYNC_MODE_IGNORE:
			// No ordinal or document is set for an ignored item.
			IgnoreTask it = new IgnoreTask();
			item.theTask = it;
			it.delegateSyncProgressInterface = this;
			it.start();
		
			break;	
		case SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY:
			// Writes the server record into the local metadata without fetching content; planned
			// when etags match but the update stamp or parent title differ.
			AssetDownloadUpdateMetadataTask adumtask = new AssetDownloadUpdateMetadataTask(); 
			item.theTask = adumtask;
			adumtask.delegateSyncProgressInterface = this;
			adumtask.ordinal = queuePosition;
			adumtask.serverMetadata = item.jsonRecord;
			adumtask.scriptDocument = item.document;
			adumtask.start();
			break;
			
		// RENAME_LOCAL and any unknown code start no task here.
		default:
			break;

		}
		
	}
	
	/**
	 * Reports progress, advances the queuePosition and performs the next queued operation.
	 *   
	 */
	public void advanceQueuePositionAndFinishIfDone() {
		// Ticks use a scale of queue size plus one, where the first unit is the list fetch: with 3
		// items, finishing item 0 reports 2 of 4 and finishing item 2 reports 4 of 4. An exception
		// from the delegate is swallowed, so the queue still advances.
		try {
			if(queue != null && syncResultsDelegate != null) {
				syncResultsDelegate.SyncProgressTick(queuePosition+2, queue.size()+1);
			}
		} catch(Exception e) {
		}
		queuePosition ++ ;
		
		// Once the position passes the end, this call finishes the sync instead of starting a
		// task.
		performCurrentQueueOperation();
		   
	}

	/**
	 * Announces every planned action before any task runs. The notify hooks are empty here, so as
	 * shown the only output is moan logging. New uploads are announced by title because they have
	 * no ID yet, and metadata-only refreshes are not announced.
	 */
	public void performDeclarationOfIntentForEachQueueOperation() {

		// Loop through the queue and perform any initial "will declaration"  (such as didWill resolve to whatever)
		for(int i=0; i<queue.size(); i++) {
			moan(String.format("%d ** %s ** |%s| (%s)", i,queue.get(i).dispositionName(), queue.get(i).getTitle(), queue.get(i).getID()));

			switch(queue.get(i).disposition) {

			case SYNC_MODE_CONFLICT:
				notifyWillConflictScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_DELETE_LOCAL:
				notifyWillDeleteLocalScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_DELETE_REMOTE:
				notifyWillDeleteRemoteScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_DOWNLOAD:
				notifyWillDownloadScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_IGNORE:
				notifyWillIgnoreScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_RENAME_LOCAL:
				notifyWillRenameLocalScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_RENAME_REMOTE:
				notifyWillRenameRemoteScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_UPLOAD:
				notifyWillUpdateRemoteScriptWithId(queue.get(i).getID());
				break;
			case SYNC_MODE_UPLOAD_NEW:
				notifyWillCreateRemoteScriptWithTitle(queue.get(i).getTitle());
				break;
			}
		}
	}
	/**
	 * Called after determineOrderOfService has built the queue, starts sync operations in their proper order
	 */
	public void startServicingQueueOperations() {
		// The phase must be syncing before the first task starts, so that its completion callback
		// advances the queue. An empty plan still reports a start and a finish, so the results
		// delegate sees a complete cycle.
		syncPhase = SyncPhaseEnum.SYNC_PHASE_SYNCING;
		queuePosition = 0;
		if(!queue.isEmpty()) {
			SyncStarted(queue.size());
			
			
			performDeclarationOfIntentForEachQueueOperation();
			performCurrentQueueOperation();
		} else {
			SyncStarted(0);
			finishServicingQueueOperations();
		}
	}
	
	
	/**
	 * Builds the whole plan and, when every step succeeded, starts servicing it before returning
	 * true. A remote record without an id, or an item that fails to build, makes it return false
	 * and leaves the queue unserviced. Queue order is server-only downloads, new uploads,
	 * linked-pair actions, local deletes, then remote renames, so a renamed linked script gets its
	 * content action before its rename. remoteList is edited in place.
	 */
	public boolean determineOrderOfService(List<JSONObject> remoteList) {
		if(!queue.isEmpty()) {
			queue.clear();
		}
		boolean ok = true;
		List<ScriptDocument> localUnlinked = new ArrayList<ScriptDocument>();	// These have never been to the server
		List<JSONObject> remoteOnly = new ArrayList<JSONObject>();	// They exist in the cloud but not locally
		List<ScriptDocument> linkedLocalDocuments = new ArrayList<ScriptDocument>();
		List<JSONObject> linkedRemoteRecords = new ArrayList<JSONObject>();
		List<ScriptDocument> linkedLocalDocuments_RENAMED  = new ArrayList<ScriptDocument>();
		List<JSONObject> linkedRemoteRecords_RENAMED = new ArrayList<JSONObject>();
		List<ScriptDocument> localServerMarkedForDelete = new ArrayList<ScriptDocument>();
		// Holds each local document's ID at the same index as localDocumentsList; the IDs are read
		// before any missing metadata is loaded in the next loop, and the remote-only scan reads
		// just those first entries.
		List<String> localIDList = new ArrayList<String>();
		// A tombstone (deleted 1) is a script gone from the server, as if it were not listed
		for(int i=remoteList.size()-1; i>=0; i--) if(remoteList.get(i).optInt("deleted") == 1) remoteList.remove(i);
		
		for(int localIndex=0; localIndex<localDocumentsList.size(); localIndex++) {
			localIDList.add(localDocumentsList.get(localIndex).getID());
		}
		// Walk the local docs
		for(int localIndex = 0; localIndex<localDocumentsList.size(); localIndex++) {
			ScriptDocument doc = localDocumentsList.get(localIndex);
			
			// Metadata is loaded on demand because the etag, update stamp and parent title are
			// read from it later; a load failure is logged, and the document is still classified.
			if(!doc.isMetadataLoaded()) {
				try {
					doc.loadMetadata();
				} catch(IOException e) {
					moan("local doc metadata COULD NOT BE loaded");
				}
			}
			String remoteID = localIDList.get(localIndex);
		
			 // Get the ID from the local content Null if not loaded
			if(remoteID==null||remoteID.length()==0) {
				localUnlinked.add(localDocumentsList.get(localIndex)); // never uploaded to the server
			} else {
				// not null IDString so need to see if it matches anything on the server.
				int matchedIndex = -1;
				// Takes the first remote record with the same id; a record without an id marks the
				// plan as failed, but the scan goes on.
				boolean hasRemoteID = false;
				for(int remoteIndex=0; remoteIndex<remoteList.size(); remoteIndex++) {
					if(!hasRemoteID) {
						try {
							if(remoteID.equals(remoteList.get(remoteIndex).getString("id"))) {
								matchedIndex = remoteIndex;
								hasRemoteID=true;
							}
						} catch(JSONException e) {
							moan("JSON exception (NO ID) processing remote list");
							ok = false;
						}
					}
				}
				if(hasRemoteID) {
					linkedLocalDocuments.add(localDocumentsList.get(localIndex));
					linkedRemoteRecords.add(remoteList.get(matchedIndex));
					localIDList.add(remoteID); // this local item matches a remote item.
					// A renamed linked script is also recorded in the rename lists, which gives it
					// a second queue item after its content action.
					if(localDocumentsList.get(localIndex).getRenamedSinceLastSync()) {
						linkedLocalDocuments_RENAMED.add(localDocumentsList.get(localIndex));
						linkedRemoteRecords_RENAMED.add(remoteList.get(matchedIndex));
					}
				} else {
					// Hey!  This local document *used* to be in the cloud, but now isn't 
					localServerMarkedForDelete.add(localDocumentsList.get(localIndex));
				}
			}			
		}	 // End Loop over local docs 
		
		
				// Compile list of existing remote items with no local counterpart
				for(int remoteIndex=0; remoteIndex<remoteList.size(); remoteIndex++) {
					// A remote record is server-only when its id matches none of the local IDs;
					// for example, remote ids A and B against local IDs A and an empty one give
					// remoteOnly = [B].
					String rid;
					try {
						rid = remoteList.get(remoteIndex).getString("id");
						boolean hasLocal = false;
						for(int localIndex=0; localIndex<localDocumentsList.size(); localIndex++) {
							// Get the ID from the local content
							if(!hasLocal) {
								if(rid!=null) {
									if(localIDList.get(localIndex) != null) {
										if(rid.equals(localIDList.get(localIndex))) {
											hasLocal = true;
										}
									}
								}
							}
						}
						if(!hasLocal) {
							remoteOnly.add(remoteList.get(remoteIndex));
						}
					} catch (JSONException e) {
						ok = false;
					}
				}
			
		
				// create a schedule for "never synced before" items
				if(ok) {
				// Server-only records become new downloads with no document; the local folder is
				// created when the item runs.
				for(int i=0; i<remoteOnly.size(); i++) {
					JSONObject object = remoteOnly.get(i);
					try {
						CXSyncQueueItem item = new CXSyncQueueItem();
						item.jsonRecord = object;
						item.disposition = SYNC_MODE_DOWNLOAD ;
						item.isNew = true;
						item.document = null; 
						queue.add(item);
					} catch(Exception e) {
						moan("JSON exception processing remote only list");
						ok = false;
					}
				}
				}
				// create a schedule for local items that were never uploaded
				if(ok) {
					for(int i = 0; i<localUnlinked.size(); i++) {
						ScriptDocument doc = localUnlinked.get(i);
						// Unlinked scripts flagged for delete were never on the server, so they
						// join the local-delete list instead of being uploaded.
						boolean neverUploaded = doc.getID() == null || doc.getID().length() == 0;
						if(neverUploaded) {
							if(doc.isScriptFlaggedForDelete()) {
								localServerMarkedForDelete.add(doc);
							} else {
								CXSyncQueueItem item = new CXSyncQueueItem();
								item.jsonRecord = null;
								item.disposition = SYNC_MODE_UPLOAD_NEW;
								item.localTitle = doc.getTitle();
								item.document = localUnlinked.get(i);
								queue.add(item);
							}
						}
					}
				}
				
				// create a plan to sync linked local and remote items
				if(ok) {
					for(int i=0; i<linkedLocalDocuments.size(); i++) {
						
						// A missing key leaves the etag or updated value null, which forces a
						// conflict below; a missing parent title stays empty and is still compared
						// as a title.
						JSONObject localJSONObject = linkedLocalDocuments.get(i).getMetadata();
						JSONObject remoteJSONObject = linkedRemoteRecords.get(i);
						String localEtag = null;
						try {
							localEtag = localJSONObject.getString("etag");
						} catch (JSONException e) {
							moan("no LOCAL etag exception");
						}
						String remoteEtag = null;
						try {
							remoteEtag = remoteJSONObject.getString("etag");
						} catch (JSONException e) {
							moan("no REMOTE etag exception");
						}
						String localUpdated = null;
						try {
							localUpdated = localJSONObject.getString("updated");
						} catch (JSONException e) {
							moan("no LOCAL updated exception");
						}
						String remoteUpdated = null;
						try {
							remoteUpdated = remoteJSONObject.getString("updated");
						} catch (JSONException e) {
							moan("no REMOTE updated exception");
						}
						String localParentTitle="";
						try {
							localParentTitle = localJSONObject.getString("parentTitle");
						} catch (JSONException e) {
							moan("no LOCAL ParentTitle exception");
						}
						String remoteParentTitle="";
						try {
							remoteParentTitle = remoteJSONObject.getString("parentTitle");
						} catch (JSONException e) {
							moan("no REMOTE updated exception");
						}
						
						
						
						boolean flaggedForDelete = linkedLocalDocuments.get(i).isScriptFlaggedForDelete();
						boolean modifiedLocally = linkedLocalDocuments.get(i).getModifiedSinceLastSync();

						// A local delete flag wins over any content change; the remote delete runs
						// first, and its completion adds the local delete.
						if(flaggedForDelete) { // local content has flagged for delete
							// Send a delete remote instruction.
							CXSyncQueueItem item = new CXSyncQueueItem();
							item.jsonRecord = remoteJSONObject;
							moan(" Delete Remote Script ");
							item.disposition = SYNC_MODE_DELETE_REMOTE;
							item.document = linkedLocalDocuments.get(i);
							item.localTitle = linkedLocalDocuments.get(i).getTitle();
							item.localMetadata = localJSONObject;
							queue.add(item);
							
						} else {
							// It's *not* marked for delete
							if(localEtag==null||remoteEtag==null||localUpdated==null||remoteUpdated==null) {
								// Missing etag or updated stamp: leave it to the user as a conflict
								CXSyncQueueItem item = new CXSyncQueueItem();
								item.jsonRecord = remoteJSONObject;
								item.disposition = SYNC_MODE_CONFLICT;
								item.document = linkedLocalDocuments.get(i);
								item.localTitle = linkedLocalDocuments.get(i).getTitle();
								item.localMetadata = localJSONObject;
								queue.add(item);								
							} else {
								/*
								 * Etag determines if local and remote are exactly the same version.
								 *  => same etag, local modified: upload
								 *  => different etag, local modified: conflict
								 *  => same etag, not modified: refresh metadata if "updated" or parent title differ
								 *  => different etag, not modified: download
								 */
								
								if(localEtag.equals(remoteEtag) && modifiedLocally) {
									// Same etag means the server still holds the version this edit
									// started from, so the local change can be pushed.
									try {
										CXSyncQueueItem item = new CXSyncQueueItem();
										item.jsonRecord = remoteJSONObject;
										item.disposition = SYNC_MODE_UPLOAD;
										item.document = linkedLocalDocuments.get(i);
										item.localTitle = linkedLocalDocuments.get(i).getTitle();
										queue.add(item);
									} catch(Exception e) {
										moan("JSON exception processing buffered list");
										ok = false;
									}
								} else if(!localEtag.equals(remoteEtag) && modifiedLocally) {
									// Both sides changed since the shared version, so the user
									// decides.
									try {
										CXSyncQueueItem item = new CXSyncQueueItem();
										item.jsonRecord = remoteJSONObject;
										item.disposition = SYNC_MODE_CONFLICT;
										item.document = linkedLocalDocuments.get(i);
										item.localTitle = linkedLocalDocuments.get(i).getTitle();
										item.localMetadata = localJSONObject;
										queue.add(item);
									} catch(Exception e) {
										moan("JSON exception processing buffered list");
										ok = false;
									}
								} else if(localEtag.equals(remoteEtag)) { // local and remote are exaclty the same version
										// Content is identical and only metadata may need
										// refreshing. Example: equal etags, equal update stamps
										// and parent titles "Act 1" and "Act 2" queue a metadata
										// refresh; if all three are equal, nothing is queued.
										if(!localUpdated.equals(remoteUpdated)) {
											CXSyncQueueItem item = new CXSyncQueueItem();
											item.jsonRecord = remoteJSONObject;
											item.disposition = SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY;
											item.document = linkedLocalDocuments.get(i);
											queue.add(item);
										} else {
											if(!localParentTitle.equals(remoteParentTitle)) {
												CXSyncQueueItem item = new CXSyncQueueItem();
												item.jsonRecord = remoteJSONObject;
												item.disposition = SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY;
												item.document = linkedLocalDocuments.get(i);
												queue.add(item);
											}
										}

								} else { // etag differs; edit contained in remote differs from etag contained within local edit.
									// Only the server changed, so its content replaces the local
									// copy.
									try {	
										moan(String.format("download: local not modified :: Etag Local: %s Remote: %s ", localEtag, remoteEtag));											
										CXSyncQueueItem item = new CXSyncQueueItem();
										item.jsonRecord = remoteJSONObject;
										item.disposition = SYNC_MODE_DOWNLOAD ;
										item.document = linkedLocalDocuments.get(i);
										queue.add(item);
									} catch(Exception e) {
										moan("JSON exception processing buffered list");
										ok = false;
									}
								}
							}
						}
					}
				}
					
				if(ok) {
					// Covers scripts the server no longer lists, tombstones included, and unlinked
					// scripts flagged for delete.
					for(int i=0; i<localServerMarkedForDelete.size(); i++) {
						CXSyncQueueItem item = new CXSyncQueueItem();
						item.disposition = SYNC_MODE_DELETE_LOCAL;
						item.document = localServerMarkedForDelete.get(i);
						item.localTitle = localServerMarkedForDelete.get(i).getTitle();
						queue.add(item);
					}
				}
				
				if(ok) {
					// Renames run last, after any content action for the same script.
					for(int i = 0; i<linkedLocalDocuments_RENAMED.size(); i++) {
						
						CXSyncQueueItem item = new CXSyncQueueItem();
						item.disposition = SYNC_MODE_RENAME_REMOTE;
						item.jsonRecord = linkedRemoteRecords_RENAMED.get(i);
						item.document = linkedLocalDocuments_RENAMED.get(i);
						item.localTitle = linkedLocalDocuments_RENAMED.get(i).getTitle();
						queue.add(item);
					}
				}
				
				// Servicing starts synchronously from inside planning, so by the time true is
				// returned the first task has already been started.
				if(ok) {
					startServicingQueueOperations();
				} else {
					moan("Error Determining Order of Service -- not processing list"); 
				}
				return ok;
	}
	
	/**
	 * Replaces, one for one, every character other than ASCII letters, digits, underscore and
	 * space: "Act 1: Draft!" becomes "Act 1_ Draft_".
	 */
	public String generateSafeFileName(String s){
		return s.replaceAll("[^a-zA-Z_0-9 ]", "_");
	}
	
	/**
	 * Creates a new local script directory with an info.plist for a server title and type,
	 * using a file-safe version of the title, and returns its ScriptDocument.
	 * @param title (String) 
	 */
	ScriptDocument generateNewScriptDocumentWithTitleAndType(String title, String typeString ) {
		String scriptDirectoryName;
		String safeTitle = generateSafeFileName(title);
		String scriptType = "";
		
		// "application/x-taldevik-script+xml; taldevikType=screenplay" splits into a prefix and
		// "screenplay". A string without the marker is used whole as the type. Two markers give
		// three parts and fall back to screenplay.
		String[] typeParts = typeString.split("taldevikType=");
		
		if(typeParts.length == 2) { 
			scriptType = typeParts[1];
		} else if(typeParts.length == 1) {
			scriptType = typeParts[0];
		} else {
			scriptType = "screenplay";
		}
		
		
		// Server type names map to local folder suffixes, screenplay to film and audiovisual to
		// av; any other type is used as given once it is made file-safe.
		if(scriptType.equals("screenplay")) {
			scriptType = "film";
		} else if(scriptType.equals("audiovisual")) {
			scriptType = "av";
		}
		
		String safeType = generateSafeFileName(scriptType);
		// Example: title "Act One" with the screenplay type gives "<customFilesDir>/Act One.film".
		scriptDirectoryName = "/" + safeTitle + "." + safeType;
		String DIRHOME = customFilesDir+scriptDirectoryName;
		
		File scriptRootDirectory = null;
	    File scriptFile;
	    
	    // An exception anywhere in this block is swallowed; scriptRootDirectory is then still null
	    // when the document is built.
	    try {
	    	// If that folder exists, suffixes _1, _2 and so on are tried in turn, so a second "Act
	    	// One" download becomes Act One_1.film.
	    	int unique = 1;
	    	File candidateDirectory = new File(DIRHOME);
	    	while(candidateDirectory.exists()) {
	    		// name taken; try appending a number
	    		String newPath = "/" + safeTitle + "_" + unique + "." + safeType;
	    		DIRHOME = customFilesDir+newPath;
	    		candidateDirectory = new File(DIRHOME);
	    		unique ++;
	    	}
	    	
			// mkdirs also creates customFilesDir if it is missing.
			candidateDirectory.mkdirs();
			String scriptFilePath = DIRHOME + "/" + "script.xhtml";
			scriptFile = new File(scriptFilePath);
			scriptRootDirectory = new File(DIRHOME);
	
		} catch (Exception e) {
		}
		  
		String infoPlistPath = DIRHOME + "/" + "info.plist";
		File infoPlistFile = new File(infoPlistPath);
		// The plist stores the safe title rather than the server title, and both sync flags as
		// false, so the new script does not look modified or deleted on the next plan. Write
		// failures are only logged, and the document is still returned.
		if(!infoPlistFile.exists()) {
			try {
			    BufferedOutputStream infoStream = new BufferedOutputStream(new FileOutputStream(infoPlistFile )); 
	        	Map<String, Object> infoMap = new HashMap<String, Object>(2);
	        	infoMap.put("type", scriptType); 
	        	infoMap.put("title", safeTitle);
	        	infoMap.put("modifiedSinceLastSync", new Boolean ( false ));
	        	infoMap.put("flaggedForLocalDelete", new Boolean ( false ));
	        	PlistSerializer infoSerializer = new PlistSerializer();
				infoSerializer.setOutput(infoStream, "UTF-8");
				infoSerializer.serializePlist(infoMap);
				infoStream.close();
				
			} catch (IOException e) {
			    Log.w("ExternalStorage", "Error writing file", e);
			    
			} catch (PlistFormatException e) {
				  Log.w("ExternalStorage", "Error writing file", e);
			}
		}

		ScriptDocument scriptDocument = new ScriptDocument(scriptRootDirectory);
		return scriptDocument;
				
	};

	////////////////////// FETCH LIST TASK //////////////////////////////
	
	private void requestFetchScriptListAsynchronous() {
		// The phase is set before the task starts so that FetchListReturnedList accepts the list.
		syncPhase = SyncPhaseEnum.SYNC_PHASE_FETCHING_LIST;
		
		try {
			FetchListTask fetchListTask = new FetchListTask();
			fetchListTask.delegateAccountManager = delegateAccountManager;
			fetchListTask.delegateServerConfig = serverConfig;
			fetchListTask.delegateFetchListProgressInterface = this;
			// The list comes back through the fetch-list interface, not the sync progress one.
			fetchListTask.delegateSyncProgressInterface = null;
			// The plan needs the whole list (a linked script missing from it is evicted), so no
			// modified-since is sent
			delegateAccountManager.setLastSyncTime(null);
			fetchListTask.start();
		} catch (Exception e) {
			// A failure to start is only logged, and no delegate is told.
			moan(e.toString());
		}
	}
	
	////////////////////// Listener Methods from Super Interface Interface //////////////////////////////

	
	// Implements the SyncProgressInterface
	public void SyncStarted(int numScriptsToProcess) {
		if(syncResultsDelegate!=null) {
			// The +1 counts the list fetch as one unit, on the same scale as the progress ticks.
			syncResultsDelegate.SyncStarted(numScriptsToProcess+1);
		} else {
			moan("Sync Controller: No Sync Results Delegate");
		}
	}

	public void SyncFinished(int numScriptsProcessed, List<String> errorList) {
		if(syncResultsDelegate!=null) {
			// numScriptsProcessed is the queue length, so with 3 items the delegate receives 4.
			syncResultsDelegate.SyncFinished(numScriptsProcessed+1,errorList);
		} else {
			moan("Sync Controller: No Sync Results Delegate");
		}
	}
	
	public void SyncFailedWithError(String errorString) {
		if(syncResultsDelegate!=null) {
			syncResultsDelegate.SyncFailedWithError(errorString);
		} else {
			moan("Sync Controller: No Sync Results Delegate");
		}

	}
	
	public void SyncAuthorizationRequired() {
		if(syncResultsDelegate!=null) {
			syncResultsDelegate.SyncAuthorizationRequired();
		} else {
			moan("SyncTask: No Sync Results Delegate");
		}
	}
	

	/**
	 * Passes this controller along so the results delegate can call back one of the resolveItemTo
	 * methods with the same ordinal.
	 */
	public void resolveConflictForScriptDocument(ScriptDocument theDocument, int ordinal, SyncController syncController) {
		if(syncResultsDelegate!=null) {
			syncResultsDelegate.resolveConflictForScriptDocument(theDocument, ordinal, syncController);
		} else {
			moan("Sync Controller: No Sync Results Delegate");
		}
	}
	
	//////////////////////  Implements: CXFetchListProgressInterface //////////////////

	public void FetchListReturnedList(List<JSONObject> list) {
		if(syncResultsDelegate!=null) {
			// The fetch step reports 1 at its start and 2 on return, on a scale of 100, because
			// the queue size is not known yet.
			syncResultsDelegate.SyncProgressTick(2, 100);
		}
		
		// A list that arrives outside the fetching phase is dropped; a plan that fails is reported
		// as a sync failure.
		if (syncPhase != SyncPhaseEnum.SYNC_PHASE_FETCHING_LIST) {
			moan("List Returned but not Fetching List");
		} else if(!determineOrderOfService(list)) {
			FetchListTaskFailedWithError("Error Determining Order Of Service");
		}
	}

	
	public void FetchListTaskStarted() {
		if(syncResultsDelegate!=null) {
			syncResultsDelegate.SyncProgressTick(1, 100);
		}
				
	}
	
	public void FetchListTaskCancelled() {
	}
	
	public void FetchListTaskCompleted() {
	}
	
	/**
	 * Ends the sync through the results delegate's failure callback instead of SyncFinished.
	 */
	public void FetchListTaskFailedWithError(String errorMessageString) {
		moan("FEtchList Failed with Error |" + errorMessageString + "| Send Sync Finished");
		SyncFailedWithError(errorMessageString);
	}

	public void FetchListAuthorizationRequired() {
		moan("FEtchList Auth Required");
		SyncAuthorizationRequired();
	}
	
	////////////////////// CXSyncProgressInterface //////////////////////////////
	public void SyncTaskStarted() {
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskStarted();
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}

	}
	
	public void SyncTaskItemNeedsRenameAfterUpload(int ordinal) {
		
	}

	/**
	 * Treats the completed task as the item at queuePosition, since tasks run one at a time. The
	 * inserted delete-local item sits at position+1, which is the item the advance below runs
	 * next. In the authentication-requested phase a completion restarts the list fetch instead of
	 * advancing.
	 */
	public void SyncTaskCompleted() {
		
		// special cases: a finished remote rename clears the rename flag,
		// a finished remote delete is followed by a local delete
		CXSyncQueueItem item = queue.get(queuePosition);
		if(item.disposition == SYNC_MODE_RENAME_REMOTE) {
			item.document.setRenamedSinceLastSync(false);
		}
		
		if(item.disposition == SYNC_MODE_DELETE_REMOTE) {
			CXSyncQueueItem newItem = new CXSyncQueueItem();
			newItem.disposition = SYNC_MODE_DELETE_LOCAL;
			newItem.localTitle = item.document.getTitle();
			newItem.document = item.document;
			queue.add(queuePosition+1, newItem);
		}
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskCompleted();
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
		
		if(syncPhase == SyncPhaseEnum.SYNC_PHASE_AUTHENTICATION_REQUESTED) {
			requestFetchScriptListAsynchronous();
		} else if(syncPhase == SyncPhaseEnum.SYNC_PHASE_SYNCING) {
			advanceQueuePositionAndFinishIfDone();
		}
	}

	public void SyncTaskCancelled() {
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskCancelled();
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
	}

	
	public void SyncTaskProgressChanged() {
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskProgressChanged();
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
	}
	

	
	
	/**
	 * The item is found by the ordinal the task was given; its error message is stored for the
	 * final summary and the queue moves on, so one failure does not stop the remaining items.
	 */
	public void SyncTaskFailedWithError(int ordinal, String errorString) {
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskFailedWithError(ordinal, errorString);
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
		
		if(syncPhase == SyncPhaseEnum.SYNC_PHASE_SYNCING) {
			// Must be in the middle of a sync queue.  Remember if the stop was error-free or not.
			queue.get(ordinal).setErrorMessage(errorString);
			
			if(queue.get(ordinal).disposition == SYNC_MODE_DOWNLOAD)  {
				if(queue.get(ordinal).isNew) {
					// User downloaded an unrecognized item, didn't work. 
			
						
				} else {
					// User registered a conflict item, didn't work
					
				}
			}
			advanceQueuePositionAndFinishIfDone();
		}
		
	}
	
	public void SyncTaskReturnedResult(String response) {
		if(delegateSyncProgressManager!=null) {
			// The delegate receives the literal "OK" rather than the response text.
			delegateSyncProgressManager.SyncTaskReturnedResult("OK");
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
		
	}
	
	public void SyncTaskReturnedList(List<JSONObject> list) {
		if(delegateSyncProgressManager!=null) {
			delegateSyncProgressManager.SyncTaskReturnedList(list);
		} else {
			moan("Sync Controller: No Sync Progress Delegate");
		}
		
		// A list delivered through the progress interface while fetching is planned the same way.
		if (syncPhase != SyncPhaseEnum.SYNC_PHASE_FETCHING_LIST) {
			moan("List Returned but not Fetching List");
		} else {
			determineOrderOfService(list);
		}
	}
	
	////////////////////// CXConflictResolutionInterface //////////////////////////////
	/**
	 * This method gets called by the delete local task when it gets an evict local request.
	 */
	public boolean deleteScriptDocument(ScriptDocument theDocument, int ordinal, SyncController syncController) {
		return theDocument.evictLocalScript();
	}
	
	public void resolveItemToUpload(ScriptDocument theDocument, int ordinal) {
		// Only the item at queuePosition can be resolved; a mismatched ordinal is logged and
		// otherwise ignored. A matching item is rerun in place as an upload without advancing the
		// position, so the upload's completion is what moves the queue on.
		if(ordinal != queuePosition) {
			moan("*** WARNING *** QUEUE POSITION " + queuePosition + " with expected ordinal " + ordinal);
			
		} else {
			queue.get(ordinal).disposition = SYNC_MODE_UPLOAD;
			moan("Resolve to Upload ** CONFLICT **");
			performCurrentQueueOperation();
		}
	}
	/**
	 * Triggered when the user resolves a conflict in favour of the remote version;
	 * the current queue item is switched to a download and performed.
	 * @param theDocument
	 * @param ordinal
	 */
	public void resolveItemToDownload(ScriptDocument theDocument, int ordinal) {
		if(ordinal != queuePosition) {
			moan("*** WARNING *** QUEUE POSITION " + queuePosition + " with expected ordinal " + ordinal);
			
		} else {
			// Rerun in place; the position is not advanced, so the download's completion is what
			// moves the queue on.
			queue.get(ordinal).disposition = SYNC_MODE_DOWNLOAD;
			moan("Resolve to Download ** CONFLICT **");
			performCurrentQueueOperation();
		}
		
	} public boolean updateMetadataForScriptDocument(ScriptDocument theDocument, JSONObject record, int ordinal, SyncController syncController) {
		// Returns true only when the record was saved; a null document or an IOException gives
		// false.
		if(theDocument != null) {
			try {
				theDocument.updateMetadataWithJSONWithSave(record);
				return true;
			}catch(IOException e) {
				moan("Sync Controller: Error updating Metadata for document");
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	public void resolveItemToIgnore(ScriptDocument theDocument, int ordinal) {
		if(ordinal != queuePosition) {
			moan("*** WARNING *** QUEUE POSITION " + queuePosition + " with expected ordinal " + ordinal);
			
		} else {
			// Reruns the item at the same position as an IgnoreTask.
			queue.get(ordinal).disposition = SYNC_MODE_IGNORE;
			moan("Choose to Ignore ** CONFLICT **");
			performCurrentQueueOperation();
		}
	}

	/**
	 * Empty hooks called once per planned action before servicing starts; override them to react
	 * to the plan.
	 */
	public void notifyWillUpdateRemoteScriptWithId(String id) {}
	public void notifyWillIgnoreScriptWithId(String id) {}
	public void notifyWillCreateRemoteScriptWithTitle(String title) {}
	
	public void notifyWillDownloadScriptWithId(String id) {}
	public void notifyWillDeleteRemoteScriptWithId(String id) {}
	public void notifyWillDeleteLocalScriptWithId(String id) {}
	public void notifyWillRenameRemoteScriptWithId(String id) {}
	public void notifyWillRenameLocalScriptWithId(String id) {}
	public void notifyWillConflictScriptWithId(String id) {}

	
	////////////////////// Logging and Error Messages //////////////////////////////
	private void moan(String s) {
		// debugVerbose is a constant false, so as shown every moan call is silent.
		if(debugVerbose)Log.e(TAG, s);
	}
	
	
	
	
	
}
