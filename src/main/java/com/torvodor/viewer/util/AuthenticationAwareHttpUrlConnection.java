/*
 * Wraps a JDK HttpURLConnection and forwards nearly every call to it, but when the site answers
 * with a 401 or a redirect to a login page it signs the caller in and retries. The inner
 * connection is opened on a native URL, so it never passes back through the registered stream
 * handler factory; on each retry it is replaced by a fresh copy that keeps the old settings and
 * request headers. Credentials come from the default Authenticator and are checked by a forms
 * login, whose cookies go into the default CookieHandler and from there into the Cookie header of
 * the inner connection. A POST body written through the wrapped output stream is kept so it can be
 * written again after signing in. The reconnectCount field is shared by connect and both
 * authenticate paths and limits how often they retry.
 */
package com.torvodor.viewer.util;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import sun.net.www.http.PosterOutputStream;

public class AuthenticationAwareHttpUrlConnection extends HttpURLConnection 
{
	/**
	 * Limit used both by connect's reconnect loop and by the retry recursion in authenticateBasic
	 * and authenticateCustom.
	 */
	protected static final int MAX_RECONNET_ATTEMPTS = 3;  
	/**
	 * The real JDK connection that every delegating method talks to; it is reassigned whenever a
	 * redirect is followed or a connection is cloned after authentication.
	 */
	protected HttpURLConnection implementation = null; 
	/**
	 * Recorded by setFixedLengthStreamingMode so that copyUrlConnectionProperties can pass it on
	 * to a replacement connection; -1 means it was never set.
	 */
	protected int contentLength = -1; 
	/**
	 * Shared across connect, authenticateBasic and authenticateCustom, and never reset, so retries
	 * made on one path count against the others.
	 */
	protected int reconnectCount = 0; 
	
	protected AuthenticationAwareHttpUrlConnection( URL u) throws Exception
	{
		// createNativeUrl attaches the JDK http or https handler directly, so the
		// url.openConnection below returns a plain JDK connection instead of another instance of
		// this class.
		super( AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(u.toExternalForm()));
		implementation = (HttpURLConnection) url.openConnection(); 
		// Runs before any connect so that the first request already carries any stored session
		// cookies.
		setCookie();
	}
	
	private synchronized void authenticate() throws IOException
	{
		byte[] origPostReq= null;
		// Because poster is declared as CustomPosterStream, this test is simply true when
		// getOutputStream has wrapped a POST stream and false while poster is still null.
		if(poster instanceof CustomPosterStream){
			origPostReq = poster.getPostData();
		}
		if( implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
				implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM){
			
				// First asks for credentials with the host's resolved address and the "ntlm"
				// scheme, then retries below with no address and no scheme when that returns null.
				PasswordAuthentication passwordAuthentication = Authenticator
				.requestPasswordAuthentication(implementation
						.getURL().getHost(), InetAddress.getByName(implementation
								.getURL().getHost()), implementation
						.getURL().getPort(), implementation
						.getURL().getProtocol(), null, "ntlm", implementation
						.getURL(), Authenticator.RequestorType.SERVER);
				 
				if (passwordAuthentication == null) {
					passwordAuthentication = Authenticator
					.requestPasswordAuthentication(
							implementation.getURL().getHost(), null,
							implementation.getURL().getPort(), implementation.getURL().getProtocol(),
							null, null, implementation.getURL(), Authenticator.RequestorType.SERVER);
				}
				
				//user has aborted authentication
				if(passwordAuthentication == null){
					return;
				}
				
				// verifyCredentials also copies the new session cookies into implementation's
				// Cookie header, which is why it must run before the clone below copies the
				// request properties.
				if( !verifyCredentials( passwordAuthentication))
				{
					throw new IOException("Cannot authenticate the caller!");
				}
				//authentication ok
				//clone connection copying all properties.
				HttpURLConnection newConnection = cloneHttpUrlConnection( implementation);
				implementation = newConnection; 

		}else if( implementation.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED  )
		{
			authenticateBasic(origPostReq);
		}
	}
	
