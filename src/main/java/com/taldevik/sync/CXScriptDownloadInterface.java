/*
 * Download callbacks; success supplies the script key, text and etag.
 */
package com.taldevik.sync;

public interface CXScriptDownloadInterface {
	void CXScriptDownloadSuccess(int scriptPk, String scriptText, String etag);
	void CXScriptDownloadFailed();

}
