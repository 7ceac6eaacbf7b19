package com.torvodor.study.query;

import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.URLInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents a request to a server to get a
 * study.
 * 
 */
public class ServerStudyInfoQuery
	implements StudyInfoQuery
{
	///////////////////////////////////////////////////////////////////////
	// constructor(s)
	
	/**
	 * constructor
	 */
	public ServerStudyInfoQuery(
		String			theRootURL,
		String          theAuthorization,
		String			theStudyInstanceUID,
		File			theCacheDirectory,
		boolean			theReadFromCache,
		boolean			theWriteToCache) throws SAXException
	{
		this(theRootURL, theAuthorization, theStudyInstanceUID, theCacheDirectory,
			 theReadFromCache, theWriteToCache, false);
	}

	/**
	 * constructor
	 */
	public ServerStudyInfoQuery(
		String			theRootURL,
		String          theAuthorization,
		String			theStudyInstanceUID,
		File			theCacheDirectory,
		boolean			theReadFromCache,
		boolean			theWriteToCache,
		boolean			theJailedImages) throws SAXException
	{
		super();
		itsRootURL = theRootURL;
		itsAuthorization = theAuthorization;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsReadFromCache = theReadFromCache;
		itsWriteToCache = theWriteToCache;
		itsCacheDirectory = theCacheDirectory;
		itsReader = new StudyInfoQueryResultStreamReader();
		itsForJailedImages = theJailedImages;

		// An empty or blank UID only logs a warning; construction still completes.
		if (itsStudyInstanceUID == null ||
			"".equals(itsStudyInstanceUID) ||
			" ".equals(itsStudyInstanceUID))
		{
			// The stack dump shows which caller built the query with a bad UID.
			Thread.dumpStack();
			itsLogger.warn("ServerStudyInfoQuery: empty studyUID -->" +
				itsStudyInstanceUID + "<--");
			itsLogger.warn(this.toString());
		}
	}

	///////////////////////////////////////////////////////////////////////
	// public method(s)

	/**
	 * Perform the request.
	 * Specify studyInfo if you want to merge into an existing object
	 */
	public StudyInfo execute(StudyInfo theStudyInfo)
		throws
			SAXException,
			MalformedURLException,
			IOException
	{
		StudyInfo aResult = null;
		boolean aCacheAvailable = false;
		long aCacheModifiedTime = 0;
		String aCachedFilename = getCachedFilename();
		
		// read from cache ?
		if (itsReadFromCache)
		{
			File aCachedFile = getFile(aCachedFilename);
			// Files of 32 bytes or less are taken as truncated and ignored, so a fresh request is
			// made.
			if (aCachedFile != null && aCachedFile.length() > MINIMUM_CACHED_STUDYINFO_SIZE)
			{
				aCacheModifiedTime = aCachedFile.lastModified();
				
				// A load failure returns null, which leaves aCacheAvailable false and makes the
				// request unconditional.
				aResult = getStudyInfoFromCache(aCachedFile);
			} // end if

			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("execute: read from cache is true, aCacheModifiedTime = " +
					aCacheModifiedTime + ", file size = " +
					aCachedFile.length() +
					", file = " + aCachedFile.toString());
				} // end if

			// Both a loaded result and a known file time are required; File.lastModified() returns
			// 0 when the time is unknown.
			aCacheAvailable = (aResult != null) && (aCacheModifiedTime > 0);
		} // end if (read from cache is requested)
		
		// open URL connection
		String aURLString = getQueryURLString(itsRootURL, itsStudyInstanceUID);
		URL aURL = new URL(aURLString);
		HttpURLConnection aConnection = (HttpURLConnection)aURL.openConnection();
		// The URL-level cache is bypassed; freshness is handled only by the cache file and
		// If-Modified-Since.
		aConnection.setUseCaches(false);
		aConnection.setDoOutput(false);
		aConnection.setDoInput(true);

		// accept gzip or deflate compressed responses
		aConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");

		// set if modified since if cache is available
		if (aCacheAvailable)
		{
			// If-Modified-Since is sent only when a cached result exists, so a 304 can only be
			// accepted together with that result.
			aConnection.setIfModifiedSince(aCacheModifiedTime);
		} // end if
		
		// Request headers must be set before connect(); they cannot be changed once the connection
		// is open.
		AuthenticationUtils.setBasicAuthIfNoCookie(
		  itsAuthorization,
		  aConnection);                
		
		// get response
		aConnection.connect();
		
		// is the cache still up-to-date?
		boolean aCacheUpdateRequired = true;
		// On 304 the cached result is kept and the read below is skipped. For any other status, a
		// cached result also stays in place.
		if (aCacheAvailable && aConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
		{
			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug(
					"execute: server says cache file is up-to-date");
			} // end if

			aCacheUpdateRequired = false;
		} // end if (cache file is up to date)
		else if (aConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("execute: server says cache file is outdated; reading from server");
			}
			
			// return from cache is no longer valid
			if (aResult != null)
			{
				// The stale cached copy is released before the server copy replaces it.
				aResult.freeInstance();
				aResult = null;
			}
			
			aCacheUpdateRequired = true;
		} // end if ( ok )
		
		// This is reached with no cache, an outdated cache, or a non-200 status and no cached
		// result. For error statuses, getInputStream throws IOException.
		if (aResult == null)
		{
			// get stream from URL connection
			InputStream aStream = null;
			try
			{
				// get the content encoding: hopefully gzip or deflate
				String anEncoding = aConnection.getContentEncoding();
				if ("gzip".equalsIgnoreCase(anEncoding))
				{
					aStream = new GZIPInputStream(aConnection.getInputStream());
				} // end if gzip
				else if ("deflate".equalsIgnoreCase(anEncoding)) {
					// The default Inflater expects zlib-wrapped deflate data, as sent for
					// the deflate content encoding.
					aStream = new InflaterInputStream(aConnection.getInputStream(), new Inflater());
                }
				else {
					aStream = aConnection.getInputStream();
                }
					
				// This value is only logged. The cache file's own modification time is what
				// becomes the next If-Modified-Since.
				aCacheModifiedTime = aConnection.getLastModified();
	
				// create input source
				InputSource anInputSource = new InputSource(
					(aStream instanceof BufferedInputStream)
						? aStream
						: new BufferedInputStream(aStream));
				// The system ID lets the parser resolve relative references and name the URL in
				// errors.
				anInputSource.setSystemId(aURLString);
				
				// the content is always decoded as UTF-8
				anInputSource.setEncoding("UTF-8"); 
				
				// ok; read it
				aResult = itsReader.read(anInputSource);
								
				// valid study info
				if (aResult!=null)
				{
					// check the study info
					if (aResult.getPatient() != null &&
						aResult.getStudy() != null)
					{
						// set the server info
						aResult.setServerInfo(new ServerInfo(itsRootURL));
					} // end if
					else
					{
						// A result without a patient or study is discarded, so execute returns
						// null.
						aResult.freeInstance();
						aResult = null;
					}
				} // end if
			}
			catch (IOException anException)
			{
				// A partly read result is released before the exception propagates.
				if (aResult != null)
				{
					aResult.freeInstance();
					aResult = null;				
				}
				throw anException;
			}
			catch (Exception anException)
			{
				if (aResult != null)
				{
					aResult.freeInstance();
					aResult = null;				
	                itsLogger.error("Error while reading content from server", anException);
				}
				throw anException;
			} 
			finally
			{
				// Close errors are swallowed so they cannot replace the result or the original
				// exception.
				if (aStream != null)
				{
					try
					{
						aStream.close();
					} // end try
					catch (Exception anException1)
					{
						// ignore
					} // end catch
				} // end if (stream is not null)
			} // end finally
			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("execute: aCacheUpdateRequired = " +
					aCacheUpdateRequired);
			} // end if
			
			// write to cache if configured to do so
			if (itsWriteToCache &&
				(aResult != null) &&
				aCacheUpdateRequired)
			{
				// write to cache
				File aCachedFile = getFile(aCachedFilename);
				if (aCachedFile != null)
				{
					try
					{
						if (itsLogger.isDebugEnabled())
						{
							itsLogger.debug("execute: writing to cached file, aCacheModifiedTime = " +
								aCacheModifiedTime + ", file = " + aCachedFile.toString());
						} // end if
						
						// The file's modification time is set by this write, not by the server's
						// Last-Modified.
						aResult.saveToFile(aCachedFile, 0);
					}
					catch (Exception anException)
					{
						// A failed cache write is only logged; the server data read is still
						// returned.
						itsLogger.error("Failed to save StudyInfo to file " + aCachedFile, anException);
					} // end catch
				} // end if
			} // end if (should write to cache)
		} // end if (result = null)
		
		// should we merge?
		if ((theStudyInfo != null) && (aResult != null))
		{
			// The caller's object receives the data and is returned; the temporary result is
			// released.
			theStudyInfo.merge(aResult);
			aResult.freeInstance();
			aResult = theStudyInfo;
		} // end if
	
		return aResult;
	}

	/**
	 * Perform the request
	 */
	public StudyInfo execute()
		throws
			SAXException,
			MalformedURLException,
			IOException
	{
		return execute(null);
	} // end execute
		
	///////////////////////////////////////////////////////////////////////
	// private method(s)
	
	/**
	 * get the studyinfo from cache
	 */
	private StudyInfo getStudyInfoFromCache(File theCachedFile)
	{
		try
		{
			return StudyInfo.loadFromFile(theCachedFile);
		} // end try
		catch (IOException anException)
		{
			return null;
		} // end catch
	} // end getStudyInfoFromCache

	///////////////////////////////////////////////////////////////////////
	// protected method(s)
	
	/**
	 * get the URL associated with the request
	 */
	protected String getQueryURLString(
		String theRootURL, String theStudyInstanceUID)
		throws
			MalformedURLException
	{
		try
		{
			// Every Java platform must support UTF-8, so the catch only rewraps into the declared
			// exception type.
			theStudyInstanceUID = URLEncoder.encode(theStudyInstanceUID, "UTF-8");
		} // end try
		catch (UnsupportedEncodingException anException)
		{
			throw (MalformedURLException) new MalformedURLException(
				"URLEncoder.encode(theStudyInstanceUID, \"UTF-8\") failed").initCause(
					anException);
		} // end catch
		
		// The capacity allows for the root, an optional "/", the image path and the UID. The
		// jailed path has a different length, so the buffer may grow.
		StringBuffer aResult = new StringBuffer(theRootURL.length() +
			1 +
			ITS_IMAGE_QUERY_URL.length() + 
			theStudyInstanceUID.length());
		aResult.append(theRootURL);

		if (!theRootURL.endsWith("/"))
		{
			aResult.append("/");
		} // end if (ends with /)

		// use the jailed images URL if desired
		if (itsForJailedImages)
		{
			// The jailed URL spells its parameter "StudyInstanceUID", while the image URL uses
			// lower case.
			aResult.append(ITS_JAILED_IMAGE_QUERY_URL);
		} // end if
		else
		{
			aResult.append(ITS_IMAGE_QUERY_URL);
		} // end else

		aResult.append(theStudyInstanceUID);

		return aResult.toString();
	} // end getQueryURLString

	
	/**
	 * Determines (local) cached file name
	 * 
	 * <B>format</B>: studyInstanceUID/studyInstanceUID-hostname.xxx
	 * 
	 * @return the desired cached file name
	 * @throws java.net.MalformedURLException
	 */
	public String getCachedFilename() throws MalformedURLException
	{
		// A null root gives a null name; getFile then returns null and the cache is skipped.
		if (itsRootURL == null)
		{
			return null;
		}

		URLInfo aURLInfo = new URLInfo(itsRootURL);
		String aServerName = aURLInfo.getHost();
		if (aServerName == null)
		{
			// A root without a host is cached under "localhost".
			aServerName = "localhost";
		}

		// The capacity covers the UID twice, "/", "-", the host and 4 characters for "." plus a
		// three-letter extension. Longer extensions make the buffer grow.
		StringBuffer aResult = new StringBuffer(
			itsStudyInstanceUID.length() + 1 +
			itsStudyInstanceUID.length() + 1 +
			aServerName.length() + 4);
		aResult.append(itsStudyInstanceUID);
		aResult.append("/");

		aResult.append(itsStudyInstanceUID);
		aResult.append("-");
		// The host is lower-cased so case variants share one file. For UID "1.2.3" and host "PACS"
		// the name is "1.2.3/1.2.3-pacs.sin".
		aResult.append(aServerName.toLowerCase());

		aResult.append(".");
		aResult.append(getCacheFileExtension());
		return aResult.toString();
	}

	/**
	 * Determines cached file extension
	 * 
	 * <B>default :</B> sin
	 * 
	 * @return the desired cached file extension
	 */
	protected String getCacheFileExtension()
	{
		return "sin";
	}

	/**
	 * Determines cached file
	 * This implementation ensures that the studyInstanceUID is a subdirectory
	 * 
	 * @return the desired cached file
	 * @throws java.net.MalformedURLException
	 */
	public File getCachedFile() throws MalformedURLException
	{
		String aCachedFilename = getCachedFilename();
		return getFile(aCachedFilename);
	}

    private File getFile(String theFilename)
    {
        return (theFilename == null)
            ? null
            : new File(itsCacheDirectory, theFilename);
    }


	///////////////////////////////////////////////////////////////////////
	
	public String toString()
	{
		// The authorization value is masked so it never appears in logs.
		return super.toString() + " [" +
			"itsRootURL = " + itsRootURL +
			", itsAuthorization = " + ((itsAuthorization == null) ? null : "****") + 
			", itsStudyInstanceUID = " + itsStudyInstanceUID +
			", itsReadFromCache = " + itsReadFromCache +
			", itsWriteToCache = " + itsWriteToCache +
			", itsCacheDirectory = " + itsCacheDirectory +
			"]";
	} // end toString
	 
	///////////////////////////////////////////////////////////////////////
	// static variables
	/** the URL in the server */
	public static String ITS_IMAGE_QUERY_URL = "servlet/com.torvodor.servlet.util.xmlCache?studyinstanceuid=";
	public static String ITS_JAILED_IMAGE_QUERY_URL =
		"servlet/com.torvodor.problemstudy.JailDisplayStudyServlet?StudyInstanceUID=";
		
	/** check against underrun in cached files */
	public static final int MINIMUM_CACHED_STUDYINFO_SIZE = 32; 

	///////////////////////////////////////////////////////////////////////
	// class variables	
	/** the logger to be used */
	private static final Logger itsLogger = Logger.getLogger(ServerStudyInfoQuery.class);
	 
	///////////////////////////////////////////////////////////////////////
	// instance variables
	
	/** the root URL to be used */
	private final String itsRootURL;
	
	/** the authorization string to be used */
	private final String itsAuthorization;
	
	/** the studyinstanceuid */
	private final String itsStudyInstanceUID;
	
	/** the read from cache flag */
	private final boolean itsReadFromCache;
	
	/** write to cache flag */
	private final boolean itsWriteToCache;
	
	/** cache file directory */
	private final File itsCacheDirectory;

	/** is it for jailed images ? */
	private final boolean itsForJailedImages;
	
	/** reader */
	private StudyInfoQueryResultStreamReader itsReader;
		
} // end class ServerStudyInfoQuery
