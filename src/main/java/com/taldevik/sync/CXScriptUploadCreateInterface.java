/*
 * Callbacks reporting whether remote script creation succeeded, passing the script either way.
 */
package com.taldevik.sync;

import com.taldevik.script.db.ScriptModel;

public interface CXScriptUploadCreateInterface {
	void CXScriptUploadCreateSuccess(ScriptModel script);
	void CXScriptUploadCreateFailed(ScriptModel script);

}
