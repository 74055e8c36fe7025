/*
 * Shared name for the comic script type, matching the ".comic" suffix that ScriptFileManager
 * accepts.
 */
package com.taldevik.script;

public class ScriptType
{
    public static final String COMIC = "comic";

}
