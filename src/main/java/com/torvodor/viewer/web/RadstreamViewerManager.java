package com.torvodor.viewer.web;

import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Shows a server web page for a study in an embedded Chromium browser inside a dialog. Each
 * manager keeps at most one dialog, keyed by study instance UID. The dialog's position and size
 * are kept in user preferences.
 */
public abstract class RadstreamViewerManager
{

    private static Logger itsLogger = Logger.getLogger(RadstreamViewerManager.class);

    /**
     * The key is built from the base class name. Preferences.userNodeForPackage(getClass()) picks
     * a node by package, and both subclasses share this package. So the operator and technologist
     * dialogs read and write the same saved bounds.
     */
    private static final String itsPreferencesKey = RadstreamViewerManager.class.getName() + ".Bounds";

    /**
     * These set the panel's preferred size and the size of the centred default bounds when nothing
     * has been saved.
     */
    private static final int DEFAULT_WIDTH = 900;
    private static final int DEFAULT_HEIGHT = 900;

    /** Keep a mapping of StudyInstanceUID to corresponding browser window so we can reuse if we revisit window */
    protected final Map<String, RadstreamViewerBrowserWindow> itsStudyBrowserMap = new HashMap<String, RadstreamViewerBrowserWindow>();



    protected abstract String getServletURL();

    protected abstract String getPanelTitle();

    protected RadstreamViewerManager()
    {
    }


    /**
     * Falls back to "localhost" when there is no locator for the primary study. Patient ID, issuer
     * and accession number are passed as empty strings.
     */
    public void execute(Object source, StudyWindow theStudyWindow) {

        Study study = theStudyWindow.getStudy();
        StudyLocator studyLocator = theStudyWindow.getStudyManager().getStudyLocator(theStudyWindow.getStudyManager().getPrimaryStudyUID());
        String baseHostname = "localhost";   //default to local connection
        if (studyLocator != null) {
            baseHostname = studyLocator.getServerURL();
        }

        displayViewer(theStudyWindow.getOwner().getOwner().getOwner().getPrimaryTorvodorBrowser(),
                      baseHostname,
                      study.getStudyInstanceUID(),
                      "",
                      "",
                      "");
    }

    /**
     * Convenience overload that sends empty patient ID, issuer and accession values.
     */
    public void execute(JFrame theParentComponent, String theServerRootURL, String theStudyInstanceUID)
    {
        execute(theParentComponent, theServerRootURL, theStudyInstanceUID,"", "", "" );
    }

    public void execute(JFrame theParentComponent, String theServerRootURL, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber)
    {
        displayViewer(theParentComponent, theServerRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, theAccessionNumber);
    }

    /**
     * This function deletes the WebBrowser(ChromiumBrowser) object when a windowClosing event is fired by the viewer dialog.
     *
     * @param theStudyInstanceUID ID of the study
     */
    public synchronized void discardWebBrowser(String theStudyInstanceUID)
    {
        // An unknown UID does nothing. Synchronized with getRadstreamViewerBrowserWindow, since
        // both change the map.
        RadstreamViewerBrowserWindow aRadstreamViewerBrowserWindow = itsStudyBrowserMap.get(theStudyInstanceUID);
        if (aRadstreamViewerBrowserWindow != null)
        {
            JDialog aDialog = aRadstreamViewerBrowserWindow.getContentFrame();
            if (aDialog != null) {
                aDialog.dispose();
            }
            itsStudyBrowserMap.remove(theStudyInstanceUID);
        }
    }
    
    /**
     * Check to see if we have a browser window already open for the given study. 
     * If we do not then create one and add it to our map.
     * <p>
     * If we do already have a browser then all we do is refresh the contents. This ensures that
     * any case updates that may have happened will be shown rather than a cached version. 
     * <p>
     * Note that we are currently only holding on to a single browser window - if we open one 
     * for a new study we drop the current one from the map. That means if they currently have
     * one open for one study and then they open up another unrelated study, we will flush out
     * the old one and create the new one.
     * <p>
     * If the given study previously had one open, and now we are refreshing that same one, all is well
     * and it fixes our case where we need to refresh the content.
     * 
     * @param theParent The parent window
     * @param theStudyInstanceUID The study of interest
     * @return RadstreamViewerBrowserWindow This is a struct with a link to the browser as well as a reference to the frame.
     */

