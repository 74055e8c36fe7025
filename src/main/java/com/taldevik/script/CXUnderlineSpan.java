/*
 * Underline span that also carries a serialized flag through CXTextSpan and is marked as a
 * CXNonEmptyTextSpan.
 */
package com.taldevik.script;

import android.text.style.UnderlineSpan;

public class CXUnderlineSpan extends UnderlineSpan implements CXTextSpan, CXNonEmptyTextSpan
{
    /**
     * Starts false and changes only through setHasBeenSerialized.
     */
    private boolean mHasBeenSerialized;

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