	protected synchronized void setCookie(){
		try{
			// The cast assumes install() has set a CookieManager as the default handler; if it has
			// not, the resulting exception is caught by the catch block at the end.
			CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
			List<HttpCookie> cooks = cookieStore.get(implementation.getURL().toURI());
			if(cooks != null){
				 
				StringBuilder cookieValue = new StringBuilder();
				for (HttpCookie cookie : cooks) {
					// Joins the cookies in the usual header form, for example cookies a=1 and b=2
					// become "a=1; b=2".
					if (cookieValue.length() > 0) cookieValue.append("; ");
					cookieValue.append(cookie.getName() + "=" + cookie.getValue());
					 
				}
				implementation.setRequestProperty("Cookie", cookieValue.toString());
			}else{
				// This branch runs only when the store returns null; it asks the multisite
				// authenticator for an entry under the "cookie" scheme and sends that entry's
				// password text as the raw Cookie header.
				Authenticator.setDefault(MultisiteAuthenticator.getInstance());
				PasswordAuthentication passwordAuthentication = Authenticator.requestPasswordAuthentication(
						implementation.getURL().getHost(), 
						null,
						implementation.getURL().getPort(), 
						implementation.getURL().getProtocol(), 
						null, //no prompt
						"cookie", 
						implementation.getURL(), 
						Authenticator.RequestorType.SERVER);
				if(passwordAuthentication != null){
					implementation.setRequestProperty("Cookie", new String(passwordAuthentication.getPassword()));
				}
			}
		}catch(Exception ignore){
			//Supress any exception 
		}	
	}
	public String getHeaderFieldKey(int n)
	{
		return implementation.getHeaderFieldKey(n);
	}
	public void setFixedLengthStreamingMode(int contentLength)
	{
		implementation.setFixedLengthStreamingMode(contentLength);
		// Also kept locally because the delegate's setting cannot be read back when the connection
		// is cloned.
		this.contentLength = contentLength;
	}
	public void setChunkedStreamingMode(int chunklen)
	{
		implementation.setChunkedStreamingMode(chunklen);
	}
	
	/** {@inheritDoc} */
	public String getHeaderField(int n) 
	{
		return implementation.getHeaderField(n);
	}

	/** {@inheritDoc} */
	public void setInstanceFollowRedirects(boolean followRedirects) 
	{
		implementation.setInstanceFollowRedirects( followRedirects);
	}

	/** {@inheritDoc} */
	public boolean getInstanceFollowRedirects() 
	{
		return implementation.getInstanceFollowRedirects();
	}

	/** {@inheritDoc} */
	public void setRequestMethod(String method) throws ProtocolException 
	{
		implementation.setRequestMethod(method);
		// Also stores the method in the inherited field so that superclass code reading it sees
		// the same value.
		this.method = method;
	}

	/** {@inheritDoc} */
	public String getRequestMethod() 
	{
		return implementation.getRequestMethod();
	}
	/** {@inheritDoc} */
	public int getResponseCode() throws IOException 
	{
		this.connectIfNotConnected();
		int responseCode = implementation.getResponseCode();
		// Re-authentication here happens only for requests that wrote a body through the wrapped
		// poster stream; for other requests the code is returned unchanged.
		if( this.isInNeedOfAuthentication(implementation))
		{
			byte[] origPostReq= null;
			if(poster instanceof CustomPosterStream){
				origPostReq = poster.getPostData();
			}else{
				return responseCode;//nothing to do
			}
			if( responseCode ==  HttpURLConnection.HTTP_UNAUTHORIZED )
			{
				authenticateBasic(origPostReq);
			}else if( responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					     responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					     ( this.implementation.getInstanceFollowRedirects() 
					     		 && implementation.getURL().getFile().startsWith("/merge-viewer/login.jsp?redirectTo=")
					     )
			 )
			{
				authenticateCustom(origPostReq);
			}
		}//needs authentication
		// Read again because authenticateBasic or authenticateCustom may have replaced
		// implementation with a new connection.
		return  implementation.getResponseCode();
	}

	/** {@inheritDoc} */
	public String getResponseMessage() throws IOException 
	{
		this.connectIfNotConnected();
		return implementation.getResponseMessage();
	}

	/** {@inheritDoc} */
    public long getHeaderFieldDate(String name, long Default)
    {
    	return implementation.getHeaderFieldDate( name, Default); 
    }

	/** {@inheritDoc} */
	public void disconnect() 
	{
		implementation.disconnect();
	}

	/** {@inheritDoc} */
	public boolean usingProxy() 
	{
		return implementation.usingProxy();
	}
	
	//===========================
	/** {@inheritDoc} */
	public Permission getPermission() throws IOException 
	{
		return implementation.getPermission(); 
	}

	/** {@inheritDoc} */
	public InputStream getErrorStream()  
	{
		return implementation.getErrorStream();
	}

