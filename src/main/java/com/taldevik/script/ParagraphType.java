/*
 * Holds one paragraph style read once from a style dictionary. The constructor pulls each setting
 * through typed helpers that fall back to a default when the key is missing or holds another type,
 * and the getters return the stored values unchanged. There are no setters, so a style is fixed
 * once it is constructed.
 */
package com.taldevik.script;

import java.util.ArrayList;
import java.util.Map;

public class ParagraphType {
    /**
     * The type key that callers compare against, for example the sourceType that SceneList matches
     * paragraphs with.
     */
    private String mParagraphType;
    private String mName;
    private int mTopMargin;
    private int mBottomMargin;
    private int mLeftMargin;
    private int mRightMargin;
    private boolean mUppercase;
    private boolean mItalic;
    private boolean mUnderline;
    private boolean mRightAlign;
    private boolean mGreyBackground;
    private boolean mParenthesized;
    private String mIconName;
    private boolean mAutocomplete;
    /**
     * Stays null unless autocomplete is true, because the constructor reads the list only in that
     * case.
     */
    private ArrayList<String> mAutocompleteList;
    
    public ParagraphType(Map<String,Object> stylePreferencesDict)
    {
        this.mParagraphType = (String) stylePreferencesDict.get("paragraphType");
        this.mName = (String) stylePreferencesDict.get("name");
        this.mTopMargin = getIntegerFromMap(stylePreferencesDict, "topMargin", 0);
        this.mBottomMargin = getIntegerFromMap(stylePreferencesDict, "bottomMargin", 0);
        this.mLeftMargin = getIntegerFromMap(stylePreferencesDict, "leftMargin", 0);
        this.mRightMargin = getIntegerFromMap(stylePreferencesDict, "rightMargin", 0);
        this.mUppercase = getBooleanFromMap(stylePreferencesDict, "uppercase", false);
        this.mItalic = getBooleanFromMap(stylePreferencesDict, "italic", false);
        this.mUnderline = getBooleanFromMap(stylePreferencesDict, "underline", false);
        // Right alignment is set only when textAlignment is the string "right" in any case. A
        // missing or non-string value falls back to "left", and a value such as "center" also
        // gives false.
        this.mRightAlign = ( (getStringFromMap(stylePreferencesDict, "textAlignment", "left").equalsIgnoreCase("right") ) ? true : false);
        this.mGreyBackground = getBooleanFromMap(stylePreferencesDict, "greyBackground",  false);
        this.mParenthesized = getBooleanFromMap(stylePreferencesDict, "parenthesized",  false);
        // A missing icon name becomes the empty string rather than null.
        this.mIconName = getStringFromMap(stylePreferencesDict, "iconName", "");
        this.mAutocomplete = getBooleanFromMap(stylePreferencesDict, "autocomplete", false);
        if (this.mAutocomplete) {
            this.mAutocompleteList = getStringArrayFromMap(stylePreferencesDict, "autocompleteList", new ArrayList<String>());
        }
    }
    
    /**
     * A value stored as Integer is unboxed. A null value hits the null check, and a value of
     * another type such as Long or Double hits the ClassCastException, so both give the default; a
     * topMargin of 12.0 becomes 0.
     */
    private int getIntegerFromMap(Map<String,Object> m, String key, int defaultValue)
    {
        try {
            Integer i = (Integer) m.get(key);
            if (i != null)
                return i;
            else
                return defaultValue;
        } catch (ClassCastException cce)
        {
            return defaultValue;
        }
    }
    
    private String getStringFromMap(Map<String,Object> m, String key, String defaultValue)
    {
        try {
            String s = (String) m.get(key);
            if (s != null)
                return s;
            else
                return defaultValue;
        } catch (ClassCastException cce)
        {
            return defaultValue;
        }
    }
    
    private boolean getBooleanFromMap(Map<String,Object> m, String key, boolean defaultValue)
    {
        try {
            // Only a real Boolean counts here; the string "true" fails the cast and returns the
            // default.
            Boolean b = (Boolean) m.get(key);
            if (b != null)
                return b;
            else
                return defaultValue;
        } catch (ClassCastException cce)
        {
            return defaultValue;
        }
    }
    
    private ArrayList<String> getStringArrayFromMap(Map<String,Object> m, String key, ArrayList<String> defaultValue)
    {
        try {
            // Returns the stored list object as it is; a missing key or a value that is not an
            // ArrayList gives the empty list passed in.
            ArrayList<String> s = (ArrayList<String>) m.get(key);
            if (s != null)
                return s;
            else
                return defaultValue;
        } catch (ClassCastException cce)
        {
            return defaultValue;
        }
    }
    
    
    public String getParagraphType() {
        return mParagraphType;
    }

    public String getName() {
        return mName;
    }

    public int getTopMargin() {
        return mTopMargin;
    }

    public int getBottomMargin() {
        return mBottomMargin;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public boolean getUppercase() {
        return mUppercase;
    }

    public boolean getItalic() {
        return mItalic;
    }

    public boolean getUnderline() {
        return mUnderline;
    }

    public boolean getRightAlign() {
        return mRightAlign;
    }

    public boolean getGreyBackground() {
        return mGreyBackground;
    }

    public boolean getParenthesized()
    {
        return mParenthesized;
    }
    
    public String getIconName()
    {
        return mIconName;
    }
    
    public boolean getAutocomplete()
    {
        return mAutocomplete;
    }
    
    /**
     * Returns the same list instance the constructor took from the dictionary, so changes made by
     * a caller show up in later calls.
     */
    public ArrayList<String> getAutocompleteList()
    {
        return mAutocompleteList;
    }
}
