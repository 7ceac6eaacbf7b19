package com.torvodor.viewer.launcher;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteStub;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The TORVODOR ViewerApplication launcher.
 * <p/>
 * Launch configuration is first searched in the user-specific local config directory, then in the
 * &lt;TORVODOR Home&gt;\config directory (or an override file), and falls back to a built-in default.
 *
 */
public class ViewerLauncher {
    /**
     * Lock that serializes launch attempts made through this instance.
     */
    private final Object itsLaunchInProgressLock = new Object();

    /**
     * If non-null, contains the currently executing TORVODOR ViewerApplication Process object.
     */
    private Process itsViewerProcess;

    /**
     * The default launch working directory.
     */
    static final String itsWorkingDirectory = "${amicasviewer.logdir}";

    /**
     * The number of times to attempt to launch the TORVODOR ViewerApplication when the attempt to launch fails.
     */
    static final int itsLaunchRetryCount = 0;

    /**
     * The number of milliseconds to wait before subsequently attempting to start the TORVODOR ViewerApplication when a previous launch attempt failed.
     */
    static final long itsLaunchRetryIntervalMillis = 30000L;

    /**
     * The filename containing the TORVODOR ViewerApplication launch configuration.
     */
    public static final String itsLaunchConfigurationFilename = "TorvodorViewerLaunchConfig.txt";

    /**
     * The filename containing the TORVODOR ViewerApplication log file.
     */
    public static final String itsLogfileName = "TorvodorViewer-log.html";

    /**
     * This is the default launch configuration.  It is read when a config file is not found.
     */
    private static final String[] itsDefaultLaunchConfig = new String[]
    { "-executable", "${amicasviewer.home}\\bin\\aViewer.exe", // aViewer executable
            "-workingdir", "${amicasviewer.home}\\bin", // working directory
            "-jvm", "${amicasviewer.home}\\privatejre\\bin\\j9vm\\jvm.dll", // jvm executable with path
            "-run", "com.torvodor.viewer.service.ViewerApplication", // main class
            "-J-Djava.class.path=${amicasviewer.home}\\TorvodorViewer.jar", // CP
            "-PdefaultViewerSize.x=" + 512,
            "-PdefaultViewerSize.y=" + 512,
            "-PdefaultViewerPosition.x=0",
            "-PdefaultViewerPosition.y=0",
            "-PfullScreentViewerSize.x=" + 1024,
            "-PfullScreentViewerSize.y=" + 768,
            "-PfullScreentViewerSize.x=0",
            "-PfullScreentViewerSize.y=0",
            "-Pdefault3DVolumeFile=",
            "-PdefaultUserName=",
            "-PdefaultPassword=",
            "-PdefaultHostID=localhost", "-Pcache.path="
    };

    private static final Logger itsLogger = Logger.getLogger(ViewerLauncher.class);

    /**
     * Launches the TORVODOR ViewerApplication using the default launch configuration file.
     *
     * @return Boolean returns true if successfully launched otherwise false.
     * @throws InterruptedException thrown on interrupt.
     */
    public boolean launchViewerApplication() throws InterruptedException
    {
        return launchViewerApplication(false, null);
    }

