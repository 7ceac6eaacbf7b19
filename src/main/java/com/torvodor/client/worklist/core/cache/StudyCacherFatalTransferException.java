/*
 * Fatal transfer failure that also carries how many attempts were made before it was thrown.
 */
package com.torvodor.client.worklist.core.cache;

/**
 * Fatal transfer exceptions occur when cached images cannot be transferred.
 * 
 */
public class StudyCacherFatalTransferException extends StudyCacherFatalException
{
	public StudyCacherFatalTransferException()
	{
	}

	public StudyCacherFatalTransferException(String theMessage, int theAttemptCount, Throwable theException)
	{
		super(theMessage, theException);
		itsAttemptCount = theAttemptCount;
	}

	public int getAttemptCount()
	{
		return itsAttemptCount;
	}

	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int itsAttemptCount = 0;
}
