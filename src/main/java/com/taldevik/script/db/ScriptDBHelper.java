/*
 * Creates the local SQLite database with one scripts table, and when the database is first created
 * it fills that table by migrating scripts from the file system through the same database handle.
 */
package com.taldevik.script.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldevik.script.ScriptFileToDBMigration;
import com.taldevik.sync.CXAccountManager;

public class ScriptDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the schema as it is.
     */
    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "scripts.db";

    /**
     * Kept because onCreate runs later, on the first open, and the migration needs a Context.
     */
    private final Context mContext;

    public ScriptDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table scripts ( pk integer primary key, id varchar, title varchar, content varchar,"
                + " self varchar, author varchar, edit varchar, size varchar, kind varchar, updated varchar, owner"
                + " varchar, parent varchar, published varchar, xattr varchar, etag varchar, etagLocal varchar,"
                + " editMedia varchar, type varchar, parentTitle varchar, scriptText text, isTextDirty bit,"
                + " readonly integer, deleted integer, appuser varchar, lastOpened varchar, cursorPosition integer)");

        // Make the migration at the same time from file system to db
        ScriptFileToDBMigration migrationTool = new ScriptFileToDBMigration(mContext,
                CXAccountManager.defaultManager(mContext));
        // Runs inside the transaction that SQLiteOpenHelper wraps around onCreate, so the new
        // table and the migrated rows are committed together.
        migrationTool.migrateToNewDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
