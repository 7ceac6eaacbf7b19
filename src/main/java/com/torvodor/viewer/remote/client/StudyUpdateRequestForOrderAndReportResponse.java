/*
 * Binds an empty complex type. The element has no content to read or set, so an instance only
 * shows that the matching call produced a response.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyUpdateRequestForOrderAndReportResponse")
public class StudyUpdateRequestForOrderAndReportResponse {

}
