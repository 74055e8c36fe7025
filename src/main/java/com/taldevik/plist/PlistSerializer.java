/*
 * Writes a Java object graph as an XML property list. setOutput must come first: it creates the
 * pull serializer and keeps the encoding, which serializePlist repeats in the XML declaration.
 * serializePlist writes the prolog, doctype and plist wrapper, then the recursive writeValue emits
 * the root, and writeElement produces each text-only element. Calling setOutput again starts over
 * with a new underlying serializer.
 */
package com.taldevik.plist;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes an XML property list: Map → dict (null values left out), List → array,
 * CharSequence → string, Boolean → true/false, Integer/Long → integer, Double/Float → real.
 * Any other type is a PlistFormatException. The stream is flushed, not closed.
 */
public class PlistSerializer {

    /**
     * Null until setOutput runs; serializePlist relies on it being set.
     */
    private XmlSerializer mSerializer;
    /**
     * Repeated in startDocument so the declaration names the encoding the bytes are actually
     * written in.
     */
    private String mEncoding;

    public void setOutput(OutputStream out, String encoding) throws IOException {
        mSerializer = Xml.newSerializer();
        mSerializer.setOutput(out, encoding);
        mEncoding = encoding;
    }

    public void serializePlist(Object root) throws IOException, PlistFormatException {
        // A null standalone value leaves the standalone attribute out of the declaration.
        mSerializer.startDocument(mEncoding, null);
        // docdecl writes its text right after "<!DOCTYPE", hence the leading space.
        mSerializer.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
        mSerializer.startTag(null, "plist");
        mSerializer.attribute(null, "version", "1.0");
        writeValue(root);
        mSerializer.endTag(null, "plist");
        mSerializer.endDocument();
        // Flushing makes buffered bytes reach the underlying stream without closing it, which is
        // what callers that wrap a BufferedOutputStream rely on.
        mSerializer.flush();
    }

    private void writeValue(Object value) throws IOException, PlistFormatException {
        if (value instanceof Map) {
            mSerializer.startTag(null, "dict");
            // Entries follow the map's iteration order, which HashMap does not fix. Keys are
            // written with toString, so a non-String key is written as its text.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A null value drops both key and value, so the read-back map has no such key.
                if (entry.getValue() != null) {
                    writeElement("key", entry.getKey().toString());
                    writeValue(entry.getValue());
                }
            }
            mSerializer.endTag(null, "dict");
        } else if (value instanceof List) {
            mSerializer.startTag(null, "array");
            for (Object item : (List<?>) value) {
                // Null items are not skipped here; the next branch writes them as empty strings,
                // which read back as "".
                writeValue(item);
            }
            mSerializer.endTag(null, "array");
        } else if (value == null || value instanceof CharSequence) {
            writeElement("string", value == null ? "" : value.toString());
        } else if (value instanceof Boolean) {
            // Written without text, as the parser expects for true and false.
            String name = ((Boolean) value) ? "true" : "false";
            mSerializer.startTag(null, name);
            mSerializer.endTag(null, name);
        } else if (value instanceof Integer || value instanceof Long) {
            // toString gives plain decimal digits that Long.parseLong reads back; values in int
            // range return as Integer, larger ones as Long.
            writeElement("integer", value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            // Float uses its own toString, so 0.25f is written as "0.25" and reads back as Double
            // 0.25.
            writeElement("real", value.toString());
        } else {
            throw new PlistFormatException("Unsupported plist type: " + value.getClass().getName());
        }
    }

    private void writeElement(String name, String text) throws IOException {
        mSerializer.startTag(null, name);
        // text escapes markup characters such as < and &, so they round-trip as literal text.
        mSerializer.text(text);
        mSerializer.endTag(null, name);
    }
}
