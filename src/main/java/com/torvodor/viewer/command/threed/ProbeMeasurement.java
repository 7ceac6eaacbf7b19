/*
 * Shows a temporary probe annotation in a 3D series window while the mouse button is held, and
 * removes it when the button is released. A press runs the SUV-parameter check, hides the cursor
 * and adds the annotation at the click. For one render type it also converts the click to a 3D
 * point and broadcasts it. Drags move that same annotation and broadcast again. Release removes it
 * and restores the probe cursor. The window and annotation fields carry state from press to drag
 * to release, so the handlers depend on being called in that order.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ProbeAnnotation;
import com.torvodor.viewer.util.PETUtils;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

public class ProbeMeasurement extends ThreeDWindowCommandAdapter
{
	private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/ProbeCursor.png", 10, 10);
	/**
	 * This field is static, so every instance shares the hidden or restored cursor. getCursor
	 * reports whichever cursor the last press, drag or release left here.
	 */
	private static Cursor itsCurrentCursor = itsCursor;
	private AbstractSeries3DWindow itsSeries3DWindow;
	private ProbeAnnotation itsProbeAnnotation = null;
	private boolean isDragEnabled = true;

	public String getMouseModeNameOverride()
	{
		return "mouseMode3DProbe";
	}

	@Override
	public Cursor getCursor()
	{
		return itsCurrentCursor;
	}

	@Override
	public void mousePressed(MouseEvent theMouseEvent, Object theSource)
	{
		super.mousePressed(theMouseEvent, theSource);
		itsSeries3DWindow = findSeries3DWindow(theSource);

		// This block protects against invoking the probe tool when the opened
		// study does not have a modality specific property (SUV parameters)
		CommandAdapter theCommand = new SUVParametersTool();

		// If the SUV parameters tool applies to this window but the window cannot support SUV
		// measurements, the tool runs instead and the press ends before any cursor change or
		// annotation is made.
		if (theCommand.isAvailable(itsSeries3DWindow))
		{
			if (!PETUtils.windowSupportsSUVMeasurements(itsSeries3DWindow))
			{
				itsLogger.info("RegionAnalysis could not be deployed because the series did not have the required SUV parameters");
				theCommand.execute(itsSeries3DWindow);
				return;
			}
		}

		itsSeries3DWindow.setCursor(CursorManager.getInvisibleCursor());
		itsCurrentCursor = CursorManager.getInvisibleCursor();

		toggleAnnotationOn(itsSeries3DWindow);

		Point point = theMouseEvent.getPoint();
		itsProbeAnnotation = itsSeries3DWindow.addProbeAnnotation(point);

		// Convert 2D point to 3D and notifyListeners
		if (itsSeries3DWindow.getRenderType() == 2048)
		{
			VECTOR3D pointVec3d = itsSeries3DWindow.get3DPoint(point);
			itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, new Point3d(pointVec3d.getX(), pointVec3d.getY(),
					pointVec3d.getZ()), false));
		}
	}

	@Override
	public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
	{
		if (isDragEnabled)
		{
			super.mouseDragged(theMouseEvent, theSource);
			itsSeries3DWindow.setCursor(CursorManager.getInvisibleCursor());
			itsCurrentCursor = CursorManager.getInvisibleCursor();
			Point point = theMouseEvent.getPoint();
			// This moves the annotation created on press rather than adding a new one for each
			// drag event.
			itsSeries3DWindow.updateProbeAnnotation(itsProbeAnnotation, point);

			// Convert 2D point to 3D and notifyListeners
			if (itsSeries3DWindow.getRenderType() == 2048)
			{
				VECTOR3D pointVec3d = itsSeries3DWindow.get3DPoint(point);
				itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, new Point3d(pointVec3d.getX(), pointVec3d.getY(),
						pointVec3d.getZ()), false));
			}
		} else
		{
			if (itsProbeAnnotation != null)
			{
				itsSeries3DWindow.removeAnnotation(itsProbeAnnotation);
			}
			itsProbeAnnotation = null;
		}
	}

	@Override
	public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
	{
		super.mouseReleased(theMouseEvent, theSource);
		// The null check covers presses that returned early from the SUV check. In that case no
		// annotation was made, and the field is still null from the previous release.
		if (itsProbeAnnotation != null)
		{
			itsSeries3DWindow.removeAnnotation(itsProbeAnnotation);
		}
		itsProbeAnnotation = null;

		// Restore the probe cursor
		itsCurrentCursor = itsCursor;
	}
}
