package com.torvodor.viewer.container;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.imageprocessor.BodyPartRegion;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationState.PresentationMode;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.command.series.ManualLinkWindow;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.ui.EmptyViewportMenu;
import com.torvodor.viewer.ui.LayoutModel;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Viewport for a 2D series, rebuilt from a saved blob and optional hanging protocol settings. It
 * reacts to preference changes, series window events and keys.
 */
public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener,
		EventListener<SeriesWindowEvent>, KeyListener {

	private static final Logger m_logger = Logger
			.getLogger(Series2DWindow.class);

	private EmptyViewportMenu m_emptyViewportHandler;

	private double itsLinkingAngularTolerancePreference;
	private boolean itsLinkingUseViewModifierCodePreference;
	private boolean itsLinkingUsePresentationIntentTypePreference;
	private boolean itsLinkingUseBodyPartExaminedPreference;
	private CineController m_cineController;
	
	private boolean m_isScout = false;
	private String itsZoomMode;
	private String windowLevelMode = null;
	private boolean isInSharedWLMode = false;
	private boolean m_inImageManipulationMode;
	private boolean itsPreserveWindowLevelMode = false;

	/**
	 * Order matters here. The image set and study presentation are resolved before init, and
	 * hanging protocol presentation is applied to one frame before the frame index change is
	 * requested.
	 */
	public Series2DWindow(SeriesWindowManager theSeriesWindowManager,
			Series2DWindowBlob theAbstractSeriesWindowBlob) {
		super(null, theSeriesWindowManager);

		m_logger.debug(id(this) + " constructing.");

		retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");

		boolean globalStack = theAbstractSeriesWindowBlob.isGlobalStack();
		boolean scrollMGStack = theAbstractSeriesWindowBlob.isMGStackMode();
		boolean aStackInPairedViewport = theAbstractSeriesWindowBlob
				.isStackInPairedViewport();
		boolean imageLevelManipulation = theAbstractSeriesWindowBlob
				.isImageLevelManipulation();
		// Grouping is always off in image-level manipulation mode, whatever the blob says.
		boolean grouped = !imageLevelManipulation
				&& theAbstractSeriesWindowBlob.isGrouped();
		boolean manualLinked = theAbstractSeriesWindowBlob.isManualLinked();
		boolean autoCine = theAbstractSeriesWindowBlob.isAutoCine();
		boolean seriesOverlaySetting = theAbstractSeriesWindowBlob
				.isDICOMOverlayVisible();
		boolean slicePositionIndicatorSetting = theAbstractSeriesWindowBlob
				.isSlicePositionIndicatorVisible();
		Point2D slicePositionIndicatorLocation = theAbstractSeriesWindowBlob
				.getSlicePositionIndicatorLocation();
		int rowsImageLayout = theAbstractSeriesWindowBlob.getRowsImageLayout();
		int colsImageLayout = theAbstractSeriesWindowBlob.getColsImageLayout();
		int frameRate = theAbstractSeriesWindowBlob.getFrameRate();
		int currentImageNumber = theAbstractSeriesWindowBlob
				.getCurrentImageFrameIndex();
		int imageSetID = theAbstractSeriesWindowBlob.getImageSetID();
		String seriesUID = theAbstractSeriesWindowBlob.getSeriesInstanceUID(); // optional
		String studyUID = theAbstractSeriesWindowBlob.getStudyInstanceUID();
		String anImageSetSOPInstanceUID = theAbstractSeriesWindowBlob
				.getImageSetSOPInstanceUID(); // optional
		String aSelectedImageSOPInstanceUID = theAbstractSeriesWindowBlob
				.getSelectedImageSOPInstanceUID();
		String colorMapFile = theAbstractSeriesWindowBlob.getColorMapFileName();

		StudyManager studyManager = getStudyManager();

		ImageSet newImageSet;
		Series aSeries = studyManager.getStudy(studyUID).getSeries(seriesUID);
		// If the image set SOP UID is specified, then use that to construct the
		// new image set.
		if (anImageSetSOPInstanceUID != null
				&& !anImageSetSOPInstanceUID.equalsIgnoreCase("")) {
			newImageSet = studyManager.getImageSet(studyUID,
					anImageSetSOPInstanceUID);
			// The selected image is looked up again only when the first element is not the image
			// set's own SOP instance and the series is known. A result of -1 keeps the index from
			// the blob.
			if ((newImageSet.size() > 0)
					&& !anImageSetSOPInstanceUID
							.equalsIgnoreCase(newImageSet.getImageSetElement(0)
									.getImage()
									.getServerIndependentSOPInstanceUID())
					&& (aSeries != null)) {
				// make sure to update the image frame index that we will
				// display initially
				Image aImage = aSeries.getImage(aSelectedImageSOPInstanceUID);
				int aCalculatedIndex = newImageSet.getImageFrameIndex(aImage, 0);
				if (aCalculatedIndex > -1) // if less than zero then not found
					currentImageNumber = aCalculatedIndex;
			}
		}
		// Otherwise, try to use the image set ID to construct the image set.
		else {
			List<ImageSet> imageSetsRaw = studyManager
					.getImageSetsRaw(studyUID);
			// imageSetID must be a valid index into the raw image set list; otherwise List.get
			// throws IndexOutOfBoundsException.
			newImageSet = imageSetsRaw.get(imageSetID);
		}

		// Restore StudyIPS
		StudyIPS studyIPS = getStudyIPS(studyUID);
		// Renderer failures do not stop construction. Fatal ones are logged and passed to the
		// renderer's fatal handler, and others are only logged.
		try {
			restoreStudyIPS(studyIPS, theAbstractSeriesWindowBlob, newImageSet);
		} catch (RendererFatalException anException) {
			m_logger.fatal(
					"Series2DWindow : Caught Renderer Fatal Exception",
					anException);
			TorvodorNativeRenderer.handleFatalException(anException);
		} catch (RendererException anException) {
			m_logger.error("Series2DWindow : Caught Renderer Exception",
					anException);
		}
		SeriesSettings hpSettings = theAbstractSeriesWindowBlob
				.getHangingProtocolSettings();
		// Because ^ binds tighter than &&, this switches the stack mode only when there are no
		// hanging protocol settings, MG stack scrolling is on, and the blob's paired-viewport flag
		// differs from the study manager's current mode.
		if (hpSettings == null && scrollMGStack && aStackInPairedViewport
				^ studyManager.isPairedViewportStackingMode()) {
			studyManager.switchCurrentStackMode();
		}
		// Synthetic 2D MG series restart at the first frame unless the hanging protocol uses a
		// global stack and the index is still within the frame count.
		if ((aSeries != null) && aSeries.isSynthetic2DMG()) {
			if (hpSettings != null) {
				if (!hpSettings.isGlobalStack()
						|| (currentImageNumber > (newImageSet
								.getImageFrameCount() - 1)))
					currentImageNumber = 0;
			}
		} else if (hpSettings != null && hpSettings.getFirstImageRatio() != 0) {
			// Maps the first-image ratio onto the frame range, truncating. With 21 frames and
			// ratio 0.5 the index is 10; with ratio 0.33 it is (int) 6.6 = 6.
			currentImageNumber = (int) ((newImageSet.getImageFrameCount() - 1) * hpSettings
					.getFirstImageRatio());
		}
		init(newImageSet, studyIPS, new LayoutModel(rowsImageLayout,
				colsImageLayout));

		setImageLevelManipulation(imageLevelManipulation);
		// A pending series-level request is made only when no specific image set SOP UID was given
		// and image-level manipulation is off.
		if (!imageLevelManipulation
				&& StringUtils.isNullOrEmpty(anImageSetSOPInstanceUID)
				&& (getFirstImageWindow() != null))
			getFirstImageWindow()
					.setPendingSeriesLevelManipulationRequest(true);

		// Now set the presentation state
		if (hpSettings != null && seriesUID != null) {
			SeriesIPS seriesIPS = studyIPS.getSeriesIps(seriesUID);
			ImageSetElement anImageSetElement = newImageSet
					.getImageSetElement(currentImageNumber);

			ImageFrameIPS ifIPS = seriesIPS.getImageFrameIps(anImageSetElement
					.getImage().getServerIndependentSOPInstanceUID(),
					anImageSetElement.getImageFrameNumber());
			// If the current frame has no stored presentation, the first element is used instead.
			// Orientation, chest-wall flip and body part region below then also use that element.
			if (ifIPS == null) {
				anImageSetElement = newImageSet.getImageSetElement(0);
				ifIPS = seriesIPS.getImageFrameIps(anImageSetElement.getImage()
						.getServerIndependentSOPInstanceUID(),
						anImageSetElement.getImageFrameNumber());
			}

			PresentationState psObject = ifIPS.getPresentationState();
			psObject.setLoadedFromHangingProtocol(true);

			// Zoom
			if (m_logger.isDebugEnabled())
				m_logger.debug("Zoom Mode=" + hpSettings.getZoomMode());
			if (hpSettings.getZoomMode() != null) {
				if (hpSettings.getZoomFactor() != null) {
					psObject.setZoomFactor(hpSettings.getZoomFactor());
				}
				String hpZoomMode = hpSettings.getZoomMode();
				// Unrecognised zoom mode names fall back to scale-to-fit. Both quadrant variants
				// map to the same mode.
				if (hpZoomMode.equals("FIXED")
						|| hpZoomMode.equals("ZoomIncremental")
						|| hpZoomMode.equals("MANUAL")) {
					psObject.setPresentationMode(PresentationMode.MAGNIFY);
				} else if (hpZoomMode.equals("INTELLIGENT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.INTELLIGENT);
				} else if (hpZoomMode.equals("SYNCHORINZED_INTELLIGENT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM);
				} else if (hpZoomMode.equals("QUADRANT_ZOOM")
						|| hpZoomMode.equals("SYNCHORINZED_QUADRANT_ZOOM")) {
					psObject.setPresentationMode(PresentationMode.QUADRANT);
				} else {
					psObject.setPresentationMode(PresentationMode.SCALE_TO_FIT);
				}
				this.itsZoomMode = hpZoomMode;
				// An explicit zoom mode discards any saved pan. A zoom factor without a mode keeps
				// it.
				psObject.getZoomPan().setPan(null);
			} else if (hpSettings.getZoomFactor() != null) {
				psObject.setZoomFactor(hpSettings.getZoomFactor());
				psObject.setPresentationMode(PresentationMode.MAGNIFY);
			} else {
				psObject.setPresentationMode(PresentationMode.SCALE_TO_FIT);
				psObject.getZoomPan().setPan(null);
			}

			// Orientation
			if (hpSettings.getOrientation() != null) {
				OrientationMenu
						.doOrientation(hpSettings.getOrientation()
								.getOrientation(), psObject, anImageSetElement
								.getImage(), anImageSetElement
								.getImageFrameNumber());
			}

			flipToChestWall(newImageSet, hpSettings, anImageSetElement,
					psObject);

			// Sharpening
			if (hpSettings.getSharpness() != null) {
				psObject.setSharpen(hpSettings.getSharpness().getSharpness());
			}

			psObject.setBodyPartRegionInfoFilePath(BodyPartRegion
					.getRegionInfoFilePath(anImageSetElement.getImage()));
			psObject.setInvert(hpSettings.isInvert());
			psObject.setAutoInvert(hpSettings.isAutoInvert());
			double aWindow = 0, aLevel = 0;
			boolean aWLSet = false;
			boolean isUseSystemGeneratedWL = false;
			// Window Level
			String aWLPresetName = hpSettings.getWindowLevelPreset();
			if (aWLPresetName != null) {
				// System generated W/L
				if (aWLPresetName
						.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL + "_")) {
					// Takes the text after the prefix and "_". An empty remainder means
					// center/width are derived from the image itself rather than from a named
					// preset.
					String aSystemName = aWLPresetName
							.substring(WindowLevelMenu.SYSTEMGENERATEDWL
									.length() + 1);
					// Need to use the system generated W/L
					if (aSystemName != null && !aSystemName.equals("")) {
						DICOMDataObjectProxy aDicom = anImageSetElement
								.getImage().getDICOMObject();
						int[] aPresetValues = WindowLevelImageOperation
								.getPresetWindowLevel(aDicom, aSystemName);
						if (aPresetValues != null) {
							aWindow = aPresetValues[0];
							aLevel = aPresetValues[1];
							isUseSystemGeneratedWL = true;
							setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL
									+ "_" + aSystemName);
						} else
							aWindow = -100002.0;
					} else {
						DICOMDataObjectProxy aDicom = anImageSetElement
								.getImage().getDICOMObject();
						if (aDicom == null)
							aWindow = -100002.0;
						else if (psObject.isVOILUTAvailable(anImageSetElement
								.getImage())) {
							// When a VOI LUT is available, the first LUT is selected instead of
							// computing a window.
							aWindow = -100002.0;
							psObject.setVOILUTSelection(0);

						} else {
							int[] aWLValues = { -1, -1 };
							WindowLevelImageOperation
									.getSystemGeneratedCenterWidth(
											anImageSetElement.getImage(), 0,
											aWLValues);
							if (aWLValues == null || aWLValues[0] == -1
									|| aWLValues[1] == -1)
								aWindow = -100002.0;
							else {
								aWindow = aWLValues[0];
								aLevel = aWLValues[1];
								isUseSystemGeneratedWL = true;
								setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL
										+ "_");
							}
						}
					}
					if (aWindow != -100003.0) {
						aWLSet = true;
					}
					// The mode stored is the full preset name, including the prefix.
					setWindowLevelMode(aWLPresetName);
				} else if (aWLPresetName
						.startsWith(WindowLevelMenu.AUTOWL)) {
					aWindow = -100001.0;
					setWindowLevelMode(WindowLevelMenu.AUTOWL);
					aWLSet = true;
				} else {
					// The modality comes from the series of the first image. A null series UID is
					// passed when that image or its owner is missing.
					String aModality = newImageSet
							.getStudy()
							.getSeries(
									(newImageSet.getFirstImage() != null && newImageSet
											.getFirstImage().getOwner() != null) ? newImageSet
											.getFirstImage().getOwner()
											.getSeriesInstanceUID() : null)
							.getModality();
					WindowLevelPresetData wlPreset = WindowLevelPresetManager
							.getwindowLevelPresetManager().getPresetByName(
									aModality, hpSettings.getWindowLevelPreset());
					if (wlPreset != null) {
						aWindow = wlPreset.getWindowWidth();
						aLevel = wlPreset.getWindowCenter();
						aWLSet = true;
						// change to manual and set the W/L mode to shared
						// during sharing the manual
						// mode we will change to w/l preset mode
						setWindowLevelMode(WindowLevelMenu.MANUAL);
						// A modality preset is applied as manual window/level in shared mode.
						isInSharedWLMode = true;
						updateSharing();
					}
				}
				// The preset name is put on the presentation state here only in image manipulation
				// mode.
				if (aWLPresetName
						.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL + "_")
						&& m_inImageManipulationMode)
					psObject.setWindowLevelPreset(aWLPresetName);
				else if (aWLPresetName
						.startsWith(WindowLevelMenu.AUTOWL)
						&& m_inImageManipulationMode)
					psObject.setWindowLevelPreset(WindowLevelMenu.AUTOWL);
			}

			// Manual values are only used when no preset set them and lookup table data is off.
			// The format is "width/level", so "400/40" gives window 400 and level 40. indexOf(...)
			// > 0 rejects an empty width part. A parse failure only logs and leaves aWLSet false.
			if (!aWLSet && !hpSettings.getUseLookUpTableData()) {
				// may have manual windowlevel values set
				String aWinLevel = hpSettings.getWindowlevel();
				int aDelIndex;
				if ((aWinLevel != null)
						&& ((aDelIndex = aWinLevel.indexOf("/")) > 0)) {
					try {
						aWindow = Double.parseDouble(aWinLevel
								.substring(0, aDelIndex));
						aLevel = Double.parseDouble(aWinLevel
								.substring(aDelIndex + 1));
						aWLSet = true;
						isInSharedWLMode = true;
						updateSharing();
						setWindowLevelMode(WindowLevelMenu.MANUAL);
					} catch (Exception e) {
						m_logger.warn("Invalid window/level for a hanging protocol"
								+ aWinLevel);
					}
				}
			}

			// Lookup table data
			if (hpSettings.getUseLookUpTableData()) {
				// Do not set a W/L preset name in this case
				psObject.setWindowLevel(-100003.0, aLevel);
				psObject.setUserChangedWindowLevel(false);
				psObject.setVOILUTSelection(hpSettings.getVoiLUTSelection());
				psObject.setWindowLevelPreset(null);
				psObject.setVOILUTPreset(hpSettings.getVOILUTPreset());
				psObject.getWindowLevel().setInitialized(false);
				this.setVOILUTPresetName(hpSettings.getVOILUTPreset());
			}

			// Runs after the lookup table block, so when both apply, these values replace the
			// window set there.
			if (aWLSet) {
				psObject.setWindowLevel(aWindow, aLevel);
				// Counts as a user change only for explicit values that were not produced by the
				// system-generated path.
				psObject.setUserChangedWindowLevel((aWindow != -100002.0)
						&& !isUseSystemGeneratedWL);
				psObject.setWindowLevelPreset(aWLPresetName);
				// Window values -100002.0 and -100001.0 leave the window level uninitialized and
				// unclamped; explicit values are clamped unless they came from a system-generated
				// preset.
				if (aWindow != -100002.0
						&& aWindow != -100001.0) {
					if (aWLPresetName == null ||
							!aWLPresetName
									.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL))
						psObject.getWindowLevel().setClampWindowLevel(true);
				} else {
					psObject.getWindowLevel().setInitialized(false);
				}
				if (m_logger.isDebugEnabled())
					m_logger.debug("HP used window/level values:" + aWindow
							+ "-" + aLevel);
				this.itsPreserveWindowLevelMode = true;
			}
		}
		// a window/level mode saved in the blob wins
		if (theAbstractSeriesWindowBlob.getWindowlevelMode() != null)
			windowLevelMode = theAbstractSeriesWindowBlob.getWindowlevelMode();
		else if (seriesUID != null && !imageLevelManipulation) {
			SeriesIPS seriesIPS = studyIPS.getSeriesIps(seriesUID);
			if ((seriesIPS != null)
					&& (seriesIPS.getSharedPresentationState() != null)
					&& seriesIPS.getSharedPresentationState()
							.isUserChangedWindowLevel()) {
				PresentationState sharedPresentationState = seriesIPS
						.getSharedPresentationState();
				if (sharedPresentationState != null
						&& sharedPresentationState.isUserChangedWindowLevel()) {
					windowLevelMode = null;
					this.itsPreserveWindowLevelMode = true;
				}
			}
		}
		updateWithForeignPresentations(studyIPS, newImageSet);

		setGrouped(grouped);

		if (manualLinked) {
			CommandAdapter theCommand = new ManualLinkWindow();
			theCommand.execute(this);
		}

		// Stack, sort, overlay, color map and cine settings are applied only when a frame
		// collection exists.
		if (m_imageFrameCollection != null) {
			if (globalStack) {
				setGlobalStack(true);
			} else if (scrollMGStack) {
				// Same precedence as above: switch only when hanging protocol settings exist and
				// their paired-viewport flag differs from the current stacking mode.
				if ((hpSettings != null)
						&& hpSettings.isMGStackModeInPairedViewport()
						^ studyManager.isPairedViewportStackingMode()) {
					studyManager.switchCurrentStackMode();
				}
				setScrollMGStack(true);
			}
			if (theAbstractSeriesWindowBlob.getSeriesSortType() != null) {
				setSeriesSortType(theAbstractSeriesWindowBlob
						.getSeriesSortType());
			}
			setDICOMOverlayVisible(seriesOverlaySetting);
			setSlicePositionIndicatorVisible(slicePositionIndicatorSetting);
			setSlicePositionIndicatorLocation(
					slicePositionIndicatorLocation, false);
			if (colorMapFile != null) {
				setColorMap(new ColorMap(colorMapFile));
			}
			if (autoCine) {
				// Cine starts only if a controller is present; otherwise a warning is logged and
				// the frame rate is ignored.
				if (m_cineController == null) {
					m_logger
							.warn("constructor: unable to start Cine mode!");
				} else {
					m_cineController.setFrameRate(frameRate);
					m_cineController.start();
				}
			}
			m_isScout = hasScout();
		}
		// The preserve flag is only true for the construction steps above. It is cleared before
		// selection and listener setup.
		this.itsPreserveWindowLevelMode = false;
		setSelected(false);

		m_emptyViewportHandler = new EmptyViewportMenu(this);
		addMouseListener(m_emptyViewportHandler);

		retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");

		PreferenceManager.getInstance().addPreferenceChangeListener(this);

		// Defaults: 45 for angular tolerance, true for view modifier code, false for presentation
		// intent type, and true for body part examined.
		this.itsLinkingAngularTolerancePreference = PreferenceManager
				.getInstance().getPreferenceAsInt("linkingAngularTolerance",
						45);
		this.itsLinkingUseViewModifierCodePreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUseViewModifierCode", true);
		this.itsLinkingUsePresentationIntentTypePreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUsePresentationIntentType", false);
		this.itsLinkingUseBodyPartExaminedPreference = PreferenceManager
				.getInstance().getPreferenceAsBoolean(
						"linkingUseBodyPartExamined", true);

		if (hpSettings != null)
			setManuallyLinked(hpSettings.isManualLinking());

		getOwner().addListener(this);

		// set the layout
		boolean isRequiredToChangeImage = true;
		if (hpSettings != null && hpSettings.isGlobalStack()) {
			int imageSetIndex = 0;
			for (ImageSet imageSet : studyManager.getImageSets(studyUID)) {
				if (imageSetIndex >= imageSetID)
					break;
				// For a global stack the blob's index is relative to its own image set, so the
				// frame counts of all earlier sets are added. With sets of 10 and 15 frames,
				// imageSetID 2 and index 3, the global index becomes 28.
				currentImageNumber += imageSet.getImageFrameCount();
				imageSetIndex++;
			}
			setLayoutModel(new LayoutModel(rowsImageLayout, colsImageLayout));
		} else if (hpSettings != null && hpSettings.isMGStackMode()) {
			setLayoutModel(new LayoutModel(rowsImageLayout, colsImageLayout));
			isRequiredToChangeImage = false;
		}
		if (isRequiredToChangeImage)
			requestImageFrameIndexChange(currentImageNumber, null, false, false);

		if (theAbstractSeriesWindowBlob.getMouseMode() != null) {
			getMouseModeHandler().setInternalMouseMode(
					theAbstractSeriesWindowBlob.getMouseMode(), true);
		}

		// set window name
		if (newImageSet != null && !newImageSet.isEmpty()) {
			String tmpName;
			if (newImageSet.getImageSetDescription() != null)
				tmpName = ClientDisplayUtils
						.formatDICOMTextString(newImageSet
								.getImageSetDescription());
			else
				// use ImageSetNumber
				tmpName = ClientDisplayUtils
						.formatDICOMTextString(newImageSet.getImageSetNumber());

			// If the formatted name is null or empty, the window keeps its current name.
			if (!StringUtils.isNullOrEmpty(tmpName))
				setName(tmpName);
		}

	}
}
