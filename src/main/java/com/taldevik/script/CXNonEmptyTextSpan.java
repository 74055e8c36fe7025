package com.taldevik.script;

/**
 * Marks an inline span that means nothing without text: CXSpannableStringBuilder.cleanupSpansAt
 * drops it once it has become empty.
 */
public interface CXNonEmptyTextSpan
{
}
