/*
 * JAXB-mapped class with no members; its instances carry no values and produce empty XML content.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getViewerVersionOnServer")
public class GetViewerVersionOnServer {


}
