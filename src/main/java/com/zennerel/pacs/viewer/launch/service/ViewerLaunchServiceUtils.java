package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.TORVODOREnv;
import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.SymmetricKeyProcesses;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The Class for a set of utility functions for the Viewer Launch Service.
 */
public final class ViewerLaunchServiceUtils
{
    /** The default port number if the value is not configured. */
    public static final int DEFAULT_PORT = 12001;
    
    /** The property for the service port. */
    public static final String SERVICE_PORT_PROPERTY = "com.zennerel.pacs.viewer.launch.service.port";
    
    /** The relative path of configuration file. */
    public static final String VIEWER_CONFIGURATION_FILE_RELATIVE_PATH = File.separator + "config" + File.separator + "ViewerLaunchService.properties";
    
    /** The property for the local loopback telnet test. */
    public static final String LOCAL_LOOPBACK_PROPERTY = "com.zennerel.pacs.viewer.launch.service.loopback";
    
    /** The logger for this class. */
    private static final Logger itsLogger = Logger.getLogger(ViewerLaunchServiceUtils.class);
    
    /** The HTTP Connection Timeout. */
    private static final int HTTP_CONNECTION_READ_TIMEOUT = 15000;
    
    /** The registry location in 64-bit Windows. */
    private static final String VIEWER_REGISTRY_LOCATION_X64 = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    
    /** The registry location in 32-bit Windows. */
    private static final String VIEWER_REGISTRY_LOCATION_X86 = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    
    /**
     * The Constructor.
     */
    private ViewerLaunchServiceUtils()
    {
    }
    
    /**
     * A utility method to send a HTTP GET request.
     * @param url The URL.
     * @return {@link HttpResponseContent} The Response and Body.
     */
    public static HttpResponseContent sendRequest(URL url)
    {
        return sendRequest(url, HTTP_CONNECTION_READ_TIMEOUT, true);
    }
    
    /**
     * A utility method to send a HTTP GET request.
     * @param url The URL.
     * @param readTimeout The HTTP read timeout.
     * @param hasRetry The flag indicating retrying or not.
     * @return {@link HttpResponseContent} The Response and Body.
     */
    public static HttpResponseContent sendRequest(URL url, int readTimeout, boolean hasRetry)
    {
    	if (itsLogger.isDebugEnabled()) {
    		itsLogger.debug("Sending request to: " + AuthenticationUtils.getMaskedAuthenticatedURL(url.toString()));
    	}
        while (true) {

	        HttpURLConnection connection;
			try {
		        // Send the request
				connection = (HttpURLConnection) url.openConnection();
            } 
	        catch (IOException ex) {
	        	itsLogger.error("Failed to connect to server: ", ex);
	        	return null;
	        }
	        connection.setInstanceFollowRedirects(true);
            connection.setReadTimeout(readTimeout);
            try {
	            connection.setRequestMethod("GET");
            }
            catch (ProtocolException ex) {
            	itsLogger.error("Failed to set request method: ", ex);
            	return null;
            }

            int responseCode;
    		try {
    			responseCode = connection.getResponseCode();
            }
            catch (SocketTimeoutException e) {
            	itsLogger.error(e);
	            return null;
            }
    		catch (IOException ex) {
    			if (itsLogger.isDebugEnabled()) {
    				itsLogger.error("Failed to get response code: ", ex);
    			}
    			else {
    				itsLogger.error("Failed to get response code: " + ex.getMessage());
    			}
                if (hasRetry && AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(ex, url.getHost()))
                	continue;
                return null;
            }
    		
        	// Get the response body
        	InputStream is = null;
	        BufferedReader br = null;
	        StringBuilder builder = new StringBuilder();
    		
            try 
            {
    	        if (responseCode == HttpURLConnection.HTTP_OK) {
    	        	is = connection.getInputStream();
    	        }
    	        else {
    	        	is = connection.getErrorStream();
    	        }
    	        
    	        if (is != null) {
	                br = new BufferedReader(new InputStreamReader(is));
	                String line;
	                while ((line = br.readLine()) != null) {
	                    builder.append(line);
	                }
    	        }             
            } 
	        catch (IOException ex) {
	        	itsLogger.error("Failed to read response from the server: ", ex);
            } 
	        finally {
	            try {
	            	if(is != null) {
	                	is.close();
	            	}
	            	
	            	if(br != null) {
	            		br.close();
	            	}
                } 
                catch (IOException ex) {
                }
            }

	        return new HttpResponseContent(responseCode, connection.getHeaderFields(), builder.toString());
        }
    }
    
