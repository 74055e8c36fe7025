/*
 * Robolectric tests that drive ScriptEditor's comments and print items and the ViewComments
 * screen, then read the results from started intents, dialogs, the shown comment rows, files in
 * external storage and the StubServer's state. setUp binds a new account manager to an emptied
 * StubServer and picks a unique email for the test. openEditor stores a film row owned by that
 * email and waits until the editor view is visible. Server tasks finish on other threads, so every
 * check polls the main looper through awaitTicking. Dialog flows move one step at a time: each
 * step waits for an alert with a known title before tapping one of its buttons.
 */
package com.taldevik.script;

import static com.taldevik.script.ListTestSupport.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.script.activity.ViewComments;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.task.AddCommentTask;
import com.taldevik.task.CXAddCommentTaskDelegateInterface;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The editor menu's comments and typeset-PDF jobs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndPdfTest {

    private static final String PASSWORD = "secret1";
    /**
     * The diaeresis and curly quotes are here so that the PDF text check proves non-ASCII
     * characters survive typesetting and text extraction.
     */
    private static final String LINE = "Zoë’s “latte” arrives.";
    /**
     * A complete stored script: a film stylesheet link, a scene heading and an action paragraph
     * holding LINE. openEditor stores it as is and uses its length as the row's size.
     */
    private static final String TEXT = "<html><head><title>Cafe</title><link rel=\"stylesheet\" type=\"text/css\" "
            + "href=\"chrome://taldevik/content/style/film/film.css\"/></head><body>"
            + "<p class=\"sceneheading\" id=\"aB3dE5gH\">INT. CAFE - DAY</p><p class=\"action\" id=\"bC4dE6fG\">" + LINE
            + "</p></body></html>";
    private Context app;
    private CXAccountManager account;
    private String email;

    @Before
    public void setUp() {
        // signedIn later signs in through this manager, so it must be bound to the freshly reset
        // server.
        account = ListTestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        // A new address in every test, so the account registered by signedIn and the owner that
        // comment authors are compared against belong to this test alone.
        email = "c" + System.nanoTime() + "@example.org";
    }

    @Test
    public void commentsMenuListsPostsAndRefreshes() {
        signedIn();
        // The script gets an id on the server, and openEditor builds the row's etag from that id,
        // so the comments intent can be checked against it.
        String id = StubServer.addScript(email, "Cafe", "screenplay", TEXT);
        StubServer.addComment(id, "ed@example.org", "Tighten the opening");
        StubServer.addComment(id, email, "Will do");
        ScriptEditor editor = openEditor(id);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.comments_action));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(ViewComments.class.getName(), intent.getComponent().getClassName());
        // The menu item hands ViewComments the row's etag, not its id, under "scriptEtag".
        assertEquals("etag-" + id, intent.getStringExtra("scriptEtag"));

        ViewComments screen = Robolectric.buildActivity(ViewComments.class, intent).setup().get();
        LinearLayout list = screen.findViewById(R.id.list);
        // Comments arrive from the server asynchronously, so the test polls until both rows are
        // added.
        awaitTicking(() -> list.getChildCount() == 2);
        assertComment(list, 0, "Tighten the opening", "ed@example.org");
        // A comment whose author equals the signed-in email is shown as "you".
        assertComment(list, 1, "Will do", "you");

        EditText box = screen.findViewById(R.id.new_comment);
        box.setText("Café line works");
        ((ViewGroup) box.getParent()).getChildAt(1).performClick();   // the Post button
        // Posting shows a dialog. Waiting for the third row alone could pass before that dialog
        // closes, so the condition also requires the latest dialog to be gone.
        awaitTicking(() -> list.getChildCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        assertComment(list, 2, "Café line works", "you");

        StubServer.addComment(id, "ed@example.org", "Thanks");   // polled every 15 s while open
        // Moving the looper clock forward 15 s fires the delayed refresh. The awaitTicking after
        // it gives the fetch time to return the fourth comment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitTicking(() -> list.getChildCount() == 4);
    }

    /** The script is gone from the server: its error answer is no comment. */
    @Test
    public void commentTheServerRejectsFails() {
        // Signed in, but the id was never added to the server, so the server answers with an
        // error.
        signedIn();
        String id = "gone" + System.nanoTime();
        // null until a callback runs, so FALSE proves the failure callback fired, not merely that
        // neither callback fired.
        final Boolean[] posted = {null};
        new AddCommentTask(new CXAddCommentTaskDelegateInterface() {
            public void CXAddCommentSuccess() { posted[0] = true; }
            public void CXAddCommentFailed() { posted[0] = false; }
        }, "Hello", id, "etag-" + id).run();
        assertEquals(Boolean.FALSE, posted[0]);
        // A rejected post must leave nothing in the cache under the script's etag.
        assertEquals(0, CommentsCache.getCommentsForAsset("etag-" + id).length());
    }

    @Test
    public void deletedAndIncompleteCommentsAreHiddenButCounted() throws Exception {
        // Credentials are set without signing in; they are only needed so the screen can compare
        // comment authors with the user.
        account.setCredentials(email, PASSWORD);
        ViewComments screen = Robolectric.buildActivity(ViewComments.class).create().get();
        String at = "\"published\":\"2020-03-04T12:00:00Z\"";
        // Four comments: one flagged deleted, one kept, one with no published date, and one whose
        // author is the user's email in upper case. Only the second and fourth are shown, because
        // the author match is case-sensitive and the upper-case address is printed as it stands.
        screen.onCommentsReceived(new JSONArray("[{\"author\":\"ed\",\"body\":\"gone\",\"deleted\":1," + at + "},"
                + "{\"author\":\"ed\",\"body\":\"kept\",\"deleted\":0," + at + "},{\"author\":\"ed\",\"body\":\"no date\"},"
                + "{\"author\":\"" + email.toUpperCase() + "\",\"body\":\"shout\"," + at + "}]"), null);
        // Runs any work still pending on the main looper before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = screen.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertComment(list, 0, "kept", "ed");
        assertComment(list, 1, "shout", email.toUpperCase());
        // The detail line starts with the published date written with a long month name.
        assertTrue(detail(list, 0).startsWith("March 4, 2020"));
        // The count covers every received entry, including the hidden ones.
        assertEquals(4, screen.getNumComments());
    }

    @Test
    public void commentsSignedOutOffersSignIn() {
        // No signedIn here, so the menu item offers sign-in instead of opening comments.
        ScriptEditor editor = openEditor("local" + System.nanoTime());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.comments_action));
        tap(waitForAlert("Please Sign In"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ScriptEditor.RESULT_OPEN_SIGN_IN_CREATE_ACCOUNT, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // Choosing sign-in ends the editor with a result code for the caller and starts no
        // activity itself.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void printMenuExportsTheTypesetPdfAndOpensIt() throws Exception {
        ScriptEditor editor = openEditor("pdf" + System.nanoTime());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.print_pdf_action));
        AlertDialog choice = waitForAlert("Print or Export");
        // The typeset PDF is already in the external cache dir by the time the Print-or-Export
        // choice appears.
        assertTrue(app.getExternalCacheDir().list()[0].endsWith(".pdf"));
        tap(choice, DialogInterface.BUTTON_NEGATIVE);   // Export
        AlertDialog name = waitForAlert("Select Filename");
        // The proposed filename is the script title followed by " Export".
        assertEquals("Cafe Export", ((EditText) name.findViewById(R.id.scriptNameText)).getText().toString());
        tap(name, DialogInterface.BUTTON_POSITIVE);

        // The export goes to a Taldevik folder in external storage, named after the entered
        // filename with ".pdf" added.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Taldevik/Cafe Export.pdf");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertTrue(new PDFTextStripper().getText(doc).contains(LINE));
        }
        assertViewerOpened(editor, pdf);
        // After the export the cached copy is gone.
        assertEquals(0, app.getExternalCacheDir().list().length);
    }

    @Test
    public void exportToAnExistingNameOffersRenameThenOverwrite() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Taldevik");
        dir.mkdirs();
        File pdf = new File(dir, "Taken.pdf");
        // Three ASCII bytes that are not a PDF, so an overwrite can be detected from the "%PDF"
        // header.
        Files.write(pdf.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        ScriptEditor editor = openEditor("pdf" + System.nanoTime());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.print_pdf_action));
        tap(waitForAlert("Print or Export"), DialogInterface.BUTTON_NEGATIVE);
        exportAs("Taken");
        // Choosing Rename brings the filename dialog back, which exportAs then waits for.
        tap(waitForAlert("File Exists"), DialogInterface.BUTTON_NEGATIVE);   // Rename
        exportAs("Taken");
        tap(waitForAlert("File Exists"), DialogInterface.BUTTON_POSITIVE);   // Overwrite
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).substring(0, 4));
        assertViewerOpened(editor, pdf);
    }

    @Test
    public void failedTypesetRequestShowsTheEditorsAlert() {
        ScriptEditor editor = openEditor("pdf" + System.nanoTime());
        // With the server stopped, the typeset request fails. The finally block restarts the
        // server so later tests find it running.
        StubServer.stop();
        try {
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.print_pdf_action));
            waitForAlert("PDF Generation Failed");
        } finally {
            StubServer.start();
        }
    }

    // ---- helpers ----

    private void signedIn() {
        // Registers the account on the server first, then signs in through the app's own login
        // task.
        StubServer.addAccount(email, PASSWORD, true);
        ListTestSupport.signIn(account, email, PASSWORD);
    }

    /** Stores the script row as the app does for a script of this user, then opens it in the editor. */
    private ScriptEditor openEditor(String id) {
        // The etag "etag-" + id is the value the comments intent is expected to carry. Owner and
        // app user are this test's email, which is what makes the row this user's script.
        ScriptModel m = new ScriptModel();
        m.setId(id);
        m.setTitle("Cafe");
        m.setEtag("etag-" + id);
        m.setSize("" + TEXT.length());
        m.setScriptType(app, "film");
        m.setScriptText(TEXT);
        m.setOwner(email);
        m.setParentTitle("");
        m.setAppUser(email);
        UserStorageManager db = UserStorageManager.getInstance();
        db.openDatabase();
        // The new row's primary key is what ScriptEditor reads from the "scriptPrimaryKey" extra.
        int pk = (int) db.insertNewScript(m);
        db.closeDatabase();
        ScriptEditor editor = Robolectric.buildActivity(ScriptEditor.class,
                new Intent(app, ScriptEditor.class).putExtra("scriptPrimaryKey", pk)).setup().get();
        // The editor view becomes visible once the script has loaded.
        awaitTicking(() -> editor.getEditor().getVisibility() == View.VISIBLE);
        return editor;
    }

    /** Taps a dialog button; the dialog runs its listener through the main looper. */
    private static void tap(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void exportAs(String name) {
        AlertDialog d = waitForAlert("Select Filename");
        ((EditText) d.findViewById(R.id.scriptNameText)).setText(name);
        tap(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void assertViewerOpened(ScriptEditor editor, File pdf) {
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(pdf), view.getData());
    }

    private static String detail(LinearLayout list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.commentDetails)).getText().toString();
    }

    private static void assertComment(LinearLayout list, int i, String body, String author) {
        assertEquals(body, ((TextView) list.getChildAt(i).findViewById(R.id.commentBody)).getText().toString());
        // The full detail text is passed as the failure message so a mismatch shows what was
        // actually displayed.
        assertTrue(detail(list, i), detail(list, i).endsWith(", by " + author));
    }

    private static AlertDialog waitForAlert(String title) {
        // Polls until the newest dialog is a showing AlertDialog with this exact title. It fails
        // after await's 20 s limit. String.valueOf lets a dialog with no title compare as unequal
        // instead of throwing.
        awaitTicking(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
