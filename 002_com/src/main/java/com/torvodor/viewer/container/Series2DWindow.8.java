package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.OpenStudy;
import com.torvodor.viewer.command.study.UseForeignPresentation;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.SwingInvoker;
import java.awt.event.KeyListener;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Two-dimensional series window that loads an image set together with its study IPS, keeps
 * per-study presentation state, and saves MG toggle state between the 2D and 3D views.
 */
public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener,
        EventListener<SeriesWindowEvent>, KeyListener {

    private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);


    /**
     * Study IPS in use by this window. It is reused across setSeriesData calls unless purgeData
     * drops it.
     */
    private StudyIPS m_studyIPS;

    /** Study IPS objects keyed by study instance UID */
    private final Map<String, StudyIPS> m_studyIPSMap = new HashMap<String, StudyIPS>();

    /** if my stack of images is a scout */
    private boolean m_isScout = false;

    /**
     * Turned off when a foreign presentation sets the window/level.
     */
    private boolean isInSharedWLMode = false;


    /** holds the default preset for the series window based modality and user preference ( WL Preset ) */
    private WindowLevelPresetData itsDefaultPresetForModality;

    /** Holds the currently selected ImageSet assigned to this Series Window */
    private ReadOnlyImageSet currentlySelectedImageSet;

    /**
     * MG Image Set
     *
     */
    public enum MGImageSet {
        /**
         * Keys for the saved toggle state: the 3D (BTO multi-frame) view and the 2D view.
         */
        IMAGESET_3D, IMAGESET_2D
    }

    /** Saved window state per MG image set, used when toggling between 2D and 3D */
    private final transient Map<MGImageSet, Series2DWindowBlob> itsMammoToggleBlob = new EnumMap<>(MGImageSet.class);

    /** True if mammo image is toggling */
    private boolean isToggling = false;

    /**
     *
     * ImageSetChangeListener. Create an event indicating that the image set(s) associated with an ImageWindow have changed.
     *
     */
    public class ImageSetChangeListener extends SeriesWindowEvent {
        private static final long serialVersionUID = -8533712334982098644L;

        /**
         * Constructor.
         * @param theSource the object that is the source of the Event.
         */
        public ImageSetChangeListener(AbstractSeriesWindow theSource) {
            super(theSource);
        }

        /**
         * @return the event type.
         */
        @Override
        protected SeriesWindowEventType getEventType() {
            // Listeners receive this as an image-changed event.
            return SeriesWindowEventType.ImageChangedEvent;
        }

    }



    /**
     *
     * restore StudyIps object from the saved window blob.
     * if a presentation state series is given
     *       it restores the viewing attributes from its DICOM presentation states
     * else
     *       it reads the saved study IPS node
     * @param theStudyIPS
     * @param theAbstractSeriesWindowBlob
     * @param theNewImageSet :  Entire Image Set of the series
     * @throws RendererFatalException , RendererException
     */
    private void restoreStudyIPS(StudyIPS theStudyIPS, Series2DWindowBlob theAbstractSeriesWindowBlob,
            ImageSet theNewImageSet) throws RendererException, RendererFatalException {
        // The timing is only logged when debug logging is on.
        long aStartNanoTime = System.nanoTime();
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Series Instance UID  " + theAbstractSeriesWindowBlob.getSeriesInstanceUID());
            m_logger.debug("Series Manipulation Mode " + !theAbstractSeriesWindowBlob.isImageLevelManipulation()
                    + "  Global Stack" + theAbstractSeriesWindowBlob.isGlobalStack());

            m_logger.debug("SP load started " + aStartNanoTime);
        }
        // A saved PR series UID selects restore from DICOM presentation states. Without one, the
        // saved study IPS XML node is read, if present.
        if ((theAbstractSeriesWindowBlob != null) && (theStudyIPS != null)
                && (theAbstractSeriesWindowBlob.getPRSeriesInstanceUID() != null)) {
            // disable sharing before restoring previous studyIPS

            theStudyIPS.setSharing(StudyIPS.VIEWING_PRESENTATION_ATTRIBUTES, StudyIPS.ShareLevel.NONE);

            List<String> aRelevantSOPInsUIDList = theAbstractSeriesWindowBlob.getRelevantSOPInsUIDList();
            if ((aRelevantSOPInsUIDList != null) && (!aRelevantSOPInsUIDList.isEmpty())) {

                // A null image set, a global stack, or MG stack mode restores the whole study from
                // the PR instances instead of a single series.
                if ((theNewImageSet == null) || theAbstractSeriesWindowBlob.isGlobalStack()
                        || theAbstractSeriesWindowBlob.isMGStackMode()) {
                    // load all images SP info
                    restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                            theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());
                } else { // restore image level SP info

                    // Update existing series IPS with one being stored.
                    Series tmpSeries = theNewImageSet.getImageSetElement(0).getImage().getOwner();
                    if (theNewImageSet.getStudy() == null) {
                        m_logger.warn("tmpSeries.getOwner() is null");
                    }

                    // Without a usable series UID, the whole study is restored from the PR
                    // instances instead.
                    if ((tmpSeries == null) || (tmpSeries.getSeriesInstanceUID() == null)) {
                        m_logger.error("Invalid series object found for the series " + tmpSeries);
                        restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                                theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());

                    } else {

                        String aSeriesInstanceUID = tmpSeries.getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            Series aPrSeries = aSeriesIPS.getParent().getStudy()
                                    .getSeries(theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());

                            // A series that is not a PR series applies nothing, with no fallback.
                            if (aPrSeries instanceof PRSeries) {
                                // With image-level manipulation, every relevant PR instance is
                                // applied through updateSeriesIPS. Otherwise only the image at the
                                // saved frame index receives the viewing attributes.
                                if (theAbstractSeriesWindowBlob.isImageLevelManipulation()) {

                                    PresentationState.PresentationStateRestoreOptions aViewingAttibuteOption = PresentationState.PresentationStateRestoreOptions
                                            .viewingAttibuteOptionOnly();
                                    for (String aRelevantSopInsUID : aRelevantSOPInsUIDList) {
                                        DICOMInstance aNonImageInstance = aPrSeries
                                                .getNonImageInstance(aRelevantSopInsUID);
                                        PresentationStateIOD.updateSeriesIPS(aNonImageInstance.getDICOMObject(),
                                                theStudyIPS, aSeriesIPS.getSeriesInstanceUid(), aViewingAttibuteOption);
                                    }

                                } else {
                                    int aCurrentImageFrameIndex = theAbstractSeriesWindowBlob
                                            .getCurrentImageFrameIndex();

                                    // The saved index must lie within the new set's frame count.
                                    // Otherwise nothing is restored and an error is logged.
                                    if ((aCurrentImageFrameIndex >= 0)
                                            && (theNewImageSet.getImageFrameCount() > aCurrentImageFrameIndex)) {

                                        ImageSetElement aImageSetElement = theNewImageSet
                                                .getImageSetElement(aCurrentImageFrameIndex);
                                        Image aImage = aImageSetElement.getImage();

                                        if (aImage != null) {
                                            String aServerIndependentSOPInstanceUID = aImage
                                                    .getServerIndependentSOPInstanceUID();

                                            // Frame number worked out from the frame count: a
                                            // single-frame image gives 1 - 1 = 0, so frame 0 is
                                            // used. A 10-frame image gives 9, which is above 0, so
                                            // the window's current frame index (for example 4) is
                                            // used instead. A count of 0 gives -1, which is kept.
                                            int aImageFrameNumber = aImage.getNumberOfFrames() - 1;

                                            if (aImageFrameNumber > 0) {
                                                aImageFrameNumber = aCurrentImageFrameIndex;
                                            }

                                            PresentationState.PresentationStateRestoreOptions aViewingAttibuteOptionOnly = PresentationState.PresentationStateRestoreOptions
                                                    .viewingAttibuteOptionOnly();

                                            for (String aRelevantSopInsUID : aRelevantSOPInsUIDList) {
                                                DICOMInstance aNonImageInstance = aPrSeries
                                                        .getNonImageInstance(aRelevantSopInsUID);
                                                PresentationStateIOD.updateImageFrameIPS(aNonImageInstance
                                                        .getDICOMObject(), theStudyIPS,
                                                        aSeriesIPS.getSeriesInstanceUid(),
                                                        aServerIndependentSOPInstanceUID, aImageFrameNumber,
                                                        aViewingAttibuteOptionOnly);
                                            }

                                        }
                                    } else {
                                        m_logger.error("Invalid frame  Index found for the series "
                                                + aSeriesInstanceUID + " " + aCurrentImageFrameIndex);
                                    }
                                }
                            }
                        } else { // theSeriesIps is null

                            // Falls back to a study-wide restore when the study IPS has no entry
                            // for this series.
                            m_logger.error("Invalid series IPS object found for the series " + aSeriesInstanceUID);
                            restoreStudyIPSFromDICOMPresentationState(theStudyIPS, aRelevantSOPInsUIDList,
                                    theAbstractSeriesWindowBlob.getPRSeriesInstanceUID());
                        }

                    }
                } // end of if (newImageSet
            } else {
                m_logger.info("No relevant SOP Instance UIDs found.");
            }// end of if relevantSOPInsUIDList
        } else if ((theAbstractSeriesWindowBlob != null) && (theStudyIPS != null)) {

            Node aStudyIPSNode = theAbstractSeriesWindowBlob.getStudyIPSNode();
            if (aStudyIPSNode != null) {
                theStudyIPS.readXML(aStudyIPSNode);
            }

        }

        // Auto invert and intelligent zoom run after either restore path, and even when no
        // relevant SOP instances were found, so they override what was just restored.
        if (theAbstractSeriesWindowBlob != null) {
            restoreAutoInvert(theStudyIPS, theNewImageSet, theAbstractSeriesWindowBlob);
            restoreIntelligentZoom(theStudyIPS, theNewImageSet, theAbstractSeriesWindowBlob);
        }

        if (m_logger.isDebugEnabled()) {
            long anEndNanoTime = System.nanoTime();
            m_logger.debug("SP load finished " + anEndNanoTime);
            m_logger.debug("Time taken to load SP " + (anEndNanoTime - aStartNanoTime));
            m_logger.debug("-----------------------------------------------------");
        }
    }

    /**
     * restoreStudyIPSFromDICOMPresentationState.
     *
     * @param theStudyIPS StudyIPS
     * @param theRelevantSOPInsUIDList List<String>
     * @param theSeriesInstanceUID PRSeries SeriesInstanceUID
     * @throws RendererException RendererException
     * @throws RendererFatalException RendererFatalException
     */
    private void restoreStudyIPSFromDICOMPresentationState(StudyIPS theStudyIPS, List<String> theRelevantSOPInsUIDList,
            String theSeriesInstanceUID) throws RendererException, RendererFatalException {
        // load all images SP info from PR SOP
        Series aPrSeries = theStudyIPS.getStudy().getSeries(theSeriesInstanceUID);
        // A non-PR series, or no series for the UID, leaves the study IPS unchanged.
        if (aPrSeries instanceof PRSeries) {
            PresentationState.PresentationStateRestoreOptions aPSRestoreOptions = PresentationState.PresentationStateRestoreOptions
                    .viewingAttibuteOptionOnly();

            for (String aRelevantSOPInsUID : theRelevantSOPInsUIDList) {
                DICOMInstance aNonImageInstance = aPrSeries.getNonImageInstance(aRelevantSOPInsUID);
                PresentationStateIOD.updateStudyIPS(aNonImageInstance.getDICOMObject(), theStudyIPS, aPSRestoreOptions);
            }
        }
    }

    /**
     * performs auto invert for the images in the Series based on the Auto Invert List
     * @param theStudyIPS
     * @param theImageSet
     * @param theAbstractSeriesWindowBlob
     */

    private void restoreAutoInvert(StudyIPS theStudyIPS, ReadOnlyImageSet theImageSet,
            Series2DWindowBlob theAbstractSeriesWindowBlob) {

        // Keys are SOP instance UIDs and values are frame numbers in decimal. A bad number or
        // lookup failure is logged per entry and the loop goes on. Every entry is looked up in the
        // series of element 0.
        Map<String, String> anAutoInvertedImagesSOPInstanceUIDList = theAbstractSeriesWindowBlob
                .getAutoInvertedImagesSOPInstanceUIDList();
        if (anAutoInvertedImagesSOPInstanceUIDList != null) {
            Set<Map.Entry<String, String>> anEntrySet = anAutoInvertedImagesSOPInstanceUIDList.entrySet();
            for (Map.Entry<String, String> anEntry : anEntrySet) {
                try {
                    String aSOPInstanceUID = anEntry.getKey();
                    int aFrameNumber = Integer.parseInt(anEntry.getValue());

                    ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
                    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)
                            && (anImageSetElement.getImage().getOwner() != null)) {
                        String aSeriesInstanceUID = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(aSOPInstanceUID, aFrameNumber);
                            if (anImageIPS != null) {
                                PresentationState aPSObject = anImageIPS.getPresentationState();
                                if (aPSObject != null) {

                                    // The flag is only ever set to true here. Images not in the
                                    // list keep their restored state.
                                    aPSObject.setAutoInvert(true);
                                }
                            }
                        }
                    }
                } catch (Exception theException) {
                    m_logger.error("Error occured while processing the auto inverted image list");
                }
            }
        }
    }

    /**
     * Performs intelligent zoom for the images in the Series based on Quadrant Zoomed Image List
     * @param theStudyIPS
     * @param theImageSet
     * @param theAbstractSeriesWindowBlob
     */
    private void restoreIntelligentZoom(StudyIPS theStudyIPS, ReadOnlyImageSet theImageSet,
            Series2DWindowBlob theAbstractSeriesWindowBlob) {

        // Same entry layout and per-entry error handling as the auto invert list.
        Map<String, String> aQuadrantZoomedImagesSOPInstanceUIDList = theAbstractSeriesWindowBlob
                .getQuadrantZoomedImagesSOPInstanceUIDList();
        if (aQuadrantZoomedImagesSOPInstanceUIDList != null) {
            Set<Map.Entry<String, String>> anEntrySet = aQuadrantZoomedImagesSOPInstanceUIDList.entrySet();
            for (Map.Entry<String, String> anEntry : anEntrySet) {
                try {
                    String aSOPInstanceUID = anEntry.getKey();
                    int aFrameNumber = Integer.parseInt(anEntry.getValue());

                    ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
                    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)
                            && (anImageSetElement.getImage().getOwner() != null)) {
                        String aSeriesInstanceUID = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
                        SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
                        if (aSeriesIPS != null) {
                            ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(aSOPInstanceUID, aFrameNumber);
                            if (anImageIPS != null) {
                                PresentationState aPSObject = anImageIPS.getPresentationState();
                                // Only grayscale presentation states are switched to intelligent
                                // mode. Other kinds are left unchanged.
                                if (aPSObject instanceof GrayscalePresentationState) {
                                    aPSObject.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);
                                }
                            }
                        }
                    }
                } catch (Exception theException) {
                    m_logger.error("Error occured while processing the Quadrant Zoom image list");
                }
            }
        }
    }

    /**
     * All overloads end in the four-argument form. studyIps defaults to null and forceClearPSData
     * to false.
     */
    public void setSeriesData(ReadOnlyImageSet imageSet) {
        setSeriesData(imageSet, null, null);
    }

    public void setSeriesData(ReadOnlyImageSet theImageSet, LayoutModel theLayoutModel) {
        setSeriesData(theImageSet, null, theLayoutModel);
    }

    /**
     * Method takes the series information.
     *
     * @param theImageSet ImageSet
     * @param theLayoutModel LayoutModel
     * @param forceClearPSData boolean
     */
    public void setSeriesData(final ReadOnlyImageSet theImageSet, final LayoutModel theLayoutModel,
                              boolean forceClearPSData) {
          setSeriesData(theImageSet, null, theLayoutModel, forceClearPSData);
    }

    /**
     * Method takes the series information.
     *
     * @param imageSet ImageSet
     * @param studyIps StudyIPS
     * @param layout LayoutModel
     */
    private void setSeriesData(final ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel layout) {
        setSeriesData(imageSet, studyIps, layout, false);
    }

    /**
     * Method takes the series information.
     *
     * @param imageSet ImageSet
     * @param studyIps StudyIPS
     * @param layout LayoutModel
     * @param forceClearPSData boolean
     */
    private void setSeriesData(final ReadOnlyImageSet imageSet, StudyIPS studyIps, LayoutModel layout,
                               boolean forceClearPSData) {
        boolean isForeignPSApplied = false;
        // The thread is not enforced: off the event thread this only warns, dumps the stack and
        // carries on.
        if (!SwingInvoker.isEventDispatchThread()) {
            m_logger.warn("setSeriesData() called from non AWT Event Thread");
            Thread.dumpStack();
        }
        if (layout == null) {
            layout = getLayoutModel();
        }

        // Recorded before anything else, including a null image set.
        currentlySelectedImageSet = imageSet;

        // the image frame collection is reused when the new image set belongs to the already loaded study
        boolean alreadyLoadedInImageFrameCollection = false;
        // The frame collection is reused only when element 0's study equals the loaded one.
        // forceClearPSData always disables reuse, which sends the call down the full purge and
        // init path.
        if (!forceClearPSData && m_imageFrameCollection != null && imageSet != null
                && m_imageFrameCollection.getStudy().equals(
                imageSet.getImageSetElement(0).getImage().getOwner().getOwner())) {
            alreadyLoadedInImageFrameCollection = true;
        }

        // The grouped state is read before purgeData runs and set again after init, so a grouped
        // window stays grouped across the reload.
        boolean anGroupedStatus = false;
        // we need save persistence grouped status to apply again
        if (isGrouped()) {
            anGroupedStatus = true;
        }

        // The toggle blobs are maintained only when the collection shown so far is MG. The active
        // image is taken, in order, from the current frame index, the selected window, the first
        // non-null window, and finally the collection's first image.
        if (m_imageFrameCollection != null
                && MammoUtils.isModalityMG(m_imageFrameCollection.getStudy().getSeriesModalities())) {

            // Obtain the selected or any active instance
            int elemIndex = getCurrentImageFrameIndex();

            Image activeImage = null;
            if (elemIndex >= 0) {
                ImageSetElement imageSetElem = m_imageFrameCollection.getImageSetElement(elemIndex);
                if (imageSetElem != null) {
                    activeImage = imageSetElem.getImage();
                }
            }

            if (activeImage == null) {
                ImageWindow imageWnd = getSelectedImageWindow();
                if (imageWnd == null) {
                    imageWnd = getFirstNonNullImageWindow();
                }
                if (imageWnd != null) {
                    activeImage = imageWnd.getImageModel();
                }

                if (activeImage == null) {
                    activeImage = m_imageFrameCollection.getFirstImage();
                }
            }

            // Same MG projection as the active image: only the entry for the view now on screen is
            // dropped (3D when the BTO multi-frame set is shown, else 2D), so the other view's
            // saved state survives for a later toggle. A different projection or a null image set
            // discards both entries.
            synchronized (itsMammoToggleBlob) {
                // Keep the toggle state only when the new image shows the same MG projection as the active one
                if (imageSet != null && MammoUtils.areFromSameMGProjection(activeImage, imageSet.getFirstImage())) {
                    // drop the entry of the currently shown view
                    itsMammoToggleBlob.remove(isBTOMultiFrameSet() ? MGImageSet.IMAGESET_3D : MGImageSet.IMAGESET_2D);
                } else {
                    itsMammoToggleBlob.clear();
                }
            }
        }
        // Shortcut path, taken only for the same study with no explicit study IPS and the global
        // stack window enabled. It only moves the frame index, so purgeData, init and the
        // window/level updates below are all skipped.
        if (studyIps == null && imageSet != null && alreadyLoadedInImageFrameCollection && isGlobalStackWindowEnabled()) {
            if (imageSet != null && !imageSet.isEmpty()) {
                setGlobalStack(isGlobalStackWindowEnabled());
            }
            // when global window is enabled for mg image then we get right image frame index.
            // so we must use only image frame index and paint the image.
            if (MammoUtils.isModalityMG(imageSet.getStudy().getSeriesModalities())) {
                // For MG, getFrameIndex gives the index directly, without the sharing update done
                // below.
                requestImageFrameIndexChange(getFrameIndex(imageSet), null, false, false);
            } else {
                try {
                    // get the image number of the first element of the newly selected series.
                    ImageSetElement imageSetElement = imageSet.getImageSetElement(0);
                    int aSelectedImageNumber = getImageFrameCollection().getImageFrameIndex(imageSetElement.getImage(),
                            imageSetElement.getImageFrameNumber());
                    updateSharing();
                    requestImageFrameIndexChange(aSelectedImageNumber, null, false, false);
                } catch (Exception theException) {
                    m_logger.info("Exception caught while getting selected image number: " + theException.getMessage());
                    m_logger.debug("Exception caught while getting selected image number: ", theException);
                    // If the selected element cannot be located, the view falls back to the first
                    // frame of that element's series.
                    requestImageFrameIndexChange(m_imageFrameCollection.getFirstFrameIndex(imageSet.getImageSetElement(0).getImage().getOwner()), null, false, false);
                }
            }
        }
        else {
            // only do this is we are tracking the wl values
            if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
                // before cleaning, clone current window and level value for the selected image window
                cloneSelectedImageWindowPS(imageSet);
            }
            // Presentation data is cleared for an explicit study IPS, a different study, or an MG
            // study, but never while inside the QC editor.
            boolean clearPS = (studyIps != null || !alreadyLoadedInImageFrameCollection || MammoUtils
                    .isModalityMG(imageSet.getStudy().getSeriesModalities()))
                    && !isContainedInQcEditor();
            // so if this is not a qced image, and we contain stuff in the studyIPS map, and its from another study
            // we purge the studyPS
            if (!clearPS && m_studyIPSMap != null && imageSet != null && imageSet.getStudy() != null) {
                String newStudyInstanceUID = imageSet.getStudy().getStudyInstanceUID();
                if (m_studyIPSMap.containsKey(newStudyInstanceUID) && m_studyIPSMap.size() > 1) {
                    logger.warn("Study IPS has objects from other studies, Study IPS size is " + m_studyIPSMap.size());
                    clearPS = true;
                }
            }

            // cleanup old selections
            purgeData(clearPS);
            // A study IPS still held after purgeData is reused. A new one is built only when none
            // is held.
            StudyIPS newStudyIps = m_studyIPS;

            if (newStudyIps == null && imageSet != null) {
                if (studyIps != null) {
                    newStudyIps = studyIps;
                } else {
                    String studyInstanceUid = imageSet.getStudy().getStudyInstanceUID();
                    newStudyIps = new StudyIPS(getStudyManager().getStudyIPS(studyInstanceUid),
                            StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);
                }
            }

            if (imageSet != null && !getImageViewerContainer().isQCEditor()
                    && getStudyManager().isShowThumbnailsForComparisonStudies()
                    && !getStudyManager().isScrollMGPriorsSupport()
                    && !getOwner().getOwner().getStudyPanel().hasThumbNail(imageSet)) {
                getOwner()
                        .getOwner()
                        .getStudyPanel()
                        .createThumbnail(true, true, new String[] { imageSet.getStudy().getStudyInstanceUID() });
            }
            // Foreign presentation states are applied to m_studyIPS as init leaves it, so they
            // must come after init.
            init(imageSet, newStudyIps, layout);
            // apply foreign presentation states to the study
            if (imageSet != null && m_studyIPS != null) {
                StudyManager aStudyManager = getStudyManager();
                if (aStudyManager != null) {
                    OpenStudy.addForeignPresentationState(aStudyManager, m_studyIPS.getStudyInstanceUid());
                }

                isForeignPSApplied = updateWithForeignPresentations(m_studyIPS, imageSet);
            }

            // update the window level, unless it was restored as part of any foreign presentations.
            if (isPreserveWindowLevelWithinViewport() && !isToggling()) {
                // if W/L mode is Auto
                if (isInAutoWLMode()) {
                    updateActivePresentationStateWindowLevel(imageSet, WindowLevelImageOperation.WindowLevelType.AUTO);
                }
                // if W/L mode is System Generated
                else if (isInSystemGeneratedWLMode()) {
                    updateActivePresentationStateWindowLevel(imageSet,
                            WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED);
                }
                // if W/L mode is Manual
                else {
                    updateActivePresentationStateWindowLevel(imageSet, WindowLevelImageOperation.WindowLevelType.MANUAL);
                }
            }
            // update with the default preset preference
            else {
                if (!isForeignPSApplied) {
                    updateWindowLevelWithDefaultPreference(imageSet, itsDefaultPresetForModality);
                } else {
                    isInSharedWLMode = false;
                }
            }
            // Grouped the selected image
            // we need save persistence grouped status to apply again
            if (anGroupedStatus) {
                setGrouped(true);
            }
            if (imageSet != null && !imageSet.isEmpty()) {
                setGlobalStack(isGlobalStackWindowEnabled());
            }

        }

        if (imageSet != null) {
            // The preference is read directly here. Only the first frame's presentation state
            // takes the study inversion, and only when no foreign presentation applies to this
            // series.
            if (!PreferenceManager.getInstance().getPreferenceAsBoolean("preserveWindowLevelWithinViewport", false)) {
                if (!UseForeignPresentation.canApplyForeignPresentation()
                        || !isSeriesContainForeignPresentation(imageSet, m_studyIPS)) {
                    // if the study inversion is set
                    // then we should ensure the new image window starts out in that state.
                    ImageFrameIPS imageFrameIps = getFirstImageFrameIPS(imageSet);
                    if (imageFrameIps != null) {
                        PresentationState psObject = imageFrameIps.getPresentationState();
                        psObject.setInvert(isStudyInvertSet());
                    }
                }
            }
        }
        // obeyPreference is false only when the set is a BTO multi-frame set and the collection is
        // multi-frame. Then image-level manipulation is forced off; in every other case the user
        // preference decides.
        boolean obeyPreference = !isBTOMultiFrameSet() || !isMultiFrameCollection();
        setImageLevelManipulation(obeyPreference ? isImageLevelManipulationModePreferenceSet()
                : obeyPreference);

        // if my stack of images is a scout
        m_isScout = hasScout();

        revalidate();
        // Listeners are notified after revalidate, so they see the new layout.
        notifyListeners(new ImageSetChangeListener(this));

        // Set the series name depending on the existence on the image set description
        if (imageSet != null && !imageSet.isEmpty()) {
            // The description is preferred over the image set number. An empty result keeps the
            // previous name.
            String tmpName = null;
            if (imageSet.getImageSetDescription() != null) {
                tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetDescription());
            } else {
                tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetNumber());
            }

            if (!StringUtils.isNullOrEmpty(tmpName)) {
                setName(tmpName);
            }
        }

        // Selection and the stacking viewport are requested on every call, including a null image
        // set.
        requestSelection(this);
        setViewportForStackingMode(imageSet);
    }

}
