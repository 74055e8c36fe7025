/*
 * Callbacks reporting whether renaming a script succeeded or failed.
 */
package com.taldevik.task;

public interface CXScriptRenameInterface{
    public void CXScriptRenameSuccess();
	public void CXScriptRenameFailed();
}
