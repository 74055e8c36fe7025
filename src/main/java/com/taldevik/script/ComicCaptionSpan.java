package com.taldevik.script;

/**
 * Adds no behavior; the type alone distinguishes caption spans.
 */
public class ComicCaptionSpan extends ComicSpan
{
	// no additional methods here
}
