/*
 * Builds the dashboard window title: a fixed label, then the patient's formatted name, birth date,
 * sex and ID in brackets, separated by the shared " | " delimiter. The patient must be non-null.
 */
package com.torvodor.viewer.synth.patdashboard.model;

public class PDFrameTitle {

	static String m_sDelimiter = " | ";

	public static String getTitle ( PDPatient patientInfo ) {

		StringBuffer sb = new StringBuffer(128);

		sb.append("Patient Dashboard");
		sb.append(" - ");
		sb.append("[ ");
		sb.append( patientInfo.getPatientNameFormatted(false));
		sb.append(m_sDelimiter);
		sb.append(patientInfo.getPatientDobFormatted());
		sb.append(m_sDelimiter);
		sb.append(patientInfo.getPatientSex());
		sb.append(m_sDelimiter);
		sb.append(patientInfo.getPatientId());
		sb.append(" ]");

		return sb.toString();
	}
}
