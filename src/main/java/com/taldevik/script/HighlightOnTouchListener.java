/*
 * View touch listener driven by the raw action of each event; both shorter constructors supply the
 * fixed default highlight colour, and the no-argument one also uses white as the plain colour.
 */
package com.taldevik.script;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the highlight colour from finger down until finger up or a cancelled gesture, then sets the
 * plain colour.
 */
public class HighlightOnTouchListener implements View.OnTouchListener {

	private int mUnhighlightedColor;
	private int mHighlightedColor;
	public HighlightOnTouchListener() {
		this(Color.WHITE, 0xffa8dff4);
	}
	public HighlightOnTouchListener(int unhighlightedColor) {
		this(unhighlightedColor, 0xffa8dff4);
	}
	public HighlightOnTouchListener(int unhighlightedColor, int highlightedColor) {
		mUnhighlightedColor = unhighlightedColor;
		mHighlightedColor = highlightedColor;
	}
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(mHighlightedColor);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Other actions, such as moves, leave the current colour in place.
			v.setBackgroundColor(mUnhighlightedColor);
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still runs
		// after the colour change.
		return false;
	}

}
