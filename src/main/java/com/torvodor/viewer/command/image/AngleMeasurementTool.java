/*
 * Builds an angle annotation from successive mouse input: a press places the vertex, mouse
 * movement drags the first arm, a press and release fix it, movement drags the second arm with a
 * live label, and a final press and release commit the angle. A private state enum drives each
 * mouse handler, and the fields hold the annotation in progress and the presentation state it was
 * added to. While an angle is being built, an observer subscribed to the shared AWT event
 * notifier, the Escape key, mouse exit and mode termination all route through resetTool, which
 * removes the angle only when it is not completed.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.AngleAnnotation;
import com.torvodor.renderer.presentation.AnnotationAWTEventNotifier;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class  AngleMeasurementTool extends AnnotationTool {

  /**
   * Steps of building one angle; the press and release handlers move through them in declaration
   * order, and resetTool returns to the first.
   */
  private enum AnnotationState {
    CREATE_VERTEX_POINT, //waiting for the vertex point to be placed
    DRAGGING_FIRST_END_POINT, //after the vertex point and during the drag of the first edge
    LOCK_FIRST_END_POINT, //after the first edge has been placed
    DRAGGING_SECOND_END_POINT, //after the first edge is done and during the second edge
    LOCK_SECOND_END_POINT; //after the second edge has been placed

  }

  /**
   * Shared by all instances, with its hot spot at 10,10 within the cursor image.
   */
  private static Cursor itsCursor = CursorManager.getCustomCursor(
      "cursors/AngleCursor.png", 10, 10);

  private AnnotationState itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;

  private AngleAnnotation itsAnnotation = null;

  private Point itsVertexPoint;

  private Point itsFirstEndPoint;

  private Point itsSecondEndPoint;

  /**
   * Set when an angle is started and read by resetTool to remove that angle; null whenever no
   * angle is in progress.
   */
  PresentationState itsPresentationState;

  /**
   * A new observer is created and subscribed for every angle started, and resetTool unsubscribes
   * it when it removes an unfinished angle.
   */
  AnnotationAWTEventNotifier.AWTEventObserver awtEventObserver; 

  protected String getMouseModeNameOverride() {
    return "mouseModeAngleMeasurement";
  }

  /**
   * The custom cursor is replaced by an invisible one only while an angle is in progress and the
   * annotationShowCursor preference, default true, is off; with no angle started the custom cursor
   * is returned.
   */
  public Cursor getCursor() {
    Cursor aCursor = itsCursor;
    if (!PreferenceManager.getInstance().getPreferenceAsBoolean("annotationShowCursor", true) && (itsAnnotation != null)) {
      aCursor = CursorManager.getInvisibleCursor();
    }
    return aCursor;
  }

  /**
   * Each press advances the state machine, after the super call has made annotations visible.
   * Points are stored in image coordinates.
   */
  public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
    ImageWindow anImageWindow = (ImageWindow) theSource;
    super.mousePressed(theMouseEvent, theSource);
    Point aPoint = theMouseEvent.getPoint();
    Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aPoint);

    if (itsCurrentState == AnnotationState.CREATE_VERTEX_POINT) {
      // A window without a presentation state starts no angle, so the tool stays in
      // CREATE_VERTEX_POINT.
      if (anImageWindow.getPresentationState() != null) {
        createNewAnotation(anImageWindow, aPointInIC);
      }
    } else if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT) {
      itsFirstEndPoint = aPointInIC;
      // When isMeasurementLargeEnough reports true for the vertex and the raw window point, the
      // angle is discarded; otherwise the first arm is fixed and the next release moves on to the
      // second arm.
      if (PresentationStateUtils.isMeasurementLargeEnough(itsAnnotation.getVertex(anImageWindow), aPoint)) {
        itsPresentationState = anImageWindow.getPresentationState();
        if (itsPresentationState != null) {
          // abort the angle
          resetTool(true);
        }
      } else {
        itsAnnotation.setFirstEndPoint(itsFirstEndPoint);
        itsAnnotation.setLocked(true);
        itsCurrentState = AnnotationState.LOCK_FIRST_END_POINT;
      }
    } else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT) {
      // This press ends the second arm; the angle is committed on the matching release, not here.
      itsSecondEndPoint = aPointInIC;
      itsAnnotation.setSecondEndPoint(itsSecondEndPoint);
      itsCurrentState = AnnotationState.LOCK_SECOND_END_POINT;
      itsAnnotation.updateLabel(anImageWindow);
    }
  }

  /**
   * Clears all in-progress fields and returns to CREATE_VERTEX_POINT. The annotation is unlocked
   * and, when the flag is true, removed and the observer unsubscribed, but only if both an
   * annotation and a presentation state exist; with no angle in progress only the fields are
   * cleared.
   */
  private void resetTool(boolean removeActiveAnnotaiotn) {
    if (itsAnnotation != null && itsPresentationState != null){
      itsAnnotation.setLocked(false);
      if (removeActiveAnnotaiotn) {
        // remove active annotation from the presentation state
        itsPresentationState.removeAngle(itsAnnotation);
        // unsubscribe events for mouse wheel, key press and right mouse button
        AnnotationAWTEventNotifier.getInstance().unsubscribe(awtEventObserver);
      }
    }
    itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
    itsFirstEndPoint = null;
    itsSecondEndPoint = null;
    itsAnnotation = null;
    itsPresentationState = null;;
  }

  /**
   * Starts an angle with all three points at the press point, so every arm has zero length until
   * the mouse moves, then adds it to the window's presentation state and subscribes the reset
   * observer.
   */
  private void createNewAnotation(ImageWindow anImageWindow, Point aPointInIC) {
    itsVertexPoint = aPointInIC;
    itsFirstEndPoint = itsVertexPoint;
    itsSecondEndPoint = itsVertexPoint;
    itsAnnotation = new AngleAnnotation(itsVertexPoint, itsFirstEndPoint,
        itsSecondEndPoint, "");
    itsAnnotation.setLocked(true);

    itsPresentationState = anImageWindow.getPresentationState();
    itsPresentationState.addAngle(itsAnnotation);
    itsCurrentState = AnnotationState.DRAGGING_FIRST_END_POINT;
    
    // reset the tool on mouse wheel, key press and right mouse button
    awtEventObserver = new AnnotationAWTEventNotifier.AWTEventObserver() {
      public void eventOccured(AWTEvent event) {
        if ((event instanceof MouseWheelEvent) ||
            (event instanceof KeyEvent) ||
            ((event instanceof MouseEvent) && SwingUtilities.isRightMouseButton((MouseEvent) event))) {
          // A completed angle is kept; otherwise, or when no annotation exists, resetTool is asked
          // to remove it.
          resetTool(itsAnnotation == null ||  !itsAnnotation.isCompleted());
        }
      }
    };
    // subscribe events for mouse wheel, key press and right mouse button
    AnnotationAWTEventNotifier.getInstance().subscribe(awtEventObserver);
  }

  /**
   * The release after the vertex press finds DRAGGING_FIRST_END_POINT and does nothing, so the
   * first arm keeps following the mouse. The release after the first-arm press moves to
   * DRAGGING_SECOND_END_POINT, and the release after the second-arm press commits the angle.
   */
  public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
    super.mouseReleased(theMouseEvent, theSource);
    if( itsAnnotation != null ) {
      if ((itsVertexPoint != null) ) {
        if (itsCurrentState == AnnotationState.LOCK_FIRST_END_POINT) {
          itsCurrentState = AnnotationState.DRAGGING_SECOND_END_POINT;
        } else if (itsCurrentState == AnnotationState.LOCK_SECOND_END_POINT) {
          ImageWindow anImageWindow = findImageWindow(theSource);
          // Order matters here: the change is recorded and the angle marked complete before
          // resetTool(false) nulls itsAnnotation, and resetTool(false) leaves the angle in the
          // presentation state.
          annotationChanged(anImageWindow, itsAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
          itsAnnotation.setIsCompleted(true);
          resetTool(false);  // it's OK to use angle annotation now. We can use next incoming events
          anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
          anImageWindow.getStudyManager().setAnnotationsNewFlag(anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
        }
      }
    }
  }

  /**
   * Only the arm being dragged follows the pointer; before a vertex or in a locked state, movement
   * changes nothing. The label is refreshed only while the second arm moves.
   */
  public void mouseMoved(MouseEvent theMouseEvent, Object theSource) {
    super.mouseMoved(theMouseEvent, theSource);
    ImageWindow anImageWindow = (ImageWindow) theSource;
    Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());

    if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT) {
      itsFirstEndPoint = aPointInIC;
      itsAnnotation.setFirstEndPoint(itsFirstEndPoint);

    } else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT) {
      itsSecondEndPoint = aPointInIC;
      itsAnnotation.setSecondEndPoint(itsSecondEndPoint);
      itsAnnotation.updateLabel(anImageWindow);
    }

  }

  public void keyPressed(KeyEvent theKeyEvent) {
    super.keyPressed(theKeyEvent);
    // Escape discards the angle in progress; the super call has already switched to this tool's
    // mouse mode.
    if(theKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
      resetTool(true);
    }
  }

  /**
   * Leaving the mode drops an unfinished angle but keeps one already completed.
   */
  public void terminateMouseMode() {
    resetTool(itsAnnotation == null ||  !itsAnnotation.isCompleted()); 
  }

  /**
   * Leaving the window has the same effect as terminating the mode.
   */
  public void mouseExited(MouseEvent e, Object source) {
    super.mouseExited(e, source);
    resetTool(itsAnnotation == null ||  !itsAnnotation.isCompleted());
  }

  public boolean isOperatingOnClick() {
    // angle annotation draws lines on mouse click
    return itsAnnotation != null;
  }

}
