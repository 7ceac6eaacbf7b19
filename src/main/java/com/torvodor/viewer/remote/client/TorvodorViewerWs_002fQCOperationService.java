/*
 * Gives callers a typed client for the remote QC operation web service, in the form of a JAX-WS
 * Service bound to a fixed WSDL URL and service QName that produces QCOperationService proxies for
 * the QCOperationServicePort port. The WSDL URL is parsed once at class load, and any failure is
 * stored in EXCEPTION instead of being thrown. Only the no-argument and features-only constructors
 * read the default through __getWsdlLocation and so can raise it. The other constructors take a
 * caller-supplied URL.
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

@WebServiceClient(name = "torvodor-viewer-ws/QCOperationService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/QCOperation.wsdl")
public class TorvodorViewerWs_002fQCOperationService
    extends Service
{

    /**
     * Null when parsing failed, in which case EXCEPTION carries the reason.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    /**
     * Service name used by the four constructors without a QName parameter.
     */
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/QCOperationService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/QCOperation.wsdl");
        } catch (MalformedURLException ex) {
            // A static initializer cannot throw a checked exception, so the parse error is wrapped
            // in the unchecked WebServiceException and kept for later.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fQCOperationService() {
        // A malformed built-in URL surfaces here as WebServiceException rather than as a class
        // initialization error.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fQCOperationService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fQCOperationService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fQCOperationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fQCOperationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fQCOperationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns QCOperationService
     */
    @WebEndpoint(name = "QCOperationServicePort")
    public QCOperationService getQCOperationServicePort() {
        // Creates a new port QName per call and returns a proxy typed to QCOperationService for
        // that port.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "QCOperationServicePort"), QCOperationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns QCOperationService
     */
    @WebEndpoint(name = "QCOperationServicePort")
    public QCOperationService getQCOperationServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "QCOperationServicePort"), QCOperationService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the one stored instance each time a default-location constructor runs after the
        // parse failed.
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
