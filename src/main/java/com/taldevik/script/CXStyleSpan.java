/*
 * Span that draws and measures text with one of four CXFont typefaces, chosen from the Typeface
 * style bits passed in. It also records whether it has been serialized, plus flags about enclosing
 * bold or italic styling that callers set.
 */
package com.taldevik.script;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CXStyleSpan extends TypefaceSpan implements CXTextSpan, CXNonEmptyTextSpan
{
    private final int mTypefaceStyle;
    private boolean mHasBeenSerialized;
    private final Typeface mTypeface;

    // style info
    private boolean mIsInsideBold = false;
    private boolean mIsInsideItalic = false;
    private boolean mIsInsideBoldItalic = false;
    private boolean mIsBold = false;
    private boolean mIsItalic = false;

    public CXStyleSpan(int style)
    {
        // The monospace family given to the base class is not what is drawn, since both update
        // methods replace the paint's typeface.
        super("monospace");
        mTypefaceStyle = style;

        // Both bits are tested before either alone, so style 3 (BOLD | ITALIC) gets the combined
        // face; testing BOLD first would pick plain bold.
        if ((style & Typeface.BOLD) == Typeface.BOLD && (style & Typeface.ITALIC) == Typeface.ITALIC) {
            mTypeface = CXFont.BOLD_ITALIC;
            mIsBold = true;
            mIsItalic = true;
        }
        else if ((style & Typeface.BOLD) == Typeface.BOLD) {
            mTypeface = CXFont.BOLD;
            mIsBold = true;
        }
        else if ((style & Typeface.ITALIC) == Typeface.ITALIC) {
            mTypeface = CXFont.ITALIC;
            mIsItalic = true;
        }
        else {
            // Style 0, or bits other than bold and italic, falls through to the normal face with
            // both flags false.
            mTypeface = CXFont.NORMAL;
        }
    }
    
    @Override
    public void updateDrawState(TextPaint ds)
    {
        // The same typeface is set for drawing and, below, for measuring, so measured widths match
        // what is rendered.
        applyCustomTypeFace(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyCustomTypeFace(paint, mTypeface);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf)
    {
        paint.setTypeface(tf);
    }

    /**
     * Returns the raw style bits as given, not the typeface chosen from them.
     */
    public int getTypefaceStyle()
    {
        return mTypefaceStyle;
    }

    /**
     * Returns true if the style is italic.
     * 
     * @return true if this CXStyleSpan specifies an italic definition
     */
    public boolean isItalic()
    {
        return mIsItalic;
    }

    /**
     * Returns true if the style is bold.
     * 
     * @return true if this CXStyleSpan specifies a bold definition
     */
    public boolean isBold()
    {
        return mIsBold;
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

    // style info
    
    public void setIsInsideBold(boolean isInsideBold)
    {
        mIsInsideBold = isInsideBold;
    }

    public void setIsInsideItalic(boolean isInsideItalic)
    {
        mIsInsideItalic = isInsideItalic;
    }

    public void setIsInsideBoldItalic(boolean isInsideBoldItalic)
    {
        mIsInsideBoldItalic = isInsideBoldItalic;
    }

    /**
     * Of the three enclosing-style flags, only this one has a getter.
     */
    public boolean isInsideBold()
    {
        return mIsInsideBold;
    }
}
