package com.torvodor.viewer.integration.voicelink;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base type for the report exceptions, built from either a cause or a message.
 */
public class VoiceLinkException extends Exception
{
	public VoiceLinkException(Exception e)
	{
		super(e);
	}
	
	public VoiceLinkException(String msg)
	{
		super(msg);
	}

	/**
	 * The default Exception.printStackTrace() writes to System.err.
	 * This method returns a String with the Exception stack trace.
	 * @return java.lang.String - the stack trace.
	 */
	public String printStackTrace2String()
	{
		String exStr = "";
		// If writing the trace fails, a fallback text containing the message is returned, so the
		// result is never null.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			this.printStackTrace(pw);
			exStr = sw.toString();

			sw.close();
			pw.close();

		} catch (Exception e) {
			exStr = "Could not get the stack trace. Exception: " + this.getMessage();
		}

		return exStr;
	}
}
