package com.taldevik.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldevik.script.activity.OpenFromWebActivity;
import com.taldevik.script.activity.ScriptEditor;
import com.taldevik.script.activity.ScriptPreferencesActivity;
import com.taldevik.script.activity.ScriptSearchActivity;
import com.taldevik.script.db.ScriptModel;
import com.taldevik.stub.StubServer;
import com.taldevik.sync.CXScriptUploadCreateInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;


/** Search, Settings, opening a web link, and the public import call. */
@RunWith(RobolectricTestRunner.class)
public class ScriptScreensTest extends ListTestSupport {
    /**
     * The only body text is "Rosebud", yet the lowercase query "rosebud" finds it, so the searches
     * below treat case as not mattering when matching on script text.
     */
    private static final String TEXT = "<html><head><title>T</title></head><body><p class=\"action\">Rosebud</p></body></html>";

    @Before
    public void setUp() throws Exception {
        freshSingletons();
    }

    /**
     * The key from insert is narrowed to int because the screens under test pass it on as an int
     * extra, which is read back with getIntExtra.
     */
    private int add(String title, String type, String text, String appUser) {
        ScriptModel m = new ScriptModel();
        m.setTitle(title);
        m.setScriptType(app, type);
        m.setScriptText(text);
        m.setAppUser(appUser);
        return (int) insert(m);
    }

