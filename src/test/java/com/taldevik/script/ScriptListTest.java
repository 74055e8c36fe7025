/*
 * Drives the script list screen through Robolectric the way a user would: creating scripts from
 * the FAB, opening them, using the long-press menu, refreshing, switching lists from the drawer,
 * and running the background upload services and the list fetch. Small helpers find the grid and
 * its cards, fill dialogs and settle the main looper, so dialog and drawer listeners have run
 * before the assertions. await polls for work finished on other threads. Each test builds its own
 * activity through start, which stores the controller that later lifecycle calls and
 * resumeAndRunService use. Signed-in tests set StubServer's scripts, sessions and page size
 * directly.
 */
package com.taldevik.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.script.activity.ScriptNavigation;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.script.service.UploadDirtyScriptsService;
import com.taldevik.script.service.UploadLocalScriptsService;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXFetchListProgressInterface;
import com.taldevik.sync.CXScriptUploadCreateInterface;
import com.taldevik.sync.FetchListTask;
import com.taldevik.sync.ScriptUploadCreateTask;
import com.taldevik.task.CXScriptRenameInterface;
import com.taldevik.task.CXScriptDeleteInterface;
import com.taldevik.task.ScriptDeleteTask;
import com.taldevik.task.ScriptRenameTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The My Scripts screen's jobs as a user runs them, signed out and signed in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScriptListTest extends ListTestSupport {
    /**
     * Serves both as script text and as server content; its length is also the size the Details
     * dialog must show, as TEXT.length() + " bytes".
     */
    private static final String TEXT = "<html><head><title>T</title></head><body><p class=\"action\">Hi</p></body></html>";
    /**
     * Set only by start, so the lifecycle calls and resumeAndRunService need start to have run
     * first in the same test.
     */
    private ActivityController<ScriptNavigation> controller;

    @Before
    public void setUp() throws Exception {
        // The screen is not built here, so a test can sign in or insert rows before the list first
        // loads.
        freshSingletons();
    }

    private ScriptNavigation start() {
        // setup() runs the activity through create, start and resume. Clearing the started
        // activities afterwards means the first nextStarted in a test returns an activity the test
        // itself caused.
        controller = Robolectric.buildActivity(ScriptNavigation.class).setup();
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    private static GridView grid(ScriptNavigation nav) {
        return (GridView) nav.findViewById(R.id.fileGrid);
    }

    private static ScriptModel card(ScriptNavigation nav, int position) {
        // Reads the adapter's item rather than a child view, so it also works for cards that have
        // no laid-out view.
        return (ScriptModel) grid(nav).getAdapter().getItem(position);
    }

    private static java.util.List<String> titles(ScriptNavigation nav) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Titles come back in adapter order, so the list-content assertions also check which cards
        // are shown, not only how many.
        for (int i = 0; i < grid(nav).getCount(); i++) titles.add(card(nav, i).getTitle());
        return titles;
    }

    /** FAB, type list, title dialog (Create is off while the title is empty); returns the editor's intent. */
    private Intent create(ScriptNavigation nav, int typeIndex, String title) throws Exception {
        // The type list's index order is film, theatre, av, radio, comic, as
        // createEachTypeSignedOut checks.
        nav.findViewById(R.id.fab_add_script).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, typeIndex, typeIndex);
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = named.findViewById(R.id.scriptNameText);
        // Emptying the field first lets the test check that the positive button is disabled before
        // a title is typed.
        text.setText("");
        assertFalse(named.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText(title);
        named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In these tests the started activity is ScriptEditor, and its scriptPrimaryKey extra is
        // the new row's key.
        return nextStarted(nav);
    }

    /** Long-presses a card and picks an entry of its menu (0 Details, 1 Open, 2 Duplicate, 3 Rename, 4 Remove). */
    private static void longPress(ScriptNavigation nav, int position, int option) {
        // Advancing the main looper by 100 ms lets pending layout and posted work run before the
        // card's child view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A child index equals an adapter position only while the grid is unscrolled, which holds
        // for the few cards these tests make.
        grid(nav).getChildAt(position).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
    }

    /** Fills the name dialog that Duplicate and Rename show, and confirms it. */
    private static void name(String title) throws Exception {
        // For a signed-in Duplicate the text is fetched before the name dialog appears, so the
        // helper waits until the latest dialog has the name field.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scriptNameText) != null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scriptNameText)).setText(title);
        confirm();
    }

    /** Presses the latest dialog's positive button; its listener runs on the main looper. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's listener posted to the main looper before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and taps a row; the choice is acted on once the drawer has closed. */
    private static void drawer(ScriptNavigation nav, int position) {
        DrawerLayout layout = nav.findViewById(R.id.nav_drawer_layout);
        // Opening and closing without animation makes each change immediate; the tapped row is
        // acted on only after the close, hence close and then idle.
        layout.openDrawer(GravityCompat.START, false);
        ((ListView) nav.findViewById(R.id.left_menu)).performItemClick(null, position, position);
        layout.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Resumes the screen and runs the upload service that it starts, as the system would. */
    private void resumeAndRunService(Class<? extends Service> service, String flag) throws Exception {
        // The pause and resume cycle runs onResume, which starts the upload services that the
        // preference flags ask for.
        controller.pause().resume();
        Intent intent;
        // Other services started on resume are skipped until the wanted class comes up.
        do {
            intent = shadowOf(controller.get()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // Robolectric records started services without running them, so the service is built with
        // that intent and its start command is delivered here.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // The default of true treats a missing flag as not yet done; the wait ends once the
        // service has cleared it.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean(flag, true));
    }

    @Test
    public void createEachTypeSignedOut() throws Exception {
        ScriptNavigation nav = start();
        // Index i chooses the type-list entry i, so types[i] and raws[i] are the stored type and
        // template expected for that choice.
        String[] types = {"film", "theatre", "av", "radio", "comic"};
        int[] raws = {R.raw.film_tmpl, R.raw.theatre_tmpl, R.raw.av_tmpl, R.raw.radio_tmpl, R.raw.comic_tmpl};
        for (int i = 0; i < 5; i++) {
            Intent editor = create(nav, i, "Mine " + i);
            assertEquals(ScriptEditor.class.getName(), editor.getComponent().getClassName());
            // -1 is the default if the editor intent has no key, so the lookup cannot match a real
            // row.
            ScriptModel row = row(editor.getIntExtra("scriptPrimaryKey", -1));
            assertEquals("Mine " + i, row.getTitle());
            assertEquals(types[i], row.getScriptType());
            assertEquals(template(raws[i]), row.getScriptText());
        }
        // Each of the five creations adds one card.
        assertEquals(5, grid(nav).getCount());
    }

    @Test
    public void createSignedInUploadsOrKeepsForLater() throws Exception {
        signIn();
        ScriptNavigation nav = start();
        ScriptModel row = row(create(nav, 4, "Panels").getIntExtra("scriptPrimaryKey", -1));
        // A server id equal to StubServer's id for the title shows that the create was uploaded
        // right away.
        assertEquals(StubServer.findScript(USER, "Panels"), row.getId());
        assertEquals("comic", row.getScriptType());
        assertEquals(template(R.raw.comic_tmpl), StubServer.scriptText(row.getId()));

        // With the sessions ended, the next upload cannot succeed: the row keeps a null id and the
        // screen sets needsLocalUpload for a later attempt.
        StubServer.endSessions(USER);
        row = row(create(nav, 0, "Offline").getIntExtra("scriptPrimaryKey", -1));
        assertNull(row.getId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("needsLocalUpload", false));
    }

    @Test
    public void backgroundUploadsEndWithListRefresh() throws Exception {
        ScriptNavigation nav = start();
        // Created while signed out, so this row has no server id until the service uploads it.
        int pk = create(nav, 1, "Made offline").getIntExtra("scriptPrimaryKey", -1);
        signIn();   // as the sign-in screens leave it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("needsLocalUpload", true)
                .putBoolean("needsFullRefresh", true).commit();
        resumeAndRunService(UploadLocalScriptsService.class, "needsLocalUpload");
        String id = StubServer.findScript(USER, "Made offline");
        assertEquals(id, row(pk).getId());
        // The grid is reloaded by a broadcast, not inside the service call, so the count is
        // polled.
        await(() -> grid(nav).getCount() == 1);   // the refresh broadcast reloads the grid

        UserStorageManager.getInstance().openDatabase();   // a save whose upload failed, as the editor leaves it
        // The final true marks the text dirty, which is the state UploadDirtyScriptsService looks
        // for.
        UserStorageManager.getInstance().updateScriptText(pk, TEXT, null, true);
        UserStorageManager.getInstance().closeDatabase();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("needsDirtyUpload", true).commit();
        resumeAndRunService(UploadDirtyScriptsService.class, "needsDirtyUpload");
        assertEquals(TEXT, StubServer.scriptText(id));
        // Once uploaded, the dirty mark is cleared on the local row.
        assertFalse(row(pk).isTextDirty());
    }

    @Test
    public void openDownloadsNewerCopyUnlessDirty() throws Exception {
        signIn();
        StubServer.addScript(USER, "Remote", "theatre", TEXT);
        ScriptNavigation nav = start();
        // The list fetch runs in the background, so the card appears only after the wait.
        await(() -> grid(nav).getCount() == 1);
        grid(nav).performItemClick(null, 0, 0);
        int pk = nextStarted(nav).getIntExtra("scriptPrimaryKey", -1);
        assertEquals(TEXT, row(pk).getScriptText());
        // Equal etags show that the local copy was recorded as matching the downloaded version.
        assertEquals(row(pk).getEtag(), row(pk).getEtagLocal());

        UserStorageManager.getInstance().openDatabase();
        // A dirty local edit must survive the next open even when the server has a copy.
        UserStorageManager.getInstance().updateScriptText(pk, "<html>local</html>", null, true);
        UserStorageManager.getInstance().closeDatabase();
        grid(nav).performItemClick(null, 0, 0);
        assertEquals(pk, nextStarted(nav).getIntExtra("scriptPrimaryKey", -1));
        // The dirty-copy toast, the same key and the unchanged text together show the download was
        // skipped.
        assertEquals(app.getString(R.string.open_script_dirty_cached_copy), ShadowToast.getTextOfLatestToast());
        assertEquals("<html>local</html>", row(pk).getScriptText());
    }

    @Test
    public void tapOnAScriptWithNoTextLeavesLaterTapsWorking() throws Exception {
        ScriptModel m = new ScriptModel();
        m.setTitle("Blank");
        insert(m);
        // The same model is inserted twice, so the first row has a title and no text and the
        // second has text.
        m.setTitle("Full");
        m.setScriptText(TEXT);
        int full = (int) insert(m);
        ScriptNavigation nav = start();
        // With two cards at positions 0 and 1, XOR with 1 gives the other card: if Full is at 1, 1
        // ^ 1 = 0 selects Blank.
        grid(nav).performItemClick(null, position(nav, full) ^ 1, 0);
        assertEquals(app.getString(R.string.open_script_no_cached_copy), ShadowToast.getTextOfLatestToast());
        // The no-copy toast must not block later taps: Full still opens its editor.
        grid(nav).performItemClick(null, position(nav, full), 0);
        assertEquals(full, nextStarted(nav).getIntExtra("scriptPrimaryKey", -1));
    }

    @Test
    public void downloadFailingAfterTheListIsLeftDoesNotCrash() throws Exception {
        signIn();
        ScriptModel cached = new ScriptModel();   // kept here, not yet on the server: its fetch fails
        cached.setTitle("Cached");
        cached.setAppUser(USER);
        cached.setScriptText(TEXT);
        insert(cached);
        ScriptNavigation nav = start();
        grid(nav).performItemClick(null, 0, 0);
        // The dialog shown by the tap is kept, so the test can see it close once the fetch has
        // failed.
        android.app.Dialog opening = ShadowDialog.getLatestDialog();
        // The activity is destroyed while the fetch is still running, so its failure arrives after
        // the screen is gone.
        controller.pause().stop().destroy();
        await(() -> !opening.isShowing());
        // No editor may be started from a screen that has already been destroyed.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    @Test
    public void openKeepsTheLineBreaksOfTheDownload() throws Exception {
        signIn();
        // The newlines, including the final one, must reach the stored text unchanged.
        String lines = "<html>\n<body>\n<p class=\"action\">Hi\nthere</p>\n</body>\n</html>\n";
        StubServer.addScript(USER, "Lines", "theatre", lines);
        ScriptNavigation nav = start();
        await(() -> grid(nav).getCount() == 1);
        grid(nav).performItemClick(null, 0, 0);
        assertEquals(lines, row(nextStarted(nav).getIntExtra("scriptPrimaryKey", -1)).getScriptText());
    }

    @Test
    public void longPressMenuSignedOut() throws Exception {
        ScriptNavigation nav = start();
        // Type index 2 is av, which the surviving card must still show at the end.
        create(nav, 2, "Local");
        longPress(nav, 0, 2);
        name("Local twin");
        await(() -> grid(nav).getCount() == 2);
        // The duplicate gets the same text as the card it was made from.
        assertEquals(row(card(nav, 0).getPrimaryKey()).getScriptText(), row(card(nav, 1).getPrimaryKey()).getScriptText());
        int pk = card(nav, 0).getPrimaryKey();
        longPress(nav, 0, 3);
        name("Renamed");
        // Renaming is asynchronous, so the stored title is polled rather than read once.
        await(() -> "Renamed".equals(row(pk).getTitle()));
        // The position is looked up again, because the rename may move the card in the grid.
        longPress(nav, position(nav, pk), 4);
        confirm();
        assertEquals(1, grid(nav).getCount());
        // Only one av card is left after removing the renamed one.
        assertEquals("av", card(nav, 0).getScriptType());
    }

    @Test
    public void longPressMenuSignedIn() throws Exception {
        signIn();
        String id = StubServer.addScript(USER, "Remote", "radio", TEXT);
        ScriptNavigation nav = start();
        await(() -> grid(nav).getCount() == 1);
        int pk = card(nav, 0).getPrimaryKey();

        longPress(nav, 0, 0);
        android.app.AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remote", ((TextView) details.findViewById(R.id.titleVal)).getText().toString());
        // The size is shown as the text's character count followed by " bytes".
        assertEquals(TEXT.length() + " bytes", ((TextView) details.findViewById(R.id.sizeVal)).getText().toString());

        longPress(nav, 0, 2);   // never opened here: its text is fetched first
        name("Remote (copy)");
        await(() -> grid(nav).getCount() == 2);
        assertEquals(TEXT, StubServer.scriptText(StubServer.findScript(USER, "Remote (copy)")));

        // The local etag is read before the rename so the test can show that the rename leaves it
        // unchanged.
        String etag = row(pk).getEtagLocal();
        assertNotNull(etag);
        longPress(nav, position(nav, pk), 3);
        name("Renamed");
        // Both the server title and the local row must change before the test goes on.
        await(() -> "Renamed".equals(StubServer.scriptTitle(id)) && "Renamed".equals(row(pk).getTitle()));
        assertEquals(etag, row(pk).getEtagLocal());   // the rest of the row is kept

        longPress(nav, position(nav, pk), 4);
        confirm();
        // Removal must reach the server and also drop the card from the grid.
        await(() -> StubServer.isDeleted(id) && grid(nav).getCount() == 1);
    }

    /** An account manager that has no device user agent string: the tasks send the HTTP client's own. */
    @Test
    public void uploadRenameDeleteWithoutADeviceUserAgent() throws Exception {
        signIn();
        // Only the user agent lookup is replaced; everything else comes from the real account
        // manager.
        CXAccountManager noAgent = new CXAccountManager(app) {
            @Override public String getDeviceUserAgentString() { return null; }
        };
        ScriptModel m = new ScriptModel();
        m.setTitle("Agentless");
        m.setScriptType(app, "film");
        m.setScriptText(TEXT);
        // Each callback writes its step number, positive on success and negative on failure, so
        // awaiting the absolute value ends on either outcome and the server assertion that follows
        // shows which one happened.
        final int[] done = {0};
        new ScriptUploadCreateTask(noAgent, new CXScriptUploadCreateInterface() {
            public void CXScriptUploadCreateSuccess(ScriptModel script) { done[0] = 1; }
            public void CXScriptUploadCreateFailed(ScriptModel script) { done[0] = -1; }
        }, m).start();
        await(() -> done[0] != 0);
        assertEquals(TEXT, StubServer.scriptText(m.getId()));

        // The rename task sends the model's current title, so setting it on the same model is the
        // whole request.
        m.setTitle("Renamed");
        new ScriptRenameTask(noAgent, new CXScriptRenameInterface() {
            public void CXScriptRenameSuccess() { done[0] = 2; }
            public void CXScriptRenameFailed() { done[0] = -2; }
        }, m).start();
        await(() -> Math.abs(done[0]) == 2);
        assertEquals("Renamed", StubServer.scriptTitle(m.getId()));

        new ScriptDeleteTask(noAgent, new CXScriptDeleteInterface() {
            public void CXScriptDeleteSuccess(int scriptPrimaryKey) { done[0] = 3; }
            public void CXScriptDeleteFailed(String message) { done[0] = -3; }
        }, m).start();
        await(() -> Math.abs(done[0]) == 3);
        assertTrue(StubServer.isDeleted(m.getId()));
    }

    private static int position(ScriptNavigation nav, int pk) {
        // The first adapter position whose card has this key; callers only pass keys of cards in
        // the grid.
        for (int i = 0; ; i++) if (card(nav, i).getPrimaryKey() == pk) return i;
    }

    @Test
    public void pullToRefreshMergesPagesAndHidesDeletions() throws Exception {
        CXAccountManager am = signIn();
        // With pages of two, the five scripts arrive in three pages of 2, 2 and 1, so the merge
        // across pages is exercised.
        StubServer.setPageSize(2);
        for (int i = 0; i < 5; i++) StubServer.addScript(USER, "S" + i, "screenplay", TEXT);
        ScriptNavigation nav = start();
        await(() -> grid(nav).getCount() == 5);

        // Deleted through the task rather than the screen, so the grid still shows it until the
        // refresh.
        ScriptModel gone = row(card(nav, 2).getPrimaryKey());   // removed on another device
        final boolean[] deleted = {false};
        new ScriptDeleteTask(am, new CXScriptDeleteInterface() {
            public void CXScriptDeleteSuccess(int scriptPrimaryKey) { deleted[0] = true; }
            public void CXScriptDeleteFailed(String message) { }
        }, gone).start();
        await(() -> deleted[0]);
        // The server now has the four remaining scripts plus New, which is five, matching the
        // count expected after the refresh.
        StubServer.addScript(USER, "New", "comic", TEXT);

        SwipeRefreshLayout swipe = nav.findViewById(R.id.swipeRefreshLayout);
        // onRefresh is called on the layout's own listener, read by reflection, which is the call
        // a swipe gesture would make.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> titles(nav).contains("New"));
        assertEquals(5, grid(nav).getCount());
        assertFalse(titles(nav).contains(gone.getTitle()));
    }

    /** The session ends while the list is paged: the failure is reported, and the sync time stays for the retry. */
    @Test
    public void failedFollowOnPageIsReportedAndKeepsTheSyncTime() throws Exception {
        signIn();
        StubServer.setPageSize(2);
        // Three scripts at two per page take two pages; the counter below ends the sessions just
        // before the second page's request.
        for (int i = 0; i < 3; i++) StubServer.addScript(USER, "S" + i, "screenplay", TEXT);
        CXAccountManager am = new CXAccountManager(app) {
            int asked;
            @Override public String getDeviceUserAgentString() {   // asked once per page, before its request
                if (++asked == 2) StubServer.endSessions(USER);
                return super.getDeviceUserAgentString();
            }
        };
        // Starting with no sync time lets the assertion show that a failed fetch did not store
        // one.
        am.setLastSyncTime(null);
        final boolean[] authorizationRequired = {false};
        FetchListTask task = new FetchListTask();
        task.delegateAccountManager = am;
        task.delegateFetchListProgressInterface = new CXFetchListProgressInterface() {
            public void FetchListTaskStarted() { }
            public void FetchListReturnedList(java.util.List<JSONObject> remote) { }
            public void FetchListTaskCompleted() { }
            public void FetchListTaskCancelled() { }
            public void FetchListTaskFailedWithError(String reason) { }
            // Only the authorization callback records anything; the other callbacks are ignored.
            public void FetchListAuthorizationRequired() { authorizationRequired[0] = true; }
        };
        task.start();
        await(() -> authorizationRequired[0]);
        assertNull(am.getLastSyncTime());
    }

    /** A list fetch that ends after its list was replaced still stores what it brought, as its sync time is kept. */
    @Test
    public void listFetchEndingAfterTheListIsReplacedKeepsItsScripts() throws Exception {
        CXAccountManager am = signIn();
        StubServer.addScript(USER, "Late", "screenplay", TEXT);
        ScriptNavigation nav;
        // The StubServer class lock is held until the drawer has switched to Shared with Me, so
        // the fetch for My Scripts cannot end before its list is replaced.
        synchronized (StubServer.class) {   // the stand-in answers once the list is replaced
            nav = start();
            drawer(nav, 2);
        }
        // A stored sync time shows that the late fetch finished and kept its result.
        await(() -> am.getLastSyncTime() != null);
        // Switching back to My Scripts must show the script that the late fetch brought.
        drawer(nav, 1);
        assertEquals(java.util.Arrays.asList("Late"), titles(nav));
    }

    @Test
    public void fullReloadsShowTheMyScriptsHeader() throws Exception {
        ScriptNavigation nav = start();
        TextView header = nav.findViewById(R.id.viewFilterTitle);
        // Row 3 is On Device, so the header changes; row 0 while signed out opens the sign-in
        // screen.
        drawer(nav, 3);   // On Device
        drawer(nav, 0);   // signed out: the sign-in screen
        Intent signIn = nextStarted(nav);
        signIn();
        // Returns result code 1 for the sign-in request, as the sign-in screen would after
        // success.
        shadowOf(nav).receiveResult(signIn, 1, null);
        controller.pause().resume();
        assertEquals("My Scripts", header.getText().toString());

        drawer(nav, 3);
        // With needsFullRefresh set, the next resume performs a full reload, which must bring back
        // the My Scripts header.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("needsFullRefresh", true).commit();
        controller.pause().resume();
        assertEquals("My Scripts", header.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardShowsItsThumbnail() throws Exception {
        ScriptModel m = new ScriptModel();
        m.setTitle("Pictured");
        m.setScriptType(app, "film");
        long pk = insert(m);
        // A 30-pixel-wide image saved as <key>.jpg in the app's external files folder is the file
        // the card decodes for this row.
        Bitmap thumb = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), pk + ".jpg"))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ScriptNavigation nav = start();
        await(() -> grid(nav).getChildAt(0) != null && thumbnail(nav) instanceof BitmapDrawable);
        // The width proves the card shows the decoded file rather than a placeholder.
        assertEquals(30, ((BitmapDrawable) thumbnail(nav)).getBitmap().getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardReusedWhileDecodingShowsOnlyItsOwnThumbnail() throws Exception {
        ScriptModel m = new ScriptModel();
        m.setTitle("Plain");
        insert(m);
        m.setTitle("Pictured");
        long pk = insert(m);
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), pk + ".jpg"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ScriptNavigation nav = start();
        int p = position(nav, (int) pk);
        // The first view starts a decode for the pictured card; a second view is then made for the
        // same position, and the first is reused for the other card, whose position is 1 - p since
        // there are only two.
        android.view.View reused = grid(nav).getAdapter().getView(p, null, grid(nav));   // still decoding
        android.view.View later = grid(nav).getAdapter().getView(p, null, grid(nav));
        grid(nav).getAdapter().getView(1 - p, reused, grid(nav));
        await(() -> ((ImageView) later.findViewById(R.id.previewThumbnail)).getDrawable() instanceof BitmapDrawable);
        // The reused view now belongs to the plain card, so the earlier decode must not land in
        // it.
        assertNull(((ImageView) reused.findViewById(R.id.previewThumbnail)).getDrawable());
    }

    private static Drawable thumbnail(ScriptNavigation nav) {
        return ((ImageView) grid(nav).getChildAt(0).findViewById(R.id.previewThumbnail)).getDrawable();
    }

    @Test
    public void drawerListsAndScreens() throws Exception {
        ScriptNavigation out = start();
        drawer(out, 2);
        // While signed out, row 2 opens the sign-in screen instead of a list.
        assertTrue(nextStarted(out).getComponent().getClassName().endsWith("SignInCreateAccountActivity"));
        // The signed-out screen is torn down so the signed-in one below starts fresh.
        controller.pause().stop().destroy();

        signIn();
        String shared = StubServer.addScript("bob@example.com", "Bob's", "screenplay", TEXT);
        // A script owned by another user and shared with USER appears under Shared with Me.
        StubServer.share(shared, USER, true);
        StubServer.addScript(USER, "Mine", "screenplay", TEXT);
        ScriptNavigation nav = start();
        // My Scripts shows two cards here, the user's own script and the shared one.
        await(() -> grid(nav).getCount() == 2);
        drawer(nav, 2);
        assertEquals(1, grid(nav).getCount());
        assertEquals("Bob's", card(nav, 0).getTitle());
        assertTrue(card(nav, 0).isReadOnly());
        assertEquals("Shared with Me", ((TextView) nav.findViewById(R.id.viewFilterTitle)).getText().toString());
        drawer(nav, 3);
        // On Device is empty because nothing was saved locally, so the empty view is shown.
        assertEquals(0, grid(nav).getCount());
        assertEquals(android.view.View.VISIBLE, nav.findViewById(R.id.no_documents).getVisibility());
        drawer(nav, 1);
        assertEquals(2, grid(nav).getCount());

        // Rows 4, 5, 6 and 7 open search, a web address, preferences and a support page, in that
        // order.
        drawer(nav, 4);
        assertTrue(nextStarted(nav).getComponent().getClassName().endsWith("ScriptSearchActivity"));
        drawer(nav, 6);
        assertTrue(nextStarted(nav).getComponent().getClassName().endsWith("ScriptPreferencesActivity"));
        drawer(nav, 5);
        assertEquals("https://www.scriptserver.example/a/ux", nextStarted(nav).getDataString());
        drawer(nav, 7);
        // peek leaves the intent queued, so nextStarted can then read the same intent's address.
        assertEquals(Intent.ACTION_VIEW, shadowOf(nav).peekNextStartedActivity().getAction());
        assertEquals("https://support.taldevik.com/", nextStarted(nav).getDataString());
    }
}
