/*
 * Checked exception that the launch handlers throw for a failed step; handle sends its message
 * back to the client.
 */
package com.zennerel.pacs.viewer.launch.service;

public class ViewerLaunchServiceException extends Exception
{

	private static final long serialVersionUID = -4369495833920570722L;

	public ViewerLaunchServiceException(final String msg)
	{
		super(msg);
	}

	public ViewerLaunchServiceException(Throwable e)
	{
		super(e);
	}

	public ViewerLaunchServiceException(final String msg, Throwable e)
	{
		super(msg, e);
	}
}
