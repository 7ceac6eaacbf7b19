/*
 * Empty JAXB type getPatientClasses; it marshals to an element with no children, since no fields
 * exist.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientClasses")
public class GetPatientClasses {

}
