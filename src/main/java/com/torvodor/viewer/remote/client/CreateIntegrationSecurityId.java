/*
 * Request wrapper with no fields, so a createIntegrationSecurityId call marshals to an empty
 * element carrying no arguments.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createIntegrationSecurityId")
public class CreateIntegrationSecurityId {


}
