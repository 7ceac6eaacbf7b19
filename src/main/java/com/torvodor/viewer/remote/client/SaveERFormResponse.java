/*
 * Declares no fields, so the response marshals as an empty saveERFormResponse element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveERFormResponse")
public class SaveERFormResponse {
}
