/*
 * Mutable holder of two int values, a line and a type.
 */
package com.taldevik.script;

public class LineAndType {
	public int line;
	public int type;
}
