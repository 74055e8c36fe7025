/*
 * Callback for a script import: an error message on failure, or the created model on success.
 */
package com.taldevik.script;

import com.taldevik.script.db.ScriptModel;

public interface CXScriptImportListener
{
    public void CXScriptImportFailed(String errorMessage);
    
    public void CXScriptImportSuccess(ScriptModel sm);
}
