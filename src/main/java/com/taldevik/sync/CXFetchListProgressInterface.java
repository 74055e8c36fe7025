/*
 * Callbacks for a remote list fetch: start, returned JSON entries, completion, cancellation,
 * failure with reason, or login required.
 */
package com.taldevik.sync;

import java.util.List;

import org.json.JSONObject;

public interface CXFetchListProgressInterface
{
	public void FetchListTaskStarted();

	public void FetchListReturnedList(List<JSONObject> remote);

	public void FetchListTaskCompleted();

	public void FetchListTaskCancelled();

	public void FetchListTaskFailedWithError(String reason);

	public void FetchListAuthorizationRequired();

}
