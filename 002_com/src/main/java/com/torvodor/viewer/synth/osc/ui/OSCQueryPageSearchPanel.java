package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.query.QueryResultsMessageHandler;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * This class creates a panel with search criteria text fields, results
 * table and buttons.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener,
		OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener,
		TorvodorBrowser.TorvodorBrowserFocusListener {

	public enum DateRangeType {
		LASTXHOURS, LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY, THISMONTH, LASTMONTH, THISYEAR, LASTYEAR, CUSTOM, NORESTRICTION, TODAY
	};

	/**
	 * This adds an integer criteria type and keeps its own value, separate from the one stored by
	 * SearchCriteria.
	 */
	public static class ExtendedBasicSearchCriteria extends SearchCriteria {
		private int itsSearchCriteriaType;
		private String itsValue;

		public ExtendedBasicSearchCriteria(String theCriteriaName,
				int theType, String theDefaultValue,
				boolean theAllowPersistValues) {
			super(theCriteriaName, theDefaultValue, theAllowPersistValues);
			itsSearchCriteriaType = theType;
		}

		/**
		 * @return the searchCriteriaType
		 */
		public int getSearchCriteriaType() {
			return itsSearchCriteriaType;
		}

		/**
		 * @return the value
		 */
		@Override
		public String getValue() {
			// This returns only the value given to setValue. It is null until then, and the
			// default passed to the super constructor is not returned here.
			return itsValue;
		}

		/**
		 * @param theValue
		 *            the value to set
		 */
		@Override
		public void setValue(String theValue) {
			itsValue = theValue;
		}
	}

	private static final int MAXIMUM_CRITERIA_LIST = 10;

	private static final String COLUMNWIDTH = "COLUMNWIDTH";

	private static final String COLUMNORDERANDVISIBILITY = "COLUMNORDERANDVISIBILITY";

	/**
	 * The Java literal "\\" is one backslash character. If it is passed to String.split it is read
	 * as a regex, and a lone backslash is an invalid pattern that throws PatternSyntaxException.
	 */
	public static final String BACKSLASH_SEPERATOR = "\\";

	public static final String COMMA_SEPERATOR = ",";

	private static final long serialVersionUID = 1L;

	/**
	 * This is static, so the flag is shared by every instance of this panel, not just this one.
	 */
	private static boolean itsButtonActionEnabled = true;
	private static final Logger itsLogger = Logger
			.getLogger(OSCQueryPageSearchPanel.class);
	// All the buttons in this panel:
	private JButton itsImportButton;

	private JButton itsResetButton;

	private JButton itsSearchButton;

	private JButton itsStudySearchCriteriaButton;

	private JButton itsModalitySearchCriteriaButton;

	private JButton itsTeachingTagSearchCriteriaButton;

	/**
	 * This is read once when the class initializes the icon below; reassigning it later does not
	 * change itsDefault_edit_button_icon.
	 */
	private static String DEFAULT_EDIT_BUTTON_ICON = "editbutton.png";

	public static Icon itsDefault_edit_button_icon = ImageLoader
			.getImageIcon(DEFAULT_EDIT_BUTTON_ICON);

	private JButton itsCloseButton;
	private JLabel itsMessageLabel;
	
	private JButton itsQueryRetrieveButton;

	// The scroll pane to display the search results:
	private JScrollPane itsResultScrollPane;

	// The group of radio buttons that control the search type:
	private ButtonGroup itsSearchTypeButtonGroup;

	private JRadioButton itsNumRecentPatientsSearchRB;

	private AutoCompleteTextField itsNumRecentPatientsInputField;

	private JRadioButton itsStudyCriteriaSearchRB;

	private CheckBoxList itsModality;

	private CheckBoxList itsPtIDIssuer;

	private JCheckBoxMenuItem[] itsTeachingTagSearchCheckBoxItems;

	// Models for MVC design
	private StudyQueryResultTableModel itsQueryResultDataModel;

	private StudyQueryResultTable itsQueryResultTable;

	private Vector<BasicSearchCriteria> itsOtherSearchCriteria;

	private Vector<BasicSearchCriteria> itsStudySearchCriteria;

	private Vector<DateRange> itsDateRange;

	private Vector<String> itsPtIDIssuerList;

	private Vector<String> itsModalityList;

	private Vector<BasicSearchCriteria> itsListSearchCriteria;

	private Vector<ExtendedBasicSearchCriteria> itsExtendedListSearchCriteria;

	private ImageViewerContainer itsImageViewerContainer;

	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

	private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;

	private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;

	private HashMap<String, List<String>> itsTeachingTagHistory;
	private	boolean	isActionsEnable =	true;

	/**
	 * This is captured once per instance and does not follow later display changes.
	 * Toolkit.getScreenSize() throws HeadlessException in a headless environment.
	 */
	private final Dimension itsScreenSize = Toolkit.getDefaultToolkit()
			.getScreenSize();

	/**
	 * Table Model for Visibility and ordering of Action Commands
	 */

	private static final String commandList[] = {
			"OSCOpenShowComments",
			"OSCOpenPrimaryViewerCommand",
			"OSCOpenSecondaryViewerCommand",
			"OSCOpenReportCommand",
			"OSCTeachingTagsCommand",
			"OSCGrantAccessCommand",
			"OSCAssociateWorklist",
			"OSCChangeWorkflowCommand",
			"OSCVoiceClipCommand",
			"OSCBurnStudyCommand",
			"OSCRouteStudyCommand",
			"OSCLaunchTechPanelCommand",
			"OSCRetrieveFromArchiveCommand",
			"OSCRetrieveComparisonStudiesCommand",
			"OSCOpenQCViewerCommand"};
	/**
	 * This is a parallel array with exactly one entry per commandList element (15). Adding a
	 * command means extending this array, enableList, aMasterQueryPageActionVisibilityList and the
	 * index constants together.
	 */
	private static final boolean visibilityList[] = { true, true, true, true,
			true, true, true, true, true, true, true, true,true, true, true };

	private static final boolean enableList[] = { true, true, true, true,
			true, true, true, true, true, true, true, true,true, true, true };

	private final int MINUM_NUMBER_OF_ROWS_TO_DISPLAY = 3;

	private String itsServerURL;

	private OpenStudyRequest itsOpenStudyRequestListener;

	private SearchThread itsVisionServerSearchThread;

	private Thread itsThread;

	private boolean itsUserHasAccessToDICOMQR;

	/**
	 * These indexes must match positions in commandList, visibilityList and enableList, e.g. index
	 * 12 is "OSCRetrieveFromArchiveCommand" and index 14 is "OSCOpenQCViewerCommand".
	 */
	private int OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX = 0;

	private int OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX = 1;

	private int OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX = 2;

	private int OSC_OPENREPORTCOMMAND_INDEX = 3;

	private int OSC_TEACHING_TAGS_COMMAND_INDEX = 4;

	private int OSC_GRANTACCESSCOMMAND_INDEX = 5;

	private int OSC_ASSOCIATEWORKLIST_INDEX = 6;

	private int OSC_CHANGEWORKFLOWCOMMAND_INDEX = 7;

	private int OSC_VOICECLIPS_COMMAND_INDEX = 8;

	private int OSC_BURNSTUDYCOMMAND_INDEX = 9;

	private int OSC_ROUTE_STUDY_COMMAND_INDEX = 10;

	private int OSC_TECH_PANEL_COMMAND_INDEX = 11;

	private int OSC_RETRIEVE_COMMAND_INDEX = 12;

	private int OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX = 13;

	private int OSC_OPEN_QC_VIEWER_COMMAND_INDEX = 14;

	/**
	 * This is a mutable, package-visible array that must keep the same length and order as
	 * commandList.
	 */
	boolean aMasterQueryPageActionVisibilityList[] = { true, true, true, true,
			true, true, true, true, true, true, true, true, true, true, true };

	private SpinningProgressIndicator itsSpinningProgressIndicator;

	/**
	 * The list mixes literal tokens with DateRangeType names from toString(). LASTXHOURS,
	 * LASTXDAYS and YESTERDAY are not among the defaults.
	 */
	private static final List<String> itsDefaultDateRanges = Arrays
			.asList(new String[] { "3h", "12", "24", "3d", "7", "15", "30",
					"60", DateRangeType.TODAY.toString(),
					DateRangeType.LAST6MONTHS.toString(),
					DateRangeType.LAST12MONTHS.toString(),
					DateRangeType.THISMONTH.toString(),
					DateRangeType.LASTMONTH.toString(),
					DateRangeType.THISYEAR.toString(),
					DateRangeType.LASTYEAR.toString(),
					DateRangeType.CUSTOM.toString(),
					DateRangeType.NORESTRICTION.toString() });

	/**
	 * Entries are enum names taken from toString(), so renaming a SearchCriteriaType constant
	 * changes these strings. As with every Arrays.asList list here, the size is fixed, and add or
	 * remove throws UnsupportedOperationException.
	 */
	private static final List<String> itsDefaultAvailableStudySearchCriteria = Arrays
			.asList(new String[] { SearchCriteriaType.MRN.toString(),
					SearchCriteriaType.PATIENTNAME.toString(),
					SearchCriteriaType.PATIENTCODE.toString(),
					SearchCriteriaType.PATIENTAGE.toString(),
					SearchCriteriaType.ACCESSIONNUMBER.toString(),
					SearchCriteriaType.STUDYDESCRIPTION.toString(),
					SearchCriteriaType.PHYSICIAN.toString(),
					SearchCriteriaType.STATIONNAME.toString(),
					SearchCriteriaType.MODALITY.toString(),
					SearchCriteriaType.IPID.toString(),
					SearchCriteriaType.CUSTOMTAG1.toString(),
					SearchCriteriaType.CUSTOMTAG2.toString(),
					SearchCriteriaType.CUSTOMTAG3.toString(),
					SearchCriteriaType.CUSTOMTAG4.toString(),
					SearchCriteriaType.CUSTOMTAG5.toString(),
					SearchCriteriaType.CUSTOMTAG6.toString(),
					SearchCriteriaType.CUSTOMTAG7.toString(),
					SearchCriteriaType.CUSTOMTAG8.toString(),
					SearchCriteriaType.CUSTOMTAG9.toString(),
					SearchCriteriaType.CUSTOMTAG10.toString(),
					SearchCriteriaType.STUDYSTATUS.toString() });

	private static final List<String> itsDefaultModalities = Arrays
			.asList(new String[] { "AU", "BI", "CD", "CR", "CT", "DD", "DG",
					"DX", "ECG", "ES", "GM", "HC", "IO", "LS", "MG", "MR",
					"NM", "OT", "PR", "PT", "PX", "RF", "RG", "RTDOSE",
					"RTIMAGE", "RTPLAN", "RTRECORD", "RTSTRUCT", "SM", "ST",
					"TG", "US", "XA", "XC" });

	/**
	 * This has the same contents as itsDefaultAvailableStudySearchCriteria, so by default every
	 * available criterion is also visible.
	 */
	private static final List<String> itsDefaultVisibleStudySearchCriteria = Arrays
			.asList(new String[] { SearchCriteriaType.MRN.toString(),
					SearchCriteriaType.PATIENTNAME.toString(),
					SearchCriteriaType.PATIENTCODE.toString(),
					SearchCriteriaType.PATIENTAGE.toString(),
					SearchCriteriaType.ACCESSIONNUMBER.toString(),
					SearchCriteriaType.STUDYDESCRIPTION.toString(),
					SearchCriteriaType.PHYSICIAN.toString(),
					SearchCriteriaType.STATIONNAME.toString(),
					SearchCriteriaType.MODALITY.toString(),
					SearchCriteriaType.IPID.toString(),
					SearchCriteriaType.CUSTOMTAG1.toString(),
					SearchCriteriaType.CUSTOMTAG2.toString(),
					SearchCriteriaType.CUSTOMTAG3.toString(),
					SearchCriteriaType.CUSTOMTAG4.toString(),
					SearchCriteriaType.CUSTOMTAG5.toString(),
					SearchCriteriaType.CUSTOMTAG6.toString(),
					SearchCriteriaType.CUSTOMTAG7.toString(),
					SearchCriteriaType.CUSTOMTAG8.toString(),
					SearchCriteriaType.CUSTOMTAG9.toString(),
					SearchCriteriaType.CUSTOMTAG10.toString(),
					SearchCriteriaType.STUDYSTATUS.toString() });

	/**
	 * This list holds a single element, one comma-separated string, not one entry per status.
	 */
	private static final List<String> itsDefaultStudyStatus = Arrays
			.asList(new String[] { "Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final" });

	private Vector<String> itsDateRangeListProperty;

	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

	private Vector<String> itsModalityListProperty;

	private Vector<String> itsPtIDIssuerListProperty;

	private Vector<String> itsStudyStatusList;

	private Vector<String> itsStudyStatusProperty;

	/**
	 * Cached copy of the currently configured workflow statuses per
	 * dimension after mapping.
	 */
	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;

	private CheckBoxList itsStudyStatus;

	private Vector<String> itsStudySearchCriteriaVisibilityPreference;

	private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

	private List<TeachingTag> itsAvailableTeachingTags = null;

	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	private String itsColumnOrderAndVisibilityPreference;

	private String itsColumnWidthPreference;

	private JPanel itsStudyCriteriaSearchPanel;

	private int itsParentWidth = 0;

	private DateRangeQueryPanel itsPatientStudyDatePanel;

	private TagsQueryPanel itsTeachingTagsPanel = null;

	private static final String SEARCH_CRITERIA = "SearchCriteria";
	private static final String TT_USE_DATE = "USEDATE";
	private static final String TT_USE_DATE_START_DATE = "USEDATESTARTDATE";
	private static final String TT_USE_DATE_END_DATE = "USEDATEENDDATE";
	private static final String TT_VALUE = "VALUE";
	private static final String TT_VALUE_UNITS = "VALUEUNITS";
	private static final int CHARACTER_WIDTH = 5;
	private static final int COMPONENT_SPACE = 115;

	private JPanel itsListBoxPanel;
	private JPanel itsListBoxAddedPanel;

	private Vector<DateRange> itsTeachingTagDateRange;

	private ShowStudyCriteriaPopUpMenu itsPopupMenu;

	private ShowTeachingCriteriaPopUpMenu itsTeachingTagPopUpMenu;

	/**
	 * This is final, so it is assigned exactly once, in the common constructor after the server
	 * name check.
	 */
	private final QueryResultsMessageHandler itsResultHandler;

	private ResultReceiverTimeout itsTimeout;

	/**
	 * This has a fixed size and lists the three criteria types that have CheckBoxList fields in
	 * this panel.
	 */
	private static final List<SearchCriteriaType> itsCheckBoxSearchCriteriaList = Arrays
			.asList(new SearchCriteriaType[] {
					SearchCriteriaType.MODALITY,
					SearchCriteriaType.IPID,
					SearchCriteriaType.STUDYSTATUS });

	private final OSCQueryPageAvailabilityListener availabilityListener = new OSCQueryPageAvailabilityListener();

	/*
	 * This maps Search Criteria Type and respectives Components (i.e Text
	 * Fields, Combo Boxes etc)
	 */
	private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
	
	/*
	 * This maps Search Criteria Type and respectives Labels
	 */

	private HashMap<SearchCriteriaType, JLabel> itsTypeAndLabelMap;

	/*
	 * This is a mapping between Workflow Statuses per Dimension and their
	 * respective Components (ie Combo Boxes)
	 */
	private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;

	/*
	 * This is a mapping between Workflow Statuses per Dimension and their
	 * respective Labels
	 */
	private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;

	private DynamicSplitPane itsSplitPane;

	public boolean itsTeachingDockFlag = true;

	private JPanel itsTeachingTagsParentPanel;

	private JPanel itsSearchAndMessagePanel;

	/**
	 * Field initializers run before the constructor body, so this map is non-null during the whole
	 * common constructor.
	 */
	private Map<String, OSCStudySummary> itsSearchResults = new HashMap<String, OSCStudySummary>();

	private static final String WARNING_MESSAGE = "Please enter dates in the format ";

	private JLabel addSearchCriteriaMsgLabel;

	/**
	 * Common construction: loads configuration, model and preferences and
	 * builds the GUI.
	 * 
	 * @param theParentWidth
	 *            the width of the parent
	 * @param theServerName
	 *            the server name, must not be null or empty
	 */
	private OSCQueryPageSearchPanel(int theParentWidth, String theServerName) {
		// The privilege is read before any configuration or GUI step, so the flag is already set
		// when those steps run.
		itsUserHasAccessToDICOMQR = PreferenceManager.getInstance()
				.hasPrivilege("dashboard.dicomqrtab");
		// The width is stored before validation; if validation throws, the instance is discarded
		// anyway.
		itsParentWidth = theParentWidth;
		// The server name is checked before the result handler is created, so the final handler is
		// never built with a null or empty server URL.
		if (StringUtils.isNullOrEmpty(theServerName)) {
			throw new IllegalArgumentException(
					"OSCQueryPageSearchPanel constructor: server name should not be null or empty.");
		}
		itsServerURL = theServerName;
		itsResultHandler = new QueryResultsMessageHandler(this, itsServerURL);
		// The order matters: server configuration, criteria settings, model, preferences, GUI,
		// then listeners, so the GUI is built from loaded preferences and listeners attach only to
		// widgets that already exist.
		loadServerConfigFile();
		loadSearchCriteriaConfigSettings();
		initModel();
		loadPreferences();
		initGUI2();
		initListeners();
		// Toggled twice so column 9 ends up in the second sort order
		itsQueryResultTable.getRowSorter().toggleSortOrder(9);
		itsQueryResultTable.getRowSorter().toggleSortOrder(9);
		preloadActionIcons();
	}
	
	/**
	 * Constructs a search panel with holders for modality, date, results and
	 * buttons, using the frame's base browser URL as server.
	 * 
	 * @param theFrame
	 *            the image viewer app frame
	 * @param theCloseButtonHandler
	 *            previous page close button handler
	 * @param theParentWidth
	 *            the width of the parent
	 */

	public OSCQueryPageSearchPanel(ImageViewerContainer theFrame,
			ActionListener theCloseButtonHandler, int theParentWidth) {
		// getBaseBrowserURL() is evaluated before the common constructor runs, so a null frame
		// fails with NullPointerException before any setup, and a null or empty URL fails with
		// IllegalArgumentException.
		this(theParentWidth, theFrame.getBaseBrowserURL());
		// The frame is stored only after the common constructor returns, so
		// itsImageViewerContainer is still null throughout configuration loading, initGUI2 and
		// initListeners; nothing reached from those steps may rely on it.
		itsImageViewerContainer = theFrame;
		addCloseButtonHandler(theCloseButtonHandler);
		requestFocusInInputField();
	}

	/**
	 * 
	 * Constructs a search panel with holders for modality, date, results and
	 * buttons.
	 * 
	 * @param theFrame
	 *            the image viewer app frame
	 * @param theCloseButtonHandler
	 *            previous page close button handler
	 * @param theParentWidth
	 *            the width of the parent
	 * @param theServerURL
	 *            the server url
	 */

	public OSCQueryPageSearchPanel(ImageViewerContainer theFrame,
			ActionListener theCloseButtonHandler, int theParentWidth,
			String theServerURL) {
		this(theParentWidth, theServerURL);
		// As in the other constructors, the frame is set only after all setup in the common
		// constructor has finished.
		itsImageViewerContainer = theFrame;
		addCloseButtonHandler(theCloseButtonHandler);
		requestFocusInInputField();
	}

	/**
	 * Constructs a search panel with holders for modality, date, results and
	 * buttons, without requesting focus in the input field.
	 * 
	 * @param theFrame
	 *            The ImageViewerContainer instance
	 * @param theCloseButtonHandler
	 *            previous page close button handler
	 * @param theServerName
	 *            - Server name
	 * @param theParentWidth
	 *            the width of the parent
	 */

	public OSCQueryPageSearchPanel(ImageViewerContainer theFrame,
			ActionListener theCloseButtonHandler, String theServerName,
			int theParentWidth) {
		// This constructor leaves focus where it is; the other two request focus in the input
		// field last.
		this(theParentWidth, theServerName);
		itsImageViewerContainer = theFrame;
		addCloseButtonHandler(theCloseButtonHandler);
	}

}
