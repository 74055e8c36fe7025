/*
 * Runs the account and folder sync flows of activity.Script end to end under Robolectric against
 * StubServer, after ListTestSupport.freshServer() in setUp. Some tests click through the sign-in
 * and create-account offer dialog that Script shows on first start. Others sign in directly with
 * UserLoginTask, then tap sync, which must start SyncActivityAgnostic; that activity is built from
 * the captured intent and run until it finishes, with each conflict dialog answered according to
 * its title. Between syncs, tests change the server through HTTP calls that carry the session
 * cookie and change local script folders on disk, then check both sides.
 */
package com.taldevik.sync;

import static com.taldevik.script.activity.ScriptTest.edit;
import static com.taldevik.script.activity.ScriptTest.folder;
import static com.taldevik.script.activity.ScriptTest.plist;
import static com.taldevik.script.activity.ScriptTest.text;
import static com.taldevik.script.activity.ScriptTest.xhtml;
import static com.taldevik.script.ListTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldevik.script.ListTestSupport;
import com.taldevik.script.R;
import com.taldevik.script.ScriptDocument;
import com.taldevik.script.activity.Script;
import com.taldevik.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sign-in, account creation and the full folder sync of activity.Script, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacySyncTest {

    /**
     * The valid password for test accounts; the first sign-in test types a different one first to
     * trigger the error.
     */
    private static final String PW = "secret1";
    private static final String FEED = "https://m.scriptserver.example/feeds/default/private/full/";
    private String email;
    private Script screen;
    private File root;

    @Before
    public void setUp() {
        ListTestSupport.freshServer();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // started screens must be declared
        // The nanoTime suffix gives each test its own account name on the server.
        email = "u" + System.nanoTime() + "@example.org";
        screen = Robolectric.buildActivity(Script.class).setup().get();   // first start: the sign-in offer
        // Script folders live directly under the app files directory, where tests create and
        // inspect them.
        root = screen.getFilesDir();
    }

    /** Waits for the offer dialog to show the page holding shownId, running its page-swapping animation to the end. */
    private static Dialog page(int shownId) throws InterruptedException {
        // The latest dialog is taken once, so the wait keeps checking this same dialog even if
        // another one opens.
        Dialog d = ShadowDialog.getLatestDialog();
        await(() -> {
            View root = d.findViewById(R.id.layout_root);
            Animation a = root == null ? null : root.getAnimation();
            // The page-swap animation is stepped by hand: one transformation at now starts it, and
            // a second 100 seconds later ends it, so the target page can appear.
            if (a != null && !a.hasEnded()) {
                long now = SystemClock.uptimeMillis();
                a.getTransformation(now, new Transformation());
                a.getTransformation(now + 100000, new Transformation());
            }
            return d.findViewById(shownId) != null;
        });
        return d;
    }

    /**
     * Depth-first search in child order that returns the first Button without an id, or null; the
     * loop stops at once for views that are not ViewGroups.
     */
    private static Button unnamedButton(View v) {
        if (v instanceof Button && v.getId() == View.NO_ID) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = unnamedButton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private Intent syncStarted() {
        // Pops the next started activity from the shadow's queue, so each call consumes one start.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SyncActivityAgnostic.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void signInFromTheOfferStartsTheSync() throws Exception {
        StubServer.addAccount(email, PW, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        // Clicking login swaps pages; the login page is known by its troubleLoggingIn view.
        Dialog d = page(R.id.troubleLoggingIn);
        ((EditText) d.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) d.findViewById(R.id.editTextPassword)).setText("wrong1");
        unnamedButton(d.getWindow().getDecorView()).performClick();   // the sign-in button
        TextView error = d.findViewById(R.id.errorMessage);
        // Login runs asynchronously, so the test polls until the error view shows; a wrong
        // password gives this message.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect email or password", error.getText().toString());

        ((EditText) d.findViewById(R.id.editTextPassword)).setText(PW);
        unnamedButton(d.getWindow().getDecorView()).performClick();
        // On success the dialog closes, the manager reports a login, and a sync is started.
        await(() -> !d.isShowing());
        assertTrue(CXAccountManager.defaultManager(screen).isLoggedIn());
        syncStarted();
    }

    @Test
    public void createAccountThenSignInAfterVerifying() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.create_account).performClick();
        // buttonCreateAccount both marks the page and is the button pressed next.
        Dialog d = page(R.id.buttonCreateAccount);
        ((EditText) d.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) d.findViewById(R.id.editTextPassword)).setText(PW);
        d.findViewById(R.id.buttonCreateAccount).performClick();
        page(R.id.buttonThanksLogin);   // made: "check your email, then sign in"
        // The account is verified on the server before the thanks page's login button is pressed.
        StubServer.verify(email);
        d.findViewById(R.id.buttonThanksLogin).performClick();
        page(R.id.okButton);   // signed in: the after-first-login page
        syncStarted();
    }

    // ---- the full sync ----------------------------------------------------------------------------------------

    private void signIn() throws Exception {
        // Signs in without the dialog. Credentials are stored, then UserLoginTask runs with a
        // callback that ignores every outcome, and the test polls isLoggedIn instead.
        StubServer.addAccount(email, PW, true);
        CXAccountManager am = CXAccountManager.defaultManager(screen);
        am.setCredentials(screen, email, PW);
        new UserLoginTask(screen, am, new CXAuthenticationStatusInterface() {
            public void CXAuthenticationSucceeded() {}
            public void CXAuthenticationFailed(String reason, int code) {}
            public void CXAuthenticationError(String reason, int code) {}
        }).start();
        await(am::isLoggedIn);
    }

    /** Taps sync and runs the sync screen it starts to its end; each conflict is settled as its title says
     *  (back pressed for one ending "Back", a tap outside it for one ending "Outside"). */
    private void sync(int conflicts) throws Exception {
        screen.findViewById(R.id.sync).performClick();
        Intent intent = syncStarted();
        // last sits in a one-element array so the lambda can read what the loop updates; each
        // round waits for a new, showing dialog that has a changes_were_made title.
        Dialog[] last = {ShadowDialog.getLatestDialog()};
        // The sync screen is built from the captured intent, because Robolectric only records
        // started activities and does not run them.
        Activity sync = Robolectric.buildActivity(SyncActivityAgnostic.class, intent).setup().get();
        for (int i = 0; i < conflicts; i++) {
            await(() -> ShadowDialog.getLatestDialog() != last[0] && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.changes_were_made) != null);
            Dialog d = last[0] = ShadowDialog.getLatestDialog();
            String title = ((TextView) d.findViewById(R.id.changes_were_made)).getText().toString();
            if (title.endsWith("Back")) d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else if (title.endsWith("Outside")) d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            else d.findViewById(title.endsWith("Up") ? R.id.upload_changes
                    : title.endsWith("Down") ? R.id.discard_changes : R.id.decide_later).performClick();
        }
        await(sync::isFinishing);
        // Hands RESULT_OK for that intent back to Script, as the platform would when the sync
        // screen returns.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** What another device of the same user does to the server. */
    private static void http(String method, String url, String body) throws Exception {
        // Reuses the session cookie of the signed-in manager; any status other than 200 fails the
        // test here.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", "session=" + CXAccountManager.getCXCookie().getValue());
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static void change(File dir, String text) throws Exception {
        // Overwrites the folder's script.xhtml and then flags the folder dirty, which is how a
        // local edit shows up to sync.
        Files.write(new File(dir, "script.xhtml").toPath(), text.getBytes(StandardCharsets.UTF_8));
        Script.setScriptFlaggedAsDirty(dir);
    }

    private String add(String title) {
        // Creates a screenplay on the server whose body is xhtml(title) and returns its id, which
        // tests append to FEED to build URLs.
        return StubServer.addScript(email, title, "screenplay", xhtml(title));
    }

    @Test
    public void syncPlansEachBranchAndKeepsWhatIsUnchanged() throws Exception {
        signIn();
        // With a page size of 2 and six scripts made (one of them then deleted), the listing is
        // read across several pages.
        StubServer.setPageSize(2);   // the list comes in pages
        http("DELETE", FEED + add("Gone"), null);   // a tombstone
        String[] ids = {add("One"), add("Two"), add("Three"), add("Four"), add("Five")};
        // A local-only theatre folder, flagged dirty, that should be uploaded as a new script.
        File mine = folder(root, "mine.theatre", "Mine", System.currentTimeMillis());
        Script.setScriptFlaggedAsDirty(mine);
        Thread.sleep(1100);   // so that a list asked "modified since" the next sync would leave these out
        sync(0);
        assertEquals(xhtml("One"), text(new File(root, "One.film")));   // new there
        assertFalse(new File(root, "Gone.film").exists());
        // After the upload, the new server id is written into the folder's plist.
        String mineId = (String) plist(mine).get("id");   // new here
        assertEquals(xhtml("Mine"), StubServer.scriptText(mineId));
        assertEquals("Mine", StubServer.scriptTitle(mineId));

        http("PUT", FEED + ids[0] + "/media", xhtml("One from the web"));   // changed there
        change(new File(root, "Two.film"), xhtml("Two here"));   // changed here
        // Rename: the plist title is edited and the rename flag set; the next sync must push the
        // title and clear the flag.
        edit(new File(root, "Three.film"), "title", "Three renamed");
        Script.setScriptNameChangeFlagDirty(new File(root, "Three.film"));
        edit(new File(root, "Four.film"), "flaggedForLocalDelete", true);   // deleted here
        http("DELETE", FEED + ids[4], null);   // deleted there
        add("Six");
        sync(0);

        assertEquals(xhtml("One from the web"), text(new File(root, "One.film")));
        assertEquals(xhtml("Two here"), StubServer.scriptText(ids[1]));
        assertEquals("Three renamed", StubServer.scriptTitle(ids[2]));
        assertFalse(Script.getScriptFlaggedAsRenamed(new File(root, "Three.film")));
        assertTrue(StubServer.isDeleted(ids[3]));
        assertFalse(new File(root, "Four.film").exists());
        assertFalse(new File(root, "Five.film").exists());
        assertEquals(xhtml("Six"), text(new File(root, "Six.film")));
        assertTrue("unchanged on both sides: kept", new File(mine, "script.xhtml").exists());
    }

    /** Script files of several lines go up as they are, new and updated. */
    @Test
    public void uploadsKeepTheLineBreaks() throws Exception {
        signIn();
        // Newlines, including one inside a paragraph, must reach the server byte for byte.
        String lines = "<html>\n<body>\n<p class=\"action\">One\ntwo</p>\n</body>\n</html>\n";
        File dir = folder(root, "Lines.film", "Lines", System.currentTimeMillis());
        change(dir, lines);
        // The create task is set up through its public fields before start().
        AssetUploadCreateTask create = new AssetUploadCreateTask();
        create.delegateAccountManager = CXAccountManager.defaultManager(screen);
        create.delegateServerConfig = CXServerConfig.DEFAULT_CONFIG;
        create.scriptTypeString = "screenplay";
        create.scriptTitleString = "Lines";
        create.scriptDocument = new ScriptDocument(dir);
        create.start();
        // start() returns before the upload finishes, so the test polls the server.
        await(() -> StubServer.findScript(email, "Lines") != null);
        String id = StubServer.findScript(email, "Lines");
        assertEquals(lines, StubServer.scriptText(id));

        String more = lines.replace("two", "two\nthree");
        change(dir, more);
        AssetUploadUpdateTask update = new AssetUploadUpdateTask();
        update.delegateAccountManager = CXAccountManager.defaultManager(screen);
        update.scriptTypeString = "screenplay";
        update.scriptDocument = new ScriptDocument(dir);
        // The update targets the script's media URL, built from FEED and the id.
        update.editURLString = FEED + id + "/media";
        update.start();
        // Waits until the stored text differs from the first upload, then checks that it matches
        // the new text exactly.
        await(() -> !lines.equals(StubServer.scriptText(id)));
        assertEquals(more, StubServer.scriptText(id));
    }

    @Test
    public void aScriptWithAnEmptyIdIsUploaded() throws Exception {
        signIn();
        // An empty id counts as no id, so the folder is uploaded as a new script.
        edit(folder(root, "blank.film", "Blank", System.currentTimeMillis()), "id", "");
        sync(0);
        assertNotNull(StubServer.findScript(email, "Blank"));
    }

    /** Away from the sync screen and back: the sync under way goes on, no second one starts on the same files. */
    @Test
    public void syncScreenLeftAndResumedKeepsItsSync() throws Exception {
        signIn();
        ActivityController<SyncActivityAgnostic> c = Robolectric.buildActivity(SyncActivityAgnostic.class).setup();
        // The private mSyncController is read by reflection, so its identity can be compared
        // across the lifecycle.
        Field controller = SyncActivityAgnostic.class.getDeclaredField("mSyncController");
        controller.setAccessible(true);
        Object first = controller.get(c.get());
        // Pause, stop, restart and resume, as when the user leaves the screen and comes back; the
        // same controller object must remain.
        c.pause().stop().restart().resume();
        assertSame(first, controller.get(c.get()));
        await(c.get()::isFinishing);
    }

    @Test
    public void closingTheConflictDialogWaitsAsLaterDoes() throws Exception {
        signIn();
        // The titles choose how sync(2) closes each conflict dialog: by the back key or by a touch
        // outside it.
        String[] titles = {"Back", "Outside"};
        String[] ids = {add(titles[0]), add(titles[1])};
        sync(0);
        for (int i = 0; i < 2; i++) {
            http("PUT", FEED + ids[i] + "/media", xhtml(titles[i] + " there"));
            // Both sides change the same script, which gives a conflict in the next sync.
            change(new File(root, titles[i] + ".film"), xhtml(titles[i] + " here"));
        }
        sync(2);
        for (int i = 0; i < 2; i++) {
            // Closing the dialog leaves both versions as they were, just as deciding later does.
            assertEquals(xhtml(titles[i] + " here"), text(new File(root, titles[i] + ".film")));
            assertEquals(xhtml(titles[i] + " there"), StubServer.scriptText(ids[i]));
        }
    }

    @Test
    public void conflictDialogDownloadsUploadsOrWaits() throws Exception {
        signIn();
        String[] titles = {"Up", "Down", "Later"};
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) ids[i] = add(titles[i]);
        sync(0);
        for (int i = 0; i < 3; i++) {
            http("PUT", FEED + ids[i] + "/media", xhtml(titles[i] + " there"));
            change(new File(root, titles[i] + ".film"), xhtml(titles[i] + " here"));
        }
        sync(3);
        // Up sends the local text to the server, Down replaces the local file and clears its dirty
        // flag, and Later leaves both sides and the dirty flag for another sync.
        assertEquals(xhtml("Up here"), StubServer.scriptText(ids[0]));
        assertEquals(xhtml("Down there"), text(new File(root, "Down.film")));
        assertFalse(Script.getScriptFlaggedAsDirty(new File(root, "Down.film")));
        assertEquals(xhtml("Later here"), text(new File(root, "Later.film")));
        assertEquals(xhtml("Later there"), StubServer.scriptText(ids[2]));
        assertTrue(Script.getScriptFlaggedAsDirty(new File(root, "Later.film")));
    }
}
