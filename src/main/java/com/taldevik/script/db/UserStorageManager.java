/*
 * Gives the app one shared SQLite connection to the scripts table, plus the queries that run on
 * it. initializeInstance must run first to create the singleton and its ScriptDBHelper. Callers
 * then place their work between openDatabase and closeDatabase, which count nested opens. JSON
 * lists are merged into rows keyed by id and app user. List and search queries return
 * metadata-only models, while single-row lookups return full models that include the script text.
 * Deletion only flags a row, and the four list queries skip flagged rows.
 */
package com.taldevik.script.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.taldevik.script.fragment.ScriptListType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStorageManager {

	private static UserStorageManager instance;
	/**
	 * Static, and built from the Context passed to the first initializeInstance call; later calls
	 * leave it in place.
	 */
	private static ScriptDBHelper mDatabaseHelper;
	/**
	 * Every query method uses this handle, so it needs a prior openDatabase. After the count
	 * returns to zero, the field still points at the closed database.
	 */
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new UserStorageManager();
			mDatabaseHelper = new ScriptDBHelper(context);
		}
	}

	public static synchronized UserStorageManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(UserStorageManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Example: two opens give a count of 2 and one handle from getWritableDatabase. The first
	 * close brings the count to 1 and the handle stays open. The second close reaches 0 and closes
	 * it, and the next open fetches a new handle.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
	
	/**
	 * Wraps the merge in one open and close pair, so mDatabase is open while
	 * insertOrUpdateCloudScripts runs.
	 */
	public static void processCloudFileList(Context context, List<JSONObject> cloudScripts, String appUser) {
		UserStorageManager.getInstance().openDatabase();
		UserStorageManager.getInstance().insertOrUpdateCloudScripts(cloudScripts, appUser);
		UserStorageManager.getInstance().closeDatabase();
	}

	/**
	 * For each entry it first runs an update by id and app user, and inserts the entry with
	 * appuser added only when that update touches no row. Only metadata columns are written, so
	 * scriptText, isTextDirty, lastOpened, cursorPosition and etagLocal keep their local values. A
	 * missing optional key leaves its column unchanged. A JSONException skips that entry before
	 * anything is written for it, and the loop moves on to the next entry.
	 */
	public void insertOrUpdateCloudScripts(List<JSONObject> scripts, String appUser) {
		for (JSONObject json : scripts) {
			try {

				ContentValues values = new ContentValues();
				values.put("id", json.getString("id"));
				values.put("title", json.getString("title"));
				values.put("content", json.getString("content"));
				values.put("self", json.getString("self"));
				values.put("author", json.getString("author"));
				if (json.has("edit")) {
					values.put("edit", json.getString("edit"));
				}
				values.put("size", json.getString("size"));
				values.put("kind", json.getString("kind"));
				values.put("updated", json.getString("updated"));
				values.put("owner", json.getString("owner"));
				values.put("parent", json.getString("parent"));
				values.put("published", json.getString("published"));
				values.put("xattr", json.getString("xattr"));
				values.put("etag", json.getString("etag"));
				if (json.has("editMedia")) {
					values.put("editMedia", json.getString("editMedia"));
				}
				values.put("type", json.getString("type"));
				values.put("parentTitle", json.getString("parentTitle"));
				if(json.has("readonly")){
					// Non-zero means true. An entry without these keys keeps the stored flags on
					// update and gets NULL on insert, which the "is not 1" filters treat as not
					// set.
					values.put("readonly",json.getInt("readonly")!=0);
				}
                if(json.has("deleted")){
                    values.put("deleted",json.getInt("deleted")!=0);
                }

				String updateWhere = "id = ? and appuser = ?";
				String[] updateArgs = { values.getAsString("id"), appUser };
				int updated = mDatabase.update("scripts", values, updateWhere, updateArgs);
				
				if (updated == 0) {
					values.put("appuser", appUser);
					mDatabase.insert("scripts", null, values);
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the metadata of the non-deleted scripts of the given app user (or of scripts without an app user),
	 * filtered according to the list type.
	 */
	public List<ScriptModel> getScriptList(ScriptListType scriptListType, String appUserName) {
		List<ScriptModel> scripts = new ArrayList<ScriptModel>();

        String whereClause;
		String[] selectionArgs;

		// A null or empty user name selects rows whose appuser is NULL. "is not 1" also keeps rows
		// whose deleted column is NULL.
		if (!TextUtils.isEmpty(appUserName)) {
			whereClause = "appuser = ? and deleted is not 1";
			selectionArgs = new String[]{appUserName};
		}
		else {
			whereClause = "appuser is null and deleted is not 1";
			selectionArgs = null;
		}

		String orderBy = "updated desc";

		// RECENT and ON_DEVICE both require stored script text. RECENT also requires lastOpened
		// and sorts by it; the other list types sort by updated, newest first.
		if (scriptListType == ScriptListType.RECENT || scriptListType == ScriptListType.ON_DEVICE) {
			whereClause += " and scriptText is not null";
			if (scriptListType == ScriptListType.RECENT) {
				whereClause += " and lastOpened is not null";
				orderBy = "lastOpened desc";
			}
		}
		else if (scriptListType == ScriptListType.SHARED_WITH_ME){
			// Without a user name, no owner filter is added. With one, the name is bound twice,
			// once for each ?, and is matched with like, so % or _ in the name act as wildcards.
			if (!TextUtils.isEmpty(appUserName)) {
				whereClause += " and owner not like ?";
				selectionArgs = new String[]{appUserName, appUserName};
			}
		}

		// "isTextDirty, lastOpened" names two columns. The query joins the entries with commas, so
		// the cursor has sixteen columns and lastOpened is at index 11.
		String[] fieldsToSelect = new String[]{"pk", "id", "title", "author", "size", "updated", "owner", "published", "type",
                "parentTitle", "isTextDirty, lastOpened", "edit", "editMedia", "content", "readonly"};
        Cursor cursor = mDatabase.query("scripts", fieldsToSelect, whereClause, selectionArgs, null, null, orderBy);

		while (cursor.moveToNext()) {
			scripts.add(cursorToScriptListModel(cursor));
		}

		cursor.close();

		return scripts;
	}

	/**
	 * Reads the sixteen list columns by position, so it depends on the field order used in
	 * getScriptList and searchScriptList. Titles are percent-decoded, so "Act%20One" becomes "Act
	 * One". Columns that were not selected stay null.
	 */
	private ScriptModel cursorToScriptListModel(Cursor cursor) {
		ScriptModel model = new ScriptModel();

		model.setPrimaryKey(cursor.getInt(0));
		model.setId(cursor.getString(1));
		model.setTitle(cursor.getString(2));
		if (model.getTitle() != null) {
			model.setTitle(Uri.decode(model.getTitle()));
		}
		model.setAuthor(cursor.getString(3));
		model.setSize(cursor.getString(4));
		model.setUpdated(cursor.getString(5));
		model.setOwner(cursor.getString(6));
		model.setPublished(cursor.getString(7));
		model.setType(cursor.getString(8));
		model.setParentTitle(cursor.getString(9));
		if (model.getParentTitle() != null) {
			model.setParentTitle(Uri.decode(model.getParentTitle()));
		}
		model.setTextDirty(cursor.getInt(10) != 0);
		model.setLastOpened(cursor.getString(11));
		model.setEdit(cursor.getString(12));
		model.setEditMedia(cursor.getString(13));
        model.setContent(cursor.getString(14));
        model.setReadOnly(cursor.getInt(15) != 0);
		return model;
	}

	/**
	 * Reads the twenty-five columns of the full selection by position, from pk at index 0 to
	 * etagLocal at index 24. The combined "lastOpened, cursorPosition" entry fills indexes 22 and
	 * 23.
	 */
	private ScriptModel cursorToScriptModel(Cursor cursor) {
		ScriptModel model = new ScriptModel();

		model.setPrimaryKey(cursor.getInt(0));
		model.setId(cursor.getString(1));
		model.setTitle(cursor.getString(2));
		if (model.getTitle() != null) {
			model.setTitle(Uri.decode(model.getTitle()));
		}
		model.setContent(cursor.getString(3));
		model.setSelf(cursor.getString(4));
		model.setAuthor(cursor.getString(5));
		model.setEdit(cursor.getString(6));
		model.setSize(cursor.getString(7));
		model.setKind(cursor.getString(8));
		model.setUpdated(cursor.getString(9));
		model.setOwner(cursor.getString(10));
		model.setParent(cursor.getString(11));
		model.setPublished(cursor.getString(12));
		model.setXattr(cursor.getString(13));
		model.setEtag(cursor.getString(14));
		model.setEditMedia(cursor.getString(15));
		model.setType(cursor.getString(16));
		model.setParentTitle(cursor.getString(17));
		if (model.getParentTitle() != null) {
			model.setParentTitle(Uri.decode(model.getParentTitle()));
		}
		model.setScriptText(cursor.getString(18));
		model.setTextDirty(cursor.getInt(19) != 0);
		model.setReadOnly(cursor.getInt(20) != 0);
        model.setDeleted(cursor.getInt(21) != 0);
		model.setLastOpened(cursor.getString(22));
		model.setCursorPosition(cursor.getInt(23));
		model.setEtagLocal(cursor.getString(24));

		return model;
	}

	public ScriptModel getScriptByPrimaryKey(int primaryKey) {

		String[] fieldsToSelect = new String[] { "pk", "id", "title", "content", "self", "author", "edit", "size",
				"kind", "updated", "owner", "parent", "published", "xattr", "etag", "editMedia", "type", "parentTitle",
				"scriptText", "isTextDirty", "readonly", "deleted", "lastOpened, cursorPosition", "etagLocal" };

		// The limit of "1" returns at most one row. Deleted rows are returned too, because no
		// deleted filter is applied.
		Cursor cursor = mDatabase.query("scripts", fieldsToSelect, "pk = ?", new String[] { "" + primaryKey }, null,
				null, null, "1");

		if (cursor.moveToNext()) {
			ScriptModel script = cursorToScriptModel(cursor);
			cursor.close();
			return script;
		}
		else {
			cursor.close();
			return null;
		}
	}

	public ScriptModel getScriptByScriptID(String scriptId) {

		String[] fieldsToSelect = new String[] { "pk", "id", "title", "content", "self", "author", "edit", "size",
                "kind", "updated", "owner", "parent", "published", "xattr", "etag", "editMedia", "type", "parentTitle",
                "scriptText", "isTextDirty", "readonly", "deleted", "lastOpened, cursorPosition", "etagLocal" };

		// like ignores ASCII case and treats % and _ in scriptId as wildcards. When several rows
		// match, the first row returned wins, whatever its app user and even if it is deleted.
		Cursor cursor = mDatabase.query("scripts", fieldsToSelect, "id like ?", new String[] { scriptId }, null, null, null, "1");

		if (cursor.moveToNext()) {
			ScriptModel script = cursorToScriptModel(cursor);
			cursor.close();
			return script;
		}
		else {
			cursor.close();
			return null;
		}
	}

	/**
	 * A null text or etagLocal leaves that column unchanged, while isTextDirty is always written.
	 * Returns the number of rows changed, which is 0 when no row has this pk.
	 */
	public int updateScriptText(int pk, String text, String etagLocal, boolean isTextDirty) {
		ContentValues values = new ContentValues();
		if (text != null) {
			values.put("scriptText", text);
		}
		if (etagLocal != null) {
			values.put("etagLocal", etagLocal);
		}
		values.put("isTextDirty", isTextDirty);

		return mDatabase.update("scripts", values, "pk = ?", new String[] { "" + pk });
	}

	public int updateScriptMeta(ScriptModel script) {
		ContentValues values = script.getValues();
		return mDatabase.update("scripts", values, "pk = ?", new String[] { "" + script.getPrimaryKey() });
	}
	
	/**
	 * The model's pk is ignored. The returned row id, or -1 on failure, becomes the new pk because
	 * pk is the integer primary key. isTextDirty starts as NULL.
	 */
	public long insertNewScript(ScriptModel script) {
		ContentValues values = script.getValues();
		values.put("scriptText", script.getScriptText());
		values.put("appuser", script.getAppUser());
		return mDatabase.insert("scripts", null, values);
	}

	@SuppressWarnings("boxing")
	public int softRemoveScriptByPrimaryKey(int primaryKey) {
		ContentValues values = new ContentValues();
		values.put("deleted", true);
		return mDatabase.update("scripts", values, "pk = ?", new String[] { "" + primaryKey });
	}

	public List<ScriptModel> searchScriptList(String query, String appUserName) {
		String whereClause;
		String[] selectionArgs;

		if (!TextUtils.isEmpty(appUserName)) {
			whereClause = "appuser = ? and deleted is not 1";
			selectionArgs = new String[]{appUserName};
		}
		else {
			whereClause = "appuser is null and deleted is not 1";
			selectionArgs = null;
		}

		// The search text is bound as an argument rather than concatenated into the SQL
		String pattern = "%" + query + "%";
		whereClause += " and (title like ? or parentTitle like ? or type like ? or scriptText like ?)";
		if (selectionArgs != null) {
			selectionArgs = new String[]{selectionArgs[0], pattern, pattern, pattern, pattern};
		}
		else {
			selectionArgs = new String[]{pattern, pattern, pattern, pattern};
		}

		String[] fieldsToSelect = new String[] { "pk", "id", "title", "author", "size", "updated", "owner", "published", "type",
				"parentTitle", "isTextDirty, lastOpened", "edit", "editMedia", "content", "readonly"};

		// Distinct and grouped by pk, so a row that matches several of the four conditions appears
		// once. For example, the query "act" becomes "%act%" and matches the title "Act One".
		Cursor cursor = mDatabase.query(true, "scripts", fieldsToSelect, whereClause, selectionArgs,
				"pk", null, "updated desc", null);

        List<ScriptModel> scripts = new ArrayList<ScriptModel>();
		while (cursor.moveToNext()) {
			scripts.add(cursorToScriptListModel(cursor));
		}

		cursor.close();

		return scripts;
	}

	public List<ScriptModel> getLocalOnlyScripts() {
		// Covers every app user: a row qualifies if its appuser is NULL or its id is NULL.
		String whereClause = "(appuser is null or id is null) and deleted is not 1";

		String[] fieldsToSelect = new String[] { "pk", "id", "title", "content", "self", "author", "edit", "size",
				"kind", "updated", "owner", "parent", "published", "xattr", "etag", "editMedia", "type", "parentTitle",
				"scriptText", "isTextDirty", "readonly", "deleted", "lastOpened, cursorPosition", "etagLocal" };

		Cursor cursor = mDatabase.query(true, "scripts", fieldsToSelect, whereClause, null, "pk", null, "updated desc",
				null);

		List<ScriptModel> scripts = new ArrayList<ScriptModel>();
		while (cursor.moveToNext()) {
			scripts.add(cursorToScriptModel(cursor));
		}

		cursor.close();

		return scripts;
	}
	
	public List<ScriptModel> getDirtyScripts(String appUser) {
		// readonly and deleted pass when they are NULL or 0, but isTextDirty must equal 1, so rows
		// inserted without the flag never count as dirty.
		String whereClause = "appuser = ? and deleted is not 1 and readonly is not 1 and isTextDirty = 1";
		String[] selectionArgs = { appUser };
		
		String[] fieldsToSelect = new String[] { "pk", "id", "title", "content", "self", "author", "edit", "size",
				"kind", "updated", "owner", "parent", "published", "xattr", "etag", "editMedia", "type", "parentTitle",
				"scriptText", "isTextDirty", "readonly", "deleted", "lastOpened, cursorPosition", "etagLocal" };

		Cursor cursor = mDatabase.query(true, "scripts", fieldsToSelect, whereClause, selectionArgs, "pk", null,
				"updated desc",	null);

		List<ScriptModel> scripts = new ArrayList<ScriptModel>();
		while (cursor.moveToNext()) {
			scripts.add(cursorToScriptModel(cursor));
		}

		cursor.close();

		return scripts;
	}

    /**
     * Writes only appuser. A null app user sets it to NULL, which moves the row into the no-user
     * branch of the list queries.
     */
    public int updateAppLocalUser(ScriptModel script) {
        ContentValues values = new ContentValues();
        values.put("appuser", script.getAppUser());
        return mDatabase.update("scripts", values, "pk = ?", new String[] { "" + script.getPrimaryKey() });
    }
}
