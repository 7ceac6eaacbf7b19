/*
 * Creates the JAX-WS client entry point for the IMUserDetailService port. A static block resolves
 * the built-in WSDL address once. Constructors pass either that address or one from the caller to
 * the Service base class, together with a service QName. The port getters then return proxies
 * typed as IMUserDetailService.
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

@WebServiceClient(name = "torvodor-viewer-ws/IMUserDetailService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://wsdl-host.example/IMUserDetail.wsdl")
public class TorvodorViewerWs_002fIMUserDetailService extends Service {

    /**
     * Set from the static block; it is null exactly when EXCEPTION holds the parse failure.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException EXCEPTION;
    /**
     * Matches the name and targetNamespace in the class annotation, and is used by every
     * constructor that is not given a serviceName.
     */
    private final static QName QNAME = new QName(
            "http://torvodor.com/viewer/remote/client",
            "torvodor-viewer-ws/IMUserDetailService");

    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl-host.example/IMUserDetail.wsdl");
        } catch (MalformedURLException ex) {
            // Parse errors are stored instead of thrown, so loading this class never fails because
            // of the built-in address.
            exception = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fIMUserDetailService() {
        // The built-in address is fetched before the base constructor runs, so a stored parse
        // error stops construction here.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fIMUserDetailService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    /**
     * A caller URL skips __getWsdlLocation entirely.
     */
    public TorvodorViewerWs_002fIMUserDetailService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fIMUserDetailService(URL wsdlLocation,
            WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fIMUserDetailService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fIMUserDetailService(URL wsdlLocation,
            QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return returns IMUserDetailService
     */
    @WebEndpoint(name = "IMUserDetailServicePort")
    public IMUserDetailService getIMUserDetailServicePort() {
        // The port name sits in the same namespace as QNAME and selects the endpoint declared in
        // the WSDL.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "IMUserDetailServicePort"), IMUserDetailService.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns IMUserDetailService
     */
    @WebEndpoint(name = "IMUserDetailServicePort")
    public IMUserDetailService getIMUserDetailServicePort(
            WebServiceFeature... features) {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client",
                "IMUserDetailServicePort"), IMUserDetailService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the error recorded during class initialization, and does so again on each later
        // call.
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
