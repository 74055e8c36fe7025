/*
 * Shows the user's scripts of one list type as a grid of cards read from local storage, and lets
 * the user open, inspect, duplicate, rename or remove them, syncing with the cloud when an account
 * is logged in. Most actions start a background task (list fetch, download, rename, delete or
 * upload-create) that reports back through the callback interfaces this fragment implements. Each
 * callback updates storage, dismisses the shared progress dialog and reloads mScriptList through
 * refreshScriptList; the adapter reads that list directly by position. The list type and the
 * cloud-refresh flag come from setArguments and drive the first load in onViewCreated.
 * mSelectedScript carries the script being opened across the asynchronous download and blocks
 * further taps until the open ends.
 */
package com.taldevik.script.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevik.script.CXDateUtil;
import com.taldevik.script.R;
import com.taldevik.script.ScriptApplication;
import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.script.activity.ScriptNavigation;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXFetchListProgressInterface;
import com.taldevik.sync.CXScriptDownloadInterface;
import com.taldevik.sync.CXScriptUploadCreateInterface;
import com.taldevik.sync.FetchListTask;
import com.taldevik.sync.ScriptDownloadTask;
import com.taldevik.sync.ScriptUploadCreateTask;
import com.taldevik.task.CXScriptDeleteInterface;
import com.taldevik.task.CXScriptRenameInterface;
import com.taldevik.task.ScriptDeleteTask;
import com.taldevik.task.ScriptRenameTask;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Grid of scripts that is also the delegate for the list-fetch, download, rename, delete and
 * upload-create tasks, so their results land in the callbacks below.
 */
