package com.torvodor.client.worklist.display.util;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.authentication.AuthenticationDialog;
import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.ClientContext;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.BrowserLauncher;
import com.torvodor.util.OrderKey;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.util.UrlLaunchServiceConfig;
import com.torvodor.viewer.command.MacroCommandAdapter;
import com.torvodor.viewer.integration.ExternalProcessLauncher;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.IntegrationActionPlaceholderTranslation;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.remote.client.WorklistServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.SwingUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.worklist.definition.ActionItem;
import com.zennerel.worklist.definition.AuthenticationItem;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A class which launches specific actions defined in the worklist defined in the WorklistActionDef.xml.
 */
public class ActionLauncher
{
    private WorklistLauncher itsOwner;
    private WorklistEntry itsWorklistEntry;
    private ClientContext itsClientContext;
    public LaunchableMethods itsLaunchableMethods = new LaunchableMethods();  // can be setup to create instances of external methods.
    private AuthData authData;
    private BrowserLauncher browserLauncher;

    private final HashMap<String, ExternalProcessLauncher> launchedProcesses = new HashMap<String, ExternalProcessLauncher>();

    private static final int LAUNCHER_URL = 1;
    private static final int LAUNCHER_PROGRAM = 2;
    private static final int LAUNCHER_METHOD = 3;
    private static final int LAUNCHER_MACRO = 4;

    private static final String DEFAULT_ICA_VIEWER_CODE = "icaviewer";

    // properties
    private static final String ESCAPED_CHARACTERS_PROPERTY_KEY = "Merge.Viewer.ActionLauncher.EscapedCharacters";

    private static Logger itsLogger = Logger.getLogger(ActionLauncher.class);
    private static long icaLaunchSessionNum = 0;
    private static String CHARACTERS_TO_BE_ESCAPED;

    static {
        // get from the property characters to be escaped and keep it in a string
        String escapeCharsFromPref = PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty(ESCAPED_CHARACTERS_PROPERTY_KEY, "'$','\\'");
        StringTokenizer charTokens = new StringTokenizer(escapeCharsFromPref.substring(1, escapeCharsFromPref.length() -1), "','");
        StringBuilder charsToBeEscaped = new StringBuilder("");
        while (charTokens.hasMoreTokens()) {
            charsToBeEscaped.append(charTokens.nextToken());
        }
        CHARACTERS_TO_BE_ESCAPED = charsToBeEscaped.toString();
    }


    /**
     * Constructor for ActionLauncher.
     *
     * @param theOwner the parent worklist launcher
     */
    public ActionLauncher(WorklistLauncher theOwner)
    {
        itsOwner = theOwner;
        // Allow itsLaunchableMethods to access some private methods of WorklistLauncher
        itsLaunchableMethods.setWorklistLauncher(itsOwner);

        itsClientContext = itsOwner.getWorklistDisplay().getClientContext();

        browserLauncher = new BrowserLauncher();
    }


    // Default constructor for ActionLauncher used for testing
    public ActionLauncher(){
        //nothing to do
    }


