/*
 * Drives mouse editing of a Cobb angle annotation in a 3D window. A caller sets the annotation and
 * edit mode, mousePressed records a starting point for line or label moves, mouseDragged applies
 * each drag step, and mouseReleased clears both annotation and mode. Endpoint modes pass the
 * absolute mouse point to the annotation. SELECT_LINE moves it by the 3D and 2D change since the
 * last event, and SELECT_LABEL moves only the label, by the 2D change.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation.EditMode;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class CobbAngleAnnotationEdit {

	/**
	 * NONE is handled by no branch, so drags do nothing until a real mode is set. After a release
	 * the mode is null.
	 */
	private EditMode itsEditMode = EditMode.NONE;
	private VECTOR3D itsFirstPoint;
	private VECTOR3D itsSecondPoint;
	private CobbAngleAnnotation itsAnnotation;
	private Point itsFirst2DPoint;

	public void setAnnotationAndEditMode(CobbAngleAnnotation theAnnotation,
			EditMode theEditMode) {
		itsAnnotation = theAnnotation;
		itsEditMode = theEditMode;

	}



	/**
	 * Invoked when a mouse button has been released; ends the current edit.
	 */
	public void mouseReleased(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
		// Clearing both fields makes mouseDragged's null check skip everything until
		// setAnnotationAndEditMode is called again.
		setAnnotationAndEditMode(null, null);
	}

	/**
	 * Invoked when the mouse is dragged; applies the current edit mode to the
	 * annotation.
	 */
	public void mouseDragged(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
		if (itsAnnotation != null && itsEditMode != null) {

			if (itsEditMode == EditMode.EDIT_FIRST_REF_START_POINT) {
				itsAnnotation.setFirstRefStartPoint(mouseEvent.getPoint(), source);
			}

			if (itsEditMode == EditMode.EDIT_FIRST_REF_END_POINT) {
				itsAnnotation.setFirstRefEndPoint(mouseEvent.getPoint(), source);
			}

			if (itsEditMode == EditMode.EDIT_SECOND_REF_START_POINT) {
				itsAnnotation.setSecondRefStartPoint(mouseEvent.getPoint(), source);
			}

			if (itsEditMode == EditMode.EDIT_SECOND_REF_END_POINT) {
				itsAnnotation.setSecondRefEndPoint(mouseEvent.getPoint(), source);
			}

			if (itsEditMode == EditMode.SELECT_LINE) {

				itsSecondPoint = source.get3DPoint(mouseEvent
						.getPoint());

				// If get3DPoint returns null at press or during the drag, this step does nothing
				// and the previous base point stays. Example: press at 3D (10,0,0), 2D (100,50),
				// then drag to (12,1,0), (104,50) gives move(2,1,0,4,0).
				if (itsSecondPoint != null && itsFirstPoint != null) {
					double delayX = itsSecondPoint.x - itsFirstPoint.x;
					double delayY = itsSecondPoint.y - itsFirstPoint.y;
					double delayZ = itsSecondPoint.z - itsFirstPoint.z;
					Point aSecond2DPoint = mouseEvent.getPoint();
					double deltaX = aSecond2DPoint.x - itsFirst2DPoint.x;
					double deltaY = aSecond2DPoint.y - itsFirst2DPoint.y;
					itsAnnotation.move(delayX, delayY, delayZ, deltaX, deltaY, source);
					// Making the current point the new base turns each drag event into an
					// incremental move, not one measured from the press.
					itsFirst2DPoint = new Point(aSecond2DPoint);
					itsFirstPoint = new VECTOR3D(itsSecondPoint);
					source.repaint();
				}
			}

			if (itsEditMode == EditMode.SELECT_LABEL) {
				Point aSecond2DPoint = mouseEvent.getPoint();
				// Uses the 2D start point set in mousePressed. The label moves in screen space,
				// with a z change of 0.
				double delayX = aSecond2DPoint.x - itsFirst2DPoint.x;
				double delayY = aSecond2DPoint.y - itsFirst2DPoint.y;
				itsAnnotation.moveLabel(delayX, delayY, 0.0, source);
				itsFirst2DPoint = new Point(aSecond2DPoint);
				source.repaint();
			}
		}
	}

	/**
	 * Invoked when a mouse button has been pressed on a component.
	 */
	public void mousePressed(MouseEvent mouseEvent, AbstractSeries3DWindow source) {
		// Only the two move modes need a starting point, because the endpoint modes use the
		// absolute mouse position.
		if (itsEditMode == EditMode.SELECT_LINE || itsEditMode == EditMode.SELECT_LABEL) {
			itsFirstPoint = source.get3DPoint(mouseEvent.getPoint());
			itsFirst2DPoint = mouseEvent.getPoint();
		}
	}

}
