/*
 * Sets up the JAX-WS client entry point for the KeyImageSetService port. Class loading parses the
 * built-in WSDL address once and stores either the URL or the wrapped failure. The constructors
 * pass an address and service QName to the Service base class. Each getter returns a proxy typed
 * as KeyImageSetService, one of them with extra features applied.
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

@WebServiceClient(name = "torvodor-viewer-ws/KeyImageSetService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/KeyImageSet.wsdl")
public class TorvodorViewerWs_002fKeyImageSetService extends Service {

    private final static URL WSDL_LOCATION;
    /**
     * Non-null only when the built-in address failed to parse; WSDL_LOCATION is null in that case.
     */
    private final static WebServiceException EXCEPTION;
    /**
     * Must agree with the annotation's name and namespace; the constructors without a serviceName
     * use it.
     */
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/KeyImageSetService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl-host.example/KeyImageSet.wsdl");
        } catch (MalformedURLException ex) {
            // Catching here means a malformed address never breaks loading of this class.
            exception = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }
     

    public TorvodorViewerWs_002fKeyImageSetService() {
        // Any stored parse failure comes out of __getWsdlLocation at this point, aborting
        // construction.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fKeyImageSetService(
            WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    /**
     * Passing an explicit URL avoids the built-in address and its stored error.
     */
    public TorvodorViewerWs_002fKeyImageSetService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fKeyImageSetService(URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fKeyImageSetService(URL wsdlLocation,
            QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fKeyImageSetService(URL wsdlLocation,
            QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns KeyImageSetService
     */
    @WebEndpoint(name = "KeyImageSetServicePort")
    public KeyImageSetService getKeyImageSetServicePort() {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "KeyImageSetServicePort"), KeyImageSetService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns KeyImageSetService
     */
    @WebEndpoint(name = "KeyImageSetServicePort")
    public KeyImageSetService getKeyImageSetServicePort(
            WebServiceFeature... features) {
        // Uses the same port QName as the no-argument getter, with features set on the new proxy.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "KeyImageSetServicePort"), KeyImageSetService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Turns the parse failure recorded at class load into an exception for the caller.
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