    /**
     * setQuery with submit set to true acts like pressing search, and the count is read back at
     * once, so each call relies on the grid adapter having been updated by the time setQuery
     * returns.
     */
    private static int search(ScriptSearchActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, true);
        return ((GridView) activity.findViewById(R.id.fileGrid)).getAdapter().getCount();
    }

    @Test
    public void searchMatchesTitleTypeAndTextAndOpens() throws Exception {
        // Only Alpha holds TEXT and only Beta is "theatre", so each query below can match at most
        // one row and shows which field it matched.
        add("Alpha", "film", TEXT, null);
        int beta = add("Beta", "theatre", "<html>Other</html>", null);
        ScriptSearchActivity search = Robolectric.buildActivity(ScriptSearchActivity.class).setup().get();
        // "rosebud" matches Alpha through its text, "theatre" matches Beta through its type, and
        // "bet" matches Beta through a part of its title, so a partial title is enough.
        assertEquals(1, search(search, "rosebud"));
        assertEquals(1, search(search, "theatre"));
        assertEquals(0, search(search, "nothing"));
        assertEquals(1, search(search, "bet"));
        ((GridView) search.findViewById(R.id.fileGrid)).performItemClick(null, 0, 0);
        Intent editor = nextStarted(search);
        assertEquals(ScriptEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(beta, editor.getIntExtra("scriptPrimaryKey", -1));
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchTapOnAScriptWithNoTextLeavesLaterTapsWorking() throws Exception {
        // The blank row has empty text, so tapping it must show the no-cached-copy toast rather
        // than open the editor.
        add("Blank", "film", "", null);
        int other = add("Other", "film", TEXT, null);
        ScriptSearchActivity search = Robolectric.buildActivity(ScriptSearchActivity.class).setup().get();
        assertEquals(1, search(search, "blank"));
        ((GridView) search.findViewById(R.id.fileGrid)).performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.open_script_no_cached_copy), ShadowToast.getTextOfLatestToast());
        // A fresh search and tap on a row that has text must still reach the editor, which shows
        // the failed tap did not leave the grid unusable.
        assertEquals(1, search(search, "other"));
        ((GridView) search.findViewById(R.id.fileGrid)).performItemClick(null, 0, 0);
        assertEquals(other, nextStarted(search).getIntExtra("scriptPrimaryKey", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchCardReusedWhileDecodingShowsOnlyItsOwnThumbnail() throws Exception {
        int pictured = add("Pictured", "film", TEXT, null);
        add("Plain", "film", TEXT, null);
        // Only Pictured gets an image, written as "<primaryKey>.jpg" in the external files dir,
        // which is where this test expects the card to find its thumbnail.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), pictured + ".jpg"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ScriptSearchActivity search = Robolectric.buildActivity(ScriptSearchActivity.class).setup().get();
        // Both rows share TEXT, so "rosebud" lists two rows in an order the test does not fix, and
        // p picks whichever position holds Pictured.
        assertEquals(2, search(search, "rosebud"));
        GridView grid = search.findViewById(R.id.fileGrid);
        ListAdapter adapter = grid.getAdapter();
        int p = ((ScriptModel) adapter.getItem(0)).getPrimaryKey() == pictured ? 0 : 1;
        View reused = adapter.getView(p, null, grid);   // its thumbnail is still decoding
        // A second, fresh card for the same position is the one that should end up with the
        // bitmap.
        View later = adapter.getView(p, null, grid);
        // Rebinding the first card to the other row (1 - p, so 0 becomes 1 and 1 becomes 0) while
        // its decode is still running must stop that late result from landing on it: once later
        // has its bitmap, reused must have no drawable.
        adapter.getView(1 - p, reused, grid);
        await(() -> thumbnail(later) instanceof BitmapDrawable);
        assertNull(thumbnail(reused));
    }

    private static Object thumbnail(View card) {
        return ((ImageView) card.findViewById(R.id.previewThumbnail)).getDrawable();
    }

    /** A server script as the list stores it, never opened here (no text yet). */
    private int listed(String id, String title) {
        ScriptModel m = new ScriptModel();
        m.setId(id);
        m.setTitle(title);
        m.setAppUser(USER);
        // The row gets a server id, the user and a content link built from the id, but no text, so
        // opening it needs a download first.
        m.setContent("https://m.scriptserver.example/feeds/default/private/full/" + id + "/media");
        return (int) insert(m);
    }

    @Test
    public void searchSignedInDownloadsBeforeOpening() throws Exception {
        signIn();
        String id = StubServer.addScript(USER, "Remote", "screenplay", TEXT);
        int pk = listed(id, "Remote");
        ScriptSearchActivity search = Robolectric.buildActivity(ScriptSearchActivity.class).setup().get();
        assertEquals(1, search(search, "remote"));
        ((GridView) search.findViewById(R.id.fileGrid)).performItemClick(null, 0, 0);
        assertEquals(pk, nextStarted(search).getIntExtra("scriptPrimaryKey", -1));
        assertEquals(TEXT, row(pk).getScriptText());
    }

    @Test
    public void settingsStoreWhatTheEditorReads() throws Exception {
        ScriptPreferencesActivity settings = Robolectric.buildActivity(ScriptPreferencesActivity.class).setup().get();
        ListView list = settings.getListView();
        // Walks the preference rows to find the autocompleteEnabled switch and taps it, since the
        // screen lists the preferences rather than giving them view ids.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
            if ("autocompleteEnabled".equals(p.getKey())) list.performItemClick(null, i, i);
        }
        // Read with a default of true, so false can only mean the tap stored false where the
        // editor reads it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autocompleteEnabled", true));
        Toolbar bar = settings.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // Matching on the simple class name also catches subclasses such as an AppCompat image
            // button; the toolbar's image button is the one that must finish the screen.
            if (child.getClass().getSimpleName().contains("ImageButton")) child.performClick();
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void webLinkOpensKnownScriptOrSaysNotFound() throws Exception {
        ScriptModel m = new ScriptModel();
        m.setId("s42");
        m.setTitle("Linked");
        m.setScriptText(TEXT);
        int pk = (int) insert(m);
        // The id parameter here is a full feed path ending in s42, and it still opens the row
        // whose id is "s42".
        Uri link = Uri.parse("https://www.scriptserver.example/a/ux?id=/feeds/default/private/full/s42");
        OpenFromWebActivity web = Robolectric.buildActivity(OpenFromWebActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals(pk, nextStarted(web).getIntExtra("scriptPrimaryKey", -1));
        assertTrue(web.isFinishing());

        // No row has id "s7", so the activity shows the "Script Not Found" alert instead of
        // opening anything.
        web = Robolectric.buildActivity(OpenFromWebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scriptserver.example/a/ux?id=s7"))).setup().get();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Script Not Found", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's queued handling run before the test checks that
        // the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webLinkWithoutAnIdSaysNotFound() {
        // A link with no id parameter at all ends in the same not-found alert.
        Robolectric.buildActivity(OpenFromWebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scriptserver.example/a/ux"))).setup();
        assertEquals("Script Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void webLinkToAListedScriptFetchesItsTextFirst() throws Exception {
        signIn();
        String id = StubServer.addScript(USER, "Quarry", "screenplay", TEXT);
        int pk = listed(id, "Quarry");
        // This path differs from "/a/ux", and the id is a bare server id; the row has no text, so
        // the text must be downloaded before the editor is started.
        OpenFromWebActivity web = Robolectric.buildActivity(OpenFromWebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scriptserver.example/x?id=" + id))).setup().get();
        assertEquals(pk, nextStarted(web).getIntExtra("scriptPrimaryKey", -1));
        assertEquals(TEXT, row(pk).getScriptText());
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyTheServicesWebLinksResolveToTheApp() {
        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scriptserver.example/x?id=s1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news/today"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // With the BROWSABLE category, exactly one activity answers the service's own host and
        // none answers another site, so the manifest claims only the service's links.
        assertEquals(1, app.getPackageManager().queryIntentActivities(own, 0).size());
        assertEquals(0, app.getPackageManager().queryIntentActivities(other, 0).size());
    }

    /** A caller of the public import call; with an account it receives the server's answer. */
    private class Caller extends ContextWrapper implements CXScriptUploadCreateInterface, CXScriptImportListener {
        ScriptModel imported, created;
        Caller() { super(app); }
        public void CXScriptUploadCreateSuccess(ScriptModel script) { created = script; }
        public void CXScriptUploadCreateFailed(ScriptModel script) { }
        public void CXScriptImportFailed(String errorMessage) { }
        public void CXScriptImportSuccess(ScriptModel sm) { imported = sm; }
    }

    @Test
    public void importTextMakesARowOrAServerScript() throws Exception {
        // The radio template with its title replaced: signed out, the import must make a local row
        // whose title comes from the text, whose type is "radio" and whose text is stored
        // unchanged.
        String text = template(R.raw.radio_tmpl).replace("Untitled", "Imported One");
        Caller caller = new Caller();
        CXScriptImportUtil.attemptScriptImportFromString(caller, text, caller);
        ScriptModel row = row(caller.imported.getPrimaryKey());
        assertEquals("Imported One", row.getTitle());
        assertEquals("radio", row.getScriptType());
        assertEquals(text, row.getScriptText());

        signIn();
        CXScriptImportUtil.attemptScriptImportFromString(caller, text.replace("Imported One", "Sent"), caller);
        await(() -> caller.created != null);
        assertEquals(StubServer.findScript(USER, "Sent"), caller.created.getId());
        assertEquals("radio", caller.created.getScriptType());
    }
}
