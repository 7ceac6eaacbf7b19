/*
 * XML-bound type with no properties, so field access maps nothing and the element stays empty.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getViewerXMLResponseEvent")
public class GetViewerXMLResponseEvent {


}
