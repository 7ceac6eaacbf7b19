/*
 * Serializable holder that pairs a status value with its display name. Both fields start null, and
 * the accessors store and return them unchanged.
 */
package com.torvodor.study.query.patient;

import java.io.Serializable;

public class StudyStatus implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String fStatus;
	
	private String fDisplayName;

	public String getStatus() {
		return fStatus;
	}

	public void setStatus(String status) {
		this.fStatus = status;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public void setDisplayName(String mayReadDisplayName) {
		this.fDisplayName = mayReadDisplayName;
	}
}
