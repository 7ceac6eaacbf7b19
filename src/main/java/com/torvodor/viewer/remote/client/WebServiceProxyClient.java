package com.torvodor.viewer.remote.client;

import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.remote.server.ServerContext;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitFactory;
import org.apache.cxf.transport.http.URLConnectionHTTPConduit;
import org.apache.log4j.Logger;

/**
 * This class is responsible for creating the JAXWS client proxies used to access services.
 */
public class WebServiceProxyClient {

    /**
     * Class logger; debug level here also decides whether proxies get message logging
     * interceptors.
     */
    private static final Logger LOGGER = Logger.getLogger(WebServiceProxyClient.class);
    
    protected final String itsServerURL;
    protected final ServerContext itsServerContext;

    /**
     * Prepares the server specific data based on ServerContext.
     */
    public WebServiceProxyClient(ServerContext theServerContext) {
    	// The URL is read once here, so later changes in the server context do not reach proxies
    	// built by this client.
    	itsServerContext = theServerContext;
        itsServerURL = itsServerContext.getServerUrl();
    }
    
    /**
     * Creates a proxy interface for invoking methods on the web service.
     * @param theServiceClass The Java class of the webservice interface to be implemented
     * @param useTorvodorNamespace true to use Torvodor namespace, false for Merge namespace
     * @return An object of class T which a Webservice interface exposes to clients as an
     *   interface, not a class.
     */
    public <T> T instantiateProxy(final Class<T> theServiceClass, boolean useTorvodorNamespace) {
        String namespace = null;
        String context = null;
        if (useTorvodorNamespace) {
        	namespace = WebServiceClientConstants.NAMESPACE_URI;
        	context = WebServiceClientConstants.WEB_CONTEXT;
        } else {
        	namespace = WebServiceClientConstants.MERGE_NAMESPACE_URI;
        	context = WebServiceClientConstants.MERGE_WEB_CONTEXT;
        }
        
        // The simple class name selects both the bundled WSDL, META-INF/<name>.wsdl, and the
        // service path, so the interface name must match the service name on the server.
        String aServiceName = theServiceClass.getSimpleName();
        
        final URL aWsdlUrl = 
            getClass().getClassLoader().getResource("META-INF/" + aServiceName + ".wsdl");
        String aServiceRelativeUrl = context + aServiceName;
        QName aQualifiedName = null;
        // The Torvodor service is qualified by its context path plus name, while the Merge service
        // uses the bare name.
        if (useTorvodorNamespace) {
        	aQualifiedName = new QName(namespace, aServiceRelativeUrl);
        } else {
        	aQualifiedName = new QName(namespace, aServiceName);
        }
        
        final Service service = Service.create(aWsdlUrl, aQualifiedName);
        final T serviceInterface = service.getPort(theServiceClass);

        final Map<String, Object> requestContext = 
            ((BindingProvider)serviceInterface).getRequestContext();
		// The address is a plain concatenation of server URL, context and service name with no
		// separator added, so the parts must carry their own slashes.
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, 
				itsServerURL + aServiceRelativeUrl);
		
		final Client cxfClient = ClientProxy.getClient(serviceInterface);
		// Calls go through HttpURLConnection, which carries the log-in cookie (CXF 3.6 would use java.net.http).
		cxfClient.getEndpoint().getEndpointInfo().setProperty(HTTPConduitFactory.class.getName(),
				(HTTPConduitFactory) (theFactory, theBus, theEndpoint, theTarget) -> new URLConnectionHTTPConduit(theBus, theEndpoint, theTarget));
		// Only URLs whose text starts with lower-case "https" get these TLS settings.
		if(itsServerURL.startsWith("https")){

		    final HTTPConduit httpConduit  = (HTTPConduit) cxfClient.getConduit();
	        final TLSClientParameters tlsCP = new TLSClientParameters();

	        tlsCP.setTrustManagers(new TrustManager[]{
	                AuthenticationAwareUrlStreamHandlerFactory.getTrustManager()
	        });
	        // Hostname checking and the socket factory come from the HttpsURLConnection defaults,
	        // while trust decisions go through the shared trust manager.
	        tlsCP.setUseHttpsURLConnectionDefaultHostnameVerifier(true);
	        tlsCP.setUseHttpsURLConnectionDefaultSslSocketFactory(true);
	        
	        httpConduit.setTlsClientParameters(tlsCP);
		}
		
		// Compression and logging are decided once, when the proxy is built; changing the setting
		// or the log level later does not affect existing proxies.
		if (itsServerContext.isCompressionEnabled()) {
            final Map<String,List<String>> httpHeaders = new HashMap<>();
			httpHeaders.put("Accept-Encoding", Collections.singletonList("gzip"));
			requestContext.put("javax.xml.ws.http.request.headers", httpHeaders);
			// The header asks the server for gzip, and the interceptor inflates the reply before
			// it is parsed.
			cxfClient.getInInterceptors().add(new GZIPInInterceptor());
		}
		
		if(LOGGER.isDebugEnabled()) {
			cxfClient.getInInterceptors().add(new LoggingInInterceptor());
			cxfClient.getOutInterceptors().add(new LoggingOutInterceptor());
		}

		return serviceInterface;
    }
    
    /**
     * The lap is formatted and logged only at debug level; callers start the stopwatch either way.
     */
    protected void endStopWatch(Logger theLogger, StopWatch theStopWatch) {
    	if (theLogger.isDebugEnabled()) {
    		theLogger.debug(theStopWatch.formatLapTime("end"));
    	}
    }

}
