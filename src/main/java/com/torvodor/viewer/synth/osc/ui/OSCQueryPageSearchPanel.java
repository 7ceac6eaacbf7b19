/*
 * A Swing page for querying studies on one server. It offers a date range, configurable text
 * criteria, check-box lists for modality, issuer, study status and workflow-status dimensions,
 * optional teaching-tag criteria, a sortable results table and action buttons. Construction reads
 * server settings, builds criterion objects into itsTypeAndSearchCriteriaMap and related vectors,
 * restores saved values, then builds widgets keyed by the same types. Search validates the input
 * and fills a MultivariantSearchCriteria, which SearchThread hands to QueryResultsMessageHandler.
 * Results come back through updateTableDataInEDT and are staged in itsSearchResults until
 * setSearchComplete moves them into the table model. Visibility choices and inputs persist through
 * savePreferences.
 */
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
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.synth.osc.model.ServerStudySummary;
import com.torvodor.viewer.ui.UIUtilities;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;
import javax.swing.JOptionPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import com.torvodor.lang.MutableInteger;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import com.torvodor.client.worklist.display.ModalityCheckBoxList;
import com.torvodor.viewer.command.CommandMenu;
import java.awt.AWTEvent;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.border.Border;
import com.torvodor.client.worklist.display.WorkflowStatusCheckBoxList;
import java.util.Collections;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.ui.TagsPanel;
import java.util.StringTokenizer;
import javax.swing.SwingUtilities;
import java.util.Iterator;
import java.util.regex.Pattern;
import javax.swing.JPopupMenu;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractAction;
import com.torvodor.viewer.remote.client.TeachingTaggingServiceClient;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.util.regex.PatternSyntaxException;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.Observation;
import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.util.prefs.PreferenceChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * This class creates a panel with search criteria text fields, results
 * table and buttons.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener,
		OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener,
		TorvodorBrowser.TorvodorBrowserFocusListener {

	/**
	 * Kinds of range a DateRange can carry. DateRange.fromString matches the word forms against
	 * these names ignoring case, while LASTXHOURS and LASTXDAYS come only from numeric tokens such
	 * as "12H" or "7". toHours chooses its conversion from the type, and teaching-tag ranges drop
	 * every LASTXHOURS entry.
	 */
	public enum DateRangeType {
		LASTXHOURS, LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY, THISMONTH, LASTMONTH, THISYEAR, LASTYEAR, CUSTOM, NORESTRICTION, TODAY
	};

	/**
	 * A criterion keyed by an int rather than a SearchCriteriaType. In this panel each instance
	 * stands for one workflow-status dimension, and the int is the dimension id given to it by
	 * initWorkflowStatusSearchCriteriaUI. Unlike BasicSearchCriteria, getValue returns the stored
	 * text unchanged, without upper-casing.
	 */
	public static class ExtendedBasicSearchCriteria extends SearchCriteria {
		/**
		 * The dimension id. It is also the key into itsExtendedSearchCriteriaMap and the widget,
		 * label and status maps. savePreferences writes it as a token of the visibility list and
		 * into the persisted value key.
		 */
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

	/**
	 * Caps how many history entries getUserInputHistoryAsString serializes. New inputs are
	 * inserted at index 0, so with 15 remembered entries only the 10 newest are written to
	 * preferences and come back on the next start.
	 */
	private static final int MAXIMUM_CRITERIA_LIST = 10;

	private static final String COLUMNWIDTH = "COLUMNWIDTH";

	private static final String COLUMNORDERANDVISIBILITY = "COLUMNORDERANDVISIBILITY";

	public static final String BACKSLASH_SEPERATOR = "\\";

	public static final String COMMA_SEPERATOR = ",";

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is shared by every panel instance in the JVM. It gates the setModel calls in
	 * updateTableDataInEDT.
	 */
	private static boolean itsButtonActionEnabled = true;
	/**
     * The Logger of the class.
     */
	private static final Logger itsLogger = Logger
			.getLogger(OSCQueryPageSearchPanel.class);
	// All the buttons in this panel:
	private JButton itsImportButton;

	private JButton itsResetButton;

	private JButton itsSearchButton;

	private JButton itsStudySearchCriteriaButton;

	private JButton itsModalitySearchCriteriaButton;

	private JButton itsTeachingTagSearchCriteriaButton;

	private static String DEFAULT_EDIT_BUTTON_ICON = "editbutton.png";

	/**
	 * Loaded once at class initialization and shared by all instances. The three edit buttons take
	 * their preferred size from its icon width and height, so they are exactly as large as the
	 * image.
	 */
	public static Icon itsDefault_edit_button_icon = ImageLoader
			.getImageIcon(DEFAULT_EDIT_BUTTON_ICON);

	/**
	 * Reference to the close button.
	 */
	private JButton itsCloseButton;
	/**
	 * All status text goes through this label, because both showMessage overloads only set its
	 * text. getMessageLabel creates it once. A Swing component has a single parent, so it ends up
	 * inside the container that adds it last, the result panel's top strip.
	 */
	private JLabel itsMessageLabel;
	
	/**
	 * Exists only when itsUserHasAccessToDICOMQR is true, since getDICOMQRButton creates it under
	 * that flag. setDICOMQueryRetrieveEnable and isDICOMQueryRetrieveEnable check the same flag
	 * before touching it, so without the privilege the field stays null and those calls do nothing
	 * or report false.
	 */
	private JButton itsQueryRetrieveButton;

	// The scroll pane to display the search results:
	private JScrollPane itsResultScrollPane;

	// The group of radio buttons that control the search type:
	private ButtonGroup itsSearchTypeButtonGroup;

	/**
	 * Shares itsSearchTypeButtonGroup with itsStudyCriteriaSearchRB, so exactly one of the two is
	 * selected. The selected button decides which branch executeSearchActionCommand and
	 * getUserInputErrorString take. Focus listeners on the inputs select the matching button
	 * automatically.
	 */
	private JRadioButton itsNumRecentPatientsSearchRB;


	/**
	 * Text field widget to get the number of recently modified patient inputs from
	 * the user
	 */
	private AutoCompleteTextField itsNumRecentPatientsInputField;


	private JRadioButton itsStudyCriteriaSearchRB;

	/**
	 * Created in getSearchAndMessagePanel only when the MODALITY criterion is available. Search,
	 * reset and other code paths null-check it for that reason.
	 */
	private CheckBoxList itsModality;

	private CheckBoxList itsPtIDIssuer;

	/**
	 * Reference to the Pop up Menu visibility components.
	 */
	private JCheckBoxMenuItem[] itsTeachingTagSearchCheckBoxItems;

	// Models for MVC design
	private StudyQueryResultTableModel itsQueryResultDataModel;

	/**
	 * Reference to the {@link StudyQueryResultTable}.
	 */
	private StudyQueryResultTable itsQueryResultTable;

	// List of Other Criterias
	private Vector<BasicSearchCriteria> itsOtherSearchCriteria;

	// List of Study criterias
	private Vector<BasicSearchCriteria> itsStudySearchCriteria;

	/* Used to store Date Range values */
	private Vector<DateRange> itsDateRange;

	// List of PatientIdIssuer for this Node
	private Vector<String> itsPtIDIssuerList;

	// List of modalities for this Node
	private Vector<String> itsModalityList;

	/**
	 * Holds the MODALITY, IPID and STUDYSTATUS criteria, the ones shown as check-box lists rather
	 * than text fields. The check-box edit button lists them in its popup. loadPreferences and
	 * savePreferences persist their values under the simple class name.
	 */
	private Vector<BasicSearchCriteria> itsListSearchCriteria;


	/**
	 * One criterion per workflow-status dimension other than 0. The check-box edit popup appends
	 * them after itsListSearchCriteria, and their visibility tokens are the dimension ids.
	 */
	private Vector<ExtendedBasicSearchCriteria> itsExtendedListSearchCriteria;

	/**
	 * Local definition of the image viewer container.
	 */
	private ImageViewerContainer itsImageViewerContainer;

	/**
	 * The central lookup from type to criterion object. A type has an entry only if initModel,
	 * initializeCustomTagSearchCriterias or initWorkflowStatusSearchCriteriaUI created one, so a
	 * missing entry means the server did not make that criterion available. Callers null-check
	 * every lookup.
	 */
	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;

	/**
	 * Keyed by dimension id, the same key used by itsWorkflowStatusDimensionAndStatusesMap and the
	 * dimension widget and label maps. Lookups across those maps pair up only through this shared
	 * key.
	 */
	private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;

	/**
	 * Per-type lists of earlier inputs, newest first. The text fields built in createTextField and
	 * the recent-patients field receive their auto-completion lists from here.
	 * addUserInputToHistory and the loaders add to the same map.
	 */
	private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

	/**
	 * The last known value per teaching-tag name. It also holds the extra USEDATESTARTDATE and
	 * USEDATEENDDATE entries. TagsQueryPanel is built and repopulated from these values,
	 * executeSearchActionCommand and rebuildTeachingTagPanel refresh them from the tag widgets,
	 * and savePreferences writes them out.
	 */
	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;

	/**
	 * History of user inputs keyed by teaching tag name
	 */
	private HashMap<String, List<String>> itsTeachingTagHistory;
	/**
	 * Whether actions on the panel are enabled.
	 */
	private	boolean	isActionsEnable =	true;

	/**
	 * Read once when the panel is constructed. placeSearchCriteriaWidget compares itsParentWidth
	 * against half this width plus fixed offsets to pick field sizes. OSCQComponentListener uses
	 * it to cap the layout width on wide panels.
	 */
	private Dimension itsScreenSize = Toolkit.getDefaultToolkit()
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
	 * Base visibility per command, in commandList order. getOSCActionCommandVisibilityList copies
	 * this array before combining it with privileges and server settings, so the static array
	 * itself stays unchanged.
	 */
	private static final boolean visibilityList[] = { true, true, true, true,
			true, true, true, true, true, true, true, true,true, true, true };

	/**
	 * Returned directly by getOSCActionCommandEnableList, not copied, so every caller sees this
	 * same static array. The availability listener reads it to decide which commands may be
	 * re-enabled.
	 */
	private static final boolean enableList[] = { true, true, true, true,
			true, true, true, true, true, true, true, true,true, true, true };

	private final int MINUM_NUMBER_OF_ROWS_TO_DISPLAY = 3;

	/*
	 * Since behaviors among different OSC action commands are interrelated, it
	 * is important to know the index number of each OSC action command instead
	 * of the relative position of it in the Operation column. In this class,
	 * some commands are enabled/disabled based on the enableList boolean array.
	 */
	private String itsServerURL;

	/**
	 * A single open-study listener. fireOpenStudyRequest does nothing while it is null, and
	 * dispose sets it back to null.
	 */
	private OpenStudyRequest itsOpenStudyRequestListener;

	/**
	 * The runnable of the latest search. updateTableDataInEDT reads its criteria to decide whether
	 * to fall back to a report lookup, so it is replaced before each new search thread starts.
	 */
	private SearchThread itsVisionServerSearchThread;

	private Thread itsThread;

	/**
	 * Read first in the constructor because getSearchAndMessagePanel consults it while building
	 * the top bar. It decides whether the DICOM query/retrieve button exists at all.
	 */
	private boolean itsUserHasAccessToDICOMQR;

	private int OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX = 0;

	private int OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX = 1;

    // Positions of the action commands in the command lists.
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
	 * Every action starts visible. loadServerConfigFile only ever turns an entry to false and
	 * never back to true, so calling it again cannot re-enable an action.
	 */
	boolean aMasterQueryPageActionVisibilityList[] = {
			true, //OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX
			true, //OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX
			true, //OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX
			true, //OSC_OPENREPORTCOMMAND_INDEX
			true, //OSC_TEACHING_TAGS_COMMAND_INDEX
			true, //OSC_GRANTACCESSCOMMAND_INDEX
			true, //OSC_ASSOCIATEWORKLIST_INDEX
			true, //OSC_CHANGEWORKFLOWCOMMAND_INDEX
			true, //OSC_VOICECLIPS_COMMAND_INDEX
			true, //OSC_BURNSTUDYCOMMAND_INDEX
			true, //OSC_ROUTE_STUDY_COMMAND_INDEX
			true, //OSC_TECH_PANEL_COMMAND_INDEX
			true, //OSC_RETRIEVE_COMMAND_INDEX
			true, //OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX
			true, //OSC_OPEN_QC_VIEWER_COMMAND_INDEX
	};

	/**
	 * Created when a search starts. Each completion path—updateTableDataInEDT,
	 * disableSearchSpinner and the search-start exception handler—disposes it on the event thread
	 * and sets it to null. ResultReceiverTimeoutTask checks whether it is still visible to tell if
	 * a search is still running.
	 */
	private SpinningProgressIndicator itsSpinningProgressIndicator;

	/**
	 * Default for the server property Torvodor.Query.DateRanges. It is joined into one string and
	 * later re-split and upper-cased. For example, "3h" becomes "3H", which fromString turns into
	 * "Last 3 Hours" of type LASTXHOURS with query value "3", while "12" becomes "Last 12 Days".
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
	 * Default for the server property Torvodor.Query.AvailableStudySearchCriteria. It is also the
	 * fallback text for the user preference queryPageStudyCriteriaVisibilityList, so with no saved
	 * preference every available criterion starts visible.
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

	/**
	 * Default for Torvodor.Query.Modalities. Unlike date ranges and criteria names, the modality
	 * tokens are trimmed but not upper-cased when loaded.
	 */
	private static final List<String> itsDefaultModalities = Arrays
			.asList(new String[] { "AU", "BI", "CD", "CR", "CT", "DD", "DG",
					"DX", "ECG", "ES", "GM", "HC", "IO", "LS", "MG", "MR",
					"NM", "OT", "PR", "PT", "PX", "RF", "RG", "RTDOSE",
					"RTIMAGE", "RTPLAN", "RTRECORD", "RTSTRUCT", "SM", "ST",
					"TG", "US", "XA", "XC" });

	/**
	 * Used only if splitting the visibility preference string throws, in which case this list
	 * replaces the parsed tokens.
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
	 * A one-element list holding a comma-and-space separated string. After toString and the split
	 * on runs of spaces and commas it becomes separate status tokens. initModel falls back to
	 * these tokens only when getStudyStatus yields no names.
	 */
	private static final List<String> itsDefaultStudyStatus = Arrays
			.asList(new String[] { "Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final" });

	// Vector members to store most basic preferences
	private Vector<String> itsDateRangeListProperty;

	// Configurable search criteria
	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

	private Vector<String> itsModalityListProperty;

	private Vector<String> itsPtIDIssuerListProperty;

	/**
	 * Display names for the study-status check-box list. getStudyStatus assigns this field itself
	 * and also returns it.
	 */
	private Vector<String> itsStudyStatusList;

	private Vector<String> itsStudyStatusProperty;

	/**
	 * Cached copy of the currently configured workflow statuses per
	 * dimension after mapping.
	 */
	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;

	private CheckBoxList itsStudyStatus;

	/**
	 * Tokens the user last chose to show. They can be criterion type names, workflow dimension ids
	 * or teaching-tag names, parsed from the queryPageStudyCriteriaVisibilityList preference.
	 */
	private Vector<String> itsStudySearchCriteriaVisibilityPreference;

	/**
	 * Starts as a copy of the visibility preference. initModel removes every token that became a
	 * real criterion or teaching tag. The remaining tokens are appended by savePreferences, so a
	 * choice made for a criterion this server does not offer survives a save. With preference
	 * "MRN,PHYSICIAN" and only MRN available, PHYSICIAN stays here.
	 */
	private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

	/**
	 * Filled from the tagging service only when the user has the teaching.global privilege. It is
	 * replaced with an empty vector on failure or when absent, so later loops over it need no null
	 * check.
	 */
	private List<TeachingTag> itsAvailableTeachingTags = null;

	/**
	 * Set if the teaching tag panel has visible tags (ones to show on the query panel.)
	 */
	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	/**
	 * Raw column order string from the queryPageColumnOrderAndVisibilityList preference. It is
	 * applied at the end of getSearchAndMessagePanel once the table exists.
	 */
	private String itsColumnOrderAndVisibilityPreference;

	private String itsColumnWidthPreference;

	/**
	 * The Panel which hosts the search criteria widgets of the page
	 */
	private JPanel itsStudyCriteriaSearchPanel;

	/**
	 * The width used for layout decisions. notifyResizableListener updates it only with positive
	 * values, and OSCQComponentListener updates it on resize. It drives field sizes, check-box row
	 * wrapping and the teaching-tag dock flag.
	 */
	private int itsParentWidth = 0;

	/**
	 * Panel that provides Date Range Selection options to user. 
	 */
	private DateRangeQueryPanel itsPatientStudyDatePanel;

	/**
	 * The panel containing the teaching tags displayed to user.
	 */
	private TagsQueryPanel itsTeachingTagsPanel = null;

	private static final String SEARCH_CRITERIA = "SearchCriteria";
	private static final String TT_USE_DATE = "USEDATE";
	private static final String TT_USE_DATE_START_DATE = "USEDATESTARTDATE";
	private static final String TT_USE_DATE_END_DATE = "USEDATEENDDATE";
	private static final String TT_VALUE = "VALUE";
	private static final String TT_VALUE_UNITS = "VALUEUNITS";
	/**
	 * Pixels allowed per title character when widening a check-box list to fit its border title. A
	 * title "Modality:" of 9 characters forces the scroll pane to at least 45 pixels wide.
	 */
	private static final int CHARACTER_WIDTH = 5;
	/**
	 * Width kept free when packing check-box lists into rows. With itsParentWidth 800, a row wraps
	 * once its width plus the next list would exceed 685 pixels.
	 */
	private static final int COMPONENT_SPACE = 115;

	private JPanel itsListBoxPanel;
	/**
	 * Holds the rows of check-box lists. notifyResizableListener clears and rebuilds it on every
	 * layout pass.
	 */
	private JPanel itsListBoxAddedPanel;

	/**
	 * The same ranges as itsDateRange minus hour-based ones. The teaching-tag use-date selector is
	 * built from it.
	 */
	private Vector<DateRange> itsTeachingTagDateRange;

	/**
	 * The open criteria popup, kept so notifyTorvodorBrowserFocusListener can hide it when the
	 * browser window loses focus.
	 */
	private ShowStudyCriteriaPopUpMenu itsPopupMenu;

	private ShowTeachingCriteriaPopUpMenu itsTeachingTagPopUpMenu;

	/**
	 * Final, so every constructor must assign it or throw. It is created before
	 * loadServerConfigFile and the rest of setup. It runs and ends queries and delivers results
	 * back to this panel, and the ancestor listener ends its query when the panel leaves the
	 * hierarchy.
	 */
	private final QueryResultsMessageHandler itsResultHandler;

	/**
	 * The timeout for the current query. SearchThread.run cancels the previous one before starting
	 * a new query and creates a fresh one afterwards.
	 */
	private ResultReceiverTimeout itsTimeout;

	/**
	 * The fixed order in which notifyResizableListener lays out the three basic check-box
	 * criteria, before any workflow dimensions.
	 */
	private static final List<SearchCriteriaType> itsCheckBoxSearchCriteriaList = Arrays
			.asList(new SearchCriteriaType[] {
					SearchCriteriaType.MODALITY,
					SearchCriteriaType.IPID,
					SearchCriteriaType.STUDYSTATUS });

	/**
	 * Kept in a field so dispose can remove the same instance from the AvailabilityStatusManager
	 * singleton that initListeners registered it with.
	 */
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

	/**
	 * Public and recomputed by rebuildTeachingTagPanel as itsParentWidth of at least 950. It is
	 * passed to TagsQueryPanel, TagsPanel and repopulate to choose their arrangement.
	 */
	public boolean itsTeachingDockFlag = true;

	private JPanel itsTeachingTagsParentPanel;

	/**
	 * The panel that contains the search controls and the message controls
	 */
	private JPanel itsSearchAndMessagePanel;

	/**
	 * Staging area for incoming result batches, keyed by each study's key identifier. A repeated
	 * key overwrites the earlier summary, and removeOCSSummary drops the keys the server says are
	 * replaced. setSearchComplete moves everything into the table model and clears the map.
	 */
	private Map<String, OSCStudySummary> itsSearchResults = new HashMap<String, OSCStudySummary>();

	private static final String WARNING_MESSAGE = "Please enter dates in the format ";

	/**
	 * Hint text placed in the criteria grid by displayAddMessgaeIfNoVisibleCriteria only when no
	 * criterion is visible.
	 */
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
		// Read before building anything because getSearchAndMessagePanel decides from it whether
		// to create the DICOM query/retrieve button.
		itsUserHasAccessToDICOMQR = PreferenceManager.getInstance()
				.hasPrivilege("dashboard.dicomqrtab");
		itsParentWidth = theParentWidth;
		if (StringUtils.isNullOrEmpty(theServerName)) {
			// Throws before itsResultHandler or any widget is created, so a blank server name
			// produces no half-built panel.
			throw new IllegalArgumentException(
					"OSCQueryPageSearchPanel constructor: server name should not be null or empty.");
		}
		itsServerURL = theServerName;
		itsResultHandler = new QueryResultsMessageHandler(this, itsServerURL);
		// Runs before initModel, which passes getOSCActionCommandVisibilityList to the table
		// model. That list is combined with aMasterQueryPageActionVisibilityList, so the server
		// switches must already be applied.
		loadServerConfigFile();
		// Must precede initModel. initModel reads the availability, visibility and date-range
		// vectors and the available teaching tags that this call fills.
		loadSearchCriteriaConfigSettings();
		initModel();
		// Runs after initModel because it writes saved values into the criterion objects initModel
		// created. It runs before initGUI2, which copies those values into the widgets.
		loadPreferences();
		initGUI2();
		// Comes after initGUI2 because the listeners attach to the buttons, table and date panel
		// that initGUI2 creates.
		initListeners();
		// Toggled twice so column 9 ends up in the second sort order
		itsQueryResultTable.getRowSorter().toggleSortOrder(9);
		itsQueryResultTable.getRowSorter().toggleSortOrder(9);
		// Runs last, once the command lists reflect server settings and privileges.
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
		// this(...) must come first in Java, so the container is only known after the GUI is
		// built. Nothing called during common construction can rely on itsImageViewerContainer.
		this(theParentWidth, theFrame.getBaseBrowserURL());
		itsImageViewerContainer = theFrame;
		// Works only because getActionPanel already created itsCloseButton. The call also hides
		// the button if no listener ends up attached.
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
		itsImageViewerContainer = theFrame;
		addCloseButtonHandler(theCloseButtonHandler);
		// This constructor and the previous one request initial focus. The next one does not.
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
		this(theParentWidth, theServerName);
		itsImageViewerContainer = theFrame;
		addCloseButtonHandler(theCloseButtonHandler);
	}

    
    /**
     * Builds a second panel for the same server from an existing one. The source's configuration
     * vectors are assigned by reference rather than re-read from the server. Saved criterion
     * values, histories, column preferences and the current result rows are then carried over.
     */
    public OSCQueryPageSearchPanel(OSCQueryPageSearchPanel thePanel)
        {
            
            this.itsUserHasAccessToDICOMQR = thePanel.itsUserHasAccessToDICOMQR;
            this.itsParentWidth = thePanel.itsParentWidth;
            this.itsScreenSize = Toolkit.getDefaultToolkit().
                getScreenSize();
            this.itsDateRangeListProperty = thePanel.itsDateRangeListProperty;
            this.itsStudySearchCriteriaAvailabilityProperty
                    = thePanel.itsStudySearchCriteriaAvailabilityProperty;
            this.itsModalityListProperty = thePanel.itsModalityListProperty;
            this.itsPtIDIssuerListProperty = thePanel.itsPtIDIssuerListProperty;
            this.itsStudyStatusProperty = thePanel.itsStudyStatusProperty;
            this.itsAvailableTeachingTags = thePanel.itsAvailableTeachingTags;
            this.itsStudySearchCriteriaVisibilityPreference
                    = thePanel.itsStudySearchCriteriaVisibilityPreference;
            this.itsServerURL = thePanel.itsServerURL;

            // The check precedes creating the handler. Because itsResultHandler is final, each
            // branch must assign it or throw.
            if (itsServerURL != null && itsServerURL.length() != 0)
            {
                // Initialize the Query Results Message Handler, used to show
                // error messages if needed.
                itsResultHandler = new QueryResultsMessageHandler(
                        this, itsServerURL);
            } else
            {
                throw new IllegalArgumentException(
                        "Server URL is empty");
            }

            // loadSearchCriteriaConfigSettings and loadPreferences are skipped here. The
            // configuration vectors were assigned above, and initModel only needs those plus the
            // server switches.
            loadServerConfigFile();
            initModel();
            // Placed between initModel and initGUI2 so the copied values exist in the criterion
            // objects before the widgets read them.
            copySearchCriteriaSettings(thePanel);
            initGUI2();
            initListeners();


            try
            {
                this.itsImageViewerContainer
                        = thePanel.itsImageViewerContainer;
                setDICOMQueryRetrieveEnable(
                        thePanel.isDICOMQueryRetrieveEnable());
                setForeignStudyImportEnable(
                        thePanel.isForeignStudyImportEnable());
                // The select column is hidden in the new panel. addCloseButtonHandler(null)
                // attaches nothing and only refreshes visibility, so the Cancel button is hidden
                // when no listener is registered.
                showSelectColumn(false);
                addCloseButtonHandler(null);
                Vector<OSCStudySummary> aTableData
                        = thePanel.itsQueryResultDataModel.getTableData();
                Vector<OSCStudySummary> aVector
                        = new Vector<OSCStudySummary>();
                aVector.addAll(aTableData);

                int aRowCount 
                        = thePanel.itsQueryResultDataModel.getRowCount();

                boolean[] anActionCommandEnableList
                        = getOSCActionCommandEnableList();
                String[] anActionCommandList = getOSCActionCommandList();
                boolean[] actionCommandVisibilityList =
                        getOSCActionCommandVisibilityList();
                String aAuthenticatedUserName
                        = AuthenticationUtils.getAuthenticatedUserName(itsServerURL);

                Set<String> anAllStudiesSet
                        = new HashSet<String>(aRowCount);

                for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++)
                {
                    anAllStudiesSet.add(thePanel.itsQueryResultDataModel.getStudySummaryAt(aRowIndex)
                            .getStudyInstanceUID());
                }

                // Only ServerStudySummary rows are rebuilt, using this panel's server URL and the
                // authenticated user name, and rows of other summary types are left out. Each
                // rebuilt row gets its action commands from this panel's lists and this panel as
                // listener, so its clicks reach this panel's executeOSCActionCommand.
                for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++)
                {

                    OSCStudySummary studySummaryAt = thePanel.itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
                    if (studySummaryAt instanceof ServerStudySummary)
                    {
                        OSCStudySummary aStudySummary = new ServerStudySummary(studySummaryAt, aAuthenticatedUserName, itsServerURL);
                        String dataSourceName = studySummaryAt.getDataSourceName();
                        // The data source name is carried over only when it is non-empty.
                        if (dataSourceName != null && !dataSourceName.isEmpty())
                        {
                            ((ServerStudySummary)aStudySummary).setDataSourceName(dataSourceName);
                        }
                        itsQueryResultDataModel.addStudySummary(aStudySummary);
                        aStudySummary.initOSCActionCommand(
                                anActionCommandList, actionCommandVisibilityList, anActionCommandEnableList);                                                                       
                        aStudySummary.addOSCActionCommandListener(this);
                    }
                }
                // Carries the source's status text into this panel's message label.
                showMessage(
                        this,
                        thePanel.getMessageLabel().getText(),
                        "Query Result",
                        JOptionPane.INFORMATION_MESSAGE);
                // Copied after the rows are added, so the new table shows them in the same sort
                // order as the source.
                itsQueryResultTable.getRowSorter().setSortKeys(
                        thePanel.itsQueryResultTable.getRowSorter().
                            getSortKeys());
            } catch (Exception anException)
            {
                // Any failure while carrying over rows is logged at info level. The panel keeps
                // the rows added before the failure.
                itsLogger.info(
                        "Exception caught while Adding osc action listener",
                        anException);
            }

        }




    /**
     * Builds one throwaway command per commandList entry with a null study summary, using the
     * current visibility and enable flags. Any exception from a command that cannot be built this
     * way is swallowed so construction continues.
     */
    private void preloadActionIcons()
    {
        boolean[] actionEnableList =
                getOSCActionCommandEnableList();
        String[] actionList =  getOSCActionCommandList();
        boolean[] actionVisibilityList =
                getOSCActionCommandVisibilityList();
        for (int i = 0; i < actionList.length; i++) {
            try
            {
                OSCActionCommand.createOSCActionCommand(actionList[i],
                        actionVisibilityList[i], actionEnableList[i], null);
            } catch (Exception e)
            {

            }
        }

    }

    private void initListeners()
    {
        itsQueryResultTable.addPropertyChangeListener(this);
        // Registers on the package preference node. preferenceChange then reacts to column-order
        // and width keys, and dispose removes the listener again.
        Preferences.userNodeForPackage(getClass()).
            addPreferenceChangeListener(this);
        itsResetButton.addActionListener(this);
        itsSearchButton.addActionListener(this);
        itsImportButton.addActionListener(this);

        addAncestorListener(new AncestorListener()
        {
            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                // When this panel is no longer in use kill resources such as
                // streaming results.
                itsResultHandler.endQuery();
            }


            @Override
            public void ancestorMoved(AncestorEvent event){}

            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                // Set the search button to always be the default button this
                // is where the user came in.
                if (getRootPane() != null)
                {
                    // getRootPane is null until the panel sits in a window, hence the check. With
                    // Search as the default button, Enter in a text field triggers a search.
                    getRootPane().setDefaultButton(itsSearchButton);
                }
            }
        });
        AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);

        itsPatientStudyDatePanel.addDateRangeFocusListener(new DateRangeFocusListener() {
			@Override
			public void dateRangeFocusGained(boolean theIsFocus) {
				// Gaining focus in the date panel hides any open criteria popup by passing false
				// to notifyTorvodorBrowserFocusListener.
				if (theIsFocus == true) {
					notifyTorvodorBrowserFocusListener(!theIsFocus);
				}
			}
        });

		itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener() {
			@Override
			public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent) {
				DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
				if(aSelectedObject != null)
				{					
					// Choosing Custom disables Search and shows the date format until another
					// range is chosen. Any other choice re-enables Search and clears the message.
					if(StringUtils.equalsIgnoreCase(aSelectedObject.getName(),DateRangeType.CUSTOM.toString()))
					{	
						notifySearchAndMessagePanel(false, "Please enter dates in" +
								" the format "+UIUtilities.DATE_FORMAT);
					}
					else
					{
						notifySearchAndMessagePanel(true, "");
					}
				}
			}
        });
    }

    /**
     * Sends focus to the recent-patients field when that mode is selected. Otherwise it goes to
     * the first visible text criterion in the fixed order MRN, patient name, code, age, accession,
     * description, physician, station, then CUSTOMTAG1 to CUSTOMTAG10. Only isVisible is checked,
     * and nothing receives focus if none is visible.
     */
    public void requestFocusInInputField() {
        if(itsNumRecentPatientsSearchRB.isSelected())
        {
            itsNumRecentPatientsInputField.requestFocus();
        }
        else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.MRN).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE).requestFocus();
        }  else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10).requestFocus();
        }
    }

    /**
     * Creates and stores an empty list on first use, so later calls for the same type return the
     * list kept in the map.
     */
    protected List<String> getUserInputHistoryList(SearchCriteriaType theCriteria)
    {
        List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theCriteria);
        if (aListOfUserInputs == null)
        {
            aListOfUserInputs = new ArrayList<String>();
            itsSearchCriteriaHistory.put(theCriteria, aListOfUserInputs);
        }

        return aListOfUserInputs;
    }

	private void initModel() {
		// Display names of configured custom tags, in the iteration order of the map returned.
		// Position i later becomes CUSTOMTAG(i+1) in initializeCustomTagSearchCriterias.
		Vector<String> aCustomTagList = new Vector<String>();
		Map<String, String> itsCustomTagMap = CustomTagConfigurationManager
				.getInstance().getCustomTagDisplayName();
		if (itsCustomTagMap != null) {
			aCustomTagList.addAll(itsCustomTagMap.values());
		}
		itsTypeAndSearchCriteriaMap = new HashMap<SearchCriteriaType, BasicSearchCriteria>();
		itsOtherSearchCriteria = new Vector<BasicSearchCriteria>();
		// The five fixed criteria below are created regardless of availability, so lookups of
		// DATERANGE, STARTDATE, ENDDATE, SEARCHTYPE and RECENTPATIENTS never miss. Their values
		// persist under the simple class name, such as "OSCQueryPageSearchPanel.Date Range.value".
		BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria(
				"Date Range", SearchCriteriaType.DATERANGE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.DATERANGE,
				aSearchCriteria);

		aSearchCriteria = new BasicSearchCriteria("Start Date",
				SearchCriteriaType.STARTDATE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STARTDATE,
				aSearchCriteria);
		aSearchCriteria = new BasicSearchCriteria("End Date",
				SearchCriteriaType.ENDDATE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.ENDDATE,
				aSearchCriteria);

		aSearchCriteria = new BasicSearchCriteria("Search Type",
				SearchCriteriaType.SEARCHTYPE, "");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.SEARCHTYPE,
				aSearchCriteria);

		// "10" is the default that getSearchAndMessagePanel shows in the recent-patients field
		// when no saved value exists.
		aSearchCriteria = new BasicSearchCriteria("Recently Modified Patients",
				SearchCriteriaType.RECENTPATIENTS, "10");
		itsOtherSearchCriteria.addElement(aSearchCriteria);
		itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.RECENTPATIENTS,
				aSearchCriteria);

		itsStudySearchCriteria = new Vector<BasicSearchCriteria>();
		itsListSearchCriteria = new Vector<BasicSearchCriteria>();

		// Copied before any criterion is created. Each availability branch below removes the token
		// it turns into a real criterion.
		itsStudySearchCriteriaVisibleButNotAvailable = new Vector<String>(
				itsStudySearchCriteriaVisibilityPreference);

		// Must run before the table model is created, because the model takes
		// itsWorkflowStatusDimensionAndStatusesMap. It also appends STUDYSTATUS to
		// itsListSearchCriteria, which was just created.
		initWorkflowStatusSearchCriteriaUI();

		itsQueryResultDataModel = new StudyQueryResultTableModel(
				getOSCActionCommandVisibilityList(),
				itsAvailableTeachingTags, aCustomTagList,
				itsWorkflowStatusDimensionAndStatusesMap);

		// The table is created here rather than in initGUI2 because getSearchAndMessagePanel
		// applies saved column preferences to it.
		itsQueryResultTable = new StudyQueryResultTable(itsQueryResultDataModel);

		// Each block below follows the same pattern. The criterion is created only if available,
		// made visible if its name is in the visibility preference, registered in its vector and
		// map, and removed from the leftovers. MRN, patient name, patient code and accession
		// number pass false and therefore have their values and history kept out of preferences.
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.MRN.toString())) {

			// The MRN label text comes from CustomUILabels, so the caption can differ per site.
			aSearchCriteria = new BasicSearchCriteria(
					CustomUILabels.getLabel("MRN_DISPLAY_STRING"),
					SearchCriteriaType.MRN, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.MRN,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable.remove(SearchCriteriaType.MRN
					.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTNAME.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Name",
					SearchCriteriaType.PATIENTNAME, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTNAME,
					aSearchCriteria);
			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTNAME.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTCODE.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Code",
					SearchCriteriaType.PATIENTCODE, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTCODE,
					aSearchCriteria);
			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTCODE.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PATIENTAGE.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Patient Age",
					SearchCriteriaType.PATIENTAGE, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PATIENTAGE,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PATIENTAGE.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.ACCESSIONNUMBER.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Accession Number",
					SearchCriteriaType.ACCESSIONNUMBER, "", false);
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(
					SearchCriteriaType.ACCESSIONNUMBER, aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.ACCESSIONNUMBER.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.STUDYDESCRIPTION.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Study Description",
					SearchCriteriaType.STUDYDESCRIPTION, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(
					SearchCriteriaType.STUDYDESCRIPTION, aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.STUDYDESCRIPTION.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.PHYSICIAN.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Physician",
					SearchCriteriaType.PHYSICIAN, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.PHYSICIAN,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.PHYSICIAN.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.STATIONNAME.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Station Name",
					SearchCriteriaType.STATIONNAME, "");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsStudySearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STATIONNAME,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.STATIONNAME.toString());
		}
		// Modality and IPID go into itsListSearchCriteria with default "Any", since they are shown
		// as check-box lists.
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.MODALITY.toString())) {
			aSearchCriteria = new BasicSearchCriteria("Modality",
					SearchCriteriaType.MODALITY, "Any");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsListSearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.MODALITY,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.MODALITY.toString());
		}
		if (itsStudySearchCriteriaAvailabilityProperty
				.contains(SearchCriteriaType.IPID.toString())) {
			aSearchCriteria = new BasicSearchCriteria("IPID",
					SearchCriteriaType.IPID, "Any");
			if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria
					.getSearchCriteriaType().toString())) {
				aSearchCriteria.setIsVisible(true);
			}
			itsListSearchCriteria.addElement(aSearchCriteria);
			itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.IPID,
					aSearchCriteria);

			itsStudySearchCriteriaVisibleButNotAvailable
					.remove(SearchCriteriaType.IPID.toString());
		}

		// Runs after the fixed text criteria, so custom tags are appended to
		// itsStudySearchCriteria after them.
		initializeCustomTagSearchCriterias(aCustomTagList);

		itsDateRange = new Vector<DateRange>();
		// Tokens fromString does not recognize yield null and are dropped. A configured "5M"
		// therefore simply does not appear in the selector.
		for (String aRequestedDateRange : itsDateRangeListProperty) {
			DateRange aDateRange = DateRange.fromString(aRequestedDateRange);

			if (aDateRange != null) {
				itsDateRange.addElement(aDateRange);
			}
		}

		itsTeachingTagDateRange = new Vector<DateRange>();
		for (DateRange aDateRange : itsDateRange) {
			if (aDateRange.getType() != DateRangeType.LASTXHOURS)
				itsTeachingTagDateRange.addElement(aDateRange);
		}

		itsPtIDIssuerList = new Vector<String>();
		// Copies into new vectors, so the issuer and modality check-box lists do not receive the
		// configuration vectors themselves.
		if (itsPtIDIssuerListProperty.size() > 0)
			itsPtIDIssuerList.addAll(itsPtIDIssuerListProperty);

		itsModalityList = new Vector<String>();
		if (itsModalityListProperty.size() > 0)
			itsModalityList.addAll(itsModalityListProperty);

		// getStudyStatus reassigns itsStudyStatusList. The configured status tokens are used only
		// when the site status preferences produce no names.
		itsStudyStatusList = getStudyStatus();
		if (itsStudyStatusList.size() == 0 && itsStudyStatusProperty.size() > 0) {
			itsStudyStatusList.addAll(itsStudyStatusProperty);
		}

		itsTeachingTagValues = new HashMap<String, TeachingTagMetadata>();
		itsVisibleTeachingTags = new Vector<TeachingTag>();
		// Every available tag gets an empty metadata entry, and loadPreferences fills values in
		// later. A tag is visible if its name is in the visibility preference. USEDATE with a
		// CUSTOM range configured also gets start and end entries for custom dates.
		for (TeachingTag aTag : itsAvailableTeachingTags) {
			if (itsStudySearchCriteriaVisibilityPreference.contains(aTag
					.getTagName())) {
				itsVisibleTeachingTags.add(aTag);

			}
			TeachingTagMetadata attm = new TeachingTagMetadata();
			attm.setTagName(aTag.getTagName());
			itsTeachingTagValues.put(aTag.getTagName(), attm);

			if (aTag.getTagName().equals("USEDATE")
					&& itsDateRangeListProperty.contains(DateRangeType.CUSTOM
							.toString())) {
				attm = new TeachingTagMetadata();
				attm.setTagName("USEDATESTARTDATE");
				itsTeachingTagValues.put("USEDATESTARTDATE",
						attm);

				attm = new TeachingTagMetadata();
				attm.setTagName("USEDATEENDDATE");
				itsTeachingTagValues.put("USEDATEENDDATE",
						attm);
			}
			itsStudySearchCriteriaVisibleButNotAvailable.remove(aTag
					.getTagName());
		}

		/*
		 * Binds the 'Enter' key on the result table to an EnterKeyAction.
		 */
		InputMap anInputMap = itsQueryResultTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Looks up the action key already bound to Enter in the table's
		// ancestor-of-focused-component input map and replaces only the action behind that key.
		// The key binding itself stays unchanged.
		KeyStroke anEnterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		itsQueryResultTable.getActionMap().put(anInputMap.get(anEnterKey),
				new EnterKeyAction());

		// The history maps are created last. loadPreferences, which runs right after initModel,
		// fills them before initGUI2 attaches the lists to fields.
		itsSearchCriteriaHistory = new HashMap<SearchCriteriaType, List<String>>();

		itsTeachingTagHistory = new HashMap<String, List<String>>();
	}

	/**
	 * Uses the first status dimension of the site status preferences, falling back to the defaults
	 * when the site has none. Each item's status ID is translated to a display name through
	 * PreferenceMenu.getAllDiagnosticStatuses for this server.
	 */
	private Vector<String> getStudyStatus() {
		itsStudyStatusList = new Vector<String>();
		StatusPreferences aStatusStatus = PreferenceManager
				.getInstance().getSiteStatusPreferences();
		if (aStatusStatus == null)
			aStatusStatus = StatusPreferences.getDefaultStatusPreferences();

		StatusPreference aDimension = aStatusStatus.getStatuses()[0];
		if (aDimension.getStatusItems() != null) {

			Map<String, String> statusIdNameMap = PreferenceMenu
					.getAllDiagnosticStatuses(itsServerURL);

			for (int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++) {
				StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
				itsStudyStatusList.add(statusIdNameMap.get(anItem.getStatusID()));
			}
		}

		return itsStudyStatusList;
	}

	/**
	 * The scrollable search area goes on top and the results below in a DynamicSplitPane, with the
	 * action buttons at the bottom edge. getSearchAndMessagePanel runs first because it creates
	 * itsPatientStudyDatePanel, the widget maps and the search buttons that later steps and
	 * initListeners use.
	 */
	private void initGUI2() {
		setLayout(new BorderLayout());

		/*
		 * Text label that indicates when there are no search criterias in the
		 * top pane.
		 */
		addSearchCriteriaMsgLabel = WidgetFactory.getInstance().getJLabel(
				"(Please click on the edit Button to add search criteria)",
				JLabel.CENTER);

		itsSearchAndMessagePanel = getSearchAndMessagePanel();
		JPanel aResultPanel = getResultPanel();
		JPanel aPagingControlPanel = getActionPanel();

		itsSearchAndMessagePanel.setOpaque(true);
		JScrollPane aScrollPane = new JScrollPane(itsSearchAndMessagePanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		itsSplitPane = new DynamicSplitPane(DynamicSplitPane.VERTICAL_SPLIT);
		itsSplitPane.setName("DynamicSplitPane_QuickFilter");
		itsSplitPane.setTopComponent(aScrollPane);
		itsSplitPane.setBottomComponent(aResultPanel);
		itsSplitPane.setDividerSize(6);

		/*
		 * Initialize the top component with its preferred height.
		 */
		itsSplitPane.setDividerLocation(itsSearchAndMessagePanel
				.getPreferredSize().height);
		itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel
				.getPreferredSize().height);

		add(itsSplitPane, BorderLayout.CENTER);

		add(aPagingControlPanel, BorderLayout.PAGE_END);

		// Resizing triggers OSCQComponentListener, which re-wraps check-box rows and rebuilds the
		// teaching-tag panel for the new width.
		addComponentListener(new OSCQComponentListener());
	}
	
	/**
	 * Creates the label and auto-complete field for a text criterion and registers them in the
	 * widget and label maps without placing them. Placement happens in placeSearchCriteriaWidget.
	 * Types without a criterion get no widget, which is why later lookups null-check.
	 */
	private void createTextField(SearchCriteriaType sc) {
		
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(sc); 
		
		if (aTmpSC != null) {

			JLabel label = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", SwingConstants.LEFT);

			AutoCompleteTextField textField = new AutoCompleteTextField();
			textField.setName("roundedtextField_" + aTmpSC.getCriteriaName());
			// An initial size only. placeSearchCriteriaWidget overwrites the preferred sizes with
			// its own width-dependent values.
			int preferredWidth = (this.itsParentWidth < 1200) ? 150 : 160;
			textField.setPreferredSize(new Dimension(preferredWidth, 20));
			textField.setMinimumSize(new Dimension(90, 20));
			label.setPreferredSize(new Dimension(110, 20));
			label.setMinimumSize(new Dimension(70, 20));
			label.setToolTipText(aTmpSC.getCriteriaName());

			// Shows the value restored from preferences or copied from another panel, so a
			// reopened page starts with the last search text.
			if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())){
				textField.setText(aTmpSC.getValue());
			} 

			// get the history of the search criteria's previously used values.
			List<String> aUserInputsHistory = getUserInputHistoryList(aTmpSC.getSearchCriteriaType());
			textField.setAutoCompletionList(aUserInputsHistory);

			// Typing into a study criterion switches the search mode, so the user never has to
			// pick the Study Criteria radio button by hand.
			FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter() {
				public void focusGained(final FocusEvent fe) {
					// Select the study criteria search option
					itsStudyCriteriaSearchRB.setSelected(true);
				}
			};
			textField.addFocusListener(aStudyCriteriaFocusAdapter);

			//Place memory search criteria widget into its relative storage for future usage
			itsTypeAndWidgetMap.put(sc, textField);
			itsTypeAndLabelMap.put(sc, label);
		}	
	}

	/**
	 * Place search criteria widget on search criteria panel for user to input text
	 */
	private void placeSearchCriteriaWidget(GridBagConstraints c, MutableInteger aGridX, MutableInteger aGridY, int aNumColumns, SearchCriteriaType scType){
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(scType);
		if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
			JLabel label = itsTypeAndLabelMap.get(scType); 
			Component inputComp = itsTypeAndWidgetMap.get(scType);

			// Field sizes step with itsParentWidth against half the screen width. On a 1920 pixel
			// screen the thresholds are 1160, 1260 and 1360. A 1000 pixel panel gives 45/70, 1200
			// gives 60/100, 1300 gives 80/120, and 1500 gives 120/150.
			if(itsParentWidth < itsScreenSize.width/2 + 200) {
				label.setPreferredSize(new Dimension(45, 20));
				inputComp.setPreferredSize(new Dimension(70, 20));
			} else if (itsParentWidth < itsScreenSize.width/2 + 300) {
				label.setPreferredSize(new Dimension(60, 20));
				inputComp.setPreferredSize(new Dimension(100, 20));
			} else if (itsParentWidth <  itsScreenSize.width/2 + 400) {
				label.setPreferredSize(new Dimension(80, 20));
				inputComp.setPreferredSize(new Dimension(120, 20));
			} else {
				label.setPreferredSize(new Dimension(120, 20));
				inputComp.setPreferredSize(new Dimension(150, 20));
			}


			c.gridx = aGridX.intValue();
			c.gridy = aGridY.intValue(); 
			// Mutating the shared constraints between adds works because GridBagLayout copies the
			// constraints when a component is added.
			c.insets.set(0, 0, 5, 5);
			itsStudyCriteriaSearchPanel.add(label,c);
			aGridX.setValue(c.gridx + 1);

			c.gridx = aGridX.intValue();
			aGridX.setValue(c.gridx + 1);
			c.gridy = aGridY.intValue(); 
			c.insets.set(0, 0, 5, 10);
			itsStudyCriteriaSearchPanel.add(inputComp, c);
		}

		if(aGridX.intValue() > 0) {
			if(aGridX.intValue() % aNumColumns == 0) {
				aGridY.setValue(aGridY.intValue()+1);
				aGridX.setValue(0);
			}
		}

	}

	/**
	 * Lays out the checkbox lists again for the given width.
	 */
	public void notifyResizableListener(int theWidth) {

		int aTempPanelCount = 0;
		boolean isAnyCheckBoxListVisible = false;

		// Non-positive widths are ignored so a collapsed component does not zero the layout width.
		if(theWidth > 0) {
			itsParentWidth = theWidth;
		}

		// The widget maps and row panel exist only after getSearchAndMessagePanel. Before that,
		// only the criteria grid rebuild below runs, and it checks its own panel.
		if(itsTypeAndSearchCriteriaMap != null && itsTypeAndWidgetMap != null && itsListBoxAddedPanel != null) {

		FlowLayout aFlowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);	
		ArrayList<JPanel> aTempPanelList = new ArrayList<JPanel>();
		aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));

		for (SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList) {
			BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
			if(aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible())) {
				isAnyCheckBoxListVisible = true;
				Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
				if (aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth() > itsParentWidth - COMPONENT_SPACE) {
					aTempPanelCount++;
					aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));			
				}

				aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxList(aCheckBoxList, aSearchCriteriaType));
			}
		}
			
		/**
		 *  Display dynamic workflow status criteria	
		 */
		if (itsExtendedSearchCriteriaMap != null && itsWorkflowStatusDimensionAndWidgetMap != null) {
		// Walks the dimension ids and pairs each with its criterion and widget through the shared
		// id key, skipping dimensions whose criterion is hidden.
		for (int aSearchCriteriaType : itsWorkflowStatusDimensionAndStatusesMap.keySet()) {
			ExtendedBasicSearchCriteria extendedBasicSearchCriteria = itsExtendedSearchCriteriaMap.get(aSearchCriteriaType);
			if (extendedBasicSearchCriteria != null && (extendedBasicSearchCriteria.isVisible() || extendedBasicSearchCriteria.isTemporarilyVisible())) {
				isAnyCheckBoxListVisible = true;
				Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(aSearchCriteriaType);
				if (aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth() > itsParentWidth - COMPONENT_SPACE) {
					aTempPanelCount++;
					aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));			
				}
				aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxListForWorkflowStatusSearchCriteria(aCheckBoxList, aSearchCriteriaType));
			}
		  }
		}

		GridBagConstraints aGridBagConstraints = new GridBagConstraints();
		aGridBagConstraints.anchor = GridBagConstraints.LINE_START;
		aGridBagConstraints.insets = new Insets(0, 1, 0, 0);

		// The rows are re-added one per grid row from gridy 0, so the stacking order matches the
		// packing order.
		itsListBoxAddedPanel.removeAll();
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		for (JPanel aTempPanel : aTempPanelList) {
			itsListBoxAddedPanel.add(aTempPanel, aGridBagConstraints);
			aGridBagConstraints.gridy++;
		}
		// Hiding the container when no list is visible keeps it from taking up height in the
		// criteria area.
		itsListBoxAddedPanel.setVisible(isAnyCheckBoxListVisible);
		itsListBoxAddedPanel.repaint();
		itsListBoxAddedPanel.revalidate();
		}

		// Rebuild the search criteria panel so it is not left blank.
		buildSearchCriteriaPanelBasedOnVisiblity();
	}

	/**
	 * Use this to add the given checkbox to a scrollable list
	 */
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, SearchCriteriaType theSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(new EtchedBorder());
		if(itsTypeAndLabelMap != null){
			 String aTitleName = itsTypeAndLabelMap.get(theSearchCriteriaType).getText();
			 if(!StringUtils.isNullOrEmpty(aTitleName)) {
				 aTitledBorder.setTitle(aTitleName);
				 if(aScrollPane.getPreferredSize().width < aTitleName.length() * CHARACTER_WIDTH) { // Allows for title just wide enough to show string
					 aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * CHARACTER_WIDTH, aScrollPane.getPreferredSize().height));
				 }
			}
		 } 
		// Border title color follows the look and feel theme
		Color aTitleColor = LookAndFeelManager.useLightUI() ? Color.BLACK : Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);
		
		// Every check-box list panel is at least 200 by 120 pixels, whatever the number of
		// entries.
		aCheckBoxListPanel.setMinimumSize(new Dimension(200, 120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}

	/**
	 *  Display dynamic workflow status criteria.
	 *
	 */
	private JPanel addScrollPaneToCheckBoxListForWorkflowStatusSearchCriteria(Component thecheckBoxList, int theSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(new EtchedBorder());

		if (itsWorkflowStatusDimensionAndLabelMap != null) {
			String aTitleName = itsWorkflowStatusDimensionAndLabelMap.get(theSearchCriteriaType).getText();
			if (!StringUtils.isNullOrEmpty(aTitleName)) {
				aTitledBorder.setTitle(aTitleName);
				if (aScrollPane.getPreferredSize().width < aTitleName.length() * CHARACTER_WIDTH) { 
					aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * CHARACTER_WIDTH, aScrollPane.getPreferredSize().height));
				}
			}
		}
		// Border title color follows the look and feel theme
		Color aTitleColor = LookAndFeelManager.useLightUI() ? Color.BLACK : Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);

		aCheckBoxListPanel.setMinimumSize(new Dimension(200, 120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}
	
	  /*
	   * Builds the teaching tags query panel.
	   */
	  private JPanel getTeachingTagPanel()
	  {
		  	// get the date range tag name from the current tag and the current value from the opensearch metadata.
		    String aDateRangeLabel = "";
		    // The use-date selector's caption is the UI name of the USEDATE tag, or empty when the
		    // server offers no such tag.
		    TeachingTag aUseDateTT = getAvailableTeachingTag("USEDATE");
		    if (aUseDateTT != null)
		        aDateRangeLabel = aUseDateTT.getUiName();

		    String aDesiredUseDateRange = null;
		    TeachingTagMetadata aUseDateTTM = this.itsTeachingTagValues.get("USEDATE");
		    if (aUseDateTTM != null) {
		        aDesiredUseDateRange = aUseDateTTM.getValue();
		    }

		    String aDesiredUseDateStartDate = null;
		    TeachingTagMetadata aUseDateStartTTM = this.itsTeachingTagValues.get("USEDATESTARTDATE");
		    if (aUseDateStartTTM != null) {
		        aDesiredUseDateStartDate = aUseDateStartTTM.getValue();
		    }

		    String aDesiredUseDateEndDate = null;
		    TeachingTagMetadata aUseDateEndTTM = this.itsTeachingTagValues.get("USEDATEENDDATE");
		    if (aUseDateEndTTM != null) {
		        aDesiredUseDateEndDate = aUseDateEndTTM.getValue();
		    }
		  	
		  FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter() {
				public void focusGained(final FocusEvent fe) {
					 // Select the study criteria search option
					 itsStudyCriteriaSearchRB.setSelected(true);
				}
			};

		// Convert the metadata map to a list of teaching tag metadata.
		List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
			
		// The panel receives the saved use-date range and custom dates, the visible tags, all
		// saved tag values and the per-tag histories. It also gets a focus adapter that selects
		// the Study Criteria mode and the dock flag for its arrangement.
		itsTeachingTagsPanel = new TagsQueryPanel(aDateRangeLabel, itsTeachingTagDateRange, itsDateRangeListProperty.contains(DateRangeType.CUSTOM.toString()),
		              aDesiredUseDateRange, "", aDesiredUseDateStartDate, aDesiredUseDateEndDate,
		              itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, aStudyCriteriaFocusAdapter, itsTeachingDockFlag, this);
		return itsTeachingTagsPanel;
	}
        /**
         * Given to the main date panel. update disables Search and shows the expected date format,
         * while reset re-enables Search and clears the message.
         */
        private class CustomDateRangeValidation implements DateRangeValidationListeners
        {
                @Override
                public void update()
                {
                        notifySearchAndMessagePanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
                }
                @Override
                public void reset()
                {
                        notifySearchAndMessagePanel(true, "");
                }
        }
        
        /**
         * Builds the whole top area: date range and DICOM button, the Study Criteria radio with
         * text grid and edit button, check-box lists with edit button, optional teaching tags, the
         * recent-patients row, and Reset and Search. It also creates the widget and label maps
         * that later layout passes read, so it must run before notifyResizableListener does any
         * real work.
         */
        private JPanel getSearchAndMessagePanel()
        {
                JPanel aSearchCriteriaTopPanel = WidgetFactory.getInstance().getJPanel();
                aSearchCriteriaTopPanel.setLayout(new BorderLayout());

                JPanel aTopPanel = WidgetFactory.getInstance().getJPanel();
                aTopPanel.setLayout(new BorderLayout());

                // topleft: date range + buttons - quick or study criteria
                JPanel aTopLeftPanel = WidgetFactory.getInstance().getJPanel(); 
                aTopLeftPanel.setLayout(new BoxLayout(aTopLeftPanel, BoxLayout.PAGE_AXIS));

                String aDesiredDateRangeValue = "";
                String aDefaultDateRangeValue = "";
                // DATERANGE, STARTDATE and ENDDATE always exist because initModel creates them
                // unconditionally. Their values here are the ones restored from preferences or
                // copied from another panel.
                BasicSearchCriteria aDateRange = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.DATERANGE);
                if (aDateRange != null) {
                        aDesiredDateRangeValue = aDateRange.getValue();
                        aDefaultDateRangeValue = aDateRange.getDefaultValue();
                }
                String aStartDate = "";
                BasicSearchCriteria aSearchCriteria = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.STARTDATE);
                if (aSearchCriteria != null) {
                        aStartDate = aSearchCriteria.getValue ();
                }
                String anEndDate = "";
                aSearchCriteria = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.ENDDATE);
                if (aSearchCriteria != null) {
                        anEndDate = aSearchCriteria.getValue();
                }

                JPanel aPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                JPanel aTopRightPanel = WidgetFactory.getInstance().getJPanel();
                aTopRightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                if (itsUserHasAccessToDICOMQR) {
                		aTopRightPanel.add(getDICOMQRButton());
                }
                // The Custom choice is offered only when CUSTOM is in the configured date ranges,
                // and the validation callback toggles Search on bad custom input.
                itsPatientStudyDatePanel = new DateRangeQueryPanel ("Date Range:", itsDateRange, itsDateRangeListProperty.contains (DateRangeType.CUSTOM.toString()),
                                aDesiredDateRangeValue, aDefaultDateRangeValue, aStartDate, anEndDate, null, new CustomDateRangeValidation()); 

                
                // add date range
                aPanel.add(aTopRightPanel, BorderLayout.LINE_END);
                aPanel.add(itsPatientStudyDatePanel, BorderLayout.LINE_START);
                aTopLeftPanel.add(aPanel);

                //RadioButtonGroup
                itsSearchTypeButtonGroup = new ButtonGroup();

                // Restores the mode saved by executeSearchActionCommand. Only the text
                // "RecentPatients" selects the recent-patients mode, and anything else, including
                // no saved value, selects Study Criteria.
                boolean anIsNumRecentPatientsSearchSelected = false;
                if (itsTypeAndSearchCriteriaMap.containsKey(SearchCriteriaType.SEARCHTYPE)) {
                        String theSearchTypeValue = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SEARCHTYPE).getValue();                	
                        if (!StringUtils.isNullOrEmpty(theSearchTypeValue)) {
                                if (theSearchTypeValue.equals("RecentPatients")) {
                                        anIsNumRecentPatientsSearchSelected = true;
                                }
                        }
                }

                JPanel aTopLeftStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftStudyCriteriaPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                aTopLeftStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
                itsStudyCriteriaSearchRB = new JRadioButton("Study Criteria");
                itsSearchTypeButtonGroup.add(itsStudyCriteriaSearchRB);
                itsStudyCriteriaSearchRB.setSelected(!anIsNumRecentPatientsSearchSelected);
                aTopLeftStudyCriteriaPanel.add(itsStudyCriteriaSearchRB);
                aTopLeftPanel.add(aTopLeftStudyCriteriaPanel);

                /*
                 * Set up search criteria
                 */
                JPanel anAllStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
                anAllStudyCriteriaPanel.setLayout(new BoxLayout(anAllStudyCriteriaPanel, BoxLayout.PAGE_AXIS));
                anAllStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 5, 0));
                itsStudyCriteriaSearchPanel = WidgetFactory.getInstance().getJPanel();
                Border loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

                TitledBorder aSCTitle = BorderFactory.createTitledBorder (loweredetched, "");
                aSCTitle.setTitleColor(Color.LIGHT_GRAY);
                // Eight weighted columns match the aNumColumns of 8 in
                // buildSearchCriteriaPanelBasedOnVisiblity, giving four label-and-field pairs per
                // row.
                GridBagLayout aStudyCriteriaLayout = new GridBagLayout();
                aStudyCriteriaLayout.rowWeights = new double[] {0.0, 0.0};
                aStudyCriteriaLayout.rowHeights = new int[] {1, 1};
                aStudyCriteriaLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
                aStudyCriteriaLayout.columnWidths = new int[] {1};
                itsStudyCriteriaSearchPanel.setLayout (aStudyCriteriaLayout);

                FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter ()
                {
                        @Override
                        public void focusGained (FocusEvent fe) 
                        {
                                itsStudyCriteriaSearchRB.setSelected (true);
                        }
                };

                // The maps are created here rather than in initModel, so code that runs before
                // this point sees null maps. notifyResizableListener checks for that.
                itsTypeAndWidgetMap = new HashMap<SearchCriteriaType, Component> ();
                itsTypeAndLabelMap = new HashMap<SearchCriteriaType, JLabel> ();
                itsWorkflowStatusDimensionAndWidgetMap = new HashMap <Integer, Component> ();
                itsWorkflowStatusDimensionAndLabelMap = new HashMap <Integer, JLabel> ();

                //Build Basic search criteria text boxes
                createTextField (SearchCriteriaType.MRN);
                createTextField (SearchCriteriaType.PATIENTNAME);
                createTextField (SearchCriteriaType.PATIENTCODE);
                createTextField (SearchCriteriaType.PATIENTAGE);
                createTextField (SearchCriteriaType.ACCESSIONNUMBER);
                createTextField (SearchCriteriaType.STUDYDESCRIPTION);
                createTextField (SearchCriteriaType.PHYSICIAN);
                createTextField (SearchCriteriaType.STATIONNAME);
                //Custom text criteria fields
                createTextField (SearchCriteriaType.CUSTOMTAG1);
                createTextField (SearchCriteriaType.CUSTOMTAG2);
                createTextField (SearchCriteriaType.CUSTOMTAG3);
                createTextField (SearchCriteriaType.CUSTOMTAG4);
                createTextField (SearchCriteriaType.CUSTOMTAG5);
                createTextField (SearchCriteriaType.CUSTOMTAG6);
                createTextField (SearchCriteriaType.CUSTOMTAG7);
                createTextField (SearchCriteriaType.CUSTOMTAG8);
                createTextField (SearchCriteriaType.CUSTOMTAG9);
                createTextField (SearchCriteriaType.CUSTOMTAG10);

                itsStudySearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                itsStudySearchCriteriaButton.setName("Button_QuerySearch_TextBox_Edit");
                itsStudySearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                itsStudySearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));
                itsStudySearchCriteriaButton.addActionListener(new ActionListener() {
                		
						@Override
						public void actionPerformed(ActionEvent theEvent) {
							// Switches to the Synth look and feel before building the popup so its
							// items match the panel. It then registers CommandMenu.aListener for
							// mouse events and hands it the popup.
							LookAndFeelManager.setSynthLookAndFeel();
				            JButton aButton = (JButton) theEvent.getSource();
				            // The text-criteria popup lists itsStudySearchCriteria only. The null
				            // argument leaves out workflow dimensions, which belong to the
				            // check-box popup.
				            itsPopupMenu = new ShowStudyCriteriaPopUpMenu (aButton, itsStudySearchCriteria, null);
				            itsPopupMenu.initGUI();
                            Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                            CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
						}
                });
                
                JPanel aStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aStudyCriteriaPanel.setName("Panel_QuerySearch_TextBox_Criteria");
                aStudyCriteriaPanel.add(itsStudyCriteriaSearchPanel, BorderLayout.CENTER);

                JPanel aStudyCriteriaButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aStudyCriteriaButtonPanel.add (itsStudySearchCriteriaButton, BorderLayout.SOUTH);
                aStudyCriteriaPanel.add(aStudyCriteriaButtonPanel, BorderLayout.EAST);

                aStudyCriteriaPanel.setBorder(aSCTitle);
                anAllStudyCriteriaPanel.add(aStudyCriteriaPanel);
                
                //Now build check box criteria
                GridBagLayout aCheckBoxCriteria = new GridBagLayout();
                aCheckBoxCriteria.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0};
                aCheckBoxCriteria.rowHeights = new int[] {1, 1, 1, 1};
                aCheckBoxCriteria.columnWeights = new double[] {0.1};
                aCheckBoxCriteria.columnWidths = new int[] {1};
                itsListBoxAddedPanel = new JPanel(aCheckBoxCriteria);

                //Build specialized check box lists
                BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.MODALITY);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        Vector <String> aDefaultModalityListFromUserPreference = itsModalityListProperty;
                        // A user preference querySearchDefaultModalityList, when present, replaces
                        // the server's modality list as the list shown and matched against.
                        String[] defaultModalities = PreferenceManager.getInstance().getPreferenceAsArray("querySearchDefaultModalityList");
                        if (defaultModalities != null) {
                        	aDefaultModalityListFromUserPreference = new Vector<String>(Arrays.asList(defaultModalities));
                        }
                		itsModality = new ModalityCheckBoxList (itsModalityList, aDefaultModalityListFromUserPreference, CheckBoxList.PreferenceState.QUERYSEARCH);
                        itsModality.addFocusListener (aStudyCriteriaFocusAdapter);
                        // Set Default Values if ANY
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                        	List<Integer> indexList = new ArrayList<Integer>();
                        	// A saved value such as "CT,MR" is split on commas. Each name found in
                        	// the list is selected at its index plus one in the list model. With
                        	// list [CR, CT, MR] that selects model indices 2 and 3. If no name
                        	// matches, "Any" is selected.
                        	for (String modalityToSelect : aTmpSC.getValue().split(",")) {
                        		int index = aDefaultModalityListFromUserPreference.indexOf(modalityToSelect);
                        		if (index >= 0) {
                        			indexList.add(index + 1); 
                        		}
                        	}
                        	if (indexList.size() > 0) {
                        		itsModality.setSelectedListModelIndices(indexList);                        		
                        	}
                        	else {
                        		itsModality.setSelectedValue("Any", true);                        		
                        	}
                        }
                        
                        itsTypeAndWidgetMap.put (SearchCriteriaType.MODALITY, itsModality);
                        itsTypeAndLabelMap.put (SearchCriteriaType.MODALITY, aLabel);
                }

                aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.IPID);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        itsPtIDIssuer = new CheckBoxList (itsPtIDIssuerList, false);
                        itsPtIDIssuer.setName("checkBoxList_IPID");
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                                String aSelectedPtIDIssuer = "Any";
                                // The saved issuer is selected only on an exact match with an
                                // entry, otherwise "Any".
                                if (itsPtIDIssuerList.contains(aTmpSC.getValue())) {
                                        aSelectedPtIDIssuer = aTmpSC.getValue();
                                }
                                itsPtIDIssuer.setSelectedValue(aSelectedPtIDIssuer, true);
                        }
                        itsPtIDIssuer.addFocusListener(aStudyCriteriaFocusAdapter);
                        itsTypeAndWidgetMap.put (SearchCriteriaType.IPID, itsPtIDIssuer);
                        itsTypeAndLabelMap.put (SearchCriteriaType.IPID, aLabel);
                }

        		aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.STUDYSTATUS);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        itsStudyStatus = new CheckBoxList (itsStudyStatusList, false);
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                                String aSelectedModality = "Any";
                                // Same rule as the issuer list: an exact match is selected,
                                // otherwise "Any".
                                if (itsStudyStatusList.contains(aTmpSC.getValue())) {
                                        aSelectedModality = aTmpSC.getValue();
                                }
                                itsStudyStatus.setSelectedValue(aSelectedModality, true);
                        }
                        itsStudyStatus.addFocusListener(aStudyCriteriaFocusAdapter);
                        itsTypeAndWidgetMap.put (SearchCriteriaType.STUDYSTATUS, itsStudyStatus);
                        itsTypeAndLabelMap.put (SearchCriteriaType.STUDYSTATUS, aLabel);
                }

                // Dimension widgets are created after the three basic lists and before layout so
                // the first layout pass can place them.
                includeWorkflowStatuses(aTopPanel, aSearchCriteriaTopPanel, aStudyCriteriaFocusAdapter);

                //Third Step, build out appropriate panel
                //Add relevant displayed criteria to panel in proper order
                buildSearchCriteriaPanelBasedOnVisiblity();
                
                TitledBorder aTTTitle;
                if (LookAndFeelManager.useLightUI()) {
                	aTTTitle = BorderFactory.createTitledBorder (loweredetched, "");
                	aTTTitle.setTitleColor(Color.BLACK);
                } else {
                	aTTTitle = BorderFactory.createTitledBorder (loweredetched, "");
                	aTTTitle.setTitleColor(Color.LIGHT_GRAY);
                }

                
                itsListBoxPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                itsListBoxPanel.setName("Panel_QuerySearch_CheckBox_Criteria");
                itsListBoxPanel.setBorder(aTTTitle);
                JPanel aModalityStudyStatusPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout());
                aModalityStudyStatusPanel.add(itsListBoxAddedPanel);
                itsListBoxPanel.add(aModalityStudyStatusPanel, BorderLayout.WEST);
                
                itsModalitySearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                itsModalitySearchCriteriaButton.setName("Button_QuerySearch_Checkbox_Edit");
                itsModalitySearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                itsModalitySearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));

                JPanel aModalityButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aModalityButtonPanel.add(itsModalitySearchCriteriaButton, BorderLayout.SOUTH);
                itsModalitySearchCriteriaButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent theEvent) {
                		LookAndFeelManager.setSynthLookAndFeel();
                        JButton aButton = (JButton) theEvent.getSource();
                        // This popup lists the check-box criteria followed by the
                        // workflow-dimension criteria.
                        itsPopupMenu = new ShowStudyCriteriaPopUpMenu (aButton, itsListSearchCriteria, itsExtendedListSearchCriteria);
                        itsPopupMenu.initGUI();
                        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                        CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
                }}); 

                itsListBoxPanel.add(aModalityButtonPanel, BorderLayout.EAST);
                anAllStudyCriteriaPanel.add(itsListBoxPanel);

                JPanel aGapPanel5 = WidgetFactory.getInstance().getJPanel();
                anAllStudyCriteriaPanel.add(aGapPanel5);
                
                 // Without teaching.global, itsTeachingTagsPanel stays null and every teaching-tag
                 // code path skips on that null check.
                 boolean aUserHasTeachingTagPriv = PreferenceManager.getInstance().hasPrivilege ("teaching.global");
                 if (aUserHasTeachingTagPriv) {
                 	TitledBorder aTTTitles = BorderFactory.createTitledBorder (loweredetched, "Teaching Tags");
                 	if (LookAndFeelManager.useLightUI()) {
                 		aTTTitles.setTitleColor(Color.BLACK);
                 	} else {
                 		aTTTitles.setTitleColor(Color.LIGHT_GRAY);
                 	}
                 	itsTeachingTagsParentPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                 	itsTeachingTagsParentPanel.setBorder(aTTTitles);
                 	itsTeachingTagsParentPanel.add(getTeachingTagPanel(), BorderLayout.WEST);
                 	// The panel is built even when no tag is visible, only hidden, so the popup
                 	// can show it later without recreating it.
                 	if (itsVisibleTeachingTags.size() == 0) {
                 			itsTeachingTagsPanel.setVisible(false);
                 	}
                         itsTeachingTagSearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                         itsTeachingTagSearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                         itsTeachingTagSearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));

                         JPanel aTeachingTagButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                         aTeachingTagButtonPanel.add(itsTeachingTagSearchCriteriaButton, BorderLayout.EAST);
                         itsTeachingTagSearchCriteriaButton.addActionListener(new ActionListener() { 
                                 @Override
                                 public void actionPerformed(ActionEvent theEvent) {
         		LookAndFeelManager.setSynthLookAndFeel();
                                 JButton aButton = (JButton) theEvent.getSource();
                                 itsTeachingTagPopUpMenu = new ShowTeachingCriteriaPopUpMenu (aButton, itsAvailableTeachingTags);
                                 itsTeachingTagPopUpMenu.initGUI();
                                 Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                                 CommandMenu.aListener.setPopUpMenu(itsTeachingTagPopUpMenu);
                                 
                         }});                                     
                         	itsTeachingTagsParentPanel.add(aTeachingTagButtonPanel, BorderLayout.SOUTH);
                         anAllStudyCriteriaPanel.add(itsTeachingTagsParentPanel);
                 } // end teaching tags
                aTopLeftPanel.add(anAllStudyCriteriaPanel);

                JPanel aTopLeftRecentRatientsPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftRecentRatientsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                itsNumRecentPatientsSearchRB = new JRadioButton("Recently Modified Patients");
                itsNumRecentPatientsSearchRB.setSelected(anIsNumRecentPatientsSearchSelected);
                itsSearchTypeButtonGroup.add(itsNumRecentPatientsSearchRB);
                aTopLeftRecentRatientsPanel.add(itsNumRecentPatientsSearchRB);
                JPanel aRPGapPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftRecentRatientsPanel.add(aRPGapPanel);
                FocusAdapter aRecentPatientsFocusAdapter = new FocusAdapter ()
                {
                        @Override
                        public void focusGained (FocusEvent fe) 
                        {
                                itsNumRecentPatientsSearchRB.setSelected (true);
                        }
                };
                // Five columns wide. The text comes from the saved value, falling back to the
                // criterion's default of "10".
                itsNumRecentPatientsInputField = new AutoCompleteTextField(5);
                itsNumRecentPatientsInputField.addFocusListener(aRecentPatientsFocusAdapter);
                BasicSearchCriteria aRecentPatientsSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);
                if (aRecentPatientsSC != null) {
                	if (aRecentPatientsSC.getValue() != null) {
                		itsNumRecentPatientsInputField.setText(aRecentPatientsSC.getValue());
                	} else if (aRecentPatientsSC.getDefaultValue() != null) { // just a default value, not resetValue
                		itsNumRecentPatientsInputField.setText(aRecentPatientsSC.getDefaultValue());
                	}
                }
                List<String> userInputHistoryList = getUserInputHistoryList(SearchCriteriaType.RECENTPATIENTS);
                itsNumRecentPatientsInputField.setAutoCompletionList(userInputHistoryList);
                aTopLeftRecentRatientsPanel.add(itsNumRecentPatientsInputField);
                aTopLeftPanel.add(aTopLeftRecentRatientsPanel);
                
                
                JPanel aResetSearchBtnPanel = WidgetFactory.getInstance().getJPanel();
                aResetSearchBtnPanel.setName("Panel_ActionButtons");
                aResetSearchBtnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                itsResetButton = WidgetFactory.getInstance().getJButton("Reset");
                itsResetButton.setName("itsResetButton");
                aResetSearchBtnPanel.add(itsResetButton);
                itsSearchButton = WidgetFactory.getInstance().getJButton("Search");
                itsSearchButton.setName("Button_QueryPageSearch");
                aResetSearchBtnPanel.add(itsSearchButton);
                aTopLeftPanel.add(aResetSearchBtnPanel);
                
                
                aTopPanel.add(aTopLeftPanel, BorderLayout.LINE_START);
                
                JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
                aBottomPanel.setLayout(new BorderLayout())
                ;
                aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
                aBottomPanel.add(getMessageLabel(), BorderLayout.LINE_START);

                aSearchCriteriaTopPanel.add(aTopPanel, BorderLayout.PAGE_START);
                
                // Applied here because the table exists from initModel and the preference strings
                // were loaded by loadPreferences or copied from the source panel.
                if (itsColumnOrderAndVisibilityPreference != null)
                	setColumnOrderAndVisibility(itsColumnOrderAndVisibilityPreference);
    	    	if (itsColumnWidthPreference != null)
    	    		setColumnWidthPreference(itsColumnWidthPreference);

                return aSearchCriteriaTopPanel;
        }

	/*
	 * Creates a status check box list and a label for every workflow status dimension that has an
	 * extended search criteria, and registers them in the dimension widget and label maps.
	 */
	private void includeWorkflowStatuses(JPanel aTopPanel, JPanel aSearchCriteriaTopPanel, FocusAdapter aStudyCriteriaFocusAdapter)
		{
		WorkflowStatusCheckBoxList statusCheckboxList = null;
		boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration()
				.getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
		for(Integer aDimensionKey : itsWorkflowStatusDimensionAndStatusesMap.keySet())
			{
			int scType = aDimensionKey;
			ExtendedBasicSearchCriteria aTmpSC = itsExtendedSearchCriteriaMap.get(scType);
			if(aTmpSC != null)
				{
				JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", 2);
				List<WorkflowStatus> statusesList = itsWorkflowStatusDimensionAndStatusesMap.get(scType);
				Collections.sort(statusesList, new WorkflowStatus().statusNameSorter);
				StringBuilder specialSearchItem = new StringBuilder();
				specialSearchItem.append("Any");
				if(includeNoneOption)
					{
					specialSearchItem.append(",");
					specialSearchItem.append("None");
					}
				// Dimensions 3, 5 and 9 use a different list configuration from the others
				if(scType != 5 && scType != 3 && scType != 9)
					{
					statusCheckboxList = new WorkflowStatusCheckBoxList(statusesList, false, 6, "", "Any",
							specialSearchItem.toString(), false, false, null, true);
					}
				else
					{
					statusCheckboxList = new WorkflowStatusCheckBoxList(statusesList, true, 6, "", "Any",
							specialSearchItem.toString(), false, false, null, false);
					}
				String aSelectedValue = itsExtendedSearchCriteriaMap.get(scType).getDefaultValue();
				// Only a non-empty saved value is pre-selected, and the default value is not
				// applied to the widget.
				if(!StringUtils.isNullOrEmpty(aTmpSC.getValue()))
					{
					aSelectedValue = aTmpSC.getValue();
					statusCheckboxList.setSelectedValue(aSelectedValue, true);
					}
				statusCheckboxList.addFocusListener(aStudyCriteriaFocusAdapter);
				itsWorkflowStatusDimensionAndWidgetMap.put(scType, statusCheckboxList);
				itsWorkflowStatusDimensionAndLabelMap.put(scType, aLabel);
				}
			}
		}

	/**
	 * Linear search by exact, case-sensitive tag name. It returns null when no available tag
	 * matches.
	 */
	private TeachingTag getAvailableTeachingTag(String theTagName)
		{
		for(TeachingTag aTag : itsAvailableTeachingTags)
			{
			if(aTag.getTagName().equals(theTagName))
				{
				return aTag;
				}
			}
		return null;
		}

	/**
	 * Hides the grid while it is rebuilt, removes every component, re-places the visible criteria
	 * in a fixed order, adds or removes the empty-state hint, then shows the grid again. 21 is
	 * GridBagConstraints.LINE_START.
	 */
	private void buildSearchCriteriaPanelBasedOnVisiblity()
		{
		if(itsStudyCriteriaSearchPanel != null)
			{
			itsStudyCriteriaSearchPanel.setVisible(false);
			itsStudyCriteriaSearchPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = 21;
			c.insets = new Insets(0, 0, 0, 0);
			MutableInteger aGridX = new MutableInteger(0);
			MutableInteger aGridY = new MutableInteger(0);
			int aNumColumns = 8;
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.MRN);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTNAME);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTCODE);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTAGE);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.ACCESSIONNUMBER);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.STUDYDESCRIPTION);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PHYSICIAN);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.STATIONNAME);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG1);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG2);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG3);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG4);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG5);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG6);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG7);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG8);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG9);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG10);
			aGridY.setValue(aGridY.intValue() + 1);
			aGridX.setValue(0);
			displayAddMessgaeIfNoVisibleCriteria();
			itsStudyCriteriaSearchPanel.setVisible(true);
			}
		}

	/**
	 * Adds the hint across 6 columns at row 0 when nothing is visible, otherwise removes it.
	 * Removing a component that is not in the container has no effect, so this is harmless after a
	 * rebuild.
	 */
	private void displayAddMessgaeIfNoVisibleCriteria()
		{
		if(isAllSearchCriteriaInvisible())
			{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = 21;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 6;
			gbc.insets.set(2, 20, 8, 20);
			itsStudyCriteriaSearchPanel.add(addSearchCriteriaMsgLabel, gbc);
			}
		else
			{
			itsStudyCriteriaSearchPanel.remove(addSearchCriteriaMsgLabel);
			}
		}

	/**
	 * Returns false as soon as any basic criterion, including the fixed date and type entries, or
	 * any dimension criterion reports isVisible. Otherwise the answer depends only on whether any
	 * teaching tag is visible. Temporary visibility does not count here.
	 */
	private boolean isAllSearchCriteriaInvisible()
		{
		for(BasicSearchCriteria criteria : itsTypeAndSearchCriteriaMap.values())
			{
			if(criteria != null && criteria.isVisible())
				{
				return false;
				}
			}
		for(ExtendedBasicSearchCriteria criteria : itsExtendedSearchCriteriaMap.values())
			{
			if(criteria != null && criteria.isVisible())
				{
				return false;
				}
			}
		return itsVisibleTeachingTags.isEmpty();
		}

	/**
	 * The result table sits in a scroll pane with an empty inset and a gray line border. The
	 * message label sits above it, and "Before" is BorderLayout.BEFORE_LINE_BEGINS.
	 */
	private JPanel getResultPanel()
		{
		JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
		aBottomPanel.setLayout(new BorderLayout());
		aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		aBottomPanel.add(getMessageLabel(), "Before");
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout(new BorderLayout());
		itsResultScrollPane = new JScrollPane();
		itsResultScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(Color.GRAY)));
		aPanel.add(itsResultScrollPane, "Center");
		aPanel.add(aBottomPanel, "North");
		itsResultScrollPane.add(itsQueryResultTable);
		itsResultScrollPane.setViewportView(itsQueryResultTable);
		return aPanel;
		}

	/**
	 * The import and Cancel buttons are placed at the trailing edge ("After" is
	 * BorderLayout.AFTER_LINE_ENDS, and FlowLayout 0 is FlowLayout.LEFT). Cancel's visibility is
	 * later managed by addCloseButtonHandler.
	 */
	private JPanel getActionPanel()
		{
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout(new BorderLayout());
		JPanel anActionPanel = WidgetFactory.getInstance().getJPanel();
		anActionPanel.setLayout(new FlowLayout(0, 5, 0));
		itsImportButton = WidgetFactory.getInstance().getJButton("Load as Foreign Studies");
		anActionPanel.add(itsImportButton);
		itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");
		anActionPanel.add(itsCloseButton);
		aPanel.add(anActionPanel, "After");
		return aPanel;
		}

	/**
	 * The constant names double as the tokens in configuration and preference strings, for example
	 * "MRN,PATIENTNAME,CUSTOMTAG3". valueOf resolves custom tags by name, and CUSTOMTAG1 to
	 * CUSTOMTAG10 are the only such constants, so custom tag positions range from 1 to 10.
	 */
	public enum SearchCriteriaType
		{
		RECENTPATIENTS, MRN, PATIENTNAME, ACCESSIONNUMBER, PATIENTCODE, STATIONNAME, MODALITY, SEARCHTYPE, PATIENTAGE, STUDYDESCRIPTION, PHYSICIAN, DATERANGE, STARTDATE, ENDDATE, IPID, DUEIN, LOCKEDBY, FACILITY, DATEOFBIRTH, CUSTOMTAG1, CUSTOMTAG2,
		CUSTOMTAG3, CUSTOMTAG4, CUSTOMTAG5, CUSTOMTAG6, CUSTOMTAG7, CUSTOMTAG8, CUSTOMTAG9, CUSTOMTAG10,
		LOCATION, PATIENTCLASS, ORDERSTATUS, SPECIALTY, ORDERPRIORITY, STUDYSTATUS, RESERVATION, REGION,ASSIGNMENT, INCLUDEORDERS, QCCRITERIA
		}

	/**
	 * A selectable range: itsName is what Swing lists display through toString, itsType drives
	 * toHours and the custom-date handling, and itsQueryValue is what the search and preferences
	 * store.
	 */
	public static class DateRange
		{
		String itsName;
		DateRangeType itsType;
		String itsQueryValue;
		private static final String ONE_MONTH_IN_DAYS = "30";
		public static final int ONE_DAY_IN_HRS = 24;
		private static final String ONE_YEAR_IN_DAYS = "365";
		private static final String SIX_MONTHS_IN_DAYS = "183";

		public DateRange(String theName, DateRangeType theType, String theQueryvalue)
			{
			itsName = theName;
			itsType = theType;
			itsQueryValue = theQueryvalue;
			}

		public String getName()
			{
			return itsName;
			}

		public void setName(String theName)
			{
			itsName = theName;
			}

		public String getQueryValue()
			{
			return itsQueryValue;
			}

		public void setQueryValue(String theQueryvalue)
			{
			itsQueryValue = theQueryvalue;
			}

		public DateRangeType getType()
			{
			return itsType;
			}

		public void setType(DateRangeType theType)
			{
			itsType = theType;
			}

		/**
		 * JComboBox and JList use this to get the displayed label, so the name shows up in those
		 * Swing components.
		 */
		@Override
		public String toString()
			{
			return itsName;
			}

		/*
		 * This gets the relevant DateRange type along with query value depending on the requested Input String. (ex: 'LAST6MONTHS') 
		 */
		public static DateRange fromString(String theInputString)
			{
			DateRange aDateRange = null;
			/*
			 * The input theInputString is a single word identifier such as NORESTRICTION (without spaces) representing the DateRangeType.
			 * 
			 * Alternatively it may contain a number of days formatted like "7" or "7D" or a number of hours formatted
			 * like "12H" (note the case).
			 */
			String aRequestedDateRange = theInputString.trim();
			
			/*
			 * First check for a plain number, which is taken as the number of days.
			 * 
			 * This will match "7", "8" but not "5M", "0"
			 */
			if(aRequestedDateRange.matches("^[1-9][0-9]*$"))
				{
				// A plain number is a day count: "7" gives "Last 7 Days" of type LASTXDAYS with
				// query value "7".
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Days", DateRangeType.LASTXDAYS, aRequestedDateRange);
				}
			/*
			 * The statement is expected to matches hour type words.
			 * 
			 * This will match "7H", "8H" but not "5M", "5"
			 */			
			else if(aRequestedDateRange.matches("^[1-9][0-9]*H$"))
				{
				// Drops the trailing H, so "12H" gives query value "12" and the name "Last 12
				// Hours".
				aRequestedDateRange = aRequestedDateRange.substring(0, aRequestedDateRange.length() - 1);
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Hours", DateRangeType.LASTXHOURS, aRequestedDateRange);
				}
			/*
			 * The statement is expected to matches day type words.
			 * 
			 * This will match "7D", "8D" but not "5M", "5"
			 */
			else if(aRequestedDateRange.matches("^[1-9][0-9]*D$"))
				{
				// Drops the trailing D, so "7D" and "7" yield the same range.
				aRequestedDateRange = aRequestedDateRange.substring(0, aRequestedDateRange.length() - 1);
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Days", DateRangeType.LASTXDAYS, aRequestedDateRange);
				}
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LAST6MONTHS.toString()))
				{
				aDateRange = new DateRange("Last 6 Months", DateRangeType.LAST6MONTHS, "183");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LAST12MONTHS.toString()))
				{
				aDateRange = new DateRange("Last 12 Months", DateRangeType.LAST12MONTHS, "365");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.TODAY.toString()))
				{
				aDateRange = new DateRange("Today", DateRangeType.TODAY, "Today");
				}
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.YESTERDAY.toString()))
				{
				aDateRange = new DateRange("Yesterday", DateRangeType.YESTERDAY, "Yesterday");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.THISMONTH.toString()))
				{
				aDateRange = new DateRange("This Month", DateRangeType.THISMONTH, "thisMonth");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LASTMONTH.toString()))
				{
				aDateRange = new DateRange("Last Month", DateRangeType.LASTMONTH, "lastMonth");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.THISYEAR.toString()))
				{
				aDateRange = new DateRange("This Year", DateRangeType.THISYEAR, "thisYear");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LASTYEAR.toString()))
				{
				aDateRange = new DateRange("Last Year", DateRangeType.LASTYEAR, "lastYear");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.CUSTOM.toString()))
				{
				aDateRange = new DateRange("Custom", DateRangeType.CUSTOM, "Custom");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.NORESTRICTION.toString()))
				{
				aDateRange = new DateRange("No Restriction", DateRangeType.NORESTRICTION, "");
				} 
			// Returns null for anything not matched above, and initModel drops those tokens.
			return aDateRange;
			}

		/**
		 * Converts to hours. LASTXHOURS uses its value directly ("12" gives 12), YESTERDAY gives
		 * 24, THISMONTH and LASTMONTH 720, THISYEAR and LASTYEAR 8760. Other types multiply a day
		 * count by 24: "7" gives 168 and LAST6MONTHS ("183") gives 4392. TODAY, CUSTOM and
		 * NORESTRICTION give 0 because their values are not digit strings.
		 */
		public int toHours()
			{
			int aDaystoHours = 0;
			if(itsType == DateRangeType.LASTXHOURS)
				{
				aDaystoHours = StringUtils.isDigitString(itsQueryValue) ? Integer.parseInt(itsQueryValue) : 0;
				} 
			else if(itsType == DateRangeType.YESTERDAY)
				{
				aDaystoHours = daystoHours("1");
				} 
			else if(itsType == DateRangeType.THISMONTH || itsType == DateRangeType.LASTMONTH)
				{
				aDaystoHours = daystoHours(ONE_MONTH_IN_DAYS);
				} 
			else if(itsType == DateRangeType.THISYEAR || itsType == DateRangeType.LASTYEAR)
				{
				aDaystoHours = daystoHours(ONE_YEAR_IN_DAYS);
				} 
			else
				{
				aDaystoHours = daystoHours(itsQueryValue);
				}

			return aDaystoHours;
			}

		/**
		 * Returns 0 for null, empty or non-digit text instead of throwing, so non-numeric query
		 * values map to zero hours.
		 */
		private int daystoHours(String theNumOfDays)
			{
			if(StringUtils.isNullOrEmpty(theNumOfDays) || !StringUtils.isDigitString(theNumOfDays))
				{
				return 0;
				}
			else
				{
				return Integer.parseInt(theNumOfDays) * ONE_DAY_IN_HRS;
				}
			}
		}

	/**
	 * A criterion keyed by SearchCriteriaType. The three-argument constructor allows persisting
	 * values, and only the explicit false form opts out.
	 */
	public static class BasicSearchCriteria extends SearchCriteria
		{
		private SearchCriteriaType itsSearchCriteriaType;
		private String itsValue;

		public BasicSearchCriteria(String theCriteriaName, SearchCriteriaType theType, String theDefaultValue)
			{
			this(theCriteriaName, theType, theDefaultValue, true);
			}

		public BasicSearchCriteria(String theCriteriaName, SearchCriteriaType theType, String theDefaultValue, boolean theAllowPersistValues)
			{
			super(theCriteriaName, theDefaultValue, theAllowPersistValues);
			itsSearchCriteriaType = theType;
			}

		public SearchCriteriaType getSearchCriteriaType()
			{
			return itsSearchCriteriaType;
			}

		@Override
		public String getValue()
			{
			// Modality values are upper-cased on read and stored back, so "ct,mr" saved from any
			// source is returned and kept as "CT,MR".
			if((itsValue != null) && (itsSearchCriteriaType == SearchCriteriaType.MODALITY))
				{
				itsValue = itsValue.toUpperCase();
				}

			return itsValue;
			}

		@Override
		public void setValue(String theValue)
			{
			itsValue = theValue;
			}

		} 
    
    /**
     * 
     * This base class is used to hold the search criteria configuration. It can be used to create different types of criteria
     * with many extra attributes related to search criteria. In this panel, the search criteria type are enumerated
     * in the enum SearchCriteriaType.  
     *
     */
    public static abstract class SearchCriteria
    {
		/** CriteriaName is a name identifier to tag this search criterion */
    	private String itsCriteriaName;
    	    	
    	/** DefaultValue represents the default value of the search criterion */
    	private String itsDefaultValue; 
    	
    	/** Possible values for this search criteria  */
    	private Vector<WorkflowStatus> itsAllValues;
    	
    	/** Stores the visibility of this search criteria */
    	private boolean itsIsVisible = false;
    	
    	/** Stores the temporary visibility of this search criteria in the current session */
    	private boolean itsIsTemporarilyVisible = false;
    	
    	/** Stores if this search criteria is always visible */
    	private boolean itsIsAlwaysVisible = false;
    	
    	/** Stores if the values of the search criteria may be persisted */
    	private boolean itsPersistValues;

    	/** 
    	 * Constructor of search criteria
    	 * @param theCriteriaName    Name of the search criterion
    	 * @param theDefaultValue    Default value of the search criterion
    	 * @param theAllowPersistValues is true if we allow the values from the search criteria to be persisted
    	 */
		public SearchCriteria( String theCriteriaName, String theDefaultValue, boolean theAllowPersistValues )
    	{
    		itsCriteriaName = theCriteriaName;
        	itsDefaultValue = theDefaultValue;
        	itsPersistValues = theAllowPersistValues;
        	
    	}

    	/**
    	 * Gets the current search value of this search criterion.
    	 * @return The current search value of this search criterion
    	 */
    	public abstract String getValue();
       	
    	/** 
    	 * Sets the search value of this search criterion.
    	 * @param theValue The value of this search criterion
    	 */
    	public abstract void setValue(String theValue);

       	/** 
    	 * Gets the possible values of this search criterion
    	 * @return Vector of possible values of this search criterion 
    	 */
    	public Vector<WorkflowStatus> getAllValues()
    	{
    		return itsAllValues;
    	}

    	/**
    	 * Sets the possible values of this search criterion.
    	 * @param itsAllValues Vector of possible values of this search criterion
    	 */
    	public void setAllValues( Vector<WorkflowStatus> itsAllValues )
    	{
    		this.itsAllValues = itsAllValues;
    	}

    	/**
    	 * Gets the name of this search criterion.
    	 * @return The name of this search criterion
    	 */
    	public String getCriteriaName()
    	{
    		return itsCriteriaName;
    	}

    	/**
    	 * Sets the name of this search criteria.
    	 * @param theCriteriaName The name of this search criteria
    	 */
    	public void setCriteriaName( String theCriteriaName )
    	{
    		itsCriteriaName = theCriteriaName;
    	}

    	/**
    	 * Gets the default value of this search criterion.
    	 * @return The default value of this search criterion
    	 */
    	public String getDefaultValue()
    	{
    		return itsDefaultValue;
    	}
    	
    	/**
    	 * Sets the default value of this search criterion.
    	 * @param theDefaultValue The default value of this search criterion
    	 */
    	public void setDefaultValue( String theDefaultValue )
    	{
    		itsDefaultValue = theDefaultValue;
    	}
    	
    	/**
    	 * Determines if this search criterion is visible in the current session.
    	 * @return Flag indicating visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isVisible()
    	{
    		return itsIsVisible;
    	}

    	/**
    	 * Sets the visibility of this search criterion. A criterion that is always visible stays visible.
    	 * @param isVisible Flag indicating visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public void setIsVisible( boolean isVisible )
    	{
    		itsIsVisible = isVisible;
    		
    		if ( itsIsAlwaysVisible )
    			itsIsVisible = true;
    	}

    	
    	/**
    	 * Determines if this search criterion is temporarily visible in the current session.
    	 * @return Flag indicating temporary visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isTemporarilyVisible()
    	{
    		return itsIsTemporarilyVisible;
    	}
    	
    	/**
    	 * Sets whether this search criterion is always visible; if so, it is also made visible.
    	 * @param isAlwaysVisible Flag indicating if this search criterion is always visible
    	 */
    	public void setIsAlwaysVisible( boolean isAlwaysVisible)
    	{
    		itsIsAlwaysVisible = isAlwaysVisible;
    		
    		// Turning always-visible off leaves itsIsVisible as it was.
    		if ( itsIsAlwaysVisible )
    			itsIsVisible = true;
    	}
    	
    	/**
    	 * Determines if this search criterion is always visible.
    	 * @return Flag indicating always visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isAlwaysVisible()
    	{
    		return itsIsAlwaysVisible;
    	}
    	    	
    	/**
    	 * Sets the temporary visibility of this search criterion in the current session.
    	 * @param isTemporarilyVisible Flag indicating temporary visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public void setIsTemporarilyVisible( boolean isTemporarilyVisible )
    	{
    		itsIsTemporarilyVisible = isTemporarilyVisible;
    	}
    	
    	/**
    	 * Determines if the values of this search criterion may be persisted.
    	 * @return true if the values may be persisted
    	 */
    	public boolean allowPersistValues()
    	{
    		return itsPersistValues;
    	}

    	/**
    	 * Gets the String representation of this search criterion.
    	 * @return The String representation of this search criterion
    	 */
    	public String toString()
    	{
    		return itsCriteriaName;
    	}
    }
    
    /**
     * ActionPerformed event handler.
     * @param theEvent Event generated by item on panel
     */
	public void actionPerformed( ActionEvent theEvent )
	{
		// Dispatches on the source of the event to one of the four buttons.
		final Object aSource = theEvent.getSource();
		
		if ( aSource.equals( itsSearchButton ) )
		{
			executeSearchActionCommand( true );
		}
		else if ( aSource.equals( itsResetButton ) )
		{	
			clearSearchFields();
		}
		else if ( aSource.equals( itsImportButton ) )
		{
		    // Import needs both a container and its patient dashboard. After importing,
		    // disposeRequest fires the close listeners so the host can close the page.
		    if(itsImageViewerContainer != null && itsImageViewerContainer.getPatientDashboard() != null){
		        importAsForeignStudiesToDashboard(getSelectedStudies(), itsImageViewerContainer.getStudyManager());
		        disposeRequest();
		    }
		}
		else if ( aSource.equals( itsQueryRetrieveButton ) )
		{
			OSCDICOMQueryRetrievePanel.showDICOMQRPanel(null, this, itsImageViewerContainer);
		}
	} 
	
	/**
	 * Clear the search fields
	 */
	private void clearSearchFields()
	{
		// Resets every input widget to its empty or initial state. The criterion objects keep
		// their values until the next search stores the widgets' contents again, so a reset alone
		// does not change what is saved. The recent-patients field is left empty rather than set
		// back to "10".
		itsPatientStudyDatePanel.reset();
		
		showMessage("Please enter the search criteria and click Search button to find studies.");
		
		itsNumRecentPatientsInputField.setText("");
		
		for (SearchCriteriaType stc : this.itsTypeAndWidgetMap.keySet())
		{
			Object obj = this.itsTypeAndWidgetMap.get(stc);
			if (obj instanceof AutoCompleteTextField)
			{
				((AutoCompleteTextField)obj).setText("");
			}
		}
		
		if (itsPtIDIssuer != null)
        {
			itsPtIDIssuer.reset();
			itsPtIDIssuer.repaint();
        }
		
		if (itsStudyStatus != null)
		{
			itsStudyStatus.reset();
			itsStudyStatus.repaint();
		}
		
		if (itsModality != null)
		{
			itsModality.reset();
			itsModality.repaint();
		}
		
		if (itsTeachingTagsPanel != null)
		{
			this.itsTeachingTagsPanel.reset();
		}
		
		for(Component inputComp:this.itsWorkflowStatusDimensionAndWidgetMap.values()){
		    if(inputComp instanceof CheckBoxList){
                final CheckBoxList aList = (CheckBoxList) inputComp;
    		        aList.reset();
		    }
		}

	}
	
	/**
	 * Collects the UIDs already loaded as primary, foreign and prior studies and skips selected
	 * studies among them. With A as the primary study and A and B selected, only B is imported. A
	 * failed import is logged and the remaining studies are still tried.
	 */
	private void importAsForeignStudiesToDashboard(ArrayList<OSCStudySummary> theSelectedStudies, StudyManager theStudyManager){
	    
	    if(theStudyManager != null && theSelectedStudies != null){
	        Set<String> currentlyLoadedStudyInstanceUIDs = new HashSet<String>();
	        currentlyLoadedStudyInstanceUIDs.add(theStudyManager.getPrimaryStudyUID());
	        currentlyLoadedStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getForeignStudyInstanceUids()));
	        currentlyLoadedStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getPriorsStudyInstanceUids()));
	        for(OSCStudySummary aStudySummary: theSelectedStudies){
	            if(!currentlyLoadedStudyInstanceUIDs.contains(aStudySummary.getStudyInstanceUID())){
	                try {
	                    importAsForeignStudy(aStudySummary, theStudyManager);
	                } catch (Exception e) {
	                    itsLogger.error("Failed to import as a foreign study.", e);
	                }
	            }
	        }
	    }
	}
	/**
	 * This method imports a foreign study from the selected study summary.
	 * @param theSummary The summary of the study to import
	 * @param theStudyManager The study manager that imports the study
	 * @throws Exception if the summary or the study manager is null
	 */
	private void importAsForeignStudy(final OSCStudySummary theSummary, final StudyManager theStudyManager) throws Exception
	{
		if(theStudyManager != null && theSummary != null){
			theStudyManager.importAsForeignStudy(theSummary.getStudyLocator(), theSummary.getStudyInstanceUID());
		}
		else
		{
			throw new Exception("Unable to import the selected study to the patient dashboard. Study Summary is " + theSummary);
		}
	}
	
	/**
	 * The model's own selection, which comes from the table's select column.
	 */
	private ArrayList<OSCStudySummary> getSelectedStudies()
    {
		return itsQueryResultDataModel.getSelectedStudies();
    }

    /**
     * Collects the search criteria from the input widgets and starts a search.
     */
    public void executeSearchActionCommand(boolean theShowErrorDialog)
    {
        //If there is an input error, then return.
        String aUserInputErrorString = getUserInputErrorString();

        // Validation runs first, and any error returns before criterion values or history change.
        // JOptionPane type 2 is WARNING_MESSAGE, but showMessage only writes the text into the
        // label. With theShowErrorDialog false the error is only logged.
        if(!aUserInputErrorString.equals(""))
        {
            if(theShowErrorDialog)
                showMessage(this, aUserInputErrorString, "", 2);
            itsLogger.error(aUserInputErrorString);
            return;
        }

        //Create the appropriate search criteria object based on the user input.
        MultivariantSearchCriteria aMVSearchCriteria = null;
        boolean aSearchCriteriaIsEntered = false;

        if(itsStudyCriteriaSearchRB.isSelected())
        {
            aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
            // For each text criterion below, the field text becomes part of the search only if it
            // is non-empty and the criterion is visible. The criterion value and history are
            // updated whenever the widget exists, so a hidden field's text is still stored but not
            // sent.
            BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN);

            if(itsTypeAndWidgetMap.get(SearchCriteriaType.MRN) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.MRN)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientID(((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.MRN)).getText());
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientName(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE);

            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientCode(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientAge(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setAccessionNumber(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setStudyDescription(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPhysician(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setStationName(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag1(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag2(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag3(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag4(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag5(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag6(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag7(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag8(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag9(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag10(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.IPID);
            if(itsPtIDIssuer != null)
            {
                // Selected issuers are joined with a backslash. "Any" is stored as the criterion
                // value but is not sent and does not count as an entered criterion.
                String anInputValue = itsPtIDIssuer.getSelectedItems("\\");
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    if(!anInputValue.equals("Any"))
                    {
                        aMVSearchCriteria.setPtIDIssuer(anInputValue);
                        aSearchCriteriaIsEntered = true;
                    }
                    aCriteria.setValue(anInputValue);
                }
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MODALITY);
            if(itsModality != null)
            {
                // "Any" is stored but not sent, the same as for issuers.
                String anInputValue = itsModality.getSelectedItems();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    if(!anInputValue.equals("Any"))
                    {
                        aMVSearchCriteria.setModality(anInputValue);
                        aSearchCriteriaIsEntered = true;
                    }
                    aCriteria.setValue(anInputValue);
                }
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYSTATUS);
            if(itsStudyStatus != null)
            {
                String anInputValue = itsStudyStatus.getSelectedItems();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    if(!anInputValue.equals("Any"))
                    {
                        StringBuffer aStatusBuffer = new StringBuffer();
                        // Display names are turned into status IDs through getStudyStatusID before
                        // sending. A name with no matching ID contributes no ID to the list.
                        StringTokenizer aStatusValue = new StringTokenizer(anInputValue, ",");
                        while (aStatusValue.hasMoreElements())
                        {
                            if(aStatusBuffer.length() > 0)
                                aStatusBuffer.append(",");

                            String aStudyStatusId = getStudyStatusID((String) aStatusValue.nextElement());
                            if(aStudyStatusId != null)
                                aStatusBuffer.append(aStudyStatusId);
                        }

                        aMVSearchCriteria.setStudyStatus(aStatusBuffer.toString());
                        aSearchCriteriaIsEntered = true;
                    }
                    aCriteria.setValue(anInputValue);
                }
            }
            // Every visible or temporarily visible dimension adds an entry of comma-separated
            // status IDs with "Any" skipped and "None" sent as literal text. A dimension showing
            // only "Any" still adds an empty string. A non-empty map alone marks criteria as
            // entered.
            Map<Integer,String> workflowStatuses = new HashMap<Integer,String>();
            for (int scType :itsExtendedSearchCriteriaMap.keySet())
            {
            	ExtendedBasicSearchCriteria extendedBasicCriteria = itsExtendedSearchCriteriaMap.get(scType);
            	
            	if(extendedBasicCriteria.isVisible() || extendedBasicCriteria.isTemporarilyVisible())
            	{
                    Component inputComp = itsWorkflowStatusDimensionAndWidgetMap.get(scType);
                    if (inputComp instanceof WorkflowStatusCheckBoxList) {
                        WorkflowStatusCheckBoxList aList = (WorkflowStatusCheckBoxList) inputComp;
                        List<WorkflowStatus> anSelectedStatuses = aList.getSelectedStatusItems();
                        StringBuffer aStatusBuffer = new StringBuffer();
                        for (WorkflowStatus status : anSelectedStatuses) {
                            if(!StringUtils.isNullOrEmpty(status.getWorkFlowDisplayName()) && !status.getWorkFlowDisplayName().equals("Any"))
                            {
                                if(aStatusBuffer.length() > 0)
                                    aStatusBuffer.append(",");
                                if("None".equalsIgnoreCase(status.getWorkFlowDisplayName()))
                                    aStatusBuffer.append("None");
                                String aStudyStatusId = status.getWorkFlowStatusID();
                                if(aStudyStatusId != null && !"None".equals(aStudyStatusId))
                                    aStatusBuffer.append(aStudyStatusId);
                            }
                        }
                        workflowStatuses.put(scType,aStatusBuffer.toString());
                    }
                }
            }
            if(workflowStatuses != null && workflowStatuses.size() >0)
            {
                aMVSearchCriteria.setWorkflowStatuses(workflowStatuses);
                aSearchCriteriaIsEntered = true;
            }

            if(itsTeachingTagsPanel != null)
            {
                TagsPanel aTagsPanel = itsTeachingTagsPanel.getTagsPanel();

                if(aTagsPanel != null)
                {
                    // Values from the tag widgets refresh the stored tag values. Each non-empty
                    // value becomes a search criterion and is prepended to that tag's history.
                    List<TeachingTagMetadata> aTagValuesList = aTagsPanel.getAllValues();
                    for (TeachingTagMetadata aValue: aTagValuesList)
                    {
                        if(itsTeachingTagValues.containsKey(aValue.getTagName()))
                            itsTeachingTagValues.get(aValue.getTagName()).setValue(aValue.getValue());
                        else
                            itsTeachingTagValues.put(aValue.getTagName(), aValue);
                        
                        if (!StringUtils.isNullOrEmpty(aValue.getValue()))
                        {
                            aMVSearchCriteria.addTeachingTagCriteria(aValue);
                            aSearchCriteriaIsEntered = true;

                            addUserInputToHistory(aValue.getTagName(), aValue.getValue(), false);
                        }
                    }
                }

                DateRangeQueryPanel aUseDatePanel = itsTeachingTagsPanel.getUseDateQueryPanel();
                if(aUseDatePanel != null)
                {
                    DateRange aDateRange = aUseDatePanel.getSelectedDateRange();
                    if(aDateRange != null)
                    {
                        aMVSearchCriteria.setUseDateRange(aDateRange);
                        // The range is stored as the USEDATE value so the selector comes back to
                        // it next time. No Restriction does not count as an entered criterion.
                        updateTeachingTagValue("USEDATE", aDateRange.getQueryValue());
                        if(aDateRange.getType() != DateRangeType.NORESTRICTION)
                            aSearchCriteriaIsEntered = true;
                        if(aDateRange.getType() == DateRangeType.CUSTOM)
                        {
                            String aStartDate = aUseDatePanel.getStartDate();
                            if (aStartDate != null)
                                aMVSearchCriteria.setUseStartDate(aStartDate);
                            updateTeachingTagValue("USEDATESTARTDATE", aStartDate);

                            String anEndDate = aUseDatePanel.getEndDate();
                            if (anEndDate != null)
                                aMVSearchCriteria.setUseEndDate(anEndDate);
                            updateTeachingTagValue("USEDATEENDDATE", anEndDate);
                        }
                    }
                }
            }
        }
        else if(itsNumRecentPatientsSearchRB.isSelected())
        {
            // Only the count is sent in this mode, with no study criteria.
            aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.RECENTPATIENTS);
            String anInputValue = itsNumRecentPatientsInputField.getText();
            if (!StringUtils.isNullOrEmpty(anInputValue)) {
                aMVSearchCriteria.setNumRecentPatients(anInputValue);
                aSearchCriteriaIsEntered = true;

                BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);
                if(aCriteria != null)
                {
                    aCriteria.setValue(anInputValue);
                    addUserInputToHistory(aCriteria, anInputValue, false);
                }
            }
        }

        // Stored in both modes so the next construction restores the same radio selection.
        BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SEARCHTYPE);
        if(aCriteria != null)
            aCriteria.setValue(itsNumRecentPatientsSearchRB.isSelected() ? "RecentPatients" : "StudyCriteria");

        DateRange aDateRange = itsPatientStudyDatePanel.getSelectedDateRange();

        // The main date range applies in both modes. Any range other than No Restriction counts as
        // a criterion, and custom start and end dates are saved for the next session.
        if(aDateRange != null)
        {
            aMVSearchCriteria.setDateRange(aDateRange);
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DATERANGE);
            if(aCriteria != null)
            {
                aCriteria.setValue(aDateRange.getQueryValue());
                if(aDateRange.getType() != DateRangeType.NORESTRICTION)
                    aSearchCriteriaIsEntered = true;
            }
            if(aDateRange.getType() == DateRangeType.CUSTOM)
            {
                String aStartDate = itsPatientStudyDatePanel.getStartDate();
                if (aStartDate != null)
                    aMVSearchCriteria.setStartDate(aStartDate);

                aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STARTDATE);
                if(aCriteria != null)
                    aCriteria.setValue(aStartDate);

                String anEndDate = itsPatientStudyDatePanel.getEndDate();
                if (anEndDate != null)
                    aMVSearchCriteria.setEndDate(anEndDate);

                aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ENDDATE);
                if(aCriteria != null)
                    aCriteria.setValue(anEndDate);
            }
        }

        // Nothing to search on: only the message changes, and the previous results stay.
        if(!aSearchCriteriaIsEntered)
        {
        	if(theShowErrorDialog)
            showMessage(this, "Please enter the search criteria.", "Missing Search Criteria",
                            2);
        	
        }
        else
        {
            try
            {
                //Start the search thread
                itsSpinningProgressIndicator = new SpinningProgressIndicator(this);
                // Search is disabled until the results or an error re-enable it. Old rows are
                // detached from this listener before the model is cleared, so they no longer route
                // action clicks here.
                itsSearchButton.setEnabled(false);
                itsMessageLabel.setText("Searching...");
                int aRowCount = itsQueryResultDataModel.getRowCount();
                for (int aRowIndex=0; aRowIndex<aRowCount; aRowIndex++)
                {
                    OSCStudySummary studySummaryAt = itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
                    studySummaryAt.removeOSCActionCommandListener(this);
                }
                itsQueryResultDataModel.clear();
                itsThread = null;
                // A fresh runnable and thread for each search, started at maximum priority. Its
                // run ends any previous query before starting this one.
                itsVisionServerSearchThread = new SearchThread(itsServerURL, aMVSearchCriteria, true);
                itsThread = new Thread(itsVisionServerSearchThread);
                itsThread.setPriority(Thread.MAX_PRIORITY);
                itsThread.start();

            }
            catch (Exception anException)
            {
            	// If starting the thread fails, Search and the spinner are restored on the event
            	// thread, since no completion callback will come.
            	if(theShowErrorDialog)   
            	    showMessage(this, "Exception occurred during search: " + anException.getMessage(), "", 2);
                itsLogger.error("Exception occurred during search", anException);
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        itsSearchButton.setEnabled(true);
                        if(itsSpinningProgressIndicator != null)
                        {
                            itsSpinningProgressIndicator.dispose();
                            itsSpinningProgressIndicator = null;
                        }
                    }
                });
            }
        }
    }
	
	/**
	 * Sets the value of the given teaching tag, adding the tag metadata
	 * if it is not present yet.
	 */
	private void updateTeachingTagValue(String theTagName, String theTagValue)
	{
		// Updates the existing metadata in place, or adds a new entry named after the tag so later
		// saves include it.
		if(itsTeachingTagValues.containsKey(theTagName))
		{	
			//tag already exists in the map
			itsTeachingTagValues.get(theTagName).setValue(theTagValue);
		}
		else
		{
			TeachingTagMetadata attm = new TeachingTagMetadata();

			attm.setTagName(theTagName);
			attm.setValue(theTagValue);

			itsTeachingTagValues.put(theTagName, attm);
		}
	}

	
	/**
	 * Sets the value entered by the user on the basic search criteria
	 * and adds it to the user input history.
	 * 
	 * @param theBasicSearchCriteria
	 * @param theInputValue
	 */
	private void updateBasicSearchCriteriaValueAndHistory(
			BasicSearchCriteria theBasicSearchCriteria, String theInputValue)
	{
		// The value is stored even when empty, so clearing a field clears its saved value. Only
		// non-empty text is added to history, at the front.
		if(theBasicSearchCriteria != null)
		{
			theBasicSearchCriteria.setValue(theInputValue);
			
			if(!StringUtils.isNullOrEmpty(theInputValue))
			{
				addUserInputToHistory(theBasicSearchCriteria, theInputValue, false);
			}
		}
	}

	/**
	 * Obtains the user inputs and checks the input value for known
	 * invalid entry cases. Returns an error string to be displayed in
	 * an error dialog.
	 * @return the error string, empty if all inputs are valid
	 */
	private String getUserInputErrorString()
	{		
		// Collects every validation failure into one message, prefixed once, and returns an empty
		// string when all input is valid.
		StringBuilder anErrorMessage = new StringBuilder();
     
		BasicSearchCriteria aCriteria= null;
		String anInputValue= null;
		String aDateErrorString = itsPatientStudyDatePanel.getErrorString();		
			
		// Get the error string from the DateRangeQueryPanel		
		if(!StringUtils.isNullOrEmpty(aDateErrorString))
		{			
			appendToUserInputErrorString(anErrorMessage,aDateErrorString);
		}
		
				
		if(itsStudyCriteriaSearchRB.isSelected())
		{
		
			// Patient Code should be numeric with optional dashes
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE);
			if(aCriteria!=null && aCriteria.isVisible() && itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)!=null)
			{        
				anInputValue = ((AutoCompleteTextField)itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)).getText();    
        
				if(!StringUtils.isNullOrEmpty(anInputValue))
				{          
					// Digits and dashes only: "123-45" passes, "12a" fails, and an empty field is
					// skipped.
					String aPattern = "[\\d-]*";
              
					if(!Pattern.matches(aPattern, anInputValue))
					{
						final String aPatientCodeErrorString = "Patient Code should be numerical with optional dashes. ";
						appendToUserInputErrorString(anErrorMessage,aPatientCodeErrorString);            
					}
				}        
			}
      
			//Patient Age should be entered in the format of X[D|W|M|Y] or X[D|W|M|Y]-X[D|W|M|Y]
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE);
			if(aCriteria!=null && aCriteria.isVisible() && itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)!=null)
			{        
				anInputValue = ((AutoCompleteTextField)itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)).getText();    
        
				if(!StringUtils.isNullOrEmpty(anInputValue))
				{     
					anInputValue = anInputValue.trim();
              
					// One to three digits with an optional D, W, M or Y in either case, or two
					// such parts joined by a dash. "45", "6M" and "2y-10Y" pass, while "1000" and
					// "5 Y" fail.
					if(!Pattern.matches("^\\d{1,3}[DWMYdwmy]?$",anInputValue) && 
							!Pattern.matches("^\\d{1,3}[DWMYdwmy]?-\\d{1,3}[DWMYdwmy]?$",anInputValue))
					{
						final String aPatientAgeErrorString = "Patient Age should be in the format of X[D|W|M|Y] or X[D|W|M|Y]-X[D|W|M|Y]. ";
						appendToUserInputErrorString(anErrorMessage,aPatientAgeErrorString);
					}	
				}        								
			}
      
			// Get the error message from the teaching tags panel
			if (itsTeachingTagsPanel != null)
			{
				aDateErrorString = itsTeachingTagsPanel.getErrorString();
				if(!StringUtils.isNullOrEmpty(aDateErrorString))
				{
					appendToUserInputErrorString(anErrorMessage,aDateErrorString);
				}
				
				// Validate the tag values and append any validation error
				TagsPanel theTagsPanel = itsTeachingTagsPanel.getTagsPanel();
				if (theTagsPanel != null)
				{				
					// Called with true before getValidationError is read, so the error reflects
					// the values just gathered.
					theTagsPanel.getAllValues(true);
					if (!theTagsPanel.getValidationError().isEmpty())						
					{
						appendToUserInputErrorString(anErrorMessage,theTagsPanel.getValidationError());
					}
				}
			}
		}
		else		
		{
			//num of patients that can be entered should be an integer greater than 0
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);      
			anInputValue = itsNumRecentPatientsInputField.getText();    
			if(!StringUtils.isNullOrEmpty(anInputValue) && aCriteria!=null)
			{     
				String aPattern = "\\d+";
				String aRecentPatientsErrorString = "Recently Modified Patients should be an integer greater than 0. ";
				
				// Digits only, then at least 1. "0" fails, "abc" fails, and a number too large for
				// int makes parseInt throw, which is caught and reported with the same message.
				if(!Pattern.matches(aPattern, anInputValue))
				{
					appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
				}
				else
				{
					try
					{
						if(Integer.parseInt(anInputValue) < 1)
						{
							appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
						}
					}
					catch (Exception anException)
					{
						appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
					}	
				}
			}		
		}
		return anErrorMessage.toString();
	}


	private void appendToUserInputErrorString(StringBuilder theOrig, String theNewString)
	{
		// The prefix is added only before the first message. Each message ends with a space, so
		// several read as consecutive sentences.
		if(theOrig.length() == 0)
		{
			theOrig.append("Invalid user input: ");
		}
		
		theOrig.append(theNewString);
	}

	/**
	 * Adds the user input to the history list of the given search criteria
	 * type, unless it is already present.
	 * @param theSearchCriteria the search criteria
	 * @param theText input value which is entered by user
	 * @param isAppendToList true to add at the end, false to add at the start
	 */
	private void addUserInputToHistory(BasicSearchCriteria theSearchCriteria, String theText,
			boolean isAppendToList) 
	{
		// Exact, case-sensitive duplicates are ignored and not moved. New searches prepend, so [b,
		// a] plus c becomes [c, b, a] while b leaves the list unchanged. Loaders append to keep
		// the saved newest-first order.
		if(theText != null)
		{
			List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theSearchCriteria.getSearchCriteriaType());
		      
			if (aListOfUserInputs == null)
			{
				aListOfUserInputs = new ArrayList<String>();
				itsSearchCriteriaHistory.put(theSearchCriteria.getSearchCriteriaType(), aListOfUserInputs);
			}
		      
			// check for user input duplicates. 
			Iterator<String> iterator = aListOfUserInputs.iterator();
			while(iterator.hasNext())
			{
				String string = iterator.next();
				if(string != null)
				{
					if(string.equals(theText))
					{
						return; 
					}
				}
			}
		      
			if(isAppendToList)
			{
				aListOfUserInputs.add(theText);
			}
			else
			{
				aListOfUserInputs.add(0,theText);
			}			      
		}
	}

	/**
	 * Adds the user input to the history list of the given teaching tag,
	 * unless it is already present.
	 * @param theTeachingTagName name of the teaching tag
	 * @param theText input value which is entered by user
	 * @param isAppendToList true to add at the end, false to add at the start
	 */
	private void addUserInputToHistory(String theTeachingTagName, String theText,
			boolean isAppendToList) 
	{
		// Same rules as the criterion version, keyed by teaching-tag name in
		// itsTeachingTagHistory.
		if(theText != null)
		{
			List<String> aListOfUserInputs = itsTeachingTagHistory.get(theTeachingTagName);
		      
			if (aListOfUserInputs == null)
			{
				aListOfUserInputs = new ArrayList<String>();
				itsTeachingTagHistory.put(theTeachingTagName, aListOfUserInputs);
			}
		      
			// check for user input duplicates. 
			Iterator<String> iterator = aListOfUserInputs.iterator();
			while(iterator.hasNext())
			{
				String string = iterator.next();
				if(string != null)
				{
					if(string.equals(theText))
					{
						return; 
					}
				}
			}
		      
			if(isAppendToList)
			{
				aListOfUserInputs.add(theText);
			}
			else
			{
				aListOfUserInputs.add(0,theText);
			}			      
		}
	}
		
	 /**
	  * A popup of check-box items, one per criterion, that toggles persistent visibility. Each
	  * change rebuilds the layout through notifyResizableListener, saves preferences and refits
	  * the split pane.
	  */
	 public class ShowStudyCriteriaPopUpMenu extends JPopupMenu
	  {
		private static final long serialVersionUID = 1L;
		private Vector<BasicSearchCriteria> itsSearchCriteriaList;
		private Vector<ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaList;
	    
	    /**
	     * Button at which the menu is shown
	     */
	    private JButton itsButton;
	    
	    public ShowStudyCriteriaPopUpMenu(JButton theButton,
	        Vector<BasicSearchCriteria> theSearchCriteriaList, Vector<ExtendedBasicSearchCriteria> theListExtendedSearchCriteria)
	    {
	      itsButton=theButton;
	      itsSearchCriteriaList=theSearchCriteriaList;
	      itsExtendedSearchCriteriaList=theListExtendedSearchCriteria;
	    }
	    
	    public void initGUI()
	    {
	      try
	      {
	        int aVisibilityPopupMenuSize=itsSearchCriteriaList.size();
	        final JCheckBoxMenuItem[] itsStudyCriteriaSearchCheckBoxItem= new JCheckBoxMenuItem[aVisibilityPopupMenuSize];
	        int i=0;
	        for(BasicSearchCriteria aCriteria:itsSearchCriteriaList)
	        {
	          itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteria.getCriteriaName());
	          // The criterion rides on the item as a client property, so the listener can find it
	          // from the event source.
	          itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
	          itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
	          itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener()
	          {
	            public void actionPerformed(ActionEvent theEvent)
	            {
	              for(int i=0;i<itsStudyCriteriaSearchCheckBoxItem.length;i++)
	              {
	                if(theEvent.getSource() == itsStudyCriteriaSearchCheckBoxItem[i])
	                {
	                  Object aClientProperty = itsStudyCriteriaSearchCheckBoxItem[i].getClientProperty("SearchCriteria");
	                  if(aClientProperty == null)
	                  {
	                    return;
	                  }
	                  else if(aClientProperty instanceof BasicSearchCriteria)
	                  {
	                    BasicSearchCriteria aCriteria = (BasicSearchCriteria)aClientProperty;
	                    aCriteria.setIsVisible(itsStudyCriteriaSearchCheckBoxItem[i].isSelected());
	                    // The grid is hidden and emptied first, then notifyResizableListener
	                    // rebuilds both the check-box rows and the text grid at the current width.
	                    itsStudyCriteriaSearchPanel.setVisible(false);
	                    itsStudyCriteriaSearchPanel.removeAll();
	                    // Resize all elements again
	                    notifyResizableListener(itsParentWidth);
	                    savePreferences();
	                  }
	                }
	              }
	              // The divider moves up only when the top area is taller than its content. The
	              // stored top height always follows the new content height.
	              if(itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
	              {
	            	  itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
	              }
	              itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
	            }
	          });
	          add(itsStudyCriteriaSearchCheckBoxItem[i]);
	          i++;
	        }
	        // Null for the text-criteria popup, in which case only basic criteria are listed.
	        if(itsExtendedSearchCriteriaList != null)
	        {
	          aVisibilityPopupMenuSize=itsExtendedSearchCriteriaList.size();
	          final JCheckBoxMenuItem[] itsStudyCriteriaSearchExtedenedCheckBoxItem=new JCheckBoxMenuItem[aVisibilityPopupMenuSize];
	          i=0;
	          for(ExtendedBasicSearchCriteria aCriteria:itsExtendedSearchCriteriaList)
	          {
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteria.getCriteriaName());
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].setSelected(aCriteria.isVisible());
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].addActionListener(new ActionListener()
	            {
	              public void actionPerformed(ActionEvent theEvent)
	              {
	                for(int i=0;i<itsStudyCriteriaSearchExtedenedCheckBoxItem.length;i++)
	                {
	                  if(theEvent.getSource() == itsStudyCriteriaSearchExtedenedCheckBoxItem[i])
	                  {
	                    Object aClientProperty = itsStudyCriteriaSearchExtedenedCheckBoxItem[i].getClientProperty("SearchCriteria");
	                    if(aClientProperty == null)
	                    {
	                      return;
	                    }
	                    else if(aClientProperty instanceof ExtendedBasicSearchCriteria)
	                    {
	                      ExtendedBasicSearchCriteria aCriteria=(ExtendedBasicSearchCriteria)aClientProperty;
	                      aCriteria.setIsVisible(itsStudyCriteriaSearchExtedenedCheckBoxItem[i].isSelected());
	                      itsStudyCriteriaSearchPanel.setVisible(false);
	                      itsStudyCriteriaSearchPanel.removeAll();
	                      // Resize all elements again
	                      notifyResizableListener(itsParentWidth);
	                      savePreferences();                     
	                    }
	                  }
	                }
	                if(itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
	                {
	              	  itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
	                }
	                itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
	              }
	            });
	            
	            add(itsStudyCriteriaSearchExtedenedCheckBoxItem[i]);
	            i++;
	          }
	        }
	        // Shown 25 pixels right of and below the button's origin.
	        show(itsButton,25,25);
	      }
	      catch (final Exception anException)
	     {
	        itsLogger.warn("Error while creating the Pop up Menu."+anException.getMessage());
	     }
	    }
	  }
	
	/**
	 * A popup listing teaching tags in the order a temporary TagsPanel arranges them. Toggling a
	 * tag changes itsVisibleTeachingTags, repopulates the tag panel, updates the empty-state hint
	 * and saves preferences.
	 */
	public class ShowTeachingCriteriaPopUpMenu extends JPopupMenu
	{
		private static final long serialVersionUID = 7275680514704601761L;
		
		private List<TeachingTag> itsAvailableTeachingTag;
		private JButton itsButton;
		/**
		 * Constructor of the class.
		 */
		public ShowTeachingCriteriaPopUpMenu(JButton theButton,List<TeachingTag> theAvailableTeachingTags)
		{
			itsButton = theButton;
			itsAvailableTeachingTag = theAvailableTeachingTags;
		}

		public void initGUI()
		{
			try
			{
				int aVisibilityPopupMenuSize = itsAvailableTeachingTag.size();
				itsTeachingTagSearchCheckBoxItems = new JCheckBoxMenuItem[aVisibilityPopupMenuSize];

				TagsPanel aTempTP = new TagsPanel(itsAvailableTeachingTags, null, null, null, 2, true, true, itsTeachingDockFlag);
				int i = 0;
				if(aTempTP != null && aTempTP.getOrderedTags() != null)
				{
					for(TeachingTag aTag : aTempTP.getOrderedTags())
					{
						if(!StringUtils.isNullOrEmpty(aTag.getUiName()))
						{
							itsTeachingTagSearchCheckBoxItems[i] = new JCheckBoxMenuItem(aTag.getUiName());
							itsTeachingTagSearchCheckBoxItems[i].putClientProperty("SearchCriteria", aTag);
							boolean anIsSelected = false;
							if(itsVisibleTeachingTags !=null && itsVisibleTeachingTags.contains(aTag))
							{
								anIsSelected = true;
							}
							itsTeachingTagSearchCheckBoxItems[i].setSelected(anIsSelected);
							itsTeachingTagSearchCheckBoxItems[i].addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent theEvent)
								{
									for(int i=0; i<itsTeachingTagSearchCheckBoxItems.length; i++)
									{
										if(theEvent.getSource() == itsTeachingTagSearchCheckBoxItems[i])
										{
											Object aClientProperty = itsTeachingTagSearchCheckBoxItems[i].getClientProperty("SearchCriteria");
											if(aClientProperty instanceof TeachingTag)
											{
												TeachingTag aTag = (TeachingTag)aClientProperty;
												if(itsTeachingTagSearchCheckBoxItems[i].isSelected())
												{
													if(!(itsVisibleTeachingTags.contains(aTag)))
													{
														itsVisibleTeachingTags.add(aTag);
													}
													// VALUE and VALUEUNITS are shown and hidden
													// together, so the units tag follows the value tag
													// whenever it exists.
													if(aTag.getTagName().equals("VALUE"))
													{
														TeachingTag aUnitsTag = getAvailableTeachingTag("VALUEUNITS");
														if(aUnitsTag != null && !itsVisibleTeachingTags.contains(aUnitsTag))
														{
															itsVisibleTeachingTags.add(aUnitsTag);
														}
													}
												}
												else
												{
													if(itsVisibleTeachingTags.contains(aTag))
													{
														itsVisibleTeachingTags.remove(aTag);
													}
													if(aTag.getTagName().equals("VALUE"))
													{
														TeachingTag aUnitsTag = getAvailableTeachingTag("VALUEUNITS");
														if(aUnitsTag != null && itsVisibleTeachingTags.contains(aUnitsTag))
														{
															itsVisibleTeachingTags.remove(aUnitsTag);
														}
													}
												}
												
												itsTeachingTagsPanel.setVisible(false);
												List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
												itsTeachingTagsPanel.repopulate(aTag.getTagName(), itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, itsTeachingDockFlag);
												
												displayAddMessgaeIfNoVisibleCriteria();

												itsTeachingTagsPanel.setVisible(true);
												savePreferences();
											}
										}
									}
									
									if (itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
									{
										itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
									}
									itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
								}
							});

							add(itsTeachingTagSearchCheckBoxItems[i]);
							i++;
						}
					}
				}
				show(itsButton,25,25);

			}
			catch(Exception anException)
			{
				itsLogger.warn("Error while creating the Pop up Menu."+ anException.getMessage());
			}
		}
	}
	/**
	 * Fires once, 30 seconds after creation. The task runs at a fixed rate, but each run ends by
	 * calling cancelTimer. The shutdown hook stops the scheduler if the JVM exits first, and
	 * cancelTimer removes the hook again.
	 */
	private class ResultReceiverTimeout
	{
		ScheduledExecutorService scheduler;
		Thread timerThread; // Used to shutdown timer when JVM terminates
		public ResultReceiverTimeout()
		{
			long timeout = 30000L;
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(new ResultReceiverTimeoutTask(),timeout,timeout,TimeUnit.MILLISECONDS);

			timerThread = new Thread(new Runnable()
			{
				public void run()
				{
					if (scheduler != null)
					{
						scheduler.shutdownNow();
						scheduler = null;
					}
				}
			});

			Runtime.getRuntime().addShutdownHook(timerThread);
		}

		public void cancelTimer()
		{
			if (scheduler != null)
			{
				scheduler.shutdownNow();
				scheduler = null;
			}

			if (timerThread != null)
			{
				try
				{
					// removeShutdownHook throws IllegalStateException once the JVM is shutting
					// down, and that case needs no cleanup.
					Runtime.getRuntime().removeShutdownHook(timerThread);
				}
				catch (IllegalStateException e)
				{
					// Ignore shutdown exception
				}
				timerThread = null;
			}
		}

		private class ResultReceiverTimeoutTask implements Runnable
		{
			public void run()
			{
				// Acts only if the spinner is still showing and no row has arrived. Rows present
				// mean results are flowing, so the query is left running.
				if(itsSpinningProgressIndicator != null && itsSpinningProgressIndicator.isVisible() &&
						itsQueryResultDataModel.getRowCount() == 0 )
				{
					try
					{
						itsResultHandler.endQuery();
						showMessage("The server took too long to respond for the query. Please try again");
						disableSearchSpinner();
						
					}
					catch (Exception  e)
					{
						showMessage("An Error occured while searching for studies. Please re-try");
						disableSearchSpinner();
					}
				}
				cancelTimer();
			}
		}

	}

	/**
	 * Carries one search to its own thread. Arguments are checked up front so the thread never
	 * starts without a server name or criteria.
	 */
	private class SearchThread implements Runnable
	{
		private final MultivariantSearchCriteria itsMVSearchCriteria;
		private final boolean itsShowErrorDialog;

		public SearchThread(String theServerName, MultivariantSearchCriteria theMVSearchCriteria,
				boolean
				theShowErrorDialog)
		{
			if(theServerName == null || theServerName.trim().length()==0)
			{
				throw new IllegalArgumentException("Parameter theServerName should not be null or empty");
			}
			if(theMVSearchCriteria == null)
			{
				throw new IllegalArgumentException("Parameter theMVSearchCriteria should not be null");
			}
			itsServerURL = theServerName;
			itsMVSearchCriteria = theMVSearchCriteria;
			itsShowErrorDialog = theShowErrorDialog;
		}

		public void run()
		{
			try
			{
				// Cancels the previous timeout, ends any earlier query and clears the table, then
				// starts the new query and arms a fresh 30-second timeout.
				if (itsTimeout != null) {
					itsTimeout.cancelTimer();
				}
				itsResultHandler.endQuery();
				itsQueryResultDataModel.clear();
				itsResultHandler.runQuery(itsMVSearchCriteria);
				itsTimeout = new ResultReceiverTimeout();
			}
			catch (Exception anException)
			{
				itsLogger.error("Failed to search for studies.", anException);
				if (itsShowErrorDialog)
				{
					String aMessage = "Failed to search for studies. Caught exception: "
						+ anException.getClass().getName() + ". Error message is: " + anException.getMessage();
						showMessage(aMessage);
				}
				// On failure the spinner and Search button are restored, because no result
				// callback will arrive.
				disableSearchSpinner();
			}
		}

		MultivariantSearchCriteria getMVSearchCriteria()
		{
			return itsMVSearchCriteria;
		}
	}

	@Override
	/**
	 * Method that is executed when the action command is executed.
	 */
	public void executeOSCActionCommand(OSCActionCommand theCommand)
	{
		// Commands run under the system look and feel, and the Synth look and feel is restored
		// afterwards, including after a caught exception.
		LookAndFeelManager.resetSystemLookAndFeel();
		try
		{
			// Actions must be enabled and the study not importing, or the study must be available.
			if((isActionsEnable() && ! theCommand.getStudySummary().isImporting()) || 
					AvailabilityStatusManager.isStudyAvailable(
							theCommand.getStudySummary().getStudyInstanceUID()))
			{
				if(theCommand instanceof OSCOpenPrimaryViewerCommand || theCommand instanceof OSCOpenQCViewerCommand
						|| theCommand instanceof OSCOpenSecondaryViewerCommand || theCommand instanceof OSCOpenSeriesCommand)
				{
					// Opening a viewer shows a blank progress indicator, notifies the open-study
					// listener, runs the command and then closes this page through disposeRequest.
					// The indicator is disposed even if the command fails.
					BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
					try
					{
						fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(),true);
						theCommand.executeCommand(itsImageViewerContainer);
						disposeRequest();
					}
					finally
					{
						aBlankProgressIndicator.dispose();
					}
				}
				else if(theCommand instanceof OSCBurnStudyCommand) {
					// The burn command receives this panel rather than the container.
					theCommand.executeCommand(this);
				}
				else if (theCommand instanceof OSCGrantAccessCommand) 
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCOpenShowComments)
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCOpenReportCommand)
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCRetrieveFromArchiveCommand) {
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCRetrieveComparisonStudiesCommand) {
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
			}


		} 
		catch (Exception anException)
		{
			itsLogger.error(anException.getMessage(),anException);
		}
		LookAndFeelManager.setSynthLookAndFeel();
	}

	public void setOpenStudyRequestListener(OpenStudyRequest theRequestListener)
	{
		itsOpenStudyRequestListener = theRequestListener;
	}

	/**
	 * Passes this panel as the request source, and does nothing while no listener is set.
	 */
	public void fireOpenStudyRequest(String theStudyInstanceUID, boolean isPrimaryStudy)
	{
		if(itsOpenStudyRequestListener != null)
		{
			itsOpenStudyRequestListener.studyOpenRequestPlaced(null,theStudyInstanceUID, this,isPrimaryStudy);
		}
	}


	/**
	 * The Cancel button is visible exactly when it has at least one action listener. Passing null
	 * attaches nothing and only refreshes that visibility.
	 */
	public void addCloseButtonHandler(ActionListener theListener)
	{
		if (itsCloseButton != null)
		{
			if (theListener != null)
			{
				itsCloseButton.addActionListener(theListener);
			}

			ActionListener[] actionListeners = itsCloseButton.getActionListeners();
			itsCloseButton.setVisible(actionListeners != null && actionListeners.length > 0);
		}
	}

	public void removeCloseButtonHandler(ActionListener theListener)
	{
		if (itsCloseButton != null)
		{
			itsCloseButton.removeActionListener(theListener);

			ActionListener[] actionListeners = itsCloseButton.getActionListeners();
			itsCloseButton.setVisible(actionListeners != null && actionListeners.length > 0);
		}
	}

	public JButton getCloseButton()
	{
		return itsCloseButton;
	}


	/**
	 * Enter on the result table opens the selected study in the primary viewer. The view row is
	 * converted to a model row first because the table can be sorted.
	 */
	class EnterKeyAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent theEvent)
		{
			if (isActionsEnable() && theEvent.getSource() == itsQueryResultTable && itsQueryResultTable != null && itsQueryResultDataModel != null)
			{
				int aSelectedRow = itsQueryResultTable.convertRowIndexToModel(itsQueryResultTable.getSelectedRow());
				OSCStudySummary aStudySummary = itsQueryResultDataModel.getStudySummaryAt(aSelectedRow);
				LookAndFeelManager.resetSystemLookAndFeel();
				OSCOpenPrimaryViewerCommand aCommand = new OSCOpenPrimaryViewerCommand(aStudySummary);
				try 
				{
					aCommand.executeCommand(itsImageViewerContainer);
				}
				catch (Exception anException)
				{
					itsLogger.error("Failed to execute command.", anException);
				}
				LookAndFeelManager.setSynthLookAndFeel();
			}
		}	
	}

	/**
	 * Reads one "Halo.QueryPage.Action.*.IsEnabled" setting per command, defaulting to TRUE. FALSE
	 * or NO, trimmed and in any case, hides that command at its index.
	 */
	private void loadServerConfigFile() {
		String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ShowComment.IsEnabled",
		"TRUE");
		//set 0th element to false
		aServerProperty = aServerProperty.trim();
		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.PrimaryViewer.IsEnabled",
		"TRUE");
		//set 1st element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.SecondaryViewer.IsEnabled",
		"TRUE");
		//set 2nd element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ReportViewer.IsEnabled",
		"TRUE");
		//set 3rd element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPENREPORTCOMMAND_INDEX] = false;
		}


		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.TeachingTags.IsEnabled",
		"TRUE");
		//set 4th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_TEACHING_TAGS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.GrantAccess.IsEnabled",
		"TRUE");
		//set 5th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_GRANTACCESSCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.AssociateWorklist.IsEnabled",
		"TRUE");
		//set 6th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_ASSOCIATEWORKLIST_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ChangeWorkflowStatus.IsEnabled",
		"TRUE");
		//set 7th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_CHANGEWORKFLOWCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.VoiceClips.IsEnabled",
		"TRUE");
		//set 8th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_VOICECLIPS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.CDBurn.IsEnabled",
		"TRUE");
		//set 9th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_BURNSTUDYCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.RouteStudy.IsEnabled",
		"TRUE");
		//set 10th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_ROUTE_STUDY_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.TechPanel.IsEnabled",
		"TRUE");
		//set 11th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_TECH_PANEL_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.Retrieve.IsEnabled",
		"TRUE");
		//set 12th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_RETRIEVE_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.RetrieveComparison.IsEnabled",
		"TRUE");
		//set 13th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.QCEditor.IsEnabled",
		"TRUE");
		//set 14th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_QC_VIEWER_COMMAND_INDEX] = false;
		}
	}

	private void loadSearchCriteriaConfigSettings() {
		String aClassName = this.getClass().getName();
		//load query.DateRanges
		//config settings stored as "A B C D E"
		//time search types
		String aDefaultDateRangesAsString = itsDefaultDateRanges.toString().replace("[", "").replace("]", "");
		// Each list setting is split on runs of spaces and commas: "3H, 12 ,24" gives [3H, 12,
		// 24]. Date ranges and available criteria are upper-cased first, while modalities,
		// statuses and visibility tokens are only trimmed.
		String aServerDateRangesProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.DateRanges", aDefaultDateRangesAsString);
		if(!StringUtils.isNullOrEmpty(aServerDateRangesProperty)) {
			aServerDateRangesProperty = aServerDateRangesProperty.trim().toUpperCase();
			try {
				String[] aDateRangeListProperty = aServerDateRangesProperty.split("[ ,]+");
				itsDateRangeListProperty = new Vector<String>(Arrays.asList(aDateRangeListProperty));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.DateRanges: "+aServerDateRangesProperty+".  Using default value.");
				itsDateRangeListProperty = new Vector<String>(itsDefaultDateRanges);
			}
		}

		else {
			//If the server does not specify the DateRanges that they wish to use, always provide the no restriction
			//option.
			itsDateRangeListProperty = new Vector<String>();
			// With no date ranges configured, No Restriction is the only choice offered.
			itsDateRangeListProperty.add(DateRangeType.NORESTRICTION.toString());
		}

		//load configuration file setting that defines what search criteria should be
		//made available
		String aDefaultAvailableStudySearchCriteriaAsString = itsDefaultAvailableStudySearchCriteria.toString().replace("[", "").replace("]", "");
		String aServerAvailableStudySearchCriteriaProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.AvailableStudySearchCriteria", aDefaultAvailableStudySearchCriteriaAsString);
		if(!StringUtils.isNullOrEmpty(aServerAvailableStudySearchCriteriaProperty)) {
			aServerAvailableStudySearchCriteriaProperty = aServerAvailableStudySearchCriteriaProperty.trim().toUpperCase();
			try {
				String[] aStudySearchCriteriaAvailabilityPreference = aServerAvailableStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaAvailabilityProperty = new Vector<String>(Arrays.asList(aStudySearchCriteriaAvailabilityPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.AvailableStudySearchCriteria: "+aServerAvailableStudySearchCriteriaProperty+".  Using default value.");
				itsStudySearchCriteriaAvailabilityProperty = new Vector<String>(itsDefaultAvailableStudySearchCriteria);
			}
		} else {
			//if no server property exists, set value to an empty vector.
			itsStudySearchCriteriaAvailabilityProperty = new Vector<String>();
		}

		//Check if the current user has teaching privileges.
		//If so, then load the tags from the server.

		boolean anAllowTeachingTags = PreferenceManager.getInstance().hasPrivilege("teaching.global");
		// Tags are fetched only with teaching.global. A failing service leaves an empty list
		// instead of aborting construction.
		if (anAllowTeachingTags) {

			TeachingTaggingServiceClient itsTaggingService = WebServiceClientCache.getInstance().getTaggingServiceClient(itsServerURL);

			try {
				itsAvailableTeachingTags = itsTaggingService.getAvailableTags();
			}
			catch(Exception anException) {
				itsLogger.error("Unable to retrieve available teaching tags during query page initialization: " + anException.getMessage());
				itsAvailableTeachingTags = new Vector<TeachingTag>();
			}
		}
		if (itsAvailableTeachingTags == null)
			itsAvailableTeachingTags = new Vector<TeachingTag>();

		//PtID Issuers come from RIS Integration Manager
		itsPtIDIssuerListProperty = RISIntegrationManager.getInstance().getPtIDIssuerValues();

		//load modality lists
		String aDefaultModalitiesAsString = itsDefaultModalities.toString().replace("[", "").replace("]", "");
		String aServerModalitiesProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.Modalities", aDefaultModalitiesAsString);
		if(!StringUtils.isNullOrEmpty(aServerModalitiesProperty)) {
			aServerModalitiesProperty = aServerModalitiesProperty.trim();
			try {
				String[] aModalityListPreference = aServerModalitiesProperty.split("[ ,]+");
				itsModalityListProperty = new Vector<String>(Arrays.asList(aModalityListPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.Modalities: "+aServerModalitiesProperty+".  Using default value.");
				itsModalityListProperty = new Vector<String>(itsDefaultModalities);
			}
		}
		else {
			itsModalityListProperty = new Vector<String>();
		}
		//load StudyStatus lists
		String aDefaultStudyStatusAsString = itsDefaultStudyStatus.toString().replace("[", "").replace("]", "");
		String aServerStudyStatusProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.StudyStatus", aDefaultStudyStatusAsString);
		if(!StringUtils.isNullOrEmpty(aServerStudyStatusProperty)) {
			aServerStudyStatusProperty = aServerStudyStatusProperty.trim();
			try {
				String[] aStudyStatusListPreference = aServerStudyStatusProperty.split("[ ,]+");
				itsStudyStatusProperty = new Vector<String>(Arrays.asList(aStudyStatusListPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.StudyStatus: "+aServerStudyStatusProperty+".  Using default value.");
				itsStudyStatusProperty = new Vector<String>(itsDefaultStudyStatus);
			}
		}
		else {
			itsStudyStatusProperty = new Vector<String>();
		}

		//load preference setting that defines what search criteria should be made visible
		String aServerVisibleStudySearchCriteriaProperty = PreferenceManager.getInstance().getPreference("queryPageStudyCriteriaVisibilityList",
		aDefaultAvailableStudySearchCriteriaAsString);
		if(!StringUtils.isNullOrEmpty(aServerVisibleStudySearchCriteriaProperty)) {
			aServerVisibleStudySearchCriteriaProperty = aServerVisibleStudySearchCriteriaProperty.trim();
			try {
				String[] aStudySearchCriteriaVisibilityPreferenceList = aServerVisibleStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaVisibilityPreference = new Vector<String>(Arrays.asList(aStudySearchCriteriaVisibilityPreferenceList));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse user preference"+aClassName+".VisibleStudySC: "+aServerVisibleStudySearchCriteriaProperty+".  Using default value.");
				itsStudySearchCriteriaVisibilityPreference = new Vector<String>(itsDefaultVisibleStudySearchCriteria);
			}
		}
		else {
			itsStudySearchCriteriaVisibilityPreference = new Vector<String>();
		}
	}

	/**
	 * Restores saved values into the criterion objects. Fixed and list criteria use keys under the
	 * simple class name, such as "OSCQueryPageSearchPanel.Date Range.value". Persistable study
	 * criteria use the full class name for their value and history keys. Teaching tags and the
	 * use-date start and end use the simple name.
	 */
	private void loadPreferences() {
		String aClassName = this.getClass().getName();

		String aSimpleClassName = this.getClass().getSimpleName();
		Preferences aPreferences = Preferences.userNodeForPackage(this.getClass());
		//Add column order and visibility list preference setting
		this.itsColumnOrderAndVisibilityPreference = PreferenceManager.getInstance().getPreference("queryPageColumnOrderAndVisibilityList");

		//add column width preference setting
		this.itsColumnWidthPreference = PreferenceManager.getInstance().getPreference("queryPageColumnWidthPreference");

		//load recent values into other search criteria
		for (BasicSearchCriteria aSearchCriteria : itsOtherSearchCriteria) {
			if (aSearchCriteria != null) {
				String aSearchCriteriaValue = aPreferences.get(aSimpleClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}
			}
		}

		//load recent values into list search criteria
		for (BasicSearchCriteria aSearchCriteria : itsListSearchCriteria) {
			if (aSearchCriteria != null) {
				String aSearchCriteriaValue = aPreferences.get(aSimpleClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}
			}
		}

		//load recent values into study search criteria
		for (BasicSearchCriteria aSearchCriteria : itsStudySearchCriteria) {
			if (aSearchCriteria != null && aSearchCriteria.allowPersistValues()) {
				String aSearchCriteriaValue = aPreferences.get(aClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}

				//Load user input history
				String aUserInputHistory = aPreferences.get(aClassName+"."+aSearchCriteria.getCriteriaName(), null);
				if (aUserInputHistory != null) {
					// The history string is newline-separated and newest first. It is appended in
					// that order so the restored list keeps it.
					String aUserInputs[] = aUserInputHistory.split("\n");
					for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
						addUserInputToHistory(aSearchCriteria, aUserInputs[anInputIndex], true);
					}
				}
			}
		}

		//load teaching tag values and history
		for (TeachingTag aTag : itsAvailableTeachingTags) {
			if (aTag != null) {
				loadTTPrefValueAndHistory(aTag.getTagName());
			}
		}

		loadTTPrefValueAndHistory("USEDATESTARTDATE");
		loadTTPrefValueAndHistory("USEDATEENDDATE");
	}

    /**
     * Reads a tag's saved value and newline-separated history under the simple class name. The
     * value goes through updateTeachingTagValue, so tags without metadata get an entry.
     */
    private void loadTTPrefValueAndHistory(String theTagName) {

        //Retrieve the preference value for search criteria and store them in the
        //teaching tag search criteria.
        Preferences aPreferences = Preferences.userNodeForPackage(getClass());
        String aSimpleClassName = getClass().getSimpleName();

        //
        //Retrieve the most recent value of the search criteria value
        //
        String aSearchCriteriaValue = aPreferences.get(aSimpleClassName
                + "." + theTagName + ".value", null);

        if (aSearchCriteriaValue != null) {
            updateTeachingTagValue(theTagName, aSearchCriteriaValue);
        }


        //
        //Retrieve the search criteria user input history
        //
        String aUserInputHistory = aPreferences.get(aSimpleClassName + "."
                + theTagName, null);
        if (aUserInputHistory != null) {
            String[] aUserInputs = aUserInputHistory.split("\n");
            for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
                addUserInputToHistory(theTagName, aUserInputs[anInputIndex],
                        true);
            }
        }

    }

    /**
     * Copies values by type from the source panel's map for the fixed and study text criteria,
     * with histories for the study criteria, plus all teaching-tag values and histories. Check-box
     * criteria are not in these loops and keep their defaults.
     */
    private void copySearchCriteriaSettings(OSCQueryPageSearchPanel theSourcePanel) {
        //copy the search criteria value and histories from the parent search
        //panel.
        itsColumnOrderAndVisibilityPreference = theSourcePanel.itsColumnOrderAndVisibilityPreference;
        itsColumnWidthPreference = theSourcePanel.itsColumnWidthPreference;
        //Copy the fixed search criteria settings.
        BasicSearchCriteria aSourceSC = null;
        for (BasicSearchCriteria aSearchCriteria : itsOtherSearchCriteria) {
            if (aSearchCriteria != null) {
                aSourceSC = theSourcePanel.itsTypeAndSearchCriteriaMap
                .get(aSearchCriteria.getSearchCriteriaType());
                if (aSourceSC != null) {
                    aSearchCriteria.setValue(aSourceSC.getValue());
                }
            }
        }


        //Copy the study level search criteria settings.
        for (BasicSearchCriteria aSearchCriteria : itsStudySearchCriteria) {
            if (aSearchCriteria != null) {
                aSourceSC = theSourcePanel.itsTypeAndSearchCriteriaMap
                .get(aSearchCriteria.getSearchCriteriaType());
                if (aSourceSC != null) {
                    aSearchCriteria.setValue(aSourceSC.getValue());
                    String aUserInputHistory = theSourcePanel
                    .getUserInputHistoryAsString(aSourceSC);
                    if (aUserInputHistory != null) {
                        String[] aUserInputs = aUserInputHistory.split("\n");
                        for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
                            addUserInputToHistory(aSearchCriteria,
                                    aUserInputs[anInputIndex], true);
                        }
                    }//end if
                }//end if
            }//end if
        }//end for
        
        List<TeachingTagMetadata> aTagValuesList = new ArrayList<>(theSourcePanel.itsTeachingTagValues.values());
		
		for(TeachingTagMetadata aTagData:aTagValuesList ){
			updateTeachingTagValue(aTagData.getTagName(), aTagData.getValue());
	
			String aUserInputHistory = theSourcePanel.getUserInputHistoryAsString(aTagData.getTagName());
			if (aUserInputHistory != null) {
				String[] aUserInputs = aUserInputHistory.split("\n");
				for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
					addUserInputToHistory(aTagData.getTagName(),
							aUserInputs[anInputIndex], true);
				}
			}
		}
    }

    /**
     * Save the preferences information
     */
    public void savePreferences() {

        boolean aSelectColumnEnabled = isSelectColumnEnabled();
        boolean aActionColumnEnabled = isActionColumnEnabled();
        //visibility of both select and action columns should be set to
        //true before saving the column visibility list;
        showSelectColumn(true);
        showActionColumn(true);

        String aClassName = getClass().getName();
        String aSimpleClassName = getClass().getSimpleName();
        Preferences aPreferences = Preferences.userNodeForPackage(getClass());

        //save the column order and visibility preference data
        saveColumnOrderAndVisibilityPreference();
        saveColumnWidthPreference();

        //
        //First save the fixed search criteria
        //
        for (BasicSearchCriteria aCriteria : itsOtherSearchCriteria) {
            if (aCriteria != null) {
                String aSearchCriteriaValue = aCriteria.getValue();
                if (aSearchCriteriaValue != null) {
                    aPreferences.put(aSimpleClassName + "."
                            + aCriteria.getCriteriaName() + ".value",
                            aSearchCriteriaValue);
                } else {
                    // A criterion with no value saves its default, so the key always exists after
                    // a save.
                    aPreferences.put(aSimpleClassName + "."
                            + aCriteria.getCriteriaName() + ".value",
                            aCriteria.getDefaultValue());
                }

            }
        }

        //
        //Next the variable search criteria
        //

        //Study level search criteria
        String aListOfVisibleStudySearchCriteria = "";
        for (BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
            if (aCriteria != null) {
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        aPreferences.put(aClassName + "."
                                + aCriteria.getCriteriaName() + ".value",
                                aSearchCriteriaValue);
                    }

                    //set the history information
                    String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
                    if (aUserInputHistoryAsString != null) {
                        aPreferences.put(aClassName + "."
                                + aCriteria.getCriteriaName(),
                                aUserInputHistoryAsString);
                    }
                }
                
                //set visible search criteria type information
                if (aCriteria.isVisible()) {
                    if (!StringUtils
                            .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                        aListOfVisibleStudySearchCriteria += ",";
                    }
                    aListOfVisibleStudySearchCriteria += aCriteria
                    .getSearchCriteriaType();
                }
            }
        }

        for (BasicSearchCriteria aCriteria : itsListSearchCriteria) {
            if (aCriteria != null) {
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        aPreferences.put(aSimpleClassName + "."
                                + aCriteria.getCriteriaName() + ".value",
                                aSearchCriteriaValue);
                    }

                    //set the history information
                    String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
                    if (aUserInputHistoryAsString != null) {
                        aPreferences.put(aSimpleClassName + "."
                                + aCriteria.getCriteriaName(),
                                aUserInputHistoryAsString);
                    }
                }
                
                //set visible search criteria type information
                if (aCriteria.isVisible()) {
                    if (!StringUtils
                            .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                        aListOfVisibleStudySearchCriteria += ",";
                    }
                    aListOfVisibleStudySearchCriteria += aCriteria
                    .getSearchCriteriaType();
                }
            }
        }
        
        //Save the visible teaching tags
        for (TeachingTag aTag:itsVisibleTeachingTags){
        	if (!StringUtils
                    .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                aListOfVisibleStudySearchCriteria += ",";
            }
        	aListOfVisibleStudySearchCriteria += aTag.getTagName();
        }

        //series and image level search criteria.
        for (ExtendedBasicSearchCriteria aCriteria : itsExtendedListSearchCriteria) {
            if (aCriteria != null) {
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        aPreferences.put(aClassName + "."
                                + aCriteria.getSearchCriteriaType() + ".value",
                                aSearchCriteriaValue);
                    }
                    //set visible search criteria type information
                    if (aCriteria.isVisible()) {
                        aListOfVisibleStudySearchCriteria += ","
                            + aCriteria.getSearchCriteriaType();
                    }
                }
            }
        }

        //add search criteria which are visible but not available to the search
        //criteria visibility list
        if (itsStudySearchCriteriaVisibleButNotAvailable != null) {
            for (String aCriteriaName : itsStudySearchCriteriaVisibleButNotAvailable) {
                if (!StringUtils
                        .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                    aListOfVisibleStudySearchCriteria += ",";
                }
                aListOfVisibleStudySearchCriteria += aCriteriaName;
            }
        }

        //after finishing processing all teh variable search criteria,
        //store them in the pref manager
        PreferenceManager.getInstance().setPreference(
                "queryPageStudyCriteriaVisibilityList",
                aListOfVisibleStudySearchCriteria);

        
    		
		List<TeachingTagMetadata> aTagValuesList = new ArrayList<>(itsTeachingTagValues.values());
		
		for(TeachingTagMetadata aTagData:aTagValuesList ){
			
			String aSearchCriteriaValue = aTagData.getValue();
			if (aSearchCriteriaValue != null) {
				aPreferences.put(aSimpleClassName + "."
						+ aTagData.getTagName() + ".value",
						aSearchCriteriaValue);
			}

			// set the most recent history
			String aUserInputHistoryAsString = getUserInputHistoryAsString(aTagData.getTagName());
			if (aUserInputHistoryAsString != null) {
				aPreferences.put(aSimpleClassName + "."
						+ aTagData.getTagName(),
						aUserInputHistoryAsString);
			}
		}
        
        

        showSelectColumn(aSelectColumnEnabled);
        showActionColumn(aActionColumnEnabled);
    }

    /**
     * Deferred with invokeLater even on the event thread. It then makes all columns visible, reads
     * the order, restores the select and action columns, and stores the result.
     */
    private void saveColumnOrderAndVisibilityPreference() {
        //setting the column preference list and order should be done in the 
        //EDT.
        Runnable aRunnable = new Runnable() {
            public void run() {
                //Before saving the column order and visibility preference, set
                //visibility of all the columns to true
                boolean aSelectColumnEnabled = isSelectColumnEnabled();
		        boolean aActionColumnEnabled = isActionColumnEnabled();
		        //visibility of both select and action columns should be set to
		        //true before saving the column visibility list;
		        showSelectColumn(true);
		        showActionColumn(true);
		        
		        String aColumnOrderAndVisibilityPreference = getColumnOrderAndVisibilityPreference();
		        
		        //set the visibility of select aggregate and action columns
		        //to the original state
		        showSelectColumn(aSelectColumnEnabled);
		        showActionColumn(aActionColumnEnabled);
		        
		        if (aColumnOrderAndVisibilityPreference != null) {
		            PreferenceManager.getInstance().setPreference("queryPageColumnOrderAndVisibilityList",    aColumnOrderAndVisibilityPreference);        
		        }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    /**
     * Persists the column width preference through preference manager.
     */
    private void saveColumnWidthPreference() {
        //Before getting the column width preference, set
        //visibility of all the columns to true
        boolean aSelectColumnEnabled = isSelectColumnEnabled();
        boolean aActionColumnEnabled = isActionColumnEnabled();
        //visibility of both select and action columns should be set to
        //true before saving the column visibility list;
        showSelectColumn(true);
        showActionColumn(true);
        
        String aColumnWidthPreference = getColumnWidthPreference();
        if (aColumnWidthPreference != null) {
            PreferenceManager.getInstance().setPreference("queryPageColumnWidthPreference", aColumnWidthPreference);
        }
        
        //set the visibility of select aggregate and action columns
        //to the original state
        showSelectColumn(aSelectColumnEnabled);
        showActionColumn(aActionColumnEnabled);
    }

    /**
     * Does nothing if the patient-name criterion is unavailable, since its field then does not
     * exist.
     */
    public void setPatientName(String thePatientName) {
        if (itsTypeAndSearchCriteriaMap
                .containsKey(SearchCriteriaType.PATIENTNAME)) {
            ((AutoCompleteTextField) itsTypeAndWidgetMap
                    .get(SearchCriteriaType.PATIENTNAME)).setText(
                            thePatientName);
        }
    }

    /**
     * Writes up to MAXIMUM_CRITERIA_LIST entries, each followed by a newline: [c, b, a] becomes
     * "c\nb\na\n". Splitting that on newlines drops the trailing empty piece. Returns null when
     * the type has no history list.
     */
    private String getUserInputHistoryAsString(BasicSearchCriteria theCriteria) {
        //Given a search criteria type, this method creates a newline delimited
        //list of search criteria user history.
        List<String> aCriteriaList = itsSearchCriteriaHistory
        .get(theCriteria.getSearchCriteriaType());
        if (aCriteriaList != null) {
            StringBuilder aBuffer = new StringBuilder();
            int aMaxIndex = Math.min(aCriteriaList.size(), MAXIMUM_CRITERIA_LIST);
            for (int anIndex = 0; anIndex < aMaxIndex; anIndex++) {
                String aString = aCriteriaList.get(anIndex);
                aBuffer.append(aString);
                aBuffer.append((char) 0x0a);
            }
            return aBuffer.toString();
        }
        return null;
    }
    
    private String getUserInputHistoryAsString(String theTagName) {
        //Given a teaching tag name, this method creates a newline delimited
        //list of search criteria user history.
        List<String> aCriteriaList = itsTeachingTagHistory.get(theTagName);
        if (aCriteriaList != null) {
            StringBuilder aBuffer = new StringBuilder();
            int aMaxIndex = Math.min(aCriteriaList.size(), MAXIMUM_CRITERIA_LIST);
            for (int anIndex = 0; anIndex < aMaxIndex; anIndex++) {
                String aString = aCriteriaList.get(anIndex);
                aBuffer.append(aString);
                aBuffer.append((char) 0x0a);
            }
            return aBuffer.toString();
        }
        return null;
    }
    
    
    /**
     * Return the column order and visibility preference comprised of a list of
     * comma delimited column names representing the visible columns in the
     * order in which they are shown
     * @return comma delimited list of column names.
     */
    private String getColumnOrderAndVisibilityPreference() {
        int aColumnCount = itsQueryResultTable.getColumnCount();
        String aVisibilityColumnName = "";
        for (int aColumnIndex = 0; aColumnIndex < aColumnCount; aColumnIndex++) {
            aVisibilityColumnName += itsQueryResultTable
            .getColumnName(aColumnIndex)
            + ",";
        }
        return aVisibilityColumnName;
    }
    
    /**
     * Returns the column width preference.
     * @return csv string containing column preference widths.
     */
    private String getColumnWidthPreference() {
        TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
        String aVisibilityColumnWidthString = "";
        if (aColumnModel != null) {
            for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++) {
                TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                if (aColumn != null) {
                    aVisibilityColumnWidthString += aColumn.getWidth() + ",";
                }
            }
        }
        return aVisibilityColumnWidthString;
    }
    
    /**
     * Sets the column width preference in the UI.
     * @param theColumnWidthPreference csv string containing column width preferences.
     */
    private void setColumnWidthPreference(String theColumnWidthPreference) {
        try {
            TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
            if (aColumnModel != null && theColumnWidthPreference != null) {
                String[] aColumnWidthString = theColumnWidthPreference.split(",");
                for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex ++) {
                    if (aColumnIndex < aColumnWidthString.length) {
                        TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                        if (aColumn != null && aColumnWidthString[aColumnIndex] != null && aColumnWidthString[aColumnIndex].length() > 0) {
                            aColumn.setPreferredWidth(Integer.parseInt(aColumnWidthString[aColumnIndex]));                             
                        }
                    }
                }
            } else {
                itsLogger.error("Unable to set the column width. Invalid preference data.");
            }
        } catch (Exception anException) {
            itsLogger.error("Exception occurred while setting the column width from the preference. ", anException);
        }
    }

    /**
     * Runs directly on the event thread or posts itself there. showColumns receives the saved
     * names, and the select and action columns are then put back to their state before the call.
     */
    private void setColumnOrderAndVisibility(final String theColumnVisibilityString) {
        //setting the column preference list and order should be done in the 
        //EDT.
        Runnable aRunnable = new Runnable() {
            public void run() {
                if (theColumnVisibilityString != null) {
                    boolean aSelectColumnEnabled = isSelectColumnEnabled();
                    boolean aActionColumnEnabled = isActionColumnEnabled();
                    
                    String[] aColumnNames = theColumnVisibilityString.split(",");
                    itsQueryResultTable.showColumns(aColumnNames);
                    
                    //set the visibility of select aggregate and action columns
                    //to the original state
                    showSelectColumn(aSelectColumnEnabled);
                    showActionColumn(aActionColumnEnabled);
                } else {
                    itsLogger.error("Unable to set the column order and visibility preference. ");
                }
            }
        };

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(aRunnable);
        } else {
            aRunnable.run();
        }
    }

    public void setDICOMQueryRetrieveEnable(boolean isDICOMQREnable) {
        if (itsUserHasAccessToDICOMQR)
            itsQueryRetrieveButton.setVisible(isDICOMQREnable);
    }

    public boolean isDICOMQueryRetrieveEnable() {
        if (itsUserHasAccessToDICOMQR)
            return itsQueryRetrieveButton.isVisible();
        return false;
    }

    public void setForeignStudyImportEnable(boolean isForeignStudyEnabled) {
            itsImportButton.setVisible(isForeignStudyEnabled);
    }

    public boolean isForeignStudyImportEnable() {
            return itsImportButton.isVisible();
    }

    /*
     * Show the select column.
     */
    public void showSelectColumn(boolean isHide) {
        itsQueryResultTable.showSelectColumn(isHide);
    }

    /*
     * Whether the select column is enabled.
     */
    private boolean isSelectColumnEnabled() {
        return itsQueryResultTable.isSelectColumnEnabled();
    }

    private boolean isActionColumnEnabled() {
        return itsQueryResultTable.isActionColumnEnabled();
    }

    /*
     * Show the action column.
     */
    public void showActionColumn(boolean isHide) {
        itsQueryResultTable.showActionColumn(isHide);
    }

    /**
     * Builds an action event from the Cancel button and calls every listener directly. This works
     * even while the button is hidden, letting the host close the page after a study is opened or
     * imported.
     */
    private void disposeRequest() {

        if (itsCloseButton != null) {

            //Fire the close button's action on every listener hooked onto
            //the button.
            ActionListener[] anActionListeners = itsCloseButton
            .getActionListeners();
            if (anActionListeners != null) {
                ActionEvent anActionEvent = new ActionEvent(itsCloseButton,
                        ActionEvent.ACTION_PERFORMED, itsCloseButton
                        .getActionCommand());

                for (int anIndex = 0; anIndex < anActionListeners.length; anIndex++) {
                    anActionListeners[anIndex]
                                      .actionPerformed(anActionEvent);
                }
            }
        }
    }

    /*************************************************************************
     * OSC Action Command Listener methods
     *************************************************************************/
    public String[] getOSCActionCommandList() {
        return commandList;
    }
    
    /**
     * Starts from a copy of the static visibilityList and ANDs each command with its privilege or
     * retrieve setting. It then ANDs every entry with the server switches. If CDBurn is set to NO,
     * index 9 is false whatever the user's privilege. A failure during the privilege checks is
     * logged, and the remaining entries keep their base value.
     */
    public boolean[] getOSCActionCommandVisibilityList() {
    	 boolean[] aCommandVisibilityList = OSCQueryPageSearchPanel.visibilityList;
         boolean[] aVisibilityList = new boolean[aCommandVisibilityList.length];
         System.arraycopy(aCommandVisibilityList,0,aVisibilityList,0,aCommandVisibilityList.length);
    	try {
    		aVisibilityList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] = aCommandVisibilityList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
            aVisibilityList[OSC_OPENREPORTCOMMAND_INDEX] = aCommandVisibilityList[OSC_OPENREPORTCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab");
            aVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX] = aCommandVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds");
            aVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX] = aCommandVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.can.grant.access");
            aVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX] = aCommandVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist");
            aVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX] = aCommandVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation");
            aVisibilityList[OSC_TEACHING_TAGS_COMMAND_INDEX] = aCommandVisibilityList[OSC_TEACHING_TAGS_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("teaching.global");
            aVisibilityList[OSC_ROUTE_STUDY_COMMAND_INDEX] =  aCommandVisibilityList[OSC_ROUTE_STUDY_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
            aVisibilityList[OSC_TECH_PANEL_COMMAND_INDEX] =    aCommandVisibilityList[OSC_TECH_PANEL_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.verifytab");
            aVisibilityList[OSC_RETRIEVE_COMMAND_INDEX] =    aCommandVisibilityList[OSC_RETRIEVE_COMMAND_INDEX] && AvailabilityStatusManager.isRetrieveEnabled();
            aVisibilityList[OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] = aCommandVisibilityList[OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] && AvailabilityStatusManager.isRetrieveEnabled();
    	}
        catch (Exception anException) {
    		itsLogger.error("Exception caught while the visibility of the buttons are set false in the Query search panel. ",anException);
    	}
    	for ( int i = 0; i < aVisibilityList.length && i < aMasterQueryPageActionVisibilityList.length; i++ ) {
            aVisibilityList[i] = aVisibilityList[i] && aMasterQueryPageActionVisibilityList[i];
    	}
    	return aVisibilityList;    	
    }
    
    public boolean[] getOSCActionCommandEnableList() {
        // Returns the shared static array itself, so a caller changing an entry changes it for
        // every panel.
        return enableList;
    }
    
    /**
     * Returns true if action commands are enabled; false otherwise.
     * 
     * @return true if action commands enabled, else false.
     */
    public boolean isActionsEnable() {
        return isActionsEnable;
    }
    
    /**
     * Sets the value of the specified action commands enable state.
     * 
     * @param theActionsEnable
     *            the specified action commands enable state to set.
     */
    public void setActionsEnable(boolean theActionsEnable) {
        isActionsEnable = theActionsEnable;
    }

    /**
     * Created lazily and only with the DICOM query/retrieve privilege. Its click comes back to
     * actionPerformed.
     */
    private JButton getDICOMQRButton() {
        if (itsQueryRetrieveButton == null && itsUserHasAccessToDICOMQR){
            itsQueryRetrieveButton = new JButton();
            Map<IconState, Icon> anIconMap =
                    LoadImages.getIconMap("patdashboard/DicomQR.svgt", 25);
            WidgetUtils.setIconStates(itsQueryRetrieveButton, anIconMap);

            itsQueryRetrieveButton.setContentAreaFilled(false);
            itsQueryRetrieveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            itsQueryRetrieveButton.setToolTipText("Import from DICOM Device...");
            itsQueryRetrieveButton.addActionListener(this);
        }
        return itsQueryRetrieveButton;
    }


    /**
     * Only the message reaches the screen, as label text. No dialog is shown.
     */
    private void showMessage(OSCQueryPageSearchPanel thePanel, String theMessage, String theErrorHeader, int theInformationMessage){
            itsMessageLabel.setText(theMessage);
    }


    public void showMessage(String theMessage){
            itsMessageLabel.setText(theMessage);
     }


    private JLabel getMessageLabel() {
        if(itsMessageLabel == null) {

            itsMessageLabel = WidgetFactory.getInstance().getJLabel("Please enter the search criteria and click Search button to find studies.");
            itsMessageLabel.setName("jLabel_QuerySearchResultMessage");
            itsMessageLabel.setForeground(Color.YELLOW);
        }
        return itsMessageLabel;
    }


    /**
     * Reverse lookup from display name to status ID in the first status dimension, ignoring case.
     * Returns null when no item matches.
     */
    private String getStudyStatusID (String theStatus) {

        StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();
        if(aStatusStatus == null ) {

            aStatusStatus = StatusPreferences.getDefaultStatusPreferences();
        }
        StatusPreference aDimension = aStatusStatus.getStatuses()[0];
        if (aDimension.getStatusItems() != null) {
            for(int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++ ){

                StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
                if(theStatus.equalsIgnoreCase(anItem.getDisplayName())) {
                    return anItem.getStatusID();
                }
            }
        }
        return null;
    }

    
   /**
    * Returns the minimum size of this component.
    * 
    * @return Dimension object containing the minimum size for the
    *         StudySelectionView.
    */
   public Dimension getStudySelctionViewMinimumSize()
   {
      // Three rows plus 145 pixels of fixed chrome: with 20 pixel rows the minimum height is 205.
      // Width is unconstrained.
      int aRowHeight = itsQueryResultTable.getRowHeight();
      
      int aHeight = aRowHeight * 3  + 145;

      return new Dimension(0, aHeight);
   }

    /**
     * Listens for preference change events so we can update the ui to match the new preferences
     * @param theEvt
     */
    public void preferenceChange(PreferenceChangeEvent theEvt)
    {
        String aClassName = this.getClass().getName();

        // Keys are the full class name plus a suffix, compared ignoring case. A change written by
        // another panel therefore reaches this one through the shared preference node.
        if ( theEvt.getKey().equalsIgnoreCase(aClassName + "." + "COLUMNORDERANDVISIBILITY") )
        {
            setColumnOrderAndVisibility(theEvt.getNewValue());
        }
        if ( theEvt.getKey().equalsIgnoreCase(aClassName + "." + "COLUMNWIDTH") )
        {
            setColumnWidthPreference(theEvt.getNewValue());
        }
    }

    public void dispose()
    {
        try
        {
            // removePreferenceChangeListener throws IllegalArgumentException when the listener is
            // not registered, which is ignored here.
            Preferences.userNodeForPackage(this.getClass()).removePreferenceChangeListener(this);
        }
        catch (IllegalArgumentException e)
        {

        }
        this.removePropertyChangeListener(this);
        AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
        if ( itsPatientStudyDatePanel != null )
        {
            itsPatientStudyDatePanel.onClose();
        }
         if (itsTeachingTagsPanel != null) {
            itsTeachingTagsPanel.dispose();
        }
        itsOpenStudyRequestListener = null;
    }

    public void propertyChange(PropertyChangeEvent theEvt)
    {
        // Moving or resizing a table column persists both the column order and the widths.
        if ( (theEvt.getPropertyName() == "columnResized" || theEvt.getPropertyName() == "columnMoved") && theEvt.getSource() == itsQueryResultTable)
        {
            saveColumnOrderAndVisibilityPreference();
            saveColumnWidthPreference();
        }

    }

    /**
     * @param isVisible  - The current visibility of the Torvodor Browser Window.
     * Open popup menus are hidden along with it.
     */
    public void notifyTorvodorBrowserFocusListener(boolean isVisible) {
        // Only popups that are currently showing are touched, so passing true never opens a hidden
        // popup.
        if (itsPopupMenu != null && itsPopupMenu.isVisible()){
            itsPopupMenu.setVisible(isVisible);
        }
        if (itsTeachingTagPopUpMenu != null && itsTeachingTagPopUpMenu.isVisible()){
            itsTeachingTagPopUpMenu.setVisible(isVisible);
        }
    }


    /**
     * This method displays the columns of the table model data in a JTable.
     * @param theMessageToDisplay -  Message to be displayed in the message label.
     * @param theSearchReasultToDisplay - List of studies to be displayed in a TableView.
     * @param theImageColumnWidthToSet - Width of the image column.
     * @param itsShowErrorDialog - Boolean value showing whether or not the message has to be displayed for Query Errors.

     */
    public void updateTableDataInEDT(final String theMessageToDisplay, ArrayList<OSCStudySummary> theSearchReasultToDisplay, final int theImageColumnWidthToSet, final boolean itsShowErrorDialog , final boolean isCompleted,final String serverMessage, final boolean canClearPreviousSearchedResults, ArrayList<String> removeSuids) {

        // A search by accession number alone that found no studies falls back to the reports with that accession number.
        if (isCompleted && itsQueryResultDataModel.getRowCount() == 0 && theSearchReasultToDisplay.size() == 0 && itsSearchResults.size() == 0) {
            MultivariantSearchCriteria itsMVSearchCriteria = itsVisionServerSearchThread.getMVSearchCriteria();
            // The report fallback runs only when the completed search found nothing, was a
            // study-criteria search, and used the accession number as its only criterion.
            if(itsMVSearchCriteria.getSearchType() == MultivariantSearchCriteria.SearchType.STUDYCRITERIA &&
                !StringUtils.isNullOrEmpty(itsMVSearchCriteria.getAccessionNumber()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getEndDate())  &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getModality())  &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientAge()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientCode())&&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientID()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientName()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPhysician()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStartDate()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStationName()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStudyDescription()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getUseEndDate()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getUseStartDate()) &&
                (itsMVSearchCriteria.getDateRange() == null || itsMVSearchCriteria.getDateRange().getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION) &&
                (itsMVSearchCriteria.getUseDateRange() == null || itsMVSearchCriteria.getDateRange().getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION) &&
                (itsMVSearchCriteria.getTeachingTagCriteria() == null || itsMVSearchCriteria.getTeachingTagCriteria().size() == 0)) {

                try {
                    ReportViewerServiceClient aReportsClient = WebServiceClientCache.getInstance().getReportViewerServiceClient(ViewerApplication.getServerRootURL());
                    List<Observation> theReportList = aReportsClient.getReportsByAccessionNumber(itsMVSearchCriteria.getAccessionNumber());
                    if (theReportList != null && theReportList.size() > 0) {
                        String[] anActionCommandList = getOSCActionCommandList();
                        boolean[] actionCommandVisibilityList = getOSCActionCommandVisibilityList();
                        // A new boolean array starts all false, so report rows have every action
                        // disabled except Open Report. That one is enabled only when the
                        // observation UID is non-empty.
                        boolean[] anActionCommandEnableList = new boolean[anActionCommandList.length];
                        int aReportCommandIndex = -1;
                        // Finds the index of OSCOpenReportCommand in commandList, which is 3 with
                        // the current order.
                        for (int i = 0; i < anActionCommandEnableList.length; i++) {
                            if (aReportCommandIndex < 0 && anActionCommandList[i].equals("OSCOpenReportCommand")) {
                                aReportCommandIndex = i;
                                break;
                            }
                        }
                        for (Observation aObservation : theReportList) {
                            ServerStudySummary aStudySummary = null;
                            try {
                                String aReportURL;
                                aStudySummary = new ServerStudySummary(aObservation, itsServerURL, AuthenticationUtils.getAuthenticatedUserName(itsServerURL));
                                aReportURL = aObservation.getObsUid();

                                if (aReportCommandIndex > -1) {
                                    boolean aEnableReportButton = true;
                                    if (aReportURL == null || aReportURL.trim().isEmpty()) {
                                        aEnableReportButton = false;
                                    }
                                    anActionCommandEnableList[aReportCommandIndex] = aEnableReportButton;
                                }
                                aStudySummary.initOSCActionCommand(anActionCommandList, actionCommandVisibilityList, anActionCommandEnableList);
                                aStudySummary.addOSCActionCommandListener(this);
                                theSearchReasultToDisplay.add(aStudySummary);
                            }
                            catch (Exception anException){
                                itsLogger.error("Failed to add report to list.", anException);
                            }
                        }
                    }
                }
                
                catch (Exception anException){
                    itsLogger.error("Failed to search for reports.", anException);
                }

            }
        }

        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    try {
                        if (itsButtonActionEnabled) {
                            itsQueryResultTable.setModel(itsQueryResultDataModel);
                        }

                        if (theMessageToDisplay != null && itsShowErrorDialog) {

                            showMessage(OSCQueryPageSearchPanel.this, theMessageToDisplay, "Query Result",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }

                        if (itsShowErrorDialog) {

                            showMessage(OSCQueryPageSearchPanel.this, theMessageToDisplay, "Query Result",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }

                        if (itsButtonActionEnabled) {
                            itsQueryResultTable.setModel(itsQueryResultDataModel);
                        }


                        itsQueryResultDataModel.setImageColumnWidth(theImageColumnWidthToSet);
                        // The first batch of a search may clear the staging map. Later batches
                        // instead drop the keys the server reports as replaced before adding
                        // theirs.
                        if (canClearPreviousSearchedResults) {
                            itsSearchResults.clear();
                        }
                        else {
                            removeOCSSummary(removeSuids);
                        }
                        for (OSCStudySummary study : theSearchReasultToDisplay) {
                            itsSearchResults.put(study.getKeyIdentifier(), study);
                        }
                        if (isCompleted) {
                            setSearchComplete(serverMessage);
                        }
                    }
                    finally{
                    	itsSearchButton.setEnabled(true);
                    	if(itsSpinningProgressIndicator != null){
                    		itsSpinningProgressIndicator.dispose();
                    		itsSpinningProgressIndicator = null;
                    	}
                    }
                }
            });
        } catch (Exception anException) {
            itsLogger.error("Failed to search studies in the server.", anException);
        }
        finally {
        	// Posted after the inner task, so Search and the spinner are reset even if posting or
        	// running the update failed.
        	SwingUtilities.invokeLater(new Runnable(){
        		public void run(){
        			itsSearchButton.setEnabled(true);	
        	    	if(itsSpinningProgressIndicator != null){
        	    		itsSpinningProgressIndicator.dispose();
        	    		itsSpinningProgressIndicator = null;
        	    	}
        		}
        	});
        	
        }
    }

	/**
	 * Applies availability changes to rows whose study UID appears in the event. It updates status
	 * and state, refreshes column 15, and for status 101 enables the open-viewer commands allowed
	 * by enableList. It also recomputes whether Retrieve is enabled, refreshing column 1 only when
	 * that changes. The command list indexes assume each summary's commands follow commandList
	 * order.
	 */
	private class OSCQueryPageAvailabilityListener implements AvailabilityStatusChangeListener {

		public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event) {
			int numStudies = itsQueryResultDataModel.getRowCount();
			for (int rowIndex = 0; rowIndex < numStudies; rowIndex++) {
				OSCStudySummary currentStudy = itsQueryResultDataModel.getStudySummaryAt(rowIndex);
				AvailabilityStatusClient.AvailabilityStatusContainer container = event.getUnmodifiableStatusMap().get(currentStudy.getStudyInstanceUID());
				if (container != null) {
					currentStudy.setAvailabilityStatus(container.getAvailabilityStatus());
					currentStudy.setTorvodorState(container.getTorvodorState());
					// availability status column
					itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 15);

					// 101: study is available online
					if (!StringUtils.isNullOrEmpty(currentStudy.getStudyInstanceUID()) && (currentStudy.getAvailabilityStatus().intValue() == 101)) {
						if (enableList[OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX]) {
							OSCOpenPrimaryViewerCommand openPrimaryCommand = (OSCOpenPrimaryViewerCommand) currentStudy.getActionCommands().get(OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX);
							openPrimaryCommand.setEnabled(true);
						}
						if (enableList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX]) {
							OSCOpenSecondaryViewerCommand openSecondaryCommand = (OSCOpenSecondaryViewerCommand) currentStudy.getActionCommands().get(OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX);
							openSecondaryCommand.setEnabled(true);
						}
						if (enableList[OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX] || enableList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX]) {
							itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 1);
						}
					}

					// update Retrieve button when its state changes
					OSCRetrieveFromArchiveCommand retrieveCommand = (OSCRetrieveFromArchiveCommand) currentStudy.getActionCommands().get(OSC_RETRIEVE_COMMAND_INDEX);
					boolean enabled = enableList[OSC_RETRIEVE_COMMAND_INDEX] && !StringUtils.isNullOrEmpty(currentStudy.getStudyInstanceUID())
							&& AvailabilityStatusManager.enableRetrieveButton(currentStudy.getAvailabilityStatus())
							&& !RetrieveManager.getInstance().isRetrievalInProgress(currentStudy.getStudyInstanceUID());
					if (enabled != retrieveCommand.isEnabled()) {
						retrieveCommand.setEnabled(enabled);
						itsQueryResultDataModel.fireTableCellUpdated(rowIndex, 1);
					}
				}
			}

		}
	}

	private void removeOCSSummary(ArrayList<String> suids) {
		// Null or empty lists are a no-op.
		if (null == suids || suids.isEmpty()) {
			return;
		}
		for (String suid : suids) {
			itsSearchResults.remove(suid);
			if (itsLogger.isDebugEnabled())
				itsLogger.debug("the remote study is removed from the search result, and will be replaced with the local one. suid: " + suid);
		}
	}

	/**
	 * The count comes from the staging map before the move, for example "Search Complete: 3
	 * Studies Found.", with any server message appended. All staged summaries are then added to
	 * the model at once and the map is cleared.
	 */
	public void setSearchComplete(String searchMessage) {
		int noOfSearchResult = itsSearchResults.size();
		if (null != searchMessage && searchMessage.trim().length() > 0) { // show
																			// server's
																			// message
																			// also
																			// if
																			// any
			showMessage("Search Complete: " + noOfSearchResult + " Studies Found. Message From Server: " + searchMessage);
		}
		else {
			showMessage("Search Complete: " + noOfSearchResult + " Studies Found.");
		}
		itsQueryResultDataModel.addStudySummaryList(itsSearchResults.values());
		itsSearchResults.clear();
		disableSearchSpinner();
	}

	public void disableSearchSpinner() {
		// Always posted to the event thread, so the search thread and the timeout thread can call
		// it directly.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				itsSearchButton.setEnabled(true);
				if (itsSpinningProgressIndicator != null) {
					itsSpinningProgressIndicator.dispose();
					itsSpinningProgressIndicator = null;
				}
			}
		});
	}

	// Listen to panel re-size events
	private class OSCQComponentListener extends ComponentAdapter {
		/**
		 * Panels wider than 1200 pixels lay out for the screen width minus 150, so a 1300 pixel
		 * panel on a 1920 pixel screen uses 1770. The rows and tag panel are then rebuilt and the
		 * divider refitted to the new content height.
		 */
		public void componentResized(ComponentEvent theEvent) {
			itsParentWidth = getWidth();
			if (getWidth() > 1200) {
				itsParentWidth = itsScreenSize.width - 150;
			}
			notifyResizableListener(itsParentWidth);
			rebuildTeachingTagPanel();
			itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
			itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
		}
	}

	private void rebuildTeachingTagPanel() {
		// Teaching tags use the docked arrangement from 950 pixels up.
		itsTeachingDockFlag = itsParentWidth >= 950;

		if (itsTeachingTagsPanel != null) {
			itsTeachingTagsPanel.setVisible(false);

			TagsPanel aTagsPanel = itsTeachingTagsPanel.getTagsPanel();
			if (aTagsPanel != null) {
				// retrieve the last values in the teaching tag panel
				for (TeachingTagMetadata aValue : aTagsPanel.getAllValues()) {
					itsTeachingTagValues.put(aValue.getTagName(), aValue);
				}
			}

			List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
			itsTeachingTagsPanel.repopulate(null, itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, itsTeachingDockFlag);
			itsTeachingTagsPanel.setVisible(true);
		}
	}

	/**
	 * Maps the tag at position i to CUSTOMTAG(i+1) and creates a persistable criterion only when
	 * that type is in the availability list. The configured display name becomes the criterion
	 * name.
	 */
	private void initializeCustomTagSearchCriterias(Vector<String> customTagList) {
		if (customTagList != null) {
			for (int index = 0; index < customTagList.size(); index++) {
				SearchCriteriaType customTagSearchCriteriaType = SearchCriteriaType.valueOf("CUSTOMTAG" + (index + 1));
				if (itsStudySearchCriteriaAvailabilityProperty.contains(customTagSearchCriteriaType.toString())) {
					BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria(customTagList.get(index), customTagSearchCriteriaType, "");
					if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString())) {
						aSearchCriteria.setIsVisible(true);
					}
					itsStudySearchCriteria.addElement(aSearchCriteria);
					itsTypeAndSearchCriteriaMap.put(customTagSearchCriteriaType, aSearchCriteria);
					itsStudySearchCriteriaVisibleButNotAvailable.remove(customTagSearchCriteriaType.toString());
				}
			}
		}
	}

	/**
	 * Asks the workflow service for the dimensions to show. Dimension 0 becomes the STUDYSTATUS
	 * check-box criterion, and every other dimension becomes an extended criterion with its
	 * statuses fetched by name. Visibility for a dimension is keyed by its id as text. It relies
	 * on itsListSearchCriteria and the leftover list already existing.
	 */
	private void initWorkflowStatusSearchCriteriaUI() {
		itsWorkflowStatusDimensionAndStatusesMap = new HashMap<Integer, List<WorkflowStatus>>();
		itsExtendedListSearchCriteria = new Vector<ExtendedBasicSearchCriteria>();
		itsExtendedSearchCriteriaMap = new HashMap<Integer, ExtendedBasicSearchCriteria>();
		WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServerURL);
		List<WorkflowStatusDimension> workflowStatusDimensionsForUserStudySearch = aWorkflowStatusServiceClient.getDimensionsForUserSearchUI();
		for (WorkflowStatusDimension dimension : workflowStatusDimensionsForUserStudySearch) {
			int dimId = dimension.getDimId();
			// dimension 0 is the study status
			if (dimId == 0) {
				BasicSearchCriteria aSearchCriteria = new BasicSearchCriteria("Study Status", SearchCriteriaType.STUDYSTATUS, "Any");
				if (itsStudySearchCriteriaVisibilityPreference.contains(aSearchCriteria.getSearchCriteriaType().toString())) {
					aSearchCriteria.setIsVisible(true);
				}
				itsListSearchCriteria.addElement(aSearchCriteria);
				itsTypeAndSearchCriteriaMap.put(SearchCriteriaType.STUDYSTATUS, aSearchCriteria);
				itsStudySearchCriteriaVisibleButNotAvailable.remove(SearchCriteriaType.STUDYSTATUS.toString());
			} else {
				itsWorkflowStatusDimensionAndStatusesMap.put(dimId, aWorkflowStatusServiceClient.getDimensionStatuses(dimension.getName()));
				ExtendedBasicSearchCriteria aSearchCriteria = new ExtendedBasicSearchCriteria(dimension.getName(), dimId, "Any", true);
				if (itsStudySearchCriteriaVisibilityPreference.contains(String.valueOf(aSearchCriteria.getSearchCriteriaType()))) {
					aSearchCriteria.setIsVisible(true);
				}
				itsExtendedListSearchCriteria.addElement(aSearchCriteria);
				itsExtendedSearchCriteriaMap.put(dimId, aSearchCriteria);
				itsStudySearchCriteriaVisibleButNotAvailable.remove(String.valueOf(dimId));
			}
		}
	}

	/**
	 * Used by the date panel callbacks to block Search while a custom date is invalid, and to set
	 * the status message.
	 */
	public void notifySearchAndMessagePanel(boolean enable, String message) {
		itsSearchButton.setEnabled(enable);
		showMessage(message);
	}

}
