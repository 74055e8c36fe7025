/*
 * Makes random paragraph ids that start with a letter, and rewrites serialized XHTML into a
 * simpler HTML string for typesetting.
 */
package com.taldevik.scripthelper;

import java.util.Random;

public class StringUtils {
	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static Random rnd = new Random();
	
	private static String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			// The first character is an alphabetical character
			String thisAlphabet = ALPHANUMERIC;
			if (i == 0)
				thisAlphabet = LETTERS;
			
			sb.append(thisAlphabet.charAt( rnd.nextInt(thisAlphabet.length()) ));
		}
		return sb.toString();
	}
	
	public static String randomParagraphID() {
		return randomString(8);
	}
	
	/**
	 * Drops everything before the first "<head>", adds a bare <html> at the front and puts the
	 * CX.omitTitlePage meta just before "</head>". Input lacking either head tag throws.
	 */
	public static String typesetHTMLFromTaldevikXHTML(String xhtml) {
		StringBuilder sb = new StringBuilder(xhtml.substring(xhtml.indexOf("<head>")));

		sb.insert(0, "<html>");
		sb.insert(sb.indexOf("</head>"), "<meta name=\"CX.omitTitlePage\" content=\"True\"/>");

		return sb.toString();
	}
}
