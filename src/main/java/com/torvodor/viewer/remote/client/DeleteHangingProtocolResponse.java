/*
 * JAXB binding for deleteHangingProtocolResponse, an empty type: unmarshalling yields an object
 * with nothing to read.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteHangingProtocolResponse")
public class DeleteHangingProtocolResponse {

}
