package com.taldevik.script;

import android.text.style.ParagraphStyle;

import java.util.Map;

/**
 * Paragraph-level span that exposes a map of string attributes.
 */
public interface CXSpan extends ParagraphStyle {
	Map<String,String> getAttributes();
}
