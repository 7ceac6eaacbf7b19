package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.CircleAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

/**
 * This class handles the logic for editing various attributes of the Circle drawn.The various attributes include
 * 1> Editing of the circle size by adjusting the corners.
 * 2> To move the annotation to some other place on the image.
 */
public class CircleAnnotationEdit {
    /**
     * Per-edit state lives on this instance, so a press must go through processSelection before
     * drags or a release act on it.
     */
    private static final Logger LOGGER = Logger.getLogger(CircleAnnotationEdit.class);
    private CircleAnnotation itsCircleToEdit = null;
    private CircleEditMode itsEditMode = CircleEditMode.NONE;
    private Point itsSelectedPointOnCircle = null;
    private Point itsOppositeHotSpotPoint = new Point();
    private Point itsMouseReleasedPoint = null;
    private ImageWindow itsImageWindow;

    /**
     * Each handle mode pairs the handle index under the mouse with the index of the handle
     * opposite it (index + 4, mod 8). For example, top-left 7 pairs with 3. Modes that are not
     * handles carry -1 for both.
     */
    private enum CircleEditMode {
        NONE(-1, -1),
        MOVE_LABEL(-1, -1),
        MOVE_ANNOTATION(-1, -1),
        EDIT_TOP_POINT(0, 4),
        EDIT_BOTTOM_POINT(4, 0),
        EDIT_LEFT_POINT(6, 2),
        EDIT_RIGHT_POINT(2, 6),
        EDIT_TOP_LEFT_POINT(7, 3),
        EDIT_TOP_RIGHT_POINT(1, 5),
        EDIT_BOTTOM_LEFT_POINT(5, 1),
        EDIT_BOTTOM_RIGHT_POINT(3, 7);

        private final int itsSelectedPointIndex;
        private final int itsAnchorPointIndex;

        CircleEditMode(int theSelectedPointIndex, int theAnchorPointIndex) {

            itsSelectedPointIndex = theSelectedPointIndex;
            itsAnchorPointIndex = theAnchorPointIndex;
        }


        public int getAnchorPointIndex() {
            return itsAnchorPointIndex;
        }

        /**
         * Returns the first mode whose handle index matches. An index with no mode gives NONE.
         * Callers pass only a found index (not -1), so NONE is not picked up through its own -1.
         */
        private static CircleEditMode getEditMode(int thePointIndex) {
            for (CircleEditMode mode : values()) {
                if (mode.itsSelectedPointIndex == thePointIndex) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    /**
     * Entry point for processing the mouse event.
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the event
     * @param theCircleAnnotation Selected circle annotation
     * @param isMousePressEvent indicates whether the method is called in via a mouse press.
     */
    public void processSelection(MouseEvent theMouseEvent, Object theSource,
                                 CircleAnnotation theCircleAnnotation, boolean isMousePressEvent) {
        assert (theCircleAnnotation != null);
        ImageWindow anImageWindow = ((ImageWindow) theSource);
        itsCircleToEdit = theCircleAnnotation;
        if (isMousePressEvent) {
            // The state is captured only on a press, so a cancel in the label editor reverts to
            // how the circle was before this gesture.
            itsCircleToEdit.snapshot();
        }
        //set the annotations to visible.
        anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);

        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        // The mode is chosen once per press and kept for the whole drag.
        itsEditMode = getEditMode(anImageWindow, aPointInIC);

        //get the anchor point.
        itsOppositeHotSpotPoint =
                PresentationStateUtils.getIndexedPoint(anImageWindow,
                        itsCircleToEdit.getFirstBoundsPoint(),
                        itsCircleToEdit.getSecondBoundsPoint(),
                        itsEditMode.getAnchorPointIndex());
        // The mode is compared exactly, so a NONE returned for an unmatched handle index falls
        // through to the handle branch.
        if (itsEditMode == CircleEditMode.MOVE_LABEL) {
            //get the selected label, highlight it if its a new label(simple click) or hide it for an existing
            //annotation.
            if (itsCircleToEdit.isMarkerVisible()) {
                //it's a new label.
                itsCircleToEdit.setLabelBoundingBoxThickness(2);
                itsCircleToEdit.setMarkerVisible(false);
            } else {
                itsCircleToEdit.setLabelHighlight(true);
            }
        } else if (itsEditMode == CircleEditMode.MOVE_ANNOTATION) {
            itsCircleToEdit.toggleToFullAnnotation(false);
        } else { //Edit mode is one among the points of the circle.
            if (!itsCircleToEdit.isInFullAnnotationMode()) {
                itsCircleToEdit.setPointSelected(true);
                if (!itsCircleToEdit.isWithLabelMode()) {
                    itsCircleToEdit.setCenterPointVisibility(true);
                    //reset the label thickness back to original in case it's set while edit the label.
                    if (itsCircleToEdit.isMarkerVisible()) {
                        itsCircleToEdit.setLabelBoundingBoxThickness(1);
                    }
                }
            }
        }
        // This press point is the reference for the first drag delta. Drags then advance it, so it
        // must be set before any updateAnnotation call.
        itsCircleToEdit.setAnchorHighlightPoint(itsOppositeHotSpotPoint);
        itsSelectedPointOnCircle = aPointInIC;
    }

    private CircleEditMode getEditMode(ImageWindow theImageWindow, Point thePointInIC) {
        // A press that hits neither the label nor a handle moves the whole annotation.
        CircleEditMode anEditMode = CircleEditMode.MOVE_ANNOTATION;
        assert (itsCircleToEdit != null);
        // get the label and see if it's selected to edit label.
        if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC,
                itsCircleToEdit.getLabelBoundingBox(theImageWindow))) {
            // A label hit takes priority over any handle under the same point.
            return CircleEditMode.MOVE_LABEL;
        }
        // Handles are only hit-tested while the marker is hidden. With the marker shown, a press
        // off the label always moves the annotation.
        if (!itsCircleToEdit.isMarkerVisible()) {
            int aPointIndex = PresentationStateUtils
                    .getROIPointSelectedIndex(theImageWindow, itsCircleToEdit.getFirstBoundsPoint(theImageWindow),
                            itsCircleToEdit.getSecondBoundsPoint(theImageWindow), thePointInIC);
            if (aPointIndex != -1) {
                return CircleEditMode.getEditMode(aPointIndex);
            }
        }
        return anEditMode;
    }

