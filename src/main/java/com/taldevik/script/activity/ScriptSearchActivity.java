/*
 * Lets the user search their stored scripts and open one in the editor. Submitting a query fills
 * the shared mScriptList, and FileListAdapter draws cards from that list. Tapping a card reloads
 * the script from storage and stamps when it was last opened. openScript then either downloads a
 * fresh copy or opens the cached text, with the outcome of a download coming back through
 * CXScriptDownloadSuccess or CXScriptDownloadFailed. mSelectedScript holds the script being opened
 * and blocks further taps until the editor starts or opening is abandoned.
 */
package com.taldevik.script.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevik.script.CXDateUtil;
import com.taldevik.script.R;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptDownloadInterface;
import com.taldevik.sync.ScriptDownloadTask;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScriptSearchActivity extends AppCompatActivity implements CXScriptDownloadInterface {

    /**
     * Backing list for the grid. It is replaced by search results on submit and emptied when the
     * query is cleared; the adapter reads it by position, so each change is followed by
     * notifyDataSetChanged.
     */
    private List<ScriptModel> mScriptList = new ArrayList<>();

    private SearchView mSearchView;
    /**
     * Script currently being opened; the download-failed callback reads its cached text to decide
     * whether it can still open something.
     */
    private ScriptModel mSelectedScript;
    /**
     * The last toast shown, kept so that a new message cancels it instead of queueing behind it.
     */
    private Toast mToast;
    /**
     * Progress dialog shown during a download and dismissed by either download callback.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.script_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSearchView = (SearchView) findViewById(R.id.searchView);
        // Keeps the search field expanded rather than collapsed to an icon, so the focus request
        // below lands on the text field.
        mSearchView.setIconifiedByDefault(false);

        mSearchView.requestFocus();

        final View noDocuments = findViewById(R.id.no_documents);
        final GridView gridView = (GridView) findViewById(R.id.fileGrid);

        final FileListAdapter fileListAdapter = new FileListAdapter(this);

        gridView.setAdapter(fileListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-null selection means a script is already being opened, so further taps are
                // ignored. It is cleared when the editor starts, or when there is no copy to open.
                if (mSelectedScript == null) {

                    // Every storage access here is bracketed by openDatabase and closeDatabase,
                    // and the read and the metadata update share one open pair.
                    UserStorageManager.getInstance().openDatabase();

                    // The tapped position indexes mScriptList, the same list the adapter draws,
                    // and the script is then read again from storage by its primary key.
                    int selectedPrimaryKey = mScriptList.get(position).getPrimaryKey();
                    mSelectedScript = UserStorageManager.getInstance().getScriptByPrimaryKey(selectedPrimaryKey);

                    // The last-opened time is saved as an ISO 8601 string before the metadata
                    // update writes it back.
                    mSelectedScript.setLastOpened(CXDateUtil.dateToISO8601String(new Date()));

                    UserStorageManager.getInstance().updateScriptMeta(mSelectedScript);

                    UserStorageManager.getInstance().closeDatabase();

                    openScript(CXAccountManager.defaultManager(ScriptSearchActivity.this));
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                UserStorageManager.getInstance().openDatabase();

                // An empty submitted query clears the list without searching; a non-empty one
                // searches only the scripts of the signed-in username.
                if (!TextUtils.isEmpty(s)) {

                    String username = CXAccountManager.getUsername(ScriptSearchActivity.this);

                    // Replaces the list reference; the adapter reads the outer field on every
                    // call, so it sees the new list.
                    mScriptList = UserStorageManager.getInstance().searchScriptList(s, username);
                } else {
                    mScriptList.clear();
                }

                // Shows the no-documents view instead of the grid whenever the result is empty,
                // including after an empty query.
                if (mScriptList.isEmpty()) {
                    noDocuments.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    noDocuments.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }

                UserStorageManager.getInstance().closeDatabase();

                fileListAdapter.notifyDataSetChanged();
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Erasing the query empties the grid straight away; typed text does nothing until
                // it is submitted.
                if (TextUtils.isEmpty(s)) {
                    mScriptList = new ArrayList<ScriptModel>();

                    fileListAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    ////////////
    //
    // Dialogs

    private void showToast(int messageResId, int duration) {
        // Cancelling the previous toast means only the latest message is shown.
        if (null != mToast) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, messageResId, duration);
        mToast.show();
    }

    private void showProgress(int messageResId) {
        // Any earlier dialog is dismissed before the reference is replaced, so at most one dialog
        // is tracked.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setTitle(getString(messageResId));
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();

        // The dialog cannot be dismissed by the user; it is closed by the download callbacks.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.show();
    }

    /**
     * Picks one of four outcomes in order: account and clean text downloads first; dirty text
     * opens with a warning; non-empty cached text opens directly; otherwise a toast explains there
     * is nothing to open. For example, with no account and empty script text, the last branch runs
     * and clears the selection so another card can be tapped.
     */
    private void openScript(CXAccountManager delegateAccountManager) {
        // With an account and no unsaved local changes, download the latest copy first.
        if (delegateAccountManager.hasAccount() && !mSelectedScript.isTextDirty()) {
            ScriptDownloadTask scriptDownloadTask = new ScriptDownloadTask();
            // The task gets the primary key and uses the script's content field as the address to
            // fetch, and it reports back to this activity through the download interface.
            scriptDownloadTask.fetchScriptPk = mSelectedScript.getPrimaryKey();
            scriptDownloadTask.fetchURLString = mSelectedScript.getContent();
            scriptDownloadTask.delegateAccountManager = delegateAccountManager;
            scriptDownloadTask.delegateScriptDownloadInterface = this;
            scriptDownloadTask.start();

            // The progress dialog goes up right after the task starts and stays until success or
            // failure is reported.
            showProgress(R.string.opening);
        } else if (mSelectedScript.isTextDirty()) {
            // Warn the user that they may be resuming a dirty copy.
            showToast(R.string.open_script_dirty_cached_copy, Toast.LENGTH_LONG);
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());

        } else if (!TextUtils.isEmpty(mSelectedScript.getScriptText())) {
            // With no download possible, non-empty cached text is opened as it is.
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());
        } else {
            showToast(R.string.open_script_no_cached_copy, Toast.LENGTH_LONG);
            // Clearing the selection re-enables taps, since nothing was opened.
            mSelectedScript = null;
        }
    }

    //////////////////////////////////
    //
    // CXScriptDownloadInterface

    private void startScriptEditorForScriptPrimaryKey(int scriptPrimaryKey) {
        // The editor receives only the primary key, under the "scriptPrimaryKey" extra, and loads
        // the script itself.
        Intent myIntent = new Intent(this, ScriptEditor.class);
        myIntent.putExtra("scriptPrimaryKey", scriptPrimaryKey);

        // Close this screen before opening the editor.
        finish();
        startActivity(myIntent);

        // Resetting the selection lets taps through again.
        mSelectedScript = null;
    }

    @Override
    public void CXScriptDownloadSuccess(int pk, String data, String etag) {
        if (null != mToast) {
            mToast.cancel();
        }

        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }

        // Store the downloaded script text.
        UserStorageManager.getInstance().openDatabase();
        UserStorageManager.getInstance().updateScriptText(pk, data, etag, false);
        UserStorageManager.getInstance().closeDatabase();

        // The editor is started only after the text is stored, so it loads the downloaded copy.
        startScriptEditorForScriptPrimaryKey(pk);

        mSelectedScript = null;
    }

    @Override
    public void CXScriptDownloadFailed() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }

        // If we have a cached copy, open that.  If not, show an error.

        if ((null != mSelectedScript) && !TextUtils.isEmpty(mSelectedScript.getScriptText())) {
            showToast(R.string.open_script_server_error_cached_copy, Toast.LENGTH_LONG);
            startScriptEditorForScriptPrimaryKey(mSelectedScript.getPrimaryKey());

        } else {
            showToast(R.string.open_script_server_error_no_cached_copy, Toast.LENGTH_LONG);
            // With nothing to open, the selection is cleared so the user can tap again.
            mSelectedScript = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow in the action bar acts as back.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner adapter that reads mScriptList from the activity on every call, so it always reflects
     * whichever list the field currently references.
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
        public long getItemId(int position) {
            // Item ids are positions, not primary keys; the click handler maps the position to a
            // key through mScriptList.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled card is reused as it is; a new one is inflated only when none is given.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.script_list_card, null);
            }

            // Reads the theme's selectableItemBackground for each card and sets it as the card
            // foreground, recycling the typed array once the drawable is taken.
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray typedArray = obtainStyledAttributes(attrs);
            Drawable foreground = typedArray.getDrawable(0);
            typedArray.recycle();

            CardView c = (CardView) convertView.findViewById(R.id.scriptCard);
            c.setForeground(foreground);

            ScriptModel scriptModel = mScriptList.get(position);

            TextView titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            titleView.setText(scriptModel.getTitle());

            ImageView iconView = (ImageView) convertView.findViewById(R.id.scriptTypeIcon);
            // The icon is picked from the script type through ScriptNavigation's mapping.
            iconView.setImageDrawable(getResources().getDrawable(ScriptNavigation.getImageResourceIdForFileType(scriptModel.getScriptType())));

            // Set View Updated or Creation Date
            if (!TextUtils.isEmpty(scriptModel.getUpdated())) {
                // The updated date is preferred and the published date is used only when it is
                // empty; a parse failure is printed and leaves the date view as it was.
                try {
                    Date updatedDate = CXDateUtil.parseISO8601Date(scriptModel.getUpdated());

                    TextView updatedDateView = (TextView) convertView.findViewById(R.id.updatedDate);
                    updatedDateView.setText(CXDateUtil.getRelativeDateString(ScriptSearchActivity.this, updatedDate.getTime()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(scriptModel.getPublished())) {
                try {
                    Date creationDate = CXDateUtil.parseISO8601Date(scriptModel.getPublished());

                    TextView updatedDateView = (TextView) convertView.findViewById(R.id.updatedDate);
                    updatedDateView.setText(CXDateUtil.getRelativeDateString(ScriptSearchActivity.this, creationDate.getTime()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Get Script Preview Thumbnail Image
            final String thumb = ScriptSearchActivity.this.getExternalFilesDir(null) + "/" + scriptModel.getPrimaryKey() + ".jpg";
            final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.previewThumbnail);
            File thumbFile = new File(thumb);
            // A reused card is tagged with its new script's path, so a decode still running for
            // the script it showed before is dropped when it ends.
            thumbnail.setTag(thumb);

            if (thumbFile.exists()) {
                // The image is cleared before decoding so the card does not show another script's
                // image while loading.
                thumbnail.setImageDrawable(null);
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Decoding runs off the UI thread, and onPostExecute applies the bitmap
                        // back on it.
                        return BitmapFactory.decodeFile(thumb);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (thumb.equals(thumbnail.getTag())) thumbnail.setImageBitmap(result);
                    }
                }.execute();
            } else {
                // Clear out and release the previous image bitmap
                Drawable currentImg = thumbnail.getDrawable();
                if (currentImg instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) currentImg;
                    Bitmap b = bitmapDrawable.getBitmap();
                    thumbnail.setImageDrawable(null);
                    // The bitmap is recycled only after the view has been detached from it, so the
                    // view no longer draws it.
                    b.recycle();
                }
            }

            return convertView;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking starts and stops with the activity's visibility.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
