/*
 * Creates JAX-WS proxies for the ViewerXmlIntegrationService port. The fixed WSDL address is
 * parsed once at class load into WSDL_LOCATION, with a parse error kept in WSDL_EXCEPTION, so
 * exactly one of the two is non-null. The two constructors without a URL read that pair through
 * __getWsdlLocation and fail there if parsing failed, while the others use whatever location and
 * service name the caller passes. getViewerXmlIntegrationServicePort then returns a typed proxy
 * for the port.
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

@WebServiceClient(name = "torvodor-viewer-ws/ViewerXmlIntegrationService", 
                  wsdlLocation = "http://wsdl.example/ViewerXmlIntegration.wsdl",
                  targetNamespace = "http://torvodor.com/viewer/remote/client") 
public class TorvodorViewerWs_002fViewerXmlIntegrationService extends Service {

    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    /**
     * SERVICE and the port QName share the annotation's namespace; constructors that accept a
     * serviceName may pass a different QName, but the port lookups below still use this file's
     * port QName.
     */
    private final static QName SERVICE = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/ViewerXmlIntegrationService");
    private final static QName ViewerXmlIntegrationServicePort = new QName("http://torvodor.com/viewer/remote/client", "ViewerXmlIntegrationServicePort");
    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl.example/ViewerXmlIntegration.wsdl");
        } catch (MalformedURLException e) {
            exception = new WebServiceException(e);
        }
        // Values are staged in locals and copied here because each final static must be assigned
        // exactly once on every path, which assigning inside both the try and the catch would not
        // satisfy.
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fViewerXmlIntegrationService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public TorvodorViewerWs_002fViewerXmlIntegrationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * The argument is evaluated before the base Service is built, so a failed default parse throws
     * the stored WebServiceException here and the base constructor never runs.
     */
    public TorvodorViewerWs_002fViewerXmlIntegrationService() {
        super(__getWsdlLocation(), SERVICE);
    }
    
    public TorvodorViewerWs_002fViewerXmlIntegrationService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    public TorvodorViewerWs_002fViewerXmlIntegrationService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public TorvodorViewerWs_002fViewerXmlIntegrationService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    

    /**
     *
     * @return
     *     returns ViewerXmlIntegrationService
     */
    @WebEndpoint(name = "ViewerXmlIntegrationServicePort")
    public ViewerXmlIntegrationService getViewerXmlIntegrationServicePort() {
        return super.getPort(ViewerXmlIntegrationServicePort, ViewerXmlIntegrationService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ViewerXmlIntegrationService
     */
    @WebEndpoint(name = "ViewerXmlIntegrationServicePort")
    public ViewerXmlIntegrationService getViewerXmlIntegrationServicePort(WebServiceFeature... features) {
        return super.getPort(ViewerXmlIntegrationServicePort, ViewerXmlIntegrationService.class, features);
    }

    // Rethrows the failure from building the default WSDL location, if any.
    private static URL __getWsdlLocation() {
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
