/*
 * Edits an existing ROI annotation with the mouse. processSelection classifies the press point, in
 * image coordinates, as a hit on the label, on one of eight handle points or on the body, and
 * stores it as the reference point. Each later drag or release applies the change from that
 * reference point according to the chosen mode, then makes the current point the new reference.
 * processSelection must therefore come before mouseDragged and mouseReleased. skipCommand is a
 * separate check that tells callers when editing should not happen at all.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * This class allows the user to edit a measurement.
 * 
 */
public class ROIAnnotationEdit {

    /**
     * NONE is the initial value and the fallback for an unknown handle index; updateAnnotation has
     * no case for it, so nothing moves in that mode.
     */
    private enum ROIEditMode{ NONE, MOVE_LABEL, MOVE_ANNOTATION, EDIT_TOP_POINT, EDIT_BOTTOM_POINT, EDIT_LEFT_POINT, 
        EDIT_RIGHT_POINT, EDIT_TOP_LEFT_POINT, EDIT_TOP_RIGHT_POINT, EDIT_BOTTOM_LEFT_POINT, EDIT_BOTTOM_RIGHT_POINT };

        /**
         * ROI under edit, set by processSelection; updateAnnotation does nothing while it is null.
         */
        private ROIAnnotation itsROIToEdit = null;
        private ROIEditMode itsEditMode = ROIEditMode.NONE;

        /**
         * Last mouse position in image coordinates; because it is reset after each update, every
         * delta is incremental, e.g. press at (100,50) and drag to (104,47) gives (4,-3), and the
         * next drag measures from (104,47).
         */
        private Point itsFirstPoint = null;
        private Point itsSecondPoint = null;
        /**
         * Handle index from the last hit test, 0 to 7, or -1 when no handle was hit; getEditMode
         * returns before setting it when the label is hit.
         */
        private int selectedIndex = -1;