    protected synchronized RadstreamViewerBrowserWindow getRadstreamViewerBrowserWindow(JFrame theParent, String theStudyInstanceUID)
    {
        RadstreamViewerBrowserWindow aRadstreamViewerBrowserWindow = null;
        // A new window is built when this UID has no entry. Otherwise the existing one is reused
        // and reloaded. If construction throws, the error is logged and null is returned.
        if (itsStudyBrowserMap.isEmpty() || (itsStudyBrowserMap.get(theStudyInstanceUID) == null))
        {
            // first drop all other browser windows from the map, we only keep a single one
            if (!itsStudyBrowserMap.isEmpty())
            {
                // Other studies' entries are removed so the map never holds more than one study.
                Set<String> aKeySet = itsStudyBrowserMap.keySet();
                for (String aKey : aKeySet)
                {
                    discardWebBrowser(aKey);
                }
            }
            try 
            {
                final ChromiumBrowser aWebBrowser = new ChromiumBrowser();
                final JDialog aContentFrame = new JDialog(theParent, getPanelTitle());
                final JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                // The preferred size is set on the panel before pack(), so the dialog is packed
                // around a 900x900 content area.
                panel.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
                panel.add(aWebBrowser, BorderLayout.CENTER);
                aContentFrame.getContentPane().add(panel, BorderLayout.CENTER);
                aContentFrame.pack();
                
                aRadstreamViewerBrowserWindow = new RadstreamViewerBrowserWindow(aWebBrowser, aContentFrame);
                // The entry is added only after the dialog is fully built, so a failed build
                // leaves the map empty.
                itsStudyBrowserMap.put(theStudyInstanceUID, aRadstreamViewerBrowserWindow);
            }
            catch (Exception anException)
            {
                itsLogger.error("Unable to open browser", anException);
            }
        }
        else
        {
            // If we have a browser window already open, refresh it
            aRadstreamViewerBrowserWindow = itsStudyBrowserMap.get(theStudyInstanceUID);
            // Reloads the stored URL so a reopened window shows current case data rather than a
            // cached page.
            aRadstreamViewerBrowserWindow.refresh();
        }
        return aRadstreamViewerBrowserWindow;
    }

