package com.torvodor.viewer.synth.patdashboard.model;

/**
 * The order behind an exam on the patient dashboard: its accession number, modality and
 * description.
 */
public class PDOrder {
	private String accessionNumber;

	private String modality;

	private String description;

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
