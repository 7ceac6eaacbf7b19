/*
 * Checked exception that carries a numeric error code beside its message. The single-string
 * constructor splits text of the form "<number>:<message>" into those two parts. Any other text is
 * kept whole, with UNSPECIFIED_ERROR as the code.
 */
package com.torvodor.viewer.integration.voicelink.api;

public class ApiException extends Exception
{
	private static final long serialVersionUID = 3851722954946331539L;
	public static final long UNSPECIFIED_ERROR = -1;
	public static final long NO_ERROR = 0;

	private long itsError;
	
	public ApiException(String theMessage)
	{
		// Example: "42: link down" gives message "link down" and error 42, while "busy: retry"
		// keeps the whole text and gets -1. theMessage must not be null, because indexOf is called
		// on it.
		this(extractMessage(theMessage), extractError(theMessage));
	}

	public ApiException(long theError)
	{
		this("", theError);
	}

	public ApiException(String theMessage, long theError)
	{
		super(theMessage);
		itsError = theError;
	}

	public long getError()
	{
		return itsError;
	}
	
	private static String extractMessage(String theMessage)
	{
		String aMessage = theMessage;

		if (isCompound(theMessage) == true)
		{
			aMessage = theMessage.substring(theMessage.indexOf(':') + 1).trim();
		}

		return aMessage;
	}
	
	private static long extractError(String theMessage)
	{
		long anError = UNSPECIFIED_ERROR;
		
		if (isCompound(theMessage) == true)
		{
			try
			{
				anError = Long.parseLong(theMessage.substring(0, theMessage.indexOf(':')));
			}
			catch (Exception e)
			{
			}
		}
		
		return anError;
	}	
	
	private static boolean isCompound(String theMessage)
	{
		boolean aIsCompound = false;
		int anIndex = theMessage.indexOf(':');
		
		// Index must be above zero, so ":text" stays whole; a signed prefix such as "-5" still
		// parses.
		if (anIndex > 0)
		{
			String aPrefix = theMessage.substring(0, anIndex);
			
			try
			{
				Long.parseLong(aPrefix);
				aIsCompound = true;
			}
			catch (Exception anUnusedException)
			{
				aIsCompound = false;
			}
		}
		
		return aIsCompound;
	}
}
