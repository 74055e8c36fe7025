/*
 * Shows the user's scripts as a list and drives creating, renaming, soft-deleting, opening and
 * cloud-syncing them. Each script is a folder holding script.xhtml and info.plist, kept under
 * internal storage or external app storage. populateList skips folders whose plist flags them for
 * deletion or that lack script.xhtml, then sorts the rest newest first and binds them to
 * CXAdapter. Opening a script copies its folder into a database row for ScriptEditor, and
 * onActivityResult writes the edited text back into the folder. The class also runs the login and
 * account-creation dialogs as delegate for the account-manager callbacks. It counts launches in
 * its private preferences to decide when to show account reminders.
 */
package com.taldevik.script.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevik.plist.PlistFormatException;
import com.taldevik.plist.PlistParser;
import com.taldevik.plist.PlistSerializer;
import com.taldevik.script.CXAdapter;
import com.taldevik.script.HighlightOnTouchListener;
import com.taldevik.script.R;
import com.taldevik.script.ScriptDocument;
import com.taldevik.script.ScriptFileManager;
import com.taldevik.script.ScriptFileToDBMigration;
import com.taldevik.script.ScriptListItem;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountCreationStatusInterface;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXAccountManagerInterface;
import com.taldevik.sync.CXAuthenticationStatusInterface;
import com.taldevik.sync.CXServerConfig;
import com.taldevik.sync.CreateAccountTask;
import com.taldevik.sync.SyncActivityAgnostic;
import com.taldevik.sync.SyncController;
import com.taldevik.sync.UserLoginTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements the three account interfaces so the same instance can be handed to CXAccountManager,
 * UserLoginTask and CreateAccountTask. Results of those requests come back through the
 * CXAuthentication and CXAccountCreation callbacks further down.
 */
public class Script extends ListActivity implements CXAccountManagerInterface, CXAuthenticationStatusInterface, CXAccountCreationStatusInterface {
	
	private static final String TAG = "Script";
	private static final boolean debugVerbose = false;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog. Ids not listed there reach the null
	 * check at its end and show nothing.
	 */
	static final int DIALOG_CREATE_SCRIPT_ID = 0;
	static final int DIALOG_DELETE_SCRIPT_ID = 1;
	static final int DIALOG_RENAME_SCRIPT_ID = 2;
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the returning activity
	 * apart by these values.
	 */
	static final int START_LOGIN_CALL = 0;
	static final int START_ACCOUNT_CREATION_CALL = 1;
	static final int START_SYNC_CALL = 2;
	static final int START_SCRIPT_EDITOR_CALL = 3;
	/**
	 * Buffer size for every BufferedInputStream that reads an info.plist in this class.
	 */
	public static final int BUFFER_SIZE = 8192;
	
	/**
	 * onCreateDialog has an empty branch for this id, so showing it builds no dialog.
	 */
	static final int DIALOG_LOGIN_OR_CREATE_ACCOUNT_ID = 3;
	
	static final int DIALOG_THANKS_SIGN_IN_ID = 4;
	/**
	 * Kept alongside DIALOG_THANKS_SIGN_IN_ID. Neither is built in onCreateDialog, so showDialog
	 * with that id displays nothing.
	 */
	AlertDialog mThanksSignInDialog;

	/**
	 * Non-null only while the "Cloud Sync Now?" prompt from onStart is open. onStart checks it so
	 * that a second prompt is not stacked on the first.
	 */
	private Dialog mNeedSyncDialog;

	/**
	 * Snapshot of the account manager's status, taken each time requestLoginAsynchronous runs.
	 */
	private int mAccountStatus;
	/**
	 * Rebuilt by every populateList call for the storage directory in use at that moment. After a
	 * storage switch it therefore lists the new location.
	 */
	private ScriptFileManager manager;
	public EditText newFileName;
	/**
	 * Script picked by the last long press. The rename and delete dialogs read it. onPause
	 * persists its fields and loadLongClickedScript rebuilds it, so the dialogs still have a
	 * target after the activity is recreated.
	 */
	private ScriptListItem longClickedScript;
	
    // The phases of the login flow
    private static final int LOGIN_PHASE_AUTHENTICATION_REQUESTED = 0;
    /**
     * Values stored in mLoginPhase as a request moves on: set when a request starts, then
     * overwritten by the success or failure callback.
     */
    private static final int LOGIN_PHASE_AUTHENTICATION_FAILED = 1;
    private static final int LOGIN_PHASE_AUTHENTICATION_READY_TO_SYNC = 3;
    private static final int LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_REQUESTED = 4;
    private static final int LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_FAILED = 5;
    private static final int LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_SUCCEEDED_NEEDS_VERIFICATION = 6;
    private static final int LOGIN_PHASE_START_AUTHENTICATION = 7;
    private static final int LOGIN_PHASE_START_ACCOUNT_CREATION = 8;

    /**
     * Created lazily by most methods below through CXAccountManager.defaultManager, so callbacks
     * that arrive before onCreate has set it still find a manager.
     */
    CXAccountManager mAccountManager;
    
    /**
     * Guard for the sync-in-progress dialog. It is set when that dialog is built and cleared by
     * the dialog's dismiss listener.
     */
    private boolean showingSyncInProgressDialog = false;

    /**
     * Compared with resultCode when the START_ACCOUNT_CREATION_CALL request returns. The values
     * line up with the matching LOGIN_PHASE constants.
     */
    private static final int LOGIN_RESULT_AUTHENTICATION_REQUESTED = 0;
    private static final int LOGIN_RESULT_AUTHENTICATION_FAILED = 1;
    private static final int LOGIN_RESULT_AUTHENTICATION_TROUBLE = 2;
    private static final int LOGIN_RESULT_AUTHENTICATION_READY_TO_SYNC = 3;
    private static final int LOGIN_RESULT_AUTHENTICATION_ACCOUNT_CREATION_SUCCEEDED_NEEDS_VERIFICATION = 6;

    private static final int DIALOG_LOGIN_IN_PROGRESS = 0;
    static final int DIALOG_SETTINGS_ID = 6;

    static final int ACTION_BAR_ADD_SCRIPT_ID = 0;
    static final int ACTION_BAR_SYNC_ID = 1;
    static final int ACTION_BAR_HELP_ID = 2;

    // Cached login credentials
    private String mEmailAddress;
    private String mPassword;
   
	/**
	 * Public so that other classes can ask for the sync-in-progress dialog by the same id.
	 */
	public static final int DIALOG_SYNC_IN_PROGRESS_ID = 5;
    static final int DIALOG_SYNC_CONFLICT_ID = 7;
    /**
     * One static config shared by every instance. requestAccountCreation hands it to
     * CreateAccountTask.
     */
    private static CXServerConfig mServerConfig = new CXServerConfig();
        
    /**
     * Result code a sync activity returns when the session needs a login. onActivityResult answers
     * it by opening the login dialog.
     */
    static final int SYNC_RESULT_AUTH_REQUIRED = 1;

    /**
     * Target of the three buttons in the sync-conflict dialog. Each button passes
     * mConflictDocument and mConflictDocumentOrdinal to one of its resolve methods.
     */
    private SyncController mSyncController;
	/**
	 * Conflict document, ordinal and title are read when DIALOG_SYNC_CONFLICT_ID is built. The
	 * title appears in the message text.
	 */
	private ScriptDocument mConflictDocument;
	private int mConflictDocumentOrdinal;
	private String mConflictDocumentTitle;
	
	
	/**
	 * Background check for pro features started in onStart. onPause cancels it, so its
	 * onPostExecute does not run after the activity has left the foreground.
	 */
	private AsyncTask<Void,Void, Void> mCheckAccountInfoTask;
    
    /**
     * The activity's own preference file. It holds start counters, the storage choice, the
     * long-clicked script, the folder-to-row map and needsCloudSync.
     */
    private SharedPreferences mPreferences;
    
    static final int DIALOG_NETWORK_NOT_AVAILABLE = 8;

    
    /**
     * Starts at START_AUTHENTICATION. Login clicks reset it to that value, and the request methods
     * and callbacks then move it forward.
     */
    int mLoginPhase = LOGIN_PHASE_START_AUTHENTICATION;       

    /**
     * Content of the login dialog's current panel. Each panel swap inflates into the dialog's
     * frame and stores that frame here, so later findViewById calls search the panel on screen.
     */
    private View mCreateAccountDialogRootView;
    /**
     * Shared by the login/create dialog and the pro-account dialog; it holds whichever of them was
     * built last. Back-key and OK handlers dismiss through this field.
     */
    private Dialog mCreateAccountLoginDialog;
    /**
     * Set when a login or create request starts from the dialog. The success paths dismiss the
     * dialog only while it is true, then clear it.
     */
    private boolean isShowingDialogLoginInProgress = false;
    /**
     * Set once the "Thanks" panel is shown after account creation. The next authentication success
     * then shows the after-first-login panel instead of closing the dialog.
     */
    private boolean isFirstLoginAfterAccountCreate = false;
    /**
     * Set by the periodic no-account reminder so that the dialog opens with backup wording.
     * Cleared on logout or once the congratulations text has been shown.
     */
    private boolean needsToShowNoLoginInfoScreen = false;

    /**
     * Kept so that the settings list's click handler can dismiss the dialog that contains it.
     */
    private Dialog mSettingsDialog;
	/**
	 * Set to "later" when Back is pressed in the sync-conflict dialog.
	 */
	private String mConflictResolution = "";
	
	/**
	 * False below Honeycomb, where onCreate locks the orientation. Dismiss and Back handlers only
	 * switch back to sensor orientation when this is true.
	 */
	private boolean landscapeSupported = true;

	/**
	 * When true, onStart skips the needs-sync prompt. Nothing in this class sets it.
	 */
	private boolean mPreventNeedsSyncDialog = false;

	/**
	 * Characters that isValidFileName rejects. The rename dialog's error message lists them in
	 * this order.
	 */
	private static String[] invalidFileNameCharacters = {"<", ">", "&"};

