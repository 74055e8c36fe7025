package com.taldevik.script;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists and opens script files in one directory given at construction.
 */
public class ScriptFileManager
{
    File mDirectory;

    /**
     * Unchecked, so callers need not declare it. Thrown whenever listing gives no matching names.
     */
    public class NoScriptsFoundException extends java.lang.RuntimeException
    {
        private static final long serialVersionUID = -5934436931750516997L;

        public NoScriptsFoundException()
        {
            super("No scripts were found in the external storage");
        }
    }

    public ScriptFileManager( File directory )
    {
        super();
        mDirectory = directory;
    }

    /**
     * Checks if external storage is available for read.
     */
    public static final boolean externalStorageIsReadable()
    {
        String state = Environment.getExternalStorageState();

        if ( state.equals( Environment.MEDIA_MOUNTED ) || state.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) )
            return true;

        return false;
    }

    /**
     * Checks if external storage is available for read and write.
     */
    public static final boolean externalStorageIsReadableAndWritable()
    {
        String state = Environment.getExternalStorageState();

        if ( state.equals( Environment.MEDIA_MOUNTED ) )
            return true;

        return false;
    }

    /**
     * Returns an array of strings corresponding to the filenames of the
     * Taldevik files in the directory.
     *
     * @return array of strings corresponding to filenames of Taldevik files
     */
    public String[] getListOfFiles() throws NoScriptsFoundException
    {
        // A name matches if it contains one of these markers anywhere, not only at the end, so
        // "x.film.bak" matches too.
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String filename )
            {
                return filename.contains( ".film" )  ||
                       filename.contains( ".theatre" ) ||
                       filename.contains( ".av" ) ||
                       filename.contains( ".radio" ) ||
                       filename.contains( ".comic" );
            }
        };

        String[] list;
        try
        {
            // File.list returns null when the path is not a readable directory. That and an empty
            // array both become NoScriptsFoundException, so a normal return always holds at least
            // one name.
            list = mDirectory.list( filter );
        }
        catch ( NullPointerException e )
        {
            // Reached when mDirectory is null.
            throw new NoScriptsFoundException();
        }

        if ( list == null || list.length <= 0 )
            throw new NoScriptsFoundException();

        return list;
    }

    /**
     * Returns the number of scripts in the directory.
     */
    public int getNumberOfScripts()
    {
        // Throws NoScriptsFoundException instead of returning 0 when nothing matches.
        String[] list = getListOfFiles();
        return ( list != null ) ? list.length : 0;
    }

    public File getFile( String filename )
    {
        return new File( mDirectory, filename );
    }

    public ScriptDocument getDocument( String filename )
    {
        return new ScriptDocument( getFile( filename ) );
    }
}
