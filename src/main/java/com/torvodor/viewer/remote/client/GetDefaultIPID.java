/*
 * Empty JAXB type for getDefaultIPID; instances hold no data beyond the element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDefaultIPID")
public class GetDefaultIPID {


}
