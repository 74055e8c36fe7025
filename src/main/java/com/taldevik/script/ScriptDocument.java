/*
 * Manages one script stored as a directory that holds info.plist metadata, script.xhtml content
 * and temp.xhtml. The getters for type, title, id, etag and the delete flag parse info.plist again
 * on each call and return a fallback on failure. loadMetadata instead keeps a parsed copy in
 * mMetadata, which getMetadata, updateMetadataWithJSON and saveMetadata read, replace and write
 * back. JSON objects and plist-style maps are converted recursively in both directions, while the
 * modified and renamed sync flags are kept through Script's helpers, keyed by the directory.
 */
package com.taldevik.script;

import android.util.Log;

import com.taldevik.plist.PlistFormatException;
import com.taldevik.plist.PlistParser;
import com.taldevik.plist.PlistSerializer;
import com.taldevik.script.activity.Script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptDocument {
	/**
	 * Every file path is built under this directory; nothing here checks that it exists.
	 */
	private File mDirectory;
	// Holds a copy of the contents of info.plist
	private Map<String, Object> mMetadata;

	public ScriptDocument(File directory)
	{
		mDirectory = directory;		
	}
	
	/**
	 * Reads the dirty flag that Script keeps for this directory, not the modifiedSinceLastSync key
	 * in info.plist.
	 */
	public boolean getModifiedSinceLastSync()
	{
	    return (Script.getScriptFlaggedAsDirty(mDirectory));
	}
	
	public void setModifiedSinceLastSync(boolean modified)
	{
	    if (modified)
	    {
	        Script.setScriptFlaggedAsDirty(mDirectory);
	    } else {
	        Script.setScriptFlaggedAsClean(mDirectory);
	    }
	}
	
	public boolean getRenamedSinceLastSync()
    {
        return (Script.getScriptFlaggedAsRenamed(mDirectory));
    }
    
    public void setRenamedSinceLastSync(boolean renamed)
    {
        if (renamed)
        {
            Script.setScriptNameChangeFlagDirty(mDirectory);
        } else {
            Script.setScriptNameChangeFlagClean(mDirectory);
        }
    }
	
	/**
	 * Parses info.plist again on each call, and any read or parse failure falls back to "film". A
	 * plist without a type key returns null, not the fallback.
	 */
	public String getType()
	{
	    try {
            File f = getMetadataFile();
            BufferedInputStream infoIn = new BufferedInputStream(new FileInputStream(f), 8192); 
            Map<String,Object> contentMap = (Map<String, Object>) PlistParser.parsePlist(infoIn);
            infoIn.close();
		    return (String) contentMap.get("type");
	    } catch (FileNotFoundException fnfe)
	    {
	        fnfe.printStackTrace();
	    } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (PlistFormatException e) {
            e.printStackTrace();
        }
        return "film";
	}
	
	public String getTitle()
	{
	    String title = null;
	    try {
	        File f = getMetadataFile();
	        BufferedInputStream infoIn = new BufferedInputStream(new FileInputStream(f), 8192); 
            Map<String,Object> contentMap = (Map<String, Object>) PlistParser.parsePlist(infoIn);
            infoIn.close();
            title = (String) contentMap.get("title");
        } catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (PlistFormatException pfe) {
            pfe.printStackTrace();
        }
        // Covers both a failed read and a plist with no title key, so both cases give "Untitled".
        if (title == null)
        {
            title = "Untitled";
        }
        return title;
	}
	
	/**
	 * Returns null on a read failure or a missing key; a parse error is swallowed without printing
	 * a trace, unlike the read errors.
	 */
	public String getID()
	{
	    try {
            File f = getMetadataFile();
            BufferedInputStream infoIn = new BufferedInputStream(new FileInputStream(f), 8192); 
            Map<String,Object> contentMap = (Map<String, Object>) PlistParser.parsePlist(infoIn);
            infoIn.close();
            return (String) contentMap.get("id");
        } catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (PlistFormatException pfe) {
            
        }
        return null;
	}
	
	/**
	 * Follows the same fallback rules as getID, for the etag key.
	 */
	public String getEtag()
    {
        try {
            File f = getMetadataFile();
            BufferedInputStream infoIn = new BufferedInputStream(new FileInputStream(f), 8192); 
            Map<String,Object> contentMap = (Map<String, Object>) PlistParser.parsePlist(infoIn);
            infoIn.close();
            return (String) contentMap.get("etag");
        } catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (PlistFormatException pfe) {
            
        }
        return null;
    }

	/**
	 * getCanonicalPath resolves the directory and can throw IOException, which each path getter
	 * passes on to its caller.
	 */
	protected File getMetadataFile() throws IOException
	{
		return new File(this.mDirectory.getCanonicalPath() + 
				File.separator + "info.plist");
	}

	/**
	 * True once loadMetadata or updateMetadataWithJSON has filled mMetadata; the per-key getters
	 * do not depend on it.
	 */
	public boolean isMetadataLoaded()
	{
		return (mMetadata != null);
	}

	
	public boolean isScriptFilePresent()
	{
		try {
			File script = getScriptFile();
			return script.exists();
		} catch (Exception e)
		{
			// Resolving the script path can fail; treat that as not present.
			return false;
		}
	}

	/**
	 * A missing file, a parse failure or an absent key all give false.
	 */
	public boolean isScriptFlaggedForDelete()
	{
		try {
            File f = getMetadataFile();
            BufferedInputStream infoIn = new BufferedInputStream(new FileInputStream(f), 8192); 
            Map<String,Object> contentMap = (Map<String, Object>) PlistParser.parsePlist(infoIn);
            infoIn.close();
            try {
                Boolean b = (Boolean) contentMap.get("flaggedForLocalDelete");
                if (b != null)
                {
                    return b.booleanValue();
                }
            } catch (ClassCastException cce)
            {
                //The flag may also be stored as a string; any value counts as set
                String s = (String) contentMap.get("flaggedForLocalDelete");
                if (s != null)
                {
                    return true;
                }
            }
        } catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } catch (PlistFormatException pfe) {
            pfe.printStackTrace();
        }
        return false;
	}
	
	public void loadMetadata() throws IOException
	{
		
		// The stream is opened outside the try, so a missing info.plist throws
		// FileNotFoundException straight to the caller. Once parsing has been attempted, the
		// finally block closes the stream.
		BufferedInputStream metadataIn = new BufferedInputStream(new FileInputStream(getMetadataFile()), 8192);
		try {
			mMetadata = (Map<String, Object>) PlistParser.parsePlist(metadataIn);
		} catch (PlistFormatException pfe)
		{
			throw new IOException("Invalid plist data");
		} catch (ClassCastException cce)
		{
			// Thrown when the parsed root is not a Map; because the assignment never completes,
			// mMetadata keeps its earlier value in every failure case.
			throw new IOException("Plist root object is not a dictionary");
		} finally {
			metadataIn.close();
		}
	}
	
	public File getScriptFile() throws IOException
	{
		return new File(this.mDirectory.getCanonicalPath() 
				+ File.separator + "script.xhtml");
	}
	
	public File  getTempFile() throws IOException
	{
		return new File(this.mDirectory.getCanonicalPath() 
	    		+ File.separator + "temp.xhtml");
	}
	
	/**
	 * JSONObject.NULL becomes null, and nested arrays and objects are converted recursively. An
	 * element whose get throws is logged and skipped, so the items after it each move down one
	 * index.
	 */
	private List<Object> convertJSONArrayToList(JSONArray jArray)
	{
		int l = jArray.length();
		
		List<Object> outList = new ArrayList<Object>(l);
		for (int i = 0; i < l; i++)
		{
			try {
				Object o = jArray.get(i);
				if (o == JSONObject.NULL)
				{
					outList.add(null);
				} else if (o instanceof JSONArray)
				{
					outList.add(convertJSONArrayToList((JSONArray)o));
				} else if (o instanceof JSONObject)
				{
					outList.add(convertJSONObjectToMap((JSONObject)o));
				} else {
					outList.add(o);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return outList;
	}
	
	/**
	 * Mirrors the array conversion for objects; a null entry is kept as a key that maps to null.
	 */
	private Map<String, Object> convertJSONObjectToMap(JSONObject jObject)
	{
		Map<String, Object> out = new HashMap<String, Object>();
		
		Iterator<String> keys = jObject.keys();
		while (keys.hasNext())
		{
			try {
				String k = keys.next();
				Object o = jObject.get(k);
				if (o == JSONObject.NULL)
				{
					out.put(k, null);
				} else if (o instanceof JSONArray)
				{
					out.put(k, convertJSONArrayToList((JSONArray)o));
				} else if (o instanceof JSONObject)
				{
					out.put(k, convertJSONObjectToMap((JSONObject)o));
				} else {
					out.put(k, o);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return out;
	}
	
	/**
	 * Converts the other way, for writing JSON: null becomes JSONObject.NULL, Maps and Lists are
	 * converted recursively, and other values are put as they are.
	 */
	private JSONArray convertListToJSONArray(List<Object> l)
	{
		JSONArray a = new JSONArray();
		for (Object o:l)
		{
			if (o == null)
			{
				a.put(JSONObject.NULL);
			} else if (o instanceof Map)
			{
				a.put(convertMapToJSONObject((Map<String, Object>)o));
			} else if (o instanceof List) {
				a.put(convertListToJSONArray((List<Object>) o));
			} else {
				a.put(o);
			}
		}
		return a;
	}
	
	/**
	 * A key whose put throws JSONException, such as one holding a NaN double, is logged and left
	 * out of the result.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject convertMapToJSONObject(Map<String, Object> m)
	{
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e:m.entrySet())
		{
			try {
				Object v = e.getValue();
				Object parsedObject;
				if (v == null)
				{
					parsedObject = JSONObject.NULL;
				} else if (v instanceof Map)
				{
					parsedObject = convertMapToJSONObject((Map<String, Object>)v);
				} else if (v instanceof List) {
					parsedObject = convertListToJSONArray((List<Object>) v);
				} else {
					parsedObject = v;
				}
				o.put(e.getKey(), parsedObject);
			} catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		return o;
	}
	
	/**
	 * Converts the cached map, so loadMetadata or updateMetadataWithJSON must have run first.
	 */
	public JSONObject getMetadata()
	{
		return convertMapToJSONObject(mMetadata);
	}
	
	/**
	 * Uses the text after "taldevikType=", then maps screenplay to film and audiovisual to av. For
	 * example, "a;taldevikType=audiovisual" gives "av". Without the marker the whole string is used;
	 * more than one marker gives "film".
	 */
	private String simpleTypeForBigType(String bigType)
	{
		// A string that ends in the marker, like "a;taldevikType=", splits into one element
		// because trailing empty strings are dropped, so "a;" is returned.
		String[] typeSplitArray = bigType.split("taldevikType=");
		String simpleType;
		if (typeSplitArray.length == 2)
		{
			simpleType = typeSplitArray[1];
		} else if (typeSplitArray.length == 1) {
			simpleType = typeSplitArray[0];
		} else {
			 simpleType = "film";
		}
		
		if (simpleType.equals("screenplay"))
		{
			simpleType = "film";
		} else if (simpleType.equals("audiovisual"))
			{
				simpleType = "av";
			}		
			return simpleType;
	}
	
	/**
	 * Replaces the whole cached map rather than merging into it; nothing is written to disk until
	 * saveMetadata runs.
	 */
	public void updateMetadataWithJSON(JSONObject json) throws IOException
	{
	    try {
    		mMetadata = convertJSONObjectToMap(json);
	    } catch (Exception e) {
	        //Conversion failures are ignored
	    }
	}
	
	public void updateMetadataWithJSONWithSave(JSONObject json) throws IOException
	{
		this.updateMetadataWithJSON(json);
		// Clears the dirty flag before writing; if saveMetadata then throws, the flag stays
		// cleared.
		this.setModifiedSinceLastSync(false);
		saveMetadata();
		
	}
	
	/**
	 * Moves the temp file onto script.xhtml with File.renameTo. The result reflects only whether
	 * the script path resolved, since the boolean that renameTo returns is not read.
	 */
	public boolean updateScriptContentFromTempfile(File tempfile)
	{
		boolean success = false;
		try {
			
			File contentFile = getScriptFile();
			tempfile.renameTo(contentFile);
			success = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			success = false;
		}
		return success;
		
	}
	
	/**
	 * Writes a new info.plist holding the type, the title and a false modifiedSinceLastSync, but
	 * only when none exists; an existing file is left untouched. For example, shortType
	 * "screenplay" is stored as "film". Returns false only when the path cannot be resolved, while
	 * write errors are just logged.
	 */
	public boolean saveDownloadedMetadataWithScriptTitleAndScriptType(String title, String shortType )
	{
		String fileNameStr = null;
		boolean success = true;

		String bigType =  shortType;
		if (bigType.equals("screenplay"))
		{
			bigType = "film";
		} else if (bigType.equals("audiovisual"))
		{
			bigType = "av";
		}
		
		try {
			File contentFile = getMetadataFile();
			// The path is kept as text and reopened as a File below; if resolving it fails,
			// success becomes false and the write is skipped.
			fileNameStr = String.format("%s", contentFile);
		} catch (IOException ioe) {
			Log.w("ExternalStorage", "Error getting path to info.plist file", ioe);
			success = false;
		}
		
		// create a File object to store the new info
		if (success)
		{
			File metadataFile = new File(fileNameStr);

			if (!metadataFile.exists())
			{
				try {
					BufferedOutputStream metadataOut = new BufferedOutputStream(new FileOutputStream(metadataFile), 8192);
					Map<String ,Object> metadataMap = new HashMap<String, Object>(2);
					metadataMap.put("type", bigType);
					metadataMap.put("title", title);
					metadataMap.put("modifiedSinceLastSync", new Boolean(false));
					PlistSerializer serializer = new PlistSerializer();
					serializer.setOutput(metadataOut,"UTF-8");
					serializer.serializePlist(metadataMap);
					metadataOut.close();
				} catch (IOException e) {
					Log.w("ExternalStorage", "Error writing file", e);
				} catch (PlistFormatException pfe) {
					Log.w("ExternalStorage", "Error writing file", pfe);
				}
			}
		}
		return success;
	}
	
	/**
	 * Overwrites info.plist with the cached map, creating the file first when it is absent; a
	 * PlistFormatException is rethrown as an IOException carrying its message.
	 */
	public void saveMetadata() throws IOException
	{
		try 
        {
			File metadataFile = getMetadataFile();
			if (!metadataFile.exists())
			{
				metadataFile.createNewFile();
			}
            BufferedOutputStream metadataOut = new BufferedOutputStream(new FileOutputStream(metadataFile), 8192);
            PlistSerializer serializer = new PlistSerializer();
            serializer.setOutput(metadataOut, "UTF-8");
            serializer.serializePlist(mMetadata);
            metadataOut.close();
		} catch (PlistFormatException pfe)
		{
			throw new IOException(pfe.getMessage());
		}
	}
	
	/**
	 * Deletes each direct child of the directory and then the directory itself. File.delete does
	 * not remove a non-empty subdirectory, and in that case the directory also stays. Returns true
	 * whenever no exception is thrown.
	 */
	public boolean evictLocalScript()
	{
		boolean success = false;
		try {
			if (mDirectory.isDirectory())
			{
			    String[] children = mDirectory.list();
			    for (int i = 0; i < children.length; i++){
			        new File(mDirectory, children[i]).delete();
			    }
			}
		    mDirectory.delete();
		    success = true;
		} catch (Exception e)
		{
			//don't care
		}
		return success;
	}
}
