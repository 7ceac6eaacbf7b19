/*
 * Declares the remote contract for a SOAP endpoint that returns StudyDto records. fetchStudies
 * sends a list of strings and receives a list of StudyDto, while fetchStudy sends one string, a
 * list of strings and a boolean and receives a single StudyDto. Callers do not implement this
 * interface; they get a proxy from StudyFetchService_Service, and each call is marshalled through
 * the wrapper classes named in its annotations.
 */
package com.zennerel.pacs.services;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The runtime matches this interface to the described port by this name and namespace, so they
 * must agree with the service description; empty parameter namespaces make arg0 onward unqualified
 * elements.
 */
@WebService(name = "StudyFetchService", targetNamespace = "http://zennerel.com/pacs/services")
@XmlSeeAlso({
    // Listing ObjectFactory brings the types it registers into this proxy's JAXB context, beyond
    // those reachable from the method signatures.
    ObjectFactory.class
})
public interface StudyFetchService {


    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.zennerel.pacs.services.StudyDto>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "fetchStudies", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FetchStudies")
    @ResponseWrapper(localName = "fetchStudiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FetchStudiesResponse")
    public List<StudyDto> fetchStudies(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0);

    /**
     * 
     * @param arg1
     * @param arg2
     * @param arg0
     * @return
     *     returns com.zennerel.pacs.services.StudyDto
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "fetchStudy", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FetchStudy")
    @ResponseWrapper(localName = "fetchStudyResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FetchStudyResponse")
    public StudyDto fetchStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<String> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2);

}
