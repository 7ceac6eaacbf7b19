/*
 * Remote contract for resolving a study's location: a single web operation, getLocationFor, takes
 * one string argument and returns a LocationSpecificsDto. Proxies implementing it are obtained
 * from VirtualStudyLocationService_Service.
 */
package com.zennerel.pacs.services;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The namespace matches the one used by the client's service and port QNames and the wrapper
 * elements.
 */
@WebService(name = "VirtualStudyLocationService", targetNamespace = "http://zennerel.com/pacs/services")
@XmlSeeAlso({
    // Registering ObjectFactory lets JAXB find the wrapper and DTO classes when marshalling.
    ObjectFactory.class
})
public interface VirtualStudyLocationService {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.zennerel.pacs.services.LocationSpecificsDto
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLocationFor", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetLocationFor")
    @ResponseWrapper(localName = "getLocationForResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetLocationForResponse")
    public LocationSpecificsDto getLocationFor(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

}
