/*
 * Holds string metadata for one remote item plus two integer flags, with getters that turn any
 * null field into an empty string. The shared and deleted flags are stored as ints but read as
 * booleans, any non-zero value meaning true, and the published timestamp is parsed into a DateTime
 * lazily and cached.
 */
package com.taldevik.script;

import java.text.ParseException;

import org.joda.time.DateTime;

public class Item {
	private String id = "";
	private String title = "";
	private String parentTitle = "";
	private String owner = "";
	private String parent = "";
	private String self = "";
	private String type = "";
	private String published = "";
	private DateTime publishedDate;
	private String kind = "";
	private int	shared = 0;
	private int deleted = 0;
	private String etag = "";

	/**
	 * Copies through the getters, so null fields become empty strings and each flag is reduced to
	 * 0 or 1, a shared value of 5 copying as 1; publishedDate is not copied and is parsed again on
	 * first request.
	 */
	public Item(Item origItem) {
		id = origItem.getId();
		title = origItem.getTitle();
		parentTitle = origItem.getParentTitle();
		owner = origItem.getOwner();
		parent = origItem.getParent();
		self = origItem.getSelf();
		type = origItem.getType();
		published = origItem.getPublished();
		kind = origItem.getKind();
		shared = origItem.getShared() == true? 1 : 0;
		deleted = origItem.getDeleted() == true? 1 : 0;
		etag = origItem.getEtag();
	};

	@Override
	public String toString() {
		// Uses the raw fields, so a null title or id prints as the text null.
		return title + ": " + id;
	}

	public String getId() {
		return id == null? "":id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title == null? "":title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentTitle() {
		return parentTitle == null? "":parentTitle;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	public String getOwner() {
		return owner == null? "":owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getParent() {
		return parent == null? "":parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getSelf() {
		return self == null? "":self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	public String getType() {
		return type == null? "":type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPublished() {
		return (published == null? "":published);
	}
	
	public DateTime getPublishedDate() {
		// Parses with the application's UTC format and caches the result; on a ParseException it
		// prints the trace and returns null, leaving the field null so the next call tries again.
		if (publishedDate == null) {
			try {
				publishedDate = new DateTime(ScriptApplication.getUtcDateFormat().parse(this.getPublished()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return publishedDate;
	}

	public String getKind() {
		return kind == null? "":kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public boolean getShared() {
		return this.shared != 0? true : false;
	}

	public void setShared(int shared) {
		this.shared = shared;
	}

	public boolean getDeleted() {
		return this.deleted != 0? true : false;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public String getEtag() {
		return etag == null? "":this.etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
