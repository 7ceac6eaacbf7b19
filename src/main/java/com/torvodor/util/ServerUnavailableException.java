package com.torvodor.util;

/**
 * This exception indicates that we could not contact one of our servers.
 */
public class ServerUnavailableException extends Exception
	{
    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public ServerUnavailableException()
		{
        super();
		}

    public ServerUnavailableException(String theMessage)
		{
        super(theMessage);
		}

    public ServerUnavailableException(String    theMessage,
                                      Throwable theCause)
        {
        super(theMessage, theCause);
        }
    }

// End of class ServerUnavailableException
