/*
 * Client entry point for the FusionService port. A static block parses the built-in WSDL address
 * once, and the constructors hand an address and service QName to the JAX-WS Service base class.
 * Both getters then ask that base for a FusionService proxy. A bad built-in address is stored
 * rather than thrown, and surfaces only in the constructors that use it.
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

@WebServiceClient(name = "torvodor-viewer-ws/FusionService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/Fusion.wsdl")
public class TorvodorViewerWs_002fFusionService extends Service {

    /**
     * After static initialization exactly one of WSDL_LOCATION and EXCEPTION is non-null.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/FusionService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl-host.example/Fusion.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the checked parse error here keeps class loading from failing;
            // __getWsdlLocation rethrows it later.
            exception = new WebServiceException(ex);
        }
        // Assigned once after the try, because a blank final may not be assigned in both the try
        // and the catch.
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fFusionService() {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fFusionService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    /**
     * Constructors that take a caller URL never read EXCEPTION, so they work even if the built-in
     * address is unusable.
     */
    public TorvodorViewerWs_002fFusionService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fFusionService(URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fFusionService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fFusionService(URL wsdlLocation, QName serviceName,
            WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns FusionService
     */
    @WebEndpoint(name = "FusionServicePort")
    public FusionService getFusionServicePort() {
        // The port QName uses the same namespace as QNAME; the base class resolves it against the
        // WSDL given at construction.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "FusionServicePort"), FusionService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns FusionService
     */
    @WebEndpoint(name = "FusionServicePort")
    public FusionService getFusionServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "FusionServicePort"), FusionService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
