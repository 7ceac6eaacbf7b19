package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.ui.LoginDialog;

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
import java.net.URL;
import java.security.Permission;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import sun.net.www.http.PosterOutputStream;

/**
 * Wraps HttpUrlConnection class with auto authentication capabilities.
 * The class connects to the server and authenticates the caller if necessary.
 * The following authentication types are supported:
 * Ntlm Authentication;
 * Cookie Authentication (the cookie needs to be kept in cookie manager);
 * User/Password.
 */
public class AuthenticationAwareHttpUrlConnection extends HttpURLConnection {
	/*
	 * The maximum number of authentication attempts
	 */
	protected static final int MAX_RECONNECT_ATTEMPTS = 3; 

	/**
	 * The real connection that every override delegates to. It is replaced after redirects and
	 * re-authentication, so values read from it can change once connect() or getResponseCode() has
	 * run.
	 */
	protected HttpURLConnection implementation = null;
	Map<String, List<String>> implementationRequestProperties;
	protected int contentLength = -1;
	/**
	 * One counter is shared by connect(), authenticateNtlmOrCookie() and authenticateCustom(). It
	 * is reset to 0 only after the user has been prompted.
	 */
	protected int reconnectCount = 0;
	/**
	 * Set only by getOutputStream() when the JDK hands back a PosterOutputStream. It stays null
	 * otherwise, and then no post data is re-sent.
	 */
	protected CustomPosterStream poster = null;

	/**
	 * Constructor
	 * 
	 * @param u the URL
	 * @throws Exception
	 */
	protected AuthenticationAwareHttpUrlConnection(URL u) throws Exception {
		super(AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(u
				.toExternalForm()));

		// The wrapped connection is opened on super.url, the URL built by createNativeUrl, not on
		// u itself.
		implementation = (HttpURLConnection) super.url.openConnection();

		// Set the cookie manager.
		setCookie();

		// Keep a copy of the implementation request properties so they can
		// be copied to a new connection later on.
		implementationRequestProperties = implementation.getRequestProperties();
	}

	/**
	 * Authenticate the caller.
	 * 
	 * @throws IOException 
	 */
	private synchronized void authenticate() throws IOException {
		byte[] origPostReq = null;

		// The post body is taken from the current stream before the connection is replaced,
		// because the new connection needs the same bytes.
		if (this.poster instanceof CustomPosterStream) {
			origPostReq = this.poster.getPostData(); 
		}

		// On a redirect, stored NTLM credentials are tried first and checked against the server.
		// If they are missing or rejected, the stored cookie is tried, and failing both throws.
		if (this.implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || 
				this.implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
			URL aURL = this.implementation.getURL();
			String aHost = aURL.getHost();
			InetAddress anAddress = InetAddress.getByName(aHost);
			String aProtocol = aURL.getProtocol();
			int aPort = aURL.getPort();	

			PasswordAuthentication passwordAuthentication = 
				MultisiteAuthenticator.getInstance().getPasswordAuthentication(
						aHost, anAddress, aPort, aProtocol, "ntlm");

			if (passwordAuthentication != null && 
					!AuthenticationUtils.verifyCredentialsWithPassword(
							this.implementation.getURL(), 
							passwordAuthentication.getUserName(),
							new String(passwordAuthentication.getPassword()))) {
				passwordAuthentication = null;
			}

			if (passwordAuthentication == null) {
				passwordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(
								aHost, anAddress, aPort, aProtocol, null);

				if (passwordAuthentication == null) {
					throw new IOException("Cannot authenticate the caller: NTLM failed and no cookie available");
				}

				String aCookie = new String(passwordAuthentication.getPassword());
				//get the cookie pid
				if (aCookie.toLowerCase().startsWith(
						PreferenceManager.getCookieId().toLowerCase() + "=")) {
					aCookie = new String(passwordAuthentication.getPassword());
					aCookie = aCookie.substring(13);
				}

				if (!AuthenticationUtils.verifyCredentialsWithCookie(
						this.implementation.getURL().toString(), aCookie)) {
					throw new IOException("Cannot authenticate the caller!");
				}
			}

			// A fresh connection is built with the same request properties. Headers cannot be
			// changed on a connection that has already been used.
			HttpURLConnection newConnection = 
				cloneHttpUrlConnection(this.implementation, 
						this.implementationRequestProperties);
			this.implementation = newConnection;
			this.implementationRequestProperties = 
				this.implementation.getRequestProperties();
		} else if (this.implementation.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// We are here because the server responded with 401 - access denied
			// (wrong/no credentials)

			authenticateNtlmOrCookie(origPostReq);
		}
	}