    /**
     * This method launches the TORVODOR ViewerApplication if necessary.
     *
     * @param theForceLaunch          A Boolean indicating whether to always launch the TORVODOR ViewerApplication.
     * @param theArgumentOverrides    A list of String argument overrides that replace matching arguments in the configuration file; overrides without a match are appended. If it is null, the arguments in the configuration file are passed through unchanged.
     * @return A Boolean indicating whether the TORVODOR ViewerApplication is running and responding.
     * @throws InterruptedException A InterruptedException
     */
    public boolean launchViewerApplication(boolean theForceLaunch,
                                           List<String> theArgumentOverrides) throws InterruptedException
    {
        // Serializes launches made through this instance; separate instances and processes
        // coordinate only through the lock file taken in the loop below.
        synchronized (itsLaunchInProgressLock) {
            boolean aReturn = false;

            // A null list behaves like an empty one, so every configuration line passes through
            // unchanged.
            if (theArgumentOverrides == null) {
                theArgumentOverrides = new LinkedList<String>();
            }

            int aRetryCount = itsLaunchRetryCount;
            if (aRetryCount < 0) {
                itsLogger.error("WARNING: TORVODOR ViewerApplication not launched because property WD." + "studycachemanager.launch.retries is less than 0");
                return false;
            }

            long aRetryWait = itsLaunchRetryIntervalMillis;
            // Only the post-launch response wait is floored at 10 seconds; the pre-launch wait at
            // the responsiveness check uses the unclamped interval.
            if (aRetryWait < 10000) {
                aRetryWait = 10000;
            }

            // if viewer is already running then don't launch another one.

            aRetryCount = aRetryCount + 1;

            // The default working directory resolves to the log directory; a -workingdir entry in
            // the configuration replaces it.
            String aWorkingDir = getWorkingDirectory();

            // One-element out-parameter that getLaunchCommandArray fills with the configured
            // working directory, or leaves null.
            String[] aWorkingDirReturn = new String[1];
            String[] aLaunchCommandArray = null;
            aLaunchCommandArray = getLaunchCommandArray(aWorkingDirReturn, theArgumentOverrides);
            String aCommand = getLaunchCommand(aLaunchCommandArray);
            itsLogger.info("TORVODOR ViewerApplication launch command = " + aCommand);
            // A null command means the configuration gave no -executable value, so nothing can be
            // started.
            if (aCommand == null) {
                itsLogger.error("TORVODOR ViewerApplication launch executable name is null");
                return false;
            }
            // If the config's working directory is set, it overrides the default launch working
            // directory.
            if (aWorkingDirReturn[0] != null) {
                aWorkingDir = aWorkingDirReturn[0];
            }

            // Runs the retry count plus one times; with a retry count of 0 there is exactly one
            // attempt.
            while (aRetryCount-- > 0) {


                // if another instance of ViewerLauncher/ViewerApplication is already trying to launch the viewer
                // we don't want to do it at the same time.  So, there is a lock file
                // in the user-specific temp directory.
                FileOutputStream aLockStream = null;
                FileChannel aChannel = null;
                FileLock aLock = null;

                try {
                    boolean anError = false;

                    try {
                        aLockStream = new FileOutputStream(getLaunchingLockFile());
                        aChannel = aLockStream.getChannel();
                        // tryLock returns null when another process holds the lock. This pass then
                        // skips launching and only waits at the response check below for that
                        // process's viewer.
                        aLock = aChannel.tryLock();
                    } catch (Exception anIgnored2) {
                        // Failing to open or lock the file is treated like holding the lock, so a
                        // broken lock file never blocks a launch.
                        anError = true;
                        itsLogger.warn("Unable to create/open or lock viewer launching lock file");
                    }

                    // if we got the lock then we are launching.
                    // else just waiting and check for the launched process to respond

                    if (aLock != null || anError) {
                        // A forced launch skips both the responsiveness check and stopping the
                        // previous process; itsViewerProcess is simply overwritten by the new
                        // start.
                        if (!theForceLaunch) {
                            if (waitForViewerToRespond(itsLaunchRetryIntervalMillis)) {
                                itsLogger.debug("Able to contact viewer instance, skipping launch");
                                // Returning here still runs the finally block, so the lock is
                                // released.
                                return true;
                            } else if (itsViewerProcess != null) {
                                try {
                                    itsLogger.debug("Attempting to halt previously launched viewer instance");
                                    itsViewerProcess.destroy();

                                    /*
                                     * Let the previous viewer instance have some time to exit. Continue proceeding if it has still not exited after 1.5 seconds have passed.
                                     */
                                    final long anExitWaitMilliseconds = 1500L;
                                    // Waits at most 1.5 s; the launch goes ahead even if the old
                                    // process is still alive.
                                    if (isPreviousViewerRunning(anExitWaitMilliseconds)) {
                                        itsLogger.debug("Waited " + ((float) anExitWaitMilliseconds / 1000.0) + " seconds after attempt to halt previously launched " + "viewer. It did not exit. Giving up waiting and forging ahead.");
                                    }
                                } finally {
                                    // Cleared in finally so an interrupt during the exit wait
                                    // still forgets the old process.
                                    itsViewerProcess = null;
                                }
                            }
                        }

                        // Attempt to launch the TORVODOR ViewerApplication.
                        try {
                            itsLogger.info("Launch ViewerApplication: " + aCommand);
                            if (aWorkingDir != null) {
                                ProcessBuilder pb = new ProcessBuilder(aLaunchCommandArray);
                                pb.directory(new File(aWorkingDir));
                                // The array goes to ProcessBuilder without a shell, so arguments
                                // are not split or unquoted; the quoted string in aCommand is only
                                // for logging.
                                itsViewerProcess = pb.start();
                            } else {
                                ProcessBuilder pb = new ProcessBuilder(aLaunchCommandArray);
                                itsViewerProcess = pb.start();
                            }
                        } catch (Exception anException) {
                            // A start failure ends the whole call without using the remaining
                            // retries.
                            itsLogger.error("Unable to launch TORVODOR ViewerApplication using command \"" + aCommand, anException);
                            return false;
                        }
                    }

                } finally {
                    // The lock covers only the check and the process start; it is released before
                    // the long response wait, so other launchers are not held up by it.
                    if ((aLock != null) && aLock.isValid()) {
                        try {
                            aLock.release();
                        } catch (IOException anException) {
                        }
                    }

                    if (aChannel != null) {
                        try {
                            aChannel.close();
                        } catch (IOException anException) {
                        }
                    }

                    if (aLockStream != null) {
                        try {
                            aLockStream.close();
                        } catch (IOException anException) {
                        }
                    }

                }
                // Runs whether or not this pass started a process, so a pass that lost the lock
                // waits here for the other launcher's viewer.
                if (isViewerResponding(aRetryWait)) {
                    itsLogger.info("Launched viewer. It is now responding.");
                    aReturn = true;
                    break;
                }
            }

            return aReturn;
        }
    }

