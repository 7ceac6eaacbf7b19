package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PlumbLineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * This Mouse click plumb line is used for drawing vertical and horizontal line on image.
 * 
 */
public class PlumbLineTool extends AnnotationTool {

	   /**
	   * Device-independent logging of class-level and other infrequently occurring
	   * events.
	   */
	   private static final Logger itsLogger = Logger
	        .getLogger(PlumbLineTool.class);

		private static final java.awt.Cursor itsHorizontalPlumbLineCursor = CursorManager
				.getCustomCursor("cursors/HorizontalPlumbLineCursor.png", 10, 10);

		private static final java.awt.Cursor itsVerticalPlumbLineCursor = CursorManager
				.getCustomCursor("cursors/VerticalPlumbLineCursor.png", 10, 10);

		// Vertical Plumb Line
		final private int VERTICAL_PLUMB_LINE = 0;
		
		// Horizontal Plumb Line
		final private int HORIZONTAL_PLUMB_LINE = 1;
		
		// Vertical Plumb Line mode is default mode
		private int itsMode = VERTICAL_PLUMB_LINE;
		
		// Draw Plumb Line flag
		private boolean isDrawPlumbLine = false;
		
		// Plumb Line Mouse click Timer
		private Timer itsMouseClickTimer = null;

		private ImageWindow itsImageWindow;
		
		//mouse point
		private Point itsActiveMousePoint;

		//Annotation declarations
		private PlumbLineAnnotation itsAnnotation = null;
		private Point itsStartPoint;
		private Point itsEndPoint;
	
		/**
		 * Constructor to set the draw mode ("H" or "V") and the mouse timer event
		 *         used to draw Plumb Line.
		 */
		public PlumbLineTool(String theMode) {
			// The mode is matched case-insensitively. Any string other than H or V keeps the
			// default vertical mode.
			if(theMode.equalsIgnoreCase("H")) {
				itsMode = HORIZONTAL_PLUMB_LINE;
			} else if (theMode.equalsIgnoreCase("V")) {
				itsMode = VERTICAL_PLUMB_LINE;
			}
			// read system mouse multi click interval to tell single from multi clicks;
			// if it is not defined then use the default time 500MS.
			Object aMultiClickInterval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
			Integer anIntervalMS = 500;			
			if(aMultiClickInterval != null) {
				// The timer fires once, after the system multi-click interval. A single click
				// therefore draws only if no second click arrives within that time.
				anIntervalMS = (Integer)aMultiClickInterval;
			}			   
			// The timer's action event is delivered to this tool's actionPerformed.
			itsMouseClickTimer = new Timer(anIntervalMS.intValue(), this);
			itsMouseClickTimer.setRepeats(false);

		}

		public PlumbLineTool() {
			// Default Vertical Plumb Line
			this("V");
		}
		
		/*
		 * (non-Javadoc)
		 * @see
		 * com.torvodor.viewer.command.image.AnnotationTool#getMouseModeNameOverride()
		 */
		String getMouseModeNameOverride() {
			if (itsMode == HORIZONTAL_PLUMB_LINE) {
				return "mouseModeHorizontalPlumbLine";
			} else {
				return "mouseModeVerticalPlumbLine";
			}
		}
		
