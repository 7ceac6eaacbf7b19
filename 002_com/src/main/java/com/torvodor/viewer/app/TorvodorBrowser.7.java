package com.torvodor.viewer.app;
import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;

/**
 * Receives study-open requests and turns them into patient dashboards; window bounds are saved in
 * user preferences per viewer type, under the keys below.
 */
public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest,
		ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener {
	/**
	 * Selects which bounds preference key and which default getSavedWindowBounds uses.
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

	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);
	/**
	 * The key to use when persisting the bounds for the primary window.
	 */
	private static final String PRIMARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Primary.Bounds";

	/**
	 * The key to use when persisting the bounds for the secondary window.
	 */
	private static final String SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Secondary.Bounds";

	/**
	 * The key to use when persisting the bounds for the QuerySearch window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_QUERY_SEARCH_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class
			.getName() + "SecondaryQuerySearch.Bounds";

	/**
	 * The key to use when persisting the bounds for the Real time worklist
	 * window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_WORKLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class
			.getName() + "SecondaryRTWL.Bounds";

	/**
	 * The key to use when persisting the bounds for the Real time studylist
	 * window.
	 */
	private static final String SECONDARY_WINDOW_TORVODOR_REAL_TIME_STUDYLIST_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class
			.getName() + "SecondaryRTSL.Bounds";

	/**
	 * The key to use when persisting the bounds for the Local Browser window.
	 */
	private static final String SECONDARY_WINDOW_LOCAL_STUDY_OPEN_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Secondary.LocalStudyOpen.Bounds";

	/**
	 * The key to use when persisting the bounds for the Login page.
	 */
	private static final String SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class
			.getName() + "Secondary.LoginToServerPage.Bounds";

	/**
	 * The key to use when persisting the bounds for the statdx window.
	 */
	private static final String SECONDARY_WINDOW_STATDX_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Secondary.STATDX.Bounds";

	/**
	 * The key to use when persisting the bounds for the management page window.
	 */
	private static final String SECONDARY_WINDOW_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Secondary.ManagementPage.Bounds";

	/**
	 * The key to use when persisting the bounds for the dashboard window.
	 */
	private static final String DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY = TorvodorBrowser.class.getName()
			+ "Dashboard.Bounds";

	/** The title of the mini dashboard. */
	public static final String DASHBOARD = "Mini Dashboard";

	/**
	 * The viewers, keyed by the key built from viewer type and server URL.
	 */
	private HashMap<String, Viewer> itsViewers;

	/**
	 * A list of dashboard objects for various primary studies. The studies are
	 * identified by the study instance UID.
	 */
	private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<String, PatientdashboardAndStudySelectionView>(
			3);

	/**
	 * The image viewer panel.
	 */
	private final ImageViewerContainer itsImageViewerContainer;

	/** Flag that indicates this is the primary torvodor browser window. */
	private final boolean isPrimaryTorvodorBrowser;

	/** The type of viewer shown in this window. */
	private ViewerType itsViewType;

	/** The screen size on the user's display. */
	private Dimension itsScreenSize;

	/**
	 * The JTabbedPane that holds the Patient Dashboards for the various
	 * Patients.
	 */
	private static JTabbedPane itsDashboards;

	/**
	 * Check if we need to persistent the location bound after Jwindow resize or
	 * move
	 */
	private boolean isPersistBounds = true;

	/** The close icon used by the tabs in the MiniDashboard. */
	private ImageIcon itsTabCloseIcon;
	/** The rollover close icon used by the tabs in the MiniDashboard. */
	private ImageIcon itsTabCloseRolloverIcon;

	/**
	 * Must be set before a secondary window reads its default bounds, because getDefaultBounds
	 * derives them from this window.
	 */
	private TorvodorBrowser itsPrimaryTorvodorBrowser = null;

	/**
	 * Required for the login page type; its width and height replace any saved size.
	 */
	private Dimension itsLogintoServerDefaultSize = null;
	/**
	 * Default size for management and STAT DX windows that have no saved bounds.
	 */
	private Dimension itsDefaultDimention = null;
	/** The Worklist Launcher objects by viewer type. */
	private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
	/** Studies opened from the worklist. */
	private final HashSet<String> itsWorklistStudyList = new HashSet<String>();

	/**
	 * When false, studyOpenRequestPlaced records worklist UIDs but builds no dashboard.
	 */
	private boolean itsUserHadAccessToPatientDashboard = false;

	private WorklistLauncher orphanedWorklistLauncher = null;

	/**
	 * Based on the viewer type, get the saved bounds from the preferences.
	 * 
	 * 
	 * @return The bounds, or null if there was an error reading it
	 */
	private Rectangle getSavedWindowBounds() {
		// The flag is reset on every call. It is cleared only when a query-search or study-list
		// window has no saved bounds and falls back to the default; the real-time worklist and
		// local-open fallbacks leave it set.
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
				// Only the saved x,y are kept, and width and height always come from
				// itsLogintoServerDefaultSize. With no saved value the page is centred, e.g. a
				// 1920x1080 screen and a 400x300 size give "760,390,400,300".
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_LOGIN_TO_TORVODOR_SERVER_BOUNDS_PREFERENCE_KEY, null);
				int aWidth = (int) itsLogintoServerDefaultSize.getWidth();
				int aHeight = (int) itsLogintoServerDefaultSize.getHeight();

				if (aBoundsString != null) {
					String[] strings = aBoundsString.split(",");
					aBoundsString = strings[0] + "," + strings[1] + "," + aWidth + "," + aHeight;
				} else {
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
				// The width is the full screen width, so x is always 0; e.g. 1920x1080 gives
				// "0,252,1920,575", since (1080-575)/2 truncates to 252.
				aBoundsString = aPreferences.get(DASHBOARD_MANAGEMENT_PAGE_BOUNDS_PREFERENCE_KEY, null);
				if (aBoundsString == null) {
					Rectangle aRectangle = getDefaultBoundsForDashboard();
					aBoundsString = formatToString(aRectangle.x, aRectangle.y, aRectangle.width, aRectangle.height);
				}
			} else {
				// Patient dashboard, CD, recently viewed and other unlisted types share one key
				// and have no default, so a first open returns null.
				aBoundsString = aPreferences.get(SECONDARY_WINDOW_BOUNDS_PREFERENCE_KEY, null);
			}
		}

		if (aBoundsString != null) {
			// The value must be exactly four comma-separated integers. Any other shape yields
			// null, and a non-number yields null with a logged error.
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
		int aWidth = (int) itsDefaultDimention.getWidth();
		int aHeight = (int) itsDefaultDimention.getHeight();
		// Centred on the screen; e.g. 1920x1080 with a 1200x800 default gives "360,140,1200,800".
		// A default larger than the screen gives a negative origin.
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
		// Produces the x,y,width,height form that getSavedWindowBounds splits back on commas.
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
			// Negative top and bottom insets shrink the panel's insets by 6 pixels above and
			// below.
			setBorder(BorderFactory.createEmptyBorder(-6, 0, -6, 0));
		}

		/**
		 * The title colour follows the close button: green-tinted when closable, white when not.
		 */
		public void showCloseButton(boolean isVisible) {
			itsCloseButton.setVisible(isVisible);
			if (isVisible) {
				itsLabel.setForeground(new Color(226, 255, 172));
			} else {
				itsLabel.setForeground(Color.white);
			}
		}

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

			public TabButton(TorvodorBrowser theTorvodorBrowser) {
				itsTorvodorBrowser = theTorvodorBrowser;
				setPreferredSize(new Dimension(26, 23));
				// Use transparent color and no border/
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setFocusable(false);
				setBorderPainted(false);
				addMouseListener(itsButtonMouseListener);
				// The icons are read from the browser at construction, so they must be loaded
				// before a tab is created. Later reassignment of the browser's fields does not
				// reach existing buttons.
				setIcon(theTorvodorBrowser.itsTabCloseIcon);
				setRolloverIcon(theTorvodorBrowser.itsTabCloseRolloverIcon);
				setRolloverEnabled(true);
				addActionListener(this);
			}

			@Override
			public void actionPerformed(ActionEvent theEvent) {
				// Closes whichever dashboard tab is currently selected, via closeDashboard.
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
		itsLogger.debug("closeDashboard() called.");
		// -1 means no tab is open, so nothing is closed. Every tab component is cast to
		// JSplitPane, and any other component type throws ClassCastException.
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
				// The map is static and shared by all browser windows, so the removal locks on the
				// map itself.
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

	private static class Viewer {
		private Object itsViewer;
		private String itsServerName;

		/**
		 * 
		 * @param theContainer
		 * @param theServerURL
		 * @param theType
		 */
		public Viewer(Object theContainer, String theServerURL, ViewerType theType) {
			if (theServerURL.length() == 0) {
				itsServerName = "";
			} else {
				try {
					itsServerName = new URL(theServerURL).getHost();
				} catch (MalformedURLException anException) {
					itsServerName = theServerURL;
					itsLogger.error("Invalid URL supplied in parameter theServerURL: " + theServerURL);
				}
			}
			itsViewer = theContainer;
		}

		public void setContainer(Container patientDashboard) {
			itsViewer = patientDashboard;
		}

		public String getTitle() {
			return itsServerName;
		}

		public Object getContainer() {
			return itsViewer;
		}
	}

	/**
	 * Comparator class for the Dashboard and study selection tab panels. The
	 * ordering of the dashboard tab panels is done using the position property
	 * of the PatientdashboardAndStudySelectionView objects.
	 */
	private static class DashboardTabSorter implements Comparator<PatientdashboardAndStudySelectionView> {
		boolean itsAscending = true;

		DashboardTabSorter() {
		}

		@Override
		public int compare(PatientdashboardAndStudySelectionView thePresetDataObject1,
				PatientdashboardAndStudySelectionView thePresetDataObject2) {
			PatientdashboardAndStudySelectionView aDashboardTab1 = thePresetDataObject1;
			PatientdashboardAndStudySelectionView aDashboardTab2 = thePresetDataObject2;
			Object anObject1 = null;
			Object anObject2 = null;
			anObject1 = aDashboardTab1.getDashboardTabPosition();
			anObject2 = aDashboardTab2.getDashboardTabPosition();
			// Positions that are not Integers count as null, and nulls sort after every set
			// position. With itsAscending true, 2, null, 0 sort as 0, 2, null.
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
			// Nulls sort last whichever way itsAscending is set.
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
		// Worklist study UIDs are recorded before the access check, so the primary window tracks
		// them even when no dashboard is built.
		if (isPrimaryTorvodorBrowser && theSource instanceof WorklistLauncher) {
			itsWorklistStudyList.add(theStudyInstanceUID);
		}
		if (!itsUserHadAccessToPatientDashboard) {
			return;
		}

		Container aContainer = null;
		WorklistLauncher aLauncher = null;
		// Set before any panel is constructed, since Swing components take their UI delegates from
		// the look and feel current at construction.
		LookAndFeelManager.setSynthLookAndFeel();
		if (theSource instanceof OSCQueryPageSearchPanel) {
			long aTime = System.currentTimeMillis();
			// A new panel is built from the source panel, and it reports its own open requests
			// back to this window.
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
			// The local-study panel has foreign import disabled and the select column hidden.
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
			WorklistLauncher aWrkLauncher = (WorklistLauncher) theSource;
			if (aWrkLauncher.getOwner() instanceof RealTimeStudyListPanel) {
				boolean isFromRealTimeStudyListMainPanel = aWrkLauncher.getOwner().getParent() instanceof RealTimeStudyListMainPanel;
				// && binds tighter than ||, so the registered study-list launcher is reused when
				// the request is primary and its view opened as primary, or whenever its owner is
				// not inside a RealTimeStudyListMainPanel; every other launcher falls to the
				// orphan or clone path.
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
					// An orphaned launcher is used only once: clearing the field afterwards makes
					// the next request from the same launcher produce a clone.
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
				String aKey = makeKey(ViewerType.AMICASREALTIMESTUDYLIST.name(), theImageViewerContainer.getBaseBrowserURL());
				// Requires a viewer registered under this key, since get returns null otherwise
				// and getContainer throws. If the container is not a RealTimeStudyListPanel, no
				// dashboard is created.
				Object container = itsViewers.get(aKey).getContainer();
				if (container instanceof RealTimeStudyListPanel) {
					RealTimeStudyListPanel rtslPanel = (RealTimeStudyListPanel) container;
					aContainer = cloneRealTimeStudyListMainPanel(rtslPanel, itsImageViewerContainer);
					aLauncher = ((RealTimeStudyListMainPanel) aContainer).getRTSLPanel().getLauncher();
				}
			} else {
				boolean isFromPatientDashboardView = aWrkLauncher.getWorklistPanel()
						.getParent() instanceof PatientdashboardAndStudySelectionView;
				// Same precedence as the study-list case: the registered worklist launcher keeps
				// its own panel when the request is primary with a primary-opened view, or when
				// its panel is not inside a PatientdashboardAndStudySelectionView; otherwise the
				// orphan is reused or a clone is made.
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

		// Both stay null for a worklist source in a secondary window, or when the registered
		// container is not a study-list panel, and then no dashboard is created. Query, file and
		// recently-viewed sources leave the launcher null.
		if (aContainer != null || aLauncher != null) {
			createPatientDashBoard(aContainer, aLauncher, theStudyInstanceUID, thePrimary);
		}
		itsLogger.debug(String.format(
				"isPrimaryBroswer: %s. studyOpenRequestPlaced() done. UserAccessToPatientDashboard: %s",
				isPrimaryTorvodorBrowser, itsUserHadAccessToPatientDashboard));
	}
}
