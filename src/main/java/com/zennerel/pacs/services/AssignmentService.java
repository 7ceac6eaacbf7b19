/*
 * Declares the JAX-WS client contract for three exam assignment operations. A proxy from
 * AssignmentService_Service implements it, wrapping each argument in the request class named in
 * the annotations and unwrapping the named response class. All three return nothing, and a server
 * fault reaches the caller as the checked AssignmentServiceException_Exception.
 */
package com.zennerel.pacs.services;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Listing ObjectFactory pulls the types it creates into the JAXB context, so they can be bound.
 */
@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "AssignmentService")
@XmlSeeAlso( {
ObjectFactory.class
})
public interface AssignmentService {

// Sends a single string as arg0; the empty parameter namespace keeps arg0 unqualified inside the
// wrapper.
@WebMethod
@RequestWrapper(localName = "signalPreloadAssignments", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SignalPreloadAssignments")
@ResponseWrapper(localName = "signalPreloadAssignmentsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SignalPreloadAssignmentsResponse")
public void signalPreloadAssignments(
	@WebParam(name = "arg0", targetNamespace = "")java.lang.String arg0)
	throws AssignmentServiceException_Exception
;

// Each AssignmentExamIDDto in the list is marshalled as a repeated arg0 element carrying its four
// identifier strings.
@WebMethod
@RequestWrapper(localName = "unassignExams", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UnassignExams")
@ResponseWrapper(localName = "unassignExamsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UnassignExamsResponse")
public void unassignExams(
	@WebParam(name = "arg0", targetNamespace = "")List<AssignmentExamIDDto> arg0)
	throws AssignmentServiceException_Exception
;

// Same list shape as unassignExams, sent under the reassignExams wrapper.
@WebMethod
@RequestWrapper(localName = "reassignExams", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ReassignExams")
@ResponseWrapper(localName = "reassignExamsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ReassignExamsResponse")
public void reassignExams(
	@WebParam(name = "arg0", targetNamespace = "")List<AssignmentExamIDDto> arg0)
	throws AssignmentServiceException_Exception
;

}
