/*
 * Span holding a public attribute map that callers set directly and read back.
 */
package com.taldevik.script;

import java.util.Map;

public class NoteSpan implements CXSpan {

	public Map<String, String> attributes;
	
	@Override
	public Map<String, String> getAttributes() {
		return attributes;
	}

}
