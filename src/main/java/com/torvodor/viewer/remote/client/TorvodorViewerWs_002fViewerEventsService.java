/*
 * Builds JAX-WS client proxies for the ViewerEventsService port interface. A static initializer
 * parses the fixed WSDL address once and records either the URL or a wrapped parse failure. The
 * two constructors that take no URL get it from getWsdlLocation, which throws the recorded
 * failure. The remaining constructors use the caller's WSDL location and, optionally, the caller's
 * service QName and features. getViewerEventsServicePort returns a proxy for the
 * ViewerEventsServicePort port.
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

@WebServiceClient(name = "torvodor-viewer-ws/ViewerEventsService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/ViewerEvents.wsdl")
public class TorvodorViewerWs_002fViewerEventsService
    extends Service
{

    private final static URL VIEWER_EVENTS_SERVICE_WSDL_LOCATION;
    /**
     * Holds the wrapped parse error when the fixed address is malformed, and null otherwise.
     */
    private final static WebServiceException VIEWER_EVENTS_SERVICE_EXCEPTION;
    private final static QName VIEWER_EVENTS_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/ViewerEventsService");

    static {
        // The locals are needed because a final static field can be assigned only once, and the
        // catch path must set the exception field instead of the URL.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/ViewerEvents.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in the unchecked WebServiceException lets constructors rethrow it later
            // without declaring a checked exception.
            e = new WebServiceException(ex);
        }
        VIEWER_EVENTS_SERVICE_WSDL_LOCATION = url;
        VIEWER_EVENTS_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fViewerEventsService() {
        super(getWsdlLocation(), VIEWER_EVENTS_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fViewerEventsService(WebServiceFeature... features) {
        // Uses the default address as the no-argument constructor does, but also passes features
        // to Service.
        super(getWsdlLocation(), VIEWER_EVENTS_SERVICE_QNAME, features);
    }

    /**
     * A caller-supplied URL bypasses getWsdlLocation, so this works even if the fixed address
     * failed to parse.
     */
    public TorvodorViewerWs_002fViewerEventsService(URL wsdlLocation) {
        super(wsdlLocation, VIEWER_EVENTS_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fViewerEventsService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, VIEWER_EVENTS_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fViewerEventsService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fViewerEventsService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ViewerEventsService
     */
    @WebEndpoint(name = "ViewerEventsServicePort")
    public ViewerEventsService getViewerEventsServicePort() {
        // Returns a proxy implementing ViewerEventsService for the named port in the service's
        // namespace.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ViewerEventsServicePort"), ViewerEventsService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ViewerEventsService
     */
    @WebEndpoint(name = "ViewerEventsServicePort")
    public ViewerEventsService getViewerEventsServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ViewerEventsServicePort"), ViewerEventsService.class, features);
    }

    private static URL getWsdlLocation() {
        // Only reached from the two default-location constructors; it throws the one stored
        // exception object.
        if (VIEWER_EVENTS_SERVICE_EXCEPTION!= null) {
            throw VIEWER_EVENTS_SERVICE_EXCEPTION;
        }
        return VIEWER_EVENTS_SERVICE_WSDL_LOCATION;
    }

}
