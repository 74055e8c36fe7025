/*
 * Callback telling an implementer that PDF generation failed.
 */
package com.taldevik.script.activity;

public interface CXPDFGenerationInterface {
	public abstract void onPDFGenerationFailed();
}
