/*
 * Forwards a study instance UID to a ConversionV5ToV6Service proxy built in the constructor and
 * returns the XML text it produces, with no local processing.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

/**
 * Service client for ConversionV5ToV6Service.
 */
public class ConversionV5ToV6ServiceClient extends WebServiceProxyClient {
    private final ConversionV5ToV6Service itsConversionV5ToV6Service;

    public ConversionV5ToV6ServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsConversionV5ToV6Service = instantiateProxy(ConversionV5ToV6Service.class, true);
    }

    /**
     * Returns the V5 annotations of the study as study IPS XML.
     */
    public String getV5AnnotationsAsStudyIPSXMLForStudy(String theStudyInstanceUID) throws Exception {
        String aStudyIPSXML=null;
        // Whatever the service returns, null included, is handed back as is.
        aStudyIPSXML = itsConversionV5ToV6Service.getV5AnnotationsAsStudyIPSXMLForStudy(theStudyInstanceUID);
        return aStudyIPSXML;
    }

}
