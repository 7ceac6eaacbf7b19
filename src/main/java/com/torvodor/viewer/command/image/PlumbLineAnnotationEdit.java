package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PlumbLineAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * 
 * This class add behaviours to selected plumb line annotation. It allows the user
 * to select and move a plumb line on the image.
 *
 */
public class PlumbLineAnnotationEdit {

	/**
	 * Device-independent logging of class-level and other infrequently occurring
	 * events
	 */
	private static final Logger itsLogger = Logger
			.getLogger(PlumbLineAnnotationEdit.class);

	/**
	 * Drag and release move the line only in MOVE_ANNOTATION. NONE is the state before any line is
	 * selected.
	 */
	private enum PlumbLineEditMode {NONE, MOVE_ANNOTATION};
	
	/*
	 * selected plumb line on image.
	 */
	private PlumbLineAnnotation itsLineToEdit = null;
	
	private PlumbLineEditMode itsEditMode = PlumbLineEditMode.NONE;
	
	// start point of the current move, in image coordinates
	private Point itsStartPoint = null;
	// end point of the current move, in image coordinates
	private Point itsStopPoint = null;
	
	public PlumbLineAnnotationEdit() {
	}
	
	/**
	 * select plumb line on image and put it into move mode
	 * 
	 * @param theMouseEvent
	 *            MouseEvent
	 * @param theSource
	 *            Object
	 * @param theLine
	 *            PlumbLineAnnotation
	 */
	public void processSelection(MouseEvent theMouseEvent, Object theSource, PlumbLineAnnotation theLine) {
		// A null line leaves the previous selection, mode and anchor unchanged.
		if (theLine != null) {
			itsLineToEdit = theLine;
			ImageWindow anImageWindow = (ImageWindow) theSource;
			// make annotations visible while the plumb line is edited
			anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
			// The anchor is kept in image coordinates, so move deltas are in image pixels rather
			// than screen pixels.
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
			/*
			 * set edit mode to move annotations
			 */
			itsEditMode = PlumbLineEditMode.MOVE_ANNOTATION;
			if (itsEditMode == PlumbLineEditMode.MOVE_ANNOTATION) {
				itsLineToEdit.setHighlight(true);
			}
			// This anchors the first drag. Each later drag or release re-anchors to its own point.
			itsStartPoint = aPointInIC;
		} else {
			itsLogger.warn("Invalid Plumb Line Annotation.");
		}
	}
	
	/**
	 * Apply the final mouse movement to the selected plumb line.
	 * @param theMouseEvent
	 *                   MouseEvent
	 * @param theSource
	 *                   Object
	 */
	public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
		// if selected anntation is plumb line then apply change on plumb line
		if (itsLineToEdit != null) {

			ImageWindow anImageWindow = (ImageWindow) theSource;
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
			itsStopPoint = new Point(0, 0);
			itsStopPoint.x = aPointInIC.x;
			itsStopPoint.y = aPointInIC.y;
	        // For example, an anchor of (40,10) and a release at (45,8) move the line by (5,-2).
	        int aDeltax = itsStopPoint.x - itsStartPoint.x;
	        int aDeltay = itsStopPoint.y - itsStartPoint.y;
			if (itsEditMode.compareTo(PlumbLineEditMode.MOVE_ANNOTATION) == 0) {
				itsLineToEdit.move(aPointInIC, aDeltax , aDeltay, anImageWindow);
			}
			// Re-anchoring means a release after drags moves the line only by the distance since
			// the last drag.
			itsStartPoint = aPointInIC;
		}
	}
	/**
	 * Track the User mouse drag movement and move the selected plumb line.
	 * @param theMouseEvent
	 *           MouseEvent
	 * @param theSource
	 *           Object
	 */
	public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
		// if selected anntation is plumb line then apply change on plumb line
		if (itsLineToEdit != null) {

			ImageWindow anImageWindow = (ImageWindow) theSource;
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
			itsStopPoint = new Point(0, 0);
			itsStopPoint.x = aPointInIC.x;
			itsStopPoint.y = aPointInIC.y;
	        int aDeltax = itsStopPoint.x - itsStartPoint.x;
	        int aDeltay = itsStopPoint.y - itsStartPoint.y;
			if (itsEditMode.compareTo(PlumbLineEditMode.MOVE_ANNOTATION) == 0) {
				itsLineToEdit.move(aPointInIC, aDeltax , aDeltay, anImageWindow);
			}

			itsStartPoint = aPointInIC;
			
		}
		
	}
	
	/**
	 * skip edit command when editing of annotations is not allowed on the study
	 * OR when cine mode is running.
	 * @param theEvent
	 *          MouseEvent
	 * @param theSource
	 *          Object
	 * @return boolean
	 */
	public boolean skipCommand(MouseEvent theEvent, Object theSource) {
		// Editing permission is checked first. The cine check applies only to Series2DWindow, so
		// other series windows never skip because of cine.
		ImageWindow anImageWindow = (ImageWindow)theSource;
		// if the annotation operation is not allowed on this study
		// then just return without doing anything.
	     if (!AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(), anImageWindow.getImageModel(). getOwner(). getOwner(). getStudyInstanceUID()) )	{
	  		return true;
	  	 }
		if ((anImageWindow.getSeriesWindow() instanceof Series2DWindow)
				&& (((Series2DWindow)anImageWindow.getSeriesWindow()).isCineRunning())) {
			return true;
		}
		return false;
	}
}
