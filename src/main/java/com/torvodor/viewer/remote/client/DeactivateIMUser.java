/*
 * JAXB binding for the XML type deactivateIMUser; with no fields, each instance marshals to an
 * empty element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deactivateIMUser")
public class DeactivateIMUser {

}
