/*
 * Holds one row of the scripts table in memory and converts it to and from other forms. getValues
 * turns the metadata into ContentValues for inserts and updates. fromJSONObject builds a new model
 * from a JSON entry, and updateFromJSONResult overwrites an existing model in place. The type
 * field holds a string that ends in the kind, and getScriptType and setScriptType translate stored
 * kinds such as "screenplay" to local names such as "film". The script text, the dirty flag and
 * the app user are not part of getValues and are written separately by the storage manager.
 */
package com.taldevik.script.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.taldevik.sync.CXAccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptModel {

    /**
     * Mirrors the pk column and stays 0 on models built from JSON until it is set; the storage
     * manager's update methods match rows by it.
     */
    private int pk;

    private String id;

    /**
     * Not part of getValues; insertNewScript and updateAppLocalUser write it to the appuser
     * column, and the list queries filter on it.
     */
    private String appUser;

    private String title;

    private String content;

    private String self;

    private String author;

    private String edit;

    private String size;

    private String kind;

    private String updated;

    private String owner;

    private String parent;

    private String published;

    private String xattr;

    private String etag;

    private String editMedia;

    private String type;

    private String parentTitle;

    private String etagLocal;

    private String scriptText;

    /**
     * Defaults to false. getValues leaves it out, so the column is changed through
     * updateScriptText and not through updateScriptMeta.
     */
    private boolean isTextDirty = false;

    /**
     * Both this flag and deleted default to false and stay false when a JSON input lacks the key.
     */
    private boolean readonly = false;

    private boolean deleted = false;

    private String lastOpened;

    /**
     * getValues includes it, so updateScriptMeta also saves the cursor position to its integer
     * column.
     */
    private int cursorPosition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPrimaryKey() {
        return pk;
    }

    public void setPrimaryKey(int pk) {
        this.pk = pk;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getXattr() {
        return xattr;
    }

    public void setXattr(String xattr) {
        this.xattr = xattr;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEditMedia() {
        return editMedia;
    }

    public void setEditMedia(String editMedia) {
        this.editMedia = editMedia;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentTitle() {
        return parentTitle;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    public String getScriptText() {
        return scriptText;
    }

    public void setScriptText(String scriptText) {
        this.scriptText = scriptText;
    }

    public boolean isTextDirty() {
        return isTextDirty;
    }

    public void setTextDirty(boolean isTextDirty) {
        this.isTextDirty = isTextDirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isReadOnly() {
        return readonly;
    }

    public void setReadOnly(boolean readonly) {
        this.readonly = readonly;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public String getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(String lastOpened) {
        this.lastOpened = lastOpened;
    }

    public String getEtagLocal() {
        return etagLocal;
    }

    public void setEtagLocal(String etagLocal) {
        this.etagLocal = etagLocal;
    }

    /**
     * Builds the column map that insertNewScript and updateScriptMeta share. pk, scriptText,
     * isTextDirty and appuser are left out, so an update keeps those columns. Every included field
     * is written even when it is null, which clears the column. The two booleans are stored as 1
     * or 0, which is what the "deleted is not 1" filters and the getInt(..) != 0 reads expect.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("content", content);
        values.put("self", self);
        values.put("author", author);
        values.put("edit", edit);
        values.put("size", size);
        values.put("kind", kind);
        values.put("updated", updated);
        values.put("owner", owner);
        values.put("parent", parent);
        values.put("published", published);
        values.put("xattr", xattr);
        values.put("etag", etag);
        values.put("editMedia", editMedia);
        values.put("type", type);
        values.put("parentTitle", parentTitle);
        values.put("readonly", readonly);
        values.put("deleted", deleted);
        values.put("lastOpened", lastOpened);
        values.put("cursorPosition", cursorPosition);
        values.put("etagLocal", etagLocal);
        return values;
    }

    /**
     * Required keys are read with getString, so a missing one throws JSONException and the method
     * returns null instead of a partial model. getString also accepts numbers, so a size of 1234
     * is kept as "1234". edit and editMedia are optional. readonly and deleted are optional
     * integers: 1 or any other non-zero value gives true, and 0 gives false. Optional keys that
     * are absent keep the defaults of null and false.
     */
    public static ScriptModel fromJSONObject(JSONObject object) {
        ScriptModel script = new ScriptModel();
        try {
            script.setId(object.getString("id"));
            script.setTitle(object.getString("title"));
            script.setContent(object.getString("content"));
            script.setSelf(object.getString("self"));
            script.setAuthor(object.getString("author"));
            if (object.has("edit")) {
                script.setEdit(object.getString("edit"));
            }
            script.setSize(object.getString("size"));
            script.setKind(object.getString("kind"));
            script.setUpdated(object.getString("updated"));
            script.setOwner(object.getString("owner"));
            script.setParent(object.getString("parent"));
            script.setPublished(object.getString("published"));
            script.setXattr(object.getString("xattr"));
            script.setEtag(object.getString("etag"));
            if (object.has("editMedia")) {
                script.setEditMedia(object.getString("editMedia"));
            }
            script.setType(object.getString("type"));
            script.setParentTitle(object.getString("parentTitle"));
            if (object.has("readonly")) {
                script.setReadOnly(object.getInt("readonly") != 0);
            }
            if (object.has("deleted")) {
                script.setDeleted(object.getInt("deleted") != 0);
            }
        }
        catch (JSONException e) {
            // The stack trace is the only trace of the failure; the caller just receives null.
            e.printStackTrace();
            return null;
        }

        return script;
    }
    /**
     * Maps the stored type to the local name. For example, "...taldevikType=screenplay" gives "film"
     * and "...taldevikType=audiovisual" gives "av", while other kinds pass through unchanged. A null
     * type, or one without the marker, falls back to "film".
     */
    public String getScriptType() {
        // type carries "taldevikType=<kind>" and we want the part after it
        String serverType = "";
        if (type != null)
        {
            try {
                // split drops trailing empty strings, so index 1 exists only when some text
                // follows the first marker. With no marker, or nothing after it, the index throws
                // and the catch leads to "film". Text after a second marker is cut off, because
                // only element 1 is kept.
                serverType = type.split("taldevikType=")[1];

                // We need to be sure to distinguish between "audiovisual" on server
                // and and "av" locally

                if ("screenplay".equals(serverType))
                    return "film";

                if ("audiovisual".equals(serverType))
                    return "av";

                return serverType;
            } catch (Exception e) {
                Log.d("ScriptModel", "Script Type failed: " + type);
                e.printStackTrace();
            }
        }
        return "film";
    }
    /**
     * Reverses getScriptType's mapping: null or "film" is stored as "screenplay", "av" as
     * "audiovisual", and any other value as given. The kind is appended to the string returned by
     * the account manager. When that string ends with the marker, "av" is stored as that string
     * followed by "audiovisual", and getScriptType reads it back as "av".
     */
    public void setScriptType(Context context, String scriptType) {
        // If null incoming, just set type to screenplay/film
        if (scriptType == null || "film".equals(scriptType))
            scriptType = "screenplay";
        else if ("av".equals(scriptType))
            scriptType = "audiovisual";

        CXAccountManager.defaultManager(context);
        this.type = CXAccountManager.getApplicationCELTXscriptString() + scriptType;
    }

    /**
     * Unlike getScriptType, this does no mapping and has no fallback. It throws on a null type or
     * on one without "taldevikType=".
     */
    public String getServerScriptType() {
        // type carries "taldevikType=<kind>" and we want the thing after <taldevikType=>
        return type.split("taldevikType=")[1];
    }

    /**
     * Like fromJSONObject, edit and editMedia are optional, but readonly and deleted are read as
     * JSON booleans here. A missing required key stops the update partway. Fields before that key
     * are changed, the rest keep their old values, and the caller gets no error.
     */
    public void updateFromJSONResult(JSONObject jsonObject) {
        try {
            setId(jsonObject.getString("id"));
            setTitle(jsonObject.getString("title"));
            setContent(jsonObject.getString("content"));
            setSelf(jsonObject.getString("self"));
            setAuthor(jsonObject.getString("author"));
            if (jsonObject.has("edit")) {
                setEdit(jsonObject.getString("edit"));
            }
            setSize(jsonObject.getString("size"));
            setKind(jsonObject.getString("kind"));
            setUpdated(jsonObject.getString("updated"));
            setOwner(jsonObject.getString("owner"));
            setParent(jsonObject.getString("parent"));
            setPublished(jsonObject.getString("published"));
            setXattr(jsonObject.getString("xattr"));
            setEtag(jsonObject.getString("etag"));
            if (jsonObject.has("editMedia")) {
                setEditMedia(jsonObject.getString("editMedia"));
            }
            setType(jsonObject.getString("type"));
            setParentTitle(jsonObject.getString("parentTitle"));
            // getBoolean accepts true, false and the strings "true" and "false", but throws on a
            // number such as 1. By this point every earlier field has already been replaced.
            if(jsonObject.has("readonly")){
            	setReadOnly(jsonObject.getBoolean("readonly"));
            }
            if(jsonObject.has("deleted")){
                setDeleted(jsonObject.getBoolean("deleted"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setAppUser(String appUsername) {
        appUser = appUsername;
    }

    public String getAppUser() {
        return appUser;
    }
}
