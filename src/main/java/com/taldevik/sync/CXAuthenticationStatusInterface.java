/*
 * Callbacks for authentication success, rejection or error, with reason and code.
 */
package com.taldevik.sync;

public interface CXAuthenticationStatusInterface {
	void CXAuthenticationSucceeded();
	
	void CXAuthenticationFailed(String errorReason, int errorCode);
	
	void CXAuthenticationError(String errorReason, int errorCode);
	
	
}
