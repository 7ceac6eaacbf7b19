/*
 * Creates JAX-WS client proxies for the ConversionV5ToV6ServicePort endpoint. The service
 * description comes either from a fixed built-in WSDL location or from a URL the caller passes in.
 * The static block parses the fixed location once, when the class loads. Each constructor hands a
 * location and a service QName to the Service superclass, and the two port getters then ask that
 * Service for a proxy typed as ConversionV5ToV6Service.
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

@WebServiceClient(name = "torvodor-viewer-ws/ConversionV5ToV6Service", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/ConversionV5ToV6.wsdl")
public class AmicasViewerWs_002fConversionV5ToV6Service
    extends Service
{

    private final static URL AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_WSDL_LOCATION;
    /**
     * Holds the wrapped MalformedURLException if the fixed location fails to parse, and is null
     * otherwise. After class loading, exactly one of this field and the location field is
     * non-null.
     */
    private final static WebServiceException AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_EXCEPTION;
    /**
     * This is the default service name for every constructor that takes no QName. It must name a
     * service declared in the WSDL being read.
     */
    private final static QName AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/ConversionV5ToV6Service");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://viewer.example/ConversionV5ToV6.wsdl");
        } catch (MalformedURLException ex) {
            // The error is stored rather than thrown so that the class still loads. It reaches
            // callers only through __getWsdlLocation, so constructors given their own URL never
            // see it.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_WSDL_LOCATION = url;
        AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_EXCEPTION = e;
    }

    public AmicasViewerWs_002fConversionV5ToV6Service() {
        // If the fixed location failed to parse, __getWsdlLocation throws the stored exception
        // here, before the superclass can receive a null location.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_QNAME);
    }

    public AmicasViewerWs_002fConversionV5ToV6Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_QNAME, features);
    }

    public AmicasViewerWs_002fConversionV5ToV6Service(URL wsdlLocation) {
        // Uses the caller's WSDL location but keeps the built-in service name, so the WSDL at that
        // URL must still declare a service by that name.
        super(wsdlLocation, AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_QNAME);
    }

    public AmicasViewerWs_002fConversionV5ToV6Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_QNAME, features);
    }

    public AmicasViewerWs_002fConversionV5ToV6Service(URL wsdlLocation, QName serviceName) {
        // The caller's serviceName replaces the built-in QName, so the WSDL at wsdlLocation must
        // declare a service under that name.
        super(wsdlLocation, serviceName);
    }

    public AmicasViewerWs_002fConversionV5ToV6Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ConversionV5ToV6Service
     */
    @WebEndpoint(name = "ConversionV5ToV6ServicePort")
    public ConversionV5ToV6Service getConversionV5ToV6ServicePort() {
        // Builds a new port QName on each call. Its local part must match a port in the loaded
        // WSDL, or getPort throws WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "ConversionV5ToV6ServicePort"), ConversionV5ToV6Service.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ConversionV5ToV6Service
     */
    @WebEndpoint(name = "ConversionV5ToV6ServicePort")
    public ConversionV5ToV6Service getConversionV5ToV6ServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "ConversionV5ToV6ServicePort"), ConversionV5ToV6Service.class, features);
    }

    private static URL __getWsdlLocation() {
        // The check comes first so that a parse failure surfaces as the original wrapped cause
        // rather than as a later null-location error.
        if (AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FCONVERSIONV5TOV6SERVICE_WSDL_LOCATION;
    }

}
