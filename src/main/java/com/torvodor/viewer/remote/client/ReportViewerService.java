/*
 * Declares the SOAP endpoint interface that a JAX-WS client proxy implements to fetch reports and
 * report identifiers for studies. RPC style sends each argument as a message part named arg0, arg1
 * and so on, and each result as a part named return, so these part names must match the service's
 * WSDL. XmlSeeAlso adds both ObjectFactory classes to the JAXB context, so array wrapper types
 * such as StringArray can be bound.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import net.java.dev.jaxb.array.StringArray;

@WebService(name = "ReportViewerService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@XmlSeeAlso({
    ObjectFactory.class,
    net.java.dev.jaxb.array.ObjectFactory.class
})
public interface ReportViewerService {

    @WebMethod
    @WebResult(partName = "return")
    public StringArray getListOfReportsUIDsForStudy(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Methods that declare Exception_Exception surface a server fault as that checked exception;
    // methods without it, such as the UID lookups, report faults only as unchecked web service
    // exceptions.
    @WebMethod
    @WebResult(partName = "return")
    public ObservationArray getReports(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2)
    throws Exception_Exception
    ;

    @WebMethod
    @WebResult(partName = "return")
    public SrModelDtoArray getUnconvertedReportsFromServer(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2)
    throws Exception_Exception
    ;

    @WebMethod
    @WebResult(partName = "return")
    public ObservationArray getReportsByFullPatientIdAndAccessionNumber(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2)
    throws Exception_Exception
    ;

    @WebMethod
    @WebResult(partName = "return")
    public StringArray getReportsUIDsForStudy(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Takes a single PriorBuildingRequest and returns a long rather than report data.
    @WebMethod
    @WebResult(partName = "return")
    public long getReportPriorStudyAsync(
        @WebParam(name = "arg0", partName = "arg0")
        PriorBuildingRequest arg0)
    throws Exception_Exception
    ;

    @WebMethod
    @WebResult(partName = "return")
    public ObservationArray getReportsByAccessionNumber(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0)
    throws Exception_Exception
    ;

    // There is no WebResult, so the call returns no value; since it is not marked one-way, the
    // client still waits for the reply.
    @WebMethod
    public void stopReportPriorsStudySearch(
        @WebParam(name = "arg0", partName = "arg0")
        long arg0);

}
