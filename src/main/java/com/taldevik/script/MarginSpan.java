/*
 * Paragraph span that indents its text by the paragraph type's left margin scaled to the screen
 * width, and stretches glyphs horizontally by a ratio derived from that same margin. The scale
 * factor is a static field shared by every instance: each constructor, and any getLeadingMargin
 * call made while the editor's screen width is known, overwrites it. It carries the same paragraph
 * metadata as the other paragraph spans.
 */
package com.taldevik.script;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;

import com.taldevik.script.activity.ScriptEditor;

import java.util.Map;

public class MarginSpan extends MetricAffectingSpan implements ParagraphSpan,
		LeadingMarginSpan {
	public static float scaleFactor = 1f;
	private ParagraphType mParagraphType;
	private Map<String, String> mAttributes;
	private String mId;
	private float mRatio;
	private String scenestr;
	private String scenenumber;
	private String dual;

	public MarginSpan(ParagraphType paragraphType, int screenWidth) {
		mParagraphType = paragraphType;
		mRatio = 1.0f;
		// One unit per hundredth of the screen width, never below 1. For a 1080-pixel screen and a
		// left margin of 15: scaleFactor 10.8, leftMargin 162, remaining width 1080 - 324 = 756,
		// ratio (1080 - 162) / 756 ≈ 1.21.
		scaleFactor = Math.max(screenWidth/100f, 1);
		float leftMargin = paragraphType.getLeftMargin() * scaleFactor;
		float remainingWidth = screenWidth - 2.0f * leftMargin;
		// When the screen width is zero or the two margins use up the whole width, the ratio stays
		// 1 and the text is not stretched.
		if (remainingWidth > 0 && screenWidth > 0) {
			mRatio = (screenWidth - leftMargin)
					/ remainingWidth;
		}
	}

	@Override
	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	@Override
	public void updateDrawState(TextPaint ds) {

	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		tp.setTextScaleX(mRatio);
	}

	@Override
	public ParagraphType getParagraphType() {
		return mParagraphType;
	}

	@Override
	public void setParagraphType(ParagraphType pt) {
		mParagraphType = pt;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public void setId(String id) {
		mId = id;
	}

	@Override
	public void setAttributes(Map<String, String> attributes) {
		mAttributes = attributes;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		if(ScriptEditor.mScreenWidth > 0) {
			scaleFactor = Math.max(ScriptEditor.mScreenWidth / 100f, 1f);
		}
		// Rounds the factor before multiplying, so the 1080-pixel example gives 15 × 11 = 165
		// pixels rather than 162.
		return mParagraphType.getLeftMargin() * Math.round(scaleFactor);
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
			int baseline, int bottom, CharSequence text, int start, int end,
			boolean first, Layout layout) {
	}
	public void setScenestr(String scenestr) {
		this.scenestr = scenestr;
	}
	public String getScenestr() {
		return this.scenestr;
	}
	public void setScenenumber(String scenenumber) {
		this.scenenumber = scenenumber;
	}
	public String getScenenumber() {
		return this.scenenumber;
	}
	public void setDual(String dual) {
		this.dual = dual;
	}
	public String getDual() {
		return this.dual;
	}
}