    /**
     * Gets the current viewer installation folder.
     * @return The viewer installation folder.
     */
    public static File getCurrentViewerInstallationFolder()
    {
    	return new File(ViewerLaunchServiceUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("%20", " ")).getParentFile();
    }
    
    /**
     * Gets the service port in the configuration file.
     * @return The configuration port.
     */
    public static int getServicePort()
    {
    	int itsPort = DEFAULT_PORT;
    	
        File installationDir = getCurrentViewerInstallationFolder();
        File configFile = new File(installationDir.getAbsolutePath(), VIEWER_CONFIGURATION_FILE_RELATIVE_PATH);
        if (!configFile.exists()) {
        	itsLogger.error("ViewerLaunchService configuration file does not exist: " + configFile.getAbsolutePath());
        	return itsPort;
        }

    	FileInputStream fis = null;
        try {
        	Properties properties = new Properties();
        	fis = new FileInputStream(configFile);
        	properties.load(fis);
        	itsPort = Integer.valueOf(properties.getProperty(SERVICE_PORT_PROPERTY)); 
        }
        catch (IOException ex) {
        	itsLogger.error("Failed to read configuration file: ", ex);
        }
        catch (NumberFormatException e) {
        	itsLogger.error("Port property is not a number: ", e);
        }
        finally {
        	if (fis != null) {
        		try {
        			fis.close();
        		}
        		catch (IOException e) {
        		}
        	}
        }
        
    	return itsPort;
    }
    
    /**
     * The HTTP response content.
     *
     */
    public static class HttpResponseContent
    {
        /** The response code. */
        private int responseCode;
        
        /** The response body. */
        private String responseBody;
        
        /** The header fields. */
        private Map<String, List<String>> headerFields;
        
        /**
         * The constructor.
         * @param responseCode The response code.
         * @param headFields The header fields.
         * @param body The response body.
         */
    	public HttpResponseContent(int responseCode, Map<String, List<String>> headFields, String body) {
    		this.responseCode = responseCode;
    		responseBody = body;
    		headerFields = headFields;
    	}

    	/**
    	 * Gets the response code.
    	 * @return The response code.
    	 */
    	public int getResponseCode() {
    		return responseCode;
    	}
    	
    	/**
    	 * Gets the response body.
    	 * @return The response body.
    	 */
    	public String getResponseBody() {
    		return responseBody;
    	}
    	
    	/**
    	 * Gets the header fields.
    	 * @return The header fields.
    	 */
    	public Map<String, List<String>> getHeadFields() {
    		return headerFields;
    	}
    }

    /**
     * Parses parameters.
     * @param uri The URI object.
     * @return The parameters (Key Value).
     */
    public static Map<String, String> parseParameters(URI uri)
    {
        if (uri != null)
        {
            String rawQuery = uri.getRawQuery();
            //If the raw query has no '=' (e.g. it is encoded), use the decoded query instead
            if (!StringUtils.isNullOrEmpty(rawQuery) && !rawQuery.contains("="))
            {
            	rawQuery = uri.getQuery();
            }
            return parseParamsFromRawQuery(rawQuery);
        }
        else
        {
            return new HashMap<String, String>();
        }
    }