    private void displayViewer(JFrame theParentComponent, String theServerURL,String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber)
    {
        String baseHostname = theServerURL;
     
        itsLogger.info("Open Radstream UI on " + baseHostname + " for " + theStudyInstanceUID);
        RadstreamViewerBrowserWindow aRadstreamViewerBrowserWindow = getRadstreamViewerBrowserWindow(theParentComponent, theStudyInstanceUID);
        
        try {
            // Patient ID, issuer and accession number are UTF-8 encoded. The UID and the
            // date-format pattern are appended unencoded. Because the result carries
            // authentication data, only the masked form is logged.
            String url = AuthenticationUtils.getAuthenticatedURL(baseHostname,
                    getServletURL()
                            + "?torvodorVersion=phoenix&studyInstanceUID=" + theStudyInstanceUID
                            + "&patientId=" + URLEncoderUTF8.encode(thePatientID)
                            + "&ptIdIssuer=" +  URLEncoderUTF8.encode(thePtIdIssuer)
                            + "&accessionNumber=" +  URLEncoderUTF8.encode(theAccessionNumber)
                            + "&clientLocaleDateFormat=" + UIUtilities.getDefaultDateFormat().toPattern());

            // setURL loads only on a window's first display. For a reused window it returns false,
            // and the refresh above has already reloaded the page.
            aRadstreamViewerBrowserWindow.setURL(url);
            itsLogger.info("Radstream URL: " + AuthenticationUtils.getMaskedAuthenticatedURL(url));
        } catch (Exception e) {
            itsLogger.error("Exception while displaying viewer.", e);
            // On failure the dialog is not shown and no listeners are added.
            return;
        }
        final JDialog aContentFrame = aRadstreamViewerBrowserWindow.getContentFrame();
        // The dialog is made visible first and then moved to the saved or default bounds.
        aContentFrame.setVisible(true);
        restoreSavedWindowBounds(theStudyInstanceUID);
        // On closing, the dialog is disposed and its map entry dropped, then listeners are told
        // the flagged state for this study may have changed.
        aContentFrame.addWindowListener(new RadstreamViewerWindowAdapter(theStudyInstanceUID) {
            @Override
             public void windowClosing(WindowEvent e)
             {
                RadstreamViewerManager.this.discardWebBrowser(STUDYINSTANCEUID);
                RadstreamViewerManager.this.saveWindowBounds(e.getSource(), STUDYINSTANCEUID);
                StudyManager.notifyFlaggedStateChangedListeners(STUDYINSTANCEUID); // Ensure flagged images refresh after closing the Viewer
             }
        });
        // Each move or resize writes the bounds to preferences, so the last placement is used next
        // time.
        aContentFrame.addComponentListener(new RadstreamViewerComponentAdapter(theStudyInstanceUID) {
            @Override
            public void componentResized(ComponentEvent e) {
                RadstreamViewerManager.this.saveWindowBounds(e.getSource(), STUDYINSTANCEUID);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                RadstreamViewerManager.this.saveWindowBounds(e.getSource(), STUDYINSTANCEUID);
            }
        });
    }

    /**
     * Parses the saved "x,y,width,height". Returns null when the value has a field count other
     * than 4, a non-numeric field, or an origin beyond the screen union. With nothing saved, it
     * returns a 900x900 rectangle centred on the environment's centre point; for example, centre
     * (960,540) gives (510,90,900,900).
     */
    private Rectangle getWindowBounds() {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        String boundsString = preferences.get(itsPreferencesKey, null);
        itsLogger.debug("getWindowBounds pref: " + itsPreferencesKey + " value: " + boundsString);
        if (boundsString != null) {
            String[] strings = boundsString.split(",");
            if (strings.length == 4) {
                try
                {
                    int x = Integer.parseInt(strings[0]);
                    int y = Integer.parseInt(strings[1]);
                    int width = Integer.parseInt(strings[2]);
                    int heigh = Integer.parseInt(strings[3]);
                    Rectangle aRectFromPrefs = new Rectangle(x, y, width, heigh);
                    Rectangle aVirtualMultiScreenBounds = WindowUtils.getUnionBoundsForMultiScreen();
                    // Only the top-left corner is checked against the union of all screens. For
                    // example, with a 3840x1080 union at (0,0), x=2000 is kept and x=3840 or
                    // x=-100 is rejected.
                    if (!aVirtualMultiScreenBounds.contains(x, y))
                    {
                        // The saved bounds lie outside the current screen area, e.g. after a monitor was unplugged.
                        // Ignore them and note it in the log.
                        itsLogger.warn("Saved bounds now outside of visible - resetting to default.  Saved were x: " + x  + " y: " + y);
                        return null;
                    }
                    itsLogger.debug("getWindowBounds returning aRectFromPrefs: " + aRectFromPrefs);
                    return aRectFromPrefs;
                }
                catch (NumberFormatException theEx)
                {
                    itsLogger.error("Failed to get the saved window bounds. " + theEx.getMessage());
                    return null;
                }
            }
            else
            {
                itsLogger.warn("getWindowBounds return null");
                return null;
            }
        }
        else
        {
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Point centerPoint = localGraphicsEnvironment.getCenterPoint();
            Rectangle aRectFromDefaults = new Rectangle(centerPoint.x - DEFAULT_WIDTH / 2, centerPoint.y - DEFAULT_HEIGHT / 2, DEFAULT_WIDTH, DEFAULT_HEIGHT);
            itsLogger.debug("getWindowBounds returning default rect: " + aRectFromDefaults);
            return aRectFromDefaults;
        }
    }

