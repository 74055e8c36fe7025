/*
 * SAX handler whose enter-flow table starts empty; getEnterFlowDictionary returns that same table
 * instance.
 */
package com.taldevik.script;

import java.util.Hashtable;

import org.xml.sax.helpers.DefaultHandler;

public class ScriptStylesHandler extends DefaultHandler
{
	Hashtable<String,String> enterFlowDictionary = new Hashtable<String,String>();

	public ScriptStylesHandler()
	{
		super();

	}

	
	public Hashtable<String,String> getEnterFlowDictionary()
	{
		return enterFlowDictionary;
	}

}
