/*
 * Holds one remote asset's metadata; name() returns the title and the URL getters return stored
 * strings unchanged.
 */
package com.taldevik.sync;

import java.util.Date;

public class CXAsset
{
	public String resourceID;
	public String kind;
	public String type;
	public String contentURL;
	public String editURL;
	public String etag;

	Date updated;
	Date published;

	public String title;
	int size;
	
	public String author;
	boolean isShared;
	boolean isReadOnly;
	
	public String name()
	{
		return this.title;
	}

	public String getContentURLString()
	{
		return this.contentURL;
	}

	public String getEditURLString()
	{
		return this.editURL;
	}
}
