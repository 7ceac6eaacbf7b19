package com.torvodor.util;

import java.io.File;
import java.util.Date;

/**
 * Container to store the creation Date of a file along with 
 * the file itself.
 * 
 */
class FileInfo
{
    /**
     * Creates a container for the given file and time
     */
    public FileInfo(File theFile, Date theTime)
    {
        // Both references are stored as given, with no null check or copy, so later changes to the
        // Date show through getTime.
        itsFile = theFile;
        itsTime = theTime;
    }
    
    /**
     * Get the file passed to the constructor
     */
    public File getFile()
    {
        return itsFile;
    }
    
    /**
     * Get the time passed to the constructor
     */
    public Date getTime()
    {
        return itsTime;
    }
    
    /**
     * Creation time
     */
    Date itsTime;
    
    /**
     * File
     */
    private File itsFile;
}
