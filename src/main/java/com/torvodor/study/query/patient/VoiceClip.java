/*
 * Serializable pair that links a study instance UID to a clip number, both kept as strings. Unlike
 * TeachingTag, these getters return null when a value was never set.
 */
package com.torvodor.study.query.patient;

import java.io.Serializable;

public class VoiceClip implements Serializable {


	private static final long serialVersionUID = -5057700022668745279L;
	private String fStudyInstanceUID = null;
	private String fClipNumber = null;
	
	public String getStudyInstanceUID() {
		return fStudyInstanceUID;
	}
	public void setStudyInstanceUID(String studyInstanceUID) {
		this.fStudyInstanceUID = studyInstanceUID;
	}
	public String getClipNumber() {
		return fClipNumber;
	}
	public void setClipNumber(String clipNumber) {
		this.fClipNumber = clipNumber;
	}
	
}
