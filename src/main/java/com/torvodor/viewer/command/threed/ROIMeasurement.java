/*
 * Draws a new ROI annotation by dragging in a 3D series window. The press adds it at the click,
 * each drag moves its second bounds point, and release fixes that point. If the result is too
 * small to measure, release discards it. The annotation field links the three handlers and is
 * cleared on every release.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.util.PETUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class ROIMeasurement extends ThreeDWindowCommandAdapter
{
    private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/ROICursor.png", 10, 10);
    private ROIAnnotation itsAnnotation = null;
    private AbstractSeries3DWindow itsSeries3DWindow;

    String getMouseModeNameOverride()
    {
        return "mouseMode3DROI";
    }

    @Override
    public Cursor getCursor()
    {
        return itsCursor;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent, Object theSourceWindow)
    {
        super.mousePressed(mouseEvent, theSourceWindow);
        itsSeries3DWindow = findSeries3DWindow(theSourceWindow);

        // This block protects against invoking the ROI tool when the opened
        // study does not have a modality specific property (SUV parameters)
        CommandAdapter theCommand = new SUVParametersTool();

        // When the SUV parameters tool applies but the window lacks SUV support, the tool runs and
        // no annotation is added. The field then stays null from the last release, so the
        // following drag and release do nothing.
        if (theCommand.isAvailable(itsSeries3DWindow))
        {
            if (!PETUtils.windowSupportsSUVMeasurements(itsSeries3DWindow))
            {
                itsLogger.info("RegionAnalysis could not be deployed because the series did not have the required SUV parameters");
                theCommand.execute(itsSeries3DWindow);
                return;
            }
        }

        Point point = mouseEvent.getPoint();
        toggleAnnotationOn(itsSeries3DWindow);
        itsAnnotation = itsSeries3DWindow.addROIAnnotation(point);
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent, Object theSourceWindow)
    {
        super.mouseDragged(mouseEvent, theSourceWindow);
        if (itsAnnotation != null)
        {
            // Should not be the end
            itsAnnotation.setSecondBoundsPoint(mouseEvent.getPoint(), false);
        }
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent, Object source)
    {
        super.mouseReleased(mouseEvent, source);
        if (itsAnnotation != null)
        {
            // Properly release the annotation's second point
            itsAnnotation.setSecondBoundsPoint(mouseEvent.getPoint(), true);
        }

        // Check to see if we have a good enough measurement
        if (itsAnnotation != null && !itsAnnotation.hasEnoughMeasurement())
        {
            // The size test runs only after the final point is set, so it judges the finished
            // bounds.
            itsSeries3DWindow.removeAnnotation(itsAnnotation);
        }
        itsAnnotation = null;
    }
}
