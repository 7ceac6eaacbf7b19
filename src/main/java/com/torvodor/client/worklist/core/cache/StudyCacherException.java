package com.torvodor.client.worklist.core.cache;

import java.io.IOException;

/**
 * Base class for all study cacher errors/exceptions.
 * 
 */
public class StudyCacherException extends IOException
{
	/**
	 * Default constructor
	 */
	public StudyCacherException()
	{
	}

	/**
	 * Creates an exception instance with the given error message.
	 * 
	 * @param theMessage
	 *            Error message
	 */
	public StudyCacherException(String theMessage)
	{
		super(theMessage);
	}

	/**
	 * Creates an exception instance with the given error message and underlying exception.
	 * 
	 * @param theMessage
	 *            Error message
	 * @param theTheException
	 *            Underlying exception
	 */
	public StudyCacherException(String theMessage, Throwable theTheException)
	{
		super(theMessage);
		// The underlying exception is kept in its own field and read through getException; it is
		// not passed to the IOException constructor. Field initializers run before this line, so
		// the "= null" default does not overwrite it.
		itsException = theTheException;
	}

	/**
	 * Returns the underlying exception, or <b>null</b> if there isn't one.
	 * 
	 * @return Exception
	 */
	public Throwable getException()
	{
		return itsException;
	}

	/**
	 * Underlying exception
	 */
	private Throwable itsException = null;
}
