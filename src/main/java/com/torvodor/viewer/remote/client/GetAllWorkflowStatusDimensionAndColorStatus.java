/*
 * Maps getAllWorkflowStatusDimensionAndColorStatus to a class without fields, so its element
 * carries no arguments.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllWorkflowStatusDimensionAndColorStatus")
public class GetAllWorkflowStatusDimensionAndColorStatus {


}
