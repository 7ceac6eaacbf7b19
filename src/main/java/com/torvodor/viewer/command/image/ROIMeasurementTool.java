/*
 * Draws a new ROI measurement on a grayscale presentation state. A press inside the rendered image
 * creates an ROIAnnotation with both bounds points at the press point and adds it to the state.
 * Each drag sets the second bounds point, limited by the display area size, and relabels it.
 * Release either removes an ROI that is too small or finishes it: it sends a NEW change event,
 * adds the image as a key image candidate and flags the study as having new annotations. The three
 * fields are reset on every release.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.PETUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * This class is responsible for inserting ROI measurement annotations into a frame.
 * 
 */
public class ROIMeasurementTool extends AnnotationTool {

    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ROICursor.png", 10, 10);

    /**
     * ROI being drawn; it is non-null only from a press inside the image until the next release.
     */
    private ROIAnnotation m_annotation = null;
    private Point m_anchorPoint;
    private Point m_boundsPoint;

    @Override
    String getMouseModeNameOverride() {
        return "mouseModeROI";
    }

    @Override
    public Cursor getCursor() {
        Cursor aCursor = itsCursor;
        PreferenceManager p = PreferenceManager.getInstance();
        // With the annotationShowCursor preference off, the cursor is hidden only while an ROI is
        // being drawn.
        if (!p.getPreferenceAsBoolean("annotationShowCursor", true) && m_annotation != null) {
            aCursor = CursorManager.getInvisibleCursor();
        }
        return aCursor;
    }

    /** On mouse press, start drawing the ROI. */
    @Override
    public void mousePressed(MouseEvent mouseEvent, Object source) {

        ImageWindow anImageWindow = (ImageWindow) source;
        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        // Presses on anything but a grayscale presentation state are ignored entirely, including
        // the base class handling.
        if (anImageFrameIPS != null && (anImageFrameIPS instanceof GrayscalePresentationState)) {

            super.mousePressed(mouseEvent, source);

            // The SUV check runs only when no ROI is in progress; if the SUV command runs, no ROI
            // is started.
            if (m_annotation == null) {
                CommandAdapter theCommand = new SUVParametersTool();
                if (theCommand.isAvailable((ImageWindow) source)
                        && (!PETUtils.windowSupportsSUVMeasurements(((ImageWindow) source).getSeriesWindow()))) {
                    theCommand.execute((ImageWindow) source);
                    return;
                }
            }

            assert m_annotation == null;

            Point aMousePoint = mouseEvent.getPoint();
            Rectangle aRect = PresentationStateUtils.getRenderedImageBounds(anImageWindow);
            boolean aWithinImageFlag = aRect.contains(aMousePoint);

            // A press outside the image starts nothing, so the drag and release handlers skip
            // their ROI work.
            if (aWithinImageFlag) {

                // Both points start at the same image-coordinate point, so the new ROI has zero
                // size until the first drag.
                Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint);

                m_anchorPoint = aPointInIC;
                m_boundsPoint = aPointInIC;
                m_annotation = new ROIAnnotation(m_anchorPoint, m_boundsPoint, "");
                m_annotation.setDisplayEndPoints(false);
                m_annotation.updateLabel(anImageWindow);
                ((GrayscalePresentationState) anImageWindow.getPresentationState()).addROI(m_annotation);
            }


        }

    }

    /** On mouse drag, update the ROI. */
    @Override
    public void mouseDragged(MouseEvent mouseEvent, Object source) {

        super.mouseDragged(mouseEvent, source);

        if (m_annotation != null && m_anchorPoint != null) {

            ImageWindow anImageWindow = (ImageWindow) source;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, mouseEvent.getPoint());
            m_boundsPoint = aPointInIC;

            // The bounds point is passed for limiting to the display area before the annotation
            // receives it.
            validatePoints(anImageWindow.getPresentationState(), m_boundsPoint);        

            m_annotation.setSecondBoundsPoint(m_boundsPoint);
            m_annotation.setDisplayEndPoints(false);
            m_annotation.updateLabel(anImageWindow);

        }
    }

    /** On mouse release, update the ROI. */
    @Override
    public void mouseReleased(MouseEvent mouseEvent, Object source) {

        super.mouseReleased(mouseEvent, source);

        if (m_annotation != null && m_anchorPoint != null) {

            ImageWindow anImageWindow = (ImageWindow) source;
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, mouseEvent.getPoint());
            m_boundsPoint = aPointInIC;

            // The size test compares the stored first point with the release point before any
            // limiting to the display area.
            Point aFirstBoundsPoint = m_annotation.getFirstBoundsPoint();
            Point aSecondBoundsPoint = m_boundsPoint;
            boolean anIsLargeEnough = PresentationStateUtils.isROIMeasurementLargeEnough(aFirstBoundsPoint, aSecondBoundsPoint);

            // A too-small ROI is taken off the presentation state and no change event is sent.
            if (anIsLargeEnough == false) {
                PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
                if (anImageFrameIPS != null) {
                    anImageFrameIPS.removeROI(m_annotation);
                }
            } else {
                validatePoints(anImageWindow.getPresentationState(), m_boundsPoint);        

                m_annotation.setSecondBoundsPoint(m_boundsPoint);
                m_annotation.setDisplayEndPoints(false);
                m_annotation.updateLabel(anImageWindow);

                annotationChanged(anImageWindow,
                        m_annotation, 
                        null, 
                        SharedAnnotationSet.AnnotationChangeEventType.NEW);        

                // The key image manager is reached through four owner levels above the image
                // window.
                findImageWindow(source).getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
                        .addKeyImageCandidate(findImageWindow(source));
                anImageWindow.getStudyManager().setAnnotationsNewFlag(anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
            }

        }

        // Cleared after every release, including ignored presses, so the next press starts from a
        // clean state.
        m_anchorPoint = null;
        m_boundsPoint = null;
        m_annotation = null;
    }

    private void validatePoints(PresentationState theImageFrameIPS, Point theBoundsPoint) {
        if (theImageFrameIPS != null) {

            Rectangle aDisplayArea = theImageFrameIPS.getDisplayArea();

            if (aDisplayArea != null) {
                // Built from the display area size alone, so the rectangle starts at (0,0); a
                // 512x512 display area gives the range 0 to 512 on each axis, whatever the area's
                // offset.
                Rectangle anImageRect = new Rectangle(aDisplayArea.getSize());
                if (anImageRect != null) {
                    // Don't allow movement outside of the image
                    PresentationStateUtils.validatePoints(theBoundsPoint, anImageRect);
                }
            }
        }        

    }

}
