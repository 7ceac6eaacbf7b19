/*
 * Runs a browser window that shows one study-finding view at a time, such as worklists, query
 * search, local or CD studies, web pages or a login form, and turns study-open requests into
 * tabbed patient dashboards. The constructor reads privileges, restores the saved view and bounds,
 * builds the title-bar header, and openViewer fills the central container with one Viewer per
 * registered server, built lazily by getViewer. An open request becomes the primary browser's
 * pending view, which addDashboard claims by study UID into a static map that getPatientDashboard
 * turns into sorted tabs. Worklist launchers move between views, dashboards and an orphan slot,
 * and canBeDestroyed guards against destroying one still in use.
 */
package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.app.CloseApplication;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.UserPreferencesAccessServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCCDViewerQueryPage;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.patdashboard.PSFullBrowser;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.LoginDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.QCOperationStatusMonitorManager;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;

/**
 * Main browser window. It builds the dashboard, worklist, study list and query pages, and receives
 * study-open requests and third-party sync state changes.
 * <p>
 * TorvodorBrowser is the root window for Torvodor Browser that contains a viewer type (this can be a patient dashboard window, real time worklist, query search,
 * recently viewed, local study open, etc.) in it.
 * <br/><br/>The patient dashboard windows are managed by a JTabbedPane. Each tab contains a Dashboard and a WorklistLauncher panel.
 * <p>
 * Receives study-open requests and turns them into patient dashboards; window bounds are saved in
 * user preferences per viewer type, under the keys below.
 * <p>
 * Main GUI for the TORVODOR Study Browser.
 */
