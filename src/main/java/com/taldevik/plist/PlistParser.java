/*
 * Turns an XML property list stream into nested Java collections and boxed values. parsePlist
 * moves the pull parser to the first start tag, steps past an optional plist wrapper, and hands
 * the root element to the recursive readValue. Each readValue call consumes exactly one element
 * and returns with the parser on that element's end tag. Pull-parser errors and malformed numbers
 * both surface as PlistFormatException, so callers handle one checked failure besides IOException.
 */
package com.taldevik.plist;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list: dict → HashMap, array → ArrayList, integer → Integer (Long when it
 * doesn't fit), real → Double, true/false → Boolean, string → String. The DTD is never fetched.
 */
public class PlistParser {

    public static Object parsePlist(InputStream in) throws IOException, PlistFormatException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the byte order
            // mark.
            parser.setInput(in, null);
            // nextTag skips whitespace and lands on the root start tag; any other text before it
            // throws.
            parser.nextTag();
            // The wrapper is optional: when the root is not plist, the root itself is read as the
            // value. Reading stops once that value is done, and anything after it is not read.
            if ("plist".equals(parser.getName())) {
                parser.nextTag();
            }
            return readValue(parser);
        } catch (XmlPullParserException e) {
            throw new PlistFormatException(e.getMessage());
        } catch (NumberFormatException e) {
            // Raised by Long.parseLong or Double.valueOf, for example for <integer>x</integer>.
            throw new PlistFormatException("Bad number: " + e.getMessage());
        }
    }

    /**
     * Starts on the value's start tag and ends on its end tag.
     */
    private static Object readValue(XmlPullParser parser)
            throws IOException, XmlPullParserException, PlistFormatException {
        // Callers must leave the parser on a start tag; anything else fails here as
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, null);
        String name = parser.getName();
        if ("dict".equals(name)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Each pass reaches either the next key's start tag or the dict's end tag, which ends
            // the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // A value without a preceding key, such as <string> directly inside a dict, fails
                // here.
                parser.require(XmlPullParser.START_TAG, null, "key");
                // nextText leaves the parser on </key>, and the following nextTag moves it to the
                // value's start tag. A repeated key replaces the earlier value.
                String key = parser.nextText();
                parser.nextTag();
                map.put(key, readValue(parser));
            }
            return map;
        } else if ("array".equals(name)) {
            ArrayList<Object> list = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        } else if ("string".equals(name)) {
            // nextText leaves the parser on </string>; an empty element gives "".
            return parser.nextText();
        } else if ("integer".equals(name)) {
            long value = Long.parseLong(parser.nextText().trim());
            // The Object casts are needed: without them the conditional would promote both sides
            // to long and box an Integer result as Long. For example, 25 comes back as Integer,
            // and 5000000000 fails the (int) round trip and comes back as Long.
            return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
        } else if ("real".equals(name)) {
            return Double.valueOf(parser.nextText().trim());
        } else if ("true".equals(name) || "false".equals(name)) {
            // true and false carry no text; nextTag moves to their end tag and throws if they hold
            // any text.
            parser.nextTag();
            return Boolean.valueOf("true".equals(name));
        }
        // Reached by every other element, for example date or data.
        throw new PlistFormatException("Unsupported element <" + name + "> at line " + parser.getLineNumber());
    }
}
