package com.taldevik.script;

/**
 * Span that tracks whether it has already been serialized.
 */
public interface CXTextSpan
{
    public boolean hasBeenSerialized();

    public void setHasBeenSerialized(boolean hasBeenSerialized);
}
