/*
 * A VoiceLinkException subtype with its own catch type; both constructors simply delegate to the
 * parent.
 */
package com.torvodor.viewer.integration.voicelink;

public class VoiceLinkReportNoPrivilegeException extends VoiceLinkException
{
	public VoiceLinkReportNoPrivilegeException(Exception e)
	{
		super(e);
	}
	
	public VoiceLinkReportNoPrivilegeException(String msg)
	{
		super(msg);
	}
}