    /**
     * Handles mouse released. If a circle already exists and user edits an existing annotation of the circle,
     * then that operation ends here.
     * <p/>
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the event
     */
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        // A release with no prior press on a circle does nothing.
        if (itsCircleToEdit != null) {
            if (itsSelectedPointOnCircle != null) {
                itsImageWindow = ((ImageWindow) theSource);
                Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, theMouseEvent.getPoint());
                // If the release point equals the last processed point, the drag already applied
                // this position, so nothing is repeated.
                if (!itsSelectedPointOnCircle.equals(aPointInIC)) {
                    updateAnnotation(theMouseEvent, theSource);
                }
                //check for the text box and open for edit.
                if (CircleEditMode.MOVE_LABEL != itsEditMode) {
                    itsCircleToEdit.editLabel(itsImageWindow, theMouseEvent.getPoint(), new ActionListener() {
                        public void actionPerformed(ActionEvent actionEvent) {
                            if (Annotation.Command.CANCEL.name().equals(actionEvent.getActionCommand())) {
                                //revert the changes done to the annotation.
                                itsCircleToEdit.revert();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles mouse drag. If a circle already exists and user edits an existing annotation of the circle,
     * the dragging of mouse is handled here.
     * <p/>
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the event
     */
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        // This needs a prior processSelection, which sets the circle and the reference point;
        // without it both are null here.
        updateAnnotation(theMouseEvent, theSource);
    }

    /**
     * Handles mouse click. If a circle already exists and user clicks on an existing annotation of the circle,
     * the mouse click is handled here.
     *
     * @param theMouseEvent The mouse clicked event.
     * @param theSource The source of the event
     * @param theAnnotation Selected circle annotation
     */
    public void mouseClicked(MouseEvent theMouseEvent, Object theSource, CircleAnnotation theAnnotation) {
        int aClickCount = theMouseEvent.getClickCount();
        // Only single clicks are handled; double clicks are ignored.
        if (aClickCount == 1) {
            if (theAnnotation != null) {
                itsCircleToEdit = theAnnotation;
                itsImageWindow = ((ImageWindow) theSource);
                Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, theMouseEvent.getPoint());
                itsEditMode = getEditMode(itsImageWindow, aPointInIC);
                // check if it's edit label mode
                if (itsEditMode == CircleEditMode.MOVE_LABEL) {
                    //check if the label is present. If present, then open the existing label for edit.
                    if (itsCircleToEdit.getLabel().length() > 0) {
                        // The snapshot is taken before the editor opens, so a cancel restores the
                        // label as it was.
                        itsCircleToEdit.snapshot();
                        //edit the label
                        itsCircleToEdit.editLabel(itsImageWindow, theMouseEvent.getPoint(), new ActionListener() {
                                public void actionPerformed(ActionEvent actionEvent) {
                                    if (Annotation.Command.CANCEL.name().equals(actionEvent.getActionCommand())) {
                                        //revert the changes done to the annotation.
                                        itsCircleToEdit.revert();
                                    }
                                }
                            });
                    }
                }
            }
        }
    }

    /**
     * Updates the Circle annotation figure during edit.
     * <p/>
     * @param theMouseEvent The mouse event
     * @param theSource The source of the event
     */
    private void updateAnnotation(MouseEvent theMouseEvent, Object theSource) {
        ImageWindow anImageWindow = ((ImageWindow) theSource);
        //get the circle's end point
        Point aCircleEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        itsMouseReleasedPoint = new Point(aCircleEndPointInIC);
        // Deltas are measured from the last processed point, not the press point, so each drag
        // moves the circle only by the step since the previous event. For example, (10,10) to
        // (13,12) gives (3,2).
        int aDeltaX = itsMouseReleasedPoint.x - itsSelectedPointOnCircle.x;
        int aDeltaY = itsMouseReleasedPoint.y - itsSelectedPointOnCircle.y;
        Point aFirstBoundsPoint = itsCircleToEdit.getFirstBoundsPoint();
        Point aSecondBoundsPoint = itsCircleToEdit.getSecondBoundsPoint();
        if (CircleEditMode.MOVE_LABEL == itsEditMode) {
            //move the label to it's new position if only it's visible.
            if (itsCircleToEdit.isLabelVisibile()) {
                itsCircleToEdit.setLabelAnchor(true);
                itsCircleToEdit.moveLabel(aDeltaX, aDeltaY);
            }
        } else if (CircleEditMode.MOVE_ANNOTATION == itsEditMode) {
            itsCircleToEdit.move(aDeltaX, aDeltaY, anImageWindow);

            if (!itsCircleToEdit.isWithLabelMode()) {
                //Set the center point mode for visible.
                itsCircleToEdit.setCenterPointVisibility(true);
                // The center is the midpoint of the moved bounds. Integer division truncates, so a
                // width of 41 from x=100 gives a center x of 120.
                Point aCenterPoint = new Point(
                        (itsCircleToEdit.getFirstBoundsPoint().x + itsCircleToEdit.getSecondBoundsPoint().x) / 2,
                        (itsCircleToEdit.getFirstBoundsPoint().y + itsCircleToEdit.getSecondBoundsPoint().y) / 2);
                itsCircleToEdit.setCenterPoint(aCenterPoint);
            }
        } else {// one of the circle's bounds points is being edited.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Edit mode:" + itsEditMode + "First Point:" + aFirstBoundsPoint + "end point:" + aSecondBoundsPoint);
            }
            itsCircleToEdit.setDisplayEndPoints(true); //update end point for heavy line.


            // The dragged handle and its fixed opposite handle span a diameter. For example,
            // anchor (100,100) and mouse (130,140) give center (115,120), distance 50 and radius
            // 25, so the bounds are (90,95) to (140,145).
            int Cx = (itsMouseReleasedPoint.x + itsOppositeHotSpotPoint.x) / 2;
            int Cy = (itsMouseReleasedPoint.y + itsOppositeHotSpotPoint.y) / 2;
            int aRadiusOfCircle = (int) (Point2D.distance(itsOppositeHotSpotPoint.x, itsOppositeHotSpotPoint.y,
                    itsMouseReleasedPoint.x, itsMouseReleasedPoint.y) / 2.0);
            aFirstBoundsPoint = new Point(Cx - aRadiusOfCircle, Cy - aRadiusOfCircle);
            aSecondBoundsPoint = new Point(Cx + aRadiusOfCircle, Cy + aRadiusOfCircle);


            //clear the point selection.
            itsCircleToEdit.setPointSelected(false);
            if (aFirstBoundsPoint != null && aSecondBoundsPoint != null) {
                //Check that the points lie within the image.
                Point[] aPointsToCheck = {aFirstBoundsPoint, aSecondBoundsPoint};
                // The resize applies only if both corners lie inside the image. Otherwise the
                // circle keeps its previous bounds.
                if (anImageWindow.arePointsWithinImageBounds(aPointsToCheck, 0, 0)) {
                    itsCircleToEdit.setBoundsHighlightPoint(itsMouseReleasedPoint);
                    itsCircleToEdit.setFirstBoundsPoint(aFirstBoundsPoint);
                    itsCircleToEdit.setSecondBoundsPoint(aSecondBoundsPoint);
                    //update the label
                    itsCircleToEdit.updateLabel(anImageWindow);
                    //Update the center point.
                    if (!itsCircleToEdit.isWithLabelMode()) {
                        itsCircleToEdit.setCenterPointVisibility(true);
                        itsCircleToEdit.setCenterPoint(new Point(Cx, Cy));
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Hotspot point:[" + itsOppositeHotSpotPoint.x + "," + itsOppositeHotSpotPoint.y + "]" +
                                "modified start point: [" + aFirstBoundsPoint.x + "," + aFirstBoundsPoint.y + "]" +
                                "modified end point: [" + aSecondBoundsPoint.x + "," + aSecondBoundsPoint.y + "]DeltaX:"
                                        + aDeltaX + "DeltaY:" + aDeltaY);
                    }
                }
            }
            itsCircleToEdit.setDisplayEndPoints(false); //reset the heavy line.
        }
        // The reference advances even when an out-of-image resize was rejected, so the next delta
        // starts from here.
        itsSelectedPointOnCircle = aCircleEndPointInIC;
    }

    /**
     * Returns true when editing is refused for this study, or while cine is running in a 2D series
     * window.
     */
    public boolean skipCommand(MouseEvent theMouseEvent, Object theSource) {
        boolean skip = false;
        ImageWindow anImageWindow = ((ImageWindow) theSource);
        if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(),
                        anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID())) {
            skip = true;
        } else if (anImageWindow.getSeriesWindow() instanceof Series2DWindow && ((Series2DWindow) anImageWindow
                .getSeriesWindow()).isCineRunning()) {
            skip = true;
        }
        return skip;
    }
}
