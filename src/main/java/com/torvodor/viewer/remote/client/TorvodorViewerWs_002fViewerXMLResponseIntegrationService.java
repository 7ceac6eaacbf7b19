/*
 * Builds JAX-WS client proxies for the ViewerXMLResponseIntegrationService port of one web
 * service. A static block turns a fixed WSDL address into a URL once, when the class loads, and
 * keeps any parse failure instead of throwing it. The no-URL constructors fetch that URL through
 * __getWsdlLocation, which rethrows the kept failure, while constructors that take a URL bypass
 * the default and its failure entirely. Callers construct the service first and then ask it for
 * the port proxy, optionally with WebServiceFeature settings.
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

/**
 * The annotation's name and targetNamespace repeat the SERVICE QName below, and its wsdlLocation
 * repeats the address parsed in the static block, so a change to one must be made to the others as
 * well.
 */
@WebServiceClient(name = "torvodor-viewer-ws/ViewerXMLResponseIntegrationService", 
                  wsdlLocation = "http://wsdl.example/ViewerXMLResponseIntegration.wsdl",
                  targetNamespace = "http://torvodor.com/viewer/remote/client") 
public class TorvodorViewerWs_002fViewerXMLResponseIntegrationService extends Service {

    /**
     * Set once in the static block and null only when the address failed to parse, in which case
     * WSDL_EXCEPTION holds the cause.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    private final static QName SERVICE = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/ViewerXMLResponseIntegrationService");
    private final static QName ViewerXMLResponseIntegrationServicePort = new QName("http://torvodor.com/viewer/remote/client", "ViewerXMLResponseIntegrationServicePort");
    static {
        URL url = null;
        WebServiceException exception = null;
        // Parsing inside try keeps a malformed address from failing class initialisation; the
        // error is wrapped and surfaces only when a default-location constructor runs.
        try {
            url = new URL("http://wsdl.example/ViewerXMLResponseIntegration.wsdl");
        } catch (MalformedURLException e) {
            exception = new WebServiceException(e);
        }
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService() {
        super(__getWsdlLocation(), SERVICE);
    }
    
    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public TorvodorViewerWs_002fViewerXMLResponseIntegrationService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    

    /**
     *
     * @return
     *     returns ViewerXMLResponseIntegrationService
     */
    @WebEndpoint(name = "ViewerXMLResponseIntegrationServicePort")
    public ViewerXMLResponseIntegrationService getViewerXMLResponseIntegrationServicePort() {
        return super.getPort(ViewerXMLResponseIntegrationServicePort, ViewerXMLResponseIntegrationService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ViewerXMLResponseIntegrationService
     */
    @WebEndpoint(name = "ViewerXMLResponseIntegrationServicePort")
    public ViewerXMLResponseIntegrationService getViewerXMLResponseIntegrationServicePort(WebServiceFeature... features) {
        return super.getPort(ViewerXMLResponseIntegrationServicePort, ViewerXMLResponseIntegrationService.class, features);
    }

    // Rethrows the failure from building the default WSDL location, if any.
    private static URL __getWsdlLocation() {
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
