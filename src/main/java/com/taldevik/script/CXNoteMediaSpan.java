package com.taldevik.script;

import java.util.Map;

/**
 * Inline note or media span. It draws nothing; the serializer writes it back as a span element
 * carrying every entry of attributes, which stays null until assigned.
 */
public class CXNoteMediaSpan implements CXTextSpan
{
    private boolean mHasBeenSerialized;
    public Map<String, String> attributes;

    @Override
    public boolean hasBeenSerialized()
    {
        return mHasBeenSerialized;
    }

    @Override
    public void setHasBeenSerialized(boolean hasBeenSerialized)
    {
        mHasBeenSerialized = hasBeenSerialized;
    }
}