        /**
         * Characterize the edit.
         */
        public void processSelection(final MouseEvent theMouseEvent,
                final Object theSource, ROIAnnotation theROI) {

            assert theROI != null;

            itsROIToEdit = theROI;

            ImageWindow anImageWindow = (ImageWindow) theSource;
            // Turns annotation display on through the owner chain, so the ROI being edited is
            // shown even if annotations were hidden.
            anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);            
            final Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());

            itsEditMode = getEditMode(anImageWindow, aPointInIC);

            // Feedback per mode: the label is highlighted, every handle mode marks a point as
            // selected, and a body move highlights the whole ROI.
            if (itsEditMode == ROIEditMode.MOVE_LABEL) {
                itsROIToEdit.setLabelHighlight(true);
            } else if (itsEditMode == ROIEditMode.EDIT_TOP_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_BOTTOM_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_LEFT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_RIGHT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_TOP_LEFT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_TOP_RIGHT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_BOTTOM_LEFT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.EDIT_BOTTOM_RIGHT_POINT) {
                itsROIToEdit.setPointSelected(true);
            } else if (itsEditMode == ROIEditMode.MOVE_ANNOTATION) {
                itsROIToEdit.setHighlight(true);
            }

            // Reference point for the first delta computed in updateAnnotation.
            itsFirstPoint = aPointInIC;

        }

        /**
         * Determine the type of ROI edit.
         */
        private ROIEditMode getEditMode(ImageWindow theImageWindow, final Point thePointInIC) {

            // A press that hits neither the label nor a handle moves the whole ROI.
            ROIEditMode anEditMode = ROIEditMode.MOVE_ANNOTATION;
            int aPointIndex = -1;

            assert itsROIToEdit != null;
            final Point anAnchorPoint = itsROIToEdit.getFirstBoundsPoint(theImageWindow);
            final Point aBoundsPoint = itsROIToEdit.getSecondBoundsPoint(theImageWindow);

            final Rectangle labelBoundingBox = itsROIToEdit.getLabelBoundingBox(theImageWindow);
            // The label is tested first, so where the label overlaps a handle the label is moved.
            boolean labelSelected = PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC, labelBoundingBox);
            if (labelSelected) {
                return ROIEditMode.MOVE_LABEL;
            }

            // Handles are found from the two bounds points, so their positions follow the ROI's
            // current rectangle.
            aPointIndex = PresentationStateUtils.getROIPointSelectedIndex(theImageWindow, 
                    anAnchorPoint, aBoundsPoint, thePointInIC);
            selectedIndex = aPointIndex;

            if (aPointIndex != -1) {
                anEditMode = getROIEditMode(aPointIndex);
            }

            return anEditMode;
        }

        /**
         * On mouse release, stop the measurement edit.
         */
        public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
            // The release applies the last movement and then hides the handle points that the edit
            // modes showed during the drag.
            updateAnnotation(theMouseEvent, theSource);
            if (itsROIToEdit != null) {
                itsROIToEdit.setDisplayEndPoints(false);
            }
        }

        /**
         * Track the drag of the mouse.
         */
        public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
            updateAnnotation(theMouseEvent, theSource);
        }

        /**
         * Applies the movement since itsFirstPoint to the ROI according to itsEditMode; drag and
         * release both route through here.
         */
        private void updateAnnotation(MouseEvent theMouseEvent, Object theSource) {

            if (itsROIToEdit != null) {
                // The selected-point flag from processSelection is cleared here;
                // setHighlightPointIndex below marks the handle from now on.
                itsROIToEdit.setPointSelected(false);

                final ImageWindow anImageWindow = (ImageWindow) theSource;

                Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());

                itsSecondPoint = new Point(0,0);
                itsSecondPoint.x = aPointInIC.x;
                itsSecondPoint.y = aPointInIC.y;

                int aDeltaX = itsSecondPoint.x - itsFirstPoint.x;
                int aDeltaY = itsSecondPoint.y - itsFirstPoint.y;

                if (selectedIndex != -1) {
                    itsROIToEdit.setHighlightPointIndex(selectedIndex);
                }

                // Handles on the top and left edges change the anchor point and those on the
                // bottom and right change the bounds point; corners split the delta, e.g.
                // top-right with (4,-3) adds 4 to the bounds x and -3 to the anchor y.
                switch (itsEditMode) {

                case EDIT_TOP_POINT:

                    itsROIToEdit.updateAnchorPoint(0, aDeltaY, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_LEFT_POINT:

                    itsROIToEdit.updateAnchorPoint(aDeltaX, 0, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_RIGHT_POINT:

                    itsROIToEdit.updateBoundsPoint(aDeltaX, 0, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_BOTTOM_POINT:
                    itsROIToEdit.updateBoundsPoint(0, aDeltaY, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_TOP_RIGHT_POINT:
                    itsROIToEdit.updateBoundsPoint(aDeltaX, 0, anImageWindow);
                    itsROIToEdit.updateAnchorPoint(0, aDeltaY, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_TOP_LEFT_POINT:
                    itsROIToEdit.updateAnchorPoint(aDeltaX, aDeltaY, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_BOTTOM_LEFT_POINT:
                    itsROIToEdit.updateBoundsPoint(0, aDeltaY, anImageWindow);
                    itsROIToEdit.updateAnchorPoint(aDeltaX, 0, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                case EDIT_BOTTOM_RIGHT_POINT:
                    itsROIToEdit.updateBoundsPoint(aDeltaX, aDeltaY, anImageWindow);
                    itsROIToEdit.updateLabel(anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(true);
                    break;

                // The label is only moved by the delta, without updateLabel, and end points stay
                // hidden.
                case MOVE_LABEL:

                    itsROIToEdit.setLabelAnchor(true);
                    itsROIToEdit.moveLabel(aDeltaX, aDeltaY);
                    itsROIToEdit.setDisplayEndPoints(false);
                    break;

                case MOVE_ANNOTATION:
                    itsROIToEdit.move(aDeltaX, aDeltaY, anImageWindow);
                    itsROIToEdit.setDisplayEndPoints(false);
                    break;
                }

                // Makes the current point the reference, so the next event moves only by the new
                // distance.
                itsFirstPoint = aPointInIC;
            }
        }


        /**
         * Returns true when the study's annotations may not be edited, or when the series window
         * is a Series2DWindow whose cine is running; otherwise false.
         */
        public boolean skipCommand(final MouseEvent theMouseEvent, final Object theSource) {
            boolean aContinue = false;
            final ImageWindow anImageWindow = (ImageWindow) theSource;
            if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(),
                    anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID())) {
                aContinue = true;
            } else if (anImageWindow.getSeriesWindow() instanceof Series2DWindow) {
                if (((Series2DWindow) anImageWindow.getSeriesWindow()).isCineRunning()) {
                    aContinue = true;
                }
            }

            return (aContinue);
        }

        /**
         * Handle indices run clockwise from the top: 0 top, 1 top-right, 2 right, 3 bottom-right,
         * 4 bottom, 5 bottom-left, 6 left, 7 top-left.
         */
        private ROIEditMode getROIEditMode(int thePointIndex) {
            ROIEditMode anEditMode = ROIEditMode.NONE;

            switch (thePointIndex) {
            case 0:
                anEditMode = ROIEditMode.EDIT_TOP_POINT;
                break;
            case 1:
                anEditMode = ROIEditMode.EDIT_TOP_RIGHT_POINT;
                break;
            case 2:
                anEditMode = ROIEditMode.EDIT_RIGHT_POINT;
                break;
            case 3:
                anEditMode = ROIEditMode.EDIT_BOTTOM_RIGHT_POINT;
                break;
            case 4:
                anEditMode = ROIEditMode.EDIT_BOTTOM_POINT;
                break;
            case 5:
                anEditMode = ROIEditMode.EDIT_BOTTOM_LEFT_POINT;
                break;
            case 6:
                anEditMode = ROIEditMode.EDIT_LEFT_POINT;
                break;
            case 7:
                anEditMode = ROIEditMode.EDIT_TOP_LEFT_POINT;
                break;
            default:
                // With assertions disabled, an unknown index falls through and NONE is returned.
                assert (false);
            }

            return anEditMode;
        }
}