    /**
     * Checks in a loop for the existing TORVODOR ViewerApplication to be up and running and for a specified number of milliseconds.
     *
     * @param theWaitTime The maximum number of milliseconds to wait while the previously launched viewer process is running.
     * @return true if the viewer is launched and responding. false if viewer could not be started or started but not responding
     */
    private boolean waitForViewerToRespond(long theWaitTime) throws InterruptedException
    {
        // With no process started by this instance, only a single immediate registry check is
        // made.
        if (itsViewerProcess == null)
            return isViewerResponding(0);

        // else
        long aWaitEndTime = System.currentTimeMillis() + theWaitTime;
        // Polls every 200 ms while our process is alive; if the process exits, the loop ends and
        // one last check decides.
        while (isPreviousViewerRunning(0)) {
            if (isViewerResponding(0))
                return true;
            if (aWaitEndTime <= System.currentTimeMillis())
                return false;
            Thread.sleep(200);
        }
        return isViewerResponding(0);
    }

    /**
     * Optional prefix of the viewer RMI service name.
     */
    private static String viewerID;

    /**
     * This method checks whether the TORVODOR ViewerApplication service is registered in the local RMI registry, polling until the wait time has elapsed.
     *
     * @param theWaitTime The time wait interval for contacting viewer.
     * @return A Boolean containing true if viewer responding properly.
     * @throws InterruptedException A InterruptedException
     */

