/*
 * Empty JAXB type: field access finds no fields, so marshalling writes an element with no
 * children.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserFacilitiesSymbol")
public class GetUserFacilitiesSymbol {


}
