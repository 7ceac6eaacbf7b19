/*
 * Gives callers a typed client for the remote provider web service: a JAX-WS Service fixed to one
 * WSDL URL and service QName, which returns ProviderService proxies for the ProviderServicePort
 * port. The static block parses the default WSDL URL when the class loads and stores any failure
 * rather than throwing it. The constructors that rely on the default, the no-argument and
 * features-only ones, raise that stored failure through __getWsdlLocation. Passing an explicit URL
 * avoids the default location altogether.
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

@WebServiceClient(name = "torvodor-viewer-ws/ProviderService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/Provider.wsdl")
public class TorvodorViewerWs_002fProviderService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * Holds the wrapped parse failure, or null when the URL parsed. After class load, exactly one
     * of this field and WSDL_LOCATION is null.
     */
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/ProviderService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/Provider.wsdl");
        } catch (MalformedURLException ex) {
            // The exception is only recorded here, so a malformed URL does not stop the class
            // loading. It is thrown later, when a default-location constructor runs.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fProviderService() {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fProviderService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fProviderService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fProviderService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fProviderService(URL wsdlLocation, QName serviceName) {
        // Overrides both the location and QNAME. The QName given must name a service in the WSDL
        // at that URL.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fProviderService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ProviderService
     */
    @WebEndpoint(name = "ProviderServicePort")
    public ProviderService getProviderServicePort() {
        // The port QName is built anew on every call, and the proxy it returns is typed to
        // ProviderService.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ProviderServicePort"), ProviderService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ProviderService
     */
    @WebEndpoint(name = "ProviderServicePort")
    public ProviderService getProviderServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ProviderServicePort"), ProviderService.class, features);
    }

    /**
     * Shared by the two constructors that use the built-in location. Every failing construction
     * rethrows the same stored exception instance.
     */
    private static URL __getWsdlLocation() {
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
