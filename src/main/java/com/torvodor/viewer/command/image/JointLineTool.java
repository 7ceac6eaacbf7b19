/*
 * Builds a joint-line measurement with the mouse. The first press fixes a point, and moving the
 * mouse drags a free end. A second press makes the clicked point the shared vertex and turns the
 * first point into an end. A third press sets the second end and computes a perpendicular T-line.
 * AnnotationState records the active step: mousePressed moves into the dragging and LOCK steps,
 * and mouseReleased moves out of a LOCK step to the next drag or finishes the annotation. The
 * annotation joins the presentation state as soon as it starts, so leaving the window, Escape,
 * ending the mouse mode, the wheel, any key or the right button go through resetTool, which
 * removes it unless completed.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.AnnotationAWTEventNotifier;
import com.torvodor.renderer.presentation.JointLineAnnotation;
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
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * The Joint Line tool allows a measurement line to be constructed of two joined line segments.
 */
public class JointLineTool extends AnnotationTool
{

   /**
    * Presses lead into DRAGGING_FIRST_END_POINT and the two LOCK states, releases lead out of the
    * LOCK states, and resetTool returns the tool to CREATE_VERTEX_POINT.
    */
   private enum AnnotationState
   {
      CREATE_VERTEX_POINT, DRAGGING_FIRST_END_POINT, LOCK_FIRST_END_POINT, DRAGGING_SECOND_END_POINT, LOCK_SECOND_END_POINT
   };

   private AnnotationState itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;

   /**
    * Annotation being built, or null when none is in progress; isOperatingOnClick reports this,
    * and mouseReleased does nothing while it is null.
    */
   private JointLineAnnotation itsAnnotation = null;

   /**
    * Image-coordinate vertex after the second press; before that it holds the point from the first
    * press.
    */
   private Point itsVertexPoint;

   private Point itsFirstEndPoint;

   private Point itsSecondEndPoint;

   /**
    * Screen-coordinate copies of the vertex (here) and the second end point (next field),
    * refreshed by drawPerpendicularTLine.
    */
   private Point itsStartPoint;

   private Point itsEndPoint;

   /**
    * These two are only set to the first clicked point when an annotation starts and cleared on
    * completion; the computed T-line ends go straight to the annotation.
    */
   private Point itsTLineStartPoint;

   private Point itsTLineEndPoint;

   /**
    * Baseline reused by drawPerpendicularTLine to get the slope, so each call overwrites it.
    */
   private Line2D.Float itsLine = new Line2D.Float(0f, 0f, 0f, 0f);

   private final static Cursor itsCursor = CursorManager
         .getCustomCursor("cursors/JointLineCursor.png", 10, 10); //$NON-NLS-1$

   
   /**
    * Presentation state of the window last pressed in; set on every press, used to remove the
    * annotation, and cleared by resetTool.
    */
   PresentationState itsPresentationState;
   /**
    * Listener registered when an annotation starts; resetTool unsubscribes it when it removes an
    * unfinished annotation.
    */
   AnnotationAWTEventNotifier.AWTEventObserver awtEventObserver;


   
   public JointLineTool()
   {
      // Empty
   }

   @Override
   String getMouseModeNameOverride()
   {
      return "mouseModeJointLine"; //$NON-NLS-1$
   }

   @Override
   public Cursor getCursor()
   {
      return itsCursor;
   }

   @Override
   public void mousePressed(MouseEvent theMouseEvent, Object theSource)
   {   	
	   ImageWindow anImageWindow = (ImageWindow) theSource;
	   super.mousePressed(theMouseEvent, theSource);

      Point aPoint = theMouseEvent.getPoint();
      // Stored before the validity check, so resetTool can still remove the annotation when this
      // press lands outside the image.
      itsPresentationState = anImageWindow.getPresentationState();
      Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aPoint);

      // A press on an invalid image point is ignored whatever the state, so the current step stays
      // active.
      boolean hasValidPoints = PresentationStateUtils.isValidPoint(itsPresentationState, aPointInIC);
      if (!hasValidPoints)
      {
         return;
      }

