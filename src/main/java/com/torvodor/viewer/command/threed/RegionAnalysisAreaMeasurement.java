/*
 * Creates a region-analysis area annotation of fixed radius, centered at the point the user clicks
 * in a 3D series window. A press checks SUV support, converts the click to a 3D center and
 * broadcasts it. It then builds bound vectors and a model from that center and radius, and adds
 * the annotation with its label offset from the click. Drags only broadcast the 3D position under
 * the cursor and never change the annotation. Release drops the annotation if it lacks enough
 * measurement and clears the reference. The window found on press is reused by the later handlers,
 * so a press must come first.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RegionAnalysisAreaModel;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAreaAnnotation;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class RegionAnalysisAreaMeasurement extends ThreeDWindowCommandAdapter
{
    private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/RegionAnalysisAreaCursor.png", 10, 10);
    private static final Logger itsLogger = Logger.getLogger(RegionAnalysisAreaMeasurement.class);
    private RegionAnalysisAreaAnnotation itsRegionAnalysisAreaAnnotation = null;
    private AbstractSeries3DWindow itsSeries3DWindow;
    /**
     * Nothing in this class changes the radius, so every new area uses 10. The value feeds the
     * bound vectors, the model and the label's screen offset.
     */
    private double itsDefaultCircleRadius = 10.0;
    private Point3d itsCenterPoint3D;

    String getMouseModeNameOverride()
    {
        return "mouseMode3DRegionAnalysisVolume";
    }

    @Override
    public Cursor getCursor()
    {
        return itsCursor;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent, Object theSourceWindow)
    {
        // Get reference to the AbstractSeries3DWindow view
        super.mousePressed(mouseEvent, theSourceWindow);
        itsSeries3DWindow = findSeries3DWindow(theSourceWindow);

        // This block protects against invoking the Region Analysis tool when the opened
        // study does not have a modality specific property (SUV parameters)
        CommandAdapter theCommand = new SUVParametersTool();

        // When the SUV parameters tool applies but the window cannot take SUV measurements, the
        // tool runs and the press ends with no annotation.
        if (theCommand.isAvailable(itsSeries3DWindow))
        {
            if (!PETUtils.windowSupportsSUVMeasurements(itsSeries3DWindow))
            {
                itsLogger.info("RegionAnalysis could not be deployed because the series did not have the required SUV parameters");
                theCommand.execute(itsSeries3DWindow);
                return;
            }
        }

        // Any exception in conversion, model building or annotation creation is logged and
        // ignored. Because the annotation field is assigned last, it then stays null from the
        // previous release.
        try
        {
            // Convert from SC to WC
            Point mouseEventPointSC = mouseEvent.getPoint();
            VECTOR3D centerPoint3d = itsSeries3DWindow.get3DPoint(mouseEventPointSC);

            // Returning here also skips the annotation toggles, so a click off the image changes
            // nothing.
            if (centerPoint3d == null)
            {
                itsLogger.info("RegionAnalysis Area could not be created because the user clicked outside of the 3D image");
                return;
            }

            // Set the annotation toggles
            toggleAnnotationOn(itsSeries3DWindow);

            // Create a Point3d and notifyListeners with the center point of the new Annotation
            Point3d point3d = new Point3d();
            point3d.set(centerPoint3d.getX(), centerPoint3d.getY(), centerPoint3d.getZ());
            itsCenterPoint3D = point3d;
            itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, point3d, false));

            // Set up SC coordinates array and bound vectors
            int offsetAlongAxis = (int) Math.sqrt((itsDefaultCircleRadius * itsDefaultCircleRadius) / 2);
            Point labelPointInSC = new Point(mouseEventPointSC.x + offsetAlongAxis, mouseEventPointSC.y + offsetAlongAxis);
            // Entries 0 and 1 of the returned array become the annotation's two bound points.
            VECTOR3D[] vectorArray = RegionAnalysisUtils.getBoundPointVectors(itsSeries3DWindow, point3d, itsDefaultCircleRadius);

            // Create RegionAnalysisAreaModel reference
            RegionAnalysisAreaModel regionAnalysisAreaModel = new RegionAnalysisAreaModel(itsCenterPoint3D, itsDefaultCircleRadius, itsSeries3DWindow.getImageSet(), itsSeries3DWindow.getStudyManager(), itsSeries3DWindow, null, null);

            // Set the annotation reference
            itsRegionAnalysisAreaAnnotation = itsSeries3DWindow.addRegionAnalysisAreaAnnotation(labelPointInSC, vectorArray[0], vectorArray[1], regionAnalysisAreaModel);
        } catch (Exception x)
        {
            itsLogger.error("Error in mousepressed", x);
        }
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent, Object theSourceWindow)
    {
        super.mouseDragged(mouseEvent, theSourceWindow);
        // A drag outside the image yields null and the event is dropped; the annotation keeps its
        // size and place.
        VECTOR3D centerPoint3d = itsSeries3DWindow.get3DPoint(mouseEvent.getPoint());
        // Dragging outside of the 3D image gives no point
        if (centerPoint3d == null)
        {
            return;
        }
        Point3d point3d = new Point3d();
        point3d.set(centerPoint3d.getX(), centerPoint3d.getY(), centerPoint3d.getZ());
        itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, point3d, false));
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent, Object source)
    {
        super.mouseReleased(mouseEvent, source);

        // Check to see if we have a good enough measurement
        if (itsRegionAnalysisAreaAnnotation != null && !itsRegionAnalysisAreaAnnotation.hasEnoughMeasurement())
        {
            // This also removes an annotation from a press that failed only after adding it. When
            // the press made none, the field is null and nothing is removed.
            itsSeries3DWindow.removeAnnotation(itsRegionAnalysisAreaAnnotation);
        }

        //Reset all the current annotation objects
        itsRegionAnalysisAreaAnnotation = null;
    }
}
