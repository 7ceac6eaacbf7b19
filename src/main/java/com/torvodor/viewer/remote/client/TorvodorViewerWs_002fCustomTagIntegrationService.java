/*
 * Creates JAX-WS client proxies typed as CustomTagIntegrationService for the
 * CustomTagIntegrationServicePort endpoint. When the class loads, its static block turns a fixed
 * WSDL location into a URL, or records the failure. Constructors without a URL argument take that
 * URL through __getWsdlLocation, which rethrows any recorded failure. Constructors with a URL
 * argument use the caller's location instead. Every constructor passes a location and a service
 * QName to Service, and the port getters then obtain proxies from it.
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

@WebServiceClient(name = "torvodor-viewer-ws/CustomTagIntegrationService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/CustomTagIntegration.wsdl")
public class TorvodorViewerWs_002fCustomTagIntegrationService
    extends Service
{

    private final static URL AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_WSDL_LOCATION;
    /**
     * Non-null only when building the fixed URL threw MalformedURLException. In that case the
     * location field is null.
     */
    private final static WebServiceException AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_EXCEPTION;
    /**
     * Default service name shared by the four constructors that do not accept a QName.
     */
    private final static QName AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/CustomTagIntegrationService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // Parsing happens once per class load, so every default-location instance shares the
            // same URL object.
            url = new URL("http://viewer.example/CustomTagIntegration.wsdl");
        } catch (MalformedURLException ex) {
            // Stored rather than thrown, so loading the class never fails on a bad fixed location.
            // Only the no-URL constructors later rethrow it.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_WSDL_LOCATION = url;
        AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService() {
        // Fails with the stored WebServiceException if the fixed location was unparseable.
        // Otherwise the superclass reads the WSDL from the built-in URL.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService(WebServiceFeature... features) {
        // Same as the no-argument constructor, and the features are passed to the superclass along
        // with the built-in location.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService(URL wsdlLocation) {
        // Uses the caller's location, which bypasses the stored parse error, while keeping the
        // built-in service name.
        super(wsdlLocation, AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService(URL wsdlLocation, QName serviceName) {
        // Lets the caller override both the document and the service name. The name must exist in
        // that document.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fCustomTagIntegrationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns CustomTagIntegrationService
     */
    @WebEndpoint(name = "CustomTagIntegrationServicePort")
    public CustomTagIntegrationService getCustomTagIntegrationServicePort() {
        // The port name here must match a port in the loaded WSDL. If it does not, getPort throws
        // WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "CustomTagIntegrationServicePort"), CustomTagIntegrationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CustomTagIntegrationService
     */
    @WebEndpoint(name = "CustomTagIntegrationServicePort")
    public CustomTagIntegrationService getCustomTagIntegrationServicePort(WebServiceFeature... features) {
        // As above, with the given features applied to the proxy.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "CustomTagIntegrationServicePort"), CustomTagIntegrationService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same exception instance on every call, so repeated constructions fail
        // identically.
        if (AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FCUSTOMTAGINTEGRATIONSERVICE_WSDL_LOCATION;
    }

}
