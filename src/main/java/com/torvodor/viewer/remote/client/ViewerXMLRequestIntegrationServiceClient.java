/*
 * Client for a viewer XML request service: it builds one proxy and forwards each call to it. The
 * first three methods turn service failures into a logged error and a null return, so callers must
 * check for null; the last two let any exception reach the caller.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.pacs.services.ViewerXMLRequestIntegrationService;

import java.util.List;

import org.apache.log4j.Logger;

public class ViewerXMLRequestIntegrationServiceClient extends WebServiceProxyClient {

    private static final Logger itsLogger = Logger.getLogger(ViewerXMLRequestIntegrationServiceClient.class);

    /**
     * This proxy uses the service interface from the imported package and passes false as the
     * second argument, where the other clients here pass true.
     */
    private final ViewerXMLRequestIntegrationService itsViewerXMLRequestIntegrationService
            = instantiateProxy(ViewerXMLRequestIntegrationService.class,
            false);

    public ViewerXMLRequestIntegrationServiceClient(final ServerContext theServerContext) {
        super(theServerContext);
    }

    public String getViewerXML(final String theUserId,
                               final String theStatusXML,
                               final String theInputPathname) {
        // Stays null when the service throws Exception_Exception, which is only logged.
        String aViewerXML = null;
        try {
            aViewerXML = itsViewerXMLRequestIntegrationService.getViewerXML(theUserId, theStatusXML, theInputPathname);
        } catch (com.zennerel.pacs.services.Exception_Exception e) {
            itsLogger.error("Failed to get viewer XML: " + e.getMessage());
        }
        return aViewerXML;
    }

    public List<String> getTranslationTemplates() {
        List<String> aTemplates = null;
        try {
            aTemplates = itsViewerXMLRequestIntegrationService.getTranslationTemplates();
        } catch (com.zennerel.pacs.services.Exception_Exception e) {
            itsLogger.error("Failed to get translation templates: " + e.getMessage());
        }
        return aTemplates;
    }

    public List<String> getXMLApplicationNames() {
        List<String> anAppNames = null;
        try {
            anAppNames = itsViewerXMLRequestIntegrationService.getXMLApplicationNameSet();
        } catch (final Throwable e) {
            itsLogger.error("Failed to get application names: " + e.getMessage());
        }
        return anAppNames;
    }

    public XmlIntegrationApplication getDetailsForXMLApplication(final String theXMLApplicationName) {
        // No exception handling here, so failures propagate to the caller.
        return itsViewerXMLRequestIntegrationService.getDetailsForXMLApplication(theXMLApplicationName);
    }

    public List<String> getEventsStringList() {
        return itsViewerXMLRequestIntegrationService.getEventsStringList();
    }
}
