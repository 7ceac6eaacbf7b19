/*
 * Fetches an application's stored authentication data from a server over HTTP GET, fills an
 * AuthData from the response headers, and sends a new token back when the user chooses to save
 * credentials. Token creation and processing are handed to an ITokenGenerator chosen by
 * getTokenGenerator: a class name already recorded in the AuthData wins, then the encryption
 * algorithm configured for the application type, then a default. createAuthDialog shows the modal
 * AuthenticationDialog and, after a submit with "remember" checked, calls saveAuthData, which
 * generates a token and sends it through setAppInfo. All methods are static; the only shared state
 * is the logger and an algorithm-to-generator map filled once in the static block.
 */
package com.torvodor.client.authentication;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;

import java.awt.Frame;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides services which are required for the authentication process.
 */
public class AuthManager
{
    /**
     * Servlet path appended to the root URL for reading; the request carries the application type
     * as its only query parameter.
     */
    private static final String AUTH_SERVLET_PATH_GET =
        "/servlet/com.torvodor.servlet.authentication.GetAuthData";
    /**
     * Servlet path for storing; setAppInfo adds applicationType, applicationName and auth (the
     * token) as query parameters.
     */
    private static final String AUTH_SERVLET_PATH_SET =
        "/servlet/com.torvodor.servlet.authentication.SetAuthData";

    public static final String DEFAULT_TOKEN_SERVICE = "Default";
    /**
     * Preference key prefix; for application type Foo the algorithm is read under
     * "ApplicationType.EncryptionAlgorithm.Foo".
     */
    private static final String PREFIX_ENCRYPTION_KEY = "ApplicationType" + ".EncryptionAlgorithm.";
    /**
     * Maps a configured encryption algorithm name to the class-name prefix of its token generator;
     * getTokenGenerator appends "TokenGenerator" to the mapped value. The map is only read after
     * the static block fills it.
     */
    private static final Map<String, String> encryptionToTokenGenMap;
    
    static
    {
        encryptionToTokenGenMap = new HashMap<String, String>();
        encryptionToTokenGenMap.put("TripleDES", "MModal");
        encryptionToTokenGenMap.put("DPPlugin", "PowerScribe");
        encryptionToTokenGenMap.put("RC4", "EpicLink");
    }

    private static Logger itsLogger =
        Logger.getLogger(AuthManager.class);

    public AuthManager()
    {
    }

    /**
     * No service is passed, so a received token is stored as is and never handed to a token
     * processor.
     */
    public static AuthData getAuthData(String rootURL, String applicationType)
    {
        return getAuthData(rootURL, applicationType, null);
    }
    
    /**
     * Returns null when there is no response, no headers or any exception, which is logged. Only
     * the first value of each header is used, and headers that are absent leave their AuthData
     * fields null.
     */
    public static AuthData getAuthData(String rootURL, String applicationType, String service)
    {
        try
        {
            if (rootURL != null &&
                rootURL.endsWith("/"))
                rootURL = rootURL.substring(0,rootURL.length()-1);

            // A null applicationType makes URLEncoder throw, so the catch below logs it and the
            // method returns null.
            String baseurl = rootURL +   AUTH_SERVLET_PATH_GET +
                               "?applicationType="+URLEncoder.encode(applicationType,"UTF-8");

            itsLogger.info("Retrieving authentication data from URL:"+baseurl);
            HttpMessage.HTTPReturn ret = HttpMessage.sendGETMessage(baseurl);

            if (ret == null || ret.getHTTPHeaders() == null) 
            {
                return null;
            }

            Map headers = ret.getHTTPHeaders();

            // An error header is only logged; parsing continues and an AuthData is still returned.
            List list = (List)headers.get("error");
            if (list != null && list.size() > 0)
            {
                String error = (String)list.get(0);
                itsLogger.info("Server returned the following warning: "+error);
            }

            AuthData authData = new AuthData();

            authData.setApplicationType(applicationType);

            list = (List)headers.get("application-name");
            if (list != null && list.size() > 0)
            {
                authData.setApplicationName((String)list.get(0));
            }
            
            list = (List)headers.get("application-savepasswd");
            if (list != null && list.size() > 0)
            {
                // setCanSaveAuthInfo also derives appSaveAllowed: "Y" or "true" in any case gives
                // true, while "R" marks reuse of the PACS login credentials.
                authData.setCanSaveAuthInfo((String)list.get(0));
            }

            list = (List)headers.get("application-server");
            if (list != null && list.size() > 0)
            {
                authData.setServer((String)list.get(0));
            }


            list = (List)headers.get("token");
            if (list != null && list.size() > 0)
            {
                String token = (String)list.get(0);
                authData.setToken(token);
            }
            
            // The service selects the token generator.
            // Token processing is delegated to token processor.
            if (service != null && 
                ! StringUtils.isNullOrEmpty(authData.getToken()))
            {
                // Runs before the application-other header is read, so the processor sees no IV
                // location from this response; it also records the chosen generator's class name
                // in the AuthData.
                processToken(authData, service);
            }
            
            // The application-other header may carry the IV location
            list = (List)headers.get("application-other");
            // Only a non-blank first value is stored.
            if (list != null &&
                list.size() > 0 &&
                (String)list.get(0)!=null &&
                (((String)list.get(0)).trim().length())>0)
            {
                authData.setApplicationOther((String)list.get(0));
                // Stays null when the value holds no ivLocation pair.
                authData.setIVLocation(getIvLocation((String)list.get(0)));
            }

            return authData;
        }
        catch(Exception ex)
        {
            itsLogger.error("Exception retrieving authentication data for application type=" +
                             applicationType+" : "+ex, ex);
        }
        return null;
    }
    
    
    /**
     * Get IV information
     * 
     * Must be in the format: "anyKeyValue=dd;ivLocation=value;anyKeyValue=dd"
     * 
     * @param theAppOtherData
     * @return value of the 'ivLocation' key
     *         or null if no information regarding IV exists.
     */
    private static String getIvLocation(String theAppOtherData)
    {
        // For "a=1;ivLocation=hdr;b=2" the method returns "hdr"; the first pair starting with this
        // exact, case-sensitive key wins, and "ivLocation=" with nothing after it yields an empty
        // string.
        final String aKeyIV = "ivLocation=";

        String[] aKeyValuePairArray = StringUtils.split(theAppOtherData, ";");

        for (String aKeyValuePair : aKeyValuePairArray)
        {
            if (aKeyValuePair.startsWith(aKeyIV))
            {
                // return location
                return aKeyValuePair.substring(aKeyIV.length());
            }
        }

        return null;
    }

