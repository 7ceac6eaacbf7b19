/*
 * Client-side JAX-WS factory for the viewer XML request integration service. It binds a Service to
 * a WSDL location and this service's QName, and produces ViewerXMLRequestIntegrationService
 * proxies for listing XML applications, fetching viewer XML, events and translation templates. The
 * default WSDL URL is parsed once at class load. Any MalformedURLException is kept in a static
 * field and thrown only when a no-URL constructor asks __getWsdlLocation for the default.
 * Constructors taking an explicit URL, and optionally a QName, never consult that default. The
 * usual order is to construct the service, then call getViewerXMLRequestIntegrationServicePort.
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

/**
 * This service support managing XML integration applications, and handling XML
 * and translation template files for such applications.
 * 
 */
@WebServiceClient(name = "ViewerXMLRequestIntegrationService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://pacs-host.example/ViewerXMLRequestIntegration.wsdl")
public class ViewerXMLRequestIntegrationService_Service
    extends Service
{

    /**
     * Set to the parsed default URL, or null when parsing failed.
     */
    private final static URL VIEWERXMLREQUESTINTEGRATIONSERVICE_WSDL_LOCATION;
    /**
     * Non-null only when the default URL could not be parsed; paired with the location field
     * above.
     */
    private final static WebServiceException VIEWERXMLREQUESTINTEGRATIONSERVICE_EXCEPTION;
    private final static QName VIEWERXMLREQUESTINTEGRATIONSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "ViewerXMLRequestIntegrationService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://pacs-host.example/ViewerXMLRequestIntegration.wsdl");
        } catch (MalformedURLException ex) {
            // Stored instead of thrown so that loading this class never fails on a bad URL.
            e = new WebServiceException(ex);
        }
        VIEWERXMLREQUESTINTEGRATIONSERVICE_WSDL_LOCATION = url;
        VIEWERXMLREQUESTINTEGRATIONSERVICE_EXCEPTION = e;
    }

    public ViewerXMLRequestIntegrationService_Service() {
        // __getWsdlLocation runs before the superclass constructor, so a bad default URL aborts
        // construction with the stored exception.
        super(__getWsdlLocation(), VIEWERXMLREQUESTINTEGRATIONSERVICE_QNAME);
    }

    public ViewerXMLRequestIntegrationService_Service(WebServiceFeature... features) {
        // Same as the default constructor but passes features such as addressing or MTOM through
        // to the Service.
        super(__getWsdlLocation(), VIEWERXMLREQUESTINTEGRATIONSERVICE_QNAME, features);
    }

    /**
     * An explicit URL skips the stored default and its exception entirely.
     */
    public ViewerXMLRequestIntegrationService_Service(URL wsdlLocation) {
        super(wsdlLocation, VIEWERXMLREQUESTINTEGRATIONSERVICE_QNAME);
    }

    public ViewerXMLRequestIntegrationService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, VIEWERXMLREQUESTINTEGRATIONSERVICE_QNAME, features);
    }

    /**
     * The caller's QName replaces the built-in one and must match a service element in the given
     * WSDL.
     */
    public ViewerXMLRequestIntegrationService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ViewerXMLRequestIntegrationService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ViewerXMLRequestIntegrationService
     */
    @WebEndpoint(name = "ViewerXMLRequestIntegrationServicePort")
    public ViewerXMLRequestIntegrationService getViewerXMLRequestIntegrationServicePort() {
        // The port QName has to match the port name in the WSDL; a mismatch makes getPort throw a
        // WebServiceException.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "ViewerXMLRequestIntegrationServicePort"), ViewerXMLRequestIntegrationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ViewerXMLRequestIntegrationService
     */
    @WebEndpoint(name = "ViewerXMLRequestIntegrationServicePort")
    public ViewerXMLRequestIntegrationService getViewerXMLRequestIntegrationServicePort(WebServiceFeature... features) {
        // Features given here apply to this proxy only; unspecified supported features keep their
        // defaults.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "ViewerXMLRequestIntegrationServicePort"), ViewerXMLRequestIntegrationService.class, features);
    }

    /**
     * Either throws the stored exception or returns the default URL; the same exception object is
     * rethrown each time.
     */
    private static URL __getWsdlLocation() {
        if (VIEWERXMLREQUESTINTEGRATIONSERVICE_EXCEPTION!= null) {
            throw VIEWERXMLREQUESTINTEGRATIONSERVICE_EXCEPTION;
        }
        return VIEWERXMLREQUESTINTEGRATIONSERVICE_WSDL_LOCATION;
    }

}
