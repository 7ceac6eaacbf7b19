package com.torvodor.viewer.service;

import java.io.StringReader;

/**
 * Static helpers that configure log4j from an XML string. The built-in configuration holds the
 * ${viewer.log.file} and ${viewer.log.title} place-holders, which are replaced before parsing. The
 * file appender appends ".html" to the substituted path, and the root logger writes to both file
 * and console at INFO and above.
 */
public final class ViewerLogUtils {

    // A default logging configuration string.  One will be loaded from a file System if available.
    public static final String itsDefaultLoggingConfig="<?xml version='1.0' encoding='UTF-8'?>\n<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'>\n<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/' debug='false'>\n\n    <!-- define our appender - a size based file rolling appender -->\n    <appender name='FILE' class='com.torvodor.util.RollingFileAppender'>\n        <errorHandler class='org.apache.log4j.helpers.OnlyOnceErrorHandler'/>\n\n        <!-- name of log file -->\n        <param name='File' value='${viewer.log.file}.html'/>\n        <param name='Append' value='true'/>\n\n        <!-- maximum size of a log file prior to occurrence of rollover -->\n        <param name='MaxFileSize' value='2500KB'/>\n\n        <!-- number of old files retained -->\n        <param name='MaxBackupIndex' value='10'/>\n\n        <param name='Threshold' value='INFO'/>\n\n        <layout class='com.torvodor.util.TorvodorHTMLLayout'>\n            <param name='Title' value='${viewer.log.title}'/>\n            <param name='LocationInfo' value='false'/>\n        </layout>\n    </appender>\n\n   <appender name='CONSOLE' class='org.apache.log4j.ConsoleAppender'>\n      <errorHandler class='org.apache.log4j.helpers.OnlyOnceErrorHandler'/>\n      <param name='Target' value='System.out'/>\n      <param name='Threshold' value='INFO'/>\n      <layout class='org.apache.log4j.PatternLayout'>\n         <!-- The default pattern: Date Priority [Category] Message\n -->\n         <param name='ConversionPattern' value='%d{ABSOLUTE} %-5p [%c{1}] %m%n'/>\n      </layout>\n   </appender>\n\n    <!-- Limit categories: valid priorities are: OFF, FATAL, ERROR, WARN, INFO, DEBUG -->\n    <category name='org.apache'>\n        <priority value='WARN'/>\n    </category>\n\n    <category name='com.torvodor'>\n        <priority value='INFO'/>\n    </category>\n\n    <category name='com.torvodor.util.NativeDebugging'>\n        <priority value='ERROR'/>\n    </category>\n\n    <!-- Setup the Root category -->\n    <root>\n        <appender-ref ref='FILE'/>\n        <appender-ref ref='CONSOLE'/>\n    </root>\n\n</log4j:configuration>\n";

    /**
     * Not instantiable; every member is static.
     */
    private ViewerLogUtils() {
    }

