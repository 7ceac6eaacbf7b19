/*
 * Request wrapper for the getAllComments operation, with the study instance UID as its only
 * element; the binding reads the field directly, and it stays null until set.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Get all comments for a study.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllComments", propOrder = { "theStudyInstanceUid" })
public class GetAllComments {


	protected String theStudyInstanceUid;

	public String getTheStudyInstanceUid() {
		return theStudyInstanceUid;
	}

	public void setTheStudyInstanceUid(String theStudyInstanceUid) {
		this.theStudyInstanceUid = theStudyInstanceUid;
	}

}
