package com.torvodor.study.query;

import com.torvodor.study.model.StudyInfo;

import java.io.IOException;
import java.net.MalformedURLException;

import org.xml.sax.SAXException;

/**
 * This is the interface that StudyInfoQueries must implement
 * 
 */
public interface StudyInfoQuery
{
	/**
	 * Perform the request.
	 */
	public StudyInfo execute()
		throws
			SAXException,
			MalformedURLException,
			IOException;		
	
} // end class StudyInfoQuery
