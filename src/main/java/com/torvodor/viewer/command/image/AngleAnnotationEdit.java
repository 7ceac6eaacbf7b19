/*
 * Handles mouse editing of an angle annotation, with extra T-line handling when the angle is a
 * JointLineAnnotation. On mouse press, processSelection stores the angle, hit-tests the press
 * point in image coordinates to pick an edit mode, and highlights the part that was hit.
 * mouseDragged and mouseReleased then apply the movement made since the last stored point,
 * according to that mode. The angle, mode and last point are shared across these calls, so
 * processSelection must run first; the drag and release handlers do nothing until an angle is set.
 * skipCommand tells callers when editing must not start.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.AngleAnnotation;
import com.torvodor.renderer.presentation.JointLineAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class AngleAnnotationEdit {
	
	/**
	 * NONE is only the starting value; the two TLINE modes are chosen only for a
	 * JointLineAnnotation.
	 */
	private enum AngleEditMode{NONE, MOVE_LABEL, MOVE_ANNOTATION, EDIT_VERTEX_POINT, EDIT_FIRST_END_POINT, EDIT_SECOND_END_POINT, EDIT_TLINE_START_POINT, EDIT_TLINE_END_POINT}

	private AngleAnnotation itsAngleToEdit = null;
	private AngleEditMode itsEditMode = AngleEditMode.NONE;
	/**
	 * Holds the last processed image-coordinate point. Each drag or release measures its delta
	 * from it and then replaces it, so moves are applied step by step rather than from the
	 * original press.
	 */
	private Point itsFirstPoint = null;
	private Point itsSecondPoint = null;

	/**
	 * The mouse was pressed - select mode for editing
	 * 
	 */
	public void processSelection(MouseEvent theMouseEvent, Object theSource, AngleAnnotation theAngle) {
		assert (theAngle != null);
		itsAngleToEdit = theAngle;
		ImageWindow anImageWindow = (ImageWindow)theSource;
		// Turns annotation display on through the series window's owner chain before any part is
		// highlighted.
		anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
		// Hit tests and every later geometry update work in image coordinates, not screen pixels.
		Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
		itsEditMode = getEditMode(anImageWindow, aPointInIC);
		// Highlight the part selected by the hit
		if (itsEditMode == AngleEditMode.MOVE_LABEL)
		{
			itsAngleToEdit.setLabelHighlight(true);
			itsAngleToEdit.setLabelLocked(true);
		}
		else if (itsEditMode == AngleEditMode.MOVE_ANNOTATION)
			itsAngleToEdit.setHighlight(true);
		else if (itsEditMode == AngleEditMode.EDIT_VERTEX_POINT)
			itsAngleToEdit.setVertexPointHighlight(true);
		else if (itsEditMode == AngleEditMode.EDIT_FIRST_END_POINT)
			itsAngleToEdit.setFirstEndPointHighlight(true);
		else if(itsEditMode == AngleEditMode.EDIT_SECOND_END_POINT)
			itsAngleToEdit.setSecondEndPointHighlight(true);
		if (itsAngleToEdit instanceof JointLineAnnotation) {
			if (itsEditMode == AngleEditMode.EDIT_TLINE_START_POINT)
				 ((JointLineAnnotation)itsAngleToEdit).setTLineStartPointHighlight(true);
			else if (itsEditMode == AngleEditMode.EDIT_TLINE_END_POINT)
				 ((JointLineAnnotation)itsAngleToEdit).setTLineEndPointHighlight(true);
		}
		// The press point is the reference for the first drag delta.
		itsFirstPoint = aPointInIC;
	}
	
	/**
	 * Determine the edit mode from the part of the angle hit by the point
	 */
	private AngleEditMode getEditMode(ImageWindow theImageWindow, Point thePointInIC) {

		// If no handle or label is hit, the whole annotation moves. Checks run in order: vertex,
		// first end, second end, label, then the T-line points, so when handles overlap the
		// earlier one wins, for example the vertex over the first end point.
		AngleEditMode editMode = AngleEditMode.MOVE_ANNOTATION;
		assert (itsAngleToEdit != null);
		
		if(PresentationStateUtils.isPointSelected(theImageWindow,thePointInIC, itsAngleToEdit.getVertex(theImageWindow)))
			return AngleEditMode.EDIT_VERTEX_POINT;
		if(PresentationStateUtils.isPointSelected(theImageWindow,thePointInIC, itsAngleToEdit.getFirstEndPoint(theImageWindow)))
			return AngleEditMode.EDIT_FIRST_END_POINT;
		if(PresentationStateUtils.isPointSelected(theImageWindow,thePointInIC, itsAngleToEdit.getSecondEndPoint(theImageWindow)))
			return AngleEditMode.EDIT_SECOND_END_POINT;
		if(PresentationStateUtils.isLabelSelected(theImageWindow,thePointInIC, itsAngleToEdit.getLabelBoundingBox(theImageWindow)))
			return AngleEditMode.MOVE_LABEL;
		
		if (itsAngleToEdit instanceof JointLineAnnotation) {
			if(PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, ((JointLineAnnotation)itsAngleToEdit).getTLineStartPoint(theImageWindow)))
				return AngleEditMode.EDIT_TLINE_START_POINT;
			if(PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, ((JointLineAnnotation)itsAngleToEdit).getTLineEndPoint(theImageWindow)))
				return AngleEditMode.EDIT_TLINE_END_POINT;
		}
		return editMode;
	}

	/**
	 * The mouse was just released
	 */
	public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
		// An angle is selected for editing.
		if (itsAngleToEdit != null) {
			ImageWindow anImageWindow = (ImageWindow)theSource;
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
			// Release repeats the last step using the delta from the last drag point; the T-line
			// modes have no case here, so they keep what the last drag set.
			itsSecondPoint = new Point(0, 0);
			itsSecondPoint.x = aPointInIC.x;
			itsSecondPoint.y = aPointInIC.y;
			//calculate moved distance
			int aDeltaX = itsSecondPoint.x - itsFirstPoint.x;
			int aDeltaY = itsSecondPoint.y - itsFirstPoint.y;
			switch (itsEditMode) {
				case EDIT_VERTEX_POINT:
					itsAngleToEdit.setVertex(aPointInIC);
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case EDIT_FIRST_END_POINT:
					itsAngleToEdit.setFirstEndPoint(aPointInIC);
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case EDIT_SECOND_END_POINT:
					itsAngleToEdit.setSecondEndPoint(aPointInIC);
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case MOVE_LABEL:
					itsAngleToEdit.move(aDeltaX,aDeltaY);
					break;
				case MOVE_ANNOTATION:
					itsAngleToEdit.move(aDeltaX,aDeltaY);
					break;
				}
			itsFirstPoint = aPointInIC;
		}
	}

	/**
	 * The mouse was just dragged
	 */
	public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
		// An angle is selected for editing
		if (itsAngleToEdit != null){
			ImageWindow anImageWindow = (ImageWindow)theSource;
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
			itsSecondPoint = new Point(0, 0);
			itsSecondPoint.x = aPointInIC.x;
			itsSecondPoint.y = aPointInIC.y;
			//calculate moved distance
			int aDeltaX = itsSecondPoint.x - itsFirstPoint.x;
			int aDeltaY = itsSecondPoint.y - itsFirstPoint.y;
			switch (itsEditMode) {
				// On a joint line, moving the vertex re-centres the T-line start on the midpoint
				// of the new vertex and the second end point. For example, a vertex at (10,20) and
				// a second end at (30,40) give a start at (20,30).
				case EDIT_VERTEX_POINT:
					itsAngleToEdit.setVertex(aPointInIC);
					if (itsAngleToEdit instanceof JointLineAnnotation) {
						JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation) itsAngleToEdit;
						Point aTLineStartPoint = aJointLineAnnotation.getTLineStartPoint();
						Point aSecondPoint = aJointLineAnnotation.getSecondEndPoint();
						// The sum is divided as an int before widening, so (11+30)/2 yields 20,
						// not 20.5.
						double aFirstXPoint = (aSecondPoint.x + aPointInIC.x)/2; 
						double aFirstYPoint = (aSecondPoint.y + aPointInIC.y)/2;
						Point aNewTLineStartPoint = new Point((int)aFirstXPoint, (int)aFirstYPoint);
						aJointLineAnnotation.setTLineStartPoint(aNewTLineStartPoint);
						Point aCurrentEndPoint = aJointLineAnnotation.getTLineEndPoint();
						// The length is measured from the start point fetched before it was moved,
						// so the T-line keeps its previous length while its end is rebuilt.
						double aLineLength = aTLineStartPoint.distance(aCurrentEndPoint);
						updateTLineEndPointBasedOnTLineStartPoint(aNewTLineStartPoint, aLineLength);
					}
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case EDIT_FIRST_END_POINT:
					itsAngleToEdit.setFirstEndPoint(aPointInIC);
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case EDIT_SECOND_END_POINT:
					itsAngleToEdit.setSecondEndPoint(aPointInIC);
					// This mirrors the vertex case: the T-line start moves to the midpoint of the
					// vertex and the new second end point.
					if (itsAngleToEdit instanceof JointLineAnnotation) {
						JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation) itsAngleToEdit;
						Point aTLineStartPoint = aJointLineAnnotation.getTLineStartPoint();
						Point aVertex = aJointLineAnnotation.getVertex();
						int aFirstXPoint = (aVertex.x + aPointInIC.x)/2; 
						int aFirstYPoint = (aVertex.y + aPointInIC.y)/2;
						Point aNewTLineStartPoint = new Point(aFirstXPoint, aFirstYPoint);
						aJointLineAnnotation.setTLineStartPoint(aNewTLineStartPoint);
						Point aCurrentEndPoint = aJointLineAnnotation.getTLineEndPoint();
						double aLineLength = aTLineStartPoint.distance(aCurrentEndPoint);
						updateTLineEndPointBasedOnTLineStartPoint(aNewTLineStartPoint, aLineLength);
					}
					itsAngleToEdit.updateLabel(anImageWindow);
					break;
				case MOVE_LABEL:
					// Anchors the label and shifts only the label by the delta, leaving the angle
					// geometry unchanged.
					itsAngleToEdit.setLabelAnchor(true);
					itsAngleToEdit.moveLabel(aDeltaX,aDeltaY);
					break;
				case MOVE_ANNOTATION:
					itsAngleToEdit.move(aDeltaX,aDeltaY);
					break;
				// Projects the pointer onto the vertex-to-second-end line, keeps the old T-line
				// length, and rebuilds the end point; a null projection leaves the T-line
				// unchanged.
				case EDIT_TLINE_START_POINT:
					if (itsAngleToEdit instanceof JointLineAnnotation) {
						JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation) itsAngleToEdit;
						Point aTLineStartPoint = aJointLineAnnotation.getTLineStartPoint();	
						Point anIntersectionPoint = getIntersectionPoint(aPointInIC);
						if (anIntersectionPoint != null) {
							aJointLineAnnotation.setTLineStartPoint(anIntersectionPoint);
							Point aCurrentEndPoint = aJointLineAnnotation.getTLineEndPoint();
							double aLineLength = aTLineStartPoint.distance(aCurrentEndPoint);
							updateTLineEndPointBasedOnTLineStartPoint(anIntersectionPoint, aLineLength);
						}
					}
					break;
				// The start point moves to the projection. If the projection is distinct from both
				// base-line endpoints, the end point simply follows the pointer. If the projection
				// was snapped onto an endpoint, the end point is rebuilt perpendicular, using the
				// length from the start to the pointer.
				case EDIT_TLINE_END_POINT:
					if (itsAngleToEdit instanceof JointLineAnnotation) {
						JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation) itsAngleToEdit;
						Point anIntersectionPoint = getIntersectionPoint(aPointInIC);
						if (anIntersectionPoint != null) {
							aJointLineAnnotation.setTLineStartPoint(anIntersectionPoint);
							Point aVertexPoint = aJointLineAnnotation.getVertex();
							Point aSecondLineEndPoint = aJointLineAnnotation.getSecondEndPoint();
							if (anIntersectionPoint.distance(aVertexPoint.x ,aVertexPoint.y) != 0.0 && anIntersectionPoint.distance(aSecondLineEndPoint.x,aSecondLineEndPoint.y) != 0.0) {
								aJointLineAnnotation.setTLineEndPoint(aPointInIC);
							}
							else {
								double aLineLength = anIntersectionPoint.distance(aPointInIC);
								updateTLineEndPointBasedOnTLineStartPoint(anIntersectionPoint, aLineLength);
							}
						}
					}
					break;
				}
			itsFirstPoint = aPointInIC;
		}
	}
	
	/**
	 * Builds the perpendicular slope to the vertex-to-second-end line as -dx/dy. For example, a
	 * vertex at (0,0) and a second end at (10,5) give a slope of -10/5 = -2. When |dy| is 1e-5 or
	 * less, the base line is horizontal, so no slope exists and the end point is left as it was.
	 */
	private void updateTLineEndPointBasedOnTLineStartPoint(Point theNewStartPoint, double theLineLength) {
		JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation)itsAngleToEdit;
		double aXDiff = aJointLineAnnotation.getSecondEndPoint().x - aJointLineAnnotation.getVertex().x;
		double aYDiff = aJointLineAnnotation.getSecondEndPoint().y - aJointLineAnnotation.getVertex().y;
		if (Math.abs(aYDiff) > 1e-5) {
			double aLineSlope = (-1 * aXDiff)/aYDiff;
			Point aTLineEndPoint = PresentationStateUtils.getPointGivenSlopeAndLength(theNewStartPoint.x, theNewStartPoint.y, aLineSlope, theLineLength);
			aJointLineAnnotation.setTLineEndPoint(aTLineEndPoint);
		}
	}
	
	/**
	 * Finds the foot of the perpendicular from the pointer onto the vertex-to-second-end line. If
	 * that foot lies outside the active region, it is replaced by whichever of those two points is
	 * closest. A null result is passed through to the caller.
	 */
	private Point getIntersectionPoint(Point aPointInIC) {
		JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation)itsAngleToEdit;
		Point anIntersectionPoint = PresentationStateUtils.getIntersectionPointofPerpendicularLineGivenAPoint(aJointLineAnnotation.getVertex(), aJointLineAnnotation.getSecondEndPoint(), aPointInIC);
		if (anIntersectionPoint != null) {
			if (!(PresentationStateUtils.isPointsInActiveRegion(aJointLineAnnotation.getVertex(), aJointLineAnnotation.getSecondEndPoint(), anIntersectionPoint))) {
				Point[] aPoints = {aJointLineAnnotation.getVertex(), aJointLineAnnotation.getSecondEndPoint()};
				Point2D.Double aFromPoint = new Point2D.Double(anIntersectionPoint.x, anIntersectionPoint.y);
				Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint,aPoints);
				anIntersectionPoint = aClosestPoint;
			}
		}
		return anIntersectionPoint; 
	}	

	/**
	 * Returns true when annotation editing is not permitted for this image's study UID, or when a
	 * cine loop is running in a 2D series window; otherwise returns false.
	 */
	public boolean skipCommand(MouseEvent theEvent, Object theSource) {
		ImageWindow anImageWindow = (ImageWindow)theSource;
		if(!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager() ,anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID()))
			return true;
		if(anImageWindow.getSeriesWindow() instanceof Series2DWindow) {
			if(((Series2DWindow)anImageWindow.getSeriesWindow()).isCineRunning()) {
				return true;
		}
		}
		return false;		
	}
}
