/*
 * Marks a study cacher failure as fatal, adding no state to StudyCacherException.
 */
package com.torvodor.client.worklist.core.cache;

/**
 * Fatal StudyCacher exception.
 */
public class StudyCacherFatalException extends StudyCacherException
{
	public StudyCacherFatalException()
	{
	}

	public StudyCacherFatalException(String theMessage)
	{
		super(theMessage);
	}

	public StudyCacherFatalException(String theMessage, Throwable theTheException)
	{
		// Parent keeps the cause for getException().
		super(theMessage, theTheException);
	}
}