	/**
	 * Connects with redirects followed manually, authenticating when needed.
	 */
	public synchronized void connect() throws IOException {
		// Turns off automatic redirects so that this method sees each 301 or 302 itself and can
		// tell a login redirect from an ordinary one.
		setInstanceFollowRedirects(false);
		 
		implementation.connect();
		
		final String reqMeth = getRequestMethod();
 
		// A POST is marked connected at once, without checking for authentication, because its
		// body has not been written yet; getResponseCode handles authentication for it later.
		if(reqMeth.equalsIgnoreCase("POST")){
			//The response is read later, once it is available.
			this.connected = true;
			return;
		}else if(isInNeedOfAuthentication(implementation)){
			authenticate();
			// Trace from zero: the first two failures make the count 1 and 2 and reconnect; the
			// third makes it 3, prompts the user and reconnects; after that the count is above 3,
			// neither branch runs and connected stays false.
			if( ++reconnectCount < MAX_RECONNET_ATTEMPTS)
			{
				connect();
			}else if(reconnectCount == MAX_RECONNET_ATTEMPTS){
				promptCredentials();
				this.connect();
			}
		}else if( implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
					     implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM){
			// An ordinary redirect is followed by hand, opening a native connection to the target,
			// copying the settings and then calling connect again on it.
			String location = implementation.getHeaderField("Location");
			if(location != null && location.length() > 0){
				URL url = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(location);
				HttpURLConnection newConnection = (HttpURLConnection)url.openConnection(); 
				copyUrlConnectionProperties(implementation, newConnection);
				synchronized (this) {
					implementation = newConnection;	
				}
				connect();
			}
		}else{
			this.connected = true;
		}	
	}
	
	/** {@inheritDoc} */
	public void setConnectTimeout(int timeout) 
	{
		implementation.setConnectTimeout(timeout);
	}

	/** {@inheritDoc} */
	public int getConnectTimeout() 
	{
		return implementation.getConnectTimeout();
	}

	/** {@inheritDoc} */
	public void setReadTimeout(int timeout) 
	{
		implementation.setReadTimeout(timeout);
	}

	/** {@inheritDoc} */
	public int getReadTimeout() 
	{
		return implementation.getReadTimeout();
	}

	//implementation of methods from URLConnection
	/** {@inheritDoc} */
	public URL getURL()
	{
		return implementation.getURL();
	}
	/** {@inheritDoc} */
	public int getContentLength() 
	{
		return implementation.getContentLength();
	}

	/** {@inheritDoc} */
	public String getContentType() 
	{
		return implementation.getContentType();
	}

	/** {@inheritDoc} */
	public String getContentEncoding() 
	{
		return implementation.getContentEncoding();
	}

	/** {@inheritDoc} */
	public long getExpiration() 
	{
		return implementation.getExpiration();
	}

	/** {@inheritDoc} */
	public long getDate() 
	{
		return implementation.getDate();
	}

	/** {@inheritDoc} */
	public long getLastModified() 
	{
		return implementation.getLastModified();
	}

	/** {@inheritDoc} */
	public String getHeaderField(String name) 
	{
		return implementation.getHeaderField( name);
	}

	/** {@inheritDoc} */
	public Map<String,List<String>> getHeaderFields() 
	{
		return implementation.getHeaderFields();
	}

	/** {@inheritDoc} */
	public int getHeaderFieldInt(String name, int Default) 
	{
		return implementation.getHeaderFieldInt(name, Default); 
	}

	protected void connectIfNotConnected() throws IOException
	{
		if( !this.connected){
			connect();
		}
	}
	/** {@inheritDoc} */
	public Object getContent() throws IOException 
	{
		this.connectIfNotConnected();
		return implementation.getContent();
	}

	/** {@inheritDoc} */
	public Object getContent(Class[] classes) throws IOException 
	{
		this.connectIfNotConnected();
		return implementation.getContent( classes);
	}

	/** {@inheritDoc} */
	public InputStream getInputStream() throws IOException 
	{
		this.connectIfNotConnected();
		return implementation.getInputStream();
	}
	/**
	 * Holds the wrapped POST stream once getOutputStream has created it; getResponseCode and
	 * authenticate use it to replay the body.
	 */
	protected CustomPosterStream poster = null; 
	/** {@inheritDoc} */
	public OutputStream getOutputStream() throws IOException 
	{
		// For a POST, connect only marks the wrapper connected, so the body can still be written
		// to the stream returned here.
		this.connectIfNotConnected();
		OutputStream out = implementation.getOutputStream();
		// Only the JDK's buffering PosterOutputStream is wrapped, because its buffered bytes can
		// be read back for a replay; any other stream is returned as is and poster stays null.
		if( !(out instanceof PosterOutputStream))
		{
			return out;
		}
		poster = new CustomPosterStream( (PosterOutputStream)out );
		return poster;
	}

