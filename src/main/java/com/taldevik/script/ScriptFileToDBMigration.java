/*
 * Reads the script folders kept under the app's files directory and inserts each one as a row in
 * the "scripts" table of the given database. migrateToNewDatabase first loads the
 * "externalStorage" preference into mUseExternalStorage, which getCustomFilesDir consults on every
 * call, so the folder listing and all helpers must run after it. populateList gets candidate names
 * through ScriptFileManager, drops folders whose info.plist flags a local delete or that lack
 * script.xhtml, sorts the rest newest first and wraps each folder in a ScriptDocument.
 * migrateToNewDatabase then reads each document's text and fills in the fields that depend on
 * whether an account exists.
 */
package com.taldevik.script;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.taldevik.plist.PlistFormatException;
import com.taldevik.plist.PlistParser;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.sync.CXAccountManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScriptFileToDBMigration
{
    private Context mContext;
    private CXAccountManager mAccountManager;
    /**
     * 8 * 1024 = 8192, used as the buffer size for both the text reader and the plist streams.
     */
    public static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Stays false until migrateToNewDatabase reads the preference, so calling populateList earlier
     * lists the internal files directory.
     */
    private boolean mUseExternalStorage;

    public ScriptFileToDBMigration(Context context, CXAccountManager accountManager)
    {
        mContext = context;
        mAccountManager = accountManager;
    }

    public void migrateToNewDatabase(SQLiteDatabase db)
    {
        SharedPreferences settings = mContext.getSharedPreferences( "activity.Script", Context.MODE_PRIVATE );
        // Must be set before populateList, because getCustomFilesDir decides between external and
        // internal storage from this field.
        mUseExternalStorage = settings.getBoolean("externalStorage",false);
        List<ScriptDocument> documents = populateList();
        ScriptModel model;
        for(ScriptDocument document : documents)
        {
            model = new ScriptModel();
            model.setTitle(document.getTitle());
            // A synced folder's info.plist holds the server's full MIME type; keep only the part after the marker.
            String type = document.getType();
            // For example, a stored type ending in "taldevikType=film" becomes "film"; a type
            // without the marker matches nothing and is passed on unchanged.
            model.setScriptType(mContext, type == null ? null : type.replaceFirst(".*taldevikType=", ""));
            // With an account, the server id, etag and user name come from the document and
            // account; without one, published and updated are both set to the current time as ISO
            // 8601 strings.
            if(mAccountManager.hasAccount())
            {
                model.setId(document.getID());
                model.setEtag(document.getEtag());
                model.setAppUser(mAccountManager.getUsername());
            }
            else
            {
                model.setPublished(CXDateUtil.dateToISO8601String(new Date()));
                model.setUpdated(CXDateUtil.dateToISO8601String(new Date()));
            }
            // readLine strips line terminators and the lines are appended with nothing between
            // them, so a file holding "a\nb" is stored as "ab". If reading throws, the text
            // gathered so far (possibly empty) is still stored.
            String scriptText = "";
            try
            {
                BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( document.getScriptFile() ), "utf8" ), BUFFER_SIZE );
                String line = "";
                while ( (line = reader.readLine()) != null )
                {
                    scriptText += line;
                }
                reader.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            model.setScriptText(scriptText);
            // The size is the character count of the joined text as a decimal string, e.g. "ab"
            // gives "2", not the file's byte length.
            model.setSize(scriptText.length()+"");
            if(document.getModifiedSinceLastSync())
            {
                model.setTextDirty(true);
            }
            // These three columns are put after getValues, so the row carries them whatever
            // getValues already holds.
            ContentValues values = model.getValues();
            values.put( "scriptText", model.getScriptText() );
            values.put( "appuser", model.getAppUser() );
            values.put( "isTextDirty", model.isTextDirty() );
            db.insert( "scripts", null, values );
        }
    }

    /**
     * Any exception from listing, including the no-scripts exception for an empty or missing
     * directory, becomes an empty array, so this returns an empty list rather than throwing.
     */
    public List<ScriptDocument> populateList()
    {
        String[] list;
        List<ScriptDocument> documentList = new ArrayList<ScriptDocument>();
        ScriptFileManager fm = new ScriptFileManager(getCustomFilesDir());
        try
        {
            list = fm.getListOfFiles();
        }
        catch ( RuntimeException e )
        {
            list = new String[0];
        }
        List<StringPair> sl = new ArrayList<StringPair>();
        for ( int i = 0; i < list.length; i++ )
        {
            // A folder is skipped when flagged for delete, when script.xhtml is missing, or when
            // getScriptTitle returns null because info.plist could not be read.
            if ( !isScriptFlaggedForDelete( list[i] ) && isScriptFilePresent( list[i] ) )
            {
                StringPair sp = getScriptTitle( list[i] );
                if ( sp != null )
                    sl.add( sp );
            }
        }
        // Uses StringPair.compareTo, which puts the most recently modified script.xhtml first.
        Collections.sort( sl );
        ScriptListItem[] files = new ScriptListItem[sl.size()];

        for ( int i = 0; i < sl.size(); i++ )
        {
            String scriptType = getFileExtension( sl.get( i ).key );

            // The file is the script folder itself, since the listed name is a directory holding
            // info.plist and script.xhtml.
            File file = new File(getCustomFilesDir() + File.separator + sl.get(i).key);
            long time = file.lastModified();

            files[i] = new ScriptListItem( sl.get( i ).value, sl.get( i ).key, scriptType, time );
            ScriptDocument document = new ScriptDocument(file);
            documentList.add(document);
        }
        return documentList;
    }

    /**
     * Takes the text after the last dot: "draft.v2.film" gives "film", while "notes" and "notes."
     * both give "" because split drops the trailing empty piece and leaves one part.
     */
    public String getFileExtension( String filename )
    {
        String[] splitname = filename.split( "\\." );
        if ( splitname == null || splitname.length == 0 || splitname.length == 1 )
            return "";

        return splitname[splitname.length - 1];
    }

    /**
     * Reads flaggedForLocalDelete from the folder's info.plist; a missing file or a parse failure
     * is caught and counts as not flagged.
     */
    private boolean isScriptFlaggedForDelete( String name )
    {
        File file = new File(getCustomFilesDir() + "/" + name + "/info.plist");
        boolean flaggedForDelete = false;
        try
        {
            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file ), BUFFER_SIZE );
            @SuppressWarnings("unchecked")
            Map<String,Object> map;
            try
            {
                map = (Map<String,Object>) PlistParser.parsePlist( bis );
            }
            finally
            {
                bis.close();
            }
            try
            {
                Boolean flag = (Boolean) map.get("flaggedForLocalDelete");
                if ( flag != null )
                    flaggedForDelete = flag;
            }
            catch ( ClassCastException e )
            {
                // When the value is stored as a string, any non-null string counts as flagged,
                // including one reading "false".
                String delete = (String) map.get("flaggedForLocalDelete");
                flaggedForDelete = (delete != null ? true : false);
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace(); // no need to halt the program, not flagged for delete
        }
        return flaggedForDelete;
    }

    /**
     * Uses the app-specific external directory only when the preference is on and media is mounted
     * read-write; otherwise the internal files directory.
     */
    private File getCustomFilesDir()
    {
        if( ( mUseExternalStorage ) && ( externalStorageAvailable() ) )
            return mContext.getExternalFilesDir(null);
        else
            return mContext.getFilesDir();
    }

    /**
     * Any exception while checking is treated as the script text being absent.
     */
    private boolean isScriptFilePresent( String name )
    {
        try
        {
            return new File(getCustomFilesDir() + "/" + name + "/script.xhtml").exists();
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is reported as unavailable.
     */
    public static boolean externalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
            return true;
        return false;
    }

    /**
     * Returns the "owner" value from the folder's info.plist, or null when the file is missing,
     * unreadable or not a valid plist; a ClassCastException from a non-map root or non-string
     * owner is not caught.
     */
    public String getScriptDownloadOwner( String file )
    {
        File plist = new File(getCustomFilesDir() + "/" + file + "/info.plist");
        String owner = null;
        try
        {
            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( plist ), BUFFER_SIZE );
            @SuppressWarnings("unchecked")
            Map<String,Object> map = (Map<String,Object>) PlistParser.parsePlist( bis );
            bis.close();
            owner = (String) map.get("owner");
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        catch ( PlistFormatException e )
        {
            e.printStackTrace();
        }
        return owner;
    }

    /**
     * Builds a StringPair of folder name, display title and script.xhtml modification time, or
     * returns null on any read or parse failure so the folder is left out of the list.
     */
    private StringPair getScriptTitle( String name )
    {
        File file = new File(getCustomFilesDir() + "/"+ name + "/info.plist");
        try
        {
            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file ), BUFFER_SIZE );
            @SuppressWarnings("unchecked")
            Map<String,Object> map = (Map<String,Object>) PlistParser.parsePlist( bis );
            bis.close();
            // This default survives only when the "title" value is not a string and the cast
            // throws; a missing key yields a null title.
            String title = "Error Reading Title";
            try
            {
                title = (String) map.get("title");
            }
            catch ( Exception e )
            {

            }
            String parentTitle = null;

            try
            {
                parentTitle = (String) map.get("parentTitle");
            }
            catch ( Exception e )
            {

            }

            if ( parentTitle != null && parentTitle.length() > 0 )
            {
                // For example, parentTitle "Season 1" and title "Pilot" give "Season 1: Pilot"; an
                // empty parentTitle leaves the title alone.
                title = String.format( "%s: %s", parentTitle, title );
            }

            // to enable a sort by date modified
            long time = ( new File(getCustomFilesDir() + "/" + name + "/script.xhtml") ).lastModified();

            return new StringPair( name, title, time );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * key holds the folder name, value the display title, and sortValue the timestamp that
     * ordering uses; the two-argument constructor sets sortValue to 0.
     */
    public class StringPair implements Comparable<StringPair>
    {
        public String key;
        public String value;
        public long sortValue;

        StringPair( String key, String value )
        {
            this.key = key;
            this.value = value;
            sortValue = 0;
        }

        StringPair( String key, String value, long timeStamp )
        {
            this.key = key;
            this.value = value;

            sortValue = timeStamp;
        }

        @Override
        public String toString()
        {
            return value;
        }

        @Override
        // sort the dates in descending order
        public int compareTo( StringPair another )
        {
            // A larger timestamp compares as smaller, so 200 sorts before 100 and equal timestamps
            // keep no particular order between them.
            if ( this.sortValue > another.sortValue )
                return -1;
            else if ( this.sortValue == another.sortValue )
                return 0;
            return 1;
        }

    }

}
