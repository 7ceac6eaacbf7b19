/*
 * Edits an existing ROI annotation with the mouse, driven by a caller that first sets the
 * annotation and edit mode and then forwards press, drag and release. Press records the starting
 * 3D and screen points. Each drag converts the cursor to 3D, hands the annotation only the change
 * since the previous event, and makes the current point the new anchor. Release clears both
 * annotation and mode, so later drags do nothing until they are set again. Top and left modes
 * shift the first bounds point, bottom and right the second; the move modes shift the whole
 * annotation or only its label.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class ROIAnnotationEdit
{
	private ROIAnnotation.EditMode itsEditMode = ROIAnnotation.EditMode.NONE;
	private VECTOR3D itsFirstPoint;
	private VECTOR3D itsSecondPoint;
	private ROIAnnotation itsAnnotation;
	private Point itsFirst2DPoint;

	public void setAnnotationAndEditMode(ROIAnnotation theAnnotation, ROIAnnotation.EditMode theEditMode)
	{
		itsAnnotation = theAnnotation;
		itsEditMode = theEditMode;
	}

	public void mouseReleased(MouseEvent mouseEvent, AbstractSeries3DWindow source)
	{
		// Passing null for the mode, rather than NONE, stops every branch of mouseDragged at its
		// null check.
		setAnnotationAndEditMode(null, null);
	}

	public void mouseDragged(MouseEvent mouseEvent, AbstractSeries3DWindow source)
	{
		if (itsAnnotation != null)
		{
			if (itsEditMode != null)
			{
				// Deltas are per event, not measured from the press. With an anchor at (0,0,0),
				// drags to (2,0,1) and then (3,0,1) send (2,0,1) and then (1,0,0). When get3DPoint
				// returns null the step is skipped and the anchor kept, so the next valid point
				// carries all the missed movement.
				if (itsEditMode == ROIAnnotation.EditMode.EDIT_TOP_POINT || itsEditMode == ROIAnnotation.EditMode.EDIT_LEFT_POINT)
				{
					itsSecondPoint = source.get3DPoint(mouseEvent.getPoint());
					if (itsSecondPoint != null && itsFirstPoint != null)
					{
						double delayX = itsSecondPoint.x - itsFirstPoint.x;
						double delayY = itsSecondPoint.y - itsFirstPoint.y;
						double delayZ = itsSecondPoint.z - itsFirstPoint.z;

						itsAnnotation.setEditFirstBoundsPoint(delayX, delayY, delayZ);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				if (itsEditMode == ROIAnnotation.EditMode.EDIT_BOTTOM_POINT || itsEditMode == ROIAnnotation.EditMode.EDIT_RIGHT_POINT)
				{
					itsSecondPoint = source.get3DPoint(mouseEvent.getPoint());
					if (itsSecondPoint != null && itsFirstPoint != null)
					{
						double delayX = itsSecondPoint.x - itsFirstPoint.x;
						double delayY = itsSecondPoint.y - itsFirstPoint.y;
						double delayZ = itsSecondPoint.z - itsFirstPoint.z;

						itsAnnotation.setEditSecondBoundsPoint(delayX, delayY, delayZ);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				// A whole move sends both the 3D shift and the screen shift, and updates both
				// anchors together so the next event measures from the same position.
				if (itsEditMode == ROIAnnotation.EditMode.MOVE_ANNOTATION)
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

						itsAnnotation.move(delayX, delayY, delayZ, deltaX, deltaY);
						itsFirst2DPoint = new Point(aSecond2DPoint);
						itsFirstPoint = new VECTOR3D(itsSecondPoint);
					}
				}
				// Label moves use screen pixels only, so they need no 3D point; z is passed as 0.
				if (itsEditMode == ROIAnnotation.EditMode.MOVE_LABEL)
				{
					Point aSecond2DPoint = mouseEvent.getPoint();

					double delayX = aSecond2DPoint.x - itsFirst2DPoint.x;
					double delayY = aSecond2DPoint.y - itsFirst2DPoint.y;
					itsAnnotation.moveLabel(delayX, delayY, 0);
					itsFirst2DPoint = new Point(aSecond2DPoint);
				}
			}
		}
	}

	public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source)
	{
		// Any other mode, including NONE, leaves the earlier anchors untouched.
		if (itsEditMode == ROIAnnotation.EditMode.MOVE_ANNOTATION || itsEditMode == ROIAnnotation.EditMode.MOVE_LABEL
				|| itsEditMode == ROIAnnotation.EditMode.EDIT_TOP_POINT || itsEditMode == ROIAnnotation.EditMode.EDIT_LEFT_POINT
				|| itsEditMode == ROIAnnotation.EditMode.EDIT_BOTTOM_POINT || itsEditMode == ROIAnnotation.EditMode.EDIT_RIGHT_POINT)
		{
			itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
			itsFirst2DPoint = mouseEvent.getPoint();
		}
	}
}