    /**
     * Launches the actions associated with the button definitions
     *
     * @param button           the definition of the button
     * @param theWorklistEntry the worklist entry associated with the button
     */
    public void launchActionList(ActionButtons.Button button, WorklistEntry theWorklistEntry)
    {
        itsWorklistEntry = theWorklistEntry;
        ActionItem[] actions = button.getActions();

        if (actions != null) {
            for (ActionItem a : actions) {
                String url 									= a.getUrl();

                AuthenticationItem[] auths 					= a.getAuthenticationItems();

                if (auths!=null && auths.length > 0){
                    AuthenticationItem authItem 			= auths[0];
                    authData 								= AuthManager.getAuthData(itsOwner.getServerURL(), authItem.getApplicationType(), authItem.getApplicationName());

                    if (authData==null) {
                        authData 							= new AuthData();
                        authData.setApplicationType(authItem.getApplicationType());
                        authData.setApplicationName(authItem.getApplicationName());
                        authData.setCanSaveAuthInfo("Y");
                    }

                    if (authData.getApplicationName()==null) {
                        WorklistLauncher.logMessage("Authentication misconfiguration. Application "+authData.getApplicationType()+" is not registered",40000,itsLogger);
                    }else
                        if (authData.isAppSaveAllowed() && StringUtils.isNullOrEmpty(authData.getToken())){
                            Frame frame 				= SwingUtils.findParentFrame(itsOwner.getWorklistDisplay());
                            LookAndFeelManager.setSynthLookAndFeel();
                            AuthenticationDialog ap 	= new AuthenticationDialog(frame);
                            ap.setAuthData(authData);
                            ap.setVisible(true);
                            authData = ap.getAuthData();
                            LookAndFeelManager.resetSystemLookAndFeel();

                            if (authData==null || !ap.isSubmitted()) {
                                WorklistLauncher.logMessage("No authentication data entered. Action not launched.");
                                return;
                            }
                            String token						= AuthManager.generateToken(authData.getUserName(),authData.getPassword());
                            authData.setToken(token);

                            if (authData.isUserSaveAllowed())
                                AuthManager.saveAuthData(itsOwner.getServerURL(), authData);

                        }
                }

                String program 								= a.getProgramName();
                String method 								= a.getMethodName();
                String macro 								= a.getMacroName();

                String argList 								= a.getArgumentList();
                String code 								= a.getCode();
                String width 								= a.getWidth();
                String height 								= a.getHeight();

                boolean encodeUrlParams 					= a.isEncodeUrlParams();
                boolean doAutoStatusUpdate 					= a.isAutoStatusUpdateFlag();

                //program takes precedence over url
                if (! StringUtils.isNullOrEmpty(program)) {
                    launchAction(code, program, argList, width, height, LAUNCHER_PROGRAM, doAutoStatusUpdate, encodeUrlParams);
                // macro takes precedence over method if supplied
                } else if (! StringUtils.isNullOrEmpty(macro)) {
                    launchAction(code, macro, argList, width, height, LAUNCHER_MACRO, doAutoStatusUpdate, encodeUrlParams);
                } else if (StringUtils.isNullOrEmpty(method)) {
                    // Check the url privilege here. method/program already contains the url to launch with arguments
                    // as part of the method name. Also, program/method pattern is used for non-url launchers as well.
                    String privilegeId = UrlLaunchServiceConfig.getInstance().getPrivilegeIdByUrl(url);
                    if (StringUtils.isNullOrEmpty(privilegeId) || PreferenceManager.getInstance().hasPrivilege(privilegeId)) {
                        launchAction(code, url, argList, width, height, LAUNCHER_URL, doAutoStatusUpdate, encodeUrlParams);
                    }
                } else {
                    launchAction(code, method, argList, width, height, LAUNCHER_METHOD, doAutoStatusUpdate, encodeUrlParams);
                }
            }
        }
    }

