/*
 * Background-colour span that carries a public attribute map and a serialized flag.
 */
package com.taldevik.script;

import android.text.style.BackgroundColorSpan;

import java.util.Map;

public class GenericSpan extends BackgroundColorSpan implements CXTextSpan, CXNonEmptyTextSpan
{
	private boolean mHasBeenSerialized;
	/**
	 * Public and not set by the constructor, so getAttributes returns null until a caller assigns
	 * it.
	 */
	public Map<String,String> attributes;

    public GenericSpan(int color)
    {
        super(color);
    }
    
    public Map<String, String> getAttributes()
    {
        return attributes;
    }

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
