package com.taldevik.script;

public class TextModesScreenplay
{

    /**
     * Values 0 to 6 match TEXT_MODES positions in TextModeSelector.
     */
    public static final int MODE_SCENE_HEADING   = 0;                 // Interior, Exterior, etc
    public static final int MODE_ACTION          = 1;
    public static final int MODE_CHARACTER       = 2;
    public static final int MODE_DIALOG          = 3;
    public static final int MODE_PARENTHETICAL   = 4;
    public static final int MODE_SHOT            = 5;
    public static final int MODE_TRANSITION      = 6;             

    /**
     * Special method to handle vertical spacing due to the peculiarities of
     * screenplay format.
     * 
     * @param state Current paragraph style state
     * @return number of new lines required for the next block of text
     */
    public static int newlinesAfterElement( int state )
    {
        // Every state other than character and parenthetical, including unknown values, gets two
        // newlines.
        int value = 2;
        switch ( state )
        {
            // Character and parenthetical get one newline, keeping the next block directly below
            // them.
            case MODE_CHARACTER :
            case MODE_PARENTHETICAL :
                value = 1;
                break;
        }
        return value;
    }
}
