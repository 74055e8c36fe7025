/*
 * Empty class with no fields or methods.
 */
package com.taldevik.sync;

public class CXServer
{
	
}
