package com.taldevik.script;

import android.text.Editable;

import java.util.ArrayList;

public class ElementList
{
    private ArrayList<String> mElements = new ArrayList<String>();

    /**
     * Collects the distinct text of every paragraph of the given type, in span order. Span bounds
     * are clamped to 0..length before copying.
     */
    public ElementList(Editable editable, ParagraphType pType)
    {
        for (ParagraphSpan pSpans : editable.getSpans(0, editable.length(), ParagraphSpan.class)) {
            if (pSpans.getParagraphType().getParagraphType().equals(pType.getParagraphType())) {
                char[] span = new char[editable.getSpanEnd(pSpans) - editable.getSpanStart(pSpans)];
                int start = editable.getSpanStart(pSpans);

                if (start < 0) {
                    start = 0;
                }
                else if (start > editable.length()) {
                    start = editable.length();
                }

                int end = editable.getSpanEnd(pSpans);
                if (end < 0) {
                    end = 0;
                }
                else if (end > editable.length()) {
                    end = editable.length();
                }

                editable.getChars(start, end, span, 0);
                addElement(String.valueOf(span));
            }
        }
    }

    public void addElement(String element)
    {
        // Duplicates are detected after trimming and upper-casing, so " Bob" and "BOB" count as
        // one entry.
        if (!mElements.contains(element.trim().toUpperCase())) {
            mElements.add(element.trim().toUpperCase());
        }
    }

    public ArrayList<String> getElements()
    {
        return mElements;
    }
}
