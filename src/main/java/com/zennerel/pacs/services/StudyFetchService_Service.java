/*
 * Builds client proxies for the StudyFetchService port. The class initializer parses the fixed
 * description address once and keeps any parse error instead of failing class loading.
 * Constructors without a URL go through __getWsdlLocation, which rethrows that stored error, while
 * constructors taking a URL never consult it. A built service hands out a typed StudyFetchService
 * proxy from getStudyFetchServicePort, optionally configured with WebServiceFeature values.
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
 * This wsdlLocation repeats the address parsed in the static block, so the two must be changed
 * together.
 */
@WebServiceClient(name = "StudyFetchService", targetNamespace = "http://zennerel.com/pacs/services", wsdlLocation = "http://wsdl-host.example/StudyFetch.wsdl")
public class StudyFetchService_Service
    extends Service
{

    private final static URL STUDYFETCHSERVICE_WSDL_LOCATION;
    /**
     * Exactly one of this and the location field is non-null: this one only when the address
     * failed to parse.
     */
    private final static WebServiceException STUDYFETCHSERVICE_EXCEPTION;
    /**
     * Default service name for every constructor that does not take a serviceName.
     */
    private final static QName STUDYFETCHSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "StudyFetchService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl-host.example/StudyFetch.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the checked exception in the unchecked WebServiceException lets
            // constructors rethrow it without a throws clause.
            e = new WebServiceException(ex);
        }
        // Assigned after the try so each final field is set exactly once on both the success and
        // failure paths.
        STUDYFETCHSERVICE_WSDL_LOCATION = url;
        STUDYFETCHSERVICE_EXCEPTION = e;
    }

    public StudyFetchService_Service() {
        // The location lookup runs inside the super call because nothing may run before it; a
        // stored parse error surfaces here.
        super(__getWsdlLocation(), STUDYFETCHSERVICE_QNAME);
    }

    /**
     * 
     * @param features
     */
    public StudyFetchService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), STUDYFETCHSERVICE_QNAME, features);
    }

    /**
     * 
     * @param wsdlLocation
     */
    public StudyFetchService_Service(URL wsdlLocation) {
        // Uses the caller's URL with the default service name, so a bad built-in address does not
        // affect this path.
        super(wsdlLocation, STUDYFETCHSERVICE_QNAME);
    }

    /**
     * 
     * @param wsdlLocation
     * @param features
     */
    public StudyFetchService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, STUDYFETCHSERVICE_QNAME, features);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     */
    public StudyFetchService_Service(URL wsdlLocation, QName serviceName) {
        // serviceName replaces the default and must name a service present in the given
        // description.
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @param wsdlLocation
     * @param serviceName
     * @param features
     */
    public StudyFetchService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns StudyFetchService
     */
    @WebEndpoint(name = "StudyFetchServicePort")
    public StudyFetchService getStudyFetchServicePort() {
        // The proxy is typed by StudyFetchService, whose annotations drive how each call is
        // marshalled.
        return super.getPort(new QName("http://zennerel.com/pacs/services", "StudyFetchServicePort"), StudyFetchService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns StudyFetchService
     */
    @WebEndpoint(name = "StudyFetchServicePort")
    public StudyFetchService getStudyFetchServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://zennerel.com/pacs/services", "StudyFetchServicePort"), StudyFetchService.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored instance is thrown on every call, so repeated construction reports one
        // original cause.
        if (STUDYFETCHSERVICE_EXCEPTION!= null) {
            throw STUDYFETCHSERVICE_EXCEPTION;
        }
        return STUDYFETCHSERVICE_WSDL_LOCATION;
    }

}
