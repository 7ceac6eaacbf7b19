/*
 * JAXB binding for an XML type with no properties; any instance marshals to empty content.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserLicensureSymbol")
public class GetUserLicensureSymbol {


}