	/** {@inheritDoc} */
	public String toString()
	{
		return implementation.toString();
	}

	/** {@inheritDoc} */
	public void setDoInput(boolean doinput) 
	{
		implementation.setDoInput( doinput);
	}

	/** {@inheritDoc} */
	public boolean getDoInput() 
	{
		return implementation.getDoInput();
	}

	/** {@inheritDoc} */
	public void setDoOutput(boolean dooutput) 
	{
		implementation.setDoOutput( dooutput);
		// Mirrors the value into the inherited field, as setRequestMethod does for the method.
		doOutput = dooutput;
	}

	/** {@inheritDoc} */
	public boolean getDoOutput() 
	{
		return implementation.getDoOutput();
	}

	/** {@inheritDoc} */
	public void setAllowUserInteraction(boolean allowuserinteraction) 
	{
		implementation.setAllowUserInteraction( allowuserinteraction);
	}

	/** {@inheritDoc} */
	public boolean getAllowUserInteraction() 
	{
		return implementation.getAllowUserInteraction();
	}

	/** {@inheritDoc} */
	public void setUseCaches(boolean usecaches) 
	{
		implementation.setUseCaches( usecaches);
	}

	/** {@inheritDoc} */
	public boolean getUseCaches() 
	{
		return implementation.getUseCaches();
	}

	/** {@inheritDoc} */
	public void setIfModifiedSince(long ifmodifiedsince) 
	{
		implementation.setIfModifiedSince( ifmodifiedsince);
	}

	/** {@inheritDoc} */
	public long getIfModifiedSince() 
	{
		return implementation.getIfModifiedSince();
	}

	/** {@inheritDoc} */
	public boolean getDefaultUseCaches() 
	{
		return implementation.getDefaultUseCaches();
	}

	/** {@inheritDoc} */
	public void setDefaultUseCaches(boolean defaultusecaches) 
	{
		implementation.setDefaultUseCaches(defaultusecaches);
	}

	/** {@inheritDoc} */
	public void setRequestProperty(String key, String value) 
	{
		implementation.setRequestProperty( key, value);
	}

	/** {@inheritDoc} */
	public void addRequestProperty(String key, String value) 
	{
		implementation.addRequestProperty( key, value);
	}

	/** {@inheritDoc} */
	public String getRequestProperty(String key) 
	{
		return implementation.getRequestProperty( key);
	}

	/** {@inheritDoc} */
	public Map<String,List<String>> getRequestProperties() 
	{
		return implementation.getRequestProperties();
	}
	
	/** A redirect to a login page or a 401 response means the caller must authenticate. */
	protected boolean isInNeedOfAuthentication( HttpURLConnection connection) throws IOException
	{
		// A redirect counts only if its Location contains "login" in any case; for example
		// "/merge-viewer/Login.jsp" lowercases to "/merge-viewer/login.jsp" and matches.
		if(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
				 connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM){
			//login
			if(connection.getHeaderField("Location").toLowerCase().indexOf("login") > -1){
				return true;
			}
		}if( connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
			return true;
		}
		return false;
	}
	
	protected void copyUrlConnectionProperties( HttpURLConnection source, HttpURLConnection destination) throws IOException	
	{
		destination.setAllowUserInteraction( source.getAllowUserInteraction()  );
		// chunkLength is the inherited HttpURLConnection field, not a value read from source.
		if( chunkLength > 0)
		{
			destination.setChunkedStreamingMode( chunkLength);
		}
		destination.setConnectTimeout(  source.getConnectTimeout() );
		destination.setDefaultUseCaches( source.getDefaultUseCaches() );
		destination.setDoInput( source.getDoInput() );
		destination.setDoOutput( source.getDoOutput() );
		if( chunkLength > 0)
		{
			destination.setFixedLengthStreamingMode(  contentLength  );
		}
		destination.setInstanceFollowRedirects( source.getInstanceFollowRedirects());
		destination.setReadTimeout( source.getReadTimeout() );
		destination.setRequestMethod( source.getRequestMethod() );
		destination.setUseCaches( source.getUseCaches() );
		Map<String, List<String>> requestProperties = source.getRequestProperties(); 
		
		if( requestProperties != null)
		{
			for( String key : requestProperties.keySet() )
			{
				// Request property keys that begin with an HTTP method name are not copied to the
				// destination; every other header is copied with its first value.
				if( !key.startsWith("GET") && 
						!key.startsWith("POST") && 
						!key.startsWith("PUT") && 
						!key.startsWith("DELETE"))
				{
					destination.setRequestProperty( key, source.getRequestProperty(key));
				}
			}
		}
	}
	
