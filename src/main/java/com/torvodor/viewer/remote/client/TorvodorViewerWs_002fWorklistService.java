/*
 * Produces JAX-WS client proxies for the WorklistService port. The static block converts the fixed
 * WSDL address to a URL at class load, recording a parse failure as a WebServiceException rather
 * than throwing it. __getWsdlLocation hands the URL to the no-URL constructors or rethrows the
 * recorded failure, so a bad default only affects callers who rely on it. getWorklistServicePort
 * turns the constructed service into a typed WorklistService proxy.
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

@WebServiceClient(name = "torvodor-viewer-ws/WorklistService", 
                  wsdlLocation = "http://wsdl.example/Worklist.wsdl",
                  targetNamespace = "http://torvodor.com/viewer/remote/client") 
public class TorvodorViewerWs_002fWorklistService extends Service {

    private final static URL WSDL_LOCATION;
    /**
     * Non-null only when the default address failed to parse; the same instance is thrown on every
     * default-constructor call, so each such attempt fails the same way.
     */
    private final static WebServiceException WSDL_EXCEPTION;

    private final static QName SERVICE = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/WorklistService");
    private final static QName WorklistServicePort = new QName("http://torvodor.com/viewer/remote/client", "WorklistServicePort");
    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl.example/Worklist.wsdl");
        } catch (MalformedURLException e) {
            exception = new WebServiceException(e);
        }
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fWorklistService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public TorvodorViewerWs_002fWorklistService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fWorklistService() {
        super(__getWsdlLocation(), SERVICE);
    }
    
    /**
     * A call with no arguments picks the no-arg constructor, because Java tries matches without
     * varargs first; both paths reach the same default-URL check.
     */
    public TorvodorViewerWs_002fWorklistService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    public TorvodorViewerWs_002fWorklistService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public TorvodorViewerWs_002fWorklistService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    

    /**
     *
     * @return
     *     returns WorklistService
     */
    @WebEndpoint(name = "WorklistServicePort")
    public WorklistService getWorklistServicePort() {
        return super.getPort(WorklistServicePort, WorklistService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WorklistService
     */
    @WebEndpoint(name = "WorklistServicePort")
    public WorklistService getWorklistServicePort(WebServiceFeature... features) {
        return super.getPort(WorklistServicePort, WorklistService.class, features);
    }

    // Rethrows the failure from building the default WSDL location, if any.
    private static URL __getWsdlLocation() {
        // Checking the stored error first means a failed parse never lets a null URL reach the
        // base Service.
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
