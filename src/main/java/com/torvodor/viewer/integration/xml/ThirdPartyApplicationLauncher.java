/*
 * Starts an external program described by key=value pairs in an authentication record, keeps the
 * resulting process, and can later run logout commands and stop it. launchApplication parses the
 * record and calls executeProcess; shutdownApplication runs the logout commands it collected, then
 * destroys the process. Login data is held in a static map keyed by application name, shared by
 * every launcher instance.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ThirdPartyApplicationLauncher
{
	/** Logger for this class and subclasses */
	private Logger itsLogger = getLogger();

	private Process itsThirdPartyApplicationProcess;

	/**
	 * Static, so a value stored through one launcher is visible through all of them; a later put
	 * for the same application name replaces the earlier one.
	 */
	private static HashMap<String, AuthData> itsUserInformation = new HashMap<String, AuthData>();

	private static HashMap<String, String> itsOtherdata = new HashMap<String, String>();

	/**
	 * Filled by launchApplication and run in order by shutdownApplication.
	 */
	private List<String> itsLogoutCommandList = new ArrayList<String>();

	private static final String COMMAND_LINE_LAUNCH = "commandlinelaunch=";

	private static final String THE_COMMAND_LINE = "thecommandline=";

	private static final String LOGOUT_COMMAND_LINE_LAUNCH = "logoutcommandline=";

	/**
	 * Launch the external application
	 * 
	 * @param theAuthData
	 */
	public IApplicationLauncher.ErrorCode launchApplication(final AuthData theAuthData)
	{
		String aCommandLine = "";
		boolean isCommandLineLaunch = false;

		try
		{
			if (theAuthData != null)
			{
				if (theAuthData.getApplicationOther() != null)
				{
					// GATHER THE INFO from Other Field
					final String anOtherData = theAuthData.getApplicationOther();
					itsLogger.info("Application Configuration : " + anOtherData);

					// check for theCommandLine and commandLineLaunch before check for others in case the app other
					// contains other fields instead
					final String theOtherData = anOtherData.toLowerCase();
					// Pairs are parsed only if either launch key appears somewhere in the
					// lowercased text, so a record holding only a logout command is not parsed.
					if ((theOtherData.indexOf(THE_COMMAND_LINE) >= 0) || (anOtherData.toLowerCase().indexOf(COMMAND_LINE_LAUNCH) >= 0))
					{
						final String[] aKeyValuePairArray = StringUtils.split(anOtherData, ";");
						for (final String aKeyValuePair : aKeyValuePairArray)
						{
							// Keys match case-insensitively, but values are cut from this
							// lowercased copy, so the command line and logout commands are
							// lowercase too. Example:
							// "TheCommandLine=C:\Run.bat;commandLineLaunch=TRUE" yields
							// "c:\run.bat" and true. A space before a key stops it from matching.
							final String aValue = aKeyValuePair.toLowerCase();
							if (aValue.startsWith(THE_COMMAND_LINE))
							{
								aCommandLine = aValue.substring(THE_COMMAND_LINE.length());
							}
							else if (aValue.startsWith(COMMAND_LINE_LAUNCH))
							{
								final String aCommandLineLaunch = aValue.substring(COMMAND_LINE_LAUNCH.length());
								isCommandLineLaunch = "true".equalsIgnoreCase(aCommandLineLaunch);
							}
							else if (aValue.startsWith(LOGOUT_COMMAND_LINE_LAUNCH))
							{
								itsLogoutCommandList.add(aValue.substring(LOGOUT_COMMAND_LINE_LAUNCH.length()).trim());
							}
						}
					}
				} // End of if (theAuthData.getApplicationOther() != null)

			}// End of if (theAuthData != null)
		}// end of try
		catch (final Exception anException)
		{
			itsLogger.warn(anException.getMessage());
			return IApplicationLauncher.ErrorCode.CODE_CANNOT_FIND_CONFIGURATION;
		}

		// Both are required: a null record, a missing launch flag, a flag other than "true", or an
		// empty command all give invalid configuration.
		if (!isCommandLineLaunch || (aCommandLine.length() <= 0))
		{
			return IApplicationLauncher.ErrorCode.CODE_INVALID_CONFIGURATION;
		}
		else
		{
			try
			{
				itsThirdPartyApplicationProcess = ThirdPartyApplicationLauncher.executeProcess(aCommandLine, itsLogger);
			}
			catch (final Exception anException)
			{
				itsLogger.warn(anException.getMessage());
				return IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_FAILURE;
			}
		}

		return IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_SUCCESS;
	}

	/**
	 * shutdown the external application
	 */
	public boolean shutdownApplication()
	{
		try
		{
			// An exception from any logout command ends the loop, skips destroy and returns false.
			if (itsLogoutCommandList.size() > 0)
			{
				for (final String aCommand : itsLogoutCommandList)
				{
					ThirdPartyApplicationLauncher.executeProcess(aCommand, itsLogger);
				}
			}

			if (itsThirdPartyApplicationProcess != null)
			{
				itsThirdPartyApplicationProcess.destroy();
			}
		}
		catch (final Exception anException)
		{
			itsLogger.warn("Error while killing the third party application." + anException.getMessage());
			return false;
		}

		return true;
	}

	protected abstract Logger getLogger();

	public boolean isApplicationLaunched()
	{
		return itsThirdPartyApplicationProcess != null;
	}

	public void setUserAuthenticationInfo(final AuthData theAuthData, final String theApplicationName)
	{
		itsUserInformation.put(theApplicationName, theAuthData);
	}

	public String getUserLoginInformation(final String theApplicationName)
	{
		final AuthData auth = itsUserInformation.get(theApplicationName);
		if (auth != null)
		{
			return auth.getEncryptedAuthData();
		}
		// Returns an empty string rather than null when no data is stored for the name.
		return "";
	}

	public AuthData getUserAuthenticationInfo(final String theApplicationName)
	{
		return itsUserInformation.get(theApplicationName);
	}

	public void removeUserLoginInformation(final String theApplicationName)
	{
		itsUserInformation.remove(theApplicationName);
	}

	public static Process executeProcess(final String aCommand, final Logger logger) throws IOException
	{
		// Runtime.exec with a single string splits it on whitespace into program and arguments,
		// with no shell.
		final Process aThirdPartyApplicationProcess = Runtime.getRuntime().exec(aCommand);

		// Grab output from batch file and write it to the viewer log
		if (aCommand.toLowerCase().endsWith(".bat"))
		{
			// Grab both error stream or input stream
			final BufferedReader aLogMessageReader = new BufferedReader(new InputStreamReader(aThirdPartyApplicationProcess.getInputStream()));
			final BufferedReader aErrorMessageReader = new BufferedReader(new InputStreamReader(aThirdPartyApplicationProcess.getErrorStream()));

			// Two threads drain standard output into info logs and the error stream into error
			// logs until each reaches end of stream, so a batch file cannot stall on a full output
			// pipe; the streams of other commands are left unread.
			final Thread aLogMessageReaderThread = new Thread()
			{

				@Override
				public void run()
				{
					try
					{
						String aLogMessage;

						while ((aLogMessage = aLogMessageReader.readLine()) != null)
						{
							logger.info(aLogMessage);
						}
					}
					catch (final IOException anException)
					{
						logger.error("Exception occurred while reading the input stream " +anException);
					}
				}
			};
			// Start the thread
			aLogMessageReaderThread.start();

			final Thread aErrorMessageReaderThread = new Thread()
			{

				@Override
				public void run()
				{
					try
					{
						String aErrorMessage;

						while ((aErrorMessage = aErrorMessageReader.readLine()) != null)
						{
							logger.error(aErrorMessage);
						}
					}
					catch (final IOException anException)
					{
						logger.error("Exception occurred while reading the error stream " +anException);
					}
				}
			};
			// Start the thread
			aErrorMessageReaderThread.start();

		}// End of if (aCommand.toLowerCase().endsWith(".bat"))

		// The process is returned at once; the reader threads are not joined.
		return aThirdPartyApplicationProcess;
	}// End of executeProcess
}
