/*
 * Builds ConfigurationWebService proxies on top of javax.xml.ws.Service. The WSDL URL is parsed
 * once at class load and used by the constructors that take no URL. The remaining constructors
 * take the caller's WSDL and, in two of them, the caller's service QName. Ports are requested by
 * the fixed ConfigurationWebServicePort name.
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

@WebServiceClient(name = "ConfigurationWebService",
wsdlLocation = "http://pacs-server.example/ConfigurationWeb.wsdl",
targetNamespace = "http://zennerel.com/pacs/services")
public class ConfigurationWebService_Service
    extends Service
{

    /**
     * After static initialisation, either the URL is set and the exception is null, or the
     * reverse.
     */
    private final static URL CONFIGURATIONWEBSERVICE_WSDL_LOCATION;
    private final static WebServiceException CONFIGURATIONWEBSERVICE_EXCEPTION;
    /**
     * This is the service name used by the four constructors that take no QName.
     */
    private final static QName CONFIGURATIONWEBSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "ConfigurationWebService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // A MalformedURLException here is wrapped rather than thrown, so loading this class
            // never fails on it.
            url = new URL("http://pacs-server.example/ConfigurationWeb.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        CONFIGURATIONWEBSERVICE_WSDL_LOCATION = url;
        CONFIGURATIONWEBSERVICE_EXCEPTION = e;
    }

    public ConfigurationWebService_Service() {
        // __getWsdlLocation runs before the superclass constructor, so a stored parse error stops
        // construction at this point.
        super(__getWsdlLocation(), CONFIGURATIONWEBSERVICE_QNAME);
    }

    public ConfigurationWebService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), CONFIGURATIONWEBSERVICE_QNAME, features);
    }

    public ConfigurationWebService_Service(URL wsdlLocation) {
        super(wsdlLocation, CONFIGURATIONWEBSERVICE_QNAME);
    }

    public ConfigurationWebService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, CONFIGURATIONWEBSERVICE_QNAME, features);
    }

    public ConfigurationWebService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ConfigurationWebService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ConfigurationWebService
     */
    @WebEndpoint(name = "ConfigurationWebServicePort")
    public ConfigurationWebService getConfigurationWebServicePort() {
        // Looks up the ConfigurationWebServicePort port within this service and returns a proxy
        // typed as ConfigurationWebService.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "ConfigurationWebServicePort"), ConfigurationWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ConfigurationWebService
     */
    @WebEndpoint(name = "ConfigurationWebServicePort")
    public ConfigurationWebService getConfigurationWebServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://zennerel.com/pacs/services", "ConfigurationWebServicePort"), ConfigurationWebService.class, features);
    }

    private static URL __getWsdlLocation() {
        // For example, if parsing failed in the static block, every call to a no-URL constructor
        // throws the same stored WebServiceException instance.
        if (CONFIGURATIONWEBSERVICE_EXCEPTION!= null) {
            throw CONFIGURATIONWEBSERVICE_EXCEPTION;
        }
        return CONFIGURATIONWEBSERVICE_WSDL_LOCATION;
    }

}
