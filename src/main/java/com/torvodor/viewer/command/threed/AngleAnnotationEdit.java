/*
 * Applies mouse drags to an angle annotation that is already selected, following an edit mode set
 * beforehand through setAnnotationAndEditMode. mousePressed records the starting 3D and screen
 * points for line and label moves. mouseDragged then moves the vertex, an end point, the whole
 * annotation or its label, and mouseReleased clears both the annotation and the mode so that later
 * drags do nothing.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class AngleAnnotationEdit {

    private AngleAnnotation.EditMode itsEditMode = AngleAnnotation.EditMode.NONE;

    /**
     * 3D point of the previous drag step for line moves; each drag measures its offset from here
     * and then replaces it.
     */
    private VECTOR3D itsFirstPoint;

    private VECTOR3D itsSecondPoint;

    private AngleAnnotation itsAnnotation;

    /**
     * Screen position of the previous drag step, used for the 2D offsets of both line and label
     * moves.
     */
    private Point itsFirst2DPoint;

    public void setAnnotationAndEditMode(
            AngleAnnotation theAnnotation,
            AngleAnnotation.EditMode theEditMode)
    {
        itsAnnotation = theAnnotation;
        itsEditMode = theEditMode;
    }

    public void mouseReleased(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
        setAnnotationAndEditMode(null, null);
    }

    public void mouseDragged(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
        // Once a release has set both fields to null, drags are ignored until a new annotation and
        // mode are set.
        if ((itsAnnotation != null) && (itsEditMode != null)) {
            if (itsEditMode == AngleAnnotation.EditMode.EDIT_VERTEX_PONT) {
                itsAnnotation.setVertexPoint(mouseEvent.getPoint(), source);
            }
            if (itsEditMode == AngleAnnotation.EditMode.EDIT_FIRST_END_POINT) {
                itsAnnotation.setStartPoint(mouseEvent.getPoint(), source);
            }
            if (itsEditMode == AngleAnnotation.EditMode.EDIT_SECOND_END_POINT) {
                itsAnnotation.setEndPoint(mouseEvent.getPoint(), source);
            }
            if (itsEditMode == AngleAnnotation.EditMode.SELECT_LINE) {
                itsSecondPoint = source.get3DPoint(mouseEvent.getPoint());
                // If the press did not hit a 3D point, the first drag point that does becomes the
                // start, so that first step moves by zero.
                if ((itsSecondPoint != null) && (itsFirstPoint == null)) {
                    itsFirstPoint = new VECTOR3D(itsSecondPoint);
                    itsFirst2DPoint = mouseEvent.getPoint();
                }
                if (itsSecondPoint != null) {
                    double deltaX = itsSecondPoint.x - itsFirstPoint.x;
                    double deltaY = itsSecondPoint.y - itsFirstPoint.y;
                    double deltaZ = itsSecondPoint.z - itsFirstPoint.z;
                    Point aSecond2DPoint = mouseEvent.getPoint();
                    double deltaX2D = aSecond2DPoint.x - itsFirst2DPoint.x;
                    double deltaY2D = aSecond2DPoint.y - itsFirst2DPoint.y;
                    // When the 3D point is unchanged the screen offset is zeroed too. Example: the
                    // pointer moves 5 px right over the same 3D point, giving offsets 0,0,0 and
                    // 0,0.
                    if (deltaX == 0.0 && deltaY == 0.0 && deltaZ == 0.0) {
                        deltaX2D = 0.0;
                        deltaY2D = 0.0;
                    }
                    itsAnnotation.move(deltaX, deltaY, deltaZ, deltaX2D, deltaY2D, source);
                    // Both reference points move to the current position, so each drag step moves
                    // by its own increment rather than by the total distance since the press.
                    itsFirst2DPoint = new Point(aSecond2DPoint);
                    itsFirstPoint = new VECTOR3D(itsSecondPoint);
                    source.repaint();
                }
            }
            if (itsEditMode == AngleAnnotation.EditMode.SELECT_LABEL) {
                Point aSecond2DPoint = mouseEvent.getPoint();
                double deltaX2D = aSecond2DPoint.x - itsFirst2DPoint.x;
                double deltaY2D = aSecond2DPoint.y - itsFirst2DPoint.y;
                // Label moves are purely 2D with a zero third offset, and they depend on
                // mousePressed having set itsFirst2DPoint.
                itsAnnotation.moveLabel(deltaX2D, deltaY2D, 0.0, source);
                itsFirst2DPoint = new Point(aSecond2DPoint);
                source.repaint();
            }
        }
    }

    /**
     * Only line and label modes need a starting point; vertex and end-point edits place the point
     * directly at the pointer.
     */
    public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
        if ((itsEditMode == AngleAnnotation.EditMode.SELECT_LINE) ||
            (itsEditMode == AngleAnnotation.EditMode.SELECT_LABEL))
        {
            itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
            itsFirst2DPoint = mouseEvent.getPoint();
        }
    }
}