    public static Map<String, String> parseParamsFromRawQuery(String query)
    {
        Map<String, String> parameters = new HashMap<String, String>();

        if (StringUtils.isNullOrEmpty(query))
        {
            return parameters;
        }
        final String[] parameterPairs = query.split("&");


        for(String parameterPair : parameterPairs)
        {
            final int index = parameterPair.indexOf('=');
            if (index < 0)
            {
            	parameters.put(parameterPair, "");
            }
            else if (index == parameterPair.length() - 1)
            {
            	parameters.put(parameterPair, "");
            }
            else
            {
        		String value = parameterPair.substring(index + 1);
        		try
        		{
        			value = URLDecoder.decode(value, "UTF-8");
        		}
        		catch (Exception e) 
        		{
				}
                parameters.put(parameterPair.substring(0,index), value);
            }
        }

        return parameters;
    }
    
    /**
     * Gets the default host string from the arguments.
     * @param arguments The arguments.
     * @return The default host string.
     */
    public static String getDefaultHost(Map<String, String> arguments)
    {
        if(arguments == null)
        {
            return null;
        }
        String defaultHost = arguments.get("defaultHostID");

        if (StringUtils.isNullOrEmpty(defaultHost))
        {
            defaultHost = arguments.get("-PdefaultHostID");
        }

        return defaultHost;
    }

    /**
     * Gets the server URL from the arguments.
     * @param arguments The arguments.
     * @return the server URL.
     */
    public static String getServerURL(Map<String, String> arguments)
    {
        if(arguments == null)
        {
            return null;
        }
        
        String serverURL = arguments.get("serverURL");

        if (StringUtils.isNullOrEmpty(serverURL))
        {
            serverURL = arguments.get("-PserverRootURL");
        }

        return serverURL;
    }

    /**
     * Gets the viewer ID.
     * @param arguments The arguments.
     * @return the viewer ID.
     */
    public static String getViewerID(Map<String, String> arguments)
    {
        String viewerID = arguments.get("viewerID");

        if (StringUtils.isNullOrEmpty(viewerID))
        {
            viewerID = arguments.get("-PviewerID");
        }
        return viewerID;
    }

    /**
     * Gets the user name.
     * @param arguments The arguments.
     * @return the user name.
     */
    public static String getUserName(Map<String, String> arguments)
    {
        String userName = arguments.get("LoginID");

        if (StringUtils.isNullOrEmpty(userName))
        {
            userName = arguments.get("-PdefaultUserName");
        }
        return userName;
    }

    /**
     * Gets the cookie.
     * @param arguments The arguments.
     * @return the cookie.
     */
    public static String getCookie(Map<String, String> arguments)
    {
        String userCookie = arguments.get("TorvodorUserId");

        if (StringUtils.isNullOrEmpty(userCookie))
        {
            userCookie = arguments.get("-PuserCookie");
        }

        return userCookie;
    }

	/**
	 * Gets the installed viewers.
	 * @return The viewer map keyed by versions.
	 */
	public static Map<String, String> getViewerInstallations()
	{
		Map<String, String> viewerMap = new HashMap<String, String>();
		final String [] keys = new String[]{"HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE"};
		for (String key : keys) {
			viewerMap.putAll(getViewerInstallationsInternal(key));
		}
		return viewerMap;
	}

	private static Map<String, String> getViewerInstallationsInternal(String topKey)
	{
		Map<String, String> viewerMap = new HashMap<String, String>();
		try {
			// Get the key base on the 32/64 OS
			String baseKeyString = ApplicationDirectoryLocator.is64BitOS() ? VIEWER_REGISTRY_LOCATION_X64 : VIEWER_REGISTRY_LOCATION_X86;
			String[] subKeyArray = TORVODOREnv.getRegistrySubKeys(topKey, baseKeyString);
			if (subKeyArray != null)
			{
				for (String subKey : subKeyArray)
				{
					String value = TORVODOREnv.getRegistryValue(topKey, baseKeyString + "\\" + subKey, "DisplayName");
					if ((value != null) && value.startsWith("Merge PACS Workstation_"))
					{
						// Get the folder
						String viewerVersion = TORVODOREnv.getRegistryValue(topKey, baseKeyString + "\\" + subKey, "DisplayVersion");
						if (!StringUtils.isNullOrEmpty(viewerVersion)) {
							String installLocation = TORVODOREnv.getRegistryValue(topKey, baseKeyString + "\\" + subKey, "InstallLocation");
							viewerMap.put(viewerVersion, installLocation);   
						}
					}						
				}
			}
		}
		catch(Exception e)
		{
		}
		return viewerMap;
	}
	
