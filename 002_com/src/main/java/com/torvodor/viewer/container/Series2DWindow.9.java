package com.torvodor.viewer.container;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.viewer.app.AutoScrollController;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.abstractseries.SetMouseMode;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.SeriesWindowTitleButtonBar;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener,
        EventListener<SeriesWindowEvent>, KeyListener {

	private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);
	private static boolean fallbackRulesRetrieved = false;
	private static Rule modalityLutFallbackRule = null;
	private static Rule voiLutFallbackRule = null;

	// Sub pane and state containers.
	private ImageWindowManager m_imageWindowManager;
	private StudyIPS m_studyIPS;
	private TitleButtonBar m_titleButtonBar;
	private SeriesDropTarget m_seriesDropTarget;
	private TorvodorDragSource m_seriesDragSource;
	private TorvodorTransferable m_dndTransferable;
	private CineController m_cineController;
	private AutoScrollController m_AutoScrollController;
	private MouseModeSet m_mouseModeHandler;

	private String itsWindowTitleString = "";

	private WindowLevelPresetData itsDefaultPresetForModality;
	private boolean itsAutoCineModalityPreference;

	/**
	 * Copy of the selected image window's presentation state, kept so that its window/level,
	 * zoom and pan values can be carried over to the shared presentation state.
	 */
	private PresentationState itsClonedOldPresentationState = null;

	/**
	 * The clone is replaced only when there is a selected window, an image set and a presentation
	 * state. Otherwise the previous clone, possibly null, is kept.
	 */
	private void cloneSelectedImageWindowPS(ReadOnlyImageSet imageSet) {
		ImageWindow availableWindow = getSelectedImageWindow();
		if (availableWindow != null && imageSet != null) {
			PresentationState oldPresentationState = availableWindow.getPresentationState();
			if (oldPresentationState != null) {
				itsClonedOldPresentationState = oldPresentationState.clone();
			}
		}
	}
	private boolean itsPreserveWindowLevelMode = false;


	//TODO: Place in window style class
	private static class EmptyWindowSimpleLineBorder extends LineBorder {

		private static final long serialVersionUID = 957455992148928140L;

		public EmptyWindowSimpleLineBorder() {
			super(new java.awt.Color(0x80, 0x80, 0x80), 1);
		}

		/**
		 * Only the bottom and right edges are drawn, so neighbouring empty windows share a single
		 * grey line.
		 */
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color aColor = g.getColor();
			g.setColor(this.lineColor);

			g.drawLine(x + 1, y + height - 1, width - 1, y + height - 1);
			g.drawLine(x + width - 1, 0, x + width - 1, height - 1);

			// Restoring the color keeps later painting on this Graphics unaffected.
			g.setColor(aColor);
		}

	}

	private boolean canModifyPresentation = true;

	/**
	 * Stacking applies only to the primary study window when MG prior scrolling is supported. In
	 * paired mode, only a series from a study other than the primary one is stacked. Outside
	 * paired mode, every series is stacked.
	 */
	private void setViewportForStackingMode(final ReadOnlyImageSet imageSet) {
		if (getOwner() != null) {
			StudyWindow aStudyWindow = getOwner().getOwner();
			if (aStudyWindow != null) {
				StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
				StudyManager aStudyManager = getStudyManager();
				if (aStudyWindowManager != null && imageSet != null && imageSet.getStudy() != null
						&& aStudyManager != null && aStudyManager.getPrimaryStudyUID() != null
						&& aStudyManager.isScrollMGPriorsSupport() && aStudyWindowManager.isPrimaryStudyWindow(aStudyWindow)) {
					if (getStudyManager().isPairedViewportStackingMode()) {
						setScrollMGStack(!getStudyManager().getPrimaryStudy().getStudyInstanceUID().equals(imageSet.getStudy().getStudyInstanceUID()));
					} else {
						setScrollMGStack(true);
					}
				}
			} else {
				m_logger.warn("Study Window is null");
			}
		} else {
			m_logger.warn("itsSeriesWindowManager is null");
		}
	}

	/**
	 * Looks up the ImageFrameIPS of the first frame of the first image in the specified image set.
	 *
	 * @param theImageSet the image set
	 * @return the first image frame's ImageFrameIPS, or null if it cannot be found
	 */
	private ImageFrameIPS getFirstImageFrameIPS(final ReadOnlyImageSet theImageSet) {
		// The frame count is checked before element 0 is read. An empty set gives null.
		if (theImageSet != null && theImageSet.getImageFrameCount() > 0) {
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			if (anImageSetElement != null) {
				Image anImage = anImageSetElement.getImage();
				if (anImage != null && anImage.getOwner() != null) {
					StudyIPS aStudyIPS = getStudyIPS(theImageSet.getStudy().getStudyInstanceUID());
					SeriesIPS aSeriesIPS = aStudyIPS.getSeriesIps(anImage.getOwner().getSeriesInstanceUID());
					if (aSeriesIPS != null) {
						return aSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Sets up sharing of the window level.  Without a cloned presentation state, a manual window level
	 * is copied into the shared presentation state; with one, the clone takes over the first frame's
	 * window level, pan, zoom and presentation mode.
	 *
	 * @param theImageSet
	 */
	private void updateSharedImagePresentationStateWindowLevel(final ReadOnlyImageSet theImageSet, final
	WindowLevelImageOperation.WindowLevelType theWLType) {
		ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(theImageSet);
		if (imageFrameIps != null) {
			StudyIPS aStudyIPS = imageFrameIps.getParent().getParent();
			// Only a manual window level is pushed into the shared state, and only when no clone
			// exists. With a clone, the clone takes the first frame's values instead, and the
			// shared state is left as is.
			if (itsClonedOldPresentationState == null) {
				if (theWLType == WindowLevelImageOperation.WindowLevelType.MANUAL) {
					PresentationState sharedPS = aStudyIPS.getSharedPresentationState();
					imageFrameIps.getPresentationState().copyTo(sharedPS, false);
					sharedPS.setUserChangedWindowLevel(true); // maintain flag
				}
			}
			if (itsClonedOldPresentationState != null) {
				// setWindowLevel takes the width first, then the center, which is the reverse of
				// the usual center/width order.
				itsClonedOldPresentationState.getWindowLevel().setWindowLevel(
						imageFrameIps.getPresentationState().getWindowLevel().getWindowWidth(),
						imageFrameIps.getPresentationState().getWindowLevel().getWindowCenter());
				Point aPanXY = imageFrameIps.getPresentationState().getZoomPan().getPanXY();
				if (aPanXY != null) {
					itsClonedOldPresentationState.getZoomPan().setPan(aPanXY.x, aPanXY.y);
				}
				itsClonedOldPresentationState.setZoomFactor(imageFrameIps.getPresentationState().getZoomPan().getZoom());
				itsClonedOldPresentationState.setPresentationMode(imageFrameIps.getPresentationState().getZoomPan().getPresentationMode());
			}
			aStudyIPS.setSharing(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES, StudyIPS.ShareLevel.STUDY);
		}
	}


	/**
	 * Copies the cloned window level, pan, zoom, presentation mode and invert into the study's shared
	 * {@link PresentationState} and shares it with the image set's first frame preferred.
	 *
	 * @param theImageSet
	 */
	private void updateActivePresentationStateWindowLevel(final ReadOnlyImageSet theImageSet, final
	WindowLevelImageOperation.WindowLevelType theWLType) {
		ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(theImageSet);
		if (imageFrameIps != null) {
			StudyIPS aStudyIPS = imageFrameIps.getParent().getParent();
			PresentationState sharedPS = aStudyIPS.getSharedPresentationState();
			if (itsClonedOldPresentationState != null) {
				sharedPS.getWindowLevel().setWindowLevel(
						itsClonedOldPresentationState.getWindowLevel().getWindowWidth(),
						itsClonedOldPresentationState.getWindowLevel().getWindowCenter());
				Point aPanXY = itsClonedOldPresentationState.getZoomPan().getPanXY();
				if (aPanXY != null) {
					sharedPS.getZoomPan().setPan(aPanXY.x, aPanXY.y);
				}
				sharedPS.setZoomFactor(itsClonedOldPresentationState.getZoomPan().getZoom());
				sharedPS.setPresentationMode(itsClonedOldPresentationState.getZoomPan().getPresentationMode());
				sharedPS.setInvert(itsClonedOldPresentationState.getInvert().isInvert());
			}
			sharedPS.copyAttributes(imageFrameIps.getPresentationState());

			if (itsClonedOldPresentationState != null) {
				// This runs after copyAttributes, so the frame's user-changed flag ends up equal
				// to the clone's.
				imageFrameIps.getPresentationState().setUserChangedWindowLevel(itsClonedOldPresentationState.isUserChangedWindowLevel());
			}

			// The set holds a single key, the first frame of the image set.
			Set<String> preferredImageFrames = new HashSet<String>(1);
			preferredImageFrames.add(imageFrameIps.getImageFrameIpsKey());
			// Copy so that removing INVERT does not change the shared constant set
			Set<StudyIPS.PresentationAttribute> viewingAttributes = new HashSet<StudyIPS.PresentationAttribute>(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES);
			// Invert is left out of study-level sharing, so the invert copied into the shared
			// state above is not spread to other frames by this call.
			viewingAttributes.remove(StudyIPS.PresentationAttribute.INVERT);

			aStudyIPS.setSharing(viewingAttributes, StudyIPS.ShareLevel.STUDY, preferredImageFrames);
		}
	}

	private void init(ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel theLayout) {

		// A call off the event thread is logged with a stack trace, but init still carries on.
		if (!SwingInvoker.isEventDispatchThread()) {
			m_logger.warn("init() called from non AWT Event Thread");
			Thread.dumpStack();
		}

		if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
			initDataCollectors();
		}

		// The fallback rules are looked up once for all windows. The flag is set even when a rule
		// name is empty or no rule is found, so a missing rule stays null and is not looked up
		// again by later windows.
		if (!fallbackRulesRetrieved) {
			ServerConfiguration serverConfig = PreferenceManager.getInstance().getServerConfiguration();
			ClientSideRuleContext ruleContext = getStudyManager().getRuleContext();
			String modalityLutFallbackRuleName = serverConfig.getTorvodorServerProperty("Pacs.PresentationState.ModalityLutFallback.RuleName", "");
			if (!StringUtils.isNullOrEmpty(modalityLutFallbackRuleName)) {
				modalityLutFallbackRule = ruleContext.getRule(modalityLutFallbackRuleName, Rule.Type.BASIC);
			}
			String voiLutFallbackRuleName = serverConfig.getTorvodorServerProperty("Pacs.PresentationState.VoiLutFallback.RuleName", "");
			if (!StringUtils.isNullOrEmpty(voiLutFallbackRuleName)) {
				voiLutFallbackRule = ruleContext.getRule(voiLutFallbackRuleName, Rule.Type.BASIC);
			}
			fallbackRulesRetrieved = true;
		}

		// init expects no drop target or drag source yet, because both are created later in this
		// method. This is checked only when assertions are enabled.
		assert(m_seriesDropTarget == null);
		assert(m_seriesDragSource == null);

		setImageSet(imageSet);

		//Remove the old study IPS from the study if it no longer matches
		// the new study.
		if (m_studyIPS != null && !Objects.equals(m_studyIPS, studyIps)) {
			removeStudyIPS(m_studyIPS.getStudyInstanceUid());
			m_studyIPS = null;
		}

		if (imageSet != null) {

			setBorder(new EmptyBorder(0, 0, 1, 1));

			if (m_mouseModeHandler == null) {
				// Element 0 is read without a check, so the image set must hold at least one
				// image.
				m_mouseModeHandler = new SeriesWindowMouseModeSet(this, "series", imageSet.getImageSetElement(0).getImage().getOwner().getModality());
			} else {
				refreshMouseModeCycle();
			}

			Image aFirstImage = imageSet.getImageSetElement(0).getImage();
			Series tmpSeries = aFirstImage.getOwner();

			// Mark the SOPs in the series as active for MFRequestsManager
			MFRequestsManager mfRequestsManager = getStudyManager().getMFRequestsManager();
			for (Image image : imageSet.getImageList()) {
				mfRequestsManager.addActiveSOP(image.getServerIndependentSOPInstanceUID());
			}

			//Set up Study/Series info structures for any new study.
			if (imageSet.getStudy() == null) {
				m_logger.warn("tmpSeries.getOwner() is null");
			}

			String aStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
			if (studyIps == null) {
				m_logger.error("init(): A null Study IPS was passed in.");
			} else {
				// The study IPS is registered only when it changes, so calling init again with the
				// same IPS does not add it twice.
				if (!Objects.equals(studyIps, m_studyIPS)) {
					addStudyIPS(aStudyInstanceUID, studyIps);
					m_studyIPS = studyIps;
				}
			}

			// Make sure this series is properly added to the study IPS sharing.
			updateSharing();

			m_imageFrameCollection = imageSet;
			setImageSet(m_imageFrameCollection);

			assert(imageSet.equals(getImageSet()));

			// The modality default is applied only when the user has not already changed the
			// shared window level and preserve mode is off, so a user's window level survives
			// re-initialisation.
			if (imageSet.getStudy() != null && !itsPreserveWindowLevelMode && studyIps != null && !studyIps.getSharedPresentationState().isUserChangedWindowLevel()) {
			    itsDefaultPresetForModality = WindowLevelPresetManager.getwindowLevelPresetManager().getDefaultPresetForModality(StudyUtils.getFirstImagingModality(imageSet.getStudy()));

				if (!isContainedInQcEditor()) {
					if (studyIps != null && studyIps.getSharedPresentationState().isVOILUTAvailable(aFirstImage)) {
						try {
							DICOMDataObjectProxy aDICOMObject = aFirstImage.getDICOMObject();
							// If the image has a VOI LUT and an explanation, the first explanation
							// value becomes the preset name. Without an explanation, the system
							// generated level is used. On a proxy error, the window level mode is
							// left unchanged.
							if (aDICOMObject.getString("WindowCenterWidthExplanation") != null) {
								WindowCenterWidthExplanation aWindowCenterWidthExplanation = new WindowCenterWidthExplanation(aDICOMObject.getString("WindowCenterWidthExplanation"));
								String voiLUTPresetName = aWindowCenterWidthExplanation.getValue(0);
								setVOILUTPresetName(voiLUTPresetName);
							} else {
                                setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
                                setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
							}
						} catch (DICOMProxyException exc) {
							exc.printStackTrace();
						}
					} else if(itsDefaultPresetForModality != null) {
					    // Apply the modality's default preset as the window level mode.
						if ("Auto".equalsIgnoreCase(itsDefaultPresetForModality.getPresetName())) {
                            setWindowLevelMode(WindowLevelMenu.AUTOWL);
						} else if ("System Generated".equalsIgnoreCase(itsDefaultPresetForModality.getPresetName())) {
                            setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
						} else {
							setWindowLevelMode(itsDefaultPresetForModality.getPresetName());
						}
					} else {
						setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
                        setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
					}
				}
			}

			// Each init starts at the first frame.
			setCurrentImageFrameIndex(0);
			// Preference setting for Auto cine
			PreferenceManager aPrefManager = PreferenceManager.getInstance();
			this.itsAutoCineModalityPreference = aPrefManager.getPreferenceForModalityAsBoolean("autoCineMultiframeImage", tmpSeries.getModality(), true);

			// Initialize the auto-scroll controller.
			if (m_AutoScrollController == null) {
				m_AutoScrollController = new AutoScrollController(this);
			}

			//Initialize the cine controller.
			if (m_cineController == null) {
				m_cineController = new CineController(this);
			} else {
				m_cineController.updateControl();
			}
			boolean cineLoop = aPrefManager.getPreferenceForModalityAsBoolean("cineLoop", tmpSeries.getModality(), true);
			m_cineController.setCineLoop(cineLoop);

			// Set auto cine when this is a multi-frame image
			if (!isContainedInQcEditor()) {
				// Auto cine starts only for images with more than 5 frames. A 6-frame image starts
				// at 20 fps unless the controller's initial frame rate is automatic.
				if (aFirstImage.getNumberOfFrames() > 5 && this.itsAutoCineModalityPreference) {
					// Use a fixed frame rate unless the initial frame rate is automatic.
				    if (!m_cineController.isInitialFrameRateAuto()) {
						m_cineController.setFrameRate(20);
					}
					m_cineController.start();
					new SetMouseMode("mouseModeCine").execute(this);
				} else {
					// Otherwise, a running cine is stopped only for US, or for single-frame MG.
					// For other modalities, a cine that is already running keeps running.
					if (("US".compareToIgnoreCase(tmpSeries.getModality()) == 0) ||
							((aFirstImage.getNumberOfFrames() == 1) && "MG".compareToIgnoreCase(tmpSeries.getModality()) == 0)) {
						if (m_cineController.isRunning()) {
							m_cineController.stop();
							new SetMouseMode("mouseModeWindowLevel").execute(this); //switch to window/level mouse mode when auto cine stops
						}
					}
				}
			}

			if (isContainedInQcEditor()) {
				m_titleButtonBar = new SeriesWindowTitleButtonBar(this, "appToolBarQCWindow", imageSet.getStudy());
				TitledBorder aTitledBorder = new TitledBorder(canModifyPresentation ? "Modified Image" : "Original Image");
				// Set the correct size of the QC fonts
				int fontSize = FontIconSizeUtils.getFontPhysicalIconSize();
				aTitledBorder.setTitleFont(new Font("Arial", Font.BOLD, fontSize));
				aTitledBorder.setTitleColor(Color.WHITE);
				// 2 is TitledBorder.CENTER.
				aTitledBorder.setTitleJustification(2);
				setBorder(aTitledBorder);
			} else {
				m_titleButtonBar = new SeriesWindowTitleButtonBar(this, imageSet);
			}
			itsWindowTitleString = "";
			// In the QC editor the title bar is created but never added. It is still needed for
			// its drag source below.
			if (!isContainedInQcEditor()) {
				add(m_titleButtonBar, BorderLayout.NORTH);
			}
			// Create the drag source from the title bar's drag source.
			m_dndTransferable = new SeriesTransferable(this);
			m_seriesDragSource = new TorvodorDragSource(m_dndTransferable, m_titleButtonBar.getDragSource());

			// An existing manager is kept only when its layout has exactly one cell. In that case
			// it gets the new series through setSeriesData and theLayout is ignored, so a
			// multi-cell layout passed in is applied only when the manager is rebuilt.
			if (m_imageWindowManager != null && m_imageWindowManager.getLayoutModel().getNumCells() != 1) {
				remove(m_imageWindowManager);
				if (m_imageWindowManager != null) {
					m_imageWindowManager.freeInstance();
					m_imageWindowManager = null;
				}
			}
			LayoutModel layoutModel = (theLayout == null ? new LayoutModel(1, 1) : theLayout);

			if (m_imageWindowManager == null) {
				m_imageWindowManager = new ImageWindowManager(layoutModel, this, m_imageFrameCollection);
				m_imageWindowManager.setSpaceForColourbar(itsSpaceForColourbar);
				m_imageWindowManager.setSpaceForAppToolbar(itsSpaceForApptoolbar);
				m_imageWindowManager.setSpaceForThumbnailbar(itsSpaceForLeftThumbnailbar, EnumPreferenceTypes.DisplayLocation.LEFT);
				m_imageWindowManager.setSpaceForThumbnailbar(itsSpaceForRightThumbnailbar, EnumPreferenceTypes.DisplayLocation.RIGHT);
				add(m_imageWindowManager);
			} else {
				m_imageWindowManager.setSeriesData(m_imageFrameCollection);
			}

			// Overlay visibility follows the owning study window's settings.
			setDICOM6000OverlayVisible(getOwner().getOwner().isDICOM6000OverlayVisible());
			setDICOMOverlayVisible(getOwner().getOwner().isAllDICOMOverlayVisible());
			setSlicePositionIndicatorVisible(aPrefManager.getPreferenceForModalityAsBoolean("showSlicePositionIndicator", tmpSeries.getModality(), false));

			updateCADMarkings();
		} else {
			// An empty window still gets both controllers, so code that uses them does not meet
			// null. It also drops any image window manager it held.
			setBackground(Color.BLACK);
			setBorder(new EmptyWindowSimpleLineBorder());

			//Initialize the auto-scroll controller.
			if (this.m_AutoScrollController == null) {
				m_AutoScrollController = new AutoScrollController(this);
			}
			//Initialize the cine controller.
			if (this.m_cineController == null) {
				m_cineController = new CineController(this);
			}

			if (m_imageWindowManager != null) {
				//This window no longer shows a series, so release its image window manager.
				remove(m_imageWindowManager);
				m_imageWindowManager.freeInstance();
				m_imageWindowManager = null;
			}

			addKeyListener(this);
		}

		// The drop target is created in both branches, so an empty window still accepts a dropped
		// series.
		m_seriesDropTarget = new SeriesDropTarget(this);
	}

	public void updateCineControlIfMF(Image theImage) {
		//----- Default cine action for auto-scrolling through multi-frame images
		//----- should be done if this is multi-frame image, or if existing cine is running
		if (theImage != null && theImage.getNumberOfFrames() > 5 && this.itsAutoCineModalityPreference && this.m_cineController != null && this.m_cineController.isRunning() && !m_cineController.hasAttemptedToGetAutoFrameRateFromDICOM()) {
			//----- Update frame rate of existing cine control
			m_cineController.updateCineControllerAutoFrameRate(theImage);
		}
	}

	//When this window shows no series, moves focus to the first image window of another series window in the owner.
	@Override
	public void setSelected(boolean theState) {

		super.setSelected(theState);

		// super runs first. An empty window that is selected then hands focus to the first series
		// window in the owner that has an image window.
		if ((m_imageWindowManager == null) && theState) {
			DragAndDropWindow[] windows = getOwner().getWindows();
			for (int i = 0; i < windows.length; i++) {
				if ((windows[i] != null) && windows[i] instanceof Series2DWindow && (((Series2DWindow) windows[i]).getFirstImageWindow() != null)) {
					((Series2DWindow) windows[i]).getFirstImageWindow().requestFocusInWindow();
					return;
				}
			}
		}
	}
}
