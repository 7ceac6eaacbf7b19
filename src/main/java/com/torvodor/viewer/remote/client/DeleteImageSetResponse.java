/*
 * Maps the XML type deleteImageSetResponse with JAXB; the class declares no fields, so no content
 * is bound.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteImageSetResponse")
public class DeleteImageSetResponse {

}
