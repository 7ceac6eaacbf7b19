/*
 * Builds JAX-WS client proxies for the StudyCommentService port interface. The WSDL address is
 * parsed once in a static initializer, and either the URL or a wrapped parse error is kept. The
 * two constructors that take no URL use that address via getWsdlLocation; the rest use the
 * caller's WSDL location and, in two cases, the caller's service QName. getStudyCommentServicePort
 * then yields a proxy for the StudyCommentServicePort port, with or without extra
 * WebServiceFeatures.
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

@WebServiceClient(name = "torvodor-viewer-ws/StudyCommentService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/StudyComment.wsdl")
public class TorvodorViewerWs_002fStudyCommentService
    extends Service
{

    private final static URL STUDY_COMMENT_SERVICE_WSDL_LOCATION;
    /**
     * Non-null only when the fixed address failed to parse; in that case the location field stays
     * null.
     */
    private final static WebServiceException STUDY_COMMENT_SERVICE_EXCEPTION;
    private final static QName STUDY_COMMENT_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/StudyCommentService");

    static {
        // Both locals start as null so that the final fields can be assigned once each, after the
        // try/catch, on either path.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/StudyComment.wsdl");
        } catch (MalformedURLException ex) {
            // The MalformedURLException is wrapped and stored instead of propagating, which would
            // otherwise make class initialization fail.
            e = new WebServiceException(ex);
        }
        STUDY_COMMENT_SERVICE_WSDL_LOCATION = url;
        STUDY_COMMENT_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fStudyCommentService() {
        // Calls the static helper inside super(...), which throws the stored exception before any
        // Service setup if the address was malformed.
        super(getWsdlLocation(), STUDY_COMMENT_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fStudyCommentService(WebServiceFeature... features) {
        super(getWsdlLocation(), STUDY_COMMENT_SERVICE_QNAME, features);
    }

    /**
     * Supplying a URL skips getWsdlLocation entirely, so this path works even when the fixed
     * address could not be parsed.
     */
    public TorvodorViewerWs_002fStudyCommentService(URL wsdlLocation) {
        super(wsdlLocation, STUDY_COMMENT_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fStudyCommentService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, STUDY_COMMENT_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fStudyCommentService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fStudyCommentService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns StudyCommentService
     */
    @WebEndpoint(name = "StudyCommentServicePort")
    public StudyCommentService getStudyCommentServicePort() {
        // Returns a proxy implementing StudyCommentService for the named port; the port QName
        // shares the namespace of the service QName.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "StudyCommentServicePort"), StudyCommentService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns StudyCommentService
     */
    @WebEndpoint(name = "StudyCommentServicePort")
    public StudyCommentService getStudyCommentServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "StudyCommentServicePort"), StudyCommentService.class, features);
    }

    private static URL getWsdlLocation() {
        // Throws the one stored instance, so repeated calls surface the same exception object.
        if (STUDY_COMMENT_SERVICE_EXCEPTION!= null) {
            throw STUDY_COMMENT_SERVICE_EXCEPTION;
        }
        return STUDY_COMMENT_SERVICE_WSDL_LOCATION;
    }

}
