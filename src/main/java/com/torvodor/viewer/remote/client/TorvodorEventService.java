/*
 * Client contract for SOAP calls that record viewer events, each returning a boolean from the
 * server. It uses RPC style, so arguments travel as message parts named by partName and no wrapper
 * classes are involved. None of the operations declares a checked exception.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "TorvodorEventService")
@XmlSeeAlso(
{ObjectFactory.class})
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface TorvodorEventService
{

    // Takes a string and three booleans by position; the booleans carry no names on the Java side,
    // so swapping them compiles without complaint.
    @WebResult(partName = "return")
    @WebMethod
    public boolean logAnnotationsEvents(
            @WebParam(partName = "arg0", name = "arg0")
            java.lang.String arg0,
            @WebParam(partName = "arg1", name = "arg1")
            boolean arg1,
            @WebParam(partName = "arg2", name = "arg2")
            boolean arg2,
            @WebParam(partName = "arg3", name = "arg3")
            boolean arg3);

    // Sends a single ViewerEventInfo part; the two viewing-study operations use the same argument
    // type.
    @WebResult(partName = "return")
    @WebMethod
    public boolean logKeyImageSetEvent(
            @WebParam(partName = "arg0", name = "arg0")
            ViewerEventInfo arg0);

    // Works like logAnnotationsEvents but with four booleans after the string, so the order of the
    // flags must match the server's arg1 to arg4.
    @WebResult(partName = "return")
    @WebMethod
    public boolean logSpineLabelsEvents(
            @WebParam(partName = "arg0", name = "arg0")
            java.lang.String arg0,
            @WebParam(partName = "arg1", name = "arg1")
            boolean arg1,
            @WebParam(partName = "arg2", name = "arg2")
            boolean arg2,
            @WebParam(partName = "arg3", name = "arg3")
            boolean arg3,
            @WebParam(partName = "arg4", name = "arg4")
            boolean arg4);

    // Takes four string parts; the series-level variant below takes one more string.
    @WebResult(partName = "return")
    @WebMethod
    public boolean logAdhocXMLStudyLevelEventInvokedEvent(
            @WebParam(partName = "arg0", name = "arg0")
            String arg0,
            @WebParam(partName = "arg1", name = "arg1")
            String arg1,
            @WebParam(partName = "arg2", name = "arg2")
            String arg2,
            @WebParam(partName = "arg3", name = "arg3")
            String arg3);

    @WebResult(partName = "return")
    @WebMethod
    public boolean logAdhocXMLSeriesLevelEventInvokedEvent(
            @WebParam(partName = "arg0", name = "arg0")
            String arg0,
            @WebParam(partName = "arg1", name = "arg1")
            String arg1,
            @WebParam(partName = "arg2", name = "arg2")
            String arg2,
            @WebParam(partName = "arg3", name = "arg3")
            String arg3,
            @WebParam(partName = "arg4", name = "arg4")
            String arg4);

    // The started and finished calls each send one ViewerEventInfo; their Java signatures differ
    // only in the method name.
    @WebResult(partName = "return")
    @WebMethod
    public boolean logViewingStudyStartedEvent(
            @WebParam(partName = "arg0", name = "arg0")
            ViewerEventInfo arg0);

    @WebResult(partName = "return")
    @WebMethod
    public boolean logViewingStudyFinishedEvent(
            @WebParam(partName = "arg0", name = "arg0")
            ViewerEventInfo arg0);

}
