package com.torvodor.client.worklist.display;

import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.client.worklist.display.widget.WorklistMenu;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistCountAggregator;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.DateQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.TabbedButton;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class RealTimeStudyListPanel extends JPanel
  implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{

  /**
   * Required because JPanel is Serializable.
   */
  private static final long serialVersionUID = 8758754958787L;

  private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

  /**
   * Arrays.asList returns a fixed-size list. Calling add or remove on this or the other default
   * lists throws UnsupportedOperationException; only set is allowed.
   */
  private static final List<String> itsDefaultModalities = Arrays
      .asList(new String[] { "AU", "BI", "CD", "CR", "CT", "DD", "DG", "DX", "ECG", "ES", "GM", "HC", "IO", "LS", "MG", "MR", "NM", "OT",
        "PR", "PT", "PX", "RF", "RG", "RTDOSE", "RTIMAGE", "RTPLAN", "RTRECORD", "RTSTRUCT", "SM", "ST", "TG", "US", "XA", "XC" });

  private static final List<String> itsDefaultOrthoPacsModalities = Arrays.asList(new String[] { "CR", "CT", "DX", "MR", "PR", "OT", "US",
    "ES", "RF" });

  private static final List<String> itsDefaultDueIn = Arrays.asList(new String[] { "15m", "30m", "1h", "2h" });

  /**
   * Returns the shared static list itself, not a copy. Anything a caller adds or removes changes
   * the defaults for every panel.
   */
  public static List<DisplayColumn> getDefaultQWLDisplayColumns()
  {
    return itsDisplayDefaultColumns;
  }

  public static String getDefaultSortColumnForQWL()
  {
    return itsDefaultSortColumnForQueryWorkList;
  }

  public static boolean isDefaultSortAscending()
  {
    return itsDefaultSortAscending;
  }

  private static final int COMPONENT_SPACE = 115;

  private static final String SEARCH_CRITERIA = "SearchCriteria";

  private static final String DEFAULT_SEARCH_ITEM = "Any";

  public final static String USER_REGIONS_SEARCH_ITEM = "ME";

  public final static String INCLUDE_ORDERS = "Include Orders";

  public final static String INCLUDE_STUDIES = "Include Studies";

  public final static String DUPLICATE_MRN = "Duplicate MRN";

  public final static String EMPTY_ACCESSION_NUMBER = "Blank/No Accession Number";

  public final static String NO_QC_CRITERIA = "None";

  private final String ACCESSION_NUMBER = "Accession Number";

  public static final int DEFAULT_WORKLIST_ID = 2;

  private static final int MAXIMUM_HISTORY_SIZE = 10;

  private static final int CHARACTER_WIDTH = 5;

  private DynamicSplitPane itsSplitPane;

  private DynamicSplitPane itsTreeViewWorklistSplitPane;

  private int itsHorizontalDividerLocation;

  private JPanel itsRTSLSavedWorklistPanel;

  private static final List<String> itsDefaultDateRanges = Arrays.asList(new String[] { "3h",
                    "12",
                    "24",
                    "3d",
                    "7",
                    "15",
                    "30",
                    "60",
                    OSCQueryPageSearchPanel.DateRangeType.LAST6MONTHS
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.LAST12MONTHS
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.THISMONTH
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.LASTMONTH
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.THISYEAR
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.LASTYEAR
                            .toString(),
                    OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString(),
                    OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION.toString()
            });

  /**
   * The visible defaults are a subset of the available criteria. They leave out ACCESSIONNUMBER,
   * RESERVATION, REGION, ASSIGNMENT and QCCRITERIA, which stay available but are hidden at first.
   */
  private static final List<String> itsDefaultVisibleStudySearchCriteria = 
      Arrays.asList(new String[] { OSCQueryPageSearchPanel.SearchCriteriaType.DATERANGE.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.MRN.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTNAME.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.STUDYDESCRIPTION.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.PHYSICIAN.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.IPID.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.STUDYSTATUS.toString(),
          OSCQueryPageSearchPanel.SearchCriteriaType.LOCKEDBY.toString(), 
          OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN.toString() });

  private static final List<String> itsDefaultAvailableStudySearchCriteria = 
      Arrays.asList(new String[] { OSCQueryPageSearchPanel.SearchCriteriaType.DATERANGE.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.MRN.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTNAME.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.ACCESSIONNUMBER.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.STUDYDESCRIPTION.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.PHYSICIAN.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.IPID.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.STUDYSTATUS.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.RESERVATION.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.REGION.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.LOCKEDBY.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.ASSIGNMENT.toString(),
              OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA.toString() });

  /**
   * These criteria are rendered as check-box lists. FACILITY appears here but not in the default
   * available criteria.
   */
  private static final List<OSCQueryPageSearchPanel.SearchCriteriaType> itsCheckBoxSearchCriteriaList = Arrays.asList(new OSCQueryPageSearchPanel.SearchCriteriaType[] {
      OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY,
      OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY,
      OSCQueryPageSearchPanel.SearchCriteriaType.IPID,
      OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION,
      OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS,
      OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY,
      OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS,
      OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY,
      OSCQueryPageSearchPanel.SearchCriteriaType.STUDYSTATUS,
      OSCQueryPageSearchPanel.SearchCriteriaType.RESERVATION,
      OSCQueryPageSearchPanel.SearchCriteriaType.REGION,
      OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN,
      OSCQueryPageSearchPanel.SearchCriteriaType.ASSIGNMENT,
      OSCQueryPageSearchPanel.SearchCriteriaType.LOCKEDBY,
      OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA });

  /**
   * Defaults for worklist columns and the filters for study status.
   */
  private static final String itsDefaultQWLDisplayColumns =
      "Diagnostic,Patient Name,Date Of Birth, Age / Sex,Patient ID,Date - Time,Referring Physician,Procedure,Modality,Institution Name,Priors,Images,IPID";

  /**
   * An anonymous HashMap subclass filled by an instance initializer. It therefore needs its own
   * serialVersionUID. The sex label is looked up once, at class initialization, and then stays
   * fixed for the life of the class.
   */
  private static final HashMap<String, String> itsWorklistColumnsAliases = new HashMap<String, String>()
  {

    private static final long serialVersionUID = 6367564532615109347L;

    {
      put("Procedure", "Study Description");
      put("Referring", "Referring Physician");
      put("Age / Sex", "Age / " + ClientDisplayUtils.getLabel("Management.Patient.Sex"));
    }
  };

  private static final List<String> itsDefaultStudyStatus = Arrays
      .asList(new String[] { "Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final" });

  /**
   * The default double-click action "Study" is also the first entry of the default action list.
   */
  private static final String itsDefaultQWLActions = "Study,Study2,CD Burn,Teaching";

  private static final String itsDefaultQWLDoubleClickAction = "Study";

  private static final String itsDefaultQWLCacheQualifiers = "UR,OR,SC,UV,DI,PR,FI";

  private static Boolean itsDisplayWorklistCounts = null;

  private JPanel itsListBoxParentPanel;
  private JPanel itsStudyCriteriaParent;
  private JPanel itsAllStudyCriteriaPanel;
  private boolean itsToChangeLayout = false;
  private final String itsUserRegionsSymbol;
  private final String itsUserFacilitiesSymbol;

  private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

  private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;

  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, Component> itsTypeAndWidgetMap;

  private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;

  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, JLabel> itsTypeAndLabelMap;
  
  private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;

  private int itsParentWidth = 0;

  private FilterWorklistEntry itsFilterWorklistEntry;

  private final Dimension itsScreenSize;

  /** Server URL. */
  private String itsServerURL;

  /**
   * Indicates the worklist is being loaded.
   */
  private boolean worklistLoading = false;

  /**
   * Worklist id waiting to be loaded, or -1 if none.
   */
  private int pendingWorklistId = -1;

  private final WorklistManagementService worklistService;

  private CredentialServiceClient itsCredentialService;

  private ImageViewerContainer itsImageViewerContainer;

  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;

  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsOtherSearchCriteria;

  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsFreeTextSearchCriteria;

  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsListSearchCriteria;

  private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

  private Vector<String> itsStudySearchCriteriaVisibilityPreference;

  private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

  private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

  private Vector<OSCQueryPageSearchPanel.DateRange> itsDateRange;

  private Vector<String> itsDateRangeListProperty;

  private Vector<String> itsModalityList;

  private Vector<String> itsModalityListProperty;

  private Vector<String> itsDueInList;

  private Vector<String> itsDueInListFromPropertyFile;

  private RtslActionListener itsRtslActionListener;

  private RtslComponentListener itsRtslComponentListener;

  private JPanel itsSearchPanel;

  private JPanel itsSearchSplitPane;

  private static String DEFAULT_EDIT_BUTTON_ICON = "editbutton.png";

  /**
   * Loaded once at class initialization and shared by every instance.
   */
  public static Icon itsDefault_edit_button_icon = ImageLoader.getImageIcon(DEFAULT_EDIT_BUTTON_ICON);

  private JPanel itsPerformSearchContainerPanel;

  private JPanel itsSavedSearchesPanel;

  private WorklistPanel itsWorklistPanel;

  private WorklistLauncher itsWorklistLauncher;

  private JPanel itsStudyCriteriaPanel;


  private DateRangeQueryPanel itsPatientStudyDatePanel;
  private DateQueryPanel itsDateOfBirthPanel;



  private JMenuItem itsDeleteWorklistMenuItem;

  private JMenuItem itsSetAsDefaultMenuItem;

  private JMenuItem itsReloadWorklistsMenuItem;

  private JMenuItem itsResetMyColumnDefaultsMenuItem;

  private JMenuItem itsRestoreMyColumnDefaultsMenuItem;

  private JButton itsResetButton;

  private JButton itsSearchButton;

  private JButton itsSaveButton;

  private CheckBoxList itsModality;

  private JButton itsSavedWorkListPinnableButton;

  private WorklistTree itsWorkListJtree;

  private CustomArrowButton itsRealTimeStudyListButton;

  private TabbedButton itsQuickFilterButton;

  private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;

  private JMenuItem itsRestoreSystemColumnDefaultsMenuItem;

  /**
   * Fixed at class load from the light UI setting, like the other LookAndFeelManager-based statics
   * below. Switching the UI later does not update them.
   */
  private static int itsTextFieldsColumns = (LookAndFeelManager.useLightUI() ? 4 : 8);

  private static final String QUICK_FILTERS = "Quick Filters";

  private static final String REAL_TIME_STUDY_LIST = "RealTime Study List";

  public static final String TEMP_QUERY_WORKLIST_NAME = "Custom Search";

  private static final String DISPLAY_QUERY_RESULTS_IN_WORKLISTMODE_PROPERTY_FLAG =
      "Torvodor.RealTimeStudyList.DisplayQueryResultsInWorklistMode";

  private static final String TRUE = "true";

  private static final String FALSE = "false";

  private FlyoutDockablePanel itsQuickFiltersDockablePanel;

  private FlyoutDockablePanel itsSavedWorklistDockablePanel;

  @SuppressWarnings("unused")
  private boolean isQuickfilter = false;

  private String itsFilterName;

  private JMenuItem itsNonWorklistMenuItem;

  private JMenuItem itsFilterWorklistReloadMenuItem;

  private JPanel itsListBoxPanel;

  private Vector<String> itsStudyStatusListProperty;

  private JButton itsListSearchCriteriaEditButton;

  private boolean itsUserHasAnyRegionPrivilege = false;
  
  private boolean itsUserHasQcOperationPrivilege = false;

  private QueryWorklistCriteria itsTempQueryWorklistCriteria;

  private WorklistDefinition itsTempQueryWorklist;

  private WorklistBlockDefinition itsTempQueryWorklistBlock;

  private WorklistMenu itsMenuController;

  private ShowStudyCriteriaPopUpMenu itsPopupMenu;

  /**
   * Holds one aggregator per worklist id. The map reference is final, but its entries change.
   */
  private final Map<Integer, WorklistCountAggregator> countAggregatorsMap = new HashMap<Integer, WorklistCountAggregator>();

  private CountChangeListener countChangeListener = new CountChangeListener();

  private MouseMenuAdapter itsMouseMenuAdapter;
  
  /**
   * Only the list reference is final; the registered worklists are added and removed over time.
   */
  private final List<WorklistDefinition> itsWorklistsRegisteredForCount = new ArrayList<WorklistDefinition>();

  private Object itsWorklistInfoLock = new Object();

  private Thread itsWorklistInfoThread = null;

  private JLabel itsMessageLabel;
  
  private DisplayColumn[] itsDisplayColumns = null;
  
  private static List<DisplayColumn> itsDisplayDefaultColumns = new ArrayList<DisplayColumn>(); 

  private static String itsDefaultSortColumnForQueryWorkList = "Diagnostic";

  private static boolean itsDefaultSortAscending = true;
  
  private int itsTextFieldVisibiltyCount;

  private int itsListBoxesVisibilityWidth;

  private static final String BODY_PART = "Body Part";

  /**
   * The tree node labels depend on the light UI setting, so code that looks up nodes by label must
   * use these constants rather than literal text.
   */
  private final static String SAVED_SEARCH_NODE = LookAndFeelManager.useLightUI() ? "Saved Searches" : "Filters";

  private final static String BRIEFCASE_NODE = LookAndFeelManager.useLightUI() ? "Briefcase" : "Teaching Folders";

  private static final String WORKLIST_NODE = "Worklists";

  private static final int WORKLIST_TREE_DEFAULT_WIDTH = 250;
  
  private static final int CHECKBOX_HEIGHT = 130;

  private WorklistChangeListener worklistChangeListener = new WorklistChangeListener();
  
  private JPanel itsRTSLWorklistPanel;

  private int itsDividerLocation;

  private JPanel itsRTSLPanel;

  private int itsWorklistID;

  private JToggleButton itsSavedSearchesTogglebutton;

  private JButton itsFreeTextSearchCriteriaEditButton;
  private RealTimeStudyListPanel itsRSTLOwner;
  /**
   * volatile so that a change made on one thread is seen by other threads reading the flag.
   */
  private volatile boolean itsInitializing = false;
  private static int itsCheckBoxHeight = (LookAndFeelManager.useLightUI() ? 133 : 120);

  private static int itsEmptyListBoxPanelHeight = (LookAndFeelManager.useLightUI() ? 0 : 30);
  /**
   * volatile for the same cross-thread visibility as itsInitializing.
   */
  private volatile boolean itsPanelClosed = false;

  private static final String WARNING_MESSAGE = "Please enter dates in the format ";

  // Default query worklist columns and sort order from the server configuration.
  static
  {
    // Runs once, when the class is first loaded. If the server has no DisplayColumns preference,
    // the comma-separated default string is used instead. Each name becomes a DisplayColumn with
    // only its name set. If the result is null or empty, the shared default column list stays
    // empty.
    List<String> qwlDisplayColumns =
                        PreferenceManager.getInstance().getServerConfiguration().getStringListPref("Torvodor.RealTimeStudyList.DisplayColumns",
                                                                  itsDefaultQWLDisplayColumns);
    if (qwlDisplayColumns != null && !qwlDisplayColumns.isEmpty()) {
     for(String string : qwlDisplayColumns) {
       DisplayColumn displayColumn = new DisplayColumn();
       displayColumn.setName(string);
       itsDisplayDefaultColumns.add(displayColumn);
     }
  }
  // Falls back to "Diagnostic" when the server does not define the property.
  itsDefaultSortColumnForQueryWorkList = PreferenceManager.getInstance().getServerConfiguration()
      .getTorvodorServerProperty("Torvodor.RealTimeStudyList.DefaultSortColumnforQueryWorklist",
          itsDefaultSortColumnForQueryWorkList);
// The ascending flag is read from the server only when the ortho splash screen is enabled;
// otherwise it keeps its initial value of true. Inside this branch a missing property yields
// false, so ortho setups sort descending by default.
if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
  itsDefaultSortAscending =
      PreferenceManager.getInstance().getServerConfiguration()
          .getBooleanPref("Torvodor.RealTimeStudyList.isAscending", false);
}
  }
    
  public class MouseMenuAdapter extends MouseAdapter
  {

    /**
     * Private, so only the enclosing panel can create this adapter, even though the class itself
     * is public.
     */
    private MouseMenuAdapter()
    {
    }

    @Override
    public void mousePressed(MouseEvent theEvent)
    {
      // Only a right-button press opens the menu. The menu is rebuilt on every press before it is
      // shown, so it reflects the state at that moment. The coordinates are relative to the
      // component that was pressed.
      if (SwingUtilities.isRightMouseButton(theEvent)) {
        itsMenuController.createMenu();
        itsMenuController.showMenu(theEvent.getComponent(), theEvent.getX(), theEvent.getY());
      }
    }
  }
  
  /**
   * When a worklist is changed.
   */
  private class WorklistChangeListener implements WorklistLauncher.WorklistChangeListener {

    /**
     * Changes to a single worklist and count updates are ignored here. Counts reach the panel
     * through CountChangeListener instead.
     */
    @Override
    public void worklistChanged(WorklistDefinition theNewWorklist) {
    }

    @Override
    public void worklistSetChanged(WorklistDefinition[] theNewWorklistSet) {
      // A new worklist set reloads the tree against the current server URL.
      loadWorklistTree(itsServerURL, theNewWorklistSet, true);
    }

    @Override
    public void worklistCountChanged(int theWorklistId, String theWorklistCount) {
    }

    @Override
    public void worklistCountReset(int theWorklistID) {

      resetWorklistCount(theWorklistID);
    }

  }
  


  /**
   * Listens for updates to worklist count aggregators.
   *
   */
  private class CountChangeListener implements WorklistCountAggregator.CountListener
  {

    /**
     * Passes the new count (or -1 if negative) on to the worklist count display.
     * @see com.torvodor.rtwl.client.WorklistCountAggregator.CountListener#countChanged(int, boolean, int)
     */
    @Override
	public void countChanged(int theCount, boolean theDisplayPlusSign, int theWorklistID)
    {
      // Every negative count collapses to the single value -1. Zero and positive counts pass
      // through unchanged.
      setWorklistCount(theWorklistID, (theCount >= 0) ? theCount : -1, theDisplayPlusSign);
    }

  }
}
