/*
 * Holds values for one study: a list of GSPS file strings, a last-modified time and a content
 * label, set through the put methods.
 */
package com.torvodor.renderer.presentation;

import java.util.Vector;

public class StudyGSPS
{
	/***** Study Attributes ********/
	private Vector<String> m_GSPSFiles;

	private long m_lastModified;

	private String m_theContentLabel;

	public StudyGSPS()
	{
		m_theContentLabel = "";
		// The list is returned as is, so callers fill it through getGSPSFiles.
		m_GSPSFiles = new	Vector<String>();
	}
	
	public Vector<String> getGSPSFiles()
	{
		return m_GSPSFiles;
	}

	public long getLastModified()
	{
		return m_lastModified;
	}

	public void putLastModified(long theLastModified)
	{
		m_lastModified = theLastModified;
	}

	public String getContentLabel()
	{
		return m_theContentLabel;
	}

	public void putContentLabel(String theContentLabel)
	{
		m_theContentLabel = theContentLabel;
	}

}
