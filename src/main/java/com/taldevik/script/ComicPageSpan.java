package com.taldevik.script;

/**
 * Tags a "Page N " label; N is kept so later labels can be numbered from it.
 */
public class ComicPageSpan extends ComicSpan
{
    private final int mNumbering;

    public ComicPageSpan(int number)
    {
        mNumbering = number;
    }

    public int getNumbering()
    {
        return mNumbering;
    }
}
