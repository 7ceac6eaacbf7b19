package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This class performs editing of arrow annotations.
 */
public class ArrowAnnotationEdit {

	/**
	 * The arrow annotation that is being edited. Set with setAnnotationAndEditMode.
	 */
	private ArrowAnnotation itsAnnotation;

	/**
	 * The first point (starting point) in a line annotation move operation in 3D coordinates.
	 */
	private VECTOR3D itsFirstPoint;

	/** The first point in a line or label move operation, in 2D coordinates. */
	private Point itsFirst2DPoint;

	/**
	 * The next point (intermediate point) in a line annotation move operation in 3D coordinates.
	 */
	private VECTOR3D itsSecondPoint;

	/**
	 * The kind of editing we are doing.
	 */
	ArrowAnnotation.EditMode itsEditMode = ArrowAnnotation.EditMode.NONE;

	/**
	 * Sets the arrow annotation and the edit mode.
	 * 
	 * @param theAnnotationToEdit
	 *            The arrow annotation that is being edited.
	 * @param theEditMode
	 *            The EditMode from ArrowAnnotation.
	 */
	public void setAnnotationAndEditMode(ArrowAnnotation theAnnotationToEdit, ArrowAnnotation.EditMode theEditMode) {
		// A null annotation makes mouseDragged do nothing until a new one is set.
		itsAnnotation = theAnnotationToEdit;
		itsEditMode = theEditMode;
	}

	/**
	 * This method is called when the mouse is pressed, to initialize for move operations.
	 * 
	 * @param theMouseEvent
	 *            The mouse event that initiated this operation.
	 * @param theSeriesWindow
	 *            The window with the annotation.
	 */
	public void mousePressed(MouseEvent theMouseEvent, AbstractSeries3DWindow theSeriesWindow) {
		// Only the move modes need an anchor. The endpoint modes place the dragged end at the
		// absolute mouse position.
		if (itsEditMode == ArrowAnnotation.EditMode.SELECT_LINE
				|| itsEditMode == ArrowAnnotation.EditMode.SELECT_LABEL) {
			// mousePressed must run before drags in SELECT_LINE or SELECT_LABEL, because the drag
			// deltas are measured from these anchors.
			itsFirstPoint = theSeriesWindow.get3DPoint(theMouseEvent.getPoint());
			itsFirst2DPoint = theMouseEvent.getPoint();
		}
	}

	/**
	 * This method is called when the mouse is released. It ends the edit, so later drags do nothing until a
	 * new annotation is set.
	 * 
	 * @param theMouseEvent
	 *            The mouse event that ended this operation.
	 * @param theSeriesWindow
	 *            The window with the annotation.
	 */
	public void mouseReleased(MouseEvent theMouseEvent, AbstractSeries3DWindow theSeriesWindow) {
		setAnnotationAndEditMode(null, ArrowAnnotation.EditMode.NONE);
	}

	/**
	 * Responds to mouse drag events and calls the ArrowAnnotation methods (setStartPoint, setEndPoint, move
	 * or moveLabel) to perform the various editing operations.
	 * 
	 * @param theMouseEvent
	 *            The mouse event that occurred.
	 * @param theSource
	 *            The window with the annotation.
	 */
	public void mouseDragged(MouseEvent theMouseEvent, AbstractSeries3DWindow theSource) {
		if (itsAnnotation != null) {
			if (itsEditMode == ArrowAnnotation.EditMode.START_POINT) {
				itsAnnotation.setStartPoint(theMouseEvent.getPoint(), theSource);
			}
			if (itsEditMode == ArrowAnnotation.EditMode.END_POINT) {
				itsAnnotation.setEndPoint(theMouseEvent.getPoint(), theSource);
			}
			if (itsEditMode == ArrowAnnotation.EditMode.SELECT_LINE) {
				itsSecondPoint = theSource.get3DPoint(theMouseEvent.getPoint());
				// A drag with no 3D point under the cursor is skipped and the anchors stay put, so
				// the next valid drag covers the whole distance.
				if (itsSecondPoint != null && itsFirstPoint == null) {
					// Pressed where no 3D point lies: anchor at the first drag that finds one.
					itsFirstPoint = new VECTOR3D(itsSecondPoint);
					itsFirst2DPoint = theMouseEvent.getPoint();
				}
				if (itsSecondPoint != null) {
					double deltaX = itsSecondPoint.x - itsFirstPoint.x;
					double deltaY = itsSecondPoint.y - itsFirstPoint.y;
					double deltaZ = itsSecondPoint.z - itsFirstPoint.z;
					Point aSecondPoint = theMouseEvent.getPoint();
					double deltaX2D = aSecondPoint.x - itsFirst2DPoint.x;
					double deltaY2D = aSecondPoint.y - itsFirst2DPoint.y;
					// When the 3D point has not changed, the 2D delta is zeroed so the annotation
					// is not shifted on screen alone.
					if (deltaX == 0.0 && deltaY == 0.0 && deltaZ == 0.0) {
						deltaX2D = 0.0;
						deltaY2D = 0.0;
					}
					itsAnnotation.move(deltaX, deltaY, deltaZ, deltaX2D, deltaY2D, theSource);
					// The anchors advance on every drag, so each move is incremental from the
					// previous event rather than from the press.
					itsFirst2DPoint = new Point(aSecondPoint);
					itsFirstPoint = new VECTOR3D(itsSecondPoint);
					theSource.repaint();
				}
				itsSecondPoint = theSource.get3DPoint(theMouseEvent.getPoint());
			}
			if (itsEditMode == ArrowAnnotation.EditMode.SELECT_LABEL) {
				Point aSecond2DPoint = theMouseEvent.getPoint();
				double deltaX2D = aSecond2DPoint.x - itsFirst2DPoint.x;
				double deltaY2D = aSecond2DPoint.y - itsFirst2DPoint.y;
				// A label move is purely 2D and passes 0 as the third delta.
				itsAnnotation.moveLabel(deltaX2D, deltaY2D, 0, theSource);
				itsFirst2DPoint = new Point(aSecond2DPoint);

				theSource.repaint();
			}
		}
	}
}
