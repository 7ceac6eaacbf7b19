/*
 * Lets the user draw a measured line annotation on an image by pressing, dragging and releasing
 * the mouse. A press inside the rendered image creates the annotation with its start and end at
 * the pressed point in image coordinates. The first drag adds it to the window's presentation
 * state, and each move or drag then updates its end point and label. On release the line is either
 * removed again or finalized and announced as a new annotation, and the start, end and annotation
 * fields are cleared so the next press starts fresh. When the image needs calibration, a press may
 * switch to calibration mode instead of drawing.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class LineMeasurementTool extends AnnotationTool
{	
	@Override
	protected String getMouseModeNameOverride()
	{
		return "mouseModeLineMeasurement";
	}
	
	/**
	 * Line being drawn; it is non-null only between a press inside the image and the next release,
	 * and the move, drag and release handlers act only while it is set.
	 */
	private LineAnnotation itsLineAnnotation = null;
	/**
	 * Start and end in image coordinates; they are equal right after the press, which is how the
	 * drag handler recognizes the first drag.
	 */
	private Point itsStartPoint;
	private Point itsEndPoint;
	/**
	 * Records whether the line is already in the presentation state, so release knows whether a
	 * discarded line has to be removed.
	 */
	private boolean isAnnotationAdded;
	/**
	 * Shared by all instances, with its hotspot at (10,10) of the cursor image.
	 */
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/LineCursor.png", 10,10);
	
	public Cursor getCursor()
	{
		Cursor aCursor = itsCursor;
		PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
		boolean isShowCursor = aPreferenceManager.getPreferenceAsBoolean("annotationShowCursor", true);
		// The custom cursor is hidden only while a line is being drawn and the
		// annotationShowCursor preference (default true) is off.
		if(!isShowCursor && itsLineAnnotation!=null)
		{
			aCursor = CursorManager.getInvisibleCursor();
		}
		return aCursor;
	}

	public void mousePressed(MouseEvent theEvent, Object theSource)
	{			
		ImageWindow anImageWindow = (ImageWindow) theSource;
		PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
		// Without a presentation state there is nothing to annotate, so the press is ignored.
		if(anImageFrameIPS!=null)
		{
			boolean aCalibrationRequired = PresentationStateUtils.isCalibrationRequired(anImageWindow);
			if(aCalibrationRequired)
			{
				// When this reports that calibration was set, the mode has moved to calibration
				// and this press must not also start a line.
				boolean isCalibrationSet = CalibrationTool.checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode(anImageWindow);
				if (isCalibrationSet)
				{
					return;
				}
			}
			
			super.mousePressed(theEvent, theSource);
			assert itsLineAnnotation == null;
			Point aMousePoint = theEvent.getPoint();
			// A press outside the rendered image leaves itsLineAnnotation null, so the drag and
			// release that follow do nothing.
			boolean contains = PresentationStateUtils.getRenderedImageBounds(anImageWindow).contains(aMousePoint);
			if(contains)
			{
				Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint);
				itsStartPoint = aPointInIC;
				itsEndPoint = aPointInIC;
				itsLineAnnotation = new LineAnnotation(itsStartPoint, itsEndPoint, "");
				itsLineAnnotation.updateLabel(anImageWindow);
				// Reset for each new line, since the line is only added to the presentation state
				// on its first drag.
				isAnnotationAdded = false;
				anImageWindow.repaint();
			}
		}
	}
	
	public void mouseMoved(MouseEvent theEvent, Object theSource)
	{
		super.mouseMoved(theEvent, theSource);
    	
    	if(itsLineAnnotation != null && itsStartPoint != null)
    	{
			ImageWindow anImageWindow = (ImageWindow) theSource;
    		Point aMousePoint = theEvent.getPoint();
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint);
    		itsEndPoint = aPointInIC;
			// validatePoints receives the same Point object that itsEndPoint holds, so any
			// in-place adjustment it makes carries into setEndPoint.
			validatePoints(anImageWindow.getPresentationState(), aPointInIC);
    		itsLineAnnotation.setEndPoint(itsEndPoint);
    		itsLineAnnotation.updateLabel(anImageWindow);
    		anImageWindow.repaint();
    	}
	}

	public void mouseReleased(MouseEvent theEvent, Object theSource)
	{
		super.mouseReleased(theEvent, theSource);
    	
    	if(itsLineAnnotation != null && itsStartPoint != null)
    	{
			ImageWindow anImageWindow = (ImageWindow) theSource;
    		Point aMousePoint = theEvent.getPoint();
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint);
    		itsEndPoint = aPointInIC;
    		
    		PreferenceManager  aManager = PreferenceManager.getInstance();
			boolean anAllowSmallLines = aManager.getPreferenceAsBoolean("annotationAllowSmallLines", false);
			// The line is dropped when small lines are allowed and the release point equals
			// getStartPoint(anImageWindow) on both axes, or when they are not allowed and
			// isMeasurementLargeEnough on those two points returns true, since the variable holds
			// its negation.
			boolean aHasXChanged = itsLineAnnotation.getStartPoint(anImageWindow).x != theEvent.getPoint().x;
			boolean aHasYChanged = itsLineAnnotation.getStartPoint(anImageWindow).y != theEvent.getPoint().y;
    		boolean aMeasurementLargeEnough = !PresentationStateUtils.isMeasurementLargeEnough(itsLineAnnotation.getStartPoint(anImageWindow), theEvent.getPoint());
			if((anAllowSmallLines && !aHasXChanged && !aHasYChanged) || 
					(!anAllowSmallLines && !aMeasurementLargeEnough))
			{
				// A dropped line that a drag already added must be taken out again; a line that
				// was never dragged was never added.
				if(isAnnotationAdded)
				{
					PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
					if(anImageFrameIPS!=null)
						anImageFrameIPS.removeLine(itsLineAnnotation);
				}
			}
			else
			{
				validatePoints(anImageWindow.getPresentationState(), aPointInIC);
				itsLineAnnotation.setEndPoint(itsEndPoint);
				itsLineAnnotation.updateLabel(anImageWindow);
				// The line is announced as NEW, the window is then offered as a key image
				// candidate, and the study is flagged as having new annotations.
				annotationChanged(anImageWindow, itsLineAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
				findImageWindow(theSource).getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
						.addKeyImageCandidate(findImageWindow(theSource));
				String aUID = anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID();
				anImageWindow.getStudyManager().setAnnotationsNewFlag(aUID);
			}
    		anImageWindow.repaint();
    	}
    	// Cleared on every release, even when no line was drawn, so no state carries over to the
    	// next press.
    	itsStartPoint = null;
    	itsEndPoint = null;
    	itsLineAnnotation = null;
	}
	
	public void mouseDragged(MouseEvent theEvent, Object theSource)
	{
		super.mouseDragged(theEvent, theSource);
    	if(itsLineAnnotation != null && itsStartPoint != null)
    	{
			ImageWindow anImageWindow = (ImageWindow) theSource;
    		Point aMousePoint = theEvent.getPoint();
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint);
        	PresentationState anImageFrameIPS = anImageWindow.getPresentationState();

           // Add the line to the presentation state on the first drag.
        	if( (anImageFrameIPS != null) &&
        		(!isAnnotationAdded) &&
        		(itsStartPoint.equals(itsEndPoint)))
        	{
        		// The first drag is recognized by start still equal to end, which holds only until
        		// itsEndPoint is reassigned below; the flag keeps a later drag back onto the start
        		// point from adding the line twice.
        		anImageFrameIPS.addLine(itsLineAnnotation);
				isAnnotationAdded = true;
        	}
    		itsEndPoint = aPointInIC;
			validatePoints(anImageWindow.getPresentationState(), aPointInIC);
    		itsLineAnnotation.setEndPoint(itsEndPoint, false);
    		itsLineAnnotation.updateLabel(anImageWindow);
    		anImageWindow.repaint();
    	}
	}	
	
	/**
	 * Passes the point to PresentationStateUtils.validatePoints with a rectangle at (0,0) sized
	 * like the display area, so a 512x512 display area gives bounds (0,0,512,512); nothing happens
	 * when the state or its display area is null.
	 */
	private void validatePoints(PresentationState theImageFrameIPS, Point aPointInIC)
	{
		if(theImageFrameIPS!=null)
		{
			Rectangle aDisplayArea = theImageFrameIPS.getDisplayArea();
			if(aDisplayArea!=null)
			{
				Rectangle anImageSize = new Rectangle(aDisplayArea.getSize());
				if(anImageSize!=null)
				{
					PresentationStateUtils.validatePoints(aPointInIC, anImageSize);
				}
			}
		}
	}	
}
