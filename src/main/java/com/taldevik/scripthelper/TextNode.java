/*
 * Text leaf of the Node tree, copied into a DOM text node.
 */
package com.taldevik.scripthelper;

public class TextNode extends Node {

	public String nodeValue;

	public TextNode(String nodeValue) {
		this.nodeValue = nodeValue;
	}
}
