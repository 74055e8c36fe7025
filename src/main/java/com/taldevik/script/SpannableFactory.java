package com.taldevik.script;

import android.text.Spannable;

public class SpannableFactory extends Spannable.Factory
{
    /**
     * Shared singleton, created when the class loads.
     */
    private static Spannable.Factory sInstance = new SpannableFactory();

    /**
     * Returns the singleton instance of the Spannable.Factory
     *
     * @return the singleton instance of a Factory
     */
    public static Spannable.Factory getInstance()
    {
        return sInstance;
    }

    /**
     * Returns a CXSpannableStringBuilder
     *
     * @return if already an instance of CXSpannableStringBuilder, return
     *         <code>source</code>, otherwise return a new CXSpannableStringBuilder
     */
    @Override
    public CXSpannableStringBuilder newSpannable( CharSequence source )
    {
        // Returns the same object without copying, so edits made through the result also change
        // source.
        if ( source instanceof CXSpannableStringBuilder )
            return (CXSpannableStringBuilder) source;
        return new CXSpannableStringBuilder( source );
    }
}
