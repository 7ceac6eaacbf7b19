package com.torvodor.client.worklist.core.cache;

/**
 * Transfer exceptions occur when cached images cannot be transferred.
 * 
 */
public class StudyCacherTransferException extends StudyCacherException
{
	/**
	 * Default constructor
	 */
	public StudyCacherTransferException()
	{
	}

	/**
	 * Creates an exception instance with the given error message, attempt count and underlying exception.
	 * 
	 * @param theMessage
	 *            Error message
	 * @param theAttemptCount
	 *            Attempt count
	 * @param theException
	 *            Underlying exception
	 */
	public StudyCacherTransferException(String theMessage, int theAttemptCount, Throwable theException)
	{
		super(theMessage, theException);
		// The attempt count stays 0 when the default constructor is used. The initializer runs
		// before this assignment, so it does not reset a given count.
		itsAttemptCount = theAttemptCount;
	}

	/**
	 * Returns the cumulative attempt count when attempting to cache the image.
	 * 
	 * @return Attempt count
	 */
	public int getAttemptCount()
	{
		return itsAttemptCount;
	}

	/**
	 * Attempt count for the requests which resulted in this exception, or <b>0</b> if not given.
	 */
	private int itsAttemptCount = 0;
}
