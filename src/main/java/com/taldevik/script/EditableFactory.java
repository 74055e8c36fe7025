/*
 * Editable factory that keeps CXSpannableStringBuilder text as it is and wraps any other text in a
 * new one, so every result is that builder type.
 */
package com.taldevik.script;

import android.text.Editable;

//for CXSpannableStringBuilder in layout
public class EditableFactory extends Editable.Factory
{
    private static Editable.Factory sInstance = new EditableFactory();
 
    public static Editable.Factory getInstance()
    {
        return sInstance;
    }
 
    @Override
    public CXSpannableStringBuilder newEditable(CharSequence source)
    {
        if (source instanceof CXSpannableStringBuilder) {
            // Returns the same instance, not a copy, so edits reach the caller's builder.
            return (CXSpannableStringBuilder)source;
        }
 
        return new CXSpannableStringBuilder(source);
    }
}
