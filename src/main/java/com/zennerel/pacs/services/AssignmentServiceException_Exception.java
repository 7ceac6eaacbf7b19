/*
 * A port proxy throws this checked exception when the assignment service answers with a SOAP
 * fault; it keeps the fault's detail bean alongside the message.
 */
package com.zennerel.pacs.services;

import javax.xml.ws.WebFault;

@WebFault(name = "AssignmentServiceException", targetNamespace = "http://zennerel.com/pacs/services")
public class AssignmentServiceException_Exception
extends java.lang.Exception
{

/**
 * Holds whatever detail object was passed to the constructor, null included.
 */
private AssignmentServiceException faultInfo;

public AssignmentServiceException_Exception(java.lang.String message, AssignmentServiceException faultInfo) {
	super(message);
	this.faultInfo = faultInfo;
}

public AssignmentServiceException_Exception(java.lang.String message, AssignmentServiceException faultInfo, java.lang.Throwable cause) {
	super(message, cause);
	this.faultInfo = faultInfo;
}

public AssignmentServiceException getFaultInfo() {
	return faultInfo;
}

}
