/*
 * Manages one viewer instance: a decorated frame and an undecorated frame that take turns holding
 * a single ImageViewerContentPane, so that switching to full screen moves the content instead of
 * rebuilding it. The constructor wires web-service clients, preferences, the workflow and study
 * managers, the shared browser, the IM client and the 3D server. A static list records the
 * diagnostic viewers, and a static field holds the single QC editor container; closeInstance tears
 * an instance down and, once the last viewer closes, may end the process. A nested listener
 * records the normal window bounds and emulates maximizing across monitors. Primary study changes
 * close child viewers and swap the patient dashboard.
 */
package com.torvodor.viewer.app;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.utilities.ErrorDialog;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.im.ui.IMClient;
import com.torvodor.im.ui.IMTrayIcon;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.PreferenceUtilities;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StringUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.command.app.CloseApplication;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.ZoomChangedSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.integration.xml.DictationResponseHandler;
import com.torvodor.viewer.integration.xml.ExternalAppsLoginManager;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.IMUserDetailServiceClient;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcStudyState;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StudyState;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.hangingprotocol.SaveHangingProtocolDialog;
import com.torvodor.viewer.synth.management.userprofile.UserProfilePropertiesDialog;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.patdashboard.PatientDashboardManager;
import com.torvodor.viewer.synth.patdashboard.StudyPanel;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.studypresentation.SaveStudyPresentationDialog;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.SynthDialogAlwaysOnTopHack;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.ui.DotDashBorder;
import com.torvodor.viewer.ui.ViewerTrayIcon;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.MemoryEventNotificationListener;
import com.torvodor.viewer.util.MemoryUsageWarningDialog;
import com.torvodor.viewer.util.MemoryWatcher;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.QCOperationStatusMonitorManager;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.qc.editor.ui.exception.QCExceptionDialog;
import com.zennerel.pacs.services.AssignmentService;
import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.performance.ViewerPerformanceMetricsDlg;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import com.zennerel.viewer.systemstatus.StatusEventManager;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Registers itself as a preference listener and as a primary-study listener in the constructor,
 * and removes both in discardImageViewerContainer. The callbacks are preferenceChanged and
 * primaryStudyChanged.
 */
public class ImageViewerContainer implements StudyManager.PrimaryStudyChangedListener, PreferenceManager.PreferenceChangeListener
{
	/**
	 * Held in itsDualLinkMouseModeState. isMouseModeActive treats any value other than NONE as
	 * active, so both ACTIVE and INACTIVE count as a mouse mode being in effect.
	 */
	public enum MaskMouseModeState
	{
		ACTIVE,
		INACTIVE,
		NONE
	}

	/**
	 * Applied to both frames at construction. switchToFullScreen then copies the minimum size from
	 * the outgoing frame to the incoming one, so a minimum size set on either frame carries across
	 * mode switches.
	 */
	private static final Dimension MINIMUM_WINDOW_SIZE = new Dimension(400,400);
	/**
	 * Length of the quiet period that ignoreStateChange measures from itsStartIgnoreStateChanges.
	 * The state listener sets this mark just before its own setBounds and setExtendedState calls,
	 * so the move, resize and state events those calls cause are dropped instead of being recorded
	 * again.
	 */
	private static final long IGNORE_STATE_CHANGE_INTERVAL = 500; // milliseconds
	
	private static final Logger m_logger = Logger.getLogger(ImageViewerContainer.class);

	/**
	 * Decides which of the two frames getCurrentFrame returns and which one switchToFullScreen
	 * fills with the content pane.
	 */
	private boolean m_fullscreenMode = false;
	/**
	 * The decorated frame used in normal mode. It is created with DO_NOTHING_ON_CLOSE, so its
	 * close button only raises windowClosing, and WindowCloseListener decides what happens next.
	 * The undecorated frame below covers the computed full-screen bounds instead.
	 */
	public JFrame m_windowFrame = null;
	public JFrame m_windowlessFrame = null; //used only during fullscreen
	public ImageViewerContentPane m_imageViewerPanel = null;
	/**
	 * A Swing component can have only one parent, so the frame that is not showing
	 * m_imageViewerPanel gets this empty panel as its content pane. This keeps both frames valid
	 * when the panel moves between them.
	 */
	private JPanel m_blankPanel = new JPanel(); // blank panel used for switching between full and no-full mode
	
	/**
	 * Guarded by this. Listeners are told the new mode before the content pane moves between
	 * frames.
	 */
	private ArrayList<FullScreenListener> m_fullScreenListeners = new ArrayList<FullScreenListener>(20);

	/**
	 * Child viewers are closed, each through a full closeInstance, when this viewer's primary
	 * study changes. A child detaches itself through removeChildImageViewerContainer when it is
	 * discarded.
	 */
	private ArrayList<ImageViewerContainer> m_childImageViewerContainer = new ArrayList<ImageViewerContainer>(4);
	private ImageViewerContainer m_parentImageViewerContainer = null; //our parent image viewer, NULL if not a child

	private WindowFrameStateChangeListener m_windowFrameStateChangeListener = null;

	/**
	 * Local preference key under which this viewer stores its window rectangle. The constructor
	 * switches it to "secondaryAppWindow" for secondary or linked secondary viewers, so they keep
	 * geometry separate from the primary window.
	 */
	private String m_AppWindowPrefRectName = "appWindow";
	
	/**
	 * Makes tooltipBugWorkaround run on the first frame that switchToFullScreen makes current, and
	 * only on that one.
	 */
	private boolean m_firstTimeDisplayed = true;
	/**
	 * The last bounds recorded while the decorated frame was in NORMAL state and not full screen.
	 * computeMaximizedBounds uses it as the seed rectangle, and restoring from maximized or
	 * minimized sets the frame back to it.
	 */
	private Rectangle m_normalBounds; // the last normal window bounds

	//used to ignore state changes
	private long itsStartIgnoreStateChanges = 0;
	
	/**
	 * When true, the first windowActivated event does not select this viewer (tracked by
	 * skippedSelectionOnce), and moveToBackIfNecessary pushes the frame behind other windows once
	 * a study is shown.
	 */
	private final boolean moveToBackUponLaunch;
	private boolean skippedSelectionOnce = false;
	/**
	 * Static, so one value covers every viewer in the JVM. moveToBackIfNecessary sets it only when
	 * the user holds the patient-dashboard privilege.
	 */
	private static boolean preventPatientRecordTabChange = false;
	public PatientDashboard m_patientDashboard;
	private PatientDashboardManager m_patientDashboardManager;
	
	// static diagnostic viewer handle
	private final static List<ImageViewerContainer> m_staticListDiagnosticViewers = new ArrayList<ImageViewerContainer>(3);
	/*List of the studies which are absent in the archive */
	private static Set<String> unaccessibleStudies = new HashSet<String>();
	/**
	 * Read and written only through the synchronized static accessors, which lock on the class.
	 */
	private static int nextPrevFailedCount = 0;
	/**
	 * Shared by all viewers. setLaunchPadClosed, doShutdown and windowActivated read them;
	 * setLaunchPadClosed dereferences the frame without a null check, so it needs the frame to
	 * exist.
	 */
	static JTabbedPane m_webBrowserTabbbedPane = null;
	static JFrame m_webBrowserTabbedFrame = null;
	
	//keyboard event manage etc
	private KeyboardEventManager m_keyboardEventManager;
	/**
	 * Created with the instance and set to null in discardImageViewerContainer, so
	 * getMouseModeManager returns null after discard.
	 */
	private MouseModeManager m_mouseModeManager = new MouseModeManager();

	/**
	 * Set in the constructor to true for a secondary viewer or a secondary viewer linked to the
	 * primary. It selects the window-rectangle preference key.
	 */
	private boolean m_multipleInstanceViewer = false; //the viewer is a secondary or linked secondary viewer
	private boolean m_SecondaryViewerFlag = false;
	/**
	 * For primary-reading viewers this is the study manager of the shared primaryWorkflowManager,
	 * so several containers can hold the same instance.
	 */
	private StudyManager m_studyManager;
	private WorkflowManager m_workflowManager;
	/**
	 * Static and created by the first viewer in a primary-reading mode. Later primary-reading
	 * viewers reuse it together with its study manager instead of creating their own.
	 */
	private static WorkflowManager primaryWorkflowManager;
	
	private ThreeDServer m_threeDServer;
	private WorklistLauncher itsCurrentWorklistLauncher;

	static public final String  NEXT_PREVIOUS_STUDY_NOT_AVAILABLE = "--1";
	
	/**
	 * Consulted in closeInstance: when the viewer was launched from a study URL and is marked
	 * borrowed, the first registered viewer is kept alive instead of being discarded.
	 */
	private boolean itsViewerBorrowed;
	public boolean itsPromptUserLoginInfo=false;
	public String itsAlreadyAuthenticatedUser;
	public String itsCurrentLoginUser;
	private boolean itsTraversing = false;
	/**
	 * Static and shared across viewers. windowActivated sets it to the activated container, and
	 * windowDeactivated clears it only if it still points at the container being deactivated, so a
	 * later activation of another viewer is not undone.
	 */
	private static ImageViewerContainer selectedImageViewerContainer = null;
	private boolean displayFov=false;
	/**
	 * Volatile and set to null in discardImageViewerContainer. Methods that read the locator, such
	 * as getBaseBrowserURL, need a container that has not been discarded.
	 */
	private volatile StudyLocator itsStudyLocator;
	public WindowCloseListener itsFrameCloseListener;
	/**
	 * While true, primaryStudyChanged calls discardPatientPriorControl(false), so the current
	 * dashboard survives a reload. loadPatientRecordAfterTIME_TO_FIRST_IMAGE clears it when it
	 * installs a different dashboard.
	 */
	private volatile boolean reloadingStudy=false;
	private boolean itsSuppressTorvodorBrowser = false;
	/**
	 * Combined with the viewer-access privilege to decide whether the frame becomes visible when a
	 * new primary study arrives. setViewerVisible can change it later.
	 */
	private boolean itsViewerVisible;

	private boolean itsViewerLaunchedFromStudyURL=false;
	
	private boolean itsQCEditor = false;
	/**
	 * Read once from the server configuration with a default of true. isAutoRegistrationEnabled
	 * also requires the user preference, so either one set to false disables auto registration.
	 */
	private boolean itsAutoRegistrationEnabled = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.UseAutoRegistration.Enable", true);
	/**
	 * -1 is both the starting value and the value restored on discard.
	 */
	private int itsBlockID = -1;
	/**
	 * Volatile and set to false only in the branch of closeInstance that removes this container
	 * from the static list. The kept-alive first viewer stays alive.
	 */
	private volatile boolean isAlive = true;
	private ViewerPerformanceMetricsDlg perfDlg;
	
	/**
	 * Reacts to two groups of keys and ignores all others. The cache key is pushed to the study
	 * cache manager service at once. The comparison keys trigger a hanging-protocol reload on a
	 * worker thread, so the preference callback returns without waiting for the reload.
	 */
	@Override
	public void preferenceChanged(final String theKey)
	{
		if("deleteViewerImageCacheOnExit".equals(theKey))
		{
			// Uses the same default of true that closeInstance uses when it reads this preference,
			// so both places agree when the key is unset.
			boolean aDeleteOnExit = PreferenceManager.getInstance().getPreferenceAsBoolean("deleteViewerImageCacheOnExit", true);
			try
			{
				// A remote or server-unavailable failure is only logged. The local preference
				// keeps its new value even though the cache manager did not receive it.
				StudyCacheManagerServiceInvoker.getInstance().setDeleteOnExit(aDeleteOnExit);
			}
			catch (RemoteException anException)
			{
				m_logger.error("Unable to set delete-on-exit behavior for StudyCacheManager (remote error)", anException);
			}
			catch(ServerUnavailableException anException)
			{
				m_logger.error("Unable to set delete-on-exit behavior for StudyCacheManager (server unavailable)", anException);
			}
		}
		else if ("includeUnreadAsComparison".equals(theKey) ||
				 "includeNewerThenPrimaryAsComparison".equals(theKey))
		{
			// SwingWorker runs doInBackground on a background thread and then done on the event
			// dispatch thread.
			SwingWorker<Void,Void> aWorker = new SwingWorker<Void,Void>()
			{
				@Override
				public Void doInBackground()
				{
					try
					{
						// Any exception is caught and logged as a warning inside doInBackground,
						// so done still runs and its info message is logged in every case.
						getStudyManager().reloadHangingProtocols(true);
					}
					catch(Exception anException)
					{
						m_logger.warn("Unable to reload hanging protocols on preference change", anException);
					}
					return null;
				}
				@Override
				public void done()
				{
					m_logger.info("Reloaded hanging protocols on preference change");
				}
			};
			aWorker.execute();
		}
	}
	
	// static method used to access the static diagnostic viewer handle list
	public static List<ImageViewerContainer> getImageViewerContainerList()
	{
		List<ImageViewerContainer> imageViewerContainers;
		synchronized( m_staticListDiagnosticViewers )
		{
			imageViewerContainers = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
		}
		return imageViewerContainers;
	}

	/**
	 * Walks the null-checked chain from the QC editor container to its content pane and then to
	 * its QC panel. It returns false when there is no QC container, no pane or no panel, and
	 * otherwise uses the panel's answer.
	 */
	public static boolean isStudyOpenedInQCAsPrimary(String theStudyInstanceUID)
	{
		if(itsQCEditorContainer != null)
		{
			ImageViewerContentPane anImageViewerContentPane = itsQCEditorContainer.getImageViewerContentPane();
			if(anImageViewerContentPane != null)
			{
				QCEditorWindowPanel aQcEditorWindowPanel =  anImageViewerContentPane.getQCEditorWindowPanel();
				if (aQcEditorWindowPanel != null)
				{
					return aQcEditorWindowPanel.isStudyOpenedInQCAsPrimary(theStudyInstanceUID);
				}
			}
			
		}
		return false;
		
	}
	
	/**
	 * Uses the same null-checked chain as isStudyOpenedInQCAsPrimary but asks the panel's
	 * isOpenedInQC. It returns false whenever any link of the chain is missing.
	 */
	public static boolean isOpenedInQC(String theStudyInstanceUID)
	{
		if(itsQCEditorContainer != null)
		{
			ImageViewerContentPane anImageViewerContentPane = itsQCEditorContainer.getImageViewerContentPane();
			if(anImageViewerContentPane != null)
			{
				QCEditorWindowPanel aQcEditorWindowPanel =  anImageViewerContentPane.getQCEditorWindowPanel();
				if (aQcEditorWindowPanel != null)
				{
					return aQcEditorWindowPanel.isOpenedInQC(theStudyInstanceUID);
				}
			}
			
		}
		return false;
		
	}

	/**
	 * @return the itsQCEditorContainer
	 */
	public static ImageViewerContainer getQCContainter() {
		return itsQCEditorContainer;
	}

	public StudyManager getStudyManager()
	{
		return m_studyManager;
	}
	
	public KeyboardEventManager getKeyboardEventManager()
	{
		return m_keyboardEventManager;
	}

	public MouseModeManager getMouseModeManager()
	{
		return m_mouseModeManager;
	}

	public ThreeDServer getThreeDServer()
	{
		return m_threeDServer;
	}
	
	//method for notifying active ImageViewer that the TORVODOR Browser has been closed
	public void setLaunchPadClosed(boolean state)
	{		
		if(m_logger.isDebugEnabled())
			m_logger.debug("setLaunchPadClosed:");
        
		if(m_webBrowserTabbedFrame.isVisible())
		{
			return;
		}
			
		if(m_logger.isDebugEnabled())
			m_logger.debug("setLaunchPadClosed: testing to see if any DiagnosticViewers have study loaded: total size: " + m_staticListDiagnosticViewers);
		boolean foundOpenStudy = false;
		// A snapshot is iterated because closeInstance removes discarded viewers from the static
		// list, which would break direct iteration.
		ArrayList<ImageViewerContainer> clonedFrameList = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
		for (ImageViewerContainer frame : clonedFrameList)
		{
			if(frame.getStudyManager().getPrimaryStudyUID() != null)
			{
				foundOpenStudy = true;
				break;
			}
		}
		
		if(foundOpenStudy) {
			if(m_logger.isDebugEnabled())
				m_logger.debug("setLaunchPadClosed: found open study, just wait");
		}
		else
		{
			if(m_logger.isDebugEnabled())
				m_logger.debug("setLaunchPadClosed: no open studies... let's exit");
			clonedFrameList = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
			for (ImageViewerContainer frame : clonedFrameList)
			{
				// The single-argument closeInstance passes theExitProcess true, so closing the
				// last viewer can already end the process here, before the explicit exit below.
				frame.closeInstance(frame.getCurrentFrame());
			}
			if(m_logger.isDebugEnabled())
				m_logger.debug("setLaunchPadClosed:  we should not be here!... force a the shutdown");
			System.exit(0);
		}
	}

	public ImageViewerContentPane getImageViewerContentPane()
	{
		return m_imageViewerPanel;
	}

	/**
	 * The assertion only runs when assertions are enabled. Without them a duplicate is added
	 * silently and the child would be closed twice in primaryStudyChanged.
	 */
	public synchronized void addChildImageViewerContainer(ImageViewerContainer childImageViewerContainer)
	{
		assert !m_childImageViewerContainer.contains(childImageViewerContainer);

		m_childImageViewerContainer.add(childImageViewerContainer);
	}
	
	/**
	 * Called by the child from its own discardImageViewerContainer, which runs inside the child's
	 * closeInstance.
	 */
	private synchronized void removeChildImageViewerContainer(ImageViewerContainer childImageViewerContainer)
	{
		assert m_childImageViewerContainer.contains(childImageViewerContainer);

		m_childImageViewerContainer.remove(childImageViewerContainer);
	}

	/**
	 * discardImageViewerContainer sets it back to null after removing itself from the parent.
	 */
	public void setParentImageViewerContainer(ImageViewerContainer theImageViewerContainer)
	{
		m_parentImageViewerContainer = theImageViewerContainer;
	}

	/**
	 * @return the preventPatientRecordTabChange
	 */
	public static boolean getPreventPatientRecordTabChange() {
		return preventPatientRecordTabChange;
	}

	/**
	 * @param preventPatientRecordTabChange the preventPatientRecordTabChange to set
	 */
	public static void setPreventPatientRecordTabChange(
			boolean preventPatientRecordTabChange) {
		ImageViewerContainer.preventPatientRecordTabChange = preventPatientRecordTabChange;
	}

	/**
	 * Static and not synchronized. It is called from the window listener on the event dispatch
	 * thread.
	 */
	public static void setSelectedImageViewerContainer(
			ImageViewerContainer theImageViewerContainer)
	{
		m_logger.debug("setSelectedImageViewerContainer: " + theImageViewerContainer);
		selectedImageViewerContainer = theImageViewerContainer;
	}

	public static ImageViewerContainer getSelectedImageViewerContainer()
	{
		return selectedImageViewerContainer;
	}
	
	/**
	 * Duplicate registration is caught only when assertions are enabled.
	 */
	public synchronized void addScreenViewChangeListener(FullScreenListener listener)
	{
		assert !m_fullScreenListeners.contains(listener);
		
		m_fullScreenListeners.add(listener);
	}

	public synchronized void removeScreenViewChangeListener(FullScreenListener listener)
	{
		m_fullScreenListeners.remove(listener);
	}
	
	/**
	 * Copies the list first, so a listener can call removeScreenViewChangeListener during its
	 * callback without breaking the loop. The monitor is reentrant, so the same thread can remove
	 * itself while this method holds the lock.
	 */
	private synchronized void notifyFullScreenListeners(boolean fullScreenMode)
	{
		List<FullScreenListener> copyOfChildren;
		
		synchronized(this)
		{
			copyOfChildren = new ArrayList<FullScreenListener>(m_fullScreenListeners.size());
			copyOfChildren.addAll(m_fullScreenListeners);
		}
		
		for(FullScreenListener listener : copyOfChildren)
		{
			listener.screenViewingModeChanged(fullScreenMode);
		}
	}

