/*
 * Picks the span class that renders a paragraph from its ParagraphType flags. The flags are
 * checked in a fixed order, so only one style wins: grey background first, then right alignment,
 * then the italic and underline combinations, and finally a plain margin span.
 */
package com.taldevik.script;

import com.taldevik.script.activity.ScriptEditor;

public class ParagraphSpanFactory {
    public static ParagraphSpan getParagraphSpan(ParagraphType paragraphType,  Integer screenWidth)
    {
        //note: grey background takes precedent over right align:
        if (paragraphType.getGreyBackground())
        {
            return new GreyBackgroundSpan(paragraphType, screenWidth);
        } else if (paragraphType.getRightAlign()) {
            return new RightAlignmentSpan(paragraphType);
        } else if (paragraphType.getItalic() && paragraphType.getUnderline())
        {
            // Italic and underline together pass both flags OR-ed into one StyledMarginSpan, so
            // this combined test has to come before the single-flag tests below.
            return new StyledMarginSpan(paragraphType, ScriptEditor.screenWidth, StyledMarginSpan.ITALIC | StyledMarginSpan.UNDERLINE);
        } else if (paragraphType.getItalic())
        {
            return new StyledMarginSpan(paragraphType, ScriptEditor.screenWidth, StyledMarginSpan.ITALIC);
        } else if (paragraphType.getUnderline())
        {
            return new StyledMarginSpan(paragraphType, ScriptEditor.screenWidth, StyledMarginSpan.UNDERLINE);
        } else
        {
            return new MarginSpan(paragraphType, ScriptEditor.screenWidth);
        }
    }
}
