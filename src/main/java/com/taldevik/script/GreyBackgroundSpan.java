/*
 * Paragraph span that paints a solid block behind every line it covers and carries paragraph
 * metadata: a type, an id, an attribute map and three plain strings that are stored and returned
 * unchanged.
 */
package com.taldevik.script;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import java.util.Map;

public class GreyBackgroundSpan implements LineBackgroundSpan, ParagraphSpan {
	/**
	 * Starts as the editor's heading colour; the two-argument constructor replaces it only when
	 * given a non-null colour, and the one-argument constructor passes null to keep it.
	 */
	private Integer bgColor = ScriptEditorView.HEADING_BACKGROUND_COLOR;
	private String id;
	private Map<String, String> attributes;
	private String scenestr;
	private String scenenumber;
	private String dual;
	
	public GreyBackgroundSpan(ParagraphType paragraphType) {
		this(paragraphType, null);
	}
	
	public GreyBackgroundSpan(ParagraphType paragraphType, Integer col) {
		this.paragraphType = paragraphType;
		if (col != null)
			bgColor = col;
	}
	
	@Override
	public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
			CharSequence text, int start, int end, int lineNumber) {
        // Fills the whole line box from left to right and top to bottom, so adjacent lines in the
        // span join into one unbroken block.
        paint.setColor(bgColor);
        canvas.drawRect(left, top, right, bottom, paint);
        // Sets the shared Paint to black afterwards so text drawn next with the same Paint does
        // not pick up the fill colour.
        paint.setColor(Color.BLACK);
	}
	
	ParagraphType paragraphType;
	@Override
	public ParagraphType getParagraphType() {
		return paragraphType;
	}
	@Override
	public void setParagraphType(ParagraphType paragraphType) {
		this.paragraphType = paragraphType;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	@Override
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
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
