package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Exam key sent in lists to unassignExams and reassignExams. propOrder fixes the XML element order
 * and must name exactly the four fields below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "assignmentExamIDDto", propOrder = {
"accessionNumber",
"ipid",
"patientID",
"studyInstanceUID"
})
public class AssignmentExamIDDto {

// Every field is an optional String. A null one is left out of the XML.
protected String accessionNumber;
protected String ipid;
protected String patientID;
protected String studyInstanceUID;

/**
 * Gets the value of the accessionNumber property.
 *
 */
public String getAccessionNumber() {
	return accessionNumber;
}

/**
 * Sets the value of the accessionNumber property.
 */
public void setAccessionNumber(String value) {
	accessionNumber = value;
}

/**
 * Gets the value of the ipid property.
 *
 */
public String getIpid() {
	return ipid;
}

/**
 * Sets the value of the ipid property.
 */
public void setIpid(String value) {
	ipid = value;
}

/**
 * Gets the value of the patientID property.
 *
 */
public String getPatientID() {
	return patientID;
}

/**
 * Sets the value of the patientID property.
 */
public void setPatientID(String value) {
	patientID = value;
}

/**
 * Gets the value of the studyInstanceUID property.
 *
 */
public String getStudyInstanceUID() {
	return studyInstanceUID;
}

/**
 * Sets the value of the studyInstanceUID property.
 */
public void setStudyInstanceUID(String value) {
	studyInstanceUID = value;
}

}
