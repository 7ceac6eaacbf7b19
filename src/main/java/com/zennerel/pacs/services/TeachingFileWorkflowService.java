/*
 * Declares the remote contract of a three-operation SOAP endpoint. getStudyComments takes one
 * string and returns StudyComments, addUpdateStudyCommentsJob takes a QcdicomTagsSummary plus a
 * string and returns a string, and sendKeyImageInstances takes three strings and a list of strings
 * and returns nothing. sendKeyImageInstances is not marked one-way, so a caller still waits for
 * its empty response element. Proxies come from TeachingFileWorkflowService_Service, and
 * parameters travel as unqualified elements named arg0 onward.
 */
package com.zennerel.pacs.services;

import com.torvodor.viewer.remote.client.QcdicomTagsSummary;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Shares its namespace with StudyFetchService, so the wrapper element local names of both
 * interfaces live in one namespace and must stay distinct.
 */
@WebService(name = "TeachingFileWorkflowService", targetNamespace = "http://zennerel.com/pacs/services")
@XmlSeeAlso({
    // Listing both factories puts the types registered in the other package, which supplies
    // QcdicomTagsSummary, into the same JAXB context as this package's types.
    com.torvodor.viewer.remote.client.ObjectFactory.class,
    ObjectFactory.class
})
public interface TeachingFileWorkflowService {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.zennerel.pacs.services.StudyComments
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getStudyComments", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetStudyComments")
    @ResponseWrapper(localName = "getStudyCommentsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetStudyCommentsResponse")
    public StudyComments getStudyComments(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addUpdateStudyCommentsJob", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddUpdateStudyCommentsJob")
    @ResponseWrapper(localName = "addUpdateStudyCommentsJobResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddUpdateStudyCommentsJobResponse")
    public String addUpdateStudyCommentsJob(
        @WebParam(name = "arg0", targetNamespace = "")
        QcdicomTagsSummary arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @param arg3
     * @param arg2
     * @param arg1
     * @param arg0
     */
    @WebMethod
    @RequestWrapper(localName = "sendKeyImageInstances", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SendKeyImageInstances")
    @ResponseWrapper(localName = "sendKeyImageInstancesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SendKeyImageInstancesResponse")
    public void sendKeyImageInstances(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        List<String> arg3);

}
