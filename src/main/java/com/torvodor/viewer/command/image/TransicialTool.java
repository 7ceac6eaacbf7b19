package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.TransicialLineAnnotation;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/*
  Provides mouse actions on Transicial Line Annotation class.
  Allows user to draw various instances of Transicial Line Annotation class on Image Window.
*/

public class TransicialTool extends AnnotationTool {

    // Cursor to show Transicial Line Action
    private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/TransicialLineCursor.png", 10, 10);

    /**
     * Non-null from the first click until disposeAnnotation. isOperatingOnClick reports exactly
     * this.
     */
    private TransicialLineAnnotation itsAnnotation;
    /**
     * Window coordinates, unlike the image-coordinate points the annotation stores.
     */
    private Point itsStartPoint;
    private Point itsEndPoint;
    /**
     * True once the annotation is in the presentation state. Only then does disposeAnnotation
     * commit it.
     */
    private boolean isAnnotationAdded;
    private Line2D.Float itsLine = new Line2D.Float(0,0,0,0);
    /**
     * Determines the unique name used for internationalization of the mode.
     * @return The name.
     */
    @Override
    String getMouseModeNameOverride()
    {
        return "mouseModeTransischial";
    }

    /**
     *
     * @return Custom cursor
     */
    @Override
    public Cursor getCursor() {
        return itsCursor;
    }

