/*
 * Creates JAX-WS client proxies typed as TorvodorEventService for the TorvodorEventServicePort
 * endpoint. When the class loads, the static block turns a fixed WSDL location into a URL or
 * records why it could not. Constructors without a URL read that result through __getWsdlLocation,
 * which rethrows a recorded failure. The others take a caller's URL and, optionally, a service
 * QName. Every constructor passes its location and name to Service, and the two getters then
 * obtain typed port proxies from it.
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
 * Client for the TorvodorEventService port; name and targetNamespace must match the service element
 * of the WSDL it loads.
 */
@WebServiceClient(name = "torvodor-viewer-ws/TorvodorEventService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/TorvodorEvent.wsdl")
public class TorvodorViewerWs_002fTorvodorEventService
    extends Service
{

    private final static URL AMICASVIEWERWS_002FAMICASEVENTSERVICE_WSDL_LOCATION;
    /**
     * Non-null only when the fixed location failed to parse, and the location field is then null.
     */
    private final static WebServiceException AMICASVIEWERWS_002FAMICASEVENTSERVICE_EXCEPTION;
    /**
     * Used by every constructor lacking a QName argument.
     */
    private final static QName AMICASVIEWERWS_002FAMICASEVENTSERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/TorvodorEventService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://viewer.example/TorvodorEvent.wsdl");
        } catch (MalformedURLException ex) {
            // Stored rather than thrown so that class initialization succeeds. This keeps the
            // constructors that take a URL usable even with a bad fixed location.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FAMICASEVENTSERVICE_WSDL_LOCATION = url;
        // Both fields are assigned once here. Since they are final, later constructions all see
        // the same URL or the same exception.
        AMICASVIEWERWS_002FAMICASEVENTSERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fTorvodorEventService() {
        // If the fixed location failed to parse, this throws the stored WebServiceException before
        // the superclass is reached.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FAMICASEVENTSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fTorvodorEventService(WebServiceFeature... features) {
        super(__getWsdlLocation(), AMICASVIEWERWS_002FAMICASEVENTSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fTorvodorEventService(URL wsdlLocation) {
        // A caller-supplied location never touches the stored parse error.
        super(wsdlLocation, AMICASVIEWERWS_002FAMICASEVENTSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fTorvodorEventService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FAMICASEVENTSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fTorvodorEventService(URL wsdlLocation, QName serviceName) {
        // Overrides the service name too. That name must exist in the WSDL at wsdlLocation.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fTorvodorEventService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns TorvodorEventService
     */
    @WebEndpoint(name = "TorvodorEventServicePort")
    public TorvodorEventService getTorvodorEventServicePort() {
        // The port QName's local part must match a port in the loaded WSDL, or getPort throws
        // WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "TorvodorEventServicePort"), TorvodorEventService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns TorvodorEventService
     */
    @WebEndpoint(name = "TorvodorEventServicePort")
    public TorvodorEventService getTorvodorEventServicePort(WebServiceFeature... features) {
        // Same lookup, with the given features configuring the returned proxy.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "TorvodorEventServicePort"), TorvodorEventService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows one shared exception instance, so every default-location construction fails the
        // same way.
        if (AMICASVIEWERWS_002FAMICASEVENTSERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FAMICASEVENTSERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FAMICASEVENTSERVICE_WSDL_LOCATION;
    }

}