    /**
     * Shows the error message.
     * @param msg The message.
     * @param exitSystem <tt>True</tt> to exit the system.
     */
    public static void showErrorMessage(final String msg, final boolean exitSystem) {
		try {
			SwingUtilities.invokeAndWait(() -> {
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
				LookAndFeelManager.resetSystemLookAndFeel();
				if (exitSystem) {
					System.exit(1);
				}
			});
		}
		catch (InvocationTargetException | InterruptedException e) {				
		}
    }
    
    /**
     * Sends a message back to the client.
     * @param serverURL The server URL.
     * @param isError <tt>True</tt> if the message is an error message.
     * @param message The message.
     * @param exchg The HTTP exchange to the client.
     */
    public static void sendResponseMessage(String serverURL, boolean isError, String message, HttpExchange exchg)
    {
    	itsLogger.info("Sending message to " + (serverURL == null ? "local" : serverURL));
    	Headers responseHeaders = exchg.getResponseHeaders();
    	responseHeaders.set("Content-Type", "text/plain; charset=UTF-8");
        int responseCode = HttpURLConnection.HTTP_OK;
	    if (!StringUtils.isNullOrEmpty(serverURL)) {
	    	String builder = new StringBuilder(serverURL).append("/servlet/com.torvodor.servlet.integration.ViewerLaunchServiceServlet").append("?message=").append(SymmetricKeyProcesses.encode(message)).toString();
			responseHeaders.set("Location", builder);
			responseCode = HttpURLConnection.HTTP_MOVED_TEMP;
	    }
	    else if (isError) {
	    	responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
	    }
        try {
			exchg.sendResponseHeaders(responseCode, 0);
		}
        catch (IOException ex) {
        	itsLogger.error("Failed to send response to the server: ", ex);
        }

	    if (StringUtils.isNullOrEmpty(serverURL)) {
	        PrintStream ps = new PrintStream(exchg.getResponseBody());
	        ps.print(message);
	        ps.close();
	    }
    	
    	exchg.close();
    }
    
    public static int compareVersions(String version1, String version2)
	{
    	if (version1.equals(version2)) {
    		return 0;
    	}
    	
		String[] versionTokens1 = version1.split("\\.");
		String[] versionTokens2 = version2.split("\\.");
		
    	for (int i = 0; i < versionTokens1.length && i < versionTokens2.length; i ++) {
    		int value1 = Integer.valueOf(versionTokens1[i]);
    		int value2 = Integer.valueOf(versionTokens2[i]);
    		if (value1 > value2) {
    			return 1;
    		}
    		else if (value1 < value2) {
    			return -1;
    		}
    	}
    	return versionTokens1.length - versionTokens2.length;
	}
    
    public static boolean isUserProcessRunning(String processName)
	{
    	boolean isProcessUp = false;
		int userProcessCount = TORVODOREnv.getUserProcessCount(processName);
		if (userProcessCount > 0) {
			isProcessUp = true;
		}
    	return isProcessUp;
	}

    public static boolean forceShutdownProcess(String processName)
	{
		boolean isProcessKilled = false;

		try
		{
			Process aProcess = Runtime.getRuntime().exec("taskkill /F /IM " + "\"" + processName + "\"" + " /T");
			aProcess.waitFor();

			isProcessKilled = true;
		}
		catch (IOException | InterruptedException exception)
		{
			itsLogger.error("Exception found while shutdown the process: " + processName, exception);
		}

		return isProcessKilled;
	}
}
