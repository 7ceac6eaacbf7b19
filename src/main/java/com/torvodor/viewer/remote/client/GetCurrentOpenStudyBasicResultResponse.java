/*
 * Empty binding for getCurrentOpenStudyBasicResultResponse; it declares no return field, so
 * unmarshalling keeps no value.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCurrentOpenStudyBasicResultResponse")
public class GetCurrentOpenStudyBasicResultResponse {


}
