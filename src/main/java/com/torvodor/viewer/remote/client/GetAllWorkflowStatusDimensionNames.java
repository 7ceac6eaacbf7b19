/*
 * Binds getAllWorkflowStatusDimensionNames to an empty class; marshalling yields an element with
 * no content.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllWorkflowStatusDimensionNames")
public class GetAllWorkflowStatusDimensionNames {


}
