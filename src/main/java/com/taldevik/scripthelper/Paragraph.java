/*
 * Holds one script paragraph: its type, its styled text, and the scene string, scene number, id
 * and dual values read from a SAX element. The attribute constructor copies those four values into
 * fields once, so later setters change only the fields and not the stored Attributes.
 */
package com.taldevik.scripthelper;

import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.ParagraphType;

import org.xml.sax.Attributes;

public class Paragraph
{

	private ParagraphType mParagraphType;
	private CXSpannableStringBuilder mText;
	
	private Attributes mAtts;
	private String mScenestr;
	private String mScenenumber;
	private String mId;
	private String mDual;
	
	/**
	 * The type stays null until setParagraphType is called.
	 */
	public Paragraph() {
		mParagraphType = null;
	}
	
	public Paragraph(ParagraphType t) {
		mParagraphType = t;
	}

	/**
	 * Attributes.getValue returns null for an absent attribute, so a missing scenestr,
	 * scenenumber, id or dual leaves that field null.
	 */
	public Paragraph(ParagraphType t, Attributes atts) {
		mParagraphType = t;
		
		mAtts = atts;
		
		mScenestr = mAtts.getValue("scenestr");
		mScenenumber = mAtts.getValue("scenenumber");
		mId = mAtts.getValue("id");
		mDual = mAtts.getValue("dual");
	}
	
	public ParagraphType getParagraphType() { return mParagraphType; }
	public void setParagraphType(ParagraphType pt) { mParagraphType = pt; }
	
	public void setText(CXSpannableStringBuilder text) { mText = text; }
	public CXSpannableStringBuilder getText() { return mText; }

	public String getScenestr() {
		return mScenestr;
	}

	public void setScenestr(String scenestr) {
		mScenestr = scenestr;
	}

	public String getScenenumber() {
		return mScenenumber;
	}

	public void setScenenumber(String scenenumber) {
		mScenenumber = scenenumber;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getDual() {
		return mDual;
	}

	public void setDual(String dual) {
		mDual = dual;
	}

	/**
	 * Returns the Attributes as passed to the constructor, or null when another constructor was
	 * used.
	 */
	public Attributes getAtts() {
		return mAtts;
	}
	
}
