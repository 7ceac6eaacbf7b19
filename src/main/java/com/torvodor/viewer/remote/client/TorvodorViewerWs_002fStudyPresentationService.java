/*
 * Builds JAX-WS client proxies for the StudyPresentationService port interface. When the class
 * loads, a static initializer parses the fixed WSDL address and records either the URL or a
 * wrapped parse failure. Constructors without a URL take the address from getWsdlLocation, which
 * rethrows that failure. Constructors with a URL pass it, and optionally a service QName and
 * features, straight to Service. getStudyPresentationServicePort then returns a proxy bound to the
 * StudyPresentationServicePort port.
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

@WebServiceClient(name = "torvodor-viewer-ws/StudyPresentationService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/StudyPresentation.wsdl")
public class TorvodorViewerWs_002fStudyPresentationService
    extends Service
{

    private final static URL STUDY_PRESENTATION_SERVICE_WSDL_LOCATION;
    /**
     * Set only when parsing the fixed address threw; null otherwise, and read by getWsdlLocation
     * on each default construction.
     */
    private final static WebServiceException STUDY_PRESENTATION_SERVICE_EXCEPTION;
    private final static QName STUDY_PRESENTATION_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/StudyPresentationService");

    static {
        // The URL constructor only parses the string; the WSDL itself is fetched later, when the
        // Service constructor hands this location to the JAX-WS runtime.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/StudyPresentation.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in WebServiceException turns the checked exception into an unchecked one
            // that the constructors can throw without declaring it.
            e = new WebServiceException(ex);
        }
        STUDY_PRESENTATION_SERVICE_WSDL_LOCATION = url;
        STUDY_PRESENTATION_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fStudyPresentationService() {
        super(getWsdlLocation(), STUDY_PRESENTATION_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fStudyPresentationService(WebServiceFeature... features) {
        // With an empty features array this behaves like the no-argument constructor.
        super(getWsdlLocation(), STUDY_PRESENTATION_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fStudyPresentationService(URL wsdlLocation) {
        super(wsdlLocation, STUDY_PRESENTATION_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fStudyPresentationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, STUDY_PRESENTATION_SERVICE_QNAME, features);
    }

    /**
     * Both the WSDL location and the service QName come from the caller, so nothing fixed in this
     * class is used except the class itself.
     */
    public TorvodorViewerWs_002fStudyPresentationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fStudyPresentationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns StudyPresentationService
     */
    @WebEndpoint(name = "StudyPresentationServicePort")
    public StudyPresentationService getStudyPresentationServicePort() {
        // Each call builds a new QName and asks the runtime for a StudyPresentationService proxy
        // on that port.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "StudyPresentationServicePort"), StudyPresentationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns StudyPresentationService
     */
    @WebEndpoint(name = "StudyPresentationServicePort")
    public StudyPresentationService getStudyPresentationServicePort(WebServiceFeature... features) {
        // Features listed here configure only the returned proxy; supported features not listed
        // keep their defaults.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "StudyPresentationServicePort"), StudyPresentationService.class, features);
    }

    private static URL getWsdlLocation() {
        // A non-null stored exception means the fixed address never parsed, so no default-location
        // instance can be built.
        if (STUDY_PRESENTATION_SERVICE_EXCEPTION!= null) {
            throw STUDY_PRESENTATION_SERVICE_EXCEPTION;
        }
        return STUDY_PRESENTATION_SERVICE_WSDL_LOCATION;
    }

}