    /**
     * The dialog is modal, so setVisible blocks until Login or Cancel disposes it; returns true
     * only when Login passed the dialog's input checks.
     */
    public static boolean createAuthDialog(String rootURL, AuthData authData,
                                           Frame frame, String service, boolean loginFailed)
    {
        AuthenticationDialog ap = new AuthenticationDialog(frame, authData, loginFailed);

        ap.setVisible(true);

        // The dialog creates its own AuthData when none was passed, so the result must be read
        // back from it rather than from the parameter.
        authData = ap.getAuthData();
        boolean submitted = ap.isSubmitted();

        if (!submitted)
            return false;

        // Save authentication data
        if (authData.isUserSaveAllowed() != null &&
            authData.isUserSaveAllowed().booleanValue())
        {
            // Reached only when the user ticked "remember"; a null choice counts as no. setAppInfo
            // still sends nothing unless the application itself may save.
            saveAuthData(rootURL, authData, service);
        }
        
        return true;
    }
    
    public static void saveAuthData(String rootURL, AuthData authData)
    {
        saveAuthData(rootURL, authData, null);
    }

    public static void saveAuthData(String theRootURL, AuthData theAuthData, String theService)
    {
        // The token comes from the entered username and password through the generator for
        // theService; any tokenProcessor recorded in the AuthData is not consulted here. The token
        // is stored even if setAppInfo then sends nothing.
        String token = generateToken(theAuthData.getUserName(), theAuthData.getPassword(), theService);
        theAuthData.setToken(token);
        setAppInfo(theRootURL, theAuthData.getApplicationType(), theAuthData.getApplicationName(),
                   theAuthData.getToken(), theAuthData.isAppSaveAllowed());
    }
    
    /** Returns a user credential formatted as a string in accordance with the service.
     * 
     * @param theAuthData is an AuthData object
     * @param theService is a service where a username and password are sent. 
     * @return user credential string 
     */
    public static String getUserCredential(AuthData theAuthData, String theService)
    {
        // A generator class name recorded by an earlier processToken or getUserCredential call
        // takes precedence over theService.
        ITokenGenerator aTokenGenerator = getTokenGenerator(theService, theAuthData.getTokenProcessor());
        
        // Writing back the simple class name makes later calls for this AuthData reuse the same
        // generator.
        theAuthData.setTokenProcessor(aTokenGenerator.getClass().getSimpleName());

        return aTokenGenerator.getUserCredentialInformation(theAuthData);
    }
    
    public static String generateToken(String userName, String password) 
    {
        return generateToken(userName, password, null);
    }
    
    public static String generateToken(String userName, String password, String tokenService) 
    {
        // With no recorded class name the generator is chosen from the service alone.
        ITokenGenerator tokenP = getTokenGenerator(tokenService, null);
        String token = tokenP.generateToken(userName, password);
        return token;
    }
    
