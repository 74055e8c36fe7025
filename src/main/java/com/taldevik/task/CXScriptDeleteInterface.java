/*
 * Callbacks reporting a script delete, with primary key or failure reason.
 */
package com.taldevik.task;

public interface CXScriptDeleteInterface{
    public void CXScriptDeleteSuccess(int pid);
	public void CXScriptDeleteFailed(String why);
}
