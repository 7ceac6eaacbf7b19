/*
 * ApiException subtype for Powerscribe failures, with named constants for specific error code
 * values. Its constructors only forward to ApiException, so the single-string form also parses
 * "<number>:<message>" text.
 */
package com.torvodor.viewer.integration.voicelink.api;

public class PowerscribeException extends ApiException
{
	private static final long serialVersionUID = 5044012455181956264L;
	/**
	 * The codes are negative longs, so a message such as "-2147220504: text" parses to
	 * UNINITIALIZED_ERROR.
	 */
	public static final long UNINITIALIZED_ERROR = -2147220504L;
	public static final long ALREADY_LOGGED_IN_ERROR = -2147220488L;
	public static final long OTHER_START_EDIT_ERROR = -2147220463L;
	public static final long ALREADY_EDIT_ERROR = -2147220458L;
	public static final long INSUFFICIENT_PRIVILEGE_ERROR = -2147220437L;
	public static final long NO_DICTATION_ERROR = -2147220467L;
	public static final long NO_REPORT_ERROR = -2147220468L;
	public static final long NOINTERFACE_HRESULT = -2147467262L;
	public static final long REGDB_E_CLASSNOTREG_HRESULT = -2147221164L;

	public PowerscribeException(String theMessage)
	{
		super(theMessage);
	}

	public PowerscribeException(long theError)
	{
		super(theError);
	}

	public PowerscribeException(String theMessage, long theError)
	{
		super(theMessage, theError);
	}
}
