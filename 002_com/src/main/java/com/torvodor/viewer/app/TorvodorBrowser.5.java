package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.QCOperationStatusMonitorManager;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class TorvodorBrowser extends HeadLessWindow implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener {

	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);

	/**
	 * The suffix has no separator, giving "com.torvodor.viewer.app.TorvodorBrowserPrimary.State".
	 */
	private static final String PRIMARY_BORWSER_STATE_PREFERENCE_KEY = TorvodorBrowser.class.getName() + "Primary.State";
	private ButtonMenu itsViewBtnMenu;
	private HashMap<String, Viewer> itsViewers;

	/*
	 * This HashMap will contain keys corresponding to the StudyInstanceUID being
	 * opened currently AND will also contain key-value pairs corresponding to
	 * the StudyInstanceUIDs for patientDashboard opened for studies in the
	 * current workspace.
	 */
	private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<String, PatientdashboardAndStudySelectionView>(3);

	private OSCQueryPageSearchPanel itsOscQueryPageSearchPanel;
	private RealTimeStudyListPanel itsRealTimeStudyListPanel;
	private final ImageViewerContainer itsImageViewerContainer;
	private final boolean isPrimaryTorvodorBrowser;
	private ViewerType itsViewType;
	private ViewerType itsLastStudyViewType;
	private OSCFileSystemQueryPanel itsOscFileSystemQueryPageSearchPanel;
	private RecentlyViewedStudiesPanel itsRecentlyViewedPanel;

	private JMenuItem itsMenuItemPatientDashBoard;
	/**
	 * Static, so every browser instance shares one dashboard tab pane.
	 */
	private static JTabbedPane itsDashboards;
	private JPanel itsViewerContainer;
	private ChangeListener itsDashboardChangeListener;
	private WindowCloseListener itsWindowListener;
	private int itsDashboardCount = 0;
	private WindowAdapter itsWindowAdapter;
	private PatientdashboardAndStudySelectionView itsTempView;
	private String itsTempStudyInstanceUID;
	private HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
	private final HashSet<String> itsWorklistStudyList = new HashSet<String>();
	private final BrowserAvailabilityListener availabilityListener;
	private WorklistChangeListener itsWorklistChangeListener;
	private boolean itsUserHadAccessToPatientDashboard = false;
	private boolean isNewDashboardAdded = false;
	private TorvodorBrowserActionPanel itsTorvodorBrowserActionPanel;
	private TorvodorBrowserFocusListener itsTorvodorBrowserFocusListener;
	private TorvodorBrowserResizeListener itsTorvodorBrowserResizeListener;
	private KeyEventDispatcher itsDispatcher;
	private WorklistLauncher orphanedWorklistLauncher = null;
	private TorvodorBrowser parentBrowser;
	private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;
	private PatientdashboardAndStudySelectionView aView = null;

	public enum ViewerType {
		PATIENTDASHBOARD, AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN, CDVIEWER, RECENTLYVIEWED, AMICASMANAGEMENTPAGES, LOGINTOAMICASSERVER, STATDX, TEACHINGFOLDERS, AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT, DASHBOARD, AVAILABILITY;
	}

	@Override
	public void handleCloseWindow() {
		// A secondary browser is disposed and its bounds saved, while the primary goes through
		// close() instead.
		if (!isPrimaryTorvodorBrowser) {
			super.handleCloseWindow();
			disposeBrowser();
			saveWindowBounds();
		} else {
			QCEditorWindowPanel qcEditorWindowPanel = ImageViewerContainer.getQCContainter() == null ? null : ImageViewerContainer.getQCContainter().getImageViewerContentPane().getQCEditorWindowPanel();
			if (getImageViewerContentPane() != null && qcEditorWindowPanel != null) {
				QCOperationStatusMonitorManager qcOperationStatusMonitorManager = qcEditorWindowPanel.getQCOperationStatusMonitorManager();
				// When the QC monitor refuses, the close is abandoned and the window stays open.
				// Monitor threads are stopped only once the close may go ahead.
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
		if (parentBrowser != null && itsViewType == ViewerType.DASHBOARD) {
			parentBrowser.miniDashboardClosed();
		}
		removeWindowListener(itsWindowListener);
		removeWindowListener(itsWindowAdapter);
		if (isPrimaryTorvodorBrowser) {
			ThirdPartySyncButtonManager.getInstance().removeThirdPartySyncStateChangeListener(this);
		}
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
		// The focus manager is global, and without this the dispatcher would keep this window
		// reachable after dispose.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(itsDispatcher);
		itsDispatcher = null;
		WorklistLauncher.removeOpenStudyRequestListener(this);
		// Remove through the iterator so the map can be emptied while walking it.
		for (Iterator<WorklistLauncher> aLauncherIterator = itsWorklistLauncherMap.values().iterator(); aLauncherIterator.hasNext();) {
			WorklistLauncher aWrkLauncher = aLauncherIterator.next();
			aWrkLauncher.removeWorklistChangeListener(itsWorklistChangeListener);
			aWrkLauncher.destroy();
			aLauncherIterator.remove();
			// The orphaned launcher is destroyed on the first pass and then cleared, so it is
			// handled only when the map holds at least one launcher.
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
		// The tab pane is static and shared, so only this browser's change listener is removed and
		// the tabs stay.
		if (itsDashboards != null)
			itsDashboards.removeChangeListener(itsDashboardChangeListener);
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

	private void saveTorvodorBrowserState() {
		Preferences preferences = Preferences.userNodeForPackage(TorvodorBrowser.class);
		// itsViewType must be set. An enum name is never null, so the put always runs once this
		// line returns.
		String aBrowserViewerType = itsViewType.name();
		if (aBrowserViewerType != null) {
			preferences.put(PRIMARY_BORWSER_STATE_PREFERENCE_KEY, aBrowserViewerType);
		}
	}

	// Not resizable while maximized, nor for a secondary browser showing the login view.
	@Override
	public boolean isResizable() {
		if (!isWindowMaximized() && (itsViewType != ViewerType.LOGINTOAMICASSERVER || isPrimaryTorvodorBrowser)) {
			return true;
		}
		return false;
	}

	/**
	 * Removing the tab and the foreign-study listener before dispose, then nulling the field,
	 * makes a second call do nothing.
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
		// Without dashboard access the call is ignored, and nothing is added to the shared map.
		if (!itsUserHadAccessToPatientDashboard)
			return;
		// The lock is the static map shared by every browser, so adds from different windows run
		// one at a time.
		synchronized (itsDashboardAndStudySelectionViewList) {
			String aStudyInstanceUID = theDashboard.getStudyInstanceUID();
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("addDashboard() called with [" + aStudyInstanceUID + "].");
				if (itsTempStudyInstanceUID == null)
					itsLogger.debug("addDashboard() has no temporary study instance uid.");
				else
					itsLogger.debug("addDashboard() has a temporary study instance uid of [" + itsTempStudyInstanceUID + "].");
			}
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
						// A repeated open of the same study only bumps the count. The pending view
						// is then disposed, with false when its launcher is the one the mapped
						// view still holds and with true otherwise.
						if (aView.getWorkListLauncher() == itsDashboardAndStudySelectionViewList.get(aStudyInstanceUID).getWorkListLauncher()) {
							aView.dispose(false);
						} else {
							aView.dispose(true);
						}
					}
					// Returning here skips the tab position, the split pane listener and the menu
					// update below, so a repeated open adds no new tab.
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
							// Overwriting the PATIENTDASHBOARD slot can drop the map's only hold
							// on the old launcher, which lets canBeDestroyed return true for it
							// below.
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
				// With no pending view, one is built here and read back from itsTempView straight
				// after the call. A pending view for a different study matches neither branch and
				// falls through to the lookup below.
				createPatientDashBoard(null, null, aStudyInstanceUID, false);
				itsLogger.debug("addDashboard() a match for temporary study instance uid, processing temporary view.");
				aView = itsTempView;
				itsTempStudyInstanceUID = null;
				itsTempView = null;
				itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);				

			}
			if (aView == null && itsDashboardAndStudySelectionViewList.containsKey(aStudyInstanceUID)) {
				itsLogger.debug("addDashboard() using view from map.");
				aView = itsDashboardAndStudySelectionViewList.get(aStudyInstanceUID);
			}
			if (aView == null) {
				itsLogger.warn("Requested to open a dashboard. Constructing a dashboard with empty study selection view.");
				// This fallback lets a dashboard still be shown when no study selection view
				// exists for this study.
				aView = new PatientdashboardAndStudySelectionView(new JPanel());
				itsDashboardAndStudySelectionViewList.put(aStudyInstanceUID, aView);
			}
			long aTime = System.currentTimeMillis();
			if (aView != null) {
				itsLogger.debug("addDashboard() adding dashboard.");
				isNewDashboardAdded = true;
					Component aBottomComponent = aView.getBottomPanel();
					if (aBottomComponent instanceof OSCQueryPageSearchPanel) {
						((OSCQueryPageSearchPanel) aBottomComponent).setDICOMQueryRetrieveEnable(false);
					} else if (aBottomComponent instanceof RecentlyViewedStudiesPanel) {
						RecentStudiesHolder.getInstance().addRecentStudiesListChangeListener(((RecentlyViewedStudiesPanel) aBottomComponent));
					} else if (aBottomComponent instanceof RealTimeStudyListMainPanel) {
						// Unpin the study list and collapse its quick filter.
						RealTimeStudyListPanel rtslPanel = ((RealTimeStudyListMainPanel) aBottomComponent).getRTSLPanel();
						if (rtslPanel != null) {
							// Removing first keeps the adapter registered once, even when the same
							// panel is given a second dashboard.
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
				// Positions count up per browser, so the first dashboard gets 0 and the next gets
				// 1.
				aView.setDashboardTabPosition(itsDashboardCount++);

				// Each dashboard gets a new listener, but only the last listener and view are kept
				// in fields, and only that pair is detached in disposeBrowser.
				splitPanePropertyChangeListener = new JSplitPanePropertyChangeListener("splitterLocation");
				aView.addPropertyChangeListener(splitPanePropertyChangeListener);

				setDividerPosition(aView);
			}
			// The map is static, so dashboards opened in other browsers also keep this menu item
			// visible.
			itsMenuItemPatientDashBoard.setVisible(itsDashboardAndStudySelectionViewList.size() > 0);

			if (itsLogger.isDebugEnabled()) {
				long time = System.currentTimeMillis() - aTime;
				itsLogger.debug("Adding dashboard: " + time + "ms.");
			}
		}
	}
	/**
	 * True only when no slot of this browser's launcher map and no view in the shared map holds
	 * this exact launcher instance. The comparison is by identity, not equals.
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

}
