/*
 * Request type with no fields, so a getPtIDIssuers call takes no arguments and marshals with no
 * child elements.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPtIDIssuers")
public class GetPtIDIssuers {

}
