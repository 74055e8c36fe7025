package com.taldevik.script;

/**
 * Breakdown tag (a span with class and ref). Serialized like a note, as a span element with its
 * attributes, so it reads back as a breakdown.
 */
public class BreakdownSpan extends CXNoteMediaSpan
{
    // no additional methods here
}
