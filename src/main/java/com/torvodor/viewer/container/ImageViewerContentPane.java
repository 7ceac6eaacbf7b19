/*
 * Builds and manages the content panel of an image viewer window. In normal viewer mode it stacks
 * a row of spare canvases above a layered pane that holds the study window grid, the app toolbar
 * and an optional colour bar. In QC editor mode a single QC editor panel fills the pane instead.
 * Preference and primary study listeners are registered during initialisation and removed in
 * dispose, and they drive title bar, border, toolbar docking and colour bar updates. The window
 * title is built from configurable patient fields plus master IDs that arrive asynchronously, and
 * the fetch callback and the title rebuilds lock on the same pane. Static helpers find, list and
 * delete saved study presentation files in a per-study SP folder, while the nested blob type and
 * the XML methods save and restore the study window layout.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.DICOMGSPSFileFilter;
import com.torvodor.renderer.presentation.StudyGSPS;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.app.AboutDialog;
import com.torvodor.viewer.command.study.ShowPerformanceInfo;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.ui.AppToolbar;
import com.torvodor.viewer.ui.ColourBar;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.xml.ParseXML;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.pacs.qc.editor.ui.QCAppToolbar;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageViewerContentPane extends ReferenceCountedJPanel
		implements PreferenceManager.PreferenceChangeListener, StudyManager.PrimaryStudyChangedListener, EventNotifier<SeriesWindowEvent> {

	private static final long serialVersionUID = 1692173952583074928L;
	private static final Logger itsLogger = Logger.getLogger(ImageViewerContentPane.class);


	/**
	 * Maximum proportion of the screen size that the colour bar may occupy.
	 */
	private static final double MAX_COLOURBAR_SIZE = 0.025;
	
	/**
	 * Colour map name used for displaying greyscale (no colours).
	 */
	private static final String GREYSCALE_COLOUR_MAP = "";
	
	
	/**
	 * Reference to what owns us: the ImageViewerContainer.
	 */
	private ImageViewerContainer			itsParent;
	private JPanel							itsTopContainer;	//Holds the layered pane and the parking lot
	/**
	 * Row of spare 1x1 canvases at the top of the pane, lent out by reserveParkedCanvas and taken
	 * back by returnParkedCanvas. It is created only in viewer mode.
	 */
	private ParkingLot						itsParkingLot;
	private AppToolbar						itsAppToolbar;	//Holds the first level app commands
	private JPanel							itsLowerPanel;	//Holds the study window manager and the colour bar
	/**
	 * Created in both modes, as a QC subclass in QC editor mode. dispose sets it to null, after
	 * which doUpdateColourBar, restoreWindowState and the other delegates that null-check it do
	 * nothing.
	 */
	private StudyWindowManager 				itsStudyWindowManager;

	/**
	 * Chosen by setColourBarState and reset to AUTO on every primary study change. Only
	 * doUpdateColourBar reads it to decide whether the bar is shown.
	 */
	private ColourBarState itsColourBarState;
	private ColourBar itsColourBar;
	/**
	 * Backs the EventNotifier methods below. dispose sets it to null, which is how finalize tells
	 * whether dispose ever ran.
	 */
	private SeriesWindowEventManager itsSeriesWindowEventManager = new SeriesWindowEventManager();
	/**
	 * Coalesces colour bar updates. It is set when an update is queued and cleared just before
	 * that update runs, so requests made in between share one queued update. Only code running on
	 * the event dispatch thread reads or writes it.
	 */
	private boolean itsUpdateColourBarPending = false;

	/**
	 * Non-null only in QC editor mode. updateApplicationTitlebar and dispose check isQCEditor or
	 * null before using it.
	 */
	private QCEditorWindowPanel itsQCEditorWindowPanel; 

	//Layered pane hosting the lower panel together with the app toolbar.
	private CustomLayeredPane itsCustomLayeredPane;

	/**
	 * Master patient ID and master IPID text written into the title by updateApplicationTitlebar.
	 * initiateMasterIDFetch and its callback overwrite these fields, and the title code replaces a
	 * null with empty text.
	 */
	private String itsPrimaryStudyMasterID = "...";
	private String itsPrimaryStudyMasterIPID = "...";
	/**
	 * Callback of the latest master ID request. It is kept so that the next study change can
	 * cancel it before a late reply for the old study rewrites the fields.
	 */
	private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;

	public static final String NON_DIAGNOSTIC_LABEL = "NOT FOR CLINICAL USE";	
	private static final String NON_DIAGNOSTIC_PREFIX = " --- ";
	private static final String DISCLAIMER_LABEL = " --- NOT FOR DIAGNOSTIC USE WHEN VIEWING IMAGES ON A MOBILE DEVICE";
	/**
	 * Root folder for saved study presentations, resolved once when the class loads. If the
	 * locator throws, the trace is printed and this stays null. java.io.File then resolves the
	 * per-study paths built below with no parent, that is, relative to the working directory.
	 */
	private static final File m_psDir;
	static
	{
		File torvodorDirPath = null;
		try {
			torvodorDirPath = TorvodorApplicationDirectoryLocator.getGSPSPathFile();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		m_psDir = torvodorDirPath;
		
	}

	/**
	 * Picks the border first: the jailed border, an empty border for a viewer that is neither a
	 * multiple-instance viewer nor in secondary link mode, or the multiple-instance border
	 * otherwise. It then builds either the QC editor layout or the normal viewer layout, never
	 * both. getOwner already works here because itsParent is assigned just above.
	 */
	public ImageViewerContentPane(ImageViewerContainer parent) {
		setLayout(new BorderLayout());

		itsParent = parent;
		//Jailed image viewers get their own border; multiple instance and secondary viewers get the multiple instance border.
		if (parent.getStudyManager().isJailedImageViewerMode()) {
			itsParent.drawJailedImageViewerBorder(this);
		} else if (!getOwner().isMultipleInstanceViewer() && !parent.getStudyManager().isSecondaryViewerLinkFlagMode()) {
			setBorder(new EmptyBorder(0, 0, 0, 0));
		} else {
			itsParent.drawMultipleInstanceBorder(this);
		}

		if(parent.isQCEditor()){
			initQCWindow();
		}else{

			initViewerWindow();
		}
	}
	/**
	 * Builds the normal viewer layout around a 1x1 study grid. The study window manager must exist
	 * first because both the toolbar and the layered pane are constructed with it. The layered
	 * pane is also added as a component listener on the top container, so it receives that
	 * container's resize and visibility events.
	 */
	private void initViewerWindow(){
		itsStudyWindowManager = new StudyWindowManager(this, new LayoutModel(1,1));
		if(itsLogger.isDebugEnabled()){
			itsLogger.debug("INIT CONTENT PANE");
		}

		itsAppToolbar = new AppToolbar(itsStudyWindowManager);
		itsTopContainer = new JPanel(new BorderLayout());
		itsLowerPanel = new JPanel(new BorderLayout());

		itsCustomLayeredPane = new CustomLayeredPane(getStudyWindowManager(), itsTopContainer, itsLowerPanel,
				itsAppToolbar, getDisplayLocation(), true, CustomLayeredPane.PanelType.APP_TOOLBAR);

		itsParkingLot = new ParkingLot();

		itsTopContainer.addComponentListener(itsCustomLayeredPane);

		itsLowerPanel.add(itsStudyWindowManager, BorderLayout.CENTER);

		itsTopContainer.add(itsCustomLayeredPane, BorderLayout.CENTER);
		// The parking lot takes the north slot above the layered pane. Its canvases are 1x1, so it
		// takes almost no room.
		itsTopContainer.add(itsParkingLot, BorderLayout.NORTH);

		add(itsTopContainer);

		itsColourBarState = ColourBarState.AUTO;
		itsColourBar = new ColourBar();
		// updateColourBar only queues the real work, so doUpdateColourBar runs later on the event
		// thread, after this initialisation has completed.
		updateColourBar();

		// The initial title is the application name followed by either the non-diagnostic label or
		// the mobile-device disclaimer, depending on the server configuration.
		StringBuilder aBuffer = new StringBuilder("Merge PACS Diagnostic Imaging Viewer");
		if (PreferenceManager.getInstance().getServerConfiguration().isViewerInNonDiagnosticMode()) {
			aBuffer.append(NON_DIAGNOSTIC_PREFIX).append(NON_DIAGNOSTIC_LABEL);
		} else {
			aBuffer.append(DISCLAIMER_LABEL);
		}

		itsParent.setTitle(aBuffer.toString());

		// Both listeners are removed again in dispose. Until then, the preference manager and the
		// study manager hold references to this pane.
		PreferenceManager.getInstance().addPreferenceChangeListener(this);
		itsParent.getStudyManager().addPrimaryStudyChangeListener(this);

		// Ctrl+1 opens the about dialog and Ctrl+2 runs the performance info command. They exist
		// only when execution time measurement is on, and they fire while focus is anywhere in
		// this window.
		if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
			// When execution times are measured, provide hooks for the about box and performance info
			
			//about box
			registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent theE) {
					AboutDialog aDialog = new AboutDialog();
					aDialog.showAboutDialog(ImageViewerContentPane.this);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			//performance info
			registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent theE) {
					ShowPerformanceInfo aCommandAdapter = new ShowPerformanceInfo();
					aCommandAdapter.execute(ImageViewerContentPane.this);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
	}

	/**
	 * Builds the QC editor layout: a QC study window manager and a QC toolbar handed to one QC
	 * editor panel that fills the pane. itsLowerPanel, itsCustomLayeredPane, itsTopContainer and
	 * itsParkingLot stay null in this mode.
	 */
	private void initQCWindow(){
		itsStudyWindowManager = new QCStudyWindowManager(this);
		itsAppToolbar = new QCAppToolbar(itsStudyWindowManager);
		itsQCEditorWindowPanel = new QCEditorWindowPanel(this, itsAppToolbar);
		add(itsQCEditorWindowPanel); 
		itsColourBarState = ColourBarState.AUTO;
		itsColourBar = new ColourBar();
		updateColourBar();
		itsParent.setTitle("Merge PACS QC-Editor window initializing.....");
		PreferenceManager.getInstance().addPreferenceChangeListener(this);
		itsParent.getStudyManager().addPrimaryStudyChangeListener(this);

	}

	public QCEditorWindowPanel getQCEditorWindowPanel() {
		return itsQCEditorWindowPanel;
	}

	/**
	 * Rebuilds the UI for a new primary study on the event dispatch thread. It runs at once if
	 * called there; otherwise it is queued, and this method returns before the work is done. Every
	 * change resets the colour bar state to AUTO.
	 */
	public void primaryStudyChanged(final Study newPrimaryStudy) {	
		if(itsLogger.isInfoEnabled()) {
			itsLogger.info("primaryStudyChanged: enter (outside run)");
		}

		Runnable aRunnable = new Runnable() {
			public void run() {
				StopWatch aStopWatch = new StopWatch("PROFILE primaryStudyChanged() :" + getClass().getSimpleName());
				aStopWatch.start();

				setColourBarState(ImageViewerContentPane.ColourBarState.AUTO);
				if(itsLogger.isInfoEnabled()) {
					itsLogger.info("primaryStudyChanged: enter");
				}

				// With no study, the title reverts to the plain application name plus the usual
				// label or disclaimer. No master ID fetch or selection change happens in that
				// case.
				if (newPrimaryStudy == null) {
					StringBuilder aBuffer = new StringBuilder("Merge PACS Viewer");

					if (PreferenceManager.getInstance().getServerConfiguration().isViewerInNonDiagnosticMode()) {
						aBuffer.append(NON_DIAGNOSTIC_PREFIX).append(NON_DIAGNOSTIC_LABEL);
					}else{
						aBuffer.append(DISCLAIMER_LABEL);
					}

					itsParent.setTitle(aBuffer.toString());
					revalidate();
					repaint();
					itsLogger.debug(aStopWatch.formatLapTime( "After revalidation + repaint"));

				}	else {
					initiateMasterIDFetch(newPrimaryStudy);
					// Locks the same monitor that the master ID callback takes, so a callback
					// arriving during this rebuild waits for it to finish.
					synchronized (ImageViewerContentPane.this) {
						updateApplicationTitlebar();
						revalidate();
						repaint();
					}

					itsLogger.debug(aStopWatch.formatLapTime( "After revalidation + repaint"));

					// Selects the first series window of the first study window. The study window
					// array is indexed without a length check; only the series window manager and
					// its window array are checked for null.
					if (itsStudyWindowManager.getWindows()[0].getSeriesWindowManager() != null &&
							itsStudyWindowManager.getWindows()[0].getSeriesWindowManager().getWindows() != null) {
						itsStudyWindowManager.getWindows()[0].getSeriesWindowManager().getWindows()[0].requestSelection(itsStudyWindowManager.getWindows()[0].getSeriesWindowManager().getWindows()[0]);
					}
					itsLogger.debug(aStopWatch.formatLapTime( "After changing the selection"));
					itsLogger.debug(aStopWatch.formatLapTime( "After requesting master ID"));
				}
				if(itsLogger.isInfoEnabled()) {
					itsLogger.info("primaryStudyChanged: exit");
				}
				aStopWatch.stop();
				itsLogger.debug(aStopWatch.formatTime("Finished"));
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		} else {
			SwingUtilities.invokeLater(aRunnable);
		}
		
		if(itsLogger.isDebugEnabled()) {
			itsLogger.debug("primaryStudyChanged: exit (outside run)");
		}
	}

	/**
	 * Cancels any earlier callback first, so a reply for a previous study cannot overwrite the
	 * fields for this one. When master IDs are shown, getMasterID returns a pair at once and also
	 * receives the callback, which later stores the server's pid and ipid and rebuilds the title
	 * under the pane's lock. When they are not shown, nothing is fetched and both fields keep
	 * their previous text.
	 */
	private void initiateMasterIDFetch(Study study) {
		// Cancel any pending master ID fetch
		if (itsMasterIDCallback != null) {
			itsMasterIDCallback.cancel();
		}
		if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
			// Directly pulls the master id if available, otherwise the callback
			// is executed when the master id is received from the server.
			itsMasterIDCallback = new MasterIDFetchUICallback(pair-> {
				// A lambda has no this of its own, so this is the pane, the same monitor
				// primaryStudyChanged holds while it rebuilds the title.
				synchronized (this) {
					itsPrimaryStudyMasterID = pair.getPid();
					itsPrimaryStudyMasterIPID=pair.getIpid();
					updateApplicationTitlebar();
				}
			});
			PatientIDPair masterID =
					MasterIDManager.getMasterID(study, itsMasterIDCallback);
			itsPrimaryStudyMasterID = masterID.getPid();
			itsPrimaryStudyMasterIPID = masterID.getIpid();
			// In automation mode, records the time the master ID was obtained for this study in
			// the performance metrics.
			if (ViewerApplication.isArgumentPresent("automationMode")) {
				PerformanceMetrics.getInstance().addMasterIdDisplayTiming(study.getStudyInstanceUID(), System.currentTimeMillis());
			}
		}
	}

	/**
	 * Update the title bar, border or dockable panel when the matching preference changes.
	 * 
	 * @param key -- the preference key that changed
	 */
	public void preferenceChanged(String key) {
		// The key is the receiver of equals here, so it must not be null. Keys other than the six
		// listed are ignored.
		if (key.equals("appTitleToolBarItems")) {
			updateApplicationTitlebar();
		} else if ( key.equals("windowColorTheme") || 
				key.equals("secondaryViewerColorBorder") || 
				key.equals("secondaryViewerGrayBorder") ||
				key.equals("secondaryViewerBorderThickness")) {
			//Only redraw the border if the current viewer is a multiple instance viewer
			if (itsParent.isMultipleInstanceViewer()) {
				itsParent.drawMultipleInstanceBorder(this);
			}
		} else if (key.equals("appToolbarVisible")) {
			// Rereads the toolbar location preference and redocks the toolbar. In QC mode there is
			// no layered pane, so this does nothing.
			updateDockablePanel();
		}
	}

	/**
	 * The three EventNotifier methods delegate to the series window event manager and must not be
	 * called after dispose has cleared it.
	 */
	public void addListener(EventListener<SeriesWindowEvent> theEventListener) {
		itsSeriesWindowEventManager.addListener(theEventListener);
	}

	public void notifyListeners(final SeriesWindowEvent theEvent) {
		itsSeriesWindowEventManager.notifyListeners(theEvent);
	}

	public void removeListener(EventListener<SeriesWindowEvent> theEventListener) {
		itsSeriesWindowEventManager.removeListener(theEventListener);
	}

	// Used to debug memory leaks: the manager should have been disposed by now
	@SuppressWarnings("deprecation")
	@Override
	public void finalize() throws Throwable {
		// dispose clears the manager, so finding it still set at collection time means dispose
		// never ran for this pane.
		if (itsSeriesWindowEventManager != null) {
			itsLogger.warn("finalize: possible resource leaks");
		}
		super.finalize();
	}

	/**
	 * Frees the child managers and toolbar and unregisters both listeners. The primary study
	 * listener is removed through getOwner, so that line must stay ahead of itsParent = null; the
	 * QC branch also needs itsParent for isQCEditor. Only the top container and the layered pane
	 * are null-checked, so call this once. A colour bar update still queued when this runs finds a
	 * null study window manager and returns.
	 */
	public void dispose() {
		if(itsParent.isQCEditor()){
			itsQCEditorWindowPanel.freeInstance();
			itsQCEditorWindowPanel = null;
		}
		itsStudyWindowManager.freeInstance();
		itsStudyWindowManager = null;
		itsAppToolbar.dispose();
		itsAppToolbar = null;
		if (itsTopContainer != null) {
			itsTopContainer.removeAll();
			itsTopContainer = null;
		}
		PreferenceManager.getInstance().removePreferenceChangeListener(this);
		getOwner().getStudyManager().removePrimaryStudyChangeListener(this);  

		itsSeriesWindowEventManager.dispose();
		itsSeriesWindowEventManager = null;
		itsParent = null;

		if (itsCustomLayeredPane != null) {
			itsCustomLayeredPane.dispose();
			itsCustomLayeredPane = null;
		}
	}

	public ImageViewerContainer getOwner() {
		return itsParent;
	}

	public StudyWindowManager getStudyWindowManager() {
		return itsStudyWindowManager;
	}

	public AppToolbar getAppToolbar() {
		return itsAppToolbar;
	}

	/**
	 * To be used to determine if the colour bar is currently being displayed.
	 *
	 * @return true if the colour bar is being displayed, false if it isn't.
	 */
	public boolean isColourBarDisplayed() {
		// Checks whether the colour bar is currently a child of the lower panel instead of keeping
		// a flag. Canvas identity is compared because Component does not override equals. The
		// result is always false in QC mode, where there is no lower panel.
		boolean anIsColourBarDisplayed = false;

		if (itsLowerPanel != null) {
			// Search to see if the colour bar is already being displayed
			java.awt.Component[] aComponents = itsLowerPanel.getComponents();
			anIsColourBarDisplayed = Arrays.asList(aComponents).contains(itsColourBar);
		}

		return anIsColourBarDisplayed;
	}

	/**
	 * Retrieve colour bar state.
	 *
	 * @return the colour bar state .
	 */
	public ColourBarState getColourBarState() {
		return itsColourBarState;
	}

	/**
	 * Set colour bar state.
	 *
	 * @param theColourBarState -- the new colour bar state
	 */
	public void setColourBarState(ColourBarState theColourBarState) {
		// The new state takes effect later, once the doUpdateColourBar queued by updateColourBar
		// runs on the event thread.
		itsColourBarState = theColourBarState;

		updateColourBar();
	}

	/**
	 * Builds the title from these parts, in order: optional jailed and secondary prefixes; the
	 * patient fields listed in the appTitleToolBarItems preference, or a built-in default list;
	 * then the non-diagnostic label or disclaimer. Without a study, the plain application name
	 * replaces the patient fields. It reads the master ID fields, which the fetch callback writes
	 * while holding this pane's lock.
	 */
	public void updateApplicationTitlebar() {
		Study aStudy = getOwner().getStudyManager().getPrimaryStudy();

		StringBuilder aBuffer = new StringBuilder(128);
		//Prefix the application title bar when opened in jailed image viewer mode
		if(getOwner().getStudyManager().isJailedImageViewerMode()) {
			aBuffer.append("JAILED IMAGE VIEWER").append(" - ");
			itsLogger.debug("This is a Jailed Image Viewer");

		}
		//Indicate that this is a secondary viewer
		if(getOwner().getStudyManager().isSecondaryViewerLinkFlagMode()) {
			aBuffer.append("SECONDARY STUDY VIEWER").append(" - ");
			itsLogger.debug("This is a Secondary Study Viewer");
		}

		//Extracting study object from current qc study in case of external launch.
		if(null == aStudy && itsParent.isQCEditor() && null != itsQCEditorWindowPanel
				&& itsQCEditorWindowPanel.isExternalLaunch()) {
			aStudy = itsQCEditorWindowPanel.getCurrentStudy().getStudy();
		}

		if(aStudy != null) {
			// Tries the stored preference first and then the default button for the same key. The
			// hard-coded list below is used only when the chosen button has no items.
			ToolBarButton anAppTitlebarPrefs =
					PreferenceManager.getInstance().getPreferenceAsToolBarButton("appTitleToolBarItems");
			if (anAppTitlebarPrefs == null) {
				anAppTitlebarPrefs = ToolBarPreferences.getDefaultToolBarButton("appTitleToolBarItems");
			}

			ToolBarDescItem[] aToolBarDescItems = anAppTitlebarPrefs.getToolBarDescItems();

			if (aToolBarDescItems == null) {
				// Default order: name, birth date, sex, local IPID, local MRN, all visible.
				aToolBarDescItems = new ToolBarDescItem[5];        
				aToolBarDescItems[0] = new ToolBarDescItem("PatientName", true);
				aToolBarDescItems[1] = new ToolBarDescItem( "PatientBirthdate", true);
				aToolBarDescItems[2] = new ToolBarDescItem( "PatientSex", true);
				aToolBarDescItems[3] = new ToolBarDescItem( "IPID", true);
				aToolBarDescItems[4] = new ToolBarDescItem( "PatientMRN", true);
				itsLogger.debug("Title items not in preferences. Use default.");
			}

			// Each visible item adds its text, passed through applyBlindReader except in the QC
			// editor; a null value becomes empty text. Items are joined with no separator unless a
			// GAP item supplies one. A GAP is dropped while the title is still empty, so the title
			// never starts with one.
			for (int anIndex = 0; anIndex < aToolBarDescItems.length; anIndex ++) {
				boolean aVisible = aToolBarDescItems[anIndex].getVisible();
				String aField = aToolBarDescItems[anIndex].getFieldTag();
				int dicomTag = aToolBarDescItems[anIndex].getTag();
				if (aVisible) {
					String aValue = ClientDisplayUtils.getTextField(aStudy, aField);
					//Blind reader masking is not applied in the QC editor
					if(!itsParent.isQCEditor()){
						aValue = BlindReaderUIUtilities.applyBlindReader(aValue, dicomTag);
					}
					if (aValue == null) {
						aValue = "";
					}
					if ("GAP".equals(aField)) {
						if (aBuffer.length() > 0) {
							aBuffer.append(aValue);   
						}
					} else if (aField.equals("PatientSex")) {
						// When banner formatting is on, sex and birth date get a label. The birth
						// date is then followed by the patient age in parentheses, but only if an
						// age can be worked out from the study date, stored age and birth date.
						if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
							aBuffer.append(ClientDisplayUtils.getLabel("Patient.Banner.Sex")).append(" ");
						}
						aBuffer.append(aValue);
					} else if (aField.equals("PatientBirthdate")) {
						if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
							aBuffer.append(ClientDisplayUtils.getLabel("Patient.Banner.Born")).append(" ");
						}
						aBuffer.append(aValue);
						if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
							String patientAge = ClientDisplayUtils.getPatientAge(aStudy.getStudyDate(),aStudy.getPatientAge(), aStudy.getPatientBirthDate());
							if(!StringUtils.isNullOrEmpty(patientAge)) {
								aBuffer.append(" (" + patientAge + ")");
							}
						}
					} else if (aField.equals("PatientMRN")) {
						// A PatientMRN item can expand to three parts in this order: local MRN,
						// master IPID, master MRN detail, each switched on by a MasterIDManager
						// flag. GAP text goes before a part only when an earlier part was written.
						// For example, with local ID off and both master flags on, the result is
						// master IPID, gap, master MRN detail.
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
						boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
						// Render Local MRN
						if(displayLocalID) {
							if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								aBuffer.append(ClientDisplayUtils.getLabel("Patient.LocalID")).append(" ");
							}
							aBuffer.append(aValue);
						}
						// Render Master IPID
						if(displayMasterIPID) {
							if(displayLocalID) {
								aBuffer.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								aBuffer.append(ClientDisplayUtils.getLabel("Patient.MasterIPID")).append(" ");
							}
							// A null master field is replaced with empty text in the field itself,
							// so later rebuilds also see empty text.
							if(itsPrimaryStudyMasterIPID == null)
							{
								itsPrimaryStudyMasterIPID = "";
							}
							aBuffer.append(itsPrimaryStudyMasterIPID);
						}
						// Render Master MRN
						if(displayMasterID) {
							if(displayLocalID || displayMasterIPID) {
								aBuffer.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							if(itsPrimaryStudyMasterID== null){
								itsPrimaryStudyMasterID = "";
							}
							aBuffer.append(ClientDisplayUtils.getMasterMRNDetail(itsPrimaryStudyMasterID, true));
						}
					}else if (aField.equals("IPID")) {
						// When local IDs are hidden, a visible IPID item writes nothing, and the
						// index is bumped so the loop also skips the next item, whatever it is.
						// With the default list, that next item is PatientMRN, so the whole MRN
						// entry, including any master IDs, is left out.
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						if(displayLocalID) {
							if(ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								aBuffer.append(ClientDisplayUtils.getLabel("Patient.LocalIPID")).append(" ");
							}
							aBuffer.append(aValue);
						}else{
							anIndex++; // Skip the following item as well
						}

					}else if("StudyIcon".equalsIgnoreCase(aField) )
					{
						if(!aValue.isEmpty())
							aBuffer.append(aValue);
					}else {
						aBuffer.append(aValue);
					}
				}
			}
		} else {
			aBuffer.append("Merge PACS Viewer");
		}
		// The label or disclaimer is omitted only for a QC editor whose panel already exists.
		if(!itsParent.isQCEditor() || null == itsQCEditorWindowPanel ) {
			if (PreferenceManager.getInstance().getServerConfiguration().isViewerInNonDiagnosticMode()) {
				aBuffer.append(NON_DIAGNOSTIC_PREFIX).append(NON_DIAGNOSTIC_LABEL);
			} else {
				aBuffer.append(DISCLAIMER_LABEL);
			}
		}
		// Set the title
		itsParent.setTitle(aBuffer.toString());
	}
	
	/**
	 * Deletes the file at the presentation root, then the studyInstanceUID folder, then SP, then
	 * uniqueFileName plus .sp.xml. File.delete reports failure by returning false rather than
	 * throwing, and that result is not passed back.
	 */
	public static void deleteStudyPresentation(String studyInstanceUID, String uniqueFileName)
	{
		File theSP=new File(ImageViewerContentPane.m_psDir, 
				studyInstanceUID + File.separator + "SP" + File.separator + uniqueFileName + ".sp.xml");
		theSP.delete();
	}
	
	/**
	 * Lists the names of files ending in .sp.xml in the study's SP folder, with the suffix kept.
	 * It returns null both when the folder cannot be listed (File.list returns null for a missing
	 * folder) and when nothing matches, so callers never receive an empty array.
	 */
	public static String[] getAvailableStudyPresentations(String studyInstanceUID) 
	{
		File dir = new File(ImageViewerContentPane.m_psDir, 
				studyInstanceUID + File.separator + "SP");
		String[] children = null;
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".sp.xml");
			}
		};
		
		children = dir.list(filter);
		if( children!=null && children.length==0 )
		{
			children=null;
		}
		return children;	
	}

	/**
	 * The same folder that the neighbouring methods build inline.
	 */
	public static File getStudyPresentationFolder(String studyInstanceUID) {
		return new File(ImageViewerContentPane.m_psDir, studyInstanceUID + File.separator + "SP");
	}
	
	/**
	 * Choosing the most recent presentation from that folder is left to DICOMGSPSFileFilter.
	 */
	public static StudyGSPS getMostRecentStudyGSPS(String studyInstanceUID) {
		File dir = getStudyPresentationFolder(studyInstanceUID);
		DICOMGSPSFileFilter dcmPSFileFilter = new DICOMGSPSFileFilter(dir);
		return dcmPSFileFilter.getRecentStudyGSPS();
	}

	/**
	 * Returns the name, without .sp.xml, of the matching file with the latest modification time,
	 * or null when there is none. Only a strictly newer time replaces the current pick, so ties
	 * keep the earlier file: times 5, 9, 9 pick the second file. replace removes every occurrence
	 * of the suffix, so a.sp.xml gives a.
	 */
	public static String getMostRecentStudyPresentation(String studyInstanceUID)
	{
		File dir = new File(ImageViewerContentPane.m_psDir, 
				studyInstanceUID + File.separator + "SP");
		File[] children = null;
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".sp.xml");
			}
		};
		
		children = dir.listFiles(filter);
		int mostRecentSP=0;
		if( children!=null && children.length!=0 )
		{
			for(int i=1;i<children.length;i++)
			{
				if( children[i].lastModified()>children[mostRecentSP].lastModified() )
					mostRecentSP=i;
			}
			
			return children[mostRecentSP].getName().replace(".sp.xml", "");	
		}
		
		return null;	
	}


	//
	/// methods for handling XML data
	//
	private final String LAYOUT_ROWS_TAG = "StudyLayoutRows";
	/**
	 * Names of the child elements that readXML reads for the study grid's row and column counts.
	 */
	private final String LAYOUT_COLS_TAG = "StudyLayoutCols";			
	/**
	 * Node name reported by getXMLNodeName: the fully qualified class name.
	 */
	private static final String NODE_NAME = ImageViewerContentPane.class.getName();
	public String getXMLNodeName(){ return NODE_NAME; }
	/**
	 * Expects single row and column children holding integers; Integer.parseInt throws
	 * NumberFormatException otherwise. It also takes any number of study window elements. A rows
	 * value of 2 and cols value of 3 give a 2x3 LayoutModel, which is passed with the window nodes
	 * to the study window manager.
	 */
	public void readXML(Node node){
		int rowsStudyLayout = Integer.parseInt(ParseXML.getTagText(ParseXML.findSingleChildElement(node, LAYOUT_ROWS_TAG)));
		int colsStudyLayout = Integer.parseInt(ParseXML.getTagText(ParseXML.findSingleChildElement(node, LAYOUT_COLS_TAG)));
		Node[] studyWindowsNodes = ParseXML.findMultipleChildElement(node, StudyWindow.NODE_NAME);

		LayoutModel newLayout = new LayoutModel(rowsStudyLayout, colsStudyLayout );
		itsStudyWindowManager.restoreState(newLayout, studyWindowsNodes);
	}
	/**
	 * Opens the named file and hands the stream to parse(InputStream), which closes it after a
	 * successful parse. A missing file throws FileNotFoundException before any parsing starts.
	 */
	public void parse(String filename) throws FileNotFoundException {
		this.parse(new FileInputStream(filename));
	}
	/**
	 * Parses without validation, with external general and parameter entities switched off and
	 * entity references left unexpanded. Any parsing or setup error is printed and the layout is
	 * left unchanged. The document must contain exactly one ImageViewerContentPane element
	 * anywhere; zero or several are logged at info level and ignored.
	 */
	public void parse(InputStream inputStream) {
		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(inputStream);
			inputStream.close();
		} catch (Exception e) { e.printStackTrace(); }
		if (doc == null) {
			return;
		}
		NodeList scratchList = doc.getElementsByTagName("ImageViewerContentPane");
		int nodeCount = scratchList.getLength();
		if ( nodeCount != 1 ) {
			if ( itsLogger.isInfoEnabled() ) {
				itsLogger.info("parse: invalid syntax");
			}
			return;
		}
		readXML(scratchList.item(0));
	}

	/**
	 * Restores the state of this instance of ImageViewerContentPane from the received persistent blob and begins loading the series.
	 *
	 * @param theImageViewerContentPaneBlob -- the persisted blob
	 */
	public synchronized void restoreWindowState(ImageViewerContentPaneBlob theImageViewerContentPaneBlob) {
		if (itsStudyWindowManager != null) {
			itsStudyWindowManager.restoreWindowState(theImageViewerContentPaneBlob.getStudyWindowManagerBlob());
		}
	}

	/**
	 * Persistent form of a pane's state, holding only the study window manager's blob. It can be
	 * built from a live pane, from an XML node, or from a study and one presentation series. It
	 * writes itself as that inner blob wrapped in an ImageViewerContentPaneBlob element.
	 */
	public static class ImageViewerContentPaneBlob implements XMLObject {
		/**
		 * Node name to use for this object.
		 */
		public static final String IMAGE_VIEWER_CONTENT_PANE_BLOB_NODE_NAME = "ImageViewerContentPaneBlob";
		private StudyWindowManager.StudyWindowManagerBlob itsStudyWindowManagerBlob;

		/**
		 * Constructor.
		 *
		 * @param theImageViewerContentPane -- the persisting instance of ImageViewerContentPane
		 *
		 * @throws StudyPresentationStep.saveLocalStudyPresentationStateException -- if there is an error preparing the blob for persistance.
		 */
		public ImageViewerContentPaneBlob(ImageViewerContentPane theImageViewerContentPane) throws StudyPresentationStep.saveLocalStudyPresentationStateException {
			// Any failure while the study window manager builds its own blob propagates out of
			// this constructor.
			itsStudyWindowManagerBlob = new StudyWindowManager.StudyWindowManagerBlob(theImageViewerContentPane.getStudyWindowManager());
		}

		/**
		 * Constructor.
		 *
		 * @param theXmlNode -- the node containing the serialized object content.
		 */
		public ImageViewerContentPaneBlob(Node theXmlNode) {
			// Delegates to readXML, which looks for a single StudyWindowManagerBlob child of the
			// node.
			readXML(theXmlNode);
		}
		/**
		 * Constructor for a blob built from a study and one of its presentation series.
		 *
		 * @param theStudy  -- the study
		 * @param theSeries -- the presentation series
		 */
		public ImageViewerContentPaneBlob(Study theStudy, PRSeries theSeries) {
			itsStudyWindowManagerBlob = new StudyWindowManager.StudyWindowManagerBlob(theStudy, theSeries);

		}

		/**
		 * Retrieve study window manager blob.
		 *
		 * @return the study window manager blob for this instance of ImageViewerContentPane.
		 */
		public StudyWindowManager.StudyWindowManagerBlob getStudyWindowManagerBlob() {
			return itsStudyWindowManagerBlob;
		}

		/**
		 * Persists this object using the received print stream.
		 *
		 * @param thePrintStream -- the print stream
		 * @param theSeriesInfo  -- the series info

		 */
		public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo) {
			// Writes the start tag, then the inner blob's own XML, then the end tag. Series info
			// is passed through unchanged and may be null, as writeXML(XMLPrintStream) passes.
			thePrintStream.print( XMLUtility.startTag(getNodeName()));

			itsStudyWindowManagerBlob.writeXML(thePrintStream, theSeriesInfo);

			thePrintStream.print(XMLUtility.endTag(getNodeName()));

		}


		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.torvodor.presentation.xml.XMLObject#getNodeName()
		 */
		public String getNodeName() {
			return IMAGE_VIEWER_CONTENT_PANE_BLOB_NODE_NAME;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.torvodor.presentation.xml.XMLObject#readXML(org.w3c.dom.Node)
		 */
		public void readXML(Node theXmlNode) {
			Node aStudyWindowManagerBlob = XMLUtility.findSingleChildElement(theXmlNode, "StudyWindowManagerBlob");

			itsStudyWindowManagerBlob = new StudyWindowManager.StudyWindowManagerBlob(aStudyWindowManagerBlob);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torvodor.presentation.xml.XMLObject#writeXML(com.torvodor.presentation.xml.XMLPrintStream)
		 */
		public void writeXML(XMLPrintStream thePrintStream) {
			writeXML(thePrintStream, null);
		}

		/**
		 * Invoked to allow this object to release any resources it is holding onto.
		 */
		public void dispose() {
			if (itsStudyWindowManagerBlob != null) {
				itsStudyWindowManagerBlob.dispose();
			}
		}
	}




	/**
	 * Returns -1 when there is no study window manager, which keeps that case apart from zero
	 * viewed images.
	 */
	public int getPrimaryStudyViewedImageCount() {
		int aViewedImageCount = -1;
		if (itsStudyWindowManager != null) {
			aViewedImageCount = itsStudyWindowManager.getPrimaryStudyViewedImageCount();
		}

		return aViewedImageCount;
	}

	/**
	 * Forwards a presentation state change to the study window manager; this is a no-op after
	 * dispose.
	 */
	public void presentationStateChanged(String thePSChangedBy) {
		if (itsStudyWindowManager != null) {
			itsStudyWindowManager.presentationStateChanged(thePSChangedBy);
		}
	}

	/**
	 * This method can be called when the state of the colour bar might have changed.  It has the responsibility of making sure that the colour bar is displayed/hidden/updated appropriately.
	 */
	public void updateColourBar() {
		// Does no colour bar work itself. It asks the event thread to queue one doUpdateColourBar
		// unless one is already queued. Off the event thread, invokeAndWait blocks the caller only
		// until that check has run, not until the update finishes. For example, three calls in a
		// row on the event thread queue a single update, which sees the final state.
		Runnable aRunnable = new Runnable() {
			public void run() {
				if (!itsUpdateColourBarPending) {
					itsUpdateColourBarPending = true;

					Runnable aNotherRunnable = new Runnable() {
						public void run() {
							// The flag is cleared before the update runs, so a request made during
							// doUpdateColourBar queues a fresh update instead of being lost.
							itsUpdateColourBarPending = false;
							doUpdateColourBar();
						}
					};

					SwingUtilities.invokeLater(aNotherRunnable);
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(aRunnable);
			} catch (Exception e) {
				// We don't really care if this thing fails.
			}
		}
	}

	/**
	 * This method does the actual colour bar update.
	 */
	private void doUpdateColourBar() {
		// Returns early once dispose has cleared the manager, which covers an update queued just
		// before disposal.
		if (itsStudyWindowManager == null) {
			return;
		}
		
		// Determine all of the unique colour map names being displayed
		List<String> aColourMapsDisplayed = new ArrayList<>();		
		// Visits only visible study windows that have a series window manager, and within them
		// only visible series windows that have an image set. A 3D window adds its own colour map
		// names, two for a SeriesMprFusionWindow and one otherwise, with null counted as
		// greyscale. Any other series window adds greyscale. Each name is kept once, in first-seen
		// order.
		for (StudyWindow aStudyWindow: itsStudyWindowManager.getWindows()) {
			if (aStudyWindow == null || !aStudyWindow.isVisible() || aStudyWindow.getSeriesWindowManager() == null) {
				continue;
			}

			for (DragAndDropWindow aDragAndDropWindow: aStudyWindow.getSeriesWindowManager().getWindows()) {	
				if ( !(aDragAndDropWindow instanceof AbstractSeriesWindow) || !aDragAndDropWindow.isVisible()) {
					continue;
				}

				AbstractSeriesWindow aSeriesWindow = (AbstractSeriesWindow) aDragAndDropWindow;
				if(aSeriesWindow.getImageSet() == null) {
					continue;
				}

				if (aSeriesWindow instanceof AbstractSeries3DWindow) {
					AbstractSeries3DWindow a3dWindow = (AbstractSeries3DWindow) aSeriesWindow;

					int numImages = (aSeriesWindow instanceof SeriesMprFusionWindow) ? 2 : 1;
					for (int i = 0; i < numImages; i++) {
						String aColourMapName = a3dWindow.getColourMapName(i);
						if (aColourMapName == null) {
							aColourMapName = GREYSCALE_COLOUR_MAP;
						}
						if (!aColourMapsDisplayed.contains(aColourMapName)) {
							aColourMapsDisplayed.add(aColourMapName);
						}
					}
				} else if (!aColourMapsDisplayed.contains(GREYSCALE_COLOUR_MAP)) {
					aColourMapsDisplayed.add(GREYSCALE_COLOUR_MAP);
				}
			}
		}

		// Determine whether the colour bar should be displayed
		boolean aDisplayColourBar = false;
		// FORCED_ON always shows the bar and FORCED_OFF never does. AUTO shows it when there are
		// two or more maps, or a single map that is not greyscale. For example, greyscale windows
		// plus one 3D window with a colour map give two maps, so AUTO shows the bar.
		if (itsColourBarState == ColourBarState.FORCED_ON) {
			aDisplayColourBar = true;
		} else if (itsColourBarState == ColourBarState.AUTO) {
			if (aColourMapsDisplayed.size() > 1 ||
				(aColourMapsDisplayed.size() == 1 && !aColourMapsDisplayed.get(0).equals(GREYSCALE_COLOUR_MAP)))
			{
				aDisplayColourBar = true;
			}
		}

		// Display or hide the colour bar
		if (aDisplayColourBar) {
			itsColourBar.setColourMaps(aColourMapsDisplayed);

			// The width is MAX_COLOURBAR_SIZE of the screen width, halved when fewer than two maps
			// are listed. On a 1920-pixel-wide screen that is 48 pixels, or 24 for a single map.
			// The study window manager is told the reserved width only when it differs from the
			// current value.
			int aWidth = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() * MAX_COLOURBAR_SIZE);
			if (aColourMapsDisplayed.size() < 2) {
				// If only one colour is being drawn, make the colour bar half as wide
				aWidth = aWidth / 2;
			}

			if (itsStudyWindowManager.getSpaceForColourbar() != aWidth) {
				itsStudyWindowManager.setSpaceForColourbar(aWidth);
			}

			// The height follows the pane's current height. The bar is added to the east side of
			// the lower panel only if it is not already there, so repeated updates do not add it
			// twice.
			itsColourBar.setPreferredSize(new Dimension(aWidth, getHeight()));
			if (!isColourBarDisplayed()) {
				itsLowerPanel.add(itsColourBar, BorderLayout.EAST);
			}

			itsLowerPanel.revalidate();
			itsLowerPanel.repaint();
		} else {
			// Hiding sets the reserved space to zero and removes the bar only if it is present.
			// Revalidation happens only when something was actually removed.
			if (itsStudyWindowManager.getSpaceForColourbar() != 0) {
				itsStudyWindowManager.setSpaceForColourbar(0);
			}
			if (isColourBarDisplayed()) {
				itsLowerPanel.remove(itsColourBar);

				itsLowerPanel.revalidate();
				itsLowerPanel.repaint();
			}
		}

		// Toolbar toggle state is refreshed at the end of every update, whether the bar was shown,
		// hidden or left as it was.
		itsAppToolbar.updateToggleButtonState();
	}

	/**
	 * Reads appToolbarLocation, falling back to the preference manager's default, and converts it
	 * with Enum.valueOf. valueOf throws IllegalArgumentException for text that matches no
	 * DisplayLocation constant.
	 */
	public EnumPreferenceTypes.DisplayLocation getDisplayLocation() {
		String aPrefValue = PreferenceManager.getInstance().getPreference("appToolbarLocation",
				PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION);
		return EnumPreferenceTypes.DisplayLocation.valueOf(aPrefValue);
	}

	public void updateDockablePanel() {
		if (itsCustomLayeredPane != null) {
			itsCustomLayeredPane.updateDockablePanel(getDisplayLocation());
		}
	}

	/**
	 * Passes the same visibility to the layered pane once for each visible study window, and not
	 * at all when none is visible.
	 */
	public void showOrHideDockableStatus(boolean visibility) {
		for (StudyWindow aStudyWindow: itsStudyWindowManager.getWindows()) {
			if (aStudyWindow == null || !aStudyWindow.isVisible()) {
				continue;
			}
			itsCustomLayeredPane.showOrHideDockableStatus(visibility);
		}
	}

	/**
	 * Reserves an unused 1x1 canvas from the parking lot, where components can be
	 * parked while the layout changes. Return it with {@link #returnParkedCanvas(Canvas)}.
	 */
	public Canvas reserveParkedCanvas() {
		// Returns null only in the case the parking lot logs as an error.
		return itsParkingLot.reserveCanvas();
	}
	/**
	 * Makes the canvas available again where it sits in the panel tree. A canvas that was never
	 * reserved is ignored.
	 */
	public void returnParkedCanvas(Canvas canvas) {
		itsParkingLot.returnCanvas(canvas);
	}
	
	/**
	 * Tree of spare 1x1 canvases. Each level is a BorderLayout panel with one canvas west and one
	 * east, plus, once both are reserved, a nested panel in the centre holding two more.
	 * canvasesInUse records which canvases are lent out. Returned canvases are reused in place,
	 * and panels are never removed.
	 */
	private class ParkingLot extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Membership is by identity, because Canvas inherits equals and hashCode from Object.
		 */
		private final Set<Canvas> canvasesInUse = new HashSet<>();
		
		public ParkingLot() {
			super(new BorderLayout());
			add(newCanvas(), BorderLayout.WEST);
			add(newCanvas(), BorderLayout.EAST);
		}
		public Canvas reserveCanvas() {
			return reserveCanvas( this ) ;
		}
		public void returnCanvas(Canvas canvas) {
			if( canvasesInUse.contains( canvas ) )
				canvasesInUse.remove( canvas ) ;
			
		}
		private Canvas newCanvas() {
			Canvas canvas = new Canvas();
			canvas.setSize(1,1);
			
			return canvas;
		}
		/**
		 * Looks for a free canvas west, then east, then recursively in the centre panel, and marks
		 * the one found as in use. On a fresh lot, the first call takes the root's west canvas.
		 * The second takes its east canvas and, with both now taken and no centre panel yet, adds
		 * a nested panel with two new canvases. The third call finds both root canvases busy and
		 * takes the nested panel's west canvas.
		 */
		private Canvas reserveCanvas(JPanel panel) {
			Canvas canvas = null;
			LayoutManager layoutManager = panel.getLayout();
			if (layoutManager instanceof BorderLayout) {
				BorderLayout borderLayout = (BorderLayout) layoutManager;
				Component westCanvas = borderLayout.getLayoutComponent(BorderLayout.WEST);
				Component eastCanvas = borderLayout.getLayoutComponent(BorderLayout.EAST);
				Component centerPanel = borderLayout.getLayoutComponent(BorderLayout.CENTER);
				if (westCanvas instanceof Canvas && ( ! canvasesInUse.contains((Canvas)westCanvas) ) ) {
					// found 1st available leaf => mark it as used.
					canvas = (Canvas)westCanvas;
					canvasesInUse.add(canvas);
				} else if (eastCanvas instanceof Canvas && ( ! canvasesInUse.contains((Canvas)eastCanvas) ) ) {
					// found 2nd available leaf => mark it as used.
					canvas = (Canvas)eastCanvas;
					canvasesInUse.add(canvas);
				} else if (centerPanel instanceof JPanel) {// look in the nested center panel
					// A canvas found deeper is neither of this level's canvases, so the growth
					// check below does nothing at this level.
					canvas = reserveCanvas((JPanel)centerPanel);
				}else {
					itsLogger.error("Should never fail to find an unused canvas.");
				}
				
				// once both canvases of this panel are in use, nest a new panel with two fresh canvases
				if( ( canvas == eastCanvas || canvas == westCanvas ) && centerPanel == null
						&& canvasesInUse.contains((Canvas) westCanvas) 
						&& canvasesInUse.contains((Canvas) eastCanvas))
				{
					JPanel newPanel = new JPanel(new BorderLayout());
					newPanel.add(newCanvas(), BorderLayout.WEST);
					newPanel.add(newCanvas(), BorderLayout.EAST);
					panel.add(newPanel, BorderLayout.CENTER);
				}
			}
			return canvas;
		}
	}

	/**
	 * Enum of the possible states for the colour bar.
	 */
	public enum ColourBarState {
		/**
		 * The colour bar will be automatically displayed when necessary, and not displayed otherwise.
		 */
		AUTO,

		/**
		 * The colour bar will be forced on (even if it would normally not be displayed in AUTO mode).
		 */
		FORCED_ON,

		/**
		 * The colour bar will be forced off (even if it would normally be displayed in AUTO mode).
		 */
		FORCED_OFF;
	}
}
