/*
 * Creates client proxies for the TeachingFileWorkflowService port, following the same pattern as
 * StudyFetchService_Service. Class loading parses a fixed description address once and stores
 * either the URL or the parse error. The two constructors without a URL call __getWsdlLocation,
 * which throws the stored error, while the four that take a URL bypass it.
 * getTeachingFileWorkflowServicePort then returns a proxy typed by TeachingFileWorkflowService,
 * with or without extra WebServiceFeature settings.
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

/**
 * The wsdlLocation attribute duplicates the address parsed below; changing one without the other
 * leaves them out of step.
 */
@WebServiceClient(name = "TeachingFileWorkflowService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://wsdl-host.example/TeachingFileWorkflow.wsdl")
public class TeachingFileWorkflowService_Service
    extends Service
{

    private final static URL TEACHINGFILEWORKFLOWSERVICE_WSDL_LOCATION;
    /**
     * Holds the parse failure, if any; when set, the location field is null.
     */
    private final static WebServiceException TEACHINGFILEWORKFLOWSERVICE_EXCEPTION;
    /**
     * Service name used unless a constructor receives its own serviceName.
     */
    private final static QName TEACHINGFILEWORKFLOWSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "TeachingFileWorkflowService");

    static {
        // Locals let the try and catch each produce one outcome before the final fields are
        // assigned once.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl-host.example/TeachingFileWorkflow.wsdl");
        } catch (MalformedURLException ex) {
            // The unchecked WebServiceException can be kept in a static field and rethrown later
            // from constructors.
            e = new WebServiceException(ex);
        }
        TEACHINGFILEWORKFLOWSERVICE_WSDL_LOCATION = url;
        TEACHINGFILEWORKFLOWSERVICE_EXCEPTION = e;
    }

    public TeachingFileWorkflowService_Service() {
        // __getWsdlLocation is evaluated as a super argument, so a bad built-in address fails
        // construction with the stored exception.
        super(__getWsdlLocation(), TEACHINGFILEWORKFLOWSERVICE_QNAME);
    }

    /**
     * 
     * @param features
     */
    public TeachingFileWorkflowService_Service(WebServiceFeature... features) {
        // Same check as the no-argument constructor; features are passed through to Service
        // unchanged.
        super(__getWsdlLocation(), TEACHINGFILEWORKFLOWSERVICE_QNAME, features);
    }

    /**
     * 
     * @param wsdlLocation
     */
    public TeachingFileWorkflowService_Service(URL wsdlLocation) {
        // A caller-supplied URL avoids the built-in address and its stored error entirely.
        super(wsdlLocation, TEACHINGFILEWORKFLOWSERVICE_QNAME);
    }

    /**
     * 
     * @param wsdlLocation
     * @param features
     */
    public TeachingFileWorkflowService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, TEACHINGFILEWORKFLOWSERVICE_QNAME, features);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     */
    public TeachingFileWorkflowService_Service(URL wsdlLocation, QName serviceName) {
        // The given serviceName must match a service element in the description at wsdlLocation.
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     * @param features
     */
    public TeachingFileWorkflowService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns TeachingFileWorkflowService
     */
    @WebEndpoint(name = "TeachingFileWorkflowServicePort")
    public TeachingFileWorkflowService getTeachingFileWorkflowServicePort() {
        // Each call builds the port QName anew and binds it to the TeachingFileWorkflowService
        // interface.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "TeachingFileWorkflowServicePort"), TeachingFileWorkflowService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns TeachingFileWorkflowService
     */
    @WebEndpoint(name = "TeachingFileWorkflowServicePort")
    public TeachingFileWorkflowService getTeachingFileWorkflowServicePort(WebServiceFeature... features) {
        // Features given here configure this proxy only; others keep their defaults.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "TeachingFileWorkflowServicePort"), TeachingFileWorkflowService.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the one exception created during class loading rather than retrying the parse.
        if (TEACHINGFILEWORKFLOWSERVICE_EXCEPTION!= null) {
            throw TEACHINGFILEWORKFLOWSERVICE_EXCEPTION;
        }
        return TEACHINGFILEWORKFLOWSERVICE_WSDL_LOCATION;
    }

}
