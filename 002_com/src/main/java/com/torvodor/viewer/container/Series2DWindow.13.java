package com.torvodor.viewer.container;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.preferences.ModalitySpecificPreferences;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow
	    implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener
{
    private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);

    /**
     * True only while a cine stopped by hiding the window waits to be restarted when it is shown
     * again.
     */
    private Boolean isCineRunningState = Boolean.FALSE;

    private ImageWindowManager m_imageWindowManager;

    /**
     * Map of study instance UIDs to the custom StudyIPS instances used by this window.
     */
    private final Map<String, StudyIPS> m_studyIPSMap = new HashMap<>();

    private TitleButtonBar m_titleButtonBar;

    private CineController m_cineController;

    private MouseModeSet m_mouseModeHandler;
	private boolean m_globalStackMode;

    private boolean itsScrollMGMode;

    private ReadOnlyImageSet itsCurrentSetInGlobalStack;

    private String windowLevelMode = null;

    private boolean isInSharedWLMode = false;

    private boolean m_inImageManipulationMode;

    private ReadOnlyImageSet currentlySelectedImageSet;

	private boolean isToggling = false;

    /**
     * Event sent when the image set shown in this window changes.
     */
    public class ImageSetChangeListener extends SeriesWindowEvent {
        private static final long serialVersionUID = -8533712334982098644L;

        public ImageSetChangeListener(AbstractSeriesWindow theSource) {
            super(theSource);
        }

        @Override
        protected SeriesWindowEventType getEventType() {
            return SeriesWindowEventType.ImageChangedEvent;
        }
    }

    private boolean canModifyPresentation = true;

    /**
     * get image Level Manipulation Mode preference set for current ImageSet
     * modality
     *
     * @return
     */
    private boolean isImageLevelManipulationModePreferenceSet() {
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
            : currentlySelectedImageSet.getFirstImage().getOwner().getModality();
        // CR-like modalities read the CR preference.
        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
            "imageLevelManipulation", seriesModality,
            ModalitySpecificPreferences.getDefaultModalityPreference("imageLevelManipulation", seriesModality));
    }

    /**
     * return global invert preference set for the study which is the owner
     */
    private boolean isStudyInvertSet() {
        return getOwner().getOwner().isWindowsInverted();
    }

    /**
     * Stops sharing the window level attribute across the image set.
     */
    @Override
    public void unshareWindowLevelAttribute() {
        if (itsImageSet != null) {
            isInSharedWLMode = false;
            updateSharing();
        }
    }

    /**
     * Returns whether the window level mode is system generated.
     * @return
     */
    public boolean isInSystemGeneratedWLMode() {
        // This is a prefix match, so any mode starting with the system generated constant counts.
        // Auto mode needs an exact, case-insensitive match.
        return !StringUtils.isNullOrEmpty(windowLevelMode)
                && windowLevelMode.startsWith(WindowLevelMenu.SYSTEMGENERATEDWL);
    }

    /**
     * Returns whether the window level mode is auto.
     * @return
     */
    public boolean isInAutoWLMode() {
        return !StringUtils.isNullOrEmpty(windowLevelMode)
                && windowLevelMode.equalsIgnoreCase(WindowLevelMenu.AUTOWL);
    }

    public String getWindowLevelMode() {
        return windowLevelMode;
    }

    @Override
    public void setWindowLevelMode(String windowLevelMode) {
        this.windowLevelMode = windowLevelMode;
    }

    private void shareWindowLevelAttribute(PresentationState thePS) {
        // Does nothing in image level manipulation mode or when sharing is already on, so
        // updateSharing runs only on the off-to-on change.
        if (isImageLevelManipulation()) {
            m_logger.debug("SeriesWindow is in image level manipulation mode ");
        } else if (isInSharedWLMode) {
            m_logger.debug("SeriesWindow is in shared Window level mode");
        } else {
            isInSharedWLMode = true;
            updateSharing();
        }
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyTyped(KeyEvent keyEvent) {
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // Any Throwable from key handling is caught so it does not propagate out of the listener.
        try {
            processKeyboardEvents(keyEvent);
        } catch (Throwable anythingThrown) {
            anythingThrown.printStackTrace();
        }
    }

    /**
     * Implementation of KeyListener <br>
     *
     * @param keyEvent
     *            KeyEvent
     */
    @Override
    public void keyReleased(KeyEvent keyEvent) {
    }

    /**
     * Flips an MG image toward the chest wall as the hanging protocol settings ask.
     *
     * @param theImageSet
     */
    private void flipToChestWall(ImageSet theImageSet, SeriesSettings theHPSettings, ImageSetElement theImageSetElement,
        PresentationState thePSObject) {
        if (theImageSetElement.getImage() != null) {
            Series aSeries = theImageSetElement.getImage().getOwner();
            // Only MG studies are flipped, and nothing happens when the settings give no flip
            // direction.
            if (aSeries != null && MammoUtils.isModalityMG(theImageSet.getStudy().getSeriesModalities())) {
                OrientationMenu.WallToWallFlip aWallToWallFlipDirection = theHPSettings.getWallToWallFlipDirection();
                if (aWallToWallFlipDirection != null) {
                    flipToChestWall(aWallToWallFlipDirection, thePSObject, theImageSetElement.getImage(), theImageSetElement
                        .getImageFrameNumber());
                }
            }
        }
    }

    /**
     * @param theImage
     * @param theImageFrameNumber
     * @param thePSObject
     * @param theWallToWallAlignment
     *
     */
    private void flipToChestWall(OrientationMenu.WallToWallFlip theWallToWallAlignment, PresentationState thePSObject, Image theImage, int theImageFrameNumber) {
        try {

            // ORIGINAL leaves the orientation untouched.
            if (theWallToWallAlignment != OrientationMenu.WallToWallFlip.ORIGINAL) {
                Orientation anOrientation = thePSObject.getOrientation();
                // DBT images and non-standard mammo orientations are not flipped here. Their
                // default orientation is set by IntelligentZoomHandler instead.
                if (StudyUtils.isDBTStudy(theImage) || BTOUtilities.hasNonStandardMammoOrientation(theImage, theImageFrameNumber)) {
                    IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(theImage, theImageFrameNumber,
                        theWallToWallAlignment, anOrientation);
                } else {
                    String aLaterality = theImage.getLaterality(theImageFrameNumber);
                    // A flip happens only when the image faces away from the requested side, for
                    // example an "L" image with RIGHT requested. An image already facing that side
                    // only gets the direction recorded.
                    if (("L".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.RIGHT)
                        || "R".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.LEFT) {
                        anOrientation.setWallToWallFlipDirection(theWallToWallAlignment);
                        thePSObject.flipWallToWall();
                    } else {
                        anOrientation.setWallToWallFlipDirection(theWallToWallAlignment);
                    }
                }
            }
        } catch (Exception anException) {
            // Any failure, such as reading laterality, is logged and the presentation state is
            // left as far as it got.
            m_logger.warn("Error while getting the DICOM Tag.", anException);
        }
    }

    /**
     * Function to return the window size of the current image window. It will be
     * the full window size if the layout is default, else the fraction of the full
     * window size based on the layout specified.
     *
     * @return Dimension
     */
    public Dimension getComputedImageWindowSize() {
        Dimension aSize = getSize();
        LayoutModel aLayoutModel = getLayoutModel();
        int aCols = aLayoutModel.getCols();
        int aRows = aLayoutModel.getRows();
        // Integer division truncates. Example: 1000x800 in 2 columns and 3 rows gives 500x266.
        // Columns and rows must be at least one, or this throws ArithmeticException.
        int aWidth = (aSize.width / aCols);
        int aHeight = (aSize.height / aRows);
        return new Dimension(aWidth, aHeight);
    }

    /**
     * To refresh the mouse modes in Multiple layout
     */
    public void refreshMouseModeCycle() {
        try {
            if (getImageSet() != null) {
                if (m_mouseModeHandler != null) {
                    // The old handler is disposed before a new one is built. If building fails,
                    // the field stays null.
                    m_mouseModeHandler.dispose();
                    m_mouseModeHandler = null;
                }
                // The modality comes from the first element's series.
                m_mouseModeHandler = new SeriesWindowMouseModeSet(this, "series",
                    getImageSet().getImageSetElement(0).getImage().getOwner().getModality());
            }
        } catch (Exception theException) {
            m_logger.error("Exception got while refreshing mouse mode cycle.", theException);
        }
    }

    public void presentationStateChanged(String thePSChangedBy) {
        if (m_imageWindowManager != null)
            m_imageWindowManager.presentationStateChanged(thePSChangedBy);
    }

    // Returns the first image window of the Series2DWindow paired with this one, when it shows
    // a single-layout MG image
    public ImageWindow getLinkedImageWindow() {
        if (m_imageWindowManager != null) {
            DragAndDropWindow[] aWindows = getOwner().getWindows();
            // Windows pair up by position, (1,2), (3,4) and so on, counting from 1. An odd
            // position pairs with the window after it and an even one with the window before it.
            // Example: with four windows, this one at position 3 pairs with aWindows[3] and at
            // position 2 with aWindows[0].
            for (int anIndex = 1; anIndex <= aWindows.length; anIndex++) {
                if (aWindows[anIndex - 1] instanceof Series2DWindow) {
                    if (this == aWindows[anIndex - 1]) {
                        if (aWindows.length > 1) {
                            if ((anIndex % 2) != 0 && (anIndex < aWindows.length)) {
                                if (aWindows[anIndex] instanceof Series2DWindow) {
                                    // anIndex counts from 1 here, so as an array index it names
                                    // the next window.
                                    return getImageWindow(aWindows, anIndex);
                                }
                            } else if (((anIndex % 2) == 0) && (anIndex <= aWindows.length)) {
                                if (aWindows[anIndex - 2] instanceof Series2DWindow) {
                                    // anIndex - 2 is the array index of the window before this
                                    // one.
                                    return getImageWindow(aWindows, anIndex - 2);
                                }
                            }
                        }
                    }
                }
            }
            m_logger.info("No Valid Image Winodw");
            return null;
        }
        m_logger.info("No Valid Image Window manager");
        return null;
    }

    /**
     * anIndex is a zero-based array index. The result is null unless the partner's first image
     * window is in single layout and shows an MG image.
     */
    private ImageWindow getImageWindow(DragAndDropWindow[] aWindows, int anIndex) {

        ImageWindow anImageWindow = ((Series2DWindow)aWindows[anIndex]).getFirstImageWindow();
        if (anImageWindow != null && anImageWindow.isWindowInSingleLayout() && anImageWindow.isModalityMG()) {
            return anImageWindow;
        }
        return null;
    }

	public void setScrollMGStack(boolean isScrollMG) {
        // Stacking happens only for a non-global-stack MG set that is not for processing, only
        // when the study manager supports scrolling priors, and never while toggling.
        if (isScrollMG && !isGlobalStack() && m_imageFrameCollection != null
            && MammoUtils.isModalityMG(m_imageFrameCollection.getStudy().getSeriesModalities()) && !MammoUtils.isForProcessingImageSet(m_imageFrameCollection)
            && getStudyManager().isScrollMGPriorsSupport() && !isToggling()) {
            itsScrollMGMode = true;
            synchronized (this) {
                // The current element is read before m_imageFrameCollection is replaced, so the
                // same frame can be found again in the combined stack.
                ImageSetElement anImageSetElement = m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex());
                // Keeps the set shown before stacking so the original set stays reachable while
                // the scroll MG stack is up.
                itsCurrentSetInGlobalStack = m_imageFrameCollection;
                ImageSet aScrollMGStackImageSets = new ImageSet(m_imageFrameCollection.getStudy());
                String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
                List<ImageSet> studyImageSets = getStudyManager().getScrollImageSetList(anImageSetDescription);
                if (studyImageSets != null) {
                	for (ImageSet aImageSet: studyImageSets) {
                		aScrollMGStackImageSets.addImageSet(aImageSet);
                	}
                }
                m_logger.debug("Size of the imageset after applying GS is " + aScrollMGStackImageSets.size());
                aScrollMGStackImageSets.setImageSetDescription(m_imageFrameCollection.getImageSetDescription());
                aScrollMGStackImageSets.setImageSetNumber(m_imageFrameCollection.getImageSetNumber());
                m_imageFrameCollection = aScrollMGStackImageSets;
                setImageSet(m_imageFrameCollection);
                int anIndex = aScrollMGStackImageSets.getImageFrameIndex(anImageSetElement.getImage(), anImageSetElement.getImageFrameNumber());
                // If the frame is not in the combined stack, the view falls back to the first
                // frame instead of passing -1.
                setCurrentImageFrameIndex(anIndex == -1 ? 0 : anIndex);
            }
            updateWindowTitle();
            m_imageWindowManager.forceRepaint();
            repaint();
            if (m_imageFrameCollection != null)
                getTitleButtonBar().studyChanged(m_imageFrameCollection.getStudy());
            if (getOwner() != null) {
                notifyListeners(new ImageSetChangeListener(this));
                notifyListeners(new SelectionChangedSeriesWindowEvent(this, this));
            }
        }
        else {
            m_logger.debug("No prior images are stacked in the viewport");
            // Any failed precondition clears the mode, even if it was on before this call.
            itsScrollMGMode = false;
        }
    }

    public boolean isScrollMGStack() {
        return itsScrollMGMode;
    }

    private ReadOnlyImageSet findSetInScrollMGStack(int theFrameNumber) {
        if (m_imageFrameCollection == null)
            return itsImageSet;
        String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
        List<ImageSet> studyImageSets = getStudyManager().getScrollImageSetList(anImageSetDescription);
        if (studyImageSets == null) {
            m_logger.debug("Description was not found : " + anImageSetDescription);
            return itsImageSet;
        }
        ImageSet[] allImageSets = studyImageSets.toArray(new ImageSet[studyImageSets.size()]);
        ImageSetElement anElement = m_imageFrameCollection.getImageSetElement(theFrameNumber);
        // The first set that contains the frame wins. The result is null when no set holds it, but
        // it is itsImageSet when there is no collection or no list for the description.
        for (int index = 0; index < allImageSets.length; index++) {
            int index1 = allImageSets[index].getImageFrameIndex(anElement.getImage(), anElement.getImageFrameNumber());
            if (index1 >= 0)
                return allImageSets[index];
        }
        m_logger.debug("Image Set not found in Scroll MG Stack");
        return null;
    }

    private void removeStudyIPS(String theStudyInstanceUID) {
        synchronized (m_studyIPSMap) {
            // An unknown UID is a no-op. A removed instance is freed after leaving the map.
            StudyIPS studyIps = m_studyIPSMap.remove(theStudyInstanceUID);
            if (studyIps != null) {
                studyIps.freeInstance();
            }
        }
    }

    private void addStudyIPS(String theStudyInstanceUID, StudyIPS theStudyIPS) {
        synchronized (m_studyIPSMap) {
            m_studyIPSMap.put(theStudyInstanceUID, theStudyIPS);
        }
    }

    /**
     * Method that will get the custom IPS for this window. If one does not
     * exist, it will get created. <BR>
     * 
     * <BR>
     */
    @Override
    public StudyIPS getStudyIPS(String theStudyInstanceUID) {
        // One StudyIPS is built per study UID over the study manager's instance and cached until
        // removeStudyIPS frees it.
        StudyIPS aStudyIPS = m_studyIPSMap.get(theStudyInstanceUID);
        if (aStudyIPS == null) {
            aStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(theStudyInstanceUID),
                StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
            addStudyIPS(theStudyInstanceUID, aStudyIPS);
        }
        return aStudyIPS;
    }

    /**
     * Updates and shares the window level values and records the resulting
     * window level mode.
     * @param thePresentationState
     * @param theWindowLevelType
     */
    @Override
    public void updateAndShareWindowLevel(PresentationState thePresentationState, WindowLevelImageOperation.WindowLevelType theWindowLevelType) {
    	// While toggling, the window level is shared instead of preserved per viewport
		if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
            ReadOnlyImageSet anImageSet;

            if (isScrollMGStack()) {
                anImageSet = getImageSetGlobal();
            } else {
                anImageSet = getImageSet();
            }

            updateSharedImagePresentationStateWindowLevel(anImageSet, theWindowLevelType);
        } else if (isScrollMGStack()) {
            updateSharedImagePresentationStateWindowLevel(getImageSetGlobal(), theWindowLevelType);
        } else {
            shareWindowLevelAttribute(thePresentationState);
        }
        // Every type other than SYSTEM_GENERATED and AUTO is recorded as MANUAL. The mode is set
        // after sharing.
        if (theWindowLevelType == WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED) {
            setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
        } else if (theWindowLevelType == WindowLevelImageOperation.WindowLevelType.AUTO) {
            setWindowLevelMode(WindowLevelMenu.AUTOWL);
        } else {
            setWindowLevelMode(WindowLevelMenu.MANUAL);
        }
    }

    @Override
    public void setVisible(boolean isWindowVisible) {
        super.setVisible(isWindowVisible);
        if (m_cineController != null) {

            // The cine is remembered as running only when hiding stopped it, so showing the window
            // restarts only a cine that was paused this way.
            if (!isWindowVisible && m_cineController.isRunning()) {
                isCineRunningState = true;
                m_cineController.stop();
            } else if (isWindowVisible && !m_cineController.isRunning() && isCineRunningState) {
                isCineRunningState = false;
                m_cineController.start();
            }
        }
    }

    // Update shared image presentation state
    private void updateSharing() {
        List<String> preferredImageFrameIpsKeys = null;
        // The keys stay null unless the selected window's presentation state has a parent.
        if (getSelectedImageWindow() != null) {
            PresentationState preferredPresentationState = getSelectedImageWindow().getPresentationState();
            if (preferredPresentationState != null && preferredPresentationState.getParent() != null) {
                preferredImageFrameIpsKeys =
                    Arrays.asList(preferredPresentationState.getParent().getImageFrameIpsKey());
            }

        }
        if (m_studyIPSMap.size() > 1) logger.warn("Series 2D window has more than one IPS. Size is " + m_studyIPSMap.size());
        for (StudyIPS studyIps : m_studyIPSMap.values()) {
            StudyIPS.ShareLevel level = StudyIPS.ShareLevel.NONE;

            // Window level is shared only when shared window level mode is on and image
            // manipulation mode is off. In a global stack it is shared across the study only if
            // the stack has a common GSPS.
            if (!m_inImageManipulationMode && isInSharedWLMode) {
                if (m_globalStackMode) {
                    if (isCommonGSPSAcrossGlobalStack()) {
                        level = StudyIPS.ShareLevel.STUDY;
                    } else {
                        level = StudyIPS.ShareLevel.SERIES;
                    }
                } else {
                    level = StudyIPS.ShareLevel.SERIES;
                }
            }
            // setSharing is called only when the level actually changes.
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.WINDOW_LEVEL) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.WINDOW_LEVEL, level, preferredImageFrameIpsKeys);
            }

            // Invert, orientation, sharpen and zoom/pan follow only the manipulation and global
            // stack modes, not the shared window level flag.
            level = StudyIPS.ShareLevel.NONE;
            if (!m_inImageManipulationMode) {
                if (m_globalStackMode) {
                    level = StudyIPS.ShareLevel.STUDY;
                } else {
                    level = StudyIPS.ShareLevel.SERIES;
                }
            }

            if (studyIps.getSharing(StudyIPS.PresentationAttribute.INVERT) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.INVERT, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.ORIENTATION) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.ORIENTATION, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.SHARPEN) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.SHARPEN, level, preferredImageFrameIpsKeys);
            }
            if (studyIps.getSharing(StudyIPS.PresentationAttribute.ZOOM_PAN) != level) {
                studyIps.setSharing(StudyIPS.PresentationAttribute.ZOOM_PAN, level, preferredImageFrameIpsKeys);
            }
        }

    }

	/**
     * changes window border to Modified Image/Original image if its contained in
     * QC Editor - Can Modify - true Modified/false Original
     */
    public void setModifyFlag(boolean theModifyFlag) {
        this.canModifyPresentation = theModifyFlag;
        Border aBorder = this.getBorder();
        // The title changes only for a TitledBorder inside the QC editor. The title bar actions
        // are disabled whenever the window cannot modify.
        if (aBorder instanceof TitledBorder && isContainedInQcEditor()) {
            ((TitledBorder)aBorder).setTitle(canModifyPresentation ? "Modified Image" : "Original Image");
        }
        if (m_titleButtonBar != null) {
            m_titleButtonBar.setActionsDisabled(!theModifyFlag);
        }
    }

    public boolean canModify() {
        return this.canModifyPresentation;
    }

    /**
     * Returns if unsaved changes exist, on any ImageWindow, in the context of
     * QCEditor.
     *
     * @return boolean
     */
    public boolean isUnsavedChangesExists() {
        // Only ImageWindow children are checked, and m_imageWindowManager must be set.
        for (DragAndDropWindow anImageWindow: m_imageWindowManager.getWindows()) {
            if (anImageWindow instanceof ImageWindow && ((ImageWindow)anImageWindow).isUnsavedPresentationExists())
                return true;
        }
        return false;
    }

    /**
     * Sets the unsaved changes flag on every ImageWindow.
     */
    public void setUnsavedPresentationExists(boolean theChangesSavedFlag) {
        for (DragAndDropWindow anImageWindow: m_imageWindowManager.getWindows()) {
            if (anImageWindow instanceof ImageWindow)
                ((ImageWindow)anImageWindow).setUnsavedPresentationExists(theChangesSavedFlag);
        }
    }
}
