/*
 * Exercises the script import and export path. Raw XHTML is parsed into a Script whose contents
 * are a Spannable carrying paragraph, style, note, breakdown and comic numbering spans. That text
 * is written back with ScriptSerializer and parsed again to check that it survives. Input comes
 * from the bundled templates or from HEAD, whose stylesheet link sets the script type, and setUp
 * loads a fresh ScriptStyles before each test for every parse to share. Other tests check that the
 * output is well-formed XML, that uppercase display keeps lengths and spans, and how
 * CXSpannableStringBuilder merges paragraph spans once a newline is deleted.
 */
package com.taldevik.scripthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.taldevik.plist.PlistParser;
import com.taldevik.script.BreakdownSpan;
import com.taldevik.script.CXNoteMediaSpan;
import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.CXStyleSpan;
import com.taldevik.script.CXUnderlineSpan;
import com.taldevik.script.ComicPanelSpan;
import com.taldevik.script.MarginSpan;
import com.taldevik.script.ParagraphSpan;
import com.taldevik.script.R;
import com.taldevik.script.ScriptStyles;
import com.taldevik.script.UppercaseTransformationMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Raw templates and styles through ScriptParser and ScriptSerializer, and the editor's join. */
@RunWith(RobolectricTestRunner.class)
public class ScriptParseRoundTripTest {

    /**
     * Format template for a minimal document: %1$s is the script type, used as both the directory
     * and the file name of the stylesheet path, and %2$s is the body markup.
     */
    private static final String HEAD = "<html><head><title>T</title><link rel=\"stylesheet\" type=\"text/css\" "
            + "href=\"chrome://taldevik/content/style/%1$s/%1$s.css\"/></head><body>%2$s</body></html>";

