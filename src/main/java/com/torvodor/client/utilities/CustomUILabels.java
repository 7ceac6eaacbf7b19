package com.torvodor.client.utilities;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads a properties file containing string values that are used to override 
 * the default strings in the Torvodor UI.
 */

public class CustomUILabels extends Properties {
    private static final long serialVersionUID = -8836215771248005528L;
    private static final Logger itsLogger = Logger
            .getLogger(CustomUILabels.class);
    /**
     * Looked up in the same directory as a file: document base.
     */
    final static String DEFAULT_FILENAME = "Default-CustomUILabels.properties";
    public final static String MRN_DISPLAY_STRING = "MRN_DISPLAY_STRING";
    public final static String MASTER_MRN_DISPLAY_STRING_UK = "MASTER_MRN_AS_NHS";

    /**
     * Replaced by each init call; while null, getLabel returns "".
     */
    static CustomUILabels itsCustomUILabels;
    URL itsCustomUILabelsURL;

    static CustomUILabels getLabels() {
        return itsCustomUILabels;
    }
    
    /**
     * Sets up the properties object. 
     */
    public static void init(URL theDocBase) {
        itsCustomUILabels = new CustomUILabels(theDocBase);        
    }
    
    /**
     * Uses the properties file from the viewer launcher directory.
     * This will be used during editing.
     */
    URL getLocalPropertyFileURL(URL theDocBase) throws MalformedURLException {
        // Builds the file URL from the parent directory of the document base path.
        String path = theDocBase.getPath();
        String dirName = new File(path).getParent();
        URL returnValue = new URL("file:///" + dirName + File.separator + DEFAULT_FILENAME);
        
        return returnValue;
    }

    CustomUILabels(URL theDocBase) {
      // Set before any early return, so this key always has a value even when nothing is loaded; a
      // loaded file may override it.
      put(MRN_DISPLAY_STRING, "MRN"); // default the value.  Might be e.g. "NHS" for UK,  or "MR #" for EU

      // With no document base, only the default above is available.
      if( theDocBase==null) {
        return;   // don't crash the snr
      }
        try {
            boolean loadedFromServer = false;
            String viewerMode = System.getProperty("ViewerMode");
            String protocol = "";
            if (theDocBase != null) {
                protocol = theDocBase.getProtocol();
            }

            // Same protocol, host and port as the document base; a port of -1 keeps the protocol
            // default.
            if (protocol.equalsIgnoreCase("http") || 
                protocol.equalsIgnoreCase("https")) {
                // The labels are served by the CustomUILabels servlet.
                itsCustomUILabelsURL = new URL(theDocBase.getProtocol(), 
                                               theDocBase.getHost(),
                                               theDocBase.getPort(), "/servlet/CustomUILabelsServlet", 
                                               null);
                
                loadedFromServer = true;
            }
            else if (protocol.equalsIgnoreCase("file")) {
                // The viewerMode Attribute will be absent during editing.
                itsCustomUILabelsURL = getLocalPropertyFileURL(theDocBase);
            }                
            else if ("CD-ROM".equalsIgnoreCase(viewerMode)) {
                // This is here to ensure that the Viewer will work even when launched from the
                // hd viewer on the cd.
                itsCustomUILabelsURL = new URL("file:///Viewer" + File.separator + DEFAULT_FILENAME);
            }
                            
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Loaded from server: " + loadedFromServer);
            }

            // If no branch chose a URL, it is still null here, getURL returns null quietly, and
            // only the defaults remain.
            byte[] aURLContent = BufferedURL.getURL(itsCustomUILabelsURL, null, true);
            if (aURLContent != null) {
                // Decoded as UTF-8 and loaded through a Reader, since Properties.load on a stream
                // would read ISO-8859-1.
                String props = new String(aURLContent, "UTF-8");
                StringReader aReader = new StringReader(props);
                load(aReader);
            }
        }
        catch (Exception e) {
            itsLogger.error("Failed to load custom UI labels.", e);
        }
    }

    /**
     * @return blank if the labels are not initialized
     */
    public static String getLabel(String name) {
      // An unknown name returns null once the labels are initialized; "" only comes back before
      // init.
      return getLabels() != null ? (String)getLabels().get(name) : "";
    }
}
