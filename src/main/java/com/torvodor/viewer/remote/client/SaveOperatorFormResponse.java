/*
 * An empty JAXB type for saveOperatorFormResponse; with no fields, only the element itself is
 * marshalled.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveOperatorFormResponse")
public class SaveOperatorFormResponse {


}