		/**
		 * mousePressed event handler for Series window.
		 * @param theMouseEvent MouseEvent
		 */
	   	public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
			super.mousePressed(theMouseEvent, theSource);
	   		// on single mouse click, draw plumb line on image
		    if(theMouseEvent.getClickCount() == 1) {
		    	itsLogger.debug("is in Plumb line draw mode.");
		    	isDrawPlumbLine = true;
	    		itsImageWindow = (ImageWindow)theSource;
	    		itsActiveMousePoint = theMouseEvent.getPoint();
		    	// if timer is not running start timer and on timer event draws plumb line
		    	if(!itsMouseClickTimer.isRunning()) {
		    		itsMouseClickTimer.start();
		    	  itsLogger.debug("Start timer event for Plumb line drawing mode.");
		    	}
		    } else {
		    	isDrawPlumbLine = false;
		    	if(itsMouseClickTimer.isRunning()) {
		    		itsMouseClickTimer.stop();
		    	};
		    	// re-initialize to null when mouse double clicked or multi-clicked
		    	itsStartPoint = null;
		        itsEndPoint = null;
		        itsAnnotation = null;

		    }
	    }
	    
	    /**
	     * this function draws plumb line on the image window when timer event occurs
	     */
	    private void drawPlumbLine() {
	    	if (itsImageWindow != null) {
              // get the presentation state of the image window
	    		PresentationState anImageFrameIPS = itsImageWindow.getPresentationState();
				if(anImageFrameIPS != null) {
		    		java.awt.Rectangle aRenderedImageBounds = itsImageWindow.getVisibleRect();
					// top left corner of the image 
		    		itsStartPoint = new Point(0,0);
		    		// The visible rectangle's corners (0,0) and (width,height) are mapped to image
		    		// coordinates. The line then spans only the part of the image currently on
		    		// screen.
		    		Point aVisibleImageBoundsPointIC = com.torvodor.renderer.presentation.PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, itsStartPoint);
				    // bottom right corner of the image, taking 0,0 wrt top left corner of the image
		    		itsEndPoint = new Point(aRenderedImageBounds.width,aRenderedImageBounds.height);
		    		Point aVisibleEndImageBoundsPointIC = com.torvodor.renderer.presentation.PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, itsEndPoint);
		    		PresentationStateUtils.validatePoints(anImageFrameIPS, aVisibleImageBoundsPointIC);
		    		PresentationStateUtils.validatePoints(anImageFrameIPS, aVisibleEndImageBoundsPointIC);	    			    					
		    		Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow,itsActiveMousePoint);
		    		//Does the Point fall on image window
                    boolean hasValidPoints = PresentationStateUtils.isValidPoint(anImageFrameIPS,
                    		aPointInIC);
                    // A click that maps outside the image draws nothing. actionPerformed still
                    // stops the timer and clears the fields.
                    if (!hasValidPoints) {
                    	return;
                    }
                    //vertical draw
                    if(itsMode == VERTICAL_PLUMB_LINE) {
                    	itsStartPoint = new Point(aPointInIC.x, aVisibleImageBoundsPointIC.y);
                    	itsEndPoint = new Point(aPointInIC.x, aVisibleEndImageBoundsPointIC.y);                    	
                    } 
                    else {//horizontal draw
                    	itsStartPoint = new Point(aVisibleImageBoundsPointIC.x, aPointInIC.y);
                    	itsEndPoint = new Point(aVisibleEndImageBoundsPointIC.x, aPointInIC.y);                   		
                    }
		    		// create PlumbLineAnnotation 
		    		itsAnnotation = new PlumbLineAnnotation(itsStartPoint, itsEndPoint);
                    // A zero-length line, with start equal to end, is not added to the
                    // presentation state. The change notification below still runs, because both
                    // itsAnnotation and itsStartPoint are always set at this point.
                    if(anImageFrameIPS != null && !itsStartPoint.equals(itsEndPoint)) {
                    	anImageFrameIPS.addPlumbLine(itsAnnotation);
                    }
                    // set modify flag whenever new annotation is added to view
		    	    if(itsAnnotation != null && itsStartPoint != null) {
		    	    	// annotation is drawn on Image window and added to image frame IPS
		    	    	annotationChanged(itsImageWindow, itsAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
		    	    	itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);
		    	    	itsImageWindow.getStudyManager().setAnnotationsNewFlag(itsImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
				    }
		    	    // repaint image window
		    		itsImageWindow.repaint();
				}
			}
			else {
			  itsLogger.debug("Invalid Imagewindow.");
			} 
	    }

		/**
		 * when mouse timer event occurs draw plumb line on image at specified mouse clicked point
		 * @param theEvent ActionEvent
		 */
	    public void actionPerformed(ActionEvent theEvent) {
	    	// if plumb Line draw mode is true then only draw plumb line on image
	    	if(isDrawPlumbLine) {
	    		// draw plumb line
                drawPlumbLine();
                if(itsMouseClickTimer.isRunning()) {
                    itsMouseClickTimer.stop();
                }
            	// re-initialize to null
            	itsStartPoint = null;
    		    itsEndPoint = null;
    		    itsAnnotation = null;
	    	}
	    }
	    
	    /**
	     * return the appropriate cursor based on vertical and horizontal draw mode.
	     */
	    public Cursor getCursor() {
	    	java.awt.Cursor aCursor = itsVerticalPlumbLineCursor;
	    	// if plumb line is drawn then toggle cursor by making it Invisible
	    	if(itsAnnotation != null) {
	    		aCursor = CursorManager.getInvisibleCursor();
	    	} else if (itsMode == HORIZONTAL_PLUMB_LINE) {
	    		aCursor = itsHorizontalPlumbLineCursor;
	    	}
	    	return aCursor;
	    }
}
