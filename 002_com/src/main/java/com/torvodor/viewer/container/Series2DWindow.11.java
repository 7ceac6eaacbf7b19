package com.torvodor.viewer.container;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener {


    private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);



    private CineController m_cineController;
    private RenderingPerformanceDataCollector.PerformanceCounter itsRequestFrameChangeCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsUpdateTitleCounter;

    /**
     * Event fired when the image shown in a series window changes.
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

    /**
     * Returns 0 when no cine controller is attached.
     */
    public int getCineFrameRate() {
        int aFrameRate = 0;
        if (m_cineController != null) {
            aFrameRate = m_cineController.getFrameRate();
        }
        return aFrameRate;
    }

    private RenderingPerformanceDataCollector itsDataCollector = null;
    private boolean canModifyPresentation = true;

    // Timing is only recorded once the collectors have been created here.
    private synchronized void initDataCollectors() {
        itsRequestFrameChangeCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsDataCollector = new RenderingPerformanceDataCollector();
        itsUpdateTitleCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
    }

    /**
     * Timer calls do nothing until initDataCollectors has run, because the collector is still
     * null. Callers need no check of their own.
     */
    private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter,
                                        String theMethodName) {
        if (itsDataCollector != null) {
            itsDataCollector.stoptTimer(theCounter, theMethodName);
        }
    }

    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter) {
        if (itsDataCollector != null) {
            itsDataCollector.startTimer(theCounter);
        }
    }

    /**
     * Returns null until initDataCollectors has created the collector.
     */
    public synchronized String getPerformanceInfo() {
        if (itsDataCollector != null) {
            return itsDataCollector.getInfoAsHTML("Series2DWindow(Class)");
        }
        return null;
    }

    public synchronized void clearPerformanceLog() {
        if (itsDataCollector != null) {
            itsDataCollector.clearPerformanceLog();
        }
    }


    /**
     * This class is used to serialize and deserialize series window data to and from a string.
     * It holds the layout, color map file name and display settings of a series window,
     * which allows the window to be restored when re-created.
     */
    public static class Series2DWindowBlob extends AbstractSeriesWindow.AbstractSeriesWindowBlob {

        public static final String SERIES_2D_WINDOW_BLOB_NODE_NAME = "Series2DWindowBlob";
        private static final String RELEVANT_PS_SOPUID_TAG = "RELEVANT_PS_SOPUID_TAG";
        private boolean itsGlobalStack;
        private boolean itsScrollMGStack;
        private boolean itsStackInPairedViewport;
        private boolean itsImageLevelManipulation;
        private boolean itsAutoCine;
        private boolean itsDICOMOverlayVisibility;
        private boolean itsSlicePositionIndicatorIsVisible;
        private Point2D itsSlicePositionIndicatorLocation;
        private boolean itsGrouped;
        private boolean itsManualLinked;
        private SeriesSort.SortType itsSeriesSortType;
        private int itsAxialManualLinkReferenceImageFrameIndex;
        private int itsSagittalManualLinkReferenceImageFrameIndex;
        private int itsCoronalManualLinkReferenceImageFrameIndex;
        private int itsRowsImageLayout;
        private int itsColsImageLayout;
        private int itsFrameRate;
        private int itsCurrentImageFrameIndex;
        /**
         * -1 means no raw image set matched. The UID strings default to "" rather than null.
         */
        private int itsImageSetID = -1;
        private String itsImageSetSOPInstanceUID = "";
        private String itsSelectedImageSOPInstanceUID = "";
        private String itsSeriesInstanceUID;
        private String itsPRSeriesInstanceUID;
        private String itsStudyInstanceUID;
        private String itsColorMapFileName;
        private PRSeries itsPRSeries;
        private ArrayList<String> itsRelevantSOPInsUIDList;
        private StudyIPS itsStudyIPS;
        private Node itsStudyIPSNode;
        private SeriesSettings itsSeriesSettings;
        private String itsWindowLevelMode;
        private String itsMouseMode;
        private String itsAutoInvertedImages = "";
        private String itsQuadrantZoomedImages = "";
        private boolean isAPartOfPrimaryStudy;
        private Dimension itsFirstImageWindowDimension = null;
        private WindowLevel itsWindowLevel;
        private ReadOnlyImageSet itsMammoToggleRequester;

        /**
         * Captures the state of the given series window.
         *
         * @param theSeries2DWindow Series2DWindow
         */
        public Series2DWindowBlob(Series2DWindow theSeries2DWindow) {
            this(theSeries2DWindow, false);
        }


        /**
         * Captures the state of the given series window.
         *
         * @param theSeries2DWindow Series2DWindow
         * @param isCloneWindow     true if the window is cloned
         */
        public Series2DWindowBlob(Series2DWindow theSeries2DWindow, boolean isCloneWindow) {
            itsGlobalStack = theSeries2DWindow.isGlobalStack();
            itsScrollMGStack = theSeries2DWindow.isScrollMGStack();
            itsStackInPairedViewport = theSeries2DWindow.getStudyManager().isPairedViewportStackingMode();
            itsCurrentImageFrameIndex = theSeries2DWindow.getCurrentImageFrameIndex();
            // The global stack is switched off while the state is read and switched back on
            // further down, so the window ends in the same mode it started in. Any early exit
            // added between the two calls must also restore it.
            if (itsGlobalStack) {
                theSeries2DWindow.setGlobalStack(false);
            }
            itsGrouped = theSeries2DWindow.isGrouped();
            itsWindowLevelMode = theSeries2DWindow.getWindowLevelMode();
            itsSeriesSortType = theSeries2DWindow.getSeriesSortType();
            itsManualLinked = theSeries2DWindow.isManuallyLinked();
            // The axis characters map as 'Z' axial, 'X' sagittal and 'Y' coronal, matching the
            // fields they fill.
            itsAxialManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('Z');
            itsSagittalManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('X');
            itsCoronalManualLinkReferenceImageFrameIndex = theSeries2DWindow.getManualLinkReferenceImageFrameIndex('Y');
            // Layout rows and columns stay 0 unless both an image set and an image window manager
            // exist.
            if ((theSeries2DWindow.getImageSet() != null) && (theSeries2DWindow.getImageWindowManager() != null)) {
                itsRowsImageLayout = theSeries2DWindow.getLayoutModel().getRows();
                itsColsImageLayout = theSeries2DWindow.getLayoutModel().getCols();
            }

            itsAutoCine = theSeries2DWindow.isCineRunning();
            itsFrameRate = theSeries2DWindow.getCineFrameRate();
            // Image-level manipulation is only captured when a StudyIPS exists. Otherwise it keeps
            // its default of false.
            if (theSeries2DWindow.getStudyIPS() != null ) {
                itsImageLevelManipulation = theSeries2DWindow.isImageLevelManipulation();
            }

            ReadOnlyImageSet aImageSet = theSeries2DWindow.getImageSet();

            // When not globally stacked but scrolling the MG stack, the global image set is
            // captured instead of the window's own set.
            if (!itsGlobalStack && itsScrollMGStack) {
                aImageSet = theSeries2DWindow.getImageSetGlobal();
            }

            if (aImageSet != null) {
                ImageWindow anImageWindow = theSeries2DWindow.getFirstImageWindow();
                if (null != anImageWindow) {
                    Image anImage = anImageWindow.getImageModel();
                    if (null != anImage) {
                        itsSeriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
                    }
                }
                Study aStudy = aImageSet.getStudy();
                if (aStudy != null) {
                    itsStudyInstanceUID = aStudy.getStudyInstanceUID();
                    // A cloned window gets its own StudyIPS linked to the source, so its later
                    // edits stay apart. Otherwise the blob holds the window's StudyIPS itself.
                    if (isCloneWindow) {
                        itsStudyIPS = new StudyIPS(theSeries2DWindow.getStudyIPS(itsStudyInstanceUID),
                                KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS);
                    } else {
                        itsStudyIPS = theSeries2DWindow.getStudyIPS(itsStudyInstanceUID);
                    }
                    // grabInstance is called on whichever StudyIPS the blob ends up holding,
                    // whether it is shared or newly made.
                    if (itsStudyIPS != null) {
                        itsStudyIPS.grabInstance();
                    }
                    Image imageModel = theSeries2DWindow.getFirstNonNullImageWindow().getImageModel();
                    if (imageModel != null) {
                        itsSelectedImageSOPInstanceUID = theSeries2DWindow.getFirstNonNullImageWindow().getImageModel().getServerIndependentSOPInstanceUID();
                    }

                    // itsStudyInstanceUID comes from a non-null study here. The case-insensitive
                    // compare against the primary study UID sets the primary-study flag.
                    setPrimaryStudy(itsStudyInstanceUID.equalsIgnoreCase(theSeries2DWindow.getStudyManager().getPrimaryStudyUID()));

                    List<ImageSet> anImageSetsRaw = theSeries2DWindow.getStudyManager().getImageSetsRaw(itsStudyInstanceUID);
                    // Finds the first raw image set of the study that contains the first element
                    // of the shown set. For example, with raw sets A, B, C and that element found
                    // in B, itsImageSetID becomes 1 and the UID is taken from B's first element.
                    // If no set matches, itsImageSetID stays -1 and the UID stays "".
                    ImageSetElement aImageSetElement = aImageSet.getImageSetElement(0);
                    for (int anImageSetRowID = 0; anImageSetRowID < anImageSetsRaw.size(); anImageSetRowID++) {
                        int anImageFrameIndex = anImageSetsRaw.get(anImageSetRowID).
                                getImageFrameIndex(aImageSetElement.getImage(), aImageSetElement.getImageFrameNumber());
                        if (anImageFrameIndex != -1) {
                            itsImageSetID = anImageSetRowID;
                            ImageSetElement anImageSetElement = anImageSetsRaw.get(anImageSetRowID).getImageSetElement(0);
                            if (anImageSetElement != null) {
                                itsImageSetSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();
                            }
                            break;
                        }
                    }
                }
            }

            itsDICOMOverlayVisibility = theSeries2DWindow.isDICOMOverlayVisible();
            itsSlicePositionIndicatorIsVisible = theSeries2DWindow.isSlicePositionIndicatorVisible();
            itsSlicePositionIndicatorLocation = theSeries2DWindow.getSlicePositionIndicatorLocation();

            if (theSeries2DWindow.getColorMap() != null) {
                itsColorMapFileName = theSeries2DWindow.getColorMap().getColorMapFile();
            }

            ImageWindow firstImageWindow = theSeries2DWindow.getFirstImageWindow();
            if (firstImageWindow != null) {
                itsFirstImageWindowDimension = firstImageWindow.getSize();
            }

            // If no StudyIPS was found for the study above, one is built from the window's own
            // StudyIPS.
            if ((theSeries2DWindow.getStudyIPS() != null)) {
                if (itsStudyIPS == null) {
                    itsStudyIPS = new StudyIPS(theSeries2DWindow.getStudyIPS(), KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS);
                }
                // Each entry is written as ",<SOP instance UID>_<frame number>", with a leading
                // comma. Two hits give ",1.2.3_0,1.2.4_2". With no hits the string stays "".
                itsAutoInvertedImages = "";
                itsQuadrantZoomedImages = "";
                StringBuilder qzi = new StringBuilder();
                StringBuilder aii = new StringBuilder();
                ImageWindowManager anImageWindowManager = theSeries2DWindow.getImageWindowManager();
                if (anImageWindowManager != null) {
                    DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
                    if(aWindows != null){
                        for (DragAndDropWindow aWindow : aWindows) {
                            if(aWindow instanceof ImageWindow){
                                ImageWindow anImageWindow = (ImageWindow) aWindow;
                                Image anImageModel = anImageWindow.getImageModel();
                                if(anImageModel != null){
                                    String aSOPInstanceUID = anImageModel.getServerIndependentSOPInstanceUID();
                                    int anImageFrameNumber = anImageWindow.getImageFrameNumber();
                                    // Any quadrant other than 0 counts as quadrant-zoomed.
                                    if( anImageWindow.getCurrentQuadrant() != 0){
                                        qzi.append(",").append(aSOPInstanceUID).append("_").append(anImageFrameNumber);
                                    }
                                    if(anImageWindow.isAutoInvert()){
                                        aii.append(",").append(aSOPInstanceUID).append("_").append(anImageFrameNumber);
                                    }
                                }
                            }
                        }
                    }
                }
                itsQuadrantZoomedImages = qzi.toString();
                itsAutoInvertedImages = aii.toString();
            }

            if (itsGlobalStack) {
                theSeries2DWindow.setGlobalStack(true);
            }
            if (firstImageWindow != null) {
                PresentationState aPresentationState = firstImageWindow.getPresentationState();
                // Window/level is kept only when the user changed it. A value that came from the
                // image itself is not stored, so it is re-derived on restore.
                if ((aPresentationState != null) && (aPresentationState.isUserChangedWindowLevel())) {
                    WindowLevel aLastWindowLevel = aPresentationState.getWindowLevel();
                    if (aLastWindowLevel != null) {
                        // Width and center are cast to long, so any fractional part is dropped. A
                        // width of 400.7 is stored as 400. The VOI LUT selection is copied over
                        // separately.
                        itsWindowLevel = new WindowLevel(
                                (long) aLastWindowLevel.getWindowWidth(), (long) aLastWindowLevel.getWindowCenter());
                        itsWindowLevel.setVOILUTSelection(aLastWindowLevel.getVOILUTSelection());
                    }
                }
            }
        }

        /**
         * Creates a new series window blob based on the settings.
         *
         * @param theSeriesSettings setting to apply
         */
        public Series2DWindowBlob(SeriesSettings theSeriesSettings) {
            itsGlobalStack = theSeriesSettings.isGlobalStack();
            itsScrollMGStack = theSeriesSettings.isMGStackMode();
            itsStackInPairedViewport = theSeriesSettings.isMGStackModeInPairedViewport();
            itsImageLevelManipulation = false;
            itsGrouped = theSeriesSettings.isGrouped();
            // A missing layout in the settings defaults to a 1x1 grid.
            itsRowsImageLayout = ((theSeriesSettings.getRowsImageLayout() != null) ? theSeriesSettings.getRowsImageLayout().intValue() : 1);
            itsColsImageLayout = ((theSeriesSettings.getColsImageLayout() != null) ? theSeriesSettings.getColsImageLayout().intValue() : 1);
            itsAutoCine = false;
            itsFrameRate = 0;
            Integer aCurrentFrameIndex = theSeriesSettings.getCurrentFrameIndex();
            // A missing frame index, or -1, is treated as the first frame (0).
            itsCurrentImageFrameIndex = (((null != aCurrentFrameIndex) && (aCurrentFrameIndex.intValue() != -1)) ? aCurrentFrameIndex.intValue() : 0);
            itsSeriesInstanceUID = theSeriesSettings.getSeriesInstanceUID();
            // A missing image set ID defaults to 1. An explicit -1 is kept but logged with a stack
            // trace, so the caller that supplied it can be traced.
            itsImageSetID = ((theSeriesSettings.getImageSetID() != null) ? theSeriesSettings.getImageSetID().intValue() : 1);
            if (itsImageSetID == -1) {
                m_logger.info("Image Set ID " + itsImageSetID, new Exception());
            }
            itsDICOMOverlayVisibility = theSeriesSettings.isDICOMOverlayVisibility();
            itsSlicePositionIndicatorIsVisible = theSeriesSettings.isSlicePositionIndicatorVisible();
            itsSlicePositionIndicatorLocation = theSeriesSettings.getSlicePositionIndicatorLocation();

            itsStudyInstanceUID = theSeriesSettings.getStudyInstanceUID();
            itsSeriesSettings = theSeriesSettings;
            itsSeriesSortType = theSeriesSettings.getSortOrder();

            itsImageLevelManipulation = theSeriesSettings.isImageLevelManipulation();
            itsMouseMode = theSeriesSettings.getMouseMode();

            itsColorMapFileName = theSeriesSettings.getColorMapFile();

            // Only a positive cine frame rate turns on auto cine. Null or 0 leaves cine off at
            // frame rate 0.
            if ((theSeriesSettings.getCineFrameRate() != null) && (theSeriesSettings.getCineFrameRate().intValue() > 0)) {
                itsAutoCine = true;
                itsFrameRate = theSeriesSettings.getCineFrameRate();
            }
        }

        /**
         * Saves the PR series from specified info.
         *
         * @param thePRSeriesInfo             series info to use
         * @param theFirstImageWindowDimension window dim
         */
        private void savePresentationStateModelAsDICOM(StudyPresentationStep.PRSeriesInfo thePRSeriesInfo,
                                                       Dimension theFirstImageWindowDimension) {
            try {
                if (itsStudyIPS != null) {
                    SeriesIPS aSeriesIPS;
                    // In global stack mode the series IPS is skipped, so the whole StudyIPS is
                    // saved instead.
                    if (itsGlobalStack) {
                        aSeriesIPS = null;
                    } else {
                        aSeriesIPS = itsStudyIPS.getSeriesIps(itsSeriesInstanceUID);
                    }
                    // A series-level save is only possible when the series IPS is linked to a
                    // parent that has a study. Otherwise it falls back to the study-level save
                    // below.
                    if (aSeriesIPS != null && aSeriesIPS.getParent() != null && aSeriesIPS.getParent().getStudy() != null) {
                        itsPRSeries = StudyPresentationUtil.saveSeriesIPSAsDICOM(
                                aSeriesIPS, thePRSeriesInfo, false, theFirstImageWindowDimension);
                        // The list is replaced on every save. It holds the SOP instance UIDs of
                        // the non-image instances in the new PR series and is empty if that series
                        // is null.
                        itsRelevantSOPInsUIDList = new ArrayList<String>();
                        if (itsPRSeries != null) {
                            SortableArrayList<DICOMInstance> aNonImageInstanceList = itsPRSeries.getNonImageInstanceList();
                            for (DICOMInstance anANonImageInstanceList : aNonImageInstanceList) {
                                String aInstanceUID = anANonImageInstanceList.getSOPInstanceUID();
                                itsRelevantSOPInsUIDList.add(aInstanceUID);
                            }
                            itsPRSeriesInstanceUID = thePRSeriesInfo.getPRSeriesInstanceUID();
                            Study aStudy = aSeriesIPS.getParent().getStudy();
                            if (aStudy != null) {
                                // If the study already has a series with this PR series UID, the
                                // new instances are merged into it. Otherwise the PR series is
                                // added as a new series, so the study never gets two series with
                                // the same UID.
                                Series aSeries = aStudy.getSeries(itsPRSeriesInstanceUID);
                                if (aSeries != null) {
                                    aSeries.merge(itsPRSeries);
                                } else {
                                    aStudy.addSeries(itsPRSeries);
                                }
                            }
                        }
                    } else {
                        itsPRSeries = StudyPresentationUtil.saveStudyIPSAsDICOM(
                                itsStudyIPS, thePRSeriesInfo, false, theFirstImageWindowDimension);
                        itsRelevantSOPInsUIDList = new ArrayList<String>();
                        if (itsPRSeries != null) {
                            SortableArrayList<DICOMInstance> aNonImageInstanceList = itsPRSeries.getNonImageInstanceList();
                            for (DICOMInstance anANonImageInstanceList : aNonImageInstanceList) {
                                itsRelevantSOPInsUIDList.add(anANonImageInstanceList.getSOPInstanceUID());
                            }
                            itsPRSeriesInstanceUID = thePRSeriesInfo.getPRSeriesInstanceUID();
                        }
                    }
                }
            } catch (DICOMProxyException theException) {
                m_logger.error("Error while creating PR Series from StudyIPS ", theException);
            }
        }

        /**
         * Create SeriesWindowBlob from XML DOM Node.
         *
         * @param theNode - XML DOM Node
         */
        public Series2DWindowBlob(Node theNode) {
            // All fields come from readXML. Any field it does not set keeps its declared default,
            // such as -1 for the image set ID.
            readXML(theNode);
        }

    }


}
