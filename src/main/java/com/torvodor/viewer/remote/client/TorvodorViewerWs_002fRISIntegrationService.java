/*
 * Gives callers a typed client for the remote RIS integration web service, as a JAX-WS Service set
 * to a fixed WSDL URL and service QName that yields RISIntegrationService proxies for the
 * RISIntegrationServicePort port. The URL is parsed at class load, and a failure is kept in
 * EXCEPTION instead of being thrown. The no-argument and features-only constructors call
 * __getWsdlLocation, which throws that stored failure. The remaining constructors take their WSDL
 * URL from the caller and ignore both static fields.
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

@WebServiceClient(name = "torvodor-viewer-ws/RISIntegrationService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/RISIntegration.wsdl")
public class TorvodorViewerWs_002fRISIntegrationService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * Set only when the built-in URL is malformed, in which case WSDL_LOCATION is left null.
     */
    private final static WebServiceException EXCEPTION;
    /**
     * Default service name for constructors without a QName argument. It should match the service
     * element of the WSDL being loaded.
     */
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/RISIntegrationService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/RISIntegration.wsdl");
        } catch (MalformedURLException ex) {
            // Kept as an unchecked WebServiceException because a static initializer cannot throw
            // the checked MalformedURLException.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fRISIntegrationService() {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fRISIntegrationService(WebServiceFeature... features) {
        // The given features apply to the service itself, while the built-in location still goes
        // through the stored-failure check.
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fRISIntegrationService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fRISIntegrationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fRISIntegrationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fRISIntegrationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns RISIntegrationService
     */
    @WebEndpoint(name = "RISIntegrationServicePort")
    public RISIntegrationService getRISIntegrationServicePort() {
        // A fresh port QName is made on each call, and the result is a proxy typed to
        // RISIntegrationService.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "RISIntegrationServicePort"), RISIntegrationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RISIntegrationService
     */
    @WebEndpoint(name = "RISIntegrationServicePort")
    public RISIntegrationService getRISIntegrationServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "RISIntegrationServicePort"), RISIntegrationService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
