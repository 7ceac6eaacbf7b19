/*
 * Creates JAX-WS client proxies typed as CredentialService. A fixed WSDL location is parsed once
 * when the class loads, and any parse error is kept for later. No-URL constructors read that
 * location through __getWsdlLocation. The other constructors accept a caller's URL and,
 * optionally, a service QName, and all of them pass to the Service superclass. The port getters
 * then request a proxy for CredentialServicePort from that Service.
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

@WebServiceClient(name = "torvodor-viewer-ws/CredentialService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/Credential.wsdl")
public class TorvodorViewerWs_002fCredentialService
    extends Service
{

    private final static URL AMICASVIEWERWS_002FCREDENTIALSERVICE_WSDL_LOCATION;
    /**
     * Is null when the fixed location parsed; otherwise it holds the wrapped parse error that
     * __getWsdlLocation rethrows.
     */
    private final static WebServiceException AMICASVIEWERWS_002FCREDENTIALSERVICE_EXCEPTION;
    /**
     * The service name used by every constructor without a QName argument. It must match a service
     * in whichever WSDL is loaded.
     */
    private final static QName AMICASVIEWERWS_002FCREDENTIALSERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/CredentialService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://viewer.example/Credential.wsdl");
        } catch (MalformedURLException ex) {
            // Wraps the parse error instead of letting it escape the static block. Otherwise class
            // loading would fail and even the constructors that take a URL would become unusable.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FCREDENTIALSERVICE_WSDL_LOCATION = url;
        AMICASVIEWERWS_002FCREDENTIALSERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fCredentialService() {
        // Fails here with the stored WebServiceException if the fixed location could not be
        // parsed.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCREDENTIALSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fCredentialService(WebServiceFeature... features) {
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCREDENTIALSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fCredentialService(URL wsdlLocation) {
        // Skips __getWsdlLocation entirely, so it works even when the built-in location failed to
        // parse.
        super(wsdlLocation, AMICASVIEWERWS_002FCREDENTIALSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fCredentialService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FCREDENTIALSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fCredentialService(URL wsdlLocation, QName serviceName) {
        // With serviceName supplied, both the document and the service inside it come from the
        // caller.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fCredentialService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns CredentialService
     */
    @WebEndpoint(name = "CredentialServicePort")
    public CredentialService getCredentialServicePort() {
        // The port QName's local part must match a port declared in the loaded WSDL, or getPort
        // throws WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "CredentialServicePort"), CredentialService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CredentialService
     */
    @WebEndpoint(name = "CredentialServicePort")
    public CredentialService getCredentialServicePort(WebServiceFeature... features) {
        // Same lookup as the no-argument getter, but the given features configure the proxy that
        // is returned.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "CredentialServicePort"), CredentialService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (AMICASVIEWERWS_002FCREDENTIALSERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FCREDENTIALSERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FCREDENTIALSERVICE_WSDL_LOCATION;
    }

}
