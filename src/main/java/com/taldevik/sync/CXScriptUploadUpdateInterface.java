/*
 * Callbacks for a remote script update: failure gives a status code, completion the script.
 */
package com.taldevik.sync;

import com.taldevik.script.db.ScriptModel;

public interface CXScriptUploadUpdateInterface {
	void onScriptUploadUpdateTaskFailed(int statusCode);
	
	void onScriptUploadUpdateTaskCompleted(ScriptModel script);
	
}
