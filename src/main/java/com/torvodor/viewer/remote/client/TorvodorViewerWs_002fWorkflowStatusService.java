/*
 * Supplies JAX-WS client proxies for the WorkflowStatusService port. Class loading parses the
 * fixed WSDL address once and stores either the URL or the wrapped parse error in two final
 * statics. Default constructors resolve that pair through __getWsdlLocation before calling the
 * base Service; the remaining constructors pass the caller's URL, service name and features
 * straight through. The port getters then return proxies typed to the WorkflowStatusService
 * interface.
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

/**
 * The wsdlLocation here and the URL in the static block are the same address written twice; the
 * default constructors use only the copy in the static block.
 */
@WebServiceClient(name = "torvodor-viewer-ws/WorkflowStatusService", 
                  wsdlLocation = "http://wsdl.example/WorkflowStatus.wsdl",
                  targetNamespace = "http://torvodor.com/viewer/remote/client") 
public class TorvodorViewerWs_002fWorkflowStatusService extends Service {

    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    private final static QName SERVICE = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/WorkflowStatusService");
    private final static QName WorkflowStatusServicePort = new QName("http://torvodor.com/viewer/remote/client", "WorkflowStatusServicePort");
    static {
        URL url = null;
        WebServiceException exception = null;
        try {
            url = new URL("http://wsdl.example/WorkflowStatus.wsdl");
        } catch (MalformedURLException e) {
            exception = new WebServiceException(e);
        }
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = exception;
    }

    public TorvodorViewerWs_002fWorkflowStatusService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public TorvodorViewerWs_002fWorkflowStatusService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fWorkflowStatusService() {
        super(__getWsdlLocation(), SERVICE);
    }
    
    public TorvodorViewerWs_002fWorkflowStatusService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    public TorvodorViewerWs_002fWorkflowStatusService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public TorvodorViewerWs_002fWorkflowStatusService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    

    /**
     *
     * @return
     *     returns WorkflowStatusService
     */
    @WebEndpoint(name = "WorkflowStatusServicePort")
    public WorkflowStatusService getWorkflowStatusServicePort() {
        // The port QName must name a port of the WSDL service chosen at construction; the returned
        // proxy sends each WorkflowStatusService call through that port.
        return super.getPort(WorkflowStatusServicePort, WorkflowStatusService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WorkflowStatusService
     */
    @WebEndpoint(name = "WorkflowStatusServicePort")
    public WorkflowStatusService getWorkflowStatusServicePort(WebServiceFeature... features) {
        // Features passed here configure only the returned proxy.
        return super.getPort(WorkflowStatusServicePort, WorkflowStatusService.class, features);
    }

    // Rethrows the failure from building the default WSDL location, if any.
    private static URL __getWsdlLocation() {
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