    /**
     * Initialize log4j logging
     *
     * @param theSecondaryFlag      A flag indicating whether this ViewerService is a secondary application
     * @param theConsolePresentFlag A flag indicating whether a JRE console window is present or not.
     * @param theTestLoggingFlag    A flag indicating whether we test the logging system initialization or not.
     * @param theLogFilePath        THe fully-qualified log file path
     * @param theLogConfigurationFilename
     *                              The filename of the logging configuration file
     * @param theLogFileTitle       The title for the log file
     */
    public static void initLogging(boolean theSecondaryFlag, boolean theConsolePresentFlag, boolean theTestLoggingFlag, String theLogFilePath, String theLogConfigurationFilename, String theLogFileTitle) {

        // Default is to allow user-specific config file
        boolean aSkipUserConfigFile = false;

        // Default is to allow default file config file
        boolean aSkipDefaultConfigFile = false;

        // Initial state is unititialized
        boolean aConfigurationLoaded = false;

        // Runs at most three passes. The first failure sets the user skip flag, the second sets
        // the default skip flag, and a failure with both set ends the loop. A
        // FileNotFoundException ends it at once without a retry.
        while (!aConfigurationLoaded) {
            // aConfigurationLoaded is set only after configuring, pruning and the optional test
            // output all complete. An exception in any of them counts as a failed pass.
            try {
                // Get a logging configuration string.  This might be loaded from a file but
                // if not available then a default configuration will be supplied internally.
                String aLoggingConfigurationString = ViewerLogUtils.getLoggingConfigurationString(theSecondaryFlag, aSkipUserConfigFile, aSkipDefaultConfigFile, theLogFilePath, theLogConfigurationFilename, theLogFileTitle);

                StringReader aReader = new StringReader(aLoggingConfigurationString);

                // The configuration is applied to the global logger repository. That is why its
                // appenders are in place before the console pruning below inspects them.
                new org.apache.log4j.xml.DOMConfigurator().doConfigure(aReader, org.apache.log4j.LogManager.getLoggerRepository());

                // Need to go through all appenders and remove any console appenders if we shouldn't have them
                org.apache.log4j.Logger aLogger = org.apache.log4j.LogManager.getRootLogger();

                // The root logger is handled on its own because LogManager.getCurrentLoggers does
                // not include it.
                java.util.Enumeration<?> anAppenderList = aLogger.getAllAppenders();
                java.util.HashSet<org.apache.log4j.Appender> aConsoleAppenderList = new java.util.HashSet<org.apache.log4j.Appender>();

                // Should we remove console appenders?
                boolean aRemoveConsoleAppenders = false;
                org.apache.log4j.Appender anAppender;

                // Check the root logger first
                while (anAppenderList.hasMoreElements()) {
                    anAppender = (org.apache.log4j.Appender) anAppenderList.nextElement();
                    if (anAppender instanceof org.apache.log4j.ConsoleAppender) {
                        if (!theConsolePresentFlag) {
                            aConsoleAppenderList.add(anAppender);
                        }
                    } else {
                        // Non-console appenders are present
                        aRemoveConsoleAppenders = true;
                    }
                }

                // Console appenders are removed only when the same logger also has a non-console
                // appender, so a logger with nothing but console output keeps it. When a console
                // is present, none are collected and nothing is removed.
                if (aRemoveConsoleAppenders) {
                    java.util.Iterator<org.apache.log4j.Appender> aList = aConsoleAppenderList.iterator();
                    while (aList.hasNext()) {
                        aLogger.removeAppender(aList.next());
                    }
                }

                // Now check all other loggers
                java.util.Enumeration<?> aLoggerList = org.apache.log4j.LogManager.getCurrentLoggers();

                if (aLoggerList != null) {
                    while (aLoggerList.hasMoreElements()) {
                        // The decision is made per logger: only this logger's own appenders can
                        // set the flag.
                        aRemoveConsoleAppenders = false;
                        aLogger = (org.apache.log4j.Logger) aLoggerList.nextElement();
                        anAppenderList = aLogger.getAllAppenders();
                        while (anAppenderList.hasMoreElements()) {
                            anAppender = (org.apache.log4j.Appender) anAppenderList.nextElement();
                            if (anAppender instanceof org.apache.log4j.ConsoleAppender) {
                                if (!theConsolePresentFlag) {
                                    aConsoleAppenderList.add(anAppender);
                                }
                            } else {
                                // Non-console appenders are present
                                aRemoveConsoleAppenders = true;
                            }
                        }

                        if (aRemoveConsoleAppenders) {
                            java.util.Iterator<org.apache.log4j.Appender> aList = aConsoleAppenderList.iterator();
                            while (aList.hasNext()) {
                                aLogger.removeAppender(aList.next());
                            }
                        }

                    }
                }

                // test the configuration
                if (theTestLoggingFlag) {
                    // Logs through the ViewerApplication logger at every level, with and without a
                    // Throwable. Under the built-in configuration the debug lines are filtered
                    // out, because com.torvodor is at INFO and both appenders have an INFO
                    // threshold.
                    aLogger = org.apache.log4j.Logger.getLogger(com.torvodor.viewer.service.ViewerApplication.class);
                    aLogger.info("aLogger.isDebugEnabled() = " + aLogger.isDebugEnabled());
                    aLogger.info("aLogger.isInfoEnabled() = " + aLogger.isInfoEnabled());

                    aLogger.fatal("Testing fatal level");
                    aLogger.error("Testing error level");
                    aLogger.warn("Testing warn level");
                    aLogger.info("Testing info level");
                    aLogger.debug("Testing debug level");
                    aLogger.info("Testing all level");
                    // Created only to print a stack trace with the messages; it is never thrown.
                    Throwable anException = new Throwable("Test throwable (test only - not a real exception)");
                    aLogger.fatal("Testing fatal level with Throwable", anException);
                    aLogger.error("Testing error level with Throwable", anException);
                    aLogger.warn("Testing warn level with Throwable", anException);
                    aLogger.info("Testing info level with Throwable", anException);
                    aLogger.debug("Testing debug level with Throwable", anException);
                    aLogger.info("Testing all level with Throwable", anException);
                }

                // made it this far so successful
                aConfigurationLoaded = true;
            } catch (java.io.FileNotFoundException anException) {
                // The log directory could not be found or created.
                System.err.println("Unable to initialize logging - the log directory cannot be found or created.");
                // This catch must precede the Exception catch, because FileNotFoundException is
                // its subclass.
                anException.printStackTrace();
                break;
            } catch (Exception anException) {
                // If we get here then the logging initialization failed on the preceding iteration.
                if (aSkipUserConfigFile && aSkipDefaultConfigFile) {
                    // All retries have failed, which is a fatal error.
                    System.err.println("Unable to initialize logging.");
                    anException.printStackTrace();
                    break;
                }

                // Retry with the user-specific configuration file marked as skipped
                if (!aSkipUserConfigFile) {
                    aSkipUserConfigFile = true;
                    // continue skips the checks below, so only one flag changes per failed pass.
                    continue;
                }

                // Retry once more with the default configuration file marked as skipped
                if (!aSkipDefaultConfigFile) {
                    // From here the next failure finds both flags set and stops the loop.
                    aSkipDefaultConfigFile = true;
                }
            }
        } // while
    }

