package com.torvodor.viewer.app;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

@SuppressWarnings({"serial"})
public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener {
    private final static Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);
    public static final String DASHBOARD = "Mini Dashboard";
    private ButtonMenu itsViewBtnMenu;
    // Static, so every browser window shares this one map of study instance UID to dashboard view.
    // A study open in any window is visible to all, and isPatientDashboardHasMutipleTab counts
    // across windows.
    private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<>(3);
    private RealTimeStudyListPanel itsRealTimeStudyListPanel;
    private final ImageViewerContainer itsImageViewerContainer;

    private final boolean isPrimaryTorvodorBrowser;

    private ViewerType itsViewType;
    private Dimension itsScreenSize;
    private StudyLocator itsStudyLocator;
    // Tab pane
    private static JTabbedPane itsDashboards;
    private JPanel itsViewerContainer;
    // Hold all Launchers
    private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
    private final HashSet<String> itsWorklistStudyList = new HashSet<>();
    private String itsLocalDicomDirURL;
    private TorvodorBrowserActionPanel itsTorvodorBrowserActionPanel;
    // RTSL items
    private JPanel itsWorkListPanel; //holds Realtime Worklist button, View Dropdown Menu Button and SavedWorklistDockablePanel
    private JPanel itsQuickFilterPanel;

    private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;
    private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;

    private final boolean itsUserHadAccessToQuickFilters;

    private ExamKey activeExamKey = null;
    // Skipped study UIDs with the time they were skipped
    private final Map<String, Instant> skippedSuids = new HashMap<>();
    //Browser for mini dashboard.
    private TorvodorBrowser miniDashboard;
    private final CustomArrowButtonMouseListener customArrowButtonMouseListener =
            new CustomArrowButtonMouseListener();

    public enum ViewerType {
        PATIENTDASHBOARD, AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN,
        CDVIEWER, RECENTLYVIEWED, AMICASMANAGEMENTPAGES, LOGINTOAMICASSERVER,
        STATDX, TEACHINGFOLDERS, AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY
    }

    /**
     * Opens the management pages in a new browser window.
     */
    public void openNewManagementPage() {
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Management Pages",
                itsImageViewerContainer,
                itsStudyLocator,
                ViewerType.AMICASMANAGEMENTPAGES, null);
        aNewViewer.setVisible(true);
    }

    /**
     * Opens the mini dashboard window, or brings the existing one to the front.
     */
    public void openNewDashboard() {
        // Each browser keeps at most one mini dashboard; later calls reuse and raise it.
        if (miniDashboard == null) {
            TorvodorBrowser aNewViewer = new TorvodorBrowser(DASHBOARD,
                    itsImageViewerContainer,
                    itsStudyLocator,
                    ViewerType.DASHBOARD, null);
            aNewViewer.setVisible(true);
            aNewViewer.setParentBrowser(this);
            miniDashboard = aNewViewer;
        } else {
            miniDashboard.setVisible(true);
            miniDashboard.toFront();
            miniDashboard.repaint();
        }
    }


    /**
     * Opens the login to server window.
     */
    public void openNewLoginToServer() {
        // Unlike the other pop-up windows, the login window receives this browser as its parent.
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Login to Merge PACS Server",
                itsImageViewerContainer,
                itsStudyLocator,
                ViewerType.LOGINTOAMICASSERVER, this); // pass the parent
        aNewViewer.setResizable(false);
        aNewViewer.setVisible(true);
    }

    /**
     * Opens StatDX in a new browser window.
     */
    public void openNewStatdx() {
        TorvodorBrowser aNewViewer = new TorvodorBrowser("StatDX",
                itsImageViewerContainer,
                itsStudyLocator,
                ViewerType.STATDX, null);
        aNewViewer.setVisible(true);
    }

    public JPanel getBrowserContainer() {
        return itsViewerContainer;
    }

    /**
     * This is the entry point for getting the tab that the study selection part
     * of the patient dashboard is in.
     */
    public Component getStudySelectionComponent(String theStudyInstanceUID) {
        PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
        if (aPatientdashboardAndStudySelectionView != null) {
            return aPatientdashboardAndStudySelectionView.getBottomComponent();
        }
        return null;
    }

    /**
     * Returns the worklist launcher of the patient dashboard for the given study.
     */
    public WorklistLauncher getWorklistLauncher(String theStudyInstanceUID) {
        PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
        if (aPatientdashboardAndStudySelectionView != null) {
            return aPatientdashboardAndStudySelectionView.getWorkListLauncher();
        }
        return null;
    }

    public ImageViewerContainer getPrimaryImageViewerContainer() {
        return itsImageViewerContainer;
    }

    public boolean isStudyOpened(String theStudyInstanceUID) {
        PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
        if (aPatientdashboardAndStudySelectionView != null) {
            // Open means at least one open count for the study; an unknown UID gives false.
            return aPatientdashboardAndStudySelectionView.getCountOpen() >= 1;
        }
        return false;
    }

    public void loadCDViewer(String theLocalDicomDirURL) {
        itsLocalDicomDirURL = theLocalDicomDirURL;
        // Stored first so the URL is already set when openViewer runs.
        openViewer(ViewerType.CDVIEWER, "CD/DVD Viewer".toUpperCase());
        // update the view label and titles
        getViewOptionLabel().setText("CD/DVD Viewer".toUpperCase());
        setBrowserTitle();
        setPageTitle();
        setVisible(true);
    }

    @Override
    public void thirdPartySyncStateChanged(String theStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState theButtonState) {
        // the refresh is scheduled on the EDT
        refereshThirdPartyIconState();
    }

    /**
     * Refresh third party sync icon on studyTab.
     */
    private void refereshThirdPartyIconState() {
        // Walks every tab. Only dashboard tabs whose tab component is a DashboardTabRenderer get
        // an icon.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int aTabCount = itsDashboards.getTabCount();
                ThirdPartySyncButtonManager aThirdPartySyncButtonManager = ThirdPartySyncButtonManager.getInstance();
                for (int anIndex = 0; anIndex < aTabCount; anIndex++) {
                    Component aTabComponentAt = itsDashboards.getComponentAt(anIndex);
                    if (aTabComponentAt instanceof PatientdashboardAndStudySelectionView) {
                        final PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                                (PatientdashboardAndStudySelectionView) aTabComponentAt;
                        final String aStudyInstanceUID = aPatientdashboardAndStudySelectionView.getStudyInstanceUID();
                        final ThirdPartySyncButtonManager.ThirdPartySyncState aSyncButtonStatus =
                                aThirdPartySyncButtonManager.getThirdPartySyncButtonStatus(aStudyInstanceUID);

                        Component aDashboardTab = itsDashboards.getTabComponentAt(anIndex);
                        if (aDashboardTab instanceof DashboardTabRenderer) {
                            final DashboardTabRenderer aLabel = (DashboardTabRenderer) aDashboardTab;
                            // Only OWNS_SYNC shows the synched icon; every other state, including
                            // null, shows the plain sync icon.
                            if (aSyncButtonStatus == ThirdPartySyncButtonManager.ThirdPartySyncState.OWNS_SYNC) {
                                aLabel.setIcon(LoadImages.getImage("patdashboard/tabSynchedIcon.svgt", 16));
                            } else {
                                aLabel.setIcon(LoadImages.getImage("patdashboard/tabSynchIcon.svgt", 16));
                            }
                        }
                    }
                }
            }
        };
        // invokeLater only queues the task, so failures inside run() are not caught by this block.
        try {
            SwingUtilities.invokeLater(runnable);
        } catch (Exception anException) {
            itsLogger.warn("Error while refreshing the third party sync icon status.", anException);
        }
    }

    /**
     * Returns true if the URL starts with http or https.
     */
    private boolean isValidURL(final String theURL) {
        return theURL != null && (theURL.toLowerCase().startsWith("http") || theURL.toLowerCase().startsWith("https"));
    }

    /**
     * Selects the patient dashboard tab of the given study.
     */
    public void selectPatientDashboard(final String studyInstanceUID) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                        itsDashboardAndStudySelectionViewList.get(studyInstanceUID);

                if (aPatientdashboardAndStudySelectionView != null) {
                    // With one dashboard there is no other tab to switch to, so the viewer is
                    // always shown directly.
                    boolean expliciltySelectImageViewer = !isPatientDashboardHasMutipleTab();
                    if (isPatientDashboardHasMutipleTab()) {
                        int oldSelectedIndex = itsDashboards.getSelectedIndex();
                        itsDashboards.setSelectedComponent(aPatientdashboardAndStudySelectionView);
                        // JTabbedPane fires no change event when the selected index stays the
                        // same, so the viewer is shown here in that case.
                        expliciltySelectImageViewer = itsDashboards.getSelectedIndex() == oldSelectedIndex;
                    }
                    if (expliciltySelectImageViewer) {
                        // single tab, or the selected tab did not change
                        showSelectedTabComponentViewer(aPatientdashboardAndStudySelectionView.getDashboard());
                    }
                }
            }
        };
        SwingInvoker.invokeLater(runnable);
    }

    public boolean isPatientDashboardHasMutipleTab() {
        // Counts studies in the shared map across all windows, not tabs in this pane.
        return itsDashboardAndStudySelectionViewList.size() > 1;
    }

    public void setIMUserStatusIcon(ImageIcon aStatusIcon) {
        itsTorvodorBrowserActionPanel.setIMUserStatusIcon(aStatusIcon);
    }

    /**
     * Sets up the header components for the given viewer type.
     */
    private void loadHeaderComponentsBasedOnView(final ViewerType theViewerType, boolean isPrimaryViewer) {
        if ((ViewerType.AMICASREALTIMESTUDYLIST == theViewerType)) {
            removeFromLeftTitleTextPanel(itsViewBtnMenu);
            initRTSLButtons(isPrimaryViewer);
            itsRealTimeStudyListPanel.buildSearchCriteriaPanelBasedOnVisibility();
        } else {
            removeRTSLComponents();
            if (itsTorvodorBrowserActionPanel != null) {
                itsTorvodorBrowserActionPanel.showComponents(true);
            }
        }
    }

    private void initRTSLButtons(boolean isPrimaryViewer) {
        JPanel aLeftPanel = getLeftPanel();
        // Clearing both panels first keeps repeated view switches from adding the same buttons
        // twice.
        removeComponents(aLeftPanel);
        // RealTimeStudyListButton button add without condition
        itsWorkListPanel.add(itsRealTimeStudyListPanel.getRealTimeStudyListButton());

        if (isPrimaryViewer) {
            final JPopupMenu aJPopupMenu = itsViewBtnMenu.getPopupMenu();
            ArrowIcon aDownArrow = new ArrowIcon(ArrowIcon.Orientation.DOWN, 11);
            final JButton aDownArrowButton =
                    WidgetFactory.getInstance().getJButton(aDownArrow);
            aDownArrowButton.setContentAreaFilled(false);
            aDownArrowButton.setForeground(Color.LIGHT_GRAY);
            aDownArrowButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent theE) {
                    // Places the menu one menu-button width to the left and 20 pixels below its
                    // stored position.
                    aJPopupMenu.show(
                            aDownArrowButton, aJPopupMenu.getX() - itsViewBtnMenu.getWidth(),
                            aJPopupMenu.getY() + 20);
                    notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMESTUDYLIST);
                }
            });
            itsWorkListPanel.add(aDownArrowButton);
            // listener for real time worklist button
            itsRealTimeStudyListPanel.getRealTimeStudyListButton().addMouseListener(customArrowButtonMouseListener);

            // Expects the worklist panel's first child to be a JPanel with at least four children.
            JPanel aPanal = ((JPanel) itsRealTimeStudyListPanel.getWorklistPanel().getComponent(0));
            // The compact layout applies when the window is narrower than half the screen plus 150
            // pixels. On a 1920-pixel screen that is below 1110: the action panel components are
            // hidden, component 1 is shown, and components 2 and 3 are hidden. componentResized
            // repeats this rule and the two must stay in step.
            if ((itsScreenSize.width / 2 + 150) > this.getWidth()) {
                itsTorvodorBrowserActionPanel.showComponents(false);
                aPanal.getComponent(1).setVisible(true);
                aPanal.getComponent(2).setVisible(false);
                aPanal.getComponent(3).setVisible(false);

            } else {
                itsTorvodorBrowserActionPanel.showComponents(true);
                aPanal.getComponent(1).setVisible(false);
                aPanal.getComponent(2).setVisible(true);
                aPanal.getComponent(3).setVisible(true);
            }
        }
        itsQuickFilterPanel.add(itsRealTimeStudyListPanel.getQuickFilterButton());
        itsWorkListPanel.add(itsRealTimeStudyListPanel.getWorklistPanel());

        if (itsUserHadAccessToQuickFilters) {
            aLeftPanel.add(itsQuickFilterPanel, BorderLayout.CENTER);
            // Collapse the quick filter unless its pinned status preference is set.
            itsRealTimeStudyListPanel.collapseQuickFilter(!PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", false));
        }
        aLeftPanel.add(itsWorkListPanel, BorderLayout.BEFORE_LINE_BEGINS);
        // Pin the saved worklist according to its pinned status preference.
        itsRealTimeStudyListPanel.pinRealTimeStudyList(PreferenceManager.getInstance().getPreferenceAsBoolean("savedWorklistPinnedStatus", false), false);

        // Since RTSL mouse menu will have listener added as mouse adapter and focus listener, remove and add again
        // if already present, other wise remove operation does nothing
        getTitlePane().removeMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());
        getTitlePane().addMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());
    }

    /**
     * Shows the drop down of the view button when the real time worklist button is pressed.
     */
    private class CustomArrowButtonMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent theMouseEvent) {
            final JPopupMenu aJPopupMenu = itsViewBtnMenu.getPopupMenu();
            // The view menu drops down only while the saved worklist panel is docked, but
            // edit-mode notification is always sent.
            if (itsRealTimeStudyListPanel.getSavedWorklistDockablePanel().isPanelDocked()) {
                aJPopupMenu.show(itsRealTimeStudyListPanel.getRealTimeStudyListButton(),
                        aJPopupMenu.getX(),
                        aJPopupMenu.getY() + 20);
            }
            notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMESTUDYLIST);
        }
    }

    private void removeComponents(JPanel theComponent) {

        if (theComponent != null) {
            // Assumes both RTSL panels are non-null; only the container is null-checked.
            theComponent.remove(itsWorkListPanel);
            theComponent.remove(itsQuickFilterPanel);
            itsQuickFilterPanel.removeAll();
            itsWorkListPanel.removeAll();
        }

    }

    private void removeRTSLComponents() {
        // Taking the view menu out and putting it back guarantees it appears once in the title
        // panel.
        removeFromLeftTitleTextPanel(itsViewBtnMenu);
        removeComponents(getLeftPanel());

        if (itsViewBtnMenu != null) {
            setLeftTitleTextPanel(itsViewBtnMenu);
        }

    }

    @Override
    public void componentResized(ComponentEvent theE) {
        if (itsTorvodorBrowserResizeListener != null) {
            itsTorvodorBrowserResizeListener.notifyResizableListener(getWidth());
        }

        if (itsRealTimeStudyListPanel != null) {
            JPanel aPanal = ((JPanel) itsRealTimeStudyListPanel.getWorklistPanel().getComponent(0));
            if (itsViewType == ViewerType.AMICASREALTIMESTUDYLIST && isPrimaryTorvodorBrowser()) {
                if ((itsScreenSize.width / 2 + 150) > this.getWidth()) {
                    itsTorvodorBrowserActionPanel.showComponents(false);

                    aPanal.getComponent(1).setVisible(true);
                    aPanal.getComponent(2).setVisible(false);
                    aPanal.getComponent(3).setVisible(false);
                } else {
                    itsTorvodorBrowserActionPanel.showComponents(true);
                    aPanal.getComponent(1).setVisible(false);
                    aPanal.getComponent(2).setVisible(true);
                    aPanal.getComponent(3).setVisible(true);
                }
            } else {
                // Windows that are not primary, or not on the real-time study list, always use the
                // wide layout whatever their width.
                itsTorvodorBrowserActionPanel.showComponents(true);
                aPanal.getComponent(1).setVisible(false);
                aPanal.getComponent(2).setVisible(true);
                aPanal.getComponent(3).setVisible(true);
            }
        }
    }

    @Override
    public void componentMoved(ComponentEvent theE) {
    }

    @Override
    public void componentShown(ComponentEvent theE) {
    }

    @Override
    public void componentHidden(ComponentEvent theE) {
    }

    // Holds a single listener; each call replaces the previous one, and null clears it.
    public void addTorvodorBrowserFocusListener(TorvodorBrowserFocusListener theTorvodorBrowserFocusListener) {
        this.itsTorvodorBrowserFocusListener = theTorvodorBrowserFocusListener;
    }

    public interface TorvodorBrowserFocusListener {
        public void notifyTorvodorBrowserFocusListener(boolean hasFocus);
    }

    // Holds a single listener; each call replaces the previous one.
    public void addTorvodorBrowserResizeListener(TorvodorBrowserResizeListener theTorvodorBrowserResizeListener) {
        this.itsTorvodorBrowserResizeListener = theTorvodorBrowserResizeListener;
    }

    public interface TorvodorBrowserResizeListener {
        public void notifyResizableListener(int Xwidth);
    }

    public String getServerURL() {
        return itsStudyLocator.getServerURL();
    }

    public ImageViewerContentPane getImageViewerContentPane() {
        return itsImageViewerContainer.getImageViewerContentPane();
    }

    private void notifyViewerTypeToChangeWorklistFromEditMode(ViewerType theViewerType) {
        // Does nothing when no launcher is registered for the type.
        WorklistLauncher aWrkLauncher = itsWorklistLauncherMap.get(theViewerType);
        if (aWrkLauncher != null) {
            aWrkLauncher.getWorklistDisplay().notifyEditModeChanged();
        }
    }

    // Returns the shared static map itself, so callers' changes affect every browser.
    public static HashMap<String, PatientdashboardAndStudySelectionView> getDashboardAndStudySelectionViewList() {
        return itsDashboardAndStudySelectionViewList;

    }

    private class BrowserAvailabilityListener implements AvailabilityStatusChangeListener {
        @Override
        public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event) {

            WorklistLauncher launcher = null;

            for (Map.Entry<String, AvailabilityStatusClient.AvailabilityStatusContainer> entry : event.getUnmodifiableStatusMap().entrySet()) {
                // only studies whose availability status is 101
                if (entry.getValue().getAvailabilityStatus() == 101) {
                    String studyInstanceUID = entry.getKey();
                    boolean autoLaunchInPrimary = false;
                    boolean autoLaunchInSecondary = false;

                    // A primary launch matches only the single last-launched UID. A secondary
                    // launch is checked only when the study is not that UID.
                    if (studyInstanceUID.equals(AvailabilityStatusManager.getLastLaunchInPrimarySUIDToTriggerRetrieve())) {
                        autoLaunchInPrimary = true;
                    } else if (AvailabilityStatusManager.didLaunchInSecondaryTriggerRetrieve(studyInstanceUID)) {
                        // With a limit of 3, a secondary auto-open happens with 0 to 3 viewers
                        // open and is skipped at 4.
                        if (ViewerApplicationState.getViewerCount() <= AvailabilityStatusManager.getMaxNumViewersOpenForSecondaryAutoOpen()) {
                            autoLaunchInSecondary = true;
                        }
                        // The secondary trigger is cleared whether or not the viewer limit allowed
                        // the auto-open, so each trigger is used at most once.
                        AvailabilityStatusManager.removeLaunchInSecondaryTriggeredRetrieve(studyInstanceUID);
                    }

                    // Studies that match neither trigger are passed over without resolving a
                    // launcher.
                    if (!autoLaunchInPrimary && !autoLaunchInSecondary) {
                        continue;
                    }

                    // find a launcher to use, use the primary browser's, and see if that's null
                    if (launcher == null) {
                        launcher = itsWorklistLauncherMap.get(itsViewType);

                        if (launcher == null) {
                            // check to make sure it isn't null, try and set it to be one of the other launchers
                            for (WorklistLauncher tempLauncher : itsWorklistLauncherMap.values()) {
                                if (tempLauncher != null) {
                                    launcher = tempLauncher;
                                    break;
                                }
                            }
                            if (launcher == null) {
                                itsLogger.warn("The primary TorvodorBrowser does not have a WorklistLauncher that can be used to automatically launch a retrieved study.  Automatic launch will not occur.");
                                // Returning here abandons the remaining entries of this event, not
                                // just the current study.
                                return;
                            }
                        }
                    }

                    Study study = launcher.getImageViewerContainer().getStudyManager().getStudy(studyInstanceUID);

                    if (autoLaunchInPrimary) {
                        launcher.launchViewer(studyInstanceUID, study);
                    } else if (autoLaunchInSecondary) {
                        launcher.launchViewer2(studyInstanceUID, true, study);
                    }
                }
            }

        }
    }

    public void removeStudyInstanceUIDFromWorklistStudyList(String theStudyInstanceUID) {
        itsWorklistStudyList.remove(theStudyInstanceUID);
    }

    public void addToSkippedSuids(String currentStudyInstanceUID) {
        synchronized (skippedSuids) {
            // Putting an already skipped UID again restarts its two-minute expiry.
            skippedSuids.put(currentStudyInstanceUID, Instant.now());
        }
    }

    public boolean isSuidExistInSkippedMap(String currentStudyInstanceUID) {
        synchronized (skippedSuids) {
            return skippedSuids.containsKey(currentStudyInstanceUID);
        }
    }

    // Expiry happens only here. isSuidExistInSkippedMap does not check age, so a stale entry still
    // counts as skipped until this runs.
    public void removeSkippedSuids() {
        synchronized (skippedSuids) {
            Set<Map.Entry<String, Instant>> setOfEntries = skippedSuids.entrySet();

            Iterator<Map.Entry<String, Instant>> it = setOfEntries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Instant> userEntry = it.next();

                // toMinutes truncates, so an entry is dropped only once it is at least two whole
                // minutes old. Skipped 119 seconds ago gives 1 and is kept; at 120 seconds it
                // gives 2 and is removed.
                long timeDiff = Duration.between(userEntry.getValue(), Instant.now()).toMinutes();

                if (timeDiff > 1) {
                    it.remove();
                }

            }
        }
    }

    // Uses the browser's own monitor, a different lock from skippedSuids, so holding one does not
    // order access to the other.
    public synchronized ExamKey getActiveExamKey() {
        return activeExamKey;
    }

    public synchronized void setActiveExamKey(ExamKey activeExamKey) {
        this.activeExamKey = activeExamKey;
    }

}