    /**
     * Launches an action with the provided parameters. If the <code>launcherType</code> parameter corresponds to
     * <em>LAUNCHER_PROGRAM</em>, the program is launched directly and is not launched again while it is still
     * running; all other actions are launched in a new thread.
     *
     * @param code            the identification for the action assigned by the user
     * @param launcher        the name of the launcher
     * @param argList         the list of arguments
     * @param width           the width of the application
     * @param height          the height of the application
     * @param launcherType    identifies what type of application is being launched
     * @param encodeUrlParams whether or not the url parameters should be encoded
     */
    public void launchAction(final String code, final String launcher,
                             final String argList, final String width, final String height, final int launcherType,
                             final boolean doAutoStatusUpdate, final boolean encodeUrlParams)
    {
        if (launcherType == LAUNCHER_PROGRAM) {
            String cmd = launcher + " " + parseArgumentString(argList);

            ExternalProcessLauncher aLauncher = null;
            //if we find a running process do not launch an new process
            synchronized (launchedProcesses) {
                aLauncher = launchedProcesses.get(code);
                if (aLauncher == null) {
                    //check if a program has been launched for this button and if already running dont run again.
                    aLauncher = new ExternalProcessLauncher();
                    launchedProcesses.put(code, aLauncher);
                } else if (aLauncher.isActive()) {
                    WorklistLauncher.logMessage("Program:" + cmd + "not launched because it is already running");
                    return;
                }
            }

            WorklistLauncher.logMessage("Launching New Program:" + cmd);
            aLauncher.launchProcess(cmd);
        } else {
            Thread aThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try {
                        if (launcherType == LAUNCHER_URL) {
                            launchURL(code, parseArgumentString(launcher),
                                    parseArgumentString(argList), width, height, encodeUrlParams);
                            if(doAutoStatusUpdate){
                                itsLaunchableMethods.doAutoStatusUpdate(itsWorklistEntry.getStudyInstanceUID());
                            }
                        } else if (launcherType == LAUNCHER_METHOD) {
                            launchMethod(code, launcher, argList, width, height);
                        } else if (launcherType == LAUNCHER_MACRO) {
                            launchMacro(launcher);
                        } else {
                            itsLogger.error("Unknown action type:" + launcherType);
                        }
                    } catch (Exception anException) {
                        itsLogger.error(anException.getMessage(),anException);
                    }
                }
            }, "launch" + code + "Window");
            aThread.start();
        }
    }

    /**
     * Launches a test url.
     *
     * @param theCode
     * @param theLauncher aURL to launch
     * @param theWidth    the width of the application
     * @param theHeight   the height of the application
     */
    public void launchTestURL(final String theCode, final String theLauncher, final String theArgStr, final String theWidth, final String theHeight, final boolean theEncodeUrlParams)
    {
        launchURL(theCode, theLauncher, theArgStr, theWidth, theHeight, theEncodeUrlParams);
    }

    /**
     * Launch a URL.
     *
     * @param theCode
     * @param theLauncher     the name of the launcher
     * @param theArgStr       the list of arguments
     * @param theWidth        the width of the application
     * @param theHeight       the height of the application
     * @param theEncodeUrlParams
     */
    public void launchURL(String theCode, String theLauncher, String theArgStr, String theWidth, String theHeight, boolean theEncodeUrlParams)
    {
        if (theLauncher == null)
        {
            return;
        }

        Boolean isLaunchBrowser = false;

        if(theArgStr != null && theArgStr.contains("launchBrowser")){
            isLaunchBrowser = true;
        }

        try {
            // Only for backward compatibility, DEFAULT_ICA_VIEWER_CODE isn't used by anyone at the moment for the url
            // configuration. Check the encrypt property here.
            if (!DEFAULT_ICA_VIEWER_CODE.equalsIgnoreCase(theCode)) {
                // Check for the privilege here since the URL that need privilege access are launched from here and there
                String privilegeId = UrlLaunchServiceConfig.getInstance().getPrivilegeIdByUrl(theLauncher);
                if (!StringUtils.isNullOrEmpty(privilegeId) && !PreferenceManager.getInstance().hasPrivilege(privilegeId)) {
                    itsLogger.info("User does not have the privilege: " + privilegeId + ", to launch the URL: " + theLauncher);
                    return;
                }
                try {
                    theArgStr = AuthenticationUtils.getEncryptedUrlArguments(getRootURL(), theLauncher, theArgStr, theEncodeUrlParams);
                } catch (Exception anException) {
                    itsLogger.error("Unable to encrypt the URL, check the configuration in amicasserver.properties:" + theLauncher, anException);
                    return;
                }
            } else if (PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Torvodor.ICAViewer.EncryptURLParameters", false)) {
                String aEncryptionParamName = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.ICAViewer.EncryptionArgumentName", "encrypt");
                String theServerURL = getRootURL();
                WorklistServiceClient aWorklistServiceClient = WebServiceClientCache.getInstance().getWorklistServiceClient( theServerURL );
                try {
                    theArgStr = aEncryptionParamName + "=" +aWorklistServiceClient.encryptURLForICAViewer(theArgStr);
                } catch ( Exception anException ) {
                    itsLogger.error("Unable to encrypt the URL Arguments:" + theArgStr,anException);
                    return;
                }
            } else {
                theArgStr = URLEncoderUTF8.getEncodedUrlArguments(theArgStr);
            }
        } catch (Exception anException) {
            itsLogger.error("Unable to encode URL Arguments:" + theArgStr,anException);
            return;
        }

        String aURLStr = theLauncher + "?" + theArgStr;

        itsLogger.info("Launching URL: " + AuthenticationUtils.getMaskedAuthenticatedURL(aURLStr));

        if(!aURLStr.startsWith("http")){
            try {
                aURLStr = AuthenticationUtils.getAuthenticatedURL(getRootURL(), aURLStr) ;
            } catch (Exception anException) {
                itsLogger.error("Unable convert URL:" + theLauncher, anException);
                return;
            }
        }

        if(ActionButtons.getSilentUrl(theCode)) {
            browserLauncher.launchSilentUrlCall(theCode, theArgStr, theLauncher);
        } else if(isLaunchBrowser){
            browserLauncher.launchInOSBrowser(aURLStr);
        } else {
            String frameTitle = ActionButtons.getFrameTitle(theCode);
            if(frameTitle != null){
                frameTitle = parseArgumentString(frameTitle);
            }

            int bwsrWidth = 900;
            int bwsrHeight = 600;
            try{
                bwsrWidth = Integer.parseInt(theWidth);
                bwsrHeight = Integer.parseInt(theHeight);
            }catch(NumberFormatException  nfe){
                itsLogger.info("Error interpreting browser width/height", nfe);
            }

            browserLauncher.launchInJavaFrame(theCode, aURLStr, frameTitle, bwsrWidth, bwsrHeight);
        }
    }


    /**
     * Launch viewer method. Opens the study in the primary viewer or in a new viewer window.
     *
     * @param studyInstanceUID  the study uid
     * @param patientID         patient ID (id tag, number), not the 'name'
     * @param ptIDIssuer        patient ID issuer tag
     * @param accessionNumber   accession number
     * @param patientName
     * @param studyDateTime
     * @param dataSource        the data source associated with the study
     * @param retrieveAETitles
     * @param thePrimary        open the viewer in existing, "primary" window, as opposed to opening a new viewer window.
     */
    public void launchViewer(String studyInstanceUID, String patientID, String ptIDIssuer, String accessionNumber,
                             String patientName, String studyDateTime, String dataSource, String retrieveAETitles, boolean thePrimary)
    {
        if(thePrimary) {
            itsLaunchableMethods.launchViewer(getRootURL(), studyInstanceUID, patientID, ptIDIssuer, accessionNumber,
                    patientName, studyDateTime, dataSource, retrieveAETitles, itsWorklistEntry);
        } else {
            itsLaunchableMethods.launchViewer2(getRootURL(), studyInstanceUID, patientID, ptIDIssuer, accessionNumber,
                    patientName, studyDateTime, dataSource, retrieveAETitles, itsWorklistEntry);
        }
    }


    /**
     * Launches the specified method.
     *
     * @param theCode
     * @param theLauncher
     * @param theArgStr   a comma separated list of dynamic values
     */
    @SuppressWarnings("unchecked")
    private void launchMethod(String theCode, String theLauncher, String theArgStr, String theWidth, String theHeight)
    {
        String[] argList = theArgStr.split(",");
        Class[] argTypes = new Class[argList.length];
        for (int i = 0; i < argTypes.length; i++) {
            argList[i] = parseArgumentString(argList[i]);
            argTypes[i] = String.class;
        }

        Object[] newArgList = new Object[argList.length + 1];
        Class[] newArgTypes = new Class[argList.length + 1];
        for (int i = 0; i < argTypes.length; i++) {
            newArgList[i] = argList[i];
            newArgTypes[i] = argTypes[i];
        }

        if (StringUtils.equalsIgnoreCase(theLauncher, "launchViewer") || StringUtils.equalsIgnoreCase(theLauncher, "launchViewer2") ||StringUtils.equalsIgnoreCase(theLauncher, "launchVoiceLink")) {
            newArgList[argTypes.length] = itsWorklistEntry;
            newArgTypes[argTypes.length] = Object.class;
        }

        try {
            // the viewer and voice link launchers also receive the worklist entry as last argument
            if (StringUtils.equalsIgnoreCase(theLauncher, "launchViewer") || StringUtils.equalsIgnoreCase(theLauncher, "launchViewer2") ||StringUtils.equalsIgnoreCase(theLauncher, "launchVoiceLink")) {
                Method aMethod = itsLaunchableMethods.getClass().getMethod(theLauncher, newArgTypes);
                aMethod.invoke(itsLaunchableMethods, newArgList);
            } else {
                Method aMethod = itsLaunchableMethods.getClass().getMethod(theLauncher, argTypes);
                aMethod.invoke(itsLaunchableMethods, (Object[])argList);
            }
        } catch (Exception nme) {
            WorklistLauncher.logMessage("Unable to launch a method:"+theLauncher,40000, nme,itsLogger);
        }

    }


    /**
     * Launch the specific macro.
     *
     * @param theMacroName - a named macro
     */
    private void launchMacro(String theMacroName) {
        final MacroCommandAdapter aMacroCmdAdapter = new MacroCommandAdapter(theMacroName, itsOwner);
        Runnable aRunnable = new Runnable() {
            public void run() {
                aMacroCmdAdapter.execute(itsWorklistEntry);
            }
        };
        SwingInvoker.runInEventDispatcher(aRunnable, true);
    }

    /**
     * Parses out the place holder variables in the arg string.
     *
     * @param arg the arguments information for the action
     * @return the resulting string, parsed out, showing the proper values of the arguments
     */
    public String parseArgumentString(String arg)
    {
        if (arg == null) {
            return null;
        }
        Pattern p = Pattern.compile("\\{[^}]+\\}");
        Matcher m = p.matcher(arg);
        StringBuffer sb = new StringBuffer();
        boolean isPatientName = false;
        HashMap<String,String> aPatientNamePair = new HashMap<String,String>();
        while (m.find()) {
            String s = m.group();
            int beg = s.indexOf("$");
            int end = s.indexOf("}");
            String fullPlaceholder = s.substring(beg + 1, end);
            isPatientName = fullPlaceholder.toLowerCase().contains("patientname");
            String placeholder = fullPlaceholder;
            String translation = null;

            if (fullPlaceholder.indexOf(':') >= 0) {
                String[] splitPlaceholder = fullPlaceholder.split(":");
                if (splitPlaceholder != null && splitPlaceholder.length > 1) {
                    placeholder = splitPlaceholder[0];
                    translation = splitPlaceholder[1];
                }
            }
            String methodName = "get" + Character.toUpperCase(placeholder.charAt(0)) + placeholder.substring(1);

            Method myMethod = null;
            Object methodObject = this;
            Class[] argTypes = new Class[0];
            try {
                myMethod = this.getClass().getMethod(methodName, argTypes);
            } catch (NoSuchMethodException nme) {
                try {
                    myMethod = itsWorklistEntry.getClass().getMethod(methodName, argTypes);
                    methodObject = itsWorklistEntry;
                } catch (NoSuchMethodException nme1) {
                    try {
                        myMethod = itsClientContext.getClass().getMethod(methodName, argTypes);
                        methodObject = itsClientContext;
                    } catch (Exception e) {
                        WorklistLauncher.logMessage("Action not launched. Check if "+methodName + " in WorklistActionDef.xml is a correct method name",40000,e,itsLogger);
                    }
                }
            }

            String valueStr = "";
            if (myMethod != null) {
                try {
                    Object value = myMethod.invoke(methodObject);
                    valueStr = "";
                    if (null != value)
                    {
                        valueStr = value.toString();
                    }
                } catch (Exception anException) {
                    itsLogger.error("Unable to invoke method: "+myMethod+". Exception: "+anException.getMessage(),anException);
                }
            } else {
                itsLogger.warn("Method not found:" + methodName);
            }

            if (translation != null) {
                String aRootUrl = getRootURL();
                IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient( aRootUrl );
                
                // get values from CGW database. This look-up table is used to translate system-specific values.
                List<IntegrationActionPlaceholderTranslation> translationList = anIntegrationService.getIntegrationActionPlaceholderTranslations(placeholder,
                        translation);
                String elseValue = "";
                String translatedValue = null;
                // search list for an exact match
                for (IntegrationActionPlaceholderTranslation t : translationList) {
                    if (t.getFromValue().equals("*")) {
                        // wildcard entries are to be used when no exact match
                        elseValue = t.getToValue();
                    } else if (t.getFromValue().equals(valueStr)) {
                        translatedValue = t.getToValue();
                        break;
                    }
                }
                if (translatedValue == null) {
                    translatedValue = elseValue;
                }
                /**
                 * if translatedValue is a wildcard, just use the value obtained from code (valueStr), else use the
                 * value.
                 */
                if (translatedValue.equals("*")) {
                    translatedValue = valueStr;
                }
                valueStr = translatedValue;
            }
            if (isPatientName) {
                aPatientNamePair.put("{"+"$" + fullPlaceholder+"}", valueStr);
            } else {
                valueStr = normalizeSpecialCharacters(valueStr);
                m.appendReplacement(sb, valueStr);
            }
        }
        m.appendTail(sb);
        String aOutputString = sb.toString();
        for (String aPatientNameKey : aPatientNamePair.keySet()) {
            aOutputString = aOutputString.replace(aPatientNameKey, aPatientNamePair.get(aPatientNameKey));
        }
        return aOutputString;
    }

    public String normalizeSpecialCharacters(String value) {
        char[] charArray = value.toCharArray();
        StringBuilder result = new StringBuilder(value.length());

        for (int cursor = 0; cursor < value.length(); cursor++) {
            if (CHARACTERS_TO_BE_ESCAPED.contains(String.valueOf(charArray[cursor]))) {
                result.append("\\");
            }
            result.append(charArray[cursor]);
        }
        return result.toString();
    }

    /**
     * Gets a ICA Session ID to allow content marshalling between store and forward and review
     *
     * @return the session ID
     */
    public String getICASessionID() {
        icaLaunchSessionNum++;
        return "Halo-" + getLauncherNetworkID() + "-" + icaLaunchSessionNum;
    }


    /**
     * Gets a security ID created by the integration service.
     * @return the securityID
     */
    public String getSecurityID()
    {
        String aRootUrl = getRootURL();
        IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient( aRootUrl );
        return anIntegrationService.createIntegrationSecurityId();
    }

    /**
     * Gets the ID of the active worklist.
     *
     * @return the worklist ID
     */
    public String getWorklistID()
    {
        return itsClientContext.getWorklistId();
    }

    /**
     * Returns string of URL root
     *
     * @return the URL root
     */
    public String getRootURL()
    {
        return itsOwner.getServerURL();
    }

    /**
     * Returns string of Server/Host
     *
     * @return the Server/Host
     */
    public String getServerHost()
    {
        String serverHost = "";
        try {
            URL serverUrl = new URL(getRootURL());
            serverHost = serverUrl.getHost();
        } catch (MalformedURLException e) {
            itsLogger.error(e.getMessage(),e);
        }
        return serverHost;
    }

    /**
     * Get closest server for launched worklist item. If it can't be resolved to an alias,  use the original server
     * host name.
     *
     * @return the closest server host name
     */
    @Deprecated
    public String getClosestServer()
    {
        String server;
        List<ServerInfo> closestServers = ClosestServerManager.getInstance().getClosestServerInfo();
        if (closestServers == null || closestServers.isEmpty() || closestServers.get(0).getURL() == null) {
            server = getServerHost();
        } else {
            server = closestServers.get(0).getURL().getHost();
        }
        return server;
    }

    /**
     * Gets the accession number of the active worklist item, depending on type ( accession or display )
     *
     * @return the accession number or display accession number
     */
    public String getAccession()
    {
        return (OrderKey.AccessionType.get(itsWorklistEntry.getAccType()) == OrderKey.ACCESSION_TYPE_ACCESSION_NUMBER) ?
                itsWorklistEntry.getAccessionNumber() : itsWorklistEntry.getDisplayedAccessionNumber();
    }

    /**
     * Gets the display accession number of the active worklist item
     *
     * @return the display accession number
     */
    public String getAccessionNumber()
    {
        return itsWorklistEntry.getDisplayedAccessionNumber();
    }

    /**
     * Gets the worklist entry availability status
     *
     * @return the worklist entry availability status
     */
    public int getAvailabilityStatus()
    {
        return itsWorklistEntry.getAvailabilityStatus();
    }

    /**
     * Gets the referring physician of the active worklist item
     * @return the referring physician of the active worklist
     */
    public String getReferringPhysician()
    {
        return itsWorklistEntry.getReferringPhysician();
    }

    /**
     * Gets the type of accession number
     *
     * @return the accession number type
     */
    public String getAccessionType() {
        return OrderKey.AccessionType.get(itsWorklistEntry.getAccType()).toString();
    }

    /**
     * Gets the current user
     *
     * @return the current user
     */
    public String getUser()
    {
        return itsClientContext.getUserName();
    }


    /**
     * Gets the current user without domain, i.e. the part of the user name before the '@'.
     *
     * @return the current user without domain.
     */
    public String getUserNoDomain()
    {
        String aUserNoDomain = getUser();

        if (aUserNoDomain.indexOf('@')>=0) {
            String[] aSplit = aUserNoDomain.split("@");
            if (aSplit != null && aSplit.length > 0) {
                aUserNoDomain = aSplit[0];
            }
        }

        return aUserNoDomain;
    }


    /**
     * Gets the current user's domain.
     *
     * @return the current user's domain
     */
    public String getDomain()
    {
        String aDomain = "";

        String aUser = getUser();
        if (aUser.indexOf('@')>=0) {
            String[] aSplit = aUser.split("@");
            if (aSplit != null && aSplit.length > 1) {
                aDomain = aSplit[1];
            }
        }

        return aDomain;
    }
    /**
     * Gets encrypted current user's password.
     * @return the current user's password
     */
    public String getPassWord()
    {
        String passWord = "";
        try {
            passWord = AuthenticationUtils.getAuthenticatedPassWord(getRootURL());
        } catch (Exception anException) {
            itsLogger.error(anException.getMessage(),anException);
        }
        return passWord;
    }

    /**
     * Gets the name of the first group of the current user
     * @return the first group name, or an empty string
     */
    public String getUserFirstGroup()
    {
        String aFirstGroup = "";
        String aRootUrl = getRootURL();
        AccessControlServiceClient anAccessControlService = WebServiceClientCache.getInstance().getAccessControlServiceClient( aRootUrl );
        try {
            List<GroupWS> aGroupList = anAccessControlService.getGroupsForCurrentUser();
            if (aGroupList!=null && aGroupList.size()>0) {
                aFirstGroup = aGroupList.get(0).getName();
            }
        } catch (Exception e) {
            // return empty string
        }

        return aFirstGroup;
    }

    /**
     * Gets the series number--a currently hard-coded "0".
     *
     * @return the series number
     */
    public String getSeriesNumber()
    {
        return "0";
    }

    /**
     * Gets the version of the application--a currently hard-coded empty string.
     *
     * @return the application version
     */
    public String getAppVersion()
    {
        return "";
    }

    /**
     * Gets the ID of the launcher network
     *
     * @return the ID
     */
    public String getLauncherNetworkID()
    {
        return itsClientContext.getSubscriberId();
    }

    /**
     * Gets the current time, in milliseconds
     * @return the current time, in milliseconds
     */
    public String getCurrentTimestamp()
    {
        long currentTime = System.currentTimeMillis();
        String timeStr = String.valueOf(currentTime);
        return timeStr;
    }

    /**
     * Gets the authentication string (non-null) or empty string.
     *
     * @return the authentication string
     */
    public String getAuthenticate()
    {
        if(authData==null)
            return "";

        String token	=	authData.getToken();

        if(token==null)
            return "";

        return token;
    }

    public String getStatus() {
        int mainDim = itsOwner.getWorklistDisplay().getDisplayInfo().getPrimaryStatusDimensionId();
        return itsWorklistEntry.getStatusByDimId(mainDim);
    }

    /**
     * Currently does nothing.
     */
    public void launchAutoCachingPropertiesEditor()
    {
    }

    /**
     * Used for testing.
     */
    public static void main(String [] args) {
        ActionLauncher launcher = new ActionLauncher();
        launcher.launchTestURL("","<serverip>","accessionNumber=00001&launchIE=","600","900",true);
    }
}