      if (itsCurrentState == AnnotationState.CREATE_VERTEX_POINT)
      {
         if (anImageWindow.getPresentationState() != null)
         {
            this.createNewAnotation(anImageWindow, aPointInIC);
         }

      }
      else if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT)
      {

         itsFirstEndPoint = aPointInIC;

         // The check gets the annotation's vertex for this window and the raw event point rather
         // than aPointInIC. When it returns true, the half-built annotation is removed and the
         // tool starts over.
         if (PresentationStateUtils.isMeasurementLargeEnough(
					itsAnnotation.getVertex(anImageWindow), aPoint)) {
				if (itsPresentationState != null) {
					itsPresentationState.removeJointLine(itsAnnotation);
					itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
					itsFirstEndPoint = null;
					itsSecondEndPoint = null;
					itsAnnotation = null;
				}
			} else {
				// The roles swap: the first press becomes the first end point and the point just
				// clicked becomes the vertex, so the user clicks end, vertex, end. A first press
				// at (10,10) and a second at (50,10) give vertex (50,10) and first end (10,10).
				itsAnnotation.setVertex(itsFirstEndPoint);
				itsAnnotation.setFirstEndPoint(itsVertexPoint);
				itsVertexPoint = itsFirstEndPoint;
				itsFirstEndPoint = itsAnnotation.getFirstEndPoint();

				// Stays locked until the release after the third press or until resetTool unlocks
				// it.
				itsAnnotation.setLocked(true);
				itsCurrentState = AnnotationState.LOCK_FIRST_END_POINT;
			}
		} else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT) {
			itsSecondEndPoint = aPointInIC;

			itsAnnotation.setSecondEndPoint(itsSecondEndPoint);

			itsCurrentState = AnnotationState.LOCK_SECOND_END_POINT;

			// The T-line is computed from the vertex and the new second end before the label is
			// updated.
			drawPerpendicularTLine(anImageWindow);

			itsAnnotation.updateLabel(anImageWindow);
		}

	}

   @Override
   public void mouseExited(MouseEvent e, Object source)
   {
      super.mouseExited(e, source);
      // Leaving the window abandons an unfinished annotation; a null annotation counts as
      // unfinished, and resetTool then only clears fields.
      resetTool(itsAnnotation == null || !itsAnnotation.isCompleted());
   }

	private void resetTool(boolean removeActiveAnnotaiotn)
	{
		// Removal needs both the annotation and the presentation state; without either, only the
		// fields below are reset.
		if (itsAnnotation != null && itsPresentationState != null)
		{
			itsAnnotation.setLocked(false);
			if (removeActiveAnnotaiotn)
			{
				itsPresentationState.removeJointLine(itsAnnotation);
				AnnotationAWTEventNotifier.getInstance().unsubscribe(awtEventObserver);
			}
		}

		// Reset in all cases, so the next press starts a fresh annotation.
		itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
		itsFirstEndPoint = null;
		itsSecondEndPoint = null;
		itsAnnotation = null;
		itsPresentationState = null;
	}
   
   private void createNewAnotation(ImageWindow anImageWindow, Point aPointInIC)
   {
	   itsVertexPoint = aPointInIC;

	   // All five points start at the click, so the annotation begins as a zero-length shape that
	   // mouseMoved stretches.
	   itsFirstEndPoint = itsVertexPoint;
	   itsSecondEndPoint = itsVertexPoint;

	   itsTLineStartPoint = itsVertexPoint;
	   itsTLineEndPoint = itsVertexPoint;

	   itsAnnotation = new JointLineAnnotation(itsVertexPoint, itsFirstEndPoint,
				itsSecondEndPoint, itsTLineStartPoint, itsTLineEndPoint, ""); //$NON-NLS-1$

	   itsAnnotation.setLocked(true);

	   // Added at once so it is drawn while dragging, which is why each abandon path has to remove
	   // it.
	   anImageWindow.getPresentationState().addJointLine(itsAnnotation);

	   itsCurrentState = AnnotationState.DRAGGING_FIRST_END_POINT;
	   awtEventObserver = new AnnotationAWTEventNotifier.AWTEventObserver() {
		   @Override public void eventOccured(AWTEvent event)
		   {
			   // Precedence groups this as wheel OR key OR (mouse event with the right button);
			   // any of these abandons an unfinished annotation.
			   if (event instanceof MouseWheelEvent || event instanceof KeyEvent ||
			   	    event instanceof MouseEvent && SwingUtilities.isRightMouseButton(((MouseEvent)event)))
			   {
				   resetTool(itsAnnotation == null || !itsAnnotation.isCompleted());
			   }
		   }
	   };

	   AnnotationAWTEventNotifier.getInstance().subscribe(awtEventObserver);
   }
   
   private void drawPerpendicularTLine(ImageWindow anImageWindow)
   {
      // Builds a segment perpendicular to the vertex-to-second-end baseline, starting at its
      // midpoint and twice its length. It works in screen coordinates so zoom does not skew the
      // angle, then stores the ends in image coordinates. Screen vertex (0,0) and end (40,0) give
      // midpoint (20,0), length 80, angle 0 and a T-line from (20,0) to (20,80).
      if ((itsVertexPoint != null) && (itsSecondEndPoint != null))
      {

         // Get the start and end points in screen coordinates. If we don't do
         // this,
         // the perpendicular will be incorrect when the model is zoomed.
         itsStartPoint =
               PresentationStateUtils.getPointInScreenCoordinates(anImageWindow, itsVertexPoint);
         itsEndPoint =
               PresentationStateUtils.getPointInScreenCoordinates(anImageWindow, itsSecondEndPoint);
         // Calculate the midpoint of the baseline.
         double aMidXPoint = (itsStartPoint.x + itsEndPoint.x) / 2;
         double aMidYPoint = (itsStartPoint.y + itsEndPoint.y) / 2;

         // Double the length of the baseline using the distance method within the Point class.
         double aLineLength = 2.0d * itsStartPoint.distance(itsEndPoint);

         // Reset the baseline with the x,y values of our start and end points.
         itsLine.setLine(itsStartPoint.x, itsStartPoint.y, itsEndPoint.x, itsEndPoint.y);

         // Calculate the slope of the line.
         Line2D.Float aLine = itsLine;
         // Float division: a vertical baseline divides by zero and gives an infinite slope, which
         // atan turns into plus or minus pi/2. For (0,0) to (0,40) the slope is -Infinity and the
         // angle is -pi/2.
         float aSlopeOfLine = (aLine.y1 - aLine.y2) / (aLine.x1 - aLine.x2);

         // Calculate the arctangent of the slope (radius), change it into degrees and make sure
         // it's
         // positive
         // so it can be easily turned into radians and rotated with the getRotateInstance method
         // of
         // AffineTransform.
         double aRadius = Math.atan(aSlopeOfLine);
         // Adding 360 degrees is a full turn, so the rotation applied is still atan of the slope.
         double aDegrees = Math.toDegrees(aRadius) + 360.0d;
         double aRadians = Math.toRadians(aDegrees);

         // Reset the start and end points of the base line. We are going to draw it vertical first
         // and the move/rotate it after that.
         Point aStartPoint = new Point(0, 0);
         // Vertical stick at the origin; the cast truncates the doubled length.
         Point anEndPoint = new Point(0, (int) aLineLength);

         // Move our start and end points to where our measuring stick will be located on
         // the midpoint of our calculated baseline.
         AffineTransform aTranslateInstance =
               AffineTransform.getTranslateInstance(aMidXPoint, aMidYPoint);

         Point2D aStartPointTransform = aTranslateInstance.transform(aStartPoint, null);
         Point2D anEndPointTransform = aTranslateInstance.transform(anEndPoint, null);

         // These calculations rotate the measuring stick
         AffineTransform aBaseLineRotateInstance =
               AffineTransform.getRotateInstance(aRadians, aMidXPoint, aMidYPoint);

         // Rotating offset (0,L) by angle t gives (-L sin t, L cos t), which is perpendicular to
         // the baseline direction (cos t, sin t). In the vertical example, -pi/2 maps (0,80) to
         // (80,0), giving a T-line from (0,20) to (80,20).
         Point2D aTLineStartPoint = aBaseLineRotateInstance.transform(aStartPointTransform, null);
         Point2D aTLineEndPoint = aBaseLineRotateInstance.transform(anEndPointTransform, null);

         // convert the points to integers and display image coordinates
         Point aTLineStartPointInSC =
               new Point((int) aTLineStartPoint.getX(), (int) aTLineStartPoint.getY());
         Point aTLineStartPointInIC =
               PresentationStateUtils
                     .getPointInImageCoordinates(anImageWindow, aTLineStartPointInSC);

         itsAnnotation.setTLineStartPoint(aTLineStartPointInIC);

         Point aTLineEndPointInSC =
               new Point((int) aTLineEndPoint.getX(), (int) aTLineEndPoint.getY());
         Point aTLineEndPointInIC =
               PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aTLineEndPointInSC);
         itsAnnotation.setTLineEndPoint(aTLineEndPointInIC);

      }
   }

   @Override
   public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
   {
      super.mouseReleased(theMouseEvent, theSource);

      // A release before any annotation exists, or after one was finished, does nothing.
      if ((itsAnnotation == null) || (itsVertexPoint == null))
      {
         return;
      }

		if (itsCurrentState == AnnotationState.LOCK_FIRST_END_POINT) {
			// Releasing after the second press starts the drag of the second end point.
			itsCurrentState = AnnotationState.DRAGGING_SECOND_END_POINT;
		} else if (itsCurrentState == AnnotationState.LOCK_SECOND_END_POINT) {
			itsCurrentState = AnnotationState.CREATE_VERTEX_POINT;
			itsAnnotation.setLocked(false);

			ImageWindow anImageWindow = findImageWindow(theSource);
			anImageWindow.repaint();

			// Listeners are notified of the new annotation before it is marked completed and the
			// tool's references are dropped.
			annotationChanged(anImageWindow, itsAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
			itsAnnotation.setIsCompleted(true);
			itsFirstEndPoint = null;
			itsSecondEndPoint = null;
			itsAnnotation = null;
			itsTLineStartPoint = null;
			itsTLineEndPoint = null;

			// Makes the window's image a key-image candidate and flags the study as having new
			// annotations.
			anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
					.addKeyImageCandidate(anImageWindow);
			anImageWindow.getStudyManager().setAnnotationsNewFlag(
					anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
		}

	}

   @Override
   public void mouseMoved(MouseEvent theMouseEvent, Object theSource)
   {
      super.mouseMoved(theMouseEvent, theSource);
      
	   ImageWindow anImageWindow = (ImageWindow) theSource;
      Point aPointInIC =
            PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent
                  .getPoint());

      // Moves only change the annotation in the two dragging states; in any other state they do
      // nothing.
      if (itsAnnotation != null)
      {
         if (itsCurrentState == AnnotationState.DRAGGING_FIRST_END_POINT)
         {
            // Move the first end point
            itsFirstEndPoint = aPointInIC;
            itsAnnotation.setFirstEndPoint(itsFirstEndPoint);
         }
         else if (itsCurrentState == AnnotationState.DRAGGING_SECOND_END_POINT)
         {
            // Move the second end point
            itsSecondEndPoint = aPointInIC;
            itsAnnotation.setSecondEndPoint(itsSecondEndPoint);
            // The label follows only the second segment's drag; the first drag does not update it.
            itsAnnotation.updateLabel(anImageWindow);
         }
      }
   }

   @Override
   public void keyPressed(KeyEvent theKeyEvent)
   {
      super.keyPressed(theKeyEvent);

      // Escape discards the annotation being built; with no annotation it does nothing beyond the
      // superclass.
      if (theKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE && itsAnnotation != null)
      {
         resetTool(true);
      }
   }

   @Override
   public void terminateMouseMode()
   {
      // Switching mouse mode abandons an unfinished annotation, as leaving the window does.
      resetTool(itsAnnotation == null || !itsAnnotation.isCompleted());
   }

   @Override public boolean isOperatingOnClick()
   {
      // True only while an annotation is being built.
      return itsAnnotation != null;
   }
}