public class ScriptListFragment extends Fragment implements CXFetchListProgressInterface, CXScriptDownloadInterface, CXScriptRenameInterface, CXScriptDeleteInterface,
        CXScriptUploadCreateInterface {
    private static final String TAG = "ScriptListFragment";
    /**
     * Request code for the editor launch; onActivityResult reacts only to results carrying this
     * code.
     */
    private static final int START_EDITOR_REQUEST = 1;
    /**
     * Stored as an ordinal index into ScriptListType.values(), both in the arguments and in the
     * saved state.
     */
    private ScriptListType mScriptListType;
    /**
     * Replaced on every refreshScriptList call. The adapter and the context menu both index into
     * it by grid position, so positions are only meaningful for the list that was current when the
     * grid was drawn.
     */
    private List<ScriptModel> mScriptList;
    private FileListAdapter mFileListAdapter;
    private GridView mGridView;
    private View mNoDocumentsView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True from FetchListTaskStarted until the fetch is cancelled, completes, fails or needs
     * authorization.
     */
    private boolean mCloudRefreshInProgress = false;
    /**
     * One dialog shared by opening, renaming, removing and duplicating; showProgress dismisses the
     * previous one before making a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Last toast shown. It is cancelled before the next one appears, when a download succeeds or a
     * delete succeeds, and in onResume.
     */
    private Toast mToast;
    /**
     * Full stored row of the script being opened. It is non-null only while an open is pending and
     * is cleared once the editor starts or the open gives up.
     */
    private ScriptModel mSelectedScript;
    /**
     * Set from the arguments and cleared after the first cloud refresh starts, so that refresh
     * runs once per set of arguments.
     */
    private boolean mNeedCloudRefresh;


    /**
     * Reads the list type as an ordinal. For example, "scriptListType" = 0 selects the first
     * ScriptListType constant, and Bundle.getInt returns 0 when the key is absent. A missing
     * "needCloudRefresh" reads as false.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mScriptListType = ScriptListType.values()[(args.getInt("scriptListType"))];
        mNeedCloudRefresh=args.getBoolean("needCloudRefresh");
    }


    public ScriptListType getScriptListType() {
        return mScriptListType;
    }

    /**
     * Returns a fragment with no arguments. The list type and refresh flag only take effect once
     * setArguments is called on it.
     */
    public static Fragment newInstance() {
        return new ScriptListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_file_grid_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = (GridView) view.findViewById(R.id.fileGrid);
        mNoDocumentsView = view.findViewById(R.id.no_documents);
        // The add button hands script creation to the host activity, and only when that host is
        // ScriptNavigation; under any other host a tap does nothing.
        view.findViewById(R.id.fab_add_script).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof ScriptNavigation) {
                            ((ScriptNavigation) getActivity()).createDialogCreateScript();
                        }
                    }
                });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Wires pull-to-refresh to the cloud fetch when logged in, or disables the gesture when
        // not.
        setupSwipeRefresh();

        final CXAccountManager accountManager = CXAccountManager.defaultManager(getActivity());
        //START REFRESH TASK
        if (savedInstanceState == null) {
            // The automatic cloud refresh runs only on a fresh creation (no saved state), with a
            // logged-in account and the argument flag set.
            if (accountManager.isLoggedIn()) {
                if (mNeedCloudRefresh) {
                    startCloudScriptRefreshTask();
                    //keep the refresh icon on screen
                    TypedValue typedValue = new TypedValue();
                    // Resolves the theme's action bar height attribute to a dimension resource id,
                    // which is then read in pixels.
                    getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
                    // The spinner's end offset is the action bar height, so the refresh indicator
                    // comes to rest below the bar instead of behind it.
                    mSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Cleared so the same arguments do not trigger a second automatic refresh.
                    mNeedCloudRefresh=false;
                }
            }

        }

        if (savedInstanceState != null) {
            // On recreation, the saved list type replaces the one read from the arguments. This
            // has to happen before refreshScriptList reads it.
            mScriptListType = ScriptListType.values()[(savedInstanceState.getInt("scriptListType"))];
        }

        //GET SCRIPT FILE LIST
        refreshScriptList();


        // The adapter is created after refreshScriptList has filled mScriptList, because getCount
        // reads that list as soon as the grid is bound.
        mFileListAdapter = new FileListAdapter(getActivity());
        mGridView.setAdapter(mFileListAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // mSelectedScript is non-null while an open is in progress, so it blocks a second
                // tap from starting another download. startScriptEditorForScriptPrimaryKey and the
                // failure, detached and nothing-to-open paths reset it to null.
                if (mSelectedScript == null) {
                    //SET LAST OPENED DATE
                    UserStorageManager.getInstance().openDatabase();
                    // Reloads the full stored row by primary key instead of using the list entry,
                    // so openScript sees the script's text, dirty flag and both etags.
                    mSelectedScript = UserStorageManager.getInstance().getScriptByPrimaryKey(mScriptList.get(position).getPrimaryKey());
                    // Stamps the current time in ISO 8601 form as the last-opened date and saves
                    // it before deciding how to open.
                    mSelectedScript.setLastOpened(CXDateUtil.dateToISO8601String(new Date()));
                    UserStorageManager.getInstance().updateScriptMeta(mSelectedScript);
                    UserStorageManager.getInstance().closeDatabase();
                    // openScript either starts a download, whose callbacks finish the open, or
                    // opens the editor straight away.
                    openScript(accountManager);
                }

            }
        });
        registerForContextMenu(mGridView);

    }

    /**
     * The branches are checked in order: download when logged in, not dirty and the local etag is
     * missing or differs from the cloud one; otherwise open dirty text with a warning; otherwise
     * open any cached text. If none of these match, nothing opens and a toast says so.
     */
    private void openScript(CXAccountManager accountManager) {
        // If we have a login, the text is not locally dirty, and the local etag is null or differs
        // from the cloud version, attempt to contact the server and get the latest version
        if (accountManager.isLoggedIn() &&
                (!mSelectedScript.isTextDirty() &&
                        (mSelectedScript.getEtagLocal() == null || !mSelectedScript.getEtagLocal().equals(mSelectedScript.getEtag())))) {
            // Example: local etag "a" and cloud etag "b" on a clean script reach this branch and
            // fetch the server copy. If both etags are "a", a clean script with text skips the
            // download and opens its cached text instead.
            ScriptDownloadTask scriptDownloadTask = new ScriptDownloadTask();
            scriptDownloadTask.fetchScriptPk = mSelectedScript.getPrimaryKey();
            // The script's content field is used as the download URL.
            scriptDownloadTask.fetchURLString = mSelectedScript.getContent();

            scriptDownloadTask.delegateAccountManager = accountManager;
            // The result comes back through CXScriptDownloadSuccess or CXScriptDownloadFailed,
            // which also dismiss the progress dialog started below.
            scriptDownloadTask.delegateScriptDownloadInterface = ScriptListFragment.this;

            scriptDownloadTask.start();
            showProgress(R.string.opening);

        } else if (mSelectedScript.isTextDirty()) {
            // If the text is locally dirty, just open it with a warning toast that the local copy
            // will be opened instead of the most recent version from the cloud

            showToast(R.string.open_script_dirty_cached_copy, Toast.LENGTH_LONG);

            // startScriptEditorForScriptPrimaryKey clears mSelectedScript, so the next tap can
            // open a script again.
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());

        } else if (!TextUtils.isEmpty(mSelectedScript.getScriptText())) {
            // Otherwise, if a cached copy of the text exists, just open it directly
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());

        } else {
            // Nothing here to open: say so, and let the next tap open a script again
            showToast(R.string.open_script_no_cached_copy, Toast.LENGTH_LONG);
            mSelectedScript = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the script grid gets this menu.
        if (v.getId() == R.id.fileGrid) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Each option is added with the grid position as its item id and its array index as
            // its order. onContextItemSelected decodes these as the list index and the action.
            // Example: a long press on position 5 followed by the third option gives id 5 and
            // order 2, which is Duplicate.
            String[] menuOptions = getResources().getStringArray(R.array.script_long_press_menu_options);
            int primaryKey = mScriptList.get(info.position).getPrimaryKey();

            for (int i = 0; i < menuOptions.length; i++) {
                menu.add(Menu.NONE, info.position, i, menuOptions[i]);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the grid position from onCreateContextMenu, so this lookup relies on
        // mScriptList not having been replaced since the menu opened.
        final ScriptModel selectedScript = mScriptList.get(item.getItemId());

        // Orders 0 to 4 follow the option array; any other order does nothing but still consumes
        // the selection.
        if (item.getOrder() == 0) {
            //Get Details
            showScriptDetailsDialogForScriptPrimaryKey(selectedScript.getPrimaryKey());
        } else if (item.getOrder() == 1) {
            //Open

            UserStorageManager.getInstance().openDatabase();
            // Follows the same steps as a grid tap: reload the full row, stamp the last-opened
            // date, then open.
            mSelectedScript = UserStorageManager.getInstance().getScriptByPrimaryKey(selectedScript.getPrimaryKey());
            mSelectedScript.setLastOpened(CXDateUtil.dateToISO8601String(new Date()));
            UserStorageManager.getInstance().updateScriptMeta(mSelectedScript);
            UserStorageManager.getInstance().closeDatabase();
            openScript(CXAccountManager.defaultManager(getActivity()));


        } else if (item.getOrder() == 2) {
            //Duplicate
            duplicateScript(selectedScript.getPrimaryKey());

        } else if (item.getOrder() == 3) {
            //Rename: the task writes every column back, so it gets the full row, not the list row
            UserStorageManager.getInstance().openDatabase();
            renameScriptTitle(UserStorageManager.getInstance().getScriptByPrimaryKey(selectedScript.getPrimaryKey()));
            UserStorageManager.getInstance().closeDatabase();

        } else if (item.getOrder() == 4) {
            //Remove
            confirmRemoveScript(selectedScript);
        }

        // Returning true marks the selection as handled.
        return true;
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ordinal and read back in onViewCreated.
        outState.putInt("scriptListType", mScriptListType.ordinal());
    }


    /**
     * Called from onViewCreated and from every onResume, so a logout since the view was created
     * disables the gesture on the next resume.
     */
    public void setupSwipeRefresh() {
        CXAccountManager accountManager = CXAccountManager.defaultManager(getActivity());

        if (accountManager.isLoggedIn()) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The empty-list view is hidden while a refresh runs; refreshScriptList shows
                    // it again if the list is still empty afterwards.
                    mNoDocumentsView.setVisibility(View.GONE);
                    startCloudScriptRefreshTask();
                }
            });

            mSwipeRefreshLayout.setColorSchemeResources(
                    R.color.lightGreenButtonBG,
                    R.color.accentColor,
                    R.color.colorPrimaryDark);

        } else {

            // Without a login there is no cloud list, so the gesture is turned off.
            mSwipeRefreshLayout.setEnabled(false);
        }
    }
    /**
     * Only the primary key is passed to the editor, as extra "scriptPrimaryKey". The editor's
     * result returns to onActivityResult under START_EDITOR_REQUEST.
     */
    private void startScriptEditorForScriptPrimaryKey(int scriptPrimaryKey) {
        Intent intent = new Intent(getActivity(), ScriptEditor.class);
        intent.putExtra("scriptPrimaryKey", scriptPrimaryKey);
        startActivityForResult(intent, START_EDITOR_REQUEST);
        // Clearing the selection ends the pending open and lets the next tap start another one.
        mSelectedScript = null;
    }


    /**
     * Builds a read-only details dialog from a fresh read of the stored row.
     */
    private void showScriptDetailsDialogForScriptPrimaryKey(int scriptPrimaryKey) {

        UserStorageManager.getInstance().openDatabase();
        ScriptModel script = UserStorageManager.getInstance().getScriptByPrimaryKey(scriptPrimaryKey);
        UserStorageManager.getInstance().closeDatabase();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View scriptDetailsView = LayoutInflater.from(getActivity()).inflate(R.layout.script_details_dialog, null, false);

        TextView title = ((TextView) scriptDetailsView.findViewById(R.id.titleVal));
        title.setText(script.getTitle());


        // The parent-title row is hidden when the script has no parent title.
        if (!TextUtils.isEmpty(script.getParentTitle())) {
            TextView parentTitle = ((TextView) scriptDetailsView.findViewById(R.id.parentTitleVal));
            parentTitle.setText(script.getParentTitle());
        } else {
            scriptDetailsView.findViewById(R.id.parentTitleRow).setVisibility(View.GONE);
        }

        TextView size = ((TextView) scriptDetailsView.findViewById(R.id.sizeVal));
        // Shows the stored size as-is with " bytes" appended, for example "1200 bytes".
        size.setText(script.getSize() + " bytes");

        TextView scriptType = ((TextView) scriptDetailsView.findViewById(R.id.scriptTypeVal));
        // An unknown type maps to null, which TextView displays as empty text.
        scriptType.setText(ScriptListFragment.getFriendlyScriptType(script.getScriptType()));

        TextView owner = ((TextView) scriptDetailsView.findViewById(R.id.ownerVal));
        owner.setText(script.getOwner());

        TextView author = ((TextView) scriptDetailsView.findViewById(R.id.authorVal));
        author.setText(script.getAuthor());

        // The published field is filled only when the date parses; a parse failure is printed and
        // the field keeps its layout text.
        if (!TextUtils.isEmpty(script.getPublished())) {
            try {
                Date publishedDate = CXDateUtil.parseISO8601Date(script.getPublished());

                TextView published = ((TextView) scriptDetailsView.findViewById(R.id.publishedVal));
                published.setText(CXDateUtil.getRelativeDateString(getActivity(), publishedDate.getTime()));


            } catch (Exception e) {
                //BAD DATE FORMAT
                e.printStackTrace();
            }
        }

        // Same handling as the published date: filled only when the date parses.
        if (!TextUtils.isEmpty(script.getUpdated())) {
            try {
                Date updatedDate = CXDateUtil.parseISO8601Date(script.getUpdated());
                TextView updated = ((TextView) scriptDetailsView.findViewById(R.id.updatedVal));
                updated.setText(CXDateUtil.getRelativeDateString(getActivity(), updatedDate.getTime()));

            } catch (Exception e) {
                //BAD DATE FORMAT
                e.printStackTrace();
            }
        }

        builder.setView(scriptDetailsView);
        builder.setTitle(R.string.script_details);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog scriptDetailsDialog = builder.create();
        scriptDetailsDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CXAccountManager delegateAccountManager = CXAccountManager.defaultManager(getActivity());
        //SCRIPT CHANGED
        if (requestCode == START_EDITOR_REQUEST && resultCode == ScriptEditor.RESULT_SAVED_ON_FINISH) {

            //Refresh the script list
            refreshScriptList();
            // Scrolls to the top after reloading the list.
            scrollScriptGridToTop();

            // The backup prompt appears only when no account exists at all. Having an account that
            // is merely logged out does not trigger it.
            if (!delegateAccountManager.hasAccount()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Backup Your Scripts");
                builder.setMessage("Login to taldevik to back up unlimited scripts for free.  Would you like to create an account now?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (getActivity() instanceof ScriptNavigation) {
                            ((ScriptNavigation) getActivity()).showCreateAccountLoginActivity(false);
                        }

                    }
                });
                builder.setNegativeButton("Continue with no backups", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog warningBackupDialog = builder.create();
                // The dialog cannot be dismissed by back or an outside touch, so the user has to
                // pick one of the two buttons.
                warningBackupDialog.setCancelable(false);
                warningBackupDialog.setCanceledOnTouchOutside(false);
                warningBackupDialog.show();

            }


        } else if (requestCode == START_EDITOR_REQUEST && resultCode == ScriptEditor.RESULT_OPEN_SIGN_IN_CREATE_ACCOUNT) {

            // The editor asked for sign-in; the host activity shows the login screen when it is
            // ScriptNavigation.
            if (getActivity() instanceof ScriptNavigation) {  //Go to Main Login Activity
                ((ScriptNavigation) getActivity()).showCreateAccountLoginActivity(false);
            }
        }


        // Any return from the editor while logged in starts a cloud refresh, whatever the result
        // code, so server changes show up in the list.
        if (requestCode == START_EDITOR_REQUEST && delegateAccountManager.isLoggedIn()) {

            // The spinner is shown only when the refresh layout exists.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

            startCloudScriptRefreshTask();

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        //Probably need to kill any toasts from other views over this one
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        if(mFileListAdapter!=null) {
            // Rebinds the visible cards from the current mScriptList without reloading it from
            // storage.
            mFileListAdapter.notifyDataSetChanged();
        }
        // Re-applies the swipe setup, because the login state may have changed while the fragment
        // was paused.
        setupSwipeRefresh();
    }

    public void startCloudScriptRefreshTask() {

        // The hide is queued on the view's message queue, so it runs on the UI thread whichever
        // thread calls this method.
        mNoDocumentsView.post(new Runnable() {
            @Override
            public void run() {
                mNoDocumentsView.setVisibility(View.GONE);
            }
        });


        // The task reports progress through the FetchList* callbacks below, with this fragment as
        // the delegate.
        FetchListTask fetchListTask = new FetchListTask();
        fetchListTask.delegateAccountManager = CXAccountManager.defaultManager(getActivity());
        fetchListTask.delegateFetchListProgressInterface = this;
        fetchListTask.start();

    }

    @Override
    public void FetchListTaskStarted() {
        // Records that a cloud fetch is running.
        mCloudRefreshInProgress = true;
    }

    @Override
    public void FetchListTaskCancelled() {
        // A cancelled fetch only stops the spinner; the grid is not reloaded.
        mSwipeRefreshLayout.setRefreshing(false);
        mCloudRefreshInProgress = false;
    }


    @Override
    public void FetchListReturnedList(List<JSONObject> cloudScriptList) {
        // Cloud results are merged into local storage here, also once the fragment is detached, as
        // the task stores the sync time either way. FetchListTaskCompleted then reloads the grid
        // from storage.
        Context context = getActivity() != null ? getActivity() : ScriptApplication.getContext();
        // Merges the cloud entries into local storage for the username of the current account.
        UserStorageManager.processCloudFileList(context, cloudScriptList, CXAccountManager.getUsername(context));
        if (getActivity() != null) {
            // With more than one page this comes after FetchListTaskCompleted, so the grid is reloaded here too.
            mGridView.post(new Runnable() {
                @Override
                public void run() {
                    refreshScriptList();
                }
            });
        }
    }

    @Override
    public void FetchListTaskCompleted() {

        // The order is: stop the spinner, reload from storage (which now holds the merged cloud
        // list), then clear the in-progress flag.
        mSwipeRefreshLayout.setRefreshing(false);

        refreshScriptList();

        mCloudRefreshInProgress = false;

    }


    /**
     * Reloads the scripts of the current list type from storage. It passes the username only when
     * logged in and null otherwise, then notifies the adapter and toggles the empty view.
     */
    public void refreshScriptList() {
        if(getActivity()!=null) {
            UserStorageManager.getInstance().openDatabase();
            mScriptList = UserStorageManager.getInstance().getScriptList(mScriptListType, CXAccountManager.defaultManager(getActivity()).isLoggedIn() ? CXAccountManager.getUsername(getActivity()) : null);
            UserStorageManager.getInstance().closeDatabase();

            if(mFileListAdapter!=null) {
                mFileListAdapter.notifyDataSetChanged();
            }

            // A null or empty result shows the "no documents" view; any script hides it.
            if (mScriptList != null && mScriptList.size() > 0) {
                mNoDocumentsView.setVisibility(View.GONE);
            } else {
                mNoDocumentsView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without an attached activity, the previous list and views are left unchanged.
            Log.d(TAG,"Refresh script list failed. Activity Context was null");
        }
    }

    @Override
    public void FetchListTaskFailedWithError(String message) {
        // After a failed fetch the grid is reloaded from whatever storage already holds.
        mSwipeRefreshLayout.setRefreshing(false);
        refreshScriptList();
        mCloudRefreshInProgress = false;
    }

    /**
     * The server rejected the credentials. The host logs out and shows the login screen, passing
     * true for this forced case.
     */
    @Override
    public void FetchListAuthorizationRequired() {
        mSwipeRefreshLayout.setRefreshing(false);
        mCloudRefreshInProgress = false;
        if (getActivity() instanceof ScriptNavigation) {
            ((ScriptNavigation) getActivity()).forceLogout();
            ((ScriptNavigation) getActivity()).showCreateAccountLoginActivity(true);
        }
    }

    @Override
    public void CXScriptDownloadSuccess(int fetchScriptPk, String fetchedText, String fetchedETag) {
        // When attached, it cancels any toast, dismisses the progress dialog, stores the fetched
        // text with its etag, and opens the editor on that script.
        if (getActivity() != null) {

            if (mToast != null) {
                mToast.cancel();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            UserStorageManager.getInstance().openDatabase();
            // The text is stored with the new etag, so a later open with matching etags can skip
            // the download.
            UserStorageManager.getInstance().updateScriptText(fetchScriptPk, fetchedText, fetchedETag, false);
            UserStorageManager.getInstance().closeDatabase();

            startScriptEditorForScriptPrimaryKey(fetchScriptPk);

        } else {
            // When the fragment is detached, the fetched text is not stored and the pending open
            // is simply dropped.
            mSelectedScript = null;
        }

    }

    @Override
    public void CXScriptDownloadFailed() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // When the download fails, any cached text is opened with a warning. Without cached text,
        // or once the fragment is detached, the script cannot be opened at all.
        if (getActivity() != null && mSelectedScript != null && !TextUtils.isEmpty(mSelectedScript.getScriptText())) {
            //Open with cached copy
            showToast(R.string.open_script_server_error_cached_copy, Toast.LENGTH_LONG);

            // The cached text is opened with a warning toast, and
            // startScriptEditorForScriptPrimaryKey then clears mSelectedScript.
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());


        } else {
            //No cached copy and the download failed. Can not open the document. Error to user
            showToast(R.string.open_script_server_error_no_cached_copy, Toast.LENGTH_LONG);
            mSelectedScript = null;
        }


    }

    /**
     * Any previous toast is cancelled even when detached, but a new one is shown only while an
     * activity is attached.
     */
    private void showToast(int toastResourceId, int toastLength) {
        if (mToast != null) {
            mToast.cancel();
        }
        if (getActivity() != null) {
            mToast = Toast.makeText(getActivity(), toastResourceId, toastLength);
            mToast.show();
        }
    }

    /**
     * Only one progress dialog exists at a time. It cannot be cancelled by the user, so only the
     * task callbacks dismiss it.
     */
    private void showProgress(int progressMessage) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (getActivity() != null) {
            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setTitle(getString(progressMessage));
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

    }

    /**
     * Selecting position 0 moves the grid to its first card. The call is queued on the grid rather
     * than run at once.
     */
    public void scrollScriptGridToTop() {
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                mGridView.setSelection(0);
            }
        });
    }


    /**
     * Expects the full stored row, because the rename task sends this whole model once its title
     * has been changed.
     */
    private void renameScriptTitle(final ScriptModel renameScript) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename_script));
        builder.setCancelable(true);

        View renameScriptView = LayoutInflater.from(getActivity()).inflate(R.layout.name_file_dialog, null, false);
        final EditText scriptTitleText = (EditText) renameScriptView.findViewById(R.id.scriptNameText);
        scriptTitleText.setText(renameScript.getTitle());
        // The whole current title is preselected, so typing replaces it.
        scriptTitleText.setSelection(0, renameScript.getTitle().length());

        builder.setView(renameScriptView);

        builder.setPositiveButton(R.string.rename_script,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The new title is written into the passed model before the task starts; a
                        // successful rename then reloads the grid.
                        renameScript.setTitle(scriptTitleText.getText().toString());
                        ScriptRenameTask renameTask = new ScriptRenameTask(CXAccountManager.defaultManager(getActivity()),
                                ScriptListFragment.this,
                                renameScript);

                        renameTask.start();
                        showProgress(R.string.renaming);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Shows the soft keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        scriptTitleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty title disables the Rename button; any text enables it again.
                if (s.length() == 0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                }
            }
        });

        alertDialog.show();

    }

    /**
     * After a successful rename, the grid is reloaded and scrolled to the top, then the progress
     * dialog is dismissed.
     */
    @Override
    public void CXScriptRenameSuccess() {

        //Refresh script list
        refreshScriptList();
        scrollScriptGridToTop();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    public void CXScriptRenameFailed() {
        // A failed rename only dismisses the progress dialog; the grid is not reloaded.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void confirmRemoveScript(final ScriptModel removeScript) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.remove_script));
        builder.setCancelable(true);

        builder.setTitle(R.string.remove_script);
        // Inserts the script's title into the confirmation text through the string's format
        // placeholder.
        builder.setMessage(String.format(getString(R.string.remove_script_confirm), removeScript.getTitle()));
        builder.setPositiveButton(R.string.remove_script,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                        // A script with a non-empty id goes through the delete task, and local
                        // removal waits for CXScriptDeleteSuccess. A script without an id is
                        // soft-removed from storage at once.
                        if (!TextUtils.isEmpty(removeScript.getId())) {
                            ScriptDeleteTask deleteTask = new ScriptDeleteTask(CXAccountManager.defaultManager(getActivity()),
                                    ScriptListFragment.this,
                                    removeScript);
                            deleteTask.start();
                            showProgress(R.string.removing);
                        } else {
                            UserStorageManager.getInstance().openDatabase();
                            UserStorageManager.getInstance().softRemoveScriptByPrimaryKey(removeScript.getPrimaryKey());
                            UserStorageManager.getInstance().closeDatabase();
                            refreshScriptList();
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();
    }

    @Override
    public void CXScriptDeleteSuccess(int scriptPrimaryKey) {
        // Server deletion succeeded, so the local row is soft-removed by primary key and the grid
        // reloaded.
        UserStorageManager.getInstance().openDatabase();
        UserStorageManager.getInstance().softRemoveScriptByPrimaryKey(scriptPrimaryKey);
        UserStorageManager.getInstance().closeDatabase();
        refreshScriptList();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public void CXScriptDeleteFailed(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // On failure the local row stays and the user sees a server-error toast.
        showToast(R.string.remove_script_server_error, Toast.LENGTH_LONG);

    }

    /**
     * Duplicates a script by key, asking for the new title in a dialog.
     */
    private void duplicateScript(int scriptPrimaryKey) {
        UserStorageManager.getInstance().openDatabase();
        final ScriptModel toDuplicateScript = UserStorageManager.getInstance().getScriptByPrimaryKey(scriptPrimaryKey);
        UserStorageManager.getInstance().closeDatabase();

        // A server script never opened here has no text yet: download it (as opening does), then duplicate.
        if (toDuplicateScript.getScriptText() == null) {
            ScriptDownloadTask scriptDownloadTask = new ScriptDownloadTask();
            scriptDownloadTask.fetchScriptPk = scriptPrimaryKey;
            scriptDownloadTask.fetchURLString = toDuplicateScript.getContent();
            scriptDownloadTask.delegateAccountManager = CXAccountManager.defaultManager(getActivity());
            scriptDownloadTask.delegateScriptDownloadInterface = new CXScriptDownloadInterface() {
                public void CXScriptDownloadSuccess(int pk, String fetchedText, String fetchedETag) {
                    UserStorageManager.getInstance().openDatabase();
                    // Stores the fetched text, then runs duplicateScript again. The stored text
                    // now exists, so that second run goes on to the dialog.
                    UserStorageManager.getInstance().updateScriptText(pk, fetchedText, fetchedETag, false);
                    UserStorageManager.getInstance().closeDatabase();
                    if (getActivity() != null) duplicateScript(pk);
                }
                public void CXScriptDownloadFailed() {
                    // Without the text there is nothing to copy, so only an error toast is shown.
                    showToast(R.string.open_script_server_error_no_cached_copy, Toast.LENGTH_LONG);
                }
            };
            scriptDownloadTask.start();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.duplicate_script));
        builder.setCancelable(true);

        View duplicateScriptView = LayoutInflater.from(getActivity()).inflate(R.layout.name_file_dialog, null, false);
        final EditText scriptTitleText = (EditText) duplicateScriptView.findViewById(R.id.scriptNameText);
        // Example: a script titled "Pilot" is offered as "Pilot (copy)", fully selected.
        String newTitle = toDuplicateScript.getTitle() + " (copy)";
        scriptTitleText.setText(newTitle);
        scriptTitleText.setSelection(0, newTitle.length());

        builder.setView(duplicateScriptView);

        builder.setPositiveButton("Duplicate Script",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        ScriptModel duplicateScript = new ScriptModel();
                        // The copy gets a fresh model with only its title, type and text carried
                        // over. Its primary key is assigned later, on insert.
                        duplicateScript.setTitle(scriptTitleText.getText().toString());
                        duplicateScript.setType(toDuplicateScript.getType());
                        duplicateScript.setScriptText(toDuplicateScript.getScriptText());
                        // The size is the text length in characters, as a string; for example,
                        // 1200 characters gives "1200".
                        duplicateScript.setSize(duplicateScript.getScriptText().length() + "");
                        duplicateScript.setPublished(CXDateUtil.dateToISO8601String(new Date()));
                        // A new copy's updated time equals its creation time.
                        duplicateScript.setUpdated(duplicateScript.getPublished());

                        CXAccountManager accountManager = CXAccountManager.defaultManager(getActivity());
                        // With an account, the copy is uploaded first and inserted locally in the
                        // success callback. Without one, the success callback is called directly,
                        // so the copy is stored only locally.
                        if (accountManager.hasAccount()) {
                            duplicateScript.setAppUser(accountManager.getUsername());
                            ScriptUploadCreateTask scriptUploadCreateTask = new ScriptUploadCreateTask(accountManager, ScriptListFragment.this, duplicateScript);
                            scriptUploadCreateTask.start();
                            showProgress(R.string.duplicating);

                        } else {

                            CXScriptUploadCreateSuccess(duplicateScript);
                        }

                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        scriptTitleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same rule as the rename dialog: an empty title disables the confirm button.
                if (s.length() == 0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                }
            }
        });


        alertDialog.show();

    }


    /**
     * Inserts the created script locally, then reloads the grid and scrolls to the top, where the
     * new copy is shown.
     */
    @Override
    public void CXScriptUploadCreateSuccess(ScriptModel createdScript) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        UserStorageManager.getInstance().openDatabase();
        // The insert returns the new row id as a long, which is narrowed to the int primary key.
        createdScript.setPrimaryKey((int) UserStorageManager.getInstance().insertNewScript(createdScript));
        UserStorageManager.getInstance().closeDatabase();

        refreshScriptList();
        scrollScriptGridToTop();
    }

    @Override
    public void CXScriptUploadCreateFailed(ScriptModel scriptToCreate) {
        // A failed upload only dismisses the dialog, and nothing is inserted locally.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }


    }

    /**
     * Card adapter over the outer mScriptList; positions map directly to list indexes.
     */
    private class FileListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public FileListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mScriptList.size();
        }

        @Override
        public Object getItem(int position) {
            return mScriptList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // New cards are inflated only when no recycled view is offered; otherwise the
                // recycled card is rebound.
                convertView = mInflater.inflate(R.layout.script_list_card, null);

                // Uses the theme's selectable background as the card foreground, which gives touch
                // feedback. The TypedArray is recycled right after the drawable is read.
                int[] attrs = new int[]{R.attr.selectableItemBackground};
                TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
                Drawable backgroundDrawable = typedArray.getDrawable(0);
                typedArray.recycle();

                ((CardView) convertView).setForeground(backgroundDrawable);
            }


            ScriptModel script = mScriptList.get(position);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            titleTextView.setText(script.getTitle());

            ImageView scriptTypeIcon = (ImageView) convertView.findViewById(R.id.scriptTypeIcon);
            // The type icon comes from ScriptNavigation's file-type mapping.
            scriptTypeIcon.setImageDrawable(getResources().getDrawable(ScriptNavigation.getImageResourceIdForFileType(script.getScriptType())));


            // Shows the updated date when present; otherwise the published date. A parse failure
            // is printed and the text is left as it was.
            if (!TextUtils.isEmpty(script.getUpdated())) {
                try {
                    Date updatedDate = CXDateUtil.parseISO8601Date(script.getUpdated());

                    TextView updatedDateTextView = (TextView) convertView.findViewById(R.id.updatedDate);
                    updatedDateTextView.setText(CXDateUtil.getRelativeDateString(getActivity(), updatedDate.getTime()));
                } catch (Exception e) {
                    //BAD DATE FORMAT
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(script.getPublished())) {
                try {
                    Date publishedDate = CXDateUtil.parseISO8601Date(script.getPublished());
                    TextView updatedDateTextView = (TextView) convertView.findViewById(R.id.updatedDate);
                    updatedDateTextView.setText(CXDateUtil.getRelativeDateString(getActivity(), publishedDate.getTime()));
                } catch (Exception e) {
                    //BAD DATE FORMAT
                    e.printStackTrace();
                }
            }

            View readOnly = convertView.findViewById(R.id.readonly_icon);
            if (!script.isReadOnly()) {
                readOnly.setVisibility(View.GONE);
            } else {
                readOnly.setVisibility(View.VISIBLE);
            }

            // Example: primary key 42 gives "<external files dir>/42.jpg" as the thumbnail path.
            final String thumb = getActivity().getExternalFilesDir(null) + "/" + script.getPrimaryKey() + ".jpg";
            final ImageView iv = (ImageView) convertView.findViewById(R.id.previewThumbnail);
            // A reused card is tagged with its new script's path, so a decode still running for
            // the script it showed before is dropped when it ends.
            iv.setTag(thumb);

            if (new File(thumb).exists()) {
                // Clears the old image while the new thumbnail decodes off the main thread.
                iv.setImageDrawable(null);
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return BitmapFactory.decodeFile(thumb);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (thumb.equals(iv.getTag())) iv.setImageBitmap(bitmap);
                    }
                }.execute();
            } else {
                // With no thumbnail file, any bitmap the recycled card still shows is detached
                // from the view and its memory released.
                Drawable d = iv.getDrawable();
                if (d instanceof BitmapDrawable) {
                    Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                    iv.setImageDrawable(null);
                    bmp.recycle();
                }
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position, the same value the context menu uses as its item id.
            return position;
        }
    }

    /**
     * Maps a type code to its display name through two parallel arrays, matched by index. Example:
     * "av" is at index 2, giving "Audio-Visual". Matching is exact and case-sensitive, so "Film"
     * or null returns null.
     */
    public static String getFriendlyScriptType(String scriptType) {

        String[] scriptTypes = {"film", "theatre", "av", "radio", "comic"};
        String[] scriptTypeNames = {"Film", "Theatre", "Audio-Visual", "Audio Play", "Comic Book"};

        int i = 0;

        for (String type : scriptTypes) {
            if (type.equals(scriptType)) {
                return scriptTypeNames[i];
            } else {
                i++;
            }
        }
        return null;
    }

}
