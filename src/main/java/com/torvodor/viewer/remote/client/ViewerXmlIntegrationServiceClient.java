/*
 * Fetches the viewer XML integration feed through a web service proxy and writes a server style
 * sheet into the user's local config directory. Construction already caches the DICOM dump style
 * sheet, so creating a client makes a network call and a file write.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.remote.server.ServerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class will provide to get the xml feed.
 * It also caches style sheets from the server in the user's local config directory.
 * 
 */

public class ViewerXmlIntegrationServiceClient extends WebServiceProxyClient {

    private final ViewerXmlIntegrationService itsViewerXmlIntegrationService
            = instantiateProxy(ViewerXmlIntegrationService.class,  true);
    private static final String DICOM_DUMP_STYLESHEET = "DicomDump.xsl";
    private static Logger itsLogger = Logger.getLogger(ViewerXmlIntegrationServiceClient.class);

    public ViewerXmlIntegrationServiceClient(final ServerContext theServerContext) {
        super(theServerContext);
        // Runs after the field initializers, so the proxy is already in place.
        cacheStyleSheetFromServer(DICOM_DUMP_STYLESHEET);
    }

    public String getViewerXmlIntegration() throws Exception_Exception, InsufficientPrivilegesException_Exception {
        return itsViewerXmlIntegrationService.getViewerXmlIntegration();
    }

    public void cacheStyleSheetFromServer(String theFileName) {
        FileOutputStream aFileOutputStream = null;
        try {
            File aFile = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
            aFileOutputStream = new FileOutputStream(aFile + File.separator + theFileName);
            byte[] aStyleSheet = itsViewerXmlIntegrationService.getStyleSheet(theFileName);
            aFileOutputStream.write(aStyleSheet);
        } catch (IOException theException) {
            itsLogger.error("Exception while performing the Dump Functionality of StyleSheet to Local Cache Location of User", theException);
        } finally {
            try {
                if (aFileOutputStream != null) {
                    aFileOutputStream.close();
                }
            } catch (IOException theException) {
                itsLogger.error("Exception while closing file streamr", theException);
            }
        }
    }
}
