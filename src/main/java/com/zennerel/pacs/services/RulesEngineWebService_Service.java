/*
 * Creates JAX-WS clients for the rules-engine interface by tying RulesEngineWebService to a
 * service QName and a WSDL. getRulesEngineWebServicePort turns that into a callable proxy, so a
 * caller constructs this service first and then asks it for the port. The default WSDL URL is
 * parsed once in the static block. A parse failure is kept rather than thrown, and only the
 * constructors that use the default location raise it.
 */
package com.zennerel.pacs.services;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RulesEngineWebService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://rules-engine.example/RulesEngineWeb.wsdl")
public class RulesEngineWebService_Service
    extends Service
{

    /**
     * Parsed default WSDL location; null when parsing failed.
     */
    private final static URL RULESENGINEWEBSERVICE_WSDL_LOCATION;
    /**
     * The parse failure, if any, held so class loading succeeds and the error appears when a
     * default-location constructor calls __getWsdlLocation.
     */
    private final static WebServiceException RULESENGINEWEBSERVICE_EXCEPTION;
    private final static QName RULESENGINEWEBSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "RulesEngineWebService");

    static {
        // Locals let each final static be assigned exactly once after the try, whichever branch
        // runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://rules-engine.example/RulesEngineWeb.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        RULESENGINEWEBSERVICE_WSDL_LOCATION = url;
        RULESENGINEWEBSERVICE_EXCEPTION = e;
    }

    public RulesEngineWebService_Service() {
        super(__getWsdlLocation(), RULESENGINEWEBSERVICE_QNAME);
    }

    public RulesEngineWebService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), RULESENGINEWEBSERVICE_QNAME, features);
    }

    /**
     * An explicit URL skips __getWsdlLocation, so a stored parse failure does not affect this or
     * the later URL-taking constructors.
     */
    public RulesEngineWebService_Service(URL wsdlLocation) {
        super(wsdlLocation, RULESENGINEWEBSERVICE_QNAME);
    }

    public RulesEngineWebService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, RULESENGINEWEBSERVICE_QNAME, features);
    }

    public RulesEngineWebService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public RulesEngineWebService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns RulesEngineWebService
     */
    @WebEndpoint(name = "RulesEngineWebServicePort")
    public RulesEngineWebService getRulesEngineWebServicePort() {
        // The port QName must name a port of the loaded WSDL; the returned proxy implements
        // RulesEngineWebService.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "RulesEngineWebServicePort"), RulesEngineWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RulesEngineWebService
     */
    @WebEndpoint(name = "RulesEngineWebServicePort")
    public RulesEngineWebService getRulesEngineWebServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://zennerel.com/pacs/services", "RulesEngineWebServicePort"), RulesEngineWebService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (RULESENGINEWEBSERVICE_EXCEPTION!= null) {
            throw RULESENGINEWEBSERVICE_EXCEPTION;
        }
        return RULESENGINEWEBSERVICE_WSDL_LOCATION;
    }

}
