package com.taldevik.script;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text that can draw, measure and report advance widths for a range with a given Paint.
 */
public interface GraphicsOperations extends CharSequence {
    /**
     * Draws the text between start and end onto the canvas.
     *
     * @param c The canvas to draw onto
     * @param start The start of the text
     * @param end The end of the text
     * @param x The x coordinate of the left edge of the text
     * @param y The y coordinate of the baseline of the text
     * @param p The main text Paint
     */
    void drawText(Canvas c, int start, int end, float x, float y, Paint p);

    /**
     * Gets the advance widths of the characters between start and end.
     * @param start The start of the text
     * @param end The end of the text
     * @param widths array to receive the advance widths of the characters.
     * Must be at least as large as (end - start).
     * @param p the main text Paint
     * @return the actual number of widths returned.
     */
    int getTextWidths(int start, int end, float[] widths, Paint p);

    /** Measures the width of the text between start and end.
    	* @param start the start of the text
    	* @param end the end of the text
    	* @param p the main text Paint
    	* @return the width of the text
    */
    float measureText(int start, int end, Paint p);
}
