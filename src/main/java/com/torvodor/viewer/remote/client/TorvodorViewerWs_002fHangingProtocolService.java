/*
 * Supplies the JAX-WS client entry point for the HangingProtocolService port. Parsing of the
 * built-in WSDL address happens once in a static block. The no-URL constructors depend on that
 * result, while the other constructors take an address from the caller. Each getter asks the
 * Service base class for a proxy typed as HangingProtocolService.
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

@WebServiceClient(name = "torvodor-viewer-ws/HangingProtocolService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/HangingProtocol.wsdl")
public class TorvodorViewerWs_002fHangingProtocolService extends Service {

    /**
     * Together with EXCEPTION this records how parsing went: a URL on success, or null when
     * parsing failed.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/HangingProtocolService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl-host.example/HangingProtocol.wsdl");
        } catch (MalformedURLException ex) {
            // The URL constructor throws a checked exception that a static initializer cannot let
            // escape without breaking class loading, so it is kept for later.
            exception = new WebServiceException(ex);
        }
        // Locals gather the result first, because each blank final field must be assigned exactly
        // once.
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }

    
    public TorvodorViewerWs_002fHangingProtocolService() {
        // Throws the stored WebServiceException via __getWsdlLocation when the built-in address
        // did not parse.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fHangingProtocolService(
            WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fHangingProtocolService(
            URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fHangingProtocolService(
            URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fHangingProtocolService(URL wsdlLocation,
            QName serviceName) {
        // Both arguments come from the caller, so neither QNAME nor the built-in address is used.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fHangingProtocolService(URL wsdlLocation,
            QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns HangingProtocolService
     */
    @WebEndpoint(name = "HangingProtocolServicePort")
    public HangingProtocolService getHangingProtocolServicePort() {
        return super
                .getPort(new QName("http://torvodor.com/viewer/remote/client",
                        "HangingProtocolServicePort"),
                        HangingProtocolService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns HangingProtocolService
     */
    @WebEndpoint(name = "HangingProtocolServicePort")
    public HangingProtocolService getHangingProtocolServicePort(
            WebServiceFeature... features) {
        // Does the same lookup as the no-argument getter, with the given features set on the
        // returned proxy.
        return super
                .getPort(new QName("http://torvodor.com/viewer/remote/client",
                        "HangingProtocolServicePort"),
                        HangingProtocolService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Every call throws the same exception object, so its stack trace points at the static
        // initializer and not at the caller.
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