public class TorvodorBrowser
		extends HeadLessWindow
		implements OpenStudyRequest,
		ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener,
		ComponentListener {
	private static final long serialVersionUID = -2729740226112134242L;
   /**
    * Logger for this class
    */
	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);

	/**
	 * Keys are the class name with the suffix appended and no separator, e.g.
	 * "com.torvodor.viewer.app.TorvodorBrowserPrimary.Bounds". Each window kind stores its bounds
	 * under its own key.
	 */
	private static final String PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.Bounds";
    /**
     * Keys are the class name followed by a suffix with no separator. The longest,
     * "com.torvodor.viewer.app.TorvodorBrowser" (35 chars) plus "Secondary.LoginToServerPage.Bounds"
     * (34 chars), is 69 chars, under the 80-char limit java.util.prefs places on keys.
     */
	private static final String SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.Bounds";
	/**
	 * The suffix has no separator, giving "com.torvodor.viewer.app.TorvodorBrowserPrimary.State".
	 */
	private static final String PRIMARY_BORWSER_STATE_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.State";
	/**
	 * The key to use when persisting the bounds for the QuerySearch window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryQuerySearch.Bounds";
	/**
	 * The key to use when persisting the bounds for the Real time worklist
	 * window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTWL.Bounds";
	/**
	 * The key to use when persisting the bounds for the Real time studylist
	 * window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTSL.Bounds";
	/**
	 * The key to use when persisting the bounds for the Local Browser window.
	 */
	private static final String SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LocalStudyOpen.Bounds";
	/**
	 * The key to use when persisting the bounds for the Login page.
	 */
	private static final String SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LoginToServerPage.Bounds";
	/**
	 * The key to use when persisting the bounds for the statdx window.
	 */
	private static final String SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.STATDX.Bounds";
	/**
	 * The key to use when persisting the bounds for the management page window.
	 */
	private static final String SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.ManagementPage.Bounds";
	/**
	 * The key to use when persisting the bounds for the dashboard window.
	 */
	private static final String DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Dashboard.Bounds";
	private final String itsStatDXBrowserUrl = "https://vendor-portal.example/statdx/authenticate.go?vendor_id=VENDOR_ID&group_id=GROUP_ID&workstation_id=station-1&user_id=user-1";

	private static final String DASHBOARD_READER_URL = "/advanced-workflow/miniDashboard.html";

	/**
	 * Display titles for the views. getViewTitle and setBrowserTitle map ViewerType values to the
	 * same literals, and the view menu, openViewer and the view label show them as text, so
	 * changing a title means changing those literals as well.
	 */
	public static final String STAT_DX = "StatDX";
	public static final String LOGIN_TO_TORVODOR_SERVER = "Login to Merge PACS Server";
	public static final String TORVODOR_MANAGEMENT_PAGES = "Management Pages";
	public static final String DASHBOARD = "Mini Dashboard";
	public static final String RECENTLY_VIEWED_STUDY_OPEN = "Recently Viewed";
	public static final String LOCAL_STUDY_OPEN = "Local Study";
	public static final String CD_VIEWER = "CD/DVD Viewer";
	public static final String TORVODOR_QUERY_SEARCH = "Query Search";
	public static final String TORVODOR_REAL_TIME_WORKLIST = "RealTime Worklist";
	public static final String TORVODOR_REAL_TIME_STUDYLIST = "RealTime Study List";
	public static final String PATIENT_DASHBOARD = "Patient Record";
	final static String TORVODOR_BROWSERS = "Merge Browsers";
	public static final String TEACHING_FOLDERS = "Teaching Worklist";

	/**
	 * Point size for the view-menu items and the per-server worklist menu items; each item builds
	 * its own Font with this size.
	 */
	private static final int MENU_FONT_SIZE = 12;
	private static final int FONT_TYPE = Font.PLAIN;
	private static final String MENU_FONT = "Arial";
	/**
	 * Label shown at the left of the title bar in place of the view menu, on secondary browsers
	 * other than the RealTime Study List and on a primary started from CD. getViewOptionLabel
	 * creates it on first use; setPageTitle, openViewer and openInitialStudyView rewrite its text.
	 */
	private ShadedLabel itsOpenNewWindowOptionLabel;
	
		
	// ------------------------------------------------------------------
	// Instance Data
	// ------------------------------------------------------------------
	
	
	private ButtonMenu itsViewBtnMenu;
    /** A variable to keep references to all viewers opened */
	private HashMap<String, Viewer> itsViewers;

	/**
	 * Server base URLs shared by every browser in the process. addServer appends a URL only if
	 * absent, getViewers walks the list so a server-specific view gets one Viewer per entry,
	 * cleanupServerList drops this window's URL, and the new-worklist methods read entry 0 as the
	 * default server. The capacity of 5 is only an initial size.
	 */
	private static Vector<String> itsServerURLList = new Vector<>(5);
	/**
	 * Dashboard views keyed by study instance UID, shared by every browser window. addDashboard,
	 * removeDashboard, closeDashboard and the view list builders lock on the map itself while
	 * changing or walking it; a view's open count lets the same study be opened more than once
	 * under one key.
	 */
	private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<>(3);
	/**
	 * Icons per ViewerType, keyed by icon state. addViewerIconImages fills it once and only for
	 * views the user may open, so code that builds a menu item or window icon for a type needs
	 * that type's entry; updateViewerIcon tolerates a missing entry, addMenuItemToViewOptionMenu
	 * does not.
	 */
	private Map<ViewerType,Map<IconState, Icon>> itsIconMaps;
   /**
    * Reference to the query page search panel
    */
	private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel;
    /** The Real Time Study List panel which is used by several windows during a session - dashboards, worklists, etc */
	private RealTimeStudyListPanel itsRealTimeStudyListPanel;
    /**
     * The base URL for the home page.  All other relative URLS start with this URL.
     */
	private String itsBaseBrowserURL;
    /** The viewer's container */
	private final ImageViewerContainer itsImageViewerContainer;
   /**
    * The title string representing the given browser.
    */
	private String itsTitle;
   /**
    * Whether this is the primary Torvodor Browser instance.
    */
	private final boolean isPrimaryTorvodorBrowser;
   /**
    * The type of the viewer being represented for this browser.
    */
	private ViewerType itsViewType;
	/**
	 * Identifies what a browser window shows. It keys itsIconMaps and itsWorklistLauncherMap,
	 * prefixes the itsViewers keys, chooses the bounds preference key and the window title, and
	 * its name is the value saveTorvodorBrowserState writes.
	 */
	public enum ViewerType {
		/**
		 * Viewers opened as mini dashboards and from patient dashboards.
		 */
		PATIENTDASHBOARD,
		/**
		 * Viewers opened from worklists.
		 */
		AMICASREALTIMEWORKLIST,
		/**
		 * Viewers opened from the query search module.
		 */
		AMICASQUERYSEARCH,
		/**
		 * Viewers opened from the local study open module.
		 */
		LOCALSTUDYOPEN,
		/**
		 * Viewers opened from the CD viewing module.
		 */
		CDVIEWER,
		/**
		 * Viewers opened from the Recently Viewed module.
		 */
		RECENTLYVIEWED,
		/**
		 * Web pages that are part of the server side in general.
		 */
		AMICASMANAGEMENTPAGES,
		/**
		 * The server login page.
		 */
		LOGINTOAMICASSERVER,
		/**
		 * For STAT DX.
		 */
		STATDX,
		/**
		 * Teaching folders worklist.
		 */
		TEACHINGFOLDERS,
		/**
		 * RealTimeStudyList opened from the Study List panel.
		 */
		AMICASREALTIMESTUDYLIST,
		/**
		 * For Macro Manager Synth view.
		 */
		MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY
	}
   /**
    * Action panel instance for the browser
    */
	private TorvodorBrowserActionPanel itsTorvodorBrowserActionPanel;
    
    /** Viewer type of last view that was opened by a user. */ 
	private ViewerType itsLastStudyViewType;

	/**
	 * Local file system query page, built once by getFileSystemQueryPage; close and disposeBrowser
	 * ask it to save its preferences.
	 */
	private OSCFileSystemQueryPanel itsOscFileSystemQueryPageSearchPanel;

	/**
	 * Recently viewed studies page, built once by getRecentlyViewedStudiesPage; close saves its
	 * preferences and disposeBrowser detaches its listeners.
	 */
	private RecentlyViewedStudiesPanel itsRecentlyViewedPanel;

   /**
    * Variable holding the screen size of the monitor on which the browser is being opened.
    */
	private Dimension itsScreenSize;

   /**
    * The menu item which triggers to open the patient dashboard.
    */
	private JMenuItem itsMenuItemPatientDashBoard;

	/**
	 * Supplies the default server URL and is handed to every browser opened from this one; the
	 * constructor rejects a null locator. getServerURL reads the locator, not itsServerURL.
	 */
	private StudyLocator itsStudyLocator;
   /**
    * The actual patient dashboard represented by tabbed pane
    */
	private static JTabbedPane itsDashboards;
   /**
    * The panel to hold the central viewer container.
    */
	private JPanel itsViewerContainer;
	/**
	 * Check if we need to persistent the location bound after Jwindow resize or
	 * move
	 */
	private boolean isPersistBounds = true;
   /**
    * Listener for monitoring the tab pane state.
    */
	private ChangeListener itsDashboardChangeListener;
	/**
	 * Per-window tab pane that openViewer uses when a view has more than one Viewer, one tab per
	 * server titled with the server host; it is emptied and refilled on every such call.
	 */
	private JTabbedPane itsTabbedPane;
   /**
    * Listener for monitoring the close window event.
    */
	private WindowCloseListener itsWindowListener;
	/**
	 * Running counter stamped onto each added view as its tab position; it is only incremented, so
	 * DashboardTabSorter shows tabs in the order addDashboard received them.
	 */
	private int itsDashboardCount = 0;
   /**
    * Icon for the Dashboard tab close button.
    */
	private ImageIcon itsTabCloseIcon;
   /**
    * Icon for the Dashboard tab close button on rollover.
    */
	private ImageIcon itsTabCloseRolloverIcon;
	/**
	 * The primary browser, or this window itself when none was passed. createPatientDashBoard
	 * stores the pending view and its study UID on it, so a secondary window's open request lands
	 * in the same pending slot as the primary's.
	 */
	private TorvodorBrowser itsPrimaryTorvodorBrowser;
	/**
	 * Fixed size of the login window: getSavedWindowBounds keeps only the saved x and y for the
	 * login view and always applies this width and height.
	 */
	private Dimension itsLogintoServerDefaultSize;
	/**
	 * Size used for web-page windows when no bounds are saved; getDefaultBoundsForWebBrowser
	 * centres it on the screen.
	 */
	private Dimension itsDefaultDimention;
    /** The Close listener */
	private WindowAdapter itsWindowAdapter;
    /** The temporary dashboard & study selection view wrapper object to be used to create dashboards. */
	private PatientdashboardAndStudySelectionView itsTempView;
    /** This temporary variable holds the dashboard study instance UID that may need to be removed later asynchronously. */
	private String itsTempStudyInstanceUID;
   /**
    * Map of all worklist launchers.
    */
	private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;

	/** Studies opened from the worklist. */
	private final HashSet<String> itsWorklistStudyList = new HashSet<>();
	/**
	 * Availability listener, created and registered only for a primary browser not started from
	 * local files or CD, and null otherwise; disposeBrowser removes it under the same condition.
	 */
	private final BrowserAvailabilityListener availabilityListener;
	/**
	 * Refreshes the window title and view label when a launcher's selected worklist changes. Each
	 * launcher this window creates or adopts gets it, and disposeBrowser removes it from those
	 * still in itsWorklistLauncherMap.
	 */
	private WorklistChangeListener itsWorklistChangeListener;
	/**
	 * Worklist opened first by a real time worklist launcher. It comes from the constructor
	 * argument or the defaultWorklist preference, with -1 when neither is set; teaching folders
	 * ignore it and read their own preference.
	 */
	private final int itsInitialWorklistID;
	/**
	 * When true, openNewRealTimeWorkList(ButtonMenu) rebuilds the per-server worklist menu before
	 * showing it and then clears the flag; a successful login sets it on the primary so that a
	 * newly added server appears.
	 */
	private boolean itsRegenerateRTWLMenu = true;
   /**
    * To hold the server URL used to reach the web services.
    */
	private String itsServerURL;
    /** Whether the user had access to the patient dashboard. */
	private boolean itsUserHadAccessToPatientDashboard = false;
	/**
	 * Privilege flags read once in the constructor; most of the server-backed ones also require
	 * PreferenceManager to report online. The recently viewed and macro manager flags start true
	 * and nothing in this class changes them.
	 */
	private boolean itsUserHadAccessToRTWL = false;
	private boolean itsUserHadAccessToQP = false;
	private boolean itsUserHadAccessToMgmtPages = false;
	private boolean itsUserHadAccecssToDashboard = false;
	private boolean itsUserHadAccessToUserPreference = false;
	private boolean itsUserHadAccessToStatDX = false;
	private boolean itsUserHadAccessToMultipleServers = false;
	private boolean itsUserHadAccessToLocalStudies = false;
	private boolean itsUserHadAccessToRecentlyViewedStudies = true;
	private boolean itsUserHadAccessToTeachingFolders = false;
	private boolean itsUserHadAccesToMacroManager = true;
	/**
	 * Tab index selected before getPatientDashboard last cleared the tab pane, used to restore
	 * that selection after the rebuild; -1 means none.
	 */
	private int itsLastSelectedDashboardIndex = -1;
   // Flag tells whether the current patient dashboard tab is the newly added one
	private boolean isNewDashboardAdded = false;
	/**
	 * CD/DVD query page, built once with the current itsLocalDicomDirURL by getCDViewerQueryPage.
	 */
	private OSCCDViewerQueryPage itsOscCDViewerQueryPageSearchPanel;
	/**
	 * DICOM directory location given to loadCDViewer. It only reaches the CD page if set before
	 * that page is first built, because the page is created once.
	 */
	private String itsLocalDicomDirURL;
	/**
	 * Gate for the dashboard tab listener. It starts false and is set true only at the end of a
	 * tab rebuild in getPatientDashboard, so the listener ignores the many change events fired
	 * while tabs are removed and re-added. Read and written through synchronized accessors.
	 */
	private boolean isStateChangeEventEnabled;
	private static JWindow itsWebBrowserFrame = null;
   /**
    * To hold the boolean which tells the availability of RTSL feature.
    */
	private static Boolean itsRtslEnabled = null;

	private static final String LDAP_USER_WARNING_MESSAGE = "The Active user is mapped to multiple PACS Groups and the user will be getting the privileges of all the groups.";
	/**
	 * Milliseconds the multiple-group warning stays in the title bar when the service reports a
	 * timeout of zero or less.
	 */
	private static final int DEFAULT_LDAP_USER_WARNING_MESSAGE_TIMEOUT = 10000;
   /**
    * Label used to show the LDAP group warning in the title panel.
    */
	private JLabel itsLdapGroupWarningLabel;
    // RTSL items
	private JPanel itsWorkListPanel;
	/**
	 * Holder for the study list's quick filter button; with itsWorkListPanel it is placed in the
	 * title bar's left panel by initRTSLButtons and emptied again by removeComponents.
	 */
	private JPanel itsQuickFilterPanel;
   /**
    * Listener to notify about focus changes of the browser.
    */
	private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;
    /** Interface to notify when the PsBrowser window is resized. */
	private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;
	/**
	 * Read once in the constructor; decides whether the quick filter panel is shown for the study
	 * list and collapsed according to its pinned preference.
	 */
	private final boolean itsUserHadAccessToQuickFilters;

	/**
	 * Runs once when the class loads so the look and feel is in place before any instance builds
	 * widgets; many methods set it again before creating panels.
	 */
	static // Initialize the look and feel before any UI is created
	{
		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Convenience constructor for a secondary window. theView is not used; the title comes from
	 * the viewer type, the initial worklist falls back to the defaultWorklist preference and the
	 * server to the locator's URL. A null theBrowser makes the new window its own primary
	 * reference while it is still not primary.
	 */
	public TorvodorBrowser(
			String theView,
			ImageViewerContainer theImageViewerContainer,
			StudyLocator theStudyLocator,
			final ViewerType theViewerType,
			final TorvodorBrowser theBrowser) {
		this(false, theImageViewerContainer, theStudyLocator, theViewerType, theBrowser, null, null);
	}

	/**
	 * Constructor for the primary browser: it becomes primary and its own
	 * itsPrimaryTorvodorBrowser, with the default worklist and the locator's server.
	 */
	public TorvodorBrowser(
			final ImageViewerContainer theImageViewerContainer,
			final StudyLocator theStudyLocator,
			final ViewerType viewerType) {
		this(true, theImageViewerContainer, theStudyLocator, viewerType, null, null, null);
	}

	/**
	 * Secondary window opened on a given worklist and server, as the per-worklist menu and
	 * teaching folders do.
	 */
	public TorvodorBrowser(
			final ImageViewerContainer theImageViewerContainer,
			final StudyLocator theStudyLocator,
			final ViewerType theViewerType,
			final TorvodorBrowser theBrowser,
			final int theInitialWorklistID,
			final String theServerURL) {
		this(false, theImageViewerContainer, theStudyLocator, theViewerType, theBrowser, Integer.valueOf(theInitialWorklistID), theServerURL);
	}

	/**
	 * theNewWindowOption makes the window primary. The steps run in a fixed order: privileges,
	 * study-open registration, listeners, icons, saved view, header, server registration, saved
	 * bounds, then the first view. An exception inside the main build steps is logged and the
	 * partly built window is still returned.
	 */
	public TorvodorBrowser(
			final boolean theNewWindowOption,
			final ImageViewerContainer theImageViewerContainer,
			final StudyLocator theStudyLocator,
			final ViewerType theViewType,
			final TorvodorBrowser thePrimaryTorvodorBrowser,
			final Integer theInitialWorklistID,
			final String theServerURL) {
		super();

		final String theTitle = getViewTitle(theViewType);
		final boolean isOnline = PreferenceManager.getInstance().isOnline();

		// Each privilege is read once here; the view menu, icons and open requests later rely on
		// these flags, so a privilege change only shows in a newly built window.
		itsUserHadAccessToPatientDashboard = PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard");
		itsUserHadAccessToRTWL = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && isOnline;
		itsUserHadAccessToQP = PreferenceManager.getInstance().hasPrivilege("dashboard.querytab") && isOnline;
		itsUserHadAccessToMgmtPages = PreferenceManager.getInstance().hasPrivilege("vw.access.mgmt.pages") && isOnline;
		itsUserHadAccecssToDashboard = isOnline && PreferenceManager.getInstance().hasPrivilege("vw.canviewdashboard");

		itsUserHadAccessToUserPreference = PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref") && isOnline &&
				(PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.users") || PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.groups")
						|| PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.site") || PreferenceManager.getInstance().hasPrivilege(
								"mp.configuration.defineworklists")
						|| (PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklist.block") &&
								PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists")) || PreferenceManager.getInstance().hasPrivilege
								("mp.configuration.practices") ||
						PreferenceManager.getInstance().hasPrivilege("mp.configuration.readingpoolmappings")
						|| PreferenceManager.getInstance().hasPrivilege("mp.configuration.procedures")
						|| PreferenceManager.getInstance().hasPrivilege("mp.configuration.orderers"));
		itsUserHadAccessToLocalStudies = PreferenceManager.getInstance().hasPrivilege("vw.access.local.studies");
		itsUserHadAccessToStatDX = PreferenceManager.getInstance().hasPrivilege("vw.access.statdx");
		itsUserHadAccessToMultipleServers = PreferenceManager.getInstance().hasPrivilege("vw.access.separate.server");
		itsUserHadAccessToTeachingFolders = PreferenceManager.getInstance().hasPrivilege("teaching.global") && isOnline;
		itsUserHadAccessToQuickFilters = PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters");
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("TorvodorBrowser:  CanAccessRTWL: " + itsUserHadAccessToRTWL + ", CanAccessQP: " + itsUserHadAccessToQP + ", CanAccessMgmtPage: " + itsUserHadAccessToMgmtPages);
		}

		// The locator is checked after the privileges are read but before any listener is
		// registered, so a null locator leaves nothing attached.
		if (theStudyLocator == null) {
			itsLogger.error("TorvodorBrowser ctor: theStudyLocator is null");
			throw new IllegalArgumentException("parameter theStudyLocator is null");
		}
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("TorvodorBrowser ctor entered; theStudyLocator = " + theStudyLocator.toString(true));
		}
		itsImageViewerContainer = theImageViewerContainer;
		
		// Every browser joins the static open-study listener list of WorklistLauncher;
		// disposeBrowser takes it out again.
		WorklistLauncher.addOpenStudyRequestListener(this);

		// A null ID means no explicit worklist. Example: the primary constructor passes null, and
		// with defaultWorklist unset the worklist launcher later gets -1.
		if (theInitialWorklistID == null) {
			itsInitialWorklistID = PreferenceManager.getInstance().getPreferenceAsInt("defaultWorklist", -1);
		} else {
			itsInitialWorklistID = theInitialWorklistID.intValue();

		}
		isPrimaryTorvodorBrowser = theNewWindowOption;
		// Availability changes are only followed by a primary window, and not at all when the
		// viewer was started from local files or CD.
		if (isPrimaryTorvodorBrowser && !ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
			availabilityListener = new BrowserAvailabilityListener();
			AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);
		} else {
			availabilityListener = null;
		}
		itsViewType = theViewType;
		itsLastStudyViewType = theViewType;
		try {
			LookAndFeelManager.setSynthLookAndFeel();

			// The dashboard tabbed pane is shared by all browsers and created only once
			if (itsDashboards == null) {
				itsDashboards = new JTabbedPane();
				itsDashboards.setName("DashboardTabbedPane");
			}

			// Null at this point, since the field belongs to the new instance, so each window gets
			// its own pane.
			if (itsTabbedPane == null) {
				itsTabbedPane = new JTabbedPane();
			}

			// A null primary makes this browser its own primary, so itsPrimaryTorvodorBrowser is
			// never null after this point.
			if (thePrimaryTorvodorBrowser == null) { // It's a primary torvodor browser
				itsPrimaryTorvodorBrowser = this;
			} else {
				itsPrimaryTorvodorBrowser = thePrimaryTorvodorBrowser;
			}

			// Viewers cached by key; getViewer fills it lazily and disposeBrowser drops it.
			itsViewers = new HashMap<>(6);
			itsLogintoServerDefaultSize = new Dimension(598, 368);
			itsDefaultDimention = new Dimension(800, 600); // default dimention of torvodor browser

			itsTitle = theTitle;
			itsStudyLocator = theStudyLocator;
			// An explicit server URL wins over the locator's, so a window opened for one server of
			// several stays with that server.
			if (theServerURL == null) {
				itsServerURL = theStudyLocator.getServerURL();

			} else {
				itsServerURL = theServerURL;

			}
			// Listeners go on before the GUI is built. The dashboard tab listener is added to the
			// static tab pane, so every browser window attaches its own listener to that shared
			// pane.
			installListener();

			itsWorklistLauncherMap = new HashMap<>();
			itsWorklistStudyList.clear();
			itsWorklistChangeListener = new WorklistChangeListener();
			itsWorkListPanel = WidgetFactory.getInstance().getJPanel();
			itsQuickFilterPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout());
			// Icons must exist before initGUI, because populateRightMenu reads them for each menu
			// item it adds.
			addViewerIconImages();
			// Runs before initGUI so the view type it may choose drives the title, menu text and
			// the first openViewer call; its return value is not used.
			restoreSavedTorvodorBrowserState();
			initGUI();
			// The server is registered before openViewer, since getViewers only builds viewers for
			// servers in the list; an empty list leaves the window with no view.
			addServer(itsServerURL);
			// Bounds are restored after initGUI because the check compares against the minimum
			// size and screen size that initGUI sets.
			restoreSavedWindowBounds();
			openViewer(itsViewType, itsTitle);
			setRestoreButtonIcon();
			setQuerySearchDefaultFocus();
			// The window listens to its own resizes to switch the study list header between
			// compact and full layouts.
			this.addComponentListener(this);
		} catch (Exception anException) {
			itsLogger.error("Caught exception while constructing TorvodorBrowser", anException);
		}

		// Route key presses in browser windows to the keyboard event manager
		final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Each browser adds its own dispatcher, and the test checks whichever window has focus,
		// not this one. Only KEY_PRESSED events in a focused TorvodorBrowser go to the primary
		// container's keyboard manager under the "NON_IMAGE_REVIEW" context. Returning true stops
		// any later dispatchers from seeing the event.
		itsDispatcher = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(final KeyEvent theKeyEvent) {
				boolean aStopDispatchingThisEvent = false;
				if ((theKeyEvent.getID() == KeyEvent.KEY_PRESSED)
						&& (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() != null)
						&& KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof TorvodorBrowser) {
					// Get the key event and process
					aStopDispatchingThisEvent = getPrimaryImageViewerContainer().getKeyboardEventManager().processKeyboardEvents(theKeyEvent, "NON_IMAGE_REVIEW");
				}
				return aStopDispatchingThisEvent;
			}
		};

		// Added outside the try, so even a window whose construction failed routes key presses;
		// disposeBrowser removes this dispatcher.
		manager.addKeyEventDispatcher(itsDispatcher);
	}

	/**
	 * Exam most recently opened by loadNextStudy; the delayed check compares it with the exam it
	 * was scheduled for to see whether the user has moved on.
	 */
	private ExamKey activeExamKey = null;

	/**
	 * A window for a user with none of the patient record, worklist, query, local study or
	 * teaching privileges is never shown; for example setVisible(true) with all five false still
	 * hides it.
	 */
	@Override
	public void setVisible(final boolean theState) {
		if (!(itsUserHadAccessToPatientDashboard || itsUserHadAccessToRTWL || itsUserHadAccessToQP || itsUserHadAccessToLocalStudies || itsUserHadAccessToTeachingFolders)) {
			super.setVisible(false);
		} else {
			super.setVisible(theState);
		}
	}

	// ------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------

	private static class Viewer {
		/**
		 * The title is the server host, or empty for server-independent views. A malformed URL
		 * keeps the raw string as title and is logged. theType is not stored.
		 */
		public Viewer(final Object theContainer, final String theServerURL, final ViewerType theType) {
			if (theServerURL.length() == 0) {
				itsServerName = "";
			} else {
				try {
					itsServerName = new URL(theServerURL).getHost();
				} catch (final MalformedURLException anException) {
					itsServerName = theServerURL;
					itsLogger.error("Invalid URL supplied in parameter theServerURL: " + theServerURL);
				}
			}
			itsViewer = theContainer;
		}

		/**
		 * openViewer uses this as the tab title when a view is shown for several servers.
		 */
		public String getTitle() {
			return itsServerName;
		}

		public Object getContainer() {
			return itsViewer;
		}

		/**
		 * Lets the patient record and list replacement paths swap the component shown by an
		 * existing Viewer without changing its key.
		 */
		public void setContainer(final Container patientDashboard) {
			itsViewer = patientDashboard;
		}

		private Object itsViewer;
		private String itsServerName;
	}

    /**
     * Shows the drop down of the view button when the real time worklist button is pressed.
     */
	private class CustomArrowButtonMouseListener extends MouseAdapter {
		/**
		 * The popup is shown below the study list button only while the saved worklist panel is
		 * docked; the edit-mode notice is sent either way.
		 */
		@Override
		public void mousePressed(final MouseEvent theMouseEvent) {
			final JPopupMenu aJPopupMenu = itsViewBtnMenu.getPopupMenu();
			if (itsRealTimeStudyListPanel.getSavedWorklistDockablePanel().isPanelDocked()) {
				aJPopupMenu.show(itsRealTimeStudyListPanel.getRealTimeStudyListButton(), aJPopupMenu.getX(),
						aJPopupMenu.getY() + 20);
			}
			notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMESTUDYLIST);
		}
	}

	/**
	 * Registered by installListener and removed in disposeBrowser; window closing is handled by
	 * the adapter from addWindowEventListener.
	 */
	private class WindowCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent windowEvent) {

		}

	}

	/**
	 * Only worklistChanged acts: it refreshes the title and view label so they carry the newly
	 * selected worklist name.
	 */
	private class WorklistChangeListener
			implements WorklistLauncher.WorklistChangeListener {

		@Override
		public void worklistChanged(final WorklistDefinition theWorklist) {
			setBrowserTitle();
			setPageTitle();
		}

		@Override
		public void worklistSetChanged(final WorklistDefinition[] newWorklists) {
			// Not needed here
		}

		@Override
		public void worklistCountChanged(final int theWorklistId, final String theWorklistCount) {
			// Not needed here
		}

		@Override
		public void worklistCountReset(final int theWorklistId) {
			// Not needed here
		}
	}

	/**
	 * Key dispatcher registered in the constructor; kept so disposeBrowser can remove exactly this
	 * one.
	 */
	private KeyEventDispatcher itsDispatcher;

	/**
	 * Set by openNewDashboard on the mini dashboard window so that disposing it clears the
	 * parent's miniDashboard reference.
	 */
	public void setParentBrowser(final TorvodorBrowser theParentBrowser) {
		parentBrowser = theParentBrowser;
	}

    // Skipped study UIDs with the time they were skipped
	private final Map<String, Instant> skippedSuids = new HashMap<>(); //NOPMD
    
	/**
	 * A launcher left over from the last closed dashboard, kept so the next open request from it
	 * can reuse its panel instead of cloning. studyOpenRequestPlaced takes it back, while
	 * createPatientDashBoard, removeDashboard and disposeBrowser destroy it.
	 */
	private WorklistLauncher orphanedWorklistLauncher = null;
    //Browser for mini dashboard.
	private TorvodorBrowser miniDashboard;
	/**
	 * Browser that opened this mini dashboard; read only when a DASHBOARD window is disposed.
	 */
	private TorvodorBrowser parentBrowser;
   /**
    * Flag used to indicate whether to refresh the external browser for the selected study.
    */
	private boolean refreshPsBrowser = true;
	/**
	 * Divider listener of the view last passed to addDashboard, replaced on each call.
	 * setDividerPosition reads the saved splitter location through it, so addDashboard must have
	 * run on this window before setDividerPosition is used.
	 */
	private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;
	/**
	 * View last handled by addDashboard; disposeBrowser removes the divider listener from it.
	 */
	private PatientdashboardAndStudySelectionView aView = null;
	/**
	 * A single instance so replaceRTSL can remove exactly the listener initRTSLButtons added to
	 * the study list button.
	 */
	private final CustomArrowButtonMouseListener customArrowButtonMouseListener = new CustomArrowButtonMouseListener();

	/**
	 * Called by a disposed mini dashboard so that openNewDashboard builds a new one next time.
	 */
	public void miniDashboardClosed() {
		miniDashboard = null;
	}

	/**
	 * Removes this window's server from the shared list, which also removes it from every other
	 * window's next openViewer.
	 */
	public void cleanupServerList() {
		itsServerURLList.remove(this.itsServerURL);
	}

	/**
	 * Listener notified when the focus of the Torvodor Browser changes
	 */
	public interface TorvodorBrowserFocusListener {

		/**
		 * Called when the browser gains or loses focus
		 * @param theHasFocus
		 */
		void notifyTorvodorBrowserFocusListener(boolean theHasFocus);
	}

	/**
	 * Listener notified when the Torvodor Browser is resized
	 */
	public interface TorvodorBrowserResizeListener {

		/**
		* Called when the browser gets resized
		*/
		void notifyResizableListener(int theNewSize);
	}

	
	/**
	 * Action behind each view menu item. openViewer already records the view type and the last
	 * non-dashboard view; the action then refreshes the title text for the new type.
	 */
	private static class OpenViewerAction implements ActionListener {
        
        private String itsView;
        private ViewerType itsViewerType;
        private TorvodorBrowser itsTorvodorBrowser;
        
        public OpenViewerAction(String theViewName, ViewerType theViewType, TorvodorBrowser theTorvodorBrowser) {
            itsView = theViewName;
            itsViewerType = theViewType;            
            itsTorvodorBrowser = theTorvodorBrowser;
        }

        public void actionPerformed(ActionEvent theEvent) {
            itsTorvodorBrowser.openViewer(itsViewerType, itsView);
            // Save the loaded view type.
            itsTorvodorBrowser.itsViewType = itsViewerType;
            if (!ViewerType.PATIENTDASHBOARD.equals(itsViewerType))
            {
                itsTorvodorBrowser.itsLastStudyViewType = itsViewerType;
            }
            itsTorvodorBrowser.setBrowserTitle();
            itsTorvodorBrowser.setPageTitle();
            
        }
        
    }

   /**
    * The focus listener only passes on focus loss; gaining focus notifies nobody. Only the primary
    * window follows third-party sync changes.
    */
   private void installListener()
   {
      itsWindowListener = new WindowCloseListener();
      addWindowListener(itsWindowListener);
      addDashboardChangeListener();
      addWindowEventListener();
      if(isPrimaryTorvodorBrowser)
         ThirdPartySyncButtonManager.getInstance().addThirdPartySyncStateChangeListener(this);
      addWindowFocusListener(new WindowFocusListener()
      {
         @Override
         public void windowLostFocus(WindowEvent theE)
         {
            if (itsTorvodorBrowserFocusListener != null)
            {
               itsTorvodorBrowserFocusListener.notifyTorvodorBrowserFocusListener(false);
            }

         }

         @Override
         public void windowGainedFocus(WindowEvent theE)
         {

         }
      });
   }

   private void addDashboardChangeListener()

   {
      // Reacts to tab selection in the shared dashboard pane. It shows the close button on the
      // selected tab only, reattaches the selected view's study list to the title bar, refreshes
      // external browsers and tells third-party applications about the study switch unless the tab
      // was just added, then brings that dashboard's image viewer forward.
      itsDashboardChangeListener = new ChangeListener()
      {
         public void stateChanged(ChangeEvent theEvent)
         {
            // Ignored while getPatientDashboard rebuilds the tabs.
            if (isStateChangeEventEnabled())
            {
               Component aSelectedComponent = ((JTabbedPane) theEvent.getSource()).getSelectedComponent();
               int aTabCount = itsDashboards.getTabCount();
               int aIndexOfComponent = itsDashboards.indexOfComponent(aSelectedComponent);
               for (int anIndex = 0; anIndex < aTabCount; anIndex++)
               {
                  Component aTabComponentAt = itsDashboards.getTabComponentAt(anIndex);
                  if (aTabComponentAt instanceof DashboardTabRenderer)
                  {
                     ((DashboardTabRenderer) aTabComponentAt).showCloseButton(anIndex == aIndexOfComponent);
                  }
               }
               if (aSelectedComponent instanceof JSplitPane)
               {
                  JSplitPane aSplitPane = (JSplitPane) aSelectedComponent;
                  Component aTopComponent = aSplitPane.getTopComponent();
                  Component aBottomComponent = aSplitPane.getBottomComponent();
                  // The mouse adapter is removed before being added so that switching back to a
                  // tab does not register it twice; the study list then becomes this window's
                  // single focus and resize listener.
                  if (aBottomComponent instanceof RealTimeStudyListMainPanel)
                  {
                     RealTimeStudyListPanel rtslPanel = ((RealTimeStudyListMainPanel) aBottomComponent).getRTSLPanel();
                     getTitlePane().removeMouseListener(rtslPanel.getMouseMenuAdapter());
                     getTitlePane().addMouseListener(rtslPanel.getMouseMenuAdapter());
                     TorvodorBrowser.this.addTorvodorBrowserFocusListener(rtslPanel);
                     TorvodorBrowser.this.addTorvodorBrowserResizeListener(rtslPanel);
                  }
                  // A newly added dashboard skips this, since getPatientDashboard selects it as
                  // part of adding.
                  if (!isNewDashboardAdded)
                  {
                     if(aTopComponent instanceof PatientDashboard)
                     {
                        // removeDashboard clears refreshPsBrowser so the selection change it
                        // causes skips one refresh; the flag is set back right away.
                        if (refreshPsBrowser)
                           ((PatientDashboard) aTopComponent).updateExternalBrowsers();
                        refreshPsBrowser = true;
                        StudyWindowManager anAssociatedStudyWindowManager = ((PatientDashboard) aTopComponent).getAssociatedStudyWindowManager();
                        notifyStudySwitchEventToThirdPartyXMLApplications(anAssociatedStudyWindowManager);
                     }
                  }
                  showSelectedTabComponentViewer(aTopComponent);
               } else
               {
                  showSelectedTabComponentViewer(aSelectedComponent);
               }
            }
         }

      };

      // Added to the static pane, so each window's listener runs on every tab change.
      itsDashboards.addChangeListener(itsDashboardChangeListener);
   }

   protected synchronized boolean isStateChangeEventEnabled()
   {
      return isStateChangeEventEnabled;
   }

   public synchronized void setStateChangeEventEnabled(boolean theIsStateChangeEventEnabled)
   {
      this.isStateChangeEventEnabled = theIsStateChangeEventEnabled;
   }

   /**
    * TabButton reads these two icons from the browser when a dashboard tab is rendered, so they
    * must be loaded before getPatientDashboard builds tabs.
    */
   public void loadIcons()
   {
      itsTabCloseIcon = ImageLoader.getImageIcon("dashboard_tab_close_button.gif");
      itsTabCloseRolloverIcon = ImageLoader.getImageIcon("dashboard_tab_close_over_button.gif");

      super.loadIcons();
   }

   /**
    * Shows the image viewer frame of the selected patient dashboard and makes it the active viewer.
    */
   private void showSelectedTabComponentViewer(Component theTopComponent)
   {
      if (theTopComponent instanceof PatientDashboard)
      {
         PatientDashboard aPatientDashboard = (PatientDashboard) theTopComponent;
         StudyWindowManager anAssociatedStudyWindowManager = aPatientDashboard.getAssociatedStudyWindowManager();
         anAssociatedStudyWindowManager.getImageViewerContainer().getCurrentFrame().setVisible(true);
         // Extended state 0 is Frame.NORMAL, so a minimised or maximised viewer frame returns to
         // normal before it is made the active viewer.
         anAssociatedStudyWindowManager.getImageViewerContainer().getCurrentFrame().setExtendedState(0);
         ViewerApplicationState.setActiveViewer(anAssociatedStudyWindowManager.getImageViewerContainer());
      }
   }

   /**
    * Publishes the study switch of the given study window manager to third party applications.
    */
   private void notifyStudySwitchEventToThirdPartyXMLApplications(StudyWindowManager theAssociatedStudyWindowManager)
   {
      // A null manager sends nothing.
      if (theAssociatedStudyWindowManager != null)
      {
         StudyManager aStudyManager = theAssociatedStudyWindowManager.getStudyManager();
         Study aPrimaryStudy = aStudyManager.getPrimaryStudy();
         ThirdPartySyncButtonManager.getInstance().publishStudySwitchEventtoThirdParty(aStudyManager, aPrimaryStudy);
      }
   }

   private void initGUI()
   {
      try
      {
         // Value 0 is DO_NOTHING_ON_CLOSE; closing goes through the window adapter and
         // handleCloseWindow instead.
         setDefaultCloseOperation(0);
         setMinimumSize(new Dimension(100, 40));
         // Screen size from the default toolkit; later sizing, default bounds and the compact
         // header threshold all use it.
         itsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
         addActionPanel();
         addViewerContainer();
         setBrowserTitle();
         setPageTitle();
         if (itsViewBtnMenu != null)
         {
            itsViewBtnMenu.setText(itsTitle);
            itsViewBtnMenu.setName(itsViewType.name());
         }
         // The login window keeps the small minimum of 100 by 40; other views get half the screen
         // width by 300 as minimum and the screen less 50 each way as preferred. Example: 1920 by
         // 1080 gives minimum 960 by 300 and preferred 1870 by 1030.
         if (itsViewType != ViewerType.LOGINTOAMICASSERVER)
         {
            setMinimumSize(new Dimension(itsScreenSize.width / 2, 300));
            setPreferredSize(new Dimension(itsScreenSize.width - 50, itsScreenSize.height - 50));
         }
         if (!ViewerApplication.isViewerLaunchedFromCD())
         {
         }
         // Packing applies the preferred size; restoreSavedWindowBounds may replace it afterwards.
         pack();
      } catch (Exception anException)
      {
         itsLogger.error("Caught exception while initializing GUI", anException);
      }
   }

   /**
    * Sets the window title, adding the selected worklist name for worklist views.
    */
   private void setPageTitle()
   {
      // Builds the title from a fixed prefix plus the view title. For worklist and teaching views
      // with a selected worklist, a primary with a view menu appends a colon and the worklist name
      // and sets the menu text to title, dash, name; a secondary uses the prefix, colon and name
      // and puts title and name on its label. Example: a secondary worklist on ER gets label
      // RealTime Worklist - ER.
      String aTitle = "Merge";
      if (itsTitle != null && !itsTitle.equals(""))
      {
         aTitle = aTitle + " " + itsTitle;
         if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST || itsViewType == ViewerType.TEACHINGFOLDERS)
         {
            String aWorklistName = null;
            if (itsWorklistLauncherMap.containsKey(itsViewType))
            {
               WorklistLauncher aWrkLauncher = itsWorklistLauncherMap.get(itsViewType);
               if (aWrkLauncher != null)
               {
                  aWorklistName = aWrkLauncher.getWorklistNameById(aWrkLauncher.getSelectedWorklistID());
               }
            }
            if (!StringUtils.isNullOrEmpty(aWorklistName))
            {
               if (isPrimaryTorvodorBrowser && itsViewBtnMenu != null)
               {
                  aTitle = aTitle + ":" + aWorklistName;
                  itsViewBtnMenu.setText(itsTitle + " - " + aWorklistName);
                  itsViewBtnMenu.setName(itsViewType.name());
               } else
               {
                  aTitle = "Merge:" + aWorklistName;
                  ShadedLabel aViewOptionLabel = getViewOptionLabel();
                  if (aViewOptionLabel != null)
                  {
                     aViewOptionLabel.setText(itsTitle + " - " + aWorklistName);
                  }
               }
            }
         }
      }
      setTitle(aTitle);
   }

   /**
    * Returns null for a view type the user may not open, because only permitted types get icons.
    */
   public Map<IconState, Icon> getIconMaps(ViewerType theViewerType)
   {
      return itsIconMaps.get(theViewerType);
   }

   /**
    * The login window has a fixed size, so its size and maximize menu entries are turned off after
    * the superclass sets them.
    */
   public void enableAndDisableTitleBarMenuItem()
   {
      super.enableAndDisableTitleBarMenuItem();
      if (itsViewType == ViewerType.LOGINTOAMICASSERVER)
      {
         getSizeMenuItem().setEnabled(false);
         getMaximizeMenuItem().setEnabled(false);
      }
   }

   /**
    * Overridden so that the login screen does not restore the window
    */
   public void handleRestoreWindow()
   {
      // Restore does nothing for the login view, keeping its fixed size.
      if (itsViewType != ViewerType.LOGINTOAMICASSERVER)
      {
         super.handleRestoreWindow();
      }
   }


   /**
    * Created once with a light background and bold 14-point font; later callers change only its
    * text.
    */
   private ShadedLabel getViewOptionLabel()
   {
      if (itsOpenNewWindowOptionLabel == null)
      {
         itsOpenNewWindowOptionLabel = WidgetFactory.getInstance().getShadedLabel(itsTitle, new Color(240, 240, 240), Color.BLACK);
         itsOpenNewWindowOptionLabel.setPreferredSize(new Dimension(100, 20));
         itsOpenNewWindowOptionLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
      }
      return itsOpenNewWindowOptionLabel;
   }

   /**
    * Only has an effect once a query search panel has been built, as when the first view was query
    * search.
    */
   private void setQuerySearchDefaultFocus()
   {
      if (itsOscQueryPageSearchPanel != null)
      {
         itsOscQueryPageSearchPanel.requestFocusInInputField();
      }
   }

   /**
    * Method to add the container panel for the corresponding viewer
    */
   private void addViewerContainer()
   {
      // A one-cell grid layout makes the single child fill the area; the background follows the
      // light or dark look and feel.
      if (itsViewerContainer == null)
      {
         itsViewerContainer = new JPanel(new GridLayout());
         itsViewerContainer.setOpaque(true);
         if (LookAndFeelManager.useLightUI())
         {
            itsViewerContainer.setBackground(new Color(199, 199, 199));
         } else
         {
            itsViewerContainer.setBackground(new Color(56, 56, 56));
         }

      }
      setViewerContainer(itsViewerContainer);
   }

   /**
    * Add the action panel corresponding to the given browser
    */
   private void addActionPanel()
   {
      // A primary window gets the view menu, or just the label when started from CD; a secondary
      // gets the label, except the study list, whose header is built by
      // loadHeaderComponentsBasedOnView.
      if (isPrimaryTorvodorBrowser())
      {
         if (!ViewerApplication.isViewerLaunchedFromCD())
         {
            setLeftTitleTextPanel(populateRightMenu());
         } else
            setLeftTitleTextPanel(getViewOptionLabel());

      } else if (itsViewType != ViewerType.AMICASREALTIMESTUDYLIST)
      {
         setLeftTitleTextPanel(getViewOptionLabel());
      }

      // Showing LDAP User group association warning msg.
      try
      {
         // When the server reports that the user belongs to several groups, a warning label is
         // shown in the title bar and removed after the server's timeout, or 10000 ms if that is
         // zero or less. A one-thread scheduler does the removal, off the event dispatch thread,
         // and then shuts itself down.
         if (!ViewerApplication.isViewerLaunchedFromCD()) {
            UserPreferencesAccessServiceClient userPreferencesAccessService =
               WebServiceClientCache.getInstance().getUserPreferencesAccessServiceClient(itsServerURL);

            if (userPreferencesAccessService.isLDAPUserGroupMappingWarningRequired()) {
               itsLdapGroupWarningLabel = new JLabel();
               itsLdapGroupWarningLabel.setText("The Active user is mapped to multiple PACS Groups and the user will be getting the privileges of all the groups.");
               itsLdapGroupWarningLabel.setForeground(Color.LIGHT_GRAY);
               addToLeftTitleTextPanel(itsLdapGroupWarningLabel);

               int aWarningTimeout = userPreferencesAccessService.getLDAPUserGroupMappingWarningTimeout();
               aWarningTimeout = aWarningTimeout > 0 ? aWarningTimeout : DEFAULT_LDAP_USER_WARNING_MESSAGE_TIMEOUT;

               final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
               scheduler.schedule(() -> {
                  removeFromLeftTitleTextPanel(itsLdapGroupWarningLabel);
                  scheduler.shutdownNow();
               }, aWarningTimeout, TimeUnit.MILLISECONDS);
            }
         }
      } catch (final Exception theException) {
         // A failing service only logs a warning, so the window is still built, without the label.
         itsLogger.warn("Unable to access the Web Service 'UserPreferencesAccessServiceClient'. " + theException);
      }

      if (!ViewerApplication.isViewerLaunchedFromCD())
      {
         // The action panel exists only when the viewer was not started from CD.
         itsTorvodorBrowserActionPanel = new TorvodorBrowserActionPanel(this);
         if (itsTorvodorBrowserActionPanel != null)
         {
            setActionPanel(itsTorvodorBrowserActionPanel);

         }
      }
   }

   public boolean isPrimaryTorvodorBrowser()
   {
      return isPrimaryTorvodorBrowser;
   }


   /**
    * Sets itsTitle from the view type. DASHBOARD, MACROMANAGER, USERMANAGEMENT and AVAILABILITY
    * are not listed, so for them the previous title stays, whereas getViewTitle falls back to the
    * query search title.
    */
   private void setBrowserTitle()
   {
      if (itsViewType == ViewerType.PATIENTDASHBOARD)
         itsTitle = "Patient Record";
      else if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST)
         itsTitle = "RealTime Worklist";
      else if (itsViewType == ViewerType.AMICASQUERYSEARCH)
         itsTitle = "Query Search";
      else if (itsViewType == ViewerType.AMICASREALTIMESTUDYLIST)
         itsTitle = "RealTime Study List";
      else if (itsViewType == ViewerType.LOCALSTUDYOPEN)
         itsTitle = "Local Study";
      else if (itsViewType == ViewerType.RECENTLYVIEWED)
         itsTitle = "Recently Viewed";
      else if (itsViewType == ViewerType.CDVIEWER)
         itsTitle = "CD/DVD Viewer";
      else if (itsViewType == ViewerType.AMICASMANAGEMENTPAGES)
         itsTitle = "Management Pages";
      else if (itsViewType == ViewerType.LOGINTOAMICASSERVER)
         itsTitle = "Login to Merge PACS Server";
      else if (itsViewType == ViewerType.STATDX)
         itsTitle = "StatDX";
      else if (itsViewType == ViewerType.TEACHINGFOLDERS)
         itsTitle = "Teaching Worklist";
   }

   /**
    * Tells whether the RealTime Study List is enabled; the preference is read only once.
    */
   public static boolean isRtslEnabled()
   {
      // Read once per process: the first call takes the rtslEnabled preference, defaulting to a
      // server configuration flag, and caches it in a static field, so later preference changes
      // are not seen by this method.
      if (itsRtslEnabled == null)
      {
         itsRtslEnabled = PreferenceManager.getInstance().
               getPreferenceAsBoolean("rtslEnabled", PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled());
      }
      return itsRtslEnabled;
   }

   /**
    * Gets the restore button option
    */
   public JButton getRestoreButton()
   {
      // On a secondary login window this browser is removed as the restore button's listener, so
      // the button does nothing; a successful login adds it back through
      // setMaximizeButtonActionListener.
      JButton aRestoreButton = super.getRestoreButton();

      if (itsViewType == ViewerType.LOGINTOAMICASSERVER && !isPrimaryTorvodorBrowser)
      {
         aRestoreButton.removeActionListener(this);
      }
      return aRestoreButton;
   }


   /**
    * Method to populate the view menu of the action panel for primary browser
    */
   private ButtonMenu populateRightMenu()
   {
      // The button is created once, but menu items are appended on every call; addActionPanel
      // calls it once. The patient record item starts hidden, and addDashboard and removeDashboard
      // show it while dashboards exist. Either the worklist or the study list is offered,
      // depending on isRtslEnabled, never both.
      if (itsViewBtnMenu == null)
      {
         itsViewBtnMenu = new ButtonMenu("Patient Record", null, new ArrowIcon(ArrowIcon.Orientation.DOWN, 11));
         itsViewBtnMenu.setIconTextGap(15);
         itsViewBtnMenu.setHorizontalTextPosition(SwingConstants.LEFT);
         itsViewBtnMenu.setForeground(new Color(240, 240, 240));
         itsViewBtnMenu.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
         itsViewBtnMenu.setAlignmentY(JButton.CENTER_ALIGNMENT);
         itsViewBtnMenu.setFocusable(false);
         itsViewBtnMenu.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mousePressed(MouseEvent theMouseEvent)
            {
               // Pressing the menu while a worklist or teaching view is shown tells that view's
               // worklist display that edit mode changed.
               if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST)
               {
                  notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMEWORKLIST);
               } else if (itsViewType == ViewerType.TEACHINGFOLDERS)
               {
                  notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.TEACHINGFOLDERS);
               }

            }
         });

      }
      if (itsUserHadAccessToPatientDashboard)
      {
         itsMenuItemPatientDashBoard = WidgetFactory.getInstance().getJMenuItem("Patient Record");
         itsMenuItemPatientDashBoard.addActionListener(new OpenViewerAction("Patient Record", ViewerType.PATIENTDASHBOARD, this));
         Map<IconState, Icon> anIconMap = itsIconMaps.get(ViewerType.PATIENTDASHBOARD);
         WidgetUtils.setIconStates(itsMenuItemPatientDashBoard, anIconMap);
         itsMenuItemPatientDashBoard.setFont(new Font("Arial", Font.PLAIN, MENU_FONT_SIZE));
         itsMenuItemPatientDashBoard.setVisible(false);
         itsViewBtnMenu.addMenuItem(itsMenuItemPatientDashBoard);
      }

      if (itsUserHadAccessToRTWL)
      {
         if (!isRtslEnabled())
         {
            addMenuItemToViewOptionMenu("RealTime Worklist", ViewerType.AMICASREALTIMEWORKLIST);
         } else
         {
            addMenuItemToViewOptionMenu("RealTime Study List", ViewerType.AMICASREALTIMESTUDYLIST);
         }
      }
      if (itsUserHadAccessToQP)
      {
         addMenuItemToViewOptionMenu("Query Search", ViewerType.AMICASQUERYSEARCH);
      }
      if (itsUserHadAccessToLocalStudies)
      {
         addMenuItemToViewOptionMenu("Local Study", ViewerType.LOCALSTUDYOPEN);
      }
      if (itsUserHadAccessToRecentlyViewedStudies)
      {
         addMenuItemToViewOptionMenu("Recently Viewed", ViewerType.RECENTLYVIEWED);
      }
      if (itsUserHadAccessToTeachingFolders)
      {
         addMenuItemToViewOptionMenu("Teaching Worklist", ViewerType.TEACHINGFOLDERS);
      }
      return itsViewBtnMenu;
   }

    /**
     * Adds one item that opens theViewerType; all seven icon states come from itsIconMaps, so the
     * type must have an entry there.
     */
    private void addMenuItemToViewOptionMenu(String theMenuItem, ViewerType theViewerType) {

        JMenuItem aMenuItem = WidgetFactory.getInstance().getJMenuItem(theMenuItem);
        aMenuItem.addActionListener(new OpenViewerAction(theMenuItem, theViewerType, this));
        aMenuItem.setRolloverEnabled(true);
        aMenuItem.setIcon(itsIconMaps.get(theViewerType).get(IconState.NORMAL));
        aMenuItem.setSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.SELECTED));
        aMenuItem.setDisabledIcon(itsIconMaps.get(theViewerType).get((IconState.DISABLED)));
        aMenuItem.setDisabledSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.DISABLED_SELECTED));
        aMenuItem.setRolloverIcon(itsIconMaps.get(theViewerType).get(IconState.ROLLOVER));
        aMenuItem.setRolloverSelectedIcon(itsIconMaps.get(theViewerType).get(IconState.ROLLOVER_SELECTED));
        aMenuItem.setPressedIcon(itsIconMaps.get(theViewerType).get(IconState.PRESSED));
        aMenuItem.setFont(new Font("Arial", Font.PLAIN, MENU_FONT_SIZE));

        itsViewBtnMenu.addMenuItem(aMenuItem);
    }

    
    /**
     * Pixel size for the view icons loaded from the resources below.
     */
    private static final int ICON_SIZE = 20;

    private static final String WORKLIST_TAB_BUTTON_SVGT = "patdashboard/WorklistTabButton.svgt";

    // used by recentlyViewedStudies  
    private static final String RECENTLY_VIEWED_TAB_BUTTON_SVGT = "patdashboard/RecentlyViewedTabButton.svgt";

    private static final String PATIENT_DASHBOARD_BUTTON_SVGT = "patdashboard/PatientDashboardButton.svgt";

    private static final String QUERY_TAB_BUTTON_SVGT = "patdashboard/QueryTabButton.svgt";

    private static final String MANAGEMENT_TAB_BUTTON_SVGT = "patdashboard/ManagementTabButton.svgt";

    private static final String DASHBOARD_TAB_BUTTON_SVG = "patdashboard/DashboardTabButton.svg";

    private static final String OPEN_STUDY_BUTTON_SVGT = "patdashboard/OpenStudyButton.svgt";

    private static final String LOGIN_SERVER_BUTTON_SVGT = "patdashboard/LoginServerButton.svgt";

    private static final String USER_MANAGEMENT_SVGT = "patdashboard/UserManagement.svgt";

    private static final String LOCATION_AVAILABILITY_SVGT = "patdashboard/LocationAvailability.svgt";

    private static final String OPEN_STATDX_BUTTON_SVGT = "patdashboard/OpenStatDXButton.svgt";

    private static final String RTSLTABBUTTON_SVGT = "patdashboard/RTSLTabButton.svgt";

    private static final String TEACHING_TAGS_BUTTON_SVGT = "patdashboard/TeachingTags.svgt";

    private static final String MACRO_BUTTON_SVGT = "toolbar/Macro.svgt";

    /**
     * Image used for every icon state of the CD viewer entry.
     */
    private static final String V6APPICON_PNG = "v6appicon.png";

    /**
     * Runs once per window: an icon map is loaded only for views the user's privileges allow, plus
     * AVAILABILITY always and CDVIEWER when started from CD. The capacity of 11 is only an initial
     * size.
     */
    private void addViewerIconImages() {
        if (itsIconMaps == null) {
            itsIconMaps = new HashMap<ViewerType, Map<IconState, Icon>>(11);
    
            if(itsUserHadAccessToQP) {
                itsIconMaps.put(ViewerType.AMICASQUERYSEARCH,
                        LoadImages.getIconMap(QUERY_TAB_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToRTWL) {
                itsIconMaps.put(ViewerType.AMICASREALTIMEWORKLIST,
                        LoadImages.getIconMap(WORKLIST_TAB_BUTTON_SVGT, ICON_SIZE));
                itsIconMaps.put(ViewerType.AMICASREALTIMESTUDYLIST,
                        LoadImages.getIconMap(RTSLTABBUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToLocalStudies) {
                itsIconMaps.put(ViewerType.LOCALSTUDYOPEN,
                        LoadImages.getIconMap(OPEN_STUDY_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToRecentlyViewedStudies) {
                itsIconMaps.put(ViewerType.RECENTLYVIEWED,
                        LoadImages.getIconMap(RECENTLY_VIEWED_TAB_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToPatientDashboard){           
                itsIconMaps.put(ViewerType.PATIENTDASHBOARD,
                        LoadImages.getIconMap(PATIENT_DASHBOARD_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToMgmtPages) {
                itsIconMaps.put(ViewerType.AMICASMANAGEMENTPAGES,
                        LoadImages.getIconMap(MANAGEMENT_TAB_BUTTON_SVGT, ICON_SIZE));
                
            }
            if(itsUserHadAccecssToDashboard) {
                itsIconMaps.put(ViewerType.DASHBOARD, LoadImages.getIconMap(DASHBOARD_TAB_BUTTON_SVG, ICON_SIZE));
            }
            if(itsUserHadAccessToUserPreference) {
                itsIconMaps.put(ViewerType.USERMANAGEMENT,
                        LoadImages.getIconMap(USER_MANAGEMENT_SVGT, ICON_SIZE));
            }
            itsIconMaps.put(ViewerType.AVAILABILITY,
                    LoadImages.getIconMap(LOCATION_AVAILABILITY_SVGT, ICON_SIZE));
            if(itsUserHadAccessToMultipleServers) {
                itsIconMaps.put(ViewerType.LOGINTOAMICASSERVER,
                        LoadImages.getIconMap(LOGIN_SERVER_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToStatDX) {
                itsIconMaps.put(ViewerType.STATDX,
                        LoadImages.getIconMap(OPEN_STATDX_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccessToTeachingFolders) {
                itsIconMaps.put(ViewerType.TEACHINGFOLDERS,
                        LoadImages.getIconMap(TEACHING_TAGS_BUTTON_SVGT, ICON_SIZE));
            }
            if(itsUserHadAccesToMacroManager) {
                itsIconMaps.put(ViewerType.MACROMANAGER, LoadImages.getIconMap(MACRO_BUTTON_SVGT, ICON_SIZE));
            }
            if (ViewerApplication.isViewerLaunchedFromCD()) {
                Map<IconState, Icon> anIconMap = new HashMap<IconState, Icon>();
                for (IconState aState : IconState.values())
                    anIconMap.put(aState, LoadImages.getImage(V6APPICON_PNG));
                itsIconMaps.put(ViewerType.CDVIEWER, anIconMap);
            }
        }
    }

    public void openViewer(ViewerType theViewerType, String theTitleText) {
		
    	// Hiding, emptying and reshowing the container drops the previous view before the new one
    	// is built.
    	itsViewerContainer.setVisible(false);
        itsViewerContainer.removeAll();
        itsViewerContainer.setVisible(true);

        // Example: with two servers, query search gets two Viewers and shows as two tabs, while
        // the patient record, keyed without a server, yields the same Viewer twice and shows once.
        // An empty server list gives no viewers, so the error is logged and the container stays
        // empty.
        Vector<Viewer> aViewerList = getViewers(theViewerType);
		if ((aViewerList == null) ||
				(aViewerList.size() == 0) ||
				(itsViewerContainer == null))
		{
			itsLogger.error("openViewer(theViewerType = " + theViewerType.toString() +
					", theTitleText = " + theTitleText + "): unable to get viewer list");
			return;
		}
		
		if (aViewerList.size() == 1)
		{
			itsViewerContainer.add((Component) aViewerList.get(0).getContainer());
		}
		else
		{
			itsTabbedPane.removeAll();
			itsTabbedPane.setName("DashboardTabbedPane");
			for (int anIndex = 0; anIndex < aViewerList.size(); anIndex++)
			{
				Viewer viewer = aViewerList.get(anIndex);
				itsTabbedPane.addTab(viewer.getTitle(), (Component)viewer.getContainer());
			}
			itsViewerContainer.add(itsTabbedPane);
		}
		itsViewerContainer.revalidate();
		itsViewerContainer.repaint();

		// The header follows the same split as addActionPanel: a window with the view menu updates
		// the menu, any other the label.
		if (itsViewBtnMenu != null) {
		    itsViewBtnMenu.setText(theTitleText);
		    itsViewBtnMenu.setName(theViewerType.name());
		    loadHeaderComponentsBasedOnView(theViewerType, true);
		} 
		else {
		    getViewOptionLabel().setText(theTitleText);
		    loadHeaderComponentsBasedOnView(theViewerType, false);
		}
		
		// The patient record is never stored as the last study view, so removeDashboard can return
		// the user to the list the study came from.
		if (ViewerType.PATIENTDASHBOARD != theViewerType) {
            itsLastStudyViewType = theViewerType;
        }
		
		// Set after the header is loaded, so loadHeaderComponentsBasedOnView works from its
		// argument rather than from this field.
		itsViewType = theViewerType;

        // Show the icon of the opened view on the window icon button.
        updateViewerIcon(theViewerType);

	}



    /**
     * Copies all seven icon states of the view onto the window icon button; a type with no icons
     * leaves the previous icons in place.
     */
    private void updateViewerIcon(ViewerType theViewerType) {
        JButton aButton = getWindowIconButton();
        aButton.setRolloverEnabled(true);
        if (itsIconMaps.get(theViewerType) != null) {
            aButton.setIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.NORMAL));
            aButton.setSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.SELECTED));
            aButton.setDisabledIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.DISABLED));
            aButton.setDisabledSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.DISABLED_SELECTED));
            aButton.setRolloverIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.ROLLOVER));
            aButton.setRolloverSelectedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.ROLLOVER_SELECTED));
            aButton.setPressedIcon(itsIconMaps.get(theViewerType)
                            .get(IconState.PRESSED));
        }
    }


	
	/**
	 * Viewer has no equals of its own, so contains compares identity and drops a Viewer returned
	 * again for another server; order follows the server list.
	 */
	public Vector<Viewer> getViewers(ViewerType theViewerType)
	{
		Vector<Viewer> aComponentList = new Vector<Viewer>();
		for (String aServerURL : itsServerURLList)
		{
			Viewer viewer = getViewer(theViewerType, aServerURL);
			if (!aComponentList.contains(viewer))
			{
				aComponentList.add(viewer);
			}
		}
		
		return aComponentList;
	}

	
	/**
	 * Returns the cached Viewer for the type and server or builds it. Worklist, study list and
	 * teaching keys use makeKey, which adds a trailing slash; query search, management and mini
	 * dashboard keys concatenate the raw URL; local study, CD, recently viewed, login and STATDX
	 * use the type name alone and are shared by all servers. Any other type returns null.
	 */
	private Viewer getViewer(ViewerType theViewerType, String theServerURL)
	{
		String aKey;
		Viewer aComponent = null;
	    if (theViewerType.equals(ViewerType.PATIENTDASHBOARD))
		{
	    	// The patient record is rebuilt on every call, so its Viewer always holds the current
	    	// tab pane or single view.
	    	aComponent = itsViewers.get(ViewerType.PATIENTDASHBOARD.name());
			if (aComponent == null) {
				aComponent = new Viewer(null, "", ViewerType.PATIENTDASHBOARD);
			}
			aComponent.setContainer(getPatientDashboard());
			itsViewers.put(ViewerType.PATIENTDASHBOARD.name(), aComponent); 
		}
	    else if (theViewerType.equals(ViewerType.AMICASREALTIMEWORKLIST))
        {
            aKey = makeKey(ViewerType.AMICASREALTIMEWORKLIST.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getRTWL(theServerURL), theServerURL, ViewerType.AMICASREALTIMEWORKLIST);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASREALTIMESTUDYLIST))
	    {
	        aKey = makeKey(ViewerType.AMICASREALTIMESTUDYLIST.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getRTSL(theServerURL), theServerURL, ViewerType.AMICASREALTIMESTUDYLIST);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.TEACHINGFOLDERS))
        {
	        aKey = makeKey(ViewerType.TEACHINGFOLDERS.name(), theServerURL);
            aComponent = itsViewers.get(aKey);
            if (aComponent == null)
            {
                aComponent = new Viewer(getTeachingFolders(theServerURL), theServerURL, ViewerType.TEACHINGFOLDERS);
                itsViewers.put(aKey, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASQUERYSEARCH)) {
            aComponent = itsViewers.get(ViewerType.AMICASQUERYSEARCH.name() + theServerURL);
            if (aComponent == null) {
                aComponent = new Viewer(getTorvodorQuerySearch(theServerURL), theServerURL, ViewerType.AMICASQUERYSEARCH);
                itsViewers.put(ViewerType.AMICASQUERYSEARCH.name() + theServerURL, aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.LOCALSTUDYOPEN)) {
            aComponent = itsViewers.get(ViewerType.LOCALSTUDYOPEN.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getFileSystemQueryPage(), "", ViewerType.LOCALSTUDYOPEN);
                itsViewers.put(ViewerType.LOCALSTUDYOPEN.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.CDVIEWER)) {
            aComponent = itsViewers.get(ViewerType.CDVIEWER.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getCDViewerQueryPage(), "", ViewerType.CDVIEWER);
                itsViewers.put(ViewerType.CDVIEWER.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.RECENTLYVIEWED)) {
            aComponent = itsViewers.get(ViewerType.RECENTLYVIEWED.name() + "");
            if (aComponent == null) {
                // Built with the first server it is asked for, but keyed without a server, so all
                // servers share it.
                aComponent = new Viewer(getRecentlyViewedStudiesPage(theServerURL), "", ViewerType.RECENTLYVIEWED);
                itsViewers.put(ViewerType.RECENTLYVIEWED.name() + "", aComponent);
            }
        }
	    else if (theViewerType.equals(ViewerType.AMICASMANAGEMENTPAGES)) {
            aComponent = itsViewers.get(ViewerType.AMICASMANAGEMENTPAGES.name() + theServerURL);
               
            if (aComponent == null) {
                aComponent = new Viewer(getTorvodorManagementPage(theServerURL), theServerURL, ViewerType.AMICASMANAGEMENTPAGES);
                itsViewers.put(ViewerType.AMICASMANAGEMENTPAGES.name() + theServerURL, aComponent);
            } 
        }
	    else if (theViewerType.equals(ViewerType.DASHBOARD)) {
	        aComponent = itsViewers.get(ViewerType.DASHBOARD.name() + theServerURL);
            if (aComponent == null) {
                aComponent = new Viewer(getDashboard(theServerURL), theServerURL, ViewerType.DASHBOARD);
                itsViewers.put(ViewerType.DASHBOARD.name() + theServerURL, aComponent);
            } 
        }
	    else if (theViewerType.equals(ViewerType.LOGINTOAMICASSERVER)) {
            aComponent = itsViewers.get(ViewerType.LOGINTOAMICASSERVER.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getLoginToTorvodorServerPanel(), "", ViewerType.LOGINTOAMICASSERVER);
                itsViewers.put(ViewerType.LOGINTOAMICASSERVER.name(), aComponent);
                
            }
        }
	    else if (theViewerType.equals(ViewerType.STATDX)) {
		    aComponent = itsViewers.get(ViewerType.STATDX.name() + "");
            if (aComponent == null) {
                aComponent = new Viewer(getStatDx(), "", ViewerType.STATDX);
                itsViewers.put(ViewerType.STATDX.name(), aComponent);
                
            }
        }
	    
	    return aComponent;
	}

	private JPanel getStatDx() {
	    JPanel aPanel = new JPanel(new BorderLayout());
	    // Wraps an embedded web browser on a fixed page in the centre of a border layout.
	    String aUrl = "https://torvodor.statdx.com/statdx/authenticate.go?vendor_id=VENDOR_ID&group_id=GROUP_ID&workstation_id=station-1&user_id=user-1";
	    aPanel.add(getWebBrowser(aUrl), BorderLayout.CENTER);
	    
        return aPanel;
    }

    /**
     * Borrows the content pane of a Login dialog and centres it in a GridBag panel with a
     * preferred size of 400 by 400; the dialog window itself is not made visible here.
     */
    private JPanel getLoginToTorvodorServerPanel () {
        // load the default skin
        LookAndFeelManager.setSynthLookAndFeel();
        LoginDialog aDialog = new Login(this);
        
        JPanel aPanel = new JPanel();
        aPanel.setLayout(new GridBagLayout());
        aPanel.add((JPanel)aDialog.getContentPane());
        aPanel.setPreferredSize(new Dimension(400, 400));
        return aPanel;
    }

    
    /**
     * Login form shown inside a browser window; its action handling adds the server and refreshes
     * the windows.
     */
    private static class Login extends LoginDialog {

        private static final long serialVersionUID = -1171995426170348270L;
        
        private TorvodorBrowser itsTorvodorBrowser;
        
        public Login(TorvodorBrowser theTorvodorBrowser) {
            super(null, null, true, null, true, false);
                    
            itsTorvodorBrowser = theTorvodorBrowser;
        }
        
        
        /**
         * On login the entered credentials go to the shared authenticator, the server joins the
         * shared list, this window opens its first study view for that server and restores its
         * bounds, and the primary is refreshed so its view includes the new server.
         */
        public void actionPerformed(ActionEvent theEvent) {
            super.actionPerformed(theEvent);
            int anAction = getAction();
    
            if (anAction == LOGIN_ACTION) {
                MultisiteAuthenticator.getInstance().addPasswordAuthentication(
                        null,
                        -1,
                        null,
                        null,
                        new PasswordAuthentication(getUserName(), getPassword()
                                .toCharArray()));
                itsTorvodorBrowser.addServer(getServerUrl());

                // The flag is set on the primary window before refreshPrimaryTorvodorBrowser below
                // rebuilds that window's view.
                if(itsTorvodorBrowser.itsPrimaryTorvodorBrowser != null) {
                    itsTorvodorBrowser.itsPrimaryTorvodorBrowser.itsRegenerateRTWLMenu = true;
                }
                itsTorvodorBrowser.openInitialStudyView(getServerUrl());
                itsTorvodorBrowser.restoreSavedWindowBounds();
                itsTorvodorBrowser.setMaximizeButtonActionListener();
                // Need to refresh the menu.
                itsTorvodorBrowser.refreshPrimaryTorvodorBrowser();
            }
            
            // Cancelling in the primary window leaves it open. Only a secondary window is
            // disposed, and its bounds are saved afterwards. The action stays CANCEL_ACTION until a
            // log-in succeeds, so only the Cancel button's event is a cancel.
            if (anAction == CANCEL_ACTION && "Cancel".equals(theEvent.getActionCommand()) && !itsTorvodorBrowser.isPrimaryTorvodorBrowser) {
                itsTorvodorBrowser.disposeBrowser();
                itsTorvodorBrowser.saveWindowBounds();
              
            }
        }
    }

    


    /**
     * Puts this window back as the restore button's listener, undoing the removal getRestoreButton
     * makes on a secondary login view.
     */
    private void setMaximizeButtonActionListener() {
        JButton aRestoreButton = getRestoreButton();
        aRestoreButton.addActionListener(this);
        
    }

    
    /**
     * Precondition: itsPrimaryTorvodorBrowser is non-null. setBrowserTitle runs before itsTitle is
     * read, so the reopened view gets the current title. Reopening the same view type picks up
     * servers added since it was last built.
     */
    public void refreshPrimaryTorvodorBrowser() {
        ViewerType aViewType = itsPrimaryTorvodorBrowser.itsViewType;
        itsPrimaryTorvodorBrowser.setBrowserTitle();
        String aTitle = itsPrimaryTorvodorBrowser.itsTitle;
        itsPrimaryTorvodorBrowser.openViewer(aViewType, aTitle);
    
    }

    /**
     * Opens the study list or worklist, per isRtslEnabled, when the worklist is shown at startup
     * and the user may see it, and query search otherwise. itsServerURL is only changed in the
     * worklist branch.
     */
    public void openInitialStudyView(String theServerURL) {
        boolean showWorklist = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "showWorklistOnStartup", true);
        // Default to query search when the worklist is off at startup or not accessible.
        if (showWorklist && itsUserHadAccessToRTWL) {
            itsServerURL = theServerURL;
            if (!isRtslEnabled()) {
                openViewer(ViewerType.AMICASREALTIMEWORKLIST, "RealTime Worklist");
                getViewOptionLabel().setText("RealTime Worklist");
            } else {
                openViewer(ViewerType.AMICASREALTIMESTUDYLIST, "RealTime Study List");
                getViewOptionLabel().setText("RealTime Study List");
            }
            
        } else {
            openViewer(ViewerType.AMICASQUERYSEARCH, "Query Search");
            getViewOptionLabel().setText("Query Search");
        }
    }


    /**
     * Ignores null and duplicates; the list is shared by every window.
     */
    private void addServer(String theServerURL) {
        if (theServerURL != null && !itsServerURLList.contains(theServerURL)) {
            itsServerURLList.add(theServerURL);
        }
    }

    /**
     * Loads the management welcome page through a URL built by AuthenticationUtils for the server;
     * an unknown host or malformed URL is logged and null returned.
     */
    private ChromiumBrowser getTorvodorManagementPage(String theServerURL)
	{
		ChromiumBrowser browser = null;
		try
		{
			String aUrl = AuthenticationUtils.getAuthenticatedURL(theServerURL, "/merge-management/welcome.jsp?logout=false");
			browser = getWebBrowser(aUrl);
		}
		catch (UnknownHostException anException)
		{
			itsLogger.error("Unable to launch web browser.", anException);
		}
		catch (MalformedURLException anException)
		{
			itsLogger.error("Unable to launch web browser.", anException);
		}
		
		return (browser);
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
            aUrl =  AuthenticationUtils.getAuthenticatedURL(theServerURL,
                    "/advanced-workflow/miniDashboard.html");

            browser =
                    getWebBrowser(aUrl);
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
        // Builds a new query panel on each call; getViewer caches the result per server, so each
        // server gets its own panel.
        return getOpenStudyControl(theServerURL);
    }

  

    /**
     * Builds the patient dashboard container. A single dashboard is returned directly,
     * several dashboards are shown as sorted tabs.
     */
    private Container getPatientDashboard()
    {
        // One view is returned on its own with its divider set. Otherwise the shared pane is
        // emptied with its listener gated off and refilled with one tab per view that has a
        // dashboard, sorted by tab position.
        Collection<PatientdashboardAndStudySelectionView> aValues = null;
        initDashboardAndStudySelectionViewList();

        synchronized (itsDashboardAndStudySelectionViewList)
        {
            int aSize = itsDashboardAndStudySelectionViewList.size();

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

            // The selected index is saved before removeAll, and the listener gate is closed so
            // removing and adding tabs triggers nothing.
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
        Collections.sort(aVector, aDashboardTabSorter);
        Enumeration<PatientdashboardAndStudySelectionView> aEnumeration = aVector.elements();

        while(aEnumeration.hasMoreElements())
        {
            PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView;
            aPatientdashboardAndStudySelectionView = aEnumeration.nextElement();

            // Only views with a worklist bottom have their divider reset here.
            if(aPatientdashboardAndStudySelectionView.getBottomComponent() instanceof WorklistPanel)
            {
                setDividerPosition(aPatientdashboardAndStudySelectionView);
            }

            PatientDashboard aDashboard = aPatientdashboardAndStudySelectionView.getDashboard();

            if (aDashboard != null)
            {
                itsDashboards.addTab(aDashboard.getPatientNameFormatted(), aPatientdashboardAndStudySelectionView);
                int aTabCount = itsDashboards.getTabCount();
                itsDashboards.setTabComponentAt(aTabCount - 1, new DashboardTabRenderer(this, aDashboard.getPatientNameFormatted()));
                // The third-party sync icon is only refreshed for users with the XML integration
                // or voice link privilege; for others the tabs get no sync icon.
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

        // Matches the tab listener: only the selected tab shows its close button.
        Component aSelectedComponent = itsDashboards.getSelectedComponent();
        int aTabCount = itsDashboards.getTabCount();
        int aIndexOfComponent = itsDashboards.indexOfComponent(aSelectedComponent);

        for (int anIndex = 0; anIndex < aTabCount; anIndex++)
        {
            Component aTabComponentAt = itsDashboards.getTabComponentAt(anIndex);

            if (aTabComponentAt instanceof DashboardTabRenderer)
            {
                ((DashboardTabRenderer) aTabComponentAt).showCloseButton(anIndex == aIndexOfComponent);
            }
        }
        setStateChangeEventEnabled(true);

        // Example with three tabs: if tab 1 was selected and no dashboard was just added, tab 1 is
        // reselected. After an add, the last tab, the newest by position, is selected, unless the
        // container asked to keep the tab, in which case the old index is used when still valid
        // and tab 0 otherwise.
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

        // Cleared here so only the rebuild right after addDashboard treats the newest tab as new.
        isNewDashboardAdded = false;
        return itsDashboards;
    }

    /**
     * Calls initGUI() on each view whose bottom component is still null.
     */
    private void initDashboardAndStudySelectionViewList()
    {
        // Views are built in two steps; a view stored before its GUI exists gets it here, on the
        // next patient record rebuild.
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
        // Returns null when the embedded browser cannot be created or load the page; the error is
        // logged.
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

        // A new query panel is built on each call, replacing itsOscQueryPageSearchPanel and this
        // window's focus listener; asking again for the same server only logs a warning first. The
        // panel width starts from the window's current width.
        long aTime = System.currentTimeMillis();

        // Browsing the same server again is only logged; the panel is still rebuilt
        if ((baseURL != null) && (itsBaseBrowserURL != null) && baseURL.equalsIgnoreCase(itsBaseBrowserURL))
        {
            itsLogger.warn("openQuerySearch: baseURL="+baseURL+" current baseURL ="+itsBaseBrowserURL);
        }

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
        // One launcher per viewer type, not per server: the first call creates and launches it,
        // and later calls, even for another server, return that launcher's panel. The first
        // launcher made also becomes the container's launcher if it has none. Failures are logged
        // and give a null panel.
        long aTime = System.currentTimeMillis();
        WorklistPanel aPanel = null;
        WorklistLauncher aWrkLauncher = null;
        try
        {
            // One launcher per viewer type
            if (!itsWorklistLauncherMap.containsKey(viewerType))
            {
                aWrkLauncher = new WorklistLauncher(theServerURL, viewerType, itsImageViewerContainer, null, false, null);
                if (itsImageViewerContainer.getWorklistLauncher() == null)
                {
                    itsImageViewerContainer.setWorklistLauncher(aWrkLauncher);
                }
                int aDefWrkID = itsInitialWorklistID;
                // Teaching folders open the preferred default teaching worklist
                if (viewerType == ViewerType.TEACHINGFOLDERS)
                {
                    // Teaching folders open the defaultTeachingWorklist preference, -1 when unset.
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
        // A new study list panel is built on every call and becomes the current one, receiving
        // focus and resize notices; its launcher is recorded only the first time for this view
        // type.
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
            // The old panel loses the arrow listener, its header parts and its title pane adapter,
            // and both single-slot listeners are cleared.
            CustomArrowButton aRealTimeStudyListButton = itsRealTimeStudyListPanel.getRealTimeStudyListButton();

            aRealTimeStudyListButton.removeMouseListener(customArrowButtonMouseListener);

            // Remove real time study list button
            itsWorkListPanel.remove(itsRealTimeStudyListPanel.getRealTimeStudyListButton());

            // Remove real time study list quick filter button
            itsQuickFilterPanel.remove(itsRealTimeStudyListPanel.getQuickFilterButton());
            itsWorkListPanel.remove(itsRealTimeStudyListPanel.getWorklistPanel());

            getTitlePane().removeMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());

            itsTorvodorBrowserFocusListener = null;
            itsTorvodorBrowserResizeListener = null;

        }

        // add new panel
        itsRealTimeStudyListPanel = realTimeStudyListPanel;
        // The new panel's launcher becomes the container's, the cached study list Viewer shows the
        // panel, it is pinned, and its quick filter is collapsed unless pinned by preference.
        itsRealTimeStudyListPanel.removeItsRTSLOwner();
        WorklistLauncher aWrkLauncher = itsRealTimeStudyListPanel.getLauncher();

        addTorvodorBrowserFocusListener(itsRealTimeStudyListPanel);
        addTorvodorBrowserResizeListener(itsRealTimeStudyListPanel);

        itsImageViewerContainer.setWorklistLauncher(aWrkLauncher);
        aWrkLauncher.addWorklistChangeListener(itsWorklistChangeListener);

        getTitlePane().removeMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());
        getTitlePane().addMouseListener(itsRealTimeStudyListPanel.getMouseMenuAdapter());

        // replace gui container in block
        Viewer aViewer = getViewer(ViewerType.AMICASREALTIMESTUDYLIST, itsRealTimeStudyListPanel.getWorklistServiceUrl());
        if(aViewer!=null)
        {
            aViewer.setContainer(itsRealTimeStudyListPanel);
        }
        else
        {
            itsLogger.error(String.format("Viewer with type: ViewerType.AMICASREALTIMESTUDYLIST is null for server: %s in map itsViewers.",
                    itsRealTimeStudyListPanel.getWorklistServiceUrl()));
        }
        itsRealTimeStudyListPanel.pinRealTimeStudyList(true, false);

        if (itsUserHadAccessToQuickFilters)
        {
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
        // itsWorklistLauncherMap is not changed here; a caller that needs the launcher recorded
        // does it itself, as addDashboard does under PATIENTDASHBOARD.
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
     * Opens the local file system query page.  This may be called from outside of the TorvodorBrowser package.
     *
     */
    public JPanel getFileSystemQueryPage()
    {

        // Built once. Example: the select column is shown only when the user has the import
        // privilege and the ShowImportAll server property is true; either one false hides it.
        long aTime = System.currentTimeMillis();

        if (itsOscFileSystemQueryPageSearchPanel == null) {
            //Set the look and feel
            LookAndFeelManager.setSynthLookAndFeel();

            itsOscFileSystemQueryPageSearchPanel = new OSCFileSystemQueryPanel(itsImageViewerContainer, false);
            itsOscFileSystemQueryPageSearchPanel.setOpenStudyRequestListener(this);
            itsOscFileSystemQueryPageSearchPanel.setForeignStudyImportEnable(false);
            boolean canImportStudy = PreferenceManager.getInstance().hasPrivilege("local.study.importStudies");

            boolean canImportSelected = Boolean.parseBoolean(
                PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.UI.ShowImportAll", "false"));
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

        // Built once; itsBaseBrowserURL is only set on that first build.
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
        // Built once with whatever itsLocalDicomDirURL holds at that time.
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

	@Override
	public void handleCloseWindow() {
		// A secondary window is disposed and its bounds saved. The primary closes the application,
		// but not while the QC editor reports operations that keep the viewer container from
		// closing; otherwise its monitor threads are stopped first.
		if (!isPrimaryTorvodorBrowser) {
			super.handleCloseWindow();
			disposeBrowser();
			saveWindowBounds();
		} else {
			QCEditorWindowPanel qcEditorWindowPanel = ImageViewerContainer.getQCContainter() == null ? null : ImageViewerContainer.getQCContainter().getImageViewerContentPane().getQCEditorWindowPanel();
			if (getImageViewerContentPane() != null && qcEditorWindowPanel != null) {
				QCOperationStatusMonitorManager qcOperationStatusMonitorManager = qcEditorWindowPanel.getQCOperationStatusMonitorManager();
				if (!qcOperationStatusMonitorManager.canCloseViewerContainer()) {
					return;
				}

				qcOperationStatusMonitorManager.shutDownMonitoringThreads();
			}
			close();
		}
	}

	/**
	 * Listeners are detached before their fields are nulled, and the window is disposed last.
	 * itsWorklistLauncherMap, itsViewerContainer and itsTorvodorBrowserActionPanel are dereferenced
	 * without checks, so this runs once per browser while they are set.
	 */
	public void disposeBrowser() {
		// A mini dashboard tells its parent, so the next request builds a new one.
		if (parentBrowser != null && itsViewType == ViewerType.DASHBOARD) {
			parentBrowser.miniDashboardClosed();
		}
		removeWindowListener(itsWindowListener);
		removeWindowListener(itsWindowAdapter);
		if (isPrimaryTorvodorBrowser) {
			ThirdPartySyncButtonManager.getInstance().removeThirdPartySyncStateChangeListener(this);
		}
		// Every mouse listener is removed from the study list button, not only the arrow listener.
		if (itsRealTimeStudyListPanel != null) {
			CustomArrowButton aRealTimeStudyListButton = itsRealTimeStudyListPanel.getRealTimeStudyListButton();
			for (MouseListener aMouseListener : aRealTimeStudyListButton.getMouseListeners())
				aRealTimeStudyListButton.removeMouseListener(aMouseListener);
		}
		if (itsOscQueryPageSearchPanel != null) {
			itsOscQueryPageSearchPanel.dispose();
		}
		if (itsRealTimeStudyListPanel != null) {
			itsRealTimeStudyListPanel.onClose();
			itsRealTimeStudyListPanel.panelClose();
		}
		if (itsRecentlyViewedPanel != null) {
			itsRecentlyViewedPanel.removeListeners();
		}
		if (itsOscFileSystemQueryPageSearchPanel != null) {
			itsOscFileSystemQueryPageSearchPanel.savePreferences();
		}
		removeComponentListener(this);
		for (WindowFocusListener aWindowFocusListener : getWindowFocusListeners())
			removeWindowFocusListener(aWindowFocusListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(itsDispatcher);
		itsDispatcher = null;
		WorklistLauncher.removeOpenStudyRequestListener(this);
		// Remove through the iterator so the map can be emptied while walking it.
		for (Iterator<WorklistLauncher> aLauncherIterator = itsWorklistLauncherMap.values().iterator(); aLauncherIterator.hasNext();) {
			WorklistLauncher aWrkLauncher = aLauncherIterator.next();
			aWrkLauncher.removeWorklistChangeListener(itsWorklistChangeListener);
			aWrkLauncher.destroy();
			aLauncherIterator.remove();
			if (orphanedWorklistLauncher != null) {
				orphanedWorklistLauncher.destroy();
				orphanedWorklistLauncher = null;
			}
		}
		if (itsMenuItemPatientDashBoard != null) {
			ActionListener[] anActionListeners = itsMenuItemPatientDashBoard.getActionListeners();
			for (ActionListener anActionListener : anActionListeners) {
				itsMenuItemPatientDashBoard.removeActionListener(anActionListener);
			}
			itsMenuItemPatientDashBoard = null;
		}
		if (itsViewBtnMenu != null) {
			ActionListener[] anActionListeners = itsViewBtnMenu.getActionListeners();
			for (ActionListener anActionListener : anActionListeners) {
				itsViewBtnMenu.removeActionListener(anActionListener);
			}
			itsViewBtnMenu = null;
		}
		if (itsRealTimeStudyListPanel != null)
			itsViewerContainer.remove(itsRealTimeStudyListPanel);
		if (itsDashboards != null)
			itsDashboards.removeChangeListener(itsDashboardChangeListener);
		// Every mouse listener on the title pane is removed, whichever panel added it.
		for (MouseListener aMouseListener : getTitlePane().getMouseListeners())
			getTitlePane().removeMouseListener(aMouseListener);
		if (isPrimaryTorvodorBrowser && !ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
			AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
		}

		if (aView != null && splitPanePropertyChangeListener != null) {
			aView.removePropertyChangeListener(splitPanePropertyChangeListener);
			splitPanePropertyChangeListener = null;
			aView = null;
		}
		removeAll();
		clearActionPanel();
		itsRealTimeStudyListPanel = null;
		itsTorvodorBrowserFocusListener = null;
		itsTorvodorBrowserResizeListener = null;
		itsDashboardChangeListener = null;
		itsViewerContainer.removeAll();
		itsViewerContainer = null;
		itsOscQueryPageSearchPanel = null;
		itsOscFileSystemQueryPageSearchPanel = null;
		itsRecentlyViewedPanel = null;
		itsWorklistChangeListener = null;
		itsWindowListener = null;
		itsWindowAdapter = null;
		itsViewers = null;
		itsTorvodorBrowserActionPanel.removeAll();
		itsTorvodorBrowserActionPanel = null;
		itsWorklistStudyList.clear();
		dispose();
	}

	/**
	 * Stores the view type name under the primary state key; restoreSavedTorvodorBrowserState only
	 * checks that a value exists.
	 */
	private void saveTorvodorBrowserState() {
		Preferences preferences = Preferences.userNodeForPackage(TorvodorBrowser.class);
		String aBrowserViewerType = itsViewType.name();
		if (aBrowserViewerType != null) {
			preferences.put(PRIMARY_BORWSER_STATE_PREFERENCE_KEY, aBrowserViewerType);
		}
	}

	// Not resizable while maximized, nor for a secondary browser showing the login view.
	@Override
	public boolean isResizable() {
		// Example: a maximised window is not resizable, and a secondary login window is not
		// either; a primary showing the login view is.
		if (!isWindowMaximized() && (itsViewType != ViewerType.LOGINTOAMICASSERVER || isPrimaryTorvodorBrowser)) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the container's patient dashboard from the shared tab pane, unhooks it from
	 * foreign-study notices, disposes it and clears the field; nothing happens when none is set.
	 */
	public synchronized void disposePatientPriorControl() {
		if (itsImageViewerContainer.m_patientDashboard != null) {
			itsDashboards.remove(itsImageViewerContainer.m_patientDashboard);
			itsImageViewerContainer.getStudyManager().removeForeignStudyAddedListener(itsImageViewerContainer.m_patientDashboard);
			itsImageViewerContainer.m_patientDashboard.dispose();
			itsImageViewerContainer.m_patientDashboard = null;
		}
	}

	/**
	 * Adds dashboard information to the torvodor browser so that it can
	 * be displayed.
	 * 
	 * @param theDashboard
	 * @param theServerURL
	 */
	public void addDashboard(PatientDashboard theDashboard, String theServerURL) {
		// Without the patient record privilege nothing is added. The whole update runs under the
		// shared map's lock.
		if (!itsUserHadAccessToPatientDashboard)
			return;
		synchronized (itsDashboardAndStudySelectionViewList) {
			String aStudyInstanceUID = theDashboard.getStudyInstanceUID();
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("addDashboard() called with [" + aStudyInstanceUID + "].");
				if (itsTempStudyInstanceUID == null)
					itsLogger.debug("addDashboard() has no temporary study instance uid.");
				else
					itsLogger.debug("addDashboard() has a temporary study instance uid of [" + itsTempStudyInstanceUID + "].");
			}
			// The pending view made for this UID is claimed. If the study is already open its
			// count is raised and the new view disposed. Otherwise the view is stored, and a
			// primary-study view with a new launcher makes it the container's launcher, records it
			// under PATIENTDASHBOARD, swaps the list display over, and destroys the old launcher
			// when nothing else uses it.
			if (itsTempStudyInstanceUID != null && itsTempStudyInstanceUID.equals(aStudyInstanceUID)) {
				itsLogger.debug("addDashboard() a match for temporary study instance uid, processing temporary view.");
				aView = itsTempView;
				itsTempStudyInstanceUID = null;
				itsTempView = null;
				//if same study is opened, then increment counter.
				if (itsDashboardAndStudySelectionViewList.containsKey(aStudyInstanceUID)) {
					itsLogger.debug("addDashboard() already opened that study. Just changing count");
					itsDashboardAndStudySelectionViewList.get(aStudyInstanceUID).addCountOpen();
					//Release wklauncher created as it was already existing.
					if (aView != null) {
						if (aView.getWorkListLauncher() == itsDashboardAndStudySelectionViewList.get(aStudyInstanceUID).getWorkListLauncher()) {
							aView.dispose(false);
						} else {
							aView.dispose(true);
						}
					}
					return;
				} else {
					itsLogger.debug("addDashboard() adding temporary view to map.");
					itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);
					
					WorklistLauncher aWorklistLauncher = aView.getWorkListLauncher();
					if(aWorklistLauncher != null && aView.isStudyOpenedAsPrimaryStudy()){
					    	ImageViewerContainer aImageViewerContainer = aWorklistLauncher.getImageViewerContainer();
					    	WorklistLauncher anOldWorklistLauncher = aImageViewerContainer.getWorklistLauncher();
						if(!Objects.equals(anOldWorklistLauncher, aWorklistLauncher)){
							//Set the map with new worklistlauncher before disposing the old one.
							aImageViewerContainer.setWorklistLauncher(aWorklistLauncher);
							WorklistLauncher mapWorklistLauncher = itsWorklistLauncherMap.get(itsLastStudyViewType);
							itsWorklistLauncherMap.put(ViewerType.PATIENTDASHBOARD, aWorklistLauncher);
							if(aWorklistLauncher.getOwner() instanceof RealTimeStudyListPanel){
								replaceRTSL((RealTimeStudyListPanel)aView.getWorkListLauncher().getOwner());
							} else if(aWorklistLauncher.getOwner() == null 
									   && aWorklistLauncher.itsViewerType == ViewerType.AMICASREALTIMEWORKLIST){
							    replaceRTWL(aWorklistLauncher); 
							}
							//Dispose the old wklauncher only if it is not being used by any other view.
							if (anOldWorklistLauncher != null && canBeDestroyed(anOldWorklistLauncher)) {
								disposeWorklistLauncherAndRelatedPanels(anOldWorklistLauncher);
							}
						}
						
					}
				}
			} else if (itsTempStudyInstanceUID == null) {
				// With nothing pending, createPatientDashBoard makes a view with no container or
				// launcher, which is claimed at once.
				createPatientDashBoard(null, null, aStudyInstanceUID, false);
				itsLogger.debug("addDashboard() a match for temporary study instance uid, processing temporary view.");
				aView = itsTempView;
				itsTempStudyInstanceUID = null;
				itsTempView = null;
				itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);				

			}
			// If no view was chosen above, an existing map entry is reused, and failing that a
			// placeholder view with an empty panel is stored.
			if (aView == null && itsDashboardAndStudySelectionViewList.containsKey(aStudyInstanceUID)) {
				itsLogger.debug("addDashboard() using view from map.");
				aView = itsDashboardAndStudySelectionViewList.get(aStudyInstanceUID);
			}
			if (aView == null) {
				itsLogger.warn("Requested to open a dashboard. Constructing a dashboard with empty study selection view.");
				aView = new PatientdashboardAndStudySelectionView(new JPanel());
				itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);
			}
			long aTime = System.currentTimeMillis();
			if (aView != null) {
				itsLogger.debug("addDashboard() adding dashboard.");
				// Marks the add so getPatientDashboard selects the newest tab and the tab listener
				// skips its refresh.
				isNewDashboardAdded = true;
					// A query search in a dashboard gets DICOM retrieve turned off; recently
					// viewed starts following the recent list; a study list is unpinned, its quick
					// filter collapsed, and it becomes this window's focus and resize listener.
					Component aBottomComponent = aView.getBottomPanel();
					if (aBottomComponent instanceof OSCQueryPageSearchPanel) {
						((OSCQueryPageSearchPanel) aBottomComponent).setDICOMQueryRetrieveEnable(false);
					} else if (aBottomComponent instanceof RecentlyViewedStudiesPanel) {
						RecentStudiesHolder.getInstance().addRecentStudiesListChangeListener(((RecentlyViewedStudiesPanel) aBottomComponent));
					} else if (aBottomComponent instanceof RealTimeStudyListMainPanel) {
						// Unpin the study list and collapse its quick filter.
						RealTimeStudyListPanel rtslPanel = ((RealTimeStudyListMainPanel) aBottomComponent).getRTSLPanel();
						if (rtslPanel != null) {
							getTitlePane().removeMouseListener(rtslPanel.getMouseMenuAdapter());
							getTitlePane().addMouseListener(rtslPanel.getMouseMenuAdapter());
							addTorvodorBrowserFocusListener(rtslPanel);
							addTorvodorBrowserResizeListener(rtslPanel);
							rtslPanel.pinRealTimeStudyList(false, false);
							rtslPanel.collapseQuickFilter(true);
						}
					}
				aView.setDashboad(theDashboard);
				aView.setStudyInstanceUID(aStudyInstanceUID);
				// Each add takes the next position, so tabs sort in add order.
				aView.setDashboardTabPosition(itsDashboardCount++);

				// A new divider listener is made per add and replaces the field, so disposeBrowser
				// only detaches the last one.
				splitPanePropertyChangeListener = new JSplitPanePropertyChangeListener("splitterLocation");
				aView.addPropertyChangeListener(splitPanePropertyChangeListener);

				setDividerPosition(aView);
			}
			if (itsMenuItemPatientDashBoard != null) {
				// The patient record menu item is visible while any dashboard exists.
				itsMenuItemPatientDashBoard.setVisible(itsDashboardAndStudySelectionViewList.size() > 0);
			}

			if (itsLogger.isDebugEnabled()) {
				long time = System.currentTimeMillis() - aTime;
				itsLogger.debug("Adding dashboard: " + time + "ms.");
			}
		}
	}

	/**
	 * A launcher may be destroyed only if no view type in itsWorklistLauncherMap and no dashboard
	 * view uses it, compared by identity. Both callers hold the map's lock while this walks it.
	 */
	private boolean canBeDestroyed(WorklistLauncher theWkLauncher){
	    boolean result = true;
	    for(ViewerType type:itsWorklistLauncherMap.keySet()){
		if(itsWorklistLauncherMap.get(type) == theWkLauncher){
		    result = false;
		    break;
		}
	    }
	    if(result){
		Set<Map.Entry<String, PatientdashboardAndStudySelectionView>> anEntrySet = itsDashboardAndStudySelectionViewList.entrySet();
		for (Map.Entry<String, PatientdashboardAndStudySelectionView> anEntry:anEntrySet) {
		    PatientdashboardAndStudySelectionView aValue = anEntry.getValue();
		    if (aValue != null) {
		        if (theWkLauncher == aValue.getWorkListLauncher()) {
		            result = false;
		            break;
		        }
		    }
		}
	    }
	    return result;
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
    	// Returns true without doing anything when the user lacks the patient record privilege.
    	if( !itsUserHadAccessToPatientDashboard )
    	{
    		return true;
    	}
    	
        synchronized (itsDashboardAndStudySelectionViewList)
        {
            String aStudyInstanceUID = theDashboard.getStudyInstanceUID();

            if (itsLogger.isDebugEnabled())
			itsLogger.debug("removeDashboard() called with [" + aStudyInstanceUID + "].");

            // The view is removed first; a view opened more than once is put back further down
            // with its count lowered.
            PatientdashboardAndStudySelectionView aView = itsDashboardAndStudySelectionViewList.remove(aStudyInstanceUID);
            
            /*  So far so good. If next flow leads to a OSC dashboard page and earlier it was a worklist panel 
                then we need to dispose the view. */

            boolean disposeView = false;

            if (aView != null)
            {
                // A view whose bottom is a plain worklist panel is disposed at the end.
                disposeView = aView.getBottomPanel() instanceof WorklistPanel;

                if( itsViewers != null )
                {
                    Viewer aComponent = itsViewers.get(ViewerType.PATIENTDASHBOARD.name());

                    aComponent.setContainer(null);

                    aComponent = null;

                    WorklistLauncher aWorklistLauncher = aView.getWorkListLauncher();
                    
                    // Launcher hand-back only happens when this was the last dashboard and it was
                    // opened once. A teaching launcher, while teaching was the last view, is
                    // destroyed. Otherwise, if the last viewed list has a different launcher, the
                    // view takes that one, the display swaps to it, and the closing launcher is
                    // destroyed unless both list launchers exist; for a study list launcher
                    // instead, pin and quick filter return to their preferences.
                    if ( (aWorklistLauncher != null) && 
                    	 (itsDashboardAndStudySelectionViewList.size() == 0) && 
                    	 (aView.getCountOpen() == 1) )
                    {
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
                                   if( !isViewHasRTSLandRTWL())
                                   {// no RTWL or RTSL in view status, so remove the useless resources from memory.
                                	   disposeWorklistLauncherAndRelatedPanels(aWorklistLauncher);
                                   }
                                   itsWorklistLauncherMap.remove(ViewerType.PATIENTDASHBOARD);
                                   aWorklistLauncher = null;
                             }
                            else if (aWorklistLauncher.getOwner() instanceof RealTimeStudyListPanel)
                            {
                                itsRealTimeStudyListPanel.pinRealTimeStudyList(PreferenceManager.getInstance().getPreferenceAsBoolean("savedWorklistPinnedStatus", false), false);
                                itsRealTimeStudyListPanel.collapseQuickFilter(!PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", false));
                            }
                    	}
                     }

                    // A launcher still unused after that becomes the orphan, kept for reuse by the
                    // next open request, once the previous orphan is destroyed; the single-slot
                    // focus and resize listeners are cleared.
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

                // Example: a study opened twice drops to count 1, is put back under its UID, and
                // the method returns false with the tabs untouched.
                if (aView.getCountOpen() > 1)
                {
                    itsLogger.debug("removeDashboard() panel opened more than once. Do not remove; just change count");
                    aView.removeCountOpen();
                    itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);
                    return false;
                }

                Component aBottomComponent = aView.getBottomComponent();

                // A query panel is disposed and gets DICOM retrieve back; a recently viewed panel
                // stops listening.
                if (aBottomComponent instanceof OSCQueryPageSearchPanel)
                {
                    OSCQueryPageSearchPanel aQueryPageSearchPanel = (OSCQueryPageSearchPanel) aBottomComponent;
                    aQueryPageSearchPanel.dispose();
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

            // If the removed view is still the pending one, the pending slot is cleared so
            // addDashboard cannot claim it.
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

            // With no dashboards left, the menu item hides, the last list or search view reopens
            // and the full external browser hides. Otherwise the tabs are rebuilt with the change
            // listener's refresh suppressed, and the now selected dashboard, or the only one left,
            // refreshes its external browsers once.
            if (itsDashboardAndStudySelectionViewList.size() == 0)
            {
            	if(itsLogger.isDebugEnabled()) itsLogger.debug("removeDashboard() has no further views.");

            	if (itsMenuItemPatientDashBoard != null) {
            		itsMenuItemPatientDashBoard.setVisible(false);
            	}

                openLastStudyView();

                PSFullBrowser.getInstance().hideBrowser();
            }
            else
            {
                try
                {
                	refreshPsBrowser = false;

                    openViewer(ViewerType.PATIENTDASHBOARD, "Patient Record");

                    JSplitPane aSplitPane = (JSplitPane) itsDashboards.getSelectedComponent();

                    Component aTopComponent = ( aSplitPane == null ? null : aSplitPane.getTopComponent() );

                    if( aTopComponent != null && 
                    	aTopComponent instanceof PatientDashboard )
                    {
                    	PatientDashboard aPatientDashboard = null;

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
                	// Any failure is logged and the user is told to restart if it repeats; the
                	// method still returns true.
                	itsLogger.warn("removeDashboard: exception removing the dashboard", t);
                	SynthDialog.showMessageDialogInEventThread("Unknown Exception when closing study!\nIf this occurs again, please restart the application.", 
            				"Unknown Application Exception", JOptionPane.ERROR_MESSAGE);
                }
            }
            return true;
        }
    }

    
    /**
     * True only when both a worklist launcher and a study list launcher are registered.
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

    
    /**
     * Worklist and study list both reopen whichever of the two isRtslEnabled selects, when
     * permitted. Example: a last view of query search without the query privilege, or any other
     * type such as CD, falls through to local study.
     */
    private void openLastStudyView()
    {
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
    	// Does nothing without the patient record privilege.
    	if( itsUserHadAccessToPatientDashboard )
    	{
	    	openViewer(ViewerType.PATIENTDASHBOARD, "Patient Record");
    	}
    }

    
    /**
     * Closes this instance of TorvodorBrowser by calling close().
     * @param theWindow The window from which the close request came. Note that this is ignored.
     */
    public synchronized void closeInstance(Window theWindow)
    {
    	// Both overloads ignore their arguments and close the application through close.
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

        // Closing a secondary window disposes it and saves its bounds; closing the primary closes
        // the application.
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
        // Each panel saves its preferences, then the view state and bounds are stored; a failure
        // is only logged, so the application close still runs.
        if(itsLogger.isDebugEnabled())
        {
        	itsLogger.debug("TorvodorBrowser_windowClosing: hiding TORVODOR Browser Window");
            itsLogger.debug("TorvodorBrowser_windowClosing: testing to see if any DiagnosticViewers have study loaded: total size: " + ImageViewerContainer.getImageViewerContainerList());
        }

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

        new CloseApplication().execute(itsImageViewerContainer.getImageViewerContentPane());
    }

    
    /** Returns proper tab title name based on the viewer type.
     * @param theViewType Viewer Type for which tab title needs to be retrieved.
     * @return String title name for the viewer.
     */
    private String getViewTitle(ViewerType theViewType)
    {
        // Example: CDVIEWER, MACROMANAGER, USERMANAGEMENT and AVAILABILITY log a warning and get
        // the query search title; query search itself gets it without a warning.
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
       // Bounds are stored as x,y,width,height, for example 10,20,800,600. The primary uses one
       // key; a secondary picks a key from its view type, and patient record, recently viewed, CD
       // and teaching windows share the generic secondary key.
       final Preferences aPreferences = Preferences.userNodeForPackage(TorvodorBrowser.class);

       final Rectangle aBounds = getBounds();

       if (aBounds != null)
       {
           final String boundsString = aBounds.x + "," + aBounds.y + "," + aBounds.width + "," + aBounds.height;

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
       // The saved value is only checked for presence. When present, a primary opens the worklist
       // or study list if shown at startup and permitted, else query search if permitted, else
       // local study. Without a saved state, or on a secondary, the constructor's view type stays.
       final boolean showWorklist = PreferenceManager.getInstance().getPreferenceAsBoolean("showWorklistOnStartup", true)  ;
       
       String aSavedTorvodorBrowserState = getSavedTorvodorBrowserState();
       
       if( aSavedTorvodorBrowserState != null )
       {
           if (isPrimaryTorvodorBrowser)
           {
               if (showWorklist && itsUserHadAccessToRTWL)
               {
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
	       // Saved bounds apply only while isPersistBounds is true and they reach the minimum
	       // size, or for the login view at any size. Example: a secondary study list with nothing
	       // saved gets default bounds, but getSavedWindowBounds cleared isPersistBounds, so the
	       // packed size stays. On a 1920 wide screen a saved width of 900 is below the 960
	       // minimum and is ignored.
	       Rectangle savedWindowBounds = getSavedWindowBounds();
       
       if (isPersistBounds && ((savedWindowBounds != null && savedWindowBounds.width >= getMinimumSize().width && savedWindowBounds.height >= getMinimumSize().height) || 
           (savedWindowBounds != null && itsViewType == ViewerType.LOGINTOAMICASSERVER)))
       {
    	   Rectangle aValidateBounds = WindowUtils.getValidBounds(savedWindowBounds, true);

    	   // if the dashboard window is out of the current environment's bounds, reset to default dash board bounds.
    	   if (itsViewType == ViewerType.DASHBOARD && !aValidateBounds.equals(savedWindowBounds))
    	   {
    		   aValidateBounds = getDefaultBoundsForDashboard();
    	   }           
           
		    setBounds (aValidateBounds);
       }
    }

	/**
	 * Based on the viewer type, get the saved bounds from the preferences.
	 * 
	 * 
	 * @return The bounds, or null if there was an error reading it
	 */
	private Rectangle getSavedWindowBounds() {
		// Resets isPersistBounds, which only the query search and study list defaults clear again.
		// Worklist, local study, web page and mini dashboard views fall back to computed defaults;
		// the login view keeps saved x and y with its fixed size, or is centred; other secondaries
		// have no default and may get null.
		isPersistBounds = true;
		Preferences aPreferences = Preferences.userNodeForPackage(TorvodorBrowser.class);
		String aBoundsString = null;
		if (isPrimaryTorvodorBrowser) {
			aBoundsString = aPreferences.get(PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY, null);
		} else {
			if (itsViewType == ViewerType.AMICASQUERYSEARCH) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					isPersistBounds = false;
					aBoundsString = getDefaultBounds();
				}
			} else if (itsViewType == ViewerType.AMICASREALTIMEWORKLIST) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					aBoundsString = getDefaultBounds();
				}
			} else if (itsViewType == ViewerType.AMICASREALTIMESTUDYLIST) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY,
						null);
				if (aBoundsString == null) {
					isPersistBounds = false;
					aBoundsString = getDefaultBounds();
				}
			} else if (itsViewType == ViewerType.LOCALSTUDYOPEN) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					aBoundsString = getDefaultBounds();
				}
			} else if (itsViewType == ViewerType.LOGINTOAMICASSERVER) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY, null);
				int aWidth = (int) itsLogintoServerDefaultSize.getWidth();
				int aHeight = (int) itsLogintoServerDefaultSize.getHeight();

				if (aBoundsString != null) {
					String[] strings = aBoundsString.split(",");
					aBoundsString = strings[0] + "," + strings[1] + "," + aWidth + "," + aHeight;
				} else {
					// Example: on a 1920 by 1080 screen the 598 by 368 login box is placed at 661,
					// 356.
					int x = (itsScreenSize.width - aWidth) / 2;
					int y = (itsScreenSize.height - aHeight) / 2;
					aBoundsString = x + "," + y + "," + aWidth + "," + aHeight;
				}
			} else if (itsViewType == ViewerType.AMICASMANAGEMENTPAGES) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					aBoundsString = getDefaultBoundsForWebBrowser();
				}
			} else if (itsViewType == ViewerType.STATDX) {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					aBoundsString = getDefaultBoundsForWebBrowser();
				}
			} else if (itsViewType == ViewerType.DASHBOARD) {
				aBoundsString = aPreferences.get(DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					Rectangle aRectangle = getDefaultBoundsForDashboard();
					aBoundsString = formatToString(aRectangle.x, aRectangle.y, aRectangle.width, aRectangle.height);
				}
			} else {
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY, null);
			}
		}

		// Anything other than four comma-separated parts gives null; a non-numeric part is logged
		// and also gives null.
		if (aBoundsString != null) {
			String[] aStringArray = aBoundsString.split(",");
			if (aStringArray.length == 4) {
				try {
					int anX = Integer.parseInt(aStringArray[0]);
					int aY = Integer.parseInt(aStringArray[1]);
					int aWidth = Integer.parseInt(aStringArray[2]);
					int aHeight = Integer.parseInt(aStringArray[3]);
					return new Rectangle(anX, aY, aWidth, aHeight);
				} catch (NumberFormatException anException) {
					itsLogger.error("Failed to get the saved window bounds.", anException);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * 
	 * @return the default bounds for the web browser.
	 */
	private String getDefaultBoundsForWebBrowser() {
		// Example: 800 by 600 on a 1920 by 1080 screen gives 560,240,800,600.
		int aWidth = (int) itsDefaultDimention.getWidth();
		int aHeight = (int) itsDefaultDimention.getHeight();
		int anX = (itsScreenSize.width - aWidth) / 2;
		int aY = (itsScreenSize.height - aHeight) / 2;
		String aBoundsString = anX + "," + aY + "," + aWidth + "," + aHeight;
		return aBoundsString;
	}

	/**
	 * Returns the default bounds for mini dashboard.
	 * 
	 * @return
	 */
	private Rectangle getDefaultBoundsForDashboard() {
		// Full screen width, 575 high, left edge at 0 and vertically centred: on a 1080 high
		// screen y is 252.
		Rectangle rectangle = new Rectangle();
		rectangle.width = itsScreenSize.width;
		rectangle.height = 575;
		rectangle.x = (itsScreenSize.width - rectangle.width) / 2;
		rectangle.y = (itsScreenSize.height - rectangle.height) / 2;
		return rectangle;
	}

	/**
	 * Formats the given parameters to string in CSV format.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return
	 */
	private String formatToString(int x, int y, int width, int height) {
		// Produces the same x,y,width,height format that getSavedWindowBounds parses.
		StringBuilder str = new StringBuilder();
		str.append(x).append(",").append(y).append(",").append(width).append(",").append(height);
		return str.toString();
	}

	/**
	 * Get the default bounds for the Torvodor Browser window.
	 * 
	 * @return The string representation of the bounds in x,y,width,height
	 *         format.
	 */
	private String getDefaultBounds() {
		// Requires itsPrimaryTorvodorBrowser to be set; e.g. a primary at 0,0,1600x1000 gives
		// "0,30,1600,500".
		Rectangle aBounds = itsPrimaryTorvodorBrowser.getBounds();

		// +30, some offset, just so the user could distinguish between this and
		// primary one. This window is half the primary window's height.
		return formatToString(aBounds.x, aBounds.y + 30, aBounds.width, (int) (aBounds.getHeight() / 2));
	}

	/**
	 * A class used to build up the index tabs that are displayed when
	 * using multiple dashboards in Torvodor Browser mode.
	 */
	private static class DashboardTabRenderer extends JPanel {
		private static final long serialVersionUID = 1L;
		private JLabel itsLabel;
		private TabButton itsCloseButton;

		/**
		 * Tab header holding the patient name and a close button; the -6 top and bottom empty
		 * border pulls the content into a shorter tab header.
		 */
		public DashboardTabRenderer(final TorvodorBrowser theTorvodorBrowser, String theTabTitle) {

			setOpaque(false);
			setName("jPanel_DashboardTabRenderer");
			itsLabel = new JLabel(theTabTitle);
			itsLabel.setName("jLabel_TabTitle");
			itsLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
			itsLabel.setForeground(new Color(226, 255, 172));
			itsLabel.setHorizontalAlignment(SwingConstants.LEFT);
			itsLabel.setIconTextGap(5);
			itsCloseButton = new TabButton(theTorvodorBrowser);
			add(itsLabel);
			add(itsCloseButton);
			setBorder(BorderFactory.createEmptyBorder(-6, 0, -6, 0));
		}

		/**
		 * The selected tab shows its close button and tinted text; other tabs hide the button and
		 * use white text.
		 */
		public void showCloseButton(boolean isVisible) {
			itsCloseButton.setVisible(isVisible);
			if (isVisible) {
				itsLabel.setForeground(new Color(226, 255, 172));
			} else {
				itsLabel.setForeground(Color.white);
			}
		}

		/**
		 * Used by the third-party sync refresh to show the sync state icon.
		 */
		public void setIcon(Icon theIcon) {
			itsLabel.setIcon(theIcon);
		}

		/**
		 * Close button shown on a dashboard tab.
		 */
		private static class TabButton extends JButton implements ActionListener {
			private static final long serialVersionUID = 1L;
			private MouseListener itsButtonMouseListener;
			private TorvodorBrowser itsTorvodorBrowser;

			/**
			 * Takes its icons from the browser's fields, so loadIcons must have run before a tab
			 * is rendered.
			 */
			public TabButton(TorvodorBrowser theTorvodorBrowser) {
				itsTorvodorBrowser = theTorvodorBrowser;
				setPreferredSize(new Dimension(26, 23));
				// Use transparent color and no border/
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setFocusable(false);
				setBorderPainted(false);
				addMouseListener(itsButtonMouseListener);
				setIcon(theTorvodorBrowser.itsTabCloseIcon);
				setRolloverIcon(theTorvodorBrowser.itsTabCloseRolloverIcon);
				setRolloverEnabled(true);
				addActionListener(this);
			}

			@Override
			public void actionPerformed(ActionEvent theEvent) {
				itsTorvodorBrowser.closeDashboard();
			}
		}
	}

	/**
	 * 
	 * close the selected index dashboard
	 * 
	 * 
	 */
	private void closeDashboard() {
		// Does nothing when no tab is selected or the selected tab has no patient dashboard on
		// top. Otherwise the first study window of that dashboard's container is closed, then the
		// view is removed from the shared map under its lock.
		itsLogger.debug("closeDashboard() called.");
		int aSelectedIndex = itsDashboards.getSelectedIndex();
		if (aSelectedIndex != -1) {
			// If there are any dashboards open
			JSplitPane aSplitPane = (JSplitPane) itsDashboards.getSelectedComponent();
			Component aTopComponent = aSplitPane.getTopComponent();
			if (aTopComponent instanceof PatientDashboard) {
				// Get the dashboard and the UID associated with it
				PatientDashboard aPatientDashboard = (PatientDashboard) aTopComponent;
				String aStudyInstanceUID = aPatientDashboard.getStudyInstanceUID();
				// Close the study
				aPatientDashboard.getAssociatedStudyWindowManager().getImageViewerContainer().m_imageViewerPanel
						.getStudyWindowManager().getWindows()[0].closeWindow();
				synchronized (itsDashboardAndStudySelectionViewList) {
					if (itsLogger.isDebugEnabled()) {
						itsLogger.debug("closeDashboard() removing view for [" + aStudyInstanceUID + "].");
					}
					itsDashboardAndStudySelectionViewList.remove(aStudyInstanceUID);
				}
			}// If component is a patient dashboard
		}// If there are any dashboards open
		itsLogger.debug("closeDashboard() done.");
	}

	/**
	 * Comparator class for the Dashboard and study selection tab panels. The
	 * ordering of the dashboard tab panels is done using the position property
	 * of the PatientdashboardAndStudySelectionView objects.
	 */
	private static class DashboardTabSorter implements Comparator<PatientdashboardAndStudySelectionView> {
		/**
		 * Sorts by tab position in ascending order; nothing in this class changes the direction.
		 */
		boolean itsAscending = true;

		DashboardTabSorter() {
		}

		/**
		 * A position that is not an Integer is treated as missing.
		 */
		@Override
		public int compare(PatientdashboardAndStudySelectionView thePresetDataObject1,
				PatientdashboardAndStudySelectionView thePresetDataObject2) {
			PatientdashboardAndStudySelectionView aDashboardTab1 = thePresetDataObject1;
			PatientdashboardAndStudySelectionView aDashboardTab2 = thePresetDataObject2;
			Object anObject1 = null;
			Object anObject2 = null;
			anObject1 = aDashboardTab1.getDashboardTabPosition();
			anObject2 = aDashboardTab2.getDashboardTabPosition();
			if (!(anObject1 instanceof Integer)) {
				anObject1 = null;
			}
			if (!(anObject2 instanceof Integer)) {
				anObject2 = null;
			}
			return compareObject(anObject1, anObject2);
		}

		/**
		 * Compare two core Objects.
		 */
		private int compareObject(Object theObject1, Object theObject2) {
			// Missing values sort last: null against 3 gives 1. Comparable values compare
			// naturally, anything else by its string form.
			if ((theObject1 == null) && (theObject2 == null)) {
				return 0;
			} else if (theObject1 == null) {
				return 1;
			} else if (theObject2 == null) {
				return -1;
			}
			if ((theObject1 instanceof Comparable) && (theObject2 instanceof Comparable)) {
				if (itsAscending) {
					return ((Comparable) theObject1).compareTo((Comparable) theObject2);
				} else {
					return ((Comparable) theObject2).compareTo((Comparable) theObject1);
				}
			} // String comparisson (or other objects)
			if (itsAscending) {
				return theObject1.toString().compareTo(theObject2.toString());
			}
			return theObject2.toString().compareTo(theObject1.toString());
		}
	}

	@Override
	public void studyOpenRequestPlaced(ImageViewerContainer theImageViewerContainer, String theStudyInstanceUID,
			Object theSource, boolean thePrimary) {
		itsLogger.debug("studyOpenRequestPlaced() called.");
		// A worklist-opened study is recorded on the primary for isStudyLoadedFromRTWL, even if
		// the user cannot open dashboards.
		if (isPrimaryTorvodorBrowser && theSource instanceof WorklistLauncher) {
			itsWorklistStudyList.add(theStudyInstanceUID);
		}
		if (!itsUserHadAccessToPatientDashboard) {
			return;
		}

		Container aContainer = null;
		WorklistLauncher aLauncher = null;
		LookAndFeelManager.setSynthLookAndFeel();
		// Query, local and recently viewed panels are copied from the requesting panel for the new
		// dashboard, with this window as their open-study listener.
		if (theSource instanceof OSCQueryPageSearchPanel) {
			long aTime = System.currentTimeMillis();
			OSCQueryPageSearchPanel aQueryPageSearchPanel = new OSCQueryPageSearchPanel(
					(OSCQueryPageSearchPanel) theSource);
			addTorvodorBrowserFocusListener(aQueryPageSearchPanel);
			aContainer = aQueryPageSearchPanel;
			aQueryPageSearchPanel.setOpenStudyRequestListener(this);
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("Time taken for load osc query search: " + (System.currentTimeMillis() - aTime));
			}
		} else if (theSource instanceof OSCFileSystemQueryPanel) {
			long aTime = System.currentTimeMillis();
			OSCFileSystemQueryPanel aFileSystemQueryPanel = new OSCFileSystemQueryPanel(
					(OSCFileSystemQueryPanel) theSource);
			aFileSystemQueryPanel.setForeignStudyImportEnable(false);
			aFileSystemQueryPanel.setOpenStudyRequestListener(this);
			aFileSystemQueryPanel.showSelectColumn(false);
			aFileSystemQueryPanel.setOpaque(true);
			aContainer = aFileSystemQueryPanel;
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("Time taken for local study open: " + (System.currentTimeMillis() - aTime));
			}
		} else if (theSource instanceof RecentlyViewedStudiesPanel) {
			aContainer = new RecentlyViewedStudiesPanel((RecentlyViewedStudiesPanel) theSource);
			((RecentlyViewedStudiesPanel) aContainer).setOpenStudyRequestListener(this);
		} else if (theSource instanceof WorklistLauncher && isPrimaryTorvodorBrowser) {
			// Worklist sources are only handled by the primary window; on a secondary no dashboard
			// view is built for them.
			WorklistLauncher aWrkLauncher = (WorklistLauncher) theSource;
			// For a study list launcher, the original panel is used when it is this window's
			// mapped study list launcher and either the request is primary with its current view
			// opened as primary, or the panel is not already inside a main panel. Otherwise an
			// orphaned launcher is taken back with its panel, or the panel is cloned with a new
			// launcher.
			if (aWrkLauncher.getOwner() instanceof RealTimeStudyListPanel) {
				boolean isFromRealTimeStudyListMainPanel = aWrkLauncher.getOwner().getParent() instanceof RealTimeStudyListMainPanel;
				if (aWrkLauncher == itsWorklistLauncherMap.get(ViewerType.AMICASREALTIMESTUDYLIST)
						&& (thePrimary && isAssociatedViewOpenedAsPrimaryViewer(aWrkLauncher)
								|| !isFromRealTimeStudyListMainPanel)) {
					// If this is the first opened it (i.e. primary opener)
					// doesn't have to be clones
					if (isFromRealTimeStudyListMainPanel) {
						aContainer = (RealTimeStudyListMainPanel) (aWrkLauncher.getOwner().getParent());
					} else {
						aContainer = new RealTimeStudyListMainPanel((RealTimeStudyListPanel) aWrkLauncher.getOwner());
					}
					aLauncher = aWrkLauncher;
				} else {
					if (Objects.equals(orphanedWorklistLauncher, aWrkLauncher)) {
						// The orphaned launcher is reused with its current panel
						aContainer = aWrkLauncher.getOwner().getParent();
						aLauncher = aWrkLauncher;
						orphanedWorklistLauncher = null;
					} else {
						// Otherwise the study list panel is cloned
						RealTimeStudyListPanel rtslPanel = (RealTimeStudyListPanel) aWrkLauncher.getOwner();
						aContainer = cloneRealTimeStudyListMainPanel(rtslPanel, theImageViewerContainer);
						aLauncher = ((RealTimeStudyListMainPanel) aContainer).getRTSLPanel().getLauncher();
					}
				}
			} else if ((aWrkLauncher.getOwner() == null)
					&& (aWrkLauncher.itsViewerType.equals(ViewerType.AMICASREALTIMESTUDYLIST))) {
				// A study list launcher with no owner gets a clone of the study list cached for
				// the container's server.
				String aKey = makeKey(ViewerType.AMICASREALTIMESTUDYLIST.name(), theImageViewerContainer.getBaseBrowserURL());
				Object container = itsViewers.get(aKey).getContainer();
				if (container instanceof RealTimeStudyListPanel) {
					RealTimeStudyListPanel rtslPanel = (RealTimeStudyListPanel) container;
					aContainer = cloneRealTimeStudyListMainPanel(rtslPanel, itsImageViewerContainer);
					aLauncher = ((RealTimeStudyListMainPanel) aContainer).getRTSLPanel().getLauncher();
				}
			} else {
				// The real time worklist follows the same rule, with the worklist panel in place
				// of the study list and cloneRTWL for copies, the clone belonging to this window's
				// container.
				boolean isFromPatientDashboardView = aWrkLauncher.getWorklistPanel()
						.getParent() instanceof PatientdashboardAndStudySelectionView;
				if (aWrkLauncher == itsWorklistLauncherMap.get(ViewerType.AMICASREALTIMEWORKLIST)
						&& (thePrimary && isAssociatedViewOpenedAsPrimaryViewer(aWrkLauncher)
								|| !isFromPatientDashboardView)) {
					// If this is the first opened it (i.e. primary opener)
					// doesn't have to be clones
					aLauncher = aWrkLauncher;
					aContainer = aLauncher.getWorklistPanel();
				} else {
					if (Objects.equals(orphanedWorklistLauncher, aWrkLauncher)) {
						// The orphaned launcher is reused with its current worklist panel
						aContainer = aWrkLauncher.getWorklistPanel();
						aLauncher = aWrkLauncher;
						orphanedWorklistLauncher = null;
					} else {
						aLauncher = cloneRTWL(itsImageViewerContainer, aWrkLauncher, ViewerType.PATIENTDASHBOARD);
						aContainer = aLauncher.getWorklistPanel();
					}

				}
			}
		}

		// Nothing is created when no source matched.
		if (aContainer != null || aLauncher != null) {
			createPatientDashBoard(aContainer, aLauncher, theStudyInstanceUID, thePrimary);
		}
		itsLogger.debug(String.format(
				"isPrimaryBroswer: %s. studyOpenRequestPlaced() done. UserAccessToPatientDashboard: %s",
				isPrimaryTorvodorBrowser, itsUserHadAccessToPatientDashboard));
	}

    /**
     * Builds the pending view for the study, first disposing any view still pending on the primary
     * browser; dispose(true) is used only when the last view was the study list and that view's
     * launcher is not the mapped study list launcher. The orphaned launcher is then destroyed.
     * addDashboard later claims the view by UID.
     */
    private void createPatientDashBoard( Container aContainer, WorklistLauncher aLauncher, String theStudyInstanceUID, boolean thePrimary)
	{
    	LookAndFeelManager.setSynthLookAndFeel();
		PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView = new PatientdashboardAndStudySelectionView(aContainer);
		aPatientdashboardAndStudySelectionView.setWorkListLauncher(aLauncher);
		aPatientdashboardAndStudySelectionView.setPrimaryStudy(thePrimary);
			if(itsPrimaryTorvodorBrowser.itsTempView != null)
			{
				if(itsLastStudyViewType == ViewerType.AMICASREALTIMESTUDYLIST)
				{
					if(itsPrimaryTorvodorBrowser.itsTempView.getWorkListLauncher() == itsWorklistLauncherMap.get(itsLastStudyViewType))
					{
						itsPrimaryTorvodorBrowser.itsTempView.dispose(false);
					}
					else
					{
						itsPrimaryTorvodorBrowser.itsTempView.dispose(true);
					}
				}
				else
				{
					itsPrimaryTorvodorBrowser.itsTempView.dispose(false);
				}
			}
			itsPrimaryTorvodorBrowser.itsTempView = aPatientdashboardAndStudySelectionView;
			itsPrimaryTorvodorBrowser.itsTempStudyInstanceUID = theStudyInstanceUID;
			disposeWorklistLauncherAndRelatedPanels(orphanedWorklistLauncher);
            orphanedWorklistLauncher = null;
			if (itsLogger.isDebugEnabled()) itsLogger.debug("studyOpenRequestPlaced() cached view for [" + theStudyInstanceUID + "]");
	}

	/**
	 * Null is ignored. A study list launcher has its title-bar adapter removed and its dashboard
	 * view disposed, or its main panel closed; a worklist panel inside a dashboard view disposes
	 * that view. The launcher is destroyed in every case.
	 */
	private void disposeWorklistLauncherAndRelatedPanels(WorklistLauncher wl)
	{
		if(wl != null)
		{
			if(wl.getOwner() instanceof RealTimeStudyListPanel)
			{
				RealTimeStudyListPanel rtslPanel = (RealTimeStudyListPanel)wl.getOwner();
				getTitlePane().removeMouseListener(rtslPanel.getMouseMenuAdapter());
				Component rtslMain = rtslPanel.getParent();
				if(rtslMain != null && rtslMain.getParent() instanceof PatientdashboardAndStudySelectionView)
				{
					((PatientdashboardAndStudySelectionView)rtslMain.getParent()).dispose(true);
				}
				else if(rtslMain instanceof RealTimeStudyListMainPanel)
				{
					((RealTimeStudyListMainPanel)rtslPanel.getParent()).close();
				}
			}
			else if(wl.getOwner() == null && wl.getWorklistPanel()!= null && wl.getWorklistPanel().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
				((PatientdashboardAndStudySelectionView)wl.getWorklistPanel().getParent()).dispose(true);
			}
			wl.destroy();
		}
	}

	/**
	 * Finds the dashboard view holding the launcher's panel by walking parents: study list owner,
	 * main panel, view; or worklist panel, view. For any other last view type, or no such parent,
	 * the result is false.
	 */
	private boolean isAssociatedViewOpenedAsPrimaryViewer( WorklistLauncher aWrkLauncher)
	{
		boolean result = false;
		PatientdashboardAndStudySelectionView view = null;
		if(itsLastStudyViewType == ViewerType.AMICASREALTIMESTUDYLIST)
		{
			if(aWrkLauncher.getOwner() != null && aWrkLauncher.getOwner().getParent() != null && aWrkLauncher.getOwner().getParent().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
			   view = (PatientdashboardAndStudySelectionView) aWrkLauncher.getOwner().getParent().getParent();
			}
		}
		else if(itsLastStudyViewType == ViewerType.AMICASREALTIMEWORKLIST)
		{
			if(aWrkLauncher.getWorklistPanel().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
			   view = (PatientdashboardAndStudySelectionView) aWrkLauncher.getWorklistPanel().getParent();
			}
		}
		if(view != null)
		{
			 result = view.isStudyOpenedAsPrimaryStudy();
		}
		return result;
	}

	/**
	 * The copy becomes this window's focus and resize listener, replacing any earlier one.
	 */
	private Container cloneRealTimeStudyListMainPanel(RealTimeStudyListPanel theRealTimeStudyListPanel, ImageViewerContainer theImageViewerContainer)
	 {
		 theRealTimeStudyListPanel = new RealTimeStudyListPanel(theRealTimeStudyListPanel);
		 addTorvodorBrowserFocusListener(theRealTimeStudyListPanel);
		 addTorvodorBrowserResizeListener(theRealTimeStudyListPanel);
		 RealTimeStudyListMainPanel aMainPanel = new RealTimeStudyListMainPanel(theRealTimeStudyListPanel);
		 return aMainPanel;
	 }


    /**
     * Example: code X with s1 and with s1/ both give Xs1/, so a trailing slash does not split the
     * cache.
     */
    private String makeKey(String theCode, String theURL)
    {
    	String aKey = (theCode + theURL);
    	if ( !theURL.endsWith("/") ) {aKey = aKey + "/";}
    	return aKey;
	}

	/**
	 * Example: three exams and the default 96 thumbnail give 170 + 96 + 32 + 2 * 55 = 408; in a
	 * 540 high window the cap is 360, so 360 is used. A saved splitter location above 0 wins over
	 * either.
	 */
	private void setDividerPosition(PatientdashboardAndStudySelectionView thePatientdashboardAndStudySelectionView)
	{
		int aBaseHeight = 170;
		int aSpace = 32;
		PatientDashboard aDashboard = thePatientdashboardAndStudySelectionView.getDashboard();
		if(aDashboard != null)
		{
			int anExamCount = aDashboard.getPatExamPanelCount();
			int aHeight = aBaseHeight + getThumbnailSize() + aSpace + (anExamCount - 1)*55;
			int aMaxHeight = (int)((getHeight() * 2.0) / 3);
			if(aMaxHeight > 0 && aHeight > aMaxHeight)
			{
				aHeight = aMaxHeight;
			}
			int aSplitterLocation = splitPanePropertyChangeListener.getDividerLocationFromPreference("splitterLocation");
			if(aSplitterLocation > 0)
			{
				thePatientdashboardAndStudySelectionView.setDividerLocation(aSplitterLocation);
			}
			else
			{
				thePatientdashboardAndStudySelectionView.setDividerLocation(aHeight);
			}
			if(thePatientdashboardAndStudySelectionView.getWorkListLauncher() != null)
			{
				WorklistDisplay aWorklistDisplay = thePatientdashboardAndStudySelectionView.getWorkListLauncher().getWorklistDisplay();
				if(aWorklistDisplay != null)
				{
					aWorklistDisplay.setProgrammaticResize(true);
				}
			}
		}
	}

	/**
	 * The clone serves the given container on the same server and type, copies the source's
	 * display cache and list mode, and launches the source's selected worklist.
	 */
	private WorklistLauncher cloneRTWL( ImageViewerContainer theImageViewerContainer,WorklistLauncher theLauncher,ViewerType theType)
	{
		WorklistLauncher aClonedWorkListLauncher = new WorklistLauncher(theLauncher.getServerURL(), theLauncher.itsViewerType,theImageViewerContainer,null, false, theLauncher);
		aClonedWorkListLauncher.getWorklistDisplay().cacheSoureWorklistDisplay(theLauncher.getWorklistDisplay());
		aClonedWorkListLauncher.getWorklistDisplay().setViewListMode(theLauncher.getWorklistDisplay().getViewListMode());
		int aSelectedIndex = theLauncher.getWorklistPanel().itsSelectionPanel.getSelectedWorklistID();
		aClonedWorkListLauncher.launchWorklist(aSelectedIndex);
		return aClonedWorkListLauncher;
	}

	/**
	 * Without the patient record privilege the answer comes from the worklist study set, but only
	 * when that set is non-empty. Otherwise a pending view for the UID with a launcher counts,
	 * then any stored view with a launcher.
	 */
	public boolean isStudyLoadedFromRTWL(String theStudyInstanceUID)
	{
		PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView = null;
		if(!itsUserHadAccessToPatientDashboard && itsWorklistStudyList.size() > 0)
		{
			return itsWorklistStudyList.contains(theStudyInstanceUID);
		}
		if(itsTempStudyInstanceUID !=null && itsTempStudyInstanceUID.equals(theStudyInstanceUID) && itsTempView != null && itsTempView.getWorkListLauncher() != null)
		{
			return true;
		}
		synchronized (itsDashboardAndStudySelectionViewList)
		{
			aPatientdashboardAndStudySelectionView = itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
		}
		if(aPatientdashboardAndStudySelectionView == null)
		{
			return false;
		}
        WorklistLauncher aWorkListLauncher = aPatientdashboardAndStudySelectionView.getWorkListLauncher();
		if(aWorkListLauncher != null)
		{
			return true;
		}
		return false;
	}

    /**
    * Go to the next Study.
    * @param theWorklistLauncher launcher of the worklist being traversed
    * @param examList list of next Exams left to be checked for load
    */
    public void loadNextStudy(
    		WorklistLauncher theWorklistLauncher, List<NextPrevStudyWithBlock> examList){

    	// Walks the list in order and removes each entry it checks, including the chosen one, so
    	// the caller's list shrinks. An exam already open in QC is skipped, as is one whose entry
    	// is gone from its block or is not fit to open.
    	ExamKey  nextExamKey = null;
    	WorklistEntry nextWorklistEntry = null;
    	int nextBlockID = -1;
    	if (examList != null && !examList.isEmpty()){
    		ListIterator <NextPrevStudyWithBlock> sUIDIterator = examList.listIterator();
    		while (sUIDIterator.hasNext() && nextExamKey==null ) {
    			NextPrevStudyWithBlock aNextPrevStudyWithBlock = sUIDIterator.next();
    			ExamKey examKey = aNextPrevStudyWithBlock.getExamKey();
    			if(!examKey.isStudyType() || !ImageViewerContainer.isOpenedInQC(examKey.getStudyInstanceUID()))
    			{
    				WorklistEntry  worklistEntry =theWorklistLauncher.getWorklistDisplay().getView(aNextPrevStudyWithBlock.getBlockID()).getWorklistEntries().get(examKey);
    				if (worklistEntry != null && theWorklistLauncher.getWorklistDisplay().getViewManager(aNextPrevStudyWithBlock.getBlockID()).isEntrySuitableForOpening(worklistEntry,examKey)){
    					  nextExamKey = examKey;
    					  nextBlockID = aNextPrevStudyWithBlock.getBlockID();
    					  nextWorklistEntry =  worklistEntry;
    				}
    			}
        		sUIDIterator.remove();
    		}
    	}

		if(nextExamKey != null )
		{
			// An accessible exam becomes the active one and gets a two-second check; an
			// inaccessible one is dropped from that set and the search continues with the rest.
			// Each recursion has consumed at least one entry, so it ends.
			theWorklistLauncher.launchViewer(nextExamKey,nextWorklistEntry, true);
			itsImageViewerContainer.setBlockID(nextBlockID);
			String examKeyStr = nextExamKey.toString();
			if(!ImageViewerContainer.getUnaccessiblestudies().contains(examKeyStr))
			{
				setActiveExamKey(nextExamKey);
				scheduleLoadNextStudyCheck(theWorklistLauncher, nextExamKey,nextBlockID,
						examList);
				ImageViewerContainer.setNextPrevFailedCount(0);
			}
			else
			{
				if (examList != null)
				{
					ImageViewerContainer.removeUnaccessibleStudy(examKeyStr);
					for(NextPrevStudyWithBlock aStudyBlock : examList)
					{
						if(aStudyBlock.getExamKey().equals(nextExamKey))
						{
							examList.remove(aStudyBlock);
							break;
						}
					}
					loadNextStudy(theWorklistLauncher,examList);
				}
			}

		}else
		{
			//there is no more study that can be viewed now.
			//close the study window
			ImageViewerContentPane imageViewerContentPane = theWorklistLauncher.getImageViewerContainer().getImageViewerContentPane();
			// No exam left: the primary study window is closed, or the whole viewer instance when
			// there is none.
			StudyWindow studyWindow = null;
			StudyWindowManager studyWindowManager = null;
			if(imageViewerContentPane != null)
			{
				studyWindowManager = imageViewerContentPane.getStudyWindowManager();
				if(studyWindowManager != null)
				{
					studyWindow =studyWindowManager.getPrimaryStudyWindow();
				}

				if(studyWindowManager != null && studyWindow != null)
				{
					studyWindow.closeWindow();
				}
				else
				{
					theWorklistLauncher.getImageViewerContainer().closeInstance(theWorklistLauncher.getImageViewerContainer().getCurrentFrame());
				}
			}
			else
			{
				itsLogger.error(" Image Viewer Content Pane has not been initialized");
			}
		}
    }//end-loadNextStudy

    private void scheduleLoadNextStudyCheck(final WorklistLauncher worklistLauncher, final ExamKey currentExamKey,final int theBlockID,
            final List <NextPrevStudyWithBlock> studyInstanceUIDList) {

        // After two seconds a one-thread scheduler posts the check to the event dispatch thread
        // and shuts down. If the exam left the worklist and is still active, exams no longer
        // listed are dropped from a copy and a dialog offers View this Study or a second choice.
        // Example: with the copy empty the second is Close Study; choosing it skips the status
        // update and loadNextStudy finds nothing, so the window closes.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
		    Runnable aRunnable = new Runnable() {
			    @Override
			    public void run() {
				    if (worklistLauncher.getWorklistDisplay() != null) {
					    LinkedHashMap currentWorklistEntryList = worklistLauncher.getWorklistDisplay().getView(theBlockID).getWorklistEntries();
					    if (currentWorklistEntryList != null && !currentWorklistEntryList.containsKey(currentExamKey)) {// if the study is no longer part of the worklist
						    if (getActiveExamKey() != null && currentExamKey.equals(getActiveExamKey())) { // if the study is still the active one

							    List studyInstanceUIDListUpdated = new LinkedList(studyInstanceUIDList);
							    ListIterator<NextPrevStudyWithBlock> sUIDIterator = studyInstanceUIDListUpdated.listIterator();
							    while (sUIDIterator.hasNext()) {// remove the remaining studies that are no longer part of the current worklist
								    NextPrevStudyWithBlock aNextPrevBlock = sUIDIterator.next();
								    ExamKey key = aNextPrevBlock.getExamKey();
								    if (!currentWorklistEntryList.containsKey(key))
									    sUIDIterator.remove();
							    }
							    LookAndFeelManager.setSynthLookAndFeel();
							    Object[] buttonLabels = new Object[2];
							    buttonLabels[0] = "View this Study";
							    int response = 0;
							    if (studyInstanceUIDListUpdated.isEmpty()) {
								    buttonLabels[1] = "Close Study";
								    response = JOptionPane.showOptionDialog(worklistLauncher.getImageViewerContainer().getImageViewerContentPane(),
										    "This study no longer belongs to the worklist that you are viewing,      \nand the starting point of this worklist traversal has been reached. ",
										    "Merge PACS", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										    null, buttonLabels, buttonLabels[0]);
							    } else {
								    buttonLabels[1] = "Move to Next Study";
								    response = JOptionPane.showOptionDialog(worklistLauncher.getImageViewerContainer().getImageViewerContentPane(),
										    "This study no longer belongs to the worklist that you are viewing.   ",
										    "Merge PACS", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										    null, buttonLabels, buttonLabels[0]);
							    }
							    LookAndFeelManager.resetSystemLookAndFeel();
							    if (response == JOptionPane.NO_OPTION) {
								    worklistLauncher.getImageViewerContainer().getWorkflowManager().skipStatusUpdate();
								    loadNextStudy(worklistLauncher, studyInstanceUIDListUpdated);
							    }
						    }
					    }
				    }
			    }
		    };
		    SwingInvoker.runInEventDispatcher(aRunnable, false);
		    scheduler.shutdownNow();
	    }
        , 2L, TimeUnit.SECONDS);
    }


    /**
     * Open another TorvodorBrowser in this case used to open Query Search page
     */
    public void openNewQuerySearch(){
    	// Opens a secondary query search window with this one as primary; the title argument is
    	// not used by that constructor.
    	TorvodorBrowser aNewViewer = new TorvodorBrowser("Query Search",itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASQUERYSEARCH, this);
    	aNewViewer.setVisible(true);
    }

    /**
     * Open another TorvodorBrowser in this case used to open RealTime Study List page
     */
    public void openNewRTSL()
    {
    	// Opens a secondary study list window with this one as primary.
    	TorvodorBrowser aNewViewer = new TorvodorBrowser("RealTime Study List",itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMESTUDYLIST, this);
    	aNewViewer.setVisible(true);
    }


      public void openNewRecentlyViewed(){
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Recently Viewed",itsImageViewerContainer,itsStudyLocator,ViewerType.RECENTLYVIEWED, this);
        aNewViewer.setVisible(true);
     }


      public void openNewRealTimeWorkList(){
    	 // Uses the first listed server and its first worklist; with no servers or no worklists
    	 // nothing opens.
    	 if(itsServerURLList.size()> 0 ){
    		String aServerURL = itsServerURLList.get(0);
            WorklistDefinition[] worklists = WorklistLauncher.getWorklists(aServerURL, WorklistDefinition.Type.Worklist);
            if(worklists.length > 0 && worklists[0] != null)
            {
            	int aWorklistID =  worklists[0].getId();
            	LookAndFeelManager.setSynthLookAndFeel();
            	TorvodorBrowser aNewViewer = new TorvodorBrowser(itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMEWORKLIST,this,aWorklistID, aServerURL);
            	aNewViewer.setVisible(true);
            }
    	  }
       }

      public void openNewRealTimeWorkList(ButtonMenu theRealTimeWorkListButton){
       	      // Builds the menu only when flagged, once per server: with more than one server each
       	      // server's worklists go in a submenu named by host, otherwise straight onto the
       	      // button. Choosing a worklist builds the new window in a SwingWorker's background
       	      // thread.
       	      if (itsRegenerateRTWLMenu){
       	    	 theRealTimeWorkListButton.removeAllMenuItems();

       	         for (int aServerIndex = 0; aServerIndex < itsServerURLList.size(); aServerIndex++)
       	         {
       	        	final String aServerURL = itsServerURLList.get(aServerIndex);
       	        	final WorklistDefinition[] worklists = WorklistLauncher.getWorklists(aServerURL, WorklistDefinition.Type.Worklist);
       	        	LookAndFeelManager.setSynthLookAndFeel();

       	        	JMenu aTopWorklistMenu = null;
       	        	if(itsServerURLList.size() > 1)
       	        	{
       	        		String aName = null;
       	        		try {
       	        		  aName = new URL(aServerURL).getHost();
       	        		} catch (MalformedURLException anException) {
       	        		  aName = aServerURL;
       	        		}

       	        		aTopWorklistMenu  = new JMenu(aName);
       	        		theRealTimeWorkListButton.addMenuItem(aTopWorklistMenu);
       	        	}
       	        	for(WorklistDefinition worklist : worklists)
       	            {
       	               if(worklist == null)continue;
       	               JMenuItem aMenuItem = new FixedFontMenuItem(worklist.getName());
   	             	   aMenuItem.setFont(new java.awt.Font("MS Sans Serif", 0, MENU_FONT_SIZE));
   	             	   final int aWorklistID =  worklist.getId();
       	             	if(itsServerURLList.size() == 1)
       	             	{
       	             		theRealTimeWorkListButton.addMenuItem(aMenuItem);
       	             	}
       	             	else
       	             	{
       	             		aTopWorklistMenu.add(aMenuItem);
       	             	}

       	               aMenuItem.addActionListener(new ActionListener() {
       	                public void actionPerformed(ActionEvent theEvent)
       	                {
       	                	SwingWorker<Void, Void> aWorker = new SwingWorker<Void, Void>() {

       	                		public Void doInBackground() {
       	                			LookAndFeelManager.setSynthLookAndFeel();
       	                            TorvodorBrowser aNewViewer = new TorvodorBrowser(itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMEWORKLIST,TorvodorBrowser.this,aWorklistID, aServerURL);
       	                            aNewViewer.setVisible(true);
       	                			return null;
       	                		}

       	                		public void done() {
       	                		}
       	                	};
       	                	//putting launching the new viewer inside new worker thread
       	                	aWorker.execute();
       	                }
       	              });

       	            }//END-FOR - WORKLISTS
       	            LookAndFeelManager.resetSystemLookAndFeel();
       	         }//END-FOR - SERVER-URL
       	         itsRegenerateRTWLMenu = false;
       	      }
       	      theRealTimeWorkListButton.setVisible(true);
         }


    public void openTeachingFolders(){
		LookAndFeelManager.setSynthLookAndFeel();
      	// Opens with worklist -1, which getWorklistPanel ignores for teaching in favour of the
      	// teaching preference, on the first listed server; the server list must not be empty.
      	TorvodorBrowser aNewViewer = new TorvodorBrowser(
      			itsImageViewerContainer,itsStudyLocator,ViewerType.TEACHINGFOLDERS,this, -1, itsServerURLList.get(0));
      	aNewViewer.setVisible(true);

    }// end-openTeachingFolders



	private Integer getThumbnailSize()
	{
		// Thumbnail size used by setDividerPosition, 96 when the preference is unset.
		return PreferenceManager.getInstance().getPreferenceAsInt("patientPriorViewThumbnailSize", 96);
	}

	public void openNewLocalStudyOpen(){
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Local Study",itsImageViewerContainer,itsStudyLocator,ViewerType.LOCALSTUDYOPEN, this);
        aNewViewer.setVisible(true);
       }

    /**
     * Opens the management pages in a new browser window.
     */
    public void openNewManagementPage() {
        // With a null primary argument the window refers to itself as primary though it is not
        // primary, so defaults computed from the primary use its own bounds.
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
        // Only one mini dashboard at a time: an existing one is shown and raised instead.
        // miniDashboardClosed clears the reference when that window is disposed.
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
        // The parent is passed so a successful login refreshes this window; the window cannot be
        // resized.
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
        // Looks up the view without the map's lock; null when the study has no dashboard.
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

    /**
     * True when a view exists for the UID with an open count of at least one.
     */
    public boolean isStudyOpened(String theStudyInstanceUID) {
        PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
        if (aPatientdashboardAndStudySelectionView != null) {
            return aPatientdashboardAndStudySelectionView.getCountOpen() >= 1;
        }
        return false;
    }

    public void loadCDViewer(String theLocalDicomDirURL) {
        // The directory is set before openViewer because the CD page is built once from it; title
        // and label are shown in upper case.
        itsLocalDicomDirURL = theLocalDicomDirURL;
        openViewer(ViewerType.CDVIEWER, "CD/DVD Viewer".toUpperCase());
        // update the view label and titles
        getViewOptionLabel().setText("CD/DVD Viewer".toUpperCase());
        setBrowserTitle();
        setPageTitle();
        setVisible(true);
    }

    /**
     * The study and state are not used; every tab's icon is recomputed.
     */
    @Override
    public void thirdPartySyncStateChanged(String theStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState theButtonState) {
        // the refresh is scheduled on the EDT
        refereshThirdPartyIconState();
    }

    /**
     * Refresh third party sync icon on studyTab.
     */
    private void refereshThirdPartyIconState() {
        // Runs later on the event dispatch thread; each tab holding a view gets the synced icon
        // when its study owns sync and the other icon otherwise.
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
        // Runs on the event dispatch thread. With several tabs the study's tab is selected; if
        // that did not change the selection, or there is only one view, the viewer is brought
        // forward directly, since no tab change event would do it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView =
                        itsDashboardAndStudySelectionViewList.get(studyInstanceUID);

                if (aPatientdashboardAndStudySelectionView != null) {
                    boolean expliciltySelectImageViewer = !isPatientDashboardHasMutipleTab();
                    if (isPatientDashboardHasMutipleTab()) {
                        int oldSelectedIndex = itsDashboards.getSelectedIndex();
                        itsDashboards.setSelectedComponent(aPatientdashboardAndStudySelectionView);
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
        return itsDashboardAndStudySelectionViewList.size() > 1;
    }

    /**
     * Requires the action panel, which exists only when not started from CD.
     */
    public void setIMUserStatusIcon(ImageIcon aStatusIcon) {
        itsTorvodorBrowserActionPanel.setIMUserStatusIcon(aStatusIcon);
    }

    /**
     * Sets up the header components for the given viewer type.
     */
    private void loadHeaderComponentsBasedOnView(final ViewerType theViewerType, boolean isPrimaryViewer) {
        // The study list replaces the view menu with its own buttons and needs
        // itsRealTimeStudyListPanel already set, as getRTSL does when that view is built; other
        // views take those buttons out and show the action panel in full.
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

    /**
     * Clears the left panel, adds the study list button, and on a primary also an arrow showing
     * the view menu popup shifted left by the menu's width. Example on a 1920 wide screen: the
     * threshold is 960 + 150 = 1110, so a 1000 wide window hides the action panel parts and shows
     * the compact header part. The quick filter appears only with its privilege.
     */
    private void initRTSLButtons(boolean isPrimaryViewer) {
        JPanel aLeftPanel = getLeftPanel();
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
                    aJPopupMenu.show(
                            aDownArrowButton, aJPopupMenu.getX() - itsViewBtnMenu.getWidth(),
                            aJPopupMenu.getY() + 20);
                    notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMESTUDYLIST);
                }
            });
            itsWorkListPanel.add(aDownArrowButton);
            // listener for real time worklist button
            itsRealTimeStudyListPanel.getRealTimeStudyListButton().addMouseListener(customArrowButtonMouseListener);

            JPanel aPanal = ((JPanel) itsRealTimeStudyListPanel.getWorklistPanel().getComponent(0));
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
     * Detaches and empties the worklist and quick filter panels so initRTSLButtons can refill them
     * without duplicates; a null panel is ignored.
     */
    private void removeComponents(JPanel theComponent) {

        if (theComponent != null) {
            theComponent.remove(itsWorkListPanel);
            theComponent.remove(itsQuickFilterPanel);
            itsQuickFilterPanel.removeAll();
            itsWorkListPanel.removeAll();
        }

    }

    /**
     * The view menu is removed before being set again so it is not added twice.
     */
    private void removeRTSLComponents() {
        removeFromLeftTitleTextPanel(itsViewBtnMenu);
        removeComponents(getLeftPanel());

        if (itsViewBtnMenu != null) {
            setLeftTitleTextPanel(itsViewBtnMenu);
        }

    }

    /**
     * Forwards the new width to the single resize listener, then repeats initRTSLButtons' width
     * rule for a primary study list view; any other view with a study list panel gets the full
     * layout.
     */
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

    /**
     * Both setters replace the single listener rather than adding to a list, so the most recent
     * panel wins.
     */
    public void addTorvodorBrowserFocusListener(TorvodorBrowserFocusListener theTorvodorBrowserFocusListener) {
        this.itsTorvodorBrowserFocusListener = theTorvodorBrowserFocusListener;
    }

    public void addTorvodorBrowserResizeListener(TorvodorBrowserResizeListener theTorvodorBrowserResizeListener) {
        this.itsTorvodorBrowserResizeListener = theTorvodorBrowserResizeListener;
    }

    /**
     * Comes from the study locator, not from itsServerURL.
     */
    public String getServerURL() {
        return itsStudyLocator.getServerURL();
    }

    public ImageViewerContentPane getImageViewerContentPane() {
        return itsImageViewerContainer.getImageViewerContentPane();
    }

    /**
     * Does nothing when no launcher is mapped for the type.
     */
    private void notifyViewerTypeToChangeWorklistFromEditMode(ViewerType theViewerType) {
        WorklistLauncher aWrkLauncher = itsWorklistLauncherMap.get(theViewerType);
        if (aWrkLauncher != null) {
            aWrkLauncher.getWorklistDisplay().notifyEditModeChanged();
        }
    }

    /**
     * Returns the live shared map, not a copy; this class locks on it when changing it.
     */
    public static HashMap<String, PatientdashboardAndStudySelectionView> getDashboardAndStudySelectionViewList() {
        return itsDashboardAndStudySelectionViewList;

    }

    private class BrowserAvailabilityListener implements AvailabilityStatusChangeListener {
        @Override
        public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event) {

            WorklistLauncher launcher = null;

            // Handles entries with status 101 only. A study auto-opens in the primary when it was
            // the last primary retrieve trigger, or in a secondary when a secondary trigger exists
            // and the viewer count is within the configured maximum; the secondary trigger is
            // cleared either way.
            for (Map.Entry<String, AvailabilityStatusClient.AvailabilityStatusContainer> entry : event.getUnmodifiableStatusMap().entrySet()) {
                // only studies whose availability status is 101
                if (entry.getValue().getAvailabilityStatus() == 101) {
                    String studyInstanceUID = entry.getKey();
                    boolean autoLaunchInPrimary = false;
                    boolean autoLaunchInSecondary = false;

                    if (studyInstanceUID.equals(AvailabilityStatusManager.getLastLaunchInPrimarySUIDToTriggerRetrieve())) {
                        autoLaunchInPrimary = true;
                    } else if (AvailabilityStatusManager.didLaunchInSecondaryTriggerRetrieve(studyInstanceUID)) {
                        if (ViewerApplicationState.getViewerCount() <= AvailabilityStatusManager.getMaxNumViewersOpenForSecondaryAutoOpen()) {
                            autoLaunchInSecondary = true;
                        }
                        AvailabilityStatusManager.removeLaunchInSecondaryTriggeredRetrieve(studyInstanceUID);
                    }

                    if (!autoLaunchInPrimary && !autoLaunchInSecondary) {
                        continue;
                    }

                    // find a launcher to use, use the primary browser's, and see if that's null
                    if (launcher == null) {
                        // A launcher is picked once per event: the current view's, else any
                        // registered one; with none, a warning is logged and the rest of the event
                        // is skipped.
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

    /**
     * Records when the study was skipped; removeSkippedSuids later expires entries.
     */
    public void addToSkippedSuids(String currentStudyInstanceUID) {
        synchronized (skippedSuids) {
            skippedSuids.put(currentStudyInstanceUID, Instant.now());
        }
    }

    public boolean isSuidExistInSkippedMap(String currentStudyInstanceUID) {
        synchronized (skippedSuids) {
            return skippedSuids.containsKey(currentStudyInstanceUID);
        }
    }

    public void removeSkippedSuids() {
        synchronized (skippedSuids) {
            Set<Map.Entry<String, Instant>> setOfEntries = skippedSuids.entrySet();

            Iterator<Map.Entry<String, Instant>> it = setOfEntries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Instant> userEntry = it.next();

                // toMinutes truncates, so an entry is dropped only after two whole minutes: 119
                // seconds gives 1 and is kept, 120 seconds gives 2 and is removed.
                long timeDiff = Duration.between(userEntry.getValue(), Instant.now()).toMinutes();

                if (timeDiff > 1) {
                    it.remove();
                }

            }
        }
    }

    /**
     * Synchronized so the delayed check and loadNextStudy see the same value across threads.
     */
    public synchronized ExamKey getActiveExamKey() {
        return activeExamKey;
    }

    public synchronized void setActiveExamKey(ExamKey activeExamKey) {
        this.activeExamKey = activeExamKey;
    }
}
