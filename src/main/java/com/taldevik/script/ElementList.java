/*
 * Collects the distinct, trimmed, upper-case texts of every paragraph span whose type string
 * matches a given ParagraphType. Entries keep the order in which getSpans returns the spans.
 */
package com.taldevik.script;

import android.text.Editable;

import java.util.ArrayList;

public class ElementList
{
    private ArrayList<String> mElements = new ArrayList<String>();

    public ElementList(Editable editable, ParagraphType pType)
    {
        for (ParagraphSpan pSpan : editable.getSpans(0, editable.length(), ParagraphSpan.class)) {
            // Types are matched by their type strings, not by object identity.
            if (pSpan.getParagraphType().getParagraphType().equals(pType.getParagraphType())) {
                // The buffer is sized from the raw span bounds before they are clamped below.
                char[] chars = new char[editable.getSpanEnd(pSpan) - editable.getSpanStart(pSpan)];
                int start = editable.getSpanStart(pSpan);

                // Start and end are clamped to the range 0 to length before the characters are
                // copied.
                if (start < 0) {
                    start = 0;
                }
                else if (start > editable.length()) {
                    start = editable.length();
                }

                int end = editable.getSpanEnd(pSpan);
                if (end < 0) {
                    end = 0;
                }
                else if (end > editable.length()) {
                    end = editable.length();
                }

                editable.getChars(start, end, chars, 0);
                addElement(String.valueOf(chars));
            }
        }
    }

    public void addElement(String element)
    {
        // Both the duplicate check and the stored value are normalized, so "int. " and "INT."
        // become one entry.
        if (!mElements.contains(element.trim().toUpperCase())) {
            mElements.add(element.trim().toUpperCase());
        }
    }

    public ArrayList<String> getElements()
    {
        // Returns the live list, so changes by a caller affect this object.
        return mElements;
    }
}
