/*
 * Runs a full cloud sync of the local script documents while a progress dialog blocks the screen.
 * onStart shows that dialog and, the first time, startSync gathers the documents whose script file
 * exists and hands them to a SyncController with this activity as its results delegate. The
 * controller's callbacks post progress ticks and conflict prompts to mHandler, which updates the
 * dialog or shows the conflict dialog, and the conflict buttons pass the user's choice back to the
 * controller. Finish, failure and success callbacks all end in finishSync, the auth callback ends
 * on its own, and each clears the needsCloudSync preference and sets a result before finishing.
 */
package com.taldevik.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevik.script.R;
import com.taldevik.script.ScriptDocument;
import com.taldevik.script.ScriptFileManager;
import com.taldevik.script.activity.Script;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncActivityAgnostic extends Activity implements CXSyncResultsInterface {

	private final static String TAG = "SyncActivityAgnostic";
	private final static boolean debugVerbose = false;

	// Handles to UI widgets
	Button button1;
	Button button2;
	int typeBar;
	ProgressDialog progDialog;

	/*
	 * Result codes 
	 */
	static final int SYNC_RESULT_AUTH_REQUIRED = 1;

	// For starting calls
	static final int START_SYNC_CALL = 2;

	public CXAccountManager mAccountManager = null;

	// For Synchronization
	private SyncController mSyncController;

	/**
	 * The document waiting for a conflict choice, with its ordinal and title; a later conflict
	 * call overwrites all three, and the conflict dialog reads them when it is built and when a
	 * button is pressed.
	 */
	private ScriptDocument mConflictDocument;
	private int mConflictDocumentOrdinal;
	private String mConflictDocumentTitle;

	// For dialogs
	static final int DIALOG_SYNC_IN_PROGRESS_ID = 0;
	/**
	 * Also used as the Handler message code that asks for the conflict dialog, while message code
	 * 0 carries a progress tick.
	 */
	static final int DIALOG_SYNC_CONFLICT_ID = 1;
	static final int DIALOG_SYNC_COMPLETED = 2;

	// Sync in progress dialog
	private boolean showingSyncInProgressDialog = false;

	/**
	 * Uses the app's external files directory when Script allows external storage and reports it
	 * available, else internal storage; startSync and getScriptDocument both call it, so the
	 * documents and the controller share one root.
	 */
	private File getCustomFilesDir() {

		File scriptsRoot = null;
		// To obtain primary storage

		if (Script.USE_EXTERNAL_STORAGE && Script.externalStorageAvailable()) {
			scriptsRoot = getExternalFilesDir(null);
		} else {
			scriptsRoot = getFilesDir();
		}

		return scriptsRoot;
	}

	private ScriptDocument getScriptDocument(String filename) {

		File scriptsRoot = getCustomFilesDir();
		File documentFile = new File(scriptsRoot + "/" + filename);
		ScriptDocument document = new ScriptDocument(documentFile);

		// Metadata is loaded only once per document; on IOException the document is still
		// returned, without metadata.
		if (!document.isMetadataLoaded()) {
			try {
				document.loadMetadata();
			} catch (IOException e) {
				moan("ERROR loading Metadata for Script Document");
			}
		}

		return document;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Below Honeycomb the orientation is fixed so the sensor does not rotate the screen.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	protected void onStart() {
		super.onStart();
		moan("SyncActivityLandscape:onStart");
		// The progress dialog is shown before startSync, and showDialog builds it at once through
		// onCreateDialog, so progDialog exists when the controller calls SyncStarted and
		// SyncProgressTick.
		showDialog(DIALOG_SYNC_IN_PROGRESS_ID);

		// onStart runs each time the activity comes back to the foreground; the sync it started
		// first goes on, so a new one starts only when there is none.
		if (mSyncController == null)
			startSync();
		// Paired with activityStop in onStop for the analytics tracker.
		EasyTracker.getInstance(this).activityStart(this);
	}

    @Override
    protected void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
    
	/*
	 * Sync Related
	 */
	private void startSync() {

		moan("SyncActivity:  ** start the sync ** ");

		mSyncController = new SyncController();

		CXAccountManager accountDelegate = CXAccountManager.defaultManager(this);

		mSyncController.delegateAccountManager = accountDelegate;

		// get List of Files
		ScriptFileManager scriptFileManager = new ScriptFileManager(getCustomFilesDir());

		String[] scriptFilenames = null;
		try {
			scriptFilenames = scriptFileManager.getListOfFiles();
		} catch (RuntimeException e) {

			// If the file list cannot be read, the sync goes on with no local documents instead of
			// failing.
			scriptFilenames = new String[0];
		}

		List<ScriptDocument> scriptList = new ArrayList<ScriptDocument>();
		ScriptDocument[] theDocument = new ScriptDocument[scriptFilenames.length];

		// check if Script present
		for (int i = 0; i < scriptFilenames.length; i++) {
			theDocument[i] = getScriptDocument(scriptFilenames[i]);

			// Only documents whose script file exists are synced; the rest are logged and left out
			// of scriptList.
			if (theDocument[i].isScriptFilePresent() == true) {

				scriptList.add(theDocument[i]);

			} else {

				moan("Sync Activity Skipping document Because Script File Not PResent " + scriptFilenames[i]);

			}
		}

		// Every controller field, the delegate included, is set before start, so its first
		// callback already reaches this activity.
		mSyncController.localDocumentsList = scriptList;
		mSyncController.customFilesDir = getCustomFilesDir();

		mSyncController.syncResultsDelegate = this;

		// kick off the sync
		mSyncController.start();

	}

	private void completelyFinishSync() {

		moan("SyncActivity:  ** finish the sync ** ");

		// Removing needsCloudSync from the "activity.Script" preferences marks that no sync is
		// pending; commit writes it synchronously before finish.
		SharedPreferences appsPreferences = getSharedPreferences("activity.Script", MODE_PRIVATE);

		appsPreferences.edit().remove("needsCloudSync").commit();

		this.setResult(RESULT_OK);
		this.finish();
	}

	private void finishSync() {

		// allFinished is only logged; the activity finishes with RESULT_OK whether or not
		// controller tasks are still running.
		boolean allFinished = mSyncController.allFinished();
		if (allFinished == true) {

			moan("*** Sync Controller    *** TASKS ALL CLEAR *** ");
		} else {
			moan("*** Sync Controller    *** TASKS STILL OPERATING *** ");
		}
		completelyFinishSync();

	}

	@Override
	public void SyncAuthorizationRequired() {

		moan("Sync: Auth Required");
		// Sync Authorization Required
		try {
			// dismissDialog throws IllegalArgumentException when no dialog with this id was shown,
			// so that case is caught and the auth path goes on.
			dismissDialog(DIALOG_SYNC_IN_PROGRESS_ID);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		SharedPreferences appsPreferences = getSharedPreferences("activity.Script", MODE_PRIVATE);

		appsPreferences.edit().remove("needsCloudSync").commit();
		
		// Result code 1 differs from the RESULT_OK that every other ending sets through
		// finishSync.
		setResult(SYNC_RESULT_AUTH_REQUIRED);
		this.finish();

	}

	public void CXSyncSucceeded() {
		moan("SyncActivity: sync succeeded ");

		moan("Ensure All Tasks have completed ... before finish sync and destroy the activity");
		moan("1 > About to call finish Sync");
		finishSync();
	}

	@Override
	public void resolveConflictForScriptDocument(ScriptDocument aDocument, int ordinal, SyncController aController) {

		moan("Script: resolve conflict for Script Document  ");
		mConflictDocument = aDocument;
		mConflictDocumentOrdinal = ordinal;
		mConflictDocumentTitle = aDocument.getTitle();

		// The controller passed in replaces the stored one, so the conflict buttons call the
		// controller that raised this conflict.
		mSyncController = aController;

		// Showing goes through mHandler so showDialog runs on the main thread that created the
		// handler, whatever thread calls this method.
		mHandler.sendEmptyMessage(DIALOG_SYNC_CONFLICT_ID);

		moan("About to show the Conflict Resolution dialog");

	
	}

	int maxTicks = 0;

	@Override
	public void SyncStarted(int numItemsToBeSynced) {

		moan("SyncActivityLandscape: sync received notification: SyncStarted num Items " + numItemsToBeSynced);

		// A count of zero becomes 1 so the bar has a nonzero maximum; with 0 items, the first tick
		// of 1 fills it.
		maxTicks = numItemsToBeSynced;
		if (maxTicks == 0) {
			maxTicks = 1;
		}
		progDialog.setMax(maxTicks);

		// post the initial progress tick to the handler
		Message msg = mHandler.obtainMessage();
		msg.what = 0; // progress tick message
		Bundle b = new Bundle();
		b.putInt("tick", 1);

		msg.setData(b);
		mHandler.sendMessage(msg);

	}

	@Override
	public void SyncProgressTick(int currentItem, int totalTicks) {

		moan("SyncActivityLandscape: sync received notification: SyncStarted");
		// The maximum is reset on every tick in case the total changes; for example, item 3 of 8
		// sets max 8 and then progress 3 through the handler.
		maxTicks = totalTicks;
		progDialog.setMax(maxTicks);
		Message msg = mHandler.obtainMessage();
		msg.what = 0; // progress tick message
		Bundle b = new Bundle();
		b.putInt("tick", currentItem);

		msg.setData(b);
		mHandler.sendMessage(msg);

	}

	@Override
	public void SyncFinished(int numItemsSynced, List<String> errorScriptTitles) {
		moan("SyncActivityLandscape: sync received notification: SyncFinished");
		// The failed titles are only logged; nothing here shows them to the user.
		if (errorScriptTitles.size() != 0) {
			moan("SyncActivity: sync Should Inform User of Errors in Sync of " + errorScriptTitles);
		} else {
			moan("SyncActivity: sync Error Free Sync");
		}

		moan("SyncActivity: have SCRIPT populateList()");

		moan("Ensure All Tasks have completed ... before finish sync and destroy the activity");
		moan("2 > About to call finish Sync");
		finishSync();
	}

	@Override
	public void SyncFailedWithError(String errorMessage) {
		// The error is only logged, and the activity still ends through finishSync with RESULT_OK.
		moan("SyncActivity: sync received notification: SyncFailedWithError " + errorMessage);
		moan("SyncActivity: sync COULD SHOW USER THIS ERROR " + errorMessage);
		moan("SyncActivity: sync -- make sure to trigger SCRIPT:\tpopulateList  ");

		moan("Ensure All Tasks have completed ... before finish sync and destroy the activity");
		moan("3 > About to call finish Sync");
		finishSync();

	}

	/*
	 * Dialog Creation Methods
	 */
	final Handler mHandler = new Handler() {

		// The handler is created with the activity on the main thread, so these messages run
		// there: code 0 sets the progress from the "tick" value in the data bundle, and
		// DIALOG_SYNC_CONFLICT_ID shows the conflict dialog.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				// get the current tick count and show it
				int tickCount = msg.getData().getInt("tick");

				progDialog.setProgress(tickCount);
			}
			if (msg.what == DIALOG_SYNC_CONFLICT_ID) {
				showDialog(DIALOG_SYNC_CONFLICT_ID);
			}

		}
	};

	private AlertDialog createDialogSyncCompleted() {

		moan("Create Sync Completed Dialog");

		// ProgressDialog.show creates and already shows an indeterminate dialog reading "Sync
		// Completed..."; onCreateDialog returns it for the DIALOG_SYNC_COMPLETED id.
		AlertDialog theDialog = ProgressDialog.show(SyncActivityAgnostic.this, "", "Sync Completed" + "...", true);

		return theDialog;
	}

	private AlertDialog createDialogSyncInProgress() {
		moan("Create Sync Dialog");

		// Prevents a second progress dialog: the one showing is returned again, as when saved dialogs
		// are restored after onStart has shown it. The dismiss listener set in onCreateDialog clears
		// the flag.
		if (showingSyncInProgressDialog == true) {
			moan("CreateDialog Sync but already showing dialog -- return it");
			return progDialog;
		}
		showingSyncInProgressDialog = true;

		progDialog = new ProgressDialog(this);
		// Horizontal style with a starting maximum of 100, which SyncStarted replaces with the
		// item count.
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMax(100);

		progDialog.setMessage("Syncing with Taldevik");
		progDialog.setCancelable(false); // user can not cancel the operation
		// sync operation.. do not try and
		// abandon it
		progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Returning true consumes every key, back included, so with setCancelable(false) the
			// user cannot close this dialog.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				/*
				 * Disable back and all other keys during sync
				 */
				return true;
			}
		});

		progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				moan("Setting syncProgressDialog flag to false");
				showingSyncInProgressDialog = false;

			}
		});

		return progDialog;

	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (id == DIALOG_SYNC_IN_PROGRESS_ID) {

			dialog = createDialogSyncInProgress();
		} else if (id == DIALOG_SYNC_COMPLETED) {
			dialog = createDialogSyncCompleted();
		}

		else if (id == DIALOG_SYNC_CONFLICT_ID) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// The sync_conflict layout supplies a heading, a message naming mConflictDocumentTitle
			// and three buttons; since each choice removes the dialog, the next conflict builds it
			// again with the new title.
			View layout = inflater.inflate(R.layout.sync_conflict, (ViewGroup) findViewById(R.id.layout_root));

			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.layout_root);
			ll.setBackgroundColor(Color.WHITE);

			TextView tv1 = (TextView) layout.findViewById(R.id.sync_conflict);
			String currentLine = "Sync Conflict";
			tv1.setText(currentLine);

			TextView tv2 = (TextView) layout.findViewById(R.id.changes_were_made);
			currentLine = "Since your last sync, changes were made to " + mConflictDocumentTitle;
			tv2.setText(currentLine);

			// Each button sends the stored document and ordinal to the controller as download,
			// upload or ignore, then removes the dialog so it is not reused.
			Button button1 = (Button) layout.findViewById(R.id.discard_changes);
			button1.setBackgroundResource(R.drawable.silver_button_background);
			button1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					moan("Script: Resolve: choose to Download");
					mSyncController.resolveItemToDownload(mConflictDocument, mConflictDocumentOrdinal);
					moan("Script: return from choose to Download");
					removeDialog(id);
				}
			});
			Button button2 = (Button) layout.findViewById(R.id.upload_changes);
			button2.setBackgroundResource(R.drawable.silver_button_background);
			button2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					moan("Script: Resolve: choose to Upload");
					mSyncController.resolveItemToUpload(mConflictDocument, mConflictDocumentOrdinal);

					moan("Script: return from choose to Upload");
					removeDialog(id);
				}
			});
			Button button3 = (Button) layout.findViewById(R.id.decide_later);
			button3.setBackgroundResource(R.drawable.silver_button_background);
			button3.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					moan("Script: Resolve: choose to Ignore");
					mSyncController.resolveItemToIgnore(mConflictDocument, mConflictDocumentOrdinal);

					moan("Script: return from choose to Ignore");
					removeDialog(id);
				}
			});

			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setView(layout);
			dialog = builder2.create();
			// Consume all keys; back leaves the conflict for later, as the third button does
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mSyncController.resolveItemToIgnore(mConflictDocument, mConflictDocumentOrdinal);
						removeDialog(id);
					}
					return true;
				}

			});
			// A tap outside cancels the dialog, and that too leaves the conflict for later
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mSyncController.resolveItemToIgnore(mConflictDocument, mConflictDocumentOrdinal);
				}
			});
		}

		// removeDialog drops the cached dialog, so the next showDialog for this id calls
		// onCreateDialog again. This replaces the progress dialog's own listener, so it clears the
		// progress flag here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

				if (id == DIALOG_SYNC_IN_PROGRESS_ID)
					showingSyncInProgressDialog = false;
				removeDialog(id);

			}
		});

		return dialog;
	}

	/**
	 * debugVerbose is a constant false, so no call prints anything; with it true, messages go to
	 * standard output.
	 */
	public void moan(String msg) {

		if (debugVerbose == true) {
			System.out.println(msg);
		}

	}

}