    /**
     * Static, so every use of getCustomFilesDir in the process agrees on the location. onCreate
     * loads it from the "externalStorage" preference and switchStorageLocation flips it.
     */
    public static boolean USE_EXTERNAL_STORAGE = false;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.script_list);
        // Before Honeycomb the list is fixed to NOSENSOR orientation. The landscapeSupported flag
        // keeps later dismiss handlers from turning sensor rotation back on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        landscapeSupported = false;
	        this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
        } else {
        	landscapeSupported = true;
        }
        
        if (mAccountManager == null)
        	mAccountManager = CXAccountManager.defaultManager( this );
        
        // Must be set here because onStart and onResume run right after onCreate and read
        // mPreferences without a null check.
        mPreferences = getPreferences( Activity.MODE_PRIVATE );
        boolean firstTime = mPreferences.getBoolean( "firstTime", true );
        // The flag is written false before the copy, so a failed sample copy is not retried on the
        // next launch.
        if ( firstTime ) {
        	// load in sample script
        	SharedPreferences.Editor edit = mPreferences.edit();
        	edit.putBoolean( "firstTime", false );
        	edit.commit();
        	loadSampleScript();
        }
        
        // Read only after loadSampleScript, so on a fresh process the sample is written while the
        // static flag still holds its default false, which is internal storage.
        USE_EXTERNAL_STORAGE  = mPreferences.getBoolean( "externalStorage", false );
        
        // Fills the list before the button listeners are attached. onResume fills it again right
        // after.
        populateList();
        
        // The toolbar buttons lead to the same actions as the options menu: new script, sync and
        // settings.
        findViewById(R.id.new_script).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog( DIALOG_CREATE_SCRIPT_ID );
			}
		});
    	
        findViewById(R.id.new_script).setOnTouchListener(
         	      new HighlightOnTouchListener(0));
        
        findViewById(R.id.sync).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View view) {
				syncButtonPressed();
			}
		});
    	
        findViewById(R.id.sync).setOnTouchListener(
         	      new HighlightOnTouchListener(0));
        
        findViewById(R.id.settings).setOnClickListener( new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		showDialog( DIALOG_SETTINGS_ID );
        	}
        });
        
        findViewById(R.id.settings).setOnTouchListener(
        	      new HighlightOnTouchListener(0));
    }
    
    @Override
    public boolean onSearchRequested() {
        // Toggles the soft keyboard and clears any type-to-filter text on the list before the
        // standard search UI opens.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
        getListView().clearTextFilter();
        return super.onSearchRequested();
    }
    
    /**
     * Copies the bundled script.xhtml and info.plist from the assets into a new wizard-of-oz.film
     * folder, unless the asset listing has a not_first_launch entry. Any exception is logged and
     * stops the rest of the copy, so the folder may be left with only script.xhtml.
     */
    private void loadSampleScript() {
    	  AssetManager assetManager = getAssets();
    	  String [] files = null;
    	  try {
    	    // Lists the root of the assets. Only the presence of the not_first_launch name is
    	    // checked, case-insensitively.
    	    files = assetManager.list("");
    	    boolean first = true;
    	    for(String file: files) {
    	    	if (file.equalsIgnoreCase( "not_first_launch" )) {
    	    		first = false;
    	    	}
    	    }
    	    if (first) {
    	    	InputStream is;
    	    	OutputStream os;
    	    	// The ".film" suffix makes getFileExtension return "film", so the list shows the
    	    	// film icon for the sample.
    	    	File dir = new File(getCustomFilesDir() +  "/wizard-of-oz.film");
    	    	dir.mkdir();
    	    	is = assetManager.open("script.xhtml");
    	    	new File(getCustomFilesDir() + "/wizard-of-oz.film/script.xhtml").createNewFile();
    	    	os = new FileOutputStream(getCustomFilesDir() + "/wizard-of-oz.film/script.xhtml");
    	    	copyFile(is, os);
    	    	is.close();
    	    	os.flush();
    	    	os.close();
    	    	
    	    	is = assetManager.open("info.plist");
    	    	new File(getCustomFilesDir() + "/wizard-of-oz.film/info.plist").createNewFile();
    	    	os = new FileOutputStream(getCustomFilesDir() + "/wizard-of-oz.film/info.plist");
    	    	copyFile(is, os);
    	    	is.close();
    	    	os.flush();
    	    	os.close();
    	    }
    	    
    	  } catch (Exception e) {
    	    Log.e("tag", e.getMessage());
    	  }
    	  
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It closes neither stream, so callers must close
     * both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    
    @Override
    public void onPause() {
       super.onPause();
        
        // onPause can run before mPreferences has been set, so it is fetched here if needed.
        if( null == mPreferences ) {
        	mPreferences = getPreferences( Activity.MODE_PRIVATE );
        }
       // Persists the long-pressed script so the rename and delete dialogs can rebuild their
       // target. Null fields are skipped and keep their earlier stored values. No timestamp is
       // written, so the rebuilt item gets the default 0.
       if( null != longClickedScript ) {
        SharedPreferences.Editor edit = mPreferences.edit();
        if( null != longClickedScript.getDisplayName() ) {
            edit.putString( "longClickedScriptDisplayName",
                    longClickedScript.getDisplayName() );
        }
        if( null != longClickedScript.getFileName() ) {
            edit.putString( "longClickedScriptFileName", 
                    longClickedScript.getFileName() );
        }
        if( null != longClickedScript.getScriptType() ) {
            edit.putString( "longClickedScriptScriptType", 
                    longClickedScript.getScriptType() );
        }
        edit.commit();
       }
        // cancel(true) also interrupts the background request. An AsyncTask that has been
        // cancelled calls onCancelled instead of onPostExecute, so no pro prompt appears after
        // leaving.
        if( this.mCheckAccountInfoTask != null ) {
            mCheckAccountInfoTask.cancel(true);
        }
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
	    // Counts every start; launchCloudLoginIfFirstStart in onResume then reads the new total.
	    // On the very first launch this takes startCount from 0 to 1.
	    incrementStartCount();
	    
        // Check if Account has pro features
		if( mAccountManager.hasAccount() ) {
	    // Runs only when an account is stored. It asks the server's user-info endpoint whether the
	    // account has pro features, and onPostExecute decides on the UI thread whether to show the
	    // pro prompt.
	    mCheckAccountInfoTask = new AsyncTask<Void,Void, Void>() {
	    	
	    	// Set only by doInBackground and read in onPostExecute. AsyncTask orders these two
	    	// calls, so no locking is needed.
	    	private boolean mHasPro = false;
	        @SuppressWarnings("deprecation")
			@Override
			protected Void doInBackground(Void... arg0) {
			            
			            // Sends the stored session cookie, if there is one, so the request is made
			            // as the logged-in user.
			            DefaultHttpClient mHttpClient  = new DefaultHttpClient();
			            
			            Cookie cxCookie = CXAccountManager.getCXCookie();
			            
			            if( null != cxCookie )
			            {
			                mHttpClient.getCookieStore().addCookie(cxCookie);
			            }
			            
			            HttpGet request = null;
						try {
							// Any failure here, such as no network, bad JSON or a missing key, is
							// caught and leaves mHasPro false, so the run counts as a non-pro
							// start.
							request = new HttpGet(new CXServerConfig().GetServerUserInfoURL().toURI());
						            
						
			                HttpResponse response = mHttpClient.execute(request);
			                
			                
			                InputStream  responseStream = response.getEntity().getContent();
			                       BufferedReader r = new BufferedReader(new InputStreamReader(responseStream));
			                        StringBuilder total = new StringBuilder();
			                        String line;
			                        // Lines are joined without separators, which leaves JSON
			                        // parsing unaffected.
			                        while ((line = r.readLine()) != null) {
			                            total.append(line);
			                        }
			                        r.close();
			                 String jsonResult = total.toString();
			                 
			                 
			                    JSONObject jObject  = new JSONObject(jsonResult);
			                    JSONObject accountObject = jObject.getJSONObject( "account" );
			                    
			                    // Only the integer 1 in account.hasProFeatures counts as pro. Any
			                    // other value falls through to the reminder counter.
			                    if( accountObject.getInt( "hasProFeatures" ) == 1 ) {
			                        mHasPro = true;
			                    }
							} catch( Exception e ) {
								System.out.println();
							}  
						
			            
					return null;
				
			}
	        
			@Override
			protected void onPostExecute( Void unused ) {
				if( mHasPro == false ) {
	                // The counter defaults to 0 and the round to 1. Example: checks 1 to 10 raise
	                // the count from 0 to 10, and check 11 sees 10 == 10*1. It shows the prompt,
	                // deletes the count and moves the round to 2, so the next prompt needs 20 more
	                // checks.
	                int noProLoginStartCount = mPreferences.getInt( "noProLoginStartCount", 0 );
	                int noProLoginShowInfoCount = mPreferences.getInt( "noProLoginShowInfoCount", 1 );
	                if( noProLoginStartCount == (10 * noProLoginShowInfoCount) ) {
	
	                    // reset no pro noLoginStartCount
	                    SharedPreferences.Editor edit = mPreferences.edit();
	                    edit.putInt( "noProLoginShowInfoCount", ++ noProLoginShowInfoCount );
	                    edit.remove( "noProLoginStartCount" );
	                    edit.commit();
	                    
	                    // show account page for creating account
	                    showCreateProAccountDialog();
	                } else {
	                    // increment for next time
	                	mPreferences.edit().putInt( "noProLoginStartCount", ++ noProLoginStartCount ).commit();
	                }
	            }
			}
	    	
	    }.execute();
	    
		}
	    // Offers a sync on start only when no prompt is already open, when needsCloudSync has been
	    // set, and when syncAutomaticallyOnSave is on (default true). saveEditedScript sets
	    // needsCloudSync after an edit while an account is stored.
	    if( false == mPreventNeedsSyncDialog ) {
	    if( null == mNeedSyncDialog &&
	    		mPreferences.getBoolean( "needsCloudSync", false ) &&
	            mPreferences.getBoolean( "syncAutomaticallyOnSave", true ) ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder( this );
	        builder.setTitle( "Cloud Sync Now?" );
	        builder.setMessage( "You have at least one script with changes that have not yet been synced to the cloud.  Do you want to sync now?" );
	        builder.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface arg0, int arg1) {
	                // The field is cleared after dismissing so that a later onStart may show the
	                // prompt again.
	                mNeedSyncDialog.dismiss();
	                mNeedSyncDialog = null;
	                syncButtonPressed();
	                
	            }
	        } );
	        builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface arg0, int arg1) {
	                mNeedSyncDialog.dismiss();
	                mNeedSyncDialog = null;
	                
	            }
	        });
	       mNeedSyncDialog = builder.create();
	       mNeedSyncDialog.show();
	    }
	    }

        // Analytics session tracking. It is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
	}
	 @Override
	    protected void onStop() {
	        super.onStop();
	        
	        // Stop analytics tracking
	        EasyTracker.getInstance(this).activityStop(this);
	    }
    
    @Override
    public void onResume() {
       super.onResume();
    	// Refreshes the list each time the activity returns. onActivityResult runs before
    	// onResume, so text written back by saveEditedScript already shows in the list.
    	populateList();
        loadLongClickedScript();
    	launchCloudLoginIfFirstStart();
        
    }
    
    /**
     * Rebuilds the long-clicked script from preferences when the field is empty, for example after
     * the activity was recreated.
     */
    private ScriptListItem getLongClickedScript() {
        if( null == longClickedScript ) {
           loadLongClickedScript(); 
        }
        
        return longClickedScript;
    }
    /**
     * Rebuilds only when the field is null, so a script chosen by a long press in this instance is
     * never replaced by the stored one. Missing keys give empty strings and a timestamp of 0.
     */
    private void loadLongClickedScript() {
        
        // Restore the long clicked script saved in onPause
        mPreferences = getPreferences( Activity.MODE_PRIVATE );
        if( null == longClickedScript ) {
            // The icon comes from the stored script type; an empty type falls through to the
            // default script icon.
            Drawable dr = getImageForFileType( mPreferences.getString( "longClickedScriptScriptType", "" ) );
            String origSD = mPreferences.getString( "longClickedScriptDisplayName", "" );
            String origFN = mPreferences.getString( "longClickedScriptFileName", "" );
            String origST = mPreferences.getString( "longClickedScriptScriptType", "" );
            long origTS = mPreferences.getLong( "longClickedScriptTimeStamp", 0);
           longClickedScript = new ScriptListItem( dr, origSD, origFN, origST, origTS);
        }
        
        
    }
    
    /**
     * Decides at resume time whether the login/create-account dialog opens, either on first launch
     * or as a periodic reminder while no account is stored.
     */
    private void launchCloudLoginIfFirstStart() {
        // onStart has already taken the count from 0 to 1 on first launch. Incrementing it again
        // to 2 here means later resumes of the same run skip this branch.
        if ( mPreferences.getInt( "startCount", 1 ) == 1) {
            incrementStartCount();
            showCreateAccountLoginDialog();
        } else if( !mAccountManager.hasAccount() ) {
            // incrementStartCount raises noLoginStartCount on each start after the first while no
            // account is stored. When it reaches 10, 20, 30 and so on for rounds 1, 2, 3, the
            // count is deleted, the round advances and the reminder dialog opens.
            int noLoginStartCount = mPreferences.getInt( "noLoginStartCount", 1 );
            int noLoginShowInfoCount = mPreferences.getInt( "noLoginShowInfoCount", 1 );
            // Deleting the count means a later resume with no new start reads the default 1 and
            // does not show the reminder a second time.
            if( noLoginStartCount == (10 * noLoginShowInfoCount) ) {

                // reset no login noLoginStartCount
                SharedPreferences.Editor edit = mPreferences.edit();
                edit.putInt( "noLoginShowInfoCount", ++ noLoginShowInfoCount );
                edit.remove( "noLoginStartCount" );
                edit.commit();
                // show account page for creating account
                needsToShowNoLoginInfoScreen = true;
                showCreateAccountLoginDialog();
            }
        }
    }
    
    /**
     * Bumps the total start count. Starting with the second start, it also bumps the no-account
     * reminder count while no account is stored.
     */
    private void incrementStartCount() {
        int startCount = mPreferences.getInt( "startCount", 0 );
        ++startCount;
        mPreferences.edit().putInt( "startCount", startCount ).commit();
        if(  startCount > 1 && !mAccountManager.hasAccount() ) {
            int noLoginStartCount = mPreferences.getInt( "noLoginStartCount", 0 );
            mPreferences.edit().putInt( "noLoginStartCount", ++ noLoginStartCount ).commit();
        }
    }
    
    // A script entry only counts as present if its script.xhtml exists
    private boolean isScriptFilePresent( String scriptEntry ) {
        
        
        File scriptFile;
        
            // Built from the current storage location, so the same entry name is checked in
            // whichever directory getCustomFilesDir picks.
            scriptFile = new File(getCustomFilesDir() + "/" + scriptEntry + "/script.xhtml");
        
        
        
		// File.exists can throw SecurityException, and that case is reported as absent.
		try {
			return scriptFile.exists();
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Reads flaggedForLocalDelete from the folder's info.plist. A missing or unreadable plist
     * returns false, and the folder is then listed if its script.xhtml exists and its title can be
     * read.
     */
    private boolean isScriptFlaggedForDelete( String scriptEntry ) {
        
        
        File scriptFile;
        
            scriptFile = new File(getCustomFilesDir() + "/" + scriptEntry + "/info.plist");
        
        
        
        
        boolean inMemoryDeleteFlag = false;
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();
            try {
                // A Boolean value is used as stored. Any non-null string value, whatever its text,
                // counts as flagged.
                Boolean deleteBoolFlag = (Boolean)parsedPlist.get( "flaggedForLocalDelete" );
                if ( deleteBoolFlag != null ) {
                    inMemoryDeleteFlag = deleteBoolFlag;
                }
            } catch ( ClassCastException e ) {
                // The flag may have been saved as a string instead of a boolean.
                String deleteStringFlag = (String)parsedPlist.get( "flaggedForLocalDelete" );
                if ( deleteStringFlag != null ) {
                    inMemoryDeleteFlag = true;
                }                
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return inMemoryDeleteFlag;
    }
    
    /**
     * Soft delete: rewrites info.plist with flaggedForLocalDelete true. The folder stays on disk
     * and populateList only hides it. Errors are logged and the flag is then left unchanged.
     */
    private void setScriptFlaggedForDelete( String scriptEntry ) {
        File scriptFile;
        scriptFile = new File(getCustomFilesDir() + "/" + scriptEntry + "/info.plist");
        
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            // The whole parsed map is written back, so every other key in the plist is kept.
            parsedPlist.put( "flaggedForLocalDelete", new Boolean ( true  ) );
            PlistSerializer ps = new PlistSerializer();
            // Opening FileOutputStream empties the plist before serializing. The read stream is
            // already closed at this point.
            BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream( scriptFile ) );
            ps.setOutput( os, "UTF-8" );
            ps.serializePlist( parsedPlist );
            os.close();
        } catch( FileNotFoundException e ) {
            Log.w( "ExternalStorage", "File Exception Setting flaggedForLocalDelete" + e.getMessage() );
            e.printStackTrace();
        } catch( PlistFormatException e ) {
            Log.w( "ExternalStorage", "Plist Exception Setting flaggedForLocalDelete" + e.getMessage() );
            e.printStackTrace();
        } catch (IOException e) {
            Log.w( "ExternalStorage", "IO Exception Setting flaggedForLocalDelete" + e.getMessage() );
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * & must be replaced first. Otherwise the & inside &lt; and &gt; would be escaped again. For
     * example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    public static String sanitize( String stringToSanitize ) {
    	stringToSanitize = stringToSanitize.replace( "&", "&amp;" );
    	stringToSanitize = stringToSanitize.replace( "<", "&lt;" );
    	stringToSanitize = stringToSanitize.replace( ">", "&gt;" );
    	return stringToSanitize;
    }
    /**
     * Returns a value in aStart..aEnd inclusive. Example: for 1..6 the range is 6, the fraction
     * lies in [0, 6), the cast gives 0 to 5, and the result is 1 to 6.
     */
    private static long getRandomInteger(long aStart, long aEnd) {
        Random aRandom = new Random();

        double range = aEnd - aStart + 1;
        // compute a fraction of the range, 0 <= frac < range
        double fraction = range * aRandom.nextDouble();
        long randomNumber = aStart + ((long) fraction);
        return randomNumber;
    }
    
    /**
     * Read-modify-write of modifiedSinceLastSync in info.plist. It is static and takes the script
     * folder itself, not a name relative to the storage directory.
     */
    public static void setScriptModifiedSinceSyncFlag( File script, boolean value ) {        
        File scriptFile;
        scriptFile = new File( script.getPath() + "/info.plist" );
        
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            // A new Boolean is stored, so getScriptFlaggedAsDirty reads it back through its
            // Boolean branch.
            parsedPlist.put( "modifiedSinceLastSync", new Boolean ( value ) );
            PlistSerializer ps = new PlistSerializer();
            BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream( scriptFile ) );
            ps.setOutput( os, "UTF-8" );
            ps.serializePlist( parsedPlist );
            os.close();
        } catch( FileNotFoundException e ) {
        	Log.w( "ExternalStorage", "File Exception Setting modifiedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch( PlistFormatException e ) {
        	Log.w( "ExternalStorage", "Plist Exception Setting modifiedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch (IOException e) {
        	Log.w( "ExternalStorage", "IO Exception Setting modifiedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks the script as having no unsynced changes.
     */
    public static void  setScriptFlaggedAsClean( File script ) {
        Script.setScriptModifiedSinceSyncFlag(script, false);
    }
    public static void setScriptFlaggedAsDirty( File script ) {
        Script.setScriptModifiedSinceSyncFlag(script, true);
    }
    /**
     * Same read-modify-write as setScriptModifiedSinceSyncFlag, applied to renamedSinceLastSync.
     */
    public static void setScriptNamedChangeFlag( File script, boolean value) {        
        File scriptFile;
        scriptFile = new File( script.getPath() + "/info.plist" );
        
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            parsedPlist.put( "renamedSinceLastSync", new Boolean ( value ) );
            PlistSerializer ps = new PlistSerializer();
            BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream( scriptFile ) );
            ps.setOutput( os, "UTF-8" );
            ps.serializePlist( parsedPlist );
            os.close();
        } catch( FileNotFoundException e ) {
        	Log.w( "ExternalStorage", "File Exception Setting renamedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch( PlistFormatException e ) {
        	Log.w( "ExternalStorage", "Plist Exception Setting renamedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch (IOException e) {
        	Log.w( "ExternalStorage", "IO Exception Setting renamedSinceLastSync" + e.getMessage() );
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    public static void  setScriptNameChangeFlagClean( File script ) {
        Script.setScriptNamedChangeFlag(script, false);
    }
    
    public static void setScriptNameChangeFlagDirty( File script ) {
        Script.setScriptNamedChangeFlag(script, true);
    }
    
    /**
     * Returns modifiedSinceLastSync from the folder's plist. A missing key or an unreadable file
     * gives false.
     */
    public static boolean getScriptFlaggedAsDirty(File script) {
        File scriptFile;
        scriptFile = new File( script.getPath() + "/info.plist" );
        
        boolean inMemoryModifiedFlag = false;
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            // Mirrors isScriptFlaggedForDelete: a value stored as a string counts as true whatever
            // its text.
            try {
                Boolean modifiedBoolFlag = (Boolean)parsedPlist.get( "modifiedSinceLastSync" );
                if ( modifiedBoolFlag != null ) {
                    inMemoryModifiedFlag = modifiedBoolFlag;
                }
            } catch ( ClassCastException e ) {
                // The flag may have been saved as a string instead of a boolean.
            	String modifiedStringFlag = (String)parsedPlist.get( "modifiedSinceLastSync" );
                if ( modifiedStringFlag != null ) {
                    inMemoryModifiedFlag = true;
                } 

            }
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PlistFormatException e) {
            e.printStackTrace();
        }

        return inMemoryModifiedFlag;
    }
    
    /**
     * Returns the plist's owner string, or null when the key is missing or the file cannot be
     * read. The argument is a name relative to the storage directory.
     */
    public String getScriptDownloadOwner(  String scriptPathAndFilename ) {
        File scriptFile;
        scriptFile = new File(getCustomFilesDir() + "/" + scriptPathAndFilename + "/info.plist");
        
        String inMemoryOwner = null;
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            // A non-string owner value throws ClassCastException here, which the catch clauses
            // below do not handle.
            String ownerValue = (String)parsedPlist.get( "owner" );
            if ( ownerValue != null ) {
                inMemoryOwner = ownerValue;
            }
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PlistFormatException e) {
            e.printStackTrace();
        }

        return inMemoryOwner;
    }
    
    /**
     * Reads renamedSinceLastSync. Unlike the dirty check, it has no fallback for a value stored as
     * a string.
     */
    public static boolean getScriptFlaggedAsRenamed( File script ) {
        File scriptFile;
        scriptFile = new File( script.getPath() + "/info.plist" );
        
        boolean inMemoryRenamedFlag = false;
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            Boolean renamedFlag = (Boolean)parsedPlist.get( "renamedSinceLastSync" );
            if ( renamedFlag != null ) {
                inMemoryRenamedFlag = renamedFlag;
            }
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PlistFormatException e) {
            e.printStackTrace();
        }

        return inMemoryRenamedFlag;
    }
    
    /**
     * Title without any parent prefix, used to prefill the rename field. Every failure gives the
     * fixed text "Error Reading Title".
     */
    private String getBasicScriptTitle( String scriptName ) {
        try {
            File scriptFile = new File(getCustomFilesDir() + "/" + scriptName + "/info.plist");

            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            // A plist without a title key returns null, which leaves the rename field empty.
            String title = (String)parsedPlist.get( "title" );

            return title;
        } catch ( Exception e ) {
            return "Error Reading Title";
        }
    }
    
    /**
     * Builds the list entry for one folder: the key is the folder name, the value is the display
     * title, and the sort value is script.xhtml's modification time. Any failure returns null, and
     * populateList then leaves the folder out.
     */
    private StringPair getScriptTitle(String scriptName) {
        File scriptFile;
        scriptFile = new File(getCustomFilesDir() + "/" + scriptName + "/info.plist");
        
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();

            String title = "Error Reading Title";
            try {
                title = (String)parsedPlist.get( "title" );
            } catch(Exception ex) {
                
            }
            
            // A non-empty parentTitle is put in front. Example: parent "Act One" with title "Scene
            // 2" gives "Act One: Scene 2".
            String parentTitle = null;
            try {
                parentTitle = (String)parsedPlist.get( "parentTitle" );
            } catch(Exception ex) {
                
            }
            
            String sortTitle;
            if( null != parentTitle && parentTitle.length() > 0 ) {
                sortTitle = String.format("%s: %s", parentTitle, title);
            } else {
                sortTitle = title;
            }
            // File.lastModified returns 0 for a missing file, so such a script sorts last.
            return new StringPair( scriptName, sortTitle, new File(getCustomFilesDir() + "/" + scriptName + "/script.xhtml").lastModified() );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Stores the new title in info.plist only; the folder name does not change. The list is
     * refilled afterwards so the new title shows at once.
     */
    private void setScriptTitle( String scriptName, String title ) {
        File scriptFile;
            scriptFile = new File(getCustomFilesDir() + "/" + scriptName + "/info.plist");
        
        try {
            BufferedInputStream is = new BufferedInputStream( new FileInputStream( scriptFile ), BUFFER_SIZE );

            @SuppressWarnings("unchecked")
            Map<String, Object> parsedPlist = (Map<String, Object>)PlistParser.parsePlist( is );
            is.close();
            parsedPlist.put( "title", title );
            
            // Write everything out.
            PlistSerializer ps = new PlistSerializer();
            BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream( scriptFile ) );
            ps.setOutput( os, "UTF-8" );
            ps.serializePlist( parsedPlist );
            os.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch (PlistFormatException e) {
            e.printStackTrace();
        } catch ( IOException e ) {
        	Log.w( "ExternalStorage", "Exception Setting Title" + e.getMessage() );
            e.printStackTrace();
       	 } catch (ClassCastException e) {
            e.printStackTrace();
        }
        
       	// Runs even when the write failed, so the list then keeps the old title.
       	populateList();
    }

	// Without a stored account, show the prompt to create an account or log in;
	// otherwise start the sync.
    private boolean syncButtonPressed()
    {
	// Connectivity is checked first, so an offline press shows the no-network dialog instead of
	// starting a sync.
	if ( isNetworkAvailable() ) {
        	// Takes the default manager directly instead of the mAccountManager field.
        	CXAccountManager accountManager = CXAccountManager.defaultManager(Script.this);
		if( accountManager.hasAccount() ) {
			startSyncActivity();
		    } else {
		        showCreateAccountLoginDialog();
		    }
	} else {
		showDialog( DIALOG_NETWORK_NOT_AVAILABLE );
	}
    
   // Always true, whichever branch ran.
   return true;
	}
    // generate a replacement for the input string where all characters not [a-zA-Z_0-9 ] are
    // replaced with an '_'
    public String generateSafeFileName( String name ) {
        // Example: "Act 1: Scene <2>" becomes "Act 1_ Scene _2_". Spaces, letters, digits and
        // underscores are kept.
        return name.replaceAll( "[^a-zA-Z_0-9 ]", "_" );
    }
    
    /**
     * Builds the "Create a New Script" picker. The dialog argument is replaced by the newly built
     * dialog.
     */
    private AlertDialog createDialogCreateScript( AlertDialog dialog ) {
    	// Parallel arrays: the label at a position maps to the id at the same position. That id
    	// becomes the new folder's extension and picks the template and icon.
    	final CharSequence[] itemIds = { "film", "theatre", "av", "radio", "comic" };
		final CharSequence[] items = {   "Film", "Theatre", "Audio-Visual", "Audio Play",  "Comic Book" };

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Create a New Script" );
        builder.setAdapter( new NewScriptAdapter(this, items, itemIds), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {                
                        // The clicked position indexes itemIds. Example: "Audio Play" at 3 creates
                        // a "radio" script.
                        startEditingNewScript( itemIds[item] );
                    }
                });
        dialog = builder.create();
        return dialog;
    }
    // Dialog that displays a message saying that a network
    // connection is not available
    private AlertDialog createDialogNetworkNotAvailable( AlertDialog dialog ) {
    	
    	final CharSequence[] items = { "OK" };
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "No Network Connection" );
        builder.setItems( items , 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {                
                       // Removed on OK so that it is rebuilt fresh the next time the network is
                       // missing.
                       removeDialog(DIALOG_NETWORK_NOT_AVAILABLE);
                    }
                });
        dialog = builder.create();
        return dialog;
    }
    
    /**
     * Asks to confirm a delete of the long-clicked script. onCreateDialog's dismiss listener
     * removes the dialog, so the message is rebuilt for the current script each time it is shown.
     */
    private AlertDialog createDialogDeleteScript( AlertDialog dialog, AlertDialog.Builder builder ) {
        
        // The message uses the script item's string form.
        builder.setMessage( "Are you sure you want to delete " + longClickedScript + "?" )
       .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               // Remove this from the list view
               
               File f = new File(getCustomFilesDir() + "/" + getLongClickedScript().getFileName());
               // Yes only flags the folder for deletion; its files are not removed here.
               setScriptFlaggedForDelete( getLongClickedScript().getFileName() );
               // Refilling the list right away hides the flagged script.
               populateList();
           }
       })
       .setNegativeButton("No", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
           }
       });
        dialog = builder.create();
        return dialog;
    }
    // Uses the currently selected list item
    private AlertDialog createDialogRenameScript( AlertDialog dialog, AlertDialog.Builder builder, final int id) {
        // Builds the rename dialog for the long-clicked script; the id passed in is the one the
        // dialog removes itself under.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rename_script_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        
        
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText("Enter a new name for " +
                getLongClickedScript().getDisplayName());
 
        // Kept in a public field so the button handler can read the entered text after the dialog
        // has been built.
        this.newFileName = (EditText) layout.findViewById(R.id.edittext);
        // Prefilled with the stored title, without any parent prefix, and the caret placed at the
        // end.
        this.newFileName.setText(getBasicScriptTitle(getLongClickedScript()
                .getFileName()));
        this.newFileName.setSelection(this.newFileName
                        .length());
        
        // Hidden until a failed check shows it with the rules text.
        final TextView error = (TextView) layout.findViewById(R.id.error);
        error.setVisibility(View.GONE);

        final Button doneButton = (Button)layout.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // generateSafeFileName has already turned every <, > and & into _, so this check
                // rejects only an empty entry.
                if (Script.isValidFileName(
                        generateSafeFileName(
                                newFileName.getText().toString()))) {
                    // The raw entered text, not the safe version, is stored as the title.
                    setScriptTitle(
                            getLongClickedScript().getFileName(),
                            newFileName.getText().toString());
                    // Removed before the flag update so the same dialog is not shown again after
                    // an error below.
                    removeDialog(id);

                    // set name changed flag
                    getScriptDocument(
                            getLongClickedScript().getFileName())
                            .setRenamedSinceLastSync(true);
                    // The keyboard is hidden only when some view in the window has focus.
                    ListView list=(ListView)getCurrentFocus();
                    
                    if (list != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, 0);
                                imm.hideSoftInputFromWindow( doneButton.getWindowToken(), 0 );
                                imm.hideSoftInputFromWindow( newFileName.getWindowToken(), 0 );
                                imm.hideSoftInputFromWindow( list.getWindowToken(), 0 );
                            }
                    
                } else {
                    error.setVisibility(View.VISIBLE);
                    // Example result: Invalid file name. Files cannot contain the characters "<"
                    // or ">" or "&" and must not be empty.
                    String errorText = "Invalid file name. Files cannot contain the characters ";
                    for (int i = 0; i < invalidFileNameCharacters.length; i++) {
                        if (i == 0) {
                            errorText += "\"" + 
                                    invalidFileNameCharacters[i] + 
                                    "\"";
                        } else {
                            errorText += " or \"" + 
                                    invalidFileNameCharacters[i] + 
                                    "\"";
                        }
                    }
                    
                    errorText += " and must not be empty.";
                    error.setText(errorText);
                }
            }
        });
        Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the dialog so the next rename builds it fresh for whichever script was
                // long-pressed.
                removeDialog(id);
                hideKeyboard( v );
            }
            
        });
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        dialog = builder.create();
        // Opens the soft keyboard as soon as the dialog appears, ready for typing the name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
    
    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    private void hideKeyboard( View v ) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Builds the blocking sync-in-progress dialog. It returns null while one is already showing,
     * and its own dismiss listener clears that guard and restores sensor orientation.
     */
    private AlertDialog createActivitySyncInProgress( AlertDialog dialog, AlertDialog.Builder builder ) {
		if ( showingSyncInProgressDialog ) {
			return null;
		} else {
		    showingSyncInProgressDialog  = true;
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.sync_in_progress_activity_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        
        LinearLayout linearLayout = (LinearLayout) layout.findViewById( R.id.linearLayout1 );
        int val = 0xccccccff;
        linearLayout.setBackgroundColor( val );
        builder = new AlertDialog.Builder(this);
        builder.setView( layout );
        dialog = builder.create();
        // Not cancelable, and the key listener below consumes every key, so only code can close
        // this dialog.
        dialog.setCancelable(false);
        // Swallow all keys while syncing
        dialog.setOnKeyListener( new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				return true;
			}
        	
        });
        
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	// Sensor rotation returns only on devices where onCreate did not lock orientation.
            	if( landscapeSupported )
            	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
           
            	showingSyncInProgressDialog = false;
            }
          });
        
        return dialog;
    }

    /**
     * Shows the account dialog's first panel. Create and Log in each slide the panel out and
     * inflate the next one into the same frame, so the dialog stays open across panel changes.
     */
    private void showCreateAccountLoginDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The root view field points at the first panel until one of the panel swaps below
        // replaces it.
        this.mCreateAccountDialogRootView = inflater.inflate(R.layout.login_create_account_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        
        final ScrollView root = (ScrollView) mCreateAccountDialogRootView.findViewById(R.id.layout_root);
        final LayoutInflater finalInflater = inflater;
        // The periodic reminder turns this into the backup wording.
        if (needsToShowNoLoginInfoScreen) {
            TextView header = (TextView)mCreateAccountDialogRootView.findViewById(R.id.header);
            header.setText("Backup Your Scripts!");
            TextView text = (TextView)mCreateAccountDialogRootView.findViewById(R.id.text1);
            text.setText("Create an account and backup all your writing for free. " + 
                    "Avoid losing your scripts due to damage or loss of your mobile device.");
        }
        
        Button create = (Button)mCreateAccountDialogRootView.findViewById(R.id.create_account);
        create.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation slideOut = AnimationUtils.loadAnimation(Script.this, R.anim.slide_out_left);
                slideOut.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation anim) {
                        
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // The parent FrameLayout is emptied and the next layout inflated into it.
                        // Inflating into a root returns that root, so the field then holds the
                        // frame, whose children are the new panel.
                        FrameLayout frame = (FrameLayout) root.getParent();
                        frame.removeAllViews();
                        // The create_account panel's buttons lead to loginClickHandler, which
                        // reads its email and password fields through this field.
                        mCreateAccountDialogRootView = finalInflater.inflate(R.layout.create_account, frame);
                        Animation fadeIn = AnimationUtils.loadAnimation(Script.this, android.R.anim.fade_in);
                        mCreateAccountDialogRootView.startAnimation(fadeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                        
                    }
                    
                });
                root.startAnimation(slideOut);
                
            }
        });
        

        Button login = (Button)mCreateAccountDialogRootView.findViewById(R.id.login);
        login.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Animation slideOut = AnimationUtils.loadAnimation(Script.this, R.anim.slide_out_left);
                slideOut.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation anim) {
                        
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        FrameLayout frame = (FrameLayout) root.getParent();
                        frame.removeAllViews();
                        mCreateAccountDialogRootView = finalInflater.inflate(R.layout.auth_login, frame);
                        // The login panel offers a help link. It is built from the server config's
                        // scheme, host and trouble path and opened in a browser.
                        Button trouble = (Button) mCreateAccountDialogRootView.findViewById( R.id.troubleLoggingIn );
                        trouble.setOnClickListener( new OnClickListener() {
                            public void onClick( View v ) {
                                CXServerConfig serverConfig = new CXServerConfig();
                                Intent browserIntent = new Intent("android.intent.action.VIEW", 
                                       Uri.parse( serverConfig.getServerProtocolScheme() +
                                               "://" + CXServerConfig.getHostName() + serverConfig.GetTroubleURL().getFile() ) );
                                startActivity( browserIntent );
                            }
                          } );
                        Animation fadeIn = AnimationUtils.loadAnimation(Script.this, android.R.anim.fade_in);
                        mCreateAccountDialogRootView.startAnimation(fadeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                        
                    }
                    
                });
                root.startAnimation(slideOut);
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mCreateAccountDialogRootView);
        

        // Stored so the back key handler and the callbacks can dismiss this dialog later.
        this.mCreateAccountLoginDialog = builder.create();
        // Back restores sensor orientation where allowed and dismisses. Returning false leaves the
        // key to normal dialog handling.
        this.mCreateAccountLoginDialog.setOnKeyListener( new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) {
					if( landscapeSupported )
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
				      mCreateAccountLoginDialog.dismiss();
			     }
				
				return false;
			  }
			  }
        	);
		
        // A touch outside closes it too. Unlike Back, that path leaves the orientation as it is.
        mCreateAccountLoginDialog.setCanceledOnTouchOutside( true );
        mCreateAccountLoginDialog.show();
        // Let the dialog take focus so the keyboard can be shown
        mCreateAccountLoginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    
    /**
     * Builds each activity-managed dialog by id. The shared builder is passed to the helpers,
     * which may replace it with their own.
     */
    @Override
    protected Dialog onCreateDialog( final int id ) {
        AlertDialog dialog = null;
        // The sync-in-progress and settings branches return early. Every other built dialog
        // reaches the shared dismiss listener at the end.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	// TYPE OF DIALOG that needs to BE CREATED
        if( id == DIALOG_CREATE_SCRIPT_ID ) {
           // Cancel on outside touch is set on each built dialog except sync-in-progress and the
           // sync-conflict dialog.
           dialog = createDialogCreateScript( dialog );
           dialog.setCanceledOnTouchOutside( true );
        } else if( id == DIALOG_DELETE_SCRIPT_ID ) {
			dialog = createDialogDeleteScript( dialog, builder );
			dialog.setCanceledOnTouchOutside( true );
        } else if( id == DIALOG_NETWORK_NOT_AVAILABLE ) {
        	dialog = createDialogNetworkNotAvailable( dialog );
        	dialog.setCanceledOnTouchOutside( true );
        } else if( id == DIALOG_RENAME_SCRIPT_ID ) {
            dialog = createDialogRenameScript( dialog, builder, id );
            dialog.setCanceledOnTouchOutside( true );
        } else if( id == DIALOG_SYNC_IN_PROGRESS_ID ) {
            // Returned before the shared dismiss listener below, which would replace its own.
            // createActivitySyncInProgress returns null while one is already showing.
            return createActivitySyncInProgress( dialog, builder );
        } else if( id == DIALOG_LOGIN_OR_CREATE_ACCOUNT_ID ) {
        } else if ( id == DIALOG_SETTINGS_ID ) {
        	final List<String> itemArray = new ArrayList<String>();        	
        	// getPreferences uses the activity's local class name as its file name, so this is the
        	// same store as mPreferences. Toggling sync on save here therefore changes onStart's
        	// prompt.
        	final SharedPreferences prefs = getSharedPreferences( this.getLocalClassName(), Context.MODE_PRIVATE );
        	// Spell check and the enhanced font are the editor's settings, read from the default store.
        	final SharedPreferences editorPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        	itemArray.add( "Logout" );
        	itemArray.add( "Cloud sync on save" );
        	itemArray.add("Enable Spell Check");
        	// The storage row exists only if external storage was mounted when the dialog was
        	// first built.
        	if( externalStorageAvailable() ) {
        		itemArray.add( "Use External Storage" );
        	}
            
            final boolean finalIsLangSupported;
            // The font row is added only on Ice Cream Sandwich and later. Its default comes from
            // whether the current keyboard subtype's locale suits the enhanced font, or true when
            // there is no subtype.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                boolean isLangSupported;
                InputMethodManager ims = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                InputMethodSubtype subtype = ims.getCurrentInputMethodSubtype();
                if (subtype != null) {
                    isLangSupported = ScriptEditor
                            .isLanguageSupportedByEnhancedFont(subtype.getLocale());
                } else {
                    isLangSupported = true;
                }
                finalIsLangSupported = isLangSupported;
                itemArray.add("Use Enhanced Font Typeface");
            } else {
                finalIsLangSupported = true;
            }
            // Rows are told apart by these positions: without storage the font row moves up to 3.
            final int storageRow = itemArray.indexOf( "Use External Storage" );
            // indexOf gives -1 for a missing row, which no position matches. Example: mounted on
            // ICS gives 0 Logout, 1 sync, 2 spell check, 3 storage, 4 font. Unmounted, the font
            // row is 3 and storageRow is -1.
            final int fontRow = itemArray.indexOf( "Use Enhanced Font Typeface" );
        	  
        	builder.setTitle( "Settings" );
        	ListView lv = new ListView( this );
        	
        	// Plain adapter over a fixed list. The observer methods do nothing because the list
        	// never changes after the dialog is built.
        	ListAdapter la = new ListAdapter() {

				@Override
				public boolean areAllItemsEnabled() {
					// Without an account the list asks isEnabled for each row instead of treating
					// all rows as enabled.
					return mAccountManager.hasAccount();
				}

				@Override
				public boolean isEnabled(int position) {
					// Logout and cloud sync entries need an account
					if( !(position == 0 || position == 1) || mAccountManager.hasAccount() ) {
						return true;
					}
					return false;
				}

				@Override
				public void registerDataSetObserver(
						DataSetObserver observer) {
					
				}

				@Override
				public void unregisterDataSetObserver(
						DataSetObserver observer) {
					
				}

				@Override
				public int getCount() {
					return itemArray.size();
				}

				@Override
				public Object getItem(int position) {
					return itemArray.get(position);
				}

				@Override
				public long getItemId(int position) {
					// The position doubles as the stable id.
					return position;
				}

				@Override
				public boolean hasStableIds() {
					return true;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Position 0 uses the plain settings row and every other position the checked
					// row. getItemViewType reports the same split, so recycled views always match
					// their position.
					if( convertView == null ) {
						LayoutInflater inflater = Script.this.getLayoutInflater();
						if( position == 0) {
							convertView = inflater.inflate( R.layout.settings_list_item, parent, false );
						} else {
							convertView = inflater.inflate( R.layout.checked_list_item, parent, false );
						}
					}
					CheckedTextView ctv = (CheckedTextView)convertView.findViewById( android.R.id.text1 );
					// Without an account the Logout and sync rows are disabled, and the sync row
					// is shown unchecked.
					if( !mAccountManager.hasAccount() && position < 2) {
						ctv.setEnabled( false );
						if( position == 1 ) {
							ctv.setChecked( false );
						}
					} else {
						ctv.setEnabled( true );
					}
					// Disables the storage row if the card was unmounted after the dialog was
					// built.
					if( position == storageRow && !externalStorageAvailable() ) {
						ctv.setEnabled( false );
					}
					// Shows the stored sync-on-save choice, default true as in onStart.
					if( mAccountManager.hasAccount() && position == 1 ) {
						ctv.setChecked( prefs.getBoolean( "syncAutomaticallyOnSave", true ) );
					}
					// Spell check is read from the default store, where the editor's settings
					// live.
					if( position == 2 ) {
						ctv.setChecked( editorPrefs.getBoolean( "spellCheckEnabled", true ) );
					} else if( position == storageRow ) {
						ctv.setChecked( Script.USE_EXTERNAL_STORAGE );
					} else if( position == fontRow ) {
						boolean checked = editorPrefs.getBoolean("enhancedFonts",
                                finalIsLangSupported);
						ctv.setChecked(checked);
						
					}
					
					ctv.setText( itemArray.get( position ) );
					
					return convertView;
				}

				@Override
				public int getItemViewType(int position) {
					// Type 0 is the Logout row; type 1 is every checked row.
					if( position == 0 ) {
						return 0;
					}
					
					return 1;
				}

				@Override
				public int getViewTypeCount() {
					return 2;
				}

				@Override
				public boolean isEmpty() {
					return itemArray.isEmpty();
				}
        		
        	};
        	lv.setAdapter( la );
        	// The clicked row is told apart by position, and each toggle flips its stored value
        	// and then updates the tapped row's check mark directly.
        	lv.setOnItemClickListener( new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// Positions follow the order the items were added: 0 Logout, 1 sync on save, 2
					// spell check, then external storage (when mounted) and enhanced font.
					if( position == 0 ) {
						// Logging out, or trying to, ends the reminder wording for later dialogs.
						needsToShowNoLoginInfoScreen = false;
					    // Logout is refused while needsCloudSync is set, so unsynced cloud edits
					    // are not cut off from their account.
					    if( mPreferences.getBoolean( "needsCloudSync", false ) ) {
					    	
					    	AlertDialog.Builder builder1 = new AlertDialog.Builder( Script.this );
					    	builder1.setTitle( "Logout Failed" );
							builder1.setMessage( "You have cloud scripts with unsynced changes.  You must sync to the cloud first to prevent losing these changes before you can log out." );
							mSettingsDialog.dismiss();
						    builder1.show();
						} else {
						    mSettingsDialog.dismiss();
		                    // Dismissed before the credentials are purged. The cached dialog still
		                    // shows the old enabled states the next time it opens.
		                    mAccountManager.purgeCredentials();
						}
		                
				        
	                } else if( position ==1 ) {
	                	// Reads and writes with default true, matching onStart and getView, so the
	                	// first tap turns automatic sync off.
	                	boolean value = getSharedPreferences( getLocalClassName(), Context.MODE_PRIVATE ).
	                		getBoolean( "syncAutomaticallyOnSave", true );
	                	
	                	getSharedPreferences( getLocalClassName(), Context.MODE_PRIVATE ).
                		edit().putBoolean( "syncAutomaticallyOnSave", !value ).commit();
	                	
	                	((CheckedTextView)view).setChecked( !value );
	                } else if (position == 2) {
	                	// The spell-check setting lives in the default store, which the editor
	                	// reads.
	                	boolean value = editorPrefs.getBoolean( "spellCheckEnabled", true );
	                	
	                	editorPrefs.edit().putBoolean( "spellCheckEnabled", !value ).commit();
	                	
	                	((CheckedTextView)view).setChecked( !value );
	                	
	                } else if ( position == storageRow && externalStorageAvailable() ) {
	                	// Unmounted since the dialog was built, both locations would be internal
	                	// storage, so the row then moves nothing. switchStorageLocation may flip
	                	// the flag back on failure, so the row shows USE_EXTERNAL_STORAGE afterwards
	                	// rather than the inverse of the old value.
	                	switchStorageLocation();
	                	((CheckedTextView)view).setChecked( USE_EXTERNAL_STORAGE );
	                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                    // Toggles enhancedFonts with the language-based default. Example: for an
	                    // unsupported language with nothing stored the row shows unchecked, and
	                    // the first tap stores true.
	                    if (position == fontRow) {
	                        boolean checked = editorPrefs.getBoolean(
                                    "enhancedFonts",
                                    finalIsLangSupported);
	                        
                            editorPrefs.edit().putBoolean( "enhancedFonts", !checked ).commit();

	                        ((CheckedTextView)view).setChecked(!checked);
	                    }
	                }
				}
        	});
        	builder.setView( lv );
        	
        	

        	// Refreshes the list's drawable state before the dialog is created.
        	lv.refreshDrawableState();
        	// Returned without the shared dismiss listener, so the activity keeps this dialog and
        	// shows the same instance on later showDialog calls. The set of rows is fixed when it
        	// is first built.
        	mSettingsDialog = builder.create();
        	
        	mSettingsDialog.setCanceledOnTouchOutside( true );
        	return mSettingsDialog;
        } else if( id == DIALOG_SYNC_CONFLICT_ID ) {
				// Sync-conflict prompt for mConflictDocument. Each button calls one
				// mSyncController resolve method for the document and its ordinal, then removes
				// the dialog.
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		        View layout = inflater.inflate(R.layout.sync_conflict,
		                (ViewGroup) findViewById(R.id.layout_root));
		        
		        LinearLayout linearLayout = (LinearLayout) layout.findViewById( R.id.layout_root );
		        int val = 0xffffffff;
		        linearLayout.setBackgroundColor( val );
		        TextView messageText = (TextView)layout.findViewById( R.id.sync_conflict );
		        messageText.setText("Sync Conflict");
		        messageText = (TextView)layout.findViewById( R.id.changes_were_made );
		        // The message names the conflicting script by mConflictDocumentTitle.
		        messageText.setText("Since your last sync, changes were made to " + mConflictDocumentTitle);
		        Button discardChanges = (Button) layout.findViewById( R.id.discard_changes );
		        discardChanges.setBackgroundResource( R.drawable.silver_button_background );
		        discardChanges.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						//resolve conflict by downloading
						mSyncController.resolveItemToDownload( mConflictDocument, mConflictDocumentOrdinal );
						// Removes this dialog once the download choice has been passed on.
						removeDialog( id );
					}
		        });
		        
		        Button uploadChanges = (Button) layout.findViewById( R.id.upload_changes );
		        uploadChanges.setBackgroundResource( R.drawable.silver_button_background );
		        uploadChanges.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						//resolve conflict by uploading
						mSyncController.resolveItemToUpload( mConflictDocument, mConflictDocumentOrdinal );
						removeDialog( id );
					}
		        });
		        
		        Button decideLater = (Button) layout.findViewById( R.id.decide_later );
		        decideLater.setBackgroundResource( R.drawable.silver_button_background );
		        decideLater.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Decide Later passes the document to the controller to be ignored.
						mSyncController.resolveItemToIgnore( mConflictDocument, mConflictDocumentOrdinal );
						removeDialog( id );
					}
		        });
		        
		        builder = new AlertDialog.Builder(this);
		        builder.setView( layout );
		        dialog = builder.create();
		        
		        // Neither Back nor an outside touch closes it through the normal cancel path. The
		        // key listener handles Back itself.
		        dialog.setCancelable( false );
		        dialog.setCanceledOnTouchOutside( false );
		        dialog.setOnKeyListener( new OnKeyListener() {
		
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						if( keyCode == KeyEvent.KEYCODE_BACK ) {
							// Back only records "later" and removes the dialog. Unlike the Decide
							// Later button, it makes no controller call.
							mConflictResolution = "later";
							removeDialog( id );
						}
						// Every key is consumed while the dialog is open.
						return true;
					}
		        	
		        });
		}
        // No dialog is built here for the login-or-create and thanks ids, so none is shown.
        if( dialog == null ) {
            return null;
        }
        
        // Remove the dialog once dismissed so it is created again next time
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
              removeDialog( id );
            }
          });
        
        return dialog;
     }
    
    // Called when a button of the login / create account dialog is touched.
    public void loginClickHandler(View v) {
       
        // Create Account: validates the fields first. It then stores the entered credentials with
        // the account manager and starts account creation, showing the "logging in" text and
        // hiding any old error.
        if (v.getId() == R.id.buttonCreateAccount ) {
            if (!isValidLoginCredentialFormat()) {
                displayErrorMessage( "Your email must be correctly formatted and password field cannot be empty" );
                return;
            }
            // A new creation attempt starts with the flag cleared. CXAccountCreationSucceeded's
            // thanks panel sets it again.
            isFirstLoginAfterAccountCreate = false;
            EditText username = (EditText) mCreateAccountDialogRootView.findViewById( R.id.editTextEmail );
            EditText password = (EditText) mCreateAccountDialogRootView.findViewById( R.id.editTextPassword );
            // String.format with %s turns the field's Editable into its plain text.
            mEmailAddress = String.format( "%s", username.getText() );
            mPassword = String.format( "%s", password.getText() );

            setCredentials( mEmailAddress, mPassword );
            
            isShowingDialogLoginInProgress = true;
            mCreateAccountDialogRootView.findViewById( R.id.loggingInText ).setVisibility( View.VISIBLE );
            mCreateAccountDialogRootView.findViewById( R.id.errorMessage ).setVisibility( View.GONE );
            requestAccountCreation();
        } else if (v.getId() == R.id.buttonThanksLogin ) {
            // The thanks panel's login button has no fields of its own. requestLoginAsynchronous
            // uses the credentials the account manager holds once an account is stored.
            mLoginPhase = LOGIN_PHASE_START_AUTHENTICATION;
            if (mAccountManager == null)
                mAccountManager = CXAccountManager.defaultManager( this );
            isShowingDialogLoginInProgress = true;
            mCreateAccountDialogRootView.findViewById( R.id.errorMessage ).setVisibility( View.INVISIBLE );
            requestLoginAsynchronous();
        } else {
            // Any other button is treated as the plain login panel's sign-in: validate, cache and
            // store the credentials, then start the login task.
            if (!isValidLoginCredentialFormat()) {
                displayErrorMessage("Your email must be correctly formatted and password field cannot be empty");
                return;
            }
            mLoginPhase = LOGIN_PHASE_START_AUTHENTICATION;
            if (mAccountManager == null)
                mAccountManager = CXAccountManager.defaultManager( this );
            EditText username = (EditText) mCreateAccountDialogRootView.findViewById( R.id.editTextEmail );
            EditText password = (EditText) mCreateAccountDialogRootView.findViewById( R.id.editTextPassword );
            mEmailAddress = String.format( "%s", username.getText() );
            mPassword = String.format( "%s", password.getText() );
            setCredentials( mEmailAddress, mPassword );

            isShowingDialogLoginInProgress = true;
            mCreateAccountDialogRootView.findViewById( R.id.loggingInText ).setVisibility( View.VISIBLE );
            mCreateAccountDialogRootView.findViewById( R.id.errorMessage ).setVisibility( View.GONE );
            requestLoginAsynchronous();
        }
        // Hides the keyboard from the window of the view that was clicked.
        hideKeyboard( v );
    }
   
    public void switchStorageLocation() {
    	// Captured before the flag flips, because getCustomFilesDir reads the flag to choose the
    	// directory.
    	File oldFile = getCustomFilesDir().getAbsoluteFile();
    	// The flag is flipped and saved before copying, so getCustomFilesDir now returns the new
    	// location.
    	USE_EXTERNAL_STORAGE = !USE_EXTERNAL_STORAGE;
    	mPreferences = getPreferences( Activity.MODE_PRIVATE );
    	SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean( "externalStorage",  USE_EXTERNAL_STORAGE );
        edit.commit();
        // copy files
        File newFile = getCustomFilesDir().getAbsoluteFile();
        // The old tree is deleted only after a full copy. Example: moving to external storage
        // copies files/ into the external files dir, then empties files/.
        if( copyFiles( oldFile, newFile ) ) {
        	deleteFiles( oldFile );
        	if( USE_EXTERNAL_STORAGE )
        		Toast.makeText(this, "Switched to using External Storage", Toast.LENGTH_SHORT).show();
        	else
        		Toast.makeText(this, "Switched to using Internal Storage", Toast.LENGTH_SHORT).show();
        } else {
        	if( USE_EXTERNAL_STORAGE )
        		Toast.makeText(this, "Transfer to external storage failed. Returning to internal storage.", Toast.LENGTH_LONG).show();
        	else
        		Toast.makeText(this, "Transfer to internal storage failed. Returning to external storage.", Toast.LENGTH_LONG).show();
        	// On failure the flag and the stored choice return to the old location and the
        	// partial copy at the new location is removed.
        	USE_EXTERNAL_STORAGE = !USE_EXTERNAL_STORAGE;
        	// The same editor is reused, so this commit writes the old choice back.
        	edit.putBoolean( "externalStorage",  USE_EXTERNAL_STORAGE );
        	edit.commit();
        	            
            // Deletes the partial copy at the location that failed, leaving the original tree in
            // place.
            deleteFiles( newFile );
        }
        // Lists scripts from whichever location is in effect after the switch.
        populateList();
        }
    /**
     * Copies the tree under src into dest recursively, creating subdirectories as needed. Returns
     * false on the first exception, in a subdirectory too.
     */
    public boolean copyFiles(File src, File dest) {  
    	try {
    		File[] childFiles = src.listFiles();
    		File tempFile;
    		for ( File child : childFiles ) {
    			if ( child.isDirectory() ) {
    				// Creates the matching subdirectory before recursing into it.
    				tempFile = new File( dest.getAbsolutePath() + File.separator + child.getName() );
    				tempFile.mkdir();
    				if ( !copyFiles(child, new File( dest.getAbsolutePath() + File.separator + child.getName() )) ) {
    					return false;
    				}
    			} else {
    				InputStream is;
        	    	OutputStream os;
        	    	is = new FileInputStream(child);
        	    	// A file with the same name at the destination is overwritten.
        	    	os = new FileOutputStream(dest.getAbsolutePath() + File.separator + child.getName());
        	    	copyFile(is, os);
        	    	is.close();
        	    	os.flush();
        	    	os.close();
    			}
    		}
    		return true;
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
    }
    
    public void deleteFiles( File dest ) {
    	// Removes everything under dest, depth-first, but leaves dest itself in place.
    	File[] childFiles = dest.listFiles();
		
		for ( File file : childFiles ) {
			if ( file.isDirectory() ) {
				deleteFiles( file );
				// A directory is deleted only after its contents, because File.delete fails on a
				// non-empty directory.
				file.delete();
			} else {
				file.delete();
			}
		}
    }
    
    public static boolean externalStorageAvailable() {
	    // Only MEDIA_MOUNTED counts. A card mounted read-only, or one that is absent, reports
	    // false.
	    String state = Environment.getExternalStorageState();
	
	    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	        // We can read and write the media
	        return true;
	    }
	    return false;
	}
    /**
     * Examples: "Draft 2" passes, "a<b" fails, and "" fails on the length check.
     */
    public static boolean isValidFileName(String fileName) {
        for (String invalidChar : invalidFileNameCharacters) {
            if (fileName.contains(invalidChar)) {
                return false;
            }
        }
        
        return fileName.length() != 0;
    }
    
    public void populateList() {
        // A new manager is created for the current directory, so a storage switch is picked up
        // here.
        manager = new ScriptFileManager(getCustomFilesDir());
        String[] listOfFiles;
        // A RuntimeException from the listing is treated as an empty directory.
        try {
            listOfFiles = manager.getListOfFiles();
        } catch (RuntimeException e) {
            listOfFiles = new String[0];
        }
        List<StringPair> scriptListArray = new ArrayList<StringPair>();
        for (int t = 0; t < listOfFiles.length; t++) {
            boolean scriptActuallyExists = true;
            boolean scriptFlaggedToBeDeleted = false;
            
            // The delete flag is read first; only unflagged entries that have a script.xhtml get
            // their title read.
            scriptFlaggedToBeDeleted = isScriptFlaggedForDelete( listOfFiles[t] );
            
            if( scriptFlaggedToBeDeleted == false && isScriptFilePresent( listOfFiles[t] ) ) {
            // Entries whose title cannot be read return null and are left out of the list.
            StringPair sp = getScriptTitle(listOfFiles[t]);
            if (sp != null) {
               scriptListArray.add( sp );
            }}
        }
       
       
        // Sort the scripts by their last modified timestamp, newest first.
        Collections.sort( scriptListArray );
        
        ScriptListItem[] scriptListItemArray = new ScriptListItem[scriptListArray.size()];
        String fileName;
        for (int x = 0; x < scriptListArray.size(); x++) {
            fileName = scriptListArray.get(x).key;
            // The type is the folder name's extension. Example: "film-2.film" gives "film".
            String type = getFileExtension(fileName);
            Drawable d = getImageForFileType(type);
            // The item's date is the folder's modification time, while the sort above used
            // script.xhtml's time.
            long modifiedDate = new File(getCustomFilesDir()
                    + File.separator + scriptListArray.get(x).key).lastModified();
            
            ScriptListItem sli = new ScriptListItem(d, scriptListArray.get(x).value,
                    scriptListArray.get(x).key, type, modifiedDate);
            scriptListItemArray[x] = sli;
        }
        
        // Passes the built items to the overload that installs the adapter.
        populateList(scriptListItemArray);
    }
    
    public String getFileExtension(String fileName) {
        // Examples: "film-1.film" gives "film", "a.b.radio" gives "radio", and "notes" gives "".
        // "abc." also gives "", because split drops the trailing empty part.
        String[] split = fileName.split("\\.");
        
        if (split == null || split.length == 0 || split.length == 1) {
            return "";
        }
        
        return split[split.length - 1];
    }
    
    /**
     * Maps a script type to its list icon. Null, empty and unknown types get the film script icon.
     */
    public Drawable getImageForFileType(String type) {
        if (type == null) {
            return getResources().getDrawable(R.drawable.script_file);
        }
        if (type.equalsIgnoreCase("film")) {
            return getResources().getDrawable(R.drawable.script_file);
        } else if (type.equalsIgnoreCase("theatre")) {
            return getResources().getDrawable(R.drawable.stageplay_file);
        } else if (type.equalsIgnoreCase("av")) {
            return getResources().getDrawable(R.drawable.avscript_file);
        } else if (type.equalsIgnoreCase("radio")) {
            return getResources().getDrawable(R.drawable.audioplay_file);
        } else if (type.equalsIgnoreCase("comic")) {
            return getResources().getDrawable(R.drawable.comicbook_file);
        } else {
            return getResources().getDrawable(R.drawable.script_file);
        }
    }
    
    public void populateList( ScriptListItem[] scriptArray ) {
    	
    	// A new adapter is installed on every refresh; nothing reuses the old one.
    	setListAdapter(new CXAdapter(this, R.id.scriptTitle, scriptArray));
        final ListView lv = getListView();
        // Typing on the list filters it. onSearchRequested clears that filter.
        lv.setTextFilterEnabled(true);
        // Registering lets a long press open the rename/delete menu, whose handler records the
        // pressed item.
        this.registerForContextMenu(lv);
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The folder name, not the display title, is passed on to the editor.
                String fileName = ((ScriptListItem) lv.getItemAtPosition(position)).getFileName();
                // start the new activity using this file name
                startEditing(fileName);
            }
        });
    }
    
    private String removeFileExtension(String name) {
        // Keeps the text before the first dot. Example: "film-1.film" gives "film-1" and "a.b.c"
        // gives "a".
        String[] split = name.split("\\.");
        return split[0];
    }
    
    /**
     * The editor reads a row of the scripts table: the folder's row is made as
     * ScriptFileToDBMigration makes one, afresh from the folder at each opening but under the one
     * primary key the folder keeps in these preferences. onActivityResult writes back what the
     * editor saved there.
     */
    private void startEditing(String scriptFile) {
        final File dir = new File(getCustomFilesDir(), scriptFile);
        // 0 means the folder has no remembered row yet.
        int pk = mPreferences.getInt( "row:" + dir.getName(), 0 );
        SQLiteDatabase db = UserStorageManager.getInstance().openDatabase();
        // Deletes any earlier row for this folder so the migration inserts a fresh one from the
        // current files.
        db.delete( "scripts", "pk = ?", new String[] { "" + pk } );
        // The anonymous subclass narrows the migration to this one folder by overriding its
        // populateList.
        new ScriptFileToDBMigration( this, mAccountManager ) {
            @Override
            public List<ScriptDocument> populateList() {
                return Collections.singletonList( new ScriptDocument( dir ) );
            }
        }.migrateToNewDatabase( db );
        // Moves the row the migration just inserted back to the remembered key. last_insert_rowid
        // refers to the last insert on this same connection.
        if ( pk > 0 ) {
            db.execSQL( "update scripts set pk = ? where pk = last_insert_rowid()", new Object[] { pk } );
        } else {
            // On a first opening the new row's id becomes the folder's key. Example: rowid 12 is
            // stored as row:film-1.film = 12.
            pk = (int) DatabaseUtils.longForQuery( db, "select last_insert_rowid()", null );
        }
        // The database is closed before the editor opens it again with the key.
        UserStorageManager.getInstance().closeDatabase();
        // editingScript records which folder is open, so onActivityResult can find it after the
        // editor returns.
        mPreferences.edit().putInt( "row:" + dir.getName(), pk ).putString( "editingScript", dir.getName() ).commit();
        // The editor gets the folder as its data Uri and the row key as an extra.
        startActivityForResult( new Intent(this, ScriptEditor.class).
                setData(Uri.fromFile(dir)).putExtra( "scriptPrimaryKey", pk ), START_SCRIPT_EDITOR_CALL );
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Writes the text the editor saved into the folder's row back to its script.xhtml, flagged for
     * the next sync, when it differs from the text there (read as the migration reads it). The row
     * is then deleted, so that it is not uploaded or listed as a script of its own.
     */
    private void saveEditedScript( String scriptFile ) {
        // The row is read before it is deleted. A missing row, for example with key 0, gives null,
        // and the folder is then left untouched.
        int pk = mPreferences.getInt( "row:" + scriptFile, 0 );
        SQLiteDatabase db = UserStorageManager.getInstance().openDatabase();
        ScriptModel row = UserStorageManager.getInstance().getScriptByPrimaryKey( pk );
        // Deleted even when nothing changed, so each opening starts from the files again.
        db.delete( "scripts", "pk = ?", new String[] { "" + pk } );
        UserStorageManager.getInstance().closeDatabase();
        File dir = new File( getCustomFilesDir(), scriptFile );
        try {
            // Read as UTF-8, matching the writer below.
            BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( new File( dir, "script.xhtml" ) ), "UTF-8" ) );
            StringBuilder text = new StringBuilder();
            // readLine drops line breaks, so the comparison is against the text with its lines
            // joined.
            for ( String line; ( line = in.readLine() ) != null; ) {
                text.append( line );
            }
            in.close();
            // Writes only when the editor's text differs from the folder's current text.
            if ( row != null && row.getScriptText() != null && !row.getScriptText().equals( text.toString() ) ) {
                Writer out = new OutputStreamWriter( new FileOutputStream( new File( dir, "script.xhtml" ) ), "UTF-8" );
                out.write( row.getScriptText() );
                out.close();
                // The folder is flagged so the next sync uploads it.
                setScriptFlaggedAsDirty( dir );
                // needsCloudSync is set only with an account. It then drives onStart's sync prompt
                // and blocks logout.
                if ( hasAccount() ) {
                    mPreferences.edit().putBoolean( "needsCloudSync", true ).commit();
                }
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
    
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when there is an active network and it is connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }
    
   
    private void startSyncActivity() {
        // A missing sync activity is only logged, so the button then does nothing.
        try {
            startActivityForResult( new Intent(this, 
                    SyncActivityAgnostic.class), START_SYNC_CALL );
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.script_context_menu, menu);
        // The item is captured before the menu opens. onContextItemSelected and the dialogs read
        // it later, and onPause persists it.
        ListView lv = getListView();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // save a reference to the item that was clicked
        longClickedScript = ((ScriptListItem)lv.getItemAtPosition(info.position));
        menu.setHeaderTitle(((ScriptListItem)lv.getItemAtPosition(info.position))
                .getDisplayName());
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are matched by their title string, so titles must equal these string
        // resources.
        if (item.getTitle().equals(getString(R.string.rename_script))) {
            showDialog(DIALOG_RENAME_SCRIPT_ID);
        } else if (item.getTitle().equals(getString(R.string.delete_script))) {
            showDialog(DIALOG_DELETE_SCRIPT_ID);
        }
        // The superclass result is returned, so handled items are still passed on.
        return super.onContextItemSelected(item);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.script_list_menu, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sync) {
            syncButtonPressed();
        } else if (item.getItemId() == R.id.help) {
            // The Help item opens the settings dialog.
            showDialog(DIALOG_SETTINGS_ID);
        } else if (item.getItemId() == R.id.new_script) {
          showDialog(DIALOG_CREATE_SCRIPT_ID);
        }
	    return super.onOptionsItemSelected(item);
	}
    
    public void startEditingNewScript(CharSequence newScriptType) {
        // Picks the first free folder name of the form "<type>-<n>.<type>". Example: with
        // film-1.film and film-2.film taken, a new film script goes into film-3.film with the
        // title "film-3".
        String path = "/" + newScriptType + "-1." + newScriptType;
        String dirName = getCustomFilesDir() + path;
        File newDir = new File( dirName );
        int counter = 1;
        while( newDir.exists() ) {
            counter ++;
            path = "/" + newScriptType + "-" + counter + "." + newScriptType;
            dirName = getCustomFilesDir() + path;
            newDir= new File( dirName );
        }
        // mkdirs also creates the storage directory if it does not exist yet.
        newDir.mkdirs();
       
        String fileName = "/script.xhtml";
        
        String filePath = dirName + fileName;
        File scriptFile = new File( filePath );
        if( !scriptFile.exists() ) {
               try {
                   
                   String xhtmlFilePath = filePath;

                   InputStream ins = null;
                   String scriptType = newScriptType.toString();

                  //read stuff from template, and write to file, this approach supports bigger templates
                   if ( scriptType.equalsIgnoreCase("film") ) {
                       // The template is chosen by type, case-insensitively. An unknown type gets
                       // the film template.
                       ins = getResources().openRawResource(R.raw.film_tmpl);
                       
                   }
                   else if ( scriptType.equalsIgnoreCase("theatre") )    {
                       ins = getResources().openRawResource(R.raw.theatre_tmpl);
                   }
                   
                   else if ( scriptType.equalsIgnoreCase("av") ) {
                       ins = getResources().openRawResource(R.raw.av_tmpl);
                   }
                   
                   else if ( scriptType.equalsIgnoreCase("radio") ) {
                       ins = getResources().openRawResource(R.raw.radio_tmpl);
                   }
                   else if ( scriptType.equalsIgnoreCase("comic") ) {
                       ins = getResources().openRawResource(R.raw.comic_tmpl);
                   }
                   else{
                       // default to the film template
                       ins = getResources().openRawResource(R.raw.film_tmpl);
                   }
                   
                 byte[] buffer = new byte[1024];
                 int length;

                 BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(xhtmlFilePath));

                 // Copies the raw template in 1 KB chunks until read returns 0 or -1.
                 while((length = ins.read(buffer)) > 0)  {
                     fos.write(buffer, 0, length);
                 }

                   fos.close();
               } catch (IOException e) {
                   Log.w("ExternalStorage", "Error writing file", e);
               }
           
        }
        
        String plist = "/info.plist";
        filePath = dirName + plist;
        scriptFile = new File( filePath );
        // Written only if absent. The new plist gets type, title, and flags that mark the script
        // modified and not deleted.
        if( !scriptFile.exists() ) {
            try {
                   
                   File listFile = new File( filePath );
                   BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( listFile ) );

                   Map<String, Object> parsedPlist = new HashMap<String, Object>(2);
                   parsedPlist.put( "type", newScriptType );
 
                   if (counter == 0) {
                       parsedPlist.put( "title", newScriptType );
                   } else {
                       parsedPlist.put( "title", newScriptType + "-" + counter);
                   }
                   // Marked modified from the start, so a new script counts as unsynced.
                   parsedPlist.put( "modifiedSinceLastSync", new Boolean ( true ) );
                   parsedPlist.put( "flaggedForLocalDelete", new Boolean ( false ) );
                   
                   PlistSerializer ps = new PlistSerializer();
                   ps.setOutput( out, "UTF-8" );
                   ps.serializePlist( parsedPlist );
                   
                   out.close();
               } catch (IOException e) {
                   Log.w("ExternalStorage", "Error writing file", e);
               } catch (PlistFormatException e) {
                Log.w("ExternalStorage", "Error writing file", e);
           }
            
        }
        // path starts with "/", but the File built from it inside startEditing still names this
        // folder.
        startEditing( path );
    }
    
    private File getCustomFilesDir() {
    	// External storage is used only while it is selected and mounted. Otherwise internal
    	// storage is returned, so an unmounted card silently switches reads to internal files.
    	if( USE_EXTERNAL_STORAGE && externalStorageAvailable() ) {
    		return getExternalFilesDir(null);
    	}
    	return getFilesDir();
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode,
              Intent data ) {
    	// The result codes here use the LOGIN_RESULT values. Several independent ifs allow only
    	// one match, because the values are distinct.
    	if (requestCode == START_ACCOUNT_CREATION_CALL) {
            if( resultCode == LOGIN_RESULT_AUTHENTICATION_REQUESTED ) {
            	showCreateAccountLoginDialog();
            }
            if( resultCode == LOGIN_RESULT_AUTHENTICATION_FAILED ) {
                showDialog(DIALOG_THANKS_SIGN_IN_ID);
            }
            if( resultCode == LOGIN_RESULT_AUTHENTICATION_READY_TO_SYNC ) {
            	startSyncActivity();
            }
            if( resultCode == LOGIN_RESULT_AUTHENTICATION_ACCOUNT_CREATION_SUCCEEDED_NEEDS_VERIFICATION ) {
                // account has been created, but cannot be used unless verified.
                showDialog(DIALOG_THANKS_SIGN_IN_ID);
            }
        }
        if( requestCode == START_LOGIN_CALL ) {
        	if( resultCode == RESULT_CANCELED ) {
                showCreateAccountLoginDialog();
            }
            if( resultCode == RESULT_OK ) {
                startSyncActivity();
            }
            
        }
        if( requestCode == START_SCRIPT_EDITOR_CALL ) {
            // Writes back for any editor result code, using the folder recorded in startEditing.
            saveEditedScript( mPreferences.getString( "editingScript", "" ) );
        }
        if( requestCode == START_SYNC_CALL ) {
            // RESULT_OK is -1 and never collides with SYNC_RESULT_AUTH_REQUIRED.
            if( resultCode == SYNC_RESULT_AUTH_REQUIRED ) {
            showCreateAccountLoginDialog();    // authentication required, presenting a create account dialog
        }
        else if( resultCode == RESULT_OK ) {
            // sync done, update script list.
            populateList();
        }
        }
    }
    
    private ScriptDocument getScriptDocument(String fileName) {
        ScriptDocument doc = new ScriptDocument(new File(getCustomFilesDir() + "/" + fileName));
        // An IOException while loading metadata is only printed, and the document is returned
        // anyway.
        if (!doc.isMetadataLoaded()) {
            try {
                doc.loadMetadata();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return doc;
    }
    
    private boolean isValidLoginCredentialFormat() {
        
        // Valid when the dialog fields hold a non-empty password and a well-formed email, or else
        // when the cached mEmailAddress and mPassword do. Only valid field values replace the
        // cache.
        boolean didParseCorrectly = false;
        String emailAddress;
        String emailPassword;
        EditText username = (EditText) this.mCreateAccountDialogRootView.findViewById( R.id.editTextEmail );
        EditText password = (EditText) this.mCreateAccountDialogRootView.findViewById( R.id.editTextPassword );
        emailAddress = String.format( "%s", username.getText() );
        emailPassword = String.format( "%s", password.getText() );
        
        // Both fields must be non-empty and the email must fully match the pattern.
        didParseCorrectly = (!(null == emailAddress || emailAddress.length() == 0 ||
                null == emailPassword || emailPassword.length() == 0) && isValidEmailAddressFormat( emailAddress ) );
        if ( didParseCorrectly == false ) {
            didParseCorrectly = (!(null == this.mEmailAddress || mEmailAddress.length() == 0 ||
                null == this.mPassword || mPassword.length() == 0) && isValidEmailAddressFormat( mEmailAddress ) );
            
        }
        moan (String.format( "Login Credentials Test |%b|", didParseCorrectly));
        // After the fallback passes, the field values still replace the cache. Callers then read
        // the fields again anyway.
        if ( didParseCorrectly ) {
            mEmailAddress = String.valueOf(emailAddress);
            mPassword = String.valueOf(emailPassword);
        }
        return didParseCorrectly;
    }

	@Override
	public void setCredentials(String aUsername, String aPassword) {
		// Lazily creates the manager, then stores the credentials through it.
		if (mAccountManager == null)
            mAccountManager = CXAccountManager.defaultManager( this );
	    	mAccountManager.setCredentials( this, aUsername, aPassword );
	}

	@Override
	public void setCXCookie(Cookie aCookie) {
	    if (mAccountManager == null)
	        mAccountManager = CXAccountManager.defaultManager( this );
	      
		mAccountManager.setCXCookie( this, aCookie );
	}

	private boolean isValidEmailAddressFormat(String emailAddressToTest) {
		moan( "May be wrong email validation the last . should be escaped with a single backslash..??.." );
	    Pattern pattern;
	    Matcher matcher;
	    final String EMAIL_PATTERN = 
	                        "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
	    pattern = Pattern.compile(EMAIL_PATTERN);
	    matcher = pattern.matcher(emailAddressToTest);
	    return matcher.matches();
	}

	@Override
	public void CXAuthenticationSucceeded() {
		moan("auth succeeded " );
        // Success stores the logged-in state, clears both reminder counters and starts the sync
        // activity.
        mLoginPhase = LOGIN_PHASE_AUTHENTICATION_READY_TO_SYNC;
        mAccountManager.setLoggedIn();
        SharedPreferences.Editor edit = mPreferences.edit();
        
        // Removing the counters restarts the reminder rounds from zero if the user later logs out.
        edit.remove( "noLoginStartCount" );
        edit.remove( "noProLoginStartCount" );
        edit.commit();

        hideKeyboard( mCreateAccountDialogRootView );
        startSyncActivity();
        // Right after account creation the dialog moves to the congratulations panel. Otherwise an
        // open login dialog is closed.
        if( isFirstLoginAfterAccountCreate ) {
            showAfterFirstLoginSuccessDialog();
        } else {
            if( isShowingDialogLoginInProgress == true ) {
                mCreateAccountLoginDialog.dismiss();
                isShowingDialogLoginInProgress = false;
            }
        }

	}

	@Override
	public void CXAuthenticationFailed(String message, int responseCode) {
		moan("auth failed " + message);
        mLoginPhase = LOGIN_PHASE_AUTHENTICATION_FAILED;
        // An empty message is replaced by response code: 401 means wrong credentials, 403 means an
        // unverified account, anything else is a generic error.
        if (null == message || message.length() == 0) {
            if (responseCode == 401) {
                message = "Incorrect username or password. Please try again.";
            } else if (responseCode == 403) {
                message = "Your account has not been verified. Please check your email.";
            } else {
                message = "Error encountered while signing in. Please try again.";
            }
        } else if (responseCode == 403 || responseCode == 401) {
            
        } else {
            // Example: message "Timeout" with code 500 becomes "Timeout: 500". A given message
            // with 401 or 403 is shown as it is.
            message = String.format("%s: %d", message, responseCode);
        }
        displayErrorMessage(message);
        
	}

	@Override
	public void CXAuthenticationError(String message, int responseCode) {
		// Errors get the same handling and messages as failures.
		CXAuthenticationFailed( message, responseCode );
	}

    @Override
    public String getAndroidUserAgentString() {
        // Resource strings the sync layer asks for through the delegate interface.
        return getResources().getString( R.string.androidUserAgent );
    }

    @Override
    public String getCXDataVersionValueString() {
        return getResources().getString( R.string.cxDataVersionValue );
    }

    @Override
    public String getCXDataVersionKeyString() {
        return getResources().getString( R.string.cxDataVersionName );
    }

    @Override
    public void setStatus(int sessionStatus) {
        // Each delegate accessor creates the manager on first use, so it works before onCreate has
        // set the field.
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        mAccountManager.setSessionStatus( this, sessionStatus );
    }

    @Override
    public boolean hasAccount() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return mAccountManager.hasAccount( this );
    }

    @Override
    public boolean hasCookie() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return mAccountManager.hasCookie( this );
    }

    @Override
    public Cookie getCXCookie() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        // Cookie, username and password come from the manager's static accessors; the instance is
        // only ensured.
        return CXAccountManager.getCXCookie( this );
    }

    @Override
    public int getStatus() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return mAccountManager.getStatus( this );
    }

    @Override
    public String getUsername() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return CXAccountManager.getUsername( this );
    }

    @Override
    public String getPassword() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return CXAccountManager.getPassword( this );
    }

    @Override
    public String getStatusString() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        return mAccountManager.getStatusString( this );
    }

    @Override
    public void purgeCredentials() {
        if( mAccountManager == null ) {
            mAccountManager = CXAccountManager.defaultManager( this );
        }
        mAccountManager.purgeCredentials( this );
    }

    public void showCreationSuccessDialog() {
        // Slides out the current panel and fades in the "Thanks" panel that asks the user to
        // verify by email.
        Animation slideOut = AnimationUtils.loadAnimation(Script.this, R.anim.slide_out_left);
        slideOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
                
            }

            @Override
            public void onAnimationEnd(Animation anim) {

                LayoutInflater inflater = (LayoutInflater) Script.this.getSystemService(LAYOUT_INFLATER_SERVICE);

                // The parent frame of the current panel's root is emptied and the new layout
                // inflated into it, the same swap the login dialog uses.
                FrameLayout frame = (FrameLayout) mCreateAccountDialogRootView.findViewById(R.id.layout_root).getParent();
                frame.removeAllViews();
                mCreateAccountDialogRootView = inflater.inflate(R.layout.thanks_sign_in_dialog, frame);
                Animation fadeIn = AnimationUtils.loadAnimation(Script.this, android.R.anim.fade_in);
                mCreateAccountDialogRootView.startAnimation(fadeIn);
                
                TextView tv = (TextView)mCreateAccountDialogRootView.findViewById( R.id.text1 );
                tv.setText( "Thanks" );
                tv = (TextView)mCreateAccountDialogRootView.findViewById( R.id.text2 );
                tv.setText("Please check your email to activate your new account, " +
                        "then tap the button below to log in." );
                mCreateAccountDialogRootView.findViewById( R.id.errorMessage ).setVisibility( View.INVISIBLE );
                
                // With this set, the next authentication success shows the congratulations panel
                // instead of closing.
                isFirstLoginAfterAccountCreate = true;
                
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
                
            }
            
        });
        mCreateAccountDialogRootView.findViewById(R.id.layout_root).startAnimation(slideOut);
    }
    
    public void showAfterFirstLoginSuccessDialog() {
        // Sends an analytics event before the panel changes.
        EasyTracker.getInstance(this)
        .send(MapBuilder.createEvent("ui_action", "account_verification_success",
                "Account Verification Success", null).build());
        
        Animation slideOut = AnimationUtils.loadAnimation(Script.this, R.anim.slide_out_left);
        slideOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                LayoutInflater inflater = (LayoutInflater) Script.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                FrameLayout frame = (FrameLayout) mCreateAccountDialogRootView.findViewById(R.id.layout_root).getParent();
                frame.removeAllViews();
                mCreateAccountDialogRootView = inflater.inflate(R.layout.after_first_login, frame);
                Animation fadeIn = AnimationUtils.loadAnimation(Script.this, android.R.anim.fade_in);
                mCreateAccountDialogRootView.startAnimation(fadeIn);
                
                isFirstLoginAfterAccountCreate = false;
                // The reminder wording is used only once, then cleared.
                if (needsToShowNoLoginInfoScreen) {
                    TextView header = (TextView)mCreateAccountDialogRootView.findViewById(R.id.header);
                    header.setText("Congratulations!");
                    TextView text = (TextView)mCreateAccountDialogRootView.findViewById(R.id.text1);
                    text.setText("Your scripts are now backed-up. Sign in to www.scriptsync.example on your " + 
                            "desktop or laptop to view your backups and edit in your browser.");
                    needsToShowNoLoginInfoScreen = false;
                }
                View ok = mCreateAccountDialogRootView.findViewById(R.id.okButton);
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // OK closes the dialog only if a login request from it is still marked in
                       // progress.
                       if ( isShowingDialogLoginInProgress ) {
                           mCreateAccountLoginDialog.dismiss();
                           isShowingDialogLoginInProgress = false;
                       }
                    }
                });
                
            }
            @Override
            public void onAnimationRepeat(Animation anim) {
            
            }
        });
        mCreateAccountDialogRootView.findViewById(R.id.layout_root).startAnimation(slideOut);
    }
    
    private void showCreateProAccountDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Replaces the shared dialog and root-view fields, so the login dialog's handlers then act
        // on this pro dialog.
        mCreateAccountDialogRootView = inflater.inflate(R.layout.create_pro_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        View ok = this.mCreateAccountDialogRootView.findViewById(R.id.okButton);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check guards against a dialog reference that is null.
                if( mCreateAccountLoginDialog != null ) {
                        mCreateAccountLoginDialog.dismiss();
                }
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mCreateAccountDialogRootView);
        this.mCreateAccountLoginDialog = builder.create();

        this.mCreateAccountLoginDialog.setOnKeyListener( new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode==KeyEvent.KEYCODE_BACK) {
                    if( landscapeSupported )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                      mCreateAccountLoginDialog.dismiss();
                }
                return false;
              }
              }
            );        
        mCreateAccountLoginDialog.setCanceledOnTouchOutside( true );
        mCreateAccountLoginDialog.show();
    }

  @Override
    public void CXAccountCreationSucceeded() {
        // Marks the account as created but not yet verified, then shows the thanks panel and logs
        // an analytics event.
        mLoginPhase = LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_SUCCEEDED_NEEDS_VERIFICATION;
        
        showCreationSuccessDialog();
        
        EasyTracker.getInstance(this)
            .send(MapBuilder.createEvent("ui_action", "create_success",
                    "Account Creation Success", null).build());
  }

  @Override
    public void CXAccountCreationError(String errorMessage, int responseCode) {
        // Shows the error on the current panel and purges the credentials that
        // requestAccountCreation stored.
        displayErrorMessage(errorMessage);
    mAccountManager.purgeCredentials();
  }

  @Override
    public void CXAccountCreationFailed(String message, int responseCode) {
      displayErrorMessage(message);
      mAccountManager.purgeCredentials();
  }

  @Override
    public String getSlugString() {
    // Resource strings the account-creation task reads through the delegate interface.
    return getResources().getString(R.string.slug);
  }

  @Override
    public String getUserAgentString() {
    return getResources().getString(R.string.userAgent);
  }

  @Override
    public String getApplicationJSONString() {
    return getResources().getString(R.string.applicationJSON);
  }

  @Override
    public String getApplicationCELTXscriptString() {
    return getResources().getString(R.string.applicationCELTXscript);
  }

  @Override
    public String getContentTypeString() {
    return getResources().getString(R.string.contentType);
  }

  @Override
    public String getDeviceUserAgentString() {
        moan("Trying to get User Agent String from ACcount Manager for Login Activity");
        // Lazily creates the manager, then returns its user-agent string. The moan calls have no
        // effect.
        if(mAccountManager == null) {
            moan("had Null Account manager -- remedy is set account manager... ");
            mAccountManager = CXAccountManager.defaultManager(this);
        } else {
            moan("Returning value from existing account manager " + mAccountManager);
        }
        moan( "Returning value from CX account manager " + mAccountManager );
        // The value comes from the manager, not from a resource string.
        String agentString = mAccountManager.getDeviceUserAgentString();
        moan( "Returning " + agentString );
        return agentString;
  }

    private void requestLoginAsynchronous() {
        
        moan("Request Login Async ");
        CXAccountManager acm = CXAccountManager.defaultManager(this);
       
        // With an account stored, the stored credentials replace the cached ones. Otherwise the
        // cached ones are saved to the manager before the task runs.
        if(acm.hasAccount(this)) {
            mEmailAddress = CXAccountManager.getUsername(this);
            mPassword = CXAccountManager.getPassword(this);
            moan("ACCOUNT MANAGER: has account   Overriding the INPUT FIELDS and taking the stored account values (hack)");
            moan(String.format(" Status: %s",acm.accountStatusString()));
        } else {
    	    moan("ACCOUNT MANAGER: no Existing Account");
            acm.setCredentials(this,mEmailAddress,mPassword);
            moan("trying to save the credentials " + mEmailAddress + " " + mPassword);
        }
        // Records the manager's status as it is before the login starts.
        mAccountStatus = acm.getStatus();

        try {
            mLoginPhase = LOGIN_PHASE_AUTHENTICATION_REQUESTED;
            // The task reports through the CXAuthentication callbacks on this activity. A failure
            // to start only sets the failed phase, with no message shown.
            new UserLoginTask(this, acm, this).start();
        } catch (Exception ex) {
        System.out.println(ex);
            mLoginPhase = LOGIN_PHASE_AUTHENTICATION_FAILED;
            moan("Exception Thrown trying to start LoginTask.");
            cope(ex);
        }
    }

    private void requestAccountCreation() {
        moan("Request Account Creation POST with JSON payload ");
        CXAccountManager acm = CXAccountManager.defaultManager(this);
        moan("ACCOUNT MANAGER: has no account   -- USING the INPUT FIELDS and taking the entered account values (hack)");
        // The entered credentials are stored with the manager before the request, and the cached
        // copies are then cleared.
        acm.setCredentials(this,mEmailAddress,mPassword);
        mEmailAddress = null;
        mPassword = null;
        // Marks the session as a pending account creation before the task starts.
        acm.setSessionStatus(this, CXAccountManager.CX_ACCOUNT_STATUS_CREATE_REQUESTED);
        try {
            mLoginPhase = LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_REQUESTED;
            
            CreateAccountTask aCT = new CreateAccountTask();
            aCT.setDelegateAccountManager(this);
            aCT.setDelegateServerConfig(mServerConfig);
            aCT.setDelegateAccountCreationManager(this);
            // This activity acts as both account and creation delegate, and the shared static
            // server config is passed in.
            aCT.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            mLoginPhase = LOGIN_PHASE_AUTHENTICATION_ACCOUNT_CREATION_FAILED;
            moan("Exception Thrown trying to start AccountCreate.");
            cope(ex);
        }
    }
  
  public void displayErrorMessage(String errorMessage) {
      // Uses the panel currently on screen. It hides the "logging in" text where that panel has
      // one, then shows the message.
      TextView tv = (TextView) mCreateAccountDialogRootView.findViewById( R.id.errorMessage );
      View loggingIn = mCreateAccountDialogRootView.findViewById( R.id.loggingInText );
      if( loggingIn != null ) {
          loggingIn.setVisibility( View.GONE );
      }
        tv.setText(errorMessage);
    tv.setVisibility(View.VISIBLE);
  }


  private void cope(Exception ex) {
      // Sends only the exception message to moan.
      moan(ex.getMessage());
  }
  
  /**
   * Empty body, so every moan call in this class has no effect.
   */
  public void moan(String msg) {
  }

