/*
 * Declares the JAX-WS endpoint contract for one SOAP operation, retrieveV3, which takes a
 * RetrieveWSRequestV3 and returns a RetrieveWSResponseV3. The request and response are wrapped in
 * the RetrieveV3 and RetrieveV3Response elements of the services namespace.
 */
package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 *  Class provides methods to generically retrieve DICOM information.
 */
@WebService(targetNamespace = "http://www.vendor.example/services", name = "DICOMWebServiceV3")
@XmlSeeAlso({
    // Listing ObjectFactory brings its element declarations and the classes it creates into the
    // JAXB context.
    ObjectFactory.class
})
public interface DICOMWebServiceV3 {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.zennerel.ea.dicom.services.V3.unsecured.RetrieveWSResponseV3
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "retrieveV3", targetNamespace = "http://www.vendor.example/services", className = "com.zennerel.ea.dicom.services.V3.unsecured.RetrieveV3")
    @ResponseWrapper(localName = "retrieveV3Response", targetNamespace = "http://www.vendor.example/services", className = "com.zennerel.ea.dicom.services.V3.unsecured.RetrieveV3Response")
    public RetrieveWSResponseV3 retrieveV3(
        @WebParam(name = "arg0", targetNamespace = "")
        RetrieveWSRequestV3 arg0);

}