	public boolean isFullScreenMode()
	{
		return m_fullscreenMode;
	}

	/**
	 * Public form that always leaves the chosen frame visible. Only the constructor uses
	 * keepVisible false.
	 */
	public void switchToFullScreen(boolean fullscreen)
	{
		switchToFullScreen(fullscreen, true);
	}

	/**
	 * Records the mode and notifies listeners before any frame changes. It then moves
	 * m_imageViewerPanel to the frame for the new mode and gives the other frame the blank panel.
	 * The viewer manager's parent component is pointed at the frame that is now current, and the
	 * dockable status is hidden in full screen and shown otherwise. keepVisible only controls
	 * whether the target frame is shown; the other frame is always hidden.
	 */
	private void switchToFullScreen(boolean fullscreen, boolean keepVisible)
	{
		if(m_fullscreenMode==fullscreen)
		{
			m_logger.debug("switchToFullScreen: skipping command since there is no mode change");
		}
		// The mode is stored and the switch continues even when it equals the current mode.
		m_fullscreenMode = fullscreen;
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("switchToFullScreen() ENTER: " + m_fullscreenMode);
		}
		
		// Listeners see the new mode while the content pane is still in the old frame.
		notifyFullScreenListeners(m_fullscreenMode);
		
		if (m_fullscreenMode)
		{
			//need to transition from m_windowFrame to m_windowlessFrame
    		
			m_windowlessFrame.setMinimumSize(m_windowFrame.getMinimumSize());
			// The blank panel must go into the old frame before the content pane is handed to the
			// new frame, so the panel leaves the old frame before it gets its new parent.
			m_windowFrame.setContentPane(m_blankPanel);
			m_windowlessFrame.setContentPane(m_imageViewerPanel);
			// Dialogs opened through the workflow manager's viewer manager then use the
			// undecorated frame as their parent.
			m_workflowManager.getMergePACSViewerManager().setParentComponent(m_windowlessFrame);
			
			// Full screen hides the dockable status on the main panel and on every study window.
			// The normal branch shows them again in the same order.
			m_imageViewerPanel.showOrHideDockableStatus(false);
			for (StudyWindow studyWindow : m_imageViewerPanel.getStudyWindowManager().getWindows())
			{
				studyWindow.showOrHideDockableStatus(false);
			}

			// Shared with the normal branch, so the workaround runs on whichever frame becomes
			// current first.
			if(m_firstTimeDisplayed)
			{
				tooltipBugWorkaround (m_windowlessFrame);
				m_firstTimeDisplayed = false;
			}
			
			// set the window to the full screen bounds
			Rectangle fullScreenBounds = computeMaximizedBounds (m_normalBounds);
    		// The bounds come from computeMaximizedBounds(m_normalBounds). Example: a normal
    		// window on the left of two equal monitors that also overlaps the right one yields the
    		// union of both monitors' usable areas.
    		m_windowlessFrame.setBounds(fullScreenBounds);
    		m_windowlessFrame.setVisible(keepVisible);
    		
			// Hidden after the undecorated frame has been shown, so one of the two frames stays on
			// screen during the switch.
			m_windowFrame.setVisible(false);
		}
		else
		{
			// Dockable status is restored before the content pane moves back, in the reverse order
			// of the full-screen branch.
			m_imageViewerPanel.showOrHideDockableStatus(true);
			for (StudyWindow studyWindow : m_imageViewerPanel.getStudyWindowManager().getWindows())
			{
				studyWindow.showOrHideDockableStatus(true);
			}
			
			//need to transition from m_windowlessFrame to m_windowFrame
			m_windowFrame.setMinimumSize(m_windowlessFrame.getMinimumSize());
			// The decorated frame keeps its own bounds, so it returns to the rectangle it had
			// before going full screen.
			m_windowlessFrame.setContentPane(m_blankPanel);
			m_windowFrame.setContentPane(m_imageViewerPanel);
			m_workflowManager.getMergePACSViewerManager().setParentComponent(m_windowFrame);
			// The first-display workaround runs here only if the viewer has never been in full
			// screen.
			if(m_firstTimeDisplayed)
			{
				tooltipBugWorkaround(m_windowFrame);
				m_firstTimeDisplayed = false;
			}
			// With keepVisible true the decorated frame appears before the undecorated one is
			// hidden.
			m_windowFrame.setVisible(keepVisible);
			m_windowlessFrame.setVisible(false);
		}
		
