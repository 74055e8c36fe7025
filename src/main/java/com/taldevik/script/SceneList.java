/*
 * Builds a list of scene headings from the paragraph spans of a styled script, pairing each
 * heading's start offset with its text in upper case; more scenes can be appended later.
 */
package com.taldevik.script;

import java.util.ArrayList;

public class SceneList {

    private ArrayList<IntStringPair> mScenes = new ArrayList<IntStringPair>();
    
    public SceneList(CXSpannableStringBuilder ssb, String sourceType)
    {
        for (ParagraphSpan span: ssb.getSpans(0, ssb.length(), ParagraphSpan.class))
        {
            if (span.getParagraphType().getParagraphType().equals(sourceType))
            {
                // The buffer is sized to the span's own length, so getChars copies exactly that
                // paragraph's characters.
                char[] charbuf = new char[ssb.getSpanEnd(span)-ssb.getSpanStart(span)];
                ssb.getChars(ssb.getSpanStart(span), ssb.getSpanEnd(span), charbuf, 0);
                mScenes.add(new IntStringPair(ssb.getSpanStart(span), String.valueOf(charbuf).toUpperCase()));
            }
        }
    }
    
    public void addScene(int position, String scene)
    {
        mScenes.add(new IntStringPair(position, scene));
    }
    
    public ArrayList<IntStringPair> getScenes()
    {
        return mScenes;
    }
}
