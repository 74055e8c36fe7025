/*
 * Holds one entry of a sync run: the action chosen for a script (disposition), its local title and
 * document, and the server's JSON record, plus the task running it and any error. Accessors read
 * fields out of the JSON record and return null when the record is absent or lacks the key. The
 * title and type getters fall back from the remote record to the local document and then to fixed
 * defaults. Disposition codes 5 to 14 are private, so package code sets the int directly, and
 * dispositionName turns it into a readable label.
 */
package com.taldevik.sync;

import com.taldevik.script.ScriptDocument;

import org.json.JSONException;
import org.json.JSONObject;

public class CXSyncQueueItem {		
	
	private static final int SYNC_MODE_IGNORE 	= 5;
	
	private static final int SYNC_MODE_UPLOAD 	= 6;	
	private static final int SYNC_MODE_DOWNLOAD 	        = 7;
	private static final int SYNC_MODE_UPLOAD_NEW 	= 8;
	
	private static final int SYNC_MODE_DELETE_LOCAL 	= 9;
	private static final int SYNC_MODE_DELETE_CLOUD 	= 10;
	private static final int SYNC_MODE_RENAME_CLOUD 	= 11;	
	private static final int SYNC_MODE_CONFLICT 		= 12;
	private static final int SYNC_MODE_RENAME_LOCAL 	        = 13;
        
        private static final int SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY       = 14;

	/**
	 * Starts as the ignore code 5; any value outside 5 to 14 shows as "Unknown" in
	 * dispositionName.
	 */
	int disposition = SYNC_MODE_IGNORE;
	
	String localTitle;
    JSONObject localMetadata;
    boolean isNew;
    boolean remoteNeedsRename;
    
    /**
     * Server record for the script; every JSON getter below returns null while this is null.
     */
    JSONObject jsonRecord = null;
    
    boolean hasError = false;
    CXSyncTask theTask = null;
    String errorMessage = null;
    
    ScriptDocument document = null;
    
    public String dispositionName() {
    	
    	String returnMe = "Unknown";
    	
    	switch (disposition) {
    	
    	case SYNC_MODE_IGNORE: {
    		returnMe = "Ignore";			
    	}
    	break;
    		
		
	case SYNC_MODE_DOWNLOAD: {
		returnMe = "Download";
	}
	break;
	case SYNC_MODE_UPLOAD: {
		returnMe = "Upload Update";
	}
	break;
	case SYNC_MODE_UPLOAD_NEW: {
		returnMe = "Upload New";
	}
	break;
	
	case SYNC_MODE_DELETE_LOCAL: {
		returnMe = "Evict Local";
	}
	break;
	case SYNC_MODE_DELETE_CLOUD: {
		returnMe = "Delete Remote";			
	}
	break;
	case SYNC_MODE_RENAME_CLOUD: {
		returnMe = "Rename Remote";			
	}
	break;
	case SYNC_MODE_CONFLICT: {
		returnMe = "Conflict";			
	}
	break;
	case SYNC_MODE_RENAME_LOCAL: {
		returnMe = "Rename Local";
	}
	break;
        
        case SYNC_MODE_DOWNLOAD_UPDATE_METADATA_ONLY: {
                returnMe = "Download Metadata";
        }
        break;
    	
    }
    	return returnMe;
    }
    
    public String getJSONTitle() {
		String returnMe = null;
		
		// getString throws JSONException when "title" is missing, and that becomes null so callers
		// fall back to the local document.
		if (jsonRecord != null) {
		try {
			returnMe = jsonRecord.getString("title");
		} catch (JSONException e) {
			returnMe = null;
		}
		}
		
		return returnMe;
		
	}
	
    public String getLocalScriptTitle() {
    	String returnMe = "no_local_title";
    	if (document != null) {
    	returnMe = document.getTitle();
    	}
    	return returnMe;
    }
	
	/**
	 * Delegates to the running task's inProgress, so a task that keeps the base-class inProgress
	 * always reads as completed.
	 */
	public boolean hasCompleted() {
		return !theTask.inProgress();
	}	
	
	

	public String getScriptTitle() {
		String returnMe = "no_title_queueItem_default_title";
		
		// The remote title wins over the local one; e.g. a record titled "Act One" and a document
		// titled "Draft" give "Act One".
		if (getJSONTitle() != null) {
			returnMe = getJSONTitle();
		} else if (document != null) {
			returnMe = document.getTitle();
		}
		
		return returnMe;
	}
    
