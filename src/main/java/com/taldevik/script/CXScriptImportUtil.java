/*
 * Turns raw script text into a stored ScriptModel. It loads the style list from a raw plist
 * resource and parses the text with those styles. If the parse yields a non-empty script type, it
 * fills a new model with type, text, title, size and timestamps. With an account, the model goes
 * to an upload task. Without one, it is inserted into local storage and success is reported
 * through the listener.
 */
package com.taldevik.script;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taldevik.plist.PlistParser;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.scripthelper.Script;
import com.taldevik.scripthelper.ScriptParser;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptUploadCreateInterface;
import com.taldevik.sync.ScriptUploadCreateTask;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CXScriptImportUtil
{
    private static final String TAG = "CXScriptImportUtil";
    
    public static void attemptScriptImportFromString(Context context, String text, CXScriptImportListener listener)
    {
        Log.i(TAG, "Attempting to import script with text");
        
        List styleArray = null;

        try
        {
            // The resource must parse to a List; a parse error or a failed cast both end the
            // import with a failure callback.
            styleArray = (List) PlistParser.parsePlist(context.getResources().openRawResource(R.raw.script_styles));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Script Style Plist error: ", ex);
            listener.CXScriptImportFailed("Script Style Plist error");

            return;
        }

        ScriptStyles styles = new ScriptStyles(styleArray);
        ScriptParser parser = new ScriptParser(context, styles, null);

        Script parsedScript = null;
        
        try
        {
            parsedScript = parser.parseString(text);
            // Only IOException is caught here; any other exception thrown while parsing or reading
            // the style propagates to the caller.
            parsedScript.getScriptStyle().getScriptType();
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Error parsing script: ", ex);
            listener.CXScriptImportFailed("Error parsing script");

            return;
        }

        if (parsedScript != null && !TextUtils.isEmpty(parsedScript.getScriptStyle().getScriptType()))
        {
            ScriptModel model = new ScriptModel();
            
            model.setScriptType(context, parsedScript.getScriptStyle().getScriptType());
            model.setScriptText(text);
            // An empty parsed title falls back to "Imported " plus the type, so a type of X gives
            // "Imported X".
            model.setTitle(TextUtils.isEmpty(parsedScript.getTitle()) ? "Imported " + model.getScriptType() : parsedScript.getTitle());
            // Size is the character count as a decimal string, e.g. a 1200-character text gives
            // "1200".
            model.setSize("" + text.length());
            
            model.setPublished(CXDateUtil.dateToISO8601String(new Date()));
            // A new script gets the same value for updated as for published.
            model.setUpdated(model.getPublished());
            
            CXAccountManager am = CXAccountManager.defaultManager(context);
            
            // With an account, the username is stored and an upload task runs with the context
            // cast to CXScriptUploadCreateInterface as its callback. The listener is not called on
            // this path, and a context without that interface makes the cast throw.
            if (am.hasAccount())
            {
                model.setAppUser(am.getUsername());
                
                ScriptUploadCreateTask task = new ScriptUploadCreateTask(am, (CXScriptUploadCreateInterface)context, model);
                
                task.start();
            }
            else
            {
                // Without an account, the insert runs between openDatabase and closeDatabase, and
                // the returned row id becomes the model's primary key before success is reported.
                UserStorageManager.getInstance().openDatabase();
                
                long newId = UserStorageManager.getInstance().insertNewScript(model);
                
                // The long row id is narrowed to int.
                model.setPrimaryKey((int)newId);
                
                UserStorageManager.getInstance().closeDatabase();
                
                listener.CXScriptImportSuccess(model);
            }            
        }
        else
        {
            listener.CXScriptImportFailed("Parsed script was null or empty script type");
        }
        
    }
}
