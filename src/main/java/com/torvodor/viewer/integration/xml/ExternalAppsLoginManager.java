/*
 * Starts and stops configured external applications around login and logout, and publishes the
 * matching study-context events for each one. launchandPublishXMLIntegrationApplication walks the
 * integration manager's application definitions, picks a launcher per application type through
 * getAppLauncher, and sends Initialize/Login or Logout/Destroy events through publishXMLContext.
 * The server URL and the integration manager are kept in fields by each launch call, and the
 * publishing and credential steps read them afterwards. Credentials come from AuthManager or, when
 * incomplete, from a dialog, and are handed to the launcher, which holds them until logout. The
 * first getInstance call also ensures a set of Windows registry entries when a particular
 * installed product is found.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.authentication.AuthenticationDialog;
import com.torvodor.util.TORVODOREnv;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.integration.xml.StudyContextPublisher.EventType;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyLocator;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class ExternalAppsLoginManager
{
	private static final Logger itsLogger = Logger.getLogger(ExternalAppsLoginManager.class);

	/**
	 * Server URL of the last study locator passed to launchandPublishXMLIntegrationApplication; it
	 * is used when publishing context and when loading or saving credentials, so those steps need
	 * a launch call to have run first.
	 */
	private String itsBaseURL;

	/**
	 * Set by each launch call and written to by publishXMLContext before every publish, so it
	 * carries the token and IV data of the latest event.
	 */
	private ThirdPartyIntegrationManager itsThirdPartyIntegrationManager;
	/**
	 * Lazily created single instance; creating it is also what triggers the one-time registry
	 * setup.
	 */
	private static ExternalAppsLoginManager				itsThirdPartyExternalAppsLoginManager = null;
	/**
	 * Key searched for in an application's "other" configuration at logout; its value is read as
	 * whole seconds.
	 */
	private static final String POOLINGDELAY = "poolingdelay=";	
	
	public static final String LAUNCH_APPLICATION = "launchapplication";
	public static final String DESTROY_APPLICATION = "destroyapplication";

	/**
	 * A public constructor lets callers build instances without going through getInstance, and
	 * such instances skip initRegistry.
	 */
	public ExternalAppsLoginManager(){
	}
	
    public static ExternalAppsLoginManager getInstance(){
        if(itsThirdPartyExternalAppsLoginManager == null){
        	itsThirdPartyExternalAppsLoginManager = new ExternalAppsLoginManager();
        	// Runs only on the call that creates the instance, so the registry check happens at
        	// most once per instance creation and never on later calls.
        	initRegistry();
        }
        return itsThirdPartyExternalAppsLoginManager;
    }

    /**
	 * This method launches the Third Party XML Integration applications based on the login and logout events.
	 * It fetches the user context and available third party applications and tries to publish 
	 * the study context.
	 * 
	 * @param theEvent the login/logout events
	 * @param theStudyLocator 
	 * @param theThirdPartyIntegrationManager the integration manager used to publish the context
	 */
	public void launchandPublishXMLIntegrationApplication(String theEvent, StudyLocator theStudyLocator,
			ThirdPartyIntegrationManager theThirdPartyIntegrationManager){

		// Both fields are overwritten on every call, so the helper methods below always work
		// against the locator and manager of the current event.
		itsBaseURL = theStudyLocator.getServerURL();
		itsThirdPartyIntegrationManager = theThirdPartyIntegrationManager;
		if(itsThirdPartyIntegrationManager != null && itsBaseURL != null){
			Map<String, IntegratedApplicationDefinition> anApplications = itsThirdPartyIntegrationManager.getApplications();
			if(anApplications != null && !anApplications.isEmpty()){

				Set<Entry<String, IntegratedApplicationDefinition>> anEntrySet = anApplications.entrySet();
				if(anEntrySet != null && !anEntrySet.isEmpty()){

					Iterator<Entry<String, IntegratedApplicationDefinition>> anIterator = anEntrySet.iterator();
				
					while(anIterator.hasNext()){
						
						Entry<String, IntegratedApplicationDefinition> aNext = anIterator.next();
						IntegratedApplicationDefinition anApplicationDefinition = aNext.getValue();
						// An application is handled only when it has a valid type, is enabled for
						// this locator, and has enableOutput set to "true" in any letter case; all
						// other definitions are skipped without logging.
						if(anApplicationDefinition != null && isPublishContext(theStudyLocator, anApplicationDefinition)){
							if("true".equalsIgnoreCase(anApplicationDefinition.getEnableOutput())){
								String anApplicationName = anApplicationDefinition.getApplicationName();
								String anApplicationType = anApplicationDefinition.getApplicationType();
								String pathName = anApplicationDefinition.getPathname();
								
								int startupLoginDelay = anApplicationDefinition.getStartupLoginDelay();
								int logoutShutdownDelay = anApplicationDefinition.getLogoutShutdownDelay();
								
								if(LAUNCH_APPLICATION.equalsIgnoreCase(theEvent)){

									// An empty token is still non-null, so publishXMLContext does
									// publish this Initialize event, with null IV values.
									publishXMLContext(EventType.Initialize, "", null, null, pathName);

									// The return leaves the whole method, not just this iteration,
									// so an application named "Initialize" ends processing of any
									// definitions that the iterator has not reached yet.
									if (anApplicationName.equalsIgnoreCase(EventType.Initialize.name()))
										return;
									
									// This may open a credential dialog and launches the process
									// only when the launcher reports it is not already running;
									// the credentials are stored on the launcher either way when
									// it is non-null.
									IApplicationLauncher anApplicationInstance = 
										launchAndFetchThirdPartyApplicationInstance(theStudyLocator, anApplicationName, anApplicationType);

									try {
										// The delay is in milliseconds and is applied even when no
										// launcher was found; an interruption is only logged and
										// the Login publish still follows.
										Thread.sleep(startupLoginDelay);
									} catch (InterruptedException anException) {
										itsLogger.error("Exception was caught while enforcing the startup login delay.", anException);
									}
									if(anApplicationInstance != null){
										// Reads back the AuthData stored by
										// launchAndFetchThirdPartyApplicationInstance, so the
										// Login event carries the same IV data that was kept at
										// launch.
										AuthData authData = anApplicationInstance.getUserAuthenticationInfo(anApplicationName);
										publishXMLContext(EventType.Login, anApplicationInstance.getUserLoginInformation(anApplicationName), authData.getIVLocation(), authData.getIVBase64(), pathName);
									}else{
										itsLogger.warn("Cannot find application " + anApplicationName);
									}
								}else if(DESTROY_APPLICATION.equalsIgnoreCase(theEvent)){
									// Logout does not launch anything; it only looks up the
									// launcher for the type, which holds the login data kept at
									// launch time.
									IApplicationLauncher anApplicationInstance = getAppLauncher(anApplicationType);
									if(anApplicationInstance != null){
										AuthData aAuthData = anApplicationInstance.getUserAuthenticationInfo(anApplicationName);
										publishXMLContext(EventType.Logout, anApplicationInstance.getUserLoginInformation(anApplicationName), aAuthData.getIVLocation(), aAuthData.getIVBase64(), pathName);
										
										// The stored login information is removed only after the
										// Logout event has been published with it; aAuthData,
										// fetched above, is still used for the Destroy event.
										anApplicationInstance.removeUserLoginInformation(anApplicationName);
										
										Integer logoutCmdPoolingDelay=null;
										String theOtherData = aAuthData.getApplicationOther();
										if(theOtherData!=null){
											theOtherData = theOtherData.toLowerCase();
											itsLogger.info("LogoutEvent: Application Configuration -> "+theOtherData);
											// The per-pair parsing runs only when the key occurs
											// somewhere in the lowercased text; a pair must start
											// with the key to count, so "mode=a;poolingdelay=3"
											// yields 3 and the first matching pair wins.
											if(theOtherData.indexOf(POOLINGDELAY)>=0){
												String[] aKeyValuePairArray = StringUtils.split(theOtherData, ";");
												for(String aKeyValuePair:aKeyValuePairArray){
													String aValue = aKeyValuePair.toLowerCase();
													if(aValue.startsWith(POOLINGDELAY)){
														// A value that is not a whole number makes parseInt
														// throw NumberFormatException, which this method
														// does not catch.
														logoutCmdPoolingDelay = Integer.parseInt(aValue.substring(POOLINGDELAY.length()));
														break;
													}
												}
											}
										}										
										
										try {
											// The configured value is in seconds and is converted
											// to milliseconds, e.g. 3 becomes a sleep of 3000;
											// without it the definition's logoutShutdownDelay is
											// used as milliseconds.
											if(logoutCmdPoolingDelay!=null)
												Thread.sleep(logoutCmdPoolingDelay*1000);
											else
												Thread.sleep(logoutShutdownDelay);
										} catch (InterruptedException anException) {
											itsLogger.error("Exception was caught while enforcing the logout shutdown delay.", anException);
										}
								
										/*
										 * publish the destroy event
										 */
										publishXMLContext(EventType.Destroy, aAuthData.getEncryptedAuthData(), aAuthData.getIVLocation(), aAuthData.getIVBase64(), pathName);
																	
										// Shutdown runs after the Destroy event has been published
										// and the delay has passed; its result is only logged and
										// does not change what was published.
										boolean isShutdownSuccessful = anApplicationInstance.shutdownApplication(anApplicationName);
										
										if(isShutdownSuccessful){
											if(itsLogger.isDebugEnabled())
												itsLogger.debug(anApplicationName + " Application has been shutdown successfully.");
										}else{
											itsLogger.warn(anApplicationName +" Application has not been terminated properly.");
										}
									}else{
										itsLogger.warn("Cannot find application " + anApplicationName);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Despite the parameter name, callers pass the application type. A missing launcher class or
	 * any reflection failure gives a DefaultApplicationLauncher; null comes back only when
	 * getInstance returns something that is not an IApplicationLauncher.
	 */
	public static IApplicationLauncher getAppLauncher(String theApplicationName){
		
		if(StringUtils.isNullOrEmpty(theApplicationName))
			theApplicationName = IApplicationLauncher.DEFAULT_APPLICATION_LAUNCHER;
		
		IApplicationLauncher anApplicationLauncher = null;
		
		try {
			
			Class<?> aTokenClass = getAppLauncherClass(theApplicationName);
			
			if(aTokenClass == null){
				anApplicationLauncher = new DefaultApplicationLauncher();				
			}else{
				Method aGetterMethod = aTokenClass.getMethod(IApplicationLauncher.GET_INSTANCE);			
				// getInstance is looked up with no parameters and invoked as a static method, so
				// the receiver argument is ignored.
				Object aResult = aGetterMethod.invoke(aTokenClass);
				if(aResult instanceof IApplicationLauncher){
					anApplicationLauncher = (IApplicationLauncher)aResult;
				}
			}
		} catch (Exception anException) {
			itsLogger.error("UnExpected exception when searching for application launcher " + theApplicationName, anException);
			anApplicationLauncher = new DefaultApplicationLauncher();
		}
		
		return anApplicationLauncher;
	}
	
	/**
	 * The class name is built by convention. For example, type "Foo" gives
	 * com.torvodor.viewer.integration.xml.FooApplicationLauncher. Returns null when no such class
	 * exists.
	 */
	private static Class<?> getAppLauncherClass(String theApplicationName){
		
		StringBuilder aClassName = null;
				
		Package aPackage =  IApplicationLauncher.class.getPackage();
		
		aClassName = new StringBuilder(aPackage.getName());
		
		aClassName.append(".");
		aClassName.append(theApplicationName);
		aClassName.append("ApplicationLauncher");
		
		try {
			
			return Class.forName(aClassName.toString());
			
		} catch (ClassNotFoundException exception) {
			// Returning null here makes getAppLauncher fall back to a new
			// DefaultApplicationLauncher.
			itsLogger.warn("Couldn't find the configured application launcher " + theApplicationName + 
			        "Trying to launch the application using default configuration...");
		} 
		
		return null;
	}	

	
	private IApplicationLauncher launchAndFetchThirdPartyApplicationInstance(StudyLocator theStudyLocator, String theApplicationName, String theApplicationType){
		
        // The application type is passed as both the second and third argument; the stored data is
        // per server URL and type, not per application name.
        AuthData authData = AuthManager.getAuthData(itsBaseURL,theApplicationType, theApplicationType);					
        // With no data from the server, the credential prompt fills a new one, which is kept below.
        if(authData == null){
            authData = new AuthData();
            authData.setApplicationType(theApplicationType);
        }

		IApplicationLauncher anApplicationInstance = getAppLauncher(theApplicationType);
		
		// When the launcher is null the launch is skipped and the same "already running" warning
		// is logged, yet credentials are still gathered and encrypted below.
		if(anApplicationInstance != null && !anApplicationInstance.isApplicationLaunched(theApplicationName)){
		    IApplicationLauncher.ErrorCode aProcessCode = anApplicationInstance.launchApplication(authData, theApplicationName);		
            printMessageBasedOnProcessCode(aProcessCode, theApplicationType);	                
		}else{
			itsLogger.warn("The Third party launcher has found another instance of the " + theApplicationType + "already running. " +
					       "Skipping the launching process...");
		}
		
       	// This can block on user input through the credential dialog before the encrypted data is
       	// computed.
       	String anEncryptedAuthData = getEncryptedAuthData(theStudyLocator, authData, 
           	    															  theApplicationName,
           	    															  theApplicationType);
		       	
    	//keep the encrypted credentials in the AuthData handed to the launcher instance
        authData.setEncryptedAuthData(anEncryptedAuthData);
        
		if(anApplicationInstance != null)
		    anApplicationInstance.setUserAuthenticationInfo(authData, theApplicationName);

		
		
		return anApplicationInstance;
	}

	/**
	 * The first two codes are logged only at debug level, a launch failure as a warning and
	 * success as info; any other value logs nothing.
	 */
	private void printMessageBasedOnProcessCode(IApplicationLauncher.ErrorCode theProcessCode, String theApplicationType){

	    if(theProcessCode == IApplicationLauncher.ErrorCode.CODE_CANNOT_FIND_CONFIGURATION){ 	        
	        if(itsLogger.isDebugEnabled())
	            itsLogger.debug("Cannot Launch Third party Application - " + theApplicationType + ". " +
	                            "Process Error Code = " + theProcessCode + " " +	                            
	                            "Reason: Error while Fetching the configuration to launch the Third party application via command line. " + 
	            				"Please check the External Application configuration.");	        
	    }else if(theProcessCode == IApplicationLauncher.ErrorCode.CODE_INVALID_CONFIGURATION){
	        if(itsLogger.isDebugEnabled())
	            itsLogger.debug("Cannot Launch Third party Application - " + theApplicationType + ". " +
	                            "Process Error Code = " + theProcessCode + " " +
	                            "Reason: Configuration Disabled or Invalid configuration found while launching the Third party application via command line. " + 
	            				"Please check the External Application configuration.");
	
	    }else if(theProcessCode == IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_FAILURE){
	        itsLogger.warn("Cannot Launch Third party Application - " + theApplicationType + ". " +
	                               "Process Error Code = " + theProcessCode + " " +
            	               "Reason: Due to technical difficulties, cannot launch the external application process. " + 
            	                "Please check the External Application configuration.");
	            
	    }else if(theProcessCode == IApplicationLauncher.ErrorCode.CODE_PROCESS_LAUNCH_SUCCESS){
	        
	        itsLogger.info("The Third Party application" + theApplicationType + " has been launched successfully." +
	                       " Process Error Code = " + theProcessCode);
	        	        
	    }	    
	}

	
	private String getEncryptedAuthData(StudyLocator theStudyLocator, AuthData authData, String theApplicationName, 
														              String theApplicationType){
    	// A "R" flag means the credentials are not taken from storage: the user name comes from
    	// the study locator and the password from the authenticated server session, and the
    	// password stays null if that lookup throws.
    	if(authData != null && "R".equalsIgnoreCase(authData.getCanSaveAuthInfo())){
    		String anAuthenticatedPassWord = null;
    		try{
    			anAuthenticatedPassWord = AuthenticationUtils.getAuthenticatedPassWord(theStudyLocator.getServerURL());
     		}catch(Exception anException){
    			itsLogger.warn("Error while fetching the login information.", anException);
    		}
    		
    		authData.setUserName(theStudyLocator.getUsername());
    		authData.setPassword(anAuthenticatedPassWord);
    	}

    	// The dialog is shown only for incomplete data and never for the "Default" type; in this
    	// class authData is always non-null here because the caller creates one when none is
    	// stored.
    	if((authData == null || authData.getUserName() == null || authData.getPassword() == null || authData.getApplicationName() == null) &&
				!"Default".equals(theApplicationType)){


    		// The synth look and feel is set just around the dialog and reset afterwards so that
    		// the rest of the UI keeps the system look and feel.
    		LookAndFeelManager.setSynthLookAndFeel();
    		AuthenticationDialog ap = new AuthenticationDialog(null,authData , false, theApplicationName);	
    		ap.setVisible(true);

    		authData = ap.getAuthData();
    		boolean submitted = ap.isSubmitted();

    		// Credentials are saved only when the dialog was submitted, the user allowed saving,
    		// and both name and password are non-empty; the flag is then set to "Y" before the
    		// data goes to AuthManager.
    		if(submitted && authData.isUserSaveAllowed() != null && authData.isUserSaveAllowed() && 
    				authData.getUserName()!= null && !authData.getUserName().isEmpty() && 
    				authData.getPassword()!= null && !authData.getPassword().isEmpty()){
    			authData.setCanSaveAuthInfo("Y");
    			AuthManager.saveAuthData(itsBaseURL, authData, theApplicationType);
    		}

    		LookAndFeelManager.resetSystemLookAndFeel();

    	}

    	// Whatever the path, the result comes from AuthManager.getUserCredential on the final
    	// AuthData, which may be the one returned by the dialog.
    	return AuthManager.getUserCredential(authData, theApplicationType);
	}	
	
	private static void initRegistry(){
	    
	    try{
    	        String keyNode, aSubKeyName, aParentSubKeyName, aName, aValue, aSubKey;
    	        keyNode = aSubKeyName = aParentSubKeyName = aName = aValue = aSubKey = "";
    	        
    	        boolean isPacsBridgeInstalled = false;
    	        
        	    aParentSubKeyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\AB7E7D58FCBFE2E42AEFE1FB39FC09D0\\InstallProperties";
        	    aName = "DisplayName";
        	    keyNode = "HKEY_LOCAL_MACHINE";
        	    aValue = "PACSBridge";
        	    
        	    // The rest of the setup runs only when the installed product's DisplayName matches
        	    // the expected value, ignoring case; a missing value leaves the flag false and
        	    // nothing is written.
        	    aSubKey = TORVODOREnv.getRegistryValue(keyNode, aParentSubKeyName, aName);
        	    
        	    if(aSubKey != null)
        	        isPacsBridgeInstalled = aSubKey.equalsIgnoreCase(aValue);        	    

        	    if(isPacsBridgeInstalled){
        	        
            	    //Now checking for user pacsbridge settings
            	    keyNode = "HKEY_CLASSES_ROOT";
            	    aParentSubKeyName = "Wow6432Node";
            	    
            	    //Check "Wow6432Node\CLSID\{5863D096-7259-4F77-BCA5-6D34555C31DE}"
            	    aSubKeyName = aParentSubKeyName + "\\CLSID\\{5863D096-7259-4F77-BCA5-6D34555C31DE}";
            	    aName = "AppID";
            	    aValue = "{5863D096-7259-4F77-BCA5-6D34555C31DE}";            	    

            	    // The same pattern repeats three times: a status of 2 leads to a parent-key
            	    // check, and only when that check returns 0 is the subkey created, its result
            	    // replacing status; the value is written only when status ends up 0.
            	    int status = TORVODOREnv.isRegistryKeyExists(keyNode, aSubKeyName);
            	    
            	    if(status == 2){
            	        //check if parent key exists and create it if needed.
        	            if(TORVODOREnv.isRegistryKeyExists(keyNode, aParentSubKeyName) == 0){                
        	                status = TORVODOREnv.createRegistryKey(keyNode, aSubKeyName);
        	            }                
                    }
            	    
            	    if(status == 0){            	        
            	        TORVODOREnv.createRegistryValue(keyNode, aSubKeyName, aName, aValue);
            	    }
            	    

            	    //2. Check "Wow6432Node\AppID\{5863D096-7259-4F77-BCA5-6D34555C31DE}"
            	    aSubKeyName = aParentSubKeyName + "\\AppID\\{5863D096-7259-4F77-BCA5-6D34555C31DE}";
            	    // An empty value name targets the key's default value.
            	    aName = "";
            	    aValue = "DPPlugin.Connector";

            	    status = TORVODOREnv.isRegistryKeyExists(keyNode, aSubKeyName);
            	    
                    if(status == 2){
                        //check if parent key exists and create it if needed.
                        if(TORVODOREnv.isRegistryKeyExists(keyNode, aParentSubKeyName) == 0){
                            status = TORVODOREnv.createRegistryKey(keyNode, aSubKeyName);
                        }                
                    }
                    
                    if(status == 0){                    
                        TORVODOREnv.createRegistryValue(keyNode, aSubKeyName, aName, aValue);
                    }
                    
                    //3. Check "Wow6432Node\AppID\{5863D096-7259-4F77-BCA5-6D34555C31DE}" name="DllSurrogate"
                    aSubKeyName = aParentSubKeyName + "\\AppID\\{5863D096-7259-4F77-BCA5-6D34555C31DE}";
                    // Steps two and three use the same key, so when step two created it, this
                    // check finds it and only the value is added.
                    aName = "DllSurrogate";                    
                    aValue = "";

                    status = TORVODOREnv.isRegistryKeyExists(keyNode, aSubKeyName);
                    
                    if(status == 2){
                        //check if parent key exists and create it if needed.
                        if(TORVODOREnv.isRegistryKeyExists(keyNode, aParentSubKeyName) == 0){                
                            status = TORVODOREnv.createRegistryKey(keyNode, aSubKeyName);
                        }
                    }
                    
                    if(status == 0){
                        TORVODOREnv.createRegistryValue(keyNode, aSubKeyName, aName, aValue);
                    }
        	    }
	    }catch(Exception anException){
	        itsLogger.error("Error while initializing the Powerscribe Register key value.", anException);
	    }
	}
	
	/**
	 * A null token publishes nothing. Otherwise the token and IV fields are set on the shared
	 * integration manager before publishContext runs, and a publish failure is only logged so the
	 * caller's sequence continues.
	 */
	private void publishXMLContext(EventType theEvent, String theToken, String ivLocation, String ivBase64, String pathName){
		if(theToken != null){
			itsThirdPartyIntegrationManager.setExternalAuthenticationData(theToken);
			itsThirdPartyIntegrationManager.setIVLocation(ivLocation);
			itsThirdPartyIntegrationManager.setIVBase64(ivBase64);
			try {
				itsThirdPartyIntegrationManager.publishContext(theEvent.toString(), itsBaseURL, false, pathName);
			} catch (Exception anException) {
				itsLogger.warn("Error while publishing the study context for login/logout events", anException);
			}
		}
	}	
	
	/**
	 * For the given combination of server & application, checks if the study context should be published or not
	 */
	private boolean isPublishContext(StudyLocator theStudyLocator, IntegratedApplicationDefinition theApplicationDefinition) {

	    boolean isApplicationEnabled = ThirdPartySyncButtonManager.isThirdPartyAppEnabled(theStudyLocator, theApplicationDefinition.getApplicationName());
	    
		// Both conditions must hold; the enabled check is made for this locator and the
		// application name.
		return theApplicationDefinition.hasValidApplicationType() && isApplicationEnabled;
	}
	
	 /**
     * Checks whether complete stored login information exists for the given server and external application.
     * 
     * @param theServerURL The server URL
     * @param theExternalAppCode The external application code
     */
    public boolean isAuthDataAvailable(String theServerURL, String theExternalAppCode)
    {
        // Applies the same completeness test that decides whether the credential dialog is shown
        // during launch: user name, password and application name must all be non-null.
        if(theExternalAppCode == null)
            return false;

        AuthData authData = AuthManager.getAuthData(theServerURL, theExternalAppCode, theExternalAppCode);

        return (authData != null && authData.getUserName() != null && authData.getPassword() != null && authData.getApplicationName() != null);        
    }
    
    public String getExternalAppCode(IntegratedApplicationDefinition theApplicationDefinition)
    {
        // The external application code is the definition's application type, the same key that
        // credential lookups use.
        return theApplicationDefinition.getApplicationType();
    }

}