    private Context context;
    private ScriptStyles styles;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The raw plist parses to a list of style entries, which is cast to the List<Object> that
        // ScriptStyles takes.
        styles = new ScriptStyles((List<Object>) PlistParser.parsePlist(
                context.getResources().openRawResource(R.raw.script_styles)));
    }

    /**
     * A new ScriptParser is made on each call, so the first parse and the re-parse of serialized
     * output share no parser object.
     */
    private Script parse(String html) throws Exception {
        // the type comes from the style link, as for an import
        return new ScriptParser(context, styles, null).parseString(html);
    }

    /**
     * The text is passed separately from the script, so a test can serialize a Spannable it has
     * edited after parsing.
     */
    private static String serialize(Script script, Spanned text) throws Exception {
        StringWriter out = new StringWriter();
        ScriptSerializer.serializeToWriter(script, text, out);
        return out.toString();
    }

    @Test
    public void everyTemplateParsesAndSurvivesARoundTrip() throws Exception {
        // The templates and types arrays are parallel: the template at index i must be detected as
        // the type at index i.
        int[] templates = { R.raw.film_tmpl, R.raw.theatre_tmpl, R.raw.av_tmpl, R.raw.radio_tmpl, R.raw.comic_tmpl };
        String[] types = { "film", "theatre", "av", "radio", "comic" };
        for (int i = 0; i < templates.length; i++) {
            // read as ScriptNavigation.startEditingNewScript does: lines joined without newlines
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(templates[i])));
            StringBuilder html = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) html.append(line);

            Script script = parse(html.toString());
            assertEquals(types[i], script.getScriptStyle().getScriptType());
            Spannable text = script.getContents();
            ParagraphSpan[] spans = text.getSpans(0, text.length(), ParagraphSpan.class);
            // Each template holds one paragraph, so it has exactly one ParagraphSpan; the type
            // name serves as the assertion message.
            assertEquals(types[i], 1, spans.length);
            assertEquals(types[i].equals("comic") ? "page" : "sceneheading",
                    spans[0].getParagraphType().getParagraphType());
            // A comic page paragraph reads "Page 1" plus two spaces, while an empty scene heading
            // is a single space; each paragraph ends with a newline.
            assertEquals(types[i].equals("comic") ? "Page 1  \n" : " \n", text.toString());

            String xhtml = serialize(script, text);
            // The output must link the same stylesheet path, which is what lets the re-parse
            // detect the same type.
            assertTrue(xhtml, xhtml.contains("chrome://taldevik/content/style/" + types[i] + "/" + types[i] + ".css"));
            assertTrue(xhtml, xhtml.contains("<head>") && xhtml.contains("class=\"sceneheading\""));
            // Only the plain text is compared after the round trip, not the spans.
            assertEquals(text.toString(), parse(xhtml).getContents().toString());
        }
    }

    @Test
    public void inlineSpansNotesBreakdownsAndComicLabelsRoundTrip() throws Exception {
        // A comic body in which, judging by the expected text, the sceneheading paragraph becomes
        // a page and each shot becomes a panel. It mixes bold, italic and underline with a note
        // span carrying a text attribute and a breakdown span carrying a ref.
        String body = "<p class=\"sceneheading\" id=\"pg1\"></p>"
                + "<p class=\"shot\" id=\"pn1\">Rain <b>falls</b> on <span class=\"note\" text=\"wet\">the city</span></p>"
                + "<p class=\"caption\">Later <i>that</i> <u>night</u></p>"
                + "<p class=\"shot\"><span class=\"prop\" ref=\"r1\">Umbrella</span></p>";
        Script script = parse(String.format(HEAD, "comic", body));
        Spannable text = script.getContents();
        String s = text.toString();
        // Labels (Page 1, Panel 1, Caption, Panel 2) are prefixed to the paragraphs, each
        // paragraph ends in " \n", and the extra "\n" between paragraphs is an empty line of its
        // own.
        assertEquals("Page 1  \n\nPanel 1 Rain falls on the city \n\nCaption Later that night \n\nPanel 2 Umbrella \n", s);

        CXStyleSpan bold = text.getSpans(0, s.length(), CXStyleSpan.class)[0];
        assertEquals("falls", s.substring(text.getSpanStart(bold), text.getSpanEnd(bold)));
        CXNoteMediaSpan note = text.getSpans(0, s.length(), CXNoteMediaSpan.class)[0];
        assertEquals("the city", s.substring(text.getSpanStart(note), text.getSpanEnd(note)));
        BreakdownSpan breakdown = text.getSpans(0, s.length(), BreakdownSpan.class)[0];
        assertEquals("Umbrella", s.substring(text.getSpanStart(breakdown), text.getSpanEnd(breakdown)));
        // The panel span at index 1 is numbered 2: the caption between the two shots takes no
        // panel number.
        assertEquals(2, text.getSpans(0, s.length(), ComicPanelSpan.class)[1].getNumbering());

        String xhtml = serialize(script, text);
        assertTrue(xhtml, xhtml.contains(">Rain <b>falls</b> on <span "));
        assertTrue(xhtml, xhtml.contains("text=\"wet\"") && xhtml.contains(">the city</span></p>"));
        assertTrue(xhtml, xhtml.contains(">Later <i>that</i> <u>night</u></p>"));
        assertTrue(xhtml, xhtml.contains("ref=\"r1\"") && xhtml.contains(">Umbrella</span></p>"));
        // The page and panel labels appear only in the parsed text; none of that label text is
        // written to the XHTML.
        assertFalse(xhtml, xhtml.contains("Panel") || xhtml.contains("Page"));

        Spannable again = parse(xhtml).getContents();
        assertEquals(s, again.toString());
        // The breakdown span comes back from the re-parse as exactly one span.
        assertEquals(1, again.getSpans(0, s.length(), BreakdownSpan.class).length);
    }

    @Test
    public void serializedScriptIsWellFormedXml() throws Exception {
        // A character paragraph with an empty dual attribute, followed by a p that has no class.
        Script script = parse(String.format(HEAD, "film", "<p class=\"character\" dual=\"\">bob</p><p>plain</p>"));
        String xhtml = serialize(script, script.getContents());
        assertTrue(xhtml, xhtml.contains("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
                + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off loading of the external DTD named in the DOCTYPE, so the parse fetches nothing
        // and checks only well-formedness.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NodeList ps = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xhtml))).getElementsByTagName("p");
        assertEquals("character", ((Element) ps.item(0)).getAttribute("class"));
        // A p without a class is written with class "text".
        assertEquals("text", ((Element) ps.item(1)).getAttribute("class"));

        ElementNode link = new ElementNode("link", Collections.singletonMap("rel", "stylesheet"));
        // getOpenTag leaves the tag open, while getEmptyTag closes it itself with a space before
        // the slash.
        assertEquals("<link rel=\"stylesheet\">", link.getOpenTag());
        assertEquals("<link rel=\"stylesheet\" />", link.getEmptyTag());
    }

    @Test
    public void overlappingStylesTypedBetweenBothKeepTheirText() throws Exception {
        Script script = parse(String.format(HEAD, "film", "<p class=\"action\"><b>ab</b><i>cd</i></p>"));
        Spannable text = script.getContents();
        ((CXSpannableStringBuilder) text).insert(2, "x"); // the bold and the italic both take it
        String xhtml = serialize(script, text);
        // Although both spans take the typed x, the output puts it in the bold run alone, so
        // neither run repeats or drops any text.
        assertTrue(xhtml, xhtml.contains("><b>abx</b><i>cd</i></p>"));
    }

    @Test
    public void uppercaseTypesAreShownInCapitals() throws Exception {
        Spannable text = parse(String.format(HEAD, "film",
                "<p class=\"sceneheading\">int. house</p><p class=\"dialog\">hello</p>")).getContents();
        CharSequence shown = new UppercaseTransformationMethod().getTransformation(text, null);
        // The scene heading is capitalized and the dialog is not; equal lengths mean offsets in
        // the shown text map one to one onto the edited text.
        assertEquals("INT. HOUSE \n\nhello \n", shown.toString());
        assertEquals(text.length(), shown.length());
        // The transformed text still carries both paragraph spans.
        assertEquals(2, ((Spanned) shown).getSpans(0, shown.length(), ParagraphSpan.class).length);
    }

    @Test
    public void joiningTwoLinesLeavesOneParagraphSpan() throws Exception {
        // parsed spans: "ab " and "cd " (dialog has no top margin, so no blank line between)
        CXSpannableStringBuilder text = (CXSpannableStringBuilder) parse(String.format(HEAD, "film",
                "<p class=\"character\">ab</p><p class=\"dialog\">cd</p><p class=\"dialog\">ef</p>")).getContents();
        // The count before the edit, kept for comparison after the join.
        ParagraphSpan[] spans = text.getSpans(0, text.length(), ParagraphSpan.class);
        // In "ab \ncd \nef \n", the span before offset 4 is the character one; the span after 4
        // starts at 8 (the "ef" line), and getCXSpanAfter(8) returns that same span.
        ParagraphSpan first = (ParagraphSpan) text.getCXSpanBefore(4);
        assertEquals("character", first.getParagraphType().getParagraphType());
        ParagraphSpan last = (ParagraphSpan) text.getCXSpanAfter(4);
        assertEquals(8, text.getSpanStart(last));
        assertSame(last, text.getCXSpanAfter(8));

        text.delete(3, 4); // backspace over the newline: "ab cd \nef \n"
        // After cleanupSpansAt(0), the joined line "ab cd \n" keeps only the character span, which
        // now ends at 6, so the total count drops by one.
        text.cleanupSpansAt(0);
        ParagraphSpan[] line = text.getSpans(0, 7, ParagraphSpan.class);
        assertEquals(1, line.length);
        assertSame(first, line[0]);
        assertEquals(6, text.getSpanEnd(first));
        assertEquals(spans.length - 1, text.getSpans(0, text.length(), ParagraphSpan.class).length);

        // editor spans (SPAN_PARAGRAPH): Android moves the second one to the line end, empty
        CXSpannableStringBuilder edited = new CXSpannableStringBuilder("ab \ncd \n");
        MarginSpan a = new MarginSpan(first.getParagraphType(), 0);
        MarginSpan b = new MarginSpan(first.getParagraphType(), 0);
        // a covers "ab \n" (0 to 4) and b covers "cd \n" (4 to 8); the underline covers only "c".
        edited.setSpan(a, 0, 4, Spanned.SPAN_PARAGRAPH);
        edited.setSpan(b, 4, 8, Spanned.SPAN_PARAGRAPH);
        CXUnderlineSpan underline = new CXUnderlineSpan();
        edited.setSpan(underline, 4, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The delete leaves "ab d \n". After cleanup, a spans the whole text, and both b and the
        // underline whose only character went are detached, each with a start of -1.
        edited.delete(3, 5); // newline and the underlined "c"
        edited.cleanupSpansAt(0);
        assertEquals(1, edited.getSpans(0, edited.length(), ParagraphSpan.class).length);
        assertEquals(edited.length(), edited.getSpanEnd(a));
        assertEquals(-1, edited.getSpanStart(b));
        assertEquals(-1, edited.getSpanStart(underline));
    }
}
