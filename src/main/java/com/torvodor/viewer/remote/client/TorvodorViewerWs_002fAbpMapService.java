/*
 * Service subclass that hands out AbpMapService proxies. A static initializer parses the fixed
 * WSDL location once. If that fails, the error is stored and rethrown by the constructors that
 * rely on the default location, while the constructors given a URL skip it. getAbpMapServicePort
 * returns a proxy bound to the AbpMapServicePort port.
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

@WebServiceClient(name = "torvodor-viewer-ws/AbpMapService", wsdlLocation = "http://wsdl-host.example/AbpMap.wsdl", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class TorvodorViewerWs_002fAbpMapService extends Service
{

    private static final URL WSDL_LOCATION;
    private static final WebServiceException EXCEPTION;
    /**
     * Service name passed to the superclass by every constructor that does not take its own QName.
     */
    private static final QName QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/AbpMapService");

    /**
     * MalformedURLException is a checked exception and cannot escape a static initializer, so it
     * is wrapped and kept in EXCEPTION instead of failing class loading.
     */
    static
    {
        URL url = null;
        WebServiceException e = null;
        try
        {
            url = new URL("http://wsdl-host.example/AbpMap.wsdl");
        }
        catch (MalformedURLException ex)
        {
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fAbpMapService()
    {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fAbpMapService(WebServiceFeature... features)
    {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fAbpMapService(URL wsdlLocation)
    {
        // Uses the caller's WSDL URL and never consults EXCEPTION, so it works even when the
        // built-in location failed to parse.
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fAbpMapService(URL wsdlLocation, WebServiceFeature... features)
    {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fAbpMapService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fAbpMapService(URL wsdlLocation, QName serviceName, WebServiceFeature... features)
    {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "AbpMapServicePort")
    public AbpMapService getAbpMapServicePort()
    {
        // Builds the port QName on each call and asks the Service for an AbpMapService proxy bound
        // to it.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "AbpMapServicePort"), AbpMapService.class);
    }

    /**
     *
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in
     * the <code>features</code> parameter will have their default values.
     * @return returns AbpMapService
     */
    @WebEndpoint(name = "AbpMapServicePort")
    public AbpMapService getAbpMapServicePort(WebServiceFeature... features)
    {
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "AbpMapServicePort"), AbpMapService.class, features);
    }

    /**
     * Throws the stored WebServiceException, if any, so a bad built-in location fails at
     * construction rather than later.
     */
    private static URL __getWsdlLocation()
    {
        if (EXCEPTION != null)
        {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
