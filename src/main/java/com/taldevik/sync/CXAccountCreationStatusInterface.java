/*
 * Callbacks that report account creation success, failure or error, with text and code.
 */
package com.taldevik.sync;

public interface CXAccountCreationStatusInterface {
	public void CXAccountCreationSucceeded();
	public void CXAccountCreationFailed(String text, int code);
	public void CXAccountCreationError(String text, int code);
}
