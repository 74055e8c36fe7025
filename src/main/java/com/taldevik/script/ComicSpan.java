/*
 * Character span that leaves the draw state unchanged, so it only marks text.
 */
package com.taldevik.script;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ComicSpan extends CharacterStyle
{
    @Override
    public void updateDrawState(TextPaint ds)
    {
        // no implementation here
    }
}
