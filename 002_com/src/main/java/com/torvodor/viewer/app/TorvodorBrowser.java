package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCCDViewerQueryPage;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class TorvodorBrowser
		extends HeadLessWindow
		implements OpenStudyRequest,
		ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener,
		ComponentListener {
	private static final long serialVersionUID = -2729740226112134242L;
	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);

	/**
	 * Keys are the class name with the suffix appended and no separator, e.g.
	 * "com.torvodor.viewer.app.TorvodorBrowserPrimary.Bounds". Each window kind stores its bounds
	 * under its own key.
	 */
	private static final String PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.Bounds";
	private static final String SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.Bounds";
	private static final String PRIMARY_BORWSER_STATE_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.State";
	private static final String SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryQuerySearch.Bounds";
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTWL.Bounds";
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "SecondaryRTSL.Bounds";
	private static final String SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LocalStudyOpen.Bounds";
	private static final String SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.LoginToServerPage.Bounds";
	private static final String SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.STATDX.Bounds";
	private static final String SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Secondary.ManagementPage.Bounds";
	private static final String DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Dashboard.Bounds";
	private final String itsStatDXBrowserUrl = "https://vendor-portal.example/statdx/authenticate.go?vendor_id=VENDOR_ID&group_id=GROUP_ID&workstation_id=station-1&user_id=user-1";

	private static final String DASHBOARD_READER_URL = "/advanced-workflow/miniDashboard.html";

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

	private static final int MENU_FONT_SIZE = 12;
	private static final int FONT_TYPE = Font.PLAIN;
	private static final String MENU_FONT = "Arial";
	private ShadedLabel itsOpenNewWindowOptionLabel;
	private ButtonMenu itsViewBtnMenu;
	private HashMap<String, Viewer> itsViewers;

	/**
	 * Static collections: every browser window reads and changes the same server list and view
	 * map.
	 */
	private static Vector<String> itsServerURLList = new Vector<>(5);
	private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<>(3);
	private Map<ViewerType,Map<IconState, Icon>> itsIconMaps;
	private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel;
	private RealTimeStudyListPanel itsRealTimeStudyListPanel;
	private String itsBaseBrowserURL;
	private final ImageViewerContainer itsImageViewerContainer;
	private String itsTitle;
	private final boolean isPrimaryTorvodorBrowser;
	private ViewerType itsViewType;
	public enum ViewerType
	{PATIENTDASHBOARD, AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN, CDVIEWER, RECENTLYVIEWED, AMICASMANAGEMENTPAGES, LOGINTOAMICASSERVER, STATDX,
		TEACHINGFOLDERS, AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY
	}
	private TorvodorBrowserActionPanel itsTorvodorBrowserActionPanel;
	private ViewerType itsLastStudyViewType;

	private OSCFileSystemQueryPanel itsOscFileSystemQueryPageSearchPanel;

	private RecentlyViewedStudiesPanel itsRecentlyViewedPanel;

	private Dimension itsScreenSize;

	private JMenuItem itsMenuItemPatientDashBoard;

	private StudyLocator itsStudyLocator;
	private static JTabbedPane itsDashboards;
	private JPanel itsViewerContainer;
	private boolean isPersistBounds = true;
	private ChangeListener itsDashboardChangeListener;
	private JTabbedPane itsTabbedPane;
	private WindowCloseListener itsWindowListener;
	private int itsDashboardCount = 0;
	private ImageIcon itsTabCloseIcon;
	private ImageIcon itsTabCloseRolloverIcon;
	private TorvodorBrowser itsPrimaryTorvodorBrowser;
	private Dimension itsLogintoServerDefaultSize;
	private Dimension itsDefaultDimention;
	private WindowAdapter itsWindowAdapter;
	private PatientdashboardAndStudySelectionView itsTempView;
	private String itsTempStudyInstanceUID;
	private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;

	private final HashSet<String> itsWorklistStudyList = new HashSet<>();
	private final BrowserAvailabilityListener availabilityListener;
	private WorklistChangeListener itsWorklistChangeListener;
	/**
	 * Final, so it is fixed at construction from either the argument or the preference.
	 */
	private final int itsInitialWorklistID;
	private boolean itsRegenerateRTWLMenu = true;
	private String itsServerURL;
	private boolean itsUserHadAccessToPatientDashboard = false;
	private boolean itsUserHadAccessToRTWL = false;
	private boolean itsUserHadAccessToQP = false;
	private boolean itsUserHadAccessToMgmtPages = false;
	private boolean itsUserHadAccecssToDashboard = false;
	private boolean itsUserHadAccessToUserPreference = false;
	private boolean itsUserHadAccessToStatDX = false;
	private boolean itsUserHadAccessToMultipleServers = false;
	private boolean itsUserHadAccessToLocalStudies = false;
	/**
	 * These two start as true and are not set by the constructor, unlike the other access flags.
	 */
	private boolean itsUserHadAccessToRecentlyViewedStudies = true;
	private boolean itsUserHadAccessToTeachingFolders = false;
	private boolean itsUserHadAccesToMacroManager = true;
	/**
	 * Starts at -1, below any valid tab index.
	 */
	private int itsLastSelectedDashboardIndex = -1;
	private boolean isNewDashboardAdded = false;
	private OSCCDViewerQueryPage itsOscCDViewerQueryPageSearchPanel;
	private String itsLocalDicomDirURL;
	private boolean isStateChangeEventEnabled;
	private static JWindow itsWebBrowserFrame = null;
	private static Boolean itsRtslEnabled = null;

	private static final String LDAP_USER_WARNING_MESSAGE = "The Active user is mapped to multiple PACS Groups and the user will be getting the privileges of all the groups.";
	private static final int DEFAULT_LDAP_USER_WARNING_MESSAGE_TIMEOUT = 10000;
	private JLabel itsLdapGroupWarningLabel;
	private JPanel itsWorkListPanel;
	private JPanel itsQuickFilterPanel;
	private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;
	private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;
	/**
	 * Final, so the quick-filter privilege is read once per browser and does not follow later
	 * privilege changes.
	 */
	private final boolean itsUserHadAccessToQuickFilters;

	static // Initialize the look and feel before any UI is created
	{
		LookAndFeelManager.setSynthLookAndFeel();
	}

	public TorvodorBrowser(
			String theView,
			ImageViewerContainer theImageViewerContainer,
			StudyLocator theStudyLocator,
			final ViewerType theViewerType,
			final TorvodorBrowser theBrowser) {
		// Always builds a secondary browser. The initial worklist comes from the preference and
		// the server URL from the locator.
		this(false, theImageViewerContainer, theStudyLocator, theViewerType, theBrowser, null, null);
	}

	public TorvodorBrowser(
			final ImageViewerContainer theImageViewerContainer,
			final StudyLocator theStudyLocator,
			final ViewerType viewerType) {
		// Builds the primary browser. With no primary passed in, it becomes its own primary.
		this(true, theImageViewerContainer, theStudyLocator, viewerType, null, null, null);
	}

	public TorvodorBrowser(
			final ImageViewerContainer theImageViewerContainer,
			final StudyLocator theStudyLocator,
			final ViewerType theViewerType,
			final TorvodorBrowser theBrowser,
			final int theInitialWorklistID,
			final String theServerURL) {
		// Boxing the ID makes the main constructor use it instead of the "defaultWorklist"
		// preference.
		this(false, theImageViewerContainer, theStudyLocator, theViewerType, theBrowser, Integer.valueOf(theInitialWorklistID), theServerURL);
	}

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

		// Most accesses also require online mode. Patient dashboard, local studies, StatDX,
		// separate servers and quick filters are granted from privileges alone.
		itsUserHadAccessToPatientDashboard = PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard");
		itsUserHadAccessToRTWL = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && isOnline;
		itsUserHadAccessToQP = PreferenceManager.getInstance().hasPrivilege("dashboard.querytab") && isOnline;
		itsUserHadAccessToMgmtPages = PreferenceManager.getInstance().hasPrivilege("vw.access.mgmt.pages") && isOnline;
		itsUserHadAccecssToDashboard = isOnline && PreferenceManager.getInstance().hasPrivilege("vw.canviewdashboard");

		// Needs managepref, online mode, and at least one of the listed user, group, site or
		// configuration privileges. defineworklist.block counts only together with
		// defineworklists, which already qualifies on its own.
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

		// This check runs before the listener registrations below, so a rejected construction
		// leaves no open-study or availability listener registered.
		if (theStudyLocator == null) {
			itsLogger.error("TorvodorBrowser ctor: theStudyLocator is null");
			throw new IllegalArgumentException("parameter theStudyLocator is null");
		}
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("TorvodorBrowser ctor entered; theStudyLocator = " + theStudyLocator.toString(true));
		}
		itsImageViewerContainer = theImageViewerContainer;
		
		// The registry is static, so every browser, primary or secondary, receives open-study
		// requests.
		WorklistLauncher.addOpenStudyRequestListener(this);

		// A null ID falls back to the "defaultWorklist" preference, which gives -1 when unset.
		if (theInitialWorklistID == null) {
			itsInitialWorklistID = PreferenceManager.getInstance().getPreferenceAsInt("defaultWorklist", -1);
		} else {
			itsInitialWorklistID = theInitialWorklistID.intValue();

		}
		isPrimaryTorvodorBrowser = theNewWindowOption;
		// Only a primary browser not launched from local media or CD listens for availability.
		// Every other browser leaves availabilityListener null, so users of that field must check
		// for null.
		if (isPrimaryTorvodorBrowser && !ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
			availabilityListener = new BrowserAvailabilityListener();
			AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);
		} else {
			availabilityListener = null;
		}
		itsViewType = theViewType;
		itsLastStudyViewType = theViewType;
		// Any exception during GUI setup is logged and swallowed, so the constructor still
		// returns. Fields assigned after the failing step stay null or at their defaults.
		try {
			LookAndFeelManager.setSynthLookAndFeel();

			// The dashboard tabbed pane is shared by all browsers and created only once
			if (itsDashboards == null) {
				itsDashboards = new JTabbedPane();
				itsDashboards.setName("DashboardTabbedPane");
			}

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

			itsViewers = new HashMap<>(6);
			// Fixed fallback sizes in pixels: 598x368 for the server login page and 800x600 for
			// the browser.
			itsLogintoServerDefaultSize = new Dimension(598, 368);
			itsDefaultDimention = new Dimension(800, 600); // default dimention of torvodor browser

			itsTitle = theTitle;
			itsStudyLocator = theStudyLocator;
			// A null URL means the browser uses the server of the study locator.
			if (theServerURL == null) {
				itsServerURL = theStudyLocator.getServerURL();

			} else {
				itsServerURL = theServerURL;

			}
			installListener();

			itsWorklistLauncherMap = new HashMap<>();
			itsWorklistStudyList.clear();
			itsWorklistChangeListener = new WorklistChangeListener();
			itsWorkListPanel = WidgetFactory.getInstance().getJPanel();
			itsQuickFilterPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout());
			addViewerIconImages();
			restoreSavedTorvodorBrowserState();
			initGUI();
			addServer(itsServerURL);
			restoreSavedWindowBounds();
			openViewer(itsViewType, itsTitle);
			setRestoreButtonIcon();
			setQuerySearchDefaultFocus();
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

		// Registered outside the try block, so the dispatcher is installed even when the setup
		// above threw and left fields unset.
		manager.addKeyEventDispatcher(itsDispatcher);
	}

	private ExamKey activeExamKey = null;

	@Override
	public void setVisible(final boolean theState) {
		// The window is never shown unless the user holds at least one of these five accesses,
		// whatever theState is. Management pages, StatDX and the dashboard do not count here.
		if (!(itsUserHadAccessToPatientDashboard || itsUserHadAccessToRTWL || itsUserHadAccessToQP || itsUserHadAccessToLocalStudies || itsUserHadAccessToTeachingFolders)) {
			super.setVisible(false);
		} else {
			super.setVisible(theState);
		}
	}

	private static class Viewer {
		public Viewer(final Object theContainer, final String theServerURL, final ViewerType theType) {
			// theServerURL must be non-null because length() is called first. An empty URL gives
			// an empty title, and a malformed one is used whole as the title.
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

		public String getTitle() {
			return itsServerName;
		}

		public Object getContainer() {
			return itsViewer;
		}

		public void setContainer(final Container patientDashboard) {
			itsViewer = patientDashboard;
		}

		private Object itsViewer;
		private String itsServerName;
	}

	private class CustomArrowButtonMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(final MouseEvent theMouseEvent) {
			final JPopupMenu aJPopupMenu = itsViewBtnMenu.getPopupMenu();
			// The popup is repositioned only while the saved worklist panel is docked, 20 pixels
			// below its current position. The viewer-type notification is sent in either case.
			if (itsRealTimeStudyListPanel.getSavedWorklistDockablePanel().isPanelDocked()) {
				aJPopupMenu.show(itsRealTimeStudyListPanel.getRealTimeStudyListButton(), aJPopupMenu.getX(),
						aJPopupMenu.getY() + 20);
			}
			notifyViewerTypeToChangeWorklistFromEditMode(ViewerType.AMICASREALTIMESTUDYLIST);
		}
	}

	private class WindowCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent windowEvent) {

		}

	}

	/**
	 * Only a change of the current worklist matters here. It refreshes both the window title and
	 * the page title.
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

	private KeyEventDispatcher itsDispatcher;

	public void setParentBrowser(final TorvodorBrowser theParentBrowser) {
		parentBrowser = theParentBrowser;
	}

	private final Map<String, Instant> skippedSuids = new HashMap<>(); //NOPMD
	private WorklistLauncher orphanedWorklistLauncher = null;
	private TorvodorBrowser miniDashboard;
	private TorvodorBrowser parentBrowser;
	private boolean refreshPsBrowser = true;
	private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;
	private PatientdashboardAndStudySelectionView aView = null;
	private final CustomArrowButtonMouseListener customArrowButtonMouseListener = new CustomArrowButtonMouseListener();

	public void miniDashboardClosed() {
		miniDashboard = null;
	}

	/**
	 * itsServerURLList is static and shared by all browsers. Vector.remove drops only the first
	 * entry equal to this browser's URL.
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
}
