/*
 * Tests PlistSerializer and PlistParser together. The tests cover a round trip through every
 * supported value type, parsing a document with a doctype and an array root, and the failures that
 * must come out as PlistFormatException. parse feeds a string to the parser as UTF-8 bytes;
 * serialize returns what the serializer wrote to memory.
 */
package com.taldevik.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parser and serializer use android.util.Xml, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PlistTest {

    private static Object parse(String xml) throws Exception {
        return PlistParser.parsePlist(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static byte[] serialize(Object root) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PlistSerializer serializer = new PlistSerializer();
        // left open, as ScriptDocument.saveMetadata does: the serializer must flush
        serializer.setOutput(new BufferedOutputStream(bytes), "UTF-8");
        serializer.serializePlist(root);
        // The bytes are complete only because serializePlist flushed the buffered stream before
        // returning.
        return bytes.toByteArray();
    }

    @Test
    public void roundTripKeepsValuesAndTypes() throws Exception {
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("paragraphType", "character");
        Map<String, Object> root = new HashMap<String, Object>();
        // Markup characters and non-ASCII letters check that escaping and UTF-8 encoding
        // round-trip.
        root.put("title", "A <b> & \"c\" ünïcode");
        // A StringBuilder is written as a string and reads back as a String, hence the adjustment
        // to expected.
        root.put("type", new StringBuilder("film"));
        root.put("modifiedSinceLastSync", Boolean.TRUE);
        root.put("flaggedForLocalDelete", Boolean.FALSE);
        root.put("topMargin", 2);
        // 5000000000 exceeds int range, so it must come back as Long, while topMargin's 2 comes
        // back as Integer.
        root.put("size", 5000000000L);
        root.put("ratio", 1.5);
        // The float is written as "0.25" and reads back as Double 0.25.
        root.put("scale", 0.25f);
        root.put("empty", "");
        // A null value should disappear from the parsed map, so expected removes parent.
        root.put("parent", null);
        // The list mixes a string, a nested dict and an empty array, which covers recursion and
        // empty containers.
        root.put("styles", new ArrayList<Object>(Arrays.asList("INT. ", nested, new ArrayList<Object>())));

        Object parsed = PlistParser.parsePlist(new ByteArrayInputStream(serialize(root)));

        // Starts from a copy of root and applies the three expected type and content changes.
        Map<String, Object> expected = new HashMap<String, Object>(root);
        expected.put("type", "film");
        expected.put("scale", 0.25);
        expected.remove("parent");
        assertEquals(expected, parsed);
        // Map and List equality ignore the concrete class, so the parser's HashMap and ArrayList
        // are checked separately.
        assertTrue(parsed instanceof HashMap);
        assertTrue(((Map<?, ?>) parsed).get("styles") instanceof ArrayList);
        assertTrue(((Map<?, ?>) parsed).get("topMargin") instanceof Integer);
    }

    @Test
    public void doctypeIsNotFetchedAndAnyRootIsAllowed() throws Exception {
        // nothing listens on port 9, so a fetch of the DTD would fail
        Object parsed = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://127.0.0.1:9/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<array>\n  <dict>\n    <key>scriptType</key>\n    <string>film</string>\n"
                + "    <key>autocomplete</key>\n    <true/>\n    <key>leftMargin</key>\n    <integer>25</integer>\n"
                + "  </dict>\n</array>\n</plist>\n");
        Map<String, Object> style = new HashMap<String, Object>();
        style.put("scriptType", "film");
        style.put("autocomplete", true);
        style.put("leftMargin", 25);
        // Arrays.asList equals the parsed ArrayList under List equality; true and 25 autobox to
        // Boolean and Integer.
        assertEquals(Arrays.asList(style), parsed);
    }

    @Test
    public void unsupportedOrBrokenValuesThrowPlistFormatException() throws Exception {
        List<Object> withDate = new ArrayList<Object>();
        // Date has no branch in writeValue, so it must be rejected.
        withDate.add(new Date());
        // The three documents reach the three failure routes: a non-numeric integer, input that
        // ends inside an open dict, and a value with no key.
        String[] broken = {
            "<plist><dict><key>a</key><integer>x</integer></dict></plist>",
            "<plist><dict><key>a</key><string>b</string>",
            "<plist><dict><string>no key</string></dict></plist>",
        };
        try {
            serialize(withDate);
            // fail raises an AssertionError, which the catch below does not swallow.
            fail("Date serialized");
        } catch (PlistFormatException expected) {
        }
        for (String xml : broken) {
            try {
                parse(xml);
                fail("parsed: " + xml);
            } catch (PlistFormatException expected) {
            }
        }
    }
}
