/*
 * Builds login URLs that carry stored credentials, checks a user name and password, a session
 * cookie or Windows login against a server, and records the credentials the server accepts.
 * Credentials live in the MultisiteAuthenticator singleton under the "ntlm" scheme (user name and
 * password) or the "cookie" scheme (user name with COOKIE_PREFIX plus the cookie value as its
 * password). The URL builder and the user-name and password getters read the ntlm entry first and
 * fall back to the cookie entry. Each verify method sends one request with redirects off, judges
 * the status, Location and Set-Cookie headers, and on success copies the response headers into the
 * default CookieHandler; setCredentials and setCredentialsWithCookie store nothing unless that
 * check passes. The class also masks passwords in URLs for logging, adds Basic Authorization
 * headers, and encrypts or encodes launch arguments.
 */
package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class AuthenticationUtils {
	
	private final static String URL_PASSWORD_STRING = "password";
	private final static String URL_DEFAULT_PASSWORD_STRING = "-PdefaultPassword";
	private final static String URL_PASSWORD_MASK_STRING = "PasswordXXX";
	/**
	 * Encoded forms of "=" and "&", used by the masker to find a password parameter in a URL that
	 * went through SymmetricKeyProcesses.encode.
	 */
	private final static String ENCRYPTED_EQUAL_MARK_STRING = SymmetricKeyProcesses.encode("=");
	private final static String ENCRYPTED_AMPERSAND_MARK_STRING = SymmetricKeyProcesses.encode("&");
	private static final String AUTHORIZATION_KEY = "Authorization";
	/**
	 * Cookie-scheme credentials store this prefix plus the cookie value as their password, and
	 * callers strip it off again. It is computed once, when the class loads.
	 */
	public final static String COOKIE_PREFIX = PreferenceManager.getCookieId() + "=";

	public static String getAuthenticatedURL(String theServerUrl, String theDestURL) throws UnknownHostException, MalformedURLException
	{
		return getAuthenticatedURL(theServerUrl, "merge-viewer/login.jsp", theDestURL);
	}

	public static String getAuthenticatedServletURL(String theServerUrl, String theDestURL) throws UnknownHostException, MalformedURLException
	{
		return getAuthenticatedURL(theServerUrl, "viewer/welcomemrg", theDestURL);
	}
	
	private static String getAuthenticatedURL(String theServerUrl, String theAuthenticationPath, String theDestURL) throws UnknownHostException, MalformedURLException
	{
		// The trailing slash is needed because the authentication path and the fallback
		// destination are appended with no separator.
		if ( !theServerUrl.endsWith("/") ) {
			theServerUrl = theServerUrl + "/";
		}
	
		URL aURL = new URL(theServerUrl);

		// Installs the shared authenticator as the process-wide default, so later connections
		// anywhere in the JVM ask it for credentials.
		Authenticator.setDefault (MultisiteAuthenticator.getInstance());
		
		String aHost = aURL.getHost();
		// An unresolvable host throws UnknownHostException here, before any credential lookup.
		InetAddress anAddress = InetAddress.getByName(aHost);
		
		PasswordAuthentication aPasswordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(aHost, anAddress, -1, null, "ntlm");
		
		if ( aPasswordAuthentication != null )
		{
			return aURL.toExternalForm() + theAuthenticationPath + "?amicasusername=" + aPasswordAuthentication.getUserName() + "&password=" + URLEncoderUTF8.encode(new String(aPasswordAuthentication.getPassword())) + "&redirectTo=" + URLEncoderUTF8.encode(theDestURL) + "&source=V6";

		}
		
		aPasswordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(aHost, anAddress, -1, null, "cookie");
		
		// The cookie entry is used only when it has a non-empty user name and a password.
		if ( aPasswordAuthentication != null && aPasswordAuthentication.getUserName() != null && aPasswordAuthentication.getUserName().length() > 0 && aPasswordAuthentication.getPassword() != null )
		{        	
			String anTorvodorID = new String(aPasswordAuthentication.getPassword());
			
			// Only the prefix's length is cut off, not its text. The stored value must be longer
			// than the prefix so that at least one cookie character remains: with prefix "X=", the
			// value "X=abc" yields "abc".
			if ( anTorvodorID != null && anTorvodorID.length() > COOKIE_PREFIX.length() )
			{
				String anTorvodorCookie = anTorvodorID.substring(COOKIE_PREFIX.length());
				
				return aURL.toExternalForm() + theAuthenticationPath + "?torvodorUserId=" + URLEncoderUTF8.encode(anTorvodorCookie) + "&redirectTo=" + URLEncoderUTF8.encode(theDestURL) + "&source=V6";			
			}		
		}

		return theServerUrl + theDestURL;
	}
	
	private static PasswordAuthentication getPasswordAuthentication(String theServerURL) throws UnknownHostException, MalformedURLException{
		if(theServerURL == null)
			throw new IllegalArgumentException("Server cannot be null!");
			String aURLString =	null;
			if (!theServerURL.toLowerCase().startsWith("http")){
			aURLString = "http://" + theServerURL + "/";
		}else{
				aURLString = theServerURL;
			}
		URL aURL = new URL(aURLString);
		String aHost = aURL.getHost();
		InetAddress anAddress = InetAddress.getByName(aHost);
		
		PasswordAuthentication aPasswordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(aHost, anAddress, -1, null, "ntlm");
		
		if ( aPasswordAuthentication == null || aPasswordAuthentication.getUserName() == null || aPasswordAuthentication.getUserName().length() == 0 )
		{
			aPasswordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(aHost, anAddress, -1, null, "cookie");
		}
		
		return aPasswordAuthentication;
}
	public static String getAuthenticatedUserName(String theServerURL) throws UnknownHostException, MalformedURLException{
			PasswordAuthentication aPasswordAuthentication = getPasswordAuthentication(theServerURL);
			return aPasswordAuthentication == null ? null : aPasswordAuthentication.getUserName();
	}
	/**
	 * For a cookie-scheme entry, the returned "password" is COOKIE_PREFIX followed by the cookie
	 * value.
	 */
	public static String getAuthenticatedPassWord(String theServerURL) throws UnknownHostException, MalformedURLException{
			PasswordAuthentication aPasswordAuthentication = 
				getPasswordAuthentication(theServerURL);
			return aPasswordAuthentication == null ? null : new String(aPasswordAuthentication.getPassword());
	}
	
	/**
	 * Stores the user and password under the ntlm scheme for every address the host resolves to.
	 * It does so only after verifyCredentialsWithPassword accepts them; a rejected login throws a
	 * plain Exception and stores nothing.
	 */
	public static void setCredentials(String theServerURL, String theUserName, String thePassword) throws UnknownHostException, MalformedURLException, Exception{
		if(theUserName == null || theUserName.length() == 0){
			throw new IllegalArgumentException("User name cannot be empty or null!");
		}
		if(thePassword == null || thePassword.length() == 0){
			throw new IllegalArgumentException("Password cannot be empty or null!");
		}
		// A passing verification also puts the server's session cookie into the default
		// CookieHandler.
		if(!verifyCredentialsWithPassword(theServerURL, theUserName, thePassword)){
			throw new Exception("Credentials are not valid!");
		}
			URL aURL = new URL(theServerURL);		
			MultisiteAuthenticator.getInstance().addPasswordAuthentication(InetAddress.getAllByName(aURL.getHost()), 
				-1, 
				null, 
				"ntlm", 
				new PasswordAuthentication(theUserName, thePassword.toCharArray()));
	}
	
	/**
	 * Accepts the cookie with or without COOKIE_PREFIX, verifies the bare value, and stores it
	 * under the cookie scheme with the prefix added back. Unlike setCredentials, the entry is
	 * stored with null addresses.
	 */
	public static void setCredentialsWithCookie(String theServerURL, String theUserName, String theTorvodorCookie) throws UnknownHostException, MalformedURLException, Exception{
		if(theUserName == null || theUserName.length() == 0){
			throw new IllegalArgumentException("User name cannot be empty or null!");
		}
		if(theTorvodorCookie == null){
			throw new IllegalArgumentException("Cookie cannot be null!");
		}
		if (theTorvodorCookie.startsWith(COOKIE_PREFIX))
		{
			theTorvodorCookie = theTorvodorCookie.substring(COOKIE_PREFIX.length());
		}
		// This check runs after stripping, so an input that is only the prefix is rejected as
		// empty.
		if(theTorvodorCookie.length() == 0){
			throw new IllegalArgumentException("Cookie cannot be empty!");
		}
		if(!verifyCredentialsWithCookie(theServerURL, theTorvodorCookie)){
			throw new Exception("Credentials are not valid!");
		}
		MultisiteAuthenticator.getInstance().addPasswordAuthentication(null, 
				-1, 
				null, 
				"cookie", 
				new PasswordAuthentication(theUserName, 
						(COOKIE_PREFIX + theTorvodorCookie).toCharArray()));
	}
	
	/**
	 * Sends the user name and password as query parameters to the forms login endpoint. Success
	 * requires a 301 or 302 redirect, a Location without "login" in any case, and a Set-Cookie for
	 * the application cookie. Redirects are not followed, so the first response itself is
	 * inspected.
	 */
	public static boolean verifyCredentialsWithPassword(URL theServerUrl, String theUserName, String thePassword) throws IOException
	{
		URL aFormsAuthenticationUrl = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(theServerUrl.getProtocol(), theServerUrl.getHost(), theServerUrl.getPort(), String.format("/viewer/welcomemrg?TorvodorUsername=%s&Password=%s", URLEncoderUTF8.encode(theUserName), URLEncoderUTF8.encode(thePassword)));
		HttpURLConnection aConnection = (HttpURLConnection)aFormsAuthenticationUrl.openConnection();
		aConnection.setInstanceFollowRedirects(false);
		aConnection.setAllowUserInteraction(false);
		aConnection.connect();
		// A redirect back to a login page means the server refused the credentials.
		boolean aResult = (aConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || aConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) &&
		aConnection.getHeaderField("Location").toLowerCase().indexOf("login") == -1
		&& existsUserIdCookie(aConnection.getHeaderFields());
		if(aResult){
			try{
				// The session cookie is saved under the server URI, so later requests to that
				// server through this handler carry the session. A URISyntaxException leaves the
				// result true but saves no cookies.
				CookieHandler.getDefault().put(theServerUrl.toURI(), aConnection.getHeaderFields());
			}catch(URISyntaxException E){
				
			}
		}
		aConnection.disconnect();
		return aResult;
	}
	
	/**
	 * Asks the server to log in with Windows authentication. Success needs status 200 and the
	 * application cookie. The body must then start with "LoginID=", and the rest is taken as the
	 * user name, which is registered under the cookie scheme together with the session cookie read
	 * back from the store.
	 */
	public static boolean verifyCredentialsWithWindowsConfidential(URL theServerUrl) throws IOException
	{
		URL aFormsAuthenticationUrl = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(theServerUrl.getProtocol(), theServerUrl.getHost(), theServerUrl.getPort(), "/viewer/welcomemrg?windowsAuthentication=true");
		HttpURLConnection aConnection = (HttpURLConnection)aFormsAuthenticationUrl.openConnection();
		aConnection.setInstanceFollowRedirects(false);
		aConnection.setAllowUserInteraction(false);
		aConnection.connect();
		boolean aResult = aConnection.getResponseCode() == HttpURLConnection.HTTP_OK &&
		existsUserIdCookie(aConnection.getHeaderFields());
		String userName = "";
		if(aResult){
			InputStream is = null;
			BufferedReader br = null;
			StringBuilder builder = new StringBuilder();			
		    try{
		    	is = aConnection.getInputStream();
        		if (is != null)
		        {
		            br = new BufferedReader(new InputStreamReader(is));
		            String line;
		            while (( line = br.readLine()) != null){
		                // readLine drops line breaks, so a multi-line body is joined into one
		                // string.
		                builder.append(line);
		            }
		        }	
		    }finally {
	            try{
	                if( is != null ) is.close();
	                if( br != null ) br.close();
	            } catch( IOException ioe ) {
	                // ignore
	            }
	        }
		    String content = builder.toString();
		    String LOGIN_ID = "LoginID=";
		    // A 200 reply whose body lacks the prefix throws IllegalArgumentException instead of
		    // returning false.
		    if (!content.startsWith(LOGIN_ID)){
		    	throw new IllegalArgumentException("Invalid login ID message: " + 
		    			(StringUtils.isNullOrEmpty(content) ? "Empty" : content));
		    }
		    userName = content.substring(LOGIN_ID.length());
			try{
				// The cookies must be in the CookieHandler before getCookie below reads the
				// session value back out of it.
				CookieHandler.getDefault().put(theServerUrl.toURI(), aConnection.getHeaderFields());
			}catch(URISyntaxException E){
				
			}
			MultisiteAuthenticator.getInstance().addPasswordAuthentication(null, 
					-1, 
					null, 
					"cookie", 
					new PasswordAuthentication(userName, (COOKIE_PREFIX + getCookie(theServerUrl)).toCharArray()));
		}
		aConnection.disconnect();
		return aResult;
	}

	/**
	 * Returns true if any value under the exact key "Set-Cookie" begins with the configured cookie
	 * id. The test is a plain prefix match, so a cookie whose name only starts with that id also
	 * counts.
	 */
	public static boolean existsUserIdCookie(Map<String, List<String>> headers) {
		String applicatonCookieId = PreferenceManager.getCookieId();		
		Iterable<String> cookies = headers.get("Set-Cookie");		
		if (null != cookies){
	       for (String item: cookies){
	          if ( item.startsWith(applicatonCookieId)){
	        	  return true;
	          }
	       }
		}		
		return false;
	}
	
	public static boolean verifyCredentialsWithPassword(String theServerURL, String theUserName, String thePassword) throws IOException{
		URL aURL = new URL(theServerURL);
		return verifyCredentialsWithPassword(aURL, theUserName, thePassword);
	}
	
	/**
	 * Sends the cookie both as a torvodorUserId parameter and as a Cookie header to the login
	 * page, asking to be sent on to /viewer/welcomemrg. The cookie is valid only if the server
	 * answers with a 301 or 302 whose Location contains that path and sets the application cookie.
	 */
	public static boolean verifyCredentialsWithCookie(String theServerURL, String theTorvodorCookie) throws IOException{
		URL aURL = new URL(theServerURL);
		URL aFormsAuthenticationUrl = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(aURL.getProtocol(), aURL.getHost(), aURL.getPort(), String.format("/merge-viewer/login.jsp?redirectTo=%s&torvodorUserId=%s&source=V6", URLEncoderUTF8.encode("/viewer/welcomemrg"), URLEncoderUTF8.encode(theTorvodorCookie)));
		HttpURLConnection aConnection = (HttpURLConnection)aFormsAuthenticationUrl.openConnection();
		aConnection.setInstanceFollowRedirects(false);
		aConnection.setAllowUserInteraction(false);
		aConnection.addRequestProperty("Cookie", COOKIE_PREFIX + theTorvodorCookie);
		aConnection.connect();
		boolean aResult = (aConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || aConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) &&
		aConnection.getHeaderField("Location").toLowerCase().indexOf("/viewer/welcomemrg") != -1
		&& existsUserIdCookie(aConnection.getHeaderFields());
		if(aResult){
			try{
				CookieHandler.getDefault().put(aURL.toURI(), aConnection.getHeaderFields());
			}catch(URISyntaxException E){
				
			}
		}
		aConnection.disconnect();
		return aResult;
	}
	
		
	/**
	 * Joins the user and password with a colon, so "bob" and "pw" become "bob:pw" before Base64
	 * encoding.
	 */
	public static void setAuthorizationkey(URLConnection theSourceURLConnection, String theUsername,String thePassword){
		setAuthorizationkey(theSourceURLConnection,theUsername+':'+thePassword);
		
	}
	public static void setAuthorizationkey(URLConnection theSourceURLConnection, String theAuthorization)
	{
		if(!StringUtils.isNullOrEmpty(theAuthorization)){
			
			// The bytes come from the platform default charset.
			StringBuffer encoded = new StringBuffer(Base64.encode(theAuthorization.getBytes()));	
			 String value = "Basic " + encoded.toString();		
			theSourceURLConnection.setRequestProperty(AUTHORIZATION_KEY, value);
					
		}
	}
	/**
	 * Adds Basic auth only when no Cookie request header already holds the session cookie.
	 * getRequestProperties throws IllegalStateException once the connection is connected, so this
	 * must run before connecting.
	 */
	public static void setBasicAuthIfNoCookie(String theAuthorization, URLConnection theSourceURLConnection){

		if(theAuthorization != null && theAuthorization.length() > 0)	{
			boolean aCookiePresent = false;
			Map<String,List<String>> aRequestPropertyMap = theSourceURLConnection.getRequestProperties();
			for (String aPropertyName : aRequestPropertyMap.keySet())
			{
				List<String> aList = aRequestPropertyMap.get(aPropertyName);
				if (aPropertyName.equalsIgnoreCase("cookie"))
				{
					for (String aPropertyValue : aList)
					{
						if (aPropertyValue != null)
						{
							// Value can contain multiple property values
							String[] aValueList = aPropertyValue.split(";");
							for (String aValue : aValueList)
							{
								aValue = aValue.trim().toLowerCase();
								// Both sides are lower-cased, so the case of the cookie name does
								// not matter.
								if (aValue.startsWith(COOKIE_PREFIX.toLowerCase()) && aValue.length() > 13)
								{
									aCookiePresent = true;
								}
							}
						}
					}
				}
			}
			if (!aCookiePresent)
			{
				setAuthorizationkey(theSourceURLConnection, theAuthorization);
			}
		}
	}

	/**
	 * Tries the parameter name "password" first and, only if that changes nothing,
	 * "-PdefaultPassword". For example, "...?amicasusername=bob&password=pw&redirectTo=x" becomes
	 * "...&password=PasswordXXX&redirectTo=x".
	 */
	public static  String getMaskedAuthenticatedURL(String theAuthenticatedURL) {
		String result = getMaskedAuthenticatedURL(URL_PASSWORD_STRING, theAuthenticatedURL);
		if(result.equals(theAuthenticatedURL)){
			result = getMaskedAuthenticatedURL(URL_DEFAULT_PASSWORD_STRING, theAuthenticatedURL);
		}
		return result;
	}
	
	/**
	 * Finds passwordString followed by "=" or its encoded form. It takes the value up to the next
	 * "&", its encoded form or the end of the string, and replaces every occurrence of that value
	 * anywhere in the URL with the mask. An empty value leaves the URL unchanged.
	 */
	private static  String getMaskedAuthenticatedURL(String passwordString, String theAuthenticatedURL) {
		String loggedUrl = theAuthenticatedURL;
		
		// password
		String passwordSearchString = passwordString + "=";
		int passwordIndex = theAuthenticatedURL.indexOf(passwordSearchString);
		if (passwordIndex < 0) {
			// encoded password?
			passwordSearchString = passwordString + ENCRYPTED_EQUAL_MARK_STRING;
			passwordIndex = theAuthenticatedURL.indexOf(passwordSearchString);
		}
		
		if (passwordIndex >= 0) {
			int passwordBeginIndex = passwordIndex + passwordSearchString.length(); 
			int passwordEndIndex = theAuthenticatedURL.indexOf('&', passwordBeginIndex);
			String aPassword = "";
			// The encoded ampersand is searched for only when no literal "&" follows the value.
			if (passwordEndIndex < 0) {
				// encoded password?
				passwordEndIndex = theAuthenticatedURL.indexOf(ENCRYPTED_AMPERSAND_MARK_STRING, passwordBeginIndex);
			}
			if (passwordEndIndex >= 0) {
				aPassword = theAuthenticatedURL.substring(passwordBeginIndex, passwordEndIndex);
			} else {
				aPassword = theAuthenticatedURL.substring(passwordBeginIndex);
			}
			
			if (!StringUtils.isNullOrEmpty(aPassword))
			{
				// literal replacement, the password is not a pattern
				loggedUrl = theAuthenticatedURL.replace(aPassword, URL_PASSWORD_MASK_STRING);
			}
		}
		return loggedUrl;
	}
	
	/**
	 * Returns the configured session cookie's value from the default cookie store, or "" if the
	 * URL cannot become a URI or no such cookie exists. The default CookieHandler must be a
	 * CookieManager, or the cast throws ClassCastException.
	 */
	public static String getCookie(URL serverURL){
		CookieStore cs =  ((CookieManager)CookieHandler.getDefault()).getCookieStore();
		List<HttpCookie> cookies = null;
		try{
			cookies = cs.get(serverURL.toURI());
		}catch(URISyntaxException E){
			return "";
		}
		
		for(HttpCookie cookie : cookies){
			if(cookie.getName().equals( PreferenceManager.getCookieId()))
				return cookie.getValue();
		}
		return "";
	}
	
	/**
	 * If the arguments are non-empty and the launch configuration names an encryption type for
	 * appUrl, sends the URL plus arguments to the integration service and returns only the
	 * encrypted query part. Otherwise it URL-encodes the arguments when asked, or returns them as
	 * given.
	 */
	public static String getEncryptedUrlArguments(String encryptionInfoEndpoint,String appUrl,String appArgs,boolean encodeUrlParams) throws Exception{
		if(!StringUtils.isNullOrEmpty(appArgs) &&!StringUtils.isNullOrEmpty(UrlLaunchServiceConfig.getInstance().getEncryptionTypeByUrl(appUrl))){
			//IF ARGS WAS NOT INCLUDED AS PART OF THE URL 
			if(!appArgs.contains("?") && !appUrl.contains("?")){
				appArgs = "?" + appArgs;
			}
			IntegrationServiceClient integrationServiceClient = WebServiceClientCache.getInstance().getIntegrationServiceClient(encryptionInfoEndpoint);
			String encrypted = integrationServiceClient.encryptURL(appUrl +appArgs);
			// The encrypted result must contain a "?": without one, index 1 throws
			// ArrayIndexOutOfBoundsException, and with several, only the text up to the second is
			// kept.
			String[] launcherAndArg = encrypted.split("\\?");
			appArgs = launcherAndArg[1];
			
		}
		else if(encodeUrlParams){
			appArgs = URLEncoderUTF8.getEncodedUrlArguments(appArgs);
		}
		return appArgs;
	}
}
