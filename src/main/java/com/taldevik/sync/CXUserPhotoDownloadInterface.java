package com.taldevik.sync;

// an interface to report photo download status

public interface CXUserPhotoDownloadInterface {


	/**
	 * Neither callback carries data, so the receiver learns no failure reason.
	 */
	public void CXPhotoDownloadSuccess();
	public void CXPhotoDownloadFailed();

}
