/*
 * Declares an account-manager contract: reading and setting status, credentials and the session
 * cookie, clearing them, and fetching strings used in server requests such as user agents, content
 * types and data-version header parts. No method takes a Context.
 */
package com.taldevik.sync;

import org.apache.http.cookie.Cookie;

public interface CXAccountManagerInterface 
{
	public abstract String getStatusString();
	public abstract int getStatus();
	public abstract boolean hasAccount();
	public abstract boolean hasCookie();
	
	public abstract void setStatus(int status);
	public abstract void setCredentials(String emailAddress, String password);
	public abstract void setCXCookie(Cookie cookie);
	
	public abstract void purgeCredentials();
	
	public abstract Cookie getCXCookie();
	public abstract String getUsername();
	public abstract String getPassword();
	public abstract String getUserAgentString();
	public abstract String getDeviceUserAgentString();
	public abstract String getSlugString();
	
	public abstract String getApplicationJSONString();
	public abstract String getApplicationCELTXscriptString();
	public abstract String getContentTypeString();
	public abstract String getAndroidUserAgentString();
	public abstract String getCXDataVersionValueString();
	public abstract String getCXDataVersionKeyString();
	
	
	
}
