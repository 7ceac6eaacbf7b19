/*
 * Shows a probe annotation that follows the mouse over the rendered image while the button is
 * held. A press inside the rendered image bounds creates a ProbeAnnotation, labels it, installs it
 * on the window's presentation state and hides the cursor. Drags move the probe held by the
 * presentation state, or bring back the probe cursor and repaint when the pointer leaves the
 * image. Release removes the probe and restores the cursor. The current cursor is static, so every
 * instance of this tool shares it.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ProbeAnnotation;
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
 * This class displays a probe that follows the mouse over the image.
 */
public class ProbeMeasurementTool extends AnnotationTool {

    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/ProbeCursor.png", 10, 10);
    /**
     * Value returned by getCursor: it switches to the invisible cursor while a probe is shown and
     * back to itsCursor on release or when a drag leaves the image.
     */
    private static Cursor itsCurrentCursor = itsCursor;

    /**
     * Probe made by this tool for the current gesture; it is null before a press inside the image
     * and again after release.
     */
    private ProbeAnnotation itsProbeAnnotation = null;

    /**
     * @see com.torvodor.viewer.command.image.AnnotationTool#getMouseModeNameOverride()
     */
    @Override
    public String getMouseModeNameOverride() {
        return "mouseModeProbe";
    }

    /**
     * @see com.torvodor.viewer.command.Command#getCursor()
     */
    @Override
    public Cursor getCursor() {
        return itsCurrentCursor;
    }

    /** 
     * When the mouse is pressed, display the probe.
     * @see com.torvodor.viewer.command.image.AnnotationTool#mousePressed(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
        ImageWindow anImageWindow = (ImageWindow) theSource;
        super.mousePressed(theMouseEvent, theSource);

        // When the SUV parameters command is available but the series window cannot do SUV
        // measurements, that command runs instead and this press makes no probe.
        CommandAdapter theCommand = new SUVParametersTool();
        if (theCommand.isAvailable((ImageWindow) theSource)
                && (!PETUtils.windowSupportsSUVMeasurements(((ImageWindow) theSource).getSeriesWindow()))) {
            theCommand.execute((ImageWindow) theSource);
            return;
        }

        Point aMousePoint = theMouseEvent.getPoint();
        Rectangle aRect = PresentationStateUtils.getRenderedImageBounds(anImageWindow);
        // The mouse point is in window coordinates, so it is tested against the rendered image
        // bounds; a press outside them creates no probe and leaves the cursor unchanged.
        boolean aWithinImageFlag = aRect.contains(aMousePoint);

        if (aWithinImageFlag) {

            itsProbeAnnotation = new ProbeAnnotation(aMousePoint);
            itsProbeAnnotation.updateLabel(anImageWindow);

            PresentationState imageFrameIPS = anImageWindow.getPresentationState();
            if (imageFrameIPS != null) {
                // Setting the probe on the presentation state makes it visible; if there is no
                // presentation state, the probe stays only in the field.
                imageFrameIPS.setProbeAnnotation(itsProbeAnnotation);
            }

            // The cursor is hidden on the series window at once, and itsCurrentCursor is updated
            // so that later getCursor calls agree.
            anImageWindow.getSeriesWindow().setCursor(CursorManager.getInvisibleCursor());
            itsCurrentCursor = CursorManager.getInvisibleCursor();
        }
    }

    /**
     * As the mouse is dragged, move the probe.
     * @see com.torvodor.viewer.command.image.AnnotationTool#mouseDragged(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {

        ImageWindow anImageWindow = (ImageWindow) theSource;

        // The cursor is hidden before the bounds test; the outside-image branch below restores it
        // on the same event.
        anImageWindow.getSeriesWindow().setCursor(CursorManager.getInvisibleCursor());
        itsCurrentCursor = CursorManager.getInvisibleCursor();

        super.mouseDragged(theMouseEvent, theSource);

        Point aMousePoint = theMouseEvent.getPoint();
        Rectangle aRect = PresentationStateUtils.getRenderedImageBounds(anImageWindow);
        boolean aWithinImageFlag = aRect.contains(aMousePoint);

        if (aWithinImageFlag) {

            // A drag can start the probe when the press was outside the image or was diverted to
            // the SUV command, as soon as the pointer enters the image.
            if (itsProbeAnnotation == null) {
                itsProbeAnnotation = new ProbeAnnotation(aMousePoint);
                itsProbeAnnotation.updateLabel(anImageWindow);

                PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
                if (anImageFrameIPS != null) {
                    anImageFrameIPS.setProbeAnnotation(itsProbeAnnotation);
                }
            }

            PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
            if (anImageFrameIPS != null) {
                // Moves the probe the presentation state holds rather than the field, so nothing
                // moves if no presentation state exists.
                ProbeAnnotation aProbeAnnotation = anImageFrameIPS.getProbeAnnotation();
                if (aProbeAnnotation != null) {
                    aProbeAnnotation.setProbePoint(theMouseEvent.getPoint(), anImageWindow);
                }
            }

        } else {

            // Outside the image the probe is not removed; it stays at its last position while the
            // normal cursor returns and the owner is repainted.
            itsCurrentCursor = itsCursor;
            anImageWindow.getSeriesWindow().setCursor(itsCurrentCursor);
            anImageWindow.getOwner().forceRepaint();
            anImageWindow.getOwner().repaint();
        }
    }

    /**
     * When the mouse is released, remove the probe.
     * @see com.torvodor.viewer.command.image.AnnotationTool#mouseReleased(java.awt.event.MouseEvent, java.lang.Object)
     */
    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {

        ImageWindow anImageWindow = (ImageWindow) theSource;
        super.mouseReleased(theMouseEvent, theSource);

        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        if (anImageFrameIPS != null) {
            // Clearing the field as well lets a later drag over the image create a fresh probe.
            anImageFrameIPS.removeProbeAnnotation();
        }

        itsCurrentCursor = itsCursor;
        anImageWindow.getSeriesWindow().setCursor(itsCurrentCursor);
        itsProbeAnnotation = null;
    }
}
