/*
 * Empty binding for getCandidateUserNamesForStudyAssignment; the element it marshals to has no
 * child values.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCandidateUserNamesForStudyAssignment")
public class GetCandidateUserNamesForStudyAssignment {


}
