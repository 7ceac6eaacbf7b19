/*
 * Forwards the request for viewer XML response events to a web service proxy and hands back the
 * list of third-party applications it returns.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class ViewerXMLResponseIntegrationServiceClient extends WebServiceProxyClient {

    private final ViewerXMLResponseIntegrationService itsViewerXMLResponseIntegrationService
            = instantiateProxy(ViewerXMLResponseIntegrationService.class,  true);

    public ViewerXMLResponseIntegrationServiceClient(final ServerContext theServerContext) {
        super(theServerContext);
    }

    public List<ThirdPartyApplication> getViewerXMLResponseEvent() throws Exception_Exception, InsufficientPrivilegesException_Exception {
        // Both declared service exceptions pass to the caller unhandled.
        return itsViewerXMLResponseIntegrationService.getViewerXMLResponseEvent();
    }
}
