/*
 * A VoiceLinkException subtype for separate handling; both constructors forward their argument
 * unchanged.
 */
package com.torvodor.viewer.integration.voicelink;

public class VoiceLinkReportNoSoundException extends VoiceLinkException
{
	public VoiceLinkReportNoSoundException(Exception e)
	{
		super(e);
	}
	
	public VoiceLinkReportNoSoundException(String msg)
	{
		super(msg);
	}
}