/**
 * List entry: key is the folder name, value is the title shown, and sortValue is the timestamp
 * used for ordering. toString returns the title.
 */
public class StringPair implements Comparable<StringPair> {
        
        public String key;
        public String value;
        public long sortValue;
        
        /**
         * Entries made with this constructor get sortValue 0 and sort after every entry with a
         * later timestamp.
         */
        StringPair( String aKey, String aValue )
        {
            this.key = aKey;
            this.value = aValue;
            this.sortValue = 0;
        }
        StringPair( String aKey, String aValue, long aTimestamp )
        {
            this.key = aKey;
            this.value = aValue;
            this.sortValue = aTimestamp;
        }
        
        @Override
        public String toString() {
            return this.value;
        }

        // Larger sort values come first
        @Override
        public int compareTo(StringPair another) {
            long thisVal = this.sortValue;
            long anotherVal = another.sortValue;
            // Descending order: larger values compare as smaller. Example: 200 against 100 gives
            // -1, so the 200 entry comes first. Equal values give 0.
            return (thisVal>anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }

    }
/**
 * Rows for the new-script picker. The labels and ids are parallel arrays, and the icon comes from
 * the id through getImageForFileType.
 */
private class NewScriptAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private CharSequence[] mItems;
    private CharSequence[] mItemIds;
    
    public NewScriptAdapter(Context context, CharSequence[] items,
            CharSequence[] itemIds) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mItemIds = itemIds;
    }
 @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself. The picker's click handler uses its index, not this
        // value.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Text and icon are set only when a row view is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_script_listitem, null);
        
            TextView textView = (TextView)convertView.findViewById(R.id.text1);
            textView.setText(mItems[position]);
            
            ImageView image = (ImageView)convertView.findViewById(R.id.left_icon);
            // Uses the same type-to-icon mapping as the script list.
            image.setBackgroundDrawable(getImageForFileType(mItemIds[position].toString())); 
        }
        return convertView;
    }
}

  }
