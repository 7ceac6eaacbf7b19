/*
 * Builds the real-time study list screen: a quick-filter search panel, a tree of saved worklists
 * and the worklist display owned by a WorklistLauncher. Server properties and user preferences are
 * read into vectors first; initModel turns them into search criteria objects kept in type-keyed
 * maps, and createPerformSearchPanel builds one widget and label per criterion in parallel maps.
 * buildSearchCriteriaPanelBasedOnVisibility and notifyResizableListener lay out whichever criteria
 * are visible or temporarily visible. A search reads the widgets into a QueryWorklistCriteria
 * (getWorklistSearchCriteriaFromUI) and loads it through the launcher on a SwingWorker, while
 * selecting a saved worklist in the tree runs the reverse path, updateUIFromSearchCriteria.
 * Worklist counts come from WorklistCountAggregator subscriptions kept only for tree nodes
 * currently visible, and a copy-constructed panel shares the model maps of its source panel.
 */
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
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.regex.PatternSyntaxException;
import javax.swing.tree.TreePath;
import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPaneChangeListner;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import java.awt.BorderLayout;
import java.util.Collections;
import java.util.prefs.Preferences;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.plaf.basic.BasicButtonUI;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.UserBriefcase;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import com.torvodor.client.worklist.display.CheckBoxList.PreferenceState;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreference.StatusItem;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.remote.client.Facility;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.synth.osc.ui.DateRangeValidationListeners;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.BasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.ui.UIUtilities;
import java.awt.AWTEvent;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.xml.bind.UnmarshalException;
import javax.xml.ws.soap.SOAPFaultException;
import com.torvodor.client.worklist.display.ModalityCheckBoxList.CheckBoxListListener;
import com.torvodor.client.worklist.display.RadioButtonList.RadioButtonListListener;
import com.torvodor.lang.MutableInteger;
import com.torvodor.viewer.app.TorvodorBrowser.TorvodorBrowserFocusListener;
import com.torvodor.viewer.app.TorvodorBrowser.TorvodorBrowserResizeListener;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import java.awt.Insets;
import javax.swing.SwingConstants;
import com.torvodor.viewer.synth.osc.ui.DateRangeChangedEvent;
import com.torvodor.viewer.synth.osc.ui.DateRangeFocusListener;
import com.torvodor.viewer.synth.osc.ui.DateRangeItemChangeListener;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.worklist.definition.WorklistBlockLink;
import javax.swing.DropMode;
import javax.swing.tree.TreeNode;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import javax.swing.JComboBox;
import javax.swing.SwingWorker;
import com.torvodor.client.worklist.display.widget.ColumnHeaders;
import com.torvodor.client.worklist.display.widget.CustomWorklistEditableColumnHeaderPanel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.util.AgeCalculator;
import com.torvodor.util.DateFormatUtilities;
import java.util.Date;
import java.util.Set;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.AuthenticationUtils;
import com.zennerel.worklist.definition.CachingOptions;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.StatusFilterItem;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import javax.activation.ActivationDataFlavor;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import com.torvodor.client.worklist.core.cache.CachedImageCount;
import com.torvodor.client.worklist.core.cache.StudyCachingRequest;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;

/**
 * The panel is also a browser focus listener (to hide the criteria pop-up), a browser resize
 * listener (notifyResizableListener re-flows the check box lists) and a modality list listener
 * (notifyModlitlyListChanged), so these three callbacks are driven from outside the panel as well
 * as by its own code.
 */
