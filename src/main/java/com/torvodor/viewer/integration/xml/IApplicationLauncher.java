package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;

/**
 * Implementations are found by name as <type>ApplicationLauncher in this package. They must expose
 * a public static no-argument getInstance returning the launcher.
 */
public interface IApplicationLauncher {
	
	public static final String DEFAULT_APPLICATION_LAUNCHER = "com.torvodor.viewer.integration.xml.DefaultApplicationLauncher"; 
	
	/**
	 * This names the static factory method that getAppLauncher invokes by reflection.
	 */
	public static final String GET_INSTANCE = "getInstance";
	/**
	 * This command line is used for launching other applications along with the thirdparty application
	 */
	public static final String COMMAND_LINE_LAUNCH = "commandlinelaunch=";
	/**
	 * This is the command line of the 3rd party application
	 */
	public static final String THE_COMMAND_LINE = "thecommandline=";
	
	/**
	 * Like the other keys, this is a lowercase prefix ending in "=" that is matched against
	 * configuration text.
	 */
	public static final String LOGOUT_COMMAND_LINE_LAUNCH = "logoutcommandline=";
	
	public static enum ErrorCode{
	    
	    CODE_CANNOT_FIND_CONFIGURATION,
	    CODE_INVALID_CONFIGURATION,
	    CODE_PROCESS_LAUNCH_FAILURE,
	    CODE_PROCESS_LAUNCH_SUCCESS;
	    
	};
	
	/*
	 * This method is responsible to launch the external application. 
	 */
	public ErrorCode launchApplication(AuthData theAuthData,String theApplicationName);

	/*
	 * This method is shutdown the external application. 
	 * 
	 */
	public boolean shutdownApplication(String theApplicationName);	
	
	/*
	 * This Method is used to check if the application is already launched or not to avoid the second instance
	 * of the third party application
	 */
	public boolean isApplicationLaunched(String theApplicationName);
	
	
	/**
	 * This method is used to store the userlogin information.
	 */
	public void setUserAuthenticationInfo(AuthData theAuthData, String theApplicationName);
	
	/**
	 * This method is used to retrieve the userlogin information.
	 */
	public String getUserLoginInformation(String theApplicationName);
	
	
	/**
	 * This method is used to retrieve the Authdata information.
	 */
	public AuthData getUserAuthenticationInfo(String theApplicationName);
	
	/**
	 * This method is used to remove the userlogin information on the logout event.
	 */
	public void removeUserLoginInformation(String theApplicationName);	
}
