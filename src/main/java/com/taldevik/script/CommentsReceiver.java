/*
 * Receiver that reports a comment count and accepts comments for an asset URI.
 */
package com.taldevik.script;

import org.json.JSONArray;

public interface CommentsReceiver
{
	int getNumComments();
	void onCommentsReceived(JSONArray comments, String assetUri);
}
