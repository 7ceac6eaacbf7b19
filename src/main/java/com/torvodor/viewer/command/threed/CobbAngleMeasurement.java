/*
 * Drives a four-click Cobb angle measurement on a 3D series window as a small state machine kept
 * in itsCurrentState and itsAnnotation. The first press creates an annotation whose four points
 * all sit at the click. The second press fixes the end of the first reference line. The third
 * press starts the second line, and the fourth press fixes its end and finishes the measurement.
 * Between presses, mouseMoved stretches whichever line end is still open. Escape, a mouse wheel
 * event, any key event seen by the observer, a right click, leaving the viewport or ending the
 * mouse mode all discard an unfinished annotation.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.presentation.AnnotationAWTEventNotifier;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class CobbAngleMeasurement extends ThreeDWindowCommandAdapter
{
    /**
     * Each state names the step reached so far and selects what the next press and the next mouse
     * move do.
     */
    private enum AnnotationState { NONE, LOCK_START_POINT_FIRST_REF, LOCK_END_POINT_FIRST_REF, LOCK_START_POINT_SECOND_REF };
    private AnnotationState itsCurrentState = AnnotationState.NONE;
    private CobbAngleAnnotation itsAnnotation = null;
    /**
     * Static, so the cursor image is loaded once and shared by every instance of the command.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/CobbAngleCursor.png", 10, 10);

    /**
     * Set on every press and used later by removeIncompleteAnnotation, so removal always targets
     * the window of the most recent press.
     */
    AbstractSeries3DWindow itsSeries3DWindow;

    /**
     * Observer of AWT events that cancel the interaction state and remove the incomplete Cobb annotation.
     */
    AnnotationAWTEventNotifier.AWTEventObserver awtEventObserver;

    String getMouseModeNameOverride()
    {
        return "mouseModeCobbAngle";
    }

    @Override
    public Cursor getCursor ()
    {
        return itsCursor;
    }

    @Override
    public void mousePressed(final MouseEvent mouseEvent, Object sourceWindow)
    {
        super.mousePressed(mouseEvent, sourceWindow);

        itsSeries3DWindow = findSeries3DWindow(sourceWindow);

        toggleAnnotationOn(itsSeries3DWindow);

        // If the window returns no annotation, the state stays NONE and the next press tries to
        // create one again.
        if (itsCurrentState == AnnotationState.NONE)
        {
            itsAnnotation = itsSeries3DWindow.addCobbAngleAnnotation(mouseEvent.getPoint(), mouseEvent.getPoint(),
                mouseEvent.getPoint(), mouseEvent.getPoint());

            if (itsAnnotation != null)
            {
                itsAnnotation.setLocked(false);
                itsCurrentState = AnnotationState.LOCK_START_POINT_FIRST_REF;
            }

            // We have created a new Cobb annotation and have entered into the Cobb tool state. Any given observable
            // event will cause the currently selected Cobb measurement to be discarded. In order to detect this
            // situation an observer is added.
            //
            awtEventObserver = new AnnotationAWTEventNotifier.AWTEventObserver()
            {
                @Override
                public void eventOccured(AWTEvent event)
                {
                    // Every event type listed here goes through the same removal, which does
                    // nothing once the measurement is complete.
                    if (event instanceof MouseWheelEvent
                        || event instanceof KeyEvent
                        || (event instanceof MouseEvent && SwingUtilities.isRightMouseButton((MouseEvent) event)))
                    {
                        removeIncompleteAnnotation();
                    }
                }
            };

            // Subscribe the AWT observer to the awt event notifier to start listening.
            //
            AnnotationAWTEventNotifier.getInstance().subscribe(awtEventObserver);
        }
        else if (itsCurrentState == AnnotationState.LOCK_START_POINT_FIRST_REF)
        {
            // The first line's end is set to the click point, so it stays where the user clicked
            // and no longer follows the mouse.
            itsAnnotation.setEditModeLock(false);
            itsAnnotation.setFirstRefEndPoint(mouseEvent.getPoint(), itsSeries3DWindow);

            itsCurrentState = AnnotationState.LOCK_END_POINT_FIRST_REF;
        }
        else if (itsCurrentState == AnnotationState.LOCK_END_POINT_FIRST_REF)
        {
            // Both ends of the second line start at the click point; mouseMoved then moves only
            // the end point in the next state.
            itsAnnotation.setLocked(true);
            itsAnnotation.setSecondRefStartPoint(mouseEvent.getPoint(), itsSeries3DWindow);
            itsAnnotation.setSecondRefEndPoint(mouseEvent.getPoint(), itsSeries3DWindow);

            itsCurrentState = AnnotationState.LOCK_START_POINT_SECOND_REF;
        }
        else if (itsCurrentState == AnnotationState.LOCK_START_POINT_SECOND_REF)
        {
            itsAnnotation.setSecondRefEndPoint(mouseEvent.getPoint(), itsSeries3DWindow);
            itsAnnotation.setEditModeLock(true);

            itsCurrentState = AnnotationState.NONE;
            itsAnnotation = null;
        }
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent, Object sourceWindow)
    {
        super.mouseMoved(mouseEvent, sourceWindow);

        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(sourceWindow);

        // No line follows the mouse in LOCK_END_POINT_FIRST_REF, so moves between the second and
        // third press change nothing.
        if (itsAnnotation != null)
        {
            if (itsCurrentState == AnnotationState.LOCK_START_POINT_FIRST_REF)
            {
                itsAnnotation.setFirstRefEndPoint(mouseEvent.getPoint(), series3DWindow);
            }
            else if (itsCurrentState == AnnotationState.LOCK_START_POINT_SECOND_REF)
            {
                itsAnnotation.setSecondRefEndPoint(mouseEvent.getPoint(), series3DWindow);
            }
        }
    }
    
    /**
	 * This method will be invoked by various infrastructure for keys being pressed. We check for the escape key and
	 * then remove any incomplete annotations.
	 *
	 * @param keyEvent the key event.
	 */
	@Override
	public void keyPressed(KeyEvent keyEvent)
	{
		// Only Escape is handled here, and only while a measurement is in progress.
		if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			if(itsAnnotation != null)
			{
				removeIncompleteAnnotation();
			}
		}
	}

    /*  The mouse has exited the viewport. Removes any incomplete
     *  Cobb annotations.
     */
    @Override
    public void mouseExited(MouseEvent theMouseEvent, Object theSource)
    {
        // Leaving the viewport discards the measurement at whatever step it has reached.
        removeIncompleteAnnotation();
    }

    /**
     * Unlocks the annotation, then removes it from the window and resets to NONE, so the next
     * press starts a new measurement.
     */
    private void removeIncompleteAnnotation()
    {
        if (itsAnnotation != null)
        {
            itsAnnotation.setLocked(false);
            itsSeries3DWindow.removeAnnotation(itsAnnotation);

            itsCurrentState = AnnotationState.NONE;
            itsAnnotation = null;
        }
    }

    @Override
    public void terminateMouseMode()
    {
        removeIncompleteAnnotation();
    }

	/**
	 * True from the first press until the fourth press completes the measurement or it is
	 * discarded.
	 */
	public boolean isOperatingOnClick()
	{
		return (itsAnnotation != null);
	}

}
