/*
 * Declares server configuration queries: reachability, host, scheme, and URLs for login, script
 * lists, paging, account creation, cookies, metadata, script creation and support.
 */
package com.taldevik.sync;

import java.net.URL;

public interface CXServerConfigInterface 
{
	boolean IsServerReachable();
	
	String getServerHostName();
	
	String cxServerProtocolScheme();
		
	URL GetServerLoginURL();
	
	URL GetDocsServerLoginURLForUser(String user);
	
	URL GetServerScriptListPath();
	
	URL GetServerScriptPagedListWithNextTokenPath(String next);
	
	URL GetServerAccountCreationURL();
	
	URL GetServerURLForCookies();

	URL GetUserMetadataURL();
	
	URL GetServerScriptCreatePath();
	
	URL GetTroubleURL();

}
