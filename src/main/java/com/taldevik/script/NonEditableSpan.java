/*
 * Span that records a paragraph type fixed at construction and reports no attributes, since
 * getAttributes always returns null.
 */
package com.taldevik.script;

import java.util.Map;

public class NonEditableSpan implements CXSpan {
	ParagraphType paragraphType;
	
	public NonEditableSpan(ParagraphType type)
	{
		this.paragraphType = type;
	}
	
	public ParagraphType getParagraphType() {
		return paragraphType;
	}

	@Override
	public Map<String, String> getAttributes() {
		return null;
	}
}
