/*
 * Offers the JAX-WS client entry point for the ImageSetService port. The static block turns the
 * built-in WSDL address into a URL, or into a stored WebServiceException if it is malformed. The
 * constructors forward an address and service QName to the Service base class. The two getters
 * return an ImageSetService proxy, with or without extra features.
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

@WebServiceClient(name = "torvodor-viewer-ws/ImageSetService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/ImageSet.wsdl")
public class TorvodorViewerWs_002fImageSetService extends Service {

    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    /**
     * The default service name, applied by the constructors that do not take one.
     */
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/ImageSetService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl-host.example/ImageSet.wsdl");
        } catch (MalformedURLException ex) {
            // The checked MalformedURLException is wrapped in the unchecked WebServiceException so
            // that it can be thrown later from a constructor.
            exception = new WebServiceException(ex);
        }
        // Exactly one of these two fields ends up non-null; __getWsdlLocation relies on that.
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fImageSetService() {
        // Depends on the built-in address and fails if it could not be parsed.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fImageSetService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fImageSetService(URL wsdlLocation) {
        // Works regardless of EXCEPTION, because the address comes from the caller.
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fImageSetService(URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fImageSetService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fImageSetService(URL wsdlLocation, QName serviceName,
            WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns ImageSetService
     */
    @WebEndpoint(name = "ImageSetServicePort")
    public ImageSetService getImageSetServicePort() {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "ImageSetServicePort"), ImageSetService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns ImageSetService
     */
    @WebEndpoint(name = "ImageSetServicePort")
    public ImageSetService getImageSetServicePort(WebServiceFeature... features) {
        // The features apply only to this proxy; the service instance itself is unchanged.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "ImageSetServicePort"), ImageSetService.class, features);
    }

    /**
     * Gives the no-URL constructors a single place to turn a stored parse failure into a thrown
     * exception.
     */
    private static URL __getWsdlLocation() {
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
