package com.taldevik.script.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.taldevik.script.R;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptDownloadInterface;
import com.taldevik.sync.ScriptDownloadTask;

/**
 * Opens the editor for the script named in an incoming link's "id" query parameter, fetching its
 * text first when it has none yet. If that script isn't stored locally, it shows an alert instead.
 */
public class OpenFromWebActivity extends Activity {

    private static final String TAG = "OpenFromWebActivity";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Uri webURI = getIntent().getData();

        String scriptId = webURI.getQueryParameter("id");

        //Get script by id
        UserStorageManager storageManager = UserStorageManager.getInstance();
        storageManager.openDatabase();
        // Only the part after the last '/' is looked up, e.g. "a/b/42" gives "42". An id with no
        // '/' is used whole, since lastIndexOf returns -1. A link without an id finds nothing.
        ScriptModel scriptModel = scriptId == null ? null
                : storageManager.getScriptByScriptID(scriptId.substring(scriptId.lastIndexOf('/') + 1));
        storageManager.closeDatabase();

        if (scriptModel != null && scriptModel.getScriptText() == null) {
            // Listed but never opened here: its text is fetched first, as the list does on a first opening.
            ScriptDownloadTask scriptDownloadTask = new ScriptDownloadTask();
            scriptDownloadTask.fetchScriptPk = scriptModel.getPrimaryKey();
            scriptDownloadTask.fetchURLString = scriptModel.getContent();
            scriptDownloadTask.delegateAccountManager = CXAccountManager.defaultManager(this);
            scriptDownloadTask.delegateScriptDownloadInterface = new CXScriptDownloadInterface() {
                public void CXScriptDownloadSuccess(int pk, String fetchedText, String fetchedETag) {
                    UserStorageManager.getInstance().openDatabase();
                    UserStorageManager.getInstance().updateScriptText(pk, fetchedText, fetchedETag, false);
                    UserStorageManager.getInstance().closeDatabase();
                    openEditor(pk);
                }
                public void CXScriptDownloadFailed() {
                    Toast.makeText(OpenFromWebActivity.this, R.string.open_script_server_error_no_cached_copy, Toast.LENGTH_LONG).show();
                    finish();
                }
            };
            scriptDownloadTask.start();
        } else if (scriptModel != null) {
            openEditor(scriptModel.getPrimaryKey());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Script Not Found");
            builder.setMessage("The script you tried to open could not be found.  Please make sure"
                    + "You have access to the script and you have refreshed your script list recently");

            // The activity stays open behind the alert until OK finishes it.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        Log.d(TAG, "Detect scritpeditor web url: " + webURI.toString());


    }

    private void openEditor(int scriptPrimaryKey) {
        Intent i = new Intent(this, ScriptEditor.class);
        i.putExtra("scriptPrimaryKey", scriptPrimaryKey);
        startActivity(i);
        // Finished after starting the editor so Back from the editor does not return here.
        finish();
    }

}
