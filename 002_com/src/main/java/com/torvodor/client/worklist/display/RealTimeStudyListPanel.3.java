package com.torvodor.client.worklist.display;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPaneChangeListner;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Builds the real-time study list view: the search criteria model, the quick filter and saved
 * worklist flyouts, and the worklist itself. It also listens for browser focus, resize and
 * modality checkbox changes.
 */
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener {

    private DynamicSplitPane itsSplitPane;  //Used to show worklist split in two panes

    private DynamicSplitPane itsTreeViewWorklistSplitPane;

    private JPanel itsRTSLSavedWorklistPanel;

    // A search criteria type -> search criteria UI element map (so we can get
    // the desired UI element quickly given the search type.
    private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

    // A workflow status dimension id -> workflow status search criteria UI element map
    private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;


    private CredentialServiceClient itsCredentialService;

    // A map of a criteria type and a list of its term history
    private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory;


    // A Vector of all possible search criteria UI elements
    private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;

    // A Vector of other miscellaneous search criteria UI elements
    private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsOtherSearchCriteria;

    // A Vector of free text search criteria UI elements
    private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsFreeTextSearchCriteria;

    // A Vector of list search criteria UI elements
    private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsListSearchCriteria;

    // A Vector of list WorkflowStatus search criteria UI elements. This is handled separately
    // as WorkflowStatuses can have hierarchy (a status can have substatuses).
    private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

    // A list of search criteria user has seen, set from user preference.
    private Vector<String> itsStudySearchCriteriaVisibilityPreference;

    // A list of true search criteria set from server property string. These are the only ones user
    // has access to.
    private Vector <String> itsStudySearchCriteriaAvailabilityProperty;

    // Search criteria names the user has seen before but which are not available now.
    // Entries are removed as the matching criteria get added, so what remains
    // can be reported to the user as no longer available.
    private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

    // Used in Date Range combo box only. Each DateRange object has an associated
    // enum which is used for further logic conditional check.
    private Vector<OSCQueryPageSearchPanel.DateRange> itsDateRange;
    private Vector<String> itsDateRangeListProperty;

    // Used in Modality combo box
    private Vector<String> itsModalityList;
    private Vector<String> itsModalityListProperty;

    // Used in Due in combo box
    private Vector<String> itsDueInList;
    private Vector<String> itsDueInListFromPropertyFile;


    private RtslComponentListener itsRtslComponentListener;

    private JPanel itsPerformSearchContainerPanel;
    private JPanel itsSavedSearchesPanel;

    private WorklistPanel itsWorklistPanel;
    private WorklistLauncher itsWorklistLauncher;
    private CustomArrowButton itsRealTimeStudyListButton;
    private FlyoutDockablePanel itsQuickFiltersDockablePanel;
    private FlyoutDockablePanel itsSavedWorklistDockablePanel;
    private boolean isQuickfilter = false;

    // This boolean will be false, unless the user has an explicit ANY REGION privilege. Otherwise, this will
    // default to false.
    private boolean itsUserHasAnyRegionPrivilege = false;

    // This boolean will be required to see the QC Criteria Widget
    private boolean itsUserHasQcOperationPrivilege = false;

    private JPanel itsRTSLWorklistPanel;

    private JPanel itsRTSLPanel;

    /**
     * Rebuilds every criteria collection and map from scratch. The visibility preference,
     * availability property, modality, due-in and date-range property vectors, and
     * itsCredentialService must all be non-null first. The two privilege flags must also already
     * hold their final values, since they are only read here.
     */
    private void initModel() {

        // Initialize map between search type and search criteria UI element
        itsTypeAndSearchCriteriaMap = new HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria>();
        itsWorkflowStatusDimensionAndSearchCriteriaMap = new HashMap<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria>();

        // Get custom tag names from the custom tag configuration file
        Vector<String> aCustomTagList = new Vector<String>();
        // A null map from the configuration manager simply means no custom tag criteria are added.
        Map<String, String> itsCustomTagMap = CustomTagConfigurationManager.getInstance().getCustomTagDisplayName();
        if(itsCustomTagMap!=null){
            aCustomTagList.addAll(itsCustomTagMap.values());
        }

        // Initialize miscellaneous search criteria UI element
        itsOtherSearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        // Start and End Date go only into the miscellaneous list and the map. They never enter
        // itsStudySearchCriteria, so they bypass the availability check and
        // loadUserInputHistories.
        OSCQueryPageSearchPanel.BasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria("Start Date", OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE, "");
        itsOtherSearchCriteria.addElement(aSearchCriteria);
        itsTypeAndSearchCriteriaMap.put(OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE, aSearchCriteria);
        aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria("End Date", OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE, "");
        itsOtherSearchCriteria.addElement(aSearchCriteria);
        itsTypeAndSearchCriteriaMap.put(OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE, aSearchCriteria);

        itsStudySearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        // Must be built before any addSearchCriteria or addWorkflowStatusSearchCriteria call,
        // because each call removes its own key from this copy. Whatever is left afterwards is a
        // preferred criterion that was never added. The visibility preference must already be
        // non-null here.
        itsStudySearchCriteriaVisibleButNotAvailable = new Vector<String>(itsStudySearchCriteriaVisibilityPreference);

        itsFreeTextSearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        itsListSearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        itsWorkflowStatusListSearchCriteria = new Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria>();

        // Initialize the search criteria UI element
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.DATEOFBIRTH, "Date of Birth", "", true, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.DATERANGE, "Date Range", "", true, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.PHYSICIAN, "Physician", "", true, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTNAME, "Patient Name", "", true, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY, "Modality", "Any", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.STUDYDESCRIPTION, "Study Description", "", true, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY, "Facility", "Any", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.MRN, CustomUILabels.getLabel("MRN_DISPLAY_STRING"), "", false, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.ACCESSIONNUMBER, "Accession Number", "", false, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA, "QC Criteria", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.STATIONNAME, "Station Name", "", false, true);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.IPID, "IPID", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION, "Location", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS, "Order Status", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY, "Specialty", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS, "Patient Class", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY, "Order Priority", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.REGION, "Region", "", true, false);
        addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN, "Due in", "", true, false);

        // Needs itsCredentialService to be set. Region is forced visible only when the user lacks
        // the any-region privilege and has licensure regions.
        boolean aRegionWidgetShouldAlwaysBeVisible =((!itsUserHasAnyRegionPrivilege) && (itsCredentialService.getLicensureRegionsForUser()!=null));
        // REGION, FACILITY and QCCRITERIA are absent from the map when the server property omits
        // them, hence the null checks.
        if (itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.REGION)!=null)
             itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.REGION).setIsAlwaysVisible(aRegionWidgetShouldAlwaysBeVisible);

        // Facility Widget is dependent on the user having ANY REGION
        boolean anFacilityWidgetShouldAlwaysBeVisible =((!itsUserHasAnyRegionPrivilege) && (itsCredentialService.getFacilitiesForUser()!=null));
        if (itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY)!=null)
             itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY).setIsAlwaysVisible(anFacilityWidgetShouldAlwaysBeVisible);

        // QC Criteria Widget is dependent on the user having QC operation privilege
        boolean aQcWidgetShouldAlwaysBeVisible =(!itsUserHasQcOperationPrivilege);
        if (itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA)!=null)
             itsTypeAndSearchCriteriaMap.get(OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA).setIsAlwaysVisible(aQcWidgetShouldAlwaysBeVisible);

        // Add search UI elements for custom tags.
        initializeCustomTagSearchCriterias(aCustomTagList);

        // Add all modality names from the property list.
        itsModalityList = new Vector<String>();
        if(itsModalityListProperty.size() > 0){
            itsModalityList.addAll(itsModalityListProperty);
        }

        // Initialize "Due In" ranges ("<= x" for each value, "> last value") for the combo box
        itsDueInList = new Vector<String>();
        if(itsDueInListFromPropertyFile.size() > 0){
            for(String aDueIn: itsDueInListFromPropertyFile){
                itsDueInList.add("<= " + aDueIn);
            }
            // Example: the property "1", "4", "24" gives "<= 1", "<= 4", "<= 24", "> 24". The last
            // item repeats only the final value, so the property is expected in ascending order.
            // The size check above keeps get(size - 1) from failing on an empty list.
            itsDueInList.add("> " + itsDueInListFromPropertyFile.get(itsDueInListFromPropertyFile.size() - 1));
        }

        // Initialize the list of date ranges (presets dates) that a user may select.

        itsDateRange = new Vector<OSCQueryPageSearchPanel.DateRange>();
        // Names that DateRange.fromString does not recognise return null and are dropped, so the
        // combo box may hold fewer entries than the property lists.
        for(String aRequestedDateRange: itsDateRangeListProperty){
            OSCQueryPageSearchPanel.DateRange aDateRange = OSCQueryPageSearchPanel.DateRange.fromString(aRequestedDateRange);
            if(aDateRange != null){
                itsDateRange.addElement(aDateRange);
            }
        }

        // Intialize search criteria history
        itsSearchCriteriaHistory = new HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>>();

        // Initialize all possible WorkflowStatus dimensions, and all workflowstatuses under each dimension.
        initializeWorkflowStatusSearchCriteriaUI();

    }

    // Add a normal type of UI element to various data structures where it belongs.
    private void addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType sc, String name, String defaultVal, boolean allowPersist, boolean isFreeTextSearchCriteria) {
        addSearchCriteria(sc, name, defaultVal, allowPersist, isFreeTextSearchCriteria, true);
    }

    /**
     * allowPersist decides whether typed values are reloaded from preferences.
     * isFreeTextSearchCriteria picks the free-text list or the list-criteria list.
     */
    private void addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType sc, String name, String defaultVal, boolean allowPersist, boolean isFreeTextSearchCriteria, boolean checkAgainstServerProperty) {

        // If this UI search criteria is available to user, add it to data structures

        if (itsStudySearchCriteriaAvailabilityProperty.contains(sc.toString()) || (!checkAgainstServerProperty)) {
            OSCQueryPageSearchPanel.BasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria(name, sc, defaultVal, allowPersist);
            if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString()))
                aSearchCriteria.setIsVisible(true);

            itsStudySearchCriteria.addElement(aSearchCriteria);
            itsTypeAndSearchCriteriaMap.put(sc, aSearchCriteria);
            // Vector.remove drops only the first matching entry, so a key listed twice in the
            // preference still leaves one copy behind.
            itsStudySearchCriteriaVisibleButNotAvailable.remove(sc.toString());

            if ( isFreeTextSearchCriteria )
                itsFreeTextSearchCriteria.addElement(aSearchCriteria);
            else
                itsListSearchCriteria.addElement(aSearchCriteria);
        }

        // If this UI search criteria is not available to user, simple ignore it and do nothing
    }

    // Add a WorkflowStatus type of UI element to various data structures where it belongs.
    private void addWorkflowStatusSearchCriteria(WorkflowStatusDimension dimension) {

        // Workflow status criteria skip the availability property entirely and are keyed by
        // dimension id, not by search type.
        OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria(dimension.getName(),
                dimension.getDimId(), "Any", true);
        if (itsStudySearchCriteriaVisibilityPreference.contains(String.valueOf(aSearchCriteria.getSearchCriteriaType())))
            aSearchCriteria.setIsVisible(true);

        // First, get a list of all possible criteria values (which is basically workflow statuses)
        // under this dimension. Sort it in alphabetical order for future display in UI.
        Vector<WorkflowStatus> statusValues = new Vector<WorkflowStatus>();
        // Each WorkflowStatusD is copied into a WorkflowStatus holding only its id and display
        // name.
        for (WorkflowStatusD status : dimension.getWorkflowStatuses()) {
            statusValues.add(new WorkflowStatus(status.getStatusId(), status.getDisplayName()));
        }
        // statusNameSorter is borrowed from a throwaway WorkflowStatus instance; statuses are
        // shown in this sorted order.
        Collections.sort(statusValues, new WorkflowStatus().statusNameSorter);
        aSearchCriteria.setAllValues(statusValues);

        itsWorkflowStatusDimensionAndSearchCriteriaMap.put(dimension.getDimId(), aSearchCriteria);
        // The preference and leftover lists hold dimension ids as decimal strings for these
        // criteria.
        itsStudySearchCriteriaVisibleButNotAvailable.remove(String.valueOf(dimension.getDimId()));
        itsWorkflowStatusListSearchCriteria.addElement(aSearchCriteria);

    }


    /**
     * Call after initModel; it reads only itsStudySearchCriteria and skips criteria that do not
     * allow persisted values. The key is the simple class name, a dot and the criteria name. For
     * example, "Patient Name" is read from "RealTimeStudyListPanel.Patient Name" under this
     * package's user node.
     */
    private void loadUserInputHistories() {
        String aSimpleClassName = this.getClass().getSimpleName();

        // To get user preferences based on the package of the class
        Preferences aPreferences = Preferences.userNodeForPackage(this.getClass());
        for (OSCQueryPageSearchPanel.BasicSearchCriteria aSearchCriteria : itsStudySearchCriteria) {
            if ((aSearchCriteria != null) && (aSearchCriteria.allowPersistValues())) {
                // Try to get the user history using the simple class of the class and the name of
                // the search criteria
                String aUserInputHistory = aPreferences.get(aSimpleClassName + "." + aSearchCriteria.getCriteriaName(), null);

                if (aUserInputHistory != null) {
                    // Format of the stored history is a \n separated list
                    String[] aUserInputs = aUserInputHistory.split("\n");
                    for (String aUserInput : aUserInputs) {
                        addUserInputToHistory(aSearchCriteria, aUserInput, true);
                    }
                }
            }
        }
    }


    /**
     * This method initializes this panel for Patient Dashboard Use Case.
     */
    private void initPatientDashBoardGUI(RealTimeStudyListPanel thePanel) {

    setLayout( new BorderLayout( ));

    // Create worklist panel, search panel and buttons
    createWorklistPanel(thePanel);
    createSearchPanel();
    createRealTimeStudyListButton(false);

    createQuickFilterButton(false);

    itsSplitPane = new DynamicSplitPane( JSplitPane.VERTICAL_SPLIT );
    itsTreeViewWorklistSplitPane = new DynamicSplitPane (JSplitPane.HORIZONTAL_SPLIT );

    // panel container used to hold Quick Filter panel and Worklist Panel
    itsRTSLPanel = WidgetFactory.getInstance().getJPanel( new BorderLayout( ));

    // panel container used to hold Worklist Panel
    itsRTSLWorklistPanel =WidgetFactory.getInstance().getJPanel( new BorderLayout( ));

    //Container to hold quick filter panel
    JPanel aRTSLQuickFilterPanel = WidgetFactory.getInstance().getJPanel( new BorderLayout( ));

    //Container to hold saved worklist panel
    itsRTSLSavedWorklistPanel =WidgetFactory.getInstance().getJPanel( new BorderLayout( ));

    //Container to hold header panel and worklist panel
    JPanel aRTSLBodyPanel =WidgetFactory.getInstance().getJPanel( new BorderLayout( ));

    // isQuickfilter is still false here; it is switched to true below for the saved worklist
    // flyout and stays true afterwards.
    itsQuickFiltersDockablePanel = new FlyoutDockablePanel(isQuickfilter, aRTSLQuickFilterPanel, itsPerformSearchContainerPanel);

    itsQuickFiltersDockablePanel.setName("flyoutDockablePanel_PtDashboard_QuickFilter");
    // A zero divider size hides the drag bar, so the user cannot resize the panes directly.
    itsSplitPane.setDividerSize( 0 );
    // add component listener for the DockablePanel in order to get UI events
    itsQuickFiltersDockablePanel.addComponentListener(itsRtslComponentListener);

    // Add the Worklist Panel and Quick panel containers to their respective other containers ;
    aRTSLBodyPanel.add( itsWorklistPanel, BorderLayout.CENTER );

    // The saved worklist panel is created with the flag set
    isQuickfilter = true;
    itsSavedWorklistDockablePanel = new FlyoutDockablePanel(isQuickfilter, itsRTSLPanel, itsSavedSearchesPanel, itsRealTimeStudyListButton);

    // getHeight() returns 0 if this panel has not been laid out yet, so these bounds carry only a
    // real width.
    itsSavedWorklistDockablePanel.setMinimumSize(new Dimension(100,getHeight()));
    itsSavedWorklistDockablePanel.setMaximumSize(new Dimension(300,getHeight()));
    // Width 250 matches the divider location and top component width set below.
    itsSavedWorklistDockablePanel.setPreferredSize( new Dimension(250,itsSavedSearchesPanel.getHeight()));
    itsSavedWorklistDockablePanel.setName("flyoutDockablePanel_PtDashboard_Worklist");
    itsTreeViewWorklistSplitPane.addDynamicSplitPaneListner(new DynamicSplitPaneChangeListner()
    {
            @Override
            public void splitPaneChanged(int theOldX, int theOldY, int theNewX, int theNewY)
            {
                    // Keeps the sliding saved-worklist panel aligned with the new divider x
                    // position.
                    itsSavedWorklistDockablePanel.refreshSlidePanel(itsSavedWorklistDockablePanel.getPreferredSize().height , theNewX);
            }
    });
    itsSavedWorklistDockablePanel.addDockStatusListener( new FlyoutDockablePanel.DockStatusListener() {
        @Override
        public void dockStatusChanged( FlyoutDockablePanel.FlyoutStatus status ) {
            // Docking or undocking the saved worklist changes which worklist counts must be
            // registered.
            RealTimeStudyListPanel.this.updateWorklistCountRegistration();
        }

    });
    itsTreeViewWorklistSplitPane.setDividerSize( 0 );

    itsRTSLWorklistPanel.add( aRTSLBodyPanel, BorderLayout.CENTER );
    itsTreeViewWorklistSplitPane.setTopComponent( itsRTSLSavedWorklistPanel );
    itsTreeViewWorklistSplitPane.setBottomComponent(    itsRTSLWorklistPanel );
    // The divider is moved only when docked, but the top width is set either way so it is ready
    // when the panel docks.
    if (itsSavedWorklistDockablePanel.isPanelDocked()){
            itsTreeViewWorklistSplitPane.setDividerLocation(250);
    }
    itsTreeViewWorklistSplitPane.setTopComponentWidth(250);
    aRTSLQuickFilterPanel.setOpaque( true );
    // 20 and 31 are the ScrollPaneConstants values for a vertical scrollbar as needed and no
    // horizontal scrollbar.
    JScrollPane aScrollPane = new JScrollPane(aRTSLQuickFilterPanel, 20, 31);
    itsSplitPane.setTopComponent(aScrollPane);
    itsSplitPane.setBottomComponent( itsTreeViewWorklistSplitPane );
    // The divider and the top component height must use the same value. For example, a preferred
    // flyout height of 160 puts the divider at 200.
    itsSplitPane.setDividerLocation( itsQuickFiltersDockablePanel.getPreferredSize().height+40 );

    // Set the size of the quickfilter panel based on the panels height
    // +40 is to provide the Apply button for quickfilter
    itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getPreferredSize().height+40);

    // Add the split pane to the container
    itsRTSLPanel.add( itsSplitPane, BorderLayout.CENTER );
    add( itsRTSLPanel, BorderLayout.CENTER );

    // Add component listener to get UI resize events, in order to resize quickfilter, etc.
    addComponentListener( itsRtslComponentListener );

    // Add worklist panel to be dropable
    initWorklistDrop( );

    // Clear the worklist launcher
    itsWorklistLauncher.clear();
}

}
