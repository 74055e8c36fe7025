/*
 * Builds the server endpoint URLs from the fixed https scheme and a host name kept in a public
 * mutable static field, so setHostName redirects every URL built afterwards. The URL methods catch
 * MalformedURLException and return null, so callers must handle a null result. The typeset URL is
 * the exception to the host rule: it uses a fixed render host whatever hostName holds.
 */
package com.taldevik.sync;

import java.net.MalformedURLException;
import java.net.URL;

public class CXServerConfig 
{
	private final static String mServerProtocolScheme = "https"; 
	
	public final static boolean mUseGoogleAnalytics = true;

	public final static String DEFAULT_HOST_NAME = "m.scriptserver.example";

	/**
	 * Public and static, so any code can switch the host for all callers; starts as the default
	 * host.
	 */
	public static String hostName = DEFAULT_HOST_NAME;

	public static String getHostName() {
		return hostName;
	}

	public static void setHostName(String newHostName) {
		hostName = newHostName;
	}

	public static String getStudioHomeURL() {
		boolean notProd = !getHostName().equals(DEFAULT_HOST_NAME);
		if (notProd) {
			return "https://" +
					  getHostName() + "/a/ux";
		} else {
			return "https://www.scriptserver.example" + "/a/ux";
		}
	}

	/**
	 * Shared instance; since hostName is static it sees the same host as every other instance.
	 */
	public static CXServerConfig DEFAULT_CONFIG = new CXServerConfig();
	
	public URL GetServerLoginURL()
	{
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName(),  "/auth/signin");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Builds the same path as GetUserMetadataURL.
	 */
	public URL GetServerUserInfoURL() { 	
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName(),  "/feeds/metadata/default");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public URL GetServerUserPhotoURL() {
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName(),  "/feeds/profiles/default/photo");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public URL GetDocsServerLoginURLForUser(String user) {
		URL result = null;
		try
		{
			// The user is percent-encoded with Uri.encode, so "a@b c" becomes a%40b%20c in the
			// query.
			result = new URL(this.getServerProtocolScheme(), getHostName() ,  ("/login?who=" + android.net.Uri.encode(user)));
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		return result;
	}
	
	public URL GetServerScriptListPath() {
		
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName() ,  ("/feeds/default/private/full/-/script"));
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		return result;
	}
	public URL GetServerScriptCreatePath() {
		
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName() ,  ("/feeds/default/private/full"));
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		return result;
	}
	
	public URL GetServerScriptPagedListWithNextTokenPath(String next) {
		URL result = null;
		try
		{
			// The token is appended unencoded, so it must already be valid in a query string.
			result = new URL(this.getServerProtocolScheme(), getHostName() ,  "/feeds/default/private/full/-/script?next-key=" + next);
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		return result;
	}
	
	public URL GetServerAccountCreationURL() {
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName() ,  ("/auth/register"));
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		
		return result;
	}
	
	public URL GetServerURLForCookies() {
		URL result = null;
		try
		{
			result = new URL(getServerProtocolScheme(), getHostName(),  "/");
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		
		return result;
	}
	
	public URL GetUserMetadataURL() {
		URL result = null;
		try
		{
			result = new URL(getServerProtocolScheme(), getHostName(),  "/feeds/metadata/default");
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		
		return result;
	}
	
	public URL GetTroubleURL() {
		URL result = null;
		try
		{
			result = new URL(this.getServerProtocolScheme(), getHostName(),  "/support/signin");
		}
		catch (MalformedURLException e)
		{
			cope(e);
		}
		
		return result;
	}	
	
	/**
	 * Prints the stack trace and leaves the caller's result null.
	 */
	private void cope(Exception ex) { 
		ex.printStackTrace();
	}
		
	public static String getFileDirectoryUri() { 
		
		return  buildUriString("feeds/default/private/full"); 
	} 
	
	public static String buildUriString(String segment) { 
		return "https://" + getHostName() + "/" + segment;
	}
		
	public String getServerProtocolScheme() {
		return CXServerConfig.mServerProtocolScheme;
	}

	/**
	 * Returns null on failure without printing, unlike the other URL builders.
	 */
	public static URL getTypesetGenerationURL() {
		URL result;
		try {
			result = new URL("https://render.scriptserver.example/as/pdf");
		} catch (MalformedURLException e) {
			result = null;
		}
		return result;

	}
}
