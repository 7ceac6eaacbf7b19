/*
 * Provides the JAX-WS client entry point for the IntegrationService port. The static block parses
 * the built-in WSDL address once and keeps either the URL or the wrapped error. Constructors
 * without a URL read that result through __getWsdlLocation, and the others use what the caller
 * passes. The getters then obtain an IntegrationService proxy from the Service base class.
 */
package com.torvodor.viewer.remote.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "torvodor-viewer-ws/IntegrationService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/Integration.wsdl")
public class TorvodorViewerWs_002fIntegrationService extends Service {

    /**
     * The parsed built-in address, or null when the static block stored a failure in EXCEPTION.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/IntegrationService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            // A malformed address throws here; the catch keeps the error so the class still loads.
            url = new URL("http://wsdl-host.example/Integration.wsdl");
        } catch (MalformedURLException ex) {
            exception = new WebServiceException(ex);
        }
        // The final fields are filled from locals, since a blank final cannot be assigned in both
        // branches.
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }
    

    public TorvodorViewerWs_002fIntegrationService() {
        // If the built-in address failed to parse, the stored exception is thrown before the base
        // constructor is reached.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fIntegrationService(
            WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fIntegrationService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fIntegrationService(URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    /**
     * The caller's serviceName is used in place of QNAME, and the built-in address is not
     * consulted.
     */
    public TorvodorViewerWs_002fIntegrationService(URL wsdlLocation,
            QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fIntegrationService(URL wsdlLocation,
            QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns IntegrationService
     */
    @WebEndpoint(name = "IntegrationServicePort")
    public IntegrationService getIntegrationServicePort() {
        // The port is looked up by a QName in the service namespace and returned as an
        // IntegrationService proxy.
        return super
                .getPort(new QName("http://torvodor.com/viewer/remote/client",
                        "IntegrationServicePort"), IntegrationService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns IntegrationService
     */
    @WebEndpoint(name = "IntegrationServicePort")
    public IntegrationService getIntegrationServicePort(
            WebServiceFeature... features) {
        return super
                .getPort(new QName("http://torvodor.com/viewer/remote/client",
                        "IntegrationServicePort"), IntegrationService.class,
                        features);
    }

    private static URL __getWsdlLocation() {
        // The same instance is thrown each time, carrying the stack trace from class
        // initialization.
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
