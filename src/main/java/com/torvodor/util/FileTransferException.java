package com.torvodor.util;

import java.io.IOException;

/**
 * File transfer exception to indicate an exception in file transfer
 * <pre>
 *     try 
 *     {
 *          ...
 *     } catch (FileTransferException ftpe)
 *     {
 *          // ...
 *     }
 * </pre>
 */
public class FileTransferException extends IOException
{
    /**
     * Default constructor
     */
    public FileTransferException()
    {
        // The attempt count stays zero and no cause is set.
        super();
    }
    
    /**
     * Constructor for more explicit error messages
     */
    public FileTransferException(String theMessage, int theAttemptCount, Exception theException)
    {
        super(theMessage);
        
        // super(theMessage) leaves the cause unset, so initCause can run once here; a null
        // exception gives a null cause.
        initCause(theException);
        itsAttemptCount = theAttemptCount;
    }
    
    /**
     * Get the number of times the file transfer was attempted
     * @return int
     */
    public int getAttemptCount()
    {
        return itsAttemptCount;
    }
    
    ////
    // Private member data
    private int itsAttemptCount = 0;
}
