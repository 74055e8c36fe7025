/*
 * Gives a TextView a display copy of spanned text in which characters covered by a paragraph span
 * of an uppercase type appear capitalised. getTransformation wraps the source in UppercaseText,
 * which keeps a reference instead of a copy. Length and every span query are forwarded to the
 * source, and only charAt and getChars change characters, so display offsets and stored offsets
 * stay identical. Text that is not Spanned passes through unchanged.
 */
package com.taldevik.script;

import android.graphics.Rect;
import android.text.GetChars;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows the text of paragraphs whose type is uppercase in capitals, leaving the stored text as
 * typed. The view is live: it reads the source on every call, so edits show at once.
 */
public class UppercaseTransformationMethod implements TransformationMethod
{
    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        // Only Spanned text can carry ParagraphSpans.
        if (source instanceof Spanned) {
            return new UppercaseText((Spanned) source);
        }
        return source;
    }

    /**
     * The transformation does not depend on focus, so there is nothing to do here.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect)
    {
    }

    /**
     * Same length and spans as the source; only the characters differ. Span queries go to the
     * source, so margins and styles stay in the layout.
     */
    private static class UppercaseText implements Spanned, GetChars
    {
        /**
         * Referenced, not copied, so later edits to the source show through.
         */
        private final Spanned mSource;

        UppercaseText(Spanned source)
        {
            mSource = source;
        }

        @Override
        public int length()
        {
            return mSource.length();
        }

        @Override
        public char charAt(int index)
        {
            char c = mSource.charAt(index);
            // getSpans may also return spans that only touch the one-character range at an edge,
            // so the bounds check keeps just the spans that cover index itself.
            for (ParagraphSpan span : mSource.getSpans(index, index + 1, ParagraphSpan.class)) {
                if (span.getParagraphType().getUppercase() && mSource.getSpanStart(span) <= index
                        && index < mSource.getSpanEnd(span)) {
                    // The char form of toUpperCase always returns one char, so the length never
                    // changes.
                    return Character.toUpperCase(c);
                }
            }
            return c;
        }

        @Override
        public void getChars(int start, int end, char[] dest, int destoff)
        {
            // Raw characters are copied first and then uppercased in place, span by span.
            TextUtils.getChars(mSource, start, end, dest, destoff);
            for (ParagraphSpan span : mSource.getSpans(start, end, ParagraphSpan.class)) {
                if (span.getParagraphType().getUppercase()) {
                    // The span is clipped to the requested range and shifted into dest. For
                    // example, with start 10, destoff 0, end 15 and a span over 12..20, characters
                    // 12 to 14 land at dest[2] to dest[4].
                    int from = Math.max(start, mSource.getSpanStart(span));
                    int to = Math.min(end, mSource.getSpanEnd(span));
                    for (int i = from; i < to; i++) {
                        dest[destoff + i - start] = Character.toUpperCase(dest[destoff + i - start]);
                    }
                }
            }
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Returns a plain String, so a sub-sequence carries no spans.
            char[] chars = new char[end - start];
            getChars(start, end, chars, 0);
            return new String(chars);
        }

        @Override
        public String toString()
        {
            return subSequence(0, length()).toString();
        }

        @Override
        public <T> T[] getSpans(int start, int end, Class<T> type)
        {
            // Span positions can be forwarded unchanged because this text and the source have the
            // same length.
            return mSource.getSpans(start, end, type);
        }

        @Override
        public int getSpanStart(Object tag)
        {
            return mSource.getSpanStart(tag);
        }

        @Override
        public int getSpanEnd(Object tag)
        {
            return mSource.getSpanEnd(tag);
        }

        @Override
        public int getSpanFlags(Object tag)
        {
            return mSource.getSpanFlags(tag);
        }

        @Override
        public int nextSpanTransition(int start, int limit, Class type)
        {
            return mSource.nextSpanTransition(start, limit, type);
        }
    }
}
