/*
 * Empty JAXB type for patientUpdateRequestForOrderAndReportResponse, so it has no fields and
 * marshals as an element with no content.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientUpdateRequestForOrderAndReportResponse")
public class PatientUpdateRequestForOrderAndReportResponse {

}
