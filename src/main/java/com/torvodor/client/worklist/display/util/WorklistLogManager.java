package com.torvodor.client.worklist.display.util;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initializes worklist logging.
 */
public class WorklistLogManager {

	/**
	 * True only after initLogging completed without an exception.
	 */
	public static boolean isInit() {
		return isInit;
	}


    public static final String itsLogConfigurationFilename = "Worklist-log4j.properties";

    public static final String itsLogFileName = "Worklist-log.html";

	private static boolean isInit = false;

    /**
     * Worklist logging init
     * @param isCommandLine if false, console appenders are removed from the worklist loggers
     */
    public static void initLogging(boolean isCommandLine) {
        try {

            File aLog4jConfigFile = null;

			// The log4j configuration is read from the "config" directory beside the viewer jar
			// path.
			File aConfigDirectory = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath(), "config");
			aLog4jConfigFile = new File(aConfigDirectory, itsLogConfigurationFilename);

            File aLogFile = new File(TorvodorApplicationDirectoryLocator.getLogPathFile(), itsLogFileName);
            String filePath = aLogFile.getAbsolutePath();
            // Set before configure so the properties file can refer to the log file path as
            // ${file.name} through log4j variable substitution.
            System.setProperty("file.name", filePath);

            // configure the logging
            PropertyConfigurator.configure(aLog4jConfigFile.getAbsolutePath());
            // Console appenders are stripped only when not running from the command line.
            if (!isCommandLine) {
                Enumeration aLoggerList = LogManager.getCurrentLoggers();

                // look thru all of the worklist loggers and remove any console appenders
                if (aLoggerList != null) {
                    while (aLoggerList.hasMoreElements()) {
                        Logger aLogger = (Logger)aLoggerList.nextElement();
                        String aLoggerName = aLogger.getName();
                        // Substring match, so any logger whose name contains this package string
                        // is affected, not only loggers under it.
                        if (aLoggerName != null && aLoggerName.indexOf("com.torvodor.client.worklist") != -1) {
                            removeConsoleAppenders(aLogger);
                        }
                    }
                }
            }
            isInit = true;
        }
        catch (Exception anException) {
            // Any failure leaves isInit false and only prints the stack trace.
            anException.printStackTrace();
        }
    }


    /**
     * For a given logger, remove any ConsoleAppenders that it has.
     * Either log to the log file OR the console, not both.
     * @param theLogger the logger to remove console appenders from
     */
    private static void removeConsoleAppenders(Logger theLogger)
    {
        // Only appenders attached directly to this logger are listed, not ones inherited from
        // parent loggers.
        Enumeration anAppenderList = theLogger.getAllAppenders();
        ArrayList<Appender> aConsoleAppenderList = new ArrayList<Appender>();
        // Console appenders are collected first and removed afterwards, so the appender
        // enumeration is not changed while it is being walked.
        boolean aRemoveConsoleAppenders = false;
        while(anAppenderList.hasMoreElements()) {
            // remove console appender if there is at least one appender that is not a console appender
            Appender anAppender = (Appender) anAppenderList.nextElement();

            if (anAppender instanceof ConsoleAppender) {
                aConsoleAppenderList.add(anAppender);
            } else {
                aRemoveConsoleAppenders = true;
            }
        }

        // A logger whose only appenders are console appenders keeps them, so it still has
        // somewhere to log.
        if (aRemoveConsoleAppenders && aConsoleAppenderList.size() > 0)  {
            Iterator aList = aConsoleAppenderList.iterator();
            while(aList.hasNext()) {
                Appender aConsoleAppender = (Appender) aList.next();
                theLogger.removeAppender(aConsoleAppender);
            }
        }
    }

}
