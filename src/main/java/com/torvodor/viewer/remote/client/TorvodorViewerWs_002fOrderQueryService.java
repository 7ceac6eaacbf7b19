/*
 * Gives callers a typed client for the remote order query web service: a JAX-WS Service bound to a
 * fixed WSDL URL and service QName, which hands out OrderQueryService proxies for the
 * OrderQueryServicePort port. The static block parses the built-in WSDL URL once, when the class
 * loads, and keeps any parse failure instead of throwing it. The no-argument and features-only
 * constructors read the URL through __getWsdlLocation, which rethrows that failure. Constructors
 * that take a URL never touch these stored values.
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

@WebServiceClient(name = "torvodor-viewer-ws/OrderQueryService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/OrderQuery.wsdl")
public class TorvodorViewerWs_002fOrderQueryService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * Either this or WSDL_LOCATION is non-null after class load: this one when the URL failed to
     * parse, WSDL_LOCATION when it parsed.
     */
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/OrderQueryService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/OrderQuery.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in the unchecked WebServiceException lets the failure be stored now and
            // raised later from a constructor, because a static initializer cannot throw a checked
            // exception.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fOrderQueryService() {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fOrderQueryService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fOrderQueryService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fOrderQueryService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    /**
     * Replaces both the WSDL location and the default QNAME, for a WSDL whose service element has
     * another name.
     */
    public TorvodorViewerWs_002fOrderQueryService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fOrderQueryService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns OrderQueryService
     */
    @WebEndpoint(name = "OrderQueryServicePort")
    public OrderQueryService getOrderQueryServicePort() {
        // Builds a fresh port QName on each call. The returned proxy implements OrderQueryService,
        // and its calls go to the endpoint of that port.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "OrderQueryServicePort"), OrderQueryService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns OrderQueryService
     */
    @WebEndpoint(name = "OrderQueryServicePort")
    public OrderQueryService getOrderQueryServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "OrderQueryServicePort"), OrderQueryService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
