package com.torvodor.viewer.app;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCCDViewerQueryPage;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * Main browser window. It builds the dashboard, worklist, study list and query pages, and receives
 * study-open requests and third-party sync state changes.
 */
public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener
{

    private final static Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);

    /**
     * Shared by every instance and locked on itself. Reads and updates of the views go through
     * this lock.
     */
    private static HashMap<String,PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<>(3);
    private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel; 
    private RealTimeStudyListPanel itsRealTimeStudyListPanel;

    /**
     * The base URL for the home page.  All other relative URLS start with this URL.
     */
    private String itsBaseBrowserURL;
    private final ImageViewerContainer itsImageViewerContainer;
    private OSCFileSystemQueryPanel itsOscFileSystemQueryPageSearchPanel;
    private RecentlyViewedStudiesPanel itsRecentlyViewedPanel;

    /**
     * Static, so all instances share one tab pane.
     */
    private static JTabbedPane itsDashboards;
    private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
    private WorklistChangeListener itsWorklistChangeListener;
    private final int itsInitialWorklistID;
    /**
     * -1 means no tab was selected before the last rebuild.
     */
    private int itsLastSelectedDashboardIndex = -1;
    private boolean isNewDashboardAdded = false;
    private OSCCDViewerQueryPage itsOscCDViewerQueryPageSearchPanel;
    private String itsLocalDicomDirURL;
    private JPanel itsWorkListPanel;
    private JPanel itsQuickFilterPanel;
    private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;
    private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;
    private final boolean itsUserHadAccessToQuickFilters;
    private PatientdashboardAndStudySelectionView aView = null;
    private final CustomArrowButtonMouseListener customArrowButtonMouseListener = new CustomArrowButtonMouseListener();

    /**
     * The kinds of pages and panels this window can host.
     */
    public enum ViewerType {PATIENTDASHBOARD, AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN, CDVIEWER, RECENTLYVIEWED, AMICASMANAGEMENTPAGES, LOGINTOAMICASSERVER, STATDX, TEACHINGFOLDERS, AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY};

    /**
     * Keeps track of a viewer container and the name of its server
     */
    private static class Viewer
    {
        private Object itsViewer;
        private String itsServerName;
        public Viewer(Object theContainer, String theServerURL, ViewerType theType)
        {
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
                    itsServerName = theServerURL;
                    itsLogger.error("Invalid URL supplied in parameter theServerURL: " + theServerURL);
                }
            }
            itsViewer = theContainer;
        }

        /**
         * Lets a replaced panel or worklist take over this viewer's slot without changing its
         * title.
         */
        public void setContainer(Container patientDashboard) {
            itsViewer = patientDashboard;
        }

        public String getTitle()
        {
            return itsServerName;
        }
        public Object getContainer()
        {
            return itsViewer;
        }
    }

    /**
     * Retrieves the patient dashboard from the server
     *
     * @param theServerURL The URL of the server to connect to
     * @return The web browser showing the patient dashboard
     */
    private ChromiumBrowser getDashboard(String theServerURL)
    {
        String aUrl = "";
        ChromiumBrowser browser = null;

        try
        {
            // Any host or URL error is logged and null is returned instead of a browser.
            aUrl =  AuthenticationUtils.getAuthenticatedURL(theServerURL,
                    "/advanced-workflow/miniDashboard.html");

            browser =
                    getWebBrowser(aUrl);
            // Keeps the embedded page at least 500x200.
            browser.setMinimumSize(new Dimension(500, 200)); 	// make sure browser is
                                                                // minimum size
        }
        catch (UnknownHostException | MalformedURLException anException)
        {
            itsLogger.error("Unable to launch web browser.", anException);
        }

        return browser;
    }

    /**
     * Opens the Torvodor Query Search page and enables Basic and Advanced searches.
     *
     */
    private JPanel getTorvodorQuerySearch(String theServerURL)
    {
        return getOpenStudyControl(theServerURL);
    }
  

    /**
     * Builds the patient dashboard container. A single dashboard is returned directly,
     * several dashboards are shown as sorted tabs.
     */
    private Container getPatientDashboard()
    {
        Collection<PatientdashboardAndStudySelectionView> aValues = null;
        initDashboardAndStudySelectionViewList();

        synchronized (itsDashboardAndStudySelectionViewList)
        {
            int aSize = itsDashboardAndStudySelectionViewList.size();

            // A single view is returned bare, without tabs, so the shared tabbed pane and the
            // saved index are left untouched.
            if (aSize == 1)
            {
                aValues = itsDashboardAndStudySelectionViewList.values();
                Iterator<PatientdashboardAndStudySelectionView> anIterator = aValues.iterator();

                if (anIterator.hasNext())
                {
                    PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView = anIterator.next();
                    setDividerPosition(aPatientdashboardAndStudySelectionView);
                    return aPatientdashboardAndStudySelectionView;
                }
            }

            // The selected index is read before removeAll() because clearing the tabs loses the
            // selection. State-change events stay off while the tabs are rebuilt and are turned
            // back on only after the close buttons are set.
            itsLastSelectedDashboardIndex = itsDashboards.getSelectedIndex();
            setStateChangeEventEnabled(false);
            itsDashboards.removeAll();
            aValues = itsDashboardAndStudySelectionViewList.values();
        }

        Iterator<PatientdashboardAndStudySelectionView> anIterator = aValues.iterator();
        Vector<PatientdashboardAndStudySelectionView> aVector = new Vector<>();

        while(anIterator.hasNext())
        {
            PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView;
            aPatientdashboardAndStudySelectionView = anIterator.next();
            aVector.add(aPatientdashboardAndStudySelectionView);
        }

        DashboardTabSorter aDashboardTabSorter = new DashboardTabSorter();
        // Tabs are ordered by DashboardTabSorter, so their order never depends on HashMap
        // iteration order.
        Collections.sort(aVector, aDashboardTabSorter);
        Enumeration<PatientdashboardAndStudySelectionView> aEnumeration = aVector.elements();

        while(aEnumeration.hasMoreElements())
        {
            PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView;
            aPatientdashboardAndStudySelectionView = aEnumeration.nextElement();

            // In the tabbed case the divider is positioned only for worklist bottoms; the
            // single-view case sets it unconditionally.
            if(aPatientdashboardAndStudySelectionView.getBottomComponent() instanceof WorklistPanel)
            {
                setDividerPosition(aPatientdashboardAndStudySelectionView);
            }

            PatientDashboard aDashboard = aPatientdashboardAndStudySelectionView.getDashboard();

            // Views with no dashboard get no tab at all, so the tab count can be smaller than the
            // map size.
            if (aDashboard != null)
            {
                itsDashboards.addTab(aDashboard.getPatientNameFormatted(), aPatientdashboardAndStudySelectionView);
                int aTabCount = itsDashboards.getTabCount();
                // addTab appends, so the new tab is always at getTabCount() - 1.
                itsDashboards.setTabComponentAt(aTabCount - 1, new DashboardTabRenderer(this, aDashboard.getPatientNameFormatted()));
                // Third-party icons are refreshed only if the user has the XML integration or the
                // voice link privilege.
                if (!PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration") && !PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink"))
                {
                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger.warn("Skipping Third party tab Icon creation since user has no access to XML Integration and Voice Link Privileges");
                    }
                }
                else
                {
                    refereshThirdPartyIconState();
                }
            }
            else
            {
                itsLogger.debug("Patient Dashboard not available while loading the Patient Record.");
            }
        }

        Component aSelectedComponent = itsDashboards.getSelectedComponent();
        int aTabCount = itsDashboards.getTabCount();
        int aIndexOfComponent = itsDashboards.indexOfComponent(aSelectedComponent);

        // Only the selected tab shows a close button; every other DashboardTabRenderer hides it.
        for (int anIndex = 0; anIndex < aTabCount; anIndex++)
        {
            Component aTabComponentAt = itsDashboards.getTabComponentAt(anIndex);

            if (aTabComponentAt instanceof DashboardTabRenderer)
            {
                ((DashboardTabRenderer) aTabComponentAt).showCloseButton(anIndex == aIndexOfComponent);
            }
        }
        setStateChangeEventEnabled(true);

        // Selection order: restore the previous tab unless a dashboard was just added or the index
        // no longer exists. Otherwise, if tab changes are being prevented, clear that flag and
        // keep the previous tab, or tab 0. Otherwise pick the last tab. Example: with 3 tabs and
        // index 1 saved, tab 1 is reselected; if a fourth was just added, tab 3 is chosen.
        if ((itsLastSelectedDashboardIndex != -1) && !isNewDashboardAdded && (itsLastSelectedDashboardIndex < itsDashboards.getTabCount()))
        {
            itsDashboards.setSelectedIndex(itsLastSelectedDashboardIndex);
        }
        else if (ImageViewerContainer.getPreventPatientRecordTabChange())
        {
            ImageViewerContainer.setPreventPatientRecordTabChange(false);
            int indexToSelect = 0;
            if (itsLastSelectedDashboardIndex > -1 && itsLastSelectedDashboardIndex < itsDashboards.getTabCount())
            {
                indexToSelect = itsLastSelectedDashboardIndex;
            }
            itsDashboards.setSelectedIndex(indexToSelect);
        }
        else
        {
            itsDashboards.setSelectedIndex(itsDashboards.getTabCount() - 1);
        }

        // Cleared so the next rebuild restores the user's tab instead of jumping to the last one.
        isNewDashboardAdded = false;
        return itsDashboards;
    }

    /**
     * Calls initGUI() on each view whose bottom component is still null.
     */
    private void initDashboardAndStudySelectionViewList()
    {
        // Builds each view's GUI lazily; only views whose bottom component is still null are
        // initialised.
        synchronized (itsDashboardAndStudySelectionViewList)
        {
            for (PatientdashboardAndStudySelectionView aView : itsDashboardAndStudySelectionViewList.values())
            {
                Component bottomComponent = aView.getBottomComponent();

                if (bottomComponent == null)
                {
                    aView.initGUI();
                }
            }
        }
    }

    /**
     * Creates an embedded web browser and loads the given URL in it
     *
     * @param theBrowserUrl    The URL to fetch
     * @return The browser showing the web content, or null if it could not be opened
     */
    private ChromiumBrowser getWebBrowser(String theBrowserUrl)
    {
        // Returns null if the browser cannot be created or the page fails to load. Only the
        // exception message is logged.
        ChromiumBrowser aWebBrowser = null;

        try
        {
            aWebBrowser = new ChromiumBrowser();
            aWebBrowser.loadUrl(theBrowserUrl);
        }
        catch (Exception theException)
        {
            itsLogger.error("Caught exception while opening web browser: " + theException);
        }

        return aWebBrowser;
    }

     /**
     * Opens the Study control panel for Basic and Advanced Study Search. This may be called from outside of the TorvodorBrowser package.
     *
     */  
    public JPanel getOpenStudyControl(String baseURL)
    {

        long aTime = System.currentTimeMillis();

        // Browsing the same server again is only logged; the panel is still rebuilt
        if ((baseURL != null) && (itsBaseBrowserURL != null) && baseURL.equalsIgnoreCase(itsBaseBrowserURL))
        {
            itsLogger.warn("openQuerySearch: baseURL="+baseURL+" current baseURL ="+itsBaseBrowserURL);
        }

        // Unlike the file system, recent and CD pages, this panel is rebuilt and the base URL
        // overwritten on every call.
        itsBaseBrowserURL = baseURL;

        //Set the look and feel
        LookAndFeelManager.setSynthLookAndFeel();

        itsOscQueryPageSearchPanel = new OSCQueryPageSearchPanel(itsImageViewerContainer, null, itsBaseBrowserURL, getWidth());
        addTorvodorBrowserFocusListener(itsOscQueryPageSearchPanel);

        itsOscQueryPageSearchPanel.setOpenStudyRequestListener(this);
        itsOscQueryPageSearchPanel.setDICOMQueryRetrieveEnable(true);
        itsOscQueryPageSearchPanel.setForeignStudyImportEnable(false);
        itsOscQueryPageSearchPanel.showSelectColumn(false);
        itsOscQueryPageSearchPanel.setOpaque(true); // force it to be opaque so the background gets filled in.

        if(itsLogger.isDebugEnabled())
        {
            // Logs whole seconds then milliseconds, e.g. "1 1534" for 1534 ms.
            itsLogger.debug("getOpenStudyControl: totalTime: " + (System.currentTimeMillis() - aTime) / 1000 + " " + (System.currentTimeMillis() - aTime));
        }

        return itsOscQueryPageSearchPanel;
    }

    /**
     * Fetches the worklists for Real Time and Teaching folders
     *
     * @param theServerURL          The Worklist Service to query
     *
     * @param viewerType            Determines the Viewer type.  Valid values are:
     *                              {@link ViewerType#AMICASREALTIMEWORKLIST}
     *                              {@link ViewerType#TEACHINGFOLDERS}
     * @return The worklist panel showing the requested worklist from the specified server.
     */
    private synchronized WorklistPanel getWorklistPanel(String theServerURL, ViewerType viewerType)
    {
        long aTime = System.currentTimeMillis();
        WorklistPanel aPanel = null;
        WorklistLauncher aWrkLauncher = null;
        try
        {
            // One launcher per viewer type
            if (!itsWorklistLauncherMap.containsKey(viewerType))
            {
                aWrkLauncher = new WorklistLauncher(theServerURL, viewerType, itsImageViewerContainer, null, false, null);
                // The first launcher created becomes the container's launcher; later ones never
                // replace it here.
                if (itsImageViewerContainer.getWorklistLauncher() == null)
                {
                    itsImageViewerContainer.setWorklistLauncher(aWrkLauncher);
                }
                int aDefWrkID = itsInitialWorklistID;
                // Teaching folders open the preferred default teaching worklist
                if (viewerType == ViewerType.TEACHINGFOLDERS)
                {
                    // Falls back to -1 when no default teaching worklist preference is stored.
                    aDefWrkID = PreferenceManager.getInstance().getPreferenceAsInt("defaultTeachingWorklist",-1);
                }
                aWrkLauncher.launchWorklist(aDefWrkID);
                itsWorklistLauncherMap.put(viewerType, aWrkLauncher);
                aWrkLauncher.addWorklistChangeListener(itsWorklistChangeListener);
            }
            else
            {
                aWrkLauncher = itsWorklistLauncherMap.get(viewerType);
            }

            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Launched worklist " + aWrkLauncher.getSelectedWorklistID() + " from " + theServerURL);
            }
        }
        catch (Exception anException)
        {
            itsLogger.warn("addRTWL(severName): appears that Web Services is not enabled on " + theServerURL, anException);
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("getRTWL: totalTime: " + (System.currentTimeMillis() - aTime) + "ms");
        }

        if (aWrkLauncher != null)
        {
            aPanel = aWrkLauncher.getWorklistPanel();
        }

        return aPanel;
    }

    /**
     * fetches the RT worklists
     *
     * @param theServerURL          The Worklist Service to query
     * @return The worklist panel showing the default real time worklist from the specified server.
     */
    private synchronized WorklistPanel getRTWL(String theServerURL)
    {
        return getWorklistPanel(theServerURL, ViewerType.AMICASREALTIMEWORKLIST);
    }

    /**
     * fetches the RealTime Study List component, which contains the worklist panel
     *
     * @param theServerURL          The Worklist Service to query
     * @return The panel showing the default real time worklist from the specified server.
     */
    private synchronized JPanel getRTSL(String theServerURL)
    {
        // A new panel is built on every call and gets focus and resize listeners each time. Its
        // launcher is registered only the first time for this viewer type.
        itsRealTimeStudyListPanel = new RealTimeStudyListPanel(itsImageViewerContainer, theServerURL, getWidth());

        addTorvodorBrowserFocusListener(itsRealTimeStudyListPanel);
        addTorvodorBrowserResizeListener(itsRealTimeStudyListPanel);

        try
        {
            ViewerType viewerType = ViewerType.AMICASREALTIMESTUDYLIST;
            if(!itsWorklistLauncherMap.containsKey(viewerType))
            {
                WorklistLauncher aWrkLauncher = itsRealTimeStudyListPanel.getLauncher();
                if (itsImageViewerContainer.getWorklistLauncher() == null)
                {
                    itsImageViewerContainer.setWorklistLauncher(aWrkLauncher);
                }

                itsWorklistLauncherMap.put(viewerType, aWrkLauncher);
                aWrkLauncher.addWorklistChangeListener(itsWorklistChangeListener);

            }
        }
        catch (Exception anException)
        {
            itsLogger.warn("getRTSL(severName): appears that Web Services is not enabled on " + theServerURL, anException);
        }

        return itsRealTimeStudyListPanel;
    }

    /**
     * Replaces the current real time study list panel with the given one and moves the
     * listeners, the worklist launcher and the viewer container over to it.
     *
     * @param realTimeStudyListPanel reference to new realTimeStudyListPanel to widgetize
     */
    private synchronized void replaceRTSL(RealTimeStudyListPanel realTimeStudyListPanel)
    {
        // remove old panel
        if (itsRealTimeStudyListPanel != null)
        {
            CustomArrowButton aRealTimeStudyListButton = itsRealTimeStudyListPanel.getRealTimeStudyListButton();

            // The old panel's button, quick-filter button, worklist and title-bar menu are
            // detached before the new panel takes their place.
            aRealTimeStudyListButton.removeMouseListener(customArrowButtonMouseListener);

            // Remove real time study list button
            itsWorkListPanel.remove(itsRealTimeStudyListPanel.getRealTimeStudyListButton());

            // Remove real time study list quick filter button
            itsQuickFilterPanel.remove(itsRealTimeStudyListPanel.getQuickFilterButton());
            itsWorkListPanel.remove(itsRealTimeStudyListPanel.getWorklistPanel());

            getTitlePane().removeMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());

            // The old listeners are dropped before the new panel's listeners are added below.
            itsTorvodorBrowserFocusListener = null;
            itsTorvodorBrowserResizeListener = null;

        }

        // add new panel
        itsRealTimeStudyListPanel = realTimeStudyListPanel;
        // The incoming panel is released from its previous owner before it is attached here.
        itsRealTimeStudyListPanel.removeItsRTSLOwner();
        WorklistLauncher aWrkLauncher = itsRealTimeStudyListPanel.getLauncher();

        addTorvodorBrowserFocusListener(itsRealTimeStudyListPanel);
        addTorvodorBrowserResizeListener(itsRealTimeStudyListPanel);

        // Unlike getRTSL, the new launcher always becomes the container's launcher.
        itsImageViewerContainer.setWorklistLauncher(aWrkLauncher);
        aWrkLauncher.addWorklistChangeListener(itsWorklistChangeListener);

        // Removed before adding because AWT allows the same listener to be added twice, which
        // would fire the menu twice.
        getTitlePane().removeMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());
        getTitlePane().addMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());

        // replace gui container in block
        Viewer aViewer = getViewer(ViewerType.AMICASREALTIMESTUDYLIST, itsRealTimeStudyListPanel.getWorklistServiceUrl());
        // The viewer is found by the panel's worklist service URL. If none matches, the panel is
        // not placed in any viewer slot and only an error is logged.
        if(aViewer!=null)
        {
            aViewer.setContainer(itsRealTimeStudyListPanel);
        }
        else
        {
            itsLogger.error(String.format("Viewer with type: ViewerType.AMICASREALTIMESTUDYLIST is null for server: %s in map itsViewers.",
                    itsRealTimeStudyListPanel.getWorklistServiceUrl()));
        }
        // Pins the replaced study list so it shows right away.
        itsRealTimeStudyListPanel.pinRealTimeStudyList(true, false);

        if (itsUserHadAccessToQuickFilters)
        {
            // Quick filters start collapsed unless the pinned preference is true; a missing
            // preference means collapsed.
            itsRealTimeStudyListPanel.collapseQuickFilter(!(PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", false)));
        }
    }

    /**
    * Makes the given worklist launcher the current one and puts its worklist panel
    * into the real time worklist viewer.
    */
    private synchronized void replaceRTWL(WorklistLauncher worklistLauncher)
    {
        // add new panel
        itsImageViewerContainer.setWorklistLauncher(worklistLauncher);
        // The viewer is matched by the launcher's server URL; if none is found only an error is
        // logged.
        worklistLauncher.addWorklistChangeListener(itsWorklistChangeListener);

        // replace gui container in block
        Viewer aViewer = getViewer(ViewerType.AMICASREALTIMEWORKLIST, worklistLauncher.getServerURL());
        if(aViewer!=null)
        {
            aViewer.setContainer(worklistLauncher.getWorklistPanel());
        }
        else
        {
            itsLogger.error(String.format("Viewer with type: ViewerType.AMICASREALTIMEWORKLIST is null for server: %s in map itsViewers.",
                    worklistLauncher.getServerURL()));
        }
    }

    /**
     * Fetches the teaching folders from a worklist service
     *
     * @param theServerURL The Worklist Service to query
     * @return The worklist showing the teaching folders from the specified server.
     */
    private synchronized WorklistPanel getTeachingFolders(String theServerURL)
    {
        return getWorklistPanel(theServerURL, ViewerType.TEACHINGFOLDERS);
    }

    /**
     * Only a change of the current worklist does anything: it refreshes the browser and page
     * titles. Set, count and reset events are ignored.
     */
    private class WorklistChangeListener implements WorklistLauncher.WorklistChangeListener
    {

        @Override
        public void worklistSetChanged(WorklistDefinition[] newWorklists) {
            
        }

        /**
         * If the worklist changes, reset the browser and page title.
         */
        @Override
        public void worklistChanged(WorklistDefinition theWorklist)
        {
            setBrowserTitle();
            setPageTitle();
        }
        
        @Override
        public void worklistCountChanged(int theWorklistId, String theWorklistCount)
        {
        }

        @Override
        public void worklistCountReset(int theWorklistId) {
            
        }


    }
    
    /**
     * Opens the local file system query page.  This may be called from outside of the TorvodorBrowser package.
     *
     */
    public JPanel getFileSystemQueryPage()
    {

        long aTime = System.currentTimeMillis();

        // Built once and reused. The privilege and server property are read only at creation, so
        // later changes do not affect the select column.
        if (itsOscFileSystemQueryPageSearchPanel == null) {
            //Set the look and feel
            LookAndFeelManager.setSynthLookAndFeel();

            itsOscFileSystemQueryPageSearchPanel = new OSCFileSystemQueryPanel(itsImageViewerContainer, false);
            itsOscFileSystemQueryPageSearchPanel.setOpenStudyRequestListener(this);
            itsOscFileSystemQueryPageSearchPanel.setForeignStudyImportEnable(false);
            boolean canImportStudy = PreferenceManager.getInstance().hasPrivilege("local.study.importStudies");

            boolean canImportSelected = Boolean.parseBoolean(
                PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.UI.ShowImportAll", "false"));
            // The select column shows only when the user may import studies and the server
            // property parses as true. Any value other than "true", ignoring case, counts as
            // false.
            if ((canImportStudy == true) && (canImportSelected == true))
            {
                itsOscFileSystemQueryPageSearchPanel.showSelectColumn(true);
            }
            else
            {
                itsOscFileSystemQueryPageSearchPanel.showSelectColumn(false);
            }
            itsOscFileSystemQueryPageSearchPanel.setOpaque(true); // force it to be opaque so the background gets filled in.
        }

        if(itsLogger.isDebugEnabled())
        {
            itsLogger.debug("getFileSystemQueryPage: totalTime: " + (System.currentTimeMillis() - aTime));
        }
        return itsOscFileSystemQueryPageSearchPanel;
    }

    /**
     * Gets the page that lists recently viewed studies.
     * @return The recently viewed studies panel
     */
    public JPanel getRecentlyViewedStudiesPage(String baseURL)
    {
        long aTime = System.currentTimeMillis();

        // The base URL is recorded only when the panel is first created; later calls ignore it.
        if (itsRecentlyViewedPanel == null) {
            itsBaseBrowserURL = baseURL;
            //Set the look and feel
            LookAndFeelManager.setSynthLookAndFeel();

            itsRecentlyViewedPanel = new RecentlyViewedStudiesPanel(itsImageViewerContainer);
            itsRecentlyViewedPanel.setOpenStudyRequestListener(this);
            itsRecentlyViewedPanel.setOpaque(true); // force it to be opaque so the background gets filled in.
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("getRecentlyViewedStusiesPage: totalTime: " + (System.currentTimeMillis() - aTime) / 1000 + " " + (System.currentTimeMillis() - aTime));
        }
        return itsRecentlyViewedPanel;
    }

    /**
     * Opens the local CD Viewer page.
     *
     */
    private JPanel getCDViewerQueryPage()
    {
        long aTime = System.currentTimeMillis();        
        // Built once, using whatever local DICOM directory URL is set at first use; later changes
        // to that URL are not picked up.
        if (itsOscCDViewerQueryPageSearchPanel == null) {
            itsOscCDViewerQueryPageSearchPanel = new OSCCDViewerQueryPage(itsImageViewerContainer, itsLocalDicomDirURL);
            itsOscCDViewerQueryPageSearchPanel.setOpenStudyRequestListener(this);
            itsOscCDViewerQueryPageSearchPanel.setForeignStudyImportEnable(false);
            itsOscCDViewerQueryPageSearchPanel.showSelectColumn(false);
            itsOscCDViewerQueryPageSearchPanel.setOpaque(true); // force it to be opaque so the background gets filled in.
        }

        if(itsLogger.isDebugEnabled())
        {
            itsLogger.debug("getCDViewerQueryPage: totalTime: "+(System.currentTimeMillis() - aTime));
        }
        return itsOscCDViewerQueryPageSearchPanel;
    }

}
