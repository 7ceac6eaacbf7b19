/*
 * Declares the client-side contract for a SOAP service that supplies reference lists: locations,
 * patient classes, HL7 order priorities, reading pools, order statuses and patient ID issuers. It
 * also offers a single lookup of an order status display name. A JAX-WS proxy built from this
 * interface turns each call into the named request wrapper, sends it, and unwraps the response
 * wrapper into the return value. Six of the seven operations take no arguments and return a list.
 * The interface carries no state between calls.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Unlike QuestionnaireService, only this package's ObjectFactory is listed. That is enough because
 * every type these operations return lives in this package.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "RISIntegrationService")
@XmlSeeAlso({ObjectFactory.class})
public interface RISIntegrationService {

    // With no parameters, the GetLocation request wrapper has an empty body, and the whole result
    // comes back as one list.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLocation", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLocation")
    @WebMethod
    @ResponseWrapper(localName = "getLocationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLocationResponse")
    public java.util.List<com.torvodor.viewer.remote.client.Location> getLocation();

    // Patient classes come back as PatientClassD objects in a single list.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPatientClasses", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientClasses")
    @WebMethod
    @ResponseWrapper(localName = "getPatientClassesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientClassesResponse")
    public java.util.List<com.torvodor.viewer.remote.client.PatientClassD> getPatientClasses();

    // Priorities come back as WfPriorityD objects rather than plain codes.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllHL7OrderPriority", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7OrderPriority")
    @WebMethod
    @ResponseWrapper(localName = "getAllHL7OrderPriorityResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7OrderPriorityResponse")
    public java.util.List<com.torvodor.viewer.remote.client.WfPriorityD> getAllHL7OrderPriority();

    // Reading pools are returned as Specialty objects.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllHL7ReadingPool", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7ReadingPool")
    @WebMethod
    @ResponseWrapper(localName = "getAllHL7ReadingPoolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7ReadingPoolResponse")
    public java.util.List<com.torvodor.viewer.remote.client.Specialty> getAllHL7ReadingPool();

    // Each RadiantStatus pairs a radiantStatusCode with a displayName, plus a displayInList string
    // and the last updating user and time.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllHL7OrderStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7OrderStatus")
    @WebMethod
    @ResponseWrapper(localName = "getAllHL7OrderStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllHL7OrderStatusResponse")
    public java.util.List<com.torvodor.viewer.remote.client.RadiantStatus> getAllHL7OrderStatus();

    // Takes one string, sent on the wire as element arg0, and returns one string rather than a
    // list. RadiantStatus.getDisplayName holds the same kind of name for each entry from
    // getAllHL7OrderStatus.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHL7OrderStatusDisplayName", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHL7OrderStatusDisplayName")
    @WebMethod
    @ResponseWrapper(localName = "getHL7OrderStatusDisplayNameResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHL7OrderStatusDisplayNameResponse")
    public java.lang.String getHL7OrderStatusDisplayName(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    // Returns the PtIDIssuer objects as one list for the whole call.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPtIDIssuers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPtIDIssuers")
    @WebMethod
    @ResponseWrapper(localName = "getPtIDIssuersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPtIDIssuersResponse")
    public java.util.List<com.torvodor.viewer.remote.client.PtIDIssuer> getPtIDIssuers();
}
