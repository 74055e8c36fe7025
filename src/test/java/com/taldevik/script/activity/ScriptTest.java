/*
 * Robolectric tests for the folder-based script screen. Each test builds a fresh screen, writes
 * script folders (a script.xhtml plus an info.plist) straight into its files directory with the
 * static helpers, and then drives the list, context menu, new-script chooser or settings dialog.
 * The checks read back files, plist keys, preferences and user-database rows. Tests that add
 * folders call controller.pause().resume() so the screen re-reads them. idle() runs queued
 * main-looper work, such as filtering and dialog actions, before anything is asserted.
 */
package com.taldevik.script.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.taldevik.plist.PlistParser;
import com.taldevik.plist.PlistSerializer;
import com.taldevik.script.R;
import com.taldevik.script.ScriptListItem;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.sync.CXAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The file-based script screen (activity.Script): list, new, rename, delete, open in the editor, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    /**
     * The controller is kept so a test can pause and resume the screen, or deliver results to it.
     */
    private ActivityController<Script> controller;
    private Script screen;
    /**
     * This is the screen's files directory, where script folders live. The sample folder is
     * already there once setup has run.
     */
    private File root;

    /**
     * The account cookie is cleared first because account state is static and would otherwise
     * carry over from an earlier test. checkActivities(true) makes Robolectric throw if the screen
     * starts an activity it cannot resolve. The sign-in offer shown on first start is dismissed so
     * later getLatestDialog calls return the dialogs each test opens.
     */
    @Before
    public void startScreen() {
        new CXAccountManager(RuntimeEnvironment.getApplication()).setCXCookie(null);   // statics outlive a test
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller = Robolectric.buildActivity(Script.class).setup();
        screen = controller.get();
        root = screen.getFilesDir();
        ShadowDialog.getLatestDialog().dismiss();   // the first-start sign-in offer
    }

    /**
     * Wraps one line as the only action paragraph of a minimal page. Tests compare a file against
     * this to prove the script was left untouched.
     */
    public static String xhtml(String line) {
        return "<html><body><p class=\"action\">" + line + "</p></body></html>";
    }

    /** A script folder as the screen makes them, its script.xhtml dated mtime. */
    public static File folder(File root, String name, String title, long mtime) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        Files.write(new File(dir, "script.xhtml").toPath(), xhtml(title).getBytes(StandardCharsets.UTF_8));
        // The plist type is taken from the name after its first dot, so "a.theatre" gives
        // "theatre". A name without a dot gives indexOf -1, so the whole name is used.
        Files.write(new File(dir, "info.plist").toPath(), ("<plist version=\"1.0\"><dict><key>type</key><string>"
                + name.substring(name.indexOf('.') + 1) + "</string><key>title</key><string>" + title
                + "</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
        // The date is set after the write, because writing would reset it to the current time. The
        // list orders folders by this file's time.
        new File(dir, "script.xhtml").setLastModified(mtime);
        return dir;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> plist(File dir) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, "info.plist"))) {
            // The cast assumes the top level is a dict, which is what folder writes.
            return (Map<String, Object>) PlistParser.parsePlist(in);
        }
    }

    /**
     * Changes one key by reading, modifying and writing the plist. The whole plist is parsed,
     * changed and serialized back over the file, so every other key is kept.
     */
    public static void edit(File dir, String key, Object value) throws Exception {
        Map<String, Object> m = plist(dir);
        m.put(key, value);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "info.plist"))) {
            PlistSerializer s = new PlistSerializer();
            s.setOutput(out, "UTF-8");
            s.serializePlist(m);
        }
    }

    public static String text(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "script.xhtml").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the list's current display names in order as a bracketed string, such as "[Sample
     * Script, Newer, Older]". Because it reads through the list view, an active filter is
     * reflected.
     */
    private String shown() {
        ListView lv = screen.getListView();
        String[] names = new String[lv.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((ScriptListItem) lv.getItemAtPosition(i)).getDisplayName();
        return Arrays.toString(names);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as filter results and posted click
        // actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFoldersNewestFirstWithSampleAndFilter() throws Exception {
        assertTrue(new File(root, "wizard-of-oz.film/script.xhtml").exists());   // the sample, on the first start
        folder(root, "a.theatre", "Older", 1000000000000L);
        folder(root, "b.radio", "Newer", 1500000000000L);
        // This folder is the newest of the three but is flagged for local delete, so the list must
        // leave it out.
        edit(folder(root, "c.film", "Gone", 1600000000000L), "flaggedForLocalDelete", true);
        controller.pause().resume();
        // The sample was written during setup at the current time, so it sorts ahead of the two
        // fixed older dates.
        assertEquals("[Sample Script, Newer, Older]", shown());

        screen.getListView().setFilterText("Old");
        // The filter publishes its results through the main looper. Only "Older" contains "Old",
        // since "Newer" and "Sample Script" do not.
        idle();
        assertEquals("[Older]", shown());
    }

    @Test
    public void newScriptOfChosenTypeOpensInEditor() throws Exception {
        screen.findViewById(R.id.new_script).performClick();
        // For the first theatre script, the screen names the folder theatre-1.theatre and sets its
        // title to theatre-1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);   // Theatre
        File dir = new File(root, "theatre-1.theatre");
        assertTrue(new File(dir, "script.xhtml").length() > 0);
        assertEquals("theatre-1", plist(dir).get("title"));
        assertEquals(Boolean.TRUE, plist(dir).get("modifiedSinceLastSync"));

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScriptEditor.class.getName(), editor.getComponent().getClassName());
        // The editor receives a database row key rather than the folder. Opening the user database
        // shows that this row carries the new title.
        UserStorageManager.getInstance().openDatabase();
        assertEquals("theatre-1", UserStorageManager.getInstance()
                .getScriptByPrimaryKey(editor.getIntExtra("scriptPrimaryKey", 0)).getTitle());
        UserStorageManager.getInstance().closeDatabase();
    }

    /**
     * Opens the context menu on the row at position and picks the menu entry at item. It idles
     * before and after so that queued list updates, and then the chosen action, have run.
     */
    private void contextMenu(int position, int item) {
        idle();
        ListView lv = screen.getListView();
        lv.showContextMenuForChild(lv.getChildAt(position));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void renamesAndDeletesFromContextMenu() throws Exception {
        // The folder is dated ahead of now so it sorts above the sample and sits at row 0 when the
        // context menu opens.
        File dir = folder(root, "a.film", "Draft", System.currentTimeMillis() + 100000);
        controller.pause().resume();

        contextMenu(0, 0);   // Rename
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext)).setText("Final");
        rename.findViewById(R.id.doneButton).performClick();
        assertEquals("Final", plist(dir).get("title"));
        assertTrue(Script.getScriptFlaggedAsRenamed(dir));
        // The renamed folder keeps its later date, so it stays first.
        assertEquals("[Final, Sample Script]", shown());

        contextMenu(0, 1);   // Delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting only flags the folder; it is not removed, which is why its plist can still be
        // read here.
        assertEquals(Boolean.TRUE, plist(dir).get("flaggedForLocalDelete"));
        assertEquals("[Sample Script]", shown());
    }

    @Test
    public void editorSavesIntoTheOpenedFolder() throws Exception {
        // signed in too: a folder script is saved locally, for this screen to sync
        CXAccountManager.defaultManager(screen).setCredentials(screen, "a@b.example", "pw");
        CXAccountManager.defaultManager(screen).setLoggedIn();
        // This is the sample folder, the only script present, so it is row 0.
        File dir = new File(root, "wizard-of-oz.film");
        ListView lv = screen.getListView();
        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // Opening a row passes the folder path to the editor as the intent data.
        assertEquals(dir.getAbsolutePath(), open.getData().getPath());

        ActivityController<ScriptEditor> ec = Robolectric.buildActivity(ScriptEditor.class, open).setup();
        long end = System.currentTimeMillis() + 20000;
        // The script loads off the main thread, so this loop keeps idling until the text has
        // script spans. It gives up after 20 seconds rather than hanging.
        while (!ec.get().getEditor().getText().hasCXSpans() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        ec.get().getEditor().getText().insert(3, "ZEBRA");
        // Tearing the editor down makes it save. The saved result is then delivered to the list
        // screen by hand, because the two screens run under separate controllers.
        ec.pause().stop().destroy();
        shadowOf(screen).receiveResult(open, ScriptEditor.RESULT_SAVED_ON_FINISH, null);
        assertTrue(text(dir).contains("ZEBRA"));
        UserStorageManager.getInstance().openDatabase();   // the editor's row is gone: not uploaded as a new script
        assertNull(UserStorageManager.getInstance().getScriptByPrimaryKey(open.getIntExtra("scriptPrimaryKey", 0)));
        UserStorageManager.getInstance().closeDatabase();
        // The folder is marked dirty so this screen's own sync picks up the change.
        assertTrue(Script.getScriptFlaggedAsDirty(dir));
        // About two seconds of looper runs give any background upload scheduling time to happen
        // before the flag is checked.
        for (int i = 0; i < 100; i++) {   // no upload to the web service is owed: nothing fails later
            idle();
            Thread.sleep(20);
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("needsDirtyUpload", false));

        // The different defaults, -1 and -2, mean that two missing extras cannot pass as equal
        // keys.
        lv.performItemClick(null, 0, 0);   // the same folder again: the same row
        assertEquals(open.getIntExtra("scriptPrimaryKey", -1),
                shadowOf(screen).getNextStartedActivity().getIntExtra("scriptPrimaryKey", -2));
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found. The loop condition
     * ends at once for views that are not groups, so a branch with no list yields null.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the settings dialog and returns its list of rows. */
    private ListView openSettings() {
        screen.findViewById(R.id.settings).performClick();
        idle();
        // Searching the dialog's decor view finds the list whatever layout wraps it.
        return list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void settingsToggleAndLogOut() throws Exception {
        CXAccountManager.defaultManager(screen).setCredentials(screen, "a@b.example", "pw");
        CXAccountManager.defaultManager(screen).setLoggedIn();
        // Sync options are kept in the screen's own preference file, while spell check goes to the
        // default store.
        SharedPreferences prefs = screen.getSharedPreferences("activity.Script", 0);
        ListView items = openSettings();
        items.performItemClick(items.getChildAt(2), 2, 2);   // spell check
        // the editor reads it from the default store
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("spellCheckEnabled", true));
        items.performItemClick(items.getChildAt(1), 1, 1);   // cloud sync on save
        assertFalse(prefs.getBoolean("syncAutomaticallyOnSave", true));

        prefs.edit().putBoolean("needsCloudSync", true).commit();
        // Because needsCloudSync is set to true, logout is refused and the account stays.
        items.performItemClick(items.getChildAt(0), 0, 0);   // logout refused while changes are unsynced
        assertTrue(screen.hasAccount());
        prefs.edit().remove("needsCloudSync").commit();
        screen.findViewById(R.id.settings).performClick();
        // Once the unsynced flag is removed, the same row logs out and the account is gone.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertFalse(screen.hasAccount());
    }

    @Test
    public void storageRowMovesNothingOnceStorageIsUnmounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = folder(root, "a.film", "Kept", System.currentTimeMillis());
        ListView items = openSettings();
        // Row 3 reads Use External Storage only while storage is mounted, as it is when the dialog
        // opens.
        assertEquals("Use External Storage", items.getItemAtPosition(3));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage is removed before the click, so the switch must leave the folder's contents in
        // place.
        items.performItemClick(items.getChildAt(3), 3, 3);
        assertEquals(xhtml("Kept"), text(dir));
    }

    @Test
    public void failedStorageSwitchKeepsTheScriptsAndTheStoredChoice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = folder(root, "a.film", "Kept", System.currentTimeMillis());
        // A directory at the path where script.xhtml would be copied makes the copy fail.
        new File(screen.getExternalFilesDir(null), "a.film/script.xhtml").mkdirs();   // in the way: the copy fails
        ListView items = openSettings();
        items.performItemClick(items.getChildAt(3), 3, 3);   // Use External Storage
        assertEquals(xhtml("Kept"), text(dir));
        // After the failed copy, both the static flag and the stored choice must stay false.
        assertFalse(Script.USE_EXTERNAL_STORAGE);
        assertFalse(screen.getPreferences(0).getBoolean("externalStorage", true));
    }

    @Test
    public void dialogsAskedForByIdDoNotCrashTheScreen() throws Exception {
        // Drives the screen's id-based dialogs and the account-creation result. The test passes as
        // long as none of these throws and the screen keeps running.
        screen.showDialog(Script.DIALOG_SYNC_IN_PROGRESS_ID);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.dismissDialog(Script.DIALOG_SYNC_IN_PROGRESS_ID);
        screen.showDialog(Script.DIALOG_LOGIN_OR_CREATE_ACCOUNT_ID);
        screen.onActivityResult(Script.START_ACCOUNT_CREATION_CALL, 6, null);   // created, to be verified
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutExternalStorageEachSettingsRowDoesWhatItSays() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File dir = folder(root, "a.film", "Kept", System.currentTimeMillis());
        ListView items = openSettings();
        // Without mounted storage the storage row is absent, so row 3 becomes the font option.
        // Clicking it turns enhanced fonts off and must move no files.
        assertEquals("Use Enhanced Font Typeface", items.getItemAtPosition(3));
        items.performItemClick(items.getChildAt(3), 3, 3);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("enhancedFonts", true));
        assertEquals(xhtml("Kept"), text(dir));
    }
}
