package com.taldevik.script;

import android.text.Spanned;
import android.text.SpannableStringBuilder;

/**
 * The Editable behind the editor and every parsed script: a SpannableStringBuilder that can find
 * the paragraph spans around a position and tidy them after two lines were joined.
 */
public class CXSpannableStringBuilder extends SpannableStringBuilder
{
    public CXSpannableStringBuilder()
    {
        super();
    }

    public CXSpannableStringBuilder(CharSequence text)
    {
        super(text);
    }

    public boolean hasCXSpans()
    {
        return getSpans(0, length(), CXSpan.class).length > 0;
    }

    /**
     * Returns the paragraph span that ends last at or before pos, i.e. the paragraph before the one
     * starting at pos, or null when there is none.
     */
    public Object getCXSpanBefore(int pos)
    {
        ParagraphSpan before = null;
        for (ParagraphSpan span : getSpans(0, length(), ParagraphSpan.class)) {
            int start = getSpanStart(span);
            int end = getSpanEnd(span);
            if (start < pos && end <= pos && (before == null || end > getSpanEnd(before))) {
                before = span;
            }
        }
        return before;
    }

    /**
     * Returns the first paragraph span starting after pos; when none follows, the paragraph span
     * at pos itself (the one starting last at or before pos), or null.
     */
    public Object getCXSpanAfter(int pos)
    {
        ParagraphSpan after = null;
        ParagraphSpan current = null;
        for (ParagraphSpan span : getSpans(0, length(), ParagraphSpan.class)) {
            int start = getSpanStart(span);
            if (start > pos) {
                if (after == null || start < getSpanStart(after)) {
                    after = span;
                }
            } else if (current == null || start > getSpanStart(current)) {
                current = span;
            }
        }
        return (after != null) ? after : current;
    }

    /**
     * Tidies the line starting at lineStart after a deletion. When a newline was deleted the line
     * holds the paragraph spans of both joined paragraphs (one of them may have shrunk to nothing):
     * the first non-empty one is kept and stretched over the whole line, the others are removed.
     * Inline spans that must not be empty are removed once they are.
     */
    public void cleanupSpansAt(int lineStart)
    {
        int lineEnd = lineStart;
        while (lineEnd < length() && charAt(lineEnd) != '\n') {
            lineEnd++;
        }
        // lineEnd is the newline's index (or the text length when there is none)

        ParagraphSpan[] spans = getSpans(lineStart, Math.min(lineEnd + 1, length()), ParagraphSpan.class);
        ParagraphSpan kept = null;
        for (ParagraphSpan span : spans) {
            if (kept == null || isBefore(span, kept)) {
                kept = span;
            }
        }
        if (kept != null) {
            for (ParagraphSpan span : spans) {
                if (span != kept) {
                    removeSpan(span);
                }
            }
            int flags = getSpanFlags(kept);
            // A SPAN_PARAGRAPH span must end after the newline; the others end at it, as the parser
            // sets them.
            int end = lineEnd;
            if ((flags & Spanned.SPAN_PARAGRAPH) == Spanned.SPAN_PARAGRAPH && lineEnd < length()) {
                end = lineEnd + 1;
            }
            setSpan(kept, lineStart, end, flags);
        }

        for (CXNonEmptyTextSpan span : getSpans(lineStart, lineEnd, CXNonEmptyTextSpan.class)) {
            if (getSpanStart(span) == getSpanEnd(span)) {
                removeSpan(span);
            }
        }
    }

    /**
     * A non-empty span goes before an empty one, then the one starting first.
     */
    private boolean isBefore(Object a, Object b)
    {
        boolean aEmpty = getSpanStart(a) == getSpanEnd(a);
        boolean bEmpty = getSpanStart(b) == getSpanEnd(b);
        if (aEmpty != bEmpty) {
            return !aEmpty;
        }
        return getSpanStart(a) < getSpanStart(b);
    }
}