	/**
	 * Updates the implementation's cookie from the cookie cache
	 */
	protected synchronized void setCookie() {
		try {
			CookieManager cookieManager = 
				(CookieManager) CookieHandler.getDefault();
			CookieStore cs = cookieManager.getCookieStore();

			// The default CookieHandler must be a CookieManager. Otherwise the cast throws, the
			// empty catch swallows it, and no Cookie header is set.
			List<HttpCookie> cooks = cs.get(this.implementation.getURL().toURI());
			if (cooks != null) {
				StringBuilder cookieValue = new StringBuilder();
				for (HttpCookie cookie : cooks) {
					if (cookieValue.length() > 0) {
						cookieValue.append("; ");
					}
					// For example, cookies a=1 and b=2 become the header value "a=1; b=2".
					cookieValue.append(cookie.getName() + "="
							+ cookie.getValue());
				}
				this.implementation.setRequestProperty("Cookie", 
						cookieValue.toString());
				this.implementationRequestProperties = 
					this.implementation.getRequestProperties();
			} else {
				// check if we have a saved cookie in our password authenticator
				Authenticator.setDefault(MultisiteAuthenticator.getInstance());
				// The fallback is a cookie saved under the "cookie" scheme, whose password field
				// holds the full Cookie header value.
				PasswordAuthentication passwordAuthentication = 
					MultisiteAuthenticator.getInstance().getPasswordAuthentication(
							this.implementation.getURL().getHost(), 
							null,
							this.implementation.getURL().getPort(), 
							this.implementation.getURL().getProtocol(), 
				"cookie");
				if (passwordAuthentication != null) {
					implementation.setRequestProperty("Cookie", new String(passwordAuthentication.getPassword()));
					this.implementationRequestProperties = 
						this.implementation.getRequestProperties();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHeaderFieldKey(int index) {
		return implementation.getHeaderFieldKey(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		implementation.setFixedLengthStreamingMode(contentLength);
		// Kept so copyUrlConnectionProperties() can reapply the length to a replacement
		// connection.
		this.contentLength = contentLength;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setChunkedStreamingMode(int chunklen) {
		implementation.setChunkedStreamingMode(chunklen);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHeaderField(int index) {
		return implementation.getHeaderField(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		implementation.setInstanceFollowRedirects(followRedirects);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getInstanceFollowRedirects() {
		return implementation.getInstanceFollowRedirects();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		implementation.setRequestMethod(method);
		// The inherited method field is mirrored so the superclass state matches the delegate.
		this.method = method;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRequestMethod() {
		return implementation.getRequestMethod();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getResponseCode() throws IOException {
		connectIfNotConnected();
		int responseCode = this.implementation.getResponseCode();


		if (isInNeedOfAuthentication(this.implementation)) {
			byte[] origPostReq = null;

			// Without a wrapped poster stream the response code is returned as is and no
			// re-authentication is tried from here.
			if (this.poster instanceof CustomPosterStream) {
				origPostReq = this.poster.getPostData();
			} else {
				return responseCode;
			}


			// A 401 goes to NTLM or cookie handling. A 301 or 302, or a followed redirect that
			// ended on the login page path, goes to the login-page handling.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				authenticateNtlmOrCookie(origPostReq);
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
					responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					(this.implementation.getInstanceFollowRedirects() && 
							this.implementation.getURL().getFile().startsWith(
							"/merge-viewer/login.jsp?redirectTo="))) {
				authenticateCustom(origPostReq);
			}

			// Reads the code from the replacement connection, not the first one.
			return this.implementation.getResponseCode();
		}
		return responseCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResponseMessage() throws IOException {
		connectIfNotConnected();
		return implementation.getResponseMessage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getHeaderFieldDate(String name, long Default) {
		return implementation.getHeaderFieldDate(name, Default);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.HttpURLConnection#disconnect()
	 */
	@Override
	public void disconnect() {
		implementation.disconnect();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.HttpURLConnection#usingProxy()
	 */
	@Override
	public boolean usingProxy() {
		return implementation.usingProxy();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.HttpURLConnection#getPermission()
	 */
	@Override
	public Permission getPermission() throws IOException {
		return implementation.getPermission();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.HttpURLConnection#getErrorStream()
	 */
	@Override
	public InputStream getErrorStream() {
		return implementation.getErrorStream();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.HttpURLConnection#connect()
	 */
	@Override
	public synchronized void connect() throws IOException {
		// Redirects are turned off so that 301 and 302 responses, and their Location header, reach
		// the checks below.
		setInstanceFollowRedirects(false);
		implementation.connect();
		
		// A POST is marked connected straight after connecting, with no response check, because
		// its body has not been written yet. getResponseCode() handles authentication later and
		// re-sends the saved body.
		if (this.getRequestMethod().equalsIgnoreCase("POST")) {
			connected = true;
			return;
		}
		if (isInNeedOfAuthentication(this.implementation)) {
			authenticate();

			// With MAX_RECONNECT_ATTEMPTS at 3, the count reaches 1 and 2 on the first two
			// failures and the connection is retried. On the third failure the user is prompted
			// and the count starts again.
			if (++reconnectCount < MAX_RECONNECT_ATTEMPTS) {
				connect();
			} else {
				promptCredentials();
				reconnectCount = 0;
				connect();
			}
		} else if (this.implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || 
				this.implementation.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
			// With a missing or empty Location, connected stays false and nothing is followed. The
			// next connectIfNotConnected() call tries again.
			String location = this.implementation.getHeaderField("Location");
			if (location != null && location.length() > 0) {
				URL url = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(location);
				HttpURLConnection newConnection = (HttpURLConnection) url.openConnection();				
				Map<String, List<String>> redirectProperties = this.implementationRequestProperties;
				// A redirect to another protocol, host or port drops Cookie and Authorization, so
				// credentials for this server are not sent elsewhere. A same-origin redirect keeps
				// every property.
				if (!isSameOrigin(this.implementation.getURL(), url)) {
					redirectProperties = withoutCredentialHeaders(redirectProperties);
				}
				copyUrlConnectionProperties(this.implementation, newConnection, redirectProperties);

				// The connection and its property map are swapped together under the lock, so the
				// map always matches the current connection.
				synchronized (this) {
					this.implementation = newConnection;
					this.implementationRequestProperties = 
						this.implementation.getRequestProperties();
				}				
				// Each further redirect adds one more level of recursion.
				connect();
			} 
		} else {
			connected = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setConnectTimeout(int)
	 */
	public void setConnectTimeout(int timeout) {
		implementation.setConnectTimeout(timeout);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getConnectTimeout()
	 */
	public int getConnectTimeout() {
		return implementation.getConnectTimeout();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setReadTimeout(int)
	 */
	public void setReadTimeout(int timeout) {
		implementation.setReadTimeout(timeout);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getReadTimeout()
	 */
	public int getReadTimeout() {
		return implementation.getReadTimeout();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getURL()
	 */
	public URL getURL() {
		return implementation.getURL();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getContentLength()
	 */
	public int getContentLength() {
		return implementation.getContentLength();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getContentType()
	 */
	public String getContentType() {
		return implementation.getContentType();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getContentEncoding()
	 */
	public String getContentEncoding() {
		return implementation.getContentEncoding();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getExpiration()
	 */
	public long getExpiration() {
		return implementation.getExpiration();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getDate()
	 */
	public long getDate() {
		return implementation.getDate();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getLastModified()
	 */
	public long getLastModified() {
		return implementation.getLastModified();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getHeaderField(java.lang.String)
	 */
	public String getHeaderField(String name) {
		return implementation.getHeaderField(name);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getHeaderFields()
	 */
	public Map<String, List<String>> getHeaderFields() {
		return implementation.getHeaderFields();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getHeaderFieldInt(java.lang.String, int)
	 */
	public int getHeaderFieldInt(String name, int Default) {
		return implementation.getHeaderFieldInt(name, Default);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getContent()
	 */
	public Object getContent() throws IOException {
		connectIfNotConnected();
		return implementation.getContent();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getContent(java.lang.Class[])
	 */
	@SuppressWarnings("all")
	public Object getContent(Class[] classes) throws IOException {
		connectIfNotConnected();
		return implementation.getContent(classes);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		connectIfNotConnected();
		return implementation.getInputStream();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		connectIfNotConnected();
		OutputStream os = implementation.getOutputStream();

		// Wrap the poster stream so the post data can be resent on re-authentication
		if (os instanceof PosterOutputStream) {
			this.poster = new CustomPosterStream((PosterOutputStream) os);
			return this.poster;
		}

		return os;
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#toString()
	 */
	public String toString() {
		return implementation.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setDoInput(boolean)
	 */
	public void setDoInput(boolean doinput) {
		implementation.setDoInput(doinput);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getDoInput()
	 */
	public boolean getDoInput() {
		return implementation.getDoInput();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setDoOutput(boolean)
	 */
	public void setDoOutput(boolean dooutput) {
		implementation.setDoOutput(dooutput);
		// The inherited doOutput field is mirrored for the same reason.
		this.doOutput = dooutput;
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getDoOutput()
	 */
	public boolean getDoOutput() {
		return implementation.getDoOutput();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setAllowUserInteraction(boolean)
	 */
	public void setAllowUserInteraction(boolean allowuserinteraction) {
		implementation.setAllowUserInteraction(allowuserinteraction);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getAllowUserInteraction()
	 */
	public boolean getAllowUserInteraction() {
		return implementation.getAllowUserInteraction();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setUseCaches(boolean)
	 */
	public void setUseCaches(boolean usecaches) {
		implementation.setUseCaches(usecaches);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getUseCaches()
	 */
	public boolean getUseCaches() {
		return implementation.getUseCaches();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setIfModifiedSince(long)
	 */
	public void setIfModifiedSince(long ifmodifiedsince) {
		implementation.setIfModifiedSince(ifmodifiedsince);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getIfModifiedSince()
	 */
	public long getIfModifiedSince() {
		return implementation.getIfModifiedSince();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getDefaultUseCaches()
	 */
	public boolean getDefaultUseCaches() {
		return implementation.getDefaultUseCaches();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setDefaultUseCaches(boolean)
	 */
	public void setDefaultUseCaches(boolean defaultusecaches) {
		implementation.setDefaultUseCaches(defaultusecaches);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#setRequestProperty(java.lang.String, java.lang.String)
	 */
	public void setRequestProperty(String key, String value) {
		implementation.setRequestProperty(key, value);
		this.implementationRequestProperties = 
			this.implementation.getRequestProperties();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#addRequestProperty(java.lang.String, java.lang.String)
	 */
	public void addRequestProperty(String key, String value) {
		implementation.addRequestProperty(key, value);
		this.implementationRequestProperties = 
			this.implementation.getRequestProperties();
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getRequestProperty(java.lang.String)
	 */
	public String getRequestProperty(String key) {
		return implementation.getRequestProperty(key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLConnection#getRequestProperties()
	 */
	public Map<String, List<String>> getRequestProperties() {
		return implementation.getRequestProperties();
	}

	/**
	 * Returns the SSL socket factory
	 * 
	 * @return the SSLSocketFactory
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return AuthenticationAwareUrlStreamHandlerFactory.getSSLSocketFactory();
	}
	
	/**
	 * Sets the SSL socket factory
	 * 
	 * @param sslSocketFactory the SSLSocketFactory
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {		
		AuthenticationAwareUrlStreamHandlerFactory.setSSLSocketFactory(sslSocketFactory);
	}

	/**
	 * Determines whether two URLs share protocol, host and port.
	 */
	private static boolean isSameOrigin(URL a, URL b) {
		if (a == null || b == null) {
			return false;
		}
		int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
		int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& portA == portB;
	}

	/**
	 * Returns a copy of the request properties without Cookie and
	 * Authorization headers.
	 */
	private static Map<String, List<String>> withoutCredentialHeaders(Map<String, List<String>> properties) {
		// A null map gives null. Otherwise a new map in the same order is returned, with each
		// remaining value list shared rather than copied.
		if (properties == null) {
			return null;
		}
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
			String key = entry.getKey();
			// Keys are matched ignoring case. A null key is kept.
			if (key != null && (key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("Authorization"))) {
				continue;
			}
			result.put(key, entry.getValue());
		}
		return result;
	}

	/**
	 * Connects to the implementation's opened connection if this is 
	 * not connected.
	 * 
	 * @throws IOException 
	 */
	protected void connectIfNotConnected() throws IOException {
		if (!this.connected) {
			connect();
		}
	}

	/**
	 * Determines whether this connection is in need of authentication.
	 * This check is to be called on the implementation's response header.
	 * 
	 * @return true, if implementation is in need of authentication; false otherwise
	 * @throws IOException
	 */
	protected boolean isInNeedOfAuthentication(HttpURLConnection connection) throws IOException {
		// A redirect counts as an authentication request only when Location contains "login.jsp",
		// in any case. A 401 always counts.
		if ((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || 
				connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && 
				connection.getHeaderField("Location").toLowerCase().indexOf(
						"login.jsp") > -1) {
			return true;
		}

		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return true;
		}

		return false;
	}

	/**
	 * Copy connection properties from a source to a destination connection 
	 * 
	 * @param src source connection
	 * @param dest destination connection
	 * 
	 * @throws IOException 
	 */
	protected void copyUrlConnectionProperties(HttpURLConnection src, HttpURLConnection dest, Map<String, List<String>> theRequestProperties) throws IOException {
		dest.setAllowUserInteraction(src.getAllowUserInteraction());

		// Chunked mode is reapplied only when chunkLength is positive.
		if (this.chunkLength > 0) {
			dest.setChunkedStreamingMode(this.chunkLength);
		}

		dest.setConnectTimeout(src.getConnectTimeout());
		dest.setDefaultUseCaches(src.getDefaultUseCaches());
		dest.setDoInput(src.getDoInput());
		dest.setDoOutput(src.getDoOutput());

		if (this.chunkLength > 0) {
			dest.setFixedLengthStreamingMode(this.contentLength);
		}

		dest.setInstanceFollowRedirects(src.getInstanceFollowRedirects());
		dest.setReadTimeout(src.getReadTimeout());
		dest.setRequestMethod(src.getRequestMethod());
		dest.setUseCaches(src.getUseCaches());

		if (theRequestProperties != null) {
		  for (String key : theRequestProperties.keySet()) {
		    // Keys beginning with GET, POST, PUT or DELETE are skipped. Every other key keeps all
		    // its values in order, the first set and the rest added, so headers with several
		    // values survive.
		    if (!(key.startsWith("GET") || key.startsWith("POST") || key.startsWith("PUT") || key.startsWith("DELETE"))) {
	        List<String> aList = theRequestProperties.get(key);
	        boolean aFirstTime = true;
	        for (String aPropertyValue : aList) {
	          if (aFirstTime) {
	            dest.setRequestProperty(key, aPropertyValue);
	            aFirstTime = false;
	          } else {
	            dest.addRequestProperty(key, aPropertyValue);
	          }
	        }
		    }
		  }
		}
	}

	/**
	 * Clone the HTTP URL connection.
	 * This method copies headers etc from the source to the destination
	 * 
	 * @param connection the source connection to be cloned
	 * 
	 * @return the cloned connection
	 */
	protected HttpURLConnection cloneHttpUrlConnection(HttpURLConnection connection, Map<String, List<String>> theRequestProperties) 
	    throws IOException {
		// The new connection is opened on the same URL as the source, with properties taken from
		// the saved map.
		HttpURLConnection newConnection = (HttpURLConnection) 
		AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(
				connection.getURL().toExternalForm()).openConnection();

		copyUrlConnectionProperties(connection, newConnection, theRequestProperties);
		
		return newConnection;
	}

	/**
	 * Authenticate user through ntlm authentication or cookie (if ntlm fails)
	 * The authentication information is saved on the {@link MultisiteAuthenticator}
	 * cache. 
	 * The user is prompted if authentication fails. If even the user fails to
	 * login, an exception is sent.
	 * 
	 * @param origPostReq the post request parameters for a POST http call
	 * 
	 * @return the response code of the url call
	 * 
	 * @throws IOException
	 */
	private int authenticateNtlmOrCookie(byte[] origPostReq) throws IOException {
		String authenticationValue = this.implementation.getHeaderField("WWW-Authenticate");
		// The connection is rebuilt only when the server sent a WWW-Authenticate header. Otherwise
		// only the response check below runs.
		if (authenticationValue != null && !authenticationValue.equals("")) {
			URL aURL = this.implementation.getURL();
			String aHost = aURL.getHost();
			InetAddress anAddress = InetAddress.getByName(aHost);
			PasswordAuthentication passwordAuthentication = 
				MultisiteAuthenticator.getInstance().getPasswordAuthentication(aHost, 
						anAddress, aURL.getPort(), aURL.getProtocol(), "ntlm");

			// The connection is cloned before credentials are applied, so they land on the new
			// connection.
			HttpURLConnection newConnection = 
				cloneHttpUrlConnection(this.implementation, this.implementationRequestProperties);
			this.implementation = newConnection;

			// Both username and password must be non-empty. Otherwise the saved cookie is used
			// instead.
			if (passwordAuthentication != null && passwordAuthentication.getUserName() !=null && 
					passwordAuthentication.getUserName().length() > 0 &&
					passwordAuthentication.getPassword() !=null && 
					passwordAuthentication.getPassword().length > 0) {

				AuthenticationUtils.setAuthorizationkey(this, 
						passwordAuthentication.getUserName(), 
						new String(passwordAuthentication.getPassword()));

			} else {
				// check if we have a saved cookie in our password authenticator
				Authenticator.setDefault(MultisiteAuthenticator.getInstance());
				passwordAuthentication = 
					MultisiteAuthenticator.getInstance().getPasswordAuthentication(
							this.implementation.getURL().getHost(), 
							anAddress,
							this.implementation.getURL().getPort(), 
							this.implementation.getURL().getProtocol(), 
				"cookie");			
				if (passwordAuthentication != null) {
					this.implementation.setRequestProperty("Cookie", 
							new String(passwordAuthentication.getPassword()));
				}
			}
			
			this.implementationRequestProperties = 
				this.implementation.getRequestProperties();
			
			// reconnect and resend post data.
			if (origPostReq != null) {
				// Output has to be enabled before connecting, because a connected
				// HttpURLConnection rejects setDoOutput.
				this.implementation.setDoOutput(true);
				// For a POST, connect() returns right after connecting, so the body can be written
				// next.
				connectIfNotConnected();
				this.implementation.getOutputStream().write(origPostReq);
			}
		}

		if (this.implementation.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// The check here is <=, so with 3 there are up to three automatic retries before the
			// user is prompted.
			if (++reconnectCount <= MAX_RECONNECT_ATTEMPTS) {
				return authenticateNtlmOrCookie(origPostReq);
			}

			// RequestCredentials
			promptCredentials();
			reconnectCount = 0;
			return authenticateNtlmOrCookie(origPostReq);
		}

		return this.implementation.getResponseCode();
	}

	/**
	 * Custom authentication against the login page. 
	 * 
	 * @param origPostReq the post request parameters for a POST http call
	 * 
	 * @return the response code of the url call
	 * 
	 * @throws IOException
	 */
	protected int authenticateCustom(byte[] origPostReq) throws IOException {
		URL aURL = this.implementation.getURL();
		String aHost = aURL.getHost();
		InetAddress anAddress = InetAddress.getByName(aHost);
		String aProtocol = aURL.getProtocol();
		int aPort = aURL.getPort();	

		PasswordAuthentication passwordAuthentication = 
			MultisiteAuthenticator.getInstance().getPasswordAuthentication(
					aHost, anAddress, aPort, aProtocol, "ntlm");

		// With no stored credentials the user is prompted, and the lookup runs again afterwards.
		if (passwordAuthentication == null) {
			// RequestCredentials

			promptCredentials();
			passwordAuthentication = MultisiteAuthenticator.getInstance().getPasswordAuthentication(
					aHost, anAddress, aPort, aProtocol, "ntlm");
		}

		if (!AuthenticationUtils.verifyCredentialsWithPassword(
				this.implementation.getURL(), 
				passwordAuthentication.getUserName(),
				new String(passwordAuthentication.getPassword()))) {
			throw new IOException("Cannot authenticate the caller!");
		}

		HttpURLConnection newConnection = 
			cloneHttpUrlConnection(this.implementation, 
					this.implementationRequestProperties);
		this.implementation = newConnection;
		this.implementationRequestProperties = 
			this.implementation.getRequestProperties();
		
		// reconnect and resend post data.
		if (origPostReq != null) {
			this.implementation.setDoOutput(true);
			connectIfNotConnected();
			this.implementation.getOutputStream().write(origPostReq);
		}

		// Still being sent to the login page means the credentials were not accepted, so it
		// retries. After more than three retries the user is prompted.
		if ((this.implementation.getResponseCode() == 
				HttpURLConnection.HTTP_MOVED_TEMP || 
				this.implementation.getResponseCode() == 
					HttpURLConnection.HTTP_MOVED_PERM) &&
			this.implementation.getHeaderField("Location").toLowerCase().indexOf("login.jsp") != -1) {

			if (++reconnectCount <= MAX_RECONNECT_ATTEMPTS) {
				return authenticateCustom(origPostReq);
			}

			promptCredentials();
			reconnectCount = 0;
			return authenticateCustom(origPostReq);
		}

		return this.implementation.getResponseCode();
	}

	/**
	 * Prompt the user with a username and password credentials
	 * Save the credentials in the {@link MultisiteAuthenticator} cache on 
	 * successful authentication.
	 * 
	 * @throws IOException
	 */
	private void promptCredentials() throws IOException {
		// Request credentials from the user and cache the authorization
		// in the MultisiteAuthenticator

		  synchronized (this) {
		    URL aURL = this.implementation.getURL();
		    String aHost = aURL.getHost();
		    InetAddress anAddress = InetAddress.getByName(aHost);
		    int aPort = aURL.getPort();
		    PasswordAuthentication pa = 
		      MultisiteAuthenticator.getInstance().getPasswordAuthentication(
		          aHost, anAddress,aPort, 
		          aURL.getProtocol(), "ntlm");

		    String user = null;
		    // Stored credentials for this host are removed before prompting, and their username is
		    // kept to prefill the dialog.
		    if (pa != null) {
		      user = pa.getUserName();
		      MultisiteAuthenticator.getInstance(
		          ).removePasswordAuthentication(
		              InetAddress.getAllByName(this.implementation.getURL().getHost()),
		              this.implementation.getURL().getPort(),
		              null,
		              null);
		    }

		    boolean isAuthenticated = false;

		    // The loop repeats until the server accepts the credentials. The only other exits are
		    // a dialog exception or a null result, and both throw.
		    do {
		      try {
		        String hostName = this.implementation.getURL().getHost();
		        int port = this.implementation.getURL().getPort();
		        // The dialog shows host:port only when the URL names a port.
		        if (port != -1) {
		          hostName = hostName + ":" + port;
		        }
		        pa = LoginDialog.
		        getPasswordAuthentication(
		            hostName, false, user,
		            this.implementation.getURL().getProtocol().equals("https"),
		            false);		        
		      } catch (Exception e) {
		        throw new IOException("Could not authenticate the user!");
		      }

		      if (pa == null) {
		        throw new IOException("User denied authentication!");
		      } 

		      isAuthenticated = AuthenticationUtils.verifyCredentialsWithPassword(
		          this.implementation.getURL(), pa.getUserName(), 
		          new String(pa.getPassword()));
		      user = pa.getUserName();

		    } while (!isAuthenticated);

		    if (isAuthenticated) {
		      // The credentials are cached for every address of the host, with port -1, under
		      // "ntlm". That is the scheme the other methods look up first.
		      MultisiteAuthenticator.getInstance()
		      .addPasswordAuthentication(
		          InetAddress.getAllByName(this.implementation.getURL().getHost()), -1, null, "ntlm", pa);
		    }
		  }
	}
}
