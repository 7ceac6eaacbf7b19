/*
 * Builds JAX-WS client proxies for the TeachingTaggingService port interface. A static initializer
 * turns the fixed WSDL address into a URL once, keeping the failure instead if parsing throws.
 * getWsdlLocation feeds that URL to the two constructors that take none and throws the stored
 * failure if there is one. The other constructors use a WSDL location from the caller and,
 * optionally, the caller's service QName. getTeachingTaggingServicePort returns a proxy for the
 * TeachingTaggingServicePort port.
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

@WebServiceClient(name = "torvodor-viewer-ws/TeachingTaggingService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/TeachingTagging.wsdl")
public class TorvodorViewerWs_002fTeachingTaggingService
    extends Service
{

    private final static URL TEACHING_TAGGING_SERVICE_WSDL_LOCATION;
    /**
     * Null when the fixed address parsed; otherwise the wrapped MalformedURLException, while the
     * location field stays null.
     */
    private final static WebServiceException TEACHING_TAGGING_SERVICE_EXCEPTION;
    /**
     * Used by the constructors that take no service name; it must agree with the service name in
     * the WSDL being loaded.
     */
    private final static QName TEACHING_TAGGING_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/TeachingTaggingService");

    static {
        // Temporaries let the two final fields each receive exactly one assignment once the
        // try/catch finishes.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/TeachingTagging.wsdl");
        } catch (MalformedURLException ex) {
            // Recording the error here defers it from class loading to the first constructor that
            // needs the default address.
            e = new WebServiceException(ex);
        }
        TEACHING_TAGGING_SERVICE_WSDL_LOCATION = url;
        TEACHING_TAGGING_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fTeachingTaggingService() {
        // The static helper is evaluated as a super(...) argument, so a stored parse error is
        // thrown before Service is constructed.
        super(getWsdlLocation(), TEACHING_TAGGING_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fTeachingTaggingService(WebServiceFeature... features) {
        super(getWsdlLocation(), TEACHING_TAGGING_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fTeachingTaggingService(URL wsdlLocation) {
        super(wsdlLocation, TEACHING_TAGGING_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fTeachingTaggingService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, TEACHING_TAGGING_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fTeachingTaggingService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Service name, WSDL location and features all come from the caller; only the port accessors
     * below stay fixed to this class.
     */
    public TorvodorViewerWs_002fTeachingTaggingService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns TeachingTaggingService
     */
    @WebEndpoint(name = "TeachingTaggingServicePort")
    public TeachingTaggingService getTeachingTaggingServicePort() {
        // Returns a TeachingTaggingService proxy for this port QName, in the same namespace as the
        // service QName.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "TeachingTaggingServicePort"), TeachingTaggingService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns TeachingTaggingService
     */
    @WebEndpoint(name = "TeachingTaggingServicePort")
    public TeachingTaggingService getTeachingTaggingServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "TeachingTaggingServicePort"), TeachingTaggingService.class, features);
    }

    private static URL getWsdlLocation() {
        // Throws the same stored instance on each call rather than creating a new exception.
        if (TEACHING_TAGGING_SERVICE_EXCEPTION!= null) {
            throw TEACHING_TAGGING_SERVICE_EXCEPTION;
        }
        return TEACHING_TAGGING_SERVICE_WSDL_LOCATION;
    }

}
