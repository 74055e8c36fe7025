package com.taldevik.script;

/**
 * Tags a "Panel N " label; N counts from 1 on each page.
 */
public class ComicPanelSpan extends ComicSpan
{
    private final int mNumbering;

    public ComicPanelSpan(int number)
    {
        mNumbering = number;
    }

    public int getNumbering()
    {
        return mNumbering;
    }
}
