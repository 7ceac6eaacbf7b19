/*
 * Creates JAX-WS client proxies typed as DICOMPrintService for the DICOMPrintServicePort endpoint.
 * A built-in WSDL location is parsed once at class load, and any parse error is kept rather than
 * thrown. Constructors pair either that location or a caller-supplied URL with a service QName and
 * pass both to Service. The port getters then ask Service for a proxy of the endpoint interface.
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

@WebServiceClient(name = "torvodor-viewer-ws/DICOMPrintService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/DICOMPrint.wsdl")
public class TorvodorViewerWs_002fDICOMPrintService
    extends Service
{

    private final static URL AMICASVIEWERWS_002FDICOMPRINTSERVICE_WSDL_LOCATION;
    /**
     * Set only if the fixed location failed to parse, and then the location field is null.
     * Otherwise it is null.
     */
    private final static WebServiceException AMICASVIEWERWS_002FDICOMPRINTSERVICE_EXCEPTION;
    /**
     * The service name used unless a constructor receives its own QName. It must match a service
     * in the loaded WSDL.
     */
    private final static QName AMICASVIEWERWS_002FDICOMPRINTSERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/DICOMPrintService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://viewer.example/DICOMPrint.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping keeps class initialization from failing, so the constructors taking a URL
            // stay usable even when the fixed location is bad.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FDICOMPRINTSERVICE_WSDL_LOCATION = url;
        AMICASVIEWERWS_002FDICOMPRINTSERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fDICOMPrintService() {
        // Throws the stored exception if the built-in location could not be parsed. Otherwise the
        // superclass reads that WSDL.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FDICOMPRINTSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fDICOMPrintService(WebServiceFeature... features) {
        super(__getWsdlLocation(), AMICASVIEWERWS_002FDICOMPRINTSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fDICOMPrintService(URL wsdlLocation) {
        // A caller-supplied location never consults the stored error.
        super(wsdlLocation, AMICASVIEWERWS_002FDICOMPRINTSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fDICOMPrintService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FDICOMPRINTSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fDICOMPrintService(URL wsdlLocation, QName serviceName) {
        // Both the WSDL location and the service name come from the caller, and that name must be
        // declared in that WSDL.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fDICOMPrintService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns DICOMPrintService
     */
    @WebEndpoint(name = "DICOMPrintServicePort")
    public DICOMPrintService getDICOMPrintServicePort() {
        // A new port QName is built per call. A port name missing from the WSDL makes getPort
        // throw WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "DICOMPrintServicePort"), DICOMPrintService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DICOMPrintService
     */
    @WebEndpoint(name = "DICOMPrintServicePort")
    public DICOMPrintService getDICOMPrintServicePort(WebServiceFeature... features) {
        // Identical lookup, with the given features configuring the returned proxy.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "DICOMPrintServicePort"), DICOMPrintService.class, features);
    }

    private static URL __getWsdlLocation() {
        // This guard keeps a null location from reaching the superclass after a failed parse.
        if (AMICASVIEWERWS_002FDICOMPRINTSERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FDICOMPRINTSERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FDICOMPRINTSERVICE_WSDL_LOCATION;
    }

}
