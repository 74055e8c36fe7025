/*
 * Robolectric tests on a fixed screen size that store a script row, open ScriptEditor on it and
 * wait until its text carries CX spans, then drive it with hardware keys, the input connection,
 * buttons, menus and dialogs. Every test starts from freshSingletons. open and close both call
 * settle, so SaveLoadRunner's static queue has drained before the next editor loads; otherwise a
 * load would wait behind earlier saves. Helpers read a paragraph's type from the ParagraphSpan
 * starting its line, read a line's text from getLineBounds, and read the clipboard's HTML. The
 * final tests check the style rules directly: flows, reverse tab and the span factory.
 */
package com.taldevik.script;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.taldevik.script.activity.SceneListActivity;
import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.script.db.UserStorageManager;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXScriptUploadUpdateInterface;
import com.taldevik.sync.ScriptUploadUpdateTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The editor's jobs, through ScriptEditor (started with "scriptPrimaryKey" on a stored row) and its
 * ScriptEditorView: keys and text go to the view, results are read from its spans, the table, the
 * clipboard, the server stand-in and the started intents. Then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScriptEditorTest extends ListTestSupport {
    /**
     * Once loaded, this becomes "int. house \n\nBob runs in. \n\nbob \nHi. \n\ncut to: \n". Every
     * paragraph ends in " \n", and some are followed by a blank margin line. That gives the
     * offsets the tests use: 25 is the end of "Bob runs in.", 28 the start of "bob", 36 the end of
     * "Hi.", 46 the end of "cut to:", and the whole text is 48 characters. Only the first two
     * paragraphs have ids, and "runs" is the only bold run.
     */
    static final String FILM = "<p class=\"sceneheading\" id=\"a1234567\">int. house</p>"
            + "<p class=\"action\" id=\"b1234567\">Bob <b>runs</b> in.</p><p class=\"character\">bob</p>"
            + "<p class=\"dialog\">Hi.</p><p class=\"transition\">cut to:</p>";
    /**
     * The controller, activity and view of the editor opened last; close and the tests read and
     * replace them.
     */
    ActivityController<ScriptEditor> controller;
    ScriptEditor editor;
    ScriptEditorView view;

    @Before
    public void setUp() throws Exception {
        freshSingletons();
    }

    @After
    public void close() throws Exception {
        // Pauses only an editor that is still open. Tests that destroy their editor set controller
        // to null to skip this.
        if (controller != null && !editor.isFinishing()) controller.pause();
        settle();
    }

    /** Lets SaveLoadRunner end its cancelled saves, so the next editor's load runs at once. */
    static void settle() throws Exception {
        // Cancelling first lets a pending autosave end at once. The runner's private static field
        // returns to null once the queue has emptied.
        SaveLoadRunner.cancelAllAutoSaves();
        Field runner = SaveLoadRunner.class.getDeclaredField("mTaskRunner");
        runner.setAccessible(true);
        await(() -> runner.get(null) == null);
    }

    static String xhtml(String type, String body) {
        // The stylesheet path comes from the type; "film" gives ".../style/film/film.css".
        return "<html><head><title>T</title><link rel=\"stylesheet\" type=\"text/css\" href=\"chrome://taldevik/content/style/"
                + type + "/" + type + ".css\"/></head><body>" + body + "</body></html>";
    }

    /** A new script's text, from R.raw.<type>_tmpl as ScriptNavigation reads it. */
    String template(String type) {
        // The resource name is built from the type, so "comic" looks up R.raw.comic_tmpl.
        return template(app.getResources().getIdentifier(type + "_tmpl", "raw", app.getPackageName()));
    }

    ScriptModel model(String type, String text) {
        ScriptModel m = new ScriptModel();
        m.setScriptText(text);
        m.setTitle("T");
        m.setScriptType(app, type);
        // The stored size is the text length written as a string.
        m.setSize(text.length() + "");
        return m;
    }

    int insert(String type, String text) {
        return (int) insert(model(type, text));
    }

    ScriptEditorView open(String type, String body) throws Exception {
        return open(insert(type, xhtml(type, body)));
    }

    ScriptEditorView open(int pk) throws Exception {
        // settle first, so this editor's load does not queue behind work left by an earlier
        // editor.
        settle();
        controller = Robolectric.buildActivity(ScriptEditor.class,
                new Intent(app, ScriptEditor.class).putExtra("scriptPrimaryKey", pk)).setup();
        editor = controller.get();
        view = editor.getEditor();
        // hasCXSpans turns true once the parsed text is in the view. The 500 ms of looper time
        // afterwards runs delayed UI work before the test acts.
        await(() -> view.getText().hasCXSpans());
        idle(500);
        return view;
    }

    /** Starts the editor on pk while a task holds SaveLoadRunner, until hold is counted down. */
    CountDownLatch openBehindAHeldQueue(int pk) throws Exception {
        settle();
        CountDownLatch hold = new CountDownLatch(1);
        // The blocking task is posted before the editor starts, so the editor's load waits behind
        // it. view is left unset because no text has loaded yet.
        SaveLoadRunner.post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        controller = Robolectric.buildActivity(ScriptEditor.class,
                new Intent(app, ScriptEditor.class).putExtra("scriptPrimaryKey", pk)).setup();
        editor = controller.get();
        return hold;
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Type of the paragraph holding pos. */
    String typeAt(int pos) {
        CXSpannableStringBuilder t = view.getText();
        // Finds the line start from the last newline before pos. For pos 28 that newline is at 27,
        // so the start is 28; for pos 0 the search returns -1, so the start is 0. The method
        // returns null when no ParagraphSpan starts exactly there.
        int start = t.toString().lastIndexOf('\n', pos - 1) + 1;
        for (ParagraphSpan span : t.getSpans(start, start, ParagraphSpan.class))
            if (t.getSpanStart(span) == start) return span.getParagraphType().getParagraphType();
        return null;
    }

    String line(int line) {
        CharacterBounds b = view.getLineBounds(line);
        return view.getText().subSequence(b.start, b.end).toString();
    }

    void hardKey(int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void shiftTab() {
        view.dispatchKeyEventPreIme(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON));
    }

    InputConnection ime() {
        return view.onCreateInputConnection(new EditorInfo());
    }

    String clipHtml() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getHtmlText();
    }

    static <T> T find(View v, Class<T> cls) {
        // Depth-first search that returns the first match, which can be v itself.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void opensEachParagraphWithItsFormat() throws Exception {
        open("film", FILM);
        CXSpannableStringBuilder t = view.getText();
        // Each paragraph ends in " \n", and the heading, the action and the dialog are each
        // followed by a blank margin line.
        assertEquals("int. house \n\nBob runs in. \n\nbob \nHi. \n\ncut to: \n", t.toString());
        assertTrue(t.getSpans(0, 0, ParagraphSpan.class)[0] instanceof GreyBackgroundSpan);
        // Offset 40 is inside "cut to:", the transition, which is right-aligned.
        assertTrue(t.getSpans(40, 40, ParagraphSpan.class)[0] instanceof RightAlignmentSpan);
        assertEquals("runs", t.subSequence(t.getSpanStart(t.getSpans(0, t.length(), CXStyleSpan.class)[0]),
                t.getSpanEnd(t.getSpans(0, t.length(), CXStyleSpan.class)[0])).toString());
        // The stored text keeps the lowercase words, while the layout shows the heading, the
        // character and the transition in upper case.
        assertEquals("INT. HOUSE \n\nBob runs in. \n\nBOB \nHi. \n\nCUT TO: \n",
                view.getLayout().getText().toString());
        assertEquals(t.length() - 2, view.getSelectionStart()); // end of the last line, before its " \n"
        assertEquals("Transition", ((Button) editor.findViewById(R.id.selectButton)).getText().toString());

        // The second open uses the theatre type, whose action paragraphs are set in italics.
        open("theatre", "<p class=\"action\">Enters.</p>"); // italic type
        StyledMarginSpan italic = (StyledMarginSpan) view.getText().getSpans(0, 0, ParagraphSpan.class)[0];
        assertEquals(Typeface.ITALIC, italic.getStyle());
    }

    @Test
    public void largeScriptLoadsBehindProgressDialog() throws Exception {
        // Two action paragraphs of 30000 characters each, large enough that the load shows a
        // progress dialog.
        String words = new String(new char[6000]).replace("\0", "word ");
        open("film", "<p class=\"action\">" + words + "</p><p class=\"action\">" + words + "</p>");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.loading_title), shadowOf(dialog).getTitle().toString());
        // The dialog is dismissed once loading ends, and there are still exactly two paragraph
        // spans.
        assertFalse(dialog.isShowing());
        assertEquals(2, view.getText().getSpans(0, view.getText().length(), ParagraphSpan.class).length);
    }

    @Test
    public void leavingWhileALargeScriptLoadsLeavesNoProgressDialog() throws Exception {
        String words = new String(new char[6000]).replace("\0", "word ");
        int pk = insert("film", xhtml("film", "<p class=\"action\">" + words + "</p><p class=\"action\">" + words + "</p>"));
        CountDownLatch hold = openBehindAHeldQueue(pk);
        hold.countDown();
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the load shows its dialog, then parses
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the editor while its load is running must dismiss the progress dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void leftAndResumedBeforeItsLoadRanTheEditorLoadsOnReturn() throws Exception {
        int pk = insert("film", xhtml("film", FILM));
        CountDownLatch hold = openBehindAHeldQueue(pk);
        controller.pause().resume(); // the cancelled load still waits in the queue
        hold.countDown();
        await(() -> editor.getEditor().getVisibility() == View.VISIBLE);
        assertTrue(editor.getEditor().getText().toString().startsWith("int. house"));
    }

    @Test
    public void typingEnterTabBackspaceAndFormat() throws Exception {
        open("film", FILM);
        view.requestFocus();
        assertTrue(editor.isInEditMode());
        idle(400);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editorControls).getVisibility());
        // At offset 25, the end of "Bob runs in.", Enter starts a new action paragraph.
        view.setSelection(25); // end of "Bob runs in."
        hardKey(KeyEvent.KEYCODE_ENTER);
        assertEquals("action", typeAt(view.getSelectionStart()));
        ime().commitText("Sue", 1);
        // after a hardware Enter, a newline from the soft keyboard still makes a new paragraph
        ime().commitText("\n", 1);
        int pos = view.getSelectionStart();
        // Starting from offset 13, the text shows the old action, the typed "Sue" and a new blank
        // paragraph.
        assertEquals("Bob runs in. \n\nSue \n\n \n", view.getText().subSequence(13, pos + 2).toString());
        hardKey(KeyEvent.KEYCODE_ENTER); // blank line: blankEnterFlow action -> character
        assertEquals("character", typeAt(pos));
        editor.findViewById(R.id.tabButton).performClick(); // character -> dialog
        assertEquals("dialog", typeAt(pos));
        assertEquals("Dialog", ((Button) editor.findViewById(R.id.selectButton)).getText().toString());
        shiftTab();
        assertEquals("character", typeAt(pos));

        editor.findViewById(R.id.selectButton).performClick();
        FormatListDialog formats = (FormatListDialog) ShadowDialog.getLatestDialog();
        ListView list = find(formats.getWindow().getDecorView(), ListView.class);
        // Picking Parenthetical also fills the line with "()".
        shadowOf(list).performItemClick(4); // Parenthetical
        assertEquals("parenthetical", typeAt(pos));
        assertEquals("() \n", view.getText().subSequence(pos, pos + 4).toString());

        // Done leaves edit mode and hides the formatting controls.
        editor.findViewById(R.id.doneButton).performClick();
        assertFalse(editor.isInEditMode());
        assertEquals(View.GONE, editor.findViewById(R.id.editorControls).getVisibility());
    }

    @Test
    public void autocompleteOffersKeywordsAndUsedNames() throws Exception {
        open("film", FILM);
        view.requestFocus();
        // Offset 36 is the end of "Hi.", so Enter gives an action line and a blank Enter turns it
        // into a character line.
        view.setSelection(36); // end of "Hi."
        hardKey(KeyEvent.KEYCODE_ENTER); // dialog -> action
        hardKey(KeyEvent.KEYCODE_ENTER); // blank action -> character
        CXQuickActionBar bar = bar();
        await(() -> bar.isShowing());
        // The first suggestion is the character name already used in the script, shown in upper
        // case.
        assertEquals("BOB", bar.getQuickAction(0).mTitle.toString());
        int pos = view.getSelectionStart();
        bar.getQuickAction(0).mView.get().performClick();
        assertEquals("BOB \n", view.getText().subSequence(pos, pos + 5).toString());

        editor.findViewById(R.id.tabButton).performClick(); // character -> dialog: bar closed
        assertFalse(bar.isShowing());
        view.setSelection(0, 10);
        // Replacing "int. house" (offsets 0 to 10) with nothing leaves an empty scene heading.
        ime().commitText("", 1); // an empty scene heading
        view.setSelection(1);
        // Moving the cursor away and back to the empty heading brings up the scene-heading
        // keywords.
        view.setSelection(0);
        await(() -> bar.isShowing() && bar.getQuickAction(0).mTitle.toString().equals("EXT. "));
        assertEquals("INT. ", bar.getQuickAction(1).mTitle.toString());
    }

    CXQuickActionBar bar() throws Exception {
        // The bar is a private field of ScriptEditor, so reflection is the only way to reach it.
        Field f = ScriptEditor.class.getDeclaredField("mAutocompleteBar");
        f.setAccessible(true);
        return (CXQuickActionBar) f.get(editor);
    }

    @Test
    public void quickActionBarClearsItsItemsAndSitsClearOfTheCursorLine() throws Exception {
        open("film", FILM + "<p class=\"action\">a</p><p class=\"action\">b</p><p class=\"action\">c</p>");
        view.requestFocus();
        view.setSelection(view.getText().length() - 2);
        CXQuickActionBar bar = new CXQuickActionBar(editor);
        bar.addQuickAction(new QuickAction("BOB"));
        bar.show(view);
        int cursorY = view.getCursorCoordinates()[1];
        int top = ((WindowManager.LayoutParams) bar.getContentView().getRootView().getLayoutParams()).y;
        int bottom = top + bar.getContentView().getMeasuredHeight();
        // The bar's window must lie wholly above the cursor's line or wholly below its bottom
        // edge; the message prints both edges and the cursor position.
        assertTrue(top + ".." + bottom + " over " + cursorY, bottom <= cursorY || top >= cursorY + view.getLineHeight());
        bar.clearAllQuickActions();
        bar.show(view);
        // After clearAllQuickActions, showing the bar again adds no item views.
        assertEquals(0, ((ViewGroup) bar.getContentView().findViewById(R.id.gdi_quick_action_items)).getChildCount());
        bar.dismiss();
    }

    @Test
    public void copyCutAndPasteKeepTheFormatting() throws Exception {
        open("film", FILM);
        view.requestFocus();
        view.setSelection(14, 36); // "ob runs in. \n\nbob \nHi."
        assertTrue(view.onTextContextMenuItem(android.R.id.copy));
        String html = clipHtml();
        // The copied HTML keeps the source paragraph's type and id even though only part of its
        // text was selected.
        assertTrue(html, html.startsWith("<p class=\"action\" id=\"b1234567\">ob runs in.</p><p class=\"character\""));
        view.setSelection(46); // end of "cut to:"
        hardKey(KeyEvent.KEYCODE_ENTER);
        assertTrue(view.onTextContextMenuItem(android.R.id.paste));
        CXSpannableStringBuilder t = view.getText();
        // After Enter at 46, the paste lands at 49. The pasted 22 characters span 49 to 71, and
        // their paragraphs keep their types: 64 is inside "bob" and 69 inside "Hi.".
        assertEquals("ob runs in. \n\nbob \nHi.", t.subSequence(49, 71).toString());
        assertEquals("character", typeAt(64));
        assertEquals("dialog", typeAt(69));

        view.setSelection(0, 4); // "int."
        assertTrue(view.onTextContextMenuItem(android.R.id.cut));
        // Cutting "int." leaves the rest of the heading on the first line.
        assertEquals(" house \n", line(0));
        assertTrue(clipHtml().contains(">int.</p>"));
    }

    @Test
    public void copyAndCutHoldTheSelectionInParagraphsTypedHere() throws Exception {
        open("film", FILM);
        view.requestFocus();
        view.setSelection(46); // end of "cut to:"
        hardKey(KeyEvent.KEYCODE_ENTER);
        ime().commitText("Ropes. Knots.", 1);
        int at = view.getText().toString().indexOf("Ropes");
        // The selection covers "pes" in the paragraph just typed, not in the loaded text.
        view.setSelection(at + 2, at + 5);
        assertTrue(view.onTextContextMenuItem(android.R.id.copy));
        assertTrue(clipHtml(), clipHtml().contains(">pes</p>"));
        view.setSelection(at, at + 7); // "Ropes. "
        assertTrue(view.onTextContextMenuItem(android.R.id.cut));
        assertTrue(clipHtml(), clipHtml().contains(">Ropes. </p>"));
        assertTrue(view.onTextContextMenuItem(android.R.id.paste));
        // Pasting the cut "Ropes. " back puts the typed paragraph back together.
        assertTrue(view.getText().toString(), view.getText().toString().contains("\nRopes. Knots. "));
    }

    @Test
    public void pastingAnEmptyClipRemovesOnlyTheSelection() throws Exception {
        open("film", FILM);
        view.requestFocus();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Clip", ""));
        view.setSelection(17, 21); // "runs"
        assertTrue(view.onTextContextMenuItem(android.R.id.paste));
        // An empty clip removes "runs" and leaves its two surrounding spaces.
        assertEquals("int. house \n\nBob  in. \n\nbob \nHi. \n\ncut to: \n", view.getText().toString());
    }

    @Test
    public void sceneListMovesTheCursorToThePickedScene() throws Exception {
        open("film", FILM + "<p class=\"sceneheading\">ext. yard</p>");
        shadowOf(editor).clickMenuItem(R.id.scenelist_action);
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SceneListActivity.class.getName(), started.getComponent().getClassName());
        SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class, started).setup().get();
        // Item 1 is the second scene heading, "ext. yard", and the returned result moves the
        // cursor to its start.
        shadowOf(list.getListView()).performItemClick(1);
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(view.getText().toString().indexOf("ext. yard"), view.getSelectionStart());
    }

    @Test
    public void readOnlyScriptIsSelectableCopyOnlyAndNeverSaved() throws Exception {
        ScriptModel m = model("film", xhtml("film", FILM));
        m.setReadOnly(true);
        int pk = (int) insert(m);
        UserStorageManager.getInstance().openDatabase();
        UserStorageManager.getInstance().updateScriptText(pk, null, null, true); // unsynced edits
        UserStorageManager.getInstance().closeDatabase();
        open(pk);
        assertEquals(app.getString(R.string.read_only), editor.getSupportActionBar().getSubtitle());
        assertTrue(view.isTextSelectable());
        view.requestFocus();
        assertFalse(editor.isInEditMode());
        String shown = view.getText().toString();
        hardKey(KeyEvent.KEYCODE_A);
        assertNull(view.onCreateInputConnection(new EditorInfo())); // no input method can write to it
        assertEquals(0, view.getInputType()); // no text input: no soft keyboard is offered
        assertEquals(shown, view.getText().toString());
        assertTrue(view.getLayout().getLineCount() > 1);
        assertTrue(view.getLayout().getText().toString().startsWith("INT. HOUSE"));
        assertFalse(view.onTextContextMenuItem(android.R.id.cut));
        assertFalse(view.onTextContextMenuItem(android.R.id.paste));
        assertTrue(view.onTextContextMenuItem(android.R.id.copy));
        editor.onBackPressed();
        controller.pause();
        // After Back and a pause, the stored text is still the original.
        assertEquals(m.getScriptText(), row(pk).getScriptText());
    }

    @Test
    public void savesSignedOutAfterThePeriodAndOnBack() throws Exception {
        // A short automatic save period, so an autosave is posted soon after the edit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("automaticSavePeriod", 1).commit();
        int pk = insert("film", xhtml("film", FILM));
        open(pk);
        view.requestFocus();
        view.setSelection(36);
        ime().commitText(" Yes.", 1);
        Field runner = SaveLoadRunner.class.getDeclaredField("mTaskRunner");
        runner.setAccessible(true);
        // Waits in real time, without running the main looper, for SaveLoadRunner to empty,
        // bounded at 20 s.
        for (long end = System.currentTimeMillis() + 20000; runner.get(null) != null && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // the text is read and saved on the main thread, where it is edited, and not before it runs
        assertFalse(row(pk).getScriptText().contains("Hi. Yes."));
        // await runs the main looper, which lets the posted save read the text and store it.
        await(() -> row(pk).getScriptText().contains("<p class=\"dialog\""));
        await(() -> row(pk).getScriptText().contains("Hi. Yes."));
        assertTrue(row(pk).getScriptText().contains("Bob <b>runs</b> in."));

        ime().commitText(" No.", 1);
        editor.onBackPressed();
        controller.pause();
        assertTrue(editor.isFinishing());
        assertEquals(ScriptEditor.RESULT_SAVED_ON_FINISH, shadowOf(editor).getResultCode());
        assertTrue(row(pk).getScriptText().contains("Hi. Yes. No."));
        // Finishing also writes a non-empty file named after the primary key with ".jpg" into the
        // app's external files dir.
        assertTrue(new File(app.getExternalFilesDir(null), pk + ".jpg").length() > 0);
    }

    @Test
    public void savesSignedInAsUploadsMergedByTheServerAndFlagsAFailedOne() throws Exception {
        signIn();
        String id = StubServer.addScript(USER, "T", "screenplay", xhtml("film", FILM));
        ScriptModel m = model("film", xhtml("film", FILM));
        m.setId(id);
        m.setAppUser(USER);
        // The edit-media URL is built from the server id so that uploads reach this script.
        m.setEditMedia("https://m.scriptserver.example/feeds/default/private/full/" + id + "/media");
        int pk = (int) insert(m);
        edit(pk, 25, " Fast."); // end of "Bob runs in."
        assertTrue(StubServer.scriptText(id).contains("Bob <b>runs</b> in. Fast.</p>"));
        // After a clean upload, the row's local etag matches the server etag.
        assertEquals(row(pk).getEtag(), row(pk).getEtagLocal());

        ScriptModel other = row(pk); // another device saves first
        // Primary key 0 together with the changed text makes this copy act as another device's
        // save of the same server script.
        other.setPrimaryKey(0);
        other.setScriptText(StubServer.scriptText(id).replace("int. house", "int. barn"));
        new ScriptUploadUpdateTask(CXAccountManager.defaultManager(app), other, new CXScriptUploadUpdateInterface() {
            public void onScriptUploadUpdateTaskFailed(int statusCode) { }
            public void onScriptUploadUpdateTaskCompleted(ScriptModel script) { }
        }).start();
        await(() -> StubServer.scriptText(id).contains("int. barn"));
        // Inserting " Fast." (6 characters) at 25 moved the end of "Hi." from 36 to 42.
        edit(pk, 42, " Go."); // end of "Hi."
        String merged = StubServer.scriptText(id);
        assertTrue(merged, merged.contains("int. barn") && merged.contains("in. Fast.") && merged.contains("Hi. Go."));
        assertNotEquals(row(pk).getEtag(), row(pk).getEtagLocal()); // the next open downloads the merge

        // With the sessions ended, the next upload fails. The edit is kept locally, and both the
        // row and the preference are marked for a later upload.
        StubServer.endSessions(USER);
        edit(pk, 42, " Stop.");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("needsDirtyUpload", false));
        assertTrue(row(pk).isTextDirty());
        assertTrue(row(pk).getScriptText().contains("Hi. Stop."));
    }

    /** Types text at pos and leaves with Back, which uploads and finishes on the answer. */
    void edit(int pk, int pos, String text) throws Exception {
        open(pk);
        view.requestFocus();
        view.setSelection(pos);
        ime().commitText(text, 1);
        editor.onBackPressed();
        // The editor finishes only when the upload answers, and that answer arrives on another
        // thread.
        await(() -> editor.isFinishing());
        assertEquals(ScriptEditor.RESULT_SAVED_ON_FINISH, shadowOf(editor).getResultCode());
        // Destroyed so the next open builds a new editor on the same row.
        controller.pause().stop().destroy();
    }

    @Test
    public void comicLabelsAreNumberedSkippedAndNeverStoredOrCopied() throws Exception {
        int pk = insert("comic", template("comic"));
        open(pk);
        view.requestFocus();
        // Comic lines begin with generated labels such as "Page 1 ", numbered in order.
        assertEquals("Page 1  \n", line(0));
        ime().commitText("One", 1);
        hardKey(KeyEvent.KEYCODE_ENTER); // page -> panel
        assertEquals("Panel 1  \n", line(2));
        ime().commitText("Wide", 1);
        hardKey(KeyEvent.KEYCODE_ENTER); // panel -> action
        hardKey(KeyEvent.KEYCODE_ENTER); // blank action -> panel
        assertEquals("Panel 2  \n", line(4));
        // An Enter on an empty panel line turns it into a page, which is relabelled "Page 2".
        hardKey(KeyEvent.KEYCODE_ENTER); // empty panel line: blank panel -> page
        assertEquals("Page 2  \n", line(4));
        int label = view.getLineBounds(4).start;
        view.setSelection(0);
        view.setSelection(label); // onto the label, moving right
        // "Page 2 " is 7 characters, so a cursor placed on or inside the label is pushed to label
        // + 7.
        assertEquals(label + 7, view.getSelectionStart()); // pushed to its end
        view.setSelection(label + 3); // into the label, moving left
        assertEquals(label + 7, view.getSelectionStart());

        view.setSelection(view.getLineBounds(2).start, view.getText().length() - 2); // "Panel 1 Wide" on
        view.onTextContextMenuItem(android.R.id.copy);
        String clip = clipHtml();
        // The copied HTML starts with the panel's stored type, "shot", and contains no label text.
        assertTrue(clip, clip.startsWith("<p class=\"shot\"") && !clip.contains("Page") && !clip.contains("Panel"));
        editor.onBackPressed();
        controller.pause();
        String saved = row(pk).getScriptText();
        assertFalse(saved, saved.contains("Page") || saved.contains("Panel"));
        // The stored HTML has no labels: the page is saved as a sceneheading holding "One" and the
        // panel as a shot holding "Wide".
        assertTrue(saved, saved.matches(".*<p class=\"sceneheading\" [^>]*>One ?</p><p class=\"shot\" [^>]*>Wide ?</p>.*"));

        open("comic", "<p class=\"sceneheading\"></p><p class=\"shot\">Wide <b>shot</b></p>");
        CXSpannableStringBuilder t = view.getText();
        CXStyleSpan bold = t.getSpans(0, t.length(), CXStyleSpan.class)[0];
        // Labels are added again on load, and the bold span still covers only "shot".
        assertEquals("Panel 1 Wide shot \n", line(2));
        assertEquals("shot", t.subSequence(t.getSpanStart(bold), t.getSpanEnd(bold)).toString());
    }

    @Test
    public void settingsChangeFontColoursSpellingAndAutocomplete() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enhancedFonts", false)
                .putInt("cxscriptBackgroundColor", 0xff102030).putInt("cxscriptForegroundColor", 0xff405060)
                .putBoolean("spellCheckEnabled", false).putBoolean("autocompleteEnabled", false).commit();
        open("film", FILM);
        // With enhancedFonts off, the editor uses a monospace typeface.
        assertEquals(Typeface.MONOSPACE, view.getTypeface());
        assertEquals(0xff102030, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(0xff405060, view.getText().getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // With spell checking off, the input type carries the no-suggestions flag.
        assertTrue((view.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        view.requestFocus();
        view.setSelection(36);
        hardKey(KeyEvent.KEYCODE_ENTER);
        hardKey(KeyEvent.KEYCODE_ENTER); // empty character line
        // Gives autocomplete real and looper time to appear on the empty character line; with
        // autocomplete off it must not.
        Thread.sleep(400);
        idle(100);
        assertFalse(editor.autocompleteBarIsShowing());
    }

    @Test
    public void textModeSelectorReturnsThePickedPositionAndTheLine() {
        TextModeSelector selector = Robolectric.buildActivity(TextModeSelector.class,
                new Intent(app, TextModeSelector.class).putExtra("line", 3)).setup().get();
        shadowOf(selector.getListView()).performItemClick(2);
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // "key" is the picked list position, and "line" echoes the value the activity was started
        // with.
        assertEquals(2, result.getIntExtra("key", -1));
        assertEquals(3, result.getIntExtra("line", -1));
    }

    @Test
    public void textModeSelectorReturnsThePickedModeOfAFilteredList() throws Exception {
        TextModeSelector selector = Robolectric.buildActivity(TextModeSelector.class, new Intent()).setup().get();
        ((ArrayAdapter<?>) selector.getListAdapter()).getFilter().filter("Dia");
        // The filter finishes asynchronously, so each round moves the looper on 10 ms until one
        // entry is left.
        await(() -> { idle(10); return selector.getListAdapter().getCount() == 1; });
        shadowOf(selector.getListView()).performItemClick(0);
        // Position 0 of the filtered list maps to the dialog mode, not to the first mode of the
        // full list.
        assertEquals(TextModesScreenplay.MODE_DIALOG, shadowOf(selector).getResultIntent().getIntExtra("key", -1));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void enterTabAndShiftTabFollowEachScriptTypesFlows() throws Exception {
        for (String type : new String[] {"film", "theatre", "av", "radio", "comic"}) {
            open(insert(type, template(type)));
            view.requestFocus();
            // The style is read from ScriptEditor's static field, which belongs to the editor
            // opened last.
            ScriptStyle style = ScriptEditor.mScriptStyle;
            assertEquals(type, style.getScriptType());
            for (ParagraphType pt : style.getParagraphTypes()) {
                // For each paragraph type: set the last paragraph to it, type "x", then press
                // Enter, Enter on the blank line, Tab and Shift+Tab. Each result is checked
                // against the matching flow in the style.
                view.setSelection(view.getText().length() - 2);
                view.setParagraphType(pt);
                ime().commitText("x", 1);
                hardKey(KeyEvent.KEYCODE_ENTER);
                int pos = view.getSelectionStart();
                ParagraphType next = style.getEnterFlow(pt);
                assertEquals(type + " enter " + pt.getParagraphType(), next.getParagraphType(), typeAt(pos));
                hardKey(KeyEvent.KEYCODE_ENTER);
                next = style.getBlankEnterFlow(next);
                assertEquals(type + " blank enter", next.getParagraphType(), typeAt(view.getSelectionStart()));
                editor.findViewById(R.id.tabButton).performClick();
                next = style.getTabFlow(next);
                assertEquals(type + " tab", next.getParagraphType(), typeAt(view.getSelectionStart()));
                shiftTab();
                assertEquals(type + " shift tab", style.getReverseTabFlow(next).getParagraphType(), typeAt(view.getSelectionStart()));
            }
            // Paused before the loop opens the next type's template.
            controller.pause();
        }
    }

    @Test
    public void backspaceJoinLeavesOneParagraphSpanAndTheInlineStyle() throws Exception {
        int pk = insert("film", xhtml("film", FILM));
        open(pk);
        view.requestFocus();
        view.setSelection(28); // start of "bob", after the blank margin line
        // Deleting one character at the start of "bob" joins the character line into the action
        // paragraph above it.
        ime().deleteSurroundingText(1, 0);
        CXSpannableStringBuilder t = view.getText();
        assertEquals("Bob runs in. bob \n", line(2));
        ParagraphSpan[] spans = t.getSpans(13, 30, ParagraphSpan.class);
        assertEquals(1, spans.length);
        assertEquals("action", spans[0].getParagraphType().getParagraphType());
        assertEquals(13, t.getSpanStart(spans[0]));
        // The bold "runs" remains the only inline style span.
        assertEquals(1, t.getSpans(0, t.length(), CXStyleSpan.class).length);
        editor.onBackPressed();
        controller.pause();
        // Saved as a single action paragraph followed directly by the dialog; the character
        // paragraph is gone.
        assertTrue(row(pk).getScriptText(), row(pk).getScriptText().contains(">Bob <b>runs</b> in. bob</p><p class=\"dialog\""));
    }

    @Test
    public void rotationKeepsEditModeAndComicHandling() throws Exception {
        open(insert("comic", template("comic")));
        view.requestFocus();
        // recreate builds a new activity, so editor and view have to be read again.
        controller.recreate();
        editor = controller.get();
        view = editor.getEditor();
        idle(500);
        assertTrue(editor.isInEditMode());
        // Offset 7 is just after the "Page 1 " label.
        view.setSelection(7);
        editor.findViewById(R.id.tabButton).performClick(); // page -> panel relabels the line
        assertEquals("Panel 1  \n", line(0));
    }

    @Test
    public void reverseTabKeepsATypeThatNoTabLeadsInto() {
        HashMap<String, Object> style = new HashMap<>();
        List<Map<String, Object>> types = new ArrayList<>();
        for (String name : new String[] {"a", "b"}) {
            HashMap<String, Object> type = new HashMap<>();
            type.put("paragraphType", name);
            types.add(type);
        }
        style.put("styles", types);
        style.put("enterFlow", new HashMap<>());
        style.put("blankEnterFlow", new HashMap<>());
        // Only "a" has a tab flow, and it leads to "b".
        style.put("tabFlow", new HashMap<>(Collections.singletonMap("a", "b")));
        ScriptStyle flows = new ScriptStyle(style);
        // Reverse tab from "b" goes to "a", the type whose tab leads to it; "a" has no type
        // leading into it, so it stays "a".
        assertEquals("a", flows.getReverseTabFlow(flows.getParagraphType("b")).getParagraphType());
        assertEquals("a", flows.getReverseTabFlow(flows.getParagraphType("a")).getParagraphType());
    }

    @Test
    public void italicAndUnderlinedTypeGetsBoth() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("paragraphType", "x");
        map.put("italic", true);
        map.put("underline", true);
        // A type flagged both italic and underlined gets a StyledMarginSpan that carries both.
        StyledMarginSpan span = (StyledMarginSpan) ParagraphSpanFactory.getParagraphSpan(new ParagraphType(map), 0);
        assertEquals(Typeface.ITALIC, span.getStyle());
        assertTrue(span.isUnderlined());
    }
}
