/*
 * Gives callers a typed client for the remote questionnaire web service: a JAX-WS Service bound to
 * one WSDL URL and service QName, which hands out QuestionnaireService proxies for the
 * QuestionnaireServicePort port. The static block parses the built-in WSDL URL once and records a
 * parse failure rather than throwing it. The no-argument and features-only constructors fetch the
 * URL through __getWsdlLocation, which rethrows the recorded failure. Constructors with a URL
 * argument bypass the built-in location, so they can point at another copy of the WSDL.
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

@WebServiceClient(name = "torvodor-viewer-ws/QuestionnaireService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://vendor.example/Questionnaire.wsdl")
public class TorvodorViewerWs_002fQuestionnaireService
    extends Service
{

    private final static URL WSDL_LOCATION;
    /**
     * After class load, exactly one of this and WSDL_LOCATION is non-null: this one if the URL was
     * malformed.
     */
    private final static WebServiceException EXCEPTION;
    private final static QName QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/QuestionnaireService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://vendor.example/Questionnaire.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the error keeps class loading from failing. The unchecked exception is
            // thrown only when a constructor that needs the default URL runs.
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        EXCEPTION = e;
    }

    public TorvodorViewerWs_002fQuestionnaireService() {
        // Uses the built-in location, so a bad URL makes this constructor throw
        // WebServiceException.
        super(__getWsdlLocation(), QNAME);
    }

    public TorvodorViewerWs_002fQuestionnaireService(WebServiceFeature... features) {
        super(__getWsdlLocation(), QNAME, features);
    }

    public TorvodorViewerWs_002fQuestionnaireService(URL wsdlLocation) {
        super(wsdlLocation, QNAME);
    }

    public TorvodorViewerWs_002fQuestionnaireService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, QNAME, features);
    }

    /**
     * Replaces QNAME with a caller-chosen service name, which has to exist in the WSDL at the
     * given URL.
     */
    public TorvodorViewerWs_002fQuestionnaireService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fQuestionnaireService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns QuestionnaireService
     */
    @WebEndpoint(name = "QuestionnaireServicePort")
    public QuestionnaireService getQuestionnaireServicePort() {
        // Builds the port QName afresh on each call. The proxy implements QuestionnaireService and
        // targets the endpoint of that port.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "QuestionnaireServicePort"), QuestionnaireService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns QuestionnaireService
     */
    @WebEndpoint(name = "QuestionnaireServicePort")
    public QuestionnaireService getQuestionnaireServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "QuestionnaireServicePort"), QuestionnaireService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (EXCEPTION!= null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