    /*
     * Retrieve the xml configuration as a string.  It comes from the user-specific config file if present,
     * otherwise from the config file in the config directory under the viewer jar path, otherwise from the
     * default configuration string.  The log file location and title place-holders are then substituted.
     */
    private static String getLoggingConfigurationString(boolean theSecondaryFlag, boolean theSkipUserConfig,
                                                        boolean theSkipDefaultFileConfig, String theLogFilePath, String theLogConfigurationFilename,
                                                        String theLogFileTitle) throws java.io.FileNotFoundException {
        // First check if there is an override logging configuration file available.
        // Look in the user-specific (i.e. logged in id) config path.
        java.io.File aLog4jConfigFile = null;
        try {
            // Any exception from the locator is treated like a missing user file.
            java.io.File aConfigDirectory = com.torvodor.util.TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
            aLog4jConfigFile = theSkipUserConfig ? null : new java.io.File(aConfigDirectory, theLogConfigurationFilename);
        } catch (Exception anException) {
            aLog4jConfigFile = null;
        }

        // If the override config file wasn't present then try to use the default one from the config directory under the viewer jar path
        if (aLog4jConfigFile == null || !aLog4jConfigFile.exists() || !aLog4jConfigFile.isFile()) {
            // Reached when the user-specific file is absent, is not a regular file, could not
            // be located, or is skipped.
            try {
                java.io.File aConfigDirectory = new java.io.File(com.torvodor.util.TorvodorApplicationDirectoryLocator.getViewerJarPath(), "config");
                aLog4jConfigFile = new java.io.File(aConfigDirectory, theLogConfigurationFilename);

                // A null here means neither file is usable, so the built-in string is used.
                if (theSkipDefaultFileConfig || !aLog4jConfigFile.exists() || !aLog4jConfigFile.isFile()) {
                    aLog4jConfigFile = null;
                }
            } catch (Exception anException) {
                aLog4jConfigFile = null;
            }
        }

        // Finally, load the file into a single string if available.
        String aConfigString = null;
        if (aLog4jConfigFile != null) {
            try {
                // A read failure, including a file over 512 KB, falls back to the built-in string
                // rather than failing the pass.
                aConfigString = getFileContentAsString(aLog4jConfigFile);
            } catch (Exception anException) {
                // Do nothing - the default configuration is used below
            }
        }

        // If no configuration string is found use the default one stored internally.
        if (aConfigString == null) {
            aConfigString = itsDefaultLoggingConfig;
        }

        // Finally substitute variable place-holder entries for log file location and title.
        aConfigString = com.torvodor.util.StringUtils.replace(aConfigString, "${viewer.log.file}", theLogFilePath);
        // Substitution applies to whichever source was chosen, so a file-based configuration may
        // use the same two place-holders.
        aConfigString = com.torvodor.util.StringUtils.replace(aConfigString, "${viewer.log.title}", theLogFileTitle);

        return aConfigString;
    }

