/*
 * Holds one entry of a script list: display name, file name, script type, modification timestamp
 * and an optional image. The date text is built on the first getFormattedDate call and cached, and
 * toString returns the display name, so anything rendering the item as text shows the title.
 */
package com.taldevik.script;

import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScriptListItem
{

    private Drawable mImage;
    private String mDisplayName;
    private String mFileName;
    private String mScriptType;
    private long mTimeStamp;
    private String mFormattedDate;

    public ScriptListItem(
            Drawable image, String displayName, String fileName, String scriptType, long timeStamp )
    {
        mImage = image;
        mDisplayName = displayName;
        mFileName = fileName;
        mScriptType = scriptType;
        mTimeStamp = timeStamp;
    }

    /**
     * This constructor leaves the image null.
     */
    public ScriptListItem(
            String displayName, String fileName, String scriptType, long timeStamp )
    {
        mDisplayName = displayName;
        mFileName = fileName;
        mScriptType = scriptType;
        mTimeStamp = timeStamp;
    }
    
    public Drawable getImage()
    {
        return mImage;
    }
    public String getDisplayName()
    {
        return mDisplayName;
    }
    public String getFileName()
    {
        return mFileName;
    }    
    public String getScriptType()
    {
        return mScriptType;
    }
    
    /**
     * Formats once and reuses the result; the timestamp is fixed at construction, so the cache
     * never goes stale.
     */
    public String getFormattedDate()
    {
        if( mFormattedDate == null )
            createFormattedDate();
        return mFormattedDate;
    }
    
    private void createFormattedDate()
    {
        // Always US month names; the device's default time zone applies, so timestamp 0 prints as
        // "Jan 01, 1970" in UTC.
        DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy",Locale.US);
        mFormattedDate = sdf.format( new Date( mTimeStamp ) );
    }
        
    public String toString()
    {
        return mDisplayName;
    }

}
