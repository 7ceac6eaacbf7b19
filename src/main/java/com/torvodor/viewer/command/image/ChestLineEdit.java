/*
 * Edits a chest line on an image window with the mouse, either moving one end point or moving the
 * whole line. processSelection must run first: it stores the line, chooses the mode from where the
 * press landed, highlights that part and records the anchor point. Each later drag or release
 * applies the change from the last anchor, clamps end points to the image bounding box, and then
 * moves the anchor, so each step uses only the change since the last event.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ChestLineEdit {

    private enum ChestLineEditMode {MOVE_CHESTLINE, ROTATE_START_POINT, ROTATE_END_POINT};

    private ChestLine m_ChestLineToEdit = null;
    private ChestLineEditMode m_editMode = ChestLineEditMode.ROTATE_START_POINT;
    private Point m_firstPoint = null;

    /**
     * True when the first image's laterality is "L" in any case; it picks which vertical border
     * the end point is clamped to and is passed to the line's move.
     */
    private boolean isLeft = false;

    public void processSelection(MouseEvent theMouseEvent, Object theSource, ChestLine chestLine) {
        assert (chestLine != null);

        m_ChestLineToEdit = chestLine;
        ImageWindow imageWindow = (ImageWindow)theSource;

        // Showing annotations makes sure the highlighted line is visible while it is edited.
        imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
        isLeft = "L".equalsIgnoreCase(imageWindow.getImageModel().getLaterality(0));

        Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, theMouseEvent.getPoint());
        m_editMode = getEditMode(imageWindow, pointInIC);
        if (m_editMode == ChestLineEditMode.ROTATE_START_POINT) {
            m_ChestLineToEdit.setStartPointHighlight(true);
        }
        else if (m_editMode == ChestLineEditMode.ROTATE_END_POINT) {
            m_ChestLineToEdit.setEndPointHighlight(true);
        }
        else if (m_editMode == ChestLineEditMode.MOVE_CHESTLINE) {
            m_ChestLineToEdit.setHighlight(true);
        }

        m_firstPoint = pointInIC;
    }

    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        processMouseAction(theMouseEvent, theSource);
    }

    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
       processMouseAction(theMouseEvent, theSource);
    }

    //The edit mode is based on the selected point location:
    //near the start point or the end point rotates that end,
    //anywhere else moves the whole chest line.
    private ChestLineEditMode getEditMode(ImageWindow imageWindow, Point pointInIC) {
        // The start point is tested before the end point, so a press within 20 of both rotates the
        // start.
        ChestLineEditMode editMode = ChestLineEditMode.MOVE_CHESTLINE;

        assert (m_ChestLineToEdit != null);

        if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, m_ChestLineToEdit.getStartPoint(imageWindow), 20)) {
            return ChestLineEditMode.ROTATE_START_POINT;
        }

        if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, m_ChestLineToEdit.getEndPoint(imageWindow), 20)) {
            return ChestLineEditMode.ROTATE_END_POINT;
        }

        return editMode;
    }

    /**
     * Does nothing until processSelection has stored a line; the stored line is kept after release
     * until another selection replaces it.
     */
    private void processMouseAction(MouseEvent mouseEvent, Object source) {

        if (m_ChestLineToEdit != null) {
            ImageWindow imageWindow = (ImageWindow)source;
            Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

            Point m_secondPoint = new Point(0, 0);

            m_secondPoint.x = pointInIC.x;
            m_secondPoint.y = pointInIC.y;

            // Deltas are measured from the last processed point, not from the press: a press at
            // (100, 100) then drags to (105, 98) and (110, 98) move the line by (5, -2) and then
            // (5, 0).
            int deltax = m_secondPoint.x - m_firstPoint.x;
            int deltay = m_secondPoint.y - m_firstPoint.y;

            PresentationState imageFrameIPS = imageWindow.getPresentationState();
            if (imageFrameIPS != null) {
                Rectangle displayArea = imageFrameIPS.getDisplayArea();
                if (displayArea != null) {


                    // The display area only gates the edit; clamping uses the image model's
                    // bounding box.
                    Rectangle imageSize = ChestLine.getImageBoundingBox(imageWindow.getImageModel());

                    if  (imageSize != null) {

                        switch (m_editMode) {
                            case ROTATE_START_POINT:
                                // The start point is clamped to a horizontal border and the end
                                // point to a vertical border on the laterality side, both called
                                // with 100.
                                PresentationStateUtils.validateHorizontalBorderPoint(pointInIC, imageSize, true, 100);
                                m_ChestLineToEdit.setStartPoint(pointInIC);
                                break;
                            case ROTATE_END_POINT:
                                PresentationStateUtils.validateVerticalBorderPoint(pointInIC, imageSize, isLeft, 100);
                                m_ChestLineToEdit.setEndPoint(pointInIC);
                                break;
                            case MOVE_CHESTLINE:
                                m_ChestLineToEdit.move(deltax, deltay, imageWindow, imageSize, isLeft);
                                break;
                        }

                        // The anchor advances only when the edit was applied, so a skipped event
                        // adds its movement to the next one.
                        m_firstPoint = pointInIC;
                    }
                }
            }


        }
    }
}