    /**
     * Returns the log file path, made distinct by the process id for secondary applications or when forced.
     *
     * @param theSecondaryFlag A flag indicating whether this application is a secondary one or not.
     * @param itsLogfileName   The default log file name.
     * @return A fully-qualified log file path.
     * @throws java.io.FileNotFoundException Thrown if path of log file cannot be found or created.
     */
    public static String getLogFilePath(boolean theSecondaryFlag, String itsLogfileName) throws java.io.FileNotFoundException {
        // Get the PID
        String aPID = com.torvodor.viewer.service.ViewerApplication.getArgument("ProcessID");
        // For secondary or forced runs, ${ProcessID} in the name becomes the PID wrapped in
        // hyphens. For example, viewer${ProcessID}log.html with PID 1234 gives
        // viewer-1234-log.html. Otherwise the name is used unchanged, place-holder included.
        boolean forceDistinctLogFile = com.torvodor.viewer.service.ViewerApplication.getArgumentAsBoolean("ForceDistinctLogFile", false);

        // Form the log file name
        String aLogFilename = (theSecondaryFlag || forceDistinctLogFile) ? com.torvodor.util.StringUtils.replace(itsLogfileName, "${ProcessID}", "-" + aPID + "-") : itsLogfileName;

        // Log path file
        java.io.File aLogFile = new java.io.File(com.torvodor.util.TorvodorApplicationDirectoryLocator.getLogPathFile(), aLogFilename);

        // Backslashes are doubled, so C:\logs\v.html becomes C:\\logs\\v.html. The result is an
        // escaped string, not a directly usable file path.
        String aLogFilePath = aLogFile.getAbsolutePath();
        // Escape backslashes in the path
        aLogFilePath = com.torvodor.util.StringUtils.replace(aLogFilePath, "\\", "\\\\");
        return aLogFilePath;
    }

    /**
     * Returns an absolute path for the given file name in the log directory.
     *
     * @param defaultLogFileName The log file name.
     */
    public static String getLogFilePath(String defaultLogFileName) throws java.io.FileNotFoundException {
        // Log path file
        java.io.File aLogFile = new java.io.File(com.torvodor.util.TorvodorApplicationDirectoryLocator.getLogPathFile(), defaultLogFileName);

        // Same escaping as the two-argument overload, without any process id substitution.
        String aLogFilePath = aLogFile.getAbsolutePath();
        // Escape backslashes in the path
        aLogFilePath = com.torvodor.util.StringUtils.replace(aLogFilePath, "\\", "\\\\");
        return aLogFilePath;
    }

    /**
     * Reads a whole text file. A missing file or a directory raises FileNotFoundException; a file
     * over 512 KB (524288 bytes) raises IOException.
     */
    private static String getFileContentAsString(java.io.File theFile) throws java.io.IOException {
        if (!theFile.exists()) {
            throw new java.io.FileNotFoundException("Unable to locate file " + theFile.getAbsolutePath());
        }

        if (theFile.isDirectory()) {
            throw new java.io.FileNotFoundException("File " + theFile.getAbsolutePath() + " is a directory. An ordinary file is required.");
        }

        long aFileLength = theFile.length();

        // Max limit of 512 KBytes for file size
        if (aFileLength > 512 * 1024) {
            throw new java.io.IOException("File " + theFile.getAbsolutePath() + " is too large (" + aFileLength + ") bytes. Must be <= 512 KBytes.");
        }

        java.io.BufferedReader aFileReader = new java.io.BufferedReader(new java.io.FileReader(theFile));

        // The cast cannot overflow because the length is capped at 524288 above. The byte count
        // serves only as an initial capacity, since the decoded characters may be fewer.
        StringBuffer anInputBuffer = new StringBuffer((int) aFileLength);
        // Chunk size is capped at 8192 and kept at least 1. Reading into a zero-length array
        // returns 0 rather than -1, so an empty file would never end the loop.
        char[] aBuffer = new char[aFileLength > 8192 ? 8192 : (int) Math.max(aFileLength, 1)];
        int aBytesRead = 0;

        // read returns -1 only at end of stream; a read of 0 characters appends nothing.
        while (aBytesRead != -1) {
            aBytesRead = aFileReader.read(aBuffer);
            if (aBytesRead > 0) {
                anInputBuffer.append(aBuffer, 0, aBytesRead);
            }
        }
        aFileReader.close();
        return anInputBuffer.toString();
    }
}
