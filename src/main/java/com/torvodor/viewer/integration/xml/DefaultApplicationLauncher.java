package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Default application launcher. This supports only command line launch.
 */
public class DefaultApplicationLauncher implements IApplicationLauncher {
    /**
     * Shared by all callers, keyed by application name; saving again under the same name replaces
     * the previous entry.
     */
    private static HashMap<String, AuthData> itsUserInformation = new HashMap<String, AuthData>();

    private static final DefaultApplicationLauncher itsDefaultApplicationLauncher = new DefaultApplicationLauncher();

    /**
     * Map that contains the process for the commandline launched application,
     * this is used for killing the process.
     */
    private static final Map<String, Process> itsCmdLineProcesses = new HashMap<String, Process>();

    /**
     * Map that contains the logout commands of each launched application. They
     * are executed to shutdown the application launched.
     */
    private static final Map<String, List<String>> itsLogOutCommands = new HashMap<String, List<String>>();

    private static final Logger itsLogger = Logger.getLogger(DefaultApplicationLauncher.class);

    public static DefaultApplicationLauncher getInstance() {
        return itsDefaultApplicationLauncher;
    }

    /**
     * Launches the application with the command line configured in the
     * application's other data, if command line launch is enabled there.
     */
    @Override
    public IApplicationLauncher.ErrorCode launchApplication(AuthData theAuthData, String theApplicationName) {
        // Launch happens only if the other data both enables command line launch and supplies a
        // non-empty command line.
        String aCommandLine = "";
        boolean isCommandLineLaunch = false;
        List<String> logoutCmdList = new ArrayList<String>();
        try {
            if (theAuthData != null && theAuthData.getApplicationOther() != null) {
                String anOtherData = theAuthData.getApplicationOther();
                itsLogger.info(theApplicationName + " Application Configuration : " + anOtherData);
                String theLowerCasedOtherData = anOtherData.toLowerCase();
                // Either key, in any case, is needed before parsing. Example:
                // "theCommandLine=app.exe;commandLineLaunch=TRUE;logoutCommandLine= quit.exe"
                // gives command "app.exe", launch enabled and one logout command "quit.exe".
                if (theLowerCasedOtherData.indexOf("thecommandline=") >= 0 || theLowerCasedOtherData.indexOf("commandlinelaunch=") >= 0) {
                    String[] aKeyValuePairArray = StringUtils.split(anOtherData, ";");
                    for (String aKeyValuePair : aKeyValuePairArray) {
                        String aLowerCasedValuePair = aKeyValuePair.toLowerCase();
                        if (aLowerCasedValuePair.startsWith("thecommandline=")) {
                            // The value is cut from the original-case pair so the command keeps
                            // its case. A later duplicate key overwrites an earlier one.
                            aCommandLine = aKeyValuePair.substring("thecommandline=".length());
                        } else if (aLowerCasedValuePair.startsWith("commandlinelaunch=")) {
                            // Lowercased, so "TRUE" enables launch. Any other value, including
                            // empty, disables it, and the last occurrence wins.
                            String aCommandLineLaunch = aLowerCasedValuePair.substring("commandlinelaunch=".length());
                            if ("true".equals(aCommandLineLaunch)) {
                                isCommandLineLaunch = true;
                            } else {
                                isCommandLineLaunch = false;
                            }
                        }
                        else if (aLowerCasedValuePair.startsWith("logoutcommandline=")) {
                            // Every logoutCommandLine pair appends, in order, trimmed; the launch
                            // command line is not trimmed.
                            logoutCmdList.add(aKeyValuePair.substring("logoutcommandline=".length()).trim());
                        }
                    }
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Exception when launching " + theApplicationName, anException);
            return IApplicationLauncher.ErrorCode.CODE_CANNOT_FIND_CONFIGURATION;
        }
        if (isCommandLineLaunch && aCommandLine.length() > 0) {
            try {
                Process process = ThirdPartyApplicationLauncher.executeProcess(aCommandLine, itsLogger);
                // Recorded only after the process started; if executeProcess throws, nothing is
                // stored for this name.
                itsCmdLineProcesses.put(theApplicationName, process);
                itsLogOutCommands.put(theApplicationName, logoutCmdList);
            } catch (Exception anException) {
                itsLogger.warn("Exception when launching " + theApplicationName, anException);
                return IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_FAILURE;
            }
            return IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_SUCCESS;
        }
        return IApplicationLauncher.ErrorCode.CODE_CANNOT_FIND_CONFIGURATION;
    }

    /**
     * Saves the User Authentication Information for the application specified.
     * this saves only the application name and the authentication data and not
     * the workstation.
     */
    @Override
    public void setUserAuthenticationInfo(AuthData theAuthData, String theApplicationName) {
        // A null theAuthData is stored as given; getUserLoginInformation then returns an empty
        // string for it.
        itsUserInformation.put(theApplicationName, theAuthData);
    }

    /**
     * Returns the encrypted login information saved for the given application,
     * or an empty string if there is none.
     */
    @Override
    public String getUserLoginInformation(String theApplicationName) {
        AuthData auth = itsUserInformation.get(theApplicationName);
        if (auth != null)
            return auth.getEncryptedAuthData();
        return "";
    }

    @Override
    public AuthData getUserAuthenticationInfo(String theApplicationName) {
        return itsUserInformation.get(theApplicationName);
    }

    @Override
    public void removeUserLoginInformation(String theApplicationName) {
        itsUserInformation.remove(theApplicationName);
    }

    /**
     * Just iterates through the Shutdown commands set and executes them step by
     * step, then destroys the launched process.
     */
    @Override
    public boolean shutdownApplication(String theApplicationName) {
        // Logout commands run in stored order before the process is destroyed. If one throws, the
        // remaining steps are skipped, both entries stay recorded and false is returned.
        List<String> logoutCmdList = itsLogOutCommands.get(theApplicationName);
        try {
            if (logoutCmdList != null && !logoutCmdList.isEmpty()) {
                for (String aCommand : logoutCmdList) {
                    ThirdPartyApplicationLauncher.executeProcess(aCommand, itsLogger);
                }
            }
            itsLogOutCommands.remove(theApplicationName);
            Process process = itsCmdLineProcesses.get(theApplicationName);
            if (process != null) {
                process.destroy();
            }
            itsCmdLineProcesses.remove(theApplicationName);
            return true;
        } catch (Exception anException) {
            itsLogger.warn("Error while killing the third party application: " + theApplicationName, anException);
        }
        return false;
    }

    /**
     * Returns true if a process was launched for the application and has not
     * been shut down yet.
     */
    @Override
    public boolean isApplicationLaunched(String theApplicationName) {
        // True from a successful launch until shutdownApplication runs to completion.
        return itsCmdLineProcesses.containsKey(theApplicationName);
    }
}
