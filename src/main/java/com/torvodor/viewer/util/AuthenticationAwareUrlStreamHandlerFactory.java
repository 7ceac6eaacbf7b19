package com.torvodor.viewer.util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.log4j.Logger;

/**
 * URL stream handler factory that routes every http and https URL to an
 * AuthenticationAwareHttpUrlConnection once install() has registered it.
 */
public class AuthenticationAwareUrlStreamHandlerFactory implements URLStreamHandlerFactory {
	@SuppressWarnings({"unchecked"})
	private static Class<URLStreamHandler> httpUrlStreamHandler = null;
	@SuppressWarnings({"unchecked"})
	private static Class<URLStreamHandler> httpsUrlStreamHandler = null;


	private static final Logger log = Logger.getLogger(AuthenticationAwareUrlStreamHandlerFactory.class);

	/**
	 * @see java.net.URLStreamHandlerFactory#createURLStreamHandler(java.lang.String)
	 */
	@Override
	public URLStreamHandler createURLStreamHandler(final String protocol) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("A request was made for the creation of URL Stream Handler for protocol '%s.'", protocol));
		}

		//we're only interested in http or https - otherwise, return null so the default stream handler is used.
		if (protocol == null || (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) {
			// A null handler makes the JVM fall back to its built-in handler for any protocol
			// other than http or https.
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("Creating a new URL Stream Handler");
		}

		// A new handler is built for each request. Both openConnection overloads build the same
		// connection type, and the proxy argument is not passed on.
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url, Proxy proxy)
					throws IOException {
				try {
					return new AuthenticationAwareHttpUrlConnection(url);
				} catch (Exception e) {
					if (log.isDebugEnabled()) {
						log.debug("An exception was thrown when attempting to create a SecurityAwareURLConnection. See the stack trace:", e);
					}
					throw e instanceof IOException ? (IOException) e : new IOException(e);
				}
			}

			/**
			 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
			 */
			@Override
			protected URLConnection openConnection(URL url)
					throws IOException {
				try {
					return new AuthenticationAwareHttpUrlConnection(url);
				} catch (Exception e) {
					if (log.isDebugEnabled()) {
						log.debug("An exception was thrown when attempting to create a SecurityAwareURLConnection. See the stack trace:", e);
					}
					throw e instanceof IOException ? (IOException) e : new IOException(e);
				}
			}
		};
	}

	/**
	 * Returns a URL backed by the native sun.net.www.* http or https stream handler instead of the
	 * handler supplied by the installed stream handler factory.
	 * <p>Only http and https specs are supported.
	 * @param s The spec of the URL - e.g. <i>http://host.example/page.html</i>, <i>https://localhost:2343/</i>
	 * @return A new instance of URL with the native handlers, or null if the spec is not http/https or instantiation failed.
	 * @throws MalformedURLException if the spec is null or malformed
	 */
	public static final URL createNativeUrl(String s) throws MalformedURLException {
		try {
			// A null spec is reported as MalformedURLException. "https" is tested before "http"
			// because every https spec also starts with "http".
			if (s == null)
				throw new MalformedURLException();
			else if (s.toLowerCase().startsWith("https")) {
				// The handler class is looked up once and kept in a static field, but each URL
				// gets its own handler instance. Passing the handler explicitly means these URLs
				// never go through the factory registered by install().
				if (httpsUrlStreamHandler == null) {
					httpsUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.https.Handler");
				}
				return new URL(null, s, httpsUrlStreamHandler.newInstance());
			}
			else if (s.toLowerCase().startsWith("http")) {
				if (httpUrlStreamHandler == null) {
					httpUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.http.Handler");
				}
				return new URL(null, s, httpUrlStreamHandler.newInstance());
			}
		}
		catch(InstantiationException ignored){
			// Reflection failures come back as null rather than an exception, so callers must
			// check for null.
			return null;
		}
		catch(IllegalAccessException ignored) {
			return null;
		}
		catch(ClassNotFoundException ignored) {
			return null;
		}

		return null;
	}

	/**
	 * Returns a URL backed by the native sun.net.www.* http or https stream handler instead of the
	 * handler supplied by the installed stream handler factory.
	 * <p>Only the http and https protocols are supported.
	 * @param protocol The protocol, http or https
	 * @param host The host name
	 * @param port The port number
	 * @param file The file on the host
	 * @return A new instance of URL with the native handlers, or null if the protocol is not http/https or instantiation failed.
	 * @throws MalformedURLException if the URL cannot be built
	 */
	public static URL createNativeUrl(String protocol, String host, int port, String file)
	throws MalformedURLException
	{
		try {
			// A null protocol throws NullPointerException here; unlike the one-argument overload,
			// it is not turned into MalformedURLException.
			if (protocol.toLowerCase().startsWith("https")) {
				if (httpsUrlStreamHandler == null) {
					httpsUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.https.Handler");
				}
				return new URL(protocol, host, port, file, httpsUrlStreamHandler.newInstance());
			}
			else if (protocol.toLowerCase().startsWith("http")) {
				if (httpUrlStreamHandler == null) {
					httpUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.http.Handler");
				}
				return new URL(protocol, host, port, file, httpUrlStreamHandler.newInstance());
			}
		}
		catch(InstantiationException ignored){
			return null;
		}
		catch(IllegalAccessException ignored) {
			return null;
		}

		catch(ClassNotFoundException ignored) {
			return null;
		}

		return null;
	}

	/**
	 * Install this stream handler factory as the default factory, and turn on cookie manager
	 *
	 */
	public static void install() {
		// The JVM accepts a stream handler factory only once, so a second call to install() throws
		// an Error.
		URL.setURLStreamHandlerFactory(new AuthenticationAwareUrlStreamHandlerFactory());
		// A null store gives CookieManager its default in-memory store. ACCEPT_ALL keeps cookies
		// from every host.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}
}
