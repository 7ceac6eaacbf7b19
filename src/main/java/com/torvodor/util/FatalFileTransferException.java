package com.torvodor.util;

/**
 * File transfer exception for a failure that another attempt would not mend, such as a
 * refused request or a local write error.
 */
public class FatalFileTransferException extends FileTransferException
{
    public FatalFileTransferException(String theMessage, int theAttemptCount, Exception theException)
    {
        super(theMessage, theAttemptCount, theException);
    }
}