    /**
     * Method is called when performing a mouse click for Transicial Line Annotation.
     *
     * @param theMouseEvent represents a MouseEvent.
     * @param theSource     represents a source as ImageWindow.
     */
    @Override
    public void mouseClicked(MouseEvent theMouseEvent, Object theSource) {

        ImageWindow anImageWindow = (ImageWindow) theSource;
        // disposing the current shape if one is being drawn
        // or if this is something weird (like two or more rapid clicks)
        if (theMouseEvent.getClickCount() > 1 || itsAnnotation != null) {
            disposeAnnotation( anImageWindow );
            return;
        }

        // Get associated Presentation State of ImageWindow
        PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
        if (anImageFrameIPS != null) {
            // To draw Transicial Line Annotation, image must be calibrated first.
            boolean aCalibrationRequired = PresentationStateUtils.isCalibrationRequired( anImageWindow);
            if (aCalibrationRequired)
            {
                // Nothing starts when the tool was switched to calibration. If calibration is
                // required but the mode was not switched, drawing still proceeds.
                boolean isCalibrationModeSet = CalibrationTool.checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode( anImageWindow);
                if (isCalibrationModeSet)
                {
                    // Mouse Tool is changed to Calibrate Mode, so simply return back without
                    // setting start point of the annotation.
                    return;
                }
            }

            super.mouseClicked(theMouseEvent, theSource);
            {
                if (itsAnnotation == null )
                {
                    // Considers the current point in window as start point.
                    itsStartPoint = theMouseEvent.getPoint();
                    // Start and end begin equal, so mouseMoved can tell when the pointer has left
                    // the start point.
                    itsEndPoint = theMouseEvent.getPoint();
                    Point aStartPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, itsStartPoint);
                    Point anEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, itsEndPoint );

                    // Starts degenerate: both lines run from the click point to itself, with empty
                    // labels.
                    itsAnnotation = new TransicialLineAnnotation( aStartPointInIC, anEndPointInIC, 
                                                                  aStartPointInIC, anEndPointInIC, 
                                                                  "", "", "" );
                    itsAnnotation.updateBaselinePoints( anImageWindow, itsStartPoint, itsEndPoint, false );
                    itsAnnotation.updateLabel( anImageWindow );
                    // Stays locked while drawing. disposeAnnotation unlocks it only if it was
                    // added.
                    itsAnnotation.setLocked( true );
                    // Not yet in the presentation state. A second click with no movement in
                    // between leaves nothing behind.
                    isAnnotationAdded = false;
                    
                    theMouseEvent.consume();
                }
            }
        }
    }

    /**
     * Disposes TransicialLine annotation in image viewer.
     * @param theImageWindow represents ImageWindow to add TransicialLine Annotation
     */
    private void disposeAnnotation(ImageWindow theImageWindow) {
        // An annotation that was never added is dropped without a change event. isAnnotationAdded
        // is reset when the next annotation starts, not here.
        if (itsAnnotation != null && isAnnotationAdded) {
            // If the annotation is valid, then add it to viewer and mark annotations as modified.
            annotationChanged(theImageWindow,itsAnnotation,null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
            theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
            theImageWindow.getStudyManager().setAnnotationsNewFlag(theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
            theImageWindow.repaint();
            itsAnnotation.setLocked( false );
        }
        itsStartPoint = null;
        itsEndPoint = null;
        itsAnnotation = null;
    }

    /**
     * Method is called when performing a mouse move operation for introducing dynamic drawing of Transicial Line annotation.
     *
     * @param theMouseEvent represents a MouseEvent.
     * @param theSource     represents a source as ImageWindow.
     */
    @Override
    public void mouseMoved(MouseEvent theMouseEvent, Object theSource) {
        super.mouseMoved(theMouseEvent, theSource);
        if ( itsAnnotation != null )
        {
            // Get ImageWindow through the source
            ImageWindow anImageWindow = (ImageWindow) theSource;
            // Get associated Presentation State of ImageWindow
            PresentationState anImageFrameIPS = anImageWindow.getPresentationState();

            // Add the Transicial Line annotation once the pointer has moved
            if ( ( ! isAnnotationAdded ) && (anImageFrameIPS != null))
            {
                // itsEndPoint still holds the previous event's point here. The annotation is
                // therefore added on the move after the pointer first leaves the start point, one
                // event late.
                if ( !itsStartPoint.equals(itsEndPoint) )
                {
                    // Add created transicial line annotation to Presentation State.
                    anImageFrameIPS.addTransicialLine(itsAnnotation);
                    isAnnotationAdded = true;
                }
            }
            itsEndPoint = theMouseEvent.getPoint();             

            // Horizontal or vertical baselines are skipped and the last shape is kept. This also
            // keeps x1 - x2 nonzero in the slope below.
            if ( itsStartPoint.x == itsEndPoint.x || itsStartPoint.y == itsEndPoint.y)
            {
                return;
            }
            
            itsAnnotation.updateBaselinePoints( anImageWindow, itsStartPoint, itsEndPoint , false);

            itsLine.setLine( itsStartPoint.x, itsStartPoint.y, itsEndPoint.x, itsEndPoint.y );
            int aFirstXPoint = itsStartPoint.x;
            int aFirstYPoint = itsStartPoint.y;
            // For example, start (100,100) and end (200,150) give slope 0.5, atan 26.57 degrees,
            // and 206.57 degrees after adding 180. atan discards the drag direction, so an end
            // point on the far side of start with the same slope yields the same angle.
            float aSlopeOfLine = (itsLine.y1 - itsLine.y2)/(itsLine.x1 - itsLine.x2);
            double aRadius = Math.atan(aSlopeOfLine);
            double aDegrees = Math.toDegrees(aRadius) + 180; 
            double aRadians = Math.toRadians(aDegrees);
            Point aStartPoint = new Point( 0, 0);
            // A 30-pixel segment in window coordinates. Rotated by the angle above, it lies
            // perpendicular to the baseline: (0,30) turns to about (13.4,-26.8) at 206.57 degrees.
            Point anEndPoint = new Point (0, 30);

            // Draw first line.
            AffineTransform aTranslateInstance = AffineTransform.getTranslateInstance( aFirstXPoint, aFirstYPoint ); 
            Point2D aStartPointTransform  = aTranslateInstance.transform( aStartPoint, null );
            Point2D anEndPointTransform = aTranslateInstance.transform( anEndPoint, null );

            // Rotating about the translated point leaves that point fixed, so each line starts
            // exactly at its baseline end.
            AffineTransform aBaseLineRotateInstance = AffineTransform.getRotateInstance( aRadians, aFirstXPoint, aFirstYPoint );
            Point2D aNewFirstLineStartPoint = aBaseLineRotateInstance.transform(  aStartPointTransform, null );
            Point2D aNewFirstLineEndPoint = aBaseLineRotateInstance.transform(  anEndPointTransform, null );

            // Draw second line.
            int aSecondXPoint = itsEndPoint.x;
            int aSecondYPoint = itsEndPoint.y;
            aTranslateInstance = AffineTransform.getTranslateInstance( aSecondXPoint, aSecondYPoint ); 
            aStartPointTransform  = aTranslateInstance.transform( aStartPoint, null );
            anEndPointTransform = aTranslateInstance.transform( anEndPoint, null );

            aBaseLineRotateInstance = AffineTransform.getRotateInstance( aRadians, aSecondXPoint, aSecondYPoint );
            Point2D aNewSecondLineStartPoint = aBaseLineRotateInstance.transform(  aStartPointTransform, null );
            Point2D aNewSecondLineEndPoint = aBaseLineRotateInstance.transform(  anEndPointTransform, null );

            // Set first line end point.
            Point aFirstlineEndPoint = new Point( (int)aNewFirstLineEndPoint.getX(), (int)aNewFirstLineEndPoint.getY() );
            Point aFirstlineEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aFirstlineEndPoint);
            itsAnnotation.setFirstLineEndPoint( aFirstlineEndPointInIC, false);

            // Set first line start point.
            Point aFirstLineStartPoint = new Point( (int)aNewFirstLineStartPoint.getX(), (int)aNewFirstLineStartPoint.getY() );
            Point aFirstLineStartPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aFirstLineStartPoint);
            itsAnnotation.setFirstLineStartPoint( aFirstLineStartPointInIC );

            // Set first line axis point.
            Point aFirstLineIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsAnnotation.getBaseLineStartPoint(),
                                                                                                                          itsAnnotation.getBaseLineEndPoint(), 
                                                                                                                          aFirstLineStartPointInIC );
            itsAnnotation.setFirstLineAxisPoint( aFirstLineIntersectionPoint );

            // Set second line start point.
            Point aSecondLineStartPoint = new Point( (int)aNewSecondLineStartPoint.getX(), (int)aNewSecondLineStartPoint.getY() );
            Point aSecondLineStartPointInIC = PresentationStateUtils.getPointInImageCoordinates( anImageWindow, aSecondLineStartPoint );
            itsAnnotation.setSecondLineStartPoint( aSecondLineStartPointInIC );
            
            // Set second line axis point.
            Point aSecondLineIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint( itsAnnotation.getBaseLineStartPoint(),
                                                                                                                          itsAnnotation.getBaseLineEndPoint(), 
                                                                                                                          aSecondLineStartPointInIC );
            itsAnnotation.setSecondLineAxisPoint( aSecondLineIntersectionPoint );

            // Set second line end point.
            Point aSecondlineEndPoint = new Point( (int)aNewSecondLineEndPoint.getX(), (int)aNewSecondLineEndPoint.getY() );
            Point aSecondlineEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aSecondlineEndPoint);
            itsAnnotation.setSecondLineEndPoint( aSecondlineEndPointInIC, false);
            itsAnnotation.setLocked( true );
            itsAnnotation.updateLabel( anImageWindow );
            anImageWindow.repaint();
        }
    }

    /**
     * Returns whether the operation is on click (with added potential handles)
     * @return true if an annotation is currently being drawn
     */
    @Override
    public boolean isOperatingOnClick() {
        return itsAnnotation != null;
    }

}
