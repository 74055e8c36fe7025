/*
 * Callback that hands a downloaded bitmap, with its image path and URIs, to a document id.
 */
package com.taldevik.script;

import android.graphics.drawable.BitmapDrawable;

public interface DownloadImageReceiver
{
	void updateImage(int docId, BitmapDrawable bitmap, String imagePath, String armpetUri, String workspaceUri);
}
