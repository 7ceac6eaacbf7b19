package com.torvodor.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;

/**
 * Backups are named base-N.ext rather than log4j's base.ext.N, and an existing file is rolled when
 * it is first opened.
 */
public class RollingFileAppender	extends org.apache.log4j.RollingFileAppender
	{
	public RollingFileAppender()
		{
		super();
		}

	public RollingFileAppender(	Layout		theLayout,
							String	theFileName,
							boolean	theAppend)
								throws IOException
		{
		super(theLayout, theFileName, theAppend);
		}

	public RollingFileAppender(	Layout				theLayout,
							String			theFileName)
								throws IOException
		{
		super(theLayout, theFileName);
		}

	public synchronized void setFile(String	theFilename,
							boolean	theAppend,
							boolean	theBufferedIO,
							int		theBufferSize) 
										throws IOException
	    {
		// Only the first setFile() of an instance rolls. The setFile() call inside rollOver() does
		// not roll a second time.
		if (itsFirstTime)
			{
			itsFirstTime = false;

			// Make sure that we roll over any current file so that each debug
			// session has its own log file.
			// Only do this if the file already exists... no sense rolling
			// if there is nothing to roll.
			if (new File(theFilename).exists())
    			{
    			// rollLogFiles() reads the fileName field, so it has to be set before the call.
    			this.fileName = theFilename;

			    rollLogFiles();
			    }
            }

		super.setFile(theFilename, theAppend, theBufferedIO, theBufferSize);
	    }


	public void rollOver()
		{
		rollLogFiles();

		try
			{
			setFile(fileName, false, bufferedIO, bufferSize);
			}
		catch (IOException anException)
			{
			LogLog.error("setFile(" + fileName + ", false) call failed.", anException);
			}
		}

	private void rollLogFiles()
		{
		String aFilenameBase = fileName;

		// For "app.log" the base is "app" and the backups are "app-1.log", "app-2.log" and so on.
		int	anIndex = aFilenameBase.lastIndexOf('.');

		String	anExtension = null;

		if (anIndex != -1)
			{
			anExtension = "." + aFilenameBase.substring(anIndex + 1);

			aFilenameBase = aFilenameBase.substring(0, anIndex);
			}
		else
			{
			anExtension = "";
			}

		// If the last dot lies in a directory name, as in "logs.d/app", the whole name is the base
		// and the backups are "logs.d/app-1".
		if ((anExtension.indexOf(File.separator) != -1)
				|| (anExtension.indexOf('/') != -1))
			{
			aFilenameBase = fileName;

			anExtension = "";
			}

		if (qw != null)
			{
			LogLog.debug("rolling over count=" + ((CountingQuietWriter)qw).getCount());
			}

		LogLog.debug("maxBackupIndex=" + maxBackupIndex);

		// With maxBackupIndex at 0 or less nothing is renamed, and rollOver() reopens the same
		// file without append, which empties it.
		if (maxBackupIndex > 0)
			{
			// Delete the oldest file.
			File	aFile = new File(aFilenameBase + '-' + maxBackupIndex + anExtension);

			if (aFile.exists())
				{
				aFile.delete();
				}

			// Map {(aLogFile-o, aLogFile-(o-1), ..., aLogFile-1 }
			//	to {(aLogFile-(o+1), aLogFile-o, ..., aLogFile-2 }
			for (anIndex = maxBackupIndex-1;anIndex >= 1;anIndex--)
				{
				aFile = new File(aFilenameBase + '-' + anIndex + anExtension);

				if (aFile.exists())
					{
					File	aTarget = new File(aFilenameBase + '-' + (anIndex+1) + anExtension);

					LogLog.debug("Renaming aFile " + aFile + " to " + aTarget);

					aFile.renameTo(aTarget);
					}
				}

			// Rename fileName to fileName-1
			this.closeFile();

			File	aTarget = new File(aFilenameBase + "-1" + anExtension);

			aFile = new File(fileName);

			LogLog.debug("Renaming aFile " + aFile + " to " + aTarget);

			aFile.renameTo(aTarget);
			}
		}

	protected void closeFile()
		{
		// The footer goes in before the file is closed: reset() and rollLogFiles() close the file
		// first, and a footer written after that fails and is reported on System.err.
		if (qw != null)
			{
			writeFooter();
			}

		super.closeFile();
		}

	protected synchronized void writeFooter()
		{
		// The footer is written at most once for each header, even if closeFile() and a close
		// both reach here.
		if (!itsFooterWritten)
			{
			super.writeFooter();
			itsFooterWritten = true;
			}	
		}

	protected synchronized void writeHeader()
		{
		itsFooterWritten = false;
		super.writeHeader();
		}	

	private boolean itsFirstTime = true;

	private boolean	itsFooterWritten;

	} // End of class RollingFileAppender
