/*
 * Callbacks choosing how a conflicting script at a list position is resolved: download, upload or
 * ignore.
 */
package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

public interface CXConflictResolutionInterface
{
	public void resolveItemToDownload(ScriptDocument scriptDocument, int position);
	
	public void resolveItemToUpload(ScriptDocument scriptDocument, int position);
	
	public void resolveItemToIgnore(ScriptDocument scriptDocument, int position);
}
