/*
 * A tree node holding an attribute map, a parent link and an ordered list of children. The
 * no-argument and SAX constructors build a new map, while the Map constructor keeps the caller's
 * map itself.
 */
package com.taldevik.scripthelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class Node {

	public Node parentNode = null;
	public Map<String, String> attributes;
	public List<Node> childNodes = new ArrayList<Node>();
	
	public Node() {
		attributes = new HashMap<String, String>();
	}
	
	public Node(Map<String, String> atts) {
		attributes = atts;
	}
	
	/**
	 * Keys each attribute by its local name, so two attributes sharing a local name leave only the
	 * later value.
	 */
	public Node(Attributes atts) {
		int length = atts.getLength();
		attributes = new HashMap<String, String>(length);
		for (int i = 0; i < length; i++) {
			attributes.put(atts.getLocalName(i), atts.getValue(i));
		}
	}
	
	public boolean isEmpty() {
		return childNodes.size() == 0;
	}

	/**
	 * Sets the parent link along with the child entry so that both directions of the tree stay in
	 * step.
	 */
	public void appendChild(Node node) {
		childNodes.add(node);
		node.parentNode = this;
	}	
}
