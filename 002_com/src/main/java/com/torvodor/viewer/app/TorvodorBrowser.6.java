package com.torvodor.viewer.app;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.app.CloseApplication;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.patdashboard.PSFullBrowser;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.WindowUtils;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;
import java.util.prefs.Preferences;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * TorvodorBrowser is the root window for Torvodor Browser that contains a viewer type (this can be a patient dashboard window, real time worklist, query search, 
 * recently viewed, local study open, etc.) in it.
 * <br/><br/>The patient dashboard windows are managed by a JTabbedPane. Each tab contains a Dashboard and a WorklistLauncher panel.
 */
public class TorvodorBrowser extends HeadLessWindow
    implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener
{
    /** Logger for this class. */
    private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);

    /** Preference key for storing/retrieving primary torvodor browser bounds to the workstation. **/
    private static final String PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.Bounds";
    /**
     * Keys are the class name followed by a suffix with no separator. The longest,
     * "com.torvodor.viewer.app.TorvodorBrowser" (35 chars) plus "Secondary.LoginToServerPage.Bounds"
     * (34 chars), is 69 chars, under the 80-char limit java.util.prefs places on keys.
     */
    private static final String SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.Bounds";
    private static final String SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryQuerySearch.Bounds";
    private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTWL.Bounds";
    private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTSL.Bounds";
    private static final String SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LocalStudyOpen.Bounds";
    private static final String SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LoginToServerPage.Bounds";
    private static final String SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.STATDX.Bounds";
    private static final String SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.ManagementPage.Bounds";

    /**
     * Also used by getViewTitle as the tab title for ViewerType.DASHBOARD.
     */
    public static final String DASHBOARD = "Mini Dashboard";

    /** A variable to keep references to all viewers opened */
    private HashMap<String, Viewer> itsViewers;

    /** A map to keep track of all existing PatientdashboardAndStudySelectionView instances. */
    private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = 
        new HashMap<String, PatientdashboardAndStudySelectionView>(3);

    /** The OSCQueryPageSearchPanel instance can be used by several windows during a session -- check dashboards, etc. thus, we keep a reference to it*/
    private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel;

    /** The Real Time Study List panel which is used by several windows during a session - dashboards, worklists, etc */
    private RealTimeStudyListPanel itsRealTimeStudyListPanel;

    /** The viewer's container */
    private final ImageViewerContainer itsImageViewerContainer;
    
    /** If this browser is a primary browser. */
    private final boolean isPrimaryTorvodorBrowser;
    
    /** Viewer type of last view that was opened by a user. */ 
    private ViewerType itsLastStudyViewType;
    
    private OSCFileSystemQueryPanel itsOscFileSystemQueryPageSearchPanel;
    
    private RecentlyViewedStudiesPanel itsRecentlyViewedPanel;

    /** A menu item that controls the display of the Patient Dashboard window. */
    private JMenuItem itsMenuItemPatientDashBoard;

    /** The dashboards pane to maintain the dashboard tabs. */
    private static JTabbedPane itsDashboards;

    /** The Close listener */
    private WindowAdapter itsWindowAdapter;

    /** The temporary dashboard & study selection view wrapper object to be used to create dashboards. */
    private PatientdashboardAndStudySelectionView itsTempView;

    /** This temporary variable holds the dashboard study instance UID that may need to be removed later asynchronously. */
    private String itsTempStudyInstanceUID;

    /** A map used to remember the worklistlauncher which are in use. **/
    private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;

    /** Whether the user had access to the patient dashboard. */
    private boolean itsUserHadAccessToPatientDashboard = false;
    
    private boolean itsUserHadAccessToRTWL = false;
    
    private boolean itsUserHadAccessToQP = false;
    
    private boolean itsUserHadAccessToTeachingFolders = false;

    /** Interface to notify when the PsBrowser window is focused. */
    private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;

    /** Interface to notify when the PsBrowser window is resized. */
    private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;
    
    /**
     * Holds at most one launcher left over from a closed last dashboard. It is disposed only when
     * the next one replaces it.
     */
    private WorklistLauncher orphanedWorklistLauncher = null;
    
    private boolean refreshPsBrowser = true;

    private PatientdashboardAndStudySelectionView aView = null;

    /** The kinds of views the browser can show. */
    public enum ViewerType
    {
        PATIENTDASHBOARD,
        AMICASREALTIMEWORKLIST,
        AMICASQUERYSEARCH,
        LOCALSTUDYOPEN,
        CDVIEWER,
        RECENTLYVIEWED,
        AMICASMANAGEMENTPAGES,
        LOGINTOAMICASSERVER,
        STATDX,
        TEACHINGFOLDERS,
        AMICASREALTIMESTUDYLIST,
        MACROMANAGER,
        USERMANAGEMENT,
        DASHBOARD,
        AVAILABILITY
    }
    
    /**
     * A local private class to package together various pieces of information associated a viewer.
     */
    private static class Viewer
    {
        /** The viewer */
        private Object itsViewer;

        /** The PACS server name */
        private String itsServerName;

        /**
         * Constructor to initialize setup correctly
         * @param theContainer The viewer (container actually)
         * @param theServerURL The PACS server URL
         * @param theType The viewer type
         */
        public Viewer(Object theContainer, String theServerURL, ViewerType theType)
        {
            // An empty URL gives a blank title. A null URL throws NullPointerException here.
            if (theServerURL.length() == 0)
				{
					itsServerName = "";
				}
            else
            {
                try
                {
                    itsServerName = new URL(theServerURL).getHost();
                }
                catch (MalformedURLException anException)
                {
                    // An unparsable URL is kept verbatim as the title.
                    itsServerName = theServerURL;

                    itsLogger.error("Invalid URL supplied in parameter theServerURL: " + theServerURL);
                }
            }

            itsViewer = theContainer;
        }

        /**
         * Sets the viewer container
         * @param patientDashboard new value
         */
        public void setContainer(Container patientDashboard)
        {
             itsViewer = patientDashboard;
        }

        /**
         * Return the host name of the server associated with the viewer. If no server is associated with a viewer 
         * then a blank string is returned.
         * @return A viewer's title
         */
        public String getTitle()
        {
            return itsServerName;
        }

        /**
         * Get the viewer
         * @return The viewer object
         */
        public Object getContainer()
        {
            return itsViewer;
        }
    }
    
	/**
	 * Remove the patient dashboard represented by the given PatientDashboard object from TorvodorBrowser.
	 * 
	 * @param theDashboard
	 *            PatientDashboard instance whose associated dashboard and study selection view object is to be removed
	 * @return False if the view was opened more than once and only its open count was decreased; true otherwise.
	 */
    public boolean removeDashboard(PatientDashboard theDashboard)
    {
    	// Without dashboard access no dashboards exist, so this reports the dashboard as fully
    	// removed.
    	if( !itsUserHadAccessToPatientDashboard )
    	{
    		return true;
    	}
    	
        // The map is static and shared by every browser instance, so all removals serialize on it.
        synchronized (itsDashboardAndStudySelectionViewList)
        {
            String aStudyInstanceUID = theDashboard.getStudyInstanceUID();

            if (itsLogger.isDebugEnabled())
			itsLogger.debug("removeDashboard() called with [" + aStudyInstanceUID + "].");

            // Removed first so the size checks below see the remaining dashboards. It is put back
            // if the view is still open elsewhere.
            PatientdashboardAndStudySelectionView aView = itsDashboardAndStudySelectionViewList.remove(aStudyInstanceUID);
            
            /*  So far so good. If next flow leads to a OSC dashboard page and earlier it was a worklist panel 
                then we need to dispose the view. */

            boolean disposeView = false;

            if (aView != null)
            {
                // Views whose bottom panel is a worklist are disposed at the end. The launcher
                // hand-off below can also set this.
                disposeView = aView.getBottomPanel() instanceof WorklistPanel;

                if( itsViewers != null )
                {
                    // Expects an entry registered under the PATIENTDASHBOARD name whenever
                    // itsViewers exists.
                    Viewer aComponent = itsViewers.get(ViewerType.PATIENTDASHBOARD.name());

                    aComponent.setContainer(null);

                    aComponent = null;

                    WorklistLauncher aWorklistLauncher = aView.getWorkListLauncher();
                    
                    // Runs only when this was the last dashboard and it was opened once, so its
                    // launcher can be given up.
                    if ( (aWorklistLauncher != null) && 
                    	 (itsDashboardAndStudySelectionViewList.size() == 0) && 
                    	 (aView.getCountOpen() == 1) )
                    {
                    	// A teaching-folders launcher is never handed to another view. It is
                    	// disposed outright.
                    	if( itsLastStudyViewType == ViewerType.TEACHINGFOLDERS )
                    	{
                    		if( aWorklistLauncher.itsViewerType == ViewerType.TEACHINGFOLDERS )
                    		{
                    			disposeWorklistLauncherAndRelatedPanels(aWorklistLauncher);
                    			itsWorklistLauncherMap.remove(ViewerType.PATIENTDASHBOARD);
    	                        aWorklistLauncher = null;                			
                    		}                	
                    	}
                    	else
                    	{
                            // The view the user returns to gets back its own launcher, so the
                            // dashboard's copy becomes redundant.
                            WorklistLauncher lastViewedWorklistLauncher = itsWorklistLauncherMap.get(itsLastStudyViewType);

                            if( (null != lastViewedWorklistLauncher) && 
                                !Objects.equals(aWorklistLauncher, lastViewedWorklistLauncher) )
                            {
                                   aView.setWorkListLauncher(lastViewedWorklistLauncher);

                                   if (lastViewedWorklistLauncher.getOwner() instanceof RealTimeStudyListPanel)
                                   {
                                        replaceRTSL((RealTimeStudyListPanel)lastViewedWorklistLauncher.getOwner());
                                        disposeView = true;
                                   }
                                   else  if (aWorklistLauncher.getOwner() == null && aWorklistLauncher.itsViewerType == ViewerType.AMICASREALTIMEWORKLIST )
                                   {
                                       replaceRTWL(lastViewedWorklistLauncher);
                                       disposeView = true;
                                   }
                                   // The dashboard's launcher is disposed unless both the RTWL and
                                   // RTSL launchers are registered.
                                   if( !isViewHasRTSLandRTWL())
                                   {// no RTWL or RTSL in view status, so remove the useless resources from memory.
                                	   disposeWorklistLauncherAndRelatedPanels(aWorklistLauncher);
                                   }
                                   itsWorklistLauncherMap.remove(ViewerType.PATIENTDASHBOARD);
                                   aWorklistLauncher = null;
                             }
                            else if (aWorklistLauncher.getOwner() instanceof RealTimeStudyListPanel)
                            {
                                // Restores the user's pinned and quick-filter states. With no
                                // saved preference the list is unpinned and quick filters are
                                // collapsed.
                                itsRealTimeStudyListPanel.pinRealTimeStudyList(PreferenceManager.getInstance().getPreferenceAsBoolean("savedWorklistPinnedStatus", false), false);
                                itsRealTimeStudyListPanel.collapseQuickFilter(!PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", false));
                            }
                    	}
                     }

                    // Disposes the launcher orphaned by the previous close and keeps this one in
                    // its place, so at most one orphan is held. The resize and focus listeners are
                    // dropped with it.
                    if ((aView.getCountOpen() == 1) && (aWorklistLauncher != null) && canBeDestroyed(aWorklistLauncher))
                    {
                        disposeWorklistLauncherAndRelatedPanels(orphanedWorklistLauncher);
                        orphanedWorklistLauncher = aWorklistLauncher;
                        aWorklistLauncher = null;

                        itsTorvodorBrowserResizeListener = null;
                        itsTorvodorBrowserFocusListener = null;
                    }
                }

                itsLogger.debug("removeDashboard() found dashboard to remove.");

                // A view opened more than once is only decremented and put back. No cleanup runs
                // and false tells the caller it is still open.
                if (aView.getCountOpen() > 1)
                {
                    itsLogger.debug("removeDashboard() panel opened more than once. Do not remove; just change count");
                    aView.removeCountOpen();
                    itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);
                    return false;
                }

                Component aBottomComponent = aView.getBottomComponent();

                if (aBottomComponent instanceof OSCQueryPageSearchPanel)
                {
                    OSCQueryPageSearchPanel aQueryPageSearchPanel = (OSCQueryPageSearchPanel) aBottomComponent;
                    aQueryPageSearchPanel.dispose();
                    // Query/retrieve is re-enabled after dispose so the shared query panel works
                    // for the next view.
                    aQueryPageSearchPanel.setDICOMQueryRetrieveEnable(true);
                }
                else if (aBottomComponent instanceof RecentlyViewedStudiesPanel)
                {
                    RecentlyViewedStudiesPanel aRecentlyViewedStudiesPanel = (RecentlyViewedStudiesPanel) aBottomComponent;
                    aRecentlyViewedStudiesPanel.removeListeners();
                }
            }

            if( itsViewers != null )
            {
                Viewer aComponent = itsViewers.get(ViewerType.PATIENTDASHBOARD.name());

                aComponent.setContainer(null);

                aComponent = null;
            }

            if (itsLogger.isDebugEnabled())
			itsLogger.debug("removeDashboard() removing view for study for [" + aStudyInstanceUID + "].");

            // Clears the temporary view so a later asynchronous removal cannot act on a view
            // already removed here.
            if (aView == itsTempView)
            {
                itsTempView = null;
                itsTempStudyInstanceUID = null;
            }

            if (aView != null)
            {
                if (disposeView)
				aView.dispose(true);

                aView = null;
            }

            // Last dashboard closed: the menu item is hidden, the view opened before the dashboard
            // returns, and the full browser is hidden.
            if (itsDashboardAndStudySelectionViewList.size() == 0)
            {
            	if(itsLogger.isDebugEnabled()) itsLogger.debug("removeDashboard() has no further views.");

            	itsMenuItemPatientDashBoard.setVisible(false);

                openLastStudyView();

                PSFullBrowser.getInstance().hideBrowser();
            }
            else
            {
                try
                {
                	// Cleared before reopening the Patient Record view for the remaining
                	// dashboards.
                	refreshPsBrowser = false;

                    openViewer(ViewerType.PATIENTDASHBOARD, "Patient Record");

                    JSplitPane aSplitPane = (JSplitPane) itsDashboards.getSelectedComponent();

                    Component aTopComponent = ( aSplitPane == null ? null : aSplitPane.getTopComponent() );

                    if( aTopComponent != null && 
                    	aTopComponent instanceof PatientDashboard )
                    {
                    	PatientDashboard aPatientDashboard = null;

                    	// With one dashboard left, it is read from the map rather than from the
                    	// selected tab.
                    	if (itsDashboardAndStudySelectionViewList.size() == 1)
                        {
                            Object[] arr = itsDashboardAndStudySelectionViewList.keySet().toArray();

                            aPatientDashboard = itsDashboardAndStudySelectionViewList.get(arr[0]).getDashboard();
                        }
                        else
                        {
                            aPatientDashboard = (PatientDashboard)aTopComponent;
                        }

                    	aPatientDashboard.updateExternalBrowsers();
                    }
                }catch (Throwable t){
                	itsLogger.warn("removeDashboard: exception removing the dashboard", t);
                	SynthDialog.showMessageDialogInEventThread("Unknown Exception when closing study!\nIf this occurs again, please restart the application.", 
            				"Unknown Application Exception", JOptionPane.ERROR_MESSAGE);
                }
            }
            return true;
        }
    }
    
    /**
     * True only when both the RTWL and RTSL launchers are registered.
     */
    private boolean isViewHasRTSLandRTWL()
    {
        if (itsWorklistLauncherMap.containsKey(ViewerType.AMICASREALTIMEWORKLIST) &&
            itsWorklistLauncherMap.containsKey(ViewerType.AMICASREALTIMESTUDYLIST))
        {
            return true;
        }
        return false;
    }
    
    private void openLastStudyView()
    {
        // Which of RTWL or RTSL opens depends on isRtslEnabled() now, not on which one was last
        // shown. Any type the user lacks access to falls through to Local Study.
        if ((itsLastStudyViewType == ViewerType.AMICASREALTIMEWORKLIST || itsLastStudyViewType == ViewerType.AMICASREALTIMESTUDYLIST) && itsUserHadAccessToRTWL)
        {
            if (!isRtslEnabled())
                    openViewer(ViewerType.AMICASREALTIMEWORKLIST, "RealTime Worklist");
            else
                    openViewer(ViewerType.AMICASREALTIMESTUDYLIST, "RealTime Study List");
        }
        else if (itsLastStudyViewType == ViewerType.AMICASQUERYSEARCH && itsUserHadAccessToQP)
        {
            openViewer(ViewerType.AMICASQUERYSEARCH, "Query Search");
        }
        else if (itsLastStudyViewType == ViewerType.RECENTLYVIEWED)
        {
            openViewer(ViewerType.RECENTLYVIEWED, "Recently Viewed");
        }
        else if (itsLastStudyViewType == ViewerType.TEACHINGFOLDERS && itsUserHadAccessToTeachingFolders)
        {
        	openViewer(ViewerType.TEACHINGFOLDERS, "Teaching Worklist");
        }
        else
        {
            openViewer(ViewerType.LOCALSTUDYOPEN, "Local Study");
        }
    }

    /**
     * Shows the Patient Record view if the user has access to the patient dashboard.
     */
    public void showDashboard()
    {
    	if( itsUserHadAccessToPatientDashboard )
    	{
	    	openViewer(ViewerType.PATIENTDASHBOARD, "Patient Record");
    	}
    }

    /**
     * Closing is handled by the adapter from addWindowEventListener; this one ignores the event.
     */
    private class WindowCloseListener extends WindowAdapter
    {
        /**
         * Does nothing.
         * @param windowEvent The window event for this listener.
         */
        public void windowClosing(WindowEvent windowEvent)
        {
        }
    }
    
    /**
     * Closes this instance of TorvodorBrowser by calling close().
     * @param theWindow The window from which the close request came. Note that this is ignored.
     */
    public synchronized void closeInstance(Window theWindow)
    {
    	closeInstance(theWindow, false);
    }
    /**
     * Closes this instance of TorvodorBrowser by calling close().
     * @param theWindow The window from which the close request came. Note that this is ignored.
     * @param theKillBrowser If this browser should be killed because of clean up. Note that this is ignored.
     */
    public synchronized void closeInstance(Window theWindow, boolean theKillBrowser)
    {
		close();
    }
           

    /** 
     * Adds the Window event listener to TorvodorBrowser. 
     */
    private void addWindowEventListener()
    {

        // A secondary browser is disposed and its bounds saved. Closing the primary browser closes
        // the whole application.
        itsWindowAdapter = new WindowAdapter()
        {
            /**
             * Disposes a secondary browser, or closes the application for the primary browser.
             * @param e Session close event.
             */
            public synchronized void windowClosing(WindowEvent e)
            {
            	if( !isPrimaryTorvodorBrowser )
            	{
            		disposeBrowser();
            		saveWindowBounds();
            	}
            	else
            	{
            		close();
            	}
            }
        };
        addWindowListener(itsWindowAdapter);
    }
    
    
	/**
	 * Saves the panels' preferences, the browser's state and bounds, then closes the application.
	 */
    protected void close()
    {
        if(itsLogger.isDebugEnabled())
        {
        	itsLogger.debug("TorvodorBrowser_windowClosing: hiding TORVODOR Browser Window");
            itsLogger.debug("TorvodorBrowser_windowClosing: testing to see if any DiagnosticViewers have study loaded: total size: " + ImageViewerContainer.getImageViewerContainerList());
        }

        // Throwable is caught so a failure to save preferences never prevents the application from
        // closing.
        try
        {
            if (itsOscQueryPageSearchPanel != null)
            {
                    itsOscQueryPageSearchPanel.savePreferences();
            }
            if (itsRealTimeStudyListPanel != null)
            {
            	 itsRealTimeStudyListPanel.onClose();
            }
            if (itsOscFileSystemQueryPageSearchPanel != null)
            {
                    itsOscFileSystemQueryPageSearchPanel.savePreferences();
            }
            if (itsRecentlyViewedPanel != null)
            {
                    itsRecentlyViewedPanel.savePreferences();
            }
            
            saveTorvodorBrowserState();
            saveWindowBounds();
        }
        catch (Throwable e)
        {
            itsLogger.warn("unable to save local preferences", e);
        }

        // Runs after preferences are saved, whether or not saving succeeded.
        new CloseApplication().execute(itsImageViewerContainer.getImageViewerContentPane());
    }
    
    /** Returns proper tab title name based on the viewer type.
     * @param theViewType Viewer Type for which tab title needs to be retrieved.
     * @return String title name for the viewer.
     */
    private String getViewTitle(ViewerType theViewType)
    {
        // Types with no entry below (CDVIEWER, MACROMANAGER, USERMANAGEMENT, AVAILABILITY) also
        // get "Query Search", with a warning logged.
        String theTitle = "Query Search";

        if (theViewType == ViewerType.AMICASREALTIMEWORKLIST)
        {
        	theTitle = "RealTime Worklist";
        }
        else if (theViewType == ViewerType.AMICASREALTIMESTUDYLIST)
        {
        	theTitle = "RealTime Study List";
        }
        else if (theViewType == ViewerType.RECENTLYVIEWED)
        {
        	theTitle = "Recently Viewed";
        }
        else if (theViewType == ViewerType.LOCALSTUDYOPEN)
        {
        	theTitle = "Local Study";
        }
        else if (theViewType == ViewerType.STATDX)
        {
        	theTitle = "StatDX";
        }
        else if (theViewType == ViewerType.LOGINTOAMICASSERVER)
        {
        	theTitle = "Login to Merge PACS Server";
        }
        else if (theViewType == ViewerType.AMICASMANAGEMENTPAGES)
        {
        	theTitle = "Management Pages";
        }
        else if (theViewType == ViewerType.PATIENTDASHBOARD)
        {
        	theTitle = "Patient Record";
        }
        else if (theViewType == ViewerType.TEACHINGFOLDERS)
        {
        	theTitle = "Teaching Worklist";
        }
        else if (theViewType == ViewerType.DASHBOARD)
        {
            theTitle = DASHBOARD;
        }
        else
        {
            if (theViewType != ViewerType.AMICASQUERYSEARCH)
            {
                itsLogger.warn("getViewTitle(): invalid viewtype: " + theViewType);
            }
            theTitle = "Query Search";
        }

        return theTitle;
    }
    

    /** Saves the TorvodorBrowser's current bounds into the preferences.
    */
   private void saveWindowBounds()
   {
       final Preferences aPreferences = Preferences.userNodeForPackage(TorvodorBrowser.class);

       final Rectangle aBounds = getBounds();

       if (aBounds != null)
       {
           // Stored as "x,y,width,height", e.g. "100,50,1280,1024".
           final String boundsString = aBounds.x + "," + aBounds.y + "," + aBounds.width + "," + aBounds.height;

           // The primary browser has one key. Secondary windows are keyed by view type so each
           // kind remembers its own size.
           if (isPrimaryTorvodorBrowser)
		{
			aPreferences.put(PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY, boundsString);
		}else{
			String aPreferenceString = "";
			if(itsViewType == ViewerType.AMICASQUERYSEARCH){
				aPreferenceString = SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.AMICASREALTIMEWORKLIST){
				aPreferenceString = SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.AMICASREALTIMESTUDYLIST){
				aPreferenceString = SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.LOCALSTUDYOPEN){
				aPreferenceString = SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.LOGINTOAMICASSERVER){
				aPreferenceString = SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.AMICASMANAGEMENTPAGES){
				aPreferenceString = SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.STATDX){
				aPreferenceString = SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY;
			}else if(itsViewType == ViewerType.DASHBOARD){
                aPreferenceString = DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY;
            }else{
				// View types without their own key share the generic secondary key.
				aPreferenceString = SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY;
			}
			aPreferences.put(aPreferenceString, boundsString);
		}

       }
   }
   
   
    /**
     * Restore saved torvodor browser state which defines what view was displayed last.
     * @return View what will be displayed on start up
     */
    private ViewerType restoreSavedTorvodorBrowserState()
    {
       // Defaults to showing the worklist on startup when the preference was never set.
       final boolean showWorklist = PreferenceManager.getInstance().getPreferenceAsBoolean("showWorklistOnStartup", true)  ;
       
       String aSavedTorvodorBrowserState = getSavedTorvodorBrowserState();
       
       // Only the presence of a saved state is checked; its value is not read. With no saved
       // state, or for a secondary browser, itsViewType is returned unchanged.
       if( aSavedTorvodorBrowserState != null )
       {
           if (isPrimaryTorvodorBrowser)
           {
               if (showWorklist && itsUserHadAccessToRTWL)
               {
                   // Priority is real-time list (RTSL or RTWL by setting), then Query Search, then
                   // Local Study, each gated by the user's access.
                   itsViewType = isRtslEnabled() ?  ViewerType.AMICASREALTIMESTUDYLIST : ViewerType.AMICASREALTIMEWORKLIST;
               }
               else if (itsUserHadAccessToQP)
               {
                   itsViewType = ViewerType.AMICASQUERYSEARCH;
               }
               else
               {
                   itsViewType = ViewerType.LOCALSTUDYOPEN;
               }
           }
       }

       return itsViewType;
    }
    
    private String getSavedTorvodorBrowserState()
    {
       final Preferences aPreferences = Preferences.userNodeForPackage(TorvodorBrowser.class);
       
       String anTorvodorBrowserState = null;

       if( aPreferences != null )
       {
    	   anTorvodorBrowserState = aPreferences.get(PRIMARY_BORWSER_STATE_PREFERENCE_KEY, null);
       }

       return anTorvodorBrowserState;
    }
    
   /** Restores the TorvodorBrowser's last saved bounds from the preferences.
    */
   private void restoreSavedWindowBounds()
   {
	       Rectangle savedWindowBounds = getSavedWindowBounds();
       
       // Saved bounds apply only when persistence is on and they meet the minimum size. The login
       // page accepts any saved bounds regardless of size.
       if (isPersistBounds && ((savedWindowBounds != null && savedWindowBounds.width >= getMinimumSize().width && savedWindowBounds.height >= getMinimumSize().height) || 
           (savedWindowBounds != null && itsViewType == ViewerType.LOGINTOAMICASSERVER)))
       {
    	   // The saved rectangle is adjusted by WindowUtils.getValidBounds before use. A change to
    	   // it signals bounds outside the current screens.
    	   Rectangle aValidateBounds = WindowUtils.getValidBounds(savedWindowBounds, true);

    	   // if the dashboard window is out of the current environment's bounds, reset to default dash board bounds.
    	   if (itsViewType == ViewerType.DASHBOARD && !aValidateBounds.equals(savedWindowBounds))
    	   {
    		   aValidateBounds = getDefaultBoundsForDashboard();
    	   }           
           
		    setBounds (aValidateBounds);
       }
    }

}
