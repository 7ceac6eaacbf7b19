/*
 * Binds a request carrying a study instance UID plus patient sex, size and weight, all as strings.
 * JAXB writes the four fields in propOrder order, and any null field is left out.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitSUVUpdateRequest", propOrder = { "studyInstanceUID", "patientSex", "patientSize", "patientWeight" })
public class SubmitSUVUpdateRequest {

	// The element name keeps the uppercase UID spelling from this field, unlike the
	// studyInstanceUid fields in the study classes.
	protected String studyInstanceUID;
	protected String patientSex;
	// Size and weight are plain text. Nothing here checks that they are numeric, so a caller must
	// format them before setting them.
	protected String patientSize;
	protected String patientWeight;

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String value) {
		this.studyInstanceUID = value;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String value) {
		this.patientSex = value;
	}

	public String getPatientSize() {
		return patientSize;
	}

	public void setPatientSize(String value) {
		this.patientSize = value;
	}

	public String getPatientWeight() {
		return patientWeight;
	}

	public void setPatientWeight(String value) {
		this.patientWeight = value;
	}
}
