/*
 * Declares the JAX-WS contract for the worklist operations, sent as RPC-style SOAP messages. Each
 * call's arguments travel as message parts named arg0, arg1 and so on, in declaration order, and
 * the result comes back in a part named return. List results arrive wrapped in WorklistArray or
 * WorklistLinkHistoryArray, whose getItem creates an empty list when none is set, so a reply
 * without items gives an empty list rather than null. Only two operations declare the checked
 * Exception_Exception.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Uses the same namespace as package-info, so operation elements and JAXB types match; XmlSeeAlso
 * adds the ObjectFactory types to the binding context.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "WorklistService")
@XmlSeeAlso({com.torvodor.viewer.remote.client.ObjectFactory.class})
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface WorklistService {

    // Sends three string parts, and callers must handle Exception_Exception.
    @WebResult(partName = "return")
    @WebMethod
    public WorklistLinkHistory getLatestWorklistLinkAssignmentEvent(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2
    ) throws Exception_Exception;

    @WebResult(partName = "return")
    @WebMethod
    public String getPriorityInfo();

    @WebResult(partName = "return")
    @WebMethod
    public String getActionInfo();

    // Sends one string part, returns a plain string and declares Exception_Exception.
    @WebResult(partName = "return")
    @WebMethod
    public String encryptURLForICAViewer(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0
    ) throws Exception_Exception;

    @WebResult(partName = "return")
    @WebMethod
    public SrvReqWklstLinkArray getWorklistLinks(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2
    );

    @WebResult(partName = "return")
    @WebMethod
    public String getPrivilegeInfo();

    // The result is a primitive int, so the reply cannot express a missing value as null.
    @WebResult(partName = "return")
    @WebMethod
    public int getUserId();

    // Sends four string parts; getItem on the result is empty when no events came back.
    @WebResult(partName = "return")
    @WebMethod
    public WorklistLinkHistoryArray getLatestAssignRemoveEvents(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        java.lang.String arg3
    );

    @WebResult(partName = "return")
    @WebMethod
    public WorklistArray getTheUserDisplayTeachingFolders(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2
    );

    // This is the only operation whose first part is an int, and it returns a single string rather
    // than a typed array.
    @WebResult(partName = "return")
    @WebMethod
    public String getWorkListContents(
        @WebParam(name = "arg0", partName = "arg0")
        int arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        java.lang.String arg3
    );

    @WebResult(partName = "return")
    @WebMethod
    public String getStatusInfo();

    @WebResult(partName = "return")
    @WebMethod
    public WorklistLinkHistoryArray getAllAssignRemoveEvents(
        @WebParam(name = "arg0", partName = "arg0")
        java.lang.String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        java.lang.String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        java.lang.String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        java.lang.String arg3
    );
}
