/*
 * Empty JAXB type getProviderTypes; with FIELD access, any field added here becomes an XML
 * element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProviderTypes")
public class GetProviderTypes {

}
