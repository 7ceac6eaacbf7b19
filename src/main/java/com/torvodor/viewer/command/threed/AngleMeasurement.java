/*
 * Builds an angle measurement in a 3D window through a sequence of clicks, driven by a small state
 * machine. The first press adds an annotation with all three points at the pointer and subscribes
 * an observer that drops the unfinished annotation on any wheel event, key event or right-click.
 * Mouse moves then drag the first end point, a press fixes it, further moves drag the second end
 * point, and a press followed by a release completes the annotation and starts over. Leaving the
 * window or ending the mouse mode also removes an annotation that is not yet complete.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.presentation.AnnotationAWTEventNotifier;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class AngleMeasurement extends ThreeDWindowCommandAdapter {

    /**
     * Presses move CREATE to DRAGGING_FIRST, DRAGGING_FIRST to LOCK_FIRST and DRAGGING_SECOND to
     * LOCK_SECOND; releases move LOCK_FIRST to DRAGGING_SECOND and LOCK_SECOND back to CREATE.
     */
    private enum AnnotationState {

        CREATE_VERTEX_POINT,

        DRAGGING_FIRST_END_POINT,

        LOCK_FIRST_END_POINT,

        DRAGGING_SECOND_END_POINT,

        LOCK_SECOND_END_POINT,
    }

    private AnnotationState itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;

    /**
     * Annotation under construction; it is null when no measurement is in progress, which is what
     * isOperatingOnClick reports.
     */
    private AngleAnnotation itsAnnotation = null;

    private static Cursor itsCursor = CursorManager.getCustomCursor("cursors/AngleCursor.png", 10, 10);

    /**
     * Window of the latest press; removeIncompleteAnnotation removes the annotation from this
     * window.
     */
    AbstractSeries3DWindow aSeries3DWindow;

    protected String getMouseModeNameOverride() {
        return "mouseModeAngleMeasurement";
    }

    @Override
    public Cursor getCursor() {
        return itsCursor;
    }

    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSourceWindow) {
        super.mousePressed(theMouseEvent, theSourceWindow);
        aSeries3DWindow = findSeries3DWindow(theSourceWindow);
        toggleAnnotationOn(aSeries3DWindow);
        if (itsCurrentState == AnnotationState.CREATE_VERTEX_POINT) {
            // Vertex, start and end all begin at the same pointer point; later moves pull the
            // start and end away from the vertex.
            itsAnnotation = aSeries3DWindow.addAngleAnnotation(theMouseEvent.getPoint(), theMouseEvent.getPoint(), theMouseEvent.getPoint());
            itsCurrentState = AnnotationState.DRAGGING_FIRST_END_POINT;
            awtEventObserver = new AnnotationAWTEventNotifier.AWTEventObserver() {
                @Override
                public void eventOccured(AWTEvent event) {
                    // Any wheel event or key event, or a mouse event with the right button,
                    // abandons the annotation in progress.
                    if (event instanceof MouseWheelEvent || event instanceof KeyEvent ||
                        event instanceof MouseEvent && SwingUtilities.isRightMouseButton((MouseEvent) event))
                    {
                        removeIncompleteAnnotation();
                    }
                }
            };
            AnnotationAWTEventNotifier.getInstance().subscribe(awtEventObserver);
        }
        else if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT) {
            if (itsAnnotation != null) {
                // Unlocked while the first end point is placed; it is locked again once the second
                // end point is fixed.
                itsAnnotation.setLocked(false);
                itsAnnotation.setStartPoint(theMouseEvent.getPoint(), aSeries3DWindow);
                itsCurrentState = AnnotationState.LOCK_FIRST_END_POINT;
            }
        }
        else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT && itsAnnotation != null) {
            itsAnnotation.setEndPoint(theMouseEvent.getPoint(), aSeries3DWindow);
            itsAnnotation.setLocked(true);
            itsCurrentState = AnnotationState.LOCK_SECOND_END_POINT;
            itsLogger.info("Success DRAGGING_SECOND_END_POINT itsCurrentState" + itsCurrentState);
        }
        theMouseEvent.consume();
    }

    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        super.mouseReleased(theMouseEvent, theSource);
        // A release with no annotation resets the state to CREATE, so a state left behind after a
        // removal cannot block the next press.
        if (itsAnnotation != null) {
            if (itsCurrentState == AnnotationState.LOCK_FIRST_END_POINT) {
                itsCurrentState = AnnotationState.DRAGGING_SECOND_END_POINT;
            }
            else if (itsCurrentState == AnnotationState.LOCK_SECOND_END_POINT) {
                // The finished annotation stays in the window; the command drops its reference and
                // waits for a new vertex.
                itsAnnotation.setIsCompleted(true);
                itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
                itsAnnotation = null;
            }
        }
        else {
            itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
        }
    }

    @Override
    public void mouseExited(MouseEvent theMouseEvent, Object theSource) {
        removeIncompleteAnnotation();
    }

    /**
     * A completed annotation is only unlocked and forgotten, while an incomplete one is also
     * removed from the window.
     */
    private void removeIncompleteAnnotation() {
        if (itsAnnotation != null) {
            itsAnnotation.setLocked(false);
            if (!itsAnnotation.isCompleted()) {
                aSeries3DWindow.removeAnnotation(itsAnnotation);
            }
            itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
            itsAnnotation = null;
        }
    }

    AnnotationAWTEventNotifier.AWTEventObserver awtEventObserver;

    @Override
    public void mouseMoved(MouseEvent theMouseEvent, Object theSourceWindow) {
        super.mouseMoved(theMouseEvent, theSourceWindow);
        // This local lookup shadows the field, so points follow the window that the move event
        // came from.
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSourceWindow);
        if (itsAnnotation != null) {
            if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT) {
                itsAnnotation.setStartPoint(theMouseEvent.getPoint(), aSeries3DWindow);
            }
            else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT) {
                itsAnnotation.setEndPoint(theMouseEvent.getPoint(), aSeries3DWindow);
            }
        }
        theMouseEvent.consume();
    }

    @Override
    public void keyPressed(KeyEvent theKeyEvent) {
        super.keyPressed(theKeyEvent);
        // Escape only resets the state; the annotation reference is kept.
        if (theKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (itsAnnotation != null) {
                itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
            }
        }
    }

    @Override
    public void terminateMouseMode() {
        removeIncompleteAnnotation();
    }

    public boolean isOperatingOnClick() {
        return (itsAnnotation != null);
    }
}
