package com.taldevik.sync;

public interface CXScriptDownloadInterface {
	void CXScriptDownloadSuccess(int statusCode, String scriptResourceID, String slug);
	void CXScriptDownloadFailed();

}
