/*
 * Builds the open, close and self-closing tag text for a named element, writing each attribute
 * held in the inherited Node map as key="value" after the tag name. Attribute values are inserted
 * exactly as stored, and attribute order follows the map's iteration order.
 */
package com.taldevik.scripthelper;

import java.util.Map;

import org.xml.sax.Attributes;

public class ElementNode extends Node {

	public String tagName;
	
	public ElementNode(String tag) {
		tagName = tag;
	}
	
	public ElementNode(String tag, Map<String, String> atts) {
		super(atts);
		tagName = tag;
	}
	
	public ElementNode(String tag, Attributes atts) {
		super(atts);
		tagName = tag;
	}
	
	/**
	 * With no attributes this returns just "<tag>"; otherwise, for tag "p" with class=action, it
	 * gives <p class="action">.
	 */
	public String getOpenTag() {
		if(attributes.isEmpty()) {
			return "<"+tagName+">";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<"+tagName);
		for(Map.Entry<String, String> entry : attributes.entrySet()) {
			sb.append(" "+entry.getKey()+"=\""+entry.getValue()+"\"");
		}
		sb.append(">");
		return sb.toString();
	}

	public String getCloseTag() {
		return "</"+tagName+">";
	}
	
	/**
	 * Uses the same attribute loop as getOpenTag but ends with " />", so tag "br" with no
	 * attributes gives "<br />".
	 */
	public String getEmptyTag() {
		if(attributes.isEmpty()) {
			return "<"+tagName+" />";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<"+tagName);
		for(Map.Entry<String, String> entry : attributes.entrySet()) {
			sb.append(" "+entry.getKey()+"=\""+entry.getValue()+"\"");
		}
		sb.append(" />");
		return sb.toString();
	}
}
