/*
 * Draws a temporary ROI on a grayscale presentation state to set window/level from a region. A
 * press creates the ROI at the press point, adds it to the state and updates window/level. Each
 * drag moves the second bounds point and updates window/level again. Release removes the ROI so
 * that it is never kept, after applying the release point only when the size test returns false.
 * Every drag event is consumed.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This class is responsible for adding region of interest to a frame.
 */
public class ROIWindowLevelTool extends AnnotationTool {

    /**
     * Probe-style custom cursor whose hot spot is at (13,13).
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ROIWLCursor.png", 13, 13);

    private ROIAnnotation m_annotation = null;
    private Point m_anchorPoint;
    private Point m_boundsPoint;

    @Override
    String getMouseModeNameOverride() {
        return "mouseModeROIWindowLevel";
    }

    @Override
    public Cursor getCursor() {
        Cursor aCursor = itsCursor;
        PreferenceManager p = PreferenceManager.getInstance();
        // With the annotationShowCursor preference off, the cursor is hidden only while an ROI
        // exists.
        if (!p.getPreferenceAsBoolean("annotationShowCursor", true) && m_annotation != null) {
            aCursor = CursorManager.getInvisibleCursor();
        }
        return aCursor;
    }

    /**
     * On mouse press, start drawing the ROI.
     * 
     * @see com.torvodor.viewer.command.image.AnnotationTool#mousePressed(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mousePressed(MouseEvent mouseEvent, Object source) {

        ImageWindow anImageWindow = (ImageWindow) source;
        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        // Presses on non-grayscale presentation states are ignored, including the base class
        // handling.
        if (anImageFrameIPS != null && (anImageFrameIPS instanceof GrayscalePresentationState)) {

            super.mousePressed(mouseEvent, source);

            assert m_annotation == null;

            // Unlike the measurement tool, there is no bounds test, so a press anywhere in the
            // window starts an ROI.
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, mouseEvent.getPoint());

            m_anchorPoint = aPointInIC;
            m_boundsPoint = aPointInIC;
            m_annotation = new ROIAnnotation(m_anchorPoint, m_boundsPoint, "");
            ((GrayscalePresentationState) anImageWindow.getPresentationState()).addROI(m_annotation);
            
            // needed to update window level layer.
            m_annotation.updateWindowLevel(anImageWindow);

        }

    }

    /**
     * On drag, update the ROI.
     * 
     * @see com.torvodor.viewer.command.image.AnnotationTool#mouseDragged(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mouseDragged(MouseEvent mouseEvent, Object source) {

        super.mouseDragged(mouseEvent, source);

        if (m_annotation != null && m_anchorPoint != null) {


            ImageWindow anImageWindow = (ImageWindow) source;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, mouseEvent.getPoint());
            m_boundsPoint = aPointInIC;

            m_annotation.setSecondBoundsPoint(m_boundsPoint);
            m_annotation.updateWindowLevel(anImageWindow);
        }

        // Every drag is marked consumed, whether or not an ROI is being drawn.
        mouseEvent.consume();

    }

    /**
     * On mouse release, update the ROI.
     * Change the window/level on release
     * @see com.torvodor.viewer.command.image.AnnotationTool#mouseReleased(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mouseReleased(MouseEvent mouseEvent, Object source) {

        super.mouseReleased(mouseEvent, source);

        if (m_annotation != null && m_anchorPoint != null) {

            ImageWindow anImageWindow = (ImageWindow) source;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, mouseEvent.getPoint());
            m_boundsPoint = aPointInIC;

            // The first bounds point is fetched for the window and compared with the raw mouse
            // point, which is in window coordinates.
            boolean anIsLargeEnough = PresentationStateUtils.isMeasurementLargeEnough(m_annotation.getFirstBoundsPoint(anImageWindow), mouseEvent.getPoint());

            // When the test is true, the ROI is removed without a final update, so window/level
            // stays as the last drag set it.
            if (anIsLargeEnough == true) {
                removeROI(anImageWindow);
            } else {

                m_annotation.setSecondBoundsPoint(m_boundsPoint);
                m_annotation.updateWindowLevel(anImageWindow);
                removeROI(anImageWindow);
            }
        }

        // Cleared after every release so that the next press can start a new ROI.
        m_anchorPoint = null;
        m_boundsPoint = null;
        m_annotation = null;

    }

    /**
     * Only takes the ROI off the presentation state; the window/level already applied through
     * updateWindowLevel is not reset here.
     */
    private void removeROI(ImageWindow anImageWindow) {
        /*
         * We are not going to persist this ROI annotation since it is for
         * visual window/level adjustment only.
         */
        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        if (anImageFrameIPS != null) {
            anImageFrameIPS.removeROI(m_annotation);
        }
    }

}
