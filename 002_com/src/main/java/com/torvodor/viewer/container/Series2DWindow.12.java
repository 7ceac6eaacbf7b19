package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;
import com.torvodor.viewer.synth.preferences.ModalitySpecificPreferences;
import com.torvodor.viewer.util.StudyUtils;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Series window that passes key-image, reset and repaint requests to its image windows. It also
 * decides global-stack behaviour from modality preferences.
 */
@SuppressWarnings("serial")
public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener {

    private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);

    private ReadOnlyImageSet currentlySelectedImageSet;
    /**
     * Transient, so the requester is not kept when the window is serialized.
     */
    private transient ReadOnlyImageSet itsMammoToggleRequester;

    /**
     * Saved state of a Series2DWindow that round-trips through XML. Element names in readXML and
     * writeXML must stay in step.
     */
    public static class Series2DWindowBlob extends AbstractSeriesWindow.AbstractSeriesWindowBlob {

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
         * Holds -1 only until readXML runs, which overwrites it with the stored value.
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

        @Override
        public void readXML(Node theXmlNode) {
            itsGlobalStack = XMLUtility.getBoolean(theXmlNode, "GlobalStack");
            itsScrollMGStack = XMLUtility.getBoolean(theXmlNode, "MGStackMode");
            itsStackInPairedViewport = XMLUtility.getBoolean(theXmlNode, "isStackInPairedViewport");
            itsImageLevelManipulation = XMLUtility.getBoolean(theXmlNode, "ImageLevelManipulation");

            itsGrouped = XMLUtility.getBoolean(theXmlNode, "Grouping");
            itsManualLinked = XMLUtility.getBoolean(theXmlNode, "ManualLinking");

            String aSeriesSortType = XMLUtility.getString(theXmlNode, "SeriesSortType");
            // valueOf throws IllegalArgumentException for a name that is not a SortType constant.
            // A missing element leaves the previous sort type in place.
            if (aSeriesSortType != null) {
                itsSeriesSortType = SeriesSort.SortType.valueOf(aSeriesSortType);
            }
            itsAxialManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "AxialManualLink");
            itsSagittalManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "SagittalManualLink");
            itsCoronalManualLinkReferenceImageFrameIndex = XMLUtility.getInteger(theXmlNode, "CoronalManualLink");
            itsRowsImageLayout = XMLUtility.getInteger(theXmlNode, "SeriesLayoutRows");
            itsColsImageLayout = XMLUtility.getInteger(theXmlNode, "SeriesLayoutCols");
            itsAutoCine = XMLUtility.getBoolean(theXmlNode, "AutoCineFlag");
            itsFrameRate = XMLUtility.getInteger(theXmlNode, "FrameRate");
            itsCurrentImageFrameIndex = XMLUtility.getInteger(theXmlNode, "CurrentImageNumber");
            itsSeriesInstanceUID = XMLUtility.getString(theXmlNode, "SeriesInstanceUID");
            itsStudyInstanceUID = XMLUtility.getString(theXmlNode, "StudyInstanceUID");

            itsImageSetID = XMLUtility.getInteger(theXmlNode, "ImageSetID");
            itsImageSetSOPInstanceUID = XMLUtility.getString(theXmlNode, "ImageSetSOPInstanceUID");
            itsSelectedImageSOPInstanceUID = XMLUtility.getString(theXmlNode, "SelectedImageSOPInstanceUID");

            itsDICOMOverlayVisibility = XMLUtility.getBoolean(theXmlNode, "DicomOverlay");
            itsSlicePositionIndicatorIsVisible = XMLUtility.getBoolean(theXmlNode, "SlicePositionIndicator");
            itsSlicePositionIndicatorLocation = XMLUtility.getPoint2D(theXmlNode, "SlicePositionIndicatorLocation");
            itsAutoInvertedImages = XMLUtility.getString(theXmlNode, "AutoInvertImages");
            itsQuadrantZoomedImages = XMLUtility.getString(theXmlNode, "QuadrantZoomedImages");
            itsColorMapFileName = XMLUtility.getString(theXmlNode, "ColorMap");
            itsWindowLevelMode = XMLUtility.getString(theXmlNode, "WindowLevelMode");

            if (itsRelevantSOPInsUIDList == null) {
                itsRelevantSOPInsUIDList = new ArrayList<String>();
            }
            // The list is reused across reads and emptied first, so a second readXML replaces the
            // UIDs rather than appending to them.
            itsRelevantSOPInsUIDList.clear();

            String relevantSOPInstanceUID = XMLUtility.getString(theXmlNode, "RELEVANT_PS_SOPUID_TAG");
            if (relevantSOPInstanceUID != null) {
                String[] sopIntanceUIDList = relevantSOPInstanceUID.split(",");
                itsRelevantSOPInsUIDList.addAll(Arrays.asList(sopIntanceUIDList));
            }
            // The embedded StudyIPS node is looked up only when no relevant UIDs were read. A blob
            // that lists UIDs leaves the node from any earlier read untouched.
            if (itsRelevantSOPInsUIDList.size() == 0) {
                itsStudyIPSNode = XMLUtility.findSingleChildElement(theXmlNode, StudyIPS.class.getSimpleName());
            }
            itsPRSeriesInstanceUID = XMLUtility.getString(theXmlNode, "PRSeriesInstanceUID");
        }

        @Override
        public void writeXML(XMLPrintStream thePrintStream) {
            // Passing null series info selects the StudyIPS branch of the two-argument form.
            writeXML(thePrintStream, null);
        }

        @Override
        public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo) {
            thePrintStream.println(XMLUtility.startTag(getNodeName()));

            thePrintStream.printElement("GlobalStack", itsGlobalStack);
            thePrintStream.printElement("MGStackMode", itsScrollMGStack);
            thePrintStream.printElement("isStackInPairedViewport", itsStackInPairedViewport);

            thePrintStream.printElement("ImageLevelManipulation", itsImageLevelManipulation);

            thePrintStream.printElement("Grouping", itsGrouped);
            thePrintStream.printElement("ManualLinking", itsManualLinked);

            if (itsSeriesSortType != null) {
                thePrintStream.printElement("SeriesSortType", itsSeriesSortType.name());
            }
            thePrintStream.printElement("AxialManualLink", itsAxialManualLinkReferenceImageFrameIndex);
            thePrintStream.printElement("SagittalManualLink", itsSagittalManualLinkReferenceImageFrameIndex);
            thePrintStream.printElement("CoronalManualLink", itsCoronalManualLinkReferenceImageFrameIndex);

            thePrintStream.printElement("SeriesLayoutRows", itsRowsImageLayout);
            thePrintStream.printElement("SeriesLayoutCols", itsColsImageLayout);
            thePrintStream.printElement("AutoCineFlag", itsAutoCine);
            thePrintStream.printElement("FrameRate", itsFrameRate);
            thePrintStream.printElement("CurrentImageNumber", itsCurrentImageFrameIndex);
            thePrintStream.printElement("SeriesInstanceUID", itsSeriesInstanceUID);
            thePrintStream.printElement("StudyInstanceUID", itsStudyInstanceUID);

            thePrintStream.printElement("ImageSetID", itsImageSetID);
            thePrintStream.printElement("ImageSetSOPInstanceUID", itsImageSetSOPInstanceUID);
            thePrintStream.printElement("SelectedImageSOPInstanceUID", itsSelectedImageSOPInstanceUID);

            thePrintStream.printElement("DicomOverlay", itsDICOMOverlayVisibility);
            thePrintStream.printElement("SlicePositionIndicator", itsSlicePositionIndicatorIsVisible);
            thePrintStream.printElement("SlicePositionIndicatorLocation", itsSlicePositionIndicatorLocation);

            thePrintStream.printElement("AutoInvertImages", itsAutoInvertedImages);
            thePrintStream.printElement("QuadrantZoomedImages", itsQuadrantZoomedImages);

            thePrintStream.printElement("ColorMap", itsColorMapFileName);

            // The element is left out when the mode is null or empty, so reading it back gives no
            // mode.
            if (!StringUtils.isNullOrEmpty(itsWindowLevelMode)) {
                thePrintStream.printElement("WindowLevelMode", itsWindowLevelMode);
            }

            // With series info, the state is saved as DICOM and only the relevant UID list is
            // written. Without it, the StudyIPS XML is embedded instead, so a blob never carries
            // both.
            if (theSeriesInfo != null) {
                savePresentationStateModelAsDICOM(theSeriesInfo, itsFirstImageWindowDimension);
                if (itsRelevantSOPInsUIDList != null) {
                    Iterator<String> aKeys = itsRelevantSOPInsUIDList.iterator();
                    StringBuilder aSOPInsUIDs = new StringBuilder();
                    while (aKeys.hasNext()) {
                        aSOPInsUIDs.append(aKeys.next()).append(",");
                    }
                    // Each UID is followed by a comma, so the text ends with one. String.split in
                    // readXML drops trailing empty strings, so reading it back adds no empty
                    // entry.
                    thePrintStream.printElement("RELEVANT_PS_SOPUID_TAG", aSOPInsUIDs
                            .toString());
                }
            } else if (itsStudyIPS != null) {
                writeStudyIPSAsXML(thePrintStream);
            }
            // The element is left out when the UID is null or empty.
            if (itsPRSeriesInstanceUID != null && itsPRSeriesInstanceUID.length() > 0) {
                thePrintStream.printElement("PRSeriesInstanceUID", itsPRSeriesInstanceUID);
            }
            thePrintStream.println(XMLUtility.endTag(getNodeName()));
        }

        /**
         * Serializes the StudyIPS into a buffer, reparses it to refresh itsStudyIPSNode, and
         * prints the same text. The cached node therefore matches what was written.
         */
        private void writeStudyIPSAsXML(XMLPrintStream thePrintStream) {
            if (itsStudyIPS != null) {
                ByteArrayOutputStream aByteArrayOutputstream = new ByteArrayOutputStream();
                XMLPrintStream aXMLPrintStream = new XMLPrintStream(aByteArrayOutputstream);
                itsStudyIPS.writeXML(aXMLPrintStream, PresentationState.SaveOptions.SAVEIPSATTRIBUTES);
                String aStudyIPSString = aByteArrayOutputstream.toString();
                // toString and getBytes both use the platform default charset, so the reparsed
                // bytes match the printed text.
                NodeList aNodeFromStream = XMLUtility.getNodeFromStream(new ByteArrayInputStream(aStudyIPSString
                        .getBytes()), StudyIPS.class.getSimpleName());
                if (aNodeFromStream != null && aNodeFromStream.getLength() > 0) {
                    itsStudyIPSNode = aNodeFromStream.item(0);
                }
                thePrintStream.print(aStudyIPSString);
            }
        }

        public boolean isGlobalStack() {
            return itsGlobalStack;
        }

        public boolean isMGStackMode() {
            return itsScrollMGStack;
        }

        public boolean isStackInPairedViewport() {
            return itsStackInPairedViewport;
        }

        public boolean isImageLevelManipulation() {
            return itsImageLevelManipulation;
        }

        public boolean isAutoCine() {
            return itsAutoCine;
        }

        public boolean isDICOMOverlayVisible() {
            return itsDICOMOverlayVisibility;
        }

        public boolean isSlicePositionIndicatorVisible() {
            return itsSlicePositionIndicatorIsVisible;
        }

        public Point2D getSlicePositionIndicatorLocation() {
            return itsSlicePositionIndicatorLocation;
        }

        public boolean isGrouped() {
            return itsGrouped;
        }

        public SeriesSort.SortType getSeriesSortType() {
            return itsSeriesSortType;
        }

        public boolean isManualLinked() {
            return itsManualLinked;
        }

        public int getAxialManualLinkReferenceImageFrameIndex() {
            return itsAxialManualLinkReferenceImageFrameIndex;
        }

        public int getSagittalManualLinkReferenceImageFrameIndex() {
            return itsSagittalManualLinkReferenceImageFrameIndex;
        }

        public int getCoronalManualLinkReferenceImageFrameIndex() {
            return itsCoronalManualLinkReferenceImageFrameIndex;
        }

        public int getRowsImageLayout() {
            return itsRowsImageLayout;
        }

        public int getColsImageLayout() {
            return itsColsImageLayout;
        }

        public int getFrameRate() {
            return itsFrameRate;
        }

        public int getCurrentImageFrameIndex() {
            return itsCurrentImageFrameIndex;
        }

        @Override
        public int getImageSetID() {
            return itsImageSetID;
        }

        @Override
        public String getImageSetSOPInstanceUID() {
            return itsImageSetSOPInstanceUID;
        }

        public String getSelectedImageSOPInstanceUID() {
            return itsSelectedImageSOPInstanceUID;
        }

        public String getSeriesInstanceUID() {
            return itsSeriesInstanceUID;
        }

        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }

        public String getColorMapFileName() {
            return itsColorMapFileName;
        }

        public String getMouseMode() {
            return itsMouseMode;
        }

        public String getWindowlevelMode() {
            return itsWindowLevelMode;
        }

        public void setWindowlevelMode(String windowlevelMode) {
            itsWindowLevelMode = windowlevelMode;
        }

        public StudyIPS getStudyIPS() {
            return itsStudyIPS;
        }

        public ReadOnlyImageSet getMammoToggleRequester() {
            return itsMammoToggleRequester;
        }

        public void setMammoToggleRequester(ReadOnlyImageSet theRequester) {
            itsMammoToggleRequester = theRequester;
        }

        @Override
        public String getNodeName() {
            return "Series2DWindowBlob";
        }

        public Node getStudyIPSNode() {
            return itsStudyIPSNode;
        }

        public ArrayList<String> getRelevantSOPInsUIDList() {
            return itsRelevantSOPInsUIDList;
        }

        public String getPRSeriesInstanceUID() {
            return itsPRSeriesInstanceUID;
        }

        @Override
        public SeriesSettings getHangingProtocolSettings() {
            return itsSeriesSettings;
        }

        private Map<String, String> getQuadrantZoomedImagesSOPInstanceUIDList() {
            return getImageSOPInstanceUIDList(itsQuadrantZoomedImages);
        }

        private Map<String, String> getAutoInvertedImagesSOPInstanceUIDList() {
            return getImageSOPInstanceUIDList(itsAutoInvertedImages);
        }

        /**
         * Parses text of the form "uid_frame,uid_frame" into a map from SOP Instance UID to frame
         * text, for example "1.2.3_4,5.6_0" gives {1.2.3=4, 5.6=0}. Null input gives null, while
         * an empty string gives an empty map.
         */
        Map<String, String> getImageSOPInstanceUIDList(String theFormatedUIDAndFramneNumberText) {
            if (theFormatedUIDAndFramneNumberText != null) {
                String[] aSOPInstanceUIDAndFrameNumber = theFormatedUIDAndFramneNumberText.split(",");
                Map<String, String> imageIndex = new HashMap<String, String>();
                for (String anASOPInstanceUIDAndFrameNumber : aSOPInstanceUIDAndFrameNumber) {
                    // Entries with no underscore, or with more than one (split length other than
                    // 2), are skipped silently. A repeated UID keeps the last frame listed.
                    if (anASOPInstanceUIDAndFrameNumber != null && anASOPInstanceUIDAndFrameNumber.contains("_")) {
                        String[] aSplit = anASOPInstanceUIDAndFrameNumber.split("_");
                        if (aSplit.length == 2) {
                            imageIndex.put(aSplit[0], aSplit[1]);
                        }
                    }
                }
                return imageIndex;
            }
            return null;
        }

        @Override
        public void dispose() {
            try {
                super.dispose();
                if (itsRelevantSOPInsUIDList != null) {
                    itsRelevantSOPInsUIDList.clear();
                }
                itsRelevantSOPInsUIDList = null;
                // The PR series is freed only when no owning study still lists a series with its
                // UID. If the study still holds it, the study keeps ownership.
                if (itsPRSeries != null) {
                    Study aOwner = itsPRSeries.getOwner();
                    if (aOwner != null) {
                        Series aSeries = aOwner.getSeries(itsPRSeries.getSeriesInstanceUID());
                        if (aSeries == null) {
                            itsPRSeries.freeInstance();
                        }
                    } else {
                        itsPRSeries.freeInstance();
                    }
                }
                itsPRSeries = null;
            } catch (Exception e) {
                m_logger.error("Error while disposing the window" + e.getMessage(), e);
            } finally {
                // Runs in finally so the StudyIPS is freed even if super.dispose or the PR series
                // cleanup throws.
                if (itsStudyIPS != null) {
                    itsStudyIPS.freeInstance();
                }
                itsStudyIPS = null;
            }
        }

        public void setPrimaryStudy(boolean isPrimaryStudy) {
            this.isAPartOfPrimaryStudy = isPrimaryStudy;
        }

        public boolean isAPartOfPrimaryStudy() {
            return isAPartOfPrimaryStudy;
        }

        public WindowLevel getWindowLevel() {
            return itsWindowLevel;
        }
    }

    /**
     * Only ImageWindow instances are updated. A missing manager or window array makes this a
     * no-op.
     */
    public void updateKeyImageIcon() {
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ((ImageWindow) aWindow).updateKeyImageIcon();
                    }
                }
            }
        }
    }

    /**
     * Only ImageWindow instances are reset. A missing manager or window array makes this a no-op.
     */
    public void resetWindowLevelAndZoomPan() {
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ((ImageWindow) aWindow).resetWindowLevelAndZoomPan();
                    }
                }
            }
        }
    }

    /**
     * Only turns the overlay on for visible image windows and never hides it. The window title is
     * updated even when there is no window manager.
     */
    public void forceRepaint() {
        boolean isOverlayVisible = isDICOMOverlayVisible();
        ImageWindowManager anImageWindowManager = getImageWindowManager();
        if (anImageWindowManager != null) {
            DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
            if (aWindows != null) {
                for (DragAndDropWindow aWindow : aWindows) {
                    if (aWindow instanceof ImageWindow) {
                        ImageWindow anImageWindow = (ImageWindow) aWindow;
                        // Hidden windows are left alone, and nothing changes while the series
                        // overlay is off.
                        if (anImageWindow.isVisible() && isOverlayVisible) {
                            anImageWindow.setDICOMOverlayVisible(true);
                        }
                    }
                }
            }
        }
        updateWindowTitle();
    }

    /**
     * The modality preference "globalStackWindow" decides this, with the modality-specific default
     * used when none is set.
     */
    private boolean isGlobalStackWindowEnabled() {
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
                : currentlySelectedImageSet.getFirstImage().getOwner().getModality();

        // CR-like modalities are mapped to "CR" so they share one preference entry.
        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
                "globalStackWindow",
                seriesModality,
                ModalitySpecificPreferences.getDefaultModalityPreference("globalStackWindow",
                        seriesModality));
    }

    /**
     * Mixed photometric interpretations in the study force false whatever the preference says.
     */
    private boolean isCommonGSPSAcrossGlobalStack() {
        // check for conflicts of the photometric interpretation type
	    try {
            boolean interpretationConflict = isPhotometricInterpretationConflict();
            if(interpretationConflict){
                return false;
            }
        }
        catch (Exception theException){
            m_logger.warn("Exception occurred while checking the photometric interpretation type.", theException);

        }
        // continue with the modality preference handling
        String seriesModality = (currentlySelectedImageSet == null) ? getSeriesModality()
                : currentlySelectedImageSet.getFirstImage().getOwner().getModality();

        // CR-like modalities are mapped to "CR" so they share one preference entry.
        seriesModality = StudyUtils.isModalitySimilarToCR(seriesModality) ? "CR" : seriesModality;

        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(
                "preserveViewportSettingsAcrossGlobalStack",
                seriesModality,
                ModalitySpecificPreferences.getDefaultModalityPreference("preserveViewportSettingsAcrossGlobalStack",
                        seriesModality));
    }
    /**
     * Scans every image of every series in the study. Returns true once both MONOCHROME1 and some
     * other non-blank value are found, stopping early.
     */
    private boolean isPhotometricInterpretationConflict(){
        // Without an image set or study there is nothing to compare, so no conflict is reported.
        if (this.getImageSet() == null || this.getImageSet().getStudy() == null){
            return false;
        }

        boolean foundMonochrome1 = false;
        boolean foundOther = false;

        SortableArrayList<Series> studySeries = this.getImageSet().getStudy().getSeriesList();

        for (Series currentSeries : studySeries) {
            SortableArrayList<Image> studyImages = currentSeries.getImageList();

            for (Image currentImage : studyImages) {
                String tempPI = currentImage.getPhotometricInterpretationFromStudyXML();

                // Null and blank values are ignored. Values are trimmed and compared
                // case-insensitively, so " monochrome1" counts as MONOCHROME1.
                if (tempPI != null) {
                    if (tempPI.trim().equalsIgnoreCase("MONOCHROME1")) {
                        foundMonochrome1 = true;
                        if (foundOther) {
                            return true;
                        }
                    } else if (!tempPI.trim().isEmpty()) {

                        foundOther = true;
                        if (foundMonochrome1) {
                            return true;
                        }
                    }
                }
            }

        }

        return false;

    }

}