    private boolean isViewerResponding(long theWaitTime) throws InterruptedException
    {
        // The deadline is tested after the lookup, so a wait time of 0 still makes exactly one
        // lookup.
        long aWaitEndTime = System.currentTimeMillis() + theWaitTime;
        String viewerServiceName = "ViewerService";

        // viewerID is static and shared by all instances; e.g. "A" gives the name
        // "A_ViewerService", while null or empty gives "ViewerService".
        if (!(StringUtils.isNullOrEmpty(viewerID))) {
            viewerServiceName = viewerID + "_" + "ViewerService";
        }

        while (true) {

            try {
                // Look up the viewer service in the local RMI registry.
                Registry aRegistry = LocateRegistry.getRegistry("127.0.0.1", 2109);

                // This will throw an exception if the remote interface is not found.
                RemoteStub aStub = (RemoteStub) aRegistry.lookup(viewerServiceName);

                // if we get that stub back then the service must exist so we know the viewer must exist.
                if (aStub != null) {
                    itsLogger.info(String.format("The viewer service \"%s\" is running", viewerServiceName));
                    return true;
                }
            } catch (java.lang.NullPointerException exception) {
                System.err.println("isViewerResponding exception " + exception);
            } catch (java.rmi.server.ExportException exception) {
                System.err.println("isViewerResponding exception " + exception);
            } catch (IOException exception) {
                System.err.println("isViewerResponding exception " + exception);
            } catch (NotBoundException exception) {
                System.err.println("isViewerResponding exception " + exception);
            } catch (Exception exception) {
                System.err.println("isViewerResponding exception " + exception);
            }

            if (aWaitEndTime <= System.currentTimeMillis()) {
                itsLogger.info(String.format("The viewer service \"%s\" is not running", viewerServiceName));
                return false;
            }
            Thread.sleep(200);
        }
    }

    /**
     * Checks in a loop whether the previously launched TORVODOR ViewerApplication process is still running, for up to a specified number of milliseconds.
     *
     * @param theWaitTime The maximum number of milliseconds to wait for the process to exit.
     * @return true if viewer is run, else false
     */
    private boolean isPreviousViewerRunning(long theWaitTime) throws InterruptedException
    {
        long aWaitEndTime = System.currentTimeMillis() + theWaitTime;
        boolean aReturnValue = false;
        while (true) {
            if (itsViewerProcess != null) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running. Once it has exited, the field is cleared as a side effect, so later
                    // checks see no previous process.
                    itsViewerProcess.exitValue();
                    itsViewerProcess = null;
                    aReturnValue = false;
                } catch (IllegalThreadStateException anException) {
                    aReturnValue = true;
                }
            } else
                aReturnValue = false;