	protected HttpURLConnection cloneHttpUrlConnection( HttpURLConnection connection) throws IOException
	{
	 
		String url = connection.getURL().toExternalForm();
		// The clone targets the same URL through the native handler, so it is a new, unconnected
		// JDK connection.
		HttpURLConnection newConnection = (HttpURLConnection) AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl( url).openConnection(); 
		copyUrlConnectionProperties( connection, newConnection); 	 
		return newConnection;
	}
	 
	
	private int authenticateBasic(byte[] origPostReq) throws IOException {
			String authenticationValue = implementation.getHeaderField("WWW-Authenticate");
			// Credentials are requested only when the 401 carries a non-empty WWW-Authenticate
			// header, but the connection is then cloned even if none were given.
			if( authenticationValue != null && !authenticationValue.equals("")){
				PasswordAuthentication passwordAuthentication = Authenticator
				.requestPasswordAuthentication(implementation
						.getURL().getHost(), InetAddress.getByName(implementation
								.getURL().getHost()), implementation
						.getURL().getPort(), implementation
						.getURL().getProtocol(), null, "ntlm", implementation
						.getURL(), Authenticator.RequestorType.SERVER);
				
				HttpURLConnection newConnection = cloneHttpUrlConnection( implementation);
				implementation = newConnection; 
				
				if(passwordAuthentication != null){
					// The password text of the returned entry is sent unchanged as the
					// Authorization header.
					implementation.setRequestProperty("Authorization", new String(passwordAuthentication.getPassword()));
				}
				
				// Writes the saved POST body again to the new connection, which otherwise would
				// send no body.
				if(origPostReq != null){
					implementation.setDoOutput(true);
					this.connectIfNotConnected();
					implementation.getOutputStream().write(origPostReq);
				}
			}//needs authentication with WWW Authenticate
			//still got a 401 so try to prompt credentials 3 times.
		if(implementation.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
			// With the shared count starting at zero, up to three recursive retries follow a
			// repeated 401; the fourth failure prompts the user and retries once more, and after
			// that the current code is returned.
			if(++reconnectCount <= MAX_RECONNET_ATTEMPTS){
				return authenticateBasic(origPostReq);
			}else if(reconnectCount == MAX_RECONNET_ATTEMPTS + 1){
				promptCredentials();
				return authenticateBasic(origPostReq);
			}
		}
		return implementation.getResponseCode();
	}
	