    public String getTitle() {
		String returnMe = "no_title_at_queueItem";
		
		// Local-only actions take the local name: an evicted copy uses the stored localTitle, and
		// new uploads and cloud renames use the document title even when a remote record exists.
		if (disposition == SYNC_MODE_DELETE_LOCAL ) {
			returnMe = localTitle;
		} else if (disposition == SYNC_MODE_UPLOAD_NEW || disposition == SYNC_MODE_RENAME_CLOUD) {
			returnMe = getLocalScriptTitle();
		} else {
			returnMe = getScriptTitle();
		}
    	return returnMe;
	}
	
	public String getScriptType() {
		String returnMe = "screenplay";
		// The remote type comes first; otherwise local codes are mapped to remote names, with
		// "film" and null becoming "screenplay", "av" becoming "audiovisual" and others passed
		// through; CXSyncTask.localTypeForSimpleType maps the other way.
		if (getJSONScriptType() != null) {
			returnMe = getJSONScriptType();
		} else if (document != null) {
                  String localType = document.getType();
                  if (localType == null) {
                        returnMe = "screenplay";
                  } else if (localType.equals("film")) {
                        returnMe = "screenplay";
                  } else if (localType.equals("av")) {
                        returnMe = "audiovisual";
                  } else {
                        returnMe = document.getType();
                  }
		}
		return returnMe;
	}
    
    public String getFetchURLString() {
    	String returnMe = null;
		
		if (jsonRecord != null) {
		try {
			// Reads the record's "content" key; a missing key yields null, as in the edit and
			// editMedia getters below.
			returnMe = jsonRecord.getString("content");
		} catch (JSONException e) {
			returnMe = null;
		}
		}
		
		return returnMe;    	
    }
    
    public String getEditURLString() {
    	String returnMe = null;
		
		if (jsonRecord != null) {
		try {
			returnMe = jsonRecord.getString("edit");
		} catch (JSONException e) {
			returnMe = null;
		}
		}
		
		return returnMe;    	
    }   
    
    public String getMediaEditURLString() {
    	String returnMe = null;
		
		if (jsonRecord != null) {
		try {
			returnMe = jsonRecord.getString("editMedia");
		} catch (JSONException e) {
			returnMe = null;
		}
		}
		
		return returnMe;    	
    }      
    
    public String getErrorMessage() {
    	return errorMessage;
    }
    
    public void setErrorMessage(String m) {
		errorMessage = m;
    	// Any call flags the item as errored, even with a null message.
    	hasError = true;
    	
    }
	
    /**
     * "x;taldevikType=novel" splits into ["x;", "novel"] and yields "novel". With no marker the whole
     * string comes back. Two or more markers give "screenplay".
     */
    private String simpleTypeForBigTypeRemoteFlavour(String bigType) {
        System.out.println(bigType);
        // A marker at the very end, as in "x;taldevikType=", leaves one segment because split
        // drops the trailing empty string, so "x;" comes back.
        String[] segments = bigType.split("taldevikType=");
        if (segments.length == 2) {
          return segments[1];
        } else if (segments.length == 1) {
          return segments[0];
        } else {
          return "screenplay";
        }
    }
    
        // reduces the remote type string to the part after "taldevikType="
	public String getJSONScriptType() {
		String returnMe = null;
		
		if (jsonRecord != null) {
			try {
                                // A record without "type" yields null, which makes getScriptType
                                // fall back to the local document.
                                String bigType = jsonRecord.getString("type");
				returnMe = simpleTypeForBigTypeRemoteFlavour(bigType);
			} catch (JSONException e) {
				returnMe = null;
			}
		}
		
		return returnMe;
	}   	
	
	public String getID() {
		String returnMe = null;
		
		if (jsonRecord != null) {
			try {
				returnMe = jsonRecord.getString("id");
			} catch (JSONException e) {
				returnMe = null;
			}
		}
		
		return returnMe;
	}	
	
	public String getScriptBody() {
		String returnMe = null;
		
		if (jsonRecord != null) {
			// Returns the same fixed XHTML page whenever a record exists, whatever the record
			// holds; only null versus non-null depends on the item.
			returnMe = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
					" <html xmlns=\"http://www.w3.org/1999/xhtml\">" +
					" <head> <title>HAND FORGED TITLE</title> <link rel=\"stylesheet\" type=\"text/css\" href=\"chrome://taldevik/content/editor.css\" />" +
					" <link rel=\"stylesheet\" type=\"text/css\" href=\"chrome://taldevik/content/style/film/USLetter/Normal.css\" /> " +
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /> </head> <body> " +
					"<p class=\"sceneheading\"><br />No Scene Heading but THis Burned One</p> </body> </html>";			
		}
		
		return returnMe;
	}


		public String getEtag() {
		String returnMe = null;
		
		if (jsonRecord != null) {
			try {
				// The etag from the record, or null when the key is absent.
				returnMe = jsonRecord.getString("etag");
			} catch (JSONException e) {
				returnMe = null;
			}
		}
		
		return returnMe;
	}   
}
