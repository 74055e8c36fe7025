/*
 * Keeps the sync account's login state (username, password, numeric status, session cookie and
 * last sync time) in static fields mirrored to the private preferences file CXAccountSettings, and
 * serves app resource strings used for server requests. Because those fields are static, every
 * instance shares them. A constructor, normally reached through defaultManager, must run first so
 * mContext is set; otherwise each preference read or resource lookup fails on a null context.
 * Reads call refreshValuesFromPreferences to reload the fields, and each account setter changes
 * its field and then writes the whole in-memory snapshot back through saveSessionValues. The
 * Context arguments on the per-call methods are not used; the stored context is.
 */
package com.taldevik.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.taldevik.script.R;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class CXAccountManager
{

	/**
	 * Holds one of the codes below when set by this class, but setSessionStatus stores any int,
	 * and codes outside 0 to 8 read as "Account Status Unknown".
	 */
	private static int mAccountStatus;
	
	/**
	 * Stored exactly as given; null means none and removes the preference key on save.
	 */
	private static String mLastSyncTime;
	
	/**
	 * Persisted as the int preference accountStatus; 0 is also the default when nothing is stored,
	 * so a fresh install reads as never configured.
	 */
	private static final int CX_ACCOUNT_STATUS_NEVER_CONFIGURED = 0; 
	private static final int CX_ACCOUNT_STATUS_NEVER_LOGGED_IN = 1; 
	public static final int CX_ACCOUNT_STATUS_CREATE_REQUESTED = 2; 
	private static final int CX_ACCOUNT_STATUS_LOGIN_REQUESTED = 3; 
	private static final int CX_ACCOUNT_STATUS_LOGIN_FAILED  = 4; 
	public static final int CX_ACCOUNT_STATUS_LOGIN_OK = 5;
	private static final int CX_ACCOUNT_STATUS_CREATE_FAILED = 6; 
	public static final int CX_ACCOUNT_STATUS_CREATE_OK  = 7; 
	private static final int CX_ACCOUNT_STATUS_LOGGED_OUT = 8;
	
	/**
	 * Set by the most recent constructor call; every static preference and resource method
	 * dereferences it.
	 */
	private static Context mContext;	
	/**
	 * Created on the first defaultManager call, so the first caller's context is the one it keeps.
	 */
	private static CXAccountManager mManager;
	
	/**
	 * Per-instance cache, filled on the first call to getDeviceUserAgentString.
	 */
	private String mDeviceUserAgentString = null;
		
	// callable methods 
	public static CXAccountManager defaultManager(Context context) {
		if (mManager == null) {
			mManager = new CXAccountManager(context);
		}
		
		return mManager;
	}
		
	/**
	 * Maps the in-memory status without reloading preferences, so it reflects the last refresh or
	 * setter; for example status 5 gives "Account Last Login OK".
	 */
	public String accountStatusString() { 
		String result;
		switch (mAccountStatus) {
				
			case CXAccountManager.CX_ACCOUNT_STATUS_CREATE_FAILED: {
				result = "Account Create Failed";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_CREATE_OK: {
				result = "Account Created OK";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_LOGGED_OUT: {
				result = "Account Logged Out";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_LOGIN_FAILED: {
				result = "Account Last Login Failed";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_LOGIN_OK: {
				result = "Account Last Login OK";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_NEVER_CONFIGURED: {
				result = "Account Never Configured";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_LOGIN_REQUESTED: {
				result = "Account Login Requested";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_CREATE_REQUESTED: {
				result = "Account Create Requested";
				break;
			}
			case CXAccountManager.CX_ACCOUNT_STATUS_NEVER_LOGGED_IN: {
				result = "Account Never Logged IN";
				break;
			}
			default: {
				result = "Account Status Unknown";
				break;
			}
		}
		return result;
	}
	/**
	 * After reloading, true only for CREATE_OK (7) or NEVER_LOGGED_IN (1).
	 */
	public boolean hasNeverLoggedIn() {
		CXAccountManager.refreshValuesFromPreferences();
		if ((mAccountStatus == CXAccountManager.CX_ACCOUNT_STATUS_CREATE_OK) || (mAccountStatus == CXAccountManager.CX_ACCOUNT_STATUS_NEVER_LOGGED_IN)) {
			return true;
		} 
		return false;
	}

	/**
	 * Overwrites the shared static context before loading persisted values, so building a second
	 * instance redirects every instance to the new context.
	 */
	public CXAccountManager(Context context)
	{
		mContext = context;
		CXAccountManager.refreshValuesFromPreferences();
	}

	/**
	 * Only NEVER_CONFIGURED (0) and LOGGED_OUT (8) count as no account; every other code,
	 * including LOGIN_FAILED (4), CREATE_FAILED (6) or an unknown value, returns true.
	 */
	public boolean hasAccount(Context context) {
		CXAccountManager.refreshValuesFromPreferences();
		if (mAccountStatus == CXAccountManager.CX_ACCOUNT_STATUS_NEVER_CONFIGURED)
			return false;
		if (mAccountStatus == CXAccountManager.CX_ACCOUNT_STATUS_LOGGED_OUT)
			return false;

		return true;
	}
	
	/**
	 * The refresh never clears a cookie already in memory, so this stays true until
	 * setCXCookie(null) or purgeCredentials.
	 */
	public boolean hasCookie(Context context)
	{
		CXAccountManager.refreshValuesFromPreferences();
		return (mCXCookie != null);
	}
	/**
	 * Shared by all instances; once non-null it is not rebuilt from preferences.
	 */
	private static Cookie mCXCookie;
	public final static String PREFERENCE_FILENAME = "CXAccountSettings";
	
	/**
	 * Username and password default to empty strings, status to 0, and the cookie parts and sync
	 * time to null.
	 */
	private static void refreshValuesFromPreferences() {
		SharedPreferences preferences = mContext.getSharedPreferences(CXAccountManager.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		mUsername = preferences.getString("username", "");
		mPassword = preferences.getString("password", "");
		mAccountStatus = preferences.getInt("accountStatus", CXAccountManager.CX_ACCOUNT_STATUS_NEVER_CONFIGURED);
		
		String cookieName = preferences.getString("cookieName", null);
		String cookieValue = preferences.getString("cookieValue", null);
		String cookieDomain = preferences.getString("cookieDomain", null);
		String cookiePath = preferences.getString("cookiePath", null);
		// With no stored expiry the rebuilt cookie gets the current time as its expiry.
		Date cookieExpiry = new Date(preferences.getLong("cookieExpiryDate", (new Date()).getTime()));
		mLastSyncTime = preferences.getString("lastSyncTime", null);
		// create the cookie from the constituent values
		 if (mCXCookie == null) {
			 // Name and value must both be non-empty; domain and path may be null and are copied
			 // as stored.
			 if ((cookieName != null) && (cookieName.length() != 0) && (cookieValue != null) && (cookieValue.length() != 0)) {
				mCXCookie = new BasicClientCookie(cookieName, cookieValue);
				((BasicClientCookie)mCXCookie).setDomain(cookieDomain);
				((BasicClientCookie)mCXCookie).setPath(cookiePath);
				((BasicClientCookie)mCXCookie).setExpiryDate(cookieExpiry);
			 } else {
				mCXCookie = null;
			 }
		 }
	}

	/**
	 * Writes every field, not just the one that changed, and does not refresh first, so the static
	 * fields must already hold current values. The context parameter is ignored in favour of
	 * mContext.
	 */
	private void saveSessionValues(Context context) {
		
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();

		// Android treats putting a null string as removing the key, so after purgeCredentials
		// these read back as empty strings.
		editor.putString("username", CXAccountManager.mUsername);
		editor.putString("password", CXAccountManager.mPassword);
		if (mCXCookie != null) {
			editor.putString("cookieString", mCXCookie.toString());
			editor.putString("cookieName", mCXCookie.getName());
			editor.putString("cookieValue", mCXCookie.getValue());
			editor.putString("cookieDomain", mCXCookie.getDomain());
			editor.putString("cookiePath", mCXCookie.getPath());
			// Without an expiry the key is removed, and the next rebuild falls back to the current
			// time.
			if (mCXCookie.getExpiryDate() != null) {
				editor.putLong("cookieExpiryDate", mCXCookie.getExpiryDate().getTime());
			} else {
				editor.remove("cookieExpiryDate");
			}
		} else {
			try {
				editor.remove("cookieString");
				editor.remove("cookieName");
				editor.remove("cookieValue");
				editor.remove("cookieDomain");
				editor.remove("cookiePath");
				editor.remove("cookieExpiryDate");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
			
		if (mLastSyncTime != null) {
			editor.putString("lastSyncTime", mLastSyncTime);
		} else {
			editor.remove("lastSyncTime");
		}
		editor.putInt("accountStatus", mAccountStatus);

		// commit writes synchronously; its success flag is not checked.
		editor.commit();
	}
	

	/**
	 * Passing null clears all stored cookie keys on save.
	 */
	public void setCXCookie(Context context, Cookie cookie)
	{
		mCXCookie = cookie;
		this.saveSessionValues(context);
	}
	
	/**
	 * Reads preferences only when no cookie is in memory; returns null if none is stored with a
	 * non-empty name and value.
	 */
	public static Cookie getCXCookie(Context context) {
		if (mCXCookie == null) {
			CXAccountManager.refreshValuesFromPreferences();
		}
		return mCXCookie;
	}


	// getters and setters	
	private static String mUsername;
	
	private static String mPassword;
	
	/**
	 * Status is left unchanged; the current status, cookie and sync time are written along with
	 * the new credentials.
	 */
	public void setCredentials(Context context, String username, String password)
	{
		CXAccountManager.mUsername = username;
		CXAccountManager.mPassword = password;
		this.saveSessionValues(context);
	}
	
	public void setLastSyncTime(Context context, String lastSyncTime) { 
		CXAccountManager.mLastSyncTime = lastSyncTime;
		this.saveSessionValues(context);
	}
	
	/**
	 * Sets status 5 and saves through the stored context.
	 */
	public void setLoggedIn() {
		CXAccountManager.mAccountStatus = CX_ACCOUNT_STATUS_LOGIN_OK;
		this.saveSessionValues(CXAccountManager.mContext);
	}
	
	/**
	 * The code is stored without any range check.
	 */
	public void setSessionStatus(Context context, int status)
	{
		CXAccountManager.mAccountStatus = status;
		this.saveSessionValues(context);
	}
	
	
	public String getStatusString(Context context)
	{
		return accountStatusString();
	}
	
	/**
	 * Returns the in-memory code without refreshing, unlike the username and password getters.
	 */
	public int getStatus(Context context) {
		return CXAccountManager.mAccountStatus;
	}
	
	
	/**
	 * Sets status 8, so hasAccount then returns false, and clears credentials, cookie and sync
	 * time in one commit.
	 */
	public void purgeCredentials(Context context)
	{
		CXAccountManager.mUsername = null;
		CXAccountManager.mPassword = null;
		CXAccountManager.mAccountStatus = CXAccountManager.CX_ACCOUNT_STATUS_LOGGED_OUT;
		mCXCookie = null;
		mLastSyncTime = null;
		this.saveSessionValues(context);
	}
	
	/**
	 * Each of these static getters reloads every preference before returning its one field.
	 */
	public static String getUsername(Context context) {
		CXAccountManager.refreshValuesFromPreferences();
		return CXAccountManager.mUsername;
	}
	
	public static String getLastSyncTime(Context context) {
		CXAccountManager.refreshValuesFromPreferences();
		return CXAccountManager.mLastSyncTime;		
	}
	
	public static String getPassword(Context context) {
		CXAccountManager.refreshValuesFromPreferences();
		return CXAccountManager.mPassword;
	}
	
	// EXPOSED CREDENTIAL MANAGEMENT METHODS 

	public int getStatus()
	{
		// The no-argument overloads from here on forward to their Context forms, passing mContext.
		return this.getStatus(mContext);
	}
	public void purgeCredentials()
	{
		this.purgeCredentials(mContext);
	}
	public String getUsername()
	{
		return CXAccountManager.getUsername(mContext);
	}
	public String getPassword()
	{
		return CXAccountManager.getPassword(mContext);
	}

	public void setCredentials(String username, String password)
	{
		this.setCredentials(mContext, username, password);
	}
	public void setCXCookie(Cookie cookie)
	{
		this.setCXCookie(mContext, cookie);
	}
	
	public void setStatus(int status)
	{
		this.setSessionStatus(mContext, status);
	}

	public boolean hasAccount()
	{
		return this.hasAccount(mContext);
	}
	
	/**
	 * hasAccount refreshes first, so the status compared is the persisted one; true only for
	 * status 5.
	 */
	public boolean isLoggedIn() { 
		return this.hasAccount(mContext) && (this.getStatus(mContext) == CXAccountManager.CX_ACCOUNT_STATUS_LOGIN_OK);
	}
	public boolean hasCookie()
	{
		return this.hasCookie(mContext);
	}
	/**
	 * Static, so it needs no instance reference, but a constructor must have run to set mContext.
	 */
	public static Cookie getCXCookie()
	{
		return CXAccountManager.getCXCookie(mContext);
	}

	/**
	 * These resource getters each read an app string through the stored context and fail if no
	 * instance has been constructed.
	 */
	public static String getSlugString() {
		return mContext.getResources().getString(R.string.slug);
	}

	public static String getUserAgentString() {
		return mContext.getResources().getString(R.string.userAgent);
	}
	public static String getApplicationJSONString() {
		return mContext.getResources().getString(R.string.applicationJSON);
	}
	
	public static String getApplicationCELTXscriptString() {
		return mContext.getResources().getString(R.string.applicationCELTXscript);
	}
	public static String getContentTypeString() {
		return mContext.getResources().getString(R.string.contentType);
	}
	
	public static String getAndroidUserAgentString() { 
		return mContext.getResources().getString(R.string.androidUserAgent);
	}
	public static String getCXDataVersionValueString() {
		return mContext.getResources().getString(R.string.cxDataVersionValue);
	}
	public static String getCXDataVersionKeyString() {
		return mContext.getResources().getString(R.string.cxDataVersionName);
	}
	public String getLastSyncTime() { 
		return CXAccountManager.getLastSyncTime(mContext);
	}
	
	public void setLastSyncTime(String lastSyncTime) { 
		this.setLastSyncTime(mContext, lastSyncTime);
	}
	
	/**
	 * Kept in memory on this instance only; never written to preferences.
	 */
	private JSONObject mUserInfo;
	
	public void setUserInfo(JSONObject userInfo) {
		mUserInfo = userInfo;
	}
	public JSONObject getUserInfo() {
		return mUserInfo;
	}
	
	/**
	 * Formats the androidUserAgent resource with three arguments in this order: package name,
	 * package version name and OS release, then caches the result.
	 */
	public String getDeviceUserAgentString() {
		if (mDeviceUserAgentString == null) {
			try 
			{
				String packageName = mContext.getPackageName();
				String packageVersion = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
				String osVersion = android.os.Build.VERSION.RELEASE;
				mDeviceUserAgentString = mContext.getString(R.string.androidUserAgent, packageName, packageVersion, osVersion);
				
			} catch (Throwable e) {
				e.printStackTrace();
				if (mContext != null) {
					mDeviceUserAgentString = String.valueOf((new WebView(mContext)).getSettings().getUserAgentString());  
				} else {
					mDeviceUserAgentString = "com.taldevik.script/3.x (Android failsafe)"; 
				}
			}
		}
		return mDeviceUserAgentString;
	}

	/**
	 * Returned as a constant string, not read from resources.
	 */
	public static String getScriptMergeRequestHeaderName() {
		return "X-Taldevik-Original-SHA1";
		
	}

	/**
	 * Profile fields live only on this instance; they are not persisted and purgeCredentials does
	 * not clear them.
	 */
	private String lastName;
	private String firstName;
	private String city;
	private String country;
	private String jobTitle;
	private String company;
	private String companySize;
	private String telephone;
	private boolean wantsNewsletter;
	
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanySize() {
		return companySize;
	}

	public void setCompanySize(String companySize) {
		this.companySize = companySize;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public boolean isWantsNewsletter() {
		return wantsNewsletter;
	}

	public void setWantsNewsletter(boolean wantsNewsletter) {
		this.wantsNewsletter = wantsNewsletter;
	}

}
