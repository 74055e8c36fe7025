/*
 * Caches comment lists as JSON text, one file per asset URI, in a comments folder under the app
 * cache directory. A read returns an empty array when the file is missing or unreadable. A write
 * drops errors silently, and clear deletes the folder's files.
 */
package com.taldevik.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;

public class CommentsCache
{
	public static int BUFFER_SIZE = 8192;
	public static String ENCODING = "UTF-8";
	
	public static JSONArray getCommentsForAsset(String assetUri)
	{
		try
		{
			InputStream in = new FileInputStream(getCachedCommentsFilePath(assetUri));
	
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
	
			StringBuilder builder = new StringBuilder();
	
			String line;
			// Lines are joined with no separator, so line breaks in the file are lost; JSON
			// tolerates this outside string values.
			while ((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
	
			reader.close();
			return new JSONArray(builder.toString());
		}
		catch (Exception e)
		{
			// Any failure, including a missing file or bad JSON, yields an empty array rather than
			// an error.
			return new JSONArray();
		}
	}

    public static void addComments(String assetUri, JSONArray comments)
    {
		try
		{
			Writer writer = new OutputStreamWriter(
					new FileOutputStream(getCachedCommentsFilePath(assetUri)), ENCODING);

			writer.write(comments.toString());
			writer.close();
		}
		catch (Exception e)
		{
			// no-op
		}
    }

    private static String getCachedCommentsFilePath(String assetUri)
    {
        // The asset URI is used directly as the file name, e.g. "abc" gives
        // <cache>/comments/abc.txt.
        return getCachedCommentsDirectoryPath() + File.separator + assetUri + ".txt";
    }

    private static String getCachedCommentsDirectoryPath()
    {
        File cacheDirectory = new File(ScriptApplication.getContext().getCacheDir().getAbsolutePath()
                + File.separator + "comments");
        if (!cacheDirectory.exists()) {
            // The folder is created on demand each time a path is requested.
            cacheDirectory.mkdir();
        }
        return cacheDirectory.getAbsolutePath();
    }

    public static void clear()
    {
        try {
            File dir = new File(getCachedCommentsDirectoryPath());
            // If listFiles returns null, the resulting exception is caught and clear does nothing.
            for (File f: dir.listFiles()) {
                f.delete();
            }
        }
        catch (Exception ex) {
        }
    }
}
