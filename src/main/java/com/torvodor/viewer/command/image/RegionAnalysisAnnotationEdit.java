/*
 * Drives mouse editing of an existing circular region-analysis annotation. On a press,
 * processSelection records the annotation and picks an edit mode from where the pointer lies. For
 * a handle drag it also fixes the opposite handle as an anchor. mouseDragged and mouseReleased
 * then pass pointer moves to updateAnnotation, which shifts the label, shifts the whole circle, or
 * rebuilds the circle from the anchor and the pointer. On release, and on a single click on a
 * non-empty label, a label editor opens whose cancel reverts to the snapshot taken earlier. All
 * state sits in instance fields, so a press must precede drags and the release.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

public class RegionAnalysisAnnotationEdit {

    private static final Logger itsLogger = Logger.getLogger(RegionAnalysisAnnotationEdit.class);
    
    /**
     * Annotation under edit, set by processSelection or mouseClicked and kept afterwards so later
     * drag and release events act on it.
     */
    private RegionAnalysisAnnotation itsRegionAnalysisAnnotationToEdit = null; 
    
    /**
     * Picked by getEditMode on each press or click; it decides which branch of updateAnnotation
     * runs.
     */
    private RegionAnalysisEditMode itsEditMode = RegionAnalysisEditMode.NONE;
    
    /**
     * Last pointer position in image coordinates; each update measures its delta from here and
     * then advances it, so deltas are incremental. It stays null until the first press, which
     * mouseReleased checks before doing anything.
     */
    private Point itsSelectedPointOnCircle = null;

    /**
     * Image-coordinate position of the handle opposite the grabbed one; it stays fixed while the
     * circle is resized.
     */
    private Point itsOppositeHotSpotPoint = new Point();

    private ImageWindow itsImageWindow;

    /**
     * Called on a mouse press, with isMousePressEvent true, to begin an edit; theSource must be an
     * ImageWindow and the annotation must not be null.
     */
    public void processSelection(MouseEvent theMouseEvent, Object theSource, RegionAnalysisAnnotation theRegionAnalysisAnnotation, boolean isMousePressEvent) {
        assert(theRegionAnalysisAnnotation != null);
        ImageWindow anImageWindow = (ImageWindow) theSource;
        itsRegionAnalysisAnnotationToEdit = theRegionAnalysisAnnotation;
        if (isMousePressEvent) {
            // The snapshot is what a later cancel in the label editor reverts to, so it is taken
            // only when a press starts an edit.
            itsRegionAnalysisAnnotationToEdit.snapshot();
        }
        // Turns annotation display on in the window's owning container so the edited annotation
        // stays visible.
        anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
        
        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        itsEditMode = getEditMode(anImageWindow, aPointInIC);

        
        // For handle modes the anchor index picks the opposite handle from the current bounds,
        // e.g. EDIT_TOP_POINT (index 0) anchors on index 4; the other modes carry index -1.
        itsOppositeHotSpotPoint = PresentationStateUtils.getIndexedPoint(anImageWindow, itsRegionAnalysisAnnotationToEdit.getFirstBoundsPoint(),
                itsRegionAnalysisAnnotationToEdit.getSecondBoundsPoint(), itsEditMode.getAnchorPointIndex());

        if (itsEditMode == RegionAnalysisEditMode.MOVE_LABEL) {
            itsRegionAnalysisAnnotationToEdit.setLabelHighlight(true);
        } else if(itsEditMode == RegionAnalysisEditMode.MOVE_ANNOTATION){
            itsRegionAnalysisAnnotationToEdit.toggleToFullAnnotation(false);
        } else if(!itsRegionAnalysisAnnotationToEdit.isInFullAnnotationMode()){
            itsRegionAnalysisAnnotationToEdit.setPointSelected(true);
            
            if(!itsRegionAnalysisAnnotationToEdit.isWithLabelMode()){
                itsRegionAnalysisAnnotationToEdit.setCenterPointVisibility(true);
            }
        }
        itsRegionAnalysisAnnotationToEdit.setAnchorHighlightPoint(itsOppositeHotSpotPoint);
        // Seeds the delta base for the first drag.
        itsSelectedPointOnCircle = aPointInIC;
    }

    /**
     * A label hit takes priority over everything else; handles are tested only while the marker is
     * hidden; any other position moves the whole annotation.
     */
    private RegionAnalysisEditMode getEditMode(ImageWindow theImageWindow, Point thePointInIC) {
        RegionAnalysisEditMode anEditMode = RegionAnalysisEditMode.MOVE_ANNOTATION;
        assert (itsRegionAnalysisAnnotationToEdit != null);

        if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC,
                itsRegionAnalysisAnnotationToEdit.getLabelBoundingBox(theImageWindow))) {
            return RegionAnalysisEditMode.MOVE_LABEL;
        }
        if (!itsRegionAnalysisAnnotationToEdit.isMarkerVisible()) {
            int aPointIndex = PresentationStateUtils.getROIPointSelectedIndex(theImageWindow,
                    itsRegionAnalysisAnnotationToEdit.getFirstBoundsPoint(theImageWindow),
                    itsRegionAnalysisAnnotationToEdit.getSecondBoundsPoint(theImageWindow), thePointInIC);
            if (aPointIndex != -1) {
                // A handle index maps to the mode whose selected index equals it, e.g. index 2
                // gives EDIT_RIGHT_POINT.
                return RegionAnalysisEditMode.getEditMode(aPointIndex);
            }
        }
        return anEditMode;
    }

    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        if (itsRegionAnalysisAnnotationToEdit != null && itsSelectedPointOnCircle != null) {
            itsImageWindow = (ImageWindow) theSource;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, theMouseEvent.getPoint());
            // A final update runs only if the pointer moved since the last recorded point, which
            // skips applying a zero delta.
            if (!itsSelectedPointOnCircle.equals(aPointInIC)) {
                updateAnnotation(theMouseEvent, theSource);
            }
            // After any edit other than a label move, the label editor opens at the pointer;
            // choosing cancel there restores the snapshot taken at press time.
            if (RegionAnalysisEditMode.MOVE_LABEL != itsEditMode) {
                itsRegionAnalysisAnnotationToEdit.editLabel(itsImageWindow, theMouseEvent.getPoint(), new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        if (Annotation.Command.CANCEL.name().equals(actionEvent.getActionCommand())) {
                            itsRegionAnalysisAnnotationToEdit.revert();
                        }
                    }
                });
            }
        }
    }

    /**
     * Relies on processSelection having set the annotation and the last pointer position.
     */
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        updateAnnotation(theMouseEvent, theSource);
    }

    /**
     * A single click on an annotation picks the edit mode again. Only a click on the label with
     * non-empty text takes a snapshot and opens the label editor, so cancelling restores the state
     * from this click.
     */
    public void mouseClicked(MouseEvent theMouseEvent, Object theSource, RegionAnalysisAnnotation theAnnotation) {
        if(theMouseEvent.getClickCount() == 1 && theAnnotation != null){
            itsRegionAnalysisAnnotationToEdit = theAnnotation;
            
            itsImageWindow = (ImageWindow) theSource;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, theMouseEvent.getPoint());
            itsEditMode = getEditMode(itsImageWindow, aPointInIC);
        
            if (itsEditMode == RegionAnalysisEditMode.MOVE_LABEL && itsRegionAnalysisAnnotationToEdit.getLabel().length() > 0) {
                itsRegionAnalysisAnnotationToEdit.snapshot();
                itsRegionAnalysisAnnotationToEdit.editLabel(itsImageWindow, theMouseEvent.getPoint(), new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        if (Annotation.Command.CANCEL.name().equals(actionEvent.getActionCommand())) {
                            itsRegionAnalysisAnnotationToEdit.revert();
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts the pointer to image coordinates and applies the change for the current mode; the
     * annotation and itsSelectedPointOnCircle must both be set.
     */
    private void updateAnnotation(MouseEvent theMouseEvent, Object theSource){
        
        ImageWindow anImageWindow = (ImageWindow) theSource;
        Point aCircleEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());

        Point mouseReleasedPoint = new Point(aCircleEndPointInIC);
        int aDeltaX = (mouseReleasedPoint.x - itsSelectedPointOnCircle.x);
        int aDeltaY = mouseReleasedPoint.y - itsSelectedPointOnCircle.y;

        Point aFirstBoundsPoint = itsRegionAnalysisAnnotationToEdit.getFirstBoundsPoint();
        Point aSecondBoundsPoint = itsRegionAnalysisAnnotationToEdit.getSecondBoundsPoint();

        if (RegionAnalysisEditMode.MOVE_LABEL == itsEditMode) {
            // Label moves apply only while the label is visible, and the label anchor flag is set
            // before moving it.
            if (itsRegionAnalysisAnnotationToEdit.isLabelVisibile()) {
                itsRegionAnalysisAnnotationToEdit.setLabelAnchor(true);
                itsRegionAnalysisAnnotationToEdit.moveLabel(aDeltaX, aDeltaY);
            }
        } else if (RegionAnalysisEditMode.MOVE_ANNOTATION == itsEditMode) {
            // Moves the whole circle by the incremental delta and recomputes its measurements.
            itsRegionAnalysisAnnotationToEdit.move(aDeltaX, aDeltaY, anImageWindow);
            itsRegionAnalysisAnnotationToEdit.updateMeasurements(true);
        } else {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Edit mode:" + itsEditMode + "First Point:" + aFirstBoundsPoint + "end point:" + aSecondBoundsPoint);
            }

            itsRegionAnalysisAnnotationToEdit.setDisplayEndPoints(true);
            // The pointer and the fixed anchor become ends of a diameter. For anchor (100,100) and
            // pointer (140,130): center (120,115), distance 50, radius 25, bounds (95,90) to
            // (145,140). Integer division truncates both center and radius.
            int Cx = (mouseReleasedPoint.x + itsOppositeHotSpotPoint.x) / 2;
            int Cy = (mouseReleasedPoint.y + itsOppositeHotSpotPoint.y) / 2;
            int aRadiusOfCircle = (int) (Point2D.distance(itsOppositeHotSpotPoint.x, itsOppositeHotSpotPoint.y, mouseReleasedPoint.x,
                    mouseReleasedPoint.y) / 2);
            // The radius is stored before the bounds check below, while the bounds points change
            // only when both corners fit inside the image.
            itsRegionAnalysisAnnotationToEdit.setRadius(aRadiusOfCircle);
            aFirstBoundsPoint = new Point(Cx - aRadiusOfCircle, Cy - aRadiusOfCircle);
            aSecondBoundsPoint = new Point(Cx + aRadiusOfCircle, Cy + aRadiusOfCircle);
            itsRegionAnalysisAnnotationToEdit.setPointSelected(false);
            
            Point[] aPointsToCheck = {aFirstBoundsPoint, aSecondBoundsPoint};
            
            // If either corner leaves the image, the previous bounds remain, though measurements
            // are still recomputed below.
            if (anImageWindow.arePointsWithinImageBounds(aPointsToCheck, 0, 0)) {
                itsRegionAnalysisAnnotationToEdit.setBoundsHighlightPoint(mouseReleasedPoint);
                itsRegionAnalysisAnnotationToEdit.setFirstBoundsPoint(anImageWindow, aFirstBoundsPoint);
                itsRegionAnalysisAnnotationToEdit.setSecondBoundsPoint(anImageWindow, aSecondBoundsPoint);
                
                
                itsRegionAnalysisAnnotationToEdit.updateLabel(anImageWindow);
                // The center point is shown and moved only when with-label mode is off.
                if(!itsRegionAnalysisAnnotationToEdit.isWithLabelMode()){
                    itsRegionAnalysisAnnotationToEdit.setCenterPointVisibility(true);
                    itsRegionAnalysisAnnotationToEdit.setCenterPoint(new Point(Cx,Cy));    
                }
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Hotspot point:[" + itsOppositeHotSpotPoint.x + "," + itsOppositeHotSpotPoint.y + "]"
                            + "modified start point: [" + aFirstBoundsPoint.x + "," + aFirstBoundsPoint.y + "]" + "modified end point: ["
                            + aSecondBoundsPoint.x + "," + aSecondBoundsPoint.y + "]" + "DeltaX:" + aDeltaX + "DeltaY:" + aDeltaY);
                }
            }
            itsRegionAnalysisAnnotationToEdit.setDisplayEndPoints(false);
            itsRegionAnalysisAnnotationToEdit.updateMeasurements(true);
        }
        // Advances the delta base even when a resize was rejected, so the next drag measures from
        // the current pointer.
        itsSelectedPointOnCircle = aCircleEndPointInIC;
    } 
    
    /**
     * Each handle mode holds the handle index it grabs and the index of the opposite handle kept
     * fixed. Handle indices run 0 to 7, and each anchor is the selected index plus 4, modulo 8.
     * Non-handle modes use -1 for both.
     */
    private enum RegionAnalysisEditMode {
        NONE(-1, -1), MOVE_LABEL(-1, -1), MOVE_ANNOTATION(-1, -1), EDIT_TOP_POINT(0, 4), EDIT_BOTTOM_POINT(4, 0), EDIT_LEFT_POINT(6, 2), EDIT_RIGHT_POINT(
                2, 6), EDIT_TOP_LEFT_POINT(7, 3), EDIT_TOP_RIGHT_POINT(1, 5), EDIT_BOTTOM_LEFT_POINT(5, 1), EDIT_BOTTOM_RIGHT_POINT(3, 7);

        private final int itsSelectedPointIndex;

        private final int itsAnchorPointIndex;

        private RegionAnalysisEditMode(int theSelectedPointIndex, int theAnchorPointIndex) {
            itsSelectedPointIndex = theSelectedPointIndex;
            itsAnchorPointIndex = theAnchorPointIndex;
        }

        @Override
        public String toString() {
            // Debug text shows both indices instead of the constant name.
            return "selected " + Integer.toString(itsSelectedPointIndex) + " anchor point " + Integer.toString(itsAnchorPointIndex);
        }

        public int getAnchorPointIndex() {
            return itsAnchorPointIndex;
        }

        /**
         * Returns the first mode in declaration order whose selected index matches, or NONE when
         * no mode matches.
         */
        private static RegionAnalysisEditMode getEditMode(int thePointIndex) {
            for (RegionAnalysisEditMode mode : RegionAnalysisEditMode.values()) {
                if (mode.itsSelectedPointIndex == thePointIndex) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    /**
     * Returns true, meaning the edit command is skipped, when annotation editing is not allowed
     * for the image's study or when cine playback runs in a 2D series window.
     */
    public boolean skipCommand(MouseEvent theMouseEvent, Object theSource){
        ImageWindow anImageWindow = (ImageWindow) theSource;
        if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(), anImageWindow.getImageModel().getOwner()
                .getOwner().getStudyInstanceUID())) {
            return true;
        }
        if(anImageWindow.getSeriesWindow() instanceof Series2DWindow && ((Series2DWindow)anImageWindow.getSeriesWindow()).isCineRunning()){
            return true;
        }
        return false;
        
    }
}
