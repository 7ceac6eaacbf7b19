/*
 * Draws a new line measurement in a 3D window with the mouse. A press turns annotations on and
 * adds a zero-length line at the press point. Each drag moves its end point to the cursor. On
 * release the line is discarded if the annotation reports too little measurement, and the
 * reference to it is then cleared.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class LineMeasurement extends ThreeDWindowCommandAdapter {

    /**
     * Loaded once and shared by every instance of the command.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/LineCursor.png", 10, 10);
    private MeasurementAnnotation itsAnnotation = null;
        
    public Cursor getCursor() {
        
        return itsCursor;
    }

    public void mousePressed(MouseEvent e, Object source) {

        super.mousePressed(e, source);
        
        AbstractSeries3DWindow findSeries3DWindow = findSeries3DWindow(source);    
        toggleAnnotationOn(findSeries3DWindow);

        itsAnnotation = findSeries3DWindow.addLineAnnotation(e.getPoint(), e.getPoint());
        
    }

    public void mouseReleased(MouseEvent e, Object source) {

        super.mouseReleased(e, source);
        
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
        
        // The annotation decides whether the drawn line is kept, and a rejected line is removed
        // from the window.
        if (itsAnnotation != null && !itsAnnotation.hasEnoughMeasurement(series3DWindow)) {
            
            series3DWindow.removeAnnotation(itsAnnotation);
            
        }
        
        itsAnnotation = null;
        
    }

    public void mouseDragged(MouseEvent e, Object source) {

        super.mouseDragged(e, source);
        
        AbstractSeries3DWindow findSeries3DWindow = findSeries3DWindow(source);
        
        // Drags outside a press-to-release span find no annotation and are ignored.
        if (itsAnnotation != null)
        {
            itsAnnotation.setEndPoint(e.getPoint(), findSeries3DWindow);

            findSeries3DWindow.repaint();
        }
        
    }

    
}
