/*
 * JAXB binding for deactivateIMUserResponse; it declares no fields, so a reply of this type
 * carries no values.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deactivateIMUserResponse")
public class DeactivateIMUserResponse {

}
