package com.torvodor.study.query;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.xml.sax.SAXException;

/**
 * class that represents a request to a server to get a non-image study
 */
public class NonImageServerStudyInfoQuery extends ServerStudyInfoQuery
{
	///////////////////////////////////////////////////////////////////////
	// constructor(s)
	
	/**
	 * constructor
	 */
	public NonImageServerStudyInfoQuery(
		String			theRootURL,
		String              theAuthorization,
		String			theStudyInstanceUID,
		File			theCacheDirectory,
		boolean			theReadFromCache,
		boolean			theWriteToCache) throws SAXException
	{
		// Construction is left to the base class, which always builds a non-jailed query; only the
		// URL and cache extension differ here.
		super(theRootURL, theAuthorization, theStudyInstanceUID, theCacheDirectory,
			 theReadFromCache, theWriteToCache);
	}

	///////////////////////////////////////////////////////////////////////
	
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
			// The UID goes into a query string, so it is URL-encoded. Every Java platform must
			// support UTF-8, so the catch only rewraps into the declared exception type.
			theStudyInstanceUID = URLEncoder.encode(theStudyInstanceUID, "UTF-8");
		} // end try
		catch (UnsupportedEncodingException anException)
		{
			throw (MalformedURLException) new MalformedURLException(
				"URLEncoder.encode(theStudyInstanceUID, \"UTF-8\") failed").initCause(
					anException);
		} // end catch
		
		StringBuffer aResult = new StringBuffer(theRootURL.length() +
			1 +
			ITS_NON_IMAGE_QUERY_URL.length() + 
			theStudyInstanceUID.length());
		aResult.append(theRootURL);

		if (!theRootURL.endsWith("/"))
		{
			aResult.append("/");
		} // end if (ends with /)
		
		aResult.append(ITS_NON_IMAGE_QUERY_URL);
		aResult.append(theStudyInstanceUID);

		return aResult.toString();
	}

	///////////////////////////////////////////////////////////////////////
	/**
	 * Determines cached file extension
	 * 
	 * <B>default :</B> sin
	 * 
	 * @return the desired cached file extension
	 */
	protected String getCacheFileExtension()
	{
		// This extension keeps non-image results in a separate cache file from image results for
		// the same study and server, e.g. "1.2.3/1.2.3-host.nisin".
		return "nisin";
	}

	///////////////////////////////////////////////////////////////////////
	// static variables
	/** the URL in the server */
	public static String ITS_NON_IMAGE_QUERY_URL =
		"servlet/com.torvodor.servlet.util.PresentationStateXMLCache?studyinstanceuid=";
} // end class NonImageServerStudyInfoQuery
