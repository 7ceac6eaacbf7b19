/*
 * Moves a text annotation's label in 3D space while the mouse is dragged. The caller sets the
 * annotation and edit mode, and a press in SELECT_LABEL mode records the 3D point under the
 * cursor. Each drag moves the label by the offset from that point to the new one and then makes
 * the new point the reference. A release sets both the annotation and the mode to null.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation.EditMode;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.event.MouseEvent;

/**
 * Moves the label of a text annotation by mouse dragging in a 3D window.
 */
public class TextAnnotationEdit
{

    /**
     * Starts as NONE. A release sets it to null instead, which the drag test also treats as
     * inactive.
     */
    private EditMode itsEditMode;
    private TextAnnotation itsAnnotation;
    private VECTOR3D itsFirstPoint;

    public TextAnnotationEdit()
    {
        itsEditMode = EditMode.NONE;
    }

    public void setAnnotationAndEditMode(TextAnnotation theAnnotation, EditMode theEditMode)
    {
        itsAnnotation = theAnnotation;
        itsEditMode = theEditMode;
    }

    public void mouseReleased(MouseEvent mouseEvent, AbstractSeries3DWindow source)
    {

        setAnnotationAndEditMode(null, null);
    }

    public void mouseDragged(MouseEvent mouseEvent, AbstractSeries3DWindow source)
    {
        if (itsAnnotation != null && itsEditMode != null)
        {

            if (itsEditMode == EditMode.SELECT_LABEL)
            {
                VECTOR3D aSecondPoint = source.get3DPoint(mouseEvent.getPoint());
                // When either point is missing, for example when no 3D point is under the cursor,
                // the label stays put but the window is still repainted.
                if (aSecondPoint != null && itsFirstPoint != null)
                {
                    double delayX = aSecondPoint.x - itsFirstPoint.x;
                    double delayY = aSecondPoint.y - itsFirstPoint.y;
                    double delayZ = aSecondPoint.z - itsFirstPoint.z;
                    itsAnnotation.moveLabel(delayX, delayY, delayZ, source);
                    // Moving the reference forward makes each drag move the label only by the
                    // motion since the previous event.
                    itsFirstPoint = aSecondPoint;
                }
                source.repaint();
            }
            else
            {
                // Any mode other than SELECT_LABEL is reset to NONE and the drag is ignored.
                itsEditMode = EditMode.NONE;
            }
        }

    }

    public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source)
    {
        if (itsEditMode == EditMode.SELECT_LABEL)
        {
            itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
        }

    }
}
