/*
 * Empty JAXB class for the XML type named below; marshalled instances contain no child elements.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getViewerXmlIntegration")
public class GetViewerXmlIntegration {


}