	protected int authenticateCustom(byte[] origPostReq) throws IOException {
		PasswordAuthentication passwordAuthentication = Authenticator
		.requestPasswordAuthentication(implementation
				.getURL().getHost(), InetAddress.getByName(implementation
						.getURL().getHost()), implementation
				.getURL().getPort(), implementation
				.getURL().getProtocol(), null, "ntlm", implementation
				.getURL(), Authenticator.RequestorType.SERVER);
		 
		// When the authenticator has nothing stored for this host, the user is prompted;
		// promptCredentials saves verified credentials, so the second request can find them.
		if (passwordAuthentication == null) {
			promptCredentials();
			passwordAuthentication = Authenticator
			.requestPasswordAuthentication(implementation
					.getURL().getHost(), InetAddress.getByName(implementation
							.getURL().getHost()), implementation
					.getURL().getPort(), implementation
					.getURL().getProtocol(), null, "ntlm", implementation
					.getURL(), Authenticator.RequestorType.SERVER);
		}
		
		
		if( !verifyCredentials( passwordAuthentication))
		{
			throw new IOException("Cannot authenticate the caller!");
		}
		//authentication ok
		//clone connection copying all properties.
		HttpURLConnection newConnection = cloneHttpUrlConnection( implementation);
		implementation = newConnection;
		if(origPostReq != null){
			implementation.setDoOutput(true);
			this.connectIfNotConnected();
			implementation.getOutputStream().write(origPostReq);
		}
		//Still got a redirect so try to prompt credentials 3 times.
		if((implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
				implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && 
				implementation.getHeaderField("Location").toLowerCase().indexOf("login")  != -1
				){
			
			// Repeats the sign-in while the server still redirects to a login page, limited in the
			// same way as authenticateBasic.
			if(++reconnectCount <= MAX_RECONNET_ATTEMPTS){
				return authenticateCustom(origPostReq);
			}else if(reconnectCount == MAX_RECONNET_ATTEMPTS + 1){
				promptCredentials();
				return authenticateCustom(origPostReq);
			}
		}
		return implementation.getResponseCode();
	}
	

	private PasswordAuthentication requestCredentials() throws IOException {
		return Authenticator
				.requestPasswordAuthentication(implementation
						.getURL().getHost(), InetAddress
						.getByName(implementation.getURL()
								.getHost()), implementation.getURL()
								.getPort(), implementation.getURL()
								.getProtocol(), null, "ntlm",
								implementation.getURL(),
								Authenticator.RequestorType.SERVER);
	}

	private void promptCredentials() throws IOException {
		PasswordAuthentication pa;
		boolean isAuthenticated;
		synchronized (this) {
			pa = requestCredentials();

			String user = null;
			if (pa != null) {
				user = pa.getUserName();
				// Removes the stored entry for every address of the host and this port before the
				// new credentials are verified.
				MultisiteAuthenticator.getInstance()
						.removePasswordAuthentication(
								InetAddress.getAllByName(implementation.getURL().getHost()), 
								implementation.getURL().getPort(),
								null,
								null);
			}
			
			isAuthenticated = false;
			int attempts = 0;
			// Checks the credentials at most three times: each failure asks again, and the third
			// failure throws instead, so with attempts 1, 2 and 3 the loop stops at the third.
			do {
				if(pa == null){
					throw new IOException("User denied authentication!");
				}
				isAuthenticated = verifyCredentials(pa);
				user = pa.getUserName();	
				if(!isAuthenticated){
					if(++attempts >= MAX_RECONNET_ATTEMPTS){
						throw new IOException("Cannot authenticate the caller!");
					}
					pa = requestCredentials();
				}
			}while(isAuthenticated == false);
			
			//we save the password used to authenticate against the site.
			if(isAuthenticated ){
				// Stores the verified credentials under every address of the host and its port,
				// replacing the entry removed above.
				MultisiteAuthenticator.getInstance()
				.addPasswordAuthentication(InetAddress.getAllByName(
								implementation.getURL().getHost()),
								implementation.getURL().getPort(), null, null,
								pa);
			}			
		}
	}

	
	/**
	 * Checks the credentials against the forms login of the site and stores the session cookies on success.
	 * @param passwordAuthentication the credentials to check
	 * @return true if the site accepted the credentials
	 * @throws IOException
	 */
	public boolean verifyCredentials( PasswordAuthentication passwordAuthentication) throws IOException
	{
		URL formsAuthenticationUrl;
		
		// Builds a forms-login GET request against the same protocol, host and port, with the user
		// name and password URL-encoded as query parameters in UTF-8.
		formsAuthenticationUrl = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl( 
				implementation.getURL().getProtocol(),
				implementation.getURL().getHost(),
				implementation.getURL().getPort(),
				String.format("/servlet/welcome?TorvodorUsername=%s&Password=%s", 
						URLEncoder.encode(String.valueOf(passwordAuthentication.getUserName()), "UTF-8"),
						URLEncoder.encode(new String(passwordAuthentication.getPassword()), "UTF-8")
				)
		);
		HttpURLConnection connection = (HttpURLConnection) formsAuthenticationUrl.openConnection();
		// Redirects are not followed because the result is judged from the first response itself.
		connection.setInstanceFollowRedirects(false); 
		connection.setAllowUserInteraction( false);	
		connection.connect();
		// Success requires all three: a 301 or 302, a Location without "login", and a user id
		// cookie among the response headers.
		boolean res =  ( connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
				connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM )	&&
				  connection.getHeaderField("Location").toLowerCase().indexOf("login") == -1 &&
				  AuthenticationUtils.existsUserIdCookie( connection.getHeaderFields());
		if( res)
		{
			//Save cookies for Torvodor.
			try{
				// Stores the login response's cookies under the protected URL, so that setCookie
				// finds them there and copies them into implementation's Cookie header.
				CookieHandler.getDefault().put( implementation.getURL().toURI(), connection.getHeaderFields()); 
			}catch( URISyntaxException ignore){ 
				
			}
			//set the cookie in the copied implementation
			setCookie();
		}
		connection.disconnect();
		return res;
	}
}
