/*
 * Creates a new circular region-analysis annotation with the mouse and can carry it to a
 * neighboring image with the wheel. A press runs calibration, volume-support and SUV-parameter
 * checks, then builds the annotation at the pointer and adds it to the window's presentation
 * state. Drags replace its bounds with a fixed-size square centered on the pointer. Release
 * reports it as new, offers the window as a key image candidate and clears the tool's state. The
 * constructor's mode string picks volume or area behavior, which sets the cursor, the mode name
 * and the starting radius.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

public class RegionAnalysisMeasurementTool extends AnnotationTool {

    private RegionAnalysisAnnotation itsRegionAnalysisAnnotation = null;

    private static final Logger itsLogger = Logger.getLogger(RegionAnalysisMeasurementTool.class);

    /**
     * Corner of the box opposite the pointer; rewritten on every drag.
     */
    private Point itsAnchorPointInIC;

    // whether or not this is the volume measurement tool or the area
    // measurement
    private boolean itsIsVolumeMeasurement = true;

    private static final Cursor itsRegionAnalysisVolumeCursor = CursorManager.getCustomCursor("cursors/RegionAnalysisVolumeCursor.png", 10, 10);

    private static final Cursor itsRegionAnalysisAreaCursor = CursorManager.getCustomCursor("cursors/RegionAnalysisAreaCursor.png", 10, 10);

    public RegionAnalysisMeasurementTool(){
        this(EnumPreferenceTypes.RegionAnalysisToolType.VOLUMEMEASUREMENT.name());
    }
    
    public RegionAnalysisMeasurementTool(String theMode){
        // Any string other than the VOLUMEMEASUREMENT name, compared case-insensitively, selects
        // area mode; the no-argument constructor passes that name.
        itsIsVolumeMeasurement = EnumPreferenceTypes.RegionAnalysisToolType.VOLUMEMEASUREMENT.name().equalsIgnoreCase(theMode);
    }
    
    @Override
    String getMouseModeNameOverride() {
        if (itsIsVolumeMeasurement) {
            return "mouseModeRegionAnalysisVolume";
        }
        return "mouseModeRegionAnalysisArea";
    }
    
    @Override
    public Cursor getCursor() {
        Cursor aCursor;
        if (itsIsVolumeMeasurement) {
            aCursor = itsRegionAnalysisVolumeCursor;
        } else {
            aCursor = itsRegionAnalysisAreaCursor;
        }

        // With the annotationShowCursor preference off (it defaults to on), the cursor is hidden
        // only while an annotation is being drawn.
        if (!PreferenceManager.getInstance().getPreferenceAsBoolean("annotationShowCursor", true)
                && itsRegionAnalysisAnnotation != null) {
            aCursor = CursorManager.getInvisibleCursor();
        }
        return aCursor;
    } 
    
    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
        // Clearing state first makes every press start a new annotation, so the null test below
        // always passes after it.
        reset();

        ImageWindow anImageWindow = (ImageWindow) theSource;
        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        if (anImageFrameIPS != null && itsRegionAnalysisAnnotation == null) {
            
            boolean aCalibrationRequired = PresentationStateUtils.isCalibrationRequired(anImageWindow);
            if (aCalibrationRequired) {
                // When calibration is needed and the mouse mode was switched to calibration, the
                // press ends without an annotation.
                boolean isCalibrationModeSet = CalibrationTool.checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode(anImageWindow);
                if(isCalibrationModeSet){
                    return;
                }
            }

            super.mousePressed(theMouseEvent, theSource);
            if (itsIsVolumeMeasurement && !RegionAnalysisUtils.canDisplayVolumeAnnotation(anImageWindow.getSeriesWindow().getImageSet())) {
                itsLogger.info("RegionAnalysis Volume could not be deployed because the series does not support volume calculations");
                return;
            }
            CommandAdapter theCommand = new SUVParametersTool();
            // When the SUV parameter tool applies to the window but the series lacks SUV
            // parameters, that tool runs instead and no annotation is made.
            if (theCommand.isAvailable(anImageWindow) && !PETUtils.windowSupportsSUVMeasurements(anImageWindow.getSeriesWindow())) {
                itsLogger.info("RegionAnalysis could not be deployed because the series did not have the required SUV parameters");
                theCommand.execute(anImageWindow);
                return;
            }
            Point aPointInSC = theMouseEvent.getPoint();
            // Annotations start only from presses inside the rendered image; a press outside
            // leaves the tool empty, so later drags and the release do nothing.
            if (PresentationStateUtils.getRenderedImageBounds(anImageWindow).contains(aPointInSC)) {
                itsAnchorPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aPointInSC);
                double tempRadius = itsIsVolumeMeasurement? 7.816: 10;
                // Starting radius is 7.816 for volume and 10 for area; the annotation is labelled
                // and registered with the presentation state at once, so it renders while
                // dragging.
                itsRegionAnalysisAnnotation = new RegionAnalysisAnnotation(itsAnchorPointInIC, tempRadius, itsIsVolumeMeasurement);
                itsRegionAnalysisAnnotation.initialize(anImageWindow);
                itsRegionAnalysisAnnotation.updateLabel(anImageWindow);
                anImageWindow.getPresentationState().addRegionAnalysis(itsRegionAnalysisAnnotation);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        // Base-class handling runs first; the annotation exists only after a successful press.
        super.mouseDragged(theMouseEvent, theSource);
        if (itsRegionAnalysisAnnotation != null) {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            updateAnnotation(anImageWindow, theMouseEvent, itsRegionAnalysisAnnotation);
            itsRegionAnalysisAnnotation.updateMeasurements(true);
        }
    }

    private void updateAnnotation(ImageWindow theImageWindow, MouseEvent theMouseEvent, RegionAnalysisAnnotation regionAnalysisAnnotation) {
    	Point aCircleEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, theMouseEvent.getPoint());
        updateAnnotation(theImageWindow, aCircleEndPointInIC, regionAnalysisAnnotation);
    }
    /**
     * updates region analysis annotation given the new end point
     * @param theImageWindow
     * @param aCircleEndPointInIC
     * @param regionAnalysisAnnotation
     */
    private void updateAnnotation(ImageWindow theImageWindow, Point aCircleEndPointInIC, RegionAnalysisAnnotation regionAnalysisAnnotation) {
        
        // Moves the annotation to a fixed-size square centered on the pointer rather than
        // stretching it. The offset is 6, so pointer (50,40) gives anchor (44,34), end (56,46),
        // center (50,40) and bounds (44,34) to (56,46). The radius, 8 here, is only logged.
        int offsetAlongAxis = getOffsetAlongAxis();
        
        itsAnchorPointInIC = new Point(aCircleEndPointInIC.x - offsetAlongAxis, aCircleEndPointInIC.y - offsetAlongAxis);
        aCircleEndPointInIC = new Point(aCircleEndPointInIC.x + offsetAlongAxis, aCircleEndPointInIC.y + offsetAlongAxis);
        
        regionAnalysisAnnotation.setBoundsHighlightPoint(aCircleEndPointInIC);
        int centerX = (aCircleEndPointInIC.x + itsAnchorPointInIC.x) / 2;
        int centerY = (aCircleEndPointInIC.y + itsAnchorPointInIC.y) / 2;
        
        int aRadiusOfCircle = (int)(Point2D.distance(itsAnchorPointInIC.x, itsAnchorPointInIC.y, aCircleEndPointInIC.x, aCircleEndPointInIC.y) / 2);
        
        Point aBoundingBoxUpperLeftPoint = new Point(centerX - offsetAlongAxis, centerY - offsetAlongAxis);
        Point aBoundingBoxLowerRightPoint = new Point(centerX + offsetAlongAxis, centerY + offsetAlongAxis);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("updateAnnotation(): Start: "+ itsAnchorPointInIC + "; End: " + aCircleEndPointInIC + ";;"
                    + " Cx: " + centerX + "; Cy: " + centerY + "; radius of circle: " + aRadiusOfCircle + "; First: " + aBoundingBoxUpperLeftPoint + "; Sec: " + aBoundingBoxLowerRightPoint);
        }
        Point[] aPointsToCheck = { aBoundingBoxUpperLeftPoint, aBoundingBoxLowerRightPoint };

        // New bounds and label apply only when both corners lie inside the image; otherwise the
        // annotation keeps its last accepted position.
        if (theImageWindow.arePointsWithinImageBounds(aPointsToCheck, 0, 0)) {
            regionAnalysisAnnotation.setFirstBoundsPoint(theImageWindow, aBoundingBoxUpperLeftPoint);
            regionAnalysisAnnotation.setSecondBoundsPoint(theImageWindow, aBoundingBoxLowerRightPoint);
            regionAnalysisAnnotation.updateLabel(theImageWindow);
        }
    }

    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        super.mouseReleased(theMouseEvent, theSource);
        if (itsRegionAnalysisAnnotation != null) {
            ImageWindow anImageWindow = findImageWindow(theSource);
            
            // Reports the finished annotation as NEW, then offers the window as a key image
            // candidate; reset afterwards lets the next press start a new annotation.
            annotationChanged((ImageWindow) theSource, itsRegionAnalysisAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
            
            anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
            
            reset();
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent theMouseWheelEvent, Object theSource) {
        super.mouseWheelMoved(theMouseWheelEvent, theSource);
        if (itsRegionAnalysisAnnotation != null) {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            if (anImageWindow != null) {
                // Image numbers are 1-based strings; subtracting 1 and adding the wheel rotation
                // gives the neighbor's zero-based index, e.g. image 5 with rotation +1 gives index
                // 5, the sixth image.
                int baseImageNum = Integer.parseInt(anImageWindow.getImageModel().getImageNumber());
                int imageNum = (baseImageNum - 1) + theMouseWheelEvent.getWheelRotation();
                String imageFrameSOPInstanceUID;
                try {
                    imageFrameSOPInstanceUID = anImageWindow.getImageModel().getOwner().getImage(imageNum).getImageFrame(0)
                            .getSOPInstanceUID();
                } catch (IndexOutOfBoundsException e) {
                    // No neighbouring image in that direction; the circle stays on the current image.
                    return;
                }
                // Removal happens only after the neighbor lookup succeeds; if no frame
                // presentation data is found below, the annotation stays removed and is added
                // nowhere.
                anImageWindow.getPresentationState().removeRegionAnalysis(itsRegionAnalysisAnnotation);

                String seriesInstanceUID = anImageWindow.getImageModel().getOwner().getSeriesInstanceUID();

                // Looks up presentation data for frame 0 of the neighbor image within the same
                // series.
                ImageFrameIPS imageFrameIPS = anImageWindow.getSeriesWindow().getStudyIPS().getSeriesIps(seriesInstanceUID)
                        .getImageFrameIps(imageFrameSOPInstanceUID, 0);
                if (imageFrameIPS != null) {
                    PresentationState nextImagePresentationState = imageFrameIPS.getPresentationState();
                    nextImagePresentationState.addRegionAnalysis(itsRegionAnalysisAnnotation);
                }
            }
            // Measurements are recomputed after a move and also when the window is null, but not
            // when the neighbor lookup fails.
            itsRegionAnalysisAnnotation.updateMeasurements(true);
        }
    }

    /**
     * Forgets the annotation and anchor only; nothing is removed from any presentation state.
     */
    private void reset() {
        itsAnchorPointInIC = null;
        itsRegionAnalysisAnnotation = null;
    }
    
    /**
     * The cast truncates sqrt(39.08), about 6.25, to 6.
     */
    private int getOffsetAlongAxis(){
        // fixed offset from the pointer to each corner of the bounding box
        return (int)(Math.sqrt(39.08)); 
    }
}
