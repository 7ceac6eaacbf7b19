/*
 * JAXB type for getAvailableTagsAndMetadata with no fields, so no parameters are sent.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAvailableTagsAndMetadata")
public class GetAvailableTagsAndMetadata {


}
