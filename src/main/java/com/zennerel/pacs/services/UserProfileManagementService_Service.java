/*
 * Client-side JAX-WS entry point for the user profile management web service. It builds a Service
 * from a WSDL location and a service QName, and hands out typed UserProfileManagementService port
 * proxies. The default WSDL URL is parsed once in the static initializer. A parse failure is
 * stored rather than thrown, so class loading still succeeds and the error surfaces only when a
 * constructor without a URL argument calls __getWsdlLocation. Callers construct the service first,
 * then call getUserProfileManagementServicePort to get the proxy used for remote calls.
 */
package com.zennerel.pacs.services;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "UserProfileManagementService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://pacs-host.example/UserProfileManagement.wsdl")
public class UserProfileManagementService_Service
    extends Service
{

    /**
     * After static initialization exactly one of this field and the exception below is non-null.
     */
    private final static URL USERPROFILEMANAGEMENTSERVICE_WSDL_LOCATION;
    /**
     * Holds the wrapped MalformedURLException; it is rethrown on each use of the default location.
     */
    private final static WebServiceException USERPROFILEMANAGEMENTSERVICE_EXCEPTION;
    private final static QName USERPROFILEMANAGEMENTSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "UserProfileManagementService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://pacs-host.example/UserProfileManagement.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping keeps the static initializer from failing with an
            // ExceptionInInitializerError, which would make the whole class unusable.
            e = new WebServiceException(ex);
        }
        USERPROFILEMANAGEMENTSERVICE_WSDL_LOCATION = url;
        USERPROFILEMANAGEMENTSERVICE_EXCEPTION = e;
    }

    public UserProfileManagementService_Service() {
        // __getWsdlLocation is evaluated as the super argument, so a stored URL error is thrown
        // before the Service is created.
        super(__getWsdlLocation(), USERPROFILEMANAGEMENTSERVICE_QNAME);
    }

    public UserProfileManagementService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), USERPROFILEMANAGEMENTSERVICE_QNAME, features);
    }

    /**
     * Supplying a URL bypasses the stored default and its exception, which is how a caller points
     * the client at another host.
     */
    public UserProfileManagementService_Service(URL wsdlLocation) {
        super(wsdlLocation, USERPROFILEMANAGEMENTSERVICE_QNAME);
    }

    public UserProfileManagementService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, USERPROFILEMANAGEMENTSERVICE_QNAME, features);
    }

    /**
     * Both WSDL location and service QName come from the caller, so the QName must name a service
     * in that WSDL.
     */
    public UserProfileManagementService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UserProfileManagementService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns UserProfileManagementService
     */
    @WebEndpoint(name = "UserProfileManagementServicePort")
    public UserProfileManagementService getUserProfileManagementServicePort() {
        // The port QName must match the port name declared in the WSDL; getPort returns a dynamic
        // proxy implementing the interface.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "UserProfileManagementServicePort"), UserProfileManagementService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UserProfileManagementService
     */
    @WebEndpoint(name = "UserProfileManagementServicePort")
    public UserProfileManagementService getUserProfileManagementServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://zennerel.com/pacs/services", "UserProfileManagementServicePort"), UserProfileManagementService.class, features);
    }

    /**
     * Throws the same stored exception instance on every call instead of retrying the parse.
     */
    private static URL __getWsdlLocation() {
        if (USERPROFILEMANAGEMENTSERVICE_EXCEPTION!= null) {
            throw USERPROFILEMANAGEMENTSERVICE_EXCEPTION;
        }
        return USERPROFILEMANAGEMENTSERVICE_WSDL_LOCATION;
    }

}
