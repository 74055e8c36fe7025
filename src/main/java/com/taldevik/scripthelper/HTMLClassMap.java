/*
 * Translates between HTML class names and script style names for each script format. A static
 * table keyed by format name holds one map from HTML class to style, and getClassMap wraps that
 * format's map, returning null for an unknown format. Both lookups fall back to returning their
 * input unchanged when no entry matches.
 */
package com.taldevik.scripthelper;

import java.util.HashMap;
import java.util.Map;

public class HTMLClassMap {
	private static Map<String, Map<String, String>> sClassMaps;
	private Map<String, String> mClassMap;
	
	static {
		// Film and theatre map both an empty and a null class to "text", so an element with no
		// class reads as a text paragraph; HashMap accepts the null key.
		Map<String, String> film = new HashMap<String, String>();
		film.put("", "text");
		film.put(null, "text");
		Map<String, String> theatre = new HashMap<String, String>();
		theatre.put("", "text");
		theatre.put(null, "text");
		Map<String, String> av = new HashMap<String, String>();
		Map<String, String> radio = new HashMap<String, String>();
		Map<String, String> comic = new HashMap<String, String>();
		comic.put("sceneheading", "page");
		comic.put("shot", "panel");
		
		sClassMaps = new HashMap<String, Map<String, String>>();
		sClassMaps.put("film",	film);
		sClassMaps.put("theatre", theatre);
		sClassMaps.put("av", av);
		sClassMaps.put("radio", radio);
		sClassMaps.put("comic", comic);
	}

	private HTMLClassMap(Map<String, String> classMap) {
		mClassMap = classMap;
	}
	
	/**
	 * Each wrapper refers to the shared static map instead of a copy.
	 */
	static HTMLClassMap getClassMap(String scriptFormat) {
		Map<String, String> classMap = sClassMaps.get(scriptFormat);
		if(classMap == null)  return null;
		return new HTMLClassMap(classMap);
	}
	
	/**
	 * Reverse lookup by a linear scan of the entries; for film, "text" has two keys, "" and null,
	 * and whichever the iteration reaches first is returned. The style must be non-null.
	 */
	public String htmlClassForStyle(String style) {
		for(Map.Entry<String, String> entry : mClassMap.entrySet()) {
			if(style.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return style;
	}
	
	/**
	 * For comic, "shot" gives "panel", while an unmapped class such as "dialog" is returned as
	 * "dialog".
	 */
	public String styleForHTMLClass(String htmlClass) {
		String style = mClassMap.get(htmlClass);
		return (style == null) ? htmlClass : style;
	}
}
