package com.torvodor.viewer.synth.patdashboard.model;

import com.torvodor.viewer.ui.UIUtilities;

import java.util.Date;

/**
 * A report attached to an exam. The findings text lives in m_sReportText.
 */
public class PDReport {
	private int m_nReportID;

	private Date reportTime;
	private String description;
	private String m_sReportText;
	private Date m_reportCreationTime;
	private String m_nameOfRadiologist;
	/**
	 * Defaults to false until setPrimary is called.
	 */
	private boolean isPrimary   = false;

	public PDReport() {
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the findings
	 */
	public String getFindings() {
		return m_sReportText;
	}

	/**
	 * @param findings the findings to set
	 */
	public void setFindings(String findings) {
		this.m_sReportText = findings;
	}
	
	/**
	 * @return the reportTime
	 */
	public Date getReportTime() {
		return reportTime;
	}
	
	/**
	 * @param reportTime the reportTime to set
	 */
	public void setReportTime(Date reportTime) {
		this.reportTime = reportTime;
	}	
	
	/**
	 * @return the isPrimary
	 */
	public boolean isPrimary() {
		return isPrimary;
	}
	/**
	 * @param isPrimary the isPrimary to set
	 */
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	
	/**
	 * @return the name of radiologist
	 */
	public String getNameOfRadiologist() {
		return m_nameOfRadiologist;
	}
	
	/**
	 * @param ofRadiologist the nameOfRadiologist to set
	 */
	public void setNameOfRadiologist(String ofRadiologist) {
		this.m_nameOfRadiologist = ofRadiologist;
	}	
	/**
	 * @return m_reportCreationTime the time when the report was created.
	 */
	public Date getReportCreationTime() {
		return m_reportCreationTime;
	}
	
	/**
	 * sets m_reportCreationTime the value
	 */
	public void setReportCreationTime(Date creationTime) {
		this.m_reportCreationTime = creationTime;
	}	
	/**
	 * @return reportCreationTime formatted
	 */
	public String getReportCreationTimeFormatted() {
		// A null creation time gives "". Only formatDate is applied, unlike PDExam's date-time
		// string, which also adds formatTime.
		if ( m_reportCreationTime != null )
			return UIUtilities.formatDate( m_reportCreationTime );
		else return "";
	}
	
	/**
	 * @return reportTime formatted
	 */
	public String getReportTimeFormatted() {
		// A null report time gives "". As with the creation time, only formatDate is used.
		if ( reportTime != null )
			return UIUtilities.formatDate( reportTime );
		else return "";
	}
	
}
