/*
 * Tracks an in-progress drag edit of a measurement annotation in a 3D window.
 * setAnnotationAndEditMode picks the annotation and which part of it is edited. mousePressed
 * records the starting 2D point and the 3D point under it. mouseDragged then moves an endpoint to
 * the cursor, shifts the whole line by incremental 3D and 2D deltas, or shifts the label by 2D
 * deltas. mouseReleased clears both fields. The edit mode must be set before the press, because
 * the press stores reference points only for line and label edits.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation.EditMode;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class LineAnnotationEdit {

    private MeasurementAnnotation itsMeasurement = null;
    private EditMode itsEditMode = EditMode.NONE;
    
    private VECTOR3D itsFirstPoint;
    private VECTOR3D itsSecondPoint;
    private Point itsFirst2DPoint;

    public void setAnnotationAndEditMode(MeasurementAnnotation theAnnotation, 
                                         EditMode theEditMode) {
        
        itsMeasurement = theAnnotation;
        itsEditMode = theEditMode;
        
    }

    
    public void mouseReleased(MouseEvent mouseEvent, AbstractSeries3DWindow source) {


        // Null, not NONE, is stored as the mode, so later drags fail the null check and do nothing
        // until a new mode is set.
        setAnnotationAndEditMode(null, null);
        
    }

    public void mouseDragged(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
        
        if (itsMeasurement != null && itsEditMode != null)
        {
            if (itsEditMode == EditMode.SELECT_FIRST_POINT)
            {
                // Endpoint modes pass the screen point straight to the annotation, so they need no
                // reference point.
                itsMeasurement.setStartPoint(mouseEvent.getPoint(), source);
            }
            if (itsEditMode == EditMode.SELECT_SECOND_POINT)
            {
                itsMeasurement.setEndPoint(mouseEvent.getPoint(), source);
            }
            if (itsEditMode == EditMode.SELECT_LINE)
            {
                itsSecondPoint = source.get3DPoint(mouseEvent.getPoint());
                
                // A press with no 3D point under the pointer leaves no reference, so the first
                // valid drag point becomes the reference.
                if (itsFirstPoint == null && itsSecondPoint != null)
                {
                    itsFirstPoint = new VECTOR3D(itsSecondPoint);
                }
                
                if (itsSecondPoint != null)
                {
                    // The deltas are incremental. A reference of (10, 5, 0) and a current point of
                    // (12, 5, 1) give (2, 0, 1), and the reference then advances to the current
                    // point so the next drag adds only the new motion.
                    double delayX = itsSecondPoint.x - itsFirstPoint.x;
                    double delayY = itsSecondPoint.y - itsFirstPoint.y;
                    double delayZ = itsSecondPoint.z - itsFirstPoint.z;
                    
                    Point aSecondPoint = mouseEvent.getPoint();
                    
                    double deltaX = aSecondPoint.x - itsFirst2DPoint.x;
                    double deltaY = aSecondPoint.y - itsFirst2DPoint.y;
                    
                    // If the 3D point has not changed, the screen delta is discarded as well, so
                    // the annotation receives an all-zero move.
                    if (delayX == 0 && delayY == 0 && delayZ == 0)
                    {
                        deltaX = 0;
                        deltaY = 0;
                    }
                    
                    itsMeasurement.move(delayX, 
                                     delayY, 
                                     delayZ, 
                                     deltaX, 
                                     deltaY, 
                                     source);
                    
                    itsFirst2DPoint = new Point(aSecondPoint);
                    itsFirstPoint = new VECTOR3D(itsSecondPoint);
                    
                    source.repaint();
                }
                
            }
            if (itsEditMode == EditMode.SELECT_LABEL)
            {
                Point aSecondPoint = mouseEvent.getPoint();
                
                // Label moves use only the screen delta from the last drag position, and the third
                // moveLabel argument is fixed at 0.
                double deltaX = aSecondPoint.x - itsFirst2DPoint.x;
                double deltaY = aSecondPoint.y - itsFirst2DPoint.y;

                itsMeasurement.moveLabel(deltaX, 
                                         deltaY, 
                                         0, 
                                         source);

                itsFirst2DPoint = new Point(aSecondPoint);
                
                source.repaint();
            }
            
        }
        
    }

    public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
        
        // Only line and label edits need reference points; endpoint edits ignore the press.
        if (itsEditMode == EditMode.SELECT_LINE || itsEditMode == EditMode.SELECT_LABEL)
        {
            itsFirst2DPoint = mouseEvent.getPoint();
            itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
        }
        
    }

}