    public static void processToken(AuthData token, String tokenService)
    {
        ITokenGenerator tokenP = getTokenGenerator(tokenService, token.getTokenProcessor());
        // Stores the simple name, which getTokenGenerator later loads directly from this package.
        token.setTokenProcessor(tokenP.getClass().getSimpleName());
        tokenP.processToken(token);
    }
    
    private static String getEncryptionAlgorithm(String appType)
    {
        // The empty default means no algorithm is configured, so getTokenGenerator falls back to
        // "<service>TokenGenerator".
        return PreferenceManager.getInstance().getServerConfiguration().
                                            getViewerXMLIntegrationproperties(PREFIX_ENCRYPTION_KEY + appType, "");
    }

    /**
     * Always returns a generator. Example: service Foo with algorithm TripleDES uses the mapped
     * prefix plus TokenGenerator; with algorithm AES it tries FooAESTokenGenerator, then
     * DefaultAESTokenGenerator, then DefaultTokenGenerator; with no algorithm it tries
     * FooTokenGenerator.
     */
    private static ITokenGenerator getTokenGenerator(String service, String tokenGeneratorClass) 
    {
        String algorithm = null;
        ITokenGenerator tokenGenerator = null;

        if (!StringUtils.isNullOrEmpty(tokenGeneratorClass))
        {
            // A recorded name is used verbatim as the class name, with no suffix added.
            service = tokenGeneratorClass;
        }
        else
        {
            if (StringUtils.isNullOrEmpty(service))
            {
                service = "DefaultTokenGenerator";
            }
            else
            {
                algorithm = getEncryptionAlgorithm(service);
                if (!StringUtils.isNullOrEmpty(algorithm))
                {
                    algorithm = algorithm.trim();
                    String mappedService = encryptionToTokenGenMap.get(algorithm);

                    if (!StringUtils.isNullOrEmpty(mappedService))
                    {
                        if (itsLogger.isDebugEnabled())
                        {
                            itsLogger.debug("Trying to get the token Generator. Application Type: " + service +
                                            ". Configured encryption algorithm: " + algorithm +
                                            ". Mapped token generator: " + mappedService);
                        }
                        service = mappedService;
                    }
                    else
                    {
                        try
                        {
                            // Tried only for algorithms absent from the map; on success the
                            // generator is returned and the later lookup is skipped.
                            Class tokenClass = Class.forName("com.torvodor.client.authentication." + service + algorithm + "TokenGenerator");
        
                            tokenGenerator = (ITokenGenerator) tokenClass.newInstance();
                        }
                        catch (Exception ex)
                        {
                            itsLogger.info("Could not find token generator: " + service + algorithm + "TokenGenerator." +
                                           " Try to Use Default" + algorithm + "TokenGenerator");
                            // After the suffix below this becomes, for algorithm AES,
                            // DefaultAESTokenGenerator.
                            service = "Default" + algorithm;
                        }
                    }
                }

                // Also runs after a successful instantiation above; the name is then unused
                // because tokenGenerator is already set.
                service += "TokenGenerator";
            }
        }
        
        // Any class that cannot be found, instantiated or cast falls back to
        // DefaultTokenGenerator, so null is never returned.
        if (tokenGenerator == null)
        {
            try
            {
                Class tokenClass = Class.forName("com.torvodor.client.authentication." + service);
                
                tokenGenerator = (ITokenGenerator) tokenClass.newInstance();
            }
            catch (Exception e)
            {
                itsLogger.error("Could not resolve token generator " + service + ". Use DefaultTokenGenerator.", e);
                
                tokenGenerator = new DefaultTokenGenerator();
            }
        }
        
        return tokenGenerator;
    }

    
    /**
     * Set the application name and token for applications which can save authorization data.
     * This function does nothing if application cannot save authorization data
     */
    private static void setAppInfo(String rootURL,
                              String applicationType,
                              String applicationName,
                              String token,
                              boolean isSaveAuth)
    {
        // Silently does nothing when the application may not save credentials.
        if (!isSaveAuth)
            return;

        if (rootURL != null &&
            rootURL.endsWith("/"))
            rootURL = rootURL.substring(0,rootURL.length()-1);

        try
        {
            String baseURL = rootURL  +
                     AUTH_SERVLET_PATH_SET;
            // A null applicationType or applicationName makes URLEncoder throw; the exception is
            // logged and not rethrown, and the response of the GET is ignored, so the caller gets
            // no result either way.
            String parList =   "?applicationType="+URLEncoder.encode(applicationType,"UTF-8");
            parList = parList + "&applicationName="+URLEncoder.encode(applicationName,"UTF-8");
            parList = parList + "&auth="+token;

            String message = baseURL + parList;
            HttpMessage.sendGETMessage(message);
        }
        catch(Exception ex)
        {
            itsLogger.error("Exception sending authentication data for application type=" +
                             applicationType+" : "+ex, ex);
        }
    }
}
