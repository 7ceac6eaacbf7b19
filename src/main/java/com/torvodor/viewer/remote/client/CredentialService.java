/*
 * Declares the JAX-WS client contract for facility and licensure lookups. A proxy built from it
 * turns each method into a SOAP request wrapped in the class its RequestWrapper names and unwraps
 * the return element of the reply. Seven of the eight operations take no arguments, so their
 * request bodies are empty elements and nothing in the body identifies a user. None declares a
 * checked fault, so a service failure reaches the caller as an unchecked WebServiceException.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The target namespace qualifies each wrapper element, and XmlSeeAlso registers ObjectFactory so
 * JAXB knows the wrapper types when the proxy is built.
 */
@WebService(name = "CredentialService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface CredentialService {


    // Each WebResult sets an empty namespace, so the return element inside the response wrapper is
    // unqualified. Any change here must still match the service's schema or the reply will not
    // unmarshal.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllMappedFacilities", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllMappedFacilities")
    @ResponseWrapper(localName = "getAllMappedFacilitiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllMappedFacilitiesResponse")
    public List<Facility> getAllMappedFacilities();

    // Like the other ForUser and User lookups, this passes no user argument, so which user is
    // meant is decided outside the message body.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLicensureRegionsForUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLicensureRegionsForUser")
    @ResponseWrapper(localName = "getLicensureRegionsForUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLicensureRegionsForUserResponse")
    public List<String> getLicensureRegionsForUser();

    // getUserFacilitiesSymbol and getUserLicensureSymbol each return a single String, while the
    // plural lookups return List values.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserFacilitiesSymbol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserFacilitiesSymbol")
    @ResponseWrapper(localName = "getUserFacilitiesSymbolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserFacilitiesSymbolResponse")
    public String getUserFacilitiesSymbol();

    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserLicensureSymbol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserLicensureSymbol")
    @ResponseWrapper(localName = "getUserLicensureSymbolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserLicensureSymbolResponse")
    public String getUserLicensureSymbol();

    // Returns facility names as plain strings, whereas getAllMappedFacilities and
    // getFacilitiesForUser return Facility values.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllDisplayableFacilityNames", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllDisplayableFacilityNames")
    @ResponseWrapper(localName = "getAllDisplayableFacilityNamesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllDisplayableFacilityNamesResponse")
    public List<String> getAllDisplayableFacilityNames();

    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllLicensureRegions", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllLicensureRegions")
    @ResponseWrapper(localName = "getAllLicensureRegionsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllLicensureRegionsResponse")
    public List<String> getAllLicensureRegions();

    // The only operation with a parameter. facilityId is a primitive int, so it can never be null,
    // and it is sent as child element facilityId, unqualified because its namespace is empty.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRegionForFacility", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetRegionForFacility")
    @ResponseWrapper(localName = "getRegionForFacilityResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetRegionForFacilityResponse")
    public String getRegionForFacility(
        @WebParam(name = "facilityId", targetNamespace = "")
        int facilityId);

    // Returns Facility values like getAllMappedFacilities but through its own wrapper pair, so the
    // two replies unmarshal into distinct response classes.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFacilitiesForUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetFacilitiesForUser")
    @ResponseWrapper(localName = "getFacilitiesForUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetFacilitiesForUserResponse")
    public List<Facility> getFacilitiesForUser();

}
