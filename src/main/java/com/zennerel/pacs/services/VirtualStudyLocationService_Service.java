/*
 * Client-side JAX-WS factory for the virtual study location service, producing
 * VirtualStudyLocationService proxies whose getLocationFor call returns location details. The
 * default WSDL URL is parsed in the static initializer. A parse error is stored and thrown only
 * later, from __getWsdlLocation, when a constructor without a URL argument needs the default.
 * Callers construct the service, then call getVirtualStudyLocationServicePort and invoke the
 * proxy.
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

@WebServiceClient(name = "VirtualStudyLocationService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://pacs-host.example/VirtualStudyLocation.wsdl")
public class VirtualStudyLocationService_Service
    extends Service
{

    /**
     * Holds the parsed default URL, or null if parsing failed.
     */
    private final static URL VIRTUALSTUDYLOCATIONSERVICE_WSDL_LOCATION;
    /**
     * Non-null only when the default URL was malformed.
     */
    private final static WebServiceException VIRTUALSTUDYLOCATIONSERVICE_EXCEPTION;
    private final static QName VIRTUALSTUDYLOCATIONSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "VirtualStudyLocationService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://pacs-host.example/VirtualStudyLocation.wsdl");
        } catch (MalformedURLException ex) {
            // Keeps class initialization from failing; the error is deferred to construction time.
            e = new WebServiceException(ex);
        }
        VIRTUALSTUDYLOCATIONSERVICE_WSDL_LOCATION = url;
        VIRTUALSTUDYLOCATIONSERVICE_EXCEPTION = e;
    }

    public VirtualStudyLocationService_Service() {
        // A stored URL error is thrown here, before the Service is built.
        super(__getWsdlLocation(), VIRTUALSTUDYLOCATIONSERVICE_QNAME);
    }

    public VirtualStudyLocationService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), VIRTUALSTUDYLOCATIONSERVICE_QNAME, features);
    }

    /**
     * An explicit URL avoids the default and its stored exception.
     */
    public VirtualStudyLocationService_Service(URL wsdlLocation) {
        super(wsdlLocation, VIRTUALSTUDYLOCATIONSERVICE_QNAME);
    }

    public VirtualStudyLocationService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, VIRTUALSTUDYLOCATIONSERVICE_QNAME, features);
    }

    /**
     * The supplied QName must name a service in the supplied WSDL.
     */
    public VirtualStudyLocationService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public VirtualStudyLocationService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns VirtualStudyLocationService
     */
    @WebEndpoint(name = "VirtualStudyLocationServicePort")
    public VirtualStudyLocationService getVirtualStudyLocationServicePort() {
        // The port QName must match the WSDL's port; getPort then returns a proxy typed as the
        // interface.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "VirtualStudyLocationServicePort"), VirtualStudyLocationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns VirtualStudyLocationService
     */
    @WebEndpoint(name = "VirtualStudyLocationServicePort")
    public VirtualStudyLocationService getVirtualStudyLocationServicePort(WebServiceFeature... features) {
        // The features configure only this proxy; unspecified supported features use their
        // defaults.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "VirtualStudyLocationServicePort"), VirtualStudyLocationService.class, features);
    }

    /**
     * Rethrows the same stored exception on every call, otherwise returns the default URL.
     */
    private static URL __getWsdlLocation() {
        if (VIRTUALSTUDYLOCATIONSERVICE_EXCEPTION!= null) {
            throw VIRTUALSTUDYLOCATIONSERVICE_EXCEPTION;
        }
        return VIRTUALSTUDYLOCATIONSERVICE_WSDL_LOCATION;
    }

}
