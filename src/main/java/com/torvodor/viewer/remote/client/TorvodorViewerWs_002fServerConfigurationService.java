/*
 * Builds JAX-WS client proxies for the ServerConfigurationService port interface. A static
 * initializer parses the fixed WSDL address once and keeps either the URL or the parse failure.
 * The no-argument and features-only constructors read that address through getWsdlLocation, while
 * the other constructors take a caller-supplied WSDL location and, optionally, a different service
 * QName. Once constructed, getServerConfigurationServicePort returns a proxy bound to the
 * ServerConfigurationServicePort port, optionally configured with WebServiceFeatures.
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

@WebServiceClient(name = "torvodor-viewer-ws/ServerConfigurationService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/ServerConfiguration.wsdl")
public class TorvodorViewerWs_002fServerConfigurationService
    extends Service
{

    private final static URL SERVER_CONFIGURATION_SERVICE_WSDL_LOCATION;
    /**
     * Holds the parse failure, or null when the address parsed; after static initialization
     * exactly one of this field and the location field is non-null.
     */
    private final static WebServiceException SERVER_CONFIGURATION_SERVICE_EXCEPTION;
    private final static QName SERVER_CONFIGURATION_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/ServerConfigurationService");

    static {
        // Locals are used so that each final static field is assigned exactly once, after the try,
        // whatever the outcome.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/ServerConfiguration.wsdl");
        } catch (MalformedURLException ex) {
            // A malformed address is stored rather than thrown, so class loading still succeeds
            // and the constructors that take a URL keep working; only the default-location path
            // reports it.
            e = new WebServiceException(ex);
        }
        SERVER_CONFIGURATION_SERVICE_WSDL_LOCATION = url;
        SERVER_CONFIGURATION_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fServerConfigurationService() {
        // getWsdlLocation must be static because it runs inside the super call, before the
        // instance exists.
        super(getWsdlLocation(), SERVER_CONFIGURATION_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fServerConfigurationService(WebServiceFeature... features) {
        super(getWsdlLocation(), SERVER_CONFIGURATION_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fServerConfigurationService(URL wsdlLocation) {
        super(wsdlLocation, SERVER_CONFIGURATION_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fServerConfigurationService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVER_CONFIGURATION_SERVICE_QNAME, features);
    }

    /**
     * The given QName replaces the fixed service name when the runtime picks the service out of
     * the supplied WSDL.
     */
    public TorvodorViewerWs_002fServerConfigurationService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fServerConfigurationService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ServerConfigurationService
     */
    @WebEndpoint(name = "ServerConfigurationServicePort")
    public ServerConfigurationService getServerConfigurationServicePort() {
        // Asks the JAX-WS runtime for a proxy implementing ServerConfigurationService on the port
        // with this QName, whose namespace matches the service QName.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ServerConfigurationServicePort"), ServerConfigurationService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ServerConfigurationService
     */
    @WebEndpoint(name = "ServerConfigurationServicePort")
    public ServerConfigurationService getServerConfigurationServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ServerConfigurationServicePort"), ServerConfigurationService.class, features);
    }

    private static URL getWsdlLocation() {
        // Rethrows the same stored exception on each call, so every default-location construction
        // fails in the same way.
        if (SERVER_CONFIGURATION_SERVICE_EXCEPTION!= null) {
            throw SERVER_CONFIGURATION_SERVICE_EXCEPTION;
        }
        return SERVER_CONFIGURATION_SERVICE_WSDL_LOCATION;
    }

}
