/*
 * Paragraph span that carries a ParagraphType, an id, attributes and scene and dual fields,
 * indents the paragraph by the type's left margin scaled to screen width, and applies bold,
 * italic, underline and horizontal text scaling. The constructor turns a style bitmask into a
 * Typeface style and computes mRatio; updateMeasureState and updateDrawState apply them during
 * layout and drawing. scaleFactor is static and shared by all instances, and is rewritten by every
 * constructor and by every getLeadingMargin call that sees a positive screen width.
 */
package com.taldevik.script;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;

import com.taldevik.script.activity.ScriptEditor;

import java.util.Map;

public class StyledMarginSpan extends MetricAffectingSpan implements ParagraphSpan, LeadingMarginSpan
{

    /**
     * Shared across all spans, so the most recent writer decides the value every span uses next.
     */
    public static float        scaleFactor = 1.0f;
    /**
     * Each flag spans four bits (0xf, 0xf0, 0xf00) and the constructor requires all four to be
     * set, so a style of 0x1 counts as neither bold, italic nor underlined.
     */
    public static int          BOLD        = 0xf;
    public static int          ITALIC      = 0xf << 4;
    public static int          UNDERLINE   = 0xf << 8;
    private final int          mStyle;
    private boolean            mIsUnderlined = false;
    private ParagraphType      mParagraphType;
    private Map<String,String> mAttributes;
    private String             mId;
    private float              mRatio;
    private String             scenestr;
    private String             scenenumber;
    private String             dual;

    public StyledMarginSpan( ParagraphType paragraphType, int width, int style )
    {
        mParagraphType = paragraphType;
        mRatio = 1.0f;

        // Width 800 gives 8.0; any width under 100 gives the floor of 1.0.
        scaleFactor = Math.max( width / 100.0f, 1.0f );

        // Calculate the appropriate ratio. If the pageWidth
        // was not specified, let the page expand to the width of
        // the containing view minus the margins
        clamp:
        {
            float newWidth;
            float pageWidth = width;

            // Example: width 800 and left margin 10 give minimumMargin 80, newWidth 640 and mRatio
            // (800 - 80) / 640 = 1.125.
            float minimumMargin = scaleFactor*paragraphType.getLeftMargin();
            // The ratio will compress the width of the page space and not
            // the margins.
            newWidth = pageWidth - (2 * minimumMargin);
            if ( newWidth <= 0.0f )
                // There isn't enough page space to compress the marginal
                // padding
                break clamp;

            // No width was set, therefore expand the contents to fit the
            // container with the least space used by margins.
            if ( pageWidth <= 0 )
                break clamp;

            mRatio = (pageWidth-minimumMargin) / newWidth;
        }

        // Combines the two flags into one Typeface constant; both set gives BOLD_ITALIC.
        if ( ( style & BOLD ) == BOLD && ( style & ITALIC ) == ITALIC )
            mStyle = Typeface.BOLD_ITALIC;
        else if ( ( style & BOLD ) == BOLD )
            mStyle = Typeface.BOLD;
        else if ( ( style & ITALIC ) == ITALIC )
            mStyle = Typeface.ITALIC;
        else
            mStyle = Typeface.NORMAL;

        if ( ( style & UNDERLINE ) == UNDERLINE )
            mIsUnderlined = true;
        else
            mIsUnderlined = false;
    }

    @Override
    public Map<String,String> getAttributes()
    {
        return mAttributes;
    }

    @Override
    public void updateMeasureState( TextPaint ds )
    {
        // Only measurement stretches the text horizontally by mRatio; the draw pass does not set
        // the scale.
        ds.setTextScaleX( mRatio );
        apply( ds, mStyle );
    }

    @Override
    public void updateDrawState( TextPaint ds )
    {
        apply( ds, mStyle );
        // Underline is set only when drawing, since it does not change text metrics.
        ds.setUnderlineText( mIsUnderlined );
    }

    @Override
    public ParagraphType getParagraphType()
    {
        return mParagraphType;
    }

    @Override
    public void setParagraphType( ParagraphType type )
    {
        mParagraphType = type;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public void setId( String id )
    {
        mId = id;
    }

    @Override
    public void setAttributes( Map<String,String> attributes )
    {
        mAttributes = attributes;
    }

    @Override
    public int getLeadingMargin( boolean first )
    {
        // A positive screen width overrides whatever scaleFactor the last constructor set;
        // otherwise that value stays. Example: screen width 1080 gives 10.8, rounded to 11, so a
        // left margin of 5 indents 55 pixels, the same for first and later lines.
        if ( ScriptEditor.mScreenWidth > 0 )
        {
            // Set the scale factor to adjust for screen size
            scaleFactor = Math.max( ScriptEditor.mScreenWidth / 100.0f, 1.0f );
        }
        return mParagraphType.getLeftMargin() * Math.round( scaleFactor );
    }

    /**
     * Draws nothing; the span only reserves the margin space.
     */
    @Override
    public void drawLeadingMargin( Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text,
            int start, int end, boolean first, Layout layout )
    {

    }

    public void setScenestr( String scenestr )
    {
        this.scenestr = scenestr;
    }

    public String getScenestr()
    {
        return scenestr;
    }

    public void setScenenumber( String scenenumber )
    {
        this.scenenumber = scenenumber;
    }

    public String getScenenumber()
    {
        return scenenumber;
    }

    public void setDual( String dual )
    {
        this.dual = dual;
    }

    public String getDual()
    {
        return dual;
    }

    public int getSpanTypeId()
    {
        return 7;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Only the typeface style is written; paragraph type, underline flag, ratio and attributes are
     * not part of the parcel.
     */
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( mStyle );
    }

    public int getStyle()
    {
        return mStyle;
    }

    public boolean isUnderlined()
    {
        return mIsUnderlined;
    }

    /**
     * Merges the requested style with the paint's current one, e.g. an existing bold face plus
     * ITALIC asks for BOLD_ITALIC.
     */
    private static void apply( Paint paint, int style )
    {
        int oldStyle;

        Typeface old = paint.getTypeface();
        if ( old == null )
            oldStyle = 0;
        else
            oldStyle = old.getStyle();

        int want = oldStyle | style;

        Typeface tf;
        if ( old == null )
            tf = Typeface.defaultFromStyle( want );
        else
            tf = Typeface.create( old, want );

        // Bits the chosen typeface cannot provide are faked: bold through fake-bold text, italic
        // through a -0.25 horizontal skew.
        int fake = want & ~tf.getStyle();

        if ( ( fake & Typeface.BOLD ) != 0 )
            paint.setFakeBoldText( true );

        if ( ( fake & Typeface.ITALIC ) != 0 )
            paint.setTextSkewX( -0.25f );

        paint.setTypeface( tf );
    }
}
