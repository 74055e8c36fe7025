/*
 * The document model for a script: its style, title, HTML node tree and ordered paragraph list.
 * Both getContents methods append each paragraph's text in list order into one spannable builder,
 * and the two-argument overload also posts progress percentages to a Handler while it works.
 */
package com.taldevik.scripthelper;

import android.os.Handler;
import android.text.Spannable;

import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.ScriptStyle;

import java.util.ArrayList;
import java.util.List;

public class Script {
	
	ScriptStyle mScriptStyle = null;
	Node mHTMLNodes;
	String mTitle = "";
	List<Paragraph> mParagraphs = new ArrayList<Paragraph>();

	public Script() {
		
	}
	
	public Script(ScriptStyle scriptStyle) {
		mScriptStyle = scriptStyle;
	}

	public ScriptStyle getScriptStyle() {
		return mScriptStyle;
	}
	
	public void setScriptStyle(ScriptStyle ss) {
		mScriptStyle = ss;
	}
	
	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	
	public Node getHTMLNodes() { return mHTMLNodes; }
	public void setHTMLNodes(Node nodes) { mHTMLNodes = nodes; }
	
	public List<Paragraph> getParagraphs() { return mParagraphs; }
	/**
	 * Copies into the existing list, so a list obtained earlier from getParagraphs stays the live
	 * list.
	 */
	public void setParagraphs(List<Paragraph> paragraphs) {
		mParagraphs.clear();
		mParagraphs.addAll(paragraphs);
	}
	
	public Spannable getContents() {
		CXSpannableStringBuilder contents = new CXSpannableStringBuilder();
		for (Paragraph p : mParagraphs) {
			contents.append (p.getText());
		}
		
		return contents;
	}
	
	/**
	 * percentDone is the starting percentage and must be below 100, since 100 would divide by
	 * zero. For 250 paragraphs starting at 50, paragraphsPerPercent is 5; the counter first
	 * exceeds 5 at the 7th paragraph, then at every 6th after that. Each message's what value is
	 * the newly raised percentage.
	 */
	public Spannable getContents(int percentDone, Handler handler) {
		CXSpannableStringBuilder contents = new CXSpannableStringBuilder();
		
		int totalLines = mParagraphs.size();
		// Number of paragraphs per remaining percent of progress.
		int paragraphsPerPercent = totalLines / (100-percentDone);
		
		int stepCounter = 0;
		
		for (Paragraph p : mParagraphs) {
			contents.append (p.getText());
			
			if (stepCounter > paragraphsPerPercent) {
				++percentDone;
				handler.sendEmptyMessage(percentDone);
				stepCounter = 0;
			}
			
			++stepCounter;
		}
		
		return contents;
	}

}
