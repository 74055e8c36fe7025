/*
 * Checks the storage rules in UserStorageManager and ScriptModel: list filters by ScriptListType
 * and app user, the merge of server file lists into per-user rows with deleted records hidden,
 * updating a model from a server result, and reading and migrating per-script folders under the
 * files dir. Rows come from the add helper and server records from record. The list helper opens
 * the database, queries, closes it and sorts the titles, so every assertion compares names in a
 * fixed order. setUp takes the store singleton after the support's freshSingletons, so each test
 * uses the instance current for that test.
 */
package com.taldevik.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.script.fragment.ScriptListType;
import com.taldevik.sync.CXAccountManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The storage rules the list jobs rest on: filters, the cloud merge with tombstones, the folder migration. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest extends ListTestSupport {
    private static final String BOB = "bob@example.com";
    private UserStorageManager store;

    @Before
    public void setUp() throws Exception {
        freshSingletons();
        store = UserStorageManager.getInstance();
    }

    /**
     * Each flag changes which lists a row lands in: an owner other than appUser makes it shared,
     * null text leaves it off the device list, deleted hides it, and a lastOpened value puts it in
     * the recent list.
     */
    private void add(String title, String appUser, String owner, String text, boolean deleted, String lastOpened) {
        ScriptModel m = new ScriptModel();
        m.setTitle(title);
        m.setAppUser(appUser);
        m.setOwner(owner);
        m.setScriptText(text);
        m.setDeleted(deleted);
        m.setLastOpened(lastOpened);
        insert(m);
    }

    /**
     * The store is opened and closed around each query as the other tests do, and the titles are
     * sorted because the query order is not part of the rules checked.
     */
    private List<String> list(ScriptListType type, String user) {
        store.openDatabase();
        List<String> out = new ArrayList<>();
        for (ScriptModel m : store.getScriptList(type, user)) out.add(m.getTitle());
        store.closeDatabase();
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void listsFilterByTypeAndUser() {
        add("opened", USER, USER, "<html/>", false, "2024-01-02T00:00:00Z");
        add("cached", USER, USER, "<html/>", false, null);
        add("shared", USER, BOB, null, false, null);
        add("removed", USER, USER, "<html/>", true, null);
        add("local", null, null, "<html/>", false, null);
        add("bobs", BOB, BOB, "<html/>", false, null);
        // For USER, ALL leaves out removed (deleted), local (no user) and bobs (another user).
        // SHARED_WITH_ME keeps only the BOB-owned row, ON_DEVICE keeps only rows with text, and
        // RECENT keeps only the row with a lastOpened time.
        assertEquals(Arrays.asList("cached", "opened", "shared"), list(ScriptListType.ALL, USER));
        assertEquals(Arrays.asList("shared"), list(ScriptListType.SHARED_WITH_ME, USER));
        assertEquals(Arrays.asList("cached", "opened"), list(ScriptListType.ON_DEVICE, USER));
        assertEquals(Arrays.asList("opened"), list(ScriptListType.RECENT, USER));
        // With no user, both ALL and SHARED_WITH_ME give just the row that has no user, so a
        // signed-out list never shows account rows.
        assertEquals(Arrays.asList("local"), list(ScriptListType.ALL, null));
        assertEquals(Arrays.asList("local"), list(ScriptListType.SHARED_WITH_ME, null));
    }

    private static JSONObject record(String id, String title, int deleted) throws Exception {
        JSONObject o = new JSONObject();
        // Every other key the record carries is filled with an empty string, so only id, title,
        // size, updated, type, readonly and deleted hold real values.
        for (String key : new String[]{"content", "self", "author", "edit", "kind", "owner", "parent", "published",
                "xattr", "etag", "editMedia", "parentTitle"}) o.put(key, "");
        // The taldevikType parameter, "comic", is what ends up as the script type of the row or
        // model (see the checks on getScriptType).
        return o.put("id", id).put("title", title).put("size", 1).put("updated", "2024-01-01T00:00:00Z")
                .put("type", "application/x-taldevik-script+xml; taldevikType=comic").put("readonly", 0)
                .put("deleted", deleted);
    }

    @Test
    public void cloudMergeUpsertsPerUserAndHidesTombstones() throws Exception {
        // The same id s1 is merged for two users and gives one row per user, since BOB still lists
        // "One" after USER's copy is tombstoned below.
        UserStorageManager.processCloudFileList(app, Arrays.asList(record("s1", "One", 0), record("s2", "Two", 0)), USER);
        UserStorageManager.processCloudFileList(app, Arrays.asList(record("s1", "One", 0)), BOB);
        JSONObject broken = record("s4", "Broken", 0);
        // Without its etag this record is skipped, so "Broken" never appears in the list.
        broken.remove("etag");
        store.openDatabase();
        int two = store.getScriptByScriptID("s2").getPrimaryKey();
        // The text is edited locally before the second merge, so the merge can be shown to keep
        // it.
        store.updateScriptText(two, "<html>kept</html>", "e", false);
        store.closeDatabase();

        // In the second merge, s1 now marked deleted hides USER's row, s2 is renamed in place, s3
        // arrives already deleted and is never listed, and the broken record is dropped; BOB's
        // rows stay as they were.
        UserStorageManager.processCloudFileList(app, Arrays.asList(record("s1", "One", 1), record("s2", "Two!", 0),
                record("s3", "Gone", 1), broken), USER);
        assertEquals(Arrays.asList("Two!"), list(ScriptListType.ALL, USER));
        assertEquals(Arrays.asList("One"), list(ScriptListType.ALL, BOB));
        assertEquals("<html>kept</html>", row(two).getScriptText());
        assertEquals("comic", row(two).getScriptType());
    }

    @Test
    public void uploadResultWithoutEditLinksStillUpdatesTheRest() throws Exception {
        ScriptModel m = new ScriptModel();
        JSONObject result = record("s5", "Five", 0);
        // Without edit and editMedia keys, updateFromJSONResult must still take the title, the
        // etag and the type from the result.
        result.remove("edit");
        result.remove("editMedia");
        m.updateFromJSONResult(result.put("etag", "e5"));
        assertEquals("Five", m.getTitle());
        assertEquals("e5", m.getEtag());
        assertEquals("comic", m.getScriptType());
    }

    /**
     * Builds a script folder under filesDir holding script.xhtml, whose body is the folder name,
     * and an info.plist whose dict is the given key/value markup.
     */
    private void folder(String name, String plist) throws Exception {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "script.xhtml"))) {
            w.write("<html>\n<body>" + name + "</body>\n</html>\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "info.plist"))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + plist + "</dict></plist>");
        }
    }

    @Test
    public void loadingAFoldersMetadataLeavesNoFileOpen() throws Exception {
        folder("Open.film", "<key>title</key><string>Open</string>");
        // The canonical path is used because the /proc links hold resolved paths, and a plain path
        // could differ from them.
        File plist = new File(app.getFilesDir(), "Open.film/info.plist").getCanonicalFile();
        ScriptDocument doc = new ScriptDocument(plist.getParentFile());
        doc.loadMetadata();
        assertTrue(doc.isMetadataLoaded());
        // Any descriptor in /proc/self/fd (a Linux view of this process's open files) still linked
        // to the plist would mean loadMetadata left it open. A descriptor that vanishes while
        // being read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(plist.toPath());
                } catch (Exception gone) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void migrationMovesDirtyAndSyncedFolders() throws Exception {
        // With stored credentials and a LOGIN_OK status, the migrated folders are attributed to
        // USER, so they show up under USER's lists.
        CXAccountManager am = CXAccountManager.defaultManager(app);
        am.setCredentials(USER, "secret");
        am.setStatus(CXAccountManager.CX_ACCOUNT_STATUS_LOGIN_OK);
        folder("Draft.theatre", "<key>title</key><string>Draft</string><key>type</key><string>theatre</string>"
                + "<key>modifiedSinceLastSync</key><true/>");
        folder("Synced.av", "<key>title</key><string>Synced</string><key>id</key><string>s9</string>"
                + "<key>etag</key><string>e9</string><key>modifiedSinceLastSync</key><false/><key>type</key>"
                + "<string>application/x-taldevik-script+xml; taldevikType=audiovisual</string>");
        // A folder flagged for local delete is not carried over, so only Draft and Synced are
        // listed.
        folder("Trashed.film", "<key>title</key><string>Trashed</string><key>flaggedForLocalDelete</key><true/>");

        assertEquals(Arrays.asList("Draft", "Synced"), list(ScriptListType.ALL, USER));   // first open migrates
        store.openDatabase();
        ScriptModel synced = store.getScriptByScriptID("s9");
        List<ScriptModel> dirty = store.getDirtyScripts(USER);
        store.closeDatabase();
        // The type "av" matches the folder's .av suffix, while the plist's taldevikType feeds the
        // server type.
        assertEquals("av", synced.getScriptType());
        assertEquals("audiovisual", synced.getServerScriptType());
        assertEquals("e9", synced.getEtag());
        assertFalse(synced.isTextDirty());
        // The folder text "<html>\n<body>Synced.av</body>\n</html>\n" is stored without its
        // newlines.
        assertEquals("<html><body>Synced.av</body></html>", synced.getScriptText());
        // Only the folder marked modifiedSinceLastSync comes back dirty, keeping its plist type
        // "theatre" and a dirty text flag, while the synced one keeps its etag and stays clean.
        assertEquals(1, dirty.size());
        assertEquals("Draft", dirty.get(0).getTitle());
        assertEquals("theatre", dirty.get(0).getScriptType());
        assertTrue(dirty.get(0).isTextDirty());
    }
}
