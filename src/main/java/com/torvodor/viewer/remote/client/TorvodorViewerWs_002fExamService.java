/*
 * Creates JAX-WS client proxies typed as ExamService for the ExamServicePort endpoint. The static
 * block parses a fixed WSDL location when the class loads and keeps either the URL or the wrapped
 * error. No-URL constructors use that result through __getWsdlLocation, and the other constructors
 * take the caller's URL and optionally a service QName. The port getters then obtain typed proxies
 * from the resulting Service.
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

@WebServiceClient(name = "torvodor-viewer-ws/ExamService", targetNamespace = "http://torvodor.com/viewer/remote/client", wsdlLocation = "http://viewer.example/Exam.wsdl")
public class TorvodorViewerWs_002fExamService
    extends Service
{

    private final static URL AMICASVIEWERWS_002FEXAMSERVICE_WSDL_LOCATION;
    /**
     * Null after a successful parse. Otherwise it holds the wrapped MalformedURLException, and the
     * location field stays null.
     */
    private final static WebServiceException AMICASVIEWERWS_002FEXAMSERVICE_EXCEPTION;
    /**
     * Default service name for constructors given no QName. It has to match a service in the WSDL
     * being read.
     */
    private final static QName AMICASVIEWERWS_002FEXAMSERVICE_QNAME = new QName("http://torvodor.com/viewer/remote/client", "torvodor-viewer-ws/ExamService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://viewer.example/Exam.wsdl");
        } catch (MalformedURLException ex) {
            // Kept instead of thrown so the class loads. Constructors given their own URL can then
            // still be used.
            e = new WebServiceException(ex);
        }
        AMICASVIEWERWS_002FEXAMSERVICE_WSDL_LOCATION = url;
        AMICASVIEWERWS_002FEXAMSERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fExamService() {
        // Rethrows the stored parse error if there is one. Otherwise it passes the built-in URL to
        // the superclass.
        super(__getWsdlLocation(), AMICASVIEWERWS_002FEXAMSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fExamService(WebServiceFeature... features) {
        super(__getWsdlLocation(), AMICASVIEWERWS_002FEXAMSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fExamService(URL wsdlLocation) {
        // The caller's location skips the stored error, but the built-in service name must still
        // be present in that WSDL.
        super(wsdlLocation, AMICASVIEWERWS_002FEXAMSERVICE_QNAME);
    }

    public TorvodorViewerWs_002fExamService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, AMICASVIEWERWS_002FEXAMSERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fExamService(URL wsdlLocation, QName serviceName) {
        // Both the location and the service name come from the caller.
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fExamService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ExamService
     */
    @WebEndpoint(name = "ExamServicePort")
    public ExamService getExamServicePort() {
        // The local part must match a port in the loaded WSDL, or getPort throws
        // WebServiceException.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "ExamServicePort"), ExamService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ExamService
     */
    @WebEndpoint(name = "ExamServicePort")
    public ExamService getExamServicePort(WebServiceFeature... features) {
        // Same port lookup, with the given features applied to the proxy.
        return super.getPort(new QName("http://torvodor.com/viewer/remote/client", "ExamServicePort"), ExamService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Checked before returning so a parse failure is never turned into a null location.
        if (AMICASVIEWERWS_002FEXAMSERVICE_EXCEPTION!= null) {
            throw AMICASVIEWERWS_002FEXAMSERVICE_EXCEPTION;
        }
        return AMICASVIEWERWS_002FEXAMSERVICE_WSDL_LOCATION;
    }

}
