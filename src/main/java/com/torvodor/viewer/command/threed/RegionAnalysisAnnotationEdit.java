/*
 * Edits an existing region-analysis annotation with the mouse. A caller sets the annotation and
 * edit mode first, then forwards press, drag and release. Press records 3D and screen anchors.
 * Each drag turns the cursor into a 3D point and passes the annotation only the change since the
 * last event, then advances the anchor. Corner edits first pass through forceCirclePoints, which
 * makes the point's x and y offsets from the press point equal. Release clears annotation and
 * mode, so drags stop acting until a new pair is set.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAnnotation;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class RegionAnalysisAnnotationEdit
{
	private RegionAnalysisAnnotation.EditMode itsEditMode = RegionAnalysisAnnotation.EditMode.NONE;
	private VECTOR3D itsFirstPoint;
	private VECTOR3D itsSecondPoint;
	private RegionAnalysisAnnotation itsAnnotation;
	private Point itsFirst2DPoint;

	public void setAnnotationAndEditMode(RegionAnalysisAnnotation theAnnotation, RegionAnalysisAnnotation.EditMode theEditMode)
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
		if (itsAnnotation != null)
		{
			if (itsEditMode != null)
			{
				if (itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_TOP_POINT || itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_LEFT_POINT)
				{
					// The forced point, not the raw cursor, is converted to 3D, so the edited
					// bound moves along a diagonal from the press point. Whole moves use the raw
					// cursor.
					itsSecondPoint = source.get3DPoint(forceCirclePoints(mouseEvent.getPoint()));
					if (itsSecondPoint != null && itsFirstPoint != null)
					{
						// With an anchor at (0,0,0), drags to (1,1,0) and then (3,2,0) send
						// (1,1,0) and then (2,1,0). A null 3D point skips the step and keeps the
						// anchor.
						double delayX = itsSecondPoint.x - itsFirstPoint.x;
						double delayY = itsSecondPoint.y - itsFirstPoint.y;
						double delayZ = itsSecondPoint.z - itsFirstPoint.z;

						itsAnnotation.setEditFirstBoundsPoint(delayX, delayY, delayZ);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				if (itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_BOTTOM_POINT || itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_RIGHT_POINT)
				{
					itsSecondPoint = source.get3DPoint(forceCirclePoints(mouseEvent.getPoint()));
					if (itsSecondPoint != null && itsFirstPoint != null)
					{
						double delayX = itsSecondPoint.x - itsFirstPoint.x;
						double delayY = itsSecondPoint.y - itsFirstPoint.y;
						double delayZ = itsSecondPoint.z - itsFirstPoint.z;

						itsAnnotation.setEditSecondBoundsPoint(delayX, delayY, delayZ);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				if (itsEditMode == RegionAnalysisAnnotation.EditMode.MOVE_ANNOTATION)
				{
					itsSecondPoint = source.get3DPoint(mouseEvent.getPoint());
					if (itsSecondPoint != null && itsFirstPoint != null)
					{
						double delayX = itsSecondPoint.x - itsFirstPoint.x;
						double delayY = itsSecondPoint.y - itsFirstPoint.y;
						double delayZ = itsSecondPoint.z - itsFirstPoint.z;

						Point aSecond2DPoint = mouseEvent.getPoint();
						double deltaX = aSecond2DPoint.x - itsFirst2DPoint.x;
						double deltaY = aSecond2DPoint.y - itsFirst2DPoint.y;

						// Ignore the 2D movement when the 3D position did not change
						if (delayX == 0 && delayY == 0 && delayZ == 0)
						{
							deltaX = 0;
							deltaY = 0;
						}

						// The screen shift was zeroed above when the 3D point did not change, so
						// both shifts stay in step.
						itsAnnotation.move(delayX, delayY, delayZ, deltaX, deltaY);
						itsFirst2DPoint = new Point(aSecond2DPoint);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				if (itsEditMode == RegionAnalysisAnnotation.EditMode.MOVE_LABEL)
				{
					Point aSecond2DPoint = mouseEvent.getPoint();

					double delayX = aSecond2DPoint.x - itsFirst2DPoint.x;
					double delayY = aSecond2DPoint.y - itsFirst2DPoint.y;
					// The label moves only in screen pixels, with z fixed at 0.
					itsAnnotation.moveLabel(delayX, delayY, 0);
					itsFirst2DPoint = new Point(aSecond2DPoint);
				}
			}
		}
	}

	public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source)
	{
		if (itsEditMode == RegionAnalysisAnnotation.EditMode.MOVE_ANNOTATION || itsEditMode == RegionAnalysisAnnotation.EditMode.MOVE_LABEL
				|| itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_TOP_POINT || itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_LEFT_POINT
				|| itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_BOTTOM_POINT || itsEditMode == RegionAnalysisAnnotation.EditMode.EDIT_RIGHT_POINT)
		{
			// Any other mode leaves the earlier anchors in place, and forceCirclePoints reads
			// itsFirst2DPoint.
			itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
			itsFirst2DPoint = mouseEvent.getPoint();
		}
	}

	/**
	 * Replaces the cursor with a point whose x and y offsets from the press point are equal, using
	 * the larger offset with its sign. From (100,100), a cursor at (130,110) gives (130,130), and
	 * one at (70,110) gives (70,70). The reference stays at the press point because the
	 * corner-edit branches never update itsFirst2DPoint.
	 */
	private Point forceCirclePoints(Point newPoint)
	{
		Point circlePoint = new Point();
		double deltaX = newPoint.getX() - itsFirst2DPoint.getX();
		double deltaY = newPoint.getY() - itsFirst2DPoint.getY();

		// Force the edit point to match the larger of the X or Y events
		if (Math.abs(deltaX) > Math.abs(deltaY))
		{
			circlePoint.setLocation(newPoint.getX(), itsFirst2DPoint.getY() + deltaX);
		} else
		{
			// On a tie deltaY wins: a cursor at (110,110) from (100,100) fails the strict test and
			// yields (110,110).
			circlePoint.setLocation(itsFirst2DPoint.getX() + deltaY, newPoint.getY());
		}

		return circlePoint;
	}
}
