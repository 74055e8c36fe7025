/*
 * Paged-list fetch callbacks; each returned page of JSON entries comes with a token for requesting
 * the next, plus lifecycle, failure and login events.
 */
package com.taldevik.sync;

import java.util.List;

import org.json.JSONObject;

public interface CXListPageTokenFetchInterface
{
	public void FetchPageTokenTaskStarted();
	
	public void FetchPageTokenReturnedListWithToken(List<JSONObject> remote, String nextToken);
	
	public void FetchPageTokenTaskCompleted();
	
	public void FetchPageTokenTaskCancelled();
	
	public void FetchPageTokenTaskFailedWithError(String reason);
	
	public void FetchPageTokenAuthorizationRequired();
}
