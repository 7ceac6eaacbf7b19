/*
 * Gives callers a typed client for the remote report viewer web service: a JAX-WS Service fixed to
 * one WSDL URL and service QName, which returns ReportViewerService proxies for the
 * ReportViewerServicePort port. The static block parses the built-in URL once at class load and
 * keeps any failure rather than throwing it. The two constructors that use the built-in URL, the
 * no-argument and features-only ones, obtain it through __getWsdlLocation and so raise that
 * failure. Constructors given a URL skip the stored state, so a local WSDL copy can be used.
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

@WebServiceClient(name = "torvodor-viewer-ws/ReportViewerService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/ReportViewer.wsdl")
public class TorvodorViewerWs_002fReportViewerService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * Holds the wrapped parse error, or null on success. Exactly one of this and WSDL_LOCATION
     * ends up non-null.
     */
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/ReportViewerService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/ReportViewer.wsdl");
        } catch (MalformedURLException ex) {
            // Recording the error instead of throwing it lets the class load even with a bad URL.
            // The error then appears on a default-location construction.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fReportViewerService() {
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fReportViewerService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fReportViewerService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fReportViewerService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    public TorvodorViewerWs_002fReportViewerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Overrides location, service name and features at once. The service name must exist in the
     * WSDL at that URL.
     */
    public TorvodorViewerWs_002fReportViewerService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ReportViewerService
     */
    @WebEndpoint(name = "ReportViewerServicePort")
    public ReportViewerService getReportViewerServicePort() {
        // Builds a new port QName per call and returns a ReportViewerService proxy bound to that
        // port's endpoint.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ReportViewerServicePort"), ReportViewerService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ReportViewerService
     */
    @WebEndpoint(name = "ReportViewerServicePort")
    public ReportViewerService getReportViewerServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "ReportViewerServicePort"), ReportViewerService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Both default-location constructors end up here, and each one rethrows the same stored
        // exception instance.
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
