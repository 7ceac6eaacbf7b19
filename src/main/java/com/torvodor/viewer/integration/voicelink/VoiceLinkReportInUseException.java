/*
 * A VoiceLinkException subtype that callers can catch separately; both constructors pass their
 * argument straight through.
 */
package com.torvodor.viewer.integration.voicelink;

public class VoiceLinkReportInUseException extends VoiceLinkException
{
	public VoiceLinkReportInUseException(Exception e)
	{
		super(e);
	}
	
	public VoiceLinkReportInUseException(String msg)
	{
		super(msg);
	}
}
