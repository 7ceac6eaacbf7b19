/*
 * JAX-WS endpoint interface for sending viewer events to the remote service through three void
 * operations, each taking a ViewerEvent as arg0. The finished-study call adds four int arguments,
 * arg1 to arg4, which are sent in that declared order. Because they are primitives, each one is
 * always sent, as 0 when unset. Every call is a wrapped request-response exchange, so the caller
 * blocks until the empty response or a fault arrives. A service-side failure reaches the caller as
 * the checked Exception_Exception.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and namespace must match the remote port type for the proxy to bind. The argument
 * elements use an empty namespace, so they are unqualified.
 */
@WebService(name = "ViewerEventsService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    // Pulls ObjectFactory into the JAXB context so the types known through it can be bound for
    // these calls.
    ObjectFactory.class
})
public interface ViewerEventsService {


    /**
     * 
     * @param arg0
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "logRetrievingDicomImagesQueuedEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogRetrievingDicomImagesQueuedEvent")
    @ResponseWrapper(localName = "logRetrievingDicomImagesQueuedEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogRetrievingDicomImagesQueuedEventResponse")
    public void logRetrievingDicomImagesQueuedEvent(
        @WebParam(name = "arg0", targetNamespace = "")
        ViewerEvent arg0)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "logViewingStudyStartedEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogViewingStudyStartedEvent")
    @ResponseWrapper(localName = "logViewingStudyStartedEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogViewingStudyStartedEventResponse")
    public void logViewingStudyStartedEvent(
        @WebParam(name = "arg0", targetNamespace = "")
        ViewerEvent arg0)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @param arg4
     * @param arg3
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "logViewingStudyFinishedEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogViewingStudyFinishedEvent")
    @ResponseWrapper(localName = "logViewingStudyFinishedEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LogViewingStudyFinishedEventResponse")
    public void logViewingStudyFinishedEvent(
        @WebParam(name = "arg0", targetNamespace = "")
        ViewerEvent arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        int arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        int arg4)
        throws Exception_Exception
    ;

}
