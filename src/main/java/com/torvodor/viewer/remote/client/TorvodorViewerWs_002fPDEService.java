/*
 * Gives callers a typed client for the remote PDE web service, as a JAX-WS Service tied to a
 * built-in WSDL URL and service QName that yields PDEService proxies for the PDEServicePort port.
 * The URL is parsed once at class load, and a parse failure is kept rather than thrown. The
 * no-argument and features-only constructors raise it through __getWsdlLocation. Constructors
 * given their own URL skip the stored location entirely.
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

@WebServiceClient(name = "torvodor-viewer-ws/PDEService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/PDE.wsdl")
public class TorvodorViewerWs_002fPDEService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * Non-null only when the built-in URL failed to parse, and in that case WSDL_LOCATION is null.
     */
    private final static WebServiceException EXCEPTION;
    /**
     * Default service name for each constructor that takes no QName. It should match the service
     * element in whichever WSDL is loaded.
     */
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/PDEService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/PDE.wsdl");
        } catch (MalformedURLException ex) {
            // The checked MalformedURLException is wrapped in an unchecked type so it can be kept
            // and thrown later, since a static initializer may not throw checked exceptions.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fPDEService() {
        // Going through __getWsdlLocation makes a bad built-in URL fail here with
        // WebServiceException, not as an error while the class loads.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fPDEService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fPDEService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fPDEService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fPDEService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fPDEService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns PDEService
     */
    @WebEndpoint(name = "PDEServicePort")
    public PDEService getPDEServicePort() {
        // Each call makes a new QName and asks the base Service for a proxy typed to PDEService.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "PDEServicePort"), PDEService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PDEService
     */
    @WebEndpoint(name = "PDEServicePort")
    public PDEService getPDEServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "PDEServicePort"), PDEService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