		m_logger.debug("switchToFullScreen() EXIT");
	}

	public boolean isMultipleInstanceViewer()
	{
		return m_multipleInstanceViewer;
	}
	
	
	public boolean isSecondaryViewerFlag() {
		return m_SecondaryViewerFlag;
	}

	/**
	 * Returns null after discardImageViewerContainer, because both frames are set to null there.
	 */
	public JFrame getCurrentFrame()
	{
		if(m_fullscreenMode)
			return m_windowlessFrame;
		else
			return m_windowFrame;
	}

	/**
	 * The listener is added to both frames, so it keeps receiving events from whichever frame is
	 * current after a mode switch.
	 */
	public void addFrameComponentListener(ComponentListener l)
	{
		m_windowlessFrame.addComponentListener(l);

		m_windowFrame.addComponentListener(l);
	}
	
	/**
	 * Both frames get the same title, so the title does not change across a full-screen switch.
	 */
	public void setTitle(String name)
	{
		m_windowFrame.setTitle(name);
		m_windowlessFrame.setTitle(name);
	}
	
	private void tooltipBugWorkaround(JFrame theFrame)
	{
	}

	/**
	 * Uses the defaults of a primary viewer: not linked, not secondary, browser visible, not
	 * jailed, browser not suppressed, not QC, and not moved to the back.
	 */
	public ImageViewerContainer(StudyLocator theStudyLocator)
	{
		this(theStudyLocator, false, false, true, false, false,false,false);
	}

	/**
	 * Passes no user name and marks the launch as not from the server, so the shim installer, the
	 * reader-location dialog and the dashboard are skipped.
	 */
	public ImageViewerContainer(StudyLocator theStudyLocator, boolean theSecondaryViewerLinkedToPrimaryViewer, boolean theSecondaryViewerFlag,
			boolean theBrowserVisible, boolean theJailedImageViewer, boolean theSuppressTorvodorBrowser, boolean isQCEditor, boolean moveToBackUponLaunch)
	{
		this(theStudyLocator, theSecondaryViewerLinkedToPrimaryViewer, theSecondaryViewerFlag,
				theBrowserVisible, theJailedImageViewer, theSuppressTorvodorBrowser, isQCEditor, moveToBackUponLaunch, null, false);
	}

	/**
	 * Builds the viewer in a fixed order: fields, server URL checks and web services, the workflow
	 * and study managers, UI defaults, both frames, the browser, integrations, registration in the
	 * static list, then listeners and 3D. Any Throwable other than ThreadDeath in this part shows
	 * an error dialog and exits the process. After that, a primary server viewer asks the
	 * assignment service to preload assignments.
	 */
	public ImageViewerContainer(StudyLocator theStudyLocator, boolean theSecondaryViewerLinkedToPrimaryViewer, boolean theSecondaryViewerFlag,
			boolean theBrowserVisible, boolean theJailedImageViewer, boolean theSuppressTorvodorBrowser, boolean isQCEditor, boolean moveToBackUponLaunch,
			String userName, boolean isLaunchFromServer)
	{
		{
			if(m_logger.isDebugEnabled())
			{
				m_logger.debug("ImageViewerContainer initialized with StudyLocator:"+ theStudyLocator);
			}
			
			itsStudyLocator = theStudyLocator;
			m_SecondaryViewerFlag = theSecondaryViewerFlag;
			itsViewerVisible = theBrowserVisible;
			itsSuppressTorvodorBrowser = theSuppressTorvodorBrowser;
			itsQCEditor = isQCEditor;
			this.moveToBackUponLaunch = moveToBackUponLaunch;
			// The null check comes after the fields are assigned but before the guarded block, so
			// the NullPointerException reaches the caller instead of the exit-on-error handler.
			if (theStudyLocator == null)
			{
				m_logger.error("ImageViewerContainer(final StudyLocator theStudyLocator) theStudyLocator is null");
				throw new NullPointerException("ImageViewerContainer(final StudyLocator theStudyLocator) theStudyLocator is null");
			}
			try
			{
				// launch the ShimInstaller only if it is called as part of launching from the server
				ShimInstaller aShimInstaller = null;
				// Only a primary viewer launched from the server starts the shim installer. Its
				// tray warning is shown at the end of construction.
				if(isLaunchFromServer && !isQCEditor && !theSecondaryViewerFlag )
				{
					aShimInstaller = new ShimInstaller(theStudyLocator.getServerURL());
					aShimInstaller.start();
				}

				PreferenceManager aNewPrefManager = PreferenceManager.getInstance();
				
				URL aServerURL=null;
				
				// A URL counts as usable only if it is non-null, non-empty, parses, and uses http
				// or https. Example: a file: URL parses, so CustomUILabels.init is still
				// attempted, but it is then marked unusable, so initWS, the macro manager and the
				// browser's server mode are skipped.
				boolean aValidURL = ((theStudyLocator.getServerURL() != null) &&
			                         (theStudyLocator.getServerURL().length() > 0));
				
				if (aValidURL)
				{
					try
					{
						aServerURL = new URL(theStudyLocator.getServerURL());
						//initialize the CustomUILabels
						m_logger.debug("CustomUILabels.init(): before");
						CustomUILabels.init(aServerURL);
						m_logger.debug("CustomUILabels.init(): after");
						
						// The protocol is checked only after CustomUILabels.init has run. If the
						// URL fails to parse, the catch below only logs and leaves the flag as it
						// was.
						if ("http".equalsIgnoreCase(aServerURL.getProtocol()) || "https".equalsIgnoreCase(aServerURL.getProtocol()))
						{
							//good
						}
						else
						{
							aValidURL = false;
						}
					}
					catch (Throwable aThrowable)
					{
						m_logger.warn("CustomUILabels.init() threw exception: ", aThrowable);
					}
				}

				if (aValidURL)
				{
					
					// Runs only for an http or https server. It must finish before the workflow
					// manager is built, because it initializes the web-service client cache that
					// later lookups use.
					initWS(theStudyLocator, aServerURL);
					
					// A failure in the macro manager is logged and construction continues.
					try
					{
						//Initialize and populate the data models for macro manager
						MacroManager.getInstance().init(theStudyLocator.getServerURL(), theStudyLocator.getUsername());
					}
					catch(Exception theException)
					{
						m_logger.error("Error while initializing Macro Manager.", theException);
					}
				}//aValidURL 

	    		// The container listens for preference changes from this point on. The listener is
	    		// removed in discardImageViewerContainer.
	    		aNewPrefManager.addPreferenceChangeListener(this);//start listening
				
				// Must come before setWorkflowManager, because it assigns m_studyManager, either a
				// new one or the shared primary one. It also reads itsQCEditor, so that field has
				// to be set first.
				initWorkflowManager(theSecondaryViewerLinkedToPrimaryViewer, theSecondaryViewerFlag, theJailedImageViewer);
				m_studyManager.setWorkflowManager(m_workflowManager);
	    		
	    		// UIManager defaults are global and are read when components are built, so they
	    		// are set before the frames and the content pane are created below.
	    		initUIDefaults(aNewPrefManager);
	    		    		
	    		// Drives the choice of the rectangle preference key just below.
	    		m_multipleInstanceViewer = theSecondaryViewerFlag || theSecondaryViewerLinkedToPrimaryViewer;
	    		if (m_multipleInstanceViewer)
	    		{
		    		m_AppWindowPrefRectName = "secondaryAppWindow";
		    	}
				else
				{
		    		m_AppWindowPrefRectName = "appWindow";
				}	    		

	    		// The stored rectangle for the chosen key, used as the starting bounds of both
	    		// frames.
	    		Rectangle appBounds = WindowUtils.getAppBounds(m_AppWindowPrefRectName);
	    		
	    		//allow lightweight popups (tooltips etc) to cross over the heavy weight TORVODOR Browser window component
	    		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		    	// Heavyweight popups can draw over native child windows. This and the tooltip
		    	// setting are global and affect popups created anywhere in the JVM afterwards.
		    	JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		    	
		    	// init the keyboard manager and global frame
				m_keyboardEventManager = new KeyboardEventManager();
	
				// init the frame, the main application window
				m_windowFrame = new JFrame();
				// Both frames get the same minimum size, so it does not change when switching
				// modes.
				m_windowFrame.setMinimumSize(MINIMUM_WINDOW_SIZE);
				m_windowlessFrame = new JFrame();
				m_windowlessFrame.setMinimumSize(MINIMUM_WINDOW_SIZE);
				
				// Created here but attached only to the decorated frame, further down, so only
				// normal-mode geometry is tracked and saved.
				m_windowFrameStateChangeListener = new WindowFrameStateChangeListener();
				
				// The same icon is loaded for each frame, so both show the application icon in the
				// task bar.
				m_windowFrame.setIconImage(LoadImages.getImage("v6appicon.png").getImage());
				m_windowlessFrame.setIconImage(LoadImages.getImage("v6appicon.png").getImage());
	
				// The window manager does not hide or dispose the frame on close;
				// WindowCloseListener handles the request.
				m_windowFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				m_windowFrame.setUndecorated(false);
				// This static Swing setting applies to frames created afterwards. The frames here
				// are decorated or undecorated explicitly.
				JFrame.setDefaultLookAndFeelDecorated(false);
				m_windowlessFrame.setUndecorated(true);
				
				// Both frames start with the stored bounds. m_normalBounds is seeded from the
				// decorated frame and written straight back under the rectangle key.
				m_windowFrame.setBounds(appBounds);
				m_windowlessFrame.setBounds(appBounds);
				m_normalBounds = m_windowFrame.getBounds();

	    		//need to save window rect. since first use (some dialogs do a lookup on it)
	    		aNewPrefManager.setLocalPreference(m_AppWindowPrefRectName, m_normalBounds);
			
				// init our main panel
				m_imageViewerPanel = new ImageViewerContentPane(this);
				// An opaque panel paints its whole area, so the black background set below is what
				// shows behind the content.
				m_imageViewerPanel.setOpaque(true);
	
				// The browser is shared through ViewerApplicationState and is created only if it
				// does not exist yet. Whether the server URL was usable is passed along.
				TorvodorBrowser torvodorBrowser = ViewerApplicationState.createBrowserIfNeeded(aValidURL, this,itsStudyLocator);
				
				// An already visible browser is left as is, so one viewer's construction never
				// hides a browser another viewer is showing.
				if (!torvodorBrowser.isVisible())
				{
					torvodorBrowser.setVisible( !itsSuppressTorvodorBrowser &&  theBrowserVisible);
				}
		    	// Same condition as the shim installer: a primary viewer launched from the server.
		    	if(isLaunchFromServer && !isQCEditor && !theSecondaryViewerFlag)
		    	{
		    		// Runs synchronously on the constructing thread and may show a modal dialog
		    		// before construction continues.
		    		showReaderLocationAndAvailability();

					// The mini dashboard opens only with the dashboard privilege, the preference
					// on (default true) and an analytics server configured.
					if( aNewPrefManager.hasPrivilege("vw.canviewdashboard")  // enable dashboard
							&& aNewPrefManager.getPreferenceAsBoolean("showMiniDashboard", true)
							&& aNewPrefManager.isAnalyticsServerConfigured() )
					{
		    		   torvodorBrowser.openNewDashboard();
		    		}
		    		
		    		
		    	}

				// Black on the panel and on both frames, so no other color shows through while the
				// content pane moves between frames.
				m_imageViewerPanel.setBackground(Color.black);
				m_windowlessFrame.setBackground(Color.black);
				m_windowFrame.setBackground(Color.black);
				
				// Bind the closing event to our handler so it can clean up everything
				itsFrameCloseListener = new WindowCloseListener();
				// The same listener instance is attached to both frames, so its opened flag and
				// activation handling apply to whichever frame is current.
				m_windowFrame.addWindowListener(itsFrameCloseListener);
				m_windowlessFrame.addWindowListener(itsFrameCloseListener);
				
				// A stored full-screen preference makes the viewer start in full-screen mode.
				boolean fullscreenMode = aNewPrefManager.getPreferenceAsBoolean("fullScreenMode", false);
				
				// add our content to the frame
				if (fullscreenMode)
				{
					// keepVisible false keeps both frames hidden at the end of construction. The
					// frame appears when a primary study arrives.
					switchToFullScreen(true, false); //false will ensure nothings visible yet
				}
				else
				{
					// Normal mode is set up directly, without switchToFullScreen, so listeners are
					// not notified and the decorated frame stays hidden.
					m_windowFrame.setContentPane(m_imageViewerPanel);
					m_windowlessFrame.setContentPane(m_blankPanel);
					tooltipBugWorkaround (m_windowFrame);
					m_windowFrame.setVisible(false);
					m_workflowManager.getMergePACSViewerManager().setParentComponent(m_windowFrame);
				}
	
				// Voice link launches automatically only when its preference is on (default
				// false).
				if (aNewPrefManager.getPreferenceAsBoolean("voiceLinkAutoLaunch", false))
				{
					// The controller gets this container only after launchVoicelink has returned.
					Runnable aRunnable = new Runnable()
					{
						public void run()
						{
							VoiceLinkController.getInstance().launchVoicelink(theStudyLocator.getServerURL(), null, null );							
							VoiceLinkController.getInstance().setImageViewerContainer(ImageViewerContainer.this);
						}
					};
	
					// Runs immediately on the event dispatch thread and is queued otherwise, so
					// the launch always happens on that thread.
					if (SwingUtilities.isEventDispatchThread())
					{
						aRunnable.run();
					}
					else
					{
						SwingUtilities.invokeLater(aRunnable);
					}
				}
				
				// XML integration needs the privilege and is skipped for CD launches and QC
				// editors. Secondary viewers are excluded later, inside the runnable.
				boolean aUserHasAccessToXMLIntegration = aNewPrefManager.hasPrivilege("vw.canuseviewerxmlintegration");
				if(aUserHasAccessToXMLIntegration && !ViewerApplication.isViewerLaunchedFromCD() &&!isQCEditor())
				{
					Runnable aRunnable = new Runnable()
					{
						public void run()
						{
							try
							{
								StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
								// Configuration is looked up per server and user name. When it is
								// missing, nothing is launched and no error is raised.
								boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(theStudyLocator, theStudyLocator.getUsername());
								

								if (isViewerXMLConfigured && !isSecondaryViewerFlag())
								{
									// Login timing is recorded only when the process was started
									// with the automationMode argument.
									if(ViewerApplication.isArgumentPresent("automationMode"))
									{
										PerformanceMetrics.getInstance().startTiming(StudyContextPublisher.EventType.Login.toString(), System.currentTimeMillis());
									}
									// Gets the third-party configuration, launches the external
									// application and then starts monitoring dictation responses,
									// in that order.
									ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration(theStudyLocator, theStudyLocator.getUsername());
									ExternalAppsLoginManager aThirdPartyExternalAppsLoginManager = ExternalAppsLoginManager.getInstance();
									aThirdPartyExternalAppsLoginManager.launchandPublishXMLIntegrationApplication("launchapplication", theStudyLocator, aThirdPartyIntegrationManager);
									
									DictationResponseHandler aDictationResponseInstance = DictationResponseHandler.getInstance();
									aDictationResponseInstance.initializeResponseConfiguration(theStudyLocator.getServerURL());
									m_studyManager.monitorXMLDictationResponsePublisher(theStudyLocator);
								}
							}
							catch(Exception anException)
							{
								// Any failure of the integration is logged as a warning and does
								// not stop construction.
								m_logger.warn("Error while dropping login XML for PS 360 application." + anException.getMessage());
							}
						}
					};
	
					if (SwingUtilities.isEventDispatchThread())
					{
						aRunnable.run();
					}
					else
					{
						SwingUtilities.invokeLater(aRunnable);
					}
				}

				// Marks the application busy. closeInstance sets it idle again when the last
				// viewer closes with process exit, and attemptToShutdown exits when it sees idle.
				ViewerApplicationState.setViewerIdle(false);
				m_logger.info("ImageViewerContainer_constructor, numViewersOpened = " + ViewerApplicationState.getViewerCount());
				// A QC editor is not counted and is not added to the static list, so list-based
				// lookups and shutdown loops never see it; they reach it only through
				// itsQCEditorContainer.
				if(!isQCEditor)
				{
					// The count, the list entry and the active viewer are updated together,
					// matching the decrease and removal done in closeInstance.
					ViewerApplicationState.increaseViewerCount();
					m_staticListDiagnosticViewers.add(this);
					ViewerApplicationState.setActiveViewer(this);

				}
				
				// IM support is decided in initWS, which runs only for http or https servers.
				// Without it, this check fails.
				if(IMClient.isSupported())
				{
					// The IM client starts automatically unless its preference is off (default
					// true).
					if(aNewPrefManager.getPreferenceAsBoolean("iMClientAutomaticallyLaunch",  true))
					{
						startIMClient();
					}
				}

				// Both the state listener and the component listener go on the decorated frame
				// only. The undecorated full-screen frame's bounds are never saved.
				m_windowFrame.addWindowStateListener(m_windowFrameStateChangeListener);
				m_windowFrame.addComponentListener(m_windowFrameStateChangeListener);
				
	    		// 3D is skipped for CD launches and QC editors, so getThreeDServer returns null
	    		// for them.
	    		if(!ViewerApplication.isViewerLaunchedFromCD() && !isQCEditor)
				{
					init3DSubSystem();
				}

	    		// For a primary-reading viewer this registers on the shared study manager.
	    		m_studyManager.addPrimaryStudyChangeListener(this);

	    		m_patientDashboardManager = new PatientDashboardManager();
	    		
				// Sets the grayscale annotation mode, which is static on PresentationState, so the
				// viewer built last decides it for every viewer.
				setSuitableRenderingMode();
				
				// Non-null only when the installer was started above.
				if(aShimInstaller != null) 
				{
					m_logger.debug("ShimInstaller show warning message in the tray icon if version mismatch is found.");
					aShimInstaller.showTrayIcon();
				}
				
	    		// Memory event notification is set up at the end of construction.
	    		ViewerApplicationState.setupMemoryEventNotification();
			
				m_logger.debug("ImageViewerContainer done adding system tray icon");
			}
			catch(ThreadDeath aThreadDeath)
			{
				throw aThreadDeath ;
			}
			catch (Throwable aThrowable)
			{
				m_logger.error("Unknown Exception in ImageViewerContainer constructor", aThrowable);
				String errorMsg = "Application Error --  Unknown Exception in ImageViewerContainer constructor, please view log files and send to Merge PACS Support";
				ErrorDialog.DisplayErrorAndWait("Application Initialization error", errorMsg);
				System.exit(0);
			}
		}


		
		// Only a primary diagnostic viewer that is not QC, secondary, jailed, or launched from
		// local files or CD signals the preload. A failure is logged at info level and does not
		// affect the viewer.
		if( !isQCEditor && !theSecondaryViewerFlag && !theJailedImageViewer && !ViewerApplication.isViewerLaunchedFromLocalOrCD() )
		{
			AssignmentService service = WebServiceClientCache.getInstance().getAssignmentService(theStudyLocator.getServerURL());
			try
			{
				// An explicit user name wins over the locator's. Example: userName null with
				// locator user "u1" signals for "u1"; an empty result skips the call.
				String loginName = StringUtils.isNullOrEmpty(userName) ? theStudyLocator.getUsername() : userName;
				if( !StringUtils.isNullOrEmpty(loginName)  ) 
				{
					service.signalPreloadAssignments(loginName);
				}
			} catch( Throwable aThrowable )
			{
				m_logger.info("Exception signalling preload", aThrowable);
			}
		}
		
		m_logger.debug("ImageViewerContainer(final StudyLocator theStudyLocator) returning");
	}


	/**
	 * These are global UIManager defaults, so every viewer in the JVM shares them. The configured
	 * background defaults to mid gray, and the selection and tab colors use alpha 100 of 255,
	 * which makes them partly transparent.
	 */
	private void initUIDefaults(PreferenceManager aNewPrefManager)
	{
		UIDefaults uiDefaults = UIManager.getDefaults( );
		Color desiredColor = aNewPrefManager.getPreferenceAsColor( "backgroundColor" , new Color(128,128,128));
		uiDefaults.put("Panel.background", desiredColor);
		uiDefaults.put("Button.background", desiredColor);
		uiDefaults.put("Toolbar.background", desiredColor);
		uiDefaults.put("Button.select", new Color(128, 128, 128, 100));
		uiDefaults.put("TabbedPane.background", new Color(128, 128, 128, 100));
		uiDefaults.put("TabbedPane.selected", new Color(230, 230, 230, 100));
	}

	/**
	 * initWSClient runs first, so the later getInstance lookups find a client for this server URL.
	 * Each later subsystem is set up in its own try block, so one failure is logged without
	 * skipping the rest.
	 */
	private void initWS(StudyLocator theStudyLocator, URL aServerURL)
	{
		WebServiceClientCache.initWSClient(theStudyLocator.getServerURL());
		
		try
		{
			IMUserDetailServiceClient userDetailService = WebServiceClientCache.getInstance().getIMUserDetailServiceClient(theStudyLocator.getServerURL());
			// IM is supported only when the user detail service reports the IM group active and
			// the server property enables the IM server.
			IMClient.setSupported(userDetailService.isIMGroupActive() && isIMServerEnabled());
			if(IMClient.isSupported())
			{
				// The IM connection is marked secure only for https. A null URL leaves it
				// unchanged.
				if(aServerURL!= null && "https".equalsIgnoreCase(aServerURL.getProtocol()))
				{
					IMClient.setSecure(true);
				}
				
				IMClient.setIMUserDetailServiceClient(userDetailService);
				IMClient.getIMClient().setUserName(itsStudyLocator.getUsername());
			}
		}
		catch(Exception theException)
		{
			m_logger.error("Exception while loding im settings ", theException);							
		}
		
		try
		{
			//Load Custom tag values from the server
			CustomTagConfigurationManager.getInstance().initializeCustomTagValues(theStudyLocator.getServerURL());
		}
		catch(Exception theException)
		{
			m_logger.error("Error while initializing Custom tag Values", theException);
		}
		try
		{
			RISIntegrationManager.getInstance().init(theStudyLocator.getServerURL());
		}
		catch(Exception theException)
		{
			m_logger.error("Error while initializing RISIntegration Manager.", theException);
		}
		try
		{
			//Load Custom workflow status
			WorkflowStatusManager.getInstance().init(theStudyLocator.getServerURL());			
		}
		catch(Exception theException)
		{
			m_logger.error("Error while initializing Workflow Status Manager.", theException);
		}

		// Load the user details from the server
		try
		{
			UserDetailsManager.getInstance().loadUserDetailsFromServer(theStudyLocator.getServerURL());
		}
		catch(Exception theException)
		{
			m_logger.error("Error while initializing Workflow Status Manager.", theException);
		}
		
	}
	
	
	
	/**
	 * Creates the study manager and calls init on it. Callers then give it to a new
	 * WorkflowManager.
	 */
	private void initStudyManager(boolean theSecondaryViewerLinkedToPrimaryViewer, boolean theSecondaryViewerFlag, boolean theJailedImageViewer)
	{
		m_logger.debug("ImageViewerContainer started creating StudyManager");
   	 	m_studyManager = new StudyManager(theJailedImageViewer, theSecondaryViewerFlag, theSecondaryViewerLinkedToPrimaryViewer, null,itsQCEditor);
   	 	m_studyManager.init();
		m_logger.debug("ImageViewerContainer finished creating StudyManager");
	}

	/**
	 * Picks the mode in priority order: the secondary flag wins, then QC editor, then jailed, then
	 * CD launch, with primary reading as the default. A secondary viewer reads only when
	 * lockAndUpdateStudyStatusInSecondaryViewer is on. Modes for which
	 * WorkflowMode.isInPrimaryReading is true share one workflow manager per JVM. Every other mode
	 * builds its own study manager and workflow manager.
	 */
	private void initWorkflowManager(boolean theSecondaryViewerLinkedToPrimaryViewer, boolean theSecondaryViewerFlag, boolean theJailedImageViewer) 
	{
		WorkflowMode workflowMode = WorkflowMode.PRIMARYREADING;
		if (theSecondaryViewerFlag)
		{
			boolean lockAndUpdateStatusForSecondaryViewer =  PreferenceManager.getInstance().getPreferenceAsBoolean("lockAndUpdateStudyStatusInSecondaryViewer", false);
			if(lockAndUpdateStatusForSecondaryViewer)
				workflowMode = WorkflowMode.SECONDARYREADING;
			else
				workflowMode = WorkflowMode.SECONDARYREVIEWING;

		}
		else if(isQCEditor())
			workflowMode = WorkflowMode.QCVIEWING;
		
		else if(theJailedImageViewer)
			workflowMode = WorkflowMode.JAILEDIMAGEVIEWING;
		else if (ViewerApplication.isViewerLaunchedFromCD())//CD viewer
			workflowMode = WorkflowMode.PRIMARYCDVIEWING;
		
		//for viewers running in primary mode, it will share the same workflow manager with other primary viewer.
		//for secondary/jailed/qc/cd viewer, it will create new instances
		if(WorkflowMode.isInPrimaryReading(workflowMode))
		{
			// A second primary-reading viewer takes the existing workflow manager and its study
			// manager, so its own secondary, linked and jailed arguments are not used to build a
			// study manager.
			if (primaryWorkflowManager != null) //reuse the existing instances in the same jvm
			{
				m_workflowManager = primaryWorkflowManager;
				m_studyManager = primaryWorkflowManager.getMergePACSViewerManager().getStudyManager();
			}
			else
			{
				initStudyManager(theSecondaryViewerLinkedToPrimaryViewer, theSecondaryViewerFlag, theJailedImageViewer);
				m_workflowManager = new WorkflowManager(workflowMode, m_studyManager);
				primaryWorkflowManager = m_workflowManager;
			}
		}
		else  
		{
			initStudyManager(theSecondaryViewerLinkedToPrimaryViewer, theSecondaryViewerFlag, theJailedImageViewer);
			m_workflowManager = new WorkflowManager(workflowMode, m_studyManager);
		}
		
		
		
	}

	/**
	 * Starts IM Client.
	 */
	private void startIMClient()
	{
		// Only starts when the client is not yet authenticated, on a named thread because
		// startIMClient blocks until the client is loaded. Support is checked again on that
		// thread.
		final IMClient imClient=IMClient.getIMClient();
		if(!imClient.isAuthenticated())
		{
			Runnable runnable = ()->
			{
				if(IMClient.isSupported()){
					// Starting IM Client in the separate thread as it won't come out until it is loaded
					imClient.startIMClient();
				}
			};
			//then spawn new thread  and call  startIMClient()
			new Thread(runnable,  "IMClient Invoker").start();
		}
	}

	/**
	 * Checks if IM Server is enabled in the server configuration
	 */
	private boolean isIMServerEnabled()
	{
    	// Accepts "true" or "yes" in any case; an absent property counts as "false".
    	ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
		String isIMServerEnable = aServerConfig.getTorvodorServerProperty("Torvodor.EnableIMServer", "false");
    	return "true".equalsIgnoreCase(isIMServerEnable) || "yes".equalsIgnoreCase(isIMServerEnable);
	}
	
	/**
	 * set Rendering mode
	 */
	private void setSuitableRenderingMode() 
	{
		Boolean isRenderAnnotationsInGrayscaleMode = true;
		if(!ViewerApplication.systemHasGrayscaleMonitor())
		{
			isRenderAnnotationsInGrayscaleMode = PreferenceManager.getInstance().getPreferenceAsBoolean("renderAnnotationsInGrayscaleMode", false);
		}
		PresentationState.setGrayScaleRenderingMode(isRenderAnnotationsInGrayscaleMode);
	}

	/**
	 * @return true if any viewer has an exam launched.
	 */
	public boolean isImageViewersOpen()
	{
		ArrayList<ImageViewerContainer> clonedFrameList = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
		for (ImageViewerContainer frame : clonedFrameList)
		{
			if (frame.getWorkflowManager().hasExamLaunched())
				return true;
		}
		return false;
	}

	/**
	 * Defaults to ending the process once the viewers close.
	 */
	public static boolean abortShutdown(){
		return abortShutdown(true);
	}
	/**
	 * called from the command pattern, to attempt to abort the closing of viewers/system tray icon app
	 * @return true if the user cancelled the closing
	 */
	public static boolean abortShutdown(boolean theExitProcess)
	{
    	// loop through all frames
		ArrayList<ImageViewerContainer> clonedFrameList = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
		for (ImageViewerContainer frame : clonedFrameList)
		{
    		if(frame.getStudyManager().getPrimaryStudyUID() != null)
    		{
    			StudyManager.StudyChangeState result = frame.getWorkflowManager().closeExam();
    			if(result != StudyManager.StudyChangeState.UserCancelledRequest)
    			{
    				if(m_logger.isDebugEnabled())
        				m_logger.debug("closeWindow: closeExam result: " + result);
		    		frame.closeInstance(frame.getCurrentFrame(), theExitProcess);
    			}
    			else
    			{
					return true;
    			}
	    	}
    	}
		return closeQCEditor(theExitProcess);
	}
	
	/**
	 * called to attempt to close the QCEditor
	 * @return true if user canceled QCEditor close
	 */
	public static boolean closeQCEditor( boolean theExitProcess )
	{
		if( itsQCEditorContainer != null )
		{	
			ImageViewerContentPane anImageViewerContentPane = itsQCEditorContainer.getImageViewerContentPane();
			if(anImageViewerContentPane != null)
			{
				QCEditorWindowPanel aQCEditorWindowPanel = anImageViewerContentPane.getQCEditorWindowPanel();
				if( aQCEditorWindowPanel != null )
				{
					aQCEditorWindowPanel.handleWindowClose();
				}
			}
			
			// If the current study is *not* null
			if(itsQCEditorContainer.getStudyManager().getPrimaryStudyUID() != null)
			{
				StudyManager.StudyChangeState aStudyChangeState = itsQCEditorContainer.getWorkflowManager().closeExam();
				if(aStudyChangeState == StudyManager.StudyChangeState.UserCancelledRequest)
				{
					return true;
				}
				else
				{
					if(m_logger.isDebugEnabled())
		        		m_logger.debug("closeQCEditor: setPrimaryStudy result: " + aStudyChangeState);
			        itsQCEditorContainer.closeInstance(itsQCEditorContainer.getCurrentFrame(), theExitProcess);
				}
		    }
		}
		return false;
	}
	
	/**
	 * To check if QC editor is open.
	 * @return boolean
	 */
	public static boolean isQCEditorOpen(){
	    boolean isQCEditorOpen=false;
	    if(itsQCEditorContainer != null)
		{
	    	isQCEditorOpen=itsQCEditorContainer.getStudyManager().getPrimaryStudyUID() != null;
	    	if(!isQCEditorOpen){
	    		ImageViewerContentPane anImageViewerContentPane = itsQCEditorContainer.getImageViewerContentPane();
				if(anImageViewerContentPane != null)
				{
					QCEditorWindowPanel aQCEditorWindowPanel = anImageViewerContentPane.getQCEditorWindowPanel();
					if( aQCEditorWindowPanel != null )
					{
						isQCEditorOpen=aQCEditorWindowPanel.isExternalLaunch();
					}
				}
	    	}
		}
		return isQCEditorOpen;
	}
	
	/**
	 * Iconifies and hides a visible browser frame, closes only the active viewer, and then exits
	 * unconditionally, whatever the close did.
	 */
	public static void doShutdown(){
		if(m_webBrowserTabbedFrame != null && m_webBrowserTabbedFrame.isVisible())
		{
			// minimize and hide the browser frame
			m_webBrowserTabbedFrame.setExtendedState(Frame.ICONIFIED);
			m_webBrowserTabbedFrame.setVisible(false);
		}
	
	
		m_logger.debug("createPopupMenu: system tray shutdown, now close the TORVODOR Browser window.. and destroy the last ImageViewerContainer");
		ImageViewerContainer viewer = ViewerApplicationState.getActiveViewer();
		if(viewer != null)
		{
			viewer.closeInstance(viewer.getCurrentFrame());
		}
		m_logger.debug("createPopupMenu:  we should not be here!... force a the shutdown");
		System.exit(0);
	}
	
	/**
	 *  Called from the command pattern to attempt to shutdown the application
	 *  
	 * @param theUserPrompt true if it is okay to prompt the user to confirm the exit
	 * for example, if the user has just closed the last image viewer, it is okay to prompt 
	 * for an exit confirmation, but if the user is logging out, then we do not want to prompt
	 * @return the result of closing the opened viewers
	 */
	public boolean attemptToShutdown(boolean theUserPrompt)
	{
		boolean canExit=false;
	    // Attempt to close the opened viewers
	    if (ViewerApplicationState.getViewerCount() > 0)
	    {
	    	CloseApplication aCommand = new CloseApplication(theUserPrompt, true, true);
			canExit = aCommand.executeWithResult(getImageViewerContentPane());
	    }
	    
	    m_logger.info("SystemTray_createPopupMenu() still running; numViewersOpened: " + ViewerApplicationState.getViewerCount());
	    
	    if (ViewerApplicationState.isViewerIdle())
	    {
	    	if (VoiceLinkController.getInstance().isLoggedIn())
	    	{
	    		VoiceLinkController.getInstance().closeApplication();
	    	}
			m_logger.info("closeInstance: process complete");
			System.exit(0);
	    }
	    return canExit;
	}
	
	/**
	 * A per-instance flag, but it is checked and set under the class lock, so concurrent calls on
	 * one container start the 3D server at most once.
	 */
	private boolean m_3dInitialized = false;

	/**
	 * Returns early without the 3D privilege. The server is created on a daemon thread with
	 * minimum priority, so m_threeDServer stays null until that thread has built it;
	 * getThreeDServer can return null right after construction.
	 */
	private void init3DSubSystem()
	{
		boolean needToInitialized = false;
		if( !PreferenceManager.getInstance().hasPrivilege("vw.canview3D"))
		{
			m_logger.info("init3DSubSystem: user does not have access to 3D system");
			return;
		}
		
		synchronized(ImageViewerContainer.class)
		{
			if (!m_3dInitialized)
			{
				m_3dInitialized = true;
				needToInitialized = true;
			}
		}

		if (needToInitialized)
		{
			// init 3D subsystem and threads on demand
			final long beforeLoad = System.currentTimeMillis();

			Runnable aRunnable = new Runnable()
			{
				public void run()
				{
					m_threeDServer = new ThreeDServer(m_studyManager);
					m_threeDServer.start3DServer();
					if (m_logger.isDebugEnabled())
						m_logger.debug("TIME_TO_INITIALIZE_3D_SYSTEM: " + (System.currentTimeMillis() - beforeLoad));
					
					// Runs on the same background thread so that the multi-monitor bounds are
					// cached before the UI first needs them.
					WindowUtils.getUnionBoundsForMultiScreen(); //caches the bounds for use later in code
				}
			};
			Thread aRunner = new Thread(aRunnable);
			aRunner.setName("Loading 3D App");
			aRunner.setPriority(Thread.MIN_PRIORITY);
			aRunner.setDaemon(true);
			aRunner.start();
		}
	}

	/**
	 * Keeps the browser, exits the process when this is the last viewer, and does not keep the
	 * study cache manager alive.
	 */
	public synchronized void closeInstance( Window theWindow )
	{
		closeInstance(theWindow, false, true, false);
	}

	/**
	 * Same as the single-argument form, but the caller chooses whether closing the last viewer
	 * ends the process.
	 */
	public synchronized void closeInstance( Window theWindow, boolean theExitProcess )
	{
		closeInstance(theWindow, false, theExitProcess, false);
	}
	
	/**
	 * This method returns the flag of the viewer which indicates whether the viewer is alive or not.
	 * @return isAlive
	 */
	public boolean isAlive() {
		return isAlive;
	}

	/**
	 * Hides the window later on the event dispatch thread, then lowers the viewer count. The first
	 * registered viewer can be kept alive and counted again; any other viewer is removed and
	 * discarded. When the count reaches zero, integrations stop, and the process either exits
	 * after unbinding RMI services or disposes the browser and requests cache deletion.
	 */
	public synchronized void closeInstance( Window theWindow, boolean theKillBrowser, boolean theExitProcess, boolean theExitStudyCacheManager )
	{
		m_logger.info("closeInstance: remaining numViewersOpened: " + ViewerApplicationState.getViewerCount()+ "; killBrowser: "+ theKillBrowser + "; theExitStudyCacheManager: "+theExitStudyCacheManager);
		
		// hide the window on the event dispatch thread
		if (theWindow != null)
		{
			// Hiding is queued, so the window is still visible while the rest of this method runs
			// on the calling thread.
			Runnable aRunnable = new Runnable()
			{
				public void run()
				{
					theWindow.setVisible(false);
				}
			};
			SwingUtilities.invokeLater(aRunnable);
		}
		else
		{
			// A secondary viewer closed with no window returns without any tear-down. A primary
			// viewer continues.
			if (m_SecondaryViewerFlag)
			{
				m_logger.warn("closeInstance called wtih NULL window on secondary viewer.. just exit secondary viewer");
				return;
			}

			m_logger.warn("closeInstance called wtih NULL window on primary viewer.. continue termination");
		}

				
		// The QC editor only has its window hidden. It is not counted, not discarded, and
		// itsQCEditorContainer still points to it for the next launch.
		if(isQCEditor())
		{
			return;
		}

		// The dashboard is released before the count drops, on both the keep-alive and the discard
		// paths.
		discardPatientPriorControl(true);		
		ViewerApplicationState.decreaseViewerCount();
		
		Boolean aKeepViewerRunningOnExit = PreferenceManager.getInstance().getPreferenceAsBoolean("keepViewerRunningOnExit", false);
		// Not launched from a study URL and browser not suppressed means the viewer is always kept
		// running. Otherwise it is kept only if the preference is on or the process is not
		// exiting. Example: study-URL launch, preference false, theExitProcess true gives false.
		boolean isKeepEmbeddedViewerRunningOnExit = !isViewerLaunchedFromStudyURL() && !isSuppressTorvodorBrowser() ? true : ( aKeepViewerRunningOnExit || !theExitProcess );
		boolean aDeleteCacheOnExit = PreferenceManager.getInstance().getPreferenceAsBoolean("deleteViewerImageCacheOnExit", true);
		// A viewer launched from a study URL and kept running asks for cache deletion without
		// waiting, since the process will not exit to clear the cache.
		if( isViewerLaunchedFromStudyURL() && aKeepViewerRunningOnExit && aDeleteCacheOnExit ){
			StudyCacheManagerServiceInvoker.getInstance().requestDeletionNoWait();
		}
		// keep the first viewer alive instead of discarding it
		if ((m_staticListDiagnosticViewers.get(0) == this) && 
				(ViewerApplicationState.getViewerCount() != 0 || !theKillBrowser) &&
			(isKeepEmbeddedViewerRunningOnExit || isViewerLaunchedFromStudyURL()&&itsViewerBorrowed))
		{
			// add this instance back to our keep alive count
			ViewerApplicationState.increaseViewerCount();
			// Reached when this viewer is first in the static list and is kept alive: the count
			// decrease is undone and the instance keeps its frames and list entry. If it is also
			// the active viewer and another viewer exists, the second entry becomes active.
			if (ViewerApplicationState.getActiveViewer() != m_staticListDiagnosticViewers.get(0))
			{
				if (m_logger.isDebugEnabled())
					m_logger.debug("CloseInstance: error, m_currentlyActiveDiagnosticViewer = " + ViewerApplicationState.getActiveViewer() + ", [0] = " + m_staticListDiagnosticViewers.get(0));
			}
			else if(m_staticListDiagnosticViewers.size()>1)
			{
				ViewerApplicationState.setActiveViewer(m_staticListDiagnosticViewers.get(1));
			}
		}
		else
		{
			// This path removes the instance for good. The active viewer moves to the new first
			// entry, or to null when the list is empty.
			isAlive = false ;
			m_staticListDiagnosticViewers.remove(this);

	    	if (ViewerApplicationState.getActiveViewer() == this)
	    	{
	    		if (!m_staticListDiagnosticViewers.isEmpty())
	    		{
	    			ViewerApplicationState.setActiveViewer(m_staticListDiagnosticViewers.get(0));
	    		}
	    		else
	    		{
	    			ViewerApplicationState.setActiveViewer(null);
	    		}
	    	}
			// Any Throwable from IM shutdown, discard or logout is logged as fatal, so the count
			// and exit handling below still run.
			try
			{
				// Deactivate the IM Client only if it is logged in
				if( ViewerApplicationState.getViewerCount() == 0 && theExitProcess && IMClient.isSupported()){
					// IM is deactivated only for the last viewer, when exiting, when IM is
					// supported and the client is authenticated. The tray icon is removed only if
					// the system tray is supported.
					try{
						IMClient imClient=IMClient.getIMClient();
						m_logger.info("closeInstance: removing IM system tray icon");
						if(imClient.isAuthenticated())
						{
							IMUserDetailServiceClient userDetailService =WebServiceClientCache.getInstance().getIMUserDetailServiceClient(itsStudyLocator.getServerURL());
							userDetailService.deactivateIMUser();
							if (SystemTray.isSupported()) { // as IMClient added it only where there is a system tray
								SystemTray.getSystemTray().remove(IMTrayIcon.getIMTrayIcon());
							}
							//Shutdown the Tray Icon
							imClient.shutDown();
						}
					}
					catch(Exception theException)
					{
						m_logger.error("Exception while closing the study", theException);							
					}
				}
				// Releases this instance's frames, managers and listeners. Afterwards
				// getCurrentFrame and getStudyManager return null.
				discardImageViewerContainer();

	    		if(ViewerApplicationState.getViewerCount()==0 && theExitProcess)
	    		{
	    			// Logout runs only when the last viewer closes with process exit, and never
	    			// for a CD launch. Its failure is logged.
	    			try
					{
	    				if (!ViewerApplication.isViewerLaunchedFromCD())
	    				{
	    					logoutViewer();
	    				}
					}
					catch(Exception theException)
					{
						m_logger.error("Exception while calling LogoutAction", theException);							
					}	    		
	    		}

				

			}
			catch(Throwable t)
			{
				// such an error should never happen, but if it does we don't wan't to block the exit
				m_logger.fatal("unknown exception during exit; just closing viewer");
			}
		}

		//last viewer closed
		if (ViewerApplicationState.getViewerCount()==0)
		{
			// Marks the application idle and removes the viewer tray icon. attemptToShutdown exits
			// when it sees the idle state.
			if(theExitProcess)
			{
				ViewerApplicationState.setViewerIdle(true);
				if (SystemTray.isSupported()) { // as ViewerApplication added it only where there is a system tray
					ViewerTrayIcon.getInstance().removeSystemTrayIcon();
				}
			}
			// Voice link, the dictation monitor and the user list are shut down whenever the count
			// reaches zero, whether or not the process exits.
			if( VoiceLinkController.getInstance().isLoggedIn( ) )
	    	{
	    		VoiceLinkController.getInstance().closeApplication();
	    	}
			
			if( DictationResponseHandler.getInstance().isProcessRunning( ) )
			{
				DictationResponseHandler.getInstance().stopResponsemonitorProcess( );
			}
			
    		//Reset the users list at logout
			UserDetailsManager.getInstance().destroy();
			// Logged before the exit decision, so it appears on both the exit and the non-exit
			// path.
			m_logger.info("closeInstance: process complete");
			if (theExitProcess)
			{
				m_logger.info("closeInstance: exiting the process");
		    	
		    	// Attempt to remove this viewer's services from the registry
		    	m_logger.info("Removing viewer services from the RMI registry for viewer with ID " + itsViewerID);
		    	try
		    	{
		    		// Looks up the local RMI registry on its fixed port to unbind this viewer's
		    		// two services.
		    		Registry aRMIRegistry = LocateRegistry.getRegistry("127.0.0.1", 2109);
		    		String aViewerServiceName = "ViewerService";
		    		String aViewerControlServiceName = "ViewerControlService";
		    		
		    		// With a viewer ID the names are prefixed. Example: ID "v2" unbinds
		    		// "v2_ViewerService" and "v2_ViewerControlService"; without an ID the bare
		    		// names are used.
		    		if(!StringUtils.isNullOrEmpty(itsViewerID))
		    		{
		    			aViewerServiceName = itsViewerID + "_" + aViewerServiceName;
		    			aViewerControlServiceName = itsViewerID + "_" + aViewerControlServiceName;
		    		}
		    		
		    		// A NotBoundException from the first unbind skips the second. Either exception
		    		// is only logged. The process then exits unless theExitStudyCacheManager is
		    		// set, in which case this method returns.
		    		aRMIRegistry.unbind(aViewerServiceName);
		    		aRMIRegistry.unbind(aViewerControlServiceName);
		    	}
		    	catch(RemoteException e)
		    	{
		    		m_logger.warn("RemoteException while attempting to remove viewer services from RMI registry: " + e);
		    	}
		    	catch(NotBoundException e)
		    	{
		    		m_logger.warn("No viewer services found in RMI registry for viewer ID " + itsViewerID);
		    	}
		    	
		    	// exit the entire process
				if(!theExitStudyCacheManager)
					System.exit(0);
			}
			
			else
			{
				// Without a process exit, cache deletion is requested when its preference is on,
				// and the shared browser is disposed.
				m_logger.info("closeInstance: not exiting the process");
		    		if (aDeleteCacheOnExit)
					{
		    			StudyCacheManagerServiceInvoker.getInstance().requestDeletionNoWait();
					}
		    		
				ViewerApplicationState.disposeTorvodorBrowser();
			}
		}
	}

	/**
	 * Opens the logout URL with 5 second connect and read timeouts, reads the response code, then
	 * disconnects.
	 */
	private void logoutViewer() throws Exception
	{
		m_logger.info("calling LogoutAction");
		String targetURL = ViewerApplication.getServerRootURL() + "/servlet/actions/logout";
		URL url = new URL(targetURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.connect();
		connection.getResponseCode();
		connection.disconnect();
	}

	/**
	 * Detaches from the parent and closes the exam while the study manager is still usable, so
	 * listeners can clean up. It then unregisters listeners, frees the study manager and content
	 * pane, disposes both frames and clears the fields. 3D shutdown runs on a daemon thread, so
	 * this method does not wait for it.
	 */
	private void discardImageViewerContainer()
	{
		
		if (m_parentImageViewerContainer != null)
		{
			// Runs before closeExam, so the parent no longer counts this container as a child.
			m_parentImageViewerContainer.removeChildImageViewerContainer(this);
			m_parentImageViewerContainer = null;
			// Also clears the study manager's link to the parent's study manager.
			m_studyManager.setPrimaryStudyManager(null); //no longer dependent on parent
			
		}

		m_logger.debug("discardImageViewerContainer: process started");
		
		//close the exam, causing anyone else listening to perform any additional cleanup
		m_workflowManager.closeExam();

		// Clears the dialog parent that switchToFullScreen and the constructor set.
		m_workflowManager.getMergePACSViewerManager().setParentComponent(null);
		// Removed after closeExam, so this container does not receive a primaryStudyChanged event
		// for its own close.
		m_studyManager.removePrimaryStudyChangeListener(this);
		
		m_studyManager.freeInstance();
		
		m_logger.debug("discardImageViewerContainer: after setPrimaryStudy to null");
		
		// The content pane is freed only after the study manager, and then the field is set to
		// null, so getImageViewerContentPane returns null from here on.
		m_imageViewerPanel.freeInstance();
		m_imageViewerPanel = null; //help gc is needed
		
		// Matches the registration in the constructor, so the preference manager no longer holds
		// this container.
		PreferenceManager.getInstance().removePreferenceChangeListener(this);
		
		m_logger.debug("discardImageViewerContainer: after free of study manager / hide");
		
		// Both frames lose the close listener before disposal, so disposing them cannot start
		// another close through windowClosing.
		m_windowlessFrame.removeWindowListener(itsFrameCloseListener);
		m_windowFrame.removeWindowListener(itsFrameCloseListener);
		itsFrameCloseListener = null;
		
		m_windowFrame.removeWindowStateListener(m_windowFrameStateChangeListener);
		m_windowFrame.removeComponentListener(m_windowFrameStateChangeListener);
		m_windowFrameStateChangeListener = null;
		
		// The undecorated frame is disposed first, then the decorated one; the references are
		// cleared only after both are disposed.
		m_windowlessFrame.dispose();
		m_windowFrame.dispose();
		m_keyboardEventManager = null;
		m_mouseModeManager = null;
		m_windowlessFrame = null;
		m_windowFrame = null;
		m_studyManager = null;
		// Restores the block ID's starting value of -1.
		setBlockID(-1);
		m_patientDashboardManager = null;
		itsStudyLocator = null;
				
		// The thread captures the field, so it shuts down and frees the server even though the
		// rest of the container is already cleared. A failure in shutdown is logged at debug
		// level, and freeInstance still runs.
		if(m_threeDServer!=null)
		{
			Runnable aRunnable = new Runnable()
			{
				public void run( ) 
				{
					try
					{
						m_threeDServer.shutdown3DServer();
					}  
					catch(Exception theException)
					{
						m_logger.debug("Failed to shutdown 3D server ", theException );
					}
					
					m_threeDServer.freeInstance();
					m_threeDServer = null;
				}
			};
			Thread aRunner = new Thread(aRunnable);
			aRunner.setName("Shutdown 3D Application");
			aRunner.setDaemon(true);
			aRunner.start();		
		}		
		m_logger.debug("discardImageViewerContainer: finished");
	    
	}		

	/**
	 * Compares by identity with the active viewer held in ViewerApplicationState.
	 */
	public boolean isActive()
	{
		return (this == ViewerApplicationState.getActiveViewer());
	}

    /**
     * One instance is attached to both frames. It handles the close button, keeps the selected
     * viewer and the browser dashboard in step on activation, and clears the selection on
     * deactivation.
     */
    private class WindowCloseListener extends WindowAdapter
    {
        //set once the window has been opened; checked by windowActivated
        private boolean itsSelectedWindowOpened = false;
        
        /**
         * Marks that a frame has opened; windowActivated syncs the dashboard only after this.
         */
        public void windowOpened(WindowEvent theWindowEvent)
        {
        	itsSelectedWindowOpened = true;
        }
    	
        /**
         * With a primary study, a QC editor first checks that no QC operation blocks closing, then
         * stops its monitors. Always-on-top dialogs are sent back, a QC editor is asked to save
         * changes, and the primary study window is closed. Without a primary study, the instance
         * is closed directly. In both cases the QC temporary folder is then deleted, for any kind
         * of viewer.
         */
        public void windowClosing(WindowEvent windowEvent)
        {
        	try
			{
				// if there is a primary study, try to close it
				if( getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow() != null )
				{
					if( isQCEditor() )
					{
						// if QC operations are still running, don't continue.
						
						QCEditorWindowPanel qcEditorWindowPanel = getImageViewerContentPane().getQCEditorWindowPanel();
						QCOperationStatusMonitorManager qcOperationStatusMonitorManager = qcEditorWindowPanel.getQCOperationStatusMonitorManager();
						// If a QC operation is still running, the method returns and the window
						// stays open. The temp folder is not cleared.
						if( !qcOperationStatusMonitorManager.canCloseViewerContainer( ) )
						{
							return;
						}
						qcOperationStatusMonitorManager.shutDownMonitoringThreads( );
						qcEditorWindowPanel.handleWindowClose();
					}

					// Window.getWindows lists every window in the JVM, so dialogs owned by other
					// viewers are affected as well.
					Window[] theChildWindows = Window.getWindows();
				    for(Window theChildWindow : theChildWindows) 
				    {
				    	// Only primary viewers push these dialogs back. The always-on-top flag is
				    	// cleared first, because toBack has no effect on a window that must stay
				    	// on top.
				    	if (theChildWindow instanceof SynthDialogAlwaysOnTopHack && !m_SecondaryViewerFlag ) {
				    		try
				    		{
				    			theChildWindow.setAlwaysOnTop(false);
				    			theChildWindow.toBack();
				    		}
				    		catch(Exception theException)
				    		{
				    			m_logger.info("Unable to send the "+ theChildWindow.getClass().getSimpleName() + " dialog to back: " + theException.getMessage());
				    		}
				    	}
				    }
				    
				    // The cast assumes a QC editor's primary study window uses a
				    // QCSeriesWindowManager.
				    if (isQCEditor())
				    {
				    	QCSeriesWindowManager aSeriesWindowManager = (QCSeriesWindowManager)getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().getSeriesWindowManager();
				    	aSeriesWindowManager.promptToSaveChanges(null, true);
				    }
					// This path does not call closeInstance itself; it only closes the primary
					// study window.
					getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().closeWindow( );
				}
				else // no primary study, just shut the component
				{
					m_logger.error("Invalid Program State in ImageViewerContainer during Window Closing");
					
					if(isQCEditor())
					{
						getImageViewerContentPane().getQCEditorWindowPanel().handleWindowClose();
					}
					
			    	// Reached when the frame has no primary study window, so the instance is
			    	// closed directly.
			    	closeInstance(getCurrentFrame());
				}
				
				// Clear contents of the temporary folder for QC
				FileUtils.delete(TorvodorApplicationDirectoryLocator.getQCOperationsTempPathFile());
				m_logger.info("Cleared QC Cache Successfully!");
				
			}
			catch (Throwable t)
			{
				// Any failure shows a modal error and then closes the instance, so the window
				// never stays open after a failed close.
				m_logger.error("Unknown Exception in ImageViewerContainer Window Closing", t);

				// just show error and attempt to close down instance
				String errorMsg = "Application Error --  Unknown Exception in ImageViewerContainer Window Closing, please view log files and send to Merge PACS Support";
	    		ErrorDialog.DisplayErrorAndWait("Application Shutdown Error", errorMsg);
			   	closeInstance(getCurrentFrame());
			}

        }
        
        public void windowActivated(WindowEvent e)
        {
        	// With moveToBackUponLaunch, the first activation does not select this viewer, so a
        	// viewer launched to the back does not take the selection. Later activations select it
        	// as usual.
        	boolean selectMe = true;
        	if (moveToBackUponLaunch && !skippedSelectionOnce)
        	{
				skippedSelectionOnce = true;
				selectMe = false;
        	}
        	
        	if (m_logger.isDebugEnabled())
        	{
        		m_logger.debug("WindowCloseListener_ Window Activated .. : " + m_webBrowserTabbbedPane);
        	}
        	// While the browser tabbed pane is visible, it is only brought forward again and the
        	// viewer is not selected.
        	if(m_webBrowserTabbbedPane != null && m_webBrowserTabbbedPane.isVisible())
        	{
        		m_webBrowserTabbbedPane.setVisible(true); //force to top
        	}
        	else
        	{
        		m_logger.debug("WindowCloseListener_windowActivated: no TORVODOR Browser to show"); 
        		// Selecting the viewer also asks the primary study window, if any, to select
        		// itself.
        		if ( selectMe )
        		{
        			ImageViewerContainer.setSelectedImageViewerContainer( ImageViewerContainer.this );
        			StudyWindow primaryStudyWindow = ImageViewerContainer.this.getPrimaryStudyWindow();
        			if ( primaryStudyWindow != null )
        			{
        				primaryStudyWindow.requestSelection( primaryStudyWindow );
        			}
        		}
        	}
        	
        	// The dashboard is synced only after the frame has opened, when the browser holds
        	// several dashboard tabs, this viewer is not yet the active one, and activation
        	// selected it. The browser reference is used without a null check here.
        	TorvodorBrowser torvodorBrowser = getPrimaryTorvodorBrowser();
        	// Keeps the browser's dashboard tab in step with this viewer's primary study. This
        	// happens only after the window has opened, when the browser has several dashboard
        	// tabs and this is not already the active viewer. getPrimaryTorvodorBrowser must not
        	// return null here.
        	if(itsSelectedWindowOpened && torvodorBrowser.isPatientDashboardHasMutipleTab()&& !isActive() 
        			&& selectMe){
        		// The study window manager and primary study window are null-checked. The study
        		// itself is not, so the primary study window must hold a study.
        		ImageViewerContentPane anImageViewerContentPane = getImageViewerContentPane();
				StudyWindowManager aStudyWindowManager = anImageViewerContentPane.getStudyWindowManager();
				if(aStudyWindowManager != null)
				{
					StudyWindow aPrimaryStudyWindow = aStudyWindowManager.getPrimaryStudyWindow();
					if(aPrimaryStudyWindow != null)
					{
						Study aStudy = aPrimaryStudyWindow.getStudy();
					    torvodorBrowser.selectPatientDashboard(aStudy.getStudyInstanceUID());
					}
				}
        	}
        }
        
        
        /**
         * Clears the selection only if this container still holds it.
         */
        public void windowDeactivated(WindowEvent e)
        {
        	if (ImageViewerContainer.this == getSelectedImageViewerContainer())
        	{
                setSelectedImageViewerContainer(null);
        		
        	}
        }
    }

	/**
	 * Called synchronously from switchToFullScreen with the new mode, before the content pane
	 * changes frames.
	 */
	public interface FullScreenListener
	{
		public void screenViewingModeChanged(boolean fullScreenMode);
	}
	
	/**
	 * State machine for the decorated frame. windowStateChanged sets MAXIMIZED_MODE when it
	 * emulates maximize. The next normal move or resize changes that to NORMAL_MODE_REQUESTED
	 * without saving, and later events save bounds and return to NORMAL_MODE.
	 */
	private int m_internalFrameStateFlag = 0;
	private static final int NORMAL_MODE = 0; // normal window
	private static final int MAXIMIZED_MODE = 1; // maximized window
	/**
	 * Ensures the first move or resize after an emulated maximize is not saved as normal bounds,
	 * because the frame's extended state is NORMAL even while it covers the maximized area.
	 */
	private static final int NORMAL_MODE_REQUESTED = 2; // normal window request from maximized state
	/**
	 * Starts as NONE, so isMouseModeActive is false until setMaskMouseModeState changes it.
	 */
	private MaskMouseModeState itsDualLinkMouseModeState = MaskMouseModeState.NONE;
	/**
	 * When set, it prefixes the RMI service names that closeInstance unbinds on exit.
	 */
	private String itsViewerID;
	/**
	 * At most one QC editor per JVM. launchQCEditor creates it lazily and reuses it later, and it
	 * is never added to the static diagnostic list.
	 */
	private static ImageViewerContainer itsQCEditorContainer;
	
	/**
	 * Attached to the decorated frame only. Moves and resizes save normal bounds, and state
	 * changes emulate maximize by setting computed bounds instead of relying on the native
	 * maximize.
	 */
	private class WindowFrameStateChangeListener extends ComponentAdapter implements WindowStateListener
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			handleMoveOrResize((Frame)e.getComponent());
		}
		
		@Override
		public void componentMoved(ComponentEvent e)
		{
			handleMoveOrResize((Frame)e.getComponent());
		}
		
		/**
		 * Ignores events inside the quiet period. In normal mode it saves the bounds following the
		 * flag rules. If the frame is natively maximized on any axis, it calls pack instead.
		 */
		private void handleMoveOrResize(Frame theFrame)
		{
			if (ignoreStateChange()) return;

			// only the normal window bounds are saved
			if (!isFullScreenMode() && theFrame.getExtendedState() == Frame.NORMAL)
			{
				if (m_internalFrameStateFlag != NORMAL_MODE_REQUESTED && m_internalFrameStateFlag != NORMAL_MODE)
				{
					m_internalFrameStateFlag = NORMAL_MODE_REQUESTED;
				}
				else
				{
					m_normalBounds = theFrame.getBounds();
					PreferenceManager.getInstance().setLocalPreference(m_AppWindowPrefRectName, m_normalBounds);
	
					if (m_internalFrameStateFlag == NORMAL_MODE_REQUESTED)
					{
						m_internalFrameStateFlag = NORMAL_MODE;
					}
				}
			}
			else if ((theFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
					|| (theFrame.getExtendedState() & Frame.MAXIMIZED_HORIZ) == Frame.MAXIMIZED_HORIZ
					|| (theFrame.getExtendedState() & Frame.MAXIMIZED_VERT) == Frame.MAXIMIZED_VERT)
			{
				// pack lays the frame out to its preferred size, so a frame maximized by the
				// system does not keep the native maximized size.
				theFrame.pack();
			}
		}
		
		/**
		 * Clicking maximize while in NORMAL_MODE stores and applies computed bounds and sets the
		 * extended state back to NORMAL. Clicking maximize again, when already emulated, restores
		 * the saved normal bounds. A plain NORMAL state, such as restoring from minimized, also
		 * returns to the normal bounds.
		 */
		public void windowStateChanged(WindowEvent e)
		{
			if (ignoreStateChange()) return;

			Frame aFrame = (Frame)e.getWindow();

			// The mask keeps only the maximized bits of the new state. A state that also has other
			// bits set is still treated as maximize.
			if ( (e.getNewState() & (Frame.MAXIMIZED_BOTH)) == Frame.MAXIMIZED_BOTH)
			{
				if (m_internalFrameStateFlag == NORMAL_MODE)
				{
					// Example: normal bounds on the left of two equal side-by-side monitors that
					// also overlap the right one give the union of both usable areas.
					Rectangle maximizedBounds = computeMaximizedBounds( m_normalBounds );
					PreferenceManager.getInstance().setLocalPreference(m_AppWindowPrefRectName, maximizedBounds);
					m_internalFrameStateFlag = MAXIMIZED_MODE;
					itsStartIgnoreStateChanges = System.currentTimeMillis();
					// The quiet period starts first, so the events caused by this setBounds and by
					// the state change are ignored and not saved as normal bounds.
					aFrame.setBounds(maximizedBounds); //maximize in code rather than use native support
					// Returning to NORMAL makes the frame look normal to the system while it
					// covers the computed area; the next maximize click is then seen as a toggle
					// back.
					aFrame.setExtendedState(Frame.NORMAL);
				}
				else
				{
					// The stored preference follows the frame's current size: the maximized
					// rectangle in the branch above, the normal one here.
					PreferenceManager.getInstance().setLocalPreference(m_AppWindowPrefRectName, m_normalBounds);
					itsStartIgnoreStateChanges = System.currentTimeMillis();
					aFrame.setBounds(m_normalBounds);
					m_internalFrameStateFlag = NORMAL_MODE;
				}
			}
			else if(e.getNewState() == Frame.NORMAL)
			{
				// Any transition to plain NORMAL restores m_normalBounds and resets the flag.
				m_logger.info("Restore back to normal from minimized");
				PreferenceManager.getInstance().setLocalPreference(m_AppWindowPrefRectName, m_normalBounds);
				itsStartIgnoreStateChanges = System.currentTimeMillis();
				aFrame.setBounds(m_normalBounds);
				m_internalFrameStateFlag = NORMAL_MODE;
			}
		}
	}

	/**
	 * Returns the "maxWindow" local preference if it is set. Otherwise it starts from the monitor
	 * with the largest overlap with frameRect, drops monitors that do not overlap the frame,
	 * differ in color model or differ in size from it, then returns the union of the remaining
	 * monitors' usable areas using one shared top and bottom inset. If the frame overlaps no
	 * monitor, monitor 0 is used alone.
	 */
	private Rectangle computeMaximizedBounds( Rectangle frameRect )
	{
		Rectangle hardcodedRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle("maxWindow", null );
		if( hardcodedRect != null )
		{
			return hardcodedRect;
		}
		// A fresh eligibility array is built from the monitors' current bounds on every call.
		GraphicsConfiguration[] monitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();
		
		boolean[] okToMaximize = new boolean[monitorGCs.length];
		
		for( int i=0; i<monitorGCs.length; i++ )
		{
			okToMaximize[i] = frameRect.intersects( monitorGCs[i].getBounds( ) );
		}

		// get the monitor with the largest intersection with the rectangle
		int monitorWithLargestIntersection = 0;
		// The first overlapping monitor becomes the seed, and later ones replace it only with a
		// larger width-plus-height sum. Example: overlaps of 420x600 and 380x600 give sums 1020
		// and 980, so the first monitor wins; on a tie the earlier monitor is kept.
		Rectangle maxIntersectionRect = null;
		for( int i=0; i<monitorGCs.length; i++ )
		{
			if( okToMaximize[i] )
			{
				if( maxIntersectionRect == null )
				{
					maxIntersectionRect = frameRect.intersection( monitorGCs[i].getBounds( ) );
					monitorWithLargestIntersection = i;
				}
				else // check to see whether this one is bigger than the previous one
				{
					Rectangle tmpRect = frameRect.intersection( monitorGCs[i].getBounds( ) );
					int widthDelta = tmpRect.width - maxIntersectionRect.width;
					int heightDelta = tmpRect.height - maxIntersectionRect.height;
					if( (widthDelta + heightDelta) > 0 )
					{
						// tmpRect is larger
						maxIntersectionRect = tmpRect;
						monitorWithLargestIntersection = i;
					}
				}
			}
		}

		// if any monitors have a color model different from the monitor with the largest intersection,
		//   don't let the frame maximize to those
		for( int i=0; i<monitorGCs.length; i++ )
		{
			// A monitor whose color model differs from the chosen one is excluded.
			if( okToMaximize[i] && (!monitorGCs[monitorWithLargestIntersection].getColorModel().equals( monitorGCs[i].getColorModel() ) ) ) 
			{
				okToMaximize[i] = false;
			}
		}

		// if any monitors are sized differently from the primary, don't let
		//   the frame maximize to those
		for( int i=0; i<monitorGCs.length; i++ )
		{
			// The chosen monitor is never excluded by the size check.
			if( i == monitorWithLargestIntersection || !okToMaximize[i] )
			{
				continue;
			}

			// Only monitors with exactly the chosen monitor's width and height remain. Example: a
			// 1920x1080 monitor next to a 2560x1440 one is not joined.
			if( (monitorGCs[monitorWithLargestIntersection].getBounds( ).height != monitorGCs[i].getBounds( ).height) || 
					(monitorGCs[monitorWithLargestIntersection].getBounds( ).width != monitorGCs[i].getBounds( ).width )) 
			{
				okToMaximize[i] = false;
			}
		}

		// find the insets that need to be punched out of the union
		int aTaskBarHeight = 0;
		// The largest inset across all eligible monitors is kept, plus one pixel. A top inset sets
		// the top value, and any other side sets the bottom value.
		int aTopInsets = 0;
		int aBottomInsets = 0;
		for( int i=0; i<monitorGCs.length; i++ )
		{
			if( okToMaximize[i] ) 
			{
				Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( monitorGCs[i] );
				int[] insets = new int[] {screenInsets.top, screenInsets.left, screenInsets.bottom, screenInsets.right};
				for( int j=0; j<insets.length; j++ )
				{
					// The comparison is with the running value, which already includes the extra
					// pixel. Example: bottom insets of 40 and then 40 give 41 once; a later 41
					// becomes 42.
					if( insets[j] > aTaskBarHeight )
					{
						aTaskBarHeight = insets[j]+1;
						if( j == 0)
						{
							aTopInsets = aTaskBarHeight;
						}
						else
						{
							aBottomInsets = aTaskBarHeight;
						}
					}
				}
			}
		}

		// Now set the bounds of the primary monitor as the seed
		Rectangle createUnion = getUsableBounds( monitorGCs[monitorWithLargestIntersection], aTopInsets, aBottomInsets );
		// The seed is the chosen monitor's usable area, so it is always in the union even if no
		// monitor was marked eligible.
		for( int i=0; i<monitorGCs.length; i++ )
		{
			if( okToMaximize[i] )
			{
				createUnion = createUnion.union( getUsableBounds( monitorGCs[i], aTopInsets, aBottomInsets ) );					
			}
		}

		// Example: two 1920x1080 monitors at x 0 and 1920, both eligible, with a 40-pixel bottom
		// task bar, give a rectangle of width 3840 and height 1080 - 41 = 1039.
		return createUnion;
	}

	/**
	 * Uses this screen's own left and right insets, but replaces top and bottom with the values
	 * shared across monitors, so the union has one common top and bottom edge. Example: screen
	 * bounds 0,0,1920,1080 with bottom 41 give 0,0,1920,1039.
	 */
	private static Rectangle getUsableBounds( GraphicsConfiguration theGraphicsConfiguration, int theTopInset, int theBottomInset )
	{
		Rectangle bounds = theGraphicsConfiguration.getBounds();
		Rectangle usableBounds = new java.awt.Rectangle();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(theGraphicsConfiguration);

		// The taskbar can appear on the top, left, or bottom.
		screenInsets.set( theTopInset, screenInsets.left, theBottomInset, screenInsets.right );

		usableBounds.x = bounds.x + screenInsets.left;
		usableBounds.y = bounds.y + screenInsets.top;
		usableBounds.height = bounds.height - screenInsets.top - screenInsets.bottom;
		usableBounds.width = bounds.width - screenInsets.left - screenInsets.right;
		return(usableBounds);
	}
	
	/**
	 * Returns true while less than IGNORE_STATE_CHANGE_INTERVAL has passed since the mark.
	 * Otherwise it clears the mark and returns false. Example: mark at 1000 ms, event at 1300 is
	 * ignored, event at 1600 is handled. With the mark at 0, the difference is the current epoch
	 * time, so nothing is ignored.
	 */
	private boolean ignoreStateChange()
	{
		long aDelta = System.currentTimeMillis() - itsStartIgnoreStateChanges;
		if (aDelta < IGNORE_STATE_CHANGE_INTERVAL)
		{
			return true;
		}
		itsStartIgnoreStateChanges = 0;
		return false;
	}

	/**
	 * Returns the browser held in ViewerApplicationState; setPrimaryStudy and primaryStudyChanged
	 * allow for it being null.
	 */
	public TorvodorBrowser getPrimaryTorvodorBrowser()
	{
		return ViewerApplicationState.getTorvodorBrowser();
	}

	/**
	 * Thickness defaults to 10. MultiColor always, and TwoToneColor only without a grayscale
	 * monitor, get the colored border. Every other case gets the gray border, and unknown themes
	 * are also logged.
	 */
	public void drawMultipleInstanceBorder(JComponent component)
	{
		PreferenceManager prefManager = PreferenceManager.getInstance();
		int borderThickness = prefManager.getPreferenceAsInt("secondaryViewerBorderThickness", 10);
		Color borderColor = prefManager.getPreferenceAsColor("secondaryViewerColorBorder", new Color(0,0,255));
		Color borderGray = prefManager.getPreferenceAsColor("secondaryViewerColorBorder", new Color(192,192,192));

		String colorTheme = prefManager.getPreference("windowColorTheme","MultiColor");
		if (colorTheme.equals("MultiColor") || 
			(colorTheme.equals("TwoToneColor") && !ViewerApplication.systemHasGrayscaleMonitor()
			)
		)
		{
			component.setBorder(new LineBorder(borderColor, borderThickness));
		}
		else if( colorTheme.equals("MultiGray") || 
				colorTheme.equals("TwoToneGray") ||
				 ViewerApplication.systemHasGrayscaleMonitor()
		)
		{
			component.setBorder(new LineBorder(borderGray, borderThickness));
		}
		else 
		{
			component.setBorder(new LineBorder(borderGray, borderThickness));
			m_logger.info("updateBorder: unsupported pattern (gray pattern), using gray");
		}
	}

	
	/**
	 * Uses the same thickness preference as secondary viewers. All four known themes get a solid
	 * dark red line. Any other theme gets a dot-dash border in dark red on black.
	 */
	public void drawJailedImageViewerBorder(JComponent component)
	{
		PreferenceManager prefManager = PreferenceManager.getInstance();
		int borderThickness = prefManager.getPreferenceAsInt("secondaryViewerBorderThickness", 10);

		String colorTheme = prefManager.getPreference("windowColorTheme","MultiColor");
		if (colorTheme.equals("MultiColor") 
		 || colorTheme.equals("TwoToneColor")
		)
		{
			component.setBorder(new LineBorder(new Color(0x80,0x00,0x00), borderThickness));
		}
		else if( colorTheme.equals("MultiGray") 
			  || colorTheme.equals("TwoToneGray")
		)
		{
			component.setBorder(new LineBorder(new Color(0x80,0x00,0x00), borderThickness));
		}
		else 
		{
			component.setBorder(new DotDashBorder(DotDashBorder.DASH_SHORT, borderThickness, new Color(0x80,0x00,0x00), Color.black));
		}
	}

	/**
	 * Synchronized with discardPatientPriorControl and the other synchronized members on this
	 * instance.
	 */
	public synchronized PatientDashboard getPatientDashboard()
	{
		return m_patientDashboard;
	}

	/**
	 * Reads the locator, so it must not be called after discardImageViewerContainer has set the
	 * locator to null.
	 */
	public String getBaseBrowserURL()
	{
		return itsStudyLocator.getServerURL();
	}

	/**
	 * A user without the worklist privilege only causes a warning; the launcher is stored anyway.
	 * Passing the same launcher again changes nothing.
	 */
	public synchronized void setWorklistLauncher(final WorklistLauncher theWorklistLauncher )
	{
		// warn if the user has no access to the RTWL
		boolean userHadAccessToRTWL = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist");
		if(!userHadAccessToRTWL)
		{
			m_logger.warn("addWorklistLauncher():  should not be here since user does not have access to RTWL");
		}
		
		if (theWorklistLauncher != itsCurrentWorklistLauncher)
		{
			itsCurrentWorklistLauncher = theWorklistLauncher;
		}
	}

	public synchronized WorklistLauncher getWorklistLauncher()
	{

		return itsCurrentWorklistLauncher;

	}

	/**
	 * this is called when we want to remove all resources associated with prior control of the TORVODOR Browser (if we previously 
	 * were the owner of that instance)
	 */
	public synchronized void discardPatientPriorControl(boolean removeFromDashboard)
	{
		if(m_patientDashboard != null && removeFromDashboard)
		{
			boolean disposePatientDashboard = getPrimaryTorvodorBrowser().removeDashboard(m_patientDashboard);
			if(disposePatientDashboard)
			{
				getStudyManager().removeForeignStudyAddedListener(m_patientDashboard);
				m_patientDashboardManager.discardPatientPriorControl(m_patientDashboard);
			}
			m_patientDashboard = null;
		}
	}
	
	
	/**
	 * The work runs on the event dispatch thread, directly if already there, otherwise queued. It
	 * closes every child viewer, releases or keeps the dashboard, and shows or hides frames for
	 * the new study. For a non-null study that does not come from a file, it records the study in
	 * the recent-studies list.
	 */
	@Override
	public void primaryStudyChanged(Study newPrimaryStudy)
	{
		m_logger.debug("primaryStudyChanged: enter (outside run)");

		Runnable aRunnable = new Runnable()
		{
			public void run() 
			{
				// Resetting the flag lets a new study show the out-of-memory warning again.
				isOutOfMemoryDialogShown = false;
				m_logger.info("primaryStudyChanged: enter");

				// Jailed viewing skips dashboard handling and the browser-visibility rules below.
				boolean aJailedImageViewingMode = getWorkflowManager().isInJailedImageViewing();

				//if a prior existed, we need to delete so it doesn't listen anymore
				List<ImageViewerContainer> copyOfChildren;
				
				synchronized(this)
				{
					copyOfChildren = new ArrayList<ImageViewerContainer>(m_childImageViewerContainer.size());
					copyOfChildren.addAll(m_childImageViewerContainer);
				}

				for(ImageViewerContainer aCopyOfChildren : copyOfChildren)
				{
					// Each child runs a full closeInstance with the browser kill and process exit
					// flags set. Its discard removes it from this list through
					// removeChildImageViewerContainer.
					aCopyOfChildren.closeInstance(aCopyOfChildren.getCurrentFrame(), true, true, false);
				}
				synchronized(this)
				{
					assert m_childImageViewerContainer.size() == 0;
					
					// Cleared here too, in case a child did not remove itself.
					m_childImageViewerContainer.clear();
				}
				
				m_logger.info("primaryStudyChanged: after closing of children instances");

				synchronized(this)
				{
					// show the frame after study finished loading only if access to Image viewer is granted
   					boolean canAccessImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
					if(!aJailedImageViewingMode)
					{
						m_logger.info("primaryStudyChanged: before discardPatientPriorControl");
						// During a reload the dashboard is kept in place; otherwise it is removed
						// before the new study is shown.
						discardPatientPriorControl(!reloadingStudy);
						m_logger.info("primaryStudyChanged: after discardPatientPriorControl");
		
						if (newPrimaryStudy == null)
						{
							//look for windows that are child of getCurrentFrame() and obtained from dialog and dispose it.
							if (getCurrentFrame().getOwnedWindows()!=null) {
								// With no primary study left, only the save hanging protocol and
								// save study presentation dialogs owned by the current frame are
								// disposed.
								for (Window window : getCurrentFrame().getOwnedWindows()) {
									if (window instanceof SaveHangingProtocolDialog || window instanceof SaveStudyPresentationDialog )
										window.dispose();
								}
							}
							m_logger.info("primaryStudyChanged: clearing primary study");
							TorvodorBrowser torvodorBrowser = getPrimaryTorvodorBrowser();
							// The browser comes back only if the viewer was not launched from a
							// study URL and the browser is not suppressed.
							if (!itsViewerLaunchedFromStudyURL && torvodorBrowser != null && !itsSuppressTorvodorBrowser)
							{
								torvodorBrowser.setVisible(true);
							}
						}
						else
						{
							m_logger.info("primaryStudyChanged: before making PD visible");
							// The frame shows only when itsViewerVisible and the viewer-access
							// privilege both hold. The frame is then pushed back if
							// moveToBackUponLaunch is set.
							getCurrentFrame().setVisible(itsViewerVisible && canAccessImageViewer);
							ImageViewerContainer.this.moveToBackIfNecessary();
							if(canAccessImageViewer)
							{
								getCurrentFrame().setExtendedState(JFrame.NORMAL);
							}
							else
							{
								// Without viewer access, the patient record loads instead of the
								// frame being restored.
								getStudyManager().startLoadingPatientRecord(ImageViewerContainer.this);
							}
						}
					}
					else if(newPrimaryStudy != null)
					{
						//isInJailedImageViewing
						m_logger.info("primaryStudyChanged: before making PD visible");
						// Jailed viewing shows the frame based only on the privilege, whatever
						// itsViewerVisible says.
						getCurrentFrame().setVisible(canAccessImageViewer);
						ImageViewerContainer.this.moveToBackIfNecessary();
					}
				}
				
				m_logger.info("primaryStudyChanged: exit");

				if(newPrimaryStudy != null)
				{
					// The instance UID is captured once, so the queued runnable below uses this
					// study's UID even if the primary study changes again.
					final String aStudyInstanceUID = newPrimaryStudy.getStudyInstanceUID();
					//The study which has  StudyLocator porting to file:// should not show in the dashboard study history
					if(!m_studyManager.getStudyLocator(aStudyInstanceUID).isFileURL() && !m_studyManager.isSecondaryViewerLinkFlagMode())
					{
						// Skipped for studies whose locator is a file URL and for viewers in
						// secondary-link mode.
						Runnable aAddSummaryRunnable = new Runnable()
						{
							public void run()
							{
								// this modifies the TORVODOR Browser recent studies pane of the TORVODOR Browsers,
								//    so let's do it in the event dispatch thread, for thread safety
								RecentStudiesHolder.getInstance().addSummary
								(
									m_studyManager.getStudySummary(aStudyInstanceUID),
									newPrimaryStudy,
									getBaseBrowserURL(),
									m_studyManager.isSecondaryViewerMode(),
									true);
							}
						};
						// Queued even when already on the event dispatch thread, so the
						// recent-studies update runs after the current work.
						SwingUtilities.invokeLater(aAddSummaryRunnable);
					}
				}

			}
		};

		// When already on the event dispatch thread the work runs before this method returns;
		// otherwise it runs later.
		if (SwingUtilities.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
		
		m_logger.debug("primaryStudyChanged: exit (outside run)");
	}

	
	/**
	 * Only applies when moveToBackUponLaunch is set; the patient record tab is then locked only
	 * for users with the dashboard privilege.
	 */
	private void moveToBackIfNecessary()
	{
		if ( moveToBackUponLaunch)
		{
			getCurrentFrame().toBack();
			
			if (PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard"))
			{
				setPreventPatientRecordTabChange(true);
			}
		}
	}
	
	/**
	 * Does nothing for the QC editor. Otherwise it queues work on the event dispatch thread that
	 * builds a PDPatient from the primary study. With the dashboard privilege and outside jailed
	 * viewing, it creates or reuses a dashboard, installs it in the browser and retires the old
	 * one. setTraversing(false) runs at the end in every case.
	 */
	public void loadPatientRecordAfterTIME_TO_FIRST_IMAGE()
	{
		if (isQCEditor())
		{
			return;
		}
		
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				m_logger.info("primaryStudyChanged: before creating PDPatient");
				PDPatient patientInfo = new PDPatient(getStudyManager(), getStudyManager().getPrimaryStudy(), null, null);
				
				boolean aJailedImageViewingMode = getWorkflowManager().isInJailedImageViewing();
				// Without the privilege, or in jailed viewing, only the traversing flag is reset.
				if(PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard") && !aJailedImageViewingMode)
				{
					m_logger.info("primaryStudyChanged: before creating PatientDashboard");
					// The dashboard is registered for foreign-study additions every time this
					// runs, whether it is new or reused.
					PatientDashboard newPatientTimeline = m_patientDashboardManager.createPatientDashboardIfNotExist(patientInfo,
							m_imageViewerPanel.getStudyWindowManager());
					getStudyManager().addForeignStudyAddedListener(newPatientTimeline);
					m_logger.info("primaryStudyChanged: after creating PatientDashboard");			
					
					// MG exams show thumbnails by default. If a hanging protocol is selected, its
					// current step decides. Example: an MG exam whose current step disables the MG
					// thumbnail viewer gets none.
					boolean showThumbnailViewer = patientInfo.getPrimaryExam().isModalityMG();
					//only for MG viewing decide this by using the current hanging protocol step
					if (getStudyManager().getPrimaryStudy() != null && showThumbnailViewer && getStudyManager().getSelectedHangingProtocol() != null) {
						
						// Indexes the steps list by the protocol's current step.
						HangingProtocolPresentation aCurrentHP = getStudyManager().getSelectedHangingProtocol();
						HangingProtocolPresentation.PresentationStep aStep = aCurrentHP.getSteps().get(aCurrentHP.getCurrentStep());
						showThumbnailViewer = aStep.isDisplayMgThumbnailviewer();
					}
					
					// Thumbnails are created before the dashboard goes to the browser.
					if(showThumbnailViewer)
					{
						newPatientTimeline.createThumbnailViewer();
					}
					//if the dashboard did not change, no need to replace it
					if(!Objects.equals(newPatientTimeline, m_patientDashboard))
					{
						// Reached only when the dashboard differs from the current one, so a
						// reused dashboard is not added twice.
						TorvodorBrowser torvodorBrowser = getPrimaryTorvodorBrowser();
						torvodorBrowser.addDashboard(newPatientTimeline, getBaseBrowserURL());
					
						//we've been called, clear out the 'reload status' of this ImageViewer
						setReloadingStudy(false);
						
						// At this point the reload flag has already been cleared, so the next
						// primary study change removes dashboards again.
						m_logger.info("primaryStudyChanged: before swapping PatientDashboard");							
						// The old dashboard is removed only if it belongs to another study. For
						// the same study, the patient dashboard viewer tab is reopened instead.
						if(m_patientDashboard != null)
						{
							// if we have added a new dashboard 
							if(!m_patientDashboard.getStudyInstanceUID().equals(newPatientTimeline.getStudyInstanceUID()))
							{
								// Its thumbnail viewer is hidden as well, so it does not stay on
								// screen.
								torvodorBrowser.removeDashboard(m_patientDashboard);
								m_patientDashboard.showThumbnailViewer(false);
						    }
							else
							{
								torvodorBrowser.openViewer(TorvodorBrowser.ViewerType.PATIENTDASHBOARD, "Patient Record".toUpperCase());
							}	
						}
	
						// The swap happens after the old dashboard is handled, and showDashboard
						// then displays the new one.
						m_patientDashboard = newPatientTimeline;
						m_logger.info("primaryStudyChanged: after swapping PatientDashboard");
						torvodorBrowser.showDashboard();
						
					}
				}
				// Runs on every path of this runnable.
				setTraversing(false);
			}
		};
 
		SwingUtilities.invokeLater(aRunnable);
	}

	/**
	 * Runs on a new thread. The listener is registered and the first build is done while holding
	 * syncObject, so callbacks from other threads wait until that pass ends. If partial prior
	 * results are in use, the thread waits up to 600000 ms (10 minutes) for the callback marked
	 * complete, then unregisters the listener.
	 */
	public void loadPriorStudiesAndBuildThumbnails(final StudyWindow theStudyWindow)
	{
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				final Object syncObject = new Object();
				final StudyManager aStudyManager = getStudyManager();
				StudyManager.PriorsAddedListener priorAddedListener = new StudyManager.PriorsAddedListener()
				{
					@Override
					public void priorsAdded(String priorSearchResult, boolean complete)
					{
						// ensure that the thumbnails are not updated until multiple user actions are all complete, to prevent the thumbnails from reflecting temporary state
						synchronized(syncObject)
						{
							try
							{
								// Each callback rebuilds the thumbnails under the lock. A failure
								// is logged, and notification still happens when complete is true.
								createPriorThumbnail(theStudyWindow, aStudyManager);
							}
							catch(Throwable e)
							{
								m_logger.error("Error in createPriorThumbnail(). The additional prior thumbnails were not added.", e);
							}
							// notify() if this is last time prior partial result is used
							if(complete)
							{
								try
								{
									// Wakes the waiting loader thread once the last partial result
									// has arrived.
									syncObject.notifyAll();
								}
								catch(Exception e)
								{
								}
							}
						}
					}
				};
				
				try
				{
					synchronized(syncObject)
					{
						// Registered inside the lock, so a callback that arrives at once still
						// waits for the initial build below.
						aStudyManager.addPriorsAddedListener(priorAddedListener);
						createPriorThumbnail(theStudyWindow, aStudyManager);
						if(aStudyManager.isPriorPartialResultUsed())
						{
							// wait for the remaining partial results
							try
							{
								// wait releases syncObject, which lets callbacks run. A timeout or
								// interrupt is ignored and the listener is removed in either case.
								syncObject.wait(600000L);
							}
							catch(Exception e1)
							{
								// it is ok to error out when we time out
							}
						}
					}
					// Removed on normal completion; the catch removes it on failure, so the
					// listener never stays registered.
					aStudyManager.removePriorsAddedListener(priorAddedListener);
				}
				catch(Throwable e1)
				{
					aStudyManager.removePriorsAddedListener(priorAddedListener);
					m_logger.error("Error in creating prior thumbnails.", e1);
				}
			}
		};
		new Thread(aRunnable).start();
	}
	
	/**
	 * Does nothing when the study window has no study. Otherwise it keeps only the thumbnails for
	 * the comparison studies the study manager selects.
	 */
	private void createPriorThumbnail(final StudyWindow theStudyWindow, StudyManager theStudyManager)
	{
		Study aStudy = theStudyWindow.getStudy();
		if (aStudy != null)
		{
			List<String> aStudyInstanceUIDs = theStudyManager.getComparisonStudiesStudyInstanceUIDsToDisplayInThumbnail(aStudy.getStudyInstanceUID());
			
			StudyPanel studyPanel = theStudyWindow.getStudyPanel();
			studyPanel.retainThumbnailsOnlyFor(aStudyInstanceUIDs);
		}
	}
	
	/**
	 * Needs a worklist launcher to have been set. The key comes from the current primary study
	 * UID.
	 */
	public List<NextPrevStudyWithBlock> getNextExamList()
	{
		return itsCurrentWorklistLauncher.getNextExamList(new ExamKey(m_studyManager.getPrimaryStudyUID()));
	}

	/**
	 * Same precondition as getNextExamList, but for previous exams.
	 */
	public List<NextPrevStudyWithBlock> getPreviousExamList()
	{
		return itsCurrentWorklistLauncher.getPreviousExamList(new ExamKey(m_studyManager.getPrimaryStudyUID()));
	}
	
	/**
	 * The browser loads the next study through the current worklist launcher.
	 */
	public void loadNextStudy(List<NextPrevStudyWithBlock> theStudyInstanceUIDs)
	{
		getPrimaryTorvodorBrowser().loadNextStudy(itsCurrentWorklistLauncher, theStudyInstanceUIDs);
	}

	/**
	 * The look and feel is reset before the content pane restores its saved layout.
	 */
	public synchronized void restoreWindowState(ImageViewerContainerBlob theBlob)
	{
		//resets the entire system look and feel (called before dialog opens)
		LookAndFeelManager.resetSystemLookAndFeel();
		
		m_imageViewerPanel.restoreWindowState(theBlob.getImageViewerContentPaneBlob());
	}
	
	/**
	 * XML form of the viewer state: the full-screen flag, a presentation version and the content
	 * pane's blob. writeXML writes the elements in this order, and readXML finds them by tag name.
	 */
	public static class ImageViewerContainerBlob implements XMLObject
    {
        private static final String FULL_SCREEN_MODE_TAG = "FullScreenMode";
        private static final String STUDY_PRESENTATION_VERSION_TAG ="StudyPresentationVersion";
        private boolean itsFullScreenMode = false;
        private ImageViewerContentPane.ImageViewerContentPaneBlob itsImageViewerContentPaneBlob = null;
        /**
         * New blobs carry "0.2". Parsing replaces it with the value stored in the XML.
         */
        private String itsStudyPresentationVersion = "0.2";

        /**
         * Captures the live container's mode and content pane; content-pane failures surface as
         * the declared exception.
         */
        public ImageViewerContainerBlob(ImageViewerContainer theContainer)  throws StudyPresentationStep.saveLocalStudyPresentationStateException
        {
        	itsFullScreenMode = theContainer.isFullScreenMode();
        	itsImageViewerContentPaneBlob = new ImageViewerContentPane.ImageViewerContentPaneBlob(theContainer.getImageViewerContentPane());
        }
        
        /**
         * Builds a blob from a study and series, always in normal mode.
         */
        public ImageViewerContainerBlob(Study theStudy, PRSeries theSeries)
        {
        	itsFullScreenMode = false;
        	itsImageViewerContentPaneBlob = new ImageViewerContentPane.ImageViewerContentPaneBlob(theStudy, theSeries);
        }
        
        /**
         * XMLUtility parses the stream into this object, and readXML fills the fields.
         */
        public ImageViewerContainerBlob(InputStream theByteArrayInputStream)
        {
        	XMLUtility.parseXmlStream(theByteArrayInputStream, this);
        }
        
        public boolean isFullScreenMode() {
			return itsFullScreenMode;
		}
        
        public ImageViewerContentPane.ImageViewerContentPaneBlob getImageViewerContentPaneBlob() {
			return itsImageViewerContentPaneBlob;
		}
        
        @Override
        public String getNodeName()
        {
            return "ImageViewerContainerBlob";
        }
        
        /**
         * The content pane blob is built from the single child element named
         * ImageViewerContentPaneBlob.
         */
        public void readXML(Node theXmlNode) 
        {
        	itsFullScreenMode = XMLUtility.getBoolean(theXmlNode, FULL_SCREEN_MODE_TAG);
        	itsStudyPresentationVersion = XMLUtility.getString(theXmlNode,STUDY_PRESENTATION_VERSION_TAG);
        			
        	Node aImageViewerContentPaneNode = XMLUtility.findSingleChildElement(theXmlNode, "ImageViewerContentPaneBlob");
        	itsImageViewerContentPaneBlob = new ImageViewerContentPane.ImageViewerContentPaneBlob(aImageViewerContentPaneNode);
        }
        
        public void writeXML(XMLPrintStream thePrintStream) 
    	{
    		writeXML(thePrintStream, null);   		
    	}
    	
    	/**
    	 * The series info goes only to the content pane blob. The single-argument form passes
    	 * null.
    	 */
    	public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo) 
    	{
    		thePrintStream.print(XMLUtility.startTag(this.getNodeName()));
    		
    		thePrintStream.printElement(FULL_SCREEN_MODE_TAG, itsFullScreenMode);
    		thePrintStream.printElement(STUDY_PRESENTATION_VERSION_TAG,itsStudyPresentationVersion);
    		itsImageViewerContentPaneBlob.writeXML(thePrintStream, theSeriesInfo);
			
    		thePrintStream.print(XMLUtility.endTag(this.getNodeName()));
    	}
    	
    	public String getStudyPresentationVersion() {
			return itsStudyPresentationVersion;
		}
    	
    	/**
    	 * Safe to call when no content pane blob was built; only an existing one is disposed.
    	 */
    	public void dispose()
        {
    		if (itsImageViewerContentPaneBlob!=null)
    			itsImageViewerContentPaneBlob.dispose();
        }


    }
	
	/**
	 * Hiding is allowed only for viewers launched from a study URL and only when the site
	 * preference is on. Any exception is logged and counts as not allowed, so nothing propagates
	 * to the event dispatch thread.
	 */
	private boolean canHideFrameWhileLoadingStudy()
	{
		try
		{
			//do not do this if they are not launching from the TORVODOR Browser
			if (!itsViewerLaunchedFromStudyURL) return false;

			if (!PreferenceManager.getInstance().getSitePreferenceAsBoolean("hideStudyWindowWhileLoadingStudy", false))
			{
				//site is configured to NOT hide the study window when transitioning between studies
				return false;
			}

			return true;
		}
		catch (Exception anException)
		{
			//Do not propagate this a EDT exception
			m_logger.error(anException.getMessage(), anException);
			return false;
		}
	}
	
	/**
	 * @param theStudyLocator
	 * @param theStudyInstanceUID
	 * @param theDisplayableSeriesForViewer 
	 * @param theLockUpdateStatusAndShareContextFlag
	 * @param isFromExternalVolume
	 * @throws Exception
	 */
	public StudyManager.StudyChangeState setPrimaryStudy(final StudyLocator theStudyLocator, final String theStudyInstanceUID, List<String> theDisplayableSeriesForViewer, boolean theLockUpdateStatusAndShareContextFlag, boolean isFromExternalVolume) throws Exception
	{
		boolean aHideFrameWhileLoadingStudy = canHideFrameWhileLoadingStudy();
		try
		{
	        if (aHideFrameWhileLoadingStudy)
	        {
	        	getCurrentFrame().setVisible(false);
	        }

			TorvodorBrowser primaryTorvodorBrowser = getPrimaryTorvodorBrowser();
			
	        // if the patient dashboard exists (meaning TORVODOR Browser mode) and also contains the current study we should just go to that and return.
	        if( primaryTorvodorBrowser != null
	                && primaryTorvodorBrowser.isStudyOpened(theStudyInstanceUID))
	        {
	        	primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
	            m_logger.warn(String.format("Study with study instance UID %s is already opened in the viewer", theStudyInstanceUID));
	            return StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
	        }
	        
	        if (theDisplayableSeriesForViewer == null || theDisplayableSeriesForViewer.isEmpty())
	        {
		        LaunchableExam launchableExam = new LaunchableExam(theStudyInstanceUID, theStudyLocator);
	        	
	        	launchableExam.setFromExternalVolume(isFromExternalVolume);
	        	// The exam is launched through the study manager's workflow manager with the
	        	// external-volume flag.
	        	StudyManager.StudyChangeState returnState=m_studyManager.getWorkflowManager().launchExam(launchableExam);
		        return returnState;
	        }
	        else
	        {
	        	// The study UID comes from the server, based on the series UIDs.
	        	String studyInstanceUID = LoadExamUtils.getStudyBySeriesInstanceUIDs(theStudyLocator.getServerURL(), theDisplayableSeriesForViewer);
		        LaunchableExam launchableExam = new LaunchableExam(studyInstanceUID, theStudyLocator);
		        // The launch is limited to the listed series.
		        launchableExam.setAllowedSeriesUIDs(theDisplayableSeriesForViewer);
	        	launchableExam.setFromExternalVolume(isFromExternalVolume);
	        	StudyManager.StudyChangeState returnState=m_studyManager.getWorkflowManager().launchExam(launchableExam);
		        return returnState;
	        }
	        
		}
        finally
        {
	        if (aHideFrameWhileLoadingStudy)
	        {
	        	getCurrentFrame().setVisible(true);
	        }
        }
	}

	public boolean isTraversing() {
		return itsTraversing;
	}

	public void setTraversing(boolean theTraversing) {
		itsTraversing = theTraversing;
	}

	public StudyLocator getStudyLocator() {
		return itsStudyLocator;
	}
	
	/**
	 * Returns -1 when the content pane is gone, for example after discard.
	 */
	public int getPrimaryStudyViewedImageCount()
	{
		int aViewedImageCount = -1;
		if (m_imageViewerPanel!=null) 
		{
			aViewedImageCount = m_imageViewerPanel.getPrimaryStudyViewedImageCount();
		}
		return aViewedImageCount;
	}

	public boolean isItsPromptUserLoginInfo() {
		return itsPromptUserLoginInfo;
	}

	public void setItsPromptUserLoginInfo(boolean itsPromptUserLoginInfo) {
		this.itsPromptUserLoginInfo = itsPromptUserLoginInfo;
	}

	public String getItsAlreadyAuthenticatedUser() {
		return itsAlreadyAuthenticatedUser;
	}

	public void setItsAlreadyAuthenticatedUser(String itsAlreadyAuthenticatedUser) {
		this.itsAlreadyAuthenticatedUser = itsAlreadyAuthenticatedUser;
	}

	public String getItsCurrentLoginUser() {
		return itsCurrentLoginUser;
	}

	public void setItsCurrentLoginUser(String itsCurrentLoginUser) {
		this.itsCurrentLoginUser = itsCurrentLoginUser;
	}

	public void setReloadingStudy(boolean reloading) {
		reloadingStudy = reloading;
	}
	
	
	/**
	 * Stops the shared memory watcher. handleOutOfMemoryError calls it after reporting.
	 */
	public static void terminateMemoryWatching(){		
		MemoryWatcher.getInstance().stopMemoryMonitoring();
	}
	
	/**
	 * Static, so one out-of-memory warning covers all viewers until primaryStudyChanged resets it.
	 */
	private static boolean isOutOfMemoryDialogShown = false;
	
	/**
	 * Logs the condition. The first time per flag, it starts a separate JVM to show the warning
	 * dialog, since this process is out of memory; the command uses Windows paths under the viewer
	 * jar directory. It always posts a status event and stops memory watching, so no further
	 * memory events are raised.
	 */
	public static void handleOutOfMemoryError(){
		m_logger.error("Merge PACS Viewer has encountered an out of memory condition. To ensure the integrity of the displayed images, please restart the viewer.");		
		
		if(!isOutOfMemoryDialogShown){
			String aJvm = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "\\privatejre\\bin\\java.exe";
			String aCommand = aJvm+" -classpath "+"\""+ TorvodorApplicationDirectoryLocator.getViewerJarPath()+"\\TorvodorViewer.jar;"+TorvodorApplicationDirectoryLocator.getViewerJarPath()+"\\jars\\"+"log4j" +".jar"+ "\" com.torvodor.viewer.util.MemoryUsageWarningDialog";
			m_logger.error("Out of memeory error occured. Launching a new process to show the warning." + aCommand);
		    try {
				// A launch failure is printed, and the flag is still set, so the launch is not
				// retried.
				Runtime.getRuntime().exec(aCommand);
			} catch (Exception theException) {
				theException.printStackTrace();
			}
		    isOutOfMemoryDialogShown = true;
	    }

		// Notify the error status event
		StatusEventManager.getInstance().notifyStatusEvent(5,  "Merge PACS Viewer has encountered an out of memory condition. To ensure the integrity of the displayed images, please restart the viewer.");
	    //Terminate memory watching after notifying the serious warning.
	    terminateMemoryWatching();
	}

	/**
	 * Called on low system memory. It shows or refreshes one warning dialog on the event dispatch
	 * thread and optionally posts a status event. It always logs a warning.
	 */
	static class MemoryEventNotificationHandler implements MemoryEventNotificationListener{

		/**
		 * Read once when the class loads, from a system property or the server setting. It
		 * suppresses only the status event, not the dialog or the log.
		 */
		private final static boolean itsDisableLowMemoryStatusMessage = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.app.disableLowMemoryStatusMessage", "Torvodor.Viewer.DisableLowMemoryStatusMessage", false);
		private MemoryUsageWarningDialog itsWindow;
		@Override
		public void handleLowSystemMemoryWarning() {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run( )
				{
					String jvmMemUsage = "JVM memory usage is "+MemoryWatcher.getInstance().getUsageInPercentage()+"%.";
					String aMessage = "<html><p align=CENTER>Merge PACS Viewer is low on memory. "+jvmMemUsage+"<br> Please close some viewers before opening a new one.<br></html>";
					ImageViewerContainer.MemoryEventNotificationHandler.this.showLowMemoryWarning(aMessage);
					
					String aSystemTrayMessage = "Merge Viewer is low on memory. "+jvmMemUsage+" Please close some viewers before opening a new one";
					if(!itsDisableLowMemoryStatusMessage)
					{
						StatusEventManager.getInstance().notifyStatusEvent(4,  aSystemTrayMessage);
					}
					m_logger.warn(aSystemTrayMessage);
				}
			}
			);
		}
		
		/**
		 * The first call creates the dialog. Later calls only update its message, so repeated
		 * warnings reuse one window.
		 */
		private SynthDialog showLowMemoryWarning(String theMessage){
			if(itsWindow == null){
				itsWindow =  MemoryUsageWarningDialog.showMemoryUsageWarning(theMessage);
			}else{
				itsWindow.showMessage(theMessage);
			}
			return itsWindow;
		}
	}

	/**
	 * Returns null when the pane or the study window manager is missing, which happens after
	 * discard.
	 */
	private StudyWindow getPrimaryStudyWindow()
	{
		if (m_imageViewerPanel != null)
		{
			StudyWindowManager aStudyWindowManager = m_imageViewerPanel.getStudyWindowManager();
			if (aStudyWindowManager != null)
			{
				return aStudyWindowManager.getPrimaryStudyWindow();
			}
		}
		return null;
	}
	
	/**
	 * @param theStudyInstanceUID
	 * @return the container whose primary study has the given STUDY INS UID, or null if there is none
	 */
	public static ImageViewerContainer getImageViewerContainer(final String theStudyInstanceUID)
	{
		if (theStudyInstanceUID != null)
		{
			ArrayList<ImageViewerContainer> aStaticlistdiagnosticviewers = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
			for (ImageViewerContainer anImageViewerContainer : aStaticlistdiagnosticviewers)
			{
				if (anImageViewerContainer != null)
				{
					StudyWindow aPrimaryStudyWindow = anImageViewerContainer.getPrimaryStudyWindow();
					if (aPrimaryStudyWindow != null)
					{
						Study aStudy = aPrimaryStudyWindow.getStudy();
						if (aStudy != null) 
						{
							if (theStudyInstanceUID.equals(aStudy.getStudyInstanceUID()))
							{
								return anImageViewerContainer;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * @param theStudyInsUID
	 * @param isQCEditor
	 * @param isNextPrev
	 * @return if secondary Image Viewer was found for passed STUDY INS UID, this method will show a warning dialog to user and returns "true" if the user clicked "Yes" and the study was closed. If the user declined or no secondary Image Viewer was found, returns "false"
	 */
	public static boolean closeSecondaryImageViewerByShowingWarning(final String theStudyInsUID, final boolean isQCEditor, final boolean isNextPrev)
	{
		final boolean[] aResult = new boolean[]{false};
		
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				if (theStudyInsUID != null)
				{
					ArrayList<ImageViewerContainer> aStaticlistdiagnosticviewers = new ArrayList<ImageViewerContainer>(m_staticListDiagnosticViewers);
					m_logger.debug("Iterating through opened viewers");

					for (ImageViewerContainer anImageViewerContainer : aStaticlistdiagnosticviewers)
					{
						if (anImageViewerContainer != null && anImageViewerContainer.getImageViewerContentPane() != null && anImageViewerContainer.isSecondaryViewerFlag())
						{
							ImageViewerContentPane anImageViewerContentPane = anImageViewerContainer.getImageViewerContentPane();
							StudyWindowManager aStudyWindowManager = anImageViewerContentPane.getStudyWindowManager();
							if (aStudyWindowManager != null)
							{
								StudyWindow aPrimaryStudyWindow = aStudyWindowManager.getPrimaryStudyWindow();
								if (aPrimaryStudyWindow != null)
								{
									Study aStudy = aPrimaryStudyWindow.getStudy();
									if (aStudy != null)
									{
										if (theStudyInsUID.equals(aStudy.getKeyIdentifier()))
										{
											m_logger.debug("Found matching image viewer for the study " + theStudyInsUID);
											Object[] anOptions = { "Yes", "No"};
											
											// Missing accession or description show as empty text
											// instead of null.
											String anAccession = (aStudy.getAccessionNumber() == null) ? "" : aStudy.getAccessionNumber();
											String aStudyDescription = (aStudy.getStudyDescription() == null) ? "" : aStudy.getStudyDescription();
											m_logger.info("Requesting user to close the secondary viewer");
											String msgNextPrevStudy = "";
											// Next/previous launches add a line telling the user
											// that No closes the primary viewer.
											if(isNextPrev){
												msgNextPrevStudy ="<br>Click No to close the primary viewer.";
											}
											int aResponse = JOptionPane.showOptionDialog(null, "<html><b>The requested exam " + ClientDisplayUtils.formatDICOMTextString(aStudyDescription) + "<br> with accession number " + anAccession + " "
												+ " is already open in the secondary viewer.<br><b>"
												+ " Do you want to close the secondary viewer and open the study in " + ((isQCEditor) ? "QC Editor" : "primary viewer") + "?"+msgNextPrevStudy+"</html> ",
												"Study already opened", JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE, null, anOptions,
												anOptions[0]);
											
											if (aResponse == JOptionPane.YES_OPTION)
											{	
												m_logger.info("Closing the study " + aStudy.getStudyInstanceUID());
												StudyManager.StudyChangeState studyChangeState = aPrimaryStudyWindow.closeWindow();

												// The result is true only when closing the window
												// was not cancelled.
												if (studyChangeState == StudyManager.StudyChangeState.UserCancelledRequest)
												{
													m_logger.debug("User cancelled the study closing request");
													aResult[0] = false;
												}
												else
												{
													aResult[0] = true;
												}
												
												m_logger.info("Study closing status is " + studyChangeState);
												return;
											}
											else
											{
												m_logger.info("User cancelled secondary viewer closing request");
											}
										}
									}
								}
							}
						}
					}
				}
			}
		};
		
		SwingInvoker.runInEventDispatcher(aRunnable, true);
		
		return aResult[0];
	}
	
	public void setMaskMouseModeState(MaskMouseModeState theMouseState) 
	{
		itsDualLinkMouseModeState = theMouseState;
	}
	
	public MaskMouseModeState getMaskMouseModeState() 
	{
		return itsDualLinkMouseModeState;
	}

	/**
	 * NONE is the only state that counts as inactive.
	 */
	public boolean isMouseModeActive() 
	{
		return (itsDualLinkMouseModeState != MaskMouseModeState.NONE);
	}

	/**
	 * @return true if theSuppressTorvodorBrowser is true, to suppress use of the Torvodor Browser.
	 * This would be used, for example,  when the Viewer is launched from CD, and there is no server.
	 *
	 */
	public boolean isSuppressTorvodorBrowser()
	{
		return itsSuppressTorvodorBrowser;
	}
	
	public void setViewerID(String theViewerID)
	{
		itsViewerID = theViewerID;
	}

	public void setViewerVisible(boolean theSetVisible)
	{
		this.itsViewerVisible = theSetVisible;
	}
	
	public void setSuppressTorvodorBrowserFlag(boolean theSuppressBrowser)
	{
		itsSuppressTorvodorBrowser = theSuppressBrowser;
	}
	
	public boolean isQCEditor() {
		return itsQCEditor;
	}
	
	public void setQCEditor(boolean theQCEditor)
	{
		itsQCEditor = theQCEditor;
	}

	/**
	 * Both the field and the user preference must be true, and the field also serves as the
	 * preference's default. Example: field true and preference false gives false; field false
	 * gives false whatever the preference says.
	 */
	public boolean isAutoRegistrationEnabled() 
	{
		return itsAutoRegistrationEnabled && PreferenceManager.getInstance().getPreferenceAsBoolean("autoRegistrationEnabled", itsAutoRegistrationEnabled);
	}

	/**
	 * Updates the field and writes the user preference, so isAutoRegistrationEnabled returns the
	 * new value.
	 */
	public void setAutoRegistrationEnabled(boolean theAutoRegistrationEnabled) 
	{
		itsAutoRegistrationEnabled = theAutoRegistrationEnabled;
		PreferenceManager.getInstance().setPreference("autoRegistrationEnabled", theAutoRegistrationEnabled);
	}
	
	/**
	 * Throws at once if the locator or UID is null. Otherwise a runnable checks the server state,
	 * availability and QC status, ending with a message on each blocking case. It then creates or
	 * reuses the QC container, resolves open or locked studies, and launches the exam. Off the
	 * event dispatch thread, the availability is checked first and the runnable is then queued.
	 */
	public void launchQCEditor(final StudyLocator theStudyLocator, final String theStudyInstanceUID) throws Exception
	{
		if( theStudyLocator == null || theStudyInstanceUID == null )
		{
			throw new Exception("Unable to perform the action. StudyLocator is " + theStudyLocator + " , Study Instance UID " + theStudyInstanceUID);
		}
			
		Runnable aRunnable = new Runnable() 
		{
			
			public void run() 
			{
				try
				{
					String aErrorMessage = null;
					String aServerURL = theStudyLocator.getServerURL();
					boolean isOfflineStudy = false;
					
					//Check if the study is available in case of retrieval also
					m_logger.info("Checking the Study is available in the server or not for QC Editor with StudyInstanceUID: " + theStudyInstanceUID);
		    		// Each of the states checked next ends the launch. NO_STUDY submits a
		    		// dearchive request first, and OFFLINE_TO_BE_RETRIEVED opens the
		    		// request-from-archive dialog instead of a message.
		    		QcStudyState aQcStudyState = QCRequestManager.getQCStudyState(aServerURL, theStudyInstanceUID, true);
		    		if(aQcStudyState.getState() == StudyState.NO_STUDY) {
		    			m_logger.info("Enter inside for message dialog:Enter");
		    			RetrieveManager.getInstance().requestDearchive(theStudyInstanceUID);
		    			aErrorMessage = "This study is offline now. Retrieval request was submitted. Please try again later";
		    			m_logger.fatal(aErrorMessage + " SUID: " + theStudyInstanceUID);
						JOptionPane.showMessageDialog(null, aErrorMessage, "Merge PACS Workstation", JOptionPane.WARNING_MESSAGE);
						return;
					}
		    		else if (aQcStudyState.getState() == StudyState.OFFLINE_TO_BE_RETRIEVED) {
		    			m_logger.info("The study is in FullFile structure. It is being pushed to the paired EA server SIUID:" + theStudyInstanceUID);
		    			RequestFromArchiveDialog.showDialog(theStudyInstanceUID, theStudyLocator, 5000);
		    			return;
		    		}
					
		    		//Check if the study has jailed images
		    		m_logger.info("Checking the Study has Jailed Images for StudyInstanceUID: " + theStudyInstanceUID);
		    		// Studies with jailed images cannot be opened in the QC editor.
		    		if(aQcStudyState.getState() == StudyState.JAILED)
		    		{
		    			aErrorMessage = "Unable to launch the QC Editor because this study has jailed images.";
						m_logger.fatal(aErrorMessage + theStudyInstanceUID);
						JOptionPane.showMessageDialog(null, aErrorMessage, "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE);
						return;
		    		}
					
					m_logger.info("Checking if the Study is under QC.");
		    		// The reason shown to the user comes from the server.
		    		if(aQcStudyState.getState() == StudyState.RESTRICTED)
		    		{
		    			aErrorMessage = aQcStudyState.getPendingQCReason();
						m_logger.fatal(aErrorMessage + theStudyInstanceUID);
						SynthDialog.showMessageDialogInEventThread(aErrorMessage, JOptionPane.WARNING_MESSAGE);
						return;
		    		}
					
					//Check if study is available.
		    		final long timeout = 5000L;//5 sec
		    		// The availability lookup waits at most 5000 ms. Each negative status checked
		    		// below shows its own message and stops the launch.
		    		AvailabilityStatusClient.AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(theStudyInstanceUID, true,  timeout);
					int status = container.getAvailabilityStatus();

					if(status == -2) 
					{
						JOptionPane.showMessageDialog(null, "State of the study could not be determined. Please contact your administrator for assistance.", "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if(status == -1) 
					{
						JOptionPane.showMessageDialog(null, "A request to retrieve this study has already been submitted.", "Retrieve Request Submitted", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					if(status == -3) 
					{
						SynthDialog.showMessageDialogInEventThread("The QC editor cannot be launched for this study due to pending retrieval of study. Please try again later", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
		    		// Marks the study for the external-launch path and the external-volume flag on
		    		// the exam.
		    		if(aQcStudyState.getState() == StudyState.OFFLINE_EXTERNAL)
					{
		    			isOfflineStudy = true;
					}
		    		
					// We may launch the QC editor now, but we need to also check the state of the QC dimension too.
					WorkflowStatusUpdateBean workflowStatusUpdateBean = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theStudyLocator.getServerURL()).getAllStatusDimensionsForStudy(theStudyInstanceUID);
					// The QC status is read from the QC dimension ID for this server. A null
					// status, or one not tested below, lets the launch continue.
					String currentQCStatusID=workflowStatusUpdateBean.getDimensions().get(WorkflowStatusConstants.getQCDimensionID(aServerURL)).getCurrentStatusID();
					
					
					if (currentQCStatusID!=null)
					{
						// Compared case-insensitively. One status ID stops with a warning. The
						// other opens the exception dialog when it has a parameter, and warns
						// otherwise.
						if (currentQCStatusID.equalsIgnoreCase("MQP"))
						{
							SynthDialog.showMessageDialogInEventThread("The QC editor cannot be launched for a study that has a QC - PENDING status set. Please try again later", JOptionPane.WARNING_MESSAGE);
							return;
						}
						else if (currentQCStatusID.equalsIgnoreCase("MQE"))
						{
							String parameter = workflowStatusUpdateBean.getDimensions().get(WorkflowStatusConstants.getQCDimensionID(aServerURL)).getCurrentParameter();
							if (!StringUtils.isNullOrEmpty(parameter))
							{
								QCExceptionDialog.showDialog(aServerURL, m_imageViewerPanel, m_studyManager, theStudyLocator, parameter );
								return;
							}
							else
							{
								SynthDialog.showMessageDialogInEventThread("The QC editor cannot be launched for a study that has a QC - EXCEPTION status set because it does not have a parameter for the baseline study set.", JOptionPane.WARNING_MESSAGE);
								return;
							}
						}
					}
	    		
		    		
					// The first launch builds the QC container as a QC editor with the browser
					// visible. Later launches reuse it after hiding its progress bar and
					// cancelling a config panel that is showing.
					if( itsQCEditorContainer == null )
					{
						
						itsQCEditorContainer = new ImageViewerContainer( theStudyLocator , false, false, true,  false, false, true, false);
					}
					else
					{
						//hide the progress bar and cancel the preferences on opening the QC editor again
						QCButtonPanel qcButtonPanel = itsQCEditorContainer.getImageViewerContentPane().getQCEditorWindowPanel( ).getQCButtonPanel( );
						if( qcButtonPanel != null && qcButtonPanel.getQCOperationProgressBar( ) != null )
		            	{
		            		qcButtonPanel.getQCOperationProgressBar( ).setVisible( false );
		            	}
						QCConfigPanel aConfigPanel = itsQCEditorContainer.getImageViewerContentPane().getQCEditorWindowPanel( ).getQCModalityTreeTablePanel( );
		            	if(aConfigPanel != null && aConfigPanel.isShowing() && qcButtonPanel != null)
		            	{
		            		qcButtonPanel.cancelPreferences();
		            	}
						
					}
					
					//Check if the study is opened in the viewer
					TorvodorBrowser primaryTorvodorBrowser = getPrimaryTorvodorBrowser();
					// A study open in the viewer blocks the launch unless a secondary viewer
					// holding it is closed on the user's Yes. With no such secondary viewer, the
					// dashboard is selected and the launch stops.
					if( primaryTorvodorBrowser != null && primaryTorvodorBrowser.isStudyOpened(theStudyInstanceUID)) 
					{
						 // Close the opened secondary image viewer
						if(!closeSecondaryImageViewerByShowingWarning(theStudyInstanceUID, true, false))
						{
								primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
					            m_logger.warn("Study with study instance UID " + theStudyInstanceUID + " is already opened in the viewer");
					            return;
						}
					
					}
					
					try
					{
						LockStatus aStudyLockStatus = null;
						// External studies get their lock status from the QC panel's external
						// launch. A failure is only logged, which leaves the status null.
						if(isOfflineStudy)
						{
							try 
							{
								aStudyLockStatus = (itsQCEditorContainer.getImageViewerContentPane().getQCEditorWindowPanel().handleExternalLaunch(theStudyLocator, theStudyInstanceUID, true));
							}
							catch(Exception anException) 
							{
								m_logger.error("Caught exception while launching QC Editor for the External Study: " + theStudyInstanceUID,anException);
							}									
						}
						else if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(theStudyInstanceUID))
						{
							// A study already primary in the QC editor just brings the frame
							// forward and stops.
							itsQCEditorContainer.getCurrentFrame().setVisible(true);
							if(m_logger.isDebugEnabled())
							{
								m_logger.debug(String.format("This study '%s' is already opened in QC editor as primary study."
										.concat("Bring the QC editor to front."), theStudyInstanceUID));
							}
							return;
						}
						
						// Only the external-launch path produces a lock status. The study details
						// come from the QC service and default to empty text.
						if(aStudyLockStatus != null)
						{
							QcStudy aQcStudy = QCRequestManager.getQCStudy(aServerURL, theStudyInstanceUID);
							String aStudyDescription = (aQcStudy == null) ? "" : aQcStudy.getStudyInfo().getStudyDescription();
							String anAccessionNumber = (aQcStudy == null) ? "" : aQcStudy.getStudyInfo().getAccession();
							itsQCEditorContainer.getWorkflowManager().handleStudyLockStatus(theStudyLocator,theStudyInstanceUID,aStudyDescription,anAccessionNumber, aStudyLockStatus, false, true);
						}
					}
				    catch(StudyLockFailedException studyLockExp)
				    {
				    	// Lock failures go to the workflow manager, and a false result stops the
				    	// launch.
				    	if(!itsQCEditorContainer.getWorkflowManager().handleStudyLockException(studyLockExp)) 
				    	{
				    			//do nothing and return
				    			return;
				    	}
				    }
					
					//Check if the same study is already opened in the QC editor
					String primaryStudyUID = itsQCEditorContainer.getStudyManager().getPrimaryStudyUID();
					// The same study already primary is shown and restored. Otherwise a new exam
					// is launched with the external-volume flag.
					if( !StringUtils.isNullOrEmpty(primaryStudyUID) && primaryStudyUID.equalsIgnoreCase(theStudyInstanceUID))
					{
						itsQCEditorContainer.getCurrentFrame().setVisible(true);
						itsQCEditorContainer.getCurrentFrame().setExtendedState(JFrame.NORMAL);
					}
					else
					{
						LaunchableExam exam = new LaunchableExam(theStudyInstanceUID, theStudyLocator);
						exam.setFromExternalVolume(isOfflineStudy);

						itsQCEditorContainer.getWorkflowManager().launchExam(exam);
					}
				}
				catch(Exception anException)
				{
					m_logger.error("Caught exception while calling aStudyManager.setPrimaryStudy()" , anException);
				}
			}
		};

		// On the event dispatch thread, everything including dialogs runs synchronously before
		// this method returns.
		if(SwingUtilities.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			if(AvailabilityStatusManager.isRetrieveEnabled())
			{
				
				// This pre-check also waits at most 5000 ms, and only when retrieval is enabled.
				// Status -1 shows the pending-retrieval warning, and the runnable is queued
				// afterwards anyway.
				AvailabilityStatusClient.AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(theStudyInstanceUID, true, 5000L);
				int aStatus = container.getAvailabilityStatus();
				/*
				 * message for display when a retrieval of the study is pending
				 */
				if( aStatus == -1)	
				{
					SynthDialog.showMessageDialogInEventThread("The QC editor cannot be launched for this study due to pending retrieval of study. Please try again later", JOptionPane.WARNING_MESSAGE);
				}
					
			}
			
			SwingUtilities.invokeLater(aRunnable);
		}
	}
	
	public void setBlockID(int blockID) {
		this.itsBlockID = blockID;
	}

	public int getBlockID() {
		return itsBlockID;
	}
		
	/**
	 * Returns the shared set itself rather than a copy.
	 */
	public static synchronized Set<String> getUnaccessiblestudies() {
		return unaccessibleStudies;
	}

	public static synchronized void addUnaccessibleStudy(String theStudyInstanceUID) {
		unaccessibleStudies.add(theStudyInstanceUID);
	}

	public static synchronized void removeUnaccessibleStudy(String theStudyInstanceUID){
		unaccessibleStudies.remove(theStudyInstanceUID);
	}
	
	/**
	 * A file-URL locator loads only the local icons. A server locator loads the button data from
	 * the server URL.
	 */
	public void initActionButtonManager()
	{
		if (itsStudyLocator.isFileURL())
		{
			ActionButtonManager.getInstance().addIcons();
		}
		else
		{
			ActionButtonManager.getInstance().initData(itsStudyLocator.getServerURL());
		}
	}

	public static synchronized int getNextPrevFailedCount() {
		return nextPrevFailedCount;
	}
	
	public static synchronized void setNextPrevFailedCount(int theCount) {
		nextPrevFailedCount = theCount;
	}
	
	/**
	 * @param theSUID
	 * @return true if study is locked in current viewer session else false.
	 */
	public static boolean isStudyLockedInCurrentSession( String theSUID )
	{
		return isExamLockedInCurrentSession(new ExamKey(theSUID));
	}
	
	/**
	 * @param theExamKey
	 * @return true if exam is locked in current viewer session else false.
	 */
	public static boolean isExamLockedInCurrentSession( ExamKey theExamKey )
	{
		boolean isExamLocked = false;
		for(ImageViewerContainer aContainter: m_staticListDiagnosticViewers)
		{
			WorkflowManager aWorkflowManager = aContainter.getWorkflowManager();
			if(aWorkflowManager != null)
			{
				if(aWorkflowManager.isExamLocked(theExamKey))
				{
					return true;
				}
			}
		}
		
		ImageViewerContainer qcViewer = getQCContainter();
		if( qcViewer != null && qcViewer.getWorkflowManager().isExamLocked(theExamKey) )
		{
			isExamLocked = true;
		}
		
		return  isExamLocked;
	}

	public boolean getDisplayFov() {
		return displayFov;
	}

	public void setViewerBorrowed(boolean viewerBorrowed)
	{
		itsViewerBorrowed = viewerBorrowed;
	}

	public boolean isViewerLaunchedFromStudyURL() 
	{
		return itsViewerLaunchedFromStudyURL;
	}

	public void setViewerLaunchedFromStudyURL(boolean viewerLaunchedFromStudyURL) 
	{
		this.itsViewerLaunchedFromStudyURL = viewerLaunchedFromStudyURL;
	}

	/**
	 * A toggle passes theFromToggle true, so the zoom event below receives false for its second
	 * argument.
	 */
	public void toggleDisplayFov() {
		setDisplayFov(!getDisplayFov(),true);
	}
	
	public void setDisplayFov(boolean theDisplayFov) {
		setDisplayFov(theDisplayFov, false);
	}
	
	/**
	 * Does nothing when the value is unchanged. Otherwise it picks a reference series window
	 * across all study windows. The first 2D or 3D candidate is kept unless it is a scout and a
	 * later non-scout candidate appears. The candidate gets a zoom event, and the toolbar button
	 * is updated.
	 */
	private void setDisplayFov(boolean theDisplayFov, boolean theFromToggle) {
		if(theDisplayFov!=displayFov) {
			displayFov = theDisplayFov;
			
			//We want to find a suitable node for which zoom can be applied for ChapmanScout 
			AbstractSeriesWindow referenceSeriesWindow=null;		
			boolean referenceSeriesWindowIsScout = false;
			boolean isMammo = false;
			// The scout rule name comes from the server configuration, with an empty default.
			String scoutRuleName = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.DFOV.Scouts.RuleName", "");
			String serverURL = getBaseBrowserURL();
			// When the study manager has no rule context, a new one is built for this server.
			ClientSideRuleContext ruleContext  = getStudyManager().getRuleContext();
			if (ruleContext == null)
				ruleContext = new ClientSideRuleContext(serverURL);
			Rule scoutRule = ruleContext.getRule(scoutRuleName, Rule.Type.SERIES);	

			//Lets iterate through 2D/3D DragAndDrop Windows, to look for an appropriate candidate
			//candidate i.e., we will try to find Chapman Scout too 
			ImageViewerContentPane contentPane =getImageViewerContentPane();
			if(contentPane !=null)
			{
				StudyWindowManager studyWindowManager = contentPane.getStudyWindowManager();
				if(studyWindowManager != null)
				{
					for(StudyWindow studyWindow: studyWindowManager.getWindows())
					{
						if(studyWindow != null)
						{
							SeriesWindowManager seriesWindowManager = studyWindow.getSeriesWindowManager();
							if(seriesWindowManager != null)
							{
								for(DragAndDropWindow window :seriesWindowManager.getWindows())
								{
									if ( window instanceof Series2DWindow || window instanceof AbstractSeries3DWindow)
									{			
										AbstractSeriesWindow candidate =  null;
										boolean scout=false;
										// 3D windows are always candidates and never count as
										// scouts.
										if(window instanceof AbstractSeries3DWindow) {

											candidate = (AbstractSeriesWindow)window;
											scout = false;
										}
										else 
										{
											Series2DWindow series2dWindow =(Series2DWindow)window;												
											ReadOnlyImageSet imageSet = series2dWindow.getImageSet();
											if(imageSet!= null)
											{
												List<Image> imageList = imageSet.getImageList();
												// A 2D window is a candidate only if its first image
												// exists.
												if(imageList != null && !imageList.isEmpty())
												{
													Image image = imageList.get(0);
													if(image!= null)
													{
														candidate = (AbstractSeriesWindow)window;	
														//Is it Chapman scout?
														try
														{
															ImageSet theSet = (ImageSet)imageSet;
															SeriesConditionTarget conditionTarget = new SeriesConditionTarget(null, serverURL, theSet, null );
															// A score above zero marks a scout. Any exception,
															// such as a failed cast or a missing rule, is
															// ignored, and the window then stays a non-scout
															// candidate.
															int score = scoutRule.evaluate(conditionTarget, ruleContext, new RuleDepthTracker());
															scout = score > 0; //If the candidate terms as a chapman scout, we give it preference over the non scout
															// isMammo turns true if any evaluated 2D window's
															// first image belongs to an MG-supported modality,
															// whichever window is chosen.
															if (MammoUtils.isMGWorkflowSupported( theSet.getFirstImage() != null && theSet.getFirstImage().getOwner() != null ? theSet.getFirstImage().getOwner().getModality() : "" ))
															{
																isMammo = true;
															}
														}
														catch (Exception ex)
														{
															// just continue
														}
													}
												}
											}
										}
										//a non-scout candidate is preferred over a scout one
										if(candidate != null)
										{
											// Example: a scout 2D window first, then a non-scout
											// 3D window, picks the 3D window; two non-scouts keep
											// the first.
											boolean replace = referenceSeriesWindow == null 
													|| (referenceSeriesWindowIsScout && !scout);
											if(replace)
											{
												referenceSeriesWindow = candidate;	
												referenceSeriesWindowIsScout = scout;												
												continue;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// No event is sent when no candidate was found, but the toolbar is still updated when
			// the pane exists.
			if( referenceSeriesWindow != null )
				referenceSeriesWindow.notifyListeners(new ZoomChangedSeriesWindowEvent(referenceSeriesWindow, !theFromToggle, isMammo));
		
			if( contentPane != null )
				contentPane.getAppToolbar().updateToggleButtonState();
		}		
	}
	
	/**
	 * Forces a repaint of every ImageWindow inside every 2D series window of every registered
	 * viewer, iterating the live static list. The QC editor is not included.
	 */
	public static void repaintAllWindows() {
		for (ImageViewerContainer container : m_staticListDiagnosticViewers) {
				if(container != null)
				{
					StudyWindowManager aStudyWindowManager = container.getImageViewerContentPane().getStudyWindowManager();
					if (aStudyWindowManager != null)
					{
						StudyWindow[] studyWindows = aStudyWindowManager.getWindows();
						if (studyWindows != null)
						{
							for (StudyWindow studyWindow : studyWindows)
							{
								if (studyWindow != null)
								{
									SeriesWindowManager aSeriesWindowManager = studyWindow.getSeriesWindowManager();
									if (aSeriesWindowManager != null)
									{
										DragAndDropWindow[] aDragAndDropWindows = aSeriesWindowManager.getWindows();
										if(aDragAndDropWindows != null){
											for (DragAndDropWindow seriesWindow : aDragAndDropWindows)
											{
												if (seriesWindow instanceof Series2DWindow)
												{
													ImageWindowManager imageWindowManager = ((Series2DWindow)seriesWindow).getImageWindowManager();
													if (null != imageWindowManager) {
														DragAndDropWindow[] anImageWindows = imageWindowManager.getWindows();
														if( null != anImageWindows ){
															for (DragAndDropWindow imageWindow : anImageWindows)
															{
																if (imageWindow instanceof ImageWindow)
																{
																	((ImageWindow)imageWindow).forceRepaint();
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
		}
	}
	
	/**
	 * Runs on the calling thread even though it is wrapped in a Runnable, so the constructor waits
	 * for the server call and any dialog. It sends the user name, the current time and this host
	 * name to the profile service, and shows the profile dialog when canDisplayUserProfileDialog
	 * agrees.
	 */
	private void showReaderLocationAndAvailability() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					final UserProfileManagementService service = WebServiceClientCache.getInstance().getUserProfileManagementService(ViewerApplication.getServerRootURL());
					GregorianCalendar gcal = new GregorianCalendar();
					XMLGregorianCalendar xgcal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
					String userHostName = UserProfilePropertiesDialog.getUserHostname();
					BasicUserProperties basicUserProperties = service.updateUserProperties(itsStudyLocator.getUsername(), xgcal, true, userHostName);	
					if(canDisplayUserProfileDialog(basicUserProperties)) {
						UserProfilePropertiesDialog dialog = new UserProfilePropertiesDialog(m_windowFrame, itsStudyLocator.getUsername(), true);
						dialog.populateBasicUserProperty(basicUserProperties);
						dialog.display();
					}	
				}
				catch (DatatypeConfigurationException e) {
					m_logger.error("Server side configuration exception thrown, while updating the shift time at viewer launch", e);
				}
				catch (Exception e) {
					m_logger.error("Exception thrown while updating the shift time at viewer launch", e); 
				}
			}
		};
		runnable.run();
	}
	
	/**
	 * Returns true when the startup preference is on or no properties came back. Otherwise it
	 * returns false if no reader locations exist or if any location's host name matches this host,
	 * ignoring case. Example: locations for hosts A and B with this host C gives true.
	 */
	private boolean canDisplayUserProfileDialog(BasicUserProperties basicUserProperties)
	{
		boolean displayAvaialabilityDialogAtLogTime = PreferenceManager.getInstance().getPreferenceAsBoolean("showAvailabilityDialogOnStartup", false);
		if(!displayAvaialabilityDialogAtLogTime && basicUserProperties != null)
		{
			List<ReaderLocation> allReaderLocations = basicUserProperties.getAllReaderLocations();
			if(allReaderLocations == null || allReaderLocations.isEmpty())
			{
				return false;
			}
			else
			{
				for(ReaderLocation readerLocation : allReaderLocations)
				{
					String host = UserProfilePropertiesDialog.getUserHostname();
					if(host != null && host.equalsIgnoreCase(readerLocation.getHostName()))
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}

	public WorkflowManager getWorkflowManager() {
		return m_workflowManager;
	}
	
	/**
	 * Null until the first primary-reading viewer builds the shared workflow manager.
	 */
	public static WorkflowManager getPrimaryWorkflowManager() {
		return primaryWorkflowManager;
	}
	
	/**
	 * @param theWorkflowManager
	 * @return the container using the given workflow manager, or null if there is none
	 */
	public static ImageViewerContainer getViewerContainerbyWorkflowManager(WorkflowManager theWorkflowManager) {
		synchronized (m_staticListDiagnosticViewers) {
		  if (m_staticListDiagnosticViewers.isEmpty()) {
			  return null;
		  }
		  for (ImageViewerContainer aContainer : m_staticListDiagnosticViewers) {
				if(aContainer.getWorkflowManager().equals(theWorkflowManager)){
					return aContainer;
				}
			}
		}
		return null;
	}
	
	/**
	 * @param aStudyManager
	 * @return primary study's viewed image count of associated study window
	 */
	public static int getPrimaryStudyViewedImageCountByStudyManager(StudyManager aStudyManager)
	{
		int aViewedImageCount = -1;
		synchronized (m_staticListDiagnosticViewers) {
		  for (ImageViewerContainer anImageViewerContainer : m_staticListDiagnosticViewers)
		  {
				if(anImageViewerContainer.getStudyManager() == aStudyManager)
				{
					aViewedImageCount = anImageViewerContainer.getPrimaryStudyViewedImageCount();
					break;
				}
			}
		}
		return aViewedImageCount;
	}

	/**
	 * Replaces the stored dialog reference without closing any previous dialog.
	 */
	public void addPerformanceMetricsDlg(ViewerPerformanceMetricsDlg perfDlg) {
		m_logger.info("started ViewerPerformanceMetricsDlg");
		this.perfDlg = perfDlg;	
	}
	
	/**
	 * Closes and clears the dialog only if one is stored, so repeated calls do nothing.
	 */
	public void removePerformanceMetricsDlg() {
		if(perfDlg != null) {
			m_logger.info("closed ViewerPerformanceMetricsDlg");
			perfDlg.closeDialog();
			perfDlg = null;
		}	
	}
	
}
