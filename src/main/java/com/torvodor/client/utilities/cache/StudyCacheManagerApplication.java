package com.torvodor.client.utilities.cache;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.NativeLibraryPathInitializer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerLoggerStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class provides startup functionality for the Study Cache Manager when
 * it is run as a separate application. It is responsible for setting up log4j
 * logging, setting up System.err and System.out streams, starting the
 * watchdog service and registering the StudyCacheManagerService with the
 * RMI environment.
 */
public class StudyCacheManagerApplication {

    /**
     * Gets the argument with the specified key
     * 
     * @param theKey the argument to be retrieved
     * 
     * @return the value of the argument
     */
    public static String getArgument(final String theKey) {
        // This returns null for a key that was not passed, and "" for a key passed without a
        // value.
        synchronized (itsArgumentsMap) {
            return itsArgumentsMap.get(theKey);
        }
    } // end getArgument()

    /**
     * This method reads in the arguments, parsing them into a HashMap accessible via getArgument().
     *
     * @param theArgs the arguments used to start this application
     */
    private static void initArgumentsMap(final String[] theArgs) {
        // The split is at the first "=": "a=b=c" stores key "a" with value "b=c". Only the whole
        // argument is trimmed, so "k = v" stores key "k " with value " v". A later duplicate key
        // replaces an earlier one.
        synchronized (itsArgumentsMap) {
            for (int anIndex = 0; anIndex < theArgs.length; anIndex++) {
                // Null and blank arguments are skipped.
                String anArg = (theArgs[anIndex] == null ? null : theArgs[anIndex].trim());
                if ((anArg != null) && (anArg.length() > 0)) {
                    // a argument is generally split into a key/value pair by
                    // an "=" (non-filename arguments do not have "=" signs
                    int anEqualsIndex = anArg.indexOf("=");
                    if (anEqualsIndex == -1) {
                        // if there is no "=" in the argument, store this as a key with no value
                        itsArgumentsMap.put(anArg, "");
                    } else if ((anEqualsIndex + 1) >= anArg.length()) {
                        // if there is an "=" but no value following it, store this as a key with no value
                        itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), "");
                    } else {
                        // if there is an "=" and a value, store this as a key-value pair
                        itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), anArg.substring(anEqualsIndex + 1));
                    }
                } // end if the argument wasn't null and is at least one char long
            } // end loop through all arguments
        } // end synchronized on the map
    } // end initArgumentsMap()

    /**
     * This is the static main entry point that is called when StudyCacheManagerApplication starts up.
     *
     * @param theArgs the raw arguments passed to this application from the command line
     */
    public static void main(final String[] theArgs) {
        // Set MultisiteAuthenticator as default authenticator for HTTP/HTTPS authentication.
        Authenticator.setDefault(MultisiteAuthenticator.getInstance());

        // Initialize the native library path.
        NativeLibraryPathInitializer.initializeNativeLibraryPath();
        
        // Any Throwable raised during startup ends the process with status 1, so it never stays up
        // half-initialized.
        try {
            // Get the HashMap of arguments that were passed on the command line
            initArgumentsMap(theArgs);

            // Open and read the log4j configuration file
            File aConfigDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
            File aLog4jConfigFile = new File(aConfigDirectory, "StudyCacheManager-log4j.xml");
            String aConfigFilePath;
            try {
                // If the canonical path cannot be resolved, the absolute path is used instead.
                aConfigFilePath = aLog4jConfigFile.getCanonicalPath();
            } catch (Exception anException) {
                aConfigFilePath = aLog4jConfigFile.getAbsolutePath();
            } // end try/catch getting canonical path

            String aLogFilePath = TorvodorApplicationDirectoryLocator.getLogPathFile() + File.separator
                    + "StudyCacheManager-log.html";
            // The default is written only when the file is missing. An existing configuration is
            // never overwritten.
            if (!aLog4jConfigFile.exists()) {
                // Backslashes are doubled so a Windows path survives log4j's escape handling of
                // param values.
                String aDefaultConfig = ""
                        + "<?xml version='1.0' encoding='UTF-8'?>\n"
                        + "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'>\n"
                        + "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/' debug='false'>\n"
                        + "\n"
                        + "    <!-- define our appender - a size based file rolling appender -->\n"
                        + "    <appender name='FILE' class='org.apache.log4j.RollingFileAppender'>\n"
                        + "        <errorHandler class='org.apache.log4j.helpers.OnlyOnceErrorHandler'/>\n"
                        + "\n"
                        + "        <!-- name of log file -->\n"
                        + "        <param name='File' value='"
                        + StringUtils.replace(aLogFilePath, "\\", "\\\\")
                        + "'/>\n"
                        + "        <param name='Append' value='true'/>\n"
                        + "\n"
                        + "        <!-- maximum size of a log file prior to occurrence of rollover -->\n"
                        + "        <param name='MaxFileSize' value='500KB'/>\n"
                        + "\n"
                        + "        <!-- number of old files retained -->\n"
                        + "        <param name='MaxBackupIndex' value='10'/>\n"
                        + "\n"
                        + "        <!-- set encoding value -->\n"
                        + "        <param name='Encoding' value='UTF-8'/>\n"
                        + "\n"
                        + "        <layout class='com.torvodor.util.TorvodorHTMLLayout'>\n"
                        + "            <param name='Title' value='Study Cache Manager Log'/>\n"
                        + "        </layout>\n"
                        + "    </appender>\n"
                        + "    <!-- Limit categories: valid priorities are: OFF , FATAL , ERROR , WARN , INFO, DEBUG -->\n"
                        + "    <category name='org.apache'>\n"
                        + "        <priority value='WARN'/>\n"
                        + "    </category>\n"
                        + "\n"
                        + "    <category name='com.torvodor'>\n"
                        + "        <priority value='INFO'/>\n"
                        + "    </category>\n"
                        + "\n"
                        + "    <!-- Setup the Root category -->\n"
                        + "    <root>\n"
                        + "        <appender-ref ref='FILE'/>\n"
                        + "    </root>\n"
                        + "\n"
                        + "</log4j:configuration>\n"
                        + "";

                FileOutputStream aStream = null;
                Writer out = null;
                try {
                    // A write failure is only printed. Configuration then proceeds with whatever
                    // file exists.
                    aStream = new FileOutputStream(aLog4jConfigFile);
                    out = new BufferedWriter(new OutputStreamWriter(aStream, "UTF-8"));
                    out.write(aDefaultConfig);
                    out.flush();
                } catch (Exception anException) {
                    anException.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                    } catch (Exception anException) {
                        anException.printStackTrace();
                    } // end try/catch closing the writer
                    if (aStream != null) {
                        try {
                            aStream.close();
                        } catch (Exception anException) {
                            anException.printStackTrace();
                        } // end try/catch closing the stream
                    } // end if stream needs to be closed
                } // end try/finally putting the aDefaultConfig string into the new config file
            }

            //Configure log4j. Get unicode content
            FileInputStream fStream = null;
            try {
                // The file is read through an explicit UTF-8 reader, so non-ASCII content decodes
                // the same under any platform default charset.
                fStream = new FileInputStream(aConfigFilePath);

                new DOMConfigurator().doConfigure(new BufferedReader(new InputStreamReader(fStream, "UTF-8")),
                        LogManager.getLoggerRepository());

            } catch (Exception theException) {
                theException.printStackTrace();
            } finally {
                if (fStream != null) {
                    // An IOException from this close is not caught locally. It reaches the outer
                    // handler and ends the process.
                    fStream.close();
                }
            } // end try/finally configuring log4j

            // Roll over the log files
            Logger aLogger = LogManager.getRootLogger();
            Appender anAppender;
            @SuppressWarnings("unchecked")
            Enumeration<Appender> anAppenderList = (Enumeration<Appender>) aLogger.getAllAppenders();
            // Rolling over at startup begins each run in a new file. The default configuration
            // keeps at most ten older files.
            while (anAppenderList.hasMoreElements()) {
                anAppender = anAppenderList.nextElement();
                if (anAppender instanceof RollingFileAppender) {
                    ((RollingFileAppender) anAppender).rollOver();
                } // end if appender is a RollingFileAppender
            } // end loop through appenders

            @SuppressWarnings("unchecked")
            Enumeration<Logger> aLoggerList = (Enumeration<Logger>) LogManager.getCurrentLoggers();
            // getCurrentLoggers does not include the root logger, which is why the root's
            // appenders are handled in the loop above.
            if (aLoggerList != null) {
                while (aLoggerList.hasMoreElements()) {
                    aLogger = aLoggerList.nextElement();
                    @SuppressWarnings("unchecked")
                    Enumeration<Appender> nestedAppenderList = (Enumeration<Appender>) aLogger.getAllAppenders();
                    anAppenderList = nestedAppenderList;
                    while (anAppenderList.hasMoreElements()) {
                        anAppender = anAppenderList.nextElement();
                        if (anAppender instanceof RollingFileAppender) {
                            ((RollingFileAppender) anAppender).rollOver();
                        } // end if appender is a RollingFileAppender
                    } // end inner loop through appenders
                } // end loop through loggers
            } // end if there list of loggers

            // The standard streams are replaced only after log4j is configured, so later console
            // output goes to the STDERR and STDOUT loggers.
            aLogger = Logger.getLogger("STDERR");
            ViewerLoggerStream anErrStream = new ViewerLoggerStream(aLogger, Level.ERROR, System.err);
            aLogger = Logger.getLogger("STDOUT");
            ViewerLoggerStream anOutStream = new ViewerLoggerStream(aLogger, Level.INFO, System.out);
            System.setErr(anErrStream);
            System.setOut(anOutStream);

            // Determine if the delete on exit flag was passed on the command line
            boolean aDeleteOnExit = false;
            // The raw arguments are matched without trimming, so an argument with surrounding
            // spaces is not recognized here, although the map stores it trimmed.
            if (theArgs.length > 0) {
                for (String anArg : theArgs) {
                    if ("-deleteonexit".equalsIgnoreCase(anArg)) {
                        aDeleteOnExit = true;
                    }
                }
            }

            // Instantiate the StudyCacheManagerService and register it with the RMI environment
            StudyCacheManagerServiceImpl aServiceImplementation = new StudyCacheManagerServiceImpl(
                    StudyCacheManagerRMIEnvironment.getInstance().getRMIPort(),
                    StudyCacheManagerRMIEnvironment.getInstance().getClientSocketFactory(),
                    StudyCacheManagerRMIEnvironment.getInstance().getServerSocketFactory(), aDeleteOnExit);

            // The watchdog starts before either registration, so it is already running when
            // clients can look the service up.
            aServiceImplementation.startWatchdogService();

            // The same instance is registered under both names, so clients of either interface
            // share its state.
            StudyCacheManagerRMIEnvironment.getInstance().register(RemoteStudyCacheManagerService.SERVICE_NAME,
                    aServiceImplementation);
            StudyCacheManagerRMIEnvironment.getInstance().register("StudyCacheManagerControlService",
                    aServiceImplementation);
        } catch (Throwable aThrowable) {
            // Log the exception and exit with failure error code
            itsLog.fatal("Study cache manager exiting due to unhandled exception", aThrowable);

            // A nonzero exit status tells the launcher that startup failed.
            System.exit(1);
        }
    }
    
    /**
     * The arguments passed to this application from the command line
     */
    private static final HashMap<String, String> itsArgumentsMap = new HashMap<String, String>(5);

    /**
     * log4j log
     */
    private static final Logger itsLog = Logger.getLogger(StudyCacheManagerApplication.class);
}//end class StudyCacheManagerApplication