            // Returns at once when nothing is running; otherwise polls every 200 ms until the
            // deadline, and returns true if the process is still alive then.
            if (!aReturnValue || (aWaitEndTime <= System.currentTimeMillis()))
                return aReturnValue;
            Thread.sleep(200);
        }
    }

    /**
     * Render a command names array as a single command line.
     *
     * @param argumentsArray The command line array.
     * @return String containing a standard command line.
     */
    public static String getLaunchCommand(String[] argumentsArray)
    {
        StringBuilder aReturn = new StringBuilder();
        // An empty array (no executable configured) yields null, which the launcher treats as a
        // configuration error.
        if (argumentsArray.length == 0)
            return null;

        // else

        for (int anIndex = 0; anIndex < argumentsArray.length; anIndex++) {
            // put a delimiter between the arguments
            if (anIndex > 0) {
                // Example: {"a.exe", "-x"} renders as "a.exe" "-x" with each element in quotes.
                aReturn.append(" ");
            }

            /*
             * Quote all arguments; quoting directory paths causes no harm.
             */
            aReturn.append('"');

            String anElement = argumentsArray[anIndex];
            aReturn.append(anElement);

            aReturn.append('"');

        }
        return aReturn.toString();

    }

    /**
     * Build a command args array from the configuration file contents.
     *
     * @param theWorkingDirReturn A String[] containing a launch working directory.
     * @param theArgumentOverrides A List&lt;String&gt; containing command line overrides. This can be null.
     * @return String[] containing the result array.
     */
    public static String[] getLaunchCommandArray(String[] theWorkingDirReturn, List<String> theArgumentOverrides)
    {
        // Each entry is one trimmed file line, or one element of the built-in default. A flag such
        // as -executable takes its value from the following entry.
        String[] aConfigArray = getLaunchConfigurationStringArray(false, false);

        String anExecutable = null;

        LinkedList<String> aList = new LinkedList<String>();

        HashMap anOverrideMap = getArgumentOverrideMap(theArgumentOverrides);
        for (int anIndex = 0; anIndex < aConfigArray.length; anIndex++) {
            String aLine = aConfigArray[anIndex];
            if (aLine == null)
                continue;

            aLine = aLine.trim();
            // Blank entries and entries starting with // are comments and are dropped.
            if (aLine.length() <= 0 || aLine.startsWith("//"))
                continue;

            // If the keyword (the part before '=') matches an override, use
            // the override value.
            String anOverrideKey = getArgumentOverrideKey(aLine);
            // The key is the part before the first '='. Example: an override
            // "-PdefaultHostID=host2" replaces the config entry "-PdefaultHostID=localhost".
            String anOverrideValue = (String) anOverrideMap.get(anOverrideKey);

            if (anOverrideValue != null) {
                aLine = anOverrideValue.trim();
                // Removing the key keeps a used override from also being appended after the loop.
                anOverrideMap.remove(anOverrideKey);
            }

            // The value entry after -executable is consumed as-is, without override lookup. If
            // -executable is the last entry, no executable is set.
            if ("-executable".equals(aLine)) {
                anIndex++;
                if (anIndex < aConfigArray.length)
                    anExecutable = replaceDirectoryParameters(aConfigArray[anIndex].trim());
            } else if ("-workingdir".equals(aLine)) {
                anIndex++;
                // The working directory is reported only when the caller passed a non-empty array;
                // the value entry is consumed either way.
                if (anIndex < aConfigArray.length)
                    if (theWorkingDirReturn != null && theWorkingDirReturn.length > 0)
                        theWorkingDirReturn[0] = replaceDirectoryParameters(aConfigArray[anIndex].trim());
            } else if ("-err".equals(aLine)) {
                // skip the err file
                anIndex++;
            } else if ("-out".equals(aLine)) {
                // skip the out file
                anIndex++;
            } else {
                // passthrough
                aList.add(replaceDirectoryParameters(aLine));
            }
        }

        // Add the rest of the override values.
        Iterator aRemainingList = anOverrideMap.values().iterator();
        // Unmatched overrides are appended in HashMap iteration order, not in the order the caller
        // listed them.
        while (aRemainingList.hasNext()) {
            String aLine = (String) aRemainingList.next();
            aList.add(replaceDirectoryParameters(aLine.trim()));
        }

        // No executable gives an empty array, which getLaunchCommand turns into null.
        if (anExecutable == null)
            return new String[0];

        // The executable must be element 0 because ProcessBuilder runs the first element.
        aList.add(0, anExecutable);
        // Add "-err" and "-out" with their files in the log directory
        File aDir = null;
        // Any -err/-out pairs in the configuration were dropped above and are re-added here with
        // log-directory files. If locating the log directory throws, they are omitted and the
        // launch still proceeds.
        try {
            aDir = TorvodorApplicationDirectoryLocator.getLogPathFile();
            aList.add("-err");
            aList.add(aDir.getAbsolutePath() + File.separator + "JVMLauncher-err.txt");
            aList.add("-out");
            aList.add(aDir.getAbsolutePath() + File.separator + "JVMLauncher-out.txt");
        } catch (Exception anException) {
            anException.printStackTrace();
        }

        return aList.toArray(new String[aList.size()]);
    }

    /**
     * Return command-line keyword for '-XXX=YYY' and '-XXX'.
     *
     * @param theArgument Command line argument of the form '-XXX=YYY...' or '-XXX'
     * @return Keyword portion of theArgument, eg for '-XXX=YYY' it returns '-XXX'
     */
    private static String getArgumentOverrideKey(String theArgument)
    {
        if (theArgument == null || theArgument.length() == 0)
            return null;

        String aKey;
        // Splits at the first '='. E.g. "-J-Djava.class.path=a=b" gives key "-J-Djava.class.path",
        // and "-run" is its own key.
        int anIndex = theArgument.indexOf("=");

        if (anIndex == -1)
            aKey = theArgument;
        else
            aKey = theArgument.substring(0, anIndex);

        return aKey;
    }

    /**
     * Create a mapping from keyword arguments command line arguments of the form -XXX=YYY and -XXX.
     *
     * @param theList List of arguments.
     * @return HashMap containing the map.
     */
    private static HashMap getArgumentOverrideMap(List<String> theList)
    {
        HashMap<String, String> aMap;

        if (theList == null) {
            aMap = new HashMap<String, String>();
        } else {
            // To enforce a load factor of .5
            aMap = new HashMap<String, String>(theList.size() * 2);
            Iterator aList = theList.iterator();
            while (aList.hasNext()) {
                String anArgument = (String) aList.next();
                if (anArgument != null) {
                    String aKey = getArgumentOverrideKey(anArgument);
                    // Duplicate keys keep the last override in list order; null entries are
                    // skipped.
                    aMap.put(aKey, anArgument);
                }

            }
        }

        return aMap;
    }

    /**
     * Launch working directory.
     *
     * @return String containing the launch working directory.
     */
    public static String getWorkingDirectory()
    {
        return replaceDirectoryParameters(itsWorkingDirectory);
    }

    /**
     * Replace directory 'variables' in configuration file string with their paths.
     *
     * @param theString String containing the original directory input.
     * @return String containing the directory with replacements.
     */
    private static String replaceDirectoryParameters(String theString)
    {
        String aJavaHome = null;

        // Get java home

        try {
            // If reading java.home throws, ${java.home} is left in the string unreplaced.
            aJavaHome = System.getProperty("java.home");
        } catch (Exception anException) {
            itsLogger.warn("Unable to read system property java.home", anException);
        }

        if (aJavaHome != null) {
            theString = StringUtils.replace(theString, "${java.home}", aJavaHome);
        }

        // Placeholders are replaced literally; any unknown ${...} text passes through unchanged.
        theString = StringUtils.replace(theString, "${amicasviewer.home}", TorvodorApplicationDirectoryLocator.getViewerJarPath());

        try {
            // If the log directory cannot be located, ${amicasviewer.logdir} is left unreplaced.
            theString = StringUtils.replace(theString, "${amicasviewer.logdir}", TorvodorApplicationDirectoryLocator.getLogPathFile().getAbsolutePath());
        } catch (FileNotFoundException anException) {
            itsLogger.error("Unable to get log directory", anException);
        }

        return theString;
    }

    /**
     * This method returns the File element for the TORVODOR ViewerApplication launch lock file.
     *
     * @return A File containing the lock file.
     */
    public static File getLaunchingLockFile()
    {
        File aResult = null;
        try {
            // Returns null only if the temp directory cannot be located. Opening null then throws
            // in the caller, which is handled as a lock error.
            File aDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalTempPathFile();
            aResult = new File(aDirectory, "ViewerLauncher.lock");

            if (!aDirectory.exists()) {
                aDirectory.mkdirs();
            }

            // Creation failures and an already existing file are ignored; the File is returned
            // either way.
            aResult.createNewFile();
        } catch (Exception anException) {

        }

        return aResult;
    }

    /**
     * Locate the launch configuration and return each of its lines as an entry in a String array.
     *
     * @param theSkipUserConfig Currently unused.
     * @param theSkipDefaultFileConfig Currently unused.
     * @return String[] containing the configuration lines.
     */
    private static String[] getLaunchConfigurationStringArray(boolean theSkipUserConfig, boolean theSkipDefaultFileConfig)
    {
        /*
         * The order of searching the TORVODOR config file:
         * 1. TorvodorViewerLaunchConfig.txt in user-specific local application data config directory.
         * 2. TorvodorViewerLaunchConfig_override.txt two levels above the TORVODOR application directory,
         *    else TorvodorViewerLaunchConfig.txt in the config directory of the TORVODOR application.
         * 3. Default hard coded configuration
         */
        File aConfigFile = null;
        try {
            File aConfigDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
            aConfigFile = new File(aConfigDirectory, itsLaunchConfigurationFilename);
        } catch (Exception anException) {
            aConfigFile = null;
        }

        // If the user-defined config file does not exist, then search the TORVODOR application directory.

        if (aConfigFile == null || !aConfigFile.exists() || !aConfigFile.isFile()) {
            try {
                File aConfigDirectory = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath(), "config");
                aConfigFile = new File(aConfigDirectory, itsLaunchConfigurationFilename);

                // A missing application config leaves aConfigFile null, so the built-in default
                // applies unless the override file exists.
                if (!aConfigFile.exists() || !aConfigFile.isFile())
                    aConfigFile = null;

                // if TorvodorViewerLaunchConfig_override.txt exists
                // use that instead

                try {
                    File overrideConfigDirectory = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath());
                    // The override file is two levels above the viewer jar path. It is considered
                    // only when the user config is absent, so it never replaces a user config.
                    overrideConfigDirectory = new File(overrideConfigDirectory, "../..");
                    File overrideFile = new File(overrideConfigDirectory, "TorvodorViewerLaunchConfig_override.txt");
                    if (overrideFile.exists()) {
                        aConfigFile = overrideFile;
                        System.out.println("Using TorvodorViewerLaunchConfig_override.txt: " + aConfigFile);
                    } else {
                        System.out.println("Using default TorvodorViewerLaunchConfig.txt" + aConfigFile);
                    }
                } catch(Throwable t) {
                    System.out.println("Exception in using TorvodorViewerLaunchConfig_override.txt" + aConfigFile);
                    t.printStackTrace();

                    // restore
                    aConfigDirectory = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath(), "config");
                    aConfigFile = new File(aConfigDirectory, itsLaunchConfigurationFilename);

                    if (!aConfigFile.exists() || !aConfigFile.isFile())
                        aConfigFile = null;
                }

            } catch (Exception anException) {
                aConfigFile = null;
            }
        }

        String[] aConfigStringArray = null;
        if (aConfigFile != null) {
            try {
                // A read failure (missing, a directory, too large, I/O error) falls straight to
                // the built-in default; the other candidate files are not tried.
                aConfigStringArray = getFileContentAsStringArray(aConfigFile);
            } catch (Exception anException) {
            }

        }

        if (aConfigStringArray == null) {
            // The shared static default array is returned; getLaunchCommandArray only reads it.
            aConfigStringArray = itsDefaultLaunchConfig;
        }

        return aConfigStringArray;
    }

    /**
     * Read file and return each line as an entry in a String array.
     *
     * @param theFile The file object
     * @return String[] containing the file lines.
     */
    private static String[] getFileContentAsStringArray(File theFile) throws IOException
    {
        if (!theFile.exists()) {
            throw new FileNotFoundException("Unable to locate file " + theFile.getAbsolutePath());
        }

        if (theFile.isDirectory()) {
            throw new FileNotFoundException("File " + theFile.getAbsolutePath()
                    + " is a directory. An ordinary file is required.");
        }

        long aFileLength = theFile.length();

        /*
         * Use a 512KB maximum file length because this method does not lazily read the file and instead always stores all file lines in memory.
         */
        final long aMaxFileLength = 524288L;

        // The limit is 524288 bytes, i.e. 512 × 1024. A zero-length file gives the reader a buffer
        // size of 0, which the reader constructor rejects with an exception; the caller then uses
        // the built-in default.
        if (aFileLength > aMaxFileLength) {
            throw new IOException("File " + theFile.getAbsolutePath() + " is too large ("
                    + aFileLength + ") bytes. Must be <= 512 KBytes.");
        }

        // set the buffer to the file length or a max of 8K .
        LineNumberReader aFileReader = new LineNumberReader(new FileReader(theFile),
                aFileLength > 8192L ? 8192 : (int) aFileLength);

        LinkedList<String> aLineList = new LinkedList<String>();

        String aLine;
        while ((aLine = aFileReader.readLine()) != null) {
            // Lines are trimmed here and again in getLaunchCommandArray.
            aLine = aLine.trim();
            aLineList.add(aLine);
        }

        return aLineList.toArray(new String[aLineList.size()]);

    }

    /**
     * Static, so the service name changes for every launcher in this JVM; set it before checking
     * or launching.
     */
    public static void setViewerID(String theViewerID)
    {
        viewerID = theViewerID;
    }
}
