/*
 * Builds JAX-WS client proxies for the UserPreferencesAccessService port interface. The fixed WSDL
 * address is parsed once when the class loads, leaving either a URL or a wrapped parse failure in
 * two static fields. Constructors that do not receive a URL obtain it through getWsdlLocation,
 * which throws that failure. Constructors that do receive one pass it, and optionally a service
 * QName and features, directly to Service. getUserPreferencesAccessServicePort returns a proxy for
 * the UserPreferencesAccessServicePort port.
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

@WebServiceClient(name = "torvodor-viewer-ws/UserPreferencesAccessService", targetNamespace = "http://vendor.example/viewer/remote/client", wsdlLocation = "http://wsdl.example/UserPreferencesAccess.wsdl")
public class TorvodorViewerWs_002fUserPreferencesAccessService
    extends Service
{

    /**
     * Null exactly when parsing failed; in that case the exception field below holds the reason.
     */
    private final static URL USER_PREFERENCES_ACCESS_SERVICE_WSDL_LOCATION;
    private final static WebServiceException USER_PREFERENCES_ACCESS_SERVICE_EXCEPTION;
    /**
     * The default service QName for the URL-only and no-URL constructors; its namespace is also
     * the one used in the port QName.
     */
    private final static QName USER_PREFERENCES_ACCESS_SERVICE_QNAME = new QName("http://vendor.example/viewer/remote/client", "torvodor-viewer-ws/UserPreferencesAccessService");

    static {
        // Both locals begin as null so that, on either path, the final fields are assigned once
        // after the try/catch.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://wsdl.example/UserPreferencesAccess.wsdl");
        } catch (MalformedURLException ex) {
            // Storing the wrapped error keeps class initialization from failing, so callers that
            // pass their own URL are unaffected.
            e = new WebServiceException(ex);
        }
        USER_PREFERENCES_ACCESS_SERVICE_WSDL_LOCATION = url;
        USER_PREFERENCES_ACCESS_SERVICE_EXCEPTION = e;
    }

    public TorvodorViewerWs_002fUserPreferencesAccessService() {
        // Because the helper runs inside the super call, it must be static; a stored parse error
        // stops construction here.
        super(getWsdlLocation(), USER_PREFERENCES_ACCESS_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fUserPreferencesAccessService(WebServiceFeature... features) {
        super(getWsdlLocation(), USER_PREFERENCES_ACCESS_SERVICE_QNAME, features);
    }

    public TorvodorViewerWs_002fUserPreferencesAccessService(URL wsdlLocation) {
        super(wsdlLocation, USER_PREFERENCES_ACCESS_SERVICE_QNAME);
    }

    public TorvodorViewerWs_002fUserPreferencesAccessService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, USER_PREFERENCES_ACCESS_SERVICE_QNAME, features);
    }

    /**
     * Lets the caller choose both the WSDL location and the service name to be looked up in it.
     */
    public TorvodorViewerWs_002fUserPreferencesAccessService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public TorvodorViewerWs_002fUserPreferencesAccessService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns UserPreferencesAccessService
     */
    @WebEndpoint(name = "UserPreferencesAccessServicePort")
    public UserPreferencesAccessService getUserPreferencesAccessServicePort() {
        // Asks the runtime for a UserPreferencesAccessService proxy on the port with this QName; a
        // new QName object is created on each call.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "UserPreferencesAccessServicePort"), UserPreferencesAccessService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UserPreferencesAccessService
     */
    @WebEndpoint(name = "UserPreferencesAccessServicePort")
    public UserPreferencesAccessService getUserPreferencesAccessServicePort(WebServiceFeature... features) {
        // Supported features not passed in keep their default values on the returned proxy.
        return super.getPort(new QName("http://vendor.example/viewer/remote/client", "UserPreferencesAccessServicePort"), UserPreferencesAccessService.class, features);
    }

    private static URL getWsdlLocation() {
        // A non-null exception means the default address is unusable, so it is thrown on every
        // call that reaches here.
        if (USER_PREFERENCES_ACCESS_SERVICE_EXCEPTION!= null) {
            throw USER_PREFERENCES_ACCESS_SERVICE_EXCEPTION;
        }
        return USER_PREFERENCES_ACCESS_SERVICE_WSDL_LOCATION;
    }

}
