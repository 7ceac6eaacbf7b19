/*
 * Builds JAX-WS client proxies for the templated user management SOAP service. Each constructor
 * passes a WSDL URL and a service QName to the Service base class; where none is given, the class
 * constants are used. getTemplatedUserManagementServicePort then asks the base class for a
 * TemplatedUserManagementService proxy bound to the fixed port name, optionally with
 * WebServiceFeature settings. The default WSDL URL is parsed once, when the class is initialized.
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

@WebServiceClient(name = "TemplatedUserManagementService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://pacs-host.example/TemplatedUserManagement.wsdl")
public class TemplatedUserManagementService_Service
    extends Service
{

    private final static URL TEMPLATEDUSERMANAGEMENTSERVICE_WSDL_LOCATION;
    private final static WebServiceException TEMPLATEDUSERMANAGEMENTSERVICE_EXCEPTION;
    private final static QName TEMPLATEDUSERMANAGEMENTSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "TemplatedUserManagementService");

    // A malformed default location is kept and only thrown when a default-location constructor is used.
    static {
        // Locals are needed because each static final field must be assigned exactly once, after
        // the try, whether or not the URL parses.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://pacs-host.example/TemplatedUserManagement.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        TEMPLATEDUSERMANAGEMENTSERVICE_WSDL_LOCATION = url;
        TEMPLATEDUSERMANAGEMENTSERVICE_EXCEPTION = e;
    }

    /**
     * The WSDL location argument is evaluated before super runs, so a stored parse failure is
     * thrown before any Service state is built.
     */
    public TemplatedUserManagementService_Service() {
        super(__getWsdlLocation(), TEMPLATEDUSERMANAGEMENTSERVICE_QNAME);
    }

    public TemplatedUserManagementService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), TEMPLATEDUSERMANAGEMENTSERVICE_QNAME, features);
    }

    /**
     * Constructors that take a URL skip __getWsdlLocation, so they work even when the default
     * location failed to parse.
     */
    public TemplatedUserManagementService_Service(URL wsdlLocation) {
        super(wsdlLocation, TEMPLATEDUSERMANAGEMENTSERVICE_QNAME);
    }

    public TemplatedUserManagementService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, TEMPLATEDUSERMANAGEMENTSERVICE_QNAME, features);
    }

    public TemplatedUserManagementService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TemplatedUserManagementService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns TemplatedUserManagementService
     */
    @WebEndpoint(name = "TemplatedUserManagementServicePort")
    public TemplatedUserManagementService getTemplatedUserManagementServicePort() {
        // The port QName must name a port in the WSDL the service was built from, since getPort
        // resolves the proxy against that port.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "TemplatedUserManagementServicePort"), TemplatedUserManagementService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns TemplatedUserManagementService
     */
    @WebEndpoint(name = "TemplatedUserManagementServicePort")
    public TemplatedUserManagementService getTemplatedUserManagementServicePort(WebServiceFeature... features) {
        // Features given here configure only this proxy; any supported feature left out keeps its
        // default value.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "TemplatedUserManagementServicePort"), TemplatedUserManagementService.class, features);
    }

    /**
     * Returns the default URL, or throws the WebServiceException stored by the static initializer,
     * so every default-location caller sees the same failure.
     */
    private static URL __getWsdlLocation() {
        if (TEMPLATEDUSERMANAGEMENTSERVICE_EXCEPTION!= null) {
            throw TEMPLATEDUSERMANAGEMENTSERVICE_EXCEPTION;
        }
        return TEMPLATEDUSERMANAGEMENTSERVICE_WSDL_LOCATION;
    }

}