public class RealTimeStudyListPanel extends JPanel
  implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{

  private static final long serialVersionUID = 8758754958787L;

	/** Class Logger. */
  private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

  /**
   * Fallback for the modality server property. loadSearchCriteriaConfigSetting turns it into one
   * comma string through List.toString with the brackets removed, so the server default becomes
   * "AU, BI, CD, ..." and is split again on spaces and commas; it is not upper-cased on the way.
   */
  private static final List<String> itsDefaultModalities = Arrays
      .asList(new String[] { "AU", "BI", "CD", "CR", "CT", "DD", "DG", "DX", "ECG", "ES", "GM", "HC", "IO", "LS", "MG", "MR", "NM", "OT",
        "PR", "PT", "PX", "RF", "RG", "RTDOSE", "RTIMAGE", "RTPLAN", "RTRECORD", "RTSTRUCT", "SM", "ST", "TG", "US", "XA", "XC" });

  /**
   * In ortho mode createPerformSearchPanel swaps this shorter list in as itsModalityListProperty.
   * The options shown were already copied into itsModalityList by initModel, so this list only
   * decides which modalities start checked, and even that only when the user has no
   * "defaultModalityList" preference.
   */
  private static final List<String> itsDefaultOrthoPacsModalities = Arrays.asList(new String[] { "CR", "CT", "DX", "MR", "PR", "OT", "US",
    "ES", "RF" });

	/**
	 * Default set of values for "Due In" Time
	 */
  private static final List<String> itsDefaultDueIn = Arrays.asList(new String[] { "15m", "30m", "1h", "2h" });

  /**
   * Returns the static list built once by the static initializer from the display columns server
   * property; callers get that same list object, and resetColumns copies its DisplayColumn
   * references into itsDisplayColumns when no preferences exist.
   */
  public static List<DisplayColumn> getDefaultQWLDisplayColumns()
  {
    return itsDisplayDefaultColumns;
  }

  /**
   * Read once at class load from the default-sort-column server property, falling back to
   * "Diagnostic"; resetColumns gives this column sort index "1" when no column carries a sort
   * index.
   */
  public static String getDefaultSortColumnForQWL()
  {
    return itsDefaultSortColumnForQueryWorkList;
  }

  /**
   * Stays true unless the ortho splash screen setting is enabled, in which case the static
   * initializer reads the ascending flag from server configuration with false as its default.
   */
  public static boolean isDefaultSortAscending()
  {
    return itsDefaultSortAscending;
  }

  /**
   * Pixels kept free beside the check box lists: notifyResizableListener starts a new row once a
   * row would grow past itsParentWidth minus this value, so a 1200-pixel parent allows rows up to
   * 1085 pixels.
   */
  private static final int COMPONENT_SPACE = 115;

  private static final String SEARCH_CRITERIA = "SearchCriteria";

  private static final String DEFAULT_SEARCH_ITEM = "Any";

  /**
   * The symbolic "ME" entry offered in the region and facility lists;
   * getWorklistSearchCriteriaFromUI and the symbol substitution methods match the same literal to
   * stand for the current user's own regions or facilities.
   */
  public final static String USER_REGIONS_SEARCH_ITEM = "ME";

  /**
   * This label and the next are the special items of the study status list;
   * updateSearhCriteriaStatusesForUI collapses all statuses that belong to one of them back into
   * the label when a saved filter is shown.
   */
  public final static String INCLUDE_ORDERS = "Include Orders";

  public final static String INCLUDE_STUDIES = "Include Studies";

  /**
   * The two options of the QC criteria radio list; QCCriteriaActionListener clears and disables
   * the MRN field when the first is chosen and the accession number field when the second is
   * chosen.
   */
  public final static String DUPLICATE_MRN = "Duplicate MRN";

  public final static String EMPTY_ACCESSION_NUMBER = "Blank/No Accession Number";

  /**
   * Default radio selection for QC criteria, also used by updateUIFromSearchCriteria when a saved
   * filter stores no QC option.
   */
  public final static String NO_QC_CRITERIA = "None";

  private final String ACCESSION_NUMBER = "Accession Number";

  public static final int DEFAULT_WORKLIST_ID = 2;

  /**
   * Cap on how many entries of one criterion's input history getUserInputHistoryAsString writes to
   * preferences; entries past the tenth stay only in memory for the session.
   */
  private static final int MAXIMUM_HISTORY_SIZE = 10;

  /**
   * Estimated pixels per title character; addScrollPaneToCheckBoxList widens a list whose scroll
   * pane is narrower than title length times this, so a 15-character title forces at least 75
   * pixels.
   */
  private static final int CHARACTER_WIDTH = 5;

	/** 
	 * Split pane to split search panel and worklist panel.
	 */
  private DynamicSplitPane itsSplitPane;


	/** 
	 * Split pane to split saved worklist tree panel and worklist panel.
	 */
  private DynamicSplitPane itsTreeViewWorklistSplitPane;

	/**
	 * Location of divider where treeviewpanel and tableviewpanel separated
	 */
  private int itsHorizontalDividerLocation;

	/** Top panel to be set in the treeviewWorkistSplitPane. 
	 */
  private JPanel itsRTSLSavedWorklistPanel;

  /**
   * Fallback for the date range server property, which is upper-cased when loaded. initModel
   * passes each entry through DateRange.fromString and drops those it cannot parse, so only
   * recognised ranges reach the date range combo.
   */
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
   * Used only when splitting the user's visibility preference throws PatternSyntaxException; a
   * normal but empty preference leaves every criterion hidden instead.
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

  /**
   * Fallback for the available-criteria server property. addSearchCriteria creates a criterion
   * only if its type name is in the loaded list, unless the caller turns that check off as
   * initializeWorkflowStatusSearchCriteriaUI does.
   */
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
   * Fixed order in which list-type criteria are measured and laid out in the check box area;
   * notifyResizableListener and setListOfCheckBoxedWidth both walk this list, so reordering it
   * reorders the quick filter boxes.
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
   * Column aliases handed to the worklist display by createWorklistPanel; the sex label in the
   * third entry is looked up once at class load, so a label change needs a restart to show.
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

	/**
	 * Default set of values for "Study Status"
	 */
  private static final List<String> itsDefaultStudyStatus = Arrays
      .asList(new String[] { "Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final" });

  private static final String itsDefaultQWLActions = "Study,Study2,CD Burn,Teaching";

  private static final String itsDefaultQWLDoubleClickAction = "Study";

  private static final String itsDefaultQWLCacheQualifiers = "UR,OR,SC,UV,DI,PR,FI";

  /**
   * Whether worklist counts are shown, read lazily from server configuration by
   * updateWorklistCountRegistration; null means not yet read, and being static the answer is
   * shared by every panel instance.
   */
  private static Boolean itsDisplayWorklistCounts = null;

  private JPanel itsListBoxParentPanel;
  private JPanel itsStudyCriteriaParent;
  private JPanel itsAllStudyCriteriaPanel;
  /**
   * Set by changeLayout when ortho mode puts the text fields to the left of the check box lists;
   * buildSearchCriteriaPanelBasedOnVisibility and notifyResizableListener size the panels
   * differently while it is true.
   */
  private boolean itsToChangeLayout = false;
  /**
   * The credential service's symbol for the user's licensed regions; updateUIFromSearchCriteria
   * shows a stored value equal to it as "ME" in the region list.
   */
  private final String itsUserRegionsSymbol;
  /**
   * Sent in place of the facilities when the user checks only "ME" in the facility list, so a
   * saved filter keeps the symbol rather than a fixed facility list.
   */
  private final String itsUserFacilitiesSymbol;

    // A search criteria type -> search criteria UI element map (so we can get
    // the desired UI element quickly given the search type.
  private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

	/** Key is the workflow status dimension, value is its extended search criteria */
  private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;

    // Map to store a criteria type and its corresponding UI component mapping
  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, Component> itsTypeAndWidgetMap;

    //Map to store a workflow status dimension id and its corresponding UI component mapping
  private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;

  /**
   * Labels for the fixed criteria types, filled beside itsTypeAndWidgetMap;
   * addScrollPaneToCheckBoxList uses the label text as the box title and returns null when a type
   * has no label.
   */
  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, JLabel> itsTypeAndLabelMap;
  
  /**
   * Labels for workflow status dimensions keyed by dimension id, used as titles by the int
   * overload of addScrollPaneToCheckBoxList.
   */
  private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;

  /**
   * Width available to the search panel; starts from the constructor argument and is replaced by
   * notifyResizableListener whenever it receives a positive width, and drives row wrapping and
   * ortho sizing.
   */
  private int itsParentWidth = 0;

  /**
   * Column header filter texts taken from the source panel by the copy constructor; the next
   * loadWorklist background task writes them into the new headers once and then clears this field.
   */
  private FilterWorklistEntry itsFilterWorklistEntry;

  /**
   * Screen size read once; widths under 1200 pixels select narrower text fields and smaller
   * paddings in createPerformSearchPanel and createTextField.
   */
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

	/** The worklist management service. */
  private final WorklistManagementService worklistService;

  /**
   * Credential web service client, used for the user's region and facility symbols and lists and
   * for the mapped facility list in the facility box.
   */
  private CredentialServiceClient itsCredentialService;

	/**
	 * ImageViewerContainer
	 */
  private ImageViewerContainer itsImageViewerContainer;

	/**
	 * Used to show search criteria history
	 */
  private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

    // A Vector of all possible search criteria UI elements
  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;

    // A Vector of other miscellaneous search criteria UI elements
  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsOtherSearchCriteria;

    // A Vector of free text search criteria UI elements
  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsFreeTextSearchCriteria;

    // A Vector of list search criteria UI elements
  private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsListSearchCriteria;

	/** List of the workflow status search criteria */
  private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

    // A list of search criteria user has seen, set from user preference.
  private Vector<String> itsStudySearchCriteriaVisibilityPreference;

    // Search criteria names the user has seen before but which are not available now.
    // Entries are removed as the matching criteria get added, so what remains
    // can be reported to the user as no longer available.
  private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

    // A list of true search criteria set from server property string. These are the only ones user
    // has access to.
  private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

    // Used in Date Range combo box only. Each DateRange object has an associated
    // enum which is used for further logic conditional check.
  private Vector<OSCQueryPageSearchPanel.DateRange> itsDateRange;

  /**
   * Date range names loaded from server configuration; initModel builds itsDateRange from it and
   * createPerformSearchPanel offers the custom range only if it contains CUSTOM.
   */
  private Vector<String> itsDateRangeListProperty;

    // Used in Modality combo box
  private Vector<String> itsModalityList;

  /**
   * Modality names from server configuration, the options of the modality list; in ortho mode
   * createPerformSearchPanel replaces it with the ortho defaults for the initial selection.
   */
  private Vector<String> itsModalityListProperty;

    // Used in Due in combo box
  private Vector<String> itsDueInList;

  /**
   * Raw due-in values from server configuration; initModel derives the "<= x" and "> last" entries
   * of itsDueInList from it.
   */
  private Vector<String> itsDueInListFromPropertyFile;

	/**
	 * Real Time Study List Action Listner.
	 */
  private RtslActionListener itsRtslActionListener;

	/** 
	 * Realtime study list component Listner.
	 */
  private RtslComponentListener itsRtslComponentListener;

	/** 
	 * Search and worklist panel.
	 */
  private JPanel itsSearchPanel;

	/** 
	 * Search split pane.
	 */
  private JPanel itsSearchSplitPane;

  /**
   * Image file name of the edit button icon, loaded once into the static icon below when the class
   * is initialised.
   */
  private static String DEFAULT_EDIT_BUTTON_ICON = "editbutton.png";

  /**
   * Shared icon of both edit buttons; its width and height also set the buttons' preferred size.
   */
  public static Icon itsDefault_edit_button_icon = ImageLoader.getImageIcon(DEFAULT_EDIT_BUTTON_ICON);

  /**
   * Container of the criteria panels and action buttons; createPerformSearchPanel builds it only
   * while this field is still null.
   */
  private JPanel itsPerformSearchContainerPanel;

	/** 
	 * Saved searches panel.
	 */
  private JPanel itsSavedSearchesPanel;

	/** 
	 * Worklist panel taken from the worklist launcher.
	 */
  private WorklistPanel itsWorklistPanel;

	/** 
	 * Worklist launcher, with the column aliases set.
	 */
  private WorklistLauncher itsWorklistLauncher;

    // SearchCriteriaPanel to hold the free text search criteria
    // such as startdate, enddate, daterange, lastname, firstname, mrn, accession, etc.
  private JPanel itsStudyCriteriaPanel;


  /**
   * The study date range widget, registered under DATERANGE; saveParamHistories and
   * getWorklistSearchCriteriaFromUI read its custom start and end dates directly from this field.
   */
  private DateRangeQueryPanel itsPatientStudyDatePanel;
  /**
   * Date of birth widget registered under DATEOFBIRTH; updateUIFromSearchCriteria parses a stored
   * DICOM date string back into it.
   */
  private DateQueryPanel itsDateOfBirthPanel;



	// >>>>>>>>>>>>>>>>>>>>         Panel variables    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	/** Saved searches context menu 'delete' menu item. */
  private JMenuItem itsDeleteWorklistMenuItem;

	/** Saved searches context menu 'Make default' menu item. */
  private JMenuItem itsSetAsDefaultMenuItem;

	/** Saved searches context menu 'reload worklists' menu item. */
  private JMenuItem itsReloadWorklistsMenuItem;

	/** Saved searches context menu 'remove my worklist edits' menu item. */
  private JMenuItem itsResetMyColumnDefaultsMenuItem;

	/** Saved searches context menu "reset my column defaults" menu item */
  private JMenuItem itsRestoreMyColumnDefaultsMenuItem;

  /**
   * Clear button; RtslActionListener resets all widgets, temporary visibility, tree selection and
   * launcher when it fires.
   */
  private JButton itsResetButton;

  /**
   * Search button, made the root pane's default button once the panel is added to a window, so
   * Enter runs a search.
   */
  private JButton itsSearchButton;

  /**
   * Save button; opens the save-search dialog through saveQuery.
   */
  private JButton itsSaveButton;

    // Modality checkboxes
  private CheckBoxList itsModality;

	/** pinnable button */
  private JButton itsSavedWorkListPinnableButton;

	/** Worklist tree. */
  private WorklistTree itsWorkListJtree;

	/** 
	 * Real Time Study List button
	 */
  private CustomArrowButton itsRealTimeStudyListButton;

	/** 
	 * Quick Filter button
	 */
  private TabbedButton itsQuickFilterButton;

	/** save to system column defaults. */
  private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;

	/** Saved searches context menu "restore system column defaults" menu item. */
  private JMenuItem itsRestoreSystemColumnDefaultsMenuItem;

  /**
   * Grid columns for the free-text criteria, two cells per label and field pair, so 8 gives four
   * pairs per row. changeLayout rewrites it, and being static the new value applies to every
   * panel.
   */
  private static int itsTextFieldsColumns = (LookAndFeelManager.useLightUI() ? 4 : 8);

  private static final String QUICK_FILTERS = "Quick Filters";

  private static final String REAL_TIME_STUDY_LIST = "RealTime Study List";

  public static final String TEMP_QUERY_WORKLIST_NAME = "Custom Search";

  private static final String DISPLAY_QUERY_RESULTS_IN_WORKLISTMODE_PROPERTY_FLAG =
      "Torvodor.RealTimeStudyList.DisplayQueryResultsInWorklistMode";

	/** String forms of boolean values. */
  private static final String TRUE = "true";

  private static final String FALSE = "false";

	/** 
	 * Quick Filter dockable panel
	 */
  private FlyoutDockablePanel itsQuickFiltersDockablePanel;

	/** 
	 * Saved Worklist dockable panel.
	 */
  private FlyoutDockablePanel itsSavedWorklistDockablePanel;

	/** 
	 * boolean isQuickfilter is checking for the quickfilter flyout panel.
	 */
  @SuppressWarnings("unused")
  private boolean isQuickfilter = false;

  /**
   * Holds a filter name for the panel; nothing in this class reads or writes it after declaration.
   */
  private String itsFilterName;

	/** Saved searches context menu 'reload worklists' menu item in non-worklists tree */
  private JMenuItem itsNonWorklistMenuItem;

	/** Saved searches context menu 'Reload Worklists' menu item in filter worklist context menu */
  private JMenuItem itsFilterWorklistReloadMenuItem;

  /**
   * Holds the rows of check box lists that notifyResizableListener rebuilds each time visibility
   * or width changes.
   */
  private JPanel itsListBoxPanel;

  /**
   * Study status names from server configuration, used only when no status from the site status
   * preferences resolves to a name.
   */
  private Vector<String> itsStudyStatusListProperty;

  /**
   * Opens the menu for choosing which list criteria and workflow status dimensions are visible.
   */
  private JButton itsListSearchCriteriaEditButton;

	/** Boolean to indicate that user has any region privilege */
  private boolean itsUserHasAnyRegionPrivilege = false;
  
	/** Boolean to indicate that user has qc operation privilege */
  private boolean itsUserHasQcOperationPrivilege = false;

  /**
   * Criteria of the current unsaved search; loadWorklist refuses to load worklist id -1 while this
   * is null, so it must be set before a custom search is loaded.
   */
  private QueryWorklistCriteria itsTempQueryWorklistCriteria;

  /**
   * Reused definition of the custom search worklist; getTempQueryWorklist builds it once and on
   * later calls only clears its blocks and refreshes columns and name.
   */
  private WorklistDefinition itsTempQueryWorklist;

  /**
   * Reused block of the custom search; getTempQueryWorklistBlock refreshes its filters from the UI
   * on every call.
   */
  private WorklistBlockDefinition itsTempQueryWorklistBlock;

  /**
   * Worklist context menu, rebuilt by MouseMenuAdapter on every right click.
   */
  private WorklistMenu itsMenuController;

  /**
   * The last criteria visibility pop-up shown; kept so a browser focus change or a new right click
   * can hide it.
   */
  private ShowStudyCriteriaPopUpMenu itsPopupMenu;

  /**
   * One count aggregator per subscribed worklist id. All access goes through synchronized blocks
   * on the map because registration runs on a SwingWorker while copy panels read it through
   * getWorklistCountAggregatorForID.
   */
  private final Map<Integer, WorklistCountAggregator> countAggregatorsMap = new HashMap<Integer, WorklistCountAggregator>();

  /**
   * Routes aggregator counts to the tree; panelClose drops the reference because the listener
   * refers back to this panel.
   */
  private CountChangeListener countChangeListener = new CountChangeListener();

  private MouseMenuAdapter itsMouseMenuAdapter;
  
  /**
   * Worklists currently subscribed for counts. updateWorklistCountRegistration compares it with
   * the visible tree nodes under the list's own lock, unsubscribing those no longer shown and
   * adding new ones.
   */
  private final List<WorklistDefinition> itsWorklistsRegisteredForCount = new ArrayList<WorklistDefinition>();

  private Object itsWorklistInfoLock = new Object();

  private Thread itsWorklistInfoThread = null;

  /**
   * Created lazily by getMessageLabel and shown in the button panel; showMessage writes validation
   * messages such as the date format hint into it.
   */
  private JLabel itsMessageLabel;
  
  /**
   * Columns of the custom search worklist; null until resetColumns runs, which
   * getTempQueryWorklist triggers on first use.
   */
  private DisplayColumn[] itsDisplayColumns = null;
  
  /**
   * Filled once by the static initializer from the display columns server property; resetColumns
   * falls back to these column objects when neither user nor site preferences define custom search
   * columns.
   */
  private static List<DisplayColumn> itsDisplayDefaultColumns = new ArrayList<DisplayColumn>(); 

  private static String itsDefaultSortColumnForQueryWorkList = "Diagnostic";

  private static boolean itsDefaultSortAscending = true;
  
  /**
   * Number of free-text criteria marked visible, counted only by setTextFieldVisibiltyCount; ortho
   * sizing and changeLayout treat zero as no text fields shown.
   */
  private int itsTextFieldVisibiltyCount;

  /**
   * Sum of the preferred widths of visible check box lists plus 5 pixels per list; changeLayout
   * compares it with 460 to choose the ortho layout.
   */
  private int itsListBoxesVisibilityWidth;

  private static final String BODY_PART = "Body Part";

  /**
   * Group node name for query worklists, which also keys the expansion preference, so the
   * preference key follows the UI mode's label.
   */
  private final static String SAVED_SEARCH_NODE = LookAndFeelManager.useLightUI() ? "Saved Searches" : "Filters";

	/** Briefcase node */
  private final static String BRIEFCASE_NODE = LookAndFeelManager.useLightUI() ? "Briefcase" : "Teaching Folders";

  /**
   * Group node name for ordinary worklists, matched case-insensitively by the expansion preference
   * helpers.
   */
  private static final String WORKLIST_NODE = "Worklists";

  /**
   * Default width of the saved worklist tree in pixels, used for the split divider when no earlier
   * divider position was stored.
   */
  private static final int WORKLIST_TREE_DEFAULT_WIDTH = 250;
  
  /**
   * Height given to each row of check box lists; two rows make the list box panel 260 pixels tall.
   */
  private static final int CHECKBOX_HEIGHT = 130;

	/** 
	 * Worklist change listner.
	 */
  private WorklistChangeListener worklistChangeListener = new WorklistChangeListener();
  
	/** 
	 * Bottom panel to be set in the treeviewWorkistSplitPane.
	 */
  private JPanel itsRTSLWorklistPanel;

  /**
   * Quick filter divider position saved when the quick filters collapse, so
   * reloadQuickFilterPinStatus can restore it; zero means none saved and the preferred height is
   * used.
   */
  private int itsDividerLocation;

	/** 
	 * Main panel for the Real time study list feature.
	 */
  private JPanel itsRTSLPanel;

	/** This worklist id. */
  private int itsWorklistID;

  /**
   * Shows or hides the saved searches panel in the search split pane; its tooltip text is computed
   * from the panel's current visibility.
   */
  private JToggleButton itsSavedSearchesTogglebutton;

  /**
   * Opens the menu for choosing which free-text criteria are visible.
   */
  private JButton itsFreeTextSearchCriteriaEditButton;
	/** Source panel when this panel is created as a copy of another one */
  private RealTimeStudyListPanel itsRSTLOwner;
  /**
   * True only while the copy constructor runs; TreeListener ignores selection events then, so
   * copying the source tree selection does not start a search of its own.
   */
  private volatile boolean itsInitializing = false;
  /**
   * Base height of the ortho text field area; buildSearchCriteriaPanelBasedOnVisibility adds 20
   * when the parent is at most 1000 pixels wide.
   */
  private static int itsCheckBoxHeight = (LookAndFeelManager.useLightUI() ? 133 : 120);

  /**
   * Height of the list box panel when no check box list is visible: zero in ortho mode, 30 pixels
   * otherwise.
   */
  private static int itsEmptyListBoxPanelHeight = (LookAndFeelManager.useLightUI() ? 0 : 30);
  /**
   * Set on the first panelClose call so later calls return at once instead of releasing
   * already-released resources.
   */
  private volatile boolean itsPanelClosed = false;

  private static final String WARNING_MESSAGE = "Please enter dates in the format ";

  // Default query worklist columns and sort order from the server configuration.
  static
  {
    // Runs once per class load, so display columns and sort defaults are shared by all panels and
    // later server changes need a restart. Each configured column name becomes a bare
    // DisplayColumn with only its name set.
    List<String> qwlDisplayColumns =
                        PreferenceManager.getInstance().getServerConfiguration().getStringListPref("Torvodor.RealTimeStudyList.DisplayColumns",
                                                                  itsDefaultQWLDisplayColumns);
    // An empty or missing column list leaves the static default list empty, and resetColumns then
    // produces a custom search with no columns.
    if (qwlDisplayColumns != null && !qwlDisplayColumns.isEmpty()) {
     for(String string : qwlDisplayColumns) {
       DisplayColumn displayColumn = new DisplayColumn();
       displayColumn.setName(string);
       itsDisplayDefaultColumns.add(displayColumn);
     }
  }
  // The existing static value "Diagnostic" is passed as the default, so a missing property keeps
  // it.
  itsDefaultSortColumnForQueryWorkList = PreferenceManager.getInstance().getServerConfiguration()
      .getTorvodorServerProperty("Torvodor.RealTimeStudyList.DefaultSortColumnforQueryWorklist",
          itsDefaultSortColumnForQueryWorkList);
// Only with the ortho splash screen enabled is the ascending flag read from configuration,
// defaulting to false; otherwise it stays true.
if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
  itsDefaultSortAscending =
      PreferenceManager.getInstance().getServerConfiguration()
          .getBooleanPref("Torvodor.RealTimeStudyList.isAscending", false);
}
  }
    
	/**
	 * MouseMenuAdapter class responsible to show menu options.
	 */
  public class MouseMenuAdapter extends MouseAdapter
  {

    /**
     * Private so only the panel creates it; getMouseMenuAdapter hands the single instance to other
     * components.
     */
    private MouseMenuAdapter()
    {
    }

		/**
		 * event handler for GUI flying mouse selection
		 */
    @Override
    public void mousePressed(MouseEvent theEvent)
    {
      // The menu is rebuilt before each showing so it reflects the current selection, then placed
      // at the click point in the clicked component's coordinates.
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

    @Override
    public void worklistChanged(WorklistDefinition theNewWorklist) {
    }

        /**
         * This method is called when the worklist blocks in a worklist are changed
         * so the new worklists and blocks can get displayed
         * 
         * @param newWorklists WorklistDefinition[] the new worklists available
         */
    @Override
    public void worklistSetChanged(WorklistDefinition[] theNewWorklistSet) {
      // Passes true so the rebuilt tree restores its selection with selection listeners removed,
      // which keeps a changed worklist set from starting a new search.
      loadWorklistTree(itsServerURL, theNewWorklistSet, true);
    }

        /**
         * Called when the count for a worklist has changed. Nothing is done here.
         * 
         * @param theWorklistId
         * @param theWorklistCount String the new count
         * 
         */
    @Override
    public void worklistCountChanged(int theWorklistId, String theWorklistCount) {
    }

        /**
         * Called when the count for a worklist has to be reset.
         * This method resets the count for the specified worklist.
         * 
         * @param theWorklistId
         * 
         */
    @Override
    public void worklistCountReset(int theWorklistID) {

      // Delegates to resetWorklistCount, which queues the work on the event dispatch thread.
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
      setWorklistCount(theWorklistID, (theCount >= 0) ? theCount : -1, theDisplayPlusSign);
    }

  }


	/**
	 * The call order matters: configuration vectors must exist before initModel builds criteria
	 * from them, histories must be loaded before initGUI creates the auto-complete text fields,
	 * and the buttons built by initGUI must exist before initListeners attaches to them.
	 */
	public RealTimeStudyListPanel(ImageViewerContainer theFrame, String theServerURL, int theParentWidth)
	{
		itsRtslActionListener = new RtslActionListener();
		itsRtslComponentListener = new RtslComponentListener();

		itsImageViewerContainer = theFrame;
		itsParentWidth = theParentWidth;
		itsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

		itsServerURL = theServerURL;
		// The worklist service comes from the application's server root URL while the credential
		// service uses the URL passed in.
		worklistService = WebServiceClientCache.getInstance().getWorklistManagementService(ViewerApplication.getServerRootURL());
		itsCredentialService = WebServiceClientCache.getInstance().getCredentialServiceClient(theServerURL);
		// Without this privilege initModel and createPerformSearchPanel lock the region and
		// facility lists to the user's own entries.
		itsUserHasAnyRegionPrivilege = PreferenceManager.getInstance().hasPrivilege("wl.any.region.any.facility");
		// Without QC privilege the QC radio list is reset and disabled and marked always visible.
		itsUserHasQcOperationPrivilege=PreferenceManager.getInstance().hasPrivilege("vw.qc.basic");
		//Initialize user regions and facilities
		itsUserRegionsSymbol = itsCredentialService.getUserLicensureSymbol();
		itsUserFacilitiesSymbol = itsCredentialService.getUserFacilitiesSymbol();

		loadSearchCriteriaConfigSettings();
		initModel();
		loadUserInputHistories();
		initGUI();
		initListeners();

		// Selecting the default worklist fires TreeListener, which loads its criteria into the
		// widgets and runs the search.
		loadDefaultWorklist();
		expandWorklistBasedOnUserPreference();

		// Built only after initGUI because it needs the selection panel of the launcher's worklist
		// panel.
		itsMenuController = new WorklistMenu(itsWorklistLauncher.getWorklistPanel().itsSelectionPanel);
		itsMouseMenuAdapter = new MouseMenuAdapter();
	}

	/**
	 * Builds a second panel from an existing one. Configuration vectors, criteria maps and
	 * criteria objects are shared by reference with the source, so a visibility change in either
	 * panel changes the same criteria objects; only widgets, tree and launcher are new.
	 */
	public RealTimeStudyListPanel(RealTimeStudyListPanel thePanel)
	{
		itsRSTLOwner = thePanel;
		// Set before anything else so tree selection events raised while copying are ignored by
		// TreeListener.
		itsInitializing = true;

		itsRtslActionListener = new RtslActionListener();
		itsRtslComponentListener = new RtslComponentListener();

		itsImageViewerContainer = thePanel.itsImageViewerContainer;
		itsParentWidth = thePanel.itsParentWidth;
		itsScreenSize = thePanel.itsScreenSize;

		itsServerURL = thePanel.itsServerURL;
		worklistService = thePanel.worklistService;
		itsCredentialService = thePanel.itsCredentialService;
		itsUserHasAnyRegionPrivilege = thePanel.itsUserHasAnyRegionPrivilege;
		itsUserHasQcOperationPrivilege = thePanel.itsUserHasQcOperationPrivilege;
		itsUserRegionsSymbol = thePanel.itsUserRegionsSymbol;
		itsUserFacilitiesSymbol = thePanel.itsUserFacilitiesSymbol;

		itsMouseMenuAdapter = new MouseMenuAdapter();


		// Shared rather than recomputed; initModel is not run for a copy, so these fields must
		// come from the source before initPatientDashBoardGUI builds widgets from them.
		itsDateRangeListProperty = thePanel.itsDateRangeListProperty;
		itsStudySearchCriteriaAvailabilityProperty = thePanel.itsStudySearchCriteriaAvailabilityProperty;
		itsModalityListProperty = thePanel.itsModalityListProperty;
		itsDueInListFromPropertyFile = thePanel.itsDueInListFromPropertyFile;
		itsDueInList = thePanel.itsDueInList;
		itsStudyStatusListProperty = thePanel.itsStudyStatusListProperty;
		itsStudySearchCriteriaVisibilityPreference  = thePanel.itsStudySearchCriteriaVisibilityPreference;

		itsTypeAndSearchCriteriaMap = thePanel.itsTypeAndSearchCriteriaMap;
		itsWorkflowStatusDimensionAndSearchCriteriaMap = thePanel.itsWorkflowStatusDimensionAndSearchCriteriaMap;
		itsStudySearchCriteria = thePanel.itsStudySearchCriteria;
		itsOtherSearchCriteria = thePanel.itsOtherSearchCriteria;
		itsStudySearchCriteriaVisibleButNotAvailable = thePanel.itsStudySearchCriteriaVisibleButNotAvailable;
		itsDateRange = thePanel.itsDateRange;
		itsModalityList = thePanel.itsModalityList;
		itsSearchCriteriaHistory = thePanel.itsSearchCriteriaHistory;
		itsFreeTextSearchCriteria = thePanel.itsFreeTextSearchCriteria;
		itsListSearchCriteria = thePanel.itsListSearchCriteria;
		itsWorkflowStatusListSearchCriteria = thePanel.itsWorkflowStatusListSearchCriteria;

		// Builds the dashboard layout, whose arrow and tab buttons do not store their state in
		// preferences.
		initPatientDashBoardGUI(thePanel);
		itsMenuController = new WorklistMenu(itsWorklistLauncher.getWorklistPanel().itsSelectionPanel);

		//Cache the source worklist display
		itsWorklistLauncher.getWorklistDisplay().cacheSoureWorklistDisplay(thePanel.itsWorklistLauncher.getWorklistDisplay());
		//Now set the same worklist column settings to the new window
		itsWorklistLauncher.getWorklistDisplay().setViewListMode(thePanel.itsWorklistLauncher.getWorklistDisplay().getViewListMode());

		//Copying from original RTSL
		boolean isRequiredToDoSearch = true;
		// The expanded paths are taken from the source tree's root so the copy opens the same
		// groups before the selection is copied.
		if(thePanel.itsWorkListJtree!=null){
			//copy the expanded paths and the selection from the source tree
			Enumeration<TreePath> itsWorklistExpandedPath = thePanel.itsWorkListJtree.getExpandedDescendants(new TreePath(thePanel.itsWorkListJtree.getModel().getRoot()));
			itsWorkListJtree.expandPaths(itsWorklistExpandedPath);

			itsWorkListJtree.updateSelectionPaths(thePanel.itsWorkListJtree.getSelectionPath());
			// When the copy ends up with a worklist node selected, the closing loadWorklist call
			// loads it, so the custom search below is skipped.
			if(thePanel.itsWorkListJtree.getSelectionPath()!=null && itsWorkListJtree.isWorklistNodeSelected()){
				isRequiredToDoSearch = false ;
			}
		}

		// Reads the source panel's widgets into criteria and applies them here, which copies both
		// values and temporary visibility.
		updateUIFromSearchCriteria(thePanel.getWorklistSearchCriteriaFromUI());

		if(isRequiredToDoSearch){
		//Let this function prepare the search criteria from the UI; the return value is ignored
		getWorklistSearchCriteriaFromUI();
		performSearch();
		}
		// Buttons and date range listeners are attached only after the copied criteria were
		// applied to the widgets.
		initListeners();

		// itsRSTLOwner was set at the start of this constructor, so the second argument is false.
		// loadWorklist does nothing unless the id is positive or custom search criteria were
		// stored by the search above.
		loadWorklist(thePanel.itsWorklistLauncher.getLastLoadedWorklistID(), (itsRSTLOwner == null) );


		// Copies the status panel state, such as the worklist name, from the source launcher.
		itsWorklistLauncher.getStatusPanel().copyStateFrom(thePanel.itsWorklistLauncher.getStatusPanel());

		// Header filter texts are captured now and written into the new headers by the background
		// load started above, which then clears the field.
		itsFilterWorklistEntry = thePanel.itsWorklistLauncher.getWorklistDisplay().getColumnHeader().fillFilterWorklist();
		// Selection events are handled normally from here on.
		itsInitializing = false;
	}


	/**
	 * Expands each of the three group nodes whose expansion flag is set in preferences; flags
	 * default to false, so groups start collapsed.
	 */
	private void expandWorklistBasedOnUserPreference(){

		if(getPreferencesToExpandWorklistNode("Worklists")){
			expandWorklistTreeNode("Worklists");				
		}

		if(getPreferencesToExpandWorklistNode(SAVED_SEARCH_NODE)){
			expandWorklistTreeNode(SAVED_SEARCH_NODE);				
		}

		if(getPreferencesToExpandWorklistNode(BRIEFCASE_NODE)){
			expandWorklistTreeNode(BRIEFCASE_NODE);
		}

	}


	/**
	 * Lets a copied panel find the source's aggregator for a worklist so registerForCountByList
	 * can clone it instead of subscribing again.
	 */
	public WorklistCountAggregator getWorklistCountAggregatorForID(int theWorklistID) {
		synchronized (countAggregatorsMap) {
			return countAggregatorsMap.get(theWorklistID);
		}
	}

	private void loadDefaultWorklist() {
		// A stored id of -1, the default, means no default worklist; any id of zero or more is
		// selected, which triggers its search.
		int aDefaultWorklistID = PreferenceManager.getInstance().getPreferenceAsInt("rtslDefaultWorklist", -1);

		if (aDefaultWorklistID >= 0) {
			selectWorklist(aDefaultWorklistID);
		}
	}



	/**
	 * Loads every configurable list once per panel. Each call passes a fresh initial vector that
	 * is returned only when the server property is empty; the date range initial value keeps the
	 * no-restriction entry in that case.
	 */
	private void loadSearchCriteriaConfigSettings()
	{

		Vector<String> initialValue = new Vector<>(Arrays.asList(new String[] { OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION.toString() }));

		// Date range names are upper-cased so they match the DateRangeType names used by
		// DateRange.fromString and by the custom range check.
		itsDateRangeListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.DateRanges", initialValue, itsDefaultDateRanges, true);

		initialValue = new Vector<>();
		itsModalityListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.Modalities", initialValue, itsDefaultModalities, false);

		//Get Due in list from the server configuration
		initialValue = new Vector<>();
		itsDueInListFromPropertyFile = loadSearchCriteriaConfigSetting("Torvodor.StudyTracking.DueInTime", initialValue, itsDefaultDueIn, false);

		initialValue = new Vector<>();
		itsStudySearchCriteriaAvailabilityProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.AvailableSearchCriteria", initialValue, itsDefaultAvailableStudySearchCriteria, true);

		// Study status
		initialValue = new Vector<>();
		itsStudyStatusListProperty = loadSearchCriteriaConfigSetting("Torvodor.RealTimeStudyList.StudyStatus", initialValue, itsDefaultStudyStatus, false);

		// load Search criteria visible to users
		itsStudySearchCriteriaVisibilityPreference = new Vector<>();
		String aServerVisibleStudySearchCriteriaProperty;
		// The default preference makes date range, MRN, IPID, patient name, study description,
		// physician, modality and facility visible; splitting "DATERANGE, MRN" on runs of spaces
		// and commas gives ["DATERANGE", "MRN"].
		aServerVisibleStudySearchCriteriaProperty = PreferenceManager.getInstance().getPreference("rtslSearchCriteriaVisibilityList", "DATERANGE, MRN, IPID, PATIENTNAME, STUDYDESCRIPTION, PHYSICIAN, MODALITY, FACILITY");
		// An empty preference leaves the vector empty, so no criterion starts visible.
		if (!StringUtils.isNullOrEmpty(aServerVisibleStudySearchCriteriaProperty))
		{
			aServerVisibleStudySearchCriteriaProperty = aServerVisibleStudySearchCriteriaProperty.trim();

			try
			{
				// parse property into its separate space or comma-delimited elements
				String[] aStudySearchCriteriaVisibilityPreferenceList = aServerVisibleStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaVisibilityPreference = new Vector<>(Arrays.asList(aStudySearchCriteriaVisibilityPreferenceList));
			}
			catch (PatternSyntaxException anException)
			{
				// Reached only if the split pattern itself fails, in which case the built-in
				// visible list is used.
				itsLogger.warn("Unable to parse user preference rtslSearchCriteriaVisibilityList.VisibleStudySC: " + aServerVisibleStudySearchCriteriaProperty + ".  Using default value.");
				itsStudySearchCriteriaVisibilityPreference = new Vector<>(itsDefaultVisibleStudySearchCriteria);
			}
		}
	}

	/**
	 * Returns theInitialValue only when the server property is empty. Otherwise the value is
	 * trimmed, optionally upper-cased, and split on runs of spaces or commas, so "15m, 30m"
	 * becomes ["15m", "30m"].
	 */
	private Vector<String> loadSearchCriteriaConfigSetting(String thePropertyName, Vector<String> theInitialValue, List<String> theDefault, boolean upperCase)
	{
		Vector<String> theResult = theInitialValue;
		// List.toString gives "[a, b]"; removing the brackets gives "a, b", the same comma form
		// the server property uses.
		String aDefaultAsString = theDefault.toString().replace("[", "").replace("]", "");

		String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(thePropertyName, aDefaultAsString);

		if (!StringUtils.isNullOrEmpty(aServerProperty))
		{
			aServerProperty = aServerProperty.trim();
			// Only the date range and available criteria lists pass true; a server value "3h"
			// therefore becomes "3H".
			if (upperCase)
				aServerProperty = aServerProperty.toUpperCase();
			try
			{
				// parse property into its separate space or comma-delimited elements
				String[] aProperty = aServerProperty.split("[ ,]+");
				// A new vector is built, so the caller's initial vector is left untouched whenever
				// the property has a value.
				theResult = new Vector<>(Arrays.asList(aProperty));
			}
			catch (PatternSyntaxException anException)
			{
				itsLogger.warn("Unable to parse server property " + thePropertyName + ": " + aServerProperty + ".  Using default value.");
				// On a split error the built-in defaults are used, not theInitialValue.
				theResult = new Vector<>(theDefault);
			}

		}
		return theResult;
	}

    /**
     * Builds the criteria model: the maps from type or dimension id to criterion, the study,
     * free-text, list and other criteria vectors, the option lists for modality, due-in and date
     * range, and an empty history map. It must run after loadSearchCriteriaConfigSettings and
     * before any widget is created.
     */
    private void initModel() {

        // Initialize map between search type and search criteria UI element
        itsTypeAndSearchCriteriaMap = new HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria>();
        itsWorkflowStatusDimensionAndSearchCriteriaMap = new HashMap<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria>();

        // Get custom tag names from the custom tag configuration file
        Vector<String> aCustomTagList = new Vector<String>();
        // Display names of configured custom tags; their order in this map decides which becomes
        // CUSTOMTAG1, CUSTOMTAG2 and so on.
        Map<String, String> itsCustomTagMap = CustomTagConfigurationManager.getInstance().getCustomTagDisplayName();
        if(itsCustomTagMap!=null){
            aCustomTagList.addAll(itsCustomTagMap.values());
        }

        // Initialize miscellaneous search criteria UI element
        itsOtherSearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        // Start and end dates have no widget of their own; saveParamHistories fills them from the
        // date range panel for a custom range, and createPerformSearchPanel reads them as the
        // initial custom dates.
        OSCQueryPageSearchPanel.BasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria("Start Date", OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE, "");
        itsOtherSearchCriteria.addElement(aSearchCriteria);
        itsTypeAndSearchCriteriaMap.put(OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE, aSearchCriteria);
        aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria("End Date", OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE, "");
        itsOtherSearchCriteria.addElement(aSearchCriteria);
        itsTypeAndSearchCriteriaMap.put(OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE, aSearchCriteria);

        itsStudySearchCriteria = new Vector<OSCQueryPageSearchPanel.BasicSearchCriteria>();
        // Starts as every name the user had visible; addSearchCriteria and
        // addWorkflowStatusSearchCriteria remove each name that turns out to be available, so what
        // remains is saved back untouched by saveVisibilityPrefs.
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
        // MRN, accession number and station name are created without availability checks being
        // skipped but with value persistence off, so their values and histories are never written
        // to preferences.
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

        // The region list is forced visible for users who lack the any-region privilege and have
        // licensure regions, since their region filter is locked to their own regions.
        boolean aRegionWidgetShouldAlwaysBeVisible =((!itsUserHasAnyRegionPrivilege) && (itsCredentialService.getLicensureRegionsForUser()!=null));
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
        // Options of the modality list are copied so later changes to the property vector, such as
        // the ortho swap, do not change the options.
        if(itsModalityListProperty.size() > 0){
            itsModalityList.addAll(itsModalityListProperty);
        }

        // Initialize "Due In" ranges ("<= x" for each value, "> last value") for the combo box
        itsDueInList = new Vector<String>();
        // With due-in values ["15m", "30m", "1h", "2h"] the entries become "<= 15m", "<= 30m", "<=
        // 1h", "<= 2h" and "> 2h"; an empty property list gives no entries at all.
        if(itsDueInListFromPropertyFile.size() > 0){
            for(String aDueIn: itsDueInListFromPropertyFile){
                itsDueInList.add("<= " + aDueIn);
            }
            itsDueInList.add("> " + itsDueInListFromPropertyFile.get(itsDueInListFromPropertyFile.size() - 1));
        }

        // Initialize the list of date ranges (presets dates) that a user may select.

        itsDateRange = new Vector<OSCQueryPageSearchPanel.DateRange>();
        // Names that DateRange.fromString cannot parse return null and are dropped, so an unknown
        // server entry just disappears from the combo.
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
     * Creates a criterion only when its type name is in the available list, or when the
     * availability check is turned off. The criterion becomes visible if the user's preference
     * names it, is registered in the study vector and type map, and joins the free-text or list
     * vector by the last flag but one.
     */
    private void addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType sc, String name, String defaultVal, boolean allowPersist, boolean isFreeTextSearchCriteria, boolean checkAgainstServerProperty) {

        // If this UI search criteria is available to user, add it to data structures

        if (itsStudySearchCriteriaAvailabilityProperty.contains(sc.toString()) || (!checkAgainstServerProperty)) {
            OSCQueryPageSearchPanel.BasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.BasicSearchCriteria(name, sc, defaultVal, allowPersist);
            if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString()))
                aSearchCriteria.setIsVisible(true);

            itsStudySearchCriteria.addElement(aSearchCriteria);
            itsTypeAndSearchCriteriaMap.put(sc, aSearchCriteria);
            // Being available, the name no longer belongs with the remembered unavailable names.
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

        // Creates the criterion for one workflow status dimension, keyed by the dimension id; its
        // type is that id, so the visibility preference holds it as a number string such as "7".
        OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aSearchCriteria = new OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria(dimension.getName(),
                dimension.getDimId(), "Any", true);
        if (itsStudySearchCriteriaVisibilityPreference.contains(String.valueOf(aSearchCriteria.getSearchCriteriaType())))
            aSearchCriteria.setIsVisible(true);

        // First, get a list of all possible criteria values (which is basically workflow statuses)
        // under this dimension. Sort it in alphabetical order for future display in UI.
        Vector<WorkflowStatus> statusValues = new Vector<WorkflowStatus>();
        for (WorkflowStatusD status : dimension.getWorkflowStatuses()) {
            statusValues.add(new WorkflowStatus(status.getStatusId(), status.getDisplayName()));
        }
        // Statuses are sorted by name before storing, which fixes the order they appear in the
        // dimension's check box list.
        Collections.sort(statusValues, new WorkflowStatus().statusNameSorter);
        aSearchCriteria.setAllValues(statusValues);

        itsWorkflowStatusDimensionAndSearchCriteriaMap.put(dimension.getDimId(), aSearchCriteria);
        // Dimension ids are stored in the remembered list as strings, so the removal uses the same
        // string form.
        itsStudySearchCriteriaVisibleButNotAvailable.remove(String.valueOf(dimension.getDimId()));
        itsWorkflowStatusListSearchCriteria.addElement(aSearchCriteria);

    }


    /**
     * Restores each persisted criterion's history from user preferences stored under the class's
     * package. The key is the simple class name, a dot and the criterion name, for example
     * "RealTimeStudyListPanel.Patient Name", and the stored value is newline separated.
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
                        // Appending keeps the stored order, newest first, because
                        // addUserInputToHistory also skips duplicates.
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

    // Builds the dashboard copy's layout: the same components as initGUI but with non-persisting
    // buttons, both dividers hidden at first, and the saved worklist panel placed directly as the
    // top of the tree split pane.
    setLayout( new BorderLayout( ));

    // Create worklist panel, search panel and buttons
    createWorklistPanel(thePanel);
    createSearchPanel();
    // Passing false makes the arrow and tab buttons leave the pin preferences untouched in the
    // dashboard.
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

    // isQuickfilter is still false here, which selects the quick filter form of the flyout panel.
    itsQuickFiltersDockablePanel = new FlyoutDockablePanel(isQuickfilter, aRTSLQuickFilterPanel, itsPerformSearchContainerPanel);

    itsQuickFiltersDockablePanel.setName("flyoutDockablePanel_PtDashboard_QuickFilter");
    // The quick filter divider starts hidden in the dashboard whatever the stored pin state.
    itsSplitPane.setDividerSize( 0 );
    // add component listener for the DockablePanel in order to get UI events
    itsQuickFiltersDockablePanel.addComponentListener(itsRtslComponentListener);

    // Add the Worklist Panel and Quick panel containers to their respective other containers ;
    aRTSLBodyPanel.add( itsWorklistPanel, BorderLayout.CENTER );

    // The saved worklist panel is created with the flag set
    isQuickfilter = true;
    // The field has just been set to true, which selects the saved worklist form of the flyout
    // panel with the arrow button as its handle.
    itsSavedWorklistDockablePanel = new FlyoutDockablePanel(isQuickfilter, itsRTSLPanel, itsSavedSearchesPanel, itsRealTimeStudyListButton);

    itsSavedWorklistDockablePanel.setMinimumSize(new Dimension(100,getHeight()));
    itsSavedWorklistDockablePanel.setMaximumSize(new Dimension(300,getHeight()));
    // Preferred width is the default tree width; the height comes from the saved searches panel as
    // it is laid out at this moment.
    itsSavedWorklistDockablePanel.setPreferredSize( new Dimension(WORKLIST_TREE_DEFAULT_WIDTH,itsSavedSearchesPanel.getHeight()));
    itsSavedWorklistDockablePanel.setName("flyoutDockablePanel_PtDashboard_Worklist");
    // Keeps the sliding saved worklist panel as wide as the divider's new x position whenever the
    // split moves.
    itsTreeViewWorklistSplitPane.addDynamicSplitPaneListner(new DynamicSplitPaneChangeListner()
    {
            @Override
            public void splitPaneChanged(int theOldX, int theOldY, int theNewX, int theNewY)
            {
                    itsSavedWorklistDockablePanel.refreshSlidePanel(itsSavedWorklistDockablePanel.getPreferredSize().height , theNewX);
            }
    });
    // Docking or undocking changes which tree nodes count as visible, so count subscriptions are
    // recomputed.
    itsSavedWorklistDockablePanel.addDockStatusListener( new FlyoutDockablePanel.DockStatusListener() {
        @Override
        public void dockStatusChanged( FlyoutDockablePanel.FlyoutStatus status ) {
            RealTimeStudyListPanel.this.updateWorklistCountRegistration();
        }

    });
    itsTreeViewWorklistSplitPane.setDividerSize( 0 );

    itsRTSLWorklistPanel.add( aRTSLBodyPanel, BorderLayout.CENTER );
    itsTreeViewWorklistSplitPane.setTopComponent( itsRTSLSavedWorklistPanel );
    itsTreeViewWorklistSplitPane.setBottomComponent(    itsRTSLWorklistPanel );
    // When the flyout panel starts docked, the tree gets its default 250-pixel width.
    if (itsSavedWorklistDockablePanel.isPanelDocked()){
            itsTreeViewWorklistSplitPane.setDividerLocation(WORKLIST_TREE_DEFAULT_WIDTH);
    }
    itsTreeViewWorklistSplitPane.setTopComponentWidth(WORKLIST_TREE_DEFAULT_WIDTH);
    aRTSLQuickFilterPanel.setOpaque( true );
    // The numbers are the Swing constants for a vertical scroll bar as needed (20) and no
    // horizontal scroll bar (31), the same policies initGUI names explicitly.
    JScrollPane aScrollPane = new JScrollPane(aRTSLQuickFilterPanel, 20, 31);
    itsSplitPane.setTopComponent(aScrollPane);
    itsSplitPane.setBottomComponent( itsTreeViewWorklistSplitPane );
    itsSplitPane.setDividerLocation( itsQuickFiltersDockablePanel.getPreferredSize().height+40 );

    // Set the size of the quickfilter panel based on the panels height
    // +40 is to provide the Apply button for quickfilter
    itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getPreferredSize().height+40);

    // Add the split pane to the container
    itsRTSLPanel.add( itsSplitPane, BorderLayout.CENTER );
    // The panel shows a single component, the split pane container, in its centre.
    add( itsRTSLPanel, BorderLayout.CENTER );

    // Add component listener to get UI resize events, in order to resize quickfilter, etc.
    addComponentListener( itsRtslComponentListener );

    // Add worklist panel to be dropable
    initWorklistDrop( );

    // Clear the worklist launcher
    itsWorklistLauncher.clear();
}
	
	/**
	 * Method to crate a real time study list panel with search panel and worklist panel.
	 */
	private void initGUI ()
	{
		// Set RealTimeStudyListPanel layout.
		setLayout(new BorderLayout());

		/*
		 * Get an instance of preference manager to get the
		 * saved pin status of the quick filters and saved worklist panels.
		 */
		PreferenceManager aPrefManager = PreferenceManager.getInstance();

		// Create worklist panel.
		createWorklistPanel(this);

		// Create search panel.
		createSearchPanel();

		// Create Real Time Study List button.
		createRealTimeStudyListButton(true);

		// Create Quick Filter button..
		createQuickFilterButton(true);

		/*
		 * Splitpane to split search panel and worklist panel.
		 */
		itsSplitPane = new DynamicSplitPane(JSplitPane.VERTICAL_SPLIT);
		// Component names let UI tests and tools find the split panes.
		itsSplitPane.setName("DynamicSplitPane_QuickFilter");
		
		itsTreeViewWorklistSplitPane = new DynamicSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		itsTreeViewWorklistSplitPane.setName("DynamicSplitPane_WorklistTree");

		itsRTSLPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsRTSLWorklistPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		JPanel aRTSLBodyPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		JPanel aRTSLQuickFilterPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsRTSLSavedWorklistPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsQuickFiltersDockablePanel = new FlyoutDockablePanel(isQuickfilter, aRTSLQuickFilterPanel,itsPerformSearchContainerPanel);
		itsQuickFiltersDockablePanel.setName("flyoutDockablePanel_RTSL_QuickFilter");

		/*
		 * Pin the quick filters panel if its saved pin status is set and the user
		 * may view quick filters; otherwise hide the divider.
		 */
		if(aPrefManager.getPreferenceAsBoolean("quickFiltersPinnedStatus", true) && aPrefManager.hasPrivilege("vw.canviewquickfilters"))
		{
			// The quick filters start pinned when the stored pin status (default true) is set and
			// the user may view quick filters; the 6-pixel divider is then shown.
			itsSplitPane.setDividerSize(6);
			itsQuickFiltersDockablePanel.pinFlyoutPanel("North", true);
		}
		else
		{
			itsSplitPane.setDividerSize(0);
		}

		itsQuickFiltersDockablePanel.addComponentListener(itsRtslComponentListener);

		aRTSLBodyPanel.add(itsWorklistPanel, BorderLayout.CENTER);

		// Flipping the field before constructing the saved worklist panel selects its variant; the
		// field stays true afterwards.
		isQuickfilter =  true;

		itsSavedWorklistDockablePanel = new FlyoutDockablePanel(isQuickfilter,itsRTSLPanel,itsSavedSearchesPanel, itsRealTimeStudyListButton);
		itsSavedWorklistDockablePanel.setMinimumSize(new Dimension(100, getHeight()));
		itsSavedWorklistDockablePanel.setMaximumSize(new Dimension(300, getHeight()));
		itsSavedWorklistDockablePanel.setPreferredSize(new Dimension(WORKLIST_TREE_DEFAULT_WIDTH, itsSavedSearchesPanel.getHeight()));
		itsSavedWorklistDockablePanel.setName("flyoutDockablePanel_RTSL_WorklistTree");

		// The saved worklist panel's stored pin status also defaults to true.
		if(aPrefManager.getPreferenceAsBoolean("savedWorklistPinnedStatus",true))
		{
			// The parent must be the tree split pane's top container before pinning, so the pinned
			// panel docks there rather than over the main panel.
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLSavedWorklistPanel);
			itsTreeViewWorklistSplitPane.setDividerSize(6);
			itsSavedWorklistDockablePanel.pinFlyoutPanel("West", true);
		}
		else
		{
			itsTreeViewWorklistSplitPane.setDividerSize(0);
		}

		itsRTSLWorklistPanel.add(aRTSLBodyPanel,BorderLayout.CENTER);

		// The quick filter area scrolls vertically when it outgrows its split pane top and never
		// horizontally.
		JScrollPane aScrollPane = new JScrollPane(aRTSLQuickFilterPanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		aRTSLQuickFilterPanel.setOpaque(true);
		
		itsTreeViewWorklistSplitPane.setTopComponent(itsRTSLSavedWorklistPanel);
		itsTreeViewWorklistSplitPane.setBottomComponent(itsRTSLWorklistPanel);
		itsTreeViewWorklistSplitPane.setTopComponentWidth(WORKLIST_TREE_DEFAULT_WIDTH);
		itsTreeViewWorklistSplitPane.addDynamicSplitPaneListner(new DynamicSplitPaneChangeListner() {
			@Override
			public void splitPaneChanged(int theOldX, int theOldY,
					int theNewX, int theNewY) {
				itsSavedWorklistDockablePanel.refreshSlidePanel(itsSavedWorklistDockablePanel
					.getPreferredSize().height, theNewX);

			}
		});

		itsSplitPane.setTopComponent(aScrollPane);
		itsSplitPane.setBottomComponent(itsTreeViewWorklistSplitPane);
		
		// The extra 40 pixels leave room for the action buttons below the quick filter criteria.
		itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel
			.getPreferredSize().height + 40);
		itsRTSLPanel.add(itsSplitPane,BorderLayout.CENTER);

		add(itsRTSLPanel,BorderLayout.CENTER);

		addComponentListener(itsRtslComponentListener);

		// Drag and drop is set up after the tree exists, since initWorklistDrop installs its
		// handler on the tree.
		initWorklistDrop();

		// Starts with an empty worklist display until a search or selection loads one.
		itsWorklistLauncher.clear();

	}
	
	public FlyoutDockablePanel getSavedWorklistDockablePanel() {
		return itsSavedWorklistDockablePanel;
	}

	public FlyoutDockablePanel getQuickFiltersDockablePanel() {
		return itsQuickFiltersDockablePanel;
	}

	/**
	 * Method to create real time study list button.
	 */

	private void createRealTimeStudyListButton(boolean isSaveStateinPreferenceValue)
	{
		// Create an arrow for real time study list button.
		itsRealTimeStudyListButton = new CustomArrowButton(isSaveStateinPreferenceValue);

		itsRealTimeStudyListButton.setText("RealTime Study List");

		itsRealTimeStudyListButton.setToolTipText("RealTime Study List");

		// Appending the viewer type to the button's name keeps its component name distinct from
		// other arrow buttons.
		itsRealTimeStudyListButton.setName(itsRealTimeStudyListButton.getName() + "_" + TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST);

		itsRealTimeStudyListButton.setPreferredSize(new Dimension(145, 22));

		itsRealTimeStudyListButton.setFont(new java.awt.Font("", Font.BOLD, 13));

		itsRealTimeStudyListButton.addActionListener(itsRtslActionListener);

	}


	/**
	 * Method to create the quick filter button.
	 */
	private void createQuickFilterButton(boolean isSaveStateinPreferenceValue)
	{
		// The flag decides whether clicking the button also flips the stored quick filter pin
		// preference in RtslActionListener.
		itsQuickFilterButton = new TabbedButton(isSaveStateinPreferenceValue);

		itsQuickFilterButton.setText("Quick Filters");

		itsQuickFilterButton.setToolTipText("Quick Filters");

		itsQuickFilterButton.setPreferredSize(new Dimension(100, 22));

		itsQuickFilterButton.addActionListener(itsRtslActionListener);

	}

	/**
	 * Method to create search panel with perform search panel on right side
	 * and saved search panel on the left hand side of the panel.
	 */
	private void createSearchPanel()
	{
		// Builds the search panel from the perform-search panel and the saved searches panel; both
		// must exist before createSearchSplitPane adds them side by side.
		itsSearchPanel = WidgetFactory.getInstance().getJPanel();

		itsSearchPanel.setLayout(new BorderLayout());

		itsSearchPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

		// Must come first: itsPerformSearchContainerPanel is used by createSearchSplitPane and by
		// the quick filter flyout panel.
		createPerformSearchPanel();

		createSavedSearchesPanel();
		createSearchSplitPane();
		itsSearchPanel.add(itsSearchSplitPane,BorderLayout.CENTER);
		itsSearchPanel.add(WidgetFactory.getInstance().getJSeparator(Adjustable.HORIZONTAL), BorderLayout.SOUTH);		

	}

	/** Creates the worklist launcher and takes its worklist panel. 
	 * @param theWorklistPanel panel whose launcher is handed to the new launcher
	 */
	private void createWorklistPanel(RealTimeStudyListPanel theWorklistPanel)
	{
		// The fifth argument is true only for a copied panel. In the main constructor the panel
		// passed in is this, and getLauncher() still returns null because the launcher is assigned
		// just below, so only copies hand a source launcher over.
		itsWorklistLauncher = new WorklistLauncher(itsServerURL, TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST,  itsImageViewerContainer,this,(itsRSTLOwner != null), theWorklistPanel.getLauncher());
		
		itsWorklistLauncher.addWorklistChangeListener(worklistChangeListener);

		itsWorklistLauncher.getWorklistDisplay().setColumnAliases(itsWorklistColumnsAliases);
		
		// Only the first launcher created is registered with the viewer container; later panels
		// leave the existing one in place.
		if (itsImageViewerContainer.getWorklistLauncher() == null) {
			itsImageViewerContainer.setWorklistLauncher(itsWorklistLauncher);
		}

		itsWorklistPanel = itsWorklistLauncher.getWorklistPanel();
	}

	private void createSearchSplitPane()
	{
		// Lays out saved searches, a thin toggle button and the perform-search panel left to
		// right.
		itsSearchSplitPane = WidgetFactory.getInstance().getJPanel();
		itsSearchSplitPane.setLayout(new BoxLayout(itsSearchSplitPane, BoxLayout.X_AXIS));

		// The tooltip is computed on each request, so it always says hide or show according to the
		// saved searches panel's current visibility.
		itsSavedSearchesTogglebutton = new JToggleButton("||") {
			private static final long serialVersionUID = -2500695318039907031L;

			@Override
			public String getToolTipText(MouseEvent e) {
				String showHide = itsSavedSearchesPanel.isVisible() ? "hide" : "show";
				return "Click to " + showHide + " the Saved Worklists panel";
			}
		};
		itsSavedSearchesTogglebutton.setUI(new BasicButtonUI());
		itsSavedSearchesTogglebutton.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		itsSavedSearchesTogglebutton.setBackground(LookAndFeelManager.useLightUI() ? new Color(0x203d5d) : Color.DARK_GRAY);
		itsSavedSearchesTogglebutton.setForeground(Color.GRAY);
		itsSavedSearchesTogglebutton.setFont(WidgetFactory.getInstance().getDefaultFont(java.awt.Font.BOLD, 14));
		// The toggle stays at most 20 pixels wide while stretching to the panel's height.
		itsSavedSearchesTogglebutton.setMaximumSize(new Dimension(20, 1024));
		itsSavedSearchesTogglebutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				itsSavedSearchesPanel.setVisible(!itsSavedSearchesPanel.isVisible());
			}
		});

		itsSearchSplitPane.add(itsSavedSearchesPanel);
		itsSearchSplitPane.add(itsSavedSearchesTogglebutton);
		itsSearchSplitPane.add(itsPerformSearchContainerPanel);
	}


	/**
	 * Method to pin or unpin the saved worklist panel, unless it already has the requested state.
	 */
	public void pinRealTimeStudyList(boolean pinRTSL, boolean saveToPreference) {
		// Does nothing when the panel is already in the requested state, since
		// toggleRealTimeStudyListPanelPinStatus flips the state unconditionally.
		if ((pinRTSL && itsSavedWorklistDockablePanel.isPanelDocked())	|| (!pinRTSL && !itsSavedWorklistDockablePanel.isPanelDocked())) {
			return;
		}
		toggleRealTimeStudyListPanelPinStatus(saveToPreference);
	}

	/**
	 * Method to toggle the pin status of the saved worklist panel.
	 */
	private void toggleRealTimeStudyListPanelPinStatus(boolean saveToPreference) {
		// An undocked panel first gets the tree split pane container as parent so pinning docks it
		// into the tree area.
		if (itsRTSLSavedWorklistPanel != null && !itsSavedWorklistDockablePanel.isPanelDocked()) {
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLSavedWorklistPanel);
		}
		// Pins when undocked and unpins when docked, always on the west side.
		itsSavedWorklistDockablePanel.pinFlyoutPanel("West", !itsSavedWorklistDockablePanel.isPanelDocked());
		// The new state is saved only when the caller asks for it and the panel is not the
		// dashboard's main panel, so the dashboard does not overwrite the main screen's
		// preference.
		if(saveToPreference && (itsWorklistLauncher.getImageViewerContainer().getPatientDashboard() == null
				|| !(getParent() instanceof RealTimeStudyListMainPanel))) {
				PreferenceManager.getInstance().setPreference("savedWorklistPinnedStatus", itsSavedWorklistDockablePanel.isPanelDocked());
		}
		// After undocking, the divider position is remembered before the tree area collapses to
		// zero width.
		if(!itsSavedWorklistDockablePanel.isPanelDocked() && itsTreeViewWorklistSplitPane != null)
		{
			itsHorizontalDividerLocation = itsTreeViewWorklistSplitPane.getDividerLocation();
			itsTreeViewWorklistSplitPane.setDividerLocation(0);
			itsTreeViewWorklistSplitPane.setDividerSize(0);			
		}
		else if(itsSplitPane != null)
		{
			// After docking, the panel goes back into the split pane with a visible divider, at
			// the remembered position or, if none, at 250 pixels.
			itsTreeViewWorklistSplitPane.setTopComponent(getSavedWorklistDockablePanel());
			itsTreeViewWorklistSplitPane.setDividerSize(6);
			if(itsHorizontalDividerLocation != 0)
			{
				itsTreeViewWorklistSplitPane.setDividerLocation(itsHorizontalDividerLocation);
			}
			else
			{
				itsTreeViewWorklistSplitPane.setDividerLocation(WORKLIST_TREE_DEFAULT_WIDTH);
			}
		}
		// An undocked panel is re-parented to the main panel so it can slide out over the
		// worklist.
		if(itsRTSLPanel != null && !itsSavedWorklistDockablePanel.isPanelDocked()){
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLPanel);
		
		}
	}

	/**
	* Create the saved searches panel holding the worklist tree and its context menus.
	*/
	private void createSavedSearchesPanel()
	{	
		// create worklist tree
		loadWorklistTree(itsServerURL, null, false);
		
		//Need to resize the dockablepanel if tree gets expanded
		TreeWillExpandListener aTreeExpand = new TreeWillExpandListener()
		{
			@Override
			public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent)
			{
				// The flyout panel is repainted and revalidated as nodes expand or collapse so its
				// size follows the tree.
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.repaint();
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.revalidate();
			}
			@Override
			public void treeWillExpand(TreeExpansionEvent treeExpansionEvent)
			{
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.repaint();
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.revalidate();
			}
		};
		// Builds the tree first via loadWorklistTree, then wraps it in a bordered scroll pane
		// limited to 100 to 300 pixels wide, adds the pin button and creates three context menus:
		// one for worklist nodes, one for other nodes and one for the filter groups.
		itsWorkListJtree.addTreeWillExpandListener(aTreeExpand);

		// Create the scroll pane
		JScrollPane aScrollPane = new JScrollPane(itsWorkListJtree);

		// A light grey line border outside a 5-pixel left padding frames the tree.
		Border aSCTitle = new LineBorder(Color.LIGHT_GRAY.darker());
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);
		Border compoundBorder = BorderFactory.createCompoundBorder(aSCTitle, emptyBorder);
		aScrollPane.setBorder(compoundBorder);
		
		// Constrain the scroll pane width
		aScrollPane.setMinimumSize(new Dimension(100, this.getHeight()));
		// Width limits keep the tree between 100 and 300 pixels whatever the panel height.
		aScrollPane.setMaximumSize(new Dimension(300, this.getHeight()));
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// create the saved searches panel
		itsSavedSearchesPanel = WidgetFactory.getInstance().getJPanel();
		itsSavedSearchesPanel.setLayout(new BorderLayout());
		itsSavedSearchesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				
		// create saved worklist pin wrapper panel
		JPanel aPinButtonPanel = WidgetFactory.getInstance().getJPanel();
		// Clicking this button toggles the docking of the saved worklist panel and stores the new
		// state.
		itsSavedWorkListPinnableButton = WidgetFactory.getInstance().getJButton("");
		ImageIcon aSavedWorklistIcon = LoadImages.getImage("rtsl/savedworklist.svg", 18);
		itsSavedWorkListPinnableButton.setIcon(aSavedWorklistIcon);
		itsSavedWorkListPinnableButton.setName("jButton_Worklist_Dockable_Pin"); //$NON-NLS-1$
		// The pin button is sized 15 by 14 pixels next to its icon.
		final int BUTTON_WIDTH = 15;
		final int BUTTON_HEIGHT = 14;
		itsSavedWorkListPinnableButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		aPinButtonPanel.setLayout(new BorderLayout());
		aPinButtonPanel.add(itsSavedWorkListPinnableButton, BorderLayout.EAST);
		
		itsSavedWorkListPinnableButton.setName("jButton_WorklistTreePinnableButton");
		itsSavedWorkListPinnableButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toggleRealTimeStudyListPanelPinStatus(true);
			}
		});
		aPinButtonPanel.add(itsSavedWorkListPinnableButton, BorderLayout.EAST);

		aPinButtonPanel.setVisible(true);
		itsSavedSearchesPanel.add(aScrollPane, BorderLayout.CENTER);
		itsSavedSearchesPanel.add(aPinButtonPanel, BorderLayout.NORTH);
			
		// create context menu handler
		JPopupMenu popupMenu = WidgetFactory.getInstance().getJPopupMenu();
		// One handler serves every menu item; actionPerformed tells them apart by comparing the
		// event source with the item fields.
		SavedSearchesContextMenuHandler handler = new SavedSearchesContextMenuHandler();
		itsDeleteWorklistMenuItem = new JMenuItem("Delete...");
		// A check box item so the menu can show whether the clicked worklist is already the
		// default; mousePressed updates its check mark.
		itsSetAsDefaultMenuItem = new JCheckBoxMenuItem("Make default");
		itsReloadWorklistsMenuItem = new JMenuItem("Reload Worklists");
		itsResetMyColumnDefaultsMenuItem = new JMenuItem("Remove my worklist edits");

		itsDeleteWorklistMenuItem.addActionListener(handler);
		itsSetAsDefaultMenuItem.addActionListener(handler);
		itsReloadWorklistsMenuItem.addActionListener(handler);
		itsResetMyColumnDefaultsMenuItem.addActionListener(handler);
		// add menu items for worklist nodes
		popupMenu.add(itsSetAsDefaultMenuItem);
		popupMenu.add(itsDeleteWorklistMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(itsReloadWorklistsMenuItem);
		popupMenu.add(itsResetMyColumnDefaultsMenuItem);

		// create context menu for non-worklist nodes
		JPopupMenu aNonWorklistPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		itsNonWorklistMenuItem = new JMenuItem("Reload Worklists");
		itsNonWorklistMenuItem.addActionListener(handler);
		aNonWorklistPopupMenu.add(itsNonWorklistMenuItem);

		// create context menu for the "Filters" and "Saved Searches" group nodes
		JPopupMenu aNonWorklistFilterPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		itsRestoreMyColumnDefaultsMenuItem = new JMenuItem("Reset my column defaults");
		itsRestoreMyColumnDefaultsMenuItem.addActionListener(handler);
		aNonWorklistFilterPopupMenu.add(itsRestoreMyColumnDefaultsMenuItem);
		aNonWorklistFilterPopupMenu.add(new JSeparator());
		itsSaveAsSystemColumnDefaultsMenuItem = new JMenuItem("Save as system column defaults");
		itsSaveAsSystemColumnDefaultsMenuItem.addActionListener(handler);

		// Only users with this privilege see the save and reset system column default items; the
		// reset item is otherwise never created and stays null, which panelClose checks for.
		if (PreferenceManager.getInstance().hasPrivilege("vw.manage.dicomoverlay.preferences")) 
		{
			aNonWorklistFilterPopupMenu.add(itsSaveAsSystemColumnDefaultsMenuItem);
			itsRestoreSystemColumnDefaultsMenuItem = new JMenuItem("Reset system column defaults");
			itsRestoreSystemColumnDefaultsMenuItem.addActionListener(handler);
			aNonWorklistFilterPopupMenu.add(itsRestoreSystemColumnDefaultsMenuItem);
			aNonWorklistFilterPopupMenu.add(new JSeparator());
		}

		itsFilterWorklistReloadMenuItem = new JMenuItem("Reload Worklists");
		itsFilterWorklistReloadMenuItem.addActionListener(handler);
		aNonWorklistFilterPopupMenu.add(itsFilterWorklistReloadMenuItem);
	
		/**
		 * Add mouse listener to show context menu with right mouse click.
		 * Handle right-clicks respective of selected tree nodes and their type. Several types:
		 * - Worklist
		 * - SubGroup
		 * - Data Filters
		 * - Saved Searches
		 */
		itsWorkListJtree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The node under the pointer is selected first, so the menu and the default check
				// mark refer to the clicked node rather than the previous selection.
				if (itsWorkListJtree != null)
				{
					// set tree selection to the node for which the context menu will be shown
					TreePath aPath = itsWorkListJtree.getPathForLocation(e.getX(), e.getY());
					if (aPath != null)
					{
						itsWorkListJtree.setSelectionPath(aPath);
					}
				}

				String aSelectedNode = getSelectedWorklistName();
				// Checked when the selected node's name equals the stored default worklist name.
				itsSetAsDefaultMenuItem.setSelected(aSelectedNode != null && aSelectedNode.equals(getDefaultWorklistName()));
				// Remembers the clicked worklist id for later selection restoring.
				itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
				// The menu is tried on both press and release because Swing reports the popup
				// trigger on press on some platforms and on release on others.
				showPopupMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopupMenu(e);
			}

			/**
			 * Show the specific context menu corresponding to the panel background (non-worklist node)
			 * or the underlying saved search tree (worklist nodes).
			 */
			private void showPopupMenu(MouseEvent e)
			{
				// Nothing shows unless the event is the platform popup trigger and the saved
				// searches panel is enabled.
				if (e.isPopupTrigger() && itsSavedSearchesPanel.isEnabled())
				{
					Component aSelectComponent = e.getComponent();
					if (itsWorkListJtree != null && itsWorkListJtree.isWorklistNodeSelected())
					{
						WorklistDefinition aSelectedWorklist = itsWorkListJtree.getSelectedWorklist();

						// Deleting is allowed only for query worklists and teaching folders;
						// "Remove my worklist edits" is hidden for query worklists.
						itsDeleteWorklistMenuItem.setEnabled(isQueryWorklist(aSelectedWorklist) ||
							itsWorkListJtree.isTeachingWorklist());
						itsResetMyColumnDefaultsMenuItem.setVisible(!isQueryWorklist(aSelectedWorklist));

						popupMenu.show(aSelectComponent, e.getX(), e.getY());
					}
					else if (aSelectComponent instanceof JTree)
					{
						JTree aWorklistJTree = (JTree)aSelectComponent;
						// With no node selected, for example after clicking empty space, the
						// general reload menu is shown.
						if (aWorklistJTree.getLastSelectedPathComponent()==null) //non worklist node selected
						{
							// General Menu
							aNonWorklistPopupMenu.show (aSelectComponent, e.getX(), e.getY());
						}
						else if (aWorklistJTree.getLastSelectedPathComponent() instanceof WorklistGroupNode)
						{
							WorklistGroupNode aWorklistGroupNode = (WorklistGroupNode)aWorklistJTree.getLastSelectedPathComponent();

							// The group names are compared as literals, covering both UI modes'
							// saved search labels.
							if (aWorklistGroupNode != null && (aWorklistGroupNode.toString().equals("Filters") || 
								aWorklistGroupNode.toString().equals("Saved Searches")))
							{
								aNonWorklistFilterPopupMenu.show(aSelectComponent, e.getX(), e.getY());
							}
							else
							{
								aNonWorklistPopupMenu.show(aSelectComponent, e.getX(), e.getY());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * This loads the worklist tree.
	 *
	 * @param theServerURL used to get worklists.
	 * @param worklistElements the worklists to show, or null to use the cached worklists.
	 * @param isOnlyRefreshWorklistTree true to restore the selection without firing selection events.
	 */
	@SuppressWarnings("boxing")
	private void loadWorklistTree(String theServerURL, WorklistDefinition[] worklistElements, boolean isOnlyRefreshWorklistTree)
	{
		// Splits worklists into four buckets (ordinary, query, briefcase and teaching), then
		// rebuilds the tree model on the event dispatch thread, refreshes count subscriptions and
		// restores the previously selected worklist.
		List<WorklistDefinition> aWorklists = new ArrayList<>(), aQueryWorklists = new ArrayList<>();
		List<WorklistDefinition> aBriefcaseWorklists = new ArrayList<>();
		List<WorklistDefinition> aTeachingWorklists = new ArrayList<>();

		// The tree and its selection and expansion listeners are created only on the first call;
		// later calls refill the existing tree.
		if (itsWorkListJtree == null)
		{
			itsWorkListJtree = new WorklistTree();
			itsWorkListJtree.setName("RTSLWorklistTree");

			//add tree selection listener
			itsWorkListJtree.addTreeSelectionListener(new TreeListener());
			// Store node expansion state in preferences
			itsWorkListJtree.addTreeExpansionListener(new TreeExpansionListener()
			{
				@Override
				public void treeCollapsed(TreeExpansionEvent theExpansionEvent)
				{
					// Collapsing records the group's expansion state in preferences;
					// setWorkListNodePreferance ignores names that are not one of the three
					// groups.
					String aString = theExpansionEvent.getPath().getLastPathComponent().toString();
					if (!StringUtils.isNullOrEmpty(aString))
					{
						setWorkListNodePreferance(aString, Boolean.FALSE);
					}
					// Collapsing hides worklist nodes, so their count subscriptions are
					// recomputed.
					updateWorklistCountRegistration();
				}
				@Override
				public void treeExpanded(TreeExpansionEvent theExpansionEvent)
				{
					String aString = theExpansionEvent.getPath().getLastPathComponent().toString();
					if (!StringUtils.isNullOrEmpty(aString))
					{
						setWorkListNodePreferance(aString, Boolean.TRUE);
					}
					updateWorklistCountRegistration();
				}
			});
		}

		// Read before the runnable so the model receives the preferences as they were when the
		// reload began.
		final Integer aDefaultWorklistID = getDefaultWorklistID();
		final String aDefaultWorklistName = getDefaultWorklistName();

		// save the current worklist so when updating the tree (reload), we can keep track of what 
		// worklist was selected prior to the update in order to restore selection after the reload
		itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
		
		// Null asks for the launcher's cached worklists, which is how the initial tree is built.
		if (worklistElements == null)
		{
			worklistElements = itsWorklistLauncher.getCachedWorklists();
		}
		for (WorklistDefinition wl : worklistElements)
		{
			// A folder whose lower-cased name ends with the briefcase suffix is a briefcase and
			// every other folder a teaching folder; search worklists go to the query bucket and
			// all remaining types to ordinary worklists.
			switch (wl.getWorklistType())
			{
				case Folder:
					if (wl.getName().toLowerCase().endsWith(UserBriefcase.getBriefcaseSuffix()))
					{
						// This animal is a briefcase.
						aBriefcaseWorklists.add(wl);
					}
					else
					{
						aTeachingWorklists.add(wl);
					}
					break;
				case Search:
					// This animal is a query worklist.
					aQueryWorklists.add(wl);
					break;
				default:
					// This animal is a worklist.
					aWorklists.add(wl);
					break;
			}
		}

		// Without the global teaching privilege, teaching folders are not shown at all.
		if (!PreferenceManager.getInstance().hasPrivilege("teaching.global"))
		{
			aTeachingWorklists.clear();
		}

		// Model changes must happen on the event dispatch thread; any exception is logged so a bad
		// worklist does not leave the caller failing.
		final Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					WorklistTreeModel aModel = itsWorkListJtree.getModel();
					// The model is cleared before the defaults and the four buckets are added
					// again.
					aModel.clearNodes();
					aModel.setDefaultWorklistName(aDefaultWorklistName);
					aModel.setDefaultWorklistID(aDefaultWorklistID);
					aModel.addWorklists(WorklistTree.WorklistType.WORKLISTS, aWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.QUERYWORKLISTS, aQueryWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.BRIEFCASEWORKLISTS, aBriefcaseWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.TEACHINGWORKLISTS, aTeachingWorklists);

					updateWorklistCountRegistration();

					//prevent the worklist select notifications while restoring the selection by removing listeners
					if (isOnlyRefreshWorklistTree)
					{
						// With selection listeners removed, restoring the selection does not fire
						// TreeListener and so does not start a search.
						for (TreeSelectionListener treeSelectionListener : 
							itsWorkListJtree.getTreeSelectionListeners())
						{
							itsWorkListJtree.removeTreeSelectionListener(treeSelectionListener);
						}
					}		

					// Selects the worklist remembered before the reload; an id of -1 or one no
					// longer in the tree selects nothing.
					selectWorklist(itsWorklistID);								

					//if it was removed above, then now we need to add it back
					if (isOnlyRefreshWorklistTree)
					{							
						//add tree selection listener
						itsWorkListJtree.addTreeSelectionListener(new TreeListener());
					}		
				}
				catch (Exception ex)
				{
					itsLogger.error("Failed to initialize worklist tree model", ex);
				}	
			}
		};
		// Run on the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			// Called directly when already on the event dispatch thread and queued otherwise.
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	/**
	 * Store the expanded state of the Worklists, Saved Searches and Briefcase nodes in preferences.
	 */
	private void setWorkListNodePreferance(String theWorkListName, Boolean isExpand)
	{
		// Maps the three group names, case-insensitively, to their own expansion preference keys;
		// any other node name leaves preferences untouched.
		String aGeneralPrefName = null;
		
		if (theWorkListName.equalsIgnoreCase("Worklists"))
		{
			aGeneralPrefName = "rtslWorklistNodeExpanded";
		}
		else if (theWorkListName.equalsIgnoreCase(SAVED_SEARCH_NODE))
		{
			aGeneralPrefName = "rtslSavedSearchNodeExpanded";
		}
		else if (theWorkListName.equalsIgnoreCase(BRIEFCASE_NODE))
		{
			aGeneralPrefName = "rtslBriefcaseNodeExpanded";
		}
		
		// set preference value if a matching name was found
		if (aGeneralPrefName != null)
		{
			PreferenceManager.getInstance().setPreference(aGeneralPrefName, isExpand.booleanValue(), true);
		}
	}
	
	/**
	 * Counts below zero are passed to the tree model unchanged: updateWorklistCountRegistration
	 * uses -1 for a count not received yet and -2 for no count.
	 */
	@SuppressWarnings("boxing")
	/**
	 * Set the worklist count for the given worklist.
	 * This is safe to call from non EDT.
	 *
	 * @param theWorklistId is worklist id.
	 * @param theWorklistCount is the worklist count.
	 * @param overLimit is the count maxed?
	 */
	private void setWorklistCount(final int theWorklistId, final int theWorklistCount, final boolean overLimit)
	{
		Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Runs inline on the event dispatch thread and is queued from other threads, since
				// aggregators report counts from their own threads.
				WorklistTreeModel aModel = itsWorkListJtree.getModel();
				if (aModel != null)
				{
					aModel.setWorklistCount(theWorklistId, theWorklistCount, overLimit);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			aRunnable.run();
		else
			SwingUtilities.invokeLater(aRunnable);
	}

	/**
	 * Reset the worklist count for the given worklist.
	 *
	 * @param theWorklistId is worklist id.
	 */
	@SuppressWarnings("boxing")
	private void resetWorklistCount(final int theWorklistId)
	{
		// Always queued, so the reset runs after any pending tree updates.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Set the count to unknown.
				setWorklistCount(theWorklistId, -1, false);

				// Find the worklist among those registered for counts.
				WorklistDefinition aRegisteredWorklist = null;
				// Finds the registered definition by id; only registered worklists are refreshed.
				for (WorklistDefinition aWorklist : itsWorklistsRegisteredForCount)
				{
					if (aWorklist.getId() == theWorklistId)
					{
						aRegisteredWorklist = aWorklist;
						break;
					}
				}
				if (aRegisteredWorklist == null)
				{
					// No worklist?
					itsLogger.warn("Worklist reset for worklist " + theWorklistId + //$NON-NLS-1$
					" that wasn't registered."); //$NON-NLS-1$
				}
				else
				{
					// Get the updated worklist definition.
					WorklistNode aWorklistNode =
						itsWorkListJtree.getModel().searchWorklistNodeById(theWorklistId);
					// Depending on the worklist type, it may not have a node in the worklist tree.
					if (aWorklistNode != null)
					{
						// The node receives a fresh definition from the service so the following
						// registration sees the worklist's current blocks.
						WorklistDefinition aWorklist = worklistService.getWorklist(theWorklistId);
						aWorklistNode.setWorklist(aWorklist);
					}

					// Recomputes subscriptions from the tree's current visible nodes.
					updateWorklistCountRegistration();
				}
			}
		});
	}

	/**
	 * Return the default worklist id from preferences.
	 *
	 * @return the default worklist id from preferences.
	 */
	private Integer getDefaultWorklistID()
	{
		// The stored default id, -1 when none is set; loadWorklistTree passes it to the tree model
		// so the default node can be marked.
		return PreferenceManager.getInstance().getPreferenceAsInt("rtslDefaultWorklist", -1);
	}

	/**
	 * Return the default worklist name from preferences.
	 *
	 * @return the default worklist name from preferences.
	 */
	private String getDefaultWorklistName()
	{
		return PreferenceManager.getInstance().getPreference("defaultSavedWorklist", "");
	}

	/**
	 * Tree listener.
	 */
	private class TreeListener implements TreeSelectionListener
	{
		/**
		 * Tree handler.
		 *
		 * @param theEvent is the tree event.
		 */
		@Override
		public void valueChanged(TreeSelectionEvent theEvent)
		{
			// Reacts only to real user selections on a worklist node of this panel's tree outside
			// the copy constructor; group nodes and programmatic copies are ignored.
			if (theEvent.getSource() == itsWorkListJtree && !itsInitializing &&
				itsWorkListJtree.isWorklistNodeSelected())
			{
				WorklistDefinition aSelectedWL = itsWorkListJtree.getSelectedWorklist();
				if (aSelectedWL != null)
				{
					// The selected worklist's criteria are applied to the widgets and recorded as
					// history before the status panel shows its name and the search runs.
					updateUIFromSearchCriteria(aSelectedWL);
					saveParamHistories();

					itsWorklistLauncher.getStatusPanel().setWorklistName(aSelectedWL.getName());
					itsWorklistLauncher.getStatusPanel().
						setStatusIndicator(1);
					performSearch();
				}
				// Re-enables the criteria panel and its buttons after any worklist node selection.
				updateWidgetAvailabilities();
			}
		}
	}

	/**
	 * WorklistTreeCellRenderer is the tree cell renderer used for the Worklist Tree Node widget.
	 */
	public static class WorklistTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/** Selection background color for the light UI. */
		private static final int ORTHO_SELECTION_COLOR = 0xC59673;

		/** The collapsed node icon. */
		private ImageIcon COLLAPSED_ICON = LoadImages.getImage("rtsl/collapsed.svg", 16);

		/** The expanded node icon. */
		private ImageIcon EXPANDED_ICON = LoadImages.getImage("rtsl/expanded.svg", 16);

		/**
		 * Constructor.
		 */
		public WorklistTreeCellRenderer()
		{
			// Colours follow the UI mode: black text with the light selection colour, or white
			// text on blue.
			if (LookAndFeelManager.useLightUI())
			{
				setTextSelectionColor(Color.BLACK);
				setBackgroundSelectionColor(new Color(ORTHO_SELECTION_COLOR));
				setTextNonSelectionColor(Color.BLACK);
			}
			else
			{
				setTextSelectionColor(Color.WHITE);
				setBackgroundSelectionColor(Color.BLUE);
				setTextNonSelectionColor(Color.WHITE);
			}
		}

		/**
		* This gets called to draw a specific node.
		*
		* @param theTree is the tree.
		* @param theValue is the tree node.
		* @param theSelected is the tree node selected state.
		* @param theExpanded is the tree node expanded state.
		* @param theLeaf is the leaf state.
		* @param theRow is the row number.
		* @param theHasFocus has the focus?
		* @return the component that was rendered.
		*/
		@Override
		public Component getTreeCellRendererComponent(JTree theTree,
													  Object theValue, boolean theSelected,
													  boolean theExpanded, boolean theLeaf,
													  int theRow, boolean theHasFocus)
		{
			JLabel aLabel =
				(JLabel)super.getTreeCellRendererComponent(theTree, theValue, theSelected,
														   theExpanded, theLeaf, theRow, theHasFocus);

			if (theValue instanceof DefaultMutableTreeNode)
			{
				// Worklist nodes draw their own icon; group nodes get the expanded or collapsed
				// icon according to their state.
				if (theValue instanceof WorklistNode)
				{
					WorklistNode aNode = (WorklistNode)theValue;
					setIcon(aNode.getIcon());
				}
				else if (theValue instanceof WorklistGroupNode)
				{
					aLabel.setIcon(theExpanded ? EXPANDED_ICON : COLLAPSED_ICON);
				}
			}

			return aLabel;
		}
	}

    /**
     * Connects the date range panel's validation to the action buttons: update disables Search and
     * Save and shows the expected date format, reset enables them again and clears the message.
     */
    private class CustomDateRangeValidation implements DateRangeValidationListeners {

        public void update() {
            notifyPerformSearchPanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
        }

        public void reset() {
            notifyPerformSearchPanel(true, "");
        }
    }

    /**
     * Builds every criteria widget and label, the check box list area, the edit buttons and the
     * action buttons. Each widget is built only when initModel created its criterion, so
     * unavailable criteria simply have no entry in the widget and label maps.
     */
    private void createPerformSearchPanel() {
        // The panel is built only once
        if (itsPerformSearchContainerPanel != null) {
            return;
        }
        Border loweredetched, aSCTitle, emptyBorder, compoundBorder;
        itsStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
        // Defining the Border
        loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        aSCTitle = BorderFactory.createTitledBorder(loweredetched, "");
        emptyBorder = BorderFactory.createEmptyBorder(10, 0, 0, 0);
        compoundBorder = BorderFactory.createCompoundBorder(aSCTitle, emptyBorder);
        GridBagLayout aStudyCriteriaLayout = new GridBagLayout();
        // Two rows and eight equally weighted columns match the default of four label and field
        // pairs per row.
        aStudyCriteriaLayout.rowWeights = new double[] { 0.0, 0.0 };
        aStudyCriteriaLayout.rowHeights = new int[] { 1, 1 };
        aStudyCriteriaLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1 };
        aStudyCriteriaLayout.columnWidths = new int[] { 1 };
        itsStudyCriteriaPanel.setLayout(aStudyCriteriaLayout);

        // Create widget and labels
        itsTypeAndWidgetMap = new HashMap<SearchCriteriaType, Component>();
        itsTypeAndLabelMap = new HashMap<SearchCriteriaType, JLabel>();
        itsWorkflowStatusDimensionAndWidgetMap = new HashMap<Integer, Component>();
        itsWorkflowStatusDimensionAndLabelMap = new HashMap<Integer, JLabel>();

        // Create Date Range Panel
        SearchCriteriaType aSearCriteriaType = SearchCriteriaType.DATERANGE;
        String aDesiredDateRangeValue = "";
        String aDefaultDateRangeValue = "";
        // A missing date range criterion leaves both the desired and default values empty.
        BasicSearchCriteria aDateRange = itsTypeAndSearchCriteriaMap.get(aSearCriteriaType);
        if (aDateRange != null) {
            aDesiredDateRangeValue = aDateRange.getValue();
            aDefaultDateRangeValue = aDateRange.getDefaultValue();
        }
        // Retrieve startDate and endDate if they exist
        String aStartDate = "";
        String anEndDate = "";
        BasicSearchCriteria aSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STARTDATE);
        if (aSearchCriteria != null) {
            aStartDate = aSearchCriteria.getValue();
        }
        aSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ENDDATE);
        if (aSearchCriteria != null) {
            anEndDate = aSearchCriteria.getValue();
        }

        // The custom range option exists only when the configured date ranges include CUSTOM; its
        // validation listener drives the Search and Save buttons.
        itsPatientStudyDatePanel = new DateRangeQueryPanel("", itsDateRange, itsDateRangeListProperty.contains(DateRangeType.CUSTOM.toString()),
                aDesiredDateRangeValue, aDefaultDateRangeValue, aStartDate, anEndDate, null,
                new CustomDateRangeValidation());
        itsTypeAndWidgetMap.put(SearchCriteriaType.DATERANGE, itsPatientStudyDatePanel);
        itsTypeAndLabelMap.put(SearchCriteriaType.DATERANGE, WidgetFactory.getInstance().getJLabel("Date Range:", JLabel.LEFT));

        // Create Date of Birth Panel
        itsDateOfBirthPanel = new DateQueryPanel("", "");
        // The date of birth widget always exists, but it is placed only when its criterion is
        // visible.
        itsTypeAndWidgetMap.put(SearchCriteriaType.DATEOFBIRTH, itsDateOfBirthPanel);
        itsTypeAndLabelMap.put(SearchCriteriaType.DATEOFBIRTH, WidgetFactory.getInstance().getJLabel("Date of Birth:", JLabel.LEFT));

        // Create all the textfield search criteria and corresponding labels
        // Create TextField Search Criteria
        createTextField(SearchCriteriaType.PHYSICIAN);
        // createTextField skips types that have no criterion, so custom tag types beyond the
        // configured tags and unavailable fields get no widget.
        createTextField(SearchCriteriaType.PATIENTNAME);
        createTextField(SearchCriteriaType.STUDYDESCRIPTION);
        createTextField(SearchCriteriaType.MRN);
        createTextField(SearchCriteriaType.ACCESSIONNUMBER);
        createTextField(SearchCriteriaType.STATIONNAME);
        createTextField(SearchCriteriaType.CUSTOMTAG1);
        createTextField(SearchCriteriaType.CUSTOMTAG2);
        createTextField(SearchCriteriaType.CUSTOMTAG3);
        createTextField(SearchCriteriaType.CUSTOMTAG4);
        createTextField(SearchCriteriaType.CUSTOMTAG5);
        createTextField(SearchCriteriaType.CUSTOMTAG6);
        createTextField(SearchCriteriaType.CUSTOMTAG7);
        createTextField(SearchCriteriaType.CUSTOMTAG8);
        createTextField(SearchCriteriaType.CUSTOMTAG9);
        createTextField(SearchCriteriaType.CUSTOMTAG10);

        // List Box Criteria
        BasicSearchCriteria aTmpSC;
        // Set up a border for the list box panel
        TitledBorder aListBoxBorder = new TitledBorder(new EtchedBorder(), "");

        // Create the ListBoxCriteriaPanel to display all the list box items
        itsListBoxPanel = WidgetFactory.getInstance().getJPanel();
        // This panel's children are rebuilt by notifyResizableListener, so only its layout is set
        // here.
        itsListBoxPanel.setName("Panel_QuickFilter_CheckBoxList_Criteria");
        // Define the layout
        GridBagLayout aCheckBoxCriteria = new GridBagLayout();
        // Four zero-weight rows and one column; notifyResizableListener places one row panel per
        // grid row.
        aCheckBoxCriteria.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        aCheckBoxCriteria.rowHeights = new int[] { 1, 1, 1, 1 };
        aCheckBoxCriteria.columnWeights = new double[] { 0.1 };
        aCheckBoxCriteria.columnWidths = new int[] { 1 };
        itsListBoxPanel.setLayout(aCheckBoxCriteria);

        // Create Modality Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MODALITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            // In ortho mode the initial check marks come from the ortho modality subset while the
            // options still come from the configured list.
            if (isOrthoMode()) {
                itsModalityListProperty = new Vector<String>(itsDefaultOrthoPacsModalities);
            }
            Vector<String> aDefaultModalityListFromUserPreference = itsModalityListProperty;
            // A stored user preference of default modalities overrides both defaults.
            String[] defaultModalities = PreferenceManager.getInstance().getPreferenceAsArray("defaultModalityList");
            if (defaultModalities != null) {
                aDefaultModalityListFromUserPreference = new Vector<String>(Arrays.asList(defaultModalities));
            }
            itsModality = new ModalityCheckBoxList(itsModalityList, aDefaultModalityListFromUserPreference, PreferenceState.REALTIMESTUDYLIST);
            itsModality.setName("checkBoxList_Modality");

            // Listen to changes of the modality selection
            if (itsModality instanceof ModalityCheckBoxList) {
                ((ModalityCheckBoxList) itsModality).addCheckBoxListListener(this);
            }

            // Default to selected modality item specified by user preference if the user
            // preference is available
            if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                // A saved value that is not among the modalities falls back to "Any".
                String aSelectedModality = "Any";
                if (itsModalityList.contains(aTmpSC.getValue())) {
                    aSelectedModality = aTmpSC.getValue();
                }
                if (aSelectedModality != null) {
                    itsModality.refreshItemsInList(Arrays.asList(aSelectedModality));
                }
            }
            itsTypeAndWidgetMap.put(SearchCriteriaType.MODALITY, itsModality);
            itsTypeAndLabelMap.put(SearchCriteriaType.MODALITY, aLabel);
        }

        // Create QCCriteria Radio Button
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.QCCRITERIA);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aQCCriteriaList = new Vector<String>();
            aQCCriteriaList.add("Duplicate MRN");
            aQCCriteriaList.add("Blank/No Accession Number");
            // The radio list starts at the saved value when it is one of the two options, else at
            // "None".
            createRadioBoxList(aTmpSC, aQCCriteriaList, "QC Criteria", "None", false);
            itsTypeAndLabelMap.put(SearchCriteriaType.QCCRITERIA, aLabel);

            RadioButtonList aRadioButtonList = (RadioButtonList) itsTypeAndWidgetMap.get(SearchCriteriaType.QCCRITERIA);
            // Without QC privilege the list is forced back to its default and disabled.
            if (!itsUserHasQcOperationPrivilege) {
                aRadioButtonList.reset();
            }
            aRadioButtonList.setEnabled(itsUserHasQcOperationPrivilege);
        }

        // Create IP ID Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.IPID);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aPtIDIssuerList = RISIntegrationManager.getInstance().getPtIDIssuerValues();
            createCheckBoxListPanel(aTmpSC, aPtIDIssuerList, "IPID");
            itsTypeAndLabelMap.put(SearchCriteriaType.IPID, aLabel);
        }
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DUEIN);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            // Due-in uses "Any" as default with no special item, single selection and the list's
            // own order rather than sorted.
            createCheckBoxListPanel(aTmpSC, itsDueInList, "Due in", "Any", null, true, false);
            itsTypeAndLabelMap.put(SearchCriteriaType.DUEIN, aLabel);
        }

        // Create LockedBy Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.LOCKEDBY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            // Locked-by options are the workflow status parameters the manager returns for this
            // key.
            Vector<String> aFilters = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("LO");
            createCheckBoxListPanel(aTmpSC, aFilters, "Locked By");
            itsTypeAndLabelMap.put(SearchCriteriaType.LOCKEDBY, aLabel);
        }

        // Create Specialty Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SPECIALTY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> specialtyList = RISIntegrationManager.getInstance().getAllSpecialtyDisplayName();

            // Specialty, order status and patient class get a separator below "Any" and the
            // special items "None" and "Unknown".
            createSeparatorCheckBoxList(aTmpSC, specialtyList, "Specialty", "Any", "Any", getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.SPECIALTY, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ORDERSTATUS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> orderStatusList = RISIntegrationManager.getInstance().getAllHL7OrderStatusDisplayName();

            createSeparatorCheckBoxList(aTmpSC, orderStatusList, "Order Status", "Any", "Any",
                    getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.ORDERSTATUS, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCLASS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> patientClassList = RISIntegrationManager.getInstance().getPatientClassValues();

            createSeparatorCheckBoxList(aTmpSC, patientClassList, "Patient Class", "Any", "Any",
                    getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.PATIENTCLASS, aLabel);
        }

        // Create Location Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.LOCATION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aLocationList = RISIntegrationManager.getInstance().getPatientLocationValues();
            createCheckBoxListPanel(aTmpSC, aLocationList, "Location");
            itsTypeAndLabelMap.put(SearchCriteriaType.LOCATION, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ORDERPRIORITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> orderPriorityList = RISIntegrationManager.getInstance().getOrderPriorityDisplayname();

            createSeparatorCheckBoxList(aTmpSC, orderPriorityList, "Order Priority", "Any",
                    "Any", "None", false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.ORDERPRIORITY, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYSTATUS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            // Study status options come from the first dimension of the site status preferences,
            // or the built-in defaults if the site has none, mapped from status id to diagnostic
            // status name.
            Vector<String> aStudyStatusList = new Vector<String>();

            // Try to fetch Status Preferences
            StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();

            // If we couldn't, use a default
            if (aStatusStatus == null) {
                // The built-in default status preferences are used when the site has none.
                aStatusStatus = StatusPreferences.getDefaultStatusPreferences();
            }
            // Use the first status dimension
            StatusPreference aDimension = aStatusStatus.getStatuses()[0];

            // Statuses whose id has no name are left out; if none remain, the configured study
            // status list is used instead.
            Map<String, String> statusIdNameMap = PreferenceMenu.getAllDiagnosticStatuses(itsServerURL);
            for (StatusItem anItem : aDimension.getStatusItems()) {
                String value = statusIdNameMap.get(anItem.getStatusID());
                if (!StringUtils.isNullOrEmpty(value)) {
                    aStudyStatusList.add(value);
                }
            }
            if (aStudyStatusList.size() == 0) {
                if (itsStudyStatusListProperty.size() > 0) {
                    aStudyStatusList.addAll(itsStudyStatusListProperty);
                }
            }

            StringBuilder aSpecialSearchItem = new StringBuilder();
            aSpecialSearchItem.append("Include Orders");
            aSpecialSearchItem.append(",");
            aSpecialSearchItem.append("Include Studies");

            // Ortho mode starts with "Include Studies" checked; other modes start with "Any".
            String defaultStudyStatus = isOrthoMode() ? "Include Studies" : "Any";
            createSeparatorCheckBoxList(aTmpSC, aStudyStatusList, "Study Status", "Any",
                    defaultStudyStatus, aSpecialSearchItem.toString(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.STUDYSTATUS, aLabel);
        }

        // Create the same list search criteria for all the workflow statuses
        for (ExtendedBasicSearchCriteria anExtendedSearchTmpSC : itsWorkflowStatusListSearchCriteria) {
            // Every workflow status dimension gets a sorted check box list headed by "Any", plus
            // "None" when the server option allows filtering on a missing status.
            if (anExtendedSearchTmpSC != null) {
                JLabel aLabel = WidgetFactory.getInstance().getJLabel(anExtendedSearchTmpSC.getCriteriaName() + ":",
                        JLabel.LEFT);
                Vector<WorkflowStatus> aStatusesList = anExtendedSearchTmpSC.getAllValues();

                // Read once per dimension, with false as the default.
                boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration()
                        .getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
                StringBuilder specialSearchItem = new StringBuilder();
                specialSearchItem.append("Any");
                if (includeNoneOption) {
                    specialSearchItem.append(",");
                    specialSearchItem.append("None");
                }
                // A null default top item is passed, so the special items provide the options
                // above the statuses.
                createSeparatorCheckBoxList(anExtendedSearchTmpSC, aStatusesList,
                        anExtendedSearchTmpSC.getCriteriaName(), null, specialSearchItem.toString(), false, false, true);
                itsWorkflowStatusDimensionAndLabelMap.put(anExtendedSearchTmpSC.getSearchCriteriaType(), aLabel);
            }
        }

        // The region list starts empty, so only "Any" and the "ME" special item are offered.
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.REGION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aList = new Vector<String>();
            createCheckBoxListPanel(aTmpSC, aList, "Region", "Any", "ME");

            itsTypeAndLabelMap.put(SearchCriteriaType.REGION, aLabel);

            CheckBoxList aCheckBoxList = (CheckBoxList) itsTypeAndWidgetMap.get(SearchCriteriaType.REGION);

            // Users without the any-region privilege get model index 1 selected and locked, and
            // the list disabled.
            if (!itsUserHasAnyRegionPrivilege) {
                aCheckBoxList.setSelectedListModelIndex(1);
                aCheckBoxList.lockSelection(true);
            }
            aCheckBoxList.setEnabled(itsUserHasAnyRegionPrivilege);
        }

        // Create Facility Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.FACILITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            List<Facility> aList = null;
            try {
                // A failed facility lookup is logged; an unmarshalling failure also shows a
                // dialog. The list then stays null and the box offers only "Any" and "ME".
                aList = itsCredentialService.getAllMappedFacilities();
            } catch (SOAPFaultException x) {
                if (x.getCause() instanceof UnmarshalException) {
                    LookAndFeelManager.setSynthLookAndFeel();
                    String aMessage = "An error occurred while retrieving the list of Facilities.\n "
                            + "Please consult your system administrator to check for invalid data.";
                    JOptionPane.showMessageDialog(null, aMessage, "Unmarshalling error", JOptionPane.INFORMATION_MESSAGE);
                    itsLogger.error(
                            "SOAPFaultException unmarshalling the results when querying for the list of mapped insitutions",
                            x);
                } else {
                    itsLogger.error("SOAPFaultException querying for the list of mapped insitutions", x);
                }
            } catch (Exception x) {
                itsLogger.error("Error querying for the list of mapped insitutions", x);
            }
            Vector<String> aListOfFacilities = new Vector<String>();
            if (aList != null && !aList.isEmpty()) {
                for (Facility facility : aList) {
                    aListOfFacilities.add(facility.getName());
                }
            }
            createCheckBoxListPanel(aTmpSC, aListOfFacilities, "Facility", "Any", "ME");
            itsTypeAndLabelMap.put(SearchCriteriaType.FACILITY, aLabel);

            CheckBoxList aCheckBoxList = (CheckBoxList) itsTypeAndWidgetMap.get(SearchCriteriaType.FACILITY);

            // As for regions, users without the any-region privilege get index 1 selected and
            // locked and cannot change it.
            if (!itsUserHasAnyRegionPrivilege) {
                aCheckBoxList.setSelectedListModelIndex(1);
                aCheckBoxList.lockSelection(true);
            }
            aCheckBoxList.setEnabled(itsUserHasAnyRegionPrivilege);
        }

        // Create a large box to hold reservation
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RESERVATION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            // Reservation and assignment lists use the workflow status parameters returned for
            // their keys.
            Vector<String> aParameterVector = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("RR");
            createCheckBoxListPanel(aTmpSC, aParameterVector, "Reserved by");
            itsTypeAndLabelMap.put(SearchCriteriaType.RESERVATION, aLabel);
        }

        // Create a large box to hold assignment
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ASSIGNMENT);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aParameterVector = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("AS");
            createCheckBoxListPanel(aTmpSC, aParameterVector, "Assigned to");
            itsTypeAndLabelMap.put(SearchCriteriaType.ASSIGNMENT, aLabel);
        }

        // Add all the relevant components to the studyCriteriaPanel based on their visibility
        buildSearchCriteriaPanelBasedOnVisibility();

        // Create All Study Criteria Panel.

        itsAllStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();

        // Ortho - Pop-up menu to allow user choose the search criteria and modalities
        if (isOrthoMode()) {
            // In ortho mode a right click on the criteria area opens one menu holding every
            // free-text, list and workflow criterion, and registers the shared command menu mouse
            // listener so the menu closes on outside clicks.
            itsAllStudyCriteriaPanel.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent mouseEvent) {
                    notifyTorvodorBrowserFocusListener(false);
                    if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                        if (itsPopupMenu != null) {
                            itsPopupMenu.setVisible(false);
                        }
                        Vector<BasicSearchCriteria> aSearchCriterias = new Vector<BasicSearchCriteria>();
                        aSearchCriterias.addAll(itsFreeTextSearchCriteria);
                        aSearchCriterias.addAll(itsListSearchCriteria);
                        itsPopupMenu = new ShowStudyCriteriaPopUpMenu(mouseEvent.getComponent(), aSearchCriterias,
                                itsWorkflowStatusListSearchCriteria);
                        itsPopupMenu.setName("PopupMenu_Study_Criteria");
                        itsPopupMenu.initGUI();
                        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
                                AWTEvent.MOUSE_EVENT_MASK);
                        CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
                    }
                }
            });
        }

        itsAllStudyCriteriaPanel.setLayout(new BorderLayout());
        // Side padding is 1 pixel on screens narrower than 1200 pixels and 10 otherwise.
        int lrPadding = itsScreenSize.width < 1200 ? 1 : 10;
        itsAllStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(10, lrPadding, 5, 20));
        // //////////////////////////////////SearchCriteriaPanel/////////////////////////////////////////////////
        itsPerformSearchContainerPanel = WidgetFactory.getInstance().getJPanel();

        // Add a button besides studyCriteraiPanel too
        itsFreeTextSearchCriteriaEditButton = WidgetFactory.getInstance().getJButton("");
        // The edit button opens the free-text criteria menu at the pointer.
        itsFreeTextSearchCriteriaEditButton.setIcon(itsDefault_edit_button_icon);
        itsFreeTextSearchCriteriaEditButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon
                .getIconWidth(), itsDefault_edit_button_icon.getIconHeight()));
        itsFreeTextSearchCriteriaEditButton.setName("Button_QuickFilter_TextBox_Edit");
        itsFreeTextSearchCriteriaEditButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent theEvent) {
                JButton aButton = (JButton) theEvent.getSource();
                itsPopupMenu = new ShowStudyCriteriaPopUpMenu(aButton, itsFreeTextSearchCriteria);
                itsPopupMenu.setName("PopupMenu_QuickFilter_TextBox_Edit");
                itsPopupMenu.initGUI();
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
            }
        });

        // Text field criteria sit at the top with the edit button aligned to the bottom right.
        itsStudyCriteriaParent = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        itsStudyCriteriaParent.add(itsStudyCriteriaPanel, BorderLayout.NORTH);
        itsStudyCriteriaParent.setName("Panel_QuickFilter_TextBox_Criteria");

        JPanel aStudyCriteriaButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aStudyCriteriaButtonPanel.add(itsFreeTextSearchCriteriaEditButton, BorderLayout.SOUTH);
        itsStudyCriteriaParent.add(aStudyCriteriaButtonPanel, BorderLayout.EAST);
        aStudyCriteriaButtonPanel.setName("Panel_QuickFilter_TextBox_EditButton");
        itsStudyCriteriaParent.setBorder(compoundBorder);

        itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.NORTH);

        itsListSearchCriteriaEditButton = WidgetFactory.getInstance().getJButton("");
        itsListSearchCriteriaEditButton.setIcon(itsDefault_edit_button_icon);
        itsListSearchCriteriaEditButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),
                itsDefault_edit_button_icon.getIconHeight()));

        JPanel aListButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aListButtonPanel.setName("Panel_QuickFilter_CheckBox_EditButton");
        aListButtonPanel.add(itsListSearchCriteriaEditButton, BorderLayout.SOUTH);

        itsListBoxParentPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        // In ortho mode the check box lists are pinned to the top of their area instead of filling
        // it.
        itsListBoxParentPanel.add(itsListBoxPanel, isOrthoMode() ? BorderLayout.NORTH : BorderLayout.CENTER);
        itsListBoxParentPanel.add(aListButtonPanel, BorderLayout.EAST);
        itsListBoxParentPanel.setBorder(aListBoxBorder);

        itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);

        itsListSearchCriteriaEditButton.setName("Button_QuickFilter_CheckBoxList_Edit");
        itsListSearchCriteriaEditButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent theEvent) {
                JButton aButton = (JButton) theEvent.getSource();
                itsPopupMenu = new ShowStudyCriteriaPopUpMenu(aButton, itsListSearchCriteria,
                        itsWorkflowStatusListSearchCriteria);
                itsPopupMenu.setName("PopupMenu_QuickFilter_CheckBoxList_Edit");
                itsPopupMenu.initGUI();
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
            }
        });

        // Listeners for these three buttons are attached later by initListeners.
        itsResetButton = WidgetFactory.getInstance().getJButton("Clear");
        itsResetButton.setName("Button_QuickFilter_Clear");

        itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
        itsSaveButton.setName("Button_QuickFilter_Save");

        itsSearchButton = WidgetFactory.getInstance().getJButton("Search");
        itsSearchButton.setName("Button_QuickFilter_Search");

        itsPerformSearchContainerPanel.setBorder(new LineBorder(Color.lightGray));
        itsPerformSearchContainerPanel.setLayout(new BorderLayout());
        JPanel buttonPanel = null;
        buttonPanel = WidgetFactory.getInstance().getJPanel();
        buttonPanel.setName("Panel_ActionButtons");
        // Outside ortho mode the message label and Save, Clear and Search sit in a right-aligned
        // row below the criteria, with 3-pixel gaps.
        if (!isOrthoMode()) {
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            lrPadding = itsScreenSize.width < 1200 ? 2 : 6;
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, lrPadding, 0, lrPadding));

            buttonPanel.add(getMessageLabel());
            buttonPanel.add(itsSaveButton);

            // 3px padding
            buttonPanel.add(Box.createRigidArea(new Dimension(3, 0)));

            buttonPanel.add(itsResetButton);

            // 3px padding
            buttonPanel.add(Box.createRigidArea(new Dimension(3, 0)));

            buttonPanel.add(itsSearchButton);

            itsPerformSearchContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
            itsPerformSearchContainerPanel.setBorder(new LineBorder(Color.lightGray));
            itsPerformSearchContainerPanel.setLayout(new BorderLayout());
            itsPerformSearchContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
            itsPerformSearchContainerPanel.add(itsAllStudyCriteriaPanel, BorderLayout.CENTER);
            itsPerformSearchContainerPanel.setMaximumSize(new Dimension(2054, 4096));
            itsPerformSearchContainerPanel.setMinimumSize(new Dimension(1124, 428));
        } else {
            // In ortho mode the message label and Clear, Save and Search are stacked in one column
            // on the right.
            JPanel aPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            buttonPanel.setLayout(gridbag);
            c.fill = GridBagConstraints.BOTH;

            c.gridx = 0;
            c.gridy = 0;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(getMessageLabel(), c);

            c.gridx = 0;
            c.gridy = 1;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsResetButton, c);

            c.gridx = 0;
            c.gridy = 2;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsSaveButton, c);

            c.gridx = 0;
            c.gridy = 3;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsSearchButton, c);

            aPanel.add(buttonPanel, BorderLayout.SOUTH);

            itsPerformSearchContainerPanel.add(aPanel, BorderLayout.EAST);
            itsPerformSearchContainerPanel.add(itsAllStudyCriteriaPanel, BorderLayout.CENTER);
            itsPerformSearchContainerPanel.setMaximumSize(new Dimension(2054, 4096));
            itsPerformSearchContainerPanel.setMinimumSize(new Dimension(1124, 428));
        }
    } // ortho

	/**
	 * Reacts to the QC radio list: "Duplicate MRN" clears and disables the MRN field, "Blank/No
	 * Accession Number" clears and disables the accession field, and any other value such as
	 * "None" enables both again.
	 */
	private class QCCriteriaActionListener implements RadioButtonListListener {

		public void notifyRadioButtonListChanged(String theSelectedValue) {

			if(theSelectedValue.equalsIgnoreCase("Duplicate MRN")){
				onDuplicateMrnSelection(false);
			}
			else{
				onDuplicateMrnSelection(true);
			}
			if(theSelectedValue.equalsIgnoreCase("Blank/No Accession Number")){
				onEmptyAccessionNumberSelection(false);
			}
			else{
				onEmptyAccessionNumberSelection(true);
			}	
		}

		/**
		 * Does nothing when the MRN widget is missing or not an auto-complete field.
		 */
		private void onDuplicateMrnSelection(boolean isClear) {
			Component aAccessionInputComp = itsTypeAndWidgetMap
					.get(SearchCriteriaType.MRN);
			if (aAccessionInputComp instanceof AutoCompleteTextField) {
				AutoCompleteTextField aMrnTextField = (AutoCompleteTextField) aAccessionInputComp;
				changeVisibility(isClear, aMrnTextField);
			}
		}

	}

	
	/**
	 * Enabling leaves the text as it is; disabling clears the field first so no hidden value goes
	 * into the search.
	 */
	private void changeVisibility(boolean isClear, AutoCompleteTextField theTextField){
		if (isClear) {
			theTextField.setEnabled(isClear);
		} else {			
			
			theTextField.setText("");
			theTextField.setEnabled(isClear);
		}		
	}
	
	/**
	 * Does nothing when the accession widget is missing or not an auto-complete field.
	 */
	public void onEmptyAccessionNumberSelection(boolean isClear){
		Component aAccessionInputComp = itsTypeAndWidgetMap
				.get(SearchCriteriaType.ACCESSIONNUMBER);
		if (aAccessionInputComp instanceof AutoCompleteTextField) {
			AutoCompleteTextField aAccessionTextField = (AutoCompleteTextField) aAccessionInputComp;
			changeVisibility(isClear,aAccessionTextField);
		}
	}
	
	/**
	 * Builds the QC radio list, attaches the QC listener and pre-selects the criterion's saved
	 * value when it is one of the options, else the default item.
	 */
	private void createRadioBoxList(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem,
			boolean isAutoSortItemsInList) {
		RadioButtonList aRadioButtonList = new RadioButtonList(theList, false,
				6, theDefaultSearchItem, isAutoSortItemsInList);

		QCCriteriaActionListener aRadioButtonListListener = new QCCriteriaActionListener();
		aRadioButtonList.addRadioButtonListListener(aRadioButtonListListener);

		// set to default if needed
		if (!StringUtils.isNullOrEmpty(theTmpSC.getValue())) {
			String aSelectedItem = theDefaultSearchItem;
			if (theList.contains(theTmpSC.getValue())) {
				aSelectedItem = theTmpSC.getValue();
			}
			if (aSelectedItem != null) {
				aRadioButtonList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		aRadioButtonList.setName("radioButtonList_"
				+ theTmpSC.getSearchCriteriaType().name());
		
		itsTypeAndWidgetMap.put(theTmpSC.getSearchCriteriaType(),
				aRadioButtonList);
	}

	/**
	 * Shortest overload: "Any" default and no special item.
	 */
	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle) {
		createCheckBoxListPanel(theTmpSC, theList, theTitle, "Any", null);
	}

	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem) {
		createCheckBoxListPanel(theTmpSC, theList, theTitle,
				theDefaultSearchItem, theSpecialSearchItem, false, true);
	}

	/**
	 * Uses the same item as default top and default selection and no separator.
	 */
	private void createCheckBoxListPanel(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList) {
		createSeparatorCheckBoxList(theTmpSC, theList, theTitle,
				theDefaultSearchItem, theDefaultSearchItem,
				theSpecialSearchItem, isCheckBoxFunctionIsRadioButton,
				isAutoSortItemsInList, false);
	}

	/**
	 * Creates the check box list for a fixed criterion and registers it in the widget map under
	 * the criterion's type; a saved value not in the option list selects the default item instead.
	 */
	private void createSeparatorCheckBoxList(BasicSearchCriteria theTmpSC,
			Vector<String> theList, String theTitle,
			String theDefaultTopItem, String theDefaultSelectItem,
			String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList, boolean isSeparator) {
		CheckBoxList aCheckBoxList = new CheckBoxList(theList, false, 6,
				theDefaultTopItem, theDefaultSelectItem,
				theSpecialSearchItem, isCheckBoxFunctionIsRadioButton,
				isAutoSortItemsInList, null, isSeparator);

		// set default selected if needed
		if (!StringUtils.isNullOrEmpty(theTmpSC.getValue())) {
			// Example: saved value "CT" with options containing "CT" selects "CT"; saved value
			// "XX" selects the default selection item.
			String aSelectedItem = theDefaultSelectItem;
			if (theList.contains(theTmpSC.getValue())) {
				aSelectedItem = theTmpSC.getValue();
			}
			if (aSelectedItem != null) {
				aCheckBoxList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		aCheckBoxList.setName("checkBoxList_"
				+ theTmpSC.getSearchCriteriaType().name());
		itsTypeAndWidgetMap.put(theTmpSC.getSearchCriteriaType(),
				aCheckBoxList);
	}

	/**
	 * Workflow status variant, registered by dimension id. A saved value is kept only when some
	 * status's display name equals it, otherwise the default item is selected.
	 */
	private void createSeparatorCheckBoxList(
			ExtendedBasicSearchCriteria theExtendedSearchTmpSC,
			Vector<WorkflowStatus> theList, String theTitle,
			String theDefaultSearchItem, String theSpecialSearchItem,
			boolean isCheckBoxFunctionIsRadioButton,
			boolean isAutoSortItemsInList, boolean isSeparator) {
		WorkflowStatusCheckBoxList aCheckBoxList = new WorkflowStatusCheckBoxList(
				theList, false, 6, theDefaultSearchItem,
				theDefaultSearchItem, theSpecialSearchItem,
				isCheckBoxFunctionIsRadioButton, isAutoSortItemsInList,
				null, isSeparator);

		// set default if needed
		if (!StringUtils.isNullOrEmpty(theExtendedSearchTmpSC
				.getValue())) {
			String aSelectedItem = theDefaultSearchItem;
			for (WorkflowStatus stat : theList) {
				if (stat.getWorkFlowDisplayName().equals(
						theExtendedSearchTmpSC.getValue())) {
					aSelectedItem = theExtendedSearchTmpSC.getValue();
				}
			}
			if (aSelectedItem != null) {
				aCheckBoxList.refreshItemsInList(Arrays
						.asList(new String[] { aSelectedItem }));
			}
		}

		itsWorkflowStatusDimensionAndWidgetMap.put(
				theExtendedSearchTmpSC.getSearchCriteriaType(),
				aCheckBoxList);
	}

	/**
	 * Builds the auto-complete field and label of one free-text criterion; the field shows the
	 * saved value, uses the criterion's history for completion and searches on Enter through
	 * RtslActionListener.
	 */
	private void createTextField(SearchCriteriaType sc) {
		// get sc
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(sc);

		if (aTmpSC != null) {

			// label
			JLabel label = WidgetFactory.getInstance().getJLabel(
					aTmpSC.getCriteriaName() + ":", SwingConstants.LEFT);

			// for ortho button mode change the label from "Custom1" to
			// "Body Part"
			if (isOrthoMode() == true
					&& label.getText().equalsIgnoreCase("Custom1:")) {
				label.setText("Body Part:");
			}

			// text field
			AutoCompleteTextField textField = new AutoCompleteTextField();
			// Fields are 150 pixels wide on screens under 1200 pixels and 160 otherwise, and never
			// shrink below 90.
			int preferredWidth = itsScreenSize.width < 1200 ? 150
					: 160;
			textField.setPreferredSize(new Dimension(preferredWidth, 20));
			textField.setMinimumSize(new Dimension(90, 20));
			textField.setName("roundedtextField_" + sc.name());
			if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
				textField.setText(aTmpSC.getValue());
			}
			// The completion list is the same list object that addUserInputToHistory later adds
			// to.
			List<String> aUserInputsHistory = getUserInputHistoryList(aTmpSC
					.getSearchCriteriaType());
			textField.setAutoCompletionList(aUserInputsHistory);
			textField.addActionListener(itsRtslActionListener);

			// add to map
			itsTypeAndWidgetMap.put(sc, textField);
			itsTypeAndLabelMap.put(sc, label);
		}
	}

	/**
	 * Creates and stores an empty history the first time a type is asked for, so later calls and
	 * additions share one list.
	 */
	protected List<String> getUserInputHistoryList(SearchCriteriaType theCriteriaType) {
		List<String> aListOfUserInputs = itsSearchCriteriaHistory
				.get(theCriteriaType);
		if (aListOfUserInputs == null) {
			aListOfUserInputs = new ArrayList<String>();
			itsSearchCriteriaHistory.put(theCriteriaType,
					aListOfUserInputs);
		}
		return aListOfUserInputs;
	}

	/**
	 * Rebuilds the free-text area from scratch: hides and empties the panel, places each visible
	 * or temporarily visible criterion in the fixed order for the UI mode, sizes the panel in
	 * ortho mode, re-flows the check box lists and shows a hint when nothing is visible.
	 */
	public void buildSearchCriteriaPanelBasedOnVisibility() {
			itsStudyCriteriaPanel.setVisible(false);
			itsStudyCriteriaPanel.removeAll();
				
			if(isOrthoMode()){
				setTextFieldVisibiltyCount();
			}
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(0, 0, 0, 0);

			// Mutable counters let placeSearchCriteriaWidget advance the grid position across
			// calls.
			MutableInteger aGridX = new MutableInteger(0);
			MutableInteger aGridY = new MutableInteger(0);
			MutableInteger aCtrlVisible = new MutableInteger(0);

			int aNumColumns = itsTextFieldsColumns;

			BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap
					.get(SearchCriteriaType.DATERANGE);

			// date field
			if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
				// Outside ortho mode the counters are set to column 0 of row 1 before placing the
				// date range, so it takes columns 0 and 1 of row 1 and the next field follows at
				// column 2 of that row.
				if (!isOrthoMode()) {
					c.insets.set(0, -5, 0, 0);

					c.fill = GridBagConstraints.NONE;
					c.gridwidth = 1;
					c.gridx = 0;
					c.gridy = 0;
					aGridX.setValue(0);
					aGridY.setValue(1);
					aCtrlVisible.setValue(1);
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATERANGE);

				} else {
					// In ortho mode the date range gets its own first row, with the panel spanning
					// ten columns, and the counters restart at column 0 of row 1 for the text
					// fields.
					c.gridx = 0;
					c.gridy = 0;
					c.insets.set(0, 0, 0, 5);
					itsStudyCriteriaPanel.add(
							new JLabel("Date Range:", SwingConstants.LEFT), c);
					c.gridx = 1;
					c.gridy = 0;
					c.gridwidth = 10;
					c.insets.set(0, -5, 0, 0);
					itsStudyCriteriaPanel.add(itsPatientStudyDatePanel, c);

					c.fill = GridBagConstraints.NONE;
					c.gridwidth = 1;
					c.gridx = 0;
					c.gridy = 0;

					aGridX.setValue(0);
					aGridY.setValue(1);
					aCtrlVisible.setValue(1);
				}
			}

			// date of birth field
			boolean isPlaceSearchCriteriaDateOfBirth = false;
			aTmpSC = itsTypeAndSearchCriteriaMap
					.get(SearchCriteriaType.DATEOFBIRTH);
			if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
				isPlaceSearchCriteriaDateOfBirth = true;
			}

			// The field order differs by mode: ortho starts with patient name and puts the body
			// part custom tag early, other modes start with MRN.
			if (isOrthoMode()) {
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PATIENTNAME);
				if (isPlaceSearchCriteriaDateOfBirth)
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATEOFBIRTH);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.MRN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STUDYDESCRIPTION);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.CUSTOMTAG1);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PHYSICIAN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.ACCESSIONNUMBER);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STATIONNAME);
			} else {
				if (isPlaceSearchCriteriaDateOfBirth)
					placeSearchCriteriaWidget(c, aGridX, aGridY,
							aNumColumns,
							SearchCriteriaType.DATEOFBIRTH);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.MRN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PATIENTNAME);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.PHYSICIAN);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STUDYDESCRIPTION);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.ACCESSIONNUMBER);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.STATIONNAME);
				placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
						SearchCriteriaType.CUSTOMTAG1);
			}

			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG2);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG3);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG4);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG5);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG6);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG7);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG8);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG9);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns,
					SearchCriteriaType.CUSTOMTAG10);

			// size the criteria panel for ortho mode
			if (isOrthoMode()) {				
				// In the wide ortho layout the text area is half the parent width plus 60 and as
				// tall as the check box area, for example 660 pixels wide for a 1200-pixel parent.
				if (itsStudyCriteriaParent != null && itsToChangeLayout
						&& itsListBoxPanel.getPreferredSize().height != 0) {
					itsStudyCriteriaPanel
							.setPreferredSize(new Dimension(
									(itsParentWidth / 2) + 60,
									itsListBoxPanel.getPreferredSize().height));
				} else if (itsStudyCriteriaParent != null) {

					// Otherwise it is half the parent width and the base check box height, plus 20
					// when the parent is at most 1000 pixels, or just 50 pixels high with no text
					// fields visible.
					if (itsTextFieldVisibiltyCount != 0) {
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(
								(itsParentWidth / 2),
								itsParentWidth > 1000 ? itsCheckBoxHeight
										: itsCheckBoxHeight + 20));
					} else {
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(0,
								50));
					}

				}

			}
			// Moves to a new row after the last field.
			aGridY.setValue(aGridY.intValue() + 1);
			aGridX.setValue(0);
			
			// Zero keeps the current parent width while the check box rows are rebuilt.
			notifyResizableListener(0);
			// When no criterion is permanently visible, a hint telling the user how to add
			// criteria fills the first row.
			if (isAllSearchCriteriaInvisible()) {
					c.gridx = 0;
					c.gridy = 0;
					c.gridwidth = 6;
					c.insets.set(2, 20, 8, 20);
					JLabel addSearchCriteriaMsgLabel = (isOrthoMode())?WidgetFactory.getInstance().getJLabel(
							"(Please right click to add search criteria)",
							SwingConstants.CENTER):WidgetFactory.getInstance().getJLabel(
							"(Please click on the edit Button to add search criteria)",
							SwingConstants.CENTER);
					addSearchCriteriaMsgLabel
							.setName("label_QuickFilterAddCriteria_Message");
					itsStudyCriteriaPanel.add(addSearchCriteriaMsgLabel, c);
			}
			
			itsStudyCriteriaPanel.setVisible(true);			
	}

	/**
	 * Only permanent visibility counts here, so criteria shown just because a saved filter uses
	 * them still leave the hint in place.
	 */
	private boolean isAllSearchCriteriaInvisible() {
		for (BasicSearchCriteria tmpSC : itsStudySearchCriteria) {
			if (tmpSC != null && tmpSC.isVisible()) {
				return false;
			}
		}

		if (itsWorkflowStatusDimensionAndSearchCriteriaMap != null) {
			for (ExtendedBasicSearchCriteria tmpSC : itsWorkflowStatusDimensionAndSearchCriteriaMap
					.values()) {
				if (tmpSC != null && tmpSC.isVisible()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Places a label and widget pair like placeSearchCriteriaWidget, but with the label
	 * right-aligned and the widget top-aligned, and marks that a control is visible.
	 */
	private void placeCustomDateRangeforOrtho(GridBagConstraints c,
			MutableInteger aGridX, MutableInteger aGridY,
			MutableInteger aCtrlVisible, JLabel label,
			Component inputComp) {

		c.gridx = aGridX.intValue();
		c.gridy = aGridY.intValue();

		c.insets.set(0, 0, 5, 5);
		c.anchor = GridBagConstraints.LINE_END;

		itsStudyCriteriaPanel.add(label, c);

		aGridX.setValue(c.gridx + 1);
		c.gridx = aGridX.intValue();
		aGridX.setValue(c.gridx + 1);

		c.gridy = aGridY.intValue();

		c.insets.set(0, 5, 7, 0);
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		itsStudyCriteriaPanel.add(inputComp, c);

		aCtrlVisible.setValue(1);

	}

	/**
	 * Place a single item on the criteria panel.
	 */
	private void placeSearchCriteriaWidget(GridBagConstraints c, MutableInteger aGridX, MutableInteger aGridY, int aNumColumns,
			SearchCriteriaType scType)
	{
		// Adds the label and widget of one visible criterion in two grid cells and advances the
		// column by two. After four pairs with eight columns the column reaches 8, and because 8 %
		// 8 == 0 the next field starts a new row at column 0.
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(scType);
		if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible()))
		{
			c.gridx = aGridX.intValue();
			c.gridy = aGridY.intValue();
			c.insets.set(0, 0, 5, 5);
			JLabel label = itsTypeAndLabelMap.get(scType);
			itsStudyCriteriaPanel.add(label, c);
			aGridX.setValue(c.gridx+1);
			c.gridx = aGridX.intValue();
			aGridX.setValue(c.gridx+1);
			c.gridy = aGridY.intValue();
			if (scType.equals(OSCQueryPageSearchPanel.SearchCriteriaType.DATEOFBIRTH))
			{
				// The date of birth widget is pulled 4 pixels to the left; other widgets get 5
				// pixels on the left.
				c.insets.set(0, -4, 5, 0);
			}
			else
			{
				c.insets.set(0, 5, 7, 0);
			}
			Component inputComp = itsTypeAndWidgetMap.get(scType);
			if (inputComp != null)
			{
				itsStudyCriteriaPanel.add(inputComp, c);
			}
		}

		// The wrap check also runs when nothing was placed, but a column already reset to 0 fails
		// the first test.
		if ((aGridX.intValue() > 0) && (aGridX.intValue() % aNumColumns == 0))
		{
			aGridY.setValue(aGridY.intValue() + 1); //advance to the next line when we've reached the end of current line
			aGridX.setValue(0);
		}
	}

	/**
	 * Wires the action buttons, the default button and the date range listeners; it needs the
	 * widgets built by createPerformSearchPanel.
	 */
	private void initListeners()
	{
		itsResetButton.addActionListener(itsRtslActionListener);
		itsSearchButton.addActionListener(itsRtslActionListener);
		itsSaveButton.addActionListener(itsRtslActionListener);

		// Setting the default button once the panel gets a root pane makes Enter anywhere in the
		// window run a search.
		addAncestorListener(new AncestorListener()
		{
			@Override
			public void ancestorRemoved(AncestorEvent event) {}
			@Override
			public void ancestorMoved(AncestorEvent event) {}
			@Override
			public void ancestorAdded(AncestorEvent event)
			{
				if (getRootPane()!=null)
				{
					getRootPane().setDefaultButton(itsSearchButton);
				}
			}
		});

		// In ortho mode choosing the custom range rebuilds the criteria panel, and focus on the
		// date field hides the criteria pop-up.
		if (isOrthoMode())
		{
			itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener()
			{
				@Override
				public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent)
				{
					OSCQueryPageSearchPanel.DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
					if (aSelectedObject != null)
					{
						if (aSelectedObject.getType() == DateRangeType.CUSTOM)
						{
							buildSearchCriteriaPanelBasedOnVisibility();
						}
					}
				}
			});
			// Adds focus listener on the Date field of the Study search criteria area
			itsPatientStudyDatePanel.addDateRangeFocusListener(new DateRangeFocusListener()
			{
				@Override
				public void dateRangeFocusGained(boolean isFocused)
				{
					// the date field gained focus, so notify the torvodor browser focus listeners
					if (isFocused == true)
					{
						notifyTorvodorBrowserFocusListener(!isFocused);
					}
				}
			});
		}

		// Choosing the custom range disables Search and Save with the date format hint; any other
		// range enables them and clears the message.
		itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener()
		{

			@Override
			public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent)
			{
				OSCQueryPageSearchPanel.DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
				if (aSelectedObject != null)
				{
					if (StringUtils.equalsIgnoreCase(aSelectedObject.getName(), OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString()))
					{
						notifyPerformSearchPanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
					}
					else
					{
						notifyPerformSearchPanel(true, "");
					}
				}
			}
		});
	}

	/**
	 * Handle component events.
	 */
	private class RtslComponentListener extends ComponentAdapter
	{
		/**
		 * On a resize of the panel itself, the quick filter split pane's top height follows the
		 * quick filter panel and the divider is moved back if it lies below it. On a resize of the
		 * docked quick filter panel, the divider is clamped the same way, and in ortho mode it is
		 * limited to 256 pixels.
		 */
		@Override
		public void componentResized(ComponentEvent theEvent)
		{
			Object aSource = theEvent.getSource();
			if (aSource instanceof RealTimeStudyListPanel)
			{
				if (itsSplitPane != null)
				{
					itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getHeight());

					if (itsSplitPane.getDividerLocation() > itsQuickFiltersDockablePanel.getHeight())
					{
						itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getHeight());
					}
				}
				if (isOrthoMode())
				{
					changeLayout();
				}
			}
			else if (aSource instanceof FlyoutDockablePanel && itsSplitPane != null && itsQuickFiltersDockablePanel.isPanelDocked())
			{
				if (itsSplitPane.getDividerLocation() > itsQuickFiltersDockablePanel.getHeight())
				{
					itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getHeight());
				}
				else
				{
					if (isOrthoMode())
					{
						// A 300-pixel quick filter panel puts the divider at 256; a 200-pixel one
						// puts it at 200.
						int aDividerLocationHeight = (itsQuickFiltersDockablePanel.getHeight() > 256) ?
								256 : itsQuickFiltersDockablePanel.getHeight();
						itsSplitPane.setDividerLocation(aDividerLocationHeight);
					}
				}
				itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getHeight());
			}
		}
	}

	/**
	 * Handle action events for buttons.
	 */
	private class RtslActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			// Dispatches by event source: search, clear, save, Enter in a text field, the arrow
			// button and the quick filter tab.
			Object aSource = theEvent.getSource();
			if (aSource.equals(itsSearchButton) )
			{
				// Clearing the tree selection makes performSearch treat the search as a custom
				// search with id -1.
				itsWorkListJtree.clearSelection();
				resetColumns();
				performSearch();
			}
			else if (aSource.equals(itsResetButton))
			{
				// Clear also drops every temporary visibility, so criteria shown only because a
				// saved filter used them disappear again.
				clearSearchFields();
				resetColumns();
				for (BasicSearchCriteria bsc : itsTypeAndSearchCriteriaMap.values())
				{
					bsc.setIsTemporarilyVisible(false);
				}
				for (ExtendedBasicSearchCriteria ebsc : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
				{
					ebsc.setIsTemporarilyVisible(false);
				}
				buildSearchCriteriaPanelBasedOnVisibility();
				itsWorkListJtree.clearSelection();
				itsWorklistLauncher.clear();
			}
			else if (aSource.equals(itsSaveButton))
			{
				// A selected query worklist's name is offered for reuse; for any other selection
				// the name field starts empty.
				WorklistDefinition wl = itsWorkListJtree.getSelectedWorklist();
				String wlName = isQueryWorklist(wl) ? wl.getName() : null;
				int newWorklistID = saveQuery(wlName);
				// saveQuery returns -1 when cancelled or refused; otherwise the new worklist is
				// reloaded and selected, which runs its search.
				if (newWorklistID > -1)
				{
					// reload the worklist only if new saved worklist is successfully created
					itsWorklistLauncher.reLoadWorklists(newWorklistID);
					selectWorklist(newWorklistID);
					itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
				}
			}
			// performs search on entering a value in a text field
			else if (aSource instanceof AutoCompleteTextField)
			{
				// Enter in a criteria text field behaves like the Search button.
				itsWorkListJtree.clearSelection();
				resetColumns();
				performSearch();
			}
			else if (aSource instanceof CustomArrowButton)
			{
				// The flyout panel slides out next to the arrow button, using the button's bounds
				// on screen.
				Point aPolygonButtonLocationOnScreen = itsRealTimeStudyListButton.getLocationOnScreen();
				Rectangle aRealTimeStudyListButtonRectangle = new Rectangle(aPolygonButtonLocationOnScreen.x,
						aPolygonButtonLocationOnScreen.y, itsRealTimeStudyListButton.getWidth(),
						itsRealTimeStudyListButton.getHeight());
				itsSavedWorklistDockablePanel.flyoutPanel(aRealTimeStudyListButtonRectangle);
			}
			else if (aSource instanceof TabbedButton)
			{
				TabbedButton aButton = (TabbedButton) aSource;
				// Without the quick filter privilege only the focus painting is updated. With it,
				// the stored pin state is flipped unless this is the dashboard's main panel, and
				// the quick filters are toggled.
				if (PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters"))
				{
					// Toggle the stored pin status unless the quick filters are shown inside the patient dashboard
					if (aButton.isSaveStateinPreference())
					{
						if (itsWorklistLauncher.getImageViewerContainer().getPatientDashboard() == null || !(getParent() instanceof RealTimeStudyListMainPanel))
						{
							boolean updatedStatus = !PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", true);
							PreferenceManager.getInstance().setPreference("quickFiltersPinnedStatus", updatedStatus);
						}
					}
					reloadQuickFilterPinStatus();
				}
				((TabbedButton) aSource).setFocusPainted(!PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", true));
			}
		}
	}

	/**
	 * Compute the total width of the visible check box lists.
	 */
	private void setListOfCheckBoxedWidth()
	{
		// Sums preferred widths plus 5 pixels for each visible check box list; lists 200 and 150
		// pixels wide give 205 and then 360.
		itsListBoxesVisibilityWidth = 0;
		for (OSCQueryPageSearchPanel.SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList)
		{
			BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
			if (aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible()))
			{
				Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
				itsListBoxesVisibilityWidth = aCheckBoxList.getPreferredSize().width + itsListBoxesVisibilityWidth + 5;
			}
		}
		for (ExtendedBasicSearchCriteria anExtendedBasicSearchCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
		{
			if (anExtendedBasicSearchCriteria != null && (anExtendedBasicSearchCriteria.isVisible() || anExtendedBasicSearchCriteria.isTemporarilyVisible()))
			{
				Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(anExtendedBasicSearchCriteria.getSearchCriteriaType());
				itsListBoxesVisibilityWidth = aCheckBoxList.getPreferredSize().width + itsListBoxesVisibilityWidth + 5;
			}
		}
	}

	/**
	 * Set the count of visible text fields.
	 */
	private void setTextFieldVisibiltyCount()
	{
		// Counts only permanently visible free-text criteria, not temporarily visible ones.
		itsTextFieldVisibiltyCount = 0;
		for (BasicSearchCriteria aCriteria : itsFreeTextSearchCriteria)
		{
			if (aCriteria.isVisible())
			{
				itsTextFieldVisibiltyCount++;
			}
		}
	}

    /**
     * Class to show Search Criteria popup menu
     */
    public class ShowStudyCriteriaPopUpMenu extends JPopupMenu {
        private static final long serialVersionUID = 1L;
        /**
         * Criteria this menu offers; the list vectors are shared with the panel, so toggling an
         * item changes the panel's own criteria objects.
         */
        private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsSearchCriteriaList;
        /**
         * Optional workflow dimension criteria; null for the free-text menu.
         */
        private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusSearchCriteriaList;
        /**
         * The component the menu opens over, at the current pointer position.
         */
        private Component itsButton;

        /**
         * Constructor to configure the popup menu.
         * @param theButton
         * @param theSearchCriteriaList
         */
        public ShowStudyCriteriaPopUpMenu(Component theButton,
                Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> theSearchCriteriaList) {
            itsButton = theButton;
            itsSearchCriteriaList = theSearchCriteriaList;
        }

        /**
         * Constructor to configure the popup menu with Extended criteria list.
         * @param theButton
         * @param theSearchCriteriaList
         * @param theWorkflowStatusSearchCriteriaList
         */
        public ShowStudyCriteriaPopUpMenu(Component theButton,
                Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> theSearchCriteriaList,
                Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> theWorkflowStatusSearchCriteriaList) {
            itsButton = theButton;
            itsSearchCriteriaList = theSearchCriteriaList;
            itsWorkflowStatusSearchCriteriaList = theWorkflowStatusSearchCriteriaList;
        }

        /**
         * Adds one check item per criterion, checked when visible and disabled when always
         * visible. Each item keeps its criterion in the "SearchCriteria" client property; toggling
         * it sets both visibility flags, rebuilds the criteria panel, resizes the quick filter
         * panel, saves the visibility preference and, in ortho mode, re-runs changeLayout.
         */
        public void initGUI() {
            try {
                int aVisibilityPopupMenuSize = itsSearchCriteriaList.size();
                if (itsWorkflowStatusSearchCriteriaList != null) {
                    aVisibilityPopupMenuSize += itsWorkflowStatusSearchCriteriaList.size();
                }
                final JCheckBoxMenuItem itsStudyCriteriaSearchCheckBoxItem[] = new JCheckBoxMenuItem[aVisibilityPopupMenuSize];

                int i = 0;
                for (final OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsSearchCriteriaList) {

                    String aCriteriaName = aCriteria.getCriteriaName();
                    // Check if this search criteria is the Body Part criteria
                    // and change name accordingly
                    if (isOrthoMode() && aCriteriaName.equalsIgnoreCase("Custom1")) {
                        aCriteriaName = "Body Part";
                    }
                    itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteriaName);
                    itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
                    itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
                    itsStudyCriteriaSearchCheckBoxItem[i].setEnabled(!aCriteria.isAlwaysVisible());

                    itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent theEvent) {
                            // All items share this array, so the listener finds the clicked one by
                            // comparing it with the event source.
                            for (JCheckBoxMenuItem menuItem : itsStudyCriteriaSearchCheckBoxItem) {
                                if (theEvent.getSource() == menuItem) {
                                    Object aClientProperty = menuItem.getClientProperty("SearchCriteria");
                                    if (aClientProperty instanceof OSCQueryPageSearchPanel.BasicSearchCriteria) {
                                        OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria = (OSCQueryPageSearchPanel.BasicSearchCriteria) aClientProperty;
                                        aCriteria.setIsVisible(menuItem.isSelected());
                                        aCriteria.setIsTemporarilyVisible(menuItem.isSelected());

                                        //Check if user is viewing Orthopaedics site.
                                        if (isOrthoMode()) {
                                            setTextFieldVisibiltyCount();
                                            setListOfCheckBoxedWidth();
                                        }
                                        buildSearchCriteriaPanelBasedOnVisibility();
                                    }
                                    itsQuickFiltersDockablePanel.refreshSlidePanel((int) itsPerformSearchContainerPanel
                                            .getPreferredSize().getHeight() + 40, itsParentWidth);
                                    saveVisibilityPrefs();

                                    break;
                                }
                            }
                            //Check if user is viewing Orthopaedics site.
                            if (isOrthoMode()) {
                                changeLayout();
                            }
                        }
                    });
                    add(itsStudyCriteriaSearchCheckBoxItem[i]);
                    i++;
                }

                if (itsWorkflowStatusSearchCriteriaList != null) {
                    for (final OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria : itsWorkflowStatusSearchCriteriaList) {

                        String aCriteriaName = aCriteria.getCriteriaName();
                        itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteriaName);
                        itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
                        itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
                        itsStudyCriteriaSearchCheckBoxItem[i].setEnabled(!aCriteria.isAlwaysVisible());

                        itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent theEvent) {
                                for (JCheckBoxMenuItem menuItem : itsStudyCriteriaSearchCheckBoxItem) {
                                    if (theEvent.getSource() == menuItem) {
                                        Object aClientProperty = menuItem.getClientProperty("SearchCriteria");
                                        if (aClientProperty instanceof OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria) {
                                            OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria = (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria) aClientProperty;
                                            aCriteria.setIsVisible(menuItem.isSelected());
                                            aCriteria.setIsTemporarilyVisible(menuItem.isSelected());
                                            buildSearchCriteriaPanelBasedOnVisibility();
                                        }
                                        itsQuickFiltersDockablePanel.refreshSlidePanel(
                                                (int) itsPerformSearchContainerPanel.getPreferredSize().getHeight()
                                                        + 40, itsParentWidth);
                                        saveVisibilityPrefs();

                                        break;
                                    }
                                }
                                //Check if user is viewing Orthopaedics site.
                                if (isOrthoMode()) {
                                    changeLayout();
                                }
                            }
                        });
                        add(itsStudyCriteriaSearchCheckBoxItem[i]);
                        i++;
                    }
                }
                // Opens at the pointer's position inside the invoking component; any exception
                // while building or showing the menu is logged as a warning.
                show(itsButton, itsButton.getMousePosition().x, itsButton.getMousePosition().y);
            } catch (Exception anException) {
                itsLogger.warn("Error while creating the Pop up Menu." + anException.getMessage());
            }
        }
    }

    /**
     * Handles the context menu associate with saved searches in the worklist tree
     * based on what was right clicked.
     */
    private class SavedSearchesContextMenuHandler implements ActionListener {

        /**
         * Handler for the context menus associated with Saved Searches
         * @param e - the action performed when the context menu item is selected.
         */
        public void actionPerformed(ActionEvent e) {

            // Handles every saved search context menu item by identity; the worklist is taken from
            // the tree only when a worklist node is selected.
            JMenuItem menuItem = (JMenuItem) e.getSource();
            WorklistDefinition wl = null;
            if (itsWorkListJtree.isWorklistNodeSelected()) {
                wl = itsWorkListJtree.getSelectedWorklist();
            }

            // The three reload items behave alike and reload all worklists through the launcher.
            if (menuItem.equals(itsReloadWorklistsMenuItem) || menuItem.equals(itsNonWorklistMenuItem)
                    || menuItem.equals(itsFilterWorklistReloadMenuItem)) {
                itsWorklistLauncher.reLoadWorklists();
            } else if (menuItem.equals(itsDeleteWorklistMenuItem)) {
                if (wl != null) {
                    // Zero is the YES option, so only an explicit yes deletes.
                    if (0 == JOptionPane.showConfirmDialog(RealTimeStudyListPanel.this, "Do you really want to delete "
                            + wl.getName() + " ?", "Confirm delete", JOptionPane.YES_NO_OPTION)) {
                        String errorMsg = deleteWorklist(wl.getId());
                        int defaultWorklistID = PreferenceManager.getInstance().getPreferenceAsInt(
                                "rtslDefaultWorklist", -1);
                        // A deleted default worklist resets the default to -1, so no deleted id is
                        // selected at the next start.
                        if (defaultWorklistID == wl.getId()) {
                            /*
                             * the worklist was the default so reset the default to none
                             */
                            PreferenceManager.getInstance().setPreference(
                                    "rtslDefaultWorklist", -1);
                        }
                        deleteWorklistFromTree();

                        if (!StringUtils.isNullOrEmpty(errorMsg)) {
                            itsLogger.error("Worklist deletion failed. " + errorMsg);
                        }
                        updateWorklistCountRegistration();
                    }
                }
            } else if (menuItem.equals(itsSetAsDefaultMenuItem)) {
                if (wl != null) {
                    // Checking sets the default to this worklist's id and name; unchecking stores
                    // -1 and an empty name. The id goes into both the saved and teaching default
                    // preferences.
                    int aNewDefaultID = itsSetAsDefaultMenuItem.isSelected() ? wl.getId() : -1;
                    String aSelectedName = "";
                    if (itsSetAsDefaultMenuItem.isSelected()) {
                        aSelectedName = getSelectedWorklistName();
                    }
                    PreferenceManager.getInstance().setPreference("rtslDefaultWorklist",
                            aNewDefaultID);
                    PreferenceManager.getInstance().setPreference("defaultTeachingWorklist",
                            aNewDefaultID);
                    PreferenceManager.getInstance().setPreference("defaultSavedWorklist",
                            aSelectedName == null ? "" : aSelectedName);
                    itsWorkListJtree.setDefaultWorklist(aNewDefaultID, aSelectedName);
                }
            } else if (menuItem.equals(itsRestoreMyColumnDefaultsMenuItem)) {
                // Worklist id -1 stands for the custom search, so this removes the user's custom
                // search column edits without reloading any worklist.
                boolean isRestoreSuccess = RealTimeStudyListPanel.removeColumnEdits(
                        -1, itsWorklistLauncher);
                if (isRestoreSuccess) {
                    SynthDialog.showMessageDialogAndDispose(null, "Restored my column defaults successfully",
                            "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, 2000);
                }
                resetColumns();
                reloadCustomSearch();
            } else if (menuItem.equals(itsSaveAsSystemColumnDefaultsMenuItem)) {
                // Saves the user's custom search columns as the site defaults; the sort column is
                // the first column with sort index "1" and its direction becomes "ascending" or
                // "descending".
                List<DisplayColumn> columnDefinitions = customSearchPreferences(true);
                if (columnDefinitions == null) {
                    itsLogger.warn("User preferences are not available for Custom Search to be saved Warning");
                    return;
                }
                List<String> aColumnHeaderNames = new ArrayList<String>(columnDefinitions.size());
                List<String> aColumnHeaderWidth = new ArrayList<String>(columnDefinitions.size());
                String aSortColumn = null;
                String aSortType = null;

                for (DisplayColumn aDisplayColumn : columnDefinitions) {
                    aColumnHeaderNames.add(aDisplayColumn.getName());
                    aColumnHeaderWidth.add(Integer.toString(aDisplayColumn.getWidth()));
                    if (aSortColumn == null && aDisplayColumn.getSortIndex() != null
                            && (aDisplayColumn.getSortIndex()).equals("1")) {
                        aSortColumn = aDisplayColumn.getName();
                        aSortType = aDisplayColumn.isAscending() ? "ascending" : "descending";
                    }
                }
                saveColumnHeaderPreferences(-1, aColumnHeaderNames, aColumnHeaderWidth, aSortColumn, aSortType, false);
                resetColumns();
                itsWorklistLauncher.reLoadWorklists();
            } else if (menuItem.equals(itsRestoreSystemColumnDefaultsMenuItem)) {
                // Writes an empty custom search preference list to the site, so resetColumns falls
                // back to the configured default columns.
                WorklistPreferences aWorklistPreferences = new WorklistPreferences();
                Vector<WorklistPreferences.WorklistPreferenceItem> worklistPrefereceItems = new Vector<WorklistPreferences.WorklistPreferenceItem>();
                aWorklistPreferences.setWorklistPreference(worklistPrefereceItems);
                PreferenceManager.getInstance().setSitePreference("customSearchPreferences",
                        aWorklistPreferences.toString());
                SynthDialog.showMessageDialogAndDispose(null, "Restored system column defaults successfully",
                        "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, 2000);
                resetColumns();
                reloadCustomSearch();
            } else if (menuItem.equals(itsResetMyColumnDefaultsMenuItem)) {
                // Removes the user's column edits for the loaded worklist and reloads it.
                RealTimeStudyListPanel.removeColumnEdits(itsWorklistLauncher.getSelectedWorklistID(),
                        itsWorklistLauncher);
            }
        }
    }

    /**
     * Reloads the 'Custom Search' worklist.
     */
    private void reloadCustomSearch() {
        // Reloads only when the status panel shows the custom search, so a saved worklist in view
        // is left alone.
        if (itsWorklistLauncher.getStatusPanel() != null) {
            if ("Custom Search".equals(itsWorklistLauncher.getStatusPanel().getWorklistName())) {
                loadWorklist(-1, true);
            }
        }
    }

    /**
     * Get the selected worklist name
     * 
     * @return selected worklist name
     */
    public String getSelectedWorklistName() {

        // Null when the tree is gone, for example after panelClose.
        if (itsWorkListJtree != null) {

            return itsWorkListJtree.getSelectedWorklistName();
        }

        return null;
    }

    /**
     * Check whether a worklist node is selected in the tree or not.
     * 
     * @return true if a worklist is selected.
     */
    public boolean isWorklist() {

        // False when the tree no longer exists.
        boolean isWorklist = false;
        if (itsWorkListJtree != null) {
            isWorklist = itsWorkListJtree.isWorklist();
        }
        return isWorklist;
    }

    /**
     * Tell the service to delete the worklist with the appropriate ID. Also remove any related entries from
     * preferences and call WorklistLauncher to clear the memory of the worklist.
     */
    private String deleteWorklist(int theWorklistId) {
        // First clear the cached copy of this worklist from WorklistLauncher
        itsWorklistLauncher.clearLastLoadedWorklistID(theWorklistId);
        /*
         * Determine worklist type
         */
        WorklistDefinition worklist = worklistService.getWorklist(theWorklistId);
        // The worklist is fetched first because deletion needs its type and the block links are
        // read from it afterwards.
        worklistService.deleteWorklist(theWorklistId, worklist.getWorklistType());
        
        // Any user column preference stored for the deleted worklist is removed and the preference
        // list written back.
        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = null;
        WorklistPreferences.WorklistPreferenceItem aPreferenceItemToBeRemoved = null;
        if (aWorklistPreferences != null) {
            aWorklistPreference = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreference != null) {
                for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
                    if (aWorklistPreferenceValue.getWorklistId() == theWorklistId) {
                        aPreferenceItemToBeRemoved = aWorklistPreferenceValue;
                        break;
                    }
                }

                if (aPreferenceItemToBeRemoved != null) {
                    aWorklistPreference.remove(aPreferenceItemToBeRemoved);
                    PreferenceManager.getInstance().setPreference("worklistPreferences",
                            aWorklistPreferences.toString());
                }
            }
        }
        

        // Iterate through all the worklist blocks that need to be deleted and attempt to delete them.
        // If a worklist block cannot be deleted, log a warning and continue with the next block.
        WorklistBlockLink[] blocks = worklist.getBlocks();
        // Each linked block is deleted separately; a failure is logged and the loop continues with
        // the next block.
        if (blocks != null && blocks.length > 0) {
            for (WorklistBlockLink blockLink : blocks) {
                try {
                    worklistService.deleteBlock(blockLink.getBlockID());
                } catch (Exception ex) {
                    itsLogger.warn("Exception occured while trying to delete the Worklist Block : "
                            + blockLink.getBlockID() + ". Skipping to next Block", ex);
                }
            }
        }
        // Always returns null, so the caller's error log line is never reached on these paths.
        return null;
    }

    private void deleteWorklistFromTree() {
        // Selects the previous sibling of the deleted node, else the next one, else the parent,
        // before removing the node, so the tree keeps a valid selection.
        DefaultMutableTreeNode aLastSelectedNode = (DefaultMutableTreeNode) itsWorkListJtree
                .getLastSelectedPathComponent();

        if (aLastSelectedNode != null) {
            DefaultMutableTreeNode aLastSelectedParent = (DefaultMutableTreeNode) aLastSelectedNode.getParent();

            if (aLastSelectedParent != null) {
                DefaultMutableTreeNode aSiblingNode = getSibling(aLastSelectedNode);

                // Needed to prevent NullPointerException if all worklists have been deleted
                if (aSiblingNode == null) {
                    aSiblingNode = aLastSelectedParent;
                }

                TreeNode[] aNodes = itsWorkListJtree.getModel().getPathToRoot(aSiblingNode);

                TreePath aPath = new TreePath(aNodes);
                itsWorkListJtree.scrollPathToVisible(aPath);
                itsWorkListJtree.setSelectionPath(aPath);
                itsWorkListJtree.getModel().removeNodeFromParent(aLastSelectedNode);

                // The removed node is no longer selected, so clear the search fields and orders here
                if (!itsWorkListJtree.isWorklistNodeSelected()) {
                    // When the new selection is a group node, the search fields and displayed
                    // orders are cleared because no worklist is loaded any more.
                    clearSearchFields();
                    if (itsWorklistLauncher != null) {
                        itsWorklistLauncher.getWorklistDisplay().removeAllOrders();
                    }
                }
            }
        }
    }

    /**
     * Look for a <code>DefaultMutableTreeNode</code> that is a sibling of the given previous node. Try to get the
     * previous sibling first before using the next sibling
     * 
     * @param thePreviousWorklistNode
     * @return the sibling node, or null if there is none
     */
    private DefaultMutableTreeNode getSibling(DefaultMutableTreeNode thePreviousWorklistNode) {
        // Prefers the previous sibling; null only when the node is an only child.
        DefaultMutableTreeNode aSibling = thePreviousWorklistNode.getPreviousSibling();
        if (aSibling == null) {
            aSibling = thePreviousWorklistNode.getNextSibling();
        }
        return aSibling;
    }

    /**
     * Initialize Drag and Drop operation for worklist
     * 
     */
    private void initWorklistDrop() {

        // Drop support is installed only when the worklist display allows drag and drop.
        boolean dragEnabled = getLauncher().getWorklistDisplay().isWorklistDragDropEnabled();

        if (dragEnabled) {
            itsWorkListJtree.setDragEnabled(dragEnabled);
            itsWorkListJtree.setDropMode(DropMode.ON);
            // Drops land on nodes, and ListWorklistTransferHandler associates a dropped study with
            // the target worklist.
            itsWorkListJtree.setTransferHandler(new ListWorklistTransferHandler());
        }
    }

    public void onClose() {}

    /**
     * Close this panel by unregistering listeners and releasing resources.
     */
    public void panelClose() {

        // Only the first call releases anything.
        if (itsPanelClosed) {
            return;
        }
        itsPanelClosed = true;

        // The two flyout panels and the date range panel release their own resources first.
        itsSavedWorklistDockablePanel.onClose();
        itsQuickFiltersDockablePanel.onClose();
        itsPatientStudyDatePanel.onClose();

        // Every listener added by initGUI and initListeners is removed so the panel and its
        // children can be collected.
        for (ComponentListener aComponentListener : getComponentListeners()) {
            removeComponentListener(aComponentListener);
        }
        itsRtslComponentListener = null;
        for (AncestorListener anAncestorListener : getAncestorListeners()) {
            removeAncestorListener(anAncestorListener);
        }

        for (MouseListener ml : getMouseListeners()) {
            removeMouseListener(ml);
        }

        for (ActionListener al : itsListSearchCriteriaEditButton.getActionListeners()) {
            itsListSearchCriteriaEditButton.removeActionListener(al);
        }

        for (ActionListener al : itsFreeTextSearchCriteriaEditButton.getActionListeners()) {
            itsFreeTextSearchCriteriaEditButton.removeActionListener(al);
        }

        // The modality list's children and this panel as its listener are removed.
        if (itsModality instanceof ModalityCheckBoxList) {
            ((ModalityCheckBoxList) itsModality).removeAll();
            ((ModalityCheckBoxList) itsModality).removeCheckBoxListListener(this);
        }

        for (ActionListener al : itsRealTimeStudyListButton.getActionListeners()) {
            itsRealTimeStudyListButton.removeActionListener(al);
        }

        for (ActionListener al : itsQuickFilterButton.getActionListeners()) {
            itsQuickFilterButton.removeActionListener(al);
        }

        for (ActionListener al : itsResetButton.getActionListeners()) {
            itsResetButton.removeActionListener(al);
        }
        for (ActionListener al : itsSearchButton.getActionListeners()) {
            itsSearchButton.removeActionListener(al);
        }
        for (ActionListener al : itsSaveButton.getActionListeners()) {
            itsSaveButton.removeActionListener(al);
        }
        for (ActionListener al : itsDeleteWorklistMenuItem.getActionListeners()) {
            itsDeleteWorklistMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsSetAsDefaultMenuItem.getActionListeners()) {
            itsSetAsDefaultMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsReloadWorklistsMenuItem.getActionListeners()) {
            itsReloadWorklistsMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsResetMyColumnDefaultsMenuItem.getActionListeners()) {
            itsResetMyColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsFilterWorklistReloadMenuItem.getActionListeners()) {
            itsFilterWorklistReloadMenuItem.removeActionListener(al);
        }

        if (itsRestoreSystemColumnDefaultsMenuItem != null) {
            for (ActionListener al : itsRestoreSystemColumnDefaultsMenuItem.getActionListeners()) {
                itsRestoreSystemColumnDefaultsMenuItem.removeActionListener(al);
            }
        }

        for (ActionListener al : itsSaveAsSystemColumnDefaultsMenuItem.getActionListeners()) {
            itsSaveAsSystemColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsRestoreMyColumnDefaultsMenuItem.getActionListeners()) {
            itsRestoreMyColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsNonWorklistMenuItem.getActionListeners()) {
            itsNonWorklistMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsSavedWorkListPinnableButton.getActionListeners()) {
            itsSavedWorkListPinnableButton.removeActionListener(al);
        }

        for (ActionListener al : itsSavedSearchesTogglebutton.getActionListeners()) {
            itsSavedSearchesTogglebutton.removeActionListener(al);
        }

        // Every widget entry is removed from the map while iterating; text fields lose their
        // action listeners on the way.
        Iterator<Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, Component>> it = itsTypeAndWidgetMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, Component> pairs = it.next();
            if (pairs.getValue() instanceof AutoCompleteTextField) {
                final AutoCompleteTextField txt = (AutoCompleteTextField) pairs.getValue();
                for (ActionListener al : txt.getActionListeners()) {
                    txt.removeActionListener(al);
                    txt.removeActionListener(itsRtslActionListener);
                }
            } else if (pairs.getValue() instanceof RadioButtonList) {
                final RadioButtonList aButtonList = (RadioButtonList) pairs.getValue();
                if (aButtonList != null) {
                    aButtonList.addRadioButtonListListener(null);
                }
            }
            it.remove();
        }

        // unsubscribe the count aggregators
        synchronized (countAggregatorsMap) {
            // Unsubscribing under the map's lock keeps a running registration from adding
            // aggregators meanwhile; the map is then emptied.
            for (WorklistCountAggregator aggregator : countAggregatorsMap.values()) {
                aggregator.unsubscribe();
            }
        }
        countAggregatorsMap.clear();

        // the count listener holds a reference to this panel
        countChangeListener = null;

        // Detaching from the launcher stops worklist set changes from reaching this panel.
        if (worklistChangeListener != null) {
            itsWorklistLauncher.removeWorklistChangeListener(worklistChangeListener);
            worklistChangeListener = null;
        }

        // The tree's selection, expansion and will-expand listeners and its renderer are removed
        // before the reference is dropped; getSelectedWorklistName and isWorklist then return null
        // and false.
        if (itsWorkListJtree != null) {
            for (TreeSelectionListener treeSelectionListener : itsWorkListJtree.getTreeSelectionListeners()) {
                itsWorkListJtree.removeTreeSelectionListener(treeSelectionListener);
            }
            for (TreeWillExpandListener treeWillExpandListener : itsWorkListJtree.getTreeWillExpandListeners()) {
                itsWorkListJtree.removeTreeWillExpandListener(treeWillExpandListener);
            }
            for (TreeExpansionListener treeExpansionListener : itsWorkListJtree.getTreeExpansionListeners()) {
                itsWorkListJtree.removeTreeExpansionListener(treeExpansionListener);
            }
            itsWorkListJtree.setCellRenderer(null);
            itsWorkListJtree = null;
        }

        if (itsTreeViewWorklistSplitPane != null) {
            itsTreeViewWorklistSplitPane.disposeAllDynamicSplitPaneListeners();
            itsTreeViewWorklistSplitPane = null;
        }

        itsSavedSearchesTogglebutton = null;

        itsSearchSplitPane = null;
        itsSearchPanel = null;
        itsMouseMenuAdapter = null;
        itsRtslActionListener = null;
        itsRtslComponentListener = null;
        itsRSTLOwner = null;

        // The launcher is destroyed and forgotten, so any later call on the launcher-based methods
        // fails.
        if (itsWorklistLauncher != null) {
            itsWorklistLauncher.destroy();
            itsWorklistLauncher = null;
        }

        if (itsAllStudyCriteriaPanel != null) {
            for (MouseListener ml : itsAllStudyCriteriaPanel.getMouseListeners()) {
                itsAllStudyCriteriaPanel.removeMouseListener(ml);
            }
            itsAllStudyCriteriaPanel = null;
        }
        // The workflow criteria list and maps are cleared; in a copied panel these are the source
        // panel's shared objects too.
        itsWorkflowStatusListSearchCriteria.clear();
        itsWorkflowStatusDimensionAndLabelMap.clear();
        itsWorkflowStatusDimensionAndWidgetMap.clear();
        itsWorkflowStatusDimensionAndSearchCriteriaMap.clear();

        if (itsDateOfBirthPanel != null) {
            itsDateOfBirthPanel.dispose();
        }

        // Removes all child components last.
        removeAll();
    }
    
	/**
	 * Lets the source panel drop its link to a copy so the copy stops cloning count aggregators
	 * from it.
	 */
	public void removeItsRTSLOwner() {
		itsRSTLOwner = null;
	}

    public boolean isPanelClosed() {
        return itsPanelClosed;
    }

    public WorklistLauncher getLauncher() {
        return itsWorklistLauncher;
    }

    /**
     * Does nothing without one of the two worklist management privileges. A selected saved
     * worklist loads by its id; otherwise the UI criteria become the custom search criteria,
     * histories are saved and id -1 is loaded.
     */
    private synchronized void performSearch() {
        boolean canViewAll = PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
        boolean canViewOwn = PreferenceManager.getInstance().hasPrivilege("wl.manage.own.worklists");

        if (!canViewAll && !canViewOwn) {
            return;
        }

        // getWorklistSearchCriteriaFromUI is read for both paths, but only the custom search keeps
        // its result.
        WorklistDefinition selectedWorklist = itsWorkListJtree.getSelectedWorklist();
        QueryWorklistCriteria qwlCriteria = getWorklistSearchCriteriaFromUI();

        int worklistID;
        if (selectedWorklist != null) {
            worklistID = selectedWorklist.getId();
        } else {
            // Histories are saved here only for custom searches; tree selections already save them
            // in TreeListener.
            saveParamHistories();
            itsTempQueryWorklistCriteria = qwlCriteria;
            worklistID = -1;
        }

        loadWorklist(worklistID, true);
    }

    /**
     * A custom search is one with no tree selection at all.
     */
    public boolean isCustomSearch() {
        boolean isCustomSearch = false;
        if (itsWorkListJtree != null && itsWorkListJtree.getSelectionPath() == null) {
            // no saved worklist is selected in the tree
            isCustomSearch = true;
        }
        return isCustomSearch;
    }

    public synchronized void loadWorklist(final int worklistID, final boolean forceRefreshWorklist) {
        // Loads nothing unless the id is positive or custom search criteria exist, so id -1
        // without stored criteria and id 0 are ignored.
        if (worklistID > 0 || itsTempQueryWorklistCriteria != null) { // must be saved worklist or a criteria in the session
            // Spinning wheel to indicate that loading of the worklist is in progress.
            final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsWorklistLauncher.getWorklistDisplay());

            // Search, Save and the save-as-system-defaults item are disabled while loading and
            // re-enabled in done().
            updateWidgetStateForColumnEdit(false);
            // Clears the table before the background load so stale rows never appear under the new
            // worklist.
            itsWorklistLauncher.getWorklistDisplay().removeAllOrders(); // Clear out current jTable before launching new worklist.

            // Load the worklist in the background.
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    // The launcher load runs off the event dispatch thread; filter texts copied
                    // from a source panel are written once after the headers exist and then
                    // cleared.
                    itsWorklistLauncher.loadWorklist(worklistID, forceRefreshWorklist);
                    // Now that the headers are added lets put the filter entries into those headers!
                    if (itsFilterWorklistEntry != null) {
                        itsWorklistLauncher.getWorklistDisplay().getColumnHeader().populateFilterTextFields(itsFilterWorklistEntry);
                        itsFilterWorklistEntry = null;
                    }
                    return null;
                }

                @Override
                public void done() {
                    // Runs on the event dispatch thread after the load, even if it failed, and
                    // removes the spinner.
                    updateWidgetStateForColumnEdit(true);
                    aSpinningProgressIndicator.dispose();
                }
            }.execute();

        }
    }

    /**
     * Ids below zero are ignored; an id missing from the tree selects nothing. Setting the
     * selection fires TreeListener unless its listeners were removed.
     */
    private void selectWorklist(int theDefaultWorklistId) {
        if (theDefaultWorklistId > -1) {
            TreeNode[] aNodes = getPathToRootByWorklistNodeId(theDefaultWorklistId);
            if (aNodes != null) {
                TreePath aPath = new TreePath(aNodes);
                itsWorkListJtree.scrollPathToVisible(aPath);
                itsWorkListJtree.setSelectionPath(aPath);
            }
        }
    }

    /**
     * Used to clear the criteria. Loop through our List input fields and mark all of these buttons as unselected. for text fields clear out the
     * data as well.
     */
    private void clearSearchFields() {
        // Clear out global search criterion
        for (Component inputComp : itsTypeAndWidgetMap.values()) {

            // Resets each widget by its type; resetting the date range also re-enables Search and
            // Save and clears the message.
            if (inputComp instanceof AutoCompleteTextField) {
                ((AutoCompleteTextField) inputComp).setText("");
            } else if (inputComp instanceof JComboBox) {
                ((JComboBox<?>) inputComp).setSelectedIndex(0);
            } else if (inputComp instanceof DateRangeQueryPanel) {
                ((DateRangeQueryPanel) inputComp).reset();
                notifyPerformSearchPanel(true, "");
            } else if (inputComp instanceof CheckBoxList) {
                CheckBoxList aList = (CheckBoxList) inputComp;
                aList.reset();
            } else if (inputComp instanceof RadioButtonList) {
                RadioButtonList aList = (RadioButtonList) inputComp;
                aList.reset();
            } else if (inputComp instanceof DateQueryPanel) {
                ((DateQueryPanel) inputComp).reset();
            }

        }

        // Clear out the global workflow status criteria
        for (Component inputComp : itsWorkflowStatusDimensionAndWidgetMap.values()) {

            // Workflow dimension lists go back to their defaults too.
            if (inputComp instanceof CheckBoxList) {
                CheckBoxList aList = (CheckBoxList) inputComp;
                aList.reset();
            }

        }
    }

    /**
     * Adds the text entered by the user to the history of its search criteria type, unless the history already holds it.
     * @param theSearchCriteria The type of filter we are adding the history for, IE MRN, first name.
     * @param theText The text from the filter that we are adding to the list.
     * @param isAppendToList true if the text is to be added to the end of the list, false means add it to the top of the list.
     */
    private void addUserInputToHistory(OSCQueryPageSearchPanel.BasicSearchCriteria theSearchCriteria, String theText, boolean isAppendToList) {
        // Empty text and text already in the history are ignored. New text typed by the user goes
        // to the front, stored entries are appended in order; with history ["a", "b"], saving "c"
        // gives ["c", "a", "b"], while saving "a" again leaves the order unchanged.
        if (StringUtils.isNullOrEmpty(theText)) {
            return;
        }

        List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theSearchCriteria.getSearchCriteriaType());
        if (aListOfUserInputs == null) {
            aListOfUserInputs = new ArrayList<String>();
            itsSearchCriteriaHistory.put(theSearchCriteria.getSearchCriteriaType(), aListOfUserInputs);
        }

        for (String userInput : aListOfUserInputs) {
            // If our watch list already has the item don't re-add it.
            if (userInput == null ? false : userInput.equals(theText)) {
                return;
            }
        }

        if (isAppendToList) {
            aListOfUserInputs.add(theText);
        } else {
            aListOfUserInputs.add(0, theText);
        }
    }

    /**
     * Save the list of visible search criteria to the preferences of the currently logged in user.
     */
    private void saveVisibilityPrefs() {
        // get all visible criteria
        String aListOfVisibleStudySearchCriteria = "";
        // Builds a comma list of visible fixed criteria type names, then visible dimension ids,
        // then the remembered names that were unavailable, for example "DATERANGE,MRN,7". Only
        // permanent visibility counts.
        for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
            if (aCriteria != null && aCriteria.isVisible()) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteria.getSearchCriteriaType();
            }
        }

        for (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values()) {
            if (aCriteria != null && aCriteria.isVisible()) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteria.getSearchCriteriaType();
            }
        }

        // append to the list all criteria that are currently visible but not available
        if (itsStudySearchCriteriaVisibleButNotAvailable != null) {
            for (String aCriteriaName : itsStudySearchCriteriaVisibleButNotAvailable) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteriaName;
            }
        }

        // Stored in the same preference loadSearchCriteriaConfigSettings reads at the next start.
        PreferenceManager.getInstance().setPreference("rtslSearchCriteriaVisibilityList", aListOfVisibleStudySearchCriteria);
    }
	
	
	/**
	 * First copies widget values into their criteria and records text input in history, then
	 * writes the value and history of each persisted criterion to user preferences.
	 */
	private void saveParamHistories() {
		String aSimpleClassName = getClass().getSimpleName();
		Preferences aPreferences = Preferences.userNodeForPackage(getClass());
		for (Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> aEntrySet : itsTypeAndSearchCriteriaMap.entrySet()) {
			OSCQueryPageSearchPanel.BasicSearchCriteria aBasicSearchCriteria = aEntrySet.getValue();
			if (aBasicSearchCriteria == null)
				continue;
			
			Component anInputComponent = itsTypeAndWidgetMap.get(aEntrySet.getKey());
			// Text input is recorded at the front of the history.
			if (anInputComponent instanceof AutoCompleteTextField) {
				String anInputValue = ((AutoCompleteTextField) anInputComponent).getText();
				aBasicSearchCriteria.setValue(anInputValue);
				addUserInputToHistory(aBasicSearchCriteria, anInputValue, false);
				
			} else if (anInputComponent instanceof JComboBox) {
				String inputVal = (String)((JComboBox)anInputComponent).getSelectedItem();
				aBasicSearchCriteria.setValue(inputVal);
				
			} else if (anInputComponent instanceof DateQueryPanel) {
				// An empty date leaves the criterion's earlier value in place.
				String dateObject = ((DateQueryPanel) anInputComponent).getDate();
				if (!StringUtils.isNullOrEmpty(dateObject)) {
					aBasicSearchCriteria.setValue(dateObject);
				}
				
			} else if (anInputComponent instanceof DateRangeQueryPanel) {
				// for a custom date range, the start and end date are stored in their own criteria
				OSCQueryPageSearchPanel.DateRange aDateRange = ((DateRangeQueryPanel) anInputComponent)
						.getSelectedDateRange();
				if (aDateRange == null) {
					// ignore the selection
					continue;
				}
				// The date range criterion stores the range's query value; for a custom range the
				// start and end dates go into their own criteria as well.
				if (aBasicSearchCriteria.getSearchCriteriaType() == OSCQueryPageSearchPanel.SearchCriteriaType.DATERANGE) {
					aBasicSearchCriteria.setValue(aDateRange.getQueryValue());
				}
				if (aDateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM) {
					String aStartDate = itsPatientStudyDatePanel.getStartDate();
					aBasicSearchCriteria = itsTypeAndSearchCriteriaMap
							.get(OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE);
					if (aBasicSearchCriteria != null) {
						aBasicSearchCriteria.setValue(aStartDate);
					}
					String anEndDate = itsPatientStudyDatePanel.getEndDate();
					aBasicSearchCriteria = itsTypeAndSearchCriteriaMap
							.get(OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE);
					if (aBasicSearchCriteria != null) {
						aBasicSearchCriteria.setValue(anEndDate);
					}
				}
			} 
			
		} // end of all basic search criteria
		// Each persisted criterion is saved under "<class simple name>.<criterion name>.value" and
		// its history under "<class simple name>.<criterion name>".
		for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
			if (aCriteria == null)
				continue;
			if (aCriteria.allowPersistValues()) {
				// save value as is
				String aSearchCriteriaValue = aCriteria.getValue();
				if (aSearchCriteriaValue != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName() + ".value", aSearchCriteriaValue);
				}
				// save the input history
				String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
				if (aUserInputHistoryAsString != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName(),
							aUserInputHistoryAsString);
				}
			}
		}
		// Start and end dates are saved as values only, when their criteria allow it.
		for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsOtherSearchCriteria) {
			if (aCriteria == null)
				continue;
			if (aCriteria.allowPersistValues()) {
				// save value as is
				String aSearchCriteriaValue = aCriteria.getValue();
				if (aSearchCriteriaValue != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName() + ".value", aSearchCriteriaValue);
				}
				// the input history is not saved for these criteria
			}
		}
	}
	
	/**
	 * 
	 * @param theStatusName
	 * @return the value for a status, such as get status id for display name Active
	 */
	private String getStudyStatusID(String theStatusName) {
		// Matches the display name case-insensitively in the first status group only, returning
		// its id, or null when nothing matches.
		if (theStatusName != null) {
			StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();
			// only the first status group is examined
			StatusPreference aDimension = aStatusStatus.getStatuses()[0];
			if (aDimension.getStatusItems() != null) {
				for (int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++) {
					StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
					if (theStatusName.equalsIgnoreCase(anItem.getDisplayName())) {
						return anItem.getStatusID();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param theCriteria
	 * @return user input as a new-line delimited string.
	 */
	private String getUserInputHistoryAsString(OSCQueryPageSearchPanel.BasicSearchCriteria theCriteria) {
		// Writes up to ten entries, each followed by a newline: ["x", "y"] gives "x\ny\n".
		// String.split drops the trailing empty part when the history is loaded again.
		List<String> aCriteriaList = itsSearchCriteriaHistory.get(theCriteria.getSearchCriteriaType());
		if (aCriteriaList != null) {
			StringBuilder aBuffer = new StringBuilder();
			// at most 10 history entries are kept
			int aMaxIndex = Math.min(aCriteriaList.size(), MAXIMUM_HISTORY_SIZE);
			for (int anIndex=0; anIndex< aMaxIndex; anIndex++) {
				String aString = aCriteriaList.get(anIndex);
				aBuffer.append(aString);
				aBuffer.append('\n');
			}
			return aBuffer.toString();
		}
		return null;
		
	}
	
	/**
	 * Re-enables the criteria panel, the three action buttons and the save-as-system-defaults
	 * item.
	 */
	private void updateWidgetAvailabilities() {
			RealTimeStudyListUtils.setPanelEnabled(itsStudyCriteriaPanel, true);
			itsSaveButton.setEnabled(true);
			itsResetButton.setEnabled(true);
			itsSearchButton.setEnabled(true);
			itsSaveAsSystemColumnDefaultsMenuItem.setEnabled(true);
	}
	
	
	/**
	 * Asks for a name and saves the current search as a worklist.
	 * 
	 * @param worklistName - worklist Name
	 * @return the id of saved worklist
	 */
	private int saveQuery(String worklistName)
	{
		// Stores the UI criteria as custom search criteria first, then asks for a name in a modal
		// dialog. An empty name shows an error and asks again; a taken name asks whether to
		// overwrite. Returns the new worklist id, or -1 when cancelled or refused.
		QueryWorklistCriteria qwlCriteria = getWorklistSearchCriteriaFromUI();
		itsTempQueryWorklistCriteria = qwlCriteria;
				
		String msgString1 = ("Enter a name for the search : ");
		final JTextField textField = new JTextField();
		textField.setText(worklistName);
		textField.setName("jTextField_QuickFilter");
		final Object array[] = { msgString1, textField};
		final JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// The dialog is shown under the synth look and feel, which is reset once the modal dialog
		// returns.
		LookAndFeelManager.setSynthLookAndFeel();
		final JDialog dialog = optionPane.createDialog(this,"Save Search");
		dialog.setName("jDialog_Save_Search");
			
		dialog.setLocationRelativeTo(this);
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
		      public void windowClosing(WindowEvent e)
		      {
		        optionPane.setValue(JOptionPane.CANCEL_OPTION);
		      }
		      public void windowOpened(WindowEvent e)
		      {
		        textField.requestFocus();
		      }
	    });
		dialog.pack();
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		// Closing the window sets the CANCEL value through the window listener, so only OK
		// continues.
		Integer returnCode = (Integer) optionPane.getValue();
		if (returnCode != null && returnCode == JOptionPane.OK_OPTION) {
			String enteredName = StringUtils.trimString(textField.getText());;
			worklistName = enteredName;
			if(StringUtils.isNullOrEmpty(enteredName))
			{
				//display error message saying name must be entered
				JOptionPane.showMessageDialog(this, "Please enter a valid name");
				return saveQuery(enteredName);
			} else {
				// Every existing worklist summary is checked for an exact, case-sensitive name
				// match.
				WorklistDefinition[] allWorklists = worklistService.getWorklistsSummary(null, false, false);
				
				String aColumnName = "";
				boolean ascending = true;
				if(itsWorklistLauncher != null && !StringUtils.isNullOrEmpty(itsWorklistLauncher.getSelectedColumnName()))
				{
					aColumnName = itsWorklistLauncher.getSelectedColumnName();	
					ascending = itsWorklistLauncher.isAscending();
				}
				for(WorklistDefinition wl:allWorklists)
				{
					if(wl != null)
					{
						if(enteredName.equals(wl.getName()))
						{
							String worklistType = "worklist";
							if(wl.getWorklistType() == WorklistDefinition.Type.Search)
								worklistType = "filter";
							else if(wl.getWorklistType() == WorklistDefinition.Type.Folder)
								worklistType = "Teaching Folder";
							// Overwriting any existing worklist, filter or teaching folder needs
							// the worklist definition privilege; without it the save is refused
							// with -1.
							if(!PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists"))
							{
								JOptionPane.showMessageDialog(this, "Insufficient privilege to overwrite existing " + worklistType+ " named \"" + enteredName + "\" with current filter.  Please enable this privilege to continue with the operation.");
								return -1;
							}
							
							int confirmResult = JOptionPane.showConfirmDialog(this, "A " + worklistType + " with name \"" + enteredName + "\" already exists. Do you want to overwrite it?", "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION);
							// The result is 0 for Yes, 1 for No and 2 for Cancel. Closing the
							// dialog returns -1, which is handled like Cancel.
							switch(confirmResult)
							{
								// Yes: sort changes are applied to the columns, the old worklist
								// is deleted and the search saved under the same name.
								case 0:
									updateUnSavedColumnHeaderChanges(itsWorklistLauncher.getSelectedWorklistID());
									deleteWorklist(wl.getId());
									int worklistID = saveWorklist(enteredName);
									return worklistID;
								case 1:
									// No asks for another name, starting from the one entered.
									return saveQuery(enteredName);
								case 2:
								case JOptionPane.CLOSED_OPTION:
									return -1;
								default:
							}
						}
					}
				}
				// With no name clash the current sort is applied to the columns before saving.
				updateUnSavedColumnHeaderChanges(itsWorklistLauncher.getSelectedWorklistID());
				int worklistID = saveWorklist(enteredName);
				return worklistID;
			}
		} 
		return -1;
			
	}
	
	
	/**
	 * Copies the display's current sort column into the columns the next save uses. For a saved
	 * worklist the column with the same name gets sort index "1" and the others lose theirs; for
	 * the custom search (-1) the editable header panel takes the sort and rebuilds the columns
	 * through the column aliases. Nothing changes when no column is sorted.
	 */
	private void updateUnSavedColumnHeaderChanges(int theSelectedWorklistId)
	{
		if(itsWorklistLauncher != null && itsWorklistLauncher.getWorklistDisplay() != null && itsWorklistLauncher.getWorklistDisplay().getColumnHeader() != null) {
			ColumnHeaders aColumnHeaders = itsWorklistLauncher.getWorklistDisplay().getColumnHeader();
			String selectedColumn = aColumnHeaders.getSelectedColumnName();
			if (selectedColumn == null)
				return;
			selectedColumn = selectedColumn.trim();
			boolean isAscendingSort = aColumnHeaders.isSelectedColumnAscending();
			DisplayColumn[] aDisplayColumns = null;
			if(theSelectedWorklistId > -1)
			{
					aDisplayColumns = worklistService.getWorklist(theSelectedWorklistId).getColumns();
					if(aDisplayColumns != null && !StringUtils.isNullOrEmpty(selectedColumn))
					{
						
						for (DisplayColumn aColumn : aDisplayColumns)
						{
							if(selectedColumn.equals(aColumn.getName()))
							{
								aColumn.setSortIndex("1");
								aColumn.setAscending(isAscendingSort);
							}
							else {
								aColumn.setSortIndex(null);
								aColumn.setAscending(false);
							}
						}
						
					}
			}
			else if(theSelectedWorklistId == -1)
			{
				CustomWorklistEditableColumnHeaderPanel aCustomWorklistHeaderPanel = null;
				if(aColumnHeaders != null)
				{
					aCustomWorklistHeaderPanel = aColumnHeaders.getCustomWorklistEditableColumnHeaderPanel();
					aCustomWorklistHeaderPanel.setSortOrder(new String[] {selectedColumn});
					aCustomWorklistHeaderPanel.setSortAscending(isAscendingSort);
					Map<String, String> aColumnAliasesName = aCustomWorklistHeaderPanel.getColumnAliasesMap();
					if(aColumnAliasesName == null){
						return;
					}
					List<DisplayColumn> columnDefinitions = aCustomWorklistHeaderPanel.reloadSearchColumnHeader(aColumnAliasesName);
					if (columnDefinitions != null && !columnDefinitions.isEmpty()) {
						aDisplayColumns = columnDefinitions.toArray(new DisplayColumn[columnDefinitions.size()]);
					}
				}
			}
			if(aDisplayColumns != null && aDisplayColumns.length > 0) {	
				updateColumnHeaders(aDisplayColumns);
			}
		}
	}
	
	/**
	 * Saves the block first so it has an id, links it as the main block with caching priority 1
	 * when the worklist has caching options, then saves the worklist. The id is read back after
	 * the save; getTempQueryWorklist had set it to -1.
	 */
	private int saveWorklist(String worklistName)
	{
		// The worklist is built before the block; getTempQueryWorklistBlock reads the criteria
		// from the UI again.
		@SuppressWarnings("deprecation")
		WorklistDefinition tempQueryWorklist = getTempQueryWorklist();
		WorklistBlockDefinition tempQueryWorklistBlock = getTempQueryWorklistBlock();
		tempQueryWorklistBlock.setName(worklistName);
		itsWorklistLauncher.saveWorklistBlock(tempQueryWorklistBlock);
		WorklistBlockLink aWorklistBlockLink = new WorklistBlockLink();
		aWorklistBlockLink.setBlockID(tempQueryWorklistBlock.getBlockID());
		aWorklistBlockLink.setMainBlock(true);

		if (tempQueryWorklist.getCachingOptions() != null) {
			aWorklistBlockLink.setCachingPriority(1);
		}

		tempQueryWorklist.setBlocks(new WorklistBlockLink[] { aWorklistBlockLink });
		tempQueryWorklist.setName(worklistName);
		itsWorklistLauncher.saveWorklist(tempQueryWorklist);
		return tempQueryWorklist.getId();
	}
	
	

	/**
	 * <p>
	 * Checks the input contains any symbolic user site references, such as ME
	 * referring to the current logged in user's facilities.
	 * </p>
	 * 
	 * @param theInputValue
	 *            the string that could embed the sites information
	 * @return null if the input is empty or the user's facility list is empty, an
	 *         empty string if no facility list is available. Otherwise the symbol is
	 *         replaced by the comma-delimited facilities list associated with the user.
	 */
	private String doFacilitySymbolSubstitution(String theInputValue) {
		// Replaces only the first "ME" entry with the user's facility names. With input "ME,F3"
		// and user facilities F1 and F2 the result is "F1,F2,F3". A null facility list gives "",
		// an empty list gives null, and input without "ME" is returned unchanged.
		if (StringUtils.isNullOrEmpty(theInputValue)) {
			return null;
		}
		String anOutputString = theInputValue;
		String[] anFacilityArray = theInputValue.split(",");
		for (int i = 0; i < anFacilityArray.length; i++) {
			String anFacility = anFacilityArray[i];
			if ((anFacility != null) && "ME".equals(anFacility.trim())) {
				List<Facility> aUserFacilityList = itsCredentialService.getFacilitiesForUser();
				if (aUserFacilityList == null) {
					anOutputString = "";
				} else if (aUserFacilityList.size() == 0) {
					anOutputString = null;
				}else {
					String[] insts = new String[aUserFacilityList.size()];
					for (int j=0; j<insts.length; j++) {
					    Facility f = aUserFacilityList.get(j);
					    insts[j] = f.getName();

					}
					anFacilityArray[i] = org.apache.commons.lang.StringUtils.join(insts, ",");
					anOutputString = org.apache.commons.lang.StringUtils.join(anFacilityArray, ",");
				}
				break;
			} 
		} // end of list of facilities.
		
		return anOutputString;
	}
	
	/**
	 * <p>
	 * Check for symbolic reference to a user's licensed regions.<br>
	 * Replaces the symbol with the comma-delimited region names.
	 * </p>
	 * 
	 * @param theInputString
	 *            the input string
	 * @return a modified region string.
	 */
	private String doRegionSymbolSubstitution(String theInputString) {
		// Same substitution for regions; null input gives null and input without "ME" comes back
		// unchanged.
		if (theInputString == null) {
			return null;
		}
		String anOutputString = theInputString;
		String[] aRegionArray = theInputString.split(",");
		for (int i = 0; i < aRegionArray.length; i++) {
			String aRegion = aRegionArray[i];
			if ((aRegion != null) && "ME".equals(aRegion.trim())) {
				List<String> aUserRegionList = itsCredentialService.getLicensureRegionsForUser();
				if (aUserRegionList == null) {
					anOutputString = "";
				} else if (aUserRegionList.size() == 0) {
					anOutputString = null;
				} else {
					aRegionArray[i] = org.apache.commons.lang.StringUtils.join(aUserRegionList.toArray(), ",");
					anOutputString = org.apache.commons.lang.StringUtils.join(aRegionArray, ",");
				}
				break;
			} 
		} // end of looping
		
		return anOutputString;
	}


    /**
     * Gets the worklist search criteria based on UI inputs
     */
    private QueryWorklistCriteria getWorklistSearchCriteriaFromUI()
    {
        // Builds the search from each visible or temporarily visible criterion's widget,
        // translating list display values to codes; "Any" stores a null value, meaning no
        // restriction on that field.
        QueryWorklistCriteria qwlCriteria = new QueryWorklistCriteria();

        for (SearchCriteriaType scType : itsTypeAndSearchCriteriaMap.keySet())
        {
            BasicSearchCriteria basicCriteria = itsTypeAndSearchCriteriaMap.get(scType);

            if (basicCriteria != null && (basicCriteria.isVisible() || basicCriteria.isTemporarilyVisible())) //Only pick up criteria when visible
            {
                Component inputComp = itsTypeAndWidgetMap.get(scType);

                if (inputComp instanceof AutoCompleteTextField)
                {
                    String inputVal = ((AutoCompleteTextField)inputComp).getText();
                    qwlCriteria.setStringAttribute(scType, inputVal);

                }
                else if (inputComp instanceof JComboBox)
                {//A combo box is a single value selection widget
                    String inputVal = (String) ((JComboBox)inputComp).getSelectedItem();
                    qwlCriteria.setStringAttribute(scType, inputVal);
                }
                else if (inputComp instanceof RadioButtonList)
                {
                    // Radio lists are stored under the QC criteria type whatever their own type,
                    // and only when something is selected.
                    String aSelectedValue = ((RadioButtonList)inputComp).getSelectedItem();
                    if (!StringUtils.isNullOrEmpty(aSelectedValue))
                    {
                        //Otherwise, set it to criteria map
                        qwlCriteria.setStringAttribute(SearchCriteriaType.QCCRITERIA, aSelectedValue);
                    }
                }
                else if (inputComp instanceof CheckBoxList)
                {
                    CheckBoxList aList = (CheckBoxList)inputComp;
                    // Patient class, location, order priority, specialty and order status are
                    // translated from display names to codes or ids; if "Any" is among the
                    // selections, the attribute is set to null and translation is skipped.
                    if(scType.equals(SearchCriteriaType.PATIENTCLASS))
                    {
                        List<String>aPatientClassItems = new ArrayList<String>();

                        //translate the patient class display values to code
                        List<String>aPatientClasSelectedValues = aList.getSelectedItemsAsList();
                        if(aPatientClasSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String patientClassValue: aPatientClasSelectedValues)
                        {
                            aPatientClassItems.add(RISIntegrationManager.getInstance().getPatientClassCodeFromName(patientClassValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aPatientClassItems);
                    }
                    else if(scType.equals(SearchCriteriaType.LOCATION))
                    {
                        List<String>aPatientLocationItems = new ArrayList<String>();

                        //translate the patient location display values to code
                        List<String>aPatientLocationSelectedValues = aList.getSelectedItemsAsList();
                        if(aPatientLocationSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String patientLocationValue: aPatientLocationSelectedValues)
                        {
                            aPatientLocationItems.add(RISIntegrationManager.getInstance().getPatientLocationCodeFromName(patientLocationValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aPatientLocationItems);
                    }
                    else if(scType.equals(SearchCriteriaType.ORDERPRIORITY))
                    {
                        List<String>aOrderPriorityItems = new ArrayList<String>();

                        //translate the order priority display values to id
                        List<String>aOrderPrioritySelectedValues = aList.getSelectedItemsAsList();
                        if(aOrderPrioritySelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String aOrderPrioritySelectedValue: aOrderPrioritySelectedValues)
                        {
                            aOrderPriorityItems.add(RISIntegrationManager.getInstance().getOrderPriorityIDFromName(aOrderPrioritySelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aOrderPriorityItems);
                    }
                    else if(scType.equals(SearchCriteriaType.SPECIALTY))
                    {//translate back to specialty type id from display name
                        List<String>aSpecialtyItems = new ArrayList<String>();

                        //translate the specialty display values to code
                        List<String>aSpecialtySelectedValues = aList.getSelectedItemsAsList();
                        if(aSpecialtySelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String aSpecialtySelectedValue: aSpecialtySelectedValues)
                        {
                            aSpecialtyItems.add(RISIntegrationManager.getInstance().getSpecialtyCodeFromDisplayName(aSpecialtySelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aSpecialtyItems);
                    }
                    else if(scType.equals(SearchCriteriaType.ORDERSTATUS))
                    {//translate to HL7 order status id from display name
                        List<String>anOrderStatusItems = new ArrayList<String>();

                        //translate the Order Status display values to code
                        List<String>anOrderStatusSelectedValues = aList.getSelectedItemsAsList();
                        if(anOrderStatusSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String anOrderStatusSelectedValue: anOrderStatusSelectedValues)
                        {
                            anOrderStatusItems.add(RISIntegrationManager.getInstance().getHL7OrderStatusCodeFromDisplayName(anOrderStatusSelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, anOrderStatusItems);
                    }
                    else if(scType.equals(SearchCriteriaType.REGION))
                    {//the selected region values are passed on as they are
                        List<String> aRegionSelectedValues = aList.getSelectedItemsAsList();
                        if(aRegionSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aRegionSelectedValues);

                    }
                    else if(scType.equals(SearchCriteriaType.FACILITY))
                    {
                        List<String>aSelectedValues = aList.getSelectedItemsAsList();
                        if(aSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);
                        }
                        else
                        {// a single "ME" selection stands for the user's own facilities
                            // A lone "ME" is replaced by the user's facilities symbol; "ME"
                            // together with other facilities is sent as listed.
                            if(aSelectedValues.size()==1 && aSelectedValues.contains("ME"))
                            {
                                List<String> facilityValues = new ArrayList<String>();
                                facilityValues.add(itsUserFacilitiesSymbol);
                                qwlCriteria.setMultiValueAttribute(scType, facilityValues);
                            }
                            else
                            {
                                //The criteria is specific facility names
                                qwlCriteria.setMultiValueAttribute(scType, aSelectedValues);
                            }
                        }
                    }
                    else// for other cases, such as MODALITY..etc
                    {
                        // Other lists, such as modality and due-in, are sent as the selected
                        // display values.
                        qwlCriteria.setMultiValueAttribute(scType, aList.getSelectedItemsAsList());
                    }
                }
                else if (inputComp instanceof DateRangeQueryPanel)
                {
                    // A custom range's dates are truncated to midnight because filtering is by
                    // day.
                    DateRange aDateRange = ((DateRangeQueryPanel)inputComp).getSelectedDateRange();
                    if(aDateRange!=null)
                    {
                        qwlCriteria.setDateRange(aDateRange);
                        if(aDateRange.getType() == DateRangeType.CUSTOM )
                        {//Strip the time portion from both start and end dates, filtering is day based
                            Date aStartDate = itsPatientStudyDatePanel.getStartDateObject();
                            if(aStartDate != null)
                            {
                                aStartDate = AgeCalculator.getMidnight(aStartDate);
                            }
                            qwlCriteria.setStartDate(aStartDate);

                            Date anEndDate = itsPatientStudyDatePanel.getEndDateObject();
                            if(anEndDate != null)
                            {
                                anEndDate = AgeCalculator.getMidnight(anEndDate);
                            }
                            qwlCriteria.setEndDate(anEndDate);
                        }
                        //For "None"/No restriction case, no need to do other things
                    }
                }
                else if(inputComp instanceof DateQueryPanel)
                {
                    //Handles only single date need
                    Date aDateOfBirth = ((DateQueryPanel) inputComp).getDateObject();
                    // The date of birth is stored both as a date and as a DICOM-format string
                    // attribute.
                    if(aDateOfBirth!=null)
                    {//For DateofBirth
                        qwlCriteria.setDateOfBirth(aDateOfBirth);
                        //Add to attribute map as well for local routing rule saving purpose
                        qwlCriteria.setStringAttribute(SearchCriteriaType.DATEOFBIRTH, DateFormatUtilities.dicomDateFormat(aDateOfBirth));
                    }
                }
            }
        }
        //Pick up all the additional Workflow Status Dimension related criteria including QC, Dictation, Transcription etc.
        for(int scType: itsWorkflowStatusDimensionAndSearchCriteriaMap.keySet())
        {
            // Workflow dimensions add only the statuses selected in their list, keyed by dimension
            // id.
            ExtendedBasicSearchCriteria searchCriteria = itsWorkflowStatusDimensionAndSearchCriteriaMap.get(scType);
            if (searchCriteria != null && (searchCriteria.isVisible() || searchCriteria.isTemporarilyVisible()))
            {
                Component inputComp =  itsWorkflowStatusDimensionAndWidgetMap.get(scType);
                if(inputComp instanceof WorkflowStatusCheckBoxList)
                {   //Only set those that user selected
                    WorkflowStatusCheckBoxList aList = (WorkflowStatusCheckBoxList)inputComp;

                    qwlCriteria.setWorkflowStatuses(scType, aList.getSelectedStatusItems());

                }
            }
        }
        return qwlCriteria;
    }

  /**
   * Get the actual study status name from the status id for UI display
   */
  private String getStudyStatusName(String theStatusId)
  {
      // Scans the diagnostic status map for the id and returns its name, or null when the id is
      // null or unknown.
      if(theStatusId!=null)
      {
         //Get the study status ID/name mapping from viewer
          Map<String, String> aStatusIdNameMap = PreferenceMenu.getAllDiagnosticStatuses(ViewerApplication.getServerRootURL());

          //Find the ID that matches and then return its name
          Iterator<String>anIterator = aStatusIdNameMap.keySet().iterator();

          while(anIterator.hasNext())
          {
             String aStatusID = anIterator.next();

             if(aStatusID.equals(theStatusId))
             {
                 return aStatusIdNameMap.get(aStatusID);
             }
          }
      }

      return null;
  }

    private WorklistManagementService getWorklistService()
    {
        return worklistService;
    }

    public String getWorklistServiceUrl()
    {
        return itsServerURL;
    }

    /**
     * Only query worklists carry criteria, taken from the filters of their first block; any other
     * worklist passes null, which just clears the widgets.
     */
    private void updateUIFromSearchCriteria(WorklistDefinition theWorklist)
    {
        QueryWorklistCriteria qwlCriteria = null;
        if(this.isQueryWorklist(theWorklist))
        {
            List<WorklistBlockDefinition> blocks = itsWorklistLauncher.getBlocks(theWorklist.getId());
            if(blocks.size() > 0)
            {
                WorklistBlockDefinition worklistBlockDefinition = blocks.get(0);
                qwlCriteria = WorklistUtils.getQueryWorklistCriteria(worklistBlockDefinition.getFilters());
            }
        }
        updateUIFromSearchCriteria(qwlCriteria);
    }

    /**
     * Updates UI widgets based on the underlying criteria
     */
    private void updateUIFromSearchCriteria(QueryWorklistCriteria qwlCriteria)
    {
        // Clears every widget and temporary visibility, then fills and temporarily shows each
        // criterion the search uses, applies date range, date of birth and workflow statuses, and
        // rebuilds the criteria panel.
        clearSearchFields();
        //Whether the criteria contain a study status filter
        boolean isContainsStudyStatusFilter = false;
        //Make all BasicSearchCriteria not visible, visibility is set again for each criteria found in the given worklist
        for (BasicSearchCriteria bsc : itsTypeAndSearchCriteriaMap.values())
        {
            bsc.setIsTemporarilyVisible(false);
        }
        //Same for the extended workflow status criteria
        for (ExtendedBasicSearchCriteria ebsc : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
        {
            ebsc.setIsTemporarilyVisible(false);
        }
        if (qwlCriteria != null)
        {
            for (SearchCriteriaType scType : qwlCriteria.getAttributeMap().keySet())
            {
                Component inputComp = itsTypeAndWidgetMap.get(scType);

                BasicSearchCriteria theBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(scType);

                if (inputComp != null && theBasicSearchCriteria != null)
                {
                    if (inputComp instanceof AutoCompleteTextField)
                    {
                        // A text criterion is shown whenever it appears in the criteria, even with
                        // an empty value.
                        String newValue = qwlCriteria.getStringAttribute(scType);
                        if (!StringUtils.isNullOrEmpty(newValue))
                        {
                            ((AutoCompleteTextField)inputComp).setText(newValue);
                        }
                        theBasicSearchCriteria.setIsTemporarilyVisible(true);
                    }
                    else if (inputComp instanceof JComboBox)
                    {
                        String newValue = qwlCriteria.getStringAttribute(scType);
                        if (!StringUtils.isNullOrEmpty(newValue))
                        {
                            ((JComboBox)inputComp).setSelectedItem(newValue);
                        }
                        // A combo criterion is shown only when something other than its first item
                        // is selected.
                        boolean isNonDefault = ((JComboBox)inputComp).getSelectedIndex() != 0;
                        theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                    }
                    else if (inputComp instanceof CheckBoxList)
                    {
                        // Codes are translated back to display names; unknown codes are dropped
                        // for study status, specialty and order status but kept as they are for
                        // regions and facilities.
                        List<String> checkedItems = qwlCriteria.getMultiValueAttribute(scType);

                        if (checkedItems != null && !checkedItems.isEmpty())
                        {//Provide graceful display when status can not be retrieved
                            Vector<String> aItemList = new Vector<String>();
                            for (String aStatus : checkedItems)
                            {
                                if(scType.equals(SearchCriteriaType.PATIENTCLASS))
                                {//Translate Patient CLass code to its corresponding name for UI display
                                    String aPatientClassName = RISIntegrationManager.getInstance().getPatientClassNameFromCode(aStatus);
                                    aItemList.add(aPatientClassName);
                                }
                                else if(scType.equals(SearchCriteriaType.LOCATION))
                                {//Translate Patient Location code to its corresponding name for UI display
                                    String aPatientLocationName = RISIntegrationManager.getInstance().getPatientLocationNameFromCode(aStatus);
                                    aItemList.add(aPatientLocationName);
                                }
                                else if(scType.equals(SearchCriteriaType.ORDERPRIORITY))
                                {//Translate order priority id to its display name
                                    String aOrderPriorityName = RISIntegrationManager.getInstance().getOrderPriorityDisplayNameFromID(aStatus);
                                    aItemList.add(aOrderPriorityName);
                                }
                                else if (scType.equals(SearchCriteriaType.STUDYSTATUS))
                                {//Translate study status ID to its display name
                                    isContainsStudyStatusFilter = true;
                                    String aStudyStatus = getStudyStatusName(aStatus);
                                    if(aStudyStatus!=null)
                                    {
                                      aItemList.add(aStudyStatus);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.SPECIALTY))
                                {//Translate Specialty type code to its display name
                                    String aSpecialtyDisplayName = RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(aStatus);
                                    if(aSpecialtyDisplayName != null)
                                    {
                                        aItemList.add(aSpecialtyDisplayName);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.ORDERSTATUS))
                                {//Translate HL7 Order status code to its display name
                                    String aHL7OrderStatusDisplayName = RISIntegrationManager.getInstance().getHL7OrderStatusDisplayNameFromConfiguration(aStatus);
                                    if(aHL7OrderStatusDisplayName != null)
                                    {
                                        aItemList.add(aHL7OrderStatusDisplayName);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.REGION))
                                {//Special handling for region situation, the user's own regions symbol is shown as "ME"
                                    // The user's regions symbol comes back as "ME", matching what
                                    // the user selected.
                                    if(itsUserRegionsSymbol.equals(aStatus))
                                    {
                                        aItemList.add("ME");
                                    }
                                    else if(aStatus != null)//For cases that can not be retrieved, gracefully show it to user
                                    {
                                        aItemList.add(aStatus);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.FACILITY))
                                {//Facility values, including "ME", are shown directly
                                    if(aStatus != null)//For cases that can not be retrieved, gracefully show it to user
                                    {
                                        aItemList.add(aStatus);
                                    }
                                }
                                else
                                {
                                    aItemList.add(aStatus);//directly copy list items for other types such as modality
                                }
                            }
                            // Statuses that together make up "Include Orders" or "Include Studies"
                            // are collapsed back into that label before the list is refreshed.
                            if(isContainsStudyStatusFilter)
                            {
                                updateSearhCriteriaStatusesForUI("Include Orders", aItemList);
                                updateSearhCriteriaStatusesForUI("Include Studies", aItemList);
                            }
                            ((CheckBoxList)inputComp).refreshItemsInList(aItemList);

                            //Set the visibility of the focused label
                            boolean isNonDefault = ((CheckBoxList)inputComp).getSelectedIndex() != 0;
                            // Shown only when the selection differs from the list's first item.
                            theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                        }
                        else
                        {
                            ((CheckBoxList)inputComp).reset(); //Reset the status list to default
                        }
                    }
                    else if (inputComp instanceof RadioButtonList)
                    {
                        // A search without a stored QC option selects "None".
                        List<String> selectedItems = new ArrayList<String>(1);
                        String aSeletedOption = qwlCriteria.getStringAttribute(SearchCriteriaType.QCCRITERIA);
                        //selects "None" when no option is stored
                        if(StringUtils.isNullOrEmpty(aSeletedOption))
                        {
                           aSeletedOption = "None";
                        }
                        selectedItems.add(aSeletedOption);
                        ((RadioButtonList)inputComp).refreshItemsInList(selectedItems);

                        //Set the visibility of the focused label
                        boolean isNonDefault = ((RadioButtonList)inputComp).getSelectedIndex() != 0;
                        theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                    }
                }
            }
            // Ortho mode shows "Any" for study status when the search has no study status filter.
            if(isOrthoMode() && !isContainsStudyStatusFilter)
            {//In ortho mode the study status defaults to "Any" in this case
                Component inputComp = itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYSTATUS);
                List<String>list = new ArrayList<String>();
                list.add("Any");
                ((CheckBoxList)inputComp).refreshItemsInList(list);
            }
            //Handle study date range
            DateRange theDateRange = qwlCriteria.getDateRange();
            // A missing range or the no-restriction range leaves the date widget as clearWorklist
            // left it.
            if (theDateRange != null && theDateRange.getType()!= DateRangeType.NORESTRICTION)
            {
                BasicSearchCriteria theBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DATERANGE);
                if(theBasicSearchCriteria!=null)
                {
                    theBasicSearchCriteria.setIsTemporarilyVisible(true);

                    itsPatientStudyDatePanel.setDateRange(theDateRange);
                    if(theDateRange.getType() == DateRangeType.CUSTOM)
                    {
                        itsPatientStudyDatePanel.setStartDate(qwlCriteria.getStartDate());
                        itsPatientStudyDatePanel.setEndDate(qwlCriteria.getEndDate());
                    }
                }
            }

            //Handle PatientDOB situation
            String aDateOfBirth = qwlCriteria.getStringAttribute(SearchCriteriaType.DATEOFBIRTH);
            // An unparseable stored date of birth is logged and the field left empty.
            if(aDateOfBirth != null)
            {
              try
              {
                  itsDateOfBirthPanel.setDate(DateFormatUtilities.parseDICOMDate(aDateOfBirth));
              }
              catch(Exception theException)
              {
                  itsLogger.error("Invalid date string to convert into date format", theException);
              }
            }
            //Handle all study status dimension, e.g. QC, Dictation, transcriber, etc.
            Map<Integer, Set<WorkflowStatus>> allWorkflowStatusesMap = qwlCriteria.getWorkflowStatuses();

            // A status with a null id stands for "None"; other statuses are shown by display name.
            for(int dimID: allWorkflowStatusesMap.keySet())
            {
                Component inputComp = itsWorkflowStatusDimensionAndWidgetMap.get(dimID);

                ExtendedBasicSearchCriteria theExtendedBasicSearchCriteria = itsWorkflowStatusDimensionAndSearchCriteriaMap.get(dimID);

                if (inputComp != null && theExtendedBasicSearchCriteria != null && inputComp instanceof CheckBoxList)
                {
                    Set<WorkflowStatus> checkedItems = allWorkflowStatusesMap.get(dimID);
                    if (checkedItems != null && !checkedItems.isEmpty())
                    {//Provide graceful display when status can not be retrieved
                        Vector<String> aItemList = new Vector<String>();
                        for (WorkflowStatus aStatus : checkedItems)
                        {
                            if(aStatus!=null)
                            {//For status ID is null, mean "None" available, cannot create mapping id of "None" to a map
                                if (aStatus.getWorkFlowStatusID() == null)
                                {
                                    aItemList.add("None");
                                }
                                else//ID exists, map to its name for UI display
                                {
                                    aItemList.add(aStatus.getWorkFlowDisplayName());
                                }
                            }
                            ((CheckBoxList)inputComp).refreshItemsInList(aItemList);

                            //Set the visibility of the focused label
                            boolean isNonDefault = ((CheckBoxList)inputComp).getSelectedIndex() != 0;
                            // Shown only when the selection differs from the list's first item.
                            theExtendedBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                        }
                    }
                    else
                    {
                        ((CheckBoxList)inputComp).reset(); //Reset the status list to default
                    }

                }
            }
        }

        // Lay out again so the newly shown criteria appear.
        buildSearchCriteriaPanelBasedOnVisibility();

        if(isOrthoMode())
        {//For ortho mode, to re-format the size, order etc.
            changeLayout();
        }
    }
	/**
	 * Reads the configured action list and appends the double-click action when it is among them,
	 * so with [Study, Study2, CD Burn, Teaching] and double-click "Study" the list ends with
	 * "Study" twice. getTempQueryWorklist then treats the last entry as the double-click action.
	 */
	private List<String> getQWLActions() {
		List<String> actions = new ArrayList<String>();
		for (String action : PreferenceManager.getInstance().getServerConfiguration()
				.getStringListPref("Torvodor.RealTimeStudyList.Actions",
						"Study,Study2,CD Burn,Teaching"))
			actions.add(action);
		String doubleClickAction = PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getTorvodorServerProperty(
						"Torvodor.RealTimeStudyList.DoubleClickAction", "Study");
		if (actions.contains(doubleClickAction))
			actions.add(doubleClickAction);
		return actions;
	}

	/**
	 * Caching of the custom search is off unless the server enables it.
	 */
	private boolean getQWLCachingPref() {
		return PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getBooleanPref("Torvodor.RealTimeStudyList.EnableCaching", false);
	}

	/**
	 * Workflow status ids whose studies are cached in advance when custom search caching is on.
	 */
	private List<String> getQWLCacheQualifiers() {
		List<String> qwlCacheQualifiers = PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getStringListPref(
						"Torvodor.RealTimeStudyList.CacheQualifiers",
						"UR,OR,SC,UV,DI,PR,FI");

		return qwlCacheQualifiers;
	}

	/**
	 * Only worklists of the Search type count as query worklists; null is false.
	 */
	private boolean isQueryWorklist(WorklistDefinition aWorklist) {
		boolean result = false;
		if (aWorklist != null
				&& aWorklist.getWorklistType() == WorklistDefinition.Type.Search)
			result = true;
		return result;
	}

	/**
	 * Handles drops of worklist entries from the worklist table onto tree nodes by asking the
	 * service to associate the study with the target worklist.
	 */
	private class ListWorklistTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 406146369305195571L;
		private DataFlavor dataFlavour;
		private String userName;
		RealTimeStudyListPanel rtwlClass = com.torvodor.client.worklist.display.RealTimeStudyListPanel.this;

		// Accepts the transfer only when it targets a tree path
		@Override
		public boolean canImport(TransferSupport support) {
			try {
				// The flavour is created on each check; importData refuses to import while it is
				// still null.
				dataFlavour = new ActivationDataFlavor(WorklistEntry.class,
						"application/x-java-jvm-local-objectref", // MIME type
						"Worklist drop"); // MIME description
				// Returns false only for a transfer that is neither a drop nor offers the flavour;
				// any location with a tree path is then accepted.
				if (!support.isDrop()
						&& !support.isDataFlavorSupported(dataFlavour))
					return false;

				JTree.DropLocation aDropLocation = (JTree.DropLocation) support
						.getDropLocation();
				if (aDropLocation.getPath() != null)
					return true;
			} catch (Exception ex) {
				itsLogger.error("Exception while checking drag and drop", ex);
			}
			return false;

		}

		@Override
		public boolean importData(TransferSupport support) {
			// A failed check shows an error dialog; a failure reading the dropped data returns
			// false without a dialog.
			if (dataFlavour != null && canImport(support)) {
				Transferable transferable = support.getTransferable();
				WorklistEntry data;
				try {
					data = (WorklistEntry) transferable
							.getTransferData(dataFlavour);
				} catch (Exception e) {
					return false;
				}
				JTree.DropLocation dl = (JTree.DropLocation) support
						.getDropLocation();
				return associate(dl.getPath(), data);
			} else {
				showErrorDialog("Unable to drop study to this location.");
				return false;
			}

		}

		// Add or associate the study to the WorkList if the target node is
		// a worklist node
		private synchronized boolean associate(TreePath theTreePath,
				WorklistEntry weData) {
			// Only worklist nodes accept studies; drops on group nodes return false.
			boolean result = false;
			Object aDropPath = theTreePath.getLastPathComponent();
			if (aDropPath instanceof WorklistNode) {
				WorklistDefinition droppedList = ((WorklistNode) aDropPath)
						.getWorklist();
				result = associatedStudy(droppedList, weData);
			}
			return result;
		}

		private void showErrorDialog(String message) {
			JOptionPane.showMessageDialog(rtwlClass, message, "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		private synchronized boolean associatedStudy(
				WorklistDefinition theDroppedWorklist, WorklistEntry theWeData) {

			boolean result = false;

			try {
				// The user name is looked up on the first association and reused afterwards.
				if (StringUtils.isNullOrEmpty(userName)) {
					userName = AuthenticationUtils
							.getAuthenticatedUserName(rtwlClass
									.getWorklistServiceUrl());
				}
				String out = rtwlClass.getWorklistService().associateStudy(
						theDroppedWorklist.getId(), theWeData.getPatientID(),
						theWeData.getPtIDIssuer(), theWeData.getPatientName(),
						theWeData.getAccessionNumber(), theWeData.getAccType(),
						"",
						theDroppedWorklist.getName(),
						theDroppedWorklist.getName(),
						theWeData.getStudyInstanceUID(),
						userName);
				// The service's text reply is treated as success when it contains "Successful".
				if (out.contains("Successful")) {
					itsLogger.info("Study with id "
							+ theWeData.getStudyInstanceUID()
							+ " Associated with Worklist "
							+ theDroppedWorklist.getName() + ".");
					result = true;
				} else {
					itsLogger.warn("Server could not associate the study with id "
							+ theWeData.getStudyInstanceUID()
							+ " with worklist "
							+ theDroppedWorklist.getName()
							+ ". Response: " + out);
				}
			} catch (IOException e) {
				itsLogger.error("Exception while associating the study with id "
						+ theWeData.getStudyInstanceUID()
						+ " with worklist "
						+ theDroppedWorklist.getName(), e);
			}
			// Any failure, including a refused association, shows an error dialog naming the
			// worklist.
			if (!result)
				showErrorDialog("Unable to associate this study with Worklist "
						+ theDroppedWorklist.getName() + ".");

			return result;

		}

	}

	public CustomArrowButton getRealTimeStudyListButton() {
		return itsRealTimeStudyListButton;
	}

	public TabbedButton getQuickFilterButton() {
		return itsQuickFilterButton;
	}

	/**
	 * Returns the launcher's status panel, not the worklist panel.
	 */
	public JPanel getWorklistPanel() {
		return itsWorklistLauncher.getStatusPanel();
	}

	/**
	 * Keeps count subscriptions in step with the worklist nodes currently visible in the tree.
	 * Worklists no longer visible are unsubscribed and shown with no count; newly visible ones are
	 * shown as waiting and subscribed in a background worker. Any failure is logged.
	 */
	private void updateWorklistCountRegistration() {
		try {
			// Read once for all panels: "no" or "false" in any case turns counts off; anything
			// else, including an empty value, keeps them on.
			if (itsDisplayWorklistCounts == null) {
				ServerConfiguration serverConfig = PreferenceManager
						.getInstance().getServerConfiguration();
				String displayWorklistCounts = serverConfig
						.getTorvodorServerProperty(
								"Torvodor.RealTimeStudyList.ShowWorklistCounts",
								TRUE);
				if (!StringUtils.isNullOrEmpty(displayWorklistCounts)
						&& (displayWorklistCounts.equalsIgnoreCase("no") || displayWorklistCounts
								.equalsIgnoreCase(FALSE))) {
					itsDisplayWorklistCounts = Boolean.FALSE;
				} else {
					itsDisplayWorklistCounts = Boolean.TRUE;
				}
			}

			if (!itsDisplayWorklistCounts)
				return;

			//
			// Get worklists/panels that are currently visible
			//
			List<WorklistDefinition> visibleWorklists = new ArrayList<WorklistDefinition>();
			// While the saved worklist panel is flown in, no worklist counts as visible, so all
			// subscriptions are dropped; otherwise a node counts when its path is visible in the
			// tree.
			if (itsSavedWorklistDockablePanel != null
					&& itsSavedWorklistDockablePanel.getFlyoutStatus() != FlyoutDockablePanel.FlyoutStatus.FLYIN) {
				Collection<WorklistNode> worklistNodes = itsWorkListJtree
						.getModel().getWorklistNodes();
				for (WorklistNode worklistNode : worklistNodes) {
					if (itsWorkListJtree.isVisible(new TreePath(worklistNode
							.getPath()))) {
						WorklistDefinition worklist = worklistNode
								.getWorklist();
						visibleWorklists.add(worklist);
					}
				}
			}

			synchronized (itsWorklistsRegisteredForCount) {
				// Unregister the subscribed worklists that are no longer visible
				Iterator<WorklistDefinition> iterator = itsWorklistsRegisteredForCount
						.iterator();
				while (iterator.hasNext()) {
					WorklistDefinition registeredWorklist = iterator.next();
					// Compares the registered definitions with the tree's current ones using
					// WorklistDefinition equality.
					if (!visibleWorklists.contains(registeredWorklist)) {
						unregisterForCount(registeredWorklist.getId());
						// -2: no count available
						setWorklistCount(registeredWorklist.getId(),
								-2, false);
						iterator.remove();
					}
				}
				//
				// Register for newly visible worklists
				//

				final List<Integer> worklistsToBeSubscribed = new ArrayList<Integer>();

				String userName;
				// A failed user name lookup is rethrown and ends up in the outer catch, which logs
				// it.
				try {
					userName = AuthenticationUtils
							.getAuthenticatedUserName(itsServerURL);
				} catch (Throwable ex) {
					throw new RuntimeException("Failed to get user name", ex);
				}
				for (WorklistDefinition visibleWorklist : visibleWorklists) {
					if (!itsWorklistsRegisteredForCount
							.contains(visibleWorklist)) {
						int worklistId = visibleWorklist.getId();
						// -1: count not yet received
						setWorklistCount(worklistId,
								-1, false);

						itsWorklistsRegisteredForCount.add(visibleWorklist);
						worklistsToBeSubscribed.add(worklistId);
					}
				}

				// Subscription calls the service, so they run on a SwingWorker rather than the
				// event dispatch thread.
				SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() {
						try {
							registerForCountByList(worklistsToBeSubscribed,
									userName);
						} catch (Throwable ex) {
							itsLogger
									.error("Exception occurs while registering for worklist instance counts for a list of worklists",
											ex);
						}

						return null;
					}
				};

				swingWorker.execute();
			}
		} catch (Throwable ex) {
			itsLogger.error("Failed to update worklist count registrations", ex);
		}
	}

	/**
	 * Removes and unsubscribes the aggregator under the map's lock; an unknown id does nothing.
	 */
	private void unregisterForCount(final int worklistID) {
		synchronized (countAggregatorsMap) {
			WorklistCountAggregator aggregator = countAggregatorsMap
					.remove(Integer.valueOf(worklistID));
			if (aggregator != null) {
				aggregator.unsubscribe();
			}
		}
	}

	// Registering all worklists at one time and all blocks of all worklists at one time
	private void registerForCountByList(List<Integer> worklistIds,
			String user) {
		// Fetches all requested worklists in one call, creates aggregators under the map lock,
		// fetches the union of their blocks in one call and subscribes the new aggregators
		// afterwards. Worklists that already have an aggregator are skipped.
		if (worklistIds == null || worklistIds.isEmpty())
			return;

		WorklistDefinition[] worklists = worklistService.getWorklists(worklistIds);
		if (worklists == null || worklists.length == 0)
			return;

		Set<Integer> blocksToBeSubscribed = new HashSet<Integer>();
		List<WorklistCountAggregator> wcaToBeSubscribed = new ArrayList<WorklistCountAggregator>();
		Map<Integer, WorklistBlockDefinition> worklistBlocksMap = new HashMap<Integer, WorklistBlockDefinition>();

		synchronized (countAggregatorsMap) {

			WorklistCountAggregator wca = null;
			for (WorklistDefinition wd : worklists) {

				boolean subscribe = true;
				int worklistId = wd.getId();
				wca = countAggregatorsMap.get(worklistId);
				if (wca == null) {

					// A copied panel builds its aggregator from the source panel's one with the
					// count listener attached and does not subscribe again.
					if (itsRSTLOwner != null) {
						WorklistCountAggregator origWA = itsRSTLOwner
								.getWorklistCountAggregatorForID(worklistId);
						if (origWA != null) {
							wca = new WorklistCountAggregator(origWA,
									worklistService, user,
									countChangeListener);
							subscribe = false;
						}
					}
					if (wca == null)
						wca = new WorklistCountAggregator(wd, worklistService,
								user);

					countAggregatorsMap.put(worklistId, wca);
					if (subscribe) {
						WorklistBlockLink[] blockLinks = wd.getBlocks();
						if (blockLinks != null) {
							for (WorklistBlockLink blockLink : blockLinks) {
								blocksToBeSubscribed.add(blockLink.getBlockID());
							}
						}
						wcaToBeSubscribed.add(wca);
					}
				}
			}
		}

		// Shared blocks are fetched once because the ids are collected in a set.
		if (!blocksToBeSubscribed.isEmpty()) {
			ArrayList<Integer> blockList = new ArrayList<Integer>();
			blockList.addAll(blocksToBeSubscribed);
			WorklistBlockDefinition[] worklistBlocks = worklistService
					.getWorklistBlocks(blockList);
			if (worklistBlocks != null) {
				for (WorklistBlockDefinition subcribedBlock : worklistBlocks) {
					worklistBlocksMap.put(subcribedBlock.getBlockID(),
							subcribedBlock);
				}
			}
		}
		// Each new aggregator gets the listener and the map of fetched blocks.
		for (WorklistCountAggregator aWCA : wcaToBeSubscribed) {
			aWCA.subscribe(countChangeListener, worklistBlocksMap);
		}
	}


	// Shows or hides the criteria pop-up menu along with the browser focus
	@Override
	public void notifyTorvodorBrowserFocusListener(boolean isVisible) {
		// Shows or hides the open criteria pop-up as the browser gains or loses focus.
		if (itsPopupMenu != null)
			itsPopupMenu.setVisible(isVisible);
	}

	/**
	 * Without custom search criteria a bare definition with id -1 is returned. Otherwise one
	 * definition is reused: built on the first call with actions and caching options, on later
	 * calls only emptied of blocks, and always reset to the custom search name, id -1, Search type
	 * and current columns. Any error returns null and forces a rebuild next time.
	 */
	public WorklistDefinition getTempQueryWorklist() {
		if (itsTempQueryWorklistCriteria == null) {
			WorklistDefinition tempQueryWorklist = new WorklistDefinition();
			tempQueryWorklist.setId(-1);
			return tempQueryWorklist;
		}

		WorklistDefinition tempQueryWorklist;
		try {
			if (itsTempQueryWorklist != null) {
				itsTempQueryWorklist.setBlocks(null);
			} else {
				itsTempQueryWorklist = new WorklistDefinition();
				// Add actions
				List<String> actions = getQWLActions();
				if (actions != null && !actions.isEmpty()) {
					// The last action becomes the double-click action and is removed from the
					// action list.
					int doubleClickActionIndex = actions.size() - 1;
					itsTempQueryWorklist
							.setDoubleClickAction(actions
									.get(doubleClickActionIndex));
					actions.remove(doubleClickActionIndex);
					itsTempQueryWorklist.setActions(actions
							.toArray(new String[actions.size()]));
				}
				// Add caching options
				if (getQWLCachingPref()) {
					List<String> qwlCacheQualifiers = getQWLCacheQualifiers();
					if (qwlCacheQualifiers != null
							&& !qwlCacheQualifiers.isEmpty()) {
						CachingOptions cachingOptions = new CachingOptions();
						List<StatusFilterItem> qualifiers = new ArrayList<StatusFilterItem>();
						for (String qualifier : qwlCacheQualifiers) {
							if (!StringUtils.isNullOrEmpty(qualifier)) {
								StatusFilterItem newItem = new StatusFilterItem();
								newItem.setId(qualifier);
								qualifiers.add(newItem);
							}
						}
						cachingOptions.setPrecacheStatuses(qualifiers
								.toArray(new StatusFilterItem[qualifiers.size()]));
						itsTempQueryWorklist.setCachingOptions(cachingOptions);
					}
				}

			}
			// Columns are resolved on first use through resetColumns.
			if (itsDisplayColumns == null)
				resetColumns();
			itsTempQueryWorklist.setName("Custom Search");
			itsTempQueryWorklist.setId(-1);
			itsTempQueryWorklist.setColumns(itsDisplayColumns);
			itsTempQueryWorklist.setWorklistType(WorklistDefinition.Type.Search);
			itsTempQueryWorklist.setEnabled(true);
			tempQueryWorklist = itsTempQueryWorklist;
		} catch (Throwable e) {
			itsLogger.error(
					"Exception while constructing Worklist definition temporary",
					e);
			tempQueryWorklist = null;
			itsTempQueryWorklist = null;
		}
		return tempQueryWorklist;
	}

	/**
	 * Rebuilds the custom search criteria from the UI, replacing any stored ones, and sets them as
	 * the reused block's filters with id -1, the custom search name and the server's maximum exam
	 * count (500 by default).
	 */
	public WorklistBlockDefinition getTempQueryWorklistBlock() {
		itsTempQueryWorklistCriteria = getWorklistSearchCriteriaFromUI();
		FilterSet filterSet = WorklistUtils
				.getFilterSet(itsTempQueryWorklistCriteria);
		if (itsTempQueryWorklistBlock == null)
			itsTempQueryWorklistBlock = new WorklistBlockDefinition();
		itsTempQueryWorklistBlock.setFilters(filterSet);
		itsTempQueryWorklistBlock.setName("Custom Search");
		itsTempQueryWorklistBlock.setBlockID(-1);
		itsTempQueryWorklistBlock.setMaxExams((PreferenceManager.getInstance()
				.getServerConfiguration().getTorvodorServerProperty(
						"Worklist.Server.QueryMaxExams", 500)));
		String anTorvodorServerProperty = PreferenceManager.getInstance()
				.getServerConfiguration()
				.getTorvodorServerProperty(
						"Torvodor.RealTimeStudyList.DisplayQueryResultsInWorklistMode",
						"true");
		// With the ortho splash screen enabled or query results not shown in worklist mode, the
		// block opens in the patient list view.
		if (PreferenceManager.getInstance().getServerConfiguration()
				.isOrthoSplashScreenEnabled()
				|| FALSE.equalsIgnoreCase(anTorvodorServerProperty)) {
			itsTempQueryWorklistBlock
					.setDefaultView(WorklistBlockDefinition.ViewType.PatientList);
		}
		return itsTempQueryWorklistBlock;
	}

	/**
	 * Re-flows the visible check box lists into rows no wider than the parent width minus 115
	 * pixels. With a 1200-pixel parent and three 400-pixel lists, the first two share a row and
	 * the third starts a second row. The list area is 130 pixels per row, and the quick filter
	 * panel is resized to fit.
	 */
	@Override
	public void notifyResizableListener(int theWidth) {
		 
		int aTempPanelCount = 0;
		boolean isAnyCheckBoxListVisible = false;
		if(isOrthoMode()) {
			setListOfCheckBoxedWidth();
		}
		// Zero, as passed by internal callers, keeps the current parent width.
		if(theWidth > 0) {
			itsParentWidth = theWidth;
		}
		if(itsTypeAndSearchCriteriaMap != null &&  itsTypeAndWidgetMap != null && itsListBoxPanel != null ){
			FlowLayout aFlowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);
			ArrayList<JPanel> aTempPanelList = new ArrayList<>();
			aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
			for (OSCQueryPageSearchPanel.SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList) {
				OSCQueryPageSearchPanel.BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
				// A list is placed only when visible or temporarily visible and has a label.
				if (aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible()) && itsTypeAndLabelMap.get(aSearchCriteriaType) != null) {
					isAnyCheckBoxListVisible = true;
					Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
					double aWidth = aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth();
					if (aCheckBoxList != null) {
						aWidth += aCheckBoxList.getPreferredSize().getWidth();
						// Checked before adding, so the list that would overflow starts the new
						// row.
						if (aWidth > itsParentWidth - COMPONENT_SPACE) {
							aTempPanelCount++;
							aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
						}
						JPanel panel = addScrollPaneToCheckBoxList(aCheckBoxList,aSearchCriteriaType);
						if (panel != null) {
							aTempPanelList.get(aTempPanelCount).add(panel);
						} else {
							itsLogger.warn("Error initializing UI for Search Criteria: " + aBasicSearchCriteria.getCriteriaName());
						}
					} else {
						itsLogger.warn("Error initializing UI due to null checkbox for Search Criteria: " + aBasicSearchCriteria.getCriteriaName());
					}
				}
			}
			if (itsWorkflowStatusDimensionAndSearchCriteriaMap != null && itsWorkflowStatusDimensionAndWidgetMap != null) {
				for (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aExtendedBasicSearchCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values()) {
                    if (aExtendedBasicSearchCriteria != null && (aExtendedBasicSearchCriteria.isVisible() || aExtendedBasicSearchCriteria.isTemporarilyVisible())) {
                        isAnyCheckBoxListVisible = true;
                        Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(aExtendedBasicSearchCriteria.getSearchCriteriaType());
						aCheckBoxList.setName("checkBoxList_" + aExtendedBasicSearchCriteria.getCriteriaName());
						if ((aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth()) > itsParentWidth - COMPONENT_SPACE) {
                            aTempPanelCount++;
                            aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
                        }
                        aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxList(aCheckBoxList, aExtendedBasicSearchCriteria.getSearchCriteriaType()));
                    }
                }
            }
			GridBagConstraints aGridBagConstraints = new GridBagConstraints();
			aGridBagConstraints.anchor = GridBagConstraints.LINE_START;
			aGridBagConstraints.insets = new Insets(0, 1, 0, 0);

			// The rows are rebuilt, one per grid row.
			itsListBoxPanel.removeAll();
			aGridBagConstraints.gridx = 0;
			aGridBagConstraints.gridy = 0;
			for (JPanel aTempPanel : aTempPanelList) {
				itsListBoxPanel.add(aTempPanel, aGridBagConstraints);
				aGridBagConstraints.gridy++;
			}
			itsListBoxPanel.setVisible(isAnyCheckBoxListVisible);
			int aWidth = itsToChangeLayout ? aTempPanelList.get(0).getPreferredSize().width : itsParentWidth;
			// Height adjustment passed to the quick filter panel: -140 in the wide ortho layout,
			// -10 in other ortho layouts and +140 outside ortho mode.
			int anExtraHeightForLayout = itsToChangeLayout ? -140 : ( isOrthoMode() ? -10: 140);
			// Two rows give 260 pixels; with nothing visible the empty height for the UI mode is
			// used.
			itsListBoxPanel.setPreferredSize(new Dimension(itsParentWidth, isAnyCheckBoxListVisible ? aTempPanelList.size() * CHECKBOX_HEIGHT : itsEmptyListBoxPanelHeight));

			itsListBoxPanel.repaint();
			itsListBoxPanel.revalidate();

			if(isOrthoMode()) {
				// In ortho mode with no text field visible and the normal layout, the text field
				// area collapses to zero size.
				if (itsStudyCriteriaParent != null && !itsToChangeLayout && itsListBoxPanel.getPreferredSize().height != 0) {
					if (itsTextFieldVisibiltyCount == 0) {
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(0, 0));
					}
				}
			}
			if (itsQuickFiltersDockablePanel != null && itsPerformSearchContainerPanel != null && itsStudyCriteriaPanel != null && itsParentWidth > 0) {
				// The quick filter panel's height becomes text area plus list area plus the
				// adjustment.
				itsQuickFiltersDockablePanel.refreshSlidePanel((int) itsStudyCriteriaPanel.getPreferredSize().getHeight() + (int) itsListBoxPanel.getPreferredSize().getHeight() + anExtraHeightForLayout, itsParentWidth);
			}
		}
	}
	/**
	 * Wraps a list in a vertically scrolling pane with its label as titled border, widening the
	 * pane to fit the title: "Location:" has 9 characters and needs 45 pixels. Returns null when
	 * the type has no label.
	 */
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, OSCQueryPageSearchPanel.SearchCriteriaType theSearchCriteriaType) {
		JLabel label = itsTypeAndLabelMap.get(theSearchCriteriaType);
		if (label != null) {
			JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
			JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
			aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			TitledBorder aTitledBorder = new TitledBorder(isOrthoMode() ? new EmptyBorder(0, -4, 0, -5) : null);
			if (itsTypeAndLabelMap != null) {
				StringBuilder aTitleName = new StringBuilder();
				aTitleName.append(isOrthoMode() ? " " : "");
				aTitleName.append(label.getText());
				if (!StringUtils.isNullOrEmpty(aTitleName.toString())) {
					aTitledBorder.setTitle(aTitleName.toString());
					if ((aScrollPane.getPreferredSize().width) < (aTitleName.length() * CHARACTER_WIDTH)) {
						aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * CHARACTER_WIDTH, aScrollPane.getPreferredSize().height));
					}
				}
			}
			if (isOrthoMode()) {
				aTitledBorder.setTitlePosition(TitledBorder.BELOW_TOP);
			}
			Color aTitleColor = isOrthoMode()?Color.BLACK:Color.WHITE;
			aTitledBorder.setTitleColor(aTitleColor);
			aCheckBoxListPanel.setBorder(aTitledBorder);
			aCheckBoxListPanel.setMinimumSize(new Dimension(200,120));
			aCheckBoxListPanel.add(aScrollPane);
			return aCheckBoxListPanel;
		} else {
			itsLogger.warn("No lable found for SearchCriteriaType: " + theSearchCriteriaType.name());
			return null;
		}
	}
	/**
	 * Same as the fixed-type version, with the title taken from the dimension's label.
	 */
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, int theDynamicSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(isOrthoMode() ? new EmptyBorder(0, -4, 0, -5) : null);
		if (itsWorkflowStatusDimensionAndLabelMap != null) {
			StringBuilder aTitleName = new StringBuilder();
			aTitleName.append(isOrthoMode() ? " " : "");
			aTitleName.append(itsWorkflowStatusDimensionAndLabelMap.get(theDynamicSearchCriteriaType).getText());
			if (!StringUtils.isNullOrEmpty(aTitleName.toString())) {
				aTitledBorder.setTitle(aTitleName.toString());
				if ((aScrollPane.getPreferredSize().width) < (aTitleName.length() * CHARACTER_WIDTH)) {
					aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * CHARACTER_WIDTH, aScrollPane.getPreferredSize().height));
				}
			}
		}
		if (isOrthoMode()) {
			aTitledBorder.setTitlePosition(TitledBorder.BELOW_TOP);
		}
		Color aTitleColor = isOrthoMode()?Color.BLACK:Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);
		aCheckBoxListPanel.setMinimumSize(new Dimension(200,120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}

	public MouseMenuAdapter getMouseMenuAdapter() {
		return itsMouseMenuAdapter;
	}

	/**
	 * A modality change can change the list's size, so the rows are rebuilt.
	 */
	@Override
	public void notifyModlitlyListChanged() {
		notifyResizableListener(0);
		if(isOrthoMode()) {
			changeLayout();
		}
	}

	/**
	 * Rearranges the ortho criteria area. With a parent at least 1100 pixels wide, some text field
	 * visible and visible lists totalling at most 460 pixels, text fields go left in 6 columns
	 * beside the lists. Otherwise text fields go on top with 6 or 4 columns when lists are narrow,
	 * or 8 or 4 by parent width.
	 */
	public void changeLayout() {
		itsAllStudyCriteriaPanel.setVisible(false);
		itsListBoxParentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsStudyCriteriaParent.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsAllStudyCriteriaPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsFreeTextSearchCriteriaEditButton.setVisible(false);
		itsListSearchCriteriaEditButton.setVisible(false);

		setTextFieldVisibiltyCount();
		setListOfCheckBoxedWidth();
		// The assignment stores the layout choice in itsToChangeLayout while testing it.
		if (itsToChangeLayout = (isOrthoMode() && itsParentWidth >= 1100) && (itsTextFieldVisibiltyCount != 0 && itsListBoxesVisibilityWidth <= 460 && itsListBoxesVisibilityWidth != 0)) {
			itsTextFieldsColumns = 6;
			itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.WEST);
			itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);
		} else {
			// A 950-pixel parent with 300 pixels of lists gets 6 columns; a 950-pixel parent with
			// 700 pixels of lists gets 4.
			if ((itsListBoxesVisibilityWidth <= 460 && itsListBoxesVisibilityWidth != 0)) {
				itsTextFieldsColumns = (itsParentWidth >= 900 ? 6 : 4);
			} else {
				itsTextFieldsColumns = (itsParentWidth > 1000 ? 8 : 4);
			}
			itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.NORTH);
			itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);
		}

		buildSearchCriteriaPanelBasedOnVisibility();
		// With no text fields and no lists visible, the action buttons are hidden as well.
		if (itsTextFieldVisibiltyCount == 0 && itsListBoxesVisibilityWidth == 0) {
			itsResetButton.setVisible(false);
			itsSearchButton.setVisible(false);
			itsSaveButton.setVisible(false);
		} else {
			itsResetButton.setVisible(true);
			itsSearchButton.setVisible(true);
			itsSaveButton.setVisible(true);
		}

		itsAllStudyCriteriaPanel.setVisible(true);

		itsAllStudyCriteriaPanel.repaint();
		itsAllStudyCriteriaPanel.revalidate();
	}

	/**
	 * Removes the first stored column preference for the worklist id and writes the preferences
	 * back even when none matched. Only a real id reloads the worklist; -1 means the custom
	 * search. Returns false on any failure.
	 */
	public static boolean removeColumnEdits(int theWorklistId, WorklistLauncher theWorklistLauncher){
		try {
			PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
			WorklistPreferences aWorklistPreferences = aPreferenceManager.getWorklistPreferences();
			if(aWorklistPreferences != null) {
				Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = aWorklistPreferences.getWorklistPreference();
				if(aWorklistPreference != null){
					for( WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue: aWorklistPreference) {
						if( aWorklistPreferenceValue.getWorklistId() == theWorklistId){
							aWorklistPreference.remove(aWorklistPreferenceValue);
							break;
						}
					}
				}
				aPreferenceManager.setPreference("worklistPreferences", aWorklistPreferences.toString());
				if(theWorklistLauncher!=null) {
					if(theWorklistId != -1) {
						theWorklistLauncher.reLoadWorklists(theWorklistId);
					}
				}
			}
		}catch(Throwable anException){
			itsLogger.error("Exception while reseting the Worklist/Teaching Worklist Columns" + anException);
			return false;
		}
		return true;
	}

	/**
	 * Enables or disables Search, Save and the save-as-system-defaults item together.
	 */
	public void updateWidgetStateForColumnEdit(boolean theWidgetState) {
		itsSaveButton.setEnabled(theWidgetState);
		itsSearchButton.setEnabled(theWidgetState);
		itsSaveAsSystemColumnDefaultsMenuItem.setEnabled(theWidgetState);
	}

	/**
	 * Picks the custom search columns from user preferences, then site preferences, then the
	 * configured defaults. If no column has a sort index, the default sort column gets "1"; the
	 * defaults array holds the static list's column objects, so that marking stays on them.
	 */
	private void resetColumns() {
		// first try to load user preferences
		List<DisplayColumn> theDisplayColumns = customSearchPreferences(true);

		// if null, try system preferences
		if (theDisplayColumns == null) {
			theDisplayColumns = customSearchPreferences(false);
		}

		if (theDisplayColumns != null) {
			itsDisplayColumns = theDisplayColumns.toArray(new DisplayColumn[theDisplayColumns.size()]);
		}
		else {
			itsDisplayColumns = itsDisplayDefaultColumns.toArray(new DisplayColumn[itsDisplayDefaultColumns.size()]);
		}

		//Default Sort indexes on checking whether atleast one column is having the sort index
		boolean isDefaultSortColumnIndexAvailable = false;
		for (DisplayColumn aDisplayColumn : itsDisplayColumns) {
			if (!StringUtils.isNullOrEmpty(aDisplayColumn.getSortIndex())) {
				isDefaultSortColumnIndexAvailable = true;
				break;
			}
		}
		if (!isDefaultSortColumnIndexAvailable) {
			for (DisplayColumn aDisplayColumn : itsDisplayColumns) {
				if (aDisplayColumn.getName().equals(itsDefaultSortColumnForQueryWorkList)) {
					aDisplayColumn.setSortIndex("1");
					aDisplayColumn.setAscending(itsDefaultSortAscending);
				}
			}
		}
	}

	/**
	 * Returns the columns of the preference item for worklist id -1, or null when there is none.
	 * Sort entries are paired with columns by position and applied only when names match, so
	 * "Patient Name@1,Modality@2" over [Patient Name, Modality, Date] marks the first two; a sort
	 * column without a comma is not parsed.
	 */
	private List<DisplayColumn> customSearchPreferences(boolean isUserPrefernce) {

		List<DisplayColumn> aDisplayColumns = null;
		WorklistPreferences aWorklistPreferences = null;

		// get worklist preferences for user or system
		if (isUserPrefernce) {
			aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
		}
		else {
			aWorklistPreferences = PreferenceManager.getInstance().getCustomSearchPreferences();
		}

		// if preferences not null, process columns for search
		if (aWorklistPreferences != null) {
			Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = aWorklistPreferences.getWorklistPreference();
			if (aWorklistPreference != null) {
				for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
					if (aWorklistPreferenceValue.getWorklistId() == -1) {
						aDisplayColumns = new ArrayList<>();
						Vector<String> aColumnHeaderName = aWorklistPreferenceValue.getColumnHeaderNames();
						Vector<String> aColumnHeaderWidth = aWorklistPreferenceValue.getColumnHeaderWidth();
						// GetSort indexs
						String sortColumn = aWorklistPreferenceValue.getSortColumn(); //email@1,name@2
						String sortType = aWorklistPreferenceValue.getSortType(); //ascending,descending

						String[] sortColumns = null;
						String[] sortTypes = null;
						if (sortColumn.contains(",")) {
							// Check multiple columns
							sortColumns = sortColumn.split(","); //email@1 name@2
							sortTypes = sortType.split(",");
						}

						if (aColumnHeaderName != null) {
							if (aColumnHeaderName.size() > 0) {
								List<String> aWorklistNames = new ArrayList<>();
								for (int i = 0; i < aColumnHeaderName.size(); i++) {
									DisplayColumn col = new DisplayColumn();
									col.setName(aColumnHeaderName.elementAt(i));

									if (sortColumns != null && sortColumns.length>i && sortTypes != null) {
										String sortCol = sortColumns[i]; //email@1
										if (!StringUtils.isNullOrEmpty(sortCol)) {
											String[] nameAndSortIndex = sortCol.split("@");
											// Check whether column is part of Sorting columns
											if (nameAndSortIndex.length > 1) {
												if (col.getName().equals(nameAndSortIndex[0])) {
													col.setSortIndex(nameAndSortIndex[1]);
													col.setAscending("ascending".equalsIgnoreCase(sortTypes[i]));
												}
											}
										}
									}
									if (aColumnHeaderWidth != null && (i < aColumnHeaderWidth.size())) {
										col.setWidth(Integer.parseInt(aColumnHeaderWidth.elementAt(i)));
									}
									aDisplayColumns.add(col);
								}
							}
						}
						break;
					}
				}
			}
		}

		return aDisplayColumns;
	}

    /**
     * Save the column header preferences for a currently loaded worklist. Save updated values of column header names and
     * column widths
     * 
     * @param theWorklistId
     *            The worklist Id of the currently loaded worklist
     * @param theColumnHeaderNames
     *            Column Header names
     * @param theColumnHeaderWidth
     *            Column Header widths
     * @param theSortColumn
     *            Name of the column on which sorting is being applied
     * @param theSortType
     *            Type of sorting - "ASC" or "DESC" for Ascending or Descending Order
     * @param isUserPreference
     *            True if the worklist is user worklist, false if it is a site worklist
     */
    public void saveColumnHeaderPreferences(int theWorklistId, List<String> theColumnHeaderNames,
            List<String> theColumnHeaderWidth, String theSortColumn, String theSortType, boolean isUserPreference) {
        // Stores names, widths and sort for one worklist in user or site preferences, updating the
        // existing item or appending a new one; with no preferences at all a new list is created
        // and saved.
        WorklistPreferences aWorklistPreferences;
        if (isUserPreference) {
            aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        } else {
            aWorklistPreferences = PreferenceManager.getInstance().getCustomSearchPreferences();
        }
        boolean isWorklistFound = false;
        Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = null;
        if (aWorklistPreferences != null) {
            aWorklistPreference = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreference != null) {
                for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
                    if (aWorklistPreferenceValue.getWorklistId() == theWorklistId) {
                        aWorklistPreferenceValue.setColumnHeaderNames(theColumnHeaderNames);
                        aWorklistPreferenceValue.setColumnHeaderWidth(theColumnHeaderWidth);
                        if (theSortType != null) {
                            // The sort is added only when a sort type is given.
                            aWorklistPreferenceValue.addSortColumn(theSortColumn, theSortType);
                        }
                        isWorklistFound = true;
                        break;
                    }
                }
                if (!isWorklistFound) {
                    aWorklistPreference.add(new WorklistPreferences.WorklistPreferenceItem(theWorklistId,
                            theColumnHeaderNames, theColumnHeaderWidth, theSortColumn, theSortType, null, null));
                }
            }
        } else {
            aWorklistPreferences = new WorklistPreferences();
            aWorklistPreference = new Vector<WorklistPreferences.WorklistPreferenceItem>();
            aWorklistPreference.add(new WorklistPreferences.WorklistPreferenceItem(theWorklistId, theColumnHeaderNames,
                    theColumnHeaderWidth, theSortColumn, theSortType, null, null));
            aWorklistPreferences.setWorklistPreference(aWorklistPreference);
        }
        if (isUserPreference) {
            PreferenceManager.getInstance().setPreference("worklistPreferences", aWorklistPreferences.toString());
        } else {
            PreferenceManager.getInstance().setSitePreference("customSearchPreferences", aWorklistPreferences.toString());
        }
    }

    /**
     * This method updates column headers when a column header name for the currently loaded worklist is changed by user
     * 
     * @param displayColumns
     *            displayColumns
     */
    public void updateColumnHeaders(DisplayColumn[] displayColumns) {
        // Replaces the columns used by the next custom search definition.
        itsDisplayColumns = displayColumns;
    }

    /**
     * Get whether the given node is to be expanded, according to the preferences.
     * 
     * @param theWorklistNode
     *            worklist node, or saved search/briefcase node
     * @return <code>boolean</code>
     */
    private boolean getPreferencesToExpandWorklistNode(String theWorklistNode) {
        // Expansion flags default to false; names other than the three groups are never expanded.
        if (StringUtils.isNullOrEmpty(theWorklistNode)) {
            return false;
        }
        if (theWorklistNode.equalsIgnoreCase("Worklists")) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslWorklistNodeExpanded", false);
        } else if (theWorklistNode.equalsIgnoreCase(SAVED_SEARCH_NODE)) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslSavedSearchNodeExpanded", false);
        } else if (theWorklistNode.equalsIgnoreCase(BRIEFCASE_NODE)) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslBriefcaseNodeExpanded", false);
        }
        return false;
    }

    /**
     * This method scrolls to the first leaf of the input node
     * 
     * @param theNodeName
     *            the name of the node to scroll to
     */
    private void expandWorklistTreeNode(String theNodeName) {
        // Finds the first node in depth-first order whose name matches case-insensitively and
        // scrolls to its first leaf, which also expands the path to it.
        @SuppressWarnings("unchecked")
        Enumeration<DefaultMutableTreeNode> e = (Enumeration<DefaultMutableTreeNode>) (Enumeration<?>) itsWorkListJtree.getModel()
                .getRoot().depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = e.nextElement();
            if (node.toString().equalsIgnoreCase(theNodeName)) {
                itsWorkListJtree.scrollPathToVisible(new TreePath(node.getFirstLeaf().getPath()));
                break;
            }
        }
    }

    /**
     * Flips the quick filter dock state. Collapsing remembers the divider position and hides the
     * divider; expanding, only when the divider is hidden, restores the remembered position or
     * else the panel's preferred height.
     */
    public void reloadQuickFilterPinStatus() {
        itsQuickFiltersDockablePanel.pinFlyoutPanel(BorderLayout.NORTH, !itsQuickFiltersDockablePanel.isPanelDocked());
        itsQuickFiltersDockablePanel.setFocusable(true);
        if (!itsQuickFiltersDockablePanel.isPanelDocked() && itsSplitPane != null) {
            itsDividerLocation = itsSplitPane.getDividerLocation();
            itsSplitPane.setDividerLocation(0);
            itsSplitPane.setDividerSize(0);
        } else if (itsSplitPane != null && itsSplitPane.getDividerSize() == 0) {
            itsSplitPane.setDividerSize(6);
            if (itsDividerLocation != 0) {
                itsSplitPane.setDividerLocation(itsDividerLocation);
            } else {
                itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getPreferredSize().height);
            }
        }
    }

    // Collapse if we want to and quickfilters positons are docked
    // OR we expand if we don't want to collapse and it's not docked
    // Otherwise leave it as is
    public void collapseQuickFilter(boolean collapseQuickFilter) {
        // && binds tighter than ||, so the call returns when the quick filters already have the
        // requested state or the user may not view them; otherwise it toggles them.
        if (collapseQuickFilter && !itsQuickFiltersDockablePanel.isPanelDocked() || !collapseQuickFilter
                && itsQuickFiltersDockablePanel.isPanelDocked()
                || !PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters")) {
            return;
        }
        reloadQuickFilterPinStatus();
    }

    /**
     * Reloads the worklists present
     */
    public void reloadWorklist() {
        // While a study caching request is running, the cached image count of each block of the
        // displayed worklist is captured for that study before all worklists reload.
        WorklistLauncher aWorklistLauncher = itsWorklistLauncher;
        CachedImageCount aCacheStudyCachingOnNetworkDisconnectCache = CachedImageCount.getInstance();
        if (aCacheStudyCachingOnNetworkDisconnectCache != null) {
            if (aWorklistLauncher.getStudyCachingManager() != null
                    && aWorklistLauncher.getStudyCachingManager().getCurrentCachingRequest() != null) {
                StudyCachingRequest aCurrentlyStudyCahcingReq = aWorklistLauncher.getStudyCachingManager()
                        .getCurrentCachingRequest();
                WorklistBlockLink[] aWorklistBlockLinks = aWorklistLauncher.getWorklistDisplay().getDisplayInfo()
                        .getWorklistDefinition().getBlocks();
                if (aWorklistBlockLinks != null) {
                    for (WorklistBlockLink aWorklistBlockLink : aWorklistBlockLinks) {
                        aCacheStudyCachingOnNetworkDisconnectCache.captureCachedImageCount(
                                aWorklistBlockLink.getBlockID(), aWorklistLauncher,
                                aCurrentlyStudyCahcingReq.getStudyInstanceUID());
                    }
                }
            }
        }
        aWorklistLauncher.reLoadWorklists();
    }

    /**
     * Get tree path to the root node by input worklist node id
     * 
     * @param theWorklistId
     *            the input worklist id
     * @return <code>TreeNode[]</code> the tree path to tree root node of the input worklist
     */
    private TreeNode[] getPathToRootByWorklistNodeId(int theWorklistId) {
        // Null when the id has no node in the tree.
        TreeNode[] aNodes = null;
        WorklistTreeModel aModel = itsWorkListJtree.getModel();
        WorklistNode aDefaultWorklistNode = aModel.searchWorklistNodeById(theWorklistId);
        if (aDefaultWorklistNode != null) {
            aNodes = aModel.getPathToRoot(aDefaultWorklistNode);
        }
        return aNodes;
    }

    /**
     * Forwards to the worklist display; nothing happens once the launcher is gone.
     */
    public void showWarningMessage(String string) {
        if (itsWorklistLauncher != null && (itsWorklistLauncher.getWorklistDisplay() != null)) {
            itsWorklistLauncher.getWorklistDisplay().showWarningMessage(string);
        }
    }

    /**
     * Clears the display's warning by showing an empty message.
     */
    public void clearWarningMessage() {
        if (itsWorklistLauncher != null && (itsWorklistLauncher.getWorklistDisplay() != null)) {
            itsWorklistLauncher.getWorklistDisplay().showWarningMessage("");
        }
    }

    /**
     * Ortho mode is the light UI; every ortho layout choice in this class depends on this.
     */
    private boolean isOrthoMode() {
        return LookAndFeelManager.useLightUI();
    }

    /**
     * A docked saved worklist panel is shown 250 pixels wide behind a 6-pixel divider; undocked,
     * both are zero.
     */
    public void setWorklistTreeDividerLocation() {
        FlyoutDockablePanel aFlyoutDockablePanel = getSavedWorklistDockablePanel();
        itsTreeViewWorklistSplitPane.setTopComponent(aFlyoutDockablePanel);
        // Docked, the saved worklist panel is shown 250 pixels wide with a 6-pixel divider.
        // Undocked, both are zero so the panel takes no space.
        if (aFlyoutDockablePanel.isPanelDocked()) {
            itsTreeViewWorklistSplitPane.setDividerSize(6);
            itsTreeViewWorklistSplitPane.setDividerLocation(WORKLIST_TREE_DEFAULT_WIDTH);
        } else {
            itsTreeViewWorklistSplitPane.setDividerSize(0);
            itsTreeViewWorklistSplitPane.setDividerLocation(0);
        }
    }

    /**
     * Adds a free text search criteria for each custom tag, of the types CUSTOMTAG1, CUSTOMTAG2, ... in order
     * 
     * @param customTagList
     *            customTagList
     * */
    private void initializeCustomTagSearchCriterias(Vector<String> customTagList) {
        // The first tag becomes CUSTOMTAG1, the second CUSTOMTAG2 and so on, each as a free-text
        // criterion whose values are not persisted.
        if (customTagList != null) {
            for (int index = 0; index < customTagList.size(); index++) {
                OSCQueryPageSearchPanel.SearchCriteriaType customTagSearchCriteriaType = OSCQueryPageSearchPanel.SearchCriteriaType
                        .valueOf("CUSTOMTAG" + (index + 1));
                if (customTagSearchCriteriaType instanceof OSCQueryPageSearchPanel.SearchCriteriaType) {
                    addSearchCriteria(customTagSearchCriteriaType, customTagList.get(index), "", false, true);

                }
            }
        }
    }

    /**
     * Initializes all the workflow statuses UI search criterias
     */
    public void initializeWorkflowStatusSearchCriteriaUI() {

        // Dimensions 0, 5, 9 and 3 become the fixed study status, locked-by, assignment and
        // reservation criteria without the availability check; every other dimension becomes a
        // dynamic workflow status criterion.
        WorkflowStatusServiceClient workflowStatusServiceClient = WebServiceClientCache.getInstance()
                .getWorkflowStatusServiceClient(itsServerURL);
        List<WorkflowStatusDimension> workflowStatusDimensions = workflowStatusServiceClient
                .getDimensionsForUserSearchUI();
        PreferenceManager.getInstance().getServerConfiguration()
                .getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
        for (WorkflowStatusDimension dimension : workflowStatusDimensions) {
            if (dimension.getDimId().intValue() == 0) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.STUDYSTATUS, "Study Status", "", true,
                        false, false);
            } else if (dimension.getDimId().intValue() == 5) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.LOCKEDBY, "Locked By", "", true, false,
                        false);
            } else if (dimension.getDimId().intValue() == 9) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.ASSIGNMENT, "Assigned to", "", true,
                        false, false);
            } else if (dimension.getDimId().intValue() == 3) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.RESERVATION, "Reserved by", "", true,
                        false, false);
            } else {
                addWorkflowStatusSearchCriteria(dimension);
            }
        }
    }

    /**
     * Shows a message in the message label
     * 
     * @param theMessage
     *            the message to show
     */
    public void showMessage(String theMessage) {
        // Replaces the message label text; an empty string clears it.
        itsMessageLabel.setText(theMessage);
    }

    /**
     * Get the message label to show messages on the panel
     * 
     * @return the message label
     */
    private JLabel getMessageLabel() {
        // Created on first use with yellow text and reused afterwards.
        if (itsMessageLabel == null) {
            itsMessageLabel = WidgetFactory.getInstance().getJLabel();
            itsMessageLabel.setForeground(Color.YELLOW);
        }
        return itsMessageLabel;
    }

    /**
     * Enable or disable the search button and save button Show an appropriate message
     * 
     * @param enable
     *            enable true then enable search button, save button and show the specified message else disable search
     *            button, save button and show the specified message
     * @param message
     *            the message to show when enabled or disabled
     */
    private void notifyPerformSearchPanel(boolean enable, String message) {
        // Search and Save are enabled or disabled together, with the message shown alongside.
        itsSearchButton.setEnabled(enable);
        itsSaveButton.setEnabled(enable);
        showMessage(message);
    }

    /**
     * This method facilitates the task of updating filter list with new status for superset of selected dimensions.
     * Update status value " Status Name (subset of status with same Name) " with status Name
     * 
     * @param statusType
     *            The Name of filter selected from UI / displayed on UI Flyout
     * @param allFiltersList
     *            The filter list editable context/data to be updated
     */
    private void updateSearhCriteriaStatusesForUI(String statusType, Vector<String> allFiltersList) {

        // If the list holds every named status belonging to the label, they are replaced by the
        // label: with statuses [A, B] for "Include Orders", [A, B, C] becomes [C, Include Orders].
        // When none of the label's statuses has a name, the label is still added.
        Vector<String> statusFilterList = new Vector<String>();
        List<StatusFilterItem> filterItems = new ArrayList<StatusFilterItem>();
        filterItems.addAll(WorklistUtils.getIncludeStatus(statusType));

        for (StatusFilterItem singleFilterItem : filterItems) {
            String aStudyStatus = getStudyStatusName(singleFilterItem.getId());
            if (aStudyStatus != null) {
                statusFilterList.add(aStudyStatus);
            }
        }
        if (allFiltersList.containsAll(statusFilterList)) {
            allFiltersList.removeAll(statusFilterList);
            allFiltersList.add(statusType);
        }
    }

    // Comma separated list of the special search items
    private String getSpecialSearchItems() {
        // Returns "None,Unknown", the special items of specialty, order status and patient class.
        StringBuilder specialSearchItem = new StringBuilder();
        specialSearchItem.append("None");
        specialSearchItem.append(",");
        specialSearchItem.append("Unknown");
        return specialSearchItem.toString();
    }
}
