/*
 * Binds the updateModalityResponse schema type, which has no content, so instances carry no data.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateModalityResponse")
public class UpdateModalityResponse {


}
