package com.taldevik.script;

import android.graphics.Typeface;

/**
 * Faces used by CXStyleSpan. ScriptEditor replaces them when it starts; until then (e.g. parsing
 * without an editor) they are the monospace faces.
 */
public class CXFont
{
    public static Typeface NORMAL = Typeface.MONOSPACE;
    public static Typeface BOLD = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    public static Typeface ITALIC = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
    public static Typeface BOLD_ITALIC = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
}
