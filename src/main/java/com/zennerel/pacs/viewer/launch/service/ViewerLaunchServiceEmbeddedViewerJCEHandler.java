/*
 * Extends the embedded-viewer handler so that a request redirected by the server has its encrypted
 * parameters decrypted before the viewer starts. The encrypted auth and iv values are decrypted
 * with a symmetric key and algorithm fetched from the server. The fetch URL is built from the
 * server URL, the request path and the auth2 and iv2 parameters. The fetched pair is cached per
 * host in itsKeys and reused on later requests. The decrypted text is parsed as a raw query and
 * merged into the parameter map, which the parent then passes to startViewer.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.Base64;
import com.torvodor.util.StringUtils;
import com.torvodor.util.SymmetricKeyProcesses;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceEmbeddedViewerJCEHandler extends
	ViewerLaunchServiceEmbeddedViewerHandler
{
	/**
	 * Prefixes that the two '&'-separated parts of the key response must carry, with the key part
	 * first and the algorithm part second.
	 */
	private static final String KEY_PARAMETER_HEAD = "key=";
	private static final String ALGORITHM_PARAMETER_HEAD = "algorithm=";

	/** The classes a serialized secret key is written with: its spec, or the replacement of a provider's key. */
	private static final ObjectInputFilter KEY_CLASSES =
		ObjectInputFilter.Config.createFilter(
			"javax.crypto.spec.SecretKeySpec;java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;!*");

	private static final Logger itsLogger =
		Logger.getLogger(ViewerLaunchServiceEmbeddedViewerJCEHandler.class);
	/**
	 * Maps a server host name to its last fetched key and algorithm; it is read and written only
	 * through the synchronized accessors at the end of the class.
	 */
	private final Map<String, KeyAlgorithm> itsKeys =
		new HashMap<String, KeyAlgorithm>();

	private static final String QUERY_AUTH_PARAMETER_NAME = "auth";
	private static final String QUERY_IV_PARAMETER_NAME = "iv";

	/**
	 * auth2 and iv2 are sent to the server as auth and iv when fetching the key, while auth and iv
	 * hold the text that is decrypted locally.
	 */
	static final String QUERY_AUTH2_PARAMETER_NAME = "auth2";
	static final String QUERY_IV2_PARAMETER_NAME = "iv2";

	public ViewerLaunchServiceEmbeddedViewerJCEHandler(
		final ViewerLaunchService service)
	{
		super(service);
	}

	@Override
	protected void handleRedirectedRequest(
		HttpExchange exchg,
		final Map<String, String> parameters) throws ViewerLaunchServiceException
	{
		// The parent starts the viewer only after decrypt has merged the decrypted values into
		// parameters, so a false result stops the launch.
		if (!decrypt(exchg.getRequestURI(), parameters))
		{
			String msg = "Could not decrypt the parameters.";
			throw new ViewerLaunchServiceException(msg);
		}

		super.handleRedirectedRequest(exchg, parameters);
	}

	/**
	 * Returns true with parameters unchanged when auth is absent, empty or the literal text null.
	 * Returns false when iv, the server URL or auth2 is missing, when the key URL is malformed, or
	 * when decryption fails.
	 */
	private boolean decrypt(URI exchangeURI, final Map<String, String> parameters)
	{
		String auth = parameters.get(QUERY_AUTH_PARAMETER_NAME);
		if (StringUtils.isNullOrEmpty(auth) || "null".equalsIgnoreCase(auth))
		{
			itsLogger.warn("auth parameter is empty.");
			return true;
		}

		String iv = parameters.get(QUERY_IV_PARAMETER_NAME);
		if (StringUtils.isNullOrEmpty(iv))
		{
			String msg =
				"Cannot decrypt the URL: the initialization vector (iv) "
					+ "parameter is empty.";
			itsLogger.error(msg);
			return false;
		}

		String serverURL = ViewerLaunchServiceUtils.getServerURL(parameters);
		if (serverURL.isEmpty())
		{
			String msg = "Cannot decrypt the URL: server url is empty";
			itsLogger.error(msg);
			return false;
		}

		// Build the URL used to fetch the key and algorithm from the server
		String auth2 = parameters.get(QUERY_AUTH2_PARAMETER_NAME);
		if (StringUtils.isNullOrEmpty(auth2))
		{
			String msg =
				"Cannot decrypt the URL: the original auth parameter is missing.";
			itsLogger.error(msg);
			return false;
		}

		// The key URL is the server URL, then the request path, then ?auth= with the encoded
		// auth2, then &iv= with the encoded iv2 only when iv2 is present, and finally
		// &fetchKey=true.
		StringBuilder builder = new StringBuilder();
		builder.append(serverURL).append(exchangeURI.getPath());
		builder.append("?auth=").append(SymmetricKeyProcesses.encode(auth2));

		String iv2 = parameters.get(QUERY_IV2_PARAMETER_NAME);
		if (!StringUtils.isNullOrEmpty(iv2))
			builder.append("&iv=").append(SymmetricKeyProcesses.encode(iv2));

		builder.append("&fetchKey=true");
		URL keyURL = null;
		try
		{
			keyURL = new URL(builder.toString());
		}
		catch (MalformedURLException e)
		{
			String msg =
				"Cannot decrypt the URL: invalid server url "
					+ builder.toString();
			itsLogger.error(msg);
			return false;
		}

		String decryptedString = decryptAuth(keyURL, auth, iv);
		if (decryptedString == null)
			return false;

		// Decrypted entries overwrite entries of the same name already in parameters.
		parameters.putAll(ViewerLaunchServiceUtils
			.parseParamsFromRawQuery(decryptedString));
		return true;
	}

	/**
	 * Uses the cached key for the URL's host when there is one, otherwise fetches one. Only a
	 * cached key gets a second chance: if decryption throws IllegalArgumentException, the key is
	 * fetched again, which also replaces the cache entry, and decryption is retried once. A
	 * freshly fetched key that fails is not fetched again.
	 */
	private String decryptAuth(
		final URL url,
		final String auth,
		final String iv)
	{
		if (StringUtils.isNullOrEmpty(auth))
			return null;

		if (url == null)
		{
			String msg = "Cannot decrypt the URL: server url is empty";
			itsLogger.error(msg);
			return null;
		}

		boolean shouldRetry = false;
		KeyAlgorithm keyAlgorithm = getKeyAlgorithm(url.getHost());
		if (keyAlgorithm == null)
			keyAlgorithm = requestKeyAlgorithm(url);
		else
			shouldRetry = true;

		if (keyAlgorithm == null)
		{
			String msg =
				"Cannot decrypt the URL: could not obtain crypto key and algorithm from "
					+ url.toString();
			itsLogger.error(msg);
			return null;
		}

		try
		{
			return SymmetricKeyProcesses.decryptBase64String(
				auth,
				iv,
				keyAlgorithm.algorithm,
				keyAlgorithm.key);
		}
		catch (IllegalArgumentException e)
		{
			if (shouldRetry)
			{
				// The cached key and algorithm may be outdated, fetch them again
				keyAlgorithm = requestKeyAlgorithm(url);
				if (keyAlgorithm == null)
				{
					String msg =
						"Cannot decrypt the URL: could not obtain crypto key and algorithm from "
							+ url.toString();
					itsLogger.error(msg);
					return null;
				}
				try
				{
					return SymmetricKeyProcesses.decryptBase64String(
						auth,
						iv,
						keyAlgorithm.algorithm,
						keyAlgorithm.key);
				}
				catch (Exception e1)
				{
					String msg = "Failed to decrypt the parameters: ";
					itsLogger.error(msg, e1);
				}
			}
			// Reached both when no retry was allowed and when the retry also failed, so the first
			// exception is logged in either case.
			String msg = "Failed to decrypt the parameters: ";
			itsLogger.error(msg, e);
		}
		catch (Exception e)
		{
			String msg = "Failed to decrypt the parameters: ";
			itsLogger.error(msg, e);
		}
		return null;
	}

	/**
	 * Expects a 200 response whose body has the form key=value&algorithm=value. A body such as
	 * key=abc&algorithm=xyz splits into two parts, and the text after each prefix is decoded with
	 * SymmetricKeyProcesses.decode. The key text is then Base64-decoded and deserialized, and the
	 * pair is stored for the URL's host before it is returned. Any other status, an empty body, a
	 * part count other than two or a missing prefix yields null and leaves the cache unchanged.
	 */
	private KeyAlgorithm requestKeyAlgorithm(URL url)
	{
		if (url == null)
		{
			itsLogger.warn("URL is null.");
			return null;
		}

		ViewerLaunchServiceUtils.HttpResponseContent content =
			ViewerLaunchServiceUtils.sendRequest(url);
		if (content == null)
			return null;

		if (content.getResponseCode() != 200)
		{
			String msg =
				"Failed to get encryption key: " + content.getResponseBody();
			itsLogger.error(msg);
			return null;
		}

		String keyAlgorithm = content.getResponseBody();
		if (keyAlgorithm.isEmpty())
		{
			String msg = "The encryption key on the server is empty.";
			itsLogger.error(msg);
			return null;
		}

		String[] values = keyAlgorithm.split("&");
		if (values.length != 2)
		{
			String msg =
				"The encryption key & algorithm value on the server is invalid: "
					+ keyAlgorithm;
			itsLogger.error(msg);
			return null;
		}

		if (!values[0].startsWith(KEY_PARAMETER_HEAD))
		{
			String msg =
				"The encryption key value on the server is invalid: "
					+ values[0];
			itsLogger.error(msg);
			return null;
		}

		String keyValue =
			SymmetricKeyProcesses.decode(
				values[0].substring(KEY_PARAMETER_HEAD.length()));

		if (!values[1].startsWith(ALGORITHM_PARAMETER_HEAD))
		{
			String msg =
				"The encryption algorithm value on the server is invalid: "
					+ values[1];
			itsLogger.error(msg);
			return null;
		}

		String algorithmValue =
			SymmetricKeyProcesses.decode(values[1]
				.substring(ALGORITHM_PARAMETER_HEAD.length()));

		Key key = (Key) deserialize(Base64.decode(keyValue));

		KeyAlgorithm newKeyAlgorithem = new KeyAlgorithm(key, algorithmValue);
		setKeyAlgorithm(url.getHost(), newKeyAlgorithem);
		return newKeyAlgorithem;
	}

	/**
	 * Immutable pairing of a key and the algorithm name that are passed together to
	 * SymmetricKeyProcesses.decryptBase64String.
	 */
	private static class KeyAlgorithm
	{
		public final Key key;
		public final String algorithm;

		public KeyAlgorithm(final Key key, final String algorithm)
		{
			this.key = key;
			this.algorithm = algorithm;
		}
	}

	/**
	 * Returns null when reading fails. A class outside KEY_CLASSES makes readObject throw
	 * InvalidClassException, which is an IOException, so that case lands in the first catch.
	 */
	private Object deserialize(byte[] bytes)
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream objectStream = null;
		try
		{
			objectStream = new ObjectInputStream(byteStream);
			// The filter has to be installed before the first readObject; the constructor itself
			// reads only the stream header.
			objectStream.setObjectInputFilter(KEY_CLASSES);
			return objectStream.readObject();
		}
		catch (IOException e)
		{
			String msg = "Failed to deserialize key: ";
			itsLogger.error(msg, e);
		}
		catch (ClassNotFoundException e)
		{
			String msg = "Failed to deserialize key: ";
			itsLogger.error(msg, e);
		}
		finally
		{
			try
			{
				if (byteStream != null)
					byteStream.close();
				if (objectStream != null)
					objectStream.close();
			}
			catch (IOException e)
			{
			}
		}

		return null;
	}

	private synchronized KeyAlgorithm getKeyAlgorithm(final String host)
	{
		return itsKeys.get(host);
	}

	private synchronized void setKeyAlgorithm(
		final String host,
		KeyAlgorithm keyAlgorithm)
	{
		itsKeys.put(host, keyAlgorithm);
	}
}