    /**
     * Writes the "x,y,width,height" form that getWindowBounds parses. Does nothing when the study
     * has no entry in the map.
     */
    private void saveWindowBounds(Object object, String theStudyInstanceUID) {
        RadstreamViewerBrowserWindow aRadstreamViewerBrowserWindow = itsStudyBrowserMap.get(theStudyInstanceUID);
        if (aRadstreamViewerBrowserWindow != null)
        {
            JDialog aContentFrame = aRadstreamViewerBrowserWindow.getContentFrame();
            Preferences preferences = Preferences.userNodeForPackage(getClass());
            Rectangle bounds = aContentFrame.getBounds();
            if (bounds != null) {
                String boundsString = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
                itsLogger.debug("saveWindowBounds pref: " + itsPreferencesKey + " value: " + boundsString);
                preferences.put(itsPreferencesKey, boundsString);
            }
        }
    }

    /**
     * When no bounds are available or the study has no window, the dialog keeps its packed bounds.
     */
    private void restoreSavedWindowBounds(String theStudyInstanceUID) {
        Rectangle savedWindowBounds = getWindowBounds();
        RadstreamViewerBrowserWindow aRadstreamViewerBrowserWindow = itsStudyBrowserMap.get(theStudyInstanceUID);
        if ((savedWindowBounds != null) && (aRadstreamViewerBrowserWindow != null))
        {
            JDialog aContentFrame = aRadstreamViewerBrowserWindow.getContentFrame();
            itsLogger.debug("restoreSavedWindowBounds : " + savedWindowBounds);
            aContentFrame.setBounds(savedWindowBounds);
        }  
    }

    /** Struct to hold the browser and its related frame container */
    private static class RadstreamViewerBrowserWindow
    {
        private final ChromiumBrowser itsWebBrowser;
        private final JDialog itsContentFrame;
        private boolean itsURLSetFlag = false;  // true when the URL for this web browser has been set
        private String url; //Save url for refresh from a cached state to avoid stale

        RadstreamViewerBrowserWindow(ChromiumBrowser theWebBrowser, JDialog theContentFrame)
        {
            itsWebBrowser = theWebBrowser;
            itsContentFrame = theContentFrame;
        }

        public ChromiumBrowser getWebBrowser() {
            return itsWebBrowser;
        }

        public JDialog getContentFrame() {
            return itsContentFrame;
        }
        
        /** @return true if the URL was set, false if it was already set */
        public boolean setURL(String theURLString) throws MalformedURLException
        {
            // Loads only once per window. Later calls are ignored and return false, so the first
            // display fixes the URL.
            if (!itsURLSetFlag)
            {
                getWebBrowser().loadUrl(theURLString);
                url = theURLString;
                itsURLSetFlag = true;
                return true;
            }
            return false;
        }

        /** We use this to always refresh if a browser already exists **/
        public void refresh()
        {
            // Before setURL has run there is nothing to reload.
            if ( url != null && url.length() > 0 )
            {
                getWebBrowser().loadUrl(url);
            }
        }
    }

    /**
     * Carries the study UID into the anonymous listener subclasses so each handler knows which
     * study's window it serves.
     */
    public static class RadstreamViewerWindowAdapter extends WindowAdapter
    {
        public final String STUDYINSTANCEUID;

        public RadstreamViewerWindowAdapter(String theStudyInstanceUID)
        {
            STUDYINSTANCEUID = theStudyInstanceUID;
        }
    }

    public static class RadstreamViewerComponentAdapter extends ComponentAdapter
    {
        public final String STUDYINSTANCEUID;

        public RadstreamViewerComponentAdapter(String theStudyInstanceUID)
        {
            STUDYINSTANCEUID = theStudyInstanceUID;
        }
    }
}
